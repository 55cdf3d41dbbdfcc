/*
 * Runs the user-group management list: tabs keyed by group-standard id plus a "searchresult" tab,
 * a tree grid of groups, and an entry grid of the users in the clicked group. Toolbar operations
 * arrive through afterDoOperation and itemClick. They open child forms, take a mutex lock before
 * the role-assignment pages open, or ask for confirmation, and confirmCallBack acts on the delete
 * and sync-by-rule answers. The page cache carries state between events: the clicked group id, the
 * selected tab, the search-mode flag, the search result ids and the mutex keys. Child forms that
 * close come back through closedCallBack, which reloads the tree or only the user entry.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.UgstdSyncUserParam;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户组管理界面动态表单插件
 */

public class UserGroupListNewPlugin extends AbstractTreeListPlugin
        implements TabSelectListener, HyperLinkClickListener, RowClickEventListener {

    /**
     * Callback id of the delete confirmation; confirmCallBack matches on it to run the
     * transactional delete.
     */
    private static final String CONFIRMCALLBACK_DELUSERGROUP = "confirmCallBack_deleteUserGroup";
    /**
     * Callback id of the sync-by-rule confirmation; confirmCallBack matches on it to start the
     * user sync for the current standard tab.
     */
    private static final String CONFIRMCALLBACK_WILL_SYNCUSER_BYRULE = "confirmCallBack_WILL_SYNCUSER_BYRULE";

    /**
     * Resource project name passed to every ResManager.loadKDString call here, so localized texts
     * resolve against this module's resources.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    // 新增
    private static final String BTN_NEW = "tblnew";

    // 删除
    private static final String BTN_DEL = "tbldel";

    // 分配用户
    private static final String BTN_ASSIGNUSER = "usrgrpassignuser";

    // 分配业务角色
    private static final String BTN_ASSIGNBIZROLE = "tblassignbizrole";

    // 分配通用角色
    private static final String BTN_ASSIGNROLE = "tblassignrole";

    // 刷新
    private static final String BTN_REFRESH = "tblrefresh";

    //同步规则
    private static final String BTN_SYNCUSERRULE = "tblsyncuserrule";

    //根据规则同步用户
    private static final String BTN_SYNCBYGROUP = "syncbygroup";
    
    /**
     * Close-callback id that makes closedCallBack reload the whole tab content; it is attached to
     * the new-group form.
     */
    public static final String CLOSECALLBACK_REFRESH = "closecallback_refresh";
    /**
     * Close-callback id that reloads only the user entry of the last clicked group; it is attached
     * to the assign-user modal.
     */
    public static final String CLOSECALLBACK_REFRESHENTRY = "closecallback_refreshEntry";

    /**
     * Close-callback id handed to the hyperlink edit form; closedCallBack treats it like a full
     * refresh.
     */
    public static final String CLOSECALLBACK_EDIT = "closecallback_edit";

    private static final Log logger = LogFactory.getLog(UserGroupListNewPlugin.class);

    /**
     * Before the list opens, the shared permission helper gets the open event so it can show its
     * message when the current user is not an administrator.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        PermCommonUtil.showMesIfUserIsNotAdmin(e);
    }

    /**
     * Handles both confirmation dialogs by callback id; any answer other than Yes does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        IFormView view = this.getView();
        String callBackId = event.getCallBackId();
        if (CONFIRMCALLBACK_DELUSERGROUP.equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // The delete relies on the selection that afterDoOperation checked before it
                // showed the dialog; the first selected tree row supplies the group id.
                TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
                int[] rows = treeEntryGrid.getEntryState().getSelectedRows();
                DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
                Long usrGrpId = (Long) dataEntitys[rows[0]].getPkValue();
                // The group is reloaded first, so a group that another session has already removed
                // makes this a silent no-op instead of deleting related data twice.
                if (BusinessDataServiceHelper.loadSingle(usrGrpId,
                        "bos_usrgrp") == null) {
                    return;
                }
                // The related-data delete and the refresh share one required transaction; on any
                // exception the handle is marked for rollback, so partial deletes are undone and
                // only an error notice is shown.
                try (TXHandle h = TX.required()) {
                    try {
                        UserGroupService.deleteUsrGrpRelatedData(usrGrpId);
                        view.showSuccessNotification(
                                ResManager.loadKDString("删除成功。", "UserGroupListNewPlugin_0", SYSTEM_TYPE));
                        refresh();
                    } catch (Exception e1) {
                        logger.warn("删除用户组失败", e1);
                        h.markRollback();
                        view.showErrorNotification(
                                ResManager.loadKDString("删除失败。", "UserGroupListNewPlugin_1", SYSTEM_TYPE));
                    }
                }
            }
        } else if (CONFIRMCALLBACK_WILL_SYNCUSER_BYRULE.equals(callBackId)) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // The current tab key is the group-standard id to sync; Long.valueOf needs a
                // numeric key, which afterDoOperation ensures by rejecting the "searchresult" tab
                // before it asks.
                Tab tab = this.getControl("tabap");
                String usrGrpStd =  tab.getCurrentTab();
                view.showLoading(new LocaleString(ResManager.loadKDString("同步中，请稍后。","UserGroupListNewPlugin_2",SYSTEM_TYPE)));
                // The sync is synchronous while the loading mask is shown; it covers only the one
                // standard and is tagged as a hand-triggered group sync with the log request built
                // below.
                PermResult permResult = UserGroupService.syncUserByUgstd(new UgstdSyncUserParam(
                        Collections.singleton(Long.valueOf(usrGrpStd)),
                        GrpUsrFromTypeEnum.UG_HAND_SYNC, getPermLogReq()));
                view.hideLoading();
                // A result code of 0 means success: the tree and the user entry are reloaded. Any
                // other code shows the service message in a tip for five seconds.
                if(0 == permResult.getCode()){
                    view.showSuccessNotification(ResManager.loadKDString("同步成功。","UserGroupListNewPlugin_3",SYSTEM_TYPE),2000);
                    refresh();
                    refreshUserEntry();
                }else{
                    view.showTipNotification(String.format(ResManager.loadKDString("同步失败，失败原因：%s","UserGroupListNewPlugin_4",SYSTEM_TYPE), permResult.getMsg()),5000);
                }
            }
        }
    }

    /**
     * Builds the permission-log request for the sync-by-group call. When permission logging is
     * off, only the "don't log" flag is set and every other field stays unset.
     */
    private PermLogReq getPermLogReq() {

        PermLogReq permLogReq = new PermLogReq();
        boolean enablePermLog = PermCommonUtil.isEnablePermLog();
        if (!enablePermLog) {
            permLogReq.setSignPermLog(Boolean.FALSE);
            return permLogReq;
        }
        permLogReq.setSignPermLog(Boolean.TRUE);
        // When the business type is not configured, empty strings are sent for the source and the
        // type instead of null.
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("usergroup_syncbygroup");
        permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
        permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
        String forNum = "bos_usrgrplist";
        permLogReq.setFormIdentity(forNum);
        // The app id is resolved from this list's form number together with the app id the page
        // was opened with.
        permLogReq.setAppId(AppHelper.getCurAppId(forNum, this.getView().getFormShowParameter().getAppId()));
        permLogReq.setOp("syncbygroup");
        permLogReq.setOpbtn(ConstantsHelper.getSyncByGroup());
        permLogReq.setInterfaceMethod(
            UserGroupListNewPlugin.class.getName() + ".confirmCallBack");
        permLogReq.setOperTime(TimeServiceHelper.now());
        // Client type and login IP come from the current request context, so the log entry
        // reflects the session that confirmed the sync.
        permLogReq.setClientType(RequestContext.get().getClient());
        permLogReq.setClientIp(RequestContext.get().getLoginIP());
        return permLogReq;
    }

    /**
     * Wires this plugin to the toolbar, to tree-grid hyperlinks and row clicks, and to tab
     * switches, and installs the fast-search handler.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = (Toolbar) this.getControl("toolbarap");
        toolbar.addItemClickListener(this);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("treeentryentity");
        treeEntryGrid.addHyperClickListener(this);
        treeEntryGrid.addRowClickListener(this);
        Tab tab = (Tab) this.getControl("tabap");
        tab.addTabSelectListener(this);
        this.addItemClickListeners("advcontoolbarap");

        //搜索功能
        FilterContainer fc = this.getControl("filtercontainerap");
        // An empty search leaves search mode: the normal tabs are reloaded and the search tab is
        // removed by the service.
        fc.addSearchClickListener(searchClickEvent -> {
            List<Map<String, List<Object>>> fastFilterValues = searchClickEvent.getFastFilterValues();
            if (CollectionUtils.isEmpty(fastFilterValues)) {
                refresh();
                UserGroupService.exitSearchMode(tab, getView());
                return;
            }

            // Each fast-filter entry becomes one element of the filter array; entries that lack
            // field names or values are skipped and leave their slot unset.
            QFilter[] qFilters =  new QFilter[fastFilterValues.size()];
            for (int index = 0; index < fastFilterValues.size(); index++) {
                Map<String, List<Object>> fastFilterValue = fastFilterValues.get(index);
                List<Object> fieldNameList = fastFilterValue.get("FieldName");
                List<Object> valueList = fastFilterValue.get("Value");
                if (CollectionUtils.isEmpty(fieldNameList) || CollectionUtils.isEmpty(valueList)) {
                    continue;
                }
                // Starts from an always-false condition so that the following ORs form a pure
                // disjunction. For example, fields [name, number] and value ["abc"] give 1=0 OR
                // name like %abc% OR number like %abc%.
                QFilter qFilter = new QFilter("1", "=", 0);
                for (Object fieldName : fieldNameList) {
                    for (Object value : valueList) {
                        qFilter.or(String.valueOf(fieldName), "like", "%" + value + "%");
                    }
                }
                qFilters[index] = qFilter;
            }
            if (qFilters.length == 0) {
                refresh();
                UserGroupService.exitSearchMode(tab, getView());
                return;
            }

            // The tree and user entries are rebuilt inside beginInit/endInit so the batch row
            // creation does not fire per-field change events.
            getModel().beginInit();
            getModel().deleteEntryData("treeentryentity");
            getModel().deleteEntryData("entryentity");
            // Each match becomes a top-level node: pid "0" flattens the hierarchy, and the same id
            // fills both the row id and the group reference.
            TableValueSetter vs = new TableValueSetter(new String[] {"id", "pid", "usrgrp"});
            DynamicObject[] dynamicObjects =  BusinessDataServiceHelper.load("bos_usrgrp", "id", qFilters);
            List<Long> searchIdsList = new ArrayList<Long>(dynamicObjects.length);
            for (DynamicObject dynamicObject : dynamicObjects) {
                long id = dynamicObject.getLong("id");
                searchIdsList.add(id);
                vs.addRow(new Object[] {id, "0", id});
            }
            ((AbstractFormDataModel)getModel()).batchCreateNewEntryRow("treeentryentity", vs);
            getModel().endInit();

            getView().updateView("treeentryentity");
            getView().updateView("entryentity");

            // The matched ids are cached as JSON, and the service then adds the search-result tab
            // to show them.
            getView().getPageCache().put("pageCache_searchResultIds", JSON.toJSONString(searchIdsList));
            UserGroupService.addSearchTab(this.getControl("tabap"), getView());
        });
    }

    /**
     * Only successful operations are handled. The first selected tree row gives the group id, name
     * and number, which stay 0 or empty when nothing is selected.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
        if (!success) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("treeentryentity");
        int[] rows = treeEntryGrid.getEntryState().getSelectedRows();
        DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();

        Long usrGrpId = 0L;
        String usrGrpName = "";
        String usrGrpNum = "";

        if (rows.length != 0) {
            DynamicObject selectedData = dataEntitys[rows[0]];
            usrGrpId = (Long) selectedData.getPkValue();
            DynamicObject usrgrp = ((DynamicObject) selectedData.get("usrgrp"));
            // A selected row whose group reference no longer resolves means the grid is stale, so
            // the user is asked to refresh and nothing opens.
            if (usrgrp == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("数据不存在，请刷新页面。", "UserGroupListNewPlugin_5", SYSTEM_TYPE));
                return;
            }

            usrGrpName = usrgrp.getString("name");
            usrGrpNum = usrgrp.getString("number");
        } else if ("donothing_del".equals(operateKey) || "assignrole".equals(operateKey) || "assignbizrole".equals(operateKey)
                    || "assignrolemulti".equals(operateKey)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选中“用户组”节点。", "UserGroupListNewPlugin_6", SYSTEM_TYPE));
            return;
        }

        Tab tab = this.getControl("tabap");
        String usrGrpStd =  tab.getCurrentTab();

        IFormView view = this.getView();
        switch (operateKey) {
            case "donothing_new":
                // On the search-result tab there is no standard to default to, so creating a group
                // there needs a selected group node.
                if ("searchresult".equals(usrGrpStd) && rows.length == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先选中“用户组分类”页签或“用户组”节点。", "UserGroupListNewPlugin_7", SYSTEM_TYPE));
                    return;
                }
                BaseShowParameter bsp = new BaseShowParameter();
                bsp.setFormId("bos_usrgrp");
                bsp.setStatus(OperationStatus.ADDNEW);
                bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // Without a selection the new group defaults to the current standard tab. With
                // one, the new group takes the selected group's standard (when it has one) and the
                // selected group as its parent.
                if (rows.length == 0) {
                    bsp.setCustomParam("FormShowParameter_usrGrpStd", usrGrpStd);
                } else {
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(usrGrpId,"bos_usrgrp");
                    DynamicObject selectedGrpStd = dynamicObject.getDynamicObject("usrgrpstd");
                    if (selectedGrpStd != null) {
                        bsp.setCustomParam("FormShowParameter_usrGrpStd", selectedGrpStd.getPkValue() + "");
                    }
                    bsp.setCustomParam("FormShowParameter_parentGroup", usrGrpId);
                }
                bsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_REFRESH));
                bsp.setStatus(OperationStatus.ADDNEW);
                view.showForm(bsp);
                break;
            case "donothing_del":
                // Deletion is refused while at least one enabled user still belongs to the group;
                // disabled members do not block it.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_usergroupstaff", "id", new QFilter[] {
                        new QFilter("usergroup", "=", usrGrpId).and(new QFilter("user.enable", "=", true))});
                if (dynamicObject != null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("用户组“%s”删除不成功，因为该用户组下还存在用户。", "UserGroupListNewPlugin_8", SYSTEM_TYPE, usrGrpName));
                    return;
                }
                this.getView()
                        .showConfirm(
                                ResManager.loadKDString(
                                        "您确认删除用户分组 “%s”？\r\n删除用户组代表删除该用户组对应的组与组继承关系、组和人员的关系。",
                                        "UserGroupListNewPlugin_9", SYSTEM_TYPE, usrGrpName),
                                MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener(CONFIRMCALLBACK_DELUSERGROUP));
                break;
            case "assignrole":
                FormShowParameter fsp = new FormShowParameter();
                // The page id combines the list page id, the target form and the group id, so each
                // group gets at most one assign-role page per list; a repeat click switches to the
                // open page.
                String newPageId = this.getView().getPageId() + "|perm_usrgrpassignrole|" + usrGrpId;
                IFormView newFv = this.getView().getView(newPageId);
                if (newFv != null) {
                    PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
                    return;
                }
                fsp.setCaption(ResManager.loadKDString("分配通用角色", "UserGroupListNewPlugin_10", SYSTEM_TYPE));
                fsp.setPageId(newPageId);
                fsp.setCustomParam("usrgrpid", usrGrpId);
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fsp.setFormId("perm_usrgrpassignrole");

                StringBuilder failInfo = new StringBuilder();
                // Takes a mutex on this group for "assignrole". The multi-assign page below uses
                // the same object and operation key, so the two pages exclude each other for the
                // same group.
                MutexLockInfo mutexLockInfo =
                        new MutexLockInfo(usrGrpId + "", usrGrpNum, "1", "bos_usrgrp", "assignrole", false, "default");

                boolean require =  MutexHelper.require(mutexLockInfo, failInfo);
                // The mutex target is recorded in the page cache before the page opens, whether or
                // not the lock was obtained.
                browserCloseAndListTipsMutexDeal(afterDoOperationEventArgs, usrGrpId + "", "assignrole");
                // With the lock the page opens editable. Without it the page opens read-only and
                // the holder information from failInfo is shown.
                if (require) {
                    fsp.setStatus(OperationStatus.EDIT);
                } else {
                    fsp.setStatus(OperationStatus.VIEW);
                    this.getView().showMessage(failInfo.toString());
                }
                this.getView().showForm(fsp);
                break;

            // Same flow as "assignrole" but opens the multi-assign form under its own page id,
            // while sharing the same mutex key.
            case "assignrolemulti":
                fsp = new FormShowParameter();
                newPageId = this.getView().getPageId() + "|perm_usrgrpassignrole_mul|" + usrGrpId;
                newFv = this.getView().getView(newPageId);
                if (newFv != null) {
                    PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
                    return;
                }
                fsp.setCaption(ResManager.loadKDString("分配通用角色", "UserGroupListNewPlugin_10", SYSTEM_TYPE));
                fsp.setPageId(newPageId);
                fsp.setCustomParam("usrgrpid", usrGrpId);
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fsp.setFormId("perm_usrgrpassignrole_mul");

                failInfo = new StringBuilder();
                mutexLockInfo = new MutexLockInfo(usrGrpId + "", usrGrpNum, "1", "bos_usrgrp", "assignrole", false, "default");

                require = MutexHelper.require(mutexLockInfo, failInfo);
                browserCloseAndListTipsMutexDeal(afterDoOperationEventArgs, usrGrpId + "", "assignrole");
                if (require) {
                    fsp.setStatus(OperationStatus.EDIT);
                } else {
                    fsp.setStatus(OperationStatus.VIEW);
                    this.getView().showMessage(failInfo.toString());
                }
                this.getView().showForm(fsp);
                break;

            // Opens one shared role-layout list page per list page; the selected group is not
            // passed on to it.
            case "assignrolemultilist":
                showAssignRoleMultiListPage(usrGrpId);
                break;
                
			case "assignbizrole":
		        fsp = new FormShowParameter();
		        // Here the group id comes first in the page id, with a fixed suffix, so each group
		        // still gets at most one business-role page per list.
		        newPageId = usrGrpId + this.getView().getPageId() + "_assignbizrole";
		        newFv = this.getView().getView(newPageId);
				if (newFv != null) {
					PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
					return;
				}

				fsp.setPageId(newPageId);
				fsp.setCaption(ResManager.loadKDString("分配业务角色", "UserGroupListNewPlugin_11", SYSTEM_TYPE));
				fsp.setCustomParam("usrgrpid", usrGrpId);
				fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				fsp.setFormId("perm_usrgrpassignbizrole");
				
				failInfo = new StringBuilder();
				// The business-role lock uses its own group code and operation key, so it does not
				// conflict with the general role-assignment lock on the same group.
				mutexLockInfo =
						new MutexLockInfo(usrGrpId + "", usrGrpNum, "2", "bos_usrgrp", "assignbizrole", false, "default");
				
				require = MutexHelper.require(mutexLockInfo, failInfo);
				browserCloseAndListTipsMutexDeal(afterDoOperationEventArgs, usrGrpId + "","assignbizrole");
				if(require) {
					fsp.setStatus(OperationStatus.EDIT);
				}else {
					fsp.setStatus(OperationStatus.VIEW);
					this.getView().showMessage(failInfo.toString());
				}
				view.showForm(fsp);
				break;

            case "syncuserrule":
                FormShowParameter fspSyncUserRule = new FormShowParameter();
                // The sync-rule page id depends only on the list page, so a second click redirects
                // to the page already open even for another group or standard.
                String pageId = this.getView().getPageId() + "_syncuserrule";
                IFormView newFv2 = this.getView().getView(pageId);
                if (newFv2 != null) {
                    PermCommonUtil.redirectToExistedPage(pageId, this.getView());
                    return;
                }
                fspSyncUserRule.setPageId(pageId);
                fspSyncUserRule.setCustomParam("usrgrpid", usrGrpId);
                // The tab key is passed as the standard id, so on the search-result tab the child
                // form receives "searchresult".
                fspSyncUserRule.setCustomParam("usrGrpStdId", usrGrpStd);
                fspSyncUserRule.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fspSyncUserRule.setFormId("perm_usrgrpsyncrule_new");
                fspSyncUserRule.setStatus(OperationStatus.EDIT);
                view.showForm(fspSyncUserRule);
                break;

            // Rejects one fixed standard id and the search tab before any confirmation, since the
            // sync needs a numeric standard id.
            case "syncbygroup":
                // 默认分类不参与按规则同步
                if("1404221671421785088".equals(usrGrpStd)){
                    view.showTipNotification(ResManager.loadKDString("用户组分类中“默认分类”不支持同步组下用户。","UserGroupListNewPlugin_12",SYSTEM_TYPE),5000);
                    break;
                }
                if("searchresult".equals(usrGrpStd)){
                    view.showTipNotification(ResManager.loadKDString("请先选中“用户组分类”页签。","UserGroupListNewPlugin_13",SYSTEM_TYPE),5000);
                    break;
                }

                // The standard's name only fills the confirmation text; a missing standard gives
                // an empty name.
                DynamicObject stdDyn = BusinessDataServiceHelper.loadSingle(usrGrpStd,"perm_usergroupstandard", "name");
                String usrGrpStdName = null == stdDyn ? "" : stdDyn.getString("name");

                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener( CONFIRMCALLBACK_WILL_SYNCUSER_BYRULE, this);
                view.showConfirm(ResManager.loadKDString("将根据用户组分类中“%s”下各个用户组配置的用户同步规则同步组下用户。","UserGroupListNewPlugin_14",SYSTEM_TYPE,usrGrpStdName),MessageBoxOptions.YesNo,confirmCallBacks);

            default:
                break;
            }
    }

    /**
     * Opens the role-layout list page for this list page, or switches to it when it is already
     * open.
     */
    private void showAssignRoleMultiListPage(Long usrGrpId) {
        String newPageId;
        IFormView newFv;
        // The page id is built from the list page id to look up an already open page.
        newPageId = "-assignrolemultilist-" + this.getView().getPageId();
        newFv = this.getView().getView(newPageId);
        if (newFv != null) {
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
            return;
        }
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId("perm_usrgrprole_layout");
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.setPageId(newPageId);
        this.getView().showForm(lsp);
    }

    /**
     * Stores the mutex entity, operation and object id in the page cache under fixed keys. When
     * the passed operation result is a failure, it is forced to success and its "datamutex" errors
     * are removed, so a lock conflict alone is not reported as a failed operation.
     */
    private void browserCloseAndListTipsMutexDeal(AfterDoOperationEventArgs e, String usrGrpId, String opKey) {

        IPageCache pageCache = this.getPageCache();
        pageCache.put("MUTEX_ENTITY_KEY", "bos_usrgrp");
        pageCache.put("MUTEX_OPER_KEY", opKey);
        pageCache.put("MUTEX_OBJ_ID", usrGrpId);

        if (null != e) {
            OperationResult operationResult = e.getOperationResult();
            if (!operationResult.isSuccess()) {
                operationResult.setSuccess(true);
                List<OperateErrorInfo> allErrorInfos = operationResult.getAllErrorInfo();
                // The error list is filtered in place, so the other error entries stay on the
                // result.
                if (!kd.bos.entity.plugin.support.util.CollectionUtils.isEmpty(allErrorInfos)) {
                    allErrorInfos.removeIf(allErrorInfo -> "datamutex".equals(allErrorInfo.getErrorCode()));
                }
            }
        }

    }

    /**
     * Handles the refresh and assign-user buttons directly; other items go only to the base class.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_REFRESH.equals(itemKey)) {
            refresh();
        } else if (BTN_ASSIGNUSER.equals(itemKey)) {
            TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("treeentryentity");
            int[] rows = treeEntryGrid.getEntryState().getSelectedRows();

            if (rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选中“用户组”节点。", "UserGroupListNewPlugin_6", SYSTEM_TYPE));
                return;
            }

            DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();

            // The first selected row is used. A missing group reference still opens the modal,
            // with an empty number and name.
            DynamicObject selectedData = dataEntitys[rows[0]];
            DynamicObject usrgrp = ((DynamicObject) selectedData.get("usrgrp"));

            FormShowParameter fsp = new FormShowParameter();
            fsp.setCustomParam("usrgrpid", selectedData.getPkValue() + "");
            fsp.setCustomParam("usrgrpnumber", null ==  usrgrp ? "" : usrgrp.getString("number"));
            fsp.setCustomParam("usrgrpname", null ==  usrgrp ? "" : usrgrp.getString("name"));
            fsp.setCustomParam("formIdentity", "bos_usrgrplist");
            // The log business type is passed only when permission logging is enabled; otherwise
            // the child form gets an empty string.
            boolean enablePermLog = PermCommonUtil.isEnablePermLog();
            if (enablePermLog) {
                PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("usergroup_manageuser");
                fsp.setCustomParam("permLogBusiType", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            } else {
                fsp.setCustomParam("permLogBusiType", "");
            }
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setFormId("perm_usrgrpassignuser");
            // Closing the modal reloads only the user entry of the last clicked group, since
            // memberships are the only thing it changes.
            fsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_REFRESHENTRY));
            this.getView().showForm(fsp);
        }
    }

    /**
     * Routes child-form closes: new and edit forms reload the whole tab, and the assign-user modal
     * reloads the user entry.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        if (actionId.equals(CLOSECALLBACK_REFRESH)) {
            this.refresh();
        } else if (actionId.equals(CLOSECALLBACK_REFRESHENTRY)) {
            this.refreshUserEntry();
        } else if (CLOSECALLBACK_EDIT.equals(actionId)) {
            refresh();
        }
    }

    /**
     * Reloads users for the group stored by the last row click; when no click has been cached yet,
     * nothing happens.
     */
    private void refreshUserEntry() {
        String usrGrpId = this.getView().getPageCache().get("pageCache_clickUsrGrp");
        if (StringUtils.isNotEmpty(usrGrpId)) {
            this.refreshUserEntry(Long.parseLong(usrGrpId));
        }
    }

    /**
     * Reloads the current tab through the service and clears the fast filter and the search-mode
     * flag. The tabs are then rebuilt, the user entry is cleared, and the tab remembered in the
     * page cache is selected and activated again.
     */
    public void refresh() {
        Tab tab = this.getControl("tabap");
        String tabKey =  tab.getCurrentTab();
        UserGroupService.tabSelected(tabKey, this.getView(), this.getModel());
        FilterContainer fc = this.getControl("filtercontainerap");
        fc.clearFast();
        this.getView().getPageCache().remove("pageCache_isSearchMode");
        UserGroupService.initTab(tab, this.getView());
        this.getModel().deleteEntryData("entryentity");
        String selectedTab = this.getView().getPageCache().get("pageCache_selectedTab");
        tab.selectTab(selectedTab);
        tab.activeTab(selectedTab);
    }

    /**
     * Binds the filter container to the group entity so the fast-search fields resolve against
     * group properties.
     */
    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = this.getControl("filtercontainerap");

        filterContainer.setBillFormId("bos_usrgrp");
    }

    /**
     * Builds the tab strip once data is bound, so the page shows the standard tabs on first open.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        UserGroupService.initTab(this.getControl("tabap"), this.getView());
    }

    /**
     * In search mode, switching to a standard tab reruns the cached fast search limited to that
     * standard instead of loading the full tree. After either path the first top-level row is
     * clicked automatically.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

        String tabKey = tabSelectEvent.getTabKey();

        String pageCache_isSearchMode =  getView().getPageCache().get("pageCache_isSearchMode");
        // Search mode applies only when the flag is set and the target is not the search tab
        // itself; otherwise the service loads the normal tree for the tab.
        if (StringUtils.isNotEmpty(pageCache_isSearchMode) && !"searchresult".equals(tabKey)) {
            FilterContainer filterContainerAp = this.getControl("filtercontainerap") ;
            FilterContainerFilterValues filterContainerAp1 = filterContainerAp.getCachedFilterValues();
            FilterKeyValueCollections fastFilterFilterKeyValueCollections = filterContainerAp1.getFastFilterValues();

            if (null != fastFilterFilterKeyValueCollections) {
                List<Map<String, List<Object>>> fastFilterValues = fastFilterFilterKeyValueCollections.createFilterValuesList();
                if (CollectionUtils.isEmpty(fastFilterValues)) {
                    return;
                }

                // Slot 0 restricts results to the selected standard, which needs a numeric tab
                // key, and the fast-filter conditions fill the slots after it.
                QFilter[] qFilters =  new QFilter[fastFilterValues.size() + 1];
                qFilters[0] = new QFilter("usrgrpstd", "=", Long.valueOf(tabKey));
                for (int index = 0; index < fastFilterValues.size(); index++) {
                    Map<String, List<Object>> fastFilterValue = fastFilterValues.get(index);
                    List<Object> fieldNameList = fastFilterValue.get("FieldName");
                    List<Object> valueList = fastFilterValue.get("Value");
                    if (CollectionUtils.isEmpty(fieldNameList) || CollectionUtils.isEmpty(valueList)) {
                        continue;
                    }
                    // Same always-false seed and OR chaining as the search handler, so each entry
                    // matches any listed field containing any listed value.
                    QFilter qFilter = new QFilter("1", "=", 0);
                    for (Object fieldName : fieldNameList) {
                        for (Object value : valueList) {
                            qFilter.or(String.valueOf(fieldName), "like", "%" + value + "%");
                        }
                    }
                    qFilters[index + 1] = qFilter;
                }
                if (qFilters.length == 1) {
                    return;
                }

                getModel().beginInit();
                getModel().deleteEntryData("treeentryentity");
                getModel().deleteEntryData("entryentity");
                // As in the search handler, matches are shown as a flat list of top-level nodes.
                TableValueSetter vs = new TableValueSetter(new String[] {"id", "pid", "usrgrp"});
                DynamicObject[] dynamicObjects =  BusinessDataServiceHelper.load("bos_usrgrp", "id", qFilters);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    long id = dynamicObject.getLong("id");
                    vs.addRow(new Object[] {id, "0", id});
                }
                ((AbstractFormDataModel)getModel()).batchCreateNewEntryRow("treeentryentity", vs);
                getModel().endInit();

                getView().updateView("treeentryentity");
                getView().updateView("entryentity");
            }

        } else {
            UserGroupService.tabSelected(tabKey, this.getView(), this.getModel());
        }

        TreeEntryGrid treeEntryEntity = (TreeEntryGrid)this.getControl("treeentryentity");
        EntryData entryData = treeEntryEntity.getEntryData();
        DynamicObject[] dataEntitys = entryData.getDataEntitys();
        int length = dataEntitys.length;
        // Picks the first row whose pid is 0, or row 0 when none is. For example, pids [5, 0, 0]
        // give index 1, which is selected and clicked so the user entry follows.
        if (length > 0) {
            int clickIndex = 0;
            for (int i = 0; i < length; i++) {
                DynamicObject dataEntity = dataEntitys[i];
                if (dataEntity.getLong("pid") == 0) {
                    clickIndex = i;
                    break;
                }
            }
            treeEntryEntity.selectRows(clickIndex);
            treeEntryEntity.entryRowClick(clickIndex);
        } else {
            getModel().deleteEntryData("entryentity");
        }
    }

    /**
     * Hyperlink handling is delegated to the service, with a close callback that makes a full
     * refresh when the opened form closes.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        UserGroupService.hyperLinkClick(hyperLinkClickEvent.getRowIndex(), this.getView(), this.getControl("treeentryentity"), new CloseCallBack(this, CLOSECALLBACK_EDIT));
    }

    /**
     * Row -1 or missing data leaves the id at 0, which only clears the user entry. A valid row
     * caches its id so later user-entry refreshes know which group to reload.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        DynamicObject[] dataEntitys = treeEntryGrid.getEntryData().getDataEntitys();
        long usrGrpId = 0;
        if (dataEntitys != null && row != -1) {
            DynamicObject dataEntity = dataEntitys[row];
            usrGrpId = dataEntity.getLong("id");
            this.getView().getPageCache().put("pageCache_clickUsrGrp", Long.toString(usrGrpId));
        }

        refreshUserEntry(usrGrpId);
    }

    /**
     * Clears the user entry first, so id 0 ends with an empty grid. Otherwise the group's user ids
     * are loaded and written in one batch.
     */
    private void refreshUserEntry(long usrGrpId) {
        this.getModel().deleteEntryData("entryentity");
        if (usrGrpId == 0) {
            return;
        }
        Set<Long> userIds = UserGroupService.getUsersIdByUsrGrpId(Long.valueOf(usrGrpId), null);
        IDataModel dataModel = this.getModel();
        Set<Long> chargeUserList = null;
        // When the "show only administered users" setting is on and the current user is an
        // administrator with a limited scope, users outside that scope are dropped. For example,
        // group users {1, 2, 3} with scope {2} produce one row. Non-admins and all-user scopes
        // leave the filter null, so every group user is shown.
        if(PermCommonUtil.isEnableJustShowAdminCharged()){
            long currUserId = RequestContext.get().getCurrUserId();
            if(AdminUserCache.isAdminUser(Long.toString(currUserId))) {
                UserScopeResult adminChargeUser = new PermissionServiceImpl().getAdminChargeUser(currUserId,false);
                if(!adminChargeUser.isAllUser()){
                    chargeUserList = new HashSet<>(adminChargeUser.getUserIDs());
                }
            }
        }
        dataModel.beginInit();
        // The setter starts with no columns and gets a single "user" column, so each row carries
        // just the user id.
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("user", new Object[0]);
        for (Long userId : userIds) {
            if(chargeUserList != null && !chargeUserList.contains(userId)){
                continue;
            }
            vs.addRow(new Object[] {userId});
        }
        ((AbstractFormDataModel)dataModel).batchCreateNewEntryRow("entryentity", vs);
        dataModel.endInit();
        this.getView().updateView("entryentity");
    }
}
