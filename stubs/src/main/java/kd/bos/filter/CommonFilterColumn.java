// Stand-in for the host platform's type: a column of the common filter, with its combo items and default.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName, String refEntityId) {
        super(fieldName, refEntityId);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

}
