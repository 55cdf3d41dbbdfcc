/*
 * Runs when rule-to-business-object assignment records are saved. It adds a save validator, and
 * after the transaction it clears the operation-rule and rule-object caches. It then writes one
 * enable or disable operation log entry for each saved record, with before and after snapshots,
 * and cancels the form data-rights display for each record's app and entity pair.
 */
package kd.bos.permission.formplugin.oprule;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.OprLogHelper;
import kd.bos.permission.log.model.LogOprEvent;
import kd.bos.permission.log.model.LogOprInfo;
import kd.bos.permission.log.service.PermLogService;

public class OperationRuleObjSavePlugin extends AbstractOperationServicePlugIn {

	protected static final Log logger = LogFactory.getLog(OperationRuleObjSavePlugin.class);

	/**
	 * The option variables may be null, and an empty map stands in so later lookups return null
	 * instead of throwing.
	 */
	private Map<String, String> getOptionVariables() {
		Map<String, String> variables = getOption().getVariables();
		variables = null == variables ? new HashMap<>(8) : variables;
		return variables;
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new OperationRuleObjSaveValidator());
	}

	/**
	 * save之后事务操作
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// 清除特殊规则缓存
		CacheMrg.clearCache(CacheMrg.getType4OperationRule());
		// Both rule caches are cleared before logging, so later reads reload the saved
		// assignments.
		CacheMrg.clearCache(CacheMrg.getType4OperationRuleObj());
		permHandle(e.getDataEntities());
	}

	private void permHandle(DynamicObject[] dataEntities) {
		// With no saved records, nothing is logged and no display is cancelled.
		int count = dataEntities.length;
		if (count == 0) {
			return;
		}
		// 存储启用时日志信息
		Map<String, Map<String, Object>> enableLogMap = new HashMap<>(count);
		// 存储禁用时日志信息
		Map<String, Map<String, Object>> disableLogMap = new HashMap<>(count);

		List<Map<String, String>> appEntityList = new ArrayList<>(count);
		// 缓存特殊数据权限规则信息
		Map<String, LogOprInfo> ruleLogInfoMap = new HashMap<>(count);
		for (DynamicObject obj : dataEntities) {
			// 特殊数据权限规则
			DynamicObject ruleObj = obj.getDynamicObject("operationrule");
			// 实体类型
			DynamicObject entityObj = obj.getDynamicObject("entitytype");
			// Records without a rule or entity type are skipped entirely: they get no log entry
			// and no display cancellation.
			if (ruleObj == null || entityObj == null) {
				continue;
			}
			LogOprInfo logOprInfo = new LogOprInfo();
			// 是否启用
			boolean enable = obj.getBoolean("objenabled");
			// 特殊数据权限规则
			LogOprInfo ruleInfo = getRuleInfo(enable, ruleObj, ruleLogInfoMap);
			// The shared rule details are copied into a new per-record info, so the per-record
			// fields set below never change the cached rule entry.
			logOprInfo.setOperationRuleId(ruleInfo.getOperationRuleId());
			logOprInfo.setName(ruleInfo.getName());
			logOprInfo.setPublicYesOrNo(ruleInfo.getPublicYesOrNo());
			logOprInfo.setPresetYesOrNo(ruleInfo.getPresetYesOrNo());
			logOprInfo.setRuleText(ruleInfo.getRuleText());
			logOprInfo.setOperationKey(ruleInfo.getOperationKey());
			logOprInfo.setOperation(ruleInfo.getOperation());
			// ID
			String id = obj.getString("id");
			// 记录日志信息map
			Map<String, Map<String, Object>> oprLogMap = enable ? enableLogMap : disableLogMap;
			Map<String, Object> logInfoMap = new HashMap<>(4);
			oprLogMap.put(id, logInfoMap);
			logInfoMap.put("esloginfo", logOprInfo);
			// 适用业务对象设置
			logOprInfo.setOperationRuleObjId(id);
			logOprInfo.setEntityId(entityObj.getPkValue().toString());
			logOprInfo.setEntityName(entityObj.getString("name"));
			// 业务应用
			DynamicObject appObj = obj.getDynamicObject("bizapp");
			if (appObj != null) {
				logOprInfo.setAppId(appObj.getPkValue().toString());
				logOprInfo.setAppName(appObj.getString("name"));
			}
			// 获取启用禁用操作前数据
			if (enable) {
				// The "before" snapshot uses the opposite flag: enabling logs "0" before and "1"
				// after, while disabling logs "1" before and "0" after.
				logOprInfo.setObjenabled("0");
				logInfoMap.put("pre_data", getChangeData(logOprInfo));
				logOprInfo.setObjenabled("1");
			} else {
				logOprInfo.setObjenabled("1");
				logInfoMap.put("pre_data", getChangeData(logOprInfo));
				logOprInfo.setObjenabled("0");
			}
			// 获取启用禁用操作后数据
			logInfoMap.put("after_data", getChangeData(logOprInfo));

			Map<String, String> appEntityMap = new HashMap<>(1);
			// A single-entry map of app id to entity id. The app id is null when the record has no
			// business app.
			appEntityMap.put(logOprInfo.getAppId(), logOprInfo.getEntityId());
			appEntityList.add(appEntityMap);
		}
		String opFormNum = "perm_operationruleassign";
		Map<String, String> variables = getOptionVariables();
		// The current app comes from the "currbizappid" option variable and, with the form number,
		// decides the app id under which both logs are written.
		String currbizappnum = variables.get("currbizappid");
		String opAppId = AppHelper.getCurAppId(opFormNum, currbizappnum);
		// Each bucket is logged under its own business type, so enabled and disabled records are
		// written separately.
		OprLogHelper.add(PermLogService.getPermLogBusiType("opr_enable"), enableLogMap, opFormNum, opAppId);
		OprLogHelper.add(PermLogService.getPermLogBusiType("opr_disable"), disableLogMap, opFormNum, opAppId);
		// 取消业务对象的表单数据权限显示
		PermFormCommonUtil.cancelShowFormDataRights(appEntityList);
	}

	private LogOprInfo getRuleInfo(boolean enable, DynamicObject ruleObj,
			Map<String, LogOprInfo> ruleLogInfoMap) {
		String ruleId = ruleObj.getString("id");
		LogOprInfo ruleInfo = ruleLogInfoMap.get(ruleId);
		if (ruleInfo == null) {
			ruleInfo = new LogOprInfo();
			ruleLogInfoMap.put(ruleId, ruleInfo);
			ruleInfo.setOperationRuleId(ruleId);
			ruleInfo.setName(ruleObj.getString("name"));
			// Boolean flags are stored as "1" or "0" strings in the log info.
			ruleInfo.setPublicYesOrNo(ruleObj.getBoolean("ispublic") ? "1" : "0");
			ruleInfo.setPresetYesOrNo(ruleObj.getBoolean("ispreset") ? "1" : "0");
			ruleInfo.setRuleText(PermCommonUtil.replaceBackSlach(ruleObj.getString("rule")));
			if (enable) {
				ruleInfo.setOperationKey("enable");
				ruleInfo.setOperation(ConstantsHelper.getEnable());
			} else {
				ruleInfo.setOperationKey("disable");
				ruleInfo.setOperation(ConstantsHelper.getDisable());
			}
		}
		return ruleInfo;
	}

	/**
	 * 返回变更的data
	 */
	private String getChangeData(LogOprInfo logOprInfo) {
		try {
			// The snapshot serializes only the info. The four lists are empty.
			LogOprEvent logEvent = new LogOprEvent(logOprInfo, Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST, Collections.EMPTY_LIST);
			String data = new ObjectMapper().writeValueAsString(logEvent);
			return data;
		} catch (JsonProcessingException e) {
			logger.warn("解析特殊数据权限操作前数据失败：" + logOprInfo.getName(), e);
			// On serialization failure, a null snapshot is stored and the log is still written.
			return null;
		}
	}
}
