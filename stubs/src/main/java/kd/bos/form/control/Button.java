// Stand-in for the host platform's type: a button.
package kd.bos.form.control;

public class Button extends Control {
    public Button(String key) {
        super(key);
    }
}
