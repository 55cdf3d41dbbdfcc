package kd.bos.permission.service.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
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
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The delete operation of the assignment lists: users' and user groups' common roles
 * (perm_userrole_multype, perm_usrgrprole), users' direct permissions (perm_userpermdetail) and
 * direct denials (perm_direct_disperm). The lists pass the admin's scope: the users in charge
 * (adminChargeUser_allUser, adminChargeUser_userIDs), the apps in charge (adminChargeApps) and the
 * control objects held per control type (dimHasPermDimResultMap); rows outside it are refused,
 * named by their list row (permPkRowNumMap). A direct permission's object record (t_perm_userperm)
 * goes with its last row; the caches are cleared and the permission change log written when asked
 * for.
 */
public class PermAssignDeleteOpPlugin extends AbstractOperationServicePlugIn {

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                boolean allUser = !"0".equals(getOption().getVariableValue("adminChargeUser_allUser", "1"));
                List<Long> userIds = JSON.parseArray(getOption().getVariableValue("adminChargeUser_userIDs", "[]"),
                    Long.class);
                List<String> apps = JSON.parseArray(getOption().getVariableValue("adminChargeApps", "null"), String.class);
                Map<String, GetHasPermPermCtrlObjResp> dims = JSON.parseObject(
                    getOption().getVariableValue("dimHasPermDimResultMap", "{}"),
                    new com.alibaba.fastjson.TypeReference<Map<String, GetHasPermPermCtrlObjResp>>() {
                    });
                Map<String, Integer> rowNums = JSON.parseObject(getOption().getVariableValue("permPkRowNumMap", "{}"),
                    new com.alibaba.fastjson.TypeReference<Map<String, Integer>>() {
                    });
                for (ExtendedDataEntity row : getDataEntities()) {
                    DynamicObject data = row.getDataEntity();
                    String message = null;
                    Object userId = data.get("user_id");
                    Object dimId = data.get(dimIdField(data) + "_id");
                    GetHasPermPermCtrlObjResp dim = dims == null ? null : dims.get(data.getString(dimTypeField(data)));
                    if (!allUser && data.containsProperty("user")
                            && (userId == null || !userIds.contains(Long.valueOf(String.valueOf(userId))))) {
                        message = String.format(ResManager.loadKDString("用户“%s”不在当前管理员的管辖范围内。",
                            "PermAssignDeleteOpPlugin_0", SYSTEM_TYPE), data.getString("user.name"));
                    } else if (apps != null && data.containsProperty("bizapp")
                            && !apps.contains(String.valueOf(data.get("bizapp_id")))) {
                        message = String.format(ResManager.loadKDString("应用“%s”不在当前管理员的管辖范围内。",
                            "PermAssignDeleteOpPlugin_1", SYSTEM_TYPE), data.getString("bizapp.name"));
                    } else if (dim != null && !dim.isHasAllPerm() && (dim.getHasPermDimIdSet() == null
                            || !dim.getHasPermDimIdSet().contains(Long.valueOf(String.valueOf(dimId))))) {
                        message = String.format(ResManager.loadKDString("当前管理员没有权限控制对象“%s”的权限。",
                            "PermAssignDeleteOpPlugin_2", SYSTEM_TYPE), data.getString(dimIdField(data) + ".name"));
                    }
                    if (message != null) {
                        Integer rowNum = rowNums == null ? null : rowNums.get(String.valueOf(data.getPkValue()));
                        addErrorMessage(row, rowNum == null ? message : String.format(ResManager.loadKDString(
                            "第%s行：", "PermAssignDeleteOpPlugin_3", SYSTEM_TYPE), rowNum + 1) + message);
                    }
                }
            }
        });
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        Set<String> userPermIds = new HashSet<>();
        for (DynamicObject data : e.getDataEntities()) {
            JSONObject content = new JSONObject();
            content.put("id", data.getPkValue());
            for (String field : new String[]{"user", "usrgrpid", "role", "bizapp", "entitytype", "permitem"}) {
                if (data.containsProperty(field)) {
                    content.put(field, data.get(field + "_id"));
                }
            }
            content.put("dimType", data.getString(dimTypeField(data)));
            content.put("dimId", data.get(dimIdField(data) + "_id"));
            String subject = data.containsProperty("user") ? "user" : "usrgrpid";
            PermChangeLog.write(getOption(), String.valueOf(data.getPkValue()), data.getString(subject + ".number"),
                content.toJSONString());
            if (data.containsProperty("userperm")) {
                userPermIds.add(data.getString("userperm"));
            }
        }
        for (String userPermId : userPermIds) {
            // the object record of a direct permission goes with its last row
            DB.execute(DBRoute.permission, "DELETE FROM t_perm_userperm WHERE fid = ? AND NOT EXISTS"
                + " (SELECT 1 FROM t_perm_userpermdetail WHERE fid = ?)", new Object[]{userPermId, userPermId});
        }
        if (e.getDataEntities().length > 0) {
            PermissionServiceHelper.clearAllCache();
        }
    }

    /** The control type field: itemclasstypefield of a user's roles, dimtype of the others. */
    private static String dimTypeField(DynamicObject data) {
        return data.containsProperty("itemclasstypefield") ? "itemclasstypefield" : "dimtype";
    }

    /** The control object field: itemclass of a user's roles, dimid of the others. */
    private static String dimIdField(DynamicObject data) {
        return data.containsProperty("itemclass") ? "itemclass" : "dimid";
    }
}
