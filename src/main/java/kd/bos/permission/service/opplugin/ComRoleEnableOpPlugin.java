package kd.bos.permission.service.opplugin;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The enable and disable operations of common roles (perm_role): the enable flag is set ("1" for
 * enable, "0" for disable), the permission caches are cleared (a disabled role grants nothing) and
 * the permission change log is written when asked for.
 */
public class ComRoleEnableOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String flag = "disable".equals(getOperationKey()) ? "0" : "1";
        for (DynamicObject role : e.getDataEntities()) {
            String roleId = String.valueOf(role.getPkValue());
            DB.execute(DBRoute.permission, "UPDATE t_perm_role SET fenable = ? WHERE fid = ?", new Object[]{flag, roleId});
            role.set("enable", "1".equals(flag));
            JSONObject content = new JSONObject();
            content.put("roleId", roleId);
            content.put("number", role.getString("number"));
            content.put("enable", flag);
            PermChangeLog.write(getOption(), roleId, role.getString("number"), content.toJSONString());
        }
        PermissionServiceHelper.clearAllCache();
    }
}
