/*
 * Finds the accounting period that contains a date. It reads the period type from the org's
 * cash-management initialisation, then looks up the non-adjustment period of that type whose begin
 * and end dates enclose the date.
 */
package kd.fi.cas.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 期间工具
 */
public class PeriodHelper {

    /**
     * 日期所在期间：the non-adjustment period of the org's cash-management period type that holds the date, or
     * null.
     */
    public static DynamicObject getPeriodByDate(Long orgId, Date date) {
        DynamicObject init = BusinessDataServiceHelper.loadSingle("cas_cashmgtinit", "id,periodtype",
                new QFilter[]{new QFilter("org", "=", orgId)});
        // An org without initialisation or period type, or a missing date, returns null before the
        // period query runs.
        if (init == null || init.getDynamicObject("periodtype") == null || date == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("bd_period", "id,number,name,begindate,enddate", new QFilter[]{
                new QFilter("periodtype", "=", init.getDynamicObject("periodtype").getPkValue()),
                new QFilter("isadjustperiod", "=", false), new QFilter("begindate", "<=", date), new QFilter("enddate", ">=", date)});
    }
}
