package kd.bos.permission.service;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The module's permission service.
 */
public class PermissionServiceImpl extends AbstractPermissionServiceImpl {

    /**
     * 是否管理员
     *
     * A user is an admin when holding an admin tag (a virtual admin type, or the super admin tag
     * "10"), or, in the new admin mode, when a member of an admin group of the enabled scheme, or,
     * in the old admin mode, when listed in perm_admin.
     */
    public boolean isAdminUser(long userId) {
        return PermissionServiceHelper.isAdminUser(userId);
    }
    /**
     * 管理员负责的组织及业务单元
     *
     * The orgs the admin is in charge of (all orgs for a super user, the super admin or a user who
     * is no admin).
     */
    public kd.bos.permission.api.HasPermOrgResult getAdminChargeOrgAndBizUnit(long userId) {
        if (!isAdminUser(userId)) {
            kd.bos.permission.api.HasPermOrgResult all = new kd.bos.permission.api.HasPermOrgResult();
            all.setAllOrgPerm(true);
            all.setHasPermOrgs(new java.util.ArrayList<>(0));
            return all;
        }
        return PermissionServiceHelper.getAdminChargeOrg(userId, "01");
    }

    /**
     * 校验管理员负责的组织并提示
     *
     * Of the selected rows of an entry, those whose org (the org field of the row) the admin is in
     * charge of, and the others; the others are named in a tip.
     *
     * @param entryKey the entry (null: the entry that holds the org field)
     * @return {rows in charge, rows not in charge}; each null when there are none
     */
    public int[][] checkAdminChargeOrgsAndHint(kd.bos.entity.datamodel.IDataModel model,
            kd.bos.form.IFormView view, String entryKey, String orgField, int[] selectRows, long userId,
            String opName) {
        int[][] result = new int[2][];
        if (selectRows == null || selectRows.length == 0) {
            return result;
        }
        kd.bos.permission.api.HasPermOrgResult orgs = getAdminChargeOrgAndBizUnit(userId);
        if (orgs.hasAllOrgPerm()) {
            result[0] = selectRows;
            return result;
        }
        java.util.List<Long> charged = orgs.getHasPermOrgs() == null ? new java.util.ArrayList<>(0) : orgs.getHasPermOrgs();
        java.util.List<Integer> in = new java.util.ArrayList<>();
        java.util.List<Integer> out = new java.util.ArrayList<>();
        StringBuilder names = new StringBuilder();
        for (int row : selectRows) {
            Object value = model.getValue(orgField, row);
            kd.bos.dataentity.entity.DynamicObject org = value instanceof kd.bos.dataentity.entity.DynamicObject
                    ? (kd.bos.dataentity.entity.DynamicObject) value : null;
            Long orgId = org != null ? Long.valueOf(String.valueOf(org.getPkValue()))
                    : value == null ? null : Long.valueOf(String.valueOf(value));
            if (orgId == null || charged.contains(orgId)) {
                in.add(row);
            } else {
                out.add(row);
                names.append(names.length() == 0 ? "" : "、").append(org == null ? String.valueOf(orgId) : org.getString("name"));
            }
        }
        result[0] = in.isEmpty() ? null : in.stream().mapToInt(Integer::intValue).toArray();
        result[1] = out.isEmpty() ? null : out.stream().mapToInt(Integer::intValue).toArray();
        if (!out.isEmpty() && view != null) {
            view.showTipNotification(String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "组织“%1$s”不在当前管理员的管辖范围内，不能“%2$s”。", "PermissionServiceImpl_0",
                    "bos-permission-formplugin"), names, opName));
        }
        return result;
    }
}
