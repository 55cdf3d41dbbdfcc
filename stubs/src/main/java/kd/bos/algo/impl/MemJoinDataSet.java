// Replacement for the host platform's data-set engine: joins two in-memory data sets (inner, left, right, full, cross).
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;

/**
 * on(l, r) pairs are ANDed; keys compare as in {@link Values#key} and a null key matches nothing.
 * select(fields) looks each name up on the left side first, then the right; select(left, right)
 * takes each list from its own side; an item may be "name as alias". Without select, all left
 * columns then all right columns. A CROSS join pairs every left row with every right row and
 * ignores on(). Output order: left rows in order (with their matches in right order), then the
 * right rows that matched nothing (RIGHT/FULL).
 */
public class MemJoinDataSet implements JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> keys = new ArrayList<>();
    private String[] selectAll;
    private String[] selectLeft;
    private String[] selectRight;

    public MemJoinDataSet(DataSet left, DataSet right, JoinType type) {
        if (right == null) {
            throw new IllegalArgumentException("join: the right data set is null");
        }
        this.left = left;
        this.right = right;
        this.type = type;
    }

    @Override
    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[] {leftField, rightField});
        return this;
    }

    @Override
    public JoinDataSet select(String[] fields) {
        this.selectAll = fields;
        this.selectLeft = null;
        this.selectRight = null;
        return this;
    }

    @Override
    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.selectAll = null;
        this.selectLeft = leftFields;
        this.selectRight = rightFields;
        return this;
    }

    /** One output column: side (0 left, 1 right), index on that side, field. */
    private static final class Out {
        final int side;
        final int index;
        final Field field;

        Out(int side, int index, Field field) {
            this.side = side;
            this.index = index;
            this.field = field;
        }
    }

    private static String[] nameAndAlias(String item) {
        String s = item.trim();
        String[] w = s.split("\\s+");
        if (w.length == 3 && w[1].equalsIgnoreCase("as")) {
            return new String[] {w[0], w[2]};
        }
        if (w.length == 2) {
            return new String[] {w[0], w[1]};
        }
        if (w.length != 1) {
            throw new IllegalArgumentException("join select: cannot read '" + item + "'");
        }
        return new String[] {s, s};
    }

    private static Out resolve(String item, RowMeta lm, RowMeta rm, int onlySide) {
        String[] na = nameAndAlias(item);
        if (onlySide != 1) {
            int i = lm.getFieldIndex(na[0]);
            if (i >= 0) {
                return new Out(0, i, new Field(na[1].equals(na[0]) ? lm.getField(i).getName() : na[1], lm.getField(i).getDataType()));
            }
        }
        if (onlySide != 0) {
            int i = rm.getFieldIndex(na[0]);
            if (i >= 0) {
                return new Out(1, i, new Field(na[1].equals(na[0]) ? rm.getField(i).getName() : na[1], rm.getField(i).getDataType()));
            }
        }
        String where = onlySide == 0 ? "left " + lm : onlySide == 1 ? "right " + rm : "left " + lm + " or right " + rm;
        throw new IllegalArgumentException("join select: no field '" + na[0] + "' in " + where);
    }

    @Override
    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Out> outs = new ArrayList<>();
        if (selectAll != null) {
            for (String f : selectAll) {
                outs.add(resolve(f, lm, rm, -1));
            }
        } else if (selectLeft != null || selectRight != null) {
            if (selectLeft != null) {
                for (String f : selectLeft) {
                    outs.add(resolve(f, lm, rm, 0));
                }
            }
            if (selectRight != null) {
                for (String f : selectRight) {
                    outs.add(resolve(f, lm, rm, 1));
                }
            }
        } else {
            for (int i = 0; i < lm.getFieldCount(); i++) {
                outs.add(new Out(0, i, lm.getField(i)));
            }
            for (int i = 0; i < rm.getFieldCount(); i++) {
                outs.add(new Out(1, i, rm.getField(i)));
            }
        }
        Field[] fields = new Field[outs.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = outs.get(i).field;
        }
        RowMeta outMeta = new RowMeta(fields);

        List<Object[]> lrows = MemDataSet.rowsOf(left);
        List<Object[]> rrows = MemDataSet.rowsOf(right);
        List<Object[]> out = new ArrayList<>();

        if (type == JoinType.CROSS) {
            for (Object[] l : lrows) {
                for (Object[] r : rrows) {
                    out.add(build(outs, l, r));
                }
            }
            return new MemDataSet(outMeta, out);
        }
        if (keys.isEmpty()) {
            throw new IllegalStateException("join: no on(left, right) condition given for a " + type + " join");
        }
        int[] li = new int[keys.size()];
        int[] ri = new int[keys.size()];
        for (int k = 0; k < keys.size(); k++) {
            li[k] = lm.getFieldIndex(keys.get(k)[0]);
            ri[k] = rm.getFieldIndex(keys.get(k)[1]);
            if (li[k] < 0) {
                throw new IllegalArgumentException("join on: no field '" + keys.get(k)[0] + "' on the left " + lm);
            }
            if (ri[k] < 0) {
                throw new IllegalArgumentException("join on: no field '" + keys.get(k)[1] + "' on the right " + rm);
            }
        }
        Map<List<Object>, List<Integer>> index = new HashMap<>();
        for (int j = 0; j < rrows.size(); j++) {
            List<Object> key = key(rrows.get(j), ri);
            if (key != null) {
                index.computeIfAbsent(key, x -> new ArrayList<>()).add(j);
            }
        }
        boolean[] rightMatched = new boolean[rrows.size()];
        boolean keepLeft = type == JoinType.LEFT || type == JoinType.FULL;
        boolean keepRight = type == JoinType.RIGHT || type == JoinType.FULL;
        for (Object[] l : lrows) {
            List<Object> key = key(l, li);
            List<Integer> hits = key == null ? null : index.get(key);
            if (hits == null || hits.isEmpty()) {
                if (keepLeft) {
                    out.add(build(outs, l, null));
                }
                continue;
            }
            for (int j : hits) {
                rightMatched[j] = true;
                out.add(build(outs, l, rrows.get(j)));
            }
        }
        if (keepRight) {
            for (int j = 0; j < rrows.size(); j++) {
                if (!rightMatched[j]) {
                    out.add(build(outs, null, rrows.get(j)));
                }
            }
        }
        return new MemDataSet(outMeta, out);
    }

    private static List<Object> key(Object[] row, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) {
            Object v = Values.key(row[i]);
            if (v == null) {
                return null;
            }
            k.add(v);
        }
        return k;
    }

    private static Object[] build(List<Out> outs, Object[] l, Object[] r) {
        Object[] o = new Object[outs.size()];
        for (int i = 0; i < o.length; i++) {
            Out c = outs.get(i);
            Object[] src = c.side == 0 ? l : r;
            o[i] = src == null ? null : src[c.index];
        }
        return o;
    }
}
