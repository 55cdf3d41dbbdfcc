/*
 * Supplies the shared delete-confirmation text of the permission module, loaded in the current
 * language through ResManager under the resource id "NormalConst_0".
 */
package kd.bos.permission.cache.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * Common texts of the permission module.
 */
public class NormalConst {
    private static final String SYSTEM_TYPE = "bos-permission-cache";

    private NormalConst() {
    }

    public static String getINFO_DEL() {
        return ResManager.loadKDString("删除选中的记录后将无法恢复，确定要删除吗？", "NormalConst_0", SYSTEM_TYPE);
    }
}
