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
                user.setFphone(trimmed(rs.getString("fphone")));
                user.setFemail(trimmed(rs.getString("femail")));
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

    /** The permission cache type holding the users whose permissions are open for editing. */
    private static final String TYPE_EDITING_PERM_USERID = "editingPermUserId";

    /** Marks the users as having their permissions open for editing (an authorization page is open). */
    public static synchronized void addEditingPermUserId(List<String> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        Map<String, String> cache = kd.bos.permission.cache.CacheMrg.getCache(TYPE_EDITING_PERM_USERID);
        Map<String, String> map = cache == null ? new HashMap<>(8) : new HashMap<>(cache);
        for (String userId : userIds) {
            if (StringUtils.isNotEmpty(userId)) {
                map.put(userId, "1");
            }
        }
        kd.bos.permission.cache.CacheMrg.putCache(TYPE_EDITING_PERM_USERID, map);
    }

    /** The users are no longer being edited (their authorization page closed). */
    public static synchronized void delEditingPermUserId(List<String> userIds) {
        Map<String, String> cache = kd.bos.permission.cache.CacheMrg.getCache(TYPE_EDITING_PERM_USERID);
        if (cache == null || userIds == null) {
            return;
        }
        Map<String, String> map = new HashMap<>(cache);
        for (String userId : userIds) {
            map.remove(userId);
        }
        kd.bos.permission.cache.CacheMrg.putCache(TYPE_EDITING_PERM_USERID, map);
    }

    /** The users whose permissions are open for editing. */
    public static Set<String> getEditingPermUserId() {
        Map<String, String> cache = kd.bos.permission.cache.CacheMrg.getCache(TYPE_EDITING_PERM_USERID);
        return cache == null ? new LinkedHashSet<>() : new LinkedHashSet<>(cache.keySet());
    }

    /**
     * 用户的部门与岗位（主职）
     *
     * @return user id → the user with its main department (dpId) and position; unknown ids are left out
     */
    public static Map<Long, User> getUPIFullJobMapByIds(Set<Long> userIds, String lang) {
        return getUserInfoMapByIds(userIds, lang);
    }

    /**
     * 重置密码为初始密码（权限系统参数“初始密码”）. Each user gets a new salt and the hash of the initial
     * password (PBKDF2), is unlocked, and must change the password at the next login.
     *
     * @param userInfoMap the users (user id → info)
     * @return code 0 with the message of how many users were reset, or code 1 when no initial
     *         password is set or there is no user
     */
    public static kd.bos.permission.model.PermResult resetPssw(Map<Long, User> userInfoMap) {
        String initPassword = kd.bos.permission.cache.util.PermCommonUtil.getInitPassword();
        if (initPassword == null) {
            return new kd.bos.permission.model.PermResult(1, kd.bos.dataentity.resource.ResManager.loadKDString(
                    "未设置初始密码，请先在权限系统参数中设置“初始密码”。", "UserHelper_noInitPassword", "bos-permission-cache"));
        }
        if (userInfoMap == null || userInfoMap.isEmpty()) {
            return new kd.bos.permission.model.PermResult(1, kd.bos.dataentity.resource.ResManager.loadKDString(
                    "请先勾选“用户”。", "UserHelper_noUser", "bos-permission-cache"));
        }
        List<Object[]> params = new ArrayList<>(userInfoMap.size());
        java.security.SecureRandom random = new java.security.SecureRandom();
        for (Long userId : userInfoMap.keySet()) {
            byte[] saltBytes = new byte[16];
            random.nextBytes(saltBytes);
            String salt = hex(saltBytes);
            params.add(new Object[]{hashPassword(salt, initPassword), salt, userId});
        }
        DB.executeBatch(DBRoute.base, "UPDATE t_sec_user SET fpassword = ?, fpswsalt = ?, fchgpswtime = NULL,"
                + " fislocked = '0', ferrcount = 0, flockedtime = NULL WHERE fid = ?", params);
        return new kd.bos.permission.model.PermResult(0, String.format(kd.bos.dataentity.resource.ResManager.loadKDString(
                "已将%s个用户的密码重置为初始密码，用户下次登录时需修改密码。", "UserHelper_resetPssw", "bos-permission-cache"),
                params.size()));
    }

    /** Text read from a column: empty texts are stored as one blank, and read back as "". */
    private static String trimmed(String text) {
        return text == null ? null : text.trim();
    }

    /** The hex PBKDF2 (HMAC-SHA-256, 600000 rounds, 256 bits) of the password with the salt (UTF-8). */
    public static String hashPassword(String salt, String password) {
        try {
            javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            return hex(factory.generateSecret(new javax.crypto.spec.PBEKeySpec(password.toCharArray(),
                salt.getBytes(java.nio.charset.StandardCharsets.UTF_8), 600000, 256)).getEncoded());
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** The users whose id, number or user name is one of the values, by that value. */
    public static Map<String, Set<User>> getUserMap(Set<String> values, String field) {
        Map<String, Set<User>> map = new HashMap<>(8);
        if (values == null || values.isEmpty()) {
            return map;
        }
        String column = "id".equalsIgnoreCase(field) ? "u.fid" : "username".equalsIgnoreCase(field) ? "u.fusername"
                : "u.fnumber";
        List<Object> params = new ArrayList<>();
        StringBuilder in = new StringBuilder();
        for (String value : values) {
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            params.add("u.fid".equals(column) ? (Object) Long.valueOf(value.trim()) : value);
            in.append(in.length() == 0 ? "?" : ",?");
        }
        if (params.isEmpty()) {
            return map;
        }
        String sql = "SELECT u.fid, u.fnumber, u.fusername, u.fphone, u.femail, " + column + " keyvalue, l.ftruename"
                + " FROM t_sec_user u LEFT JOIN t_sec_user_l l ON l.fid = u.fid AND l.flocaleid = ?"
                + " WHERE " + column + " IN (" + in + ")";
        params.add(0, RequestContext.get().getLang().name());
        DB.query(DBRoute.base, sql, params.toArray(), rs -> {
            while (rs.next()) {
                User user = new User();
                user.setFid(rs.getLong("fid"));
                user.setFnumber(rs.getString("fnumber"));
                user.setFusername(rs.getString("fusername"));
                user.setFtruename(rs.getString("ftruename"));
                user.setFphone(rs.getString("fphone"));
                user.setFemail(rs.getString("femail"));
                map.computeIfAbsent(rs.getString("keyvalue").trim(), k -> new java.util.HashSet<>(2)).add(user);
            }
            return null;
        });
        return map;
    }
    /** The users (bos_user: id, number, name) of those ids, by id. */
    public static Map<Object, kd.bos.dataentity.entity.DynamicObject> getUserDynMap(Set<Long> userIds) {
        Map<Object, kd.bos.dataentity.entity.DynamicObject> map = new java.util.LinkedHashMap<>();
        if (userIds == null || userIds.isEmpty()) {
            return map;
        }
        for (kd.bos.dataentity.entity.DynamicObject user : kd.bos.servicehelper.QueryServiceHelper.query("bos_user",
                "id,number,name", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in",
                new ArrayList<>(userIds))})) {
            map.put(user.getLong("id"), user);
        }
        return map;
    }

    /** The user types (t_sec_user.fusertype, a comma list) of each of the users, by user id. */
    public static Map<Long, Set<String>> getUserTypeMap(Set<Long> userIds) {
        Map<Long, Set<String>> map = new java.util.HashMap<>(8);
        if (userIds == null || userIds.isEmpty()) {
            return map;
        }
        StringBuilder sql = new StringBuilder("SELECT fid, fusertype FROM t_sec_user WHERE fid IN (");
        List<Object> params = new java.util.ArrayList<>(userIds);
        for (int i = 0; i < params.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        kd.bos.db.DB.query(kd.bos.db.DBRoute.base, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                Set<String> types = new java.util.LinkedHashSet<>(2);
                String text = rs.getString(2);
                if (text != null) {
                    for (String t : text.split(",")) {
                        if (!t.trim().isEmpty()) {
                            types.add(t.trim());
                        }
                    }
                }
                map.put(rs.getLong(1), types);
            }
            return null;
        });
        return map;
    }

    /** The field permission schemes assigned to each of the users directly (t_perm_userfieldscheme), by user id. */
    public static Map<Long, Set<kd.bos.permission.model.perm.UserFieldPermScheme>> getFpsSetMap(Set<Long> userIds) {
        Map<Long, Set<kd.bos.permission.model.perm.UserFieldPermScheme>> map = new java.util.HashMap<>(8);
        if (userIds == null || userIds.isEmpty()) {
            return map;
        }
        StringBuilder sql = new StringBuilder("SELECT fuserid, fdimtype, fdimid, fincludesub, ffieldpermschemeid"
            + " FROM t_perm_userfieldscheme WHERE fuserid IN (");
        List<Object> params = new java.util.ArrayList<>(userIds);
        for (int i = 0; i < params.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        kd.bos.db.DB.query(kd.bos.db.DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                kd.bos.permission.model.perm.UserFieldPermScheme fps = new kd.bos.permission.model.perm.UserFieldPermScheme();
                fps.setUserId(rs.getLong(1));
                fps.setDimType(rs.getString(2).trim());
                fps.setDimId(rs.getLong(3));
                fps.setIncludeSub("1".equals(rs.getString(4)));
                fps.setFieldPermSchemeId(rs.getLong(5));
                map.computeIfAbsent(fps.getUserId(), k -> new java.util.HashSet<>(4)).add(fps);
            }
            return null;
        });
        return map;
    }
}
