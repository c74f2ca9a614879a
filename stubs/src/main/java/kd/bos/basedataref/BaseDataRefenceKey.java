// Stand-in for the host platform's type: a record that refers to a base-data record.
package kd.bos.basedataref;

public class BaseDataRefenceKey {
    private final String refEntityKey;
    private final Object refPk;

    public BaseDataRefenceKey(String refEntityKey, Object refPk) {
        this.refEntityKey = refEntityKey;
        this.refPk = refPk;
    }
}
