package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import kd.bos.permission.model.perm.usrgrp.UsrGrp;

/**
 * 用户组查询: user groups (t_sec_usergroup, names in t_sec_usergroup_l) and the common roles
 * assigned to them per dimension object (t_perm_usrgrprole).
 */
public class UserGroupHelper {

    private UserGroupHelper() {
    }

    /**
     * 用户组信息
     *
     * @return group id → its number; unknown ids are left out
     */
    public static Map<Long, UsrGrpUser> getUsrGrpInfoMapByIds(Set<Long> usrGrpIds) {
        Map<Long, UsrGrpUser> map = new HashMap<>(usrGrpIds == null ? 0 : usrGrpIds.size() * 2);
        if (usrGrpIds == null || usrGrpIds.isEmpty()) {
            return map;
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT fid, fnumber FROM t_sec_usergroup WHERE fid");
        appendIn(sql, params, usrGrpIds);
        DB.query(DBRoute.basedata, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                UsrGrpUser info = new UsrGrpUser();
                info.setUsrGrpNumber(rs.getString("fnumber").trim());
                map.put(rs.getLong("fid"), info);
            }
            return null;
        });
        return map;
    }

    /**
     * 按编码（或名称）查找用户组
     *
     * @param keys     the numbers (or names) looked for
     * @param keyField "number", or "name" (in the current language)
     * @return number (or name) → the groups having it; keys without a group are left out
     */
    public static Map<String, Set<UsrGrp>> getUsrGrpMap(Set<String> keys, String keyField) {
        Map<String, Set<UsrGrp>> map = new LinkedHashMap<>();
        if (keys == null || keys.isEmpty()) {
            return map;
        }
        boolean byName = "name".equals(keyField);
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder(byName
                ? "SELECT g.fid, l.fname AS fkey FROM t_sec_usergroup g INNER JOIN t_sec_usergroup_l l ON l.fid = g.fid"
                        + " AND l.flocaleid = ? WHERE l.fname"
                : "SELECT g.fid, g.fnumber AS fkey FROM t_sec_usergroup g WHERE g.fnumber");
        if (byName) {
            RequestContext rc = RequestContext.get();
            params.add(rc == null || rc.getLang() == null ? "zh_CN" : rc.getLang().name());
        }
        appendIn(sql, params, keys);
        sql.append(" ORDER BY g.fid");
        DB.query(DBRoute.basedata, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                UsrGrp usrGrp = new UsrGrp();
                usrGrp.setUserGroupId(rs.getLong("fid"));
                map.computeIfAbsent(rs.getString("fkey").trim(), k -> new LinkedHashSet<>()).add(usrGrp);
            }
            return null;
        });
        return map;
    }

    /**
     * 用户组的通用角色（按维度）: the rows of t_perm_usrgrprole matching every condition given (a null
     * or empty set does not limit), in group, role and dimension object order.
     *
     * @param roleIds     the roles
     * @param roleNumbers the roles, by number
     * @param usrGrpIds   the user groups
     * @param dimIds      the dimension objects
     * @param dimType     the dimension type (null: any)
     */
    public static List<UgRoleDim> getUsrGrpRoleList(Set<String> roleIds, Set<String> roleNumbers, Set<Long> usrGrpIds,
            Set<Long> dimIds, String dimType) {
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ugr.fusrgrpid, ugr.froleid, ugr.fdimtype, ugr.fdimid, ugr.fincludesub,"
                + " ugr.fstarttime, ugr.fendtime FROM t_perm_usrgrprole ugr WHERE 1 = 1");
        if (roleIds != null && !roleIds.isEmpty()) {
            sql.append(" AND ugr.froleid");
            appendIn(sql, params, roleIds);
        }
        if (roleNumbers != null && !roleNumbers.isEmpty()) {
            sql.append(" AND ugr.froleid IN (SELECT fid FROM t_perm_role WHERE fnumber");
            appendIn(sql, params, roleNumbers);
            sql.append(')');
        }
        if (usrGrpIds != null && !usrGrpIds.isEmpty()) {
            sql.append(" AND ugr.fusrgrpid");
            appendIn(sql, params, usrGrpIds);
        }
        if (dimIds != null && !dimIds.isEmpty()) {
            sql.append(" AND ugr.fdimid");
            appendIn(sql, params, dimIds);
        }
        if (dimType != null && !dimType.isEmpty()) {
            sql.append(" AND ugr.fdimtype = ?");
            params.add(dimType);
        }
        sql.append(" ORDER BY ugr.fusrgrpid, ugr.froleid, ugr.fdimid");
        return DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            List<UgRoleDim> list = new ArrayList<>();
            while (rs.next()) {
                UgRoleDim row = new UgRoleDim();
                row.setUsrGrpId(rs.getLong("fusrgrpid"));
                row.setRoleId(rs.getString("froleid").trim());
                row.setDimType(rs.getString("fdimtype").trim());
                row.setDimId(rs.getLong("fdimid"));
                row.setIncludeSub(rs.getString("fincludesub"));
                row.setStarttime(rs.getTimestamp("fstarttime"));
                row.setEndtime(rs.getTimestamp("fendtime"));
                list.add(row);
            }
            return list;
        });
    }

    /** Appends " IN (?, ?, ...)" for the values. */
    private static void appendIn(StringBuilder sql, List<Object> params, Collection<?> values) {
        sql.append(" IN (");
        int i = 0;
        for (Object value : values) {
            sql.append(i++ == 0 ? "?" : ", ?");
            params.add(value);
        }
        sql.append(')');
    }
}
