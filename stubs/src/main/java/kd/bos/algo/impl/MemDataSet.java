// Replacement for the host platform's data-set engine: a data set whose rows are held in memory.
package kd.bos.algo.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Rows are Object[] in the order of the RowMeta and are never changed once in a data set, so
 * data sets may share them. Reading with hasNext/next moves a cursor (rows read are used up);
 * every operation works on the rows not yet read and gives a new data set.
 */
public class MemDataSet implements DataSet {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** The rows not yet read (a view; do not change). */
    public List<Object[]> remainingRows() {
        return rows.subList(cursor, rows.size());
    }

    /** The remaining rows of any data set of this engine. */
    static List<Object[]> rowsOf(DataSet ds) {
        if (ds instanceof MemDataSet) {
            return ((MemDataSet) ds).remainingRows();
        }
        throw new IllegalArgumentException("Not a data set of this engine: " + ds);
    }

    // ------------------------------------------------------------------ reading

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean isEmpty() {
        return cursor >= rows.size();
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (cursor >= rows.size()) {
            throw new NoSuchElementException("No more rows in the data set");
        }
        return new MemRow(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /**
     * Nothing to release. The rows stay readable: the code hands on data sets that a
     * try-with-resources block has already closed (e.g. returns a closed one, or joins with one).
     */
    @Override
    public void close() {
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(remainingRows()));
    }

    // ------------------------------------------------------------------ row operations

    @Override
    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    @Override
    public DataSet filter(String expr, Map<String, Object> params) {
        if (expr == null || expr.trim().isEmpty()) {
            return copy();
        }
        Expr.Node cond = Expr.compile(expr, meta, params);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remainingRows()) {
            if (Expr.isTrue(cond.eval(r))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet where(String expr) {
        return filter(expr, null);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        List<Object[]> out = new ArrayList<>(remainingRows());
        Collections.sort(out, comparator(meta, fields));
        return new MemDataSet(meta, out);
    }

    /** Comparator for "field", "field asc", "field desc" items (nulls first when ascending). */
    static Comparator<Object[]> comparator(RowMeta meta, String[] fields) {
        final List<int[]> keys = new ArrayList<>();
        for (String f : fields) {
            if (f == null || f.trim().isEmpty()) {
                continue;
            }
            for (String part : f.split(",")) {
                String[] w = part.trim().split("\\s+");
                if (w[0].isEmpty()) {
                    continue;
                }
                boolean desc = w.length > 1 && w[1].equalsIgnoreCase("desc");
                if (w.length > 2 || (w.length == 2 && !desc && !w[1].equalsIgnoreCase("asc"))) {
                    throw new IllegalArgumentException("Bad sort item '" + part + "'");
                }
                int idx = meta.getFieldIndex(w[0]);
                if (idx < 0) {
                    throw new IllegalArgumentException("Cannot sort: no field '" + w[0] + "'; fields: " + meta);
                }
                keys.add(new int[] {idx, desc ? -1 : 1});
            }
        }
        return (a, b) -> {
            for (int[] k : keys) {
                int c = Values.compareForSort(a[k[0]], b[k[0]]);
                if (c != 0) {
                    return c * k[1];
                }
            }
            return 0;
        };
    }

    @Override
    public DataSet distinct() {
        Map<List<Object>, Object[]> seen = new LinkedHashMap<>();
        for (Object[] r : remainingRows()) {
            List<Object> k = new ArrayList<>(r.length);
            for (Object v : r) {
                k.add(Values.key(v));
            }
            seen.putIfAbsent(k, r);
        }
        return new MemDataSet(meta, new ArrayList<>(seen.values()));
    }

    // ------------------------------------------------------------------ column operations

    @Override
    public DataSet addField(String expr, String alias) {
        return addFields(new String[] {expr}, new String[] {alias});
    }

    @Override
    public DataSet addFields(String[] exprs, String[] aliases) {
        if (exprs.length != aliases.length) {
            throw new IllegalArgumentException("addFields: " + exprs.length + " expressions but " + aliases.length + " names");
        }
        int n = meta.getFieldCount();
        Expr.Node[] nodes = new Expr.Node[exprs.length];
        for (int i = 0; i < exprs.length; i++) {
            nodes[i] = Expr.compile(exprs[i], meta, null);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remainingRows()) {
            Object[] o = Arrays.copyOf(r, n + nodes.length);
            for (int i = 0; i < nodes.length; i++) {
                o[n + i] = nodes[i].eval(r);
            }
            out.add(o);
        }
        Field[] fields = Arrays.copyOf(meta.getFields(), n + nodes.length);
        for (int i = 0; i < nodes.length; i++) {
            fields[n + i] = new Field(aliases[i], inferType(nodes[i], out, n + i));
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    static DataType inferType(Expr.Node node, List<Object[]> rows, int col) {
        if (node.type() != DataType.AnyType) {
            return node.type();
        }
        for (Object[] r : rows) {
            if (r[col] != null) {
                return Values.typeOf(r[col]);
            }
        }
        return DataType.AnyType;
    }

    @Override
    public DataSet removeFields(String[] names) {
        boolean[] drop = new boolean[meta.getFieldCount()];
        for (String name : names) {
            boolean found = false;
            for (int i = 0; i < drop.length; i++) {
                if (meta.getField(i).getName().equalsIgnoreCase(name)) {
                    drop[i] = true;
                    found = true;
                }
            }
            if (!found) {
                throw new IllegalArgumentException("removeFields: no field '" + name + "'; fields: " + meta);
            }
        }
        List<Integer> keep = new ArrayList<>();
        List<Field> fields = new ArrayList<>();
        for (int i = 0; i < drop.length; i++) {
            if (!drop[i]) {
                keep.add(i);
                fields.add(meta.getField(i));
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remainingRows()) {
            Object[] o = new Object[keep.size()];
            for (int i = 0; i < o.length; i++) {
                o[i] = r[keep.get(i)];
            }
            out.add(o);
        }
        return new MemDataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }

    // ------------------------------------------------------------------ set operations

    @Override
    public DataSet union(DataSet other) {
        return union(new DataSet[] {other});
    }

    /** UNION ALL by position: the columns keep this data set's names; counts must agree. */
    @Override
    public DataSet union(DataSet[] others) {
        int n = meta.getFieldCount();
        Field[] fields = meta.getFields();
        for (DataSet o : others) {
            RowMeta m = o.getRowMeta();
            if (m.getFieldCount() != n) {
                throw new IllegalArgumentException("union: " + n + " columns " + meta + " against "
                        + m.getFieldCount() + " columns " + m);
            }
            for (int i = 0; i < n; i++) {
                if (fields[i].getDataType() == DataType.AnyType && m.getField(i).getDataType() != DataType.AnyType) {
                    fields[i] = new Field(fields[i].getName(), m.getField(i).getDataType());
                }
            }
        }
        RowMeta outMeta = new RowMeta(fields);
        List<Object[]> out = new ArrayList<>();
        addCoerced(out, remainingRows(), fields);
        for (DataSet o : others) {
            addCoerced(out, rowsOf(o), fields);
        }
        return new MemDataSet(outMeta, out);
    }

    private static void addCoerced(List<Object[]> out, List<Object[]> in, Field[] fields) {
        for (Object[] r : in) {
            Object[] o = new Object[fields.length];
            for (int i = 0; i < o.length; i++) {
                o[i] = Values.coerce(r[i], fields[i].getDataType());
            }
            out.add(o);
        }
    }

    /**
     * A SELECT over this data set: "select expr [as] name, ... [from anything] [where cond]
     * [order by f [asc|desc], ...]". Expressions as in {@link Expr}.
     */
    @Override
    public DataSet executeSql(String sql) {
        Expr.Select s = Expr.compileSelect(sql, meta);
        List<Object[]> src = new ArrayList<>();
        for (Object[] r : remainingRows()) {
            if (s.where == null || Expr.isTrue(s.where.eval(r))) {
                src.add(r);
            }
        }
        if (!s.orderBy.isEmpty()) {
            Collections.sort(src, comparator(meta, s.orderBy.toArray(new String[0])));
        }
        int n = s.items.size();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : src) {
            Object[] o = new Object[n];
            for (int i = 0; i < n; i++) {
                o[i] = s.items.get(i).node.eval(r);
            }
            out.add(o);
        }
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            fields[i] = new Field(s.items.get(i).name, inferType(s.items.get(i).node, out, i));
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    // ------------------------------------------------------------------ joins and groups

    @Override
    public JoinDataSet join(DataSet right) {
        return new MemJoinDataSet(this, right, JoinType.INNER);
    }

    @Override
    public JoinDataSet join(DataSet right, JoinType type) {
        return new MemJoinDataSet(this, right, type == null ? JoinType.INNER : type);
    }

    @Override
    public JoinDataSet leftJoin(DataSet right) {
        return new MemJoinDataSet(this, right, JoinType.LEFT);
    }

    @Override
    public JoinDataSet fullJoin(DataSet right) {
        return new MemJoinDataSet(this, right, JoinType.FULL);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new MemGroupbyDataSet(this, fields);
    }

    @Override
    public String toString() {
        return "DataSet" + meta + " (" + (rows.size() - cursor) + " rows)";
    }
}
