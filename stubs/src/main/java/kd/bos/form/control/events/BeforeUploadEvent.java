// Stand-in for the host platform's type: a file upload about to start, with the files' infos (name, uid).
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class BeforeUploadEvent extends EventObject {
    private final List<Map<String, Object>> attachInfos;

    public BeforeUploadEvent(Object source, List<Map<String, Object>> attachInfos) {
        super(source);
        this.attachInfos = attachInfos;
    }

    public List<Map<String, Object>> getAttachInfos() {
        return attachInfos;
    }
}
