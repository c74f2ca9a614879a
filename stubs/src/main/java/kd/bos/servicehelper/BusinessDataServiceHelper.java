// Stand-in for the host platform's type: loads nested objects (copies, base data resolved) from the stand-in's store.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import stubs.host.Store;

public class BusinessDataServiceHelper {
    /** Loads whole objects; the select list does not narrow them. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return Store.load(entityName, filters).toArray(new DynamicObject[0]);
    }
}
