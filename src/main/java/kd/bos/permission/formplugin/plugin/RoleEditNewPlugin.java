package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.EntDataRuleInfo;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <p>角色编辑页面插件</p>
 */
public class RoleEditNewPlugin extends  AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

    /**
     * 参数指定角色类型必录标志，为true时才检查角色类型是否录入；不传该参数、为false均按旧逻辑不检查，
     * 其实针对所有自定义角色是计算必录的。
     */
    protected final static String FSP_ROLETYPE_MUSTINPUT = "FormShowParam_roleType_mustInput";
    /**
     * 为true时隐藏【包含所有账号】复选框
     */
    protected final static String FSP_HIDE_CHKINCLUDEALL = "FormShowParam_Hide_checkIncludeAll";

    /**
     * Selects which data-rule cache is pruned when function nodes are removed. False leaves the
     * old-model path in use.
     */
    protected boolean hasEnableRoleDataRuleNewModel = false;


    public static final String BIZOBJID = "perm_roleperm";
    private static final String FLAG_EMPTYDATA = "flag_EmptyData";
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static final String KEY_PARENT_VIEW_PAGE_ID = "parentViewPageId";
    private static final String STR_ASSIGN_ORG_USER = "-assignOrgUser-";//分配组织角色给用户
    private static final String STR_ASSIGN_DIM_USER = "-assignDimUser-";//分配维度角色给用户
    private static final String STR_ASSIGN_DIM_USRGRP = "-assignDimUsrGrp-";//分配维度角色给用户组
    private static final String STR_ASSIGN_USER_ORG = "-assignUserOrg-";//分配用户角色给用户组织
    protected static final String VALUE_FALSE = "false";
    protected static final String VALUE_TRUE = "true";


    /**
     * Matched as a substring of tree node ids to tell entity nodes from other node types.
     */
    protected static final String ENTITY_SUFFIX = "#entity";
    private static final String AFTERLOAD = "afterLoad";
    private static final String AFTERCREATENEW = "afterCreateNew";
    private static final String ISCOPY = "iscopy";
    private static Log logger = LogFactory.getLog(RoleEditNewPlugin.class);
    private static final String DATARULE_FOCUSENTITYNODEID = "datarule_focusentitynodeid";

    private static final String FIELDPERM_FOCUSENTITYNODE = "fieldperm_focusentitynode";

    private static final String FLAG_AFTERCOPYDATA = "afterCopyData";

    private static final String PGCACHEKEY_HASENABLEROLEDRNEWMDL ="pageCacheKey_hasEnableRoleDataRuleNewModel";

    private String permCtrlType;

    /**
     * setPermCtrlType:<br> 设置权限类型
     *
     */
    private void setPermCtrlType(String permCtrlType) {
        this.permCtrlType = permCtrlType;
    }

    protected static String getMessage1() {
        return ConstantsHelper.getDesc_PleaseChooseEntNodeFirst();
    }

    @Override
    protected void addListener(){

        super.addListener();

        allFuncPermTreeUtil.initListener();
        // The user function tree gets listeners only when reqReturn() is false.
        if (!reqReturn()) {
            userFuncPermTreeUtil.initListener();
        }

        dataRuleTreeView.addTreeNodeQueryListener(this);

        dataRuleTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override

            public void treeNodeClick(TreeNodeEvent treeNodeEvent) {

                String nodeId = (String)treeNodeEvent.getNodeId();

                //记录此次操作的实体

                permPageCacheUtil.put(DATARULE_FOCUSENTITYNODEID, nodeId);

                // This must run before the tab choice below, which reads "treeNodeIsReportForm"
                // from the page cache.
                allFuncPermTreeUtil.recordIsReportFormOrNotByTreeNodeId(nodeId);

                //刷新右侧过滤条件列表和下方树形树

                refreshDataRuleList();

                Tab tab = (Tab) getControl("tab_datarule");

                String treeNodeIsReportForm = permPageCacheUtil.get("treeNodeIsReportForm");

                if (VALUE_TRUE.equals(treeNodeIsReportForm)) {

                    // Both select and activate are called, so the tab is shown and also becomes
                    // the current one.
                    tab.selectTab("tabpage_bddatarule");

                    tab.activeTab("tabpage_bddatarule");
                } else {

                    tab.selectTab("tabpage_datarule");

                    tab.activeTab("tabpage_datarule");

                }

            }
        });

        BasedataEdit createAdminGrp = this.getControl("createadmingrp");

        createAdminGrp.addBeforeF7SelectListener((evt) -> {

            long curUserId = RequestContext.get().getCurrUserId();

            //如果当前用户是超级管理员，可以分配所有管理员组，否则只能看到管理自己的管理员组
            boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(curUserId, "10");
            // Super administrators get the unfiltered selection list. Everyone else is limited to
            // the admin groups returned for them.
            if ( isSuperAdmin ) {
                return;
            }

            List<QFilter> customQFilters = evt.getCustomQFilters();
            // A null or empty filter list is replaced by a new list. That is why the list is set
            // back on the event below.
            if ( customQFilters == null || customQFilters.isEmpty() ) {
                customQFilters = new ArrayList<QFilter>();
            }

            List<Long> adminGrpIds = AdminGroupService.getAdminGrpIdsByUser(curUserId);
            // When the service returns null, no filter is added and the event is left as it was.
            if ( adminGrpIds != null ) {
                customQFilters.add(new QFilter("id", "in", adminGrpIds));

                evt.setCustomQFilters(customQFilters);
            }
        });

        //从业务实体树 节点新增数据范围的快速新建， 挂上新增实体参数
        BasedataEdit bddatarule = this.getControl("bddatarule");
        BasedataEdit datarule = this.getControl("datarule");
        //业务实体记录的快速新建，

        bddatarule.addBeforeQuickAddNewListener(  beforeQuickAddNewEvent -> {
            int rowIndex= ((EntryGrid)this.getView().getControl("entryentity_bddatarule")).getSelectRows()[0];
            DynamicObject bdentity = (DynamicObject)this.getModel().getValue("bdentity", rowIndex);
            if(bdentity != null) {
                String number = String.valueOf(bdentity.get("number"));
                beforeQuickAddNewEvent.getShowParameter().getCustomParams().put("DataRule_entityNum", number);
            }
        });
        //从实体树 节点新增数据范围的快速新建， 挂上新增实体参数
        datarule.addBeforeQuickAddNewListener(   beforeQuickAddNewEvent -> {
            // The focused node id must contain '|' followed later by '@'; the entity number is the
            // text between them, so "a|b@c" yields "b". Without '@', indexOf returns -1 and
            // substring throws.
            String nodeId = getDataRuleTreeFocusNode();
            // 实体编码位于节点id中'|'与'@'之间
            String entityNum = nodeId.substring(nodeId.indexOf('|') + 1,nodeId.indexOf('@'));
            beforeQuickAddNewEvent.getShowParameter().getCustomParams().put("DataRule_treeSelected", entityNum);
        });

        Button btnAddNode = this.getControl("btn_addnode");
        btnAddNode.addClickListener(new ClickListener() {

            public void click(EventObject event) {

                // 检查左边选择节点是否为空

                List<String> selNodeIds = (List<String>) allFuncPermTreeView.getTreeState().getSelectedNodeId();

                String filterAppId = null;

                //以【查询】按钮上的小菜单，选择指定【包含所有账号】开始授权，也不限域到应用
                Boolean includeAll = (Boolean) getModel().getValue("chkincludeall");

                if (!includeAll) {

                    //指定应用
                    DynamicObject app = (DynamicObject) getModel().getValue("bizdomain");

                    if (app != null) {

                        filterAppId = app.getString("id");

                        filterAppId = getOriginalAppId(filterAppId);

                    }

                }

                userFuncPermTreeUtil.addFuncPermNode(filterAppId);

                if (!(selNodeIds == null || selNodeIds.isEmpty())) {

                    recordDataChangeFlag();

                    clearAllEntryRow("list_fieldperm");

                    // An empty node clears the field-permission tree's focus after the function
                    // tree changes. This matches the cleared field list.
                    TreeNode treeNode = new TreeNode();

                    fieldPermTreeView.focusNode(treeNode);

                    recordDataChangeFlag();

                } else {

                    getView().showTipNotification(
                            ResManager.loadKDString("请先选中节点。", "RoleEditNewPlugin_1", "bos-permission-formplugin", new Object[0]));

                    return;
                }

            }

        });

        Button btnDelNode = this.getControl("btn_delnode");
        btnDelNode.addClickListener(new ClickListener() {

            @SuppressWarnings("unchecked")

            public void click(EventObject event) {

                // 检查右边选择节点是否为空

                List<Map<String, Object>> checkNodeInfos = (List<Map<String, Object>>) funcPermTreeView.getTreeState()
                        .getCheckedNodes();

                if (!(checkNodeInfos == null || checkNodeInfos.isEmpty())) {

                    clearCache(checkNodeInfos);

                    // Copy mode is detected by the presence of the "iscopy" parameter alone. Its
                    // value is never read.
                    boolean isCopyRole = false;
                    FormShowParameter fsp = getView().getFormShowParameter();
                    if(fsp.getCustomParams().containsKey(ISCOPY)){
                        isCopyRole = true;
                    }

                    // Removal runs twice: first for ordinary field permissions, then for
                    // sensitive-field permissions, each with its own cache keys and change flag.
                    removeFunc2Fps(checkNodeInfos, "PGCACHE_FPS_STR",
                            "PGCACHE_MAYCHANGE_FPS_STR", "fps_change", false, isCopyRole);
                    // 将敏感字段的角色权限删除
                    removeFunc2Fps(checkNodeInfos, "PGCACHE_FPS_SENSITIVE_STR",
                            "PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR", "fps_sensitive_change",
                            true, isCopyRole);

                    String showForSpecial = (String) getView().getFormShowParameter()
                            .getCustomParam("FormShowParam_ShowForSpecialUser");

                    // The special-user mode removes every checked node. Otherwise removal goes
                    // through the app-charge-range check, and any message it returns is shown as
                    // an error.
                    if (VALUE_TRUE.equals(showForSpecial)) {

                        userFuncPermTreeUtil.removeFuncPermNode(checkNodeInfos);

                    } else {

                        String mes = userFuncPermTreeUtil.removeFuncPermNodeInAppChargeRange(checkNodeInfos);

                        if (StringUtils.isNotEmpty(mes)) {

                            getView().showErrorNotification(mes);
                        }

                    }

                    // Only one of the three data-rule caches is pruned, depending on which model
                    // is enabled. The data-rule entry grids are cleared only when the old
                    // data-perm model is off.
                    if (hasEnableOldDataRule) {
                        removeRelatedDataPermPageCache();
                    }else {
                        if (hasEnableRoleDataRuleNewModel) {
                            removeRelateDataRuleNewMdlPageCache(checkNodeInfos);
                        } else {
                            removeRelateDataRuleOldMdlPageCache();
                        }

                        clearAllEntryRow("entryentity_datarule");
                        clearAllEntryRow("entryentity_bddatarule");
                    }

                    clearAllEntryRow("list_fieldperm");

                    clearAllEntryRow("entryentity_fps");

                    clearAllEntryRow("entryentity_fps_sensitive");
                    // Focusing an empty node clears the field-permission tree's focus, so the
                    // field list cleared above is not refilled for a removed node.
                    TreeNode treeNode = new TreeNode();

                    fieldPermTreeView.focusNode(treeNode);//功能权限树删除节点字段树也删除节点

                    recordDataChangeFlag();

                } else {

                    getView().showTipNotification(
                            ResManager.loadKDString("请先选中节点。", "RoleEditNewPlugin_1", "bos-permission-formplugin", new Object[0]));

                    return;

                }

            }

            // For the new data-rule model: marks the cached entity rules that belong to the
            // unchecked function nodes as deleted. Cloud, app and root ("#FIRST") nodes are
            // expanded down to entity nodes through the node map. Node types not listed are
            // ignored.
            private void removeRelateDataRuleNewMdlPageCache(List<Map<String, Object>> checkNodeInfos){

                DataRulesInfo dataRulesInfoFromCache = getDataRulesInfoFromCache();

                if (dataRulesInfoFromCache == null) {
                    return;
                }

                List<EntDataRuleInfo> entDrInfos = dataRulesInfoFromCache.getEntDataRuleInfos();

                if (entDrInfos != null && !entDrInfos.isEmpty()) {
                    Map<String, List<String>> nodeMap = userFuncPermTreeUtil.getNodeMap();
                    if (nodeMap != null && !nodeMap.isEmpty()) {
                        boolean hasRemoved = false;
                        for (Map<String, Object> map : checkNodeInfos) {
                            String nodeId = (String)map.get("id");
                            // The type is everything from the first '#' to the end, '#' included,
                            // so "x|y#app" gives "#app", which matches the case labels. An id
                            // without '#' makes substring(-1) throw.
                            String nodeType = nodeId.substring(nodeId.indexOf('#'));
                            boolean tempHasRemoved = false;

                            // 按节点类型逐层找到其下的实体节点
                            switch (nodeType) {
                                case "#entity":
                                    tempHasRemoved = removeDrNewMdlCacheByFunPermEntCache(entDrInfos, nodeId);
                                    if (tempHasRemoved) {
                                        hasRemoved = true;
                                    }
                                    break;
                                case "#app":
                                    List<String> childIds = nodeMap.get(nodeId);
                                    if (CollectionUtils.isEmpty(childIds)) {
                                        break;
                                    }
                                    for (String key : childIds) {
                                        tempHasRemoved = removeDrNewMdlCacheByFunPermEntCache(entDrInfos, key);
                                        if (tempHasRemoved) {
                                            hasRemoved = true;
                                        }
                                    }
                                    break;

                                case "#cloud":
                                    List<String> appNodeIdSet = nodeMap.get(nodeId);
                                    if (CollectionUtils.isEmpty(appNodeIdSet)) {
                                        break;
                                    }
                                    for (String appNodeId : appNodeIdSet) {
                                        List<String> entityNodeIdSet = nodeMap.get(appNodeId);
                                        if (CollectionUtils.isEmpty(entityNodeIdSet)) {
                                            break;
                                        }
                                        for (String key : entityNodeIdSet) {
                                            tempHasRemoved = removeDrNewMdlCacheByFunPermEntCache(entDrInfos, key);
                                            if (tempHasRemoved) {
                                                hasRemoved = true;
                                            }
                                        }
                                    }
                                    break;
                                case "#FIRST":
                                    List<String> cloudNodeIds = nodeMap.get(nodeId);
                                    if (CollectionUtils.isEmpty(cloudNodeIds)) {
                                        break;
                                    }
                                    for (String cloudNodeId : cloudNodeIds) {
                                        List<String> appNodeIds = nodeMap.get(cloudNodeId);
                                        if (CollectionUtils.isEmpty(appNodeIds)) {
                                            break;
                                        }
                                        for (String appNodeId : appNodeIds) {
                                            List<String> entityNodeIds = nodeMap.get(appNodeId);
                                            if (CollectionUtils.isEmpty(entityNodeIds)) {
                                                break;
                                            }
                                            for (String entityNodeId : entityNodeIds) {
                                                tempHasRemoved = removeDrNewMdlCacheByFunPermEntCache(entDrInfos, entityNodeId);
                                                if (tempHasRemoved) {
                                                    hasRemoved = true;
                                                }
                                            }
                                        }
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                        // The whole info is flagged UPDATE only when at least one entity rule was
                        // flagged DEL.
                        if (hasRemoved) {
                            dataRulesInfoFromCache.setDataChangeType(EnumsDataChangeType.UPDATE);
                        }
                        // The cache is written back even when nothing matched, so null entries
                        // dropped during the scan are persisted too.
                        resetDrNewMdlCache(dataRulesInfoFromCache);
                    }
                }
            }

            private boolean removeDrNewMdlCacheByFunPermEntCache(List<EntDataRuleInfo> entDrInfos, String nodeId) {

                boolean hasChanged = false;
                // 实体key位于节点id中'|'与'#'之间
                String entKey = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('#'));

                String entNumFromNode = getEntityNumFromEntityKey(entKey);

                String appIdFromNode =  getAppIdFromEntityKey(entKey);

                // An explicit iterator lets null entries be dropped from the cached list in place.
                // A for-each loop would throw ConcurrentModificationException on remove.
                for (Iterator<EntDataRuleInfo> iterator = entDrInfos.iterator(); iterator.hasNext(); ) {

                    EntDataRuleInfo entDrInfo = iterator.next();

                    if (entDrInfo == null) {
                        iterator.remove();
                        continue;
                    }

                    String appIdFromCache = entDrInfo.getAppId();

                    String entNumFromCache = entDrInfo.getEntityNum();

                    // An entry matches only when both app id and entity number are equal.
                    // Objects.equals treats two nulls as equal and does not throw on null.
                    if (Objects.equals(appIdFromNode, appIdFromCache) && Objects.equals(entNumFromNode, entNumFromCache)) {

                        hasChanged = true;

                        // Matched rules stay in the list and are only flagged DEL, so the flag
                        // reaches the cache written back by resetDrNewMdlCache instead of the
                        // entry silently vanishing.
                        entDrInfo.setDataChangeType(EnumsDataChangeType.DEL);
                    }
                }

                return hasChanged;

            }


            //删除功能权限树中已不存在的节点对应的数据权限缓存
            private void removeRelatedDataPermPageCache() {
                // Returns at once when the old data-rule model is off, so it leaves the data-perm
                // cache untouched in that case.
                if (!hasEnableOldDataRule) {
                    return;
                }

                Map<String,Object> allEntityMap = loadAllEntityDataPermFromPageCache();

                if (!CollectionUtils.isEmpty(allEntityMap)) {
                    Iterator<String> keySetIter = allEntityMap.keySet().iterator();
                    if (keySetIter != null) {
                        // Keys to drop are gathered first and removed after the loop, because
                        // removing from the map while iterating its keySet would throw
                        // ConcurrentModificationException.
                        List<String> forDelCache = new ArrayList<>();
                        while ( keySetIter.hasNext() ) {
                            String curNodeId = keySetIter.next();
                            // 组装key
                            if (! checkIfExistInDataPermTree( "nodeMap$" +
                                    funcPermTreeView.getKey(), curNodeId)) {
                                forDelCache.add(curNodeId);
                            }

                        }

                        for (String forDelNodeKey : forDelCache) {
                            allEntityMap.remove(forDelNodeKey);
                        }
                        // The pruned map is serialized back, because later reads of
                        // "dataPermCache" come from this JSON, not from the local map.
                        permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(allEntityMap));
                    }
                }

                PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);

                clearDataPermFilterGrid();
            }

            private void removeRelateDataRuleOldMdlPageCache() {
                String allDataRuleJsonStr = permPageCacheUtil.get("dataRuleCache");
                if (StringUtils.isEmpty(allDataRuleJsonStr)) {
                    return;
                }
                @SuppressWarnings("unchecked")
                Map<String,String> entDataRuleMap = SerializationUtils.fromJsonString(allDataRuleJsonStr,
                        Map.class);

                if (entDataRuleMap != null && !entDataRuleMap.isEmpty()) {
                    Iterator<String> keySetIter = entDataRuleMap.keySet().iterator();
                    if (keySetIter == null ) {
                        return;
                    }
                    // Same pruning as the data-perm cache, applied to "dataRuleCache". The result
                    // is written back even if no key was removed.
                    List<String> forDelCache = new ArrayList<>();
                    while (keySetIter.hasNext()) {
                        String curNodeId =  keySetIter.next();

                        if (! checkIfExistInDataPermTree("nodeMap$" +
                                funcPermTreeView.getKey(), curNodeId)) {
                            forDelCache.add(curNodeId);
                        }
                    }

                    for (String forDelNodeKey : forDelCache) {
                        entDataRuleMap.remove(forDelNodeKey);

                    }

                    permPageCacheUtil.put("dataRuleCache", SerializationUtils.toJsonString(entDataRuleMap));
                }
            }

        });

        // 主工具栏按钮点击处理
        Toolbar mainToolBar = this.getControl("tbmain");
        mainToolBar.addItemClickListener(new ItemClickListener() {
            @Override
            public void beforeItemClick(BeforeItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                // Before saving, the focused data-rule and field-permission nodes are recorded,
                // but only entity nodes, recognised by ENTITY_SUFFIX. Any other focus leaves the
                // previously cached value in place.
                if ("bar_save".equals(itemKey)) {
                    TreeView treeDatarule = getControl("tree_datarule");
                    String focusNodeId = treeDatarule.getTreeState().getFocusNodeId();
                    if (focusNodeId != null && focusNodeId.contains(ENTITY_SUFFIX)) {
                        permPageCacheUtil.put(DATARULE_FOCUSENTITYNODEID, focusNodeId);
                    }

                    TreeView treeFieldPerm = getControl("tree_fieldperm");
                    String fieldPermFocusNodeId = treeFieldPerm.getTreeState().getFocusNodeId();
                    if (fieldPermFocusNodeId != null && fieldPermFocusNodeId.contains(ENTITY_SUFFIX)) {
                        // The field-permission focus is stored as the whole serialized node. The
                        // data-rule focus is stored as its id only.
                        permPageCacheUtil.put(FIELDPERM_FOCUSENTITYNODE, SerializationUtils.toJsonString(treeFieldPerm.getTreeState().getFocusNode()));
                    }
                }
            }

            @Override
            public void itemClick(ItemClickEvent evt) {
                String itemKey = evt.getItemKey();
                String roleId = (String) getModel().getDataEntity().getPkValue();
                IFormView iFormView = getView();
                if ("baritem_new".equals(itemKey)) {
                    // When data has changed, creating a new role is deferred to the
                    // "confirm_isNewRole" confirm callback instead of calling newRole here.
                    if (getModel().getDataChanged()) {
                        getView().showConfirm(
                            ResManager.loadKDString("数据已改变，是否继续新增角色？", "RoleEditNewPlugin_2", "bos-permission-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("confirm_isNewRole"));
                    } else {
                        newRole();
                    }
                } else if ("bar_delete".equals(itemKey)) {
                    delete();
                } else if ("bar_enable".equals(itemKey)) {
                    RoleEditNewPlugin.enableRole(iFormView, roleId);
                } else if ("bar_disable".equals(itemKey)) {
                    RoleEditNewPlugin.disableRole(iFormView, roleId);
                }
            }
        });

        // 给字段权限树增加节点点击监听器
        this.fieldPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {

            @Override
            public void treeNodeClick(TreeNodeEvent treeNodeEvent) {

                // Refreshing the field list writes to the model. The changed flag is captured
                // before and restored after, so a click alone does not mark the role as modified.
                boolean isDataChanged = getModel().getDataChanged();

                refreshFieldPermList("tree_fieldperm");

                getModel().setDataChanged(isDataChanged);
            }
        });

        // 给左树面板数据权限树增加节点点击监听器
        if (this.hasEnableOldDataRule){
            this.dataPermTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
                @Override
                public void treeNodeClick(TreeNodeEvent treeNodeEvent) {
                    // Same save-and-restore of the changed flag as the field tree, around the
                    // filter-grid refresh.
                    boolean isDataChanged = getModel().getDataChanged();
                    String previousFocusNodeId = permPageCacheUtil.get("pagecache_dataperm_previous_focusNode");
                    refreshFilterGridByTreeNodeClick(previousFocusNodeId);
                    getModel().setDataChanged(isDataChanged);
                }
            });
        }

        Search allFuncPermSearch = this.getControl("allfuncpermsearchap");
        allFuncPermSearch.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent see) {
                String searchText = see.getText();
                // A primitive cast: a null value from the checkbox would throw on unboxing.
                boolean includeAll = (boolean) RoleEditNewPlugin.this.getModel().getValue("chkincludeall");
                // Empty text leaves search mode, rebuilds the left tree and re-enables the
                // include-all checkbox.
                if (StringUtils.isEmpty(searchText)) {
                    refreshLeftTree();
                    permPageCacheUtil.remove("isSearchMode");
                    getView().setVisible(Boolean.TRUE, "chkincludeall");
                    getView().setEnable(Boolean.TRUE, "chkincludeall");
                    getView().updateView("tree_allfunctionperm");
                } else {
                    permPageCacheUtil.put("isSearchMode", "true");
                    getView().setVisible(Boolean.TRUE, "chkincludeall");
                    // During a search the include-all checkbox stays visible but is disabled, so
                    // the search scope cannot change mid-search.
                    getView().setEnable(Boolean.FALSE, "chkincludeall");
                    if (includeAll) {
                        // In the include-all case null is passed as the app list.
                        allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, null);
                    } else {
                        List<String> filterApps = new ArrayList<String>(10);
                        // Comma-separated app numbers from the form parameters take precedence
                        // over the chosen business app. Each number is resolved to an id, so "a,b"
                        // gives two ids.
                        String filterAppNumsStr = permPageCacheUtil.get("FormShowParam_appNum");
                        if (StringUtils.isNotEmpty(filterAppNumsStr)) {
                            String[] filterAppNumsArr = filterAppNumsStr.split(",");
                            if (ArrayUtils.isNotEmpty(filterAppNumsArr)) {
                                for (int i = 0; i < filterAppNumsArr.length; i++) {
                                    String id = AppHelper.getMetaAppInfo(filterAppNumsArr[i]).getId();
                                    filterApps.add(id);
                                }
                            }
                        } else {
                            // 指定应用
                            DynamicObject bizapp = (DynamicObject) RoleEditNewPlugin.this.getModel().getValue("bizdomain");
                            if (bizapp != null) {
                                String bizappId = (String) bizapp.get("id");
                                // The business app id is mapped through getOriginalAppId before it
                                // is used as a filter, as the add-node handler also does.
                                bizappId = getOriginalAppId(bizappId);
                                filterApps.add(bizappId);
                            }
                        }
                        allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, filterApps);
                    }
                }
            }
        });

        Search search = this.getControl("userfuncpermsearchap");
        search.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent see) {
                String searchText = see.getText();
                if (StringUtils.isEmpty(searchText)) {

                    // Empty text leaves user-tree search mode and rebuilds the tree from the
                    // parent map.
                    userFuncPermTreeUtil.refreshTreeByParentMap();

                    permPageCacheUtil.remove("isUserFuncPermTreeSearchMode");

                    getView().updateView("tree_funcperm");

                } else {

                    permPageCacheUtil.put("isUserFuncPermTreeSearchMode", "true");
                    userFuncPermTreeUtil.searchUserFuncPermTreeByText(searchText);

                }
            }
        });

        Search fieldPermSearch = this.getControl("fieldpermsearchap");

        fieldPermSearch.addEnterListener((searchEvent) -> {

            String text = searchEvent.getText();

            Boolean hasBeenSet = (Boolean) getModel().getValue("fieldshowsetup");

            if (StringUtils.isEmpty(text)) {

                refreshPermTreeView(null, fieldPermTreeView, hasBeenSet);

            } else {

                // The search is skipped when the user function tree util is null.
                if (userFuncPermTreeUtil != null) {

                    userFuncPermTreeUtil.searchPermTreeWithTreeView(text, fieldPermTreeView);

                }

            }

        });

        Search dataRuleSearch = this.getControl("datarulesearchap");

        dataRuleSearch.addEnterListener((searchEvent)->{

            String text = searchEvent.getText();

            Boolean hasBeenSet = (Boolean) this.getModel().getValue("show_datarulesetup");

            if (StringUtils.isEmpty(text)) {
                refreshDataRuleTreeView(hasBeenSet);
            } else {

                // With the setup view shown, the search runs on that tree. Otherwise the full tree
                // is searched under the same app-filter precedence as the left-tree search, and
                // its root is refocused.
                if (hasBeenSet) {
                    refreshDataRuleTreeView(hasBeenSet, text);
                }else {

                    List<String> filterApps = new ArrayList<String>(10);
                    String filterAppNumsStr = permPageCacheUtil.get("FormShowParam_appNum");
                    if (StringUtils.isNotEmpty(filterAppNumsStr)) {
                        String[] filterAppNumsArr = filterAppNumsStr.split(",");
                        if (ArrayUtils.isNotEmpty(filterAppNumsArr)) {
                            for (int i = 0; i < filterAppNumsArr.length; i++) {
                                String id = AppHelper.getMetaAppInfo(filterAppNumsArr[i]).getId();
                                filterApps.add(id);
                            }
                        }
                    } else {
                        //指定应用
                        DynamicObject bizapp = (DynamicObject) this.getModel().getValue("bizdomain");

                        if (bizapp != null) {

                            String bizappId = (String) bizapp.get("id");
                            bizappId = getOriginalAppId(bizappId);
                            filterApps.add(bizappId);
                        }
                    }

                    TreeNode rootNode = dataRuleTreeUtil.searchAllFuncPermTreeByText(text, filterApps);

                    // The data-rule list is refreshed after refocusing, so it follows the new
                    // focus.
                    dataRuleTreeView.focusNode(rootNode);

                    refreshDataRuleList();

                }

            }

        });

        // 敏感字段行点击时为单据详情赋值
        EntryGrid entryGridSensitiveFps = this.getControl("entryentity_fps_sensitive");

        entryGridSensitiveFps.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {

                // The interface's default handling runs before the detail parameters are filled.
                RowClickEventListener.super.entryRowClick(evt);

                //为单据详情赋值
                readyForViewDetial();
            }

        });

        // 普通字段行点击时清空单据详情参数
        EntryGrid entryGridFps = this.getControl("entryentity_fps");

        entryGridFps.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {

                RowClickEventListener.super.entryRowClick(evt);

                // Clearing both detail parameters on an ordinary field row stops a detail view
                // prepared from a sensitive row from being reused.
                getPageCache().put("formShowCustomParam_entityNumviewdetail", "");

                getPageCache().put("formShowCustomParam_appIdviewdetail", "");

            }

        });



    }


}
