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
}
