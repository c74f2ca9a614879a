// Stand-in for the host platform's type: a row of an import has filled a new bill.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class ImportDataEventArgs extends EventObject {
    public ImportDataEventArgs(Object source) {
        super(source);
    }
}
