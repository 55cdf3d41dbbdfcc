package kd.bos.permission.log.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.log.model.LogOprEvent;
import kd.bos.permission.log.model.LogOprInfo;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Permission change log of the operation rules (特殊数据权限).
 */
public class OprLogHelper {

    private static final Log logger = LogFactory.getLog(OprLogHelper.class);

    private OprLogHelper() {
    }

    /**
     * Writes one permission log entry per map entry (when the permission log is on).
     *
     * @param busiType the log's business type; nothing is written without one
     * @param logMap   key -> {"esloginfo": LogOprInfo, "pre_data": snapshot, "after_data": snapshot}
     * @param formNum  the form the change was made in
     * @param appId    the app of that form
     */
    public static void add(PermLogBusiType busiType, Map<String, Map<String, Object>> logMap, String formNum,
            String appId) {
        if (busiType == null || logMap == null || logMap.isEmpty() || !PermCommonUtil.isEnablePermLog()) {
            return;
        }
        AppInfo appInfo = AppHelper.getMetaAppInfo(appId);
        String cloudId = appInfo == null ? null : appInfo.getCloudId();
        List<Map<String, Object>> logs = new ArrayList<>(logMap.size());
        for (Map.Entry<String, Map<String, Object>> entry : logMap.entrySet()) {
            Map<String, Object> info = entry.getValue();
            LogOprInfo oprInfo = (LogOprInfo) info.get("esloginfo");
            Map<String, Object> log = new HashMap<>(16);
            log.put("number", PermLogUtil.getPermLogFnumber());
            log.put("busi_from", busiType.getBusiTypeDesc());
            log.put("busi_type", busiType.getBusiType());
            log.put("cloud_id", cloudId);
            log.put("app_id", appId);
            log.put("form_identity", formNum);
            log.put("op", oprInfo == null ? null : oprInfo.getOperationKey());
            log.put("opbtn", oprInfo == null ? null : oprInfo.getOperation());
            log.put("interface_method", "kd.bos.permission.log.helper.OprLogHelper.add");
            log.put("op_item_number", entry.getKey());
            log.put("op_item_name", oprInfo == null ? null
                : (oprInfo.getEntityName() == null ? oprInfo.getName() : oprInfo.getName() + " - " + oprInfo.getEntityName()));
            log.put("pre_data", info.get("pre_data"));
            log.put("after_data", info.get("after_data"));
            // the log's text columns take no nulls: an unknown value is written as a blank
            for (Map.Entry<String, Object> value : log.entrySet()) {
                if (value.getValue() == null && !value.getKey().endsWith("_data")) {
                    value.setValue(" ");
                }
            }
            logs.add(log);
        }
        BDLogHelper.addBDLog(new BDLogInfo(EnumBDLogType.PERM.getType(), logs, true));
    }

    /**
     * A JSON snapshot of an operation rule for the permission log: the rule's name, flags, operation
     * and condition, with the entity and app the change concerns.
     *
     * @param ruleId            the rule
     * @param lang              the language of the names
     * @param after             whether it is the snapshot after the change
     * @param busiType          the log's business type
     * @param appId             the app (may be empty)
     * @param entityNum         the entity (may be empty)
     * @param operationRuleObjId the rule object concerned, if any
     */
    public static String oprEventImage(String ruleId, String lang, boolean after, PermLogBusiType busiType,
            String appId, String entityNum, String operationRuleObjId) {
        LogOprInfo info = new LogOprInfo();
        info.setOperationRuleId(ruleId);
        info.setOperationRuleObjId(operationRuleObjId);
        info.setAppId(appId);
        info.setEntityId(entityNum);
        DynamicObject rule = BusinessDataServiceHelper.loadSingle(ruleId, "perm_operationrule");
        if (rule != null) {
            info.setName(rule.getString("name"));
            info.setPublicYesOrNo(rule.getBoolean("ispublic") ? "1" : "0");
            info.setPresetYesOrNo(rule.getBoolean("ispreset") ? "1" : "0");
            info.setOperationKey(rule.getString("operation_key"));
            info.setRuleText(PermCommonUtil.replaceBackSlach(rule.getString("rule")));
        }
        try {
            return new ObjectMapper().writeValueAsString(new LogOprEvent(info, Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList()));
        } catch (JsonProcessingException e) {
            logger.warn("OprLogHelper.oprEventImage: " + ruleId, e);
            return null;
        }
    }
}
