package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.log.model.LogCommonRole;

/**
 * Images of a business role for the permission log.
 */
public class PermBusiRoleLogHelper {

    private PermBusiRoleLogHelper() {
    }

    /** The common roles of the business role, with their enable flags ('1' / '0'), in entry order. */
    public static List<LogCommonRole> getCommonRoleList(Long bizRoleId, String langStr) {
        List<LogCommonRole> list = new ArrayList<>();
        if (bizRoleId == null) {
            return list;
        }
        DB.query(DBRoute.permission,
            "SELECT c.froleid, r.fenable FROM t_perm_bizrolecomrole c INNER JOIN t_perm_role r ON r.fid = c.froleid "
                + "WHERE c.fid = ? ORDER BY c.fseq",
            new Object[]{bizRoleId}, rs -> {
                while (rs.next()) {
                    LogCommonRole role = new LogCommonRole();
                    role.setRoleId(rs.getString("froleid"));
                    role.setEnable(rs.getString("fenable"));
                    list.add(role);
                }
                return null;
            });
        return list;
    }
}
