/*
 * Shared logic for two direct function-permission tables that differ only in their table name and
 * in three column names, which the constructor receives. query builds one parameterized SELECT
 * that joins the user, app and permission-item tables to add their numbers, adds a filter for each
 * set argument, and maps each result row into a Row. toUserFuncDimMap and key build the map that
 * check later reads back under storedKey, so both must build keys the same way. check runs each
 * imported bean, read through a Bean, against the lookup maps in the parameter map and files its
 * line under passed or failed; log writes saved rows to the permission log.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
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
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.App;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.UserFuncDim;

/**
 * What the direct permission service (t_perm_userpermdetail) and the direct denial service
 * (t_perm_disfunperm) share: the rows of a user's function permission on a dimension object, read
 * by filters; the check of imported rows; the permission log of saved rows.
 */
final class DirectFuncDimSupport {

    /**
     * Resource project passed to ResManager.loadKDString by text, so every message key below is
     * resolved inside it.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /** The table and its columns: pk, user, dim type (entity), dim id, include sub. */
    private final String table;
    /**
     * These column names are spliced into the SQL text as they are, so each must be a bare column
     * identifier; only filter values travel as bound parameters.
     */
    private final String pkColumn;
    private final String dimIdColumn;
    private final String includeSubColumn;

    DirectFuncDimSupport(String table, String pkColumn, String dimIdColumn, String includeSubColumn) {
        this.table = table;
        this.pkColumn = pkColumn;
        this.dimIdColumn = dimIdColumn;
        this.includeSubColumn = includeSubColumn;
    }

    /** One stored row. */
    static final class Row {
        /**
         * After query, every String field is trimmed and non-null, because trim maps a null column
         * to an empty string.
         */
        String mainId;
        long userId;
        String userNum;
        String dimType;
        long dimId;
        /**
         * True only when the column reads exactly "1"; any other value, null included, gives
         * false.
         */
        boolean includeSub;
        String appId;
        String appNum;
        String entNum;
        String permItemId;
        String permItemNum;
    }

    /**
     * The stored rows matching the filters (a null set does not filter; an empty one matches
     * nothing). The dimension numbers filter is not applied (the dimension ids are).
     */
    List<Row> query(Set<String> mainIdSet, Set<Long> userIdSet, Set<String> userNumSet, Set<String> appIdSet,
            Set<String> appNumSet, Set<String> entNumSet, Set<String> permItemIdSet, Set<String> permItemNumSet,
            Set<String> dimTypeSet, Set<Long> dimIdSet) {
        // The fixed aliases mainid, dimid and includesub let the mapping below read the same
        // labels whatever columns were configured. The LEFT JOINs keep rows whose user, app or
        // item no longer exists, and their numbers end up as empty strings. WHERE 1 = 1 keeps the
        // statement valid when no filter is added.
        StringBuilder sql = new StringBuilder("SELECT d.").append(pkColumn).append(" mainid, d.fuserid, u.fnumber usernum,")
            .append(" d.fdimtype, d.").append(dimIdColumn).append(" dimid, d.").append(includeSubColumn)
            .append(" includesub, d.fbizappid, app.fnumber appnum, d.fentitytypeid, d.fpermitemid, pi.fnumber permitemnum")
            .append(" FROM ").append(table).append(" d LEFT JOIN t_sec_user u ON u.fid = d.fuserid")
            .append(" LEFT JOIN t_meta_bizapp app ON app.fid = d.fbizappid")
            .append(" LEFT JOIN t_perm_permitem pi ON pi.fid = d.fpermitemid WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        // The three number filters (user, app, permission item) test columns of the joined tables,
        // not of the table itself.
        SqlUtil.appendIn(sql, params, "d." + pkColumn, mainIdSet);
        SqlUtil.appendIn(sql, params, "d.fuserid", userIdSet);
        SqlUtil.appendIn(sql, params, "u.fnumber", userNumSet);
        SqlUtil.appendIn(sql, params, "d.fbizappid", appIdSet);
        SqlUtil.appendIn(sql, params, "app.fnumber", appNumSet);
        SqlUtil.appendIn(sql, params, "d.fentitytypeid", entNumSet);
        SqlUtil.appendIn(sql, params, "d.fpermitemid", permItemIdSet);
        SqlUtil.appendIn(sql, params, "pi.fnumber", permItemNumSet);
        SqlUtil.appendIn(sql, params, "d.fdimtype", dimTypeSet);
        SqlUtil.appendIn(sql, params, "d." + dimIdColumn, dimIdSet);
        // The sort by user, dim type, dim id, app, entity and item makes the list order
        // repeatable, and toUserFuncDimMap keeps this order in its LinkedHashMap.
        sql.append(" ORDER BY d.fuserid, d.fdimtype, d.").append(dimIdColumn).append(", d.fbizappid, d.fentitytypeid, d.fpermitemid");
        List<Row> rows = new ArrayList<>();
        // The callback collects rows into the captured list and returns null, because the result
        // is the list, not the callback's value.
        DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                Row row = new Row();
                row.mainId = trim(rs.getString("mainid"));
                row.userId = rs.getLong("fuserid");
                row.userNum = trim(rs.getString("usernum"));
                row.dimType = trim(rs.getString("fdimtype"));
                row.dimId = rs.getLong("dimid");
                row.includeSub = "1".equals(rs.getString("includesub"));
                row.appId = trim(rs.getString("fbizappid"));
                row.appNum = trim(rs.getString("appnum"));
                row.entNum = trim(rs.getString("fentitytypeid"));
                row.permItemId = trim(rs.getString("fpermitemid"));
                row.permItemNum = trim(rs.getString("permitemnum"));
                rows.add(row);
            }
            return null;
        });
        return rows;
    }

    /**
     * The rows as user function dimensions: return type 1 keyed by
     * "user number|dim type|dim id|app number|entity number|permission item number" (the key the
     * import check looks duplicates up by), otherwise by the row's main id.
     */
    static Map<String, UserFuncDim> toUserFuncDimMap(int returnType, List<Row> rows) {
        // Capacity of twice the row count avoids rehashing. Rows that give the same key overwrite
        // one another, and the later row wins. includeSub is not part of the type-1 key, so two
        // rows that differ only in it end up as one entry.
        Map<String, UserFuncDim> map = new LinkedHashMap<>(rows.size() * 2 + 1);
        for (Row row : rows) {
            UserFuncDim dim = new UserFuncDim();
            dim.setUserId(row.userId);
            dim.setDimType(row.dimType);
            dim.setDimId(row.dimId);
            dim.setIncludeSub(row.includeSub);
            dim.setAppId(row.appId);
            dim.setEntityNumber(row.entNum);
            dim.setPermItemId(row.permItemId);
            // Example: user "U01", dim type "bos_org", dim id 100, app "APP1", entity "ENT1", item
            // "ITEM1" gives "U01|bos_org|100|APP1|ENT1|ITEM1". Any other return type keys by the
            // table's primary key string.
            String key = returnType == 1
                ? key(row.userNum, row.dimType, row.dimId, row.appNum, row.entNum, row.permItemNum) : row.mainId;
            map.put(key, dim);
        }
        return map;
    }

    /** Whether the row is one of its user's function dimensions. */
    static boolean named(Map<Long, Set<UserFuncDim>> users, Row row) {
        // An unknown user gets an empty set, so the result is false. The match ignores includeSub.
        // The row's strings must be non-null, as query makes them, because equals is called on
        // them; a null value on the UserFuncDim side just fails the match.
        for (UserFuncDim dim : users.getOrDefault(row.userId, new HashSet<>(0))) {
            if (row.dimType.equals(dim.getDimType()) && row.dimId == dim.getDimId() && row.appId.equals(dim.getAppId())
                    && row.entNum.equals(dim.getEntityNumber()) && row.permItemId.equals(dim.getPermItemId())) {
                return true;
            }
        }
        return false;
    }

    static String key(String userNum, String dimType, long dimId, String appNum, String entNum, String permItemNum) {
        // String.join writes a null part as "null", so callers pass trimmed values; dimId is
        // written as a decimal string.
        return String.join("|", userNum, dimType, String.valueOf(dimId), appNum, entNum, permItemNum);
    }

    /** The control types (dim type column) of the rows. */
    Set<String> dimTypes(Set<String> mainIdSet) {
        // Rows are read only by main id, so a null set reads the whole table, and duplicate types
        // collapse in the set.
        Set<String> set = new HashSet<>(4);
        for (Row row : query(mainIdSet, null, null, null, null, null, null, null, null, null)) {
            set.add(row.dimType);
        }
        return set;
    }

    /**
     * Checks imported rows (beans read through {@link Bean}): user, control type, control object,
     * app, entity and permission item exist and fit together, the admin may grant them, and the row
     * is not stored yet (for new imports) nor repeated in the file.
     *
     * @param storedKey the parameter holding the stored rows (return type 1 map)
     */
    @SuppressWarnings("unchecked")
    <T> void check(List<T> beans, Map<String, Object> p, EnumsImportType importType, String storedKey, Bean<T> read,
            Map<Integer, T> passed, Map<Integer, List<String>> failed) {
        // nvl turns a missing parameter into an empty map, so lookups against it report "does not
        // exist" instead of throwing.
        Map<String, Set<User>> users = nvl((Map<String, Set<User>>) p.get("userNumMap"));
        Map<String, PermCtrlType> bigTypes = nvl((Map<String, PermCtrlType>) p.get("bigPermCtrlTypeMap"));
        Map<String, Map<String, Set<Dim>>> dims = nvl((Map<String, Map<String, Set<Dim>>>) p.get("dimTypeDimNumDimMap"));
        Map<String, GetHasPermPermCtrlObjResp> adminDims =
            nvl((Map<String, GetHasPermPermCtrlObjResp>) p.get("dimTypeAdminHasPermPermCtrlObjMap"));
        Map<String, GetHasPermUserResp> adminUsers = nvl((Map<String, GetHasPermUserResp>) p.get("dimTypeAdminHasPermUserMap"));
        Map<String, UserFuncDim> stored = nvl((Map<String, UserFuncDim>) p.get(storedKey));
        // These six are not defaulted. A null app, entity or permission-item map fails every
        // non-empty value as not existing, while a null formCtrlTypes, entPermItems or adminApps
        // skips that check entirely.
        Map<String, Set<App>> apps = (Map<String, Set<App>>) p.get("appMap");
        Map<String, Set<Entity>> ents = (Map<String, Set<Entity>>) p.get("entMap");
        Map<String, String> formCtrlTypes = (Map<String, String>) p.get("formCtrlTypeMap");
        Map<String, Set<PermItem>> permItems = (Map<String, Set<PermItem>>) p.get("permItemMap");
        Map<String, Set<String>> entPermItems = (Map<String, Set<String>>) p.get("entNumPermItemNumSetMap");
        Set<String> adminApps = (Set<String>) p.get("adminChargeAppSet");
        List<Long> robots = PermCommonUtil.getRobotIds();
        // This set holds only keys of lines that passed every other check, so the second and later
        // copies of a row are the ones flagged, and a line failing elsewhere claims no key.
        Set<String> inFile = new HashSet<>();
        for (T bean : beans == null ? new ArrayList<T>() : beans) {
            List<String> errors = new ArrayList<>();
            // trim maps null fields to "", so each emptiness test below also covers missing
            // values.
            String userNum = trim(read.userNumber(bean));
            String bigType = trim(read.dimTypeBig(bean));
            String dimType = trim(read.dimType(bean));
            String dimNum = trim(read.dimNum(bean));
            String appNum = trim(read.appNumber(bean));
            String entNum = trim(read.entityNumber(bean));
            String permItemNum = trim(read.permItemNumber(bean));
            if (userNum.isEmpty()) {
                errors.add(text("数据行或者分录行存在必录项未录入：用户.工号。", "DirectFuncDimSupport_0"));
            } else if (!users.containsKey(userNum)) {
                errors.add(String.format(text("用户“%s”不存在。", "DirectFuncDimSupport_1"), userNum));
            } else {
                // Takes the id of the first user in the set for this number.
                Long userId = users.get(userNum).iterator().next().getFid();
                if (robots.contains(userId)) {
                    errors.add(text("“机器人用户”不可直接授权。", "DirectFuncDimSupport_2"));
                }
                // The admin's user scope is looked up by the fine dim type. With no entry there is
                // no restriction, and with a null user set the admin may grant to nobody.
                GetHasPermUserResp charge = adminUsers.get(dimType);
                if (charge != null && !charge.isHasAllPerm() && (charge.getHasPermUserNumSet() == null
                        || !charge.getHasPermUserNumSet().contains(userNum))) {
                    errors.add(String.format(text("当前管理员无权给用户“%s”授权。", "DirectFuncDimSupport_3"), userNum));
                }
            }
            // Stays 0 unless a control object is resolved; it only reaches the key, which is built
            // only when the object was resolved.
            long dimId = 0L;
            if (bigType.isEmpty()) {
                errors.add(text("数据行或者分录行存在必录项未录入：权限控制类型。", "DirectFuncDimSupport_4"));
            } else if (!bigTypes.containsKey(bigType) || dimType.isEmpty()) {
                errors.add(String.format(text("权限控制类型“%s”不存在。", "DirectFuncDimSupport_5"), bigType));
            } else if (dimNum.isEmpty()) {
                errors.add(text("数据行或者分录行存在必录项未录入：权限控制对象。", "DirectFuncDimSupport_6"));
            } else {
                // The lookup is dim type, then dim number, then matching Dims; the first Dim's id
                // is used.
                Set<Dim> found = dims.getOrDefault(dimType, new HashMap<>(0)).get(dimNum);
                if (found == null || found.isEmpty()) {
                    errors.add(String.format(text("权限控制对象“%s”不存在。", "DirectFuncDimSupport_7"), dimNum));
                } else {
                    dimId = found.iterator().next().getDimId();
                    GetHasPermPermCtrlObjResp charge = adminDims.get(dimType);
                    if (charge != null && !charge.isHasAllPerm() && (charge.getHasPermDimIdSet() == null
                            || !charge.getHasPermDimIdSet().contains(dimId))) {
                        errors.add(String.format(text("当前管理员无权管理权限控制对象“%s”。", "DirectFuncDimSupport_8"), dimNum));
                    }
                }
            }
            // Stays "" when the app is unresolved, which skips the entity-to-app test at 250, so
            // an app error does not also produce a mismatch error.
            String appId = "";
            if (appNum.isEmpty()) {
                errors.add(text("数据行或者分录行存在必录项未录入：应用。", "DirectFuncDimSupport_9"));
            } else if (apps == null || !apps.containsKey(appNum)) {
                errors.add(String.format(text("应用“%s”不存在。", "DirectFuncDimSupport_10"), appNum));
            } else {
                appId = apps.get(appNum).iterator().next().getId();
                if (adminApps != null && !adminApps.contains(appId)) {
                    errors.add(String.format(text("当前管理员无权管理应用“%s”。", "DirectFuncDimSupport_11"), appNum));
                }
            }
            // The else-if chain reports at most one entity error per line, the first that fails.
            if (entNum.isEmpty()) {
                errors.add(text("数据行或者分录行存在必录项未录入：业务对象。", "DirectFuncDimSupport_12"));
            } else if (ents == null || !ents.containsKey(entNum)) {
                errors.add(String.format(text("业务对象“%s”不存在。", "DirectFuncDimSupport_13"), entNum));
            } else if (!appId.isEmpty() && !appIdOf(ents.get(entNum)).contains(appId)) {
                errors.add(String.format(text("业务对象“%1$s”不属于应用“%2$s”。", "DirectFuncDimSupport_14"), entNum, appNum));
            } else if (formCtrlTypes != null && formCtrlTypes.containsKey(entNum) && !dimType.isEmpty()
                    && !dimType.equals(formCtrlTypes.get(entNum))) {
                errors.add(String.format(text("业务对象“%1$s”不受权限控制类型“%2$s”控制。", "DirectFuncDimSupport_15"),
                    entNum, bigType));
            }
            if (permItemNum.isEmpty()) {
                errors.add(text("数据行或者分录行存在必录项未录入：权限项。", "DirectFuncDimSupport_16"));
            } else if (permItems == null || !permItems.containsKey(permItemNum)) {
                errors.add(String.format(text("权限项“%s”不存在。", "DirectFuncDimSupport_17"), permItemNum));
            } else if (!entNum.isEmpty() && entPermItems != null && entPermItems.containsKey(entNum)
                    && !entPermItems.get(entNum).contains(permItemNum)) {
                errors.add(String.format(text("业务对象“%1$s”没有权限项“%2$s”。", "DirectFuncDimSupport_18"), entNum, permItemNum));
            }
            // Duplicate checks run only for lines with no other error. The key uses the same
            // parts, in the same order, as toUserFuncDimMap's type-1 key.
            if (errors.isEmpty()) {
                String key = key(userNum, dimType, dimId, appNum, entNum, permItemNum);
                // Under a NEW import, a line already stored fails and adds no key to inFile, so
                // every copy of it gets the "exists" error. Other import types check only repeats
                // within the file.
                if (EnumsImportType.NEW == importType && stored.containsKey(key)) {
                    errors.add(text("该权限数据已存在。", "DirectFuncDimSupport_19"));
                } else if (!inFile.add(key)) {
                    errors.add(text("该权限数据在引入文件中重复。", "DirectFuncDimSupport_20"));
                }
            }
            if (errors.isEmpty()) {
                // Both maps are keyed by line number; a repeated line number overwrites in passed
                // and appends in failed.
                passed.put(read.lineNum(bean), bean);
            } else {
                failed.computeIfAbsent(read.lineNum(bean), k -> new ArrayList<>()).addAll(errors);
            }
        }
    }

    /**
     * Collects the app ids of every entity listed under that number, so an entity passes if any of
     * them belongs to the app.
     */
    private static Set<String> appIdOf(Set<Entity> ents) {
        Set<String> ids = new HashSet<>(2);
        for (Entity e : ents) {
            ids.add(e.getAppId());
        }
        return ids;
    }

    /** Reads the fields of an imported bean. */
    interface Bean<T> {
        /**
         * The line number is the key of the passed and failed maps that check fills.
         */
        int lineNum(T bean);

        String userNumber(T bean);

        String dimTypeBig(T bean);

        String dimType(T bean);

        String dimNum(T bean);

        String appNumber(T bean);

        String entityNumber(T bean);

        String permItemNumber(T bean);
    }

    /** Writes the permission log of saved rows (after data: the rows), when a log request is given. */
    static void log(PermLogReq logReq, List<Row> rows) {
        // A null request or no rows writes nothing; rows itself must not be null.
        if (logReq == null || rows.isEmpty()) {
            return;
        }
        // The after-data records ids only, not the numbers that query joined in.
        List<Map<String, Object>> after = new ArrayList<>();
        for (Row row : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("userId", row.userId);
            m.put("dimType", row.dimType);
            m.put("dimId", row.dimId);
            m.put("includeSub", row.includeSub);
            m.put("appId", row.appId);
            m.put("entityNumber", row.entNum);
            m.put("permItemId", row.permItemId);
            after.add(m);
        }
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
        // LinkedHashMap entries keep the JSON field order of each row.
        map.put("after_data", JSON.toJSONString(after));
        List<Map<String, Object>> list = new ArrayList<>();
        list.add(map);
        // One PERM-type log entry covers all rows of the call.
        BDLogHelper.addBDLog(new BDLogInfo(EnumBDLogType.PERM.getType(), list, true));
    }

    static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * Returns a new empty map, so nothing put into it reaches the caller's parameters.
     */
    private static <K, V> Map<K, V> nvl(Map<K, V> map) {
        return map == null ? new HashMap<>(0) : map;
    }

    private static String text(String text, String key) {
        return ResManager.loadKDString(text, key, SYSTEM_TYPE);
    }
}
