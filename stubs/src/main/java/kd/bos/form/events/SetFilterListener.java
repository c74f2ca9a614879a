// Stand-in for the host platform's type: called when a list is about to read its records.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
