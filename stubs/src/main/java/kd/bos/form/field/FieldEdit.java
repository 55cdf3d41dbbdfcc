// Stand-in for the host platform's field editor control: bound to a model field of the same key.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    public String getFieldKey() {
        return getKey();
    }
}
