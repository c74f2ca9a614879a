// Stand-in for the host platform's type: an element being printed; a plug-in may set its text.
package kd.bos.entity.plugin;

public interface IPrintScriptable {
    Object getValue();

    void setValue(Object value);
}
