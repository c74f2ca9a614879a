// Stand-in for the host platform's type: listens to a progress bar's polls.
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent event);
}
