// Stand-in for the host platform's type: the picker of a filter panel's column about to open; filters may be added.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {
    private final String refEntityId;
    private final List<QFilter> qfilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String refEntityId) {
        super(source);
        this.refEntityId = refEntityId;
    }

    public String getRefEntityId() {
        return refEntityId;
    }

    public List<QFilter> getQfilters() {
        return qfilters;
    }
}
