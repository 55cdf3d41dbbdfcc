/*
 * Looks up business role groups in t_perm_bizrolegroup by number. The caller's numbers become the
 * placeholders of one IN query on the permission route, and each returned row becomes a
 * BusiRoleGroup that carries only its id, collected under its trimmed number.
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
import kd.bos.permission.model.perm.busirole.BusiRoleGroup;

/**
 * Groups of business roles (perm_bizrolegroup).
 */
public class BusiRoleGroupHelper {

    private BusiRoleGroupHelper() {
    }

    /** The groups with those numbers, by number. */
    public static Map<String, Set<BusiRoleGroup>> getNumberGroupMap(Set<String> numbers) {
        Map<String, Set<BusiRoleGroup>> map = new HashMap<>(8);
        if (numbers == null || numbers.isEmpty()) {
            return map;
        }
        List<Object> params = new ArrayList<>();
        StringBuilder in = new StringBuilder();
        for (String number : numbers) {
            // Null and blank numbers are dropped before any placeholder is written.
            if (number == null || number.trim().isEmpty()) {
                continue;
            }
            params.add(number);
            in.append(in.length() == 0 ? "?" : ",?");
        }
        // If no usable number remains, the empty map is returned, so the query never gets an empty
        // "IN ()" list.
        if (params.isEmpty()) {
            return map;
        }
        DB.query(DBRoute.permission, "SELECT fid, fnumber FROM t_perm_bizrolegroup WHERE fnumber IN (" + in + ")",
            params.toArray(), rs -> {
                while (rs.next()) {
                    BusiRoleGroup group = new BusiRoleGroup();
                    group.setId(String.valueOf(rs.getLong("fid")));
                    // Keys are trimmed stored numbers, and groups that share one number go into
                    // the same set.
                    map.computeIfAbsent(rs.getString("fnumber").trim(), k -> new HashSet<>(2)).add(group);
                }
                return null;
            });
        return map;
    }
}
