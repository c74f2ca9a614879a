// Stand-in for the host platform's type: one item of a combo.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class ComboItem {
    private final LocaleString caption;
    private final String value;

    public ComboItem(LocaleString caption, String value) {
        this.caption = caption;
        this.value = value;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public String getValue() {
        return value;
    }
}
