package kd.bos.permission.formplugin.util;

import com.alibaba.fastjson.JSON;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {

    /**
     * The pool is static, so every instance shares these four threads.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool("Permission_UserFuncPermTreeUtil_Pool", 4);
    private static Log logger = LogFactory.getLog(UserFuncPermTreeUtil.class);

    private TreeView[] userTreeViews = null;
    private TreeView allFuncPermTreeView = null;
    private String dimension = "";
    private PermPageCacheUtil permPageCacheUtil = null;
    private List<String> orgIds = null;
    private String appNum = null;


    /**
     * Lists deployed apps (status '2'). A row is kept only when its id has an entry in the
     * extension-to-original map and that original app is in the user-type set. An empty user-type
     * set therefore gives an empty dataset.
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
        // The field order must match the order of the values appended per row below.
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
     * Collects the runtime ids of deployed apps that pass the user-type filter, skipping empty
     * ids. Callers compare these ids with original app ids.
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
     * Returns the input unchanged when there are no gray rows. Otherwise it sorts the union by the
     * usual five columns so the gray rows fall in place.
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
     * Returns false without querying when the list is empty. The list ["c1","c2"] becomes "
     * cloudl_id IN ('c1','c2')".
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
        // Every path sorts by the same five columns before caching, so rows arrive grouped by
        // cloud, then app, then entity.
        ds = ds.orderBy(new String[]{"cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num"});
        queryDataBySQL(ds, true, false);
        return true;
    }

    /**
     * Ids look like "entityNum|permitemId@appId". Each id becomes (entd_num = 'E' AND permiteml_id
     * = 'P' AND ((app_id = 'A' AND app_deploy = '2') OR app_id in (extension ids))), and the ids
     * are joined with OR. Extension apps are matched without the deploy check. An id without '|'
     * or '@' throws.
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
            // Extension app lookups are kept per app, so repeated app ids are looked up once.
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
     * The filter covers the given apps plus all their extension apps. Returns false and queries
     * nothing when the list is empty.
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
        if (orgIds.size() <= 1)
            return;
        final Map<String, List<String>> batchAddNodeMap = this.getAddNodeMap();
        final Map<String, String> batchAddParentMap = this.getAddParentMap();
        final Map<String, String> ifControlMap = this.getIfSkipMap();
        try {
            int n = SqlUtil.getBatchCount(2, orgIds.size());
            CountDownLatch countDownLatch = new CountDownLatch(n);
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
                            // Counting down in finally releases await even when a batch throws.
                            if (null != countDownLatch)
                                countDownLatch.countDown();
                        }
                        return 1;
                    }
                }));
            }
            countDownLatch.await();
            // Only future.get() surfaces a batch failure. The outer catch turns any task failure
            // or interrupt into one KDBizException.
            for (Future<Integer> future : futureList) {
                future.get();
            }
        } catch (Exception e) {
            logger.warn("wrapDirectPerTreeAfterFirst countDownLatch error.", e);
            throw new KDBizException(ConstantsHelper.getPartOk());
        }
    }

    /**
     * Runs on a pool thread for one batch of orgs. An org not yet in hasLoadedOrgIds is first
     * loaded from the database by a new single-org instance in batch mode. Every org, whether
     * loaded now or earlier, then gets the batch nodes merged into its page cache entries. Org ids
     * must parse as Long.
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
        // There is one key per user and page. For user 1 and page "p" it ends in
        // "/wrapDirectPerTreeAfterFirst/1/p", and the per-org lock adds "/100" for org 100.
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
                treeParaMap.put("curorgId", -1L);
                treeParaMap.put("pEnable", true);
                treeParaMap.put("customParam", null);

                Map<String, Object> loadUPFromDBMap = new HashMap<>(8);
                loadUPFromDBMap.put("userId", userId);
                loadUPFromDBMap.put("orgId", Long.valueOf(strCurOrgId));
                loadUPFromDBMap.put("ifBatchMode", true);
                loadUPFromDBMap.put("ifControlMap", ifControlMap);

                loadUPFromDBMap.put("isLoadRightTreeOp", isLoadRightTreeOp);

                new UserFuncPermTreeUtil(treeParaMap).loadUserPermFromDB(loadUPFromDBMap);
                DLock lock = DLock.create(lockKey);
                lock.lock();
                // The org is marked loaded only after loadUserPermFromDB returns, so a load that
                // throws leaves it unmarked. The set is shared by every batch thread, so the add
                // is done under the user and page lock.
                try {
                    // 最后再更新hasLoadedOrgIds
                    hasLoadedOrgIds.add(strCurOrgId);
                } finally {
                    lock.unlock();
                }
            }

            DLock lockOfOrg = DLock.create(lockKey + "/" + strCurOrgId);
            // The read, merge and write of nodeMap$<org> and parentMap$<org> all happen under one
            // per-org lock. This stops two threads working on the same org from overwriting each
            // other's merge.
            lockOfOrg.lock();

            try {
                String curNodeMapPgKey = "nodeMap$" + strCurOrgId;
                String curParentMapPgKey = "parentMap$" + strCurOrgId;

                Map<String, List<String>> curNodeMap = getTreeCacheNodeMap(permPageCacheUtil, curNodeMapPgKey, null);

                Map<String, String> curParentMap = getTreeCacheParentMap(permPageCacheUtil, curParentMapPgKey, null);
                // 在这里需要去重之前的数据
                Map<String, Set<String>> curNodeSetMap = new HashMap<>(8);
                // Node lists are folded into sets per key, so a child that is in both the batch
                // map and the cached map is written once.
                for (Map.Entry<String, List<String>> entry : batchAddNodeMap.entrySet()) {
                    String key = entry.getKey();
                    curNodeSetMap.computeIfAbsent(key, k -> new HashSet<>(8)).addAll(entry.getValue());
                }
                for (Map.Entry<String, List<String>> entry : curNodeMap.entrySet()) {
                    String key = entry.getKey();
                    curNodeSetMap.computeIfAbsent(key, k -> new HashSet<>(8)).addAll(entry.getValue());
                }
                // Parent entries from the batch replace cached entries with the same key.
                curParentMap.putAll(batchAddParentMap);

                permPageCacheUtil.putBigObject(curNodeMapPgKey, SerializationUtils.toJsonString(curNodeSetMap));
                permPageCacheUtil.putBigObject(curParentMapPgKey, SerializationUtils.toJsonString(curParentMap));
            } finally {
                lockOfOrg.unlock();
            }
        }
    }

    /**
     * Entity keys look like "entityId|entityNum@appId", so "e1|bd_x@A" gives id "e1", number
     * "bd_x" and app "A". A key without '|' or '@' throws. The method builds one clause per app
     * and joins the clauses with OR.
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
            // The original app is added to its own extension list, so the clause matches rows of
            // both.
            extAppIds.add(appId);

            // The runtime blacklist collects entries across apps, so entities of later apps are
            // also checked against the runtime blacklists of earlier apps.
            runtimeEntBlackList.addAll(PermFormCommonUtil.getEntNumByAppFromRunModeBlackList(appId));

            List<String> entityIds = entry.getValue();
            // remove操作需要放在sbWhereExpr.append之前
            for (Iterator<String> iterator = entityIds.iterator(); iterator.hasNext();) {
                String entityId = iterator.next();
                String entNum = entIdAndEntNumMap.get(entityId);
                if (StringUtils.isEmpty(entNum)) {
                    iterator.remove();
                }
                if (runtimeEntBlackList.contains(entNum)) {
                    iterator.remove();
                }
                if (stdEntBlackList.contains(entNum)) {
                    iterator.remove();
                }
            }
            // The first kept entity opens the clause and the last one closes it. App A with
            // extension X and entities e1, e2 gives " ( app_id in ('X','A') AND entd_id in(
            // 'e1','e2' )) ".
            int subIndex = 0;
            for (String entityId : entityIds) {
                if (subIndex == 0) {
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
            if (index != appEntMap.size() - 1) {
                sbWhereExpr.append(" OR ");
            }
            index++;
        }

        String sbWhereExprStr = sbWhereExpr.toString();
        // If no clause was built, the dataset is cached without a filter.
        if (StringUtils.isNotEmpty(sbWhereExprStr)) {
            ds = ds.where(sbWhereExpr.toString());
        }
        // 查询结果放入缓存
        ds = ds.orderBy(new String[]{"cloudl_id", "app_id", "entd_id", "entd_num", "permitem_num"});
        queryDataBySQL(ds, true, false);
        return true;
    }

    /**
     * Never returns null. An empty cache value gives an empty map without the flag.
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
     * Packs the arguments into the map form of the overload. Both node loaders pass true and false
     * here.
     */
    private void queryDataBySQL(DataSet ds, boolean filterProductSetting, boolean isLoadRightTreeOp) {
        Map<String, Object> paraMap = new HashMap<>(8);
        paraMap.put("ds", ds);
        paraMap.put("filterProductSetting", filterProductSetting);
        paraMap.put("isLoadRightTreeOp", isLoadRightTreeOp);
        queryDataBySQL(paraMap);
    }

}
