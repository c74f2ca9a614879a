// Stand-in for the host platform's type: queries on the stand-in's store.
package kd.bos.servicehelper;

import kd.bos.orm.query.QFilter;
import stubs.host.Store;

public class QueryServiceHelper {
    public static boolean exists(String entityName, QFilter[] filters) {
        return !Store.load(entityName, filters).isEmpty();
    }
}
