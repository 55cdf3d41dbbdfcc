/*
 * Checks, for each requested business object type, whether it has the given operation and every
 * given field, and returns one Result per type number, with failures carried as messages rather
 * than thrown. match() loads all type records in one batch and runs the operation check and then
 * the field check on each. When more than BATCH_LIMIT types are requested, it first reads each
 * type's inherit path and the batch-template entries that already match. A type whose path reaches
 * such an entry skips the per-type checks. Types with no record get a failed Result. The public
 * rule entity's operations and fields are loaded lazily and used only to show display names in
 * failure messages.
 */
package kd.bos.permission.formplugin.oprule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.MulComboProp;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 特殊数据权限规则匹配业务对象。
 */
public class OperationRuleMatcher {
    private static final Log log = LogFactory.getLog(OperationRuleMatcher.class);
    /** 业务对象类型集合 */
    private Set<String> entityNumbers;
    /** 操作标识 */
    private String operation;
    /** 属性集合 */
    private Set<String> fields;
    /** 缓存 */
    private IPageCache pageCache;
    /** 匹配结果Map */
    private Map<String, Result> resultMap;
    /** 公共规则操作Map */
    private Map<String, String> publicRuleOperationMap;
    private Map<String, IDataEntityProperty> publicRuleFieldMap = null;
    /** 批量处理业务对象数量限制 */
    private static final int BATCH_LIMIT = 20;
    /** 缓存键名-用于会话页面缓存匹配的业务单据的数据 */
    private static final String CACHE_MATCHED_TEMPLATES = "matchedTemplates";

    /**
     * 构造特殊数据权限规则匹配对象
     *
     * @param entityNumbers 业务对象类型集合
     * @param operation     操作标识
     * @param fields        属性集合
     */
    public OperationRuleMatcher(Set<String> entityNumbers, String operation, Set<String> fields) {
        // A null page cache means getMatchedTemplates recomputes the template matches on every
        // call instead of reusing a stored copy.
        this(entityNumbers, operation, fields, null);
    }

    /**
     * 构造特殊数据权限规则匹配对象
     *
     * @param entityNumbers 业务对象类型集合
     * @param operation     操作标识
     * @param fields        属性集合
     * @param pageCache     页面缓存
     */
    public OperationRuleMatcher(Set<String> entityNumbers, String operation, Set<String> fields, IPageCache pageCache) {
        this.entityNumbers = entityNumbers;
        this.operation = operation;
        this.fields = fields;
        this.pageCache = pageCache;
        // The result map is sized to the number of requested types, since match() adds at most one
        // entry per requested number.
        this.resultMap = new HashMap<>(entityNumbers.size());
    }

    /**
     * 执行特殊数据权限规则匹配逻辑。
     * <ul>
     *     <li>这里处理匹配到的业务对象类型匹配过程。</li>
     *     <li>异常统一不向上抛出，因结果中存在失败信息，通过Result失败的失败内容传递。</li>
     * </ul>
     *
     * @return 业务对象类型匹配结果
     */
    public Map<String, Result> match() {
        // A null or empty set returns the empty result map without loading anything.
        if (CollectionUtils.isEmpty(entityNumbers)) {
            return resultMap;
        }
        log.info("开始批量执行业务对象匹配特殊数据权限规则：" + entityNumbers.size());
        final Map<String, List<String>> entityHierarchyMap;
        final Map<String, String> matchEntityMap;
        // Template matching only runs above the limit: with 21 numbers both maps are built, while
        // with 20 or fewer they stay empty, so isTemplateMatched always returns false and every
        // type is checked on its own.
        if (entityNumbers.size() > BATCH_LIMIT) {
            entityHierarchyMap = getEntityHierarchy();
            matchEntityMap = getMatchedTemplates();
        } else {
            entityHierarchyMap = new HashMap<>(0);
            matchEntityMap = new HashMap<>(0);
        }
        // 块查询所有业务对象元数据并执行匹配。
        List<String> compareEntityNumbers = new ArrayList<>(entityNumbers);
        // The map is keyed by primary key, and Result takes its entity number from that key, so
        // result entries and loaded records share the same numbers.
        Map<Object, DynamicObject> entityObjectMap = BusinessDataServiceHelper.loadFromCache(compareEntityNumbers.toArray(), "bos_objecttype");
        for (Map.Entry<Object, DynamicObject> entry : entityObjectMap.entrySet()) {
            final DynamicObject entityObj = entry.getValue();
            Result result = new Result(entityObj);
            resultMap.put(result.getEntityNumber(), result);
            // A type that matches through a template keeps the default success state without any
            // operation or field lookup.
            if (!isTemplateMatched(result.getEntityNumber(), entityHierarchyMap, matchEntityMap)) {
                // The boolean return is ignored here because any failure is already written into
                // the Result passed in.
                isEntityMatched(result.getEntityNumber(), result);
            }
        }
        // 存在不存在的业务对象，也包含进来返回失败结果。
        if (compareEntityNumbers.size() > entityObjectMap.size()) {
            compareEntityNumbers.removeAll(entityObjectMap.keySet());
            for (String entityNumber : compareEntityNumbers) {
                // Built with a null record, so the number is not set by the constructor and must
                // be set explicitly.
                Result result = new Result(null);
                resultMap.put(entityNumber, result);
                result.setEntityNumber(entityNumber);
                result.fail(String.format(ResManager.loadKDString("“%1$s”业务对象不存在。", "OperationRuleMatcher_6", "bos-permission-formplugin", new Object[0]), entityNumber));
            }
        }
        log.info("完成批量执行业务对象匹配特殊数据权限规则：" + resultMap.size());
        return resultMap;
    }

    /**
     * 获取业务对象继承关系
     *
     * @return 继承关系Map，键名为实体类型标识，值为继承路径。
     */
    private Map<String, List<String>> getEntityHierarchy() {
        // Builds one placeholder per number, e.g. three numbers give "?,?,?", and keeps the values
        // in the same order for binding.
        StringJoiner sqlParams = new StringJoiner(",");
        List<Object> paramValues = new ArrayList<>(entityNumbers.size());
        entityNumbers.forEach(entityNumber -> {
            sqlParams.add("?");
            paramValues.add(entityNumber);
        });
        Map<String, List<String>> entityHierarchyMap = new HashMap<>(sqlParams.length());
        DB.query(DBRoute.meta, String.format("select fnumber,finheritpath from t_meta_entitydesign where fnumber in (%s)", sqlParams), paramValues.toArray(), rs -> {
            while (rs.next()) {
                String inheritPath = rs.getString("finheritpath");
                // Types with no inherit path are left out, so isTemplateMatched returns false for
                // them.
                if (inheritPath == null) {
                    continue;
                }
                // Splitting drops blank parts, e.g. ",a,,b," yields [a, b]; a path with no
                // non-blank part is not stored.
                String[] splitPathArr = inheritPath.split(",");
                List<String> paths = new ArrayList<>();
                for (String path : splitPathArr) {
                    if (StringUtils.isNotBlank(path)) {
                        paths.add(path);
                    }
                }
                if (!paths.isEmpty()) {
                    entityHierarchyMap.put(rs.getString("fnumber"), paths);
                }
            }
            // The handler's return value is not used; the results are collected in
            // entityHierarchyMap.
            return "";
        });
        return entityHierarchyMap;
    }

    /**
     * 获取匹配过的业务对象数据
     *
     * @return 实体标识Map
     */
    private Map<String, String> getMatchedTemplates() {
        // The key joins the prefix, the operation and the field set's string form with "@@", e.g.
        // "matchedTemplates@@save@@[a, b]", so a different operation or field set never reuses
        // another's cached result.
        final StringJoiner cacheKey = new StringJoiner("@@");
        cacheKey.add(CACHE_MATCHED_TEMPLATES);
        cacheKey.add(operation);
        cacheKey.add(fields.toString());
        String cacheMatchEntities = pageCache == null ? null : pageCache.get(cacheKey.toString());
        if (cacheMatchEntities != null) {
            // A cached hit returns the deserialized JSON map and skips every metadata lookup
            // below.
            return SerializationUtils.fromJsonString(cacheMatchEntities, Map.class);
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_opruleassign_batch");
        // The template choices are the combo items of the "template" property on
        // perm_opruleassign_batch.
        final List<ValueMapItem> templateItems = ((MulComboProp) dataEntityType.getProperty("template")).getComboItems();
        Map<String, String> matchEntityMap = new HashMap<>(templateItems.size());
        for (ValueMapItem item : templateItems) {
            // Each item value must split into exactly two parts, entity number and template key,
            // e.g. "x@@y" gives entity x and key y; anything else is skipped.
            String[] entityInfo = item.getValue().split("@@");
            if (entityInfo.length != 2) {
                continue;
            }
            final String entityNumber = entityInfo[0];
            // 判断公共规则标识和指定的实体类型
            if (PermFormCommonUtil.getOperationRuleEntity().equals(entityNumber) || isEntityMatched(entityNumber, null)) {
                // Keyed by the template key, which isTemplateMatched compares against the inherit
                // path parts.
                matchEntityMap.put(entityInfo[1], entityNumber);
            }
        }
        if (pageCache != null) {
            // Stored only when a page cache was given, under the same key read above.
            pageCache.put(cacheKey.toString(), SerializationUtils.toJsonString(matchEntityMap));
        }
        return matchEntityMap;
    }

    /**
     * 识别业务实体是否匹配特殊数据权限规则配置。
     * <ul>
     *     <li>业务实体从元数据获取操作与属性，与参数中操作和属性集合判断，不在内部直接返回True返回False。</li>
     *     <li>结果用于标识操作结果提示使用。</li>
     * </ul>
     *
     * @param entity 业务实体标识
     * @param result 匹配结果数据
     * @return 业务实体是否能被特殊数据权限规则适用
     */
    private boolean isEntityMatched(String entity, Result result) {
        if (!isOperationMatched(entity, result)) {
            return false;
        }
        return isPropertyMatched(entity, result);
    }

    /**
     * 识别业务对象的数据是否匹配特殊权限规则操作标识
     *
     * @param entity 业务实体标识
     * @param result 匹配结果数据
     * @return 业务对象的数据是否匹配特殊权限规则操作标识
     */
    private boolean isOperationMatched(String entity, Result result) {
        // A blank operation accepts every type.
        if (StringUtils.isBlank(this.operation)) {
            return true;
        }
        Map<String, String> operation = getOperation(entity);
        // A null map means the operation lookup threw, and this is reported as a query failure
        // rather than a missing operation.
        if (operation == null) {
            if (result != null) {
                result.fail(String.format(ResManager.loadKDString("“%1$s”业务对象查询失败，请联系管理员处理。", "OperationRuleMatcher_1", "bos-permission-formplugin", new Object[0]), result.getEntityObject().getString("name")));
            }
        } else {
            // Only the operation key is compared. The public rule map below is consulted only to
            // add a display name to the message.
            if (operation.containsKey(this.operation)) {
                return true;
            }
            if (result != null) {
                String operationName = getPublicRuleOperationMap().get(this.operation);
                if (operationName == null) {
                    result.fail(String.format(ResManager.loadKDString("“%1$s”不存在“%2$s”操作。", "OperationRuleMatcher_2", "bos-permission-formplugin", new Object[0]), result.getEntityObject().getString("name"), this.operation));
                } else {
                    result.fail(String.format(ResManager.loadKDString("“%1$s”不存在“%2$s（%3$s）”操作。", "OperationRuleMatcher_3", "bos-permission-formplugin", new Object[0]), result.getEntityObject().getString("name"), operationName, this.operation));
                }
            }
        }
        return false;
    }

    /**
     * 识别业务对象的数据是否匹配特殊权限规则属性过滤
     *
     * @param entity 业务实体标识
     * @param result 匹配结果数据
     * @return 业务对象的数据是否匹配特殊权限规则属性过滤
     */
    private boolean isPropertyMatched(String entity, Result result) {
        // An empty or null field set accepts every type.
        if (CollectionUtils.isEmpty(fields)) {
            return true;
        }
        Map<String, IDataEntityProperty> fieldMap = getAllFields(entity);
        // Null means the entity's metadata lookup threw, which is reported as a query failure.
        if (fieldMap == null) {
            if (result != null) {
                result.fail(String.format(ResManager.loadKDString("“%1$s”业务对象查询失败，请联系管理员处理。", "OperationRuleMatcher_1", "bos-permission-formplugin", new Object[0]), result.getEntityObject().getString("name")));
            }
            return false;
        }
        for (String filterProp : fields) {
            if (fieldMap.get(filterProp) != null) {
                continue;
            }
            if (result != null) {
                // The display name comes from the public rule entity's fields. When the field is
                // unknown there too, only its key is shown.
                IDataEntityProperty property = getPublicRuleFieldMap().get(filterProp);
                if (property == null) {
                    result.fail(String.format(ResManager.loadKDString("“%1$s”不存在“%2$s”属性。", "OperationRuleMatcher_4", "bos-permission-formplugin", new Object[0]), result.getEntityObject().getString("name"), filterProp));
                } else {
                    result.fail(String.format(ResManager.loadKDString("“%1$s”不存在“%2$s（%3$s）”属性。", "OperationRuleMatcher_5", "bos-permission-formplugin", new Object[0]), result.getEntityObject().getString("name"), property.getDisplayName(), filterProp));
                }
            }
            return false;
        }
        return true;
    }

    /**
     * 业务对象匹配的特殊规则
     *
     * @param entityNumber       业务实体标识
     * @param entityHierarchyMap 实体类型继承关系Map
     * @param matchEntityMap     已配置批量层级Map
     * @return 业务对象是否匹配触发模板
     */
    private boolean isTemplateMatched(String entityNumber, Map<String, List<String>> entityHierarchyMap, Map<String, String> matchEntityMap) {
        // Returns true when any part of the type's inherit path is a key of the matched-template
        // map, e.g. path [a, b] with key b matches.
        final List<String> paths = entityHierarchyMap.get(entityNumber);
        if (CollectionUtils.isEmpty(paths)) {
            return false;
        }
        for (String path : paths) {
            if (matchEntityMap.containsKey(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 公共操作规则包含的操作Map
     *
     * @return 操作标识Map
     */
    private Map<String, String> getPublicRuleOperationMap() {
        // Loaded once per matcher. A failed lookup is replaced by an empty map, so it is not
        // retried and messages fall back to keys only.
        if (publicRuleOperationMap == null) {
            publicRuleOperationMap = getOperation(PermFormCommonUtil.getOperationRuleEntity());
            if (publicRuleOperationMap == null) {
                publicRuleOperationMap = new HashMap<>(0);
            }
        }
        return publicRuleOperationMap;
    }

    /**
     * 特殊数据权限规则适用的属性集合
     *
     * @return 属性集合
     */
    private Map<String, IDataEntityProperty> getPublicRuleFieldMap() {
        // Same lazy, load-once pattern as the operation map, with an empty map if the field lookup
        // fails.
        if (publicRuleFieldMap == null) {
            publicRuleFieldMap = getAllFields(PermFormCommonUtil.getOperationRuleEntity());
            if (publicRuleFieldMap == null) {
                publicRuleFieldMap = new LinkedHashMap<>(0);
            }
        }
        return publicRuleFieldMap;
    }

    /**
     * 获取所有操作Map
     *
     * @param entity 业务实体标识
     * @return 操作标识Map集合
     */
    private Map<String, String> getOperation(String entity) {
        // Any exception becomes null, which callers read as "query failed" rather than "operation
        // missing".
        try {
            return OperationHelper.getOperationInfoMap(entity);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取所有字段Map
     *
     * @param entity 业务实体标识
     * @return 字段标识Map集合
     */
    private Map<String, IDataEntityProperty> getAllFields(String entity) {
        try {
            // Any exception, including a missing entity type, becomes null, which callers report
            // as a query failure.
            return EntityMetadataCache.getDataEntityType(entity).getAllFields();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 匹配结果
     * <ul>
     *     <li>结果的操作状态：成功或失败。</li>
     *     <li>当状态为失败时，含有失败原因说明。</li>
     * </ul>
     */
    public static class Result {
        /**
         * Starts as successful, and only fail() or setSuccess changes that, so a Result nothing
         * writes to counts as a match.
         */
        private boolean success = true;
        private String entityNumber;
        private DynamicObject entityObject;
        private String message;

        public Result(DynamicObject entityObject) {
            this.entityObject = entityObject;
            if (entityObject != null) {
                // The entity number is the record's primary key as a string. A null record leaves
                // it unset.
                this.entityNumber = entityObject.getPkValue().toString();
            }
        }

        /**
         * Each call replaces the previous message, so only the last failure is kept.
         */
        public void fail(String message) {
            this.success = false;
            this.message = message;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }

        public String getEntityNumber() {
            return entityNumber;
        }

        public void setEntityNumber(String entityNumber) {
            this.entityNumber = entityNumber;
        }

        public DynamicObject getEntityObject() {
            return entityObject;
        }

        public void setEntityObject(DynamicObject entityObject) {
            this.entityObject = entityObject;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "success=" + success +
                    ", entityNumber='" + entityNumber + '\'' +
                    ", message='" + message + '\'' +
                    '}';
        }
    }
}
