// Stand-in for the host platform's type: called before the picker of a filter panel's column opens.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
