/*
 * Reads a boolean cash-management application parameter for an org from the parameter cache.
 */
package kd.fi.cas.helper;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 出纳参数
 */
public class SystemParameterHelper {

    /**
     * 组织的出纳参数; an absent one is false.
     */
    public static boolean getParameterBoolean(long orgId, String key) {
        AppParam param = new AppParam();
        param.setAppId(AppMetadataCache.getAppInfo("cas").getId());
        param.setOrgId(orgId);
        param.setViewType("08");
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(param, key);
        // A value counts as true only when its text equals "true" ignoring case; for example,
        // "TRUE" gives true and "1" gives false.
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
