package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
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
        DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit", "id,currentperiod",
                new QFilter[]{new QFilter("org", "=", orgId)});
        return inits.length == 0 ? null : inits[0].getDynamicObject("currentperiod");
    }
}
