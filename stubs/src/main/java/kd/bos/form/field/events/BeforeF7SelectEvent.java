// Stand-in for the host platform's before-picker event: the picker's show parameter may still be changed or the pick cancelled.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final FormShowParameter formShowParameter;
    private final int row;
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, FormShowParameter formShowParameter, int row) {
        super(source);
        this.formShowParameter = formShowParameter;
        this.row = row;
    }

    private final java.util.List<kd.bos.orm.query.QFilter> customQFilters = new java.util.ArrayList<>();

    /** Filters the picker list adds to its own (the picker's show parameter keeps them too). */
    public java.util.List<kd.bos.orm.query.QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(java.util.List<kd.bos.orm.query.QFilter> filters) {
        customQFilters.clear();
        if (filters != null) {
            customQFilters.addAll(filters);
        }
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public int getRow() {
        return row;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
