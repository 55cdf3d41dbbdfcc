package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin
, TreeNodeQueryListener {

	private static Log logger =LogFactory.getLog(RoleEditNewPlugin.class);

	private void saveFps(List<Map<String, String>> saveFpsParamList) {
		// 清空缓存中的设置数据
		if (null == saveFpsParamList || saveFpsParamList.isEmpty()) {
			return;
		}
		for (Map<String, String> saveFpsParam : saveFpsParamList) {  // 循环清空设置数据缓存
			String pgCacheMaychangeKey = saveFpsParam.get("pgCacheMaychangeKey");
			String pgCacheKey = saveFpsParam.get("pgCacheKey");
			// 设置的数据
			if(StringUtils.isNotEmpty(pgCacheMaychangeKey)) {
				// Entries are overwritten with an empty string rather than removed.
				permPageCacheUtil.putBigObject(pgCacheMaychangeKey, "");
			}
			if(StringUtils.isNotEmpty(pgCacheKey)) {
				permPageCacheUtil.putBigObject(pgCacheKey, "");
			}
		}
		return;
	}

	/**
	 * 关闭前的数据变更提示、复制角色参数清理及已打开分配页面的判断
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		IDataModel model = this.getModel();
		// 需要校验数据变更且数据已改变时，提示是否继续退出
		if (e.isCheckDataChange() && model.getDataChanged()) {
			ConfirmCallBackListener confirmCallBacks= new ConfirmCallBackListener("continue_close", this);
            getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？", "RoleEditNewPlugin_23", "bos-permission-formplugin"),
                    MessageBoxOptions.YesNo, confirmCallBacks);
			
			// Cancelling keeps the form open while the confirm is pending; the actual close is
			// left to the "continue_close" callback.
			e.setCancel(true);
		}

		// 复制分配角色权限时需要复制角色的id，关闭时清除
		IFormView parentView = this.getParentView();
		if (parentView != null) {
			// Removed from the parent's parameters so that a later role opened from the same
			// parent does not reuse the copied id.
			parentView.getFormShowParameter().getCustomParams().remove("copy_role_id");
		}
		
		String roleId = (String) this.getModel().getDataEntity().getPkValue();

		// Filled by setParentViewIdToCache, which falls back to this page's own id when there is
		// no parent view.
		String parentViewPageId = permPageCacheUtil.get("parentViewPageId");
		// These keys must match how the assignment pages were registered, e.g. role "100" and
		// parent page "p1" give "100-assignOrgUser-p1". Any other format makes the lookup return
		// null and the close goes ahead.
		String assignOrgUserPageId = roleId + "-assignOrgUser-" + parentViewPageId;
		String assignUserOrgPageId = roleId + "-assignUserOrg-" + parentViewPageId;
		IFormView assignOrgUserFv = getView().getView(assignOrgUserPageId);
		IFormView assignUserOrgFv = getView().getView(assignUserOrgPageId);
		boolean isEdit = this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT);
		// 编辑状态下，当分配用户给组织页面或分配组织给用户页面已打开时，则不允许关闭页面，需提示错误信息
		if (isEdit && (assignOrgUserFv != null || assignUserOrgFv != null)) {
			// At least one view is non-null here, so the ternary picks whichever assignment page
			// is open, preferring the org-to-user one.
			String entityId = (assignOrgUserFv == null) ? assignUserOrgFv.getEntityId() : assignOrgUserFv.getEntityId();
			String entityName = EntityMetadataCache.getDataEntityType(entityId).getDisplayName().getLocaleValue();
			getView().showMessage(ResManager.loadKDString("已打开“%s”页签，请先关闭后再进行操作", "RoleEditNewPlugin_24", "bos-permission-formplugin", entityName));
			e.setCancel(true);
            return;
		}
	}

	/**
	 * 缓存父视图ID，分配组织用户、用户组织打开时，供判断用
	 *
	 */
	private void setParentViewIdToCache() {
		IFormView parentView = this.getParentView();
		// 保存父视图的ID到当前页面的PageCache里
		if (parentView != null) {
			String parentViewPageId = parentView.getPageId();
			permPageCacheUtil.put("parentViewPageId", parentViewPageId);
		} else {
			// 没有父视图，保存当前页面的ID到当前页面的PageCache里
			String curViewPageId = this.getView().getPageId();
			permPageCacheUtil.put("parentViewPageId", curViewPageId);
		}
	}

	/**
	 * 新旧数据规则的权限显示
	 */
	private void showOldOrNewDataRule() {
		// Exactly one of the old and new data rule tabs is visible, depending on
		// hasEnableOldDataRule.
		getView().setVisible(hasEnableOldDataRule, new String[] {"tabpage_dataperm"});
		getView().setVisible(!hasEnableOldDataRule, new String[] {"tabpage_datarules"});
		getView().setVisible(Boolean.FALSE, new String[] {"tab_datarule"});
	}


	/**
	 * 加载设置的字段权限实体和数据权限实体
	 */
	private void loadSetupInfo() {
		List<String> fieldEntityKeys = getFieldPermInfoFromDataSetUp();
		permPageCacheUtil.put(getPageCacheSetFieldPermKey(""), SerializationUtils.toJsonString(fieldEntityKeys));
		refreshFieldPermList("tree_fieldperm");

		if (this.hasEnableOldDataRule) {
			List<String> dataEntityKeys = getDataPermInfoFromDataSetUp();
			permPageCacheUtil.put(getPageCacheSetDataPermKey(""), SerializationUtils.toJsonString(dataEntityKeys));
		}
	}

	private void refreshAllFuncTreeView(String bizAppId, boolean includeAll) {
		this.allFuncPermTreeView.deleteAllNodes();
		dataRuleTreeView.deleteAllNodes();

		dataRuleTreeUtil.initTree(true, ConstantsHelper.getAssignObj());

		if (includeAll) {
			allFuncPermTreeUtil.initTree(true, AllFuncPermTreeUtil.getNAME_FUNCPERM());

		} else {
			// 自定义的限制应用取自表单显示参数中附加的应用编码，作为过滤条件
			String filterAppNumsStr = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_appNum");
			List<String> filterAppIds = new ArrayList<>();
			// "SCP" counts as no custom app restriction, the same rule as in
			// ifSetCustomAppNumFilter.
			if (StringUtils.isNotEmpty(filterAppNumsStr) && !filterAppNumsStr.equals("SCP")) {
				// 表示附加自定义的应用编码（多个用逗号分隔）
				if (filterAppNumsStr.contains(",")) {
					List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
					for (String filterAppNum : filterAppNums) {
						// Entries are trimmed only after the emptiness check, and a single
						// configured value is used as given, without trimming.
						if (StringUtils.isEmpty(filterAppNum))
							continue;
						filterAppNum = filterAppNum.trim();// 若输入了空格，去空格
						String filterAppId = "";
						try {
							filterAppId = AppHelper.getMetaAppInfo(filterAppNum).getId();// 通过编码获取应用id
						} catch (Exception e) {
							logger.warn("自定义的过滤应用编码有误：", e);
							continue;
						}
						filterAppIds.add(filterAppId);
					}
				} else {
					// 若配置的不是多个应用，直接拿配置的作为应用编码进行过滤
					String filterAppId = "";
					try {
						filterAppId = AppHelper.getMetaAppInfo(filterAppNumsStr).getId();
					} catch (Exception e) {
						logger.warn("自定义的过滤应用编码有误：", e);
					}
					// On a lookup failure an empty id is still added; the isEmpty check in the
					// loop below skips it.
					filterAppIds.add(filterAppId);
				}
			}
			// 限制应用取自业务应用作为过滤条件
			if (StringUtils.isNotEmpty(bizAppId)) {
				filterAppIds.add(bizAppId);
			}

			Set<String> hasAddBizCloudId = new HashSet<>(filterAppIds.size());

			TreeNode rootNode = allFuncPermTreeUtil.createRootNode();
			Map<String, String> allEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
			for (String filterAppId : filterAppIds) {
				if (StringUtils.isEmpty(filterAppId))
					continue;
				filterAppId = filterAppId.trim();// 若输入了空格，去空格
				String bizCloudId = queryCloudIdByAppId(filterAppId);
				// Set.add returns false for a cloud already added, so each cloud node is created
				// once even when several apps share it.
				if (hasAddBizCloudId.add(bizCloudId)) {
					allFuncPermTreeUtil.addCloudNode(rootNode, bizCloudId, true);
				}
				allFuncPermTreeUtil.addAppNode(bizCloudId, filterAppId);
				allFuncPermTreeUtil.addEntityNode(filterAppId, new Object[] {allEntNumAndNameMap});
				// Node ids carry the "#cloud" and "#app" suffixes, so expanding needs the same
				// suffixed ids.
				this.allFuncPermTreeView.expand(bizCloudId + "#cloud");// 展开当前应用标识的云节点
				this.allFuncPermTreeView.expand(filterAppId + "#app");// 展开当前应用标识的应用节点
			}
			// 展开功能权限树的根节点
			allFuncPermTreeView.expand(rootNode.getId());
		}
	}



	/**
	 * 刷新所有的功能树
	 */
	private void refreshLeftTree() {
		DynamicObject bizApp = (DynamicObject) getModel().getValue("bizdomain");
		if (bizApp != null) {
			String bizAppId = bizApp.getString("id");
			bizAppId = getOriginalAppId(bizAppId);
			Boolean value = (Boolean) getModel().getValue("chkincludeall");
			// 更新是否勾选了显示所有功能到缓存，应对于刷新树之后变更的“是否显示所有功能”
			permPageCacheUtil.put("pageCache_chkincludeall", value.toString());
			refreshAllFuncTreeView(bizAppId, value);
		} else {
			// Without a business app there is nothing to filter by, so the full function tree is
			// shown.
			refreshAllFuncTreeView(null, true);
		}
	}

	/**
	 * 加载已分配的功能
	 */
	@Override
	protected void loadPermInfo() {
		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		if (StringUtils.isEmpty(roleId)) {
			// A new role has no primary key yet. When it is copied, the permissions of the source
			// role are loaded instead.
			String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
			if (StringUtils.isNotEmpty(copyRoleId)) {
				roleId = copyRoleId;
			}
		}
		userFuncPermTreeUtil.loadRolePermFromDB(roleId);	// 实体授权和功能授权都是这个树

		if (this.hasEnableOldDataRule) {
			// 旧数据规则禁止新增字段
			PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);
		}
	}

	/**
	 * 加载已分配的管理组
	 */
	private void loadAssignAdminGrp() {
		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		// An unsaved role cannot have admin group assignments.
		if (StringUtils.isEmpty(roleId)) {
			return;
		}

		DynamicObject[] assignAdminGrpObjs = BusinessDataServiceHelper.load("perm_admingrouprole", "admingroup,modifiable",
				new QFilter("role", "=", roleId).toArray());

		if (assignAdminGrpObjs == null || assignAdminGrpObjs.length == 0) {
			return;
		}
		TableValueSetter vs = new TableValueSetter(new String[] { "admgrp_entryid", "admingrp", "rolemodifiable" });
		// Rows are created between beginInit and endInit. The pair also runs when every row was
		// skipped and the batch is empty.
		getModel().beginInit();
		for (int i = 0; i < assignAdminGrpObjs.length; i++) {// 判断有效性
			Object adminGrpObj = assignAdminGrpObjs[i].get("admingroup");
			if (adminGrpObj == null) {
				// A row whose admin group no longer resolves is left out of the entry, and the
				// flag records that the stored assignments differ from what is shown.
				permPageCacheUtil.put("adminGrp_change", "true");
			} else {
				Long entryId = assignAdminGrpObjs[i].getLong("id");
				Long adminGrpId = assignAdminGrpObjs[i].getLong("admingroup_id");
				boolean roleModifable = assignAdminGrpObjs[i].getBoolean("modifiable");
				vs.addRow(new Object[] { entryId, adminGrpId, roleModifable });
			}
		}
		((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entry_assign_admingrp", vs);// 只能新增
		getModel().endInit();
		getView().updateView("entry_assign_admingrp");
	}

	/**
	 * 应用号判断
	 *
	 * @return 是否需要设置应用号过滤条件
	 *         true:需要过滤；false:不需要过滤
	 */
	protected boolean ifSetCustomAppNumFilter() {
		String appNum = permPageCacheUtil.get("FormShowParam_appNum");
		if (StringUtils.isNotEmpty(appNum) && !"SCP".equals(appNum)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 加载基础信息，新角色首次分配权限
	 */
	@Override
	protected void loadBaseInfo() {
		loadBaseInfo(true);
	}


}
