package kd.bos.permission.log.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.log.model.PermLogBusiType;

/**
 * The permission log's business types (perm_permlogbusitype: t_perm_permlogbusitype, preset).
 */
public class PermLogService {

    private PermLogService() {
    }

    /**
     * The business type with that code (its number) and its description.
     *
     * @return null when there is no such type
     */
    public static PermLogBusiType getPermLogBusiType(String busiType) {
        if (busiType == null) {
            return null;
        }
        String sql = "SELECT fnumber, fdesc FROM t_perm_permlogbusitype WHERE fnumber = ?";
        return DB.query(DBRoute.log, sql, new Object[]{busiType}, rs -> {
            if (!rs.next()) {
                return null;
            }
            PermLogBusiType type = new PermLogBusiType();
            type.setBusiType(rs.getString("fnumber").trim());
            type.setBusiTypeDesc(rs.getString("fdesc").trim());
            return type;
        });
    }

    /**
     * The business type with that code, as {@link #getPermLogBusiType(String)}.
     *
     * @param fromCache whether a cached answer may be used (types are preset: the table is read each time)
     */
    public static PermLogBusiType getPermLogBusiType(String busiType, boolean fromCache) {
        return getPermLogBusiType(busiType);
    }
}
