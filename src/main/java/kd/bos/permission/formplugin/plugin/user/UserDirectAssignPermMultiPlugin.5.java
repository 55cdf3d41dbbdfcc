package kd.bos.permission.formplugin.plugin.user;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 用户维度授权（批量）
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin,
        TreeNodeQueryListener, TreeNodeClickListener,
        TabSelectListener,RowClickEventListener, BeforeF7SelectListener,
        BeforeQuickAddNewListener, SearchEnterListener {

    private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

    private FuncPermTreeUtil funcPermTreeUtil;
    private AssignPermCacheUtil assignPermCacheUtil;

    private void addNodeData(TreeView tv, List<String> checkedNodeIds) {
        Set<String> sourceKeySet = null;
        // 获取缓存
        Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
        Map<String, String> emptyDimMap = this.assignPermCacheUtil.getEmptyDimMap();
        // Holds "dimType|dimId" for one selected row, or several such keys joined by commas when
        // more than one row is selected, for example "A|1,A|2".
        String sourceKey = this.getPageCache().get("lastEntryRowClick");
        String[] clickRows = sourceKey.split(",");
        List<String> sourceKeyList = Arrays.stream(clickRows).collect(Collectors.toList());
        Map<String, Map<String, String>> assignPermOriInfoMap = this.assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
        Map<String, String> oriPermMap = assignPermOriInfoMap.get("tree_funcperm");
        Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");

        // 原始数据和当前数据使用新的map来处理，最后刷新缓存
        Map<String, Map<String, String>> assignPermOriInfoMapReplace = new HashMap<>(8);
        assignPermOriInfoMapReplace.putAll(assignPermOriInfoMap);
        Map<String, String> oriPermMapReplace = new HashMap<>(8);
        oriPermMapReplace.putAll(oriPermMap);
        Map<String, String> curPermMapReplace = new HashMap<>(8);
        curPermMapReplace.putAll(curPermMap);
        // 如果添加的权限项太多，就提示删除一些
        if (this.addTooMuch(curPermMapReplace)){
            return;
        }
        String dimType = (String) this.getModel().getValue("dimtype");
        if(clickRows.length > 1){
            // 批量分配
            // 一、加载原始权限项缓存数据
            List<Long> dimIds = new ArrayList<>(clickRows.length);
            sourceKeySet = new HashSet<>(sourceKeyList);
            Set<String> hasLoadedPermDims = oriPermMapReplace.keySet();
            // Keeps only the dimensions whose original permissions are not cached yet, so
            // already-loaded dimensions are not queried again.
            sourceKeySet.removeAll(hasLoadedPermDims);

            // 收集尚未加载原始权限的维度id
            if (!sourceKeySet.isEmpty()){
                for (String key : sourceKeySet) {
                    String[] k = key.split("\\|");
                    dimIds.add(Long.valueOf(k[1]));
                }
            }
            // 二、汇总已经分配的和刚才分配的，更新assignPermOriInfoMap 和 assignPermCurInfo
            if(!dimIds.isEmpty()) {
                // 已经分配过的，加载已分配数据
                Map<String, List<String>> queryData = this.queryUserAssignDimPerm(dimType, dimIds);
                for (String key : sourceKeySet) {
                    List<String> userPermDetailInfos = queryData.get(key);
                    // A dimension with nothing stored still gets an empty list, which records it
                    // as loaded.
                    if (userPermDetailInfos == null) {
                        userPermDetailInfos =   new ArrayList<>(10);
                    }
                    // Original and current start from the same list, so a freshly loaded dimension
                    // begins with no pending change.
                    oriPermMapReplace.put(key, SerializationUtils.toJsonString(userPermDetailInfos));
                    curPermMapReplace.put(key, SerializationUtils.toJsonString(userPermDetailInfos));
                    // 如果添加的权限项太多，就提示删除一些
                    if (this.addTooMuch(curPermMapReplace)) {
                        return;
                    }
                }
                assignPermOriInfoMapReplace.put("tree_funcperm", oriPermMapReplace);
            }
            // assignPermNodeList 就是要给要分配权限的用户分配的权限数据
            sourceKeyList.add("batchAssign");
            sourceKey = "batchAssign";
            // putIfAbsent keeps the items already added to the batch during this multi-selection.
            // entryRowClick drops the "batchAssign" entry whenever a new multi-selection is made.
            curPermMapReplace.putIfAbsent(sourceKey, SerializationUtils.toJsonString(new ArrayList<>(10)));

            if (this.addTooMuch(curPermMapReplace)){
                return;
            }
        }

        List<String> assignPermNodeList = new ArrayList<>(10);
        Map<String, String> allEntityInfoMap = funcPermTreeUtil.getAllEntityInfoMap();
        Map<String, String> allPermNodeInfoMap = funcPermTreeUtil.getAllPermNodeInfoMap();
        String searchMode = this.getPageCache().getBigObject("allFuncPermTreeSearchMode");
        // "-1" in the checked ids means the root is checked, so every assignable item is added.
        if (checkedNodeIds.contains("-1")){
            // 全功能用户或者全功能维度的分配
            if (StringUtils.isNotEmpty(searchMode)){
                // 全选权限项之后，还可以做下权限项的过滤，同上
                List<String> searChPermDetail = SerializationUtils.fromJsonStringToList(searchMode, String.class);
                for (String dimTypeDimId : sourceKeyList) {
                    List<String> curDimPermList = SerializationUtils.fromJsonStringToList(curPermMapReplace.get(dimTypeDimId), String.class);
                    Set<String> curDimPermSet = new HashSet<>(curDimPermList);
                    curDimPermSet.addAll(searChPermDetail);
                    assignPermNodeList = curDimPermSet.stream().sorted().collect(Collectors.toList());
                    curPermMapReplace.put(dimTypeDimId, SerializationUtils.toJsonString(assignPermNodeList));
                    if (this.addTooMuch(curPermMapReplace)){
                        return;
                    }
                }
            } else  {
                Map<String, String> entityAssignablePermItemMap = funcPermTreeUtil.getEntityAssignablePermItemMap();
                Map<String, String> permItemIdNumberMap = funcPermTreeUtil.getPermItemIdNumberMap();
                Collection<String> values = allPermNodeInfoMap.values();
                assignPermNodeList = new ArrayList<>(values.size()*10);
                for (String value : values) {
                    // Node info fields are separated by four spaces, and field 6 is the entity
                    // number. Each assignable item is stored as that info followed by the item
                    // number and the item id.
                    String[] arr = value.split("    ");
                    String entityNum = arr[6];
                    String permItemStr = entityAssignablePermItemMap.get(entityNum);
                    if (StringUtils.isNotEmpty(permItemStr)){
                        String[] permItemIdArr = permItemStr.split(",");
                        for (String permItemId : permItemIdArr) {
                            // Empty ids are skipped, for example those left by a trailing comma.
                            if (StringUtils.isEmpty(permItemId)) {
                                continue;
                            }
                            String permItemNum = permItemIdNumberMap.get(permItemId);
                            assignPermNodeList.add(String.join("    ",value,permItemNum,permItemId));
                        }
                    }
                }
                for (String dimTypeDimId : sourceKeyList) {
                    String serialStr = curPermMapReplace.get(dimTypeDimId);
                    if (StringUtils.isNotEmpty(serialStr)){
                        Set<String> curPermSet = new HashSet<>(SerializationUtils.fromJsonStringToList(serialStr, String.class));
                        curPermSet.addAll(assignPermNodeList);
                        assignPermNodeList = curPermSet.stream().sorted().collect(Collectors.toList());
                    } else {
                        assignPermNodeList = assignPermNodeList.stream().sorted().collect(Collectors.toList());
                    }
                    curPermMapReplace.put(dimTypeDimId, SerializationUtils.toJsonString(assignPermNodeList));
                    if (this.addTooMuch(curPermMapReplace)){
                        return;
                    }
                }
            }
        }else {
            // 部分权限项的分配
            Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);
            if (StringUtils.isNotEmpty(searchMode)){
                // 部分选择权限项的时候是可以过滤权限项的
                List<String> searChPermDetail = SerializationUtils.fromJsonStringToList(searchMode, String.class);
                funcPermTreeUtil.processData(false, dataResource, searChPermDetail);
            }else {
                // Without a search filter, the full tree data cached under the dimension type key
                // is used.
                dataResource = (Map<String, Map<String, List<String>>>) SerializationUtils.fromJsonString(this.getPageCache().getBigObject(dimType), Map.class);
            }
            Set<String> selectedPermNode = funcPermTreeUtil.getRealSelectedNode(true, dataResource, checkedNodeIds, allEntityInfoMap);
            for (String dimTypeDimId : sourceKeyList) {
                String data = curPermMapReplace.get(dimTypeDimId);
                Set<String> dataSourceBeans;
                if (StringUtils.isEmpty(data)) {
                    dataSourceBeans = new HashSet<>(16);
                } else {
                    List<String> dataSource = SerializationUtils.fromJsonStringToList(data, String.class);
                    dataSourceBeans = new HashSet<>(dataSource);
                }
                dataSourceBeans.addAll(selectedPermNode);
                assignPermNodeList = dataSourceBeans.stream().sorted().collect(Collectors.toList());
                curPermMapReplace.put(dimTypeDimId, SerializationUtils.toJsonString(assignPermNodeList));
                if (this.addTooMuch(curPermMapReplace)) {
                    return;
                }
            }
        }

        // The original map is written only once no limit check has aborted.
        assignPermCacheUtil.putAssignPermOriInfoMap(assignPermOriInfoMapReplace);

        // 批量分配的虚拟维度不计入变更的维度
        sourceKeyList.removeIf(x -> {
            return x.equals("batchAssign");
        });

        // 标记新分配过权限的直接分配的维度
        dimDataChangeSet.addAll(sourceKeyList);
        this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));

        // 更新功能权限页签的缓存
        assignPermCurInfoMap.put("tree_funcperm",curPermMapReplace);
        assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
        // 分配了权限项，需要移出缓存中所在的空维度记录
        sourceKeyList.forEach(emptyDimMap::remove);
        this.getPageCache().put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
        // In batch mode sourceKey is "batchAssign", so the right tree shows the accumulated batch
        // list.
        buildFuncPermRightTree(sourceKey, assignPermNodeList);
        // 清空搜索条件
        Search userFuncPermSearch = this.getControl("userfuncpermsearchap");
        userFuncPermSearch.setSearchKey("");
        this.getPageCache().removeBigObject("userFuncPermTreeSearchMode");
        tv.uncheckNodes(checkedNodeIds);
        this.getModel().setValue("datachangeflag",true);

        if (!CollectionUtils.isEmpty(sourceKeyList)) {
            // 清除字段权限树的加载标识
            Set<String> clearHasLoadFieldPermTreeFlagKeySet = new HashSet<>(sourceKeyList.size());
            for (String sourceK : sourceKeyList) {
                String[] sourceKeyInfo = sourceK.split("\\|");
                String dimTypeStr = sourceKeyInfo[0];
                String dimIdStr = sourceKeyInfo[1];
                // Removing the "hasLoadFieldPermTree_<dimType>_<dimId>" flags makes the field
                // permission tree reload for every dimension that just received items.
                String hasLoadFieldPermTreeFlagKey = "hasLoadFieldPermTree" + "_" + dimTypeStr + "_" + dimIdStr;
                clearHasLoadFieldPermTreeFlagKeySet.add(hasLoadFieldPermTreeFlagKey);
            }
            this.getPageCache().batchRemove(new ArrayList<>(clearHasLoadFieldPermTreeFlagKeySet));
        }
    }

    /**
     * 如果添加的权限项太多，就提示删除一些
     */
    private boolean addTooMuch(Map<String,String> dimTypeDimIdAssignPermNodeStrMap){
        // Counts the items across every entry, including "batchAssign". Null or empty values add
        // nothing.
        int count = 0;
        for (Map.Entry<String,String> dimTypeDimIdAssignPermNodeStr : dimTypeDimIdAssignPermNodeStrMap.entrySet()) {
            String nowAssignPermNode = dimTypeDimIdAssignPermNodeStr.getValue();
            if (StringUtils.isEmpty(nowAssignPermNode)) {
                continue;
            }
            List<String> nowAssignPermNodeList = SerializationUtils.fromJsonString(nowAssignPermNode, List.class);
            if (null != nowAssignPermNodeList && !nowAssignPermNodeList.isEmpty()) {
                count = count + nowAssignPermNodeList.size();
            }
        }
        // 权限项总数超过40万时提示
        if (400000< count) {
            getView().showTipNotification(ResManager.loadKDString(
                    "当前被授权用户分配了太多权限数据，会有较差性能体验，" +
                            "建议删去此处分配，换用角色授权或全功能用户。",
                    "UserDirectAssignPermMultiPlugin_2",
                    "bos-permission-formplugin",
                    new Object[]{}));
            // Returning true tells the caller to stop before writing any cache.
            return true;
        }
        return false;
    }

    private void delDimTab(Tab tab, String delTabKey) {
        // The tab key is "dimType|..."; only the first part is used.
        String[] tabKeyInfoArr = delTabKey.split("\\|");
        Map<String, String> updateCacheMap = new HashMap<>(16);

        // 1. 更新用户直接分配的权限维度缓存 pgcache_user_assign_dim_info
        String dimType = tabKeyInfoArr[0];
        Map<String, Map<String, String>> userDirectAssignDim = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache()
                .get("pgcache_user_assign_dim_info"), Map.class);
        // 获取已分配的维度列表，清除对应缓存
        EntryGrid eg = (EntryGrid) this.getControl("dim_entry");
        DynamicObject[] col = eg.getEntryData().getDataEntitys();
        List<String> delDims = new ArrayList<>(col.length);
        // Every row in dim_entry is collected, and the cache of each of those dimensions is
        // cleared.
        for (DynamicObject o : col) {
            long dimId = o.getLong("dimnum_id");
            delDims.add(String.valueOf(dimId));
        }
        this.clearCacheAfterDelDim(delDims);
        userDirectAssignDim.remove(dimType);
        updateCacheMap.put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(userDirectAssignDim));

        // 2. 更新页签缓存pgcache_dimtabkeys
        // 删除之后需要更新缓存数据和回到第一个可选的tab上
        String pageCache_tabKeys = this.getPageCache().get("pgcache_dimtabkeys");
        List<String> tabKeyList = SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);
        tabKeyList.remove(delTabKey);
        updateCacheMap.put("pgcache_dimtabkeys", SerializationUtils.toJsonString(tabKeyList));
        // Both cache updates are written in one put.
        this.getPageCache().put(updateCacheMap);

        this.getPageCache().remove("lastClickDimTab");
        tab.deleteControls(new String[]{delTabKey});
        // After a delete, the first remaining tab is selected. When no tab is left, the entry and
        // the dimension type are cleared.
        if (!tabKeyList.isEmpty()){
            String firstTabKey = tabKeyList.get(0);
            tab.selectTab(firstTabKey);
            tab.activeTab(firstTabKey);
        }else {
            // 说明当前已经删除了全部的维度
            this.getModel().deleteEntryData("dim_entry");
            this.getModel().setValue("dimtype", null);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        Object source = e.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid eg = (EntryGrid) source;
            String key = eg.getKey();
            // 点击不同的维度会触发行点击事件，此处需要分别处理
            if ("dim_entry".equals(key)) {
                String dimType = (String) this.getModel().getValue("dimtype");

                Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
                // This runs before resetEntryInfo and clearAllSearchMode, so it still sees the
                // state left by the previous selection.
                needUpdateDataPermPageCache(null,assignPermCurInfoMap);

                this.resetEntryInfo();
                // 行点击事件需要清空树和搜索条件
                this.clearAllSearchMode();

                String lastPermTabKey = this.getPageCache().get("lastClickPermTab");
                if (lastPermTabKey == null) {
                    // Falls back to the function permission tab when no permission tab has been
                    // clicked yet.
                    lastPermTabKey = "tab_perm_funcperm";
                }
                int[] rows = eg.getSelectRows();
                // A null selection returns without clearing anything, unlike an empty one.
                if (rows == null) {
                    return;
                }
                if (rows.length == 0) {
                    // With no row selected, the last click and the batch flag are forgotten, add
                    // and delete are disabled, and the other permission tabs are enabled again.
                    this.getPageCache().remove("lastEntryRowClick");
                    this.getPageCache().remove("batchAssignFlag");
                    this.clearTreeViewAndEntry();
                    this.getView().setEnable(Boolean.FALSE, new String[]{"btn_addnode","btn_delnode"});
                    this.getView().setEnable(Boolean.TRUE, new String[]{"tab_perm_fieldperm","tab_perm_dataperm","tab_perm_datarule"});
                } else if (rows.length == 1) {
                    this.getPageCache().remove("batchAssignFlag");
                    // 本次选择的权限维度的点击
                    int curRowIndex = e.getRow();
                    Long dimId = (Long) this.getModel().getValue("dimnum_id", curRowIndex);
                    this.getPageCache().put("lastEntryRowClick", dimType + "|" + dimId);
                    switch (lastPermTabKey) {
                        case "tab_perm_funcperm":
                            TreeView tv = (TreeView) this.getControl("tree_allfunctionperm");
                            boolean showNum = (boolean) this.getModel().getValue("shownum");
                            this.funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
                            this.initFuncPermRightTree(null, null, dimType, dimId);
                            this.getView().setEnable(Boolean.TRUE, new String[]{"btn_addnode", "btn_delnode"});
                            break;
                        case "tab_perm_fieldperm":
                            boolean setup = (boolean) this.getModel().getValue("fieldpermsetup");
                            // A set setup flag is only reset to false, and the tree is not built
                            // on this click. The next single click on this tab builds it.
                            if (setup) {
                                getModel().setValue("fieldpermsetup", false);
                            } else {
                                this.initFieldPermTree(dimType, dimId);
                            }
                            break;
                        case "tab_perm_dataperm":
                            setup = (boolean) this.getModel().getValue("datapermsetup");
                            if (setup) {
                                getModel().setValue("datapermsetup", false);
                            } else {
                                this.initDataPermTree(dimType, dimId);
                            }
                            break;
                        case "tab_perm_datarule":
                            setup = (boolean) this.getModel().getValue("datarulesetup");
                            if (setup) {
                                getModel().setValue("datarulesetup", false);
                            } else {
                                this.initDataRuleTree(dimType, dimId);
                            }
                            break;
                        default:
                            break;
                    }

                } else if (rows.length > 1) {
                    this.getPageCache().put("batchAssignFlag", "true");
                    // Each new multi-selection starts from an empty batch, both in the big object
                    // and in the current function permission map.
                    this.getPageCache().removeBigObject("batchAssign");
                    assignPermCurInfoMap.get("tree_funcperm").remove("batchAssign");
                    assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
                    this.clearTreeViewAndEntry();
                    StringBuilder sourceKey = new StringBuilder();
                    for (int row : rows) {
                        Long dimId = (Long) this.getModel().getValue("dimnum_id", row);
                        sourceKey.append(dimType).append("|").append(dimId).append(",");
                    }
                    // Drops the trailing comma, so "A|1,A|2," becomes "A|1,A|2".
                    sourceKey.deleteCharAt(sourceKey.length() - 1);
                    this.getPageCache().put("lastEntryRowClick", sourceKey.toString());
                    switch (lastPermTabKey) {
                        case "tab_perm_funcperm":
                            TreeView tv = (TreeView) this.getControl("tree_allfunctionperm");
                            boolean showNum = (boolean) this.getModel().getValue("shownum");
                            funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
                            this.buildFuncPermRightTree("batchAssign", null);
                            // In batch mode only adding is enabled, and the field, data and rule
                            // tabs do nothing.
                            this.getView().setEnable(Boolean.TRUE, new String[]{"btn_addnode"});
                            this.getView().setEnable(Boolean.FALSE, new String[]{"btn_delnode"});
                            break;
                        case "tab_perm_fieldperm":
                        case "tab_perm_dataperm":
                        case "tab_perm_datarule":
                        default:
                            break;
                    }
                }
            } else if (Objects.equals("entryentity_fps_sensitive", key)) {
                String nodeId = this.getPageCache().get("lastClickFieldPermNode");
                if (StringUtils.isEmpty(nodeId)) {
                    return;
                }
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId(
                        "entity#", nodeId);
                // The node id must split into exactly two parts, the app id and the entity number.
                // Otherwise the view-detail parameters keep their previous values.
                if (null == nodeInfoArr || !Objects.equals(2, nodeInfoArr.length)) {
                    return;
                }
                String appId = nodeInfoArr[0];
                String entityNum = nodeInfoArr[1];
                this.getPageCache().put("formShowCustomParam_entityNumviewdetail", entityNum);
                this.getPageCache().put("formShowCustomParam_appIdviewdetail", appId);
            } else if (Objects.equals("entryentity_fps", key)) {
                // Clicking the plain field entry clears the view-detail parameters that the
                // sensitive entry sets.
                this.getPageCache().put("formShowCustomParam_entityNumviewdetail", "");
                this.getPageCache().put("formShowCustomParam_appIdviewdetail", "");
            }
        }
    }

    //////////                       初始化数据规则                      ///////////////
    private void initDataRuleTree(String dimType, Long dimId) {
        String sourceKey = dimType + "|" + dimId;
        boolean showNum = (boolean) this.getModel().getValue("shownum");

        String dataSource = this.getPageCache().getBigObject(dimType);
        // When no tree data is cached for the dimension type, the left function tree is
        // initialised first. The cache is then read again below rather than reusing this null
        // value.
        if (dataSource == null) {
            TreeView tv = (TreeView) this.getControl("tree_allfunctionperm");
            funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
        }
        Map<String, Map<String, List<String>>> dataResource = (Map<String, Map<String, List<String>>>) SerializationUtils.fromJsonString(this.getPageCache().getBigObject(dimType), Map.class);
        TreeView tv = (TreeView) this.getControl("tree_datarule");
        tv.deleteAllNodes();
        TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAssignObj());
        rootNode.setIsOpened(true);
        try {
            // 短暂等待后再添加根节点
            Thread.sleep(500);
        } catch (InterruptedException e) {
            logger.warn("UserDirectAssignPermMultiPlugin.initDataRuleTree sleep err.",e);
        }
        tv.addNode(rootNode);
        this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);

        this.getModel().deleteEntryData("datarule_entry");
        this.getModel().deleteEntryData("bddatarule_entry");

        this.getView().setVisible(Boolean.FALSE, new String[]{"tab_datarule"});

        // 加载原始的已分配权限
        Map<String, Map<String, String>> assignPermOriInfoMap = this.assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, String> oriDataRuleMap = assignPermOriInfoMap.get("tree_datarule");

        // If the original data rules of this dimension are already cached, loading is skipped, but
        // the tree above is still rebuilt.
        Set<String> hasLoadedDataRuleDim = oriDataRuleMap.keySet();
        if (hasLoadedDataRuleDim.contains(sourceKey)) {
            // 已经有缓存了，就不需要再去加载了
            return;
        }
        List<Long> dimIds = new ArrayList<>(10);
        dimIds.add(dimId);
        // Loads the data rules for this single dimension only.
        this.loadDataRule(assignPermOriInfoMap, null, dimType, dimIds);


    }

}
