// Replacement for the host platform's data-set engine: a SQL query on a database route as a row source.
package kd.bos.algo.input;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class DbInput implements Input {

    private final String name;
    private final String routeKey;
    private final String sql;
    private final Object[] params;
    private final RowMeta rowMeta;

    public DbInput(String name, String routeKey, String sql, Object[] params, RowMeta rowMeta) {
        this.name = name;
        this.routeKey = routeKey;
        this.sql = sql;
        this.params = params;
        this.rowMeta = rowMeta;
    }

    public String getName() {
        return name;
    }

    public String getRouteKey() {
        return routeKey;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getParams() {
        return params;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
