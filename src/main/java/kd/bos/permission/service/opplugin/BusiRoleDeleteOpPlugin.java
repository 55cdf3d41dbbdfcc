package kd.bos.permission.service.opplugin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The delete operation of business roles (perm_busirole). A deleted role takes with it its
 * assignments to users and user groups; the permission caches are cleared and the permission
 * change log written when asked for.
 */
public class BusiRoleDeleteOpPlugin extends AbstractOperationServicePlugIn {

    /** Tables whose rows assign a business role (fbizroleid); a table missing from the schema is skipped. */
    private static final String[] ASSIGN_TABLES = {"t_perm_userbizrole", "t_perm_usrgrpbizrole"};

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject role : e.getDataEntities()) {
            Object roleId = role.getPkValue();
            for (String table : ASSIGN_TABLES) {
                if (ComRoleDeleteOpPlugin.tableExists(table)) {
                    DB.execute(DBRoute.permission, "DELETE FROM " + table + " WHERE fbizroleid = ?", new Object[]{roleId});
                }
            }
            JSONObject content = new JSONObject();
            content.put("bizRoleId", roleId);
            content.put("number", role.getString("number"));
            content.put("name", role.getString("name"));
            PermChangeLog.write(getOption(), String.valueOf(roleId), role.getString("number"), content.toJSONString());
        }
        if (e.getDataEntities().length > 0) {
            PermissionServiceHelper.clearAllCache();
        }
    }
}
