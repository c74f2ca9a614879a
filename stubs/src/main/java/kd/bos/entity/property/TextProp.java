// Stand-in for the host platform's type: a text field, with its maximum length and whether it must be filled
// ("maxlength", "mustinput" in the metadata; a text field's caption is its key unless designed).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
    private int maxLenth = 255;
    private boolean mustInput;

    public TextProp(String name) {
        super(name, "text", null, null);
        setDisplayName(new LocaleString(name));
    }

    public int getMaxLenth() {
        return maxLenth;
    }

    public void setMaxLenth(int maxLenth) {
        this.maxLenth = maxLenth;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
