package kd.bos.permission.formplugin.plugin.user;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Form plugin for a user's directly assigned permissions across several dimensions. The assign
 * cache keeps two maps with the same layout: "Ori" holds what was loaded from the database and
 * "Cur" holds the working copy. Each is keyed by tree control name, then by "dimType|dimId".
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener,
        TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener,
        BeforeQuickAddNewListener, SearchEnterListener {

	private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);
    private FuncPermTreeUtil funcPermTreeUtil;
    private AssignPermCacheUtil assignPermCacheUtil;

    /**
     * Loads the data rules for dimIds into both the Ori and Cur "tree_datarule" maps and writes
     * both maps back to the cache. Passing null for either map fetches it from the cache. This
     * method empties the caller's dimIds list as dimensions are found.
     */
    private void loadDataRule(Map<String, Map<String, String>> assignPermOriInfoMap,
                              Map<String, Map<String, String>> assignPermCurInfoMap, String dimType, List<Long> dimIds) {

        if (assignPermOriInfoMap == null) {
            assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        }

        if (assignPermCurInfoMap == null) {
            assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        }

        Map<String, String> oriDataRule = assignPermOriInfoMap.get("tree_datarule");
        Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");

        Map<String, Map<String, Map<String, Map<String, String>>>> dataPemData = queryUserAssignDimDataRule(dimType,
                dimIds);
        for (Map.Entry<String, Map<String, Map<String, Map<String, String>>>> entry : dataPemData.entrySet()) {
            String sourceKey = entry.getKey();
            // Keys from queryUserAssignDimDataRule are "dimType|dimId", so the id is the second
            // part.
            String[] arr = sourceKey.split("\\|");
            Long dimId = Long.valueOf(arr[1]);
            Map<String, Map<String, Map<String, String>>> dimCurDataRule = entry.getValue();
            String serialStr = SerializationUtils.toJsonString(dimCurDataRule);
            oriDataRule.put(sourceKey, serialStr);
            curDataRule.put(sourceKey, serialStr);
            // dimId is a Long, so this calls remove(Object) and drops the value, not the element
            // at that index. Whatever remains afterwards had no rules.
            dimIds.remove(dimId);
        }

        //没有查到任何数据规则的维度，放入空数据作为标识
        for (Long dimId : dimIds) {
            // An empty map is still stored so the dimension counts as loaded and is not queried
            // again.
            oriDataRule.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
            curDataRule.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
        }
        assignPermCacheUtil.putAssignPermOriInfoMap(assignPermOriInfoMap);
        assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
    }

    /**
     * 查询用户指定维度下的数据规则
     *
     * @param dimIds 数据权限维度ID
     * @return Map<dimType|dimId, Map<实体nodeId, Map<缓存类型, 规则设置>>>
     */
    private Map<String, Map<String, Map<String, Map<String, String>>>> queryUserAssignDimDataRule(String dimType,
                                                                                                  List<Long> dimIds) {
        Long userId = (Long) getModel().getValue("user_id");
        // dimIds must not be empty, because deleteCharAt(-1) on an empty builder throws. The ids
        // are written into the IN list, while dimType is bound as a parameter. For example, [101,
        // 102] becomes "101,102".
        StringBuilder dimIdStr = new StringBuilder();
        for (Long dimId : dimIds) {
            dimIdStr.append(dimId).append(",");
        }
        dimIdStr.deleteCharAt(dimIdStr.length() - 1);

        StringBuilder dataRuleSql = new StringBuilder()
                .append("SELECT a.fid, a.fdimid, a.fappid, a.fentitynum, b.fnumber, a.fpermitemid, a.fdataruleid FROM t_perm_userdatarule a ")
                .append("LEFT JOIN t_perm_permitem b ON a.fpermitemid = b.fid ").append("WHERE a.fuserid = ")
                .append(userId).append(" AND a.fdimtype = ? ").append("AND a.fdimid IN (")
                .append(dimIdStr).append(") ").append("ORDER BY a.fdimid, a.fappid, a.fentitynum, b.fnumber ");
        StringBuilder bdDataRuleSql = new StringBuilder()
                .append("SELECT fid, fdimid, fappid, fentitynum, fpropkey, fpropentnum, fdataruleid FROM t_perm_userdatarule_prop ")
                .append("WHERE fuserid = ").append(userId).append(" AND fdimtype = ? ")
                .append("AND fdimid IN (").append(dimIdStr).append(") ")
                .append("ORDER BY fdimid, fappid, fentitynum, fpropkey ");

        // Both queries merge into this one map. An entity node can therefore carry both a
        // "pgcache_datarule" map (permission item id to rule id) and a "pgcache_bddatarule" map
        // (property key to "propKey|propEntity|ruleId").
        Map<String, Map<String, Map<String, Map<String, String>>>> result = new HashMap<>(dimIds.size());

        // Any failure from either query is rethrown unchecked, so callers get no partial result.
        try {
            String sourceKey = "";
            try (final DataSet dataRuleDs = DB.queryDataSet("queryUserAssignDimDataRule", DBRoute.permission,
                    dataRuleSql.toString(), new Object[]{dimType})) {
                while (dataRuleDs.hasNext()) {
                    final Row row = dataRuleDs.next();
                    final long fid = row.getLong(0);
                    long dimId = row.getLong(1);
                    final String appId = row.getString(2);
                    final String entityNum = row.getString(3);
                    final String permItermId = row.getString(5);
                    final Long dataRuleId = row.getLong(6);

                    sourceKey = dimType + "|" + dimId;
                    String nodeId = "entity#" + entityNum + '@' + appId;

                    final Map<String, Map<String, Map<String, String>>> entitySettingMap = result
                            .computeIfAbsent(sourceKey, j -> new HashMap<>(16));
                    final Map<String, Map<String, String>> dataRuleSetting = entitySettingMap
                            .computeIfAbsent(nodeId, k -> new HashMap<>(16));
                    Map<String, String> dataRuleSettingMap = dataRuleSetting.computeIfAbsent("pgcache_datarule",
                            l -> new HashMap<>(16));
                    dataRuleSettingMap.put(permItermId, String.valueOf(dataRuleId));
                }
            }

            Map<String, String> bdDataRuleSettingMap = new HashMap<>(16);

            try (final DataSet bdDataRuleDs = DB.queryDataSet("queryUserAssignDimBdDataRule", DBRoute.permission,
                    bdDataRuleSql.toString(), new Object[]{dimType})) {
                while (bdDataRuleDs.hasNext()) {
                    final Row row = bdDataRuleDs.next();
                    final long fid = row.getLong(0);
                    long dimId = row.getLong(1);
                    final String appId = row.getString(2);
                    final String entityNum = row.getString(3);
                    final String propKey = row.getString(4);
                    final String propEntity = row.getString(5);
                    final long dataRuleId = row.getLong(6);

                    sourceKey = dimType + "|" + dimId;
                    String nodeId = "entity#" + entityNum + '@' + appId;
                    final Map<String, Map<String, Map<String, String>>> entitySettingMap = result
                            .computeIfAbsent(sourceKey, j -> new HashMap<>(16));
                    final Map<String, Map<String, String>> dataRuleSetting = entitySettingMap
                            .computeIfAbsent(nodeId, k -> new HashMap<>(16));
                    bdDataRuleSettingMap = dataRuleSetting.computeIfAbsent("pgcache_bddatarule",
                            l -> new HashMap<>(16));

                    bdDataRuleSettingMap.put(propKey, propKey + "|" + propEntity + "|" + dataRuleId);
                }
            }
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * 初始化数据权限树
     */
    private void initDataPermTree(String dimType, Long dimId) {
        String sourceKey = dimType + "|" + dimId;
        // If this key is missing from the page cache, the right function tree has not been built
        // for the dimension. Building it stores the resource map under this key, and the map is
        // read back below.
        String dataSource = this.getPageCache().getBigObject(sourceKey);
        boolean showNum = (Boolean) getModel().getValue("shownum");

        Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        if (dataSource == null) {
            // 缓存中没有该维度的资源时，先构建功能权限树
            TreeView tv = getControl("tree_allfunctionperm");
            funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
            initFuncPermRightTree(assignPermOriInfoMap, assignPermCurInfoMap, dimType, dimId);
        }

        // This reads the page cache again instead of reusing dataSource, because the branch above
        // may have just filled it.
        Map<String, Map<String, List<String>>> dataResource = (Map<String, Map<String, List<String>>>) SerializationUtils
                .fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
        TreeView tv = getControl("tree_dataperm");
        tv.deleteAllNodes();
        // 根据缓存的资源信息构建数据权限树
        TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
        rootNode.setIsOpened(true);
        try {
            // 延迟500ms
            Thread.sleep(500L);
        } catch (final InterruptedException e) {
            logger.warn("UserDirectAssignPermMultiPlugin.initDataPermTree sleep err.", e);
        }
        tv.addNode(rootNode);
        // 往树上加节点
        funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
        clearDataPermFilterGrid();

        // 隐藏数据权限过滤表格
        getView().setVisible(Boolean.FALSE, "filtergrid_dataperm");

        Map<String, String> oriDataPermMap = assignPermOriInfoMap.get("tree_dataperm");
        // Any key in the Ori map, including an empty marker, means the dimension was already
        // queried during this page session.
        Set<String> hasLoadedFieldPermDim = oriDataPermMap.keySet();
        if (hasLoadedFieldPermDim.contains(sourceKey)) {
            return;
        }

        List<Long> dimIds = new ArrayList<>(10);
        dimIds.add(dimId);
        // 该维度的数据权限尚未加载时，查询并放入缓存
        loadDataPerm(assignPermOriInfoMap, null, dimType, dimIds);
    }

    /**
     * Same contract as loadDataRule, but for "tree_dataperm". The two copies have different
     * shapes: Ori stores a set of "appId|entityNum|rule" strings, and Cur stores the
     * nodeId-to-rule map.
     */
    private void loadDataPerm(Map<String, Map<String, String>> assignPermOriInfoMap,
                              Map<String, Map<String, String>> assignPermCurInfoMap, String dimType, List<Long> dimIds) {

        if (assignPermOriInfoMap == null) {
            assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        }

        if (assignPermCurInfoMap == null) {
            assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        }

        Map<String, String> oriDataPerm = assignPermOriInfoMap.get("tree_dataperm");
        Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");

        Map<String, Map<String, String>> dataPemData = queryUserAssignDimDataPerm(dimType, dimIds);
        for (Map.Entry<String, Map<String, String>> entry : dataPemData.entrySet()) {
            String key = entry.getKey();
            // Keys here are "dimId|dataPermId", unlike the data rule keys, so the id is the first
            // part.
            String[] info = key.split("\\|");
            Long dimId = Long.valueOf(info[0]);
            Set<String> oriDataPermDetail = new HashSet<>(50);
            Map<String, String> value = entry.getValue();
            for (Map.Entry<String, String> detailEntry : value.entrySet()) {
                String nodeId = detailEntry.getKey();
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                String appId = nodeInfoArr[0];
                String entityNum = nodeInfoArr[1];
                String rule = detailEntry.getValue();
                //格式 appId|entityNum|rule

                oriDataPermDetail.add(appId + '|' + entityNum + '|' + rule);
            }
            oriDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(oriDataPermDetail));
            curDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(value));
            // Removes by value, as in loadDataRule. The dimensions left over get empty markers
            // below.
            dimIds.remove(dimId);
        }

        //没有查到任何数据权限的维度，放入空数据作为标识
        for (Long dimId : dimIds) {
            // The Ori marker is an empty set and the Cur marker is an empty map, matching the
            // shapes written above.
            oriDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashSet<>(16)));
            curDataPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
        }
        assignPermCacheUtil.putAssignPermOriInfoMap(assignPermOriInfoMap);
        assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
    }

    /**
     * 查询用户已经指定维度下的数据权限
     *
     * @param dimIds 数据权限维度ID
     * @return Map<dimId|dataPermId, Map<实体nodeId, 数据权限规则>>
     * nodeId格式：  entity#实体编码@应用ID
     */
    private Map<String, Map<String, String>> queryUserAssignDimDataPerm(String dimType, List<Long> dimIds) {
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        // The query runs with the first of the suitable dimension types, not necessarily the type
        // passed in. Callers still build their cache keys from the original dimType.
        dimType = suitableDimType[0];
        Long userId = (Long) getModel().getValue("user_id");
        StringBuilder dimIdStr = new StringBuilder();
        for (Long dimId : dimIds) {
            dimIdStr.append(dimId).append(",");
        }
        // dimIds must not be empty, because deleteCharAt(-1) on an empty builder throws.
        dimIdStr.deleteCharAt(dimIdStr.length() - 1);
        StringBuilder sql = new StringBuilder()
                .append("SELECT a.fdatapermid, a.forgid, b.fbizappid, b.fentitytypeid, b.frule FROM t_perm_userdataperm a ")
                .append("LEFT JOIN t_perm_datapermentry b ON a.fdatapermid = b.fid ").append("WHERE a.fuserid = ")
                .append(userId).append(" AND a.fdimtype = ? ").append("AND a.forgid IN (")
                .append(dimIdStr).append(") ").append("ORDER BY a.forgid, b.fbizappid, b.fentitytypeid ");

        // -1 means "no dimension yet". The first row always triggers a switch, and nothing is
        // saved then because curDimDataPerm is still empty.
        long curDimId = -1;
        String curDataPermId = "";

        Map<String, Map<String, String>> result = new HashMap<>(dimIds.size());
        Map<String, String> curDimDataPerm = new HashMap<>(16);
        try (final DataSet finalDs = DB.queryDataSet("queryUserAssignDimDataPerm", DBRoute.permission, sql.toString(),
                new Object[]{dimType})) {
            while (finalDs.hasNext()) {
                final Row row = finalDs.next();
                String dataPermId = row.getString(0);
                final long dimId = row.getLong(1);
                final String appId = row.getString(2);
                final String entityNum = row.getString(3);
                final String rule = row.getString(4);

                // This grouping relies on ORDER BY forgid, which keeps each dimension's rows
                // contiguous. Each dimension's key uses the dataPermId of its first row.
                if (curDimId != dimId) {
                    //切换到新的维度，保存上一个维度的数据
                    if (!CollectionUtils.isEmpty(curDimDataPerm)) {
                        result.put(curDimId + "|" + curDataPermId, curDimDataPerm);
                    }
                    curDimDataPerm = new HashMap<>(16);
                    curDataPermId = dataPermId;
                    curDimId = dimId;
                }
                String nodeId = "entity#" + entityNum + '@' + appId;

                curDimDataPerm.put(nodeId, rule);
            }
            // Flushes the last group, which the loop never saves because no later row switches
            // away from it.
            if (curDimId != -1 && !CollectionUtils.isEmpty(curDimDataPerm)) {
                result.put(curDimId + "|" + curDataPermId, curDimDataPerm);
            }
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * 初始化功能权限右侧树
     */
    private void initFuncPermRightTree(Map<String, Map<String, String>> assignPermOriInfoMap,
                                       Map<String, Map<String, String>> assignPermCurInfoMap, String dimType, Long dimId) {
        if (assignPermOriInfoMap == null) {
            assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        }

        if (assignPermCurInfoMap == null) {
            assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        }

        Map<String, String> oriPermMap = assignPermOriInfoMap.get("tree_funcperm");
        Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");

        String sourceKey = dimType + "|" + dimId;
        // The Cur copy is read first so that unsaved edits from this session are kept. The
        // database is queried only when nothing is cached.
        String data = curPermMap.get(sourceKey);

        List<String> userPermDetailInfos;
        if (StringUtils.isNotEmpty(data)) {
            userPermDetailInfos = SerializationUtils.fromJsonStringToList(data, String.class);
        } else {
            Map<String, List<String>> queryData = queryUserAssignDimPerm(dimType, Lists.newArrayList(dimId));
            userPermDetailInfos = queryData.get(sourceKey);
            if (userPermDetailInfos == null) {
                userPermDetailInfos = new ArrayList<>(10);
            }
            // The list is serialized and stored even when empty, identically in Ori and Cur. Later
            // calls for this dimension then read it from Cur.
            String serialInfo = SerializationUtils.toJsonString(userPermDetailInfos);
            oriPermMap.put(sourceKey, serialInfo);
            curPermMap.put(sourceKey, serialInfo);

            assignPermCacheUtil.putAssignPermOriInfoMap(assignPermOriInfoMap);
            assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);

        }
        buildFuncPermRightTree(sourceKey, userPermDetailInfos);

    }

    /**
     * 构建功能权限右侧树
     */
    private void buildFuncPermRightTree(String sourceKey, List<String> userPermDetailInfos) {
        // 根据功能权限信息构建树
        TreeView tv = getControl("tree_funcperm");
        tv.deleteAllNodes();
        Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);

        TreeNode rootNode;
        // With permissions present, the root is built with true and opened. Otherwise it is built
        // with false and left closed.
        if (!CollectionUtils.isEmpty(userPermDetailInfos)) {
            funcPermTreeUtil.processData(false, dataResource, userPermDetailInfos);
            rootNode = ConstantsHelper.getTreeRootNode(true, ConstantsHelper.getAllreadyAssignDesc());
            rootNode.setIsOpened(true);
        } else {
            rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
        }
        tv.addNode(rootNode);
        boolean showNum = (Boolean) getModel().getValue("shownum");
        funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
        // This stores the resource map, even when empty, under "dimType|dimId". Its presence tells
        // initDataPermTree and initFieldPermTree that the left tree was already built.
        this.getPageCache().putBigObject(sourceKey, SerializationUtils.toJsonString(dataResource));
    }

    /**
     * 初始化字段权限树
     */
    private void initFieldPermTree(String dimType, Long dimId) {
        String sourceKey = dimType + "|" + dimId;
        String dataSource = this.getPageCache().getBigObject(sourceKey);
        boolean showNum = (Boolean) getModel().getValue("shownum");

        Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        if (dataSource == null) {
            // 缓存中没有该维度的资源时，先构建功能权限左侧树
            TreeView allFuncTv = getControl("tree_allfunctionperm");
            funcPermTreeUtil.initFuncPermLeftTree(allFuncTv, dimType, showNum);
        }
        // Unlike initDataPermTree, this always rebuilds the right function tree, whether or not
        // the page cache already held the resource.
        initFuncPermRightTree(assignPermOriInfoMap, assignPermCurInfoMap, dimType, dimId);

        Map<String, Map<String, List<String>>> dataResource = (Map<String, Map<String, List<String>>>) SerializationUtils
                .fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
        TreeView tv = getControl("tree_fieldperm");
        tv.deleteAllNodes();
        // 根据缓存的资源信息构建字段权限树
        TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
        rootNode.setIsOpened(true);
        try {
            // 延迟500ms
            Thread.sleep(500L);
        } catch (final InterruptedException e) {
            logger.warn("UserDirectAssignPermMultiPlugin.initFieldPermTree sleep err.", e);
        }
        tv.addNode(rootNode);
        // 往树上加节点
        funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);

        // Clears the field permission entries shown for any previously selected node.
        getModel().deleteEntryData("entryentity_fps_sensitive");
        getModel().deleteEntryData("entryentity_fps");
        getModel().deleteEntryData("fieldperm_entry");

        // 隐藏字段权限页签
        getView().setVisible(Boolean.FALSE, "tab_fieldperm");

        Map<String, String> oriFieldPermMap = assignPermOriInfoMap.get("tree_fieldperm");
        Set<String> hasLoadedFieldPermDim = oriFieldPermMap.keySet();
        // A key in the Ori "tree_fieldperm" map means the dimension's field permissions were
        // already loaded.
        if (hasLoadedFieldPermDim.contains(sourceKey)) {
            return;
        }

        List<Long> dimIds = new ArrayList<>(10);
        dimIds.add(dimId);
        // 该维度的字段权限尚未加载时，查询并放入缓存
        loadFieldPerm(assignPermOriInfoMap, assignPermCurInfoMap, dimType, dimIds);
    }
}
