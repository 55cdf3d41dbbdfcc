package kd.bos.permission.formplugin.util;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppInfo;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormConfig;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Builds and searches the cloud → application → entity function-permission tree. The maps are
 * per-instance state: parentMap and nodeIdAndNameMap must be filled before a search runs. blackMap
 * is loaded once and then reused.
 */
@SdkInternal
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {

    private static Log logger = LogFactory.getLog(UserFuncPermTreeUtil.class);

    //存储 云和应用，应用和实体，树结构相关的pid,id信息，而不是完整树结构信息（实体完整树结构信息存储的层级界面展示方面已经做了区分，数据权限和字段权限不需要）
    private Map<String, String> parentMap = null;
    private Map<String, String> nodeIdAndNameMap = null;
    private Map<String, String> cloudIdAndNumMap = null;
    private Map<String, String> appNodeNameMap = new HashMap<String, String>(8);
    private Map<String, Object> blackMap = null;

    private PermPageCacheUtil permPageCacheUtil = null;
    // 组织
    private List<String> orgIds = null;

    /**
     * 过滤下来的应用id list, 如当有搜索时，存放搜索出来的应用ids.
     */
    private void appendAppFilter(StringBuilder sb, List<String> filterAppIds) {
        // 过滤标准黑名单应用
        String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
        if (StringUtils.isNotEmpty(appIdBlackList)) {
            // The blacklist string is appended as it is, so it must already be a comma-separated
            // list of quoted ids.
            sb.append(" and app.fid not in (").append(appIdBlackList).append(')');
        }

        // 过滤标准配置黑名单应用
        List<String> appIdsBlackListFromStd = PermFormCommonUtil.getAppIdsFromStdBlackList();
        if (!CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
            // Each id is quoted in place, so the list returned by getAppIdsFromStdBlackList is
            // itself changed.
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

        // The IN filter and the disabled-app filter apply only when there are filter ids and
        // "include all" is not checked. An empty or null list adds no app restriction.
        if (filterAppIds != null && !filterAppIds.isEmpty() && !chkincludeall) {
            // 加入扩展应用
            Map<String, List<String>> allExtAppIdMap = PermFormCommonUtil.getAllExtAppIds(filterAppIds);

            sb.append(" AND app.FID IN (");
            List<String> finalFilterAppIds = new ArrayList<>(8);
            finalFilterAppIds.addAll(filterAppIds);
            if (allExtAppIdMap != null && !allExtAppIdMap.isEmpty()) {
                // Extension apps of each filtered app are added after the filtered ids. Duplicates
                // do not change the IN result.
                for (int i = 0; i < filterAppIds.size(); i++) {
                    List<String> extAppIds = allExtAppIdMap.get(filterAppIds.get(i));
                    if (extAppIds == null || extAppIds.isEmpty()) {
                        continue;
                    }
                    finalFilterAppIds.addAll(extAppIds);
                }
            }

            // For the ids [a, b] this appends 'a','b'.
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
                // For {x, y} the join gives x','y, and the outer quotes make ('x','y').
                String disabledAppIdsStr = String.join("','", disabledAppIds);
                sb.append(" and app.FID not in ('").append(disabledAppIdsStr).append("')");
            }
        }
    }

    private void appendCloudFilter(StringBuilder sb) {
        //云cloud过滤
        String filterCloudNums = permPageCacheUtil.get("FormShowParam_cloudNums");
        if (StringUtils.isNotEmpty(filterCloudNums)) {
            // For "c1, c2" this yields in('c1','c2'). Entries are trimmed, and empty ones are
            // skipped.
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


    public void searchPermTreeWithTreeView(String text, TreeView treeView) {
        // The text goes into a LIKE pattern, so input rejected here never reaches the query.
        if (!SqlUtil.checkSearchText(text)) {
            treeView.getView().showTipNotification(ResManager.loadKDString("搜索中存在非法字符（%，'）或全部为_。", "UserFuncPermTreeUtil_2", "bos-permission-formplugin", new Object[]{}));
            return;
        }

        boolean isShowNum = getIsShowNumFlag();


        String langStr = RequestContext.get().getLang().name();
        DataSet dataSet = null;
        try {
            // Matches anywhere in the name. When numbers are shown, it also matches anywhere in
            // the entity number, for example "%cust%".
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
            // The blacklist is fetched once per instance and reused by later searches.
            if (blackMap == null){
                blackMap = PermCommonUtil.getImpleConfigBlack();
            }
            Map<String, Set<String>> appAndEntityBlackMap = null;
            if (!CollectionUtils.isEmpty(blackMap)){
                appAndEntityBlackMap = (Map<String, Set<String>>) blackMap.get("entityBlack");
            }

            // The tree has already been cleared and the root re-added. If the query failed, the
            // search shows only the root node.
            if (dataSet == null) {
                return;
            }

            // The gray entities matching the text are merged into the result. If that returns
            // null, the tree again ends with just the root.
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
                // Every matching entity row scans all of parentMap, so an entity registered under
                // several apps appears under each of them.
                for (Map.Entry<String, String> entry : parentMap.entrySet()) {
                    key = entry.getKey();
                    if (!key.endsWith("#entity")) {
                        continue;
                    }
                    // The entity number is the text between the first '|' and the first '@' in the
                    // key. For example, "a|bd_x@y#entity" gives "bd_x". Keys without both
                    // characters would make substring throw, so every "#entity" key must contain
                    // them.
                    String tempEntityNum = key.substring(key.indexOf('|') + 1, key.indexOf('@'));
                    if (!tempEntityNum.equals(entityNum)) {
                        continue;
                    }
                    appId = entry.getValue();
                    cloudId = parentMap.get(appId);
                    appName = isShowNum ? appNodeNameMap.get(appId) : nodeIdAndNameMap.get(appId);
                    // The cloud number is looked up by the part of cloudId before the first '#'.
                    // For "c1#cloud" the lookup key is "c1". A cloudId without '#' would make
                    // substring throw when numbers are shown.
                    cloudName = isShowNum ? (nodeIdAndNameMap.get(cloudId) + "(" + cloudIdAndNumMap.get(cloudId.substring(0, cloudId.indexOf("#"))) + ")") : nodeIdAndNameMap.get(cloudId);
                    // There are three cases. If both the cloud node and the app node already
                    // exist, only the entity is added. If the cloud exists but the app is new, the
                    // app is created under it. If neither exists, both are created. cloudIds and
                    // appIds record what has already been added, so each cloud and app appears
                    // once.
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
                            // Field and data permission trees show entities as leaves. Other trees
                            // mark them as parents so they can expand further.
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
            // dataSet may have been replaced by the merged data set, so the one closed here is
            // whichever it refers to last.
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
        String accountId = RequestContext.get().getAccountId();
        // 目标用户对应的灰度的所有应用
        Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);
        // No gray apps for the user means there is nothing to add.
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
                // Configs are kept only when their app number is non-empty and is one of the
                // user's gray apps.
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
            // Apps with no gray AppInfo are dropped, so their entities never reach the output.
            AppInfo appInfo = PermGrayHelper.findGrayAppInfoByNum(tempAppNum, grayAppInfos);
            if (appInfo == null) {
                continue;
            }
            String cloudId = appInfo.getCloudId();
            String appId = appInfo.getId();
            cloudAppMap.computeIfAbsent(cloudId, k -> new ArrayList<>()).add(new String[]{appId, tempAppNum});
        }

        // Only clouds found here are iterated when the rows are built. An app whose cloud is
        // missing yields no rows.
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
        // This removes the trailing comma: "'a','b'," becomes "'a','b'". If no entity numbers
        // remain, null is returned.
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
                    // When an entity number has several rows, the id from the last row wins.
                    entNumIdMap.put(entNum, entId);
                    permItemIds.add(permItemId);
                }
                return null;
            }
        });

        // <权限项id,[权限项编码,权限项名称]>
        Map<String, String[]> permItemInfoMap = new HashMap<>();
        Map<Object, DynamicObject> permItemObjMap = BusinessDataServiceHelper.loadFromCache("perm_permitem",
                "id,number,name", new QFilter("id", "in", permItemIds).toArray());
        for (DynamicObject permItemObj : permItemObjMap.values()) {
            String permItemId = permItemObj.getString("id");
            String permItemNum = permItemObj.getString("number");
            String permItemName = permItemObj.getString("name");
            // computeIfAbsent keeps the first number and name seen for each permission item id.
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
                        // Gray rows get these fixed values rather than values read from the app.
                        grayDataInfo.put("app_industry", 0L);
                        grayDataInfo.put("app_deploy", "2");
                        grayDataList.add(grayDataInfo);
                    }
                }
            }
        }

        // Each row is filled by refDS's field names. A field with no matching key gets null, and
        // keys with no matching field are ignored. The keys above must therefore match refDS's
        // column names.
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

        // Without a reference data set there is no row layout to copy.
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
                // The match is case-sensitive. Entity numbers are matched only when numbers are
                // shown, which mirrors the OR clause in the search SQL.
                if (!entityName.contains(searchText) && !(isShowNum && entityNum.contains(searchText))) {
                    continue;
                }
                // The same entity number from several groups keeps the last name seen.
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
            // These keys match the FID and FNAME columns of the search query, so the rows line up
            // with refDS.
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
}
