package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import java.util.HashMap;
import java.util.Map;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.perm.FieldPermScheme;

/**
 * Helpers for the field-permission schemes (perm_fieldscheme).
 */
public class FieldPermSchemeHelper {

    private FieldPermSchemeHelper() {
    }

    /**
     * The filters of the scheme picker: enabled schemes of the kind (sensitive or ordinary), except
     * the schemes already chosen.
     *
     * @param entityNum      the entity the schemes are for (schemes apply to any entity)
     * @param sensitive      sensitive-field schemes, or ordinary ones
     * @param excludeFpsIds  scheme ids to leave out
     */
    public static List<QFilter> getFpsQfilter(String entityNum, boolean sensitive, Set<String> excludeFpsIds) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("enable", "=", "1"));
        filters.add(new QFilter("sensitive", "=", sensitive ? "1" : "0"));
        if (excludeFpsIds != null && !excludeFpsIds.isEmpty()) {
            Set<Long> ids = new HashSet<>();
            for (String id : excludeFpsIds) {
                try {
                    ids.add(Long.valueOf(id.trim()));
                } catch (NumberFormatException e) {
                    // not a scheme id
                }
            }
            filters.add(new QFilter("id", "not in", ids));
        }
        return filters;
    }

    /**
     * The schemes that exist among the ids.
     *
     * @return scheme id → the scheme (schemes are not bound to an app or entity: both stay empty)
     */
    public static Map<Long, FieldPermScheme> getFpsMap(Set<Long> fpsIds) {
        Map<Long, FieldPermScheme> result = new HashMap<>(8);
        if (fpsIds == null || fpsIds.isEmpty()) {
            return result;
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < fpsIds.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        DB.query(DBRoute.permission, "SELECT fid FROM t_perm_fieldscheme WHERE fid IN (" + in + ")", fpsIds.toArray(),
            rs -> {
                while (rs.next()) {
                    result.put(rs.getLong(1), new FieldPermScheme());
                }
                return null;
            });
        return result;
    }
}
