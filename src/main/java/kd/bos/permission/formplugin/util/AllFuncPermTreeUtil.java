/*
 * Builds a function-permission tree on a TreeView and loads it level by level: root, cloud, app,
 * entity, then permission item. The constructor stores the entity-to-app map, the entity design
 * map and the system-app list in the page cache once. Later calls rebuild those cached maps into
 * in-memory DataSets and join them with metadata queries. initTree fills the root with cloud
 * nodes, and once initListener registers this object, queryTreeNodeChildren uses the expanded
 * node's id suffix to call addAppNode, addEntityNode or addPermItemNode.
 * searchAllFuncPermTreeByText rebuilds the whole tree at once from a text match, and filter sets,
 * page-cache keys, blacklists and gray app groups narrow every level.
 */
package kd.bos.permission.formplugin.util;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormConfig;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IndustryHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.enumeration.PermTreeLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Acts as the tree's expand listener and keeps per-page state: the page-cache wrapper, filter sets
 * and a lazily loaded blacklist map. Node ids carry their ancestry: clouds are cloudId#cloud, apps
 * appId#app, entities entId|entNum@appId#entity and permission items entNum|itemId@appId#permItem.
 */
public class AllFuncPermTreeUtil implements TreeNodeQueryListener {
	/**
	 * Resource project name passed to every ResManager.loadKDString lookup here.
	 */
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";
	/**
	 * Page-cache key; when it holds "true", cloud, app, entity and permission-item names get a
	 * "(number)" suffix.
	 */
	private static final String ISSHOWNUM = "isShowNum";

	private static Log logger = LogFactory.getLog(AllFuncPermTreeUtil.class);

	/**
	 * Root node id; expanding it loads nothing, because queryTreeNodeChildren finds none of the
	 * cloud, app or entity suffixes in it.
	 */
	public static final String ID_ROOTNODE = "root#FIRST";
	public static final String NODESUFFIX_FIRST = "#" + PermTreeLevel.FIRST;
	/**
	 * The level suffixes below are matched with indexOf(...) > 0 in queryTreeNodeChildren, so a
	 * suffix only counts when a non-empty id comes before it.
	 */
	public static final String NODESUFFIX_CLOUD = "#cloud";
	public static final String NODESUFFIX_APP = "#app";
	public static final String NODESUFFIX_ENTITY = "#entity";
	public static final String NODESUFFIX_PERMITEM = "#permItem";
	private static final String FIELD_APP_MASTERID = "app_masterid";
	/**
	 * Same text as the page-cache key that appendUserType and the gray-node methods read as a
	 * literal to find the user being assigned permissions.
	 */
	@Deprecated
	public static final String TO_BE_ASSIGNED_USER_ID = "to_be_assigned_user_id";
	/**
	 * Marker put into the map returned by getIfSkipMap when that map came from the page cache
	 * rather than being created empty.
	 */
	private static final String FLAG_HASLOADEDFROMCACHE = "flag_hasLoadedFromCache";
	/**
	 * Page-cache key for the JSON list of form numbers that addEntityNode turns into an IN
	 * whitelist; the code reads it by literal.
	 */
	private static final String CACHE_SHOW_FORMNUMS = "cache_show_formnums";
	/**
	 * Page-cache key for the JSON list of form numbers to hide, used by search and addEntityNode
	 * after adding the admin-group forms.
	 */
	private static final String CACHE_NOTSHOW_FORMNUMS = "cache_notshow_formnums";
	public static final String BASESERVICE_BIZAPPID = "83bfebc8000037ac";
	/**
	 * Big-object cache key for the JSON map from entity id to app ids, written in the constructor
	 * and read by entAppMap2Ds.
	 */
	private static final String ENTAPPMAP = "entAppMap";
	/**
	 * Big-object cache key for the JSON entity design map, written in the constructor and read by
	 * entDesignMap2Ds.
	 */
	private static final String ENTDESIGNMAP = "entDesignMap";
	/**
	 * Keys into blackMap: cloudBlack and appBlack hold id sets that become NOT IN clauses, and
	 * entityBlack maps an app id to blocked entity numbers.
	 */
	private static final String CLOUD_BLACK = "cloudBlack";
	private static final String APP_BLACK = "appBlack";
	private static final String ENTITY_BLACK = "entityBlack";
	private static final String PERMISSION_BLACK = "permissionBlack";

	/**
	 * Tree control that receives every node built here; its view also supplies the page cache.
	 */
	private TreeView treeView = null;
	/**
	 * App number passed to getUserTypesByAppNum, which can force user-type filtering for apps.
	 */
	private String appNum = null;
	/**
	 * Resolved dimension type, seeded into myParaMap when that map has no "dimension" entry.
	 */
	private String dimension = null;
	/**
	 * Parameters merged into the entity control map by PermCommonUtil.getFormShowOnTreeStatusMap
	 * before any entity is filtered.
	 */
	Map<String, Object> myParaMap = null;
	private PermPageCacheUtil permPageCacheUtil = null;
	private Set<String> filterAppIds = null;
	private Set<String> filterEntNums = null;
	private Set<String> filterEntKeys = null;
	/**
	 * Per-instance cache from app id to its standard-blacklisted form numbers, filled on demand
	 * during search so each app is fetched once.
	 */
	private Map<String, List<String>> appAndEntNumsBlackMap = new HashMap<>(8);
	/**
	 * Implementation-config blacklist, loaded on first use by whichever of appendAppFilter,
	 * appendCloudFilter or addEntityNode runs first, then shared.
	 */
	private Map<String, Object> blackMap = null;
	/**
	 * Passed as the fourth TreeNode argument for entity nodes; cloud and app nodes pass true there
	 * and permission-item nodes false.
	 */
	private boolean ifShowPermItemNode = true;
	/**
	 * Gates logDebugInfo so the String.format work is skipped when it is false.
	 */
	private boolean needLogDebugInfo = true;
	/**
	 * Big-object cache key for the JSON list of system app ids; addPermItemNode checks an app
	 * against it.
	 */
	private static final String SYS_CLOUD_APP = "SYS_CLOUD_APP";

	/**
	 * Localized default text for the root node when no name is given.
	 */
	public static String getNAME_FUNCPERM() {
		return ResManager.loadKDString("功能权限", "AllFuncPermTreeUtil_0", SYSTEM_TYPE, new Object[0]);
	}

	/**
	 * Localized "all" text; search uses the same resource key as its root name when the filter
	 * list contains "FIRST".
	 */
	public static String getDataRuleRootNodeName() {
		return ResManager.loadKDString("全部", "AllFuncPermTreeUtil_1", SYSTEM_TYPE, new Object[0]);
	}

	/**
	 * Formats eagerly, so the arguments are turned into text whenever the flag is on, whatever the
	 * logger level.
	 */
	private void logDebugInfo(String debugInfo, Object... paramObjs) {
		if (!needLogDebugInfo) {
			return;
		}
		logger.debug(String.format(debugInfo, paramObjs));
	}

	/**
	 * 该构造函数已弃用，请使用带paraMap参数的构造函数
	 * */
	@Deprecated
	public AllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, boolean pIfShowPermItemNode) {
		// Passes a null paraMap, so the default parameter map is built.
		this(pTreeView, pAppNum, pDimension, pIfShowPermItemNode, null);
	}

	/**
	 * 该构造函数可指定是否需要显示权限项节点，以及传入过滤参数
	 * */
	public AllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, boolean pIfShowPermItemNode,
			Map<String, Object> paraMap) {
		// The four-argument constructor runs first and fills the page cache; only then is the
		// permission-item flag replaced.
		this(pTreeView, pAppNum, pDimension, paraMap);
		this.ifShowPermItemNode = pIfShowPermItemNode;
	}

	/**
	 * 该构造函数已弃用，请使用带paraMap参数的构造函数
	 * */
	@Deprecated
	public AllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension) {
		// Leaves ifShowPermItemNode at its default of true.
		this(pTreeView, pAppNum, pDimension, null);
	}

	/**
	 * Resolves the dimension, prepares myParaMap and makes sure the page cache holds the three
	 * lookup tables that every tree level reads later.
	 */
	public AllFuncPermTreeUtil(TreeView pTreeView, String pAppNum, String pDimension, Map<String, Object> paraMap) {
		this.treeView = pTreeView;
		this.appNum = pAppNum;
		// A null dimension, or one with no suitable type, falls back to DIM_ORG; otherwise the
		// first suitable type is kept, e.g. a result of {X, Y} gives X.
		if (pDimension == null) {
			this.dimension = "DIM_ORG";
		} else {
			String[] suitableDimType = PermCommonUtil.getSuitableDimType(pDimension);
			if (suitableDimType == null || suitableDimType.length <= 0) {
				this.dimension = "DIM_ORG";
			} else {
				this.dimension = suitableDimType[0];
			}
		}
		// Without a caller map, curDimNullShow is "1" only when the raw argument passes the
		// org-dimension check. A caller's map is used as is and receives the missing defaults
		// directly.
		if (null == paraMap) {
			myParaMap = new HashMap<>(8);
			myParaMap.put("dimension", dimension);
			myParaMap.put("dimDiffHide", "1");
			boolean isOrgDim = IsoDimHelper.checkOrgDim(pDimension);
			if (!isOrgDim) {
				myParaMap.put("curDimNullShow", "0");
			} else {
				myParaMap.put("curDimNullShow", "1");
			}
		} else {
			myParaMap = paraMap;
			if (null == myParaMap.get("dimension")) {
				myParaMap.put("dimension", dimension);
			}
			if (null == myParaMap.get("dimDiffHide")) {
				myParaMap.put("dimDiffHide", "1");
			}
		}
		// Every cache read and write in this class goes through this wrapper around the view's
		// page cache.
		IPageCache pageCache = pTreeView.getView().getService(IPageCache.class);
		permPageCacheUtil = new PermPageCacheUtil(pageCache);

		// 一次性逻辑：预存页面缓存
		String hasGetEntAppMap = this.permPageCacheUtil.get("hasGetEntAppMap");
		// The flag is set only when this constructor writes the map. If the map is already cached,
		// a later instance on the same page skips the expensive FormHelper call.
		if (StringUtils.isEmpty(hasGetEntAppMap)) {
			String entAppMapStr = this.permPageCacheUtil.getBigObject("entAppMap");
			if (StringUtils.isEmpty(entAppMapStr)) {
				// Stored as JSON because the page cache holds strings; entAppMap2Ds deserializes
				// it into a map from entity id to app ids.
				this.permPageCacheUtil.putBigObject("entAppMap",
						SerializationUtils.toJsonString(FormHelper.getEntAppMap()));
				this.permPageCacheUtil.put("hasGetEntAppMap", "1");
			}
		}

		String hasGetEntDesignMap = this.permPageCacheUtil.get("hasGetEntDesignMap");
		if (StringUtils.isEmpty(hasGetEntDesignMap)) {
			String entDesignMapStr = this.permPageCacheUtil.getBigObject("entDesignMap");
			if (StringUtils.isEmpty(entDesignMapStr)) {
				// A null argument to getEntDesignInfo is what gets stored here; entDesignMap2Ds
				// reads each value's "id" and "number".
				this.permPageCacheUtil.putBigObject("entDesignMap",
						SerializationUtils.toJsonString(FormHelper.getEntDesignInfo(null)));
				this.permPageCacheUtil.put("hasGetEntDesignMap", "1");
			}
		}

		String hasGetSysCloudApp = this.permPageCacheUtil.get("hasGetSysCloudApp");
		if (StringUtils.isEmpty(hasGetSysCloudApp)) {
			String sysCloudApps = this.permPageCacheUtil.getBigObject("SYS_CLOUD_APP");
			if (StringUtils.isEmpty(sysCloudApps)) {
				// addPermItemNode reads this back as a List and checks app ids against it to
				// decide whether admin system-permission limits apply.
				this.permPageCacheUtil.putBigObject("SYS_CLOUD_APP", SerializationUtils
						.toJsonString(AdminSchemeHelper.queryAllSysApp(false, true)));
				this.permPageCacheUtil.put("hasGetSysCloudApp", "1");
			}
		}

	}

	/**
	 * The filter sets below are applied as DataSet filters when cloud, app and entity nodes are
	 * built; search does not read them.
	 */
	public Set<String> getFilterAppIds() {
		return filterAppIds;
	}

	/**
	 * 指定需要查询的应用id的范围，如果这里不为空，则过滤只显示这些应用相关的权限节点
	 * 
	 * */
	public void setFilterAppIds(Set<String> filterAppIds) {
		this.filterAppIds = filterAppIds;
	}

	public Set<String> getFilterEntNums() {
		return filterEntNums;
	}

	/**
	 * 指定需要查询的单据编码的范围，如果这里不为空，则过滤只显示这些单据相关的权限节点
	 * 
	 * */
	public void setFilterEntNums(Set<String> filterEntNums) {
		this.filterEntNums = filterEntNums;
	}

	/**
	 * 指定需要查询的[单据@应用]的范围，如果这里不为空，则过滤只显示这些[单据@应用]相关的权限节点 格式: form1@app1
	 * 
	 * */
	public void setFilterEntKey(Set<String> pFilterEntKeys) {
		this.filterEntKeys = pFilterEntKeys;
	}

	public Set<String> getFilterEntKeys() {
		return filterEntKeys;
	}

	/**
	 * Without this registration, expanding a cloud, app or entity node loads no children.
	 */
	public void initListener() {
		treeView.addTreeNodeQueryListener(this);
	}

	public TreeNode createRootNode() {
		return createRootNode(null);
	}

	/**
	 * The root has an empty parent id and is created as expandable.
	 */
	public TreeNode createRootNode(String nodeName) {
		if (nodeName == null) {
			nodeName = getNAME_FUNCPERM();
		}
		TreeNode rootNode = new TreeNode("", ID_ROOTNODE, nodeName, true);
		return rootNode;
	}

	/**
	 * A fixed user-type list of "1,5" for BASE or "3" for SCP; any other number returns null, and
	 * appendUserType then uses only the assigned user's type.
	 */
	public static String getUserTypesByAppNum(String pAppNum) {
		if ("BASE".equals(pAppNum)) {
			return "1,5";
		} else if ("SCP".equals(pAppNum)) {
			return "3";
		}
		return null;
	}

	/**
	 * Builds an opened root and fills it with cloud nodes from every cloud (null node id); the
	 * root is shown only when ifShow is true.
	 */
	public TreeNode initTree(boolean ifShow, String rootNodeName) {
		TreeNode rootNode = createRootNode(rootNodeName);
		rootNode.setIsOpened(true);
		addCloudNode(rootNode, null, ifShow);
		return rootNode;
	}

	/**
	 * 刷新权限分配树：传入的节点名称与根节点名称不同时，只更新该节点名称
	 * 
	 * @param ifShow
	 *            是否显示到树上
	 * @param rootNodeName
	 *            根节点名称
	 * @param paramTreeNode
	 *            已有的根节点
	 * @return 根节点
	 */
	public TreeNode initTree(boolean ifShow, String rootNodeName, TreeNode paramTreeNode) {
		// Only renames an existing root when it is shown and its text differs; an equal name or a
		// null node falls through to a full rebuild.
		if (ifShow && null != paramTreeNode && !paramTreeNode.getText().equals(rootNodeName)) {
			paramTreeNode.setText(rootNodeName);
			this.treeView.addNode(paramTreeNode);
			return paramTreeNode;
		}
		return initTree(ifShow, rootNodeName);
	}

	public TreeNode initTree(boolean ifShow) {
		return initTree(ifShow, null);
	}

	/**
	 * 从页面缓存读取实体的控制状态
	 * 
	 * @return 实体编码与控制状态的对应关系
	 */
	public Map<String, String> getIfSkipMap() {
		// Entities whose value is "false" in this map are hidden at every level. The map is read
		// from the JSON that addCloudNode stores, or is a new empty map.
		Map<String, String> ifSkipMap = null;
		String ifSkipMapCacheStr = this.permPageCacheUtil.get("pgcache_EntityCtrlDim");
		if (StringUtils.isEmpty(ifSkipMapCacheStr)) {
			ifSkipMap = new HashMap<>(8);
		} else {
			ifSkipMap = SerializationUtils.fromJsonString(ifSkipMapCacheStr, Map.class);
			ifSkipMap.put(FLAG_HASLOADEDFROMCACHE, "1");
		}
		return ifSkipMap;
	}

	/**
	 * Appends AND clauses on the alias "app", so the caller's SQL must already hold a WHERE and
	 * that alias. showAll only skips the menu-parameter block; every later filter still applies.
	 */
	private void appendAppFilter(StringBuilder sb, boolean showAll) {
		// 菜单参数处理-appNum
		String filterAppNum = this.permPageCacheUtil.get("FormShowParam_appNum");
		if (StringUtils.isNotEmpty(filterAppNum) && !showAll) {
			// A list such as "a, b" becomes " and app.fnumber in('a','b') ", with each part
			// trimmed and escaped; empty parts add nothing.
			if (filterAppNum.contains(",")) {
				String[] filterAppNumArr = filterAppNum.split(",");
				sb.append(" and app.fnumber in(");
				for (int i = 0; i < filterAppNumArr.length; i++) {
					if (StringUtils.isEmpty(filterAppNumArr[i])) {
						continue;
					}
					sb.append('\'').append(escapeSqlLiteral(filterAppNumArr[i].trim())).append('\'');
					if (i != filterAppNumArr.length - 1) {
						sb.append(',');

					}
				}
				sb.append(") ");
			} else {
				// A single BASE or SCP value adds no number filter, since those two numbers drive
				// user-type filtering in getUserTypesByAppNum.
				if (!"BASE".equals(filterAppNum) && !"SCP".equals(filterAppNum)) {
					sb.append(" and app.fnumber = '").append(escapeSqlLiteral(filterAppNum)).append("' ");
				}
			}
		}

		// 管理员负责的应用范围
		String filterAppIdRangeCache = this.permPageCacheUtil.get("pageCache_adminChargeApp");
		if (StringUtils.isNotEmpty(filterAppIdRangeCache)) {
			// The admin's app ids lose the system apps unless system authority is on, then gain
			// each remaining app's extension app ids, so extended apps stay visible alongside
			// their originals.
			List<String> filterAppIds = SerializationUtils.fromJsonString(filterAppIdRangeCache, List.class);
			if (filterAppIds != null && !filterAppIds.isEmpty()) {
				// 所有的系统应用
				boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
				if (!enableSysAuthority) {
					List<String> allSysAppIds = AdminSchemeHelper.queryAllSysApp(false, false, true);
					if (allSysAppIds != null && !allSysAppIds.isEmpty()) {
						filterAppIds.removeAll(allSysAppIds);
					}
				}
				Map<String, List<String>> allExtAppIds = PermFormCommonUtil.getAllExtAppIds(filterAppIds);
				for (List<String> list : allExtAppIds.values()) {
					filterAppIds.addAll(list);
				}
				String filterAppIdsStr = String.join("','", filterAppIds);
				sb.append(" and app.fid in ('").append(filterAppIdsStr).append("') ");
			}
		}

		// 应用执行黑名单过滤
		String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
		if (StringUtils.isNotEmpty(appIdBlackList)) {
			// The blacklist text is placed inside the parentheses as is, so it must already be a
			// quoted, comma-separated list.
			sb.append(" and app.fid not in (").append(appIdBlackList).append(')');
		}

		// 通用的配置黑名单与标准黑名单分开处理,两者都得应用
		if (blackMap == null) {
			blackMap = PermCommonUtil.getImpleConfigBlack();
		}
		if (!CollectionUtils.isEmpty(blackMap)) {
			Set<String> appBlack = (Set<String>) blackMap.get(APP_BLACK);
			if (!CollectionUtils.isEmpty(appBlack)) {
				String appBlackStr = String.join("','", appBlack);
				sb.append(" and app.fid not in ('").append(appBlackStr).append("') ");
			}
		}
		// 标准黑名单
		List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
		if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
			String appIdsBlackListFromStdStr = String.join("','", appIdsBlackListFromStd);
			sb.append(" and app.fid not in ('").append(appIdsBlackListFromStdStr).append("')");
		}
		// 禁用应用
		Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
		if (null != disabledAppIds && !disabledAppIds.isEmpty()) {
			String disabledAppIdsStr = String.join("','", disabledAppIds);
			sb.append(" and app.fid not in ('").append(disabledAppIdsStr).append("')");
		}
	}

	/**
	 * Keeps the menu-parameter app filter active.
	 */
	private void appendAppFilter(StringBuilder sb) {
		appendAppFilter(sb, false);
	}

	/**
	 * Doubles single quotes so a value can sit inside a quoted SQL literal, e.g. O'K becomes O''K;
	 * null passes through.
	 */
	private static String escapeSqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Runs once per page: a cached value ends it at once. Entries map "cloudId#cloud" to the
	 * cloud's sequence; if there are no clouds, nothing is cached and the next call queries again.
	 */
	private void generateCloudSeqCache() {
		String cloudSeqCache = this.permPageCacheUtil.get("pgcache_cloudseq");
		if (StringUtils.isNotEmpty(cloudSeqCache)) {
			return;
		}
		// pgcache_cloudseq:{[云cloudId, cloudSeq]}

		Map<String, Integer> cloudSeqMap = new HashMap<>(8);
		DynamicObjectCollection bizClouds = BizCloudServiceHelp.getAllBizClouds();
		if (bizClouds == null || bizClouds.isEmpty()) {
			return;
		}
		for (DynamicObject bizCloud : bizClouds) {
			Integer cloudSeq = bizCloud.getInt("sequence");
			String id = bizCloud.getString("id") + NODESUFFIX_CLOUD;
			cloudSeqMap.put(id, cloudSeq);
		}
		this.permPageCacheUtil.put("pgcache_cloudseq", SerializationUtils.toJsonString(cloudSeqMap));
	}

	/**
	 * Builds an OR clause that matches any wanted user type as a whole element of the
	 * comma-separated app.fusertype column. The list combines the app-number types with the
	 * assigned user's type.
	 */
	private void appendUserType(StringBuilder sb) {
		String userTypes = getUserTypesByAppNum(this.appNum);
		String userIdStr = this.permPageCacheUtil.get("to_be_assigned_user_id");
		String toBeAssignUser_Types = "";
		if (StringUtils.isNotEmpty(userIdStr)) {
			DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(userIdStr), "bos_user",
					"usertype");
			if (user != null) {
				toBeAssignUser_Types = user.getString("usertype");
			}
		}
		// Example: appNum BASE and a user of type 2 give "1,5,2"; a user of any other app number
		// gives just that user's type, and no user gives "", so no clause is added.
		if (StringUtils.isEmpty(userTypes)) {
			userTypes = toBeAssignUser_Types;
		} else {
			userTypes = userTypes + ',' + toBeAssignUser_Types;
		}
		if (userTypes == null || !StringUtils.isNotEmpty(userTypes)) {
			return;
		}
		sb.append(" and (");
		String[] arrUserType = userTypes.split(",");
		for (int i = 0; i < arrUserType.length; ++i) {
			String userType = arrUserType[i];
			if (i != 0) {
				sb.append(" or ");
			}
			// The four tests match type 5 in "5", "5,7", "3,5" and "3,5,7", but not inside "15" or
			// "51".
			sb.append(" app.fusertype = '").append(userType).append("' ").append(" or app.fusertype like '")
					.append(userType).append(",%' ").append(" or app.fusertype like '%,").append(userType).append("' ")
					.append(" or app.fusertype like '%,").append(userType).append(",%' ");
		}
		sb.append(')');
	}

	/*
	 * 按展开节点id的后缀加载子节点：#cloud 加载应用节点，#app 加载实体节点，#entity 加载权限项节点
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		// A null node id comes with no expand target, so nothing is loaded.
		if (e.getNodeId() == null) {
			return;
		}
		String nodeId = e.getNodeId().toString();
		// Text before the first '#' is the parent key: "c1#cloud" gives cloud id c1, and
		// "e1|bill@a1#entity" gives "e1|bill@a1" for addPermItemNode.
		String parentId = nodeId.substring(0, nodeId.indexOf('#'));
		// Suffixes are tested in cloud, app, entity order, and a permission-item id matches none,
		// so leaves load nothing.
		if (nodeId.indexOf(NODESUFFIX_CLOUD) > 0) {
			addAppNode(parentId, null);
		} else if (nodeId.indexOf(NODESUFFIX_APP) > 0) {
			addEntityNode(parentId);
		} else if (nodeId.indexOf(NODESUFFIX_ENTITY) > 0) {
			addPermItemNode(parentId);
		}
	}

	/**
	 * 从功能权限树的节点id中提取单据编号（'|'与'@'之间的部分）
	 * 
	 * @param nodeId
	 * @return 单据编号，无法提取时返回null
	 */
	public static String getEntityNumFromNodeId(String nodeId) {
		// Example: "e1|bill@a1#entity" gives "bill". Ids missing '|' or '@', and empty ids, give
		// null.
		String result = null;
		if (StringUtils.isEmpty(nodeId)) {
			return null;
		}
		if (nodeId.indexOf('|') != -1 && nodeId.indexOf('@') != -1) {
			result = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('@'));
		}
		return result;
	}

	/**
	 * 从树的节点id中提取应用id（'@'与'#'之间的部分）
	 * 
	 * @param nodeId
	 * @return 应用id，无法提取时返回null
	 */
	public static String getAppIdFromNodeId(String nodeId) {
		// Example: "e1|bill@a1#entity" gives "a1". Ids missing '@' or '#', and empty ids, give
		// null.
		String result = null;
		if (StringUtils.isEmpty(nodeId)) {
			return null;
		}
		if (nodeId.indexOf('@') != -1 && nodeId.indexOf('#') != -1) {
			result = nodeId.substring(nodeId.indexOf('@') + 1, nodeId.indexOf('#'));
		}
		return result;
	}

	/**
	 * 根据云的id和code来决策显示的云的名字。
	 * 
	 * @param cloudId
	 *            云id
	 * @param cloudNum
	 *            云number
	 * @param allCloudIdNameMap
	 *            云id和名称对应的Map
	 * @param isShowNum
	 *            是否在名称后面显示code
	 * @return
	 */
	private String getCloudName(String cloudId, String cloudNum, Map<String, String> allCloudIdNameMap,
			boolean isShowNum) {
		// A missing localized name falls back to the bare cloud number; otherwise it is "Name" or
		// "Name(NUM)" depending on isShowNum.
		String result = "";
		String cloudName = allCloudIdNameMap.get(cloudId);
		if (StringUtils.isEmpty(cloudName)) {
			result = cloudNum;
		} else {
			if (isShowNum) {
				result = cloudName + '(' + cloudNum + ')';
			} else {
				result = cloudName;
			}
		}
		return result;
	}

	/**
	 * 根据应用的id和code来决策显示的应用的名字。
	 * 
	 * @param appId
	 *            应用id
	 * @param allAppIdNumberMap
	 *            应用id number map
	 * @param allAppInfo
	 *            应用的详细信息
	 * @param isShowNum
	 *            名字后面是否追加code
	 * @return
	 */
	private String getAppName(String appId, Map<String, String> allAppIdNumberMap, Map<String, AppInfo> allAppInfo,
			boolean isShowNum) {
		// An id with no known number returns the id itself. A number with no AppInfo, or one with
		// an empty localized name, returns the number; otherwise the name, with "(number)" added
		// when requested.
		String orgnlAppNum = allAppIdNumberMap.get(appId);
		if (StringUtils.isEmpty(orgnlAppNum)) {
			return appId;
		}
		AppInfo appInfo = allAppInfo.get(orgnlAppNum);
		String appName = "";
		if (appInfo != null) {
			appName = appInfo.getName().getLocaleValue();
			if (StringUtils.isEmpty(appName)) {
				appName = orgnlAppNum;
			} else {
				if (isShowNum) {
					appName = appName + '(' + orgnlAppNum + ')';
				}
			}
		} else {
			appName = orgnlAppNum;
		}
		return appName;
	}

	/**
	 * Only a cached value that parses as true, such as "true" or "TRUE", turns number display on;
	 * a missing value means off.
	 */
	private boolean getIsShowNumFlag() {
		boolean isShowNum = permPageCacheUtil.get(ISSHOWNUM) != null
				&& Boolean.parseBoolean(permPageCacheUtil.get(ISSHOWNUM)) ? true : false;
		return isShowNum;
	}

	/**
	 * Replaces the whole tree with the cloud, app and entity nodes whose entity names match
	 * searchText, expanding each path. Returns the new root, or null when the text is rejected.
	 */
	public TreeNode searchAllFuncPermTreeByText(String searchText, List<String> filterAppIdList) {

		boolean isShowNum = getIsShowNumFlag();

		boolean checkSearchText = SqlUtil.checkSearchText(searchText);
		// On rejected text the search-mode flag is removed so later tree handling is not stuck in
		// search mode, and null is returned.
		if (!checkSearchText) {
			this.treeView.getView().showTipNotification(ResManager.loadKDString("搜索中存在非法字符（%，'）或全部为_。",
					"AllFuncPermTreeUtil_2", SYSTEM_TYPE, new Object[0]));
			// 如果返回空,后续树操作就无法继续,移除特殊标志
			String isSearchMode = this.permPageCacheUtil.get("isSearchMode");
			if (StringUtils.isNotEmpty(isSearchMode) && isSearchMode.equals("true")) {
				this.permPageCacheUtil.remove("isSearchMode");
			}
			return null;
		}

		String langStr = RequestContext.get().getLang().name();
		String rootNodeName = null;
		String filterAppIds = null;
		StringBuilder filterAppIdsBuilder = new StringBuilder();
		// A list containing "FIRST" only renames the root to the "all" text; otherwise its ids
		// become a literal such as "('a1','a2')" for an IN clause.
		if (!CollectionUtils.isEmpty(filterAppIdList)) {
			if (filterAppIdList.contains("FIRST")) {
				rootNodeName = ResManager.loadKDString("全部", "AllFuncPermTreeUtil_1", SYSTEM_TYPE, new Object[0]);
			} else {
				filterAppIdsBuilder.append('(');
				for (int i = 0; i < filterAppIdList.size(); i++) {
					filterAppIdsBuilder.append('\'').append(filterAppIdList.get(i)).append('\'');
					if (i != filterAppIdList.size() - 1) {
						filterAppIdsBuilder.append(',');

					}
				}
				filterAppIdsBuilder.append(')');
				filterAppIds = filterAppIdsBuilder.toString();
			}
		}
		String curTreeViewKey = treeView.getKey();
		// On the data-rule tree the root name is always the assign-object text, overriding the
		// name chosen above.
		if ("tree_datarule".equals(curTreeViewKey)) {
			rootNodeName = ConstantsHelper.getAssignObj();
		}

		// Prefix for the algo keys that name each DataSet query in this method.
		String algoKeyPrefix = this.getClass().getName() + '.' + "searchAllFuncPermTreeByText" + '.';
		DataSet appEntPermItemDs = null;
		DataSet entDsOfDesign = null;
		DataSet entDS = null;
		DataSet entDsOfRuntime = null;
		DataSet appEntPermItemDS2 = null;
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
		try {
			String searchStr = '%' + searchText + '%';
			Object[] params = { langStr, searchStr };
			// Runtime entities matching the text are found first. The key set of their name map
			// narrows the design-side query, which also leaves out report query list models.
			entDsOfRuntime = FormHelper.getEntDsOfRuntime(searchText, isShowNum);
			// 根据entDsOfRuntime中的数据获取单据信息
			Map<String, String> entNumNameMapOfRuntime = FormHelper.getEntNumNameMapOfRuntime(searchText, isShowNum,
					entDsOfRuntime.copy());
			entDsOfDesign = FormHelper.getEntDsOfDesign(null, isShowNum, false, "0", null,
					Sets.newHashSet(new String[] { "ReportQueryListModel" }), null, entNumNameMapOfRuntime.keySet());
			// Joining runtimeEntId with designEntNum keeps the runtime name as fname and the
			// design id and number of each matched entity.
			entDS = entDsOfRuntime.join(entDsOfDesign).on("runtimeEntId", "designEntNum")
					.select(new String[] { "runtimeEntName as fname" },
							new String[] { "designEntId as entd_id", "designEntNum as entd_num" })
					.finish();
			// The cached entity-to-app pairs are joined to the matched entities, giving the app id
			// of each hit.
			appEntPermItemDs = entAppMap2Ds();

			appEntPermItemDS2 = appEntPermItemDs.join(entDS).on("funcperm_entid", "entd_id")
					.select(new String[] { "burf_appid" }, new String[] { "entd_num", "entd_id", "fname" }).finish();

			// Selects deployed apps (fdeploystatus '2') with their cloud. The left join on the
			// localized cloud table keeps clouds that have no name in the current language.
			StringBuilder sbSql = new StringBuilder(1300)
					.append("select cloud.fid cloud_id,cloud.fnumber cloud_num, cloudl.fname cloud_name, cloud.fseq cloud_seq, ")
					.append(" app.FID app_id, app.fnumber app_num, app.fmasterid AS app_masterid ")
					.append(" from t_meta_bizapp app ")
					.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
					.append(" LEFT JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)")
					.append(" WHERE ").append(" app.fdeploystatus = '2' ");
			// Cloud filters come before the app-id list and app filters, and params is reset to
			// the language alone, matching the single placeholder in this SQL.
			appendCloudFilter(sbSql);
			params = new Object[] { langStr };
			if (StringUtils.isNotEmpty(filterAppIds)) {
				sbSql.append(" AND app.fId IN ").append(filterAppIds);
			}
			appendAppFilter(sbSql);
			cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sbSql.toString(), params);

			// Gives one row per entity and app, carrying cloud and app details; only apps that
			// survive the SQL filters remain.
			finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
					.select(new String[] { "entd_num", "entd_id", "fname" }, new String[] { "cloud_id", "cloud_name",
							"cloud_num", "app_masterid", "app_id", "app_num" })
					.finish();

			// Gray entities whose caption contains the text are unioned in with the same columns.
			finalDS = addGrayInfoToDSForSearch(finalDS, searchText);

			// The old tree is cleared before nodes are added, so the view shows only the search
			// result.
			treeView.deleteAllNodes();

			TreeNode rootNode = this.createRootNode(rootNodeName);
			String rootNodeId = rootNode.getId();
			treeView.addNode(rootNode);

			// Node ids already created, so each cloud and each app node is created only once.
			Set<Object> cloudIds = new HashSet<>(8);
			Set<Object> appIds = new HashSet<>(8);

			boolean isEnableProductSetting = PermCommonUtil.isEnableProductSetting();
			String entityNum = null;

			Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
			Map<String, String> ifControlMap = getIfSkipMap();
			PermCommonUtil.getFormShowOnTreeStatusMap(myParaMap, ifControlMap);

			// 运行模式黑名单过滤
			Map<String, Set<String>> runModeBlackList_AppEntMap = PermCommonUtil.getRunModeBlackList_AppEntMap();
			// 根据待分配权限用户的用户类型筛选应用，不符合则不显示
			Set<String> matchUserTypeAppIds = getMatchUserTypeAppIds();

			Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();

			// Hidden forms also include the two admin-group forms unless the
			// adminGroupMenuShowOnTree flag allows them.
			String strNotShowFormNums = this.permPageCacheUtil.get("cache_notshow_formnums");
			List<String> formnums = null;
			if (StringUtils.isNotEmpty(strNotShowFormNums)) {
				formnums = SerializationUtils.fromJsonString(strNotShowFormNums, List.class);
			}
			String adminGroupMenuShowOnTree = this.permPageCacheUtil.get("adminGroupMenuShowOnTree");
			Set<String> notshow_formnums = adminGroupMenuCannot2NormalUser(formnums, adminGroupMenuShowOnTree);
			Map<String, String> allCloudIdNameMap = CloudHelper.getAllCloudIdNameMap();
			Map<String, String> allAppIdNumberMap = AppHelper.getAllAppIdNumberMap();

			// Each row is checked in this order: the app is mapped to its original id, must match
			// the user type, the entity must not be hidden, and it must pass the standard and
			// run-mode blacklists.
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				entityNum = row.getString("entd_num");
				String tempAppId = row.getString("app_id");
				if (StringUtils.isEmpty(tempAppId)) {
					continue;
				}
				// Ids missing from the extension-to-original map become empty and are skipped by
				// the check that follows.
				tempAppId = extAppAndOrgnlAppRel.get(tempAppId);
				// 应用被过滤则不显示其相关内容
				if (StringUtils.isEmpty(tempAppId) || !matchUserTypeAppIds.contains(tempAppId)) {
					continue;
				}
				if ("false".equals(ifControlMap.get(entityNum))
						|| notshow_formnums.contains(entityNum)) {
					continue;
				}
				// 开启了产品化配置
				if (isEnableProductSetting) {
					// Fetched once per app and kept in appAndEntNumsBlackMap for the rest of the
					// instance's life; an empty list means no form is blocked.
					List<String> formNumsFromStdBlackList = appAndEntNumsBlackMap.get(tempAppId);
					if (null == formNumsFromStdBlackList) {
						formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsByAppFromStdBlackList(tempAppId);
						appAndEntNumsBlackMap.put(tempAppId, formNumsFromStdBlackList);
					}
					// 为空则不过滤
					if (!CollectionUtils.isEmpty(formNumsFromStdBlackList)) {
						if (formNumsFromStdBlackList.contains(entityNum)) {
							// 在过滤名单中，跳过
							continue;
						}
					}
				}
				String cloudId = row.getString("cloud_id");
				String cloudNodeId = cloudId + NODESUFFIX_CLOUD;
				String cloudNum = row.getString("cloud_num");
				String cloudName = getCloudName(cloudId, cloudNum, allCloudIdNameMap, isShowNum);

				// A master id, when present, replaces the app id for the node id, the name and the
				// run-mode blacklist lookup.
				String appMasterId = row.getString("app_masterid");
				if (StringUtils.isNotEmpty(appMasterId)) {
					tempAppId = appMasterId;
				}
				String appNodeId = tempAppId + NODESUFFIX_APP;
				String appName = getAppName(tempAppId, allAppIdNumberMap, allAppInfo, isShowNum);

				// 运行模式黑名单过滤
				Set<String> blackLists_entityNum = runModeBlackList_AppEntMap.get(tempAppId);
				if (blackLists_entityNum != null) {
					if (blackLists_entityNum.contains(entityNum)) {
						continue;
					}
				}

				String entityName = row.getString("fname");
				String entityId = row.getString("entd_id");
				// Entity id format, e.g. "e1|bill@a1#entity", which getEntityNumFromNodeId and
				// addPermItemNode parse later.
				String entityLongID = entityId + '|' + entityNum + '@' + tempAppId + NODESUFFIX_ENTITY;

				if (isShowNum) {
					entityName = entityName + '(' + entityNum + ')';
				}

				// Three cases: a known cloud and app adds only the entity, after a duplicate
				// check; a known cloud with a new app adds the app and entity; a new cloud adds
				// all three. getTreeNode is given depth 2 for app nodes and 1 for cloud nodes.
				if (cloudIds.contains(cloudNodeId)) {
					if (appIds.contains(appNodeId)) {
						TreeNode appNode = rootNode.getTreeNode(appNodeId, 2);
						// 同一实体可能出现多条数据，需要进行去重
						boolean duplicateFlag = false;
						// The same entity can arrive in several rows, e.g. from an app and its
						// extension both mapped to one id, so children are scanned for the same
						// id.
						for (TreeNode child : appNode.getChildren()) {
							if (child.getId().equals(entityLongID)) {
								duplicateFlag = true;
								break;
							}
						}
						if (duplicateFlag) {
							continue;
						}
						TreeNode entityNode = new TreeNode(appNodeId, entityLongID, entityName, ifShowPermItemNode);
						appNode.addChild(entityNode);
						treeView.expand(appNodeId);
					} else {
						TreeNode cloudNode = rootNode.getTreeNode(cloudNodeId, 1);
						TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
						appIds.add(appNodeId);
						cloudNode.addChild(appNode);
						treeView.expand(cloudNodeId);
						TreeNode entityNode = new TreeNode(appNodeId, entityLongID, entityName, ifShowPermItemNode);
						appNode.addChild(entityNode);
						treeView.expand(appNodeId);
					}
				} else {
					TreeNode cloudNode = new TreeNode(rootNodeId, cloudNodeId, cloudName, true);
					cloudIds.add(cloudNodeId);
					rootNode.addChild(cloudNode);
					treeView.expand(rootNodeId);
					TreeNode appNode = new TreeNode(cloudNodeId, appNodeId, appName, true);
					appIds.add(appNodeId);
					cloudNode.addChild(appNode);
					treeView.expand(cloudNodeId);
					TreeNode entityNode = new TreeNode(appNodeId, entityLongID, entityName, ifShowPermItemNode);
					appNode.addChild(entityNode);
					treeView.expand(appNodeId);
				}
			}

			// With no hits, the tree is reset to a non-expandable root with the default name,
			// ignoring the root name chosen for this search.
			List<TreeNode> children = rootNode.getChildren();
			if (CollectionUtils.isEmpty(children)) {
				treeView.deleteAllNodes();
				rootNode = new TreeNode("", ID_ROOTNODE, AllFuncPermTreeUtil.getNAME_FUNCPERM(), false);
				treeView.addNode(rootNode);
			}
			return rootNode;
		} finally {
			PermCommonUtil.closeDataSet(finalDS);
		}
	}

	/**
	 * 添加云节点
	 * 
	 * */
	public void addCloudNode(TreeNode rootNode, String nodeId, boolean ifShow) {

		// Adds one child to rootNode for each cloud that has at least one deployed app with a
		// mapped entity that passes the filters. A non-empty nodeId limits this to that cloud id.
		generateCloudSeqCache();
		String langStr = RequestContext.get().getLang().name();
		boolean isShowNum = getIsShowNumFlag();
		DataSet entDS = null;
		DataSet appEntPermItemDs = null;
		DataSet appEntPermItemDS2 = null;
		DataSet cloudAppDS = null;
		DataSet cloudDS = null;
		DataSet appDS = null;
		DataSet finalDS = null;
		try {
			// Pairs each app id with an entity number by joining the cached entity-to-app pairs
			// with the cached design map.
			appEntPermItemDs = entAppMap2Ds();
			entDS = entDesignMap2Ds();
			appEntPermItemDS2 = appEntPermItemDs.join(entDS).on("funcperm_entid", "entd_id").select(
					new String[] { "burf_appid" },
					new String[] { "entd_num" }).finish();

			// Instance filters narrow the rows before they are joined to clouds.
			if (!CollectionUtils.isEmpty(filterAppIds)) {
				String filterAppIdStr = String.join("','", filterAppIds);
				appEntPermItemDS2 = appEntPermItemDS2.filter(" burf_appid in ('" + filterAppIdStr + "') ");
			}
			if (!CollectionUtils.isEmpty(filterEntNums)) {
				String filterEntNumStr = String.join("','", filterEntNums);
				appEntPermItemDS2 = appEntPermItemDS2.filter(" entd_num in ('" + filterEntNumStr + "') ");
			}

			cloudDS = getCloudDS(langStr, nodeId);
			appDS = getAppDS();
			// Links each cloud to its apps; the cloud's columns are kept for naming and ordering.
			cloudAppDS = cloudDS.join(appDS).on("cloud_id", "fbizcloudid")
					.select(
							new String[] { "cloud_id", "cloud_name", "cloud_num", "cloud_seq" },
							new String[] { "app_id" }).finish();

			// appid,entitynum
			// appid,cloudid,cloudnum,cloudseq,cloudname
			// ->
			// entitynum,cloudid,cloudname,cloudnum,cloudseq,appid
			finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
					.select(new String[] { "entd_num" }, new String[] { "cloud_id", "cloud_name", "cloud_num",
							"cloud_seq", "app_id" })
					.finish().orderBy(new String[] { "cloud_seq asc" });

			List<TreeNode> list = new ArrayList<>(50);

			Map<String, String> ifControlMap = getIfSkipMap();
			// 合并action参数和页面缓存中的参数，用于过滤
			PermCommonUtil.getFormShowOnTreeStatusMap(myParaMap, ifControlMap);

			Map<String, String> allCloudIdNameMap = CloudHelper.getAllCloudIdNameMap();
			Set<String> matchUserTypeAppIds = getMatchUserTypeAppIds();
			Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel(null, true);
			Set<String> cloudIdSet = new HashSet<>(50);

			// Many rows share a cloud; cloudIdSet keeps only the first row of each cloud that
			// passes the filters.
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String entityNum = row.getString("entd_num");
				if ("false".equals(ifControlMap.get(entityNum))) {
					continue;
				}

				String appId = row.getString("app_id");
				if (StringUtils.isEmpty(appId)) {
					continue;
				}
				appId = extAppAndOrgnlAppRel.get(appId);
				if (StringUtils.isEmpty(appId) || !matchUserTypeAppIds.contains(appId)) {
					continue;
				}
				String cloudId = row.getString("cloud_id");
				String id = cloudId + NODESUFFIX_CLOUD;
				if (cloudIdSet.contains(id)) {
					continue;
				}
				cloudIdSet.add(id);

				String cloudNum = row.getString("cloud_num");
				String cloudName = getCloudName(cloudId, cloudNum, allCloudIdNameMap, isShowNum);

				TreeNode cloudNode = new TreeNode(ID_ROOTNODE, id, cloudName, true);
				list.add(cloudNode);
			}
			// pgcache_EntityCtrlDim--json--Map<String,String>
			permPageCacheUtil.put("pgcache_EntityCtrlDim", SerializationUtils.toJsonString(ifControlMap));

			// For the cosmic user each cloud node starts opened, and the root id and cloud node
			// ids are cached under the allFuncPermTree keys.
			boolean cosmicUser = PermCommonUtil.isCosmicUser(RequestContext.get().getCurrUserId());
			Set<String> cloudNodeIdSet = new HashSet<>();
			for (TreeNode cloudNode : list) {
				rootNode.addChild(cloudNode);
				if (cosmicUser) {
					cloudNode.setIsOpened(true);
					cloudNodeIdSet.add(cloudNode.getId());
				}
			}

			if (cosmicUser) {
				permPageCacheUtil.put("allFuncPermTree_rootNodeId", rootNode.getId());
				permPageCacheUtil.put("allFuncPermTree_sysCloudNodeId", SerializationUtils.toJsonString(cloudNodeIdSet));
			}
			// With ifShow false the cloud nodes stay on rootNode and are not sent to the view.
			if (ifShow) {
				treeView.addNode(rootNode);
			}
		} finally {
			PermCommonUtil.closeDataSet(finalDS);
		}

	}

	/**
	 * Returns deployed app ids with their cloud id. pageCache_chkincludeall set to "true" drops
	 * only the menu-parameter app filter.
	 */
	private DataSet getAppDS() {
		StringBuilder sb = new StringBuilder();
		sb.append(" select app.FID app_id, app.fbizcloudid");
		sb.append(" from t_meta_bizapp app");
		sb.append(" WHERE ");
		sb.append(" app.fdeploystatus = '2' ");
		boolean chkincludeall = false;
		String includeall = permPageCacheUtil.get("pageCache_chkincludeall");
		if (StringUtils.isNotEmpty(includeall)) {
			chkincludeall = Boolean.parseBoolean(includeall);
		}
		appendAppFilter(sb, chkincludeall);
		String algoKeyPrefix = this.getClass().getName() + '.' + "getAppDS" + '.';
		return DB.queryDataSet(algoKeyPrefix + "appDS", DBRoute.meta, sb.toString(), null);
	}

	/**
	 * "WHERE 1=1" lets every later filter start with "and". The language comes first in params,
	 * matching the placeholder in the join, then the optional cloud id.
	 */
	private DataSet getCloudDS(String langStr, String nodeId) {
		StringBuilder sb = new StringBuilder();
		sb.append("select cloud.fid cloud_id, cloudl.fname cloud_name, cloud.fseq cloud_seq,cloud.fnumber cloud_num");
		sb.append(" from t_meta_bizcloud cloud");
		sb.append(
				" left JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)");
		sb.append(" WHERE 1=1");
		Object[] params = null;
		if (StringUtils.isNotEmpty(nodeId)) {
			sb.append(" and cloud.fid = ? ");
			params = new Object[] { langStr, nodeId };
		} else {
			params = new Object[] { langStr };
		}
		appendCloudFilter(sb);
		String algoKeyPrefix = this.getClass().getName() + '.' + "getCloudDS" + '.';
		return DB.queryDataSet(algoKeyPrefix + "cloudDS", DBRoute.meta, sb.toString(), params);
	}

	/**
	 * Flattens the cached map into one row per pair, e.g. {e1:[a1,a2]} gives (e1,a1) and (e1,a2).
	 * A missing cache or an empty app list yields no rows.
	 */
	private DataSet entAppMap2Ds() {
		Map<String, Set<String>> entAppMap = new HashMap<>(1);
		String entAppMapStr = this.permPageCacheUtil.getBigObject("entAppMap");
		if (StringUtils.isNotEmpty(entAppMapStr)) {
			entAppMap = SerializationUtils.fromJsonString(entAppMapStr, Map.class);
		}
		Algo algo = Algo.create("AllFuncPermTreeUtil.entAppMap2Ds");
		List<Field> permFields = new ArrayList<>(2);
		permFields.add(new Field("funcperm_entid", DataType.StringType));
		permFields.add(new Field("burf_appid", DataType.StringType));
		RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		for (Entry<String, Set<String>> entApp : entAppMap.entrySet()) {
			List<String> value = new LinkedList<>(entApp.getValue());
			if (CollectionUtils.isEmpty(value)) {
				continue;
			}
			for (String str : value) {
				builder.append(new Object[] { entApp.getKey(), str });
			}
		}
		return builder.build();
	}

	/**
	 * 将页面缓存中的实体设计信息（实体id、编码）转换为DataSet
	 * */
	private DataSet entDesignMap2Ds() {
		Map<String, Map<String, Object>> entDesignMap = new HashMap<>(1);
		String entDesignMapStr = this.permPageCacheUtil.getBigObject("entDesignMap");
		if (StringUtils.isNotEmpty(entDesignMapStr)) {
			entDesignMap = SerializationUtils.fromJsonString(entDesignMapStr, Map.class);
		}
		Algo algo = Algo.create("AllFuncPermTreeUtil.entDesignMap2Ds");
		List<Field> permFields = new ArrayList<>(2);
		permFields.add(new Field("entd_id", DataType.StringType));
		permFields.add(new Field("entd_num", DataType.StringType));
		RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		for (Entry<String, Map<String, Object>> ent : entDesignMap.entrySet()) {
			Map<String, Object> value = ent.getValue();
			if (CollectionUtils.isEmpty(value)) {
				continue;
			}
			builder.append(new Object[] { value.get("id"), value.get("number") });
		}
		return builder.build();
	}

	/**
	 * Adds the app nodes under one cloud when it is expanded; a non-empty nodeId limits the query
	 * to that app id. Apps appear only when they have a mapped entity that passes the filters;
	 * gray apps are added on top.
	 */
	public void addAppNode(String cloudId, String nodeId) {
		Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();
		String algoKeyPrefix = this.getClass().getName() + '.' + "addAppNode" + '.';

		DataSet entDS = null;
		DataSet appEntPermItemDs = null;
		DataSet appEntPermItemDS2 = null;
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
		try {
			// Reads entity designs straight from the metadata DB, here filtered to FISTEMPLATE '0'
			// and FTYPE '0', rather than from the cached design map.
			entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta,
					"select entd.FID entd_id, entd.fnumber entd_num "
							+ " from t_meta_entitydesign entd "
							+ " where entd.FISTEMPLATE = '0' AND entd.FTYPE = '0' ");

			appEntPermItemDs = entAppMap2Ds();
			appEntPermItemDS2 = appEntPermItemDs.join(entDS).on("funcperm_entid", "entd_id").select(
					new String[] { "burf_appid" },
					new String[] { "entd_num" }).finish();
			// Builds "'a1','a2'" by removing the trailing comma; the set is non-empty here, so the
			// length check always passes.
			if (!CollectionUtils.isEmpty(filterAppIds)) {
				StringBuilder sbFilterStr = new StringBuilder();
				for (String filterIds : filterAppIds) {
					sbFilterStr.append('\'').append(filterIds).append('\'').append(',');
				}
				if (sbFilterStr.length() > 1) {
					sbFilterStr.deleteCharAt(sbFilterStr.length() - 1);
				}
				appEntPermItemDS2 = appEntPermItemDS2.filter(" burf_appid in (" + sbFilterStr + ") ");
			}
			if (!CollectionUtils.isEmpty(filterEntNums)) {
				StringBuilder sbFilterStr = new StringBuilder();
				for (String filterId : filterEntNums) {
					sbFilterStr.append('\'').append(filterId).append('\'').append(',');
				}
				if (sbFilterStr.length() > 1) {
					sbFilterStr.deleteCharAt(sbFilterStr.length() - 1);
				}
				appEntPermItemDS2 = appEntPermItemDS2.filter(" entd_num in (" + sbFilterStr + ") ");
			}
			// appid,app_num,industry
			StringBuilder sb = new StringBuilder()
					.append("select app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
					.append(" from t_meta_bizapp app ")
					.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
					.append(" WHERE ")
					.append(" app.fdeploystatus = '2' ")
					.append(" AND cloud.FID = ? ");

			// Params follow placeholder order: cloud id, then the optional app id.
			Object[] params = new Object[] { cloudId };
			if (StringUtils.isNotEmpty(nodeId)) {
				sb.append(" and app.fid = ? ");
				params = new Object[] { cloudId, nodeId };
			}
			boolean chkincludeall = false;
			String includeall = permPageCacheUtil.get("pageCache_chkincludeall");
			if (StringUtils.isNotEmpty(includeall)) {
				chkincludeall = Boolean.parseBoolean(includeall);
			}
			appendAppFilter(sb, chkincludeall);

			cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sb.toString(),
					params);

			finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id")
					.select(new String[] { "entd_num" }, new String[] { "app_id", "app_num", "app_industry" })
					.finish();

			// 获取行业信息
			Map<Long, String> industryMap = IndustryHelper.getAllIndustryInfo();
			Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();

			Map<String, String> allAppIdNumberMap = AppHelper.getAllAppIdNumberMap();

			Map<String, String> ifControlMap = getIfSkipMap();

			PermCommonUtil.getFormShowOnTreeStatusMap(myParaMap, ifControlMap);

			boolean isShowNum = getIsShowNumFlag();

			List<TreeNode> listNode = new ArrayList<>(20);
			// 用来存放以应用维度进行去重用
			Set<String> appIdSet = new HashSet<>(20);

			String entityNum;
			String id;
			Long appIndustryId;
			Set<String> matchUserTypeAppIds = getMatchUserTypeAppIds();
			// Rows are folded to original app ids and de-duplicated on "appId#app", so an app and
			// its extension give a single node.
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				entityNum = row.getString("entd_num");
				if ("false".equals(ifControlMap.get(entityNum))) {
					continue;
				}
				String appId = row.getString("app_id");
				if (StringUtils.isEmpty(appId)) {
					continue;
				}
				appId = extAppAndOrgnlAppRel.get(appId);
				if (StringUtils.isEmpty(appId) || !matchUserTypeAppIds.contains(appId)) {
					continue;
				}
				id = appId + NODESUFFIX_APP;
				if (appIdSet.contains(id)) {
					continue;
				}
				appIdSet.add(id);

				String name = getAppName(appId, allAppIdNumberMap, allAppInfo, isShowNum);

				// A null or zero industry adds nothing; a known industry name is appended, e.g.
				// "Name(IND)".
				appIndustryId = row.getLong("app_industry");
				if (appIndustryId != null && appIndustryId != 0L) {
					String industryName = industryMap.get(appIndustryId);
					if (StringUtils.isNotEmpty(industryName)) {
						name = name + '(' + industryName + ')';
					}
				}
				TreeNode appNode = new TreeNode(cloudId + AllFuncPermTreeUtil.NODESUFFIX_CLOUD, id, name, true);
				listNode.add(appNode);
			}
			// Gray apps are added before sorting so they take their place among the others.
			addGrayAppNode(cloudId, listNode);
			if (listNode.size() > 0) {
				// Sorted by node id, that is by the app id text, not by the shown name.
				listNode.sort(Comparator.comparing(TreeNode::getId));
				this.treeView.addNodes(listNode);
			}
		} finally {
			PermCommonUtil.closeDataSet(finalDS);
		}

	}

	/**
	 * Adds the gray apps that lie in this cloud. It keeps the app numbers of the assigned user's
	 * gray groups that the user is mapped to, then finds each app's gray AppInfo. Nothing is added
	 * when the user has no gray mapping.
	 */
	private void addGrayAppNode(String cloudId, List<TreeNode> listNode) {
		String assignPermUserId = this.permPageCacheUtil.get("to_be_assigned_user_id");
		String accountId = RequestContext.get().getAccountId();
		Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);
		logDebugInfo("assignPermUserId:%s, accountId:%s, appNumAndGroupMap:%s", assignPermUserId, accountId,
				appNumAndGroupMap);
		if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
			logDebugInfo("CollectionUtils.isEmpty(appNumAndGroupMap)");
			return;
		}
		Set<String> userGrayAppNums = appNumAndGroupMap.keySet();
		Set<String> appNums = new HashSet<>(8);
		Set<String> appGroups = new HashSet<>(8);
		// Several apps can share a group; the set keeps each group's form configs loaded once.
		for (String appGroup : appNumAndGroupMap.values()) {
			appGroups.add(appGroup);
		}
		logDebugInfo("appGroups:%s", appGroups);
		for (String appGroup : appGroups) {
			List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
			for (FormConfig fc : formConfigs) {
				String tempAppNum = fc.getBizAppNumber();
				if (StringUtils.isEmpty(tempAppNum) || !userGrayAppNums.contains(tempAppNum)) {
					logDebugInfo("StringUtils.isEmpty(tempAppNum[%s]) || !userGrayAppNums[%s].contains(tempAppNum))",
							tempAppNum, userGrayAppNums);
					continue;
				}
				appNums.add(tempAppNum);
			}
			logDebugInfo("appGroup:%s, appNums:%s", appGroup, appNums);
		}
		List<AppInfo> loadGrayAppInfoList = PermGrayHelper.loadGrayAppInfoList();
		for (String tempAppNum : appNums) {
			if (StringUtils.isEmpty(tempAppNum)) {
				logDebugInfo("StringUtils.isEmpty(tempAppNum) %s", tempAppNum);
				continue;
			}
			AppInfo appInfo = PermGrayHelper.findGrayAppInfoByNum(tempAppNum, loadGrayAppInfoList);
			if (appInfo == null) {
				logDebugInfo("appInfo==null tempAppNum:%s", tempAppNum);
				continue;
			}
			String appCloudId = appInfo.getCloudId();
			logDebugInfo("tempAppNum:%s, appCloudId:%s", tempAppNum, appCloudId);
			// Only apps whose AppInfo cloud id equals the expanded cloud are added, with the gray
			// app's localized name and no number suffix.
			if (!cloudId.equals(appCloudId)) {
				logDebugInfo("!cloudId [%s] .equals(appCloudId [%s])", cloudId, appCloudId);
				continue;
			}
			TreeNode tn = new TreeNode(cloudId + NODESUFFIX_CLOUD, appInfo.getId() + NODESUFFIX_APP,
					appInfo.getName().getLocaleValue(), true);
			listNode.add(tn);
		}

	}

	public void addEntityNode(String appId) {
		addEntityNode(appId, null);
	}

	/**
	 * Adds entity nodes under an app, putting those on the app's menu first in menu order and the
	 * rest after, sorted by name. customParam[0] may supply an entity-number-to-name map, skipping
	 * the full name lookup.
	 */
	public void addEntityNode(String appId, Object[] customParam) {
		// Queries the app together with its extension apps, and folds every extension id into
		// appId so their entities appear under one app node.
		List<String> forQueryAppIds = PermFormCommonUtil.getAllExtAppId(appId);
		forQueryAppIds.add(appId);

		// 如果是扩展应用，需要转成用原始应用id查询
		Map<String, String> extAppIdAndOrnlAppIdMap = new HashMap<>(8);

		for (String tempAppId : forQueryAppIds) {
			extAppIdAndOrnlAppIdMap.put(tempAppId, appId);
		}

		Map<String, String> pAllEntNumAndNameMap = null;
		if (customParam != null && customParam.length >= 1) {
			pAllEntNumAndNameMap = (Map<String, String>) customParam[0];
		}

		// 通用配置黑名单
		Map<String, Set<String>> entityInfo = null;
		// The config blacklist is lazily loaded and shared; its entityBlack entry maps an app id
		// to the entity numbers to hide.
		if (blackMap == null) {
			blackMap = PermCommonUtil.getImpleConfigBlack();
		}
		if (!CollectionUtils.isEmpty(blackMap)) {
			entityInfo = (Map<String, Set<String>>) blackMap.get(ENTITY_BLACK);
		}
		String algoKeyPrefix = this.getClass().getName() + '.' + "addEntityNode" + '.';

		DataSet entDS = null;
		DataSet appEntPermItemDs = null;
		DataSet appEntPermItemDS2 = null;
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
		try {
			// Report query list models are left out of entity designs here, as they are in search.
			StringBuilder sb = new StringBuilder()
					.append(" select entd.FID entd_id, entd.fnumber entd_num, entd.fmodeltype entd_modeltype ")
					.append(" from t_meta_entitydesign entd ")
					.append(" where entd.FISTEMPLATE = '0' ")
					.append(" AND entd.FTYPE = '0' ")
					.append(" and fmodeltype <> 'ReportQueryListModel' ");

			// 单据显示过滤
			Set<String> entityFilter = new HashSet<>(16);
			// A cached show list becomes an IN whitelist; an empty list applies no limit.
			String strShowFormNums = this.permPageCacheUtil.get("cache_show_formnums");
			if (StringUtils.isNotEmpty(strShowFormNums)) {
				List<String> formNums = SerializationUtils.fromJsonString(strShowFormNums, List.class);
				entityFilter.addAll(formNums);
			}
			if (!CollectionUtils.isEmpty(entityFilter)) {
				StringBuilder strFilter = new StringBuilder();
				for (String formNum : entityFilter) {
					strFilter.append('\'').append(formNum).append("',");
				}
				strFilter.deleteCharAt(strFilter.length() - 1);
				sb.append(" AND entd.fnumber in (").append(strFilter).append(") ");
			}

			// 去掉不显示单据
			String strNotShowFormNums = this.permPageCacheUtil.get("cache_notshow_formnums");
			List<String> formnums = null;
			if (StringUtils.isNotEmpty(strNotShowFormNums)) {
				formnums = SerializationUtils.fromJsonString(strNotShowFormNums, List.class);
			}
			String adminGroupMenuShowOnTree = this.permPageCacheUtil.get("adminGroupMenuShowOnTree");
			// Hidden forms plus, unless allowed by flag, the two admin-group forms become a NOT IN
			// clause; the set is never null, so only its size matters.
			Set<String> formnumSet = adminGroupMenuCannot2NormalUser(formnums, adminGroupMenuShowOnTree);
			if (formnumSet != null && !formnumSet.isEmpty()) {
				StringBuilder sbStrFornum = new StringBuilder();
				for (String formnum : formnumSet) {
					sbStrFornum.append('\'').append(formnum).append("',");
				}
				String strFornum = sbStrFornum.substring(0, sbStrFornum.length() - 1);
				sb.append(" AND entd.fnumber not in (").append(strFornum).append(") ");
			}

			// appId转应用编号
			String appNumber = AppMetadataCache.getAppNumberById(appId);
			// 获取黑名单过滤单据
			String formBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNumber);

			// The runtime blacklist for the app's number is placed in the NOT IN as is, so it must
			// already be a quoted list.
			if (StringUtils.isNotEmpty(formBlacklist)) {
				sb.append(" AND entd.fnumber not in (").append(formBlacklist).append(") ");
			}

			entDS = DB.queryDataSet(algoKeyPrefix + "entDS", DBRoute.meta, sb.toString());
			appEntPermItemDs = entAppMap2Ds();

			appEntPermItemDS2 = appEntPermItemDs.join(entDS).on("funcperm_entid", "entd_id").select(
					new String[] { "burf_appid" },
					new String[] { "entd_num", "entd_id", "entd_modeltype" }).finish();

			if (!CollectionUtils.isEmpty(filterAppIds)) {
				StringBuilder sbFilterStr = new StringBuilder();
				for (String filterIds : filterAppIds) {
					sbFilterStr.append('\'').append(filterIds).append('\'').append(',');
				}
				if (sbFilterStr.length() > 1) {
					sbFilterStr.deleteCharAt(sbFilterStr.length() - 1);
				}
				appEntPermItemDS2 = appEntPermItemDS2.filter(" burf_appid in (" + sbFilterStr + ") ");
			}
			if (!CollectionUtils.isEmpty(filterEntNums)) {
				StringBuilder sbFilterStr = new StringBuilder();
				for (String filterIds : filterEntNums) {
					sbFilterStr.append('\'').append(filterIds).append('\'').append(',');
				}
				if (sbFilterStr.length() > 1) {
					sbFilterStr.deleteCharAt(sbFilterStr.length() - 1);
				}
				appEntPermItemDS2 = appEntPermItemDS2.filter(" entd_num in (" + sbFilterStr + ") ");
			}

			// Example: keys {"bill@a1", "inv@a1"} produce "(burf_appid = 'a1' and entd_num =
			// 'bill') or (burf_appid = 'a1' and entd_num = 'inv')". Rows from extension apps are
			// renamed to a1 first, so they match too.
			if (!CollectionUtils.isEmpty(filterEntKeys)) {
				// 过滤之前，需要将扩展应用id转换为原始应用id
				appEntPermItemDS2 = changeExtAppIdToOrgnlAppIdInDataSet(appEntPermItemDS2, extAppIdAndOrnlAppIdMap);

				StringBuilder finalFilterStr = new StringBuilder();
				for (String filterIds : filterEntKeys) {
					String[] entKeyArr = filterIds.split("@");
					if (ArrayUtils.isEmpty(entKeyArr)) {
						continue;
					}
					if (finalFilterStr.length() > 0) {
						finalFilterStr.append(" or ");
					}
					finalFilterStr = finalFilterStr.append(" (burf_appid = '").append(entKeyArr[1]).append("' ")
							.append(" and entd_num = '").append(entKeyArr[0]).append("') ");
				}
				appEntPermItemDS2 = appEntPermItemDS2.filter(finalFilterStr.toString());
			}

			// app
			StringBuilder sbCloudAppSql = new StringBuilder()
					.append("select app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
					.append(" from t_meta_bizapp app ")
					.append(" INNER JOIN t_meta_bizcloud cloud ON cloud.FID = app.FBIZCLOUDID   ");
			// 原始应用及其扩展应用
			sbCloudAppSql.append(" AND app.FID in (");
			for (int i = 0; i < forQueryAppIds.size(); i++) {
				String forQueryAppId = forQueryAppIds.get(i);
				sbCloudAppSql.append('\'').append(forQueryAppId).append('\'');
				if (i != forQueryAppIds.size() - 1) {
					sbCloudAppSql.append(',');
				}
			}
			sbCloudAppSql.append(") ");
			cloudAppDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sbCloudAppSql.toString());

			// Keeps only entity number and id for entities mapped to one of the queried apps.
			finalDS = appEntPermItemDS2.join(cloudAppDS).on("burf_appid", "app_id").select(new String[] { "entd_num",
					"entd_id" }, new String[] {}).finish();

			List<TreeNode> listNodeInMenu = new ArrayList<>();
			List<TreeNode> listNode = new ArrayList<>(500);

			List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsByAppFromStdBlackList(appId);
			boolean notNullFlag_formNumsFromStdBlackList = formNumsFromStdBlackList != null
					&& !formNumsFromStdBlackList.isEmpty();
			// 使用Set因为不需要排序
			Set<String> entityNumSet = new HashSet<>(500);

			if (pAllEntNumAndNameMap == null) {
				pAllEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
			}

			Map<String, String> ifControlMap = getIfSkipMap();
			// 合并action参数和页面缓存中的参数，用于过滤
			PermCommonUtil.getFormShowOnTreeStatusMap(myParaMap, ifControlMap);

			boolean isShowNum = getIsShowNumFlag();

			// Checks run in order: config blacklist for this app, the control map, the standard
			// blacklist, then the duplicate check.
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String entityNum = row.getString("entd_num");
				// 通用黑名单过滤
				if (!CollectionUtils.isEmpty(entityInfo) && StringUtils.isNotEmpty(entityNum)) {
					Set<String> entityNums = entityInfo.get(appId);
					if (!CollectionUtils.isEmpty(entityNums) && StringUtils.isNotEmpty(entityNum)
							&& entityNums.contains(entityNum)) {
						continue;
					}
				}

				if ("false".equals(ifControlMap.get(entityNum))) {
					continue;
				}
				// 标准单据过滤
				if (notNullFlag_formNumsFromStdBlackList && formNumsFromStdBlackList.contains(entityNum)) {
					continue;
				}
				// 单据编码去重
				if (entityNumSet.contains(entityNum)) {
					continue;
				} else {
					entityNumSet.add(entityNum);
				}
				// The node always uses the original appId, whichever queried app the row came
				// from.
				String id = row.getString("entd_id") + '|' + entityNum + '@' + appId + NODESUFFIX_ENTITY;
				// A name missing from the map falls back to the runtime form name.
				String name = pAllEntNumAndNameMap.get(entityNum);
				if (StringUtils.isEmpty(name)) {
					name = PermFormCommonUtil.getRuntimeFormName(entityNum);
				}
				if (isShowNum) {
					name = name + '(' + entityNum + ')';
				}
				TreeNode entityNode = new TreeNode(appId + NODESUFFIX_APP, id, name, this.ifShowPermItemNode);
				listNode.add(entityNode);
			}

			List<AppMenuElement> listMenuNode = null;
			// Any failure to read the menu leaves an empty list, so every node falls through to
			// the name-sorted group.
			try {
				listMenuNode = PermTreeUtil.getSortedMenuList(appId);
			} catch (Exception e) {
				listMenuNode = new ArrayList<>();
			}
			List<String> formNums = new ArrayList<>(8);
			for (AppMenuElement menuNode : listMenuNode) {
				String formNum = menuNode.getFormNumber();
				if (StringUtils.isEmpty(formNum)) {
					continue;
				}
				formNums.add(formNum);
			}
			// Form numbers are resolved to entity numbers in one batch; an "empty" result means
			// the form number itself is the entity number.
			Map<String, String> formNumAndEntNumsMap = PermCommonUtil.getEntityNumsByFormNums(formNums);
			for (AppMenuElement menuNode : listMenuNode) {
				String formNum = menuNode.getFormNumber();
				if (StringUtils.isEmpty(formNum)) {
					continue;
				}
				String entityNum = formNumAndEntNumsMap.get(formNum);
				if (StringUtils.isEmpty(entityNum)) {
					continue;
				}
				if ("empty".equals(entityNum)) {
					entityNum = menuNode.getFormNumber();
				}
				if (StringUtils.isEmpty(entityNum)) {
					continue;
				}
				// Matching nodes move out of listNode into listNodeInMenu, so menu order decides
				// their position and they are not added twice.
				Iterator<TreeNode> iter = listNode.iterator();
				while (iter.hasNext()) {
					TreeNode treeNode = iter.next();
					String entityNumFromTreeNode = treeNode.getId();
					entityNumFromTreeNode = AllFuncPermTreeUtil.getEntityNumFromNodeId(entityNumFromTreeNode);
					// 节点id中没有单据编号的跳过
					if (entityNumFromTreeNode == null) {
						continue;
					}
					if (entityNumFromTreeNode.equals(entityNum)) {
						listNodeInMenu.add(treeNode);
						iter.remove();
					}
				}
			}
			// Menu nodes go to the view before the rest, so they come first under the app.
			if (listNodeInMenu.size() > 0) {
				this.treeView.addNodes(listNodeInMenu);
			}

			addGrayEntityNode(appId, listNode);
			if (listNode.size() > 0) {
				// 对节点根据名称字典排序
				final Collator cltr = Collator.getInstance(RequestContext.get().getLang().getLocale());
				listNode.sort(new Comparator<TreeNode>() {
					@Override
					public int compare(TreeNode o1, TreeNode o2) {
						return cltr.compare(o1.getText(), o2.getText());
					}
				});
				this.treeView.addNodes(listNode);
			}
		} finally {
			PermCommonUtil.closeDataSet(finalDS);
		}
	}

	/**
	 * Returns a copy of the hidden forms plus the two admin-group forms unless the flag is set and
	 * not "0". Example: (null, null) gives the two admin forms; (["f1"], "1") gives {f1}.
	 */
	private static Set<String> adminGroupMenuCannot2NormalUser(List<String> formnums, String adminGroupMenuShowOnTree) {
		Set<String> formnumSet = null != formnums && !formnums.isEmpty() ? new HashSet<>(formnums)
				: new HashSet<>(0);
		if (StringUtils.isEmpty(adminGroupMenuShowOnTree) || Objects.equals("0", adminGroupMenuShowOnTree)) {
			formnumSet.add("perm_admingroup");
			formnumSet.add("perm_useradmingroup");
		}
		return formnumSet;
	}

	/**
	 * Rebuilds the rows with every app id replaced by its original id. Ids missing from the map
	 * stay as they are, and rows with an empty app id are dropped.
	 */
	private DataSet changeExtAppIdToOrgnlAppIdInDataSet(DataSet appEntPermItemDS2,
			Map<String, String> extAppIdAndOrnlAppIdMap) {
		if (appEntPermItemDS2 == null) {
			return null;
		}
		Algo algo = Algo.create("AllFuncPermTreeUtil.changeExtAppIdToOrgnlAppIdInDataSet");
		// The four columns must match those selected in addEntityNode, since rows are copied by
		// these names.
		List<Field> permFields = new ArrayList<>(4);
		permFields.add(new Field("burf_appid", DataType.StringType));
		permFields.add(new Field("entd_num", DataType.StringType));
		permFields.add(new Field("entd_id", DataType.StringType));
		permFields.add(new Field("entd_modeltype", DataType.StringType));
		RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[4]));
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		Row row;
		String appId;
		String orgnlAppId;
		while (appEntPermItemDS2.hasNext()) {
			row = appEntPermItemDS2.next();
			appId = row.getString("burf_appid");
			if (StringUtils.isEmpty(appId)) {
				continue;
			}
			orgnlAppId = extAppIdAndOrnlAppIdMap.get(appId);
			if (StringUtils.isEmpty(orgnlAppId)) {
				orgnlAppId = appId;
			}
			builder.append(new Object[] { orgnlAppId, row.getString("entd_num"), row.getString("entd_id"),
					row.getString("entd_modeltype") });
		}
		return builder.build();
	}

	/**
	 * Adds gray entities of this app's gray group to listNode. Entities need function-permission
	 * rows so their design id can be found.
	 */
	private void addGrayEntityNode(String appId, List<TreeNode> listNode) {
		String assignPermUserId = this.permPageCacheUtil.get("to_be_assigned_user_id");
		String accountId = RequestContext.get().getAccountId();
		Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);
		logDebugInfo("assignPermUserId:%s, accountId:%s, appNumAndGroupMap:%s", assignPermUserId, accountId,
				appNumAndGroupMap);
		if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
			logDebugInfo("CollectionUtils.isEmpty(appNumAndGroupMap)");
			return;
		}
		AppInfo appInfo = PermGrayHelper.findGrayAppInfoById(appId);
		if (appInfo == null) {
			logDebugInfo("appInfo==null appId:%s", appId);
			return;
		}
		String curAppNum = appInfo.getAppId();
		if (StringUtils.isEmpty(curAppNum)) {
			logDebugInfo("StringUtils.isEmpty(curAppNum)");
			return;
		}
		String appGroup = GrayStrategy.getAppGroup(curAppNum);
		if (StringUtils.isEmpty(appGroup)) {
			logDebugInfo("StringUtils.isEmpty(appGroup)");
			return;
		}
		List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
		if (CollectionUtils.isEmpty(formConfigs)) {
			logDebugInfo("CollectionUtils.isEmpty(formConfigs)");
			return;
		}
		Map<String, String> entityNumNameMap = new HashMap<>(8);
		for (FormConfig fc : formConfigs) {
			String entityNum = fc.getEntityTypeId();
			String entityName = fc.getCaption().getLocaleValue();
			String tempAppNum = fc.getBizAppNumber();
			// Only form configs of the current app number are kept; the map keeps one caption per
			// entity number.
			if (!curAppNum.equals(tempAppNum)) {
				logDebugInfo("!curAppNum[%s].equals(tempAppNum[%s])", curAppNum, tempAppNum);
				continue;
			}
			entityNumNameMap.put(entityNum, entityName);
		}
		StringBuilder sbEntNumSqlStr = new StringBuilder();

		for (String tempEntNum : entityNumNameMap.keySet()) {
			if (StringUtils.isEmpty(tempEntNum)) {
				logDebugInfo("StringUtils.isEmpty(tempEntNum)", tempEntNum);
				continue;
			}
			sbEntNumSqlStr.append('\'').append(tempEntNum).append('\'').append(',');
		}

		int lastCommaIndex = sbEntNumSqlStr.lastIndexOf(",");
		if (lastCommaIndex != -1) {
			sbEntNumSqlStr.deleteCharAt(lastCommaIndex);
		}
		// 没有可查询的实体编码时，避免拼出空的 in() 条件
		if (sbEntNumSqlStr.length() == 0) {
			logDebugInfo("sbEntNumSqlStr is empty");
			return;
		}

		Map<String, String> entNumIdMap = new HashMap<>(8);
		StringBuilder sbQueryFunPermSql = new StringBuilder(
				"select distinct fdentitytypeid, fentitytypeid from t_perm_functionperm ")
						.append(" where fentitytypeid in(").append(sbEntNumSqlStr).append(") ");
		// The function-permission table supplies each number's design id; when several rows share
		// a number, the last row read wins.
		DB.query(DBRoute.permission, sbQueryFunPermSql.toString(), new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String entId = rs.getString("fdentitytypeid");
					String entNum = rs.getString("fentitytypeid");
					entNumIdMap.put(entNum, entId);
				}
				return null;
			}
		});
		logDebugInfo("entPermItemMap:%s", entNumIdMap);
		for (Entry<String, String> entry : entNumIdMap.entrySet()) {
			String entNum = entry.getKey();
			String entId = entry.getValue();
			String entName = entityNumNameMap.get(entNum);
			// Uses the same id format as other entity nodes, so expanding it calls addPermItemNode
			// the same way.
			String entNodeId = entId + '|' + entNum + '@' + appId + NODESUFFIX_ENTITY;
			TreeNode tn = new TreeNode(appId + NODESUFFIX_APP, entNodeId, entName, this.ifShowPermItemNode);
			listNode.add(tn);
		}

	}

	/**
	 * Expects "entId|entNum@appId", i.e. an entity node id with "#entity" removed. For a system
	 * app with cached admin system permissions, only the listed items are shown.
	 */
	public void addPermItemNode(String parentNodeId) {
		String langStr = RequestContext.get().getLang().name();
		boolean isShowNum = getIsShowNumFlag();
		String entityId = parentNodeId.substring(0, parentNodeId.indexOf('|'));
		String entityNum = parentNodeId.substring(parentNodeId.indexOf('|') + 1,
				parentNodeId.indexOf('@'));
		String appId = parentNodeId.substring(parentNodeId.indexOf('@') + 1);

		List<String> permItems = null;
		// The cached list of system app ids decides whether the admin system-permission map
		// applies to this app.
		List<String> sysCloudApps = SerializationUtils
				.fromJsonString(this.permPageCacheUtil.getBigObject("SYS_CLOUD_APP"), List.class);
		if (sysCloudApps.contains(appId)) {
			String adminSysPermStr = this.permPageCacheUtil.getBigObject("pageCache_adminSysPerm");
			if (StringUtils.isNotEmpty(adminSysPermStr)) {
				// The cached map is keyed app id, then entity number, giving permission-item ids;
				// a missing entry leaves all items shown.
				Map<String, Map<String, List<String>>> adminSysPerm = SerializationUtils.fromJsonString(adminSysPermStr,
						Map.class);
				Map<String, List<String>> entityMap = adminSysPerm.get(appId);
				if (entityMap != null) {
					permItems = entityMap.get(entityNum);
				}
			}
		}

		String algoKeyPrefix = this.getClass().getName() + '.' + "addEntityNode" + '.';

		DataSet finalDS = null;
		try {
			StringBuilder sql = new StringBuilder(
					" SELECT funcperm.fentitytypeid funcperm_entnum, funcperm.FDENTITYTYPEID funcperm_entid, funcperm.FID funcperm_id, funcperm.fseq permitem_seq, ")
							.append(" permitem.fid permiteml_id, permiteml.fname permiteml_name, permitem.fnumber permitem_num ")
							.append(" FROM t_perm_functionperm funcperm ")
							.append(" INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ")
							.append(" LEFT JOIN t_perm_permitem_l permiteml ON (permiteml.FID = permitem.FID AND permiteml.FLOCALEID = ?) ")
							.append(" WHERE funcperm.FDENTITYTYPEID = ? ");

			Object[] param = null;
			// One placeholder per item; e.g. two items give "IN (?,?)" with params [lang, entId,
			// i1, i2].
			if (permItems != null && !permItems.isEmpty()) {
				param = new Object[permItems.size() + 2];
				param[0] = langStr;
				param[1] = entityId;
				sql.append(" AND permitem.fid IN (");
				for (int i = 0; i < permItems.size(); i++) {
					param[i + 2] = permItems.get(i);
					sql.append('?').append(',');
				}
				sql.deleteCharAt(sql.length() - 1).append(") ");
			} else {
				param = new Object[] { langStr, entityId };
			}
			// distinct removes repeated rows for the same item.
			finalDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission, sql.toString(), param)
					.distinct();

			Map<String, String> permItemMap = new HashMap<>(20);
			List<TreeNode> listNode = new ArrayList<>(20);
			String permItemNum, id;

			Map<String, String> allPermItemIdNameMap = PermItemHelper.getAllPermItemIdNameMap();
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String permItemId = row.getString("permiteml_id");
				permItemNum = row.getString("permitem_num");
				String funcPermEntityNum = row.getString("funcperm_entnum");
				Integer permItemSeq = row.getInteger("permitem_seq");
				// Example id "bill|i1@a1#permItem"; permItemMap keeps each id's item number as the
				// sort fallback.
				id = new StringBuilder(funcPermEntityNum).append('|').append(permItemId).append('@').append(appId)
						.append(NODESUFFIX_PERMITEM).toString();
				permItemMap.put(id, permItemNum);
				// A missing localized name shows the bare number with no suffix.
				String name = allPermItemIdNameMap.get(permItemId);
				if (StringUtils.isEmpty(name)) {
					name = permItemNum;
				} else {
					if (isShowNum) {
						name = name + '(' + permItemNum + ')';
					}
				}

				// Parent id restores "#entity" so it equals the expanded node; the item's sequence
				// is stored as the node data for sorting.
				TreeNode permItemNode = new TreeNode(parentNodeId + NODESUFFIX_ENTITY, id, name, false, permItemSeq);
				listNode.add(permItemNode);
			}

			if (!listNode.isEmpty()) {
				// Sorts by sequence unless either is null or both are 0, then by item number.
				// Example: seqs 3 and 1 give 1 first; both 0 compares numbers.
				listNode.sort((o1, o2) -> {
					String id1 = o1.getId();
					String id2 = o2.getId();
					Integer seq1 = (Integer) o1.getData();
					Integer seq2 = (Integer) o2.getData();
					if (seq1 != null && seq2 != null && !(Integer.valueOf(0).equals(seq1)
							&& Integer.valueOf(0).equals(seq2))) {
						return seq1.compareTo(seq2);
					} else {
						String permItemNum1 = permItemMap.get(id1);
						String permItemNum2 = permItemMap.get(id2);
						return permItemNum1.compareTo(permItemNum2);
					}
				});

				this.treeView.addNodes(listNode);
			}
		} finally {
			PermCommonUtil.closeDataSet(finalDS);
		}

	}

	/**
	 * Appends cloud filters on alias "cloud". The cosmic user is limited to two fixed cloud ids
	 * and skips every filter below it.
	 */
	private void appendCloudFilter(StringBuilder sb) {
		sb.append(" and cloud.fid <> '2HGKCE94QELW' ");
		if (PermCommonUtil.isCosmicUser(RequestContext.get().getCurrUserId())) {
			sb.append(" and cloud.fid in('83bfebc800000bac', '0QLCSO6KKZC9') ");
			return;
		}

		// Menu cloud numbers are trimmed, escaped and quoted, e.g. "c1, c2" gives " and
		// cloud.fnumber in ('c1','c2') ".
		String filterCloudNumsStr = this.permPageCacheUtil.get("FormShowParam_cloudNums");
		if (StringUtils.isNotEmpty(filterCloudNumsStr)) {
			String[] filterCloudNumsArr = filterCloudNumsStr.split(",");
			if (filterCloudNumsArr != null && filterCloudNumsArr.length > 0) {
				List<String> tempList = new ArrayList<>(8);
				for (String filterCloudNum : filterCloudNumsArr) {
					if (StringUtils.isEmpty(filterCloudNum)) {
						continue;
					}
					filterCloudNum = filterCloudNum.trim();
					tempList.add(escapeSqlLiteral(filterCloudNum));
				}
				String filterCloudNumStr = String.join("','", tempList);
				sb.append(" and cloud.fnumber in ('").append(filterCloudNumStr).append("') ");
			}
		}

		boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
		if (!enableSysAuthority) {
			sb.append(" and cloud.fid not in('83bfebc800000bac') ");
		}

		// The blacklist text is placed in the NOT IN as is, so it must already be a quoted list.
		String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
		if (StringUtils.isNotEmpty(cloudIdBlackList)) {
			sb.append(" and cloud.fid not in (").append(cloudIdBlackList).append(')');
		}

		List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
		if (!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
			String cloudIdsBlackListFromStdStr = String.join("','", cloudIdsBlackListFromStd);
			sb.append(" and cloud.fid not in ('").append(cloudIdsBlackListFromStdStr).append("') ");

		}

		// Shares the lazily loaded config blacklist with the other filter methods.
		if (blackMap == null) {
			blackMap = PermCommonUtil.getImpleConfigBlack();
		}
		if (!CollectionUtils.isEmpty(blackMap)) {
			Set<String> cloudBlack = (Set<String>) blackMap.get(CLOUD_BLACK);
			if (!CollectionUtils.isEmpty(cloudBlack)) {
				String cloudBlackStr = String.join("','", cloudBlack);
				sb.append(" and cloud.fid not in ('").append(cloudBlackStr).append("') ");
			}
		}

		Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
		if (null != disabledCloudIds && !disabledCloudIds.isEmpty()) {
			String disabledCloudIdsStr = String.join("','", disabledCloudIds);
			sb.append(" and cloud.fid not in ('").append(disabledCloudIdsStr).append("') ");
		}
	}

	/**
	 * Builds gray entity rows with refDS's columns so they can be unioned into the search result.
	 * An entity is kept when its caption contains the text, its app is one of the user's gray
	 * apps, and it has function-permission rows. Returns null when there is nothing to add.
	 */
	private DataSet getGrayInfoDataSetForSearch(DataSet refDS, String searchText) {
		String assignPermUserId = this.permPageCacheUtil.get("to_be_assigned_user_id");
		String accountId = RequestContext.get().getAccountId();
		Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);

		if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
			return null;
		}
		Set<String> userGrayAppNums = appNumAndGroupMap.keySet();
		Map<String, Set<String>> appNumEntNumMap = new HashMap<>();
		Map<String, String> entNumNameMap = new HashMap<>();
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
				String entityName = fc.getCaption().getLocaleValue();

				// The match is a case-sensitive substring check on the localized caption, unlike
				// the SQL search.
				if (!entityName.contains(searchText)) {
					continue;
				}
				entNumNameMap.put(entityNum, entityName);

				if (!userGrayAppNums.contains(tempAppNum) || !StringUtils.isNotEmpty(tempAppNum)) {
					continue;
				}
				Set<String> entNums = appNumEntNumMap.computeIfAbsent(tempAppNum, k -> new HashSet<>());
				entNums.add(entityNum);
			}
		}
		List<AppInfo> grayAppInfos = PermGrayHelper.loadGrayAppInfoList();
		Map<String, List<String[]>> cloudAppMap = new HashMap<>();

		// Groups the gray apps by their cloud id as {appId, appNumber} pairs.
		for (String tempAppNum : appNumEntNumMap.keySet()) {
			AppInfo appInfo = PermGrayHelper.findGrayAppInfoByNum(tempAppNum, grayAppInfos);
			if (appInfo == null) {
				continue;
			}
			String cloudId = appInfo.getCloudId();
			String appId = appInfo.getId();
			List<String[]> appInfos = cloudAppMap.computeIfAbsent(cloudId, k -> new ArrayList<>());
			String[] appInfoArr = new String[] { appId, tempAppNum };
			appInfos.add(appInfoArr);
		}

		// Cloud names and numbers come from the cached bizcloud records; clouds missing there drop
		// their apps.
		Map<Object, DynamicObject> cloudObjMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud",
				"id,number,name", new QFilter("id", "in", cloudAppMap.keySet()).toArray());
		Collection<DynamicObject> values = cloudObjMap.values();
		Map<String, String> cloudIdNameMap = new HashMap<>(values.size());
		Map<String, String> cloudIdNumMap = new HashMap<>(values.size());
		for (DynamicObject cloudObj : values) {
			String cloudId = (String) cloudObj.getPkValue();
			String cloudName = cloudObj.getString("name");
			String cloudNum = cloudObj.getString("number");
			cloudIdNameMap.put(cloudId, cloudName);
			cloudIdNumMap.put(cloudId, cloudNum);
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

		int lastCommaIndex = sbEntNumSqlStr.lastIndexOf(",");
		if (lastCommaIndex != -1) {
			sbEntNumSqlStr.deleteCharAt(lastCommaIndex);
		}
		// With no entity numbers there is nothing to look up, and null tells the caller to keep
		// its DataSet.
		if (StringUtils.isEmpty(sbEntNumSqlStr.toString())) {
			return null;
		}
		StringBuilder sbQueryFunPermSql = new StringBuilder(
				"select fid, fdentitytypeid, fentitytypeid, fpermitemid from t_perm_functionperm ")
						.append(" where fentitytypeid in(").append(sbEntNumSqlStr).append(") ");
		Map<String, List<String[]>> entPermItemMap = new HashMap<>(8);
		Map<String, String> entNumIdMap = new HashMap<>(8);

		Set<String> permItemIds = new HashSet<>();

		// One pass fills item pairs per entity number, the design id per number, and every item id
		// for the name lookup.
		DB.query(DBRoute.permission, sbQueryFunPermSql.toString(), new ResultSetHandler<Void>() {
			@Override
			public Void handle(ResultSet rs) throws Exception {
				while (rs.next()) {
					String funPermId = rs.getString("fid");
					String entId = rs.getString("fdentitytypeid");
					String entNum = rs.getString("fentitytypeid");
					String permItemId = rs.getString("fpermitemid");
					List<String[]> permItemInfos = entPermItemMap.computeIfAbsent(entNum, k -> new ArrayList<>());
					permItemInfos.add(new String[] { permItemId, funPermId });
					entNumIdMap.put(entNum, entId);
					permItemIds.add(permItemId);
				}
				return null;
			}
		});
		// permItemInfoMap is filled with item numbers and names.
		Map<String, String[]> permItemInfoMap = new HashMap<>();
		Map<Object, DynamicObject> permItemObjMap = BusinessDataServiceHelper.loadFromCache("perm_permitem",
				"id,number,name", new QFilter("id", "in", permItemIds).toArray());
		for (DynamicObject permItemObj : permItemObjMap.values()) {
			String permItemId = permItemObj.getString("id");
			String permItemNum = permItemObj.getString("number");
			String permItemName = permItemObj.getString("name");
			permItemInfoMap.computeIfAbsent(permItemId, k -> new String[] { permItemNum, permItemName });
		}

		Algo algo = Algo.create("kd.bos.permission.formplugin.util.UserFuncPermTreeUtil.addGrayInfoToDS");
		RowMeta rowMeta = refDS.getRowMeta();
		DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);
		Field[] fields = rowMeta.getFields();

		List<Map<String, Object>> grayDataList = new ArrayList<>();

		// Each entity with items gives one row; the master id is set to the app id, so the search
		// loop keys the node on it.
		for (Entry<String, String> cloudEntry : cloudIdNameMap.entrySet()) {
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
					// 按实体节点收集灰度数据
					Map<String, Object> grayDataInfo = new HashMap<>();
					grayDataInfo.put("entd_num", entNum);
					grayDataInfo.put("entd_id", entId);
					grayDataInfo.put("fname", entNumNameMap.get(entNum));
					grayDataInfo.put("cloud_id", cloudId);
					grayDataInfo.put("cloud_name", cloudName);
					grayDataInfo.put("cloud_num", cloudIdNumMap.get(cloudId));
					grayDataInfo.put("app_masterid", appId);
					grayDataInfo.put("app_id", appId);
					grayDataInfo.put("app_num", tempAppNum);
					grayDataList.add(grayDataInfo);
				}
			}
		}

		// Values are placed by field name in refDS order; fields with no value in the map stay
		// null.
		for (Map<String, Object> dataMap : grayDataList) {
			Object[] rowDataArr = new Object[fields.length];
			for (int i = 0; i < fields.length; i++) {
				rowDataArr[i] = dataMap.get(fields[i].getName());
			}
			builder.append(rowDataArr);
		}

		return builder.build();
	}

	/**
	 * Returns finalDS unchanged when there is no gray data; otherwise the union of both.
	 */
	private DataSet addGrayInfoToDSForSearch(DataSet finalDS, String searchText) {
		DataSet grayDataSet = getGrayInfoDataSetForSearch(finalDS, searchText);
		if (grayDataSet == null) {
			return finalDS;
		}
		finalDS = finalDS.union(grayDataSet);
		return finalDS;
	}

	/**
	 * 记录该映射实体是否是报表类型
	 *
	 * */
	public void recordIsReportFormOrNotByTreeNodeId(String treeNodeId) {
		// Stores "true" in treeNodeIsReportForm only for an entity node whose main entity has the
		// ReportFormModel type; any other id or lookup stores "false".
		Boolean isReportFormModel = false;
		if (treeNodeId.contains("#entity")) {
			// Text before the first '|' is the entity design id, e.g. "e1" from
			// "e1|bill@a1#entity".
			String entId = treeNodeId.split("\\|")[0];
			String sql = "select fmodeltype from t_meta_mainentityinfo where fdentityid = ? ";
			isReportFormModel = DB.query(DBRoute.meta, sql, new Object[] { entId }, rs -> {
				if (rs.next()) {
					return "ReportFormModel".equals(rs.getString("fmodeltype"));
				}
				return false;
			});
		}
		this.permPageCacheUtil.put("treeNodeIsReportForm", isReportFormModel.toString());
	}

	/**
	 * Returns the ids of deployed runtime apps whose user types match appendUserType's clause.
	 * With no user types, every deployed runtime app is returned.
	 */
	private Set<String> getMatchUserTypeAppIds() {
		StringBuilder sbAppRuntimeSql = new StringBuilder().append("select app.fid app_id ")
				.append(" from t_meta_appruntime app where app.fdeploystatus = '2' ");
		appendUserType(sbAppRuntimeSql);
		String algoKeyPrefix = this.getClass().getName();
		Set<String> matchUserTypeAppIds = new HashSet<>(8);
		// try-with-resources closes the DataSet even if reading a row throws.
		try (DataSet appRuntimeDS = DB.queryDataSet(algoKeyPrefix + "getMatchUserTypeAppIds", DBRoute.meta,
				sbAppRuntimeSql.toString(), null)) {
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
}
