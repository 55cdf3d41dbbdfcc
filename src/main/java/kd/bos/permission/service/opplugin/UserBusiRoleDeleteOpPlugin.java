/*
 * Checks and follows up the deletion of users' business-role assignments. A validator registered
 * in onAddValidators runs before the operation and refuses rows whose user is outside the admin's
 * user list taken from the option variables. After the transaction,
 * afterExecuteOperationTransaction logs each deleted row through PermChangeLog and clears the
 * permission caches.
 */
package kd.bos.permission.service.opplugin;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The delete operation of users' business roles (perm_userbizrole). When the caller limits the
 * admin to some users (option variables adminChargeUser_allUser "0" and adminChargeUser_userIDs),
 * the assignments of other users are refused. The permission caches are cleared and the permission
 * change log written when asked for.
 */
public class UserBusiRoleDeleteOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * The resource project under which ResManager looks up the localized message.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The default "1" means all users, so with no variable set nothing is checked.
                String allUser = getOption().getVariableValue("adminChargeUser_allUser", "1");
                if (!"0".equals(allUser)) {
                    return;
                }
                // An absent list parses as empty, so every row is refused when the scope is
                // limited.
                List<Long> userIds = JSON.parseArray(getOption().getVariableValue("adminChargeUser_userIDs", "[]"),
                    Long.class);
                for (ExtendedDataEntity row : getDataEntities()) {
                    DynamicObject data = row.getDataEntity();
                    Object userId = data.get("user_id");
                    // A row with no user is refused too. The id is compared as a Long to match the
                    // parsed list.
                    if (userId == null || !userIds.contains(Long.valueOf(String.valueOf(userId)))) {
                        addErrorMessage(row, String.format(ResManager.loadKDString(
                            "用户“%s”不在当前管理员的管辖范围内，不能删除其业务角色。", "UserBusiRoleDeleteOpPlugin_0",
                            SYSTEM_TYPE), data.getString("user.name")));
                    }
                }
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject data : e.getDataEntities()) {
            JSONObject content = new JSONObject();
            content.put("id", data.getPkValue());
            content.put("userId", data.get("user_id"));
            content.put("bizRoleId", data.get("bizrole_id"));
            content.put("bizRoleNumber", data.getString("bizrole.number"));
            // PermChangeLog.write returns at once unless ENTSAVE_PERMLOG is "1". The object number
            // logged is the business role's.
            PermChangeLog.write(getOption(), String.valueOf(data.getPkValue()), data.getString("bizrole.number"),
                content.toJSONString());
        }
        // The caches are cleared only when something was deleted.
        if (e.getDataEntities().length > 0) {
            PermissionServiceHelper.clearAllCache();
        }
    }
}
