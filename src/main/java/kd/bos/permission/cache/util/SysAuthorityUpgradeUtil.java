package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;

/**
 * The permission system parameter "sysauthority" (grants on the system service cloud and the
 * base service cloud for ordinary users).
 */
public class SysAuthorityUpgradeUtil {

    private static final Log logger = LogFactory.getLog(SysAuthorityUpgradeUtil.class);

    /** 系统服务云: every app of this cloud is a system app. */
    private static final String CLOUD_SYSTEM = "SYS";

    /** 基础服务云: its apps that not every user may use are system apps. */
    private static final String CLOUD_BASE = "BASE";

    private SysAuthorityUpgradeUtil() {
    }

    /**
     * Revokes what ordinary users were granted on the system apps in other ways than through admin
     * groups: the function permissions of common roles (t_perm_rolepermdetial) and the direct
     * grants of users (t_perm_userpermdetail) on every app of the system service cloud and on the
     * base service cloud's apps that are not all-user apps. Admin-group permissions stay. One
     * transaction; the caches are cleared afterwards.
     *
     * @param message receives what was revoked
     */
    public static void notAllowSysAuthority(StringBuilder message) {
        String appSql = "SELECT a.fid FROM t_meta_bizapp a INNER JOIN t_meta_bizcloud c ON c.fid = a.fbizcloudid"
                + " WHERE c.fnumber = ? OR (c.fnumber = ? AND a.falluserapp = '0') ORDER BY a.fid";
        List<String> appIds = DB.query(DBRoute.meta, appSql, new Object[]{CLOUD_SYSTEM, CLOUD_BASE}, rs -> {
            List<String> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getString("fid").trim());
            }
            return ids;
        });
        if (appIds.isEmpty()) {
            message.append("no system apps");
            return;
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < appIds.size(); i++) {
            in.append(i == 0 ? "?" : ", ?");
        }
        Object[] params = appIds.toArray();
        int roleRows;
        int userRows;
        try (TXHandle tx = TX.requiresNew()) {
            try {
                roleRows = count("SELECT COUNT(*) FROM t_perm_rolepermdetial WHERE fbizappid IN (" + in + ")", params);
                userRows = count("SELECT COUNT(*) FROM t_perm_userpermdetail WHERE fbizappid IN (" + in + ")", params);
                DB.execute(DBRoute.permission, "DELETE FROM t_perm_rolepermdetial WHERE fbizappid IN (" + in + ")", params);
                DB.execute(DBRoute.permission, "DELETE FROM t_perm_userpermdetail WHERE fbizappid IN (" + in + ")", params);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        CacheMrg.clearAllCache();
        message.append("system apps ").append(appIds).append(": ").append(roleRows)
                .append(" role permissions and ").append(userRows).append(" direct user permissions revoked");
        logger.info("SysAuthorityUpgradeUtil.notAllowSysAuthority " + message);
    }

    private static int count(String sql, Object[] params) {
        return DB.query(DBRoute.permission, sql, params, rs -> rs.next() ? rs.getInt(1) : 0);
    }
}
