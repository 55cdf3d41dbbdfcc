package kd.bos.permission.formplugin.plugin.user;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Form plugin for assigning permissions directly to one user over several dimensions. Before
 * operations it enforces the admin's organisation and app scope and records what to delete. After
 * operations it applies the deletions to cached per-dimension data.
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener,
		TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener,
		BeforeQuickAddNewListener, SearchEnterListener {

	/**
	 * Must be set before afterDoOperation handles a delete, because the handlers call it without a
	 * null check.
	 */
	private AssignPermCacheUtil assignPermCacheUtil;

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		Object source = e.getSource();
		if (!(source instanceof FormOperate)) {
			return;
		}
		FormOperate op = (FormOperate) source;
		String opKey = op.getOperateKey();
		if ("deleteentry_dim".equals(opKey)) {
			// 删除维度条目
			someBeforeDoOper(ResManager
					.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]),
					e, this.getSelectedDimEntry(), op, "delDimIds");
		} else if ("deleteentry_fieldperm".equals(opKey)) {
			// 删除字段权限条目
			someBeforeDoOper(ResManager
					.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]),
					e, this.getDelFieldPerm(), op, "delFieldPerm");
		} else if (Objects.equals("deleteentry_fps", opKey)) {
			// 删除字段方案
			someBeforeDoOper(ResManager
					.loadKDString("删除字段方案", "UserDirectAssignPermMultiPlugin_23",
					"bos-permission-formplugin", new Object[0]), e, getDelFps("entryentity_fps","fps"), op, "delFps");
		} else if (Objects.equals("deleteentry_fps_sensitive", opKey)) {
			// 删除敏感字段方案
			someBeforeDoOper(ResManager
					.loadKDString("删除敏感字段方案", "UserDirectAssignPermMultiPlugin_24",
					"bos-permission-formplugin", new Object[0]), e,
					getDelFps("entryentity_fps_sensitive", "fps_sensitive"), op, "delFpsSensitive");
		} else if ("donothing_choosefield".equals(opKey)) {
			// 选择字段
			String opName = ResManager
					.loadKDString("选择字段", "UserDirectAssignPermMultiPlugin_25", "bos-permission-formplugin", new Object[0]);
			boolean setCancel = checkAdminChargeOrg(opName);
			if (setCancel) {
				e.setCancel(true);
			}
		} else if ("deleteentry_datarule".equals(opKey)) {
			// 删除数据规则
			someBeforeDoOper(ResManager
					.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]),
					e, getDelDataRule(), op, "delDataRule");
		} else if ("deleteentry_bddatarule".equals(opKey)) {
			// 删除基础资料数据规则
			someBeforeDoOper(ResManager
					.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]),
					e, getDelBdDataRule(), op, "delBdDataRule");
		} else if ("newentry_fps_sensitive".equals(opKey) || "newentry_fps".equals(opKey)
				|| "newentry_bddatarule".equals(opKey)) {
			// 新增时判断管理员的管理组织
			String opName = ResManager.loadKDString("新增", "UserDirectAssignPermMultiPlugin_26",
					"bos-permission-formplugin", new Object[0]);

			boolean setCancel = checkAdminChargeOrg(opName);
			if (setCancel) {
				e.setCancel(true);
			}

		} else if ("newentry_datarule".equals(opKey)) {
			// 新建数据规则时，判断是否为报表
			String treeNodeIsReportForm = (String)getPageCache().get("treeNodeIsReportForm");
			// Report-type nodes cannot hold data rules, so this cancels before the admin
			// organisation check is reached.
			if ("true".equals(treeNodeIsReportForm)) {
				this.getView().showMessage(
						ResManager.loadKDString("选中的业务对象属于“报表”类型，不支持配置“数据规则”。",
								"UserDirectAssignPermMultiPlugin_27", "bos-permission-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// 管理员判断
			String opName = ResManager.loadKDString("新增", "UserDirectAssignPermMultiPlugin_26", "bos-permission-formplugin",
					new Object[0]);
			boolean setCancel = checkAdminChargeOrg(opName);
			if (setCancel) {
				e.setCancel(true);
			}
		}
		// This app-scope check runs after the per-operation checks above, for every key containing
		// "fps" or "field". It is skipped when the form was opened with
		// FormShowParam_ShowForSpecialUser set to "true".
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String showFormSpecial = (String) formShowParameter.getCustomParam("FormShowParam_ShowForSpecialUser");
		// 新增、删除字段权限时，校验当前管理员是否管理所选节点的应用
		if ((!"true".equals(showFormSpecial))
				&& (opKey.contains("fps") || opKey.contains("field"))) {
			List<String> adminChargeApps = AdminPermCache.getAdminChargeApps(
					RequestContext.get().getCurrUserId(),
					null);
			// An empty list of charged apps skips the whole app check.
			if (!adminChargeApps.isEmpty()) {
				IPageCache pageCache = this.getPageCache();
				String nodeId = pageCache.get("lastClickFieldPermNode");
				// A field-permission node id must start with "entity#". Otherwise a tip is shown
				// for 2000 ms and the app check stops here.
				if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
					this.getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(),
							2000);
					return;
				}
				String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
				// The app id is the first element parsed from the node id after the "entity#"
				// prefix.
				String appId = nodeInfoArr[0];
				Set<String> appNotInCharge = new HashSet(1);
				if (!adminChargeApps.contains(appId)) {
					appNotInCharge.add(appId);
				}
				String operationName = null;
				// New operations and delete operations get different messages. Any other key
				// containing fps or field leaves operationName null, and then no app message is
				// produced.
				if (!"newentry_fps_sensitive".equals(opKey) && !"newentry_fps".equals(opKey) && !"donothing_choosefield".equals(opKey)) {
					if ("deleteentry_fps_sensitive".equals(opKey) || "deleteentry_fps".equals(opKey) || "deleteentry_fieldperm".equals(opKey)) {
						operationName = ResManager.loadKDString("移除字段权限", "RoleEditNewPlugin_33", "bos-permission-formplugin", new Object[0]);
					}
				} else {
					operationName = ResManager.loadKDString("新增字段权限", "RoleEditNewPlugin_32", "bos-permission-formplugin", new Object[0]);
				}

				if (operationName != null) {
					String notInChargeAppMes = PermFormCommonUtil.getNotInChargeAppMes(false, appNotInCharge, operationName);
					if (StringUtils.isNotEmpty(notInChargeAppMes)) {
						this.getView().showErrorNotification(notInChargeAppMes);
						e.setCancel(true);
						return;
					}
				}
			}
		}

	}

	/**
	 * Shared pre-check for the delete operations. It checks the admin's organisations, then
	 * cancels with a tip when nothing is ticked. Otherwise it stores the ids to delete as JSON
	 * under delVariableKey.
	 */
	private void someBeforeDoOper(String opName, BeforeDoOperationEventArgs e, List<String> delList, FormOperate op,
			String delVariableKey) {
		boolean setCancel = checkAdminChargeOrg(opName);
		if (setCancel) {
			e.setCancel(true);
			return;
		}
		if (CollectionUtils.isEmpty(delList)) {
			this.getView().showTipNotification(ResManager.loadKDString("请勾选需要删除的行。",
					"UserDirectAssignPermMultiPlugin_28", "bos-permission-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		// checkAdminChargeOrg may have narrowed the grid selection to the organisations the admin
		// manages. The list is therefore rebuilt from the rows still selected, not taken from
		// getSelectedDimEntry. Rows with an empty dimnum are skipped, so the stored list can be
		// shorter than the selection.
		if ("delDimIds".equals(delVariableKey)) {
			delList.clear();
			EntryGrid eg = this.getControl("dim_entry");
			int[] selectRows = eg.getSelectRows();
			for (int row : selectRows) {
				DynamicObject value = (DynamicObject) this.getModel().getValue("dimnum", row);
				if (value != null) {
					delList.add(value.getPkValue() + "");
				}
			}
		}
		OperateOption option = op.getOption();
		// afterDoOperation reads the same variable key back to learn which entries to drop from
		// the page cache. Each delete operation key must pair with a fixed variable name here and
		// there.
		option.setVariableValue(delVariableKey, SerializationUtils.toJsonString(delList));
	}

	/**
	 * Returns true when the current selection leaves nothing the admin may act on. It may also
	 * change the dim_entry selection as a side effect.
	 */
	private boolean checkAdminChargeOrg(String opName) {
		boolean setCancel = false;
		// 获取当前用户
		long currUserId = RequestContext.get().getCurrUserId();
		boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
		// 判断维度是否是组织维度
		boolean isOrgDimType = "bos_org".equals(this.getModel().getValue("dimtype"));

		// Narrowing only happens for admin users on the bos_org dimension type. In every other
		// case this method returns false and never cancels.
		if (isOrgDimType && adminUser) {
			// 取消勾选当前管理员不管理的组织行
			EntryGrid eg = this.getControl("dim_entry");
			int[] selectRows = eg.getSelectRows();
			// A non-null rows[1] triggers narrowing. With one selected row the operation is
			// cancelled. With several, the selection is reset to rows[0] and focus goes to its
			// first row. If rows[0] is null, the operation is cancelled.
			int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(this.getModel(),
					this.getView(), null, "dimnum", selectRows, currUserId, opName);
			if (rows[1] != null) {
				if (selectRows.length != 1) {
					eg.clearEntryState();
					if (rows[0] != null) {
						eg.selectRows(rows[0], rows[0][0]);
					} else {
						// 没有选中任何行
						setCancel = true;
					}
				} else {
					// 当前用户选择的数据没有可操作权
					setCancel = true;
				}
			}
		}
		return setCancel;
	}

	/**
	 * 操作之后的处理
	 *
	 * @param e 事件参数
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		Object source = e.getSource();
		String operateKey = e.getOperateKey();
		if (source instanceof FormOperate) {
			FormOperate op = (FormOperate) source;
			OperateOption option = op.getOption();
			// The deleted dimension ids come from the option variable set in someBeforeDoOper.
			if ("deleteentry_dim".equals(operateKey)) {
				if (option.containsVariable("delDimIds")) {
					String delDimIds = option.getVariableValue("delDimIds");
					if (StringUtils.isNotEmpty(delDimIds)) {
						List<String> delDims = (List<String>) SerializationUtils.fromJsonString(delDimIds, List.class);
						clearCacheAfterDelDim(delDims);
					}
					this.getView().setEnable(false, "btn_addnode", "btn_delnode");
					EntryGrid eg = this.getControl("dim_entry");
					// The number of rows left after the delete.
					int endIndex = eg.getEntryData().getDataEntitys().length;
					// With rows left, the first row is clicked again so the panels show a
					// dimension that still exists.
					if (endIndex > 0) {
						eg.addRowClickListener(this);
						clickFirstRow();
					}
					// With no rows left, lastEntryRowClick is removed so later handlers do not use
					// a deleted row's key.
					if (Objects.equals(0, endIndex)) {
						IPageCache pageCache = this.getPageCache();
						pageCache.remove("lastEntryRowClick");
					}
				}
			} else if ("deleteentry_fieldperm".equals(operateKey)) {
				if (option.containsVariable("delFieldPerm")) {
					String delFieldPerm = option.getVariableValue("delFieldPerm");
					// Nothing to remove means an early return, before any change set or
					// datachangeflag is touched.
					if (StringUtils.isEmpty(delFieldPerm)) {
						return;
					}
					List<String> delFieldPermList = (List<String>)SerializationUtils.fromJsonString(delFieldPerm, List.class);
					if (null == delFieldPermList || delFieldPermList.isEmpty()) {
						return;
					}
					IPageCache pageCache = this.getPageCache();
					String sourceKey = pageCache.get("lastEntryRowClick");
					String fieldPermClickNode = pageCache.get("lastClickFieldPermNode");
					Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
					Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
					Set<String> changeFieldPermDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();
					Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
					// The cache holds one JSON string per dimension row, keyed by
					// lastEntryRowClick. It decodes to node id, then section key, then field name
					// and value.
					Map<String, Map<String, Map<String, String>>> curDimFieldPerm = (Map<String, Map<String, Map<String, String>>>) SerializationUtils
							.fromJsonString(curFieldPerm.get(sourceKey), Map.class);
					Map<String, Map<String, String>> nodeFieldPerm = curDimFieldPerm.get(fieldPermClickNode);
					if (null == nodeFieldPerm || nodeFieldPerm.isEmpty()) {
						return;
					}
					Map<String, String> fpTypeFieldPerm = nodeFieldPerm.get("pgcache_fieldpermdetail");
					if (null == fpTypeFieldPerm || fpTypeFieldPerm.isEmpty()) {
						return;
					}
					for (String fieldName : delFieldPermList) {
						fpTypeFieldPerm.remove(fieldName);
					}
					// Empty maps are pruned from the bottom up: first the detail map, then the
					// node, so a node with no field permissions leaves no entry.
					if (CollectionUtils.isEmpty(fpTypeFieldPerm)) {
						nodeFieldPerm.remove("pgcache_fieldpermdetail");
					}
					if (CollectionUtils.isEmpty(nodeFieldPerm)) {
						curDimFieldPerm.remove(fieldPermClickNode);
					}
					// 标记字段权限被修改的维度
					changeFieldPermDimSet.add(sourceKey);
					dimDataChangeSet.add(sourceKey);
					// The change sets are stored in the page cache and the dimension's JSON is
					// written back. Only then is the whole map handed back to assignPermCacheUtil.
					// Skipping the final put would leave the cache unchanged.
					pageCache.put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
					pageCache.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
					curFieldPerm.put(sourceKey, SerializationUtils.toJsonString(curDimFieldPerm));
					assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
					// datachangeflag marks the form as having unsaved permission changes.
					this.getModel().setValue("datachangeflag", true);
				}

			} else if ("deleteentry_fps".equals(operateKey)) {
				fpsDelEntryAfterDoOper("delFps", "pgcache_fps", option);
			} else if ("deleteentry_fps_sensitive".equals(operateKey)) {
				fpsDelEntryAfterDoOper("delFpsSensitive", "pgcache_fpssensitive", option);
			} else if ("deleteentry_datarule".equals(operateKey)) {
				drDelEntryAfterDoOper("delDataRule", "pgcache_datarule", option);
			} else if ("deleteentry_bddatarule".equals(operateKey)) {
				drDelEntryAfterDoOper("delBdDataRule", "pgcache_bddatarule", option);
			} else if ("donothing_choosefield".equals(operateKey)) {
				showFieldForm("fieldperm_entry");
			} else if ("newentry_bddatarule".equals(operateKey)) {
				showFieldForm("bddatarule_entry");
			}else if ("newentry_datarule".equals(operateKey)) {
				EntryGrid eg = this.getControl("datarule_entry");
				int[] selectRows = eg.getSelectRows();
				// Uses the first selected row of the data rule grid, so at least one row must be
				// selected here.
				this.getView().setEnable(false, selectRows[0], "datarule");
			} else if ("newentry_fps_sensitive".equals(operateKey)) {
				showFieldForm("entryentity_fps_sensitive");
			} else if ("newentry_fps".equals(operateKey)) {
				showFieldForm("entryentity_fps");
			}
		}
	}

	/**
	 * Removes the deleted property keys from the cached data rules of the current dimension and
	 * node. It also clears matching error entries and marks the dimension as changed.
	 */
	private void drDelEntryAfterDoOper(String delDrPgCacheKey, String pgcacheDrKey, OperateOption option) {
		if (!option.containsVariable(delDrPgCacheKey)) {
			return;
		}
		String delBdDataRule = option.getVariableValue(delDrPgCacheKey);
		if (StringUtils.isNotEmpty(delBdDataRule)) {
			List<String> delBdPropKeyList = (List<String>) SerializationUtils.fromJsonString(delBdDataRule,
					List.class);
			IPageCache pageCache = this.getPageCache();
			String sourceKey = pageCache.get("lastEntryRowClick");
			String dataRuleClickNode = pageCache.get("lastClickDataRuleNode");
			Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
			Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
			Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
			Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil
					.getDataRuleSettingErrorMap();

			Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
			Map<String, Map<String, Map<String, String>>> dimCurDataRule = (Map<String, Map<String, Map<String, String>>>) SerializationUtils
					.fromJsonString(curDataRule.get(sourceKey), Map.class);
			// computeIfAbsent lets the removal run even when the node had nothing cached yet. The
			// empty maps it creates are serialized back with the dimension.
			Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(dataRuleClickNode,
					k -> new HashMap(16));
			Map<String, String> dataRuleSetting = nodeDataRule.computeIfAbsent(pgcacheDrKey, k -> new HashMap(16));

			boolean hasDataRuleError = false;
			Map<String, Map<String, String>> curDimDataRuleError = dataRuleSettingErrorMap.get(sourceKey);
			Map<String, String> curNodeError = null;
			if (!CollectionUtils.isEmpty(curDimDataRuleError)) {
				curNodeError = curDimDataRuleError.get(pgcacheDrKey);
				if (!CollectionUtils.isEmpty(curNodeError)) {
					hasDataRuleError = true;
				}
			}

			for (String propKey : delBdPropKeyList) {
				dataRuleSetting.remove(propKey);
				if (hasDataRuleError) {
					// 删除数据规则异常
					curNodeError.remove(dataRuleClickNode + "|" + propKey);
				}
			}

			// 标记数据规则被修改的维度
			changeDataRuleDimSet.add(sourceKey);
			dimDataChangeSet.add(sourceKey);

			Map<String, String> newCacheData = new HashMap(16);
			newCacheData.put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
			newCacheData.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
			newCacheData.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));

			pageCache.put(newCacheData);
			curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
			assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
			this.getModel().setValue("datachangeflag", true);
		}
	}

	// 删除字段方案条目后更新缓存
	private void fpsDelEntryAfterDoOper(String delFpsPgCacheKey, String pgcacheFpsKey, OperateOption option) {
		if (!option.containsVariable(delFpsPgCacheKey)) {
			return;
		}
		String delFps = option.getVariableValue(delFpsPgCacheKey);
		if (StringUtils.isNotEmpty(delFps)) {
			List<String> delFpsList = (List<String>) SerializationUtils.fromJsonString(delFps, List.class);
			IPageCache pageCache = this.getPageCache();
			String sourceKey = pageCache.get("lastEntryRowClick");
			String fpsClickNode = pageCache.get("lastClickFieldPermNode");
			Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
			Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
			Set<String> changeFpsDimSet = assignPermCacheUtil.getChangeFpsDimSet();
			Map<String, Map<String, Map<String, String>>> fpSettingErrorMap = assignPermCacheUtil
					.getFPSettingErrorMap();

			Map<String, String> curFP = assignPermCurInfoMap.get("tree_fieldperm");
			// 当前维度数据
			Map<String, Map<String, Map<String, String>>> dimCurFP = (Map<String, Map<String, Map<String, String>>>) SerializationUtils
					.fromJsonString(curFP.get(sourceKey), Map.class);
			// 当前节点数据
			Map<String, Map<String, String>> nodeFP = dimCurFP.computeIfAbsent(fpsClickNode, k -> new HashMap(16));
			Map<String, String> fpsSetting = nodeFP.computeIfAbsent(pgcacheFpsKey, k -> new HashMap(16));

			boolean hasError = false;
			Map<String, Map<String, String>> curDimFpsError = fpSettingErrorMap.get(sourceKey);
			Map<String, String> curNodeError = null;
			if (!CollectionUtils.isEmpty(curDimFpsError)) {
				curNodeError = curDimFpsError.get(pgcacheFpsKey);
				if (!CollectionUtils.isEmpty(curNodeError)) {
					hasError = true;
				}
			}
			for (String delFpsId : delFpsList) {
				fpsSetting.remove(delFpsId);
				if (hasError) {
					// 删除字段方案时需删除对应异常
					curNodeError.remove(fpsClickNode);
				}
			}

			// 标记字段方案被修改的维度
			changeFpsDimSet.add(sourceKey);
			dimDataChangeSet.add(sourceKey);
			Map<String, String> newCacheData = new HashMap(16);
			newCacheData.put("fpSettingErrorMap", SerializationUtils.toJsonString(fpSettingErrorMap));
			newCacheData.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
			newCacheData.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
			pageCache.put(newCacheData);
			curFP.put(sourceKey, SerializationUtils.toJsonString(dimCurFP));
			assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
			this.getModel().setValue("datachangeflag", true);
		}
	}

}
