package kd.bos.permission.formplugin.plugin;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.DataRuleInfoSerializeUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFieldPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Role edit form plugin. Before an operation runs, it checks that the admin manages the selected
 * app, records the rows chosen for deletion, and on save computes the add and delete sets it
 * passes to the operation.
 */
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

	protected boolean hasEnableRoleDataRuleNewModel = false;

	private static Log logger = LogFactory.getLog(RoleEditNewPlugin.class);

	/**
	 * 用来查询这个角色所拥有的数据方案权限
	 */
	@Deprecated
	protected List<String> getDataPermInfoFromDataSetUp(String roleId) {
		// Returns null, not an empty list, when roleId is empty or when no role scheme, scheme row
		// or entity entry is found.
		List<String> tempEntityKeys = new ArrayList<String>();
		if (StringUtils.isEmpty(roleId)) {
			return null;
		}

		StringBuilder sbSelFields = new StringBuilder("datapermid");

		DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", sbSelFields.toString(),
				new QFilter[] { new QFilter("role.id", "=", roleId) });

		if (arrRoleDataPerm == null || arrRoleDataPerm.length == 0 || arrRoleDataPerm[0] == null) {
			return null;
		}

		int arrRoleDataPermSize = arrRoleDataPerm.length;
		List<String> dataPermIds = new ArrayList<String>(arrRoleDataPermSize);
		for (DynamicObject userDataPerm : arrRoleDataPerm) {
			String dataPermId = userDataPerm.getString("datapermid.id");
			dataPermIds.add(dataPermId);
		}

		StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype").append(", ")
				.append("entitytypelist.bizapp");
		// 加载数据方案
		DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm",
				sbSelDataPermFields.toString(), new QFilter[] { new QFilter("id", "in", dataPermIds) });

		if (arrDataPerm == null || arrDataPerm.length == 0 || arrDataPerm[0] == null) {
			return null;
		}

		DynamicObject dataPerm = arrDataPerm[0];
		DynamicObjectCollection dataPermEntry = dataPerm.getDynamicObjectCollection("entitytypelist");

		if (dataPermEntry == null || dataPermEntry.size() == 0) {
			return null;
		}

		for (DynamicObject dataPermEntryRow : dataPermEntry) {
			String tempEntityNum = dataPermEntryRow.getString("entitytype.id");
			String tempAppId = dataPermEntryRow.getString("bizapp.id");
			// Keys take the form entityNum@appId, for example pm_demo@pm.
			String tempEntityKey = tempEntityNum + "@" + tempAppId;
			tempEntityKeys.add(tempEntityKey);
		}

		return tempEntityKeys;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);

		// 操作key
		String opKey = null;
		if (e.getSource() instanceof FormOperate) {
			FormOperate formOperate = (FormOperate) e.getSource();
			opKey = formOperate.getOperateKey();

			// 新增或移除字段权限前，校验当前管理员是否管理所选实体的应用
			String showFormSpecial = (String) this.getView().getFormShowParameter()
					.getCustomParam("FormShowParam_ShowForSpecialUser");
			// The app-scope check is skipped when the form is opened with
			// FormShowParameter_ShowForSpecialUser set to "true".
			if (!"true".equals(showFormSpecial)) {
				// contains("fps") matches newentry_fps, deleteentry_fps and their _sensitive
				// variants.
				if (opKey.contains("fps") || opKey.equals("choosefield") || opKey.equals("deleteentry")) {
					List<String> adminChargeApps = AdminPermCache
							.getAdminChargeApps(RequestContext.get().getCurrUserId(), null);
					// 若可管理应用不为空，则进一步判断应用权限。否则，应用权限为空则表示可以管理全部，无需进一步校验。
					if (!adminChargeApps.isEmpty()) {
						// The first element of the focus info is the app id. A second element is
						// required before the app check applies.
						String[] entityInfo = getFocusEntityInfo("tree_fieldperm");
						if (entityInfo != null && entityInfo.length > 1) {
							String appId = entityInfo[0];
							// The set holds at most the focused app. It is empty when the admin
							// manages that app.
							Set<String> appNotInCharge = new HashSet<String>(1);
							if (!adminChargeApps.contains(appId)) {
								appNotInCharge.add(appId);
							}
							String operationName = null;
							if ("newentry_fps".equals(opKey) || "newentry_fps_sensitive".equals(opKey)
									|| "choosefield".equals(opKey)) {
								operationName = ResManager.loadKDString("新增字段权限", "RoleEditNewPlugin_32",
										"bos-permission-formplugin");
							} else if ("deleteentry_fps_sensitive".equals(opKey) || "deleteentry_fps".equals(opKey)
									|| "deleteentry".equals(opKey)) {
								operationName = ResManager.loadKDString("移除字段权限", "RoleEditNewPlugin_33",
										"bos-permission-formplugin");
							}
							// An operation key containing "fps" that is not listed above gets no
							// name and passes without the app check.
							if (operationName != null) {
								String notInChargeAppMes = PermFormCommonUtil.getNotInChargeAppMes(false,
										appNotInCharge, operationName);
								if (StringUtils.isNotEmpty(notInChargeAppMes)) {
									this.getView().showErrorNotification(notInChargeAppMes);
									e.setCancel(true);
									return;
								}
							}
						}
					}
				}
			}

			// 删除字段权限行：记录选中行的字段编码
			if ("deleteentry".equals(opKey)) {
				EntryGrid eg = this.getControl("list_fieldperm");
				int[] selRows = eg.getSelectRows();
				// With no rows selected, the deletion is cancelled without a message.
				if (selRows == null || selRows.length == 0) {
					e.setCancel(true);
					return;
				}

				int selRowsLength = selRows.length;
				List<String> forDelFields = new ArrayList<String>(selRowsLength);
				for (int i = 0; i < selRowsLength; i++) {
					forDelFields.add((String) this.getModel().getValue("fieldperm_fieldnum", selRows[i]));
				}

				// Field numbers are read now, while the selected rows still exist, and are handed
				// on through the page cache as a JSON list.
				permPageCacheUtil.put("pageCache_temp_delField", SerializationUtils.toJsonString(forDelFields));
			}
			else if (Objects.equals("deleteentry_fps", opKey)) {
				opDelFpsEntry("entryentity_fps", e, "fps", "pageCache_temp_delFps");
			}

			else if (Objects.equals("deleteentry_fps_sensitive", opKey)) {
				opDelFpsEntry("entryentity_fps_sensitive", e, "fps_sensitive", "pageCache_temp_delFps_sensitive");
			}

			// 保存
			else if ("save".equals(opKey)) {
				if (!validateBeforeSave()) {
					e.setCancel(true);
					return;
				}

				// 防止当前配置过程中打开了或者关闭了新规则新模型开关
				String hasEnableRoleDrNewMdlFlag = permPageCacheUtil.get("pageCacheKey_hasEnableRoleDataRuleNewModel");
				// The first save records the switch state in the page cache. Any later save whose
				// field value differs from that record is cancelled.
				if (StringUtils.isEmpty(hasEnableRoleDrNewMdlFlag)) {
					permPageCacheUtil.put("pageCacheKey_hasEnableRoleDataRuleNewModel",
							String.valueOf(hasEnableRoleDataRuleNewModel));
				} else {
					if (!String.valueOf(hasEnableRoleDataRuleNewModel).equals(hasEnableRoleDrNewMdlFlag)) {
						e.setCancel(true);
						e.setCancelMessage(ResManager.loadKDString(
								"当前界面打开时，通用角色新规则新模型开关状态和当前时刻的状态不一致，请重新打开表单，不要继续操作。", "RoleEditNewPlugin_35",
								"bos-permission-formplugin"));
						return;
					}
				}

				String roleId = (String) this.getModel().getDataEntity().getPkValue();
				// The log type must be chosen before the id is generated below, because an empty
				// primary key is what marks a new role.
				String permlogBusiType = StringUtils.isEmpty(roleId) ? "common_role_add_save" : "common_role_modify_save";

				// 新增的时候没有，手工存
				if (StringUtils.isEmpty(roleId)) {
					// The id is generated up front so every delta map below is keyed by the same
					// role id, even for a role not yet saved.
					roleId = DB.genStringId("t_perm_role");
					this.getModel().getDataEntity().set("id", roleId);
				}

				// 功能权限的数据
				OperateOption option = formOperate.getOption();

				// Each get call fills a delete map and an add map keyed by role id. They are
				// passed to the save operation as JSON option variables.
				Map<String, Set<ComRoleFuncPerm>> willDelFuncPermMap = new HashMap<String, Set<ComRoleFuncPerm>>(8);
				Map<String, Set<ComRoleFuncPerm>> willAddFuncPermMap = new HashMap<String, Set<ComRoleFuncPerm>>(8);
				getWillDelAndAddFuncPerm(roleId, willDelFuncPermMap, willAddFuncPermMap);

				option.setVariableValue("willDelFuncPermMap", SerializationUtils.toJsonString(willDelFuncPermMap));
				option.setVariableValue("willAddFuncPermMap", SerializationUtils.toJsonString(willAddFuncPermMap));

				// 字段权限方案
				Map<String, Set<ComRoleFieldPermScheme>> willDelFpsMap = new HashMap<String, Set<ComRoleFieldPermScheme>>(
						8);
				Map<String, Set<ComRoleFieldPermScheme>> willAddFpsMap = new HashMap<String, Set<ComRoleFieldPermScheme>>(
						8);

				getWillDelAndAddFps(roleId, willDelFpsMap, willAddFpsMap);


				option.setVariableValue("willDelFpsMap", SerializationUtils.toJsonString(willDelFpsMap));

				option.setVariableValue("willAddFpsMap", SerializationUtils.toJsonString(willAddFpsMap));

				// 字段权限的数据
				Map<String, Set<ComRoleFieldPerm>> willDelRoleFieldPermMap = new HashMap<String, Set<ComRoleFieldPerm>>(8);

				Map<String, Set<ComRoleFieldPerm>> willAddRoleFieldPermMap = new HashMap<String, Set<ComRoleFieldPerm>>(8);

				getWillDelAndAddFieldPerm(roleId, willDelRoleFieldPermMap, willAddRoleFieldPermMap);

				option.setVariableValue("willDelRoleFieldPermMap",
						SerializationUtils.toJsonString(willDelRoleFieldPermMap));
				option.setVariableValue("willAddRoleFieldPermMap",
						SerializationUtils.toJsonString(willAddRoleFieldPermMap));

				// 数据规则的数据
				boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
				// 开启新模型
				if (hasEnableRoleDataRuleNewModel) {
					// 数据规则数据
					Map<String, List<NewDrPerm>> willDelDrPermMap = new HashMap<String, List<NewDrPerm>>(8);
					Map<String, List<NewDrPerm>> willAddDrPermMap = new HashMap<String, List<NewDrPerm>>(8);

					// 数据规则过滤权限分配数据
					Map<String, List<NewDrPrPerm>> willDelDrPrMap = new HashMap<String, List<NewDrPrPerm>>(8);
					Map<String, List<NewDrPrPerm>> willAddDrPrMap = new HashMap<String, List<NewDrPrPerm>>(8);
					getWillDelAndAddNewDrMdl(roleId, willDelDrPermMap, willAddDrPermMap, willDelDrPrMap, willAddDrPrMap);
					// Data-rule maps are serialized with DataRuleInfoSerializeUtil rather than
					// SerializationUtils.
					option.setVariableValue("willDelDrPermMap",
							DataRuleInfoSerializeUtil.toJsonStr((Object) (willDelDrPermMap)));
					option.setVariableValue("willAddDrPermMap",
							DataRuleInfoSerializeUtil.toJsonStr((Object) (willAddDrPermMap)));

					option.setVariableValue("willDelDrPrMap",
							DataRuleInfoSerializeUtil.toJsonStr((Object) (willDelDrPrMap)));
					option.setVariableValue("willAddDrPrMap",
							DataRuleInfoSerializeUtil.toJsonStr((Object) (willAddDrPrMap)));

				} else {
					// 旧规则旧模型
					Map<String, DataRulesInfo> willDelDrMap = new HashMap<String, DataRulesInfo>(8);
					Map<String, DataRulesInfo> willAddDrMap = new HashMap<String, DataRulesInfo>(8);
					getWillDelAndAddDr(roleId, willDelDrMap, willAddDrMap);
					option.setVariableValue("willDelDrMap", DataRuleInfoSerializeUtil.toJsonStr(willDelDrMap));
					option.setVariableValue("willAddDrMap", DataRuleInfoSerializeUtil.toJsonStr(willAddDrMap));
				}

				// 角色分组
				// 需要变动数据的时候
				Set<String> willDelAdmGroupRoleIdSet = new HashSet<String>(8);
				// The set receives only this role id, and only when the admin-group entry was
				// marked as changed.
				getWillDelAndAddAdmGrp(roleId, willDelAdmGroupRoleIdSet);
				option.setVariableValue("willDelAdmGroupRoleIdSet",
						SerializationUtils.toJsonString(willDelAdmGroupRoleIdSet));

				// 保存操作
				fullDelOperationOption(option, "save", ConstantsHelper.getSave(), permlogBusiType,
						"kd.bos.permission.formplugin.plugin.RoleEditNewPlugin.beforeDoOperation");
			} else if ("delete".equals(opKey)) {
				fullDelOperationOption(formOperate.getOption(), "delete", ConstantsHelper.getDel(), "common_role_del",
						"kd.bos.permission.formplugin.plugin.RoleEditNewPlugin.beforeDoOperation");
			} else if ("disable".equals(opKey) || "enable".equals(opKey)) {
				// 禁用启用
				OperateOption option = formOperate.getOption();

				fullDelOperationOption(option, opKey,
						"disable".equals(opKey) ? ConstantsHelper.getDisable() : ConstantsHelper.getEnable(),
						"disable".equals(opKey) ? "common_role_disable" : "common_role_enable",
						"kd.bos.permission.formplugin.plugin.RoleEditNewPlugin.beforeDoOperation");

			} else if ("newentry_datarule".equals(opKey)) {

				String treeNodeIsReportForm = permPageCacheUtil.get("treeNodeIsReportForm");
				if ("true".equals(treeNodeIsReportForm)) {
					// 选中的是报表，不进行后续权限分配设置操作
					this.getView().showMessage(ResManager.loadKDString("选中的业务对象属于“报表”类型，不支持配置“数据规则”。",
							"RoleEditNewPlugin_28", "bos-permission-formplugin"));
					e.setCancel(true);
				}

				// 检查左侧是否选中了树的节点
				String[] entityInfo = getFocusEntityInfo("tree_datarule");
				// No selection and a node whose second element is null both cancel with the same
				// notification.
				if (entityInfo == null || entityInfo.length == 0) {
					this.getView().showErrorNotification(getMessage1());
					e.setCancel(true);
					return;
				} else if (entityInfo != null && entityInfo[1] == null) {
					this.getView().showErrorNotification(getMessage1());
					e.setCancel(true);
					return;
				}
				// Marks data rules as changed, so the save step processes them.
				permPageCacheUtil.put("datarule_change", "true");

			} else if ("newentry_bddatarule".equals(opKey)) {

				// 检查左侧是否选中了树的节点
				String[] entityInfo = getFocusEntityInfo("tree_datarule");
				if (entityInfo == null || entityInfo.length == 0) {
					this.getView().showErrorNotification(getMessage1());
					e.setCancel(true);
					return;
				} else if (entityInfo != null && entityInfo[1] == null) {
					this.getView().showErrorNotification(getMessage1());
					e.setCancel(true);
					return;
				}

			} else if ("newentry_fps".equals(opKey) || "newentry_fps_sensitive".equals(opKey)) {

				// 检查左侧是否选中了树的节点
				String[] entityInfo = getFocusEntityInfo("tree_fieldperm");
				if (entityInfo == null || entityInfo.length == 0) {
					this.getView().showErrorNotification(getMessage1());
					e.setCancel(true);
					return;
				} else if (entityInfo != null && entityInfo[1] == null) {
					this.getView().showErrorNotification(getMessage1());
					e.setCancel(true);
					return;
				}
			}
		}
	}

	/**
	 * Adds the role id only when roleId is non-empty and the page cache flags an admin-group
	 * change.
	 */
	private void getWillDelAndAddAdmGrp(String roleId, Set<String> willDelAdmGroupRoleIdSet) {
		if (StringUtils.isEmpty(roleId)) {
			logger.warn("roleId is null or empty!");
			return;
		}
		String adminGrpEntryChange = permPageCacheUtil.get("adminGrp_change");
		if (StringUtils.isEmpty(adminGrpEntryChange)) {
			return;
		}
		willDelAdmGroupRoleIdSet.add(roleId);
	}

	/**
	 * 获取将要删除的数据规则和将要新增的数据规则
	 * 
	 * 1、数据规则是否发生了变动；
	 * 
	 * 2、是否复制了角色
	 * 
	 * 如果满足这两个条件的任意一个，那么就需要处理数据规则。
	 */
	@Deprecated
	private void getWillDelAndAddDr(String roleId, Map<String, DataRulesInfo> willDelDrMap,
			Map<String, DataRulesInfo> willAddDrMap) {
		// The method runs only if data rules were edited in this session or the role was copied.
		// Otherwise both maps stay empty.
		boolean dataRuleChange = "true".equals(permPageCacheUtil.get("datarule_change"));
		boolean ifAfterCopyData = "true".equals(permPageCacheUtil.get("afterCopyData"));
		if (!dataRuleChange && !ifAfterCopyData) {
			logger.debug("RoleEditNewPlugin: 数据规则未变更并且不是复制角色。");
			return;
		}

		String allDataRuleJsonStr = permPageCacheUtil.get("dataRuleCache");
		if (StringUtils.isEmpty(allDataRuleJsonStr)) {
			logger.debug("RoleEditNewPlugin: 未找到需要保存的数据规则。");
			return;
		}

		Map<String, String> entDataRuleMap = (Map<String, String>) SerializationUtils.fromJsonString(allDataRuleJsonStr,
				Map.class);
		if (CollectionUtils.isEmpty(entDataRuleMap)) {
			logger.debug("RoleEditNewPlugin: 未找到需要保存的数据规则。");
			return;
		}

		DataRulesInfo forAddDataRulesInfo = new DataRulesInfo();
		DataRulesInfo forDelDataRulesInfo = new DataRulesInfo();

		// yyyyMMddHHmmssSSS gives a 17-digit stamp. It is shared by the scheme number and every
		// renamed rule in this save.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String dateStr = sdf.format(new Date());
		// For example, role "R1" gets the scheme number "R1_" plus the stamp. Only the add scheme
		// gets a number and name; the delete scheme carries entries only.
		String dataRulesInfoNum = roleId + "_" + dateStr;

		forAddDataRulesInfo.setNumber(dataRulesInfoNum);
		ILocaleString name = new LocaleString();
		// The name is filled for the current language only.
		name.put(Lang.get().name(), dataRulesInfoNum);
		forAddDataRulesInfo.setName(name);

		int entDataRuleMapSize = entDataRuleMap.size();
		List<DataRulesEntryInfo> forDelList = new ArrayList<DataRulesInfo.DataRulesEntryInfo>(entDataRuleMapSize);
		List<DataRulesEntryInfo> forAddList = new ArrayList<DataRulesInfo.DataRulesEntryInfo>(entDataRuleMapSize);

		for (Map.Entry<String, String> entry : entDataRuleMap.entrySet()) {
			// 实体。例如 pm_demo@pm
			String entityKey = entry.getKey();
			if (StringUtils.isEmpty(entityKey)) {
				continue;
			}

			// 该实体的数据规则
			Object entDataRuleInfoObj = entry.getValue();

			if (entDataRuleInfoObj == null) {
				continue;
			}
			String entDataRuleInfo = "";
			// The JSON parse may produce a structured value instead of a string, so non-string
			// values are serialized back to JSON before they are checked.
			if (entDataRuleInfoObj instanceof String) {
				entDataRuleInfo = (String) entDataRuleInfoObj;
			} else {
				entDataRuleInfo = SerializationUtils.toJsonString(entDataRuleInfoObj);
			}

			if (StringUtils.isEmpty(entDataRuleInfo)) {
				continue;
			}

			String entityNum = getEntityNumFromEntityKey(entityKey);
			String appId = getAppIdFromEntityKey(entityKey);

			// 判断接口返回的信息是标识数据还是真实数据
			if ("flag_EmptyData".equals(entDataRuleInfo)) {
				// 删除规则数据
				DataRulesEntryInfo forDelDrei = new DataRulesEntryInfo();
				forDelDrei.setAppId(appId);
				forDelDrei.setEntityNum(entityNum);

				forDelList.add(forDelDrei);
				continue;
			} else {
				// 添加数据规则
				DataRuleInfo dataRuleInfoFromJson;
				try {
					dataRuleInfoFromJson = DataRuleInfoSerializeUtil.fromJsonStr(entDataRuleInfo);

					// A null parse result or an exception ends the method before either map is
					// filled, so nothing is deleted or added for any entity, including rows
					// already collected.
					if (dataRuleInfoFromJson == null) {
						return;
					}

					// When copying a role, the id is cleared so the rule is stored as a new one. A
					// non-empty number is replaced by entityKey_roleId_timestamp, for example
					// "pm_demo@pm_R1_" followed by the 17-digit timestamp.
					if (ifAfterCopyData) {
						dataRuleInfoFromJson.setId(null);
						String oldDataRuleNum = dataRuleInfoFromJson.getNumber();
						if (StringUtils.isNotEmpty(oldDataRuleNum)) {
							String newDataRuleNum = entityKey + "_" + roleId + "_" + dateStr;
							dataRuleInfoFromJson.setNumber(newDataRuleNum);
							dataRuleInfoFromJson.setName(new LocaleString(newDataRuleNum));
						}
					}
				} catch (Exception e) {
					logger.warn("数据规则方案有问题, 未保存数据规则。", e);
					return;
				}
				DataRulesEntryInfo drei = new DataRulesEntryInfo();
				drei.setAppId(appId);
				drei.setEntityNum(entityNum);
				drei.setDataRule(dataRuleInfoFromJson);
				forAddList.add(drei);
			}
		}

		// The role key is put only when its list is non-empty. A missing key means there is
		// nothing of that kind to delete or add.
		if (!CollectionUtils.isEmpty(forDelList)) {
			forDelDataRulesInfo.setEntryInfos(forDelList);
			willDelDrMap.put(roleId, forDelDataRulesInfo);
		}

		if (!CollectionUtils.isEmpty(forAddList)) {
			forAddDataRulesInfo.setEntryInfos(forAddList);
			willAddDrMap.put(roleId, forAddDataRulesInfo);
		}

		return;
	}

}
