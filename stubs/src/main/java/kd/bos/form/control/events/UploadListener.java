// Stand-in for the host platform's type: listens to a control's file uploads.
package kd.bos.form.control.events;

public interface UploadListener {
    default void beforeUpload(BeforeUploadEvent evt) {
    }

    default void afterUpload(UploadEvent evt) {
    }
}
