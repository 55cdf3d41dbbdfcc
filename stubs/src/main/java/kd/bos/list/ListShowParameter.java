// Stand-in for the host platform's list show parameter: which entity's list to open.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Carries the options for opening an entity's list, with the form id set to bos_list; the filter
 * parameter setter turns null into a new empty parameter, while the preselected rows are stored as
 * given.
 */
public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private boolean lookUp;
    private boolean multiSelect;
    private kd.bos.entity.datamodel.ListSelectedRowCollection listSelectedRowCollection
        = new kd.bos.entity.datamodel.ListSelectedRowCollection();
    private boolean f7ClickByFilter;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter == null ? new ListFilterParameter() : listFilterParameter;
    }

    public boolean isF7ClickByFilter() {
        return f7ClickByFilter;
    }

    public void setF7ClickByFilter(boolean f7ClickByFilter) {
        this.f7ClickByFilter = f7ClickByFilter;
    }

    private boolean showTitle;

    public void setListSelectedRowCollection(kd.bos.entity.datamodel.ListSelectedRowCollection rows) {
        this.listSelectedRowCollection = rows;
    }

    public boolean isShowTitle() {
        return showTitle;
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /** The rows shown as already picked when the picker opens. */
    public kd.bos.entity.datamodel.ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}
