package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Builds the cloud > app > entity > permission item tree from nodeMap and parentMap, mirrors both
 * maps into the page cache, and fills the attached tree controls.
 */
@SdkInternal
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {
	
    /**
     * Entries may be null; every loop over the views skips null slots.
     */
    private TreeView[] userTreeViews = null;
    private TreeView funcPermTreeView = null;
    /**
     * nodeMap:<父id, 子id列表> parentMap:<nodeid, parentid>
     * 修改nodeMap,parentMap必须做updateCache()
     */
    private Map<String, List<String>> nodeMap = null;
    private Map<String, String> parentMap = null;
    private Map<String, String> nodeIdAndNameMap = null;
    private Map<String, String> cloudIdAndNumMap = null;
    // 节点id和应用标识map
    private Map<String, String> appNodeNameMap = new HashMap<>(8);
    private boolean enable = true;// 用于区分分配/禁用 当前页面

    /**
     * Page-cache keys under which updateCache stores nodeMap and parentMap.
     */
    private String nodeMapPgKey = "";
    private String parentMapPgKey = "";
    private String dimension = "";// 数据维度
    private PermPageCacheUtil permPageCacheUtil = null;

    /**
     * Loads the permissions disabled for a user in an org at most once per page. The flag key
     * combines userId and orgId.
     */
    public void loadUserDisPermFromDB(Long userId, Long orgId, boolean ifChangeAssignedTree) {

        String userDisPermHasInitial = permPageCacheUtil
            .get("PageCache_UserDisablePerm_Initialed_" + userId + "_" + orgId);

        // 如果数据已经加载，就不用再加载
        if (null == userDisPermHasInitial) {
            // The request language selects the localized cloud and permission item names.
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

                // The flag is written only after queryDataBySQL returns. If a query or join
                // throws, it stays unset and the next call retries the load.
                permPageCacheUtil.put("PageCache_UserDisablePerm_Initialed_" + userId + "_" + orgId, "1");
            } finally {
                // Any of these may still be null if an earlier query threw; all of them are closed
                // whether or not the load succeeded.
                PermCommonUtil.closeDataSet(
                    new DataSet[] {disfuncPermDS, entityDS, permItemDS, cloudAppDS, finalDS, tempDS1, tempDS2});
            }

        }

        // Runs even when the data came from cache; the tree is rebuilt purely from parentMap.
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
                // Entries with an empty parent are skipped.
                if (StringUtils.isEmpty(parentId)) {
                    continue;
                }
                // Only direct children of "root#FIRST" become cloud nodes; their own children are
                // added by userTreeAddCloudNode.
                if (parentId.equals("root#FIRST")) {// 只添加根节点下的云节点
                    cloudIds.add(nodeId);
                }
            }
            sortCloudIdBySeq(cloudIds);
            for (String tempCloudId : cloudIds) {

                String cloudName;
                if (isShowNum) {
                    // Cloud node ids must contain '#'; only the part before the first '#' keys
                    // cloudIdAndNumMap, e.g. "abc#x" looks up "abc". An id without '#' makes
                    // substring(0, -1) throw StringIndexOutOfBoundsException.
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

        // Runs on every call, so the page cache matches the maps whether or not anything was
        // loaded.
        updateCache();
    }

    /**
     * 功能说明：加载用户功能权限，构建树节点，分配到树控件
     * 
     */
    @Deprecated
    public void loadUserPermFromDB(Long userId, Long orgId, boolean ifBatchMode) {

        // This overload always asks for the right-tree operation info.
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

        Long userId = (Long)paraMap.get("userId");
        Long orgId = (Long)paraMap.get("orgId");
        // Unboxing casts: paraMap must contain Boolean values for "isLoadRightTreeOp" and
        // "ifBatchMode", or a missing key throws NullPointerException.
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
                // The "> ' '" conditions drop rows whose app, entity or permission item id is
                // blank. fdimid is matched against orgId, with the dimension type taken from
                // getSuitableDimType(dimension)[1].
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

                // The flag is set only after the gray info has also loaded. It uses the same key
                // prefix that loadAdminSchemeFromDB builds from adminSchemeId and adminTypeId.
                permPageCacheUtil.put("PageCache_UserFuncPerm_Initialed_" + userId + "_" + orgId, "1");
            } finally {
                PermCommonUtil
                    .closeDataSet(new DataSet[] {userPermDS, entityDS, permItemDS, cloudAppDS, finalDS, tempDS1, tempDS2});
            }
        }
        // The cache is updated even in batch mode; only the tree rebuild is skipped.
        updateCache();
        // 批量不需要加载树
        if (ifBatchMode) {
            return;
        }

        refreshTreeByParentMap();

    }

    public void loadAdminSchemeFromDB(Long adminSchemeId, Long adminTypeId) {

        // Unboxing comparison, so a null adminSchemeId throws. An id of 0 skips loading, but the
        // cache is still written and the tree is still rebuilt from whatever the maps already
        // hold.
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

                // The bind order langStr, adminSchemeId, adminTypeId matches the order of the
                // three "?" in the SQL above.
                DataSet permDS = DB.queryDataSet("UserFuncPermTreeUtil_loadAdminSchemeFromDB_permDS",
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
                DataSet appDS = DB.queryDataSet("UserFuncPermTreeUtil_loadAdminSchemeFromDB_cloudAppDS", DBRoute.meta,
                    sql.toString(), null);

                sql.setLength(0);
                sql.append("select entd.fid entd_id, entd.fnumber entd_num ");
                sql.append("from t_meta_entitydesign entd ");
                sql.append("where entd.FTYPE = '0'");
                DataSet entDS = DB.queryDataSet("UserFuncPermTreeUtil_loadAdminSchemeFromDB_entDS", DBRoute.meta,
                    sql.toString(), null);

                // 应用id连接应用云元数据
                DataSet permCloudAppDS = permDS.join(appDS).on("asd_appid", "app_id").select(
                    new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "asd_entnum",
                        "permiteml_id", "permitem_num", "permiteml_name", "DBDATA"})
                    .finish();
                // Unlike the user loaders, this sort starts at app_id rather than cloudl_id.
                DataSet finalDS = permCloudAppDS.join(entDS).on("asd_entnum", "entd_num").select(
                    new String[] {"cloudl_id", "cloudl_name", "app_id", "app_num", "app_industry", "entd_num", "entd_id",
                        "permiteml_id", "permitem_num", "permiteml_name", "DBDATA"})
                    .finish().orderBy(new String[] {"app_id asc", "entd_num asc", "permiteml_id asc"});
                // 按树分层，构建nodeMap (父id, 子idset)、parentMap (子id, 父id)
                queryDataBySQL(finalDS, false, true);

                permPageCacheUtil
                    .put("PageCache_UserFuncPerm_Initialed_" + adminSchemeId + "_" + adminTypeId, "1");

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
        try {
            DataSet grayDataSet = getGrayInfoDataSet(refDS);
            // No gray info means nothing is added to the maps.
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
        // True only for a cosmic user when the system cloud ids are not yet cached. It is cleared
        // after the first cloud, so the root id is written at most once per call, and not at all
        // when there are no clouds.
        boolean cosmicNeedToPutCache = isCosmicUser
            && StringUtils.isEmpty(permPageCacheUtil.get("userFuncPermTree_sysCloudNodeId"));

        // 大版相关
        Set<String> sysCloudIds = new HashSet<>();
        for (String tempCloudId : cloudIds) {

            String cloudName;
            if (isShowNum) {
                // Same rule as above: the cloud id must contain '#', and only the text before the
                // first '#' is used to find the number.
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
            // Rewritten on every refresh for a cosmic user, with every cloud id under the root.
            permPageCacheUtil.put("userFuncPermTree_sysCloudNodeId",
                SerializationUtils.toJsonString(sysCloudIds));
        }

        // 3)所有节点加载到树控件
        for (int i = 0; i < userTreeViews.length; i++) {
            if (userTreeViews[i] != null) {
                // Clears each view first, so repeated refreshes do not stack duplicate roots.
                userTreeViews[i].deleteAllNodes();
                userTreeViews[i].addNode(rootNode);
            }
        }
    }

    /**
     * Reorders cloud ids in place by the sequence map in the page cache. Ids missing from the map
     * sort first, in their existing relative order, because Collections.sort is stable. E.g. seq
     * {a:2, b:1} turns [c, a, b] into [c, b, a].
     */
    private void sortCloudIdBySeq(List<String> cloudIds) {
        String cloudSeq = permPageCacheUtil.get("pgcache_cloudseq");
        // If there is no cached sequence, or it is empty, the order stays as parentMap iteration
        // gave it.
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
        // Checks perm_userperm for a row with this exact user and org pair.
        return QueryServiceHelper.exists("perm_userperm", new QFilter[] {new QFilter("user", "=", userId),
            new QFilter("org", "=", orgId)});
    }

    /**
     * Writes both maps to the page cache. The enable flag picks the name-map key, so the assign
     * and forbid pages keep separate name maps.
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

}
