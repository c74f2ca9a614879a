// Stand-in for the host platform's type: a designed field set of a form, with the controls in it.
package kd.bos.metadata.form.container;

import java.util.List;

import kd.bos.metadata.form.ControlAp;

public class FieldsetPanelAp extends ControlAp<FieldsetPanelAp> {
    private final List<ControlAp<?>> items;

    public FieldsetPanelAp(String key, List<ControlAp<?>> items) {
        super(key);
        this.items = items;
    }

    public List<ControlAp<?>> getItems() {
        return items;
    }
}
