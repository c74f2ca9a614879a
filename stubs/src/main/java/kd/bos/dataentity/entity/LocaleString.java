// Stand-in for the host platform's type: a multi-language text; the stand-in keeps one language.
package kd.bos.dataentity.entity;

public class LocaleString implements java.io.Serializable {
    private final String value;

    public LocaleString(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
