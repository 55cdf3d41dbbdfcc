package kd.bos.permission.log.service;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.log.model.PermLogBusiType;

/**
 * The permission log's business types (perm_permlogbusitype: t_perm_permlogbusitype and its
 * language rows).
 */
public class PermLogService {

    private PermLogService() {
    }

    /**
     * The business type with that code, its description in the current language.
     *
     * @return null when there is no such type
     */
    public static PermLogBusiType getPermLogBusiType(String busiType) {
        if (busiType == null) {
            return null;
        }
        String sql = "SELECT t.fnumber, t.fname, l.fname AS flname FROM t_perm_permlogbusitype t"
                + " LEFT JOIN t_perm_permlogbusitype_l l ON l.fid = t.fid AND l.flocaleid = ? WHERE t.fnumber = ?";
        return DB.query(DBRoute.log, sql, new Object[]{RequestContext.get().getLang().name(), busiType}, rs -> {
            if (!rs.next()) {
                return null;
            }
            PermLogBusiType type = new PermLogBusiType();
            type.setBusiType(rs.getString("fnumber"));
            String name = rs.getString("flname");
            type.setBusiTypeDesc(name == null || name.trim().isEmpty() ? rs.getString("fname") : name);
            return type;
        });
    }
}
