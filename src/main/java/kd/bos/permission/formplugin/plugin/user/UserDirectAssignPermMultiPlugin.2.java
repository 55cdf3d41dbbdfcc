package kd.bos.permission.formplugin.plugin.user;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * Form plugin for assigning permissions directly to a user across dimensions. Tab, row and node
 * selections are kept in the page cache and drive which grid or tree is filled.
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin
    implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener,
    RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener,
    SearchEnterListener {

    private FuncPermTreeUtil funcPermTreeUtil;
    private AssignPermCacheUtil assignPermCacheUtil;

    /**
     * Fills the data rule or base data rule grid for the last clicked row and tree node. It
     * returns without change when no current rule exists for that row or node.
     */
    private void dataRuleTabSelected(String tabKey) {
        getPageCache().put("lastClickDataRuleTab", tabKey);
        String sourceKey = getPageCache().get("lastEntryRowClick");
        String nodeId = getPageCache().get("lastClickDataRuleNode");
        // 读取当前数据
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil
            .getAssignPermCurInfoMap();
        Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
        String dimCurDataRuleStr = curDataRule.get(sourceKey);
        if (StringUtils.isEmpty(dimCurDataRuleStr)) {
            return;
        }

        // Layout is nodeId, then the cache key (pgcache_datarule or pgcache_bddatarule), then
        // permission item, then value.
        Map<String, Map<String, Map<String, String>>> dimCurDataRuleMap = (Map<String, Map<String, Map<String, String>>>) SerializationUtils
            .fromJsonString(dimCurDataRuleStr, Map.class);
        Map<String, Map<String, String>> curNodeSetting = dimCurDataRuleMap.get(nodeId);
        if (CollectionUtils.isEmpty(curNodeSetting)) {
            return;
        }

        // The second element of the parsed node id is the entity number.
        String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
        String entityNum = nodeInfoArr[1];
        if ("tabpage_datarule".equals(tabKey)) {
            // 先清空
            getModel().deleteEntryData("datarule_entry");
            Map<String, String> dataRuleSetting = curNodeSetting.get("pgcache_datarule");
            if (!CollectionUtils.isEmpty(dataRuleSetting)) {
                IDataModel dataModel = getModel();
                // Rows are created in bulk between beginInit and endInit, then pushed to the
                // client by updateView.
                dataModel.beginInit();
                TableValueSetter vs = new TableValueSetter();
                vs.addField("permitem");
                vs.addField("datarule");
                for (Map.Entry<String, String> entry : dataRuleSetting.entrySet()) {
                    String value = entry.getValue();
                    // An empty rule still yields a row with a null data rule, so the permission
                    // item stays listed.
                    if (StringUtils.isEmpty(value)) {
                        vs.addRow(new Object[] { entry.getKey(), null });
                        continue;
                    }
                    vs.addRow(new Object[] { entry.getKey(), Long.valueOf(entry.getValue()) });
                }
                ((AbstractFormDataModel) dataModel)
                    .batchCreateNewEntryRow("datarule_entry", vs);
                dataModel.endInit();
                getView().updateView("datarule_entry");
            }
            // The other tab's grid is always emptied, so only the selected tab's grid holds rows.
            getModel().deleteEntryData("bddatarule_entry");
            getView().updateView("bddatarule_entry");
        } else if ("tabpage_bddatarule".equals(tabKey)) {
            // 获取实体字段名称，未缓存时加载并写入缓存
            Map<String, Map<String, String>> entityFieldNameMap = this.funcPermTreeUtil
                .getEntityFieldNameMap();
            Map<String, String> fieldNameMap = entityFieldNameMap.get(entityNum);
            // Field names are cached per entity number in the shared map and also stored as a page
            // cache big object, so later requests reuse them instead of loading again.
            if (fieldNameMap == null) {
                fieldNameMap = this.getEntityFieldNameInfo(entityNum);
                entityFieldNameMap.put(entityNum, fieldNameMap);
                getPageCache().putBigObject("entityFieldNameMap",
                    SerializationUtils.toJsonString(entityFieldNameMap));
            }
            // 先清空
            getModel().deleteEntryData("bddatarule_entry");
            Map<String, String> bdDataRuleSetting = curNodeSetting.get("pgcache_bddatarule");
            if (!CollectionUtils.isEmpty(bdDataRuleSetting)) {
                IDataModel dataModel = getModel();
                dataModel.beginInit();
                TableValueSetter vs = new TableValueSetter();
                vs.addField("bdpropkey");
                vs.addField("bdpropname");
                vs.addField("bdentity");
                vs.addField("bddatarule");
                for (Map.Entry<String, String> entry : bdDataRuleSetting.entrySet()) {
                    String value = entry.getValue();
                    // Value layout is propKey|entity|dataRuleId. The rule id is parsed only when
                    // the third part is non-empty, otherwise it stays null.
                    String[] arr = value.split("\\|");
                    String propKey = arr[0];
                    String propEntity = arr[1];
                    Long dataRuleId = null;
                    String dataRuleIdStr = arr[2];
                    if (StringUtils.isNotEmpty(dataRuleIdStr)) {
                        dataRuleId = Long.valueOf(dataRuleIdStr);
                    }
                    // The name is null when the property key is not in the entity's field name
                    // map.
                    String bdPropName = fieldNameMap.get(propKey);
                    vs.addRow(new Object[] { propKey, bdPropName, propEntity, dataRuleId });
                }
                ((AbstractFormDataModel) dataModel)
                    .batchCreateNewEntryRow("bddatarule_entry", vs);
                dataModel.endInit();
                getView().updateView("bddatarule_entry");
            }
            getModel().deleteEntryData("datarule_entry");
            getView().updateView("datarule_entry");
        }
    }

    // 字段权限页签切换
    private void fieldTabSelected(String tabKey) {
        // Same flow as the data rule tab, using the field perm node and the tree_fieldperm current
        // info.
        getPageCache().put("lastClickFieldTab", tabKey);
        String sourceKey = getPageCache().get("lastEntryRowClick");
        String nodeId = getPageCache().get("lastClickFieldPermNode");
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil
            .getAssignPermCurInfoMap();
        Map<String, String> curFP = assignPermCurInfoMap.get("tree_fieldperm");
        String dimCurFpsStr = curFP.get(sourceKey);
        if (StringUtils.isEmpty(dimCurFpsStr)) {
            return;
        }

        Map<String, Map<String, Map<String, String>>> dimCurFpsMap = (Map<String, Map<String, Map<String, String>>>) SerializationUtils
            .fromJsonString(dimCurFpsStr, Map.class);
        Map<String, Map<String, String>> nodeFieldPerm = dimCurFpsMap.get(nodeId);
        if (CollectionUtils.isEmpty(nodeFieldPerm)) {
            return;
        }
        if ("tab_fp_scheme".equals(tabKey)) {
            // 适用方案
            fieldTabSelectLoadFps("entryentity_fps", nodeFieldPerm, "pgcache_fps", "fps");
        } else if ("tab_fp_sensitive".equals(tabKey)) {
            // 敏感度
            fieldTabSelectLoadFps("entryentity_fps_sensitive", nodeFieldPerm,
                "pgcache_fpssensitive", "fps_sensitive");
        } else if ("tab_fp_detail".equals(tabKey)) {
            // FP的表格字段权限
            Map<String, String> fpTypeFieldPerm = nodeFieldPerm.computeIfAbsent(
                    "pgcache_fieldpermdetail",
                k -> new LinkedHashMap<>(16));

            // computeIfAbsent changes only the map deserialized in this call; nothing here writes
            // it back to the page cache. An empty or missing detail map leaves the grid as it was.
            if (CollectionUtils.isEmpty(fpTypeFieldPerm)) {
                return;
            }

            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String entityNum = nodeInfoArr[1];
            Map<String, Map<String, String>> entityFieldNameMap = this.funcPermTreeUtil
                .getEntityFieldNameMap();
            // Unlike the data rule tab, field names are not loaded here when absent, so
            // fieldNameMap can be null for an entity not yet cached.
            Map<String, String> fieldNameMap = entityFieldNameMap.get(entityNum);
            fillFP_fieldpermdetailToPage(fpTypeFieldPerm, fieldNameMap);
        }
    }

    // 字段权限页签
    // 适用方案、敏感度
    private void fieldTabSelectLoadFps(String entryentityFps,
        Map<String, Map<String, String>> nodeFieldPerm, String pgcacheFps, String entrypropFps) {
        // 先清空
        getModel().deleteEntryData(entryentityFps);
        Map<String, String> fpsSetting = nodeFieldPerm.get(pgcacheFps);
        if (!CollectionUtils.isEmpty(fpsSetting)) {
            IDataModel dataModel = getModel();
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField(entrypropFps);
            for (Map.Entry<String, String> entry : fpsSetting.entrySet()) {
                String value = entry.getValue();
                // Empty scheme values produce no row; the others must parse as Long ids.
                if (StringUtils.isEmpty(value)) {
                    continue;
                }
                vs.addRow(new Object[] { Long.valueOf(value) });
            }
            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(entryentityFps, vs);
            dataModel.endInit();
            getView().updateView(entryentityFps);
        }
    }

    // 功能权限、字段权限、数据权限、数据规则
    private void permTabSelected(String tabKey) {
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil
            .getAssignPermCurInfoMap();
        // This runs before the same-tab early return, so the data perm cache is synced even when
        // the user re-clicks the current tab.
        needUpdateDataPermPageCache(null, assignPermCurInfoMap);
        // 上一次点击的权限是否就是本次权限
        String lastPermTabKey = getPageCache().get("lastClickPermTab");
        // A repeated click on the same permission tab does nothing more.
        if (tabKey.equals(lastPermTabKey)) {
            return;
        }
        getPageCache().put("lastClickPermTab", tabKey);
        // 上一次的行点击事件
        String sourceKey = getPageCache().get("lastEntryRowClick");
        // sourceKey is dimType|dimId, as set by the last dimension row click.
        if (sourceKey == null) {// 尚无行点击记录时不处理
            return;
        }
        // 批量授予标识
        String batchAssignFlag = getPageCache().get("batchAssignFlag");
        switch (tabKey) {
            case "tab_perm_funcperm":
                clearAllSearchMode();
                // 清除数据权限节点缓存
                getPageCache().remove("lastClickDataPermNode");
                // 获取树形
                TreeView tv = (TreeView) getControl("tree_allfunctionperm");
                // 初始化左侧功能权限树
                String dimType = (String) getModel().getValue("dimtype");
                boolean showNum = (boolean) getModel().getValue("shownum");
                this.funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);

                // An empty batch flag means a single dimension row is edited, so both add and
                // delete node are enabled. In batch mode only add is enabled.
                if (StringUtils.isEmpty(batchAssignFlag)) {
                    String[] arr = sourceKey.split("\\|");
                    this.initFuncPermRightTree(null, null, arr[0], Long.valueOf(arr[1]));
                    // 启用添加、删除节点按钮
                    getView().setEnable(Boolean.TRUE, new String[] { "btn_addnode", "btn_delnode" });
                } else {
                    this.buildFuncPermRightTree("batchAssign", null);
                    getView().setEnable(Boolean.TRUE, new String[] { "btn_addnode" });
                }
                break;
            case "tab_perm_fieldperm":
                // 清除数据权限节点缓存
                getPageCache().remove("lastClickDataPermNode");
                if (StringUtils.isEmpty(batchAssignFlag)) {
                    // The setup flag is one-shot. When it is set, it is reset to false and this
                    // tab selection skips loading the tree.
                    boolean setup = (boolean) getModel().getValue("fieldpermsetup");
                    if (setup) {
                        getModel().setValue("fieldpermsetup", false);
                        return;
                    }
                    String[] sourceKeyInfo = sourceKey.split("\\|");
                    String dimTypeStr = sourceKeyInfo[0];
                    String dimIdStr = sourceKeyInfo[1];
                    // Load-once flag per dimension, for example key
                    // hasLoadFieldPermTree_bos_org_100 for source key bos_org|100. The tree is
                    // built only on the first visit to that dimension in this page.
                    String hasLoadFieldPermTreeFlagKey = "hasLoadFieldPermTree" + "_" + dimTypeStr
                        + "_" + dimIdStr;
                    String hasLoadDataRuleTree = getPageCache()
                        .get(hasLoadFieldPermTreeFlagKey);
                    if (StringUtils.isEmpty(hasLoadDataRuleTree)
                        || !Objects.equals("1", hasLoadDataRuleTree)) {
                        this.initFieldPermTree(dimTypeStr, Long.valueOf(dimIdStr));
                        getPageCache().put(hasLoadFieldPermTreeFlagKey, "1");
                    }
                } else {
                    // 当前所有的维度数据
                    EntryGrid eg = (EntryGrid) getControl("dim_entry");
                    // In batch mode the tip is shown only when at least one dimension row is
                    // selected.
                    if (null == eg || 0 == eg.getSelectRows().length) {
                        return;
                    }
                    getView().showTipNotification(
                        ResManager.loadKDString("“字段权限”页签暂不支持批量授权。",
                            "UserDirectAssignPermMultiPlugin_3",
                            "bos-permission-formplugin", new Object[0]),
                        2000);
                }
                break;
            case "tab_perm_dataperm":
                // 清除字段权限和数据规则节点缓存
                getPageCache().remove("lastClickFieldPermNode");
                getPageCache().remove("lastClickDataRuleNode");
                if (StringUtils.isEmpty(batchAssignFlag)) {
                    boolean setup = (boolean) getModel().getValue("datapermsetup");
                    if (setup) {
                        getModel().setValue("datapermsetup", false);
                        return;
                    }
                    String[] sourceKeyInfo = sourceKey.split("\\|");
                    // 左侧显示维度数据对应的数据权限
                    initDataPermTree(sourceKeyInfo[0], Long.valueOf(sourceKeyInfo[1]));
                } else {
                    // 当前所有的维度数据
                    EntryGrid eg = (EntryGrid) getControl("dim_entry");
                    if (null == eg || 0 == eg.getSelectRows().length) {
                        return;
                    }
                    getView().showTipNotification(
                        ResManager.loadKDString("“数据规则”页签暂不支持批量授权。",
                            "UserDirectAssignPermMultiPlugin_4",
                            "bos-permission-formplugin", new Object[0]),
                        2000);
                }
                break;
            case "tab_perm_datarule":
                // 清除数据权限节点缓存
                getPageCache().remove("lastClickDataPermNode");
                if (StringUtils.isEmpty(batchAssignFlag)) {
                    boolean setup = (boolean) getModel().getValue("datarulesetup");
                    if (setup) {
                        getModel().setValue("datarulesetup", false);
                        return;
                    }
                    String[] sourceKeyInfo = sourceKey.split("\\|");
                    String dimTypeStr = sourceKeyInfo[0];
                    String dimIdStr = sourceKeyInfo[1];
                    String hasLoadDataRuleTreeFlagKey = "hasLoadDataRuleTree" + "_" + dimTypeStr
                        + "_" + dimIdStr;
                    String hasLoadDataRuleTree = getPageCache()
                        .get(hasLoadDataRuleTreeFlagKey);
                    if (StringUtils.isEmpty(hasLoadDataRuleTree)
                        || !Objects.equals("1", hasLoadDataRuleTree)) {
                        // 左侧显示维度数据对应的数据规则
                        initDataRuleTree(dimTypeStr, Long.valueOf(dimIdStr));
                        getPageCache().put(hasLoadDataRuleTreeFlagKey, "1");
                    }
                } else {
                    // 当前所有的维度数据
                    EntryGrid eg = (EntryGrid) getControl("dim_entry");
                    if (null == eg || 0 == eg.getSelectRows().length) {
                        return;
                    }
                    getView().showTipNotification(
                        ResManager.loadKDString("“数据规则”页签暂不支持批量授权。",
                            "UserDirectAssignPermMultiPlugin_4",
                            "bos-permission-formplugin", new Object[0]),
                        2000);
                }
                break;
            default:
                break;

        }
    }

    // 切换维度结构，清除相关数据
    private void clearCacheAfterChangeDimTab(String oldDimType) {
        IPageCache pageCache = getPageCache();
        pageCache.remove("lastEntryRowClick");
        pageCache.remove("lastClickFieldPermNode");
        pageCache.remove("lastClickDataPermNode");
        pageCache.remove("lastClickDataRuleNode");
        pageCache.removeBigObject("tree_allfunctionperm");
        // oldDimType is null when no dimension type was chosen before; in that case there is no
        // per-type big object to drop.
        if (oldDimType != null) {
            pageCache.removeBigObject(oldDimType);
        }
        pageCache.removeBigObject("allPermNodeInfoMap");
    }

    // 清空所有权限页签模糊搜索记录
    private void clearAllSearchMode() {
        // 功能权限默认页签，模糊搜索
        Search funcPermSearch = (Search) getControl("searchap");
        // 取消搜索关键字
        funcPermSearch.setSearchKey("");
        // 缓存模糊搜索
        getPageCache().removeBigObject("allFuncPermTreeSearchMode");

        // 用户功能权限页签，模糊搜索
        Search userFuncPermSearch = (Search) getControl("userfuncpermsearchap");
        // 取消搜索关键字
        userFuncPermSearch.setSearchKey("");
        // 缓存模糊搜索
        getPageCache().removeBigObject("userFuncPermTreeSearchMode");

        // 字段权限页签，模糊搜索
        Search fieldPermSearch = (Search) getControl("fieldpermsearchap");
        // 取消搜索关键字
        fieldPermSearch.setSearchKey("");
        // 缓存模糊搜索
        getPageCache().removeBigObject("fieldPermTreeSearchMode");

        // 用户数据权限页签，模糊搜索
        Search dataPermSearch = (Search) getControl("datapermsearchap");
        // 取消搜索关键字
        dataPermSearch.setSearchKey("");
        // 缓存模糊搜索
        getPageCache().removeBigObject("dataPermTreeSearchMode");

        // 用户数据规则页签，模糊搜索
        Search dataRuleSearch = (Search) getControl("datarulesearchap");
        // 取消搜索关键字
        dataRuleSearch.setSearchKey("");
        // 缓存模糊搜索
        getPageCache().removeBigObject("dataRuleTreeSearchMode");
    }

    /**
     * The tab key's part before | is the dimension type. Switching reloads the dimension rows and
     * then clicks the first one.
     */
    private void dimTabSelected(String tabKey) {
        getPageCache().put("lastClickDimTab", tabKey);
        String[] tabInfo = tabKey.split("\\|");
        String curDimType = tabInfo[0];
        // Read the old type before overwriting it, so the cache entry keyed by the previous
        // dimension type can be removed.
        String oldDimType = (String) getModel().getValue("dimtype");
        getModel().setValue("dimtype", curDimType);
        // 如果是正式组织结构：则显示“含下级”显示
        if (!"bos_org".equals(curDimType)) {
            // The include-sub option applies only to the formal org structure bos_org.
            getView().setVisible(Boolean.FALSE, new String[] { "includesuborg" });
        } else {
            getView().setVisible(Boolean.TRUE, new String[] { "includesuborg" });
        }
        loadDimEntryData(oldDimType, curDimType);
        // 默认选择第一行
        clickFirstRow();
    }

    /**
     * Selects, focuses and fires a row click on row 0 so that the dependent panels load. It does
     * nothing when the entry is empty.
     */
    private void clickFirstRow() {
        EntryGrid eg = (EntryGrid) getControl("dim_entry");
        int entryCount = getModel().getEntryRowCount("dim_entry");
        if (entryCount > 0) {
            eg.selectRows(0);
            eg.getEntryState().selectRow(0);
            eg.getEntryState().setFocusRow(0);
            eg.entryRowClick(0);
        }
    }

    /**
     * Caches and search state are cleared before the rows are rebuilt, so no node or row from the
     * old type is reused.
     */
    private void loadDimEntryData(String oldDimType, String dimType) {
        // 清空树形和entry的选中数据
        clearTreeViewAndEntry();
        clearAllSearchMode();
        clearCacheAfterChangeDimTab(oldDimType);
        // 清空原维度数据
        IDataModel dataModel = getModel();
        dataModel.deleteEntryData("dim_entry");
        // 当前用户被授权的所有维度数据
        Map<String, Map<String, String>> dimAssignInfo = (Map<String, Map<String, String>>) SerializationUtils
            .fromJsonString(this.getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
        Map<String, String> curDimInfo = dimAssignInfo.get(dimType);
        // With no dimensions of this type, the entry stays empty and the node buttons keep their
        // state.
        if (!CollectionUtils.isEmpty(curDimInfo)) {
            Set<String> dimIdStr = curDimInfo.keySet();
            List<Long> assignDims = dimIdStr.stream().map(Long::valueOf)
                .collect(Collectors.toList());
            // Filtering applies only to org-type dimensions, when the show-only-admin-charged
            // option is on and the current user is an admin user. Other users see every assigned
            // dimension.
            if (dimType.contains("bos_org") && PermCommonUtil.isEnableJustShowAdminCharged()) {
                // 获取有权限的数据
                long currUserId = RequestContext.get().getCurrUserId();
                if (AdminUserCache.isAdminUser(currUserId + "")) {
                    PermissionServiceImpl permissionService = new PermissionServiceImpl();
                    HasPermOrgResult adminChargeOrgAndBizUnit = permissionService
                        .getAdminChargeOrgAndBizUnit(currUserId);
                    if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
                        List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                        assignDims
                                .removeIf(k -> !hasPermOrgs.contains(k));
                    }
                }
            }
            // Dims that are missing from the returned map are skipped at the null check below.
            // That also drops the orgs removed by removeIf above, because the row loop walks
            // curDimInfo, not assignDims.
            Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(assignDims, dimType);
            // 基础数据的名称和Number
            Map<String, String> dimInfoMap = assignPermCacheUtil.getDimInfoMap();
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("dimnum");
            vs.addField("dimname");
            vs.addField("entitydimtype");
            vs.addField("includesuborg");
            for (Map.Entry<String, String> entry : curDimInfo.entrySet()) {
                Long dimId = Long.valueOf(entry.getKey());
                // The cached value is comma separated, and its second part is the include-sub
                // flag, where only "1" means true.
                String[] dimInfo = entry.getValue().split(",");
                Dim dim = dimMap.get(dimId);
                if (null == dim) {
                    continue;
                }
                String dimName = dim.getDimName();
                String dimNumber = dim.getDimNumber();
                // 构建缓存数据
                dimInfoMap.put(dimType + "|" + dimId, dimNumber + "," + dimName);

                String includeSubStr = dimInfo[1];
                // 是否包含子组织
                boolean includeSub = "1".equals(includeSubStr);
                vs.addRow(new Object[] { dimId, dimId, dimType, includeSub });
            }
            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("dim_entry", vs);
            dataModel.endInit();
            getPageCache().put("dimInfoMap", SerializationUtils.toJsonString(dimInfoMap));
            getView().updateView("dim_entry");
            // 禁用添加、删除节点按钮
            getView().setEnable(Boolean.FALSE, new String[] { "btn_addnode", "btn_delnode" });
        }
    }
}
