package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.PermPageCacheUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The base of the forms that assign permissions (the common-role editor and its kin). It holds the
 * permission trees of the form and their helpers, and the page caches of the field permissions
 * ("fieldPermCache": entity key "number@appId" to its field rows) and of the legacy data
 * permissions ("dataPermCache": entity node id to {filter JSON, status}; status 0 unchanged,
 * 1 added, 2 deleted, 3 changed).
 * <p>Order of set-up: registerListener calls {@link #initialVariable()} and then
 * {@link #addListener()}; subclasses extend both.
 */
public class AssignPermPlugin extends AbstractFormPlugin {

    /** Page cache: field permissions of the entities, as JSON. */
    protected static final String PGCACHE_FIELDPERM = "fieldPermCache";

    /** Page cache: legacy data permissions of the entity nodes, as JSON. */
    protected static final String PGCACHE_DATAPERM = "dataPermCache";

    /** Page cache: the entity node whose legacy data permission is shown in the filter grid. */
    protected static final String PGCACHE_DATAPERM_FOCUS = "pagecache_dataperm_previous_focusNode";

    /** Page cache: the page's data changed ("true"). */
    protected static final String PGCACHE_DATACHANGED = "pageCache_dataChanged";

    /** Close-callback id of the field chooser opened by {@link #showFieldForm(String)}. */
    protected static final String CALLBACK_CHOOSEFIELD = "CallBackId_chooseField";

    protected static final String ENTRY_FIELDPERM = "list_fieldperm";
    protected static final String FILTERGRID_DATAPERM = "filtergrid_dataperm";

    protected AllFuncPermTreeUtil allFuncPermTreeUtil;
    protected AllFuncPermTreeUtil dataRuleTreeUtil;
    protected UserFuncPermTreeUtil userFuncPermTreeUtil;
    protected PermPageCacheUtil permPageCacheUtil;

    protected TreeView allFuncPermTreeView;
    protected TreeView funcPermTreeView;
    protected TreeView fieldPermTreeView;
    protected TreeView dataPermTreeView;
    protected TreeView dataRuleTreeView;

    /** Whether the legacy (business-model level) data rules are in use. */
    protected boolean hasEnableOldDataRule;

    /** The data-rule properties holding the entity and the permission item. */
    protected String entityIdKey = "entitytype.id";
    protected String permItemIdKey = "permitem.id";

    // ---- set-up ----

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        initialVariable();
        addListener();
    }

    /** Creates the page cache helper and finds the permission trees. */
    protected void initialVariable() {
        permPageCacheUtil = new PermPageCacheUtil(getPageCache());
        allFuncPermTreeView = getControl("tree_allfunctionperm");
        funcPermTreeView = getControl("tree_funcperm");
        fieldPermTreeView = getControl("tree_fieldperm");
        dataPermTreeView = getControl("tree_dataperm");
        dataRuleTreeView = getControl("tree_datarule");
        String appNum = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_appNum");
        if (StringUtils.isNotEmpty(appNum) && StringUtils.isEmpty(permPageCacheUtil.get("FormShowParam_appNum"))) {
            permPageCacheUtil.put("FormShowParam_appNum", appNum);
        }
    }

    /** Registers the listeners of the base form: the field chooser's result comes back by callback. */
    protected void addListener() {
    }

    /**
     * Puts what the trees need into the page cache before they load: the apps the admin is in charge
     * of (not for a special user; none when he may manage every app) and the empty legacy
     * data-permission cache.
     */
    protected void loadSomeInfoToPageCache() {
        if (!"true".equals(getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser"))) {
            List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(RequestContext.get().getCurrUserId());
            if (adminChargeApps != null && !adminChargeApps.isEmpty()) {
                permPageCacheUtil.put("pageCache_adminChargeApp", SerializationUtils.toJsonString(adminChargeApps));
            }
        }
        initializeDataPermCache();
        if (permPageCacheUtil.get(PGCACHE_FIELDPERM) == null) {
            permPageCacheUtil.put(PGCACHE_FIELDPERM, SerializationUtils.toJsonString(new HashMap<String, Object>(1)));
        }
    }

    /** Makes sure the legacy data-permission cache exists. */
    protected void initializeDataPermCache() {
        if (permPageCacheUtil.get(PGCACHE_DATAPERM) == null) {
            permPageCacheUtil.put(PGCACHE_DATAPERM, SerializationUtils.toJsonString(new HashMap<String, Object>(1)));
        }
    }

    /** Loads the base information of the object whose permissions are assigned. */
    protected void loadBaseInfo() {
    }

    /** Loads the permissions of the object into the trees. */
    protected void loadPermInfo() {
    }

    /** The function permission rows of a role (perm_roleperm). */
    protected DynamicObject[] loadFuncPermInfo(String roleId) {
        return BusinessDataServiceHelper.load("perm_roleperm", "id,roleid,entity,permitem",
            new QFilter[]{new QFilter("roleid", "=", roleId)});
    }

    /** Checks the form before saving; false stops the save. */
    protected boolean validateBeforeSave() {
        return true;
    }

    /** Saves the permissions of the object. */
    protected void save(String roleId) {
        saveFieldPerm(roleId);
    }

    /** Saves the field permissions of the object. */
    protected void saveFieldPerm(String roleId) {
    }

    /** Marks the page's data as changed. */
    protected void recordDataChangeFlag() {
        permPageCacheUtil.put(PGCACHE_DATACHANGED, Boolean.TRUE.toString());
        PermFormCommonUtil.setDataChanged(getModel(), true, false);
    }

    /** Removes every row of the entry. */
    protected void clearAllEntryRow(String entryKey) {
        if (getModel().getEntryRowCount(entryKey) > 0) {
            getModel().deleteEntryData(entryKey);
        }
    }

    // ---- trees ----

    /**
     * The focused entity of a tree: {app id, entity number}, or null when the focused node is not an
     * entity node. The key may carry a suffix after '$'.
     */
    protected String[] getFocusEntityInfo(String cacheKey) {
        if (StringUtils.isEmpty(cacheKey)) {
            return null;
        }
        String treeKey = cacheKey.indexOf('$') >= 0 ? cacheKey.substring(0, cacheKey.indexOf('$')) : cacheKey;
        Control control = getControl(treeKey);
        if (!(control instanceof TreeView)) {
            return null;
        }
        String nodeId = ((TreeView) control).getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(nodeId) || !nodeId.contains("#entity")) {
            return null;
        }
        return new String[]{AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId),
            AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId)};
    }

    /** The node → children map of the assigned trees, as the user function tree keeps it in the page cache. */
    private Map<String, List<String>> assignedNodeMap(String nodeMapPgKey) {
        return UserFuncPermTreeUtil.getTreeCacheNodeMap(permPageCacheUtil, nodeMapPgKey, null);
    }

    /** Whether the node is in the assigned tree whose node map is cached under the key. */
    protected boolean checkIfExistInDataPermTree(String nodeMapPgKey, String nodeId) {
        Map<String, List<String>> nodeMap = assignedNodeMap(nodeMapPgKey);
        if (nodeMap.containsKey(nodeId)) {
            return true;
        }
        for (List<String> children : nodeMap.values()) {
            if (children != null && children.contains(nodeId)) {
                return true;
            }
        }
        return false;
    }

    /** The keys ("number@appId") of every entity in the assigned trees. */
    protected List<String> getAllEntityKey(String treeKey) {
        Set<String> nodes = new java.util.LinkedHashSet<>();
        Map<String, List<String>> nodeMap = assignedNodeMap(UserFuncPermTreeUtil.PGCACHE_NODEMAP_PREFIX
            + (funcPermTreeView == null ? treeKey : funcPermTreeView.getKey()));
        for (Map.Entry<String, List<String>> e : nodeMap.entrySet()) {
            nodes.add(e.getKey());
            if (e.getValue() != null) {
                nodes.addAll(e.getValue());
            }
        }
        List<String> keys = new ArrayList<>();
        for (String nodeId : nodes) {
            if (nodeId != null && nodeId.contains("#entity")) {
                String key = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId) + "@"
                    + AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
                if (!keys.contains(key)) {
                    keys.add(key);
                }
            }
        }
        return keys;
    }

    /**
     * Rebuilds an assigned tree: with a search text, the nodes matching it; otherwise the whole tree
     * from its clouds, whose lower levels load on expanding (with the form's "only those with
     * settings" option on: only the entities that carry permissions of the tree's kind).
     */
    protected void refreshPermTreeView(String searchText, TreeView treeView, Boolean onlySet) {
        if (userFuncPermTreeUtil == null || treeView == null) {
            return;
        }
        if (StringUtils.isEmpty(searchText)) {
            userFuncPermTreeUtil.refreshTreeByParentMap();
            return;
        }
        userFuncPermTreeUtil.searchPermTreeWithTreeView(searchText, treeView);
    }

    /** The page cache key of the entities that carry field permissions (an optional suffix such as an org). */
    protected String getPageCacheSetFieldPermKey(String suffix) {
        return StringUtils.isEmpty(suffix) ? "pageCache_hasSetFieldPerm" : "pageCache_hasSetFieldPerm_" + suffix;
    }

    /** The page cache key of the entities that carry data permissions (an optional suffix such as an org). */
    protected String getPageCacheSetDataPermKey(String suffix) {
        return StringUtils.isEmpty(suffix) ? "pageCache_hasSetDataPerm" : "pageCache_hasSetDataPerm_" + suffix;
    }

    // ---- field permissions ----

    /** The field permissions of the entities: "number@appId" → field rows. */
    @SuppressWarnings("unchecked")
    protected Map<String, List<Map<String, String>>> getFieldPermInfoFromCache() {
        String json = permPageCacheUtil.get(PGCACHE_FIELDPERM);
        Map<String, List<Map<String, String>>> map = null;
        if (StringUtils.isNotEmpty(json)) {
            map = SerializationUtils.fromJsonString(json, Map.class);
        }
        return map == null ? new HashMap<String, List<Map<String, String>>>(8) : map;
    }

    protected void setFieldPermInfoToCache(Map<String, List<Map<String, String>>> fieldPermInfo) {
        permPageCacheUtil.put(PGCACHE_FIELDPERM,
            SerializationUtils.toJsonString(fieldPermInfo == null ? new HashMap<String, Object>(1) : fieldPermInfo));
    }

    /** Shows the entity's field rows in the field-permission list. */
    protected void fillFieldPermListByInfo(String entityKey, Map<String, List<Map<String, String>>> info) {
        clearAllEntryRow(ENTRY_FIELDPERM);
        if (info == null || info.get(entityKey) == null) {
            return;
        }
        List<Map<String, String>> rows = info.get(entityKey);
        getModel().beginInit();
        for (Map<String, String> row : rows) {
            int index = getModel().createNewEntryRow(ENTRY_FIELDPERM);
            getModel().setValue("fieldperm_fieldnum", row.get("fieldperm_fieldnum"), index);
            getModel().setValue("fieldperm_fieldname", row.get("fieldperm_fieldname"), index);
            getModel().setValue("fieldperm_not_allow_query",
                Boolean.valueOf(String.valueOf(row.get("fieldperm_not_allow_query"))), index);
            getModel().setValue("fieldperm_not_allow_edit",
                Boolean.valueOf(String.valueOf(row.get("fieldperm_not_allow_edit"))), index);
        }
        getModel().endInit();
        getView().updateView(ENTRY_FIELDPERM);
    }

    /**
     * Adds the fields chosen in the field chooser (field number → field name) to the focused entity
     * of the tree, in the cache and in the list; fields already there are kept as they are.
     */
    protected void fillFieldPermListByEntityCache(Map<String, Object> chosen, String treeKey,
            Map<String, List<Map<String, String>>> fieldPermCache) {
        String[] entityInfo = getFocusEntityInfo(treeKey);
        if (entityInfo == null || chosen == null) {
            return;
        }
        String entityKey = entityInfo[1] + "@" + entityInfo[0];
        List<Map<String, String>> rows = fieldPermCache.computeIfAbsent(entityKey, k -> new ArrayList<>());
        for (Map.Entry<String, Object> field : chosen.entrySet()) {
            if (findFieldRow(rows, field.getKey()) != null) {
                continue;
            }
            Map<String, String> row = new LinkedHashMap<>();
            row.put("fieldperm_fieldnum", field.getKey());
            row.put("fieldperm_fieldname", field.getValue() == null ? field.getKey() : String.valueOf(field.getValue()));
            row.put("fieldperm_rowcondition", "10");
            row.put("fieldperm_not_allow_query", "true");
            row.put("fieldperm_not_allow_edit", "false");
            rows.add(row);
        }
        fillFieldPermListByInfo(entityKey, fieldPermCache);
        recordDataChangeFlag();
    }

    /** Called with the field chooser's result. */
    protected void fillFieldPermListBySelField(Map<String, Object> map) {
        Map<String, List<Map<String, String>>> cache = getFieldPermInfoFromCache();
        fillFieldPermListByEntityCache(map, "tree_fieldperm", cache);
        setFieldPermInfoToCache(cache);
    }

    /** A field row of the list changed: the cache follows. */
    protected void modifyFieldPermCache(String appId, String entityNum, String fieldNum, String entryFieldKey,
            Object value) {
        Map<String, List<Map<String, String>>> cache = getFieldPermInfoFromCache();
        modifyFieldPermCacheByEntity(cache, entityNum + "@" + appId, fieldNum, entryFieldKey, value);
        setFieldPermInfoToCache(cache);
    }

    /**
     * Sets one value of a field row in the cache. "Not allowed to query" and "not allowed to edit"
     * exclude each other and decide the row condition (10: not to query, 20: not to edit).
     */
    protected void modifyFieldPermCacheByEntity(Map<String, List<Map<String, String>>> cache, String entityKey,
            String fieldNum, String entryFieldKey, Object value) {
        if (cache == null || cache.get(entityKey) == null) {
            return;
        }
        Map<String, String> row = findFieldRow(cache.get(entityKey), fieldNum);
        if (row == null) {
            return;
        }
        String text = value == null ? "" : String.valueOf(value);
        row.put(entryFieldKey, text);
        if ("fieldperm_not_allow_query".equals(entryFieldKey) && Boolean.parseBoolean(text)) {
            row.put("fieldperm_not_allow_edit", "false");
            row.put("fieldperm_rowcondition", "10");
        } else if ("fieldperm_not_allow_edit".equals(entryFieldKey) && Boolean.parseBoolean(text)) {
            row.put("fieldperm_not_allow_query", "false");
            row.put("fieldperm_rowcondition", "20");
        }
        recordDataChangeFlag();
    }

    /**
     * Removes fields from an entity's rows in the cache (entityKey null: the focused entity of the
     * tree) and shows the rest.
     */
    protected void delFieldPermListByEntityCache(List<String> fieldNums, String entityKey, String treeKey,
            Map<String, List<Map<String, String>>> cache) {
        String key = entityKey;
        if (key == null) {
            String[] entityInfo = getFocusEntityInfo(treeKey);
            if (entityInfo == null) {
                return;
            }
            key = entityInfo[1] + "@" + entityInfo[0];
        }
        List<Map<String, String>> rows = cache == null ? null : cache.get(key);
        if (rows == null || fieldNums == null) {
            return;
        }
        for (Iterator<Map<String, String>> it = rows.iterator(); it.hasNext();) {
            if (fieldNums.contains(it.next().get("fieldperm_fieldnum"))) {
                it.remove();
            }
        }
        fillFieldPermListByInfo(key, cache);
        recordDataChangeFlag();
    }

    private static Map<String, String> findFieldRow(List<Map<String, String>> rows, String fieldNum) {
        for (Map<String, String> row : rows) {
            if (fieldNum != null && fieldNum.equals(row.get("fieldperm_fieldnum"))) {
                return row;
            }
        }
        return null;
    }

    /**
     * The name of a field among the entity's fields (maps with "field_id"/"field_name", "fieldnum"/
     * "fieldname" or "number"/"name"), else the number.
     */
    protected String findFieldName(List<Map<String, String>> fieldInfoList, String fieldNum) {
        if (fieldInfoList != null) {
            for (Map<String, String> field : fieldInfoList) {
                String num = field.get("field_id") != null ? field.get("field_id")
                    : field.get("fieldnum") != null ? field.get("fieldnum") : field.get("number");
                if (fieldNum != null && fieldNum.equals(num)) {
                    String name = field.get("field_name") != null ? field.get("field_name")
                        : field.get("fieldname") != null ? field.get("fieldname") : field.get("name");
                    return StringUtils.isEmpty(name) ? fieldNum : name;
                }
            }
        }
        return fieldNum;
    }

    /** Opens the field chooser of the tree's focused entity; its result comes back to {@link #fillFieldPermListBySelField}. */
    protected void showFieldForm(String treeKey) {
        String[] entityInfo = getFocusEntityInfo(treeKey);
        if (entityInfo == null) {
            getView().showTipNotification(kd.bos.permission.cache.helper.ConstantsHelper
                .getDesc_PleaseChooseEntNodeFirst());
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("perm_choosefield");
        fsp.setCustomParam("entityNum", entityInfo[1]);
        fsp.setCustomParam("appId", entityInfo[0]);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_CHOOSEFIELD));
        getView().showForm(fsp);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (CALLBACK_CHOOSEFIELD.equals(e.getActionId()) && e.getReturnData() instanceof Map) {
            fillFieldPermListBySelField((Map<String, Object>) e.getReturnData());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (!"fieldperm_not_allow_query".equals(name) && !"fieldperm_not_allow_edit".equals(name)) {
            return;
        }
        String[] entityInfo = getFocusEntityInfo("tree_fieldperm");
        if (entityInfo == null) {
            return;
        }
        int row = e.getChangeSet()[0].getRowIndex();
        String fieldNum = (String) getModel().getValue("fieldperm_fieldnum", row);
        Object value = e.getChangeSet()[0].getNewValue();
        modifyFieldPermCache(entityInfo[0], entityInfo[1], fieldNum, name, value);
        if (Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value))) {
            // "not to query" and "not to edit" exclude each other in the row too
            getModel().setValue("fieldperm_not_allow_query".equals(name) ? "fieldperm_not_allow_edit"
                : "fieldperm_not_allow_query", Boolean.FALSE, row);
        }
    }

    // ---- legacy data permissions (filters per entity) ----

    /** All entity nodes' data permissions: node id → {filter JSON, status}. */
    @SuppressWarnings("unchecked")
    protected Map<String, Object> loadAllEntityDataPermFromPageCache() {
        String json = permPageCacheUtil.get(PGCACHE_DATAPERM);
        return StringUtils.isEmpty(json) ? null : SerializationUtils.fromJsonString(json, Map.class);
    }

    /** Puts one node's data permission into the cache. */
    protected void recordDataPermToCache(String focusNodeId, String dataPermJson, String dataStatus, String orgId) {
        Map<String, Object> map = loadAllEntityDataPermFromPageCache();
        if (map == null) {
            map = new HashMap<>(8);
        }
        map.put(focusNodeId, new String[]{dataPermJson, dataStatus});
        permPageCacheUtil.put(PGCACHE_DATAPERM, SerializationUtils.toJsonString(map));
    }

    /** The data permission of the node shown before (its filter grid) goes to the cache. */
    protected void recordPreviousDataPerm() {
        String previous = permPageCacheUtil.get(PGCACHE_DATAPERM_FOCUS);
        if (StringUtils.isEmpty(previous) || !previous.contains("#entity")) {
            return;
        }
        Map<String, Object> map = loadAllEntityDataPermFromPageCache();
        checkAndUpdateDataPermStatus(previous, map == null ? new HashMap<String, Object>(8) : map);
    }

    /** The node's {filter JSON, status} from the cache map, or null. */
    protected String[] getStrArrFromDataPermissionMap(Map<String, Object> map, String nodeId) {
        Object value = map == null ? null : map.get(nodeId);
        if (value instanceof String[]) {
            return (String[]) value;
        }
        if (value instanceof Collection) {
            List<String> list = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                list.add(o == null ? null : String.valueOf(o));
            }
            return list.toArray(new String[0]);
        }
        return null;
    }

    /**
     * Compares the filter grid with the node's cached filter and records a change: a node without a
     * filter before becomes "added" (1), an emptied filter "deleted" (2), another filter "changed" (3).
     */
    protected void checkAndUpdateDataPermStatus(String nodeId, Map<String, Object> ruleMap) {
        String current = currentFilterJson();
        String[] cached = getStrArrFromDataPermissionMap(ruleMap, nodeId);
        String before = cached == null ? null : cached[0];
        String status = cached == null ? "0" : cached[1];
        if (same(before, current)) {
            return;
        }
        if (StringUtils.isEmpty(current)) {
            status = StringUtils.isEmpty(before) || "1".equals(status) ? "0" : "2";
        } else if (StringUtils.isEmpty(before) && !"3".equals(status) && !"2".equals(status)) {
            status = "1";
        } else if (!"1".equals(status)) {
            status = "3";
        }
        ruleMap.remove("orgId");
        ruleMap.put(nodeId, new String[]{current, status});
        permPageCacheUtil.put(PGCACHE_DATAPERM, SerializationUtils.toJsonString(ruleMap));
        recordDataChangeFlag();
    }

    private static boolean same(String a, String b) {
        return (StringUtils.isEmpty(a) && StringUtils.isEmpty(b)) || (a != null && a.equals(b));
    }

    private String currentFilterJson() {
        Control control = getControl(FILTERGRID_DATAPERM);
        if (!(control instanceof FilterGrid)) {
            return null;
        }
        FilterCondition fc = ((FilterGrid) control).getFilterGridState().getFilterCondition();
        if (fc == null || fc.getFilterRow() == null || fc.getFilterRow().isEmpty()) {
            return null;
        }
        return SerializationUtils.toJsonString(fc);
    }

    /** Empties the legacy data-permission filter grid. */
    protected void clearDataPermFilterGrid() {
        Control control = getControl(FILTERGRID_DATAPERM);
        if (control instanceof FilterGrid) {
            ((FilterGrid) control).SetValue(new FilterCondition());
        }
    }

    /** Shows the focused node's data permission in the filter grid, and remembers that node. */
    protected void refreshFilterGrid() {
        String nodeId = dataPermTreeView == null ? null : dataPermTreeView.getTreeState().getFocusNodeId();
        refreshDataPerm(nodeId);
    }

    /** Shows the node's data permission (from the cache, else from the database) in the filter grid. */
    protected void refreshDataPerm(String nodeId) {
        clearDataPermFilterGrid();
        if (StringUtils.isEmpty(nodeId) || !nodeId.contains("#entity")) {
            return;
        }
        permPageCacheUtil.put(PGCACHE_DATAPERM_FOCUS, nodeId);
        Control grid = getControl(FILTERGRID_DATAPERM);
        if (grid instanceof FilterGrid) {
            // the grid's conditions are on the fields of the node's entity
            ((FilterGrid) grid).setEntityNumber(AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId));
        }
        Map<String, Object> map = loadAllEntityDataPermFromPageCache();
        String[] cached = getStrArrFromDataPermissionMap(map, nodeId);
        String json;
        if (cached != null) {
            json = cached[0];
        } else {
            json = loadDataPermFromDb(nodeId);
            recordDataPermToCache(nodeId, json, "0", null);
        }
        Control control = getControl(FILTERGRID_DATAPERM);
        if (StringUtils.isNotEmpty(json) && control instanceof FilterGrid) {
            ((FilterGrid) control).SetValue(SerializationUtils.fromJsonString(json, FilterCondition.class));
        }
    }

    /** The node's data permission stored for the object, as filter JSON, or null. */
    protected String loadDataPermFromDb(String focusNodeId) {
        return null;
    }

    /** The filter JSON that the data permissions (perm_dataperm) hold for the entity ("number@appId"), or null. */
    protected String queryDataPermDetailById(List<String> dataPermIds, String entityKey) {
        if (dataPermIds == null || dataPermIds.isEmpty()) {
            return null;
        }
        DynamicObject[] dataPerms = BusinessDataServiceHelper.load("perm_dataperm",
            "entitytypelist.entitytype,entitytypelist.bizapp,entitytypelist.rule",
            new QFilter[]{new QFilter("id", "in", dataPermIds)});
        for (DynamicObject dataPerm : dataPerms) {
            DynamicObject row = findEntityRow(dataPerm, entityKey);
            if (row != null) {
                return row.getString("rule");
            }
        }
        return null;
    }

    private static DynamicObject findEntityRow(DynamicObject dataPerm, String entityKey) {
        DynamicObjectCollection rows = dataPerm.getDynamicObjectCollection("entitytypelist");
        for (DynamicObject row : rows) {
            String key = row.getString("entitytype_id") + "@" + row.getString("bizapp_id");
            if (key.equals(entityKey)) {
                return row;
            }
        }
        return null;
    }

    /** Adds the entity's filter to the data permission. */
    protected void insertDataPermEntryRow(String appId, String entityNum, String rule, DynamicObject dataPermDObj,
            Set<DynamicObject> forInsert) {
        DynamicObject row = findEntityRow(dataPermDObj, entityNum + "@" + appId);
        if (row == null) {
            row = dataPermDObj.getDynamicObjectCollection("entitytypelist").addNew();
            row.set("entitytype", entityNum);
            row.set("bizapp", appId);
        }
        row.set("rule", rule);
        forInsert.add(dataPermDObj);
    }

    /** Removes the entity's filter from the data permission; a data permission left empty is dropped. */
    protected void deleteDataPermEntryRow(String appId, String entityNum, DynamicObject dataPermDObj,
            Set<DynamicObject> forUpdate, Set<String> forDelDataPermIds) {
        DynamicObjectCollection rows = dataPermDObj.getDynamicObjectCollection("entitytypelist");
        DynamicObject row = findEntityRow(dataPermDObj, entityNum + "@" + appId);
        if (row != null) {
            rows.remove(row);
        }
        if (rows.isEmpty()) {
            forDelDataPermIds.add(String.valueOf(dataPermDObj.getPkValue()));
        } else {
            forUpdate.add(dataPermDObj);
        }
    }

    /** Replaces the entity's filter in the data permission (adding it when missing). */
    protected void updateDataPermEntryRow(String appId, String entityNum, String rule, DynamicObject dataPermDObj,
            Set<DynamicObject> forUpdate) {
        DynamicObject row = findEntityRow(dataPermDObj, entityNum + "@" + appId);
        if (row == null) {
            row = dataPermDObj.getDynamicObjectCollection("entitytypelist").addNew();
            row.set("entitytype", entityNum);
            row.set("bizapp", appId);
        }
        row.set("rule", rule);
        forUpdate.add(dataPermDObj);
    }

    /** Links a new data permission to the object. */
    protected void insertObjDataPerm(DynamicObject dataPermDObj, Set<DynamicObject> forInsertObjDataPermObj) {
    }
}
