// Stand-in for the host platform's type: called when a page of a tab is selected.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent event);
}
