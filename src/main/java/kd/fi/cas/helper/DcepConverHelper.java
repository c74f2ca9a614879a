package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数字人民币账户信息
 */
public class DcepConverHelper {

    /**
     * 账户绑定的机构标识
     */
    public static String getInstitUtionCode(DynamicObject accountBank) {
        return accountBank.getString("institutioncode");
    }

    /**
     * 账户绑定的机构名称
     */
    public static String getInstitutionName(DynamicObject accountBank) {
        return accountBank.getString("institutionname");
    }
}
