/*
 * Lets an administrator edit which business roles are bound to one user, with optional start and
 * end validity times per role. Before the form opens, preOpenForm admits only super or admin
 * users; afterCreateNewData then loads the target user's existing bindings into the entry grid,
 * and listeners keep pickers from offering disabled or already chosen roles. Changing the header
 * user either jumps to an already open page for that user or reloads this page under a new page
 * id, moving the edit mutex with it. Save runs through a client callback so a pending date error
 * in the page cache can cancel it; the save replaces all bindings in one transaction, writes logs,
 * clears caches and rebuilds license groups on a thread pool. Closing or switching away releases
 * the mutex and the editing marker when the view is in edit status.
 */
package kd.bos.permission.formplugin.plugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.cache.BizRoleService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.preOpenPermFormCheck;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogBusiRole;
import kd.bos.permission.log.model.LogCommonRole;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * 用户分配业务角色
 */
public class UserAssignBizRolePlugin extends AbstractFormPlugin implements preOpenPermFormCheck {

    /**
     * Operation key used with the "bos_usergroup_user" entity for every MutexHelper require and
     * release call in this class.
     */
    private static final String ASSIGN_BIZROLE = "assignbizrole";

    /**
     * Prefix for the query tag, the error code of thrown save failures and the thread pool task
     * name.
     */
    private final static String CLASS_NAME = "UserAssignBizRolePlugin";
    // 日志
    private static Log logger = LogFactory.getLog(UserAssignBizRolePlugin.class);
    // 单据实体
    public static final String ENTITYNAME = "perm_userbizrole";
    // 主工具栏
    public static final String TOOLBARMAIN = "maintoolbar";
    // 保存按钮
    public static final String BARITEM_SAVE = "baritem_save";

    // 分配用户
    public static final String SELECTED_USER = "user";
    // 子工具栏
    public static final String BIZROLETOOLBAR = "bizroletoolbar";
    // 分配角色分录
    public static final String BIZROLE_ENTRY = "bizrole_entry";
    // 添加角色按钮
    public static final String ADD_BIZROLE = "add_bizrole";
    // 业务角色字段
    public static final String BIZROLE = "bizrole";
    //角色开始时间
    public static final String STARTTIME = "starttime";

    //角色结束时间
    public static final String ENDTIME = "endtime";

    // 提醒消息框回调ID
    public final static String CALLBACKID_UPDATE_CHECK = "continue_close";


    // 弹出列表回调
    private static final String CLSCALLBCKID_ADDBIZROLE = "CloseCallBackId_addBizRole";
    // 生效失效时间相关日期属性值改变错误标识
    private static final String PROPERTY_CHANGED_ERROR = "propertyChangedError";

    /**
     * Role list captured in saveInfo before the bindings are rewritten; cancelShowFormRights diffs
     * it against the list read after the write, and it stays null until a save runs.
     */
    private List<LogBusiRole> preBizRole = null;

    @Override
    public void initialize() {
        super.initialize();
        // With validity times off, the two date columns are hidden; fillBizRoleList and modifyDate
        // also skip them under the same switch.
        if (!PermCommonUtil.isEnableValidateTime()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{STARTTIME, ENDTIME});
        }
    }

    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        final IFormView currentView = this.getView();

        // 增加列表按钮事件
        this.addItemClickListeners(new String[]{TOOLBARMAIN});

        // 获取按钮控件
        final Toolbar bizroletoolbar = this.getControl(BIZROLETOOLBAR);
        // The add button opens a multi-select list of perm_busirole; the picked rows come back in
        // closedCallBack under CLSCALLBCKID_ADDBIZROLE.
        bizroletoolbar.addItemClickListener(new ItemClickListener() {

            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                if (ADD_BIZROLE.equals(itemKey)) {
                    ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_busirole", true);
                    lsp.setCloseCallBack(new CloseCallBack(UserAssignBizRolePlugin.this, CLSCALLBCKID_ADDBIZROLE));

                    // Restricts the list to enabled roles and drops roles already in the grid, so
                    // one role cannot be added twice.
                    remainBizRoleId(lsp);

                    currentView.showForm(lsp);
                }
            }
        });

        // 业务角色F7
        final BasedataEdit bde = this.getControl(BIZROLE);
        bde.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                ListShowParameter lsp = (ListShowParameter) e.getFormShowParameter();
                // 排除之前已经选择的业务角色，不可重复选择
                remainBizRoleId(lsp);

            }
        });

        // 用户F7：排除机器人用户及已选业务角色
        final BasedataEdit user = this.getControl(SELECTED_USER);
        // The user picker is opened from the header field; its list is narrowed before it shows.
        user.addBeforeF7SelectListener(new BeforeF7SelectListener() {

            @Override
            public void beforeF7Select(BeforeF7SelectEvent e) {
                ListShowParameter lsp = (ListShowParameter) e.getFormShowParameter();
                //排除机器人用户
                List<Long> robotIds = PermCommonUtil.getRobotIds();
                // Robot users are excluded here; saveInfo also rejects a robot that has any role
                // rows.
                e.getCustomQFilters().add(new QFilter("id", "not in", robotIds));

                remainBizRoleId(lsp);
            }

        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is read; the row index matters only for the date
        // columns.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        String propName = e.getProperty().getName();
        if (propName.equals(SELECTED_USER)) {
            // Clearing the user is undone: the previous user is written back and the changed flag
            // is reset, so clearing alone never counts as an unsaved edit.
            if (newValue == null) {
                // 若前一次有值，后一次清空，则默认将用户设置回去
                if (null != oldValue) {
                    this.getModel().setValue(e.getProperty().getName(), oldValue);
                    this.getModel().setDataChanged(false);
                }
            } else {
                boolean canSwitchToAnotherUser = false;
                Long newUserId = ((DynamicObject) newValue).getLong("id");
                // 选择id为1的用户时不跳转，恢复为原用户
                if (newUserId.equals(1L)) {
                    if (oldValue != null) {
                        Long oldUserId = ((DynamicObject) oldValue).getLong("id");
                        if (oldUserId.equals(1L)) {
                            return;
                        }
                    }
                    this.getModel().setValue(SELECTED_USER, oldValue);
                } else {
                    canSwitchToAnotherUser = true;
                }

                if (canSwitchToAnotherUser) {
                    FormShowParameter param = this.getView().getFormShowParameter();

                    String pageId = this.getView().getPageId();
                    // The page id is split on "|" and its third segment holds the user id, so the
                    // page id must have at least three segments; for example "a|b|100" switched to
                    // user 200 becomes "a|b|200".
                    String[] pageIdSplit = pageId.split("\\|");
                    String oldUserId = pageIdSplit[2];
                    // The page already belongs to the chosen user, so there is nothing to switch.
                    if (oldUserId.equals(String.valueOf(newUserId))) {
                        return;
                    }

                    // 替换pageId中的用户id
                    pageIdSplit[2] = String.valueOf(newUserId);
                    String newPageId = String.join("|", pageIdSplit);

                    // An open view registered under the new page id means this user is already
                    // being edited in another tab.
                    IFormView newFv = this.getView().getView(newPageId);
                    if (newFv != null) {
                        // 1、改当前视图的值为原来的值
                        this.getModel().setValue(SELECTED_USER, oldUserId);
                        this.getModel().setDataChanged(false);

                        // 2、关闭当前视图并激活指定视图
                        this.getView().close();
                        newFv.activate();
                        // 3、发送前端事件
                        this.getView().sendFormAction(newFv);
                    } else {
                        // No open view exists, so the same form is reshown in place under the new
                        // page id.
                        param.getOpenStyle().setShowType(ShowType.InCurrentForm);
                        param.setPageId(newPageId);

                        StringBuilder sbErrorInfo = new StringBuilder();
                        // 1、释放原来用户的互斥锁
                        // 2、申请新用户锁
                        if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                            MutexHelper.release("bos_usergroup_user", ASSIGN_BIZROLE, oldUserId);
                            UserHelper.delEditingPermUserId(Lists.newArrayList(oldUserId));
                        }
                        // The new user's lock decides the status: on success the form is editable,
                        // otherwise it opens read-only with the reason left in sbErrorInfo.
                        if (MutexHelper.require("bos_usergroup_user", newUserId, ASSIGN_BIZROLE, true, sbErrorInfo)) {
                            this.getView().setStatus(OperationStatus.EDIT);
                        } else {
                            this.getView().setStatus(OperationStatus.VIEW);
                        }

                        // afterCreateNewData of the reshown form reads this parameter to load the
                        // new user's roles.
                        param.setCustomParam("paramUserId", String.valueOf(newUserId));

                        this.getView().showForm(param);
                        this.getModel().setDataChanged(false);
                    }
                }
            }
        } else if (STARTTIME.equals(propName) || ENDTIME.equals(propName)) {
            // 回设原值时触发的属性改变事件，跳过
            if (getPageCache().get("pgCache_skipSetDate") != null) {
                getPageCache().remove("pgCache_skipSetDate");
                return;
            }

            // Each new date edit clears the previous error, so only the latest failed edit can
            // block the next save.
            getPageCache().remove(PROPERTY_CHANGED_ERROR);
            if (!dateValidate(rowIndex, propName, newValue)) {
                // 生效、失效时间不符合预期，修改界面值为原值
                getPageCache().put(PROPERTY_CHANGED_ERROR, Boolean.TRUE.toString());
                getPageCache().put("pgCache_skipSetDate", "true");
                getModel().setValue(propName, oldValue, rowIndex);
            }
        }
    }

    /**
     * 生效失效时间相关属性改变合法性校验
     */
    private boolean dateValidate(int rowIndex, String property, Object newValue) {
        // A missing start or end time always passes; the start must be strictly earlier than the
        // end, so equal times fail and row index 0 is reported as row 1.
        if (STARTTIME.equals(property)) {
            Date newStartTime = (Date) newValue;
            Date endTime = (Date) getModel().getValue(ENDTIME, rowIndex);
            if (null == newStartTime || null == endTime) {
                return true;
            }

            if (newStartTime.compareTo(endTime) >= 0) {
                // 第%1$s行的“生效时间”需小于“失效时间”。
                String error = String
                        .format(ResManager.loadKDString("第%1$s行的“生效时间”需小于“失效时间”。", "BizRoleAssignUserPlugin_19",
                                "bos-permission-formplugin", new Object[0]), rowIndex + 1);
                this.getView().showErrorNotification(error);
                return false;
            }
        } else {
            // A cleared end time always passes without comparing to the start or to now.
            Date newEndTime = (Date) newValue;
            if (null == newEndTime) {
                return true;
            }

            // An end time earlier than the current moment fails before the start time is looked
            // at.
            if (newEndTime.before(new Date())) {
                // 第%1$s行的“失效时间”需大于当前时间。
                String error = String
                        .format(ResManager.loadKDString("第%1$s行的“失效时间”需大于当前时间。", "BizRoleAssignUserPlugin_18",
                                "bos-permission-formplugin", new Object[0]), rowIndex + 1);
                this.getView().showErrorNotification(error);
                return false;
            }

            Date startTime = (Date) getModel().getValue(STARTTIME, rowIndex);
            if (startTime == null) {
                return true;
            }
            // The end must be strictly after the start, so an end equal to the start fails here.
            if (newEndTime.compareTo(startTime) <= 0) {
                // 第%1$s行的“失效时间”需大于“生效时间”。
                String error = String
                        .format(ResManager.loadKDString("第%1$s行的“失效时间”需大于“生效时间”。", "BizRoleAssignUserPlugin_20",
                                "bos-permission-formplugin", new Object[0]), rowIndex + 1);
                this.getView().showErrorNotification(error);
                return false;
            }
        }

        return true;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        // The return data is only a ListSelectedRowCollection when rows were confirmed; any other
        // close adds nothing.
        if (CLSCALLBCKID_ADDBIZROLE.equals(actionId) && e.getReturnData() instanceof ListSelectedRowCollection) {
            List<Object[]> selectedRowIds = new ArrayList<Object[]>(10);
            ListSelectedRowCollection selectRows = (ListSelectedRowCollection) e.getReturnData();
            Iterator<ListSelectedRow> iterator = selectRows.iterator();
            while (iterator.hasNext()) {
                ListSelectedRow row = iterator.next();
                // Each pick becomes a one-item array holding only the role id, so fillBizRoleList
                // leaves its date cells empty.
                Long bizRoleID = (Long) row.getPrimaryKeyValue();
                selectedRowIds.add(new Object[]{bizRoleID});
            }
            this.fillBizRoleList(selectedRowIds);

        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The target user id comes as a string custom parameter; Long.valueOf below throws if it
        // is missing or not numeric.
        String userID = (String) this.getView().getFormShowParameter().getCustomParam("paramUserId");
        this.getModel().setValue(SELECTED_USER, userID);

        FormShowParameter fsp = this.getView().getFormShowParameter();
        OperationStatus status = fsp.getStatus();
        //编辑态加入缓存
        if (OperationStatus.EDIT.equals(status)) {
            // In edit status the user is marked as being edited; beforeClosed, confirmCallBack and
            // the user switch remove that mark.
            UserHelper.addEditingPermUserId(Lists.newArrayList(userID));
        }
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        List<Object[]> bizRoleList = new ArrayList<Object[]>(100);
        // Date columns are selected only with validity times on, giving arrays {id} or {id, start,
        // end}, the two shapes fillBizRoleList reads.
        String selectFields = "bizrole.id";
        if (enableValidateTime) {
            selectFields += ",starttime,endtime";
        }
        // The DataSet closes when the try block ends; rows come in descending role id order.
        try (DataSet queryDataSet = QueryServiceHelper.queryDataSet(
                CLASS_NAME + "." + "afterCreateNewData", ENTITYNAME, selectFields,
                new QFilter[]{new QFilter(SELECTED_USER, "=", Long.valueOf(userID))},
                "bizrole.id desc")) {
            while (queryDataSet.hasNext()) {
                Row row = queryDataSet.next();
                Long roleID = row.getLong("bizrole.id");
                if (enableValidateTime) {
                    Date startTime = row.getDate(STARTTIME);
                    Date endTime = row.getDate(ENDTIME);
                    bizRoleList.add(new Object[]{roleID, startTime, endTime});
                } else {
                    bizRoleList.add(new Object[]{roleID});
                }
            }
        }
        this.fillBizRoleList(bizRoleList);
    }

    /**
     * 填充业务角色列表
     */
    private void fillBizRoleList(List<Object[]> bizRoleList) {
        // A null or empty list changes nothing, not even the grid refresh.
        if (bizRoleList == null || bizRoleList.isEmpty()) {
            return;
        }
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        // Rows are written between beginInit and endInit, and the grid is redrawn once with
        // updateView after the loop.
        getModel().beginInit();
        for (int i = 0; i < bizRoleList.size(); i++) {
            // Rows are appended to existing rows, never replacing them; duplicates are kept out
            // only by the picker filter in remainBizRoleId.
            int newEntryRow = getModel().createNewEntryRow(BIZROLE_ENTRY);
            this.getModel().setEntryCurrentRowIndex(BIZROLE_ENTRY, newEntryRow);
            getModel().setValue(BIZROLE, bizRoleList.get(i)[0], newEntryRow);
            //生效时间/失效时间
            if (enableValidateTime) {
                // The length checks let the one-item arrays from closedCallBack pass, and null
                // dates leave cells empty.
                if (bizRoleList.get(i).length > 1 && bizRoleList.get(i)[1] != null) {
                    getModel().setValue(STARTTIME, bizRoleList.get(i)[1], newEntryRow);
                }
                if (bizRoleList.get(i).length > 2 && bizRoleList.get(i)[2] != null) {
                    getModel().setValue(ENDTIME, bizRoleList.get(i)[2], newEntryRow);
                }
            }
        }
        getModel().endInit();
        getView().updateView(BIZROLE_ENTRY);
    }

    // 工具栏点击事件
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The save is not done here; a client callback named baritem_save is queued with zero
        // delay, and the client's answer reaches clientCallBack, which does the real work.
        if (BARITEM_SAVE.equals(itemKey)) {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            Map<String, Object> param = new HashMap<>(8);
            param.put("name", BARITEM_SAVE);
            param.put("duration", 0);
            param.put("async", Boolean.TRUE);
            proxy.addAction("addClientCallBack", param);
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        if (BARITEM_SAVE.equals(e.getName())) {
            // Without a date error the save runs; with one, this click is spent clearing the flag
            // and the next click saves.
            if (getPageCache().get(PROPERTY_CHANGED_ERROR) == null) {
                saveInfo();
            } else {
                getPageCache().remove(PROPERTY_CHANGED_ERROR);
            }

        }
    }

    private void saveInfo() {
        IDataModel dataModel = this.getModel();
        // The user field must hold a value; getLong on a null user would throw before any check.
        DynamicObject user = (DynamicObject) dataModel.getValue(SELECTED_USER);
        final Long userID = user.getLong("id");

        // Skipped for a null or zero id; otherwise a disabled user stops the save with the given
        // message.
        if (null != userID && !Objects.equals(0L, userID)) {
            PermCommonUtil.checkUserEnable(userID, ResManager.loadKDString("该用户使用状态已被禁用，保存失败。",
                    "UserGroupTreeListPlugin_47", "bos-permission-formplugin", new Object[0]));
        }

        String userName = user.getString("name");
        String formNum = dataModel.getDataEntityType().getName();
        final Set<Long> bizRoleIds = new HashSet<>(16);
        final Map<Long, Object[]> assignInfo = new HashMap<>();
        final DynamicObjectCollection bizroleCol = dataModel.getEntryEntity(BIZROLE_ENTRY);
        // 机器人用户不可分配业务角色
        List<Long> robotIds = PermCommonUtil.getRobotIds();
        // A robot with any role row is rejected and nothing is written; a robot with an empty grid
        // goes on and has its bindings cleared.
        if (robotIds.contains(userID) && bizroleCol.size() > 0) {
            // “机器人用户”不可通过“业务角色”进行授权。
            this.getView().showErrorNotification(
                    ResManager.loadKDString("“机器人用户”不可通过“业务角色”进行授权。",
                            "UserAssignBizRolePlugin_0", "bos-permission-formplugin",
                            new Object[0]));
            return;
        }
        
        // Fills bizRoleIds and assignInfo from the grid rows that hold a role.
        this.modifyDate(bizroleCol, bizRoleIds, assignInfo);

        // 获取操作前的业务角色，用于比较变更
        String langStr = RequestContext.get().getLang().name();
        // Taken before the transaction so it reflects the stored state before this save.
        preBizRole = PermDirectLogHelper.getBusiRoleList(userID, langStr);

        // Clearing and rebinding share one transaction; the catch marks it for rollback, so a
        // failure in either leaves the old bindings.
        try (final TXHandle txHandle = TX.required()) {
            try {
                // Stays empty unless permission logging is on; the before image must be taken
                // before the clear below.
                String preData = "";
                if (PermCommonUtil.isEnablePermLog()) {
                    preData = PermDirectLogHelper.userAssignBusiRoleSaveImage(userID, langStr, false);
                }
                // 删除数据
                final boolean clearResult = BizRoleService.clearBizRoleUserBundingByUserId(userID, new StringBuilder());
                if (!clearResult) {
                    // 分配业务角色失败
                    String errorInfo = ResManager.loadKDString("用户分配业务角色失败",
                            "UserAssignBizRolePlugin_2", "bos-permission-formplugin", new Object[0]);
                    throw new KDException(new ErrorCode(CLASS_NAME, errorInfo), errorInfo);
                }

                if (!assignInfo.isEmpty()) {
                    // 保存数据
                    final boolean saveResult = BizRoleService.userBundleBizRole(userID, assignInfo, new StringBuilder());
                    if (!saveResult) {
                        // 分配业务角色失败
                        String errorInfo = ResManager.loadKDString("用户分配业务角色失败",
                                "UserAssignBizRolePlugin_2", "bos-permission-formplugin", new Object[0]);
                        throw new KDException(new ErrorCode(CLASS_NAME, errorInfo), errorInfo);
                    }
                }
                
                // The after image is read inside the same transaction, after the new bindings are
                // written.
                if (PermCommonUtil.isEnablePermLog()) {
                    String afterData = PermDirectLogHelper.userAssignBusiRoleSaveImage(userID, langStr, true);
                    String userNumber = user.getString("number");
                    String opbtn = ConstantsHelper.getSave();
                    userAssignBusiRoleSave2PermLog(BARITEM_SAVE, opbtn, String.valueOf(userID), userNumber, userName, preData, afterData);
                }
                
                // 保存日志记录
                // 用户分配业务角色
                MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("用户分配业务角色",
                        "UserAssignBizRolePlugin_4", "bos-permission-formplugin");
                // 对用户：%1$s (id = %2$s) 分配业务角色，操作成功。
                MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("对用户：%1$s (id = %2$s) 分配业务角色，操作成功。",
                        "UserAssignBizRolePlugin_13", "bos-permission-formplugin");
                String opDescParam[] = new String[]{userName, String.valueOf(userID)};
                // 对用户：%1$s (id = %2$s) 分配业务角色，操作成功。
                String oldOpDescription = String
                        .format(ResManager.loadKDString("对用户：%1$s (id = %2$s) 分配业务角色，操作成功。",
                                "UserAssignBizRolePlugin_13", "bos-permission-formplugin", new Object[0]),
                                userName, String.valueOf(userID));  // 描述

                // Success is logged with "1" under the model's entity name; the failure path logs
                // "0" under ENTITYNAME.
                PermCommonUtil.addLog(null, formNum, null, "1", "save", opNameLangEnumBridge, opDescLangEnumBridge,
                        opDescParam, oldOpDescription, null, null, "secm");

                //根据权限系统参数设置，确认是否取消“表单定制”功能用户权限的缓存，若是，发送取消缓存请求
                if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                    // Runs only when change notice is on; it needs preBizRole, set earlier in this
                    // save.
                    cancelShowFormRights(userID, langStr);
                }

                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。",
                        "UserAssignBizRolePlugin_6", "bos-permission-formplugin", new Object[0]));
                // Marks the model clean so closing right after a save raises no prompt.
                this.getModel().setDataChanged(false);
                // 清除用户组织及维度缓存
                UserHasPermOrgCache.clearUserLoginOrgs(userID);

                UserHasPermDimObjCache.removeCache(userID);

                // License groups are rebuilt on a pool thread that carries the request context,
                // using the role ids gathered by modifyDate.
                ThreadPools.executeOnceIncludeRequestContext(CLASS_NAME,
                        () -> asyncLicGroupByBizAppAndBizObj(userID, bizRoleIds));
                // 清除权限缓存
                CacheMrg.clearAllCache();

            } catch (final Exception ex) {

                // 保存日志记录
                // 用户分配业务角色
                MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("用户分配业务角色",
                        "UserAssignBizRolePlugin_4", "bos-permission-formplugin");
                // 对用户：%1$s (id = %2$s) 分配业务角色，操作失败。
                MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("对用户：%1$s (id = %2$s) 分配业务角色，操作失败。",
                        "UserAssignBizRolePlugin_14", "bos-permission-formplugin");
                String[] opDescParam = new String[]{userName, String.valueOf(userID)};
                // 对用户：%1$s (id = %2$s) 分配业务角色，操作失败。
                String oldOpDescription = String
                        .format(ResManager.loadKDString("对用户：%1$s (id = %2$s) 分配业务角色，操作失败。",
                                "UserAssignBizRolePlugin_14", "bos-permission-formplugin", new Object[0]),
                                userName, String.valueOf(userID));  // 描述

                PermCommonUtil.addLog(null, ENTITYNAME, null, "0", "save", opNameLangEnumBridge, opDescLangEnumBridge,
                        opDescParam, oldOpDescription, null, null, "secm");

                // The exception is not rethrown; the rollback mark and the error notice are the
                // only results the user sees.
                txHandle.markRollback();

                this.getView().showErrorNotification(ResManager.loadKDString("保存失败。",
                        "UserAssignBizRolePlugin_9", "bos-permission-formplugin", new Object[0]));

            }
        }
    }

    /**
     * Rows without a role are skipped; the map is keyed by role id, so two rows with one role keep
     * the later row's dates. Values are {start, end} with times on, else an empty array.
     */
    private void modifyDate(DynamicObjectCollection bizroleCol, Set<Long> bizRoleIds, Map<Long, Object[]> assignInfo) {
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        for (final DynamicObject object : bizroleCol) {
            // 业务角色基础资料
            DynamicObject dynamicObject = object.getDynamicObject(BIZROLE);
            if (dynamicObject == null) {
                continue;
            }
            Long objId = dynamicObject.getLong("id");
            bizRoleIds.add(objId);
            if (enableValidateTime) {
                Date startTime = object.getDate(STARTTIME);
                Date endTime = object.getDate(ENDTIME);
                assignInfo.put(objId, new Object[]{startTime, endTime});
            } else {
                assignInfo.put(objId, new Object[]{});
            }
        }
    }

    /**
     * Cancels the user's cached form rights, then, for roles that differ between the before and
     * after lists, collects the enabled common roles (enable "1") and the app and entity keys of
     * their data rules, and cancels cached data rights for those pairs.
     */
    private void cancelShowFormRights(Long userID, String langStr) {
        final List<Long> userIds = new ArrayList<>(10);
        userIds.add(userID);
        FormConfigFactory.cancelShowFormRights(userIds);

        List<LogBusiRole> afterBizRole = PermDirectLogHelper.getBusiRoleList(userID, langStr);
        List<LogBusiRole> diffBizRole = LogBusiRole.logCompare(preBizRole, afterBizRole);
        if (!CollectionUtils.isEmpty(diffBizRole)) {
            Set<String> appEntityAllSet = new HashSet<>(16);
            Set<LogCommonRole> commonRoles = new HashSet<>(16);
            Set<String> roleIds = new HashSet<>(16);
            for (LogBusiRole bizRole : diffBizRole) {
                List<LogCommonRole> commonRoleList = PermBusiRoleLogHelper
                        .getCommonRoleList(Long.parseLong(bizRole.getBizRoleId()), langStr);
                Set<LogCommonRole> collect = commonRoleList.stream().filter(x -> "1".equals(x.getEnable()))
                        .collect(Collectors.toSet());
                commonRoles.addAll(collect);
            }
            for (LogCommonRole commonRole : commonRoles) {
                roleIds.add(commonRole.getRoleId());
            }
            for (String roleId : roleIds) {
                appEntityAllSet.addAll(PermRoleLogHelper.getNewDataRule(roleId, langStr).getNewDRAppEntitySet());
            }
            if (!CollectionUtils.isEmpty(appEntityAllSet)) {
				List<Map<String, String>> appEntityAllList = appEntityAllSet.stream().map(x -> {
					// Each key is split once at the first "|", so "a1|e1" becomes a one-entry map
					// {a1: e1}; a key with no "|" would have no second element.
					String[] split = x.split("\\|", 2);
					Map<String, String> map = new HashMap<>(2);
					map.put(split[0], split[1]);
					return map;
				}).collect(Collectors.toList());
                FormConfigFactory.cancelShowFormDataRights(userIds, appEntityAllList);
            }
        }
    }

    /**
     * Builds one record for the business log with the before and after images; any failure is only
     * logged as a warning, so the save still completes.
     */
    private void userAssignBusiRoleSave2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, String preData, String afterData) {
        try {
            String formNum = getModel().getDataEntityType().getName();
            String appId = AppHelper.getCurAppId(formNum, getView().getFormShowParameter().getAppId());
            String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();

            Map<String, Object> map = new HashMap<>();
            map.put("number", PermLogUtil.getPermLogFnumber());
            // When no busi type is registered for this key, both busi fields are logged as empty
            // strings.
            PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userassignbusirole_save");
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", op);
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.plugin.UserAssignBizRolePlugin.userAssignBusiRoleSave2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            map.put("pre_data", preData);
            map.put("after_data", afterData);
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.warn("UserAssignBizRolePlugin.userAssignBusiRoleSave2PermLog error, opItemNumber:{}", opItemNumber, e);
        }
    }

    /**
     * 根据业务角色信息生成用户许可分组数据（应用+实体）
     */
    private static void asyncLicGroupByBizAppAndBizObj(Long userid, Set<Long> bizRoleIds) {
        // No role ids means no license work; an empty set is not sent to the license service.
        if(bizRoleIds == null || bizRoleIds.isEmpty()) {
            return;
        }
        Set<String> commonRoleIds = new HashSet<>(16);
        Map<String, List<String>> allowAppEntityMap = new HashMap<>(16);

        for (Long bizRoleId : bizRoleIds) {
            // Each role is loaded singly to read its common role ids, and its role perms add app
            // to entity pairs, kept distinct per app by the contains check.
            DynamicObject bizRoleObj = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole");
            DynamicObjectCollection bizRoleCommRoleDoc = bizRoleObj.getDynamicObjectCollection("bizrolecomrole");
            bizRoleCommRoleDoc.stream().forEach(bizRoleCommRole -> commonRoleIds.add(bizRoleCommRole.getDynamicObject("role").getString("id")));

            List<BizRoleInfo.BizRolePerm> bizRolePermList = BizRoleService.getBizRolePermByBizRoleId(bizRoleId);
            bizRolePermList.stream().forEach(bizRolePerm -> {
                List<String> entityTypeIdlist = allowAppEntityMap.computeIfAbsent(bizRolePerm.getBizappid(), k -> new ArrayList<>(16));
                if (!entityTypeIdlist.contains(bizRolePerm.getEntitytypeid())) {
                    entityTypeIdlist.add(bizRolePerm.getEntitytypeid());
                }
            });
        }

        List<String> commonRoleIdList = new ArrayList<>();
        commonRoleIdList.addAll(commonRoleIds);

        if (!commonRoleIdList.isEmpty()) {
            StringBuilder roleFunSB = new StringBuilder("select distinct rpd.fbizappid,rpd.fentitytypeid ");
            roleFunSB.append(" from t_perm_rolepermdetial rpd ");
            // Common role ids are quoted into the IN list; ids {"r1","r2"} become 'r1','r2'.
            String commonRoleIdStr = "'" + String.join("','", commonRoleIdList) + "'";
            roleFunSB.append(" where rpd.froleid in(").append(commonRoleIdStr).append(")");

            // Entity ids granted to the common roles are merged into the same app map, again
            // without duplicates per app.
            DB.query(DBRoute.permission, roleFunSB.toString(), rs -> {
                while (rs.next()) {
                    String appid = rs.getString("fbizappid");
                    String entityTypeID = rs.getString("fentitytypeid");
                    List<String> entityTypeIdlist = allowAppEntityMap.computeIfAbsent(appid, k -> new ArrayList<>(16));
                    if (!entityTypeIdlist.contains(entityTypeID)) {
                        entityTypeIdlist.add(entityTypeID);
                    }
                }
                return null;
            });
        }

        if (!allowAppEntityMap.isEmpty()) {
           // Only a non-empty map reaches the license service.
           LicenseServiceHelper.addUserLicGroupByBizAppAndBizObj(userid, allowAppEntityMap);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        IDataModel model = this.getModel();

        // With change checking on and unsaved edits, closing is cancelled and a Yes/No prompt is
        // shown; confirmCallBack finishes the close on Yes.
        boolean ifChanged = e.isCheckDataChange() && model.getDataChanged();
        if (ifChanged) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACKID_UPDATE_CHECK, this);
            // 数据已经改变，是否继续退出？
            this.getView().showConfirm(
                    ResManager.loadKDString("数据已经改变，是否继续退出？", "UserAssignBizRolePlugin_10",
                            "bos-permission-formplugin", new Object[0]),
                    MessageBoxOptions.YesNo, confirmCallBacks);
            e.setCancel(true);
            return;
        }

        // A clean close releases the lock and editing mark held in edit status, matching what the
        // user switch does.
        DynamicObject user = (DynamicObject) this.getModel().getValue(SELECTED_USER);
        if (null != user) {
            Long userId = user.getLong("id");

            if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                MutexHelper.release("bos_usergroup_user", ASSIGN_BIZROLE, String.valueOf(userId));
                //清除缓存
                UserHelper.delEditingPermUserId(Lists.newArrayList(userId + ""));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        // Only a Yes answer to the close prompt acts; on No the form stays open and the lock stays
        // held.
        if (callBackId.equals(CALLBACKID_UPDATE_CHECK) && e.getResult() == MessageBoxResult.Yes) {
            DynamicObject user = (DynamicObject) this.getModel().getValue(SELECTED_USER);
            if (null != user && this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                MutexHelper.release("bos_usergroup_user", ASSIGN_BIZROLE, String.valueOf(user.getLong("id")));
                UserHelper.delEditingPermUserId(Lists.newArrayList(user.getLong("id") + ""));
            }
            // The lock is released before the client form is closed, since this close does not
            // pass through the cleanup in beforeClosed.
            PermFormCommonUtil.closeClientForm(this.getView());
        }
    }

    /**
     * Joins the number of every map value with commas and no trailing comma, so two values give
     * "A,B"; a null map gives "".
     */
    private String getChangeInfo(final Map<Object, DynamicObject> map) {
        if (map == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        int i = 0;
        for (final DynamicObject obj : map.values()) {
            sb.append(obj.getString("number"));
            if (i < map.size() - 1) {
                sb.append(',');
            }
            i++;
        }
        return sb.toString();
    }

    /**
     * 排除之前已经选择的业务角色，不可重复选择
     */
    private void remainBizRoleId(ListShowParameter lsp) {
        // Ids are gathered from grid rows that hold a role; empty rows are skipped.
        List<Long> bizRoleList = new ArrayList<Long>(50);
        // 收集分录中已选的业务角色
        int rowCount = getModel().getEntryRowCount(BIZROLE_ENTRY);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject bizRoleObj = (DynamicObject) getModel().getValue(BIZROLE, i);
            if (bizRoleObj == null) {
                continue;
            }
            Long bizRoleId = bizRoleObj.getLong("id");
            bizRoleList.add(bizRoleId);
        }

        // 只显示启用的角色
        QFilter bizrolef7QFilter = new QFilter("enable", "=", Boolean.TRUE);
        // Both filters are appended to the list's existing filters: enabled roles only, and none
        // of the ids already in the grid.
        lsp.getListFilterParameter().getQFilters().add(bizrolef7QFilter);
        lsp.getListFilterParameter().getQFilters()
                .add(new QFilter("id", "not in", bizRoleList));
    }

    /**
     * 功能权限控制，只有全功能用户或管理员才能打开
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Runs the shared form check from preOpenPermFormCheck first, then the superuser or admin
        // test on the current user.
        preOpenPermForm(e);
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        if (!PermissionServiceHelper.isSuperUser(userId)
                && !PermissionServiceHelper.isAdminUser(userId)) {
            // Cancelling here stops the form from opening and shows the message instead.
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能",
                    "UserAssignBizRolePlugin_12", "bos-permission-formplugin", new Object[0]));
        }
    }
}
