package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.EntDataRuleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

@SuppressWarnings("unchecked")
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {
    private static Log logger = LogFactory.getLog(RoleEditNewPlugin.class);

    /**
     * Returns the first cached rule whose app id and entity number both equal the ones in pEntKey.
     * Entries that are null, or that lack either value, are skipped. Returns null when nothing is
     * cached or nothing matches.
     */
    private EntDataRuleInfo getEntDataRuleInfoFromCache(String pEntKey) {
        DataRulesInfo drsi = getDataRulesInfoFromCache();
        if (drsi == null) {
            drsi = new DataRulesInfo();
        }
        List<EntDataRuleInfo> entDrInfos = drsi.getEntDataRuleInfos();
        if (entDrInfos == null || entDrInfos.isEmpty()) {
            return null;
        }
        final String pEntNum = getEntityNumFromEntityKey(pEntKey);
        final String pAppId = getAppIdFromEntityKey(pEntKey);

        for (EntDataRuleInfo edri : entDrInfos) {
            if (edri == null) {
                continue;
            }
            String appId = edri.getAppId();
            String entNum = edri.getEntityNum();
            if(   StringUtils.isEmpty(appId)
               || StringUtils.isEmpty(entNum)) {
                continue;
            }
            if(   Objects.equals(pAppId, appId)
               && Objects.equals(pEntNum, entNum)) {
                return edri;
            }
        }
        return null;
    }


    /**
     * @param entityKey number@appId格式
     */
    protected Map<String, List<Map<String, String>>> getFieldPermInfoFromData(Map<String, List<Map<String, String>>> fieldPermInfoMap, String entityKey) {
        // 加载DB字段数据权限与列表
        String roleId = ((String) getModel().getDataEntity().getPkValue());
        // 新建状态
        if (StringUtils.isEmpty(roleId)) {
            // A new role opened as a copy reads its field permissions from the source role.
            String copyRoleId = ((String) getView().getFormShowParameter().getCustomParam("copy_role_id"));
            if (StringUtils.isNotEmpty(copyRoleId)) {
                roleId = copyRoleId;
            }
        }
        String entityNum = getEntityNumFromEntityKey(entityKey);

        // The "root" node carries no field permissions, so an empty map is returned without a
        // query.
        if (entityNum.equals("root")) {
            return new HashMap<>(1);
        }

        return getFieldPermInfoFromData(fieldPermInfoMap, entityKey, roleId);
    }

    /**
     * @param entityKey number@appId格式
     */
    protected Map<String, List<Map<String, String>>> getFieldPermInfoFromData(Map<String, List<Map<String, String>>> fieldPermInfoMap, String entityKey, String roleId) {
        String entityNum = getEntityNumFromEntityKey(entityKey);
        String appId = getAppIdFromEntityKey(entityKey);
        // A null map is replaced, so callers always get a map back, even when no rows exist.
        if (fieldPermInfoMap == null) {
            fieldPermInfoMap = new HashMap<>();
        }
        List<Map<String, String>> fieldInfoList = getFieldInfoList(entityNum);

        String selFields = new StringBuilder("fieldperm.fieldrule.entitytype").append(',').append("fieldperm.fieldrule.fieldname").append(',').append("fieldperm.fieldrule.rowcondition").toString();
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm", selFields, new QFilter[] {
                new QFilter("role", "=", roleId),
                new QFilter("fieldperm.fieldrule.entitytype", "=", entityNum),
                new QFilter("fieldperm.fieldrule.bizapp", "=", appId)
        });

        // Only the first perm_rolefieldperm row is read. The list is put into the map before it is
        // filled, so an earlier entry for entityKey is replaced even if no field rule matches.
        if (arrDObj != null && arrDObj.length > 0) {
            List<Map<String, String>> fieldPermList = new ArrayList<>();
            fieldPermInfoMap.put(entityKey, fieldPermList);
            DynamicObject dObj = arrDObj[0];
            DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");
            if (doc != null) {
                for (DynamicObject fieldRow : doc) {

                    String tempEntityNum = fieldRow.getString("entitytype.id");
                    String tempAppId = fieldRow.getString("bizapp.id");
                    String tempEntityKey = tempEntityNum + "@" + tempAppId;

                    // The loaded rule collection can hold rules for other entities or apps, so
                    // keep only rows whose "number@appId" equals the requested key.
                    if (!entityKey.equals(tempEntityKey)) {
                        continue;
                    }

                    String fieldNum = fieldRow.getString("fieldname");
                    String fieldName = findFieldName(fieldInfoList, fieldNum);
                    String rowCondition = fieldRow.getString("rowcondition");
                    // Row condition "10" sets only the not-allow-query flag and "20" sets only the
                    // not-allow-edit flag. Any other value, including null, leaves both as
                    // "false".
                    String notAllowQuery = "10".equals(rowCondition) ? "true" : "false";
                    String notAllowEdit = "20".equals(rowCondition) ? "true" : "false";

                    Map<String, String> fieldInfoMap = new HashMap<>();
                    fieldInfoMap.put("fieldperm_fieldnum", fieldNum);
                    fieldInfoMap.put("fieldperm_fieldname", fieldName);
                    fieldInfoMap.put("fieldperm_rowcondition", rowCondition);
                    fieldInfoMap.put("fieldperm_not_allow_query", notAllowQuery);
                    fieldInfoMap.put("fieldperm_not_allow_edit", notAllowEdit);

                    fieldPermList.add(fieldInfoMap);
                }
            }
        }

        return fieldPermInfoMap;
    }

    /**
     * 获取实体的字段信息列表
     */
    private static List<Map<String, String>> getFieldInfoList(String entityNum) {
        // Metadata or parsing failures are logged and give an empty list, so field names then
        // cannot be resolved.
        try {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
            ChoiceFieldPageCustomQuery chfcq = new ChoiceFieldPageCustomQuery();
            return chfcq.parseProperty((MainEntityType) met);
        } catch (Exception e) {
            logger.warn("RoleEditNewPlugin.getFieldInfoList error", e);
            return new ArrayList<>(1);
        }
    }


    @Override
    protected void fillFieldPermListBySelField(Map<String, Object> map) {
        // Read-modify-write on the page cache. The map is written back so the change persists for
        // later reads.
        Map<String, List<Map<String, String>>> fieldPermCache = getFieldPermInfoFromCache();
        fillFieldPermListByEntityCache(map, "tree_fieldperm", fieldPermCache);
        setFieldPermInfoToCache(fieldPermCache);
    }

    @Override
    protected void modifyFieldPermCache(String appId, String entityNum, String fieldNum, String entryFieldKey, Object value) {
        Map<String, List<Map<String, String>>> entityCache = getFieldPermInfoFromCache();
        // Same "number@appId" key format as the one used when loading field permissions.
        String entityKey = entityNum + "@" + appId;
        modifyFieldPermCacheByEntity(entityCache, entityKey, fieldNum, entryFieldKey, value);
        setFieldPermInfoToCache(entityCache);
    }

    /**
     * @see RoleEditNewPlugin#saveDataRule(java.lang.String, java.util.List)
     * @see RoleEditNewPlugin#saveFieldPerm(java.lang.String)
     */
    @Override
    @Deprecated
    protected void saveFieldPerm(String roleId) {

    }

    @Override
    @SuppressWarnings("unchecked")
    @Deprecated
    protected void recordPreviousDataPerm() {
        String previousFocusNodeId = permPageCacheUtil.get("pagecache_dataperm_previous_focusNode");
        // Only entity nodes, whose ids contain "#entity", are recorded. Nothing happens when the
        // cache is empty.
        if (previousFocusNodeId != null && previousFocusNodeId.contains("#entity")) {
            String dataPermCache = permPageCacheUtil.get("dataPermCache");
            if (StringUtils.isEmpty(dataPermCache)) {
                return;
            }
            Map<String, Object> ruleMap = SerializationUtils.fromJsonString(dataPermCache, Map.class);
            // The org is always set to a single empty string before the status check.
            ruleMap.put("orgId", new String[] {""});
            checkAndUpdateDataPermStatus(previousFocusNodeId, ruleMap);
        }
    }

    /**
     * 记录数据权限到缓存
     */
    @Override
    @Deprecated
    protected void recordDataPermToCache(String focusNodeId, String dataPermJson, String dataStatus, String orgId) {
        String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
        Map<String, String[]> ruleMap = SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        // 将数据序列化到缓存
        ruleMap.put(focusNodeId, new String[] {dataPermJson, dataStatus});
        permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
    }

    /**
     * 从页面缓存中得到所有实体的数据权限
     *
     * @return Map<String, Object> key为节点ID，value为String[] 其中第一个是权限的范围，第二个是方案的状态
     */
    @Override
    @Deprecated
    protected Map<String, Object> loadAllEntityDataPermFromPageCache() {
        // With the old data rules disabled, an empty map is returned, and saveDataPerm then saves
        // nothing. Otherwise null is returned when the cache is empty.
        if (!hasEnableOldDataRule) {
            return new HashMap<>(8);
        }
        String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
        Map<String, Object> ruleMap = null;
        if (StringUtils.isNotEmpty(jsonRuleMap)) {
            ruleMap = SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        }
        return ruleMap;
    }

    /***
     * 从数据库中加载数据权限
     */
    @Override
    @Deprecated
    protected String loadDataPermFromDb(String focusNodeId) {
        // For a new role the copy source is used. The result may still be empty, and then null is
        // returned.
        String roleId = ((String) getModel().getDataEntity().getPkValue());
        // 新建状态
        if (StringUtils.isEmpty(roleId)) {
            String copyRoleId = ((String) getView().getFormShowParameter().getCustomParam("copy_role_id"));
            if (StringUtils.isNotEmpty(copyRoleId)) {
                roleId = copyRoleId;
            }
        }
        return loadDataPermFromDb(focusNodeId, roleId);
    }

    @Deprecated
    protected String loadDataPermFromDb(String focusNodeId, String roleId) {
        // An empty role or node id gives null without a query.
        if (StringUtils.isEmpty(roleId) || StringUtils.isEmpty(focusNodeId)) {
            return null;
        }
        String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(focusNodeId);
        String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(focusNodeId);
        StringBuilder sbSelFields;
        String entityKey = entityNum + "@" + appId;
        sbSelFields = new StringBuilder("datapermid").append(", ").append("inheritmode").append(", ").append("role");
        DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", sbSelFields.toString(),
                new QFilter[] {new QFilter("role.id", "=", roleId), new QFilter("datapermid.entitytypelist.entitytype", "=", entityNum),
                        new QFilter("datapermid.entitytypelist.bizapp", "=", appId)});
        // Only the first matching role-dataperm row is used. Null is returned if it has no data
        // permission.
        if (arrRoleDataPerm != null && arrRoleDataPerm.length != 0 && arrRoleDataPerm[0] != null) {
            DynamicObject roleDataPerm = arrRoleDataPerm[0];
            DynamicObject dataPerm = (DynamicObject) roleDataPerm.get("datapermid");
            if (dataPerm == null) {
                return null;
            }
            String dataPermId = (String) dataPerm.get("id");
            List<String> dataPermIds = new ArrayList<>();
            dataPermIds.add(dataPermId);
            String filterConditionJson = queryDataPermDetailById(dataPermIds, entityKey);
            return filterConditionJson;
        } else {
            return null;
        }
    }

    @Deprecated
    protected boolean saveDataRule(String roleId, List<Long> influencedUser) {
        // Always returns true and saves nothing.
        return true;
    }

    @Deprecated
    @SuppressWarnings("unchecked")
    protected void saveDataPerm(String roleId, List<Long> influencedUser) {
        ORM orm = ORM.create();
        // Runs before loading the page cache, so that the edits on the last focused entity node
        // are in the cache when it is read.
        recordPreviousDataPerm();
        Map<String, Object> allEntityMap = loadAllEntityDataPermFromPageCache();
        if (allEntityMap == null || allEntityMap.size() == 0) {
            return;
        }

        // 记录有新添加的表单，用来清楚动态表单缓存
        Set<String> influenceForm = new HashSet<>(16);

        // 记录需要从缓存中删除的实体ID，在本次提交中这些实体没有在功能权限中显示
        List<String> forDelCache = new ArrayList<>();

        StringBuilder sbSelFields = new StringBuilder("datapermid")
                .append(", ").append("inheritmode")
                .append(", ").append("role")
                .append(", ").append("datapermid.entitytypelist.bizapp")
                .append(", ").append("datapermid.entitytypelist.entitytype")
                .append(", ").append("datapermid.entitytypelist.rule");
        DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", sbSelFields.toString(),
                new QFilter[] {new QFilter("role.id", "=", roleId)});
        DynamicObject roleDataPerm = null;
        DynamicObject dataPermDObj = null;
        if (arrRoleDataPerm != null && arrRoleDataPerm.length > 0) {
            roleDataPerm = arrRoleDataPerm[0];
            if (roleDataPerm != null) {
                String dataPermId = roleDataPerm.getString("datapermid_id");
                if (StringUtils.isNotEmpty(dataPermId)) {
                    StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype")
                            .append(", ").append("entitytypelist.bizapp")
                            .append(", ").append("entitytypelist.rule");
                    DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm", sbSelDataPermFields.toString(),
                            new QFilter[] {new QFilter("id", "=", dataPermId)});
                    if (arrDataPerm != null && arrDataPerm.length > 0) {
                        dataPermDObj = arrDataPerm[0];
                    }
                }
            }
        }
        boolean dataPermDObjIfNull = false;
        // Without an existing data permission, a new one is built. Its generated id is also used
        // as its number. The role link is created only in this case.
        if (dataPermDObj == null) {
            dataPermDObjIfNull = true;
            dataPermDObj = BusinessDataServiceHelper.newDynamicObject("perm_dataperm");
            String dataPermId = (orm.genStringId("perm_dataperm"));
            dataPermDObj.set("id", dataPermId);
            dataPermDObj.set("number", dataPermId);
            dataPermDObj.set("status", "C");
            dataPermDObj.set("enable", "1");
            dataPermDObj.set("creator", RequestContext.get().getUserId());
            dataPermDObj.set("createtime", new Date());
        }

        // 保存该角色下的所以实体的数据权限
        Iterator<String> keySetIter = allEntityMap.keySet().iterator();
        Set<String> forDeleteObjDataPermDObj = new HashSet<>();
        Set<String> forDelObjDataPermId = new HashSet<>();
        Set<DynamicObject> forInsertObjDataPermDObj = new HashSet<>();
        Set<DynamicObject> forInsertDataPermDObj = new HashSet<>();
        Set<DynamicObject> forUpdateDataPermDObj = new HashSet<>();
        while (keySetIter.hasNext()) {
            String curNodeId = keySetIter.next();
            // 状态：0 未修改，1 新增，2 删除，3 修改
            String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(curNodeId);
            String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(curNodeId);
            // Nodes that are no longer in the data permission tree are not saved. They are removed
            // from the cache after saving.
            if (!checkIfExistInDataPermTree("nodeMap$" + this.funcPermTreeView.getKey(), curNodeId)) {
                // 不在数据权限树中的节点，从缓存中移除
                forDelCache.add(curNodeId);
                continue;
            }
            String[] dataPermArr = getStrArrFromDataPermissionMap(allEntityMap, curNodeId);
            // Each cache value must be {scope, status}. Any other shape is skipped, and the node
            // stays in the cache.
            if (dataPermArr == null || dataPermArr.length != 2) {
                continue;
            }
            String copyRoleId = ((String) getView().getFormShowParameter().getCustomParam("copy_role_id"));
            // 复制角色且尚无数据权限时，按新增处理
            if ((arrRoleDataPerm == null || arrRoleDataPerm.length == 0) && StringUtils.isNotEmpty(copyRoleId)) {
                dataPermArr[1] = "1";
            }

            if ("0".equals(dataPermArr[1])) {
                // 如果权限状态为0(数据权限没有在这次修改中发生修改)就继续执行下一个查询
                continue;
            } else if ("1".equals(dataPermArr[1])) { // 新增实体行列权限
                insertDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forInsertDataPermDObj);
            } else if ("2".equals(dataPermArr[1])) { // 删除实体行列权限
                deleteDataPermEntryRow(appId, entityNum, dataPermDObj, forUpdateDataPermDObj, forDelObjDataPermId);
            } else if ("3".equals(dataPermArr[1])) { // 更新现有的实体行列权限
                updateDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forUpdateDataPermDObj);
            }
            // Key format "appId|entityNum". It is split on "|" for the notice, so neither part may
            // contain that character.
            influenceForm.add(appId + "|" + entityNum);
        }

        if (dataPermDObjIfNull) {
            insertObjDataPerm(dataPermDObj, forInsertObjDataPermDObj);
        }
        if (!forDelObjDataPermId.isEmpty()) {
            // At most one role-dataperm row is deleted. The loop stops at the first row whose data
            // permission id is among the removed ones.
            for (DynamicObject curRoleDataPerm : arrRoleDataPerm) {
                String dataPermId = curRoleDataPerm.getDynamicObject("datapermid").getString("id");
                String roleDataPermId = curRoleDataPerm.getString("id");
                if (forDelObjDataPermId.contains(dataPermId)) {
                    forDeleteObjDataPermDObj.add(roleDataPermId);
                    break;
                }
            }
        }

        boolean needClearDynamicCache = false;
        boolean hasSavedInInsert = false;
        if (!CollectionUtils.isEmpty(forInsertDataPermDObj)) {
            SaveServiceHelper.save(forInsertDataPermDObj.toArray(new DynamicObject[0]));
            hasSavedInInsert = true;
            needClearDynamicCache = true;
        }
        if (!CollectionUtils.isEmpty(forDeleteObjDataPermDObj)) {
            IDataEntityType idet = EntityMetadataCache.getDataEntityType("perm_roledataperm");
            DeleteServiceHelper.delete(idet, forDeleteObjDataPermDObj.toArray(new String[0]));
            needClearDynamicCache = true;
        }
        if (!CollectionUtils.isEmpty(forUpdateDataPermDObj)) {
            // Updates are saved only when the insert batch was not saved in this call.
            if (!hasSavedInInsert) {
                SaveServiceHelper.save(forUpdateDataPermDObj.toArray(new DynamicObject[0]));
                needClearDynamicCache = true;
            }
        }
        // The role link is saved last, after the data permission rows it points to.
        if (!CollectionUtils.isEmpty(forInsertObjDataPermDObj)) {
            SaveServiceHelper.save(forInsertObjDataPermDObj.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }

        if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
            if (needClearDynamicCache || !CollectionUtils.isEmpty(influenceForm)) {
                // A failing change notice is logged and not rethrown, so the rows already saved
                // stay saved.
                try {
                    List<Map<String, String>> influenceBizEntityInfo = new ArrayList<>(influenceForm.size());
                    for (String info : influenceForm) {
                        String[] infoArr = info.split("\\|");
                        Map<String, String> infoMap = new HashMap<>(1);
                        // Each map holds exactly one appId to entity number pair.
                        infoMap.put(infoArr[0], infoArr[1]);
                        influenceBizEntityInfo.add(infoMap);
                    }
                    FormConfigFactory.cancelShowFormDataRights(influencedUser, influenceBizEntityInfo);
                } catch (Exception e) {
                    logger.warn("[clearDynamicCache]调用cancelShowFormDataRights异常", e);
                }
            }
        }
        // 保存后将所有节点状态重置为0
        Iterator<String> afterSaveIter = allEntityMap.keySet().iterator();
        // All statuses are reset to "0" after saving, so the next save skips nodes that have not
        // been edited since. Only after that are the nodes outside the tree dropped, and the cache
        // is rewritten.
        while (afterSaveIter.hasNext()) {
            String curNodeId = afterSaveIter.next();
            String[] dataPermArr = getStrArrFromDataPermissionMap(allEntityMap, curNodeId);
            allEntityMap.put(curNodeId, new String[] {dataPermArr[0], "0"});
        }
        for (String forDelNodeKey : forDelCache) {
            allEntityMap.remove(forDelNodeKey);
        }
        permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(allEntityMap));
    }

    /**
     * 当前数据权限方案加入到提交仓库中(即，新建一个数据权限方案)
     */
    @Override
    protected void insertObjDataPerm(DynamicObject dataPermDObj, Set<DynamicObject> forInsertObjDataPermObj) {
        // A new role has no primary key yet, so the id passed as "current_role_id" is used.
        String roleId = ((String) getModel().getDataEntity().getPkValue());
        if (StringUtils.isEmpty(roleId)) {
            roleId = (String) getView().getFormShowParameter().getCustomParam("current_role_id");
        }
        insertObjDataPerm(dataPermDObj, forInsertObjDataPermObj, roleId);
    }

    /**
     * 当前数据权限方案加入到提交仓库中(即，新建一个数据权限方案)
     */
    protected void insertObjDataPerm(DynamicObject dataPermDObj, Set<DynamicObject> forInsertObjDataPermObj, String roleId) {
        DynamicObject objDataPerm;
        objDataPerm = BusinessDataServiceHelper.newDynamicObject("perm_roledataperm");
        objDataPerm.set("datapermid", dataPermDObj);
        objDataPerm.set("role", roleId);
        forInsertObjDataPermObj.add(objDataPerm);
    }

    /**
     * Maps a business app id to its master id. Empty input gives null. When no row exists or the
     * master id is empty, the input id is returned unchanged.
     */
    protected String getOriginalAppId(String bizAppId) {
        if (StringUtils.isEmpty(bizAppId)) {
            return null;
        }
        StringBuilder sb = new StringBuilder("select fmasterid from t_meta_bizapp where Fid = ? ");
        // Queried on the meta route with a bound parameter. Only the first row is read.
        String originalAppId = DB.query(DBRoute.meta, sb.toString(), new Object[] {bizAppId}, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    String masterId = rs.getString("fmasterid");
                    if (StringUtils.isNotEmpty(masterId)) {
                        return masterId;
                    }
                }
                return null;
            }
        });
        if (StringUtils.isEmpty(originalAppId)) {
            return bizAppId;
        }
        return originalAppId;
    }

}
