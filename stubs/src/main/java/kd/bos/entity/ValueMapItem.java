// Stand-in for the host platform's type: an item of a field's designed choices: value and name.
package kd.bos.entity;

public class ValueMapItem implements java.io.Serializable {
    private final String value;
    private final String name;

    public ValueMapItem(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
