// Stand-in for the host platform's type: a user's settings, kept in the store (bos_usersetting: user, key, value).
package kd.bos.servicehelper.user;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import stubs.host.Store;

public class UserConfigServiceHelper {
    /** The user's setting under the key, or null. */
    public static String getSetting(long userId, String key) {
        List<DynamicObject> settings = Store.load("bos_usersetting", new QFilter[]{new QFilter("user", "=", userId), new QFilter("key", "=", key)});
        return settings.isEmpty() ? null : settings.get(0).getString("value");
    }
}
