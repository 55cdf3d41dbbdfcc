// Stand-in for the host platform's field editor control: bound to a model field of the same key.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;

    public String getFieldKey() {
        return getKey();
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    @Override
    public String describeState() {
        return mustInput ? "required" : "";
    }
}
