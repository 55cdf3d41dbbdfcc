/*
 * Validates a batch of operation-rule application records in two passes before they are saved. The
 * first pass takes each enabled record that has both an entity type and a rule, and groups it by
 * rule id. Each group keeps the rule's operation key, the field set parsed from the rule's filter
 * grid and a map from entity id to record, and is checked by OperationRuleMatcher. The second pass
 * compares the batch with already-enabled stored records for the collected entities and
 * operations, keyed by app and entity. It flags any record whose app, entity and operation are
 * already held by a different primary key.
 */
package kd.bos.permission.formplugin.oprule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 操作规则应用单据保存校验
 */
public class OperationRuleObjSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // The collections are sized to the batch; allEntities and allOperations are filled only
        // from enabled records that have a rule, and they bound the database lookup in
        // duplicateValidate.
        int count = dataEntities.length;
        Map<String, Map<String, Object>> enableRuleMap = new HashMap<>(count);
        Set<String> allEntities = new HashSet<>(count);
        Set<String> allOperations = new HashSet<>(count);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject ruleEntityObj = dataEntity.getDataEntity();
            DynamicObject entityObj = ruleEntityObj.getDynamicObject("entitytype");
            if (entityObj == null) {
                continue;
            }
            String entity = entityObj.getPkValue().toString();
            // The record is labelled with its entity id before the enabled check, so even disabled
            // records carry it in the validation result.
            dataEntity.setBillNo(entity);
            DynamicObject ruleObj = ruleEntityObj.getDynamicObject("operationrule");
            // 未设置规则或者未勾选启用
            if (ruleObj == null || !ruleEntityObj.getBoolean("objenabled")) {
                continue;
            }
            String ruleId = ruleObj.getPkValue().toString();
            Map<String, Object> ruleInfoMap = enableRuleMap.get(ruleId);
            // Rule info is built once per rule id, and later records using the same rule only add
            // their entity; for example, records for entities A and B both on rule R give one
            // entry R whose entitytype map holds A and B.
            if (ruleInfoMap == null) {
                ruleInfoMap = new HashMap<>(4);
                enableRuleMap.put(ruleId, ruleInfoMap);

                String operation = ruleObj.getString("operation_key");
                allOperations.add(operation);
                ruleInfoMap.put("operation_key", operation);
                ruleInfoMap.put("rule_field", PermFormCommonUtil.parseFilterGrid(ruleObj.getString("rule")));
            }
            // If two batch records share both rule and entity, the later one replaces the earlier
            // in this map, so matcher errors land only on the last one.
            Map<String, ExtendedDataEntity> entities = (Map<String, ExtendedDataEntity>)
                    ruleInfoMap.computeIfAbsent("entitytype", v -> new HashMap<>(dataEntities.length));
            entities.put(entity, dataEntity);
            allEntities.add(entity);
        }

        enableRuleValidate(enableRuleMap);

        duplicateValidate(allEntities, allOperations);
    }

    /**
     * Runs the matcher once per enabled rule over all of its entities and turns each failed result
     * into an error on the record for that entity id.
     */
    private void enableRuleValidate(Map<String, Map<String, Object>> enableRuleMap) {
        if (enableRuleMap.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Map<String, Object>> entry : enableRuleMap.entrySet()) {
            Map<String, Object> ruleInfoMap = entry.getValue();
            String operation = (String) ruleInfoMap.get("operation_key");
            Map<String, ExtendedDataEntity> entities = (Map<String, ExtendedDataEntity>) ruleInfoMap.get("entitytype");

            OperationRuleMatcher matcher =
                    new OperationRuleMatcher(entities.keySet(), operation, (Set<String>) ruleInfoMap.get("rule_field"));
            // Results are keyed by entity id, which is mapped back to the batch record through the
            // rule's entitytype map.
            Map<String, OperationRuleMatcher.Result> matchMap = matcher.match();
            for (Map.Entry<String, OperationRuleMatcher.Result> matchEntry : matchMap.entrySet()) {
                OperationRuleMatcher.Result result = matchEntry.getValue();
                if (!result.isSuccess()) {
                    addErrorMessage(entities.get(matchEntry.getKey()), result.getMessage());
                }
            }
        }
    }

    private void duplicateValidate(Set<String> allEntities, Set<String> allOperations) {
        // 先加载数据库中已启用规则的主键（按应用和实体分组），再与本批次数据比对
        Map<String, Map<String, Object>> entityOperationPkMap = new HashMap<>(dataEntities.length);
        loadExistsRule(allEntities, allOperations, entityOperationPkMap);
        // Batch records are checked in order against the stored keys: the first record to claim an
        // app, entity and operation that no stored row holds registers its own primary key, and
        // any later record with the same key but a different primary key gets the error.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject ruleEntityObj = dataEntity.getDataEntity();
            // 未勾选启用
            if (!ruleEntityObj.getBoolean("objenabled")) {
                continue;
            }
            DynamicObject entityObj = ruleEntityObj.getDynamicObject("entitytype");
            if (entityObj == null) {
                continue;
            }
            DynamicObject ruleObj = ruleEntityObj.getDynamicObject("operationrule");
            if (ruleObj == null) {
                continue;
            }

            // Records without an app contribute an empty app part to the key, so they only clash
            // with other app-less records for the same entity.
            String app = "";
            DynamicObject appObj = ruleEntityObj.getDynamicObject("bizapp");
            if (appObj != null) {
                app = appObj.getPkValue().toString();
            }
            String entity = entityObj.getPkValue().toString();
            String entityMatchKey = getEntityMatchKey(app, entity);
            String operation = ruleObj.getString("operation_key");
            Object currentPk = ruleEntityObj.getPkValue();

            Map<String, Object> opPkMap = entityOperationPkMap.get(entityMatchKey);
            if (opPkMap == null) {
                opPkMap = new HashMap<>(allOperations.size());
                opPkMap.put(operation, currentPk);
                entityOperationPkMap.put(entityMatchKey, opPkMap);
            } else {
                Object pk = opPkMap.get(operation);
                if (pk == null) {
                    opPkMap.put(operation, currentPk);
                } else if (!Objects.equals(currentPk, pk)) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString(
                                    "“%1$s”已经启用了同种“操作代码(%2$s)”的规则，不允许重复设置。",
                                    "OperationRuleObjSaveValidator_0", "bos-permission-formplugin", new Object[0]),
                                    entityObj.getString("name"), operation));
                }
            }
        }
    }

    private void loadExistsRule(Set<String> allEntities, Set<String> allOperations,
                                Map<String, Map<String, Object>> entityOperationPkMap) {
        // With no enabled entity or operation in the batch, there is nothing stored to compare
        // against.
        if (allEntities.isEmpty() || allOperations.isEmpty()) {
            return;
        }
        // The operation key is read through the rule reference and aliased, so each row exposes it
        // as operation_key.
        String selectFields = "id,bizapp,entitytype,operationrule.operation_key operation_key";
        QFilter opFilter = new QFilter("operationrule.operation_key", "in", allOperations);
        QFilter entityFilter = new QFilter("entitytype", "in", allEntities);
        QFilter enableFilter = new QFilter("objenabled", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[]{opFilter, entityFilter, enableFilter};
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "OperationRuleObjSavePlugin.OperationRuleObjValidator.duplicateValidate",
                "perm_operationruleobj", selectFields, filters, "")) {
            for (Row row : dataSet) {
                String app = row.getString("bizapp");
                String entity = row.getString("entitytype");
                // Stored rows are grouped with the same app@@entity key format that the batch pass
                // builds.
                Map<String, Object> opPkMap = entityOperationPkMap.computeIfAbsent(getEntityMatchKey(app, entity),
                        v -> new HashMap<>(allOperations.size()));
                // If several stored rows share app, entity and operation, the last row read
                // decides the primary key the batch is compared with.
                opPkMap.put(row.getString("operation_key"), row.get("id"));
            }
        }
    }

    /**
     * Joins app id and entity id with "@@" into the grouping key used by both the stored-row load
     * and the batch pass.
     */
    private String getEntityMatchKey(String app, String entity) {
        return app + "@@" + entity;
    }

}
