package kd.bos.permission.cache.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * The module's shared texts: operation button names written to the permission log, and messages
 * several forms show.
 */
public class ConstantsHelper {

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    private ConstantsHelper() {
    }

    /** 新增 */
    public static String getAdd() {
        return ResManager.loadKDString("新增", "ConstantsHelper_add", SYSTEM_TYPE);
    }

    /** 删除 */
    public static String getDel() {
        return ResManager.loadKDString("删除", "ConstantsHelper_del", SYSTEM_TYPE);
    }

    /** 保存 */
    public static String getSave() {
        return ResManager.loadKDString("保存", "ConstantsHelper_save", SYSTEM_TYPE);
    }

    /** Refusal shown when a user who is not an admin opens an admin-only form. */
    public static String getAdminCannotUseDesc() {
        return ResManager.loadKDString("当前用户不是管理员，不能使用此功能。", "ConstantsHelper_adminCannotUse",
                SYSTEM_TYPE);
    }

    /**
     * Reason recorded when a virtual admin account is forced offline because its tag passed to
     * another user.
     *
     * @param date the time of the transfer, as text
     */
    public static String getAdminTransferLogOutDesc(String date) {
        return String.format(ResManager.loadKDString("%s 虚拟管理员已转让给其他用户，原账号被强制下线。",
                "ConstantsHelper_adminTransferLogOut", SYSTEM_TYPE), date);
    }

    /** 启用 */
    public static String getEnable() {
        return ResManager.loadKDString("启用", "ConstantsHelper_enable", SYSTEM_TYPE);
    }

    /** 禁用 */
    public static String getDisable() {
        return ResManager.loadKDString("禁用", "ConstantsHelper_disable", SYSTEM_TYPE);
    }

    /** 有权表单: the suffix of the overview tabs that list the forms a role is authorised on. */
    public static String getPermFormDesc() {
        return ResManager.loadKDString("有权表单", "ConstantsHelper_permFormDesc", SYSTEM_TYPE);
    }

    /** 维: the prefix of a dimension shown by its own name, such as 维度类型. */
    public static String getWeiDesc() {
        return ResManager.loadKDString("维", "ConstantsHelper_weiDesc", SYSTEM_TYPE);
    }

    /**
     * Refusal for a missing permission: 无“entity caption”的“permission item name”权限，请联系管理员。
     *
     * @param entityNum  the entity (its caption is shown; the number when it has none)
     * @param permItemId the permission item (its name is shown)
     */
    public static String getDesc_NoPerm(String entityNum, String permItemId) {
        String caption = entityNum;
        try {
            kd.bos.dataentity.entity.LocaleString name = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNum)
                    .getDisplayName();
            if (name != null && name.getLocaleValue() != null && !name.getLocaleValue().trim().isEmpty()) {
                caption = name.getLocaleValue();
            }
        } catch (RuntimeException e) {
            // no metadata: the number is shown
        }
        String itemName = PermItemHelper.getPermItemNameById(permItemId);
        return String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "ConstantsHelper_noPerm",
                SYSTEM_TYPE), caption, itemName == null || itemName.isEmpty() ? permItemId : itemName);
    }

    /** Button name of clearing a user's permissions (permission log). */
    public static String getClearPerm() {
        return ResManager.loadKDString("清除权限", "ConstantsHelper_clearPerm", SYSTEM_TYPE);
    }

    /** Question asked before users' passwords are reset to the initial password. */
    public static String getResetPsswConfirmMsg() {
        return ResManager.loadKDString("重置密码后，用户的密码将恢复为初始密码，下次登录时需修改密码。确定要重置所选用户的密码吗？",
                "ConstantsHelper_resetPsswConfirm", SYSTEM_TYPE);
    }

    /** Button name "确定" (permission log). */
    public static String getSureDesc() {
        return ResManager.loadKDString("确定", "ConstantsHelper_sure", SYSTEM_TYPE);
    }

    /** Button name of syncing user-group members by their rules (permission log). */
    public static String getSyncByGroup() {
        return ResManager.loadKDString("按规则同步用户", "ConstantsHelper_syncByGroup", SYSTEM_TYPE);
    }

    /** 请先选择实体节点。 */
    public static String getDesc_PleaseChooseEntNodeFirst() {
        return ResManager.loadKDString("请先选择实体节点。", "ConstantsHelper_chooseEntNodeFirst", SYSTEM_TYPE);
    }

    /** 授权对象: the root node caption of the permission trees. */
    public static String getAssignObj() {
        return ResManager.loadKDString("授权对象", "ConstantsHelper_assignObj", SYSTEM_TYPE);
    }

    /** 部分操作成功: shown when part of a batch failed. */
    public static String getPartOk() {
        return ResManager.loadKDString("部分操作成功，请刷新后重试。", "ConstantsHelper_partOk", SYSTEM_TYPE);
    }

    /** 引入数据 */
    public static String getImportData() {
        return ResManager.loadKDString("引入数据", "ConstantsHelper_importData", SYSTEM_TYPE);
    }

    /** 功能权限: the root caption of the assignable function permission tree. */
    public static String getFuncPerm() {
        return ResManager.loadKDString("功能权限", "ConstantsHelper_funcPerm", SYSTEM_TYPE);
    }

    /** 已分配: the root caption of the assigned permission trees. */
    public static String getAllreadyAssignDesc() {
        return ResManager.loadKDString("已分配", "ConstantsHelper_allreadyAssign", SYSTEM_TYPE);
    }

    /**
     * The root node ("-1") of a permission tree: its children are the cloud nodes.
     *
     * @param isParent whether the root's children are loaded on expanding (lazy tree)
     * @param text     the root's caption
     */
    public static kd.bos.entity.tree.TreeNode getTreeRootNode(boolean isParent, String text) {
        kd.bos.entity.tree.TreeNode rootNode = new kd.bos.entity.tree.TreeNode("", "-1", text, isParent);
        rootNode.setChildren(new java.util.ArrayList<>());
        return rootNode;
    }
}
