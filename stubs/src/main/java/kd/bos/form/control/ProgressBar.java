// Stand-in for the host platform's type: a progress bar; while started, each tick() (the client's poll, played by the
// driver) fires onProgress.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;

    public ProgressBar(String key) {
        super(key);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }

    /** The client polls the running bar. */
    public void tick() {
        if (started) {
            listeners.forEach(listener -> listener.onProgress(new ProgressEvent(this)));
        }
    }
}
