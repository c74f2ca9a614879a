// Stand-in for the host platform's type: an attachment panel: the files uploaded to it, as attachment maps.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public AttachmentPanel(String key) {
        super(key);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    public void upload(List<Map<String, Object>> attachInfos) {
        attachments.addAll(attachInfos);
    }

    /** Removes the attachment (the user does it too, deleting a file from the panel). */
    public void remove(Map<String, Object> attachInfo) {
        attachments.remove(attachInfo);
    }
}
