package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 管理员权限缓存: what an admin may manage.
 */
public class AdminPermCache {

    private AdminPermCache() {
    }

    /**
     * The apps the user administers (all apps for a super admin or super user).
     *
     * @param userId       the admin
     * @param adminGroupId limits the answer to one admin group when given; null for all groups
     */
    public static List<String> getAdminChargeApps(long userId, String adminGroupId) {
        if (adminGroupId == null || adminGroupId.trim().isEmpty()) {
            return PermissionServiceHelper.getAdminChargeApps(userId);
        }
        String sql = "SELECT DISTINCT ga.fbizappid FROM t_perm_admingroupapp ga INNER JOIN t_perm_useradmingroup ug"
            + " ON ug.fadmingroupid = ga.fadmingroupid WHERE ug.fuserid = ? AND ga.fadmingroupid = ?"
            + " ORDER BY ga.fbizappid";
        return DB.query(DBRoute.permission, sql, new Object[]{userId, Long.valueOf(adminGroupId.trim())}, rs -> {
            List<String> apps = new ArrayList<>();
            while (rs.next()) {
                apps.add(rs.getString(1).trim());
            }
            return apps;
        });
    }

    /**
     * 管理员的系统权限 (when the system authority is on): the permissions the admin scheme in use
     * gives the user's admin types, app id -> entity number -> permission item ids.
     */
    public static java.util.Map<String, java.util.Map<String, List<String>>> getAdminSysPerm(Long userId) {
        java.util.Map<String, java.util.Map<String, List<String>>> map = new java.util.LinkedHashMap<>(8);
        if (userId == null) {
            return map;
        }
        String sql = "SELECT DISTINCT d.fbizappid, d.fentitynum, d.fpermitemid FROM t_perm_adminschemedetail d"
            + " INNER JOIN t_perm_adminschemeentry e ON e.fentryid = d.fentryid"
            + " INNER JOIN t_perm_adminscheme s ON s.fid = e.fid AND s.fenable = '1'"
            + " INNER JOIN t_perm_admin a ON a.fadmintype = e.fadmintype WHERE a.fuserid = ?"
            + " ORDER BY d.fbizappid, d.fentitynum, d.fpermitemid";
        DB.query(DBRoute.permission, sql, new Object[]{userId}, rs -> {
            while (rs.next()) {
                map.computeIfAbsent(rs.getString(1).trim(), k -> new java.util.LinkedHashMap<>(8))
                    .computeIfAbsent(rs.getString(2).trim(), k -> new ArrayList<>(4)).add(rs.getString(3).trim());
            }
            return null;
        });
        return map;
    }

    /**
     * {@link #getAdminSysPerm} in two maps: "adminSysAppEntSetMap" (app id -> entity numbers) and
     * "adminSysEntPermItemSetMap" (entity number -> permission item ids).
     */
    public static java.util.Map<String, Object> getAdminSysPermTwoMap(Long userId) {
        java.util.Map<String, java.util.Set<String>> appEnt = new java.util.HashMap<>(8);
        java.util.Map<String, java.util.Set<String>> entPermItem = new java.util.HashMap<>(8);
        for (java.util.Map.Entry<String, java.util.Map<String, List<String>>> app : getAdminSysPerm(userId).entrySet()) {
            for (java.util.Map.Entry<String, List<String>> ent : app.getValue().entrySet()) {
                appEnt.computeIfAbsent(app.getKey(), k -> new java.util.HashSet<>(8)).add(ent.getKey());
                entPermItem.computeIfAbsent(ent.getKey(), k -> new java.util.HashSet<>(8)).addAll(ent.getValue());
            }
        }
        java.util.Map<String, Object> map = new java.util.HashMap<>(4);
        map.put("adminSysAppEntSetMap", appEnt);
        map.put("adminSysEntPermItemSetMap", entPermItem);
        return map;
    }
}
