package kd.bos.permission.log.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;

/**
 * Images of a common role for the permission log.
 */
public class PermRoleLogHelper {

    private PermRoleLogHelper() {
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
