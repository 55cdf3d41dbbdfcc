/*
 * Runs the list of admin control schemes (perm_adminscheme). It blocks opening by license and by
 * the user bound to admin tag 10, sets the allow-business-operation flag on selected schemes, and
 * checks enable and delete operations before they run. Enabling takes two steps: beforeDoOperation
 * cancels the standard operation and shows a confirm box, then confirmCallBack, in a new
 * transaction, disables each enabled scheme, enables the chosen one and switches the admin
 * accounts of the old and new schemes. After a successful donothing_del operation,
 * afterDoOperation deletes the schemes' admin groups and related rows, then the schemes.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 管理员控制策略列表界面插件
 */
public class AdminSchemeListPlugin extends AbstractListPlugin {
	/**
	 * Form id of the scheme edit page, used by both the new button and the hyperlink.
	 */
	private static final String PERM_ADMINSCHEME_EDIT = "perm_adminscheme_edit";
	// 按钮
	public static final String BTN_NEW = "tblnew";
	public static final String BTN_ALLOWBIZOPERATE = "allowbizoperate";
	public static final String BTN_DONTALLOWBIZOPERATE = "dontallowbizoperate";
	/**
	 * Action id matched in closedCallBack, so the list refreshes after the edit form closes.
	 */
	public static final String CLOSECALLBACK_EDIT = "closeEditForm";
	/**
	 * Callback id that links the confirm box raised in beforeDoOperation to the handling in
	 * confirmCallBack.
	 */
	private final static String ENABLE_CALLBACK = "enableCallBack";

	public static final String BILLLIST = "billlistap";

	private static final String OP_ENABLE = "enable";
	private static final String OP_DELETE = "delete";
	/**
	 * Operation key whose successful result starts the cascading delete in afterDoOperation.
	 */
	private static final String OP_DONOTHING_DELETE = "donothing_del";

	/**
	 * Entity read in preOpenForm to find the user bound to admin tag 10.
	 */
	private static final String ENTITY_USERADMINTAGS = "perm_useradmintags";
	private static final String PROP_ADMINTAG = "admintag";
	private static final String PROP_USER = "user";
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";
	private static Log logger = LogFactory.getLog(AdminSchemeListPlugin.class);

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// License check runs first. Mode types 2 and 4, or mode 3 with product version 5.0 or
		// higher, need the SOP perform-group license. For example, mode 3 with version 4.5 skips
		// the check entirely.
		int modeType = LicenseServiceHelper.getModeType();
        float version = Float.parseFloat(LicenseServiceHelper.getProductVersion());
        if (modeType == 2 || modeType == 4 || (modeType == 3 && version >= 5.0f)) {
           //如果是星瀚版，或者是全云平台版5.0及以上版本
    	   LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("SOP");
           if (!checkResult.getHasLicense()) {
              	//未获取到授权
                e.setCancel(true);
                e.setCancelMessage(checkResult.getMsg());
                return;
             }
        }

		String userId = RequestContext.get().getUserId();
		// Only one row with admin tag 10 is loaded. If none exists, anyone may open the form;
		// otherwise only the user linked to that row may open it.
		DynamicObject cosmicRel = BusinessDataServiceHelper.loadSingle(ENTITY_USERADMINTAGS, PROP_USER, new QFilter[]{new QFilter(PROP_ADMINTAG, "=","10")});
		if (cosmicRel == null) return;
		String cosmicUserId = cosmicRel.getString("user_id");
		// The linked user id is compared as a string with the current request's user id, so any
		// other user gets the open cancelled with a message.
		if(!userId.equals(cosmicUserId)){
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("当前用户非cosmic管理员，不允许使用此功能", "AdminSchemeListPlugin_0", SYSTEM_TYPE, new Object[0]));
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		// Selected rows are read for every toolbar click, though only the two flag buttons use
		// them.
		BillList billList = (BillList) this.getView().getControl(BILLLIST);
		ListSelectedRowCollection rows = billList.getSelectedRows();

		String itemKey = evt.getItemKey();
		switch (itemKey) {
		//新增
		case BTN_NEW:
			// Passing null params makes showForm skip its page-reuse branch, so each click opens a
			// fresh tab in ADDNEW status.
			showForm(PERM_ADMINSCHEME_EDIT, null, new CloseCallBack(this, "closeEditForm"),
					ShowType.MainNewTabPage, OperationStatus.ADDNEW);
			break;
		case BTN_ALLOWBIZOPERATE:
			setAllowBizOperate(rows, true);
			break;
		case BTN_DONTALLOWBIZOPERATE:
			setAllowBizOperate(rows, false);
			break;
		default:
			break;
		}
	}

	/**
	 * Loads each selected scheme, sets isallowbizoperate to the requested value and saves them all
	 * in one call. It stops without saving anything when a row has primary key 0, a scheme can't
	 * be loaded, or a scheme already holds the value. For example, with three rows selected where
	 * the second is already allowed, none is saved.
	 */
	private void setAllowBizOperate(ListSelectedRowCollection rows, boolean allowOrNot) {
		if (null != rows && !rows.isEmpty()) {
			DynamicObject[] dynamicObjects = new DynamicObject[rows.size()];
			for (int i = 0; i < rows.size(); ++i) {
				ListSelectedRow row = rows.get(i);
				// The cast assumes the list's primary key value is a Long.
				long adminSchemeID = (long) row.getPrimaryKeyValue();
				if (adminSchemeID == 0L) {
					return;
				}

				DynamicObject adminScheme = BusinessDataServiceHelper.loadSingle(adminSchemeID, "perm_adminscheme");
				if (adminScheme == null) {
					logger.warn("查询管理员方案失败，方案ID： " + adminSchemeID);
					return;
				}

				boolean oldValue = adminScheme.getBoolean("isallowbizoperate");
				if (oldValue == allowOrNot) {
					if (allowOrNot) {
						this.getView().showTipNotification(ResManager.loadKDString("数据已为“允许业务操作”状态。",
								"AdminSchemeListPlugin_2", SYSTEM_TYPE, new Object[0]), 2000);
					} else {
						this.getView().showTipNotification(ResManager.loadKDString("数据已为“禁止业务操作”状态。",
								"AdminSchemeListPlugin_3", SYSTEM_TYPE, new Object[0]), 2000);
					}

					return;
				}

				adminScheme.set("isallowbizoperate", allowOrNot);
				// Slot i of the array matches row i, so the array is only fully filled once the
				// loop ends.
				dynamicObjects[i] = adminScheme;
			}

			// A non-empty result from save counts as success. The permission caches are then
			// cleared so later checks read the new flag.
			Object[] objects = SaveServiceHelper.save(dynamicObjects);
			if (objects != null && objects.length != 0) {
				PermissionServiceHelper.clearAllCache();
				this.getView().showSuccessNotification(
						ResManager.loadKDString("设置成功。", "AdminSchemeListPlugin_4", SYSTEM_TYPE, new Object[0]), 2000);
			} else {
				this.getView().showErrorNotification(
						ResManager.loadKDString("设置失败。", "AdminSchemeListPlugin_5", SYSTEM_TYPE, new Object[0]));
			}

			// The view is refreshed after both success and failure, so it shows the stored values.
			this.getView().updateView();
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AdminSchemeListPlugin_1",
					SYSTEM_TYPE, new Object[0]));
		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		if (StringUtils.isEmpty(operateKey))
			return;
		// For enable, every path ends by cancelling the standard operation. The real enabling
		// happens in confirmCallBack, and only after the user confirms.
		if (OP_ENABLE.equals(operateKey)) {
			//启用前校验
			BillList billList = (BillList) this.getControl(BILLLIST);
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();

			IFormView view = this.getView();
			if (selectedRows == null || selectedRows.isEmpty()) {
				view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
						"AdminSchemeListPlugin_1", SYSTEM_TYPE, new Object[0]));
				args.setCancel(true);
				return;
			}
			// Only one scheme may be enabled at a time, so selecting several is refused here.
			// confirmCallBack relies on this when it reads row 0 only.
			if (selectedRows.size() > 1) {
				view.showTipNotification(
						ResManager.loadKDString("只能启用一个“权限控制策略”。", "AdminSchemeListPlugin_6", SYSTEM_TYPE, new Object[0]));
				args.setCancel(true);
				return;
			}
			// The scheme id is parsed from the selected row's string form.
			Long enableSchemeId = Long.valueOf(selectedRows.get(0).toString());
			DynamicObject forEnableAdminScheme = BusinessDataServiceHelper.loadSingle(enableSchemeId,
					"perm_adminscheme");
			if (forEnableAdminScheme.getBoolean("enable")) {
				view.showTipNotification(
						ResManager.loadKDString("数据已为启用状态。", "AdminSchemeListPlugin_7", SYSTEM_TYPE, new Object[0]));
				args.setCancel(true);
				return;
			}
			// Enabling is refused until every virtual admin of the scheme has contact details.
			boolean allVirAdminBindedContact = AdminSchemeHelper.isAllVirAdminBindedContact(enableSchemeId);
			 //需先为所有虚拟管理员账户维护联系方式
			if (!allVirAdminBindedContact) {
				view.showTipNotification(ResManager.loadKDString("为保证虚拟管理员账户安全，请先到“虚拟管理员类型”页面维护虚拟管理员联系方式。",
						"AdminSchemeListPlugin_8", SYSTEM_TYPE, new Object[0]), 3000);
				args.setCancel(true);
				return;
			}

			// The confirm text warns that the enabled scheme will be disabled. The answer returns
			// through confirmCallBack under ENABLE_CALLBACK.
			view.showConfirm(ResManager.loadKDString("确定要启用当前方案吗？启用后将禁用原方案。",
					"AdminSchemeListPlugin_9", SYSTEM_TYPE, new Object[0]), 
					MessageBoxOptions.OKCancel, new ConfirmCallBackListener(ENABLE_CALLBACK));
			args.setCancel(true);
		} else if (OP_DELETE.equals(operateKey)) {
			// 当方案是预置管理员方案时不可删除
			ListSelectedRowCollection listSelectedData = args.getListSelectedData();
			// Delete is cancelled as a whole if any selected scheme is preset. Only the ispreset
			// field is loaded for each row.
			if (listSelectedData != null && listSelectedData.size() > 0) {
				for (ListSelectedRow listSelectedRow : listSelectedData) {
					Long pkId = (Long) listSelectedRow.getPrimaryKeyValue();
					DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(pkId, "perm_adminscheme", "ispreset");
					if (loadSingle.getBoolean("ispreset")) {
						args.setCancel(true);
						String msg = ResManager.loadKDString("选中方案中包含预置方案，不能删除。",
								"AdminSchemeListPlugin_10", SYSTEM_TYPE, new Object[0]);
						args.setCancelMessage(msg);
						this.getView().showErrorNotification(msg);
						return;
					}
				}
			}
		}

	}

	/**
	 * 点击超链接打开方案编辑页面
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
		String formId = billList.getView().getFormShowParameter().getFormId();
		// When the list is shown as a bos_listf7 selector, the default hyperlink handling is kept.
		if (formId.equals("bos_listf7")) {
			return;
		}
		// Otherwise the default handling is cancelled and the edit form opens in EDIT status.
		args.setCancel(true);
		Map<String, Object> param = new HashMap<String, Object>();
		Object focusRowPkId = billList.getFocusRowPkId();
		param.put("id", focusRowPkId);
		// The page id is this list's page id joined with the row key. Clicking the same row again
		// therefore finds the open tab and switches to it in showForm, instead of opening a second
		// one.
		param.put("preOpenPageID", this.getView().getPageId() + focusRowPkId);
		showForm(PERM_ADMINSCHEME_EDIT, param, new CloseCallBack(this, CLOSECALLBACK_EDIT),
				ShowType.MainNewTabPage, OperationStatus.EDIT);
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// Only the edit form's close triggers a refresh; other callbacks are ignored here.
		if (e.getActionId().equals(CLOSECALLBACK_EDIT)) {
			BillList billList = (BillList) this.getControl(BILLLIST);
			billList.refresh();
		}
	}
	
	/**
	 * 给新方案启用(enable字段为0或null， 启用后改成1)
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent e) {
		super.confirmCallBack(e);
		if (ENABLE_CALLBACK.equals(e.getCallBackId())) {
			if (MessageBoxResult.Yes.equals(e.getResult())) {
				// All steps run in a new transaction. Any exception in the inner block marks it
				// for rollback, so the bulk disable, the save and the account switching are undone
				// together.
				try (TXHandle txHandle = TX.requiresNew()) {
					try {
						BillList billList = (BillList) this.getControl(BILLLIST);
						//后台已判断只有一个，直接取第0个
						ListSelectedRowCollection selectedRows = billList.getSelectedRows();
						Long enableSchemeId = Long.valueOf(selectedRows.get(0).toString());
						// The id of the currently enabled scheme is read before the update below
						// changes the enable flags.
						Long preSchemeId = AdminSchemeHelper.getCurEnableSchemeId();

						DynamicObject forEnableAdminScheme = BusinessDataServiceHelper.loadSingle(enableSchemeId,
								"perm_adminscheme");
						//需要禁用的方案id
						List<Long> disableSchemeIds = new ArrayList<Long>();
						// Ids of all enabled schemes are collected before the bulk UPDATE, because
						// afterwards they can no longer be found by enable = 1.
						DynamicObjectCollection forDisableObjs = QueryServiceHelper.query("perm_adminscheme", "id",
								new QFilter[] { new QFilter("enable", "=", "1") });
						for (DynamicObject forDisableObj : forDisableObjs) {
							disableSchemeIds.add(forDisableObj.getLong("id"));
						}
						// 需要将这批方案变为禁用(虽然本来只有一个方案是启用状态)
						String sql = "UPDATE t_perm_adminscheme SET FENABLE = '0' WHERE FENABLE = '1' ";
						DB.execute(DBRoute.permission, sql);
						// 需要将该方案启用（方案生效）
						forEnableAdminScheme.set("enable", "1");
						DynamicObjectCollection admins = forEnableAdminScheme.getDynamicObjectCollection("entryentity");
						for (DynamicObject admin : admins) {
							admin.getInt("admintype_id");
						}
						SaveServiceHelper.save(new DynamicObject[] { forEnableAdminScheme });

						// 禁用原方案包含的虚拟管理员账户，启用新方案包含的虚拟管理员账户
						if (!disableAndEnableVirtualAdmin(disableSchemeIds, enableSchemeId, preSchemeId)) {
							throw new IllegalStateException("disable and enable virtual admin failed");
						}

						StringBuilder initSchemeInfo = new StringBuilder();
						try {
							// 升级初始化
							AdminSchemeHelper.initTopAdminGroup(enableSchemeId);
						} catch (Exception ex) {
							logger.warn("启用新策略后升级管理员数据异常："+ initSchemeInfo + "----", ex);
							throw ex;
						}
						this.getView().showSuccessNotification(
								ResManager.loadKDString("启用成功。", "AdminSchemeListPlugin_11", SYSTEM_TYPE, new Object[0]));
						PermissionServiceHelper.clearAllCache();
					} catch (Exception ex) {
						txHandle.markRollback();
						logger.warn("启用失败", ex);
						this.getView().showErrorNotification(
								ResManager.loadKDString("启用失败。", "AdminSchemeListPlugin_12", SYSTEM_TYPE, new Object[0]));
					}
				}
				// The refresh runs after both success and failure, so the list shows the state
				// after commit or rollback.
				Toolbar toolbar = (Toolbar) this.getControl("toolbarap");
				toolbar.itemClick("tblrefresh", "refresh");
			}
		}
	}
	
	/**
	 * Loads only the enable field of the given bos_user ids and saves the status string "1" or
	 * "0". Nothing is saved when no user matches.
	 */
	private void enableOrDisableUser(List<Long> forProcessUserIds, boolean isEnable) {
		String enableStr = isEnable ? "1" : "0";

		DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "enable",
				new QFilter[] { new QFilter("id", "in", forProcessUserIds)});
		if (users != null && users.length > 0) {
			for (DynamicObject user : users) {
				user.set("enable", enableStr);
			}
			SaveServiceHelper.save(users);
		}
	}

	/**
	 * 禁用原方案的虚拟管理员账户，启用新方案的虚拟管理员账户
	 * @param disableAdminSchemeIds 禁用的管理员策略Id
	 * @param enableAdminSchemeId 启用的管理员策略Id
	 * @param preSchemeId 原启用的管理员策略Id
	 */
	private boolean disableAndEnableVirtualAdmin(List<Long> disableAdminSchemeIds, Long enableAdminSchemeId, 
			Long preSchemeId) {
		// Any exception is logged and reported as false instead of thrown, and the caller turns
		// that into a rollback.
		try {
			//老的启用管理员方案包含的管理员类型的账户类型处理
			final boolean hasEnableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
			DynamicObject[] forDisableAdminSchemes = BusinessDataServiceHelper.load("perm_adminscheme", "admintype",
					new QFilter[] { new QFilter("id", "in", disableAdminSchemeIds) });
			// Admin type ids come from the entryentity rows of each scheme. A type used by both
			// the old and the new scheme appears in both lists.
			List<Long> forDisableAdminTypeList = new ArrayList<Long>(10);
			for (DynamicObject adminScheme : forDisableAdminSchemes) {
				DynamicObjectCollection adminTypes = adminScheme.getDynamicObjectCollection("entryentity");
				for (DynamicObject adminTypeObj : adminTypes) {
					long adminType = adminTypeObj.getLong("admintype_id");
					forDisableAdminTypeList.add(adminType);
				}
			}
			//新的启用管理员方案包含的管理员类型的账户类型处理
			DynamicObject[] forEnableAdminSchemes = BusinessDataServiceHelper.load("perm_adminscheme", "admintype",
					new QFilter[] { new QFilter("id", "=", enableAdminSchemeId) });
			List<Long> forEnableAdminTypeList = new ArrayList<Long>(10);
			for (DynamicObject adminScheme : forEnableAdminSchemes) {
				DynamicObjectCollection adminTypes = adminScheme.getDynamicObjectCollection("entryentity");
				for (DynamicObject adminTypeObj : adminTypes) {
					Long adminType = adminTypeObj.getLong("admintype_id");
					forEnableAdminTypeList.add(adminType);
				}
			}
			// In this branch, perm_admin rows are split by type. Users of type 10 rows (virtual
			// accounts) have their bos_user enabled or disabled, while users of type 20 rows (real
			// accounts) only have their caches cleared.
			if (hasEnableOldAdmin) {
				// The disable pass runs before the enable pass. So a virtual account whose admin
				// type is in both lists is disabled first and then enabled again.
				if (forDisableAdminTypeList.size() > 0) {
					//禁用管理员类型对应的虚拟账号
					DynamicObjectCollection forDisableVirtualUsers = QueryServiceHelper.query("perm_admin", "user",
							new QFilter[] { new QFilter("admintype", "in", forDisableAdminTypeList),
									new QFilter("type", "=", "10") });
					List<Long> forClearCacheUserIds = new ArrayList<Long>();
					List<Long> forDisableVirUserList = new ArrayList<Long>();
					for (DynamicObject forDisableVirUser : forDisableVirtualUsers) {
						Long userId = forDisableVirUser.getLong(0);
						forClearCacheUserIds.add(userId);
						forDisableVirUserList.add(userId);
					}
					//哪些虚拟账号需要失效
					this.enableOrDisableUser(forDisableVirUserList, false);
					//同时需要清除方案包含的真实账号的缓存
					DynamicObjectCollection forClearCacheRealUsers = QueryServiceHelper.query("perm_admin", "user",
							new QFilter[] { new QFilter("admintype", "in", forDisableAdminTypeList),
									new QFilter("type", "=", "20") });
					for (DynamicObject forClearCacheRealUser : forClearCacheRealUsers) {
						Long userId = forClearCacheRealUser.getLong(0);
						forClearCacheUserIds.add(userId);
					}
					// 清除方案中涉及的用户缓存
					UserAppCache.removeCache(forClearCacheUserIds);
					// 清除所有用户菜单缓存
					UserMenuCache.removeUserMenuAllCache();

				}
				// Mirrors the disable pass with the new scheme's admin types and status true.
				if (forEnableAdminTypeList.size() > 0) {
					//启用虚拟管理员账户
					DynamicObjectCollection forEnableVirUsers = QueryServiceHelper.query("perm_admin", "user",
							new QFilter[] { new QFilter("admintype", "in", forEnableAdminTypeList),
									new QFilter("type", "=", "10") });
					List<Long> forClearCacheUserIds = new ArrayList<Long>();
					List<Long> forEnableUserList = new ArrayList<Long>();
					for (DynamicObject forEnableVirUser : forEnableVirUsers) {
						Long userId = forEnableVirUser.getLong(0);
						forClearCacheUserIds.add(userId);
						forEnableUserList.add(userId);
					}
					//哪些虚拟账号需要启用
					this.enableOrDisableUser(forEnableUserList, true);
					// 需要清除启用方案的包含的真实用户缓存,以加载新的管理员类型缓存
					DynamicObjectCollection forEnableRealUsers = QueryServiceHelper.query("perm_admin", "user",
							new QFilter[] { new QFilter("admintype", "in", forEnableAdminTypeList),
									new QFilter("type", "=", "20") });
					for (DynamicObject forEnableRealUser : forEnableRealUsers) {
						Long userId = forEnableRealUser.getLong(0);
						forClearCacheUserIds.add(userId);
					}
					// 清除方案中涉及的用户缓存
					UserAppCache.removeCache(forClearCacheUserIds);
					// 清除所有用户菜单缓存
					UserMenuCache.removeUserMenuAllCache();
				}
				// The admin user cache is cleared once, after both passes.
				AdminUserCache.removeAllCache();
			} else {
				// In this branch, type ids become trimmed string sets. The helper sets status "0"
				// for the old types under preSchemeId and "1" for the new types under the new
				// scheme id, in that order.
				Set<String> disableAdminTypeSet = forDisableAdminTypeList.stream().map(x -> String.valueOf(x).trim()).collect(Collectors.toSet());
				AdminSchemeHelper.updateUserEnableStatus(disableAdminTypeSet, "0", preSchemeId);
				
				Set<String> enableAdminTypeSet = forEnableAdminTypeList.stream().map(x -> String.valueOf(x).trim()).collect(Collectors.toSet());
				AdminSchemeHelper.updateUserEnableStatus(enableAdminTypeSet, "1", enableAdminSchemeId);
				
				// All caches are cleared, along with the cached hasEnableOldAdmin result.
				CacheMrg.clearAllCache();
				CacheMrg.clearHasEnableOldAdmin();
			}
			return true;
		} catch (Exception e) {
			logger.warn(e);
		}
		return false;
	}

	/**
	 * 显示表单。
	 *
	 * @param formId       - 要显示的表单Id
	 * @param params       - 自定义参数。可为null。
	 */
	private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, ShowType showType,
			OperationStatus opStatus) {
		// 构造参数对象
		FormShowParameter param = new FormShowParameter();
		param.getOpenStyle().setShowType(showType);
		param.setFormId(formId);

		// With params, preOpenPageID decides reuse. If a view with that page id is still open,
		// focus moves to it and nothing new is shown. Otherwise the new form takes that page id so
		// a later click can find it.
		if (params != null) {
			String preOpenPageID = (String) params.get("preOpenPageID");
			IFormView view = this.getView().getView(preOpenPageID);

			if (view != null) {
				// 跳转到预打开的页面
				PermCommonUtil.redirectToExistedPage(preOpenPageID, this.getView());
				return;
			}
			param.setPageId(preOpenPageID);
			param.setCustomParams(params);
		}

		// The close callback is optional; without one, no refresh happens when the form closes.
		if (closeCallBack != null) {
			param.setCloseCallBack(closeCallBack);
		}

		// A null status leaves the FormShowParameter default in place.
		if (opStatus != null) {
			param.setStatus(opStatus);
		}

		this.getView().showForm(param);
	}

	@Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // Runs for donothing_del. The deletions happen only after the operation succeeded, in a
        // new transaction that is rolled back if any step throws.
        if (OP_DONOTHING_DELETE.equals(opKey)) {
			boolean success = e.getOperationResult().isSuccess();
            if (success) {
            	try (TXHandle txHandle = TX.requiresNew()) {
            		try {
            			List<Object> adminSchemeIds = e.getOperationResult().getSuccessPkIds();
            			// Admin groups of the deleted schemes, and their dependent rows, are
            			// removed only when hasEnableOldAdmin is false. The scheme rows are
            			// deleted in both cases.
            			if (!PermCommonUtil.hasEnableOldAdmin()) {
            				DynamicObject[] adminGroups = BusinessDataServiceHelper.load("perm_admingroup", "id", new QFilter[] {new QFilter("adminscheme", "in", adminSchemeIds)});
            				if (adminGroups != null && adminGroups.length > 0) {
            					List<Long> adminGroupIds = new ArrayList<>(10);
            					for (DynamicObject adminGroup : adminGroups) {
            						adminGroupIds.add(adminGroup.getLong("id"));
            					}
            					// Rows linked through usergroup are deleted before the groups
            					// themselves.
            					QFilter[] filters = new QFilter[] {new QFilter("usergroup", "in", adminGroupIds)};
            					DeleteServiceHelper.delete("perm_useradmingroup", filters);
            					DeleteServiceHelper.delete("perm_admingroupbizunit", filters);
            					DeleteServiceHelper.delete("perm_admingrouporg", filters);
            					DeleteServiceHelper.delete("perm_admingroupapp", filters);
            					DeleteServiceHelper.delete("perm_admingroupadduser", filters);
            					DeleteServiceHelper.delete("perm_admingroupfunperm", filters);
            					DeleteServiceHelper.delete("perm_admingroup", new QFilter[] {new QFilter("id", "in", adminGroupIds)});
            					AdminUserCache.removeAllCache();
            				}
            			}
            			// Only the ids the operation reported as successful are deleted.
            			DeleteServiceHelper.delete("perm_adminscheme", new QFilter[] {new QFilter("id", "in", adminSchemeIds)});
            			this.getView().showSuccessNotification(
            					ResManager.loadKDString("删除成功。", "AdminSchemeListPlugin_13", SYSTEM_TYPE, new Object[0]));
            		} catch (Exception ex) {
            			txHandle.markRollback();
            			logger.warn("删除管理控制策略失败", ex);
            			this.getView().showErrorNotification(
            					ResManager.loadKDString("删除失败。", "AdminSchemeListPlugin_14", SYSTEM_TYPE, new Object[0]));
            		}
            	}
            }           
			// The view refresh, selection clear and permission cache clear run whenever the key
			// matches, even if the operation failed.
			this.getView().updateView();
			BillList billList = (BillList) this.getView().getControl(BILLLIST);
			billList.clearSelection();
			billList.refresh();
			//删除方案后清除权限缓存
			PermissionServiceHelper.clearAllCache();
        }
    }
}
