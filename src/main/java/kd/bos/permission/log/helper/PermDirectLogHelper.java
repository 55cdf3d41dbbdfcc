package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Images of a user's permissions (what the permission log keeps before and after a change).
 */
public class PermDirectLogHelper {

    private PermDirectLogHelper() {
    }

    /**
     * The image after permissions were copied from a user: the source user, and for each target
     * user the permissions of the copied kinds it now holds (common roles, business roles,
     * direct denials, direct grants).
     *
     * @param sourceUserId     the user copied from
     * @param lang             the language of the image (the rows carry ids and numbers only)
     * @param isAfter          whether this is the image after the copy (the only one kept)
     * @param targetUserIds    the users copied to
     * @return the image as JSON
     */
    public static String copyPermSaveImage(Long sourceUserId, String lang, boolean isAfter, List<Long> targetUserIds,
            boolean isCopyRole, boolean isCopyBizRole, boolean isCopyDisfunperm, boolean isCopyUserperm) {
        Map<String, Object> image = new LinkedHashMap<>();
        image.put("image", isAfter ? "after" : "before");
        image.put("sourceUserId", sourceUserId);
        List<Map<String, Object>> targets = new ArrayList<>();
        for (Long userId : targetUserIds) {
            Map<String, Object> target = new LinkedHashMap<>();
            target.put("userId", userId);
            if (isCopyRole) {
                target.put("roles", rows("SELECT ur.froleid, r.fnumber, ur.fdimtype, ur.forgid FROM t_perm_userrole ur"
                        + " LEFT JOIN t_perm_role r ON r.fid = ur.froleid"
                        + " WHERE ur.fuserid = ? ORDER BY ur.froleid, ur.forgid", userId));
            }
            if (isCopyBizRole) {
                target.put("bizRoles", rows("SELECT * FROM t_perm_userbizrole WHERE fuserid = ?", userId));
            }
            if (isCopyDisfunperm) {
                target.put("disFuncPerms", rows("SELECT fdimtype, forgid, fbizappid, fentitytypeid, fpermitemid"
                        + " FROM t_perm_disfunperm WHERE fuserid = ?"
                        + " ORDER BY fbizappid, fentitytypeid, fpermitemid", userId));
            }
            if (isCopyUserperm) {
                target.put("funcPerms", rows("SELECT fdimtype, fdimid, fbizappid, fentitytypeid, fpermitemid"
                        + " FROM t_perm_userpermdetail WHERE fuserid = ?"
                        + " ORDER BY fbizappid, fentitytypeid, fpermitemid", userId));
            }
            targets.add(target);
        }
        image.put("targets", targets);
        return JSON.toJSONString(image);
    }

    private static List<Map<String, Object>> rows(String sql, Object... params) {
        return DB.query(DBRoute.permission, sql, params, rs -> {
            List<Map<String, Object>> rows = new ArrayList<>();
            java.sql.ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object value = rs.getObject(i);
                    row.put(md.getColumnLabel(i).toLowerCase(), value instanceof String ? ((String) value).trim() : value);
                }
                rows.add(row);
            }
            return rows;
        });
    }

    /** The business roles assigned to the user, in role id order. */
    public static List<kd.bos.permission.log.model.LogBusiRole> getBusiRoleList(Long userId, String lang) {
        List<kd.bos.permission.log.model.LogBusiRole> list = new ArrayList<>();
        for (Map<String, Object> row : rows("SELECT DISTINCT fbizroleid FROM t_perm_userbizrole WHERE fuserid = ?"
                + " ORDER BY fbizroleid", userId)) {
            kd.bos.permission.log.model.LogBusiRole role = new kd.bos.permission.log.model.LogBusiRole();
            role.setBizRoleId(String.valueOf(row.values().iterator().next()));
            list.add(role);
        }
        return list;
    }

    /**
     * The image of the user's business roles before or after a save: the user and each assigned
     * role with its number, name (in the language) and validity period.
     *
     * @return the image as JSON
     */
    public static String userAssignBusiRoleSaveImage(Long userId, String lang, boolean isAfter) {
        Map<String, Object> image = new LinkedHashMap<>();
        image.put("image", isAfter ? "after" : "before");
        image.put("userId", userId);
        image.put("bizRoles", rows("SELECT ub.fbizroleid, b.fnumber, l.fname, ub.fstarttime, ub.fendtime"
                + " FROM t_perm_userbizrole ub LEFT JOIN t_perm_bizrole b ON b.fid = ub.fbizroleid"
                + " LEFT JOIN t_perm_bizrole_l l ON l.fid = ub.fbizroleid AND l.flocaleid = ?"
                + " WHERE ub.fuserid = ? ORDER BY b.fnumber", lang, userId));
        return JSON.toJSONString(image);
    }

    /**
     * The image of a user's permissions before or after they were cleared: the user, the common
     * roles, business roles, direct denials and direct grants the user holds, and the user groups
     * the user is in.
     *
     * @return the image as JSON
     */
    public static String clearPermSaveImage(Long userId, String lang, boolean isAfter) {
        Map<String, Object> image = new LinkedHashMap<>();
        image.put("image", isAfter ? "after" : "before");
        image.put("userId", userId);
        image.put("roles", rows("SELECT ur.froleid, r.fnumber, ur.fdimtype, ur.forgid FROM t_perm_userrole ur"
                + " LEFT JOIN t_perm_role r ON r.fid = ur.froleid"
                + " WHERE ur.fuserid = ? ORDER BY ur.froleid, ur.forgid", userId));
        image.put("bizRoles", rows("SELECT fbizroleid FROM t_perm_userbizrole WHERE fuserid = ? ORDER BY fbizroleid",
                userId));
        image.put("disFuncPerms", rows("SELECT fdimtype, forgid, fbizappid, fentitytypeid, fpermitemid"
                + " FROM t_perm_disfunperm WHERE fuserid = ? ORDER BY fbizappid, fentitytypeid, fpermitemid", userId));
        image.put("funcPerms", rows("SELECT fdimtype, fdimid, fbizappid, fentitytypeid, fpermitemid"
                + " FROM t_perm_userpermdetail WHERE fuserid = ? ORDER BY fbizappid, fentitytypeid, fpermitemid", userId));
        image.put("userGroups", rows("SELECT fusergroupid FROM t_sec_usergroupstaff WHERE fuserid = ?"
                + " ORDER BY fusergroupid", userId));
        return JSON.toJSONString(image);
    }

    /**
     * The user's direct function permissions on those dimension objects (ids as text; all when
     * empty), for the log's before/after comparison. dimTypeInfos maps control type numbers and
     * entities to PermCommonUtil.getSuitableDimType.
     */
    public static List<kd.bos.permission.log.model.LogDimFunc> getFuncPermListMulti(Long userId,
            java.util.Set<String> dimIdStrSet, Map<String, String[]> dimTypeInfos) {
        return funcRows("t_perm_userpermdetail", "fdimid", "fisincludesub", userId, dimIdStrSet,
            kd.bos.permission.log.model.LogDimFunc::new, dimTypeInfos);
    }

    /**
     * The function permission rows (control type, object, include-sub, app, entity, item) of the user
     * in that table on those dimension objects (all when empty), in that order.
     */
    private static <T extends kd.bos.permission.log.model.LogDimFunc> List<T> funcRows(String table, String dimIdColumn,
            String includeSubColumn, Long userId, java.util.Set<String> dimIdStrSet, java.util.function.Supplier<T> newRow,
            Map<String, String[]> dimTypeInfos) {
        List<T> list = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT fdimtype, " + dimIdColumn + ", " + includeSubColumn
            + ", fbizappid, fentitytypeid, fpermitemid FROM " + table + " WHERE fuserid = ?");
        List<Object> params = dimParams(sql, userId, dimIdStrSet, dimIdColumn);
        sql.append(" ORDER BY fdimtype, ").append(dimIdColumn).append(", fbizappid, fentitytypeid, fpermitemid");
        DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                T f = newRow.get();
                String dimType = rs.getString(1).trim();
                String[] suitable = dimTypeInfos == null ? null : dimTypeInfos.get(dimType);
                f.setDimType(suitable == null ? dimType : suitable[1]);
                f.setDimId(rs.getLong(2));
                f.setIncludeSub("1".equals(rs.getString(3)));
                f.setAppId(rs.getString(4).trim());
                f.setEntityNumber(rs.getString(5).trim());
                f.setPermItemId(rs.getString(6).trim());
                list.add(f);
            }
            return null;
        });
        return list;
    }

    /** The user's direct field permissions on those dimension objects (all when empty), for the log. */
    public static List<kd.bos.permission.log.model.LogDimField> getFieldPermListMulti(Long userId,
            java.util.Set<String> dimIdStrSet, Map<String, String[]> dimTypeInfos) {
        List<kd.bos.permission.log.model.LogDimField> list = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT u.fdimtype, u.forgid, u.fisincludesuborg, d.fbizappid, d.fentitytypeid,"
            + " d.ffieldname, d.fcontrolmode FROM t_perm_userfieldperm u"
            + " INNER JOIN t_perm_fieldpermdetail d ON d.fid = u.ffieldpermid WHERE u.fuserid = ?");
        List<Object> params = dimParams(sql, userId, dimIdStrSet, "u.forgid");
        DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                kd.bos.permission.log.model.LogDimField f = new kd.bos.permission.log.model.LogDimField();
                String dimType = rs.getString(1).trim();
                String[] suitable = dimTypeInfos == null ? null : dimTypeInfos.get(dimType);
                f.setDimType(suitable == null ? dimType : suitable[1]);
                f.setDimId(rs.getLong(2));
                f.setIncludeSub("1".equals(rs.getString(3)));
                f.setAppId(rs.getString(4).trim());
                f.setEntityNumber(rs.getString(5).trim());
                f.setFieldName(rs.getString(6).trim());
                f.setControlMode(rs.getString(7).trim());
                list.add(f);
            }
            return null;
        });
        return list;
    }

    /**
     * The user's direct denials (t_perm_disfunperm) on those dimension objects (all when empty),
     * for the log.
     */
    public static List<kd.bos.permission.log.model.LogDimDis> getDimDisListMulti(Long userId, java.util.Set<Object> dimIdSet,
            Map<String, String[]> dimTypeInfos, Map<String, String> dimInfoMap, String lang) {
        java.util.Set<String> ids = new java.util.HashSet<>();
        if (dimIdSet != null) {
            for (Object id : dimIdSet) {
                ids.add(String.valueOf(id));
            }
        }
        return funcRows("t_perm_disfunperm", "forgid", "fisincludesuborg", userId, ids,
            kd.bos.permission.log.model.LogDimDis::new, dimTypeInfos);
    }

    private static List<Object> dimParams(StringBuilder sql, Long userId, java.util.Set<String> dimIdStrSet, String column) {
        List<Object> params = new ArrayList<>();
        params.add(userId);
        if (dimIdStrSet != null && !dimIdStrSet.isEmpty()) {
            sql.append(" AND ").append(column).append(" IN (");
            int n = 0;
            for (String id : dimIdStrSet) {
                sql.append(n++ == 0 ? "?" : ",?");
                params.add(Long.valueOf(id.trim()));
            }
            sql.append(')');
        }
        return params;
    }
}
