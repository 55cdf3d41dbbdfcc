// Stand-in for the host platform's listener of the pickers of a filter panel's fields.
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {

    void beforeF7Select(BeforeFilterF7SelectEvent event);
}
