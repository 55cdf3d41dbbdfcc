package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The module's permission service: what an administrator is in charge of.
 */
public abstract class AbstractPermissionServiceImpl {

    /**
     * 管理员负责的用户
     *
     * A super user or the super admin (admin tag "10"), or a user who is no admin at all, is not
     * limited (all users). An admin is in charge of the users who work in an org of the admin's
     * groups (t_sec_userposition) and of the users the groups take in besides (t_perm_admingroupadduser).
     *
     * @param userId the admin
     * @param includeDisabled whether disabled users count (otherwise only enabled users)
     */
    public UserScopeResult getAdminChargeUser(long userId, boolean includeDisabled) {
        UserScopeResult result = new UserScopeResult();
        if (PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId, "10")
                || !new PermissionServiceImpl().isAdminUser(userId)) {
            result.setAllUser(true);
            result.setUserIDs(new ArrayList<>(0));
            return result;
        }
        HasPermOrgResult orgs = PermissionServiceHelper.getAdminChargeOrg(userId, "01");
        Set<Long> users = new LinkedHashSet<>();
        if (orgs.getHasPermOrgs() != null && !orgs.getHasPermOrgs().isEmpty()) {
            StringBuilder sql = new StringBuilder("SELECT DISTINCT p.fid FROM t_sec_userposition p"
                    + " INNER JOIN t_sec_user u ON u.fid = p.fid WHERE p.fdptid IN (");
            List<Object> params = new ArrayList<>();
            for (Object org : orgs.getHasPermOrgs()) {
                sql.append(params.isEmpty() ? "?" : ",?");
                params.add(org);
            }
            sql.append(')');
            if (!includeDisabled) {
                sql.append(" AND u.fenable = '1'");
            }
            sql.append(" ORDER BY p.fid");
            DB.query(DBRoute.base, sql.toString(), params.toArray(), rs -> {
                while (rs.next()) {
                    users.add(rs.getLong(1));
                }
                return null;
            });
        }
        users.addAll(PermissionServiceHelper.getAdminExtraUser(userId));
        result.setAllUser(false);
        result.setUserIDs(new ArrayList<>(users));
        return result;
    }

    /**
     * 校验管理员负责的用户并提示
     *
     * Of the selected rows of the entry, those whose user (the entry's user field) the admin is in
     * charge of, and the others. The others are named in a tip.
     *
     * @param parentEntryKey the parent entry (not used: the entry is a top-level one)
     * @return {rows in charge, rows not in charge}; each null when there are none
     */
    public int[][] checkAdminChargeUsersAndHint(IDataModel model, IFormView view, String entryKey, String parentEntryKey,
            String userField, int[] selectRows, long userId, String opName) {
        int[][] result = new int[2][];
        if (selectRows == null || selectRows.length == 0) {
            return result;
        }
        UserScopeResult scope = getAdminChargeUser(userId, true);
        if (scope.isAllUser()) {
            result[0] = selectRows;
            return result;
        }
        List<Long> charged = scope.getUserIDs();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        List<Integer> in = new ArrayList<>();
        List<Integer> out = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        for (int row : selectRows) {
            DynamicObject user = row < rows.size() ? rows.get(row).getDynamicObject(userField) : null;
            if (user == null || charged.contains(user.getLong("id"))) {
                in.add(row);
            } else {
                out.add(row);
                names.append(names.length() == 0 ? "" : "、").append(user.getString("name"));
            }
        }
        result[0] = in.isEmpty() ? null : in.stream().mapToInt(Integer::intValue).toArray();
        result[1] = out.isEmpty() ? null : out.stream().mapToInt(Integer::intValue).toArray();
        if (!out.isEmpty() && view != null) {
            view.showTipNotification(String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                    "用户“%1$s”不在当前管理员的管辖范围内，不能“%2$s”。", "AbstractPermissionServiceImpl_0",
                    "bos-permission-formplugin"), names, opName));
        }
        return result;
    }
}
