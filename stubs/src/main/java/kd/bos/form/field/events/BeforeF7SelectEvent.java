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

    /** The picked field: the property of the field control that raised the event, in its form's model. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        if (getSource() instanceof kd.bos.form.control.Control) {
            kd.bos.form.control.Control field = (kd.bos.form.control.Control) getSource();
            if (field.getView() != null && field.getView().getModel() != null) {
                return field.getView().getModel().getProperty(field.getKey());
            }
        }
        return null;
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
