package kd.bos.permission.formplugin.util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Lazily builds the function, field and data permission trees. nodeMap maps a node id to its child
 * ids, parentMap maps a child id to its parent, and node kinds are told apart by the "#entity" and
 * "#permItem" suffixes.
 */
@SdkInternal
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {

    private TreeView funcPermTreeView = null;
    private TreeView fieldPermTreeView = null;
    private TreeView dataPermTreeView = null;

    private Map<String, List<String>> nodeMap = null;
    private Map<String, String> parentMap = null;
    private Map<String, String> nodeIdAndNameMap = null;
    private Map<String, String> cloudIdAndNumMap = null;

    private PermPageCacheUtil permPageCacheUtil = null;
    private String orgId = "";

    /**
     * Adds the children of nodeId to tv when the node is expanded. A node with no entry or no
     * children in nodeMap adds nothing.
     */
    private void queryNode(String nodeId, TreeView tv) {
        List<String> childNodeIds = this.nodeMap.get(nodeId);
        if (CollectionUtils.isEmpty(childNodeIds)) {
            return;
        }
        String curTreeViewKey = tv.getKey();
        TreeNode newChildNode = null;
        // Works on a copy so that clearing and refilling it in filter mode leaves the list held in
        // nodeMap unchanged.
        List<String> childNodeIdList = new ArrayList<>(childNodeIds);
        boolean hasSetPerm = false;
        List<String> hasSetEntityKeys = null;
        boolean flag = false;
        if (curTreeViewKey.equals("tree_fieldperm")) {
            // The model value must be a non-null Boolean, because the cast unboxes it.
            hasSetPerm = (Boolean)tv.getModel().getValue("fieldshowsetup");
            // An empty orgId or "-1" reads the unscoped cache entry. Any other org reads the entry
            // suffixed with its id.
            if (StringUtils.isNotEmpty(this.orgId) && !"-1".equals(this.orgId)) {
                hasSetEntityKeys = this.getHasSetPermEntityKeys("pageCache_hasSetFieldPerm_" + this.orgId);
            } else {
                hasSetEntityKeys = this.getHasSetPermEntityKeys("pageCache_hasSetFieldPerm");
            }

            flag = true;
        } else if (curTreeViewKey.equals("tree_dataperm")) {
            hasSetPerm = (Boolean)tv.getModel().getValue("datashowsetup");
            if (StringUtils.isNotEmpty(this.orgId) && !"-1".equals(this.orgId)) {
                hasSetEntityKeys = this.getHasSetPermEntityKeys("pageCache_hasSetDataPerm_" + this.orgId);
            } else {
                hasSetEntityKeys = this.getHasSetPermEntityKeys("pageCache_hasSetDataPerm");
            }

            flag = true;
        }

        // Only keep the child nodes that lead to entities with permissions already set
        if (hasSetPerm && flag) {
            childNodeIdList.clear();
            for (String newChildNodeId : childNodeIds) {
                String entityKey = "";
                String entityNum;
                if (newChildNodeId != null && newChildNodeId.contains("#entity")) {
                    entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(newChildNodeId);
                    String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(newChildNodeId);
                    entityKey = entityNum + "@" + appId;
                } else {
                    entityNum = null;
                }

                if (StringUtils.isNotEmpty(entityNum)) {
                    // An entity child is added once for every equal key in hasSetEntityKeys, so
                    // repeated keys add it repeatedly.
                    for (String hasSetEntityKey : hasSetEntityKeys) {
                        if (entityKey.equals(hasSetEntityKey)) {
                            childNodeIdList.add(newChildNodeId);
                        }
                    }
                } else {
                    // A non-entity child, such as an app, is kept once for each entity directly
                    // below it whose key is in the set. Only that one level is examined.
                    this.getPermSetupList(newChildNodeId, newChildNodeId, hasSetEntityKeys, childNodeIdList);
                }
            }
        }

        childNodeIdList = this.sortForAddNodes(childNodeIdList);
        boolean isShowNum = this.getIsShowNumFlag();
        Map<String, String> allEntityNameMap = null;
        List<TreeNode> addNodeList = new ArrayList<>(childNodeIdList.size());
        Map<String, Map<String, String>> allPermItemInfoMap = PermItemHelper.getAllPermItemInfoMap();
        Map<String, String> allAppIdNumberMap = AppHelper.getAllAppIdNumberMap();
        Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();

        for (String newChildNodeId : childNodeIdList) {
            boolean hasChild = true;
            // && binds tighter than ||, so permission-item nodes are always leaves, while entity
            // nodes are leaves only in the field and data trees and stay expandable in the
            // function tree.
            if (flag && newChildNodeId.contains("#entity") || newChildNodeId.contains("#permItem")) {
                hasChild = false;
            }

            String nodeName = "";
            if (newChildNodeId.endsWith("#permItem")) {
                // The permission item id is the text between the first '|' (char 124) and the
                // first '@' (char 64).
                String permItemId = newChildNodeId.substring(newChildNodeId.indexOf(124) + 1, newChildNodeId.indexOf(64));
                nodeName = this.getPermItemName(permItemId, allPermItemInfoMap, isShowNum);
            } else if (newChildNodeId.endsWith("#entity")) {
                String entityNum = newChildNodeId.substring(newChildNodeId.indexOf(124) + 1, newChildNodeId.indexOf(64));
                // Entity names are loaded lazily on the first entity child, and the gray-entity
                // names are merged into that map once. If the load comes back empty, the next
                // entity child tries the load again.
                if (CollectionUtils.isEmpty(allEntityNameMap)) {
                    allEntityNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
                    if (!CollectionUtils.isEmpty(allEntityNameMap)) {
                        this.supplyGrayEntityName(allEntityNameMap);
                        nodeName = allEntityNameMap.get(entityNum);
                    }
                } else {
                    nodeName = allEntityNameMap.get(entityNum);
                }

                // Falls back to the runtime form name when the map has no name for this entity.
                // With numbers shown, the node reads "Name(NUM)".
                nodeName = StringUtils.isEmpty(nodeName) ? FormHelper.getRuntimeFormName(entityNum) : nodeName;
                if (isShowNum) {
                    nodeName = nodeName + "(" + entityNum + ")";
                }
            } else {
                // For app nodes, the text before the first '#' is the app id.
                String[] seperatArray = newChildNodeId.split("#");
                String appId = seperatArray[0];
                nodeName = this.getAppName(appId, allAppIdNumberMap, allAppInfo, isShowNum);
            }

            newChildNode = new TreeNode(nodeId, newChildNodeId, nodeName, hasChild);
            addNodeList.add(newChildNode);
        }

        this.userTreeAddNode(addNodeList, tv, false, false, new HashSet<>(8));
    }

    /**
     * Adds childEntry to childNodeIdList once for each entity directly under newChildNodeId whose
     * entity@app key is in hasSetEntityKeys. newChildNodeId must have an entry in nodeMap, because
     * copying a null list throws.
     */
    private void getPermSetupList(String newChildNodeId, String childEntry, List<String> hasSetEntityKeys, List<String> childNodeIdList) {
        List<String> tempChildNodeSet = this.nodeMap.get(newChildNodeId);
        List<String> tempNodeIdList = new ArrayList<>(tempChildNodeSet);

        for (String newChildChildNodeId : tempNodeIdList) {
            String entityNum = "";
            String appId = "";
            String entityKey = "";
            if (newChildChildNodeId != null && newChildChildNodeId.contains("#entity")) {
                entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(newChildChildNodeId);
                appId = AllFuncPermTreeUtil.getAppIdFromNodeId(newChildChildNodeId);
                entityKey = entityNum + "@" + appId;
            } else {
                entityNum = null;
            }

            if (StringUtils.isNotEmpty(entityNum)) {
                for (String tempEntityKey : hasSetEntityKeys) {
                    if (entityKey.equals(tempEntityKey)) {
                        childNodeIdList.add(childEntry);
                    }
                }
            }
        }

    }

    /**
     * Returns one map per permission item under each entity node, holding entityNumber, permItemId
     * and appId. Non-entity nodes and empty child lists contribute nothing.
     */
    public List<Map<String, String>> getCurPermData() {
        List<Map<String, String>> dataLists = new ArrayList<>(8);
        Map<String, String> data = null;
        for (Map.Entry<String, List<String>> entry : this.nodeMap.entrySet()) {
            String nodeId = entry.getKey();
            List<String> permItemSet = entry.getValue();
            if (!CollectionUtils.isEmpty(permItemSet) && nodeId.contains("#entity")) {
                for (String permItemNodeId : permItemSet) {
                    data = new HashMap<>(8);
                    String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
                    String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
                    String permItemId = permItemNodeId.substring(permItemNodeId.indexOf(124) + 1, permItemNodeId.indexOf(64));
                    data.put("entityNumber", entityNum);
                    data.put("permItemId", permItemId);
                    data.put("appId", appId);
                    dataLists.add(data);
                }
            }
        }
        return dataLists;
    }

    /**
     * Collects the entity@app part of every child id in nodeMap, skipping keys that are null or
     * empty.
     */
    public Set<String> getCurPermDataEntNumAppIdSet() {
        Set<String> set = new HashSet<>(8);

        for (Map.Entry<String, List<String>> entry : this.nodeMap.entrySet()) {
            String nodeId = entry.getKey();
            if (!StringUtils.isEmpty(nodeId)) {
                List<String> childIds = this.nodeMap.get(nodeId);
                if (!CollectionUtils.isEmpty(childIds)) {
                    for (String key : childIds) {
                        // Takes the text between the first '|' (char 124) and the first '#' (char
                        // 35), so a child id shaped like "x|NUM@APP#entity" adds "NUM@APP". This
                        // is the same entity@app form the filtered trees match against.
                        set.add(key.substring(key.indexOf(124) + 1, key.indexOf(35)));
                    }
                }
            }
        }

        return set;
    }

    public void loadBizRolePermFromDB(String bizRoleId, String table) {
        // The root is reset before the id check, so an empty bizRoleId leaves a tree holding only
        // the root.
        TreeNode funcPermTree = createRootNode();
        this.funcPermTreeView.deleteAllNodes();
        this.funcPermTreeView.addNode(funcPermTree);
        if (StringUtils.isEmpty(bizRoleId)) {
            return;
        }

        boolean isShowNum = this.getIsShowNumFlag();
        // When "fromShowNum" is in the page cache, the queries are skipped and the tree is rebuilt
        // from the maps already held.
        boolean isFromShowNum = this.permPageCacheUtil.get("fromShowNum") != null;
        this.cloudIdAndNumMap = this.getCloudIdAndNumMap();
        String langStr = RequestContext.get().getLang().name();
        String algoKeyPrefix = this.getClass().getName() + ".loadBizRolePermFromDB.";
        DataSet bizRolePermDS = null;
        DataSet entityDS = null;
        DataSet permItemDS = null;
        DataSet appEntPermItemDS2 = null;
        DataSet cloudAppDS = null;
        DataSet finalDS = null;
        DataSet tempDS1 = null;
        DataSet tempDS2 = null;

        try {
            if (!isFromShowNum) {
                // bizRoleId must parse as a long, or Long.valueOf throws before any query runs.
                bizRolePermDS = DB.queryDataSet(algoKeyPrefix + "bizRolePermDS", DBRoute.permission, " SELECT rolepd.fentitytypeid rolepd_entnum,  rolepd.FBIZAPPID rolepd_appid, rolepd.FPERMITEMID rolepd_permitemid, 1 as DBDATA  FROM " + table + " rolepd  INNER JOIN t_perm_bizrole bizrole on rolepd.FID = bizrole.FID  WHERE bizrole.FID = ?", new Object[]{Long.valueOf(bizRoleId)});
                cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, " SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name,  app.fid app_id, app.fnumber app_num, app.findustry app_industry  FROM t_meta_bizapp app  INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?)  WHERE app.FDEPLOYSTATUS = '2' ", new Object[]{langStr});
                entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta, " SELECT entd.FID entd_id, entd.FNumber entd_num  FROM t_meta_entitydesign entd  WHERE entd.FTYPE = '0' ");
                permItemDS = DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission, " SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num  FROM t_perm_permitem permitem  INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ", new Object[]{langStr});
                tempDS1 = bizRolePermDS.join(cloudAppDS).on("rolepd_appid", "app_id").select(new String[]{"rolepd_entnum", "rolepd_permitemid", "DBDATA"}, new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry"}).finish();
                tempDS2 = tempDS1.join(entityDS).on("rolepd_entnum", "entd_num").select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "rolepd_permitemid", "DBDATA"}, new String[]{"entd_num", "entd_id"}).finish();
                // Rows are ordered by cloud, app, entity number and permission item before they
                // are handed to queryDataBySQL.
                finalDS = tempDS2.join(permItemDS).on("rolepd_permitemid", "permiteml_id").select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num", "entd_id", "DBDATA"}, new String[]{"permiteml_id", "permitem_num", "permiteml_name"}).finish().orderBy(new String[]{"cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc"});
                this.queryDataBySQL(finalDS, false, true);
            }

            TreeNode rootNode = createRootNode();
            rootNode.setIsOpened(true);
            List<String> cloudIds = new ArrayList<>(8);

            for (Map.Entry<String, String> entry : this.parentMap.entrySet()) {
                String nodeId = entry.getKey();
                String parentNodeId = entry.getValue();
                // Clouds are exactly the nodes whose parent is "root#FIRST". Each becomes an
                // expandable child of the root.
                if (!StringUtils.isEmpty(parentNodeId) && "root#FIRST".equals(parentNodeId)) {
                    cloudIds.add(nodeId);
                }
            }

            this.sortCloudIdBySeq(cloudIds);

            for (String tempCloudId : cloudIds) {
                String cloudName = this.nodeIdAndNameMap.get(tempCloudId);
                if (isShowNum) {
                    // The cloud number is looked up by the id text before the first '#'. If no
                    // number is found, string concatenation appends "null".
                    String num = this.cloudIdAndNumMap.get(tempCloudId.substring(0, tempCloudId.indexOf("#")));
                    cloudName = cloudName + "(" + num + ")";
                }

                TreeNode cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
                rootNode.addChild(cloudNode);
            }

            List<TreeNode> addNodeList = rootNode.getChildren();
            if (addNodeList != null && addNodeList.size() > 0) {
                this.userTreeAddNode(addNodeList, null, false, false, new HashSet<>(8));
                this.funcPermTreeView.expand("root#FIRST");
            }

            this.updateCache();
        } finally {
            // Closes every data set, including any that stayed null because the query branch was
            // skipped.
            DataSet[] dataSets = new DataSet[]{bizRolePermDS, entityDS, permItemDS, appEntPermItemDS2, cloudAppDS, finalDS, tempDS1, tempDS2};
            PermCommonUtil.closeDataSet(dataSets);
        }
    }

    public void loadRolePermFromDB(String roleId) {
        // Resets all three trees to a single root before the id check, so an empty roleId leaves
        // only roots.
        this.initialTreeView();
        if (StringUtils.isEmpty(roleId)) {
            return;
        }

        boolean isShowNum = this.getIsShowNumFlag();
        boolean isFromShowNum = this.permPageCacheUtil.get("fromShowNum") != null;
        this.cloudIdAndNumMap = this.getCloudIdAndNumMap();
        String langStr = RequestContext.get().getLang().name();
        String algoKeyPrefix = this.getClass().getName() + ".loadRolePermFromDB.";
        DataSet rolePermDS = null;
        DataSet entityDS = null;
        DataSet permItemDS = null;
        DataSet cloudAppDS = null;
        DataSet finalDS = null;
        DataSet tempDS1 = null;
        DataSet tempDS2 = null;

        try {
            if (!isFromShowNum) {
                rolePermDS = DB.queryDataSet(algoKeyPrefix + "rolePermDS", DBRoute.permission, " select rolepd.fentitytypeid rolepd_entnum, rolepd.fbizappid rolepd_appid, rolepd.fpermitemid rolepd_permitemid, 1 as DBDATA  from t_perm_rolepermdetial rolepd  where rolepd.froleid = ?", new Object[]{roleId});
                cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, " SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name,  app.fid app_id, app.fnumber app_num, app.findustry app_industry  FROM t_meta_bizapp app  INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?)  WHERE app.FDEPLOYSTATUS = '2' ", new Object[]{langStr});
                entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta, " SELECT entd.FID entd_id, entd.FNumber entd_num  FROM t_meta_entitydesign entd  WHERE entd.FTYPE = '0' ");
                permItemDS = DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission, " SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num  FROM t_perm_permitem permitem  INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ", new Object[]{langStr});
                tempDS1 = rolePermDS.join(cloudAppDS).on("rolepd_appid", "app_id").select(new String[]{"rolepd_entnum", "rolepd_permitemid", "DBDATA"}, new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry"}).finish();
                tempDS2 = tempDS1.join(entityDS).on("rolepd_entnum", "entd_num").select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "rolepd_permitemid", "DBDATA"}, new String[]{"entd_num", "entd_id"}).finish();
                finalDS = tempDS2.join(permItemDS).on("rolepd_permitemid", "permiteml_id").select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num", "entd_id", "DBDATA"}, new String[]{"permiteml_id", "permitem_num", "permiteml_name"}).finish().orderBy(new String[]{"cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc"});
                this.queryDataBySQL(finalDS, false, true);
            }

            // Clears the flag so the next load queries the database again.
            this.permPageCacheUtil.remove("fromShowNum");
            TreeNode rootNode = createRootNode();
            rootNode.setIsOpened(true);
            List<String> cloudIds = new ArrayList<>(8);

            for (Map.Entry<String, String> entry : this.parentMap.entrySet()) {
                String nodeId = entry.getKey();
                String parentNodeId = entry.getValue();
                if (!StringUtils.isEmpty(parentNodeId) && parentNodeId.equals("root#FIRST")) {
                    cloudIds.add(nodeId);
                }
            }

            this.sortCloudIdBySeq(cloudIds);

            for (String tempCloudId : cloudIds) {
                String cloudName = this.nodeIdAndNameMap.get(tempCloudId);
                // The root id itself never gets a number suffix.
                if (isShowNum && StringUtils.isNotEmpty(tempCloudId) && !tempCloudId.equals("root#FIRST")) {
                    cloudName = cloudName + "(" + this.cloudIdAndNumMap.get(tempCloudId.substring(0, tempCloudId.indexOf("#"))) + ")";
                }

                TreeNode cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
                rootNode.addChild(cloudNode);
            }

            List<TreeNode> addNodeList = rootNode.getChildren();
            if (addNodeList != null && addNodeList.size() > 0) {
                this.userTreeAddNode(addNodeList, null, false, false, new HashSet<>(8));
                this.funcPermTreeView.expand("root#FIRST");
                this.fieldPermTreeView.expand("root#FIRST");
                // The data permission tree is optional, so it is expanded only when present.
                if (this.dataPermTreeView != null) {
                    this.dataPermTreeView.expand("root#FIRST");
                }
            }

            this.updateCache();
        } finally {
            DataSet[] dataSets = new DataSet[]{rolePermDS, entityDS, permItemDS, cloudAppDS, finalDS, tempDS1, tempDS2};
            PermCommonUtil.closeDataSet(dataSets);
        }
    }

    /**
     * Replaces the contents of each tree with a fresh root. The data tree is touched only when it
     * is set.
     */
    public void initialTreeView() {
        TreeNode funcPermTree = createRootNode();
        TreeNode fieldPermTree = createRootNode();
        TreeNode dataPermTree = createRootNode();
        this.funcPermTreeView.deleteAllNodes();
        this.fieldPermTreeView.deleteAllNodes();
        this.funcPermTreeView.addNode(funcPermTree);
        this.fieldPermTreeView.addNode(fieldPermTree);
        if (this.dataPermTreeView != null) {
            this.dataPermTreeView.deleteAllNodes();
            this.dataPermTreeView.addNode(dataPermTree);
        }

    }

    public void loadUserDisPermFromDB(Long userId, Long orgId) {
        this.loadUserDisPermFromDB(userId, orgId, true);
    }
}
