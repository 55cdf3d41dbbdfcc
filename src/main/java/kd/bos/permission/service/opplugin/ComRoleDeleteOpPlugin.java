package kd.bos.permission.service.opplugin;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The delete operation of common roles (perm_role). Preset roles and roles that a business role
 * uses are refused. A deleted role takes with it what hangs on it: its function
 * permissions, field permissions and schemes, data rules and data permissions, its admin-group
 * scope, and its assignments to users and user groups; the permission caches are cleared and the
 * permission change log written when asked for.
 */
public class ComRoleDeleteOpPlugin extends AbstractOperationServicePlugIn {

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /** Tables whose rows hang on a role through froleid; a table missing from the schema is skipped. */
    private static final String[] ROLE_TABLES = {"t_perm_rolepermdetial", "t_perm_admingrouprole",
        "t_perm_rolefieldperm", "t_perm_rolefieldscheme", "t_perm_roledataperm", "t_perm_roledatarule",
        "t_perm_roledatarules", "t_perm_userrole", "t_perm_usrgrprole"};

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity row : getDataEntities()) {
                    DynamicObject role = row.getDataEntity();
                    String number = role.getString("number");
                    if (role.getBoolean("issystem")) {
                        addErrorMessage(row, String.format(ResManager.loadKDString("角色“%s”为预置角色，不能删除。",
                            "ComRoleDeleteOpPlugin_0", SYSTEM_TYPE), number));
                    } else if (usedByBusiRole(String.valueOf(role.getPkValue()))) {
                        addErrorMessage(row, String.format(ResManager.loadKDString("角色“%s”已被业务角色引用，不能删除。",
                            "ComRoleDeleteOpPlugin_2", SYSTEM_TYPE), number));
                    }
                }
            }
        });
    }

    private static boolean usedByBusiRole(String roleId) {
        if (!tableExists("t_perm_bizrolecomrole")) {
            return false;
        }
        return DB.query(DBRoute.permission, "SELECT FID FROM t_perm_bizrolecomrole WHERE FROLEID = ?",
            new Object[]{roleId}, rs -> rs.next());
    }

    static boolean tableExists(String table) {
        return DB.query(DBRoute.permission,
            "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE UPPER(TABLE_NAME) = ?",
            new Object[]{table.toUpperCase()}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        List<String> deleted = new ArrayList<>();
        for (DynamicObject role : e.getDataEntities()) {
            String roleId = String.valueOf(role.getPkValue());
            for (String table : ROLE_TABLES) {
                if (tableExists(table)) {
                    DB.execute(DBRoute.permission, "DELETE FROM " + table + " WHERE froleid = ?", new Object[]{roleId});
                }
            }
            deleted.add(roleId);
            JSONObject content = new JSONObject();
            content.put("roleId", roleId);
            content.put("number", role.getString("number"));
            content.put("name", role.getString("name"));
            PermChangeLog.write(getOption(), roleId, role.getString("number"), content.toJSONString());
        }
        if (!deleted.isEmpty()) {
            PermissionServiceHelper.clearAllCache();
        }
    }
}
