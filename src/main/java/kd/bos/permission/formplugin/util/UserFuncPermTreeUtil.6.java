package kd.bos.permission.formplugin.util;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {

    private static Log logger = LogFactory.getLog(UserFuncPermTreeUtil.class);

    /**
     * 功能权限页面的功能权限树
     */
    private TreeView funcPermTreeView = null;

    /**
     * Parent node id to its child node ids, as read from the database.
     */
    private Map<String, List<String>> nodeMap = null;

    /**
     * Child node id to parent node id.
     */
    private Map<String, String> parentMap = null;

    private Map<String, String> nodeIdAndNameMap = null;

    /**
     * Cloud id to cloud number, used to show numbers in search results.
     */
    private Map<String, String> cloudIdAndNumMap = null;

    /**
     * App names used instead of nodeIdAndNameMap when numbers are shown.
     */
    private Map<String, String> appNodeNameMap = new HashMap<>(8);

    private Map<String, Object> blackMap = null;

    private PermPageCacheUtil permPageCacheUtil = null;

    /**
     * Adds every permission item of the entity, in sorted order. The clicked item is reused as the
     * given node instead of being rebuilt. The hasDoneEvents key makes this run once per entity;
     * an entity with no children is not marked, so it is checked again next time.
     */
    private void supplyOtherPermItemByEntity(Set<String> hasDoneEvents, List<TreeNode> addNodeList, String entityNodeId,
            String permItemNodeId, TreeNode permItemNode, Map<String, Map<String, String>> allPermItemIdNumberMap) {
        boolean isShowNum = getIsShowNumFlag();
        String hasSupplyOtherPermItemStr = "hasSupplyOtherPermItem_" + entityNodeId;
        if (!hasDoneEvents.contains(hasSupplyOtherPermItemStr)) {
            List<String> permItemNodeIdSet = nodeMap.get(entityNodeId);
            if (permItemNodeIdSet == null || permItemNodeIdSet.isEmpty()) {
                return;
            }
            List<String> permItemNodeIdList = new ArrayList<>(permItemNodeIdSet);
            permItemNodeIdList = sortForAddNodes(permItemNodeIdList);
            for (String tempPermItemNodeId : permItemNodeIdList) {
                if (tempPermItemNodeId.equals(permItemNodeId)) {
                    addNodeToList(addNodeList, permItemNode);
                    continue;
                }
                // The id between '|' and '@' is the permission item id, e.g. "e1|p9@a#permItem"
                // gives "p9".
                String permItemId =
                        tempPermItemNodeId.substring(tempPermItemNodeId.indexOf('|') + 1, tempPermItemNodeId.indexOf('@'));
                String permItemNodeName = getPermItemName(permItemId, allPermItemIdNumberMap, isShowNum);
                TreeNode otherPermItemNode = new TreeNode(entityNodeId, tempPermItemNodeId, permItemNodeName, false);
                addNodeToList(addNodeList, otherPermItemNode);
            }
            hasDoneEvents.add(hasSupplyOtherPermItemStr);
        }
    }

    /**
     * Adds all entities of the app, reusing the clicked entity node. Marked done per app only
     * after the siblings were added.
     */
    private void supplyOtherEntityByApp(Set<String> hasDoneEvents, List<TreeNode> addNodeList, String appNodeId,
            String entityNodeId, TreeNode entityNode, Map<String, String> allEntNumAndNameMap) {
        boolean isShowNum = getIsShowNumFlag();
        String hasSupplyOtherEntityStr = "hasSupplyOtherEntity_" + appNodeId;
        if (!hasDoneEvents.contains(hasSupplyOtherEntityStr)) {
            // get children of appNode from past query against db
            List<String> entityNodeIds = nodeMap.get(appNodeId);
            if (entityNodeIds == null || entityNodeIds.isEmpty()) {
                return;
            }
            List<String> entityIdList = new ArrayList<>(entityNodeIds);
            entityIdList = sortForAddNodes(entityIdList);
            for (String tempEntityNodeId : entityIdList) {
                if (tempEntityNodeId.equals(entityNodeId)) {
                    addNodeToList(addNodeList, entityNode);
                    continue;
                }
                // For entity nodes this map holds the entity number, not a display name.
                String entityNum = nodeIdAndNameMap.get(tempEntityNodeId);
                // The full name map is loaded only when a sibling actually needs a name; the
                // reassignment lasts for this call only.
                if (allEntNumAndNameMap == null) {
                    allEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
                }
                String entityName = isShowNum ? allEntNumAndNameMap.get(entityNum) + "(" + entityNum + ")"
                        : allEntNumAndNameMap.get(entityNum);
                if (StringUtils.isEmpty(entityName)) {
                    entityName = isShowNum ? PermFormCommonUtil.getRuntimeFormName(entityNum) + "(" + entityNum + ")"
                            : PermFormCommonUtil.getRuntimeFormName(entityNum);
                }
                TreeNode otherEntityNode = new TreeNode(appNodeId, tempEntityNodeId, entityName, true);
                addNodeToList(addNodeList, otherEntityNode);
            }
            hasDoneEvents.add(hasSupplyOtherEntityStr);
        }
    }

    /**
     * The cloud node is added before its apps so that they have a parent in the list.
     */
    private void supplyOtherAppByCloud(Set<String> hasDoneEvents, List<TreeNode> addNodeList, String cloudNodeId,
            String appNodeId, TreeNode cloudNode, TreeNode appNode) {
        String hasSupplyOtherAppStr = "hasSupplyOtherApp_" + cloudNodeId;
        boolean isShowNum = getIsShowNumFlag();
        if (!hasDoneEvents.contains(hasSupplyOtherAppStr)) {
            // get children of cloudNode from past query against db
            List<String> appIds = nodeMap.get(cloudNodeId);
            if (appIds == null || appIds.isEmpty()) {
                return;
            }
            List<String> appIdList = new ArrayList<>(appIds);
            appIdList = sortForAddNodes(appIdList);
            // Added only when the cloud has child ids; an empty cloud returns before this.
            addNodeToList(addNodeList, cloudNode);
            // acquire the appNode of the cloudNode which own the appNode clicked
            for (String tempAppNodeId : appIdList) {
                if (tempAppNodeId.equals(appNodeId)) {
                    addNodeToList(addNodeList, appNode);
                    continue;
                }
                String appNodeName = null;
                if (isShowNum) {
                    appNodeName = appNodeNameMap.get(tempAppNodeId);
                } else {
                    appNodeName = nodeIdAndNameMap.get(tempAppNodeId);
                }
                TreeNode otherAppNode = new TreeNode(cloudNodeId, tempAppNodeId, appNodeName, true);
                addNodeToList(addNodeList, otherAppNode);
            }
            hasDoneEvents.add(hasSupplyOtherAppStr);
        }
    }

    private void updateParent(String id, String parentId) {
        parentMap.put(id, parentId);
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        // Events without a node id are ignored.
        if (e.getNodeId() == null) {
            return;
        }
        String nodeId = e.getNodeId().toString();
        TreeView tv = (TreeView)e.getSource();
        // 通过nodeId可以获取到节点对象
        queryNode(nodeId, tv);
    }

    /**
     * 功能权限页面 ， 输入模糊查询，目前搜索功能权限树仅支持由实体或显示实体名称两种搜索条件
     */
    public void searchUserFuncPermTreeByText(String text) {
        // Rejected text also leaves search mode, so the page does not treat the tree as a search
        // result.
        if (!SqlUtil.checkSearchText(text)) {
            funcPermTreeView.getView().showTipNotification(
                    ResManager.loadKDString("搜索中存在非法字符（%，'）或全部为_。", "UserFuncPermTreeUtil_2", "bos-permission-formplugin"));
            String isUserFuncPermTreeSearchMode = permPageCacheUtil.get("isUserFuncPermTreeSearchMode");
            if ("true".equals(isUserFuncPermTreeSearchMode)) {
                permPageCacheUtil.remove("isUserFuncPermTreeSearchMode");
            }
            return;
        }
        boolean isShowNum = getIsShowNumFlag();
        cloudIdAndNumMap = getCloudIdAndNumMap();
        String langStr = RequestContext.get().getLang().name();
        // 2、搜索实体并判断是否有用到过
        DataSet dataSet = null;
        try {
            String likeText = "%" + text + "%";
            List<Object> params = new ArrayList<>(3);
            StringBuilder sql = new StringBuilder();
            sql.append("SELECT FID, FNAME FROM T_META_MAINENTITYINFO_L ").append(" WHERE (FNAME LIKE ? ");
            params.add(likeText);
            if (isShowNum) {
                sql.append(" OR FID LIKE ? ");
                params.add(likeText);
            }
            sql.append(") AND FLOCALEID = ? ");
            params.add(langStr);
            try {
                // The query name includes the search text, so each text gets its own query name.
                dataSet = DB.queryDataSet(this.getClass().getName() + ".searchUserFuncPermTree." + text, DBRoute.meta,
                        sql.toString(), params.toArray());
            } catch (Exception e) {
                logger.warn("搜索" + text + "查询失败", e);
            }
            // The tree is cleared before the null check below, so a failed query leaves only the
            // root node.
            funcPermTreeView.deleteAllNodes();
            TreeNode rootNode = createRootNode();
            funcPermTreeView.addNode(rootNode);
            String rootNodeId = rootNode.getId();
            Set<String> cloudNodeIds = new HashSet<>();
            Set<String> appIds = new HashSet<>();
            // 黑名单为空时从基础平台获取
            if (blackMap == null) {
                blackMap = PermCommonUtil.getImpleConfigBlack();
            }
            Map<String, Set<String>> appAndEntityBlackMap = null;
            if (!CollectionUtils.isEmpty(blackMap)) {
                // Maps app id to the entity numbers hidden in that app.
                appAndEntityBlackMap = (Map<String, Set<String>>)blackMap.get("entityBlack");
            }
            if (dataSet == null) {    // 触发异常catch 
                return;
            }
            // A null result means every match was a gray entity, so nothing is shown.
            dataSet = addGrayInfoToDSForSearch(dataSet, text);
            // 说明全是灰度实体 ， 那根据搜索名称找不到 ， 那直接返回
            if (dataSet == null) {
                return;
            }
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String entityNum = row.getString("FID");
                // 如果勾选“显示编码”，则默认将该实体的编码追加入树节点名称中，取值格式为：名称(编码)
                String entityName = row.getString("FNAME");
                if (isShowNum) {
                    entityName = entityName + "(" + entityNum + ")";
                }

                // Every entity node with this number is added, so an entity used in several apps
                // appears under each one. Cost grows with rows times parentMap size.
                for (Map.Entry<String, String> entry : parentMap.entrySet()) {
                    String nodeKey = entry.getKey();
                    // 过滤掉非实体的父节点
                    if (!nodeKey.endsWith("#entity")) {
                        continue;
                    }
                    String tempEntityNum = nodeKey.substring(nodeKey.indexOf('|') + 1, nodeKey.indexOf('@'));
                    // 这个entry不是本次循环想要找的实体
                    if (!tempEntityNum.equals(entityNum)) {
                        continue;
                    }

                    // 下面代码是找到实体后的处理
                    String appId = entry.getValue();
                    // parentMap chains entity node, then app id, then cloud node id; the cloud id
                    // is the part before '#'.
                    String cloudNodeId = parentMap.get(appId);
                    String cloudId = cloudNodeId.substring(0, cloudNodeId.indexOf("#"));
                    String cloudNum = cloudIdAndNumMap.get(cloudId);

                    String appName = isShowNum ? appNodeNameMap.get(appId) : nodeIdAndNameMap.get(appId);
                    String cloudNodeName = nodeIdAndNameMap.get(cloudNodeId);
                    String cloudName = isShowNum ? cloudNodeName + "(" + cloudNum + ")" : cloudNodeName;
                    // 云已存在
                    if (cloudNodeIds.contains(cloudNodeId)) {
                        if (appIds.contains(appId)) {// 应用已存在
                            Set<String> entities = null;
                            if (!CollectionUtils.isEmpty(appAndEntityBlackMap)) {
                                entities = appAndEntityBlackMap.get(appId);
                            }
                            // 该实体在黑名单设置中,不添加实体到树节点
                            if (CollectionUtils.isEmpty(entities) || !entities.contains(entityNum)) {
                                // Depth 2 below the root is the app level, and depth 1 at line 267
                                // is the cloud level.
                                TreeNode appNode = rootNode.getTreeNode(appId, 2);
                                TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
                                appNode.addChild(entityNode);
                                funcPermTreeView.expand(appId);
                            }
                        } else {
                            TreeNode cloudNode = rootNode.getTreeNode(cloudNodeId, 1);
                            TreeNode appNode = new TreeNode(cloudNodeId, appId, appName, true);
                            appIds.add(appId);
                            cloudNode.addChild(appNode);
                            funcPermTreeView.expand(cloudNodeId);
                            TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
                            appNode.addChild(entityNode);
                            funcPermTreeView.expand(appId);
                        }
                    } else {
                        TreeNode cloudNode = new TreeNode(rootNodeId, cloudNodeId, cloudName, true);
                        cloudNodeIds.add(cloudNodeId);
                        rootNode.addChild(cloudNode);
                        funcPermTreeView.expand(rootNodeId);
                        TreeNode appNode = new TreeNode(cloudNodeId, appId, appName, true);
                        appIds.add(appId);
                        cloudNode.addChild(appNode);
                        funcPermTreeView.expand(cloudNodeId);
                        TreeNode entityNode = new TreeNode(appId, nodeKey, entityName, true);
                        appNode.addChild(entityNode);
                        funcPermTreeView.expand(appId);
                    }
                }
            }
        } finally {
            // Closes whichever data set is current, including the one returned by
            // addGrayInfoToDSForSearch.
            PermCommonUtil.closeDataSet(dataSet);
        }
    }

    /**
     * Orders sibling ids for display; only the first id is inspected because siblings share one
     * node type. The list may be reordered and shrunk in place, so callers pass a copy. An empty
     * or null list yields a new empty list.
     */
    private List<String> sortForAddNodes(List<String> childNodeIdList) {
        if (CollectionUtils.isEmpty(childNodeIdList)) {
            return new ArrayList<>();
        }

        // 同一级别的节点只需进行一次判断即可
        String childNodeId = childNodeIdList.get(0);

        if (childNodeId.contains("#entity")) {
            // 获取所属应用ID
            String appId = childNodeId.substring(childNodeId.indexOf('@') + 1, childNodeId.indexOf('#'));
            // 这里从服务端获取
            List<AppMenuElement> listMenuNode = null;
            try {
                listMenuNode = PermTreeUtil.getSortedMenuList(appId);
            } catch (Exception e) {
                // 发生异常后，直接原样返回
                return childNodeIdList;
            }

            List<String> newChildNodeIdList = new ArrayList<>(8);

            List<String> formNumsFromMenu = new ArrayList<>(8);
            for (AppMenuElement menuNode : listMenuNode) {
                String formNum = menuNode.getFormNumber();
                if (StringUtils.isEmpty(formNum)) {
                    continue;
                }
                formNumsFromMenu.add(formNum);
            }

            Map<String, String> formNumAndEntNumMap = PermCommonUtil.getEntityNumsByFormNums(formNumsFromMenu);
            for (AppMenuElement menuNode : listMenuNode) {
                String formNum = menuNode.getFormNumber();
                if (StringUtils.isEmpty(formNum)) {
                    continue;
                }
                String entityNum = formNumAndEntNumMap.get(formNum);
                if (StringUtils.isEmpty(entityNum)) {
                    continue;
                }
                // The value "empty" means the form has no separate entity, so the form number
                // itself is matched.
                if ("empty".equals(entityNum)) {
                    entityNum = formNum;
                }
                Iterator<String> iter = childNodeIdList.iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
                    // A child id matches when it contains the entity number anywhere. The first
                    // match is moved into the result, so each menu entry claims at most one node
                    // and menu order wins.
                    if (key.contains(entityNum)) {
                        newChildNodeIdList.add(key);
                        iter.remove();
                        break;
                    }
                }
            }
            // 说明存在未单独管控的实体，对其进行排序
            if (!childNodeIdList.isEmpty()) {
                Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());
                childNodeIdList.sort(new Comparator<String>() {
                    @Override
                    public int compare(String e1, String e2) {
                        String value1 = nodeIdAndNameMap.get(e1);
                        String value2 = nodeIdAndNameMap.get(e2);
                        return cltr.compare(value1, value2);
                    }
                });
            }
            newChildNodeIdList.addAll(childNodeIdList);
            return newChildNodeIdList;
        } else if (childNodeId.contains("#permItem")) {
            Map<String, Integer> permItemSeqInfo = getPermItemSeqInfo(childNodeIdList);
            // 是否存在有序号的权限点
            boolean existNotZeroSeq = existNotZeroSeq(permItemSeqInfo);
            // <permItemId, permItemNumber>
            Map<String, String> permItemInfoMap = PermItemHelper.getAllPermItemIdNumberMap();
            childNodeIdList.sort(new Comparator<String>() {
                @Override
                public int compare(String key1, String key2) {
                    // If any item has a non-zero sequence, sort by sequence, with items lacking
                    // one first. Otherwise sort by permission item number, falling back to id
                    // order when either number is missing.
                    if (existNotZeroSeq) {
                        // key为 实体ID|权限项ID
                        Integer seq1 = permItemSeqInfo.get(key1.substring(0, key1.indexOf('@')));
                        Integer seq2 = permItemSeqInfo.get(key2.substring(0, key2.indexOf('@')));
                        if (seq1 == null && seq2 == null) {
                            return 0;
                        }
                        if (seq1 == null) {
                            return -1;
                        }
                        if (seq2 == null) {
                            return 1;
                        }
                        return seq1.compareTo(seq2);
                    } else {
                        String permItem1 = key1.substring(key1.indexOf('|') + 1, key1.indexOf('@'));
                        String permItem2 = key2.substring(key2.indexOf('|') + 1, key2.indexOf('@'));
                        if (permItemInfoMap == null || permItemInfoMap.get(permItem1) == null
                                || permItemInfoMap.get(permItem2) == null) {
                            return permItem1.compareTo(permItem2);
                        } else {
                            return permItemInfoMap.get(permItem1).compareTo(permItemInfoMap.get(permItem2));
                        }
                    }
                }
            });

        } else {
            // Cloud and app ids are ordered by plain string comparison.
            childNodeIdList.sort(new Comparator<String>() {
                @Override
                public int compare(String key1, String key2) {
                    return key1.compareTo(key2);
                }
            });
        }
        return childNodeIdList;
    }

    /**
     * Null and 0 both count as "no sequence", so an all-zero entity falls back to number order.
     */
    private boolean existNotZeroSeq(Map<String, Integer> seqInfo) {
        Collection<Integer> values = seqInfo.values();
        for (Integer integer : values) {
            if (integer != null && !integer.equals(0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 这里直接查询数据库，不使用缓存
     *
     * @param permItemIdList
     * @return Map <实体ID|权限项ID, 权限项序号>
     */
    private Map<String, Integer> getPermItemSeqInfo(List<String> permItemIdList) {
        Map<String, Integer> result = new HashMap<>(8);
        if (permItemIdList == null || permItemIdList.isEmpty()) {
            return new HashMap<>(0);
        }
        //在这里，已经可以保证数据是一个实体的权限项
        String firstPermItemId = permItemIdList.get(0);
        String entityNum = firstPermItemId.substring(0, firstPermItemId.indexOf('|'));
        StringBuilder sql = new StringBuilder(" SELECT funcperm.fentitytypeid funcperm_entnum, ")
                .append(" funcperm.fpermitemid permiteml_id, ").append(" funcperm.fseq permitem_seq ")
                .append(" FROM t_perm_functionperm funcperm ").append(" WHERE funcperm.fentitytypeid = ? ");
        try (DataSet finalDS =
                DB.queryDataSet("UserFuncPermTreeUtil.getPermItemSeqInfo", DBRoute.permission, sql.toString(), new Object[] {entityNum});) {
            while (finalDS.hasNext()) {
                Row row = finalDS.next();
                String funPermEntNum = row.getString("funcperm_entnum");
                String permItemId = row.getString("permiteml_id");
                Integer permItemSeq = row.getInteger("permitem_seq");
                result.put(funPermEntNum + '|' + permItemId, permItemSeq);
            }
        }
        return result;
    }
}
