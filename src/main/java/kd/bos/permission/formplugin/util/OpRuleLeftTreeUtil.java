/*
 * Builds the operation-rule left tree as a lazily loaded hierarchy: root, then cloud nodes, app
 * nodes under clouds, and entity leaves under apps, plus a search mode that rebuilds the whole
 * tree in one pass. Each level joins metadata and permission tables as algorithm DataSets, links
 * apps to non-template bill, base or log-bill entities, then tops up with extra clouds, apps or
 * entities found through menus and runtime metadata. Node ids encode the level as
 * "<cloudId>#cloud", "<appId>#app" and "<entityId>|<entityNum>@<appId>#entity", and
 * queryTreeNodeChildren parses these suffixes to pick what to load on expand. The page cache
 * carries the show-number flag written by initTree, the admin's app range and an entity name map
 * between calls. Blacklists, disabled apps and clouds, and entities that forbid data permission
 * are dropped at every level.
 */
package kd.bos.permission.formplugin.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 操作规则左树工具类
 */
@SdkInternal
public class OpRuleLeftTreeUtil implements TreeNodeQueryListener {

	/**
	 * Suffixes appended to a per-method prefix to form the algorithm keys of the DataSets each
	 * tree-building method opens.
	 */
	private static final String BIZ_UNIT_REL_FORM_DS = "bizUnitRelFormDS";
	private static final String BIZ_OBJ_APP_DS = "bizObjAppDS";
	private static final String ENTITY_DESIGN_DS ="entityDesignDS";
	private static final String ENT_DS = "entDS";
	private static final String CLOUD_APP_DS = "cloudAppDS";
	
	/**
	 * Column aliases shared by the SQL text and the DataSet join and select calls; an alias
	 * changed in one place must be changed in the other.
	 */
	private static final String FIELD_ENTAPP_ENTNUM ="entapp_entnum";
	private static final String FIELD_ENT_NUM ="ent_num";
	private static final String FIELD_ENTAPP_APPID ="entapp_appid";
	private static final String FIELD_ENT_ID ="ent_id";
	private static final String FIELD_BURF_FORMID ="burf_formid";
	private static final String FIELD_ENTD_ID = "entd_id";
	private static final String FIELD_ENTD_NUM = "entd_num";
	private static final String FIELD_BURF_APPID = "burf_appid";
	private static final String FIELD_APP_ID = "app_id";
	private static final String FIELD_CLOUDL_ID = "cloudl_id";
	private static final String FIELD_CLOUDL_NAME = "cloudl_name";
	private static final String FIELD_APP_NAME = "app_name";
	private static final String FIELD_ENTDL_NAME = "entdl_name";
	
	/**
	 * Page-cache key under which addEntityNode stores the entity number to name map as JSON, so
	 * later expansions on the same page reuse it.
	 */
	private static final String PAGECACHE_ENTITYNAMEMAP = "pagecache_entitynamemap_";
	
	private static Log logger = LogFactory.getLog(OpRuleLeftTreeUtil.class);
	
	/**
	 * The id contains '#' but neither "#cloud" nor "#app", so an expand event on the root loads
	 * nothing in queryTreeNodeChildren.
	 */
	public static final String ROOTNODE_ID = "root#FIRST";
	/**
	 * The view this helper fills; the constructor also derives the page cache from its view.
	 */
	private TreeView treeView = null;
	private IPageCache pageCache = null;
	
	
	/**
	 * Localized caption of the root node, loaded from the resource key on each call.
	 */
	public static String getROOTNODE_NAME() {
		return ResManager.loadKDString("全部", 
			"OpRuleLeftTreeUtil_0", "bos-permission-formplugin");
	}
	

	/**
	 * Both fields are set here, so the tree view must be bound to a view that provides an
	 * IPageCache before any other method runs.
	 */
	public OpRuleLeftTreeUtil(TreeView treeView) {
		this.treeView = treeView;
		pageCache = treeView.getView().getService(IPageCache.class);
	}

	/**
	 * After registration, expanding a node in the view calls queryTreeNodeChildren on this
	 * instance.
	 */
	public void initListener() {
		treeView.addTreeNodeQueryListener(this);
	}

	/**
	 * The root has an empty parent id and is flagged as having children, so the view shows it as
	 * expandable.
	 */
	public TreeNode createRootNode() {
		TreeNode rootNode = new TreeNode("", OpRuleLeftTreeUtil.ROOTNODE_ID, OpRuleLeftTreeUtil.getROOTNODE_NAME(), true);
		return rootNode;
	}

	/**
	 * 初始化左树
	 * 
	 * @param ifShow
	 * @param isShowNum
	 *            左树是否显示编码
	 * @return
	 */
	public TreeNode initTree(boolean ifShow, boolean isShowNum) {
		// The flag is stored as the text "true" or "false"; addCloudNode, addAppNode and
		// addEntityNode parse it back, so it must be written before they run.
		TreeNode rootNode = this.createRootNode();
		rootNode.setIsOpened(true);
		pageCache.put("pgCache_isShowNum", isShowNum + "");
		// 添加云分组node
		this.addCloudNode(rootNode, null, ifShow);

		return rootNode;

	}
	
	/**
	 * 应用黑名单过滤
	 * @param sb
	 */
	private void appendAppFilter(StringBuilder sb) {
	    // 管理员负责的应用
		IPageCache pageCache = treeView.getView().getService(IPageCache.class);
        // The cached value is a JSON list of app ids; a non-empty list becomes an IN clause, for
        // example ["A","B"] gives " and app.fid in('A','B') ".
        String filterAppIdRangeCache = pageCache.get("pageCache_adminChargeApp");
		if(StringUtils.isNotEmpty(filterAppIdRangeCache)){
            @SuppressWarnings("unchecked")
            List<String> filterAppIds = (List<String>) SerializationUtils.fromJsonString(filterAppIdRangeCache, List.class);
		    if(filterAppIds != null && !filterAppIds.isEmpty()){
	            sb.append(" and app.fid in(");
	            for (int i=0; i<filterAppIds.size(); i++) {
	                String filterAppId = filterAppIds.get(i);
	                sb.append('\'').append(filterAppId).append('\'');
	                // A comma goes after every id except the last, so the list stays valid for one
	                // id.
	                if(i != filterAppIds.size() - 1) {
	                    sb.append(',');
	                }
	            }
	            sb.append(") ");
	        }
		}
		//运行态黑名单
		final String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
		// The runtime blacklist string is pasted as it stands, so it must already be a quoted,
		// comma-separated list.
		if(StringUtils.isNotEmpty(appIdBlackList)) {
			sb.append(" and app.fid not in (")
				.append(appIdBlackList)
				.append(')');
		}
        //标准态黑名单
		List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
		if(!CollectionUtils.isEmpty(appIdsBlackListFromStd)){
			// Each standard-blacklist id is wrapped in single quotes in place before joining, for
			// example [X, Y] becomes "'X','Y'".
			for(int i=0;i<appIdsBlackListFromStd.size();i++){
				appIdsBlackListFromStd.set(i, "'" +appIdsBlackListFromStd.get(i) + "'");
			}
			final String appIds = String.join(",", appIdsBlackListFromStd);
			if(StringUtils.isNotEmpty(appIds)) {
				sb.append(" and app.fid not in (")
					.append(appIds)
					.append(')');
			}
		}
		//过滤停用的应用
        Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
        // A null result is replaced by an empty set so the fixed id below can still be added.
        if(disabledAppIds==null){
            disabledAppIds = new HashSet<String>(10);
        }
        // The fixed id is added on every call, so the set is never empty here and the NOT IN
        // clause below is always emitted.
        disabledAppIds.add("2HGKTA7HH43C");
        // Joining with "','" and wrapping in quotes gives a quoted list, for example {P, Q}
        // becomes ('P','Q').
        String disabledAppIdsStr = String.join("','",disabledAppIds);
        sb.append(" and app.fid not in ('").append(disabledAppIdsStr).append("')");
	}

    /**
     * 获取管理员负责的应用
     * 
     * @return
     */
    private List<String> getAdminChargeAppIds() {
        // Returns null when no admin range is cached, and callers read null as no restriction on
        // apps.
        List<String> filterAppIds = null;
        IPageCache pageCache = treeView.getView().getService(IPageCache.class);
        String filterAppIdRangeCache = pageCache.get("pageCache_adminChargeApp");
        if (StringUtils.isNotEmpty(filterAppIdRangeCache)) {
            @SuppressWarnings("unchecked")
            List<String> m = (List<String>) SerializationUtils.fromJsonString(filterAppIdRangeCache, List.class);
            filterAppIds = m;
        }
        // 获取所有用户态转换成开发态应用
        List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
        if (filterAppIds != null) {   
            filterAppIds.addAll(allUserAppIds);
        }
        return filterAppIds;
    }
	
	/**
     * 获取云分组节点
     * @param rootNode 根节点
	 * @param nodeId
	 * @param ifShow
	 */
	public void addCloudNode(TreeNode rootNode, final String nodeId, boolean ifShow) {
		// The language name drives the name fallback below: in zh_CN localized names are read
		// directly, otherwise a blank name falls back to the zh_CN row.
		String langStr = RequestContext.get().getLang().name();
		boolean isChineseLocale = "zh_CN".equals(langStr);
		// The prefix tags each DataSet's algorithm key with this method, so the key also names
		// where a query came from.
		final String algoKeyPrefix = this.getClass().getName() + ".addCloudNode.";
		//是否显示标识
		boolean isShowNum = false;
		// With no cached flag, numbers are hidden.
		String pgCache_isShowNum = pageCache.get("pgCache_isShowNum");
		if(StringUtils.isNotEmpty(pgCache_isShowNum)){
			isShowNum = Boolean.parseBoolean(pgCache_isShowNum);
		}
		
		// All DataSets start as null so the finally block can close whichever ones were opened
		// before an exception.
		DataSet bizUnitRelFormDS = null;
		DataSet bizObjAppDS = null;
		DataSet entityDesignDS = null;
        // filter it if the bizobj is not formid
		DataSet bizObjAppJoinEntityDesignDS = null;
		// union (bizunitrelform, bizobjapp)
		DataSet appEntDS = null;
		// get all normal bill entity
		DataSet entDS = null;
		// appEnt join ent
		DataSet appEntPermItemDS2 = null;
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
		try {
			// First app-to-form source: business-unit relations, already keyed by form id.
			bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix+BIZ_UNIT_REL_FORM_DS, DBRoute.meta,
					"SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");

			// Second source: business-object registrations on the permission route, which store an
			// entity number rather than an id.
			bizObjAppDS = DB.queryDataSet(algoKeyPrefix+BIZ_OBJ_APP_DS, DBRoute.permission,
					"SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

			entityDesignDS = DB.queryDataSet(algoKeyPrefix+ENTITY_DESIGN_DS, DBRoute.meta, "select fid ent_id, fnumber ent_num from t_meta_entitydesign");

			// The inner join turns each registration's entity number into the entity id, so both
			// sources share the (app id, form id) shape; registrations with no matching design row
			// drop out.
			bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS)
				.on(FIELD_ENTAPP_ENTNUM, FIELD_ENT_NUM)
				.select(new String[]{FIELD_ENTAPP_APPID, FIELD_ENT_ID}).finish();


			// union (bizunitrelform, bizobjapp)
			appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);
			// get all normal bill entity
			entDS = DB.queryDataSet(algoKeyPrefix+ENT_DS, DBRoute.meta,
					"select entd.FID entd_id, entd.fnumber entd_num "
							+ " from t_meta_entitydesign entd "
							+ " where entd.FISTEMPLATE = '0' "
							+ " and entd.fmodeltype in('BillFormModel', 'BaseFormModel','LogBillFormModel') ");

			// appEnt join ent
			appEntPermItemDS2 = appEntDS.join(entDS)
					.on(FIELD_BURF_FORMID, FIELD_ENTD_ID)
					.select(new String[] { FIELD_BURF_APPID },
							new String[] { FIELD_ENTD_NUM })
					.finish();
			

			StringBuilder sb = new StringBuilder();
			sb.append("SELECT cloud.fid cloudl_id, ");
			// zh_CN 直接取fname，否则判断为空 取 二级语言
			if (isChineseLocale) {
				sb.append(" cloudl.fname cloudl_name, ");
			} else {
				sb.append(" case when cloudl.fname is null or cloudl.fname = '' or cloudl.fname = ' ' ")
						.append(" then cloudl2.fname ")
						.append(" else cloudl.fname ")
						.append("end cloudl_name, ");
			}
			sb.append(" cloud.fseq cloud_seq,cloud.fnumber cloud_num,")
			.append(" app.FID app_id ").append(" FROM t_meta_bizapp app ")
			.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
			.append(" LEFT JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?) ");
			
			// 非中文时，若cloudl.fname 为空取中文的云分组名称
			if (!isChineseLocale) {
				sb.append(" LEFT JOIN t_meta_bizcloud_l cloudl2 ON (cloudl2.FID = cloud.FID AND cloudl2.FLOCALEID = 'zh_CN') ");
			}
			// Only apps whose deploy status is '2' qualify, and a cloud appears only through such
			// an app.
			sb.append(" WHERE app.fdeploystatus = '2' ");
			
			// Parameter order must follow placeholder order: language first, then the optional
			// cloud id used when a single cloud is reloaded.
			Object[] params = new Object[]{langStr};
			if(StringUtils.isNotEmpty(nodeId)){
				sb.append(" and cloud.fid = ? ");
				params = new Object[]{langStr, nodeId};
			}
			
			//云黑名单过滤
			appendCloudFilter(sb);
			appendAppFilter(sb);
			
			cloudAppDS = DB.queryDataSet(algoKeyPrefix+CLOUD_APP_DS, DBRoute.meta, sb.toString(), params);

			// cloud join app
			finalDS = appEntPermItemDS2.join(cloudAppDS)
					.on(FIELD_BURF_APPID, FIELD_APP_ID)
					.select(new String[] { FIELD_ENTD_NUM },
							new String[] { FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME, "cloud_seq", "cloud_num" })
					.finish().orderBy(new String[] { "cloud_seq asc" });

			// 关联子节点信息初始化treeview
			List<TreeNode> list = new ArrayList<TreeNode>(30);
			Set<String> cloudIds = new HashSet<String>(30);
			final Map<String, String> cloudSeqMap = new HashMap<String,String>(30);
			// Map from entity number to permission control type, used to drop entities that forbid
			// data permission.
			Map<String, PermissionControlType> permControlType = PermCommonUtil.getPermControlType();
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String entityNum = row.getString(FIELD_ENTD_NUM);
				PermissionControlType permissionControlType = permControlType.get(entityNum);
                // Rows for forbidden entities are skipped before the cloud is recorded, so a cloud
                // whose only entities are forbidden gets no node here.
                if(permissionControlType != null && permissionControlType.isForbidDataPerm()){
                	// 禁止数据权限 跳过
                	continue;
                }
				String cloudId = row.getString(FIELD_CLOUDL_ID);
				// A cloud is added once, from the first surviving row; later rows of the same
				// cloud are ignored.
				if(cloudIds.contains(cloudId)){
					continue;
				}
				cloudIds.add(cloudId);
				String id = cloudId + "#cloud";
				String name = row.getString(FIELD_CLOUDL_NAME);
				String cloudNum = row.getString("cloud_num");
				// An empty name shows the cloud number; otherwise, with the flag on, the number is
				// appended, for example "Finance" and "FI" give "Finance(FI)".
				if(StringUtils.isEmpty(name)){
					name = cloudNum;
				}else{
					if(isShowNum){
						name = name + "(" + cloudNum + ")";
					}
				}
				String seq = row.getString("cloud_seq");
				TreeNode cloudNode = new TreeNode(OpRuleLeftTreeUtil.ROOTNODE_ID, id, name, true);
				list.add(cloudNode);
				// Sequences are kept as text keyed by node id for the sort below; clouds added by
				// addExtraCloudNode have no entry.
				cloudSeqMap.put(id, seq);
			}
			// 增加额外的云分组，原先的云分组列表里如果没有一个合适的应用，则云分组就不会出现在左树
			addExtraCloudNode(OpRuleLeftTreeUtil.ROOTNODE_ID, list, isShowNum);
			// Sequences compare as integers, so "9" sorts before "10"; when either node lacks a
			// sequence the pair counts as equal.
			Collections.sort(list,new Comparator<TreeNode>() {
				@Override
				public int compare(TreeNode o1, TreeNode o2) {
					String seq1 = cloudSeqMap.get(o1.getId());
					String seq2 = cloudSeqMap.get(o2.getId());
					if(!StringUtils.isEmpty(seq1) && !StringUtils.isEmpty(seq2)){
						return Integer.valueOf(seq1).compareTo(Integer.valueOf(seq2));
					}
					return 0;
				}
			});
			// Children are attached to rootNode first so that the whole subtree reaches the view
			// in one addNode call.
			for (TreeNode cloudNode : list) {
				rootNode.addChild(cloudNode);
			}
			// for optim, add it as a whole, not add one by one
			if(ifShow){
				treeView.addNode(rootNode);
			}

		}
		finally{
			 // Every DataSet opened above is passed for closing here, whether or not a query or
			 // join threw.
			 PermCommonUtil.closeDataSet(new DataSet[]{bizUnitRelFormDS,bizObjAppDS,entityDesignDS,bizObjAppJoinEntityDesignDS,
	                    appEntDS,entDS,appEntPermItemDS2,cloudAppDS,finalDS});
		}

	}
	
	/**
	 * 增加额外的云分组
	 * 
	 * @param rootnodeId 根节点id
	 * @param list 节点集合
	 * @param isShowNum 是否显示编码
	 */
	private void addExtraCloudNode(String rootnodeId, List<TreeNode> list, boolean isShowNum) {
		// Null means no admin range applies; otherwise only apps in this list may make a cloud
		// qualify.
		List<String> adminChargeAppIds = getAdminChargeAppIds();
		//已加入的云分组(多个)id
		List<String> notInCloudIds = new ArrayList<String>(20);
		// The cloud id is the node id before '#', for example "C1#cloud" gives "C1".
		for (TreeNode node : list) {
			String nodeId = node.getId();
			String cloudId = nodeId.substring(0,nodeId.indexOf('#'));
			notInCloudIds.add(cloudId);
		}
		// When the join produced no cloud at all, no extra clouds are looked up.
		if(notInCloudIds.size()==0){
			return;
		}
		// 云标准黑名单
		List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
		if(!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)){
			notInCloudIds.addAll(cloudIdsBlackListFromStd);
		}
		// 已停用的云
		Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
		if(null!=disabledCloudIds && !disabledCloudIds.isEmpty()){
            notInCloudIds.addAll(disabledCloudIds);
        }
		// 添加一个QFilter，用于筛选已加入的云分组
		QFilter notInCloudFilter = new QFilter("id","not in",notInCloudIds);
		QFilter[] filters = new QFilter[]{notInCloudFilter};
		// 添加额外的云分组运行态黑名单过滤
		filters = RunModeServiceHelper.getCloudIdBlacklistFilters(filters,"id");
		DynamicObjectCollection doc = QueryServiceHelper.query("bos_devportal_bizcloud",
				"id,name,number",
				filters);
		if(doc==null||doc.size()==0){
			// 未找到额外的云分组，不做额外处理
			return;
		}
		// 额外的云分组
		Map<String, String> extraCloudInfos = new HashMap<String,String>();
		// Candidate clouds keyed by id with display names, the number appended when the flag is
		// on.
		for (DynamicObject dObj : doc) {
			String name = dObj.getString("name");
			if(isShowNum){
				name = name + "(" + dObj.getString("number") + ")";
			}
			extraCloudInfos.put(dObj.getString("id"), name);
		}
		// Only deployed, visible apps inside the candidate clouds are read.
		QFilter cloudIdFilter = new QFilter("bizcloud","in",extraCloudInfos.keySet());
		QFilter deployFilter = new QFilter("deploystatus","=","2");
		QFilter visibleFilter = new QFilter("visible","=","1");
		//查询额外的云分组下的应用集合（未处理黑名单）
		Map<String, Set<App>> cloudAppIdSetMap = CloudHelper.getCloudAppIdSetMap(new QFilter[]{cloudIdFilter,deployFilter,visibleFilter});
		Map<String, String> extraAppInfos = new HashMap<String,String>();
		Map<String, String> appIdNumMap = new HashMap<String,String>(8);
		// Menus of all apps, keyed by app number, which is why app numbers are kept in
		// appIdNumMap.
		Map<String, List<AppMenuInfo>> allAppMenus = AppMetadataCache.getAllAppMenus();
		for (Map.Entry<String, String> extraCloudInfo : extraCloudInfos.entrySet()) {
			String extraCloudId = extraCloudInfo.getKey();
			String extraCloudName = extraCloudInfo.getValue();
			Set<App> appIdSet = cloudAppIdSetMap.get(extraCloudId);
			if(null == appIdSet || appIdSet.isEmpty()){
				continue;
			}
			// 添加额外的应用
			extraAppInfos.clear();
			for (App app : appIdSet) {
				String appId = app.getAppId();
				// Apps outside the admin range cannot make a cloud qualify.
				if(adminChargeAppIds != null && !adminChargeAppIds.contains(appId)){
					continue;
				}
				String appName = app.getAppName();
				String appNumber = app.getAppNumber();
				if(isShowNum){
					appName = appName+"("+appNumber+")";
				}
				extraAppInfos.put(appId, appName);
				appIdNumMap.put(appId,appNumber);
			}
			// 对额外的应用，设置额外的单据
			for(Map.Entry<String, String> extraAppInfo : extraAppInfos.entrySet()){
				String extraAppId = extraAppInfo.getKey();
				// Only all-user apps are checked for bill menus.
				AppInfo appInfo = AppHelper.getMetaAppInfo(extraAppId);
			    boolean allUserApp = appInfo.isAllUserApp();
				if (!allUserApp) {
					// 跳过非全用户态应用
					continue;
				}
				List<String> formNums = new ArrayList<String>();
				List<AppMenuInfo> appMenuInfos = null;
				// A lookup failure is logged and only that app is skipped.
				try {
					String appNum = appIdNumMap.get(extraAppId);
					if(StringUtils.isEmpty(appNum)){
						continue;
					}
					appMenuInfos = allAppMenus.get(appNum);
				} catch (Exception e) {
					logger.warn(String.format("读取 %s的元数据信息时出错",extraAppId));
					continue;
				}
				if(null == appMenuInfos){
					continue;
				}
				for (AppMenuInfo appMenuInfo : appMenuInfos) {
					String formId = appMenuInfo.getFormId();
					String parameter = appMenuInfo.getParams();
					String formNum = null;
					// Each menu entry with a form id contributes that id to the candidate list as
					// it stands.
					if (StringUtils.isNotEmpty(formId)) {
						formNum = formId;
						formNums.add(formNum);
					}
					if (StringUtils.isNotEmpty(parameter)) {
						JSONObject paramJsonObj = JSON.parseObject(parameter);
						formNum = paramJsonObj.getString("formId");
					}
					boolean needSkip = StringUtils.isEmpty(formId);
					if (needSkip || formNum!=null) {
						continue;
					}
					try {
						MainEntityType met = EntityMetadataCache.getDataEntityTypeById(formId);
                        if(met instanceof BillEntityType){
                        	// 是单据
                        	formNum = met.getName();
                        	formNums.add(formNum);
                        }
					} catch (Exception e) {
						logger.warn(String.format("读取 %s的元数据信息时出错",formId));
					}
				}
				// An app whose menus give no candidates cannot make the cloud qualify.
				if(formNums.size() == 0){
					continue;
				}
				// 过滤正确的的单据菜单
				List<String> properBillFormNums = properBillForm(formNums);
				if(null==properBillFormNums || properBillFormNums.size()==0){
					continue;
				}
				// 设置云分组节点
				String id = extraCloudId + "#cloud";
				TreeNode newNode = new TreeNode(rootnodeId, id, extraCloudName, true);
				list.add(newNode);
				break;
			}
		}
	}

	/**
	 * 获取云下面的应用节点列表树
	 * @param parentNodeId 父节点id（云分组id)
	 * @param nodeId 当前节点id （应用Id)
	 */
	public void addAppNode(String parentNodeId, String nodeId) {

		// Same locale switch as addCloudNode, here for app names.
		String langStr = RequestContext.get().getLang().name();
		boolean isChineseLocale = "zh_CN".equals(langStr);
		//是否显示标识
		boolean isShowNum = false;
		String pgCache_isShowNum = pageCache.get("pgCache_isShowNum");
		if(StringUtils.isNotEmpty(pgCache_isShowNum)){
			isShowNum = Boolean.parseBoolean(pgCache_isShowNum);
		}
		
		// DataSets from this method get their own key prefix.
		final String algoKeyPrefix = this.getClass().getName() + ".addAppNode.";
		DataSet bizUnitRelFormDS = null;
		DataSet bizObjAppDS = null;
		DataSet entityDesignDS = null;
        // filter it if the bizobj is not formid
		DataSet bizObjAppJoinEntityDesignDS = null;
		// union (bizunitrelform, bizobjapp)
		DataSet appEntDS = null;
		// get all normal bill entity
		DataSet entDS = null;
		// appEnt join ent
		DataSet appEntPermItemDS2 = null;
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
		
		try {
			// The same link pipeline as addCloudNode: business-unit relations united with
			// registrations converted to entity ids, then joined with the bill-style entities.
			bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix+BIZ_UNIT_REL_FORM_DS, DBRoute.meta,
					"SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");

			bizObjAppDS = DB.queryDataSet(algoKeyPrefix+BIZ_OBJ_APP_DS, DBRoute.permission,
					"SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

			entityDesignDS = DB.queryDataSet(algoKeyPrefix+ENTITY_DESIGN_DS, DBRoute.meta, "select fid ent_id, fnumber ent_num from t_meta_entitydesign");

			bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS)
				.on(FIELD_ENTAPP_ENTNUM, FIELD_ENT_NUM)
				.select(new String[]{FIELD_ENTAPP_APPID, FIELD_ENT_ID}).finish();


			// union (bizunitrelform, bizobjapp)
			appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);
			// get all normal bill entity
			entDS = DB.queryDataSet(algoKeyPrefix+ENT_DS, DBRoute.meta,
					"SELECT entd.FID entd_id, entd.fnumber entd_num "
							+ " FROM t_meta_entitydesign entd "
							+ " WHERE entd.FISTEMPLATE = '0' "
							+ " AND entd.fmodeltype in('BillFormModel', 'BaseFormModel','LogBillFormModel') ");

			// appEnt join ent
			appEntPermItemDS2 = appEntDS.join(entDS)
					.on(FIELD_BURF_FORMID, FIELD_ENTD_ID)
					.select(new String[] { FIELD_BURF_APPID }, new String[] { FIELD_ENTD_NUM }).finish();

			StringBuilder sb = new StringBuilder();
			// app_name2 comes from the runtime localization, joined on app number; app_name from
			// the design localization is selected as well.
			sb.append("select app.fid app_id, app.fnumber app_num, appl.fname app_name, ");
			if (isChineseLocale) {
				sb.append("appl2.fname app_name2, ");
			} else{
				// Outside zh_CN a blank runtime name falls back to the zh_CN runtime row joined as
				// appl3.
				sb.append("case when appl2.fname is null or appl2.fname = '' or appl2.fname= ' ' ")
				.append("then appl3.fname ")
				.append("else appl2.fname ")
				.append("end app_name2 , ");
			}
			
			sb.append("app.findustry app_industry, app.fseq app_seq ")
				.append(" from t_meta_bizapp app ")
				.append(" LEFT JOIN t_meta_bizapp_l appl ON (app.FID = appl.FID and appl.FLOCALEID = ?) ")
				.append(" LEFT JOIN t_meta_appruntime_l appl2 ON  (app.FNUMBER = appl2.FAPPID and appl2.FLOCALEID = ?) ");
			
			if (!isChineseLocale) {
				sb.append(" LEFT JOIN t_meta_appruntime_l appl3 ON  (app.FNUMBER = appl3.FAPPID and appl3.FLOCALEID = 'zh_CN') ");
			}
			
			// Restricts to apps of the expanded cloud that are deployed and whose type is not '2'.
			sb.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
			.append(" WHERE cloud.FID = ? ")
			.append(" AND app.fdeploystatus = '2' ")
			.append(" AND app.ftype <> '2'  ");
			
			// Placeholder order: language for appl, language for appl2, cloud id, then the
			// optional app id.
			Object[] params = new Object[]{langStr,langStr,parentNodeId};
			if(StringUtils.isNotEmpty(nodeId)){
				sb.append(" and app.fid = ? ");
				params =new Object[]{langStr,langStr,parentNodeId,nodeId};
			}
			// Only the app filter is appended here; the cloud id is already fixed by the
			// parameter.
			appendAppFilter(sb);

			cloudAppDS = DB.queryDataSet(algoKeyPrefix+CLOUD_APP_DS, DBRoute.meta,sb.toString(),params);

			// cloud join app
			finalDS = appEntPermItemDS2.join(cloudAppDS)
					.on(FIELD_BURF_APPID, FIELD_APP_ID)
					.select(new String[] { FIELD_ENTD_NUM }, new String[] { FIELD_APP_ID, "app_num", FIELD_APP_NAME, "app_name2", "app_industry" ,"app_seq"})
					.finish().orderBy(new String[] {"app_seq asc"});
			
			// 关联子节点信息初始化treeView
			List<TreeNode> resultList = new ArrayList<TreeNode>(20);
			Set<String> hasAddAppIds = new HashSet<String>(20);
			Map<String, PermissionControlType> permControlType = PermCommonUtil.getPermControlType();
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String appId = row.getString(FIELD_APP_ID);
				String entityNum = row.getString(FIELD_ENTD_NUM);
				PermissionControlType permissionControlType = permControlType.get(entityNum);
                if(permissionControlType != null && permissionControlType.isForbidDataPerm()){
                	// 禁止数据权限 跳过
                	continue;
                }
				// Set.add returns false for an app already seen, so each app gets one node, from
				// its first non-forbidden entity row.
				if(!hasAddAppIds.add(appId)){
					continue;
				}
				String id = appId + "#app";
				// The node name uses the runtime name only; when it is empty the app number is
				// shown instead.
				String name = row.getString("app_name2");
				String appNum = row.getString("app_num");
				if(StringUtils.isEmpty(name)){
					name = appNum;
				}else{
					if(isShowNum){
						name = name + "(" + appNum + ")";
					}
				}
				// The parent id is rebuilt in the cloud node's id form so the view attaches the
				// app under the expanded cloud.
				TreeNode appNode = new TreeNode(parentNodeId + "#cloud", id, name, true);
				resultList.add(appNode);
			}
			// 关联额外信息（应用）
			addExtraAppNode(parentNodeId,resultList,isShowNum);
			// 增加子节点至父节点
			if(resultList.size() > 0){
				// Sorting by id orders apps by the text of "<appId>#app", which replaces the
				// sequence order from the query.
				resultList.sort(Comparator.comparing(TreeNode::getId));
				treeView.addNodes(resultList);
			}
		}
		
		finally {
			PermCommonUtil.closeDataSet(new DataSet[]{bizUnitRelFormDS,bizObjAppDS,entityDesignDS,bizObjAppJoinEntityDesignDS,appEntDS,entDS,appEntPermItemDS2,cloudAppDS,finalDS});
		}

	}
	
	/**
	 * 增加额外的应用
	 * 
	 * @param cloudId 云分组id
	 * @param listNode 节点集合
	 * @param isShowNum 是否显示编码
	 */
	private void addExtraAppNode(String cloudId, List<TreeNode> listNode, boolean isShowNum) {
		// Null means no admin range applies; otherwise extra apps must be in the list.
		List<String> adminChargeAppIds = getAdminChargeAppIds();
		//已加入的应用(多个)id
		List<String> notInAppIds = new ArrayList<String>(20);
		// 已停用的应用
		Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
		if(null!=disabledAppIds && !disabledAppIds.isEmpty()){
			notInAppIds.addAll(disabledAppIds);
		}
		for (TreeNode node : listNode) {
			String nodeId = node.getId();
			// The app id is the node id before '#', for example "A1#app" gives "A1".
			String appId = nodeId.substring(0,nodeId.indexOf('#'));
			notInAppIds.add(appId);
		}
		// 应用标准黑名单
		List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
		if(!CollectionUtils.isEmpty(appIdsBlackListFromStd)){
			notInAppIds.addAll(appIdsBlackListFromStd);
		}
		List<QFilter> qf = new ArrayList<QFilter>();
		// The NOT IN filter is only built when at least one id must be excluded.
		if (null != notInAppIds && notInAppIds.size()>0) {
			// 添加一个QFilter，用于筛选已加入的应用
			QFilter notInAppFilter = new QFilter("id", "not in", notInAppIds);
			qf.add(notInAppFilter);
		}
		// 对应云分组id
		QFilter cloudIdFilter = new QFilter("bizcloud","in",cloudId);
		QFilter deployFilter = new QFilter("deploystatus","=","2");
		QFilter visibleFilter = new QFilter("visible","=","1");
		QFilter notExtendFilter = new QFilter("type","=","0");

		qf.add(cloudIdFilter);
		qf.add(deployFilter);
		qf.add(visibleFilter);
		qf.add(notExtendFilter);

		QFilter[] filters = qf.toArray(new QFilter[]{});

		// 添加额外的应用运行态黑名单过滤
		filters = RunModeServiceHelper.getAppIdBlacklistFilters(filters,"id");

		// 先查发布的非扩展应用，再查询应用下的单据
		DynamicObjectCollection doc = QueryServiceHelper.query("bos_devportal_bizapp",
				"id,name,number",
				filters);
		if (doc == null || doc.size() == 0) {
			// 未找到额外的应用，不做额外处理
			return;
		}
		// 额外的应用
		Map<String, String> extraAppInfos = new HashMap<String, String>();
		// Apps outside the admin range are not offered as extra nodes.
		for (DynamicObject dObj : doc) {
			String appId = dObj.getString("id");
			if (adminChargeAppIds != null && !adminChargeAppIds.contains(appId)) {
				continue;
			}
			String name = dObj.getString("name");
			if (isShowNum) {
				name += "(" + dObj.getString("number") + ")";
			}
			extraAppInfos.put(appId, name);
		}

		for (Map.Entry<String, String> extraAppInfo : extraAppInfos.entrySet()) {
			String extraAppId = extraAppInfo.getKey();
			String extraAppName = extraAppInfo.getValue();
			List<String> formNums = new ArrayList<String>();
			// Only all-user apps can be added from menu metadata.
			AppInfo appInfo = AppHelper.getMetaAppInfo(extraAppId);
		    boolean allUserApp = appInfo.isAllUserApp();
            if (!allUserApp) {
				// 跳过非全用户态应用
				continue;
			}
			
			List<AppMenuElement> menuElementlist = BizAppServiceHelp.getAllAppMenusByAppID(extraAppId);

			for (AppMenuElement menuElement : menuElementlist) {
			    String formId = menuElement.getFormId();
			    String visible = menuElement.getVisible();
				String parameter = menuElement.getParameter();
				String formNum = null;
				
				// A menu whose parameter carries its own formId is not treated as a bill menu.
				if (StringUtils.isNotEmpty(parameter)) {
					JSONObject paramJsonObj = JSON.parseObject(parameter);
					formNum = paramJsonObj.getString("formId");
				}
				// Menus with no form id, or marked invisible with "0", are also skipped.
				boolean needSkip = StringUtils.isEmpty(formId) || "0".equals(visible);
				if (needSkip || formNum!=null) {
					continue;
				}
				// Only entities whose metadata is a BillEntityType contribute; a lookup failure is
				// logged and that menu is skipped.
				try {
					MainEntityType met = EntityMetadataCache.getDataEntityTypeById(formId);
					if(met instanceof BillEntityType){
						// 是单据
						formNum = met.getName();
						formNums.add(formNum);
					}
				} catch (Exception e) {
					logger.warn(String.format("读取 %s的元数据信息时出错",formId));
				}
			}

			// The app is added only if it has bill menus and at least one passes properBillForm.
			if(formNums.size() == 0){
				continue;
			}
			// 过滤正确的的单据菜单
			List<String> properBillFormNums = properBillForm(formNums);
			if(null==properBillFormNums || properBillFormNums.size()==0){
				continue;
			}
			// 设置应用节点
			String newParentNodeId = cloudId + "#cloud";
			String newNodeId = extraAppId + "#app";
			TreeNode newNode = new TreeNode(newParentNodeId, newNodeId, extraAppName, true);
			listNode.add(newNode);
		}
	}
	
	/**
	 * Returns those of the given numbers that name a non-template bill-style form design; callers
	 * pass a non-empty list, since an empty one would give "in()".
	 */
	private List<String> properBillForm(final List<String> pFormNums){
		StringBuilder sbNums = new StringBuilder();
		int formNumsSize = pFormNums.size();
        for(int i=0;i<formNumsSize;i++){
            // Each number is quoted and comma-separated, for example ["a","b"] gives 'a','b'.
            sbNums.append('\'').append(pFormNums.get(i)).append('\'');
            if(i != formNumsSize - 1) {
                sbNums.append(',');
            }
        }
        final String nums = sbNums.toString();
		StringBuilder sbSql = new StringBuilder()
				.append("SELECT FNumber ")
				.append("FROM t_meta_formdesign t  ")
				.append("WHERE t.FISTEMPLATE = '0' ")
				.append("AND t.fmodeltype in('BillFormModel', 'BaseFormModel','LogBillFormModel')  ")
				.append("AND t.FNumber in(").append(nums).append(") ");
		// The handler collects the first column of each row, so the result may be empty but holds
		// only numbers that were passed in.
		List<String> billFormNums = DB.query(DBRoute.meta, sbSql.toString(), null, new ResultSetHandler<List<String>>() {
			public List<String> handle(ResultSet rs) throws SQLException {
				List<String> resultList = new ArrayList<String>(formNumsSize);
				while(rs.next()){
					resultList.add(rs.getString(1));
				}
				return resultList;
			}

		});
		return billFormNums;
	}
	
	/**
	 * 获取APP下的单据实体树
	 * @param appId
	 */
	public void addEntityNode(String appId) {
	    // 是否显示标识
		boolean isShowNum = false;
		// Entity names take the number suffix when the cached flag is "true".
		final String pgCache_isShowNum = pageCache.get("pgCache_isShowNum");
		if(StringUtils.isNotEmpty(pgCache_isShowNum)){
			isShowNum = Boolean.parseBoolean(pgCache_isShowNum);
		}
		
		final String algoKeyPrefix = this.getClass().getName() + ".addEntityNode.";
		DataSet bizUnitRelFormDS = null;
		DataSet bizObjAppDS = null;
		DataSet entityDesignDS = null;
        // filter it if the bizobj is not formid
		DataSet bizObjAppJoinEntityDesignDS = null;
		// union (bizunitrelform, bizobjapp)
		DataSet appEntDS = null;
		DataSet funcPermDS = null;
		// get all normal bill entity
		DataSet entDS = null;
		// appEnt join ent
		DataSet appEntPermItemDS2 = null;
		DataSet cloudAppDS = null;
		DataSet finalDS = null;
		try {
			bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix+BIZ_UNIT_REL_FORM_DS, DBRoute.meta,
					"SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");

			bizObjAppDS = DB.queryDataSet(algoKeyPrefix+BIZ_OBJ_APP_DS, DBRoute.permission,
					"SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

			entityDesignDS = DB.queryDataSet(algoKeyPrefix+ENTITY_DESIGN_DS, DBRoute.meta, "select fid ent_id, fnumber ent_num from t_meta_entitydesign");
			
			bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS)
				.on(FIELD_ENTAPP_ENTNUM, FIELD_ENT_NUM)
				.select(new String[]{FIELD_ENTAPP_APPID, FIELD_ENT_ID}).finish();

			// union (bizunitrelform, bizobjapp)
			appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS);
			// get all normal bill entity
			StringBuilder sbEntSql = new StringBuilder()
					.append(" select entd.FID entd_id, entd.fnumber entd_num ")
					.append(" from t_meta_entitydesign entd ")
					.append(" where entd.FISTEMPLATE = '0' ")
					.append(" and entd.fmodeltype in('BillFormModel', 'BaseFormModel','LogBillFormModel') ")
					.append(" AND entd.FTYPE = '0' ");
			// The app number selects the runtime entity blacklist, which is pasted into the SQL as
			// an already-quoted list.
			final String appNnum = AppMetadataCache.getAppNumberById(appId);
			//实体黑名单
			String entityNumBlacklist = RunModeServiceHelper.getEntityNumFromBlacklist(appNnum);
			if(StringUtils.isNotEmpty(entityNumBlacklist)){
				sbEntSql.append(" and entd.FNUMBER not in (").append(entityNumBlacklist).append(") ");
			}
			entDS = DB.queryDataSet(algoKeyPrefix+ENT_DS, DBRoute.meta, sbEntSql.toString());

			// appEnt join ent
			appEntPermItemDS2 = appEntDS.join(entDS)
					.on(FIELD_BURF_FORMID, FIELD_ENTD_ID)
					.select(new String[] { FIELD_BURF_APPID }, new String[] { FIELD_ENTD_NUM ,"entd_id"}).finish();

			// Limits the final join to the expanded app.
			StringBuilder sbCloudAppSql = new StringBuilder()
				.append("select app.fid app_id, app.fnumber app_num, app.findustry app_industry ")
				.append(" from t_meta_bizapp app ")
				.append(" WHERE app.FID = ? ");

			cloudAppDS = DB.queryDataSet(algoKeyPrefix+CLOUD_APP_DS, DBRoute.meta,sbCloudAppSql.toString(),new Object[]{appId});

			// cloud join app
			finalDS = appEntPermItemDS2.join(cloudAppDS)
					.on(FIELD_BURF_APPID, FIELD_APP_ID)
					.select(new String[] { FIELD_ENTD_NUM , "entd_id"}, new String[] {  })
					.finish();

			// 关联子节点信息初始化treeview 树形结构
			List<TreeNode> listNode = new ArrayList<TreeNode>(50);
			//标准态黑名单，应用实体
			List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsByAppFromStdBlackList(appId);
			getEntityNumList(finalDS.copy());
			RequestContext.get().getLang().name();
			// The entity name map is read from the database on the first expansion and from the
			// page cache after that.
			final String entitynamemapCache = pageCache.get(PAGECACHE_ENTITYNAMEMAP);
			Map<String, String> entityNameMap = null;
			if (StringUtils.isEmpty(entitynamemapCache)) {
				entityNameMap = PermCommonUtil.getAllEntNumAndNameMap();
				pageCache.put(PAGECACHE_ENTITYNAMEMAP, SerializationUtils.toJsonString(entityNameMap));
			} else {
				entityNameMap = (Map<String, String>) SerializationUtils.fromJsonString(entitynamemapCache, Map.class);
			}
			Map<String, PermissionControlType> permControlType = PermCommonUtil.getPermControlType();
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String entityNum = row.getString(FIELD_ENTD_NUM);
				PermissionControlType permissionControlType = permControlType.get(entityNum);
                // Forbidden entities are recorded in the blacklist list before skipping, which
                // hides them from the extra passes as well.
                if(permissionControlType != null && permissionControlType.isForbidDataPerm()){
                	// 禁止数据权限 跳过,这里先加入集合，后面查询多余实体节点的标识
                	formNumsFromStdBlackList.add(entityNum);
                	continue;
                }
				if(!CollectionUtils.isEmpty(formNumsFromStdBlackList) && formNumsFromStdBlackList.contains(entityNum)){
					continue;
				}
				// Entity id "E1", number "bd_x" and app "A" give "E1|bd_x@A#entity", the shape
				// later split on '|' and '@'.
				String id = row.getString("entd_id") + "|" + entityNum + "@" + appId + "#entity";
				String name;
				try {
					// A missing cached name falls back to the runtime form name; a failure there
					// is logged and the entity is left out.
					name = entityNameMap.get(entityNum);
					if (StringUtils.isEmpty(name)) {
						name = PermFormCommonUtil.getRuntimeFormName(entityNum);
					}
					if (isShowNum) {
						name += "(" + entityNum + ")";
					}
				} catch (Exception e) {
					logger.warn("获取实体名称出错：", e);
					continue;
				}
				// Entity nodes are leaves, so expanding them never calls back for children.
				TreeNode entityNode = new TreeNode(appId + "#app", id, name, false);
				listNode.add(entityNode);
			}
			// 关联额外的节点信息（实体）
			addExtraEntityNodeFromRuntime(appId, listNode,formNumsFromStdBlackList,isShowNum);
			addExtraEntityNodeFromMenuMeta(appId, listNode,formNumsFromStdBlackList,isShowNum);
			// 增加子节点至父节点
			if(listNode.size() > 0){
				// Entities are ordered by node id text, that is by entity id.
				listNode.sort(Comparator.comparing(TreeNode::getId));
				treeView.addNodes(listNode);
			}

		}
		finally {
			PermCommonUtil.closeDataSet(new DataSet[]{bizUnitRelFormDS,bizObjAppDS,entityDesignDS,bizObjAppJoinEntityDesignDS,appEntDS,
                                                        funcPermDS,entDS,appEntPermItemDS2,cloudAppDS,finalDS});
		}
	}
	/**
	 * 实体数据集中获取实体编码集合
	 * @param ds
	 * @return
	 */
	private List<String> getEntityNumList(DataSet ds) {
		Set<String> set = new HashSet<>(64);
		while(ds.hasNext()) {
			Row row = ds.next();
			String entityNum = row.getString(FIELD_ENTD_NUM);
			set.add(entityNum);
		}
		return new ArrayList<>(set);
	}

    /**
     * 已经获取的实体节点集合，获取运行时实体，动态插入到左树节点中
     * 
     * @param appNodeId
     * @param listNode
     * @param formNumsFromStdBlackList 
     * @param isShowNum
     */
	private void addExtraEntityNodeFromRuntime(final String appNodeId, List<TreeNode> listNode, List<String> formNumsFromStdBlackList, boolean isShowNum) {
		// Runtime form ids of the app; none means nothing to add.
		List<String> runTimeFormIds = BizAppServiceHelp.getFormsIdByAppId(appNodeId);
		if (runTimeFormIds == null || runTimeFormIds.isEmpty()) {
			// 如果运行态应用没有实体节点，直接返回
			return;
		}
		final List<String> existFormIds = new ArrayList<String>(listNode.size());
		for (TreeNode node : listNode) {
			String nodeId = node.getId();
			// The existing entity id is the node id before '|'.
			String existFormId = nodeId.substring(0, nodeId.indexOf('|'));
			existFormIds.add(existFormId);
		}
		// 过滤已存在的单据
		runTimeFormIds.removeAll(existFormIds);
		if (runTimeFormIds.isEmpty()) {
			// 如果没有不存在的了，直接返回
			return;
		}
		// 查询剩余表单对应的实体
		StringBuilder sbSql = new StringBuilder("select fid, fnumber from t_meta_entitydesign ")
				.append(" where ftype = '0' ")
				.append("and fmodeltype in('BillFormModel', 'BaseFormModel','LogBillFormModel') ")
				.append("and fid in(");
		// Quotes each id and closes the parenthesis after the last; the list is not empty here, so
		// the clause is complete.
		for (int i = 0; i < runTimeFormIds.size(); i++) {
			sbSql.append('\'').append(runTimeFormIds.get(i)).append('\'');
			if (i != runTimeFormIds.size() - 1) {
				sbSql.append(", ");
			} else {
				sbSql.append(')');
			}
		}

		DB.query(DBRoute.meta, sbSql.toString(), null, new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				// 获取单据信息，设置子节点。
				while (rs.next()) {
					String entityId = rs.getString("fid");
					String entityNum = rs.getString("fnumber");
					// Blacklisted or forbidden entity numbers are skipped.
					if(!CollectionUtils.isEmpty(formNumsFromStdBlackList) && formNumsFromStdBlackList.contains(entityNum)){
						continue;
					}
					// The node id takes the design number before the number is replaced by the
					// form's entity type id, which is then used for the caption and the suffix.
					String id = entityId + "|" + entityNum + "@" + appNodeId + "#entity";
					String name = "";
					try {
						entityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
						name = FormMetadataCache.getFormConfig(entityNum).getCaption().getLocaleValue();
						if (isShowNum) {
							name = name + "(" + entityNum + ")";
						}
					} catch (Exception e) {
						// A form whose configuration cannot be read is logged and left out.
						logger.warn(e.getMessage());
						continue;
					}
					TreeNode entityNode = new TreeNode(appNodeId + "#app", id, name, false);
					listNode.add(entityNode);
				}
				// The nodes are added to listNode as a side effect; the returned value is not
				// used.
				return null;
			}
		});
	}
	
	/**
     * 已经获取的实体节点集合，从菜单元数据中获取单据，动态插入到左树节点中
     * 
     * @param appNodeId
     * @param listNode
     * @param formNumsFromStdBlackList 
     * @param isShowNum
     */
	private void addExtraEntityNodeFromMenuMeta(final String appNodeId, List<TreeNode> listNode, List<String> formNumsFromStdBlackList, boolean isShowNum) {
		// Only all-user apps get entities from their menus.
		AppInfo appInfo = AppHelper.getMetaAppInfo(appNodeId);
	    boolean allUserApp = appInfo.isAllUserApp();
		if (!allUserApp) {
			// 跳过非全用户态应用
			return;
		}
		int listNodeSize = listNode.size();
		List<String> existFormIds = new ArrayList<String>(listNodeSize);
		List<String> existEntityNums = new ArrayList<String>(listNodeSize);
		// Splits each existing id, for example "E1|bd_x@A#entity" gives form id "E1" and entity
		// number "bd_x", to test menus against both.
		for (TreeNode node : listNode) {
			String nodeId = node.getId();
			String existFormId = nodeId.substring(0, nodeId.indexOf('|'));
			String existEntityNum = nodeId.substring(nodeId.indexOf('|')
							+ 1,
					nodeId.indexOf('@'));
			existFormIds.add(existFormId);
			existEntityNums.add(existEntityNum);
		}
		List<AppMenuElement> menuElementlist = BizAppServiceHelp.getAllAppMenusByAppID(appNodeId);
		int menuElementListSize = menuElementlist.size();
		Map<String, Map<String, String>> formMapInfo = new HashMap<String, Map<String, String>>(menuElementListSize);
		List<String> formNums = new ArrayList<String>(menuElementListSize);
		// All menu form ids are gathered first so their numbers and names come from one query.
		List<String> allMenuFormIds = new ArrayList<String>(menuElementListSize);
		for (AppMenuElement menuElement : menuElementlist) {
			String formId = menuElement.getFormId();
			allMenuFormIds.add(formId);
		}
		Map<String, String[]> formInfoMap = OpRuleLeftTreeUtil.getFormInfoMap(allMenuFormIds);
		for (AppMenuElement menuElement : menuElementlist) {
			String formId = menuElement.getFormId();
			String formName = menuElement.getFormName();
			String visible = menuElement.getVisible();
			String formNum = null;
			if(StringUtils.isEmpty(formId)){
				continue;
			}
			// The map holds [form number, name] per form id; the number then resolves to its
			// entity type id.
			String[] arrValue = formInfoMap.get(formId);
			String entityNum = null;
			if (arrValue!=null && arrValue.length > 0) {
				formNum = arrValue[0];
				try {
					entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
				} catch (Exception e) {
					// A form whose entity type cannot be read is logged and its menu skipped.
					logger.warn("获取" + formNum + "的实体标识出错：", e);
					continue;
				}
			}
			
			// Invisible menus, and menus whose form id or entity number is already shown, are
			// skipped.
			boolean needSkip = "0".equals(visible) || existFormIds.contains(formId) || existEntityNums.contains(entityNum);
			if (needSkip) {
				continue;
			}
			formNums.add(formNum);
			// Maps form number to its single menu form id and name; a later menu with the same
			// number overwrites an earlier one.
			Map<String, String> idNameMap = new HashMap<String,String>();
			idNameMap.put(formId, formName);
			formMapInfo.put(formNum, idNameMap);
		}
		if (formNums.isEmpty()) {
			return;
		}
		// Only numbers confirmed as non-template bill-style form designs become nodes.
		List<String> properBillFormNums = properBillForm(formNums);
		if (null == properBillFormNums || properBillFormNums.isEmpty()) {
			return;
		}
		// 运行态黑名单
		Map<String, Set<String>> appEntMap_RunModeBlackList = PermCommonUtil.getRunModeBlackList_AppEntMap();
		
		//增加实体节点
		for(String billFormNum : properBillFormNums){
			if(!CollectionUtils.isEmpty(formNumsFromStdBlackList) && formNumsFromStdBlackList.contains(billFormNum)){
				continue;
			}
			if(!CollectionUtils.isEmpty(appEntMap_RunModeBlackList)){
				Set<String> entityNumsBlackList = appEntMap_RunModeBlackList.get(appNodeId);
				if(entityNumsBlackList!=null && entityNumsBlackList.contains(billFormNum)){
					continue;
				}
			}
			
			String newParentNodeId = appNodeId + "#app";
			Map<String, String> idNameMap = formMapInfo.get(billFormNum);
			// Each inner map has one entry, whose key is the menu form id used in the node id.
			Map.Entry<String, String> entry = idNameMap.entrySet().iterator().next();
			String formId = entry.getKey();
			String formName = "";
			try {
				// The caption is taken from the form config of the entity type id, and that id
				// also becomes the number part of the node id.
				billFormNum = FormMetadataCache.getFormConfig(billFormNum).getEntityTypeId();
				formName = FormMetadataCache.getFormConfig(billFormNum).getCaption().getLocaleValue();
				if (isShowNum) {
					formName = formName + "(" + billFormNum + ")";
				}
			} catch (Exception e) {
				logger.warn(e.getMessage());
				continue;
			}
			String newNodeId = formId + "|" + billFormNum + "@" + appNodeId + "#entity";
			TreeNode newNode = new TreeNode(newParentNodeId, newNodeId, formName, false);
			listNode.add(newNode);
		}
	}

	/**
	 * Loads children on expand: an id containing "#cloud" loads that cloud's apps, one containing
	 * "#app" loads that app's entities, and the part before the first '#' is passed as the id, for
	 * example "C1#cloud" calls addAppNode("C1", null).
	 */
	public void queryTreeNodeChildren(TreeNodeEvent e) {
		// 查询子节点信息
		if(e.getNodeId() == null){
			// A missing node id loads nothing.
			return;
		}
		String nodeId = e.getNodeId().toString();
		String parentId = nodeId.substring(0,nodeId.indexOf('#'));
		boolean isCloudNode = nodeId.indexOf("#cloud") > 0;
		boolean isAppNode = nodeId.indexOf("#app") > 0;
		if(isCloudNode){
			addAppNode(parentId,null);
		}else if(isAppNode){
			addEntityNode(parentId);
		}
	}
	
	/**
	 * 
	 * @param formIds 表单id集合
	 * @return formId:[formNumber,formName]
	 */
	private static Map<String,String[]> getFormInfoMap(final List<String> formIds){
		final String langStr = RequestContext.get().getLang().name();
        final Map<String, String[]> entityIdNumMap = new HashMap<String, String[]>();
        StringBuilder sb = new StringBuilder()
            .append("SELECT                     ")
            .append("\tt.fid     id,           ")
            .append("\tt.fnumber number,       ")
            .append("\tl.fname   name          ")
            .append("FROM                       ")
            .append("\tt_meta_formdesign t    ")
            .append("\tleft join t_meta_formdesign_l l   ")
            .append("\ton t.fid = l.fid   ")
            .append("WHERE l.flocaleid = '").append(langStr).append("' ");
            // With a null or empty id list no IN clause is added, so forms of every id in that
            // language are returned.
            if(formIds!=null && formIds.size()>0){
            	sb.append(" AND t.fid in (");
	            int size = formIds.size();
	            for (int i = 0; i < size; i++) {
	                sb.append('\'').append(formIds.get(i)).append('\'');
	                if (i != size - 1) {
	                    sb.append(',');
	                }
	            }
	            sb.append(") ");
            }
		final String sql = sb.toString();
		// The handler fills the map declared above, which is returned after the query finishes.
		DB.query(DBRoute.meta, sql, null, new ResultSetHandler<Map<String, String[]>>() {
			public Map<String, String[]> handle(ResultSet rs) throws SQLException {
				while(rs.next()){
					entityIdNumMap.put(rs.getString("id"), 
			    			new String[]{rs.getString("number"),rs.getString("name")});
				}
				return entityIdNumMap;
			}
        });
		return entityIdNumMap;
    } 
	
	/**
	 * 单据实体搜索构建左树
	 * 
	 * @param searchText
	 */
	public void searchBillTreeByText(String searchText, boolean isShowNum) {

		// Search mode: builds the full cloud, app and entity path for each entity matching the
		// text and expands it.
		String langStr = RequestContext.get().getLang().name();
		boolean isChineseLocale = "zh_CN".equals(langStr);
		final String algoKeyPrefix = this.getClass().getName() + ".searchBillTreeByText.";
		DataSet bizUnitRelFormDS = null;
		DataSet bizObjAppDS = null;
		DataSet menuEntNumDS = null;
		DataSet menuRuntimeDS = null;
		DataSet formAndEntMapDS = null;
		DataSet entityDesignDS = null;
		DataSet entityDesignDSCopy = null;
        // filter it if the bizobj is not formid
		DataSet bizObjAppJoinEntityDesignDS = null;
		// union (bizunitrelform, bizobjapp, menuruntime)
		DataSet appEntDS = null;
		// get all normal bill entity
		DataSet entDS = null;
		// get all design normal bill entity (remove the datetype)
		DataSet entDsOfDesign = null;
		// appEnt join ent
		DataSet appEntPermItemDS2 = null;
		//获取运行态元数据提供的实体集合
		DataSet entDsOfRuntime = null;
		DataSet cloudAppDS = null;
		DataSet finalDS = null;

		try {
			// DISTINCT removes duplicate link rows before the union.
			bizUnitRelFormDS = DB.queryDataSet(algoKeyPrefix+BIZ_UNIT_REL_FORM_DS, DBRoute.meta,
					"SELECT distinct fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");

			bizObjAppDS = DB.queryDataSet(algoKeyPrefix+BIZ_OBJ_APP_DS, DBRoute.permission,
					"SELECT distinct fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");

			entityDesignDS = DB.queryDataSet(algoKeyPrefix+ENTITY_DESIGN_DS, DBRoute.meta, "select fid ent_id, fnumber ent_num from t_meta_entitydesign");
			//增加菜单配置的实体
			menuRuntimeDS = DB.queryDataSet(algoKeyPrefix+BIZ_OBJ_APP_DS, DBRoute.meta,"select distinct ar.fid app_id, mr.fformid menu_form_num from t_meta_menuruntime mr  inner join t_meta_appruntime ar on mr.fappid = ar.fappid  where mr.fformid <> ' ' and falluserapp = '1' ");
			// Maps each type '0' form number to its entity id, so menu links get the same (app id,
			// entity id) shape as the other two sources.
			formAndEntMapDS = DB.queryDataSet(algoKeyPrefix+BIZ_OBJ_APP_DS, DBRoute.meta," select fd.fnumber form_num, ed.fid ent_id from t_meta_formdesign fd inner join t_meta_entitydesign ed on (fd.fentityid = ed.fid) where fd.ftype = '0' ");
			menuEntNumDS = menuRuntimeDS.join(formAndEntMapDS).on("menu_form_num", "form_num")
				.select(new String[]{"app_id","ent_id"}).finish();
			
			bizObjAppJoinEntityDesignDS = bizObjAppDS.join(entityDesignDS)
				.on(FIELD_ENTAPP_ENTNUM, FIELD_ENT_NUM)
				.select(new String[]{FIELD_ENTAPP_APPID, FIELD_ENT_ID}).finish();

			// union (bizunitrelform, bizobjapp, menuruntime)
			appEntDS = bizUnitRelFormDS.union(bizObjAppJoinEntityDesignDS).union(menuEntNumDS);
			// Runtime entities matching the text; a copy is passed for the name map because
			// reading a DataSet consumes it.
			entDsOfRuntime = FormHelper.getEntDsOfRuntime(searchText, isShowNum);
			Map<String, String> entNumNameMapOfRuntime = FormHelper.getEntNumNameMapOfRuntime(searchText, isShowNum, entDsOfRuntime.copy());
			// get all design normal bill entity (remove the datetype)
			entDsOfDesign = FormHelper.getEntDsOfDesign(null, isShowNum, 
					false, "0", Sets.newHashSet("BillFormModel", "BaseFormModel", "LogBillFormModel"), 
					null, "0", entNumNameMapOfRuntime.keySet());
			// Matches runtime entities to design entities by number and renames columns to the
			// entd aliases used by the joins below.
			entDS = entDsOfRuntime.join(entDsOfDesign).on("runtimeEntId", "designEntNum")
					.select(new String[] { "runtimeEntName as " + FIELD_ENTDL_NAME},
							new String[] { "designEntId as " + FIELD_ENTD_ID, "designEntNum as " +FIELD_ENTD_NUM}).finish();

			// appEnt join ent
			appEntPermItemDS2 = appEntDS.join(entDS)
					.on(FIELD_BURF_FORMID, FIELD_ENTD_ID)
					.select(new String[] { FIELD_BURF_APPID },
							new String[] { FIELD_ENTD_NUM,FIELD_ENTDL_NAME,FIELD_ENTD_ID })
					.finish();

			StringBuilder sb = new StringBuilder();
			// Cloud names are read only in the current language here, with no zh_CN fallback.
			sb.append("SELECT cloud.fid cloudl_id, cloudl.fname cloudl_name, cloud.fseq cloud_seq, cloud.fnumber cloud_num, ")
			.append(" app.FID app_id, appl.fname app_name, ");
			if (isChineseLocale) {
				sb.append("appl2.fname app_name2, ");
			} else {
				sb.append("case when appl2.fname is null or appl2.fname = '' or appl2.fname= ' ' ")
				.append("then appl3.fname ")
				.append("else appl2.fname ")
				.append("end app_name2 , ");
			}
			sb.append(" app.fnumber app_num ")
			.append(" FROM t_meta_bizapp app ")
			.append(" LEFT JOIN t_meta_bizapp_l appl ON (app.FID = appl.FID and appl.FLOCALEID = ?) ")
			.append(" LEFT JOIN t_meta_appruntime_l appl2 ON  (app.FNUMBER = appl2.FAPPID and appl2.FLOCALEID = ?) ");
			
			if (!isChineseLocale) {
				sb.append(" LEFT JOIN t_meta_appruntime_l appl3 ON  (app.FNUMBER = appl3.FAPPID and appl3.FLOCALEID = 'zh_CN') ");
			}
			
			sb.append(" INNER JOIN t_meta_bizcloud cloud ON (cloud.FID = app.FBIZCLOUDID) ")
			.append(" LEFT JOIN t_meta_bizcloud_l cloudl ON (cloudl.FID = cloud.FID AND cloudl.FLOCALEID = ?)")
			.append(" WHERE app.fdeploystatus = '2' ");
			
			appendCloudFilter(sb);
			appendAppFilter(sb);

			// The three language parameters bind appl, appl2 and cloudl, in that order.
			cloudAppDS = DB.queryDataSet(algoKeyPrefix+CLOUD_APP_DS, DBRoute.meta,sb.toString(),new Object[]{langStr, langStr, langStr});


			// cloud join app
			finalDS = appEntPermItemDS2.join(cloudAppDS)
					.on(FIELD_BURF_APPID, FIELD_APP_ID)
					.select(new String[] { FIELD_ENTD_NUM,FIELD_ENTDL_NAME,FIELD_ENTD_ID },
							new String[] { FIELD_CLOUDL_ID, FIELD_CLOUDL_NAME, FIELD_APP_ID,FIELD_APP_NAME, "app_name2"
							,"cloud_num","app_num"})
					.finish();
			// The view is cleared and a fresh root is added before search results are attached.
			treeView.deleteAllNodes();
			TreeNode rootNode = createRootNode();
			String rootNodeId = rootNode.getId();
			treeView.addNode(rootNode);

			// 关联子节点信息初始化treeview
			List<String> cloudIds = new ArrayList<String>();
			List<String> appIds = new ArrayList<String>();
			Set<String> appEntSet = new HashSet<String>(50);
			// Standard blacklist of form numbers across all apps.
			List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsFromStdBlackList();
			Map<String,String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();
			Map<String, PermissionControlType> permControlType = PermCommonUtil.getPermControlType();
			Map<String, Set<String>> runModeBlackList_AppEntMap = PermCommonUtil.getRunModeBlackList_AppEntMap();
			while (finalDS.hasNext()) {
				Row row = finalDS.next();
				String entityNum = row.getString(FIELD_ENTD_NUM);
				PermissionControlType permissionControlType = permControlType.get(entityNum);
                if(permissionControlType != null && permissionControlType.isForbidDataPerm()){
                	// 禁止数据权限 跳过
                	continue;
                }
				String cloudId = row.getString(FIELD_CLOUDL_ID) + "#cloud";
				String cloudName = row.getString(FIELD_CLOUDL_NAME);
				String cloudNum = row.getString("cloud_num");
				if(isShowNum){
					cloudName = cloudName + "(" + cloudNum + ")";
				}
				String appId = row.getString(FIELD_APP_ID);
				// The row's app id is replaced by its entry in the relation map, and every later
				// check and node id uses the mapped value.
				appId = extAppAndOrgnlAppRel.get(appId);
				if(StringUtils.isNotEmpty(appId)){
					Set<String> entityNums_blackList = runModeBlackList_AppEntMap.get(appId);
					if(entityNums_blackList!=null && entityNums_blackList.contains(entityNum)){
						continue;
					}
				}
				String appNum = row.getString("app_num");
				String appLongId = appId + "#app";
				// Prefers the runtime app name and falls back to the design name.
				String appName = StringUtils.isNotEmpty(row.getString("app_name2")) ? row.getString("app_name2") : row.getString(FIELD_APP_NAME);
				if(isShowNum){
					appName = appName + "(" + appNum + ")";
				}
				String entityNodeId = row.getString(FIELD_ENTD_ID) + "|" + entityNum + "@" + appId + "#entity";
				// The runtime name map comes first; a missing entry falls back to the runtime form
				// name.
				String entityName = entNumNameMapOfRuntime.get(entityNum);
				if(StringUtils.isEmpty(entityName)){
					entityName = PermFormCommonUtil.getRuntimeFormName(entityNum);
				}
				if(isShowNum){
					entityName = entityName + "(" + entityNum + ")";
				}
				if(!CollectionUtils.isEmpty(formNumsFromStdBlackList) && formNumsFromStdBlackList.contains(entityNum)){
					continue;
				}
				// The key "appId_entityNum" lets each entity appear once per app even when several
				// link sources produce it.
				String appIdEntNumStr = appId + "_" + entityNum;
				if(appEntSet.contains(appIdEntNumStr)){
					continue;
				}
				// 将应用id 与 实体标识拼接存入集合，保证唯一性
				appEntSet.add(appIdEntNumStr);
				// Three cases: new cloud gets cloud, app and entity nodes; known cloud with new
				// app gets app and entity; known app gets only the entity.
				if (cloudIds.contains(cloudId)) {
					if(appIds.contains(appLongId)){
						// Apps sit at depth 2 under the root, so the lookup uses level 2.
						TreeNode appNode = rootNode.getTreeNode(appLongId, 2);
						TreeNode entityNode = new TreeNode(appLongId,entityNodeId,entityName,false);
						appNode.addChild(entityNode);
						treeView.expand(appLongId);
						continue;
					}
					// Clouds sit at depth 1 under the root.
					TreeNode cloudNode = rootNode.getTreeNode(cloudId, 1);
					TreeNode appNode = new TreeNode(cloudId, appLongId, appName, true);
					appIds.add(appLongId);
					cloudNode.addChild(appNode);
					treeView.expand(cloudId);
					TreeNode entityNode = new TreeNode(appLongId,entityNodeId,entityName,false);
					appNode.addChild(entityNode);
					treeView.expand(appLongId);
				} else {
					TreeNode cloudNode = new TreeNode(rootNodeId, cloudId, cloudName, true);
					cloudIds.add(cloudId);
					rootNode.addChild(cloudNode);
					treeView.expand(rootNodeId);
					TreeNode appNode = new TreeNode(cloudId, appLongId, appName, true);
					appIds.add(appLongId);
					cloudNode.addChild(appNode);
					treeView.expand(cloudId);
					TreeNode entityNode = new TreeNode(appLongId,entityNodeId,entityName,false);
					appNode.addChild(entityNode);
					treeView.expand(appLongId);
				}
			}

		}
		finally{
			PermCommonUtil.closeDataSet(new DataSet[]{bizUnitRelFormDS,bizObjAppDS,entityDesignDS,
                    menuRuntimeDS, menuEntNumDS, formAndEntMapDS, entityDesignDSCopy,bizObjAppJoinEntityDesignDS,appEntDS,entDS,entDsOfDesign,appEntPermItemDS2,entDsOfRuntime,cloudAppDS,finalDS});
		}
		
	}
	
	/**
	 * 左树增加云黑名单过滤（运行态，标准态）
	 * @param sb
	 */
	private void appendCloudFilter(StringBuilder sb) {
		String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
		if(StringUtils.isNotEmpty(cloudIdBlackList)) {
			// The runtime cloud blacklist is pasted as an already-quoted list.
			sb.append(" and cloud.fid not in (")
			.append(cloudIdBlackList)
			.append(')');
		}
		List<String> cloudIdsBlackListFromStd = PermFormCommonUtil.getCloudIdsFromStdBlackList();
		if(!CollectionUtils.isEmpty(cloudIdsBlackListFromStd)){
			// Standard-blacklist ids are quoted in place and joined with commas.
			for(int i=0;i<cloudIdsBlackListFromStd.size();i++){
				cloudIdsBlackListFromStd.set(i, "'"+cloudIdsBlackListFromStd.get(i)+"'");
			}
			final String cloudIds = String.join(",",cloudIdsBlackListFromStd);
			if(StringUtils.isNotEmpty(cloudIds)) {
				sb.append(" and cloud.fid not in (")
				.append(cloudIds)
				.append(')');
			}
		}
		//过滤停用的云分组
		Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
        // Unlike appendAppFilter, no clause is added when no cloud is disabled; otherwise {X, Y}
        // gives ('X','Y').
        if(null!=disabledCloudIds && !disabledCloudIds.isEmpty()){
            final String disabledCloudIdsStr = String.join("','",disabledCloudIds);
            sb.append(" and cloud.fid not in (")
				.append("'").append(disabledCloudIdsStr).append("'")
				.append(") ");
        }
	}
}
