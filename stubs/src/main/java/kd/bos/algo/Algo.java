// Replacement for the host platform's data-set engine: the entry point that makes data sets from SQL inputs or appended rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.impl.MemDataSetBuilder;
import kd.bos.algo.impl.Values;
import kd.bos.algo.input.DbInput;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class Algo {

    private final String key;

    protected Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    /**
     * Runs every input (each DbInput's SQL with its parameters, on the one database) and puts the
     * rows one after another, read by position into the first input's RowMeta (null inputs are
     * skipped).
     */
    public DataSet createDataSet(Input[] inputs) {
        RowMeta meta = null;
        List<Object[]> rows = new ArrayList<>();
        for (Input in : inputs) {
            if (in == null) {
                continue;
            }
            if (!(in instanceof DbInput)) {
                throw new IllegalArgumentException("Algo " + key + ": unsupported input " + in.getClass().getName());
            }
            final DbInput db = (DbInput) in;
            final RowMeta inMeta = db.getRowMeta();
            DataSet part = DB.query(DBRoute.permission, db.getSql(), db.getParams(), rs -> inMeta == null
                    ? DataSetFactory.fromResultSet(rs) : DataSetFactory.fromResultSet(rs, inMeta));
            if (meta == null) {
                meta = part.getRowMeta();
            } else if (part.getRowMeta().getFieldCount() != meta.getFieldCount()) {
                throw new IllegalArgumentException("Algo " + key + ": input " + db.getName() + " gives "
                        + part.getRowMeta().getFieldCount() + " columns, the first input " + meta.getFieldCount());
            }
            Field[] fields = meta.getFields();
            for (Object[] r : ((MemDataSet) part).remainingRows()) {
                Object[] o = new Object[fields.length];
                for (int i = 0; i < o.length; i++) {
                    o[i] = Values.coerce(r[i], fields[i].getDataType());
                }
                rows.add(o);
            }
        }
        if (meta == null) {
            throw new IllegalArgumentException("Algo " + key + ": createDataSet without any input");
        }
        return new MemDataSet(meta, rows);
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new MemDataSetBuilder(rowMeta);
    }
}
