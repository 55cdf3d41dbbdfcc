// Replacement for the host platform's user service: updates user fields through the ORM of the one database.
package kd.bos.servicehelper.user;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UserServiceHelper {

    private UserServiceHelper() {
    }

    /**
     * Writes each parameter's data map (bos_user field -> value) to its user. Each parameter tells
     * its own outcome: success, or the reason in msg (unknown user, unknown field, failed save).
     */
    public static void update(List<UserParam> params) {
        if (params == null) {
            return;
        }
        for (UserParam param : params) {
            try {
                DynamicObject user = param.getId() == null ? null
                        : BusinessDataServiceHelper.loadSingle(param.getId(), "bos_user");
                if (user == null) {
                    param.setSuccess(false);
                    param.setMsg("用户不存在：" + param.getId());
                    continue;
                }
                Map<String, Object> dataMap = param.getDataMap();
                if (dataMap != null) {
                    for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                        if (!user.getDataEntityType().getProperties().containsKey(entry.getKey())) {
                            throw new IllegalArgumentException("用户没有字段：" + entry.getKey());
                        }
                        user.set(entry.getKey(), entry.getValue());
                    }
                }
                SaveServiceHelper.save(new DynamicObject[]{user});
                param.setSuccess(true);
            } catch (RuntimeException e) {
                param.setSuccess(false);
                param.setMsg(e.getMessage());
            }
        }
    }
}
