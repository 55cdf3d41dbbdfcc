package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Users as the permission forms pick and show them (bos_user: t_sec_user, its names in
 * t_sec_user_l, its departments in t_sec_userposition).
 */
public class UserHelper {

    private UserHelper() {
    }

    /**
     * 用户选择（F7）范围内的用户
     *
     * @param onlyEnable        only enabled users
     * @param isOrgBaseAdmin    TRUE: only users the current user administers (users working in
     *                          an org in the current user's admin range, and the admin's extra
     *                          users); null or FALSE: no such limit
     * @param userIdInSet       only these users; null: no limit
     * @param userIdNotInSet    never these users
     * @param excludeForbidden  leave out forbidden users
     * @param orgIdSet          only users working in these orgs; null: no limit
     * @param userTypeInSet     only users having one of these user types; null: no limit
     * @param userTypeNotInSet  leave out users having one of these user types
     * @return the users in the range
     */
    public static Set<PermUser> getF7Users(boolean onlyEnable, Boolean isOrgBaseAdmin, Set<Long> userIdInSet,
            Set<Long> userIdNotInSet, boolean excludeForbidden, Set<Long> orgIdSet, Set<String> userTypeInSet,
            Set<String> userTypeNotInSet) {
        StringBuilder sql = new StringBuilder("SELECT u.fid, u.fusertype FROM t_sec_user u WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        if (onlyEnable) {
            sql.append(" AND u.fenable = '1'");
        }
        if (excludeForbidden) {
            sql.append(" AND u.fisforbidden = '0'");
        }
        appendIn(sql, params, " AND u.fid IN", userIdInSet);
        if (userIdNotInSet != null && !userIdNotInSet.isEmpty()) {
            appendIn(sql, params, " AND u.fid NOT IN", userIdNotInSet);
        }
        appendIn(sql, params, " AND u.fid IN (SELECT p.fid FROM t_sec_userposition p WHERE p.fdptid IN", orgIdSet);
        if (orgIdSet != null) {
            sql.append(')');
        }
        if (Boolean.TRUE.equals(isOrgBaseAdmin)) {
            long curUserId = RequestContext.get().getCurrUserId();
            HasPermOrgResult orgResult = PermissionServiceHelper.getAdminChargeOrg(curUserId, "01");
            if (!orgResult.hasAllOrgPerm()) {
                List<Long> orgIds = orgResult.getHasPermOrgs() == null ? new ArrayList<>(0) : orgResult.getHasPermOrgs();
                List<Long> extraUserIds = PermissionServiceHelper.getAdminExtraUser(curUserId);
                sql.append(" AND (1 = 0");
                if (!orgIds.isEmpty()) {
                    appendIn(sql, params, " OR u.fid IN (SELECT p.fid FROM t_sec_userposition p WHERE p.fdptid IN",
                            new LinkedHashSet<>(orgIds));
                    sql.append(')');
                }
                if (extraUserIds != null && !extraUserIds.isEmpty()) {
                    appendIn(sql, params, " OR u.fid IN", new LinkedHashSet<>(extraUserIds));
                }
                sql.append(')');
            }
        }
        Set<PermUser> users = new LinkedHashSet<>();
        DB.query(DBRoute.base, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                Set<String> types = splitTypes(rs.getString("fusertype"));
                if (userTypeInSet != null && !intersects(types, userTypeInSet)) {
                    continue;
                }
                if (userTypeNotInSet != null && intersects(types, userTypeNotInSet)) {
                    continue;
                }
                PermUser user = new PermUser();
                user.setUserId(rs.getLong("fid"));
                users.add(user);
            }
            return null;
        });
        return users;
    }

    /**
     * 用户信息
     *
     * @param userIds 用户id
     * @param lang    the language of the names (Lang name such as "zh_CN"); null: the current one
     * @return user id → id, number, user name, true name, phone, e-mail and main department and
     *         position; unknown ids are left out
     */
    public static Map<Long, User> getUserInfoMapByIds(Set<Long> userIds, String lang) {
        Map<Long, User> users = new HashMap<>(userIds == null ? 0 : userIds.size() * 2);
        if (userIds == null || userIds.isEmpty()) {
            return users;
        }
        String locale = StringUtils.isEmpty(lang) ? RequestContext.get().getLang().name() : lang;
        StringBuilder sql = new StringBuilder("SELECT u.fid, u.fnumber, u.fusername, u.fphone, u.femail, l.ftruename,"
                + " p.fdptid, p.fposition FROM t_sec_user u"
                + " LEFT JOIN t_sec_user_l l ON l.fid = u.fid AND l.flocaleid = ?"
                + " LEFT JOIN t_sec_userposition p ON p.fid = u.fid AND p.fispartjob = '0'"
                + " WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        params.add(locale);
        appendIn(sql, params, " AND u.fid IN", userIds);
        sql.append(" ORDER BY u.fid, p.fseq");
        DB.query(DBRoute.base, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                long id = rs.getLong("fid");
                if (users.containsKey(id)) {
                    continue;
                }
                User user = new User();
                user.setFid(id);
                user.setFnumber(rs.getString("fnumber"));
                user.setFusername(rs.getString("fusername"));
                user.setFtruename(rs.getString("ftruename"));
                user.setFphone(rs.getString("fphone"));
                user.setFemail(rs.getString("femail"));
                long dptId = rs.getLong("fdptid");
                user.setDpId(rs.wasNull() ? null : dptId);
                user.setPosition(rs.getString("fposition"));
                users.put(id, user);
            }
            return null;
        });
        return users;
    }

    /** Appends "prefix (?, ?, ...)" for the values; nothing when the set is null. */
    private static void appendIn(StringBuilder sql, List<Object> params, String prefix, Set<?> values) {
        if (values == null) {
            return;
        }
        sql.append(prefix).append(" (");
        if (values.isEmpty()) {
            sql.append("NULL");
        }
        int i = 0;
        for (Object value : values) {
            sql.append(i++ == 0 ? "?" : ", ?");
            params.add(value);
        }
        sql.append(')');
    }

    private static Set<String> splitTypes(String userTypes) {
        Set<String> types = new LinkedHashSet<>();
        if (userTypes != null) {
            for (String type : userTypes.split(",")) {
                if (!type.trim().isEmpty()) {
                    types.add(type.trim());
                }
            }
        }
        return types;
    }

    private static boolean intersects(Set<String> types, Set<String> wanted) {
        for (String type : types) {
            if (wanted.contains(type)) {
                return true;
            }
        }
        return false;
    }
}
