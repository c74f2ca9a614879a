package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织工具
 */
public class OrgHelper {

    /**
     * 主键列表：the fbasedataid of multi-base-data rows, else the id of each row.
     */
    public static List<Long> getIdList(DynamicObjectCollection coll) {
        List<Long> ids = new ArrayList<>(coll.size());
        for (DynamicObject row : coll) {
            // A row whose type has fbasedataid is a multi-base-data row, and its base-data id is
            // read through fbasedataid_id. The list keeps the collection's order.
            ids.add(row.getDataEntityType().getProperty("fbasedataid") != null ? row.getLong("fbasedataid_id") : row.getLong("id"));
        }
        return ids;
    }

    /**
     * 有权限的资金组织：the bank (funds) orgs on which the user holds the permission item for the entity.
     * The set is new on each call, so callers may change it.
     */
    public static Set<Long> getAuthBankOrgIds(long userId, String appId, String entityNum, String permItemId) {
        return getAuthOrgIds(userId, appId, entityNum, permItemId, "fisbank");
    }

    /**
     * 有权限的核算组织：the accounting orgs on which the user holds the permission item for the entity.
     */
    public static Set<Long> getAuthAcctOrgIds(long userId, String appId, String entityNum, String permItemId) {
        return getAuthOrgIds(userId, appId, entityNum, permItemId, "fisaccounting");
    }

    /**
     * 有权限的资金组织，as a list.
     */
    public static List<Long> getAuthorizedBankOrgId(Long userId, String appId, String entityNum, String permItemId) {
        return new ArrayList<>(getAuthBankOrgIds(userId, appId, entityNum, permItemId));
    }

    /**
     * 出纳应用中有权限的资金组织，as a list.
     */
    public static List<Long> getAuthorizedBankOrgId(long userId, String entityNum, String permItemId) {
        // The cas app id is looked up from the app metadata cache on each call.
        return getAuthorizedBankOrgId(userId, AppMetadataCache.getAppInfo("cas").getId(), entityNum, permItemId);
    }

    private static Set<Long> getAuthOrgIds(long userId, String appId, String entityNum, String permItemId, String orgType) {
        // Every org where the user holds the item; it is narrowed below to orgs flagged with the
        // given org type.
        List<Long> permOrgIds = PermissionServiceHelper.getAllPermOrgs(userId, appId, entityNum, permItemId);
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", permOrgIds), new QFilter(orgType, "=", Boolean.TRUE)};
        // A LinkedHashSet keeps the load order and drops repeated ids.
        Set<Long> orgIds = new LinkedHashSet<>();
        for (DynamicObject org : BusinessDataServiceHelper.load("bos_org", "id", filters)) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    /**
     * 组织本位币：the standard currency of the org's cash-management initialisation, or null.
     */
    public static DynamicObject getBaseCurrency(long orgId) {
        DynamicObject init = BusinessDataServiceHelper.loadSingle("cas_cashmgtinit", "id,standardcurrency",
                new QFilter[]{new QFilter("org", "=", orgId)});
        return init == null ? null : init.getDynamicObject("standardcurrency");
    }

    /**
     * 资金组织对应的核算组织：the org itself when it is an accounting org, else its nearest accounting parent;
     * null when there is none.
     */
    public static DynamicObject getAccountOrgByFundsOrg(DynamicObject fundsOrg) {
        if (fundsOrg == null) {
            return null;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle(fundsOrg.getPkValue(), "bos_org");
        // Walks up the parent chain one load per step. A root reached without an accounting org,
        // or a parent that loads nothing, ends the walk with null.
        while (org != null && !org.getBoolean("fisaccounting")) {
            DynamicObject parent = org.getDynamicObject("parent");
            org = parent == null ? null : BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "bos_org");
        }
        return org;
    }
}
