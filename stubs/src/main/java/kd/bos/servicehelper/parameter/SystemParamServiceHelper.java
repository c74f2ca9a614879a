// Stand-in for the host platform's type: application parameters, kept as data in the store (bos_appparam).
package kd.bos.servicehelper.parameter;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import stubs.host.Store;

public class SystemParamServiceHelper {
    /** The parameter's value for the app and org, or null. */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        List<DynamicObject> found = Store.load("bos_appparam", new QFilter[]{new QFilter("app", "=", param.getAppId()),
                new QFilter("org", "=", param.getOrgId()), new QFilter("name", "=", key)});
        return found.isEmpty() ? null : found.get(0).get("value");
    }
}
