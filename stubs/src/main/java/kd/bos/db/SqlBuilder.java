// Replacement for the host platform's SQL builder: SQL text with its parameters, and IN lists as parameters.
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();

    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        if (values != null) {
            Collections.addAll(params, values);
        }
        return this;
    }

    /** Appends "text IN (?, ?, ...)" with the values as parameters; no values match nothing. */
    public SqlBuilder appendIn(String text, Object[] values) {
        sql.append(text);
        if (values == null || values.length == 0) {
            sql.append(" IN (NULL)");
            return this;
        }
        sql.append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ",?");
            params.add(values[i]);
        }
        sql.append(')');
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
