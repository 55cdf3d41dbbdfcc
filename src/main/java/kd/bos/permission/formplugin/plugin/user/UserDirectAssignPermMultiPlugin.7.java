package kd.bos.permission.formplugin.plugin.user;

import com.google.common.collect.Lists;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.sdk.annotation.SdkInternal;

/**
 * 用户直接权限分配的【维度操作】
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin
        implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener,
        BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {
    private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

    private FuncPermTreeUtil funcPermTreeUtil;

    private AssignPermCacheUtil assignPermCacheUtil;

    /**
     * Loads field permissions for the given dimensions into the "tree_fieldperm" maps of the
     * original and current caches, then writes both maps back. Null maps are read from the cache
     * first. Both maps must already hold a "tree_fieldperm" entry. The dimIds list is modified in
     * place.
     */
    private void loadFieldPerm(Map<String, Map<String, String>> assignPermOriInfoMap,
                               Map<String, Map<String, String>> assignPermCurInfoMap,
                               String dimType,
                               List<Long> dimIds) {

        if (assignPermOriInfoMap == null) {
            assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        }
        if (assignPermCurInfoMap == null) {
            assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        }
        Map<String, String> oriFieldPerm = assignPermOriInfoMap.get("tree_fieldperm");
        Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");

        // 获取所有对这些维度有数据的字段权限
        Map<String, Map<String, Map<String, Map<String, String>>>> fieldPemData = queryUserAssignDimFieldPerm(dimType, dimIds);

        // 设字段权限缓存值
        for (Map.Entry<String, Map<String, Map<String, Map<String, String>>>> entry : fieldPemData.entrySet()) {
            String sourceKey = entry.getKey();
            String[] arr = sourceKey.split("\\|");
            // The key is "dimType|dimId", so the second part is the id, e.g. "org|101" gives 101.
            Long dimId = Long.valueOf(arr[1]);
            Map<String, Map<String, Map<String, String>>> dimCurfp = entry.getValue();
            // The original and current values start out identical, so the two only differ after
            // the user edits.
            String serialStr = SerializationUtils.toJsonString(dimCurfp);
            oriFieldPerm.put(sourceKey, serialStr);
            curFieldPerm.put(sourceKey, serialStr);
            // dimId is a boxed Long, so this removes the element equal to that id rather than the
            // element at that index. This shrinks the caller's list, leaving only the ids that had
            // no field permission data.
            dimIds.remove(dimId);
        }
        // 空的数据
        for (Long dimId : dimIds) {
            oriFieldPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashSet<>(16)));
            curFieldPerm.put(dimType + "|" + dimId, SerializationUtils.toJsonString(new HashMap<>(16)));
        }
        assignPermCacheUtil.putAssignPermOriInfoMap(assignPermOriInfoMap);
        assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
    }

    /**
     * 加载原始字段权限数据
     */
    private Map<String, Map<String, Map<String, Map<String, String>>>> queryUserAssignDimFieldPerm(String dimType, List<Long> dimIds) {
        Long userId = (Long) this.getModel().getValue("user_id");
        StringBuilder dimIdStr = new StringBuilder();
        for (Long dimId : dimIds) {
            dimIdStr.append(dimId).append(",");
        }
        // Drops the trailing comma, e.g. ids 101 and 102 give "101,102".
        dimIdStr.deleteCharAt(dimIdStr.length() - 1);

        Map<String, Map<String, Map<String, Map<String, String>>>> result;
        result = new HashMap<>(dimIds.size());

        try {
            String sourceKey = "";
            StringBuilder fpsSensitiveSql = new StringBuilder()
                    .append("SELECT a.fid, a.fdimid, a.fappid, a.fentnum, a.ffieldpermschemeid ")
                    .append(" FROM t_perm_userfieldscheme a")
                    .append(" INNER JOIN t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid and b.fsensitive = '1' ")
                    .append("WHERE a.fuserid = ").append(userId)
                    .append(" AND a.fdimtype = '").append(dimType).append("' ")
                    .append("AND a.fdimid IN (").append(dimIdStr).append(") ")
                    .append("ORDER BY a.fdimid, a.fappid, a.fentnum");

            // Sensitive schemes are read first. For an entity that has both kinds, the
            // LinkedHashMap then keeps the sensitive bucket ahead of the non-sensitive one.
            try (DataSet fpsSensitiveDs = DB.queryDataSet("queryUserAssignDimFpsSensitive", DBRoute.permission, fpsSensitiveSql.toString())) {
                while (fpsSensitiveDs.hasNext()) {
                    Row row = fpsSensitiveDs.next();
                    long dimId = row.getLong("fdimid");
                    String appId = row.getString("fappid");
                    String entityNum = row.getString("fentnum");
                    String ffieldpermschemeid = row.getString("ffieldpermschemeid");
                    sourceKey = dimType + "|" + dimId;
                    String nodeId = "entity#" + entityNum + '@' + appId;

                    Map<String, Map<String, Map<String, String>>> entitySettingMap = result.computeIfAbsent(sourceKey, j -> new LinkedHashMap<>(16));
                    Map<String, Map<String, String>> fpsSensSetting = entitySettingMap.computeIfAbsent(nodeId, k -> new LinkedHashMap<>(16));
                    Map<String, String> fpsSensitiveSettingMap = fpsSensSetting.computeIfAbsent("pgcache_fpssensitive", l -> new LinkedHashMap<>(16));
                    // The scheme id is both key and value, so a scheme repeated for the same
                    // entity is stored once.
                    fpsSensitiveSettingMap.put(ffieldpermschemeid, ffieldpermschemeid);
                }
            }

            StringBuilder fpsSql = new StringBuilder()
                    .append("SELECT a.fid, a.fdimid, a.fappid, a.fentnum, a.ffieldpermschemeid ")
                    .append(" FROM t_perm_userfieldscheme a")
                    .append(" INNER JOIN t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid and b.fsensitive = '0' ")
                    .append("WHERE a.fuserid = ").append(userId)
                    .append(" AND a.fdimtype = '").append(dimType).append("' ")
                    .append("AND a.fdimid IN (").append(dimIdStr).append(") ")
                    .append("ORDER BY a.fdimid, a.fappid, a.fentnum");

            try (DataSet fpsDs = DB.queryDataSet("queryUserAssignDimFps", DBRoute.permission, fpsSql.toString())) {
                while (fpsDs.hasNext()) {
                    Row row = fpsDs.next();
                    long dimId = row.getLong("fdimid");
                    String appId = row.getString("fappid");
                    String entityNum = row.getString("fentnum");
                    String ffieldpermschemeid = row.getString("ffieldpermschemeid");
                    sourceKey = dimType + "|" + dimId;
                    String nodeId = "entity#" + entityNum + '@' + appId;

                    Map<String, Map<String, Map<String, String>>> entitySettingMap = result.computeIfAbsent(sourceKey, j -> new LinkedHashMap<>(16));
                    Map<String, Map<String, String>> fpsSetting = entitySettingMap.computeIfAbsent(nodeId, k -> new LinkedHashMap<>(16));
                    Map<String, String> fpsSettingMap = fpsSetting.computeIfAbsent("pgcache_fps", l -> new LinkedHashMap<>(16));
                    fpsSettingMap.put(ffieldpermschemeid, ffieldpermschemeid);
                }
            }

            Map<String, Map<String, String>> entityFieldNameMap = funcPermTreeUtil.getEntityFieldNameMap();
            // This table stores the dimension type under the mapped code from getSuitableDimType
            // and the dimension id in forgid. The result keys still use the caller's dimType, so
            // these rows merge with the scheme rows above.
            StringBuilder sql = new StringBuilder()
                    .append("SELECT a.ffieldpermid, a.forgid, b.fbizappid, b.fentitytypeid, b.ffieldname, b.fcontrolmode")
                    .append(" FROM t_perm_userfieldperm a ")
                    .append(" inner join t_perm_fieldpermdetail b on a.ffieldpermid = b.fid ")
                    .append(" where a.fuserid = ").append(userId)
                    .append(" and a.fdimtype = '").append(PermCommonUtil.getSuitableDimType(dimType)[0]).append("' ")
                    .append(" AND a.forgid IN (").append(dimIdStr).append(") ")
                    .append(" ORDER BY a.forgid, b.fbizappid, b.fentitytypeid ");
            String curEntityNum = "";
            Map<String, String> fieldInfoMap = null;

            try (DataSet detailDs = DB.queryDataSet("queryUserAssignDimFieldPerm", DBRoute.permission, sql.toString())) {
                while (detailDs.hasNext()) {
                    Row row = detailDs.next();
                    String fieldPermId = row.getString("ffieldpermid");
                    long dimId = row.getLong("forgid");
                    String appId = row.getString("fbizappid");
                    String entityNum = row.getString("fentitytypeid");
                    String fieldName = row.getString("ffieldname");
                    String controlMode = row.getString("fcontrolmode");
                    sourceKey = dimType + "|" + dimId;
                    String nodeId = "entity#" + entityNum + '@' + appId;

                    Map<String, Map<String, Map<String, String>>> entitySettingMap = result.computeIfAbsent(sourceKey, j -> new LinkedHashMap<>(16));
                    Map<String, Map<String, String>> detailSetting = entitySettingMap.computeIfAbsent(nodeId, k -> new LinkedHashMap<>(16));
                    Map<String, String> detailSettingMap = detailSetting.computeIfAbsent("pgcache_fieldpermdetail", l -> new LinkedHashMap<>(16));
                    // Keyed by field name, so a later row for the same field on the same entity
                    // overwrites an earlier one. The value is "fieldName|controlMode|fieldPermId".
                    detailSettingMap.put(fieldName, fieldName + '|' + controlMode + '|' + fieldPermId);

                    // Rows are ordered by dimension, app and entity, so consecutive rows usually
                    // share an entity. The field name info is then looked up once per run.
                    // Entities already in entityFieldNameMap are not fetched again.
                    if (!curEntityNum.equals(entityNum)) {
                        fieldInfoMap = entityFieldNameMap.get(entityNum);
                        if (fieldInfoMap == null) {
                            fieldInfoMap = getEntityFieldNameInfo(entityNum);
                            entityFieldNameMap.put(entityNum, fieldInfoMap);
                        }
                        curEntityNum = entityNum;
                    }
                }
            }
            // 缓存实体字段名信息
            this.getPageCache().putBigObject("entityFieldNameMap", SerializationUtils.toJsonString(entityFieldNameMap));

        } catch (Exception e) {
            // Any failure is logged and rethrown, so the caller never receives a partial result
            // from this method.
            logger.warn("UserDirectAssignPermMultiPlugin.queryUserAssignDimFieldPerm error.", e);
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * 加载原始功能权限数据
     */
    private Map<String, List<String>> queryUserAssignDimPerm(String dimType, List<Long> dimIds) {
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        String dimTypeNum = suitableDimType[0];
        Map<String, List<String>> result = new HashMap<>(100);

        Long userId = (Long) super.getModel().getValue("user_id");
        try {
            StringBuilder dimIdStr = new StringBuilder();
            // With no ids there is nothing to query, so an empty map is returned before any SQL is
            // built.
            if (CollectionUtils.isEmpty(dimIds)) {
                return result;
            }
            for (Long dimId : dimIds) {
                dimIdStr.append(dimId).append(",");
            }
            dimIdStr.deleteCharAt(dimIdStr.length() - 1);

            // 获取当前用户已分配的功能权限数据
            StringBuilder assignPermInfoSb = new StringBuilder();
            assignPermInfoSb.append("SELECT up.fid, up.forgid, up.fisincludesuborg, upd.fbizappid, upd.fentitytypeid, upd.fpermitemid, pit.fnumber permitemnum FROM t_perm_userperm up ")
                    .append(" JOIN t_perm_userpermdetail upd ON up.fid = upd.fid ")
                    .append("LEFT JOIN t_perm_permitem pit ON pit.fid = upd.fpermitemid ")
                    .append("WHERE up.fuserid = ").append(userId)
                    .append(" AND up.fdimtype = '").append(dimTypeNum).append("' ")
                    .append(" AND up.forgid IN ( ").append(dimIdStr).append(") ");

            // 获取应用
            StringBuilder appInfoSb = new StringBuilder();
            appInfoSb.append("SELECT fid, fnumber appnum, fseq aseq, fbizcloudid FROM t_meta_bizapp WHERE ftype <> '2' ");

            // 获取云
            StringBuilder cloudInfoSb = new StringBuilder();
            cloudInfoSb.append("SELECT fid, fnumber cloudnum, fseq cseq FROM t_meta_bizcloud ");

            // Permission rows and app and cloud metadata live on different routes, so they are
            // joined in memory. The left joins keep permission rows whose app is missing or
            // filtered out (type '2'), with null app and cloud columns.
            try (DataSet assignPermInfo = DB.queryDataSet("queryAssignPermInfo", DBRoute.permission, assignPermInfoSb.toString());
                 DataSet appInfo = DB.queryDataSet("queryAppInfo", DBRoute.meta, appInfoSb.toString());
                 DataSet assignPermInfo2 = assignPermInfo.leftJoin(appInfo).on("fbizappid", "fid")
                         .select(new String[]{"fid", "forgid", "fisincludesuborg", "fbizappid", "fentitytypeid", "fpermitemid", "permitemnum"},
                                 new String[]{"appnum", "aseq", "fbizcloudid"}).finish();
                 DataSet cloudInfo = DB.queryDataSet("queryCoudInfo", DBRoute.meta, cloudInfoSb.toString());
                 DataSet finalDs = assignPermInfo2.leftJoin(cloudInfo)
                         .on("fbizcloudid", "fid")
                         .select(new String[]{"fid", "forgid", "fisincludesuborg", "fbizcloudid", "fbizappid", "fentitytypeid", "fpermitemid", "permitemnum", "appnum", "aseq"},
                                 new String[]{"cloudnum", "cseq"})
                         .finish().orderBy(new String[]{"forgid"})) {
                Set<String> assignPermDetail = new HashSet<>(100);
                // lastDimId is a primitive, so the comparison with the boxed dimId is by value.
                long lastDimId = 0;

                Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();
                Map<String, String> allEntityInfoMap = funcPermTreeUtil.getAllEntityInfoMap();
                Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();

                while (finalDs.hasNext()) {
                    Row row = finalDs.next();
                    row.getString("fid");
                    Long dimId = row.getLong("forgid");

                    // A change of dimension flushes the collected entries of the previous one. The
                    // non-empty check stops a flush on the first row, when lastDimId is still 0.
                    if (lastDimId != dimId && !CollectionUtils.isEmpty(assignPermDetail)) {
                        // The entries are sorted as strings. With the fields joined by four
                        // spaces, they order by cloud sequence text first, then cloud number, and
                        // so on.
                        List<String> permItems = assignPermDetail.stream().sorted().collect(Collectors.toList());
                        result.put(dimType + '|' + lastDimId, permItems);
                        // 清空分配权限
                        assignPermDetail = new HashSet<>(100);
                    }

                    String cloudId = row.getString("fbizcloudid");
                    String cloudSeq = row.getString("cseq");
                    String cloudNum = row.getString("cloudnum");
                    String bizAppId = row.getString("fbizappid");
                    String bizAppNum = row.getString("appnum");
                    String appSeq = AppHelper.getAppSeqStr(allAppInfo, row.getString("aseq"), bizAppNum);
                    String entityNum = row.getString("fentitytypeid");
                    String entityName = entityNumNameMap.get(entityNum);
                    String permItemId = row.getString("fpermitemid");
                    String permItemNum = row.getString("permitemnum");

                    // 单据数据缓存 云序列号+云编号+云id+应用序列号+应用编号+应用id+单据编号+单据名称
                    String permInfo = String.join("    ", cloudSeq, cloudNum, cloudId, appSeq, bizAppNum, bizAppId, entityNum, entityName);
                    // Only the first row per "appId|entityNum" is kept. The map is stored back
                    // once all rows are read.
                    allEntityInfoMap.putIfAbsent(bizAppId + '|' + entityNum, permInfo);

                    // 单据 权限点 缓存 云序列号+云编号+云id+应用序列号+应用编号+应用id+单据编号+单据名称+权限点编号+权限点id
                    String data = String.join("    ", cloudSeq, cloudNum, cloudId, appSeq, bizAppNum, bizAppId, entityNum, entityName, permItemNum, permItemId);
                    lastDimId = dimId;
                    assignPermDetail.add(data);
                }
                // The last dimension has no following row to trigger a flush, so it is flushed
                // here.
                if (!CollectionUtils.isEmpty(assignPermDetail)) {
                    List<String> permItems = assignPermDetail.stream().sorted().collect(Collectors.toList());
                    result.put(dimType + '|' + lastDimId, permItems);
                }
                funcPermTreeUtil.putAllEntityInfoMap(allEntityInfoMap);
            }
        } catch (Exception e) {
            logger.warn("queryUserAssignDimPerm error", e);
        }
        return result;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        // The dimension tab is deleted only when the user confirms with Yes.
        if ("deldimtab_callback".equals(callBackId) && result.equals(MessageBoxResult.Yes)) {
            Tab tab = (Tab) this.getControl("dimtab");
            String currentTab = tab.getCurrentTab();
            // 删除维度
            delDimTab(tab, currentTab);

        } else if (callBackId.equals("continue_close")) {
            if (e.getResult() == MessageBoxResult.Yes) {
                release();
            }
        }
    }

    /**
     * The mutex and the editing-user mark are released only when the form was opened in EDIT
     * status. The form is closed in every case, even when no user is set.
     */
    private void release() {
        DynamicObject user = (DynamicObject) this.getModel().getValue("user");
        if (user != null) {
            Long userId = user.getLong("id");
            if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
                MutexHelper.release("bos_usergroup_user", "directassignmulti", String.valueOf(userId));
                UserHelper.delEditingPermUserId(Lists.newArrayList(String.valueOf(userId)));
            }
        }
        PermFormCommonUtil.closeClientForm(getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A callback without return data is ignored for every action id.
        if (returnData == null) {
            return;
        }

        if ("task_closeCallback".equals(actionId)) {
            // 处理任务回调
            handleTaskCallBack(e.getReturnData());
        } else if ("closeCallBack_addAuthScope".equals(actionId)) {
            // 添加授权范围
            handleAddAuthScopeCallBack(returnData);
        } else if ("closeCallBack_addDim".equals(actionId)) {
            // 添加维度
            handleAddDimCallBack(returnData);
        } else if ("perm_choosefieldpage".equals(actionId)) {
            // 选择字段权限
            handleAddFPCallBack(returnData, null);
        } else if ("CallBackId_bdPropKey".equals(actionId)) {
            // 添加基础数据规则
            handleAddBdDataRuleCallBack(returnData);
        } else if (Objects.equals("CLOSECALLBACK_ADDFPS_SENSITIVE", actionId)) {
            // 添加敏感字段方案
            handleAddFPCallBack(returnData, Boolean.TRUE);
        } else if (Objects.equals("CLOSECALLBACK_ADDFPS", actionId)) {
            // 添加非敏感字段方案
            handleAddFPCallBack(returnData, Boolean.FALSE);
        }
    }
}
