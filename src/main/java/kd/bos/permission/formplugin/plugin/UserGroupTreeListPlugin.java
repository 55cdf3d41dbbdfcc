/*
 * Drives a user list paired with a user-group tree. Choosing a tree node limits the list to that
 * group's users, with or without subgroups, and setFilter adds filters for enabled users, built-in
 * accounts and the admin's scope. Toolbar items and list operations open permission-assignment
 * forms, unlock users, reset passwords, clear a user's permissions, assign users to groups and set
 * user validity periods; they are usually checked first in beforeItemClick or beforeDoOperation
 * and then run in itemClick or afterDoOperation. Confirm dialogs return through confirmCallBack
 * and child forms through closedCallBack, matched by callback ids. The page cache holds the shared
 * state: the focused node ("focusNodeId", "focusNodeParentId", "userGroupName"), the search-mode
 * flag and the mutex keys.
 */
package kd.bos.permission.formplugin.plugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.base.utils.BaseUtils;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterKeyValueCollections;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.FilterContainerFilterValues;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.AfterSearchClickListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.LoginClientEnum;
import kd.bos.login.utils.StrategeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.helper.PermDirectLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <p>
 * 树形主体插件，使用单据列表。
 * @see AbstractTreeListPlugin
 */
public class UserGroupTreeListPlugin extends AbstractTreeListPlugin implements AfterSearchClickListener,
		RowClickEventListener,
		ICloseCallBack {
	
	/**
	 * Id of the tree's root node. It is never a real group, so new, edit, delete and group-assign
	 * actions compare against it before splitting a node id into a numeric group id.
	 */
	private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
	
	private static final String TREE_USERGROUP = "treeview";
	/**
	 * Key of the user list control, the same value as BILLLIST; every selected-row lookup in this
	 * class reads this control.
	 */
	private static final String USER_LIST = "billlistap";
	
	/**
	* 通用角色
	*/
	private static final String BARITEM_ASSIGNROLE = "btn_allocprem";
	
	/**
	* 通用角色多组织
	*/
	private static final String BARITEM_ASSIGNROLEMULTI = "btn_allocpremmulti";
	
	/**
	* 通用角色列表
	*/
	private static final String BARITEM_ASSIGN_COMROLELIST = "btn_assign_comrolelist";
	
	/**
	* 业务角色列表
	*/
	private static final String BARITEM_ASSIGN_BUSIROLELIST = "btn_assign_busirolelist";
	
	/**
	* 直接授权列表
	*/
	private static final String BARITEM_USERDIRECTLIST = "btn_userdirectlist";
	
	/**
	* 直接禁用列表
	*/
	private static final String BARITEM_USERDIRECTDISLIST = "btn_userdirectdislist";
	
	/**
	* 业务角色
	*/
	private static final String BARITEM_ASSIGN_BIZRole = "btn_assign_bizrole";
	
	/**
	* 直接授权
	*/
	protected static final String BARITEM_ASSIGNPERM = "baritem_assignperm";
	
	/**
	* 直接授权多组织
	*/
	protected static final String BARITEM_ASSIGNPERMMULTI = "baritem_assignpermmulti";
	
	//直接禁用
	protected static final String BTN_DIRECTDISFUN = "btn_directdisfun";
	//直接禁用多组织
	protected static final String BTN_DIRECTDISFUNMULTI = "btn_directdisfunmulti";
	
	protected static final String BARITEM_COPYPERM = "btn_copyperm";
	
	private static final String BARITEM_CLEARCACHE = "btn_clearcache";

	protected static final String BARITEM_SHARE = "tbn_share";
	
	/**
	 * 用户解锁
	 */
	private static final String BARITEM_UNLOCK = "btn_unlock";
	private static final String BTN_RESETPWD = "btn_resetpwd";
	private static final String BTN_PWDSTRATEGY = "btn_pwdstrategy";
	
	/**
	* 清除用户权限数据
	*/
	private static final String BARITEM_CLEARPERM = "btn_clearperm";
	private static final String BARITEM_REFRESH = "btn_refresh";
	private static final String BARITEM_CLOSE = "btn_close";
	private static final String CTRL_FILTERCONTAINER = "filtercontainerap";
	
	/**
	* 修改用户权限
	*/
	private static final String BARITEM_ALERTUSERPERM = "baritem_alteruserperm";
	
	/**
	* 用户分配用户组 为选中的用户分配用户组
	*/
	private static final String BARITEM_USERASSIGNUSRGRP = "btn_userassignusrgrp";
	
	/**
	* 用户组分配用户 选中一个用户组  向用户组指定用户
	*/
	private static final String BARITEM_USRGRPASSIGNUSER = "btn_usrgrpassignuser";
	
	private static final String BTN_NEW = "btnnew";
	private static final String BTN_EDIT = "btnedit";
	private static final String BTN_DEL = "btndel";
	
	private static final String BARITEM_SUBDISABLE = "tblsubdisable";
	private static final String BARITEM_SUBENABLE = "tblsubscriberenable";
	
	/**
	 * Callback id that links the delete-group confirm dialog opened in click to the deletion
	 * branch of confirmCallBack.
	 */
	private static final String CONFIRMCALLBACK_DELUSERGROUP = "confirmCallBack_deleteUserGroup";
	
	/**
	 * This key and the next two are custom parameters a caller may set to swap in another form id
	 * for the role, business-role or direct-permission form; showDynamicFormByOper and
	 * showDynamicForm read them.
	 */
	private static final String FSP_FORMNAME_ASSIGNROLE = "formShowParam_formName_assignRole";
	private static final String FSP_FORMNAME_ASSIGNBIZROLE = "formShowParam_formName_assignBizRole";
	private static final String FSP_FORMNAME_ASSIGNPERM = "formShowParam_formName_assignPerm";
	
	/**
	 * Custom parameter read as a boolean string. When it is "true", afterBindData and
	 * initTreeToolbar hide the permission buttons and the tree's new/edit/delete buttons, and
	 * refresh reloads the group-standard combo instead of forcing one fixed standard.
	 */
	private static final String FORMSHOWPARAMETER_NOTPERMPAGE = "FormShowParameter_notPermPage";
	
	public static final String  BILLLIST ="billlistap";
	/**
	* 清理用户权限
	*/
	private static final String CONFIRMCALLBACK_CLEARPERM = "confirmCallBack_clearPerm";
	
	/** 资源所属项目 */
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";
	
	/** 实体id */
	private static final String BOS_USER_ENTITY = "bos_user";
	
	/**
	 * Toolbar keys for which beforeItemClick cancels the click when no user row is checked. The
	 * static block fills it once; keys absent from it, such as cache clearing, refresh and
	 * group-assign, run without a checked row.
	 */
	private static List<String> NEED_SELECT_USER_ITEM = new ArrayList<>(16);
	
	private static final String PSW_SETTING = "psw_setting";
	
	private static final String BTN_USERPERIOD = "btn_userperiod";
	
	private static final Log logger = LogFactory.getLog(UserGroupTreeListPlugin.class);
	
	static {
		
		// Each key added here gets the "check a user first" guard before its own item-specific
		// check in beforeItemClick.
		NEED_SELECT_USER_ITEM.add(BARITEM_USERASSIGNUSRGRP);
		NEED_SELECT_USER_ITEM.add(BARITEM_ASSIGNROLE);
		NEED_SELECT_USER_ITEM.add(BARITEM_ASSIGNROLEMULTI);
		NEED_SELECT_USER_ITEM.add(BARITEM_ASSIGN_BIZRole);
		NEED_SELECT_USER_ITEM.add(BARITEM_ASSIGNPERM);
		NEED_SELECT_USER_ITEM.add(BARITEM_ASSIGNPERMMULTI);
		NEED_SELECT_USER_ITEM.add(BTN_DIRECTDISFUN);
		NEED_SELECT_USER_ITEM.add(BTN_DIRECTDISFUNMULTI);
		NEED_SELECT_USER_ITEM.add(BARITEM_COPYPERM);
		NEED_SELECT_USER_ITEM.add(BARITEM_SHARE);
		NEED_SELECT_USER_ITEM.add(BARITEM_UNLOCK);
		NEED_SELECT_USER_ITEM.add(BTN_RESETPWD);
		NEED_SELECT_USER_ITEM.add(BTN_PWDSTRATEGY);
		NEED_SELECT_USER_ITEM.add(BARITEM_SUBDISABLE);
		NEED_SELECT_USER_ITEM.add(BARITEM_SUBENABLE);
		NEED_SELECT_USER_ITEM.add(BARITEM_CLEARPERM);
		NEED_SELECT_USER_ITEM.add(BTN_USERPERIOD);
		
	}
	
	/**
	 * Checks run in a fixed order: the special-user flag skips every check; otherwise a non-empty
	 * "formShowParm_show_unableInfo" cancels opening and shows that text; otherwise non-lookup
	 * lists go through the admin check.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		
		super.preOpenForm(e);
		
		FormShowParameter fsp = e.getFormShowParameter();
		
		String showFormSpecial = (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
		
		// Only the exact string "true" counts; any other value, null included, continues to the
		// later checks.
		if("true".equals(showFormSpecial)){
			
			return;
			
		}
		
		String unableShowInfo = (String) fsp.getCustomParam("formShowParm_show_unableInfo");
		
		if(StringUtils.isNotEmpty(unableShowInfo)){
			
			e.setCancel(true);
			e.setCancelMessage(unableShowInfo);
			return;
			
		}
		
		//弹出选单的时候忽略权限校验
		ListShowParameter lsp=(ListShowParameter)fsp;
		
		// A list opened for lookup (a selection popup) skips the admin check so other forms can
		// pick users from it.
		if(!lsp.isLookUp()){
			
			PermCommonUtil.showMesIfUserIsNotAdmin(e);
			
		}
		
	}
	
	/**
	 * Registers this plugin for filter-container search clicks, which click(SearchClickEvent)
	 * handles, and for the tree toolbar's new, edit and delete buttons, which click(EventObject)
	 * handles.
	 */
	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);

		FilterContainer fc = this.getControl(CTRL_FILTERCONTAINER);
		
		fc.addAfterSearchClickListener(this);
		
		this.addClickListeners(BTN_NEW,BTN_EDIT,BTN_DEL);
	}
	
	/**
	 * Handles the tree toolbar buttons. All three read the focused node from the page cache first.
	 * New and edit fall back to the tree state; delete uses only the cache.
	 */
	@Override
	public void click(EventObject evt) {
		
		super.click(evt);
		
		Control ctrl = (Control) evt.getSource();
		String ctrlKey = ctrl.getKey();
		
		// 新建
		if (BTN_NEW.equals(ctrlKey)) {
			
			BaseShowParameter bsp = new BaseShowParameter();
			bsp.setFormId("bos_usrgrp");
			bsp.setStatus(OperationStatus.ADDNEW);
			bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			
			TreeView userGroupTree = ((TreeView) this.getControl(TREE_USERGROUP));
			
			// The cached focus wins over the tree's own state; the tree state is used only when
			// the cache holds nothing.
			String focusNodeId = this.getView().getPageCache().get("focusNodeId");

			if (StringUtils.isEmpty(focusNodeId)) {

				focusNodeId = userGroupTree.getTreeState().getFocusNodeId();

			} 
			
			// The root check must come before the split because the root id contains hyphens; with
			// no focus or the root focused, the new group form opens with no parent parameter.
			if (focusNodeId != null && !ID_ROOTNODE.equals(focusNodeId)) {
				
				// Only the segment before the first hyphen is the group id, e.g. a node id "123-4"
				// gives parent group 123 for FormShowParameter_parentGroup.
				focusNodeId = focusNodeId.split("-")[0];
				bsp.setCustomParam("FormShowParameter_parentGroup", Long.valueOf(focusNodeId));
			}
			
			this.getView().showForm(bsp);
			
			return;
		}

		// 编辑
		if (BTN_EDIT.equals(ctrlKey)) {
			
			String focusNodeId = this.getView().getPageCache().get("focusNodeId");

			if (StringUtils.isEmpty(focusNodeId)) {

				TreeView userGroupTree = ((TreeView) this.getControl(TREE_USERGROUP));

				focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
				
			}
			
			// Edit needs a real group node; a null focus or the root only shows the "select a user
			// group node" tip.
			if (focusNodeId == null || ID_ROOTNODE.equals(focusNodeId)) {
				
				this.getView().showTipNotification(ResManager.loadKDString("请先选中“用户组”节点。",
						"UserGroupTreeListPlugin_0", SYSTEM_TYPE, new Object[0]));
				return;
				
			}
			
			focusNodeId = focusNodeId.split("-")[0];
			
			String parentPageId = this.getView().getPageId();

			// The page id is built from this page's id, the form key and the group id, so editing
			// the same group twice gives the same id and the existing tab can be found.
			String prePageId =parentPageId + "_showForm_" + "bos_usergroup_user"
					+ focusNodeId;

			IFormView iformView = this.getView().getViewNoPlugin(prePageId);

			// When a view with that id already exists, the user is switched to it and no second
			// edit tab is opened.
			if (iformView != null) 
			{
				PermCommonUtil.redirectToExistedPage(prePageId,this.getView());
				
				return;
			}
			
			BaseShowParameter bsp = new BaseShowParameter();
			bsp.setFormId("bos_usrgrp");
			bsp.setPkId(focusNodeId);
			bsp.setStatus(OperationStatus.EDIT);
			bsp.setPageId(prePageId);
			bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			
			this.getView().showForm(bsp);
			
			return;
		}

		// 删除
		if (BTN_DEL.equals(ctrlKey)) {
			
			String focusNodeId = this.getView().getPageCache().get("focusNodeId");
			
			String curUserGroupName=this.getView().getPageCache().get("userGroupName");

			// Unlike new and edit, delete does not fall back to the tree state, so a focus that
			// was never cached counts as no selection.
			if (StringUtils.isEmpty(focusNodeId) || ID_ROOTNODE.equals(focusNodeId)) {
				
				this.getView().showTipNotification(ResManager.loadKDString("请先选中“用户组”节点。",
						"UserGroupTreeListPlugin_0", SYSTEM_TYPE, new Object[0]));
				return;
				
			}
			
			// A cached group name equal to the localized "all" label is treated as no group
			// selected, even if a node id is cached.
			if( ResManager.loadKDString("全部", "UserGroupTreeListPlugin_1",
					SYSTEM_TYPE, new Object[0]).equals(curUserGroupName)){
				
				this.getView().showTipNotification(ResManager.loadKDString("请先选中“用户组”节点。",
						"UserGroupTreeListPlugin_0", SYSTEM_TYPE, new Object[0]));
				return;
				
			}
			
			Long nodeId = Long.valueOf(focusNodeId.split("-")[0]);
			
			// Deletion is blocked while any enabled user still belongs to the group; loadSingle
			// returns a matching row or null, and users that are not enabled do not block it.
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bos_usergroupstaff",
					"id",
					new QFilter[] { new QFilter("usergroup", "=", nodeId)
							.and(new QFilter("user.enable", "=", Boolean.TRUE)) });
			
			if (dynamicObject != null) {
				
				this.getView().showTipNotification(ResManager.loadKDString("用户组“%s”删除不成功，因为该用户组下还存在用户。",
						"UserGroupTreeListPlugin_2", SYSTEM_TYPE, new Object[] {curUserGroupName}));
				return;
				
			}
			
			// Only asks for confirmation here; the removal itself runs in confirmCallBack under
			// CONFIRMCALLBACK_DELUSERGROUP.
			this.getView().showConfirm(ResManager.loadKDString(
					"您确认删除用户分组 “%s”？\r\n删除用户组代表删除该用户组对应的组与组继承关系、组和人员的关系。",
					"UserGroupTreeListPlugin_3", SYSTEM_TYPE, new Object[] {(curUserGroupName)}),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMCALLBACK_DELUSERGROUP));
			
			return;
		}
		
		return;
		
	}

	/**
	 * Runs after a list operation. The first selected row is the target user: its key goes into
	 * params as the string "paramUserId" and into userIdl as a Long; with no selection userIdl
	 * stays 0 and paramUserId is absent.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {

		String operateKey = e.getOperateKey();
		BillList billList = this.getView().getControl(USER_LIST);
		ListSelectedRowCollection rows = billList.getSelectedRows();
		
		Map<String, Object> params = new HashMap<>();
		Long userIdl=0L;
		
		if (rows != null && rows.size() > 0) {
			
			String userId=String.valueOf(rows.get(0).getPrimaryKeyValue());
			// The primary key is cast straight to Long, so the user list's keys must be Long
			// values.
			userIdl=(Long) rows.get(0).getPrimaryKeyValue();
			params.put("paramUserId", userId);
			
		}

		
		//取出为主动态表单准备的custom param
		Map<String, Object> customParamsFromFsp=this.getView().getFormShowParameter().getCustomParams();
		// Sets the dimension default "DIM_ORG" only when the caller supplied none. When the caller
		// did supply one, it reaches the child form later through the putAll of the caller's
		// custom params.
		if(customParamsFromFsp.get("FormShowParam_dimension")==null){
			params.put("FormShowParam_dimension", "DIM_ORG");  
		}
		
		// The current user's id is compared as a string with paramUserId to stop self-granting;
		// with no row selected the map has no such key and the check passes.
		Long adminId=RequestContext.get().getCurrUserId();
		
		switch (operateKey) {
		
		case "assignrole":
			// The robot-user check runs before the self-grant check, with a message that names the
			// grant type being refused.
			PermCommonUtil.checkRobots(userIdl, ResManager.loadKDString("“机器人用户”不可通过“通用角色”进行授权。",
					"UserGroupTreeListPlugin_4", SYSTEM_TYPE, new Object[0]));
			if (adminId.toString().equals(params.get("paramUserId"))) 
			{
				this.getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。",
						"UserGroupTreeListPlugin_5", SYSTEM_TYPE, new Object[0]));
				return;
			} 
			// Opens the role form in a new main tab through showDynamicFormByOper, which also
			// takes the per-user edit mutex.
			showDynamicFormByOper("perm_user_assignrole", params, null, ShowType.MainNewTabPage, e);
			break;
		case "assignrolemulti":
			PermCommonUtil.checkRobots(userIdl, ResManager.loadKDString("“机器人用户”不可通过“通用角色”进行授权。",
					"UserGroupTreeListPlugin_4", SYSTEM_TYPE, new Object[0]));
			if (adminId.toString().equals(params.get("paramUserId"))) 
			{
				this.getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。",
						"UserGroupTreeListPlugin_5", SYSTEM_TYPE, new Object[0]));
				return;
			} 
			showDynamicFormByOper("perm_userassignrole_multi", params, null, ShowType.MainNewTabPage, e);
			break;
		// The four list operations open a list form chosen by getListBillFormId. Its page id is
		// this page's id plus "|" plus the form id, the same id beforeDoOperation checks, so a
		// second click switches to the open tab.
		case "donothing_userassignrolelist":
		case "donothing_userassignbizrolelist":
		case "donothing_userdirectlist":
		case "donothing_userdirectdislist":
		{
			ListShowParameter lsp = new ListShowParameter();
			String billFormId = getListBillFormId(operateKey);
			lsp.setBillFormId(billFormId);
			lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			String newPageId = this.getView().getPageId() + "|" + billFormId;
			lsp.setPageId(newPageId);
			Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
			if (params != null) {
				// The caller's custom params are merged over params, so a caller value overwrites
				// a key of the same name built above.
				params.putAll(originalCustParams);
				lsp.setCustomParams(params);
			}
			String dimType = (String) customParamsFromFsp.get("FormShowParam_dimension");
			params.put("FormShowParam_dimension", dimType);
			String appNumStr = (String) customParamsFromFsp.get("FormShowParam_appNum");
			// The dimension and app number are also kept in this page's cache under the
			// PERM_PAGECHE keys for later reads.
			this.getPageCache().put("PERM_PAGECHE_KEY_PREFIX_FormShowParam_dimension", dimType);
			this.getPageCache().put("PERM_PAGECHE_KEY_PREFIX_FormShowParam_appNum", appNumStr);
			this.getView().showForm(lsp);
			break;
		}
		case "assignbizrole":
			PermCommonUtil.checkRobots(userIdl, ResManager.loadKDString("“机器人用户”不可通过“业务角色”进行授权。",
					"UserGroupTreeListPlugin_6", SYSTEM_TYPE, new Object[0]));
			if (adminId.toString().equals(params.get("paramUserId"))) 
			{
				this.getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。",
						"UserGroupTreeListPlugin_5", SYSTEM_TYPE, new Object[0]));
				return;
			} 
			showDynamicFormByOper("perm_user_assignbizrole", params, null, ShowType.MainNewTabPage, e);
			break;
		case "directassign":
			PermCommonUtil.checkRobots(userIdl, ResManager.loadKDString("“机器人用户”不可直接授权。",
					"UserGroupTreeListPlugin_7", SYSTEM_TYPE, new Object[0]));
			if (adminId.toString().equals(params.get("paramUserId"))) 
			{
				this.getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。",
						"UserGroupTreeListPlugin_5", SYSTEM_TYPE, new Object[0]));
				return;
			} 
			showDynamicFormByOper("perm_user_assignperm", params, null, ShowType.MainNewTabPage, e);
			break;
		case "directassignmulti":
			PermCommonUtil.checkRobots(userIdl, ResManager.loadKDString("“机器人用户”不可直接授权。",
					"UserGroupTreeListPlugin_7", SYSTEM_TYPE, new Object[0]));
			if (adminId.toString().equals(params.get("paramUserId"))) 
			{
				this.getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。",
						"UserGroupTreeListPlugin_5", SYSTEM_TYPE, new Object[0]));
				return;
			} 
			showDynamicFormByOper("perm_direct_perm_multi", params, null, ShowType.MainNewTabPage, e);
			break;
		case "assigndisfun":
			PermCommonUtil.checkRobots(userIdl, ResManager.loadKDString("“机器人用户”不可直接禁权。",
					"UserGroupTreeListPlugin_8", SYSTEM_TYPE, new Object[0]));
			if (adminId.toString().equals(params.get("paramUserId"))) 
			{
				this.getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。",
						"UserGroupTreeListPlugin_5", SYSTEM_TYPE, new Object[0]));
				return;
			} 
			showDynamicFormByOper("perm_user_assigndisfun", params, null, ShowType.MainNewTabPage, e);
			break;
		case "directdisfunmulti":
			PermCommonUtil.checkRobots(userIdl, ResManager.loadKDString("“机器人用户”不可直接禁权。",
					"UserGroupTreeListPlugin_8", SYSTEM_TYPE, new Object[0]));
			if (adminId.toString().equals(params.get("paramUserId"))) 
			{
				this.getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。",
						"UserGroupTreeListPlugin_5", SYSTEM_TYPE, new Object[0]));
				return;
			} 
			showDynamicFormByOper("perm_direct_disperm_multi", params, null, ShowType.MainNewTabPage, e);
			break;
		// Enabling or disabling a subscription needs no form; the list is only refreshed so the
		// changed rows show.
		case "subscriberdisable":
		case "subscriberenable":
			billList.refresh();
			break;
		// Copying permissions opens a modal form through showDynamicForm; unlike the grant
		// operations there is no self-grant check and no mutex.
		case "copypermoper":
			PermCommonUtil.checkRobots(userIdl, ResManager.loadKDString("“机器人用户”不可复制权限。",
					"UserGroupTreeListPlugin_9", SYSTEM_TYPE, new Object[0]));
			showDynamicForm("bos_copyperm", params, null, ShowType.Modal);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 根据操作标识获取要打开的列表单据
	 */
	private static String getListBillFormId(String operateKey) {
		switch (operateKey) {
		case "donothing_userassignrolelist":
			return "perm_userrole_layout";
		case "donothing_userassignbizrolelist":
			return "perm_userbusirole_layout";
		case "donothing_userdirectlist":
			return "perm_userpermdetail";
		case "donothing_userdirectdislist":
			return "perm_direct_disperm";
		default:
			return "";
		}
	}
	
	/**
	 * Deduplicates the checked users first, then runs the item's action. Items checked with
	 * mustCheck true stop with a tip when no user is checked; group-assign and cache clearing need
	 * no user.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		
		Set<Long> userIds = new HashSet<>();
		ListSelectedRowCollection rows = getSelectedUsers(userIds);
		String itemKey = evt.getItemKey();
		
		switch (itemKey) {
			case "tbn_share":
				chatYZJ(rows);
				break;
			case "btn_clearcache":
				clearAllCache();
				break;
			case "btn_unlock":
				if(itemClickValidate(userIds,true)){
					userUnlock(rows,userIds);
				}
				break;
			case "btn_resetpwd":
				if(itemClickValidate(userIds,true)){
					setUserPsw(rows,userIds);
				}
				break;
			case "btn_pwdstrategy":
				if(itemClickValidate(userIds,true)){
					setUserPswStrategy(rows);
				}
				break;
			case "tblsubdisable":
			case "tblsubscriberenable":
				// For the subscription items only the check is called; with mustCheck false it
				// never shows a tip, and the operation itself runs through afterDoOperation.
				itemClickValidate(userIds,false);
				break;
			case "btn_refresh":
				refresh();
				break;
			case "btn_clearperm":
				if(itemClickValidate(userIds,true)){
					deleteUserPerm(rows);
				}
				break;
			case "btn_userassignusrgrp":
				if(itemClickValidate(userIds,false)){
					userAssignUserGroup(rows);
				}
				break;
			case "btn_usrgrpassignuser":
				userGroupAssignUser();
				break;
			case "btn_userperiod":
				if(itemClickValidate(userIds,false)){
					setUserPeriod(rows);
				}
				break;
			default:
				break;
		}
	}
	
	/**
	 * Fills the caller's set with distinct user ids and returns the rows without duplicates,
	 * keeping the first row for each user, e.g. rows for users 5, 5, 7 give the set {5, 7} and two
	 * rows. A null or empty selection returns an empty collection and leaves the set unchanged.
	 */
	private ListSelectedRowCollection getSelectedUsers(Set<Long> userIds){
		
		BillList billList = ((BillList) this.getView().getControl(USER_LIST));
		
		ListSelectedRowCollection oriRows = billList.getSelectedRows();
		// 去掉已经选择用户list的重复人员
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
		
		if(null!=oriRows&&!oriRows.isEmpty()){
			
			for (ListSelectedRow oriRow : oriRows) 
			{
				
				Object userId = oriRow.getPrimaryKeyValue();
                // Set.add returns false for an id already seen, which is what drops the later
                // duplicate rows.
                if (userIds.add((Long) userId)) {
                    rows.add(oriRow);
                }
				
			}
			
			return rows;
			
		}
		
		return rows;
	}
	
	/**
	 * Returns false only when no user is checked and mustCheck is true, after a 2500 ms tip; every
	 * other case returns true.
	 */
	private boolean itemClickValidate(Set<Long> userIds,boolean mustCheck){
		
		if(userIds.isEmpty()){
			
			if(mustCheck){
				
				this.getView().showTipNotification(ResManager.loadKDString("请先勾选“用户”。",
						"UserGroupTreeListPlugin_10", SYSTEM_TYPE, new Object[0]),2500);
				return false;
				
			}
			
			return true;
			
		}
		
		return true;
	}
	
	/**
	 * Passes zero or one row and rejects two or more with a tip. Callers rely on the earlier
	 * checks in beforeItemClick or itemClick to make sure at least one row exists, since they read
	 * row 0 afterwards.
	 */
	private boolean singleChoiceValidate(ListSelectedRowCollection rows){
		
		if(rows.size()>1){
			
			this.getView().showTipNotification(ResManager.loadKDString("请选中一行。",
					"UserGroupTreeListPlugin_20", SYSTEM_TYPE, new Object[0]),2500);
			
			return false;
			
		}
		
		return true;
	}
	
	/**
	 * Clears the permission caches through three CacheMrg calls (shared caches, the old-admin
	 * flag, then local caches) and then confirms to the user.
	 */
	protected void clearAllCache() {

		CacheMrg.clearAllCache();
		
		CacheMrg.clearHasEnableOldAdmin();
		
		CacheMrg.clearAllLocalCache();
		
		this.getView().showSuccessNotification(ResManager.loadKDString("权限缓存已清理。",
				"UserGroupTreeListPlugin_11", SYSTEM_TYPE, new Object[0]),2500);
		
	}
	
	/**
	 * 用户解锁
	 */
	protected void userUnlock(ListSelectedRowCollection rows,Set<Long> userIds) {

		// All unlocks run in one transaction. If any exception is thrown, everything is rolled
		// back, a warning is logged and an error message is shown to the user.
		try (TXHandle h = TX.required()) {

			// The inner try makes any failure roll back the whole batch; the outer
			// try-with-resources closes the transaction handle.
			try {

				// 获取所选用户的锁定信息
				int i = 0;

				// Only the selected, already deduplicated users are loaded, with the fields the
				// unlock changes plus the name and number used in the logs.
				QFilter filterUser = new QFilter("id", "in", userIds);

				DynamicObject[] objects = BusinessDataServiceHelper.load(BOS_USER_ENTITY, "id,islocked,errcount,lockedtime,username,number", new QFilter[] { filterUser });
				
				for (DynamicObject user : objects) {
					
					// The value is unboxed directly, so islocked must be non-null for each loaded
					// user.
					boolean isLocked = (Boolean) user.get("islocked");
					
					// 判断是否锁定,如果没有锁定继续下次循环
					if (!isLocked) {
						
						// i counts users that were not locked; it drives both the save decision
						// and the summary message.
						i += 1;

						// A per-user tip appears only when a single row is selected; with more
						// rows the summary below replaces it.
						if (rows.size() == 1) {
							
							this.getView().showTipNotification(ResManager.loadKDString("用户未锁定，无需解锁。",
									"UserGroupTreeListPlugin_12", SYSTEM_TYPE, new Object[0]),7000);
						}

						// 将日志添加进数据库
						MultiLangEnumBridge opNameLangEnumBridge=new MultiLangEnumBridge("解锁","UserGroupTreeListPlugin_43",SYSTEM_TYPE);
						MultiLangEnumBridge opDescLangEnumBridge=new MultiLangEnumBridge("用户：%1$s，未锁定，无需解锁。","UserGroupTreeListPlugin_23",SYSTEM_TYPE);
						String[] opDescParam={user.getString("username")};
						String oldOpDescription = String.format(ResManager.loadKDString("用户：%1$s，未锁定，无需解锁。",
								"UserGroupTreeListPlugin_23", SYSTEM_TYPE, new Object[0]),
								user.get("username"));
						
						// Logged with status "0" and the "unlock" operation; the bridge gives a
						// localized text with the user name as parameter, and oldOpDescription is
						// the same text already formatted.
						PermCommonUtil.addLog(null, BOS_USER_ENTITY, user.getString("number"), "0",
								"unlock", opNameLangEnumBridge,opDescLangEnumBridge,opDescParam, oldOpDescription, null, null, "base" );
						
						continue;
						
					}
					
					// Unlocking clears all three lock fields together: the flag, the failed-login
					// counter and the lock time.
					user.set("islocked", Boolean.FALSE);
					
					user.set("errcount", 0);
					
					user.set("lockedtime", null);

					if (rows.size() == 1) {
						this.getView().showSuccessNotification(
								ResManager.loadKDString("解锁成功。", "UserGroupTreeListPlugin_13", SYSTEM_TYPE, new Object[0]),2500);
					}
					
					Account currentAccount = AccountUtils.getAccountById(RequestContext.get().getAccountId());
					
					//清理失败次数的缓存
					StrategeUtils.clearPasswordWrongTimes(currentAccount, user.get("id").toString(), LoginClientEnum.WEB.toString());
					
					// 将日志添加进数据库
					MultiLangEnumBridge opNameLangEnumBridge=new MultiLangEnumBridge("解锁","UserGroupTreeListPlugin_43",SYSTEM_TYPE);
					MultiLangEnumBridge opDescLangEnumBridge=new MultiLangEnumBridge(" 解锁成功。","UserGroupTreeListPlugin_45",SYSTEM_TYPE);
					
					String[] opDescParam=null;
					
					String oldOpDescription=new StringBuilder(ResManager.loadKDString("用户：",
							"UserGroupTreeListPlugin_44", SYSTEM_TYPE, new Object[0]))
									.append(user.get("username")).append(ResManager.loadKDString(" 解锁成功。", "UserGroupTreeListPlugin_45",
													SYSTEM_TYPE, new Object[0])).toString();
					
					// The success log uses status "1"; its description bridge takes no parameters,
					// while the prebuilt text puts the user name between two localized pieces.
					PermCommonUtil.addLog(null, BOS_USER_ENTITY, user.getString("number"), "1",
							"unlock", opNameLangEnumBridge, opDescLangEnumBridge,opDescParam,oldOpDescription, null, null, "base");
				}

				// The save is skipped when no user was locked, e.g. 3 rows with i = 3; otherwise
				// all loaded objects are saved, including unchanged ones.
				if (i != rows.size()) {
					
					SaveServiceHelper.save(objects);
					
				}

				if (rows.size() != 1) {

					// Summary for several rows, e.g. 5 rows with i = 2 gives total 5, unlocked 3,
					// not locked 2.
					String mes = String.format(
							ResManager.loadKDString("共%1$s个用户，成功解锁%2$s个用户，%3$s个用户未锁定",
									"UserGroupTreeListPlugin_14", SYSTEM_TYPE, new Object[0]),
							rows.size(), (rows.size() - i), i);

					this.getView().showConfirm(mes, MessageBoxOptions.OKCancel);
					
				}

				BillList billList = ((BillList) this.getView().getControl(USER_LIST));
				
				billList.refresh();

			} catch (Exception e1) {
				// Only the exception message is logged; marking rollback undoes both the saves and
				// the logs written in this transaction.
				logger.warn(e1.getMessage());
				h.markRollback();
				this.getView().showErrorNotification(ResManager.loadKDString("执行失败。",
						"UserGroupTreeListPlugin_35", SYSTEM_TYPE, new Object[0]));
			}
		}
	}
	
	/**
	 * Refuses more than 20 users and refuses when the current user is among them. It then either
	 * asks to reset to the initial password, which confirmCallBack finishes under "RESETPSSW", or
	 * opens a modal password form for one user whose result returns under PSW_SETTING.
	 */
	protected void setUserPsw(ListSelectedRowCollection rows,Set<Long> userIds) {
		
		// The limit uses the deduplicated rows, so e.g. 21 distinct users are refused while 20
		// pass.
		if (rows.size() > 20) {
			
			this.getView().showTipNotification(ResManager.loadKDString("批量重置密码不能超过20个用户。",
					"UserGroupTreeListPlugin_19", SYSTEM_TYPE, new Object[0]),2500);
			return;
		}
		
		if (userIds.contains(RequestContext.get().getCurrUserId())) {

			this.getView()
					.showTipNotification(ResManager.loadKDString("不能对自己重置密码，请通过【个人设置-修改密码】处理。",
							"UserGroupTreeListPlugin_18", SYSTEM_TYPE, new Object[0]));
			return;
		}
		
		
		// Which path runs depends on PermCommonUtil.permResetInitPwd; the confirm path allows
		// several users at once, the modal path only one.
		if(PermCommonUtil.permResetInitPwd()){
			
			this.getView().showConfirm(ConstantsHelper.getResetPsswConfirmMsg(),
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener("RESETPSSW", this));
			
		}
		else{
			
			if (!singleChoiceValidate(rows)){
				return;
			}
			
			// 模态窗口设置密码
			FormShowParameter resetPw_fsp = new FormShowParameter();
			resetPw_fsp.setFormId("bos_passwordsetting");
			resetPw_fsp.getOpenStyle().setShowType(ShowType.Modal);
			Map<String, Object> customMap = new HashMap<>();
			// The password form gets the user id as a string custom parameter "userId".
			customMap.put("userId", String.valueOf(rows.get(0).getPrimaryKeyValue()));
			resetPw_fsp.setCustomParams(customMap);
			resetPw_fsp.setCloseCallBack(new CloseCallBack(this,PSW_SETTING));
			this.getView().showForm(resetPw_fsp);
			
		}
	}
	
	/**
	 * Opens the user's bos_usergroup_user bill in a modal window, keyed by the one selected user's
	 * primary key.
	 */
	protected void setUserPswStrategy(ListSelectedRowCollection rows) {
		
		if (!singleChoiceValidate(rows)){
			return;
		}
		
		BillShowParameter fsp = new BillShowParameter();
		fsp.setPkId(rows.get(0).getPrimaryKeyValue());
		fsp.setFormId("bos_usergroup_user");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(fsp);
		
	}
	
	/**
	 * Only asks for confirmation; the clearing runs in confirmCallBack under
	 * CONFIRMCALLBACK_CLEARPERM once the user answers Yes.
	 */
	protected void deleteUserPerm(ListSelectedRowCollection rows) {
		
		if (!singleChoiceValidate(rows)){
			return;
		}
		
		this.getView().showConfirm(ResManager.loadKDString("清除用户权限数据后将无法复原，继续操作？（如果用户所在用户组有分配权限，将会将用户移出对应用户组）",
						"UserGroupTreeListPlugin_21", SYSTEM_TYPE, new Object[0]),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMCALLBACK_CLEARPERM));
		
	}
	
	
	/**
	 * Builds three comma-joined strings that line up by position: ids, names and numbers. An empty
	 * name or number becomes a space so the positions still match, e.g. (11,"A","") and
	 * (12,"B","n2") give "11,12", "A,B" and " ,n2". beforeItemClick makes sure at least one row
	 * arrives, so trimming the trailing comma has a character to remove.
	 */
	protected void userAssignUserGroup(ListSelectedRowCollection rows) {
		
		//传给表单的参数
		Map<String, Object> params = new HashMap<>(8);
		
		//formShowParameter的customparam
		StringBuilder userIds = new StringBuilder();
		StringBuilder userNames = new StringBuilder();
		StringBuilder userNumbers = new StringBuilder();
		
		for (ListSelectedRow row : rows) 
		{
			
			String userId=String.valueOf(row.getPrimaryKeyValue());
			String userName=String.valueOf(row.getName());
			String userNumber=String.valueOf(row.getNumber());
			
			userIds.append(userId).append(',');
			userNames.append(StringUtils.isEmpty(userName)?" ":userName).append(',');
			userNumbers.append(StringUtils.isEmpty(userNumber)?" ":userNumber).append(',');
			
		}
		
		params.put("userIds", userIds.substring(0, userIds.length() - 1));
		params.put("userNames", userNames.substring(0, userNames.length() - 1));
		params.put("userNumbers", userNumbers.substring(0, userNumbers.length() - 1));
		
		//判断当前form是不是从权限分配form调出来的
		boolean notPermPage=Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam(FORMSHOWPARAMETER_NOTPERMPAGE));
		
		// When the page was not opened as a group-management page, the child form is told it came
		// from the permission page.
		if (!notPermPage) 
		{
			
			params.put("isFromPermPage","true"); 
			
		}
		
		showDynamicForm("bos_userassignusrgrp", params, null, ShowType.Modal);
		
	}
	
	/**
	 * Opens the form that assigns users to the focused group. When it closes, closedCallBack
	 * clicks the node again so the list reloads.
	 */
	protected void userGroupAssignUser(){
		
		//传给表单的参数
		Map<String, Object> params = new HashMap<>(8);
		
		//formShowParameter的customparam
		String focusNodeId = this.getView().getPageCache().get("focusNodeId");
		if (StringUtils.isEmpty(focusNodeId)) {
			TreeView userGroupTree = ((TreeView) this.getControl(TREE_USERGROUP));
			focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
		}
		// Only the group id before the first hyphen is passed; beforeItemClick has already
		// cancelled the click when the focus is null or the root.
		params.put("usrgrpid", focusNodeId.split("-")[0]);
		params.put("formIdentity", "bos_usergroup_user");
		
		//用户日志业务类型
		boolean enablePermLog = PermCommonUtil.isEnablePermLog();
		// The log business type is the "ug_assign_user" type only when permission logging is
		// enabled and that type exists; otherwise an empty string is passed.
		if(enablePermLog){
			
			PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("ug_assign_user");
			params.put("permLogBusiType", null == permLogBusiType ? "": permLogBusiType.getBusiType());
			
		}
		else{
			
			params.put("permLogBusiType", "");
			
		}
		
		// The form opens only for a real group node, so a root focus that gets this far does
		// nothing.
		if (StringUtils.isNotEmpty(focusNodeId) && !ID_ROOTNODE.equals(focusNodeId)) {
			
			showDynamicForm("perm_usrgrpassignuser", params, new CloseCallBack(this,"CloseCallBack_usrgrpAssignUser"), ShowType.Modal);
			
		}
		
	}
	
	/***
	 * 设置用户时效
	 */
	protected void setUserPeriod(ListSelectedRowCollection rows) {
		
		// Passes the selected ids joined by commas, e.g. users 3 and 8 give "3,8"; the result
		// comes back through closedCallBack under BTN_USERPERIOD.
		Map<String, Object> params = new HashMap<>(8);
		
		StringJoiner sj = new StringJoiner(",");
		
		for (ListSelectedRow row : rows) 
		{
			sj.add(row.getPrimaryKeyValue().toString());
		}
		
		params.put("userids", sj.toString());
		
		CloseCallBack userPeriodCloseCallBack = new CloseCallBack(this, BTN_USERPERIOD);
		
		showDynamicForm("bos_usergroup_userperiod", params, userPeriodCloseCallBack, ShowType.Modal);
		
	}
	
/**	
* <p>弹窗，对授权类表单进行排斥控制。
* @param formId 目标单据FormId
* @param params 表单参数
* @param closeCallBack 回调函数
* @param showType 显示类型
* @param e 操作后事件参数，可为空
*/
private void showDynamicFormByOper(String formId,
		Map<String, Object> params, CloseCallBack closeCallBack,
		ShowType showType,AfterDoOperationEventArgs e) {
	FormShowParameter fsp = new FormShowParameter();
	
	// For the seven authorization forms the page id is pageId|formId|userId, the same id
	// beforeDoOperation and billListHyperLinkClick check, so repeated requests for one user switch
	// to the open tab.
	if ("perm_user_assignperm".equals(formId) || "perm_user_assigndisfun".equals(formId)
			|| "perm_direct_disperm_multi".equals(formId)||"perm_user_assignrole".equals(formId)
			|| "perm_user_assignbizrole".equals(formId)||"perm_direct_perm_multi".equals(formId)
			||"perm_userassignrole_multi".equals(formId)) {

		String pageId = this.getView().getPageId();
		// 主动弹窗，拼接页面id
		String userId = (String) params.get("paramUserId");
		String newPageId = pageId + "|" + formId + "|" + userId;
		fsp.setPageId(newPageId);
		// 进行排斥控制的情况
		if ("perm_user_assignperm".equals(formId)) 
		{
			// Each form takes the edit mutex with its operation key; the status set by fillFsp
			// decides whether the form opens editable.
			fillFsp(userId, "directassign", e, fsp);
		}else if("perm_direct_perm_multi".equals(formId))
		{
			fillFsp(userId, "directassignmulti", e, fsp);
		}else if ("perm_user_assigndisfun".equals(formId)) 
		{
			fillFsp(userId, "assigndisfun", e, fsp);
		}
		else if("perm_direct_disperm_multi".equals(formId))
		{
			fillFsp(userId, "directdisfunmulti", e, fsp);
		}
		else if ("perm_user_assignrole".equals(formId)) 
		{
			fillFsp(userId, "assignrole", e, fsp);
		}else if ("perm_userassignrole_multi".equals(formId))
		{
			// The multi-org role form uses the same mutex operation key as the single role form,
			// so both compete for one lock per user.
			fillFsp(userId, "assignrole", e, fsp);
		}
		
		else if ("perm_user_assignbizrole".equals(formId)) 
		{
			fillFsp(userId, "assignbizrole", e, fsp);
		}
	}
	
	// The caller's custom params are merged over params, overwriting equal keys, before the form
	// id is swapped.
	Map<String,Object> originalCustParams=this.getView().getFormShowParameter().getCustomParams();
	if (params != null) {
		
		params.putAll(originalCustParams);
		fsp.setCustomParams(params);
		
	}
	
	//根据参数指定目标单据。
	//通用角色
	if(formId.equals("perm_user_assignrole")){
		
		String assignRoleFormName=(String) originalCustParams.get(FSP_FORMNAME_ASSIGNROLE);
		
		if(StringUtils.isNotEmpty(assignRoleFormName)){
			
			formId=assignRoleFormName;
			
		}
		
	}
	else if(formId.equals("perm_user_assignperm")){
		
		//直接授权
		String assignPermFormName=(String) originalCustParams.get(FSP_FORMNAME_ASSIGNPERM);
		
		if(StringUtils.isNotEmpty(assignPermFormName)){
			
			formId=assignPermFormName;
			
		}
		
	}
	else if(formId.equals("perm_user_assignbizrole")){
		
		//业务角色
		String assignPermFormName=(String) originalCustParams.get(FSP_FORMNAME_ASSIGNBIZROLE);
		
		if(StringUtils.isNotEmpty(assignPermFormName)){
			
			formId=assignPermFormName;
			
		}
		
	}
	
	
	if (closeCallBack != null) {
		fsp.setCloseCallBack(closeCallBack);
	}
	// The form id is set only after any swap, so the replacement form is the one opened.
	fsp.setFormId(formId);
	fsp.getOpenStyle().setShowType(showType);
	this.getView().showForm(fsp);
}

/**根据参数填充打开页面的参数*/
private void fillFsp(String userId, String opKey, AfterDoOperationEventArgs e, FormShowParameter fsp) {
	StringBuilder sbErrorInfo = new StringBuilder();
	boolean require = MutexHelper.require("bos_usergroup_user", userId, opKey, sbErrorInfo);
	 // Runs before the status is set so the page cache and the operation result are updated on
	 // both outcomes.
	 browserCloseAndListTipsMutexDeal(e, userId, require, opKey);
	if (!require) {
		this.getView().showMessage(sbErrorInfo.toString());
		fsp.setStatus(OperationStatus.VIEW);
	} 
	else
	{
		fsp.setStatus(OperationStatus.EDIT);
	}
}

/**
* <p>处理动态表单打开页面的排斥,处理错误提示。
* 排斥申请成功时记录到页面缓存；操作结果中去掉数据排斥的错误提示。
*/
private void browserCloseAndListTipsMutexDeal(AfterDoOperationEventArgs e, String userId, boolean require,
		String opKey) {
	// A granted mutex is recorded in the page cache under three fixed keys; a later grant on this
	// page overwrites the earlier entry.
	if (require) 
	{
		IPageCache pageCache = this.getPageCache();
		pageCache.put("MUTEX_ENTITY_KEY", "bos_usergroup_user");
		pageCache.put("MUTEX_OPER_KEY", opKey);
		pageCache.put("MUTEX_OBJ_ID", userId);
	}
	
	// With a null event, as from billListHyperLinkClick, only the cache step runs.
	if(null != e)
	{
		OperationResult operationResult = e.getOperationResult();
		if(!operationResult.isSuccess())
		{
			// A failed operation result is marked successful and its "datamutex" errors are
			// removed, so the lock conflict is shown only through the form opening in VIEW; errors
			// with other codes stay in the list.
			operationResult.setSuccess(true);
			List<OperateErrorInfo> allErrorInfos = operationResult.getAllErrorInfo();
			if(!CollectionUtils.isEmpty(allErrorInfos))
			{
				allErrorInfos.removeIf(allErrorInfo -> "datamutex".equals(allErrorInfo.getErrorCode()));
			}
		}
	}
}

/**	
* <p>弹窗。
* @param formId 目标单据FormId
* @param params 表单参数
* @param closeCallBack 回调函数
* @param showType 显示类型
*/
private void showDynamicForm(String formId,
		Map<String, Object> params, CloseCallBack closeCallBack,
		ShowType showType) {
	// Same parameter merge and form-id swap as showDynamicFormByOper, but with no fixed page id,
	// no mutex and no status, so each call opens a new form.
	FormShowParameter fsp = new FormShowParameter();
	
	Map<String,Object> originalCustParams=this.getView().getFormShowParameter().getCustomParams();
	if (params != null) {
		
		params.putAll(originalCustParams);
		fsp.setCustomParams(params);
		
	}
	
	//根据参数指定目标单据。
	//通用角色
	if(formId.equals("perm_user_assignrole")){
		
		String assignRoleFormName=(String) originalCustParams.get(FSP_FORMNAME_ASSIGNROLE);
		
		if(StringUtils.isNotEmpty(assignRoleFormName)){
			
			formId=assignRoleFormName;
			
		}
		
	}
	else if(formId.equals("perm_user_assignperm")){
		
		//直接授权
		String assignPermFormName=(String) originalCustParams.get(FSP_FORMNAME_ASSIGNPERM);
		
		if(StringUtils.isNotEmpty(assignPermFormName)){
			
			formId=assignPermFormName;
			
		}
		
	}
	else if(formId.equals("perm_user_assignbizrole")){
		
		//业务角色
		String assignPermFormName=(String) originalCustParams.get(FSP_FORMNAME_ASSIGNBIZROLE);
		
		if(StringUtils.isNotEmpty(assignPermFormName)){
			
			formId=assignPermFormName;
			
		}
		
	}
	
	if (closeCallBack != null) {
		fsp.setCloseCallBack(closeCallBack);
	}
	fsp.setFormId(formId);
	fsp.getOpenStyle().setShowType(showType);
	this.getView().showForm(fsp);
}


/**
* <p>针对一些动态表单进行是否已经打开的校验，已打开则跳转到已有页面并取消操作
*/
@Override
public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	// Before an operation runs, builds the page id afterDoOperation would use for it. If a view
	// with that id is already open, the user is switched to it and the operation is cancelled.
	super.beforeDoOperation(args);

	if (args.getSource() instanceof FormOperate) {
		FormOperate formOperate = (FormOperate) args.getSource();
		String operationKey = formOperate.getOperateKey();
		String newPageId = "";
		String pageId = this.getView().getPageId();
		ListSelectedRowCollection listSelectedData = args.getListSelectedData();
		// With no selected row the user id is 0, so the id ends with "|0".
		Long userId = CollectionUtils.isEmpty(listSelectedData)
				? Long.valueOf(0)
				: (Long) listSelectedData.get(0).getPrimaryKeyValue();
		switch (operationKey) {
		case "donothing_userassignrolelist":
		case "donothing_userassignbizrolelist":
		case "donothing_userdirectlist":
		case "donothing_userdirectdislist":
			String billFormId = getListBillFormId(operationKey);
			newPageId = pageId + "|" + billFormId;
			break;
		case "assignrole":
			newPageId = pageId + "|" + "perm_user_assignrole" + "|"
					+ userId;
			break;
		case "assignrolemulti":
			newPageId = pageId + "|" + "perm_userassignrole_multi"
					+ "|" + userId;
			break;
		case "assignbizrole":
			newPageId = pageId + "|" + "perm_user_assignbizrole" + "|"
					+ userId;
			break;
		case "directassign":
			newPageId = pageId + "|" + "perm_user_assignperm" + "|"
					+ userId;
			break;
		case "directassignmulti":
			newPageId = pageId + "|" + "perm_direct_perm_multi" + "|"
					+ userId;
			break;
		case "assigndisfun":
			newPageId = pageId + "|" + "perm_user_assigndisfun" + "|"
					+ userId;
			break;
		case "directdisfunmulti":
			newPageId = pageId + "|" + "perm_direct_disperm_multi" + "|"
					+ userId;
			break;
		// For any other operation the id stays empty and the lookup below uses an empty page id.
		default:
			break;
		}
		IFormView iformView = this.getView().getViewNoPlugin(newPageId);
		if (iformView != null) {
			PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
			args.setCancel(true);
		}
	}
}

/**	
* <p>工具栏按钮点击前校验用户的勾选情况
*/
@Override
public void beforeItemClick(BeforeItemClickEvent evt) {

	// Checks the selection before a toolbar item runs: first the general "check a user" rule from
	// NEED_SELECT_USER_ITEM, then item-specific rules that may cancel the click.
	String itemKey = evt.getItemKey();
	
	// Read for every item, including ones that do not need a selection.
	Object[] selectedRealRows = getSelectedRealRows();
	
	if (NEED_SELECT_USER_ITEM.contains(itemKey)) {
		
		if(selectedRealRows == null || 0 == selectedRealRows.length){
			
			this.getView().showTipNotification(ResManager.loadKDString("请先勾选“用户”。",
					"UserGroupTreeListPlugin_10", SYSTEM_TYPE, new Object[0]));
			
			evt.setCancel(true);
			
			return;
			
		}
		
	}
	
	boolean ifNeedCancel = false;
	
	
	switch (itemKey) {
	
	case BTN_USERPERIOD:
		//筛选出已禁用的用户
		DynamicObjectCollection userDoc = QueryServiceHelper.query(BOS_USER_ENTITY,
				"isforbidden",
				new QFilter[] { new QFilter("id", "in", selectedRealRows) });
		// Cancels when every selected user is forbidden, e.g. 2 selected with 1 forbidden goes on,
		// 2 of 2 cancels; when the query finds no rows, 0 >= 0 also cancels.
		List<DynamicObject> filterUserDoc =userDoc.stream().filter(object ->object.getBoolean("isforbidden")).collect(Collectors.toList());
		if(filterUserDoc.size()>=userDoc.size()){
			this.getView().showTipNotification(ResManager.loadKDString("“用户禁用”为否的记录才能设置用户时效。",
					"UserGroupTreeListPlugin_26", SYSTEM_TYPE, new Object[0]));
			evt.setCancel(true);
		}
		break;
	case BARITEM_ASSIGNROLE:
	case BARITEM_ASSIGNROLEMULTI:
	case BARITEM_ASSIGN_BIZRole:
	case BARITEM_ASSIGNPERM:
	case BARITEM_ASSIGNPERMMULTI:
	case BARITEM_COPYPERM:
	case BARITEM_ALERTUSERPERM:
	case BTN_DIRECTDISFUN:
	case BTN_DIRECTDISFUNMULTI:
		
		// The grant and copy items take exactly one user; the alter-permission item is not in
		// NEED_SELECT_USER_ITEM, so it passes with no selection.
		if (selectedRealRows.length > 1) {
			
			this.getView().showTipNotification(ResManager.loadKDString("请选中一行。",
					"UserGroupTreeListPlugin_24", SYSTEM_TYPE, new Object[0]));
			ifNeedCancel = true;
			
		}
		break;

	// Group-assign needs a real group focused, read from the cache first and then from the tree; a
	// null focus or the root cancels with a tip.
	case BARITEM_USRGRPASSIGNUSER:
		String focusNodeId = this.getView().getPageCache().get("focusNodeId");
		
		if (StringUtils.isEmpty(focusNodeId)) {
			
			TreeView userGroupTree = (this.getControl(TREE_USERGROUP));

			focusNodeId = userGroupTree.getTreeState().getFocusNodeId();
			
		}
		
		if (focusNodeId != null && !focusNodeId.equals(ID_ROOTNODE)) {
			
			break;
		}
		this.getView().showTipNotification(ResManager.loadKDString("请先选中“用户组”。",
				"UserGroupTreeListPlugin_25", SYSTEM_TYPE, new Object[0]));
		ifNeedCancel = true;
		break;
	default:
		break;

	}
	
	if(ifNeedCancel){
		
		evt.setCancel(true);
		
	}
	
}

/**
 * Looks up the open ids of the users and joins the non-empty ones with commas, e.g. ["a", "", "b"]
 * gives "a,b". If any id is empty it also shows an error telling the user to sync accounts, but
 * still returns the ids it found; a null or empty lookup result gives "".
 */
private String getOpenIdString(List<Long> lstUserId){
	
	StringBuilder result = new StringBuilder();
	
	List<String> userOpenIdList = OrgViewServiceHelper.getOpenIdByUserId(lstUserId);
	
	if (userOpenIdList != null && userOpenIdList.size() != 0) {
		
		boolean isFirst = true;
		boolean hasEmptyOpenId = false;
		for (String openId : userOpenIdList) {
			if(StringUtils.isEmpty(openId)){
				hasEmptyOpenId = true;
				continue;
			}
			if(isFirst){
				isFirst = false;
				result.append(openId);
			}
			else{
				result.append(',');
				result.append(openId);
			}
		}
		if(hasEmptyOpenId){
			String SuName = "";
			String phoneNumber = "";
			String Email = "";
			
			DynamicObject[] adminIdObjects = BusinessDataServiceHelper.load("perm_admin",
					"user_id",
					new QFilter[] {
							new QFilter("admintype", "=", Long.valueOf(AdminType.Administrator.toString())),
							new QFilter("type", "=", "10") });
			
			Long SuperAdminId = adminIdObjects[0].getLong("user_id");
			
			DynamicObject[] adminObjects = BusinessDataServiceHelper.load("bos_user",
					"name,phone,email",
					new QFilter[] {new QFilter("id", "=", SuperAdminId) });
			
			if (adminObjects != null && adminObjects.length > 0) {
				SuName = adminObjects[0].getString("name");
				phoneNumber = adminObjects[0].getString("phone");
				Email = adminObjects[0].getString("email");
			}
			
			this.getView().showErrorNotification(ResManager.loadKDString("获取人员的云之家账号失败，请先执行“云之家差异对比”的“同步云之家账号”操作。",
					"UserGroupTreeListPlugin_27", SYSTEM_TYPE, new Object[0]));
		}
	}
	return result.toString();
}

/**
 * Starts a chat with the selected users: it collects their ids, turns them into open ids, and
 * passes them to YzjContextMenuClickPlugin bound to this view as a "createAndChat" call of type
 * "chat_pc".
 */
private void chatYZJ(ListSelectedRowCollection rows){
	
	//发起云之家会话
	if(rows == null || rows.size() == 0){
		this.getView().showTipNotification(ResManager.loadKDString("请先勾选“用户”。",
				"UserGroupTreeListPlugin_10", SYSTEM_TYPE, new Object[0]),2500);
		return;
	}
	
	int rowSize = rows.size();
	List<Long> lstUserId = new ArrayList<>(rowSize);
	for(int i = 0; i < rowSize; i++){
		long userId = (Long)rows.get(i).getPrimaryKeyValue();
		lstUserId.add(userId);
	}
	
	String openId = getOpenIdString(lstUserId);
	
	// No usable open id ends the action silently; getOpenIdString may already have shown the
	// error.
	if (StringUtils.isEmpty(openId)) {
		
		return;
		
	}
	
	YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
	
	yzj.setView(this.getView());
	Map<String, Object> mData = new HashMap<>();
	mData.put("openId", openId);
	mData.put("userName", "");
	mData.put("chattype", "chat_pc");
	yzj.yzjInterface("createAndChat", mData);
}

/**
 * Adds the group filter to the list when a tree node is clicked. The root adds nothing, so the
 * list shows every user that setFilter allows.
 */
public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    
    TreeNode root = getTreeListView().getTreeModel().getRoot();
    String nodeId = e.getNodeId().toString();
    boolean isRootNode = root != null && Objects.equals(root.getId(), nodeId);
    if(isRootNode) return;
    
    // Because the root returns early, isRootNode is always false here and the group branch of
    // getUserInGroup runs.
    Set<Long> userIds = getUserInGroup(nodeId, isRootNode);
    
    if(userIds == null || userIds.isEmpty()) {
        //  当前组下没有人员
        e.getFilters().add(new QFilter("id", "in", new HashSet<Long>(1)));
        return;
    }
    
    // Turns the member ids into one id filter through BaseUtils; if it returns null, no filter is
    // added.
    QFilter groupFilter = BaseUtils.getSplitIdFilter(null, new ArrayList<>(userIds));
    if(groupFilter != null) {
        e.getFilters().add(groupFilter);
    }
}

/**
 * 根据用户组节点获取用户的ID
 * @param nodeId 树节点id
 * @param isRootNode 是否根节点
 * @return 用户id集合
 */
private Set<Long> getUserInGroup(String nodeId, boolean isRootNode) {
    
    // Root: users of the selected group standard, or null when no standard is set or it is the
    // not-classified standard. Group node: members of the group id before the first hyphen, with
    // or without subgroups depending on the checkbox.
    Set<Long> userIds = null;
    
    if(isRootNode) {
        
        Object usrgrpstd = getModel().getValue("usrgrpstd");
        if(usrgrpstd == null) {
            return userIds;
        }
        Long usrGrpStd = Long.valueOf(usrgrpstd.toString());
        if(!PermHelperConst.NOTCLASSIFY_STDID.equals(usrGrpStd)) {
            userIds = UserGroupService.getAllUsersIdByUsrGrpStdId(usrGrpStd);
        }
        
    } else {
        
        String focusNodeId = nodeId.split("-")[0];
        // 是否包含下级
        
        if(isIncludeNextLevel()){
            
            userIds = UserGroupService.getAllUsersIdByUsrGrpId(Long.valueOf(focusNodeId));
            
        } else {
            
            userIds = UserGroupService.getUsersIdByUsrGrpId(Long.valueOf(focusNodeId), null);
            
        }
        
    }
    
    return userIds;
}

/**
 * Defaults to true when the checkbox has no value; otherwise the value is parsed as a boolean, so
 * only a case-insensitive "true" keeps subgroups.
 */
private boolean isIncludeNextLevel(){
    boolean isIncludeNextLevel = true; 
    Object includeChild = getModel().getValue("chkincludechild");
    if(includeChild != null) {
        isIncludeNextLevel = Boolean.parseBoolean(includeChild.toString()); 
    }
    
    return isIncludeNextLevel;
}

/**
 * Merges the incoming filters, the enable filter, the custom filters, the exclusion of ids 1, 2, 3
 * and 10, and the admin-scope filter into one custom list. The base list is replaced with an empty
 * one because its filters were already copied into the custom list.
 */
@Override
public void setFilter(SetFilterEvent e) {
    
    super.setFilter(e);

    String showForSpecial = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
    
    ListShowParameter lsp = (ListShowParameter) this.getView().getFormShowParameter();
    // For normal, non-lookup lists opened without the special-user flag, isOrgBaseAdmin is set to
    // true before the admin-scope filter is built.
    if (!"true".equals(showForSpecial) && !lsp.isLookUp()) {
        lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
    }

    Object isOrgBaseAdmin = lsp.getCustomParam("isOrgBaseAdmin");
    
    long currUserId = RequestContext.get().getCurrUserId();
    
    // This branch only sets true again; nothing in this method sets the flag to false.
    if (isOrgBaseAdmin != null && (Boolean) isOrgBaseAdmin && AdminUserCache.isAdminUser(currUserId + "")) {
        lsp.setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
    }
    
    List<QFilter> allFilter = new ArrayList<>(10);

    //候选条件：用户，且启用
    List<QFilter> qFilters = e.getQFilters();
    
    allFilter.addAll(qFilters);
    
    addUserEnableFilter(allFilter);
    
    List<QFilter> customQFilters = e.getCustomQFilters();
    
    allFilter.addAll(customQFilters);
    
    //过滤掉内置账号
    allFilter.add(new QFilter("id", "not in",
            Sets.newHashSet(Long.valueOf(1L), Long.valueOf(2L), Long.valueOf(3L), Long.valueOf(10L))));
    
    //添加管理员可管辖用户的过滤
    QFilter adminChargeUsersFilter = UserUtils.getAdminChargeUsersFilter(currUserId, lsp, getPageCache());
    
    if (adminChargeUsersFilter != null) {
        allFilter.add(adminChargeUsersFilter);
    }
    
    e.setCustomQFilters(allFilter);
    
    e.setQFilters(new ArrayList<>(1));
}

/**
 * 列表未显示启用字段时，追加只取启用用户的过滤
 */
protected void addUserEnableFilter(List<QFilter> qFilters) {
	
	// Adds enable = true only when the list has fields and none of them is keyed "enable". An
	// empty field list adds nothing, and a visible enable column leaves disabled users listed.
	BillList billList = this.getControl(USER_LIST);
	
	List<ListField> listFields = billList.getListFields();
	
	if (CollectionUtils.isEmpty(listFields)) {
		return;
	}
	
	boolean hasEnableField = false;
	
	for (ListField listField : listFields) 
	{
		
		if ("enable".equals(listField.getListFieldKey())) {
			
			hasEnableField = true;
			break;
			
		}
		
	}
	
	if (!hasEnableField) {
		
		qFilters.add(new QFilter("enable", "=", Boolean.TRUE));
		
	}

}

 /**
  * Handles three confirm dialogs by callback id: group deletion, clearing one user's permissions,
  * and resetting passwords to the initial value. Each acts only when the answer is Yes.
  */
 public void confirmCallBack(MessageBoxClosedEvent event) {

	String callBackId = event.getCallBackId();
	
	TreeView userGroupTree = ((TreeView) this.getControl(TREE_USERGROUP));

	if (CONFIRMCALLBACK_DELUSERGROUP.equals(callBackId)) {
		
		if (event.getResult() == MessageBoxResult.Yes) {
			
			String strNodeId = this.getView().getPageCache().get("focusNodeId");
			
			// As in the other handlers, the cached focus wins and the tree state is the fallback;
			// a root focus returns without deleting.
			if (StringUtils.isEmpty(strNodeId)) {
				strNodeId = userGroupTree.getTreeState().getFocusNodeId();
			}
			
			if (strNodeId.equals(ID_ROOTNODE)) {
				return;
			}
			
			strNodeId = strNodeId.split("-")[0];
			
			Long nodeId = Long.parseLong(strNodeId);
			
			// Deletion runs in one transaction; any exception marks rollback and shows a failure
			// message instead of success.
			try (TXHandle h = TX.required())
			{
				try
				{
					UserGroupService.deleteUsrGrpRelatedData(nodeId);
					
					this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
							"UserGroupTreeListPlugin_28", SYSTEM_TYPE, new Object[0]));
				}
				catch (Exception e) 
				{
					logger.warn("删除用户组失败", e);
					
					h.markRollback();
					
					this.getView().showErrorNotification(ResManager.loadKDString("删除失败。",
							"UserGroupTreeListPlugin_29", SYSTEM_TYPE, new Object[0]));
					
				}
			}
			
			
			// The tree is rebuilt after both success and failure, using the current group
			// standard. An empty standard leaves the tree unchanged.
			String usrGrpStd = (String) this.getModel().getValue("usrgrpstd");
			if (StringUtils.isNotEmpty(usrGrpStd)) {
				UserGroupService.initTree((TreeView) this.getControl(TREE_USERGROUP), ID_ROOTNODE,
						Long.valueOf(usrGrpStd));
			}
			
		}
	} else if (CONFIRMCALLBACK_CLEARPERM.equals(callBackId)) {
		
		if (event.getResult() == MessageBoxResult.Yes) {
			
			// The selection is read again because the dialog may have closed after the checked
			// rows changed.
			BillList billList = ((BillList) this.getControl(USER_LIST));
			
			if (billList == null) {
				
				this.getView().showTipNotification(ResManager.loadKDString("请先勾选“用户”。", 
						"UserGroupTreeListPlugin_10",SYSTEM_TYPE, new Object[0]));
				return;
				
			}
			
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			
			if (selectedRows == null || selectedRows.isEmpty()) {
				
				this.getView().showTipNotification(ResManager.loadKDString("请先勾选“用户”。", "UserGroupTreeListPlugin_10", SYSTEM_TYPE, new Object[0]));
				return;
				
			}
			
			Long userId = Long.valueOf(selectedRows.get(0).toString());
			
			// Refuses while an authorization page for this user is open for editing, so an open
			// grant form cannot keep changes that were just cleared.
			Set<String> editingPermUserId = UserHelper.getEditingPermUserId();
			
			if (editingPermUserId.contains(userId + "")) {
				
				this.getView().showErrorNotification(ResManager.loadKDString("清除失败，如需“清除权限”请先关闭该用户的授权界面。",
						"UserGroupTreeListPlugin_30", SYSTEM_TYPE, new Object[0]));
				return;
				
			}
			
			String name = selectedRows.get(0).getName();
			
			List<Long> userIDs=new ArrayList<>(1);
			
			userIDs.add(userId);
			
			StringBuilder errorInfo=new StringBuilder();
			
			// Clears only the first selected user, the single row deleteUserPerm allowed.
			boolean isSuccess = PermissionServiceHelper.deleteUserPermission(userIDs,errorInfo);
			
			if (isSuccess) {
				
				this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。",
						"UserGroupTreeListPlugin_31", SYSTEM_TYPE, new Object[0]));
				// 将日志添加进数据库,成功时添加成功日志，失败时添加失败日志
				MultiLangEnumBridge opNameLangEnumBridge=new MultiLangEnumBridge("清除权限","UserGroupTreeListPlugin_32",SYSTEM_TYPE);
				MultiLangEnumBridge opDescLangEnumBridge=new MultiLangEnumBridge("清除用户：%1$s（id = %2$s）所有权限配置，成功","UserGroupTreeListPlugin_34",SYSTEM_TYPE);
				String[] opDescParam={name,String.valueOf(userId)};
				
				String oldOpDescription=String.format(ResManager.loadKDString("清除用户：%1$s（id = %2$s）所有权限配置，成功",
						"UserGroupTreeListPlugin_34", SYSTEM_TYPE, new Object[0]),name, userId);
				
				// Writes a success log under perm_userperm with status "1" and app "secm"; the
				// failure branch writes the same log with status "0" and also logs a warning.
				PermCommonUtil.addLog(null, "perm_userperm", null, "1", "btn_clearperm", opNameLangEnumBridge,opDescLangEnumBridge,
						opDescParam, oldOpDescription, null, null, "secm");
				
                // A second, detailed permission log is written only when permission logging is
                // enabled; it has an after-image of the cleared state and an empty before-image.
                if (PermCommonUtil.isEnablePermLog()) 
                {
                    String langStr = RequestContext.get().getLang().name();
                    String afterData = PermDirectLogHelper.clearPermSaveImage(userId, langStr, true);
                    String opbtn = ConstantsHelper.getClearPerm();
                    String userNumber = selectedRows.get(0).getNumber();
                    clearPermSave2PermLog("btn_clearperm", opbtn, String.valueOf(userId), userNumber, name, "", afterData);
                }
                
			} else {
				
				this.getView().showErrorNotification(ResManager.loadKDString("执行失败。",
						"UserGroupTreeListPlugin_35", SYSTEM_TYPE, new Object[0]));
				// 将日志添加进数据库,成功时添加成功日志，失败时添加失败日志
				String oldOpDescription = String.format(
						ResManager.loadKDString("清除用户：%1$s（id = %2$s）所有权限配置，失败",
								"UserGroupTreeListPlugin_36", SYSTEM_TYPE, new Object[0]),
						name, userId);
				logger.warn(oldOpDescription);
				
				MultiLangEnumBridge opNameLangEnumBridge=new MultiLangEnumBridge("清除权限","UserGroupTreeListPlugin_32",SYSTEM_TYPE);
				MultiLangEnumBridge opDescLangEnumBridge=new MultiLangEnumBridge("清除用户：%1$s（id = %2$s）所有权限配置，失败","UserGroupTreeListPlugin_36",SYSTEM_TYPE);
				
				String[] opDescParam={name,String.valueOf(userId)};
				
				PermCommonUtil.addLog(null, "perm_userperm", null, "0", "btn_clearperm",
						opNameLangEnumBridge,opDescLangEnumBridge,opDescParam, oldOpDescription, null, null,"secm");
				
			}
		}
	} else if (Objects.equals("RESETPSSW", callBackId)) {
		if (event.getResult() == MessageBoxResult.Yes) {
			// The reset mode is checked again because it may have changed between asking and
			// answering; if it is now off, nothing happens.
			if (PermCommonUtil.permResetInitPwd()) {
				BillList billList = ((BillList) this.getControl(USER_LIST));
				if (billList == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请先勾选“用户”。",
							"UserGroupTreeListPlugin_10", SYSTEM_TYPE, new Object[0]));
					return;
				}
				ListSelectedRowCollection selectedRows = billList.getSelectedRows();
				if (selectedRows == null || selectedRows.isEmpty()) {
					this.getView().showTipNotification(ResManager.loadKDString("请先勾选“用户”。",
							"UserGroupTreeListPlugin_10", SYSTEM_TYPE, new Object[0]));
					return;
				}
				// The ids come from every selected row; collecting them into a set removes
				// duplicate rows.
				Set<Long> userIdSet = selectedRows.stream().map(x -> (Long)x.getPrimaryKeyValue()).collect(Collectors.toSet());
				Map<Long, User> userInfoMap = UserHelper.getUserInfoMapByIds(userIdSet, RequestContext.get().getLang().name());
				PermResult resetPsswPermResult = UserHelper.resetPssw(userInfoMap);
				String resetPsswMsg = resetPsswPermResult.getMsg();
				if (resetPsswPermResult.isOk()) {
					this.getView().showSuccessNotification(resetPsswMsg, Integer.valueOf(10000));
				} else {
					this.getView().showTipNotification(resetPsswMsg, Integer.valueOf(10000));
				}
				// sblogList gets one "name  number" line per user for the logs; sb gathers only
				// the users with neither phone nor email, e.g. two of three users lacking both
				// give a tip listing those two.
				List<StringBuilder> sblogList = new ArrayList<>(userInfoMap.size());
				StringBuilder sb = new StringBuilder();
				String full_phoneemail = ResManager.loadKDString("用户手机和邮箱均未设置，无法通过找回密码设置新密码，请补充手机或邮箱信息。","UserGroupTreeListPlugin_37", SYSTEM_TYPE, new Object[0]);
				sb.append(full_phoneemail);
				int noPhoneAndEmailCount = 0;
				for (Map.Entry<Long, User> userInfo : userInfoMap.entrySet()) {
					User value = userInfo.getValue();
					if (null == value) {
						continue;
					}
					String ftruename = value.getFtruename();
					String fnumber = value.getFnumber();
					sblogList.add(new StringBuilder().append("\n").append(ftruename).append("  ").append(fnumber));
					sb.append("\n");
					String fphone = value.getFphone();
					String femail = value.getFemail();
					if (StringUtils.isEmpty(fphone) && StringUtils.isEmpty(femail)) {
						sb.append(ftruename).append("  ").append(fnumber);
						noPhoneAndEmailCount++;
					}
				}
				// A single selected user lacking both gets the short general message; several
				// users get the message followed by the list of names.
				if (Objects.equals(1, userIdSet.size()) && noPhoneAndEmailCount > 0) {
					this.getView().showTipNotification(full_phoneemail, Integer.valueOf(15000));
				} else if (noPhoneAndEmailCount > 0) {
					this.getView().showTipNotification(sb.toString(), Integer.valueOf(15000));
				}

				FormShowParameter formShowParameter = this.getView().getFormShowParameter();
				// Uses the form's app id when set, otherwise a fixed app id, for the reset logs.
				String appId = 
						(null != formShowParameter && !StringUtils.isEmpty(formShowParameter.getAppId()))? 
								formShowParameter.getAppId() : "0XWTKVOQW+ML";
				// Logs are written only for a successful reset, one entry per user.
				if (!resetPsswPermResult.isOk()) {
					return;
				}
				// 记录日志
				for (StringBuilder sblog : sblogList) {
					MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("重置密码","UserGroupTreeListPlugin_38", SYSTEM_TYPE);
					MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge(" 重置密码成功。用户如下：%s。","UserGroupTreeListPlugin_39", SYSTEM_TYPE);
					String[] opDescParam = new String[] { sblog.toString() };
					String oldOpDescription = ResManager.loadKDString("重置密码成功。用户如下：%s",
							"UserGroupTreeListPlugin_39", SYSTEM_TYPE, new Object[] { sblog.toString() });
					PermCommonUtil.addLog(null, "bos_usergroup_user", null, "1", "btn_resetpwd",
							opNameLangEnumBridge, opDescLangEnumBridge, opDescParam,
							oldOpDescription, null, null, appId);
					
					
				}
				return;
			}
		}
	}
}

 /**
  * 清理用户权限保存日志
  * @param op 列表按钮key
  * @param opbtn 操作按钮
  * @param opItemId 操作条目id
  * @param opItemNumber 操作条目number
  * @param opItemName 操作条目名称
  * @param preData 操作前快照
  * @param afterData 操作后快照
  */
private void clearPermSave2PermLog(String op, String opbtn, String opItemId, String opItemNumber,String opItemName, String preData, String afterData) {
	 // Builds one permission log record for clearing a user's permissions and hands it to
	 // BDLogHelper as type PERM. Any failure is only logged as a warning, so the clearing result
	 // shown to the user stays as it was.
	 try {
		// 记录清理日志
         String formNum = "perm_user_assignperm";
         // The app id is resolved for the direct-permission form key, and the cloud id is taken
         // from that app's metadata.
         String appId = 
        		 AppHelper.getCurAppId(formNum,this.getView().getFormShowParameter().getAppId());
         String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
         
         Map<String, Object> map = new HashMap<>();
         map.put("number", PermLogUtil.getPermLogFnumber());
         
         //业务类型
         PermLogBusiType permLogBusiType=PermLogService.getPermLogBusiType("userclearperm_save");
         // Both business-type fields are empty strings when the "userclearperm_save" type is not
         // defined.
         map.put("busi_from", null == permLogBusiType?"":permLogBusiType.getBusiTypeDesc());
         map.put("busi_type", null == permLogBusiType?"":permLogBusiType.getBusiType());
         
         map.put("cloud_id", cloudId);
         
         map.put("app_id", appId);
         map.put("form_identity", formNum);
         map.put("op", op);
         map.put("opbtn", opbtn);
         map.put("interface_method", "kd.bos.permission.formplugin.plugin.UserGroupTreeListPlugin.clearPermSave2PermLog");
         
         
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
			logger.warn("UserGroupTreeListPlugin.clearPermSave2PermLog error, opItemNumber:{}",opItemNumber, e);
		}
    }

/**
 * Builds a search filter from the filter container's cached fast-filter values. Only the first
 * entry and its first value are used, and each field name adds a "like" condition joined by OR,
 * e.g. fields name and number with value "li" give name like %li% OR number like %li%. It returns
 * null when there is no entry, no field name or no value.
 */
private QFilter getSearchFilter() {
	FilterContainer fc = this.getControl(CTRL_FILTERCONTAINER);
	FilterContainerFilterValues filterContainerAp = fc.getCachedFilterValues();
	FilterKeyValueCollections fastFilterFilterKeyValueCollections = filterContainerAp.getFastFilterValues();
	if (fastFilterFilterKeyValueCollections != null) {
		List<Map<String, List<Object>>> fastFilterValues = fastFilterFilterKeyValueCollections.createFilterValuesList();
		if (CollectionUtils.isEmpty(fastFilterValues)) {
			return null;
		}
		Map<String, List<Object>> map = fastFilterValues.get(0);
		List<Object> fieldNames = map.get("FieldName");
		List<Object> values = map.get("Value");
		if (fieldNames == null || fieldNames.size() == 0) {
			return null;
		}
		if (values == null || values.size() == 0) {
			return null;
		}
		
		QFilter qFilter = null;
		for (Object fieldName : fieldNames) {
			QFilter curFilter = new QFilter(fieldName.toString(), "like", "%" + values.get(0) + "%");
			if (qFilter == null) {
				qFilter = curFilter;
			} else {
				qFilter = qFilter.or(curFilter);
			}
		}
		return qFilter;
	} else {
		return null;
	}
}

/**
 * Marks search mode in the page cache when the click has fast filters and clears the mark
 * otherwise; treeNodeClick and refresh clear it as well.
 */
public void click(SearchClickEvent e) {
	long curUserId = RequestContext.get().getCurrUserId();
	Object source = e.getSource();
	if (source instanceof FilterContainer) {
		List<QFilter> fastQFilters = e.getFastQFilters();
		if (!CollectionUtils.isEmpty(fastQFilters)) {
			this.getPageCache().put("isSearchMode", "1");
		} else {
			this.getPageCache().remove("isSearchMode");
		}
		FormShowParameter fsp = this.getView().getFormShowParameter();
		
		//弹出选单的时候忽略权限校验
		boolean isLookUp=false;
		if(fsp instanceof ListShowParameter){
			
			isLookUp=((ListShowParameter)fsp).isLookUp();
			
		}
		
		// Lookup lists skip the admin check below, just as preOpenForm skips it.
		if(isLookUp){
			
			return;
			
		}
		
		//非管理员不能进行用户搜索
		String showFormSpecial = (String) this.getView().getFormShowParameter()
				.getCustomParam("FormShowParam_ShowForSpecialUser");

		boolean isAdminUser = PermissionServiceHelper.isAdminUser(curUserId);
		
		// Without the special-user parameter, a non-admin only gets a tip and the method returns.
		if (StringUtils.isEmpty(showFormSpecial) && !isAdminUser) 
		{
			this.getView().showTipNotification(ResManager.loadKDString("当前用户不是管理员，不能授权。",
					"UserGroupTreeListPlugin_40", SYSTEM_TYPE, new Object[0]));
			return;
		}
		QFilter qFilter = getSearchFilter();
		if (qFilter == null) {
			return;
		}
	}
}

/**
 * Builds an app log entry from the request context (user, client type, login IP) with the current
 * time and the given app, object, operation, message and org.
 */
private static AppLogInfo wrapLogInfo(String bizAppId, String bizObjId, String opName, String message, Long orgId) {
	AppLogInfo logInfo = new AppLogInfo();
	logInfo.setUserID(Long.valueOf(RequestContext.get().getUserId()));
	logInfo.setBizAppID(bizAppId);
	logInfo.setBizObjID(bizObjId);
	logInfo.setOrgID(orgId);
	logInfo.setOpTime(new Date());
	logInfo.setClientType(RequestContext.get().getClient());
	logInfo.setClientIP(RequestContext.get().getLoginIP());
	logInfo.setOpName(opName);
	logInfo.setOpDescription(message);
	return logInfo;
}

/**
 * Handles three child forms by action id: group-assign reloads the tree node, the password form
 * shows its returned text, and the validity-period form shows its operation result.
 */
@Override
public void closedCallBack(ClosedCallBackEvent e) {
	
	super.closedCallBack(e);
	
	String actionId = e.getActionId();
	if ("CloseCallBack_usrgrpAssignUser".equals(actionId)) {
		
		String focusNodeId = this.getView().getPageCache().get("focusNodeId");
		
		String parentId = this.getView().getPageCache().get("focusNodeParentId");
		
		TreeView tree = ((TreeView) this.getControl(TREE_USERGROUP));
		
		// Clicking the cached node again with its cached parent reloads that group's list; if
		// either value is missing the root is clicked with an empty parent id.
		if (StringUtils.isNotEmpty(focusNodeId) && StringUtils.isNotEmpty(parentId)) {
			
			tree.treeNodeClick(parentId, focusNodeId);
			
		} else {
			
			tree.treeNodeClick("", ID_ROOTNODE);
			
		}
		
	} else if (PSW_SETTING.equals(actionId)) {
		
		Object returnDataObj = e.getReturnData();
		// The password form's return value is shown as a success message; a null return shows
		// nothing.
		if (returnDataObj != null) {
			
			this.getView().showSuccessNotification(returnDataObj.toString());
			
		}
		
	} else if(BTN_USERPERIOD.equals(actionId)) {
		
		Object returnData = e.getReturnData();
		
		// Only an OperationResult return is handled; the list is refreshed after both success and
		// failure, and any other return does nothing.
		if (returnData instanceof OperationResult) {
			
			OperationResult operationResult = (OperationResult) returnData;
			
			if (operationResult.isSuccess()) {
				
				this.getView().showSuccessNotification(
						ResManager.loadKDString("用户时效设置成功。",
								"UserGroupTreeListPlugin_42", SYSTEM_TYPE,
								new Object[0]));
				
			} else {
				
				this.getView().showOperationResult(operationResult);
				
			}
			
			BillList billlist = ((BillList) this.getControl(USER_LIST));
			
			billlist.refresh();
			
		}
		
	}
	
}

/**
 * Rebuilds the tree and re-selects the cached node, or the root when no node is cached. Search
 * mode is cleared first so the reloaded list is not treated as a search result.
 */
private void refresh() {
	
	this.getPageCache().remove("isSearchMode");
	
	TreeView tree = ((TreeView) this.getControl(TREE_USERGROUP));
	
	boolean notPermPage = Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam(FORMSHOWPARAMETER_NOTPERMPAGE));
	
	String focusNodeId = this.getView().getPageCache().get("focusNodeId");
	
	String parentId = this.getView().getPageCache().get("focusNodeParentId");

	// On a group-management page the standard combo is reloaded and made required; the current
	// standard is kept if it is still listed, and otherwise a fixed standard is selected and the
	// tree is built without one.
	if (notPermPage) {
		
		// 从用户分组页面打开
		String curUsrGrpStd = (String) this.getModel().getValue("usrgrpstd");
		ComboEdit comboEdit = this.getControl("usrgrpstd");
		comboEdit.setMustInput(true);
		List<ComboItem> usrGrpStds = UserGroupService.getAllUsrGrpStd();
		comboEdit.setComboItems(usrGrpStds);
		
		//判断原先的分组标准是否仍存在
		boolean curUsrGrpStdStillExists = false;
		
		for (ComboItem item : usrGrpStds) {

			// The match compares the model's standard string with each combo item value.
			if (curUsrGrpStd.equals(item.getValue())) {

				curUsrGrpStdStillExists = true;
				break;

			}
			
		}
		
		if(curUsrGrpStdStillExists){
			
			this.getModel().setValue("usrgrpstd", curUsrGrpStd);
			UserGroupService.initTree(tree, ID_ROOTNODE, Long.valueOf(curUsrGrpStd));
			
		}
		else{
			
			this.getModel().setValue("usrgrpstd", "1404221671421785088");
			UserGroupService.initTree(tree, ID_ROOTNODE);
			
		}
		
	} else {
		
		// 刷新仍显示全部
		this.getModel().setValue("usrgrpstd", "1404221671421785088");
		// On the permission page the fixed standard is always selected and the tree is built
		// through the four-argument initTree.
		UserGroupService.initTree(tree, ID_ROOTNODE, null, true);

	}

	if ((StringUtils.isNotEmpty(focusNodeId) && StringUtils
			.isNotEmpty(parentId))) {

		tree.treeNodeClick(parentId, focusNodeId);

	} else {

		tree.treeNodeClick("", ID_ROOTNODE);

	}
	
}

/**
 * Clears the fast filter and the search-mode mark so the new node's list is not narrowed by
 * earlier search text.
 */
@Override
public void treeNodeClick(TreeNodeEvent e) {
	
	super.treeNodeClick(e);
	
	FilterContainer fc = this.getControl(CTRL_FILTERCONTAINER);
	
	fc.clearFast();
	
	this.getPageCache().remove("isSearchMode");
}

@Override
public void afterBindData(EventObject e) {
	super.afterBindData(e);
	
	//判断当前form是不是从权限分配form调出来的，如果不是，则以下按钮不显示
	boolean notPermPage=Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam(FORMSHOWPARAMETER_NOTPERMPAGE));
	// On a group-management page the permission, cache, share, unlock, password, clear-permission
	// and subscription-disable buttons are hidden; on the permission page the group-standard combo
	// is hidden instead.
	if (notPermPage) {
		this.getView().setVisible(false, BARITEM_ASSIGNROLE, BARITEM_ASSIGNROLEMULTI,BARITEM_ASSIGN_COMROLELIST,
				BARITEM_ASSIGN_BUSIROLELIST, BARITEM_USERDIRECTLIST, BARITEM_USERDIRECTDISLIST, BARITEM_ASSIGN_BIZRole,
				BARITEM_ASSIGNPERM, BARITEM_ASSIGNPERMMULTI, BARITEM_COPYPERM, BARITEM_CLEARCACHE, BARITEM_SHARE, BARITEM_UNLOCK,
				BTN_RESETPWD, BTN_PWDSTRATEGY, BARITEM_CLEARPERM,BARITEM_SUBDISABLE);
	}
	else {
		
		//从权限分配进的直接不显示用户组
		this.getView().setVisible(false, "usrgrpstd");
		
	}
	
}

@Override
public void initialize() {
	
	super.initialize();
	
	//根据维度显示对应的授权按钮
	String dimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
	
	// The dimension decides which button pair shows: single-org grant and role buttons, or their
	// multi-org versions, with exactly one button of each pair visible.
	if (IsoDimHelper.checkAuthInSysTree(dimType)) {
		
		this.getView().setVisible(false, BARITEM_ASSIGNPERM);
		this.getView().setVisible(false, BARITEM_ASSIGNROLE);
		
		this.getView().setVisible(true, BARITEM_ASSIGNPERMMULTI);
		this.getView().setVisible(true, BARITEM_ASSIGNROLEMULTI);
		
        
	} else {
	    
	    this.getView().setVisible(false, BARITEM_ASSIGNPERMMULTI);
        this.getView().setVisible(false, BARITEM_ASSIGNROLEMULTI);
	    
	    this.getView().setVisible(true, BARITEM_ASSIGNPERM);
        this.getView().setVisible(true, BARITEM_ASSIGNROLE);
	    
	}
}

@Override
public void initTreeToolbar(EventObject e) {
	
	super.initTreeToolbar(e);
	
	boolean notPermPage=Boolean.parseBoolean((String) this.getView().getFormShowParameter().getCustomParam(FORMSHOWPARAMETER_NOTPERMPAGE));
	
	// The tree's new, edit and delete buttons are hidden when the notPermPage flag is "true".
	if (notPermPage) {
		
		this.getView().setVisible(Boolean.FALSE, BTN_NEW,BTN_EDIT,BTN_DEL);
	}
}

/**
 * Primary keys of all checked rows, duplicates included; it assumes the list control and its
 * selection are non-null.
 */
private Object[] getSelectedRealRows(){
	
	BillList billList = (BillList) this.getView().getControl(USER_LIST);
	
	return billList.getSelectedRows().getPrimaryKeyValues();
	
}

//拦截处理直接授权
public void billListHyperLinkClick(HyperLinkClickArgs args)
{
	// Copies the notPermPage parameter into the page cache. In lookup mode nothing else runs and
	// the hyperlink keeps its default action; otherwise the click opens a direct-grant form for
	// the focused user.
	this.getView().getPageCache().put("FormShowParameter_notPermPage",(String) this.getView().getFormShowParameter().getCustomParam(FORMSHOWPARAMETER_NOTPERMPAGE));
	//弹出选单的时候忽略权限校验
	FormShowParameter fsp = this.getView().getFormShowParameter();
	ListShowParameter lsp=(ListShowParameter)fsp;
	if(!lsp.isLookUp())
	{
		BillList billList = ((BillList) this.getView().getControl(USER_LIST));
		Object focusRowPkId = billList.getFocusRowPkId();
		// A null focus key or the Integer 0 both mean no focused row, so the click is cancelled
		// with a tip.
		if(null == focusRowPkId || Objects.equals(focusRowPkId,Integer.valueOf(0)))
		{
			this.getView().showTipNotification(ResManager.loadKDString("请先勾选“用户”。",
					"UserGroupTreeListPlugin_10", SYSTEM_TYPE, new Object[0]));
			args.setCancel(true);
			return;
		}
		PermCommonUtil.checkRobots((Long)focusRowPkId,ResManager.loadKDString("“机器人用户”不可直接授权。",
				"UserGroupTreeListPlugin_7", SYSTEM_TYPE, new Object[0]));
		String pageId = this.getView().getPageId();
		// Built the same way as the page id showDynamicFormByOper gives the multi-org direct form,
		// so an open grant tab for this user is reused.
		String newPageId = pageId + "|" + "perm_direct_perm_multi" 
						+ "|" +focusRowPkId;
		
		IFormView iformView = this.getView().getViewNoPlugin(newPageId);

		if (iformView != null) {
			PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
			
			args.setCancel(true);
			
			return;
		}
		
		String formId;
		Map<String, Object> params = new HashMap<>();
		params.put("paramUserId", String.valueOf(focusRowPkId));
		
		//取出为主动态表单准备的custom param
		Map<String, Object> customParamsFromFsp=this.getView().getFormShowParameter().getCustomParams();
		params.putAll(customParamsFromFsp);
		
		formId  = "perm_direct_perm_multi";
		 // A missing dimension gets "DIM_ORG" and keeps the multi-org form; any other dimension
		 // switches to the single perm_user_assignperm form, e.g. "DIM_ORG" keeps the multi form.
		 if(customParamsFromFsp.get("FormShowParam_dimension")==null)
		 {
		      params.put("FormShowParam_dimension", "DIM_ORG"); 
		 }
		 else if(!"DIM_ORG".equals(customParamsFromFsp.get("FormShowParam_dimension")))
		 {
			 formId = "perm_user_assignperm";
		 }
		Long adminId = RequestContext.get().getCurrUserId();
		if (adminId.toString().equals(params.get("paramUserId"))) 
		{
			this.getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。",
					"UserGroupTreeListPlugin_5", SYSTEM_TYPE, new Object[0]));
			args.setCancel(true);
			return;
		}
		// A null event means fillFsp only records the mutex in the page cache; the hyperlink's own
		// handling is then cancelled because the form is already open.
		showDynamicFormByOper(formId, params, null, ShowType.MainNewTabPage,null);
		args.setCancel(true);
		
	}
}


}
