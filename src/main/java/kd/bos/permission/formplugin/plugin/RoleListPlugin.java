/*
 * Backs the common-role list page. On export it rebuilds each role row's function-permission and
 * admin-group entries. It relabels and hides toolbar buttons by deployment mode and dimension, and
 * it routes bill opening to an optional custom edit form in edit or view status. It opens
 * assignment forms for one selected role behind a mutex lock. beforeDoOperation validates the
 * selection, or switches to an already open tab and cancels; otherwise afterDoOperation dispatches
 * to showRoleRelatedForm. Shared state is kept in the page cache: opened child tab ids, which
 * beforeClosed checks, and clicked row keys. A per-page CacheMrg map holds the locks, and
 * pageRelease releases them.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Registers itself as tree node listener in initialize, where ctrlTypeName is also computed;
 * beforeItemClick, beforeShowBill, beforeClosed and afterDoOperation read that field, so they rely
 * on initialize having run first.
 */
public class RoleListPlugin extends AbstractListPlugin implements RowClickEventListener, TreeNodeClickListener {
    /**
     * Default form ids opened from afterDoOperation; the org-to-user and user-to-org forms can be
     * replaced through the custom params formShowParm_RoleAssignFormName_left and
     * formShowParm_RoleAssignFormName_right of the list.
     */
    public static final String FORM_ROLE_ORG2USER = "perm_roleorguser";
    public static final String FORM_ROLE_DIM2USER = "perm_roleassignuser_multi";
    public static final String FORM_ROLE_DIM2USRGRP = "perm_roleassignusrgrp_mul";

    public static final String FORM_ROLE_USER2ORG = "perm_roleuserorg";

    public static final String FORM_ROLE_ORG2USRGRP = "perm_roleorgusrgrp";

    public static final String FORM_ROLE_BATCHASSIGNPERM = "perm_rolebatchassignperm";

    public static final String FORM_ROLE_EDIT = "perm_role_edit";

    /**
     * Custom-param key naming a replacement role edit form; when set, both the new button and bill
     * opening use that form instead of the default.
     */
    public static final String FSP_ROLE_EDIT_FORMNUM = "formShowParm_RoleEditFormNum";

    /**
     * Custom-param key under which the focused role-group tree node id is passed to the edit form.
     */
    public static final String CUSTOMPARAM_SELROLEGROUP = "selRoleGroup";

    public static final String TREEVIEW_ROLEGROUP = "treeview";

    public static final String BILLLIST = "billlistap";

    public static final String BARITEM_NEW = "tblnew";

    public static final String BARITEM_IMPROLEFUNPERM = "improlefunperm";

    public static final String BARITEM_ORG2USER = "bar_org_user";

    public static final String BAR_ASSIGN_USER = "bar_assign_user";

    public static final String BAR_ASSIGN_USRGRP = "bar_assign_usrgrp";

    public static final String BARITEM_ORG2USRGRP = "bar_org_usrgrp";

    public static final String BARITEM_USER2ORG = "bar_user_org";

    /**
     * Action id of the close callback set by beforeItemClick; closedCallBack refreshes the list
     * only for this id.
     */
    public static final String CLSCALLBCK_CLOSEEDITFORM = "closeEditForm";

    /**
     * Page-cache key holding the primary keys of the last clicked rows joined by commas, written
     * by listRowClick and read by showRoleRelatedForm; a comma in the value means more than one
     * row was clicked.
     */
    public static final String PGCACHE_SELROW_INDEX = "pgCacheKey_selRowIndex";

    public static final String FIELD_ISSYS = "issystem";

    /**
     * 修改角色权限
     */
    public static final String ALTER_ROLE_PERM = "tb_altroleperm";

    public static final String FORM_ALTPERM_TEMPLATE = "altperm_template";

    private static final Log logger = LogFactory.getLog(RoleListPlugin.class);

    /**
     * Resource system type passed to every loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /**
     * Operation keys of the assignment buttons; each maps to its own child page-id suffix, built
     * the same way in beforeDoOperation and showRoleRelatedForm.
     */
    private static final String OPER_KEY_DONOTHING_ROLEASSIGNORGUSER = "donothing_roleassignorguser";
    private static final String OPER_KEY_DONOTHING_ROLEASSIGNUSER = "donothing_roleassignuser";
    private static final String OPER_KEY_DONOTHING_ROLEASSIGNUSERLIST = "donothing_roleassignuserlist";
    private static final String OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP = "donothing_roleassignusrgrp";
    private static final String OPER_KEY_DONOTHING_ROLEASSIGNUSRGRPLIST = "donothing_roleassignusrgrplist";
    private static final String OPER_KEY_DONOTHING_ROLEASSIGNUSERORG = "donothing_roleassignuserorg";
    private static final String OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP = "donothing_roleassignorgusrgrp";
    private static final String OPER_KEY_DONOTHING_BATCHASSIGNPERM = "donothing_batchassignperm";

    /**
     * Display name of the current dimension, defaulting to the localized organization label; it
     * fills the placeholders of the close prompt and is passed to child forms as
     * FormShowParam_CtrlType_Name.
     */
    protected String ctrlTypeName = null;

    /**
     * Prefix of the CacheMrg key; joined with the page id so each list page keeps its own map of
     * held locks.
     */
    private static final String ROLE_MUTEXT_TYPE = "ROLE_MUTEXT_TYPE";

    /**
     * Runs after export rows are queried: replaces each row's roletype ids with type names and
     * refills its two entry collections from permission data. All lookups are loaded in bulk
     * before the per-row loop, so each table is read once per export.
     */
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] datas = e.getQueryValues();
        if (null == datas || Objects.equals(0, datas.length)) {
            return;
        }
        // Role ids come from the exported rows; repeated ids collapse in the set, and the same ids
        // key both helper maps below.
        Set<String> roleIdSet = Arrays.stream(datas).map(x -> x.getString("id"))
                .collect(Collectors.toSet());
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return;
        }
        Map<String, Set<ComRoleFuncPerm>> rolePermSetMap = PermRoleHelper.getRolePermSetMap(roleIdSet,
                "id");
        // Distinct app, entity and permission-item ids across all roles are gathered so each
        // reference table is loaded with a single "in" filter.
        Set<String> appIdSet = new HashSet<>(8);
        Set<String> entNumSet = new HashSet<>(8);
        Set<String> permItemIdSet = new HashSet<>(8);
        for (Map.Entry<String, Set<ComRoleFuncPerm>> rolePermSet : rolePermSetMap.entrySet()) {
            Set<ComRoleFuncPerm> value = rolePermSet.getValue();
            if (null == value || value.isEmpty()) {
                continue;
            }
            for (ComRoleFuncPerm funcPerm : value) {
                appIdSet.add(funcPerm.getAppId());
                entNumSet.add(funcPerm.getEntityNumber());
                permItemIdSet.add(funcPerm.getPermItemId());
            }
        }

        // Cloud records keyed by app id; an entry whose app has no cloud is dropped later when the
        // cloud column is exported.
        Map<String, DynamicObject> cloudDynMap =
                AppHelper.getCloudMap(new ArrayList<>(appIdSet));
        Map<Object, DynamicObject> appDynMap =
                BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "number,name",
                        new QFilter[] {new QFilter("id", "in", appIdSet)});

        Map<Object, DynamicObject> entDynMap =
                BusinessDataServiceHelper.loadFromCache("bos_entityobject", "number,name",
                        new QFilter[] {new QFilter("number", "in", entNumSet)});

        Map<Object, DynamicObject> permitemDynMap =
                BusinessDataServiceHelper.loadFromCache("perm_permitem", "number,name",
                        new QFilter[] {new QFilter("id", "in", permItemIdSet)});

        // Admin group ids are collected only when non-empty, so the bulk load below never receives
        // an empty id.
        Set<String> adminGroupIdSet = new HashSet<>(8);
        Map<String, Set<ComRoleAdminGrp>> admGrpSetMap =
                PermRoleHelper.getAdmGrpSetMap(roleIdSet, "id");
        for (Map.Entry<String, Set<ComRoleAdminGrp>> admGrpSet : admGrpSetMap.entrySet()) {
            Set<ComRoleAdminGrp> value = admGrpSet.getValue();
            if (null == value || value.isEmpty()) {
                continue;
            }
            for (ComRoleAdminGrp one : value) {
                if (StringUtils.isNotEmpty(one.getAdminGroupId())) {
                    adminGroupIdSet.add(one.getAdminGroupId());
                }
            }
        }
        // The admin group table is loaded by Long keys, so the string ids are converted here and
        // again at lookup time; a non-numeric id would throw NumberFormatException.
        Map<Object, DynamicObject> adminGrpDynMap =
                BusinessDataServiceHelper.loadFromCache(
                        adminGroupIdSet.stream().map(x -> Long.valueOf(x)).toArray(),
                        "perm_admingroup");
        for (DynamicObject data : datas) {
            String roleId = data.getString("id");
            if (StringUtils.isEmpty(roleId)) {
                continue;
            }

            // The stored value is a string of user type ids; PermCommonUtil turns it into readable
            // names for the exported file.
            String roletype = data.getString("roletype");
            String userTypeNameStr = PermCommonUtil.getUserTypeNameStrByIdStr(roletype);
            data.set("roletype", userTypeNameStr);

            Set<ComRoleFuncPerm> roleFuncPerms = rolePermSetMap.get(roleId);
            // The entry is rebuilt only when the role has permissions and the export layout
            // contains the entry; otherwise the queried entry is left as it was.
            if (null != roleFuncPerms && !CollectionUtils.isEmpty(roleFuncPerms)
                    && data.containsProperty("import_entry_funcperm")) {
                DynamicObjectCollection import_entry_funcperm =
                        data.getDynamicObjectCollection("import_entry_funcperm");
                DynamicObjectType dt = import_entry_funcperm.getDynamicObjectType();
                // Cleared before refilling so rows already present in the queried entry are not
                // exported twice.
                import_entry_funcperm.clear();
                // Sorted by app, then entity, then permission item so export order is stable; for
                // example (A,x,2), (B,y,1), (A,x,1) becomes (A,x,1), (A,x,2), (B,y,1).
                List<ComRoleFuncPerm> roleFuncPermList = roleFuncPerms.stream()
                        .sorted(Comparator.comparing(ComRoleFuncPerm::getAppId)
                                .thenComparing(ComRoleFuncPerm::getEntityNumber)
                                .thenComparing(ComRoleFuncPerm::getPermItemId))
                        .collect(Collectors.toList());
                for (ComRoleFuncPerm comRoleFuncPerm : roleFuncPermList) {
                    DynamicObject dyn = new DynamicObject(dt);
                    // Each column is checked with containsProperty because the export layout may
                    // include only some of the entry's fields.
                    if (dyn.containsProperty("funcperm_entryid")) {
                        dyn.set("funcperm_entryid", comRoleFuncPerm.getEntryId());
                    }
                    String appId = comRoleFuncPerm.getAppId();
                    DynamicObject cloud = cloudDynMap.get(appId);
                    // When a reference column is exported but its record cannot be resolved, the
                    // whole entry row is skipped with continue; when the column is not exported,
                    // the lookup result does not matter.
                    if (dyn.containsProperty("import_cloud") && null != cloud) {
                        dyn.set("import_cloud", cloud.getDynamicObject("bizcloud"));
                    } else {
                        if (dyn.containsProperty("import_cloud") && null == cloud) {
                            continue;
                        }
                    }
                    DynamicObject app = appDynMap.get(appId);
                    if (dyn.containsProperty("import_app") && null != app) {
                        dyn.set("import_app", app);
                    } else {
                        if (dyn.containsProperty("import_app") && null == app) {
                            continue;
                        } 
                    }

                    DynamicObject ent = entDynMap.get(comRoleFuncPerm.getEntityNumber());
                    if (dyn.containsProperty("import_ent") && null != ent) {
                        dyn.set("import_ent", ent);
                    } else {
                        if (dyn.containsProperty("import_ent") && null == ent) {
                            continue;
                        }
                    }
                    DynamicObject permItem = permitemDynMap.get(comRoleFuncPerm.getPermItemId());
                    if (dyn.containsProperty("import_permitem") && null != permItem) {
                        dyn.set("import_permitem", permItem);
                    } else {
                        if (dyn.containsProperty("import_permitem") && null == permItem) {
                            continue;
                        }
                    }
                    // Reached only when every exported reference column of this entry was
                    // resolved.
                    import_entry_funcperm.add(dyn);
                }
            }

            Set<ComRoleAdminGrp> comRoleAdminGrpSet = admGrpSetMap.get(roleId);
            // Admin-group entries follow the same rule as above: rebuilt only when the role has
            // groups and the layout has the entry.
            if (null != comRoleAdminGrpSet && !CollectionUtils.isEmpty(comRoleAdminGrpSet)
                    && data.containsProperty("entry_assign_admingrp")) {
                DynamicObjectCollection entry_assign_admingrp =
                        data.getDynamicObjectCollection("entry_assign_admingrp");
                DynamicObjectType dt = entry_assign_admingrp.getDynamicObjectType();
                entry_assign_admingrp.clear();
                // Ordered by admin group number so the exported entry order is stable.
                List<ComRoleAdminGrp> comRoleAdminGrpList = comRoleAdminGrpSet.stream()
                        .sorted(Comparator.comparing(ComRoleAdminGrp::getAdminGroupNumber))
                        .collect(Collectors.toList());

                for (ComRoleAdminGrp comRoleAdminGrp : comRoleAdminGrpList) {
                    DynamicObject dyn = new DynamicObject(dt);
                    if (dyn.containsProperty("admgrp_entryid")) {
                        dyn.set("admgrp_entryid", comRoleAdminGrp.getEntryId());
                    }
                    String adminGroupId = comRoleAdminGrp.getAdminGroupId();
                    // Unlike the permission entries, an unresolved admin group does not drop the
                    // entry; the row is still added with the group field left empty.
                    if (StringUtils.isNotEmpty(adminGroupId)
                            && null != adminGrpDynMap.get(Long.valueOf(adminGroupId))) {
                        dyn.set("admingrp", adminGrpDynMap.get(Long.valueOf(adminGroupId)));
                    }
                    // The modifiable flag is copied whether or not the group record was found.
                    dyn.set("rolemodifiable", comRoleAdminGrp.isModifiable());
                    entry_assign_admingrp.add(dyn);
                }
            }
        }
    }

    /**
     * The import button is registered explicitly so itemClick receives its clicks.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("improlefunperm");
    }

    /**
     * Opens the generic import start dialog for role function permissions, passing the service app
     * and check-right app of this list so the import runs in the same app context.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getItemKey().equals(BARITEM_IMPROLEFUNPERM)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bos_importstart");
            IFormView view = this.getView();
            FormShowParameter formShowParameter = view.getFormShowParameter();
            showParameter.setCustomParam("ServiceAppId", formShowParameter.getServiceAppId());
            showParameter.setCustomParam("CheckRightAppId", formShowParameter.getCheckRightAppId());
            showParameter.setCustomParam("BillFormId", "perm_roleperm");
            showParameter.setCustomParam("ListName", ResManager.loadKDString("角色功能权限", "RoleListPlugin_0",
                    SYSTEM_TYPE, new Object[0]));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        }
    }


    /**
     * Before the page is rendered, replaces the name on each row's bizdomain object with the name
     * from AppHelper, so the list shows the current app name.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        if (null == pageData || pageData.isEmpty()) {
            return;
        }
        // bizdomain ids of all rows on the page are collected first so the name lookup is done
        // once for the page.
        Set<String> collect =
                (Set)pageData.stream().map(x -> x.getString("bizdomain_id")).collect(Collectors.toSet());
        Set<String> appIds = AppHelper.getAppId(Sets.newHashSet(collect));
        Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap(appIds);
        for (DynamicObject dd : pageData) {
            Object appObj = dd.get("bizdomain");
            if (null == appObj) {
                continue;
            }
            DynamicObject app = (DynamicObject)appObj;
            String preName = app.getString("name");
            // The name is looked up by the bizdomain object's id; when no name is found, or it
            // already matches, the row keeps its current name.
            String appName = appIdNameMap.get(app.getString("id"));
            if (StringUtils.isNotEmpty(appName)) {
                if (Objects.equals(preName, appName)) {
                    continue;
                }
                // The looked-up name is wrapped in a LocaleString and its value for the current
                // locale is written.
                app.set("name", new LocaleString(appName).getLocaleValue());
            }
        }
    }


    /**
     * 新增时
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // In single-org mode the assignment buttons get default captions and a fixed 85px width,
        // and the user-to-org button is hidden; in multi-org mode captions change only when the
        // caller supplied them.
        super.afterCreateNewData(e);
        boolean isSingleOrg = PermFormCommonUtil.isSingleOrg();
        String fsp_dim2user = (String)this.getView().getFormShowParameter()
                .getCustomParam("FormShowParam_itemName_dim2user");
        String fsp_user2dim = (String)this.getView().getFormShowParameter()
                .getCustomParam("FormShowParam_itemName_user2dim");
        String fsp_dim2usrgrp = (String)this.getView().getFormShowParameter()
                .getCustomParam("FormShowParam_itemName_dim2usrgrp");
        // Captions supplied by the caller through custom params take precedence; localized
        // defaults are used only when they are empty.
        if (isSingleOrg) {
            if (StringUtils.isEmpty(fsp_dim2user)) {
                fsp_dim2user =
                        ResManager.loadKDString("分配用户", "RoleListPlugin_1", SYSTEM_TYPE, new Object[0]);
            }
            if (StringUtils.isEmpty(fsp_dim2usrgrp)) {
                fsp_dim2usrgrp = ResManager.loadKDString("分配用户组", "RoleListPlugin_2",
                        SYSTEM_TYPE, new Object[0]);
            }
            Map<String, Object> captionInfo1 = new HashMap<>();
            captionInfo1.put("text", new LocaleString(fsp_dim2user));
            captionInfo1.put("w", new LocaleString("85px"));
            this.getView().updateControlMetadata("bar_org_user", captionInfo1);

            captionInfo1 = new HashMap<>();
            captionInfo1.put("text", new LocaleString(fsp_dim2usrgrp));
            captionInfo1.put("w", new LocaleString("85px"));
            this.getView().updateControlMetadata("bar_org_usrgrp", captionInfo1);

            // The button group and toolbar are refreshed so the changed captions and widths reach
            // the client.
            this.getView().updateView("bar_org_usrgrp");
            this.getView().updateView("toolbarap");

            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_user_org"});
        } else {
            if (StringUtils.isNotEmpty(fsp_dim2user)) {
                Map<String, Object> captionInfo1 = new HashMap<>();
                captionInfo1.put("text", new LocaleString(fsp_dim2user));
                this.getView().updateControlMetadata("bar_org_user", captionInfo1);
            }
            if (StringUtils.isNotEmpty(fsp_user2dim)) {
                Map<String, Object> captionInfo2 = new HashMap<>();
                captionInfo2.put("text", new LocaleString(fsp_user2dim));
                this.getView().updateControlMetadata("bar_user_org", captionInfo2);
            }
            if (StringUtils.isNotEmpty(fsp_dim2usrgrp)) {
                Map<String, Object> captionInfo3 = new HashMap<>();
                captionInfo3.put("text", new LocaleString(fsp_dim2usrgrp));
                this.getView().updateControlMetadata("bar_org_usrgrp", captionInfo3);
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter fsp = e.getFormShowParameter();
        String showFormSpecial =
                (String)fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }
        String unableShowInfo = (String)fsp.getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }
        // The show parameter is cast to ListShowParameter, so this plugin assumes it is opened as
        // a list.
        ListShowParameter lsp = (ListShowParameter)fsp;
        if (!lsp.isLookUp()) {
            PermCommonUtil.showMesIfUserIsNotAdmin(e);
        }
    }

    /**
     * 对已有组件进行再处理
     */
    @Override
    public void initialize() {
        // Hides the two containment filter fields and, unless opened as a lookup, the panel
        // flexpanelap1, then hooks the role-group tree to this plugin.
        super.initialize();
        getView().setVisible(Boolean.FALSE, new String[] {"iscontainnow", "iscontainlower"});
        ListShowParameter lsp = (ListShowParameter)this.getView().getFormShowParameter();
        boolean lookUp = lsp.isLookUp();
        if (!lookUp) {
            getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap1"});
        }
        TreeView tv = (TreeView)this.getControl(TREEVIEW_ROLEGROUP);
        tv.addTreeNodeClickListener(this);

        // 设置名称，用于显示
        ctrlTypeName = ResManager.loadKDString("组织", "RoleListPlugin_3", SYSTEM_TYPE,
                new Object[0]);
        // A caller-supplied dimension replaces the default label with its type name; an empty
        // result or the literal "null" falls back to the organization label.
        String dimType = (String)this.getView().getFormShowParameter()
                .getCustomParam("FormShowParam_dimension");
        if (StringUtils.isNotEmpty(dimType)) {
            ctrlTypeName = PermCommonUtil.getDimTypeName(dimType);
            if (StringUtils.isEmpty(ctrlTypeName) || "null".equals(ctrlTypeName)) {
                ctrlTypeName = ResManager.loadKDString("组织", "RoleListPlugin_3",
                        SYSTEM_TYPE, new Object[0]);
            }
        }
        // 【分配用户】按钮显隐
        if (IsoDimHelper.checkAuthInSysTree(dimType)) {
            // Exactly one of the two assign-user buttons is visible: the generic one when
            // checkAuthInSysTree accepts the dimension, otherwise the org-to-user one.
            this.getView().setVisible(true, new String[] {BAR_ASSIGN_USER});
            this.getView().setVisible(false, new String[] {BARITEM_ORG2USER});
        } else {
            this.getView().setVisible(false, new String[] {BAR_ASSIGN_USER});
            this.getView().setVisible(true, new String[] {BARITEM_ORG2USER});
        }
    }

    /**
     * 通过pageCache来校验页签关闭时状态页签是否已经关闭，
     * 如果状态页签没有关闭，则提示后取消主页签关闭事件
     * 
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Ids of closed child tabs stay in the set; only tabs whose view can still be found block
        // closing, and the loop stops at the first one.
        super.beforeClosed(e);

        String childPageSetJson = getPageCache().get("childPageSet");
        if (StringUtils.isNotEmpty(childPageSetJson)) {
            // The set was stored as JSON by recordOpenedChildPage, so it is parsed back before
            // each check.
            Set<String> childPageSet = JSON.parseObject(childPageSetJson, Set.class);
            for (String childPageId : childPageSet) {
                IFormView view = this.getView().getView(childPageId);
                if (view != null) {
                    this.getView().showMessage(
                            String.format(
                                    ResManager.loadKDString(
                                            "当前存在未关闭的“通用角色”编辑状态页签，请先关闭后再退出，编辑状态的页签可能有："
                                                    + "“分配用户”、“分配用户组”、“分配%1$s用户”、“分配用户%2$s”、“分配%3$s用户组”或“批量追加授权”等。",
                                            "RoleListPlugin_4", SYSTEM_TYPE, new Object[0]),
                                    ctrlTypeName, ctrlTypeName, ctrlTypeName));
                    e.setCancel(true);
                    break;
                }
            }
        }
    }

    /**
     * 单击前
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // 新增
        if (evt.getItemKey().equals(BARITEM_NEW)) {
            // Only when a custom edit form is configured is the default new action cancelled and
            // replaced by that form; otherwise the platform's own new action proceeds unchanged.
            String customRoleEditFormNum = this.getRoleEditFormNum();
            if (StringUtils.isNotEmpty(customRoleEditFormNum)) {
                evt.setCancel(true);
                // The list's custom params are copied into a new map so adding the control type
                // name and group does not change the list's own parameters.
                Map<String, Object> originalCustParams =
                        this.getView().getFormShowParameter().getCustomParams();
                Map<String, Object> customParam = new HashMap<>();
                customParam.putAll(originalCustParams);

                customParam.put("FormShowParam_CtrlType_Name", ctrlTypeName);
                // 传递当前选中的角色分组
                TreeView tv = (TreeView)this.getControl(TREEVIEW_ROLEGROUP);
                String focusNodeId = tv.getTreeState().getFocusNodeId();
                if (StringUtils.isNotEmpty(focusNodeId)) {
                    customParam.put(CUSTOMPARAM_SELROLEGROUP, focusNodeId);
                }
                // Opened as a new main tab in add-new status with the closeEditForm callback, so
                // the list refreshes when the form closes.
                showForm(customRoleEditFormNum, customParam,
                        new CloseCallBack(this, CLSCALLBCK_CLOSEEDITFORM),
                        ShowType.MainNewTabPage, OperationStatus.ADDNEW);
            }
        }
    }

    /**
     * 单据打开时
     *
     * @param e
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The list's custom params are merged into the bill's params; same-named keys are
        // overwritten by the list's values.
        Map<String, Object> customParams = e.getParameter().getCustomParams();
        Map<String, Object> originalCustParams =
                this.getView().getFormShowParameter().getCustomParams();
        customParams.putAll(originalCustParams);
        customParams.put("FormShowParam_CtrlType_Name", ctrlTypeName);
        String customRoleEditFormNum = this.getRoleEditFormNum();
        if (StringUtils.isNotEmpty(customRoleEditFormNum)) {
            e.getParameter().setFormId(customRoleEditFormNum);
        }
        // 传递当前选中的角色分组
        TreeView tv = (TreeView)this.getControl(TREEVIEW_ROLEGROUP);
        String focusNodeId = tv.getTreeState().getFocusNodeId();
        if (StringUtils.isNotEmpty(focusNodeId)) {
            customParams.put(CUSTOMPARAM_SELROLEGROUP, focusNodeId);
        }
        // For a new bill the primary key may be null, which String.valueOf turns into "null"; that
        // case is caught below.
        String roleId = String.valueOf(e.getParameter().getPkId());
        // 记录打开的子页签（唯一标识），用于父页签关闭时提示
        String billFormId = ((ListShowParameter)getView().getFormShowParameter()).getBillFormId();
        // Child tab id is list page id, bill form id and role id joined by underscores, e.g. list
        // page "p1", form "f" and role "100" give "p1_f_100"; beforeClosed later looks tabs up by
        // this id.
        String pageId = getView().getPageId() + "_" + billFormId + "_" + roleId;
        IFormView iFormView = this.getView().getView(pageId);

        // 为空，则可以为页面子页签设置
        if (iFormView == null) {
            recordOpenedChildPage(pageId);
        }

        // New bills and bills opened for viewing keep their requested status; only other statuses
        // are adjusted by the modify check.
        if (StringUtils.isEmpty(roleId) || "null".equals(roleId)
                || BillOperationStatus.ADDNEW.equals(e.getParameter().getBillStatus())) {
            return;
        }
        OperationStatus status = e.getParameter().getStatus();
        if (Objects.equals(OperationStatus.VIEW, status)) {
            return;
        }
        // 校验角色编辑权限，可编辑：编辑，不可编辑，查看
        boolean canModifyRole =
                AdminGroupService.canModifyRole(RequestContext.get().getCurrUserId(), roleId);
        if (canModifyRole) {
            e.getParameter().setStatus(OperationStatus.EDIT);
        } else {
            e.getParameter().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * 在缓存中记录已经打开的页签
     * 
     * @param childPageId
     */
    private void recordOpenedChildPage(String childPageId) {
        // Read-modify-write of the JSON set in the page cache; adding an id already present leaves
        // the set unchanged, and ids are never removed here.
        String childPageSetJson = getPageCache().get("childPageSet");
        Set<String> childPageSet;
        if (StringUtils.isNotEmpty(childPageSetJson)) {
            childPageSet = JSON.parseObject(childPageSetJson, HashSet.class);
        } else {
            childPageSet = new HashSet<>(8);
        }

        childPageSet.add(childPageId);
        this.getPageCache().put("childPageSet", JSON.toJSONString(childPageSet));
    }

    /**
     * 获取自定义编辑界面的标识
     * 
     * @return； 编辑界面的标识
     */
    private String getRoleEditFormNum() {
        // Returns null for both a missing and an empty parameter, so callers can use a single
        // isNotEmpty check.
        String roleEditFormNum = (String)getView().getFormShowParameter()
                .getCustomParam(FSP_ROLE_EDIT_FORMNUM);
        if (StringUtils.isNotEmpty(roleEditFormNum)) {
            return roleEditFormNum;
        }
        return null;
    }

    @Override
    public void afterBindData(EventObject e) {
        // Hides the user-to-org button again after binding in single-org deployments, here using
        // PermCommonUtil rather than the PermFormCommonUtil check in afterCreateNewData.
        super.afterBindData(e);
        // 单用户单组织部署
        if (PermCommonUtil.isSingleOrg()) {
            this.getView().setVisible(Boolean.FALSE, new String[] {BARITEM_USER2ORG});
        }
    }

    /**
     * 页面释放时，删除该页面所有互斥缓存
     *
     * @param e
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        // Locks recorded by showRoleRelatedForm under this page's key are released when the page
        // is released, so they are not held after the page goes away.
        IPageCache pageCache = getPageCache();
        String type = ROLE_MUTEXT_TYPE + "|" + pageCache.getPageId();
        Map<String, String> roleMutexTypeMap = CacheMrg.getCache(type);
        // With nothing recorded the key is still cleared, then the method returns.
        if (CollectionUtils.isEmpty(roleMutexTypeMap)) {
            CacheMrg.clearCache(type);
            return;
        }
        // Each entry maps "operation key|object id" to "entity|object id"; the operation key and
        // both value parts are passed to MutexHelper.release.
        for (Map.Entry<String, String> entry : roleMutexTypeMap.entrySet()) {
            String mutex_oper_key = entry.getKey().split("\\|")[0];
            String value = entry.getValue();
            String[] split = value.split("\\|");
            String mutex_entity_key = split[0];
            String mutex_obj_id = split[1];
            MutexHelper.release(mutex_entity_key, mutex_oper_key, mutex_obj_id);
        }
        // Cleared only after every recorded lock has been released.
        CacheMrg.clearCache(type);
    }

    /**
     * Opens an assignment form for exactly one role. It validates the selection and, for batch
     * authorization, refuses preset roles and roles the current administrator may not modify. When
     * no tab with the role's page id exists, it takes a mutex lock, records it for pageRelease,
     * and sets edit or view status. It then shows the form and records the tab for beforeClosed.
     */
    private void showRoleRelatedForm(String formName, Map<String, Object> customParam,
                                     String opKey, AfterDoOperationEventArgs e) {
        IFormView formView = this.getView();
        // Only list views have selected rows, so other views return without opening anything.
        if (!(formView instanceof IListView)) {
            return;
        }
        IListView listView = (IListView)formView;
        // 校验被选中行
        ListSelectedRowCollection roleList = listView.getSelectedRows();
        String selRowIndexs = getPageCache().get(PGCACHE_SELROW_INDEX);

        // Selected rows take precedence; the cached clicked keys are used only when nothing is
        // selected. For example, no selection and cache "100,200" passes this check but is
        // rejected by the comma test below.
        if (roleList != null && !roleList.isEmpty()) {
            if (roleList.size() > 1) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请选中一行。", "RoleListPlugin_6", SYSTEM_TYPE, new Object[0]));
                return;
            }
        } else if (selRowIndexs == null) {
            this.getView().showErrorNotification(ResManager
                .loadKDString("请选择要执行的数据。", "RoleListPlugin_5", SYSTEM_TYPE, new Object[0]));
            return;
        }

        if (selRowIndexs != null && selRowIndexs.contains(",")) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选中一行。", "RoleListPlugin_6", SYSTEM_TYPE, new Object[0]));
            return;
        }
        RequestContext.get().getUserId();
        // 获取并设置自定义参数
        Map<String, Object> originalCustParams =
                this.getView().getFormShowParameter().getCustomParams();
        String isShowForSpecial =
                (originalCustParams.get("FormShowParam_ShowForSpecialUser") == null) ? null
                        : (String)originalCustParams.get("FormShowParam_ShowForSpecialUser");

        String roleId = null;
        String roleNumber = null;

        // With one selected row the id and number come from it; on the cached path the id is the
        // cached key and roleNumber stays null, and that null is what the lock info receives.
        if (roleList != null && roleList.size() == 1) {
            // 传统列表界面
            ListSelectedRow row = roleList.get(0);
            roleId = (String)row.getPrimaryKeyValue();
            roleNumber = row.getNumber();
        } else {
            // 自定义列表界面，获取展开行信息
            roleId = selRowIndexs;
        }

        // Batch authorization is refused for preset roles and for roles that the modify check does
        // not approve.
        if (OPER_KEY_DONOTHING_BATCHASSIGNPERM.equals(opKey)) {
            // 系统预置角色，不能修改，也不能追加授权
            Map<String, Map<String, Object>> roleMap = PermRoleHelper.getRoleMap(
                Collections.singletonList(roleId), RequestContext.get().getLang().name());
            Map<String, Object> map = roleMap.get(roleId);
            Boolean fissystem = (Boolean)map.get("fissystem");
            if (Boolean.TRUE.equals(fissystem)) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("预置角色不可修改，不支持批量追加授权。", "RoleListPlugin_7",
                        SYSTEM_TYPE, new Object[0]),
                    3000);
                return;
            }
            // 校验当前管理员能否修改该角色
            Map<String, Boolean> canModifyMap = AdminGroupService
                .canModifyRole(RequestContext.get().getCurrUserId(), Collections.singletonList(roleId));
            // Any value that is not TRUE, including null, stops the operation with a tip.
            for (Map.Entry<String, Boolean> entry : canModifyMap.entrySet()) {
                Boolean canModify = entry.getValue();
                if (!Boolean.TRUE.equals(canModify)) {
                    this.getView().showTipNotification(ResManager
                        .loadKDString("当前管理员不允许修改该通用角色。", "RoleListPlugin_8", SYSTEM_TYPE, new Object[0]), 5000);
                    return;
                }
            }
        }

        // 打开分配组织用户的界面
        FormShowParameter param = new FormShowParameter();
        IFormView fv = null;

        // 单用户单组织，修改界面标题
        if (PermCommonUtil.isSingleOrg()) {
            String isSingleOrgCaption = "";
            if (OPER_KEY_DONOTHING_ROLEASSIGNORGUSER.equals(opKey)
                    || Objects.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSER, opKey)) {
                isSingleOrgCaption = ResManager.loadKDString("分配用户", "RoleListPlugin_1",
                        SYSTEM_TYPE, new Object[0]);
            } else if (OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP.equals(opKey)
                    || Objects.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP, opKey)) {
                isSingleOrgCaption = ResManager.loadKDString("分配用户组", "RoleListPlugin_2",
                        SYSTEM_TYPE, new Object[0]);
            }
            param.setCaption(isSingleOrgCaption);
        }

        // Suffix per operation, the same strings beforeDoOperation uses to find an open tab; batch
        // authorization is the fallback, e.g. role "100", page "p1" and org-user assignment give
        // "100-assignOrgUser-p1".
        String newPageId;
        if (opKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSER)) {
            newPageId = roleId + "-assignOrgUser-" + this.getView().getPageId();

        } else if (OPER_KEY_DONOTHING_ROLEASSIGNUSER.equals(opKey)) {
            newPageId = roleId + "-assignDimUser-" + this.getView().getPageId();
        } else if (OPER_KEY_DONOTHING_ROLEASSIGNUSERORG.equals(opKey)) {
            newPageId = roleId + "-assignUserOrg-" + this.getView().getPageId();
        } else if (OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP.equals(opKey)) {
            newPageId = roleId + "-assignOrgUsrGrp-" + this.getView().getPageId();
        } else if (OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP.equals(opKey)) {
            newPageId = roleId + "-assignDimUsrGrp-" + this.getView().getPageId();
        } else {
            newPageId = roleId + "-batchAssignPerm-" + this.getView().getPageId();
        }

        param.setPageId(newPageId);
        fv = this.getView().getView(newPageId);

        // Locking and status selection happen only when no tab with this id is open.
        if (fv == null) {
            // 获取焦点行的主键

            BillList billlistap = (BillList)this.getControl(BILLLIST);

            // The focused row key must be present; it is the id recorded in the lock cache, while
            // the lock itself is taken on roleId.
            Object focusRowPkId = billlistap.getFocusRowPkId();
            String notFoundErrorInfo = ResManager.loadKDString(
                "未能获取到当前行数据，请尝试重新选择，或退出然后重新进入当前界面。", "RoleListPlugin_9", SYSTEM_TYPE, new Object[0]);
            if (focusRowPkId == null) {
                this.getView().showTipNotification(notFoundErrorInfo, 10000);
                return;
            }
            String focusRoleId = focusRowPkId.toString();
            if (StringUtils.isEmpty(focusRoleId)) {
                this.getView().showTipNotification(notFoundErrorInfo, 10000);
                return;
            }

            StringBuilder failInfo = new StringBuilder();
            boolean require = false;
            // Default lock operation key, also used as the first part of the cache key that
            // pageRelease splits to release the lock.
            String operKey = OPER_KEY_DONOTHING_ROLEASSIGNORGUSER;

            // Batch authorization locks under "modify" and aborts with a tip when the lock is held
            // elsewhere.
            if (OPER_KEY_DONOTHING_BATCHASSIGNPERM.equals(opKey)) {
                operKey = "modify";
                // 角色修改，操作互斥
                MutexLockInfo lockInfo = new MutexLockInfo(roleId, roleNumber, (String) null,
                        "perm_role", operKey, true, "default");
                require = MutexHelper.require(this.getView(), lockInfo, failInfo);
                if (!require) {
                    this.getView().showTipNotification(failInfo.toString(), 3000);
                    return;
                }
            } else if (OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP.equals(opKey)
                    || OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP.equals(opKey)) {
                operKey = OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP;
                // 用户组，操作互斥
                MutexLockInfo lockInfo = new MutexLockInfo(roleId, roleNumber, "1",
                        "perm_role", operKey, true, "default");
                require = MutexHelper.require(this.getView(), lockInfo, failInfo);
                if (!require) {
                    this.getView().showTipNotification(failInfo.toString(), 3000);
                    return;
                }
            } else {
                MutexLockInfo lockInfo = new MutexLockInfo(roleId, roleNumber, "2",
                    "perm_role", operKey, true, "default");
                require = MutexHelper.require(this.getView(), lockInfo, failInfo);
            }
            // 互斥过程中，需要下列缓存：
            IPageCache pageCache = getPageCache();

            String type = ROLE_MUTEXT_TYPE + "|" + pageCache.getPageId();
            Map<String, String> roleMutexTypeMap = CacheMrg.getCache(type);
            if (CollectionUtils.isEmpty(roleMutexTypeMap)) {
                roleMutexTypeMap = new HashMap<>(8);
            }
            // Entries are keyed by "<operation key>|<role id>" and hold "perm_role|<role id>", e.g.
            // "perm_role|100". pageRelease splits on the bar and releases each lock, so the value
            // must keep exactly this two-part form.
            roleMutexTypeMap.put(operKey + "|" + focusRoleId, "perm_role|" + focusRoleId);

            // The whole map is written back so earlier locks from this page stay recorded next to
            // the new one.
            CacheMrg.putCache(type, roleMutexTypeMap);

            OperationResult operationResult = e.getOperationResult();

            // When the lock was not acquired and the operation reported failure, the result is
            // marked successful and its datamutex errors removed; the form then opens in view
            // status instead of the operation failing.
            if (!operationResult.isSuccess() && !require) {
                operationResult.setSuccess(true);
                List<OperateErrorInfo> allErrorInfos = operationResult.getAllErrorInfo();
                if (!CollectionUtils.isEmpty(allErrorInfos)) {
                    allErrorInfos.removeIf(allErrorInfo -> ("datamutex").equals(allErrorInfo.getErrorCode()));
                }
            }

            // Edit status requires the lock; without it the failure text is shown and the form is
            // opened for viewing.
            if (!require) {
                this.getView().showMessage(failInfo.toString());
                param.setStatus(OperationStatus.VIEW);
            } else {
                param.setStatus(OperationStatus.EDIT);
            }
        }

        // The role id and a from-list marker are always passed, whether or not a tab was already
        // open.
        param.setCustomParam("roleId", roleId);
        param.setCustomParam("FromList", "true");

        // 传递维度类型，未指定时默认为组织
        String dimType = (String)originalCustParams.get("FormShowParam_dimension");
        if (StringUtils.isNotEmpty(dimType)) {
            param.setCustomParam("FormShowParam_dimension", dimType);
        } else {
            param.setCustomParam("FormShowParam_dimension", "bos_org");
        }
        // Entries of customParam are added last, so they overwrite same-named parameters set
        // above.
        param.getCustomParams().putAll(customParam);

        param.setFormId(formName);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        // closedCallBack acts only on closeEditForm, so closing these forms does not refresh the
        // list.
        CloseCallBack callBack = new CloseCallBack(this, "newformcallback");
        param.setCloseCallBack(callBack);
        this.getView().showForm(param);
        // The tab id is recorded so beforeClosed keeps the list open while this tab is still open.
        recordOpenedChildPage(newPageId);
    }

    /**
     * Arguments passed as null leave the platform defaults in place; a non-null params map
     * replaces the parameter's custom params.
     */
    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack,
            ShowType showType, OperationStatus opStatus) {
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(showType);
        param.setFormId(formId);
        if (params != null) {
            param.setCustomParams(params);
        }
        if (closeCallBack != null) {
            param.setCloseCallBack(closeCallBack);
        }
        if (opStatus != null) {
            param.setStatus(opStatus);
        }
        this.getView().showForm(param);
    }

    /**
     * 行点击事件，记录被点击行的主键
     *
     * @param evt
     */
    public void listRowClick(ListRowClickEvent evt) {
        // An empty selection removes the cached key so showRoleRelatedForm sees null; otherwise
        // keys are joined by commas, e.g. rows 100 and 200 give "100,200".
        ListSelectedRowCollection lsrc = evt.getListSelectedRowCollection();
        if (lsrc == null || lsrc.size() == 0) {
            getPageCache().remove(PGCACHE_SELROW_INDEX);
        } else {
            StringBuilder sb = new StringBuilder();
            int rowSize = lsrc.size();
            for (int i = 0; i < rowSize; i++) {
                sb.append(lsrc.get(i).getPrimaryKeyValue());
                if (i != rowSize - 1) {
                    sb.append(',');
                }
            }
            getPageCache().put(PGCACHE_SELROW_INDEX, sb.toString());
        }
    }

    /**
     * 编辑界面关闭回调
     *
     * @param e
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Only the custom edit form's callback refreshes the list; other callbacks are ignored.
        if (e.getActionId().equals(CLSCALLBCK_CLOSEEDITFORM)) {
            BillList billList = (BillList)this.getControl(BILLLIST);
            billList.refresh();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!(args.getSource() instanceof FormOperate)) {
            return;
        }
        FormOperate formOperate = (FormOperate)args.getSource();
        String operationKey = formOperate.getOperateKey();

        // The list pages use fixed ids matching those set in afterDoOperation; when such a tab is
        // open, the user is switched to it and the operation cancelled, so no second tab opens.
        if (operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSERLIST)) {
            String newPageId = "-assignUserList-" + this.getView().getPageId();
            IFormView fv = null;
            fv = this.getView().getView(newPageId);

            if (fv != null) {
                PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
                args.setCancel(true);
            }
            return;
        } else if (operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSRGRPLIST)) {
            String newPageId = "-assignUsrGrpList-" + this.getView().getPageId();
            IFormView fv = null;
            fv = this.getView().getView(newPageId);

            if (fv != null) {
                PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
                args.setCancel(true);
            }
            return;
        }
        // The copied role's key is stored in the list's custom params, which beforeShowBill then
        // copies into the opened bill's parameters.
        if ("copy".equalsIgnoreCase(operationKey)) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            this.getView().getFormShowParameter().setCustomParam("copy_role_id",
                    listSelectedData.get(0).getPrimaryKeyValue());
        } else if ("disable".equals(operationKey) || "enable".equals(operationKey)
                || "delete".equals(operationKey)) {
            // The operation key selects the log button text and business type, e.g. "enable" gives
            // ConstantsHelper.getEnable() and "common_role_enable"; any other key of the three
            // falls to delete.
            String opbtn = "disable".equals(operationKey) ? ConstantsHelper.getDisable()
                    : "enable".equals(operationKey) ? ConstantsHelper.getEnable()
                            : ConstantsHelper.getDel();

            String permlogBusiType =
                    "disable".equals(operationKey) ? "common_role_disable"
                            : "enable".equals(operationKey) ? "common_role_enable"
                                    : "common_role_del";
            OperateOption option = formOperate.getOption();
            if (PermCommonUtil.isEnablePermLog()) {
                option.setVariableValue("ENTSAVE_PERMLOG", "1");
            }
            option.setVariableValue("permlog_op", operationKey);
            option.setVariableValue("permlog_opbtn", opbtn);
            option.setVariableValue("permlog_interfacemethod",
                "kd.bos.permission.formplugin.plugin.RoleListPlugin.beforeDoOperation");
            option.setVariableValue("permlog_busitype", permlogBusiType);
            option.setVariableValue("permlog_formnum", "perm_role");
        } else {
            // Batch authorization is not in this list; it is checked only in showRoleRelatedForm.
            if (operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSER)
                    || operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSER)
                    || operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP)
                    || operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSERORG)
                    || operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP)) {
                String roleId;
                IFormView fv = null;
                String newPageId = null;

                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                // The operation is cancelled unless exactly one row is selected, so
                // afterDoOperation is not reached with an empty or multiple selection.
                if (null == listSelectedData || listSelectedData.isEmpty()) {
                    this.getView().showErrorNotification(ResManager
                       .loadKDString("请选择要执行的数据。", "RoleListPlugin_5", SYSTEM_TYPE, new Object[0]));
                    args.setCancel(true);
                    return;
                }

                if (listSelectedData.size() > 1) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请选中一行。", "RoleListPlugin_6", SYSTEM_TYPE, new Object[0]));
                    args.setCancel(true);
                    return;
                }

                roleId = (String)listSelectedData.get(0).getPrimaryKeyValue();
                if (operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSER)) {
                    newPageId = roleId + "-assignOrgUser-" + this.getView().getPageId();
                    fv = this.getView().getView(newPageId);
                } else if (operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSER)) {
                    newPageId = roleId + "-assignDimUser-" + this.getView().getPageId();
                    fv = this.getView().getView(newPageId);
                } else if (operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSERORG)) {
                    newPageId = roleId + "-assignUserOrg-" + this.getView().getPageId();
                    fv = this.getView().getView(newPageId);

                } else if (operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP)) {
                    newPageId = roleId + "-assignOrgUsrGrp-" + this.getView().getPageId();
                    fv = this.getView().getView(newPageId);
                } else if (operationKey.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP)) {
                    newPageId = roleId + "-assignDimUsrGrp-" + this.getView().getPageId();
                    fv = this.getView().getView(newPageId);
                }

                // When the role's tab for this operation is already open, the user is switched to
                // it and the operation cancelled; otherwise it continues to afterDoOperation.
                if (fv != null) {
                    PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // The operation key decides the action: the two list operations open list layouts with
        // fixed page ids, delete, disable and enable stop here, and the six assignment keys go to
        // showRoleRelatedForm; other keys do nothing.
        String objectId = e.getOperateKey();
        // 跳转到列表界面-分配用户列表
        if (Objects.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSERLIST, objectId)) {
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId("perm_roleuser_layout");
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            lsp.setPageId("-assignUserList-" + this.getView().getPageId());
            Map<String, Object> originalCustParams =
                this.getView().getFormShowParameter().getCustomParams();
            Map<String, Object> customParams = lsp.getCustomParams();
            customParams.putAll(originalCustParams);
            String dimType = (String)customParams.get("FormShowParam_dimension");
            String appNumStr = (String)customParams.get("FormShowParam_appNum");
            // The dimension and app number are kept in this page's cache under prefixed keys
            // before the list opens.
            getPageCache().put("PERM_PAGECHE_KEY_PREFIX_FormShowParam_dimension", dimType);
            getPageCache().put("PERM_PAGECHE_KEY_PREFIX_FormShowParam_appNum", appNumStr);
            this.getView().showForm(lsp);
            return;
        } else if (Objects.equals(OPER_KEY_DONOTHING_ROLEASSIGNUSRGRPLIST, objectId)) {
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId("perm_roleusrgrp_layout");
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            lsp.setPageId("-assignUsrGrpList-" + this.getView().getPageId());
            Map<String, Object> originalCustParams =
                this.getView().getFormShowParameter().getCustomParams();
            Map<String, Object> customParams = lsp.getCustomParams();
            customParams.putAll(originalCustParams);
            String dimType = (String)customParams.get("FormShowParam_dimension");
            String appNumStr = (String)customParams.get("FormShowParam_appNum");
            getPageCache().put("PERM_PAGECHE_KEY_PREFIX_FormShowParam_dimension", dimType);
            getPageCache().put("PERM_PAGECHE_KEY_PREFIX_FormShowParam_appNum", appNumStr);
            this.getView().showForm(lsp);
            return;
        }

        // Delete, disable and enable need no follow-up form, so they return before custom params
        // are built.
        if ("delete".equals(objectId)) {
            return;
        } else if ("disable".equals(objectId)) {
            return;
        } else if ("enable".equals(objectId)) {
            return;
        }

        // 传递当前列表的自定义参数
        Map<String, Object> customParam = new HashMap<>();
        Map<String, Object> originalCustParams =
                this.getView().getFormShowParameter().getCustomParams();
        customParam.putAll(originalCustParams);
        customParam.put("FormShowParam_CtrlType_Name", ctrlTypeName);

        if (OPER_KEY_DONOTHING_ROLEASSIGNORGUSER.equals(objectId)) {
            // 角色分组到用户的关系界面
            String formName = FORM_ROLE_ORG2USER;
            // A caller-supplied left-side form name replaces the default org-to-user form.
            String dimInLeftFormName = (String)this.getView().getFormShowParameter()
                    .getCustomParam("formShowParm_RoleAssignFormName_left");
            if (StringUtils.isNotEmpty(dimInLeftFormName)) {
                formName = dimInLeftFormName;
            }
            showRoleRelatedForm(formName, customParam, OPER_KEY_DONOTHING_ROLEASSIGNORGUSER, e);

        } else if (OPER_KEY_DONOTHING_ROLEASSIGNUSER.equals(objectId)) {
            String formName = FORM_ROLE_DIM2USER;
            showRoleRelatedForm(formName, customParam, OPER_KEY_DONOTHING_ROLEASSIGNUSER, e);
        } else if (OPER_KEY_DONOTHING_ROLEASSIGNUSERORG.equals(objectId)) {
            String formName = FORM_ROLE_USER2ORG;
            // A caller-supplied right-side form name replaces the default user-to-org form.
            String dimInRightFormName = (String)this.getView().getFormShowParameter()
                    .getCustomParam("formShowParm_RoleAssignFormName_right");
            if (StringUtils.isNotEmpty(dimInRightFormName)) {
                formName = dimInRightFormName;
            }
            showRoleRelatedForm(formName, customParam, OPER_KEY_DONOTHING_ROLEASSIGNUSERORG, e);
        } else if (OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP.equals(objectId)) {
            showRoleRelatedForm(FORM_ROLE_ORG2USRGRP, customParam,
                OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP, e);
        } else if (OPER_KEY_DONOTHING_BATCHASSIGNPERM.equals(objectId)) {
            showRoleRelatedForm(FORM_ROLE_BATCHASSIGNPERM, customParam,
                OPER_KEY_DONOTHING_BATCHASSIGNPERM, e);
        } else if (OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP.equals(objectId)) {
            showRoleRelatedForm(FORM_ROLE_DIM2USRGRP, customParam,
                OPER_KEY_DONOTHING_ROLEASSIGNUSRGRP, e);
        }
    }
}
