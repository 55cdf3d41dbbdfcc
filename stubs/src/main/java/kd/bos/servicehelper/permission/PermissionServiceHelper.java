// Stand-in for the host platform's permission service: answers from the permission tables of the one database.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import java.sql.Timestamp;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Super users come from t_perm_superuser, admins from the user admin tags (t_perm_useradmintag:
 * "1" administrator, "2" auditor, "3" security, "10" super admin), function permissions from the
 * roles of a user (t_perm_userrole -> enabled t_perm_role -> t_perm_rolepermdetial, within the
 * assignment's validity) and from the user's direct grants (t_perm_userpermdetail), in any
 * dimension. A super user has every function permission.
 */
public class PermissionServiceHelper {

    private PermissionServiceHelper() {
    }

    /** Whether the user is a super user (全功能用户). */
    public static boolean isSuperUser(long userId) {
        return exists("SELECT TOP 1 fuserid FROM t_perm_superuser WHERE fuserid = ?", userId);
    }

    /**
     * Whether the user is an admin: holds an admin tag, or, in the new admin mode, is a member of an
     * admin group of the enabled scheme, or, in the old admin mode, is listed in perm_admin.
     */
    public static boolean isAdminUser(long userId) {
        if (exists("SELECT TOP 1 fuserid FROM t_perm_useradmintag WHERE fuserid = ?", userId)) {
            return true;
        }
        return hasEnableOldAdmin() ? exists("SELECT TOP 1 fuserid FROM t_perm_admin WHERE fuserid = ?", userId)
            : exists("SELECT TOP 1 ug.fuserid FROM t_perm_useradmingroup ug"
                + " INNER JOIN t_perm_admingroup g ON g.fid = ug.fadmingroupid"
                + " INNER JOIN t_perm_adminscheme s ON s.fid = g.fadminscheme AND s.fenable = '1'"
                + " WHERE ug.fuserid = ?", userId);
    }

    /** Whether the user holds the admin tag of that type ("10": super admin). */
    public static boolean isAdminUser(long userId, String adminType) {
        return exists("SELECT TOP 1 fuserid FROM t_perm_useradmintag WHERE fuserid = ? AND fadmintag = ?",
                userId, adminType);
    }

    /** Whether the user has the permission item on the entity of the app. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        if (isSuperUser(userId)) {
            return true;
        }
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String roleSql = "SELECT TOP 1 ur.fuserid FROM t_perm_userrole ur"
                + " INNER JOIN t_perm_role r ON r.fid = ur.froleid AND r.fenable = '1'"
                + " INNER JOIN t_perm_rolepermdetial rpd ON rpd.froleid = r.fid"
                + " WHERE ur.fuserid = ? AND rpd.fbizappid = ? AND rpd.fentitytypeid = ? AND rpd.fpermitemid = ?"
                + " AND (ur.fstarttime IS NULL OR ur.fstarttime <= ?) AND (ur.fendtime IS NULL OR ur.fendtime >= ?)";
        if (exists(roleSql, userId, appId, entityNum, permItemId, now, now)) {
            return true;
        }
        String userSql = "SELECT TOP 1 fuserid FROM t_perm_userpermdetail"
                + " WHERE fuserid = ? AND fbizappid = ? AND fentitytypeid = ? AND fpermitemid = ?";
        return exists(userSql, userId, appId, entityNum, permItemId);
    }

    /**
     * The apps the user administers: every app for a super admin (admin tag "10") or a super user,
     * otherwise the apps of the admin groups the user belongs to.
     */
    /**
     * The apps the user administers; paraMap "sysCloudApp" (a set of app ids): the apps of the
     * system cloud, which every admin manages as well.
     */
    @SuppressWarnings("unchecked")
    public static List<String> getAdminChargeApps(Long userId, java.util.Map<String, Object> paraMap) {
        List<String> apps = getAdminChargeApps(userId);
        Object sys = paraMap == null ? null : paraMap.get("sysCloudApp");
        if (sys instanceof java.util.Collection) {
            for (Object app : (java.util.Collection<Object>) sys) {
                if (app != null && !apps.contains(String.valueOf(app))) {
                    apps.add(String.valueOf(app));
                }
            }
        }
        return apps;
    }

    public static List<String> getAdminChargeApps(Long userId) {
        long id = userId == null ? 0L : userId;
        String sql = isSuperUser(id) || isAdminUser(id, "10") ? "SELECT fid FROM t_meta_bizapp ORDER BY fid"
            : "SELECT DISTINCT ga.fbizappid FROM t_perm_admingroupapp ga INNER JOIN t_perm_useradmingroup ug"
                + " ON ug.fadmingroupid = ga.fadmingroupid WHERE ug.fuserid = ? ORDER BY ga.fbizappid";
        Object[] params = sql.contains("?") ? new Object[]{id} : new Object[0];
        return DB.query(DBRoute.permission, sql, params, rs -> {
            List<String> apps = new ArrayList<>();
            while (rs.next()) {
                apps.add(rs.getString(1).trim());
            }
            return apps;
        });
    }

    /**
     * Whether the user has the permission item on the entity of the app: as
     * {@link #checkPermission(long, String, String, String)}, or, outside the old admin mode,
     * through the function permissions of an admin group of the enabled scheme the user belongs
     * to (t_perm_admingroupfunperm).
     *
     * @return code 0 when permitted, otherwise code 1 with the refusal
     */
    public static kd.bos.permission.model.PermResult checkPermission(
            kd.bos.permission.model.perm.req.CheckPermissionReq req) {
        long userId = req.getUserId() == null ? 0L : req.getUserId();
        boolean ok = checkPermission(userId, req.getAppId(), req.getEntityNum(), req.getPermItemId());
        if (!ok && !hasEnableOldAdmin()) {
            String sql = "SELECT TOP 1 fp.fid FROM t_perm_admingroupfunperm fp"
                    + " INNER JOIN t_perm_useradmingroup ug ON ug.fadmingroupid = fp.fadmingroupid"
                    + " INNER JOIN t_perm_admingroup g ON g.fid = fp.fadmingroupid"
                    + " INNER JOIN t_perm_adminscheme s ON s.fid = g.fadminscheme AND s.fenable = '1'"
                    + " WHERE ug.fuserid = ? AND fp.fbizappid = ? AND fp.fentitytypeid = ? AND fp.fpermitemid = ?";
            ok = exists(sql, userId, req.getAppId(), req.getEntityNum(), req.getPermItemId());
        }
        return ok ? new kd.bos.permission.model.PermResult(0, null)
                : new kd.bos.permission.model.PermResult(1, "no permission: " + req.getEntityNum() + " "
                        + req.getPermItemId());
    }

    /**
     * The orgs the user administers (view type "01": business orgs): all orgs for a super admin
     * (admin tag "10") or a super user, otherwise the orgs of the admin groups the user belongs to
     * (t_perm_admingrouporg; an org given with its sub-orgs adds the orgs below it in t_org_org).
     */
    public static kd.bos.permission.api.HasPermOrgResult getAdminChargeOrg(Long userId, String viewType) {
        long id = userId == null ? 0L : userId;
        kd.bos.permission.api.HasPermOrgResult result = new kd.bos.permission.api.HasPermOrgResult();
        if (isSuperUser(id) || isAdminUser(id, "10")) {
            result.setAllOrgPerm(true);
            result.setHasPermOrgs(new ArrayList<>(0));
            return result;
        }
        String sql = "SELECT DISTINCT go.forgid, go.fincludesub FROM t_perm_admingrouporg go"
                + " INNER JOIN t_perm_useradmingroup ug ON ug.fadmingroupid = go.fadmingroupid"
                + " WHERE ug.fuserid = ? ORDER BY go.forgid";
        java.util.Set<Long> orgs = new java.util.LinkedHashSet<>();
        java.util.Set<Long> withSubs = new java.util.LinkedHashSet<>();
        DB.query(DBRoute.permission, sql, new Object[]{id}, rs -> {
            while (rs.next()) {
                orgs.add(rs.getLong("forgid"));
                if ("1".equals(rs.getString("fincludesub"))) {
                    withSubs.add(rs.getLong("forgid"));
                }
            }
            return null;
        });
        if (!withSubs.isEmpty() && tableExists("t_org_org")) {
            java.util.Deque<Long> todo = new java.util.ArrayDeque<>(withSubs);
            while (!todo.isEmpty()) {
                long parent = todo.poll();
                DB.query(DBRoute.basedata, "SELECT fid FROM t_org_org WHERE fparentid = ?", new Object[]{parent}, rs -> {
                    while (rs.next()) {
                        if (orgs.add(rs.getLong("fid"))) {
                            todo.add(rs.getLong("fid"));
                        }
                    }
                    return null;
                });
            }
        }
        result.setAllOrgPerm(false);
        result.setHasPermOrgs(new ArrayList<>(orgs));
        return result;
    }

    /**
     * The apps and entities that the roles grant function permissions on (t_perm_rolepermdetial):
     * app id to its entity ids.
     */
    public static java.util.Map<String, List<String>> getAppEntityByRoleSet(java.util.Set<String> roleIds) {
        java.util.Map<String, List<String>> result = new java.util.LinkedHashMap<>();
        if (roleIds == null || roleIds.isEmpty()) {
            return result;
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < roleIds.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        DB.query(DBRoute.permission, "SELECT DISTINCT fbizappid, fentitytypeid FROM t_perm_rolepermdetial WHERE froleid IN ("
                + in + ") ORDER BY fbizappid, fentitytypeid", roleIds.toArray(), rs -> {
                    while (rs.next()) {
                        List<String> entities = result.computeIfAbsent(rs.getString(1).trim(), k -> new ArrayList<>());
                        if (!entities.contains(rs.getString(2).trim())) {
                            entities.add(rs.getString(2).trim());
                        }
                    }
                    return null;
                });
        return result;
    }

    /** The users the admin is in charge of (all users for a super user, the super admin or a non-admin). */
    public static kd.bos.permission.api.UserScopeResult getAdminChargeUser(long userId, boolean includeDisabled) {
        return new kd.bos.permission.service.PermissionServiceImpl().getAdminChargeUser(userId, includeDisabled);
    }

    /** The users the admin groups of the user take in besides their orgs (t_perm_admingroupadduser). */
    public static List<Long> getAdminExtraUser(Long userId) {
        long id = userId == null ? 0L : userId;
        String sql = "SELECT DISTINCT au.fuserid FROM t_perm_admingroupadduser au"
                + " INNER JOIN t_perm_useradmingroup ug ON ug.fadmingroupid = au.fadmingroupid"
                + " WHERE ug.fuserid = ? ORDER BY au.fuserid";
        return DB.query(DBRoute.permission, sql, new Object[]{id}, rs -> {
            List<Long> users = new ArrayList<>();
            while (rs.next()) {
                users.add(rs.getLong(1));
            }
            return users;
        });
    }

    /**
     * Copies the source user's permissions to the target users, of the kinds asked for: direct
     * grants (t_perm_userpermdetail), common roles (t_perm_userrole), business roles
     * (t_perm_userbizrole) and direct denials (t_perm_disfunperm). Each row of the source becomes a
     * row of the target with new ids, unless the target has that row already; the counts copied
     * are written to the message.
     */
    public static void copyUserPermission(long sourceUserId, List<Long> targetUserIds, boolean copyUserPerm,
            boolean copyRole, boolean copyBizRole, boolean copyDisFunPerm, StringBuilder message) {
        if (targetUserIds == null || targetUserIds.isEmpty()) {
            return;
        }
        List<String> tables = new ArrayList<>();
        if (copyUserPerm) {
            tables.add("t_perm_userpermdetail");
        }
        if (copyRole) {
            tables.add("t_perm_userrole");
        }
        if (copyBizRole) {
            tables.add("t_perm_userbizrole");
        }
        if (copyDisFunPerm) {
            tables.add("t_perm_disfunperm");
        }
        long operator = kd.bos.context.RequestContext.get().getCurrUserId();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        kd.bos.db.tx.TXHandle tx = kd.bos.db.tx.TX.requiresNew();
        try {
            for (String table : tables) {
                int copied = 0;
                List<String> keyColumns = primaryKey(table);
                List<java.util.Map<String, Object>> sourceRows = rowsOf(table, sourceUserId);
                for (Long target : targetUserIds) {
                    if (target == null || target == sourceUserId) {
                        continue;
                    }
                    java.util.Set<String> existing = new java.util.HashSet<>();
                    for (java.util.Map<String, Object> row : rowsOf(table, target)) {
                        existing.add(sameKey(row, keyColumns));
                    }
                    String groupId = null;
                    for (java.util.Map<String, Object> source : sourceRows) {
                        if (!existing.add(sameKey(source, keyColumns))) {
                            continue;
                        }
                        java.util.Map<String, Object> row = new java.util.LinkedHashMap<>(source);
                        row.put("fuserid", target);
                        for (java.util.Map.Entry<String, Object> column : row.entrySet()) {
                            String name = column.getKey();
                            Object value = column.getValue();
                            if (keyColumns.contains(name)) {
                                column.setValue(value instanceof Number ? DB.genLongIds(table, 1)[0] : DB.genStringId(table));
                            } else if ("fid".equals(name)) {
                                if (groupId == null) {
                                    groupId = DB.genStringId(table);
                                }
                                column.setValue(value instanceof Number ? Long.valueOf(groupId) : groupId);
                            } else if (name.matches("fcreat(or|er)(id|field)|fmodifier(id|field)")) {
                                column.setValue(operator);
                            } else if (name.matches("fcreate(time|datefield)|fmodify(time|datefield)")) {
                                column.setValue(now);
                            }
                        }
                        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (")
                                .append(String.join(", ", row.keySet())).append(") VALUES (");
                        for (int i = 0; i < row.size(); i++) {
                            sql.append(i == 0 ? "?" : ", ?");
                        }
                        DB.execute(DBRoute.permission, sql.append(')').toString(), row.values().toArray());
                        copied++;
                    }
                }
                if (message != null) {
                    message.append(table).append(": ").append(copied).append(" rows copied; ");
                }
            }
        } catch (RuntimeException e) {
            tx.markRollback();
            throw e;
        } finally {
            tx.close();
        }
    }

    private static List<java.util.Map<String, Object>> rowsOf(String table, long userId) {
        return DB.query(DBRoute.permission, "SELECT * FROM " + table + " WHERE fuserid = ?", new Object[]{userId}, rs -> {
            List<java.util.Map<String, Object>> rows = new ArrayList<>();
            java.sql.ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                java.util.Map<String, Object> row = new java.util.LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(java.util.Locale.ROOT), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** What makes two rows the same permission: every column but ids, the user, the order and the audit columns. */
    private static String sameKey(java.util.Map<String, Object> row, List<String> keyColumns) {
        StringBuilder key = new StringBuilder();
        for (java.util.Map.Entry<String, Object> column : row.entrySet()) {
            String name = column.getKey();
            if (keyColumns.contains(name) || "fid".equals(name) || "fuserid".equals(name) || "fseq".equals(name)
                    || name.matches("fcreat.*|fmodif.*")) {
                continue;
            }
            key.append(name).append('=').append(column.getValue() == null ? "" : String.valueOf(column.getValue()).trim())
                    .append('|');
        }
        return key.toString();
    }

    private static List<String> primaryKey(String table) {
        List<String> columns = new ArrayList<>();
        try {
            java.sql.DatabaseMetaData meta = kd.bos.host.Database.connection().getMetaData();
            for (String name : new String[]{table, table.toUpperCase(java.util.Locale.ROOT)}) {
                try (java.sql.ResultSet rs = meta.getPrimaryKeys(null, null, name)) {
                    while (rs.next()) {
                        columns.add(rs.getString("COLUMN_NAME").toLowerCase(java.util.Locale.ROOT));
                    }
                }
            }
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException("cannot read the key of " + table, e);
        }
        return columns;
    }

    private static boolean tableExists(String table) {
        return DB.query(DBRoute.base, "SELECT COUNT(*) FROM information_schema.tables WHERE LOWER(table_name) = ?",
                new Object[]{table.toLowerCase(java.util.Locale.ROOT)}, rs -> rs.next() && rs.getInt(1) > 0);
    }

    /** Whether the old admin mode is on (the preset row of t_perm_oldadminenable). */
    public static boolean hasEnableOldAdmin() {
        return kd.bos.permission.cache.util.PermCommonUtil.hasEnableOldAdmin();
    }

    /**
     * Clears all permissions of the users: their common roles (t_perm_userrole), business roles
     * (t_perm_userbizrole), direct grants (t_perm_userpermdetail) and direct denials
     * (t_perm_disfunperm); users in user groups that hold roles or business roles leave those
     * groups (t_sec_usergroupstaff). The permission caches are cleared.
     *
     * @param errorInfo gets the reason when it fails
     * @return whether it succeeded
     */
    public static boolean deleteUserPermission(List<Long> userIds, StringBuilder errorInfo) {
        if (userIds == null || userIds.isEmpty()) {
            if (errorInfo != null) {
                errorInfo.append("no user");
            }
            return false;
        }
        String[] deletes = {"DELETE FROM t_perm_userrole WHERE fuserid = ?",
            "DELETE FROM t_perm_userbizrole WHERE fuserid = ?",
            "DELETE FROM t_perm_userpermdetail WHERE fuserid = ?",
            "DELETE FROM t_perm_disfunperm WHERE fuserid = ?",
            "DELETE FROM t_sec_usergroupstaff WHERE fuserid = ? AND (fusergroupid IN (SELECT fusrgrpid FROM t_perm_usrgrprole)"
                + " OR fusergroupid IN (SELECT fusrgrpid FROM t_perm_usrgrpbizrole))"};
        try (kd.bos.db.tx.TXHandle h = kd.bos.db.tx.TX.required()) {
            try {
                for (Long userId : userIds) {
                    for (String sql : deletes) {
                        DB.execute(DBRoute.permission, sql, new Object[]{userId});
                    }
                }
            } catch (RuntimeException e) {
                h.markRollback();
                if (errorInfo != null) {
                    errorInfo.append(e.getMessage());
                }
                return false;
            }
        }
        clearAllCache();
        return true;
    }

    /** Clears every permission cache of the module. */
    public static void clearAllCache() {
        kd.bos.permission.cache.CacheMrg.clearAllCache();
    }

    private static boolean exists(String sql, Object... params) {
        return DB.query(DBRoute.permission, sql, params, rs -> rs.next());
    }
}
