/*
 * Keeps the assigned-permission tree of a permission page as a cloud, app, entity and
 * permission-item hierarchy held in two page-cached maps, parent id to child ids (nodeMap) and
 * child id to parent id (parentMap), plus node names, and mirrors it into up to three TreeView
 * controls. Loaders query stored permissions, join them with metadata and pass ordered rows to
 * queryDataBySQL, which fills the maps. refreshTreeByParentMap or userTreeAddNode renders the
 * maps, and queryTreeNodeChildren expands children lazily. addFuncPermNode copies the
 * all-permission tree's selection in, the remove methods prune the maps, and updateCache must then
 * write the maps back.
 */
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import kd.bos.context.RequestContext;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.util.ListUtil;
import java.util.Arrays;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import com.alibaba.fastjson.JSON;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import kd.bos.algo.Algo;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dlock.DLock;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.SqlUtil;
import java.util.Objects;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IndustryHelper;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import java.text.Collator;
import java.util.Collection;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.form.control.events.TreeNodeEvent;
import java.util.Map.Entry;
import java.sql.ResultSet;
import kd.bos.db.ResultSetHandler;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.model.perm.req.UserDirectPermReq;
import kd.bos.permission.formplugin.constant.form.AssignPermConst;

@SdkInternal
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {
	/**
	 * Fixed pool of four threads shared by all instances; batchAddOrgsPermCache submits one task
	 * per org group to it and waits for every task.
	 */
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
	
	/**
	 * Marker segments for the strings kept in hasDoneTreeViewEvents. Each string is tree key +
	 * marker + the node or id list, so the same add or expand is issued only once per event set.
	 */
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
	/**
	 * Page cache key read by getIsShowNumFlag; when it holds true, cloud, app, entity and
	 * permission item names get their number appended in parentheses.
	 */
	private static final String ISSHOWNUM = "isShowNum";
	private static Log logger = LogFactory.getLog(UserFuncPermTreeUtil.class);
	
	/**
	 * Big-object page cache key under which the constructor stores the serialized result of
	 * AdminSchemeHelper.queryAllSysApp once per page.
	 */
	private static final String SYS_CLOUD_APP = "SYS_CLOUD_APP";
	/**
	 * Marker key that getIfSkipMap adds to the control map when the map was read from the page
	 * cache; it sits beside the entity-number keys of that map.
	 */
	private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";
	
	/**
	 * Trees that show assigned permissions. Element 0 is the function permission tree; only when
	 * exactly three are given, element 1 is the field permission tree and element 2 the data
	 * permission tree.
	 */
	private TreeView[] userTreeViews = null;
	private TreeView funcPermTreeView = null;
	private TreeView fieldPermTreeView = null;
	private TreeView dataPermTreeView = null;
	/**
	 * Left-hand tree listing every assignable permission. Its selected nodes drive addFuncPermNode
	 * and addRightTreeNode, and its view supplies the page cache when no PermPageCacheUtil is
	 * passed in.
	 */
	private TreeView allFuncPermTreeView = null;
    /**
     * 用关系表的原有数据(parentId, List<id>)
     */
    private Map<String, List<String>> nodeMap = null;
	/**
	 * Children lists touched by queryDataBySQL, keyed by parent id. Entries share list objects
	 * with nodeMap, so later additions show in both. batchAddOrgsPermCache merges these into other
	 * orgs' cached trees.
	 */
	private Map<String, List<String>> addNodeMap = new HashMap<String, List<String>>(8);
	
	private String scene = "";
	/**
	 * Keys appId|entNum|permItemId gathered by queryDataBySQL in the direct-assign scene;
	 * addFuncPermNode prefixes each with every org id before adding it to the cached set.
	 */
	private Set<String> funcPermSet = new HashSet<>(8);
	/**
	 * Id of the user whose direct permissions are cached; getTreeCachedFuncPermSet parses it with
	 * Long.parseLong, so it must be numeric when set.
	 */
	private String mainObjId = "";
	public static final String SCENE_USERDIRECTASSIGNPERM = "userDirectAssignPerm";
	
	/**
	 * Cloud id to cloud number, fetched lazily by getCloudIdAndNumMap and used for the number
	 * suffix of cloud names.
	 */
	private Map<String, String> cloudIdAndNumMap = null;
	/**
	 * Per app id, the entity numbers of the standard blacklist, so queryDataBySQL fetches each
	 * app's list only once per instance.
	 */
	private Map<String, List<String>> appAndEntNumsBlackMap = new HashMap<>(8);
    /**
     * App node id to the name built by getAppName, which carries the number suffix when numbers
     * were shown at load time; read instead of nodeIdAndNameMap wherever numbers are shown.
     */
    private Map<String, String> appNodeNameMap = new HashMap<String, String>(8);
	/**
	 * Implementation configuration blacklist, loaded on the first search; its entityBlack entry is
	 * looked up by app node id to find entity numbers hidden from search results.
	 */
	private Map<String, Object> blackMap = null;
	
	/**
	 * Current org id as text; queryNode appends it to the has-set cache keys unless it is empty or
	 * -1.
	 */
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
	/**
	 * Prefixes of the page cache keys for nodeMap and parentMap; the constructor appends the
	 * sorted org ids joined by '_'.
	 */
	public static final String PGCACHE_NODEMAP_PREFIX = "nodeMap$";
	public static final String PGCACHE_PARENTMAP_PREFIX = "parentMap$";
	public static final String PGCACHE_USERFUNCPERM_INITIALED = "PageCache_UserFuncPerm_Initialed";
	public static final String PGCACHE_USERDISPERM_INITIALED = "PageCache_UserDisablePerm_Initialed";
	public static final String PGCACHE_ROLEPERM_INITIALED = "PageCache_RolePerm_Initialed";
	public static final String PGCACHE_CUSTOMPERM_INITIALED = "PageCache_CustomPerm_Initialed";
	public static final String PGCACHE_PERMITEMIDNUMMAP = "pgCache_PermItemIdNumMap";

	/**
	 * Page cache keys this instance reads in the constructor and writes in updateCache; two
	 * instances built for the same org set share one cached tree.
	 */
	private String nodeMapPgKey = "";
	private String parentMapPgKey = "";

	/**
	 * Dimension type in normalized form; defaults to DIM_ORG and decides the fdimtype used by the
	 * user permission query.
	 */
	private String dimension = "";
	private PermPageCacheUtil permPageCacheUtil = null;
	/**
	 * Org ids as strings in the order given; batch loading splits them into groups, and
	 * direct-assign bookkeeping prefixes permission keys with each.
	 */
	private List<String> orgIds = null;
	
	/**
	 * Localized text of the root node, read from resource key UserFuncPermTreeUtil_0 of
	 * bos-permission-formplugin.
	 */
	public static String getNAME_ASSIGNED() {
		return ResManager.loadKDString("\u5df2\u5206\u914d", "UserFuncPermTreeUtil_0", SYSTEM_TYPE, new Object[0]);
	}
	
	/**
	 * Shortcut that treats the trees as enabled permissions; the map-based constructor does the
	 * actual setup.
	 */
	public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews, List<Long> pOrgIds,
			String pAppNum, String pDimension, Long curorgId) {
		this(allFuncPermTreeView, userTreeViews, pOrgIds, pAppNum, pDimension, curorgId, true);
	}
	
	public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews, List<Long> pOrgIds,
			String pAppNum, String pDimension, Long curorgId, boolean pEnable) {
		// Turns Long org ids into strings; pOrgIds must not be null because it is streamed here.
		this(allFuncPermTreeView, userTreeViews,
				pOrgIds.stream().map(k -> String.valueOf(k)).collect(Collectors.toSet()), pAppNum, pDimension, curorgId,
				pEnable);
	}
	
	public UserFuncPermTreeUtil(TreeView allFuncPermTreeView, TreeView[] userTreeViews, Set<String> pIds,
			String pAppNum, String pDimension, Long curorgId, boolean pEnable) {
		this(allFuncPermTreeView, userTreeViews, pIds, pAppNum, pDimension, curorgId, pEnable, null);
	}
	
	/**
	 * Packs the arguments under the names constructByMap reads, so every constructor ends in one
	 * initialization path.
	 */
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
	
	/**
	 * Takes the arguments as a map; batch loading uses this form to build one instance per org
	 * with curorgId -1.
	 */
	public UserFuncPermTreeUtil(Map<String, Object> paraMap){
		constructByMap(paraMap);
	}
	
	/**
	 * Wires the trees, picks the page cache helper, derives cache keys from the id set, loads the
	 * cached maps and names, normalizes the dimension and caches the system app list once per
	 * page.
	 */
	private void constructByMap(Map<String, Object> paraMap){
		TreeView allFuncPermTreeView = (TreeView)paraMap.get("allFuncPermTreeView");
		TreeView[] userTreeViews = (TreeView[])paraMap.get("userTreeViews");
		Set<String> pIds = (Set<String>)paraMap.get("pIds");
		String pAppNum = (String)paraMap.get("pAppNum");
		String pDimension = (String)paraMap.get("pDimension");
		Long curorgId = (Long)paraMap.get("curorgId");
		// pEnable must be present in the map; unboxing a missing entry throws
		// NullPointerException.
		boolean pEnable = (Boolean)paraMap.get("pEnable");
		Object[] customParam = (Object[])paraMap.get("customParam");
		enable = pEnable;
		this.allFuncPermTreeView = allFuncPermTreeView;
		this.userTreeViews = userTreeViews;
		// A curorgId of -1 is stored as the text -1, which queryNode treats like no org.
		if(null != curorgId && StringUtils.isNotEmpty(curorgId.toString())){
			orgId = (curorgId.toString());
		}
		// userTreeViews needs at least one element; element 0 becomes the function permission
		// tree.
		funcPermTreeView = userTreeViews[0];	

		if(userTreeViews.length == 3){
			this.fieldPermTreeView = userTreeViews[1];	
			this.dataPermTreeView = userTreeViews[2];	
		}
		// pIds must not be null here, since its size sizes the list.
		orgIds = new ArrayList<String>(pIds.size());
		orgIds.addAll(pIds);
		PermPageCacheUtil pPermPageCacheUtil = null;
		// customParam[0], when given, is a PermPageCacheUtil shared with the caller; otherwise a
		// new one wraps the page cache of the all-permission tree's view.
		if(ArrayUtils.isNotEmpty(customParam)){
			pPermPageCacheUtil = (PermPageCacheUtil)customParam[0];
		}
		
		if (pPermPageCacheUtil == null) {
			IPageCache pageCache = allFuncPermTreeView.getView().getService(IPageCache.class);
			permPageCacheUtil = new PermPageCacheUtil(pageCache);
		}else {
			permPageCacheUtil = pPermPageCacheUtil;
		}
		// Sorting the ids makes the key independent of set order: ids {200, 100} give
		// nodeMap$100_200 and parentMap$100_200. With no ids the function tree's key is used
		// instead.
		if(pIds != null && !pIds.isEmpty()) {
			Set<Object> pIdsSet = pIds.stream().map(k -> String.valueOf(k)).collect(Collectors.toSet());
			String strOrg =  getStrDim(pIdsSet);
			nodeMapPgKey = PGCACHE_NODEMAP_PREFIX + strOrg;
			parentMapPgKey = PGCACHE_PARENTMAP_PREFIX + strOrg;
		}else {
			nodeMapPgKey = PGCACHE_NODEMAP_PREFIX + userTreeViews[0].getKey();
			parentMapPgKey = PGCACHE_PARENTMAP_PREFIX + userTreeViews[0].getKey();
		}
		// Reads any tree an earlier instance stored under the same keys, so later requests on the
		// page continue from it; a missing entry yields empty maps.
		nodeMap = getTreeCacheNodeMap(permPageCacheUtil, nodeMapPgKey, null);
		parentMap = getTreeCacheParentMap(permPageCacheUtil, parentMapPgKey, null);
		// App node names live under one fixed page cache key shared by every org key.
		String appNodeNameMapStr = permPageCacheUtil.get(PGCACHE_APPNODENAMEMAP);
		if (StringUtils.isNotEmpty(appNodeNameMapStr)) {
			appNodeNameMap = (Map<String, String>) SerializationUtils.fromJsonString(appNodeNameMapStr, Map.class);
		}
		Map<String, String> pNodeIdAndNameMap = null;
		// customParam[1], when given, replaces the cached name map; otherwise the enabled or
		// disabled variant is read from the page cache according to pEnable.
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
		// An unknown dimension type falls back to DIM_ORG; otherwise the first element of
		// getSuitableDimType is kept.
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
		
		// The system app query runs only when neither the flag nor the big object is present; the
		// flag is written only together with the big object.
		String hasGetSysCloudApp = permPageCacheUtil.get("hasGetSysCloudApp");
		if(StringUtils.isEmpty(hasGetSysCloudApp)) {
			String sysCloudApps = permPageCacheUtil.getBigObject(SYS_CLOUD_APP);
			if(StringUtils.isEmpty(sysCloudApps)) {
				permPageCacheUtil.putBigObject(SYS_CLOUD_APP, SerializationUtils.toJsonString(AdminSchemeHelper.queryAllSysApp(false, true)));
				permPageCacheUtil.put("hasGetSysCloudApp", "1");
			}
		}
	}
	

	/**
	 * Drops the cached nodeMap and parentMap of each given dimension. Each key is built from a
	 * single id, e.g. 100 gives nodeMap$100 and parentMap$100, so only trees cached for exactly
	 * one org are matched.
	 */
	public void removeDimFuncPageCache(Set<Object> dimIds){
		if(CollectionUtils.isEmpty(dimIds)){
			return;
		}
		List<String> keys = new ArrayList<>(dimIds.size());
		String nodeMapPgKey = null;
		String parentMapPgKey = null;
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
		// Sorting makes the result independent of set order: {"7","3"} yields 3_7. Ids compare as
		// strings, so 10 sorts before 9.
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

	
	/**
	 * Returns the live map; changes made through it reach the page cache only when updateCache
	 * runs.
	 */
	public Map<String, List<String>> getNodeMap() {
		return nodeMap;
	}

	public Map<String, String> getParentMap() {
		return parentMap;
	}
	
	
	/**
	 * Live map of children added by queryDataBySQL; batchAddOrgsPermCache hands it to every
	 * worker.
	 */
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

	/**
	 * Child node id to parent node id, loaded from the page cache under parentMapPgKey; clouds
	 * point to root#FIRST.
	 */
	private Map<String, String> parentMap = null;
	/**
	 * Parent links added by queryDataBySQL during this instance's life, used with addNodeMap for
	 * batch merges.
	 */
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
			// Example: key nodeMap with org 100 becomes nodeMap$100, while nodeMap$100_200 already
			// has the delimiter and is used as given.
			if (!cacheKey.contains(DELIMITER)) {
				mapPgKey = cacheKey + DELIMITER + String.valueOf(orgId);
			}else{
				mapPgKey = cacheKey;
			}
		}
		// A missing entry yields a new empty map the caller may fill; otherwise the stored JSON is
		// parsed into a map.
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
    /**
     * 节点id和名称的映射（实体节点存的是实体编码）
     */
    private Map<String, String> nodeIdAndNameMap = null;
	/**
	 * Selects whether names are read and written under nodeIdAndNameMap (enabled permissions) or
	 * nodeIdAndNameMapForbid (disabled permissions).
	 */
	private boolean enable = true;
	
	public static final String PGCACHE_NODEIDANDNAMEMAP = "nodeIdAndNameMap";
	public static final String PGCACHE_NODEIDANDNAMEMAP_FORBID = "nodeIdAndNameMapForbid";
	public static final String PGCACHE_APPNODENAMEMAP = "appNodeNameMap";

	/**
	 * Reads the name map of the given cache under the key that matches enable. A missing entry is
	 * replaced by an empty map that is also written back, so later reads find an entry.
	 */
	public Map<String, String> getNodeIdAndNameMap(PermPageCacheUtil pPermPageCacheUtil){
		String key = null;
		if(enable){
			key = PGCACHE_NODEIDANDNAMEMAP;
		}else{
			key = PGCACHE_NODEIDANDNAMEMAP_FORBID;
		}
		Map<String, String> map = null;
		String nodeIdAndNameMap = pPermPageCacheUtil.get(key);
		if (StringUtils.isEmpty(nodeIdAndNameMap)) {
			map = new HashMap<String, String>();
			pPermPageCacheUtil.put(key, SerializationUtils.toJsonString(map));
		} else {
			map = (Map<String, String>) SerializationUtils.fromJsonString(nodeIdAndNameMap, Map.class);
		}
		return map;
	}

	/**
	 * Enabled variant used by the constructor, with the same read-or-create rule under
	 * nodeIdAndNameMap.
	 */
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
	
	/**
	 * Disabled variant used by the constructor when pEnable is false, with the same rule under
	 * nodeIdAndNameMapForbid.
	 */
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
	

	/**
	 * Every tree built here hangs from a node with id root#FIRST and an empty parent id; cloud
	 * nodes name root#FIRST as their parent.
	 */
	public static TreeNode createRootNode(){
		TreeNode rootNode = new TreeNode("", "root#FIRST", getNAME_ASSIGNED(), false);
		return rootNode;
	}

	
	/**
	 * Registers this object on each non-null user tree, so expanding a node calls
	 * queryTreeNodeChildren.
	 */
	public void initListener() {
		for(TreeView userTreeView : userTreeViews){
			if(userTreeView != null){
				userTreeView.addTreeNodeQueryListener(this);
			}
		}
	}

	
	/**
	 * Walks at most five levels: the level is raised before the check, so a call with 0 visits
	 * levels 1 to 5. Each leaf adds its parent id, so each branch that holds a leaf gets expanded.
	 * Example: cloud > app > entity, with no children under the entity, adds the app id.
	 */
	private void recursiveCollectExpandNode(TreeNode treeNode, Set<String> needExpandNodeIds, int recursiveLevel) {	

		final int maxLevel = 5;
		recursiveLevel = ++recursiveLevel;
		if(recursiveLevel > maxLevel){
			return;
		}
		if (treeNode == null || StringUtils.isEmpty(treeNode.getId())) {
			return;
		}
		List<TreeNode> childrenNodes = treeNode.getChildren();
		if (childrenNodes == null || childrenNodes.isEmpty()) {
			needExpandNodeIds.add(treeNode.getParentid());
		} else {
			for (TreeNode childNode : childrenNodes) {
				recursiveCollectExpandNode(childNode, needExpandNodeIds, recursiveLevel);	
			}
		}
	}

	/**
	 * Adds root#FIRST in every case and sorts the ids by PermTreeUtil.getTreeNodeLevel ascending,
	 * so a parent is expanded before its children.
	 */
	private List<String> findAllNeedExpandNode(List<TreeNode> addNodeList) {
		Set<String> needExpandNodeIds = new HashSet<>(8);	
		int recursiveLevel = 0;
		for(TreeNode treeNode : addNodeList){
			recursiveCollectExpandNode(treeNode, needExpandNodeIds, recursiveLevel);	
		}
		needExpandNodeIds.add("root#FIRST");
		List<String> needExpandNodeIdList = new ArrayList<String>(needExpandNodeIds);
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

	
	/**
	 * Changes only the function tree, and only when no single tree is named or that tree is the
	 * function tree. Nodes are deleted before they are added, so re-added ids replace their
	 * earlier copies.
	 */
	private void addNodeToFuncTree(TreeView tvForSingleShow, List<TreeNode> addNodeList, Set<String> hasDoneTreeViewEvents) {		
		if(tvForSingleShow != null && tvForSingleShow != funcPermTreeView){
			return;
		}

		int addNodeListSize = addNodeList.size();		
		if(addNodeListSize > 0){
			List<String> nodeIds = new ArrayList<>(addNodeListSize);
			for(TreeNode treeNode : addNodeList){
				nodeIds.add(treeNode.getId());
			}

			String delNodesEventStr = funcPermTreeView.getKey() + "_deleteNodes_" + nodeIds;
			// Set.add returns false for a string already recorded, which skips a repeated delete
			// of the same ids.
			if(hasDoneTreeViewEvents.add(delNodesEventStr)){
				funcPermTreeView.deleteNodes(nodeIds);
			}
			
			String addNodesEventStr = funcPermTreeView.getKey() + STR_ADD_NODES + addNodeList;
			if(hasDoneTreeViewEvents.add(addNodesEventStr)){
				funcPermTreeView.addNodes(addNodeList);	
			}
		}
		// Expansion runs even for an empty list; then only the root is expanded.
		List<String> needExpandNodeIdList = findAllNeedExpandNode(addNodeList);	
		String expandEventStr = funcPermTreeView.getKey() + STR_EXPAND + needExpandNodeIdList;
		if(!hasDoneTreeViewEvents.contains(expandEventStr)){
			for(String nodeId : needExpandNodeIdList){
				funcPermTreeView.expand(nodeId);	
			}
			hasDoneTreeViewEvents.add(expandEventStr);
		}
	}
	
	/**
     * 递归删除树节点下的权限项子节点
     *
     */
    private void recursiveDelPermItemNode(TreeNode tn, int recursiveLevel) {
		// Removes #permItem children down to five levels and keeps the other descendants. An
		// entity left without children has its children set to null, so the field and data trees
		// show it as a leaf.
		int maxRecursiveLevel = 5;
		recursiveLevel++;
		if (recursiveLevel > maxRecursiveLevel) {
			return;
		}
		if (tn == null || StringUtils.isEmpty(tn.getId())) {
			return;
		}
		List<TreeNode> childrenNodes = tn.getChildren();
		if (childrenNodes == null || childrenNodes.isEmpty()) {
			if (tn.getId().endsWith("#entity")) {
				tn.setChildren(null);
			}
			return;
		}
		Iterator<TreeNode> iterator = childrenNodes.iterator();
		while (iterator.hasNext()) {
			TreeNode childNode = iterator.next();
			if (childNode == null || StringUtils.isEmpty(childNode.getId())) {
				continue;
			}
			if (childNode.getId().endsWith("#permItem")) {
				iterator.remove();
			} else {
				recursiveDelPermItemNode(childNode, recursiveLevel);
			}
		}
		if (tn.getId().endsWith("#entity") && (childrenNodes == null || childrenNodes.isEmpty())) {
			tn.setChildren(null);
		}
	}

	/**
	 * 用户页面字段权限树增加树节点
	 * 
	 */
	private void addNodeToFieldTree(TreeView tvForSingleShow, List<TreeNode> addNodeList,
			Set<String> hasDoneTreeViewEvents) {
		// Works on copies from PermTreeUtil.copyNewTreeNode, so stripping items here leaves the
		// nodes sent to the function tree intact. Top-level #permItem nodes are dropped, entity
		// nodes lose all children, other nodes lose their permission item descendants.
		if (tvForSingleShow != null && tvForSingleShow != fieldPermTreeView) {
			return;
		}
		int addNodeListSize = addNodeList.size();
		List<TreeNode> newAddNodeList = new ArrayList<TreeNode>(addNodeListSize);
		for (TreeNode addNode : addNodeList) {
			TreeNode newAddNode = PermTreeUtil.copyNewTreeNode(addNode);
			String addNodeId = addNode.getId();
			if(addNodeId.contains("#permItem")){
				continue;
			}
			if (addNodeId.contains("#entity")) {
				newAddNode.setChildren(null);
			}
			recursiveDelPermItemNode(newAddNode, 0);
			newAddNodeList.add(newAddNode);
		}
		String addNodesEvtInfo = fieldPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
		// The add event is keyed on the stripped list, so the same branch reaches the field tree
		// only once per event set.
		if (!hasDoneTreeViewEvents.contains(addNodesEvtInfo)) {
			int newAddNodeListCount = newAddNodeList.size();
			if (newAddNodeListCount > 0) {
				List<String> nodeIds = new ArrayList<String>(newAddNodeListCount);
				for (TreeNode treeNode : newAddNodeList) {
					nodeIds.add(treeNode.getId());
				}
				String delNodesEventStr = fieldPermTreeView.getKey() + "_deleteNodes_" + nodeIds;
				if (hasDoneTreeViewEvents.add(delNodesEventStr)) {
					fieldPermTreeView.deleteNodes(nodeIds);
				}
				String addNodesEventStr = fieldPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
				if (hasDoneTreeViewEvents.add(addNodesEventStr)) {
					fieldPermTreeView.addNodes(newAddNodeList);
				}
			}
		}
		// Expansion ids come from the unstripped list, so entity ids whose items were removed here
		// can still be expanded.
		List<String> needExpandNodeIdList = findAllNeedExpandNode(addNodeList);
		Collections.sort(needExpandNodeIdList, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				int l1 = PermTreeUtil.getTreeNodeLevel(s1);
				int l2 = PermTreeUtil.getTreeNodeLevel(s2);
				return l1 - l2;
			}
		});
		String expandEvtStr = fieldPermTreeView.getKey() + "_expand_" + needExpandNodeIdList;
		if (!hasDoneTreeViewEvents.contains(expandEvtStr)) {
			for (String nodeId : needExpandNodeIdList) {
				fieldPermTreeView.expand(nodeId);
			}
			hasDoneTreeViewEvents.add(expandEvtStr);
		}
	}

	/**
	 * 用户页面数据权限增加树节点
	 *
	 * 
	 */
	private void addNodeToDataTree(TreeView tvForSingleShow, List<TreeNode> addNodeList, boolean ifListLikeTree,
			Set<String> hasDoneTreeViewEvents) {
		// Returns at once when there is no data tree, or when another single tree is the target.
		if (dataPermTreeView == null) {
			return;
		}
		if (tvForSingleShow != null && tvForSingleShow != dataPermTreeView) {
			return;
		}
		int addNodeListSize = addNodeList.size();
		List<TreeNode> newAddNodeList = new ArrayList<TreeNode>(addNodeListSize);
		for (TreeNode addNode : addNodeList) {
			TreeNode newAddNode = PermTreeUtil.copyNewTreeNode(addNode);
			String addNodeId = newAddNode.getId();
			if (addNodeId.contains("#permItem")) {
				continue;
			}
			if (addNodeId.contains("#entity")) {
				newAddNode.setChildren(null);
			}
			recursiveDelPermItemNode(newAddNode, 0);
			newAddNodeList.add(newAddNode);
		}
		String addNodesStr = dataPermTreeView.getKey() + "_addNodes_" + newAddNodeList;
		if (hasDoneTreeViewEvents.contains(addNodesStr)) {
		} else {
			int newAddNodeListCount = newAddNodeList.size();
			if (newAddNodeListCount > 0) {
				// In list-like mode nodes are added one at a time and only the last one is deleted
				// before being added, replacing the copy of that id already in the tree; otherwise
				// the whole list goes in one call.
				if (ifListLikeTree) {
					for (int i = 0; i < newAddNodeListCount; i++) {
						TreeNode newAddNode = newAddNodeList.get(i);
						String nodeId = newAddNode.getId();
						if (i == (newAddNodeListCount - 1)) {
							dataPermTreeView.deleteNode(nodeId);
							dataPermTreeView.addNode(newAddNode);
						} else {
							dataPermTreeView.addNode(newAddNode);
						}
					}
				} else {
					dataPermTreeView.addNodes(newAddNodeList);
				}
			}
			hasDoneTreeViewEvents.add(addNodesStr);
		}

		List<String> needExpandNodeIdList = findAllNeedExpandNode(addNodeList);
		Collections.sort(needExpandNodeIdList, new Comparator<String>() {
			@Override
			public int compare(String s1, String s2) {
				int l1 = PermTreeUtil.getTreeNodeLevel(s1);
				int l2 = PermTreeUtil.getTreeNodeLevel(s2);
				return l1 - l2;
			}
		});
		String expandEvtStr = dataPermTreeView.getKey() + "_expand_" + needExpandNodeIdList;
		if (!hasDoneTreeViewEvents.contains(expandEvtStr)) {
			for (String nodeId : needExpandNodeIdList) {
				dataPermTreeView.expand(nodeId);
			}
			hasDoneTreeViewEvents.add(expandEvtStr);
		}
	}

	/**
	 * 用户页面树增加树节点
	 * 
	 */
	private void userTreeAddNode(List<TreeNode> addNodeList, TreeView tvForSingleShow, boolean ifNeedExpand,
			boolean ifListLikeTree, Set<String> hasDoneTreeViewEvents) {
		// Merges the flat list into a hierarchy once, then sends it to the function tree and to
		// the field and data trees that exist; tvForSingleShow limits the update to that one tree.
		List<TreeNode> newAddNodeList = mergeAddNode(addNodeList);
		addNodeToFuncTree(tvForSingleShow, newAddNodeList, hasDoneTreeViewEvents);
		if (fieldPermTreeView != null) {
			addNodeToFieldTree(tvForSingleShow, newAddNodeList, hasDoneTreeViewEvents);
		}
		if (dataPermTreeView != null) {
			addNodeToDataTree(tvForSingleShow, newAddNodeList, ifListLikeTree, hasDoneTreeViewEvents);
		}
	}
	
	/**
	 * 合并新增节点
	 * 
	 */
	private List<TreeNode> mergeAddNode(List<TreeNode> addNodeList){
		// Groups nodes by id suffix, then attaches bottom-up: items to entities, entities to apps,
		// apps to clouds. Only nodes whose parent is not in the list stay top-level. Example:
		// cloud c, app a (parent c) and entity e (parent a) become one cloud node holding a, which
		// holds e. For duplicate ids the last node given is kept.
		List<TreeNode> resultList = new ArrayList<TreeNode>();
		Map<String,TreeNode> cloudNodeMap = new LinkedHashMap<String,TreeNode>(8);
		Map<String,TreeNode> appNodeMap = new LinkedHashMap<String,TreeNode>(8);
		Map<String,TreeNode> entityNodeMap = new LinkedHashMap<String,TreeNode>(8);
		Map<String,TreeNode> permItemNodeMap = new LinkedHashMap<String,TreeNode>(8);
		for (TreeNode tn : addNodeList) {
			String tnId = tn.getId();
			if(StringUtils.isEmpty(tnId)) {
				continue;
			}
			if(tnId.endsWith("#cloud")) {
				cloudNodeMap.put(tnId, tn);
				continue;
			}
			if(tnId.endsWith("#app")) {
				appNodeMap.put(tnId, tn);
				continue;
			}
			if(tnId.endsWith("#entity")) {
				entityNodeMap.put(tnId, tn);
				continue;
			}
			if(tnId.endsWith("#permItem")) {
				permItemNodeMap.put(tnId, tn);
			}
		}
		mergeNodeToParentNode(entityNodeMap, permItemNodeMap);
		mergeNodeToParentNode(appNodeMap, entityNodeMap);
		mergeNodeToParentNode(cloudNodeMap, appNodeMap);
		
		// Result order is clouds, apps, entities, permission items, each group in first-seen
		// order.
		if(cloudNodeMap != null && !cloudNodeMap.isEmpty()) {
			resultList.addAll(cloudNodeMap.values());
		}
		if(appNodeMap != null && !appNodeMap.isEmpty()) {
			resultList.addAll(appNodeMap.values());
		}
		if(entityNodeMap != null && !entityNodeMap.isEmpty()) {
			resultList.addAll(entityNodeMap.values());
		}
		if(permItemNodeMap != null && !permItemNodeMap.isEmpty()) {
			resultList.addAll(permItemNodeMap.values());
		}
		return resultList;
	}
	
	/**
	 * Moves each node whose parent is in parentNodeMap into that parent's children, creating the
	 * list when null, and removes it from curNodeMap; nodes without a parent id, or whose parent
	 * is absent, stay.
	 */
	private void mergeNodeToParentNode(Map<String, TreeNode> parentNodeMap, Map<String, TreeNode> curNodeMap) {
		Iterator<Map.Entry<String, TreeNode>> iterator = curNodeMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, TreeNode> entry = iterator.next();
			TreeNode tn = entry.getValue();
			String parentId = tn.getParentid();
			if(StringUtils.isEmpty(parentId)) {
				continue;
			}
			TreeNode parentNode = parentNodeMap.get(parentId);
			if(parentNode != null) {
				List<TreeNode> childrenNodes = parentNode.getChildren();
				if(childrenNodes == null) {
					childrenNodes = new ArrayList<TreeNode>(8);
					parentNode.setChildren(childrenNodes);
				}
				childrenNodes.add(tn);
				iterator.remove();
			}
		}
	}
	
	/**
	 * 新增云树节点
	 * 
	 */
	private void userTreeAddCloudNode(TreeNode forAddCloudNode) {
		// The function tree receives the given node itself, while the field and data trees receive
		// separate copies, so later changes to one tree's nodes stay out of the others. The root
		// is expanded after each add.
		TreeNode treeNodeForFuncPermTree = forAddCloudNode;
		TreeNode newNodeForFieldPermTree = PermTreeUtil.copyNewTreeNode(forAddCloudNode);
		TreeNode newNodeForDataPermTree = PermTreeUtil.copyNewTreeNode(forAddCloudNode);
		for (TreeView userTreeView : userTreeViews) {
			if (userTreeView != null) {
				String treeViewKey = userTreeView.getKey();
				if ("tree_funcperm".equals(treeViewKey) || "funcpermtree".equals(treeViewKey)) {
					forAddCloudNode = treeNodeForFuncPermTree;
				} else if ("tree_fieldperm".equals(treeViewKey)) {
					forAddCloudNode = newNodeForFieldPermTree;
				} else if ("tree_dataperm".equals(treeViewKey)) {
					forAddCloudNode = newNodeForDataPermTree;
				}
				userTreeView.addNode(forAddCloudNode);
				userTreeView.expand("root#FIRST");
			}
		}
	}

	/**
	 * 删除功能权限树节点（包含页面字段权限树节点和页面数据树节点）
	 * 
	 */
	public void removeFuncPermNode(List<Map<String, Object>> selectedNodes) {
		// Deletes the selected nodes and their descendants from nodeMap and parentMap, unlinks
		// each from its parent's child list and removes them from every user tree. Selecting the
		// root clears each tree down to an empty root. In the direct-assign scene the matching
		// org-prefixed keys leave the cached permission set.
		if (selectedNodes == null || selectedNodes.size() == 0) {
			return;
		}
		String isSearchMode = permPageCacheUtil.get("isUserFuncPermTreeSearchMode");
		List<String> nodeIds = new ArrayList<String>(selectedNodes.size());
		List<String> entityNodeIds = new ArrayList<String>();
		boolean isContainRoot = false;
		boolean isInSearch = "true".equals(isSearchMode);
		// In search mode only entities and items are removed: cloud and app selections are
		// ignored, and an entity whose item is also selected is kept, because its id lands in
		// entityNodeIds.
		if (isInSearch) {
			for (Map<String, Object> selectNode : selectedNodes) {
				String id = selectNode.get("id").toString();
				if (id.equals("root#FIRST")) {
					isContainRoot = true;
					continue;
				}
				if (id.endsWith("#cloud") || id.endsWith("#app")) {
					continue;
				}
				if (id.contains("#permItem")) {
					String parentId = selectNode.get("parentid").toString();
					entityNodeIds.add(parentId);
				}

				nodeIds.add(id);
			}
		}

		List<String> ids = new ArrayList<String>(selectedNodes.size());
		Set<String> treeNeedDelFunPermSet = new HashSet<String>(8);
		for (Map<String, Object> selectNode : selectedNodes) {
			String id = selectNode.get("id").toString();
			ids.add(id);
			if (id.equals("root#FIRST")) {
				isContainRoot = true;
			}

			// In search mode, skips every id filtered out above, including entities kept because
			// one of their items is selected.
			if (isInSearch && (!nodeIds.contains(id) || entityNodeIds.contains(id))) {
				continue;
			}

			String parentId = selectNode.get("parentid").toString();
			// recursionDel clears the whole subtree; the id is then taken out of its parent's
			// child list.
			if (nodeMap.containsKey(id)) {
				recursionDel(id, this.nodeMap, this.parentMap, treeNeedDelFunPermSet);
			}
			List<String> childSet = nodeMap.get(parentId);
			if (childSet != null) {
				childSet.remove(id);
			}
		}

		// The UI deletes every selected id, including those the maps keep in search mode.
		if (!ids.isEmpty()) {
			for (TreeView userTreeView : userTreeViews) {
				if (userTreeView != null) {
					if (!isContainRoot) {
						userTreeView.deleteNodes(ids);
					} else {
						TreeNode userTree = createRootNode();
						userTreeView.deleteAllNodes();
						userTreeView.addNode(userTree);
					}

					userTreeView.uncheckNode("root#FIRST");
				}
			}
		}

		// Saves the pruned maps before the cached permission set is updated.
		updateCache();
		// 如果是直接分配权限的界面，则需要清除功能权限集合
		if (isDirectAssignPermScene()) {
			// Removes the keys collected by recursionDel, such as 100|appId|entNum|permItemId,
			// from the cached set and writes the set back.
			Set<String> treeCachedFuncPermSet = getTreeCachedFuncPermSet(permPageCacheUtil);
			List<String> afterDelFuncPermSet = ListUtil.removeAll(new LinkedList<>(treeCachedFuncPermSet),
					new LinkedList<String>(treeNeedDelFunPermSet));
			setTreeCachedFuncPermSet(permPageCacheUtil, new HashSet<>(afterDelFuncPermSet));
		}
	}

	/**
	 * 管理员只能操作管控范围内的业务应用的权限配置<br>
	 *
	 */
	public String removeFuncPermNodeInAppChargeRange(List<Map<String, Object>> selectedNodes){
		// Returns a message about apps outside the admin's range, built by
		// PermFormCommonUtil.getNotInChargeAppMes; returns null when nothing is selected or the
		// admin has no range list.
		if (selectedNodes == null || selectedNodes.size() == 0) {
			return null;
		}
		// 当前页面权限管理员被授予的管控范围（当前授权应用和应用内实体可操作，其他不允许）
		List<String> adminChargeApps = AdminPermCache.getAdminChargeApps(RequestContext.get().getCurrUserId(), null);
		// An empty range list means no restriction, so the unrestricted removal runs instead.
		if(adminChargeApps.isEmpty()){
			removeFuncPermNode(selectedNodes);
			return null;
		}
		// The search flag comes from the function tree key, or from a tab-specific key when
		// pgCache_tabSel names a tab.
		boolean isInSearch = "true".equals(permPageCacheUtil.get("isUserFuncPermTreeSearchMode"));
		String busiRoleTab = permPageCacheUtil.get("pgCache_tabSel");
		if(StringUtils.isNotEmpty(busiRoleTab)){
			isInSearch = "true".equals(permPageCacheUtil.get(busiRoleTab + "_rightTreeIsSearchMode"));
		}
		List<String> needDelNodeIds = new ArrayList<String>(selectedNodes.size());
		Set<String> appNotInCharge = new HashSet<String>(10);
		if(isInSearch){
			handleDataInSearch(selectedNodes, adminChargeApps, needDelNodeIds, appNotInCharge);
		}else{
			for (Map<String, Object> selectNode : selectedNodes) {
				String id = selectNode.get("id").toString();
				if (id.equals("root#FIRST")) {
					continue;
				}
				String parentId = selectNode.get("parentid").toString();
				// Nodes with children go through the range-aware recursionDel; the node itself and
				// its link from the parent are removed only when all its children could be
				// removed.
				if (nodeMap.containsKey(id)) {
					boolean idCanDel = recursionDel(id, this.nodeMap, this.parentMap, adminChargeApps, needDelNodeIds, appNotInCharge);
					if(idCanDel){
						needDelNodeIds.add(id);
					}
					List<String> childSet = nodeMap.get(parentId);
					if (childSet != null && idCanDel) {
						childSet.remove(id);
					}
					continue;
				}else if(id.contains("#permItem")){// 处理权限项节点
					// Reads the app id from entNum|permItemId@appId#permItem: splitting at '@'
					// keeps appId#permItem, and splitting that at '#' keeps appId.
					String appId = id.split("@")[1].split("#")[0];
					if(!adminChargeApps.contains(appId)){
						appNotInCharge.add(appId);
						continue;
					}else{
						needDelNodeIds.add(id);
						parentMap.remove(id);
						List<String> parentChildList = nodeMap.get(parentId);
						if(!CollectionUtils.isEmpty(parentChildList)){
							parentChildList.remove(id);
						}
					}
				}
			}
		}
		// After removal, a tree with nothing checked gets its root unchecked, and a tree whose
		// only checked node is the root is reset to an empty root.
		if (!needDelNodeIds.isEmpty()) {
			for (TreeView userTreeView : userTreeViews) {
				if (userTreeView != null) {
					userTreeView.deleteNodes(needDelNodeIds);
					List<String> checkedNodeIds = userTreeView.getTreeState().getCheckedNodeIds();
					if(checkedNodeIds.isEmpty()){
						userTreeView.uncheckNode("root#FIRST");
					}else if(checkedNodeIds.size() == 1 && "root#FIRST".equals(checkedNodeIds.get(0))){
						TreeNode userTree = createRootNode();
						userTreeView.deleteAllNodes();
						userTreeView.addNode(userTree);
					}
				}
			}
		}
		updateCache();
		return PermFormCommonUtil.getNotInChargeAppMes(!needDelNodeIds.isEmpty(), appNotInCharge,
				ResManager.loadKDString("移除", "UserFuncPermTreeUtil_4", "bos-permission-formplugin", new Object[0]));
	}
	
	/**
	 * 树搜索情况下，仅处理符合管控范围内的业务应用项
	 * 
	 * @param selectedNodes 选中的树节点数据
	 * @param adminChargeApps 当前管理员管控的应用ID集合
	 * @param needDelNodeIds 确定需要删除的树功能权限项ID集合
	 * @param appNotInCharge 当前管理员不在授权管控内的应用ID集合
	 * 
	 */
	private void handleDataInSearch(List<Map<String, Object>> selectedNodes, List<String> adminChargeApps,
			List<String> needDelNodeIds, Set<String> appNotInCharge) {
		// 当前页面权限管理员在搜索情况下，可能受影响的树权限项ID（在管控范围内的）
		Set<String> mayInfluencedNodeIds = new HashSet<String>(selectedNodes.size());
		// 待删除节点的父节点ID
		Set<String> parentNodeIds = new HashSet<String>(selectedNodes.size());
		// Queues in-range entities and items for deletion and drops them from both maps, then
		// prunes parents left without usable children, one level further up when that empties the
		// grandparent. Cloud, app and entity ids whose selection met no out-of-range node are also
		// queued for the UI. Each selected node's parent is recorded because removing the node may
		// empty it.
		for (Map<String, Object> selectNode : selectedNodes) {
			String id = selectNode.get("id").toString();
			String parentNodeId = selectNode.get("parentid").toString();
			if (id.equals("root#FIRST")) {
				continue;
			}
			parentNodeIds.add(parentNodeId);// 待删除节点的父节点可能受影响
			if (id.contains("#cloud")) {// 云
				mayInfluencedNodeIds.add(id);
				continue;
			}
			String appId;
			if (id.contains("#app")) {// 应用
				// App node ids have the form appId#app; other ids carry the app id between '@' and
				// '#'.
				appId = id.split("#")[0];
				mayInfluencedNodeIds.add(id);// 待删除应用节点可能受影响
			} else {// 实体或权限项
				appId = id.split("@")[1].split("#")[0];
				// 实体节点待删除的才可能受影响
				if (id.contains("#entity")) {
					mayInfluencedNodeIds.add(id);
				}
			}
			// 在管控范围内的
			if (adminChargeApps.contains(appId)) {
				if (!id.contains("#app")) {// 属于管控范围内的实体或权限项直接添加到待删除
					needDelNodeIds.add(id);
					// 确定删除的就都移除
					nodeMap.remove(id);
					parentMap.remove(id);
				}
				continue;
			}
			// 不在管控范围内的，记录其应用ID，即为不可操作
			appNotInCharge.add(appId);
			// 根据待删除树权限项，还原搜索条件可能受影响的树权限项
			mayInfluencedNodeIds.remove(id);
			mayInfluencedNodeIds.remove(parentNodeId);
		}
		// 处理受影响的父节点，需要将其直接子项重置
		for (String nodeId : parentNodeIds) {
			// 看当前父节点还有可用的直接子节点
			List<String> childList = nodeMap.get(nodeId);
			if (childList != null && !childList.isEmpty()) {
				Iterator<String> iterator = childList.iterator();
				while (iterator.hasNext()) {
					String childId = iterator.next();
					// A child goes when it is queued for deletion, or when it is a cloud, app or
					// entity left with no children in nodeMap.
					if (needDelNodeIds.contains(childId)
							|| (nodeMap.get(childId) == null && !childId.contains("#permItem"))) {
						iterator.remove();
						parentMap.remove(childId);
					}
				}
				// 当前父节点子项都移除后，移除当前父节点的父子关系
				if (childList.isEmpty()) {
					nodeMap.remove(nodeId);
					String parentNodeId = parentMap.get(nodeId);
					if(null != parentMap){
						parentMap.remove(nodeId);
					}
					// 当前节点也有父可能也需要删除
					if(StringUtils.isNotEmpty(parentNodeId)){
						List<String> parentChildList = nodeMap.get(parentNodeId);
						if(parentChildList != null){
							parentChildList.remove(nodeId);
							if(parentChildList.isEmpty()){
								nodeMap.remove(parentNodeId);
								parentMap.remove(parentNodeId);
							}
						}
					}
				}
			}
		}
		// Remaining candidates, such as emptied cloud and app nodes, are deleted from the UI as
		// well.
		if (!mayInfluencedNodeIds.isEmpty()) {
			needDelNodeIds.addAll(mayInfluencedNodeIds);
		}
	}

	/**
	 * 清空所有树节点
	 * 
	 */
	public void clearAllTreeNode(TreeView... tvs) {
		// Deletes all nodes of each given tree; the elements must not be null.
		if (ArrayUtils.isEmpty(tvs)) {
			return;
		}
		for (TreeView tv : tvs) {
			tv.deleteAllNodes();
		}
	}

	/**
	 * 递归删除树节点（相关应用管控范围内的），返回子节点是否都在管控范围内
	 * 
	 * @param id
	 *            树节点id
	 * @param pNodeMap
	 *            树节点父子关系的映射map
	 * @param pParentMap 树节点子父关系映射map
	 * @param adminChargeApps 当前管理员管控的应用ID集合
	 * @param needDelIds 保存树权限项ID的集合
	 * @param appNotInCharge 保存当前管理员不在授权管控内的应用ID集合
	 * 
	 */
	private boolean recursionDel(String id, Map<String, List<String>> pNodeMap, Map<String, String> pParentMap,
			List<String> adminChargeApps, List<String> needDelIds, Set<String> appNotInCharge) {
		boolean childrenAllInCharge = true;
		List<String> childs = pNodeMap.get(id);
		// A node without a child list has nothing to remove and counts as in range.
		if (childs == null) {
			return true;
		}
		String appId = null;// 当前待删除节点（可能是应用、实体、权限项）所在应用ID
		// Cloud nodes carry no app id, so they are neither checked nor queued themselves; only
		// their children are processed.
		if(id.contains("#app")){
			appId = id.split("#")[0];
		}else if(id.contains("#entity") || id.contains("#permItem")){
			appId = id.split("@")[1].split("#")[0];
		}
		// 当前（子）节点属应用或实体时，判断所在应用是否在当前管理员授权管控范围内
		if(appId != null){
			// An out-of-range app stops the walk for this subtree and leaves it in both maps.
			if(!adminChargeApps.contains(appId)){
				appNotInCharge.add(appId);
				return false;// 当前应用及其实体或权限项都不能操作
			}else{// 所在应用在授权管控范围内时，直接添加到待删除列表并移除父子关系
				needDelIds.add(id);
				// 同时移除父子映射关系，便于后面的删除操作准确
				pNodeMap.remove(id);
				pParentMap.remove(id);
			}
		}
		// Children removed completely leave the list; a child with any out-of-range part stays.
		Iterator<String> iterator = childs.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			boolean allInCharge = recursionDel(key, pNodeMap, pParentMap, adminChargeApps, needDelIds, appNotInCharge);
			if(!allInCharge){
				childrenAllInCharge = false;
			}else{
				iterator.remove();
			}
		}
		// When any child stayed, the shortened list is put back under this id, restoring the entry
		// removed above for in-range nodes.
		if(childrenAllInCharge){
			pNodeMap.remove(id);
			pParentMap.remove(id);
		}else{
			pNodeMap.put(id, childs);
		}
		return childrenAllInCharge;
	}

    /**
     * Removes the subtree under id from both maps depth first, children before the node itself. In
     * the direct-assign scene each removed permission item yields one key per org id,
     * dimId|appId|entNum|permItemId, with the three parts read by
     * PermItemHelper.getAEPFromPermItemNode; org 100 gives 100|appId|entNum|permItemId.
     */
    private void recursionDel(String id, Map<String, List<String>> pNodeMap, Map<String, String> pParentMap, Set<String> treeNeedDelFunPermSet) {
        List<String> childs = pNodeMap.get(id);
        if (childs == null) {
            return;
        }
        for (String key : childs) {
            this.recursionDel(key, pNodeMap, pParentMap, treeNeedDelFunPermSet);
            pNodeMap.remove(key);
            pParentMap.remove(key);

            if(isDirectAssignPermScene() && key.contains("permItem")) {
                List<String> dimIdList = this.getOrgIds();
                Map<String, String> aepMap = PermItemHelper.getAEPFromPermItemNode(key);
                String appId = aepMap.get("appId");
                String entNum = aepMap.get("entNum");
                String permItemId = aepMap.get("permItemId");
                StringBuilder funcPerm = jointAppIdEntNumPermItemId(entNum, appId, permItemId);
                for(String dimId : dimIdList) {
                    treeNeedDelFunPermSet.add(dimId + "|" + funcPerm);
                }
            }
        }
        pNodeMap.remove(id);
        pParentMap.remove(id);
    }

    /**
     * Adds a filter on the comma-separated app.fusertype column from the app number's user types
     * plus the usertype of the user in to_be_assigned_user_id. Each type matches as the whole
     * value or as first, last or middle element: type 2 gives fusertype = '2' or like '2,%' or
     * like '%,2' or like '%,2,%'. Nothing is added when both sources are empty.
     */
    private void appendUserType(StringBuilder sb) {
        String userTypes = AllFuncPermTreeUtil.getUserTypesByAppNum(appNum);
        String userIdStr = permPageCacheUtil.get("to_be_assigned_user_id");
        String toBeAssignUser_Types = "";
        if (StringUtils.isNotEmpty(userIdStr)) {
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(userIdStr), "bos_user", "usertype");
            if (user != null) {
                toBeAssignUser_Types = user.getString("usertype");
            }
        }

        if (StringUtils.isEmpty(userTypes)) {
            userTypes = toBeAssignUser_Types;
        }
        else {
            // When the user has no usertype this leaves a trailing comma; String.split drops the
            // trailing empty element.
            userTypes = userTypes + "," + toBeAssignUser_Types;
        }

        if (StringUtils.isNotEmpty(userTypes)) {
            sb.append(" and (");
            String[] arrUserType = userTypes.split(",");
            for (int i = 0; i < arrUserType.length; i++) {
                String userType = arrUserType[i];
                if (i != 0) {
                    sb.append(" or ");
                }
                sb.append(" app.fusertype = '")                 .append(userType).append("' ")
                    .append(" or app.fusertype like '")          .append(userType).append(",%' ")
                    .append(" or app.fusertype like '%,")        .append(userType).append("' ")
                    .append(" or app.fusertype like '%,")        .append(userType).append(",%' ");
            }
            sb.append(')');
        }
    }

    /**
     * Adds the nodes selected in the all-permission tree to the assigned tree. It works out the
     * app filter, reduces the selection to non-overlapping clouds, apps, entities and items,
     * builds one dataset of every assignable row, filters it per selection kind into the maps
     * through queryDataBySQL, then renders the branches and saves the cache.
     */
    public void addFuncPermNode(String filterAppId) {
        List<String> filterAppIds = new ArrayList<>(8);
        List<String> customFilterAppNums = new ArrayList<>();
        String customFilterAppNumCache = permPageCacheUtil.get("FormShowParam_appNum");
        // FormShowParam_appNum limits the apps to the given numbers, separated by commas; BASE and
        // SCP mean no limit. Numbers that cannot be resolved are logged and skipped.
        if (StringUtils.isNotEmpty(customFilterAppNumCache) && !"BASE".equals(customFilterAppNumCache)
                && !"SCP".equals(customFilterAppNumCache)) {
            if (customFilterAppNumCache.contains(",")) {
                customFilterAppNums = Arrays.asList(customFilterAppNumCache.split(","));
                if (!CollectionUtils.isEmpty(customFilterAppNums)) {
                    for (String customFilterAppNum : customFilterAppNums) {
                        if (StringUtils.isEmpty(customFilterAppNum)) {
                            continue;
                        }
                        customFilterAppNum = customFilterAppNum.trim();
                        try {
                            filterAppIds.add(AppHelper.getMetaAppInfo(customFilterAppNum).getId());
                        } catch (Exception e) {
                            logger.warn(e);
                        }
                    }
                }
            }
            else {
                try {
                    filterAppIds.add(AppHelper.getMetaAppInfo(customFilterAppNumCache).getId());
                } catch (Exception e) {
                    logger.warn(e);
                }
            }
        }

        List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
        String allUserAppIdSqlStr = PermCommonUtil.getInSqlExprByStrParam(allUserAppIds);
        // When an admin range is cached, system apps leave it unless system authority is on;
        // explicit filters are then intersected with the range, otherwise the range itself becomes
        // the filter. Example: filters [A, B] and range [B, C] give [B].
        String filterAppIdRangeCache = permPageCacheUtil.get("pageCache_adminChargeApp");
        if (StringUtils.isNotEmpty(filterAppIdRangeCache)) {
            List<String> adminChargeAppIds = (List<String>) SerializationUtils.fromJsonString(filterAppIdRangeCache, List.class);
            boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
            if (!enableSysAuthority && adminChargeAppIds != null && !adminChargeAppIds.isEmpty()) {
                adminChargeAppIds.removeAll(AdminSchemeHelper.queryAllSysApp(false, false, true));
            }
            if (StringUtils.isNotEmpty(filterAppId)) {
                filterAppIds.add(filterAppId);
            }
            if (!CollectionUtils.isEmpty(filterAppIds)) {
                filterAppIds.retainAll(adminChargeAppIds);
            }
            else {
                filterAppIds.addAll(adminChargeAppIds);
            }
        }

        // Each selected entry holds id, parentid and text; the root is skipped below.
        List<Map<String, Object>> selectedNodes = allFuncPermTreeView.getTreeState().getSelectedNodes();
        Map<String, String> appInfos = new HashMap<>();
        Map<String, String> entityInfos = new HashMap<>();
        Map<String, String> permItemInfos = new HashMap<>();
        List<String> cloudIds = new ArrayList<>();
        List<String> appIds = new ArrayList<>();
        List<String> entityKeys = new ArrayList<>();
        List<String> funcPermIds = new ArrayList<>();
        String nodeType = null;
        for (Map<String, Object> selectNode : selectedNodes) {
            String id = selectNode.get("id").toString();
            String parentId = selectNode.get("parentid").toString();
            if (id.equals("root#FIRST")) {
                continue;
            }
            // The node kind is the text from the first '#', such as #cloud or #entity.
            nodeType = id.substring(id.indexOf('#'));
            if (nodeType.equals("#cloud")) {
                String cloudId = id.substring(0, id.indexOf('#'));
                cloudIds.add(cloudId);
            }
            else if (nodeType.equals("#app")) {
                appInfos.put(id, parentId);
            }
            else if (nodeType.equals("#entity")) {
                entityInfos.put(id, parentId);
            }
            else if (nodeType.equals("#permItem")) {
                permItemInfos.put(id, parentId);
            }
        }

        String isSearchMode = permPageCacheUtil.get("isSearchMode");
        // An empty isSearchMode means the all-permission tree shows its full hierarchy.
        if (StringUtils.isEmpty(isSearchMode)) {
            // a selected parent already covers its selected children
            Iterator<Map.Entry<String, String>> iter = permItemInfos.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String nodeId = entry.getKey();
                String parentId = entry.getValue();
                nodeId.substring(nodeId.indexOf('@') + 1, nodeId.indexOf('#'));
                // The key is the node id up to '#', entNum|permItemId@appId, the form
                // addPermItemNodeDataToCache parses.
                String funcPermId = nodeId.substring(0, nodeId.indexOf('#'));
                // Example: entity E and one of its items both selected keep only E, which already
                // brings all its items.
                if (entityInfos.containsKey(parentId)) {
                    iter.remove();
                    continue;
                }
                funcPermIds.add(funcPermId);
            }
            Iterator<Map.Entry<String, String>> iter1 = entityInfos.entrySet().iterator();
            while (iter1.hasNext()) {
                Map.Entry<String, String> entry = iter1.next();
                String nodeId = entry.getKey();
                String parentId = entry.getValue();
                // Entity key entId|entNum@appId, parsed by addEntNodeDataToCache.
                String entityKey = nodeId.substring(0, nodeId.indexOf('#'));
                if (appInfos.containsKey(parentId)) {
                    iter1.remove();
                    continue;
                }
                entityKeys.add(entityKey);
            }
            Iterator<Map.Entry<String, String>> iter2 = appInfos.entrySet().iterator();
            while (iter2.hasNext()) {
                Map.Entry<String, String> entry = iter2.next();
                String nodeId = entry.getKey();
                String parentId = entry.getValue();
                // An app is dropped when its cloud id, the part of the parent id before '#', is
                // among the selected clouds.
                String cloudId = parentId.substring(0, parentId.indexOf('#'));
                String appId = nodeId.substring(0, nodeId.indexOf('#'));
                if (cloudIds.contains(cloudId)) {
                    iter2.remove();
                    continue;
                }
                appIds.add(appId);
            }
        }
        else {
            // in search mode the selected children replace their parents
            Iterator<Map.Entry<String, String>> iter = appInfos.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String nodeId = entry.getKey();
                String parentId = entry.getValue();
                String cloudId = parentId.substring(0, parentId.indexOf('#'));
                String appId = nodeId.substring(0, nodeId.indexOf('#'));
                appIds.add(appId);
                // Example: app A and its cloud C both selected: C leaves cloudIds, so only A's
                // branch is added.
                if (cloudIds.contains(cloudId)) {
                    cloudIds.remove(cloudId);
                }
            }
            Iterator<Map.Entry<String, String>> iter1 = entityInfos.entrySet().iterator();
            while (iter1.hasNext()) {
                Map.Entry<String, String> entry = iter1.next();
                String nodeId = entry.getKey();
                String parentId = entry.getValue();
                String appId = parentId.substring(0, parentId.indexOf('#'));
                String entityKey = nodeId.substring(0, nodeId.indexOf('#'));
                entityKeys.add(entityKey);
                if (appIds.contains(appId)) {
                    appIds.remove(appId);
                }
            }
            Iterator<Map.Entry<String, String>> iter2 = permItemInfos.entrySet().iterator();
            while (iter2.hasNext()) {
                Map.Entry<String, String> entry = iter2.next();
                String nodeId = entry.getKey();
                String parentId = entry.getValue();
                String entityKey = parentId.substring(0, parentId.indexOf('#'));
                parentId.substring(parentId.indexOf('@') + 1, parentId.indexOf('#'));
                String funcPermId = nodeId.substring(0, nodeId.indexOf('#'));
                funcPermIds.add(funcPermId);
                if (entityKeys.contains(entityKey)) {
                    entityKeys.remove(entityKey);
                }
            }
        }

        // The language name selects localized cloud and item names in the queries below.
        String langStr = RequestContext.get().getLang().name();
        String algoKeyPrefix = this.getClass().getName() + ".addFuncPermNode.";
        DataSet appIdEntIdDS = null;
        DataSet appIdEntIdOnlyAllUserAppDS = null;
        DataSet appIdEntIdNoAllUserAppDS = null;
        DataSet entNumPublishAppIdDS = null;
        DataSet entNumPubAppIdOnlyAllUserAppDS = null;
        DataSet entNumPubAppIdNoAllUserAppDS = null;
        DataSet entityDesignDS = null;
        DataSet entIdPubAppIdOnlyAllUserAppDS = null;
        DataSet entIdPubAppIdNoAllUserAppDS = null;
        DataSet allUserAppIdEntIdDS = null;
        DataSet allUserAppIdEntNumDS = null;
        DataSet appEntDS = null;
        DataSet funcPermDS = null;
        DataSet appEntPermItemDS = null;
        DataSet entDS = null;
        DataSet appEntPermItemDS2 = null;
        DataSet cloudDS = null;
        DataSet appDS = null;
        DataSet cloudAppDS = null;
        DataSet finalDS = null;
        DataSet copyDS = null;
        try {
            // App-to-entity pairs come from two sources, each split by whether the app is an
            // all-user app; copy() lets the same rows feed both filters.
            appIdEntIdDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta,
                    "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");
            appIdEntIdOnlyAllUserAppDS = appIdEntIdDS.copy().filter("burf_appid in (" + allUserAppIdSqlStr + ")");
            appIdEntIdNoAllUserAppDS = appIdEntIdDS.filter("burf_appid not in ( " + allUserAppIdSqlStr + ")");
            entNumPublishAppIdDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission,
                    "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");
            entNumPubAppIdOnlyAllUserAppDS = entNumPublishAppIdDS.copy()
                    .filter("entapp_appid in (" + allUserAppIdSqlStr + ")");
            entNumPubAppIdNoAllUserAppDS = entNumPublishAppIdDS.filter("entapp_appid not in (" + allUserAppIdSqlStr + ")");
            allUserAppIdEntNumDS = DB.queryDataSet(algoKeyPrefix + "allUserAppEntDS", DBRoute.permission,
                    "SELECT fappid entapp_appid, fentitynum entapp_entnum FROM t_perm_alluserappent");
            entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta,
                    "select fid ent_id, fnumber ent_num from t_meta_entitydesign ");
            // For all-user apps only entities registered in t_perm_alluserappent are kept, matched
            // by entity id, and for published pairs also by app.
            allUserAppIdEntIdDS = allUserAppIdEntNumDS.join(entityDesignDS.copy()).on("entapp_entnum", "ent_num")
                    .select(new String[] {"entapp_appid", "ent_id"}).finish();
            appIdEntIdOnlyAllUserAppDS = appIdEntIdOnlyAllUserAppDS.join(allUserAppIdEntIdDS.copy())
                    .on("burf_formid", "ent_id").select(new String[] {"burf_appid", "ent_id"}).finish();
            entIdPubAppIdOnlyAllUserAppDS = entNumPubAppIdOnlyAllUserAppDS.join(entityDesignDS.copy())
                    .on("entapp_entnum", "ent_num").select(new String[] {"entapp_appid", "ent_id"}).finish();
            entIdPubAppIdNoAllUserAppDS = entNumPubAppIdNoAllUserAppDS.join(entityDesignDS)
                    .on("entapp_entnum", "ent_num").select(new String[] {"entapp_appid", "ent_id"}).finish();
            entIdPubAppIdOnlyAllUserAppDS = entIdPubAppIdOnlyAllUserAppDS.join(allUserAppIdEntIdDS)
                    .on("ent_id", "ent_id").on("entapp_appid", "entapp_appid")
                    .select(new String[] {"entapp_appid", "ent_id"}).finish();
            // The union keeps the column names of its first dataset, burf_appid and burf_formid,
            // which the next join uses.
            appEntDS = appIdEntIdNoAllUserAppDS.union(entIdPubAppIdNoAllUserAppDS).union(appIdEntIdOnlyAllUserAppDS)
                    .union(entIdPubAppIdOnlyAllUserAppDS);

            // One row per entity function permission with its item number, id and name in the
            // current language; the left join keeps items that have no name in that language.
            StringBuilder funcPermSql = new StringBuilder()
                    .append("select funcperm.FDENTITYTYPEID funcperm_entid, funcperm.fid funcperm_id, ")
                    .append(" permitem.fnumber permitem_num, permitem.fid permiteml_id, permiteml.FNAME permiteml_name ")
                    .append(" from t_perm_functionperm funcperm ")
                    .append(" INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ")
                    .append(" LEFT JOIN t_perm_permitem_l permiteml on (permiteml.FID = permitem.FID and permiteml.FLOCALEID = ?) ");
            funcPermDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission, funcPermSql.toString(),
                    new Object[] {langStr}).distinct();
            appEntPermItemDS = appEntDS.join(funcPermDS).on("burf_formid", "funcperm_entid")
                    .select(new String[] {"burf_appid"},
                            new String[] {"funcperm_entid", "permitem_num", "permiteml_id", "permiteml_name"}).finish();

            // Non-template entities except report query list models. DBDATA 0 marks rows that are
            // not stored assignments, so queryDataBySQL applies the entity control check to them.
            StringBuilder sbEntSql = new StringBuilder()
                    .append("select entd.FID entd_id, entd.fnumber entd_num, 0 as DBDATA ")
                    .append(" from t_meta_entitydesign entd ").append(" where entd.FISTEMPLATE = '0' ")
                    .append(" and fmodeltype <> 'ReportQueryListModel' ");
            // Where PermCommonUtil.isCosmicUser holds for the current user, entities from
            // getAdminPermExcludedEntities are left out; the trailing comma is cut from the quoted
            // list.
            if (PermCommonUtil.isCosmicUser(RequestContext.get().getCurrUserId())) {
                List<String> formnums = PermCommonUtil.getAdminPermExcludedEntities();
                if (!formnums.isEmpty()) {
                    StringBuilder sbStrFornum = new StringBuilder();
                    for (String formnum : formnums) {
                        sbStrFornum.append('\'').append(formnum).append("',");
                    }
                    String strFornum = sbStrFornum.substring(0, sbStrFornum.length() - 1);
                    sbEntSql.append(" and entd.fnumber not in (").append(strFornum).append(") ");
                }
            }
            entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, sbEntSql.toString(), null);
            appEntPermItemDS2 = appEntPermItemDS.join(entDS).on("funcperm_entid", "entd_id")
                    .select(new String[] {"burf_appid", "permitem_num", "permiteml_id", "permiteml_name"},
                            new String[] {"entd_num", "entd_id", "DBDATA"}).finish();

            // where 1=1 lets appendCloudFilter add every condition with a leading and.
            StringBuilder sbCloudSql = new StringBuilder()
                    .append("select cloud.fid cloudl_id, cloudl.fname cloudl_name, cloud.fnumber cloudnum ")
                    .append(" from t_meta_bizcloud cloud                        ")
                    .append(" LEFT JOIN t_meta_bizcloud_l cloudl ON (cloud.fid = cloudl.fid and cloudl.FLOCALEID = ?) ")
                    .append(" where 1=1 ");
            this.appendCloudFilter(sbCloudSql);
            cloudDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sbCloudSql.toString(),
                    new Object[] {langStr});
            // Apps limited by blacklists, the filter list and user types; see getAppDS.
            appDS = this.getAppDS(filterAppIds, algoKeyPrefix);
            cloudAppDS = cloudDS.join(appDS).on("cloudl_id", "app_cloudid")
                    .select(new String[] {"cloudl_id", "cloudl_name"},
                            new String[] {"app_id", "app_num", "app_industry", "app_deploy"}).finish();
            // The order by cloud, app, entity and item is what queryDataBySQL needs to group rows.
            finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
                    .select(new String[] {"permitem_num", "permiteml_id", "permiteml_name", "entd_num", "entd_id", "DBDATA"},
                            new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "app_deploy"})
                    .finish().orderBy(new String[] {"cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num"});
            finalDS = this.addGrayInfoToDS(finalDS);

            // each consumer that used the copy needs a fresh one
            copyDS = finalDS.copy();
            boolean addCloudFlag = this.addCloudNodeDataToCache(cloudIds, copyDS);
            if (addCloudFlag) {
                copyDS = finalDS.copy();
            }
            boolean addAppFlag = this.addAppNodeDataToCache(appIds, copyDS);
            if (addAppFlag) {
                copyDS = finalDS.copy();
            }
            boolean addEntFlag = this.addEntNodeDataToCache(entityKeys, copyDS);
            if (!addEntFlag) {
                copyDS.close();
            }
            boolean addPermItemFlag = this.addPermItemNodeDataToCache(funcPermIds, finalDS);
            if (!addPermItemFlag) {
                finalDS.close();
            }

            // Prefixes each collected key with every org id, e.g. org 100 and A|bd_a|p1 give
            // 100|A|bd_a|p1, skips keys already cached, and throws a KDBizException with resource
            // key UserFuncPermTreeUtil_1 once the set exceeds AssignPermConst.MAXCOUNT_ASSIGNPERM.
            if (null != funcPermSet && !funcPermSet.isEmpty()) {
                Set<String> treeCachedFuncPermSet = this.getTreeCachedFuncPermSet(permPageCacheUtil);
                StringBuilder sb = null;
                for (String funcPerm : funcPermSet) {
                    for (String orgId : orgIds) {
                        sb = new StringBuilder().append(orgId).append("|").append(funcPerm);
                        if (treeCachedFuncPermSet.contains(sb.toString())) {
                            continue;
                        }
                        treeCachedFuncPermSet.add(sb.toString());
                        // too many entries in the tree cache
                        if (AssignPermConst.MAXCOUNT_ASSIGNPERM < treeCachedFuncPermSet.size()) {
                            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u88ab\u6388\u6743\u7528\u6237\u5206\u914d\u4e86\u592a\u591a\u6743\u9650\u6570\u636e\uff0c\u4f1a\u6709\u8f83\u5dee\u6027\u80fd\u4f53\u9a8c\uff0c\u5efa\u8bae\u5220\u53bb\u6b64\u5904\u5206\u914d\uff0c\u6362\u7528\u89d2\u8272\u6388\u6743\u6216\u5168\u529f\u80fd\u7528\u6237\u3002",
                                    "UserFuncPermTreeUtil_1", "bos-permission-formplugin", new Object[0]));
                        }
                    }
                }
                this.setTreeCachedFuncPermSet(permPageCacheUtil, treeCachedFuncPermSet);
            }
            // Renders the selected branches, unchecks both roots and writes the maps to the page
            // cache.
            this.addRightTreeNode();
            allFuncPermTreeView.uncheckNode("root#FIRST");
            funcPermTreeView.uncheckNode("root#FIRST");
            this.updateCache();
        } finally {
            // Datasets are closed here even when a step throws.
            PermCommonUtil.closeDataSet(new DataSet[] {entityDesignDS, appEntDS, funcPermDS, appEntPermItemDS, entDS,
                    appEntPermItemDS2, cloudAppDS, finalDS, copyDS});
        }
    }


    /**
     * Returns deployed apps (fdeploystatus 2) that pass the blacklist and app filters and whose
     * mapped id in AppHelper.getExtAppAndOrgnlAppRel is among the runtime apps matching the user
     * types. Apps with no entry in that relation are skipped. The result is rebuilt in memory with
     * five fixed columns.
     */
    private DataSet getAppDS(List<String> filterAppIds, String algoKeyPrefix) {
        Set<String> matchUserTypeAppIds = getMatchUserTypeAppIds();
        StringBuilder sbAppSql = new StringBuilder();
        sbAppSql.append("select app.FID app_id, app.fnumber app_num, app.findustry app_industry, app.FDEPLOYSTATUS app_deploy, app.fbizcloudid app_cloudid ")
                .append(" from t_meta_bizapp app ").append(" WHERE ").append(" app.fdeploystatus = '2' ");
        appendAppFilter(sbAppSql, filterAppIds);
        // 获取extAppId和原始AppId的映射关系
        Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();
        Algo algo = Algo.create("UserFuncPermTreeUtil.getAppDS");
        List<Field> permFields = new ArrayList<>(2);
        permFields.add(new Field("app_id", DataType.StringType));
        permFields.add(new Field("app_num", DataType.StringType));
        permFields.add(new Field("app_industry", DataType.LongType));
        permFields.add(new Field("app_deploy", DataType.StringType));
        permFields.add(new Field("app_cloudid", DataType.StringType));
        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[]{}));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        try (DataSet appDS = DB.queryDataSet(algoKeyPrefix + "AppDS", DBRoute.meta, sbAppSql.toString(), null)) {
            while (appDS.hasNext()) {
                Row row = appDS.next();
                String appId = row.getString("app_id");
                if (StringUtils.isEmpty(appId)) {
                    continue;
                }
                String appNum = row.getString("app_num");
                Long appIndustry = row.getLong("app_industry");
                String appDeploy = row.getString("app_deploy");
                String cloudId = row.getString("app_cloudid");
                String orgnlAppId = extAppAndOrgnlAppRel.get(appId);
                if (StringUtils.isEmpty(orgnlAppId)) {
                    continue;
                }
                if (!matchUserTypeAppIds.contains(orgnlAppId)) {
                    continue;
                }
                builder.append(new Object[]{appId, appNum, appIndustry, appDeploy, cloudId});
            }
        }
        return builder.build();
    }

    /**
     * Ids of deployed runtime apps whose fusertype matches the types from appendUserType; empty
     * ids are skipped.
     */
    private Set<String> getMatchUserTypeAppIds() {
        StringBuilder sbAppRuntimeSql = new StringBuilder();
        sbAppRuntimeSql.append("select app.fid app_id ")
                .append(" from t_meta_appruntime app where app.fdeploystatus = '2' ");
        appendUserType(sbAppRuntimeSql);
        String algoKeyPrefix = this.getClass().getName();
        Set<String> matchUserTypeAppIds = new HashSet<>(8);
        try (DataSet appRuntimeDS = DB.queryDataSet(algoKeyPrefix + "getMatchUserTypeAppIds", DBRoute.meta, sbAppRuntimeSql.toString(), null)) {
            while (appRuntimeDS.hasNext()) {
                Row row = appRuntimeDS.next();
                String matchAppId = row.getString("app_id");
                if (StringUtils.isEmpty(matchAppId)) {
                    continue;
                }
                matchUserTypeAppIds.add(matchAppId);
            }
        }
        return matchUserTypeAppIds;
    }

    /**
     * Appends gray rows built with the same row meta and sorts again, so the combined rows keep
     * the cloud, app, entity, item order; without gray rows the dataset is returned unchanged.
     */
    private DataSet addGrayInfoToDS(DataSet finalDS) {
        // 添加灰色信息
        DataSet grayDataSet = getGrayInfoDataSet(finalDS);
        if (grayDataSet == null) {
            return finalDS;
        }
        finalDS = finalDS.union(grayDataSet).orderBy(new String[]{"cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num"});
        return finalDS;
    }

    /**
     * Keeps rows of the selected clouds and loads them into the maps; returns false, leaving ds
     * untouched, when no cloud is selected. Example: [c1, c2] gives cloudl_id IN ('c1','c2').
     */
    private boolean addCloudNodeDataToCache(List<String> cloudIds, DataSet ds) {
        if (CollectionUtils.isEmpty(cloudIds)) {
            return false;
        }
        StringBuilder sbWhereExpr = new StringBuilder();
        sbWhereExpr.append(" cloudl_id IN (");
        for (int i = 0; i < cloudIds.size(); i++) {
            String id = cloudIds.get(i);
            sbWhereExpr.append('\'').append(id).append('\'');
            if (i != cloudIds.size() - 1) {
                sbWhereExpr.append(',');
            }
        }
        sbWhereExpr.append(')');
        ds = ds.where(sbWhereExpr.toString());
        ds = ds.orderBy(new String[]{"cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num"});
        queryDataBySQL(ds, true, false);
        return true;
    }

    /**
     * Each key entNum|permItemId@appId becomes a condition on entity number, item id and app,
     * where the app is either the deployed app itself or one of its extension apps; conditions are
     * joined with OR. Example: bd_a|p1@A with extension E gives (entd_num = 'bd_a' AND
     * permiteml_id = 'p1' AND ((app_id = 'A' AND app_deploy = '2') OR app_id in ('E'))). Returns
     * false for an empty list.
     */
    private boolean addPermItemNodeDataToCache(List<String> funcPermIds, DataSet ds) {
        if (CollectionUtils.isEmpty(funcPermIds)) {
            return false;
        }
        StringBuilder sbWhereExpr = new StringBuilder();
        Map<String, List<String>> tempMap = new HashMap<>(8);
        for (int i = 0; i < funcPermIds.size(); i++) {
            String id = funcPermIds.get(i);
            String entityNum = id.substring(0, id.indexOf('|'));
            String permitemId = id.substring(id.indexOf('|') + 1, id.indexOf('@'));
            String appId = id.substring(id.indexOf('@') + 1);
            // Extension ids are fetched once per app within this call.
            List<String> extAppIds = tempMap.get(appId);
            if (extAppIds == null) {
                extAppIds = PermFormCommonUtil.getAllExtAppId(appId);
                tempMap.put(appId, extAppIds);
            }
            sbWhereExpr
                    .append(" (")
                    .append("entd_num")
                    .append(" = '")
                    .append(entityNum)
                    .append("'")
                    .append(" AND ")
                    .append("permiteml_id")
                    .append(" = '")
                    .append(permitemId)
                    .append('\'')
                    .append(" AND ")
                    .append("((")
                    .append("app_id").append(" = '")
                    .append(appId)
                    .append('\'')
                    .append(" AND ")
                    .append("app_deploy").append(" = '2'")
                    .append(" ")
                    .append(")")
                    .append(" ");
            if (extAppIds.size() > 0) {
                sbWhereExpr.append(" OR ").append("app_id").append(" in (");
                for (int j = 0; j < extAppIds.size(); j++) {
                    String extAppId = extAppIds.get(j);
                    sbWhereExpr.append('\'').append(extAppId).append('\'');
                    if (j != extAppIds.size() - 1) {
                        sbWhereExpr.append(',');
                    }
                }
                sbWhereExpr.append(')');
            }
            sbWhereExpr.append("))")
                    .append(" ");
            if (i != funcPermIds.size() - 1) {
                sbWhereExpr.append(" OR ");
            }
        }
        String sbWhereExprStr = sbWhereExpr.toString();
        if (StringUtils.isNotEmpty(sbWhereExprStr)) {
            ds = ds.where(sbWhereExpr.toString());
        }
        ds = ds.orderBy(new String[]{"cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num"});
        // 查询结果放入缓存
        queryDataBySQL(ds, true, false);
        return true;
    }

    /**
     * Keeps rows of the selected apps and their extension apps; returns false when no app is
     * selected. Example: app A with extensions E1 and E2 gives app_id IN ('A','E1','E2').
     */
    private boolean addAppNodeDataToCache(List<String> appIds, DataSet ds) {
        if (CollectionUtils.isEmpty(appIds)) {
            return false;
        }
        StringBuilder sbWhereExpr = new StringBuilder();
        Map<String, List<String>> allExtAppIdMap = PermFormCommonUtil.getAllExtAppIds(appIds);
        sbWhereExpr.append(" app_id IN (");
        List<String> finalFilterAppIds = new ArrayList<>();
        finalFilterAppIds.addAll(appIds);
        if (allExtAppIdMap != null && !allExtAppIdMap.isEmpty()) {
            for (int i = 0; i < appIds.size(); i++) {
                List<String> extAppIds = allExtAppIdMap.get(appIds.get(i));
                if (extAppIds == null || extAppIds.isEmpty()) {
                    continue;
                }
                finalFilterAppIds.addAll(extAppIds);
            }
        }
        for (int i = 0; i < finalFilterAppIds.size(); i++) {
            String id = finalFilterAppIds.get(i);
            sbWhereExpr.append('\'').append(id).append('\'');

            if (i != finalFilterAppIds.size() - 1) {
                sbWhereExpr.append(',');
            }
        }
        sbWhereExpr.append(')');
        ds = ds.where(sbWhereExpr.toString());

        ds = ds.orderBy(new String[]{"cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num"});
        // 查询结果放入缓存
        queryDataBySQL(ds, true, false);
        return true;
    }

    //支持批量为多个组织加权限的缓存
    public void batchAddOrgsPermCache(final Long userId, final Set<String> hasLoadedOrgIds, final String pageId) {
        // Loads and merges the trees of several orgs in parallel; with one org or none it returns
        // at once. The orgs are split into groups, each handled on the pool by
        // wrapDirectPerTreeAfterFirst. The latch is counted down in finally, so the wait ends even
        // when a task fails, and Future.get then rethrows that failure, which becomes a
        // KDBizException.
        if (orgIds.size() <= 1)
            return;
        // The children and parents gathered by this instance's own load are merged into every
        // other org's cached tree.
        final Map<String, List<String>> batchAddNodeMap = this.getAddNodeMap();
        final Map<String, String> batchAddParentMap = this.getAddParentMap();
        final Map<String, String> ifControlMap = this.getIfSkipMap();
        try {
            int n = SqlUtil.getBatchCount(2, orgIds.size());
            CountDownLatch countDownLatch = new CountDownLatch(n);
            // SqlUtil.getBatchCount sets the group count n, and ListUtil.averageAssign splits the
            // org ids into n lists.
            List<List<String>> listAvg = ListUtil.averageAssign(orgIds, n);

            List<Future<Integer>> futureList = new LinkedList<>();
            for (int i = 0; i < listAvg.size(); i++) {
                final int finalI = i;
                futureList.add(pool.submit(new Callable<Integer>() {
                    @Override
                    public Integer call() throws Exception {
                        List<String> orgIdBat = listAvg.get(finalI);
                        try {
                            Map<String, Object> paraMap = new HashMap<>(16);
                            paraMap.put("orgIdBat", orgIdBat);
                            paraMap.put("batchAddNodeMap", batchAddNodeMap);
                            paraMap.put("batchAddParentMap", batchAddParentMap);
                            paraMap.put("hasLoadedOrgIds", hasLoadedOrgIds);
                            paraMap.put("appNum", appNum);
                            paraMap.put("userId", userId);
                            paraMap.put("pageId", pageId);
                            paraMap.put("ifControlMap", ifControlMap);
                            paraMap.put("isLoadRightTreeOp", true);
                            wrapDirectPerTreeAfterFirst(paraMap);
                        } catch (Exception e) {
                            String orgIdBatStr = JSON.toJSONString(orgIdBat);
                            logger.warn("wrapDirectPerTreeAfterFirst error, orgIdBat:{}", orgIdBatStr, e);
                            throw new KDBizException("[" + orgIdBatStr + "] " + "business deal faild.");
                        } finally {
                            if (null != countDownLatch)
                                countDownLatch.countDown();
                        }
                        return 1;
                    }
                }));
            }
            countDownLatch.await();
            for (Future<Integer> future : futureList) {
                future.get();
            }
        } catch (Exception e) {
            logger.warn("wrapDirectPerTreeAfterFirst countDownLatch error.", e);
            throw new KDBizException(ConstantsHelper.getPartOk());
        }
    }

    /**
     * For each org in the group, loads its permissions into its own cached tree unless already
     * loaded, then merges the shared additions into that tree. Loading holds a lock per user and
     * page, so one load runs at a time for that pair; merging holds a lock per org.
     */
    private void wrapDirectPerTreeAfterFirst(Map<String, Object> paraMap) {
        List<String> orgIds = (List<String>) paraMap.get("orgIdBat");
        Map<String, List<String>> batchAddNodeMap = (Map<String, List<String>>) paraMap.get("batchAddNodeMap");
        Map<String, String> batchAddParentMap = (Map<String, String>) paraMap.get("batchAddParentMap");
        Set<String> hasLoadedOrgIds = (Set<String>) paraMap.get("hasLoadedOrgIds");
        String appNum = (String) paraMap.get("appNum");
        Long userId = (Long) paraMap.get("userId");
        String pageId = (String) paraMap.get("pageId");
        Map<String, String> ifControlMap = (Map<String, String>) paraMap.get("ifControlMap");
        boolean isLoadRightTreeOp = (boolean) paraMap.get("isLoadRightTreeOp");
        String lockKey = "bas/permissinon/UserFuncPermTreeUtil/wrapDirectPerTreeAfterFirst/" + userId + "/" + pageId;
        for (int i = 0; i < orgIds.size(); i++) {
            String strCurOrgId = orgIds.get(i);
            if (!hasLoadedOrgIds.contains(strCurOrgId)) {
                Map<String, Object> treeParaMap = new HashMap<>(16);
                treeParaMap.put("allFuncPermTreeView", allFuncPermTreeView);
                treeParaMap.put("userTreeViews", userTreeViews);
                treeParaMap.put("pIds", Collections.singleton(strCurOrgId));
                treeParaMap.put("pAppNum", appNum);
                treeParaMap.put("pDimension", dimension);
                // curorgId -1 sets the new instance's org text to -1, which queryNode treats as no
                // org.
                treeParaMap.put("curorgId", -1L);
                treeParaMap.put("pEnable", true);
                treeParaMap.put("customParam", null);

                Map<String, Object> loadUPFromDBMap = new HashMap<>(8);
                loadUPFromDBMap.put("userId", userId);
                loadUPFromDBMap.put("orgId", Long.valueOf(strCurOrgId));
                // Batch mode makes the load fill and save the maps without rendering any tree.
                loadUPFromDBMap.put("ifBatchMode", true);
                loadUPFromDBMap.put("ifControlMap", ifControlMap);

                loadUPFromDBMap.put("isLoadRightTreeOp", isLoadRightTreeOp);

                DLock lock = DLock.create(lockKey);
                lock.lock();
                try {
                    new UserFuncPermTreeUtil(treeParaMap).loadUserPermFromDB(loadUPFromDBMap);
                    // 最后再更新hasLoadedOrgIds
                    hasLoadedOrgIds.add(strCurOrgId);
                } finally {
                    lock.unlock();
                }
            }

            DLock lockOfOrg = DLock.create(lockKey + "/" + strCurOrgId);
            lockOfOrg.lock();

            try {
                String curNodeMapPgKey = "nodeMap$" + strCurOrgId;
                String curParentMapPgKey = "parentMap$" + strCurOrgId;

                Map<String, List<String>> curNodeMap = getTreeCacheNodeMap(permPageCacheUtil, curNodeMapPgKey, null);

                Map<String, String> curParentMap = getTreeCacheParentMap(permPageCacheUtil, curParentMapPgKey, null);
                // 在这里需要去重之前的数据
                Map<String, Set<String>> curNodeSetMap = new HashMap<>(8);
                for (Map.Entry<String, List<String>> entry : batchAddNodeMap.entrySet()) {
                    String key = entry.getKey();
                    curNodeSetMap.computeIfAbsent(key, k -> new HashSet<>(8)).addAll(entry.getValue());
                }
                for (Map.Entry<String, List<String>> entry : curNodeMap.entrySet()) {
                    String key = entry.getKey();
                    curNodeSetMap.computeIfAbsent(key, k -> new HashSet<>(8)).addAll(entry.getValue());
                }
                curParentMap.putAll(batchAddParentMap);

                // Writes the merged maps straight to the org's keys while the per-org lock is
                // held, so concurrent merges for one org run one after another.
                permPageCacheUtil.putBigObject(curNodeMapPgKey, SerializationUtils.toJsonString(curNodeSetMap));
                permPageCacheUtil.putBigObject(curParentMapPgKey, SerializationUtils.toJsonString(curParentMap));
            } finally {
                lockOfOrg.unlock();
            }
        }
    }

    /**
     * Each key entId|entNum@appId is grouped by app. Per app, entities with no number or in the
     * run-mode or standard blacklist are dropped, and the rest form ( app_id in (extensions and
     * the app) AND entd_id in (...) ), joined with OR. Example: app A with extension E and
     * entities e1, e2 gives ( app_id in ('E','A') AND entd_id in( 'e1','e2' )).
     */
    private boolean addEntNodeDataToCache(List<String> entityKeys, DataSet ds) {
        if (CollectionUtils.isEmpty(entityKeys)) {
            return false;
        }
        Map<String, List<String>> orgnlAppExtAppMap = new HashMap<>();
        Map<String, List<String>> appEntMap = new HashMap<>();
        Map<String, String> entIdAndEntNumMap = new HashMap<>(entityKeys.size());
        for (String entityKey : entityKeys) {
            String entityId = entityKey.substring(0, entityKey.indexOf('|'));
            String entityNum = entityKey.substring(entityKey.indexOf('|') + 1, entityKey.indexOf('@'));
            String appId = entityKey.substring(entityKey.indexOf('@') + 1);
            entIdAndEntNumMap.put(entityId, entityNum);
            appEntMap.computeIfAbsent(appId, k -> new ArrayList<>()).add(entityId);
        }
        StringBuilder sbWhereExpr = new StringBuilder();
        int index = 0;
        List<String> runtimeEntBlackList = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : appEntMap.entrySet()) {
            String appId = entry.getKey();
            List<String> stdEntBlackList = PermFormCommonUtil.getFormNumsByAppFromStdBlackList(appId);
            List<String> extAppIds = orgnlAppExtAppMap.get(appId);
            if (extAppIds == null) {
                extAppIds = PermFormCommonUtil.getAllExtAppId(appId);
                orgnlAppExtAppMap.put(appId, extAppIds);
            }
            // The app itself joins its extension ids in the app_id list.
            extAppIds.add(appId);

            // The run-mode blacklist accumulates across the apps handled so far in this call.
            runtimeEntBlackList.addAll(PermFormCommonUtil.getEntNumByAppFromRunModeBlackList(appId));

            List<String> entityIds = entry.getValue();
            // remove操作需要放在sbWhereExpr.append之前
            for (Iterator<String> iterator = entityIds.iterator(); iterator.hasNext();) {
                String entityId = iterator.next();
                String entNum = entIdAndEntNumMap.get(entityId);
                if (StringUtils.isEmpty(entNum)) {
                    iterator.remove();
                } else if (runtimeEntBlackList.contains(entNum)) {
                    iterator.remove();
                } else if (stdEntBlackList.contains(entNum)) {
                    iterator.remove();
                }
            }
            int subIndex = 0;
            for (String entityId : entityIds) {
                if (subIndex == 0) {
                    if (sbWhereExpr.length() > 0) {
                        sbWhereExpr.append(" OR ");
                    }
                    if (extAppIds.size() > 0) {
                        sbWhereExpr.append(" ( ").append("app_id").append(" in (");
                        for (int j = 0; j < extAppIds.size(); j++) {
                            String extAppId = extAppIds.get(j);
                            sbWhereExpr.append('\'').append(extAppId).append('\'');
                            if (j != extAppIds.size() - 1) {
                                sbWhereExpr.append(',');
                            }
                        }
                        sbWhereExpr.append(')');
                    }
                    sbWhereExpr.append(" AND ").append("entd_id").append(" in( ");
                }

                sbWhereExpr.append('\'').append(entityId).append('\'');
                if (subIndex != entityIds.size() - 1) {
                    sbWhereExpr.append(',');
                } else {
                    sbWhereExpr.append(" )) ");
                }
                subIndex++;
            }
            index++;
        }

        String sbWhereExprStr = sbWhereExpr.toString();
        if (StringUtils.isNotEmpty(sbWhereExprStr)) {
            ds = ds.where(sbWhereExpr.toString());
        }
        // 查询结果放入缓存
        ds = ds.orderBy(new String[]{"cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num"});
        queryDataBySQL(ds, true, false);
        return true;
    }

    /**
     * Entity number to true or false from pgcache_EntityCtrlDim; when read from the cache the
     * flag_hasLoadedFromCache marker is added as an extra entry.
     */
    private Map<String, String> getIfSkipMap() {
        Map<String, String> ifSkipMap = null;
        String ifSkipMapCacheStr = permPageCacheUtil.get("pgcache_EntityCtrlDim");
        if (StringUtils.isEmpty(ifSkipMapCacheStr)) {
            ifSkipMap = new HashMap<>();
        } else {
            ifSkipMap = SerializationUtils.fromJsonString(ifSkipMapCacheStr, Map.class);
            // 该flag表示pgcache_EntityCtrlDim是从pagecache中读取并赋值的
            ifSkipMap.put("flag_hasLoadedFromCache", "1");
        }
        return ifSkipMap;
    }

    /**
     * Packs the arguments for the map-based variant; ifControlMap is left out, so the cached
     * control map is used.
     */
    private void queryDataBySQL(DataSet ds, boolean filterProductSetting, boolean isLoadRightTreeOp) {
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("ds", ds);
        paraMap.put("filterProductSetting", filterProductSetting);
        paraMap.put("isLoadRightTreeOp", isLoadRightTreeOp);
        queryDataBySQL(paraMap);
    }

    /**
     * 处理查询到的数据，构建节点关系与名称
     * @param paraMap 入参 ds：查询结果、filterProductSetting：是否按实体黑名单过滤，
     *                ifControlMap：实体是否纳入控制（key-实体number，value-true/false）
     */
    private void queryDataBySQL(Map<String, Object> paraMap) {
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
        // Rows must arrive grouped by cloud, app, entity and item: each level is handled only when
        // its id differs from the previous row's. Example: rows (c1,a1,e1,p1), (c1,a1,e1,p2),
        // (c1,a1,e2,p3) add c1 and a1 once, e1 and e2 once each, and three items.
        while (ds.hasNext()) {
            Row row = ds.next();

            String newEntityNum = row.getString("entd_num");
            String isDBDATA = row.getString("DBDATA");
            // Rows from stored assignments, with DBDATA 1, skip the control check; other rows are
            // dropped when their entity maps to false.
            if (!Objects.equals("1", isDBDATA)) {
                // 如果非数据库数据，则需要判断实体是否需要进行控制
                if ("false".equals(ifControlMap.get(newEntityNum))) {
                    continue;
                }
            }

            String newAppId = row.getString("app_id");
            // With the product setting switch on and filtering requested, entities in the app's
            // standard blacklist are dropped; each app's list is fetched once.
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
                // The root's cloud list is reused and extended, so clouds from earlier loads stay;
                // nodeMap and addNodeMap end up holding the same list object.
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
                // A non-zero industry id with a known name is appended in full-width parentheses,
                // e.g. Sales（Retail）.
                if (appIndustryId != null && appIndustryId != 0) {
                    String industryName = industryMap.get(appIndustryId);
                    // 如果应用维护了行业信息，名称后追加行业名称
                    if (StringUtils.isNotEmpty(industryName)) {
                        newAppName = newAppName + '（' + industryName + '）';
                    }
                }

                if (!appNodeIds.contains(newAppNodeId)) {
                    appNodeIds.add(newAppNodeId);
                }
                // appNodeNameMap keeps the name with any number suffix from getAppName, read later
                // when numbers are shown.
                appNodeNameMap.put(newAppNodeId, newAppName);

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
            // Entity node id: entd_id|entNum@appId#entity, e.g. 1001|bd_a@A#entity.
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
            // Permission item node id: entNum|permItemId@appId#permItem, e.g. bd_a|p1@A#permItem.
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
                // The item's name is stored under the bare permission item id, not under the node
                // id.
                if (StringUtils.isNotEmpty(permItemId)) {
                    nodeIdAndNameMap.put(permItemId, newPermItemName);
                }
                updateParent(newPermItemId, preEntityId);

                addNodeMap.put(preEntityId, permItemIds);
                addParentMap.put(newPermItemId, preEntityId);

                prePermItemId = newPermItemId;

                // 直接赋权场景下，记录直接赋予的权限点，用于初始化树的勾选情况
                if (isDirectAssignPermScene() && null != orgIds && !orgIds.isEmpty()) {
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
        // True only after setScene received SCENE_USERDIRECTASSIGNPERM.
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
        // Example: entity bd_a, app A and item p1 give A|bd_a|p1; the app id comes first whatever
        // the parameter order.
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
        // Adds gray app names the map lacks; an empty map is left untouched.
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
        // Adds names of entities from the gray form configurations of the assigned user's app
        // groups, only for apps in that user's gray set and only for numbers not yet named; an
        // empty map is left untouched.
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
        // A node whose id is already queued is inserted before the first existing copy, so both
        // stay; mergeAddNode keeps the last node per id, which is the one queued earlier.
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

        return -1;
    }

    /**
     * 遍历所有选择的节点，按节点级别连同其上级节点和同级节点一起加入树
     */
    private void addRightTreeNode() {
        // For each node selected in the all-permission tree, builds its ancestor chain plus its
        // siblings from nodeMap, so the assigned tree shows the whole branch in order, then adds
        // everything in one batch. Marker strings in hasDoneEvents make each parent's siblings
        // added once.
        String nodeType = null;
        List<Map<String, Object>> selectedNodes = allFuncPermTreeView.getTreeState().getSelectedNodes();
        boolean isShowNum = getIsShowNumFlag();
        cloudIdAndNumMap = getCloudIdAndNumMap();
        Set<String> hasDoneEvents = new HashSet<>(8);
        Map<String, String> allEntNumAndNameMap = null;
        boolean isCosmicUser = PermCommonUtil.isCosmicUser(RequestContext.get().getCurrUserId());
        // Where isCosmicUser holds, the root id is stored once and every cloud shown is recorded
        // in userFuncPermTree_sysCloudNodeId.
        boolean cosmicNeedToPutCache = isCosmicUser && StringUtils.isEmpty(permPageCacheUtil.get("userFuncPermTree_sysCloudNodeId"));

        // 待批量添加的节点
        List<TreeNode> addNodeList = new ArrayList<>(8);
        Set<String> sysCloudNodeIdSet = new HashSet<>();
        // Lookup maps are loaded once for the whole selection.
        Map<String, Map<String, String>> allPermItemInfoMap = PermItemHelper.getAllPermItemInfoMap();
        Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
        Map<String, String> allAppIdNumberMap = AppHelper.getAllAppIdNumberMap();
        for (Map<String, Object> selectNode : selectedNodes) {
            String id = selectNode.get("id").toString();
            if (id.equals("root#FIRST")) {
                continue;
            }
            nodeType = id.substring(id.indexOf('#'));// #cloud/#app/#entity/#permItem
            String parentId = selectNode.get("parentid").toString();
            String name = selectNode.get("text").toString();
            // A selected cloud is added as it is; its apps come from lazy expansion.
            if (nodeType.equals("#cloud")) {
                TreeNode cloudNode = new TreeNode(parentId, id, name, true);
                addNodeToList(addNodeList, cloudNode);
            } else if (nodeType.equals("#app")) {
                String cloudNodeId = parentId;
                String appNodeId = id;
                String cloudNodeName = null;
                // If building the cloud name throws, the name is read from bos_devportal_bizcloud
                // by the id before #cloud.
                try {
                    cloudNodeName = nodeIdAndNameMap.get(cloudNodeId);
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

                if (cosmicNeedToPutCache) {
                    permPageCacheUtil.put("userFuncPermTree_rootNodeId", "root#FIRST");
                    cosmicNeedToPutCache = false;
                }

                // 记录已显示在权限树中的云节点id
                if (isCosmicUser) {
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
                // If reading the app's cloud throws, the cloud id is read from the bizcloud field
                // of bos_devportal_bizapp.
                try {
                    cloudNodeId = parentMap.get(appNodeId);
                } catch (Exception e) {
                    logger.warn(ResManager.loadKDString("parentMap中没有包含ID为%1的节点数据", "UserFuncPermTreeUtil_3",
                        "bos-permission-formplugin", appNodeId));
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

                String entityName = allEntNumAndNameMap.get(entityNum);
                if (StringUtils.isEmpty(entityName)) {
                    entityName = PermFormCommonUtil.getRuntimeFormName(entityNum);
                }
                if (isShowNum) {
                    entityName = entityName + "(" + entityNum + ")";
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

    /**
     * Adds all items under the entity in sortForAddNodes order, using the supplied node for the
     * selected one; runs once per entity per event set. When nodeMap holds no items for the entity
     * nothing is added, not even the selected item.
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
     * Adds every entity of the app in sortForAddNodes order, using the supplied node for the
     * selected one and naming the others from the entity name map, with the runtime form name as
     * fallback; runs once per app. Nothing is added when the app has no children in nodeMap.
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
                String entityNum = nodeIdAndNameMap.get(tempEntityNodeId);
                if (allEntNumAndNameMap == null) {
                    allEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
                }
                String entityName = allEntNumAndNameMap.get(entityNum);
                if (StringUtils.isEmpty(entityName)) {
                    entityName = PermFormCommonUtil.getRuntimeFormName(entityNum);
                }
                if (isShowNum) {
                    entityName = entityName + "(" + entityNum + ")";
                }
                TreeNode otherEntityNode = new TreeNode(appNodeId, tempEntityNodeId, entityName, true);
                addNodeToList(addNodeList, otherEntityNode);
            }
            hasDoneEvents.add(hasSupplyOtherEntityStr);
        }
    }

    /**
     * Adds the cloud node, then every app under it in sortForAddNodes order, with the supplied
     * node for the selected app; runs once per cloud. When nodeMap holds no apps for the cloud,
     * even the cloud node is not added.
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

    /**
     * Records only the child-to-parent link; callers update addParentMap separately.
     */
    private void updateParent(String id, String parentId) {
        parentMap.put(id, parentId);
    }

    /**
     * Called when a user tree expands a node; the children are built from nodeMap for that tree
     * only.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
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
        // Invalid text shows a tip and leaves search mode.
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
            // Matches the entity name in the current language, and the entity number too when
            // numbers are shown.
            sql.append("SELECT FID, FNAME FROM T_META_MAINENTITYINFO_L ").append(" WHERE (FNAME LIKE ? ");
            params.add(likeText);
            if (isShowNum) {
                sql.append(" OR FID LIKE ? ");
                params.add(likeText);
            }
            sql.append(") AND FLOCALEID = ? ");
            params.add(langStr);
            try {
                dataSet = DB.queryDataSet(this.getClass().getName() + ".searchUserFuncPermTree." + text, DBRoute.meta,
                        sql.toString(), params.toArray());
            } catch (Exception e) {
                logger.warn("搜索" + text + "查询失败", e);
            }
            // The function tree is rebuilt with only the matching entities under their cloud and
            // app, taken from the assigned tree's maps.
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
                appAndEntityBlackMap = (Map<String, Set<String>>)blackMap.get("entityBlack");
            }
            // A failed query leaves the tree holding only the root.
            if (dataSet == null) {    // 触发异常catch 
                return;
            }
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

                // Every entity node whose number equals the row's number is added, so an entity
                // assigned under several apps appears under each.
                for (Map.Entry<String, String> entry : parentMap.entrySet()) {
                    String nodeKey = entry.getKey();
                    // 过滤掉非实体的父节点
                    if (!nodeKey.endsWith("#entity")) {
                        continue;
                    }
                    // The entity number sits between '|' and '@' of the node id.
                    String tempEntityNum = nodeKey.substring(nodeKey.indexOf('|') + 1, nodeKey.indexOf('@'));
                    // 这个entry不是本次循环想要找的实体
                    if (!tempEntityNum.equals(entityNum)) {
                        continue;
                    }

                    // 下面代码是找到实体后的处理
                    String appId = entry.getValue();
                    String cloudNodeId = parentMap.get(appId);
                    String cloudId = cloudNodeId.substring(0, cloudNodeId.indexOf("#"));
                    String cloudNum = cloudIdAndNumMap.get(cloudId);

                    String appName = isShowNum ? appNodeNameMap.get(appId) : nodeIdAndNameMap.get(appId);
                    String cloudNodeName = nodeIdAndNameMap.get(cloudNodeId);
                    String cloudName = isShowNum ? cloudNodeName + "(" + cloudNum + ")" : cloudNodeName;
                    Set<String> blackEntities = CollectionUtils.isEmpty(appAndEntityBlackMap) ? null
                            : appAndEntityBlackMap.get(appId);
                    // Entities blacklisted for the app are skipped.
                    if (!CollectionUtils.isEmpty(blackEntities) && blackEntities.contains(entityNum)) {
                        continue;
                    }
                    // 云已存在
                    if (cloudNodeIds.contains(cloudNodeId)) {
                        if (appIds.contains(appId)) {// 应用已存在
                            Set<String> entities = null;
                            if (!CollectionUtils.isEmpty(appAndEntityBlackMap)) {
                                entities = appAndEntityBlackMap.get(appId);
                            }
                            // 该实体在黑名单设置中,不添加实体到树节点
                            if (CollectionUtils.isEmpty(entities) || !entities.contains(entityNum)) {
                                // getTreeNode finds the app at depth 2 and the cloud at depth 1
                                // below the root.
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
            PermCommonUtil.closeDataSet(dataSet);
        }
    }

    /**
     * All ids in the list are children of one parent, so the first id decides the kind. Entities
     * follow the app's menu order, then the rest by name with the locale's collator; items follow
     * their sequence numbers when any is non-zero, else their item numbers; other ids sort as
     * strings.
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
            // If the menu cannot be read, the list is returned in its given order.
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
                // A menu form maps to an entity number; the value empty marks a form that is its
                // own entity, so the form number is used. The first remaining id containing that
                // number moves to the result.
                String entityNum = formNumAndEntNumMap.get(formNum);
                if (StringUtils.isEmpty(entityNum)) {
                    continue;
                }
                if ("empty".equals(entityNum)) {
                    entityNum = formNum;
                }
                Iterator<String> iter = childNodeIdList.iterator();
                while (iter.hasNext()) {
                    String key = iter.next();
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
                    // Items without a sequence sort first; keys are entNum|permItemId, the part of
                    // the node id before '@'.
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
                        // When either item has no number, item ids are compared instead.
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
     * True when at least one sequence is non-null and non-zero.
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
        // Queries t_perm_functionperm for the entity of the first id only and maps entity
        // number|item id to sequence; every id in the list must belong to that entity.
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

    /**
     * Builds the children of nodeId from nodeMap and adds them under it in the given tree. In the
     * field or data tree with show-set-up-only checked, only set-up entities, and other nodes with
     * such an entity among their direct children, are kept. Items are not expandable, and entities
     * are expandable only in the function tree.
     */
    private void queryNode(String nodeId, TreeView tv) {
        List<String> childNodeIds = this.nodeMap.get(nodeId);
        if (CollectionUtils.isEmpty(childNodeIds)) {
            return;
        }
        String curTreeViewKey = tv.getKey();
        TreeNode newChildNode = null;
        List<String> childNodeIdList = new ArrayList<>(childNodeIds);
        boolean hasSetPerm = false;
        List<String> hasSetEntityKeys = null;
        boolean flag = false;
        // fieldshowsetup must hold a Boolean; a null value throws when unboxed.
        if (curTreeViewKey.equals("tree_fieldperm")) {
            hasSetPerm = (Boolean)tv.getModel().getValue("fieldshowsetup");
            // Set-up entity keys are read per org when an org is set, else from the key without
            // suffix.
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
                    // Keys compare as entNum@appId, the form kept in the has-set caches.
                    entityKey = entityNum + "@" + appId;
                } else {
                    entityNum = null;
                }

                if (StringUtils.isNotEmpty(entityNum)) {
                    for (String hasSetEntityKey : hasSetEntityKeys) {
                        if (entityKey.equals(hasSetEntityKey)) {
                            childNodeIdList.add(newChildNodeId);
                        }
                    }
                } else {
                    // A non-entity child is kept when one of its direct children is a set-up
                    // entity; it is added once per matching entity.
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
            // Items have no children, and entities have none in the field and data trees.
            if (flag && newChildNodeId.contains("#entity") || newChildNodeId.contains("#permItem")) {
                hasChild = false;
            }

            String nodeName = "";
            if (newChildNodeId.endsWith("#permItem")) {
                // 124 is '|' and 64 is '@', so the item id is the text between them.
                String permItemId = newChildNodeId.substring(newChildNodeId.indexOf(124) + 1, newChildNodeId.indexOf(64));
                nodeName = this.getPermItemName(permItemId, allPermItemInfoMap, isShowNum);
            } else if (newChildNodeId.endsWith("#entity")) {
                String entityNum = newChildNodeId.substring(newChildNodeId.indexOf(124) + 1, newChildNodeId.indexOf(64));
                if (CollectionUtils.isEmpty(allEntityNameMap)) {
                    allEntityNameMap = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
                    if (!CollectionUtils.isEmpty(allEntityNameMap)) {
                        // The entity name map is loaded once per call and extended with gray
                        // entity names.
                        this.supplyGrayEntityName(allEntityNameMap);
                        nodeName = allEntityNameMap.get(entityNum);
                    }
                } else {
                    nodeName = allEntityNameMap.get(entityNum);
                }

                nodeName = StringUtils.isEmpty(nodeName) ? FormHelper.getRuntimeFormName(entityNum) : nodeName;
                if (isShowNum) {
                    nodeName = nodeName + "(" + entityNum + ")";
                }
            } else {
                // Any other child is named as an app from the id before '#'.
                String[] seperatArray = newChildNodeId.split("#");
                String appId = seperatArray[0];
                nodeName = this.getAppName(appId, allAppIdNumberMap, allAppInfo, isShowNum);
            }

            newChildNode = new TreeNode(nodeId, newChildNodeId, nodeName, hasChild);
            addNodeList.add(newChildNode);
        }

        // Only the expanded tree receives the nodes.
        this.userTreeAddNode(addNodeList, tv, false, false, new HashSet<>(8));
    }

    /**
     * Adds childEntry to childNodeIdList once for every direct child of newChildNodeId that is a
     * set-up entity; the node must have a child list in nodeMap.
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
     * One map per entity-item pair in nodeMap, holding entityNumber, permItemId and appId; only
     * entries keyed by entity node ids count.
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
     * Collects, for each child id in nodeMap, the text between '|' and '#': bd_a|p1@A#permItem
     * gives p1@A, 1001|bd_a@A#entity gives bd_a@A, and an app id A#app, which has no '|', gives A.
     */
    public Set<String> getCurPermDataEntNumAppIdSet() {
        Set<String> set = new HashSet<>(8);

        for (Map.Entry<String, List<String>> entry : this.nodeMap.entrySet()) {
            String nodeId = entry.getKey();
            if (!StringUtils.isEmpty(nodeId)) {
                List<String> childIds = this.nodeMap.get(nodeId);
                if (!CollectionUtils.isEmpty(childIds)) {
                    for (String key : childIds) {
                        set.add(key.substring(key.indexOf(124) + 1, key.indexOf(35)));
                    }
                }
            }
        }

        return set;
    }

    /**
     * Resets the function tree to an empty root, then, unless fromShowNum is cached, loads the
     * business role's items from the given detail table into the maps, and shows the top-level
     * clouds sorted by the cached sequence.
     */
    public void loadBizRolePermFromDB(String bizRoleId, String table) {
        TreeNode funcPermTree = createRootNode();
        this.funcPermTreeView.deleteAllNodes();
        this.funcPermTreeView.addNode(funcPermTree);
        if (StringUtils.isEmpty(bizRoleId)) {
            return;
        }

        boolean isShowNum = this.getIsShowNumFlag();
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
            // When fromShowNum is cached the database is not queried, and the trees are drawn from
            // the maps already cached.
            if (!isFromShowNum) {
                bizRolePermDS = DB.queryDataSet(algoKeyPrefix + "bizRolePermDS", DBRoute.permission, " SELECT rolepd.fentitytypeid rolepd_entnum,  rolepd.FBIZAPPID rolepd_appid, rolepd.FPERMITEMID rolepd_permitemid, 1 as DBDATA  FROM " + table + " rolepd  INNER JOIN t_perm_bizrole bizrole on rolepd.FID = bizrole.FID  WHERE bizrole.FID = ?", new Object[]{Long.valueOf(bizRoleId)});
                cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, " SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name,  app.fid app_id, app.fnumber app_num, app.findustry app_industry  FROM t_meta_bizapp app  INNER JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?)  WHERE app.FDEPLOYSTATUS = '2' ", new Object[]{langStr});
                entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta, " SELECT entd.FID entd_id, entd.FNumber entd_num  FROM t_meta_entitydesign entd  WHERE entd.FTYPE = '0' ");
                permItemDS = DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission, " SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num  FROM t_perm_permitem permitem  INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ", new Object[]{langStr});
                tempDS1 = bizRolePermDS.join(cloudAppDS).on("rolepd_appid", "app_id").select(new String[]{"rolepd_entnum", "rolepd_permitemid", "DBDATA"}, new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry"}).finish();
                tempDS2 = tempDS1.join(entityDS).on("rolepd_entnum", "entd_num").select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "rolepd_permitemid", "DBDATA"}, new String[]{"entd_num", "entd_id"}).finish();
                finalDS = tempDS2.join(permItemDS).on("rolepd_permitemid", "permiteml_id").select(new String[]{"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num", "entd_id", "DBDATA"}, new String[]{"permiteml_id", "permitem_num", "permiteml_name"}).finish().orderBy(new String[]{"cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc"});
                this.queryDataBySQL(finalDS, false, true);
            }

            // Clouds are the parentMap entries whose parent is the root.
            TreeNode rootNode = createRootNode();
            rootNode.setIsOpened(true);
            List<String> cloudIds = new ArrayList<>(8);

            for (Map.Entry<String, String> entry : this.parentMap.entrySet()) {
                String nodeId = entry.getKey();
                String parentNodeId = entry.getValue();
                if (!StringUtils.isEmpty(parentNodeId) && "root#FIRST".equals(parentNodeId)) {
                    cloudIds.add(nodeId);
                }
            }

            this.sortCloudIdBySeq(cloudIds);

            for (String tempCloudId : cloudIds) {
                String cloudName = this.nodeIdAndNameMap.get(tempCloudId);
                if (isShowNum) {
                    String num = this.cloudIdAndNumMap.get(tempCloudId.substring(0, tempCloudId.indexOf("#")));
                    cloudName = cloudName + "(" + num + ")";
                }

                TreeNode cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
                rootNode.addChild(cloudNode);
            }

            List<TreeNode> addNodeList = rootNode.getChildren();
            if (addNodeList != null && addNodeList.size() > 0) {
                // Sends only the cloud nodes; their children load on expansion.
                this.userTreeAddNode(addNodeList, null, false, false, new HashSet<>(8));
                this.funcPermTreeView.expand("root#FIRST");
            }

            this.updateCache();
        } finally {
            DataSet[] dataSets = new DataSet[]{bizRolePermDS, entityDS, permItemDS, appEntPermItemDS2, cloudAppDS, finalDS, tempDS1, tempDS2};
            PermCommonUtil.closeDataSet(dataSets);
        }
    }

    /**
     * Same flow as loadBizRolePermFromDB for a role, resetting all three trees first.
     */
    public void loadRolePermFromDB(String roleId) {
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

            // The fromShowNum marker is removed here, so the next call queries again.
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
     * Replaces each tree's nodes with a fresh empty root; the field tree must exist.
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

    /**
     * Loads and shows disabled permissions, redrawing the assigned tree.
     */
    public void loadUserDisPermFromDB(Long userId, Long orgId) {
        this.loadUserDisPermFromDB(userId, orgId, true);
    }

    /**
     * Loads the user's disabled items for the org once per page, marked by
     * PageCache_UserDisablePerm_Initialed_userId_orgId; when ifChangeAssignedTree is true the
     * trees are redrawn with the top-level clouds. The maps are saved in both cases.
     */
    public void loadUserDisPermFromDB(Long userId, Long orgId, boolean ifChangeAssignedTree) {

        String userDisPermHasInitial = permPageCacheUtil
            .get("PageCache_UserDisablePerm_Initialed_" + userId + "_" + orgId);

        // 如果数据已经加载，就不用再加载
        if (null == userDisPermHasInitial) {
            String langStr = RequestContext.get().getLang().name();
            String algoKeyPrefix = this.getClass().getName() + ".loadUserDisPermFromDB.";

            DataSet disfuncPermDS = null;
            DataSet entityDS = null;
            DataSet permItemDS = null;
            DataSet cloudAppDS = null;
            DataSet finalDS = null;
            DataSet tempDS1 = null;
            DataSet tempDS2 = null;

            try {
                // 用户禁用的功能权限
                disfuncPermDS = DB.queryDataSet(algoKeyPrefix + "disfuncPermDS", DBRoute.permission,
                    " select fentitytypeid dfp_entnum, fbizappid dfp_appid, fpermitemid dfp_permitemid, 1 as DBDATA"
                        + " from t_perm_disfunperm where fuserid = ? and forgid = ?",
                    new Object[] {userId, orgId});

                // 从元数据查询出所有已部署的应用，以及应用对应的云id，name
                cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
                    " SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name,  app.fid app_id, app.fnumber app_num"
                        + ", app.findustry app_industry "
                        + " FROM t_meta_bizapp app "
                        + " INNER JOIN t_meta_bizcloud_l cloudl"
                        + " ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
                        + " WHERE app.FDEPLOYSTATUS = '2' ",
                    new Object[] {langStr});

                // 实体元数据
                entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
                    " SELECT entd.FID entd_id, entd.FNumber entd_num "
                        + " FROM t_meta_entitydesign entd "
                        + " WHERE entd.FTYPE = '0' ");

                // 权限项元数据
                permItemDS = DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission,
                    " SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num "
                        + " FROM t_perm_permitem permitem "
                        + " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ",
                    new Object[] {langStr});

                // 应用id连接应用云元数据
                tempDS1 = disfuncPermDS.join(cloudAppDS).on("dfp_appid", "app_id")
                    .select(new String[] {"dfp_entnum", "dfp_permitemid", "DBDATA"},
                        new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry"})
                    .finish();
                // 实体id连接实体元数据
                tempDS2 = tempDS1.join(entityDS).on("dfp_entnum", "entd_num")
                    .select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry",
                        "dfp_permitemid", "DBDATA"},
                        new String[] {"entd_num", "entd_id"})
                    .finish();
                // 权限项id和权限项元数据
                finalDS = tempDS2.join(permItemDS).on("dfp_permitemid", "permiteml_id")
                    .select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num",
                        "entd_id", "DBDATA"},
                        new String[] {"permiteml_id", "permitem_num", "permiteml_name"})
                    .finish().orderBy(new String[] {"cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc"});

                // 按树分层，构建nodeMap (父id, 子idset)、parentMap (子id, 父id)
                queryDataBySQL(finalDS, false, true);// 第三个参数控制是否需要为右边树加载用户是否具有操作权限信息

                // The flag is written only after a successful load, so a failure allows a reload.
                permPageCacheUtil.put("PageCache_UserDisablePerm_Initialed_" + userId + "_" + orgId, "1");
            } finally {
                PermCommonUtil.closeDataSet(
                    new DataSet[] {disfuncPermDS, entityDS, permItemDS, cloudAppDS, finalDS, tempDS1, tempDS2});
            }

        }

        if (ifChangeAssignedTree) {
            boolean isShowNum = getIsShowNumFlag();
            cloudIdAndNumMap = getCloudIdAndNumMap();

            funcPermTreeView.deleteAllNodes();
            TreeNode rootNode = createRootNode();
            rootNode.setIsOpened(true);
            List<String> cloudIds = new ArrayList<>(8);
            Iterator<Entry<String, String>> iterator = parentMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Entry<String, String> entry = iterator.next();
                String nodeId = entry.getKey();
                String parentId = entry.getValue();
                if (StringUtils.isEmpty(parentId)) {
                    continue;
                }
                if (parentId.equals("root#FIRST")) {// 只添加根节点下的云节点
                    cloudIds.add(nodeId);
                }
            }
            sortCloudIdBySeq(cloudIds);
            for (String tempCloudId : cloudIds) {

                String cloudName;
                if (isShowNum) {
                    cloudName = nodeIdAndNameMap.get(tempCloudId) + "(" + cloudIdAndNumMap
                        .get(tempCloudId.substring(0, tempCloudId.indexOf("#"))) + ")";
                } else {
                    cloudName = nodeIdAndNameMap.get(tempCloudId);
                }

                TreeNode cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
                rootNode.addChild(cloudNode);
                // 加载子节点
                userTreeAddCloudNode(cloudNode);
            }
            // 加载到树控件
            for (int i = 0; i < userTreeViews.length; i++) {
                if (userTreeViews[i] != null) {
                    userTreeViews[i].addNode(rootNode);
                }
            }
        }

        updateCache();
    }

    /**
     * 功能说明：加载用户功能权限，构建树节点，分配到树控件
     * 
     */
    @Deprecated
    public void loadUserPermFromDB(Long userId, Long orgId, boolean ifBatchMode) {

        // Loads with the right-tree option on and the cached control map.
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("userId", userId);
        paraMap.put("orgId", orgId);
        paraMap.put("ifBatchMode", ifBatchMode);
        paraMap.put("isLoadRightTreeOp", true);
        loadUserPermFromDB(paraMap);
    }

    /**
     * paraMap：包括userId、orgId、是否批量分配：ifBatchMode、是否加载右侧树(isLoadRightTreeOp)、控制信息（ifControlMap）
     */
    @SuppressWarnings("unchecked")
    public void loadUserPermFromDB(Map<String, Object> paraMap) {

        // Loads the user's items for the org and dimension into the maps once per page, marked by
        // PageCache_UserFuncPerm_Initialed_userId_orgId, and skips loading when nodeMap already
        // has entries. In batch mode the maps are saved without rendering; otherwise the trees are
        // redrawn from parentMap.
        Long userId = (Long)paraMap.get("userId");
        Long orgId = (Long)paraMap.get("orgId");
        boolean isLoadRightTreeOp = (boolean)paraMap.get("isLoadRightTreeOp");

        boolean ifBatchMode = (boolean)paraMap.get("ifBatchMode");
        // 未传入控制信息时取默认的控制信息
        Map<String, String> ifControlMap =
            null == paraMap.get("ifControlMap") ? getIfSkipMap() : (Map<String, String>)paraMap.get("ifControlMap");

        String userPermHasInitial =
            permPageCacheUtil.get("PageCache_UserFuncPerm_Initialed_" + userId + "_" + orgId);

        // 如果数据已经加载，就不用再加载
        if (nodeMap.size() == 0 && null == userPermHasInitial) {
            String langStr = RequestContext.get().getLang().name();
            String algoKeyPrefix = this.getClass().getName() + ".loadUserPermFromDB.";

            DataSet userPermDS = null;
            DataSet entityDS = null;
            DataSet permItemDS = null;
            DataSet cloudAppDS = null;
            DataSet finalDS = null;
            DataSet tempDS1 = null;
            DataSet tempDS2 = null;
            try {
                // 用户权限
                String[] suitableDimType =
                    PermCommonUtil.getSuitableDimType(dimension);
                // Rows with a blank app, entity or item are excluded by the > ' ' tests;
                // suitableDimType[1] supplies the fdimtype value.
                userPermDS = DB.queryDataSet(algoKeyPrefix + "userPermDS", DBRoute.permission,
                    " select fbizappid userpd_appid, fentitytypeid userpd_entnum, fpermitemid userpd_permitemid, 1 as DBDATA "
                        + " from t_perm_userpermdetail where fuserid = ? and fbizappid > ' ' and fentitytypeid > ' ' and fpermitemid > ' ' "
                        + " and fdimid = ?  and fdimtype = ? ",
                    new Object[] {userId, orgId, suitableDimType[1]});

                // 从元数据查询出所有已部署的应用，以及应用对应的云id，name
                cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta,
                    " SELECT cloudl.fid cloudl_id, cloudl.fname cloudl_name,  app.fid app_id, app.fnumber app_num"
                        + ", app.findustry app_industry "
                        + " FROM t_meta_bizapp app "
                        + " INNER JOIN t_meta_bizcloud_l cloudl"
                        + " ON (cloudl.FID = app.FBIZCLOUDID and cloudl.FLOCALEID = ?) "
                        + " WHERE app.FDEPLOYSTATUS = '2' ",
                    new Object[] {langStr});
                // 实体元数据
                entityDS = DB.queryDataSet(algoKeyPrefix + "entityDS", DBRoute.meta,
                    " SELECT entd.FID entd_id, entd.FNumber entd_num "
                        + " FROM t_meta_entitydesign entd "
                        + " WHERE entd.FTYPE = '0' ");

                // 权限项元数据
                permItemDS = DB.queryDataSet(algoKeyPrefix + "permItemDS", DBRoute.permission,
                    " SELECT permiteml.fid permiteml_id, permiteml.FNAME permiteml_name, permitem.fnumber permitem_num "
                        + " FROM t_perm_permitem permitem "
                        + " INNER JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ",
                    new Object[] {langStr});

                // 应用id连接应用云元数据
                tempDS1 = userPermDS.copy().join(cloudAppDS).on("userpd_appid", "app_id")
                    .select(new String[] {"userpd_entnum", "userpd_permitemid", "DBDATA"},
                        new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry"})
                    .finish();
                // 实体id连接实体元数据
                tempDS2 = tempDS1.join(entityDS).on("userpd_entnum", "entd_num")
                    .select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry",
                        "userpd_permitemid", "DBDATA"},
                        new String[] {"entd_num", "entd_id"})
                    .finish();
                // 权限项id和权限项元数据
                finalDS = tempDS2.join(permItemDS).on("userpd_permitemid", "permiteml_id")
                    .select(new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num",
                        "entd_id", "DBDATA"},
                        new String[] {"permiteml_id", "permitem_num", "permiteml_name"})
                    .finish().orderBy(new String[] {"cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc"});

                Map<String, Object> queryDataBySqlParaMap = new HashMap<>(8);
                queryDataBySqlParaMap.put("ds", finalDS);
                queryDataBySqlParaMap.put("filterProductSetting", false);
                queryDataBySqlParaMap.put("ifControlMap", ifControlMap);
                queryDataBySqlParaMap.put("isLoadRightTreeOp", isLoadRightTreeOp);

                // 按树分层，构建nodeMap (父id, 子idset)、parentMap (子id, 父id)
                queryDataBySQL(queryDataBySqlParaMap);

                // 加载灰度权限信息
                loadGrayPermInfo(userPermDS, finalDS);

                // The flag is written only after a successful load.
                permPageCacheUtil.put("PageCache_UserFuncPerm_Initialed_" + userId + "_" + orgId, "1");
            } finally {
                PermCommonUtil
                    .closeDataSet(new DataSet[] {userPermDS, entityDS, permItemDS, cloudAppDS, finalDS, tempDS1, tempDS2});
            }
        }
        updateCache();
        // 批量不需要加载树
        if (ifBatchMode) {
            return;
        }

        refreshTreeByParentMap();

    }

    /**
     * Loads one admin scheme's items for an admin type once per page and redraws the trees; an id
     * of 0 skips loading but still saves and redraws.
     */
    public void loadAdminSchemeFromDB(Long adminSchemeId, Long adminTypeId) {

        if (0L != adminSchemeId) {
            String userPermHasInitial =
                permPageCacheUtil.get("PageCache_UserFuncPerm_Initialed_" + adminSchemeId
                    + "_" + adminTypeId);

            // 如果数据已经加载，就不用再加载
            if (nodeMap.size() == 0 && null == userPermHasInitial) {
                String langStr = RequestContext.get().getLang().name();
                StringBuilder sql = new StringBuilder();
                sql.append(
                    "select permiteml.fid permiteml_id, permiteml.fname permiteml_name, permitem.fnumber permitem_num, ");
                sql.append("asd.fbizappid asd_appid,asd.fentitynum asd_entnum, 1 as DBDATA ");
                sql.append("from t_perm_adminscheme ads ");
                sql.append("join t_perm_adminschemeentry ase on (ads.fid = ase.fid) ");
                sql.append("join t_perm_adminschemedetail asd on (ase.fentryid = asd.fentryid) ");

                sql.append("join t_perm_permitem permitem on (asd.fpermitemid = permitem.fid) ");
                sql.append(
                    "join t_perm_permitem_l permiteml on (permiteml.fid = permitem.fid and permiteml.flocaleid = ?) ");

                sql.append("where ads.fid = ? and ase.fadmintype = ? ");

                DataSet permDS = null;
                DataSet appDS = null;
                DataSet entDS = null;
                DataSet permCloudAppDS = null;
                DataSet finalDS = null;
                try {
                permDS = DB.queryDataSet("UserFuncPermTreeUtil_loadAdminSchemeFromDB_permDS",
                    DBRoute.permission, sql.toString(), new Object[] {langStr, adminSchemeId, adminTypeId});

                sql.setLength(0);
                sql.append("select cloud.fid cloudl_id, cloudl.fname as cloudl_name,");
                sql.append("app.fid app_id, app.fnumber app_num, app.findustry app_industry ");
                sql.append("from t_meta_bizapp app ");
                sql.append("inner join t_meta_bizcloud cloud on(app.fbizcloudid = cloud.fid)");
                sql.append(
                    "inner join t_meta_bizcloud_l cloudl on(cloud.fid = cloudl.fid and cloudl.flocaleid = '").append(langStr).append("') ");
                sql.append("where app.FDEPLOYSTATUS = '2'  ");
                // 管理员方案只加载指定的两个云
                sql.append("and cloud.fid in('83bfebc800000bac', '0QLCSO6KKZC9') ");
                appDS = DB.queryDataSet("UserFuncPermTreeUtil_loadAdminSchemeFromDB_cloudAppDS", DBRoute.meta,
                    sql.toString(), null);

                sql.setLength(0);
                sql.append("select entd.fid entd_id, entd.fnumber entd_num ");
                sql.append("from t_meta_entitydesign entd ");
                sql.append("where entd.FTYPE = '0'");
                entDS = DB.queryDataSet("UserFuncPermTreeUtil_loadAdminSchemeFromDB_entDS", DBRoute.meta,
                    sql.toString(), null);

                // 应用id连接应用云元数据
                permCloudAppDS = permDS.join(appDS).on("asd_appid", "app_id").select(
                    new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "asd_entnum",
                        "permiteml_id", "permitem_num", "permiteml_name", "DBDATA"})
                    .finish();
                finalDS = permCloudAppDS.join(entDS).on("asd_entnum", "entd_num").select(
                    new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num", "entd_id",
                        "permiteml_id", "permitem_num", "permiteml_name", "DBDATA"})
                    .finish().orderBy(new String[] {"app_id asc", "entd_num asc", "permiteml_id asc"});
                // 按树分层，构建nodeMap (父id, 子idset)、parentMap (子id, 父id)
                queryDataBySQL(finalDS, false, true);

                permPageCacheUtil
                    .put("PageCache_UserFuncPerm_Initialed_" + adminSchemeId + "_" + adminTypeId, "1");
                } finally {
                    PermCommonUtil.closeDataSet(new DataSet[] {permDS, appDS, entDS, permCloudAppDS, finalDS});
                }

            }
        }
        updateCache();
        refreshTreeByParentMap();

    }

    /**
     * 将灰度的权限信息加入树节点数据
     * 
     */
    private void loadGrayPermInfo(DataSet hasPermDS, DataSet refDS) {
        // hasPermDS只有应用、单据实体和权限项等字段，名称从refDS取
        DataSet finalDS = null;
        // Adds gray items the user actually holds: hasPermDS rows are joined with gray rows on app
        // id, entity number and item id, taking names and cloud data from the gray side.
        try {
            DataSet grayDataSet = getGrayInfoDataSet(refDS);
            if (grayDataSet == null) {
                return;
            }
            finalDS = hasPermDS.join(grayDataSet).on("userpd_appid", "app_id").on("userpd_entnum", "entd_num")
                .on("userpd_permitemid", "permiteml_id")
                .select(new String[] {},
                    new String[] {"permitem_num", "permiteml_id", "permiteml_name", "entd_num", "entd_id", "cloudl_id",
                        "cloudl_name", "app_id", "app_num", "app_industry"})
                .finish().orderBy(new String[] {"cloudl_id asc", "app_id asc", "entd_num asc", "permiteml_id asc"});

            // 按树分层 构建nodeMap (父id, 子idset)、parentMap (子id, 父id)
            queryDataBySQL(finalDS, false, true);
        } finally {
            PermCommonUtil.closeDataSet(new DataSet[] {finalDS});
        }
    }

    /**
     * 修改nodeMap,parentMap必须做updateCache()
     * 
     */
    public void refreshTreeByParentMap() {
        // 1)得到顶级节点
        boolean isShowNum = getIsShowNumFlag();
        // Builds a fresh root holding the top-level clouds from parentMap, sorted by the cached
        // sequence, adds each cloud to the trees and then replaces every tree's content with the
        // root.
        cloudIdAndNumMap = getCloudIdAndNumMap();
        TreeNode rootNode = createRootNode();
        rootNode.setIsOpened(true);
        List<String> cloudIds = new ArrayList<>(8);
        Iterator<Entry<String, String>> iterator = parentMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, String> entry = iterator.next();
            String nodeId = entry.getKey();
            String parentId = entry.getValue();
            if (StringUtils.isEmpty(parentId)) {
                continue;
            }
            if (parentId.equals("root#FIRST")) {// 只添加根节点下的云节点
                cloudIds.add(nodeId);
            }
        }
        sortCloudIdBySeq(cloudIds);

        // 2)得到所有子节点
        boolean isCosmicUser = PermCommonUtil.isCosmicUser(RequestContext.get().getCurrUserId());
        boolean cosmicNeedToPutCache = isCosmicUser
            && StringUtils.isEmpty(permPageCacheUtil.get("userFuncPermTree_sysCloudNodeId"));

        // 大版相关
        Set<String> sysCloudIds = new HashSet<>();
        for (String tempCloudId : cloudIds) {

            String cloudName;
            if (isShowNum) {
                cloudName = nodeIdAndNameMap.get(tempCloudId) + "(" + cloudIdAndNumMap
                    .get(tempCloudId.substring(0, tempCloudId.indexOf("#"))) + ")";
            } else {
                cloudName = nodeIdAndNameMap.get(tempCloudId);
            }

            TreeNode cloudNode = new TreeNode("root#FIRST", tempCloudId, cloudName, true);
            // 大版相关
            if (isCosmicUser) {
                sysCloudIds.add(cloudNode.getId());
            }
            if (cosmicNeedToPutCache) {
                permPageCacheUtil.put("userFuncPermTree_rootNodeId", "root#FIRST");
                cosmicNeedToPutCache = false;
            }
            rootNode.addChild(cloudNode);
            // 加载子节点
            userTreeAddCloudNode(cloudNode);
        }
        // 大版相关
        if (isCosmicUser) {
            permPageCacheUtil.put("userFuncPermTree_sysCloudNodeId",
                SerializationUtils.toJsonString(sysCloudIds));
        }

        // 3)所有节点加载到树控件
        for (int i = 0; i < userTreeViews.length; i++) {
            if (userTreeViews[i] != null) {
                userTreeViews[i].deleteAllNodes();
                userTreeViews[i].addNode(rootNode);
            }
        }
    }

    /**
     * Orders clouds by pgcache_cloudseq; clouds without a sequence come first. Example: seq {c2:1,
     * c1:2} and list [c1, c3, c2] give [c3, c2, c1].
     */
    private void sortCloudIdBySeq(List<String> cloudIds) {
        String cloudSeq = permPageCacheUtil.get("pgcache_cloudseq");
        if (StringUtils.isNotEmpty(cloudSeq)) {
            Map<String, Integer> cloudSeqMap = SerializationUtils.fromJsonString(cloudSeq, Map.class);
            if (!CollectionUtils.isEmpty(cloudSeqMap)) {
                Collections.sort(cloudIds, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        Integer integer1 = cloudSeqMap.get(o1);
                        Integer integer2 = cloudSeqMap.get(o2);
                        if (integer1 == null && integer2 == null) {
                            return 0;
                        }
                        if (integer1 == null) {
                            return -1;
                        }
                        if (integer2 == null) {
                            return 1;
                        }
                        return integer1.compareTo(integer2);
                    }
                });
            }
        }
    }

    /**
     * 判断用户或用户组织的权限是否在权限表存在
     * 
     */
    public boolean existUserPerm(Long userId, Long orgId) {
        // True when perm_userperm has a row for this user and org.
        return QueryServiceHelper.exists("perm_userperm", new QFilter[] {new QFilter("user", "=", userId),
            new QFilter("org", "=", orgId)});
    }

    /**
     * Writes nodeMap and parentMap under this instance's keys and the name maps under fixed keys;
     * the name map key follows enable, matching what the constructor read.
     */
    private void updateCache() {
        permPageCacheUtil.putBigObject(nodeMapPgKey, SerializationUtils.toJsonString(nodeMap));
        permPageCacheUtil.putBigObject(parentMapPgKey, SerializationUtils.toJsonString(parentMap));
        permPageCacheUtil.put("appNodeNameMap", SerializationUtils.toJsonString(appNodeNameMap));
        if (enable) {
            permPageCacheUtil.put("nodeIdAndNameMap",
                SerializationUtils.toJsonString(nodeIdAndNameMap));
        } else {
            permPageCacheUtil.put("nodeIdAndNameMapForbid",
                SerializationUtils.toJsonString(nodeIdAndNameMap));
        }
    }

    /**
     * 获取用户已经设置过的实体，entityNumber集合
     * 
     */
    public List<String> getHasSetPermEntityKeys(String hasSetCacheKey) {
        // Returns the cached keys, in the form entNum@appId, or an empty list when absent.
        List<String> hasSetEntityKeys = new ArrayList<>();
        String hasSetPermCache = permPageCacheUtil.get(hasSetCacheKey);
        if (StringUtils.isNotEmpty(hasSetPermCache)) {
            hasSetEntityKeys = SerializationUtils.fromJsonStringToList(hasSetPermCache, String.class);
        }
        if (null == hasSetEntityKeys) {
            hasSetEntityKeys = new ArrayList<>();
        }
        return hasSetEntityKeys;
    }

    /**
     * 从页面缓存获取功能权限map
     * 
     */
    @SuppressWarnings("unchecked")
    public Map<String, List<String>> getFpsFromCache(String pgCacheKey) {
        // A missing or empty entry yields an empty LinkedHashMap.
        Map<String, List<String>> resultMap = null;
        String jsonStr = permPageCacheUtil.getBigObject(pgCacheKey);
        if (StringUtils.isEmpty(jsonStr)) {
            resultMap = new LinkedHashMap<>(8);
        } else {
            resultMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        }
        return resultMap;
    }

    /**
     * 从页面缓存获取可改变的功能权限map
     */
    @SuppressWarnings("unchecked")
    public Map<String, List<String>> getMayChangeFpsMap(String pgCacheKey) {
        Map<String, List<String>> resultMap = null;
        String jsonStr = permPageCacheUtil.getBigObject(pgCacheKey);
        if (StringUtils.isEmpty(jsonStr)) {
            resultMap = new LinkedHashMap<>(8);
        } else {
            resultMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
        }
        return resultMap;
    }

    /**
     * 过滤下来的应用id list, 如当有搜索时，存放搜索出来的应用ids.
     */
    private void appendAppFilter(StringBuilder sb, List<String> filterAppIds) {
        // 过滤标准黑名单应用
        String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
        // The run-mode blacklist string is appended as given, so it must already be an SQL list of
        // quoted ids.
        if (StringUtils.isNotEmpty(appIdBlackList)) {
            sb.append(" and app.fid not in (").append(appIdBlackList).append(')');
        }

        // 过滤标准配置黑名单应用
        List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
        // Standard blacklist ids are quoted in place in the list PermFormCommonUtil returned.
        if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
            for (int i = 0; i < appIdsBlackListFromStd.size(); i++) {
                appIdsBlackListFromStd.set(i, "'" + appIdsBlackListFromStd.get(i) + "'");
            }

            String appIds = String.join(",", appIdsBlackListFromStd);
            if (StringUtils.isNotEmpty(appIds)) {
                sb.append(" and app.fid not in (").append(appIds).append(')');
            }
        }

        boolean chkincludeall = false;
        String includeall = permPageCacheUtil.get("pageCache_chkincludeall");
        if (StringUtils.isNotEmpty(includeall)) {
            chkincludeall = Boolean.parseBoolean(includeall);
        }

        // App filters apply only when present and include-all is unchecked; each filtered app's
        // extension apps join the list, and disabled apps are excluded only in this case. Example:
        // [A] with extension E gives AND app.FID IN ('A','E').
        if (filterAppIds != null && !filterAppIds.isEmpty() && !chkincludeall) {
            // 加入扩展应用
            Map<String, List<String>> allExtAppIdMap = PermFormCommonUtil.getAllExtAppIds(filterAppIds);

            sb.append(" AND app.FID IN (");
            List<String> finalFilterAppIds = new ArrayList<>(8);
            finalFilterAppIds.addAll(filterAppIds);
            if (allExtAppIdMap != null && !allExtAppIdMap.isEmpty()) {
                for (int i = 0; i < filterAppIds.size(); i++) {
                    List<String> extAppIds = allExtAppIdMap.get(filterAppIds.get(i));
                    if (extAppIds == null || extAppIds.isEmpty()) {
                        continue;
                    }
                    finalFilterAppIds.addAll(extAppIds);
                }
            }

            for (int i = 0; i < finalFilterAppIds.size(); i++) {
                String id = finalFilterAppIds.get(i);
                sb.append('\'').append(id).append('\'');
                if (i != finalFilterAppIds.size() - 1) {
                    sb.append(',');
                }
            }
            sb.append(')');

            // 过滤已禁用应用
            Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
            if (null != disabledAppIds && !disabledAppIds.isEmpty()) {
                String disabledAppIdsStr = String.join("','", disabledAppIds);
                sb.append(" and app.FID not in ('").append(disabledAppIdsStr).append("')");
            }
        }
    }

    /**
     * Cloud numbers from FormShowParam_cloudNums restrict the clouds; run-mode and standard
     * blacklists and disabled clouds are excluded. Example: a,b gives and cloud.fnumber
     * in('a','b').
     */
    private void appendCloudFilter(StringBuilder sb) {
        //云cloud过滤
        String filterCloudNums = permPageCacheUtil.get("FormShowParam_cloudNums");
        if (StringUtils.isNotEmpty(filterCloudNums)) {
            String[] filterCloudNumArr = filterCloudNums.split(",");
            if (filterCloudNumArr != null && filterCloudNumArr.length > 0) {
                sb.append(" and cloud.fnumber in(");
                for (int i = 0; i < filterCloudNumArr.length; i++) {
                    if (StringUtils.isEmpty(filterCloudNumArr[i])) {
                        continue;
                    }
                    sb.append('\'').append(filterCloudNumArr[i].trim()).append('\'');
                    if (i != filterCloudNumArr.length - 1) {
                        sb.append(',');
                    }

                }
                sb.append(") ");
            }
        }

        // 标准配置黑名单过滤
        String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
        if (StringUtils.isNotEmpty(cloudIdBlackList)) {
            sb.append(" and cloud.fid not in (").append(cloudIdBlackList).append(')');
        }
        List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
            for (int i = 0; i < cloudIdsBlackListFromStd.size(); i++) {
                cloudIdsBlackListFromStd.set(i, "'" + cloudIdsBlackListFromStd.get(i) + "'");
            }
            String cloudIds = String.join(",", cloudIdsBlackListFromStd);
            if (StringUtils.isNotEmpty(cloudIds)) {
                sb.append(" and cloud.fid not in (").append(cloudIds).append(')');
            }
        }

        // 过滤已禁用云
        Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
        if (null != disabledCloudIds && !disabledCloudIds.isEmpty()) {
            String disabledCloudIdsStr = String.join("','", disabledCloudIds);
            sb.append(" and cloud.fid not in ('").append(disabledCloudIdsStr).append("') ");
        }
    }


    /**
     * Works like searchUserFuncPermTreeByText on any tree and leaves the search-mode flag alone;
     * entity nodes are not marked as parents when the tree's key contains fieldperm or data.
     */
    public void searchPermTreeWithTreeView(String text, TreeView treeView) {
        if (!SqlUtil.checkSearchText(text)) {
            treeView.getView().showTipNotification(ResManager.loadKDString("搜索中存在非法字符（%，'）或全部为_。", "UserFuncPermTreeUtil_2", "bos-permission-formplugin", new Object[]{}));
            return;
        }

        boolean isShowNum = getIsShowNumFlag();


        String langStr = RequestContext.get().getLang().name();
        DataSet dataSet = null;
        try {
            String likeText = "%" + text + "%";
            List<Object> params = new ArrayList<>(3);
            StringBuilder sql = new StringBuilder("SELECT FID, FNAME FROM T_META_MAINENTITYINFO_L ")
                    .append(" WHERE (FNAME LIKE ?");
            params.add(likeText);
            if (isShowNum) {
                sql.append(" OR FID LIKE ? ");
                params.add(likeText);
            }
            sql.append(") AND FLOCALEID = ? ");
            params.add(langStr);
            try {
                // 实体元数据的库是meta
                dataSet = DB.queryDataSet(this.getClass().getName() + ".searchUserFuncPermTree." + text, DBRoute.meta, sql.toString(), params.toArray());
            } catch (Exception e) {
                logger.warn("搜索" + text + "查询失败", e);
            }

            treeView.deleteAllNodes();
            TreeNode rootNode = createRootNode();
            treeView.addNode(rootNode);
            String rootNodeId = rootNode.getId();
            Set<String> cloudIds = new HashSet<>();
            Set<String> appIds = new HashSet<>();
            String cloudId = null;
            String appId = null;
            String entityNum = null;
            String appName = null;
            String cloudName = null;
            String entityName = null;
            String key = null;

            cloudIdAndNumMap = getCloudIdAndNumMap();
            if (blackMap == null){
                blackMap = PermCommonUtil.getImpleConfigBlack();
            }
            Map<String, Set<String>> appAndEntityBlackMap = null;
            if (!CollectionUtils.isEmpty(blackMap)){
                appAndEntityBlackMap = (Map<String, Set<String>>) blackMap.get("entityBlack");
            }

            if (dataSet == null) {
                return;
            }

            dataSet = addGrayInfoToDSForSearch(dataSet, text);
            if (dataSet == null) {
                return;
            }

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                entityNum = row.getString("FID");
                entityName = row.getString("FNAME");
                if (isShowNum) {
                    entityName = entityName + "(" + entityNum + ")";
                }
                for (Map.Entry<String, String> entry : parentMap.entrySet()) {
                    key = entry.getKey();
                    if (!key.endsWith("#entity")) {
                        continue;
                    }
                    String tempEntityNum = key.substring(key.indexOf('|') + 1, key.indexOf('@'));
                    if (!tempEntityNum.equals(entityNum)) {
                        continue;
                    }
                    appId = entry.getValue();
                    cloudId = parentMap.get(appId);
                    appName = isShowNum ? appNodeNameMap.get(appId) : nodeIdAndNameMap.get(appId);
                    cloudName = isShowNum ? (nodeIdAndNameMap.get(cloudId) + "(" + cloudIdAndNumMap.get(cloudId.substring(0, cloudId.indexOf("#"))) + ")") : nodeIdAndNameMap.get(cloudId);
                    Set<String> blackEntities = CollectionUtils.isEmpty(appAndEntityBlackMap) ? null
                            : appAndEntityBlackMap.get(appId);
                    if (!CollectionUtils.isEmpty(blackEntities) && blackEntities.contains(entityNum)) {
                        continue;
                    }
                    if (cloudIds.contains(cloudId)) {
                        if (appIds.contains(appId)) {
                            Set<String> entities = null;
                            if (!CollectionUtils.isEmpty(appAndEntityBlackMap)) {
                                entities = appAndEntityBlackMap.get(appId);
                            }
                            if (!CollectionUtils.isEmpty(entities) && entities.contains(entityNum)) {
                                continue;
                            }
                            TreeNode appNode = rootNode.getTreeNode(appId, 2);
                            boolean isParent = true;
                            String treeKey = treeView.getTreeState().getKey();
                            if (treeKey.contains("fieldperm") || treeKey.contains("data")) {
                                isParent = false;
                            }
                            TreeNode entityNode = new TreeNode(appId, key, entityName, isParent);
                            appNode.addChild(entityNode);
                            treeView.expand(appId);
                        } else {
                            TreeNode cloudNode = rootNode.getTreeNode(cloudId, 1);
                            TreeNode appNode = new TreeNode(cloudId, appId, appName, true);
                            appIds.add(appId);
                            cloudNode.addChild(appNode);
                            treeView.expand(cloudId);
                            boolean isParent = true;
                            String treeKey = treeView.getTreeState().getKey();
                            if (treeKey.contains("fieldperm") || treeKey.contains("data")) {
                                isParent = false;
                            }
                            TreeNode entityNode = new TreeNode(appId, key, entityName, isParent);
                            appNode.addChild(entityNode);
                            treeView.expand(appId);
                        }
                    } else {
                        TreeNode cloudNode = new TreeNode(rootNodeId, cloudId, cloudName, true);
                        cloudIds.add(cloudId);
                        rootNode.addChild(cloudNode);
                        treeView.expand(rootNodeId);
                        TreeNode appNode = new TreeNode(cloudId, appId, appName, true);
                        appIds.add(appId);
                        cloudNode.addChild(appNode);
                        treeView.expand(cloudId);
                        boolean isParent = true;
                        String treeKey = treeView.getTreeState().getKey();
                        if (treeKey.contains("fieldperm") || treeKey.contains("data")) {
                            isParent = false;
                        }
                        TreeNode entityNode = new TreeNode(appId, key, entityName, isParent);
                        appNode.addChild(entityNode);
                        treeView.expand(appId);
                    }
                }
            }
        } finally {
            PermCommonUtil.closeDataSet(dataSet);
        }
    }

    public void setOrgIds(List<String> orgIds) {
        this.orgIds = orgIds;
    }

    public List<String> getOrgIds() {
        return this.orgIds;
    }

    /**
     * 根据分配给指定用户的灰度应用，构造与参考数据集结构相同的灰度权限项数据集
     */
    private DataSet getGrayInfoDataSet(DataSet refDS) {
        // 目标用户
        String assignPermUserId = permPageCacheUtil.get("to_be_assigned_user_id");
        // Returns null when the user has no gray apps or no gray entity numbers. Row values are
        // filled by refDS column name, so columns not set here, such as DBDATA, stay null, and
        // queryDataBySQL applies the control check to these rows.
        String accountId = RequestContext.get().getAccountId();
        // 目标用户对应的灰度的所有应用
        Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);
        if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
            return null;
        }

        Set<String> userGrayAppNums = appNumAndGroupMap.keySet();
        // <应用编码,实体编码集合>
        Map<String, Set<String>> appNumEntNumMap = new HashMap<>();
        Set<String> appGroups = new HashSet<>(8);
        for (String appGroup : appNumAndGroupMap.values()) {
            if (StringUtils.isEmpty(appGroup)) {
                continue;
            }
            appGroups.add(appGroup);
        }
        for (String appGroup : appGroups) {
            List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
            for (FormConfig fc : formConfigs) {
                String tempAppNum = fc.getBizAppNumber();
                String entityNum = fc.getEntityTypeId();
                if (!userGrayAppNums.contains(tempAppNum) || !StringUtils.isNotEmpty(tempAppNum)) {
                    continue;
                }
                appNumEntNumMap.computeIfAbsent(tempAppNum, k -> new HashSet<>()).add(entityNum);
            }
        }

        // <云id,[应用id,应用编码]列表>
        List<AppInfo> grayAppInfos = PermGrayHelper.loadGrayAppInfoList();
        Map<String, List<String[]>> cloudAppMap = new HashMap<>();
        for (String tempAppNum : appNumEntNumMap.keySet()) {
            AppInfo appInfo = PermGrayHelper.findGrayAppInfoByNum(tempAppNum, grayAppInfos);
            if (appInfo == null) {
                continue;
            }
            String cloudId = appInfo.getCloudId();
            String appId = appInfo.getId();
            cloudAppMap.computeIfAbsent(cloudId, k -> new ArrayList<>()).add(new String[]{appId, tempAppNum});
        }

        // Cloud names for the clouds of the gray apps, read through the cache.
        Map<Object, DynamicObject> cloudObjMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud",
                "id,name", new QFilter("id", "in", cloudAppMap.keySet()).toArray());
        Collection<DynamicObject> values = cloudObjMap.values();
        Map<String, String> cloudIdNameMap = new HashMap<>(values.size());
        for (DynamicObject cloudObj : values) {
            String cloudId = (String) cloudObj.getPkValue();
            String cloudName = cloudObj.getString("name");
            cloudIdNameMap.put(cloudId, cloudName);
        }

        StringBuilder sbEntNumSqlStr = new StringBuilder();
        for (Set<String> tempEntNums : appNumEntNumMap.values()) {
            if (CollectionUtils.isEmpty(tempEntNums)) {
                continue;
            }
            for (String tempEntNum : tempEntNums) {
                sbEntNumSqlStr.append('\'').append(tempEntNum).append('\'').append(',');
            }
        }
        // The trailing comma is removed: 'a','b', becomes 'a','b'.
        int lastCommaIndex = sbEntNumSqlStr.lastIndexOf(",");
        if (lastCommaIndex != -1) {
            sbEntNumSqlStr.deleteCharAt(lastCommaIndex);
        }
        if (StringUtils.isEmpty(sbEntNumSqlStr.toString())) {
            return null;
        }

        StringBuilder sbQueryFunPermSql = new StringBuilder("select fid, fdentitytypeid, fentitytypeid, fpermitemid from t_perm_functionperm ")
                .append(" where fentitytypeid in(").append(sbEntNumSqlStr).append(") ");
        // <实体编码,[权限项id,功能权限id]列表>
        Map<String, List<String[]>> entPermItemMap = new HashMap<>(8);
        Map<String, String> entNumIdMap = new HashMap<>(8);
        Set<String> permItemIds = new HashSet<>();
        // Collects, per entity number, pairs of item id and function permission id, plus the
        // entity id and all item ids.
        DB.query(DBRoute.permission, sbQueryFunPermSql.toString(), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws Exception {
                while (rs.next()) {
                    String funPermId = rs.getString("fid");
                    String entId = rs.getString("fdentitytypeid");
                    String entNum = rs.getString("fentitytypeid");
                    String permItemId = rs.getString("fpermitemid");
                    entPermItemMap.computeIfAbsent(entNum, k -> new ArrayList<>())
                            .add(new String[]{permItemId, funPermId});
                    entNumIdMap.put(entNum, entId);
                    permItemIds.add(permItemId);
                }
                return null;
            }
        });

        // <权限项id,[权限项编码,权限项名称]>
        Map<String, String[]> permItemInfoMap = new HashMap<>();
        // Item numbers and names, read through the cache, keyed by item id.
        Map<Object, DynamicObject> permItemObjMap = BusinessDataServiceHelper.loadFromCache("perm_permitem",
                "id,number,name", new QFilter("id", "in", permItemIds).toArray());
        for (DynamicObject permItemObj : permItemObjMap.values()) {
            String permItemId = permItemObj.getString("id");
            String permItemNum = permItemObj.getString("number");
            String permItemName = permItemObj.getString("name");
            permItemInfoMap.computeIfAbsent(permItemId, k -> new String[]{permItemNum, permItemName});
        }

        Algo algo = Algo.create(UserFuncPermTreeUtil.class.getName() + ".addGrayInfoToDS");
        RowMeta rowMeta = refDS.getRowMeta();
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        Field[] fields = rowMeta.getFields();

        List<Map<String, Object>> grayDataList = new ArrayList<>();
        for (Map.Entry<String, String> cloudEntry : cloudIdNameMap.entrySet()) {
            String cloudId = cloudEntry.getKey();
            String cloudName = cloudEntry.getValue();
            List<String[]> appInfos = cloudAppMap.get(cloudId);
            if (CollectionUtils.isEmpty(appInfos)) {
                continue;
            }
            for (String[] appInfoArr : appInfos) {
                String appId = appInfoArr[0];
                String tempAppNum = appInfoArr[1];
                Set<String> entNums = appNumEntNumMap.get(tempAppNum);
                if (CollectionUtils.isEmpty(entNums)) {
                    continue;
                }
                for (String entNum : entNums) {
                    List<String[]> permItemInfos = entPermItemMap.get(entNum);
                    if (CollectionUtils.isEmpty(permItemInfos)) {
                        continue;
                    }
                    String entId = entNumIdMap.get(entNum);
                    for (String[] permItemArr : permItemInfos) {
                        String permItemId = permItemArr[0];
                        String[] permItemInfoArr = permItemInfoMap.get(permItemId);
                        String permItemNum = permItemInfoArr[0];
                        String permItemName = permItemInfoArr[1];
                        Map<String, Object> grayDataInfo = new HashMap<>();
                        grayDataInfo.put("permitem_num", permItemNum);
                        grayDataInfo.put("permiteml_id", permItemId);
                        grayDataInfo.put("permiteml_name", permItemName);
                        grayDataInfo.put("entd_num", entNum);
                        grayDataInfo.put("entd_id", entId);
                        grayDataInfo.put("cloudl_id", cloudId);
                        grayDataInfo.put("cloudl_name", cloudName);
                        grayDataInfo.put("app_id", appId);
                        grayDataInfo.put("app_num", tempAppNum);
                        // Gray rows carry industry 0, so no industry suffix, and deploy status 2
                        // like deployed apps.
                        grayDataInfo.put("app_industry", 0L);
                        grayDataInfo.put("app_deploy", "2");
                        grayDataList.add(grayDataInfo);
                    }
                }
            }
        }

        // Each row takes, for every column of refDS, the value stored under that column name.
        for (Map<String, Object> dataMap : grayDataList) {
            Object[] rowDataArr = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                rowDataArr[i] = dataMap.get(fields[i].getName());
            }
            builder.append(rowDataArr);
        }
        DataSet grayDataset = builder.build();
        return grayDataset;
    }

    /**
     * 根据需要搜索的名字，从分配给指定用户进行灰度控制的元数据集合中找到符合条件的元数据，包括实体名和实体编码
     */
    private DataSet getGrayInfoDataSetForSearch(DataSet refDS, String searchText) {

        // Finds gray entities whose caption contains the text, or whose number does when numbers
        // are shown, and returns them as FID and FNAME rows in refDS's layout; null when refDS is
        // null or the user has no gray apps.
        if (refDS == null) {
            return null;
        }

        // 目标用户
        String assignPermUserId = permPageCacheUtil.get("to_be_assigned_user_id");
        String accountId = RequestContext.get().getAccountId();
        // 目标用户对应的灰度的所有应用
        Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);
        if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
            return null;
        }

        // <实体编码,实体名称>
        Map<String, String> entNumNameMap = new HashMap<>();

        Set<String> appGroups = new HashSet<>(8);
        for (String appGroup : appNumAndGroupMap.values()) {
            if (StringUtils.isEmpty(appGroup)) {
                continue;
            }
            appGroups.add(appGroup);
        }
        boolean isShowNum = getIsShowNumFlag();
        for (String appGroup : appGroups) {
            List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
            for (FormConfig fc : formConfigs) {
                String entityNum = fc.getEntityTypeId();
                String entityName = fc.getCaption().getLocaleValue();
                if (!entityName.contains(searchText) && !(isShowNum && entityNum.contains(searchText))) {
                    continue;
                }
                entNumNameMap.put(entityNum, entityName);
            }
        }

        Algo algo = Algo.create(UserFuncPermTreeUtil.class.getName() + ".addGrayInfoToDS");
        RowMeta rowMeta = refDS.getRowMeta();
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
        Field[] fields = rowMeta.getFields();

        List<Map<String, Object>> grayDataList =
                new ArrayList<Map<String, Object>>(entNumNameMap.size());

        for (Map.Entry<String, String> entry : entNumNameMap.entrySet()) {
            Map<String, Object> grayDataInfo = new HashMap<>(2);
            grayDataInfo.put("FID", entry.getKey());
            grayDataInfo.put("FNAME", entry.getValue());
            grayDataList.add(grayDataInfo);
        }

        for (Map<String, Object> dataMap : grayDataList) {
            Object[] rowDataArr = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                rowDataArr[i] = dataMap.get(fields[i].getName());
            }
            builder.append(rowDataArr);
        }
        DataSet grayDataset = builder.build();
        return grayDataset;
    }

    /** 搜索时将灰度信息合并到结果数据集中 */
    private DataSet addGrayInfoToDSForSearch(DataSet finalDS, String searchText) {
        // 获取灰度信息
        DataSet grayDataSet = getGrayInfoDataSetForSearch(finalDS, searchText);
        // Without gray rows the query result is returned unchanged.
        if(grayDataSet == null) {
            return finalDS;// 数据为空，不做添加处理
        }

        finalDS = finalDS.union(grayDataSet);
        return finalDS;
    }

    /**
     * Returns the org-prefixed keys of the direct-assign user from the page cache under
     * scene$mainObjId, loading them with DirectAuthorizeHelper and storing them on a miss. Outside
     * that scene, or with no user id, returns a new empty set. Throws when the set exceeds
     * MAXCOUNT_ASSIGNPERM.
     */
    private Set<String> getTreeCachedFuncPermSet(PermPageCacheUtil pPermPageCacheUtil) {

        // 仅直接授权场景且有被授权用户时才使用缓存，否则返回空集合
        if (!isDirectAssignPermScene() || StringUtils.isEmpty(this.mainObjId)) {
            return new HashSet<>(0);
        }

        Set<String> set = null;
        String mapPgKey = scene + "$" + mainObjId;
        String cachedValue = pPermPageCacheUtil.getBigObject(mapPgKey);
        if (StringUtils.isEmpty(cachedValue)) {
            UserDirectPermReq req = new UserDirectPermReq();
            req.setUserId(Long.parseLong(mainObjId));
            req.setDimType(dimension);
            // 页面缓存中没有时，查询用户的直接授权功能权限并放入页面缓存
            set = DirectAuthorizeHelper.getUserFuncPermSet(req);
            pPermPageCacheUtil.putBigObject(mapPgKey, SerializationUtils.toJsonString(set));
        } else {
            set = SerializationUtils.fromJsonString(cachedValue, Set.class);
        }

        // 权限数据过多时提示改用角色授权或全功能用户
        if (set.size() > AssignPermConst.MAXCOUNT_ASSIGNPERM) {
            throw new KDBizException(
                    ResManager.loadKDString("当前被授权用户分配了太多权限数据，会有较差性能体验，建议删去此处分配，换用角色授权或全功能用户。",
                            "UserFuncPermTreeUtil_1", "bos-permission-formplugin", new Object[0]));
        }
        return set;
    }

    /**
     * Writes the set under scene$mainObjId, turning null into an empty set; does nothing outside
     * the direct-assign scene or without a user id.
     */
    private void setTreeCachedFuncPermSet(PermPageCacheUtil pPermPageCacheUtil, Set<String> treeCachedFuncPermSet) {
        if (!isDirectAssignPermScene() || StringUtils.isEmpty(this.mainObjId)) {
            return;
        }
        if (null == treeCachedFuncPermSet) {
            treeCachedFuncPermSet = new HashSet<>(8);
        }
        String mapPgKey = scene + "$" + mainObjId;
        pPermPageCacheUtil.putBigObject(mapPgKey, SerializationUtils.toJsonString(treeCachedFuncPermSet));
    }

    /**
     * Removes every cached key starting with dimId|. Example: dims {100} drop 100|A|bd_a|p1 but
     * keep 200|A|bd_a|p1.
     */
    public void delTreeCachedFuncPermSetByDim(Set<Object> dimIdsSet) {
        // 仅直接授权场景下处理
        if (!isDirectAssignPermScene()) {
            return;
        }
        Set<String> treeCachedFuncPermSet = getTreeCachedFuncPermSet(permPageCacheUtil);
        if (null == treeCachedFuncPermSet || treeCachedFuncPermSet.isEmpty() || null == dimIdsSet
                || dimIdsSet.isEmpty()) {
            return;
        }
        Set<String> delFucPermList = new HashSet<>(8);
        for (Object dimId : dimIdsSet) {
            for (String treeCachedFuncPerm : treeCachedFuncPermSet) {
                if (treeCachedFuncPerm.startsWith(dimId + "|")) {
                    delFucPermList.add(treeCachedFuncPerm);
                }
            }
        }
        // 将删除后的数据写回页面缓存
        if (null == delFucPermList || delFucPermList.isEmpty()) {
            return;
        }
        List<String> afterDelFuncPermSet =
                ListUtil.removeAll(new LinkedList<String>(treeCachedFuncPermSet), new LinkedList<String>(delFucPermList));
        setTreeCachedFuncPermSet(permPageCacheUtil, new HashSet<>(afterDelFuncPermSet));
    }
    /**
     * Passing SCENE_USERDIRECTASSIGNPERM turns on the direct-assign bookkeeping in queryDataBySQL,
     * recursionDel and the cached permission set.
     */
    public void setScene(String scene) {
        this.scene = scene;
    }
    /**
     * Must be a numeric user id string for getTreeCachedFuncPermSet.
     */
    public void setMainObjId(String mainObjId) {
        this.mainObjId = mainObjId;
    }
    /**
     * Falls back from localized name to app number to app id. Example: app A with number fi and
     * name Finance gives Finance(fi) when numbers are shown, fi when the name is blank, and A when
     * no number is known.
     */
    private String getAppName(String appId, Map<String, String> allAppIdNumberMap, Map<String, AppInfo> allAppInfo,
            boolean isShowNum) {
        // 根据应用Id取应用编码，再从应用信息中取显示名称
        String orgnlAppNum = allAppIdNumberMap.get(appId);
        if (StringUtils.isEmpty(orgnlAppNum)) {
            return appId; // 无应用编码时用应用Id展示
        }
        AppInfo appInfo = allAppInfo.get(orgnlAppNum);
        String appName = "";
        if (appInfo != null) {
            appName = appInfo.getName().getLocaleValue();
            if (StringUtils.isEmpty(appName)) {
                appName = orgnlAppNum;
            } else if (isShowNum) {
                appName = appName + "(" + orgnlAppNum + ")";
            }
        } else {
            appName = orgnlAppNum; // 无应用信息时用应用编码展示
        }
        return appName;
    }



    /**
     * Example: item p1 with number view and name View gives View(view) when numbers are shown,
     * view when the name is blank, and p1 when the item is unknown.
     */
    private String getPermItemName(String permItemId, Map<String, Map<String, String>> allPermItemIdNumberMap, boolean isShowNum) {
        String permItemName = "";
        String permItemNum = "";
        // 无名称时用编码展示，无权限项信息时用Id展示
        Map<String, String> permItemInfoMap = allPermItemIdNumberMap.get(permItemId);
        if(permItemInfoMap != null) {
            permItemNum = permItemInfoMap.get("number");
            permItemName = permItemInfoMap.get("name");
            if(StringUtils.isEmpty(permItemName)){
                permItemName = permItemNum;
            }else if (isShowNum) {
                permItemName = permItemName + "(" + permItemNum + ")";
            }
        }else {
            permItemName = permItemId;
        }
        return permItemName;
    }

    /**
     * A blank name yields the number alone, even when numbers are shown.
     */
    private String getCloudName(String cloudId, String cloudNum, Map<String, String> allCloudIdNameMap, boolean isShowNum) {
        // 根据云Id取显示名称
        String result = "";
        String cloudName = allCloudIdNameMap.get(cloudId);
        if (StringUtils.isEmpty(cloudName)) {
            result = cloudNum; // 名称为空则用云编码展示
        }else if(isShowNum){ // 判断是否需要展示编码
            result = cloudName + "(" + cloudNum + ")";
        }
        else {
            result = cloudName;
        }
        return result;
    }
    /**
     * True only when isShowNum holds text that parses as true.
     */
    private boolean getIsShowNumFlag() {
        return permPageCacheUtil.get("isShowNum") != null
                && Boolean.parseBoolean(permPageCacheUtil.get("isShowNum"));
    }

    /**
     * Fetched once per instance; an empty result is fetched again on the next call.
     */
    private Map<String, String> getCloudIdAndNumMap() {
        if (CollectionUtils.isEmpty(cloudIdAndNumMap)) {
            cloudIdAndNumMap = CloudHelper.getCloudIdAndNum();
        }
        return cloudIdAndNumMap;
    }}
