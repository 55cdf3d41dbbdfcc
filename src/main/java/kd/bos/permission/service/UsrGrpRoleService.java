/*
 * Reads, checks and finishes assignments of common roles to user groups on dimension objects in
 * t_perm_usrgrprole, following the same flow as UserRoleService and reusing its helpers nvl, trim,
 * text, checkTime and addLog. getUsrGrpRoleDimMap and getDimTypeSet share the private query;
 * beforeSaveCheck checks import rows against caller-supplied lookup maps, including the stored
 * assignments under "usrGrpRoleDimMap" keyed like return type 1. Unlike the user version there is
 * no robot test and no admin check on the group itself, and afterMainEntitySave changes no rows,
 * it only reads them back for the log.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.imp.UsrGrpComRoleImportBean;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UsrGrpComRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.usrgrprole.GetUsrGrpRoleDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.usrgrp.UsrGrp;
import kd.bos.permission.model.perm.usrgrprole.UsrGrpRoleDim;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Common roles of user groups on dimension objects (t_perm_usrgrprole, entity perm_usrgrprole):
 * the stored assignments, the check of imported ones and the work after they were saved.
 */
public class UsrGrpRoleService {

    /**
     * The stored assignments matching the request (record ids, group ids or numbers, role ids or
     * numbers, dimension types, dimension object ids; a null set does not filter), keyed by
     * "usrGrpId|roleId|dimType|dimId" (return type 1) or by record id.
     */
    public static Map<String, UsrGrpRoleDim> getUsrGrpRoleDimMap(GetUsrGrpRoleDimReq req) {
        // Insertion order follows the SQL sort; with return type 1 records sharing group, role,
        // type and object collapse into one entry.
        Map<String, UsrGrpRoleDim> map = new LinkedHashMap<>();
        for (String[] row : query(req)) {
            UsrGrpRoleDim dim = new UsrGrpRoleDim();
            dim.setId(row[0]);
            dim.setUsrGrpId(Long.valueOf(row[1]));
            dim.setRoleId(row[2]);
            dim.setDimType(row[3]);
            dim.setDimId(Long.valueOf(row[4]));
            // Example: group 300, role "R1", type bos_org, object 200 give "300|R1|bos_org|200",
            // the form beforeSaveCheck looks up in the stored map.
            map.put(req.getReturnType() == 1 ? row[1] + "|" + row[2] + "|" + row[3] + "|" + row[4] : row[0], dim);
        }
        return map;
    }

    /** The dimension types (entities of the control objects, such as bos_org) of the matching assignments. */
    public static Set<String> getDimTypeSet(GetUsrGrpRoleDimReq req) {
        // Keeps each type once, in the order first met.
        Set<String> set = new LinkedHashSet<>();
        for (String[] row : query(req)) {
            set.add(row[3]);
        }
        return set;
    }

    /** Rows fid, fusrgrpid, froleid, fdimtype, fdimid of the matching assignments. */
    private static List<String[]> query(GetUsrGrpRoleDimReq req) {
        // The object column here is fdimid, not forgid as in the user table; the joins serve only
        // the group and role number filters.
        StringBuilder sql = new StringBuilder("SELECT ugr.fid, ugr.fusrgrpid, ugr.froleid, ugr.fdimtype, ugr.fdimid"
                + " FROM t_perm_usrgrprole ugr LEFT JOIN t_sec_usergroup g ON g.fid = ugr.fusrgrpid"
                + " LEFT JOIN t_perm_role r ON r.fid = ugr.froleid WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        SqlUtil.appendIn(sql, params, "ugr.fid", req.getMainIdSet());
        SqlUtil.appendIn(sql, params, "ugr.fusrgrpid", req.getUsrGrpIdSet());
        SqlUtil.appendIn(sql, params, "g.fnumber", req.getUsrGrpNumSet());
        SqlUtil.appendIn(sql, params, "ugr.froleid", req.getRoleIdSet());
        SqlUtil.appendIn(sql, params, "r.fnumber", req.getRoleNumSet());
        SqlUtil.appendIn(sql, params, "ugr.fdimtype", req.getDimTypeSet());
        SqlUtil.appendIn(sql, params, "ugr.fdimid", req.getDimIdSet());
        sql.append(" ORDER BY ugr.fusrgrpid, ugr.froleid, ugr.fdimtype, ugr.fdimid");
        // Callers read positions 0 to 4 by index; NULL numeric ids come back as "0" through
        // getLong.
        return DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            List<String[]> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(new String[]{rs.getString(1).trim(), String.valueOf(rs.getLong(2)), rs.getString(3).trim(),
                    rs.getString(4).trim(), String.valueOf(rs.getLong(5))});
            }
            return rows;
        });
    }

    /**
     * Checks imported assignments: the role exists and the admin may assign it, the user group
     * exists, the control type is known, the control object exists and is in the admin's charge,
     * the assignment is neither stored already (new import) nor repeated in the file, and the
     * validity period is sound. Errors and passed rows by line.
     */
    @SuppressWarnings("unchecked")
    public PermCheckResp<UsrGrpComRoleImportBean> beforeSaveCheck(PermBeforeSaveCheckReq<UsrGrpComRoleImportBean> req) {
        PermCheckResp<UsrGrpComRoleImportBean> resp = new PermCheckResp<>();
        // Missing maps become empty through nvl, so lookups report "does not exist" rather than
        // throwing.
        Map<String, Object> p = req.getCheckNeedParamMap() == null ? new HashMap<>() : req.getCheckNeedParamMap();
        Map<String, Set<ComRole>> roles = UserRoleService.nvl((Map<String, Set<ComRole>>) p.get("roleNumberComRoleMap"));
        Map<String, Boolean> canModify = UserRoleService.nvl((Map<String, Boolean>) p.get("roleNumCanModifyRoleMap"));
        Map<String, Set<UsrGrp>> groups = UserRoleService.nvl((Map<String, Set<UsrGrp>>) p.get("usrGrpNumMap"));
        Map<String, Map<String, Set<Dim>>> dims =
                UserRoleService.nvl((Map<String, Map<String, Set<Dim>>>) p.get("dimTypeDimNumDimMap"));
        Map<String, GetHasPermPermCtrlObjResp> adminDims =
                UserRoleService.nvl((Map<String, GetHasPermPermCtrlObjResp>) p.get("dimTypeAdminHasPermPermCtrlObjMap"));
        Map<String, UsrGrpRoleDim> stored = UserRoleService.nvl((Map<String, UsrGrpRoleDim>) p.get("usrGrpRoleDimMap"));
        // The period check runs only when the parameter is Boolean.TRUE.
        boolean validateTime = Boolean.TRUE.equals(p.get("enableValidateTime"));
        // Keys of fully resolved rows seen so far; the second row with the same key fails as a
        // duplicate in the file.
        Set<String> inFile = new HashSet<>();
        List<UsrGrpComRoleImportBean> beans = req.getNeedCheckBeanList() == null ? new ArrayList<>()
                : req.getNeedCheckBeanList();
        for (UsrGrpComRoleImportBean bean : beans) {
            List<String> errors = new ArrayList<>();
            String roleNum = UserRoleService.trim(bean.getRoleNum());
            String grpNum = UserRoleService.trim(bean.getUsrGrpNumber());
            String dimType = UserRoleService.trim(bean.getDimType());
            String dimNum = UserRoleService.trim(bean.getDimNum());
            String roleId = null;
            Long grpId = null;
            Long dimId = null;
            if (roleNum.isEmpty()) {
                errors.add(UserRoleService.text("数据行或者分录行存在必录项未录入：通用角色.编码。", "UsrGrpRoleService_0"));
            } else if (!roles.containsKey(roleNum)) {
                errors.add(String.format(UserRoleService.text("通用角色“%s”不存在。", "UsrGrpRoleService_1"), roleNum));
            } else {
                // The first role in the set for this number is used; only an explicit FALSE in
                // canModify blocks the row.
                roleId = roles.get(roleNum).iterator().next().getId();
                if (Boolean.FALSE.equals(canModify.get(roleNum))) {
                    errors.add(String.format(UserRoleService.text("当前管理员无权分配通用角色“%s”。", "UsrGrpRoleService_2"),
                            roleNum));
                }
            }
            if (grpNum.isEmpty()) {
                errors.add(UserRoleService.text("数据行或者分录行存在必录项未录入：用户组.编码。", "UsrGrpRoleService_3"));
            } else if (!groups.containsKey(grpNum)) {
                errors.add(String.format(UserRoleService.text("用户组“%s”不存在。", "UsrGrpRoleService_4"), grpNum));
            } else {
                // Only existence is checked for the group; no admin-charge rule applies to it.
                grpId = groups.get(grpNum).iterator().next().getUserGroupId();
            }
            if (dimType.isEmpty()) {
                errors.add(String.format(UserRoleService.text("权限控制类型“%s”不存在。", "UsrGrpRoleService_5"),
                        UserRoleService.trim(bean.getDimTypeBig())));
            } else if (dimNum.isEmpty()) {
                errors.add(UserRoleService.text("数据行或者分录行存在必录项未录入：权限控制对象.编码。", "UsrGrpRoleService_6"));
            } else {
                // nvl turns an unknown type into an empty map, so the row gets the "object does
                // not exist" message.
                Set<Dim> found = UserRoleService.nvl(dims.get(dimType)).get(dimNum);
                if (found == null || found.isEmpty()) {
                    errors.add(String.format(UserRoleService.text("权限控制对象“%s”不存在。", "UsrGrpRoleService_7"), dimNum));
                } else {
                    dimId = found.iterator().next().getDimId();
                    // No entry for the type or full permission passes; otherwise the object id
                    // must be in the set, a null set failing.
                    GetHasPermPermCtrlObjResp charge = adminDims.get(dimType);
                    if (charge != null && !charge.isHasAllPerm() && (charge.getHasPermDimIdSet() == null
                            || !charge.getHasPermDimIdSet().contains(dimId))) {
                        errors.add(String.format(UserRoleService.text("当前管理员无权给权限控制对象“%s”授权。",
                                "UsrGrpRoleService_8"), dimNum));
                    }
                }
            }
            // The stored and duplicate checks run only when role, group and object all resolved.
            if (roleId != null && grpId != null && dimId != null) {
                String key = grpId + "|" + roleId + "|" + dimType + "|" + dimId;
                // An existing assignment counts as an error only for a NEW import.
                if (EnumsImportType.NEW == req.getEnumsImportType() && stored.containsKey(key)) {
                    errors.add(String.format(UserRoleService.text("用户组“%1$s”在“%2$s”上已分配通用角色“%3$s”。",
                            "UsrGrpRoleService_9"), grpNum, dimNum, roleNum));
                }
                if (!inFile.add(key)) {
                    errors.add(String.format(UserRoleService.text("用户组“%1$s”在“%2$s”上的通用角色“%3$s”在引入文件中重复。",
                            "UsrGrpRoleService_10"), grpNum, dimNum, roleNum));
                }
            }
            if (validateTime) {
                UserRoleService.checkTime(bean.getStartTime(), bean.getEndTime(), errors);
            }
            // Rows are sorted into passed or failed by line number; errors for a repeated line
            // number are appended.
            if (errors.isEmpty()) {
                resp.getPassedMap().put(bean.getLineNum(), bean);
            } else {
                resp.getFailedErrorMap().computeIfAbsent(bean.getLineNum(), k -> new ArrayList<>()).addAll(errors);
            }
        }
        return resp;
    }

    /**
     * After imported assignments were saved: the permission caches are cleared, and with a log
     * request the permission log records the saved assignments.
     */
    public void afterMainEntitySave(UsrGrpComRoleAfterSaveReq req) {
        Set<String> ids = req.getMainIdSet();
        List<Map<String, Object>> rows = new ArrayList<>();
        // With no ids, nothing is read and no log is written, but the caches are still cleared.
        if (ids != null && !ids.isEmpty()) {
            StringBuilder in = new StringBuilder();
            // One placeholder per id, e.g. two ids give "?,?".
            for (int i = 0; i < ids.size(); i++) {
                in.append(i == 0 ? "?" : ",?");
            }
            // The ids are passed in the set's own order, matching the placeholder count; each
            // record becomes a map with keys id, usrGrpId, roleId, dimType, dimId.
            DB.query(DBRoute.permission, "SELECT fid, fusrgrpid, froleid, fdimtype, fdimid FROM t_perm_usrgrprole"
                    + " WHERE fid IN (" + in + ") ORDER BY fusrgrpid, froleid, fdimid", ids.toArray(), rs -> {
                        while (rs.next()) {
                            Map<String, Object> row = new LinkedHashMap<>();
                            row.put("id", rs.getString("fid").trim());
                            row.put("usrGrpId", rs.getLong("fusrgrpid"));
                            row.put("roleId", rs.getString("froleid").trim());
                            row.put("dimType", rs.getString("fdimtype").trim());
                            row.put("dimId", rs.getLong("fdimid"));
                            rows.add(row);
                        }
                        return null;
                    });
        }
        // Clearing happens before logging, so it also runs when no log request is given.
        PermissionServiceHelper.clearAllCache();
        CacheMrg.clearAllCache();
        PermLogReq logReq = req.getPermLogReq();
        if (logReq == null || rows.isEmpty()) {
            return;
        }
        // The read rows go into one PERM log entry as JSON after_data through the shared addLog.
        UserRoleService.addLog(logReq, JSON.toJSONString(rows));
    }
}
