/*
 * Lets an operator copy chosen kinds of permission from one source user, passed in as the
 * "paramUserId" custom parameter, to one or more target users. On setup it limits the target-user
 * picker. On save it checks the four copy checkboxes, builds a confirmation prompt and checks
 * every chosen target against the operator's managed users. On confirm it submits a realtime
 * background job carrying the flags and user ids, shown through a job progress form. When that
 * form closes, the job's result message is shown; on success this form closes and the parent view
 * is refreshed. The model fields originuser, targetuser and the checkboxes are the state read at
 * each step.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.util.StringUtils;

/**
 * 复制用户权限插件
 */
public class UserCopyPermPlugin extends AbstractListPlugin {
    private static final Log logger = LogFactory.getLog(UserCopyPermPlugin.class);
    /* -------------------- 基础字段 -------------------- */

    /**
     * 目标用户
     */
    private static final String PROP_TARGETUSER = "targetuser";
    /**
     * 已分配通用角色
     */
    private static final String PROP_COPYROLE = "copyrole";
    /**
     * 已分配业务角色
     */
    private static final String PROP_COPYBIZROLE = "copybizrole";
    /**
     * 直接禁用权限
     */
    private static final String PROP_COPYDISFUNPERM = "copydisfunperm";

    /**
     * Resource project name passed to every ResManager lookup so the localized texts of this
     * plugin resolve from one place.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    //确定时的回调刷新
    private static final String CONFIRMCALLBACK_SAVE = "confirmcallback_save";

    /**
     * Registers btnsave so click() receives it, then sets up the target-user picker; both must
     * happen here before the user can interact.
     */
    @Override
    public void initialize() {
        this.addClickListeners(new String[]{"btnsave"});
        addListener();
    }

    /**
     * Limits the targetuser picker to users other than the source user and the current operator,
     * and whose usertype is not "6". Long.valueOf throws NumberFormatException when "paramUserId"
     * is absent or not numeric, so the caller must always pass it. Unless the form was opened with
     * FormShowParam_ShowForSpecialUser set to "true", every picker opening also gets the
     * isOrgBaseAdmin parameter.
     */
    private void addListener() {
        BasedataEdit bde = getControl(PROP_TARGETUSER);
        String strUserId = (String)this.getView().getFormShowParameter().getCustomParam("paramUserId");
        List<Long> userList = new ArrayList<>(2);
        userList.add(Long.valueOf(strUserId));
        userList.add(RequestContext.get().getCurrUserId());
        // These same exclusions are rebuilt in checkUserRange, so the two places must stay in step
        // or valid picks would be rejected on save.
        QFilter qFilter = new QFilter("id", "not in", userList);
        qFilter.and(new QFilter("usertype", "!=", "6"));
        bde.setQFilter(qFilter);
        String showForSpecial = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if (!"true".equals(showForSpecial)) {
            bde.addBeforeF7SelectListener(new BeforeF7SelectListener() {
                public void beforeF7Select(BeforeF7SelectEvent e) {
                    e.getFormShowParameter().setCustomParam("isOrgBaseAdmin", true);
                }
            });
        }

    }

    /**
     * Copies the source user id into originuser so the confirmation text and copyPerm can read the
     * source user from the model, not from the show parameter.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        String strUserId = (String)this.getView().getFormShowParameter().getCustomParam("paramUserId");
        this.getModel().setValue("originuser", Long.valueOf(Long.parseLong(strUserId)));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    /**
     * Handles btnsave only: validates input, builds the confirmation text, checks the operator's
     * range and then asks for confirmation. Nothing is copied here; the copy starts only from
     * confirmCallBack.
     */
    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        switch (c.getKey().toLowerCase()) {
            case "btnsave": {
                IDataModel model = this.getModel();
                //校验 目标用户 是否为空
                Object targetUserObjs = model.getValue(PROP_TARGETUSER);
                // targetuser is a multi-select field, so its value is a collection; an empty
                // collection counts as no selection just like null.
                if (null == targetUserObjs
                        || (targetUserObjs instanceof DynamicObjectCollection && ((DynamicObjectCollection)targetUserObjs).size() == 0)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择“目标用户”。", "UserCopyPermPlugin_0", SYSTEM_TYPE));
                    return;
                }
                //校验 至少点击一个复制的权限
                boolean isCopyRole = (Boolean)model.getValue(PROP_COPYROLE);
                boolean isCopyBizRole = (Boolean)model.getValue(PROP_COPYBIZROLE);
                boolean isCopyDisfunperm = (Boolean)model.getValue(PROP_COPYDISFUNPERM);
                boolean isCopyUserperm = (Boolean)model.getValue("copyuserperm");
                // At least one of the four kinds must be ticked. This also guarantees copyPermType
                // below is not empty when its last character is removed.
                if (!isCopyRole && !isCopyDisfunperm && !isCopyUserperm && !isCopyBizRole) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择复制的权限。", "UserCopyPermPlugin_1", SYSTEM_TYPE));
                    return;
                }

                DynamicObject sourceUser = (DynamicObject)model.getValue("originuser");
                String sourceUserName = sourceUser.getString("name");
                // 要复制权限类型
                StringBuilder copyPermType = new StringBuilder();
                if (isCopyRole) {
                    copyPermType.append(
                            ResManager.loadKDString("“已分配通用角色”", "UserCopyPermPlugin_4", SYSTEM_TYPE))
                            .append("、");
                }
                if (isCopyBizRole) {
                    copyPermType.append(
                            ResManager.loadKDString("“已分配业务角色”", "UserCopyPermPlugin_5", SYSTEM_TYPE))
                            .append("、");
                }
                if (isCopyUserperm) {
                    copyPermType.append(
                            ResManager.loadKDString("“直接授权权限”", "UserCopyPermPlugin_6", SYSTEM_TYPE))
                            .append("、");
                }
                if (isCopyDisfunperm) {
                    copyPermType.append(
                            ResManager.loadKDString("“直接禁用权限”", "UserCopyPermPlugin_7", SYSTEM_TYPE))
                            .append("、");
                }
                // Drops the trailing "、" left after the last kind; with role and business role
                // ticked the text becomes "“已分配通用角色”、“已分配业务角色”".
                copyPermType.deleteCharAt(copyPermType.length() - 1);
                String strCopyPermType = copyPermType.toString();
                // 提示文本，没有“吗”字
                StringBuilder message = new StringBuilder();
                message.append(String.format(
                        ResManager.loadKDString("您确定将用户“%1$s”的%2$s复制给", "UserCopyPermPlugin_2", SYSTEM_TYPE),
                        sourceUserName, strCopyPermType));

                DynamicObjectCollection targetUserCollection = (DynamicObjectCollection)model.getValue(PROP_TARGETUSER);
                // Only the first five target names are listed. With 3 targets the text reads
                // "…复制给用户" plus three names and "吗？". With 7 targets the "用户" word is left out and
                // five names are followed by "等7个用户吗？".
                int count = targetUserCollection.size();
                boolean isOmit = false;
                if (count > 5) {
                    count = 5;
                    isOmit = true;
                }
                if (!isOmit) {
                    message.append(
                            ResManager.loadKDString("用户", "UserCopyPermPlugin_9", SYSTEM_TYPE));
                }
                // Appends the escaped text \r\n as literal backslash sequences, not control
                // characters, between the question and the names.
                message.append("\\r\\n");
                // Holds the ids of every target user for the range check. The set absorbs the ids
                // already added in the first loop, so the second loop leaves it holding all
                // targets, not just the five shown.
                Set<Long> userIdSet = new HashSet<>(8);
                for (int i = 0; i < count; i++) {
                    DynamicObject user = targetUserCollection.get(i).getDynamicObject("fbasedataid");
                    String targetUserName = user.getString("name");
                    message.append('“').append(targetUserName).append("”，");
                    userIdSet.add(user.getLong("id"));
                }
                for (DynamicObject targetUser : targetUserCollection) {
                    userIdSet.add(targetUser.getDynamicObject("fbasedataid").getLong("id"));
                }
                // Removes the "，" after the last listed name before the closing words are added.
                message.deleteCharAt(message.length() - 1);
                if (isOmit) {
                    message.append(
                            ResManager.loadKDString("等", "UserCopyPermPlugin_10", SYSTEM_TYPE))
                            .append(targetUserCollection.size()).append(ResManager
                            .loadKDString("个用户吗？", "UserCopyPermPlugin_11", SYSTEM_TYPE));
                } else {
                    message.append(
                            ResManager.loadKDString("吗？", "UserCopyPermPlugin_12", SYSTEM_TYPE));
                }

                // 检查当前用户是否具有管辖范围内的目标用户的复制权限
                if(!checkUserRange(userIdSet)) {
                    // checkUserRange has already shown which users are out of range, so the
                    // confirmation is skipped and nothing is submitted.
                    return;
                }

                // 设置回调
                ConfirmCallBackListener confirmCallBackListener =
                        new ConfirmCallBackListener("confirmcallback_save", this);
                // The callback id must match the one tested in confirmCallBack, or confirming
                // would do nothing.
                this.getView().showConfirm(message.toString(), MessageBoxOptions.YesNo,
                        confirmCallBackListener);
            }
            break;
        }
    }

    /**
     * Re-queries the users the operator may pick, using the same exclusions as the picker: source
     * user, current operator and usertype "6". isOrgBaseAdmin is true unless the special-user flag
     * is "true", and null then. Returns false and shows a tip naming each chosen id missing from
     * that set. Example: targets {1,2,3} with range {1,3} gives noPermUserIds [2], and the tip
     * lists user 2's true name.
     */
    private boolean checkUserRange(Set<Long> userIdSet) {
        String strUserId = (String)this.getView().getFormShowParameter().getCustomParam("paramUserId");
        Set<Long> excludeUserIdSet = new HashSet<>(2);
        // Unlike addListener, an empty "paramUserId" is tolerated here and simply not excluded.
        if (StringUtils.isNotEmpty(strUserId)) {
            excludeUserIdSet.add(Long.valueOf(strUserId));
        }
        excludeUserIdSet.add(RequestContext.get().getCurrUserId());
        Set<String> userTypeNotInSet = new HashSet<>(8);
        userTypeNotInSet.add("6");
        Boolean isOrgBaseAdmin = null;
        String showForSpecial = (String)this.getView().getFormShowParameter()
                .getCustomParam("FormShowParam_ShowForSpecialUser");
        if (!"true".equals(showForSpecial)) {
            isOrgBaseAdmin = true;
        }
        Set<PermUser> targetUserIdSet =
                UserHelper.getF7Users(true, isOrgBaseAdmin, null, excludeUserIdSet,
                        true, null, null, userTypeNotInSet);
        Set<Long> rangeUserIdSet =
                targetUserIdSet.stream().map(PermUser::getUserId).collect(Collectors.toSet());
        List<Long> noPermUserIds =
                ListUtil.removeAll(new ArrayList<>(userIdSet), new ArrayList<>(rangeUserIdSet));
        if (null != noPermUserIds && !noPermUserIds.isEmpty()) {
            Map<Long, User> userInfoMapByIds =
                    UserHelper.getUserInfoMapByIds(new HashSet<>(noPermUserIds), RequestContext.get().getLang().name());
            StringBuilder sb = new StringBuilder();
            sb.append('：');
            // The first name is written without a separator and later ones with a leading "，". Ids
            // without user info are skipped, so the list can be shorter than noPermUserIds.
            Long firstUserId = noPermUserIds.get(0);
            User firstUsr = userInfoMapByIds.get(firstUserId);
            if (null != firstUsr) {
                sb.append(firstUsr.getFtruename());
            }
            for (int i = 1; i < noPermUserIds.size(); i++) {
                Long uId = noPermUserIds.get(i);
                User uu = userInfoMapByIds.get(uId);
                if (null != uu) {
                    sb.append('，').append(uu.getFtruename());
                }
            }
            // The tip is shown with a display time of 5000 and the text "：name1，name2" inserted
            // after the range message.
            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "以下用户不在您的管辖范围内%1$s。", "UserCopyPermPlugin_14",
                            SYSTEM_TYPE),
                    sb.toString()), 5000);
            return false;
        }
        return true;
    }

    /**
     * Acts only on the save confirmation answered Yes. The checkbox values are read again from the
     * model because the dialog does not carry them.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (callBackId.equals("confirmcallback_save")) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                IFormView view = this.getView();
                if (view != null) {
                    IDataModel model = view.getModel();
                    boolean isCopyRole = (Boolean)model.getValue(PROP_COPYROLE);
                    boolean isCopyBizRole = (Boolean)model.getValue(PROP_COPYBIZROLE);
                    boolean isCopyDisfunperm = (Boolean)model.getValue(PROP_COPYDISFUNPERM);
                    boolean isCopyUserperm = (Boolean)model.getValue("copyuserperm");
                    copyPerm(isCopyRole, isCopyBizRole, isCopyDisfunperm, isCopyUserperm);
                }
            }
        }
    }

    /**
     * Builds a realtime job in app "bos" that runs as the current user and org, with a
     * time-stamped number and a random UUID id that is logged. Its params hold the four flags, the
     * source user's id, name and number, the target ids, and form, app and client details. The job
     * is dispatched through a progress form that cannot be stopped and that reports back through
     * "taskcloseback". Any exception is logged and rethrown as a KDBizException with code "0" and
     * the original message.
     */
    private void copyPerm(boolean isCopyRole, boolean isCopyBizRole, boolean isCopyDisfunperm, boolean isCopyUserperm) {
        try{
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("bos");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            jobInfo.setNumber("perm-usercopypermtaskjob" + System.currentTimeMillis());
            LocaleString captionLocalString =
                    ResManager.getLocaleString("用户复制权限异步任务的执行", "UserCopyPermPlugin_13",
                            SYSTEM_TYPE);
            jobInfo.setlName(captionLocalString);
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            logger.info("UserCopyPermPlugin.copyPerm JobId:{}", jobId);
            jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.UserCopyPermTask");
            Map<String, Object> params = new HashMap<>();
            params.put("isCopyRole", isCopyRole);
            params.put("isCopyBizRole", isCopyBizRole);
            params.put("isCopyDisfunperm", isCopyDisfunperm);
            params.put("isCopyUserperm", isCopyUserperm);
            //源用户
            IDataModel dataModel = this.getModel();
            DynamicObject sourceUser = (DynamicObject)dataModel.getValue("originuser");
            // The source id is passed as a string, and the target ids are collected as strings
            // into a set, so duplicate targets are sent once.
            String sourceUserId = sourceUser.getString("id");
            String userName = sourceUser.getString("name");
            String userNumber = sourceUser.getString("number");
            //目标用户
            DynamicObjectCollection targetUserCollection = (DynamicObjectCollection)dataModel.getValue("targetuser");
            Set<String> targetUserIdSet = new HashSet<>(8);
            for (DynamicObject targetUser : targetUserCollection) {
                DynamicObject user = targetUser.getDynamicObject("fbasedataid");
                String targetUserId = user.getString("id");
                targetUserIdSet.add(targetUserId);
            }
            //传参
            params.put("sourceUserId", sourceUserId);
            params.put("userName", userName);
            params.put("userNumber", userNumber);
            params.put("targetUserIdSet", targetUserIdSet);
            // The form's entity name, the app id resolved from it and the show parameter, and that
            // app's cloud id are passed on with the operator and client details. client_type and
            // client_name both carry getClient().
            String formNum = this.getModel().getDataEntityType().getName();
            String appId = AppHelper.getCurAppId(formNum, this.getView().getFormShowParameter().getAppId());
            String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
            params.put("formNum", formNum);
            params.put("appIdByFormNum", appId);
            params.put("cloudId", cloudId);
            params.put("oper_id", RequestContext.get().getCurrUserId());
            params.put("oper_org_id", RequestContext.get().getOrgId());
            params.put("client_type", RequestContext.get().getClient());
            params.put("client_ip", RequestContext.get().getLoginIP());
            params.put("client_name", RequestContext.get().getClient());
            jobInfo.setParams(params);
            // 设置回调
            CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
            //弹出异步任务处理页面
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(captionLocalString.getLocaleValue());
            jobFormInfo.setCloseCallBack(closeCallBack);
            jobFormInfo.setCanStop(false);
            jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
            JobForm.dispatch(jobFormInfo, this.getView());
            // 刷新列表
            this.getView().sendFormAction(this.getView());
        }catch(Exception e){
            logger.warn("UserCopyPermPlugin.copyPerm error", e);
            throw new KDBizException(new ErrorCode("0",e.getMessage()));
        }

    }

    /**
     * Only the close of the progress form opened by copyPerm, identified by "taskcloseback", is
     * handled here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (kd.bos.dataentity.utils.StringUtils.equals(actionId, "taskcloseback")) {
            this.taskCallBack(e.getReturnData());
        }
    }

    //结束异步任务后台
    private void taskCallBack(Object returnData) {
        // Expects a Map whose "taskinfo" entry is a TaskInfo JSON string. Anything else, a blank
        // string or an unfinished task is ignored. The task's data is itself JSON with msg,
        // msgType and, for success, showTime.
        if (returnData == null) {
            return;
        }
        if (returnData instanceof Map) {
            Map<String, Object> result = (Map)returnData;
            Object taskInfoObj = result.get("taskinfo");
            if (null == taskInfoObj) {
                return;
            }
            String taskInfoStr = (String)taskInfoObj;
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if (taskInfo.isTaskEnd()) {
                    String data = taskInfo.getData();
                    Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                    IFormView view = this.getView();
                    String msg = String.valueOf(dataMap.get("msg"));
                    String msgType = String.valueOf(dataMap.get("msgType"));
                    // String.valueOf turns a missing msgType into "null", which matches no case,
                    // so such results and any other type show nothing.
                    switch (msgType) {
                        case "errorNotice":
                            view.showErrorNotification(msg);
                            break;
                        case "successNotice":
                            // 关闭复制权限界面 - 不需要触发“关闭前事件”
                            this.getModel().setDataChanged(false);
                            this.getPageCache()
                                    .remove("pgCache_custom_dataChanged");
                            Integer showTime = (Integer)dataMap.get("showTime");
                            // The success message goes to the parent view because this view is
                            // closed right after.
                            view.getParentView().showSuccessNotification(msg, showTime);
                            // 刷新列表
                            view.sendFormAction(this.getView().getParentView());
                            view.close();
                            break;
                    }
                }
            }
        }
    }

}
