package kd.bos.permission.cache.util;

import java.util.LinkedHashSet;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Small SQL helpers: ids of an entity matching filters, batch counts, search-text checks.
 */
public class SqlUtil {

    private SqlUtil() {
    }

    /** The ids of the entity's records that match all the filters. */
    public static Set<Object> getIdSet(String entityNumber, List<QFilter> filters) {
        QFilter[] array = filters == null ? new QFilter[0] : filters.toArray(new QFilter[0]);
        DynamicObjectCollection rows = QueryServiceHelper.query(entityNumber, "id", array);
        Set<Object> ids = new LinkedHashSet<>(rows.size());
        for (DynamicObject row : rows) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    /** How many batches of at most batchSize rows the total needs (at least 1). */
    public static int getBatchCount(int batchSize, int total) {
        if (batchSize <= 0 || total <= batchSize) {
            return 1;
        }
        return (total + batchSize - 1) / batchSize;
    }

    /** Whether the search text may go into a LIKE: not empty, free of % and ', and not all _ (the callers' tip). */
    public static boolean checkSearchText(String text) {
        if (text == null || text.trim().isEmpty()) {
            return false;
        }
        return !(text.contains("%") || text.contains("'") || text.replace("_", "").isEmpty());
    }

    /**
     * Appends " AND column IN (?, ...)" with the values as parameters: no condition for null values,
     * a condition nothing meets for no values.
     */
    public static void appendIn(StringBuilder sql, List<Object> params, String column, Collection<?> values) {
        if (values == null) {
            return;
        }
        if (values.isEmpty()) {
            sql.append(" AND 1 = 0");
            return;
        }
        sql.append(" AND ").append(column).append(" IN (");
        int i = 0;
        for (Object v : values) {
            sql.append(i++ == 0 ? "?" : ", ?");
            params.add(v);
        }
        sql.append(')');
    }
}
