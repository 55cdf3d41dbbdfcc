/*
 * Handles the import of user-to-business-role assignments. getUserBusiRoleMap reads stored
 * assignments with their user and role numbers; under return type 1 its keys take the "user
 * number|role number" form that beforeSaveCheck builds for each line and looks up in the
 * "userBusiRoleMap" parameter. beforeSaveCheck checks each bean against lookup maps in the
 * request's parameter map and files it under passed or failed by line number. afterMainEntitySave
 * clears the permission caches and then logs the saved rows, reading them back by id.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.imp.UserBusiRoleImportBean;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserBusiRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.userbusirole.GetUserBusiRoleReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.userbusirole.UserBusiRole;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Business roles of users (perm_userbizrole): the imported assignments' check and the work after
 * they were saved.
 */
public class UserBusiRoleService {

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /**
     * The stored assignments asked for (by record id, user id or number, role id or number; a null
     * set does not filter), keyed by "user number|role number" (return type 1) or by record id.
     */
    public static Map<String, UserBusiRole> getUserBusiRoleMap(GetUserBusiRoleReq req) {
        // Only the keys carry data; each value is a new, empty UserBusiRole.
        Map<String, UserBusiRole> map = new LinkedHashMap<>();
        // INNER JOINs drop assignments whose user or role row is missing. WHERE 1 = 1 keeps the
        // statement valid when no filter is added.
        StringBuilder sql = new StringBuilder("SELECT ub.fid, u.fnumber usernumber, b.fnumber rolenumber"
            + " FROM t_perm_userbizrole ub INNER JOIN t_sec_user u ON u.fid = ub.fuserid"
            + " INNER JOIN t_perm_bizrole b ON b.fid = ub.fbizroleid WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        // Record and role ids come as strings; longs drops entries that are not numbers and keeps
        // a null set null, so a null set still means no filter.
        SqlUtil.appendIn(sql, params, "ub.fid", longs(req.getMainIdSet()));
        SqlUtil.appendIn(sql, params, "ub.fuserid", req.getUserIdSet());
        SqlUtil.appendIn(sql, params, "u.fnumber", req.getUserNumSet());
        SqlUtil.appendIn(sql, params, "ub.fbizroleid", longs(req.getBusiRoleIdSet()));
        SqlUtil.appendIn(sql, params, "b.fnumber", req.getBusiRoleNumSet());
        DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                // Example: user "U01" with role "R01" gives "U01|R01"; a later row with the same
                // key overwrites the earlier one.
                String key = req.getReturnType() == 1
                    ? rs.getString("usernumber").trim() + "|" + rs.getString("rolenumber").trim()
                    : String.valueOf(rs.getLong("fid"));
                map.put(key, new UserBusiRole());
            }
            return null;
        });
        return map;
    }

    /**
     * Checks the imported assignments (the request's bean list): the user and the role exist, the
     * current admin is in charge of the user, the assignment is new (not stored and not repeated in
     * the file), and the validity period is sound (start before end, end not past). Errors are given
     * by row; passed rows are returned by row.
     */
    @SuppressWarnings("unchecked")
    public PermCheckResp<UserBusiRoleImportBean> beforeSaveCheck(PermBeforeSaveCheckReq<UserBusiRoleImportBean> req) {
        PermCheckResp<UserBusiRoleImportBean> resp = new PermCheckResp<>();
        Map<String, Object> p = req.getCheckNeedParamMap();
        // nvl turns missing parameters into empty maps, so lookups report "does not exist" instead
        // of throwing.
        Map<String, Set<BusiRole>> roles = nvl((Map<String, Set<BusiRole>>) p.get("busiRoleNumBusiRoleMap"));
        Map<String, Set<User>> users = nvl((Map<String, Set<User>>) p.get("userNumMap"));
        Map<String, GetHasPermUserResp> adminUsers = nvl((Map<String, GetHasPermUserResp>) p.get("dimTypeAdminHasPermUserMap"));
        Map<String, UserBusiRole> stored = nvl((Map<String, UserBusiRole>) p.get("userBusiRoleMap"));
        // Time checks run only when the parameter is Boolean.TRUE; a missing or other value skips
        // them.
        boolean validateTime = Boolean.TRUE.equals(p.get("enableValidateTime"));
        // The admin's user scope is taken from the "bos_org" entry for every line. With no entry
        // there is no restriction, and with a null user set nobody passes.
        GetHasPermUserResp charge = adminUsers.get("bos_org");
        List<Long> robots = PermCommonUtil.getRobotIds();
        Set<String> inFile = new HashSet<>();
        List<UserBusiRoleImportBean> beans = req.getNeedCheckBeanList() == null ? new ArrayList<>()
            : req.getNeedCheckBeanList();
        for (UserBusiRoleImportBean bean : beans) {
            List<String> errors = new ArrayList<>();
            // Trimming with null mapped to "" lets the emptiness tests cover missing values.
            String roleNum = bean.getBusiRoleNum() == null ? "" : bean.getBusiRoleNum().trim();
            String userNum = bean.getUserNumber() == null ? "" : bean.getUserNumber().trim();
            if (roleNum.isEmpty()) {
                errors.add(text("数据行或者分录行存在必录项未录入：业务角色.编码。", "UserBusiRoleService_0"));
            } else if (!roles.containsKey(roleNum)) {
                errors.add(String.format(text("业务角色“%s”不存在。", "UserBusiRoleService_1"), roleNum));
            }
            if (userNum.isEmpty()) {
                errors.add(text("数据行或者分录行存在必录项未录入：用户.工号。", "UserBusiRoleService_2"));
            } else if (!users.containsKey(userNum)) {
                errors.add(String.format(text("用户“%s”不存在。", "UserBusiRoleService_3"), userNum));
            } else {
                // Takes the id of the first user in the set for this number.
                Long userId = users.get(userNum).iterator().next().getFid();
                if (robots.contains(userId)) {
                    errors.add(text("“机器人用户”不可通过“业务角色”进行授权。", "UserBusiRoleService_4"));
                }
                if (charge != null && !charge.isHasAllPerm() && (charge.getHasPermUserNumSet() == null
                        || !charge.getHasPermUserNumSet().contains(userNum))) {
                    errors.add(String.format(text("当前管理员无权给用户“%s”授权。", "UserBusiRoleService_5"), userNum));
                }
            }
            String key = userNum + "|" + roleNum;
            // Both parts must be present before the key is used. Unlike DirectFuncDimSupport, the
            // key is checked even when other errors exist, and a stored line is still added to
            // inFile, so its second copy gets both errors.
            if (!userNum.isEmpty() && !roleNum.isEmpty()) {
                if (EnumsImportType.NEW == req.getEnumsImportType() && stored.containsKey(key)) {
                    errors.add(String.format(text("用户“%1$s”已分配业务角色“%2$s”。", "UserBusiRoleService_6"),
                        userNum, roleNum));
                }
                // With two lines "U01" / "R01", the first passes this test and the second is
                // flagged.
                if (!inFile.add(key)) {
                    errors.add(String.format(text("用户“%1$s”的业务角色“%2$s”在引入文件中重复。", "UserBusiRoleService_7"),
                        userNum, roleNum));
                }
            }
            if (validateTime) {
                Date start = bean.getStartTime();
                Date end = bean.getEndTime();
                // Equal start and end times fail, because start.before(end) is false; a null start
                // or end skips this test.
                if (start != null && end != null && !start.before(end)) {
                    errors.add(text("“生效时间”需小于“失效时间”。", "UserBusiRoleService_8"));
                }
                // An end time already past fails; an end equal to the current instant passes.
                if (end != null && end.before(new Date())) {
                    errors.add(text("“失效时间”需大于当前时间。", "UserBusiRoleService_9"));
                }
            }
            if (errors.isEmpty()) {
                // A repeated line number overwrites in the passed map, while errors append to any
                // already listed.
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
    public void afterMainEntitySave(UserBusiRoleAfterSaveReq req) {
        // Caches are cleared first, so they are cleared even when nothing is logged.
        PermissionServiceHelper.clearAllCache();
        CacheMrg.clearAllCache();
        PermLogReq logReq = req.getPermLogReq();
        if (logReq == null || req.getMainIdSet() == null || req.getMainIdSet().isEmpty()) {
            return;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        // One "?" placeholder is added per parsed id, so the IN list and the params stay in step.
        StringBuilder in = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Long id : longs(req.getMainIdSet())) {
            in.append(params.isEmpty() ? "?" : ",?");
            params.add(id);
        }
        // The LEFT JOIN keeps an assignment whose role row is gone; its role number is then logged
        // as "".
        DB.query(DBRoute.permission, "SELECT ub.fid, ub.fuserid, ub.fbizroleid, b.fnumber FROM t_perm_userbizrole ub"
            + " LEFT JOIN t_perm_bizrole b ON b.fid = ub.fbizroleid WHERE ub.fid IN (" + in + ") ORDER BY ub.fid",
            params.toArray(), rs -> {
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("id", rs.getLong("fid"));
                    row.put("userId", rs.getLong("fuserid"));
                    row.put("bizRoleId", rs.getLong("fbizroleid"));
                    row.put("bizRoleNumber", rs.getString("fnumber") == null ? "" : rs.getString("fnumber").trim());
                    rows.add(row);
                }
                return null;
            });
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
        // The after-data is a JSON array of id rows, in fid order.
        map.put("after_data", JSON.toJSONString(rows));
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(map);
        BDLogHelper.addBDLog(new BDLogInfo(EnumBDLogType.PERM.getType(), list, true));
    }

    /**
     * A null input stays null, meaning no filter. Entries that fail to parse, null ones included
     * (the NullPointerException is also caught), are dropped.
     */
    private static Set<Long> longs(Set<String> ids) {
        if (ids == null) {
            return null;
        }
        Set<Long> set = new HashSet<>();
        for (String id : ids) {
            try {
                set.add(Long.valueOf(id.trim()));
            } catch (RuntimeException e) {
                // not an id
            }
        }
        return set;
    }

    /**
     * Returns a new empty map, so nothing put into it reaches the request.
     */
    private static <K, V> Map<K, V> nvl(Map<K, V> map) {
        return map == null ? new HashMap<>() : map;
    }

    private static String text(String text, String key) {
        return ResManager.loadKDString(text, key, SYSTEM_TYPE);
    }
}
