/*
 * Reads, checks and finishes assignments of common roles to users on dimension objects in
 * t_perm_userrole. getUserRoleDimMap and getDimTypeSet both read through the private query, which
 * builds one SQL with optional filters and returns each row as five strings. beforeSaveCheck
 * checks import rows against lookup maps the caller puts into the check parameter map, including
 * the stored assignments keyed as getUserRoleDimMap keys them with return type 1.
 * afterMainEntitySave then works on the saved record ids. The package-level helpers nvl, trim,
 * text, checkTime and addLog are also called by UsrGrpRoleService.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.imp.UserComRoleImportBean;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserComRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.userrole.GetUserRoleDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.userrole.UserRoleDim;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Common roles of users on dimension objects (t_perm_userrole, entity perm_userrole_multype): the
 * stored assignments, the check of imported ones and the work after they were saved.
 */
public class UserRoleService {

    /**
     * Resource project passed to ResManager.loadKDString in text, so the messages of both services
     * are looked up under this one name.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /**
     * The stored assignments matching the request (record ids, user ids or numbers, role ids or
     * numbers, dimension types, dimension object ids; a null set does not filter), keyed by
     * "userId|roleId|dimType|dimId" (return type 1) or by record id.
     */
    public static Map<String, UserRoleDim> getUserRoleDimMap(GetUserRoleDimReq req) {
        // The LinkedHashMap keeps the SQL order (user, role, type, object); with return type 1,
        // records sharing all four values collapse into one entry, the later row winning.
        Map<String, UserRoleDim> map = new LinkedHashMap<>();
        for (String[] row : query(req)) {
            UserRoleDim dim = new UserRoleDim();
            dim.setId(row[0]);
            dim.setUserId(Long.valueOf(row[1]));
            dim.setRoleId(row[2]);
            dim.setDimType(row[3]);
            dim.setDimId(Long.valueOf(row[4]));
            // Example: user 1001, role "R1", type bos_org, object 200 give "1001|R1|bos_org|200",
            // the same form beforeSaveCheck builds from its resolved ids to look up
            // "userRoleDimMap"; any other return type keys by record id.
            map.put(req.getReturnType() == 1 ? row[1] + "|" + row[2] + "|" + row[3] + "|" + row[4] : row[0], dim);
        }
        return map;
    }

    /** The dimension types (entities of the control objects, such as bos_org) of the matching assignments. */
    public static Set<String> getDimTypeSet(GetUserRoleDimReq req) {
        // Repeated types from the sorted rows are dropped, keeping the order in which each first
        // appears.
        Set<String> set = new LinkedHashSet<>();
        for (String[] row : query(req)) {
            set.add(row[3]);
        }
        return set;
    }

    /** Rows fid, fuserid, froleid, fdimtype, forgid of the matching assignments. */
    private static List<String[]> query(GetUserRoleDimReq req) {
        // The LEFT JOINs to users and roles are there only so the number filters can test
        // u.fnumber and r.fnumber; the fixed WHERE 1 = 1 gives the appended conditions a clause to
        // extend even when no filter is set.
        StringBuilder sql = new StringBuilder("SELECT ur.fid, ur.fuserid, ur.froleid, ur.fdimtype, ur.forgid"
                + " FROM t_perm_userrole ur LEFT JOIN t_sec_user u ON u.fid = ur.fuserid"
                + " LEFT JOIN t_perm_role r ON r.fid = ur.froleid WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        SqlUtil.appendIn(sql, params, "ur.fid", req.getMainIdSet());
        SqlUtil.appendIn(sql, params, "ur.fuserid", req.getUserIdSet());
        SqlUtil.appendIn(sql, params, "u.fnumber", req.getUserNumSet());
        SqlUtil.appendIn(sql, params, "ur.froleid", req.getRoleIdSet());
        SqlUtil.appendIn(sql, params, "r.fnumber", req.getRoleNumSet());
        SqlUtil.appendIn(sql, params, "ur.fdimtype", req.getDimTypeSet());
        SqlUtil.appendIn(sql, params, "ur.forgid", req.getDimIdSet());
        sql.append(" ORDER BY ur.fuserid, ur.froleid, ur.fdimtype, ur.forgid");
        // Positions 0 to 4 of each array are read by index in both callers, so the column order
        // must stay fid, user, role, type, object; the numeric ids are turned into strings, and
        // JDBC getLong yields 0 for a SQL NULL.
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
     * Checks imported assignments: the role exists and the admin may assign it, the user exists, is
     * no robot and is in the admin's charge, the control type is known, the control object exists
     * and is in the admin's charge, the assignment is neither stored already (new import) nor
     * repeated in the file, and the validity period is sound. Errors and passed rows by line.
     */
    @SuppressWarnings("unchecked")
    public PermCheckResp<UserComRoleImportBean> beforeSaveCheck(PermBeforeSaveCheckReq<UserComRoleImportBean> req) {
        PermCheckResp<UserComRoleImportBean> resp = new PermCheckResp<>();
        // Missing maps become empty maps through nvl, so every lookup then reports "does not
        // exist" instead of throwing.
        Map<String, Object> p = req.getCheckNeedParamMap() == null ? new HashMap<>() : req.getCheckNeedParamMap();
        Map<String, Set<ComRole>> roles = nvl((Map<String, Set<ComRole>>) p.get("roleNumberComRoleMap"));
        Map<String, Boolean> canModify = nvl((Map<String, Boolean>) p.get("roleNumCanModifyRoleMap"));
        Map<String, Set<User>> users = nvl((Map<String, Set<User>>) p.get("userNumMap"));
        Map<String, Map<String, Set<Dim>>> dims = nvl((Map<String, Map<String, Set<Dim>>>) p.get("dimTypeDimNumDimMap"));
        Map<String, GetHasPermPermCtrlObjResp> adminDims =
                nvl((Map<String, GetHasPermPermCtrlObjResp>) p.get("dimTypeAdminHasPermPermCtrlObjMap"));
        Map<String, GetHasPermUserResp> adminUsers = nvl((Map<String, GetHasPermUserResp>) p.get("dimTypeAdminHasPermUserMap"));
        Map<String, UserRoleDim> stored = nvl((Map<String, UserRoleDim>) p.get("userRoleDimMap"));
        // The period check runs only for Boolean.TRUE; a missing or non-Boolean value leaves it
        // off.
        boolean validateTime = Boolean.TRUE.equals(p.get("enableValidateTime"));
        List<Long> robots = PermCommonUtil.getRobotIds();
        // Holds the keys of rows whose three ids all resolved, across the whole list: when two
        // rows share a key, the first passes this test and the second gets the in-file duplicate
        // error.
        Set<String> inFile = new HashSet<>();
        List<UserComRoleImportBean> beans = req.getNeedCheckBeanList() == null ? new ArrayList<>()
                : req.getNeedCheckBeanList();
        // Each row collects all its errors rather than stopping at the first, so one line can
        // report several problems at once.
        for (UserComRoleImportBean bean : beans) {
            List<String> errors = new ArrayList<>();
            String roleNum = trim(bean.getRoleNum());
            String userNum = trim(bean.getUserNumber());
            String dimType = trim(bean.getDimType());
            String dimNum = trim(bean.getDimNum());
            String roleId = null;
            Long userId = null;
            Long dimId = null;
            if (roleNum.isEmpty()) {
                errors.add(text("数据行或者分录行存在必录项未录入：通用角色.编码。", "UserRoleService_0"));
            } else if (!roles.containsKey(roleNum)) {
                errors.add(String.format(text("通用角色“%s”不存在。", "UserRoleService_1"), roleNum));
            } else {
                // When several roles share a number, the first element of the set is used, so
                // which one depends on that set's iteration order.
                roleId = roles.get(roleNum).iterator().next().getId();
                // Only an explicit FALSE blocks; a role number absent from the map is allowed.
                if (Boolean.FALSE.equals(canModify.get(roleNum))) {
                    errors.add(String.format(text("当前管理员无权分配通用角色“%s”。", "UserRoleService_2"), roleNum));
                }
            }
            if (userNum.isEmpty()) {
                errors.add(text("数据行或者分录行存在必录项未录入：用户.工号。", "UserRoleService_3"));
            } else if (!users.containsKey(userNum)) {
                errors.add(String.format(text("用户“%s”不存在。", "UserRoleService_4"), userNum));
            } else {
                userId = users.get(userNum).iterator().next().getFid();
                if (robots.contains(userId)) {
                    errors.add(text("“机器人用户”不可通过“通用角色”进行授权。", "UserRoleService_5"));
                }
                // The user-charge rule is looked up by this row's dimension type: no entry or full
                // permission passes, otherwise the user number must be in the set and a null set
                // fails.
                GetHasPermUserResp charge = adminUsers.get(dimType);
                if (charge != null && !charge.isHasAllPerm() && (charge.getHasPermUserNumSet() == null
                        || !charge.getHasPermUserNumSet().contains(userNum))) {
                    errors.add(String.format(text("当前管理员无权给用户“%s”授权。", "UserRoleService_6"), userNum));
                }
            }
            if (dimType.isEmpty()) {
                // With no internal type, the message shows the display name from getDimTypeBig
                // instead.
                errors.add(String.format(text("权限控制类型“%s”不存在。", "UserRoleService_7"), trim(bean.getDimTypeBig())));
            } else if (dimNum.isEmpty()) {
                errors.add(text("数据行或者分录行存在必录项未录入：权限控制对象.编码。", "UserRoleService_8"));
            } else {
                // nvl covers an unknown type, so the number lookup returns null and is reported as
                // a missing object instead of throwing.
                Set<Dim> found = nvl(dims.get(dimType)).get(dimNum);
                if (found == null || found.isEmpty()) {
                    errors.add(String.format(text("权限控制对象“%s”不存在。", "UserRoleService_9"), dimNum));
                } else {
                    dimId = found.iterator().next().getDimId();
                    GetHasPermPermCtrlObjResp charge = adminDims.get(dimType);
                    if (charge != null && !charge.isHasAllPerm() && (charge.getHasPermDimIdSet() == null
                            || !charge.getHasPermDimIdSet().contains(dimId))) {
                        errors.add(String.format(text("当前管理员无权给权限控制对象“%s”授权。", "UserRoleService_10"), dimNum));
                    }
                }
            }
            // The stored and duplicate checks need the full key, so they are skipped when any of
            // role, user or object failed to resolve.
            if (roleId != null && userId != null && dimId != null) {
                String key = userId + "|" + roleId + "|" + dimType + "|" + dimId;
                // Only a NEW import treats an assignment already in the table as an error; other
                // import types let it through.
                if (EnumsImportType.NEW == req.getEnumsImportType() && stored.containsKey(key)) {
                    errors.add(String.format(text("用户“%1$s”在“%2$s”上已分配通用角色“%3$s”。", "UserRoleService_11"),
                            userNum, dimNum, roleNum));
                }
                if (!inFile.add(key)) {
                    errors.add(String.format(text("用户“%1$s”在“%2$s”上的通用角色“%3$s”在引入文件中重复。", "UserRoleService_12"),
                            userNum, dimNum, roleNum));
                }
            }
            if (validateTime) {
                checkTime(bean.getStartTime(), bean.getEndTime(), errors);
            }
            // A row goes either to the passed map or to the error map by its line number; a
            // repeated line number overwrites in the passed map but appends to the error list.
            if (errors.isEmpty()) {
                resp.getPassedMap().put(bean.getLineNum(), bean);
            } else {
                resp.getFailedErrorMap().computeIfAbsent(bean.getLineNum(), k -> new ArrayList<>()).addAll(errors);
            }
        }
        return resp;
    }

    /**
     * After imported assignments were saved: the saved rows become assignments of the user (source
     * '2'), the permission caches are cleared, and with a log request the permission log records
     * the saved assignments.
     */
    public void afterMainEntitySave(UserComRoleAfterSaveReq req) {
        // Marks the saved records with source '2', then reads them back for the log.
        Set<String> ids = req.getMainIdSet();
        List<Map<String, Object>> rows = new ArrayList<>();
        if (ids != null && !ids.isEmpty()) {
            StringBuilder in = new StringBuilder();
            // One placeholder per id, e.g. three ids give "?,?,?"; an empty or null set skips both
            // statements.
            for (int i = 0; i < ids.size(); i++) {
                in.append(i == 0 ? "?" : ",?");
            }
            List<Object> params = new ArrayList<>(ids);
            DB.execute(DBRoute.permission, "UPDATE t_perm_userrole SET fsource = '2' WHERE fid IN (" + in + ")",
                    params.toArray());
            // Each record becomes a map with keys id, userId, roleId, dimType, dimId, and the list
            // is serialized to JSON as the log's after_data.
            DB.query(DBRoute.permission, "SELECT fid, fuserid, froleid, fdimtype, forgid FROM t_perm_userrole"
                    + " WHERE fid IN (" + in + ") ORDER BY fuserid, froleid, forgid", params.toArray(), rs -> {
                        while (rs.next()) {
                            Map<String, Object> row = new LinkedHashMap<>();
                            row.put("id", rs.getString("fid").trim());
                            row.put("userId", rs.getLong("fuserid"));
                            row.put("roleId", rs.getString("froleid").trim());
                            row.put("dimType", rs.getString("fdimtype").trim());
                            row.put("dimId", rs.getLong("forgid"));
                            rows.add(row);
                        }
                        return null;
                    });
        }
        // Both caches are cleared even when no ids came in and before any logging, so a missing
        // log request never leaves stale permissions.
        PermissionServiceHelper.clearAllCache();
        CacheMrg.clearAllCache();
        PermLogReq logReq = req.getPermLogReq();
        // Without a log request, or with nothing read back, no log entry is written.
        if (logReq == null || rows.isEmpty()) {
            return;
        }
        addLog(logReq, JSON.toJSONString(rows));
    }

    /**
     * Builds a single log entry from the request's fields plus a new number from PermLogUtil and
     * the given after_data, and submits it as a PERM-type log.
     */
    static void addLog(PermLogReq logReq, String afterData) {
        Map<String, Object> map = new HashMap<>();
        map.put("number", PermLogUtil.getPermLogFnumber());
        map.put("busi_type", logReq.getBusiType());
        map.put("busi_from", logReq.getBusiFrom());
        map.put("cloud_id", logReq.getCloudId());
        map.put("app_id", logReq.getAppId());
        map.put("form_identity", logReq.getFormIdentity());
        map.put("op", logReq.getOp());
        map.put("opbtn", logReq.getOpbtn());
        map.put("interface_method", logReq.getInterfaceMethod());
        map.put("oper_time", logReq.getOperTime());
        map.put("client_type", logReq.getClientType());
        map.put("client_ip", logReq.getClientIp());
        map.put("after_data", afterData);
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(map);
        BDLogHelper.addBDLog(new BDLogInfo(EnumBDLogType.PERM.getType(), list, true));
    }

    /**
     * Equal start and end fail the first test because start.before(end) is false; the end is
     * compared with the time of the check, and a null end skips both tests.
     */
    static void checkTime(Date start, Date end, List<String> errors) {
        if (start != null && end != null && !start.before(end)) {
            errors.add(text("“生效时间”需小于“失效时间”。", "UserRoleService_13"));
        }
        if (end != null && end.before(new Date())) {
            errors.add(text("“失效时间”需大于当前时间。", "UserRoleService_14"));
        }
    }

    /**
     * Lets callers read a map without null tests; a null argument yields a new empty HashMap.
     */
    static <K, V> Map<K, V> nvl(Map<K, V> map) {
        return map == null ? new HashMap<>() : map;
    }

    /**
     * Turns null into "", so callers need only test isEmpty.
     */
    static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Loads the localized text for key under SYSTEM_TYPE, the given Chinese text serving as the
     * default.
     */
    static String text(String text, String key) {
        return ResManager.loadKDString(text, key, SYSTEM_TYPE);
    }
}
