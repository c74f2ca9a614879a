// Stand-in for the host platform's type: a tree's nodes are about to be read again.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RefreshNodeEvent extends EventObject {
    public RefreshNodeEvent(Object source) {
        super(source);
    }
}
