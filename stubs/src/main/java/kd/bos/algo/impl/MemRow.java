// Replacement for the host platform's data-set engine: one in-memory row, read by column name or position.
package kd.bos.algo.impl;

import java.util.Date;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public final class MemRow implements Row {

    private final RowMeta meta;
    private final Object[] values;

    public MemRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    private int indexOf(String field) {
        int i = meta.getFieldIndex(field);
        if (i < 0) {
            throw new IllegalArgumentException("No field '" + field + "' in the row; fields: " + meta);
        }
        return i;
    }

    @Override
    public Object get(String field) {
        return values[indexOf(field)];
    }

    /** The value at a column position. */
    public Object get(int index) {
        return values[index];
    }

    @Override
    public String getString(String field) {
        return Values.toText(get(field));
    }

    @Override
    public String getString(int index) {
        return Values.toText(values[index]);
    }

    @Override
    public Long getLong(int index) {
        return toLong(values[index], meta.getField(index).getName());
    }

    @Override
    public Long getLong(String field) {
        return toLong(get(field), field);
    }

    private static Long toLong(Object v, String field) {
        if (v == null) {
            return null;
        }
        if (v instanceof Long) {
            return (Long) v;
        }
        java.math.BigDecimal d = Values.toDecimal(v);
        if (d == null) {
            if (v instanceof String && ((String) v).trim().isEmpty()) {
                return null;
            }
            throw new IllegalArgumentException("Field '" + field + "' holds '" + v + "', not a number");
        }
        return d.longValue();
    }

    @Override
    public Integer getInteger(String field) {
        Long l = getLong(field);
        return l == null ? null : l.intValue();
    }

    @Override
    public Date getDate(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        Date d = Values.toDate(v);
        if (d == null) {
            if (v instanceof String && ((String) v).trim().isEmpty()) {
                return null;
            }
            throw new IllegalArgumentException("Field '" + field + "' holds '" + v + "', not a date");
        }
        return d;
    }

    /** The values of the row, in column order (the array itself; do not change it). */
    public Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(meta.getField(i).getName()).append('=').append(Values.toText(values[i]));
        }
        return sb.append('}').toString();
    }
}
