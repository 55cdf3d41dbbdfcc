package kd.bos.permission.log.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;

/**
 * Images of a common role for the permission log.
 */
public class PermRoleLogHelper {

    private PermRoleLogHelper() {
    }

    /**
     * The role's data permissions of the old model: the apps and entities of the data permission
     * entries assigned to the role (t_perm_roledataperm, t_perm_datapermentry).
     */
    public static java.util.List<LogOldDataRule> getOldDataRuleList(String roleId, String langStr) {
        java.util.List<LogOldDataRule> list = new java.util.ArrayList<>();
        if (roleId == null || roleId.isEmpty()) {
            return list;
        }
        DB.query(DBRoute.permission, "SELECT DISTINCT e.fbizappid, e.fentitytypeid FROM t_perm_roledataperm rd"
            + " INNER JOIN t_perm_datapermentry e ON e.fid = rd.fdatapermid WHERE rd.froleid = ?"
            + " ORDER BY e.fbizappid, e.fentitytypeid", new Object[]{roleId}, rs -> {
                while (rs.next()) {
                    LogOldDataRule rule = new LogOldDataRule();
                    rule.setAppId(rs.getString(1).trim());
                    rule.setEntityId(rs.getString(2).trim());
                    list.add(rule);
                }
                return null;
            });
        return list;
    }

    /**
     * The role's data rules of the new model: the "appId|entityNumber" pairs it has rules on
     * (t_perm_roledatarule).
     */
    public static LogNewDataRuleWrapper getNewDataRule(String roleId, String langStr) {
        LogNewDataRuleWrapper wrapper = new LogNewDataRuleWrapper();
        Set<String> appEntitySet = new LinkedHashSet<>();
        if (roleId != null && !roleId.isEmpty()) {
            DB.query(DBRoute.permission,
                "SELECT DISTINCT fappid, fentitynum FROM t_perm_roledatarule WHERE froleid = ? ORDER BY fappid, fentitynum",
                new Object[]{roleId}, rs -> {
                    while (rs.next()) {
                        appEntitySet.add(rs.getString("fappid") + "|" + rs.getString("fentitynum"));
                    }
                    return null;
                });
        }
        wrapper.setNewDRAppEntitySet(appEntitySet);
        return wrapper;
    }
}
