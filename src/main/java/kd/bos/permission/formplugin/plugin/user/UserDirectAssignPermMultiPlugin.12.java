package kd.bos.permission.formplugin.plugin.user;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import joptsimple.internal.Strings;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Form plugin for assigning permissions directly to one user across several dimensions. Pending
 * edits are kept in the page cache as JSON strings keyed by the dimension key "dimType|dimId",
 * which is taken from the last clicked entry row.
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin
		implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener,
		BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {

	private FuncPermTreeUtil funcPermTreeUtil;
	private AssignPermCacheUtil assignPermCacheUtil;

	/**
	 * Handles every edited field on the form. Each branch reads the cached JSON, changes it, and
	 * writes it back. The page cache holds only strings, so edits to a deserialized map are lost
	 * unless it is serialized and put again.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// A branch that rolls a value back sets "skip" first. Its own setValue then fires this
		// handler again, and that second call must return at once instead of being processed as a
		// user edit. The flag is removed here, so it covers exactly one event.
		if (this.getPageCache().get("skip") != null) {
			this.getPageCache().remove("skip");
			return;
		}
		String propName = e.getProperty().getName();
		// Only the first entry of the change set is read, so each edit is treated as a single-row
		// change.
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();

		// Expected form is "dimType|dimId". Branches that split it require both parts; the
		// tree-toggle branches return early when it is empty.
		String sourceKey = this.getPageCache().get("lastEntryRowClick");
		if ("includesuborg".equals(propName)) {// 包括下级
			boolean setCancel = checkAdminChargeOrg(
					ResManager.loadKDString("设置包含下级", "UserDirectAssignPermMultiPlugin_29", "bos-permission-formplugin"));
			if (setCancel) {
				// The flag is set before the rollback so the reentrant event caused by setValue is
				// ignored.
				this.getPageCache().put("skip", "true");
				this.getModel().setValue("includesuborg", oldValue, rowIndex);
				return;
			}
			Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();

			boolean includeSub = (Boolean) newValue;
			@SuppressWarnings("unchecked")
			Map<String, Map<String, String>> dimAssignInfo = SerializationUtils
					.fromJsonString(getPageCache().get("pgcache_user_assign_dim_info"), Map.class);// 分配维度信息

			String[] dimInfo = sourceKey.split("\\|");
			// 当前维度
			Map<String, String> curDimTypeAssignInfo = dimAssignInfo.get(dimInfo[0]);
			String dimId = dimInfo[1];
			// The per-dimension info is comma-separated. Slot 1 holds the include-sub state as "1"
			// or "0". Slot 2 flips on every change, so it is "0" again after an even number of
			// toggles. For example, "x,0,0" becomes "x,1,1" when checked and returns to "x,0,0"
			// when unchecked.
			String[] permInfoArr = curDimTypeAssignInfo.get(dimId).split(",");
			// 是否包含下级
			if (includeSub) {
				permInfoArr[1] = "1";
			} else {
				permInfoArr[1] = "0";
			}
			String includeSubChange = permInfoArr[2];
			if ("0".equals(includeSubChange)) {
				permInfoArr[2] = "1";
			} else {
				permInfoArr[2] = "0";
			}
			curDimTypeAssignInfo.put(dimId, String.join(",", permInfoArr));
			getPageCache().put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(dimAssignInfo));

			dimDataChangeSet.add(sourceKey);
			this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
			// Sets the page-level changed marker. Every branch that records an edit ends by
			// setting it.
			this.getModel().setValue("datachangeflag", true);
		} else if ("fieldperm_not_allow_query".equals(propName)) {// 不允许查看字段
			EntryGrid eg = this.getControl("fieldperm_entry");
			int[] selectRows = eg.getSelectRows();

			boolean setCancel = checkAdminChargeOrg(
					ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30", "bos-permission-formplugin"));
			if (setCancel) {
				this.getPageCache().put("skip", "true");
				// The rollback targets the first selected grid row rather than the change-set row.
				this.getModel().setValue("fieldperm_not_allow_query", oldValue, selectRows[0]);
				return;
			}
			// When the form is opened for the special user, the per-app ownership check below is
			// skipped.
			String showFormSpecial = (String) this.getView().getFormShowParameter()
					.getCustomParam("FormShowParam_ShowForSpecialUser");
			if (!"true".equals(showFormSpecial)) {
				// 当前用户管理的应用
				List<String> adminChargeApps = AdminPermCache.getAdminChargeApps(RequestContext.get().getCurrUserId(),
						null);
				// An empty list of managed apps skips the app check entirely. Only admins who are
				// limited to certain apps are stopped here.
				if (!adminChargeApps.isEmpty()) {// 拥有管理应用
					String nodeId = this.getPageCache().get("lastClickFieldPermNode");

					// 对应的应用编码
					String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
					String appId = nodeInfoArr[0];
					Set<String> appNotInCharge = new HashSet<>(1);
					if (!adminChargeApps.contains(appId)) {
						appNotInCharge.add(appId);
					}
					String notInChargeAppMes = PermFormCommonUtil.getNotInChargeAppMes(false, appNotInCharge,
							ResManager.loadKDString("修改", "AssignPermPlugin_2", "bos-permission-formplugin"));
					if (StringUtils.isNotEmpty(notInChargeAppMes)) {
						this.getView().showErrorNotification(notInChargeAppMes);
						this.getPageCache().put("skip", "true");
						this.getModel().setValue("fieldperm_not_allow_query", oldValue, selectRows[0]);
						return;
					}
				}
			}
			Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();// 用户分配信息
			Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
			Set<String> changeFieldPermDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();

			Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");// 当前用户权限
			Map<String, Map<String, Map<String, String>>> dimCurFieldPerm = SerializationUtils
					.fromJsonString(curFieldPerm.get(sourceKey), Map.class);
			String nodeId = this.getPageCache().get("lastClickFieldPermNode");
			// Creates the node entry and its detail map on the first edit, so a node with no
			// earlier field settings can still be written.
			Map<String, Map<String, String>> nodeFieldPerm = dimCurFieldPerm.computeIfAbsent(nodeId,
					k -> new LinkedHashMap<>(16));
			Map<String, String> fpTypeFieldPerm = nodeFieldPerm.computeIfAbsent("pgcache_fieldpermdetail",
					k -> new LinkedHashMap<>(16));

			// 字段编码
			String fieldName = (String) this.getModel().getValue("fieldperm_fieldnum", selectRows[0]);
			// 新的控制模式
			boolean notAllowQuery = (Boolean) newValue;
			// "10" means the field may not be queried; "20" means it may.
			String controlMode = notAllowQuery ? "10" : "20";
			// 旧的字段权限
			String old = fpTypeFieldPerm.get(fieldName);
			if (StringUtils.isEmpty(old)) {
				String fieldpermid = getFieldpermid(fpTypeFieldPerm);
				// New entries have the form "field|mode|fieldpermid", for example "name|10|<id>".
				fpTypeFieldPerm.put(fieldName, fieldName + "|" + controlMode + "|" + fieldpermid);
			} else {
				// 更新旧的权限
				String[] split = old.split("\\|", 3);
				if (null == split || !Objects.equals(3, split.length)) {
					return;
				}
				split[1] = controlMode;
				fpTypeFieldPerm.put(fieldName, Strings.join(split, "|"));

			}

			// This runs whichever way the query flag was changed.
			this.getModel().setValue("fieldperm_not_allow_edit", true, selectRows[0]);
			changeFieldPermDimSet.add(sourceKey);
			this.getPageCache().put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));

			dimDataChangeSet.add(sourceKey);
			this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
			curFieldPerm.put(sourceKey, SerializationUtils.toJsonString(dimCurFieldPerm));
			assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);

			this.getModel().setValue("datachangeflag", true);
		} else if ("fps".equals(propName)) {
			propertyChangeFP(newValue, oldValue, sourceKey, "pgcache_fps", "fps", rowIndex);
		} else if ("fps_sensitive".equals(propName)) {
			// 敏感权限变化
			propertyChangeFP(newValue, oldValue, sourceKey, "pgcache_fpssensitive", "fps_sensitive", rowIndex);
		} else if ("permitem".equals(propName)) {
			DynamicObject newPermItem = (DynamicObject) newValue;
			DynamicObject oldPermItem = (DynamicObject) oldValue;
			EntryGrid eg = this.getControl("datarule_entry");
			int[] selectRows = eg.getSelectRows();

			boolean setCancel = checkAdminChargeOrg(
					ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30", "bos-permission-formplugin"));
			if (setCancel) {
				this.getPageCache().put("skip", "true");
				this.getModel().setValue("permitem", oldValue, selectRows[0]);
				return;
			}
			if (newPermItem != null) {
				String nodeId = this.getPageCache().get("lastClickDataRuleNode");
				String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
				String entityNum = nodeInfoArr[1];
				Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();// 用户分配信息
				Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
				Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
				Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil
						.getDataRuleSettingErrorMap();

				Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");// 当前用户权限
				String dimSetting = curDataRule.get(sourceKey);
				Map<String, Map<String, Map<String, String>>> dimCurDataRule;
				// A dimension with no data-rule settings yet starts from an empty map instead of a
				// parse.
				if (StringUtils.isNotEmpty(dimSetting)) {
					dimCurDataRule = SerializationUtils.fromJsonString(dimSetting, Map.class);
				} else {
					dimCurDataRule = new HashMap<>(16);
				}
				Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(nodeId,
						k -> new HashMap<>(16));
				Map<String, String> dataRuleDetail = nodeDataRule.computeIfAbsent("pgcache_datarule",
						k -> new HashMap<>(16));
				boolean changeData = false;
				// 新的 权限项
				String newPermItemId = newPermItem.getString("id");
				String oldPermItemId = null;
				if (oldPermItem != null) {
					oldPermItemId = oldPermItem.getString("id");
					// The previous item's rule is dropped so that only the new item carries a rule
					// for this row.
					dataRuleDetail.remove(oldPermItemId);
					changeData = true;
				}
				// 判断当前授权是否为空
				DynamicObject dataRule = (DynamicObject) this.getModel().getValue("datarule", rowIndex);
				if (dataRule != null) {// 数据规则不为空
					Long dataRuleId = dataRule.getLong("id");
					dataRuleDetail.put(newPermItemId, String.valueOf(dataRuleId));
					changeData = true;

				} else {// 数据规则为空
					// Four spaces are stored as the rule value when an item has no rule yet. The
					// item is also recorded in the error map under "nodeId|permItemId". Choosing a
					// rule later (the datarule branch) removes it from the map again.
					dataRuleDetail.put(newPermItemId, "    ");
					String[] selectedDimInfo = getSelectedDimInfo();
					Map<String, Map<String, String>> oldSourceMap = dataRuleSettingErrorMap.get(sourceKey);
					if (!CollectionUtils.isEmpty(oldSourceMap) && oldPermItemId != null) {
						Map<String, String> oldDataMap = oldSourceMap.get("pgcache_datarule");
						if (!CollectionUtils.isEmpty(oldDataMap)) {
							// The error entry for the replaced item is cleared so that it is not
							// reported after the item is gone.
							oldDataMap.remove(nodeId + "|" + oldPermItemId);
						}
					}

					// 记录未设置数据规则的权限项
					String info = selectedDimInfo[1] + "|" + selectedDimInfo[0] + "|" + entityNum + "|" + newPermItemId;
					dataRuleSettingErrorMap.computeIfAbsent(sourceKey, k -> new HashMap<>(16))
							.computeIfAbsent("pgcache_datarule", l -> new HashMap<>(16))
							.put(nodeId + "|" + newPermItemId, info);
					this.getPageCache().put("dataRuleSettingErrorMap",
							SerializationUtils.toJsonString(dataRuleSettingErrorMap));

				}
				// This stays false when a fresh row gets an item but no rule. In that case the
				// placeholder is still written to the cache, but the dimension is not added to the
				// change sets.
				if (changeData) {
					changeDataRuleDimSet.add(sourceKey);
					this.getPageCache().put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
					dimDataChangeSet.add(sourceKey);
					this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
					this.getModel().setValue("datachangeflag", true);
				}
				curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
				assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
				// The rule cell is enabled only after an item has been chosen.
				this.getView().setEnable(Boolean.TRUE, selectRows[0], new String[] { "datarule" });
			} else {
				if (oldPermItem != null) {
					String oldPermItemId = oldPermItem.getString("id");
					// An item that has been set cannot be cleared; the old id is written back. No
					// skip flag is set, so that write is handled here as an ordinary change.
					this.getModel().setValue("permitem", oldPermItemId, rowIndex);
				}
			}
		} else if ("datarule".equals(propName)) {
			DynamicObject newDataRule = (DynamicObject) newValue;
			DynamicObject oldDataRule = (DynamicObject) oldValue;
			boolean setCancel = checkAdminChargeOrg(
					ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30", "bos-permission-formplugin"));
			if (setCancel) {
				this.getPageCache().put("skip", "true");
				this.getModel().setValue("datarule", oldValue, rowIndex);
				return;
			}
			DynamicObject permItem = (DynamicObject) this.getModel().getValue("permitem", rowIndex);
			// A rule is recorded only when the row already has a permission item. Clearing the
			// rule on such a row restores the old rule.
			if (newDataRule != null && permItem != null) {
				String nodeId = this.getPageCache().get("lastClickDataRuleNode");
				Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();// 用户分配信息
				Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
				Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
				Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil
						.getDataRuleSettingErrorMap();

				Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");// 当前用户权限
				String dimSetting = curDataRule.get(sourceKey);
				Map<String, Map<String, Map<String, String>>> dimCurDataRule;
				if (StringUtils.isNotEmpty(dimSetting)) {
					dimCurDataRule = SerializationUtils.fromJsonString(dimSetting, Map.class);
				} else {
					dimCurDataRule = new HashMap<>(16);
				}
				Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(nodeId,
						k -> new HashMap<>(16));
				Map<String, String> dataRuleDetail = nodeDataRule.computeIfAbsent("pgcache_datarule",
						k -> new HashMap<>(16));
				// 新的数据规则ID
				Long dataRuleId = newDataRule.getLong("id");
				// 权限项ID
				String permItemId = permItem.getString("id");
				dataRuleDetail.put(permItemId, String.valueOf(dataRuleId));

				Map<String, Map<String, String>> curDimDataRuleError = dataRuleSettingErrorMap.get(sourceKey);
				if (!CollectionUtils.isEmpty(curDimDataRuleError)) {
					Map<String, String> curNodeError = curDimDataRuleError.get("pgcache_datarule");
					if (!CollectionUtils.isEmpty(curNodeError)) {
						// Picking a rule fixes the "no rule" error that was recorded for this node
						// and item.
						curNodeError.remove(nodeId + "|" + permItemId);
						this.getPageCache().put("dataRuleSettingErrorMap",
								SerializationUtils.toJsonString(dataRuleSettingErrorMap));
					}
				}

				changeDataRuleDimSet.add(sourceKey);
				this.getPageCache().put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
				dimDataChangeSet.add(sourceKey);
				this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
				curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
				assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
				this.getModel().setValue("datachangeflag", true);
			} else {
				if (permItem != null && oldDataRule != null) {
					Long dataRuleId = oldDataRule.getLong("id");
					this.getModel().setValue("datarule", dataRuleId, rowIndex);
				}
			}

		} else if ("bddatarule".equals(propName)) {
			DynamicObject newBdDataRule = (DynamicObject) newValue;
			DynamicObject oldBdDataRule = (DynamicObject) oldValue;
			boolean setCancel = checkAdminChargeOrg(
					ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30", "bos-permission-formplugin"));
			if (setCancel) {
				this.getPageCache().put("skip", "true");
				this.getModel().setValue("bddatarule", oldValue, rowIndex);
				return;
			}
			if (newBdDataRule != null) {
				String nodeId = this.getPageCache().get("lastClickDataRuleNode");
				Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();// 用户分配信息
				Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
				Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
				Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil
						.getDataRuleSettingErrorMap();
				Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");// 当前用户权限
				String dimSetting = curDataRule.get(sourceKey);
				Map<String, Map<String, Map<String, String>>> dimCurDataRule;
				if (StringUtils.isNotEmpty(dimSetting)) {
					dimCurDataRule = SerializationUtils.fromJsonString(dimSetting, Map.class);
				} else {
					dimCurDataRule = new HashMap<>(16);
				}
				Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(nodeId,
						k -> new HashMap<>(16));
				Map<String, String> bdDataRuleDetail = nodeDataRule.computeIfAbsent("pgcache_bddatarule",
						k -> new HashMap<>(16));

				// 新的数据规则ID
				Long bdDataRuleId = newBdDataRule.getLong("id");
				// 权限属性
				String propKey = (String) this.getModel().getValue("bdpropkey", rowIndex);
				// 基础资料
				String entityNum = ((DynamicObject) this.getModel().getValue("bdentity", rowIndex)).getString("number");

				// When the property key is missing or the rule id is 0, nothing is marked or
				// saved. The empty maps created above are discarded because the cache is written
				// only inside this block.
				if (propKey != null && bdDataRuleId != 0) {
					// Stored as "propKey|entityNum|ruleId", for example "org|bd_org|123".
					bdDataRuleDetail.put(propKey, propKey + "|" + entityNum + "|" + bdDataRuleId);
					Map<String, Map<String, String>> curDimDataRuleError = dataRuleSettingErrorMap.get(sourceKey);
					if (!CollectionUtils.isEmpty(curDimDataRuleError)) {
						Map<String, String> curNodeError = curDimDataRuleError.get("pgcache_bddatarule");
						if (!CollectionUtils.isEmpty(curNodeError)) {
							curNodeError.remove(nodeId + "|" + propKey);
							this.getPageCache().put("dataRuleSettingErrorMap",
									SerializationUtils.toJsonString(dataRuleSettingErrorMap));
						}
					}
					changeDataRuleDimSet.add(sourceKey);
					this.getPageCache().put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
					dimDataChangeSet.add(sourceKey);
					this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
					curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
					assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
					this.getModel().setValue("datachangeflag", true);

				}
			} else {
				if (oldBdDataRule != null) {
					String oldBdDataRuleId = oldBdDataRule.getString("id");
					this.getModel().setValue("bddatarule", oldBdDataRuleId, rowIndex);
				}
			}
		} else if ("shownum".equals(propName)) {
			if (StringUtils.isEmpty(sourceKey)) {
				return;
			}
			String dimType = (String) this.getModel().getValue("dimtype");
			boolean showNum = (Boolean) this.getModel().getValue("shownum");
			@SuppressWarnings("unchecked")
			Map<String, Map<String, List<String>>> dataResource = SerializationUtils
					.fromJsonString(this.getPageCache().getBigObject(dimType), Map.class);
			TreeView tv = this.getControl("tree_allfunctionperm");
			// The function tree is rebuilt from scratch so nodes reflect the new show-number
			// setting. The root is then cached for later lookups.
			tv.deleteAllNodes();
			TreeNode rootNode = ConstantsHelper.getTreeRootNode(true, ConstantsHelper.getFuncPerm());
			rootNode.setIsOpened(true);
			tv.addNode(rootNode);
			funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
			this.getPageCache().putBigObject("tree_allfunctionperm", SerializationUtils.toJsonString(rootNode));
			String batchAssignFlag = this.getPageCache().get("batchAssignFlag");
			Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
			Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");
			// On the batch page, function permissions live under the "batchAssign" key instead of
			// the dimension key.
			if (StringUtils.isNotEmpty(batchAssignFlag)) {// 是否是批量分配页面
				String beanStr = curFuncPerm.get("batchAssign");
				List<String> infos = null;
				if (StringUtils.isNotEmpty(beanStr)) {
					infos = SerializationUtils.fromJsonStringToList(beanStr, String.class);
				}
				buildFuncPermRightTree("batchAssign", infos);
			} else {
				String[] arr = sourceKey.split("\\|");
				// The second part of the dimension key must parse as a Long.
				initFuncPermRightTree(null, assignPermCurInfoMap, arr[0], Long.valueOf(arr[1]));
			}

		} else if ("fieldpermsetup".equals(propName)) {
			String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
			if (StringUtils.isNotEmpty(flagBatchAssign)) {// 是否是批量分配
				return;
			}
			// The remembered node is cleared because the tree under it is about to be replaced.
			this.getPageCache().remove("lastClickFieldPermNode");
			String lastClickPermTab = this.getPageCache().get("lastClickPermTab");
			if (!"tab_perm_fieldperm".equals(lastClickPermTab)) {
				return;
			}
			if (StringUtils.isEmpty(sourceKey)) {
				return;
			}
			boolean showSetup = (Boolean) newValue;
			if (showSetup) {
				// The detail grids are emptied so that they do not show data from a node that may
				// no longer be in the tree.
				getModel().deleteEntryData("entryentity_fps_sensitive");
				getModel().deleteEntryData("entryentity_fps");
				getModel().deleteEntryData("fieldperm_entry");
				getView().setVisible(false, "tab_fieldperm");
				List<String> nodes = new ArrayList<>(50);
				Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
				Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");
				String dimCurFuncPermStr = curFuncPerm.get(sourceKey);
				if (StringUtils.isEmpty(dimCurFuncPermStr)) {
					// An empty tree is still built so that nodes from the previous view are
					// removed.
					rebuildTree("tree_fieldperm", nodes, false);
					return;
				}
				List<String> permDetailInfos = SerializationUtils.fromJsonStringToList(dimCurFuncPermStr, String.class);
				if (CollectionUtils.isEmpty(permDetailInfos)) {
					rebuildTree("tree_fieldperm", nodes, false);
					return;
				}
				Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
				String curDimFieldPermStr = curFieldPerm.get(sourceKey);
				if (StringUtils.isNotEmpty(curDimFieldPermStr)) {
					Set<String> setupNodes = new HashSet<>(8);
					Map<String, Map<String, Map<String, String>>> curDimFieldPerm = SerializationUtils
							.fromJsonString(curDimFieldPermStr, Map.class);
					for (Map.Entry<String, Map<String, Map<String, String>>> fielPermDetail : curDimFieldPerm.entrySet()) {
						Map<String, Map<String, String>> value = fielPermDetail.getValue();
						if (CollectionUtils.isEmpty(value)) {
							continue;
						}
						Map<String, String> pgcache_fpssensitive_map = value.get("pgcache_fpssensitive");
						Map<String, String> pgcache_fps_map = value.get("pgcache_fps");
						Map<String, String> pgcache_detail_map = value.get("pgcache_fieldpermdetail");
						if (CollectionUtils.isEmpty(pgcache_fpssensitive_map)
								&& CollectionUtils.isEmpty(pgcache_fps_map)
								&& CollectionUtils.isEmpty(pgcache_detail_map)) {
							continue;
						}
						// Only nodes that have at least one non-empty field-permission map count
						// as set up.
						setupNodes.add(fielPermDetail.getKey());
					}
					if (!CollectionUtils.isEmpty(setupNodes)) {
						for (String setupNode : setupNodes) {
							for (String permDetailInfo : permDetailInfos) {
								// Detail strings are separated by four spaces. Slot 5 is the app
								// id and slot 6 the entity number, which form the node key
								// "entity#<entity>@<app>", for example "entity#e1@a1".
								String[] arr = permDetailInfo.split("    ");
								String appId = arr[5];
								String entityNum = arr[6];
								String entityKey = "entity#" + entityNum + "@" + appId;
								if (entityKey.equals(setupNode)) {
									nodes.add(permDetailInfo);
									// Each set-up node adds at most one matching detail.
									break;
								}
							}
						}
					}
				}
				rebuildTree("tree_fieldperm", nodes, false);
				Search fieldPermSearch = getControl("fieldpermsearchap");
				// The search text and search mode are cleared together, so unchecking later
				// rebuilds the full tree.
				fieldPermSearch.setSearchKey("");
				getPageCache().removeBigObject("fieldPermTreeSearchMode");
			} else {
				// While a search is active, unchecking keeps the filtered tree instead of
				// reloading everything.
				String fieldPermSearchMode = getPageCache().getBigObject("fieldPermTreeSearchMode");
				if (StringUtils.isNotEmpty(fieldPermSearchMode)) {
					return;
				}
				String[] arr = sourceKey.split("\\|");
				initFieldPermTree(arr[0], Long.valueOf(arr[1]));
			}
		} else if ("datapermsetup".equals(propName)) {
			String flagBatchAssign = getPageCache().get("batchAssignFlag");
			if (StringUtils.isNotEmpty(flagBatchAssign)) {// 是否是批量页面
				return;
			}
			String lastClickPermTab = this.getPageCache().get("lastClickPermTab");
			if (!"tab_perm_dataperm".equals(lastClickPermTab)) {
				return;
			}
			if (StringUtils.isEmpty(sourceKey)) {
				return;
			}
			Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
			assert assignPermCurInfoMap != null;
			// The data-permission cache is brought up to date before the tree is rebuilt from it.
			needUpdateDataPermPageCache(sourceKey, assignPermCurInfoMap);
			getPageCache().remove("lastClickDataPermNode");
			boolean showSetup = (Boolean) newValue;
			if (showSetup) {
				clearDataPermFilterGrid();
				getView().setVisible(false, "filtergrid_dataperm");
				Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");
				String dimCurFuncPermStr = curFuncPerm.get(sourceKey);
				List<String> nodes = new ArrayList<>(50);
				if (StringUtils.isEmpty(dimCurFuncPermStr)) {
					rebuildTree("tree_dataperm", nodes, false);
					return;
				}
				List<String> permDetailInfos = SerializationUtils.fromJsonStringToList(dimCurFuncPermStr, String.class);
				if (CollectionUtils.isEmpty(permDetailInfos)) {
					rebuildTree("tree_dataperm", nodes, false);
					return;
				}
				Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
				String curDimDataPermStr = curDataPerm.get(sourceKey);
				if (StringUtils.isNotEmpty(curDimDataPermStr)) {
					@SuppressWarnings("unchecked")
					Map<String, String> dataPermDetail = SerializationUtils
							.fromJsonString(curDimDataPermStr, Map.class);
					// For data permissions, every key in the map counts as set up, even when its
					// value is empty.
					Set<String> setupNodes = dataPermDetail.keySet();
					if (!CollectionUtils.isEmpty(setupNodes)) {
						for (String setupNode : setupNodes) {
							for (String permDetailInfo : permDetailInfos) {
								String[] arr = permDetailInfo.split("    ");
								String appId = arr[5];
								String entityNum = arr[6];
								String entityKey = "entity#" + entityNum + "@" + appId;
								if (entityKey.equals(setupNode)) {
									nodes.add(permDetailInfo);
									break;
								}
							}
						}
					}
				}
				rebuildTree("tree_dataperm", nodes, false);
				Search dataPermSearch = getControl("datapermsearchap");
				dataPermSearch.setSearchKey("");
				getPageCache().removeBigObject("dataPermTreeSearchMode");
			} else {
				String fieldPermSearchMode = getPageCache().getBigObject("dataPermTreeSearchMode");
				if (StringUtils.isNotEmpty(fieldPermSearchMode)) {
					return;
				}
				String[] arr = sourceKey.split("\\|");
				initDataPermTree(arr[0], Long.valueOf(arr[1]));
			}
		} else if ("datarulesetup".equals(propName)) {
			String flagBatchAssign = getPageCache().get("batchAssignFlag");
			if (StringUtils.isNotEmpty(flagBatchAssign)) {// 是否是批量页面
				return;
			}
			getPageCache().remove("lastClickDataRuleNode");
			String lastClickPermTab = this.getPageCache().get("lastClickPermTab");
			if (!"tab_perm_datarule".equals(lastClickPermTab)) {
				return;
			}
			if (StringUtils.isEmpty(sourceKey)) {
				return;
			}
			boolean showSetup = (Boolean) newValue;
			if (showSetup) {
				getModel().deleteEntryData("datarule_entry");
				getModel().deleteEntryData("bddatarule_entry");
				getView().setVisible(false, "tab_datarule");
				// Matching here runs over all permission nodes, not only the user's assigned
				// function permissions.
				Map<String, String> allPermNodeInfoMap = funcPermTreeUtil.getAllPermNodeInfoMap();
				List<String> nodes = new ArrayList<>(50);
				Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
				Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
				String curDimDataPermStr = curDataRule.get(sourceKey);
				if (StringUtils.isNotEmpty(curDimDataPermStr)) {
					Set<String> setupNodes = new HashSet<>(8);
					Map<String, Map<String, Map<String, String>>> dataPermDetailMap = SerializationUtils
							.fromJsonString(curDimDataPermStr, Map.class);
					for (Map.Entry<String, Map<String, Map<String, String>>> dataPermDetail : dataPermDetailMap
							.entrySet()) {
						Map<String, Map<String, String>> value = dataPermDetail.getValue();
						if (CollectionUtils.isEmpty(value)) {
							continue;
						}
						Map<String, String> pgcache_datarule_map = value.get("pgcache_datarule");
						Map<String, String> pgcache_bddatarule_map = value.get("pgcache_bddatarule");
						if (CollectionUtils.isEmpty(pgcache_datarule_map)
								&& CollectionUtils.isEmpty(pgcache_bddatarule_map)) {
							continue;
						}
						setupNodes.add(dataPermDetail.getKey());
					}
					if (!CollectionUtils.isEmpty(setupNodes)) {
						Collection<String> values = allPermNodeInfoMap.values();
						for (String value : values) {
							String[] arr = value.split("    ");
							String appId = arr[5];
							String entityNum = arr[6];
							String entityKey = "entity#" + entityNum + "@" + appId;
							// Removing a key on its first match prevents duplicates, and the loop
							// stops as soon as every set-up node has been found.
							if (setupNodes.remove(entityKey)) {
								nodes.add(value);
								if (setupNodes.isEmpty()) {
									break;
								}
							}
						}
					}
				}
				rebuildTree("tree_datarule", nodes, false);
				Search dataRuleSearch = getControl("datarulesearchap");
				dataRuleSearch.setSearchKey("");
				getPageCache().removeBigObject("dataRuleTreeSearchMode");
			} else {
				String fieldPermSearchMode = getPageCache().getBigObject("dataRuleTreeSearchMode");
				if (StringUtils.isNotEmpty(fieldPermSearchMode)) {
					return;
				}
				String[] arr = sourceKey.split("\\|");
				initDataRuleTree(arr[0], Long.valueOf(arr[1]));
			}
		} else if ("user".equals(propName)) {
			// 原值为空时不处理
			if (oldValue == null) {
				// A null old value belongs to the first fill of the field, not a user switch.
				return;
			}
			// 如果用户为空，设置其为原始值，并清除脏状态
			if (newValue == null) {
				this.getModel().setValue(propName, oldValue);
				// Restoring the user must not leave the page marked as changed.
				this.getModel().setDataChanged(false);
			} else {
				Long newUserId = ((DynamicObject) newValue).getLong("id");
				// 取出展示参数
				FormShowParameter param = this.getView().getFormShowParameter();
				// 取出原始的pageId
				String pageId = this.getView().getPageId();
				// The page id is "|"-separated with the user id in slot 2. Swapping that slot
				// gives the id the page would have for the new user, so an already open page for
				// that user can be found.
				String[] pageIdSplit = pageId.split("\\|");
				String oldUserId = pageIdSplit[2];
				// 替换成新选择的userId，组成新的pageId
				pageIdSplit[2] = String.valueOf(newUserId);
				String newPageId = String.join("|", pageIdSplit);
				IFormView newFv = this.getView().getViewNoPlugin(newPageId);
				if (newFv != null) {
					// 如果已打开界面中能找到id对应的页面，激活它，并关闭自己
					this.getModel().setDataChanged(false);
					this.getView().close();
					newFv.activate();
					this.getView().sendFormAction(newFv);
				} else {
					// 否则在原界面中打开新选择的用户
					param.getOpenStyle().setShowType(ShowType.InCurrentForm);
					param.setPageId(newPageId);
					// 注册互斥，注意，先释放原界面中已作互斥的用户，再执行新选择用户的互斥操作
					StringBuilder sbErrorInfo = new StringBuilder();
					// The old user's lock is released only when this page opened in edit status,
					// since only then did it hold the lock.
					if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
						MutexHelper.release("bos_usergroup_user", "directassignmulti", oldUserId);
					}
					// If the new user's lock cannot be taken, the page opens read-only and shows
					// the reason.
					if (MutexHelper.require("bos_usergroup_user", newUserId, "directassignmulti", true, sbErrorInfo)) {
						this.getView().setStatus(OperationStatus.EDIT);
					} else {
						this.getView().setStatus(OperationStatus.VIEW);
						this.getView().showMessage(sbErrorInfo.toString());
					}
					// The new user id is passed to the reopened form.
					param.setCustomParam("paramUserId", String.valueOf(newUserId));
					this.getView().showForm(param);
				}
			}
		}
	}

}
