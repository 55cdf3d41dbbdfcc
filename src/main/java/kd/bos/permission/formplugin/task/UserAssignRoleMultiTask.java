/*
 * Runs as a background task that saves one user's role assignments edited on a form page, reading
 * the view by pageId and turning three page-cache entries (deleted left-side items,
 * loaded-and-modified rows, batch-added rows) into SQL that is written to t_perm_userrole in one
 * transaction. The write work is submitted to a static pool while the task thread polls the future
 * and reports progress from 25 toward 98. When permission logging is enabled, the worker reads the
 * user's assignments before and after the save, diffs them and sends the diff to the log center.
 * After saving, it clears login-org, form and permission caches and adds licenses for users
 * gaining roles. The page learns the outcome through feedbackProgress and feedbackCustomdata.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.LogOldDataRule;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.DimUserEdit;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * 权限动态表单-用户角色分配(功能多选),背景任务类
 *
 */
public class UserAssignRoleMultiTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(UserAssignRoleMultiTask.class);
    /**
     * Static, so one pool created with a size argument of 1 is shared by every instance of this
     * task; dealMainBusi submits the whole save here and then waits on the returned future.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("UserAssignRoleMultiTask", 1);
    private static String systemTypeFormplugin = "bos-permission-formplugin";;//资源文件所属项目名称,多语言的实现要使用

    private static final String USER = "user";
    private static final String PGCACHE_NOTLOADEDBUTDEL_LEFTIDS = "pgcache_notLoadedButDel_LeftIds";//pagecache存放内存中已经被删除了的左侧IDS的key
    private static final String PGCACHE_LOADEDANDMODIFIEDDATAMAP = "pgcache_loadedAndModifiedDataMap";//pagecache存放内存中已加载（之前在角色上已经有了关联关系）的有变化的数据的Mapkey 状态是更新，新增，删除的
    /**
     * Page-cache key for a JSON map of batch-added rows: a key containing role$ lists role ids
     * after its first part and has values of the form dimType$dimId, while any other key starts
     * with a dimension type followed by dimension ids and has values whose second $-part is a role
     * id.
     */
    private static final String PGCACHE_BATCHADDDATAMAP="pgcache_batchAddDataMap";
    private static final String PGCACHE_ISLEFTDIM = "pgcache_isleftdim";
    /**
     * Parsed with the pattern yyyy-MM-dd HH:mm:ss and written as fendtime on every row inserted by
     * handleInsertParamListAndSave, so batch-added assignments get no earlier expiry.
     */
    private static final String  ENDTIMECONST="2999-12-31 23:59:59"; //默认的长期时效的结束时间
    /**
     * Scheduler entry point: reports 0%, runs the whole save through dealMainBusi, then reports
     * 98%. Any exception, including the KDBizException that dealMainBusi rethrows, is logged and
     * turned into an errorNotice feedback instead of propagating out of the task; the success
     * notice itself is sent earlier, by busiAfterSave.
     */
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "UserAssignRoleMultiTask_0", systemTypeFormplugin);
        feedbackProgress(0/* 0~100，百分比 */, desc, null);

        try {
            // Runs on the task thread and returns only after the pooled save has finished or
            // failed, so the 98% report below follows the save.
            dealMainBusi(params);
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载。", "UserAssignRoleMultiTask_1", systemTypeFormplugin);
            feedbackProgress(98, desc, null);
        } catch (Exception e) {
            log.warn("UserAssignRoleMultiTask.execute error", e);
            wrapFeedBack(false, "errorNotice"/*notice/errorNotice*/,
                    String.format(ResManager.loadKDString("保存失败或终止操作:%1$s", "UserAssignRoleMultiTask_2", systemTypeFormplugin), e.getMessage()), null);
        }
    }

    /**
     * 在已经分配的界面点击保存后的处理逻辑：
     * 解析页面缓存中未加载但已删除的数据、已加载并修改的数据，然后在线程池中执行保存：
     * 先删除未加载但已删除的数据，再对已加载的数据做插入、更新、删除，最后保存批量添加的数据（数据库中已有的不再插入）。
     * 保存后清理缓存、添加许可并记录操作日志。
     *
     * @param params 任务传递过来的参数
     */
    private void dealMainBusi(Map<String, Object> params) {
        try {
            // All edits live on the form view found by pageId in the current session: its model
            // supplies the selected user and its page cache supplies every pending change.
            String pageId = (String)params.get("pageId");
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            IDataModel dataModel = view.getModel();
            DynamicObject user = (DynamicObject) dataModel.getValue(USER);
            // With no user selected nothing is written and an errorNotice is sent; this method
            // then returns normally, so execute still reports 98%.
            if (null == user) {
                wrapFeedBack(false, "errorNotice"/*notice/errorNotice*/,
                        ResManager.loadKDString("请选择用户", "UserAssignRoleMultiTask_3", systemTypeFormplugin), null);
                return;
            }
            String userId = user.getString("id");//选中的用户id
            String desc = ResManager.loadKDString("界面数据获取完毕，准备进行解析。", "UserAssignRoleMultiTask_4", systemTypeFormplugin);
            feedbackProgress(5, desc, null);

            // Both parse steps run on the task thread before any write; each returns a map of SQL
            // text and parameter lists plus the sets dimTypeForlogSet, dimIdForlogSet and
            // roleIdForlogSet naming what was touched.
            Map<String, Object> notLoadedButDelDataParamMap = getNotLoadedButDelDataParam(userId, view, pageId);
            desc = ResManager.loadKDString("界面信息解析中。", "UserAssignRoleMultiTask_5", systemTypeFormplugin);
            feedbackProgress(15, desc, null);

            Map<String, Object> loadedAndModifiedDataParamMap = getLoadedAndModifiedDataParam(userId, view, pageId);
            desc = ResManager.loadKDString("界面信息解析中。", "UserAssignRoleMultiTask_5", systemTypeFormplugin);
            feedbackProgress(25, desc, null);

            //收集批量添加数据涉及的维度类型、维度ID和角色ID,用于操作日志
            Set<String> dimType4log = new HashSet<>(8);
            Set<Long> dimId4log =  new HashSet<>(8);
            Set<String> roleId4log = new HashSet<>(8);
            // The batch-add map is parsed here only when logging is enabled, because these sets
            // serve only to widen the before/after snapshot query; the rows themselves are saved
            // later by saveBatchAddData, which parses the same cache entry again.
            if(PermCommonUtil.isEnablePermLog()){
                String jsonMap = view.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
                if(null == jsonMap || StringUtils.isEmpty(jsonMap)){
                    //會有空的情況嗎
                }else{
                    Map<String, List<String>> batchAddDataMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(jsonMap, Map.class);
                    if(null == batchAddDataMap || batchAddDataMap.isEmpty()){
                        //会有空的情况吗
                    }else{
                        Set<String> keySet = batchAddDataMap.keySet();
                        for(String key : keySet){
                            // Matching is by contains. Example: key role$11$12 adds 11 and 12 to
                            // roleId4log and skips index 0; key T$100$200 adds T to dimType4log
                            // and 100 and 200 to dimId4log.
                            if(key.contains("role$")){
                                String[] roleSplit = key.split("\\$");
                                // A key made only of $ characters splits to an empty array and is
                                // skipped; a non-numeric dimension id throws in Long.valueOf and
                                // ends in the outer catch.
                                if (roleSplit.length == 0) {
                                    continue;
                                }
                                for(int i = 1; i < roleSplit.length; i++){
                                    String roleId = roleSplit[i];
                                    roleId4log.add(roleId);//角色维度。要保存日志的
                                }
                            }else{
                                String[] dimSplit = key.split("\\$");
                                if (dimSplit.length == 0) {
                                    continue;
                                }
                                String dimType = dimSplit[0];
                                dimType4log.add(dimType);
                                for(int i = 1; i<dimSplit.length; i++){
                                    Long dimId = Long.valueOf(dimSplit[i]);
                                    dimId4log.add(dimId);
                                }
                            }
                        }
                    }
                }
            }
            // The stop check sits after parsing and before the save is submitted, the last point
            // at which nothing has been written to the database.
            if(isStop()){
                stop();
            }
            // The callable captures both parameter maps, the batch-add sets and userId, so all of
            // them must be fully built before this submit.
            Future<Object> saveDataFuture = pool.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // Merges the three sources into the sets held by the first map, mutating them,
                    // so the snapshot query covers every dimension type, dimension id and role
                    // touched by deletes, edits and batch adds.
                    Set<String> dimTypeForlogSet = (Set<String>) notLoadedButDelDataParamMap.get("dimTypeForlogSet");
                    dimTypeForlogSet.addAll((Set<String>) loadedAndModifiedDataParamMap.get("dimTypeForlogSet"));
                    dimTypeForlogSet.addAll(dimType4log);

                    Set<Long> dimIdForlogSet = (Set<Long>) notLoadedButDelDataParamMap.get("dimIdForlogSet");
                    dimIdForlogSet.addAll((Set<Long>) loadedAndModifiedDataParamMap.get("dimIdForlogSet"));
                    dimIdForlogSet.addAll(dimId4log);

                    Set<String> roleIdForlogSet = (Set<String>) notLoadedButDelDataParamMap.get("roleIdForlogSet");
                    roleIdForlogSet.addAll((Set<String>) loadedAndModifiedDataParamMap.get("roleIdForlogSet"));
                    roleIdForlogSet.addAll(roleId4log);

                    List<PermUserRole> preList = new ArrayList<>(1);
                    List<PermUserRole> afterList = new ArrayList<>(1);
                    // The before and after lists are read with identical filters around save2DB so
                    // logCompareMutiThread compares like with like; with logging off both lists
                    // are passed empty.
                    if(PermCommonUtil.isEnablePermLog()){
                        //大事务
                        preList = OrgUserHelper.getPURList(roleIdForlogSet, null, Sets.newHashSet(Long.valueOf(userId)), dimIdForlogSet, dimTypeForlogSet, false);
                        save2DB(notLoadedButDelDataParamMap, loadedAndModifiedDataParamMap, pageId);
                        afterList = OrgUserHelper.getPURList(roleIdForlogSet, null, Sets.newHashSet(Long.valueOf(userId)), dimIdForlogSet, dimTypeForlogSet, false);
                    }else{
                        save2DB(notLoadedButDelDataParamMap, loadedAndModifiedDataParamMap, pageId);
                    }
                    Map<String, Object> diffMap = PermUserRole.logCompareMutiThread(preList, afterList);
                    // Returning 1 is the success value that cycle2GetDataSaveProgress waits for;
                    // an exception here surfaces through the future instead.
                    busiAfterSave(userId, diffMap, params);
                    return 1;
                }
            });

            // Blocks until the worker finishes, advancing the shown progress from 25 toward 98
            // while it waits.
            cycle2GetDataSaveProgress(25, saveDataFuture, 98);
        } catch (Exception e) {
            log.warn("UserAssignRoleMultiTask.dealMainBusi error", e);
            // Any failure, including an ExecutionException raised from the worker through the
            // future, is logged and rethrown as a KDBizException with the original message, which
            // execute turns into an errorNotice.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * 保存2DB成功后的业务处理逻辑：清理缓存、添加许可、记录操作日志，并反馈保存成功
     * @param userId
     * @param diffPURMap
     * @param params
     */
    private void busiAfterSave(String userId, Map<String, Object> diffPURMap, Map<String, Object> params) throws Exception {
        // 清除登录用户信息
        List<Long> changedUserIdList = Lists.newArrayList(Long.valueOf(userId));
        //需要添加许可的用户
        Set<Long> lisenceUserIdSet = new HashSet<>(1);
        //操作日志需要记录的角色IDS，更新的角色
        List<PermUserRole> delList = new LinkedList<>();
        List<PermUserRole> addList = new LinkedList<>();
        Set<String> roleIds = new HashSet<>(8);
        // The diff is read through its del and add keys: roles from both sides are collected for
        // cache and license work, but only users from the add side are marked for a license.
        if (!CollectionUtils.isEmpty(diffPURMap)) {
            delList = ((List<PermUserRole>) diffPURMap.get("del"));
            addList = ((List<PermUserRole>) diffPURMap.get("add"));
            if (null != addList && !addList.isEmpty()) {
                for (PermUserRole permUserRole : addList) {
                    roleIds.add(permUserRole.getFroleid());
                    lisenceUserIdSet.add(permUserRole.getFuserid());
                }
            }
            if (null != delList && !delList.isEmpty()) {
                for (PermUserRole permUserRole : delList) {
                    roleIds.add(permUserRole.getFroleid());
                }
            }
        }
        // changedUserIdList holds just the edited user, so the login-org cache is cleared for that
        // user on every save that reaches this point.
        if (!CollectionUtils.isEmpty(changedUserIdList)) {
            UserHasPermOrgCache.clearUserLoginOrgs(changedUserIdList);
            List<Map<String, String>> appEntityAllList = new ArrayList<>(16);
            if(!CollectionUtils.isEmpty(roleIds)){
                String langStr = RequestContext.get().getLang().name();
                //收集变更角色涉及的应用和实体
                Set<String> appEntityAllSet = new HashSet<>(16);
                // The app/entity pairs come from the old data-rule helper or the new one depending
                // on the mode enabled; either way each entry is later split on its first | into
                // app id and entity id.
                if (PermCommonUtil.hasEnableOldDataRule()) {
                    //老的数据权限处理逻辑
                    for (String roleId : roleIds) {
                        List<LogOldDataRule> oldDataRuleList = PermRoleLogHelper.getOldDataRuleList(roleId, langStr);
                        for (LogOldDataRule oldDataRule : oldDataRuleList) {
                            appEntityAllSet.add(oldDataRule.getAppId() + "|" + oldDataRule.getEntityId());
                        }
                    }
                } else {
                    for (String roleId : roleIds) {
                        //新版数据权限处理逻辑
                        LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, langStr);
                        appEntityAllSet.addAll(newDataRule.getNewDRAppEntitySet());
                    }
                }
                if (!CollectionUtils.isEmpty(appEntityAllSet)) {
                    // Each pair becomes a one-entry map from app id to entity id; the split limit
                    // of 2 keeps any further | inside the entity part, so A|B|C becomes {A: B|C}.
                    appEntityAllList = appEntityAllSet.stream().map(x -> {
                        String[] split = x.split("\\|", 2);
                        Map<String, String> map = new HashMap<>(2);
                        map.put(split[0], split[1]);
                        return map;
                    }).collect(Collectors.toList());
                    // 清缓存
                    PermCommonUtil.cancelShowForm(changedUserIdList, appEntityAllList, false);
                }
            }
        }

        //按角色涉及的应用和实体为新增分配的用户添加许可
        Map<String, List<String>> appEntityMap = PermissionServiceHelper.getAppEntityByRoleSet(roleIds);
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(lisenceUserIdSet), appEntityMap);

        //日志中心日志添加
        if(PermCommonUtil.isEnablePermLog() && !CollectionUtils.isEmpty(diffPURMap)
                && (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList) )){
            //这个map里放置的时候操作日志前端页面需要解析的一些key
            Map<String, Object> logMap = new HashMap<>(2);
            logMap.put("langStr", RequestContext.get().getLang().name());
            logMap.put("diffPURMap", CollectionUtils.isEmpty(diffPURMap) ? new HashMap<>(1) : diffPURMap);
            String opbtn = ConstantsHelper.getSave();
            this.userAssignCommRoleMulti2PermLog("baritem_save"/*保存*/,
                    opbtn,
                    StrUtil.compress(new ObjectMapper().writeValueAsString(logMap)),
                    params);
        }

        // All permission caches are cleared last, after licensing and logging, and only then is
        // the success notice sent with a showTime of 3000; an exception before this skips the
        // notice and surfaces through the future.
        PermissionServiceHelper.clearAllCache();
        wrapFeedBack(true, "successNotice"/*notice/errorNotice*/,
                ResManager.loadKDString("保存成功。", "UserAssignRoleMultiTask_6", systemTypeFormplugin), 3000);
    }

    /**
     * Builds one permission log record from the task params (operator, operator org, client info,
     * edited user, app and form) and posts it to the log center. oper_id and oper_org_id must be
     * present with values whose toString parses as a long, and appId must resolve in
     * AppMetadataCache; any exception is only logged with the user number, so a logging failure
     * does not fail a save already written.
     */
    private void userAssignCommRoleMulti2PermLog(String op,
                                                 String opbtnName,
                                                 String compressStr,
                                                 Map<String, Object> params){
        // Read before the try so the catch block can include the user number in its warning.
        String opItemNumber = (String)params.get("userNumber");
        try {
            String opItemId = (String)params.get("userId");
            String opItemName = (String)params.get("userName");
            String appId = (String)params.get("appId");
            String formNum = (String) params.get("formNum");
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            String pageId = (String)params.get("pageId");
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            Boolean.parseBoolean(view.getPageCache().get(PGCACHE_ISLEFTDIM));
            Map<String, Object> map = new HashMap<>(20);
            map.put("number", PermLogUtil.getPermLogFnumber());
            // busi_from and busi_type fall back to empty strings when no business type is found
            // under userassignrole_save.
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userassignrole_save");
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity",formNum);
            map.put("op", op);
            map.put("opbtn", opbtnName);
            //服务接口的方法
            map.put("interface_method", "kd.bos.permission.formplugin.task.UserAssignRoleMultiTask.userAssignCommRoleMulti2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("diff_content", compressStr);
            map.put("oper_id", Long.parseLong(params.get("oper_id").toString()));
            map.put("oper_org_id", Long.parseLong(params.get("oper_org_id").toString()));
            map.put("oper_time", TimeServiceHelper.now());
            map.put("client_type", params.get("client_type"));
            map.put("client_ip", params.get("client_ip"));
            map.put("client_name", params.get("client_name"));
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        }catch(Exception e){
            log.warn("UserAssignRoleMultiTask.userAssignCommRoleMulti2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * Applies all parsed changes inside one required transaction in a fixed order: deletes of
     * removed left-side items (the role statement, then the fid list), then inserts, updates and
     * deletes of loaded rows, then batch adds. Batch adds come last so their existence check runs
     * after the other writes. Any exception marks the transaction for rollback and is rethrown as
     * KDBizException; the handle is closed in the finally block.
     */
    private static void save2DB(Map<String, Object> notLoadedButDelDataParamMap, Map<String, Object> loadedAndModifiedDataParamMap, String pageId) {
        TXHandle txHandle = TX.required();
        try {
            List<Object[]> notLoadedButDelDataParamList = (List<Object[]>) notLoadedButDelDataParamMap.get("deleteParamList");
            // deleteSql is set together with a non-empty list, so checking the list keeps the
            // empty default statement from being executed.
            if (!notLoadedButDelDataParamList.isEmpty()) {
                String notLoadedButDelDataSql = (String) notLoadedButDelDataParamMap.get("deleteSql");
                DB.executeBatch(DBRoute.permission, notLoadedButDelDataSql, notLoadedButDelDataParamList);
            }
            if(null != notLoadedButDelDataParamMap.get("deleteSqlBuilder")){
                //(删除in语句可能超过1000的情况，所以将ids放在内存然后应用sqlBuilder拼接sql执行)
                DB.execute(DBRoute.permission, (SqlBuilder)notLoadedButDelDataParamMap.get("deleteSqlBuilder"));
            }

            List<Object[]> insertParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get("insertParamList");
            if (!insertParamList.isEmpty()) {
                String insertSql = (String) loadedAndModifiedDataParamMap.get("insertSql");
                DB.executeBatch(DBRoute.permission, insertSql, insertParamList);
            }

            List<Object[]> updateParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get("updateParamList");
            if (!updateParamList.isEmpty()) {
                String updateSql = (String) loadedAndModifiedDataParamMap.get("updateSql");
                DB.executeBatch(DBRoute.permission, updateSql, updateParamList);
            }

            List<Object[]> deleteParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get("deleteParamList");
            if (!deleteParamList.isEmpty()) {
                String deleteSql = (String) loadedAndModifiedDataParamMap.get("deleteSql");
                DB.executeBatch(DBRoute.permission, deleteSql, deleteParamList);
            }

            //保存在添加界面上的操作数据到数据库中,这块逻辑也是当点击保存的时候再处理落表
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            IDataModel dataModel = view.getModel();
            DynamicObject user = (DynamicObject) dataModel.getValue(USER);
            String userId = user.getString("id");
            saveBatchAddData(userId, view);
        } catch (Exception e) {
            txHandle.markRollback();
            log.warn("UserAssignRoleMultiTask.save2DB error", e);
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        } finally {
            if (txHandle != null) {
                txHandle.close();
            }
        }
    }

    /**
     * 处理在界面添加的数据中用户最终选择的在角色上分配的数据，数据库中没有的才会插入
     * @param userId
     * @param view
     */
    private static void saveBatchAddData(String userId, IFormView view) {
        String jsonMap = view.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
        if(null == jsonMap || StringUtils.isEmpty(jsonMap)){
            //會有空的情況嗎
        }else{
            Map<String, List<String>> batchAddDataMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(jsonMap, Map.class);
            if(null == batchAddDataMap || batchAddDataMap.isEmpty()){
                //会有空的情况吗
            }else{
                // Entries with a null or empty value list are skipped; role-keyed entries go to
                // saveRoleLeft and all others to saveRoleRight.
                for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
                    String key = entry.getKey();
                    List<String> value = entry.getValue();
                    if(null == value || value.isEmpty()){
                        continue;
                    }
                    if(key.contains("role$")){
                        //左侧添加
                        saveRoleLeft(userId, key, value);
                    }else{
                        //右侧添加
                        saveRoleRight(userId, key, value);
                    }
                }
            }
        }
    }
    /**
     * 右侧添加的情况，如何保存
     * @param userId
     * @param key
     * @param value
     */
    private static void saveRoleRight(String userId, String key, List<String> value){
        String[] dimSplit = key.split("\\$");
        if(dimSplit.length == 0){
            //會有空的情況嗎
            return;
        }
        // Builds candidate strings dimType$dimId$roleId from every dimension id in the key crossed
        // with every role in value, asks the database which ones this user already has, and
        // inserts only the difference. Example: key T$1$2 with values [x$r1, x$r2] gives T$1$r1,
        // T$1$r2, T$2$r1 and T$2$r2.
        Set<String> queryDBDimTypeSet = new HashSet<>(8);
        Set<Long> queryDBDimIdSet = new HashSet<>(8);
        Set<String> queryDBRoleIdSet = new HashSet<>(8);
        Set<String> dimRoleStrSet = new HashSet<>(8);

        String dimType = dimSplit[0];
        queryDBDimTypeSet.add(dimType);
        for(int i = 1; i < dimSplit.length; i++){
            //当存储的数据超过向SQL查询时候的阈值，需要先执行一次查询sql进行分批处理。(防止在数据库in操作上报错)
            if(dimRoleStrSet.size() > 1000000){
                Set<String> dbDimRoleStrSet = OrgUserHelper.getDimUserStrSet(queryDBRoleIdSet, queryDBDimTypeSet, queryDBDimIdSet, Sets.newHashSet(Long.valueOf(userId)), true);
                Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);
                handleInsertParamListAndSave(userId, dbNotExistsDimUserSet);
                //执行完一次sql就需要清空各个容器，为下次装载做准备
                dimRoleStrSet.clear();
                queryDBDimIdSet.clear();
                queryDBRoleIdSet.clear();
            }
            Long dimId = Long.valueOf(dimSplit[i]);
            queryDBDimIdSet.add(dimId);
            for(String v: value){
                // The role id is the second $-part of each value; a value without $ throws here,
                // which makes save2DB roll back.
                String roleId = v.split("\\$")[1];
                queryDBRoleIdSet.add(roleId);
                dimRoleStrSet.add(dimType+"$"+dimId+"$"+roleId);
            }
        }

        // Final check and insert for whatever remains after the last flush, including the whole
        // set when no flush happened.
        Set<String> dbDimRoleStrSet = OrgUserHelper.getDimUserStrSet(queryDBRoleIdSet, queryDBDimTypeSet, queryDBDimIdSet, Sets.newHashSet(Long.valueOf(userId)), true);
        Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);
        handleInsertParamListAndSave(userId, dbNotExistsDimUserSet);
    }
    /**
     * 左侧添加维度，（实际选择的角色）显示到右侧的保存
     * @param userId
     */
    private static void saveRoleLeft(String userId, String key, List<String> value){
        String[] roleSplit = key.split("\\$");
        if (roleSplit.length == 0) {
            //會有空的情況嗎
            return;
        }
        // Counterpart of saveRoleRight for role-keyed entries: each role id after index 0 is
        // crossed with every dimType$dimId value to give dimType$dimId$roleId strings. Example:
        // key role$r1 with value [T$5] gives T$5$r1 and queries type T, id 5 and role r1.
        Set<String> queryDBDimTypeSet = new HashSet<>(8);
        Set<Long> queryDBDimIdSet = new HashSet<>(8);
        Set<String> queryDBRoleIdSet = new HashSet<>(8);
        Set<String> dimRoleStrSet = new HashSet<>(8);

        for(int i = 1; i < roleSplit.length; i++){
            // Same flush rule as saveRoleRight; the type set is not cleared here, which only
            // widens the existence query since the difference is taken against the candidate set.
            if(dimRoleStrSet.size() > 1000000){
                Set<String> dbDimRoleStrSet = OrgUserHelper.getDimUserStrSet(queryDBRoleIdSet, queryDBDimTypeSet, queryDBDimIdSet, Sets.newHashSet(Long.valueOf(userId)), true);
                Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);
                handleInsertParamListAndSave(userId, dbNotExistsDimUserSet);

                dimRoleStrSet.clear();
                queryDBDimIdSet.clear();
                queryDBRoleIdSet.clear();
            }
            String roleId = roleSplit[i];
            queryDBRoleIdSet.add(roleId);

            for (String v: value){
                dimRoleStrSet.add(v+"$"+roleId);
                String[] split = v.split("\\$");
                queryDBDimTypeSet.add(split[0]);
                queryDBDimIdSet.add(Long.valueOf(split[1]));
            }
        }

        Set<String> dbDimRoleStrSet = OrgUserHelper.getDimUserStrSet(queryDBRoleIdSet, queryDBDimTypeSet, queryDBDimIdSet, Sets.newHashSet(Long.valueOf(userId)), true);
        Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimRoleStrSet, dbDimRoleStrSet);
        handleInsertParamListAndSave(userId, dbNotExistsDimUserSet);
    }

    /**
     * 封装插入的参数集合插入给定用户这些RoleDimType
     * @param userId
     * @param dbNotExistsDimUserSet
     */
    private static void handleInsertParamListAndSave(String userId, Sets.SetView<String> dbNotExistsDimUserSet){
        // Sets.difference is a live view, so size() and the loop below each walk the candidate set
        // and test membership in the database set.
        int size = dbNotExistsDimUserSet.size();
        if(size == 0){
            //会有空的情况吗
            return;
        }
        //生成对应数量的新ID
        String[] ids = DB.genStringIds("t_perm_userrole", size);
        Date defalueEndTime = DateUtil.toDate(ENDTIMECONST, "yyyy-MM-dd HH:mm:ss");//默认的长期有效的结束时间
        // One generated id per candidate, consumed in iteration order through index, so index
        // stays below size as long as genStringIds returns size ids.
        int index = 0;
        List<Object[]> insertParamList = new ArrayList<>(size);

        // Business type description, operator and timestamp are read once so every row in this
        // batch shares them; fromtypedesc is empty when no business type is found.
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userassignrole_save", false);
        String fromtypedesc = null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc();
        long currUserId = RequestContext.get().getCurrUserId();
        Date curTime =  new Date();

        for(String dimUser :  dbNotExistsDimUserSet){
            // Each string is dimType$dimId$roleId: part 0 goes to fdimtype, part 1 is parsed as a
            // long for forgid and part 2 goes to froleid. Example: T$5$r1 inserts forgid 5,
            // froleid r1 and fdimtype T.
            String[] split = dimUser.split("\\$");
            long dimId = Long.parseLong(split[1]);
            String roleId = split[2];
            // Values follow the column order of batchAddInsertSql; fsource is the char '2' as in
            // getLoadedAndModifiedDataParam, while fisincludesuborg and fstarttime are not set by
            // this insert.
            insertParamList.add(new Object[]{
                    ids[index++],
                    dimId,
                    Long.valueOf(userId),
                    roleId,
                    '2',//用户分配的角色
                    split[0],
                    defalueEndTime,//默认
                    fromtypedesc,
                    currUserId,
                    curTime,
                    currUserId,
                    curTime
            });
        }
        if(null == insertParamList || insertParamList.isEmpty()){
            //会有空的情况吗
            return;
        }
        String batchAddInsertSql = "insert into t_perm_userrole(fid, forgid, fuserid, froleid,fsource, fdimtype,fendtime, ffromtypedesc, fcreaterfield, fcreatedatefield, fmodifierfield, fmodifydatefield) values (?,?,?,?,?,?,?,?,?,?,?,?)";
        DB.executeBatch(DBRoute.permission, batchAddInsertSql, insertParamList);
    }

    /**
     * Turns the edited rows cached on the page into insert, update and delete parameter lists for
     * save2DB and records every touched dimension type, id and role for the log snapshot. The map
     * always holds all SQL strings and lists, empty when nothing was edited, because save2DB calls
     * isEmpty on each list without a null check.
     */
    private Map<String, Object> getLoadedAndModifiedDataParam(String userId, IFormView view, String pageId) {
        Set<String> dimTypeForlogSet = new HashSet<>(8);
        Set<Long> dimIdForlogSet = new HashSet<>(8);
        Set<String> roleIdForlogSet = new HashSet<>(8);
        Map<String, Object> map = new HashMap<>(8);
        map.put("dimTypeForlogSet", dimTypeForlogSet);
        map.put("dimIdForlogSet", dimIdForlogSet);
        map.put("roleIdForlogSet", roleIdForlogSet);

        // Unlike the batch-add insert, this one sets fisincludesuborg and fstarttime; the
        // parameter arrays built below must keep this column order.
        StringBuilder insertSql = new StringBuilder(
                "insert into t_perm_userrole(fid, forgid, fuserid, froleid, fisincludesuborg, fsource, fdimtype, fstarttime, fendtime, ffromtypedesc, fcreaterfield, fcreatedatefield, fmodifierfield, fmodifydatefield) ")
                .append("values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)")
                        ;
        map.put("insertSql", insertSql.toString());
        map.put("insertParamList", new ArrayList<>(1));
        // Updates and deletes match a row by role, dimension id, dimension type and user, so that
        // combination is what identifies the user's assignment being changed.
        StringBuilder updateSql = new StringBuilder(
                "update t_perm_userrole set fisincludesuborg = ? , fstarttime = ? , fendtime = ? , ffromtypedesc = ?, fmodifierfield = ?, fmodifydatefield = ? ")
                .append(" where froleid = ? and forgid = ? and fdimtype = ? and fuserid = ? ")
                ;
        map.put("updateSql", updateSql.toString());
        map.put("updateParamList", new ArrayList<>(1));
        StringBuilder deleteSql = new StringBuilder("delete from t_perm_userrole where froleid = ? and forgid = ? and fdimtype = ? and fuserid = ? ");
        map.put("deleteSql", deleteSql.toString());
        map.put("deleteParamList", new ArrayList<>(1));

        // Each cache value is a JSON list of DimUserEdit; the keys are ignored and empty values
        // skipped.
        Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap(view);
        Collection<String> values = loadedAndModifiedDataMap.values();
        if (!values.isEmpty()) {
            List<DimUserEdit> dimUserEdits = new ArrayList<>(10);
            for (String value : values) {
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                List<DimUserEdit> list = SerializationUtils.fromJsonStringToList(value, DimUserEdit.class);
                dimUserEdits.addAll(list);
            }
            int size = dimUserEdits.size();
            // One id is generated per edit although only INSERT edits consume one, so ids[index++]
            // cannot run past the array.
            String[] ids = DB.genStringIds("t_perm_userrole", size);
            int index = 0;
            List<Object[]> insertParamList = new ArrayList<>(size);
            List<Object[]> updateParamList = new ArrayList<>(size);
            List<Object[]> deleteParamList = new ArrayList<>(size);

            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userassignrole_save", false);
            String fromtypedesc = null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc();
            long currUserId = RequestContext.get().getCurrUserId();
            Date curTime =  new Date();

            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                Long dimId = dimUserEdit.getDimId();
                String roleId = dimUserEdit.getRoleId();
                Boolean includeSub = dimUserEdit.getIncludeSub();
                String dimType = dimUserEdit.getDimType();
                Date startTime = dimUserEdit.getStartTime();
                Date endTime = dimUserEdit.getEndTime();
                // Edits with any other status produce no SQL but are still added to the log sets
                // below.
                if (DimUserEdit.DataStatus.INSERT.equals(dataStatus)) {
                    insertParamList.add(new Object[]{
                            ids[index++],
                            dimId,
                            Long.valueOf(userId),
                            roleId,
                            includeSub,
                            '2',//用户分配的角色
                            dimType,
                            startTime,
                            endTime,
                            fromtypedesc,
                            currUserId,
                            curTime,
                            currUserId,
                            curTime
                    });
                } else if (DimUserEdit.DataStatus.UPDATE.equals(dataStatus)) {
                    // Six SET values first, then the four WHERE values, matching the placeholder
                    // order of updateSql.
                    updateParamList.add(new Object[]{
                            includeSub,
                            startTime,
                            endTime,
                            fromtypedesc,
                            currUserId,
                            curTime,
                            roleId,
                            dimId,
                            dimType,
                            Long.valueOf(userId)
                    });
                } else if (DimUserEdit.DataStatus.DELETE.equals(dataStatus)) {
                    deleteParamList.add(new Object[]{
                            roleId,
                            dimId,
                            dimType,
                            Long.valueOf(userId)
                    });
                }

                dimTypeForlogSet.add(dimType);
                dimIdForlogSet.add(dimId);
                roleIdForlogSet.add(roleId);
            }
            map.put("insertParamList", insertParamList);
            map.put("updateParamList", updateParamList);
            map.put("deleteParamList", deleteParamList);
        }

        return map;
    }

    /**
     * Returns the JSON map stored under the loaded-and-modified key; when it is missing or empty,
     * an empty JSON map is written to the page cache and a new empty map returned, so the first
     * read seeds the cache.
     */
    private Map<String, String> getLoadedAndModifiedDataMap(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String json = pageCache.get(PGCACHE_LOADEDANDMODIFIEDDATAMAP);
        if (StringUtils.isEmpty(json)) {
            Map<String, String> map = new HashMap<>(8);
            pageCache.put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils.toJsonString(map));
            return map;
        }

        return SerializationUtils.fromJsonString(json, Map.class);
    }

    /**
     * Builds the deletes for items removed from the left list whose rows were never loaded.
     * Entries are dimType$dimId or role$roleId: dimension entries become a delete by fid through a
     * SqlBuilder, role entries become one delete of this user's rows for those roles. When nothing
     * was removed it returns at once with empty deleteSql and list and no deleteSqlBuilder.
     */
    private Map<String, Object> getNotLoadedButDelDataParam(String userId, IFormView view, String pageId) {
        Set<String> dimTypeForlogSet = new HashSet<>(8);
        Set<Long> dimIdForlogSet = new HashSet<>(8);
        Set<String> roleIdForlogSet = new HashSet<>(8);
        Map<String, Object> map = new HashMap<>(8);
        map.put("deleteSql", "");
        map.put("deleteParamList", new ArrayList<>(1));
        map.put("dimTypeForlogSet", dimTypeForlogSet);
        map.put("dimIdForlogSet", dimIdForlogSet);
        map.put("roleIdForlogSet", roleIdForlogSet);

        String delDimIds = view.getPageCache().get(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS);
        // "[]" is the serialized empty list and is treated the same as a missing entry.
        if (StringUtils.isEmpty(delDimIds) || Objects.equals("[]", delDimIds)) {
            return map;
        }
        //每项格式为 维度类型$维度ID，角色为 role$角色ID
        List<String> delLeftIdsList = (List<String>) SerializationUtils.fromJsonString(delDimIds, List.class);
        List<Object[]> deleteParamList = new ArrayList<>(delLeftIdsList.size());
        Set<String> delDimInfoStrSet = new HashSet<>(delLeftIdsList.size());
        for (String delLeftIds : delLeftIdsList) {
            String[] split = delLeftIds.split("\\$");
            // Example: ["role$r1", "T$5"] puts r1 in the role set, T in the type set, 5 in the id
            // set and T5 in delDimInfoStrSet.
            if ("role".equals(split[0])) {
                roleIdForlogSet.add(split[1]);
                continue;
            }
            String dimType = split[0];
            Long dimId = Long.valueOf(split[1]);
            dimTypeForlogSet.add(dimType);
            dimIdForlogSet.add(dimId);
            // Type and id are joined without a separator so they match the CONCAT(fdimtype,forgid)
            // value returned by the query below.
            delDimInfoStrSet.add(dimType+dimId);
        }
        if(!CollectionUtils.isEmpty(delDimInfoStrSet)){
            //查询用户在这些维度上的分配,按fdimtype和forgid的组合匹配,取命中的fid
            SqlBuilder sb = new SqlBuilder();
            // Type and id are filtered by two separate IN lists, which can also match a removed
            // type paired with another removed item's id, so each row's concatenated value is
            // checked against delDimInfoStrSet before its fid is kept.
            sb.append("select CONCAT(fdimtype,forgid) as res, fid ");
            sb.append("from t_perm_userrole ");
            sb.append(" where fuserid = ?", Long.valueOf(userId));
            if(!CollectionUtils.isEmpty(dimTypeForlogSet)){
                sb.appendIn(" and fdimtype ", dimTypeForlogSet.toArray());
            }
            if(!CollectionUtils.isEmpty(dimIdForlogSet)){
                sb.appendIn(" and forgid ", dimIdForlogSet.toArray());
            }
            Set<String> delUserRoleIds = DB.query(DBRoute.basedata, sb, queriedData -> {
                Set<String> result = new HashSet<>(10);
                while (queriedData.next()) {
                    String res = queriedData.getString("res");
                    if(delDimInfoStrSet.contains(res)){
                        result.add(queriedData.getString("fid"));
                    }
                }
                return result;
            });

            // deleteSqlBuilder is put only when at least one row matched; save2DB checks for its
            // presence before executing it.
            if(!delUserRoleIds.isEmpty()){
                SqlBuilder sqlBuilder = new SqlBuilder();
                sqlBuilder.append("delete from t_perm_userrole ");
                sqlBuilder.appendIn(" where fid ", delUserRoleIds.toArray());
                map.put("deleteSqlBuilder", sqlBuilder);
            }
        }

        if(null == roleIdForlogSet || roleIdForlogSet.isEmpty()){
            //没有要删除的角色
            return map;
        }
        //按角色删除该用户的分配,角色ID作为参数传入
        StringBuilder roleIdStr = new StringBuilder();
        // The single parameter row starts with the user id, then one role id per placeholder: two
        // roles give fuserid = ? and froleid in (?,?) with parameters [userId, r1, r2].
        List<Object> deleteParams = new ArrayList<>(roleIdForlogSet.size() + 1);
        deleteParams.add(Long.valueOf(userId));
        for(String roleId : roleIdForlogSet){
            roleIdStr.append("?,");
            deleteParams.add(roleId);
        }
        // Drops the trailing comma; the role set is non-empty here, so the builder holds at least
        // one "?,".
        roleIdStr.deleteCharAt(roleIdStr.length() - 1);
        map.put("deleteSql", new StringBuilder("delete from t_perm_userrole where fuserid = ? and froleid in (")
                .append(roleIdStr).append(")").toString());

        // The whole statement runs as one batch entry, so one delete covers all removed roles.
        deleteParamList.add(deleteParams.toArray());
        map.put("deleteParamList", deleteParamList);

        return map;
    }

    /**
     * Waits for the save future in 500 ms slices; each timeout or interrupt advances progress by
     * one and reports it, so the bar keeps moving. From 25 to 98 at most 73 ticks are shown; if no
     * result has come by then, it blocks on get() with no timeout. An ExecutionException from the
     * worker leaves the loop at once and propagates to dealMainBusi.
     */
    private void cycle2GetDataSaveProgress(int progress /* 需要同界面的进度保持一致*/,
                                                             Future<Object> saveDataFuture,
                                                             /*目标进度*/int target) throws ExecutionException {
        /*
         * 循环查看数据是否保存完毕，完毕就终止循环
         */
        Object o = null;
        while (progress < target) {
            try {
                o = saveDataFuture.get(500, TimeUnit.MILLISECONDS);
                /* 保存成功记录结束 */
                if (1 == (int) o) {
                    progress = target;
                }
            } catch (InterruptedException e) {
                /* 被中断时按一次进度累加处理 */
                progress = dataSavingProgress(progress, target);
            } catch (TimeoutException e) {
                /* 超时，未获取到返回值，我们通过累加一次progress使得后续的反馈不会中断 */
                progress = dataSavingProgress(progress, target);
            }
        }
        // Only reached when the ticks ran out before a result arrived; an InterruptedException
        // from this final wait is logged and reported as an errorNotice instead of being thrown.
        if (o == null || 1 != (int) o) {
            try {
                saveDataFuture.get();
            } catch (InterruptedException e) {
                log.warn("UserAssignRoleMultiTask_cycle2GetDataSaveProgress saveDataFuture.get error.", e);
                wrapFeedBack(false, "errorNotice"/*notice/errorNotice*/,
                        String.format(ResManager.loadKDString("保存失败或终止操作:%1$s", "UserAssignRoleMultiTask_2", systemTypeFormplugin), e.getMessage()), null);

            }
        }

        return;
    }

    /**
     * Adds one to progress unless it has already reached target, reports it with the storing
     * message and returns the new value; 25 becomes 26.
     */
    private int dataSavingProgress(int progress, int target) {
        String desc = ResManager.loadKDString("数据存储进行中，请稍后。", "UserAssignRoleMultiTask_7", systemTypeFormplugin);
        if (progress < target) {
            progress++;
        }
        feedbackProgress(progress, desc, null);
        return progress;
    }

    /**
     * Packs the success flag, message type (such as errorNotice or successNotice) and text into
     * the map the page reads through feedbackCustomdata; showTime is included only when given, as
     * busiAfterSave does with 3000.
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
