// Stand-in for the host platform's type: a base-data field of an imported row, looked up by number.
package kd.bos.entity.datamodel;

public class BasedataItem {
    private final String fieldKey;
    private final String number;

    public BasedataItem(String fieldKey, String number) {
        this.fieldKey = fieldKey;
        this.number = number;
    }

    public String getFieldKey() {
        return fieldKey;
    }
}
