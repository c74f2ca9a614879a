// Stand-in for the host platform's type: called when an item of a toolbar is clicked.
package kd.bos.form.control.events;

public interface ItemClickListener {
    void itemClick(ItemClickEvent evt);
}
