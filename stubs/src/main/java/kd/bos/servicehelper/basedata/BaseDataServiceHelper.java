// Stand-in for the host platform's type: base-data control; the stand-in keeps one using org a record (useorg).
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /** The records of the entity that the org may use. */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("useorg", "=", orgId);
    }
}
