// Stand-in for the host platform's report filter: the values of the report form's filter fields and the grid's column filters.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Filter items by field key. A multi-base-data filter holds a DynamicObjectCollection of the picked
 * records, a base-data filter the record, others their plain value. The typed getters read an
 * absent item as empty (null collection or object, 0, null text).
 */
public class FilterInfo {

    private final List<FilterItemInfo> filterItems = new ArrayList<>();
    private final List<QFilter> headFilters = new ArrayList<>();

    /** Sets the item (replaces an item of the same key). */
    public void addFilterItem(String propName, Object value) {
        FilterItemInfo item = getFilterItem(propName);
        if (item != null) {
            item.setValue(value);
        } else {
            filterItems.add(new FilterItemInfo(propName, value));
        }
    }

    public FilterItemInfo getFilterItem(String propName) {
        if (propName == null) {
            return null;
        }
        for (FilterItemInfo item : filterItems) {
            if (propName.equalsIgnoreCase(item.getPropName())) {
                return item;
            }
        }
        return null;
    }

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public Object getValue(String propName) {
        FilterItemInfo item = getFilterItem(propName);
        return item == null ? null : item.getValue();
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        Object v = getValue(propName);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public DynamicObject getDynamicObject(String propName) {
        Object v = getValue(propName);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** A number, or the id of a base-data record; 0 when empty. */
    public long getLong(String propName) {
        Object v = getValue(propName);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v != null && v.toString().trim().matches("-?\\d+")) {
            return Long.parseLong(v.toString().trim());
        }
        return 0L;
    }

    public int getInt(String propName) {
        return (int) getLong(propName);
    }

    public String getString(String propName) {
        Object v = getValue(propName);
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v == null ? null : v.toString();
    }

    /** The grid's column filters, as QFilters on the report's columns. */
    public List<QFilter> getHeadFilters() {
        return headFilters;
    }

    @Override
    public String toString() {
        return filterItems.toString() + (headFilters.isEmpty() ? "" : " head " + headFilters);
    }
}
