package kd.bos.permission.formplugin.plugin.user;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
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
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener,
        TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener,
        BeforeQuickAddNewListener, SearchEnterListener {
    private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

    private FuncPermTreeUtil funcPermTreeUtil;
    private AssignPermCacheUtil assignPermCacheUtil;

    /**
     * Returns the third "|"-separated part of the first non-empty value that has exactly three
     * parts and a non-empty third part, or "" if there is none. The entry order of the map decides
     * which value wins.
     */
    private static String getFieldpermid(Map<String, String> fpTypeFieldPerm) {
        String fieldpermid = "";
        for (Map.Entry<String, String> fpTypeFP : fpTypeFieldPerm.entrySet()) {
            String value = fpTypeFP.getValue();
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            // Java's split drops trailing empty strings, so "a|b|" gives 2 parts and is skipped.
            // "a|b|c" gives "c".
            String[] split = value.split("\\|");
            if (null != split && (Objects.equals(3, split.length))) {
                if (StringUtils.isNotEmpty(split[2])) {
                    fieldpermid = split[2];
                    break;
                }
            }
        }
        return fieldpermid;
    }

    /**
     * Records a newly chosen field-permission scheme in the current-assignment cache, stored as
     * dimension -> node -> pgcacheFpsKey -> scheme id -> scheme id. When the value is cleared, the
     * old scheme id is written back into the row instead.
     */
    private void propertyChangeFP(Object newValue, Object oldValue, String sourceKey,
                                  String pgcacheFpsKey, String entrypropFpsKey, int rowIndex) {
        DynamicObject newFps = (DynamicObject) newValue;
        DynamicObject oldFps = (DynamicObject) oldValue;

        if (null != newFps) {
            String nodeId = (String) this.getPageCache().get("lastClickFieldPermNode");

            Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
            Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
            Set<String> changeFpsDimSet = this.assignPermCacheUtil.getChangeFpsDimSet();
            Map<String, Map<String, Map<String, String>>> fpSettingErrorMap = this.assignPermCacheUtil.getFPSettingErrorMap();

            Map<String, String> curFP = assignPermCurInfoMap.get("tree_fieldperm");

            String dimSetting = curFP.get(sourceKey);
            Map<String, Map<String, Map<String, String>>> dimCurFP;
            if (StringUtils.isNotEmpty(dimSetting)) {
                // The dimension's saved settings are a JSON string, and an empty setting starts a
                // new map. The whole map is serialized back under the same key further down.
                dimCurFP = SerializationUtils.fromJsonString(dimSetting, Map.class);
            } else {
                dimCurFP = new HashMap<>(16);
            }
            Map<String, Map<String, String>> nodeFP = dimCurFP.computeIfAbsent(nodeId, k -> new HashMap<>(16));
            Map<String, String> fpDetail = nodeFP.computeIfAbsent(pgcacheFpsKey, k -> new HashMap<>(16));

            String fpsIdStr = newFps.getString("id");
            fpDetail.put(fpsIdStr, fpsIdStr);

            //if there's any fps setting error for this node, remove it.
            Map<String, Map<String, String>> curDimFpsError = fpSettingErrorMap.get(sourceKey);
            if (!CollectionUtils.isEmpty(curDimFpsError)) {
                Map<String, String> curNodeError = curDimFpsError.get(pgcacheFpsKey);
                if (!CollectionUtils.isEmpty(curNodeError)) {
                    curNodeError.remove(nodeId);
                    this.getPageCache().put("fpSettingErrorMap", SerializationUtils.toJsonString(fpSettingErrorMap));
                }
            }

            // Marks the dimension as changed, both for field-permission schemes and for data in
            // general, and stores each set in the page cache.
            changeFpsDimSet.add(sourceKey);
            this.getPageCache().put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
            dimDataChangeSet.add(sourceKey);
            this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));

            curFP.put(sourceKey, SerializationUtils.toJsonString(dimCurFP));
            this.assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
            this.getModel().setValue("datachangeflag", true);
        } else if(null!=oldFps){
            // Clearing the field puts the previous scheme id back into the same row, so the value
            // cannot be left empty.
            Long fpdId = oldFps.getLong("id");
            this.getModel().setValue(entrypropFpsKey, fpdId, rowIndex);
        }
    }

    /**
     * Filters one of the permission trees, chosen by the key of the search control. Blank text
     * restores the full tree and drops the saved search result. Other text rebuilds the tree from
     * the matching records and saves them in the page cache.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        Search source = (Search) evt.getSource();
        String key = source.getKey();
        String text = evt.getText();

        String sourceKey = (String) this.getPageCache().get("lastEntryRowClick");
        // No entry row has been clicked yet, so there is no dimension to search in.
        if (sourceKey == null) {
            return;
        }
        boolean showNum = (boolean) this.getModel().getValue("shownum");
        if ("searchap".equals(key)) {
            if (StringUtils.isBlank(text)) {
                this.getPageCache().removeBigObject("allFuncPermTreeSearchMode");
                TreeView tv = this.getControl("tree_allfunctionperm");

                String dimType = (String) this.getModel().getValue("dimtype");
                this.funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
            } else {
                Map<String, String> allPermNodeInfoMap = this.funcPermTreeUtil.getAllPermNodeInfoMap();
                Map<String, String> entityAssignablePermItemMap = this.funcPermTreeUtil.getEntityAssignablePermItemMap();
                Map<String, String> permItemIdNumberMap = this.funcPermTreeUtil.getPermItemIdNumberMap();
                Collection<String> values = allPermNodeInfoMap.values();
                List<String> searchInfos = new ArrayList<>(100);
                for (String value : values) {
                    String[] arr = value.split("    ");
                    String entityName = arr[7];
                    String entityNum = arr[6];
                    // An entity matches when its name contains the text, or when numbers are shown
                    // and its number equals the text exactly. Numbers are never matched partially.
                    if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                        String permItemStr = entityAssignablePermItemMap.get(entityNum);
                        if (StringUtils.isNotEmpty(permItemStr)) {
                            String[] permItemIdArr = permItemStr.split(",");
                            for (String permItemId : permItemIdArr) {
                                if (StringUtils.isEmpty(permItemId)) {
                                    continue;
                                }
                                String permItemNum = permItemIdNumberMap.get(permItemId);
                                // Appends the permission item number and id to the node record.
                                // With an 8-field record this gives fields 8 and 9, which
                                // rebuildTree reads for the leaves. One entity with several
                                // assignable items yields one record per item.
                                searchInfos.add(String.join("    ", value, permItemNum, permItemId));
                            }
                        }
                    }
                }
                this.getPageCache().putBigObject("allFuncPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                rebuildTree("tree_allfunctionperm", searchInfos, true);
            }
        } else if ("userfuncpermsearchap".equals(key)) {
            // In batch-assign mode, the assigned function-permission tree reads from the
            // "batchAssign" cache entry instead of the clicked row. The field, data-permission and
            // data-rule searches do nothing in that mode.
            String flagBatchAssign = (String) this.getPageCache().get("batchAssignFlag");
            if (StringUtils.isNotEmpty(flagBatchAssign)) {
                sourceKey = "batchAssign";
            }
            if (StringUtils.isBlank(text)) {
                this.getPageCache().removeBigObject("userFuncPermTreeSearchMode");
                TreeView tv = this.getControl("tree_funcperm");
                tv.deleteAllNodes();
                Map<String, Map<String, List<String>>> dataResource = SerializationUtils
                        .fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
                TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                rootNode.setIsOpened(true);
                tv.addNode(rootNode);
                this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
            } else {
                Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
                String curPermDetailStr = assignPermCurInfoMap.get("tree_funcperm").get(sourceKey);
                List<String> curPermDetail;
                if (StringUtils.isNotEmpty(curPermDetailStr)) {
                    curPermDetail = SerializationUtils.fromJsonStringToList(curPermDetailStr, String.class);
                } else {
                    curPermDetail = new ArrayList<>(10);
                }
                List<String> searchInfos = new ArrayList<>(100);
                for (String value : curPermDetail) {
                    String[] arr = value.split("    ");
                    String entityName = arr[7];
                    String entityNum = arr[6];
                    if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                        searchInfos.add(value);
                    }
                }
                this.getPageCache().putBigObject("userFuncPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                rebuildTree("tree_funcperm", searchInfos, true);
            }
        } else if ("fieldpermsearchap".equals(key)) {
            String flagBatchAssign = (String) this.getPageCache().get("batchAssignFlag");
            if (StringUtils.isNotEmpty(flagBatchAssign)) {
                return;
            }
            // The tree is rebuilt below, so the remembered field-permission node no longer points
            // at a shown node.
            this.getPageCache().remove("lastClickFieldPermNode");
            if (StringUtils.isBlank(text)) {
                this.getPageCache().removeBigObject("fieldPermTreeSearchMode");
                // sourceKey is expected as "<value>|<long id>", and the second part must parse as
                // a Long.
                String[] arr = sourceKey.split("\\|");
                initFieldPermTree(arr[0], Long.valueOf(arr[1]));
                this.getModel().setValue("fieldpermsetup", false);
            } else {
                Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
                String curPermDetailStr = assignPermCurInfoMap.get("tree_funcperm").get(sourceKey);
                List<String> curPermDetail;
                if (StringUtils.isNotEmpty(curPermDetailStr)) {
                    curPermDetail = SerializationUtils.fromJsonStringToList(curPermDetailStr, String.class);
                } else {
                    curPermDetail = new ArrayList<>(10);
                }
                List<String> searchInfos = new ArrayList<>(100);
                for (String value : curPermDetail) {
                    String[] arr = value.split("    ");
                    String entityName = arr[7];
                    String entityNum = arr[6];
                    if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                        searchInfos.add(value);
                    }
                }
                this.getPageCache().putBigObject("fieldPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                rebuildTree("tree_fieldperm", searchInfos, false);
                this.getModel().setValue("fieldpermsetup", false);
            }
            // With no node selected after the rebuild, the field-permission entries are emptied
            // and the tab is hidden.
            this.getModel().deleteEntryData("fieldperm_entry");
            this.getModel().deleteEntryData("entryentity_fps");
            this.getModel().deleteEntryData("entryentity_fps_sensitive");
            this.getView().setVisible(Boolean.FALSE, new String[]{"tab_fieldperm"});
        } else if ("datapermsearchap".equals(key)) {
            String flagBatchAssign = (String) this.getPageCache().get("batchAssignFlag");
            if (StringUtils.isNotEmpty(flagBatchAssign)) {
                return;
            }
            Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
            needUpdateDataPermPageCache(null, assignPermCurInfoMap);
            this.getPageCache().remove("lastClickDataPermNode");
            if (StringUtils.isBlank(text)) {
                this.getPageCache().removeBigObject("dataPermTreeSearchMode");
                // When the setup flag is set, only the flag is cleared here. The assigned tree is
                // redrawn from the cached data only when the flag was already clear.
                boolean setup = (boolean) this.getModel().getValue("datapermsetup");
                if (setup) {
                    this.getModel().setValue("datapermsetup", false);
                } else {
                    TreeView tv = this.getControl("tree_dataperm");
                    tv.deleteAllNodes();
                    Map<String, Map<String, List<String>>> dataResource = SerializationUtils
                            .fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
                    TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                    rootNode.setIsOpened(true);
                    tv.addNode(rootNode);
                    this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
                }
            } else {
                String curPermDetailStr = assignPermCurInfoMap.get("tree_funcperm").get(sourceKey);
                List<String> curPermDetail;
                if (StringUtils.isNotEmpty(curPermDetailStr)) {
                    curPermDetail = SerializationUtils.fromJsonStringToList(curPermDetailStr, String.class);
                } else {
                    curPermDetail = new ArrayList<>(10);
                }
                List<String> searchInfos = new ArrayList<>(100);
                for (String value : curPermDetail) {
                    String[] arr = value.split("    ");
                    String entityName = arr[7];
                    String entityNum = arr[6];
                    if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                        searchInfos.add(value);
                    }
                }
                this.getPageCache().putBigObject("dataPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                rebuildTree("tree_dataperm", searchInfos, false);
                this.getModel().setValue("datapermsetup", false);
            }
            clearDataPermFilterGrid();
            this.getView().setVisible(Boolean.FALSE, new String[]{"filtergrid_dataperm"});
        } else if ("datarulesearchap".equals(key)) {
            String flagBatchAssign = (String) this.getPageCache().get("batchAssignFlag");
            if (StringUtils.isNotEmpty(flagBatchAssign)) {
                return;
            }
            this.getPageCache().remove("lastClickDataRuleNode");
            // Blank text re-initializes the data-rule tree for the clicked dimension.
            if (StringUtils.isBlank(text)) {
                this.getPageCache().removeBigObject("allFuncPermTreeSearchMode");
                String[] arr = sourceKey.split("\\|");
                initDataRuleTree(arr[0], Long.valueOf(arr[1]));
                this.getModel().setValue("datarulesetup", false);
            } else {
                // Data rules are searched over all permission nodes, not only the ones assigned to
                // the current dimension.
                Map<String, String> allPermNodeInfoMap = this.funcPermTreeUtil.getAllPermNodeInfoMap();
                Collection<String> values = allPermNodeInfoMap.values();
                List<String> searchInfos = new ArrayList<>(100);
                for (String value : values) {
                    String[] arr = value.split("    ");
                    String entityName = arr[7];
                    String entityNum = arr[6];
                    if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                        searchInfos.add(value);
                    }
                }
                this.getPageCache().putBigObject("dataRuleTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                rebuildTree("tree_datarule", searchInfos, false);
                this.getModel().setValue("datarulesetup", false);
            }
            // No rule node stays selected, so the rule entries are emptied and the tab is hidden.
            this.getModel().deleteEntryData("datarule_entry");
            this.getModel().deleteEntryData("bddatarule_entry");
            this.getView().setVisible(Boolean.FALSE, new String[]{"tab_datarule"});
        }
    }

    /**
     * Redraws a permission tree from search records as root, cloud, app, entity, and, when
     * funcPermTree is true, permission-item leaves. An unknown tree key returns without touching
     * any control.
     */
    private void rebuildTree(String treeView, List<String> searchInfos, boolean funcPermTree) {
        TreeNode rootNode = null;
        TreeView tv = null;
        switch (treeView) {
            case "tree_allfunctionperm":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getFuncPerm());
                rootNode.setIsOpened(true);
                tv = this.getControl("tree_allfunctionperm");
                break;
            case "tree_funcperm":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                rootNode.setIsOpened(true);
                tv = this.getControl("tree_funcperm");
                break;
            case "tree_fieldperm":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                rootNode.setIsOpened(true);
                tv = this.getControl("tree_fieldperm");
                break;
            case "tree_dataperm":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                rootNode.setIsOpened(true);
                tv = this.getControl("tree_dataperm");
                break;
            case "tree_datarule":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAssignObj());
                rootNode.setIsOpened(true);
                tv = this.getControl("tree_datarule");
                break;
            default:
                return;
        }

        // Old nodes are removed before the new root is added, so results from earlier searches do
        // not stay in the tree.
        tv.deleteAllNodes();
        tv.addNode(rootNode);

        Map<String, String> cloudNameMap = this.funcPermTreeUtil.getCloudNameMap();
        Map<String, String> appNameMap = this.funcPermTreeUtil.getAppNameMap();
        Map<String, String> entityNumNameMap = this.funcPermTreeUtil.getEntityNumNameMap();
        Map<String, String> permItemIdNameMap = this.funcPermTreeUtil.getPermItemIdNameMap();

        boolean showNum = (boolean) this.getModel().getValue("shownum");

        if (!CollectionUtils.isEmpty(searchInfos)) {
            String lastKey = "";
            String lastEntityNode = "";
            TreeNode cloudNode = null;
            TreeNode appNode = null;
            TreeNode entityNode = null;
            String entityNodeId = "";
            for (String searchInfo : searchInfos) {
                // Fields are separated by four spaces: 1 cloud number, 2 cloud id, 4 app number, 5
                // app id, 6 entity number, 7 entity name. Function-permission records also carry 8
                // permission item number and 9 permission item id.
                String[] arr = searchInfo.split("    ");
                String cloudId = arr[2];
                // Records whose cloud id equals this constant are never placed in the tree.
                if ("2HGKCE94QELW".equals(cloudId)) {
                    continue;
                }
                String appId = arr[5];
                String entityNum = arr[6];
                // Records are grouped by cloud, app and entity, and this block runs only when that
                // key changes. Records for one entity that follow each other reuse the entity node
                // and only add permission-item leaves below.
                String curKey = cloudId + '_' + appId + '_' + entityNum;
                if (!lastKey.equals(curKey)) {
                    lastKey = curKey;
                    String cloudNodeId = "cloud#" + cloudId;
                    // Cloud and app nodes are looked up before they are created, so records for
                    // the same cloud or app that are not next to each other still share one node.
                    cloudNode = rootNode.getTreeNode(cloudNodeId);
                    if (cloudNode == null) {
                        // A missing name falls back to the id. When numbers are shown, a missing
                        // number is shown as "NotFound".
                        String cloudName = cloudNameMap.get(cloudId);
                        if (StringUtils.isEmpty(cloudName)) {
                            cloudName = cloudId;
                        }
                        if (showNum) {
                            String cloudNumber = StringUtils.isEmpty(arr[1]) ? "NotFound" : arr[1];
                            cloudName = cloudName + '(' + cloudNumber + ')';
                        }
                        cloudNode = new TreeNode("-1", cloudNodeId, cloudName);
                        cloudNode.setIsOpened(true);
                        rootNode.addChild(cloudNode);
                    }

                    String appNodeId = "app#" + appId;
                    appNode = cloudNode.getTreeNode(appNodeId);
                    if (appNode == null) {
                        String appName = appNameMap.get(appId);
                        if (StringUtils.isEmpty(appName)) {
                            appName = appId;
                        }
                        if (showNum) {
                            String appNumber = StringUtils.isEmpty(arr[4]) ? "NotFound" : arr[4];
                            appName = appName + '(' + appNumber + ')';
                        }
                        appNode = new TreeNode(cloudNodeId, appNodeId, appName);
                        appNode.setIsOpened(true);
                        cloudNode.addChild(appNode);
                    }

                    entityNodeId = "entity#" + entityNum + '@' + appId;

                    //skip a duplicated entity item
                    if (!lastEntityNode.equals("") && lastEntityNode.equals(entityNodeId) && funcPermTree) {
                        continue;
                    }

                    lastEntityNode = entityNodeId;
                    entityNode = appNode.getTreeNode(entityNodeId);
                    if (entityNode == null) {
                        String entityName = entityNumNameMap.get(entityNum);
                        if (StringUtils.isEmpty(entityName)) {
                            entityName = entityNum;
                            // Without a known name, the number becomes the label and "NotFound" is
                            // shown as the number. This changes only the label; the node ids still
                            // use the original number from arr[6].
                            entityNum = "NotFound";
                        }
                        if (showNum) {
                            entityName = entityName + '(' + entityNum + ')';
                        }

                        entityNode = new TreeNode(appNodeId, entityNodeId, entityName);

                        if (null != appNode) {
                            appNode.addChild(entityNode);
                        }
                    }
                }
                if (funcPermTree) {
                    // Records without the permission item fields, which would need at least 10
                    // fields, are logged and get no leaf, so arr[9] is never read out of range.
                    if (arr.length < 10) {
                        logger.debug("arr[]:" + Arrays.toString(arr));
                        continue;
                    }
                    String permItemId = arr[9];
                    // Uses arr[6] rather than entityNum, which may have been replaced by
                    // "NotFound" above.
                    String permItemNodeId = "permitem#" + permItemId + '@' + arr[6] + '|' + appId;
                    String permItemName = permItemIdNameMap.get(permItemId);
                    String permItemNumber = arr[8];
                    if (StringUtils.isEmpty(permItemName)) {
                        permItemName = permItemNumber;
                        permItemNumber = "NotFound";
                    }
                    if (showNum) {
                        permItemName = permItemName + '(' + permItemNumber + ')';
                    }

                    TreeNode permItemNode = new TreeNode(entityNodeId, permItemNodeId, permItemName);

                    if (null != entityNode) {
                        entityNode.addChild(permItemNode);
                    }
                }
            }
        }
    }
}
