package kd.bos.permission.formplugin.util;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {

    private static Log logger = LogFactory.getLog(UserFuncPermTreeUtil.class);

    private TreeView funcPermTreeView = null;
    private TreeView allFuncPermTreeView = null;

    private Set<String> funcPermSet = new HashSet<>(8);
    private PermPageCacheUtil permPageCacheUtil = null;
    private List<String> orgIds = null;

    /**
     * Removes every descendant of id depth-first, then id itself, from both maps. In the
     * direct-assign scene it also collects "dimId|funcPerm" for each perm-item descendant and each
     * org. The node id itself is never collected, only its children.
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
     * Appends a filter for apps whose fusertype comma list contains one of the user types. If the
     * to-be-assigned user has no type, "2" becomes "2,", and split drops the trailing empty entry,
     * leaving ["2"]. Nothing is appended when both sources are empty.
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
                // The four patterns cover a lone value, first, last and middle position. For
                // example, type 1 matches "1", "1,3", "3,1" and "3,1,4".
                sb.append(" app.fusertype = '")                 .append(userType).append("' ")
                    .append(" or app.fusertype like '")          .append(userType).append(",%' ")
                    .append(" or app.fusertype like '%,")        .append(userType).append("' ")
                    .append(" or app.fusertype like '%,")        .append(userType).append(",%' ");
            }
            sb.append(')');
        }
    }

    private String appNum = null;
    private String orgId = "";

    public void addFuncPermNode(String filterAppId) {
        List<String> filterAppIds = new ArrayList<>(8);
        List<String> customFilterAppNums = new ArrayList<>();
        String customFilterAppNumCache = permPageCacheUtil.get("FormShowParam_appNum");
        // "BASE" and "SCP" disable the app-number filter. A comma list is trimmed with blanks
        // skipped, and any app number whose lookup throws is logged and left out.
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
        String filterAppIdRangeCache = permPageCacheUtil.get("pageCache_adminChargeApp");
        if (StringUtils.isNotEmpty(filterAppIdRangeCache)) {
            List<String> adminChargeAppIds = (List<String>) SerializationUtils.fromJsonString(filterAppIdRangeCache, List.class);
            boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
            // System apps are removed from the range unless system authority is enabled.
            if (!enableSysAuthority && adminChargeAppIds != null && !adminChargeAppIds.isEmpty()) {
                adminChargeAppIds.removeAll(AdminSchemeHelper.queryAllSysApp(false, false, true));
            }
            // filterAppId is used only when the admin-charge range is cached. If the custom filter
            // produced ids, they are narrowed to that range; otherwise the whole range becomes the
            // filter.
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
            // Node ids must contain '#', and the type keeps the '#'. For example, "123#app" gives
            // "#app" and the id part "123"; an id without '#' throws
            // StringIndexOutOfBoundsException.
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
        if (StringUtils.isEmpty(isSearchMode)) {
            // a selected parent already covers its selected children
            Iterator<Map.Entry<String, String>> iter = permItemInfos.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                String nodeId = entry.getKey();
                String parentId = entry.getValue();
                nodeId.substring(nodeId.indexOf('@') + 1, nodeId.indexOf('#'));
                String funcPermId = nodeId.substring(0, nodeId.indexOf('#'));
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

        // The request language is the locale parameter for the _l name tables, so missing
        // translations give null names through the LEFT JOINs.
        String langStr = RequestContext.get().getLang().name();
        // Each query key is prefixed with this class and method so the DataSet names stay
        // distinct.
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
            appIdEntIdDS = DB.queryDataSet(algoKeyPrefix + "bizUnitRelFormDS", DBRoute.meta,
                    "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform");
            // copy() is needed because filter consumes the DataSet it runs on. The original
            // appIdEntIdDS is then filtered on the next line for the opposite condition.
            appIdEntIdOnlyAllUserAppDS = appIdEntIdDS.copy().filter("burf_appid in (" + allUserAppIdSqlStr + ")");
            appIdEntIdNoAllUserAppDS = appIdEntIdDS.filter("burf_appid not in ( " + allUserAppIdSqlStr + ")");
            entNumPublishAppIdDS = DB.queryDataSet(algoKeyPrefix + "bizObjAppDS", DBRoute.permission,
                    "SELECT fbizappid entapp_appid, fbizobjid entapp_entnum FROM t_perm_bizobjapp");
            // Same split as above: the copy keeps the all-user apps and the original keeps the
            // rest.
            entNumPubAppIdOnlyAllUserAppDS = entNumPublishAppIdDS.copy()
                    .filter("entapp_appid in (" + allUserAppIdSqlStr + ")");
            entNumPubAppIdNoAllUserAppDS = entNumPublishAppIdDS.filter("entapp_appid not in (" + allUserAppIdSqlStr + ")");
            allUserAppIdEntNumDS = DB.queryDataSet(algoKeyPrefix + "allUserAppEntDS", DBRoute.permission,
                    "SELECT fappid entapp_appid, fentitynum entapp_entnum FROM t_perm_alluserappent");
            entityDesignDS = DB.queryDataSet(algoKeyPrefix + "entityDesignDS", DBRoute.meta,
                    "select fid ent_id, fnumber ent_num from t_meta_entitydesign ");
            // entityDesignDS is joined three times, so the first two joins take copies and only
            // the join at line 316 consumes the original.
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
            // The union keeps the column names of the first set, which is why later joins use
            // burf_appid and burf_formid.
            appEntDS = appIdEntIdNoAllUserAppDS.union(entIdPubAppIdNoAllUserAppDS).union(appIdEntIdOnlyAllUserAppDS)
                    .union(entIdPubAppIdOnlyAllUserAppDS);

            StringBuilder funcPermSql = new StringBuilder()
                    .append("select funcperm.FDENTITYTYPEID funcperm_entid, funcperm.fid funcperm_id, ")
                    .append(" permitem.fnumber permitem_num, permitem.fid permiteml_id, permiteml.FNAME permiteml_name ")
                    .append(" from t_perm_functionperm funcperm ")
                    .append(" INNER JOIN t_perm_permitem permitem ON permitem.FID = funcperm.FPERMITEMID ")
                    .append(" LEFT JOIN t_perm_permitem_l permiteml on (permiteml.FID = permitem.FID and permiteml.FLOCALEID = ?) ");
            // distinct() collapses duplicate function-permission rows before they multiply through
            // the joins.
            funcPermDS = DB.queryDataSet(algoKeyPrefix + "funcPermDS", DBRoute.permission, funcPermSql.toString(),
                    new Object[] {langStr}).distinct();
            appEntPermItemDS = appEntDS.join(funcPermDS).on("burf_formid", "funcperm_entid")
                    .select(new String[] {"burf_appid"},
                            new String[] {"funcperm_entid", "permitem_num", "permiteml_id", "permiteml_name"}).finish();

            // Template entities and report query list models are excluded. DBDATA is the constant
            // 0 for every row.
            StringBuilder sbEntSql = new StringBuilder()
                    .append("select entd.FID entd_id, entd.fnumber entd_num, 0 as DBDATA ")
                    .append(" from t_meta_entitydesign entd ").append(" where entd.FISTEMPLATE = '0' ")
                    .append(" and fmodeltype <> 'ReportQueryListModel' ");
            // Admin-excluded entities are filtered only for this user kind. formnums is non-empty
            // here, so cutting the last character removes exactly the trailing comma.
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

            StringBuilder sbCloudSql = new StringBuilder()
                    .append("select cloud.fid cloudl_id, cloudl.fname cloudl_name, cloud.fnumber cloudnum ")
                    .append(" from t_meta_bizcloud cloud                        ")
                    .append(" LEFT JOIN t_meta_bizcloud_l cloudl ON (cloud.fid = cloudl.fid and cloudl.FLOCALEID = ?) ")
                    .append(" where 1=1 ");
            this.appendCloudFilter(sbCloudSql);
            cloudDS = DB.queryDataSet(algoKeyPrefix + "cloudAppDS", DBRoute.meta, sbCloudSql.toString(),
                    new Object[] {langStr});
            appDS = this.getAppDS(filterAppIds, algoKeyPrefix);
            cloudAppDS = cloudDS.join(appDS).on("cloudl_id", "app_cloudid")
                    .select(new String[] {"cloudl_id", "cloudl_name"},
                            new String[] {"app_id", "app_num", "app_industry", "app_deploy"}).finish();
            // Sorting by cloud, app, entity and perm item keeps rows of the same node adjacent.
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

            if (null != funcPermSet && !funcPermSet.isEmpty()) {
                Set<String> treeCachedFuncPermSet = this.getTreeCachedFuncPermSet(permPageCacheUtil);
                StringBuilder sb = null;
                // Every function permission is paired with every org as "orgId|funcPerm", the same
                // format recursionDel uses. The set skips pairs already cached, and orgIds must be
                // non-null whenever funcPermSet is non-empty.
                for (String funcPerm : funcPermSet) {
                    for (String orgId : orgIds) {
                        sb = new StringBuilder().append(orgId).append("|").append(funcPerm);
                        if (treeCachedFuncPermSet.contains(sb.toString())) {
                            continue;
                        }
                        treeCachedFuncPermSet.add(sb.toString());
                        // too many entries in the tree cache
                        if (400000 < treeCachedFuncPermSet.size()) {
                            // Throws once the cache would exceed 400000 entries, so the 400001st
                            // new entry fails. For example, 2000 function permissions across 201
                            // orgs gives 402000 pairs. Because this happens before
                            // setTreeCachedFuncPermSet, the page cache keeps its earlier content.
                            throw new KDBizException(ResManager.loadKDString("\u5f53\u524d\u88ab\u6388\u6743\u7528\u6237\u5206\u914d\u4e86\u592a\u591a\u6743\u9650\u6570\u636e\uff0c\u4f1a\u6709\u8f83\u5dee\u6027\u80fd\u4f53\u9a8c\uff0c\u5efa\u8bae\u5220\u53bb\u6b64\u5904\u5206\u914d\uff0c\u6362\u7528\u89d2\u8272\u6388\u6743\u6216\u5168\u529f\u80fd\u7528\u6237\u3002",
                                    "UserFuncPermTreeUtil_1", "bos-permission-formplugin", new Object[0]));
                        }
                    }
                }
                this.setTreeCachedFuncPermSet(permPageCacheUtil, treeCachedFuncPermSet);
            }
            this.addRightTreeNode();
            // The root is unchecked in both trees once the nodes are added.
            allFuncPermTreeView.uncheckNode("root#FIRST");
            funcPermTreeView.uncheckNode("root#FIRST");
            this.updateCache();
        } finally {
            // The finally block closes the DataSets listed here even when the size limit throws.
            PermCommonUtil.closeDataSet(new DataSet[] {entityDesignDS, appEntDS, funcPermDS, appEntPermItemDS, entDS,
                    appEntPermItemDS2, cloudAppDS, finalDS, copyDS});
        }
    }

}
