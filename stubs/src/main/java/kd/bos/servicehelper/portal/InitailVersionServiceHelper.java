// Stand-in for the host platform's tenant set-up version: read from t_bas_tenantinitversion (no row: set up at the current version).
package kd.bos.servicehelper.portal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class InitailVersionServiceHelper {

    /** The major version of the host this stand-in stands for. */
    private static final int CURRENT_VERSION = 6;

    private InitailVersionServiceHelper() {
    }

    /** Whether the tenant was set up at that major version or a later one. */
    public static boolean isInitailVersion(int version) {
        Integer initVersion = DB.query(DBRoute.base, "SELECT TOP 1 fversion FROM t_bas_tenantinitversion", null,
                rs -> rs.next() ? rs.getInt("fversion") : null);
        return (initVersion == null ? CURRENT_VERSION : initVersion) >= version;
    }
}
