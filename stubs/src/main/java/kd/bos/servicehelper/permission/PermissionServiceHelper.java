// Stand-in for the host platform's permission service: answers from the permission tables of the one database.
package kd.bos.servicehelper.permission;

import java.sql.Timestamp;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Super users come from t_perm_superuser, admins from the user admin tags (t_perm_useradmintag:
 * "1" administrator, "2" auditor, "3" security, "10" super admin), function permissions from the
 * roles of a user (t_perm_userrole -> enabled t_perm_role -> t_perm_rolepermdetial, within the
 * assignment's validity) and from the user's direct grants (t_perm_userpermdetail), in any
 * dimension. A super user has every function permission.
 */
public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /** Whether the user is a super user (全功能用户). */
    public static boolean isSuperUser(long userId) {
        return exists("SELECT TOP 1 fuserid FROM t_perm_superuser WHERE fuserid = ?", userId);
    }

    /** Whether the user holds any admin tag. */
    public static boolean isAdminUser(long userId) {
        return exists("SELECT TOP 1 fuserid FROM t_perm_useradmintag WHERE fuserid = ?", userId);
    }

    /** Whether the user holds the admin tag of that type ("10": super admin). */
    public static boolean isAdminUser(long userId, String adminType) {
        return exists("SELECT TOP 1 fuserid FROM t_perm_useradmintag WHERE fuserid = ? AND fadmintag = ?",
                userId, adminType);
    }

    /** Whether the user has the permission item on the entity of the app. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        if (isSuperUser(userId)) {
            return true;
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String roleSql = "SELECT TOP 1 ur.fuserid FROM t_perm_userrole ur"
                + " INNER JOIN t_perm_role r ON r.fid = ur.froleid AND r.fenable = '1'"
                + " INNER JOIN t_perm_rolepermdetial rpd ON rpd.froleid = r.fid"
                + " WHERE ur.fuserid = ? AND rpd.fbizappid = ? AND rpd.fentitytypeid = ? AND rpd.fpermitemid = ?"
                + " AND (ur.fstarttime IS NULL OR ur.fstarttime <= ?) AND (ur.fendtime IS NULL OR ur.fendtime >= ?)";
        if (exists(roleSql, userId, appId, entityNum, permItemId, now, now)) {
            return true;
        }
        String userSql = "SELECT TOP 1 fuserid FROM t_perm_userpermdetail"
                + " WHERE fuserid = ? AND fbizappid = ? AND fentitytypeid = ? AND fpermitemid = ?";
        return exists(userSql, userId, appId, entityNum, permItemId);
    }

    private static boolean exists(String sql, Object... params) {
        return DB.query(DBRoute.permission, sql, params, rs -> rs.next());
    }
}
