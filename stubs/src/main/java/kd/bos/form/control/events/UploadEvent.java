// Stand-in for the host platform's type: a finished upload: the temporary files' urls and the control's callback key.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final Object[] urls;
    private final String callbackKey;

    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        super(source);
        this.urls = urls;
        this.callbackKey = callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }

    public String getCallbackKey() {
        return callbackKey;
    }
}
