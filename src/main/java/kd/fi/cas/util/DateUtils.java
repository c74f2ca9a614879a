package kd.fi.cas.util;

import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 当前日期：today at 00:00.
     */
    public static Date getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
