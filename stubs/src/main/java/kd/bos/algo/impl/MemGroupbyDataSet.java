// Replacement for the host platform's data-set engine: groups an in-memory data set and computes sums and joined texts.
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.RowMeta;

/**
 * Output: the group columns (values of the group's first row), then one column per aggregate in
 * the order they were asked for. Groups come in the order they first appear. Keys compare as in
 * {@link Values#key}; rows whose group values are null form their own group. sum skips nulls (all
 * null gives null); a Long/Integer column sums to Long, others to BigDecimal. groupConcat joins
 * the non-null values as text, in row order, with the separator.
 */
public class MemGroupbyDataSet implements GroupbyDataSet {

    private final DataSet source;
    private final String[] groupFields;
    private final List<String[]> aggs = new ArrayList<>();

    public MemGroupbyDataSet(DataSet source, String[] groupFields) {
        this.source = source;
        this.groupFields = groupFields == null ? new String[0] : groupFields;
    }

    @Override
    public GroupbyDataSet sum(String field) {
        aggs.add(new String[] {"sum", field, field, null});
        return this;
    }

    @Override
    public GroupbyDataSet groupConcat(String field, String alias, String separator) {
        aggs.add(new String[] {"concat", field, alias, separator});
        return this;
    }

    @Override
    public DataSet finish() {
        RowMeta m = source.getRowMeta();
        int g = groupFields.length;
        int[] gi = new int[g];
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < g; i++) {
            gi[i] = m.getFieldIndex(groupFields[i]);
            if (gi[i] < 0) {
                throw new IllegalArgumentException("groupBy: no field '" + groupFields[i] + "'; fields: " + m);
            }
            fields.add(m.getField(gi[i]));
        }
        int[] ai = new int[aggs.size()];
        for (int a = 0; a < aggs.size(); a++) {
            String[] agg = aggs.get(a);
            ai[a] = m.getFieldIndex(agg[1]);
            if (ai[a] < 0) {
                throw new IllegalArgumentException(agg[0] + ": no field '" + agg[1] + "'; fields: " + m);
            }
            DataType t;
            if (agg[0].equals("sum")) {
                DataType st = m.getField(ai[a]).getDataType();
                t = (st == DataType.LongType || st == DataType.IntegerType) ? DataType.LongType : DataType.BigDecimalType;
            } else {
                t = DataType.StringType;
            }
            fields.add(new Field(agg[2], t));
        }
        RowMeta outMeta = new RowMeta(fields.toArray(new Field[0]));

        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        Map<List<Object>, Object[]> accs = new LinkedHashMap<>();
        for (Object[] r : MemDataSet.rowsOf(source)) {
            List<Object> k = new ArrayList<>(g);
            for (int i : gi) {
                k.add(Values.key(r[i]));
            }
            Object[] acc = accs.get(k);
            if (acc == null) {
                Object[] first = new Object[g + aggs.size()];
                for (int i = 0; i < g; i++) {
                    first[i] = r[gi[i]];
                }
                groups.put(k, first);
                acc = new Object[aggs.size()];
                accs.put(k, acc);
            }
            for (int a = 0; a < aggs.size(); a++) {
                Object v = r[ai[a]];
                if (v == null) {
                    continue;
                }
                if (aggs.get(a)[0].equals("sum")) {
                    BigDecimal d = Values.toDecimal(v);
                    if (d == null) {
                        throw new IllegalArgumentException("sum(" + aggs.get(a)[1] + "): '" + v + "' is not a number");
                    }
                    acc[a] = acc[a] == null ? d : ((BigDecimal) acc[a]).add(d);
                } else {
                    StringBuilder sb = (StringBuilder) acc[a];
                    if (sb == null) {
                        acc[a] = new StringBuilder(Values.toText(v));
                    } else {
                        sb.append(aggs.get(a)[3] == null ? "" : aggs.get(a)[3]).append(Values.toText(v));
                    }
                }
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Map.Entry<List<Object>, Object[]> e : groups.entrySet()) {
            Object[] row = e.getValue();
            Object[] acc = accs.get(e.getKey());
            for (int a = 0; a < aggs.size(); a++) {
                Object v = acc[a];
                if (v instanceof StringBuilder) {
                    v = v.toString();
                } else if (v instanceof BigDecimal && outMeta.getField(g + a).getDataType() == DataType.LongType) {
                    v = ((BigDecimal) v).longValue();
                }
                row[g + a] = v;
            }
            out.add(row);
        }
        return new MemDataSet(outMeta, out);
    }
}
