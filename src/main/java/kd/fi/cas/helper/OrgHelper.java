package kd.fi.cas.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织工具
 */
public class OrgHelper {

    /**
     * 有权限的资金组织：the bank (funds) orgs on which the user holds the permission item for the entity.
     * The set is new on each call, so callers may change it.
     */
    public static Set<Long> getAuthBankOrgIds(long userId, String appId, String entityNum, String permItemId) {
        List<Long> permOrgIds = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, permItemId);
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", permOrgIds), new QFilter("fisbank", "=", Boolean.TRUE)};
        Set<Long> orgIds = new HashSet<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id", filters)) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }
}
