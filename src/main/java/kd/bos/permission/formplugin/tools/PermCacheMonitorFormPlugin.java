/*
 * Shows the permission caches held by CacheMrg as a tree grid and lets the user look up which base
 * data records the cached keys and values refer to. Each cache type becomes a root row, and its
 * JSON content is unpacked recursively into child rows linked by id, pid and a longid path joined
 * with "!". The lookup operations take keys and full values from the selected rows: the rows
 * alone, with their direct children, or with all their descendants. They split these into
 * candidate primary keys and query the entity types chosen in the entityTypes field, writing hits
 * into one result tree for keys and another for values. The export operation rebuilds the cache
 * contents from the root rows as nested JSON and offers it as a temporary file download.
 */
package kd.bos.permission.formplugin.tools;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.TreeSet;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermCacheMonitorFormPlugin extends AbstractFormPlugin {

    /**
     * Entry entity of the main cache tree. The two result grids use this name prefixed with
     * cachekey or cachevalue, which is how loadBaseData builds a grid name from a property.
     */
    private static final String TREEENTRYENTITY = "treeentryentity";
    private static final String CACHEKEY_TREEENTRYENTITY = "cachekey" + TREEENTRYENTITY;
    private static final String CACHEVALUE_TREEENTRYENTITY = "cachevalue" + TREEENTRYENTITY;
    private static final String CACHE_KEY = "cachekey";
    private static final String CACHE_VALUE = "cachevalue";
    /**
     * Column holding the full, untruncated value. Lookups and export read this column rather than
     * the display column, which is cut at 100 characters.
     */
    private static final String CACHE_VALUE_TAG = CACHE_VALUE + "_tag";
    private static final String PID = "pid";
    /**
     * Path column such as 0!1!5 that lists every ancestor id; loadBaseDataAllOp finds descendants
     * by matching a prefix of it.
     */
    private static final String LONG_ID = "longid";

    /**
     * Filled on first use by getAllAppInfo and reused after that.
     */
    private Map<String, AppInfo> allAppInfo;

    /**
     * Row id counter for the cache tree. It is only ever incremented here, so rows added after a
     * refresh get new ids.
     */
    private int idSeq = 0;

    /**
     * Row id counter shared by both result grids and only ever incremented here.
     */
    private int bdIdSeq = 0;

    /**
     * Message from an entity type whose query threw. It is reset before each lookup and shown
     * instead of the success note; a later failure overwrites an earlier one.
     */
    private String bdLoadError;

    @Override
    public void afterCreateNewData(EventObject e) {
        //加载权限缓存
        loadPermCache();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        String operateKey = event.getOperateKey();
        switch (operateKey) {
            case "refresh":
                // Refresh also clears both result grids, since their rows were derived from the
                // old cache rows.
                getModel().deleteEntryData(TREEENTRYENTITY);
                clearBdEntry();
                loadPermCache();//刷新
                break;
            case "export":
                export();//导出
                break;
            case "basedataload":
                Set<String> keyList = new HashSet<>(16);
                Set<String> valueList = new HashSet<>(16);
                // Only the selected rows themselves are used here; the direct and all variants
                // also pull in child rows.
                getSelectedRows(keyList, valueList, null, null);
                loadBaseDataOp(keyList, valueList);
                break;
            case "basedataloaddirect":
                loadBaseDataDirectOp();
                break;
            case "basedataloadall":
                loadBaseDataAllOp();
                break;
            default:
                break;
        }
    }

    private void clearBdEntry() {
        getModel().deleteEntryData(CACHEKEY_TREEENTRYENTITY);
        getModel().deleteEntryData(CACHEVALUE_TREEENTRYENTITY);
    }

    /**
     * Rows are written between beginInit and endInit, and the grid is redrawn once at the end. A
     * cache type whose map is null or empty still gets a root row, with an empty value and no
     * children.
     */
    private void loadPermCache() {
        Map<String, String> allCacheTypes = CacheMrg.getAllCacheTypes();
        getModel().beginInit();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        for (Map.Entry<String, String> entry : allCacheTypes.entrySet()) {
            String cacheType = entry.getKey();
            String name = entry.getValue();
            Map<String, String> cacheMap = CacheMrg.getCache(cacheType);
            String value = null;
            if (cacheMap != null && !cacheMap.isEmpty()) {
                value = SerializationUtils.toJsonString(cacheMap);
            }
            DynamicObject parentRow = addRow(entryEntity, null, name, cacheType, value);
            if (value != null) {
                parse(entryEntity, parentRow, value);
            }
        }
        getModel().endInit();
        getView().updateView(TREEENTRYENTITY);
    }

    @SuppressWarnings("unchecked")
    private void parse(DynamicObjectCollection entryEntity, DynamicObject parentRow, String cacheValue) {
        try {
            List<String> list = SerializationUtils.fromJsonString(cacheValue, List.class);
            for (String element : list) {
                parse(entryEntity, parentRow, element);
            }
        } catch (Exception e) {
            try {
                Map<String, Object> map = SerializationUtils.fromJsonString(cacheValue, Map.class);
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    DynamicObject rowObj = addRow(entryEntity, parentRow, null, key, value);
                    if (value != null) {
                        parse(entryEntity, rowObj, value.toString());
                    }
                }
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Appends one tree row and returns it so callers can hang children below it. Roots get pid 0
     * and longid 0!id, and a child extends its parent's longid: parent 0!3 plus new id 7 gives
     * 0!3!7. cacheName is only filled for roots. The display column keeps the first 100 characters
     * plus "...", while the tag column keeps the whole text; null becomes empty text.
     */
    private DynamicObject addRow(DynamicObjectCollection entryEntity, DynamicObject parentRow, String name, String key, Object valueObj) {
        idSeq++;
        int parentId = (parentRow == null) ? 0 : parentRow.getInt("id");
        // Keeps a row from taking its parent's id, which would make its pid point at itself; the
        // recursive call simply draws the next number.
        if (idSeq == parentId) {
            // 序号与父节点id相同时跳过该序号
            return addRow(entryEntity, parentRow, name, key, valueObj);
        }
        String value = (valueObj == null) ? "" : valueObj.toString();
        DynamicObject dynamicObject = entryEntity.addNew();
        dynamicObject.set("id", idSeq);
        dynamicObject.set(PID, parentId);
        if (parentRow == null) {
            dynamicObject.set(LONG_ID, parentId + "!" + idSeq);
        } else {
            dynamicObject.set(LONG_ID, parentRow.getString(LONG_ID) + "!" + idSeq);
        }
        dynamicObject.set("cacheName", name);
        dynamicObject.set(CACHE_KEY, key);
        dynamicObject.set(CACHE_VALUE, (value.length() > 100) ? (value.substring(0, 100) + "...") : value);
        dynamicObject.set(CACHE_VALUE_TAG, value);
        return dynamicObject;
    }

    /**
     * Copies data from the selected rows of the main grid into whichever of the four sets are
     * non-null, so each operation asks only for what it needs. Blank keys and values are skipped.
     * With no selection it shows a tip and leaves the sets empty, and the later steps stop on
     * empty sets.
     */
    private void getSelectedRows(Set<String> keyList, Set<String> valueList, Set<Integer> ids
                                 , TreeSet<String> longIds) {
        TreeEntryGrid treeEntryGrid = getControl(TREEENTRYENTITY);
        AbstractGrid.GridState entryState = treeEntryGrid.getEntryState();
        int[] selectedRows = entryState.getSelectedRows();
        if (selectedRows == null || selectedRows.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请至少选中一行数据。", "PermCacheMonitorFormPlugin_2", "bos-permission-formplugin", new Object[0]));
            return;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        for (int selectedRow : selectedRows) {
            // Selected indexes are used directly as positions in the entry collection.
            DynamicObject rowObj = entryEntity.get(selectedRow);
            if (ids != null) {
                ids.add(rowObj.getInt("id"));
            }
            String key = rowObj.getString(CACHE_KEY);
            if (keyList != null && StringUtils.isNotBlank(key)) {
                keyList.add(key);
            }
            String value = rowObj.getString(CACHE_VALUE_TAG);
            if (valueList != null && StringUtils.isNotBlank(value)) {
                valueList.add(value);
            }
            if (longIds != null) {
                longIds.add(rowObj.getString(LONG_ID));
            }
        }
    }

    /**
     * Shared tail of the three lookup operations. Old results are cleared and the result panel is
     * expanded before querying, so a failed lookup leaves empty grids. A false result from
     * loadBaseData means a tip was shown or there was nothing to look up. A set bdLoadError means
     * some entity type's query threw.
     */
    private void loadBaseDataOp(Set<String> keyList, Set<String> valueList) {
        clearBdEntry();
        SplitContainer splitc = getControl("splitcontainerap");
        splitc.setCollapse("bdsplitpanelap", false);
        bdLoadError = null;
        if (!loadBaseData(keyList, valueList)) {
            return;
        }
        if (bdLoadError != null) {
            getView().showErrorNotification(bdLoadError);
            return;
        }
        boolean keyEmpty = getModel().getEntryEntity(CACHEKEY_TREEENTRYENTITY).isEmpty();
        boolean valueEmpty = getModel().getEntryEntity(CACHEVALUE_TREEENTRYENTITY).isEmpty();
        if (keyEmpty && valueEmpty) {
            getView().showSuccessNotification(ResManager.loadKDString("查询成功。未找到可以匹配的基础资料。", "PermCacheMonitorFormPlugin_0", "bos-permission-formplugin", new Object[0]));
        } else {
            getView().showSuccessNotification(ResManager.loadKDString("查询成功。", "PermCacheMonitorFormPlugin_1", "bos-permission-formplugin", new Object[0]));
            // The key tab is preferred when both grids have hits.
            Tab tab = getControl("tabap");
            if (!keyEmpty) {
                tab.activeTab("cachekeytab");
            } else {
                tab.activeTab("cachevaluetab");
            }
        }
    }

    /**
     * Uses the selected rows plus their direct children, found by testing each row's id or pid
     * against the selected ids; grandchildren are left out. Example: selecting id 3 takes row 3
     * and every row whose pid is 3.
     */
    private void loadBaseDataDirectOp() {
        Set<Integer> ids = new HashSet<>();
        getSelectedRows(null, null, ids, null);
        if (ids.isEmpty()) {
            return;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        Set<String> keyList = new HashSet<>(entryEntity.size());
        Set<String> valueList = new HashSet<>(entryEntity.size());
        for (DynamicObject rowObj : entryEntity) {
            int id = rowObj.getInt("id");
            int parentId = rowObj.getInt(PID);
            if (!ids.contains(id) && !ids.contains(parentId)) {
                continue;
            }
            String key = rowObj.getString(CACHE_KEY);
            if (StringUtils.isNotBlank(key)) {
                keyList.add(key);
            }
            String value = rowObj.getString(CACHE_VALUE_TAG);
            if (StringUtils.isNotBlank(value)) {
                valueList.add(value);
            }
        }
        loadBaseDataOp(keyList, valueList);
    }

    /**
     * Uses the selected rows plus every descendant, found through longid prefixes.
     */
    private void loadBaseDataAllOp() {
        TreeSet<String> longIds = new TreeSet<>();
        getSelectedRows(null, null, null, longIds);
        if (longIds.isEmpty()) {
            return;
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        Set<String> keyList = new HashSet<>(entryEntity.size());
        Set<String> valueList = new HashSet<>(entryEntity.size());
        for (DynamicObject rowObj : entryEntity) {
            String longId = rowObj.getString(LONG_ID);
            if (!longIds.contains(longId)) {
                boolean needAdd = false;
                for (String parentLongId : longIds) {
                    // Appending "!" to the prefix stops 0!1 from matching 0!12, so only rows under
                    // 0!1!... count as descendants.
                    if (longId.startsWith(parentLongId + "!")) {
                        needAdd = true;
                        break;
                    }
                }
                if (!needAdd) {
                    continue;
                }
            }
            String key = rowObj.getString(CACHE_KEY);
            if (StringUtils.isNotBlank(key)) {
                keyList.add(key);
            }
            String value = rowObj.getString(CACHE_VALUE_TAG);
            if (StringUtils.isNotBlank(value)) {
                valueList.add(value);
            }
        }
        loadBaseDataOp(keyList, valueList);
    }

    /**
     * Returns false without querying when there is nothing to look up or no usable entity type. A
     * true result only means the queries ran, not that they found anything.
     */
    private boolean loadBaseData(Set<String> keyList, Set<String> valueList) {
        if (keyList.isEmpty() && valueList.isEmpty()) {
            return false;
        }
        Object entityTypes = getModel().getValue("entityTypes");
        if (StringUtils.isBlank(entityTypes)) {
            getView().showTipNotification(ResManager.loadKDString("请选择键值对应基础资料类型。", "PermCacheMonitorFormPlugin_3", "bos-permission-formplugin", new Object[0]));
            return false;
        }
        // entityTypes holds comma-separated entity numbers. The LinkedHashMap keeps that order,
        // which becomes the order of the group rows.
        String[] entityTypeArr = entityTypes.toString().split(",");
        Map<String, BasedataEntityType> entityTypeMap = new LinkedHashMap<>(entityTypeArr.length);
        for (String entityType : entityTypeArr) {
            if (StringUtils.isNotBlank(entityType)) {
                // Names that cannot be resolved, or that are not base data types, make the lookup
                // or the cast throw and are skipped silently.
                try {
                    BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entityType);
                    entityTypeMap.put(entityType, dataEntityType);
                } catch (Exception e) {
                }
            }
        }
        if (entityTypeMap.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择键值对应基础资料类型。", "PermCacheMonitorFormPlugin_3", "bos-permission-formplugin", new Object[0]));
            return false;
        }
        // Keys and values fill separate result grids, chosen by the property prefix.
        loadBaseData(CACHE_KEY, entityTypeMap, keyList);
        loadBaseData(CACHE_VALUE, entityTypeMap, valueList);
        return true;
    }

    /**
     * Turns the raw strings into candidate primary keys and queries each entity type. It then
     * redraws the grid named property + treeentryentity and expands its group rows (pid 0) so the
     * matches are visible at once.
     */
    private void loadBaseData(String property, Map<String, BasedataEntityType> entityTypeMap, Set<String> values) {
        if (values.isEmpty()) {
            return;
        }
        Set<Long> longPks = new HashSet<>(16);
        Set<String> stringPks = new HashSet<>(16);
        values.forEach(value -> getPks(longPks, stringPks, value));
        if (longPks.isEmpty() && stringPks.isEmpty()) {
            return;
        }
        getModel().beginInit();
        for (Map.Entry<String, BasedataEntityType> entry : entityTypeMap.entrySet()) {
            // bos_menu is matched by string id against app menu metadata instead of through a data
            // query.
            if ("bos_menu".equals(entry.getKey())) {
                loadMenu(property, entry.getValue(), stringPks);
                continue;
            }
            loadBaseData(property, entry.getValue(), longPks, stringPks);
        }
        getModel().endInit();
        String entityProp = property + TREEENTRYENTITY;
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(property + TREEENTRYENTITY);
        if (entryEntity.isEmpty()) {
            return;
        }
        getView().updateView(entityProp);
        List<Integer> rootRowIndexes = new ArrayList<>(entryEntity.size());
        for (int i = 0; i < entryEntity.size(); i++) {
            if (0 == entryEntity.get(i).getInt(PID)) {
                rootRowIndexes.add(i);
            }
        }
        if (!rootRowIndexes.isEmpty()) {
            int[] rows = new int[rootRowIndexes.size()];
            for (int i = 0; i < rootRowIndexes.size(); i++) {
                rows[i] = rootRowIndexes.get(i);
            }
            TreeEntryGrid orgTreeEntryGrid = getControl(entityProp);
            orgTreeEntryGrid.expand(rows);
        }
    }

    /**
     * Adds a group row for the menu entity and one child per menu whose id is among the string
     * keys, searching the menus of all apps. The menu's form id fills the number column and stands
     * in for a missing name. No enable value is passed, so addBdRow stores 1.
     */
    private void loadMenu(String property, BasedataEntityType dataEntityType, Set<String> stringPks) {
        if (stringPks.isEmpty()) {
            return;
        }
        List<AppMenuInfo> menuInfoList = new ArrayList<>(stringPks.size());
        Map<String, List<AppMenuInfo>> allAppMenus = AppMetadataCache.getAllAppMenus();
        for (Map.Entry<String, List<AppMenuInfo>> entry : allAppMenus.entrySet()) {
            for (AppMenuInfo appMenuInfo : entry.getValue()) {
                if (stringPks.contains(appMenuInfo.getId())) {
                    menuInfoList.add(appMenuInfo);
                }
            }
        }
        if (menuInfoList.isEmpty()) {
            return;
        }
        String entityType = dataEntityType.getName();
        LocaleString entityDisplayName = dataEntityType.getDisplayName();
        String entityName = (entityDisplayName == null) ? entityType : entityDisplayName.getLocaleValue();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(property + TREEENTRYENTITY);
        // The group row carries the entity number and display name, and its returned id becomes
        // the pid of the matches.
        int parentId = addBdRow(entryEntity, 0, property, "", entityType, entityName, null);
        for (AppMenuInfo appMenuInfo : menuInfoList) {
            LocaleString nameL = appMenuInfo.getName();
            String name = (nameL == null) ? appMenuInfo.getFormId() : nameL.getLocaleValue();
            addBdRow(entryEntity, parentId, property, appMenuInfo.getId(), appMenuInfo.getFormId(), name, null);
        }
    }

    /**
     * Queries one base data entity by primary key and adds a group row with one child per record
     * found. A LongProp key uses the numeric candidates, and any other key type uses the string
     * ones; an empty set skips the entity. Any exception is stored in bdLoadError instead of being
     * thrown, so the other entity types still load.
     */
    private void loadBaseData(String property, BasedataEntityType dataEntityType, Set<Long> longPks, Set<String> stringPks) {
        String entityType = dataEntityType.getName();
        LocaleString entityDisplayName = dataEntityType.getDisplayName();
        String entityName = (entityDisplayName == null) ? entityType : entityDisplayName.getLocaleValue();
        boolean isApp = false;
        try {
            ISimpleProperty primaryKey = dataEntityType.getPrimaryKey();
            Object params;
            if (primaryKey instanceof LongProp) {
                if (longPks.isEmpty()) return;
                params = longPks;
            } else if (stringPks.isEmpty()) {
                return;
            } else {
                // App runtime records are queried by app number, so convertAppPks first maps the
                // candidate ids to the numbers of the matching apps.
                if ("bos_devportal_appruntime".equals(entityType)) {
                    params = convertAppPks(stringPks);
                    isApp = true;
                } else {
                    params = stringPks;
                }
            }
            StringJoiner selectProperties = new StringJoiner(",");
            selectProperties.add(primaryKey.getName());
            // Number, name and forbid-status columns are selected only when the entity defines
            // them. Missing ones show as empty text, or as 0 for the status.
            String numberProp = dataEntityType.getNumberProperty();
            if (numberProp != null) {
                selectProperties.add(numberProp);
            }
            String nameProp = dataEntityType.getNameProperty();
            if (nameProp != null) {
                selectProperties.add(nameProp);
            }
            String enableProp = dataEntityType.getForbidStatus();
            if (enableProp != null) {
                selectProperties.add(enableProp);
            }
            QFilter idFilter = new QFilter(primaryKey.getName(), "in", params);
            String idProp = null;
            // bos_entityobject records also match when the candidate appears in dentityid, and
            // that column is then shown as the id.
            if ("bos_entityobject".equals(entityType)) {
                idProp = "dentityid";
                selectProperties.add(idProp);
                idFilter = idFilter.or(new QFilter(idProp, "in", params));
            }
            QFilter[] filters = {
                    idFilter
            };

            // Results come back keyed by primary key; when nothing is found, no group row is
            // added.
            Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache(entityType, selectProperties.toString(), filters);
            if (objMap == null || objMap.isEmpty()) {
                return;
            }
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(property + TREEENTRYENTITY);
            int parentId = addBdRow(entryEntity, 0, property, "", entityType, entityName, null);
            for (Map.Entry<Object, DynamicObject> entry : objMap.entrySet()) {
                Object id = entry.getKey();
                DynamicObject obj = entry.getValue();
                AppInfo appInfo = null;
                // For app runtime rows, the key is looked up in the app map, and when an entry
                // exists, that app's id replaces the key in the id column.
                if (idProp == null) {
                    if (isApp) {
                        appInfo = getAllAppInfo().get(id);
                    }
                    if (appInfo != null) {
                        id = appInfo.getId();
                    }
                } else {
                    id = obj.get(idProp);
                }
                String number = (numberProp == null) ? "" : obj.getString(numberProp);
                String name = (nameProp == null) ? "" : obj.getString(nameProp);
                String enable = (enableProp == null) ? "0" : obj.getString(enableProp);//预设为0不禁用
                addBdRow(entryEntity, parentId, property, id, number, name, enable);
            }
        } catch (Exception e) {
            bdLoadError = entityType + ": " + e.getMessage();
        }
    }

    /**
     * Appends a row to a result grid and returns its id so it can serve as the pid of later rows.
     * Column names are built from the property prefix, for example cachekeybdid or
     * cachevaluebdname, so one method fills both grids. A null enable value is stored as 1, while
     * loadBaseData passes 0 when the entity has no forbid status.
     */
    private int addBdRow(DynamicObjectCollection entryEntity, int parentId, String property, Object id, Object number, Object name, Object enable) {
        bdIdSeq++;
        // Same guard as in addRow: a row never takes its parent's id.
        if (bdIdSeq == parentId) {
            // 序号与父节点id相同时跳过该序号
            return addBdRow(entryEntity, parentId, property, id, number, name, enable);
        }
        DynamicObject rowObj = entryEntity.addNew();
        rowObj.set("id", bdIdSeq);
        rowObj.set(PID, parentId);
        String rowIdProp = property + "bdid";
        rowObj.set(rowIdProp, id);
        String rowNumberProp = property + "bdnumber";
        rowObj.set(rowNumberProp, number);
        String rowNameProp = property + "bdname";
        rowObj.set(rowNameProp, name);
        String enableProp = property + "bdenable";
        rowObj.set(enableProp, (enable == null) ? "1" : enable);
        return bdIdSeq;
    }

    /**
     * Returns the numbers of all apps whose id is in pks. Unknown ids drop out, so the result may
     * be smaller than the input or empty. An empty input is returned as is.
     */
    private Set<String> convertAppPks(Set<String> pks) {
        if (pks.isEmpty()) {
            return pks;
        }
        Set<String> appPks = new HashSet<>(pks.size());
        Map<String, AppInfo> allAppInfoMap = getAllAppInfo();
        for (Map.Entry<String, AppInfo> entry : allAppInfoMap.entrySet()) {
            AppInfo appInfo = entry.getValue();
            if (pks.contains(appInfo.getId())) {
                appPks.add(appInfo.getNumber());
            }
        }
        return appPks;
    }

    /**
     * Loads the app map once per plugin instance; both the id-to-number conversion and the id
     * lookup for app rows reuse it.
     */
    private Map<String, AppInfo> getAllAppInfo() {
        if (allAppInfo == null) {
            allAppInfo = AppMetadataCache.getAllAppInfo();
        }
        return allAppInfo;
    }

    @SuppressWarnings("unchecked")
    private void getPks(Set<Long> longPks, Set<String> stringPks, String value) {
        String[] values = value.trim().split("_");
        if (values.length == 1) {
            try {
                List<Object> list = SerializationUtils.fromJsonString(value, List.class);
                //如果解析Json没有异常，算为多对多，递归调用。如果存在单值对空值的情况，一样对空值无操作。
                for (Object v : list) {
                    if (v != null) {
                        getPks(longPks, stringPks, v.toString());
                    }
                }
            } catch (Exception e1) {
                // A leading SuperUserInfo is cut off, so SuperUserInfo5 yields the candidate 5.
                if (value.startsWith("SuperUserInfo")) {
                    value = value.substring("SuperUserInfo".length());
                }
                try {
                    longPks.add(Long.valueOf(value));
                } catch (Exception e) {
                }
                stringPks.add(value);
            }
        } else {
            for (String v : values) {
                getPks(longPks, stringPks, v);
            }
        }
    }

    /**
     * 导出
     */
    private void export() {
        // Only root rows (pid 0) are exported, keyed by cache type. Each full value is rebuilt by
        // parse(String), so nested JSON strings come out as real arrays and objects rather than
        // escaped text.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        Map<String, Object> cacheMap = new HashMap<>(entryEntity.size());
        for (DynamicObject rowObj : entryEntity) {
            if ("0".equals(rowObj.getString(PID))) {
                cacheMap.put(rowObj.getString(CACHE_KEY), parse(rowObj.getString(CACHE_VALUE_TAG)));
            }
        }
        try (InputStream ins = new ByteArrayInputStream(SerializationUtils.toJsonString(cacheMap).getBytes(StandardCharsets.UTF_8))) {
            LocalDateTime localDateTime = LocalDateTime.now();
            // The time part uses hyphens, so the file name contains no colons.
            String date = localDateTime.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH-mm-ss"));
            // The JSON is stored in the temporary file cache, and opening the returned URL starts
            // the download. Any failure, including on closing the stream, is rethrown as a
            // download-failed KDException.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("PermissionCache_" + date + ".json", ins, 5000);
            getView().openUrl(url);
        } catch (Exception e) {
            throw new KDException(e,
                    BosErrorCode.downloadFailed, new Object[]{"Export Error: " + e.getMessage()});
        }
    }

    @SuppressWarnings("unchecked")
    private Object parse(String cacheValue) {
        try {
            List<Object> cacheList = SerializationUtils.fromJsonString(cacheValue, List.class);
            //如果解析Json没有异常，算为多对多。如果存在单值对空值的情况，一样对空值无操作。
            List<Object> jsonList = new ArrayList<>(cacheList.size());
            for (Object element : cacheList) {
                jsonList.add(parse(element == null ? "" : element.toString()));
            }
            return jsonList;
        } catch (Exception e) {
            try {
                Map<String, Object> cacheMap = SerializationUtils.fromJsonString(cacheValue, Map.class);
                Map<String, Object> jsonMap = new HashMap<>(cacheMap.size());
                for (Map.Entry<String, Object> entry : cacheMap.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    if (value != null) {
                        value = parse(value.toString());
                    }
                    jsonMap.put(key, value);
                }
                return jsonMap;
            } catch (Exception e1) {
                return cacheValue;
            }
        }
    }
}
