// Replacement for the host platform's management-center service: the apps and clouds switched off for the tenant.
package kd.bos.servicehelper.smc;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class ManageServiceHelper {

    public static Set<String> getDisabledAppIds() {
        return ids("SELECT fappid FROM t_smc_disabledapp");
    }

    public static Set<String> getDisabledCloudIds() {
        return ids("SELECT fcloudid FROM t_smc_disabledcloud");
    }

    private static Set<String> ids(String sql) {
        Set<String> ids = new LinkedHashSet<>();
        DB.query(DBRoute.meta, sql, new Object[0], rs -> {
            while (rs.next()) {
                ids.add(rs.getString(1).trim());
            }
            return null;
        });
        return ids;
    }
}
