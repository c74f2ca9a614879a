// Stand-in for the host platform's type: deletes records from the stand-in's store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import stubs.host.Store;

public class DeleteServiceHelper {
    public static int delete(String entityName, QFilter[] filters) {
        int before = Store.load(entityName, filters).size();
        Store.delete(entityName, filters);
        return before;
    }
}
