package kd.bos.permission.formplugin.util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormConfig;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IndustryHelper;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {

    private static Log logger = LogFactory.getLog(UserFuncPermTreeUtil.class);
    private TreeView allFuncPermTreeView = null;
    /**
     * 用关系表的原有数据(parentId, List<id>)
     */
    private Map<String, List<String>> nodeMap = null;
    /**
     * 用来添加数据的(parentId, List<id>)
     */
    private Map<String, List<String>> addNodeMap = new HashMap<>(8);
    /**
     * (childId, parentId)
     */
    private Map<String, String> parentMap = null;
    /**
     * 用来添加数据的(childId, parentId)
     */
    private Map<String, String> addParentMap = new HashMap<>(8);
    private String scene = "";
    /**
     * 内容：appId|entityNum|permItemId
     */
    private Set<String> funcPermSet = new HashSet<>(8);
    /**
     * 节点id和名称的映射（实体节点存的是实体编码）
     */
    private Map<String, String> nodeIdAndNameMap = null;
    /**
     * 云的id和编码的映射
     */
    private Map<String, String> cloudIdAndNumMap = null;
    /**
     * 应用下的实体黑名单
     */
    private Map<String, List<String>> appAndEntNumsBlackMap = new HashMap<>(8);
    /**
     * 应用节点id和名称的map
     */
    private Map<String, String> appNodeNameMap = new HashMap<>(8);
    private String dimension = "";
    /**
     * 功能权限表页面缓存
     */
    private PermPageCacheUtil permPageCacheUtil = null;
    private List<String> orgIds = null;
    private String orgId = "";

    /**
     * 处理查询到的数据，构建节点关系与名称
     * @param paraMap 入参 ds：查询结果、filterProductSetting：是否按实体黑名单过滤，
     *                ifControlMap：实体是否纳入控制（key-实体number，value-true/false）
     */
    private void queryDataBySQL(Map<String, Object> paraMap) {
        // filterProductSetting must be present, because a missing value fails on unboxing.
        // ifControlMap falls back to getIfSkipMap() when absent.
        DataSet ds = (DataSet) paraMap.get("ds");
        boolean filterProductSetting = (boolean) paraMap.get("filterProductSetting");
        Map<String, String> ifControlMap = null == paraMap.get("ifControlMap")
            ? getIfSkipMap() : (Map<String, String>) paraMap.get("ifControlMap");

        Map<String, Object> formShowOnTreeStatusParaMap = new HashMap<>(8);
        formShowOnTreeStatusParaMap.put("dimension",  dimension);
        // false-实体无需纳入样式控制,true-实体需要纳入样式控制
        PermCommonUtil.getFormShowOnTreeStatusMap(formShowOnTreeStatusParaMap, ifControlMap);
        // 行业信息
        Map<Long, String> industryMap = IndustryHelper.getAllIndustryInfo();
        // 合并应用与本体应用的映射关系<合并应用的id，本体应用的id>
        Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();
        // The previous ids start empty, so the first row always creates nodes at every level.
        String preCloudId = "";
        String preAppNodeId = "";
        String preEntityId = "";
        String prePermItemId = "";
        Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
        // 追加灰度应用的id和名称到应用表
        supplyGrayAppName(appIdNameMap);
        boolean isEnableProductSetting = PermCommonUtil.isEnableProductSetting();

        cloudIdAndNumMap = getCloudIdAndNumMap();
        Map<String, String> allCloudIdNameMap = CloudHelper.getAllCloudIdNameMap();
        Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
        Map<String, String> allAppIdNumberMap = AppHelper.getAllAppIdNumberMap();
        boolean isShowNum = getIsShowNumFlag();
        // Rows must arrive grouped by cloud, then app, then entity, then permission item: each
        // level is compared only with the previous row's id and attached under the pre* id. A
        // cloud that comes back later is not duplicated, because of the contains checks.
        while (ds.hasNext()) {
            Row row = ds.next();

            String newEntityNum = row.getString("entd_num");
            String isDBDATA = row.getString("DBDATA");
            // Rows with DBDATA "1" are always kept. Other rows are dropped only when ifControlMap
            // holds "false" for the entity number, so an entity with no entry is kept.
            if (!Objects.equals("1", isDBDATA)) {
                // 如果非数据库数据，则需要判断实体是否需要进行控制
                if ("false".equals(ifControlMap.get(newEntityNum))) {
                    continue;
                }
            }

            String newAppId = row.getString("app_id");
            // The blacklist is looked up by the row's own app id, before any merged app is mapped
            // to its original app. The loaded list is cached per app, so the helper runs once for
            // each app.
            if (isEnableProductSetting && filterProductSetting) {
                // 如果开关开启且需要过滤，则此实体需要进行是否在实体黑名单的过滤
                List<String> entNumsBlackList = appAndEntNumsBlackMap.get(newAppId);
                if (null == entNumsBlackList) {
                    entNumsBlackList = PermFormCommonUtil.getFormNumsByAppFromStdBlackList(newAppId);
                    appAndEntNumsBlackMap.put(newAppId, entNumsBlackList);
                }
                boolean needFilter = !CollectionUtils.isEmpty(entNumsBlackList)
                    && entNumsBlackList.contains(newEntityNum);
                if (needFilter) {
                    continue;
                }
            }

            // append cloud node
            String cloudId = row.getString("cloudl_id");
            String cloudNodeId = cloudId + "#cloud";
            if (!preCloudId.equals(cloudNodeId)) {
                List<String> cloudNodeIds = nodeMap.get("root#FIRST");
                if (cloudNodeIds == null) {
                    cloudNodeIds = new ArrayList<>();
                }

                // 拼接云的名称
                String cloudNum = cloudIdAndNumMap.get(cloudId);
                String cloudName = getCloudName(cloudId, cloudNum, allCloudIdNameMap, isShowNum);

                if (!cloudNodeIds.contains(cloudNodeId)) {
                    cloudNodeIds.add(cloudNodeId);
                }

                if (StringUtils.isNotEmpty(cloudNodeId)) {
                    nodeIdAndNameMap.put(cloudNodeId, cloudName);
                }
                nodeMap.put("root#FIRST", cloudNodeIds);
                // The new node is recorded in both the full maps and the add* maps, which hold
                // only what this pass added.
                updateParent(cloudNodeId, "root#FIRST");

                addNodeMap.put("root#FIRST", cloudNodeIds);
                // 新增的节点放到addParentMap中
                addParentMap.put(cloudNodeId, "root#FIRST");
                preCloudId = cloudNodeId;
            }

            // append app node
            String tempNewAppId = extAppAndOrgnlAppRel.get(newAppId);
            if (StringUtils.isNotEmpty(tempNewAppId)) {
                // 如果合并应用的id能在当前合并应用的映射表中找到，则用本体ID
                newAppId = tempNewAppId;
            }
            String newAppNodeId = newAppId + "#app";
            if (!preAppNodeId.equals(newAppNodeId)) {
                List<String> appNodeIds = nodeMap.get(preCloudId);
                if (appNodeIds == null) {
                    appNodeIds = new ArrayList<>();
                }

                String newAppName = getAppName(newAppId, allAppIdNumberMap, allAppInfo, isShowNum);
                Long appIndustryId = row.getLong("app_industry");
                // An industry id of 0 counts as no industry.
                if (appIndustryId != null && appIndustryId != 0) {
                    String industryName = industryMap.get(appIndustryId);
                    // 如果应用维护了行业信息，名称后追加行业名称
                    if (StringUtils.isNotEmpty(industryName)) {
                        // Full-width brackets, e.g. "Sales（Retail）".
                        newAppName = newAppName + '（' + industryName + '）';
                    }
                }

                if (!appNodeIds.contains(newAppNodeId)) {
                    appNodeIds.add(newAppNodeId);
                }
                appNodeNameMap.put(newAppNodeId, newAppName);

                // preCloudId already holds the current row's cloud node id, because the cloud
                // block above runs first for every row.
                nodeMap.put(preCloudId, appNodeIds);
                addNodeMap.put(preCloudId, appNodeIds);

                if (StringUtils.isNotEmpty(newAppNodeId)) {
                    nodeIdAndNameMap.put(newAppNodeId, newAppName);
                }
                parentMap.put(newAppNodeId, preCloudId);
                addParentMap.put(newAppNodeId, preCloudId);
                preAppNodeId = newAppNodeId;
            }

            // append entity node
            String newEntityName = newEntityNum;
            // Entity node id format, e.g. entd_id 100, number bos_user, app a1 gives
            // "100|bos_user@a1#entity". The name stored for it is the entity number, not a
            // caption.
            StringBuilder newEntityIdSb = new StringBuilder()
                .append(row.getString("entd_id"))
                .append('|')
                .append(newEntityNum)
                .append('@')
                .append(newAppId)
                .append("#entity");
            String newEntityId = newEntityIdSb.toString();
            if (!preEntityId.equals(newEntityId)) {
                List<String> entityNodeIds = nodeMap.get(preAppNodeId);
                if (entityNodeIds == null) {
                    entityNodeIds = new ArrayList<>();
                }

                if (!entityNodeIds.contains(newEntityId)) {
                    entityNodeIds.add(newEntityId);
                }
                nodeMap.put(preAppNodeId, entityNodeIds);
                addNodeMap.put(preAppNodeId, entityNodeIds);

                addParentMap.put(newEntityId, preAppNodeId);
                if (StringUtils.isNotEmpty(newEntityId)) {
                    nodeIdAndNameMap.put(newEntityId, newEntityName);
                }
                updateParent(newEntityId, preAppNodeId);
                preEntityId = newEntityId;
            }

            // append permItem node
            String permItemId = row.getString("permiteml_id");
            // Permission item node id format, e.g. "bos_user|p1@a1#permItem". addRightTreeNode
            // reads the item id back from between '|' and '@', so that order must be kept.
            StringBuilder sbNewPermItemId = new StringBuilder()
                .append(newEntityNum).append('|')
                .append(permItemId).append('@')
                .append(newAppId).append("#permItem");
            String newPermItemId = sbNewPermItemId.toString();
            if (!prePermItemId.equals(newPermItemId)) {
                List<String> permItemIds = nodeMap.get(preEntityId);
                if (permItemIds == null) {
                    permItemIds = new ArrayList<>();
                }

                String newPermItemName = row.getString("permiteml_name");
                if (!permItemIds.contains(newPermItemId)) {
                    permItemIds.add(newPermItemId);
                }

                nodeMap.put(preEntityId, permItemIds);
                // The name is keyed by the bare permission item id, not the node id, so items that
                // share an id across entities share one name entry.
                if (StringUtils.isNotEmpty(permItemId)) {
                    nodeIdAndNameMap.put(permItemId, newPermItemName);
                }
                updateParent(newPermItemId, preEntityId);

                addNodeMap.put(preEntityId, permItemIds);
                addParentMap.put(newPermItemId, preEntityId);

                prePermItemId = newPermItemId;

                // 直接赋权场景下，记录直接赋予的权限点，用于初始化树的勾选情况
                if (isDirectAssignPermScene() && null != orgIds && !orgIds.isEmpty()) {
                    // The key order here (app|entity|item) differs from the node id order
                    // (entity|item@app).
                    StringBuilder sb = jointAppIdEntNumPermItemId(newEntityNum, newAppId, permItemId);
                    funcPermSet.add(sb.toString());
                }
            }
        }
    }

    /**
     * 判断当前是否是授权分配直接赋权场景
     * @return true-授权分配直接赋权场景，false-其余场景
     */
    private boolean isDirectAssignPermScene() {
        return Objects.equals("userDirectAssignPerm", scene);
    }

    /**
     * 拼接 appId|entityNum|permItemId
     *
     * @param newEntityNum 实体
     * @param newAppId     应用id
     * @param permItemId   权限点
     * @return stringBuilder
     */
    private static StringBuilder jointAppIdEntNumPermItemId(String newEntityNum, String newAppId, String permItemId) {
        StringBuilder sb = new StringBuilder();
        sb.append(newAppId).append("|");
        sb.append(newEntityNum).append("|");
        sb.append(permItemId);
        return sb;
    }

    /**
     * 追加灰度应用的id和名称到应用表
     *
     * @param appIdNameMap 应用表
     */
    private void supplyGrayAppName(final Map<String, String> appIdNameMap) {
        // An empty map is returned unchanged rather than filled. Names already in the map win over
        // gray app names.
        if (CollectionUtils.isEmpty(appIdNameMap)) {
            return;
        }
        List<AppInfo> appInfos = PermGrayHelper.loadGrayAppInfoList();
        if (CollectionUtils.isEmpty(appInfos)) {
            return;
        }

        for (AppInfo appInfo : appInfos) {
            if (appIdNameMap.containsKey(appInfo.getId())) {
                continue;
            }
            appIdNameMap.put(appInfo.getId(), appInfo.getName().getLocaleValue());
        }
    }

    /**
     * 追加被赋权用户灰度应用下的实体编码和名称
     *
     * @param entNumNameMap 实体 map
     */
    private void supplyGrayEntityName(final Map<String, String> entNumNameMap) {
        // An empty map is left as is, so gray entities are added only to a map that already has
        // entries.
        if (CollectionUtils.isEmpty(entNumNameMap)) {
            return;
        }

        // 获取当前被赋权的人 id
        String assignPermUserId = permPageCacheUtil.get("to_be_assigned_user_id");
        // 获取账套id
        String accountId = RequestContext.get().getAccountId();
        // key: appNum value: appGroup
        Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);
        if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
            return;
        }

        // 非空应用分组集合
        Set<String> appGroups = new HashSet<>(8);
        // Blank groups are skipped, and the set ensures each group's form configs are loaded only
        // once.
        for (String appGroup : appNumAndGroupMap.values()) {
            if (StringUtils.isEmpty(appGroup)) {
                continue;
            }

            appGroups.add(appGroup);
        }

        // 获取所有的在灰度中的应用编号集合
        // 用于过滤实体属于此集合
        Set<String> userGrayAppNums = appNumAndGroupMap.keySet();
        for (String appGroup : appGroups) {
            List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
            for (FormConfig fc : formConfigs) {
                String tempAppNum = fc.getBizAppNumber();
                String entityNum = fc.getEntityTypeId();
                String entityName = fc.getCaption().getLocaleValue();
                // An entity is added only when its app is in the assigned user's gray app set and
                // its number is not yet mapped, so the first name found wins.
                if (!userGrayAppNums.contains(tempAppNum) || entNumNameMap.containsKey(entityNum)) {
                    continue;
                }

                entNumNameMap.put(entityNum, entityName);
            }
        }
    }

    /**
     * 添加节点到待添加队列
     * @param addNodeList 待添加队列
     * @param newNode 新增节点
     */
    private void addNodeToList(List<TreeNode> addNodeList, TreeNode newNode) {
        // A node with an id already in the list is inserted before the existing one rather than
        // replacing it. The list can then hold both, with the newer one earlier.
        int index = findExistNode(addNodeList, newNode);
        // 不存在相同节点，直接新增
        if (index == -1) {
            addNodeList.add(newNode);
        } else {
            // 存在相同id的节点，插入到该节点的位置
            addNodeList.add(index, newNode);
        }
    }

    /**
     * 根据业务id，判断增量队列是否包含指定节点
     * @param addNodeList 增量队列
     * @param findNode 指定节点
     * @return 找到的下标，找不到返回-1
     */
    private int findExistNode(List<TreeNode> addNodeList, TreeNode findNode) {
        for (int i = 0; i < addNodeList.size(); i++) {
            if (addNodeList.get(i).getId().equals(findNode.getId())) {
                return i;
            }
        }

        // -1 means no node in the list has the same id.
        return -1;
    }

    /**
     * 遍历所有选择的节点，按节点级别连同其上级节点和同级节点一起加入树
     */
    private void addRightTreeNode() {
        // The tree view's selected nodes are walked. For each one, the node is rebuilt with its
        // ancestors and same-level siblings, and everything is added in one batch at the end.
        String nodeType = null;
        List<Map<String, Object>> selectedNodes = allFuncPermTreeView.getTreeState().getSelectedNodes();
        boolean isShowNum = getIsShowNumFlag();
        cloudIdAndNumMap = getCloudIdAndNumMap();
        // This set is shared by every supply call and the final add, across all selected nodes.
        Set<String> hasDoneEvents = new HashSet<>(8);
        Map<String, String> allEntNumAndNameMap = null;
        boolean isCosmicUser = PermCommonUtil.isCosmicUser(RequestContext.get().getCurrUserId());
        // The root id is cached only for a cosmic user and only when no cloud ids are cached yet.
        boolean cosmicNeedToPutCache = isCosmicUser && StringUtils.isEmpty(permPageCacheUtil.get("userFuncPermTree_sysCloudNodeId"));

        // 待批量添加的节点
        List<TreeNode> addNodeList = new ArrayList<>(8);
        Set<String> sysCloudNodeIdSet = new HashSet<>();
        Map<String, Map<String, String>> allPermItemInfoMap = PermItemHelper.getAllPermItemInfoMap();
        Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
        Map<String, String> allAppIdNumberMap = AppHelper.getAllAppIdNumberMap();
        for (Map<String, Object> selectNode : selectedNodes) {
            String id = selectNode.get("id").toString();
            // The root is skipped; it is assumed to be already in the tree.
            if (id.equals("root#FIRST")) {
                continue;
            }
            // Every id must contain '#'. The suffix from the first '#' decides the level, e.g.
            // "a1#app" gives "#app".
            nodeType = id.substring(id.indexOf('#'));// #cloud/#app/#entity/#permItem
            String parentId = selectNode.get("parentid").toString();
            String name = selectNode.get("text").toString();
            if (nodeType.equals("#cloud")) {
                TreeNode cloudNode = new TreeNode(parentId, id, name, true);
                addNodeToList(addNodeList, cloudNode);
            } else if (nodeType.equals("#app")) {
                String cloudNodeId = parentId;
                String appNodeId = id;
                String cloudNodeName = null;
                try {
                    cloudNodeName = nodeIdAndNameMap.get(cloudNodeId);
                    // With numbers shown, the cloud number is appended, e.g. "Finance(fi)".
                    if (isShowNum) {
                        cloudNodeName += "(" + cloudIdAndNumMap.get(cloudNodeId.substring(0, cloudNodeId.indexOf("#")))
                            + ")";
                    }
                } catch (Exception e) {
                    logger.warn(ResManager.loadKDString("parentMap中没有包含ID为%1的节点数据", "UserFuncPermTreeUtil_3",
                        "bos-permission-formplugin", cloudNodeId));
                    DynamicObject bizcloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "name",
                        new QFilter[] {new QFilter("id", "=",
                            cloudNodeId.subSequence(0, cloudNodeId.indexOf("#cloud")))});
                    cloudNodeName = bizcloud.getString("name");
                }
                // 构建父id结构
                TreeNode cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudNodeName, true);
                cloudNode.setIsOpened(true);
                // 构建自身新增结构
                TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, name, true);
                // 追加横向同级别的应用
                supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, cloudNode, appNode);

                // This flag is cleared after the first put, so the root id is written at most once
                // per call.
                if (cosmicNeedToPutCache) {
                    permPageCacheUtil.put("userFuncPermTree_rootNodeId", "root#FIRST");
                    cosmicNeedToPutCache = false;
                }

                // 记录已显示在权限树中的云节点id
                if (isCosmicUser) {
                    // The set is re-read from the page cache each time and written back only when
                    // this cloud id is new.
                    String sysCloudNodeIdSetJson = permPageCacheUtil.get("userFuncPermTree_sysCloudNodeId");
                    if (StringUtils.isNotEmpty(sysCloudNodeIdSetJson)) {
                        sysCloudNodeIdSet = SerializationUtils.fromJsonString(sysCloudNodeIdSetJson, Set.class);
                    }
                    if (sysCloudNodeIdSet.add(cloudNodeId)) {
                        permPageCacheUtil.put("userFuncPermTree_sysCloudNodeId", SerializationUtils.toJsonString(sysCloudNodeIdSet));
                    }
                }
            } else if (nodeType.equals("#entity")) {
                String appNodeId = parentId;
                String entityNodeId = id;
                // 获取层级数据
                String cloudNodeId = null;
                String cloudName = null;
                try {
                    cloudNodeId = parentMap.get(appNodeId);
                } catch (Exception e) {
                    logger.warn(ResManager.loadKDString("parentMap中没有包含ID为%1的节点数据", "UserFuncPermTreeUtil_3",
                        "bos-permission-formplugin", appNodeId));
                    // The cloud is derived from the app's bizcloud field when the parent lookup
                    // fails.
                    DynamicObject bizapp = QueryServiceHelper.queryOne("bos_devportal_bizapp", "bizcloud",
                        new QFilter[] {new QFilter("id", "=",
                            appNodeId.subSequence(0, appNodeId.indexOf("#app")))});
                    cloudNodeId = bizapp.getString("bizcloud") + "#cloud";
                }
                try {
                    cloudName = nodeIdAndNameMap.get(cloudNodeId);
                    if (isShowNum) {
                        cloudName += "(" + cloudIdAndNumMap.get(cloudNodeId.substring(0, cloudNodeId.indexOf("#")))
                            + ")";
                    }
                } catch (Exception e) {
                    logger.warn(ResManager.loadKDString("parentMap中没有包含ID为%1的节点数据", "UserFuncPermTreeUtil_3",
                        "bos-permission-formplugin", cloudNodeId));
                    DynamicObject bizcloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "name",
                        new QFilter[] {new QFilter("id", "=",
                            cloudNodeId.subSequence(0, cloudNodeId.indexOf("#cloud")))});
                    cloudName = bizcloud.getString("name");
                }
                // 构建父id结构
                TreeNode cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudName, true);
                cloudNode.setIsOpened(true);
                String appId = appNodeId.substring(0, appNodeId.indexOf("#"));
                String appName = getAppName(appId, allAppIdNumberMap, allAppInfo, isShowNum);
                TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
                appNode.setIsOpened(true);
                // 追加横向同级别的应用
                supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, cloudNode, appNode);
                // 构建自身新增结构
                TreeNode entityNode = new TreeNode(appNodeId, entityNodeId, name, true);
                // Entity names are loaded lazily once per call. Whichever branch loads them first
                // (#entity or #permItem) decides the source for the rest of the loop.
                if (allEntNumAndNameMap == null) {
                    allEntNumAndNameMap =
                        FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
                }
                // 追加横向同级别的实体
                supplyOtherEntityByApp(hasDoneEvents, addNodeList, appNodeId, entityNodeId, entityNode,
                    allEntNumAndNameMap);
            } else if (nodeType.equals("#permItem")) {
                String entityNodeId = parentId;
                String permItemNodeId = id;
                // 获取父层级
                String appNodeId = parentMap.get(entityNodeId);
                String cloudNodeId = parentMap.get(appNodeId);
                // 构建cloud
                String cloudName = nodeIdAndNameMap.get(cloudNodeId);
                if (isShowNum) {
                    cloudName += "(" + cloudIdAndNumMap.get(cloudNodeId.substring(0, cloudNodeId.indexOf("#"))) + ")";
                }
                TreeNode cloudNode = new TreeNode("root#FIRST", cloudNodeId, cloudName, true);
                cloudNode.setIsOpened(true);
                // 构建app
                String appName = isShowNum ? appNodeNameMap.get(appNodeId) : nodeIdAndNameMap.get(appNodeId);
                TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
                appNode.setIsOpened(true);
                // 追加横向同级别的应用
                supplyOtherAppByCloud(hasDoneEvents, addNodeList, cloudNodeId, appNodeId, cloudNode, appNode);
                // 构建entity
                String entityNum = nodeIdAndNameMap.get(entityNodeId);
                if (allEntNumAndNameMap == null) {
                    allEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
                }

                String entityName = isShowNum ? (allEntNumAndNameMap.get(entityNum) + "(" + entityNum + ")")
                    : allEntNumAndNameMap.get(entityNum);
                // When the cached maps have no name, the runtime form name is used.
                if (StringUtils.isEmpty(entityName)) {
                    entityName = isShowNum ? (PermFormCommonUtil.getRuntimeFormName(entityNum) + "(" + entityNum + ")")
                        : PermFormCommonUtil.getRuntimeFormName(entityNum);
                }
                TreeNode entityNode = new TreeNode(appNodeId, entityNodeId, entityName, true);
                entityNode.setIsOpened(true);
                // 追加横向同级别的实体
                supplyOtherEntityByApp(hasDoneEvents, addNodeList, appNodeId, entityNodeId, entityNode,
                    allEntNumAndNameMap);
                // 构建permissionItem
                String permItemId = permItemNodeId.substring(permItemNodeId.indexOf('|') + 1,
                    permItemNodeId.indexOf('@'));
                name = getPermItemName(permItemId, allPermItemInfoMap, isShowNum);
                TreeNode permItemNode = new TreeNode(entityNodeId, permItemNodeId, name, false);

                // 追加横向同级别的权限点
                supplyOtherPermItemByEntity(hasDoneEvents, addNodeList, entityNodeId, permItemNodeId, permItemNode,
                    allPermItemInfoMap);
            }
        }
        // 批量添加
        userTreeAddNode(addNodeList, null, true, false, hasDoneEvents);
    }
}
