// Stand-in for the host platform's base-data field editor (F7 picker): records the picker's filter.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.data.EntityField;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {

    private QFilter qFilter;
    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    private ListShowParameter openPicker;

    public void setQFilter(QFilter qFilter) {
        this.qFilter = qFilter;
    }

    /** Host side: the picker's filter. */
    public QFilter getQFilter() {
        return qFilter;
    }

    @Override
    public String describeState() {
        String text = super.describeState();
        if (qFilter != null) {
            text += (text.isEmpty() ? "" : ", ") + "picker filter: " + qFilter;
        }
        if (openPicker != null) {
            text += (text.isEmpty() ? "" : ", ") + "picker open on " + openPicker.getBillFormId() + " filters "
                + openPicker.getListFilterParameter().getQFilters();
        }
        return text;
    }

    private final List<kd.bos.form.field.events.BeforeQuickAddNewListener> quickAddNewListeners = new ArrayList<>();

    public void addBeforeQuickAddNewListener(kd.bos.form.field.events.BeforeQuickAddNewListener listener) {
        quickAddNewListeners.add(listener);
    }

    /** Host side: the listeners of the quick-add. */
    public List<kd.bos.form.field.events.BeforeQuickAddNewListener> getQuickAddNewListeners() {
        return quickAddNewListeners;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    /**
     * The user clicks the field's picker button: the picker list of the field's base-data entity
     * is built, the before-picker listeners may change or cancel it, and it opens.
     */
    public void click() {
        String ref = null;
        if (getView() != null && getView().getModel() != null
                && getView().getModel().getProperty(getKey()) instanceof EntityField) {
            EntityField field = (EntityField) getView().getModel().getProperty(getKey());
            // a multi-value field: the entity of its rows' base-data field
            ref = field.isEntry() && field.itemType.getProperties().get("fbasedataid") instanceof EntityField
                ? ((EntityField) field.itemType.getProperties().get("fbasedataid")).ref : field.ref;
        }
        ListShowParameter lsp = ShowFormHelper.createShowListForm(ref, true, 0);
        lsp.setCaption(ref);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, lsp, -1);
        for (BeforeF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(evt);
        }
        if (evt.isCancel()) {
            openPicker = null;
            return;
        }
        // the listeners' custom filters narrow the picker list
        for (QFilter f : evt.getCustomQFilters()) {
            if (!lsp.getListFilterParameter().getQFilters().contains(f)) {
                lsp.getListFilterParameter().getQFilters().add(f);
            }
        }
        openPicker = lsp;
    }

    /** Host side: the picker opened by the last click (null when none or cancelled). */
    public ListShowParameter getOpenPicker() {
        return openPicker;
    }

    /**
     * Host side: the user picks rows in the open picker; the field takes them (its property-change
     * events run), then the after-picker listeners hear it.
     */
    public void picked(ListSelectedRowCollection rows) {
        openPicker = null;
        if (!rows.isEmpty()) {
            boolean multi = getView().getModel().getProperty(getKey()) instanceof EntityField
                && ((EntityField) getView().getModel().getProperty(getKey())).isEntry();
            getView().getModel().setValue(getKey(), multi ? rows.getPrimaryKeyValues() : rows.get(0).getPrimaryKeyValue());
        }
        AfterF7SelectEvent evt = new AfterF7SelectEvent(this, rows);
        for (AfterF7SelectListener listener : new ArrayList<>(afterF7SelectListeners)) {
            listener.afterF7Select(evt);
        }
    }
}
