/*
 * Customizes batch import of business roles: it rebuilds the user type combo from platform user
 * types, checks each bill's common role and organization entries, then asks the business role
 * service to validate every bill and patches the passing ones before handing them to the base
 * save. beforeSave caches shared lookup data in the import context options through commonParam2Ctx
 * and stores its own row errors there, and save reads both back from the same context. save builds
 * the check request with wrapPermBeforeSaveCheckReq, which turns each bill into a
 * BusiRoleImportBean through the four full* methods and batch-loads existing roles, groups,
 * dimensions and permission numbers; fullReqCheckNeedParamMap then adds the cached options. Errors
 * from both stages are merged by row and logged, and any bill whose row range holds an error is
 * removed. The rest are patched by replaceFieldValue, with someAddDeal clearing entry ids and
 * repeated entries for bills the service marks as additions.
 */
package kd.bos.permission.formplugin.plugin.impexp.imp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.MulComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.BusiRoleGroupHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.enums.EnumsDataStatus;
import kd.bos.permission.enums.EnumsEnable;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.EnumsYesNo;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.busirole.BusiRoleBcFuncPerm;
import kd.bos.permission.model.perm.busirole.BusiRoleComRole;
import kd.bos.permission.model.perm.busirole.BusiRoleDimObj;
import kd.bos.permission.model.perm.busirole.BusiRoleDisFuncPerm;
import kd.bos.permission.model.perm.busirole.BusiRoleGroup;
import kd.bos.permission.model.perm.imp.BusiRoleImportBean;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.BusiRoleService;
import kd.bos.permission.service.ComRoleService;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * <p>业务角色导入
 */
public class BusiRoleImportPlugin extends BatchImportPlugin {

	private static final Log log = LogFactory.getLog(BusiRoleImportPlugin.class);

	/**
	 * Returns a clone of the base entity type in which the usertype multi-select combo lists the
	 * platform user types instead of its designed items; each map entry becomes an item whose
	 * value is the id as text and whose name is the type name, so id 1 with name N gives value "1"
	 * shown as N. A CloneNotSupportedException is rethrown unchecked.
	 */
	@Override
	protected MainEntityType buildMainEntityType(JSONObject billdata) {
		try {
			MainEntityType entityType = super.buildMainEntityType(billdata);

			// The combo items are rebuilt on the cloned type rather than on the instance the base
			// method returned.
			entityType = (MainEntityType) entityType.clone();
			BasedataEntityType bdet = (BasedataEntityType) entityType;
			if (null == bdet) {
				return entityType;
			}

			// When the form has no usertype property the clone is returned with its items
			// unchanged.
			MulComboProp usertype = (MulComboProp) bdet.getProperty("usertype");
			if (null != usertype) {
				// 用bos用户类型重建下拉项
				List<ValueMapItem> comboItems = usertype.getComboItems();
				Map<Long, String> bosUserTypeMap = PermCommonUtil.getBosUserTypeMap();
				if (null != bosUserTypeMap && !bosUserTypeMap.isEmpty()) {
					// Existing items are dropped only when there is a replacement list, so a null
					// or empty map leaves the designed items in place.
					comboItems.clear();// 这里可以先清下。
					for (Map.Entry<Long, String> bosUserType : bosUserTypeMap.entrySet()) {
						ValueMapItem valueMapItem = new ValueMapItem();
						String key = String.valueOf(bosUserType.getKey());
						valueMapItem.setValue(key);
						valueMapItem.setName(new LocaleString(bosUserType.getValue()));
						comboItems.add(valueMapItem);
					}
				}

			}
			return entityType;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * 基于开启的数据包获取对应元数据的数字或者编码属性,然后在整个模型里面找到对应属性的名称 get override fields config items.
	 *
	 * @return the override fields config
	 */
	public List<ComboItem> getOverrideFieldsConfig() {
		// Scans the bill form's properties for the one whose name equals the entity's number
		// property and offers it as a key field option made of its display name and property name;
		// the list stays empty when the metadata is not found or no number property is set.
		List<ComboItem> items = new ArrayList<>();
		String billFormId = getBillFormId();
		MainEntityType met = EntityMetadataCache.getDataEntityType(billFormId);
		if (null == met) {
			return items;
		}

		BasedataEntityType bdet = (BasedataEntityType) met;
		if (null == bdet) {
			return items;
		}

		String numberProperty = bdet.getNumberProperty();
		if (StringUtils.isNotEmpty(numberProperty)) {
			for (IDataEntityProperty p : met.getProperties()) {
				if (Objects.equals(numberProperty, p.getName())) {
					items.add(new ComboItem(p.getDisplayName(), p.getName())); // 设置"ID重名时按照业务码更新",并加入返回数据中
				}
			}
		}

		return items;
	}

	/**
	 * Runs the checks that need no service call: every bill must have at least one common role
	 * entry, each with a code, and each organization entry that carries the
	 * include-suborganization field must hold one of the yes/no values. Errors are keyed by import
	 * row and stored in the context option beforeSaveFailedErrorMap for save to merge; no bill is
	 * removed here. A null or empty batch goes straight to the base method without loading shared
	 * parameters.
	 */
	@Override
	protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
		if (null == billdatas || billdatas.isEmpty()) {
			super.beforeSave(billdatas, logger);
			return;
		}

		// Loads shared lookup data into the context options; the yesNoMap read next comes from
		// there.
		commonParam2Ctx();

		Map<Integer, List<String>> beforeSaveFailedErrorMap = new HashMap<>(8);
		// 入参:是否
		Map<String, String> yesNoMap = (Map<String, String>) ctx.getOption().get("yesNoMap");
		Iterator<ImportBillData> it = billdatas.iterator();
		while (it.hasNext()) {
			ImportBillData bill = it.next();
			// Empty bills and bills without data are skipped and get no errors.
			if (bill.isEmpty()) {
				continue;
			}

			JSONObject data = bill.getData();
			if (data == null) {
				continue;
			}

			// Entry rows are numbered from the bill's start row, so entry i maps to row startIndex
			// + i; with start row 10, the third common role entry (i = 2) reports on row 12.
			int startIndex = bill.getStartIndex();
			// role_entry表头:通用角色

			// 校验：通用角色字段：编码必录。
			JSONArray role_entryArr = data.getJSONArray("role_entry");
			if (null != role_entryArr && role_entryArr.size() > 0) {
				for (int i = 0; i < role_entryArr.size(); i++) {
					Object role_entryObj = role_entryArr.get(i);
					if (null == role_entryObj) {
						continue;
					}
					JSONObject role_entry = (JSONObject) role_entryObj;

					JSONObject comroleJSONObject = role_entry.getJSONObject("role_visible");
					if (null != comroleJSONObject) {
						String importprop = comroleJSONObject.getString("importprop");
						if (StringUtils.isNotEmpty(importprop)) {
							String comRoleNum = comroleJSONObject.getString(importprop);
							// A common role reference is judged by the value under the key its
							// importprop names; a reference without importprop, or an entry
							// without role_visible, is not checked here.
							if (StringUtils.isEmpty(comRoleNum)) {
								beforeSaveFailedErrorMap.computeIfAbsent(startIndex + i, k -> new ArrayList<>(10))
										.add(ResManager.loadKDString("数据行或者分录行存在必录项未录入：通用角色.编码。",
												"BusiRoleImportPlugin_0", "bos-permission-formplugin", new Object[]{}));
							}
						}

					}
				}
			} else {
				// With no common role entries at all, the error is reported on the bill's first
				// row.
				beforeSaveFailedErrorMap.computeIfAbsent(startIndex, k -> new ArrayList<>(10))
						.add(ResManager.loadKDString("数据行或者分录行存在必录项未录入：通用角色.编码。",
								"BusiRoleImportPlugin_0", "bos-permission-formplugin", new Object[]{}));
			}

			JSONArray org_entryArr = data.getJSONArray("org_entry");
			if (null != org_entryArr && org_entryArr.size() > 0) {
				for (int i = 0; i < org_entryArr.size(); i++) {
					Object org_entryObj = org_entryArr.get(i);
					if (null == org_entryObj) {
						continue;
					}

					JSONObject org_entry = (JSONObject) org_entryObj;
					// Entries without the field are skipped, so leaving it out is accepted; only a
					// present value must match.
					if (!org_entry.containsKey("isincludesuborg_visible")) {
						continue;
					}
					// 分配组织及下级：值须为是否取值之一，不然就报错
					String includesuborg = org_entry.getString("isincludesuborg_visible");
					// Compared against the values, not the keys, of the yes/no map, so the cell
					// text must equal one of those values exactly.
					if (!yesNoMap.values().contains(includesuborg)) {
						beforeSaveFailedErrorMap.computeIfAbsent(startIndex + i, k -> new ArrayList<>(10))
								.add(String.format(ResManager.loadKDString("分配组织及下级“%1$s”不存在。",
										"UserRoleImportPlugin_2", "bos-permission-formplugin", new Object[]{}), includesuborg));
					}

				}
			}


		}
		// Stored on the context rather than returned so that save, which reads the same option,
		// can merge these rows with the service results.
		ctx.addOption("beforeSaveFailedErrorMap", beforeSaveFailedErrorMap);
		super.beforeSave(billdatas, logger);
	}

	/**
	 * Validates the bills through the business role service and removes every bill that failed
	 * before delegating to the base save. Messages from beforeSave and from the service are merged
	 * per row and each logged on its row; the passed beans returned by the service, keyed by bill
	 * start row, then overwrite selected fields in the JSON of surviving bills.
	 */
	@Override
	protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {

		Object currentImportType = ctx.getOption().get("importtype");
		// The option value is mapped through EnumsImportType.getImportTypeEnum; a null result
		// stops the whole import with a KDBizException rather than failing single rows.
		EnumsImportType enumsImportType = EnumsImportType.getImportTypeEnum(currentImportType);
		if (null == enumsImportType) {
			throw new KDBizException(ResManager.loadKDString("非法的导入类型。", "RoleAndFuncImportPlugin_0", "bos-permission-formplugin", new Object[]{}));
		}

		List<String> keyFieldList = null;
		Object keyFields = ctx.getOption().get("KeyFields");
		if (!Objects.isNull(keyFields)) {
			// KeyFields is a comma-separated list and blank parts are dropped, so "number,,name"
			// yields [number, name]; when the option is absent the list stays null.
			keyFieldList = Arrays.stream(((String) keyFields).split(",")).filter(x -> StringUtils.isNotEmpty(x)).collect(Collectors.toList());
		}

		Map<Integer, List<String>> paramFailedErrorMap = new HashMap<>(8);
		// 合并beforeSave中的校验错误
		Object beforeSaveFailedErrorMapObj = ctx.getOption().get("beforeSaveFailedErrorMap");
		// A missing option is treated as no earlier errors.
		Map<Integer, List<String>> beforeSaveFailedErrorMap = null == beforeSaveFailedErrorMapObj ? new HashMap<>(0): (Map<Integer, List<String>>) beforeSaveFailedErrorMapObj;
		for (Map.Entry<Integer, List<String>> failedError : beforeSaveFailedErrorMap.entrySet()) {
			Integer row = failedError.getKey();
			List<String> value = failedError.getValue();
			paramFailedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10)).addAll(value);
		}

		Map<String, String> permSmallCtrlTypeMap = (Map<String, String>) ctx.getOption().get("permSmallCtrlTypeMap");
		PermBeforeSaveCheckReq req = wrapPermBeforeSaveCheckReq(rowdatas, enumsImportType, keyFieldList, permSmallCtrlTypeMap);
		// Called after the request exists because it writes into the parameter map that
		// wrapPermBeforeSaveCheckReq set on it.
		fullReqCheckNeedParamMap(req);

		// One service call checks every bill and returns the passed beans and the error messages
		// by row.
		PermCheckResp resp = getBusiRoleService().beforeSaveCheck(req);

		// passedMap is keyed by bill start row, the same line number each import bean was given in
		// wrapPermBeforeSaveCheckReq.
		Map<Integer, BusiRoleImportBean> passedMap = resp.getPassedMap();
		Map<Integer, List<String>> failedErrorMap = resp.getFailedErrorMap();
		if (null == failedErrorMap) {
			failedErrorMap = new HashMap<>(1);
		}

		// 把前面的校验错误并入服务端校验结果
		for (Map.Entry<Integer, List<String>> failedError : paramFailedErrorMap.entrySet()) {
			Integer row = failedError.getKey();
			List<String> value = failedError.getValue();
			// Empty or null entries are skipped, so they add no key that the drop check below
			// would see.
			if (null == row || null == value || value.isEmpty()) {
				continue;
			}
			failedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10)).addAll(value);
		}

		for (Map.Entry<Integer, List<String>> failedError : failedErrorMap.entrySet()) {
			Integer row = failedError.getKey();
			List<String> value = failedError.getValue();
			if (null == row || null == value || value.isEmpty()) {
				continue;
			}
			// Each message becomes its own log line on the same row.
			value.stream().forEach(x -> {
				logger.log(row, x);
			});

		}

		Iterator<ImportBillData> it = rowdatas.iterator();
		while (it.hasNext()) {
			ImportBillData bill = it.next();
			if (bill.isEmpty()) {
				continue;
			}

			JSONObject data = bill.getData();
			if (null == data) {
				continue;
			}

			// Any Throwable during the check or the field replacement fails only this bill; the
			// loop continues with the next one.
			try {
				int row = bill.getStartIndex();
				// A bill is dropped when any error is keyed to a row it spans; dropped bills never
				// reach the base save.
				if (failedErrorMap.keySet().stream().anyMatch(k -> null != k && k >= row && k <= bill.getEndIndex())) {// 如果有异常就不处理
					it.remove();
					logger.fail();
					// Counts every row the bill spans as failed; a bill spanning rows 10 to 12
					// adds 3.
					logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
					continue;
				}
				// 用校验结果回填字段值
				replaceFieldValue(passedMap, data, row, permSmallCtrlTypeMap);
			} catch (Throwable throwable) {
				log.warn("BusiRoleImportPlugin.save error.", throwable);
				if (SystemParamServiceHelper.isShowStackTrace()) {
					// The failure is logged against the failed bill's start row; the stack trace
					// is shown only if the system parameter allows it.
					logger.log(bill.getStartIndex(), throwable);
				} else {
					logger.log(bill.getStartIndex(),
							ResManager.loadKDString("数据包校验出现异常,请查看日志分析。", "RoleAndFuncImportPlugin_1", "bos-permission-formplugin", new Object[]{}));
				}

				// Removed from rowdatas like the bills dropped for errors, so the base save never
				// sees it.
				it.remove();
				logger.fail();
				logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
			}
		}

		// Only bills still in rowdatas, already patched with the service results, reach the base
		// save.
		return super.save(rowdatas, logger);
	}

	/**
	 * Looks the service up by name on every call; no instance is kept in this class.
	 */
	private static BusiRoleService getBusiRoleService() {
		return (BusiRoleService) PermServiceFactory.getService("BusiRoleService");
	}

	/**
	 * Copies the lookup data cached by commonParam2Ctx from the context options into the request
	 * parameters under the same keys, so the service check reuses it; a key that is not cached is
	 * put with a null value.
	 */
	private void fullReqCheckNeedParamMap(PermBeforeSaveCheckReq req) {
		//在getBusiRoleService().beforeSaveCheck(req)里面也需要用的东西。
		req.getCheckNeedParamMap().put("plainPermItemSet", (Set<PermItem>) ctx.getOption().get("plainPermItemSet"));
		req.getCheckNeedParamMap().put("appNumEntNumSetMap", (Map<String, Set<String>>) ctx.getOption().get("appNumEntNumSetMap"));
		req.getCheckNeedParamMap().put("entNumPermItemNumSetMap", (Map<String, Set<String>>) ctx.getOption().get("entNumPermItemNumSetMap"));
		req.getCheckNeedParamMap().put("adminChargeAppSet", (Set<String>) ctx.getOption().get("adminChargeAppSet")); //AdminPermCache.getAdminChargeApps(userId, null)
		req.getCheckNeedParamMap().put("allAppInfo", (Map<String, AppInfo>) ctx.getOption().get("allAppInfo")); //AppMetadataCache.getAllAppInfo()
		req.getCheckNeedParamMap().put("bosUserTypeMap", (Map<Long, String>) ctx.getOption().get("bosUserTypeMap")); //kd.bos.permission.cache.util.PermCommonUtil.getBosUserTypeMap()
		req.getCheckNeedParamMap().put("dataStatusMap", (Map<String, String>) ctx.getOption().get("dataStatusMap")); //EnumsDataStatus.getMap()
		req.getCheckNeedParamMap().put("enableMap", (Map<String, String>) ctx.getOption().get("enableMap")); //EnumsEnable.getMap()
		req.getCheckNeedParamMap().put("allPermItemNumberIdMap", (Map<String, String>) ctx.getOption().get("allPermItemNumberIdMap")); //PermItemHelper.getAllPermItemNumberIdMap()
		req.getCheckNeedParamMap().put("permSmallCtrlTypeMap", (Map<String, String>) ctx.getOption().get("permSmallCtrlTypeMap")); //IsoDimHelper.permCtrlTypeMap()
	}

	/**
	 * Fills context options with shared lookup data, loading each one only when its key is absent,
	 * so later calls on the same context reuse what was loaded. The organization-dimension
	 * permission items are loaded with only the app, entity and item numbers, and two indexes are
	 * built from them: app number to entity numbers and entity number to permission item numbers.
	 * Those two maps are written only alongside plainPermItemSet, so they are rebuilt only when
	 * that set is missing.
	 */
	private void commonParam2Ctx() {
		// yesNoMap
		Object yesNoMapObj = ctx.getOption().get("yesNoMap");
		if (null == yesNoMapObj) { // 校验"分配组织及下级"字段
			Map<String, String> yesNoMap = EnumsYesNo.getMap();
			ctx.addOption("yesNoMap", yesNoMap);
		}
		// plainPermItemSet
		Object plainPermItemSetObj = ctx.getOption().get("plainPermItemSet");
		if (null == plainPermItemSetObj) {// 组织维度的权限项
			GetPlainPermItemListReq req = new GetPlainPermItemListReq();
			req.setDimType("DIM_ORG");
			req.setReturnByField(true);
			req.setReturnFieldSet(Sets.newHashSet("appNumber", "entityNumber", "permItemNumber"));
			List<PermItem> plainPermItemList = PermItemHelper.getPlainPermItemList(req);
			// Items equal under PermItem's equals collapse to one in the set.
			Set<PermItem> plainPermItemSet = new HashSet<>(plainPermItemList);
			ctx.addOption("plainPermItemSet", plainPermItemSet);

			// appNumEntNumSetMap
			Map<String, Set<String>> appNumEntNumSetMap = new HashMap<>(8);
			// entNumPermItemNumSetMap
			Map<String, Set<String>> entNumPermItemNumSetMap = new HashMap<>(8);
			for (PermItem permItem : plainPermItemSet) {
				// For example items (A, E1, P1) and (A, E2, P2) give A to {E1, E2}, E1 to {P1} and
				// E2 to {P2}.
				appNumEntNumSetMap.computeIfAbsent(permItem.getAppNumber(), k -> new HashSet<>(8)).add(permItem.getEntityNumber());
				entNumPermItemNumSetMap.computeIfAbsent(permItem.getEntityNumber(), k -> new HashSet<>(8)).add(permItem.getPermItemNumber());
			}
			ctx.addOption("appNumEntNumSetMap", appNumEntNumSetMap);
			ctx.addOption("entNumPermItemNumSetMap", entNumPermItemNumSetMap);
		}

		long currUserId = RequestContext.get().getCurrUserId();
		// adminChargeAppSet
		Object adminChargeAppSetObj = ctx.getOption().get("adminChargeAppSet");
		if (null == adminChargeAppSetObj) {
			// Apps the current user administers; the user id is taken from the request context at
			// call time.
			Set<String> adminChargeAppSet = new HashSet<>(AdminPermCache.getAdminChargeApps(currUserId, null));
			ctx.addOption("adminChargeAppSet", adminChargeAppSet);
		}
		// allAppInfo
		Object allAppInfoObj = ctx.getOption().get("allAppInfo");
		if (null == allAppInfoObj) {
			Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
			ctx.addOption("allAppInfo", allAppInfo);
		}
		// bosUserTypeMap
		Object bosUserTypeMapObj = ctx.getOption().get("bosUserTypeMap");
		if (null == bosUserTypeMapObj) {
			Map<Long, String> bosUserTypeMap = PermCommonUtil.getBosUserTypeMap();
			ctx.addOption("bosUserTypeMap", bosUserTypeMap);
		}
		// dataStatusMap
		Object dataStatusMapObj = ctx.getOption().get("dataStatusMap");
		if (null == dataStatusMapObj) {
			Map<String, String> dataStatusMap = EnumsDataStatus.getMap();
			ctx.addOption("dataStatusMap", dataStatusMap);
		}
		// enableMap
		Object enableMapObj = ctx.getOption().get("enableMap");
		if (null == enableMapObj) {
			Map<String, String> enableMap = EnumsEnable.getMap();
			ctx.addOption("enableMap", enableMap);
		}
		// allPermItemNumberIdMap
		Object allPermItemNumberIdMapObj = ctx.getOption().get("allPermItemNumberIdMap");
		if (null == allPermItemNumberIdMapObj) {
			Map<String, String> allPermItemNumberIdMap = PermItemHelper.getAllPermItemNumberIdMap();
			ctx.addOption("allPermItemNumberIdMap", allPermItemNumberIdMap);
		}
		// permSmallCtrlTypeMap
		Object permSmallCtrlTypeMapObj = ctx.getOption().get("permSmallCtrlTypeMap");
		if (null == permSmallCtrlTypeMapObj) {
			Map<String, String> permSmallCtrlTypeMap = IsoDimHelper.permCtrlTypeMap();
			ctx.addOption("permSmallCtrlTypeMap", permSmallCtrlTypeMap);
		}
	}

	/**
	 * Writes service results back into one surviving bill's JSON and does nothing when the service
	 * returned no passed bean for the bill's start row. The usertype value and group id are
	 * replaced only when those keys are already present, additions first go through someAddDeal,
	 * and each organization entry is matched to a resolved dimension object so the save receives
	 * its entity type and dynamic object.
	 */
	private static void replaceFieldValue(Map<Integer, BusiRoleImportBean> passedMap, JSONObject data, int row, Map<String, String> permSmallCtrlTypeMap) {

		BusiRoleImportBean importBean = passedMap.get(row);
		if (null == importBean) {
			return;
		}

		// The bean's user type replaces the cell text as the service returned it.
		if (data.containsKey("usertype")) {//多选的bos用户类型
			data.put("usertype", importBean.getUserType());
		}

		if (data.containsKey("group")) {
			// The group value is used as a map; only its id is set from the bean and its other
			// keys are left.
			Map<String, String> group = (Map) data.get("group");
			group.put("id", importBean.getGroupId());
		}

		//如果是新增的话，那么需要清掉所有分录的id
		OperationTypeEnum operationTypeEnum = importBean.getOperationTypeEnum();
		// For additions the entry ids are blanked and repeated entries removed before the
		// dimension matching below.
		if (OperationTypeEnum.ADD == operationTypeEnum) {
			someAddDeal(data);
		}

		// A missing number becomes an empty string, the same default wrapPermBeforeSaveCheckReq
		// gave the beans, so the role number comparison below lines up.
		String roleNum = StringUtils.isEmpty(data.getString("number")) ? "" : data.getString("number");

		JSONArray org_entryArr = data.getJSONArray("org_entry");
		if (null != org_entryArr && org_entryArr.size() > 0) {

			Set<String> dimtypedimIdSet = new HashSet<>(8);

			for (int i = 0; i < org_entryArr.size(); i++) {

				Object org_entryObj = org_entryArr.get(i);
				if (null == org_entryObj) {
					continue;
				}

				JSONObject org_entry = (JSONObject) org_entryObj;

				// 先处理下分配组织类型字段
				String dimTypeBig = "";
				String dimTypeSmall = "";
				JSONObject import_permctrltypeJSONObject = org_entry.getJSONObject("import_permctrltype");
				if (null != import_permctrltypeJSONObject) {// 实际上ctrl的显示也就只有大类型
					String importprop = import_permctrltypeJSONObject.getString("importprop");
					if (StringUtils.isNotEmpty(importprop)) {
						dimTypeBig = import_permctrltypeJSONObject.getString(importprop);
						if (StringUtils.isNotEmpty(dimTypeBig)) {
							dimTypeSmall = permSmallCtrlTypeMap.get(dimTypeBig);
						}
					}
				}
				List<BusiRoleDimObj> dimObjList = importBean.getDimObjList();
				if (CollectionUtils.isNotEmpty(dimObjList)) {
					String dimNum = org_entry.getString("import_dimnum");
					String finalDimTypeSmall = dimTypeSmall;
					// The first dimension object with the same role number, small type and
					// dimension number is used; when none matches the entry is left untouched.
					BusiRoleDimObj busiRoleDimObj = dimObjList.stream().filter(x -> Objects.equals(roleNum, x.getBusiRoleNum())
							&& Objects.equals(finalDimTypeSmall, x.getDimTypeSmall())  // 可能不存在
							&& Objects.equals(dimNum, x.getDimNum())) // 可能不存在
							.findFirst()
							.orElse(null);
					if (null != busiRoleDimObj) {
						String dimTypeSmall_ = busiRoleDimObj.getDimTypeSmall();
						DynamicObject dimDyn_ = busiRoleDimObj.getDimDyn();
						String dimId_ = dimDyn_.getString("id");

						org_entry.put("dimentitynum", dimTypeSmall_);
						org_entry.put("dim_num", dimDyn_);

						// The key joins small type and dimension id, e.g. type T and id 100 give
						// T100; a second entry resolving to the same object is removed and i is
						// stepped back so the element that shifted into slot i is not skipped.
						String key = dimTypeSmall_ + dimId_;
						if (StringUtils.isNotEmpty(key)) {
							if (!dimtypedimIdSet.add(key)) {
								//已经存在了，那么移除该重复行
								org_entryArr.remove(i);
								i--;
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Prepares a bill the service marks as an addition: every non-null common role, organization,
	 * function permission and forbidden permission entry gets an empty id, and within each kind
	 * except organizations only the first of repeated entries is kept. Common roles repeat on
	 * their code; function and forbidden permissions repeat on the app, entity and permission item
	 * numbers concatenated without a separator, e.g. A1, E1, P1 give A1E1P1. Entries whose key
	 * comes out empty are never treated as repeats.
	 */
	private static void someAddDeal(JSONObject data) {
		JSONArray role_entryArr = data.getJSONArray("role_entry");
		if (null != role_entryArr && role_entryArr.size() > 0) {
			Set<String> comRoleNumSet = new HashSet<>(8);
			for (int i = 0; i < role_entryArr.size(); i++) {
				Object role_entryObj = role_entryArr.get(i);
				if (null == role_entryObj) {
					continue;
				}
				JSONObject role_entry = (JSONObject) role_entryObj;
				role_entry.put("id", "");

				JSONObject comroleJSONObject = role_entry.getJSONObject("role_visible");
				if (null != comroleJSONObject) {
					String importprop = comroleJSONObject.getString("importprop");
					if (StringUtils.isNotEmpty(importprop)) {
						String comRoleNum = comroleJSONObject.getString(importprop);
						if (StringUtils.isNotEmpty(comRoleNum)) {
							if (!comRoleNumSet.add(comRoleNum)) {
								//新增数据包中重复的通用角色只保留第一行
								role_entryArr.remove(i);
								// Steps back so the entry that moved into slot i after the removal
								// is still visited.
								i--;
							}
						}
					}
				}
			}
		}

		JSONArray org_entryArr = data.getJSONArray("org_entry");
		if (null != org_entryArr && org_entryArr.size() > 0) {
			// Organization ids are blanked but repeated entries stay here; entries resolving to
			// the same dimension object are removed later in replaceFieldValue.
			for (Object org_entryObj : org_entryArr) {
				if (null == org_entryObj) {
					continue;
				}
				JSONObject org_entry = (JSONObject) org_entryObj;
				org_entry.put("id", "");
			}
		}

		JSONArray bizrolepermArr = data.getJSONArray("bizroleperm");
		if (null != bizrolepermArr && bizrolepermArr.size() > 0) {
			Set<String> permStr = new HashSet<>(8);
			for (int i = 0; i < bizrolepermArr.size(); i++) {
				Object bizrolepermObj = bizrolepermArr.get(i);
				if (null == bizrolepermObj) {
					continue;
				}
				JSONObject bizroleperm = (JSONObject) bizrolepermObj;
				bizroleperm.put("id", "");
				StringBuilder sb = new StringBuilder();

				JSONObject import_appJSONObject = bizroleperm.getJSONObject("bizapp");
				if (null != import_appJSONObject) {
					String importprop = import_appJSONObject.getString("importprop");
					if (StringUtils.isNotEmpty(importprop)) {
						String appNum = import_appJSONObject.getString(importprop);
						if (StringUtils.isNotEmpty(appNum)) {
							sb.append(appNum);
						}
					}
				}

				JSONObject import_entJSONObject = bizroleperm.getJSONObject("entitytype");
				if (null != import_entJSONObject) {
					String importprop = import_entJSONObject.getString("importprop");
					if (StringUtils.isNotEmpty(importprop)) {
						String entNum = import_entJSONObject.getString(importprop);
						if (StringUtils.isNotEmpty(entNum)) {
							sb.append(entNum);
						}
					}
				}

				JSONObject import_permitemJSONObject = bizroleperm.getJSONObject("permitem");
				if (null != import_permitemJSONObject) {
					String importprop = import_permitemJSONObject.getString("importprop");
					if (StringUtils.isNotEmpty(importprop)) {
						String permItemNum = import_permitemJSONObject.getString(importprop);
						if (StringUtils.isNotEmpty(permItemNum)) {
							sb.append(permItemNum);
						}
					}
				}

				String key = sb.toString();
				if (StringUtils.isNotEmpty(key)) {
					if (!permStr.add(key)) {
						bizrolepermArr.remove(i);
						// Same step-back as for common roles keeps the following entry from being
						// skipped.
						i--;
					}
				}
			}
		}

		JSONArray bizroledispermArr = data.getJSONArray("bizroledisperm");
		if (null != bizroledispermArr && bizroledispermArr.size() > 0) {
			Set<String> permStr = new HashSet<>(8);
			for (int i = 0; i < bizroledispermArr.size(); i++) {
				Object bizroledispermObj = bizroledispermArr.get(i);
				if (null == bizroledispermObj) {
					continue;
				}
				JSONObject bizroledisperm = (JSONObject) bizroledispermObj;
				bizroledisperm.put("id", "");
				StringBuilder sb = new StringBuilder();

				JSONObject import_appJSONObject = bizroledisperm.getJSONObject("bizappforbid");
				if (null != import_appJSONObject) {
					String importprop = import_appJSONObject.getString("importprop");
					if (StringUtils.isNotEmpty(importprop)) {
						String appNum = import_appJSONObject.getString(importprop);
						if (StringUtils.isNotEmpty(appNum)) {
							sb.append(appNum);
						}
					}
				}

				JSONObject import_entJSONObject = bizroledisperm.getJSONObject("entitytypeforbid");
				if (null != import_entJSONObject) {
					String importprop = import_entJSONObject.getString("importprop");
					if (StringUtils.isNotEmpty(importprop)) {
						String entNum = import_entJSONObject.getString(importprop);
						if (StringUtils.isNotEmpty(entNum)) {
							sb.append(entNum);
						}
					}
				}

				JSONObject import_permitemJSONObject = bizroledisperm.getJSONObject("permitemforbid");
				if (null != import_permitemJSONObject) {
					String importprop = import_permitemJSONObject.getString("importprop");
					if (StringUtils.isNotEmpty(importprop)) {
						String permItemNum = import_permitemJSONObject.getString(importprop);
						if (StringUtils.isNotEmpty(permItemNum)) {
							sb.append(permItemNum);
						}
					}
				}

				String key = sb.toString();
				if (StringUtils.isNotEmpty(key)) {
					if (!permStr.add(key)) {
						bizroledispermArr.remove(i);
						// Same step-back keeps the following forbidden permission entry from being
						// skipped.
						i--;
					}
				}
			}
		}

	}

	/**
	 * Turns each non-empty bill into a BusiRoleImportBean and gathers every referenced number into
	 * sets, then loads existing data for each set in one batch call and puts the results into the
	 * check parameter map. Each result is stored as null when its set is empty. The returned
	 * request carries the import type, the key fields and the beans in bill order.
	 */
	private PermBeforeSaveCheckReq wrapPermBeforeSaveCheckReq(List<ImportBillData> billdatas, EnumsImportType enumsImportType, List<String> keyFieldList, Map<String, String> permSmallCtrlTypeMap) {

		// 导入数据VO集合
		Map<String, BusiRoleImportBean> importBeanMap = new LinkedHashMap<>(8);
		// 重复校验前需要的基础数据map
		Map<String, Object> importCheckParamMap = new HashMap<>(8);

		Set<String> busiRoleNumSet = new HashSet<>(8);
		Set<String> busiRoleNameSet = new HashSet<>(8);
		Set<String> busiRoleGroupNumSet = new HashSet<>(8);
		Set<String> comRoleNumSet = new HashSet<>(8);
		Set<String> dimTypeBigSet = new HashSet<>(8);
		Map<String, Set<String>> dimTypeSmallDimNumSetMap = new HashMap<>(8);
		Set<String> appNumSet = new HashSet<>(8);
		Set<String> entNumSet = new HashSet<>(8);
		Set<String> permItemNumSet = new HashSet<>(8);

		BusiRoleImportBean importBean = null;
		Iterator<ImportBillData> it = billdatas.iterator();
		while(it.hasNext()){
			ImportBillData bill = it.next();
			if (bill.isEmpty()) {
				continue;
			}

			JSONObject data = bill.getData();
			if (data == null) {
				continue;
			}
			//number
			String number = StringUtils.isEmpty(data.getString("number")) ? "" : data.getString("number");
			//name
			String name = "";
			Object nameObj = data.get("name");
			if (null != nameObj && nameObj instanceof Map) {
				Map<String, String> nameMap = (Map) nameObj;
				if (null != nameMap && !nameMap.isEmpty()) {
					// Name and description are maps keyed by language; only the text for the
					// current request language is used, so a cell filled only in another language
					// leaves the name empty.
					String curLangName = ((Map<String, String>) nameObj).get(RequestContext.get().getLang().name());
					if (StringUtils.isNotEmpty(curLangName)) {
						name = curLangName;
					}
				}
			}

			// Bean key: for NEW it is number plus name, for OVERRIDE and OVERRIDENEW the number
			// only when number is a key field, otherwise empty; then "|" and the start row are
			// appended, so NEW with number R01, name Sales and start row 5 gives R01Sales|5.
			String busiUniqueStr = "";
			if(EnumsImportType.NEW == enumsImportType){
				busiUniqueStr = number + name;
			}else if(EnumsImportType.OVERRIDE == enumsImportType || EnumsImportType.OVERRIDENEW == enumsImportType){
				// 通用的字段：number
				if(keyFieldList.contains("number")){
					busiUniqueStr = busiUniqueStr + number;
				}
			}
			int startIndex = bill.getStartIndex();
			int endIndex = bill.getEndIndex();
			if (endIndex >= startIndex) {
				busiUniqueStr = busiUniqueStr + "|" +startIndex;
				importBean = importBeanMap.get(busiUniqueStr);
				if (null == importBean) {
					importBean = new BusiRoleImportBean();
					importBean.setLineNum(startIndex);
				}
			}

			if (null == importBean) {
				continue;
			}

			importBean.setNumber(number);
			importBean.setName(name);
			if (StringUtils.isNotEmpty(number)) {
				busiRoleNumSet.add(number);
			}
			if (StringUtils.isNotEmpty(name)) {
				busiRoleNameSet.add(name);
			}

			String usertype = data.getString("usertype");
			importBean.setUserType(usertype);


			Object remarkObj = data.get("description");
			if (null != remarkObj && remarkObj instanceof Map) {
				Map<String, String> remarkMap = (Map) remarkObj;
				if (null != remarkMap && !remarkMap.isEmpty()) {
					String remark = ((Map<String, String>) remarkObj).get(RequestContext.get().getLang().name());
					if (StringUtils.isNotEmpty(remark)) {
						importBean.setRemark(remark);
					}
				}
			}

			String status = data.getString("status");
			importBean.setStatus(status);
			String enable = data.getString("enable");
			importBean.setEnable(enable);

			Object groupObj = data.get("group");
			// The group reference is read through importprop like the other references; its number
			// is queued for the group lookup.
			if (null != groupObj) {
				JSONObject group = (JSONObject) groupObj;
				String importprop = group.getString("importprop");
				if (StringUtils.isNotEmpty(importprop)) {
					String groupNumber = group.getString(importprop);
					if (StringUtils.isNotEmpty(groupNumber)) {
						importBean.setGroupNum(groupNumber);
						busiRoleGroupNumSet.add(groupNumber);
					}
				}
			}

			// 加载分录信息(一条数据包可以有多个分录信息)
			fullComRole(comRoleNumSet, importBean, bill, data, number);
			fullDimObj(permSmallCtrlTypeMap, dimTypeSmallDimNumSetMap, dimTypeBigSet, importBean, bill, data, number);

			fullBcFunc(appNumSet, entNumSet, permItemNumSet, importBean, bill, data, number);

			fullDisFunc(appNumSet, entNumSet, permItemNumSet, importBean, bill, data, number);

			// putIfAbsent keeps the first bean stored under a key.
			importBeanMap.putIfAbsent(busiUniqueStr, importBean);
		}


		//--角色编码
		Map<String,Set<BusiRole>> roleNumberBusiRoleMap = null;
		Map<String, Set<BusiRoleComRole>> comRoleSetMap = null;
		Map<String, Set<BusiRoleDimObj>> dimObjSetMap = null;
		Map<String, Set<BusiRoleBcFuncPerm>> bcFuncPermSetMap = null;
		Map<String, Set<BusiRoleDisFuncPerm>> disFuncPermSetMap = null;

		// Existing roles and their four kinds of entries are looked up by number in one batch
		// each, only when some bill has a number.
		if (!CollectionUtils.isEmpty(busiRoleNumSet)) {
			roleNumberBusiRoleMap = PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(busiRoleNumSet, "number");
			comRoleSetMap = PermBusiRoleHelper.getComRoleSetMap(busiRoleNumSet, "number");
			dimObjSetMap = PermBusiRoleHelper.getDimObjSetMap(busiRoleNumSet, "number");
			bcFuncPermSetMap = PermBusiRoleHelper.getBcFuncPermSetMap(busiRoleNumSet, "number");
			disFuncPermSetMap = PermBusiRoleHelper.getDisFuncPermSetMap(busiRoleNumSet, "number");
		}
		importCheckParamMap.put("roleNumberBusiRoleMap", roleNumberBusiRoleMap);
		importCheckParamMap.put("comRoleSetMap", comRoleSetMap);
		importCheckParamMap.put("dimObjSetMap", dimObjSetMap);
		importCheckParamMap.put("bcFuncPermSetMap", bcFuncPermSetMap);
		importCheckParamMap.put("disFuncPermSetMap", disFuncPermSetMap);

		Map<String, Set<BusiRole>> roleNameBusiRoleMap = null;
		if (!CollectionUtils.isEmpty(busiRoleNameSet)) {
			roleNameBusiRoleMap = PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(busiRoleNameSet, "name");
		}
		importCheckParamMap.put("roleNameBusiRoleMap", roleNameBusiRoleMap);

		Map<String, Set<BusiRoleGroup>> busiRoleGroupMap = null;
		if (!CollectionUtils.isEmpty(busiRoleGroupNumSet)) {
			//角色组编码
			busiRoleGroupMap = BusiRoleGroupHelper.getNumberGroupMap(busiRoleGroupNumSet);
		}
		importCheckParamMap.put("busiRoleGroupMap", busiRoleGroupMap);

		Map<String, Set<ComRole>> comRoleNumberComRoleMap = null;
		Map<String, Set<ComRole>> adminGroupRoleRangeMap = null;
		if (!CollectionUtils.isEmpty(comRoleNumSet)) {
			//通用角色编码
			comRoleNumberComRoleMap = PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(comRoleNumSet, "number");
			//当前用户授权范围内的通用角色
			adminGroupRoleRangeMap = ComRoleService.getAdminGroupRoleRangeMap(comRoleNumSet, "number");
		}
		importCheckParamMap.put("comRoleNumberComRoleMap", comRoleNumberComRoleMap);
		importCheckParamMap.put("adminGroupRoleRangeMap", adminGroupRoleRangeMap);

		Map<String, Map<String, Set<DynamicObject>>> dimTypeDimNumDimDynMap = null;
		Map<String, GetHasPermPermCtrlObjResp> dimTypeAdminHasPermPermCtrlObjMap = null;
		Map<String, Map<String, Boolean>> dimTypeDimNumExistMap = null;
		// For each small dimension type the dimension objects are looked up by number, the current
		// user's permission on them is requested and which numbers exist is recorded; all three
		// maps are keyed by small type.
		if (null != dimTypeSmallDimNumSetMap && !dimTypeSmallDimNumSetMap.isEmpty()) {
			int size = dimTypeSmallDimNumSetMap.size();
			dimTypeDimNumDimDynMap = new HashMap<>(size);
			dimTypeAdminHasPermPermCtrlObjMap =new HashMap<>(size);
			dimTypeDimNumExistMap = new HashMap<>(size);

			for (Map.Entry<String, Set<String>> dimTypeSmallDimNumSet : dimTypeSmallDimNumSetMap.entrySet()) {
				String dimTypeSmall = dimTypeSmallDimNumSet.getKey();
				Set<String> dimNumSet = dimTypeSmallDimNumSet.getValue();
				// Buckets with an empty type or no numbers are skipped, which covers organization
				// entries that had no control type.
				if (StringUtils.isEmpty(dimTypeSmall) || CollectionUtils.isEmpty(dimNumSet)) {
					continue;
				}
				Map<String, Set<DynamicObject>> dimNumDimDynSetMap = IsoDimHelper.getDimDynSetMap(dimNumSet, "number", dimTypeSmall);
				dimTypeDimNumDimDynMap.put(dimTypeSmall, dimNumDimDynSetMap);

				// Ids of all objects matched for this type, across every number, feed the
				// permission request.
				Set<Long> oneDimIdSet = dimNumDimDynSetMap.values().stream().flatMap(x -> x.stream()).map(x -> x.getLong("id")).collect(Collectors.toSet());
				GetHasPermPermCtrlObjResp adminHasPermPermCtrlObj = PermCtrlTypeService.getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq(dimTypeSmall, RequestContext.get().getCurrUserId(), oneDimIdSet, dimNumSet));
				dimTypeAdminHasPermPermCtrlObjMap.put(dimTypeSmall, adminHasPermPermCtrlObj);

				Map<String, Boolean> dimNumExistMap = PermVerifyUtil.getExistMapByNum(dimTypeSmall, dimNumSet);
				dimTypeDimNumExistMap.put(dimTypeSmall, dimNumExistMap);
			}

		}
		importCheckParamMap.put("dimTypeDimNumDimDynMap", dimTypeDimNumDimDynMap);
		importCheckParamMap.put("dimTypeAdminHasPermPermCtrlObjMap", dimTypeAdminHasPermPermCtrlObjMap);
		importCheckParamMap.put("dimTypeDimNumExistMap", dimTypeDimNumExistMap);

		Map<String, PermCtrlType> bigPermCtrlTypeMap = null;
		if (!CollectionUtils.isEmpty(dimTypeBigSet)) {
			PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(null, null, dimTypeBigSet, null, null);
			bigPermCtrlTypeMap = IsoDimHelper.getBigPermCtrlTypeMap(permCtrlTypeReq);
		}
		importCheckParamMap.put("bigPermCtrlTypeMap", bigPermCtrlTypeMap);

		// Application, entity and permission item numbers are checked for existence against their
		// own entity types; the sets mix numbers from both the function and the forbidden
		// permission entries.
		Map<String, Boolean> appNumExistMap = null;
		if(CollectionUtils.isNotEmpty(appNumSet)){
			appNumExistMap = PermVerifyUtil.getExistMapByNum("bos_devportal_bizapp",appNumSet);
		}
		importCheckParamMap.put("appNumExistMap", appNumExistMap);

		Map<String, Boolean> entNumExistMap = null;
		if(CollectionUtils.isNotEmpty(entNumSet)){
			entNumExistMap = PermVerifyUtil.getExistMapByNum("bos_entityobject",entNumSet);
		}
		importCheckParamMap.put("entNumExistMap", entNumExistMap);

		Map<String, Boolean> permItemNumExistMap = null;
		if(CollectionUtils.isNotEmpty(permItemNumSet)){
			permItemNumExistMap = PermVerifyUtil.getExistMapByNum("perm_permitem",permItemNumSet);
		}
		importCheckParamMap.put("permItemNumExistMap", permItemNumExistMap);

		PermBeforeSaveCheckReq req = new PermBeforeSaveCheckReq();
		req.setEnumsImportType(enumsImportType);
		req.setKeyFieldList(keyFieldList);
		req.setNeedCheckBeanMap(importBeanMap);
		req.setCheckNeedParamMap(importCheckParamMap);

		return req;
	}



	/**
	 * Adds one BusiRoleComRole per non-null common role entry to the bean, tagged with the entry's
	 * import row, the role number and the entry id, and collects each non-empty common role code
	 * into comRoleNumSet. An entry is appended only when no equal element, by the class's equals
	 * and hashCode, is already in the list. The bean's list is set only when the bill has at least
	 * one entry.
	 */
	private static void fullComRole(Set<String> comRoleNumSet, BusiRoleImportBean importBean, ImportBillData bill, JSONObject data, String number) {
		List<BusiRoleComRole> busiRoleComRoleList = null == importBean.getComRoleList() ? new ArrayList<>(10) : importBean.getComRoleList();
		BusiRoleComRole busiRoleComRole = null;

		JSONArray role_entryArr = data.getJSONArray("role_entry");
		if (null != role_entryArr && role_entryArr.size() > 0) {
			for (int i = 0; i < role_entryArr.size(); i++) {
				Object role_entryObj = role_entryArr.get(i);
				if (null == role_entryObj) {
					continue;
				}

				busiRoleComRole = new BusiRoleComRole();
				busiRoleComRole.setLineNum(bill.getStartIndex() + i);
				busiRoleComRole.setBusiRoleNum(number);

				JSONObject role_entry = (JSONObject) role_entryObj;
				String comrole_entryid = role_entry.getString("id");
				busiRoleComRole.setEntryId(comrole_entryid);

				JSONObject comroleJSONObject = role_entry.getJSONObject("role_visible");
				if (null != comroleJSONObject) {
					String importprop = comroleJSONObject.getString("importprop");
					if (StringUtils.isNotEmpty(importprop)) {
						String comRoleNum = comroleJSONObject.getString(importprop);
						if (StringUtils.isNotEmpty(comRoleNum)) {
							busiRoleComRole.setComRoleNumber(comRoleNum);
							comRoleNumSet.add(comRoleNum);
						}
					}
				}

				// A fresh set is built from the whole list for each entry, so the work per entry
				// grows with the list size.
				if (Sets.intersection(new HashSet<>(busiRoleComRoleList), Sets.newHashSet(busiRoleComRole)).size() <= 0) {
					busiRoleComRoleList.add(busiRoleComRole);
				}
			}
			importBean.setComRoleList(busiRoleComRoleList);

		}
	}

	/**
	 * Same pattern for organization entries: the big control type is read through importprop and
	 * mapped to its small type, and the dimension number and include-suborganization flag are
	 * copied. Every non-null entry, even one with no type or number, adds its number under its
	 * small type in dimTypeSmallDimNumSetMap; the empty-type bucket is skipped when dimensions are
	 * loaded.
	 */
	private static void fullDimObj(Map<String, String> permSmallCtrlTypeMap, Map<String, Set<String>> dimTypeSmallDimNumSetMap, Set<String> dimTypeBigSet, BusiRoleImportBean importBean, ImportBillData bill, JSONObject data, String number) {
		List<BusiRoleDimObj> busiRoleDimObjList = null == importBean.getDimObjList() ? new ArrayList<>(10) : importBean.getDimObjList();
		BusiRoleDimObj busiRoleDimObj = null;

		JSONArray org_entryArr = data.getJSONArray("org_entry");
		if (null != org_entryArr && org_entryArr.size() > 0) {
			for (int i = 0; i < org_entryArr.size(); i++) {
				Object org_entryObj = org_entryArr.get(i);
				if (null == org_entryObj) {
					continue;
				}

				busiRoleDimObj = new BusiRoleDimObj();
				busiRoleDimObj.setLineNum(bill.getStartIndex() + i);
				busiRoleDimObj.setBusiRoleNum(number);

				JSONObject org_entry = (JSONObject) org_entryObj;
				String dim_entryid = org_entry.getString("id");
				busiRoleDimObj.setEntryId(dim_entryid);

				String dimTypeBig = "";
				String dimTypeSmall = "";
				JSONObject import_permctrltypeJSONObject = org_entry.getJSONObject("import_permctrltype");
				if (null != import_permctrltypeJSONObject) {// 实际上ctrl的显示也就只有大类型
					String importprop = import_permctrltypeJSONObject.getString("importprop");
					if (StringUtils.isNotEmpty(importprop)) {
						dimTypeBig = import_permctrltypeJSONObject.getString(importprop);
						if (StringUtils.isNotEmpty(dimTypeBig)) {
							busiRoleDimObj.setDimTypeBig(dimTypeBig);
							dimTypeSmall = permSmallCtrlTypeMap.get(dimTypeBig);
							busiRoleDimObj.setDimTypeSmall(dimTypeSmall);
						}
					}
				}

				String dimNum = org_entry.getString("import_dimnum");
				if (StringUtils.isNotEmpty(dimNum)) {
					busiRoleDimObj.setDimNum(dimNum);
				}

				if (StringUtils.isNotEmpty(dimTypeBig)) {
					dimTypeBigSet.add(dimTypeBig);
				}
				dimTypeSmallDimNumSetMap.computeIfAbsent(dimTypeSmall, k -> new HashSet<>(8)).add(dimNum);

				// getBoolean reads the cell as a Boolean and gives null when the key is absent;
				// null is stored as is.
				Boolean isincludesuborg_visible = org_entry.getBoolean("isincludesuborg_visible");  // 值可能为null
				busiRoleDimObj.setIncludeSub(isincludesuborg_visible);

				if (Sets.intersection(new HashSet<>(busiRoleDimObjList), Sets.newHashSet(busiRoleDimObj)).size() <= 0) {
					busiRoleDimObjList.add(busiRoleDimObj);
				}
			}
			importBean.setDimObjList(busiRoleDimObjList);

		}
	}

	/**
	 * Reads function permission entries from bizroleperm into BusiRoleBcFuncPerm beans, entry i on
	 * row startIndex + i, and records app, entity and permission item numbers in the shared sets;
	 * duplicates are filtered the same way as common roles.
	 */
	private static void fullBcFunc(Set<String> appNumSet, Set<String> entNumSet, Set<String> permItemNumSet, BusiRoleImportBean importBean, ImportBillData bill, JSONObject data, String number) {
		List<BusiRoleBcFuncPerm> busiRoleBcFuncPermList = null == importBean.getBcFuncPermList() ? new ArrayList<>(10) : importBean.getBcFuncPermList();
		BusiRoleBcFuncPerm busiRoleBcFuncPerm = null;

		JSONArray bizrolepermArr = data.getJSONArray("bizroleperm");
		if (null != bizrolepermArr && bizrolepermArr.size() > 0) {
			for (int i = 0; i < bizrolepermArr.size(); i++) {
				Object bizrolepermObj = bizrolepermArr.get(i);
				if (null == bizrolepermObj) {
					continue;
				}

				busiRoleBcFuncPerm = new BusiRoleBcFuncPerm();

				busiRoleBcFuncPerm.setLineNum(bill.getStartIndex() + i);
				busiRoleBcFuncPerm.setBusiRoleNum(number);

				JSONObject bizroleperm = (JSONObject) bizrolepermObj;
				String bc_entryid = bizroleperm.getString("id");
				busiRoleBcFuncPerm.setEntryId(bc_entryid);

				JSONObject import_appJSONObject = bizroleperm.getJSONObject("bizapp");
				if (null != import_appJSONObject) {
					String importprop = import_appJSONObject.getString("importprop");
					if (StringUtils.isNotEmpty(importprop)) {
						String appNum = import_appJSONObject.getString(importprop);
						if (StringUtils.isNotEmpty(appNum)) {
							busiRoleBcFuncPerm.setAppNumber(appNum);
							appNumSet.add(appNum);
						}
					}
				}

				JSONObject import_entJSONObject = bizroleperm.getJSONObject("entitytype");
				if (null != import_entJSONObject) {
					String importprop = import_entJSONObject.getString("importprop");
					if (StringUtils.isNotEmpty(importprop)) {
						String entNum = import_entJSONObject.getString(importprop);
						if (StringUtils.isNotEmpty(entNum)) {
							busiRoleBcFuncPerm.setEntityNumber(entNum);
							entNumSet.add(entNum);
						}
					}
				}

				JSONObject import_permitemJSONObject = bizroleperm.getJSONObject("permitem");
				if (null != import_permitemJSONObject) {
					String importprop = import_permitemJSONObject.getString("importprop");
					if (StringUtils.isNotEmpty(importprop)) {
						String permItemNum = import_permitemJSONObject.getString(importprop);
						if (StringUtils.isNotEmpty(permItemNum)) {
							busiRoleBcFuncPerm.setPermItemNumber(permItemNum);
							permItemNumSet.add(permItemNum);
						}
					}
				}

				if (Sets.intersection(new HashSet<>(busiRoleBcFuncPermList), Sets.newHashSet(busiRoleBcFuncPerm)).size() <= 0) {
					busiRoleBcFuncPermList.add(busiRoleBcFuncPerm);
				}
			}
			importBean.setBcFuncPermList(busiRoleBcFuncPermList);

		}
	}

	/**
	 * Mirror of fullBcFunc for the forbidden permission entries in bizroledisperm, whose
	 * references sit under bizappforbid, entitytypeforbid and permitemforbid; their numbers go
	 * into the same three sets, so one existence check covers both kinds.
	 */
	private static void fullDisFunc(Set<String> appNumSet, Set<String> entNumSet, Set<String> permItemNumSet, BusiRoleImportBean importBean, ImportBillData bill, JSONObject data, String number) {

		List<BusiRoleDisFuncPerm> busiRoleDisFuncPermList = null == importBean.getDisFuncPermList() ? new ArrayList<>(10) : importBean.getDisFuncPermList();
		BusiRoleDisFuncPerm busiRoleDisFuncPerm = null;

		JSONArray bizroledispermArr = data.getJSONArray("bizroledisperm");
		if (null != bizroledispermArr && bizroledispermArr.size() > 0) {
			for (int i = 0; i < bizroledispermArr.size(); i++) {
				Object bizroledispermObj = bizroledispermArr.get(i);
				if (null == bizroledispermObj) {
					continue;
				}

				busiRoleDisFuncPerm = new BusiRoleDisFuncPerm();
				busiRoleDisFuncPerm.setLineNum(bill.getStartIndex() + i);
				busiRoleDisFuncPerm.setBusiRoleNum(number);

				JSONObject bizroledisperm = (JSONObject) bizroledispermObj;
				String dis_entryid = bizroledisperm.getString("id");
				busiRoleDisFuncPerm.setEntryId(dis_entryid);

				JSONObject import_appJSONObject = bizroledisperm.getJSONObject("bizappforbid");
				if (null != import_appJSONObject) {
					String importprop = import_appJSONObject.getString("importprop");
					if (StringUtils.isNotEmpty(importprop)) {
						String appNum = import_appJSONObject.getString(importprop);
						if (StringUtils.isNotEmpty(appNum)) {
							busiRoleDisFuncPerm.setAppNumber(appNum);
							appNumSet.add(appNum);
						}
					}
				}

				JSONObject import_entJSONObject = bizroledisperm.getJSONObject("entitytypeforbid");
				if (null != import_entJSONObject) {
					String importprop = import_entJSONObject.getString("importprop");
					if (StringUtils.isNotEmpty(importprop)) {
						String entNum = import_entJSONObject.getString(importprop);
						if (StringUtils.isNotEmpty(entNum)) {
							busiRoleDisFuncPerm.setEntityNumber(entNum);
							entNumSet.add(entNum);
						}
					}
				}

				JSONObject import_permitemJSONObject = bizroledisperm.getJSONObject("permitemforbid");
				if (null != import_permitemJSONObject) {
					String importprop = import_permitemJSONObject.getString("importprop");
					if (StringUtils.isNotEmpty(importprop)) {
						String permItemNum = import_permitemJSONObject.getString(importprop);
						if (StringUtils.isNotEmpty(permItemNum)) {
							busiRoleDisFuncPerm.setPermItemNumber(permItemNum);
							permItemNumSet.add(permItemNum);
						}
					}
				}

				if (Sets.intersection(new HashSet<>(busiRoleDisFuncPermList), Sets.newHashSet(busiRoleDisFuncPerm)).size() <= 0) {
					busiRoleDisFuncPermList.add(busiRoleDisFuncPerm);
				}
			}
			importBean.setDisFuncPermList(busiRoleDisFuncPermList);

		}
	}

}
