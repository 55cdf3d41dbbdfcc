// Stand-in for the host platform's user utilities: builds user filters for the ORM.
package kd.bos.base.utils.user;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class UserUtils {

    private UserUtils() {
    }

    /** The ids of the user types of that category ("1" internal, "2" external), in id order; a new list. */
    public static List<Long> getUserTypeByCategory(String category) {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.base, "SELECT fid FROM t_sec_usertype WHERE fcategory = ? ORDER BY fid",
                new Object[]{category}, rs -> {
                    List<Long> ids = new java.util.ArrayList<>();
                    while (rs.next()) {
                        ids.add(rs.getLong(1));
                    }
                    return ids;
                });
    }

    /** Whether one of the user's types (its "usertype" ids) is of that category; false without a user. */
    public static boolean checkUserTypeCategory(kd.bos.dataentity.entity.DynamicObject user, String category) {
        if (user == null) {
            return false;
        }
        String types = user.getString("usertype");
        if (types == null || types.trim().isEmpty()) {
            return false;
        }
        List<Long> ofCategory = getUserTypeByCategory(category);
        for (String type : types.split(",")) {
            if (type.trim().matches("\\d+") && ofCategory.contains(Long.valueOf(type.trim()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * A filter on bos_user for users having any of the user types. A user's types are kept as
     * comma-separated ids ("1", "1,2", ...), so each type matches the whole value, its start, its
     * end or its middle. With no type the filter matches every user.
     */
    public static QFilter getUserTypesLikeFilter(List<Long> userTypes) {
        QFilter filter = null;
        if (userTypes != null) {
            for (Long userType : userTypes) {
                if (userType == null) {
                    continue;
                }
                String t = String.valueOf(userType);
                QFilter one = new QFilter("usertype", "=", t)
                        .or(new QFilter("usertype", "like", t + ",%"))
                        .or(new QFilter("usertype", "like", "%," + t))
                        .or(new QFilter("usertype", "like", "%," + t + ",%"));
                filter = filter == null ? one : filter.or(one);
            }
        }
        return filter == null ? new QFilter("id", "is not null", null) : filter;
    }

    /**
     * The users an admin may see in a user list opened for an org base admin (custom parameter
     * "isOrgBaseAdmin" true): "id in" the users the admin is in charge of; null when the list is
     * not limited (not such a list, or the admin is in charge of all users).
     */
    public static QFilter getAdminChargeUsersFilter(long userId, kd.bos.list.ListShowParameter lsp,
            kd.bos.form.IPageCache pageCache) {
        Object isOrgBaseAdmin = lsp == null ? null : lsp.getCustomParam("isOrgBaseAdmin");
        if (!Boolean.TRUE.equals(isOrgBaseAdmin)) {
            return null;
        }
        kd.bos.permission.api.UserScopeResult scope =
            kd.bos.servicehelper.permission.PermissionServiceHelper.getAdminChargeUser(userId, false);
        if (scope == null || scope.isAllUser()) {
            return null;
        }
        List<Long> ids = scope.getUserIDs() == null ? new java.util.ArrayList<Long>() : scope.getUserIDs();
        QFilter filter = kd.bos.base.utils.BaseUtils.getSplitIdFilter("id", ids);
        return filter == null ? new QFilter("id", "in", new java.util.ArrayList<Long>()) : filter;
    }
}
