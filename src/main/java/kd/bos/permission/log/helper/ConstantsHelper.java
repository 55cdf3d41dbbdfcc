package kd.bos.permission.log.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of the permission log: where a change came from.
 */
public class ConstantsHelper {

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    private ConstantsHelper() {
    }

    /**
     * The source ("busi_from") of a role's user assignment saved on a form: the role list's
     * "assign users" form, or the role's edit form.
     */
    public static String getCommonRoleAssignorguserBusifrom(String formNum) {
        if ("perm_role_edit".equals(formNum) || "perm_role".equals(formNum)) {
            return ResManager.loadKDString("通用角色-编辑-分配用户", "ConstantsHelper_log_1", SYSTEM_TYPE);
        }
        return ResManager.loadKDString("通用角色-分配用户", "ConstantsHelper_log_0", SYSTEM_TYPE);
    }
}
