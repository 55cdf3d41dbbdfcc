// Stand-in for the host platform's filter-container search event: the common-filter conditions and the fast-search filters of the list.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

public class FilterContainerSearchClickArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ListFilterParameter filterParameter;
    private final List<QFilter> fastQFilters;

    /** filters: the common-filter conditions (one per field); fastQFilters: the fast search. */
    public FilterContainerSearchClickArgs(Object source, List<QFilter> filters, List<QFilter> fastQFilters) {
        super(source);
        this.filterParameter = new ListFilterParameter(filters == null ? new ArrayList<>() : filters, null);
        this.fastQFilters = fastQFilters == null ? new ArrayList<>() : fastQFilters;
    }

    /** The common-filter condition on that field ("bizrole.id", "user.id" ...), or null. */
    public QFilter getQFilter(String fieldName) {
        for (QFilter f : filterParameter.getQFilters()) {
            if (f != null && fieldName.equals(f.getProperty())) {
                return f;
            }
        }
        return null;
    }

    public List<QFilter> getFastQFilters() {
        return fastQFilters;
    }

    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    /**
     * The search as the filter panel sends it: each common-filter condition as {"FieldName":
     * [field], "Value": [values]}.
     */
    public kd.bos.form.control.events.SearchClickEvent getSearchClickEvent() {
        List<java.util.Map<String, List<Object>>> custom = new ArrayList<>();
        for (QFilter f : filterParameter.getQFilters()) {
            if (f == null) {
                continue;
            }
            java.util.Map<String, List<Object>> condition = new java.util.LinkedHashMap<>();
            List<Object> field = new ArrayList<>();
            field.add(f.getProperty());
            condition.put("FieldName", field);
            List<Object> values = new ArrayList<>();
            Object value = f.getValue();
            if (value instanceof java.util.Collection) {
                values.addAll((java.util.Collection<?>) value);
            } else if (value instanceof Object[]) {
                values.addAll(java.util.Arrays.asList((Object[]) value));
            } else if (value != null) {
                values.add(value);
            }
            condition.put("Value", values);
            custom.add(condition);
        }
        kd.bos.form.control.events.SearchClickEvent event =
            new kd.bos.form.control.events.SearchClickEvent(getSource(), null, fastQFilters);
        event.setCustomFilterValues(custom);
        return event;
    }
}
