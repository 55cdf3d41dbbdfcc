/*
 * Saves one role's user and dimension assignments, as edited on an open form page, in a background
 * task while reporting progress to the page. The execute entry point calls dealMainBusi, which
 * reads the form view by its page id and turns three page-cache entries into delete, insert and
 * update work: rows removed without being loaded, rows loaded and edited, and rows added in bulk.
 * The database work runs on a shared single-thread pool inside one transaction, while the task
 * thread polls the result and advances the progress bar. After saving, busiAfterSave clears
 * caches, updates license counts, writes an optional permission log built from before and after
 * snapshots, and sends a result message that may list dimension types still unassigned.
 */
package kd.bos.permission.formplugin.task;

import com.fasterxml.jackson.databind.ObjectMapper;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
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
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.perm.DimUserEdit;
import kd.bos.permission.formplugin.constant.form.AssignPermConst;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * Scheduled task driven by a page id and role details passed in the params map; progress and the
 * final result go back through feedbackProgress and feedbackCustomdata inherited from
 * AbstractTask.
 */
public class RoleAssignUserMultiTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(RoleAssignUserMultiTask.class);

    /**
     * Static pool with one thread, so every instance of this task in the same JVM queues its save
     * behind any save already running, and two saves never run at once on this pool.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("RoleAssignUserMultiTask", 1);

    /**
     * Resource project name passed to every ResManager.loadKDString call for the localized
     * messages in this class.
     */
    private static String systemTypeFormplugin = "bos-permission-formplugin";

    //角色
    private static final String ROLE = "role";

    //未加载且已经被删除的数据缓存key
    private static final String PGCACHE_NOTLOADEDBUTDEL_LEFTIDS = "pgcache_notLoadedButDel_LeftIds";
    //已经加载且被修改的数据缓存key
    private static final String PGCACHE_LOADEDANDMODIFIEDDATAMAP = "pgcache_loadedAndModifiedDataMap";
    //所有新建的数据缓存key
    private static final String PGCACHE_BATCHADDDATAMAP = "pgcache_batchAddDataMap";
    //是否是左树缓存key
    private static final String PGCACHE_ISLEFTDIM = "pgcache_isleftdim";
    //右树的用户缓存的key集合的key
    private static final String PGCACHE_DIMTABKEYS = "pgcache_dimtabkeys";

    /**
     * Default end time written for bulk-added rows, parsed with the pattern yyyy-MM-dd HH:mm:ss in
     * handleInsertParamListAndSave.
     */
    private static final String ENDTIMECONST = "2999-12-31 23:59:59";

    /**
     * Reports 0 percent, runs the whole assignment, then reports 98 percent; the page is expected
     * to finish the bar itself once it reloads. Any exception, including the KDBizException
     * rethrown by dealMainBusi, is logged and turned into an errorNotice with the message instead
     * of failing the task.
     */
    @Override
    public void execute(RequestContext rc, Map<String, Object> params) throws KDException {
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "RoleAssignUserMultiTask_0", systemTypeFormplugin);
        int progress = 0;
        feedbackProgress(progress, desc, null);
        // A KDBizException raised by dealMainBusi, such as the volume limit, ends up here, so the
        // 98 percent report is skipped and only the error notice is sent.
        try {
            //角色的对应内容分配
            dealMainBusi(params);

            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载。", "RoleAssignUserMultiTask_1", systemTypeFormplugin);
            progress = 98;
            feedbackProgress(progress, desc, null);
        } catch (Exception e) {
            log.warn("RoleAssignUserMultiTask.execute error", e);
            wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("保存失败或终止操作:%1$s", "RoleAssignUserMultiTask_2", systemTypeFormplugin), e.getMessage()), null);
        }
    }


    /**
     * Coordinates the save: it validates the selected role, builds the two groups of SQL
     * parameters on the task thread, checks bulk-add volume, then hands the database work to the
     * pool and polls it. Progress moves 5, 15, 25, then is stepped towards 98 by the polling loop.
     */
    private void dealMainBusi(Map<String, Object> params) {
        try {
            String pageId = (String) params.get("pageId");
            // The view is looked up without plugins from the current session by the page id in
            // params, so this task relies on that page still being open in the session.
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            IDataModel dataModel = view.getModel();
            //1. 前端交互数据获取
            //角色的基础校验
            DynamicObject role = (DynamicObject) dataModel.getValue(ROLE);
            // Without a role nothing is saved; the page gets an error notice and the method
            // returns normally, so execute still reports 98 percent afterwards.
            if (null == role) {
                wrapFeedBack(false, "errorNotice", ResManager.loadKDString("请选择角色", "RoleAssignUserMultiTask_3", systemTypeFormplugin), null);
                return;
            }
            String roleId = role.getString("id");

            //正式开始分配任务
            int progress = 5;
            feedbackProgress(progress, ResManager.loadKDString("界面数据获取完毕，准备进行解析。", "RoleAssignUserMultiTask_4", systemTypeFormplugin), null);
            //1. 构建2类数据操作的sql和sql参数
            //1.1 未加载且已经被删除的数据删除sql和param
            Map<String, Object> notLoadedButDelDataParamMap = getNotLoadedButDelDataParam(roleId, view, pageId);

            progress = 15;
            feedbackProgress(progress, ResManager.loadKDString("界面信息解析中。", "RoleAssignUserMultiTask_5", systemTypeFormplugin), null);
            //1.2 已经加载且被修改的数据的sql和param
            Map<String, Object> loadedAndModifiedDataParamMap = getLoadedAndModifiedDataParam(roleId, view, pageId, params);
            progress = 25;
            feedbackProgress(progress, ResManager.loadKDString("界面信息解析中。", "RoleAssignUserMultiTask_5", systemTypeFormplugin), null);

            //用于执行系统日志的收集
            Set<String> dimType4log = new HashSet<>(8);
            Set<Long> dimId4log = new HashSet<>(8);
            Set<Long> userId4log = new HashSet<>(8);
            // The bulk-add volume check and the collection of ids for logging both happen only
            // inside this branch, that is, only when permission logging is enabled.
            if (PermCommonUtil.isEnablePermLog()) {
                String jsonMap = view.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
                if (null != jsonMap && !StringUtils.isEmpty(jsonMap)) {
                    Map<String, List<String>> batchAddDataMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(jsonMap, Map.class);
                    if (null != batchAddDataMap && !batchAddDataMap.isEmpty()) {
                        //遍历该Map作分配数量统计
                        int count = 0;
                        // Running count of user and dimension pairs across all bulk-add entries,
                        // compared against AssignPermConst.MAXCOUNT_USERROLE after each entry.
                        int maxCount = AssignPermConst.MAXCOUNT_USERROLE;
                        for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
                            String key = entry.getKey();
                            List<String> value = entry.getValue();
                            int valueCount = null != value ? value.size() : 0;
                            //是否是左树
                            if (key.contains("user$")) {
                                String[] userSplit = key.split("\\$");
                                if (userSplit.length == 0) {
                                    continue;
                                }

                                // The first segment is the prefix, so the pair count is the number
                                // of ids times the number of values. For example, key
                                // "user$1001$1002" with three values gives 2 users and adds 2 x 3
                                // = 6 to the count.
                                int userCount = userSplit.length - 1;
                                count += userCount * valueCount;
                                for (int i = 1; i < userSplit.length; i++) {
                                    userCount++;
                                    String userId = userSplit[i];
                                    userId4log.add(Long.valueOf(userId));
                                }
                            } else {
                                // Dimension-side key, for example "bos_org$100$200": the type
                                // "bos_org" goes to the type set and 100 and 200 go to the id set,
                                // adding 2 pairs per value to the count.
                                String[] dimSplit = key.split("\\$");
                                if (dimSplit.length == 0) {
                                    continue;
                                }

                                int dimCount = dimSplit.length - 1;
                                count += dimCount * valueCount;

                                String dimType = dimSplit[0];
                                dimType4log.add(dimType);
                                for (int i = 1; i < dimSplit.length; i++) {
                                    Long dimId = Long.valueOf(dimSplit[i]);
                                    dimId4log.add(dimId);
                                }
                            }

                            // The limit is checked after each entry, so the task fails as soon as
                            // the running total exceeds it, before anything is written.
                            if (count > maxCount) {
                                throw new KDBizException(ResManager.loadKDString("当前分配数据量较大，建议减少分配量或设置“分配组织及下级”。", "RoleAssignUserMultiTask_6", "bos-permission-formplugin"));
                            }
                        }
                    }
                }
            }

            // Gives the scheduler a chance to end the task before the save starts; once the
            // callable below is submitted, the save is not cancelled here.
            if (isStop()) {
                stop();
            }

            // The callable returns 1 on success, and cycle2GetDataSaveProgress treats that value
            // as the completion signal while it polls this future and raises progress from 25
            // towards 98.
            Future<Object> saveDataFuture = pool.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // The sets taken from the not-loaded-but-deleted map are filled in place with
                    // the other two sources, so after this block they hold the union of all users,
                    // dimension ids and types touched by the save.
                    Set<String> dimTypeForlogSet = (Set<String>) notLoadedButDelDataParamMap.get("dimTypeForlogSet");
                    dimTypeForlogSet.addAll((Set<String>) loadedAndModifiedDataParamMap.get("dimTypeForlogSet"));
                    dimTypeForlogSet.addAll(dimType4log);
                    Set<Long> dimIdForlogSet = (Set<Long>) notLoadedButDelDataParamMap.get("dimIdForlogSet");
                    dimIdForlogSet.addAll((Set<Long>) loadedAndModifiedDataParamMap.get("dimIdForlogSet"));
                    dimIdForlogSet.addAll(dimId4log);
                    Set<Long> userIdForlogSet = (Set<Long>) notLoadedButDelDataParamMap.get("userIdForlogSet");
                    userIdForlogSet.addAll((Set<Long>) loadedAndModifiedDataParamMap.get("userIdForlogSet"));
                    userIdForlogSet.addAll(userId4log);

                    List<PermUserRole> preList = new ArrayList<>(10);
                    List<PermUserRole> afterList = new ArrayList<>(10);
                    Map<String, Object> diffMap = new HashMap<>(8);
                    // With logging on, the role's user-role rows for the touched users and
                    // dimensions are read before and after save2DB, and the two lists are compared
                    // to get the added and deleted rows for the log.
                    if (PermCommonUtil.isEnablePermLog()) {
                        preList = OrgUserHelper.getPURList(Sets.newHashSet(roleId), null, userIdForlogSet, dimIdForlogSet, dimTypeForlogSet, true);
                        //2. 数据保存至DB
                        save2DB(notLoadedButDelDataParamMap, loadedAndModifiedDataParamMap, pageId, params);
                        afterList = OrgUserHelper.getPURList(Sets.newHashSet(roleId), null, userIdForlogSet, dimIdForlogSet, dimTypeForlogSet, true);

                        // The diff map holds "add" and "del" lists of PermUserRole; when logging
                        // is off it stays empty, so busiAfterSave finds no changed users to clear
                        // and no licensed users to add.
                        diffMap = PermUserRole.logCompareMutiThread(preList, afterList);
                    } else {
                        save2DB(notLoadedButDelDataParamMap, loadedAndModifiedDataParamMap, pageId, params);
                    }
                    //3. 业务后续处理（缓存删除，授权资源数量，写日志等）
                    busiAfterSave(roleId, diffMap, params);
                    return 1;
                }
            });

            //关于界面进度条，即使开启两个线程执行，由于获取get方法获取值可能会导致程序阻塞，故使用轮询的方式进行获取，并相应的对进度条进度进行管理
            cycle2GetDataSaveProgress(progress, saveDataFuture, 98);
        } catch (Exception e) {
            log.warn("RoleAssignUserMultiTask.dealMainBusi error", e);
            // Only the message of the cause is kept in the new exception; the full stack trace is
            // available only from the warning logged on the line before.
            throw new KDBizException(new ErrorCode("0", e.getMessage()));
        }
    }

    /**
     * Post-save work in a fixed order: clear per-user organisation caches for changed users, add
     * license usage for users who gained rows, write the permission log, clear all permission
     * caches, and finally tell the page the result.
     */
    private void busiAfterSave(String roleId, Map<String, Object> diffMap, Map<String, Object> params) throws Exception {
        //1 判断哪些用户要进行缓存清理
        Set<Long> changedUserIdSet = new HashSet<>(1);
        //用于获取有更改过的授权，用于去授权项目取授权获取licence资源数量
        Set<Long> lisenceUserIdSet = new HashSet<>(1);
        List<PermUserRole> delList = new LinkedList<>();
        List<PermUserRole> addList = new LinkedList<>();
        // The "del" and "add" lists are read directly from the diff map, so they are expected to
        // be present whenever the map is not empty.
        if (!CollectionUtils.isEmpty(diffMap)) {
            delList = (List<PermUserRole>) diffMap.get("del");
            addList = (List<PermUserRole>) diffMap.get("add");
            //拼接插入的用户id
            Set<Long> addUserIdSet = addList.stream().map(PermUserRole::getFuserid).collect(Collectors.toSet());
            changedUserIdSet.addAll(delList.stream().map(PermUserRole::getFuserid).collect(Collectors.toSet()));
            changedUserIdSet.addAll(addUserIdSet);
            lisenceUserIdSet.addAll(addUserIdSet);
        }

        // Users whose rows were added or deleted get their login organisation cache cleared, and
        // cancelShowForm is called with the role's new data rule entities for those users.
        if (!CollectionUtils.isEmpty(changedUserIdSet)) {
            //清理userhasorg缓存
            UserHasPermOrgCache.clearUserLoginOrgs(changedUserIdSet);
            LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(roleId, RequestContext.get().getLang().toString());
            List<Map<String, String>> newDRAppEntityList = newDataRule.getNewDRAppEntityList();
            PermCommonUtil.cancelShowForm(new ArrayList<>(changedUserIdSet), newDRAppEntityList, false);
        }
        //授权项目，授权资源数量
        Map<String, List<String>> appEntity = PermissionServiceHelper.getAppEntityByRoleSet(Sets.newHashSet(roleId));
        // Users who only lost rows are left out of this set, so license usage is only added for
        // users that received new assignments.
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(lisenceUserIdSet), appEntity);

        //写日志、缓存清理等
        if (PermCommonUtil.isEnablePermLog() && !CollectionUtils.isEmpty(diffMap) && (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList))) {
            String opbtn = ConstantsHelper.getSave();
            diffMap.put("langStr", RequestContext.get().getLang().name());
            commRoleAssignUserMulti2PermLog("baritem_save", opbtn, StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)), params);
        }
        // Runs whether or not anything changed, so every save clears all permission caches.
        PermissionServiceHelper.clearAllCache();

        //2 未分配权限类型的提示
        //不是单组织则进入
        if (!PermFormCommonUtil.isSingleOrg("bos_org")) {
            //2.1 判断该角色是否存在未分配的权限类型
            Set<String> roleIdSet = new HashSet<>(1);
            // The unassigned-type check below is skipped for a single-organisation setup, where
            // the plain success message is sent.
            roleIdSet.add(roleId);
            //角色拥有的权限类型
            Map<String, Set<String>> roleDimTypeSetMap = PermRoleHelper.getRoleDimTypeSetMap(roleIdSet, false, true);
            // A role with no dimension types has nothing to warn about, so it gets the plain
            // success message.
            Set<String> roleHasDimTypes = roleDimTypeSetMap.get(roleId);
            //有权限类型，才进入判断
            if (roleHasDimTypes == null || roleHasDimTypes.isEmpty()) {
                wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", "RoleAssignUserMultiTask_8", "bos-permission-formplugin"), 3000);
                return;
            }
            //角色已分配的权限类型
            String sql = "select distinct ur.fdimtype from t_perm_userrole ur join t_perm_ctrltype ct on (ur.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') where ur.froleid = ?";
            // Distinct dimension types that already have user rows for this role, limited to types
            // whose control type has fsystreefilter = '1'.
            List<String> roleAssignDimTypes = DB.query(DBRoute.permission, sql, new Object[]{roleId}, resultSet -> {
                List<String> result = new ArrayList<>(10);
                while (resultSet.next()) {
                    result.add(resultSet.getString("fdimtype"));
                }
                return result;
            });
            //去除掉已经分配过的权限类型
            roleAssignDimTypes.forEach(roleHasDimTypes::remove);
            //去除业务对象类型
            roleHasDimTypes.remove("bos_objecttype");
            //存在未分配的权限类型
            if (!roleHasDimTypes.isEmpty()) {
                // Whatever remains after removing the assigned types and "bos_objecttype" is
                // unassigned; the names come from perm_ctrltype, and types without a matching
                // record add nothing to the message.
                StringBuilder dontAssignDimType = new StringBuilder();
                DynamicObjectCollection dimTypeObjCol = QueryServiceHelper.query("perm_ctrltype", "name", new QFilter[]{new QFilter("bizobjectid", "in", roleHasDimTypes)});
                for (DynamicObject dimTypeObj : dimTypeObjCol) {
                    dontAssignDimType.append("“").append(dimTypeObj.getString("name")).append("”，");
                }
                // If none of the remaining types has a name record the list is empty, so the plain
                // success message is shown instead of a warning with no names.
                if (dontAssignDimType.length() == 0) {
                    wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", "RoleAssignUserMultiTask_8", "bos-permission-formplugin"), 3000);
                    return;
                }
                //去除末尾逗号
                dontAssignDimType.deleteCharAt(dontAssignDimType.length() - 1);
                // The trailing full-width comma is removed first, so "“A”，“B”，" becomes "“A”，“B”"
                // in the message, which stays up for 8000 ms instead of 3000.
                wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。存在未授权的权限类型：%s。如不授权则会影响权限类型对应内容不可使用，请关注。", "RoleAssignUserMultiTask_7", "bos-permission-formplugin", dontAssignDimType.toString()), 8000);
                return;
            }
        }
        // Reached for single-organisation setups and when every dimension type of the role already
        // has assigned users.
        wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", "RoleAssignUserMultiTask_8", "bos-permission-formplugin"), 3000);
    }


    /**
     * Builds one permission-log record from the role and operator details in params and stores it
     * through BDLogHelper; any failure is only logged, so a logging error never undoes the saved
     * assignments.
     */
    private void commRoleAssignUserMulti2PermLog(String op, String opbtn, String diffContent, Map<String, Object> params) {
        // Read outside the try so the warning in the catch block can name the role number.
        String opItemNumber = (String) params.get("roleNumber");
        try {
            String opItemId = (String) params.get("roleId");
            String opItemName = (String) params.get("roleName");
            String appId = (String) params.get("appId");
            String formNum = (String) params.get("formNum");
            String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
            String pageId = (String) params.get("pageId");
            IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
            // The page-cache flag decides the business type: the user-tree form logs as
            // common_role_assignorguser, otherwise common_role_assignuserorg; an unknown type is
            // stored as an empty string.
            boolean isLeftDim = Boolean.parseBoolean(view.getPageCache().get(PGCACHE_ISLEFTDIM));

            Map<String, Object> map = new HashMap<>(20);
            map.put("number", PermLogUtil.getPermLogFnumber());
            map.put("busi_from", kd.bos.permission.log.helper.ConstantsHelper.getCommonRoleAssignorguserBusifrom(formNum));
            PermLogBusiType permLogBusiType = isLeftDim ? PermLogService.getPermLogBusiType("common_role_assignorguser") : PermLogService.getPermLogBusiType("common_role_assignuserorg");
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.task.RoleAssignUserMultiTask.commRoleAssignUserMulti2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("diff_content", diffContent);
            // oper_id and oper_org_id are parsed from their string form, so a missing key throws
            // here and the record is dropped through the catch.
            map.put("oper_id", Long.parseLong(params.get("oper_id").toString()));
            map.put("oper_org_id", Long.parseLong(params.get("oper_org_id").toString()));
            map.put("oper_time", TimeServiceHelper.now());
            map.put("client_type", params.get("client_type"));
            map.put("client_ip", params.get("client_ip"));
            map.put("client_name", params.get("client_name"));

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);

            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);

            //入库
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            log.warn("RoleAssignUserMultiTask.commRoleAssignUserMulti2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }


    /**
     * Writes all prepared changes in one transaction, in this order: users deleted without being
     * loaded, dimensions deleted without being loaded, inserts, updates and deletes of loaded
     * rows, and finally the bulk-added pairs. Any exception marks the transaction for rollback and
     * is rethrown as KDBizException.
     */
    private static void save2DB(Map<String, Object> notLoadedButDelDataParamMap, Map<String, Object> loadedAndModifiedDataParamMap, String pageId, Map<String, Object> params) {
        // TX.required joins a surrounding transaction when one exists, and the handle is closed by
        // try-with-resources after the rollback flag is set.
        try (TXHandle txHandle = TX.required()) {
            try {
                //1. insert2DB
                //1.1 未加载且已经被删除的数据删除
                List<Object[]> notLoadedButDelDataParamList = (List<Object[]>) notLoadedButDelDataParamMap.get("deleteParamList");
                // Each delete form runs when it was built: the parameterised user delete and the
                // id-list SqlBuilder of the removed dimensions.
                if (!notLoadedButDelDataParamList.isEmpty()) {
                    // The user-delete SQL defaults to an empty string, but it is only used when
                    // the parameter list is not empty, and the list only gets a row when the real
                    // statement has been stored.
                    String notLoadedButDelDataSql = (String) notLoadedButDelDataParamMap.get("deleteSql");
                    DB.executeBatch(DBRoute.permission, notLoadedButDelDataSql, notLoadedButDelDataParamList);
                }
                // Present only when getNotLoadedButDelDataParam found matching row ids; it deletes
                // those rows by fid.
                if (notLoadedButDelDataParamMap.get("deleteSqlBuilder") != null) {
                    DB.execute(DBRoute.permission, (SqlBuilder) notLoadedButDelDataParamMap.get("deleteSqlBuilder"));
                }

                //1.2.1 插入
                List<Object[]> insertParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get("insertParamList");
                // All three lists default to empty ArrayLists in getLoadedAndModifiedDataParam, so
                // these checks never see null.
                if (!insertParamList.isEmpty()) {
                    String insertSql = (String) loadedAndModifiedDataParamMap.get("insertSql");
                    DB.executeBatch(DBRoute.permission, insertSql, insertParamList);
                }

                //1.2.2 更新
                List<Object[]> updateParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get("updateParamList");
                // Update rows match on role, organisation id, dimension type and user, so an edit
                // whose row no longer exists updates nothing without failing.
                if (!updateParamList.isEmpty()) {
                    String updateSql = (String) loadedAndModifiedDataParamMap.get("updateSql");
                    DB.executeBatch(DBRoute.permission, updateSql, updateParamList);
                }

                //1.2.3 删除
                List<Object[]> deleteParamList = (List<Object[]>) loadedAndModifiedDataParamMap.get("deleteParamList");
                // Deletes of loaded rows run after inserts and updates in the same batch order as
                // they were collected.
                if (!deleteParamList.isEmpty()) {
                    String deleteSql = (String) loadedAndModifiedDataParamMap.get("deleteSql");
                    DB.executeBatch(DBRoute.permission, deleteSql, deleteParamList);
                }

                //所有新建的数据保存
                IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
                // The role is read again from the view on the save thread, so the page must still
                // hold the same role that dealMainBusi validated.
                IDataModel dataModel = view.getModel();
                DynamicObject role = (DynamicObject) dataModel.getValue(ROLE);
                String roleId = role.getString("id");
                saveBatchAddData(roleId, view, params);
            } catch (Exception e) {
                // Marking rollback before rethrowing means no part of this save is kept, including
                // bulk inserts already executed.
                txHandle.markRollback();
                log.warn("RoleAssignUserMultiTask.save2DB error", e);
                throw new KDBizException(new ErrorCode("0", e.getMessage()));
            }
        }
    }


    /**
     * Reads the bulk-add map from the page cache and sends each non-empty entry to the user-tree
     * or dimension-tree saver by its key; a missing or empty cache entry means there is nothing to
     * add.
     */
    private static void saveBatchAddData(String roleId, IFormView view, Map<String, Object> params) {
        String jsonMap = view.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
        if (null == jsonMap || StringUtils.isEmpty(jsonMap)) {
            return;
        }
        Map<String, List<String>> batchAddDataMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(jsonMap, Map.class);
        if (null == batchAddDataMap || batchAddDataMap.isEmpty()) {
            return;
        }
        // Each entry is saved on its own, so existing-row checks and inserts happen per key.
        for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            if (null == value || value.isEmpty()) {
                continue;
            }
            //是否是左树
            if (key.contains("user$")) {
                // Same "user$" test as the volume count in dealMainBusi, so both places agree on
                // which side a key belongs to.
                saveUserLeft(roleId, key, value, params);
            } else {
                //右树
                saveUserRight(roleId, key, value, params);
            }
        }
    }

    /**
     * Dimension-tree entry: the key is "type$dimId$dimId..." and every value carries a user id as
     * its second "$" segment. It builds "type$dimId$userId" strings for every dimension and user
     * pair, drops the pairs the role already has in the database, and inserts the rest.
     */
    private static void saveUserRight(String roleId, String key, List<String> value, Map<String, Object> params) {
        String[] dimSplit = key.split("\\$");
        if (dimSplit.length == 0) {
            return;
        }

        // The query sets narrow the existing-row lookup to the type, dimensions and users of this
        // key, while dimUserStrSet holds the exact pairs to compare against its result.
        Set<String> queryDBDimTypeSet = new HashSet<>(8);
        Set<Long> queryDBDimIdSet = new HashSet<>(8);
        Set<Long> queryDBUserIdSet = new HashSet<>(8);
        Set<String> dimUserStrSet = new HashSet<>(8);

        // A key has one dimension type, so this set is never cleared and keeps that single type
        // during the flushes below.
        String dimType = dimSplit[0];
        queryDBDimTypeSet.add(dimType);
        for (int i = 1; i < dimSplit.length; i++) {
            // Once more than 1,000,000 pairs are held, the pairs gathered so far are checked and
            // inserted and the sets are emptied, so memory stays bounded for large keys; the final
            // batch is handled after the loop.
            if (dimUserStrSet.size() > 1000000) {
                Set<String> dbDimUserStrSet = OrgUserHelper.getDimUserStrSet(Sets.newHashSet(roleId), queryDBDimTypeSet, queryDBDimIdSet, queryDBUserIdSet, false);
                Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimUserStrSet, dbDimUserStrSet);
                //需要insert的插进去
                handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet, params);
                dimUserStrSet.clear();
                queryDBDimIdSet.clear();
                queryDBUserIdSet.clear();
            }

            // Example: key "bos_org$100$200" with value "user$7" produces "bos_org$100$7" and
            // "bos_org$200$7".
            Long dimId = Long.valueOf(dimSplit[i]);
            queryDBDimIdSet.add(dimId);
            for (String v : value) {
                // Only the second segment of the value is used, so a value without a "$" throws
                // here and rolls back the whole save.
                String userId = v.split("\\$")[1];
                queryDBUserIdSet.add(Long.valueOf(userId));
                dimUserStrSet.add(dimType + "$" + dimId + "$" + userId);
            }
        }
        // Sets.difference is a live view of pairs not yet assigned; it is consumed straight away
        // by the insert, before any set changes.
        Set<String> dbDimUserStrSet = OrgUserHelper.getDimUserStrSet(Sets.newHashSet(roleId), queryDBDimTypeSet, queryDBDimIdSet, queryDBUserIdSet, false);
        Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimUserStrSet, dbDimUserStrSet);
        //需要insert的插进去
        handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet, params);
    }

    /**
     * User-tree entry: the key is "user$userId$userId..." and every value is "type$dimId". It
     * builds "type$dimId$userId" strings for each user and value, skips pairs that already exist
     * for the role, and inserts the rest, using the same size-based flush as saveUserRight.
     */
    private static void saveUserLeft(String roleId, String key, List<String> value, Map<String, Object> params) {
        String[] userSplit = key.split("\\$");
        if (userSplit.length == 0) {
            return;
        }

        Set<String> queryDBDimTypeSet = new HashSet<>(8);
        Set<Long> queryDBDimIdSet = new HashSet<>(8);
        Set<Long> queryDBUserIdSet = new HashSet<>(8);
        Set<String> dimUserStrSet = new HashSet<>(8);

        // Index 0 holds the "user" prefix, so users start at index 1.
        for (int i = 1; i < userSplit.length; i++) {
            // The flush test runs before each new user, so one user's values are never split
            // across two checks; the type set is not cleared, since types repeat across users.
            if (dimUserStrSet.size() > 1000000) {
                Set<String> dbDimUserStrSet = OrgUserHelper.getDimUserStrSet(Sets.newHashSet(roleId), queryDBDimTypeSet, queryDBDimIdSet, queryDBUserIdSet, false);
                Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimUserStrSet, dbDimUserStrSet);
                //需要insert的插进去
                handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet, params);
                dimUserStrSet.clear();
                queryDBDimIdSet.clear();
                queryDBUserIdSet.clear();
            }

            String userId = userSplit[i];
            queryDBUserIdSet.add(Long.valueOf(userId));
            for (String v : value) {
                // Example: value "bos_org$100" with user 7 gives "bos_org$100$7", the same layout
                // saveUserRight builds, so handleInsertParamListAndSave can read either.
                dimUserStrSet.add(v + "$" + userId);
                String[] split = v.split("\\$");
                queryDBDimTypeSet.add(split[0]);
                queryDBDimIdSet.add(Long.valueOf(split[1]));
            }
        }
        Set<String> dbDimUserStrSet = OrgUserHelper.getDimUserStrSet(Sets.newHashSet(roleId), queryDBDimTypeSet, queryDBDimIdSet, queryDBUserIdSet, false);
        Sets.SetView<String> dbNotExistsDimUserSet = Sets.difference(dimUserStrSet, dbDimUserStrSet);
        //需要insert的插进去
        handleInsertParamListAndSave(roleId, dbNotExistsDimUserSet, params);
    }

    /**
     * Inserts one t_perm_userrole row per "type$dimId$userId" string, with a generated fid, source
     * '2', the fixed end time and the current user and time as creator and modifier. An empty set
     * returns before any ids are generated.
     */
    private static void handleInsertParamListAndSave(String roleId, Sets.SetView<String> dbNotExistsDimUserSet, Map<String, Object> params) {
        //声明数据库执行sql和与参数(此处只有insert)
        int size = dbNotExistsDimUserSet.size();
        // Returning here also avoids asking DB.genStringIds for zero ids.
        if (size == 0) {
            return;
        }
        // Exactly one id is generated per pair, and index walks through them in iteration order of
        // the set.
        String[] ids = DB.genStringIds("t_perm_userrole", size);
        //结束时间
        Date defalueEndTime = DateUtil.toDate(ENDTIMECONST, "yyyy-MM-dd HH:mm:ss");
        // Unlike loaded edits, bulk-added rows set no start time or include-sub-organisation flag;
        // those columns are absent from this insert.
        int index = 0;
        List<Object[]> insertParamList = new ArrayList<>(size);
        // The from-type description depends on the form number in params, so rows from different
        // assignment forms are recorded with different sources.
        String fromtypedesc = getFromtypedesc(params);
        long currUserId = RequestContext.get().getCurrUserId();
        Date curTime = new Date();
        // The segments are read as type, dimension id and user id, matching the order in which
        // both savers build the strings.
        for (String dimUser : dbNotExistsDimUserSet) {
            String[] split = dimUser.split("\\$");
            long dimId = Long.parseLong(split[1]);
            long userId = Long.parseLong(split[2]);
            // Array order must follow the column list of the insert below: fid, forgid, fuserid,
            // froleid, fsource, fdimtype, fendtime, ffromtypedesc, then creator, create time,
            // modifier and modify time.
            insertParamList.add(new Object[]{
                    ids[index++],
                    dimId,
                    userId,
                    roleId,
                    '2',
                    split[0],
                    defalueEndTime,
                    fromtypedesc,
                    currUserId,
                    curTime,
                    currUserId,
                    curTime
            });
        }
        if (null != insertParamList && !insertParamList.isEmpty()) {
            // All rows go in one batch on the permission route, inside the transaction opened by
            // save2DB.
            String batchAddInsertSql = "insert into t_perm_userrole(" +
                    "fid" +
                    ", forgid" +
                    ", fuserid" +
                    ", froleid" +
                    ",fsource" +
                    ", fdimtype" +
                    ",fendtime" +
                    ", ffromtypedesc" +
                    ", fcreaterfield" +
                    ", fcreatedatefield" +
                    ", fmodifierfield" +
                    ", fmodifydatefield)" +
                    " values (?,?,?,?,?,?,?,?," +
                    "?,?,?,?)";
            DB.executeBatch(DBRoute.permission, batchAddInsertSql, insertParamList);
        }
    }


    /**
     * Maps the form number to the business-source text used both as ffromtypedesc on saved rows
     * and as busi_from in the permission log.
     */
    private static String getFromtypedesc(Map<String, Object> params) {
        String formNum = (String) params.get("formNum");
        return kd.bos.permission.log.helper.ConstantsHelper.getCommonRoleAssignorguserBusifrom(formNum);
    }


    /**
     * Turns the edited rows stored in the page cache into insert, update and delete parameter
     * lists for save2DB, and records every touched user, dimension id and type for the log
     * snapshots. When no edits are cached, the map keeps its empty default lists.
     */
    private Map<String, Object> getLoadedAndModifiedDataParam(String roleId, IFormView view, String pageId, Map<String, Object> params) {
        Set<String> dimTypeForlogSet = new HashSet<>(8);
        Set<Long> dimIdForlogSet = new HashSet<>(8);
        Set<Long> userIdForlogSet = new HashSet<>(8);

        // Result keys: insertSql, updateSql, deleteSql with their matching ParamList entries, plus
        // the three log sets shared with dealMainBusi.
        Map<String, Object> map = new HashMap<>(8);
        map.put("dimTypeForlogSet", dimTypeForlogSet);
        map.put("dimIdForlogSet", dimIdForlogSet);
        map.put("userIdForlogSet", userIdForlogSet);

        //声明数据库执行sql和与参数
        //fid, forgid, fuserid, froleid, fisincludesuborg, fsource, fdimtype, fstarttime, fendtime, ffromtypedesc, fcreaterfield, fcreatedatefield, fmodifierfield, fmodifydatefield
        StringBuilder insertSql = new StringBuilder("insert into t_perm_userrole(fid, forgid, fuserid, froleid, fisincludesuborg, fsource, fdimtype, fstarttime, fendtime, ffromtypedesc, fcreaterfield, fcreatedatefield, fmodifierfield, fmodifydatefield) ")
                .append("values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        // Insert parameters must follow this column order; it includes fisincludesuborg and
        // fstarttime, which the bulk-add insert leaves out.
        map.put("insertSql", insertSql.toString());
        map.put("insertParamList", new ArrayList<>(1));

        //update
        StringBuilder updateSql = new StringBuilder("update t_perm_userrole set fisincludesuborg = ? , fstarttime = ? , fendtime = ? , ffromtypedesc = ?, fmodifierfield = ?, fmodifydatefield = ? ")
                .append(" where froleid = ? and forgid = ? and fdimtype = ? and fuserid = ? ");
        // The first six parameters fill the SET clause and the last four the WHERE clause, in the
        // order role, organisation id, dimension type, user.
        map.put("updateSql", updateSql.toString());
        map.put("updateParamList", new ArrayList<>(1));

        //delete
        StringBuilder deleteSql = new StringBuilder("delete from t_perm_userrole where froleid = ? and forgid = ? and fdimtype = ? and fuserid = ? ");
        map.put("deleteSql", deleteSql.toString());
        map.put("deleteParamList", new ArrayList<>(1));

        //1.2 遍历已经加载过的缓存
        Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap(view);
        // Only the map values are used: each is a JSON list of DimUserEdit, and empty values are
        // skipped.
        Collection<String> values = loadedAndModifiedDataMap.values();
        if (!values.isEmpty()) {
            List<DimUserEdit> dimUserEdits = new ArrayList<>(10);
            // Edits from all cache entries are merged into one list before ids are generated.
            for (String value : values) {
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                dimUserEdits.addAll(SerializationUtils.fromJsonStringToList(value, DimUserEdit.class));
            }
            //插入id
            int size = dimUserEdits.size();
            // One id per edit is generated even though only INSERT edits consume one, so the array
            // is at least as long as the insert list needs.
            String[] ids = DB.genStringIds("t_perm_userrole", size);
            // Advanced only in the INSERT branch, so inserted rows get consecutive ids from the
            // start of the array.
            int index = 0;
            //按数据状态分别处理
            List<Object[]> insertParamList = new ArrayList<>(size);
            List<Object[]> updateParamList = new ArrayList<>(size);
            List<Object[]> deleteParamList = new ArrayList<>(size);
            String fromtypedesc = getFromtypedesc(params);
            long currUserId = RequestContext.get().getCurrUserId();
            Date curTime = new Date();
            // fromtypedesc, the current user and the current time are computed once and shared by
            // every row of this save.
            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();

                Long dimId = dimUserEdit.getDimId();
                Long userId = dimUserEdit.getUserId();
                Boolean includeSub = dimUserEdit.getIncludeSub();
                String dimType = dimUserEdit.getDimType();
                Date startTime = dimUserEdit.getStartTime();
                Date endTime = dimUserEdit.getEndTime();

                // Edits with a status other than INSERT, UPDATE or DELETE produce no SQL but are
                // still added to the log sets below.
                if (DimUserEdit.DataStatus.INSERT.equals(dataStatus)) {
                    insertParamList.add(new Object[]{
                            ids[index++],
                            dimId,
                            userId,
                            roleId,
                            includeSub,
                            '2',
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
                    // Matches the placeholder order of updateSql: the SET values first, then role,
                    // dimension id as forgid, dimension type and user.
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
                            userId
                    });
                } else if (DimUserEdit.DataStatus.DELETE.equals(dataStatus)) {
                    // Matches deleteSql: role, dimension id as forgid, dimension type and user.
                    deleteParamList.add(new Object[]{
                            roleId,
                            dimId,
                            dimType,
                            userId
                    });
                }
                // Every edit is recorded here whatever its status, so the before and after
                // snapshots include rows that ended up unchanged.
                dimTypeForlogSet.add(dimType);
                dimIdForlogSet.add(dimId);
                userIdForlogSet.add(userId);
            }
            // Replaces the default empty lists with the filled ones.
            map.put("insertParamList", insertParamList);
            map.put("updateParamList", updateParamList);
            map.put("deleteParamList", deleteParamList);
        }
        return map;
    }


    /**
     * Returns the loaded-and-modified map from the page cache; when the cache has none, an empty
     * map is created and also written back as JSON so later reads find an entry.
     */
    private Map<String, String> getLoadedAndModifiedDataMap(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String json = pageCache.get(PGCACHE_LOADEDANDMODIFIEDDATAMAP);
        if (StringUtils.isEmpty(json)) {
            Map<String, String> map = new HashMap<>(8);
            pageCache.put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils.toJsonString(map));
            return map;
        } else {
            // The cached JSON is expected to map keys to JSON strings of DimUserEdit lists, as
            // read by getLoadedAndModifiedDataParam.
            return (Map<String, String>) SerializationUtils.fromJsonString(json, Map.class);
        }
    }


    /**
     * Builds deletes for rows that were removed on the page without being loaded: entries such as
     * "user$100002" delete all of the role's rows for that user, and entries such as "type$dimId"
     * delete the role's rows for that exact type and dimension.
     */
    private Map<String, Object> getNotLoadedButDelDataParam(String roleId, IFormView view, String pageId) {
        Set<String> dimTypeForlogSet = new HashSet<>(8);
        Set<Long> dimIdForlogSet = new HashSet<>(8);
        Set<Long> userIdForlogSet = new HashSet<>(8);

        // The defaults, an empty deleteSql and an empty deleteParamList, make save2DB skip the
        // user delete; deleteSqlBuilder is only added when matching rows are found.
        Map<String, Object> map = new HashMap<>(8);
        map.put("deleteSql", "");
        map.put("deleteParamList", new ArrayList<>(1));
        map.put("dimTypeForlogSet", dimTypeForlogSet);
        map.put("dimIdForlogSet", dimIdForlogSet);
        map.put("userIdForlogSet", userIdForlogSet);

        // A missing entry or the JSON "[]" means nothing was deleted without being loaded, and the
        // default map is returned.
        String delDimIds = view.getPageCache().get(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS);
        //未加载且已经被删除的数据
        if (!StringUtils.isEmpty(delDimIds) && !Objects.equals("[]", delDimIds)) {
            //[user$100001,user$100002]
            List<String> delLeftIdsList = (List<String>) SerializationUtils.fromJsonString(delDimIds, List.class);
            // At most one parameter row is ever added, because all user ids go into a single IN
            // list.
            List<Object[]> deleteParamList = new ArrayList<>(delLeftIdsList.size());
            //已删除的维度信息（权限类型+维度id）
            Set<String> delDimInfoStrSet = new HashSet<>(delLeftIdsList.size());
            // Each entry is split on "$"; the first segment tells a user from a dimension type.
            for (String delLeftIds : delLeftIdsList) {
                String[] split = delLeftIds.split("\\$");
                //[user,100002]
                if ("user".equals(split[0])) {
                    // User ids go only to the log set here; the set later becomes the IN list of
                    // the user delete.
                    userIdForlogSet.add(Long.valueOf(split[1]));
                    continue;
                }
                String dimType = split[0];
                Long dimId = Long.valueOf(split[1]);
                dimTypeForlogSet.add(dimType);
                dimIdForlogSet.add(dimId);
                // The type and id are joined with no separator so the string matches
                // CONCAT(fdimtype, forgid) from the query below.
                delDimInfoStrSet.add(dimType + dimId);
            }

            // Filtering by the type set and the id set separately also returns pairs that were
            // never deleted, so rows are kept only when their concatenated type and id match a
            // deleted pair. Example: deleting bos_org/100 and other/200 also matches bos_org/200
            // in SQL, and that row is dropped by the check in the result loop.
            if (!CollectionUtils.isEmpty(delDimInfoStrSet)) {
                SqlBuilder sb = new SqlBuilder();
                sb.append("select CONCAT(fdimtype,forgid) as res, fid ");
                sb.append("from t_perm_userrole ");
                sb.append(" where froleid = ?", roleId);
                if (!CollectionUtils.isEmpty(dimTypeForlogSet)) {
                    sb.appendIn(" and fdimtype ", dimTypeForlogSet.toArray());
                }
                if (!CollectionUtils.isEmpty(dimIdForlogSet)) {
                    sb.appendIn(" and forgid ", dimIdForlogSet.toArray());
                }
                //查询到未加载且已经删除的维度
                Set<String> delUserRoleIds = DB.query(DBRoute.basedata, sb, rs -> {
                    // Collects the fid of each matching row; the delete itself is deferred to
                    // save2DB so it runs inside the transaction.
                    Set<String> result = new HashSet<>(10);
                    while (rs.next()) {
                        String res = rs.getString("res");
                        if (delDimInfoStrSet.contains(res)) {
                            result.add(rs.getString("fid"));
                        }
                    }
                    return result;
                });

                //真正执行删除
                if (!delUserRoleIds.isEmpty()) {
                    // The delete uses the fids found by the query, so rows added for the same pair
                    // between this query and the save are not removed.
                    SqlBuilder sqlBuilder = new SqlBuilder();
                    sqlBuilder.append("delete from t_perm_userrole ");
                    sqlBuilder.appendIn(" where fid ", delUserRoleIds.toArray());
                    map.put("deleteSqlBuilder", sqlBuilder);
                }
            }

            // The user ids are Long values joined into the IN list text, and the role id is the
            // only bind parameter, so the parameter list gets exactly one row.
            if (null != userIdForlogSet && !userIdForlogSet.isEmpty()) {
                List<String> userIdList = userIdForlogSet.stream().map(String::valueOf).collect(Collectors.toList());
                String userIdStr = String.join(",", userIdList);
                map.put("deleteSql", new StringBuilder("delete from t_perm_userrole where froleid = ? and fuserid in (")
                        .append(userIdStr)
                        .append(")").toString());
                deleteParamList.add(new Object[]{
                        roleId
                });
                map.put("deleteParamList", deleteParamList);
                return map;
            } else {
                return map;
            }
        } else {
            return map;
        }
    }


    /**
     * Waits for the save in 500 ms slices; each timeout adds one percent until the target is
     * reached, so from 25 the bar reaches 98 after 73 timeouts, about 36 seconds. A result of 1
     * jumps straight to the target.
     */
    private void cycle2GetDataSaveProgress(int progress, Future<Object> saveDataFuture, int target) throws ExecutionException {
        Object o = null;
        while (progress < target) {
            try {
                // If the save thread threw, get throws ExecutionException, which this method
                // passes on to dealMainBusi's catch block.
                o = saveDataFuture.get(500, TimeUnit.MILLISECONDS);
                if (1 == ((int) o)) {
                    progress = target;
                }
            } catch (InterruptedException e) {
                // An interrupt is treated like a timeout: progress still advances and polling
                // continues.
                progress = dataSavingProgress(progress, target);
            } catch (TimeoutException e) {
                progress = dataSavingProgress(progress, target);
            }
        }
        // When progress reached the target by timeouts alone, the save may still be running, so
        // this blocking get waits for it; its ExecutionException also propagates.
        if (null == o || 1 != (int) o) {
            try {
                saveDataFuture.get();
            } catch (InterruptedException e) {
                log.warn("RoleAssignUserMultiTask_cycle2GetDataSaveProgress saveDataFuture.get error.", e);
                wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("保存失败或终止操作:%1$s", "RoleAssignUserMultiTask_2", systemTypeFormplugin), e.getMessage()), null);
            }
        }
    }


    /**
     * 进度条轮询
     */
    private int dataSavingProgress(int progress, int target) {
        String desc = ResManager.loadKDString("数据存储进行中，请稍后。", "RoleAssignUserMultiTask_9", systemTypeFormplugin);
        // Progress never passes the target, but the message is still sent on each call.
        if (progress < target) {
            progress++;
        }
        feedbackProgress(progress, desc, null);
        return progress;
    }


    /**
     * Sends a result map to the page with success, msgType and msg; showTime is added only when
     * given, as a display duration in milliseconds such as 3000 or 8000.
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
