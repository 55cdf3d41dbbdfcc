package kd.bos.permission.formplugin.plugin.user;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Form plugin for assigning function perms directly to users across several dimension tabs. State
 * is kept in the page cache between events.
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {

    private FuncPermTreeUtil funcPermTreeUtil;
    private AssignPermCacheUtil assignPermCacheUtil;
    /**
     * Selects whether removing function perms prunes data perms (true) or data rules (false).
     */
    private boolean hasEnableOldDataRule;

    /**
     * Handles the dimension tab vector buttons and the add and remove buttons of the function perm
     * trees.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Vector) {// 权限控制类型选项卡
            Vector vector = (Vector) evt.getSource();
            String key = vector.getKey();
            String pageCache_tabKeys = this.getPageCache().get("pgcache_dimtabkeys");
            if ("adddimtab".equals(key)) {// 新增权限控制类型项卡按钮
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("perm_add_auth_scope");
                List<String> tabKeys = new ArrayList<>(1);
                // Without cached tab keys an empty list is passed, so the dialog gets no existing
                // control types.
                if(StringUtils.isNotEmpty(pageCache_tabKeys)){
                    tabKeys = SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);
                }
                fsp.setCustomParam("showFormCustomParam_existCtrlTypes", tabKeys);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setHasRight(true);
                fsp.setCloseCallBack(new CloseCallBack(this, "closeCallBack_addAuthScope"));// 回调
                this.getView().showForm(fsp);

            } else if ("deldimtab".equals(key)) {// 删除权限控制类型项卡按钮
                List<String> dimTabKeys = SerializationUtils.fromJsonString(getPageCache().get("pgcache_dimtabkeys"), List.class);
                Tab tab = this.getControl("dimtab");
                String currentTab = tab.getCurrentTab();
                if (StringUtils.isEmpty(currentTab) || CollectionUtils.isEmpty(dimTabKeys)) {
                    getView().showTipNotification(ResManager.loadKDString("没有“权限控制类型”页签可删除。", "UserDirectAssignPermMultiPlugin_13", "bos-permission-formplugin", new Object[0]));
                    return;
                }
                EntryGrid dimEntrygrid = this.getControl("dim_entry");
                EntryData entryData = dimEntrygrid.getEntryData();
                if (entryData != null) {
                    DynamicObject[] dataEntity = entryData.getDataEntitys();
                    // A tab that still holds assigned entries cannot be deleted. The user has to
                    // clear them first.
                    if (dataEntity.length != 0) {
                        getView().showTipNotification(ResManager.loadKDString("当前页签下存在分配的权限数据，请先清除权限数据。", "UserDirectAssignPermMultiPlugin_14", "bos-permission-formplugin", new Object[0]), 2000);
                        return;
                    }
                    // Deletion happens only when the entry grid has entry data.
                    delDimTab(tab, currentTab);
                }
            }
        } else if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            if ("btn_addnode".equals(key)) {// 添加权限数据按钮
                TreeView tv = this.getControl("tree_allfunctionperm");
                List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
                // Adding requires checked nodes in the full function perm tree. Removing, below,
                // requires checked nodes in the assigned tree.
                if (CollectionUtils.isEmpty(checkedNodeIds)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择功能权限树。", "UserDirectAssignPermMultiPlugin_15", "bos-permission-formplugin", new Object[0]));
                    return;
                }
                addNodeData(tv, checkedNodeIds);
            } else if ("btn_delnode".equals(key)) {// 移除权限数据按钮
                TreeView tv = this.getControl("tree_funcperm");
                List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
                if (CollectionUtils.isEmpty(checkedNodeIds)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择已分配权限树。", "UserDirectAssignPermMultiPlugin_16", "bos-permission-formplugin", new Object[0]));
                    return;
                }
                removeNodeData(checkedNodeIds);
            }
        }
    }

    /**
     * 功能权限树移除节点数据
     *
     * @param checkedNodeIds 已分配权限树中勾选的节点
     */
    private void removeNodeData(List<String> checkedNodeIds) {
        Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
        Map<String, String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();
        String sourceKey = this.getPageCache().get("lastEntryRowClick");
        // The dimension is marked as changed before any removal, even if nothing ends up removed.
        dimDataChangeSet.add(sourceKey);
        this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");
        List<String> curPermDetail = SerializationUtils.fromJsonStringToList(curPermMap.get(sourceKey), String.class);
        List<String> searChPermDetail = new ArrayList<>(10);
        boolean isSearchMode = false;
        String searchModeStr = this.getPageCache().getBigObject("userFuncPermTreeSearchMode");
        // Search mode is marked by a non-empty big object holding the perm details that matched
        // the search. It is cleared after the removal, so the next removal works on the full tree.
        if (StringUtils.isNotEmpty(searchModeStr)) {
            isSearchMode = true;
        }
        String showFormSpecial = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        // The charge check is skipped only when the custom param is exactly the string "true".
        boolean dontCheckAppChargeRange = "true".equals(showFormSpecial);
        List<String> permDetailInAdminCharge;
        // A checked "-1" node means the whole tree, so the current detail list is used, or the
        // search result in search mode.
        if (checkedNodeIds.contains("-1")) {//全选
            if (isSearchMode) {//查询模式
                searChPermDetail = SerializationUtils.fromJsonStringToList(searchModeStr, String.class);
                if (dontCheckAppChargeRange) {
                    permDetailInAdminCharge = searChPermDetail;//超级用户所在入口不校验
                } else {
                    permDetailInAdminCharge = PermFormCommonUtil.getPermDetailInAdminCharge(getView(), searChPermDetail);
                }
            } else {
                if (dontCheckAppChargeRange) {
                    permDetailInAdminCharge = curPermDetail;//超级用户所在入口不校验
                } else {
                    permDetailInAdminCharge = PermFormCommonUtil.getPermDetailInAdminCharge(getView(), curPermDetail);
                }
            }
            // Only items within the admin's charge are subtracted, so the rest stay assigned. The
            // result follows HashSet order and is not sorted here, unlike the other branch.
            curPermDetail = new ArrayList<>(Sets.difference(new HashSet<>(curPermDetail), new HashSet<>(permDetailInAdminCharge)));
        } else {
            Map<String, String> allEntityInfoMap = funcPermTreeUtil.getAllEntityInfoMap();
            Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);
            if (isSearchMode) {//查询模式
                searChPermDetail = SerializationUtils.fromJsonStringToList(searchModeStr, String.class);
                funcPermTreeUtil.processData(false, dataResource, searChPermDetail);
            } else {
                dataResource = SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
            }
            // The result is subtracted from curPermDetail, so it has to be in the same perm detail
            // string form.
            Set<String> selectedPermNode = funcPermTreeUtil.getRealSelectedNode(false, dataResource, checkedNodeIds, allEntityInfoMap);
            List<String> selectedPermNodeList = new ArrayList<>(selectedPermNode);
            if (dontCheckAppChargeRange) {
                permDetailInAdminCharge = selectedPermNodeList;//超级用户所在入口不校验
            } else {
                permDetailInAdminCharge = PermFormCommonUtil.getPermDetailInAdminCharge(getView(), selectedPermNodeList);
            }
            curPermDetail = new ArrayList<>(Sets.difference(new HashSet<>(curPermDetail), new HashSet<>(permDetailInAdminCharge)));
            // This branch keeps the remaining detail sorted before it is cached and the tree is
            // rebuilt.
            curPermDetail = curPermDetail.stream().sorted().collect(Collectors.toList());//排序
        }
        // This updates the map inside assignPermCurInfoMap. It becomes persistent only through the
        // put after the related caches have been pruned.
        curPermMap.put(sourceKey, SerializationUtils.toJsonString(curPermDetail));
        this.getPageCache().removeBigObject("userFuncPermTreeSearchMode");
        // When nothing is left for this dimension, emptyDimMap records it as "info[1],info[0]", in
        // reversed order.
        if (curPermDetail.size() == 0) {
            String[] selectedDimInfo = this.getSelectedDimInfo();
            emptyDimMap.put(sourceKey, selectedDimInfo[1] + "," + selectedDimInfo[0]);
            this.getPageCache().put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
        }
        this.getModel().setValue("datachangeflag", true);
        //当删除功能权限树权限数据时，如果其对应字段权限和数据权限存在或者数据规则存在，则将字段权限或数据权限或数据规则中对应的数据同步删除
        deleteRelateFieldPermAndDataPerm(assignPermCurInfoMap, sourceKey, curPermDetail, permDetailInAdminCharge);
        assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
        this.buildFuncPermRightTree(sourceKey, curPermDetail);
        if (StringUtils.isNotEmpty(sourceKey)) {
            String[] sourceKeyInfo = sourceKey.split("\\|");
            String dimTypeStr = sourceKeyInfo[0];
            String dimIdStr = sourceKeyInfo[1];
            String hasLoadFieldPermTreeFlagKey = "hasLoadFieldPermTree_" + dimTypeStr + "_" + dimIdStr;
            // Clearing the flag makes the field perm tree reload for this dimension, since its
            // entities may have been pruned.
            this.getPageCache().remove(hasLoadFieldPermTreeFlagKey);
        }
    }

    /**
     * 当删除功能权限树权限数据时，如果其对应字段权限和数据权限存在或者数据规则存在，则将字段权限或数据权限或数据规则中对应的数据同步删除，字段权限会直接删除
     *
     * @param assignPermCurInfoMap  数据缓存
     * @param sourceKey             当前维度树来源
     * @param curPermDetail         删除之后剩余的功能权限明细
     * @param hasDelPermDetail      已经删除的对应的功能权限节点
     */
    private void deleteRelateFieldPermAndDataPerm(Map<String, Map<String, String>> assignPermCurInfoMap,
                                                  String sourceKey, List<String> curPermDetail,
                                                  List<String> hasDelPermDetail) {
        Set<String> existEntry = new HashSet<>(curPermDetail.size());
        for (String perm : curPermDetail) {
            // Each perm detail is split on four spaces and needs at least ten fields: index 5 is
            // the app id, 6 the entity number and 9 the perm item id. With entity "E1" and app
            // "A1" the key becomes "entity#E1@A1", the same form the field, data perm and data
            // rule caches are keyed by.
            String[] arr = perm.split("    ");
            String appId = arr[5];
            String entityNum = arr[6];
            String entityNode = "entity#" + entityNum + '@' + appId;
            existEntry.add(entityNode);
        }

        // 功能权限树已经删除的组合权限项(key:实体Key  value:操作项ID)
        Map<String, Set<String>> removeFunPermItemMap = new HashMap<>();
        for (String funpermStrInfo : hasDelPermDetail) {
            String[] arr = funpermStrInfo.split("    ");
            String appId = arr[5];
            String entityNum = arr[6];
            String permItemId = arr[9];
            String entityNode = "entity#" + entityNum + '@' + appId;
            removeFunPermItemMap.computeIfAbsent(entityNode, k -> new HashSet<>(8)).add(permItemId);
        }

        Map<String, String> newCacheData = new HashMap<>(16);
        // sourceKey must have the form "dimType|dimId" with a numeric dimId, because dimId is
        // parsed with Long.valueOf when the caches have to be loaded.
        String[] dimInfoArr = sourceKey.split("\\|");
        String dimType = dimInfoArr[0];
        String dimId = dimInfoArr[1];
        Map<String, String> curFieldPermMap = assignPermCurInfoMap.get("tree_fieldperm");
        String dimFieldPermStr = curFieldPermMap.get(sourceKey);
        Map<String, Map<String, String>> dimCurFieldPerm;
        if (StringUtils.isEmpty(dimFieldPermStr)) {
            // The map is read again after loading, so the loaded value has to end up under
            // sourceKey in curFieldPermMap.
            this.loadFieldPerm(null, assignPermCurInfoMap, dimType, Lists.newArrayList(Long.valueOf(dimId)));
            dimCurFieldPerm = SerializationUtils.fromJsonString(curFieldPermMap.get(sourceKey), Map.class);
        } else {
            dimCurFieldPerm = SerializationUtils.fromJsonString(dimFieldPermStr, Map.class);
        }
        if (!CollectionUtils.isEmpty(dimCurFieldPerm)) {
            boolean permChange = false;
            //将字段权限中超过功能权限范围的直接删除
            Set<String> dimCurEntry = Sets.newHashSet(dimCurFieldPerm.keySet());
            for (String entityNode : dimCurEntry) {
                if (!existEntry.contains(entityNode)) {
                    dimCurFieldPerm.remove(entityNode);
                    permChange = true;
                }
            }
            //标识发生变更的维度树
            if (permChange) {
                Set<String> changeFieldPermDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();
                changeFieldPermDimSet.add(sourceKey);
                newCacheData.put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
                Set<String> changeFpsDimSet = assignPermCacheUtil.getChangeFpsDimSet();
                changeFpsDimSet.add(sourceKey);
                newCacheData.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
            }
            curFieldPermMap.put(sourceKey, SerializationUtils.toJsonString(dimCurFieldPerm));
        }
        // 过滤数据权限,如果原数据权限版本开启了，则处理
        if (hasEnableOldDataRule) {
            Map<String, String> curDataPermMap = assignPermCurInfoMap.get("tree_dataperm");
            String dimDataPermStr = curDataPermMap.get(sourceKey);
            Map<String, String> dimCurDataPerm;
            if (StringUtils.isEmpty(dimDataPermStr)) {
                this.loadDataPerm(null, assignPermCurInfoMap, dimType, Lists.newArrayList(Long.valueOf(dimId)));
                dimCurDataPerm = SerializationUtils.fromJsonString(curDataPermMap.get(sourceKey), Map.class);
            } else {
                dimCurDataPerm = SerializationUtils.fromJsonString(dimDataPermStr, Map.class);
            }
            if (!CollectionUtils.isEmpty(dimCurDataPerm)) {
                Set<String> removeEntityNode = new HashSet<>(16);
                boolean permChange = false;
                Set<String> dimCurEntry = Sets.newHashSet(dimCurDataPerm.keySet());
                //将数据权限中超过功能权限范围的直接删除
                for (String entityNode : dimCurEntry) {
                    if (!existEntry.contains(entityNode)) {
                        dimCurDataPerm.remove(entityNode);
                        removeEntityNode.add(entityNode);
                        permChange = true;
                    }
                }
                //标识发生变更的维度树
                if (permChange) {
                    Set<String> changeDataPermDimSet = assignPermCacheUtil.getChangeDataPermDimSet();
                    changeDataPermDimSet.add(sourceKey);
                    newCacheData.put("changeDataPermDimSet", SerializationUtils.toJsonString(changeDataPermDimSet));
                }
                curDataPermMap.put(sourceKey, SerializationUtils.toJsonString(dimCurDataPerm));

                //清除数据权限设置异常信息
                Map<String, Map<String, String>> dataPermSettingErrorMap = assignPermCacheUtil.getDataPermSettingErrorMap();
                Map<String, String> entityDataPermSettingError = dataPermSettingErrorMap.get(sourceKey);
                // Error entries are cleared only for entities removed just now. The whole
                // dimension entry goes once nothing is left.
                if (permChange && !CollectionUtils.isEmpty(entityDataPermSettingError)) {//移除数据权限后，数据权限异常信息也要移除
                    for (String entityNode : removeEntityNode) {
                        entityDataPermSettingError.remove(entityNode);
                    }

                    if (CollectionUtils.isEmpty(entityDataPermSettingError)) {
                        dataPermSettingErrorMap.remove(sourceKey);
                    }
                    newCacheData.put("dataPermSettingErrorMap", SerializationUtils.toJsonString(dataPermSettingErrorMap));
                }
            }
        } else {// 如果数据权限没有启用
            Map<String, String> curDataRuleMap = assignPermCurInfoMap.get("tree_datarule");
            String dimDataRuleStr = curDataRuleMap.get(sourceKey);
            Map<String, Map<String, Object>> dimCurDataRule;
            if (StringUtils.isEmpty(dimDataRuleStr)) {
                this.loadDataRule(null, assignPermCurInfoMap, dimType, Lists.newArrayList(Long.valueOf(dimId)));
                dimCurDataRule = SerializationUtils.fromJsonString(curDataRuleMap.get(sourceKey), Map.class);
            } else {// 加载了
                dimCurDataRule = SerializationUtils.fromJsonString(dimDataRuleStr, Map.class);
            }
            if (!CollectionUtils.isEmpty(dimCurDataRule)) {
                // 去掉数据规则中，但是功能权限树中不存在的数据规则
                Set<String> entityKeyHasRemoveAllDrInfoFromDr = new HashSet<>(16);// 数据规则被直接去掉的标识
                boolean permChange = false;// 默认数据规则没有发生变化
                Set<String> dimCurEntry = Sets.newHashSet(dimCurDataRule.keySet());
                //去掉了部分数据的数据规则
                Set<String> entKeysHasRemovedPartOfPermItemFromDrCache = new HashSet<>(8);

                Set<String> needRemoveKeyFromDataRuleError = new HashSet<>(8);
                for (Map.Entry<String, Set<String>> entry : removeFunPermItemMap.entrySet()) {
                    String hasRemovedEntityKey = entry.getKey();
                    Set<String> hasRemovedPermItemIds = entry.getValue();
                    if (StringUtils.isEmpty(hasRemovedEntityKey) || CollectionUtils.isEmpty(hasRemovedPermItemIds)) {
                        continue;
                    }
                    Map<String, Object> curTwoDrInfo = dimCurDataRule.get(hasRemovedEntityKey);
                    if(curTwoDrInfo == null) {
                        continue;
                    }
                    Map<String, String> permItemDrMap = (Map<String, String>) curTwoDrInfo.get("pgcache_datarule");
                    if(permItemDrMap == null){
                        continue;
                    }
                    for (String hasRemovedPermItemId : hasRemovedPermItemIds) {
                        // remove returns non-null only when a rule existed for that perm item, so
                        // permChange is set only by a real removal.
                        if(permItemDrMap.remove(hasRemovedPermItemId) != null){
                            entKeysHasRemovedPartOfPermItemFromDrCache.add(hasRemovedEntityKey);
                            // Data rule error keys take the form "entityNode|permItemId", so this
                            // exact string is matched against the error map later.
                            needRemoveKeyFromDataRuleError.add(hasRemovedEntityKey + '|' + hasRemovedPermItemId);
                            permChange = true;
                        }
                    }
                    // An entity is dropped entirely only when both its per-item rules and its base
                    // data rules are empty. Even then it also needs to be absent from the
                    // remaining function perms, which is checked below.
                    if(permItemDrMap.isEmpty()){
                        Map<String, String> bdDrMap = (Map<String, String>) curTwoDrInfo.get("pgcache_bddatarule");
                        if(bdDrMap == null || bdDrMap.isEmpty()){
                            entityKeyHasRemoveAllDrInfoFromDr.add(hasRemovedEntityKey);
                        }
                    }
                }

                //如果功能权限都没分配某个实体，则此实体所有单据的规则都清理
                for (String entityKey : dimCurEntry) {
                    // Unlike field and data perms, a data rule entity is removed only if it was
                    // emptied above. Entities merely missing from existEntry keep their rules.
                    if (!existEntry.contains(entityKey) && entityKeyHasRemoveAllDrInfoFromDr.contains(entityKey)) {
                        dimCurDataRule.remove(entityKey);
                    }
                }

                // 如果数据规则发生了变化
                if (permChange) {
                    Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
                    changeDataRuleDimSet.add(sourceKey);
                    newCacheData.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
                    curDataRuleMap.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
                    assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
                    String nodeId = this.getPageCache().get("lastClickDataRuleNode");
                    // If the data rule node on screen lost a rule, it is reloaded so the view
                    // stops showing the removed items.
                    if (StringUtils.isNotEmpty(nodeId) && entKeysHasRemovedPartOfPermItemFromDrCache.contains(nodeId)) {
                        TreeView dataRuleTree = this.getControl("tree_datarule");
                        dataRuleTree.treeNodeClick("reload", nodeId);
                    }
                }

                //清除数据规则设置异常信息
                Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil.getDataRuleSettingErrorMap();
                Map<String, Map<String, String>> entityDataRuleSettingError = dataRuleSettingErrorMap.get(sourceKey);

                //移除数据规则后，数据规则异常信息也要移除
                if (permChange && !CollectionUtils.isEmpty(entityDataRuleSettingError)) {
                    for (String needRemoveEntPermItemKey : needRemoveKeyFromDataRuleError) {
                        Map<String, String> dataRuleError = entityDataRuleSettingError.get("pgcache_datarule");
                        if (CollectionUtils.isEmpty(dataRuleError)) {
                            continue;
                        }
                        Iterator<Map.Entry<String, String>> iterator = dataRuleError.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> entry = iterator.next();
                            String drErrorKey = entry.getKey();
                            if (StringUtils.isEmpty(drErrorKey)) {
                                continue;
                            }
                            if (Objects.equals(needRemoveEntPermItemKey, drErrorKey)) {
                                iterator.remove();
                            }
                        }
                    }

                    Map<String, String> bddataRuleError = entityDataRuleSettingError.get("pgcache_bddatarule");
                    if (!CollectionUtils.isEmpty(bddataRuleError)) {
                        for (String entityKey : entityKeyHasRemoveAllDrInfoFromDr) {
                            Iterator<Map.Entry<String, String>> iterator = bddataRuleError.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, String> entry = iterator.next();
                                String bddrErrorKey = entry.getKey();
                                if (StringUtils.isEmpty(bddrErrorKey)) {
                                    continue;
                                }
                                // The limit of 2 splits only at the first '|', so
                                // "entity#E1@A1|X|Y" gives ["entity#E1@A1", "X|Y"], and the entity
                                // part is compared to the fully removed entity keys.
                                String[] split = bddrErrorKey.split("\\|", 2);
                                // split.length is boxed to an Integer here, so the check holds
                                // only when the key actually contains a '|'.
                                if (null != split && Objects.equals(Integer.valueOf(2), split.length)
                                        && Objects.equals(entityKey, split[0])) {
                                    iterator.remove();
                                }
                            }
                        }

                    }

                    // The dimension entry is dropped only when it has no error categories left,
                    // even if emptied ones remain.
                    if (CollectionUtils.isEmpty(entityDataRuleSettingError)) {
                        dataRuleSettingErrorMap.remove(sourceKey);
                    }
                    newCacheData.put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
                }
            }
        }
        // All changed-dimension sets and error maps are collected and written to the page cache in
        // one put.
        this.getPageCache().put(newCacheData);
    }
}
