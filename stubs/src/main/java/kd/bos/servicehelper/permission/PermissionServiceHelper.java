// Stand-in for the host platform's type: permission answers, from the grants kept in the store (entity perm_grant).
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import stubs.host.Store;

public class PermissionServiceHelper {
    /** The orgs (in the org view given) on which the user holds the permission item. */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum, String permItemId) {
        return new HasPermOrgResult(getAllPermOrgs(userId, appId, entityNum, permItemId));
    }

    /** The orgs on which the user holds the permission item for the entity in the app (given by id or number). */
    public static List<Long> getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {
        AppInfo app = appId == null ? null : AppMetadataCache.getAppInfo(appId);
        QFilter[] filters = {new QFilter("user", "=", userId), new QFilter("app", "=", app == null ? appId : app.getId()),
                new QFilter("entity", "=", entityNum), new QFilter("permitem", "=", permItemId)};
        return Store.load("perm_grant", filters).stream()
                .map(grant -> grant.getDynamicObject("org").getLong("id")).collect(Collectors.toList());
    }
}
