// Stand-in for the host platform's type: the edit control of a combo field; keeps the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit(String key) {
        super(key);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
