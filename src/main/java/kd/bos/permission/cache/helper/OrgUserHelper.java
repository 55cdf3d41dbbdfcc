package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.model.PermUserRole;

/**
 * Reads the user–role–dimension assignments (t_perm_userrole): which users hold a role on which
 * dimension objects (an org, or an object of another permission control type).
 */
public class OrgUserHelper {

    private OrgUserHelper() {
    }

    /**
     * 用户角色分配明细
     *
     * @param roleIds    roles (null: any)
     * @param roleNums   role numbers (null: any)
     * @param userIds    users (null: any)
     * @param dimIds     dimension objects (null: any)
     * @param dimTypes   dimension types, the entities of the objects such as bos_org (null: any)
     * @param orderByUser true: rows ordered by user, then role; false: by role, then user
     * @return the matching rows; an empty (non-null) set matches nothing
     */
    public static List<PermUserRole> getPURList(Set<String> roleIds, Set<String> roleNums, Set<Long> userIds,
            Set<Long> dimIds, Set<String> dimTypes, boolean orderByUser) {
        StringBuilder sql = new StringBuilder("SELECT ur.fuserid, ur.froleid, ur.forgid, ur.fdimtype,"
                + " ur.fisincludesuborg, ur.fstarttime, ur.fendtime FROM t_perm_userrole ur");
        List<Object> params = new ArrayList<>();
        if (roleNums != null) {
            sql.append(" INNER JOIN t_perm_role r ON r.fid = ur.froleid");
        }
        sql.append(" WHERE 1 = 1");
        if (!appendIn(sql, params, "ur.froleid", roleIds) || !appendIn(sql, params, "r.fnumber", roleNums)
                || !appendIn(sql, params, "ur.fuserid", userIds) || !appendIn(sql, params, "ur.forgid", dimIds)
                || !appendIn(sql, params, "ur.fdimtype", dimTypes)) {
            return new ArrayList<>(0);
        }
        sql.append(orderByUser ? " ORDER BY ur.fuserid, ur.froleid, ur.fdimtype, ur.forgid"
                : " ORDER BY ur.froleid, ur.fuserid, ur.fdimtype, ur.forgid");
        return DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            List<PermUserRole> list = new ArrayList<>();
            while (rs.next()) {
                PermUserRole row = new PermUserRole();
                row.setFuserid(rs.getLong("fuserid"));
                row.setFroleid(rs.getString("froleid"));
                row.setForgid(rs.getLong("forgid"));
                row.setFdimtype(rs.getString("fdimtype"));
                row.setFisincludesuborg(rs.getString("fisincludesuborg"));
                row.setFstarttime(rs.getTimestamp("fstarttime"));
                row.setFendtime(rs.getTimestamp("fendtime"));
                list.add(row);
            }
            return list;
        });
    }

    /**
     * The assignments that exist already, as strings "dimType$dimId$roleId" (roleKey true) or
     * "dimType$dimId$userId" (roleKey false), for the rows matching every given set.
     */
    public static Set<String> getDimUserStrSet(Set<String> roleIds, Set<String> dimTypes, Set<Long> dimIds,
            Set<Long> userIds, boolean roleKey) {
        Set<String> result = new LinkedHashSet<>();
        for (PermUserRole row : getPURList(roleIds, null, userIds, dimIds, dimTypes, !roleKey)) {
            result.add(row.getFdimtype() + "$" + row.getForgid() + "$" + (roleKey ? row.getFroleid() : row.getFuserid()));
        }
        return result;
    }

    /** The user's assignments on the dimension objects of that type. */
    public static List<PermUserRole> getByUserAndDim(Long userId, List<Long> dimIds, String dimType) {
        Set<Long> users = new LinkedHashSet<>();
        users.add(userId);
        Set<String> types = new LinkedHashSet<>();
        types.add(dimType);
        return getPURList(null, null, users, dimIds == null ? null : new LinkedHashSet<>(dimIds), types, false);
    }

    /** The role's assignments on the dimension objects of that type, by dimension object id. */
    public static Map<Long, List<PermUserRole>> getOrgUserMapByRoleAndDim(String roleId, List<Long> dimIds, String dimType) {
        Set<String> roles = new LinkedHashSet<>();
        roles.add(roleId);
        Set<String> types = new LinkedHashSet<>();
        types.add(dimType);
        Map<Long, List<PermUserRole>> map = new HashMap<>(8);
        for (PermUserRole row : getPURList(roles, null, null, dimIds == null ? null : new LinkedHashSet<>(dimIds),
                types, true)) {
            map.computeIfAbsent(row.getForgid(), k -> new ArrayList<>()).add(row);
        }
        return map;
    }

    /**
     * The users the role is assigned to (on a dimension type authorised in the system tree, or on
     * any type when allDimTypes is true), in user order.
     */
    public static Set<Long> getRoleAssignUser(String roleId, boolean allDimTypes) {
        String sql = allDimTypes ? "SELECT DISTINCT ur.fuserid FROM t_perm_userrole ur WHERE ur.froleid = ? ORDER BY ur.fuserid"
                : "SELECT DISTINCT ur.fuserid FROM t_perm_userrole ur INNER JOIN t_perm_ctrltype ct"
                + " ON ur.fdimtype = ct.fbizobjectid AND ct.fsystreefilter = '1' WHERE ur.froleid = ? ORDER BY ur.fuserid";
        return DB.query(DBRoute.permission, sql, new Object[]{roleId}, rs -> {
            Set<Long> users = new LinkedHashSet<>();
            while (rs.next()) {
                users.add(rs.getLong(1));
            }
            return users;
        });
    }

    /** The dimension objects the role is assigned on, by dimension type (all types when dimType is empty). */
    public static Map<String, Set<Long>> getRoleAssignDim(String roleId, String dimType) {
        boolean all = dimType == null || dimType.trim().isEmpty();
        String sql = "SELECT DISTINCT fdimtype, forgid FROM t_perm_userrole WHERE froleid = ?"
                + (all ? "" : " AND fdimtype = ?") + " ORDER BY fdimtype, forgid";
        Object[] params = all ? new Object[]{roleId} : new Object[]{roleId, dimType};
        return DB.query(DBRoute.permission, sql, params, rs -> {
            Map<String, Set<Long>> map = new HashMap<>(4);
            while (rs.next()) {
                map.computeIfAbsent(rs.getString(1).trim(), k -> new LinkedHashSet<>()).add(rs.getLong(2));
            }
            return map;
        });
    }

    /** Appends "AND column IN (...)"; false when the set is empty (nothing can match). */
    private static boolean appendIn(StringBuilder sql, List<Object> params, String column, Collection<?> values) {
        if (values == null) {
            return true;
        }
        if (values.isEmpty()) {
            return false;
        }
        sql.append(" AND ").append(column).append(" IN (");
        int i = 0;
        for (Object value : values) {
            sql.append(i++ == 0 ? "?" : ", ?");
            params.add(value);
        }
        sql.append(')');
        return true;
    }
}
