/*
 * Finds common role groups in t_perm_rolegroup by number with one IN query on the permission
 * route. It maps each trimmed stored number to the groups under it, and each group carries only
 * its trimmed id.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.perm.ComRoleGroup;

/**
 * The groups of the common roles (t_perm_rolegroup).
 */
public class ComRoleGroupHelper {

    private ComRoleGroupHelper() {
    }

    /** 角色分组: group number → the groups of that number. */
    public static Map<String, Set<ComRoleGroup>> getNumberGroupMap(Set<String> numbers) {
        Map<String, Set<ComRoleGroup>> map = new HashMap<>(8);
        if (numbers == null || numbers.isEmpty()) {
            return map;
        }
        // Every entry is bound as given, null or blank included, with one placeholder per entry,
        // so numbers {A, B} give "IN (?,?)".
        List<Object> params = new ArrayList<>(numbers);
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        DB.query(DBRoute.permission, "SELECT fid, fnumber FROM t_perm_rolegroup WHERE fnumber IN (" + in + ")",
            params.toArray(), rs -> {
                while (rs.next()) {
                    ComRoleGroup group = new ComRoleGroup();
                    group.setId(rs.getString(1).trim());
                    // Numbers that match no group get no key, so callers must expect missing
                    // entries.
                    map.computeIfAbsent(rs.getString(2).trim(), k -> new HashSet<>()).add(group);
                }
                return null;
            });
        return map;
    }
}
