// Stand-in for the host platform's filter values of a filter panel: field names and values, one map per condition.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FilterKeyValueCollections {

    private final List<Map<String, List<Object>>> values = new ArrayList<>();

    public FilterKeyValueCollections() {
    }

    public FilterKeyValueCollections(List<Map<String, List<Object>>> values) {
        if (values != null) {
            this.values.addAll(values);
        }
    }

    /** One map per condition: "FieldName" -> field names, "Value" -> values. */
    public List<Map<String, List<Object>>> createFilterValuesList() {
        return new ArrayList<>(values);
    }
}
