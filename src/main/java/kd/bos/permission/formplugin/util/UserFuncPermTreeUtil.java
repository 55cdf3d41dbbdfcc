package kd.bos.permission.formplugin.util;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_UserFuncPermTreeUtil_Pool", 4);
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";
	private static final String BIZ_UNIT_REL_FORM_DS = "bizUnitRelFormDS";
	private static final String BIZ_OBJ_APP_DS = "bizObjAppDS";
	private static final String ALLUSERAPP_ENT_DS = "allUserAppEntDS";
	private static final String ENTITY_DESIGN_DS = "entityDesignDS";
	private static final String FIELD_ENTAPP_ENTNUM = "entapp_entnum";
	private static final String FIELD_ENT_NUM = "ent_num";
	private static final String FIELD_ENTAPP_APPID = "entapp_appid";
	private static final String FIELD_ENT_ID = "ent_id";
	private static final String FIELD_BURF_FORMID = "burf_formid";
	private static final String CLOUD_APP_DS = "cloudAppDS";
	private static final String APP_DS = "AppDS";
	
	private static final String STR_ADD_NODES = "_addNodes_";
	private static final String STR_EXPAND = "_expand_";
	
	private static final String FIELD_PARENTID = "parentid";
	private static final String FIELD_FUNCPERM_ENTID = "funcperm_entid";
	private static final String FIELD_FUNCPERM_ENTNUM = "funcperm_entnum";
	private static final String FIELD_BURF_APPID = "burf_appid";
	private static final String FIELD_FUNCPERM_ID = "funcperm_id";
	private static final String FIELD_PERMITEML_NAME = "permiteml_name";
	private static final String FIELD_PERMITEM_NUM = "permitem_num";
	private static final String FIELD_PERMITEML_ID = "permiteml_id";
	private static final String FIELD_ENTD_ID = "entd_id";
	private static final String FIELD_ENTD_NUM = "entd_num";
	private static final String FIELD_APP_ID = "app_id";
	private static final String FIELD_APP_NUM = "app_num";
	private static final String FIELD_CLOUDL_ID = "cloudl_id";
	private static final String FIELD_CLOUDL_NAME = "cloudl_name";
	private static final String FIELD_APP_INDUSTRY = "app_industry";
	private static final String FIELD_APP_DEPLOY = "app_deploy";
	private static final String FIELD_APP_CLOUDID = "app_cloudid";
	private static final String ENTITY_DS = "entityDS";
	private static final String PERM_ITEM_DS = "permItemDS";
	private static final String FIELD_ROLEPD_PERMITEMID = "rolepd_permitemid";
	private static final String FIELD_ROLEPD_ENTNUM = "rolepd_entnum";
	private static final String ORDER_BY_PERMITEML_ID_ASC = "permiteml_id asc";
	private static final String ORDER_BY_CLOUDL_ID_ASC = "cloudl_id asc";
	private static final String ORDER_BY_ENTD_NUM_ASC = "entd_num asc";
	private static final String ORDER_BY_APP_ID_ASC = "app_id asc";
	private static final String FIELD_DFP_PERMITEMID = "dfp_permitemid";
	private static final String FIELD_USERPD_PERMITEMID = "userpd_permitemid";
	private static final String FIELD_USERPD_ENTNUM = "userpd_entnum";
	private static final String FIELD_USERPD_APPID = "userpd_appid";
	private static final String ISSHOWNUM = "isShowNum";
	private static Log logger = LogFactory.getLog(UserFuncPermTreeUtil.class);
	
	private static final String SYS_CLOUD_APP = "SYS_CLOUD_APP";
	private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";
	
	private TreeView[] userTreeViews = null;
	private TreeView funcPermTreeView = null;
	private TreeView fieldPermTreeView = null;
	private TreeView dataPermTreeView = null;
	private TreeView allFuncPermTreeView = null;
	private Map<String,List<String>> nodeMap = null;
	private Map<String, List<String>> addNodeMap = new HashMap<String, List<String>>(8);
	
	private String scene = "";
	private Set<String> funcPermSet = new HashSet<>(8);
	private String mainObjId = "";
	public static final String SCENE_USERDIRECTASSIGNPERM = "userDirectAssignPerm";
	
	private Map<String, String> cloudIdAndNumMap = null;
	private Map<String, List<String>> appAndEntNumsBlackMap = new HashMap<>(8);
	private Map<String, String> appNodeNameMap = new HashMap<>(8);
	private Map<String, Object> blackMap = null;
	
	private String orgId = "";
	private String appNum = null;
	
	public static final String PGCACHE_NODEMAP = "nodeMap";
	public static final String PGCACHE_PARENTMAP = "parentMap";
	public static final String DELIMITER = "$";
	public static final String BASESERVICE_BIZAPPID = "83bfebc8000037ac";
	public static final String NODESUFFIX_CLOUD = "#cloud";
	public static final String NODESUFFIX_APP = "#app";
	public static final String NODESUFFIX_ENTITY = "#entity";
	public static final String NODESUFFIX_PERMITEM = "#permItem";
	private static final String CLOUD_BLACK = "cloudBlack";
	private static final String APP_BLACK = "appBlack";
	private static final String ENTITY_BLACK = "entityBlack";
	private static final String PERMISSION_BLACK = "permissionBlack";
	public static final String PGCACHE_NODEMAP_PREFIX = "nodeMap$";
	public static final String PGCACHE_PARENTMAP_PREFIX = "parentMap$";
	public static final String PGCACHE_USERFUNCPERM_INITIALED = "PageCache_UserFuncPerm_Initialed";
	public static final String PGCACHE_USERDISPERM_INITIALED = "PageCache_UserDisablePerm_Initialed";
	public static final String PGCACHE_ROLEPERM_INITIALED = "PageCache_RolePerm_Initialed";
	public static final String PGCACHE_CUSTOMPERM_INITIALED = "PageCache_CustomPerm_Initialed";
	public static final String PGCACHE_PERMITEMIDNUMMAP = "pgCache_PermItemIdNumMap";

	private String nodeMapPgKey = "";
	private String parentMapPgKey = "";

	private String dimension = "";
	private PermPageCacheUtil permPageCacheUtil = null;
	private List<String> orgIds = null;
	
	public static String getNAME_ASSIGNED() {
		return ResManager.loadKDString("\u5df2\u5206\u914d", "UserFuncPermTreeUtil_0", SYSTEM_TYPE, new Object[0]);
	}
	
	public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews, List<Long> pOrgIds,
			String pAppNum, String pDimension, Long curorgId) {
		this(allFuncPermTreeView, userTreeViews, pOrgIds, pAppNum, pDimension, curorgId, true);
	}
	
	public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews, List<Long> pOrgIds,
			String pAppNum, String pDimension, Long curorgId, boolean pEnable) {
		// Ids become strings here, so a null list throws before the delegated constructor runs.
		this(allFuncPermTreeView, userTreeViews,
				pOrgIds.stream().map(k -> String.valueOf(k)).collect(Collectors.toSet()), pAppNum, pDimension, curorgId,
				pEnable);
	}
	
	public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews, Set<String> pIds,
			String pAppNum, String pDimension, Long curorgId, boolean pEnable) {
		this(allFuncPermTreeView, userTreeViews, pIds, pAppNum, pDimension, curorgId, pEnable, null);
	}
	
	public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews, Set<String> pIds,
			String pAppNum, String pDimension, Long curorgId, boolean pEnable, Object[] customParam) {
		Map<String, Object> paraMap = new HashMap<>(16);
		paraMap.put("allFuncPermTreeView", allFuncPermTreeView);
		paraMap.put("userTreeViews", userTreeViews);
		paraMap.put("pIds", pIds);
		paraMap.put("pAppNum", pAppNum);
		paraMap.put("pDimension", pDimension);
		paraMap.put("curorgId", curorgId);
		paraMap.put("pEnable", pEnable);
		paraMap.put("customParam", customParam);
		constructByMap(paraMap);
	}
	
	public UserFuncPermTreeUtil(Map<String, Object> paraMap){
		constructByMap(paraMap);
	}
	
	private void constructByMap(Map<String, Object> paraMap){
		TreeView allFuncPermTreeView = (TreeView)paraMap.get("allFuncPermTreeView");
		TreeView[] userTreeViews = (TreeView[])paraMap.get("userTreeViews");
		Set<String> pIds = (Set<String>)paraMap.get("pIds");
		String pAppNum = (String)paraMap.get("pAppNum");
		String pDimension = (String)paraMap.get("pDimension");
		Long curorgId = (Long)paraMap.get("curorgId");
		// Unboxing means a missing "pEnable" entry throws a NullPointerException.
		boolean pEnable = (Boolean)paraMap.get("pEnable");
		Object[] customParam = (Object[])paraMap.get("customParam");
		// This is set before any cache reads so that the public getNodeIdAndNameMap picks the
		// matching key.
		enable = pEnable;
		this.allFuncPermTreeView = allFuncPermTreeView;
		this.userTreeViews = userTreeViews;
		// Without a current org, orgId stays the empty string.
		if(null != curorgId && StringUtils.isNotEmpty(curorgId.toString())){
			orgId = (curorgId.toString());
		}
		// The first view is always the function tree, so the array must not be empty. Field and
		// data trees are taken only when exactly three views are given.
		funcPermTreeView = userTreeViews[0];	

		if(userTreeViews.length == 3){
			this.fieldPermTreeView = userTreeViews[1];	
			this.dataPermTreeView = userTreeViews[2];	
		}
		// pIds must not be null, since its size is read here before any check.
		orgIds = new ArrayList<String>(pIds.size());
		orgIds.addAll(pIds);
		PermPageCacheUtil pPermPageCacheUtil = null;
		// customParam[0] may supply a shared PermPageCacheUtil. Otherwise one is built on the page
		// cache of the all-permission tree's view.
		if(ArrayUtils.isNotEmpty(customParam)){
			pPermPageCacheUtil = (PermPageCacheUtil)customParam[0];
		}
		
		if (pPermPageCacheUtil == null) {
			IPageCache pageCache = (IPageCache) allFuncPermTreeView.getView().getService(IPageCache.class);
			permPageCacheUtil = new PermPageCacheUtil(pageCache);
		}else {
			permPageCacheUtil = pPermPageCacheUtil;
		}
		// Sorting the ids first makes the key independent of set order, so the same id set always
		// reuses the same cached maps. Ids sort as strings: {"3", "12"} gives "nodeMap$12_3" and
		// "parentMap$12_3".
		if(pIds != null && !pIds.isEmpty()) {
			Set<Object> pIdsSet = pIds.stream().map(k -> String.valueOf(k)).collect(Collectors.toSet());
			String strOrg =  getStrDim(pIdsSet);
			nodeMapPgKey = PGCACHE_NODEMAP_PREFIX + strOrg;
			parentMapPgKey = PGCACHE_PARENTMAP_PREFIX + strOrg;
		}else {
			// With no ids, the first tree view's key becomes the suffix, e.g. "nodeMap$" plus that
			// key.
			nodeMapPgKey = PGCACHE_NODEMAP_PREFIX + userTreeViews[0].getKey();
			parentMapPgKey = PGCACHE_PARENTMAP_PREFIX + userTreeViews[0].getKey();
		}
		// A null org id means the key is used exactly as built.
		nodeMap = getTreeCacheNodeMap(permPageCacheUtil, nodeMapPgKey, null);
		parentMap = getTreeCacheParentMap(permPageCacheUtil, parentMapPgKey, null);
		String appNodeNameMapStr = permPageCacheUtil.get(PGCACHE_APPNODENAMEMAP);
		// With nothing cached, the empty map from the field initializer is kept.
		if (StringUtils.isNotEmpty(appNodeNameMapStr)) {
			appNodeNameMap = (Map<String, String>) SerializationUtils.fromJsonString(appNodeNameMapStr, Map.class);
		}
		Map<String, String> pNodeIdAndNameMap = null;
		// customParam[1] may supply the node id/name map. Without it, the map is read from the
		// cache under the enabled or disabled key, and an empty one is stored there on a miss.
		if(ArrayUtils.isNotEmpty(customParam) && customParam.length >= 2){
			pNodeIdAndNameMap = (Map<String, String>)customParam[1];
		}
		if(pNodeIdAndNameMap == null){
			if(pEnable){
				nodeIdAndNameMap = getNodeIdAndNameMap();
			}else{
				nodeIdAndNameMap = getNodeIdAndNameMapForbid();
			}
		}else{
			nodeIdAndNameMap = pNodeIdAndNameMap;
		}
		
		appNum = pAppNum;
		// The dimension falls back to "DIM_ORG" when none is given or no suitable type is found.
		// Otherwise the first suitable type is used.
		if(pDimension == null){
			dimension = "DIM_ORG";
		}else{
			String[] suitableDimType = PermCommonUtil.getSuitableDimType(pDimension);
			if(suitableDimType != null && suitableDimType.length > 0){
				dimension = suitableDimType[0];
			}else{
				dimension = "DIM_ORG";
			}
		}
		
		String hasGetSysCloudApp = permPageCacheUtil.get("hasGetSysCloudApp");
		// The flag is set only when the system app list had to be queried. If the big object is
		// already cached, nothing is queried or written.
		if(StringUtils.isEmpty(hasGetSysCloudApp)) {
			String sysCloudApps = permPageCacheUtil.getBigObject(SYS_CLOUD_APP);
			if(StringUtils.isEmpty(sysCloudApps)) {
				permPageCacheUtil.putBigObject(SYS_CLOUD_APP, SerializationUtils.toJsonString(AdminSchemeHelper.queryAllSysApp(false, true)));
				permPageCacheUtil.put("hasGetSysCloudApp", "1");
			}
		}
	}
	

	public void removeDimFuncPageCache(Set<Object> dimIds){
		// A null or empty set removes nothing.
		if(CollectionUtils.isEmpty(dimIds)){
			return;
		}
		List<String> keys = new ArrayList<>(dimIds.size());
		String nodeMapPgKey = null;
		String parentMapPgKey = null;
		// Each id is removed on its own, so this clears only keys built from a one-id set. A
		// combined key such as "nodeMap$12_3" is not matched.
		for(Object dimId : dimIds){
			nodeMapPgKey = PGCACHE_NODEMAP_PREFIX + dimId;
	        keys.add(nodeMapPgKey);
	        parentMapPgKey = PGCACHE_PARENTMAP_PREFIX + dimId;
	        keys.add(parentMapPgKey);
		}
		permPageCacheUtil.removeBig(keys);
	}

	// Joins the sorted dimension ids with '_' to build a page cache key suffix.
	private String getStrDim(Set<Object> dimIds){
		List<String> pIdsList = dimIds.stream().map(k -> String.valueOf(k)).collect(Collectors.toList());
		Collections.sort(pIdsList);
		StringBuilder sbOrgId = new StringBuilder();
		for(int i=0; i<pIdsList.size(); i++){
			sbOrgId.append(pIdsList.get(i));
			if(i != pIdsList.size() - 1){
				sbOrgId.append('_');
			}
		}
		return sbOrgId.toString();
	}

	
	public Map<String, List<String>> getNodeMap() {
		return nodeMap;
	}

	public Map<String, String> getParentMap() {
		return parentMap;
	}
	
	
	public Map<String, List<String>> getAddNodeMap() {
		return addNodeMap;
	}

	public void setAddNodeMap(Map<String, List<String>> addNodeMap) {
		this.addNodeMap = addNodeMap;
	}

	public Map<String, String> getAddParentMap() {
		return addParentMap;
	}

	public void setAddParentMap(Map<String, String> addParentMap) {
		this.addParentMap = addParentMap;
	}

	private Map<String, String> parentMap = null;
	private Map<String, String> addParentMap = new HashMap<String, String>(8);
	
	public int getParentMapSize(){
		if(parentMap == null){
			return 0;
		}
		return parentMap.size();
	}
	
	public int getAddParentMapSize(){
		if(addParentMap == null){
			return 0;
		}
		return addParentMap.size();
	}

	/**
	 * Reads the node-to-parent map from the page cache; the key gets the org id appended
	 * when one is given and the key has no delimiter yet.
	 */
	public static Map<String, String> getTreeCacheParentMap(PermPageCacheUtil pPermPageCacheUtil,String cacheKey,Long orgId){
		Map<String, String> map = null;
		String mapPgKey = "";
		if (orgId == null || orgId.longValue() == Long.valueOf(-1).longValue()) {
			mapPgKey = cacheKey;
		}else{
			// Keys built by the constructor already contain "$", so the org id is never appended
			// to them. Only a bare key gets the suffix: "nodeMap" with org 100 becomes
			// "nodeMap$100".
			if (!cacheKey.contains(DELIMITER)) {
				mapPgKey = cacheKey + DELIMITER + String.valueOf(orgId);
			}else{
				mapPgKey = cacheKey;
			}
		}
		// A missing entry yields an empty map that is not written back to the cache.
		if (pPermPageCacheUtil.getBigObject(mapPgKey) == null) {
			map = new HashMap<String, String>();
		} else {
			map = (Map<String, String>) SerializationUtils.fromJsonString(pPermPageCacheUtil.getBigObject(mapPgKey), Map.class);
		}
		return map;
	}
	
	/**
	 * Reads the node-to-children map from the page cache; the key gets the org id appended
	 * when one is given and the key has no delimiter yet.
	 */
	public static Map<String, List<String>> getTreeCacheNodeMap(PermPageCacheUtil pPermPageCacheUtil,String cacheKey,Long orgId){
		Map<String, List<String>> map = null;
		String mapPgKey = "";
		if (orgId == null || orgId.longValue() == Long.valueOf(-1).longValue()) {
			mapPgKey = cacheKey;
		}else{
			if (!cacheKey.contains(DELIMITER)) {
				mapPgKey = cacheKey + DELIMITER + String.valueOf(orgId);
			}else{
				mapPgKey = cacheKey;
			}
		}
		if (pPermPageCacheUtil.getBigObject(mapPgKey) == null) {
			map = new HashMap<String, List<String>>();
		} else {
			map = (Map<String, List<String>>) SerializationUtils.fromJsonString(pPermPageCacheUtil.getBigObject(mapPgKey), Map.class);
		}
		return map;
	}
	
	
	private Map<String,String> nodeIdAndNameMap = null;
	private boolean enable = true;
	
	public static final String PGCACHE_NODEIDANDNAMEMAP = "nodeIdAndNameMap";
	public static final String PGCACHE_NODEIDANDNAMEMAP_FORBID = "nodeIdAndNameMapForbid";
	public static final String PGCACHE_APPNODENAMEMAP = "appNodeNameMap";

	public Map<String, String> getNodeIdAndNameMap(PermPageCacheUtil pPermPageCacheUtil){
		String key = null;
		if(enable){
			key = PGCACHE_NODEIDANDNAMEMAP;
		}else{
			key = PGCACHE_NODEIDANDNAMEMAP_FORBID;
		}
		Map<String, String> map = null;
		String nodeIdAndNameMap = pPermPageCacheUtil.get(key);
		// On a miss, an empty map is stored so later reads find a value. Changes to the returned
		// map are not written back by this method.
		if (StringUtils.isEmpty(nodeIdAndNameMap)) {
			map = new HashMap<String, String>();
			pPermPageCacheUtil.put(key, SerializationUtils.toJsonString(map));
		} else {
			map = (Map<String, String>) SerializationUtils.fromJsonString(nodeIdAndNameMap, Map.class);
		}
		return map;
	}

	private final Map<String, String> getNodeIdAndNameMap() {
		Map<String, String> map = null;
		String nodeIdAndNameMap = permPageCacheUtil.get(PGCACHE_NODEIDANDNAMEMAP);
		if(StringUtils.isEmpty(nodeIdAndNameMap)) {
			map = new HashMap<String, String>();
			permPageCacheUtil.put(PGCACHE_NODEIDANDNAMEMAP, SerializationUtils.toJsonString(map));
		} else {
			map = (Map<String, String>) SerializationUtils.fromJsonString(nodeIdAndNameMap,Map.class);
		}
		return map;
	}
	
	private final Map<String, String> getNodeIdAndNameMapForbid() {
		Map<String, String> map = null;
		String nodeIdAndNameMap =permPageCacheUtil.get(PGCACHE_NODEIDANDNAMEMAP_FORBID);
		if (StringUtils.isEmpty(nodeIdAndNameMap)) {
			map = new HashMap<String, String>();
			permPageCacheUtil.put(PGCACHE_NODEIDANDNAMEMAP_FORBID, SerializationUtils.toJsonString(map));
		} else {
			map = (Map<String, String>) SerializationUtils.fromJsonString(nodeIdAndNameMap,Map.class);
		}
		return map;
	}
	

	public static TreeNode createRootNode(){
		// The id "root#FIRST" matches the node that findAllNeedExpandNode always expands.
		TreeNode rootNode = new TreeNode("", "root#FIRST", getNAME_ASSIGNED(), false);
		return rootNode;
	}

	
	public void initListener() {
		for(TreeView userTreeView : userTreeViews){
			// Null entries in the view array are skipped, so a one- or two-view array may be
			// padded with nulls.
			if(userTreeView != null){
				userTreeView.addTreeNodeQueryListener(this);
			}
		}
	}

	
	private void recursiveCollectExpandNode(TreeNode treeNode, Set<String> needExpandNodeIds, int recursiveLevel) {	

		final int maxLevel = 5;
		// The level is raised before the check, so top-level nodes count as level 1 and only five
		// levels are walked. Leaves below that depth add nothing. Because the level is passed by
		// value, each branch counts its own depth.
		recursiveLevel = ++recursiveLevel;
		if(recursiveLevel > maxLevel){
			return;
		}
		if (treeNode == null || StringUtils.isEmpty(treeNode.getId())) {
			return;
		}
		List<TreeNode> childrenNodes = treeNode.getChildren();
		if (childrenNodes == null || childrenNodes.isEmpty()) {
			// A leaf adds its parent's id rather than its own, so the branch above each leaf gets
			// expanded.
			needExpandNodeIds.add(treeNode.getParentid());
		} else {
			for (TreeNode childNode : childrenNodes) {
				recursiveCollectExpandNode(childNode, needExpandNodeIds, recursiveLevel);	
			}
		}
	}

	private List<String> findAllNeedExpandNode(List<TreeNode> addNodeList) {
		Set<String> needExpandNodeIds = new HashSet<>(8);	
		int recursiveLevel = 0;
		for(TreeNode treeNode : addNodeList){
			recursiveCollectExpandNode(treeNode, needExpandNodeIds, recursiveLevel);	
		}
		// The root is always expanded, even when no nodes were added.
		needExpandNodeIds.add("root#FIRST");
		List<String> needExpandNodeIdList = new ArrayList<String>(needExpandNodeIds);
		// Ids are expanded in ascending tree level so that a parent is always expanded before its
		// children.
		needExpandNodeIdList.sort(new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				int l1 = PermTreeUtil.getTreeNodeLevel(s1);
				int l2 = PermTreeUtil.getTreeNodeLevel(s2);
				return l1-l2;
			}
		});
		return needExpandNodeIdList;	
	}

	
	private void addNodeToFuncTree(TreeView tvForSingleShow, List<TreeNode> addNodeList, Set<String> hasDoneTreeViewEvents) {		
		// The reference comparison means a single-show view acts only when it is the function
		// permission tree. A null view always goes through.
		if(tvForSingleShow != null && tvForSingleShow != funcPermTreeView){
			return;
		}

		int addNodeListSize = addNodeList.size();		
		if(addNodeListSize > 0){
			List<String> nodeIds = new ArrayList<>(addNodeListSize);
			for(TreeNode treeNode : addNodeList){
				nodeIds.add(treeNode.getId());
			}

			// The ids being added are deleted first, so re-adding a node replaces it instead of
			// duplicating it.
			String delNodesEventStr = funcPermTreeView.getKey() + "_deleteNodes_" + nodeIds;
			// Each event key is the tree key plus the action plus the string form of its list. A
			// repeated call with the same list in one pass sends each action only once.
			if(hasDoneTreeViewEvents.add(delNodesEventStr)){
				funcPermTreeView.deleteNodes(nodeIds);
			}
			
			String addNodesEventStr = funcPermTreeView.getKey() + STR_ADD_NODES + addNodeList;
			if(hasDoneTreeViewEvents.add(addNodesEventStr)){
				funcPermTreeView.addNodes(addNodeList);	
			}
		}
		// Expansion runs even when the list is empty, which then expands only the root.
		List<String> needExpandNodeIdList = findAllNeedExpandNode(addNodeList);	
		String expandEventStr = funcPermTreeView.getKey() + STR_EXPAND + needExpandNodeIdList;
		if(!hasDoneTreeViewEvents.contains(expandEventStr)){
			for(String nodeId : needExpandNodeIdList){
				funcPermTreeView.expand(nodeId);	
			}
			hasDoneTreeViewEvents.add(expandEventStr);
		}
	}

}
