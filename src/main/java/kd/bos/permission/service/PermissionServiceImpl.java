package kd.bos.permission.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The module's permission service.
 */
public class PermissionServiceImpl extends AbstractPermissionServiceImpl {

    /**
     * 是否管理员
     *
     * A user is an admin when holding an admin tag (a virtual admin type, or the super admin tag
     * "10"), or, in the new admin mode, when a member of an admin group of the enabled scheme, or,
     * in the old admin mode, when listed in perm_admin.
     */
    public boolean isAdminUser(long userId) {
        if (PermissionServiceHelper.isAdminUser(userId)) {
            return true;
        }
        String sql;
        if (PermCommonUtil.hasEnableOldAdmin()) {
            sql = "SELECT TOP 1 fuserid FROM t_perm_admin WHERE fuserid = ?";
        } else {
            sql = "SELECT TOP 1 ug.fuserid FROM t_perm_useradmingroup ug"
                    + " INNER JOIN t_perm_admingroup g ON g.fid = ug.fadmingroupid"
                    + " INNER JOIN t_perm_adminscheme s ON s.fid = g.fadminscheme AND s.fenable = '1'"
                    + " WHERE ug.fuserid = ?";
        }
        return DB.query(DBRoute.permission, sql, new Object[]{userId}, rs -> rs.next());
    }
}
