package kd.bos.permission.service.admingroup;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.service.AdminGroupService;

/**
 * Operation plug-in of the admin group members (perm_useradmingroup), named by the entity's
 * "save" and "delete" operations: members are added to, and removed from, only the groups the
 * current user may operate on (own groups and below, see
 * {@link AdminGroupService#getCanOperAdmGroupIdSet}); a user is a member of a group once.
 */
public class UserAdmGrpOpPlugin extends AbstractOperationServicePlugIn {

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ScopeValidator("save".equals(getOperationKey())));
    }

    private static final class ScopeValidator extends AbstractValidator {

        private final boolean save;

        ScopeValidator(boolean save) {
            this.save = save;
        }

        @Override
        public void validate() {
            long userId = RequestContext.get().getCurrUserId();
            Set<String> canOper = AdminGroupService.getCanOperAdmGroupIdSet(userId, true, "1");
            for (ExtendedDataEntity data : getDataEntities()) {
                DynamicObject member = data.getDataEntity();
                long groupId = member.getLong("usergroup");
                if (!canOper.contains(String.valueOf(groupId))) {
                    addErrorMessage(data, ResManager.loadKDString("管理员分组不在您的控制范围内。", "UserAdmGrpOpPlugin_0",
                            SYSTEM_TYPE));
                    continue;
                }
                if (save && kd.bos.db.DB.query(kd.bos.db.DBRoute.permission, "SELECT fid FROM t_perm_useradmingroup"
                        + " WHERE fadmingroupid = ? AND fuserid = ? AND fid <> ?",
                        new Object[]{groupId, member.getLong("user"), member.getLong("id")}, rs -> rs.next())) {
                    addErrorMessage(data, ResManager.loadKDString("用户已是该管理员分组的成员。", "UserAdmGrpOpPlugin_1",
                            SYSTEM_TYPE));
                }
            }
        }
    }
}
