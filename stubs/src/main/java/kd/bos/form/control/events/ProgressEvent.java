// Stand-in for the host platform's type: a poll of a running progress bar.
package kd.bos.form.control.events;

import java.util.EventObject;

public class ProgressEvent extends EventObject {
    public ProgressEvent(Object source) {
        super(source);
    }
}
