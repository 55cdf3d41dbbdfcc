// Stand-in for the host platform's event before a filter panel's field opens its picker: the picker's filters may be added to.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class BeforeFilterF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String fieldName;
    private final List<QFilter> qfilters = new ArrayList<>();

    public BeforeFilterF7SelectEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    /** The filter field ("user.id", "bizrole.id" ...). */
    public String getFieldName() {
        return fieldName;
    }

    /** Filters of the picker's list. */
    public List<QFilter> getQfilters() {
        return qfilters;
    }

    private String refEntityId;
    private boolean cancel;

    /** The entity the field's picker lists (for a field of several entity types: the chosen one; null when none is chosen). */
    public String getRefEntityId() {
        return refEntityId;
    }

    public void setRefEntityId(String refEntityId) {
        this.refEntityId = refEntityId;
    }

    public boolean isCancel() {
        return cancel;
    }

    /** The picker does not open. */
    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    private java.util.Map<String, Object> customParams;

    /** Custom parameters handed to the picker (null until set). */
    public java.util.Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(java.util.Map<String, Object> customParams) {
        this.customParams = customParams;
    }
}
