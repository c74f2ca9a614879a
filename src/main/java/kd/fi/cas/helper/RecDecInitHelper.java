package kd.fi.cas.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 银企对账初始化
 */
public class RecDecInitHelper {

    /**
     * 是否有效：the date is on or after the bank-reconciliation start of the account's company.
     */
    public static boolean getValid(DynamicObject account, Date bizDate) {
        return getValid(account.getLong("company"), bizDate);
    }

    /**
     * 是否有效：the date is on or after the org's bank-reconciliation start.
     */
    public static boolean getValid(Long orgId, Date bizDate) {
        DynamicObject init = BusinessDataServiceHelper.loadSingle("cas_cashmgtinit", "id,recstartdate",
                new QFilter[]{new QFilter("org", "=", orgId)});
        Date start = init == null ? null : init.getDate("recstartdate");
        // Without a start date or a business date the result is false. A business date equal to
        // the start counts as valid.
        return start != null && bizDate != null && !bizDate.before(start);
    }
}
