/*
 * Saves, as a background scheduled task, the direct permission assignment a user edited on a form
 * page. It reads the page cache's original and current snapshots for each dimension key
 * "dimType|dimId" and turns their differences into batch parameter rows. Those rows cover function
 * permissions, field permissions, field permission schemes, and either old-style data permissions
 * or data rules. execute calls dealMainBusi, which runs the prepare methods in one loop over the
 * changed dimensions and then the save methods in a fixed order, each save in its own transaction,
 * reporting progress along the way. Header ids are generated before the loop and handed out by
 * index counters, while detail ids and timestamps fill placeholder slots at save time. When
 * permission logging is on, each category is snapshotted before and after its write and the diffs
 * become one compressed log entry; finally affected entities are refreshed and the new ids are
 * pushed back to the page.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DimNewDrWrapperHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.model.LogDimField;
import kd.bos.permission.log.model.LogDimFps;
import kd.bos.permission.log.model.LogDimFunc;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.DimNewDrWrapper;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.UserFieldPermScheme;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.formplugin.constant.form.AssignPermConst;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 按用户直接授权 多线程保存
 */
public class UserDirectAssignPermMultiTask extends AbstractTask {

    /**
     * Shared logger; the catch blocks of this class write their warnings here before reporting or
     * rethrowing.
     */
    private static final Log log = LogFactory.getLog(UserDirectAssignPermMultiTask.class);

    /**
     * Scheduler entry point: reports progress 0, runs the whole save through dealMainBusi and
     * reports 98 on success. Any exception is caught here, logged and turned into an errorNotice
     * feedback, so the task itself does not rethrow. dealMainBusi sends its own errorNotice before
     * rethrowing, so a failure inside its try block reaches the page twice: first with the inner
     * message, then wrapped by this handler.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "UserDirectAssignPermMultiTask_0", "bos-permission-formplugin", new Object[0]);
        int progress = 0;
        feedbackProgress(progress, desc, null);
        try {
            dealMainBusi(map);
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载。", "UserDirectAssignPermMultiTask_1", "bos-permission-formplugin", new Object[0]);
            progress = 98;
            feedbackProgress(progress, desc, null);

        } catch (Exception e) {
            log.warn("UserDirectAssignPermMultiTask.execute error", e);
            wrapFeedBack(false, "errorNotice",
                    String.format(ResManager.loadKDString("保存失败或终止操作:%1$s", "UserDirectAssignPermMultiTask_2", "bos-permission-formplugin", new Object[0]), e.getMessage()),
                    null, null);
        }
    }

    /**
     * Drives the whole save. It reads all inputs from the page cache, queues changes per dimension
     * through the prepare methods, and then writes them in this order: function permissions, field
     * permissions, field schemes, and finally data permissions or data rules. Afterwards it writes
     * the permission log, refreshes the affected entities and sends the success feedback. The task
     * parameters must contain "pageId" and "hasEnableOldDataRule".
     */
    private void dealMainBusi(Map<String, Object> map) throws Exception {

        // Current operator's id, captured once and stored as fcreatorid on each new field-scheme
        // and data-rule row queued in the loop.
        long creator = RequestContext.get().getCurrUserId();
        String pageId = (String) map.get("pageId");
        // The view is looked up by the pageId passed in the task parameters. Its page cache holds
        // every snapshot this method diffs, so the page must still be in the session when the task
        // runs.
        IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
        IPageCache pageCache = view.getPageCache();
        IDataModel dataModel = view.getModel();
        // The user being authorized is read from the model's "user" field. These lookups sit
        // outside the inner try, so a failure here skips the operation log below and is reported
        // only by execute.
        DynamicObject user = (DynamicObject) dataModel.getValue("user");
        Long userId = user.getLong("id");
        try {

            String desc = ResManager.loadKDString("启动业务操作基本校验。", "UserDirectAssignPermMultiTask_3", "bos-permission-formplugin", new Object[0]);
            int progress = 2;
            feedbackProgress(progress, desc, null);

            AssignPermCacheUtil assignPermCacheUtil = new AssignPermCacheUtil(pageCache);
            // Unboxed from the task parameters, so the key must be present. When true, data
            // permissions go to the dataperm tables; otherwise the data-rule tables are written.
            // The same flag decides both the loop branch and the save step.
            boolean hasEnableOldDataRule = (boolean) map.get("hasEnableOldDataRule");
            // Read once; decides whether each save step is wrapped in before and after snapshots
            // for the permission log.
            boolean enablePermLog = PermCommonUtil.isEnablePermLog();

            // 权限控制维度信息
            Map<String, Map<String, String>> dimAssignInfo = SerializationUtils.fromJsonString(
                    pageCache.get("pgcache_user_assign_dim_info"), Map.class);
            assignPermCacheUtil.getDimInfoMap();
            // Keys of every dimension whose settings changed, each shaped "dimType|dimId". This
            // set drives the main loop below, while the change sets tell which permission kinds
            // changed for a key.
            Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
            Set<String> addDimSet = assignPermCacheUtil.getAddDimSet();
            // Removal sets differ in shape. removeDimSet entries split on "|" with index 1 the
            // dimension id and index 2 the user-permission row id. The field-permission and
            // data-permission removal sets hold row ids directly. The scheme and data-rule removal
            // sets hold "type|dimId" keys.
            Set<String> removeDimSet = assignPermCacheUtil.getRemoveDimSet();
            Set<String> changeFieldPermDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();
            Set<String> removeFieldPermDimSet = assignPermCacheUtil.getRemoveFieldPermDimSet();
            Set<String> changeDataPermDimSet = assignPermCacheUtil.getChangeDataPermDimSet();
            Set<String> removeDataPermDimSet = assignPermCacheUtil.getRemoveDataPermDimSet();
            Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
            Set<String> removeDataRuleDimSet = assignPermCacheUtil.getRemoveDataRuleDimSet();

            // 字段权限方案
            Set<String> changeFpsDimSet = assignPermCacheUtil.getChangeFpsDimSet();
            Set<String> removeFpsDimSet = assignPermCacheUtil.getRemoveFpsDimSet();

            // 功能权限原始信息
            Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
            // Each original and current map is keyed by the same sourceKey and holds a JSON string
            // for that dimension. The prepare methods parse both sides and queue only the
            // difference, so a key with equal snapshots produces no rows.
            Map<String, String> oriFuncPerm = assignPermOriInfoMap.get("tree_funcperm");
            // 字段权限原始信息
            Map<String, String> oriFieldPerm = assignPermOriInfoMap.get("tree_fieldperm");
            // 数据权限原始信息
            Map<String, String> oriDataPerm = assignPermOriInfoMap.get("tree_dataperm");
            // 数据规则原始信息
            Map<String, String> oriDataRule = assignPermOriInfoMap.get("tree_datarule");

            // 权限控制当前信息
            Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
            // 功能权限当前信息
            Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");
            // 字段权限当前信息
            Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
            // 数据权限当前信息
            Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
            // 数据规则当前信息
            Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");

            // 定义存储变量
            List<Object[]> addDimList = new ArrayList<>(100);
            // Each list collects batch parameter rows whose element order matches the placeholders
            // of the SQL in the matching save method; changing one side requires changing the
            // other.
            List<Object[]> delDimList = new ArrayList<>(100);
            // Rows are {includeSub, modifierId, modifyTime, userPermId}. saveFuncPerm2DB uses all
            // four for the detail table and only elements 0 and 3 for the header table.
            List<Object[]> updateIncludeSubDim = new ArrayList<>(100);
            List<Object[]> addDimPermDetailList = new ArrayList<>(100);
            // Entry ids of single function-permission detail rows to delete; being a set, a row
            // matched by several removed entries is deleted once.
            Set<String> delDimPermDetailEntryIdSet = new HashSet<>(100);

            // Rows are {id, id}: the same generated id fills both fid and fnumber of the
            // field-permission header.
            List<Object[]> addFieldPermList = new ArrayList<>(100); //主表
            List<Object[]> delFieldPermList = new ArrayList<>(100);
            List<Object[]> addUserFieldPermList = new ArrayList<>(100);
            // Rows are {includeSub, fieldPermId, userId, dimId, dimNum}, matching the SET and
            // WHERE order of the update in saveFieldPerm.
            List<Object[]> updateIncludeSubDimFieldPerm = new ArrayList<>(100);
            List<Object[]> addFieldPermDetailList = new ArrayList<>(100); //明细表
            List<Object[]> delFieldPermDetailList = new ArrayList<>(100);

            // 字段权限方案
            List<Object[]> delUserFpsList = new ArrayList<>(100);
            // Rows are {includeSub, userId, dimId, dimEntity}; the scheme table is matched by user
            // and dimension rather than by a header id.
            List<Object[]> updateIncludeSubDimFps = new ArrayList<>(100);
            List<Object[]> delUserFpsDetailList = new ArrayList<>(100);
            List<Object[]> addUserFpsDetailList = new ArrayList<>(100);

            List<Object[]> addDataPermList = new ArrayList<>(100);
            List<Object[]> delDataPermList = new ArrayList<>(100);
            List<Object[]> addUserDataPermList = new ArrayList<>(100);
            List<Object[]> updateIncludeSubDimDataPerm = new ArrayList<>(100);
            List<Object[]> addDataPermDetailList = new ArrayList<>(100);
            List<Object[]> delDataPermDetailList = new ArrayList<>(100);

            // Rows are {userId, dimId, type}; saveDataRule runs them against both the rule table
            // and its _prop table.
            List<Object[]> delUserDataRuleList = new ArrayList<>(100);
            //update t_perm_userdatarule and t_perm_userdatarule_prop
            List<Object[]> updateIncludeSubDimDataRule = new ArrayList<>(100);
            // Detail rows carry the literal placeholders "fid" and "fcreatetime". saveDataRule
            // overwrites them with a generated id and the save time just before inserting.
            List<Object[]> addUserDataRuleDetailList = new ArrayList<>(100);
            List<Object[]> delUserDataRuleDetailList = new ArrayList<>(100);
            List<Object[]> addUserBdDataRuleDetailList = new ArrayList<>(100);
            List<Object[]> delUserBdDataRuleDetailList = new ArrayList<>(100);

            //新的permId
            Map<String, Map<String, String>> updateDimInfo = new HashMap<>(16);
            // Maps sourceKey to a newly generated permission id, or to a single space when the
            // whole permission for that key is removed. The maps put under updateDimInfo travel to
            // the page in the success feedback.
            Map<String, String> newPermIdMap = new HashMap<>(16);
            updateDimInfo.put("tree_funcperm", newPermIdMap);

            Map<String, String> newFieldPermIdMap = new HashMap<>(16);
            updateDimInfo.put("tree_fieldperm", newFieldPermIdMap);

            Map<String, String> newDataPermIdMap = new HashMap<>(16);
            updateDimInfo.put("tree_dataperm", newDataPermIdMap);

            updateDimInfo.put("tree_datarule", new HashMap<>(16));

            //涉及到的业务对象
            Map<String, Set<String>> appEntityTempMap = new HashMap<>(50);
            // "appId|entityNum" strings for entities whose data permissions or data rules change.
            // At the end they are split into one-entry maps and passed to cancelShowForm for this
            // user.
            Set<String> influenceEntity = new HashSet<>(100);

            // Ids of every dimension touched, removed ones included. The log helpers use it to
            // snapshot only these dimensions before and after each save.
            Set<String> dimIdStrSet = new HashSet<>(dimDataChangeSet.size());
            // Whole-dimension removals: for each entry split on "|", index 1 joins the log set,
            // and index 2 becomes a delete parameter for both the header and its details.
            for (String dimInfo : removeDimSet) {
                String[] arr = dimInfo.split("\\|" );
                dimIdStrSet.add(arr[1]);
                delDimList.add(new Object[]{arr[2]}); //主键Id
            }

            //字段权限
            for (String userFieldPermId : removeFieldPermDimSet) {
                // Each id removes the field-permission details, the user link and the header in
                // saveFieldPerm.
                delFieldPermList.add(new Object[]{userFieldPermId});
            }
            // One builder reused for the lookups below; it is cleared before each query so an
            // earlier statement never leaks into the next.
            StringBuilder sql = new StringBuilder();
            // 字段权限方案
            if (!CollectionUtils.isEmpty(removeFpsDimSet)) {
                for (String dimKey : removeFpsDimSet) {
                    String[] arr = dimKey.split("\\|");
                    String type = arr[0];
                    Long dimId = Long.valueOf(arr[1]);
                    // Rows are {userId, dimId, type}, the WHERE order of the whole-dimension
                    // delete in saveFps.
                    delUserFpsList.add(new Object[] {userId, dimId, type});
                }
            }

            sql.setLength(0);
            //数据权限
            if (!CollectionUtils.isEmpty(removeDataPermDimSet)) {
                // Affected entities are read now, before saveDataPerm deletes these entries,
                // because afterwards the rows that name them are gone.
                StringBuilder userDataPermParam = new StringBuilder();
                for (String userDataPermId : removeDataPermDimSet) {
                    delDataPermList.add(new Object[]{userDataPermId});
                    // Builds a quoted, comma-separated IN list: ids a and b yield 'a','b', with
                    // the trailing comma removed below. The set is non-empty inside this branch,
                    // so there is always a comma to remove.
                    userDataPermParam.append("'").append(userDataPermId).append("',");
                }
                userDataPermParam.deleteCharAt(userDataPermParam.length() - 1);
                sql.append("select distinct fbizappid, fentitytypeid from t_perm_datapermentry where " +
                        "fid in (").append(userDataPermParam).append(") ");

                // The handler turns each row into an "appId|entityNum" string, so duplicates
                // across entries collapse in the set.
                Set<String> dataPermInfluenceEntity = DB.query(DBRoute.permission, sql.toString(),
                        rs -> {
                            Set<String> result = new HashSet<>(50);
                            while (rs.next()) {
                                String appId = rs.getString("fbizappid");
                                String entityNum1 = rs.getString("fentitytypeid");
                                result.add(appId + "|" + entityNum1);
                            }
                            return result;
                        });
                influenceEntity.addAll(dataPermInfluenceEntity);
            }

            sql.setLength(0);
            // 数据规则
            if (!CollectionUtils.isEmpty(removeDataRuleDimSet)) {
                // Same approach for data rules, with dimension ids appended unquoted: keys "t|5"
                // and "t|8" give IN (5,8). Both the rule table and the property-rule table are
                // queried for this user before saveDataRule deletes their rows.
                StringBuilder userDataRuleParam = new StringBuilder();
                for (String dimKey : removeDataRuleDimSet) {
                    String[] arr = dimKey.split("\\|");
                    String type = arr[0];
                    Long dimId = Long.valueOf(arr[1]);
                    delUserDataRuleList.add(new Object[] {userId, dimId, type});
                    userDataRuleParam.append(dimId).append(",");
                }
                userDataRuleParam.deleteCharAt(userDataRuleParam.length() - 1);

                sql.append("SELECT DISTINCT fappid, fentitynum FROM t_perm_userdatarule")
                        .append(" WHERE fuserid = ").append(userId)
                        .append(" AND fdimid IN (").append(userDataRuleParam)
                        .append(") ");

                Set<String> dataRuleInfluenceEntity = DB.query(DBRoute.permission, sql.toString(), rs -> {
                    Set<String> result = new HashSet<>(50);
                    while (rs.next()) {
                        String appId = rs.getString("fappid");
                        String entityNum1 = rs.getString("fentitynum");
                        result.add(appId + "|" + entityNum1);
                    }
                    return result;
                });
                influenceEntity.addAll(dataRuleInfluenceEntity);

                // Cleared again because the first data-rule query already filled the builder.
                sql.setLength(0);
                sql.append("SELECT DISTINCT fappid, fentitynum FROM t_perm_userdatarule_prop")
                        .append(" WHERE fuserid = ").append(userId)
                        .append(" AND fdimid IN (").append(userDataRuleParam)
                        .append(") ");

                Set<String> dataRulePropInfluenceEntity = DB.query(DBRoute.permission, sql.toString(), rs -> {
                    Set<String> result = new HashSet<>(50);
                    while (rs.next()) {
                        String appId = rs.getString("fappid");
                        String entityNum1 = rs.getString("fentitynum");
                        result.add(appId + "|" + entityNum1);
                    }
                    return result;
                });
                influenceEntity.addAll(dataRulePropInfluenceEntity);
            }

            // 生成id
            String[] userPermNewIds = new String[0];
            // Header ids for dimensions new to this user, generated in one call; permIndex hands
            // them out in loop order. The loop expects no more keys with an empty userPermId than
            // there are ids, otherwise the index runs past the array.
            int permIndex = 0;
            if (!CollectionUtils.isEmpty(addDimSet)) {
                userPermNewIds = DB.genStringIds("t_perm_userperm", addDimSet.size());
            }

            int fieldPermIndex = 0;
            int userFieldPermIndex = 0;
            String[] fieldPermNewIds = new String[0];
            String[] userFieldPermNewIds = new String[0];
            // Two ids per changed field-permission dimension: one for the t_perm_fieldperm header
            // and one for the t_perm_userfieldperm link.
            if (!CollectionUtils.isEmpty(changeFieldPermDimSet)) {
                fieldPermNewIds = DB.genStringIds("t_perm_fieldperm", changeFieldPermDimSet.size());
                userFieldPermNewIds = DB.genStringIds("t_perm_userfieldperm", changeFieldPermDimSet.size());
            }

            int dataPermIndex = 0;
            int userDataPermIndex = 0;
            String[] dataPermNewIds = new String[0];
            String[] userDataPermNewIds = new String[0];
            // As for field permissions, but dataPermIndex advances for every dimension without a
            // data-permission id. userDataPermIndex advances only when a header is actually added,
            // so the two counters can differ.
            if (!CollectionUtils.isEmpty(changeDataPermDimSet)) {
                dataPermNewIds = DB.genStringIds("t_perm_dataperm", changeDataPermDimSet.size());
                userDataPermNewIds = DB.genStringIds("t_perm_userdataperm", changeDataPermDimSet.size());
            }

            // Lookup from either business-object id or number to {number, entity, id, name}, so a
            // cached dimType resolves whichever of the two it holds.
            Map<String, String[]> dimTypeInfos = new HashMap<>(16);
            List<PermCtrlType> permCtrlTypeList = IsoDimHelper.getPermCtrlTypeList(new PermCtrlTypeReq());
            for (PermCtrlType ctrlType : permCtrlTypeList) {
                String ctrlTypeId = ctrlType.getId();
                String entityNum = ctrlType.getBizobjectid();
                String number = ctrlType.getNumber();
                String name = ctrlType.getName();
                String[] dataArr = new String[]{number, entityNum, ctrlTypeId, name};
                dimTypeInfos.put(entityNum, dataArr);
                dimTypeInfos.put(number, dataArr);
            }


            //处理各项权限
            for (String sourceKey : dimDataChangeSet) {

                // sourceKey "T|100" gives dimType "T" and dimension id 100. The id must parse as a
                // long; it is also added to the log set.
                String[] dimInfo = sourceKey.split("\\|");
                String dimType = dimInfo[0];
                String dimIdStr = dimInfo[1];
                dimIdStrSet.add(dimIdStr);

                Long dimId = Long.valueOf(dimIdStr);
                String dimNum;
                String dimEntity;
                // Types not returned by IsoDimHelper are resolved through PermCommonUtil and
                // cached under both number and entity, so later keys of the same type skip that
                // call.
                if (dimTypeInfos.containsKey(dimType)) {
                    String[] suitableDimType = dimTypeInfos.get(dimType);
                    dimNum = suitableDimType[0];
                    dimEntity = suitableDimType[1];
                } else {
                    String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
                    dimNum = suitableDimType[0];
                    dimEntity = suitableDimType[1];
                    dimTypeInfos.put(dimNum, suitableDimType);
                    dimTypeInfos.put(dimEntity, suitableDimType);
                }

                Map<String, String> curDimTypeAssignInfo = dimAssignInfo.get(dimType);
                // The cached assignment record is comma-separated: index 1 is the include-sub
                // value, and index 2 is "1" when include-sub changed. Indexes 3 to 5 hold the
                // existing user-, field- and data-permission ids, each empty when none exists yet.
                String[] dimPermInfoArr = curDimTypeAssignInfo.get(dimIdStr).split(",");

                //isIncludeSub  isOldInclueSub  userPermId
                String includeSub = dimPermInfoArr[1];
                // Compared as a string, so only exactly "1" marks a changed include-sub flag.
                boolean changeIncludeSub = "1".equals(dimPermInfoArr[2]);
                String userPermId = dimPermInfoArr[3];
                String userFieldPermId = dimPermInfoArr[4];
                String userDataPermId = dimPermInfoArr[5];
                String tempUserPermId = "";
                if (StringUtils.isEmpty(userPermId)) {
                    // Consumes the next pre-generated header id; prepareFucPermData falls back to
                    // it only because userPermId is empty.
                    tempUserPermId = userPermNewIds[permIndex++];
                }

                // 功能权限
                prepareFucPermData(userId, userPermId, tempUserPermId, sourceKey, dimId, dimNum, dimEntity,
                        includeSub, changeIncludeSub,
                        oriFuncPerm, curFuncPerm, newPermIdMap, updateIncludeSubDim, addDimList,
                        addDimPermDetailList, delDimPermDetailEntryIdSet, appEntityTempMap);

                // Queued whenever include-sub changed, regardless of field-permission changes, so
                // an existing link row's scope is updated even when its field details stay the
                // same.
                if (changeIncludeSub) {
                    updateIncludeSubDimFieldPerm.add(new Object[]{includeSub, userFieldPermId, userId, dimId, dimNum}); //已存在的数据,修改是否包含下级
                }
                // A dimension without a field-permission header gets a new header, a user link row
                // and an entry in newFieldPermIdMap before its details are prepared against that
                // new id.
                if (changeFieldPermDimSet.contains(sourceKey)) {
                    String tempUserFieldPermId = "";
                    if (StringUtils.isEmpty(userFieldPermId)) {
                        // The header id and the link id come from two parallel arrays with
                        // separate counters, which advance together here.
                        tempUserFieldPermId = fieldPermNewIds[fieldPermIndex++];
                        newFieldPermIdMap.put(sourceKey, tempUserFieldPermId);
                        //主表数据
                        addFieldPermList.add(new Object[]{tempUserFieldPermId, tempUserFieldPermId});
                        String id = userFieldPermNewIds[userFieldPermIndex++];
                        addUserFieldPermList.add(new Object[]{id, userId,
                                dimId, dimNum, includeSub, tempUserFieldPermId});
                    }
                    // 字段权限
                    prepareFieldPermData(userFieldPermId, tempUserFieldPermId, sourceKey,
                            oriFieldPerm, curFieldPerm, delFieldPermList,
                            addFieldPermDetailList, delFieldPermDetailList,
                            newFieldPermIdMap);
                }

                // Scheme rows are matched by user, dimension and entity, so this update needs no
                // scheme id.
                if (changeIncludeSub) {
                    updateIncludeSubDimFps.add(new Object[] {includeSub, userId, dimId, dimEntity});
                }
                if (changeFpsDimSet.contains(sourceKey)) {
                    // 字段权限方案
                    prepareFpsData(userId, sourceKey, dimId, dimEntity, includeSub, creator,
                            oriFieldPerm, curFieldPerm, addUserFpsDetailList, delUserFpsDetailList);
                }

                // Only one of these two branches queues rows for a run; the other's lists stay
                // empty and its save step is not called.
                if (hasEnableOldDataRule) {
                    if (changeIncludeSub) {
                        updateIncludeSubDimDataPerm.add(new Object[]{includeSub, userDataPermId, userId, dimId, dimNum}); //已存在的数据,修改是否包含下级
                    }
                    // The header and user link are added only when prepareDataPermData reports at
                    // least one non-empty rule, so a new dimension whose rules are all empty gets
                    // no empty header.
                    if (changeDataPermDimSet.contains(sourceKey)) {
                        String tempUserDataPermId = "";
                        if (StringUtils.isEmpty(userDataPermId)) {
                            tempUserDataPermId = dataPermNewIds[dataPermIndex++];
                        }
                        // 数据权限
                        boolean needAddUserPerm = prepareDataPermData(userDataPermId,
                                tempUserDataPermId, sourceKey, oriDataPerm, curDataPerm,
                                delDataPermList, addDataPermDetailList, delDataPermDetailList,
                                influenceEntity, newDataPermIdMap);

                        if (needAddUserPerm) {
                            // The new id is reported to the page only once the header row is
                            // actually queued.
                            newDataPermIdMap.put(sourceKey, tempUserDataPermId);
                            addDataPermList.add(new Object[]{tempUserDataPermId,
                                            tempUserDataPermId, "C", "1"});
                            String id = userDataPermNewIds[userDataPermIndex++];
                            addUserDataPermList.add(new Object[]{id, userId, dimId, dimNum, includeSub,
                                    tempUserDataPermId});
                        }
                    }

                } else {
                    // With data rules, the include-sub change is applied to rule rows by user,
                    // dimension and entity.
                    if (changeIncludeSub) {
                        updateIncludeSubDimDataRule.add(new Object[] {includeSub, userId, dimId, dimEntity});
                    }
                    if (changeDataRuleDimSet.contains(sourceKey)) {
                        prepareDataRuleData(userId, sourceKey, dimId, dimEntity, includeSub, creator,
                                oriDataRule, curDataRule, addUserDataRuleDetailList, delUserDataRuleDetailList,
                                addUserBdDataRuleDetailList, delUserBdDataRuleDetailList, influenceEntity);
                    }
                }

            }

            desc = ResManager.loadKDString("【功能权限】数据解析完毕，准备进行数据存储。", "UserDirectAssignPermMultiTask_4", "bos-permission-formplugin", new Object[0]);
            // Parsing is complete; progress jumps to 25 before the first write.
            progress = 25;
            feedbackProgress(progress, desc, null);

            // Cancellation is checked here, after all parsing and before any database write.
            if (isStop()) {
                this.stop();
            }
            // Collects up to four diff maps under the keys signPermLog reads; a key stays absent
            // when its step is not logged.
            Map<String, Object> permLogMap = new HashMap<>(3);

            //步骤一： 更新功能权限
            if (enablePermLog) {
                // Snapshots are taken just before and after the write, so the logged diff covers
                // only this save's effect on the touched dimensions.
                List<LogDimFunc> preFuncPermList = PermDirectLogHelper.getFuncPermListMulti(userId, dimIdStrSet, dimTypeInfos);
                saveFuncPerm2DB(delDimList, addDimList, updateIncludeSubDim, addDimPermDetailList, delDimPermDetailEntryIdSet);
                List<LogDimFunc> afterFuncPermList = PermDirectLogHelper.getFuncPermListMulti(userId, dimIdStrSet, dimTypeInfos);
                Map<String, Object> diffDimFuncMap = LogDimFunc.logCompareMutiThread(preFuncPermList, afterFuncPermList);
                permLogMap.put("diffDimFuncMap", diffDimFuncMap);
            } else {
                saveFuncPerm2DB(delDimList, addDimList, updateIncludeSubDim, addDimPermDetailList, delDimPermDetailEntryIdSet);
            }
            // 如果授权的数量过多则提示
            notifyTooMuchAssignPerm(view);

            // 功能权限授权db-license组件
            if (!appEntityTempMap.isEmpty()) {
                // Converts each entity set to a list for the license API, keyed by app id.
                Map<String, List<String>> appEntityMap = new HashMap<>(appEntityTempMap.size());
                for (Map.Entry<String, Set<String>> entry : appEntityTempMap.entrySet()) {
                    appEntityMap.put(entry.getKey(), new ArrayList<>(entry.getValue()));
                }
                // Adds license groups for the user for each app and business object that gained
                // function permissions.
                LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(userId, appEntityMap);
            }

            desc = ResManager.loadKDString("【功能权限】处理完毕，开始处理【字段权限】。", "UserDirectAssignPermMultiTask_5", "bos-permission-formplugin", new Object[0]);
            // Function step done; field permissions follow at 33.
            progress = 33;
            feedbackProgress(progress, desc, null);

            //步骤二： 更新字段权限
            if (enablePermLog) {
                List<LogDimField> preFieldPermList = PermDirectLogHelper.getFieldPermListMulti(userId, dimIdStrSet, dimTypeInfos);
                saveFieldPerm(delFieldPermList, addFieldPermList, updateIncludeSubDimFieldPerm, addUserFieldPermList, addFieldPermDetailList, delFieldPermDetailList);
                List<LogDimField> afterFieldPermList = PermDirectLogHelper.getFieldPermListMulti(userId, dimIdStrSet, dimTypeInfos);
                Map<String, Object> diffDimFieldMap = LogDimField.logCompareMutiThread(preFieldPermList, afterFieldPermList);
                permLogMap.put("diffDimFieldMap", diffDimFieldMap);
            } else {
                saveFieldPerm(delFieldPermList, addFieldPermList, updateIncludeSubDimFieldPerm, addUserFieldPermList, addFieldPermDetailList, delFieldPermDetailList);
            }

            // 更新字段权限方案
            if (enablePermLog) {
                // Scheme snapshots cover the whole user rather than single dimensions, since
                // UserHelper.getFpsSetMap works by user id.
                Set<Long> userIdSet = Sets.newHashSet(userId);
                Map<Long, Set<UserFieldPermScheme>> preFpsSetMap = UserHelper.getFpsSetMap(userIdSet);
                Set<UserFieldPermScheme> preUserFieldPermSchemesSet = preFpsSetMap.get(userId);
                saveFps(delUserFpsList, updateIncludeSubDimFps, addUserFpsDetailList, delUserFpsDetailList);
                Map<Long, Set<UserFieldPermScheme>> afterFpsSetMap = UserHelper.getFpsSetMap(userIdSet);
                Set<UserFieldPermScheme> afterUserFieldPermSchemesSet = afterFpsSetMap.get(userId);

                Map<String, Object> diffDimFpsMap = LogDimFps.logCompare(preUserFieldPermSchemesSet, afterUserFieldPermSchemesSet);
                permLogMap.put("diffDimFpsMap", diffDimFpsMap);

            } else {
                saveFps(delUserFpsList, updateIncludeSubDimFps, addUserFpsDetailList, delUserFpsDetailList);
            }

            desc = ResManager.loadKDString("【字段权限】处理完毕，开始处理【数据规则】。", "UserDirectAssignPermMultiTask_6", "bos-permission-formplugin", new Object[0]);
            // Field steps done; the data step follows at 60.
            progress = 60;
            feedbackProgress(progress, desc, null);

            // The same flag as in the loop picks the store. On the data-permission path no diff is
            // added to permLogMap.
            if (hasEnableOldDataRule) {
                // 数据权限
                saveDataPerm(delDataPermList, addDataPermList, updateIncludeSubDimDataPerm,
                        addUserDataPermList, addDataPermDetailList, delDataPermDetailList);
            } else {
                //数据规则
                Map<Long, Map<String, Object>> allDrDetailMap = DrHelper.getAllDrDetailMap();
                // allDrDetailMap is loaded once and shared by both snapshots, so the before and
                // after views resolve rules against the same detail map.
                Map<String, Object> paraMap = new HashMap<>(8);
                String uIdStr = String.valueOf(userId);
                paraMap.put("userIdSet", Sets.newHashSet(uIdStr));
                paraMap.put("allDrDetailMap", allDrDetailMap);

                if(enablePermLog){
                    Map<String, DimNewDrWrapper> preDimNewDrWrapperMap = DimNewDrWrapperHelper.getUserIdDimNewDrWrapperMapByUser(paraMap);
                    saveDataRule(delUserDataRuleList, updateIncludeSubDimDataRule, addUserDataRuleDetailList, delUserDataRuleDetailList,
                            addUserBdDataRuleDetailList, delUserBdDataRuleDetailList);

                    Map<String, DimNewDrWrapper> afterDimNewDrWrapperMap = DimNewDrWrapperHelper.getUserIdDimNewDrWrapperMapByUser(paraMap);
                    // Only this user's wrapper is compared, keyed by the user id as a string.
                    Map<String, Object> diffDrAndPrMap = DimNewDrWrapperHelper.compare(preDimNewDrWrapperMap.get(uIdStr), afterDimNewDrWrapperMap.get(uIdStr));
                    permLogMap.put("diffDrAndPrMap", diffDrAndPrMap);
                }else {
                    saveDataRule(delUserDataRuleList, updateIncludeSubDimDataRule, addUserDataRuleDetailList, delUserDataRuleDetailList,
                            addUserBdDataRuleDetailList, delUserBdDataRuleDetailList);
                }

            }

            desc = ResManager.loadKDString("【数据规则】处理完毕，开始执行后续业务逻辑。", "UserDirectAssignPermMultiTask_7", "bos-permission-formplugin", new Object[0]);
            // All writes are done; progress 80 precedes logging and the entity refresh.
            progress = 80;
            feedbackProgress(progress, desc, null);

            // userlog
            signPermLog(enablePermLog, permLogMap, "baritem_save", user, view);

            // Each "appId|entityNum" becomes a one-entry map: "a1|e1" gives {a1=e1}. A list of
            // small maps keeps several entities of the same app apart, which a single map keyed by
            // app id could not.
            List<Map<String, String>> influenceBizEntityInfo = new ArrayList<>(influenceEntity.size());
            for (String info : influenceEntity) {
                String[] infoArr = info.split("\\|");
                Map<String, String> infoMap = new HashMap<>(1);
                infoMap.put(infoArr[0], infoArr[1]);
                influenceBizEntityInfo.add(infoMap);
            }
            // Runs once for the single user after all writes have finished.
            PermCommonUtil.cancelShowForm(Collections.singletonList(userId), influenceBizEntityInfo, false);

            // Success message shown for 3000 ms. updateDimInfo carries the new and cleared ids so
            // the page can update its cached ids.
            wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", "UserDirectAssignPermMultiTask_8", "bos-permission-formplugin", new Object[0]),
                    3000, updateDimInfo);

        } catch (Exception e) {
            // On failure, an operation log naming the user and id is written against the form's
            // entity, an errorNotice is sent, and the exception is rethrown to execute.
            log.warn("UserDirectAssignPermMultiTask.dealMainBusi error", e);
            String name = user.getString("name");
            MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("直接授权", "UserDirectAssignPermMultiTask_9", "bos-permission-formplugin");
            MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("对用户：%1$s （id = %2$s）直接授权，操作失败。", "UserDirectAssignPermMultiTask_15", "bos-permission-formplugin");
            final String[] opDescParam = new String[]{name, String.valueOf(userId)};
            String oldOpDescription = String.format(ResManager.loadKDString("对用户：%1$s （id = %2$s）直接授权，操作失败。", "UserDirectAssignPermMultiTask_15", "bos-permission-formplugin", new Object[0]), name, userId);
            PermCommonUtil.addLog(null, dataModel.getDataEntityType().getName(), null, "0", "save", opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, "secm");
            wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("保存失败：%s", "UserDirectAssignPermMultiTask_12", "bos-permission-formplugin", new Object[0]), e.getMessage()),
                    null, null);
            throw e;
        }
    }

    /**
     * Queues function-permission changes for one dimension. With no existing userPermId it adopts
     * the pre-generated id, queues a new header and inserts every current detail entry. Otherwise
     * it queues the include-sub update and diffs the original and current entry lists. Removed
     * entries are resolved to detail-row entry ids through a query, and added entries become
     * insert rows. If entries were added but no header row exists under that id, the header is
     * queued again with the same id.
     */
    private void prepareFucPermData(Long userId, String userPermId, String tempUserPermId, String sourceKey,
        Long dimId, String dimNum, String dimEntity, String includeSub, boolean changeIncludeSub,
        Map<String, String> oriFuncPerm, Map<String, String> curFuncPerm,
        Map<String, String> newPermIdMap, List<Object[]> updateIncludeSubDim, List<Object[]> addDimList,
        List<Object[]> addDimPermDetailList, Set<String> delDimPermDetailEntryIdSet, Map<String, Set<String>> appEntityTempMap) {

        // Looked up once per call; its description is stored on each new detail row, and an
        // unknown busi type gives an empty string.
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userdirect_save", false);
        String fromtypedesc = null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc();
        // One operator and one timestamp per call, used as both creator and modifier of every
        // detail row queued here.
        long currUserId = RequestContext.get().getCurrUserId();
        Date curTime = new Date();

        if (StringUtils.isEmpty(userPermId)) {
            userPermId = tempUserPermId;
            newPermIdMap.put(sourceKey, userPermId);
            // Header row {id, userId, dimNum, dimId, includeSub}; saveFuncPerm2DB stores dimNum in
            // fdimtype and dimId in forgid.
            Object[] userPermParam = new Object[]{userPermId, userId, dimNum, dimId, includeSub};
            addDimList.add(userPermParam);

            // insert detail
            List<String> curDetail = SerializationUtils.fromJsonStringToList(curFuncPerm.get(sourceKey),
                    String.class);
            // Each entry is one string split on four spaces: index 5 is the app id, 6 the entity
            // number and 9 the permission item id. Entries with fewer than ten parts are logged at
            // debug level and skipped.
            for (String userPermDetailInfo : curDetail) {
                String[] arr = userPermDetailInfo.split("    ");
                String appId = arr[5];
                String entityNumber = arr[6];
                if (arr.length < 10) {
                    log.debug("arr[]:" + Arrays.toString(arr));
                    continue;
                }
                String permItemId = arr[9];
                // Element 1 is left empty for the detail entry id, which saveFuncPerm2DB fills
                // from freshly generated ids.
                Object[] userPermDetailParam = new Object[]{userPermId, "", userId, dimEntity, dimId, includeSub, appId,
                        entityNumber, permItemId, fromtypedesc, currUserId, curTime, currUserId, curTime};
                addDimPermDetailList.add(userPermDetailParam);

                // Remembers which app and entity gained a function permission, for the license
                // step.
                appEntityTempMap.computeIfAbsent(appId, k -> new HashSet<>()).add(entityNumber);
            }
        } else {

            // The include-sub update is queued before the snapshot check, so it still happens when
            // no original entries are cached.
            if (changeIncludeSub) {
                updateIncludeSubDim.add(new Object[]{includeSub, currUserId, curTime, userPermId});
            }
            // Without an original snapshot no diff is made and no detail rows are queued for this
            // key.
            String sourceStr = oriFuncPerm.get(sourceKey);
            if (StringUtils.isEmpty(sourceStr)) {
                return;
            }
            // del add
            List<String> oriDetail = SerializationUtils.fromJsonStringToList(sourceStr, String.class);
            List<String> curDetail = SerializationUtils.fromJsonStringToList(curFuncPerm.get(sourceKey),
                    String.class);
            // Guava difference views over fresh hash sets: ori {A,B} and cur {B,C} give delete {A}
            // and add {C}, while the unchanged B yields no rows.
            Set<String> delPerms = Sets.difference(new HashSet<>(oriDetail), new HashSet<>(curDetail));
            Set<String> addPerms = Sets.difference(new HashSet<>(curDetail), new HashSet<>(oriDetail));
            int delSize = delPerms.size();
            if (delSize > 0) {
                Set<String> appIdSet = new HashSet<>(delSize);
                Set<String> entNumSet = new HashSet<>(delSize);
                Set<String> permItemIdSet = new HashSet<>(delSize);
                Set<String> delDimPermDetailStrSet = new HashSet<>(delSize);
                for (String delPerm : delPerms) {
                    String[] arr = delPerm.split("    ");
                    String appId = arr[5];
                    String entityNum = arr[6];
                    if (arr.length < 10) {
                        log.debug("arr[]:" + Arrays.toString(arr));
                        continue;
                    }
                    String permItemId = arr[9];
                    appIdSet.add(appId);
                    entNumSet.add(entityNum);
                    permItemIdSet.add(permItemId);
                    // The key concatenates app id, entity number and item id without a separator,
                    // matching the CONCAT expression in the query below.
                    delDimPermDetailStrSet.add(appId + entityNum + permItemId);
                }
                if (!CollectionUtils.isEmpty(delDimPermDetailStrSet)) {
                    // Three independent IN filters can match combinations that were not removed.
                    // For removed (a1,e1,p1) and (a2,e2,p2) they also match a row (a1,e2,p1), so
                    // the composite key check in the handler keeps only the exact removed rows.
                    SqlBuilder sb = new SqlBuilder();
                    sb.append("select CONCAT(CONCAT(fbizappid,fentitytypeid),fpermitemid) as res, fentryid");
                    sb.append(" from t_perm_userpermdetail");
                    sb.append(" where fid = ?", new Object[]{userPermId});
                    if (!CollectionUtils.isEmpty(appIdSet)) {
                        sb.appendIn(" and fbizappid", appIdSet.toArray());
                    }
                    if (!CollectionUtils.isEmpty(entNumSet)) {
                        sb.appendIn(" and fentitytypeid ", entNumSet.toArray());
                    }
                    if (!CollectionUtils.isEmpty(permItemIdSet)) {
                        sb.appendIn(" and fpermitemid ", permItemIdSet.toArray());
                    }
                    DB.query(DBRoute.basedata, sb, new ResultSetHandler<Void>() {
                        @Override
                        public Void handle(ResultSet rs) throws SQLException {
                            while (rs.next()) {
                                String res = rs.getString("res");
                                // 只删除确实被移除的明细
                                if (delDimPermDetailStrSet.contains(res)) {
                                    delDimPermDetailEntryIdSet.add(rs.getString("fentryid"));
                                }
                            }
                            return null;
                        }
                    });
                }
            }
            if (null != addPerms && !addPerms.isEmpty()) {
                for (String addPerm : addPerms) {
                    String[] arr = addPerm.split("    ");
                    String appId = arr[5];
                    String entityNum =  arr[6];
                    if (arr.length < 10) {
                        log.debug("arr[]:" + Arrays.toString(arr));
                        continue;
                    }
                    String permItemId = arr[9];
                    Object[] userPermDetailParam = new Object[]{userPermId, "", userId, dimEntity, dimId, includeSub,
                            appId, entityNum, permItemId, fromtypedesc, currUserId, curTime, currUserId, curTime};
                    addDimPermDetailList.add(userPermDetailParam);

                    appEntityTempMap.computeIfAbsent(appId, k -> new HashSet<>()).add(entityNum);
                }
                // When entries are added under an id whose header row is absent from
                // perm_userperm, the header is queued again with that same id and the id is
                // reported back in newPermIdMap.
                boolean exists = QueryServiceHelper.exists("perm_userperm", new QFilter[] {new QFilter("id", "=", userPermId)});
                if (!exists) {
                    newPermIdMap.put(sourceKey, userPermId);
                    Object[] userPermParam = new Object[]{userPermId, userId, dimNum, dimId, includeSub};
                    addDimList.add(userPermParam);
                }
            }

        }

    }

    /**
     * Queues field-permission detail changes for one dimension. For a new header it parses the
     * current JSON and queues one insert row per field in the "pgcache_fieldpermdetail" group
     * under the new id. For an existing header it compares original and current detail sets. An
     * empty current set queues the whole permission for deletion; otherwise removed fields become
     * delete rows and added ones insert rows. A field whose control mode changes appears in both
     * lists, and saveFieldPerm deletes before it inserts.
     */
    private void prepareFieldPermData(String userFieldPermId, String tempUserFieldPermId, String sourceKey,
        Map<String, String> oriFieldPerm, Map<String, String> curFieldPerm, List<Object[]> delFieldPermList,
        List<Object[]> addFieldPermDetailList, List<Object[]> delFieldPermDetailList, Map<String, String> newFieldPermIdMap) {

        if (StringUtils.isEmpty(userFieldPermId)) {
            String detailStr = curFieldPerm.get(sourceKey);
            if (StringUtils.isEmpty(detailStr)) {
                return;
            }

            Map<String, Map<String, Map<String, String>>> entityFieldPerm = SerializationUtils
                    .fromJsonString(detailStr, Map.class);
            if (null == entityFieldPerm || entityFieldPerm.isEmpty()) {
                return;
            }
            // 遍历各实体节点，收集新增的字段权限明细
            for (Map.Entry<String, Map<String, Map<String, String>>> entry : entityFieldPerm.entrySet()) {
                String nodeId = entry.getKey();
                if(StringUtils.isEmpty(nodeId)) {
                    return;
                }
                // The node id holds the entity between '#' and '@' and the app after '@':
                // "entity#e1@a1" gives entityNum "e1" and appId "a1".
                int start = nodeId.indexOf('#');
                int end = nodeId.indexOf('@');
                String entityNum = nodeId.substring(start + 1, end);
                String appId = nodeId.substring(end + 1);

                Map<String, Map<String, String>> value = entry.getValue();
                if (null == value || value.isEmpty()) {
                    continue;
                }
                for(Map.Entry<String, Map<String, String>> nodeFieldPerm : value.entrySet()){
                    // 只处理普通计算的字段权限分组
                    if(!Objects.equals("pgcache_fieldpermdetail", nodeFieldPerm.getKey())){
                        // The "pgcache_fps" and "pgcache_fpssensitive" groups of the same node are
                        // handled by prepareFpsData instead.
                        continue;
                    }
                    Map<String, String> fpTypeFieldPerm = nodeFieldPerm.getValue();
                    if (null == fpTypeFieldPerm || fpTypeFieldPerm.isEmpty()) {
                        continue;
                    }

                    for (Map.Entry<String, String> fpTypeFP : fpTypeFieldPerm.entrySet()) {
                        if (StringUtils.isEmpty(fpTypeFP.getValue())) {
                            continue;
                        }
                        // The value is split into at most three parts, and only three-part values
                        // count; part 0 is stored as ffieldname and part 1 as fcontrolmode.
                        String[] arr = fpTypeFP.getValue().split("\\|", 3);
                        if (null != arr && Objects.equals(3, arr.length)) {
                            // "fentryid" is a placeholder replaced by a generated id in
                            // saveFieldPerm; the trailing 0 is fseq.
                            addFieldPermDetailList.add(new Object[]{"fentryid", tempUserFieldPermId, appId, entityNum, arr[0], arr[1], 0});
                        }

                    }
                }
            }

        } else {
            String oriDataStr = oriFieldPerm.get(sourceKey);
            if(StringUtils.isEmpty(oriDataStr)){
                return;
            }

            // Both sides are normalized into "app|entity|field|mode" strings so Sets.difference
            // can compare them directly.
            Set<String> oriSet = getFieldPermDetailSet(sourceKey, oriFieldPerm);
            Set<String> curSet = getFieldPermDetailSet(sourceKey, curFieldPerm);

            // No field details remain, so the whole permission (details, link and header) is
            // queued for deletion instead of row-by-row removal, and a single space is reported as
            // its id.
            if (CollectionUtils.isEmpty(curSet)) {
                delFieldPermList.add(new Object[]{userFieldPermId});
                newFieldPermIdMap.put(sourceKey, " ");
                return;
            }

            Set<String> delSet = Sets.difference(new HashSet<>(oriSet), new HashSet<>(curSet));
            Set<String> addSet = Sets.difference(new HashSet<>(curSet), new HashSet<>(oriSet));
            for (String delInfo : delSet) {
                // Elements 0 to 2 are app, entity and field; the mode is not needed because the
                // delete matches by field name.
                String[] delArr = delInfo.split("\\|");
                delFieldPermDetailList
                        .add(new Object[]{userFieldPermId, delArr[0], delArr[1],
                                delArr[2]});
            }

            for (String addInfo : addSet) {
                String[] addArr = addInfo.split("\\|");
                addFieldPermDetailList
                        .add(new Object[]{"fentryid", userFieldPermId, addArr[0], addArr[1],
                                addArr[2], addArr[3], 0});
            }
        }

    }

    /**
     * Builds "appId|entityNum|field|mode" strings for one dimension from the
     * "pgcache_fieldpermdetail" group of each node. An absent, empty or "[]" snapshot yields an
     * empty set. Node ids are split into app and entity by PermCommonUtil.getPermInfoFromNodeId,
     * and nodes with an empty id or no groups are skipped.
     */
    private static Set<String> getFieldPermDetailSet(String sourceKey, Map<String, String> curFieldPerm) {
        Set<String> curSet = new HashSet<>(8);
        String curFieldPermStr = curFieldPerm.get(sourceKey);
        if (StringUtils.isEmpty(curFieldPermStr) || "[]".equals(curFieldPermStr)) {
            return curSet;
        }

        Map<String, Map<String, Map<String, String>>> curDimFieldPerm = SerializationUtils
                .fromJsonString(curFieldPermStr, Map.class);

        for (Map.Entry<String, Map<String, Map<String, String>>> curDimFieldPermOne : curDimFieldPerm.entrySet()) {
            String nodeId = curDimFieldPermOne.getKey();
            Map<String, Map<String, String>> nodeFieldPerm = curDimFieldPermOne.getValue();
            if (StringUtils.isEmpty(nodeId) || null == nodeFieldPerm || nodeFieldPerm.isEmpty()) {
                continue;
            }

            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String appId = nodeInfoArr[0];
            String entityNum = nodeInfoArr[1];

            for(Map.Entry<String, Map<String, String>> nodeFieldPermOne : nodeFieldPerm.entrySet()){
                // 只处理普通计算的字段权限分组
                if(!Objects.equals("pgcache_fieldpermdetail", nodeFieldPermOne.getKey())){
                    continue;
                }
                Map<String, String> fpTypeFieldPerm = nodeFieldPermOne.getValue();
                if (null == fpTypeFieldPerm || fpTypeFieldPerm.isEmpty()) {
                    continue;
                }

                for (Map.Entry<String, String> fpTypeFP : fpTypeFieldPerm.entrySet()) {
                    if (StringUtils.isEmpty(fpTypeFP.getValue())) {
                        continue;
                    }
                    String[] arr = fpTypeFP.getValue().split("\\|", 3);
                    if (null != arr && Objects.equals(3, arr.length)) {
                        curSet.add(appId + "|" + entityNum + "|" + arr[0] + "|" + arr[1]);
                    }
                }
            }
        }

        return curSet;
    }

    /**
     * Queues data-permission entry changes for one dimension and returns whether a new header is
     * needed. For a new dimension every non-empty rule becomes an insert row and makes the result
     * true. For an existing one, the original JSON is read as a set of "app|entity|rule" strings
     * and compared with current rules built the same way. Every touched entity is recorded in
     * influenceEntity, and the result stays false.
     */
    private boolean prepareDataPermData(String userDataPermId, String tempUserDataPermId, String sourceKey,
        Map<String, String> oriDataPerm, Map<String, String> curDataPerm,
        List<Object[]> delDataPermList, List<Object[]> addDataPermDetailList,
        List<Object[]> delDataPermDetailList, Set<String> influenceEntity, Map<String, String> newDataPermIdMap) {

        boolean needAddUserPerm = false;
        if (StringUtils.isEmpty(userDataPermId)) {
            String detailStr = curDataPerm.get(sourceKey);
            if (StringUtils.isNotEmpty(detailStr)) {
                Map<String, String> dimCurDataPerm = SerializationUtils.fromJsonString(detailStr, Map.class);
                for (Map.Entry<String, String> entry : dimCurDataPerm.entrySet()) {
                    String nodeId = entry.getKey();
                    int start = nodeId.indexOf('#');
                    int end = nodeId.indexOf('@');
                    String entityNum = nodeId.substring(start + 1, end);
                    String appId = nodeId.substring(end + 1);
                    String rule = entry.getValue();
                    if (StringUtils.isEmpty(rule)) {
                        continue;
                    }
                    needAddUserPerm = true;
                    addDataPermDetailList.add(new Object[]{"fentryid", tempUserDataPermId, appId, entityNum, rule, 0});
                    influenceEntity.add(appId + "|" + entityNum);
                }
            }
        } else {
            String oriDataStr = oriDataPerm.get(sourceKey);
            if (StringUtils.isNotEmpty(oriDataStr)) {
                Set<String> oriSet = SerializationUtils.fromJsonString(oriDataStr, Set.class);
                Set<String> curSet = new HashSet<>(50);
                String curDataStr = curDataPerm.get(sourceKey);
                Map<String, String> dimCurDataPerm = SerializationUtils.fromJsonString(curDataStr, Map.class);
                for (Map.Entry<String, String> curEntry : dimCurDataPerm.entrySet()) {
                    String nodeId = curEntry.getKey();
                    String rule = curEntry.getValue();
                    if (StringUtils.isEmpty(rule)) {
                        continue;
                    }
                    String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                    String appId = nodeInfoArr[0];
                    String entityNum = nodeInfoArr[1];
                    curSet.add(appId + "|" + entityNum + "|" + rule);
                }

                // With no rules left, the whole data permission is queued for deletion and a
                // single space is reported as its id; the per-entity deletes below are still
                // queued.
                if (CollectionUtils.isEmpty(curSet)) {
                    delDataPermList.add(new Object[]{userDataPermId});
                    newDataPermIdMap.put(sourceKey, " ");
                }

                Set<String> delSet = Sets.difference(new HashSet<>(oriSet), new HashSet<>(curSet));
                Set<String> addSet = Sets.difference(new HashSet<>(curSet), new HashSet<>(oriSet));
                for (String delInfo : delSet) {
                    String[] delArr = delInfo.split("\\|");
                    // The delete matches by header, app and entity only. A changed rule for an
                    // entity therefore yields a delete of its entries plus the insert of the new
                    // rule, and saveDataPerm runs deletes first.
                    delDataPermDetailList.add(new Object[]{userDataPermId, delArr[0], delArr[1]});
                    influenceEntity.add(delArr[0] + "|" + delArr[1]);
                }
                for (String addInfo : addSet) {
                    String[] addArr = addInfo.split("\\|");
                    String rule = addArr[2];
                    if (StringUtils.isNotEmpty(rule)) {
                        addDataPermDetailList
                                .add(new Object[]{"fentryid", userDataPermId, addArr[0], addArr[1], rule, 0});
                        influenceEntity.add(addArr[0] + "|" + addArr[1]);
                    }
                }
            }
        }
        return needAddUserPerm;
    }

    /**
     * Queues data-rule and property-rule changes for one dimension. Both snapshots are flattened
     * into "app|entity|permItem|ruleId" strings from the "pgcache_datarule" group and
     * "app|entity|value" strings from "pgcache_bddatarule". In the latter, each value supplies the
     * property key, the property entity and the rule id. Set differences become delete and insert
     * rows, and each touched entity goes into influenceEntity. When no original snapshot exists,
     * nothing is queued.
     */
    private void prepareDataRuleData(Long userId, String sourceKey, Long dimId, String dimEntity,
        String includeSub, Long creator, Map<String, String> oriDataRule, Map<String, String> curDataRule,
        List<Object[]> addUserDataRuleDetailList, List<Object[]> delUserDataRuleDetailList,
        List<Object[]> addUserBdDataRuleDetailList, List<Object[]> delUserBdDataRuleDetailList,
        Set<String> influenceEntity) {

        // 处理数据规则
        String oriDimDataRuleStr = oriDataRule.get(sourceKey);
        if (StringUtils.isNotEmpty(oriDimDataRuleStr)) {
            Set<String> oriDataRuleSettingSet = new HashSet<>(50);
            Set<String> oriBdDataRuleSettingSet = new HashSet<>(50);
            // One builder reused for every flattened string and cleared after each add.
            StringBuilder permSetting = new StringBuilder();
            Map<String, Map<String, Map<String, String>>> oriDimDataRule = SerializationUtils.fromJsonString(
                    oriDimDataRuleStr, Map.class);

            for (Map.Entry<String, Map<String, Map<String, String>>> nodeEntryInfo : oriDimDataRule.entrySet()) {

                String nodeId = nodeEntryInfo.getKey();
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                String appId = nodeInfoArr[0];
                String entityNum = nodeInfoArr[1];

                Map<String, Map<String, String>> oriNodeSetting = nodeEntryInfo.getValue();
                Map<String, String> oriNodeDataRule = oriNodeSetting.get("pgcache_datarule");
                if (oriNodeDataRule != null) {
                    for (Map.Entry<String, String> dataRuleEntry : oriNodeDataRule.entrySet()) {
                        String permItemId = dataRuleEntry.getKey();
                        String dataRuleId = dataRuleEntry.getValue();
                        permSetting.append(appId).append("|").append(entityNum).append("|").append(permItemId).append("|")
                                .append(dataRuleId);
                        oriDataRuleSettingSet.add(permSetting.toString());
                        permSetting.setLength(0);
                    }
                }
                Map<String, String> oriNodeBdDataRule = oriNodeSetting.get("pgcache_bddatarule");
                if (oriNodeBdDataRule != null) {
                    for (String bdDataRule : oriNodeBdDataRule.values()) {
                        permSetting.append(appId).append("|").append(entityNum).append("|").append(bdDataRule);
                        oriBdDataRuleSettingSet.add(permSetting.toString());
                        permSetting.setLength(0);
                    }
                }
            }

            Set<String> curDataRuleSettingSet = new HashSet<>(50);
            Set<String> curBdDataRuleSettingSet = new HashSet<>(50);
            String curDimDataRuleStr = curDataRule.get(sourceKey);
            if (StringUtils.isNotEmpty(curDimDataRuleStr)) {
                Map<String, Map<String, Map<String, String>>> curDimDataRule = SerializationUtils.fromJsonString(
                        curDimDataRuleStr, Map.class);
                for (Map.Entry<String, Map<String, Map<String, String>>> nodeEntryInfo : curDimDataRule.entrySet()) {

                    String nodeId = nodeEntryInfo.getKey();
                    String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                    String appId = nodeInfoArr[0];
                    String entityNum = nodeInfoArr[1];
                    Map<String, Map<String, String>> curNodeSetting = nodeEntryInfo.getValue();

                    Map<String, String> curNodeDataRule = curNodeSetting.get("pgcache_datarule");
                    if (curNodeDataRule != null) {
                        for (Map.Entry<String, String> dataRuleEntry : curNodeDataRule.entrySet()) {
                            String permItemId = dataRuleEntry.getKey();
                            String dataRuleId = dataRuleEntry.getValue();
                            permSetting.append(appId).append("|").append(entityNum).append("|").append(permItemId)
                                    .append("|").append(dataRuleId);
                            curDataRuleSettingSet.add(permSetting.toString());
                            permSetting.setLength(0);
                        }
                    }
                    Map<String, String> curNodeBdDataRule = curNodeSetting.get("pgcache_bddatarule");
                    if (curNodeBdDataRule != null) {
                        for (String bdDataRule : curNodeBdDataRule.values()) {
                            permSetting.append(appId).append("|").append(entityNum).append("|").append(bdDataRule);
                            curBdDataRuleSettingSet.add(permSetting.toString());
                            permSetting.setLength(0);
                        }
                    }
                }
            }

            Set<String> delDataRuleSet = Sets.difference(new HashSet<>(oriDataRuleSettingSet),
                    new HashSet<>(curDataRuleSettingSet));
            for (String permStr : delDataRuleSet) {
                String[] arr = permStr.split("\\|");
                // Delete rows {userId, app, entity, permItem, dimId, dimEntity} match
                // saveDataRule's WHERE order. The rule id is not part of the match, so when
                // "a|e|p|100" becomes "a|e|p|200" the delete clears item p and the insert adds
                // rule 200.
                delUserDataRuleDetailList.add(new Object[]{userId, arr[0], arr[1], arr[2], dimId, dimEntity});
                influenceEntity.add(arr[0] + "|" + arr[1]);
            }

            Set<String> addDataRuleSet = Sets.difference(new HashSet<>(curDataRuleSettingSet),
                    new HashSet<>(oriDataRuleSettingSet));
            for (String permStr : addDataRuleSet) {
                String[] arr = permStr.split("\\|");
                // Rule ids must parse as longs. The "fid" at index 0 and "fcreatetime" at index 9
                // are replaced in saveDataRule.
                addUserDataRuleDetailList.add(
                        new Object[]{"fid", userId, arr[0], arr[1], arr[2], Long.valueOf(arr[3]), dimId, dimEntity,
                                    includeSub, "fcreatetime", creator});
                influenceEntity.add(arr[0] + "|" + arr[1]);
            }

            Set<String> delBdDataRuleSet = Sets.difference(new HashSet<>(oriBdDataRuleSettingSet),
                    new HashSet<>(curBdDataRuleSettingSet));
            for (String permStr : delBdDataRuleSet) {
                String[] arr = permStr.split("\\|");
                delUserBdDataRuleDetailList.add(new Object[]{userId, arr[0], arr[1], arr[2], dimId, dimEntity});
                influenceEntity.add(arr[0] + "|" + arr[1]);
            }

            Set<String> addBdDataRuleSet = Sets.difference(new HashSet<>(curBdDataRuleSettingSet),
                    new HashSet<>(oriBdDataRuleSettingSet));
            for (String permStr : addBdDataRuleSet) {
                String[] arr = permStr.split("\\|");
                // Property strings split into five parts: app, entity, property key, property
                // entity and a numeric rule id; "fcreatetime" at index 10 is replaced at save
                // time.
                addUserBdDataRuleDetailList.add(
                        new Object[]{"fid", userId, arr[0], arr[1], arr[2], arr[3], Long.valueOf(arr[4]), dimId,
                                    dimEntity, includeSub, "fcreatetime", creator});
                influenceEntity.add(arr[0] + "|" + arr[1]);
            }
        }
    }

    /**
     * Queues field-permission scheme changes for one dimension. The map keys of both the
     * "pgcache_fpssensitive" and "pgcache_fps" groups go into one set of "app|entity|schemeId"
     * strings per snapshot. A scheme that moves between the two groups therefore counts as
     * unchanged. Removed strings become delete rows and added ones insert rows; the scheme id must
     * parse as a long.
     */
    private void prepareFpsData(Long userId, String sourceKey, Long dimId, String dimEntity,
                                String includeSub, Long creator, Map<String, String> oriFieldPerm,
                                Map<String, String> curFieldPerm,
                                List<Object[]> addUserFpsDetailList, List<Object[]> delUserFpsDetailList) {

        // 处理字段权限方案及字段权限标签集
        Set<String> oriFpsSettingSet = new HashSet<>(50);
        String oriDimFieldPermStr = oriFieldPerm.get(sourceKey);
        // "[]" is treated like an absent snapshot and skipped before parsing.
        if (StringUtils.isNotEmpty(oriDimFieldPermStr) && !"[]".equals(oriDimFieldPermStr)) {
            Map<String, Map<String, Map<String, String>>> dimCurFieldPerm = SerializationUtils
                    .fromJsonString(oriDimFieldPermStr, Map.class);
            if (!CollectionUtils.isEmpty(dimCurFieldPerm)) {
                for (Map.Entry<String, Map<String, Map<String, String>>> nodeDimFieldPerm : dimCurFieldPerm.entrySet()) {
                    String nodeId = nodeDimFieldPerm.getKey();
                    if (StringUtils.isEmpty(nodeId)) {
                        continue;
                    }
                    String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                    // Node ids that do not resolve to exactly an app and an entity are skipped.
                    if (null == nodeInfoArr || !Objects.equals(2, nodeInfoArr.length)) {
                        continue;
                    }

                    String appId = nodeInfoArr[0];
                    String entityNum = nodeInfoArr[1];

                    Map<String, Map<String, String>> nodeFieldPerm = nodeDimFieldPerm.getValue();
                    if(CollectionUtils.isEmpty(nodeFieldPerm)){
                        continue;
                    }
                    // 字段权限标签集
                    Map<String, String> fpTypeFieldPerm = nodeFieldPerm.get("pgcache_fpssensitive");
                    if (!CollectionUtils.isEmpty(fpTypeFieldPerm)) {
                        for (Map.Entry<String, String> one : fpTypeFieldPerm.entrySet()) {
                            String fpdIs = one.getKey();
                            oriFpsSettingSet.add(appId + "|" + entityNum + "|" + fpdIs);
                        }
                    }
                    // 普通字段权限方案
                    fpTypeFieldPerm = nodeFieldPerm.get("pgcache_fps");
                    if (!CollectionUtils.isEmpty(fpTypeFieldPerm)) {
                        for (Map.Entry<String, String> one : fpTypeFieldPerm.entrySet()) {
                            String fpdIs = one.getKey();
                            oriFpsSettingSet.add(appId + "|" + entityNum + "|" + fpdIs);
                        }
                    }
                }
            }
        }

        Set<String> curFpsSettingSet = new HashSet<>(50);
        String curDimFieldPermStr = curFieldPerm.get(sourceKey);
        if (StringUtils.isNotEmpty(curDimFieldPermStr) && !"[]".equals(curDimFieldPermStr)) {
            Map<String, Map<String, Map<String, String>>> dimCurFieldPerm = SerializationUtils
                    .fromJsonString(curDimFieldPermStr, Map.class);

            if (!CollectionUtils.isEmpty(dimCurFieldPerm)) {
                for (Map.Entry<String, Map<String, Map<String, String>>> nodeDimFieldPerm : dimCurFieldPerm.entrySet()) {
                    String nodeId = nodeDimFieldPerm.getKey();
                    if (StringUtils.isEmpty(nodeId)) {
                        continue;
                    }
                    String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);

                    if (null == nodeInfoArr || !Objects.equals(2, nodeInfoArr.length)) {
                        continue;
                    }

                    String appId = nodeInfoArr[0];
                    String entityNum = nodeInfoArr[1];
                    Map<String, Map<String, String>> nodeFieldPerm = nodeDimFieldPerm.getValue();
                    if(CollectionUtils.isEmpty(nodeFieldPerm)){
                        continue;
                    }

                    // 字段权限标签集
                    Map<String, String> fpTypeFieldPerm = nodeFieldPerm.get("pgcache_fpssensitive");
                    if (!CollectionUtils.isEmpty(fpTypeFieldPerm)) {
                        for (Map.Entry<String, String> one : fpTypeFieldPerm.entrySet()) {
                            String fpdIs = one.getKey();
                            curFpsSettingSet.add(appId + "|" + entityNum + "|" + fpdIs);
                        }
                    }

                    // 普通字段权限方案
                    fpTypeFieldPerm = nodeFieldPerm.get("pgcache_fps");
                    if (!CollectionUtils.isEmpty(fpTypeFieldPerm)) {
                        for (Map.Entry<String, String> one : fpTypeFieldPerm.entrySet()) {
                            String fpdIs = one.getKey();
                            curFpsSettingSet.add(appId + "|" + entityNum + "|" + fpdIs);
                        }
                    }

                }
            }
        }

        Set<String> delFpdSet = Sets.difference(new HashSet<>(oriFpsSettingSet), new HashSet<>(curFpsSettingSet));
        for (String permStr : delFpdSet) {
            String[] arr = permStr.split("\\|");
            // Strings that do not split into exactly three parts are skipped, as when a key itself
            // contains "|".
            if (null == arr || !Objects.equals(3, arr.length)) {
                continue;
            }
            // Row {userId, app, entity, schemeId, dimId, dimEntity}, matching the detail delete in
            // saveFps.
            delUserFpsDetailList.add(new Object[] {userId, arr[0], arr[1], Long.valueOf(arr[2]), dimId, dimEntity});
        }

        Set<String> addFpdSet = Sets.difference(new HashSet<>(curFpsSettingSet), new HashSet<>(oriFpsSettingSet));
        for (String permStr : addFpdSet) {
            String[] arr = permStr.split("\\|");
            if (null == arr || !Objects.equals(3, arr.length)) {
                continue;
            }

            // "fid" at index 0 and "fcreatetime" at index 8 are placeholders that saveFps fills
            // with a generated id and the save time.
            addUserFpsDetailList.add(new Object[] {"fid", userId, arr[0], arr[1], Long.valueOf(arr[2]),
                    dimId, dimEntity, includeSub, "fcreatetime", creator});
        }

    }

    /**
     * 记录权限日志
     */
    private void signPermLog(boolean enablePermLog, Map<String, Object> permLogMap, String itemKey,
                             DynamicObject user, IFormView view) {
        // Writes one permission log entry only when logging is on and at least one of the four
        // diff maps is non-empty. Before writing, the language and the affected user are added to
        // the map. The map is serialized to JSON with Jackson and compressed through
        // StrUtil.compress. Any exception is logged and swallowed, so a logging failure does not
        // fail the save.
        try {
            if (enablePermLog) {
                Map<String, Object> diffDimFuncMap = (Map<String, Object>) permLogMap.get("diffDimFuncMap");
                Map<String, Object> diffDimFieldMap = (Map<String, Object>) permLogMap.get("diffDimFieldMap");
                Map<String, Object> diffDimFpsMap = (Map<String, Object>) permLogMap.get("diffDimFpsMap");
                Map<String, Object> diffDrAndPrMap = (Map<String, Object>) permLogMap.get("diffDrAndPrMap");

                if (!CollectionUtils.isEmpty(diffDimFuncMap) || !CollectionUtils.isEmpty(diffDimFieldMap)
                        || !CollectionUtils.isEmpty(diffDimFpsMap) || !CollectionUtils.isEmpty(diffDrAndPrMap)) {

                    final Long userId = user.getLong("id");
                    permLogMap.put("langStr", RequestContext.get().getLang().name());
                    permLogMap.put("influenceUsers", Collections.singletonList(String.valueOf(userId)));
                    final String userName = user.getString("name");
                    final String userNumber = user.getString("number");
                    final String opbtn = ConstantsHelper.getSave();
                    userDirectSave2PermLog(itemKey, opbtn, String.valueOf(userId), userNumber, userName,
                            StrUtil.compress(new ObjectMapper().writeValueAsString(permLogMap)), view);
                }
            }
        } catch (Exception e) {
            log.warn("UserDirectAssignPermMultiTask.signPermLog error", e);
        }

    }

    /**
     * 按用户直接授权--保存--写入平台日志
     *
     * @param op                操作
     * @param opbtn             操作按钮
     * @param opItemId          操作项id
     * @param opItemNumber      操作项uniquecode
     * @param opItemName        操作项name
     * @param diffContent       差异内容（前端业务dto）
     */
    private void userDirectSave2PermLog(String op, String opbtn, String opItemId, String opItemNumber,
                                        String opItemName, String diffContent, IFormView view) {

        // Builds a single base-data log record of type PERM. App and cloud come from the current
        // form, the busi fields from the "userdirect_save" log type, and the client fields from
        // the request context. Exceptions are logged with the operation item number and not
        // rethrown.
        try {
            IDataModel iDataModel = view.getModel();
            final String formNum = iDataModel.getDataEntityType().getName();
            final String appId = AppHelper.getCurAppId(formNum, view.getFormShowParameter().getAppId());
            final String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();

            Map<String, Object> map = new HashMap<>(32);
            map.put("number", PermLogUtil.getPermLogFnumber());

            // Uses the one-argument lookup, unlike the two-argument call in prepareFucPermData; a
            // missing type leaves both busi fields empty.
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userdirect_save");
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.plugin.UserDirectAssignPermMultiTask.userDirectSave2PermLog");

            map.put("op_item_id", opItemId); //操作项id
            map.put("op_item_number", opItemNumber); //操作项code
            map.put("op_item_name", opItemName); //操作项name

            map.put("diff_content", diffContent);

            map.put("oper_id", RequestContext.get().getCurrUserId());  // 操作人id
            map.put("oper_org_id", RequestContext.get().getOrgId());  // 操作人的组织id
            map.put("client_type", RequestContext.get().getClient());  // 客户端类型
            map.put("client_ip", RequestContext.get().getLoginIP());  // IP地址
            map.put("client_name", RequestContext.get().getClient()); // 终端名称

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            log.warn("UserDirectAssignPermMultiTask.userDirectSave2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * Applies all field-scheme rows in one transaction: whole-dimension deletes, then detail
     * deletes, then include-sub updates, then inserts. Each step runs only when its list is
     * non-empty. Any failure marks the transaction for rollback and is rethrown as a
     * KDBizException carrying the original message.
     */
    private void saveFps(List<Object[]> delUserFpsList, List<Object[]> updateIncludeSubDimFps,
                         List<Object[]> addUserFpsDetailList, List<Object[]> delUserFpsDetailList){

        try (TXHandle h = TX.required()) {
            try {
                String delUserFpsSql = "DELETE FROM t_perm_userfieldscheme WHERE fuserid = ? AND fdimid = ? AND fdimtype = ?";
                if (!CollectionUtils.isEmpty(delUserFpsList)) {
                    DB.executeBatch(DBRoute.permission, delUserFpsSql, delUserFpsList);
                }

                if (!CollectionUtils.isEmpty(delUserFpsDetailList)) {
                    delUserFpsSql = "DELETE FROM t_perm_userfieldscheme WHERE fuserid = ? AND fappid = ? AND fentnum = ? AND ffieldpermschemeid = ? AND fdimid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, delUserFpsSql, delUserFpsDetailList);
                }

                if (!CollectionUtils.isEmpty(updateIncludeSubDimFps)) {
                    String updateUserFpsSql = "UPDATE t_perm_userfieldscheme SET fincludesub  = ? WHERE fuserid = ? AND fdimid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, updateUserFpsSql, updateIncludeSubDimFps);
                }

                Date now = TimeServiceHelper.now();
                if (!CollectionUtils.isEmpty(addUserFpsDetailList)) {
                    // Ids are generated only now, one per row, and written into slot 0 together
                    // with the save time in slot 8, replacing the placeholders.
                    long[] userFpsIds = DB.genLongIds("t_perm_userfieldscheme", addUserFpsDetailList.size());
                    int index = 0;
                    for (Object[] param : addUserFpsDetailList) {
                        param[0] = userFpsIds[index++];
                        param[8] = now;
                    }
                    String insertUserFpsSql = "INSERT INTO t_perm_userfieldscheme (fid, fuserid, fappid, fentnum, "
                            + "ffieldpermschemeid, fdimid, fdimtype, fincludesub, fcreatetime, "
                            + "fcreatorid) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertUserFpsSql, addUserFpsDetailList);
                }
            } catch (Exception e) {
                h.markRollback();
                log.warn("UserDirectAssignPermMultiTask.saveFps tx error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    /**
     * Same transaction pattern for data rules. Whole-dimension deletes and include-sub updates run
     * against both t_perm_userdatarule and t_perm_userdatarule_prop with the same parameter rows.
     * Detail deletes are split per table. Inserts for both tables follow, with generated ids and
     * one shared save time.
     */
    private void saveDataRule(List<Object[]> delUserDataRuleList, List<Object[]> updateIncludeSubDimDataRule,
                              List<Object[]> addUserDataRuleDetailList, List<Object[]> delUserDataRuleDetailList,
                              List<Object[]> addUserBdDataRuleDetailList, List<Object[]> delUserBdDataRuleDetailList) {
        try (TXHandle h = TX.required()) {
            try {
                String delUserDataRuleSql = "DELETE FROM t_perm_userdatarule WHERE fuserid = ? AND fdimid = ? AND fdimtype = ?";
                String delUserBdDataRuleSql = "DELETE FROM t_perm_userdatarule_prop WHERE fuserid = ? AND fdimid = ? AND fdimtype = ?";

                if (!CollectionUtils.isEmpty(delUserDataRuleList)) {
                    DB.executeBatch(DBRoute.permission, delUserDataRuleSql, delUserDataRuleList);
                    DB.executeBatch(DBRoute.permission, delUserBdDataRuleSql, delUserDataRuleList);
                }

                if (!CollectionUtils.isEmpty(delUserDataRuleDetailList)) {
                    delUserDataRuleSql = "DELETE FROM t_perm_userdatarule WHERE fuserid = ? AND fappid = ? AND fentitynum = ? AND fpermitemid = ? AND fdimid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, delUserDataRuleSql, delUserDataRuleDetailList);
                }

                if (!CollectionUtils.isEmpty(delUserBdDataRuleDetailList)) {
                    delUserBdDataRuleSql = "DELETE FROM t_perm_userdatarule_prop WHERE fuserid = ? AND fappid = ? AND fentitynum = ? AND fpropkey = ? AND fdimid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, delUserBdDataRuleSql, delUserBdDataRuleDetailList);
                }

                if (!CollectionUtils.isEmpty(updateIncludeSubDimDataRule)) {
                    String updateUserDataRuleSql = "UPDATE t_perm_userdatarule SET fisincludesub  = ? WHERE fuserid = ? AND fdimid = ? AND fdimtype = ?";
                    String updateUserBdDataRuleSql = "UPDATE t_perm_userdatarule_prop SET fisincludesub  = ? WHERE fuserid = ? AND fdimid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, updateUserDataRuleSql, updateIncludeSubDimDataRule);
                    DB.executeBatch(DBRoute.permission, updateUserBdDataRuleSql, updateIncludeSubDimDataRule);
                }
                Date now = TimeServiceHelper.now();
                if (!CollectionUtils.isEmpty(addUserDataRuleDetailList)) {
                    long[] userDataRuleIds = DB.genLongIds("t_perm_userdatarule", addUserDataRuleDetailList.size());
                    int index = 0;
                    for (Object[] param : addUserDataRuleDetailList) {
                        param[0] = userDataRuleIds[index++];
                        // Slot 9 is fcreatetime in the rule insert; the property insert has one
                        // more column before it, so its time goes to slot 10.
                        param[9] = now;
                    }
                    String insertUserDataRuleSql = "INSERT INTO t_perm_userdatarule (fid, fuserid, fappid, fentitynum, "
                            + "fpermitemid, fdataruleid, fdimid, fdimtype, fisincludesub, "
                            + "fcreatetime, fcreatorid) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertUserDataRuleSql, addUserDataRuleDetailList);
                }

                if (!CollectionUtils.isEmpty(addUserBdDataRuleDetailList)) {
                    long[] userBdDataRuleIds = DB.genLongIds("t_perm_userdatarule_prop", addUserBdDataRuleDetailList.size());
                    int index = 0;
                    for (Object[] param : addUserBdDataRuleDetailList) {
                        param[0] = userBdDataRuleIds[index++];
                        param[10] = now;
                    }
                    String insertUserBdDataRuleSql = "INSERT INTO t_perm_userdatarule_prop (fid, fuserid, fappid, fentitynum, fpropkey, fpropentnum, "
                            + "fdataruleid, fdimid, fdimtype, fisincludesub, fcreatetime, fcreatorid) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertUserBdDataRuleSql, addUserBdDataRuleDetailList);
                }
            } catch (Exception e) {
                h.markRollback();
                log.warn("UserDirectAssignPermMultiTask.saveDataRule tx error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    /**
     * Applies data-permission rows in one transaction. For each removed permission, the entries,
     * the user link and the header are deleted in that order. Then come per-entity entry deletes
     * and include-sub updates. New headers follow with status "C" and enable "1", then new user
     * links, and finally entries with generated entry ids. Failures roll back and are rethrown as
     * KDBizException.
     */
    private void saveDataPerm(List<Object[]> delDataPermList, List<Object[]> addDataPermList,
        List<Object[]> updateIncludeSubDimDataPerm, List<Object[]> addUserDataPermList,
        List<Object[]> addDataPermDetailList, List<Object[]> delDataPermDetailList) {
        try (TXHandle h = TX.required()) {
            try {
                String delFieldPermDetailSql = "DELETE FROM t_perm_datapermentry WHERE fid = ?";
                String delUserFieldPermSql = "DELETE FROM t_perm_userdataperm WHERE fdatapermid = ?";
                String delFieldPermSql = "DELETE FROM t_perm_dataperm WHERE fid = ?";
                if (!CollectionUtils.isEmpty(delDataPermList)) {
                    DB.executeBatch(DBRoute.permission, delFieldPermDetailSql, delDataPermList);
                    DB.executeBatch(DBRoute.permission, delUserFieldPermSql, delDataPermList);
                    DB.executeBatch(DBRoute.permission, delFieldPermSql, delDataPermList);
                }

                if (!CollectionUtils.isEmpty(delDataPermDetailList)) {
                    delFieldPermDetailSql = "DELETE FROM t_perm_datapermentry WHERE fid = ? "
                            + "AND fbizappid = ? AND fentitytypeid = ? ";
                    DB.executeBatch(DBRoute.permission, delFieldPermDetailSql, delDataPermDetailList);
                }

                if (!CollectionUtils.isEmpty(updateIncludeSubDimDataPerm)) {
                    String updateUserFieldPermSql = "UPDATE t_perm_userdataperm SET fisincludesuborg  = ? "
                            + "WHERE fdatapermid = ? AND fuserid = ? AND forgid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, updateUserFieldPermSql, updateIncludeSubDimDataPerm);
                }

                if (!CollectionUtils.isEmpty(addDataPermList)) {
                    String insertFieldPermSql = "INSERT INTO t_perm_dataperm "
                            + "(fid, fnumber, fstatus, fenable) "
                            + "VALUES (?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertFieldPermSql, addDataPermList);
                }

                if (!CollectionUtils.isEmpty(addUserDataPermList)) {
                    String insertFieldPermSql = "INSERT INTO t_perm_userdataperm "
                            + "(fid, fuserid, forgid, fdimtype, fisincludesuborg, fdatapermid) "
                            + "VALUES (?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertFieldPermSql, addUserDataPermList);
                }

                if (!CollectionUtils.isEmpty(addDataPermDetailList)) {
                    String[] keyArr = DB.genStringIds("t_perm_datapermentry", addDataPermDetailList.size());
                    int index = 0;
                    for (Object[] param : addDataPermDetailList) {
                        // Entry ids are generated per insert row and overwrite the "fentryid"
                        // placeholder in slot 0.
                        param[0] = keyArr[index++];
                    }
                    String insertFieldPermSql = "INSERT INTO t_perm_datapermentry (fentryid, fid, fbizappid, fentitytypeid, "
                            + "frule, fseq) "
                            + "VALUES (?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertFieldPermSql, addDataPermDetailList);
                }
            } catch (Exception e) {
                h.markRollback();
                log.warn("UserDirectAssignPermMultiTask.saveDataPerm tx error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    /**
     * Applies field-permission rows in one transaction, in the same order as saveDataPerm.
     * Whole-permission deletes go from details to link to header, followed by per-field detail
     * deletes and include-sub updates. Then new headers, links and details are inserted. Because
     * deletes precede inserts, a field whose mode changed ends with only its new row.
     */
    private void saveFieldPerm(List<Object[]> delFieldPermList, List<Object[]> addFieldPermList,
        List<Object[]> updateIncludeSubDimFieldPerm, List<Object[]> addUserFieldPermList,
        List<Object[]> addFieldPermDetailList, List<Object[]> delFieldPermDetailList) {
        try (TXHandle h = TX.required()) {
            try {
                String delFieldPermDetailSql = "DELETE FROM t_perm_fieldpermdetail WHERE fid = ?";
                String delUserFieldPermSql = "DELETE FROM t_perm_userfieldperm WHERE ffieldpermid = ?";
                String delFieldPermSql = "DELETE FROM t_perm_fieldperm WHERE fid = ?";
                if (!CollectionUtils.isEmpty(delFieldPermList)) {
                    DB.executeBatch(DBRoute.permission, delFieldPermDetailSql, delFieldPermList);
                    DB.executeBatch(DBRoute.permission, delUserFieldPermSql, delFieldPermList);
                    DB.executeBatch(DBRoute.permission, delFieldPermSql, delFieldPermList);
                }

                if (!CollectionUtils.isEmpty(delFieldPermDetailList)) {
                    delFieldPermDetailSql = "DELETE FROM t_perm_fieldpermdetail WHERE fid = ? "
                            + "AND fbizappid = ? AND fentitytypeid = ? AND ffieldname = ?";
                    DB.executeBatch(DBRoute.permission, delFieldPermDetailSql, delFieldPermDetailList);
                }

                if (!CollectionUtils.isEmpty(updateIncludeSubDimFieldPerm)) {
                    String updateUserFieldPermSql = "UPDATE t_perm_userfieldperm SET fisincludesuborg  = ? "
                            + "WHERE ffieldpermid = ? AND fuserid = ? AND forgid = ? AND fdimtype = ?";
                    DB.executeBatch(DBRoute.permission, updateUserFieldPermSql, updateIncludeSubDimFieldPerm);
                }

                if (!CollectionUtils.isEmpty(addFieldPermList)) {
                    String insertFieldPermSql = "INSERT INTO t_perm_fieldperm (fid, fnumber) "
                            + "VALUES (?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertFieldPermSql, addFieldPermList);
                }

                if (!CollectionUtils.isEmpty(addUserFieldPermList)) {
                    String insertFieldPermSql = "INSERT INTO t_perm_userfieldperm "
                            + "(fid, fuserid, forgid, fdimtype, fisincludesuborg, ffieldpermid) "
                            + "VALUES (?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertFieldPermSql, addUserFieldPermList);
                }

                if (!CollectionUtils.isEmpty(addFieldPermDetailList)) {
                    // Detail entry ids are generated at save time and written into slot 0 over the
                    // "fentryid" placeholder; fseq stays 0.
                    String[] keyArr = DB.genStringIds("t_perm_fieldpermdetail", addFieldPermDetailList.size());
                    int index = 0;
                    for (Object[] param : addFieldPermDetailList) {
                        param[0] = keyArr[index++];
                    }
                    String insertFieldPermSql = "INSERT INTO t_perm_fieldpermdetail (fentryid, fid, fbizappid, fentitytypeid, "
                            + "ffieldname, fcontrolmode, fseq) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertFieldPermSql, addFieldPermDetailList);
                }
            } catch (Exception e) {
                h.markRollback();
                log.warn("UserDirectAssignPermMultiTask.saveFieldPerm tx error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }

    /**
     * 如果被授权用户分配的直接授权的权限过多，则给前端反馈提示
     * @param view
     */
    private boolean notifyTooMuchAssignPerm(IFormView view){
        // Counts the direct permissions of the user in the "paramUserId" form parameter, or the
        // current user when it is absent. When the count exceeds
        // AssignPermConst.MAXCOUNT_ASSIGNPERM, a showMess feedback is sent, and the result tells
        // whether it was. dealMainBusi calls it after the function-permission write, so the count
        // includes the new rows.
        final String strUserId = (String) view.getFormShowParameter().getCustomParam("paramUserId");
        final Long userId = StringUtils.isEmpty(strUserId) ? RequestContext.get().getCurrUserId() : Long.valueOf(strUserId);
        final int assignPermCount = DirectAuthorizeHelper.queryDirectAssignPermSize(userId);
        if(assignPermCount > AssignPermConst.MAXCOUNT_ASSIGNPERM){
            wrapFeedBack(false, "showMess", ResManager.loadKDString("当前被授权用户分配了太多权限数据，会有较差性能体验，建议删去此处分配，换用角色授权或全功能用户。", "UserDirectAssignPermMultiTask_13", "bos-permission-formplugin", new Object[0]),
                    null, null);
            return true;
        }
        return false;
    }

    /**
     * Applies function-permission rows in one transaction. Whole-dimension deletes remove headers
     * and their details by fid. Single detail rows are deleted by entry id through a SqlBuilder IN
     * clause. Include-sub updates reach both header and details. Headers are inserted before
     * details. Failures roll back and are rethrown as KDBizException with the message.
     */
    private void saveFuncPerm2DB(List<Object[]> delDimList, List<Object[]> addDimList, List<Object[]> updateIncludeSubDim, List<Object[]> addDimPermDetailList, Set<String> delDimPermDetailEntryIdSet) {
        try (TXHandle h = TX.required()) {
            try {
                if (!CollectionUtils.isEmpty(delDimList)) {
                    String delUserPerm = "DELETE FROM t_perm_userperm WHERE fid = ? ";
                    DB.executeBatch(DBRoute.permission, delUserPerm, delDimList);
                    String delUserPermDetail = "DELETE FROM t_perm_userpermdetail WHERE fid = ? ";
                    DB.executeBatch(DBRoute.permission, delUserPermDetail, delDimList);
                }

                if (!CollectionUtils.isEmpty(delDimPermDetailEntryIdSet)) {
                    SqlBuilder sb = new SqlBuilder();
                    sb.append("DELETE FROM t_perm_userpermdetail");
                    sb.appendIn(" where fentryid ", delDimPermDetailEntryIdSet.toArray());
                    DB.execute(DBRoute.basedata, sb);
                }

                if (!CollectionUtils.isEmpty(updateIncludeSubDim)) {
                    String updateUserPerm = "UPDATE t_perm_userperm SET fisincludesuborg = ? where fid = ? ";
                    // The header update needs only {includeSub, userPermId}, so each queued row is
                    // reduced to elements 0 and 3; the detail update below uses the full row.
                    List<Object[]> collect = updateIncludeSubDim.stream().map(x -> new Object[]{x[0], x[3]}).collect(
                        Collectors.toList());
                    DB.executeBatch(DBRoute.permission, updateUserPerm, collect);

                    String updateUserPermDetail = "UPDATE t_perm_userpermdetail SET fisincludesub = ?, fmodifierid = ?, fmodifytime = ? where fid = ? ";
                    DB.executeBatch(DBRoute.permission, updateUserPermDetail, updateIncludeSubDim);
                }
                if (!CollectionUtils.isEmpty(addDimList)) {
                    String insertUserPerm = "INSERT INTO t_perm_userperm (fid, fuserid, "
                            + "fdimtype, forgid, fisincludesuborg) "
                            + "VALUES (?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertUserPerm, addDimList);
                }

                if (!CollectionUtils.isEmpty(addDimPermDetailList)) {
                    // Detail entry ids fill slot 1, which prepareFucPermData left empty.
                    String[] userPermDetailIds = DB.genStringIds("t_perm_userpermdetail", addDimPermDetailList.size());
                    int index = 0;
                    for (Object[] param : addDimPermDetailList) {
                        param[1] = userPermDetailIds[index++];
                    }

                    // fseq 0, fcontrolmode '10', fsource '1' and fbizroleid 0 are literals, so
                    // each parameter row carries exactly fourteen values for the remaining
                    // placeholders.
                    String insertUserPermDetail = "INSERT INTO t_perm_userpermdetail (fid, fentryid, fuserid, "
                            + "fdimtype, fdimid, fisincludesub, "
                            + "fbizappid, fentitytypeid, fpermitemid, fseq, "
                            + "fcontrolmode, fsource, fbizroleid, ffromtypedesc, "
                            + "fcreatorid, fcreatetime, fmodifierid, fmodifytime) "
                            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, 0, '10', '1', 0, ?, ?, ?, ?, ?) ";
                    DB.executeBatch(DBRoute.permission, insertUserPermDetail, addDimPermDetailList);
                }
            } catch (Exception e) {
                h.markRollback();
                log.warn("UserDirectAssignPermMultiTask.saveFuncPerm2DB tx error", e);
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Moves progress up one step while below target and reports a fixed saving message: 40 with
     * target 42 returns 41, while 42 stays 42.
     */
    private int dataSavingProgress(int progress, int target) {
        String desc = ResManager.loadKDString("数据存储进行中，请稍后。", "UserDirectAssignPermMultiTask_14", "bos-permission-formplugin", new Object[0]);
        if (progress < target) {
            progress++;
        }
        feedbackProgress(progress, desc, null);
        return progress;
    }

    /**
     * 给前端反馈任务执行结果
     *
     * @param success       success
     * @param msgType       消息类型 successNotice errorNotice showMess
     * @param msg           文本内容
     * @param showTime      在页面提示success文本的时间，单位为毫秒
     * @param updateDimInfo 新的PermId
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime,
                              Map<String, Map<String, String>> updateDimInfo) {
        // Packs the result into a map sent through feedbackCustomdata. showTime and updateDimInfo
        // are added only when non-null, so error feedback carries just success, msgType and msg.
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime) {
            result.put("showTime", showTime);
        }
        if (null != updateDimInfo) {
            result.put("updateDimInfo", updateDimInfo);
        }
        feedbackCustomdata(result);
    }

}
