package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 出纳系统状态
 */
public class SystemStatusCtrolHelper {

    /**
     * 当前期间：the current period of the org's cash-management initialisation, or null when the org has none.
     */
    public static DynamicObject getCurrentPeriod(Long orgId) {
        DynamicObject init = getInit(orgId, "id,currentperiod");
        return init == null ? null : init.getDynamicObject("currentperiod");
    }

    /**
     * 汇率表：the exchange-rate table of the org's cash-management initialisation, or null.
     */
    public static DynamicObject getExrateTable(Long orgId) {
        DynamicObject init = getInit(orgId, "id,exratetable");
        return init == null ? null : init.getDynamicObject("exratetable");
    }

    /**
     * 是否已结束初始化：the org's cash-management initialisation is finished.
     */
    public static boolean isInitEnable(Long orgId) {
        DynamicObject init = getInit(orgId, "id,isfinishinit");
        // A missing initialisation counts as not finished.
        return init != null && init.getBoolean("isfinishinit");
    }

    /**
     * 启用期间：the start period of the org's cash-management initialisation; its id is null when there is none.
     */
    public static DynamicObject getStartPeriod(long orgId) {
        DynamicObject init = getInit(orgId, "id,startperiod");
        DynamicObject period = init == null ? null : init.getDynamicObject("startperiod");
        if (period == null) {
            // A blank period takes its place, so callers can read its id without a null check;
            // that id is null.
            period = BusinessDataServiceHelper.newDynamicObject("bd_period");
            period.set("id", null);
        }
        return period;
    }

    /**
     * 本位币：the standard currency of the org's cash-management initialisation, or null.
     */
    public static DynamicObject getStandardCurrency(long orgId) {
        DynamicObject init = getInit(orgId, "id,standardcurrency");
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }

    /**
     * 未结束初始化的提示
     */
    public static String getNotInitMsg(String orgName) {
        // The org name fills the %s of the localized message.
        return String.format(ResManager.loadKDString("组织“%s”尚未完成出纳初始化。", "SystemStatusCtrolHelper_0", "fi-cas-formplugin"), orgName);
    }

    private static DynamicObject getInit(Long orgId, String selectProperties) {
        DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit", selectProperties,
                new QFilter[]{new QFilter("org", "=", orgId)});
        // When several initialisations match the org the first loaded one is used; none gives
        // null.
        return inits.length == 0 ? null : inits[0];
    }
}
