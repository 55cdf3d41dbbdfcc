/*
 * Builds the cloud, application, entity and permission-item resource tree used to assign function
 * permissions, and keeps its lookup data in the page cache. getAllFuncPermTreeData queries
 * entities with their app and cloud. It filters them by blacklists, disabled clouds and apps,
 * managed apps, user types and system-permission settings, and returns four-space-separated rows.
 * processData turns those rows into maps from parent node id to child node ids.
 * initFuncPermLeftTree and createCloudNodes use the maps for the top level, and commonAddNode uses
 * them to add children when a node expands. getRealSelectedNode and the getPermItemNodeInfo
 * helpers expand checked nodes back into ten-field item rows, and rebuildTree draws a whole tree
 * from such rows after a search.
 */
package kd.bos.permission.formplugin.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormConfig;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermGrayHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.Entity;
import kd.bos.product.ProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class FuncPermTreeUtil {

    private static final Log logger = LogFactory.getLog(FuncPermTreeUtil.class);

    /**
     * Shared page cache through which tree data, lookup maps and search state persist between
     * requests; every get/put helper below stores its map as a JSON string here.
     */
    protected IPageCache pageCache;

    /**
     * Compared with the FormShowParam_ShowForSpecialUser page-cache value; only this exact text
     * turns the managed-app filter off.
     */
    protected static final String VALUE_TRUE = "true";

    /**
     * Page-cache key for the map from entity number to comma-joined permission item ids.
     * getAllFuncPermTreeData writes it, and entity-level expansion and selection read it.
     */
    protected static final String PGCACHE_ENTITY_ASSIGNABLE_PERMITEM_MAP = "entityAssignablePermItemMap";

    public FuncPermTreeUtil(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * Returns one row per visible entity, with fields joined by four spaces: cloud seq, cloud
     * number, cloud id, app seq, app number, app id, entity number, entity name. Candidates come
     * from ordinary deployed apps, permission-table app bindings (including all-user apps) and
     * gray apps; they are sorted, then each is dropped if any filter below rejects it. As a side
     * effect it caches the assignable items per entity and two entity info maps. Exceptions are
     * logged and rethrown unchecked.
     */
    public List<String> getAllFuncPermTreeData(final Map<String, Object> allFunPermTreeParaMap) {
        // allFunPermTreeParaMap 参数：dimType、dimDiffHide、filterBySysCloudApp、fieldDrSpecialLeftTreeHide
        String dimType = (String) allFunPermTreeParaMap.get("dimType");
        String dimDiffHide = (String) allFunPermTreeParaMap.get("dimDiffHide");
        boolean filterBySysCloudApp = (Boolean) allFunPermTreeParaMap.get("filterBySysCloudApp");
        // A missing fieldDrSpecialLeftTreeHide counts as false; filterBySysCloudApp is unboxed
        // directly, so callers must supply it.
        boolean fieldDrSpecialLeftTreeHide = null == allFunPermTreeParaMap.get("fieldDrSpecialLeftTreeHide") ? false
            : (Boolean) allFunPermTreeParaMap.get("fieldDrSpecialLeftTreeHide");

        DataSet publishAppDataSet = null;
        DataSet allUserAppDataSet = null;
        DataSet appCloudDataSet = null;
        DataSet entDataSet = null;
        DataSet entDataSetForAllUserApp = null;
        DataSet appCloudDataSetForAllUserApp = null;
        try {
            // 实体编码-名称 Map
            Map<String, String> entityNumNameMap = getEntityNumNameMap();

            // Only the first element is used below, as the dimension for the form show-on-tree
            // lookup.
            String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);

            // 功能权限主界面要使用参数的应用编码。有可能是单个应用编码，有可能是多个应用编码
            String appNumForUser =
                (null != pageCache && !StringUtils.isEmpty(pageCache.get("FormShowParam_appNum"))) ? pageCache.get("FormShowParam_appNum") : null;
            // The same app-number condition is spliced into both the entity query and the
            // app-cloud query below.
            StringBuilder appNumFilter = appendAppNumFilter(appNumForUser);

            // 获取所有全体用户授权的应用
            final List<String> allUserAppIds = PermCommonUtil.getAllUserAppIds();
            // All-user app ids are collected so the first query's entities under them are skipped;
            // their entities come back later only through appendAllUserAppAuth.
            Set<String> allUserAppIdSet = null == allUserAppIds ? new HashSet<>(1) : new HashSet<>(allUserAppIds);
            allUserAppIdSet = null == allUserAppIdSet ? new HashSet<>(1) : allUserAppIdSet;

            // 不校验权限的全体用户应用
            Set<String> notCheckPermAllUserAppIds = new HashSet<>(allUserAppIdSet);
            Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();

            Map<String, List<String>> checkPermAllUserAppEntMap = PermCommonUtil.getCheckPermAllUserAppEntMap();
            checkPermAllUserAppEntMap = null == checkPermAllUserAppEntMap ? new HashMap<>(1) : checkPermAllUserAppEntMap;
            // What remains are all-user apps without a per-entity check list; they are later taken
            // out of the admin's managed apps.
            notCheckPermAllUserAppIds.removeAll(checkPermAllUserAppEntMap.keySet());

            StringBuilder querySql = new StringBuilder();
            // Joins each non-template, non-report-query entity without a master to its deployed,
            // non-all-user app, that app's master and its cloud. The cloud condition in WHERE also
            // removes rows whose app or cloud join found nothing, since a null id never satisfies
            // <>.
            querySql.append("SELECT ent.fid, ent.fnumber, app.fid appid, app.fnumber appnum, app.fseq appseq, ")
                .append(" app.fmasterid appmasterid, app2.fnumber appmasternum, ")
                .append(" cloud.fid cloudid, cloud.fnumber cloudnum, cloud.fseq cloudseq ")
                .append("FROM t_meta_entitydesign ent ")
                .append("LEFT JOIN t_meta_bizapp app ON (app.fid = ent.fbizappid AND app.falluserapp = '0' AND app.fdeploystatus = '2' ").append(appNumFilter).append(") ")
                .append("LEFT JOIN t_meta_bizapp app2 ON (app.fmasterid = app2.fid) ")
                .append("LEFT JOIN t_meta_bizcloud cloud ON (cloud.fid = app.fbizcloudid) ")
                .append("WHERE (ent.fmasterid is null OR ent.fmasterid = ' ') AND ent.fistemplate = '0' AND ent.fmodeltype <> 'ReportQueryListModel' ")
                .append("AND cloud.fid <> '2HGKCE94QELW' ");

            final Set<String> finalAllUserAppIdSet = allUserAppIdSet;
            // Rows are encoded as seven fields led by cloud seq and cloud id, so sorting the
            // strings later groups them by cloud and then by app.
            final Set<String> entitySet = DB.query(DBRoute.meta, querySql.toString(), null, rs ->{
                Set<String> result = new HashSet<>(20000);

                while (rs.next()) {
                    String cloudId1 = rs.getString("cloudid");

                    if (StringUtils.isEmpty(cloudId1)) {
                        continue;
                    }

                    // When the app has a master app, the entity is filed under the master's id and
                    // number; otherwise under its own app, and rows with neither are skipped.
                    String appId1 = rs.getString("appmasterid");
                    String appNum1 = rs.getString("appmasternum");
                    if (StringUtils.isEmpty(appId1)) {
                        appId1 = rs.getString("appId");
                        appNum1 = rs.getString("appnum");
                        if (StringUtils.isEmpty(appId1)) {
                            continue;
                        }
                    }

                    // AppHelper derives the sequence text from the cached app info for this number
                    // together with the row's fseq.
                    String appSeqStr = AppHelper.getAppSeqStr(allAppInfo,rs.getString("appseq"),appNum1);
                    // 去除全体授权应用下的实体
                    if (finalAllUserAppIdSet.contains(appId1)) {
                        continue;
                    }
                    String cloudSeq1 = rs.getString("cloudseq");
                    String cloudNum1 = rs.getString("cloudnum");
                    String entityNum1 = rs.getString("fnumber");
                    // 云序号 云id 云编码 应用序号 应用id 应用编码 实体编码
                    String info = String.join("    ", cloudSeq1, cloudId1, cloudNum1, appSeqStr, appId1, appNum1, entityNum1);
                    result.add(info);
                }

                return result;
            });

            // The builder is reused for every following query, so it is cleared before each.
            querySql.setLength(0);
            // 不控制权限的全体用户应用
            final List<String> checkPermAllUserAppIdList = PermCommonUtil.getCheckPermAllUserAppIdList();
            // Set difference: all-user apps that have no permission check list; their bindings are
            // left out of the next query.
            Sets.SetView<String> notCtrlPermAllUserAppIdSet = Sets.difference(allUserAppIdSet, new HashSet<>(checkPermAllUserAppIdList));

            // SQL中过滤掉不控制权限的全体用户应用
            querySql.append("SELECT fbizappid appid, fbizobjid entitynum FROM t_perm_bizobjapp ");
            querySql.append(" where fbizappid not in(").append(ListUtil.getSqlList(notCtrlPermAllUserAppIdSet)).append(')');

            // Entity-to-app bindings from the permission database, without the excluded all-user
            // apps.
            publishAppDataSet = DB.queryDataSet("publishAppDataSet", DBRoute.permission, querySql.toString());

            querySql.setLength(0);
            // Deployed apps without a master, with their cloud, narrowed by the same app-number
            // filter.
            querySql
                .append("SELECT app.fid appid, app.fnumber appnum, app.fseq appseq, cloud.fid cloudid, cloud.fnumber cloudnum, cloud.fseq cloudseq FROM t_meta_bizapp app ")
                .append("LEFT JOIN t_meta_bizcloud cloud ON app.fbizcloudid = cloud.fid ")
                .append("WHERE (app.fmasterid is null OR app.fmasterid = ' ') AND app.fdeploystatus = '2' ")
                .append("AND cloud.fid <> '2HGKCE94QELW' ").append(appNumFilter);
            appCloudDataSet = DB.queryDataSet("appCloudDataSet", DBRoute.meta, querySql.toString());
            // A copy is kept so a separate instance is available for the later join with all-user
            // bindings.
            appCloudDataSetForAllUserApp = appCloudDataSet.copy();

            querySql.setLength(0);
            querySql.append("SELECT ent.fnumber entNum ");
            querySql.append(" FROM t_meta_entitydesign ent ");
            querySql.append(" WHERE ent.fistemplate = '0' AND ent.fmodeltype <> 'ReportQueryListModel' ");

            // Numbers of all non-template, non-report-query entities; the copy serves the all-user
            // join below.
            entDataSet = DB.queryDataSet("entDataSet", DBRoute.meta, querySql.toString());
            entDataSetForAllUserApp = entDataSet.copy();

            // Join on app id attaches app and cloud columns to each binding, keeping only
            // entitynum from the left side.
            publishAppDataSet = publishAppDataSet.join(appCloudDataSet).on("appid", "appid")
                .select(new String[] {"entitynum"},
                    new String[] {"appid", "appnum", "appseq", "cloudid", "cloudnum", "cloudseq"})
                .finish();
            // Join on entity number keeps the binding columns and takes nothing from the entity
            // side, serving only to match bindings against existing entity designs.
            publishAppDataSet = publishAppDataSet.join(entDataSet).on("entitynum", "entNum")
                .select(new String[] {"entitynum", "appid", "appnum", "appseq", "cloudid", "cloudnum", "cloudseq"},
                    new String[] {})
                .finish();

            // Adds these rows in the same seven-field layout; the Set absorbs exact duplicates of
            // rows found by the first query.
            appendEntityInfo(entitySet, publishAppDataSet, allAppInfo);

            querySql.setLength(0);
            querySql.append("SELECT fappid appid, fentitynum entitynum FROM t_perm_alluserappent a ");
            // All-user app bindings, enriched by the same two joins as the bindings above.
            allUserAppDataSet = DB.queryDataSet("allUserAppDataSet", DBRoute.permission, querySql.toString());
            allUserAppDataSet = allUserAppDataSet.join(appCloudDataSetForAllUserApp).on("appid", "appid")
                .select(new String[] {"entitynum"},
                    new String[] {"appid", "appnum", "appseq", "cloudid", "cloudnum", "cloudseq"})
                .finish();
            allUserAppDataSet = allUserAppDataSet.join(entDataSetForAllUserApp).on("entitynum", "entNum")
                .select(new String[] {"entitynum", "appid", "appnum", "appseq", "cloudid", "cloudnum", "cloudseq"},
                    new String[] {})
                .finish();
            // Only bindings whose entity belongs to the bound app are added; see
            // appendAllUserAppAuth.
            appendAllUserAppAuth(allUserAppDataSet, entitySet, allAppInfo);

            // 加入灰度应用下的实体
            getGrayInfoNode(entitySet, entityNumNameMap);

            // 获取当前实体允许选中的权限项id
            querySql.setLength(0);
            // Distinct entity and permission-item pairs ordered by entity, then item number, so
            // each entity's id list below is in item-number order.
            querySql.append("SELECT distinct fp.fentitytypeid entitynum, fp.fpermitemid permitemid, pit.fnumber ")
                .append(" FROM t_perm_functionperm fp ").append("LEFT JOIN t_perm_permitem pit ON pit.fid = fp.fpermitemid ")
                .append("ORDER BY fp.fentitytypeid, pit.fnumber ");

            // The lists are mutable because the filter loop replaces or prunes them per entity,
            // and the pruned result is what gets cached.
            final Map<String, List<String>> entityPermItemMap = DB.query(DBRoute.permission, querySql.toString(), null, rs -> {
                Map<String, List<String>> result = new HashMap<>(2000);
                while (rs.next()) {
                    String entityNum = rs.getString("entitynum");
                    String permItemId = rs.getString("permitemid");
                    result.computeIfAbsent(entityNum, k -> new ArrayList<>(20)).add(permItemId);
                }
                return result;
            });

            // 按云、应用、实体排序
            List<String> permNodeDetail = entitySet.stream().sorted().collect(Collectors.toList());
            // 考虑字段、数据规则隐藏
            Map<String, Boolean> entForbidDataPermTreeMap = null;
            // Created only when field and data-rule trees hide entities; left null, no entity is
            // filtered by it.
            if (fieldDrSpecialLeftTreeHide) {
                entForbidDataPermTreeMap = new HashMap<>(8);
            }
            // 考虑 资源树是否显示表单
            Map<String, String> formShowOnTreeStatusMap = new HashMap<>(8);
            Map<String, Object> formShowOnTreeStatusParaMap = new HashMap<>(8);
            formShowOnTreeStatusParaMap.put("dimension", suitableDimType[0]);
            formShowOnTreeStatusParaMap.put("dimDiffHide", dimDiffHide);
            // Fills both maps in place; the loop hides an entity whose status is the text "false"
            // or whose forbid flag is true.
            PermCommonUtil.getFormShowOnTreeStatusMap(formShowOnTreeStatusParaMap, formShowOnTreeStatusMap,
                entForbidDataPermTreeMap);

            // 考虑运行模式黑名单
            final String appIdBlackList = StringUtils.isEmpty(RunModeServiceHelper.getAppIdFromBlacklist()) ? "" : RunModeServiceHelper.getAppIdFromBlacklist();
            // The product settings service supplies the standard-edition form and app blacklists;
            // null or empty lists become empty sets.
            ProductSettingService service = ServiceFactory.getService(ProductSettingService.class);
            // 运行模式黑名单 Map 应用Id - 实体编码集合
            final Map<String, Set<String>> appEntMapRunModeBlackList = PermCommonUtil.getRunModeBlackList_AppEntMap();
            // 标准版黑名单
            final List<String> formBlackList_ = service.getFormBlackList();
            final Set<String> formNumsFromStdBlackSet =
                (null == formBlackList_ || formBlackList_.isEmpty()) ? new HashSet<>(0) : new HashSet<>(formBlackList_);
            // 标准版应用黑名单
            final List<String> appIdBlackList_ = service.getAppIdBlackList();
            final Set<String> appIdsInBlackSet =
                (null == appIdBlackList_ || appIdBlackList_.isEmpty()) ? new HashSet<>(0) : new HashSet<>(appIdBlackList_);

            // Decides below whether system-cloud apps are hidden, or filtered by the admin's own
            // system permissions.
            boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();

            // 考虑系统控制
            List<String> sysCloudAppList = AdminSchemeHelper.queryAllSysApp(false, false);
            // 系统云所属的应用Ids，用来判断某些条件下是否要去掉
            final Set<String> sysCloudApp = (null == sysCloudAppList) ? new HashSet<>(0) : new HashSet<>(sysCloudAppList);

            // 考虑管理员管辖的应用
            Long curUserId = RequestContext.get().getCurrUserId();
            Map<String, Object> paraMap = new HashMap<>(8);
            paraMap.put("sysCloudApp", sysCloudApp);
            // Apps this admin manages; paraMap hands the system-cloud app set to that lookup.
            final List<String> adminChargeAppList = PermissionServiceHelper.getAdminChargeApps(curUserId, paraMap);
            final Set<String> adminChargeApps = (null == adminChargeAppList) ? new HashSet<>(0) : new HashSet<>(adminChargeAppList);
            // 在管辖应用中去除不校验权限的全体用户应用
            if (notCheckPermAllUserAppIds != null && !notCheckPermAllUserAppIds.isEmpty()) {
                adminChargeApps.removeAll(notCheckPermAllUserAppIds);
            }

            // 特殊用户不按管辖应用过滤
            boolean showForSpecial = false;
            String showForSpecialUser = (null != pageCache && !StringUtils.isEmpty(pageCache.get("FormShowParam_ShowForSpecialUser"))) ? pageCache.get("FormShowParam_ShowForSpecialUser") : null;
            // Any value other than "true", or none at all, keeps the managed-app filter on.
            if (VALUE_TRUE.equals(showForSpecialUser)) {
                showForSpecial = true;
            }

            // 管理员的系统权限：应用-实体、实体-权限项
            Map<String, Object> adminSysPermTwoMap = AdminPermCache.getAdminSysPermTwoMap(curUserId);
            Map<String, Set<String>> adminSysAppEntSetMap = null;
            Map<String, Set<String>> adminSysEntPermItemSetMap = null;
            // Both maps stay null when no system permissions are cached for this admin, which
            // turns off the per-admin system filter below.
            if (adminSysPermTwoMap != null) {
                adminSysAppEntSetMap = (Map<String, Set<String>>) adminSysPermTwoMap.get("adminSysAppEntSetMap");
                adminSysEntPermItemSetMap =
                    (Map<String, Set<String>>) adminSysPermTwoMap.get("adminSysEntPermItemSetMap");
            }

            // Implementation-config blacklists: entityBlack maps app id to hidden entity numbers;
            // permissionBlack maps app id to entity number to hidden permission item ids.
            Map<String, Object> blackMap = PermCommonUtil.getImpleConfigBlack();
            Map<String, Set<String>> entityBlackMap = (Map<String, Set<String>>) blackMap.get("entityBlack");
            Map<String, Map<String, List<String>>> appEnNumPermBlackMap =
                (Map<String, Map<String, List<String>>>) blackMap.get("permissionBlack");

            // Null results become empty sets so the contains checks in the loop never meet null.
            Set<String> disabledCloudIds = ManageServiceHelper.getDisabledCloudIds();
            if (disabledCloudIds == null) {
                disabledCloudIds = new HashSet<>(16);
            }
            Set<String> disabledAppIds = ManageServiceHelper.getDisabledAppIds();
            if (disabledAppIds == null) {
                disabledAppIds = new HashSet<>(16);
            }

            // 云、应用、实体这些业务信息
            List<String> dataBeanInfos = new ArrayList<>(permNodeDetail.size());

            // Both maps start from what is already cached for this page and are merged with this
            // run's entities before being stored again.
            Map<String, String> allPermNodeInfoMap = getAllPermNodeInfoMap();
            Map<String, String> allEntityInfoMap = getAllEntityInfoMap();

            // Apps whose user type matches the page app or the user being assigned; an empty
            // result hides every entity.
            Set<String> matchUserTypeAppIds = getMatchUserTypeAppIds();

            for (String permNode : permNodeDetail) {

                // Splitting on four spaces undoes the encoding used by all three sources; rows
                // with fewer than seven fields are skipped.
                String[] arr = permNode.split("    ");

                if (arr.length < 7) {
                    continue;
                }

                // 0 云序号  1 云id  2 云编码  3 应用序号  4 应用id  5 应用编码  6 实体编码
                String cloudSeq = arr[0];
                String cloudId = arr[1];
                String cloudNum = arr[2];
                String appId = arr[4];
                String appNum = arr[5];
                // The app sequence is recomputed for each row, gray rows included.
                String appSeq = AppHelper.getAppSeqStr(allAppInfo,arr[3], appNum);
                String entityNum = arr[6];

                // 各字段是否存在空值，有可能是源表脏数据导致
                String entityName = entityNumNameMap.get(entityNum);
                if (StringUtils.isEmpty(appId) || StringUtils.isEmpty(entityNum)) {
                    continue;
                }

                // 排除管理员组实体
                if (Objects.equals("perm_admingroup", entityNum)
                    || Objects.equals("perm_useradmingroup", entityNum)) {
                    continue;
                }

                // 只保留匹配用户类型的应用
                if (matchUserTypeAppIds != null && !matchUserTypeAppIds.contains(appId)) {
                    continue;
                }

                // Re-encodes in output order. Example: "1    C1    fi    5    A1    gl    E1" with
                // name "Voucher" becomes "1    fi    C1    5    gl    A1    E1    Voucher".
                String permInfo = String.join("    ", cloudSeq, cloudNum, cloudId, appSeq, appNum, appId, entityNum, entityName);
                // Stored before the remaining filters, so this map also holds entities the tree
                // hides; item rows for those entities can still be built later.
                allEntityInfoMap.put(appId + '|' + entityNum, permInfo);

                if (null != entForbidDataPermTreeMap && null != entForbidDataPermTreeMap.get(entityNum) && entForbidDataPermTreeMap.get(entityNum)) {
                    // 资源树过滤掉字段和数据规则权限资源树里面 该实体设置了不能使用数据规则 || 字段权限
                    continue;
                }

                // 过滤禁用的云和应用
                if (disabledCloudIds.contains(cloudId)
                    || disabledAppIds.contains(appId)) {
                    continue;
                }
                // 过滤运行模式黑名单
                if (appIdBlackList.contains(appId)) {
                    continue;
                }
                // 过滤标准版黑名单
                if (appIdsInBlackSet.contains(appId)) {
                    continue;
                }

                // 去除运行模式黑名单中的实体
                Set<String> entityNums_RunModeblackList = appEntMapRunModeBlackList.get(appId);
                if (null != entityNums_RunModeblackList && entityNums_RunModeblackList.contains(entityNum)) {
                    continue;
                }
                if (formNumsFromStdBlackSet.contains(entityNum)) {
                    continue;
                }
                // 非特殊用户只显示管辖的应用
                if (!showForSpecial && !adminChargeApps.contains(appId)) {
                    continue;
                }

                if ("false".equals(formShowOnTreeStatusMap.get(entityNum))) {
                    continue;
                }

                List<String> entityPermItem = entityPermItemMap.get(entityNum);

                // Entities with no function permission item at all are never shown.
                if (CollectionUtils.isEmpty(entityPermItem)) {
                    // 实体无权限项则不显示
                    continue;
                }

                // 未启用系统权限时过滤系统云应用
                if (filterBySysCloudApp && !enableSysAuthority && sysCloudApp.contains(appId)) {
                    continue;
                }

                // 启用系统权限时，按管理员的系统权限筛选
                if (enableSysAuthority && sysCloudApp.contains(appId)) {
                    if (null != adminSysAppEntSetMap && !adminSysAppEntSetMap.isEmpty()) {
                        Set<String> adminSysEntSet = adminSysAppEntSetMap.get(appId);
                        if (null == adminSysEntSet || !adminSysEntSet.contains(entityNum)) {
                            continue;
                        }
                    }
                    if (null != adminSysEntPermItemSetMap && !adminSysEntPermItemSetMap.isEmpty()) {
                        Set<String> adminSysPermItemSet = adminSysEntPermItemSetMap.get(entityNum);
                        if (CollectionUtils.isEmpty(adminSysPermItemSet)) {
                            // Removing the entry also keeps the entity out of the cached
                            // assignable-item map.
                            entityPermItemMap.remove(entityNum);
                            continue;
                        }
                        entityPermItemMap.put(entityNum, new ArrayList<>(adminSysPermItemSet));
                    }
                }

                // 个性化中实体黑名单,则去除所有权限项
                if (null != entityBlackMap && !entityBlackMap.isEmpty() && StringUtils.isNotEmpty(entityNum)) {
                    Set<String> entityNums = entityBlackMap.get(appId);
                    if (null != entityNums && !entityNums.isEmpty() && entityNums.contains(entityNum)) {
                        entityPermItemMap.remove(entityNum);
                        continue;
                    }
                }
                // 个性化中单据实体级黑名单，则去除相应的权限项
                if (null != appEnNumPermBlackMap && !appEnNumPermBlackMap.isEmpty()) {
                    // Item-level blacklist: the hidden ids are removed in place from the entity's
                    // list, so the pruned list is what gets cached as assignable.
                    Map<String, List<String>> entityNumPerms = appEnNumPermBlackMap.get(appId);
                    List<String> permissions = CollectionUtils.isEmpty(entityNumPerms) ? null : entityNumPerms.get(entityNum);
                    if (null != permissions && !permissions.isEmpty()) {
                        // 把不可见实体权限的从权限项里面移除
                        entityPermItemMap.get(entityNum).removeAll(permissions);
                        if (entityPermItemMap.get(entityNum).isEmpty()) {
                            // With every perm item hidden, the entity is not shown.
                            continue;
                        }
                    }
                }

                // 用于管理权限选择状态
                allPermNodeInfoMap.put((appId + '|' + entityNum), permInfo);

                dataBeanInfos.add(permInfo);
            }

            // Flattens each entity's item ids into one comma-joined string, e.g. [p1, p2] becomes
            // "p1,p2", the form split again by getAllFuncPermTreeEntityPermItemNodeInfo. Entities
            // dropped by other filters keep their entries.
            Map<String, String> entityPermItemFinalMap = new HashMap<>(entityPermItemMap.size());
            for (Map.Entry<String, List<String>> entry : entityPermItemMap.entrySet()) {
                String key = entry.getKey();
                String permItems = String.join(",", entry.getValue());
                entityPermItemFinalMap.put(key, permItems);
            }

            // Without a page cache the rows are still returned, but none of the maps are stored.
            if (null != pageCache) {
                putEntityAssignablePermItemMap(entityPermItemFinalMap);
                putAllPermNodeInfoMap(allPermNodeInfoMap);
                putAllEntityInfoMap(allEntityInfoMap);
            }

            return dataBeanInfos;
        } catch (Exception e) {
            logger.warn("FuncPermTreeUtil.getAllFuncPermTreeData error", e);
            throw new RuntimeException(e);
        } finally {
            // All six DataSets, originals and copies, are closed whether the method returns or
            // throws.
            PermCommonUtil.closeDataSet(new DataSet[] {publishAppDataSet, allUserAppDataSet, entDataSet, appCloudDataSet, entDataSetForAllUserApp, appCloudDataSetForAllUserApp});
        }
    }

    /**
     * Adds all-user app bindings to entitySet in the seven-field layout, but only when FormHelper
     * reports the bound app as the entity's own app. Bindings of an entity whose owning app is
     * unknown or different are skipped. The app sequence comes from the app metadata by number,
     * falling back to the row and then to "0".
     */
    private static void appendAllUserAppAuth(DataSet allUserAppDataSet, Set<String> entitySet, Map<String, AppInfo> allAppInfo) {
        // 待设置的全体用户实体集合
        Set<String> checkPermAllUserEntNumSet = PermCommonUtil.getCheckPermAllUserEntNumSet();
        // 实体编码 - 所属应用id
        Map<String, String> appIdByFormNum = FormHelper.getAppIdByFormNum(new ArrayList<>(checkPermAllUserEntNumSet));

        while (allUserAppDataSet.hasNext()) {
            Row next = allUserAppDataSet.next();
            String entityNum = next.getString("entitynum");
            String oriAppId = appIdByFormNum.get(entityNum);
            if (StringUtils.isEmpty(oriAppId)) {
                continue;
            }

            String appNum = next.getString("appnum");
            String appSeq = "0";
            AppInfo appInfo = allAppInfo.get(appNum);
            if (appInfo != null) {
                Short seq = appInfo.getSeq();
                if (seq != null) {
                    appSeq = seq.toString();
                }
            } else {
                appSeq = next.getString("appseq");
            }
            // Example: metadata seq 3 gives "3"; no metadata and an empty fseq gives "0".
            if (StringUtils.isEmpty(appSeq)) {
                appSeq = "0";
            }

            String appId = next.getString("appid");
            // A binding to an app other than the entity's owning app is skipped, so no row is
            // added for it.
            if (!Objects.equals(oriAppId, appId)) {
                continue;
            }

            String cloudSeq = next.getString("cloudseq");
            String cloudNum = next.getString("cloudnum");
            String cloudId = next.getString("cloudid");
            // Rows without a cloud id are skipped, as the filter loop needs one.
            if (StringUtils.isEmpty(cloudId)) {
                continue;
            }

            String info = String.join("    ", cloudSeq, cloudId, cloudNum, appSeq, appId, appNum, entityNum);
            entitySet.add(info);
        }
    }

    /**
     * 按应用编码拼接过滤条件
     *
     * @param appNum 应用编码，多个以逗号分隔
     */
    private StringBuilder appendAppNumFilter(String appNum) {
        // With no parameter an empty builder is returned, so every app passes.
        StringBuilder sb = new StringBuilder();

        if (StringUtils.isEmpty(appNum)) {
            return sb;
        }

        // Example: "a,b'c" yields " and app.fnumber in('a','b''c') "; quotes are doubled and empty
        // entries skipped.
        if (appNum.contains(",")) {
            String[] appNumArr = appNum.split(",");
            sb.append(" and app.fnumber in(");
            for (int i = 0; i < appNumArr.length; i++) {
                if (StringUtils.isEmpty(appNumArr[i])) {
                    continue;
                }
                sb.append('\'').append(appNumArr[i].trim().replace("'", "''")).append('\'');
                if (i != appNumArr.length - 1) {
                    sb.append(',');
                }
            }
            sb.append(") ");
        } else if (!"BASE".equals(appNum) && !"SCP".equals(appNum)) {
            sb.append(" and app.fnumber = '").append(appNum.replace("'", "''")).append("' ");
        }
        return sb;
    }

    /**
     * 按用户类型拼接应用过滤条件
     *
     * @param appNum 应用编码
     */
    private StringBuilder appendUserTypeFilter(String appNum, StringBuilder sb) {
        // 待匹配的用户类型
        Set<String> finalUserTypeSet = new HashSet<>(8);

        // BASE gives "1,5", SCP gives "3", and any other number gives no app-based type.
        String userTypes = getUserTypesByAppNum(appNum);
        if (userTypes != null && StringUtils.isNotEmpty(userTypes)) {
            String[] split = userTypes.split(",");
            if (null != split && split.length > 0) {
                // 移除所有空 ''
                finalUserTypeSet.addAll(Arrays.stream(split).filter(x -> StringUtils.isNotEmpty(x)).collect(Collectors.toSet()));
            }
        }

        // 待授权用户的用户类型
        String userIdStr = pageCache.get("paramUserId");
        // The user being assigned permissions comes from paramUserId; without one, only the app's
        // types apply.
        if (StringUtils.isNotEmpty(userIdStr)) {
            // A non-numeric id throws NumberFormatException here.
            Long userIdL = Long.valueOf(userIdStr);

            // usertype is read as a comma list; e.g. "1,3" adds types 1 and 3.
            DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(userIdL, "bos_user",
                "usertype, usertypes");
            if (user != null) {
                String toBeAssignUser_Types = user.getString("usertype");
                if (StringUtils.isNotEmpty(toBeAssignUser_Types)) {
                    finalUserTypeSet.addAll(Arrays.stream(toBeAssignUser_Types.split(",")).filter(x -> StringUtils.isNotEmpty(x)).collect(Collectors.toSet()));
                }

                // UserHelper's type map can add further types for the same user.
                Map<Long, Set<String>> userTypeMap = UserHelper.getUserTypeMap(Sets.newHashSet(userIdL));
                if (null != userTypeMap && !userTypeMap.isEmpty()) {
                    Set<String> userType = userTypeMap.get(userIdL);
                    if (null != userType && !userType.isEmpty()) {
                        finalUserTypeSet.addAll(userType);
                    }
                }
            }
        }

        // No types at all leaves sb unchanged, so every deployed app matches.
        if (null == finalUserTypeSet || finalUserTypeSet.isEmpty()) {
            return sb;
        }

        int index = 0;
        // The per-type groups are joined with OR inside one parenthesised AND clause.
        sb.append(" AND (");
        for (String userType : finalUserTypeSet) {
            if (index != 0) {
                sb.append(" OR ");
            }
            String escapedUserType = userType.replace("'", "''");
            // Each type matches fusertype exactly or as first, last or middle element of a comma
            // list; e.g. type 3 matches "3", "3,5", "1,3" and "1,3,5", but not "13".
            sb.append(" app.fusertype = '").append(escapedUserType).append("' ").append(" OR app.fusertype like '").append(escapedUserType)
                .append(",%' ").append(" OR app.fusertype like '%,").append(escapedUserType).append("' ")
                .append(" OR app.fusertype like '%,").append(escapedUserType).append(",%' ");
            index++;
        }
        sb.append(')');

        return sb;
    }

    /**
     * Maps the page app number to a comma list of user types: BASE to "1,5", SCP to "3", anything
     * else, null included, to null.
     */
    public static String getUserTypesByAppNum(String pAppNum) {
        String userTypes2 = "1,5";
        String userTypes3 = "3";

        String apps1 = "BASE";
        String apps2 = "SCP";

        if (apps1.equals(pAppNum)) {
            return userTypes2;
        }
        if (apps2.equals(pAppNum)) {
            return userTypes3;
        }
        return null;
    }

    /**
     * 将待授权用户灰度应用下的实体加入实体集合
     */
    private void getGrayInfoNode(Set<String> entitySet, Map<String, String> entityNumNameMap) {
        // The user comes from paramUserId in the page cache; GrayStrategy returns that user's gray
        // app numbers mapped to their app groups.
        final String assignPermUserId = pageCache.get("paramUserId");
        final String accountId = RequestContext.get().getAccountId();

        Map<String, String> appNumAndGroupMap = GrayStrategy.getUserAppGroup(assignPermUserId, accountId);

        // No gray apps leaves entitySet unchanged.
        if (CollectionUtils.isEmpty(appNumAndGroupMap)) {
            logger.debug(assignPermUserId + " : Empty (appNumAndGroupMap)");
            return;
        }

        String sql = "SELECT fid, fseq, fnumber FROM t_meta_bizcloud ";
        // Maps cloud id to its first three row fields, so gray rows share the leading layout of
        // the other sources.
        Map<String, String> cloudInfoMap = DB.query(DBRoute.meta, sql, rs -> {
            Map<String, String> cloudInfo1 = new HashMap<>(16);

            while (rs.next()) {
                String cloudId = rs.getString("fid");
                String seq = rs.getString("fseq");
                String number = rs.getString("fnumber");
                // The cloud part is stored as seq, id, number, in that order.
                cloudInfo1.put(cloudId, String.join("    ", seq, cloudId, number));
            }

            return cloudInfo1;
        });

        Set<String> userGrayAppNums = appNumAndGroupMap.keySet();
        Set<String> appGroups = new HashSet<>(8);

        List<AppInfo> loadGrayAppInfoList = PermGrayHelper.loadGrayAppInfoList();

        appGroups.addAll(appNumAndGroupMap.values());
        // Each distinct group is loaded once. Its form configs are kept only for apps in the
        // user's gray set that have gray app info and a known cloud.
        for (String appGroup : appGroups) {
            List<FormConfig> formConfigs = PermGrayHelper.loadGrayFormConfigList(appGroup);
            for (FormConfig fc : formConfigs) {
                String tempAppNum = fc.getBizAppNumber();
                String entityNum = fc.getEntityTypeId();

                if (!StringUtils.isEmpty(tempAppNum) && userGrayAppNums.contains(tempAppNum)) {
                    AppInfo appInfo = PermGrayHelper.findGrayAppInfoByNum(tempAppNum, loadGrayAppInfoList);

                    if (appInfo == null) {
                        continue;
                    }
                    String appCloudId = appInfo.getCloudId();
                    String cloudInfo = cloudInfoMap.get(appCloudId);
                    if (StringUtils.isEmpty(cloudInfo)) {
                        continue;
                    }

                    String appId = appInfo.getId();
                    String appNum = appInfo.getNumber();
                    String appSeq = String.valueOf(appInfo.getSeq());

                    String entityName = entityNumNameMap.get(entityNum);
                    // Eight fields: cloud seq, id, number, app seq, app id, app number, entity
                    // number, entity name. An unknown entity name is written by String.join as
                    // "null".
                    String permInfo =
                        String.join("    ", cloudInfo, appSeq, appId, appNum, entityNum, entityName);

                    entitySet.add(permInfo);
                }
            }
        }
    }

    /**
     * Copies joined binding rows into entitySet in the seven-field layout, skipping rows without a
     * cloud or app id. The app sequence comes from the app metadata by number, else from the row,
     * else "0".
     */
    private void appendEntityInfo(Set<String> entitySet, DataSet dataSet, Map<String, AppInfo> allAppInfo) {
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            String cloudId = next.getString("cloudid");

            if(StringUtils.isEmpty(cloudId)){
                continue;
            }

            String appNum = next.getString("appnum");
            AppInfo appInfo = allAppInfo.get(appNum);
            String appSeq = "0";
            if(appInfo!=null){
                Short seq = appInfo.getSeq();
                if(seq != null){
                    appSeq = seq.toString();
                }
            }else{
                appSeq = next.getString("appseq");
            }
            if(StringUtils.isEmpty(appSeq)){
                appSeq = "0";
            }

            String cloudSeq = next.getString("cloudseq");
            String cloudNum = next.getString("cloudnum");
            String appId = next.getString("appid");
            if (StringUtils.isEmpty(appId)) {
                continue;
            }
            String entityNum = next.getString("entitynum");

            String info = String.join("    ", cloudSeq, cloudId, cloudNum, appSeq, appId, appNum, entityNum);
            entitySet.add(info);
        }
    }



    // 初始化资源树左边
    public void initFuncPermLeftTree(TreeView tv, String dimType, boolean showNum) {
        // Three outcomes, checked in order. A cached search result rebuilds the tree from search
        // rows. A cached root node under this tree's key is restored as is. Otherwise the data is
        // computed once, and both dataResource and the root node are cached for later calls.
        String treeViewKey = tv.getKey();

        String searchMode = pageCache.getBigObject("allFuncPermTreeSearchMode");
        if (StringUtils.isNotEmpty(searchMode)) {
            /*
             * 搜索后，全量树重新生成
             */
            List<String> searchInfos = SerializationUtils.fromJsonStringToList(searchMode, String.class);
            rebuildTree(treeViewKey, tv, searchInfos, true, showNum);

            return;
        }

        tv.deleteAllNodes();
        String rootNodeStr = pageCache.getBigObject(treeViewKey);

        if (StringUtils.isNotEmpty(rootNodeStr)) {
            // The restored root keeps whatever children it was cached with.
            TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeStr, TreeNode.class);
            tv.addNode(rootNode);
            return;
        }

        // fieldDrSpecialLeftTreeHide is left out, so it counts as false.
        Map<String, Object> allFunPermTreeParaMap = new HashMap<>();
        allFunPermTreeParaMap.put("dimType", dimType);
        allFunPermTreeParaMap.put("dimDiffHide", "1");
        allFunPermTreeParaMap.put("filterBySysCloudApp", true);

        // dataBeanInfos = 0 云序号  1 云编码  2 云id  3 应用序号  4 应用编码  5 应用id  6 实体编码  7 实体名称
        List<String> dataBeanInfos = getAllFuncPermTreeData(allFunPermTreeParaMap);

        Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);

        // allFuncPermTree is true, so dataResource gets no entity-to-item level.
        processData(true, dataResource, dataBeanInfos);

        // Cached under the dimension type as key, not the tree key.
        pageCache.putBigObject(dimType, SerializationUtils.toJsonString(dataResource));

        TreeNode rootNode = ConstantsHelper.getTreeRootNode(true, ConstantsHelper.getFuncPerm());
        rootNode.setIsOpened(true);
        tv.addNode(rootNode);
        // Only cloud nodes are added now; apps, entities and items are added by commonAddNode as
        // nodes expand.
        createCloudNodes(rootNode, dataResource, showNum);

        // The root is serialized after the clouds are attached, so a later restore shows them.
        pageCache.putBigObject(treeViewKey, SerializationUtils.toJsonString(rootNode));
    }

    public void rebuildTree(String treeView, TreeView tv, List<String> searchInfos, boolean funcPermTree, boolean showNum) {
        TreeNode rootNode;
        // Root text depends on the tree key; any other key returns before the tree is touched.
        switch (treeView) {
            case "tree_allfunctionperm": {
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getFuncPerm());
                rootNode.setIsOpened(true);
                break;
            }
            case "tree_datarule": {
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAssignObj());
                rootNode.setIsOpened(true);
                break;
            }
            case "tree_funcperm":
            case "tree_disfunperm":
            case "tree_fieldperm":
            case "tree_dataperm": {
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                rootNode.setIsOpened(true);
                break;
            }
            default:
                return;
        }

        tv.deleteAllNodes();
        tv.addNode(rootNode);

        // Name lookups come from page-cache maps, loaded and cached on first use.
        Map<String, String> cloudNameMap = getCloudNameMap();
        Map<String, String> cloudNumberMap = getCloudNumberMap();
        Map<String, String> appNameMap = getAppNameMap();
        Map<String, String> entityNumNameMap = getEntityNumNameMap();
        Map<String, String> permItemIdNameMap = getPermItemIdNameMap();

        /*
         * 0 云序号  1 云编码  2 云id  3 应用序号  4 应用编码  5 应用id  6 实体编码  7 实体名称  8 权限项编码  9 权限项id
         */
        if (!CollectionUtils.isEmpty(searchInfos)) {
            // Consecutive rows with the same cloud, app and entity reuse the nodes built for the
            // first of them.
            String lastKey = "";
            String lastEntityNode = "";
            TreeNode cloudNode = null;
            TreeNode appNode = null;
            TreeNode entityNode = null;
            String entityNodeId = "";

            for (String searchInfo : searchInfos) {
                String[] arr = searchInfo.split("    ");

                // Ten-field layout as built by getAllFuncPermTreeEntityPermItemNodeInfo: cloud id
                // at 2, app number at 4, app id at 5, entity at 6, item number at 8, item id at 9.
                String cloudId = arr[2];

                // Rows of this cloud id are never drawn.
                if ("2HGKCE94QELW".equals(cloudId)) {
                    continue;
                }

                String appId = arr[5];
                String entityNum = arr[6];

                if (!lastKey.equals((cloudId + '_' + appId + '_' + entityNum))) {
                    lastKey = cloudId + '_' + appId + '_' + entityNum;

                    // 见到新的云构建节点
                    String cloudNodeId = "cloud#" + cloudId;
                    // An existing node with this id is reused, so a cloud or app met again after
                    // other rows is not duplicated.
                    cloudNode = rootNode.getTreeNode(cloudNodeId);
                    if (cloudNode == null) {
                        String cloudName = cloudNameMap.get(cloudId);
                        String cloudNumber = cloudNumberMap.get(cloudId);
                        // A missing name falls back to the number; the number is appended only
                        // when a real name exists.
                        if (StringUtils.isEmpty(cloudName)) {
                            cloudName = cloudNumber;
                        } else if (showNum) {
                            cloudName += '(' + cloudNumber + ')';
                        }
                        cloudNode = new TreeNode("-1", cloudNodeId, cloudName);
                        cloudNode.setIsOpened(true);
                        rootNode.addChild(cloudNode);
                    }

                    // 见到新的应用构建节点
                    String appNodeId = "app#" + appId;
                    appNode = cloudNode.getTreeNode(appNodeId);
                    if (appNode == null) {
                        String appName = appNameMap.get(appId);
                        if (StringUtils.isEmpty(appName)) {
                            appName = appId;
                        }
                        // arr[4] 应用编码
                        if (showNum) {
                            // A missing app number shows as NotFound.
                            String appNumber = StringUtils.isEmpty(arr[4]) ? "NotFound" : arr[4];
                            appName += '(' + appNumber + ')';
                        }

                        appNode = new TreeNode(cloudNodeId, appNodeId, appName);
                        appNode.setIsOpened(true);
                        cloudNode.addChild(appNode);
                    }

                    // 见到新的实体构建节点，要和应用进行绑定，防止出现相同实体在不同应用下的情况
                    entityNodeId = "entity#" + entityNum + '@' + appId;
                    // Equality here means only the cloud changed while app and entity repeated; in
                    // the function permission tree such a row adds no item.
                    if ((!lastEntityNode.equals("")) && lastEntityNode.equals(entityNodeId)) {
                        if (funcPermTree) {
                            continue;
                        }
                    }
                    lastEntityNode = entityNodeId;

                    entityNode = appNode.getTreeNode(entityNodeId);
                    if (entityNode == null) {

                        String entityName = entityNumNameMap.get(entityNum);

                        // Unknown entity: its number becomes the label and, with showNum,
                        // "NotFound" is bracketed, e.g. "E1(NotFound)".
                        if (StringUtils.isEmpty(entityName)) {
                            entityName = entityNum;
                            entityNum = "NotFound";
                        }

                        if (showNum) {
                            entityName += '(' + entityNum + ')';
                        }

                        entityNode = new TreeNode(appNodeId, entityNodeId, entityName);
                        appNode.addChild(entityNode);
                    }
                }

                // Items attach to the entity node of the latest key change; rows shorter than ten
                // fields are logged and skipped.
                if (funcPermTree) {
                    // 见到新的权限项构建节点
                    if (arr.length < 10) {
                        logger.debug("arr[]:" + Arrays.toString(arr));
                        continue;
                    }

                    String permItemId = arr[9];
                    // Item node id format permitem#<item id>@<entity number>|<app id>, the same
                    // format commonAddNode and processData build.
                    String permItemNodeId = "permitem#" + permItemId + '@' + arr[6] + '|' + appId;
                    String permItemName = permItemIdNameMap.get(permItemId);
                    String permItemNumber = arr[8];
                    if (StringUtils.isEmpty(permItemName)) {
                        permItemName = permItemNumber;
                    } else if (showNum) {
                        permItemName += '(' + permItemNumber + ')';
                    }

                    TreeNode permItemNode = new TreeNode(entityNodeId, permItemNodeId, permItemName);
                    entityNode.addChild(permItemNode);
                }
            }
        }
    }

    public void createCloudNodes(TreeNode rootNode, Map<String, Map<String, List<String>>> dataResource, boolean showNum) {
        // An empty dataResource leaves the root without children; otherwise the cloud node ids
        // stored by processData under root# and -1 are read.
        if (!CollectionUtils.isEmpty(dataResource)) {
            // 获取云名称、编码
            Map<String, String> cloudNameMap = getCloudNameMap();
            Map<String, String> cloudNumberMap = getCloudNumberMap();

            List<String> cloudInfos = dataResource.get("root#").get("-1");
            for (String cloudInfo : cloudInfos) {
                // Node ids look like cloud#<id>; the id is the text after the last '#'.
                int index = cloudInfo.lastIndexOf('#');
                String cloudId = cloudInfo.substring(index + 1);

                if ("2HGKCE94QELW".equals(cloudId)) {
                    continue;
                }

                String cloudName = cloudNameMap.get(cloudId);
                String cloudNumber = cloudNumberMap.get(cloudId);
                if (StringUtils.isEmpty(cloudName)) {
                    cloudName = cloudNumber;
                } else if (showNum) {
                    cloudName += '(' + cloudNumber + ')';
                }

                // The node id is the full cloud#<id> string, which commonAddNode uses to look up
                // apps under cloud#.
                TreeNode cloudNode = new TreeNode("-1", cloudInfo, cloudName, true);
                rootNode.addChild(cloudNode);
            }
        }
    }

    public void commonAddNode(TreeView tv, String nodeId, Map<String, Map<String, List<String>>> dataResource, boolean showNum) {
        // Children take on the expanded node's checked state: they are checkable, and then
        // checked, only when that node is checked.
        List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
        List<TreeNode> nodes = null;
        boolean checkFlag = checkedNodeIds.contains(nodeId);
        // The prefix of nodeId picks the level: cloud adds apps, app adds entities, entity adds
        // permission items.
        if (nodeId.startsWith("cloud#")) {
            // 应用id - 应用编码
            Map<String, String> appNumberMap = getAppNumberMap();
            // 根据应用编码
            Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();

            // App node ids that processData filed under this cloud.
            List<String> appInfos = dataResource.get("cloud#").get(nodeId);
            nodes = new ArrayList<>(appInfos.size());
            for (String appInfo : appInfos) {
                int index = appInfo.lastIndexOf('#');

                // appInfo 格式为：app#应用id
                String appId = appInfo.substring(index + 1);

                // This app id is never shown.
                if ("2HGKTA7HH43C".equals(appId)) {
                    continue;
                }

                String appName = "";
                String orgnlAppNum = appNumberMap.get(appId);
                // App id maps to its number and the number to cached AppInfo; without AppInfo the
                // id is the label.
                AppInfo tempAppInfo = allAppInfo.get(orgnlAppNum);

                if (tempAppInfo != null) {
                    appName = tempAppInfo.getName().getLocaleValue();
                    String appNumber = tempAppInfo.getNumber();
                    if (StringUtils.isEmpty(appName)) {
                        appName = appNumber;
                    } else if (showNum) {
                        appName += '(' + appNumber + ')';
                    }
                } else {
                    appName = appId;
                }

                TreeNode appNode = new TreeNode(nodeId, appInfo, appName, true);
                appNode.setCheckable(checkFlag);
                nodes.add(appNode);
            }

            // 加载完应用，要更新焦点云节点的文本（主要是为了展示云编码）
            Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
            // With showNum, the focused cloud node's current text gets its number appended and the
            // node is updated; a missing number shows as NotFound.
            if (!CollectionUtils.isEmpty(focusNode) && showNum) {
                Map<String, String> cloudNumberMap = getCloudNumberMap();
                String id = (String)focusNode.get("id");

                int index = id.lastIndexOf('#');
                String cloudId = id.substring(index + 1);
                String cloudNum = cloudNumberMap.get(cloudId);
                if (StringUtils.isEmpty(cloudNum)) {
                    cloudNum = "NotFound";
                }

                String text = (String)focusNode.get("text");

                text += '(' + cloudNum + ')';

                tv.updateNode(new TreeNode("-1", id, text, true));
            }

        } else if (nodeId.startsWith("app#")) {

            String key = tv.getKey();
            // Only the three function permission trees make entity nodes expandable, so item nodes
            // can follow.
            boolean isParent = "tree_allfunctionperm".equals(key) || "tree_funcperm".equals(key)
                || "tree_disfunperm".equals(key);

            List<String> entityInfos = dataResource.get("app#").get(nodeId);
            nodes = new ArrayList<>(entityInfos.size());

            Set<String> entityNums = new HashSet<>(8);
            // Entity numbers are collected first so their names load in one FormHelper call.
            for (String entityInfo : entityInfos) {
                // entity#entityNum@appId
                int startIndex = entityInfo.lastIndexOf('#');
                int endIndex = entityInfo.lastIndexOf('@');
                // Example: "entity#E1@A1" yields "E1".
                String entityNum = entityInfo.substring(startIndex + 1, endIndex);
                entityNums.add(entityNum);
            }

            Map<String, Set<Entity>> entInfoMap = FormHelper.getEntMap(entityNums, "number");

            for (String strEntityInfo : entityInfos) {
                // entity#entityNum@appId
                int startIndex = strEntityInfo.lastIndexOf('#');
                int endIndex = strEntityInfo.lastIndexOf('@');
                String entityNum = strEntityInfo.substring(startIndex + 1, endIndex);

                Set<Entity> entitySet = entInfoMap.get(entityNum);
                String entityName = "";

                if (entitySet != null && !entitySet.isEmpty()) {
                    Entity[] entityInfoArr = entitySet.toArray(new Entity[0]);
                    // When several entities share the number, the first in the set's iteration
                    // order names the node.
                    Entity entityInfo = entityInfoArr[0];
                    entityName = entityInfo.getEntityName();
                }

                if (StringUtils.isEmpty(entityName)) {
                    entityName = entityNum;
                } else if (showNum) {
                    entityName += '(' + entityNum + ')';
                }

                TreeNode entityNode = new TreeNode(nodeId, strEntityInfo, entityName, isParent);
                entityNode.setCheckable(checkFlag);
                nodes.add(entityNode);
            }
        } else if (nodeId.startsWith("entity#")) {
            String key = tv.getKey();
            boolean allFuncPermTree = "tree_allfunctionperm".equals(key);

            // This map holds only entities that passed every filter, and is passed where
            // getEntityPermItemNodeInfo takes allEntityInfoMap.
            Map<String, String> allPermNodeInfoMap = getAllPermNodeInfoMap();

            Map<String, String> entityAssignablePermItemMap = getEntityAssignablePermItemMap();

            // 从缓存中初始化Map
            Map<String, String> permItemIdNameMap = getPermItemIdNameMap();
            Map<String, String> permItemIdNumberMap = getPermItemIdNumberMap();

            // 其实还带了云信息、app信息
            List<String> permItemNodeInfoList = getEntityPermItemNodeInfo(allFuncPermTree, dataResource,
                allPermNodeInfoMap, permItemIdNumberMap, entityAssignablePermItemMap,
                Lists.newArrayList(nodeId));

            nodes = new ArrayList<>(permItemNodeInfoList.size());

            for (String permItemNodeInfo : permItemNodeInfoList) {
                // Rows follow the ten-field layout of getAllFuncPermTreeEntityPermItemNodeInfo;
                // rows shorter than ten are logged and skipped.
                String[] arr = permItemNodeInfo.split("    ");

                String appId = arr[5];
                String entityNum = arr[6];

                if (arr.length < 10) {
                    logger.debug("arr[]:" + Arrays.toString(arr));
                    continue;
                }

                String permItemId = arr[9];
                String permItemName = permItemIdNameMap.get(permItemId);
                if (showNum) {
                    // arr[8] 权限项编码
                    String permItemNumber = arr[8];
                    if (StringUtils.isEmpty(permItemNumber)) {
                        permItemNumber = "NotFound";
                    }
                    permItemName += '(' + permItemNumber + ')';
                }

                String permItemKey = "permitem#" + permItemId + "@" + entityNum + "|" + appId;
                // Items are leaves, built with the flag false.
                TreeNode permItemNode = new TreeNode(nodeId, permItemKey, permItemName, false);
                permItemNode.setCheckable(checkFlag);
                nodes.add(permItemNode);
            }
        }

        tv.addNodes(nodes);
        if (checkFlag) {
            tv.checkNodes(nodes);
        }
    }

    public List<String> getEntityPermItemNodeInfo(boolean allFuncPermTree,
        Map<String, Map<String, List<String>>> dataResource, Map<String, String> allEntityInfoMap,
        Map<String, String> permItemIdNumberMap, Map<String, String> entityAssignablePermItemMap, List<String> checkedNodeIds) {

        // In the all-function tree items come from the cached assignable map; otherwise item keys
        // come from the entity# level of dataResource and are resolved by getPermItemNodeInfo.
        if (allFuncPermTree) {
            return getAllFuncPermTreeEntityPermItemNodeInfo(checkedNodeIds, entityAssignablePermItemMap,
                allEntityInfoMap, permItemIdNumberMap);
        }

        Map<String, List<String>> entityPermItemMap = dataResource.get("entity#");
        List<String> permItemNodeKeys = new ArrayList<>(100);
        for (String checkedNodeId : checkedNodeIds) {
            // Each id must be an entity key present under entity#.
            permItemNodeKeys.addAll(entityPermItemMap.get(checkedNodeId));
        }

        return getPermItemNodeInfo(allFuncPermTree, dataResource, permItemNodeKeys, allEntityInfoMap,
            permItemIdNumberMap);
    }

    private List<String> getAllFuncPermTreeEntityPermItemNodeInfo(List<String> entityNodeIds,
        Map<String, String> entityAssignablePermItemMap, Map<String, String> allEntityInfoMap,
        Map<String, String> permItemIdNumberMap) {

        // For each entity node, appends entity info, item number and item id, giving ten fields.
        // Example: entity info ending "E1    Voucher" with assignable "p1,p2" gives two rows,
        // ending "E1    Voucher    n1    p1" and "E1    Voucher    n2    p2".
        List<String> result = new ArrayList<>(100);

        for (String entityNodeId : entityNodeIds) {
            // Splits the node id into app id, then entity number.
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", entityNodeId);
            String appId = nodeInfoArr[0];
            String entityNum = nodeInfoArr[1];

            String entityPermInfo = allEntityInfoMap.get(appId + "|" + entityNum);
            // Entities without cached info give no rows.
            if (StringUtils.isEmpty(entityPermInfo)) {
                continue;
            }

            // The entity must have an entry in the assignable map, since split is called on it
            // directly.
            String[] permItemArr = entityAssignablePermItemMap.get(entityNum).split(",");
            for (String permItemId : permItemArr) {
                if (!StringUtils.isEmpty(permItemId)) {
                    String permItemNum = permItemIdNumberMap.get(permItemId);
                    result.add(String.join("    ", entityPermInfo, permItemNum, permItemId));
                }
            }
        }

        return result;
    }

    /**
     * Used for single checked item nodes: treats them as all-function-tree items, so only cached
     * entity info is consulted and dataResource is never read.
     */
    private List<String> getPermItemNodeInfo(List<String> permItemNodeKeys, Map<String, String> allEntityInfoMap,
        Map<String, String> permItemIdNumberMap) {
        return getPermItemNodeInfo(true, null, permItemNodeKeys, allEntityInfoMap, permItemIdNumberMap);

    }

    /**
     * Turns item node keys into ten-field rows. In the all-function tree an item is kept only if
     * its entity has cached info. Otherwise missing info is fetched from the database, and the
     * item is kept only if its entity node exists under entity# in dataResource.
     */
    private List<String> getPermItemNodeInfo(boolean allFuncPermTree,
        Map<String, Map<String, List<String>>> dataResource, List<String> permItemNodeKeys,
        Map<String, String> allEntityInfoMap, Map<String, String> permItemIdNumberMap) {
        List<String> result = new ArrayList<>(permItemNodeKeys.size());

        for (String permItemNodeKey : permItemNodeKeys) {
            // Yields app id, entity number and item id from a permitem#<item>@<entity>|<app> key.
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("permitem#", permItemNodeKey);
            String appId = nodeInfoArr[0];
            String entityNum = nodeInfoArr[1];
            String permItemId = nodeInfoArr[2];

            if (StringUtils.isEmpty(permItemId)) {
                continue;
            }

            String entityPermInfo = null;
            if (allFuncPermTree) {
                entityPermInfo = allEntityInfoMap.get(appId + "|" + entityNum);
                if (StringUtils.isEmpty(entityPermInfo)) {
                    continue;
                }
            } else {
                entityPermInfo = allEntityInfoMap.get(appId + "|" + entityNum);
                if (StringUtils.isEmpty(entityPermInfo)) {
                    // 缓存中没有时从库里查询
                    entityPermInfo = getEntityPermInfo(appId, entityNum);
                    if (StringUtils.isEmpty(entityPermInfo)) {
                        continue;
                    }
                }

                Map<String, List<String>> entityMap = dataResource.get("entity#");
                if (entityMap == null) {
                    continue;
                }
                String entityNodeKey = new StringBuilder("entity#").append(entityNum).append("@").append(appId).toString();
                List<String> permItemNodeInfoList = entityMap.get(entityNodeKey);
                if (permItemNodeInfoList == null) {
                    continue;
                }
            }

            String permItemNum = permItemIdNumberMap.get(permItemId);
            result.add(String.join("    ", entityPermInfo, permItemNum, permItemId));
        }

        return result;
    }

    /**
     * Builds the eight-field entity info for one app and entity from the database, in the order
     * getAllFuncPermTreeData caches it. It returns an empty string when the app row, any cloud or
     * app field, or the entity name in the current language is missing. Both queries bind their
     * values as parameters.
     */
    private static String getEntityPermInfo(String appId, String entityNum) {
        // 从DB获取该appId的云信息
        StringBuilder querySql = new StringBuilder();
        querySql
            .append("SELECT app.fnumber appnum, app.fseq appseq, cloud.fid cloudid, cloud.fnumber cloudnum, cloud.fseq cloudseq ")
            .append("FROM t_meta_bizapp app ").append("LEFT JOIN t_meta_bizcloud cloud ON (cloud.fid = app.fbizcloudid) ")
            .append("WHERE app.fid = ? ");

        String cloudAppInfo = DB.query(DBRoute.meta, querySql.toString(), new Object[] {appId}, rs -> {
            if (rs.next()) {
                String cloudSeq = rs.getString("cloudseq");
                String cloudId = rs.getString("cloudid");
                String cloudNum = rs.getString("cloudnum");
                String appSeq = rs.getString("appseq");
                String appNum = rs.getString("appnum");

                if (StringUtils.isEmpty(cloudSeq) || StringUtils.isEmpty(cloudId) || StringUtils.isEmpty(cloudNum)
                    || StringUtils.isEmpty(appSeq) || StringUtils.isEmpty(appNum)) {
                    return "";
                }

                return String.join("    ", cloudSeq, cloudNum, cloudId, appSeq, appNum, appId);
            }
            return "";
        });

        if (StringUtils.isEmpty(cloudAppInfo)) {
            return "";
        }

        // 查询实体名称
        querySql.setLength(0);
        querySql.append("SELECT entl.fname ").append("FROM t_meta_entitydesign ent ")
            .append("LEFT JOIN t_meta_entitydesign_l entl ON (entl.fid = ent.fid AND entl.flocaleid = ?) ")
            .append("WHERE ent.fnumber = ? ");
        String entityName = DB.query(DBRoute.meta, querySql.toString(),
            new Object[] {RequestContext.get().getLang().name(), entityNum}, rs -> {
                if (rs.next()) {
                    return rs.getString("fname");
                }
                return "";
            });

        if (StringUtils.isEmpty(entityName)) {
            return "";
        }

        return String.join("    ", cloudAppInfo, entityNum, entityName);
    }

    // 此方法用于构建选中结构
    public Set<String> getRealSelectedNode(boolean allFuncPermTree, Map<String, Map<String, List<String>>> dataResource,
        List<String> checkedNodeIds, Map<String, String> allEntityInfoMap) {

        // Expands each checked node, at any level, into ten-field item rows; the Set drops rows
        // reached through both a node and its ancestor. Ids without a known prefix are ignored.
        Map<String, String> permItemIdNumberMap = getPermItemIdNumberMap();

        Map<String, String> entityAssignablePermItemMap = getEntityAssignablePermItemMap();

        Set<String> selectedPermNode = new HashSet<>(100);
        for (String checkedNodeId : checkedNodeIds) {
            if (checkedNodeId.startsWith("permitem#")) {
                // Single items always take the all-function path, so they need cached entity info.
                List<String> permItemNodeInfo = getPermItemNodeInfo(Lists.newArrayList(checkedNodeId), allEntityInfoMap,
                    permItemIdNumberMap);
                selectedPermNode.addAll(permItemNodeInfo);
            } else if (checkedNodeId.startsWith("entity#")) {
                List<String> permItemNodeInfo = getEntityPermItemNodeInfo(allFuncPermTree, dataResource,
                    allEntityInfoMap, permItemIdNumberMap, entityAssignablePermItemMap, Lists.newArrayList(checkedNodeId));
                selectedPermNode.addAll(permItemNodeInfo);
            } else if (checkedNodeId.startsWith("app#")) {
                List<String> entityList = dataResource.get("app#").get(checkedNodeId);

                List<String> permItemNodeInfo = getEntityPermItemNodeInfo(allFuncPermTree, dataResource,
                    allEntityInfoMap, permItemIdNumberMap, entityAssignablePermItemMap, entityList);

                selectedPermNode.addAll(permItemNodeInfo);
            } else if (checkedNodeId.startsWith("cloud#")) {
                // A cloud expands through its apps to their entity lists, as stored by
                // processData.
                List<String> appList = dataResource.get("cloud#").get(checkedNodeId);

                for (String app : appList) {
                    List<String> entityList = dataResource.get("app#").get(app);

                    List<String> permItemNodeInfo = getEntityPermItemNodeInfo(allFuncPermTree, dataResource,
                        allEntityInfoMap, permItemIdNumberMap, entityAssignablePermItemMap, entityList);

                    selectedPermNode.addAll(permItemNodeInfo);
                }
            }
        }

        return selectedPermNode;
    }

    // 按云、应用、实体、权限项分级整理节点，去除重复节点
    public void processData(boolean allFuncPermTree, Map<String, Map<String, List<String>>> dataResource,
        List<String> dataBeanInfos) {
        // Linked sets keep first-seen order and drop repeats. Example: row "1    fi    C1    5
        // gl    A1    E1    Voucher" gives root# -1 [cloud#C1], cloud# cloud#C1 [app#A1], app#
        // app#A1 [entity#E1@A1].
        Set<String> cloudSet = new LinkedHashSet<>(16);
        Map<String, List<String>> rootCloudMap = new HashMap<>(16);
        Map<String, LinkedHashSet<String>> cloudAppMap = new HashMap<>(16);

        Map<String, LinkedHashSet<String>> appEntityMap = new LinkedHashMap<>(16);

        Map<String, LinkedHashSet<String>> entityPermItemMap = new HashMap<>(16);

        // 获取所有云节点、应用节点、实体节点、权限项节点信息

        // dataBeanInfos = 0 云序号  1 云编码  2 云id  3 应用序号  4 应用编码  5 应用id  6 实体编码  7 实体名称  8 权限项编码  9 权限项id
        for (String permInfo : dataBeanInfos) {
            String[] arr = permInfo.split("    ");

            // arr[2] 云id
            String cloudKey = "cloud#" + arr[2];

            String appId = arr[5];
            String appKey = "app#" + appId;

            String entityNum = arr[6];
            // The entity key carries the app id, so the same entity under two apps stays two
            // nodes.
            String entityKey = "entity#" + entityNum + "@" + appId;

            cloudSet.add(cloudKey);
            cloudAppMap.computeIfAbsent(cloudKey, k -> new LinkedHashSet<>()).add(appKey);

            // In the all-function tree rows have no item fields, so only three levels are built.
            if (allFuncPermTree) {
                // 功能权限资源树分配功能权限，不需要构建第四级节点
                appEntityMap.computeIfAbsent(appKey, k -> new LinkedHashSet<>(10)).add(entityKey);
                continue;
            }

            appEntityMap.computeIfAbsent(appKey, k -> new LinkedHashSet<>(10)).add(entityKey);

            if (arr.length < 10) {
                logger.debug("arr[]:" + Arrays.toString(arr));
                continue;
            }

            String permItemId = arr[9];
            // Same permitem key format that commonAddNode builds.
            String permItemKey = "permitem#" + permItemId + "@" + entityNum + "|" + appId;
            entityPermItemMap.computeIfAbsent(entityKey, k -> new LinkedHashSet<>()).add(permItemKey);
        }

        // 将获取到的节点信息以目录结构格式存放

        // 一级目录
        rootCloudMap.put("-1", new ArrayList<>(cloudSet));
        dataResource.put("root#", rootCloudMap);

        // 二级目录
        Map<String, List<String>> cloudAppMap_ = new HashMap<>(16);
        Map<String, List<String>> appEntityMap_ = new LinkedHashMap<>(16);
        Map<String, List<String>> entityPermItemMap_ = new HashMap<>(16);

        // The sets become lists, since the node lookups elsewhere read List values.
        for (Map.Entry<String, LinkedHashSet<String>> cloudApp : cloudAppMap.entrySet()) {
            cloudAppMap_.put(cloudApp.getKey(), new ArrayList<>(cloudApp.getValue()));
        }

        // 三级目录
        for (Map.Entry<String, LinkedHashSet<String>> appEntity : appEntityMap.entrySet()) {
            appEntityMap_.put(appEntity.getKey(), new ArrayList<>(appEntity.getValue()));
        }

        // 四级目录
        for (Map.Entry<String, LinkedHashSet<String>> entityPermItem : entityPermItemMap.entrySet()) {
            entityPermItemMap_.put(entityPermItem.getKey(), new ArrayList<>(entityPermItem.getValue()));
        }

        dataResource.put("cloud#", cloudAppMap_);
        dataResource.put("app#", appEntityMap_);
        // entity# is absent for the all-function tree, which therefore reads items from the
        // assignable map instead.
        if (!allFuncPermTree) {
            dataResource.put("entity#", entityPermItemMap_);
        }
    }

    /**
     * Cloud id to name, read from the page cache as JSON or loaded through CloudHelper and cached;
     * the getters below follow the same read-or-load-and-store pattern.
     */
    public Map<String, String> getCloudNameMap() {
        String cloudNameMapStr = pageCache.getBigObject("cloudNameMap");
        Map<String, String> cloudNameMap;
        // 从缓存获取非空，转换
        if (StringUtils.isNotEmpty(cloudNameMapStr)) {
            cloudNameMap = (Map<String, String>)SerializationUtils.fromJsonString(cloudNameMapStr, Map.class);
        } else {
            // 从缓存获取为空，重新查询所有云id、名称Map
            cloudNameMap = CloudHelper.getAllCloudIdNameMap();
            // 存放到缓存
            pageCache.putBigObject("cloudNameMap", SerializationUtils.toJsonString(cloudNameMap));
        }
        return cloudNameMap;
    }

    /**
     * Cloud id to cloud number, cached under cloudNumberMap.
     */
    public Map<String, String> getCloudNumberMap() {
        String cloudNumberMapStr = pageCache.getBigObject("cloudNumberMap");
        Map<String, String> cloudNumberMap;
        if (StringUtils.isNotEmpty(cloudNumberMapStr)) {
            cloudNumberMap = (Map<String, String>)SerializationUtils.fromJsonString(cloudNumberMapStr, Map.class);
        } else {
            // 查询云id - 云编码
            cloudNumberMap = CloudHelper.getCloudIdAndNum();
            pageCache.putBigObject("cloudNumberMap", SerializationUtils.toJsonString(cloudNumberMap));
        }
        return cloudNumberMap;
    }

    /**
     * App id to app name, cached under appNameMap.
     */
    public Map<String, String> getAppNameMap() {
        String appNameMapStr = pageCache.getBigObject("appNameMap");
        Map<String, String> appNameMap;
        if (StringUtils.isNotEmpty(appNameMapStr)) {
            appNameMap = (Map<String, String>)SerializationUtils.fromJsonString(appNameMapStr, Map.class);
        } else {
            // 查询应用id - 应用名称
            appNameMap = AppHelper.getAllAppIdNameMap();
            // 存放到缓存
            pageCache.putBigObject("appNameMap", SerializationUtils.toJsonString(appNameMap));
        }
        return appNameMap;
    }

    /**
     * App id to app number, used with AppMetadataCache to name app nodes.
     */
    public Map<String, String> getAppNumberMap() {
        String appNumberMapStr = pageCache.getBigObject("appNumberMap");
        Map<String, String> appNumberMap;
        if (StringUtils.isNotEmpty(appNumberMapStr)) {
            appNumberMap = (Map<String, String>)SerializationUtils.fromJsonString(appNumberMapStr, Map.class);
        } else {
            appNumberMap = AppHelper.getAllAppIdNumberMap();
            // 更新缓存
            pageCache.putBigObject("appNumberMap", SerializationUtils.toJsonString(appNumberMap));
        }
        return appNumberMap;
    }

    /**
     * Entity number to name; on a miss it is loaded through PermCommonUtil and stored via
     * putEntityNumNameMap.
     */
    public Map<String, String> getEntityNumNameMap() {
        String entityNumNameMapStr = pageCache.getBigObject("entityNumNameMap");
        Map<String, String> entityNumNameMap;
        // 从缓存取
        if (StringUtils.isNotEmpty(entityNumNameMapStr)) {
            entityNumNameMap = (Map<String, String>)SerializationUtils.fromJsonString(entityNumNameMapStr, Map.class);
        } else {
            // 为空，查询，并设置
            entityNumNameMap = PermCommonUtil.getAllEntNumAndNameMap();
            putEntityNumNameMap(entityNumNameMap);
        }
        return entityNumNameMap;
    }

    public void putEntityNumNameMap(Map<String, String> entityNumNameMap) {
        pageCache.putBigObject("entityNumNameMap", SerializationUtils.toJsonString(entityNumNameMap));
    }

    /**
     * Permission item id to name, used as item node labels.
     */
    public Map<String, String> getPermItemIdNameMap() {
        String permItemIdNameMapStr = pageCache.getBigObject("permItemIdNameMap");
        Map<String, String> permItemIdNameMap;
        if (StringUtils.isNotEmpty(permItemIdNameMapStr)) {
            permItemIdNameMap = (Map<String, String>)SerializationUtils.fromJsonString(permItemIdNameMapStr, Map.class);
        } else {
            // 为空，查询，并设置
            permItemIdNameMap = PermItemHelper.getAllPermItemIdNameMap();
            pageCache.putBigObject("permItemIdNameMap", SerializationUtils.toJsonString(permItemIdNameMap));
        }
        return permItemIdNameMap;
    }

    /**
     * Permission item id to number, which fills field 8 of item rows.
     */
    public Map<String, String> getPermItemIdNumberMap() {
        String permItemIdNumberMapStr = pageCache.getBigObject("permItemIdNumberMap");
        Map<String, String> permItemIdNumberMap;
        if (StringUtils.isNotEmpty(permItemIdNumberMapStr)) {
            permItemIdNumberMap = (Map<String, String>)SerializationUtils.fromJsonString(permItemIdNumberMapStr, Map.class);
        } else {
            // 查询，并设置
            permItemIdNumberMap = PermItemHelper.getAllPermItemIdNumberMap();
            pageCache.putBigObject("permItemIdNumberMap", SerializationUtils.toJsonString(permItemIdNumberMap));
        }
        return permItemIdNumberMap;
    }

    /**
     * Nothing loads field names here: on a miss an empty map is cached and returned.
     */
    public Map<String, Map<String, String>> getEntityFieldNameMap() {
        String entityFieldNameMapStr = pageCache.getBigObject("entityFieldNameMap");
        Map<String, Map<String, String>> entityFieldNameMap;
        if (StringUtils.isNotEmpty(entityFieldNameMapStr)) {
            entityFieldNameMap =
                (Map<String, Map<String, String>>)SerializationUtils.fromJsonString(entityFieldNameMapStr, Map.class);
        } else {
            entityFieldNameMap = new HashMap<>(16);
            pageCache.putBigObject("entityFieldNameMap", SerializationUtils.toJsonString(entityFieldNameMap));
        }
        return entityFieldNameMap;
    }

    /**
     * On a miss an empty map is cached, so before getAllFuncPermTreeData runs, lookups by entity
     * number find nothing.
     */
    public Map<String, String> getEntityAssignablePermItemMap() {
        String entityAssignablePermItemMapStr = pageCache.getBigObject(PGCACHE_ENTITY_ASSIGNABLE_PERMITEM_MAP);
        Map<String, String> entityAssignablePermItemMap;
        if (StringUtils.isNotEmpty(entityAssignablePermItemMapStr)) {
            entityAssignablePermItemMap =
                (Map<String, String>)SerializationUtils.fromJsonString(entityAssignablePermItemMapStr, Map.class);
        } else {
            entityAssignablePermItemMap = new HashMap<>(16);
            putEntityAssignablePermItemMap(entityAssignablePermItemMap);
        }
        return entityAssignablePermItemMap;
    }

    public void putEntityAssignablePermItemMap(Map<String, String> entityAssignablePermItemMap) {
        pageCache.putBigObject(PGCACHE_ENTITY_ASSIGNABLE_PERMITEM_MAP,
            SerializationUtils.toJsonString(entityAssignablePermItemMap));
    }

    /**
     * Info of entities that passed every filter, keyed app id|entity number; an empty linked map
     * is cached on a miss.
     */
    public Map<String, String> getAllPermNodeInfoMap() {
        String allPermNodeInfoMapStr = pageCache.getBigObject("allPermNodeInfoMap");
        Map<String, String> allPermNodeInfoMap;
        if (StringUtils.isNotEmpty(allPermNodeInfoMapStr)) {
            allPermNodeInfoMap = (Map<String, String>)SerializationUtils.fromJsonString(allPermNodeInfoMapStr, Map.class);
        } else {
            allPermNodeInfoMap = new LinkedHashMap<>(16);
            putAllPermNodeInfoMap(allPermNodeInfoMap);
        }
        return allPermNodeInfoMap;
    }

    public void putAllPermNodeInfoMap(Map<String, String> allPermNodeInfoMap) {
        pageCache.putBigObject("allPermNodeInfoMap", SerializationUtils.toJsonString(allPermNodeInfoMap));
    }

    /**
     * Info of all candidate entities, keyed app id|entity number, including entities the tree
     * hides.
     */
    public Map<String, String> getAllEntityInfoMap() {
        String allEntityInfoMapStr = pageCache.getBigObject("allEntityInfoMap");
        Map<String, String> allEntityInfoMap;
        if (StringUtils.isNotEmpty(allEntityInfoMapStr)) {
            allEntityInfoMap = (Map<String, String>)SerializationUtils.fromJsonString(allEntityInfoMapStr, Map.class);
        } else {
            allEntityInfoMap = new HashMap<>(16);
            putAllEntityInfoMap(allEntityInfoMap);
        }
        return allEntityInfoMap;
    }

    public void putAllEntityInfoMap(Map<String, String> allEntityInfoMap) {
        pageCache.putBigObject("allEntityInfoMap", SerializationUtils.toJsonString(allEntityInfoMap));
    }

    /**
     * 获取与用户类型匹配的已部署应用
     *
     * @return 应用id集合
     */
    private Set<String> getMatchUserTypeAppIds() {
        // Ids of deployed runtime apps whose user type matches, narrowed through
        // appendUserTypeFilter; with no types, every deployed app is returned.
        StringBuilder sbAppRuntimeSql = new StringBuilder().append("select app.fid app_id ")
            .append(" from t_meta_appruntime app where app.fdeploystatus = '2' ");

        String appNumForUser =
            (null != pageCache && !StringUtils.isEmpty(pageCache.get("FormShowParam_appNum"))) ? pageCache.get("FormShowParam_appNum") : null;
        appendUserTypeFilter(appNumForUser, sbAppRuntimeSql);

        // 以当前类名作为查询标识前缀，便于定位
        final String algoKeyPrefix = this.getClass().getName();

        Set<String> matchUserTypeAppIds = new HashSet<>(8);

        // The DataSet is closed by try-with-resources even when reading fails; empty ids are
        // skipped.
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
        // Never null; an empty set makes getAllFuncPermTreeData hide every entity.
        return matchUserTypeAppIds;
    }
}
