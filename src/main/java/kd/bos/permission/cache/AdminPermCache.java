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
}
