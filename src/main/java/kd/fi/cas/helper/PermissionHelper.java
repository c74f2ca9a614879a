package kd.fi.cas.helper;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限工具
 */
public class PermissionHelper {

    /**
     * 当前用户是否有权限：the current user holds the permission item for the entity on the org.
     */
    public static boolean checkCurrentUserPermission(String appId, long orgId, String entityNum, String permItemId) {
        // The org id is boxed to Long for contains, so it matches the permitted org ids by value.
        return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityNum, permItemId)
                .contains(orgId);
    }

    /**
     * 用户是否有权限：the user holds the permission item for the form on the org (app: the form's, else cas).
     */
    public static boolean checkPermission(Long userId, Long orgId, String appId, String formId, String permItemId) {
        String app = appId == null || appId.isEmpty() ? "cas" : appId;
        // The orgs are looked up in the fallback app when no app id is given.
        return PermissionServiceHelper.getAllPermOrgs(userId, app, formId, permItemId).contains(orgId);
    }
}
