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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import java.util.stream.Collectors;
import kd.bos.bill.OperationStatus;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.ShowType;
import kd.bos.permission.cache.constant.NormalConst;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.constant.form.RoleEditNewConst;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.SessionManager;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.DataRuleInfoSerializeUtil;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.perm.req.field.ComRoleFieldPermSchemeReq;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.MainEntityType;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.ORM;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.permission.cache.DataRuleCache;
import java.text.SimpleDateFormat;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;
import kd.bos.lang.Lang;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.formplugin.constant.form.AssignPermConst;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.model.DataRulesInfo.DataRulesEntryInfo;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFieldPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.cache.helper.FieldPermSchemeHelper;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.QueryEntityType;
import kd.bos.form.ShowFormHelper;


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
     * Set in initialVariable from PermCommonUtil. When true, the role's data rules are kept as one
     * DataRulesInfo under the page cache key "dataRuleCache_newModel". When false, and the legacy
     * data permission mode is also off, they are kept as a map from "entityNum@appId" to rule JSON
     * under "dataRuleCache". Most data rule methods branch on this flag.
     */
    protected boolean hasEnableRoleDataRuleNewModel = false;


    /**
     * Entity number of the role-to-permission-item rows; loadFuncPermInfo queries the same entity
     * by its literal name.
     */
    public static final String BIZOBJID = "perm_roleperm";
    /**
     * Marker stored as an entity's value in the "dataRuleCache" map. It means the entity was
     * already looked up and has no data rule, so refreshDataRuleList skips the database and
     * getWillDelAndAddDr emits a delete entry for it. The methods below spell the same literal
     * out.
     */
    private static final String FLAG_EMPTYDATA = "flag_EmptyData";
    /**
     * Resource project name passed to ResManager with the localized message keys of this class.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    /**
     * Page cache key holding the page id stored by setParentViewIdToCache. showRoleAssign and
     * beforeClosed append it to the ids of the assignment pages, so each role editor finds only
     * its own assignment tabs.
     */
    private static final String KEY_PARENT_VIEW_PAGE_ID = "parentViewPageId";
    private static final String STR_ASSIGN_ORG_USER = "-assignOrgUser-";//分配组织角色给用户
    private static final String STR_ASSIGN_DIM_USER = "-assignDimUser-";//分配维度角色给用户
    private static final String STR_ASSIGN_DIM_USRGRP = "-assignDimUsrGrp-";//分配维度角色给用户组
    private static final String STR_ASSIGN_USER_ORG = "-assignUserOrg-";//分配用户角色给用户组织
    /**
     * String forms of booleans. Page cache entries and custom params are compared as text, e.g.
     * the "treeNodeIsReportForm" cache value.
     */
    protected static final String VALUE_FALSE = "false";
    protected static final String VALUE_TRUE = "true";


    /**
     * Type suffix of entity-level nodes in tree node ids. Only ids containing it are remembered as
     * focus nodes before a save and accepted by getFocusEntityInfo.
     */
    protected static final String ENTITY_SUFFIX = "#entity";
    /**
     * Names of the async client callbacks sent by sendActionReFresh and matched in clientCallBack.
     */
    private static final String AFTERLOAD = "afterLoad";
    private static final String AFTERCREATENEW = "afterCreateNew";
    /**
     * Custom show parameter whose mere presence marks the page as copying an existing role; its
     * value is not read for that check.
     */
    private static final String ISCOPY = "iscopy";
    private static Log logger = LogFactory.getLog(RoleEditNewPlugin.class);
    /**
     * Page cache key with the id of the last clicked data rule tree node. getFocusEntityInfo and
     * getDataRuleTreeFocusNode fall back to it when a tree reports no focus node, and
     * refreshDataRuleTreeView removes it when the tree is rebuilt.
     */
    private static final String DATARULE_FOCUSENTITYNODEID = "datarule_focusentitynodeid";

    /**
     * Page cache key with the JSON of the field permission tree's focus node. It is written before
     * a save so that save() can rebuild the node and click it again to refill the field lists.
     */
    private static final String FIELDPERM_FOCUSENTITYNODE = "fieldperm_focusentitynode";

    /**
     * Page cache key set to "true" by afterCopyData. getWillDelAndAddDr then treats every cached
     * rule as a copy, and save() removes the key.
     */
    private static final String FLAG_AFTERCOPYDATA = "afterCopyData";

    /**
     * Page cache key recording the new-model switch as it was when the page first initialized.
     * initialVariable and the save branch of beforeDoOperation compare it with the current switch
     * value.
     */
    private static final String PGCACHEKEY_HASENABLEROLEDRNEWMDL ="pageCacheKey_hasEnableRoleDataRuleNewModel";

    /**
     * Dimension type resolved in initialVariable. setVisible compares it with "bos_org" to choose
     * between org and dimension columns. setFpsPageCacheByView passes it when it has to create the
     * user function tree helper itself.
     */
    private String permCtrlType;

    /**
     * setPermCtrlType:<br> 设置权限类型
     *
     */
    private void setPermCtrlType(String permCtrlType) {
        this.permCtrlType = permCtrlType;
    }

    /**
     * Shared tip telling the user to choose an entity node first. Operations that need a focused
     * entity in the data rule or field permission tree show it when there is none.
     */
    protected static String getMessage1() {
        return ConstantsHelper.getDesc_PleaseChooseEntNodeFirst();
    }

    /**
     * Registers the control listeners of the page after the base class's listeners. It uses
     * allFuncPermTreeUtil, dataRuleTreeUtil and userFuncPermTreeUtil, which initialVariable
     * assigns. The tree, search and grid handlers below read and write the shared page cache.
     */
    @Override
    protected void addListener(){

        super.addListener();

        allFuncPermTreeUtil.initListener();
        // initialVariable creates userFuncPermTreeUtil only when reqReturn() is false, so its
        // listeners are skipped for the same close or release requests.
        if (!reqReturn()) {
            userFuncPermTreeUtil.initListener();
        }

        // Child nodes of the data rule tree load on demand through queryTreeNodeChildren of this
        // class, which applies the current search and "show set rules" filters.
        dataRuleTreeView.addTreeNodeQueryListener(this);

        dataRuleTreeView.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override

            public void treeNodeClick(TreeNodeEvent treeNodeEvent) {

                // The node id is cached before anything else, so getFocusEntityInfo still finds
                // the entity when a later request reports no focus node.
                String nodeId = (String)treeNodeEvent.getNodeId();

                //记录此次操作的实体

                permPageCacheUtil.put(DATARULE_FOCUSENTITYNODEID, nodeId);

                // Stores "treeNodeIsReportForm" in the page cache; the tab choice below and the
                // newentry_datarule check in beforeDoOperation both read it.
                allFuncPermTreeUtil.recordIsReportFormOrNotByTreeNodeId(nodeId);

                //刷新右侧过滤条件列表和下方树形树

                refreshDataRuleList();

                Tab tab = (Tab) getControl("tab_datarule");

                String treeNodeIsReportForm = permPageCacheUtil.get("treeNodeIsReportForm");

                // Report-form entities only get the base data range tab; any other entity opens on
                // the permission item rule tab.
                if (VALUE_TRUE.equals(treeNodeIsReportForm)) {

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

            // Narrows the creator admin group F7 for users who are not super admins; super admins
            // return before any filter is added.
            long curUserId = RequestContext.get().getCurrUserId();

            //如果当前用户是超级管理员，可以分配所有管理员组，否则只能看到管理自己的管理员组
            boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(curUserId, "10");
            if ( isSuperAdmin ) {
                return;
            }

            List<QFilter> customQFilters = evt.getCustomQFilters();
            // The event may carry no filter list. A new list is made and set back on the event,
            // since adding to a fresh local list alone would not reach the F7.
            if ( customQFilters == null || customQFilters.isEmpty() ) {
                customQFilters = new ArrayList<QFilter>();
            }

            List<Long> adminGrpIds = AdminGroupService.getAdminGrpIdsByUser(curUserId);
            // With a null group list no filter is added at all; with any list, including an empty
            // one, only ids in it are offered.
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
            // Quick add from the base data grid passes the entity number of the grid's first
            // selected row as "DataRule_entityNum".
            int rowIndex= ((EntryGrid)this.getView().getControl("entryentity_bddatarule")).getSelectRows()[0];
            DynamicObject bdentity = (DynamicObject)this.getModel().getValue("bdentity", rowIndex);
            if(bdentity != null) {
                String number = String.valueOf(bdentity.get("number"));
                beforeQuickAddNewEvent.getShowParameter().getCustomParams().put("DataRule_entityNum", number);
            }
        });
        //从实体树 节点新增数据范围的快速新建， 挂上新增实体参数
        datarule.addBeforeQuickAddNewListener(   beforeQuickAddNewEvent -> {
            // The node id comes from the tree focus, or from the cached node id when the tree has
            // none. Example: "p|demo@a1#entity" has '|' at 1 and '@' at 6, so substring(2, 6)
            // gives "demo", passed as "DataRule_treeSelected".
            String nodeId = getDataRuleTreeFocusNode();
            // 实体编码位于节点id中'|'与'@'之间
            String entityNum = nodeId.substring(nodeId.indexOf('|') + 1,nodeId.indexOf('@'));
            beforeQuickAddNewEvent.getShowParameter().getCustomParams().put("DataRule_treeSelected", entityNum);
        });

        // Adds the nodes selected in the all-function tree to the role's function permission tree.
        Button btnAddNode = this.getControl("btn_addnode");
        btnAddNode.addClickListener(new ClickListener() {

            public void click(EventObject event) {

                // 检查左边选择节点是否为空

                List<String> selNodeIds = (List<String>) allFuncPermTreeView.getTreeState().getSelectedNodeId();

                // The app filter stays null, meaning no app limit, when "include all" is checked
                // or no app is chosen. Otherwise it is the chosen app's master id from
                // getOriginalAppId.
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

                // With a selection, the role is marked changed, the field permission list is
                // cleared and the field tree gets an empty focus node, so no stale entity stays
                // selected there.
                if (!(selNodeIds == null || selNodeIds.isEmpty())) {

                    recordDataChangeFlag();

                    clearAllEntryRow("list_fieldperm");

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
        // Removes the nodes checked in the role's function permission tree, together with the
        // field permissions, schemes and data rules cached for the entities under them.
        btnDelNode.addClickListener(new ClickListener() {

            @SuppressWarnings("unchecked")

            public void click(EventObject event) {

                // 检查右边选择节点是否为空

                List<Map<String, Object>> checkNodeInfos = funcPermTreeView.getTreeState()
                        .getCheckedNodes();

                if (!(checkNodeInfos == null || checkNodeInfos.isEmpty())) {

                    // Cache cleanup and scheme removal run first, while the checked nodes are
                    // still in the tree. Both resolve cloud and app nodes to their entity nodes
                    // through userFuncPermTreeUtil.getNodeMap().
                    clearCache(checkNodeInfos);

                    // Copy mode makes removeFunc2Fps record the copied role's schemes as
                    // may-change entries while it loads them.
                    boolean isCopyRole = false;
                    FormShowParameter fsp = getView().getFormShowParameter();
                    if(fsp.getCustomParams().containsKey(ISCOPY)){
                        isCopyRole = true;
                    }

                    // Normal schemes are handled first, then sensitive ones. Each call names the
                    // scheme cache, its may-change cache and its change flag.
                    removeFunc2Fps(checkNodeInfos, "PGCACHE_FPS_STR",
                            "PGCACHE_MAYCHANGE_FPS_STR", "fps_change", false, isCopyRole);
                    // 将敏感字段的角色权限删除
                    removeFunc2Fps(checkNodeInfos, "PGCACHE_FPS_SENSITIVE_STR",
                            "PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR", "fps_sensitive_change",
                            true, isCopyRole);

                    // With the special-user parameter "true" every checked node is removed.
                    // Otherwise removal is limited to apps the admin is in charge of, and the
                    // returned message lists what was refused.
                    String showForSpecial = (String) getView().getFormShowParameter()
                            .getCustomParam("FormShowParam_ShowForSpecialUser");

                    if (VALUE_TRUE.equals(showForSpecial)) {

                        userFuncPermTreeUtil.removeFuncPermNode(checkNodeInfos);

                    } else {

                        String mes = userFuncPermTreeUtil.removeFuncPermNodeInAppChargeRange(checkNodeInfos);

                        if (StringUtils.isNotEmpty(mes)) {

                            getView().showErrorNotification(mes);
                        }

                    }

                    // Data cleanup follows the active mode. The legacy mode prunes "dataPermCache"
                    // by tree membership, the new model marks matching entities DEL, and the old
                    // rule model prunes "dataRuleCache"; in both rule modes the rule grids are
                    // emptied.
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

                    // The field list, both scheme grids and the field tree focus are reset, since
                    // the entity they showed may just have been removed.
                    clearAllEntryRow("list_fieldperm");

                    clearAllEntryRow("entryentity_fps");

                    clearAllEntryRow("entryentity_fps_sensitive");
                    TreeNode treeNode = new TreeNode();

                    fieldPermTreeView.focusNode(treeNode);//功能权限树删除节点字段树也删除节点

                    recordDataChangeFlag();

                } else {

                    getView().showTipNotification(
                            ResManager.loadKDString("请先选中节点。", "RoleEditNewPlugin_1", "bos-permission-formplugin", new Object[0]));

                    return;

                }

            }

            // Marks the cached data rules of the entities under the checked nodes as DEL instead
            // of dropping them, so getWillDelAndAddNewDrMdl can still send their deletions on
            // save.
            private void removeRelateDataRuleNewMdlPageCache(List<Map<String, Object>> checkNodeInfos){

                DataRulesInfo dataRulesInfoFromCache = getDataRulesInfoFromCache();

                if (dataRulesInfoFromCache == null) {
                    return;
                }

                List<EntDataRuleInfo> entDrInfos = dataRulesInfoFromCache.getEntDataRuleInfos();

                if (entDrInfos != null && !entDrInfos.isEmpty()) {
                    // getNodeMap maps each node id to its child ids: the root to clouds, a cloud
                    // to apps and an app to entity nodes.
                    Map<String, List<String>> nodeMap = userFuncPermTreeUtil.getNodeMap();
                    if (nodeMap != null && !nodeMap.isEmpty()) {
                        boolean hasRemoved = false;
                        for (Map<String, Object> map : checkNodeInfos) {
                            String nodeId = (String)map.get("id");
                            // The node type is the id's tail from the first '#', e.g. "#app" for
                            // "a1#app".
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
                        // Marking the whole DataRulesInfo UPDATE makes getWillDelAndAddNewDrMdl
                        // walk its entries on save; with a DEFAULT mark it returns without sending
                        // anything.
                        if (hasRemoved) {
                            dataRulesInfoFromCache.setDataChangeType(EnumsDataChangeType.UPDATE);
                        }
                        // The info is written back even when nothing matched, since it is a
                        // detached copy of the cache.
                        resetDrNewMdlCache(dataRulesInfoFromCache);
                    }
                }
            }

            // Marks DEL on every cached entity rule whose app id and entity number equal those of
            // the given entity node, and reports whether any matched. Null list entries are
            // removed along the way.
            private boolean removeDrNewMdlCacheByFunPermEntCache(List<EntDataRuleInfo> entDrInfos, String nodeId) {

                boolean hasChanged = false;
                // 实体key位于节点id中'|'与'#'之间
                String entKey = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('#'));

                // Example: "p|demo@a1#entity" yields the key "demo@a1", so the entity number is
                // "demo" and the app id "a1".
                String entNumFromNode = getEntityNumFromEntityKey(entKey);

                String appIdFromNode =  getAppIdFromEntityKey(entKey);

                for (Iterator<EntDataRuleInfo> iterator = entDrInfos.iterator(); iterator.hasNext(); ) {

                    EntDataRuleInfo entDrInfo = iterator.next();

                    if (entDrInfo == null) {
                        iterator.remove();
                        continue;
                    }

                    String appIdFromCache = entDrInfo.getAppId();

                    String entNumFromCache = entDrInfo.getEntityNum();

                    if (Objects.equals(appIdFromNode, appIdFromCache) && Objects.equals(entNumFromNode, entNumFromCache)) {

                        hasChanged = true;

                        entDrInfo.setDataChangeType(EnumsDataChangeType.DEL);
                    }
                }

                return hasChanged;

            }


            //删除功能权限树中已不存在的节点对应的数据权限缓存
            private void removeRelatedDataPermPageCache() {
                // Returns at once unless the legacy data permission mode is on. Keys of
                // "dataPermCache" are tree node ids.
                if (!hasEnableOldDataRule) {
                    return;
                }

                Map<String,Object> allEntityMap = loadAllEntityDataPermFromPageCache();

                if (!CollectionUtils.isEmpty(allEntityMap)) {
                    Iterator<String> keySetIter = allEntityMap.keySet().iterator();
                    if (keySetIter != null) {
                        // Keys to drop are collected first and removed after the loop, since
                        // removing while iterating the key set would break the iterator.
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
                        permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(allEntityMap));
                    }
                }

                // The add button of the filter grid is hidden and the grid cleared, because no
                // entity is focused after the removal.
                PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);

                clearDataPermFilterGrid();
            }

            private void removeRelateDataRuleOldMdlPageCache() {
                // Drops the entries of "dataRuleCache" whose key checkIfExistInDataPermTree
                // reports missing from the function tree's node map, then writes the map back.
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
                // Save clicks remember the entities focused in the data rule and field permission
                // trees before the save runs, so the focus can be restored afterwards.
                if ("bar_save".equals(itemKey)) {
                    TreeView treeDatarule = getControl("tree_datarule");
                    String focusNodeId = treeDatarule.getTreeState().getFocusNodeId();
                    if (focusNodeId != null && focusNodeId.contains(ENTITY_SUFFIX)) {
                        permPageCacheUtil.put(DATARULE_FOCUSENTITYNODEID, focusNodeId);
                    }

                    TreeView treeFieldPerm = getControl("tree_fieldperm");
                    String fieldPermFocusNodeId = treeFieldPerm.getTreeState().getFocusNodeId();
                    if (fieldPermFocusNodeId != null && fieldPermFocusNodeId.contains(ENTITY_SUFFIX)) {
                        // The whole focus node is stored as JSON because save() needs its parent
                        // id, id and text to rebuild it.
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
                    // With unsaved changes the user confirms first; confirmCallBack handles
                    // "confirm_isNewRole" and calls newRole on Yes.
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
                    // Enable and disable act on the database record directly through the static
                    // helpers below, not through the page's own operation.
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

                // Refreshing the list writes model values, so the data-changed flag is saved
                // before and restored after; merely clicking a node never marks the role dirty.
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
                    boolean isDataChanged = getModel().getDataChanged();
                    // The previous focus node lets refreshFilterGridByTreeNodeClick ignore a click
                    // on the node already shown.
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
                // An empty search restores the normal tree and re-enables "include all". A
                // non-empty search sets "isSearchMode" and locks the checkbox while results are
                // shown.
                String searchText = see.getText();
                boolean includeAll = (boolean) RoleEditNewPlugin.this.getModel().getValue("chkincludeall");
                if (StringUtils.isEmpty(searchText)) {
                    refreshLeftTree();
                    permPageCacheUtil.remove("isSearchMode");
                    getView().setVisible(Boolean.TRUE, "chkincludeall");
                    getView().setEnable(Boolean.TRUE, "chkincludeall");
                    getView().updateView("tree_allfunctionperm");
                } else {
                    permPageCacheUtil.put("isSearchMode", "true");
                    getView().setVisible(Boolean.TRUE, "chkincludeall");
                    getView().setEnable(Boolean.FALSE, "chkincludeall");
                    // With "include all" the search has no app filter. Otherwise it is limited to
                    // the apps in "FormShowParam_appNum" or, when that is empty, to the chosen
                    // app's master id.
                    if (includeAll) {
                        allFuncPermTreeUtil.searchAllFuncPermTreeByText(searchText, null);
                    } else {
                        List<String> filterApps = new ArrayList<String>(10);
                        String filterAppNumsStr = permPageCacheUtil.get("FormShowParam_appNum");
                        if (StringUtils.isNotEmpty(filterAppNumsStr)) {
                            // Example: "app1,app2" gives two app numbers, each turned into its id
                            // by AppHelper.getMetaAppInfo.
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
                // An empty search rebuilds the role tree from its parent map and leaves search
                // mode.
                if (StringUtils.isEmpty(searchText)) {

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

            // An empty text rebuilds the field tree, honouring the "show set only" checkbox; other
            // text lets the user helper filter the field tree.
            Boolean hasBeenSet = (Boolean) getModel().getValue("fieldshowsetup");

            if (StringUtils.isEmpty(text)) {

                refreshPermTreeView(null, fieldPermTreeView, hasBeenSet);

            } else {

                if (userFuncPermTreeUtil != null) {

                    userFuncPermTreeUtil.searchPermTreeWithTreeView(text, fieldPermTreeView);

                }

            }

        });

        Search dataRuleSearch = this.getControl("datarulesearchap");

        dataRuleSearch.addEnterListener((searchEvent)->{

            String text = searchEvent.getText();

            // When "show set rules" is on, the text narrows that filtered tree. Otherwise the full
            // data rule tree is searched within the app filter, the returned root is focused and
            // the rule grids refreshed.
            Boolean hasBeenSet = (Boolean) this.getModel().getValue("show_datarulesetup");

            if (StringUtils.isEmpty(text)) {
                refreshDataRuleTreeView(hasBeenSet);
            } else {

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

                // Clicking a normal scheme row clears the entity and app kept for the detail view,
                // which only sensitive rows set.
                getPageCache().put("formShowCustomParam_entityNumviewdetail", "");

                getPageCache().put("formShowCustomParam_appIdviewdetail", "");

            }

        });



    }
	
	/**
	 * Serializes the whole new-model DataRulesInfo into the page cache. Objects from
	 * getDataRulesInfoFromCache are detached copies, so every change to them must end with this
	 * call to be kept.
	 */
	private void resetDrNewMdlCache(DataRulesInfo dataRulesInfoFromCache) {
		permPageCacheUtil.put("dataRuleCache_newModel", SerializationUtils.toJsonString(dataRulesInfoFromCache));
	}
	
	private void readyForViewDetial() {
		// Stores the field tree's focused entity number and app id for the detail view; nothing is
		// stored when no entity node is focused.
		String[] entityInfo = this.getFocusEntityInfo("tree_fieldperm");
		if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
			return;
		}
		String appId = entityInfo[0];
		String currEntNum = entityInfo[1];
		this.getPageCache().put("formShowCustomParam_entityNumviewdetail", currEntNum);
		this.getPageCache().put("formShowCustomParam_appIdviewdetail", appId);
	}
	
	/**
	 * 关闭回调
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// Each action id belongs to a form this page opened: the base data field chooser, the
		// admin group list and the two scheme F7s.
		String actionId =  e.getActionId();
		switch (actionId) {
			case "CallBackId_bdPropKey"://数据规则字段权限：显式指定权限表单
				this.refreshDataRulePropKeyByF7(e);
				// Any returned value, a cancel result included, marks the data rules changed.
				if(e.getReturnData()!=null){
					permPageCacheUtil.put("datarule_change", Boolean.TRUE.toString());
				}
				break;
			case "CallBackId_newEntry_AdminGrp"://分级管理员
				this.refreshAdminGrpEntryByHelp(e);
				if(e.getReturnData()!=null){
					permPageCacheUtil.put("adminGrp_change", Boolean.TRUE.toString());
				}
				//如果新增了分级管理员,需要将单据的分级授权打勾
				int adminGroupEntryCount = this.getModel().getEntryRowCount("entry_assign_admingrp");
				// Any admin group row makes the public state "1", the state for which
				// validateBeforeSave requires admin group rows.
				if (adminGroupEntryCount > 0) {
					this.getModel().setValue("usescope", "1");
				}
				break;
			case "CLOSECALLBACK_ADDFPS_SENSITIVE": // 敏感功能权限，点击新增打开全部功能
				this.fpsCloseCallBack(e, true);
				break;
			case "CLOSECALLBACK_ADDFPS": //功能权限，点击新增打开全部功能
				this.fpsCloseCallBack(e, false);
				break;
			default:
				break;	
		}
	}

	private void fpsCloseCallBack(ClosedCallBackEvent e, boolean sensitive) {
		// Adds the schemes picked in the F7 to the normal or sensitive scheme grid and records
		// them in the matching page caches. The F7 already excludes schemes cached for the entity,
		// see showFpsF7.
		Object retData = e.getReturnData();
		if(null == retData){
			return;
		}
		if(retData instanceof ListSelectedRowCollection){
			ListSelectedRowCollection returnData = (ListSelectedRowCollection)retData;
			if(null == returnData || returnData.isEmpty()){
				return;
			}
			
			String entryProp = "fps_sensitive";
			String entryEntity = "entryentity_fps_sensitive";
			String fpsChange = "fps_sensitive_change";
			String pgCacheKey = "PGCACHE_FPS_SENSITIVE_STR";
			String mayChangePgCacheKey = "PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR";
			// The sensitive flag selects one of two parallel key sets; these names must match
			// those in getFpsParamList and refreshFieldPermList.
			if (!sensitive) {
				entryProp = "fps";
				entryEntity = "entryentity_fps";
				fpsChange = "fps_change";
				pgCacheKey = "PGCACHE_FPS_STR";
				mayChangePgCacheKey = "PGCACHE_MAYCHANGE_FPS_STR";
			}
			List<Object> pkIds = new ArrayList<>(returnData.size());		
			TableValueSetter vs = new TableValueSetter(new String[] {entryProp});
			// Rows are created in one batch between beginInit and endInit, and the grid is
			// refreshed once afterwards.
			getModel().beginInit();
			for(ListSelectedRow listSelectedRow:returnData){
				String fpsId = listSelectedRow.getPrimaryKeyValue().toString();	
				vs.addRow(new Object[]{fpsId});
				pkIds.add(fpsId);
			}
			((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(entryEntity, vs);
			getModel().endInit();
			getView().updateView(entryEntity);
			// 更新缓存
			this.setFpsPageCacheByView(pkIds, "add", pgCacheKey, mayChangePgCacheKey, fpsChange);
		}		
	}
	
	/**
	 * 刷新数据规则的绑定字段
	 */
	@SuppressWarnings("unchecked")
	private void refreshDataRulePropKeyByF7(ClosedCallBackEvent e){
		// Adds base data rule rows for the fields picked in the field chooser. It accepts two
		// result shapes and skips fields that already have a row.
		Object retData = e.getReturnData();
		if(null == retData){
			return;
		}
		Map<String,Object> map = null;
		if(retData instanceof Map<?,?>){
			map = (Map<String,Object>) retData;
			if(CollectionUtils.isEmpty(map)){
				return;
			}
		}
		else if(retData instanceof ListSelectedRowCollection){
			// A row list is turned into the map shape. Each primary key is "fieldNum||fieldName"
			// or "fieldNum||fieldName||entityNum". For "org||Org||bos_org" the first "||" is at 3,
			// giving "org" and "Org||bos_org", and the second split gives the name "Org" and the
			// entity "bos_org".
			map = new HashMap<>();
			ListSelectedRowCollection returnData = (ListSelectedRowCollection)retData;
			// A LinkedHashSet keeps the chooser's order, so new rows appear in the order picked.
			Set<String> ids = new LinkedHashSet<>();
			Map<String,String> fieldKeyEntNumMap = new HashMap<>();//记录复杂字段属于哪个实体
			Map<String,String> propInfo = new HashMap<>();
			for(ListSelectedRow listSelectedRow:returnData){
				String id2Name = listSelectedRow.getPrimaryKeyValue().toString();
				int index = id2Name.indexOf("||");
				String fieldNum = id2Name.substring(0, index);
				String fieldName = id2Name.substring(index + 2);
				int index2 = fieldName.indexOf("||");
				if (index2 != -1) {//复杂属性,如基础数据下的组织  - BOS  - 组织
					String fieldEntNum = fieldName.substring(index2 + 2);
					fieldName = fieldName.substring(0, index2);
					fieldKeyEntNumMap.put(fieldNum, fieldEntNum);
				}
				ids.add(fieldNum);
				propInfo.put(fieldNum, fieldName);
			}
			// The map gets the same keys the map-shaped result carries, so both shapes continue
			// through one path.
			map.put("returnDataResult", "returnDataSave");
			map.put("returnDataSelectedFieldIdArray", ids);
			map.put("returnDataSelectedFieldInfo", propInfo);
			map.put("returnData_SelectedFieldEntInfo",fieldKeyEntNumMap);
		}
		else{
			return;
		}
		String returnDataResult = (String)map.get("returnDataResult");
		if("returnDataCancel".equals(returnDataResult)){
			return;
		}
		if("returnDataSave".equals(returnDataResult)){
			Set<String> selBdPropKeys = (Set<String>)map.get("returnDataSelectedFieldIdArray");
			Map<String,String> propInfo = (Map<String,String>)map.get("returnDataSelectedFieldInfo");
			Map<String,String> fieldKeyEntNumMap = (Map<String,String>)map.get("returnData_SelectedFieldEntInfo");
			if(CollectionUtils.isEmpty(propInfo)){
				return;
			}
			DynamicObjectCollection bdRuleEntry= this.getModel().getEntryEntity("entryentity_bddatarule");
			for(String selBdPropKey:selBdPropKeys){
				
				//先判断是否已经有
				String selBdPropName = propInfo.get(selBdPropKey);
				String propEntNum = fieldKeyEntNumMap.get(selBdPropKey);
				//已经有了就不做任何处理
				boolean ifFound = false;
				// A field already in the grid is skipped, so picking it twice never yields two
				// rows.
				for(int i=0;i<bdRuleEntry.size();i++){
					DynamicObject row = bdRuleEntry.get(i);
					String oldBdPropKey = row.getString("bdpropkey");
					if(oldBdPropKey.equals(selBdPropKey)){
						ifFound = true;
						break;
					}
				}
				if(!ifFound){//如果没有
					this.getModel().beginInit();
					// 往分录新建一行
					int curIndex = this.getModel().createNewEntryRow("entryentity_bddatarule");
					this.getModel().setValue("bdpropkey", selBdPropKey,curIndex);
					this.getModel().setValue("bdpropname", selBdPropName,curIndex);
					this.getModel().setValue("bdentity", propEntNum,curIndex);
					// The scheme is left empty for the user to choose; validateBeforeSave refuses
					// to save a base data row without one.
					this.getModel().setValue("bddatarule", null,curIndex);
					this.getModel().endInit();
				}
				
			}
			this.getView().updateView("entryentity_bddatarule");
		}
	}
	
	/**
	 * 刷新分级管理员实体
	 */
	@SuppressWarnings("unchecked")
	private void refreshAdminGrpEntryByHelp(ClosedCallBackEvent e){
		// Appends one admin group row per id returned from the list; showAdminGrpHelpForm already
		// excludes groups that have rows.
		Object retData = e.getReturnData();
		if(null == retData){
			return;
		}
		if(!(retData instanceof ListSelectedRowCollection)){
			return;
		}
		List<Long> adminGrpIds = new ArrayList<>();
		ListSelectedRowCollection lsrc = (ListSelectedRowCollection)retData;
		for(ListSelectedRow lsr:lsrc){
			// Primary keys of the admin group list are cast to Long.
			Long adminGrpId = (Long)lsr.getPrimaryKeyValue();
			adminGrpIds.add(adminGrpId);
		}
		if(adminGrpIds.isEmpty()){
			return;
		}
		int newAdminGroupCount= adminGrpIds.size();
		// New rows get only the group id; the modifiable flag is not set here.
		this.getModel().beginInit();
		for (int i = 0; i < newAdminGroupCount; i++) {
			int newIndex = this.getModel().createNewEntryRow("entry_assign_admingrp");
			this.getModel().setValue("admingrp", adminGrpIds.get(i),newIndex);
		}
		this.getModel().endInit();
		this.getView().updateView("entry_assign_admingrp");
		permPageCacheUtil.put("adminGrp_change", Boolean.TRUE.toString());
	}
	
	/**
	 * 注册事件,用于动态过滤F7值范围
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);		
		//权限项的过滤: 只能是对应数据实体有权限项
		BasedataEdit permItemBdEdit = (BasedataEdit)this.getControl("permitem");
		// The permission item F7 offers the focused entity's permission items, minus those already
		// used in the rule grid and minus two fixed item ids. Example: items {A, B, C} with A in a
		// row leave {B, C}; with none left the filter is "id in" an empty set.
		permItemBdEdit.addBeforeF7SelectListener(evt->{
			String[] entityInfo = this.getFocusEntityInfo("tree_datarule");
			if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
				return;
			}
			Set<String> clonePermItems = new HashSet<String>(EntityMetadataCache.getPermissionItems(entityInfo[1]));
			int entryCount= this.getModel().getEntryRowCount("entryentity_datarule");
			for(int i=0;i<entryCount;i++){
				DynamicObject permItemObj = (DynamicObject)this.getModel().getValue("permitem", i);
				if(permItemObj!=null){
					clonePermItems.remove(permItemObj.getPkValue().toString());
				}
			}
			List<QFilter> qList = new ArrayList<QFilter>();
			if(!CollectionUtils.isEmpty(clonePermItems)){
				//排除两个固定的权限项
				clonePermItems.remove("4730fc9f000003ae");
				clonePermItems.remove("4730fc9f000004ae");
			}
			QFilter q = new QFilter("id","in", clonePermItems);
		    qList.add(q); 
		    ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
		    // An empty selection collection is set, so the list opens with nothing preselected.
		    ListSelectedRowCollection lsrc = new ListSelectedRowCollection();    
		    lsp.setListSelectedRowCollection(lsrc); 
			lsp.setListFilterParameter(new ListFilterParameter(qList, null));
		});
		//针对当前权限项数据规则的过滤: 只能是当前实体的数据规则
		BasedataEdit dataRuleBdEdit = (BasedataEdit)this.getControl("datarule");
		// Only detail rules ("isdetail" = "1") of the focused entity can be chosen.
		dataRuleBdEdit.addBeforeF7SelectListener(evt ->{
			String[] entityInfo = this.getFocusEntityInfo("tree_datarule");
			if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
				return;
			}
			List<QFilter> qList = new ArrayList<QFilter>();
			QFilter q1 = new QFilter("entity","=", entityInfo[1]);
			QFilter q2 = new QFilter("isdetail","=", "1");
			qList.add(q1);
			qList.add(q2);
			((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
		});
		//针对数据规则字段权限，绑定字段值范围过滤：只能是当前行绑定实体的数据规则
		BasedataEdit bdDataRuleEdit = (BasedataEdit)this.getControl("bddatarule");
		bdDataRuleEdit.addBeforeF7SelectListener(evt ->{
				// The base data scheme F7 uses the entity of the grid's current row; a row without
				// an entity gets no extra filter.
				int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity_bddatarule");
				DynamicObject bdObj = (DynamicObject) this.getModel().getValue("bdentity", rowIndex);
				if (bdObj == null) {
					return;
				}
				String bdPropEntNum= bdObj.getPkValue().toString();
				
				List<QFilter> qList = new ArrayList<QFilter>();
				QFilter q1 = new QFilter("entity","=", bdPropEntNum);
				QFilter q2 = new QFilter("isdetail","=", "1");
				qList.add(q1);
				qList.add(q2);
				((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
		});
	}
	
	/**
	 * 清理缓存
	 */
	@SuppressWarnings("unchecked")
	protected void clearCache(List<Map<String, Object>> ids) {
		// Field permission entries are keyed by "entityNum@appId" and legacy data permission
		// entries by node id, so each branch derives both keys from the entity node ids under a
		// checked node.
		Map fieldPermMap = getFieldPermInfoFromCache();
		Map<String, Object> dataPermMap = this.loadAllEntityDataPermFromPageCache();
		// Nothing is changed or written when both caches start empty.
		if ((fieldPermMap!= null && !fieldPermMap.isEmpty()) || (dataPermMap != null && !dataPermMap.isEmpty())) {
			for(Map<String, Object> map : ids) {
				String nodeId = (String) map.get("id");
				// The root node stands for everything: both maps are replaced by empty ones and
				// the loop ends.
				if (nodeId.equals("root#FIRST")) {
					fieldPermMap = new HashMap<String, List<String>>();
					dataPermMap = new HashMap<String,Object>();
					break;
				}
				// The node map is read for each checked node; a missing or empty map makes the
				// cloud and app branches do nothing.
				Map<String, List<String>> nodeMap = userFuncPermTreeUtil.getNodeMap();
				String nodeType = nodeId.substring(nodeId.indexOf('#'));
				switch (nodeType) {
				case "#cloud":
					if (nodeMap == null || nodeMap.isEmpty()) {
						break;
					}
					List<String> appNodeIdSet = nodeMap.get(nodeId);					
					if (CollectionUtils.isEmpty(appNodeIdSet)) {
						break;
					}
					for(String appNodeId:appNodeIdSet) {
						List<String> entityNodeIdSet = nodeMap.get(appNodeId);
						if (CollectionUtils.isEmpty(entityNodeIdSet)) {
							break;
						}
						for (String key : entityNodeIdSet) {
							String entNumAppId = key.substring(key.indexOf('|') + 1, key.indexOf('#'));
							if (fieldPermMap != null && !fieldPermMap.isEmpty()) {
								fieldPermMap.remove(entNumAppId);
							}
							if(dataPermMap != null && !dataPermMap.isEmpty()) {
								dataPermMap.remove(key);
							}
						}
					}					
					break;
				case "#app":
					if (nodeMap == null || nodeMap.isEmpty()) {
						break;
					}
					List<String> childIds = nodeMap.get(nodeId);
					if (CollectionUtils.isEmpty(childIds)) {
						break;
					}
					for (String key : childIds) {
						String entNumAppId = key.substring(key.indexOf('|') + 1, key.indexOf('#'));
						if (fieldPermMap != null && !fieldPermMap.isEmpty()) {
							fieldPermMap.remove(entNumAppId);
						}
						if(dataPermMap != null && !dataPermMap.isEmpty()) {
							dataPermMap.remove(key);
						}
					}
					break;
				case "#entity":
					String entNumAppId = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('#'));
					if (fieldPermMap != null && !fieldPermMap.isEmpty()) {
						fieldPermMap.remove(entNumAppId);
					}
					if(dataPermMap != null && !dataPermMap.isEmpty()) {
						dataPermMap.remove(nodeId);
					}
					break;
				default:
					break;
				}
			}
			// The field cache is always written back; the data permission cache only in the legacy
			// mode.
			permPageCacheUtil.put("fieldPermCache", SerializationUtils.toJsonString(fieldPermMap));
			if(hasEnableOldDataRule){
				permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(dataPermMap));	
			}
		}
	}
	
	/**
	 * 移除所选节点下的功能权限项
	 */
	private void removeFunc2Fps(List<Map<String, Object>> ids, String pgcacheFpsStr, String pgcacheMaychangeFpsStr, String changeFlagKey, boolean sensitive, boolean isCopyRole) {
		// Moves the cached scheme ids of the entities under the checked nodes into the may-change
		// map and removes those entities from the scheme cache. On save getWillDelAndAddFps
		// deletes every may-change id and re-adds only those still in the scheme cache, so these
		// schemes end up deleted.
		if(null == ids || ids.isEmpty()){
			return;
		}
		Set<String> removeEntAppIdSet = getEntAppIdSet(ids);
		if(null == removeEntAppIdSet || removeEntAppIdSet.isEmpty()){
			return;
		}
		// The entities' schemes are loaded from the database first, so schemes never shown in a
		// grid are removed too.
		bcFpsCacheMap(removeEntAppIdSet, pgcacheFpsStr, sensitive, changeFlagKey, pgcacheMaychangeFpsStr, isCopyRole);
		Map<String, List<String>> fpsCacheMap = userFuncPermTreeUtil.getFpsFromCache(pgcacheFpsStr);
		Map<String, List<String>> mayChangeFpsMap = userFuncPermTreeUtil.getMayChangeFpsMap(pgcacheMaychangeFpsStr);
		boolean fps_change = false;
		for(String removeEntAppId : removeEntAppIdSet){
			List<String> willRemove = fpsCacheMap.get(removeEntAppId);
			if(null == willRemove || willRemove.isEmpty()){
				continue;
			}
			// computeIfAbsent keeps ids already recorded as may-change for the entity and appends
			// the new ones.
			mayChangeFpsMap.computeIfAbsent(removeEntAppId, k -> new ArrayList<>(10)).addAll(willRemove);
			fpsCacheMap.remove(removeEntAppId);
			if(!fps_change){
				fps_change = true;
			}
		}
		if(fps_change){
			permPageCacheUtil.put(changeFlagKey, "true");
		}
		// Both caches are rewritten even when nothing was removed; the change flag is set only
		// when something was.
		permPageCacheUtil.putBigObject(pgcacheFpsStr, SerializationUtils.toJsonString(fpsCacheMap));
		permPageCacheUtil.putBigObject(pgcacheMaychangeFpsStr, SerializationUtils.toJsonString(mayChangeFpsMap));
	}
	
	/**
	 * 收集所选节点下的实体编号与应用ID
	 */
	private Set<String> getEntAppIdSet(List<Map<String, Object>> ids) {
		// Returns the "entityNum@appId" keys of the entities under the given nodes. Example:
		// entity node "p|demo@a1#entity" gives "demo@a1"; the root node returns every entity key
		// of the role's tree and stops the loop.
		Set<String> entNumAppIdSet = new HashSet<String>(8);
		for(Map<String, Object> map : ids) {
			String nodeId = (String) map.get("id");
			if (nodeId.equals("root#FIRST")) {				
				entNumAppIdSet.addAll(userFuncPermTreeUtil.getCurPermDataEntNumAppIdSet());
				break;
			}
			Map<String, List<String>> nodeMap = userFuncPermTreeUtil.getNodeMap();
			String nodeType = nodeId.substring(nodeId.indexOf('#'));
			switch (nodeType) {
			case "#cloud":
				if (nodeMap == null || nodeMap.isEmpty()) {
					break;
				}
				List<String> appNodeIdSet = nodeMap.get(nodeId);
				if (CollectionUtils.isEmpty(appNodeIdSet)) {
					break;
				}
				for(String appNodeId:appNodeIdSet) {
					List<String> entityNodeIdSet = nodeMap.get(appNodeId);
					if (CollectionUtils.isEmpty(entityNodeIdSet)) {
						break;
					}
					for (String key : entityNodeIdSet) {
						entNumAppIdSet.add(key.substring(key.indexOf('|') + 1, key.indexOf('#')));
					}
				}				
				break;
			case "#app":
				if (nodeMap == null || nodeMap.isEmpty()) {
					break;
				}
				List<String> childIds = nodeMap.get(nodeId);
				if (CollectionUtils.isEmpty(childIds)) {
					break;
				}
				for (String key : childIds) {
					entNumAppIdSet.add(key.substring(key.indexOf('|') + 1, key.indexOf('#')));
				}
				break;
			case "#entity":
				if (StringUtils.isEmpty(nodeId)) {
					break;
				}
				entNumAppIdSet.add(nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('#')));					
				break;
			default:
				break;
			}
		}
		return entNumAppIdSet;
	}

	/**
	 * 新建角色
	 */
	protected void newRole() {
		// Starts a blank role in the same page. The model gets new data, fields are reset inside
		// beginInit and endInit, and the trees, grids and custom page cache entries are cleared.
		this.getModel().createNewData();
		this.getModel().beginInit();
		getModel().setValue("number", null);
		getModel().setValue("name", null);
		getModel().setValue("bizdomain", null);
		Object bizAppObj = this.getModel().getValue("bizdomain");
		String filterAppNumsStr = permPageCacheUtil.get("FormShowParam_appNum");
		// When the page is limited to given apps, the first one becomes the default app. Example:
		// "app1,app2" gives "app1".
		if(bizAppObj == null && this.ifSetCustomAppNumFilter()) {// 自定义过滤应用编号：默认选中第一个应用
			if(filterAppNumsStr.contains(",")) {
				List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
				if (!CollectionUtils.isEmpty(filterAppNums)) {
				    filterAppNumsStr = filterAppNums.get(0);
				}
			}
			getModel().setValue("bizdomain", AppHelper.getMetaAppInfo(filterAppNumsStr).getId());
		}
		// Role type "1" is the same default that loadBaseInfo gives a new role.
		getModel().setValue("roletype", "1"); 
		getModel().setValue("group", null);
		getModel().setValue("remark", null);
		getModel().setValue("datachangeflag", null);
		this.getModel().endInit();
		this.getView().updateView();
		// A null role id loads an empty set of function permissions into the role tree.
		userFuncPermTreeUtil.loadRolePermFromDB(null);
		this.clearAllEntryRow("list_fieldperm");
		this.clearAllEntryRow("entryentity_fps");
		this.clearAllEntryRow("entryentity_fps_sensitive");
		this.clearDataPermFilterGrid();
		this.permPageCacheUtil.removeAllCustomCache();
		PermFormCommonUtil.setDataChanged(getModel(), true, false);
	}

	/**
	 * 停用角色
	 * 
	 * @param roleId
	 */
	public static void disableRole(IFormView iFormView, String roleId) {
		// Loads only the enable field of the role, sets it to "0" and saves it in a required
		// transaction, then clears the permission caches. Errors roll the transaction back, are
		// logged and are shown when a view is given. Nothing happens for an empty id or a missing
		// role.
		if (StringUtils.isNotEmpty(roleId)) {
			DynamicObject[] arrDObj = BusinessDataServiceHelper.load(
					"perm_role", "enable", new QFilter[] { new QFilter("id", "=", roleId) });
			if (arrDObj != null && arrDObj.length > 0) {

				DynamicObject dObj = arrDObj[0];
				dObj.getString("enable");
				// 更新数据，失败时回滚
				try (TXHandle h = TX.required();) {
					try {
						dObj.set("enable", "0");
						SaveServiceHelper.save(dObj.getDataEntityType(), new DynamicObject[] { dObj });
						PermissionServiceHelper.clearAllCache();
					} catch (Exception e) {
						h.markRollback();
						logger.error("disableRole failed, roleId: " + roleId, e);
						if (iFormView != null) {
							iFormView.showErrorNotification(e.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * 启用角色
	 * 
	 * @param roleId
	 */
	public static void enableRole(IFormView iFormView, String roleId) {
		// Same steps as disableRole, with enable set to "1".
		if (StringUtils.isNotEmpty(roleId)) {
			DynamicObject[] arrDObj = BusinessDataServiceHelper.load(
					"perm_role", "enable", new QFilter[] { new QFilter("id", "=", roleId) });
			if (arrDObj != null && arrDObj.length > 0) {

				DynamicObject dObj = arrDObj[0];
				dObj.getString("enable");
				// 更新数据，失败时回滚
				try (TXHandle h = TX.required();) {
					try {
						dObj.set("enable", "1");
						SaveServiceHelper.save(dObj.getDataEntityType(), new DynamicObject[] { dObj });
						PermissionServiceHelper.clearAllCache();
					} catch (Exception e) {
						h.markRollback();
						logger.error("enableRole failed, roleId: " + roleId, e);
						if (iFormView != null) {
							iFormView.showErrorNotification(e.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * 删除角色
	 */
	protected void delete() {
		// A role without a primary key has not been saved yet and cannot be deleted.
		String roleId = (String) getModel().getDataEntity().getPkValue();
		if (StringUtils.isEmpty(roleId)) {
			getView().showErrorNotification(RoleEditNewConst.getINFO_CANT_DEL());
			return;
		}
		delete(roleId);
	}

	/**
	 * 删除角色
	 * 
	 * @param roleId
	 */
	protected void delete(String roleId) {
		// 首先判断当前通用角色是否被业务角色引用，如果有被引用则提示，如果没被引用则可以删除
		String sql = "SELECT FID FROM t_perm_bizrolecomrole WHERE FROLEID=?";
		// The check order decides the message: a role referenced by any business role row is
		// refused first, then a disabled role, then a system role. Only a role passing all three
		// gets the delete confirmation, which confirmCallBack routes to deleteRole.
		Boolean isDepend = DB.query(DBRoute.permission, sql, new Object[] { roleId }, rs -> {
			if (rs.next()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		});
		if (isDepend) {
			getView().showTipNotification(ResManager.loadKDString("当前通用角色已被业务角色引用，无法删除。",
					"RoleEditNewPlugin_3", "bos-permission-formplugin"));
			return;
		}
		
		// 删除角色，如果该角色是预置角色(issystem=true)，则提示“预置角色不允许删除”
		DynamicObject[] queryResultArr = BusinessDataServiceHelper.load(
				"perm_role", "enable,issystem", new QFilter[] { new QFilter("id", "=", roleId) });
		// When the role row is missing, enable stays "" and isSys false, so the flow falls through
		// to the confirmation.
		String enable = "";
		boolean isSys = false;
		if (queryResultArr != null && queryResultArr.length > 0) {
			enable = queryResultArr[0].getString("enable");
			isSys = queryResultArr[0].getBoolean("issystem");
		}

		if (enable.equals("0")) {
			// 停用状态
			getView().showErrorNotification(RoleEditNewConst.getINFO_DEL_DISABLE());
		} else if (isSys) {
			// 预置角色
			getView().showErrorNotification(ResManager.loadKDString("预置的“通用角色”不允许删除。",
					"RoleEditNewPlugin_4", "bos-permission-formplugin"));
		} else {
			// 弹框二次确认
			getView().showConfirm(NormalConst.getINFO_DEL(), MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
					new ConfirmCallBackListener("CallBackId_del", this));
		}
	}

	/**
	 * 
	 * 当不含旧版规则时，该方法逻辑将被隐藏
	 * 
	 * 
	 * 根据tree的点击内容，更新filtergrid的显示<br>
	 * 如果点击到根或者应用上，则将filtergrid的新增按钮(addnewentry)隐藏；如果点击到了实体上，则将filtergrid的新增按钮（addnewentry）显示。<br>
	 * 当点击同一节点时，不作任何切换处理。
	 * 
	 * @param previousFocusNodeId 上次tree的焦点节点ID
	 */
	@Deprecated
	protected void refreshFilterGridByTreeNodeClick(String previousFocusNodeId) {
		if(!hasEnableOldDataRule) {
			return;
		}
		String focusNodeId = dataPermTreeView.getTreeState().getFocusNodeId();
		// 空 或者 相同，则没认为没有切换，直接返回
		if (null == focusNodeId || focusNodeId.trim().length() == 0 || focusNodeId.equals(previousFocusNodeId)) {
			return;
		}
		// 含有根节点后缀，或者云，或者应用，则认为不是实体节点
		if (focusNodeId.contains(AllFuncPermTreeUtil.NODESUFFIX_FIRST) || focusNodeId.contains("#cloud")
				|| focusNodeId.contains("#app")) {
			PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);
			getView().showTipNotification(getMessage1(), 2000);
		} else {
			// 认为点击的是实体，则显示过滤器配置的“新建”按钮
			PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", true);
		}
		// The grid of the previous node is saved into the cache before refreshFilterGrid replaces
		// it with the new node's data.
		recordPreviousDataPerm();
		refreshFilterGrid();
		// 记录本次的节点Id，下次tree发生节点改变时，重新query filtergrid，以切换过滤器组件tree节点
		permPageCacheUtil.put("pagecache_dataperm_previous_focusNode", focusNodeId);
	}

	/**
	 * 弹出用户分配页面
	 * 
	 * @param formName
	 *            分配用户页面
	 * @param opKey
	 *            按钮的唯一标识
	 */
	private void showRoleAssign(String formName, String opKey) {

		// Opens or reuses an assignment page. Page ids are roleId-kind-parentPageId: role "r1",
		// parent "p9" and org-to-user give "r1-assignOrgUser-p9", so each editor owns its own
		// assignment tabs.
		String roleId = (String) getModel().getDataEntity().getPkValue();

		if (StringUtils.isEmpty(roleId)) {
			getView().showTipNotification(ResManager.loadKDString("请先保存，再将“通用角色”进行分配。",
					"RoleEditNewPlugin_5", "bos-permission-formplugin"));
			return;
		} 
		FormShowParameter fsp = new FormShowParameter();
		StringBuilder pageId = new StringBuilder();
		IFormView fv = null;
		String newPageId;

		String parentViewPageId = permPageCacheUtil.get("parentViewPageId");
		// Org-to-user pairs with user-to-org, and user-group-to-org with org-to-user-group: when
		// the partner page is open, the new page opens read-only.
		if (opKey.equals("donothing_roleassignorguser")) {
			newPageId = roleId + "-" + "assignOrgUser" + "-" + parentViewPageId;
			fsp.setPageId(newPageId);
			fv = getView().getView(newPageId);
			String anotherOnePageId = roleId + "-" + "assignUserOrg" + "-" + parentViewPageId;
			if (getView().getView(anotherOnePageId) != null) {// 对应的另一分配页面已经打开，只读打开
				fsp.setStatus(OperationStatus.VIEW);
			} else {
				fsp.setStatus(OperationStatus.EDIT);
			}
		} else if (opKey.equals("donothing_roleassignuser")) {
			newPageId = roleId + "-" + "assignDimUser" + "-" + parentViewPageId;
			fsp.setPageId(newPageId);
			fv = getView().getView(newPageId);
			String anotherOnePageId = roleId + "-" + "assignDimUser" + "-" + parentViewPageId;
			if (getView().getView(anotherOnePageId) != null) {// 对应的分配页面已经打开，只读打开
				fsp.setStatus(OperationStatus.VIEW);
			} else {
				fsp.setStatus(OperationStatus.EDIT);
			}
		} else if (opKey.equals("donothing_roleassignorgusrgrp")) {
			newPageId = roleId + "-" + "assignUsrGrpOrg" + "-" + parentViewPageId;
			fsp.setPageId(newPageId);
			fv = getView().getView(newPageId);
			String anotherOnePageId = roleId + "-" + "assignOrgUsrGrp" + "-" + parentViewPageId;
			if (getView().getView(anotherOnePageId) != null) {// 对应的另一分配页面已经打开，只读打开
				fsp.setStatus(OperationStatus.VIEW);
			} else {
				fsp.setStatus(OperationStatus.EDIT);
			}
		} else if (opKey.equals("donothing_roleassignusrgrp")) {
			newPageId = roleId + "-" + "assignDimUsrGrp" + "-" + parentViewPageId;
			fsp.setPageId(newPageId);
			fv = getView().getView(newPageId);
			String anotherOnePageId = roleId + "-" + "assignDimUsrGrp" + "-" + parentViewPageId;
			if (getView().getView(anotherOnePageId) != null) {// 对应的分配页面已经打开，只读打开
				fsp.setStatus(OperationStatus.VIEW);
			} else {
				fsp.setStatus(OperationStatus.EDIT);
			}
		} else {
			newPageId = roleId + "-" + "assignUserOrg" + "-" + parentViewPageId;
			fsp.setPageId(newPageId);
			fv = getView().getView(newPageId);
			String anotherOnePageId = roleId + "-" + "assignOrgUser" + "-" + parentViewPageId;
			if (getView().getView(anotherOnePageId) != null) {// 对应的另一分配页面已经打开，只读打开
				fsp.setStatus(OperationStatus.VIEW);
			} else {
				fsp.setStatus(OperationStatus.EDIT);
			}
		}
		// An already open page is brought forward instead of a second one being opened.
		if (fv != null) {// 该分配页面已经打开，直接跳转
			PermCommonUtil.redirectToExistedPage(newPageId, getView());
			return;
		}

		// In single-org editions the tab caption is fixed to the localized "assign user" or
		// "assign user group" text.
		if (PermCommonUtil.isSingleOrg()) {
			String isSingleOrgCaption = "";
			if (opKey.equals("donothing_roleassignorguser") || Objects.equals("donothing_roleassignuser", opKey)) {
				isSingleOrgCaption = ResManager.loadKDString("分配用户", "RoleEditNewPlugin_6", "bos-permission-formplugin");
			} else if (opKey.equals("donothing_roleassignorgusrgrp")) {
				isSingleOrgCaption =
						ResManager.loadKDString("分配用户组", "RoleEditNewPlugin_7", "bos-permission-formplugin");
			}
			fsp.setCaption(isSingleOrgCaption);
		}
	
		fsp.setCustomParam("roleId", roleId);
		fsp.setFormId(formName);
		fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// The assignment page takes the parent form and page of this page's parent view.
		IFormView parentView = getParentView();
		if (parentView != null) {
			fsp.setParentFormId(parentView.getFormShowParameter().getParentFormId());
			fsp.setParentPageId(parentView.getFormShowParameter().getParentPageId());
		}

		CloseCallBack callBack = new CloseCallBack(this, "newformcallback");
		fsp.setCloseCallBack(callBack);
		Map<String, Object> customParams = fsp.getCustomParams();
		// The current page's custom params are copied onto the new page, so its filters and flags
		// carry over.
		Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
		if (customParams != null) {
			customParams.putAll(originalCustParams);
		} else {
			customParams = originalCustParams;
		}
		// When the new parameter has no map, the current page's map object itself is used.
		fsp.setCustomParams(customParams);
		fsp.setHasRight(true);
		getView().showForm(fsp);

	}

	/**
	 * 保存数据前，通用校验
	 */
	@Override
	protected boolean validateBeforeSave() {

		// 验证适用用户类型，1. 不能为空；2. 不能有不合法的值
		Object value = getModel().getValue("roletype");
		// Role type is a comma-separated list of user type ids. Example: "1,2,,3" has three
		// non-empty parts, and each must be a key of the platform's user type map.
		if (value == null) {
			getView().showErrorNotification(ResManager.loadKDString("请在“适用用户类型”中至少选择一种类型。",
					"RoleEditNewPlugin_8", "bos-permission-formplugin"));
			return false;
		}
		String[] types = value.toString().split(",");
		if (types != null) {
			Map<Long, String> bosUserTypeMap = PermCommonUtil.getBosUserTypeMap();
			Set<Long> allUserTypeLSet = bosUserTypeMap.keySet();
			Set<String> allUserTypeSet = null == allUserTypeLSet ? new HashSet<String>(0)
					: allUserTypeLSet.stream().map(String::valueOf).collect(Collectors.toSet());
			int count = 0;
			for (String type : types) {
				if (!StringUtils.isEmpty(type)) {
					if (!allUserTypeSet.contains(type)) {
						getView().showErrorNotification(ResManager.loadKDString("存在非法的“适用用户类型”。",
								"RoleEditNewPlugin_9", "bos-permission-formplugin"));
						return false;
					}
					// count is raised before the test, so the sixth non-empty type fails; five are
					// allowed.
					if (++count > 5) {
						getView().showErrorNotification(ResManager.loadKDString("“适用用户类型”长度过长，建议勾选不超过5项。",
								"RoleEditNewPlugin_10", "bos-permission-formplugin"));
						return false;
					}
				}
			}
			if (count <= 0) {
				getView().showErrorNotification(ResManager.loadKDString("请在“适用用户类型”中至少选择一种类型。",
						"RoleEditNewPlugin_11", "bos-permission-formplugin"));
				return false;
			}
		}
		
		// The three checks together require each rule row to have both a permission item and a
		// scheme; a row with neither fails the last one.
		EntryGrid entryGrid = this.getControl("entryentity_datarule");
		if (entryGrid.getEntryData().getEndIndex() != 0) {
			DynamicObject[] dynamicObjects = entryGrid.getEntryData().getDataEntitys();
			for (DynamicObject object : dynamicObjects) {
				// object.get("permitem")对应的是entryentity的动态属性，在保存前已经设置了值，查询结果为动态对象
				Object permitem = object.get("permitem");
				// object.get("datarule")对应的是entryentity下的datarule控件
				Object datarule = object.get("datarule");
				// 总体逻辑是，permitem和datarule如果一个值不为空，一个值为null，就合法性校验失败
				if (permitem != null && null == datarule) {
					getView().showErrorNotification(ResManager.loadKDString("数据规则的“方案名称”不能为空。",
							"RoleEditNewPlugin_12", "bos-permission-formplugin"));
					return false;
				}
				if (permitem == null && null != datarule) {
					getView().showErrorNotification(ResManager.loadKDString("数据规则的“权限项”不能为空。",
							"RoleEditNewPlugin_13", "bos-permission-formplugin"));
					return false;
				}
				// 如果已经有一个不为null，且能通过以上验证了，此时permitem就一定不为null，所以只校验permitem就好了。
				if (permitem == null) {
					getView().showErrorNotification(ResManager.loadKDString("数据规则的“权限项”和“方案名称”不能为空。",
							"RoleEditNewPlugin_14", "bos-permission-formplugin"));
					return false;
				}
			}
		}

		// 验证基础资料数据规则中方案名称不能为空
		EntryGrid bdEntryGrid = this.getControl("entryentity_bddatarule");
		if (bdEntryGrid.getEntryData().getEndIndex() != 0) {
			DynamicObject[] dynamicObjects = bdEntryGrid.getEntryData().getDataEntitys();
			for (DynamicObject object : dynamicObjects) {
				
				Object bddatarule = object.get("bddatarule");
				if (null == bddatarule) {
					getView().showErrorNotification(
							ResManager.loadKDString("页签“基础资料数据范围”中的“方案名称”不能为空。",
									"RoleEditNewPlugin_15",
									"bos-permission-formplugin"));
					return false;
				}
			}
		}

		// Public state "1", the assign state, needs at least one admin group row.
		String useScope = (String) getModel().getValue("usescope");
		if ("1".equals(useScope)) {
			int adminGrpEntryCount = getModel().getEntryRowCount("entry_assign_admingrp");
			if (adminGrpEntryCount == 0) {
				getView().showErrorNotification(ResManager.loadKDString("“公开状态”为“分配”时，需维护“公开范围”。",
						"RoleEditNewPlugin_16", "bos-permission-formplugin"));
				return false;
			}
		}

		return true;
	}

	/**
	 * 保存角色的基本信息
	 * 
	 * @return
	 */
	@Deprecated
	protected String saveRoleBaseInfo() throws KDException {
		// Saves the role's base fields directly. An existing role is reloaded by id and stamped
		// with modifier and time; a new one is created with status "C" and enable "1".
		String roleId = (String) getModel().getDataEntity().getPkValue();
		DynamicObject dObj = null;

		/******************************************************************************************************
		 ** 1. 保存基本信息
		 ******************************************************************************************************/

		// 1.1 根据roleId是否为空，判断是要保存新角色还是保存角色的基本信息
		if (!StringUtils.isEmpty(roleId)) {
			// 1.1.1 根据角色ID，找到角色对应的DynamicObject
			StringBuilder sbSelField = new StringBuilder();

			sbSelField.append("id").append(',') // id
					.append("number").append(',') // 角色编号
					.append("name").append(',') // 角色名称
					.append("bizdomain").append(',') // 应用
					.append("roletype").append(',') // 适用用户类型
					.append("group").append(',') // 所属角色组
					.append("remark").append(',') // 备注
					.append("modifier").append(',') // 修改人
					.append("modifytime").append(',') // 修改时间
					.append("status").append(',') // 状态
					.append("dimtypeid");

			// Only the listed fields are loaded, and the object is saved back through the save
			// operation below.
			dObj = BusinessDataServiceHelper.loadSingle(roleId, "perm_role",
					sbSelField.toString());
			
			// 1.1.2 设置修改人和修改时间
			dObj.set("modifier", RequestContext.get().getUserId());
			dObj.set("modifytime", TimeServiceHelper.now());

		} else {
			// 1.2 如果roleId为空，表示从模板中或者手动增加角色；因此需要首先新建一个角色
			dObj = BusinessDataServiceHelper.newDynamicObject("perm_role");
			dObj.set("status", "C");// 角色状态为：C
			dObj.set("enable", "1");// 角色启用状态为：1
			// 1.2.1 创建人和创建时间
			dObj.set("creator", RequestContext.get().getUserId());
			dObj.set("createtime", TimeServiceHelper.now());
		}

		// 1.3 保存角色 应用和其原始ID，新建/更新角色用
		String bizAppId = null;
		// The app is stored by its master id from getOriginalAppId.
		DynamicObject bizApp = (DynamicObject) getModel().getValue("bizdomain");
		if (bizApp != null) { // 如果应用选择为通用时，说明bizAppId为null
			bizAppId = bizApp.getString("id");
			bizAppId = getOriginalAppId(bizAppId);
		}

		// 1.4 设置角色的基本信息
		dObj.set("number", getModel().getValue("number")); // 编号
		dObj.set("name", getModel().getValue("name")); // 名称
		dObj.set("bizdomain", bizAppId); // 应用
		dObj.set("roletype", getModel().getValue("roletype")); // 适用用户类型
		dObj.set("group", getModel().getValue("group")); // 角色组
		dObj.set("remark", getModel().getValue("remark")); // 备注
		dObj.set("dimtypeid", getModel().getValue("dimtypeid"));// 用户组织维度

		// 1.5 保存角色基本信息,save/update
		OperationResult result = OperationServiceHelper.executeOperate("save", "perm_role",
				new DynamicObject[] { dObj }, null);
		// An empty success list means the save did not pass.
		List<Object> successPkIds = result.getSuccessPkIds();

		// 1.6 将新建角色的ID设置到页面
		if (successPkIds != null && !successPkIds.isEmpty()) {
			// On success the generated id and the number as stored in the database go back to the
			// model, and "current_role_id" lets insertObjDataPerm find the role before the model
			// has a key.
			roleId = (String) successPkIds.get(0);
			getModel().setValue("id", roleId);
			DynamicObject roleInDB = BusinessDataServiceHelper.loadSingle("perm_role",
					"id, number", new QFilter[] { new QFilter("id", "=", roleId) });
			getModel().setValue("number", roleInDB.getString("number"));

			this.getView().getFormShowParameter().setCustomParam("current_role_id", roleId);
		} else {
			// 1.7 保存失败，则抛出异常“role_save_error”
			List<ValidateResult> validateErrors = result.getValidateResult().getValidateErrors();
			ValidateResult res = validateErrors.get(0);
			OperateErrorInfo errorInfo = res.getAllErrorInfo().get(0);
			logger.warn("通用角色基本信息保存失败：" + errorInfo.getMessage());
			throw new KDException(new ErrorCode("role_save_error", errorInfo.getMessage()));
		}
		return roleId;
	}
	
	

	@Override
	protected DynamicObject[] loadFuncPermInfo(String roleId) {
		// Loads the permission item rows stored for the role.
		StringBuilder sbSeletedField = new StringBuilder();
		sbSeletedField.append("id").append(", ").append("roleid").append(", ").append("entity").append(", ")
				.append("permitem");
		return BusinessDataServiceHelper.load("perm_roleperm", sbSeletedField.toString(),
				new QFilter[] { new QFilter("roleid", "=", roleId) });
	}

    /**
     * 初始化数据权限缓存
     */
    @Override
    protected void initializeDataPermCache() {
        // Makes sure "dataPermCache" holds a JSON map, so later readers can always deserialize it.
        String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
        Map<String, String[]> ruleMap = null;
        if (StringUtils.isEmpty(jsonRuleMap)) {
            ruleMap = new HashMap<>();
            permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
        } else {
            ruleMap = SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
            // A value that does not parse is replaced by an empty map.
            if (ruleMap == null) {
                ruleMap = new HashMap<>();
                permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
            }
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        // Only the data rule tree loads children lazily here. The filters are recomputed from the
        // search box's current text first, so newly expanded nodes obey the same search as the
        // visible ones.
        TreeView tv = (TreeView) e.getSource();
        String tvKey = tv.getKey();
        if ("tree_datarule".equals(tvKey)) {
            Search dataRuleSearch = this.getControl("datarulesearchap");
            this.setDataRuleTreeUtilFilterInfo(dataRuleSearch.getSearchKey());
            dataRuleTreeUtil.queryTreeNodeChildren(e);
        }
    }

    private void setDataRuleTreeUtilFilterInfo(String searchText) {
        //树过滤（"显示已设数据规则"）
        //1、是否显示已设置的数据规则来过滤业务模型列表
        //界面开关"显示已设数据规则"为true，
        // 获取当前角色已设置数据规则的所有业务实体，
        // 并获取到业务实体对应的"应用Id"和"实体编码",共同来过滤业务实体树
        boolean ifShowHasSetDataRule = (boolean) this.getModel().getValue("show_datarulesetup");
        Set<String> filterAppIds = new HashSet<>();
        Set<String> filterEntityNums = new HashSet<>();
        Set<String> filterEntityKeys = new HashSet<>(16);
        // With "show set rules" on, each entity key of the role's rules feeds three filter sets.
        // Example: "demo@a1" adds "demo" to the entity numbers, "a1" to the app ids and the whole
        // key to the keys.
        if (ifShowHasSetDataRule) {
            Set<String> hasSetDataRuleEntKeys = this.getHasSetDataRuleEntKeys();
            for (String entKey : hasSetDataRuleEntKeys) {
                if (StringUtils.isEmpty(entKey)) {
                    continue;
                }
                //实体key格式为：entityNum@appId
                String[] entKeyArr = entKey.split("@");
                if (ArrayUtils.isEmpty(entKeyArr)) {
                    continue;
                }
                filterEntityNums.add(entKeyArr[0]);
                filterAppIds.add(entKeyArr[1]);
                filterEntityKeys.add(entKey);
            }
        }
        //获取业务模型包含的公共业务模型的Id ,并设置到需要过滤的集合中
        Set<String> allFilterAppIds = new HashSet<>();
        allFilterAppIds.addAll(filterAppIds);
        // Extension app ids of the filtered apps are added, so entities shown under them also
        // pass.
        Map<String, List<String>> allExtAppIds = PermFormCommonUtil.getAllExtAppIds(filterAppIds.stream().collect(Collectors.toList()));
        for (List<String> extAppIds : allExtAppIds.values()) {
            allFilterAppIds.addAll(extAppIds);
        }

        // A search text removes entities whose localized name does not contain it, and retainAll
        // also drops numbers that got no name. Example: keys "demo@a1" and "order@a2", names
        // "Demo" and "Order", text "Ord": "demo" is excluded, leaving number "order" and key
        // "order@a2"; the app id set stays as it was.
        if (StringUtils.isNotEmpty(searchText)) {
            String localeId = RequestContext.get().getLang().toString();
            if (!filterEntityNums.isEmpty()) {
                Map<String, String> entityNameMap = FormHelper.getEntityNameMap(new ArrayList<>(filterEntityNums), localeId);
                if (entityNameMap != null && !entityNameMap.isEmpty()) {
                    Set<String> excludeEntNums = new HashSet<>(8);
                    Iterator<Map.Entry<String, String>> iterator = entityNameMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        String entityNum = entry.getKey();
                        String entityName = entry.getValue();
                        if (!entityName.contains(searchText)) {
                            excludeEntNums.add(entityNum);
                            iterator.remove();
                        }
                    }
                    //去除不满足实体名称搜索的实体编码
                    filterEntityNums.retainAll(entityNameMap.keySet());
                    // Keys of excluded entities are removed by prefix, e.g. "demo" removes
                    // "demo@a1".
                    for (String excludeEntNum : excludeEntNums) {
                        Iterator<String> iterator1 = filterEntityKeys.iterator();
                        while (iterator1.hasNext()) {
                            String filterEntKey = iterator1.next();
                            if (StringUtils.isEmpty(filterEntKey)) {
                                continue;
                            }
                            if (filterEntKey.startsWith(excludeEntNum)) {
                                iterator1.remove();
                            }
                        }

                    }

                }
            }
        }


        // When "show set rules" is off, all three sets stay empty.
        dataRuleTreeUtil.setFilterAppIds(allFilterAppIds);
        dataRuleTreeUtil.setFilterEntNums(filterEntityNums);
        dataRuleTreeUtil.setFilterEntKey(filterEntityKeys);
    }

    @Override
    protected void initialVariable() {
        // Sets up per-request state. The switch values are read fresh each request. The new-model
        // switch is compared with the value cached when the page first opened; a mismatch only
        // shows an error here, while beforeDoOperation blocks saving.
        super.initialVariable();
        //角色类型初始化
        this.initUserTypeMulCombo();
        //是否使用旧的业务模型级数据规则,true使用旧的，false 使用新的
        hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        //通用角色使用新的数据规则
        hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
        // 校验通用角色新规则新模型开关的状态是否与界面打开时一致
        String hasEnableRoleDrNewMdlFlag = permPageCacheUtil.get("pageCacheKey_hasEnableRoleDataRuleNewModel");
        if (StringUtils.isEmpty(hasEnableRoleDrNewMdlFlag)) {
            // The first request stores the switch value; later requests compare against it.
            permPageCacheUtil.put("pageCacheKey_hasEnableRoleDataRuleNewModel",String.valueOf(hasEnableRoleDataRuleNewModel));
        } else if (!String.valueOf(hasEnableRoleDataRuleNewModel).equals(hasEnableRoleDrNewMdlFlag)) {  // 开关状态已变化
            this.getView().showErrorNotification(ResManager.loadKDString("当前界面打开时，通用角色新规则新模型开关状态和当前时刻的状态不一致，请重新打开表单，不要继续操作。","RoleEditNewPlugin_35","bos-permission-formplugin"));
        }

        dataRuleTreeView = this.getControl("tree_datarule");
        entityIdKey = "entity.id";
        permItemIdKey = "permitem.id";
        // Dimension type precedence: "FormShowParam_dimension_edit", then
        // "FormShowParam_dimension", then the parent view's "FormShowParam_dimension", then
        // "bos_org".
        String appNum = this.permPageCacheUtil.get("FormShowParam_appNum");
        String permDimType = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
        if(StringUtils.isEmpty(permDimType)){
            //打开方式获取
            permDimType = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
            if(StringUtils.isEmpty(permDimType)){
                //获取上层表单的维度
                IFormView parentView = getParentView();
                if(parentView != null){
                    permDimType = (String)parentView.getFormShowParameter().getCustomParam("FormShowParam_dimension");
                }
            }
            if(StringUtils.isEmpty(permDimType)){
                permDimType = "bos_org";
            }
        }
        // 维度类型兼容老的bos_org，改为新的维度类型
        String[] dimTypes = permDimType.split(",");
        // Only the first entry of a comma list counts, and its suitable type at index 1 becomes
        // permCtrlType. Example: "bos_org,other" uses "bos_org".
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimTypes[0]);
        permDimType = suitableDimType[1];
        setPermCtrlType(permDimType);
        // 分配实体时"当前组织为空是否显示"
        String curDimNullShow = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_curDimNullShow");
        Map<String, Object> paraMap = new HashMap<String,Object>(8);
        paraMap.put("curDimNullShow",curDimNullShow);
        // 通用角色"维度差异是否隐藏"
        paraMap.put("dimDiffHide","0");
        // The same app number, dimension and parameter map build both tree helpers; the data rule
        // helper gets an extra false flag.
        allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView, appNum, permDimType, paraMap);
        dataRuleTreeUtil = new AllFuncPermTreeUtil(dataRuleTreeView, appNum, permDimType, false, paraMap);

        // 关闭或释放页面的请求不初始化用户功能权限树工具
        if(!reqReturn()){
            userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView, new TreeView[] { funcPermTreeView, fieldPermTreeView, dataPermTreeView }, new ArrayList(1), appNum, permDimType, -1L);
        }
    }

    private IFormView getParentView(){
        // Finds the parent page's view without loading its plugins; the result is null when there
        // is no such page.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String parentPageId = formShowParameter.getParentPageId();
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
        return parentView;
    }
    private boolean reqReturn(){
        // Returns true when the query string holds the exact parameter "ac=release" or "ac=close".
        // Example: "pageId=x&ac=close" splits into "pageId=x" and "ac=close", so the result is
        // true.
        String queryString = RequestContext.get().getQueryString();
        logger.debug("\n reqReturn, queryString:{}",queryString);
        if(StringUtils.isNotEmpty(queryString)){
            String[] split = queryString.split("&");
            logger.debug("\n reqReturn, queryString:{}, split:{}",queryString, JSON.toJSONString(split));
            //请求是否为关闭或释放页面
            boolean present = Arrays.stream(split).filter(x -> "ac=release".equals(x) || "ac=close".equals(x)).findFirst().isPresent();
            logger.debug("\n reqReturn, queryString:{}, split:{}, present:{}",queryString, JSON.toJSONString(split), present);
            if(present){
                return true;
            }
        }
        logger.debug("\n reqReturn, queryString:{}, after",queryString);
        return false;
    }

    protected void initUserTypeMulCombo() {
        //角色类型缓存
        String initUserTypeMulCombo = permPageCacheUtil.get("initUserTypeMulCombo");
        // The user type combo items are built once per page; the "done" marker stops later
        // requests from rebuilding them.
        if (StringUtils.isEmpty(initUserTypeMulCombo)) {
            PermCommonUtil.buildUserTypeMulCombo((ComboEdit) this.getControl("roletype"));
            permPageCacheUtil.put("initUserTypeMulCombo", "done");
        }
    }


    /**
     * Empty body; save() still calls it.
     */
    @Deprecated
    protected void saveFuncPerm(String roleId, StringBuilder msg) {
    }


    protected void refreshFieldPermList(String cacheKey) {
        // 复制角色时需要记录可能变更的字段权限方案
        boolean isCopyRole = false;
        // Fills the field permission list and both scheme grids for the entity focused in the
        // given tree, or clears all three grids when no entity is focused.
        FormShowParameter fsp = getView().getFormShowParameter();
        if (fsp.getCustomParams().containsKey("iscopy")) {
            isCopyRole = true;
        }
        String[] entityInfo = this.getFocusEntityInfo(cacheKey);
        if (entityInfo != null && entityInfo.length != 0) {
            String appId = entityInfo[0];
            String entityNum = entityInfo[1];
            // Example: app "a1" and entity "demo" give the key "demo@a1", the form every field
            // cache in this class uses.
            String entityKey = entityNum + "@" + appId;
            this.clearAllEntryRow("list_fieldperm");
            Map<String, List<Map<String, String>>> info = this.getFieldPermInfoFromCache();
            // The database is read only when the cache has no entry for this entity, so unsaved
            // edits in the cache are kept.
            if (info == null || info.size() == 0 || info.get(entityKey) == null) {
                info = this.getFieldPermInfoFromData(info, entityKey);
                this.setFieldPermInfoToCache(info);
            }

            this.fillFieldPermListByInfo(entityKey, info);
            // Both scheme caches must hold the entity's stored schemes before the grids are filled
            // from them; copy mode also records those schemes as may-change.
            this.clearAllEntryRow("entryentity_fps");
            this.clearAllEntryRow("entryentity_fps_sensitive");
            //字段权限方案放在 PGCACHE_FPS_SENSITIVE_STR、PGCACHE_FPS_STR缓存中
            bcFpsCacheMap(Sets.newHashSet(entityKey), "PGCACHE_FPS_SENSITIVE_STR", true, "fps_sensitive_change", "PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR", isCopyRole);
            bcFpsCacheMap(Sets.newHashSet(entityKey), "PGCACHE_FPS_STR", false, "fps_change", "PGCACHE_MAYCHANGE_FPS_STR", isCopyRole);
            //回显至界面绑定数据 敏感字段方案集合
            fillEntryEntityFps(entityKey, "PGCACHE_FPS_SENSITIVE_STR", "fps_sensitive", "entryentity_fps_sensitive");
            //回显至界面绑定数据 非敏感字段方案集合
            fillEntryEntityFps(entityKey, "PGCACHE_FPS_STR", "fps", "entryentity_fps");
        } else {
            this.clearAllEntryRow("list_fieldperm");
            this.clearAllEntryRow("entryentity_fps");
            this.clearAllEntryRow("entryentity_fps_sensitive");
        }
    }


    private void fillEntryEntityFps(String entityKey, String pgCacheKey, String entryProp, String entryEntity){
        // Adds one grid row per cached scheme id of the entity; with no ids the grid stays as the
        // caller left it.
        if (StringUtils.isEmpty(entityKey)) {
            return;
        }
        Map<String, List<String>> fpsCacheMap = userFuncPermTreeUtil.getFpsFromCache(pgCacheKey);
        List<String> fpsIdCache = fpsCacheMap.get(entityKey);
        if (null == fpsIdCache || fpsIdCache.isEmpty()) {
            return;
        }
        TableValueSetter vs = new TableValueSetter(entryProp);
        getModel().beginInit();
        for (String fpsId : fpsIdCache) {
            vs.addRow(fpsId);
        }
        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(entryEntity, vs);
        getModel().endInit();
        //刷新分录
        getView().updateView(entryEntity);
    }


    /**
     * 将数据库中有但是未在缓存中，且在入参entAppIdParamSet的元素放入到缓存中
     * @param entAppIdParamSet  实体key集合，格式为： entityNum@appId
     * @param isCopyRole 是否复制功能
     */
    private void bcFpsCacheMap(Set<String> entAppIdParamSet,String pgcache_fps_str,boolean sensitive,String changeFlagKey,String pgcache_maychange_fps_str,boolean isCopyRole){
        // Only entities without a cache entry are queried, so an entity's schemes are read from
        // the database once and later edits are not overwritten. Keys that do not split into
        // exactly two parts at '@' are skipped; "demo@a1" gives entity "demo" and app "a1".
        if (null == entAppIdParamSet || entAppIdParamSet.isEmpty()) {
            return;
        }
        Map<String, List<String>> fpsCacheMap = userFuncPermTreeUtil.getFpsFromCache(pgcache_fps_str);
        Set<String> fpsCachedEntAppIdSet = fpsCacheMap.keySet();
        //缓存中尚未存在的实体需要查询数据库
        List<String> needQueryDBEntAppIdSet = ListUtil.removeAll(new ArrayList<>(entAppIdParamSet),
            new ArrayList<>(fpsCachedEntAppIdSet));
        if (null == needQueryDBEntAppIdSet || needQueryDBEntAppIdSet.isEmpty()) {
            // 无查询条件，无需查询，直接返回
            return;
        }
        int size = needQueryDBEntAppIdSet.size();
        Set<String> appIdSet = new HashSet<>(size);
        Set<String> entNumSet = new HashSet<>(size);
        for (String needQueryDBEntAppId : needQueryDBEntAppIdSet) {
            String[] arr = needQueryDBEntAppId.split("@");
            if (ArrayUtils.isEmpty(arr) || !Objects.equals(2, arr.length)) {
                continue;
            }
            appIdSet.add(arr[1]);
            entNumSet.add(arr[0]);
        }
        if ((null == appIdSet || appIdSet.isEmpty()) && (null == entNumSet || entNumSet.isEmpty())){
            return;
        }
        Set<String> hasSetEntityKeys = new HashSet<>(8);
        String roleId = (String) this.getModel().getDataEntity().getPkValue();

        fullBcFpsCacheMap(pgcache_fps_str, sensitive, fpsCacheMap, appIdSet, entNumSet, hasSetEntityKeys, roleId,changeFlagKey,pgcache_maychange_fps_str,isCopyRole);

        //需要更新已设置字段权限的实体列表
        List<String> hasSetEntityKeyList = userFuncPermTreeUtil.getHasSetPermEntityKeys(this.getPageCacheSetFieldPermKey(null));
        // The entities that gained schemes are merged into the cached list of entities with field
        // permissions, which marks them in the field tree.
        hasSetEntityKeys.addAll(hasSetEntityKeyList);
        permPageCacheUtil.put(this.getPageCacheSetFieldPermKey(null), SerializationUtils.toJsonString(new ArrayList<>(hasSetEntityKeys)));
    }

    private void fullBcFpsCacheMap(String pgcache_fps_str, boolean sensitive, Map<String, List<String>> fpsCacheMap, Set<String> appIdSet, Set<String> entNumSet, Set<String> hasSetEntityKeys, String roleId, String changeFlagKey, String pgcache_maychange_fps_str, boolean isCopyRole){
        // Queries the role's schemes of one sensitivity ("1" sensitive, "0" normal) for the given
        // apps and entities and merges them into the scheme cache. Null app and entity sets, as
        // firstLoadFieldPermCache passes, query all of them.
        fpsCacheMap = null == fpsCacheMap || fpsCacheMap.isEmpty() ? userFuncPermTreeUtil.getFpsFromCache(pgcache_fps_str) : fpsCacheMap;
        String sensitiveStr = sensitive ? "1" : "0";
        ComRoleFieldPermSchemeReq req = new ComRoleFieldPermSchemeReq(Sets.newHashSet(roleId), null, appIdSet, entNumSet,null, Sets.newHashSet(sensitiveStr));
        Map<String, Set<String>> entAppIdFpsIdSetMap = PermRoleHelper.getEntAppIdFpsIdSetMap(req);
        // Nothing is written when the database has no schemes.
        if (null == entAppIdFpsIdSetMap || entAppIdFpsIdSetMap.isEmpty()) {
            //数据库中没查询到数据则无需放入缓存中
            return;
        }
        // The may-change map is read only in copy mode and stays null otherwise.
        Map<String, List<String>> mayChangeFpsMap = null;
        if (isCopyRole) {
            mayChangeFpsMap = userFuncPermTreeUtil.getMayChangeFpsMap(pgcache_maychange_fps_str);
        }
        for (Map.Entry<String, Set<String>> entAppIdFpsIdSet : entAppIdFpsIdSetMap.entrySet()) {
            String key = entAppIdFpsIdSet.getKey();
            Set<String> value = entAppIdFpsIdSet.getValue();
            if (StringUtils.isEmpty(key) || null == value || value.isEmpty()) {
                continue;
            }
            // Ids are appended without duplicates, keeping the order already cached.
            List<String> list = fpsCacheMap.get(key);
            if (list == null) {
                list = new ArrayList<>(10);
                fpsCacheMap.put(key, list);
            }
            for (String valueEle : value) {
                if (!list.contains(valueEle)) {
                    list.add(valueEle);
                }
            }
            hasSetEntityKeys.add(key);
            // In copy mode every loaded scheme also goes into the may-change map and the change
            // flag is set, so the save diff adds them to the new role.
            if (isCopyRole) {
                mayChangeFpsMap.computeIfAbsent(key, k -> new ArrayList<>(10)).addAll(value);
            }
        }
        if (isCopyRole) {
            permPageCacheUtil.put(changeFlagKey, "true");
            this.getPageCache().putBigObject(pgcache_maychange_fps_str, SerializationUtils.toJsonString(mayChangeFpsMap));
        }
        permPageCacheUtil.putBigObject(pgcache_fps_str, SerializationUtils.toJsonString(fpsCacheMap));

    }


    @Deprecated
    private DataRuleInfo getDataRuleInfoFromCache(String entKey, StringBuilder hasLoadedFlag) {
        // Old-model lookup of one entity's rule. It returns null for a missing cache (after
        // storing an empty map), a missing entity or bad JSON. For the empty-data marker it also
        // appends the marker to hasLoadedFlag, so callers can tell a known empty entity from one
        // not yet loaded.
        String allDataRuleJsonStr = this.permPageCacheUtil.get("dataRuleCache");
        if (StringUtils.isEmpty(allDataRuleJsonStr)) {
            Map<String, String> allDataRuleMap = new HashMap();
            String allDataRuleMapJsonStr = SerializationUtils.toJsonString(allDataRuleMap);
            this.permPageCacheUtil.put("dataRuleCache", allDataRuleMapJsonStr);
            return null;
        } else {
            Map<String, Object> entDataRuleMap = SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
            if (entDataRuleMap == null) {
                return null;
            } else {
                Object entDataRuleJsonObj = entDataRuleMap.get(entKey);
                if (entDataRuleJsonObj == null) {
                    return null;
                } else {
                    String entDataRuleJsonStr = null;
                    // Values may be JSON strings or objects, since refreshDataRuleCacheAfterSave
                    // stores DataRuleInfo objects in the same map; objects are serialized back to
                    // JSON.
                    if (entDataRuleJsonObj instanceof String) {
                        entDataRuleJsonStr = (String)entDataRuleJsonObj;
                    } else {
                        entDataRuleJsonStr = SerializationUtils.toJsonString(entDataRuleJsonObj);
                    }

                    if (StringUtils.isEmpty(entDataRuleJsonStr)) {
                        return null;
                    } else if ("flag_EmptyData".equals(entDataRuleJsonStr)) {
                        hasLoadedFlag.append("flag_EmptyData");
                        return null;
                    } else {
                        try {
                            DataRuleInfo dri = DataRuleInfoSerializeUtil.fromJsonStr(entDataRuleJsonStr);
                            return dri;
                        } catch (Exception e) {
                            logger.warn("发现数据规则的方案内容存在问题：", e);
                            return null;
                        }
                    }
                }
            }
        }
    }

    private DataRulesInfo getDataRulesInfoFromCache() {
        // Reads the new-model rules, loading them from the database and caching them on first use.
        // Either way the returned object is detached from the cache, so changes need
        // resetDrNewMdlCache.
        String allDataRuleJsonStr = this.permPageCacheUtil.get("dataRuleCache_newModel");
        if (StringUtils.isEmpty(allDataRuleJsonStr)) {
            DataRulesInfo drsi = this.getDataRulesInfoFromData();
            if (drsi == null) {
                drsi = new DataRulesInfo();
            }
            // The first read stores what it loaded, so the database is queried once until a save
            // resets the entry.
            this.resetDrNewMdlCache(drsi);
            return drsi;
        } else {
            DataRulesInfo drsi = DataRuleInfoSerializeUtil.fromJsonStrForDataRulesInfoNewMdl(allDataRuleJsonStr);
            return drsi;
        }
    }

    private EntDataRuleInfo getEntDataRuleInfoFromCache(String pEntKey) {
        // Finds the cached rules of one entity by app id and entity number. Entries missing either
        // are skipped, and null means the entity has none.
        DataRulesInfo drsi = getDataRulesInfoFromCache();
        if (drsi == null) {
            drsi = new DataRulesInfo();
        }
        List<EntDataRuleInfo> entDrInfos = drsi.getEntDataRuleInfos();
        if (entDrInfos == null || entDrInfos.isEmpty()) {
            return null;
        }
        final String pEntNum = getEntityNumFromEntityKey(pEntKey);
        final String pAppId = getAppIdFromEntityKey(pEntKey);

        for (EntDataRuleInfo edri : entDrInfos) {
            if (edri == null) {
                continue;
            }
            String appId = edri.getAppId();
            String entNum = edri.getEntityNum();
            if(   StringUtils.isEmpty(appId)
               || StringUtils.isEmpty(entNum)) {
                continue;
            }
            if(   Objects.equals(pAppId, appId)
               && Objects.equals(pEntNum, entNum)) {
                return edri;
            }
        }
        return null;
    }


    /**
     * @param entityKey number@appId格式
     */
    protected Map<String, List<Map<String, String>>> getFieldPermInfoFromData(Map<String, List<Map<String, String>>> fieldPermInfoMap, String entityKey) {
        // 加载DB字段数据权限与列表
        String roleId = ((String) getModel().getDataEntity().getPkValue());
        // 新建状态
        if (StringUtils.isEmpty(roleId)) {
            // A new role reads the copied role's field permissions, if a copy source is given.
            String copyRoleId = ((String) getView().getFormShowParameter().getCustomParam("copy_role_id"));
            if (StringUtils.isNotEmpty(copyRoleId)) {
                roleId = copyRoleId;
            }
        }
        String entityNum = getEntityNumFromEntityKey(entityKey);

        // The root node's key yields the entity "root", which has no field permissions.
        if (entityNum.equals("root")) {
            return new HashMap<>(1);
        }

        return getFieldPermInfoFromData(fieldPermInfoMap, entityKey, roleId);
    }

    /**
     * @param entityKey number@appId格式
     */
    protected Map<String, List<Map<String, String>>> getFieldPermInfoFromData(Map<String, List<Map<String, String>>> fieldPermInfoMap, String entityKey, String roleId) {
        // Builds one entry per stored field rule of the entity. Row condition "10" marks "not
        // allow query" and "20" "not allow edit"; e.g. "20" stores "false" and "true".
        String entityNum = getEntityNumFromEntityKey(entityKey);
        String appId = getAppIdFromEntityKey(entityKey);
        if (fieldPermInfoMap == null) {
            fieldPermInfoMap = new HashMap<>();
        }
        // Field names come from the entity's metadata and are matched to stored field numbers by
        // findFieldName.
        List<Map<String, String>> fieldInfoList = getFieldInfoList(entityNum);

        String selFields = new StringBuilder("fieldperm.fieldrule.entitytype").append(',').append("fieldperm.fieldrule.fieldname").append(',').append("fieldperm.fieldrule.rowcondition").toString();
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm", selFields, new QFilter[] {
                new QFilter("role", "=", roleId),
                new QFilter("fieldperm.fieldrule.entitytype", "=", entityNum),
                new QFilter("fieldperm.fieldrule.bizapp", "=", appId)
        });

        // An entity found in the table gets a list even if no rule matches, so
        // refreshFieldPermList does not read the database again for it.
        if (arrDObj != null && arrDObj.length > 0) {
            List<Map<String, String>> fieldPermList = new ArrayList<>();
            fieldPermInfoMap.put(entityKey, fieldPermList);
            // Only the first role field permission object is read.
            DynamicObject dObj = arrDObj[0];
            DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");
            if (doc != null) {
                for (DynamicObject fieldRow : doc) {

                    String tempEntityNum = fieldRow.getString("entitytype.id");
                    String tempAppId = fieldRow.getString("bizapp.id");
                    String tempEntityKey = tempEntityNum + "@" + tempAppId;

                    if (!entityKey.equals(tempEntityKey)) {
                        continue;
                    }

                    String fieldNum = fieldRow.getString("fieldname");
                    String fieldName = findFieldName(fieldInfoList, fieldNum);
                    String rowCondition = fieldRow.getString("rowcondition");
                    String notAllowQuery = "10".equals(rowCondition) ? "true" : "false";
                    String notAllowEdit = "20".equals(rowCondition) ? "true" : "false";

                    Map<String, String> fieldInfoMap = new HashMap<>();
                    fieldInfoMap.put("fieldperm_fieldnum", fieldNum);
                    fieldInfoMap.put("fieldperm_fieldname", fieldName);
                    fieldInfoMap.put("fieldperm_rowcondition", rowCondition);
                    fieldInfoMap.put("fieldperm_not_allow_query", notAllowQuery);
                    fieldInfoMap.put("fieldperm_not_allow_edit", notAllowEdit);

                    fieldPermList.add(fieldInfoMap);
                }
            }
        }

        return fieldPermInfoMap;
    }

    /**
     * 获取实体的字段信息列表
     */
    private static List<Map<String, String>> getFieldInfoList(String entityNum) {
        // Any metadata failure is logged and yields an empty list, so a missing entity leaves
        // field names unresolved instead of failing the load.
        try {
            MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
            ChoiceFieldPageCustomQuery chfcq = new ChoiceFieldPageCustomQuery();
            return chfcq.parseProperty(met);
        } catch (Exception e) {
            logger.warn("RoleEditNewPlugin.getFieldInfoList error", e);
            return new ArrayList<>(1);
        }
    }


    @Override
    protected void fillFieldPermListBySelField(Map<String, Object> map) {
        // Reads the whole field permission cache, applies the selected fields and writes it back.
        Map<String, List<Map<String, String>>> fieldPermCache = getFieldPermInfoFromCache();
        fillFieldPermListByEntityCache(map, "tree_fieldperm", fieldPermCache);
        setFieldPermInfoToCache(fieldPermCache);
    }

    @Override
    protected void modifyFieldPermCache(String appId, String entityNum, String fieldNum, String entryFieldKey, Object value) {
        Map<String, List<Map<String, String>>> entityCache = getFieldPermInfoFromCache();
        // Example: app "a1" and entity "demo" give "demo@a1".
        String entityKey = entityNum + "@" + appId;
        modifyFieldPermCacheByEntity(entityCache, entityKey, fieldNum, entryFieldKey, value);
        setFieldPermInfoToCache(entityCache);
    }

    /**
     * @see RoleEditNewPlugin#saveDataRule(java.lang.String, java.util.List)
     * @see RoleEditNewPlugin#saveFieldPerm(java.lang.String)
     */
    @Override
    @Deprecated
    protected void saveFieldPerm(String roleId) {

    }

    @Override
    @SuppressWarnings("unchecked")
    @Deprecated
    protected void recordPreviousDataPerm() {
        // Before the legacy grid switches entities, the previous entity node's grid state is
        // checked against the cache; an "orgId" entry with an empty value is added to the map
        // passed along.
        String previousFocusNodeId = permPageCacheUtil.get("pagecache_dataperm_previous_focusNode");
        if (previousFocusNodeId != null && previousFocusNodeId.contains("#entity")) {
            String dataPermCache = permPageCacheUtil.get("dataPermCache");
            if (StringUtils.isEmpty(dataPermCache)) {
                return;
            }
            Map<String, Object> ruleMap = SerializationUtils.fromJsonString(dataPermCache, Map.class);
            ruleMap.put("orgId", new String[] {""});
            checkAndUpdateDataPermStatus(previousFocusNodeId, ruleMap);
        }
    }

    /**
     * 记录数据权限到缓存
     */
    @Override
    @Deprecated
    protected void recordDataPermToCache(String focusNodeId, String dataPermJson, String dataStatus, String orgId) {
        // Each node id maps to [filter JSON, status]; the status codes are listed in saveDataPerm.
        // The cache must already hold a map, as initializeDataPermCache ensures.
        String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
        Map<String, String[]> ruleMap = SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        // 将数据序列化到缓存
        ruleMap.put(focusNodeId, new String[] {dataPermJson, dataStatus});
        permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
    }

    /**
     * 从页面缓存中得到所有实体的数据权限
     *
     * @return Map<String, Object> key为节点ID，value为String[] 其中第一个是权限的范围，第二个是方案的状态
     */
    @Override
    @Deprecated
    protected Map<String, Object> loadAllEntityDataPermFromPageCache() {
        // Returns an empty map when the legacy mode is off and null when the cache entry is empty;
        // callers check for both.
        if (!hasEnableOldDataRule) {
            return new HashMap<>(8);
        }
        String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
        Map<String, Object> ruleMap = null;
        if (StringUtils.isNotEmpty(jsonRuleMap)) {
            ruleMap = SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
        }
        return ruleMap;
    }

    /***
     * 从数据库中加载数据权限
     */
    @Override
    @Deprecated
    protected String loadDataPermFromDb(String focusNodeId) {
        // A new role reads the copied role's data permission.
        String roleId = ((String) getModel().getDataEntity().getPkValue());
        // 新建状态
        if (StringUtils.isEmpty(roleId)) {
            String copyRoleId = ((String) getView().getFormShowParameter().getCustomParam("copy_role_id"));
            if (StringUtils.isNotEmpty(copyRoleId)) {
                roleId = copyRoleId;
            }
        }
        return loadDataPermFromDb(focusNodeId, roleId);
    }

    @Deprecated
    protected String loadDataPermFromDb(String focusNodeId, String roleId) {
        // Returns the filter JSON stored for the node's entity, or null when the role, the node or
        // the stored permission is missing.
        if (StringUtils.isEmpty(roleId) || StringUtils.isEmpty(focusNodeId)) {
            return null;
        }
        String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(focusNodeId);
        String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(focusNodeId);
        StringBuilder sbSelFields;
        String entityKey = entityNum + "@" + appId;
        // The role's link row is looked up by role and by the entity and app in the data
        // permission's entry list.
        sbSelFields = new StringBuilder("datapermid").append(", ").append("inheritmode").append(", ").append("role");
        DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", sbSelFields.toString(),
                new QFilter[] {new QFilter("role.id", "=", roleId), new QFilter("datapermid.entitytypelist.entitytype", "=", entityNum),
                        new QFilter("datapermid.entitytypelist.bizapp", "=", appId)});
        if (arrRoleDataPerm != null && arrRoleDataPerm.length != 0 && arrRoleDataPerm[0] != null) {
            DynamicObject roleDataPerm = arrRoleDataPerm[0];
            DynamicObject dataPerm = (DynamicObject) roleDataPerm.get("datapermid");
            if (dataPerm == null) {
                return null;
            }
            String dataPermId = (String) dataPerm.get("id");
            List<String> dataPermIds = new ArrayList<>();
            dataPermIds.add(dataPermId);
            String filterConditionJson = queryDataPermDetailById(dataPermIds, entityKey);
            return filterConditionJson;
        } else {
            return null;
        }
    }

    @Deprecated
    protected boolean saveDataRule(String roleId, List<Long> influencedUser) {
        // Always returns true without writing anything.
        return true;
    }

    @Deprecated
    @SuppressWarnings("unchecked")
    protected void saveDataPerm(String roleId, List<Long> influencedUser) {
        // Legacy data permission save. The current grid is first recorded into the cache, then
        // each cached entity node is inserted, deleted or updated in the role's single data
        // permission object according to its status code.
        ORM orm = ORM.create();
        recordPreviousDataPerm();
        Map<String, Object> allEntityMap = loadAllEntityDataPermFromPageCache();
        if (allEntityMap == null || allEntityMap.size() == 0) {
            return;
        }

        // 记录有新添加的表单，用来清楚动态表单缓存
        Set<String> influenceForm = new HashSet<>(16);

        // 记录需要从缓存中删除的实体ID，在本次提交中这些实体没有在功能权限中显示
        List<String> forDelCache = new ArrayList<>();

        StringBuilder sbSelFields = new StringBuilder("datapermid")
                .append(", ").append("inheritmode")
                .append(", ").append("role")
                .append(", ").append("datapermid.entitytypelist.bizapp")
                .append(", ").append("datapermid.entitytypelist.entitytype")
                .append(", ").append("datapermid.entitytypelist.rule");
        DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", sbSelFields.toString(),
                new QFilter[] {new QFilter("role.id", "=", roleId)});
        DynamicObject roleDataPerm = null;
        DynamicObject dataPermDObj = null;
        // Only the first link row and its data permission object are used; all entity entries go
        // into that one object.
        if (arrRoleDataPerm != null && arrRoleDataPerm.length > 0) {
            roleDataPerm = arrRoleDataPerm[0];
            if (roleDataPerm != null) {
                String dataPermId = roleDataPerm.getString("datapermid_id");
                if (StringUtils.isNotEmpty(dataPermId)) {
                    StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype")
                            .append(", ").append("entitytypelist.bizapp")
                            .append(", ").append("entitytypelist.rule");
                    DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm", sbSelDataPermFields.toString(),
                            new QFilter[] {new QFilter("id", "=", dataPermId)});
                    if (arrDataPerm != null && arrDataPerm.length > 0) {
                        dataPermDObj = arrDataPerm[0];
                    }
                }
            }
        }
        boolean dataPermDObjIfNull = false;
        // A role without a data permission object gets a new one whose generated id doubles as its
        // number; its link row is queued further down.
        if (dataPermDObj == null) {
            dataPermDObjIfNull = true;
            dataPermDObj = BusinessDataServiceHelper.newDynamicObject("perm_dataperm");
            String dataPermId = (orm.genStringId("perm_dataperm"));
            dataPermDObj.set("id", dataPermId);
            dataPermDObj.set("number", dataPermId);
            dataPermDObj.set("status", "C");
            dataPermDObj.set("enable", "1");
            dataPermDObj.set("creator", RequestContext.get().getUserId());
            dataPermDObj.set("createtime", new Date());
        }

        // 保存该角色下的所以实体的数据权限
        Iterator<String> keySetIter = allEntityMap.keySet().iterator();
        Set<String> forDeleteObjDataPermDObj = new HashSet<>();
        Set<String> forDelObjDataPermId = new HashSet<>();
        Set<DynamicObject> forInsertObjDataPermDObj = new HashSet<>();
        Set<DynamicObject> forInsertDataPermDObj = new HashSet<>();
        Set<DynamicObject> forUpdateDataPermDObj = new HashSet<>();
        while (keySetIter.hasNext()) {
            String curNodeId = keySetIter.next();
            // 状态：0 未修改，1 新增，2 删除，3 修改
            String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(curNodeId);
            String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(curNodeId);
            // Nodes no longer in the function tree are skipped here and removed from the cache at
            // the end.
            if (!checkIfExistInDataPermTree("nodeMap$" + this.funcPermTreeView.getKey(), curNodeId)) {
                // 不在数据权限树中的节点，从缓存中移除
                forDelCache.add(curNodeId);
                continue;
            }
            String[] dataPermArr = getStrArrFromDataPermissionMap(allEntityMap, curNodeId);
            if (dataPermArr == null || dataPermArr.length != 2) {
                continue;
            }
            // A copied role with no stored data permission must insert everything, so its status
            // is forced to "1".
            String copyRoleId = ((String) getView().getFormShowParameter().getCustomParam("copy_role_id"));
            // 复制角色且尚无数据权限时，按新增处理
            if ((arrRoleDataPerm == null || arrRoleDataPerm.length == 0) && StringUtils.isNotEmpty(copyRoleId)) {
                dataPermArr[1] = "1";
            }

            // Status "0" means unchanged in this save and is skipped; the other codes follow the
            // comment above.
            if ("0".equals(dataPermArr[1])) {
                // 如果权限状态为0(数据权限没有在这次修改中发生修改)就继续执行下一个查询
                continue;
            } else if ("1".equals(dataPermArr[1])) { // 新增实体行列权限
                insertDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forInsertDataPermDObj);
            } else if ("2".equals(dataPermArr[1])) { // 删除实体行列权限
                deleteDataPermEntryRow(appId, entityNum, dataPermDObj, forUpdateDataPermDObj, forDelObjDataPermId);
            } else if ("3".equals(dataPermArr[1])) { // 更新现有的实体行列权限
                updateDataPermEntryRow(appId, entityNum, dataPermArr[0], dataPermDObj, forUpdateDataPermDObj);
            }
            // Entries are recorded as "appId|entityNum" for the change notice.
            influenceForm.add(appId + "|" + entityNum);
        }

        // The link row for a newly created data permission object is queued here.
        if (dataPermDObjIfNull) {
            insertObjDataPerm(dataPermDObj, forInsertObjDataPermDObj);
        }
        // A deleted entry whose data permission id matches a link row queues that link for
        // deletion; only the first match is taken.
        if (!forDelObjDataPermId.isEmpty()) {
            for (DynamicObject curRoleDataPerm : arrRoleDataPerm) {
                String dataPermId = curRoleDataPerm.getDynamicObject("datapermid").getString("id");
                String roleDataPermId = curRoleDataPerm.getString("id");
                if (forDelObjDataPermId.contains(dataPermId)) {
                    forDeleteObjDataPermDObj.add(roleDataPermId);
                    break;
                }
            }
        }

        // Save order: inserted entries, deleted links, updated entries when no insert save ran,
        // then the new link rows.
        boolean needClearDynamicCache = false;
        boolean hasSavedInInsert = false;
        if (!CollectionUtils.isEmpty(forInsertDataPermDObj)) {
            SaveServiceHelper.save(forInsertDataPermDObj.toArray(new DynamicObject[0]));
            hasSavedInInsert = true;
            needClearDynamicCache = true;
        }
        if (!CollectionUtils.isEmpty(forDeleteObjDataPermDObj)) {
            IDataEntityType idet = EntityMetadataCache.getDataEntityType("perm_roledataperm");
            DeleteServiceHelper.delete(idet, forDeleteObjDataPermDObj.toArray(new String[0]));
            needClearDynamicCache = true;
        }
        if (!CollectionUtils.isEmpty(forUpdateDataPermDObj)) {
            if (!hasSavedInInsert) {
                SaveServiceHelper.save(forUpdateDataPermDObj.toArray(new DynamicObject[0]));
                needClearDynamicCache = true;
            }
        }
        if (!CollectionUtils.isEmpty(forInsertObjDataPermDObj)) {
            SaveServiceHelper.save(forInsertObjDataPermDObj.toArray(new DynamicObject[0]));
            needClearDynamicCache = true;
        }

        // The data right caches of affected users are cancelled only when authority change notice
        // is enabled; failures are logged and do not fail the save.
        if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
            if (needClearDynamicCache || !CollectionUtils.isEmpty(influenceForm)) {
                try {
                    List<Map<String, String>> influenceBizEntityInfo = new ArrayList<>(influenceForm.size());
                    for (String info : influenceForm) {
                        // Example: "a1|demo" splits at '|' into the map {"a1": "demo"}.
                        String[] infoArr = info.split("\\|");
                        Map<String, String> infoMap = new HashMap<>(1);
                        infoMap.put(infoArr[0], infoArr[1]);
                        influenceBizEntityInfo.add(infoMap);
                    }
                    FormConfigFactory.cancelShowFormDataRights(influencedUser, influenceBizEntityInfo);
                } catch (Exception e) {
                    logger.warn("[clearDynamicCache]调用cancelShowFormDataRights异常", e);
                }
            }
        }
        // 保存后将所有节点状态重置为0
        Iterator<String> afterSaveIter = allEntityMap.keySet().iterator();
        // After saving, every entry's status goes back to "0", so the next save sends only new
        // changes.
        while (afterSaveIter.hasNext()) {
            String curNodeId = afterSaveIter.next();
            String[] dataPermArr = getStrArrFromDataPermissionMap(allEntityMap, curNodeId);
            allEntityMap.put(curNodeId, new String[] {dataPermArr[0], "0"});
        }
        for (String forDelNodeKey : forDelCache) {
            allEntityMap.remove(forDelNodeKey);
        }
        permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(allEntityMap));
    }

    /**
     * 当前数据权限方案加入到提交仓库中(即，新建一个数据权限方案)
     */
    @Override
    protected void insertObjDataPerm(DynamicObject dataPermDObj, Set<DynamicObject> forInsertObjDataPermObj) {
        // The role id falls back to "current_role_id" for a role saved in this request before the
        // model has its key.
        String roleId = ((String) getModel().getDataEntity().getPkValue());
        if (StringUtils.isEmpty(roleId)) {
            roleId = (String) getView().getFormShowParameter().getCustomParam("current_role_id");
        }
        insertObjDataPerm(dataPermDObj, forInsertObjDataPermObj, roleId);
    }

    /**
     * 当前数据权限方案加入到提交仓库中(即，新建一个数据权限方案)
     */
    protected void insertObjDataPerm(DynamicObject dataPermDObj, Set<DynamicObject> forInsertObjDataPermObj, String roleId) {
        DynamicObject objDataPerm;
        objDataPerm = BusinessDataServiceHelper.newDynamicObject("perm_roledataperm");
        objDataPerm.set("datapermid", dataPermDObj);
        objDataPerm.set("role", roleId);
        forInsertObjDataPermObj.add(objDataPerm);
    }

    protected String getOriginalAppId(String bizAppId) {
        // Maps an app id to its master id from t_meta_bizapp, or returns the id itself when there
        // is none; an empty id gives null. Example: an extension app "e1" whose master is "m1"
        // gives "m1".
        if (StringUtils.isEmpty(bizAppId)) {
            return null;
        }
        StringBuilder sb = new StringBuilder("select fmasterid from t_meta_bizapp where Fid = ? ");
        String originalAppId = DB.query(DBRoute.meta, sb.toString(), new Object[] {bizAppId}, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    String masterId = rs.getString("fmasterid");
                    if (StringUtils.isNotEmpty(masterId)) {
                        return masterId;
                    }
                }
                return null;
            }
        });
        if (StringUtils.isEmpty(originalAppId)) {
            return bizAppId;
        }
        return originalAppId;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts to field edits. Only the first change set entry is read, giving the old value,
        // the new value and the row of the edit.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        if ("bizdomain".equals(propName)) {
            // 切换类库，需要重新加载权限树
            Object includeAll = this.getModel().getValue("chkincludeall");
            // The include-all flag is cached, so later requests read the same value used for this
            // refresh.
            permPageCacheUtil.put("pageCache_chkincludeall", includeAll.toString());
            if (newValue != null) {
                // 获取Id
                String bizAppId = ((DynamicObject)newValue).getString("id");
                bizAppId = this.getOriginalAppId(bizAppId);
                // The app number replaces "FormShowParam_appNum" in the page cache, which the
                // searches and the default app logic read.
                permPageCacheUtil.put("FormShowParam_appNum", ((DynamicObject)newValue).getString("number"));
                // 根据类库，刷新所有树
                this.refreshAllFuncTreeView(bizAppId, (Boolean)includeAll);
                Object appObj = getModel().getValue(propName);
                this.reWriteAppShowName(appObj);
            } else {
                permPageCacheUtil.remove("FormShowParam_appNum");
                // 未选择类库时，按包含全部刷新所有树
                this.refreshAllFuncTreeView(null, true);
            }
        } else if ("chkincludeall".equals(propName)) {
            // 先放缓存，再刷新树
            permPageCacheUtil.put("pageCache_chkincludeall", newValue.toString());
            // 取当前已选中的类库 AppId
            DynamicObject bizApp = (DynamicObject)this.getModel().getValue("bizdomain");
            // Toggling include-all refreshes the trees only when an app is chosen.
            if (bizApp != null) {
                String bizAppId = bizApp.getString("id");
                bizAppId = this.getOriginalAppId(bizAppId);
                // 重新刷新树，传入包含全部的标记
                this.refreshAllFuncTreeView(bizAppId, (Boolean)newValue);
            }
        } else if ("fieldshowsetup".equals(propName)) {
            // 刷新字段权限树
            if (null != fieldPermTreeView) {
                this.refreshPermTreeView(null, fieldPermTreeView, (Boolean)newValue);
            }
        } else if ("datashowsetup".equals(propName)) {
            if (this.dataPermTreeView != null) {
                this.refreshPermTreeView(null, this.dataPermTreeView, (Boolean)newValue);
            }
        } else if ("show_datarulesetup".equals(propName)) {
            if (this.dataRuleTreeView != null) {
                boolean hasSetFlag = (Boolean)newValue;
                Search dataRuleSearch = this.getControl("datarulesearchap");
                dataRuleSearch.setSearchKey("");
                // 刷新树
                this.refreshDataRuleTreeView(hasSetFlag);
            }
        } else if ("permitem".equals(propName)) {
            // 数据权限行列设置,更新缓存
            permPageCacheUtil.put("datarule_change", "true");
            // A rule row updates the cache only when it has both a permission item and a scheme,
            // but the change flag is set either way.
            Object otherValue = this.getModel().getValue("datarule", rowIndex);
            if (otherValue == null) {
                return;
            }
            // 直接拿视图的最新数据更新缓存
            this.setDataRulePageCacheByView("entryentity_datarule");
        } else if ("datarule".equals(propName)) {
            // 数据权限行列设置,更新缓存
            permPageCacheUtil.put("datarule_change", "true");
            Object otherValue = this.getModel().getValue("permitem", rowIndex);
            if (otherValue == null) {
                return;
            }
            // 直接拿视图的最新数据更新缓存
            this.setDataRulePageCacheByView("entryentity_datarule");
        } else if ("bddatarule".equals(propName)) {// 基础资料控制（多行）
            // 数据权限行列设置,更新缓存
            permPageCacheUtil.put("datarule_change", "true");
            // A base data row also needs its entity before the cache is updated.
            Object otherValue = this.getModel().getValue("bdentity", rowIndex);
            if (otherValue == null) {
                return;
            }
            // 直接拿视图的最新数据更新缓存
            this.setDataRulePageCacheByView("entryentity_bddatarule");
        } else if ("shownum".equals(propName)) {
            // Showing numbers rebuilds the all-function tree. For a new, unsaved role, turning it
            // on is refused and reset to false, and turning it off does nothing more; otherwise
            // the role tree is rebuilt from the database and the role marked unchanged.
            boolean isShowNum = (Boolean)this.getModel().getValue("shownum");
            permPageCacheUtil.put("isShowNum", String.valueOf(isShowNum));
            // 获取包含全部标志
            boolean includeAll = (Boolean)this.getModel().getValue("chkincludeall");
            DynamicObject bizApp = (DynamicObject)this.getModel().getValue("bizdomain");
            // 重新刷新树，传入包含全部的标记
            if (bizApp != null) {
                String bizAppId = bizApp.getString("id");
                bizAppId = this.getOriginalAppId(bizAppId);
                this.refreshAllFuncTreeView(bizAppId, includeAll);
            } else {
                this.refreshAllFuncTreeView(null, true);
            }

            // 新增未保存时点击“显示标识”，提示用户先保存
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // isSave is set by save(), so an empty value marks a role not saved since the page
            // opened.
            String isSave = permPageCacheUtil.get("isSave");
            if (isShowNum && OperationStatus.ADDNEW.equals(status) && StringUtils.isEmpty(isSave)) {
                this.getView().showTipNotification(ResManager.loadKDString("请保存后再使用“显示标识”功能。", "RoleEditNewPlugin_17", "bos-permission-formplugin", new Object[0]));
                // 设置回false，在保存前控制不显示标识
                this.getModel().setValue("shownum", Boolean.FALSE);
                return;
            } else if (!isShowNum && OperationStatus.ADDNEW.equals(status) && StringUtils.isEmpty(isSave)) {
                return;
            } else {
                this.funcPermTreeView.deleteAllNodes();
                permPageCacheUtil.put("fromShowNum", "true");
                this.loadPermInfo();
                this.getModel().setDataChanged(false);
            }
        } else if ("rolemodifiable".equals(propName)) {
            // 标记管理员组相关内容已变更
            permPageCacheUtil.put("adminGrp_change", "true");
        } else if ("usescope".equals(propName)) {
            // 公开状态
            String useScope = (String)newValue;
            // Public state codes as the messages use them: "1" assign, "2" public, "0" private.
            // Assign shows and opens the admin group tab; public or private clear the admin
            // groups, after a confirmation when rows exist.
            if ("1".equals(useScope)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"tabpage_assignadmingrp"});
                // 自动定位到公开范围页签
                Tab tab = (Tab)this.getView().getControl("tabap");
                tab.activeTab("tabpage_assignadmingrp");
            } else if ("0".equals(useScope) || "2".equals(useScope)) {
                int adminGrpEntryCount = this.getModel().getEntryRowCount("entry_assign_admingrp");
                if (adminGrpEntryCount == 0) {// 公开范围为空，直接赋值
                    sureAssign2PublicOrPri();
                } else {// 公开范围不为空，弹框确认是否清空
                    this.getView().showConfirm(ResManager.loadKDString("切换“公开状态”后，“公开范围”内容将会被清空。是否继续切换？", "RoleEditNewPlugin_34", "bos-permission-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CallBackId_usescope_assign2Other", this));
                }
            }
            // "公开"状态 切换为 "私有"状态
            String oldUseScope = (String)oldValue;
            // Going from public to private asks for confirmation; Cancel in confirmCallBack
            // restores "2".
            if ("2".equals(oldUseScope) && "0".equals(useScope)) {
                this.getView().showConfirm(
                        ResManager.loadKDString("“公开状态”由“公开”切换为“私有”，该通用角色将只有虚拟管理员以及所属管理员组的管理员可维护。", "RoleEditNewPlugin_18", "bos-permission-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CallBackId_usescope_public2private", this));
            }
            // 标记管理员组相关内容已变更
            permPageCacheUtil.put("adminGrp_change", "true");
        }
    }

    /**
     * 设置显示字段分配页面，分配、回收后缓存的处理
     *
     * @param pkIds 分配、回收的字段或页面集合
     * @param operate 操作类型
     * @param pgCacheKey 供界面使用的页面缓存的key，更新引用
     * @param mayChangePgCacheKey 临时的页面缓存key，仅用于记录用户修改过的权限页面或字段的id
     * @param changeFlagKey 变更标记
     */
    private void setFpsPageCacheByView(List<Object> pkIds, String operate, String pgCacheKey, String mayChangePgCacheKey,
        String changeFlagKey) {
        // Applies an add or delete of scheme ids to the focused entity's scheme cache and records
        // the affected ids as may-change. Example add: cached ["1","2"] and added ["2","3"] give
        // ["1","2","3"], and may-change gains "3". Example delete: ["2","9"] removes only "2" and
        // records it.
        if (null == pkIds || pkIds.isEmpty() || StringUtils.isEmpty(operate)) {
            return;
        }
        String[] entityInfo = this.getFocusEntityInfo("tree_fieldperm");
        if (entityInfo == null || entityInfo.length == 0) {
            return;
        }
        String appId = entityInfo[0];
        String entityNum = entityInfo[1];
        String entityKey = entityNum + "@" + appId;
        // The helper is created here when initialVariable skipped it for a close or release
        // request.
        if (null == userFuncPermTreeUtil) {
            userFuncPermTreeUtil = new UserFuncPermTreeUtil(this.allFuncPermTreeView,
                new TreeView[] {this.funcPermTreeView, this.fieldPermTreeView, this.dataPermTreeView},
                new ArrayList(1), permPageCacheUtil.get("FormShowParam_appNum"), this.permCtrlType, -1L);
        }
        Map<String, List<String>> pgcacheFpsMap = userFuncPermTreeUtil.getFpsFromCache(pgCacheKey);
        List<String> fpsList = pgcacheFpsMap.get(entityKey);
        if (null == fpsList) {
            fpsList = new ArrayList<>(10);
        }
        Map<String, List<String>> mayChangeFpsMap = userFuncPermTreeUtil.getMayChangeFpsMap(mayChangePgCacheKey);
        if (Objects.equals("add", operate)) {// 新增
            List<String> addCol = pkIds.stream().map(String::valueOf).collect(Collectors.toList());
            if (fpsList.isEmpty()) {
                fpsList.addAll(addCol);
                mayChangeFpsMap.computeIfAbsent(entityKey, k -> new ArrayList<>(10)).addAll(addCol);
                permPageCacheUtil.put(changeFlagKey, "true");
            } else {
                List<String> addList = ListUtil.removeAll(addCol, fpsList);
                if (null == addList || addList.isEmpty()) {
                    return;
                }
                fpsList.addAll(addList);
                mayChangeFpsMap.computeIfAbsent(entityKey, k -> new ArrayList<>(10)).addAll(addList);
                permPageCacheUtil.put(changeFlagKey, "true");
            }
        } else if (Objects.equals("del", operate)) {// 删除
            if (fpsList.isEmpty()) {// 无删除数据
                return;
            }
            Set<String> nedd2Del = new HashSet<>(8);
            List<String> delCol = pkIds.stream().map(String::valueOf).collect(Collectors.toList());
            for (String del : delCol) {
                if (fpsList.contains(del)) {
                    nedd2Del.add(del);
                }
            }
            if (null == nedd2Del || nedd2Del.isEmpty()) {
                return;
            }
            fpsList = ListUtil.removeAll(fpsList, new ArrayList<>(nedd2Del));
            mayChangeFpsMap.computeIfAbsent(entityKey, k -> new ArrayList<>(10)).addAll(nedd2Del);
            permPageCacheUtil.put(changeFlagKey, "true");
        }
        pgcacheFpsMap.put(entityKey, fpsList);
        this.getPageCache().putBigObject(pgCacheKey, SerializationUtils.toJsonString(pgcacheFpsMap));
        this.getPageCache().putBigObject(mayChangePgCacheKey, SerializationUtils.toJsonString(mayChangeFpsMap));
        // 更新字段分配树的“已设置权限”实体key
        List<String> hasSetEntityKeys = this.userFuncPermTreeUtil.getHasSetPermEntityKeys(this.getPageCacheSetFieldPermKey(null));
        // 根据各字段权限分录的行数判断该实体是否仍有设置
        int fpsSensitiveCount = this.getModel().getEntryRowCount("entryentity_fps_sensitive");
        int fpsCount = this.getModel().getEntryRowCount("entryentity_fps");
        int fieldPermdetailCount = this.getModel().getEntryRowCount("list_fieldperm");
        // The entity stays marked as having field permissions while any of the three grids has
        // rows; otherwise it is unmarked.
        if (fpsSensitiveCount <= 0 && fpsCount <= 0 && fieldPermdetailCount <= 0) {
            hasSetEntityKeys.remove(entityKey);
        } else {
            Set<String> setTempEntityKeys = new HashSet<>(hasSetEntityKeys);
            setTempEntityKeys.add(entityKey);
            hasSetEntityKeys = new ArrayList<>(setTempEntityKeys);
        }
        this.permPageCacheUtil.put(this.getPageCacheSetFieldPermKey(null), SerializationUtils.toJsonString(hasSetEntityKeys));
    }

    private void refreshDataRuleTreeView(boolean newValue) {
        // Rebuilds the data rule tree without a search text.
        refreshDataRuleTreeView(newValue, null);
    }

    private void refreshDataRuleTreeView(boolean hasSetFlag, String searchText) {
        // 每次刷新权限树，清空行列设置分录并删除焦点节点缓存
        this.dataRuleTreeView.deleteAllNodes();
        // With the "show set rules" flag the root shows only filtered entities, and an empty
        // entity filter leaves a root without children; without the flag the full tree is built.
        // Either way the rule grids are cleared, the rule tab hidden and the cached focus node
        // removed.
        if (hasSetFlag) {
            // 根节点
            TreeNode rootNode = this.dataRuleTreeUtil.createRootNode(ConstantsHelper.getAssignObj());
            setDataRuleTreeUtilFilterInfo(searchText);
            Set<String> filterEntNums = this.dataRuleTreeUtil.getFilterEntNums();
            if (filterEntNums != null && filterEntNums.isEmpty()) {
                // 搜索没有结果时只显示不带子节点的根节点
                rootNode.setChildren(null);
                this.dataRuleTreeView.addNode(rootNode);
                return;
            }

            // 添加根节点下的子节点
            this.dataRuleTreeUtil.addCloudNode(rootNode, null, true);
            // 展开根节点
            this.dataRuleTreeView.expand(rootNode.getId());
        } else {
            this.dataRuleTreeUtil.initTree(true, ConstantsHelper.getAssignObj());
        }

        // 清空行列设置分录
        this.clearAllEntryRow("entryentity_datarule");
        // 清空基础资料控制分录
        this.clearAllEntryRow("entryentity_bddatarule");
        // 隐藏行列设置
        this.getView().setVisible(Boolean.FALSE, new String[] {"tab_datarule"});
        // 清空焦点节点缓存
        permPageCacheUtil.remove("datarule_focusentitynodeid");
    }

    private void refreshDataRuleCacheAfterSave() {
        // 保存后用数据刷新数据权限缓存
        if (this.hasEnableRoleDataRuleNewModel) {
            // After a save the data rule cache is replaced with what the database now holds, so
            // the next edit is compared against the saved rules.
            DataRulesInfo drsi = this.getDataRulesInfoFromData();
            this.resetDrNewMdlCache(drsi);
        } else {
            Map<String, DataRuleInfo> dataRuleInfoFromData = this.getDataRuleInfoFromData();
            // This old-model map holds DataRuleInfo objects rather than JSON strings;
            // getDataRuleInfoFromCache serializes such values back.
            permPageCacheUtil.put("dataRuleCache", SerializationUtils.toJsonString(dataRuleInfoFromData));
        }
    }

    /**
     * 获取当前角色已分配数据权限的实体权限键集合（含基础资料控制，不含已全部删除的）
     */
    private Set<String> getHasSetDataRuleEntKeys() {
        // An entity counts as set when it has at least one rule not marked DEL. Example: two
        // permission item rules both DEL and no base data rule leave the entity out.
        if (!this.hasEnableRoleDataRuleNewModel) {
            return this.getHasSetDataRuleEntKeysInOldMdl();
        }
        DataRulesInfo dataRulesInfoFromCache = this.getDataRulesInfoFromCache();
        Set<String> hasSetDataRuleEntKeys = new HashSet<String>();
        List<EntDataRuleInfo> entDataRuleInfos = dataRulesInfoFromCache.getEntDataRuleInfos();
        for (EntDataRuleInfo entDataRuleInfo : entDataRuleInfos) {
            if (entDataRuleInfo == null) {
                continue;
            }
            String appId = entDataRuleInfo.getAppId();
            String entNum = entDataRuleInfo.getEntityNum();
            String entKey = entNum + "@" + appId;
            List<EntDataRuleInfo.PermItemsDataRule> pidrList = entDataRuleInfo.getPermItemsDataRule();
            List<EntDataRuleInfo.BdPropsDataRule> bdPdrList = entDataRuleInfo.getBdPropsDataRule();
            if ((pidrList != null && !pidrList.isEmpty()) || (bdPdrList != null && !bdPdrList.isEmpty())) {
                boolean existAtLeastOnePidr = false;
                if (pidrList != null) {
                    for (EntDataRuleInfo.PermItemsDataRule pidr : pidrList) {
                        if (EnumsDataChangeType.DEL.equals(pidr.getDataChangeType())) {
                            continue;
                        }
                        existAtLeastOnePidr = true;
                    }
                }
                boolean existAtLeastOneBdPdr = false;
                if (bdPdrList != null) {
                    for (EntDataRuleInfo.BdPropsDataRule bdPdr : bdPdrList) {
                        if (EnumsDataChangeType.DEL.equals(bdPdr.getDataChangeType())) {
                            continue;
                        }
                        existAtLeastOneBdPdr = true;
                    }
                }
                if (!existAtLeastOnePidr && !existAtLeastOneBdPdr) {
                    continue;
                }
                hasSetDataRuleEntKeys.add(entKey);
            }
        }
        return hasSetDataRuleEntKeys;
    }

    /**
     * 在旧模型的模式下，获取当前角色已分配数据权限的实体权限键集合
     */
    private Set<String> getHasSetDataRuleEntKeysInOldMdl() {
        // The old-model set is computed from DataRuleCache once and cached under
        // "pageCache_DataRule_hasSetEntKeys"; setDataRuleInfoToCache keeps it current afterwards.
        Set<String> hasSetDataRuleEntKeys = new HashSet<String>();
        String hasSetEntKeysCache = this.permPageCacheUtil.get("pageCache_DataRule_hasSetEntKeys");
        if (StringUtils.isEmpty(hasSetEntKeysCache)) {
            String roleId = (String)this.getModel().getDataEntity().getPkValue();
            if (StringUtils.isEmpty(roleId)) {// 是否复制角色
                String copyRoleId = (String)this.getView().getFormShowParameter().getCustomParam("copy_role_id");
                if (StringUtils.isNotEmpty(copyRoleId)) {
                    roleId = copyRoleId;
                }
            }
            if (StringUtils.isNotEmpty(roleId)) {
                List<String> queryRoleIds = new ArrayList<>();
                queryRoleIds.add(roleId);
                Map<String, DataRulesInfo> queryCommonRoleDataRules = DataRuleCache.queryCommonRoleDataRules(queryRoleIds, true);
                // 该角色存储的数据规则信息
                if (queryCommonRoleDataRules != null) {
                    DataRulesInfo roleDatatRules = queryCommonRoleDataRules.get(roleId);
                    if (roleDatatRules != null) {
                        List<DataRulesInfo.DataRulesEntryInfo> entryInfos = roleDatatRules.getEntryInfos();
                        for (DataRulesInfo.DataRulesEntryInfo drei : entryInfos) {
                            if (drei == null) {
                                continue;
                            }
                            String appId = drei.getAppId();
                            String entityNum = drei.getEntityNum();
                            String entityKey = entityNum + "@" + appId;
                            hasSetDataRuleEntKeys.add(entityKey);
                        }
                    }
                }
            }
            this.permPageCacheUtil.put("pageCache_DataRule_hasSetEntKeys", SerializationUtils.toJsonString(hasSetDataRuleEntKeys));
            return hasSetDataRuleEntKeys;
        } else {
            hasSetDataRuleEntKeys = SerializationUtils.fromJsonString(hasSetEntKeysCache, Set.class);
            return hasSetDataRuleEntKeys;
        }
    }

	private void setDataRulePageCacheByView(String entryEntityKey) {
		// Brings the new-model cache in line with the grid just edited. Pass one walks the cached
		// rules and pass two the grid rows; rules are matched by permission item, or by property
		// key for base data rows.
		String[] entityInfo = getFocusEntityInfo("tree_datarule");
		if (entityInfo == null || entityInfo.length == 0) {
			return;
		}
		String appId = entityInfo[0];
		String entityNum = entityInfo[1];
		if (!hasEnableRoleDataRuleNewModel) {
			setDataRulePageCacheByViewDeprecated(entryEntityKey, appId, entityNum);
			return;
		}
		boolean hasChangedAnything = false;
		// Changes go through a detached copy of the cached info, written back at the end.
		DataRulesInfo drsi = getDataRulesInfoFromCache();
		if (drsi == null) {
			return;
		}
		List<EntDataRuleInfo> entDrInfos = drsi.getEntDataRuleInfos();
		if (entDrInfos == null) {
			return;
		}
		EntDataRuleInfo edriFromCache = null;
		for (EntDataRuleInfo edriFromCacheTemp : entDrInfos) {
			if (edriFromCacheTemp == null) {
				continue;
			}
			String appIdFromCache = edriFromCacheTemp.getAppId();
			String entNumFromCache = edriFromCacheTemp.getEntityNum();

			if (StringUtils.isEmpty(appIdFromCache) || StringUtils.isEmpty(entNumFromCache)) {
				continue;
			}
			if (Objects.equals(appId, appIdFromCache) && Objects.equals(entityNum, entNumFromCache)) {
				edriFromCache = edriFromCacheTemp;
				break;
			}
		}
		// An entity without cached rules gets a new entry, appended to the info's list.
		if (edriFromCache == null) {
			edriFromCache = new EntDataRuleInfo();
			edriFromCache.setAppId(appId);
			edriFromCache.setEntityNum(entityNum);
			entDrInfos.add(edriFromCache);
		}
		List<EntDataRuleInfo.PermItemsDataRule> pidrListFromCache = edriFromCache.getPermItemsDataRule();
		List<EntDataRuleInfo.BdPropsDataRule> bpdrListFromCache = edriFromCache.getBdPropsDataRule();
		if (entryEntityKey.equals("entryentity_datarule")) {
			int permItemDataRuleCount = getModel().getEntryRowCount("entryentity_datarule");
			Iterator<EntDataRuleInfo.PermItemsDataRule> iterator = pidrListFromCache.iterator();
			while (iterator.hasNext()) {
				EntDataRuleInfo.PermItemsDataRule pidr = iterator.next();
				String permItemIdFromCache = pidr.getPermItemId();
				DataRuleInfo driFromCache = pidr.getDataRule();
				EnumsDataChangeType cacheChangeType = pidr.getDataChangeType();

				// Cached rules without a permission item or without a non-zero rule id take no
				// part.
				if (StringUtils.isEmpty(permItemIdFromCache) || driFromCache == null || driFromCache.getId() == null || driFromCache
						.getId().longValue() == 0L) {
					continue;
				}
				Long dataRuleIdFromCache = driFromCache.getId();
				boolean hasFound = false;
				for (int i = 0; i < permItemDataRuleCount; i++) {
					DynamicObject permItemDObj = (DynamicObject)getModel().getValue("permitem", i);
					if (permItemDObj == null) {
						continue;
					}
					DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("datarule", i);
					if (dataRuleDObj == null) {
						continue;
					}
					String permItemFromView = (String)permItemDObj.getPkValue();
					Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
					if (StringUtils.isEmpty(permItemFromView) || dataRuleIdFromView == null || dataRuleIdFromView
							.longValue() == 0L) {
						continue;
					}
					if (!Objects.equals(permItemIdFromCache, permItemFromView)) {
						continue;
					}
					// Same rule id: a rule marked DEL is back in the grid, so it returns to
					// DEFAULT. Different id: the id is taken from the grid, and DEL or DEFAULT
					// becomes UPDATE while ADD stays ADD.
					hasFound = true;
					if (Objects.equals(dataRuleIdFromCache, dataRuleIdFromView)) {
						if (EnumsDataChangeType.DEL.equals(cacheChangeType)) {
							pidr.setDataChangeType(EnumsDataChangeType.DEFAULT);
						}
						continue;
					}
					driFromCache.setId(dataRuleIdFromView);
					if (EnumsDataChangeType.DEL.equals(cacheChangeType) || EnumsDataChangeType.DEFAULT
							.equals(cacheChangeType)) {
						pidr.setDataChangeType(EnumsDataChangeType.UPDATE);
						hasChangedAnything = true;
					}
				}

				// A cached rule with no grid row was removed: an ADD rule was never saved and is
				// dropped, any other is marked DEL.
				if (!hasFound) {
					if (EnumsDataChangeType.ADD.equals(pidr.getDataChangeType())) {
						iterator.remove();
					} else {
						pidr.setDataChangeType(EnumsDataChangeType.DEL);
					}
					hasChangedAnything = true;
				}
			}
			// Pass two adds grid rows whose permission item has no cached rule as ADD. Example:
			// cache {P1→R1}, grid {P1→R2, P2→R3}: pass one sets R2 on P1 with UPDATE, and pass two
			// adds P2→R3 as ADD.
			for (int i = 0; i < permItemDataRuleCount; i++) {
				DynamicObject permItemDObj = (DynamicObject)getModel().getValue("permitem", i);
				if (permItemDObj == null) {
					continue;
				}
				DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("datarule", i);
				if (dataRuleDObj == null) {
					continue;
				}
				String permItemIdFromView = (String)permItemDObj.getPkValue();
				Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
				if (!StringUtils.isEmpty(permItemIdFromView) && dataRuleIdFromView != null && dataRuleIdFromView
						.longValue() != 0L) {

					boolean hasFound = false;
					for (EntDataRuleInfo.PermItemsDataRule pidr : pidrListFromCache) {
						String permItemFromCache = pidr.getPermItemId();
						DataRuleInfo driFromCache = pidr.getDataRule();

						if (StringUtils.isEmpty(permItemFromCache) || driFromCache == null || driFromCache.getId() == null || driFromCache
								.getId().longValue() == 0L) {
							continue;
						}
						if (!Objects.equals(permItemFromCache, permItemIdFromView)) {
							continue;
						}
						hasFound = true;
					}
					if (!hasFound) {
						EntDataRuleInfo.PermItemsDataRule pidr = new EntDataRuleInfo.PermItemsDataRule();
						pidr.setPermItemId(permItemIdFromView);
						DataRuleInfo dri = new DataRuleInfo();
						dri.setId(dataRuleIdFromView);
						pidr.setDataRule(dri);
						pidr.setDataChangeType(EnumsDataChangeType.ADD);
						hasChangedAnything = true;
						pidrListFromCache.add(pidr);
					}
				}
			}
		} else if (entryEntityKey.equals("entryentity_bddatarule")) {
			// Base data rows follow the same two passes keyed by property key; a row also needs
			// its entity to count.
			int bdpdrCount = getModel().getEntryRowCount("entryentity_bddatarule");
			Iterator<EntDataRuleInfo.BdPropsDataRule> iterator = bpdrListFromCache.iterator();
			while (iterator.hasNext()) {
				EntDataRuleInfo.BdPropsDataRule bpdr = iterator.next();
				String propKeyFromCache = bpdr.getPropKey();
				DataRuleInfo driFromCache = bpdr.getDataRule();
				EnumsDataChangeType cacheChangeType = bpdr.getDataChangeType();

				if (StringUtils.isEmpty(propKeyFromCache) || driFromCache == null || driFromCache.getId() == null || driFromCache
						.getId().longValue() == 0L) {
					continue;
				}
				Long dataRuleIdFromCache = driFromCache.getId();
				boolean hasFound = false;
				for (int i = 0; i < bdpdrCount; i++) {
					String propKeyFromView = (String)getModel().getValue("bdpropkey", i);
					if (StringUtils.isEmpty(propKeyFromView)) {
						continue;
					}
					DynamicObject bdEntDObj = (DynamicObject)getModel().getValue("bdentity", i);
					if (bdEntDObj == null) {
						continue;
					}
					DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("bddatarule", i);
					if (dataRuleDObj == null) {
						continue;
					}
					Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
					if (dataRuleIdFromView == null || dataRuleIdFromView.longValue() == 0L) {
						continue;
					}
					if (!Objects.equals(propKeyFromCache, propKeyFromView)) {
						continue;
					}
					hasFound = true;
					if (Objects.equals(dataRuleIdFromCache, dataRuleIdFromView)) {
						if (EnumsDataChangeType.DEL.equals(cacheChangeType)) {
							bpdr.setDataChangeType(EnumsDataChangeType.DEFAULT);
						}
						continue;
					}
					driFromCache.setId(dataRuleIdFromView);
					if (EnumsDataChangeType.DEL.equals(cacheChangeType) || EnumsDataChangeType.DEFAULT
							.equals(cacheChangeType)) {
						bpdr.setDataChangeType(EnumsDataChangeType.UPDATE);
						hasChangedAnything = true;
					}
				}
				if (!hasFound) {
					if (EnumsDataChangeType.ADD.equals(bpdr.getDataChangeType())) {
						iterator.remove();
					} else {
						bpdr.setDataChangeType(EnumsDataChangeType.DEL);
					}
					hasChangedAnything = true;
				}
			}
			for (int i = 0; i < bdpdrCount; i++) {
				String propKeyFromView = (String)getModel().getValue("bdpropkey", i);
				if (StringUtils.isEmpty(propKeyFromView)) {
					continue;
				}
				DynamicObject bdEntDObj = (DynamicObject)getModel().getValue("bdentity", i);
				if (bdEntDObj == null) {
					continue;
				}
				DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("bddatarule", i);
				if (dataRuleDObj == null) {
					continue;
				}
				Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
				if (dataRuleIdFromView == null || dataRuleIdFromView.longValue() == 0L) {
					continue;
				}
				boolean hasFound = false;
				for (EntDataRuleInfo.BdPropsDataRule bpdr : bpdrListFromCache) {
					String propKeyFromCache = bpdr.getPropKey();
					DataRuleInfo driFromCache = bpdr.getDataRule();
					if (StringUtils.isEmpty(propKeyFromCache) || driFromCache == null || driFromCache.getId() == null || driFromCache
							.getId().longValue() == 0L) {
						continue;
					}
					if (!Objects.equals(propKeyFromCache, propKeyFromView)) {
						continue;
					}
					hasFound = true;
				}
				if (!hasFound) {
					EntDataRuleInfo.BdPropsDataRule bpdr = new EntDataRuleInfo.BdPropsDataRule();
					bpdr.setPropKey(propKeyFromView);
					bpdr.setPropEntNum((String)bdEntDObj.getPkValue());
					DataRuleInfo dri = new DataRuleInfo();
					dri.setId(dataRuleIdFromView);
					bpdr.setDataRule(dri);
					bpdr.setDataChangeType(EnumsDataChangeType.ADD);
					hasChangedAnything = true;
					bpdrListFromCache.add(bpdr);
				}
			}
		}

		// Any change marks both the entity and the whole info UPDATE, so getWillDelAndAddNewDrMdl
		// processes them on save.
		if (hasChangedAnything) {
			drsi.setDataChangeType(EnumsDataChangeType.UPDATE);
			edriFromCache.setDataChangeType(EnumsDataChangeType.UPDATE);
		}

		// The info is written back in every case.
		resetDrNewMdlCache(drsi);
	}

	@Deprecated
	private void setDataRulePageCacheByViewDeprecated(String entryEntityKey, String appId, String entityNum) {
		// Old-model version: the edited grid's rows replace that list of the entity's rule
		// wholesale. A missing rule gets a new enabled one named entityKey_roleId_time, with the
		// time formatted as yyyyMMddHHmmssSSS.
		String entityKey = entityNum + "@" + appId;
		StringBuilder hasLoadedFlag = new StringBuilder();
		DataRuleInfo dataRuleInfoFromCache = getDataRuleInfoFromCache(entityKey, hasLoadedFlag);
		String roleId = (String)getModel().getDataEntity().getPkValue();
		if (dataRuleInfoFromCache == null) {
			dataRuleInfoFromCache = new DataRuleInfo();
			dataRuleInfoFromCache.setAppId(appId);
			dataRuleInfoFromCache.setDetail(false);
			dataRuleInfoFromCache.setEnable(Boolean.valueOf(true));
			dataRuleInfoFromCache.setEntityNum(entityNum);
			// The millisecond time format keeps numbers distinct for the same entity and role.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			String dateStr = sdf.format(new Date());
			String dataRuleNum = entityKey + "_" + roleId + "_" + dateStr;

			dataRuleInfoFromCache.setNumber(dataRuleNum);
			ILocaleString lsName = new LocaleString();
			lsName.put(Lang.get().name(), dataRuleNum);
			dataRuleInfoFromCache.setName(lsName);
		}
		List<DataRuleInfo.PermItemsDataRule> pidrListFromCache = dataRuleInfoFromCache.getPermItemsDataRule();
		int pidrListFromCacheCount = pidrListFromCache.size();
		List<DataRuleInfo.BdPropsDataRule> bpdrListFromCache = dataRuleInfoFromCache.getBdPropsDataRule();
		int bpdrListFromCacheCount = bpdrListFromCache.size();
		boolean ifSetDetailDataRule = false;
		if (entryEntityKey.equals("entryentity_datarule")) {
			int permItemDataRuleCount = getModel().getEntryRowCount("entryentity_datarule");
			// An empty grid clears a non-empty list; an empty list with an empty grid writes
			// nothing.
			if (permItemDataRuleCount == 0) {
				if (pidrListFromCacheCount != 0) {
					pidrListFromCache.clear();
					ifSetDetailDataRule = true;
				}
			} else {
				pidrListFromCache.clear();
				for (int i = 0; i < permItemDataRuleCount; i++) {
					DynamicObject permItemDObj = (DynamicObject)getModel().getValue("permitem", i);
					if (permItemDObj == null) {
						continue;
					}
					DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("datarule", i);
					if (dataRuleDObj == null) {
						continue;
					}
					DataRuleInfo.PermItemsDataRule pidr = new DataRuleInfo.PermItemsDataRule();
					pidr.setPermItemId((String)permItemDObj.getPkValue());
					DataRuleInfo dri = new DataRuleInfo();
					dri.setId((Long)dataRuleDObj.getPkValue());
					pidr.setDataRule(dri);
					pidrListFromCache.add(pidr);
					ifSetDetailDataRule = true;
				}
			}
		} else if (entryEntityKey.equals("entryentity_bddatarule")) {
			int bdpdrCount = getModel().getEntryRowCount("entryentity_bddatarule");
			if (bdpdrCount == 0) {
				if (bpdrListFromCacheCount != 0) {
					bpdrListFromCache.clear();
					ifSetDetailDataRule = true;
				}
			} else {
				bpdrListFromCache.clear();
				for (int i = 0; i < bdpdrCount; i++) {
					DynamicObject bdEntDObj = (DynamicObject)getModel().getValue("bdentity", i);
					if (bdEntDObj == null) {
						continue;
					}
					String bdPropKey = (String)getModel().getValue("bdpropkey", i);
					if (StringUtils.isEmpty(bdPropKey)) {
						continue;
					}
					DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("bddatarule", i);
					if (dataRuleDObj == null) {
						continue;
					}
					DataRuleInfo.BdPropsDataRule bpdr = new DataRuleInfo.BdPropsDataRule();
					bpdr.setPropKey(bdPropKey);
					bpdr.setPropEntNum((String)bdEntDObj.getPkValue());
					DataRuleInfo dri = new DataRuleInfo();
					dri.setId((Long)dataRuleDObj.getPkValue());
					bpdr.setDataRule(dri);
					bpdrListFromCache.add(bpdr);
					ifSetDetailDataRule = true;
				}
			}
		}
		// The cache is written only when a list actually changed.
		if (ifSetDetailDataRule) {
			setDataRuleInfoToCache(entityKey, dataRuleInfoFromCache, false);
		}
		// When both lists end empty, the empty-data marker overwrites the entity's value, so save
		// emits a delete for it.
		if (CollectionUtils.isEmpty(pidrListFromCache) && CollectionUtils.isEmpty(bpdrListFromCache)) {
			setDataRuleInfoToCache(entityKey, null, true);
		}
	}

	private String queryCloudIdByAppId(String bizAppId) {
		// Returns the cloud id of an app, or null when the app is not found.
		DynamicObject[] arrDObj = BusinessDataServiceHelper.load("bos_devportal_bizapp", "bizcloud.id",
				new QFilter[] {new QFilter("id", "=", bizAppId)});
		String bizCloudId = null;
		if (arrDObj != null && arrDObj.length > 0) {
			bizCloudId = arrDObj[0].getString("bizcloud.id");
		}
		return bizCloudId;
	}

	@Override
	protected void save(String roleId){
		// Post-save work after the save operation succeeded: legacy saves, clearing scheme caches,
		// reloading data caches, restoring the field tree focus and clearing change flags.
		// saveFuncPerm, saveFieldPerm and saveDataRule have empty bodies in this class. Any
		// exception is logged, written to the permission log and rethrown as KDBizException, which
		// afterDoOperation turns into a failed result.
		if (StringUtils.isEmpty(roleId)) {
			logger.warn("roleId is null or empty!");
			return;
		}
		try {
			saveFuncPerm(roleId, null);
			List<Map<String, String>> saveFpsParamList = getFpsParamList(roleId);

			saveFps(saveFpsParamList);
			saveFieldPerm(roleId);
			// The legacy mode saves data permissions here and refreshes its grid; otherwise the
			// data rule caches are reloaded from the database.
			if (this.hasEnableOldDataRule) {
				List<String> roleIds = new ArrayList<>(10);
				roleIds.add(roleId);
				saveDataPerm(roleId, PermCommonUtil.getInfluencedUserByRole(roleIds));
				refreshDataPerm(permPageCacheUtil.get("pagecache_dataperm_previous_focusNode"));
			} else {
				saveDataRule(roleId, null);
				refreshDataRuleCacheAfterSave();
			}
			PermFormCommonUtil.setDataChanged(getModel(), true, false);

			getView().setVisible(Boolean.TRUE, new String[] {"bar_delete"});
			getView().updateView();
			String fieldPermNodeJson = permPageCacheUtil.get("fieldperm_focusentitynode");
			if (StringUtils.isNotEmpty(fieldPermNodeJson)) {
				Map<String, Object> fieldPermNodeMap = (Map<String, Object>)SerializationUtils.fromJsonString(fieldPermNodeJson,
						Map.class);
				// The stored focus node is rebuilt from its parentid, id and text and clicked
				// again, so the field lists show the saved state.
				TreeNode fieldPermNode = new TreeNode(String.valueOf(fieldPermNodeMap.get("parentid")),
						String.valueOf(fieldPermNodeMap.get("id")), String.valueOf(fieldPermNodeMap.get("text")), fieldPermNodeMap);
				TreeView fieldPermTree = (TreeView)getControl("tree_fieldperm");
				fieldPermTree.focusNode(fieldPermNode);
				fieldPermTree.treeNodeClick(fieldPermNode.getParentid(), fieldPermNode.getId());
			}
			// Change flags are cleared only after everything above succeeded.
			getModel().setDataChanged(false);
			this.permPageCacheUtil.put("isSave", "true");
			this.permPageCacheUtil.remove("datarule_change");
			this.permPageCacheUtil.remove("afterCopyData");
			this.permPageCacheUtil.remove("fps_change");
			this.permPageCacheUtil.remove("fps_sensitive_change");
		} catch (Exception e) {
			logger.warn("通用角色权限配置保存失败," + e.getMessage(), e);
			MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("通用角色保存", "RoleEditNewPlugin_21",
					"bos-permission-formplugin");
			MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("通用角色保存失败。", "RoleEditNewPlugin_22",
					"bos-permission-formplugin");
			String[] opDescParam = null;
			String oldOpDescription = ResManager.loadKDString("通用角色保存失败。", "RoleEditNewPlugin_22",
					"bos-permission-formplugin", new Object[0]);

			PermCommonUtil.addLog(null, "perm_role", null, "0", "save", opNameLangEnumBridge,
					opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, "secm");

			throw new KDBizException(e.getMessage());
		}
	}

	private void saveFps(List<Map<String, String>> saveFpsParamList) {
		// 清空缓存中的设置数据
		if (null == saveFpsParamList || saveFpsParamList.isEmpty()) {
			return;
		}
		// Overwrites the scheme cache and the may-change cache of each group with an empty string;
		// nothing is written to the database here.
		for (Map<String, String> saveFpsParam : saveFpsParamList) {  // 循环清空设置数据缓存
			String pgCacheMaychangeKey = saveFpsParam.get("pgCacheMaychangeKey");
			String pgCacheKey = saveFpsParam.get("pgCacheKey");
			// 设置的数据
			if(StringUtils.isNotEmpty(pgCacheMaychangeKey)) {
				permPageCacheUtil.putBigObject(pgCacheMaychangeKey, "");
			}
			if(StringUtils.isNotEmpty(pgCacheKey)) {
				permPageCacheUtil.putBigObject(pgCacheKey, "");
			}
		}
		return;
	}

	/**
	 * 关闭前的数据变更提示、复制角色参数清理及已打开分配页面的判断
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// A changed role asks before closing: the close is cancelled, and confirmCallBack closes
		// the form on Yes to "continue_close".
		IDataModel model = this.getModel();
		// 需要校验数据变更且数据已改变时，提示是否继续退出
		if (e.isCheckDataChange() && model.getDataChanged()) {
			ConfirmCallBackListener confirmCallBacks= new ConfirmCallBackListener("continue_close", this);
            getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？", "RoleEditNewPlugin_23", "bos-permission-formplugin"),
                    MessageBoxOptions.YesNo, confirmCallBacks);
			
			e.setCancel(true);
		}

		// 复制分配角色权限时需要复制角色的id，关闭时清除
		IFormView parentView = this.getParentView();
		// The copy source id is removed from the parent's params on every close attempt, so a
		// later editor opened from the same parent does not copy again.
		if (parentView != null) {
			parentView.getFormShowParameter().getCustomParams().remove("copy_role_id");
		}
		
		String roleId = (String) this.getModel().getDataEntity().getPkValue();

		String parentViewPageId = permPageCacheUtil.get("parentViewPageId");
		String assignOrgUserPageId = roleId + "-assignOrgUser-" + parentViewPageId;
		String assignUserOrgPageId = roleId + "-assignUserOrg-" + parentViewPageId;
		IFormView assignOrgUserFv = getView().getView(assignOrgUserPageId);
		IFormView assignUserOrgFv = getView().getView(assignUserOrgPageId);
		// In edit status the editor cannot close while its org-to-user or user-to-org page is
		// open; the message names the open page's entity, the org-to-user page first.
		boolean isEdit = this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT);
		// 编辑状态下，当分配用户给组织页面或分配组织给用户页面已打开时，则不允许关闭页面，需提示错误信息
		if (isEdit && (assignOrgUserFv != null || assignUserOrgFv != null)) {
			String entityId = (assignOrgUserFv == null) ? assignUserOrgFv.getEntityId() : assignOrgUserFv.getEntityId();
			String entityName = EntityMetadataCache.getDataEntityType(entityId).getDisplayName().getLocaleValue();
			getView().showMessage(ResManager.loadKDString("已打开“%s”页签，请先关闭后再进行操作", "RoleEditNewPlugin_24", "bos-permission-formplugin", entityName));
			e.setCancel(true);
            return;
		}
	}

	/**
	 * 缓存父视图ID，分配组织用户、用户组织打开时，供判断用
	 *
	 */
	private void setParentViewIdToCache() {
		// Stores the parent page id, or this page's own id when there is no parent, as the suffix
		// used in assignment page ids.
		IFormView parentView = this.getParentView();
		// 保存父视图的ID到当前页面的PageCache里
		if (parentView != null) {
			String parentViewPageId = parentView.getPageId();
			permPageCacheUtil.put("parentViewPageId", parentViewPageId);
		} else {
			// 没有父视图，保存当前页面的ID到当前页面的PageCache里
			String curViewPageId = this.getView().getPageId();
			permPageCacheUtil.put("parentViewPageId", curViewPageId);
		}
	}

	/**
	 * 新旧数据规则的权限显示
	 */
	private void showOldOrNewDataRule() {
		// Exactly one of the legacy data permission tab and the data rule tab shows; the rule
		// detail tab stays hidden until an entity node is clicked.
		getView().setVisible(hasEnableOldDataRule, new String[] {"tabpage_dataperm"});
		getView().setVisible(!hasEnableOldDataRule, new String[] {"tabpage_datarules"});
		getView().setVisible(Boolean.FALSE, new String[] {"tab_datarule"});
	}


	/**
	 * 加载设置的字段权限实体和数据权限实体
	 */
	private void loadSetupInfo() {
		// Records which entities have field permissions, and in the legacy mode data permissions,
		// from the database, then refreshes the field list.
		List<String> fieldEntityKeys = getFieldPermInfoFromDataSetUp();
		permPageCacheUtil.put(getPageCacheSetFieldPermKey(""), SerializationUtils.toJsonString(fieldEntityKeys));
		refreshFieldPermList("tree_fieldperm");

		if (this.hasEnableOldDataRule) {
			List<String> dataEntityKeys = getDataPermInfoFromDataSetUp();
			permPageCacheUtil.put(getPageCacheSetDataPermKey(""), SerializationUtils.toJsonString(dataEntityKeys));
		}
	}

	private void refreshAllFuncTreeView(String bizAppId, boolean includeAll) {
		// Rebuilds the all-function tree and the data rule tree. Include-all builds the full
		// function tree; otherwise it lists only the apps from "FormShowParam_appNum" (except
		// "SCP") plus the given app, each under its cloud.
		this.allFuncPermTreeView.deleteAllNodes();
		dataRuleTreeView.deleteAllNodes();

		dataRuleTreeUtil.initTree(true, ConstantsHelper.getAssignObj());

		if (includeAll) {
			allFuncPermTreeUtil.initTree(true, AllFuncPermTreeUtil.getNAME_FUNCPERM());

		} else {
			// 自定义的限制应用取自表单显示参数中附加的应用编码，作为过滤条件
			String filterAppNumsStr = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_appNum");
			List<String> filterAppIds = new ArrayList<>();
			// Limits come from the form show parameter; "SCP" or an empty value adds none.
			if (StringUtils.isNotEmpty(filterAppNumsStr) && !filterAppNumsStr.equals("SCP")) {
				// 表示附加自定义的应用编码（多个用逗号分隔）
				if (filterAppNumsStr.contains(",")) {
					List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
					for (String filterAppNum : filterAppNums) {
						if (StringUtils.isEmpty(filterAppNum))
							continue;
						// Numbers are trimmed and looked up one by one; a bad number is logged and
						// skipped. Example: "app1, app2" looks up "app1" and "app2".
						filterAppNum = filterAppNum.trim();// 若输入了空格，去空格
						String filterAppId = "";
						try {
							filterAppId = AppHelper.getMetaAppInfo(filterAppNum).getId();// 通过编码获取应用id
						} catch (Exception e) {
							logger.warn("自定义的过滤应用编码有误：", e);
							continue;
						}
						filterAppIds.add(filterAppId);
					}
				} else {
					// 若配置的不是多个应用，直接拿配置的作为应用编码进行过滤
					String filterAppId = "";
					try {
						filterAppId = AppHelper.getMetaAppInfo(filterAppNumsStr).getId();
					} catch (Exception e) {
						logger.warn("自定义的过滤应用编码有误：", e);
					}
					// A single bad number leaves "" in the list, which the loop below skips.
					filterAppIds.add(filterAppId);
				}
			}
			// 限制应用取自业务应用作为过滤条件
			if (StringUtils.isNotEmpty(bizAppId)) {
				filterAppIds.add(bizAppId);
			}

			Set<String> hasAddBizCloudId = new HashSet<>(filterAppIds.size());

			TreeNode rootNode = allFuncPermTreeUtil.createRootNode();
			Map<String, String> allEntNumAndNameMap = PermCommonUtil.getAllEntNumAndNameMap();
			for (String filterAppId : filterAppIds) {
				if (StringUtils.isEmpty(filterAppId))
					continue;
				filterAppId = filterAppId.trim();// 若输入了空格，去空格
				String bizCloudId = queryCloudIdByAppId(filterAppId);
				// Each cloud node is added once, however many of its apps are listed.
				if (hasAddBizCloudId.add(bizCloudId)) {
					allFuncPermTreeUtil.addCloudNode(rootNode, bizCloudId, true);
				}
				allFuncPermTreeUtil.addAppNode(bizCloudId, filterAppId);
				allFuncPermTreeUtil.addEntityNode(filterAppId, new Object[] {allEntNumAndNameMap});
				this.allFuncPermTreeView.expand(bizCloudId + "#cloud");// 展开当前应用标识的云节点
				this.allFuncPermTreeView.expand(filterAppId + "#app");// 展开当前应用标识的应用节点
			}
			// 展开功能权限树的根节点
			allFuncPermTreeView.expand(rootNode.getId());
		}
	}



	/**
	 * 刷新所有的功能树
	 */
	private void refreshLeftTree() {
		// Rebuilds the trees for the chosen app with the current include-all flag, or with
		// everything when no app is chosen.
		DynamicObject bizApp = (DynamicObject) getModel().getValue("bizdomain");
		if (bizApp != null) {
			String bizAppId = bizApp.getString("id");
			bizAppId = getOriginalAppId(bizAppId);
			Boolean value = (Boolean) getModel().getValue("chkincludeall");
			// 更新是否勾选了显示所有功能到缓存，应对于刷新树之后变更的“是否显示所有功能”
			permPageCacheUtil.put("pageCache_chkincludeall", value.toString());
			refreshAllFuncTreeView(bizAppId, value);
		} else {
			refreshAllFuncTreeView(null, true);
		}
	}

	/**
	 * 加载已分配的功能
	 */
	@Override
	protected void loadPermInfo() {
		// Loads the role's function and entity permissions into the role tree; a new copied role
		// loads the source role's.
		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		if (StringUtils.isEmpty(roleId)) {
			String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
			if (StringUtils.isNotEmpty(copyRoleId)) {
				roleId = copyRoleId;
			}
		}
		userFuncPermTreeUtil.loadRolePermFromDB(roleId);	// 实体授权和功能授权都是这个树

		if (this.hasEnableOldDataRule) {
			// 旧数据规则禁止新增字段
			PermFormCommonUtil.setFilterGridAddBtnVisible(getView(), "filtergrid_dataperm", false);
		}
	}

	/**
	 * 加载已分配的管理组
	 */
	private void loadAssignAdminGrp() {
		// Fills the admin group grid with the role's stored links. A link whose group is gone is
		// not shown and sets "adminGrp_change", so the next save rewrites the role's links.
		String roleId = (String) this.getModel().getDataEntity().getPkValue();
		if (StringUtils.isEmpty(roleId)) {
			return;
		}

		DynamicObject[] assignAdminGrpObjs = BusinessDataServiceHelper.load("perm_admingrouprole", "admingroup,modifiable",
				new QFilter("role", "=", roleId).toArray());

		if (assignAdminGrpObjs == null || assignAdminGrpObjs.length == 0) {
			return;
		}
		// Rows carry the link id, group id and modifiable flag of each stored link.
		TableValueSetter vs = new TableValueSetter(new String[] { "admgrp_entryid", "admingrp", "rolemodifiable" });
		getModel().beginInit();
		for (int i = 0; i < assignAdminGrpObjs.length; i++) {// 判断有效性
			Object adminGrpObj = assignAdminGrpObjs[i].get("admingroup");
			if (adminGrpObj == null) {
				permPageCacheUtil.put("adminGrp_change", "true");
			} else {
				Long entryId = assignAdminGrpObjs[i].getLong("id");
				Long adminGrpId = assignAdminGrpObjs[i].getLong("admingroup_id");
				boolean roleModifable = assignAdminGrpObjs[i].getBoolean("modifiable");
				vs.addRow(new Object[] { entryId, adminGrpId, roleModifable });
			}
		}
		((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("entry_assign_admingrp", vs);// 只能新增
		getModel().endInit();
		getView().updateView("entry_assign_admingrp");
	}

	/**
	 * 应用号判断
	 *
	 * @return 是否需要设置应用号过滤条件
	 *         true:需要过滤；false:不需要过滤
	 */
	protected boolean ifSetCustomAppNumFilter() {
		// True when the page is limited to apps given by number; an empty value or "SCP" means no
		// limit.
		String appNum = permPageCacheUtil.get("FormShowParam_appNum");
		if (StringUtils.isNotEmpty(appNum) && !"SCP".equals(appNum)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 加载基础信息，新角色首次分配权限
	 */
	@Override
	protected void loadBaseInfo() {
		// Runs the variant for a new role.
		loadBaseInfo(true);
	}

    /**
     * 加载基础信息
     */
    protected void loadBaseInfo(boolean isNewRole) {
        // Prepares base fields and control states for a new (true) or a loaded (false) role.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // 设置角色组
        String selRoleGroup = (String) fsp.getCustomParam("selRoleGroup");
        boolean iscopy = false;
        if (fsp.getCustomParams().containsKey("iscopy")) {
            iscopy = (Boolean) fsp.getCustomParam("iscopy");
        }
        // New roles get the preselected group unless it equals the fixed id compared here, and a
        // role type: the copied role's type when copying, otherwise "1".
        if (fsp.getStatus() == OperationStatus.ADDNEW) {
            if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(selRoleGroup)) {
                this.getModel().setValue("group", selRoleGroup);
            }
            if (iscopy) {
                this.getModel().setValue("issystem", false);
                String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
                // 复制新增时，角色类型与被复制的角色一致
                if (StringUtils.isNotEmpty(copyRoleId)) {
                    // The copied role's type is read through the cache-backed loader.
                    DynamicObject roleType = BusinessDataServiceHelper.loadSingleFromCache("perm_role", "roletype",
                            new QFilter[] {new QFilter("id", "=", copyRoleId)});
                    this.getModel().setValue("roletype", roleType.get("roletype"));
                }
            }
            else {
                this.getModel().setValue("roletype", "1");
            }
        }

        // 只可选择已发布且可见的业务应用
        BasedataEdit bde = (BasedataEdit) this.getControl("bizdomain");
        // The app F7 offers deployed ("2") and visible ("1") apps, narrowed to the given app
        // number or, without one, to the apps in the admin's charge.
        QFilter qf = new QFilter("deploystatus", "=", "2");
        QFilter qf2 = new QFilter("visible", "=", "1");
        qf = qf.and(qf2);
        boolean ifSetCustomAppNumFilter = false;
        // 传入了业务应用时按该应用过滤，否则按管理员可管理的应用过滤
        String filterAppNumsStr = permPageCacheUtil.get("FormShowParam_appNum");
        // 传入多个应用（逗号分隔）时取第一个
        if (this.ifSetCustomAppNumFilter() && filterAppNumsStr.contains(",")) {
            // Example: "app1,app2" limits the app F7 to "app1".
            List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
            if (!CollectionUtils.isEmpty(filterAppNums)) {
                filterAppNumsStr = filterAppNums.get(0);
            }
        }
        if (this.ifSetCustomAppNumFilter()) {
            ifSetCustomAppNumFilter = true;
            QFilter qf3 = new QFilter("number", "=", filterAppNumsStr);
            qf = qf.and(qf3);
        }
        else {
            QFilter adminChargeAppQFilter = getAdminChargeAppQFilter();
            if (adminChargeAppQFilter != null) {
                qf = qf.and(adminChargeAppQFilter);
            }
        }
        QFilter qf4 = new QFilter("type", "=", "0");
        qf.and(qf4);

        bde.setQFilter(qf);

        Object bizAppObj = this.getModel().getValue("bizdomain");
        // With an app limit and no app yet, the first limited app is filled in and the field
        // locked.
        if (bizAppObj == null && ifSetCustomAppNumFilter) {
            this.getModel().setValue("bizdomain", AppHelper.getMetaAppInfo(filterAppNumsStr).getId());
            this.getView().setEnable(Boolean.FALSE, new String[] {"bizdomain"});
        }

        // 设置分配用户，分配用户组，界面文字
        String fsp_dim2user = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_dim2user");
        String fsp_dimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
        // Dimension trees show the dimension-to-user button instead of the org-to-user one.
        if (IsoDimHelper.checkAuthInSysTree(fsp_dimType)) {
            this.getView().setVisible(true, new String[] {"baritem_dim2user"});
            this.getView().setVisible(false, new String[] {"baritem_org2user"});
        } else {
            this.getView().setVisible(false, new String[] {"baritem_dim2user"});
            this.getView().setVisible(true, new String[] {"baritem_org2user"});
        }
        String fsp_user2dim =
                (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_user2dim");
        String fsp_dim2usrgrp =
                (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_dim2usrgrp");
        // 单组织版
        boolean isSingleOrg = PermCommonUtil.isSingleOrg();
        // Single-org editions fix both button captions at 85px wide and hide user-to-org;
        // otherwise captions change only when params give them.
        if (isSingleOrg) {
            // 分配用户
            if (StringUtils.isEmpty(fsp_dim2user)) {
                fsp_dim2user = ResManager.loadKDString("分配用户", "RoleEditNewPlugin_6",
                        "bos-permission-formplugin", new Object[0]);
            }
            // 分配用户组
            if (StringUtils.isEmpty(fsp_dim2usrgrp)) {
                fsp_dim2usrgrp = ResManager.loadKDString("分配用户组", "RoleEditNewPlugin_7",
                        "bos-permission-formplugin", new Object[0]);
            }

            Map<String, Object> captionInfo1 = new HashMap<>();
            captionInfo1.put("text", new LocaleString(fsp_dim2user));
            // “分配用户”按钮宽度设为85px
            captionInfo1.put("w", new LocaleString("85px"));
            this.getView().updateControlMetadata("baritem_org2user", captionInfo1);

            captionInfo1 = new HashMap<>();
            captionInfo1.put("text", new LocaleString(fsp_dim2usrgrp));
            // “分配用户组”按钮宽度设为85px
            captionInfo1.put("w", new LocaleString("85px"));
            this.getView().updateControlMetadata("baritem_org2usrgrp", captionInfo1);

            this.getView().setVisible(Boolean.FALSE, new String[] {"baritem_user2org"});
        } else {
            if (StringUtils.isNotEmpty(fsp_dim2user)) {
                Map<String, Object> captionInfo1 = new HashMap<>();
                captionInfo1.put("text", new LocaleString(fsp_dim2user));
                this.getView().updateControlMetadata("baritem_org2user", captionInfo1);
            }
            if (StringUtils.isNotEmpty(fsp_user2dim)) {
                Map<String, Object> captionInfo2 = new HashMap<>();
                captionInfo2.put("text", new LocaleString(fsp_user2dim));
                this.getView().updateControlMetadata("baritem_user2org", captionInfo2);
            }
            if (StringUtils.isNotEmpty(fsp_dim2usrgrp)) {
                Map<String, Object> captionInfo3 = new HashMap<>();
                captionInfo3.put("text", new LocaleString(fsp_dim2usrgrp));
                this.getView().updateControlMetadata("baritem_org2usrgrp", captionInfo3);
            }
        }

        // 维度类型为空时，按传入参数写入维度类型
        String oldDimType = (String) this.getModel().getValue("dimtypeid_id");
        // An empty dimension type is filled from the edit dimension param, then from the first
        // dimension param, each mapped to its suitable type at index 2, else "DIM_ORG".
        if (StringUtils.isEmpty(oldDimType)) {
            // 优先取编辑控制传来的维度类型，其次取传来的第一个维度类型，都没有则默认DIM_ORG
            String ctrlType =
                    (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
            if (StringUtils.isNotEmpty(ctrlType)) {
                String[] suitableDimType = PermCommonUtil.getSuitableDimType(ctrlType);
                ctrlType = suitableDimType[2];
            } else {
                ctrlType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
                if (StringUtils.isNotEmpty(ctrlType)) {
                    String[] ctrlTypes = ctrlType.split(",");
                    String[] suitableDimType = PermCommonUtil.getSuitableDimType(ctrlTypes[0]);
                    ctrlType = suitableDimType[2];
                } else {
                    ctrlType = "DIM_ORG";
                }
            }
            this.getModel().setValue("dimtypeid", ctrlType);
        }

        // 角色类型是否必录入
        String fsp_roleType_mustInput =
                (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_roleType_mustInput");
        // Any non-empty value makes the role type required.
        if (StringUtils.isNotEmpty(fsp_roleType_mustInput)) {
            ((FieldEdit) this.getView().getControl("roletype")).setMustInput(true);
        }

        // 隐藏字段权限方案和数据权限方案
        String fsp_hide_fieldpermTab =
                (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_FieldPermTab");
        String fsp_hide_datapermTab =
                (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_DataPermTab");
        if (StringUtils.isNotEmpty(fsp_hide_fieldpermTab)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"tabpage_fieldperm"});
        }
        if (StringUtils.isNotEmpty(fsp_hide_datapermTab)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"tabpage_dataperm"});
        }

        // 隐藏包含全部权限
        String fsp_hide_chkIncludeAll =
                (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_checkIncludeAll");
        if (StringUtils.isNotEmpty(fsp_hide_chkIncludeAll)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"chkincludeall"});
        }

        // 处理分配管理组的可见性、可编辑性、默认值
        long curUserId = RequestContext.get().getCurrUserId();
        // A new role takes the user's first group as creator group, editable only when the user
        // has more than one. On an existing role, only super admins or members of the creator
        // group may change the public state and its tab; users in no group can do neither.
        boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(curUserId, "10");
        Boolean createAdminGrpIsEnable = Boolean.FALSE;

        List<Long> userAdminGrpIds = AdminGroupService.getAdminGrpIdsByUser(curUserId);
        Long createAdminGrpId = (Long) this.getModel().getValue("createadmingrp_id");

        boolean userAdminGrpIdsIsNotEmpty = userAdminGrpIds != null && !userAdminGrpIds.isEmpty();
        if (userAdminGrpIdsIsNotEmpty) {
            // 超级管理员或属于创建管理组的用户可修改角色的管理组信息
            boolean canModifyAssignAdminGrpInfo = isSuperAdmin || userAdminGrpIds.contains(createAdminGrpId);
            if (isNewRole) {
                // A group id of 0 is treated as no group.
                Long firstAdminGrpId = userAdminGrpIds.get(0);
                if (firstAdminGrpId != null && !firstAdminGrpId.equals(0L)) {
                    this.getModel().setValue("createadmingrp", firstAdminGrpId);
                    if (userAdminGrpIds.size() > 1) {
                        createAdminGrpIsEnable = Boolean.TRUE;
                    } else {
                        createAdminGrpIsEnable = Boolean.FALSE;
                    }
                }
            } else {
                if (!canModifyAssignAdminGrpInfo) {
                    // 无权修改该角色的管理组信息，禁用权限类型并隐藏可管理组
                    this.getView().setEnable(Boolean.FALSE, new String[] {"usescope"});
                    this.getView().setVisible(Boolean.FALSE, new String[] {"tabpage_assignadmingrp"});
                }
            }
            // 根据权限类型控制“可管理组”页签的可见性
            String useScope = (String) this.getModel().getValue("usescope");
            // The admin group tab shows only in the assign state and only to users allowed to
            // change it.
            if (!"0".equals(useScope) && !"2".equals(useScope)) {
                if (canModifyAssignAdminGrpInfo) {
                    this.getView().setVisible(Boolean.TRUE, new String[] {"tabpage_assignadmingrp"});
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"tabpage_assignadmingrp"});
            }
        } else {
            // 当前用户不属于任何管理组
            this.getView().setEnable(Boolean.FALSE, new String[] {"usescope"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"tabpage_assignadmingrp"});
        }
        this.getView().setEnable(createAdminGrpIsEnable, new String[] {"createadmingrp"});

        bizAppObj = this.getModel().getValue("bizdomain");
        // 覆盖初始设置的应用显示名字
        reWriteAppShowName(bizAppObj);

        // A role opened without an "id" param is new, so delete is hidden and the rest skipped.
        String id = (String) getView().getFormShowParameter().getCustomParams().get("id");
        // 新建的角色没有id
        if (StringUtils.isEmpty(id)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_delete"});
            return;
        }
        if (bizAppObj == null) {
            if (ifSetCustomAppNumFilter) {
                this.getModel().setValue("bizdomain", AppHelper.getMetaAppInfo(filterAppNumsStr).getId());
                this.getView().setEnable(Boolean.FALSE, new String[] {"bizdomain"});
            }
        } else {
            // For a loaded role the app number is cached when none was given, so the searches
            // filter by the role's app.
            if (StringUtils.isEmpty(permPageCacheUtil.get("FormShowParam_appNum"))) {
                permPageCacheUtil.put("FormShowParam_appNum", ((DynamicObject) bizAppObj).getString("number"));
            }
        }

    }

    /**
     * 更改应用名字回显
     */
    private void reWriteAppShowName(Object bizAppObj) {
        // Replaces the app's displayed name with the name AppHelper returns for its id, when the
        // two differ.
        if (null != bizAppObj) {
            DynamicObject app = (DynamicObject) bizAppObj;
            String preName = app.getString("name");
            String appId = app.getString("id");
            Set<String> appIds = AppHelper.getAppId(Sets.newHashSet(appId));
            Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap(appIds);
            String appName = appIdNameMap.get(appId);
            if (StringUtils.isNotEmpty(appName) && !Objects.equals(preName, appName)) {
                app.set("name", new LocaleString(appName).getLocaleValue());
                this.getModel().setValue("bizdomain", app);
                this.getView().updateView("bizdomain");
            }
        }
    }

    // 按页面缓存中管理员可管理的应用范围过滤
    protected QFilter getAdminChargeAppQFilter() {
        // Builds an "id in" filter from the JSON list under "pageCache_adminChargeApp"; null when
        // the entry is missing or empty, so the caller adds no limit.
        QFilter result = null;
        String filterAppIdRangeCache = permPageCacheUtil.get("pageCache_adminChargeApp");
        if (StringUtils.isNotEmpty(filterAppIdRangeCache)) {
            List<String> filterAppIds = (List<String>) SerializationUtils.fromJsonString(filterAppIdRangeCache,
                    List.class);
            if (filterAppIds != null && !filterAppIds.isEmpty()) {
                result = new QFilter("id", "in", filterAppIds);
            }
        }
        return result;
    }

    /**
     * 删除角色
     */
    @Deprecated
    protected void deleteRole() {
        // Deletes through deleteRoleById; on success the parent view shows the success tip and
        // this page closes.
        DynamicObject role = this.getModel().getDataEntity();
        String roleId = (String) role.getPkValue();
        boolean result = deleteRoleById(roleId);
        if (result) {
            IFormView parentView = this.getParentView();
            if (null != parentView) {
                parentView.showSuccessNotification(AssignPermConst.getINFO_DEL_SUCCESS(), 3000);
            }
            this.getView().close();
        } else {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("删除失败。",
                            "UserGroupListPlugin_1", "bos-permission-formplugin",
                            new Object[0]));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Routes the confirmations this page opens by callback id. The public-state ones restore
        // the previous state on Cancel: "2" after public to private, "1" after leaving assign.
        String callBackId = e.getCallBackId();
        if ("CallBackId_del".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                deleteRole();
            }
        }
        else if ("continue_close".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                PermFormCommonUtil.closeClientForm(this.getView());
            }
        } else if ("confirm_isNewRole".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                newRole();
            }
        } else if ("CallBackId_delEntry_AdminGrp".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                // Deleting the last admin group falls back to public, "2".
                this.getModel().setValue("usescope", "2");
            }
        } else if ("CallBackId_usescope_public2private".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Cancel)) {
                this.getModel().setValue("usescope", "2");
            }
        } else if ("CallBackId_usescope_assign2Other".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Cancel)) {
                this.getModel().setValue("usescope", "1");
            } else if (e.getResult().equals(MessageBoxResult.Yes)) {
                sureAssign2PublicOrPri();
            }
        }
    }

    private void sureAssign2PublicOrPri() {
        // Clears the admin groups, hides their tab, moves away from it if it was current and flags
        // the change.
        this.getModel().deleteEntryData("entry_assign_admingrp");
        this.getView().setVisible(Boolean.FALSE, new String[] {"tabpage_assignadmingrp"});
        // 当前页签被隐藏时切换到角色权限页签
        Tab tab = (Tab) this.getView().getControl("tabap");
        String curTabPageKey = tab.getCurrentTab();
        if ("tabpage_assignadmingrp".equals(curTabPageKey)) {
            tab.activeTab("tabpage_roleperm");
        }
        // 标记管理组已变更
        permPageCacheUtil.put("adminGrp_change", "true");
    }

    private OperateOption fullDelOperationOption(OperateOption option, String op, String opbtn, String permlogBusiType,
            String interfacemethod) {
        // Adds the permission log variables to the option, which is created when null, only while
        // permission logging is enabled.
        if (null == option) {
            option = OperateOption.create();
        }

        if (PermCommonUtil.isEnablePermLog()) {
            option.setVariableValue("ENTSAVE_PERMLOG", "1");
            option.setVariableValue("permlog_op", op);
            option.setVariableValue("permlog_opbtn", opbtn);
            option.setVariableValue("permlog_interfacemethod", interfacemethod);
            option.setVariableValue("permlog_busitype", permlogBusiType);
            option.setVariableValue("permlog_formnum", this.getModel().getDataEntityType().getName());
            option.setVariableValue("currbizappid", this.getView().getFormShowParameter().getAppId());
        }

        return option;
    }

    /**
     * 根据角色id删除角色
     * 
     * @param roleId 角色id
     * @return 是否删除成功
     */
    @Deprecated
    public static boolean deleteRoleById(String roleId) {
        // Deletes the role through the perm_role delete operation with permission log variables
        // and reports the operation's success.
        OperateOption option = OperateOption.create();
        if (PermCommonUtil.isEnablePermLog()) {
            option.setVariableValue("ENTSAVE_PERMLOG", "1");
            option.setVariableValue("permlog_op", "delete");
            option.setVariableValue("permlog_opbtn", ConstantsHelper.getDel());
            option.setVariableValue("permlog_interfacemethod",
                    "kd.bos.permission.formplugin.plugin.RoleEditNewPlugin.deleteRoleById");
            option.setVariableValue("permlog_busitype", "common_role_del");
            option.setVariableValue("permlog_formnum", "perm_role");
            option.setVariableValue("currbizappid", "secm");
        }

        OperationResult operationResult =
                OperationServiceHelper.executeOperate("delete", "perm_role",
                        new DynamicObject[] {
                                BusinessDataServiceHelper.loadSingle(roleId, "perm_role")},
                        option);
        if (operationResult.isSuccess()) {
            return true;
        }
        return false;
    }

    private List<String> getFieldPermInfoFromDataSetUp() {
        // A new role reads the copied role's setup.
        String roleId = (String) this.getModel().getDataEntity().getPkValue();

        if (StringUtils.isEmpty(roleId)) {
            String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
            if (StringUtils.isNotEmpty(copyRoleId)) {
                roleId = copyRoleId;
            }
        }
        return getFieldPermInfoFromDataSetUp(roleId);
    }

    /**
     * 指定角色ID，获取该角色配置了字段权限的实体（实体编码@应用ID）
     */
    protected List<String> getFieldPermInfoFromDataSetUp(String roleId) {
        // Collects the entity keys with field permissions from both the field rule table and the
        // field permission schemes; the list may hold a key twice.
        List<String> tempEntityKeys = new ArrayList<>(10);

        // 先判断旧的字段权限方案中是否配置了字段权限
        StringBuilder selFields =
                new StringBuilder("fieldperm.fieldrule.entitytype").append(',').append("fieldperm.fieldrule.bizapp");
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm", selFields.toString(),
                new QFilter[] {new QFilter("role", "=", roleId)});
        // Only the first role field permission object is read, and rows missing the entity or the
        // app are skipped.
        if (arrDObj != null && arrDObj.length > 0) {
            DynamicObject dObj = arrDObj[0];
            DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");
            if (doc != null) {
                for (DynamicObject fieldRow : doc) {
                    String tempEntityNum = fieldRow.getString("entitytype.id");
                    if (StringUtils.isEmpty(tempEntityNum)) {
                        continue;
                    }
                    String tempAppId = fieldRow.getString("bizapp.id");
                    if (StringUtils.isEmpty(tempAppId)) {
                        continue;
                    }
                    String tempEntityKey = tempEntityNum + "@" + tempAppId;
                    tempEntityKeys.add(tempEntityKey);
                }
            }
        }

        // Keys from schemes are appended after those from field rules.
        Map<String, Set<FieldPermScheme>> fpsSetMap = PermRoleHelper.getFpsSetMap(Sets.newHashSet(roleId));
        if (null != fpsSetMap && !fpsSetMap.isEmpty()) {
            // 这里只查询了一个角色id对应的字段权限方案
            Set<FieldPermScheme> fieldPermSchemes = fpsSetMap.get(roleId);
            if (null != fieldPermSchemes && !fieldPermSchemes.isEmpty()) {
                for (FieldPermScheme fieldPermScheme : fieldPermSchemes) {
                    tempEntityKeys.add(fieldPermScheme.getEntityNumber() + "@" + fieldPermScheme.getAppId());
                }
            }
        }

        return tempEntityKeys;
    }

    @Deprecated
    private List<String> getDataPermInfoFromDataSetUp() {
        if (!hasEnableOldDataRule) {
            return new ArrayList<>(8);
        }

        String roleId = (String) this.getModel().getDataEntity().getPkValue();

        if (StringUtils.isEmpty(roleId)) {
            String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
            if (StringUtils.isNotEmpty(copyRoleId)) {
                roleId = copyRoleId;
            }
        }
        return getDataPermInfoFromDataSetUp(roleId);
    }

	/**
	 * 用来查询这个角色所拥有的数据方案权限
	 */
	@Deprecated
	protected List<String> getDataPermInfoFromDataSetUp(String roleId) {
		// Returns the entity keys in the role's legacy data permission, or null when anything is
		// missing; only the first data permission object's entries are read.
		List<String> tempEntityKeys = new ArrayList<String>();
		if (StringUtils.isEmpty(roleId)) {
			return null;
		}

		StringBuilder sbSelFields = new StringBuilder("datapermid");

		DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", sbSelFields.toString(),
				new QFilter[] { new QFilter("role.id", "=", roleId) });

		if (arrRoleDataPerm == null || arrRoleDataPerm.length == 0 || arrRoleDataPerm[0] == null) {
			return null;
		}

		int arrRoleDataPermSize = arrRoleDataPerm.length;
		List<String> dataPermIds = new ArrayList<String>(arrRoleDataPermSize);
		for (DynamicObject userDataPerm : arrRoleDataPerm) {
			String dataPermId = userDataPerm.getString("datapermid.id");
			dataPermIds.add(dataPermId);
		}

		StringBuilder sbSelDataPermFields = new StringBuilder("entitytypelist.entitytype").append(", ")
				.append("entitytypelist.bizapp");
		// 加载数据方案
		DynamicObject[] arrDataPerm = BusinessDataServiceHelper.load("perm_dataperm",
				sbSelDataPermFields.toString(), new QFilter[] { new QFilter("id", "in", dataPermIds) });

		if (arrDataPerm == null || arrDataPerm.length == 0 || arrDataPerm[0] == null) {
			return null;
		}

		DynamicObject dataPerm = arrDataPerm[0];
		DynamicObjectCollection dataPermEntry = dataPerm.getDynamicObjectCollection("entitytypelist");

		if (dataPermEntry == null || dataPermEntry.size() == 0) {
			return null;
		}

		for (DynamicObject dataPermEntryRow : dataPermEntry) {
			String tempEntityNum = dataPermEntryRow.getString("entitytype.id");
			String tempAppId = dataPermEntryRow.getString("bizapp.id");
			String tempEntityKey = tempEntityNum + "@" + tempAppId;
			tempEntityKeys.add(tempEntityKey);
		}

		return tempEntityKeys;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		// Validates and enriches operations before they run. For field permission and scheme
		// edits, admins limited to some apps are stopped when the focused entity's app is not
		// among them; an empty charge list means all apps.
		super.beforeDoOperation(e);

		// 操作key
		String opKey = null;
		if (e.getSource() instanceof FormOperate) {
			FormOperate formOperate = (FormOperate) e.getSource();
			opKey = formOperate.getOperateKey();

			// 新增或移除字段权限前，校验当前管理员是否管理所选实体的应用
			String showFormSpecial = (String) this.getView().getFormShowParameter()
					.getCustomParam("FormShowParam_ShowForSpecialUser");
			if (!"true".equals(showFormSpecial)) {
				// The charge check covers every operation key containing "fps", plus choosefield
				// and deleteentry.
				if (opKey.contains("fps") || opKey.equals("choosefield") || opKey.equals("deleteentry")) {
					List<String> adminChargeApps = AdminPermCache
							.getAdminChargeApps(RequestContext.get().getCurrUserId(), null);
					// 若可管理应用不为空，则进一步判断应用权限。否则，应用权限为空则表示可以管理全部，无需进一步校验。
					if (!adminChargeApps.isEmpty()) {
						String[] entityInfo = getFocusEntityInfo("tree_fieldperm");
						if (entityInfo != null && entityInfo.length > 1) {
							String appId = entityInfo[0];
							Set<String> appNotInCharge = new HashSet<String>(1);
							if (!adminChargeApps.contains(appId)) {
								appNotInCharge.add(appId);
							}
							String operationName = null;
							if ("newentry_fps".equals(opKey) || "newentry_fps_sensitive".equals(opKey)
									|| "choosefield".equals(opKey)) {
								operationName = ResManager.loadKDString("新增字段权限", "RoleEditNewPlugin_32",
										"bos-permission-formplugin");
							} else if ("deleteentry_fps_sensitive".equals(opKey) || "deleteentry_fps".equals(opKey)
									|| "deleteentry".equals(opKey)) {
								operationName = ResManager.loadKDString("移除字段权限", "RoleEditNewPlugin_33",
										"bos-permission-formplugin");
							}
							if (operationName != null) {
								String notInChargeAppMes = PermFormCommonUtil.getNotInChargeAppMes(false,
										appNotInCharge, operationName);
								if (StringUtils.isNotEmpty(notInChargeAppMes)) {
									this.getView().showErrorNotification(notInChargeAppMes);
									e.setCancel(true);
									return;
								}
							}
						}
					}
				}
			}

			// 删除字段权限行：记录选中行的字段编码
			if ("deleteentry".equals(opKey)) {
				// The selected field numbers go to a temporary cache entry that afterDoOperation
				// reads and removes once the rows are gone; without a selection the operation is
				// cancelled.
				EntryGrid eg = this.getControl("list_fieldperm");
				int[] selRows = eg.getSelectRows();
				if (selRows == null || selRows.length == 0) {
					e.setCancel(true);
					return;
				}

				int selRowsLength = selRows.length;
				List<String> forDelFields = new ArrayList<String>(selRowsLength);
				for (int i = 0; i < selRowsLength; i++) {
					forDelFields.add((String) this.getModel().getValue("fieldperm_fieldnum", selRows[i]));
				}

				permPageCacheUtil.put("pageCache_temp_delField", SerializationUtils.toJsonString(forDelFields));
			}
			else if (Objects.equals("deleteentry_fps", opKey)) {
				opDelFpsEntry("entryentity_fps", e, "fps", "pageCache_temp_delFps");
			}

			else if (Objects.equals("deleteentry_fps_sensitive", opKey)) {
				opDelFpsEntry("entryentity_fps_sensitive", e, "fps_sensitive", "pageCache_temp_delFps_sensitive");
			}

			// 保存
			else if ("save".equals(opKey)) {
				// A save first passes validateBeforeSave and the switch check, then builds every
				// diff against the database and puts it into the operation's option.
				if (!validateBeforeSave()) {
					e.setCancel(true);
					return;
				}

				// 防止当前配置过程中打开了或者关闭了新规则新模型开关
				String hasEnableRoleDrNewMdlFlag = permPageCacheUtil.get("pageCacheKey_hasEnableRoleDataRuleNewModel");
				if (StringUtils.isEmpty(hasEnableRoleDrNewMdlFlag)) {
					permPageCacheUtil.put("pageCacheKey_hasEnableRoleDataRuleNewModel",
							String.valueOf(hasEnableRoleDataRuleNewModel));
				} else {
					// A switch changed while the page was open cancels the save with a message,
					// since the cached rules follow the model chosen when the page opened.
					if (!String.valueOf(hasEnableRoleDataRuleNewModel).equals(hasEnableRoleDrNewMdlFlag)) {
						e.setCancel(true);
						e.setCancelMessage(ResManager.loadKDString(
								"当前界面打开时，通用角色新规则新模型开关状态和当前时刻的状态不一致，请重新打开表单，不要继续操作。", "RoleEditNewPlugin_35",
								"bos-permission-formplugin"));
						return;
					}
				}

				String roleId = (String) this.getModel().getDataEntity().getPkValue();
				// The log type tells a new role from a changed one, so it is chosen before an id
				// is generated.
				String permlogBusiType = StringUtils.isEmpty(roleId) ? "common_role_add_save" : "common_role_modify_save";

				// 新增的时候没有，手工存
				if (StringUtils.isEmpty(roleId)) {
					// A new role gets its id now, so every diff below is keyed by the id the role
					// will be saved with.
					roleId = DB.genStringId("t_perm_role");
					this.getModel().getDataEntity().set("id", roleId);
				}

				// 功能权限的数据
				OperateOption option = formOperate.getOption();

				// Function permission diff, serialized to JSON under the option variable names
				// below.
				Map<String, Set<ComRoleFuncPerm>> willDelFuncPermMap = new HashMap<String, Set<ComRoleFuncPerm>>(8);
				Map<String, Set<ComRoleFuncPerm>> willAddFuncPermMap = new HashMap<String, Set<ComRoleFuncPerm>>(8);
				getWillDelAndAddFuncPerm(roleId, willDelFuncPermMap, willAddFuncPermMap);

				option.setVariableValue("willDelFuncPermMap", SerializationUtils.toJsonString(willDelFuncPermMap));
				option.setVariableValue("willAddFuncPermMap", SerializationUtils.toJsonString(willAddFuncPermMap));

				// 字段权限方案
				Map<String, Set<ComRoleFieldPermScheme>> willDelFpsMap = new HashMap<String, Set<ComRoleFieldPermScheme>>(
						8);
				Map<String, Set<ComRoleFieldPermScheme>> willAddFpsMap = new HashMap<String, Set<ComRoleFieldPermScheme>>(
						8);

				// Scheme diff, built from the scheme caches and the may-change caches.
				getWillDelAndAddFps(roleId, willDelFpsMap, willAddFpsMap);


				option.setVariableValue("willDelFpsMap", SerializationUtils.toJsonString(willDelFpsMap));

				option.setVariableValue("willAddFpsMap", SerializationUtils.toJsonString(willAddFpsMap));

				// 字段权限的数据
				Map<String, Set<ComRoleFieldPerm>> willDelRoleFieldPermMap = new HashMap<String, Set<ComRoleFieldPerm>>(8);

				Map<String, Set<ComRoleFieldPerm>> willAddRoleFieldPermMap = new HashMap<String, Set<ComRoleFieldPerm>>(8);

				getWillDelAndAddFieldPerm(roleId, willDelRoleFieldPermMap, willAddRoleFieldPermMap);

				option.setVariableValue("willDelRoleFieldPermMap",
						SerializationUtils.toJsonString(willDelRoleFieldPermMap));
				option.setVariableValue("willAddRoleFieldPermMap",
						SerializationUtils.toJsonString(willAddRoleFieldPermMap));

				// 数据规则的数据
				boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
				// 开启新模型
				if (hasEnableRoleDataRuleNewModel) {
					// 数据规则数据
					Map<String, List<NewDrPerm>> willDelDrPermMap = new HashMap<String, List<NewDrPerm>>(8);
					// The local switch shadows the field and is read fresh; the check above has
					// already made sure both agree.
					Map<String, List<NewDrPerm>> willAddDrPermMap = new HashMap<String, List<NewDrPerm>>(8);

					// 数据规则过滤权限分配数据
					Map<String, List<NewDrPrPerm>> willDelDrPrMap = new HashMap<String, List<NewDrPrPerm>>(8);
					Map<String, List<NewDrPrPerm>> willAddDrPrMap = new HashMap<String, List<NewDrPrPerm>>(8);
					// New-model rules give four maps: rule permissions and base data property
					// rules, each split into delete and add.
					getWillDelAndAddNewDrMdl(roleId, willDelDrPermMap, willAddDrPermMap, willDelDrPrMap, willAddDrPrMap);
					option.setVariableValue("willDelDrPermMap",
							DataRuleInfoSerializeUtil.toJsonStr((Object) (willDelDrPermMap)));
					option.setVariableValue("willAddDrPermMap",
							DataRuleInfoSerializeUtil.toJsonStr((Object) (willAddDrPermMap)));

					option.setVariableValue("willDelDrPrMap",
							DataRuleInfoSerializeUtil.toJsonStr((Object) (willDelDrPrMap)));
					option.setVariableValue("willAddDrPrMap",
							DataRuleInfoSerializeUtil.toJsonStr((Object) (willAddDrPrMap)));

				} else {
					// 旧规则旧模型
					Map<String, DataRulesInfo> willDelDrMap = new HashMap<String, DataRulesInfo>(8);
					Map<String, DataRulesInfo> willAddDrMap = new HashMap<String, DataRulesInfo>(8);
					// The old-model diff is serialized with DataRuleInfoSerializeUtil.
					getWillDelAndAddDr(roleId, willDelDrMap, willAddDrMap);
					option.setVariableValue("willDelDrMap", DataRuleInfoSerializeUtil.toJsonStr(willDelDrMap));
					option.setVariableValue("willAddDrMap", DataRuleInfoSerializeUtil.toJsonStr(willAddDrMap));
				}

				// 角色分组
				// 需要变动数据的时候
				Set<String> willDelAdmGroupRoleIdSet = new HashSet<String>(8);
				// Admin group links are only flagged for rewrite: the set holds the role id when
				// "adminGrp_change" is set.
				getWillDelAndAddAdmGrp(roleId, willDelAdmGroupRoleIdSet);
				option.setVariableValue("willDelAdmGroupRoleIdSet",
						SerializationUtils.toJsonString(willDelAdmGroupRoleIdSet));

				// 保存操作
				fullDelOperationOption(option, "save", ConstantsHelper.getSave(), permlogBusiType,
						"kd.bos.permission.formplugin.plugin.RoleEditNewPlugin.beforeDoOperation");
			} else if ("delete".equals(opKey)) {
				fullDelOperationOption(formOperate.getOption(), "delete", ConstantsHelper.getDel(), "common_role_del",
						"kd.bos.permission.formplugin.plugin.RoleEditNewPlugin.beforeDoOperation");
			} else if ("disable".equals(opKey) || "enable".equals(opKey)) {
				// 禁用启用
				OperateOption option = formOperate.getOption();

				// Enable and disable get log variables naming the operation and its business type.
				fullDelOperationOption(option, opKey,
						"disable".equals(opKey) ? ConstantsHelper.getDisable() : ConstantsHelper.getEnable(),
						"disable".equals(opKey) ? "common_role_disable" : "common_role_enable",
						"kd.bos.permission.formplugin.plugin.RoleEditNewPlugin.beforeDoOperation");

			} else if ("newentry_datarule".equals(opKey)) {

				// Report entities cannot have rules; the operation is cancelled, while the focus
				// checks below still run.
				String treeNodeIsReportForm = permPageCacheUtil.get("treeNodeIsReportForm");
				if ("true".equals(treeNodeIsReportForm)) {
					// 选中的是报表，不进行后续权限分配设置操作
					this.getView().showMessage(ResManager.loadKDString("选中的业务对象属于“报表”类型，不支持配置“数据规则”。",
							"RoleEditNewPlugin_28", "bos-permission-formplugin"));
					e.setCancel(true);
				}

				// 检查左侧是否选中了树的节点
				String[] entityInfo = getFocusEntityInfo("tree_datarule");
				// A focused entity node is required; getFocusEntityInfo returns null for cloud,
				// app and root nodes.
				if (entityInfo == null || entityInfo.length == 0) {
					this.getView().showErrorNotification(getMessage1());
					e.setCancel(true);
					return;
				} else if (entityInfo != null && entityInfo[1] == null) {
					this.getView().showErrorNotification(getMessage1());
					e.setCancel(true);
					return;
				}
				permPageCacheUtil.put("datarule_change", "true");

			} else if ("newentry_bddatarule".equals(opKey)) {

				// 检查左侧是否选中了树的节点
				String[] entityInfo = getFocusEntityInfo("tree_datarule");
				if (entityInfo == null || entityInfo.length == 0) {
					this.getView().showErrorNotification(getMessage1());
					e.setCancel(true);
					return;
				} else if (entityInfo != null && entityInfo[1] == null) {
					this.getView().showErrorNotification(getMessage1());
					e.setCancel(true);
					return;
				}

			} else if ("newentry_fps".equals(opKey) || "newentry_fps_sensitive".equals(opKey)) {

				// 检查左侧是否选中了树的节点
				String[] entityInfo = getFocusEntityInfo("tree_fieldperm");
				if (entityInfo == null || entityInfo.length == 0) {
					this.getView().showErrorNotification(getMessage1());
					e.setCancel(true);
					return;
				} else if (entityInfo != null && entityInfo[1] == null) {
					this.getView().showErrorNotification(getMessage1());
					e.setCancel(true);
					return;
				}
			}
		}
	}

	private void getWillDelAndAddAdmGrp(String roleId, Set<String> willDelAdmGroupRoleIdSet) {
		// Adds the role id to the delete set only when the admin groups were flagged as changed.
		if (StringUtils.isEmpty(roleId)) {
			logger.warn("roleId is null or empty!");
			return;
		}
		String adminGrpEntryChange = permPageCacheUtil.get("adminGrp_change");
		if (StringUtils.isEmpty(adminGrpEntryChange)) {
			return;
		}
		willDelAdmGroupRoleIdSet.add(roleId);
	}

	/**
	 * 获取将要删除的数据规则和将要新增的数据规则
	 * 
	 * 1、数据规则是否发生了变动；
	 * 
	 * 2、是否复制了角色
	 * 
	 * 如果满足这两个条件的任意一个，那么就需要处理数据规则。
	 */
	@Deprecated
	private void getWillDelAndAddDr(String roleId, Map<String, DataRulesInfo> willDelDrMap,
			Map<String, DataRulesInfo> willAddDrMap) {
		// Old-model diff. Each entity of "dataRuleCache" holding the empty-data marker becomes a
		// delete entry, and each holding rule JSON an add entry. Example: key "pm_demo@pm" gives
		// entity "pm_demo" and app "pm".
		boolean dataRuleChange = "true".equals(permPageCacheUtil.get("datarule_change"));
		boolean ifAfterCopyData = "true".equals(permPageCacheUtil.get("afterCopyData"));
		if (!dataRuleChange && !ifAfterCopyData) {
			logger.debug("RoleEditNewPlugin: 数据规则未变更并且不是复制角色。");
			return;
		}

		String allDataRuleJsonStr = permPageCacheUtil.get("dataRuleCache");
		if (StringUtils.isEmpty(allDataRuleJsonStr)) {
			logger.debug("RoleEditNewPlugin: 未找到需要保存的数据规则。");
			return;
		}

		Map<String, String> entDataRuleMap = (Map<String, String>) SerializationUtils.fromJsonString(allDataRuleJsonStr,
				Map.class);
		if (CollectionUtils.isEmpty(entDataRuleMap)) {
			logger.debug("RoleEditNewPlugin: 未找到需要保存的数据规则。");
			return;
		}

		DataRulesInfo forAddDataRulesInfo = new DataRulesInfo();
		DataRulesInfo forDelDataRulesInfo = new DataRulesInfo();

		// The add set is numbered roleId_time, with the time as yyyyMMddHHmmssSSS; the delete set
		// has no number.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
		String dateStr = sdf.format(new Date());
		String dataRulesInfoNum = roleId + "_" + dateStr;

		forAddDataRulesInfo.setNumber(dataRulesInfoNum);
		ILocaleString name = new LocaleString();
		name.put(Lang.get().name(), dataRulesInfoNum);
		forAddDataRulesInfo.setName(name);

		int entDataRuleMapSize = entDataRuleMap.size();
		List<DataRulesEntryInfo> forDelList = new ArrayList<DataRulesInfo.DataRulesEntryInfo>(entDataRuleMapSize);
		List<DataRulesEntryInfo> forAddList = new ArrayList<DataRulesInfo.DataRulesEntryInfo>(entDataRuleMapSize);

		for (Map.Entry<String, String> entry : entDataRuleMap.entrySet()) {
			// 实体。例如 pm_demo@pm
			String entityKey = entry.getKey();
			if (StringUtils.isEmpty(entityKey)) {
				continue;
			}

			// 该实体的数据规则
			Object entDataRuleInfoObj = entry.getValue();

			if (entDataRuleInfoObj == null) {
				continue;
			}
			String entDataRuleInfo = "";
			if (entDataRuleInfoObj instanceof String) {
				entDataRuleInfo = (String) entDataRuleInfoObj;
			} else {
				entDataRuleInfo = SerializationUtils.toJsonString(entDataRuleInfoObj);
			}

			if (StringUtils.isEmpty(entDataRuleInfo)) {
				continue;
			}

			String entityNum = getEntityNumFromEntityKey(entityKey);
			String appId = getAppIdFromEntityKey(entityKey);

			// 判断接口返回的信息是标识数据还是真实数据
			if ("flag_EmptyData".equals(entDataRuleInfo)) {
				// 删除规则数据
				DataRulesEntryInfo forDelDrei = new DataRulesEntryInfo();
				// Only the app and the entity are needed to delete an entity's rules.
				forDelDrei.setAppId(appId);
				forDelDrei.setEntityNum(entityNum);

				forDelList.add(forDelDrei);
				continue;
			} else {
				// 添加数据规则
				DataRuleInfo dataRuleInfoFromJson;
				try {
					dataRuleInfoFromJson = DataRuleInfoSerializeUtil.fromJsonStr(entDataRuleInfo);

					// A null parse result or an exception skips only this entity; the other
					// entities are still collected.
					if (dataRuleInfoFromJson == null) {
						continue;
					}

					// Copied rules lose their id and get the new number entityKey_roleId_time, so
					// saving creates new rules instead of reusing the source role's.
					if (ifAfterCopyData) {
						dataRuleInfoFromJson.setId(null);
						String oldDataRuleNum = dataRuleInfoFromJson.getNumber();
						if (StringUtils.isNotEmpty(oldDataRuleNum)) {
							String newDataRuleNum = entityKey + "_" + roleId + "_" + dateStr;
							dataRuleInfoFromJson.setNumber(newDataRuleNum);
							dataRuleInfoFromJson.setName(new LocaleString(newDataRuleNum));
						}
					}
				} catch (Exception e) {
					logger.warn("数据规则方案有问题, 未保存数据规则。", e);
					continue;
				}
				DataRulesEntryInfo drei = new DataRulesEntryInfo();
				drei.setAppId(appId);
				drei.setEntityNum(entityNum);
				drei.setDataRule(dataRuleInfoFromJson);
				forAddList.add(drei);
			}
		}

		if (!CollectionUtils.isEmpty(forDelList)) {
			forDelDataRulesInfo.setEntryInfos(forDelList);
			willDelDrMap.put(roleId, forDelDataRulesInfo);
		}

		if (!CollectionUtils.isEmpty(forAddList)) {
			forAddDataRulesInfo.setEntryInfos(forAddList);
			willAddDrMap.put(roleId, forAddDataRulesInfo);
		}

		return;
	}

    /**
     * 获取需要新增和删除的数据规则
     * @param roleId
     * @param willDelDrPermMap
     * @param willAddDrPermMap
     * @param willDelDrPrMap
     * @param willAddDrPrMap
     */
    private void getWillDelAndAddNewDrMdl(String roleId, Map<String, List<NewDrPerm>> willDelDrPermMap,
                    Map<String, List<NewDrPerm>> willAddDrPermMap, Map<String, List<NewDrPrPerm>> willDelDrPrMap,
                    Map<String, List<NewDrPrPerm>> willAddDrPrMap) {
        // New-model diff driven by change marks. DEFAULT sends nothing, a top-level DEL is logged
        // and ignored, ADD (which getDataRulesInfoFromData sets for copies) adds every rule, and
        // UPDATE sorts each rule by its own mark. Rules with no id or id 0 are skipped.
        DataRulesInfo dataRulesInfoFromCache = this.getDataRulesInfoFromCache();
        EnumsDataChangeType dataChangeType = dataRulesInfoFromCache.getDataChangeType();
        List<EntDataRuleInfo> edriInfos = dataRulesInfoFromCache.getEntDataRuleInfos();
        // With no entity entries nothing is sent, whatever the top mark.
        if ( edriInfos == null || edriInfos.isEmpty()) {
            return;
        }
        if (EnumsDataChangeType.DEFAULT.equals(dataChangeType)) {
            // 没有变化啥都不用干
            return;
        } else if (EnumsDataChangeType.DEL.equals(dataChangeType)) {
            logger.error("getWillDelAndAddNewDrMdl(): unexpected dataChangeType:[" + dataChangeType + "]");
            // 这种情况，数据权限是不可能删除的啊
            return;
        } else if (EnumsDataChangeType.ADD.equals(dataChangeType)) {
            // 新增
            for (EntDataRuleInfo entDataRule : edriInfos) {
                if (entDataRule == null) {
                    continue;
                }
                List<EntDataRuleInfo.PermItemsDataRule> permItemsDataRule = entDataRule.getPermItemsDataRule();
                List<EntDataRuleInfo.BdPropsDataRule> bdPropsDataRule = entDataRule.getBdPropsDataRule();
                if (CollectionUtils.isEmpty(permItemsDataRule) && CollectionUtils.isEmpty(bdPropsDataRule)) {
                    continue;
                }
                String appId = entDataRule.getAppId();
                String entNum = entDataRule.getEntityNum();
                for (EntDataRuleInfo.PermItemsDataRule pidr : permItemsDataRule) {
                    if (pidr == null) {
                        continue;
                    }
                    String permItemId = pidr.getPermItemId();
                    DataRuleInfo dataRule = pidr.getDataRule();
                    if (dataRule == null || dataRule.getId() == 0) {
                        continue;
                    }
                    NewDrPerm newDrPerm = new NewDrPerm();
                    newDrPerm.setAppId(appId);
                    newDrPerm.setEntityNumber(entNum);
                    newDrPerm.setPermItemId(permItemId);
                    newDrPerm.setDataRuleId(dataRule.getId());
                    willAddDrPermMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPerm);
                }
                for (EntDataRuleInfo.BdPropsDataRule bdpdr : bdPropsDataRule) {
                    if (bdpdr == null) {
                        continue;
                    }
                    String propKey = bdpdr.getPropKey();
                    String propEntNum = bdpdr.getPropEntNum();
                    DataRuleInfo dataRule = bdpdr.getDataRule();
                    if (dataRule == null || dataRule.getId() == 0) {
                        continue;
                    }
                    NewDrPrPerm newDrPr = new NewDrPrPerm();
                    newDrPr.setAppId(appId);
                    newDrPr.setEntityNumber(entNum);
                    newDrPr.setPropKey(propKey);
                    newDrPr.setPropEntNum(propEntNum);
                    newDrPr.setDataRuleId(dataRule.getId());
                    willAddDrPrMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPr);
                }
            }
        } else if (EnumsDataChangeType.UPDATE.equals(dataChangeType)) {
            for (EntDataRuleInfo entDataRule : edriInfos) {
                if (entDataRule == null) {
                    continue;
                }
                List<EntDataRuleInfo.PermItemsDataRule> permItemsDataRule = entDataRule.getPermItemsDataRule();
                List<EntDataRuleInfo.BdPropsDataRule> bdPropsDataRule = entDataRule.getBdPropsDataRule();
                if (CollectionUtils.isEmpty(permItemsDataRule) && CollectionUtils.isEmpty(bdPropsDataRule)) {
                    continue;
                }
                String appId = entDataRule.getAppId();
                String entNum = entDataRule.getEntityNum();
                EnumsDataChangeType entDrChangeType = entDataRule.getDataChangeType();
                boolean delCurEntAllDr = false;
                // An entity marked DEL, as removeDrNewMdlCacheByFunPermEntCache leaves it, deletes
                // all its rules whatever their marks. Example: rules P1 UPDATE and P2 DEL on a
                // DEFAULT entity add P1 and delete P2; DEFAULT rules are left alone.
                if (EnumsDataChangeType.DEL.equals(entDrChangeType)) {
                    delCurEntAllDr = true;
                }
                for (EntDataRuleInfo.PermItemsDataRule pidr : permItemsDataRule) {
                    if (pidr == null) {
                        continue;
                    }
                    String permItemId = pidr.getPermItemId();
                    DataRuleInfo dataRule = pidr.getDataRule();
                    EnumsDataChangeType pidrChangeType = pidr.getDataChangeType();
                    if (dataRule == null || dataRule.getId() == 0) {
                        continue;
                    }
                    NewDrPerm newDrPerm = new NewDrPerm();
                    newDrPerm.setAppId(appId);
                    newDrPerm.setEntityNumber(entNum);
                    newDrPerm.setPermItemId(permItemId);
                    newDrPerm.setDataRuleId(dataRule.getId());
                    if ( delCurEntAllDr || EnumsDataChangeType.DEL.equals(pidrChangeType)) {
                        willDelDrPermMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPerm);
                    } else if (EnumsDataChangeType.ADD.equals(pidrChangeType) 
                                    || EnumsDataChangeType.UPDATE.equals(pidrChangeType)) {
                        willAddDrPermMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPerm);
                    }
                }
                for (EntDataRuleInfo.BdPropsDataRule bdpdr : bdPropsDataRule) {
                    if (bdpdr == null) {
                        continue;
                    }
                    String propKey = bdpdr.getPropKey();
                    String propEntNum = bdpdr.getPropEntNum();
                    EnumsDataChangeType bdpdrChagenType = bdpdr.getDataChangeType();
                    DataRuleInfo dataRule = bdpdr.getDataRule();
                    if (dataRule == null || dataRule.getId() == 0) {
                        continue;
                    }
                    NewDrPrPerm newDrPr = new NewDrPrPerm();
                    newDrPr.setAppId(appId);
                    newDrPr.setEntityNumber(entNum);
                    newDrPr.setPropKey(propKey);
                    newDrPr.setPropEntNum(propEntNum);
                    newDrPr.setDataRuleId(dataRule.getId());
                    if ( delCurEntAllDr || EnumsDataChangeType.DEL.equals(bdpdrChagenType)) {
                        willDelDrPrMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPr);
                    } else if (EnumsDataChangeType.ADD.equals(bdpdrChagenType) 
                                    || EnumsDataChangeType.UPDATE.equals(bdpdrChagenType)) {
                        willAddDrPrMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPr);
                    }
                }
            }
        }
    }

    /**
     * 获取需要删除和新增的字段权限
     * @param roleId
     * @param willDelRoleFieldPermMap
     * @param willAddRoleFieldPermMap
     */
    private void getWillDelAndAddFieldPerm(String roleId, Map<String, Set<ComRoleFieldPerm>> willDelRoleFieldPermMap,
                    Map<String, Set<ComRoleFieldPerm>> willAddRoleFieldPermMap) {
        // Field permission diff. Cache entries of entities no longer in the field tree are removed
        // through the key set, and the remaining entries form the current set.
        Map<String, List<Map<String, String>>> cacheMap = this.getFieldPermInfoFromCache();
        if (null == cacheMap) {
            return;
        }
        List<String> allEntityKeyList = this.getAllEntityKey("tree_fieldperm");
        // 只取存在的实体的数据
        Set<String> entityKeyCacheSet = cacheMap.keySet();
        Iterator<String> iterator = entityKeyCacheSet.iterator();
        while (iterator.hasNext()) {
            String entityKey = iterator.next();
            if (!allEntityKeyList.contains(entityKey)) {
                iterator.remove();
            }
        }
        // With no cached entity left, no field permission diff is built.
        if (0 == cacheMap.size()) {
            return;
        }
        Set<String> roleIdSet = Sets.newHashSet(roleId);
        // 从数据库里面拿出所有的字段权限数据
        Map<String, Set<FieldPerm>> DBFieldPermSetMap = PermRoleHelper.getFieldPermSetMap(roleIdSet, null);
        // Any stored field permission of the role whose entity has no cached entry lands in the
        // delete set, so the cache must hold every entity that keeps field permissions;
        // loadFieldDataAndDataPerm fills it on load.
        Set<FieldPerm> DBFieldPermSet = CollectionUtils.isEmpty(DBFieldPermSetMap.get(roleId))
                        ? new HashSet<>(1)
                        : DBFieldPermSetMap.get(roleId);
        // 置空entryid，防止计算交集和差集的时候由于实体id的影响
        DBFieldPermSet.forEach(x -> x.setFieldPermEntryId(""));
        // 缓存最新的字段权限
        Map<String, Set<FieldPerm>> curFieldPermSetMap = new HashMap<>(8);
        FieldPerm fieldPerm = null;
        for (Map.Entry<String, List<Map<String, String>>> cache : cacheMap.entrySet()) {
            String entNumAppId = cache.getKey();
            List<Map<String, String>> value = cache.getValue();
            if (StringUtils.isEmpty(entNumAppId) || null == value || value.isEmpty()) {
                continue;
            }
            String entNum = this.getEntityNumFromEntityKey(entNumAppId);
            String appId = this.getAppIdFromEntityKey(entNumAppId);
            for (Map<String, String> fieldPermCacheMap : value) {
                fieldPerm = new FieldPerm();
                fieldPerm.setAppId(appId);
                fieldPerm.setEntityNumber(entNum);
                fieldPerm.setFieldName(fieldPermCacheMap.get("fieldperm_fieldnum"));
                fieldPerm.setControlMode(fieldPermCacheMap.get("fieldperm_rowcondition"));
                curFieldPermSetMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(fieldPerm);
            }
        }
        // 最新的后台缓存字段过滤
        Set<FieldPerm> curFieldPermSet = CollectionUtils.isEmpty(curFieldPermSetMap.get(roleId))
                        ? new HashSet<>(1)
                        : curFieldPermSetMap.get(roleId);
        // 取出要增加的字段过滤
        Sets.SetView<FieldPerm> add = Sets.difference(curFieldPermSet, DBFieldPermSet);
        // A control mode change shows up as a delete of the old entry and an add of the new one.
        // Example: stored name/10 and cached name/20 give add name/20 and delete name/10.
        add.stream().forEach(x -> {
            ComRoleFieldPerm one = new ComRoleFieldPerm();
            one.setRoleId(roleId);
            one.setAppId(x.getAppId());
            one.setEntityNumber(x.getEntityNumber());
            one.setFieldName(x.getFieldName());
            one.setControlMode(x.getControlMode());
            willAddRoleFieldPermMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(one);
        });
        // 取出需要删除的过滤
        Sets.SetView<FieldPerm> del = Sets.difference(DBFieldPermSet, curFieldPermSet);
        del.stream().forEach(x -> {
            ComRoleFieldPerm one = new ComRoleFieldPerm();
            one.setRoleId(roleId);
            one.setAppId(x.getAppId());
            one.setEntityNumber(x.getEntityNumber());
            one.setFieldName(x.getFieldName());
            one.setControlMode(x.getControlMode());
            willDelRoleFieldPermMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(one);
        });
    }

    /**
     * 将需要删除和新增的字段类型找出来
     * @param roleId
     * @param willDelFpsMap
     * @param willAddFpsMap
     */
    private void getWillDelAndAddFps(String roleId, Map<String, Set<ComRoleFieldPermScheme>> willDelFpsMap,
                    Map<String, Set<ComRoleFieldPermScheme>> willAddFpsMap) {
        // Scheme diff per group whose change flag is "true". Every may-change id is deleted, and
        // those still in the scheme cache for the same entity and still existing are added back.
        // Example: may-change {"demo@a1": ["5","6"]} with cache {"demo@a1": ["5"]} deletes 5 and 6
        // and adds 5, leaving only 5 assigned.
        List<Map<String, String>> saveFpsParamList = getFpsParamList(roleId);
        if (null == saveFpsParamList || saveFpsParamList.isEmpty()) {
            return;
        }
        ComRoleFieldPermScheme willDelFps = null;
        ComRoleFieldPermScheme willAddFps = null;
        for (Map<String, String> saveFpsParam : saveFpsParamList) {
            String pgCacheChangeKey = saveFpsParam.get("pgCacheChangeKey");
            String pgCacheMaychangeKey = saveFpsParam.get("pgCacheMaychangeKey");
            String pgCacheKey = saveFpsParam.get("pgCacheKey");
            if (StringUtils.isEmpty(roleId) || StringUtils.isEmpty(pgCacheChangeKey)
                            || StringUtils.isEmpty(pgCacheMaychangeKey)
                            || StringUtils.isEmpty(pgCacheKey)) {
                continue;
            }
            // A group whose change flag is not "true" is skipped whole.
            String fpsChanged = permPageCacheUtil.get(pgCacheChangeKey);
            if (!Objects.equals("true", fpsChanged)) {
                continue;
            }
            Map<String, List<String>> fpsCacheMap = userFuncPermTreeUtil.getFpsFromCache(pgCacheKey);
            Map<String, List<String>> mayChangeFpsMap = userFuncPermTreeUtil.getMayChangeFpsMap(pgCacheMaychangeKey);
            if (CollectionUtils.isEmpty(mayChangeFpsMap)) {
                continue;
            }
            // 所有字段类型set
            Set<String> fpsIdSet = new HashSet<>(8);
            // Every cached scheme id of the group is looked up once; ids are parsed as Long.
            for (Map.Entry<String, List<String>> fpsCache : fpsCacheMap.entrySet()) {
                List<String> value = fpsCache.getValue();
                fpsIdSet.addAll(value);
            }
            // 获取字段类型
            Map<Long, FieldPermScheme> fpsMap = FieldPermSchemeHelper
                            .getFpsMap(fpsIdSet.stream().map(x -> Long.valueOf(x)).collect(Collectors.toSet()));
            for (Map.Entry<String, List<String>> mayChangeFps : mayChangeFpsMap.entrySet()) {
                String key = mayChangeFps.getKey();
                List<String> mayChangeFpsList = mayChangeFps.getValue();
                if (StringUtils.isEmpty(key) || null == mayChangeFpsList || mayChangeFpsList.isEmpty()) {
                    continue;
                }
                String[] arr = key.split("@");
                if (ArrayUtils.isEmpty(arr) || !Objects.equals(2, arr.length)) {
                    continue;
                }
                String appId = arr[1];
                String entNum = arr[0];

                for (String fieldPermSchemeId : mayChangeFpsList) {
                    willDelFps = new ComRoleFieldPermScheme();
                    willDelFps.setRoleId(roleId);
                    willDelFps.setId(Long.valueOf(fieldPermSchemeId));
                    willDelFps.setAppId(appId);
                    willDelFps.setEntityNumber(entNum);
                    willDelFpsMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(willDelFps);
                }

                List<String> fpdVList = fpsCacheMap.get(key);
                if (null == fpdVList || fpdVList.isEmpty()) {
                    continue;
                }
                for (String fpsId : fpdVList) {
                    if (!mayChangeFpsList.contains(fpsId)) {
                        continue;
                    }
                    FieldPermScheme fieldPermScheme = fpsMap.get(Long.valueOf(fpsId));
                    if (null == fieldPermScheme) {
                        continue;
                    }
                    willAddFps = new ComRoleFieldPermScheme();
                    willAddFps.setRoleId(roleId);
                    willAddFps.setId(Long.valueOf(fpsId));
                    willAddFps.setAppId(appId);
                    willAddFps.setEntityNumber(entNum);
                    willAddFpsMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(willAddFps);
                }
            }
        }
    }

    /**
     * 字段获取所需参数
     * @param roleId
     * @return
     */
    private static List<Map<String, String>> getFpsParamList(String roleId) {
        // Describes the two scheme groups, normal and sensitive, by their change flag, may-change
        // cache and scheme cache keys; getWillDelAndAddFps and saveFps walk this list.
        List<Map<String, String>> saveFpsParamList = new ArrayList<>(2);
        Map<String, String> saveFpsParam1 = new HashMap<>(4);
        saveFpsParam1.put("roleId", roleId);
        saveFpsParam1.put("pgCacheChangeKey", "fps_change");
        saveFpsParam1.put("pgCacheMaychangeKey", "PGCACHE_MAYCHANGE_FPS_STR");
        saveFpsParam1.put("pgCacheKey", "PGCACHE_FPS_STR");
        saveFpsParamList.add(saveFpsParam1);
        Map<String, String> saveFpsParam2 = new HashMap<>(4);
        saveFpsParam2.put("roleId", roleId);
        saveFpsParam2.put("pgCacheChangeKey", "fps_sensitive_change");
        saveFpsParam2.put("pgCacheMaychangeKey", "PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR");
        saveFpsParam2.put("pgCacheKey", "PGCACHE_FPS_SENSITIVE_STR");
        saveFpsParamList.add(saveFpsParam2);
        return saveFpsParamList;
    }

    /**
     * 获取需要删除和添加的功能点
     * @param roleId
     * @param willDelFuncPermMap
     * @param willAddFuncPermMap
     */
    private void getWillDelAndAddFuncPerm(String roleId, Map<String, Set<ComRoleFuncPerm>> willDelFuncPermMap,
                    Map<String, Set<ComRoleFuncPerm>> willAddFuncPermMap) {
        // Function permission diff: the role tree's current items are compared with the stored
        // ones by app id, entity number and permission item id. Example: stored {A, B} and current
        // {B, C} add C and delete A.
        Set<String> roleIdSet = Sets.newHashSet(roleId);
        Map<String, Set<PermItem>> DBFuncPermSetMap = PermRoleHelper.getFuncPermSetMap(roleIdSet, null);
        Set<PermItem> DBFuncPermSet = CollectionUtils.isEmpty(DBFuncPermSetMap.get(roleId))
                        ? new HashSet<>(1)
                        : DBFuncPermSetMap.get(roleId);
        Set<PermItem> curFuncPermSet = new HashSet<>(8);
        // The current items come from the role tree's data rows with "appId", "entityNumber" and
        // "permItemId".
        List<Map<String, String>> dataLists = userFuncPermTreeUtil.getCurPermData();
        if (null == dataLists || dataLists.isEmpty()) {
            // do nothing
        } else {
            PermItem one;
            int size = dataLists.size();
            for (int i = 0; i < size; i++) {
                one = new PermItem();
                Map<String, String> data = dataLists.get(i);
                String appId = data.get("appId");
                String entityNum = data.get("entityNumber");
                String permItemId = data.get("permItemId");
                one.setAppId(appId);
                one.setEntityNumber(entityNum);
                one.setPermItemId(permItemId);
                curFuncPermSet.add(one);
            }
        }
        // 取出要增加的功能权限
        Sets.SetView<PermItem> add = Sets.difference(curFuncPermSet, DBFuncPermSet);
        add.stream().forEach(x -> {
            ComRoleFuncPerm one = new ComRoleFuncPerm();
            one.setRoleId(roleId);
            one.setAppId(x.getAppId());
            one.setEntityNumber(x.getEntityNumber());
            one.setPermItemId(x.getPermItemId());
            willAddFuncPermMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(one);
        });
        // 取出需要删除的功能权限
        Sets.SetView<PermItem> del = Sets.difference(DBFuncPermSet, curFuncPermSet);
        del.stream().forEach(x -> {
            ComRoleFuncPerm one = new ComRoleFuncPerm();
            one.setRoleId(roleId);
            one.setAppId(x.getAppId());
            one.setEntityNumber(x.getEntityNumber());
            one.setPermItemId(x.getPermItemId());
            willDelFuncPermMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(one);
        });
    }

    /**
     * 删除字段类型，将删除的数据放到内存中
     * 
     * @param entryentity
     * @param e
     * @param entryprop
     * @param pgcacheDelKey
     */
    private void opDelFpsEntry(String entryentity, BeforeDoOperationEventArgs e, String entryprop,
                    String pgcacheDelKey) {
        // Without selected rows the delete is cancelled; otherwise the selected scheme ids go to a
        // temporary cache entry that fpsDelEntryAfterDoOper reads after the rows are removed.
        EntryGrid eg = this.getControl(entryentity);
        int[] selRows = eg.getSelectRows();
        if (selRows == null || selRows.length == 0) {
            e.setCancel(true);
        } else {
            int selRowsLength = selRows.length;
            List<String> forDelFpsId = new ArrayList<>(selRowsLength);
            for (int i = 0; i < selRowsLength; i++) {
                // Rows whose scheme value is null are left out.
                DynamicObject dyn = (DynamicObject) this.getModel().getValue(entryprop, selRows[i]);
                if (null != dyn) {
                    forDelFpsId.add(dyn.getString("id"));
                }
            }
            if (null != forDelFpsId && !forDelFpsId.isEmpty()) {
                permPageCacheUtil.put(pgcacheDelKey, SerializationUtils.toJsonString(forDelFpsId));
            }
        }
    }

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // Runs the deferred load requested by sendActionReFresh. Trees come first, then the role's
        // permissions into the role tree, whose node map the legacy data load walks, then the
        // setup lists, caches and admin groups.
        try {
            super.clientCallBack(e);
            String eName = e.getName();

            if (StringUtils.isEmpty(eName)) {
                return;
            }

            if ("afterLoad".equals(eName)) {
                refreshLeftTree();
                loadPermInfo();
                loadSetupInfo();
                setParentViewIdToCache();
                this.loadFieldDataAndDataPerm();
                loadAssignAdminGrp();
                // The loads write model values, so the role is marked unchanged at the end.
                getModel().setDataChanged(false);
            } else if ("afterCreateNew".equals(eName)) {
                refreshLeftTree();
                this.userFuncPermTreeUtil.initialTreeView();
                setParentViewIdToCache();
            }
            // Hides the loading mask shown by sendActionReFresh.
            getView().hideLoading();
        } catch (RuntimeException RunEx) {
            // 异步回调时当前 formview 可能已经被关掉，导致异常，所以catch异常，不影响正常流程。
            logger.warn(
                    "Exception occurred in clientCallBack event,  may be caused by currenct FormView has been closed.",
                    RunEx);
        }
    }

    /**
     * 新增一个角色的时候，初始化一些信息
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A new role gets its base info now and its trees through the async "afterCreateNew"
        // callback.
        loadSomeInfoToPageCache();
        loadBaseInfo(true);

        sendActionReFresh("afterCreateNew");
        showOldOrNewDataRule();
        getModel().setDataChanged(false);

    }

    public void afterLoadData(EventObject e) {
        // The scheme caches are filled before loadBaseInfo, and the trees come later through the
        // async "afterLoad" callback.
        loadSomeInfoToPageCache();
        this.firstLoadFieldPermCache();
        this.loadBaseInfo(false);
        // 通过客户端回调异步加载树菜单
        sendActionReFresh("afterLoad");
        showOldOrNewDataRule();
        getModel().setDataChanged(false);
    }

    private void firstLoadFieldPermCache() {
        // 是否复制角色
        boolean isCopyRole = false;
        // Loads the role's schemes of both groups for all entities into the scheme caches, and
        // marks those entities, together with the role tree's entities, as having field
        // permissions. A copy reads the source role and records every scheme as may-change.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        if (fsp.getCustomParams().containsKey("iscopy")) {
            isCopyRole = true;
        }
        // 角色id
        String roleId = (String) this.getModel().getDataEntity().getPkValue();
        if (isCopyRole) {
            roleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
        }
        // 已有字段权限的实体
        Set<String> hasSetEntityKeys = new HashSet(8);

        // Sensitive schemes are loaded before normal ones, each into its own cache; both add to
        // the same set of entity keys.
        this.fullBcFpsCacheMap("PGCACHE_FPS_SENSITIVE_STR",true, null,null, null, hasSetEntityKeys, roleId, "fps_sensitive_change","PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR",isCopyRole);
        this.fullBcFpsCacheMap("PGCACHE_FPS_STR",false, null,null, null, hasSetEntityKeys, roleId, "fps_change", "PGCACHE_MAYCHANGE_FPS_STR", isCopyRole);

        // 进行特殊处理,获取功能权限数据中的实体增加上
        List<String> hasSetEntityKeyList = this.userFuncPermTreeUtil.getHasSetPermEntityKeys(getPageCacheSetFieldPermKey(null));
        hasSetEntityKeys.addAll(hasSetEntityKeyList);

        permPageCacheUtil.put(this.getPageCacheSetFieldPermKey(null), SerializationUtils.toJsonString(new ArrayList(hasSetEntityKeys)));
    }

    private void sendActionReFresh(String afterCreateNewOrLoad) {
        // Asks the client to call back with the given name at once and asynchronously, and shows a
        // loading mask until clientCallBack hides it.
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap();
        param.put("name", afterCreateNewOrLoad);
        param.put("duration", 0);
        param.put("async", Boolean.TRUE);
        proxy.addAction("addClientCallBack", param);

        getView().showLoading(
                new LocaleString("zh_CN", ResManager.loadKDString("功能权限加载中...",
                        "RoleEditNewPlugin_29", "bos-permission-formplugin", new Object[0])));

    }

    @Override
    public void afterBindData(EventObject e) {
        // System roles cannot be saved, deleted or modified from this page.
        super.afterBindData(e);
        this.setVisible();
        boolean isSystem = (boolean) this.getModel().getValue("issystem");
        if (isSystem) {
            this.getView().setEnable(Boolean.valueOf(false),
                    new String[]{"bar_save", "bar_delete", "bar_modify"});
        }
    }

    private void setVisible() {
        // Org columns show for the "bos_org" dimension and dimension columns otherwise; the title
        // panel hides when the parent was opened with "fromSwitchBizRole".
        Boolean isVisible = "bos_org".equals(this.permCtrlType);
        this.getView().setVisible(isVisible, new String[]{"org", "orgname"});
        this.getView().setVisible(!isVisible, new String[]{"dim_num", "dim_name"});
        IFormView parentView = this.getParentView();
        if (parentView != null && Boolean.TRUE == parentView.getFormShowParameter().getCustomParam("fromSwitchBizRole"))
            this.getView().setVisible(Boolean.FALSE, new String[] {"titleapanel"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Completes operations after they ran; several cases only open a follow-up form.
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        switch (opKey) {
            case "deleteentry":
                // Applies the field deletion recorded in beforeDoOperation and clears the
                // temporary entry.
                String delFieldsCache = this.permPageCacheUtil.get("pageCache_temp_delField");
                if (StringUtils.isEmpty(delFieldsCache)) {
                    return;
                }

                List<String> forDelFeilds =
                        (List<String>) SerializationUtils.fromJsonString(delFieldsCache, List.class);
                this.delFieldPermListBySelField(forDelFeilds);
                this.permPageCacheUtil.remove("pageCache_temp_delField");
                break;
            case "choosefield":
                this.showFieldForm("tree_fieldperm");
                break;
            case "newentry_fps":
                this.showFpsF7("PGCACHE_FPS_STR", false);
                break;
            case "deleteentry_fps":
                // 获取被删除的方案id
                this.fpsDelEntryAfterDoOper("pageCache_temp_delFps", "PGCACHE_FPS_STR", "PGCACHE_MAYCHANGE_FPS_STR",
                        "fps_change", "pageCache_temp_delFps");
                break;
            case "newentry_fps_sensitive":
                this.showFpsF7("PGCACHE_FPS_SENSITIVE_STR", true);
                break;
            case "deleteentry_fps_sensitive":
                // 获取被删除的方案id
                this.fpsDelEntryAfterDoOper("pageCache_temp_delFps_sensitive", "PGCACHE_FPS_SENSITIVE_STR", "PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR",
                        "fps_sensitive_change", "pageCache_temp_delFps_sensitive");
                break;
            case "deleteentry_datarule":
                this.setDataRulePageCacheByView("entryentity_datarule");
                this.permPageCacheUtil.put("datarule_change", "true");
                break;
            case "deleteentry_bddatarule":
                this.setDataRulePageCacheByView("entryentity_bddatarule");
                this.permPageCacheUtil.put("datarule_change", "true");
                break;
            case "newentry_bddatarule":
                this.showDataRuleBdFieldF7();
                break;
            case "save":

                // Post-save work runs only for a successful save, with the role id from its first
                // success key. A KDBizException turns the result into a failure with its message;
                // in zh_CN a missing full stop is added, e.g. "x" becomes "x。".
                boolean success = e.getOperationResult().isSuccess();
                if (success) {
                    String roleId =
                            String.valueOf(e.getOperationResult().getSuccessPkIds().get(0));
                    try {
                        this.save(roleId);
                    } catch (KDBizException kdbe) {
                        e.getOperationResult().setSuccess(false);
                        String message = kdbe.getMessage();
                        String localeName = RequestContext.get().getLang().name();

                        if (message != null && !message.endsWith("。") && "zh_CN".equals(localeName)) {
                            message = message + "。";
                        }

                        e.getOperationResult().setMessage(ResManager.loadKDString("保存失败：%s",
                                "RoleEditNewPlugin_30", "bos-permission-formplugin", message));
                    }
                }
                break;
            case "newentry_admingrp":
                this.showAdminGrpHelpForm();
                break;
            case "deleteentry_admingrp":
                this.permPageCacheUtil.put("adminGrp_change", "true");
                // Removing the last admin group asks to fall back to public; confirmCallBack sets
                // "2" on Yes.
                int adminGroupEntryCount = this.getModel().getEntryRowCount("entry_assign_admingrp");
                if (adminGroupEntryCount == 0) {
                    this.getView().showConfirm(ResManager.loadKDString("“公开范围”为空，该通用角色“公开状态”将自动切换为“公开”，该通用角色所有管理员组可用。", "RoleEditNewPlugin_31", "bos-permission-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CallBackId_delEntry_AdminGrp", this));
                }
                break;
            // 分配表单可由表单参数指定，未指定时使用默认表单
            case "donothing_roleassignorgusrgrp":
                String orgUsrGrpFormName = "perm_roleorgusrgrp";
                String dimInLeftFormName = (String) this.getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_left");
                if (StringUtils.isNotEmpty(dimInLeftFormName)) {
                    orgUsrGrpFormName = dimInLeftFormName;
                }
                showRoleAssign(orgUsrGrpFormName, "donothing_roleassignorgusrgrp");
                break;
            case "donothing_roleassignusrgrp":
                showRoleAssign("perm_roleassignusrgrp_mul", "donothing_roleassignusrgrp");
                break;
            case "donothing_roleassignorguser":
                String orgUserFormName = "perm_roleorguser";
                String dimInLeftOrgFormName = (String) this.getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_left");
                if (StringUtils.isNotEmpty(dimInLeftOrgFormName)) {
                    orgUserFormName = dimInLeftOrgFormName;
                }
                showRoleAssign(orgUserFormName, "donothing_roleassignorguser");
                break;
            case "donothing_roleassignuserorg":
                String userOrgFormName = "perm_roleuserorg";
                String dimInRightFormName = (String) this.getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_right");
                if (StringUtils.isNotEmpty(dimInRightFormName)) {
                    userOrgFormName = dimInRightFormName;
                }
                showRoleAssign(userOrgFormName, "donothing_roleassignuserorg");
                break;
            case "donothing_roleassignuser":
                showRoleAssign("perm_roleassignuser_multi", "donothing_roleassignuser");
                break;
            case "enable":
                break;
            case "disable":
                break;
            default:
                break;
        }
    }

    private void showFpsF7(String pgCacheKey, boolean sensitive) {
        // 获取当前选中的实体
        String[] entityInfo = this.getFocusEntityInfo("tree_fieldperm");
        // Opens the scheme F7 for the focused entity, excluding the schemes already cached under
        // any key with the same entity number.
        if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
            return;
        }
        // 实体编码
        String currEntNum = entityInfo[1];
        // 排除已加的
        Set<String> excludeFpsIdSet = new HashSet(8);
        Map<String, List<String>> fpsFromCache = this.userFuncPermTreeUtil.getFpsFromCache(pgCacheKey);
        for (Map.Entry<String, List<String>> fpsFrom : fpsFromCache.entrySet()) {
            String key = fpsFrom.getKey();
            List<String> value = fpsFrom.getValue();
            if (StringUtils.isEmpty(key) || null == value || value.isEmpty()) {
                continue;
            }

            String[] arr = key.split("@");
            // Example: with focused entity "demo", key "demo@a1" excludes its ids, and so would
            // "demo@a2", since only the entity number is compared.
            if (!ArrayUtils.isEmpty(arr) && Objects.equals(2, arr.length) && Objects.equals(currEntNum, arr[0])) {
                excludeFpsIdSet.addAll(value);
            }
        }

        // 获取F7实体需要过滤的条件
        List<QFilter> qList = FieldPermSchemeHelper.getFpsQfilter(currEntNum, sensitive, excludeFpsIdSet);
        ListShowParameter lsp = PermFormCommonUtil.getFpsF7ListShowParameter(this.getPageCache(), qList);

        lsp.setCloseCallBack(new CloseCallBack(this, sensitive ? "CLOSECALLBACK_ADDFPS_SENSITIVE" : "CLOSECALLBACK_ADDFPS"));
        this.getView().showForm(lsp);
    }

    private void fpsDelEntryAfterDoOper(String pgcacheDelfpsKey, String pgcacheFpsKey, String pgcacheMaychangeFpsKey,
                                        String fpsChangeKey, String pgcacheDelFpsKey) {
        // 获取被删除的方案id
        String delfpsCache = this.permPageCacheUtil.get(pgcacheDelfpsKey);
        // Applies the scheme deletion recorded by opDelFpsEntry to the caches and removes the
        // temporary entry.
        if (StringUtils.isEmpty(delfpsCache)) {
            return;
        }
        List<String> delfpsIds =
                (List<String>) SerializationUtils.fromJsonString(delfpsCache, List.class);

        if (null == delfpsIds || delfpsIds.isEmpty()) {
            return;
        }

        this.setFpsPageCacheByView(
                delfpsIds.stream().map(x -> x).collect(Collectors.toList()), "del",
                pgcacheFpsKey, pgcacheMaychangeFpsKey, fpsChangeKey);

        this.permPageCacheUtil.remove(pgcacheDelFpsKey);
    }

    public void afterCopyData(EventObject e) {
        // Copy runs the whole load at once, without the async callback, and flags "afterCopyData"
        // for the old-model save.
        loadSomeInfoToPageCache();
        this.firstLoadFieldPermCache();
        this.loadBaseInfo(true);
        refreshLeftTree();
        loadPermInfo();
        loadSetupInfo();
        showOldOrNewDataRule();
        this.loadFieldDataAndDataPerm();

        getModel().setDataChanged(false);
        permPageCacheUtil.put("afterCopyData", "true");
    }

    private void loadFieldDataAndDataPerm() {
        // Loads the cached entities' field permissions in one query, then fills the data cache for
        // the active mode: legacy entries per node, the new-model info, or one old-model entry per
        // entity with rules.
        List<String> fieldEntityKeys = (List<String>)SerializationUtils.fromJsonString(this.permPageCacheUtil.get("pageCache_hasSetFieldPerm"), List.class);
        Map<String, List<Map<String, String>>> info = null;
        if (!CollectionUtils.isEmpty(fieldEntityKeys)) {
            Set<String> entityNumSet = new HashSet(16);
            Set<String> appIdSet = new HashSet(16);

            for (String fieldEntityKey : fieldEntityKeys) {
                String entityNum = this.getEntityNumFromEntityKey(fieldEntityKey);
                if (StringUtils.isEmpty(entityNum)) {
                    continue;
                }

                String appId = this.getAppIdFromEntityKey(fieldEntityKey);
                entityNumSet.add(entityNum);
                appIdSet.add(appId);
            }

            // 加载字段权限并写入缓存
            if (!CollectionUtils.isEmpty(entityNumSet)) {
                info = this.initialFieldPermInfoFromData(info, entityNumSet, appIdSet);
                this.setFieldPermInfoToCache(info);
            }
        }

        if (hasEnableOldDataRule) {
            // 旧数据权限逻辑
            Set<String> nodeMap = userFuncPermTreeUtil.getNodeMap().keySet();
            List<String> dataEntityKeys = (List<String>)SerializationUtils.fromJsonString(this.permPageCacheUtil.get("pageCache_hasSetDataPerm"), List.class);
            if (!CollectionUtils.isEmpty(dataEntityKeys)) {
                for (String dataEntityKey : dataEntityKeys) {
                    for (String nodeId : nodeMap) {
                        // Example: key "demo@a1" matches node "p|demo@a1#entity"; only the first
                        // matching node is loaded, with status "0".
                        if (nodeId.contains(dataEntityKey)) {
                            String dataPermJson = this.loadDataPermFromDb(nodeId);
                            if (StringUtils.isNotEmpty(dataPermJson)) {
                                recordDataPermToCache(nodeId, dataPermJson, "0", null);
                            }
                            break;
                        }
                    }
                }
            }
        } else if (hasEnableRoleDataRuleNewModel) {
            // 获取数据规则信息
            DataRulesInfo drsi = this.getDataRulesInfoFromData();
            resetDrNewMdlCache(drsi);
        } else {
            // 数据规则
            Map<String, DataRuleInfo> entDataRuleInfoMap = this.getDataRuleInfoFromData();
            // 将已设置数据规则的实体写入缓存
            Set<String> hasSetDataRuleEntKeys = this.getHasSetDataRuleEntKeys();
            if (!CollectionUtils.isEmpty(hasSetDataRuleEntKeys)) {
                for (String entityKey : hasSetDataRuleEntKeys) {
                    DataRuleInfo dataRuleInfoFromData = null;
                    if (null != entDataRuleInfoMap) {
                        dataRuleInfoFromData = entDataRuleInfoMap.get(entityKey);
                    }
                    this.setDataRuleInfoToCache(entityKey, dataRuleInfoFromData, false);
                }
            }
        }
    }

    private Map<String, List<Map<String, String>>> initialFieldPermInfoFromData(Map<String, List<Map<String, String>>> fieldPermInfoMap, Set<String> entityNumSet, Set<String> appIdSet) {
        // Loads field rules for the given entities and apps in one query and groups them by each
        // row's own entity key. Returns null when there is neither a role nor a copy source.
        if (fieldPermInfoMap == null) {
            fieldPermInfoMap = new HashMap();
        }

        String roleId = (String)this.getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId)) {
            String copyRoleId = (String)this.getView().getFormShowParameter().getCustomParam("copy_role_id");
            if (!StringUtils.isNotEmpty(copyRoleId)) {
                return null;
            }

            roleId = copyRoleId;
        }

        // Field names are resolved once per entity number.
        Map<String, List> entityFiledInfoMqp = new HashMap(entityNumSet.size());
        Iterator entityNumIter = entityNumSet.iterator();

        while (entityNumIter.hasNext()) {
            String entityNum = (String) entityNumIter.next();
            if (StringUtils.isEmpty(entityNum)) {
                continue;
            }

            List<Map<String, String>> fieldInfoList = getFieldInfoList(entityNum);
            entityFiledInfoMqp.put(entityNum, fieldInfoList);
        }

        String selFields = new StringBuilder("fieldperm.fieldrule.entitytype").append(',').append("fieldperm.fieldrule.fieldname").append(',').append("fieldperm.fieldrule.rowcondition").toString();
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm",
                selFields,
                new QFilter[]{
                        new QFilter("role", "=", roleId),
                        new QFilter("fieldperm.fieldrule.entitytype", "in", entityNumSet),
                        new QFilter("fieldperm.fieldrule.bizapp", "in", appIdSet)
        });

        if (arrDObj != null && arrDObj.length > 0) {
            DynamicObject dObj = arrDObj[0];
            DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");
            if (doc != null) {
                Iterator docIter = doc.iterator();
                while (docIter.hasNext()) {
                    DynamicObject fieldRow = (DynamicObject) docIter.next();
                    String tempEntityNum = fieldRow.getString("entitytype.id");
                    String tempAppId = fieldRow.getString("bizapp.id");
                    String tempEntityKey = tempEntityNum + '@' + tempAppId;

                    // A fresh list is started for a key with no list or an empty one.
                    List<Map<String, String>> fieldPermList = (List) fieldPermInfoMap.get(tempEntityKey);
                    if (CollectionUtils.isEmpty(fieldPermList)) {
                        fieldPermList = new ArrayList();
                        fieldPermInfoMap.put(tempEntityKey, fieldPermList);
                    }

                    // 根据字段编码查找出字段的名称
                    List<Map<String, String>> fieldInfoList = null == entityFiledInfoMqp.get(tempEntityNum) ? new ArrayList(0) : (List<Map<String, String>>) entityFiledInfoMqp.get(tempEntityNum);
                    String fieldNum = fieldRow.getString("fieldname");
                    String fieldName = findFieldName(fieldInfoList, fieldNum);

                    String rowCondition = fieldRow.getString("rowcondition");
                    String notAllowQuery = "10".equals(rowCondition) ? "true" : "false";
                    String notAllowEdit = "20".equals(rowCondition) ? "true" : "false";
                    Map<String, String> fieldInfoMap = new HashMap();
                    fieldInfoMap.put("fieldperm_fieldnum", fieldNum);
                    fieldInfoMap.put("fieldperm_fieldname", fieldName);
                    fieldInfoMap.put("fieldperm_rowcondition", rowCondition);
                    fieldInfoMap.put("fieldperm_not_allow_query", notAllowQuery);
                    fieldInfoMap.put("fieldperm_not_allow_edit", notAllowEdit);
                    fieldPermList.add(fieldInfoMap);
                }
            }
        }

        return fieldPermInfoMap;
    }

    protected void delFieldPermListBySelField(List<String> forDelFields) {
        // Reads the whole field permission cache, removes the given fields for the focused entity
        // and writes it back.
        Map<String, List<Map<String, String>>> fieldPermCache = getFieldPermInfoFromCache();
        delFieldPermListByEntityCache(forDelFields, null,"tree_fieldperm", fieldPermCache);
        setFieldPermInfoToCache(fieldPermCache);
    }
	
	private void refreshDataRuleList() {
		// Shows the focused entity's data rules in the two grids, hiding the rule tab when no
		// entity is focused. The grids are cleared first, so an entity without rules shows empty
		// grids.
		String []entityInfo = getFocusEntityInfo("tree_datarule");
		if(entityInfo == null || entityInfo.length == 0) {
			
			getView().setVisible(Boolean.FALSE, new String[] { "tab_datarule" });
			
			return;
		}else {
			getView().setVisible(true, new String[] { "tab_datarule" });
		}
		
		String appId = entityInfo[0];
		String entityNum = entityInfo[1];
		String entityKey = entityNum + "@" + appId;
		
		//清空分录，为接下来的分录绑定数据做准备
		this.clearAllEntryRow("entryentity_datarule");
		this.clearAllEntryRow("entryentity_bddatarule");
		StringBuilder hasLoadedFlag = new StringBuilder();
		// The new model reads only the cache, which loads from the database on first use.
		if(hasEnableRoleDataRuleNewModel) {
			//先从缓存里面查
			EntDataRuleInfo entDataRuleInfoFromCache =  getEntDataRuleInfoFromCache(entityKey);
			if(entDataRuleInfoFromCache == null) {
				return ;
			}else {
				fillEntDataRuleListByInfo(entDataRuleInfoFromCache);
			}
		}else {

			//先从缓存里面查
			DataRuleInfo dataRuleInfoFromCache =  getDataRuleInfoFromCache(entityKey, hasLoadedFlag);
			// An entity already known to be empty is not read again.
			if(hasLoadedFlag.toString().equals("flag_EmptyData")) {
				//直接返回
				return ;
			}
			
			//如果缓存里面获取不到，再从数据库查
			if(dataRuleInfoFromCache == null) {
				//从基础数据里面查
				Map<String, DataRuleInfo> entDataRuleInfoMap =  getDataRuleInfoFromData();
				DataRuleInfo dataRuleInfoFromData = null;
				if(entDataRuleInfoMap != null) {
					dataRuleInfoFromData = entDataRuleInfoMap.get(entityKey);
				}
				// No stored rule stores the empty marker, so later clicks skip the database.
				if(dataRuleInfoFromData == null) {
					setDataRuleInfoToCache(entityKey,null,true);
					return ;
				}else {

					setDataRuleInfoToCache(entityKey,dataRuleInfoFromData,false);
					dataRuleInfoFromCache = dataRuleInfoFromData;
				}
			}
			
			fillDataRuleListByInfo(dataRuleInfoFromCache);
		}
	}
	
	@Deprecated
	private void fillDataRuleListByInfo(DataRuleInfo entDataRuleInfo) {
		// Old-model fill: one row per permission item rule with an id, and one per base data rule.
		// A base data property name is a field of the entity or "sub.field" in a joined entity of
		// a query entity; e.g. "bd.name" looks up "name" among the fields of "bd".
		getModel().beginInit();
		
		List<DataRuleInfo.PermItemsDataRule> permItemsDataRule = entDataRuleInfo.getPermItemsDataRule();
		
		if(!CollectionUtils.isEmpty(permItemsDataRule)) {
			for(DataRuleInfo.PermItemsDataRule pidr : permItemsDataRule) {
				String permItemId = pidr.getPermItemId();
				if(StringUtils.isEmpty(permItemId)) {
					continue;
				}
				DataRuleInfo dri = pidr.getDataRule();
				if(dri == null) {
					continue;
				}
				Long dataRuleId = dri.getId();
				if(dataRuleId == null) {
					continue;
				}
				int newIndex = getModel().createNewEntryRow("entryentity_datarule");
				getModel().setValue("permitem", permItemId, newIndex);
				getModel().setValue("datarule", dataRuleId, newIndex);
			}
		}
		
		List<DataRuleInfo.BdPropsDataRule> bdPropsDataRule =  entDataRuleInfo.getBdPropsDataRule();
		if(!CollectionUtils.isEmpty(bdPropsDataRule)) {
			String entityNum = entDataRuleInfo.getEntityNum();
			MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
			Map<String, IDataEntityProperty> allFields = met.getAllFields();
			Map<String,Map<String, IDataEntityProperty>> subEntFieldsInfo = new HashMap<String,Map<String, IDataEntityProperty>>();
			if(met instanceof QueryEntityType) {
				QueryEntityType qet = (QueryEntityType)met;

				List<MainEntityType> subEntTypeList = qet.getAllJoinEntityType();
				for(MainEntityType subMet:subEntTypeList) {
					String subEntNum = subMet.getName();
					Map<String, IDataEntityProperty> allSubEntFields = subMet.getAllFields();
					subEntFieldsInfo.put(subEntNum, allSubEntFields);
					
				}
			}
			
			for(DataRuleInfo.BdPropsDataRule bpdr : bdPropsDataRule) {
				String propEntNum = bpdr.getPropEntNum();
				if(StringUtils.isEmpty(propEntNum)) {
					continue;
				}
				String propKey = bpdr.getPropKey();
				if(StringUtils.isEmpty(propKey)) {
					continue;
				}
				DataRuleInfo dri = bpdr.getDataRule();
				if(dri == null) {
					continue;
				}
				Long dataRuleId = dri.getId();
				
				int newIndex = getModel().createNewEntryRow("entryentity_bddatarule");
				getModel().setValue("bdpropkey", propKey, newIndex);
				String bdPropName = "";
				// A property key that is a direct field of the entity gives its display name at
				// once.
				IDataEntityProperty idep = allFields.get(propKey);
				if(idep != null) {
					bdPropName = idep.getDisplayName().getLocaleValue();
				}else {
					String[] propKeys = propKey.split("\\.");
					if(propKeys == null || propKeys.length < 2) {
						continue;
					}
					Map<String, IDataEntityProperty> subEntFieldInfo = subEntFieldsInfo.get(propKeys[0]);
					if(subEntFieldInfo == null) {
						continue;
					}
					IDataEntityProperty subFieldIdep = subEntFieldInfo.get(propKeys[1]);
					if(subFieldIdep == null) {
						continue;
					}
					bdPropName = subFieldIdep.getDisplayName().getLocaleValue();
				}
				getModel().setValue("bdpropname", bdPropName, newIndex);
				getModel().setValue("bdentity", propEntNum, newIndex);
				getModel().setValue("bddatarule", dataRuleId, newIndex);
				
			}
		}
		
		getModel().endInit();
		getView().updateView("entryentity_datarule");
		getView().updateView("entryentity_bddatarule");
	}
	
	private void fillEntDataRuleListByInfo(EntDataRuleInfo entDataRuleInfo) {
		// New-model fill, as in fillDataRuleListByInfo, except that rules marked DEL or with id 0
		// are not shown.
		getModel().beginInit();
		
		List<EntDataRuleInfo.PermItemsDataRule> permItemsDataRule = entDataRuleInfo.getPermItemsDataRule();
		
		if(!CollectionUtils.isEmpty(permItemsDataRule)) {
			for(EntDataRuleInfo.PermItemsDataRule pidr : permItemsDataRule) {
				if(EnumsDataChangeType.DEL.equals(pidr.getDataChangeType())) {
					continue;
				}
				String permItemId = pidr.getPermItemId();
				if(StringUtils.isEmpty(permItemId)) {
					continue;
				}
				DataRuleInfo dri = pidr.getDataRule();
				if(dri == null) {
					continue;
				}
				Long dataRuleId = dri.getId();
				if(dataRuleId == null || dataRuleId == 0l) {
					continue;
				}
				int newIndex = getModel().createNewEntryRow("entryentity_datarule");
				getModel().setValue("permitem", permItemId, newIndex);
				getModel().setValue("datarule", dataRuleId, newIndex);
			}
		}
		
		List<EntDataRuleInfo.BdPropsDataRule> bdPropsDataRule =  entDataRuleInfo.getBdPropsDataRule();
		if(!CollectionUtils.isEmpty(bdPropsDataRule)) {
			String entityNum = entDataRuleInfo.getEntityNum();
			MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
			Map<String, IDataEntityProperty> allFields = met.getAllFields();
			Map<String,Map<String, IDataEntityProperty>> subEntFieldsInfo = new HashMap<String,Map<String, IDataEntityProperty>>();
			if(met instanceof QueryEntityType) {
				QueryEntityType qet = (QueryEntityType)met;

				List<MainEntityType> subEntTypeList = qet.getAllJoinEntityType();
				for(MainEntityType subMet:subEntTypeList) {
					String subEntNum = subMet.getName();
					Map<String, IDataEntityProperty> allSubEntFields = subMet.getAllFields();
					subEntFieldsInfo.put(subEntNum, allSubEntFields);
					
				}
			}
			
			for(EntDataRuleInfo.BdPropsDataRule bpdr : bdPropsDataRule) {
				String propEntNum = bpdr.getPropEntNum();
				if(StringUtils.isEmpty(propEntNum)) {
					continue;
				}
				String propKey = bpdr.getPropKey();
				if(StringUtils.isEmpty(propKey)) {
					continue;
				}
				DataRuleInfo dri = bpdr.getDataRule();
				if(dri == null) {
					continue;
				}
				Long dataRuleId = dri.getId();
				if(dataRuleId == null || dataRuleId == 0l) {
					continue;
				}
				
				int newIndex = getModel().createNewEntryRow("entryentity_bddatarule");
				getModel().setValue("bdpropkey", propKey, newIndex);
				String bdPropName = "";
				IDataEntityProperty idep = allFields.get(propKey);
				if(idep != null) {
					bdPropName = idep.getDisplayName().getLocaleValue();
				}else {
					String[] propKeys = propKey.split("\\.");
					if(propKeys == null || propKeys.length < 2) {
						continue;
					}
					Map<String, IDataEntityProperty> subEntFieldInfo = subEntFieldsInfo.get(propKeys[0]);
					if(subEntFieldInfo == null) {
						continue;
					}
					IDataEntityProperty subFieldIdep = subEntFieldInfo.get(propKeys[1]);
					if(subFieldIdep == null) {
						continue;
					}
					bdPropName = subFieldIdep.getDisplayName().getLocaleValue();
				}
				getModel().setValue("bdpropname", bdPropName, newIndex);
				getModel().setValue("bdentity", propEntNum, newIndex);
				getModel().setValue("bddatarule", dataRuleId, newIndex);
				
			}
		}
		
		getModel().endInit();
		getView().updateView("entryentity_datarule");
		getView().updateView("entryentity_bddatarule");
	}
	
	@Deprecated
	private void setDataRuleInfoToCache(String entityKey,DataRuleInfo dataRuleInfo,boolean emptyDataFlag) {
		// Writes one entity's old-model rule, or the empty marker, into "dataRuleCache" and
		// updates the set of entities with rules: the marker or a rule with no items unmarks the
		// entity, and any item marks it.
		String allDataRuleJsonStr = this.permPageCacheUtil.get("dataRuleCache");
		Set<String> hasSetDataRuleEntKeys = getHasSetDataRuleEntKeys();
		Map<String,String> dataRuleMap = null;
		
		if(StringUtils.isNotEmpty(allDataRuleJsonStr)) {
			dataRuleMap = SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
		}
		if(dataRuleMap == null) {
			dataRuleMap = new HashMap<String,String>();
		}
		if(emptyDataFlag) {
			dataRuleMap.put(entityKey, "flag_EmptyData");
			hasSetDataRuleEntKeys.remove(entityKey);
		}else {
			String jsonStr = DataRuleInfoSerializeUtil.toJsonStr(dataRuleInfo);
			if(dataRuleInfo == null || (CollectionUtils.isEmpty(dataRuleInfo.getBdPropsDataRule()) && CollectionUtils.isEmpty(dataRuleInfo.getPermItemsDataRule()))) {
				hasSetDataRuleEntKeys.remove(entityKey);
			}else {
				hasSetDataRuleEntKeys.add(entityKey);
			}
			dataRuleMap.put(entityKey, jsonStr);
		}
		
		this.permPageCacheUtil.put("dataRuleCache", SerializationUtils.toJsonString(dataRuleMap));
		setHasSetEntKeysInfoToCache(hasSetDataRuleEntKeys);
	}
	
	private void setHasSetEntKeysInfoToCache(Set<String> hasSetDataRuleEntKeys) {
		this.permPageCacheUtil.put("pageCache_DataRule_hasSetEntKeys",SerializationUtils.toJsonString(hasSetDataRuleEntKeys));
	}
	
	@Deprecated
	private Map<String,DataRuleInfo> getDataRuleInfoFromData() {
		// Reads the stored rules of the role or copy source and maps each entry to
		// "entityNum@appId"; null when there is no role or no rules.
		String roleId = (String) getModel().getDataEntity().getPkValue();
		if(StringUtils.isEmpty(roleId)) {
			String copyRoleId = (String) getView().getFormShowParameter().getCustomParam("copy_role_id");
			if(StringUtils.isNotEmpty(copyRoleId)) {
				roleId = copyRoleId;
			}
		}
		if(StringUtils.isEmpty(roleId)) {
			return null;
		}
		
		//查询通用角色
		List<String> queryRoleIds = new ArrayList<>();
		queryRoleIds.add(roleId);
		DataRulesInfo roleDatatRules = null;
		Map<String, DataRulesInfo> queryCommonRoleDataRules = DataRuleCache.queryCommonRoleDataRules(queryRoleIds, true);
		if(queryCommonRoleDataRules != null) {
			roleDatatRules = queryCommonRoleDataRules.get(roleId);
		}else {
			return null;
		}
		if(roleDatatRules == null) {
			return null;
		}
		
		//转为map
		Map<String,DataRuleInfo> entityDataRuleInfoMap = new HashMap<String,DataRuleInfo>(8);
		if(roleDatatRules != null) {
			List<DataRulesInfo.DataRulesEntryInfo> entryInfos = roleDatatRules.getEntryInfos();
			
			for(DataRulesInfo.DataRulesEntryInfo drei : entryInfos) {
				if(drei == null) {
					continue;
				}
				String appId = drei.getAppId();
				String entityNum = drei.getEntityNum();
				String entityKey = entityNum + "@" + appId;
				
				DataRuleInfo dataRule = drei.getDataRule();
				entityDataRuleInfoMap.put(entityKey, dataRule);
			}
		}
		return entityDataRuleInfoMap;
	}
	
	private DataRulesInfo getDataRulesInfoFromData() {
		// Never returns null: an empty DataRulesInfo stands for no role or no rules. For a copy
		// the loaded info is marked ADD, so save adds every rule to the new role.
		DataRulesInfo result = new DataRulesInfo();
		
		String roleId = (String) getModel().getDataEntity().getPkValue();
		boolean isCopyRole = false;
		if(StringUtils.isEmpty(roleId)) {
			String copyRoleId = (String) getView().getFormShowParameter().getCustomParam("copy_role_id");
			if(StringUtils.isNotEmpty(copyRoleId)) {
				roleId = copyRoleId;
				isCopyRole = true;
			}
		}
		if(StringUtils.isEmpty(roleId)) {
			return result;
		}
		List<String> queryRoleIds = new ArrayList<>();
		queryRoleIds.add(roleId);
		DataRulesInfo roleDatatRules = null;
		Map<String, DataRulesInfo> queryCommonRoleDataRules = DataRuleCache.queryCommonRoleDataRules(queryRoleIds, true);
		if(queryCommonRoleDataRules != null && !queryCommonRoleDataRules.isEmpty()) {
			roleDatatRules = queryCommonRoleDataRules.get(roleId);
			if(roleDatatRules != null) {
				if(isCopyRole) {
					roleDatatRules.setDataChangeType(EnumsDataChangeType.ADD);
				}
				result = roleDatatRules;
			}
		}
		
		return result;
	}
	
	
	private void showDataRuleBdFieldF7() {
		// Opens the field chooser for base data rules of the focused entity, preselecting fields
		// already in the grid; its result comes back under "CallBackId_bdPropKey".
		String []entityInfo = getFocusEntityInfo("tree_datarule");
		if(entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
			this.getView().showErrorNotification(getMessage1());
			return;
		}
		String entityNum = entityInfo[1];
		
		ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
		Set<String> idSet = new HashSet<>();
		int listRowCount = this.getModel().getEntryRowCount("entryentity_bddatarule");
		String id=null;
		String name=null;
		StringBuilder key=new StringBuilder();
		for (int index = 0; index < listRowCount; index++) {
			id = (String) this.getModel().getValue("bdpropkey",index);
			name = (String) this.getModel().getValue("bdpropname",index);
			// The composite key is bdpropkey||bdpropname, followed by ||entity number when the row
			// has an entity. For example "f1", "Name" and "e2" give "f1||Name||e2". It serves as
			// the row key, the row number, the already-selected set and the "not in" filter value.
			key.append(id).append("||").append(name);
			DynamicObject value = (DynamicObject) this.getModel().getValue("bdentity", index);
			if (value != null) {
				String propEntity = value.getString("number");
				key.append("||").append(propEntity);
			}
			id=key.toString();
		    ListSelectedRow listSelectedRow = new ListSelectedRow(key.toString(), Boolean.FALSE);
		    listSelectedRow.setName(name);
		    listSelectedRow.setNumber(id);
		    listSelectedRowCollection.add(listSelectedRow);
			if(StringUtils.isNotEmpty(id)) {
				idSet.add(id);
			}
			key.setLength(0);
		}
		
		// A multi-select list of the field chooser form, opened modally.
		ListShowParameter fsp =  ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0, true);
		
		fsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("param_ifShowBaseDataProp", "true");
		fsp.setCustomParam("paramEntityName", entityNum);
		fsp.setCustomParam("paramAllReadySelectedPropertyNameSet",idSet);
		fsp.setListSelectedRowCollection(listSelectedRowCollection);

		fsp.setCustomParam("BillTypePropShow", "1");

		if(!CollectionUtils.isEmpty(idSet)) {
			// Fields already in the grid are also filtered out by "fieldid not in".
			fsp.getListFilterParameter().getQFilters().add(new QFilter("fieldid","not in",idSet));	
		}
		
		fsp.setShowTitle(true);
		fsp.setHasRight(true);
		this.getView().showForm(fsp);
	}
	
	/**
	 * 添加管理员组
	 */
	private void showAdminGrpHelpForm() {
		//先准备好不能用的管理员组id
		int listRowCount = this.getModel().getEntryRowCount("entry_assign_admingrp");
		// Excluded from the admin group list: groups already in the grid, top groups (parent 0,
		// level 1) and the creator group.
		List<Long> pkIds = new ArrayList<Long>();
		for(int i=0;i<listRowCount;i++) {
			DynamicObject adminGrp = (DynamicObject)this.getModel().getValue("admingrp", i);
			if(adminGrp != null) {
				pkIds.add((Long)adminGrp.getPkValue());
			}
		}
		//全局的、根结点下所有的总节点
		Map<Object, DynamicObject> adminGroupIdMap = BusinessDataServiceHelper.loadFromCache("perm_admingroup", "id", new QFilter[]{new QFilter("parent","=",0),new QFilter("level","=",1)});
		if(adminGroupIdMap != null && !adminGroupIdMap.isEmpty()) {
			pkIds.addAll(adminGroupIdMap.keySet().stream().map(k -> (Long)k).collect(Collectors.toSet()));
		}
		
		//创建者管理员组不加入
		Long createAdminGrpId = (Long)this.getModel().getValue("createadmingrp_id");
		if(createAdminGrpId != null && !createAdminGrpId.equals(0L)) {
			pkIds.add(createAdminGrpId);
		}
		ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_admingroup", true, 0, true);
		lsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_newEntry_AdminGrp"));
		lsp.getOpenStyle().setShowType(ShowType.Modal);
		// The list shows every admin group not excluded above.
		QFilter notInFilter = new QFilter("id","not in",pkIds);
		lsp.setListFilterParameter(new ListFilterParameter(Arrays.asList(notInFilter.toArray()), null));
		lsp.setHasRight(true);
		this.getView().showForm(lsp);
	}
	
    private String getDataRuleTreeFocusNode() {
    	// Uses the data rule tree's focus, or the cached node id when the tree reports none.
    	String nodeId = ((TreeView)getControl("tree_datarule")).getTreeState().getFocusNodeId();
      	if (StringUtils.isEmpty(nodeId)) {
      		nodeId = this.permPageCacheUtil.get("datarule_focusentitynodeid");
      	}   	
    	return nodeId;
    }
    

    @Override
    protected String[] getFocusEntityInfo(String cacheKey) {
      // The key may carry a suffix after '$', e.g. "tree_fieldperm$x" names the tree
      // "tree_fieldperm". Returns {appId, entityNum} for an entity node and null otherwise; for
      // any tree with no focus, the cached data rule node is used.
      String treeKey = null;

      if (cacheKey.indexOf('$') != -1)
        treeKey = cacheKey.substring(0, cacheKey.indexOf('$'));
      else {
        treeKey = cacheKey;
      }
      if (StringUtils.isEmpty(treeKey)) {
        return null;
      }

      TreeView tv = (TreeView)getControl(treeKey);
      if (null == tv)
      {
        return null;
      }

      String nodeId = tv.getTreeState().getFocusNodeId();
      if (StringUtils.isEmpty(nodeId)) {
      	nodeId = this.permPageCacheUtil.get("datarule_focusentitynodeid");
      }
      if ((StringUtils.isNotEmpty(nodeId)) && (nodeId.contains("#entity"))) {
        String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
        String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
        
        return new String[]{appId, entityNum};
      }
      return null;
    }
    
    
    private String getEntityNumFromEntityKey(String entityKey) {
    	// Text before the first '@': "demo@a1" gives "demo"; an empty key gives "".
    	if(StringUtils.isEmpty(entityKey)) {
    		return "";
    	}
    	return entityKey.substring(0, entityKey.indexOf('@'));
    }
    
    private String getAppIdFromEntityKey(String entityKey) {
    	// Text after the first '@': "demo@a1" gives "a1"; an empty key gives "".
    	if(StringUtils.isEmpty(entityKey)) {
    		return "";
    	}
    	return entityKey.substring(entityKey.indexOf('@') + 1);
    }}
