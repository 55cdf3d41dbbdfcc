// Replacement for the host platform's data-set engine: collects appended rows into an in-memory data set.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;

/** Values are converted to the column types where that is lossless (e.g. "12" into a Long column). */
public class MemDataSetBuilder implements DataSetBuilder {

    private final RowMeta meta;
    private final Field[] fields;
    private final List<Object[]> rows = new ArrayList<>();

    public MemDataSetBuilder(RowMeta meta) {
        this.meta = meta;
        this.fields = meta.getFields();
    }

    @Override
    public DataSetBuilder append(Object[] values) {
        if (values.length != fields.length) {
            throw new IllegalArgumentException("append: " + values.length + " values for " + fields.length + " fields " + meta);
        }
        Object[] row = new Object[fields.length];
        for (int i = 0; i < row.length; i++) {
            row[i] = Values.coerce(values[i], fields[i].getDataType());
        }
        rows.add(row);
        return this;
    }

    /** A data set of the rows appended so far (later appends do not change it). */
    @Override
    public DataSet build() {
        return new MemDataSet(meta, new ArrayList<>(rows));
    }
}
