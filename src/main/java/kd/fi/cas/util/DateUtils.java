/*
 * Date helpers that work in the JVM's default time zone. They give today's midnight, parse text by
 * a pattern, shift a date by seconds, and return the start or end of a day.
 */
package kd.fi.cas.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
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

    /**
     * 字符串转日期 in the given pattern; null when the text does not parse.
     */
    public static Date stringToDate(String text, String pattern) {
        try {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            // Parsing reads only a leading match, so trailing text after a valid date is ignored.
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 加减秒数：the date moved by that many seconds.
     */
    public static Date getNextSeconds(Date date, int seconds) {
        // The 1000L makes the product a long, so large second counts do not overflow int; for
        // example, 3,000,000 seconds is 3,000,000,000 ms, which exceeds the int range.
        return new Date(date.getTime() + seconds * 1000L);
    }

    /**
     * 日期的开始（true）或结束（false）：00:00:00.000 or 23:59:59.999 of the day.
     */
    public static Date getDataFormat(Date date, boolean isBegin) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, isBegin ? 0 : 23);
        calendar.set(Calendar.MINUTE, isBegin ? 0 : 59);
        calendar.set(Calendar.SECOND, isBegin ? 0 : 59);
        calendar.set(Calendar.MILLISECOND, isBegin ? 0 : 999);
        return calendar.getTime();
    }
}
