// Stand-in for the host platform's event before a base-data field's quick-add form opens: its show parameter.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeQuickAddNewEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final FormShowParameter showParameter;
    private boolean cancel;

    public BeforeQuickAddNewEvent(Object source, FormShowParameter showParameter) {
        super(source);
        this.showParameter = showParameter;
    }

    public FormShowParameter getShowParameter() {
        return showParameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
