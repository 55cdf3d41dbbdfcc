// Replacement for the host platform's data-set engine: rows held in memory, read once, transformed into new data sets.
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

/**
 * Reading rows (hasNext/next, or a for-each loop) consumes them; copy() gives an independent
 * data set of the rows not yet read. Every other operation returns a new data set built from the
 * rows not yet read and leaves this one as it is.
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    boolean isEmpty();

    DataSet copy();

    @Override
    Iterator<Row> iterator();

    @Override
    void close();

    DataSet filter(String expr);

    DataSet filter(String expr, Map<String, Object> params);

    DataSet where(String expr);

    DataSet orderBy(String[] fields);

    DataSet distinct();

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    DataSet removeFields(String[] fields);

    DataSet union(DataSet other);

    DataSet union(DataSet[] others);

    DataSet executeSql(String sql);

    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet leftJoin(DataSet right);

    JoinDataSet fullJoin(DataSet right);

    GroupbyDataSet groupBy(String[] fields);
}
