package kd.bos.permission.formplugin.plugin;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.constant.NormalConst;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.constant.form.RoleEditNewConst;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Form plugin for editing a common role: enable and disable, delete, open the assignment pages,
 * check fields before saving, save basic info and load the role's function permissions.
 */
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin,TreeNodeQueryListener{

	private static Log logger = LogFactory.getLog(RoleEditNewPlugin.class);

	/**
	 * 停用角色
	 * 
	 * @param roleId
	 */
	public static void disableRole(IFormView iFormView, String roleId) {
		// An empty roleId, or an id with no perm_role row, does nothing.
		if (StringUtils.isNotEmpty(roleId)) {
			DynamicObject[] arrDObj = BusinessDataServiceHelper.load(
					"perm_role", "enable", new QFilter[] { new QFilter("id", "=", roleId) });
			if (arrDObj != null && arrDObj.length > 0) {

				DynamicObject dObj = arrDObj[0];
				dObj.getString("enable");
				// 更新数据，失败时回滚
				try (TXHandle h = TX.required();) {
					try {
						dObj.set("enable", "0");
						SaveServiceHelper.save(dObj.getDataEntityType(), new DynamicObject[] { dObj });
						// The permission cache is cleared inside the same transaction, right after
						// the enable flag is saved.
						PermissionServiceHelper.clearAllCache();
					} catch (Exception e) {
						h.markRollback();
					}
				}
			}
		}
	}

	/**
	 * 启用角色
	 * 
	 * @param roleId
	 */
	public static void enableRole(IFormView iFormView, String roleId) {
		if (StringUtils.isNotEmpty(roleId)) {
			DynamicObject[] arrDObj = BusinessDataServiceHelper.load(
					"perm_role", "enable", new QFilter[] { new QFilter("id", "=", roleId) });
			if (arrDObj != null && arrDObj.length > 0) {

				DynamicObject dObj = arrDObj[0];
				dObj.getString("enable");
				// 更新数据，失败时回滚
				try (TXHandle h = TX.required();) {
					try {
						dObj.set("enable", "1");
						SaveServiceHelper.save(dObj.getDataEntityType(), new DynamicObject[] { dObj });
						PermissionServiceHelper.clearAllCache();
					} catch (Exception e) {
						h.markRollback();
					}
				}
			}
		}
	}

	/**
	 * 删除角色
	 */
	protected void delete() {
		// An empty primary key means the role has not been saved, so there is nothing to delete.
		String roleId = (String) getModel().getDataEntity().getPkValue();
		if (StringUtils.isEmpty(roleId)) {
			getView().showErrorNotification(RoleEditNewConst.getINFO_CANT_DEL());
			return;
		}
		delete(roleId);
	}

	/**
	 * 删除角色
	 * 
	 * @param roleId
	 */
	protected void delete(String roleId) {
		// 首先判断当前通用角色是否被业务角色引用，如果有被引用则提示，如果没被引用则可以删除
		String sql = "SELECT FID FROM t_perm_bizrolecomrole WHERE FROLEID=?";
		// Any single row in t_perm_bizrolecomrole is enough to block deletion. Only the first row
		// is read.
		Boolean isDepend = DB.query(DBRoute.basedata, sql, new Object[] { roleId }, rs -> {
			if (rs.next()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		});
		if (isDepend) {
			getView().showTipNotification(ResManager.loadKDString("当前通用角色已被业务角色引用，无法删除。",
					"RoleEditNewPlugin_3", "bos-permission-formplugin"));
			return;
		}
		
		// 删除角色，如果该角色是预置角色(issystem=true)，则提示“预置角色不允许删除”
		DynamicObject[] queryResultArr = BusinessDataServiceHelper.load(
				"perm_role", "enable,issystem", new QFilter[] { new QFilter("id", "=", roleId) });
		// If no role row is found, enable stays "" and isSys stays false, so the flow falls
		// through to the confirmation box.
		String enable = "";
		boolean isSys = false;
		if (queryResultArr != null && queryResultArr.length > 0) {
			enable = queryResultArr[0].getString("enable");
			isSys = queryResultArr[0].getBoolean("issystem");
		}

		// The disabled check comes before the preset check, so a disabled preset role gets the
		// disabled message.
		if (enable.equals("0")) {
			// 停用状态
			getView().showErrorNotification(RoleEditNewConst.getINFO_DEL_DISABLE());
		} else if (isSys) {
			// 预置角色
			getView().showErrorNotification(ResManager.loadKDString("预置的“通用角色”不允许删除。",
					"RoleEditNewPlugin_4", "bos-permission-formplugin"));
		} else {
			// 弹框二次确认
			getView().showConfirm(NormalConst.getINFO_DEL(), MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
					new ConfirmCallBackListener("CallBackId_del", this));
		}
	}

	/**
	 * 
	 * 当不含旧版规则时，该方法逻辑将被隐藏
	 * 
	 * 
	 * 根据tree的点击内容，更新filtergrid的显示<br>
	 * 如果点击到根或者应用上，则将filtergrid的新增按钮(addnewentry)隐藏；如果点击到了实体上，则将filtergrid的新增按钮（addnewentry）显示。<br>
	 * 当点击同一节点时，不作任何切换处理。
	 * 
	 * @param previousFocusNodeId 上次tree的焦点节点ID
	 */
	@Deprecated
	protected void refreshFilterGridByTreeNodeClick(String previousFocusNodeId) {
		// When the old data-rule option is off, this method does nothing.
		if(!hasEnableOldDataRule) {
			return;
		}
		String focusNodeId = dataPermTreeView.getTreeState().getFocusNodeId();
		// 空 或者 相同，则没认为没有切换，直接返回
		if (null == focusNodeId || focusNodeId.trim().length() == 0 || focusNodeId.equals(previousFocusNodeId)) {
			return;
		}
		// 含有根节点后缀，或者云，或者应用，则认为不是实体节点
		if (focusNodeId.contains(AllFuncPermTreeUtil.NODESUFFIX_FIRST) || focusNodeId.contains("#cloud")
				|| focusNodeId.contains("#app")) {
			PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);
			getView().showTipNotification(getMessage1(), 2000);
		} else {
			// 认为点击的是实体，则显示过滤器配置的“新建”按钮
			PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", true);
		}
		// The previous node's data permissions are recorded before the grid is refreshed for the
		// new node.
		recordPreviousDataPerm();
		refreshFilterGrid();
		// 记录本次的节点Id，下次tree发生节点改变时，重新query filtergrid，以切换过滤器组件tree节点
		permPageCacheUtil.put("pagecache_dataperm_previous_focusNode", focusNodeId);
	}

	/**
	 * 弹出用户分配页面
	 * 
	 * @param formName
	 *            分配用户页面
	 * @param opKey
	 *            按钮的唯一标识
	 */
	private void showRoleAssign(String formName, String opKey) {

		String roleId = (String) getModel().getDataEntity().getPkValue();

		if (StringUtils.isEmpty(roleId)) {
			getView().showTipNotification(ResManager.loadKDString("请先保存，再将“通用角色”进行分配。",
					"RoleEditNewPlugin_5", "bos-permission-formplugin"));
			return;
		} 
		FormShowParameter fsp = new FormShowParameter();
		StringBuilder pageId = new StringBuilder();
		IFormView fv = null;
		String newPageId;

		String parentViewPageId = permPageCacheUtil.get("parentViewPageId");
		// Page ids take the form roleId-kind-parentViewPageId, for example "123-assignOrgUser-p1".
		// The org-user and user-org pages form a pair: if the other one is already open, this one
		// opens read-only.
		if (opKey.equals("donothing_roleassignorguser")) {
			newPageId = roleId + "-" + "assignOrgUser" + "-" + parentViewPageId;
			fsp.setPageId(newPageId);
			fv = getView().getView(newPageId);
			String anotherOnePageId = roleId + "-" + "assignUserOrg" + "-" + parentViewPageId;
			if (getView().getView(anotherOnePageId) != null) {// 对应的另一分配页面已经打开，只读打开
				fsp.setStatus(OperationStatus.VIEW);
			} else {
				fsp.setStatus(OperationStatus.EDIT);
			}
		} else if (opKey.equals("donothing_roleassignuser")) {
			newPageId = roleId + "-" + "assignDimUser" + "-" + parentViewPageId;
			fsp.setPageId(newPageId);
			fv = getView().getView(newPageId);
			String anotherOnePageId = roleId + "-" + "assignDimUser" + "-" + parentViewPageId;
			if (getView().getView(anotherOnePageId) != null) {// 对应的分配页面已经打开，只读打开
				fsp.setStatus(OperationStatus.VIEW);
			} else {
				fsp.setStatus(OperationStatus.EDIT);
			}
		} else if (opKey.equals("donothing_roleassignorgusrgrp")) {
			newPageId = roleId + "-" + "assignUsrGrpOrg" + "-" + parentViewPageId;
			fsp.setPageId(newPageId);
			fv = getView().getView(newPageId);
			String anotherOnePageId = roleId + "-" + "assignOrgUsrGrp" + "-" + parentViewPageId;
			if (getView().getView(anotherOnePageId) != null) {// 对应的另一分配页面已经打开，只读打开
				fsp.setStatus(OperationStatus.VIEW);
			} else {
				fsp.setStatus(OperationStatus.EDIT);
			}
		} else if (opKey.equals("donothing_roleassignusrgrp")) {
			newPageId = roleId + "-" + "assignDimUsrGrp" + "-" + parentViewPageId;
			fsp.setPageId(newPageId);
			fv = getView().getView(newPageId);
			String anotherOnePageId = roleId + "-" + "assignDimUsrGrp" + "-" + parentViewPageId;
			if (getView().getView(anotherOnePageId) != null) {// 对应的分配页面已经打开，只读打开
				fsp.setStatus(OperationStatus.VIEW);
			} else {
				fsp.setStatus(OperationStatus.EDIT);
			}
		} else {
			// Any opKey not matched above opens the user-org page, paired with the org-user page.
			newPageId = roleId + "-" + "assignUserOrg" + "-" + parentViewPageId;
			fsp.setPageId(newPageId);
			fv = getView().getView(newPageId);
			String anotherOnePageId = roleId + "-" + "assignOrgUser" + "-" + parentViewPageId;
			if (getView().getView(anotherOnePageId) != null) {// 对应的另一分配页面已经打开，只读打开
				fsp.setStatus(OperationStatus.VIEW);
			} else {
				fsp.setStatus(OperationStatus.EDIT);
			}
		}
		// If the target page is already open, the view switches to it and no new form is shown.
		if (fv != null) {// 该分配页面已经打开，直接跳转
			PermCommonUtil.redirectToExistedPage(newPageId, getView());
			return;
		}

		// Only in single-org mode is the caption overridden. Opkeys other than the three listed
		// get an empty caption.
		if (PermCommonUtil.isSingleOrg()) {
			String isSingleOrgCaption = "";
			if (opKey.equals("donothing_roleassignorguser") || Objects.equals("donothing_roleassignuser", opKey)) {
				isSingleOrgCaption = ResManager.loadKDString("分配用户", "RoleEditNewPlugin_6", "bos-permission-formplugin");
			} else if (opKey.equals("donothing_roleassignorgusrgrp")) {
				isSingleOrgCaption =
						ResManager.loadKDString("分配用户组", "RoleEditNewPlugin_7", "bos-permission-formplugin");
			}
			fsp.setCaption(isSingleOrgCaption);
		}
	
		fsp.setCustomParam("roleId", roleId);
		fsp.setFormId(formName);
		fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		IFormView parentView = getParentView();
		if (parentView != null) {
			fsp.setParentFormId(parentView.getFormShowParameter().getParentFormId());
			fsp.setParentPageId(parentView.getFormShowParameter().getParentPageId());
		}

		// "newformcallback" lets this plugin handle the close of the assignment page.
		CloseCallBack callBack = new CloseCallBack(this, "newformcallback");
		fsp.setCloseCallBack(callBack);
		// Entries from the current view's custom params are copied over the new form's, so on a
		// key clash, including "roleId", the current view's value wins.
		Map<String, Object> customParams = fsp.getCustomParams();
		Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams != null) {
			customParams.putAll(originalCustParams);
		} else {
			customParams = originalCustParams;
		}
		fsp.setCustomParams(customParams);
		fsp.setHasRight(true);
		getView().showForm(fsp);

	}

	/**
	 * 保存数据前，通用校验
	 */
	@Override
	protected boolean validateBeforeSave() {

		// 验证适用用户类型，1. 不能为空；2. 不能有不合法的值
		Object value = getModel().getValue("roletype");
		if (value == null) {
			getView().showErrorNotification(ResManager.loadKDString("请在“适用用户类型”中至少选择一种类型。",
					"RoleEditNewPlugin_8", "bos-permission-formplugin"));
			return false;
		}
		// roletype holds comma-separated user type ids. For "1,,2", the empty piece is skipped and
		// count ends at 2. Each piece must match a key of the BOS user type map, compared as a
		// string.
		String[] types = value.toString().split(",");
		if (types != null) {
			Map<Long, String> bosUserTypeMap = PermCommonUtil.getBosUserTypeMap();
			Set<Long> allUserTypeLSet = bosUserTypeMap.keySet();
			Set<String> allUserTypeSet = null == allUserTypeLSet ? new HashSet<String>(0)
					: allUserTypeLSet.stream().map(String::valueOf).collect(Collectors.toSet());
			int count = 0;
			for (String type : types) {
				if (!StringUtils.isEmpty(type)) {
					if (!allUserTypeSet.contains(type)) {
						getView().showErrorNotification(ResManager.loadKDString("存在非法的“适用用户类型”。",
								"RoleEditNewPlugin_9", "bos-permission-formplugin"));
						return false;
					}
					// Only valid, non-empty pieces are counted. A sixth one fails the check, so at
					// most 5 are allowed.
					if (++count > 5) {
						getView().showErrorNotification(ResManager.loadKDString("“适用用户类型”长度过长，建议勾选不超过5项。",
								"RoleEditNewPlugin_10", "bos-permission-formplugin"));
						return false;
					}
				}
			}
			// A value made only of commas or empty pieces counts as no selection.
			if (count <= 0) {
				getView().showErrorNotification(ResManager.loadKDString("请在“适用用户类型”中至少选择一种类型。",
						"RoleEditNewPlugin_11", "bos-permission-formplugin"));
				return false;
			}
		}
		
		EntryGrid entryGrid = this.getControl("entryentity_datarule");
		// An end index of 0 is taken to mean the grid has no rows to check.
		if (entryGrid.getEntryData().getEndIndex() != 0) {
			DynamicObject[] dynamicObjects = entryGrid.getEntryData().getDataEntitys();
			for (DynamicObject object : dynamicObjects) {
				// object.get("permitem")对应的是entryentity的动态属性，在保存前已经设置了值，查询结果为动态对象
				Object permitem = object.get("permitem");
				// object.get("datarule")对应的是entryentity下的datarule控件
				Object datarule = object.get("datarule");
				// 总体逻辑是，permitem和datarule如果一个值不为空，一个值为null，就合法性校验失败
				if (permitem != null && null == datarule) {
					getView().showErrorNotification(ResManager.loadKDString("数据规则的“方案名称”不能为空。",
							"RoleEditNewPlugin_12", "bos-permission-formplugin"));
					return false;
				}
				if (permitem == null && null != datarule) {
					getView().showErrorNotification(ResManager.loadKDString("数据规则的“权限项”不能为空。",
							"RoleEditNewPlugin_13", "bos-permission-formplugin"));
					return false;
				}
				// 如果已经有一个不为null，且能通过以上验证了，此时permitem就一定不为null，所以只校验permitem就好了。
				if (permitem == null) {
					getView().showErrorNotification(ResManager.loadKDString("数据规则的“权限项”和“方案名称”不能为空。",
							"RoleEditNewPlugin_14", "bos-permission-formplugin"));
					return false;
				}
			}
		}

		// 验证基础资料数据规则中方案名称不能为空
		EntryGrid bdEntryGrid = this.getControl("entryentity_bddatarule");
		if (bdEntryGrid.getEntryData().getEndIndex() != 0) {
			DynamicObject[] dynamicObjects = bdEntryGrid.getEntryData().getDataEntitys();
			for (DynamicObject object : dynamicObjects) {
				
				Object bddatarule = object.get("bddatarule");
				// Every row of the base-data rule grid must name a scheme.
				if (null == bddatarule) {
					getView().showErrorNotification(
							ResManager.loadKDString("页签“基础资料数据范围”中的“方案名称”不能为空。",
									"RoleEditNewPlugin_15",
									"bos-permission-formplugin"));
					return false;
				}
			}
		}

		String useScope = (String) getModel().getValue("usescope");
		// A use scope of "1" requires at least one row in entry_assign_admingrp.
		if ("1".equals(useScope)) {
			int adminGrpEntryCount = getModel().getEntryRowCount("entry_assign_admingrp");
			if (adminGrpEntryCount == 0) {
				getView().showErrorNotification(ResManager.loadKDString("“公开状态”为“分配”时，需维护“公开范围”。",
						"RoleEditNewPlugin_16", "bos-permission-formplugin"));
				return false;
			}
		}

		return true;
	}

	/**
	 * 保存角色的基本信息
	 * 
	 * @return
	 */
	@Deprecated
	protected String saveRoleBaseInfo() throws KDException {
		// A non-empty roleId updates that role and stamps the modifier and time. An empty one
		// creates a role with status "C", enable "1", and the creator and time.
		String roleId = (String) getModel().getDataEntity().getPkValue();
		DynamicObject dObj = null;

		/******************************************************************************************************
		 ** 1. 保存基本信息
		 ******************************************************************************************************/

		// 1.1 根据roleId是否为空，判断是要保存新角色还是保存角色的基本信息
		if (!StringUtils.isEmpty(roleId)) {
			// 1.1.1 根据角色ID，找到角色对应的DynamicObject
			StringBuilder sbSelField = new StringBuilder();

			sbSelField.append("id").append(',') // id
					.append("number").append(',') // 角色编号
					.append("name").append(',') // 角色名称
					.append("bizdomain").append(',') // 应用
					.append("roletype").append(',') // 适用用户类型
					.append("group").append(',') // 所属角色组
					.append("remark").append(',') // 备注
					.append("modifier").append(',') // 修改人
					.append("modifytime").append(',') // 修改时间
					.append("status").append(',') // 状态
					.append("dimtypeid");

			dObj = BusinessDataServiceHelper.loadSingle(roleId, "perm_role",
					sbSelField.toString());
			
			// 1.1.2 设置修改人和修改时间
			dObj.set("modifier", RequestContext.get().getUserId());
			dObj.set("modifytime", TimeServiceHelper.now());

		} else {
			// 1.2 如果roleId为空，表示从模板中或者手动增加角色；因此需要首先新建一个角色
			dObj = BusinessDataServiceHelper.newDynamicObject("perm_role");
			dObj.set("status", "C");// 角色状态为：C
			dObj.set("enable", "1");// 角色启用状态为：1
			// 1.2.1 创建人和创建时间
			dObj.set("creator", RequestContext.get().getUserId());
			dObj.set("createtime", TimeServiceHelper.now());
		}

		// 1.3 保存角色 应用和其原始ID，新建/更新角色用
		String bizAppId = null;
		DynamicObject bizApp = (DynamicObject) getModel().getValue("bizdomain");
		if (bizApp != null) { // 如果应用选择为通用时，说明bizAppId为null
			bizAppId = bizApp.getString("id");
			// The chosen app id is mapped through getOriginalAppId. When no app is chosen,
			// bizdomain is saved as null.
			bizAppId = getOriginalAppId(bizAppId);
		}

		// 1.4 设置角色的基本信息
		dObj.set("number", getModel().getValue("number")); // 编号
		dObj.set("name", getModel().getValue("name")); // 名称
		dObj.set("bizdomain", bizAppId); // 应用
		dObj.set("roletype", getModel().getValue("roletype")); // 适用用户类型
		dObj.set("group", getModel().getValue("group")); // 角色组
		dObj.set("remark", getModel().getValue("remark")); // 备注
		dObj.set("dimtypeid", getModel().getValue("dimtypeid"));// 用户组织维度

		// 1.5 保存角色基本信息,save/update
		OperationResult result = OperationServiceHelper.executeOperate("save", "perm_role",
				new DynamicObject[] { dObj }, null);
		List<Object> successPkIds = result.getSuccessPkIds();

		// 1.6 将新建角色的ID设置到页面
		if (successPkIds != null && !successPkIds.isEmpty()) {
			// The first successful primary key becomes the form's id. The number is read back from
			// the database so the form shows the stored value.
			roleId = (String) successPkIds.get(0);
			getModel().setValue("id", roleId);
			DynamicObject roleInDB = BusinessDataServiceHelper.loadSingle("perm_role",
					"id, number", new QFilter[] { new QFilter("id", "=", roleId) });
			getModel().setValue("number", roleInDB.getString("number"));

			// current_role_id is set on the show parameter so later steps can find the saved role.
			this.getView().getFormShowParameter().setCustomParam("current_role_id", roleId);
		} else {
			// 1.7 保存失败，则抛出异常“role_save_error”
			List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
			// Only the first error of the first validation result is logged and rethrown, as a
			// KDException with code "role_save_error".
			ValidateResult res = validateErrors.get(0);
			OperateErrorInfo errorInfo = (OperateErrorInfo) res.getAllErrorInfo().get(0);
			logger.warn("通用角色基本信息保存失败：" + errorInfo.getMessage());
			throw new KDException(new ErrorCode("role_save_error", errorInfo.getMessage()));
		}
		return roleId;
	}
	
	

	@Override
	protected DynamicObject[] loadFuncPermInfo(String roleId) {
		StringBuilder sbSeletedField = new StringBuilder();
		sbSeletedField.append("id").append(", ").append("roleid").append(", ").append("entity").append(", ")
				.append("permitem");
		return BusinessDataServiceHelper.load("perm_roleperm", sbSeletedField.toString(),
				new QFilter[] { new QFilter("roleid", "=", roleId) });
	}
	
}
