/*
 * Copies one user's permissions to a list of target users as a scheduled task, reporting progress
 * along the way. execute sends fixed progress steps, then submits the copy to a one-thread pool
 * and polls it every 500 ms. After the copy, the job itself clears permission caches, writes a
 * permission log if enabled and sends a success notice. All steps read their inputs from the same
 * params map. Any exception from the job ends up in execute's catch and is sent as an error
 * notice.
 */
package kd.bos.permission.formplugin.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * 复制用户权限，后台任务实现类
 * task类型的后台任务
 */
public class UserCopyPermTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(UserCopyPermTask.class);

    /**
     * Static and sized to one worker, so copy jobs from every run of this task in the JVM share a
     * single thread and execute one after another.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("UserCopyPermTask", 1);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        String desc = ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "UserCopyPermTask_0", "bos-permission-formplugin");
        int progress = 0;
        feedbackProgress(progress, desc, null);
        try {
            desc = ResManager.loadKDString("涉及数据准备完毕，开始获取界面数据。", "UserCopyPermTask_1", "bos-permission-formplugin");
            progress = 5;
            feedbackProgress(progress, desc, null);
            desc = ResManager.loadKDString("界面数据获取完毕，准备进行解析。", "UserCopyPermTask_2", "bos-permission-formplugin");
            progress = 10;
            feedbackProgress(progress, desc, null);
            desc = ResManager.loadKDString("界面信息解析完毕，进行数据存储。", "UserCopyPermTask_3", "bos-permission-formplugin");
            progress = 20;
            feedbackProgress(progress, desc, null);
            // 获取取消标志
            if (isStop()) {
                stop(); // 放弃执行
            }

            // The job does the copy and all follow-up work, so a failure anywhere inside it,
            // including in busiAfterSave, fails the future rather than execute directly.
            Future<Object> future = pool.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    // These casts unbox the values, so a missing flag key throws a
                    // NullPointerException inside the job.
                    boolean isCopyUserperm = (boolean) params.get("isCopyUserperm");// 是否复制用户权限
                    boolean isCopyRole = (boolean) params.get("isCopyRole");//是否复制角色
                    boolean isCopyBizRole = (boolean) params.get("isCopyBizRole");//是否复制身份
                    boolean isCopyDisfunperm = (boolean) params.get("isCopyDisfunperm");//是否复制禁用功能权限
                    String sourceUserId = (String) params.get("sourceUserId");// 被复制权限用户id
                    List<String> targetUserIdList = (List<String>) params.get("targetUserIdSet");// 获取目标用户id的集合
                    // Ids arrive as strings and are parsed here, so a non-numeric id throws a
                    // NumberFormatException. The new StringBuilder passed in is not read
                    // afterwards.
                    PermissionServiceHelper.copyUserPermission(Long.parseLong(sourceUserId), targetUserIdList.stream().map(x -> Long.parseLong(x)).collect(Collectors.toList()), isCopyUserperm, isCopyRole, isCopyBizRole, isCopyDisfunperm, new StringBuilder());
                    // 成功之后的一些业务写操作
                    busiAfterSave(params);
                    // The loop stops on any non-null result; 1 is the value it checks for.
                    return 1;
                }
            });
            Object o = null;
            // The cap for simulated progress. Starting from 20, it takes 78 timeouts, about 39
            // seconds, to reach 98.
            int target = 98;
            // The loop ends when the job returns. Each 500 ms timeout advances progress by one,
            // up to 98, where it stays until the job ends. If the job throws, get
            // raises an ExecutionException, which the outer catch turns into error feedback.
            while (o == null) {
                try {
                    // Each call blocks for at most 500 ms. For example, a job that takes 3.2
                    // seconds times out about six times, which moves progress from 20 to roughly
                    // 26.
                    o = future.get(Integer.valueOf(500), TimeUnit.MILLISECONDS);
                    if (1 == (int) o) {
                        // 跳出循环
                        progress = target;
                    }
                } catch (InterruptedException e) {
                    // An interrupt is handled like a timeout: progress advances and the loop keeps
                    // waiting for the job.
                    progress = dataSavingProgress(progress, target);
                } catch (TimeoutException e) {
                    progress = dataSavingProgress(progress, target);
                }
            }
            desc = ResManager.loadKDString("操作处理完毕，请等待页面加载。", "UserCopyPermTask_4", "bos-permission-formplugin");
            // The final report stays at 98; this method never sends 100.
            progress = 98;
            feedbackProgress(progress, desc, null);
        } catch (Exception e) {
            log.warn("UserCopyPermTask.execute error", e);
            // Sent with a null showTime, so the map carries no showTime key.
            wrapFeedBack(false, "errorNotice", String.format(ResManager.loadKDString("保存失败或终止操作:%1$s", "UserCopyPermTask_5", "bos-permission-formplugin"), e.getMessage()), null);
        }
    }

    /**
     * Returns the new value rather than changing the caller's int, so callers must assign the
     * result. Once progress equals target it stops rising, but feedback is still sent on every
     * call.
     */
    private int dataSavingProgress(int progress, int target) {
        String desc;
        desc = ResManager.loadKDString("数据存储进行中，请稍后。", "UserCopyPermTask_6", "bos-permission-formplugin");
        if (progress < target) {
            progress++;
        }
        feedbackProgress(progress, desc, null);
        return progress;
    }

    /**
     * Packs the result into a map and sends it through feedbackCustomdata. The showTime key is
     * added only when showTime is not null: 3000 on success, absent on error.
     */
    private void wrapFeedBack(boolean success, String msgType, String msg, Integer showTime) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msgType", msgType);
        result.put("msg", msg);
        if (null != showTime)
            result.put("showTime", showTime);
        feedbackCustomdata(result);
    }

    /**
     * 复制保存权限后，刷新缓存、记录日志等
     *
     * @param params
     * @throws Exception
     */
    private void busiAfterSave(Map<String, Object> params) throws Exception {
        String sourceUserId = (String) params.get("sourceUserId");// 被复制权限用户id
        String userName = (String) params.get("userName");//用户姓名
        String userNumber = (String) params.get("userNumber");//用户编码
        List<String> targetUserIdList = (List<String>) params.get("targetUserIdSet");// 获取目标用户id的集合
        boolean isCopyUserperm = (boolean) params.get("isCopyUserperm");// 是否复制用户权限
        boolean isCopyRole = (boolean) params.get("isCopyRole");//是否复制角色
        boolean isCopyBizRole = (boolean) params.get("isCopyBizRole");//是否复制身份
        boolean isCopyDisfunperm = (boolean) params.get("isCopyDisfunperm");//是否复制禁用功能权限
        // 清缓存 kd.bos.permission.cache 包名下的
        List<Long> targetUserIds = targetUserIdList.stream().map(x -> Long.valueOf(x)).collect(Collectors.toList());
        // Caches are cleared before logging, so a failure in the log step does not leave stale
        // caches for the targets.
        reloadCache(targetUserIds);

        // 记日志
        if (PermCommonUtil.isEnablePermLog()) {
            // Reads the request context of the pool thread that runs the job.
            String langStr = RequestContext.get().getLang().name();// 获取语言
            // The log records only an after image built from the source user and the four copy
            // flags; pre_data is passed as an empty string.
            String afterData = PermDirectLogHelper.copyPermSaveImage(Long.valueOf(sourceUserId), langStr, true, targetUserIds, isCopyRole, isCopyBizRole, isCopyDisfunperm, isCopyUserperm);
            // 复制权限保存
            String opbtn = ConstantsHelper.getSave();
            // The logged item is the source user, with number and name taken from params.
            copyPermSave2PermLog("btnsave", opbtn, String.valueOf(sourceUserId), userNumber, userName, "", afterData, params);
        }
        // Reached only after caches are cleared. The job returns 1 just after this, so the notice
        // is sent before the polling loop ends.
        wrapFeedBack(true, "successNotice", ResManager.loadKDString("保存成功。", "UserCopyPermTask_7", "bos-permission-formplugin"), 3000);

    }

    /**
     * Builds one permission log row from the arguments and params. Every exception is caught and
     * logged here, so a logging failure never fails the copy or blocks the success notice. For
     * example, a missing oper_id makes toString throw a NullPointerException, and the row is
     * simply skipped.
     */
    private void copyPermSave2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, String preData, String afterData, Map<String, Object> params) {
        // 写权限日志
        try {
            String formNum = (String) params.get("formNum");
            String appIdByFormNum = (String) params.get("appIdByFormNum");
            String cloudId = (String) params.get("cloudId");
            // Room for the roughly twenty keys below without resizing.
            Map<String, Object> map = new HashMap<>(32);
            map.put("number", PermLogUtil.getPermLogFnumber());
            // 保存、提交、撤销审核、启用、禁用等
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("usercopyperm_save");
            // When the business type is not found, both busi_from and busi_type fall back to empty
            // strings.
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appIdByFormNum);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.task.UserCopyPermTask.copyPermSave2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("pre_data", preData); // 复制权限不用记修改前的情况
            map.put("after_data", afterData);
            // oper_id and oper_org_id must be present and numeric; otherwise parsing throws, and
            // the whole row is dropped by the catch below.
            map.put("oper_id", Long.parseLong(params.get("oper_id").toString()));
            map.put("oper_org_id", Long.parseLong(params.get("oper_org_id").toString()));
            map.put("oper_time", TimeServiceHelper.now());
            map.put("client_type", params.get("client_type"));
            map.put("client_ip", params.get("client_ip"));
            map.put("client_name", params.get("client_name"));
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            // The row is wrapped in a single-entry list.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            log.warn("UserCopyPermTask.copyPermSave2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * 改变权限后，需要刷新受影响用户的缓存
     *
     * @param targetUserIds 目标用户id
     */
    private void reloadCache(List<Long> targetUserIds) {
        // 如果受影响用户不多（不超过5） 则只清除受影响用户的用户菜单缓存，否则清空所有用户菜单缓存
        if (targetUserIds.size() <= 5) {
            // For example, 3 targets take this per-user branch, while 6 targets take the else
            // branch, which clears the menu, app and dimension caches for all users.
            for (Long userId : targetUserIds) {
                UserMenuCache.removeCache(userId);
            }
            UserAppCache.removeCache(targetUserIds);
            UserHasPermDimObjCache.removeCache(targetUserIds);
        } else {
            UserAppCache.removeUserAppCache();
            UserMenuCache.removeUserMenuAllCache();
            UserHasPermDimObjCache.removeAllCache();
        }
        // 其余缓存都直接删除
        FieldPermissionCache.removeAllCache();
        // Field, data permission and data rule caches are cleared for everyone, whatever the
        // number of targets.
        DataPermissionCache.removeAllCache();
        DataRuleCache.removeAllCache();

        //清除登陆组织缓存
        UserHasPermOrgCache.clearUserLoginOrgs(targetUserIds);

        // 这里调用刷新菜单权限的方法，清空客户端缓存
        PermCommonUtil.cancelShowForm(targetUserIds, null, true);
    }


}
