// Stand-in for the host platform's filter grid: records its columns, entity, compare types, add button and the condition shown or typed.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.events.FilterGridF7CloseCallBackEvent;
import kd.bos.form.control.events.FilterGridF7CloseCallBackListener;

public class FilterGrid extends Control {

    /** The grid's state as the client reports it: the condition typed in the grid (empty when none). */
    public static class FilterGridState {

        private FilterCondition filterCondition;

        public FilterCondition getFilterCondition() {
            if (filterCondition == null) {
                filterCondition = new FilterCondition();
            }
            return filterCondition;
        }

        public void setFilterCondition(FilterCondition filterCondition) {
            this.filterCondition = filterCondition;
        }
    }

    private final FilterGridState state = new FilterGridState();
    private final List<FilterGridF7CloseCallBackListener> f7CloseListeners = new ArrayList<>();
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private final Map<String, List<CompareType>> customCompareTypes = new LinkedHashMap<>();
    private String entityNumber;
    private boolean addButtonVisible = true;

    public void addFilterGridF7CloseCallBackListeners(FilterGridF7CloseCallBackListener listener) {
        f7CloseListeners.add(listener);
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns == null ? new ArrayList<>() : filterColumns;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void addCustomCompareTypes(String fieldName, List<CompareType> compareTypes) {
        customCompareTypes.put(fieldName, compareTypes);
    }

    /** Shows the condition in the grid (null clears it). */
    public void SetValue(FilterCondition filterCondition) {
        state.setFilterCondition(filterCondition);
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    // ---- host side ----

    public List<Map<String, Object>> getFilterColumns() {
        return filterColumns;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public boolean isAddButtonVisible() {
        return addButtonVisible;
    }

    public void setAddButtonVisible(boolean addButtonVisible) {
        this.addButtonVisible = addButtonVisible;
    }

    /** The user types a condition (JSON of a filter condition) and closes the value picker. */
    public void typeCondition(String json) {
        state.setFilterCondition(SerializationUtils.fromJsonString(json, FilterCondition.class));
        FilterGridF7CloseCallBackEvent e = new FilterGridF7CloseCallBackEvent(this);
        for (FilterGridF7CloseCallBackListener listener : new ArrayList<>(f7CloseListeners)) {
            listener.filterGridF7CloseCallBack(e);
        }
    }

    @Override
    public String describeState() {
        List<Object> names = new ArrayList<>();
        for (Map<String, Object> column : filterColumns) {
            names.add(column.get("fieldName"));
        }
        Map<String, List<String>> custom = new TreeMap<>();
        for (Map.Entry<String, List<CompareType>> e : customCompareTypes.entrySet()) {
            List<String> types = new ArrayList<>();
            for (CompareType type : e.getValue()) {
                types.add(type.getName());
            }
            Collections.sort(types);
            custom.put(e.getKey(), types);
        }
        return "entity " + entityNumber + ", columns " + names + ", add button " + (addButtonVisible ? "shown" : "hidden")
            + ", condition " + (state.getFilterCondition().getFilterRow().isEmpty() ? "none"
                : SerializationUtils.toJsonString(state.getFilterCondition()))
            + (custom.isEmpty() ? "" : ", custom compare types " + custom);
    }
}
