/*
 * Runs as a background task that reads a form's staged assignment edits and writes them to
 * t_perm_usrgrprole, reporting progress and one final message back through the task's custom data.
 * execute wraps dealMainBusi and turns any exception into an error message instead of rethrowing.
 * dealMainBusi finds the form view by pageId, reads three page-cache entries, takes a row
 * snapshot, then applies the deletions, the staged edits and the batch additions inside one
 * transaction and snapshots again. busiAfterSave compares the two snapshots, so only rows that
 * really changed drive the member, licence, log and cache follow-up. The subject and prop strings
 * fixed at construction decide which column each side maps to and whether its ids are parsed as
 * longs.
 */
package kd.bos.permission.formplugin.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.DimUserEdit;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 权限动态表单-通用角色分配用户组(多维度),背景任务类: applies one role's staged user-group/dimension edits.
 *
 * The form stages its edits in the page cache (see MultiDimAssignPermPlugin): rows loaded and
 * changed (DimUserEdit lists: INSERT, UPDATE, DELETE), left rows deleted before they were loaded
 * ("usrgrp$id" or "dimType$dimId"), and batch additions ("usrgrp$id1$id2" → ["dimType$dimId"], or
 * "dimType$dimId1$dimId2" → ["usrgrp$id"]). This task writes them to t_perm_usrgrprole in one
 * transaction (batch additions already stored are skipped), then clears the login orgs and form
 * rights of the groups' members, gives the members of newly assigned groups the licence groups of
 * the roles' apps, writes the permission log and clears the permission caches.
 *
 * UsrGrpAssignRoleMultiTask runs the same logic with the subject and the other side swapped: it
 * gives its own class (logger, message keys, log texts), sides, texts and log type to the
 * constructor below. The user-group side's ids are longs, the role side's strings.
 */
public class RoleAssignUsrGrpMultiTask extends AbstractTask {

    /**
     * Resource project passed to every ResManager.loadKDString call together with the
     * name-prefixed keys.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    /**
     * The three page-cache keys must match the keys the form writes; a missing or empty entry is
     * read as no changes of that kind.
     */
    private static final String PGCACHE_NOTLOADEDBUTDEL_LEFTIDS = "pgcache_notLoadedButDel_LeftIds";
    private static final String PGCACHE_LOADEDANDMODIFIEDDATAMAP = "pgcache_loadedAndModifiedDataMap";
    private static final String PGCACHE_BATCHADDDATAMAP = "pgcache_batchAddDataMap";
    /**
     * End time given to every batch-added row; it is parsed with the pattern "yyyy-MM-dd HH:mm:ss"
     * in saveBatchAdd.
     */
    private static final String ENDTIMECONST = "2999-12-31 23:59:59";
    /**
     * Column order shared by insertNew and snapshot: insertNew puts fid before these and
     * ffromtypedesc after them, and snapshot reads result columns 1 to 7 by position, so
     * reordering this list breaks both.
     */
    private static final String ROW_COLUMNS = "fusrgrpid, froleid, fdimtype, fdimid, fincludesub, fstarttime, fendtime";

    private final Log log;
    /** The task's simple class name: the prefix of its message keys and log texts. */
    private final String name;
    /**
     * Class name plus ".permLog", written as interface_method in each permission log entry.
     */
    private final String interfaceMethod;
    /** The form's subject field and the other side: "role" and "usrgrp", or the other way round. */
    private final String subject;
    private final String prop;
    /**
     * Column names are built as "f" + side + "id", e.g. subject "role" gives froleid and prop
     * "usrgrp" gives fusrgrpid.
     */
    private final String subjectColumn;
    private final String propColumn;
    /** The prefix of the subject's id, number and name in the task parameters ("roleId", ...). */
    private final String paramPrefix;
    /**
     * Chinese default text shown, under key name + "_3", when the form has no subject selected.
     */
    private final String noSubjectText;
    /**
     * Key used to look up the PermLogBusiType for both the log entry and the ffromtypedesc column
     * value.
     */
    private final String busiType;

    /**
     * Role is the subject and user group the other side: the form field "role" is read and the
     * parameters roleId, roleNumber and roleName are used for the log.
     */
    public RoleAssignUsrGrpMultiTask() {
        this(RoleAssignUsrGrpMultiTask.class, "role", "usrgrp", "role", "请选择角色", "common_role_assignusrgrp");
    }

    /**
     * Lets a subclass reuse all the logic with swapped sides; type supplies the logger, the
     * message-key prefix and the log's interface method.
     */
    protected RoleAssignUsrGrpMultiTask(Class<?> type, String subject, String prop, String paramPrefix,
            String noSubjectText, String busiType) {
        this.log = LogFactory.getLog(type);
        this.name = type.getSimpleName();
        this.interfaceMethod = type.getName() + ".permLog";
        this.subject = subject;
        this.prop = prop;
        this.subjectColumn = "f" + subject + "id";
        this.propColumn = "f" + prop + "id";
        this.paramPrefix = paramPrefix;
        this.noSubjectText = noSubjectText;
        this.busiType = busiType;
    }

    /**
     * Progress goes 0, 5, 25, 90, 98; the success or error text itself travels as custom data.
     * Exceptions are logged and reported, not rethrown, so the task framework sees a normal end.
     * When no subject is selected, dealMainBusi returns normally after its error message and 98 is
     * still reported.
     */
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务", name + "_0", SYSTEM_TYPE), null);
        try {
            dealMainBusi(params);
            feedbackProgress(98, ResManager.loadKDString("操作处理完毕，请等待页面加载。", name + "_1", SYSTEM_TYPE), null);
        } catch (Exception e) {
            log.warn(name + ".execute error", e);
            wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("保存失败或终止操作:%1$s",
                    name + "_2", SYSTEM_TYPE), e.getMessage()), null);
        }
    }

    private void dealMainBusi(Map<String, Object> params) throws Exception {
        String pageId = (String) params.get("pageId");
        // The view is taken from the current session by pageId; its model supplies the subject and
        // its page cache the staged edits, so the form page must still be in the session.
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
        DynamicObject subject = (DynamicObject) view.getModel().getValue(this.subject);
        if (subject == null) {
            wrapFeedBack(false, "errorNotice", ResManager.loadKDString(noSubjectText, name + "_3", SYSTEM_TYPE), null);
            return;
        }
        // The primary key as a string; subjectValue converts it back to a long when the subject is
        // the user group.
        String subjectId = String.valueOf(subject.getPkValue());
        feedbackProgress(5, ResManager.loadKDString("界面数据获取完毕，准备进行解析。", name + "_4", SYSTEM_TYPE), null);
        List<String> notLoadedButDel = readList(view, PGCACHE_NOTLOADEDBUTDEL_LEFTIDS);
        List<DimUserEdit> edits = readEdits(view);
        Map<String, List<String>> batchAdd = readBatchAdd(view);
        feedbackProgress(25, ResManager.loadKDString("界面信息解析中。", name + "_5", SYSTEM_TYPE), null);
        // Cancellation is honoured only before the save starts.
        if (isStop()) {
            stop();
        }
        // Taken before the transaction starts, so it holds the rows as they stood before this
        // save.
        Set<String> before = snapshot(subjectId);
        // Everything up to the close below runs in one transaction: the left-row deletions, the
        // staged edits and the batch additions either all apply or, on a RuntimeException, are all
        // rolled back.
        TXHandle tx = TX.required();
        try {
            deleteNotLoaded(subjectId, notLoadedButDel);
            saveEdits(subjectId, edits, params);
            saveBatchAdd(subjectId, batchAdd, params);
        } catch (RuntimeException e) {
            tx.markRollback();
            log.warn(name + ".save2DB error", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        } finally {
            // Closing the handle in finally ends the transaction on both paths.
            tx.close();
        }
        feedbackProgress(90, ResManager.loadKDString("数据存储进行中，请稍后。", name + "_6", SYSTEM_TYPE), null);
        // Read after the transaction has closed, so the comparison with before reflects what this
        // save left in the table.
        Set<String> after = snapshot(subjectId);
        busiAfterSave(subjectId, before, after, params);
    }

    /** Left rows deleted before they were loaded: all their assignments go. */
    private void deleteNotLoaded(String subjectId, List<String> delLeftIds) {
        // Prop ids are gathered to be deleted with one IN statement; dimension entries are deleted
        // one statement each.
        List<Object> propIds = new ArrayList<>();
        for (String delLeftId : delLeftIds) {
            // With prop "usrgrp", "usrgrp$123" adds 123L to the IN list, while "org$456" deletes
            // the subject's rows with fdimtype 'org' and fdimid 456; an entry with fewer than two
            // parts is skipped.
            String[] split = delLeftId.split("\\$");
            if (split.length < 2) {
                continue;
            }
            if (prop.equals(split[0])) {
                propIds.add(propValue(split[1]));
            } else {
                DB.execute(DBRoute.permission, "DELETE FROM t_perm_usrgrprole WHERE " + subjectColumn
                        + " = ? AND fdimtype = ? AND fdimid = ?",
                        new Object[]{subjectValue(subjectId), split[0], Long.valueOf(split[1])});
            }
        }
        if (!propIds.isEmpty()) {
            // Builds one placeholder per id, e.g. three ids give "?,?,?", with the subject value
            // as the first parameter.
            StringBuilder in = new StringBuilder();
            List<Object> params = new ArrayList<>();
            params.add(subjectValue(subjectId));
            for (Object propId : propIds) {
                in.append(in.length() == 0 ? "?" : ",?");
                params.add(propId);
            }
            DB.execute(DBRoute.permission, "DELETE FROM t_perm_usrgrprole WHERE " + subjectColumn + " = ? AND " + propColumn
                    + " IN (" + in + ")",
                    params.toArray());
        }
    }

    /** Rows loaded and changed on the form: inserted, updated or deleted as staged. */
    private void saveEdits(String subjectId, List<DimUserEdit> edits, Map<String, Object> params) {
        List<Object[]> inserts = new ArrayList<>();
        List<Object[]> updates = new ArrayList<>();
        List<Object[]> deletes = new ArrayList<>();
        String fromTypeDesc = fromTypeDesc(params);
        for (DimUserEdit edit : edits) {
            // The edit's id for the prop side (group id when prop is usrgrp, else role id) is
            // turned into a string and parsed back to that side's type.
            Object propId = propValue(String.valueOf("usrgrp".equals(prop) ? (Object) edit.getUsrGrpId() : edit.getRoleId()));
            // A null or false includeSub is stored as "0", true as "1".
            String includeSub = Boolean.TRUE.equals(edit.getIncludeSub()) ? "1" : "0";
            if (DimUserEdit.DataStatus.INSERT.equals(edit.getDataStatus())) {
                // Eight values in ROW_COLUMNS order plus ffromtypedesc; insertNew prepends the
                // generated fid. Edits whose status is none of INSERT, UPDATE or DELETE are
                // ignored.
                inserts.add(new Object[]{rowValues(subjectId, propId)[0], rowValues(subjectId, propId)[1],
                    edit.getDimType(), edit.getDimId(), includeSub, edit.getStartTime(), edit.getEndTime(), fromTypeDesc});
            } else if (DimUserEdit.DataStatus.UPDATE.equals(edit.getDataStatus())) {
                // Parameter order follows the SQL below: the four SET values, then subject, prop,
                // dimension type and dimension id for the WHERE clause.
                updates.add(new Object[]{includeSub, edit.getStartTime(), edit.getEndTime(), fromTypeDesc,
                    subjectValue(subjectId), propId, edit.getDimType(), edit.getDimId()});
            } else if (DimUserEdit.DataStatus.DELETE.equals(edit.getDataStatus())) {
                deletes.add(new Object[]{subjectValue(subjectId), propId, edit.getDimType(), edit.getDimId()});
            }
        }
        // Batches run as deletes, then updates, then inserts, each only when it has rows.
        if (!deletes.isEmpty()) {
            DB.executeBatch(DBRoute.permission, "DELETE FROM t_perm_usrgrprole WHERE " + subjectColumn + " = ? AND "
                    + propColumn + " = ? AND fdimtype = ? AND fdimid = ?", deletes);
        }
        if (!updates.isEmpty()) {
            DB.executeBatch(DBRoute.permission, "UPDATE t_perm_usrgrprole SET fincludesub = ?, fstarttime = ?, fendtime = ?,"
                    + " ffromtypedesc = ? WHERE " + subjectColumn + " = ? AND " + propColumn
                    + " = ? AND fdimtype = ? AND fdimid = ?", updates);
        }
        insertNew(inserts);
    }

    /** Batch additions: every left id with every right value, unless the assignment is stored already. */
    private void saveBatchAdd(String subjectId, Map<String, List<String>> batchAdd, Map<String, Object> params) {
        // Batch rows get no start time, includeSub "0" and the far end time.
        Date endTime = DateUtil.toDate(ENDTIMECONST, "yyyy-MM-dd HH:mm:ss");
        String fromTypeDesc = fromTypeDesc(params);
        // Read after deleteNotLoaded and saveEdits, so rows just deleted there are no longer
        // counted as stored and can be added back.
        Set<String> stored = snapshotKeys(subjectId);
        // Drops repeats within this batch, e.g. the same group and dimension listed under two
        // keys.
        Set<String> seen = new HashSet<>();
        List<Object[]> inserts = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : batchAdd.entrySet()) {
            String[] keySplit = entry.getKey().split("\\$");
            if (keySplit.length < 2 || entry.getValue() == null) {
                continue;
            }
            // Key "usrgrp$7$8" with values ["org$100"] gives keys "7$org$100" and "8$org$100"; key
            // "org$100$101" with values ["usrgrp$7"] gives "7$org$100" and "7$org$101" (prop
            // "usrgrp").
            boolean leftProp = prop.equals(keySplit[0]);
            // Starts at 1 because part 0 of the key is the type; every further part is one id.
            for (int i = 1; i < keySplit.length; i++) {
                for (String value : entry.getValue()) {
                    String[] valueSplit = value.split("\\$");
                    if (valueSplit.length < 2) {
                        continue;
                    }
                    // left props with right dims ("prop$id" key, "dimType$dimId" values), or left
                    // dims with right props ("dimType$dimId" key, "prop$id" values)
                    String propId = leftProp ? keySplit[i] : valueSplit[1];
                    String dimType = leftProp ? valueSplit[0] : keySplit[0];
                    Long dimId = Long.valueOf(leftProp ? valueSplit[1] : keySplit[i]);
                    // Same "propId$dimType$dimId" shape as snapshotKeys builds, so the stored
                    // check matches.
                    String key = propId + "$" + dimType + "$" + dimId;
                    if (stored.contains(key) || !seen.add(key)) {
                        continue;
                    }
                    Object[] ids = rowValues(subjectId, propValue(propId));
                    inserts.add(new Object[]{ids[0], ids[1], dimType, dimId, "0", null, endTime, fromTypeDesc});
                }
            }
        }
        insertNew(inserts);
    }

    /**
     * Each row must carry eight values; one generated id is prepended to each, filling the nine
     * placeholders. An empty list issues no statements.
     */
    private static void insertNew(List<Object[]> rows) {
        if (rows.isEmpty()) {
            return;
        }
        String[] ids = DB.genStringIds("t_perm_usrgrprole", rows.size());
        List<Object[]> params = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = rows.get(i);
            Object[] withId = new Object[row.length + 1];
            withId[0] = ids[i];
            System.arraycopy(row, 0, withId, 1, row.length);
            params.add(withId);
        }
        DB.executeBatch(DBRoute.permission, "INSERT INTO t_perm_usrgrprole (fid, " + ROW_COLUMNS + ", ffromtypedesc)"
                + " VALUES (?,?,?,?,?,?,?,?,?)", params);
    }

    /** The subject's assignments, "usrGrpId|roleId|dimType|dimId|includeSub|start|end". */
    private Set<String> snapshot(String subjectId) {
        // Ordered query into a LinkedHashSet, so iteration and the logged diff follow that sort.
        // Flag and times are part of the string, so a row whose only change is its dates shows up
        // as one removal and one addition.
        return DB.query(DBRoute.permission, "SELECT " + ROW_COLUMNS + " FROM t_perm_usrgrprole WHERE " + subjectColumn + " = ?"
                + " ORDER BY fusrgrpid, froleid, fdimtype, fdimid", new Object[]{subjectValue(subjectId)}, rs -> {
                    Set<String> rows = new LinkedHashSet<>();
                    while (rs.next()) {
                        // Role id and dimension type are trimmed so that keys compare without
                        // trailing spaces.
                        rows.add(rs.getLong(1) + "|" + rs.getString(2).trim() + "|" + rs.getString(3).trim() + "|"
                            + rs.getLong(4) + "|" + rs.getString(5) + "|" + rs.getTimestamp(6) + "|" + rs.getTimestamp(7));
                    }
                    return rows;
                });
    }

    /** The subject's assignments, "propId$dimType$dimId". */
    private Set<String> snapshotKeys(String subjectId) {
        Set<String> keys = new HashSet<>();
        for (String row : snapshot(subjectId)) {
            String[] split = row.split("\\|");
            // Index 0 is the group id and 1 the role id, so the prop's id is taken; 2 and 3 are
            // dimension type and id.
            keys.add(split["usrgrp".equals(prop) ? 0 : 1] + "$" + split[2] + "$" + split[3]);
        }
        return keys;
    }

    /**
     * A row present only before counts as removed, only after as added; an updated row lands in
     * both lists.
     */
    private void busiAfterSave(String subjectId, Set<String> before, Set<String> after, Map<String, Object> params)
            throws Exception {
        List<String> del = new ArrayList<>();
        List<String> add = new ArrayList<>();
        for (String row : before) {
            if (!after.contains(row)) {
                del.add(row);
            }
        }
        for (String row : after) {
            if (!before.contains(row)) {
                add.add(row);
            }
        }
        // Groups from both lists need their members' state cleared; only groups from added rows
        // need licences. Role ids from both lists select the apps.
        Set<Long> changedGroups = new LinkedHashSet<>();
        Set<Long> addedGroups = new LinkedHashSet<>();
        Set<String> roleIds = new LinkedHashSet<>();
        for (String row : del) {
            changedGroups.add(Long.valueOf(row.split("\\|")[0]));
            roleIds.add(row.split("\\|")[1]);
        }
        for (String row : add) {
            changedGroups.add(Long.valueOf(row.split("\\|")[0]));
            addedGroups.add(Long.valueOf(row.split("\\|")[0]));
            roleIds.add(row.split("\\|")[1]);
        }
        // Members of every changed group lose their cached login orgs and shown forms; nothing
        // happens when there are none.
        List<Long> changedUsers = groupMembers(changedGroups);
        if (!changedUsers.isEmpty()) {
            UserHasPermOrgCache.clearUserLoginOrgs(changedUsers);
            PermCommonUtil.cancelShowForm(changedUsers, new ArrayList<>(), false);
        }
        Map<String, List<String>> appEntity = PermissionServiceHelper.getAppEntityByRoleSet(roleIds);
        // Runs even with no added groups; groupMembers then returns an empty list.
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(groupMembers(addedGroups), appEntity);
        // A log entry is written only when permission logging is on and at least one row changed;
        // the diff is JSON with del, add and the request language, compressed.
        if (PermCommonUtil.isEnablePermLog() && (!del.isEmpty() || !add.isEmpty())) {
            Map<String, Object> diff = new HashMap<>(4);
            diff.put("del", del);
            diff.put("add", add);
            diff.put("langStr", RequestContext.get().getLang().name());
            permLog(StrUtil.compress(new ObjectMapper().writeValueAsString(diff)), params);
        }
        // The permission caches are cleared after every save that reaches this point.
        PermissionServiceHelper.clearAllCache();
        // showTime 3000 reaches PermTaskClick as a number and becomes the notice's display time.
        wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", name + "_7", SYSTEM_TYPE), 3000);
    }

    /**
     * An empty set returns at once, so no query with an empty IN list is built. Otherwise distinct
     * member user ids are returned, sorted ascending.
     */
    private static List<Long> groupMembers(Set<Long> groupIds) {
        List<Long> users = new ArrayList<>();
        if (groupIds.isEmpty()) {
            return users;
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < groupIds.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        return DB.query(DBRoute.base, "SELECT DISTINCT fuserid FROM t_sec_usergroupstaff WHERE fusergroupid IN (" + in
                + ") ORDER BY fuserid", groupIds.toArray(), rs -> {
                    while (rs.next()) {
                        users.add(rs.getLong(1));
                    }
                    return users;
                });
    }

    /**
     * Builds one PERM log entry from the task parameters; opItemNumber is read outside the try so
     * the catch can log it.
     */
    private void permLog(String diffContent, Map<String, Object> params) {
        String opItemNumber = (String) params.get(paramPrefix + "Number");
        try {
            String appId = (String) params.get("appId");
            PermLogBusiType logType = PermLogService.getPermLogBusiType(busiType);
            Map<String, Object> map = new HashMap<>(20);
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", logType == null ? "" : logType.getBusiTypeDesc());
            map.put("busi_type", logType == null ? "" : logType.getBusiType());
            map.put("cloud_id", AppHelper.getMetaAppInfo(appId).getCloudId());
            map.put("app_id", appId);
            map.put("form_identity", params.get("formNum"));
            map.put("op", "baritem_save");
            map.put("opbtn", ConstantsHelper.getSave());
            map.put("interface_method", interfaceMethod);
            map.put("op_item_id", params.get(paramPrefix + "Id"));
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", params.get(paramPrefix + "Name"));
            map.put("diff_content", diffContent);
            // A missing or non-numeric oper_id or oper_org_id throws here and ends in the catch
            // below, so no entry is written.
            map.put("oper_id", Long.parseLong(String.valueOf(params.get("oper_id"))));
            map.put("oper_org_id", Long.parseLong(String.valueOf(params.get("oper_org_id"))));
            map.put("oper_time", TimeServiceHelper.now());
            map.put("client_type", params.get("client_type"));
            map.put("client_ip", params.get("client_ip"));
            map.put("client_name", params.get("client_name"));
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogHelper.addBDLog(new BDLogInfo(EnumBDLogType.PERM.getType(), list, true));
        } catch (Exception e) {
            // a failed log entry does not undo the save
            log.warn(name + ".permLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * Empty string when no business type is found for busiType.
     */
    private String fromTypeDesc(Map<String, Object> params) {
        PermLogBusiType logType = PermLogService.getPermLogBusiType(busiType, false);
        return logType == null ? "" : logType.getBusiTypeDesc();
    }

    /** {usrGrpId, roleId} of a row of the subject with that prop. */
    private Object[] rowValues(String subjectId, Object propId) {
        Object subjectValue = subjectValue(subjectId);
        return "usrgrp".equals(prop) ? new Object[]{propId, subjectValue} : new Object[]{subjectValue, propId};
    }

    private Object subjectValue(String subjectId) {
        return sideValue(subject, subjectId);
    }

    private Object propValue(String propId) {
        return sideValue(prop, propId);
    }

    /** A user-group id is a long, a role id a string. */
    private static Object sideValue(String side, String id) {
        // A non-numeric group id throws NumberFormatException.
        return "usrgrp".equals(side) ? Long.valueOf(id) : id;
    }

    /**
     * An absent, empty or "[]" entry yields an empty list.
     */
    private static List<String> readList(IFormView view, String key) {
        String json = view.getPageCache().get(key);
        if (StringUtils.isEmpty(json) || Objects.equals("[]", json)) {
            return new ArrayList<>(0);
        }
        return SerializationUtils.fromJsonStringToList(json, String.class);
    }

    @SuppressWarnings("unchecked")
    private static List<DimUserEdit> readEdits(IFormView view) {
        List<DimUserEdit> edits = new ArrayList<>();
        String json = view.getPageCache().get(PGCACHE_LOADEDANDMODIFIEDDATAMAP);
        if (StringUtils.isEmpty(json)) {
            return edits;
        }
        Map<String, String> map = SerializationUtils.fromJsonString(json, Map.class);
        for (String value : map.values()) {
            if (StringUtils.isNotEmpty(value)) {
                edits.addAll(SerializationUtils.fromJsonStringToList(value, DimUserEdit.class));
            }
        }
        return edits;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> readBatchAdd(IFormView view) {
        String json = view.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
        if (StringUtils.isEmpty(json)) {
            return new HashMap<>(0);
        }
        // A JSON null decodes to null and is treated as no batch additions.
        Map<String, List<String>> map = SerializationUtils.fromJsonString(json, Map.class);
        return map == null ? new HashMap<>(0) : map;
    }

    /**
     * Writes the result PermTaskClick reads: msgType "successNotice" gives a success notice,
     * anything else an error notice; showTime is put only when given.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        Map<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime) {
            result.put("showTime", showTime);
        }
        feedbackCustomdata(result);
    }
}
