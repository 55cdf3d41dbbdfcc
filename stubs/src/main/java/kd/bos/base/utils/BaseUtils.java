// Stand-in for the host platform's base-data utilities: id filters split into parts of at most 1000 ids.
package kd.bos.base.utils;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseUtils {

    private static final int PART = 1000;

    private BaseUtils() {
    }

    /**
     * "field in ids", or-ed in parts of at most 1000 ids (field null: "id"); null when there is no id.
     */
    public static QFilter getSplitIdFilter(String field, List<?> ids) {
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        String name = field == null || field.isEmpty() ? "id" : field;
        QFilter filter = null;
        for (int from = 0; from < ids.size(); from += PART) {
            QFilter part = new QFilter(name, "in", new java.util.ArrayList<>(ids.subList(from, Math.min(ids.size(), from + PART))));
            filter = filter == null ? part : filter.or(part);
        }
        return filter;
    }
}
