// Stand-in for the host platform's type: a grid column of operation links.
package kd.bos.form.control;

public class OperationColumn extends Control {
    public OperationColumn(String key) {
        super(key);
    }
}
