// Stand-in for the host platform's filter panel search event: the fast-search conditions entered.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class SearchClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final List<Map<String, List<Object>>> fastFilterValues;
    private final List<QFilter> fastQFilters;

    public SearchClickEvent(Object source, List<Map<String, List<Object>>> fastFilterValues, List<QFilter> fastQFilters) {
        super(source);
        this.fastFilterValues = fastFilterValues == null ? new ArrayList<>() : fastFilterValues;
        this.fastQFilters = fastQFilters == null ? new ArrayList<>() : fastQFilters;
    }

    /** One map per condition: "FieldName" -> field names, "Value" -> values. */
    public List<Map<String, List<Object>>> getFastFilterValues() {
        return fastFilterValues;
    }

    /** The conditions as filters (each field "like" %value%, or-ed). */
    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }

    private List<Map<String, List<Object>>> customFilterValues = new ArrayList<>();

    /** Host side: the common-filter conditions, one map per condition ("FieldName", "Value"). */
    public void setCustomFilterValues(List<Map<String, List<Object>>> customFilterValues) {
        this.customFilterValues = customFilterValues == null ? new ArrayList<>() : customFilterValues;
    }

    /** The conditions by kind: "customfilter" (the common filter) and "fastfilter" (the fast search). */
    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        Map<String, List<Map<String, List<Object>>>> values = new java.util.LinkedHashMap<>();
        values.put("customfilter", customFilterValues);
        values.put("fastfilter", fastFilterValues);
        return values;
    }
}
