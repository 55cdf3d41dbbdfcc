package kd.bos.permission.formplugin.plugin.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FieldPermSchemeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener,
        TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener,
        BeforeQuickAddNewListener, SearchEnterListener {

    /**
     * This static single-thread pool is shared by every instance, so entry deletions from all open
     * forms run one at a time.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Perm_UserDirectAssignPermMultiPlugin_Pool", 1);

    private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

    private AssignPermCacheUtil assignPermCacheUtil;

    private void clearCacheAfterDelDim(List<String> delDims) {
        // A null or empty list returns before the change flag is set, so the page is not marked
        // dirty.
        if (CollectionUtils.isEmpty(delDims)) {
            return;
        }

        // Marks the page as having unsaved changes.
        getModel().setValue("datachangeflag", true);

        // 获取当前维度类型
        String dimType = (String) this.getModel().getValue("dimtype");

        // 维度分配信息
        Map<String, Map<String, String>> userDirectAssignDim = (Map<String, Map<String, String>>) SerializationUtils
                .fromJsonString(getPageCache().get("pgcache_user_assign_dim_info"), Map.class);

        Map<String, String> curDimTypeAssignInfo = userDirectAssignDim.get(dimType);

        // 已经变化的维度信息
        Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();

        Set<String> addDimSet = assignPermCacheUtil.getAddDimSet();
        Map<String, String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();
        Set<String> removeDimSet = assignPermCacheUtil.getRemoveDimSet();

        // 字段权限
        Set<String> changeFieldPermDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();
        Set<String> removeFieldPermDimSet = assignPermCacheUtil.getRemoveFieldPermDimSet();

        // 数据权限
        Set<String> changeDataPermDimSet = assignPermCacheUtil.getChangeDataPermDimSet();
        Set<String> removeDataPermDimSet = assignPermCacheUtil.getRemoveDataPermDimSet();

        // 数据规则
        Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
        Set<String> removeDataRuleDimSet = assignPermCacheUtil.getRemoveDataRuleDimSet();

        // 字段安全方案
        Set<String> changeFpsDimSet = assignPermCacheUtil.getChangeFpsDimSet();
        Set<String> removeFpsDimSet = assignPermCacheUtil.getRemoveFpsDimSet();

        Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();

        // 数据权限|数据规则|字段安全方案，报错的删除
        Map<String, Map<String, String>> dataPermSettingErrorMap = assignPermCacheUtil.getDataPermSettingErrorMap();
        Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil.getDataRuleSettingErrorMap();
        Map<String, Map<String, Map<String, String>>> fpSettingErrorMap = assignPermCacheUtil.getFPSettingErrorMap();

        // 待从页面缓存移除的 维度类型|维度ID
        Set<String> removeDimTypeDimIdSet = new HashSet<>(8);

        for (String dimId : delDims) {
            String sourceKey = dimType + "|" + dimId;
            String originalInfo = curDimTypeAssignInfo.get(dimId);
            // Each stored value is a comma-separated record. Indexes 3, 4 and 5 hold the user
            // perm, field perm and data perm IDs, so every deleted dimId must have an entry here
            // that splits into at least six parts.
            String[] dimAssignInfoArr = originalInfo.split(",");
            emptyDimMap.remove(sourceKey);
            addDimSet.remove(sourceKey);
            dimDataChangeSet.remove(sourceKey);
            String userPermId = dimAssignInfoArr[3];
            if (StringUtils.isNotEmpty(userPermId)) {
                // Function perm removals are keyed as dimType|dimId|userPermId. Field perm and
                // data perm removals hold only the bare ID.
                removeDimSet.add(sourceKey + "|" + userPermId);
            }
            String userFieldPermId = dimAssignInfoArr[4];
            if (StringUtils.isNotEmpty(userFieldPermId)) {
                // A saved field perm ID is queued for deletion. Without one, the dimension only
                // had unsaved edits, so the pending change keyed by dimType|dimId is dropped
                // instead.
                removeFieldPermDimSet.add(userFieldPermId);
            } else {
                changeFieldPermDimSet.remove(sourceKey);
            }
            String userDataPermId = dimAssignInfoArr[5];
            if (StringUtils.isNotEmpty(userDataPermId)) {
                // Same rule as field perms: delete what was saved, otherwise discard the pending
                // change.
                removeDataPermDimSet.add(userDataPermId);
            } else {
                changeDataPermDimSet.remove(sourceKey);
            }
            // Data rules and field security schemes are always queued for removal by
            // dimType|dimId, whether or not anything was saved for them.
            removeDataRuleDimSet.add(sourceKey);
            changeDataRuleDimSet.remove(sourceKey);
            removeFpsDimSet.add(sourceKey);
            changeFpsDimSet.remove(sourceKey);
            // 移除原始的修改信息
            assignPermOriInfoMap.values().forEach(x -> x.remove(dimType + "|" + dimId));
            // 移除当前的修改信息
            assignPermCurInfoMap.values().forEach(x -> x.remove(dimType + "|" + dimId));
            removeDimTypeDimIdSet.add(dimType + "|" + dimId);
            // This mutates the map held inside userDirectAssignDim, so the JSON written below no
            // longer contains the deleted dimensions.
            curDimTypeAssignInfo.remove(dimId);
            dataPermSettingErrorMap.remove(sourceKey);
            dataRuleSettingErrorMap.remove(sourceKey);
            fpSettingErrorMap.remove(sourceKey);

        }
        // Per-dimension page cache entries are keyed dimType|dimId and are dropped in one call.
        getPageCache().batchRemove(new ArrayList<>(removeDimTypeDimIdSet));
        Map<String, String> newDataCache = new HashMap<>(16);
        newDataCache.put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(userDirectAssignDim));
        newDataCache.put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
        newDataCache.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
        newDataCache.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
        newDataCache.put("removeDimSet", SerializationUtils.toJsonString(removeDimSet));
        newDataCache.put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
        newDataCache.put("removeFieldPermDimSet", SerializationUtils.toJsonString(removeFieldPermDimSet));
        newDataCache.put("changeDataPermDimSet", SerializationUtils.toJsonString(changeDataPermDimSet));
        newDataCache.put("removeDataPermDimSet", SerializationUtils.toJsonString(removeDataPermDimSet));
        newDataCache.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
        newDataCache.put("removeDataRuleDimSet", SerializationUtils.toJsonString(removeDataRuleDimSet));
        newDataCache.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
        newDataCache.put("removeFpsDimSet", SerializationUtils.toJsonString(removeFpsDimSet));
        newDataCache.put("dataPermSettingErrorMap", SerializationUtils.toJsonString(dataPermSettingErrorMap));
        newDataCache.put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
        newDataCache.put("fpSettingErrorMap", SerializationUtils.toJsonString(fpSettingErrorMap));


        // The original and current info maps are persisted through the cache util, not through
        // newDataCache.
        assignPermCacheUtil.putAssignPermOriInfoMap(assignPermOriInfoMap);
        assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);

        // All rebuilt sets and maps are written in a single put, after every deleted dimension has
        // been processed.
        getPageCache().put(newDataCache);
        // Clearing the last clicked nodes makes showFieldForm reject adds until the user clicks an
        // entity node again in the rebuilt trees.
        getPageCache().remove("lastClickFieldPermNode");
        getPageCache().remove("lastClickDataPermNode");
        getPageCache().remove("lastClickDataRuleNode");
        clearTreeViewAndEntry();
        clearAllSearchMode();
    }

    private void showFieldForm(String pageType) {
        String nodeId = "";
        String idField = "";
        String nameField = "";
        int listRowCount = 0;
        // This is the default picker for field perm and base data rule adds. The field security
        // scheme branches replace it with their own F7 list.
        ListShowParameter fsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0, true);
        // 字段权限新增
        if ("fieldperm_entry".equals(pageType)) {
            nodeId = (String) this.getPageCache().get("lastClickFieldPermNode");
            // Adds need an entity node. Node IDs that do not start with entity# show a 2000 ms tip
            // and open nothing.
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                this.getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(), 2000);
                return;
            }
            idField = "fieldperm_fieldnum";
            nameField = "fieldperm_fieldname";
            listRowCount = this.getModel().getEntryRowCount("fieldperm_entry");
            fsp.setCloseCallBack(new CloseCallBack(this, "perm_choosefieldpage"));
        } else if ("entryentity_fps_sensitive".equals(pageType)) { //敏感行新增
            // 获取当前entityNode
            nodeId = (String) this.getPageCache().get("lastClickFieldPermNode");
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                this.getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(), 2000);
                return;
            }
            idField = "fps_sensitive";
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String currEntNum = nodeInfoArr[1];
            // Schemes already in the grid are excluded, so the same scheme cannot be added twice.
            Set<String> excludeFpsIdSet = getExcludeFpsIdSet("entryentity_fps_sensitive", "fps_sensitive");
            List<QFilter> qList = FieldPermSchemeHelper.getFpsQfilter(currEntNum, true, excludeFpsIdSet);
            fsp = PermFormCommonUtil.getFpsF7ListShowParameter(getPageCache(), qList);
            fsp.setCloseCallBack(new CloseCallBack(this, "CLOSECALLBACK_ADDFPS_SENSITIVE"));
        } else if ("entryentity_fps".equals(pageType)) { //非敏感行新增
            // 获取当前entityNode
            nodeId = (String) this.getPageCache().get("lastClickFieldPermNode");
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                this.getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(), 2000);
                return;
            }
            idField = "fps";
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String currEntNum = nodeInfoArr[1];
            Set<String> excludeFpsIdSet = getExcludeFpsIdSet("entryentity_fps", "fps");
            List<QFilter> qList = FieldPermSchemeHelper.getFpsQfilter(currEntNum, false, excludeFpsIdSet);
            fsp = PermFormCommonUtil.getFpsF7ListShowParameter(getPageCache(), qList);
            fsp.setCloseCallBack(new CloseCallBack(this, "CLOSECALLBACK_ADDFPS"));
        } else if ("bddatarule_entry".equals(pageType)) { //bd数据过滤新增
            // 获取当前entityNode
            nodeId = this.getPageCache().get("lastClickDataRuleNode");
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                this.getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(), 2000);
                return;
            }
            idField = "bdpropkey";
            nameField = "bdpropname";
            listRowCount = this.getModel().getEntryRowCount("bddatarule_entry");
            fsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
            fsp.setCustomParam("param_ifShowBaseDataProp", "true");
            fsp.setCustomParam("BillTypePropShow", "1");
        } else {
            return;
        }

        // 字段安全方案直接打开列表
        if ("entryentity_fps_sensitive".equals(pageType) || "entryentity_fps".equals(pageType)) {
            this.getView().showForm(fsp);
            return;
        }


        // 获取当前分录单据标识
        String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
        String entityNum = nodeInfoArr[1];

        Set<String> idSet = new HashSet<>();
        String id = null;
        String name = null;
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        StringBuilder key = new StringBuilder();

        // Only field perm and base data rule adds reach this point, and for both the row key
        // becomes the composite id. For example, id a and name b give a||b, and base data rules
        // append the entity number, giving a||b||c.
        for (int index = 0; index < listRowCount; index++) {
            Object obj = this.getModel().getValue(idField, index);
            if (null != obj) {
                id = (String) obj;
                name = (String) this.getModel().getValue(nameField, index);
                key.append(id).append("||").append(name);
                if ("bddatarule_entry".equals(pageType)) {  //bd数据过滤新增
                    // The bdentity value must be set on every row that has a bdpropkey.
                    DynamicObject value = (DynamicObject) this.getModel().getValue("bdentity", index);
                    String propEntity = value.getString("number");
                    key.append("||").append(propEntity);
                    id = key.toString();
                } else if ("fieldperm_entry".equals(pageType)) {  //字段权限新增
                    id = key.toString();
                }

                ListSelectedRow listSelectedRow = new ListSelectedRow(key.toString(), Boolean.FALSE);
                listSelectedRow.setName(name);
                listSelectedRow.setNumber(id);
                listSelectedRowCollection.add(listSelectedRow);
                if (StringUtils.isNotEmpty(id)) {
                    idSet.add(id);
                }
                // The builder is reused, so it is reset after each row.
                key.setLength(0);
            }
        }
        fsp.setCustomParam("paramEntityName", entityNum);
        fsp.setCustomParam("paramAllReadySelectedPropertyNameSet", idSet);
        fsp.setListSelectedRowCollection(listSelectedRowCollection);
        fsp.getOpenStyle().setShowType(ShowType.Modal);

        // The not in filter is added only when there are existing rows, so no filter with an empty
        // list is built.
        if (!CollectionUtils.isEmpty(idSet)) {
            fsp.getListFilterParameter().getQFilters().add(new QFilter("fieldid", "not in", idSet));
        }

        fsp.setShowTitle(true);
        fsp.setHasRight(true);
        this.getView().showForm(fsp);
    }

    /**
     * Returns the IDs of schemes already in the given grid. An empty grid returns an empty set,
     * and rows with no scheme or an empty ID are skipped.
     */
    private Set<String> getExcludeFpsIdSet(String entryentity_fps, String entryprop_fps) {
        int listRowCount = this.getModel().getEntryRowCount(entryentity_fps);
        if (0 == listRowCount) {
            return new HashSet<>(1);
        }
        Set<String> idSet = new HashSet<>(listRowCount);
        String id = null;
        for (int index = 0; index < listRowCount; index++) {
            Object obj = this.getModel().getValue(entryprop_fps, index);
            if (null != obj) {
                DynamicObject dyn = (DynamicObject) obj;
                if (null != dyn) {
                    id = dyn.getString("id");
                    if (StringUtils.isNotEmpty(id)) {
                        idSet.add(id);
                    }
                }
            }
        }
        return idSet;
    }

    private void clearTreeViewAndEntry() {
        try {
            TreeView allFuncPermTree = (TreeView) this.getControl("tree_allfunctionperm");
            allFuncPermTree.deleteAllNodes();

            TreeView funcPermTree = (TreeView) this.getControl("tree_funcperm");
            funcPermTree.deleteAllNodes();

            TreeView fieldPermTree = (TreeView) this.getControl("tree_fieldperm");
            fieldPermTree.deleteAllNodes();

            TreeView dataPermTree = (TreeView) this.getControl("tree_dataperm");
            dataPermTree.deleteAllNodes();

            TreeView dataRuleTree = (TreeView) this.getControl("tree_datarule");
            dataRuleTree.deleteAllNodes();

            Future<Void> submit = pool.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("fieldperm_entry");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("datarule_entry");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("bddatarule_entry");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("entryentity_fps_sensitive");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("entryentity_fps");
                    return null;
                }
            });
            // Blocks until all five entries are cleared, so the filter grid reset and hiding below
            // only run after the deletion is done.
            submit.get();

            clearDataPermFilterGrid();

            getView().setVisible(false, "filtergrid_dataperm", "tab_datarule", "tab_fieldperm");
        } catch (Exception e) {
            logger.warn("UserDirectAssignPermMultiPlugin.clearTreeViewAndEntry error", e);
        }
    }


    private List<String> getDelBdDataRule() {
        EntryGrid eg = this.getControl("bddatarule_entry");
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            // One key per selected row, null when the row has no bdpropkey.
            String bdPropKey = (String) this.getModel().getValue("bdpropkey", selectRow);
            data.add(bdPropKey);
        }
        return data;
    }

    private List<String> getDelDataRule() {
        EntryGrid eg = this.getControl("datarule_entry");
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            // Rows with no perm item add the text emptyRow, so the list stays the same length as
            // the selection.
            DynamicObject permItem = (DynamicObject) this.getModel().getValue("permitem", selectRow);
            if (permItem != null) {
                String permItemId = permItem.getString("id");
                data.add(permItemId);
            } else {
                data.add("emptyRow");
            }
        }
        return data;
    }

    private List<String> getDelFps(String fpsEntity, String fpsField) {
        EntryGrid eg = this.getControl(fpsEntity);
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject dyn = (DynamicObject) this.getModel().getValue(fpsField, selectRow);
            if (dyn != null) {
                String id = dyn.getString("id");
                data.add(id);
            } else {
                data.add("emptyRow");
            }
        }
        return data;
    }

    private List<String> getDelFieldPerm() {
        EntryGrid eg = this.getControl("fieldperm_entry");
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            String filedNum = (String) this.getModel().getValue("fieldperm_fieldnum", selectRow);
            data.add(filedNum);
        }
        return data;
    }

    private List<String> getSelectedDimEntry() {
        EntryGrid eg = this.getControl("dim_entry");
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            // A null dimId gives the text null, because String.valueOf is given an object.
            Long dimId = (Long) this.getModel().getValue("dimnum_id", selectRow);
            data.add(String.valueOf(dimId));
        }
        return data;
    }
}
