// Stand-in for the host platform's filter panel: records its fast-search conditions and tells its search listeners.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.orm.query.QFilter;

public class FilterContainer extends Control {

    private final List<SearchClickListener> searchClickListeners = new ArrayList<>();
    private final List<AfterSearchClickListener> afterSearchClickListeners = new ArrayList<>();
    private final FilterContainerFilterValues cachedFilterValues = new FilterContainerFilterValues();
    private String billFormId;

    private final List<kd.bos.form.field.events.BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public void addBeforeF7SelectListener(kd.bos.form.field.events.BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    /** Host side: the user opens the picker of a filter field; the listeners add the picker's filters. */
    public List<QFilter> beforeF7Select(String fieldName) {
        kd.bos.form.field.events.BeforeFilterF7SelectEvent evt = new kd.bos.form.field.events.BeforeFilterF7SelectEvent(
            this, fieldName);
        for (kd.bos.form.field.events.BeforeFilterF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(evt);
        }
        return evt.getQfilters();
    }

    /** Host side: the listeners hear the opening of a filter field's picker (they may add filters or cancel it). */
    public void fireBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent evt) {
        for (kd.bos.form.field.events.BeforeFilterF7SelectListener listener : new ArrayList<>(beforeF7SelectListeners)) {
            listener.beforeF7Select(evt);
        }
    }

    public void addSearchClickListener(SearchClickListener listener) {
        searchClickListeners.add(listener);
    }

    public void addAfterSearchClickListener(AfterSearchClickListener listener) {
        afterSearchClickListeners.add(listener);
    }

    public FilterContainerFilterValues getCachedFilterValues() {
        return cachedFilterValues;
    }

    /** Clears the fast-search conditions. */
    public void clearFast() {
        cachedFilterValues.setFastFilterValues(null);
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    /** Host side: whether anyone listens to searches of this panel. */
    public boolean hasSearchListeners() {
        return !searchClickListeners.isEmpty() || !afterSearchClickListeners.isEmpty();
    }

    /**
     * Host side: the user enters text in the fast search over the fields (empty text clears it); the
     * search listeners, then the after-search listeners, hear it.
     */
    public void search(String text, List<String> fields) {
        List<Map<String, List<Object>>> values = new ArrayList<>();
        List<QFilter> filters = new ArrayList<>();
        if (text != null && !text.isEmpty() && !fields.isEmpty()) {
            Map<String, List<Object>> condition = new LinkedHashMap<>();
            condition.put("FieldName", new ArrayList<Object>(fields));
            List<Object> value = new ArrayList<>();
            value.add(text);
            condition.put("Value", value);
            values.add(condition);
            QFilter filter = null;
            for (String field : fields) {
                QFilter f = new QFilter(field, "like", "%" + text + "%");
                filter = filter == null ? f : filter.or(f);
            }
            filters.add(filter);
            cachedFilterValues.setFastFilterValues(new FilterKeyValueCollections(values));
        } else {
            clearFast();
        }
        SearchClickEvent e = new SearchClickEvent(this, values, filters);
        for (SearchClickListener listener : new ArrayList<>(searchClickListeners)) {
            listener.search(e);
        }
        for (AfterSearchClickListener listener : new ArrayList<>(afterSearchClickListeners)) {
            listener.click(e);
        }
    }

    @Override
    public String describeState() {
        FilterKeyValueCollections fast = cachedFilterValues.getFastFilterValues();
        return fast == null ? "" : "fast search " + fast.createFilterValuesList();
    }
}
