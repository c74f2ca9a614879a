// Stand-in for the host platform's type: called when Enter is pressed in a search box.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent event);
}
