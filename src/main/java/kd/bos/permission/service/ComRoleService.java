package kd.bos.permission.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Common roles (perm_role).
 */
public class ComRoleService {

    /**
     * Of the common roles asked for (by id, number or name), those the current user may give: every
     * role for a super user, the super admin or a user who is no admin; for an admin the roles
     * published to the admin's groups (t_perm_admingrouprole).
     *
     * @return the roles the user may give, by the value asked for
     */
    public static Map<String, Set<ComRole>> getAdminGroupRoleRangeMap(Set<String> values, String field) {
        Map<String, Set<ComRole>> all = PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(values, field);
        long userId = RequestContext.get().getCurrUserId();
        if (PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId, "10")
                || !new PermissionServiceImpl().isAdminUser(userId)) {
            return all;
        }
        Set<String> published = DB.query(DBRoute.permission, "SELECT DISTINCT gr.froleid FROM t_perm_admingrouprole gr"
                + " INNER JOIN t_perm_useradmingroup ug ON ug.fadmingroupid = gr.fadmingroupid WHERE ug.fuserid = ?",
            new Object[]{userId}, rs -> {
                Set<String> ids = new java.util.HashSet<>();
                while (rs.next()) {
                    ids.add(rs.getString(1).trim());
                }
                return ids;
            });
        Map<String, Set<ComRole>> map = new HashMap<>(8);
        for (Map.Entry<String, Set<ComRole>> e : all.entrySet()) {
            for (ComRole role : e.getValue()) {
                if (published.contains(role.getId())) {
                    map.computeIfAbsent(e.getKey(), k -> new java.util.HashSet<>(2)).add(role);
                }
            }
        }
        return map;
    }
}
