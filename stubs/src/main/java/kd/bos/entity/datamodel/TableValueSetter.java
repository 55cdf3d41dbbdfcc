// Stand-in for the host platform's table value setter: column names and rows for a batch of entry rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    /** One list of values per field, in field order. */
    private final List<List<Object>> columns = new ArrayList<>();

    public TableValueSetter(String... fields) {
        if (fields != null) {
            for (String field : fields) {
                addField(field);
            }
        }
    }

    /** Adds a column, optionally with its values for the first rows. */
    public void addField(String field, Object... values) {
        fields.add(field);
        List<Object> column = new ArrayList<>();
        if (values != null) {
            column.addAll(Arrays.asList(values));
        }
        columns.add(column);
    }

    /** Adds one row; the values follow the field order. */
    public void addRow(Object... values) {
        int row = getCount();
        for (int i = 0; i < fields.size(); i++) {
            List<Object> column = columns.get(i);
            while (column.size() < row) {
                column.add(null);
            }
            column.add(values != null && i < values.length ? values[i] : null);
        }
    }

    /** Host side: the number of rows. */
    public int getCount() {
        int count = 0;
        for (List<Object> column : columns) {
            count = Math.max(count, column.size());
        }
        return count;
    }

    /** Host side: the fields in order. */
    public List<String> getFields() {
        return fields;
    }

    /** Host side: one value. */
    public Object getValue(String field, int rowIndex) {
        int i = fields.indexOf(field);
        if (i < 0) {
            return null;
        }
        List<Object> column = columns.get(i);
        return rowIndex < column.size() ? column.get(rowIndex) : null;
    }
}
