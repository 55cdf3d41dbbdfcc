/*
 * Backs the business role list: it filters rows by the current user's user types, opens the
 * assign-user and assign-user-group forms, and rewrites exported rows. Before an assign form
 * opens, a mutex is taken on the role. The lock's keys go into a cache map keyed by this page's
 * id, and pageRelease releases every lock in that map. Child page ids opened from the list are
 * kept as a JSON set in the page cache, and beforeClosed uses that set to refuse closing while any
 * of them is still open. On export, each row's entries are rebuilt from helper data that is loaded
 * in bulk for all exported roles at once.
 */
package kd.bos.permission.formplugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.busirole.BusiRoleBcFuncPerm;
import kd.bos.permission.model.perm.busirole.BusiRoleComRole;
import kd.bos.permission.model.perm.busirole.BusiRoleDimObj;
import kd.bos.permission.model.perm.busirole.BusiRoleDisFuncPerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <pre>
 * 业务角色 列表插件
 * </pre>
 *
 */
public class BusiRoleListPlugin extends AbstractListPlugin implements RowClickEventListener, TreeNodeClickListener {
    /**
     * 插件系统类型
     **/
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static final Log logger = LogFactory.getLog(BusiRoleListPlugin.class);
    public static final String BIZROLEASSIGNUSER = "perm_bizroleassignuser";   //动态表单：分配用户
    public static final String BIZROLEASSIGNUSRGRP = "perm_bizroleassignusrgrp";   //动态表单：分配用户组

    /**
     * Custom parameter key. When its value is non-empty, beforeShowBill uses it as the form id of
     * the role edit form in place of the default.
     */
    public static final String FSP_BIZROLE_EDIT_FORMNUM = "formShowParm_BizRoleEditFormNum";    //自定义参数实体表单标识
    public static final String BTN_NEW = "tblnew";              //新增
    public static final String BTN_ASSIGNUSER = "tblassignuser";  //分配用户
    public static final String BTN_ASSIGNUSRGRP = "tblassignusrgrp";    //分配用户组

    /**
     * Action id for the close callback of the assign forms. closedCallBack refreshes the list only
     * when this id comes back.
     */
    public static final String CLOSECALLBACK_EDIT = "closeEditForm";

    public static final String BILLLIST = "billlistap";     //业务角色列表

    /**
     * Focus node id that treeNodeClick treats as the tree root. Clicking it clears the group
     * selection instead of storing it.
     */
    public static final String ROOTNODEID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    /**
     * Set once in initialize from getCtrlType. getCtrlTypeEntityNum reads it for its reverse
     * lookup, so it must be filled first.
     */
    private String curCtrlType = "";     //当前控制策略
    private String curCtrlTypeEntNum = "";     //当前控制策略实体标识

    public static final String PROP_DIM_ENTITYNUM = "dimentitynum";
    /**
     * Same text as the page cache key that treeNodeClick writes and removes as a literal.
     */
    public static final String CUSTOMPARAM_SELBUSIROLEGROUP = "selBusiRoleGroup";
    public static final String TREEVIEW_BUSIROLEGROUP = "treeview";


    /**
     * 业务角色导出后对分配列进行特殊处理
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        // A null or empty export batch is left untouched. Rows are changed in place and nothing is
        // returned.
        if (null == e.getQueryValues()
                || Objects.equals(0, e.getQueryValues().length)) {
            return;
        }

        DynamicObject[] datas = e.getQueryValues();
        //获取业务角色的ID集合
        Set<String> bizRoleIdSet = Arrays.stream(datas)
                .map(x -> x.getString("id")).collect(Collectors.toSet());

        //校验入参是否正确
        if (null == bizRoleIdSet || bizRoleIdSet.isEmpty()) {
            return;
        }
        //查询业务角色的业务功能权限以及不显示功能权限
        Map<String, Set<BusiRoleBcFuncPerm>> bcFuncPermSetMap = PermBusiRoleHelper.getBcFuncPermSetMap(bizRoleIdSet, "id");
        Map<String, Set<BusiRoleDisFuncPerm>> disFuncPermSetMap = PermBusiRoleHelper.getDisFuncPermSetMap(bizRoleIdSet, "id");
        // Ids from both permission kinds are gathered into shared sets, so each lookup table below
        // is loaded with a single query.
        Set<String> appIdSet = new HashSet<>(8);
        Set<String> entNumSet = new HashSet<>(8);
        Set<String> permItemIdSet = new HashSet<>(8);
        //防重
        //业务功能权限
        for (Map.Entry<String, Set<BusiRoleBcFuncPerm>> bcFuncPermSet : bcFuncPermSetMap.entrySet()) {
            Set<BusiRoleBcFuncPerm> value = bcFuncPermSet.getValue();
            //验空
            if (null == value || value.isEmpty()) {
                continue;
            }
            for (BusiRoleBcFuncPerm funcPerm : value) {
                appIdSet.add(funcPerm.getAppId());
                entNumSet.add(funcPerm.getEntityNumber());
                permItemIdSet.add(funcPerm.getPermItemId());
            }
        }
        //不显示功能权限
        for (Map.Entry<String, Set<BusiRoleDisFuncPerm>> disFuncPermSet : disFuncPermSetMap.entrySet()) {
            Set<BusiRoleDisFuncPerm> value = disFuncPermSet.getValue();
            //验空
            if (null == value || value.isEmpty()) {
                continue;
            }
            for (BusiRoleDisFuncPerm funcPerm : value) {
                appIdSet.add(funcPerm.getAppId());
                entNumSet.add(funcPerm.getEntityNumber());
                permItemIdSet.add(funcPerm.getPermItemId());
            }
        }
        //云平台的Map
        Map<String, DynamicObject> cloudDynMap = AppHelper.getCloudMap(new ArrayList<>(appIdSet));
        //业务应用的数据
        Map<Object, DynamicObject> appDynMap = BusinessDataServiceHelper.loadFromCache(
                "bos_devportal_bizapp",
                "number,name",
                new QFilter[]{
                        new QFilter("id", "in", appIdSet)
                }
        );
        //实体对象的数据
        Map<Object, DynamicObject> entDynMap = BusinessDataServiceHelper.loadFromCache(
                "bos_entityobject",
                "number,name",
                new QFilter[]{
                        new QFilter("number", "in", entNumSet)
                }
        );
        //权限项的数据
        Map<Object, DynamicObject> permitemDynMap = BusinessDataServiceHelper.loadFromCache(
                "perm_permitem",
                "number,name",
                new QFilter[]{
                        new QFilter("id", "in", permItemIdSet)
                }
        );
        //查询业务角色的功能角色
        Map<String, Set<BusiRoleComRole>> comRoleSetMap = PermBusiRoleHelper.getComRoleSetMap(bizRoleIdSet, "id");
        //功能角色对应的DynMap
        Map<Object, DynamicObject> comRoleDynMap = getComRoleDynMap(comRoleSetMap);
        //查询业务角色的业务对象
        Map<String, Set<BusiRoleDimObj>> dimObjSetMap = PermBusiRoleHelper.getDimObjSetMap(bizRoleIdSet, "id");
        // Nested map of dimension type, then dimension id as a string, then the set of Dim records
        // found for that id.
        Map<String, Map<String, Set<Dim>>> dimTypeDimIdDimMap = getDimTypeDimIdDimMap(dimObjSetMap);
        //管控类型的Map
        Map<String, DynamicObject> permctrltypeMap = new HashMap<>(8);
        DynamicObject[] perm_ctrltypes = BusinessDataServiceHelper.load("perm_ctrltype", "id,number,name, bizobjectid_id", null, null);
        for (DynamicObject dyn : perm_ctrltypes) {
            permctrltypeMap.put(dyn.getString("bizobjectid_id"), dyn);
        }
        //业务角色基本属性
        for (DynamicObject data : datas) {
            String roleId = data.getString("id");
            //验空
            if (StringUtils.isEmpty(roleId)) {
                continue;
            }
            //适用用户类型名称
            String usertype = data.getString("usertype");
            // The stored user type id string is replaced by its display names, so the exported
            // column shows names.
            String userTypeNameStr = PermCommonUtil.getUserTypeNameStrByIdStr(usertype);
            data.set("usertype", userTypeNameStr);

            //设置功能角色的分组数据
            Set<BusiRoleComRole> comRoleSet = comRoleSetMap.get(roleId);
            // The entry is rebuilt only when the role has function roles and the row type has
            // role_entry. Otherwise the queried entry stays as it is.
            if (null != comRoleSet && !CollectionUtils.isEmpty(comRoleSet) && data.containsProperty("role_entry")) {
                DynamicObjectCollection entry_assign_comrole = data.getDynamicObjectCollection("role_entry");
                DynamicObjectType dt = entry_assign_comrole.getDynamicObjectType();
                // Cleared first, so the entry ends up holding exactly the rows built from the
                // helper data, each once.
                entry_assign_comrole.clear();
                //对功能角色的属性进行排序
                List<BusiRoleComRole> comRoleList = comRoleSet.stream()
                        .sorted(Comparator.comparing(BusiRoleComRole::getComRoleNumber)).collect(Collectors.toList());

                for (BusiRoleComRole one : comRoleList) {
                    DynamicObject dyn = new DynamicObject(dt);
                    if (dyn.containsProperty("id")) {
                        // Keeps the helper's entry id when the entry type defines an id property.
                        dyn.set("id", one.getEntryId());
                    }
                    String comRoleId = one.getComRoleId();
                    // The role reference is set only when the lookup found the role. The row is
                    // still added, with an empty role, when it did not.
                    if (StringUtils.isNotEmpty(comRoleId) && null != comRoleDynMap.get(comRoleId)) {
                        dyn.set("role_visible", comRoleDynMap.get(comRoleId));
                    }
                    entry_assign_comrole.add(dyn);
                }
            }
            //设置业务对象的分录数据
            Set<BusiRoleDimObj> dimObjSet = dimObjSetMap.get(roleId);
            if (null != dimObjSet && !CollectionUtils.isEmpty(dimObjSet) && data.containsProperty("org_entry")) {
                DynamicObjectCollection entry_org_entry = data.getDynamicObjectCollection("org_entry");
                DynamicObjectType dt = entry_org_entry.getDynamicObjectType();
                entry_org_entry.clear();
                //对业务对象属性进行排序
                List<BusiRoleDimObj> dimObjList = dimObjSet.stream().sorted(
                        Comparator.comparing(BusiRoleDimObj::getDimTypeSmall).thenComparing(BusiRoleDimObj::getDimId)).collect(Collectors.toList());

                for (BusiRoleDimObj one : dimObjList) {
                    DynamicObject dyn = new DynamicObject(dt);
                    if (dyn.containsProperty("id")) {
                        dyn.set("id", one.getEntryId());
                    }
                    //控制策略
                    String dimTypeSmall = one.getDimTypeSmall();
                    // Fills the control type only when the row type has the field and the type
                    // resolved through permctrltypeMap.
                    if (dyn.containsProperty("import_permctrltype") && StringUtils.isNotEmpty(dimTypeSmall) && null != permctrltypeMap.get(dimTypeSmall)) {
                        dyn.set("import_permctrltype", permctrltypeMap.get(dimTypeSmall));
                    }
                    //数据
                    Long dimId = one.getDimId();
                    Map<String, Set<Dim>> dimTypeDimIdDim = dimTypeDimIdDimMap.get(dimTypeSmall);
                    // Number and name are filled only for a positive id whose type has lookups. An
                    // id of 0 adds the row with the flag but with empty number and name.
                    if (StringUtils.isNotEmpty(dimTypeSmall) && null != dimId && dimId > 0 && null != dimTypeDimIdDim && !dimTypeDimIdDim.isEmpty()) {
                        // String.valueOf turns 123L into "123", the same string form used as keys
                        // when the map was built.
                        Set<Dim> dimSet = dimTypeDimIdDim.get(String.valueOf(dimId));
                        if (null != dimSet && !dimSet.isEmpty()) {
                            // Only one Dim is used. findFirst on a set takes whichever element the
                            // set iterates first.
                            Dim dim = dimSet.stream().findFirst().get();
                            if (dyn.containsProperty("import_dimnum") && dyn.containsProperty("import_dimname") && null != dim) {
                                dyn.set("import_dimnum", dim.getDimNumber());
                                dyn.set("import_dimname", dim.getDimName());
                            }
                        }
                    }
                    //是否包含下级
                    dyn.set("isincludesuborg_visible", one.getIncludeSub());
                    entry_org_entry.add(dyn);
                }
            }
            //设置业务角色的业务功能权限
            Set<BusiRoleBcFuncPerm> bcFuncPermSet = bcFuncPermSetMap.get(roleId);
            if (null != bcFuncPermSet && !CollectionUtils.isEmpty(bcFuncPermSet) && data.containsProperty("bizroleperm")) {
                DynamicObjectCollection import_entry_bizroleperm = data.getDynamicObjectCollection("bizroleperm");
                DynamicObjectType dt = import_entry_bizroleperm.getDynamicObjectType();
                import_entry_bizroleperm.clear();
                //对业务功能权限进行排序
                List<BusiRoleBcFuncPerm> bcFuncPermList = bcFuncPermSet.stream()
                        .sorted(Comparator.comparing(BusiRoleBcFuncPerm::getAppId)
                                .thenComparing(BusiRoleBcFuncPerm::getEntityNumber)
                                .thenComparing(BusiRoleBcFuncPerm::getPermItemId)).collect(Collectors.toList());
                for (BusiRoleBcFuncPerm one : bcFuncPermList) {
                    DynamicObject dyn = new DynamicObject(dt);
                    if (dyn.containsProperty("id")) {
                        dyn.set("id", one.getEntryId());
                    }
                    String appId = one.getAppId();
                    DynamicObject cloud = cloudDynMap.get(appId);
                    if (dyn.containsProperty("import_cloud") && null != cloud) {
                        // The cloud reference comes from the "bizcloud" field of the cloud map
                        // entry for the app.
                        dyn.set("import_cloud", cloud.getDynamicObject("bizcloud"));
                    }
                    DynamicObject app = appDynMap.get(appId);
                    // Unlike the role entries, a permission row is added only if its app, entity
                    // and permission item all resolve. If the permission item is missing from
                    // perm_permitem, the whole row is left out of the export.
                    if (null != app) {
                        dyn.set("bizapp", app);
                        DynamicObject ent = entDynMap.get(one.getEntityNumber());
                        if (null != ent) {
                            dyn.set("entitytype", ent);
                            DynamicObject permItem = permitemDynMap.get(one.getPermItemId());
                            if (null != permItem) {
                                dyn.set("permitem", permItem);
                                import_entry_bizroleperm.add(dyn);
                            }
                        }
                    }
                }
            }
            //设置业务角色的不显示功能权限
            Set<BusiRoleDisFuncPerm> disFuncPermSet = disFuncPermSetMap.get(roleId);
            // Mirrors the business permission block above, but fills the fields ending in "forbid"
            // and "_dis". The same rule applies: a row is added only when all three lookups
            // resolve.
            if (null != disFuncPermSet && !CollectionUtils.isEmpty(disFuncPermSet) && data.containsProperty("bizroledisperm")) {
                DynamicObjectCollection import_entry_bizroledisperm = data.getDynamicObjectCollection("bizroledisperm");
                DynamicObjectType dt = import_entry_bizroledisperm.getDynamicObjectType();
                import_entry_bizroledisperm.clear();
                //对不显示功能权限进行排序
                List<BusiRoleDisFuncPerm> disFuncPermList = disFuncPermSet.stream()
                        .sorted(Comparator.comparing(BusiRoleDisFuncPerm::getAppId)
                                .thenComparing(BusiRoleDisFuncPerm::getEntityNumber)
                                .thenComparing(BusiRoleDisFuncPerm::getPermItemId)).collect(Collectors.toList());
                for (BusiRoleDisFuncPerm one : disFuncPermList) {
                    DynamicObject dyn = new DynamicObject(dt);
                    if (dyn.containsProperty("id")) {
                        dyn.set("id", one.getEntryId());
                    }
                    String appId = one.getAppId();
                    DynamicObject cloud = cloudDynMap.get(appId);
                    if (dyn.containsProperty("import_cloud_dis") && null != cloud) {
                        dyn.set("import_cloud_dis", cloud.getDynamicObject("bizcloud"));
                    }
                    DynamicObject app = appDynMap.get(appId);
                    if (null != app) {
                        dyn.set("bizappforbid", app);
                        DynamicObject ent = entDynMap.get(one.getEntityNumber());
                        if (null != ent) {
                            dyn.set("entitytypeforbid", ent);
                            DynamicObject permItem = permitemDynMap.get(one.getPermItemId());
                            if (null != permItem) {
                                dyn.set("permitemforbid", permItem);
                                import_entry_bizroledisperm.add(dyn);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * 获取业务角色的功能角色的DynamicObject
     *
     * @param comRoleSetMap
     * @return
     */
    private static Map<Object, DynamicObject> getComRoleDynMap(Map<String, Set<BusiRoleComRole>> comRoleSetMap) {
        //防重
        Set<String> comRoleIdSet = new HashSet<>(8);
        // Role ids from every business role are merged into one set, so a function role shared by
        // several business roles is queried once.
        for (Map.Entry<String, Set<BusiRoleComRole>> comRoleSet : comRoleSetMap.entrySet()) {
            Set<BusiRoleComRole> value = comRoleSet.getValue();
            if (null != value && !value.isEmpty()) {
                for (BusiRoleComRole one : value) {
                    comRoleIdSet.add(one.getComRoleId());
                }
            }
        }
        //功能角色的数据
        Map<Object, DynamicObject> comRoleDynMap = BusinessDataServiceHelper.loadFromCache(
                "perm_role", "number,name", new QFilter[]{
                        new QFilter("id", "in", comRoleIdSet)}
        );
        // The map is keyed by the primary key of perm_role. The export looks it up with the
        // function role id.
        return comRoleDynMap;
    }

    /**
     * 获取业务角色的业务对象明细
     *
     * @param dimObjSetMap
     * @return
     */
    private static Map<String, Map<String, Set<Dim>>> getDimTypeDimIdDimMap(Map<String, Set<BusiRoleDimObj>> dimObjSetMap) {
        // Builds the map in two passes: first it groups dimension ids by type, then it loads the
        // dimensions of each type.
        Map<String, Map<String, Set<Dim>>> dimTypeDimIdDimMap = new HashMap<>(8);
        //<业务对象,<业务数据>>
        Map<String, Set<String>> dimTypeSmallDimIdSetMap = new HashMap<>(8);
        //设置业务对象
        for (Map.Entry<String, Set<BusiRoleDimObj>> dimObjSet : dimObjSetMap.entrySet()) {
            Set<BusiRoleDimObj> value = dimObjSet.getValue();
            if (null != value && !value.isEmpty()) {
                for (BusiRoleDimObj one : value) {
                    String dimTypeSmall = one.getDimTypeSmall();
                    Long dimId = one.getDimId();
                    // Ids are grouped under their type as strings, and the set removes duplicates
                    // across roles. For example, two roles both holding id 5 of one type add "5"
                    // once.
                    dimTypeSmallDimIdSetMap.computeIfAbsent(dimTypeSmall, k -> new HashSet<>(8))
                            .add(StringUtils.getStringValue(dimId));
                }
            }
        }
        //先验空
        if (null == dimTypeSmallDimIdSetMap || dimTypeSmallDimIdSetMap.isEmpty()) {
            // Returns an empty map when no role has dimension objects, and no dimension query
            // runs.
            return dimTypeDimIdDimMap;
        }
        //设置数据
        for (Map.Entry<String, Set<String>> dimTypeSmallDimIdSet : dimTypeSmallDimIdSetMap.entrySet()) {
            String dimTypeSmall = dimTypeSmallDimIdSet.getKey();
            Set<String> dimIdSet = dimTypeSmallDimIdSet.getValue();
            if (StringUtils.isEmpty(dimTypeSmall) || CollectionUtils.isEmpty(dimIdSet)) {
                // A group with an empty type or no ids is skipped and gets no entry, so lookups
                // for it later return null.
                continue;
            }
            // One query per dimension type. Roles holding ids {1,2} of one type and {7} of another
            // lead to two calls.
            Map<String, Set<Dim>> dimIdDimSetMap = IsoDimHelper.getDimSetMap(dimIdSet, "id", dimTypeSmall);
            dimTypeDimIdDimMap.put(dimTypeSmall, dimIdDimSetMap);
        }
        return dimTypeDimIdDimMap;
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The list's own custom parameters are copied into the edit form's parameters, so the edit
        // form receives the same context values.
        Map<String, Object> customParams = e.getParameter().getCustomParams();
        Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.putAll(originalCustParams);
        // When the custom form id parameter is set, the edit form id is replaced by its value.
        String customBizRoleEditFormNum = getBizRoleEditFormNum();
        if (StringUtils.isNotEmpty(customBizRoleEditFormNum)) {
            //设置业务角色编辑表单标识
            e.getParameter().setFormId(customBizRoleEditFormNum);
        }

        //按当前行主键记录打开的业务角色子页面
        String pkValue = String.valueOf(getFocusRowPkId());
        // Child page id is the list page id plus "_perm_busirole_" plus the row key. For page P1
        // and key 100, this gives "P1_perm_busirole_100".
        String pageId = this.getView().getPageId() + "_perm_busirole_" + pkValue;
        IFormView iFormView = getView().getView(pageId);
        if (iFormView == null) {
            // Recorded only when no view with that id is open yet, so beforeClosed can find the
            // page later.
            recordOpenedChildPage(pageId);
        }

    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        //特殊用户显示时不做校验
        FormShowParameter fsp = e.getFormShowParameter();
        // With the special-user flag set to "true", every check below is skipped and the list
        // opens.
        String showFormSpecial = (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }
        //存在无法显示的提示信息时，取消打开并弹出提示信息
        String unableShowInfo = (String) fsp.getCustomParam("formShowParm_show_unableInfo");
        // A non-empty unable-to-show message cancels the opening and shows that message as the
        // reason.
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;
        }

        // The cast assumes the list is always opened with a ListShowParameter.
        ListShowParameter lsp = (ListShowParameter) fsp;
        if (!lsp.isLookUp()) {
            // Only a non-lookup opening goes through the admin check. Lookup pickers skip it.
            PermCommonUtil.showMesIfUserIsNotAdmin(e);
        }
    }

    @Override
    public void initialize() {
        super.initialize();

        //隐藏包含下级、包含当前
        getView().setVisible(Boolean.FALSE, new String[]{"iscontainnow", "iscontainlower"});
        //非lookUp时隐藏面板
        ListShowParameter lsp = (ListShowParameter) this.getView().getFormShowParameter();
        boolean lookUp = lsp.isLookUp();
        if (!lookUp) {
            // The panel flexpanelap1 stays visible only when the list is opened as a lookup.
            getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
        }

        TreeView tv = (TreeView) this.getControl("treeview");
        if (tv != null) {
            // Registers this plugin so treeNodeClick gets the clicks from the role group tree.
            tv.addTreeNodeClickListener(this);
        }
        //预先加载当前管控维度、实体标识
        curCtrlType = getCtrlType();
        curCtrlTypeEntNum = getCtrlTypeEntityNum();
    }

    /**
     * 重写beforeClosed()，当存在编辑状态的分配用户、分配用户组等子页面时，禁止页面关闭
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //来源为switchbizrole时不做校验
        String source = e.getSource().toString();
        // A close whose source string contains "switchbizrole" skips the open-child-page check.
        if (source.contains("switchbizrole")) {
            return;
        }
        // The JSON set is written by recordOpenedChildPage. Ids are never removed from it, so a
        // page that has already closed just returns no view below.
        String childPageSetJson = getPageCache().get("childPageSet");
        if (StringUtils.isNotEmpty(childPageSetJson)) {
            Set<String> childPageSet = JSON.parseObject(childPageSetJson, Set.class);
            for (String childPageId : childPageSet) {
                // The first recorded child page still open cancels the close and shows one
                // message. Closed pages are passed over.
                IFormView view = getView().getView(childPageId);
                if (view != null) {
                    getView().showMessage(ResManager.loadKDString("当前存在未关闭的“业务角色”编辑状态页签，请先关闭后再退出，编辑状态的页签可能有：“分配用户”、“分配用户组”等。",
                            "BusiRoleListPlugin_0", SYSTEM_TYPE, new Object[0]));
                    e.setCancel(true);
                    return;
                }
            }
        }
    }


    private void showBizRoleAssignUser(String formId, AfterDoOperationEventArgs afterDoOperationEventArgs) {
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // Does nothing when no row is selected. With more than one row it shows a tip and opens
        // nothing.
        if (selectedRows == null || selectedRows.isEmpty()) return;
        if (selectedRows.size() > 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选中一行。", "BusiRoleListPlugin_1",
                            SYSTEM_TYPE, new Object[0]));
            return;
        }
        Map<String, Object> param = new HashMap<>();
        // The selected primary key is cast to Long, the same type beforeDoOperation uses to build
        // the matching page id.
        Long bizroleId = (Long) selectedRows.get(0).getPrimaryKeyValue();
        param.put("id", bizroleId);
        param.put("FromList", "true");
        // FromList is passed as "true". The close callback refreshes the list when the form
        // closes.
        showForm(formId, param, new CloseCallBack(this, CLOSECALLBACK_EDIT), afterDoOperationEventArgs);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Any other action id is ignored.
        if (e.getActionId().equals(CLOSECALLBACK_EDIT)) {
            BillList billList = (BillList) this.getControl("billlistap");
            billList.refresh();
        }
    }

    private void showForm(String formId, Map<String, Object> params, CloseCallBack closeCallBack, AfterDoOperationEventArgs afterDoOperationEventArgs) {
        if (params == null)
            return;
        FormShowParameter fsp = new FormShowParameter();
        IFormView fv = null;
        //同一业务角色、同一表单使用相同的pageId
        String bizRoleId = params.get("id").toString();
        // The page id joins role id, form id and list page id. For example,
        // "100-perm_bizroleassignuser-P1" is the same id beforeDoOperation checks, so a second
        // click on that role redirects to the open tab.
        String newPageId = bizRoleId + "-" + formId + "-" + getView().getPageId();
        fsp.setPageId(newPageId);

        fv = this.getView().getView(newPageId);
        // The lock is taken and the page recorded only when no view with this id is open.
        // Otherwise the form is shown again under the existing id.
        if (fv == null) {
            //增加该场景的互斥校验：不能编辑当前业务角色
            StringBuilder sbErrorInfo = new StringBuilder();
            String opkey;
            // Any form other than assign-user locks under the assign-user-group operation key.
            if (formId.equals(BIZROLEASSIGNUSER)) {
                opkey = "donothing_bizroleassignuser";
            } else {
                opkey = "donothing_bizroleassignusrgrp";
            }
            // Tries to lock the role record for this operation. When the lock is held elsewhere,
            // it returns false and writes the reason into sbErrorInfo.
            boolean require = MutexHelper.require("perm_busirole", bizRoleId,
                    opkey, sbErrorInfo);
            //互斥标识及互斥类型成对缓存
            IPageCache pageCache = this.getPageCache();
            String type = "BUSIROLE_MUTEXT_TYPE|" + pageCache.getPageId();
            // Cache key shared with pageRelease. Both build it from this page's page cache id.
            Map<String, String> busiRoleMutexTypeMap = CacheMrg.getCache(type);
            //为空验证
            if (CollectionUtils.isEmpty(busiRoleMutexTypeMap)) {
                // Starts a new map when nothing is cached for this page yet.
                busiRoleMutexTypeMap = new HashMap<>(8);
            }
            // Stored as "entity|id" under "operation key|id", because MutexHelper.release needs all
            // three values. The map holds one entry per operation key and role, so each role
            // opened from this list keeps its own entry.
            busiRoleMutexTypeMap.put(opkey + "|" + bizRoleId, "perm_busirole|" + bizRoleId);
            // The whole map is written back, because changes to the map read from CacheMrg are
            // stored only by this put.
            CacheMrg.putCache(type, busiRoleMutexTypeMap);
            //存在互斥错误时，将互斥报错信息重置为自定义互斥信息
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // A failed operation is marked successful and its datamutex errors are removed. The
            // lock failure is reported instead by the message shown below.
            if (!operationResult.isSuccess()) {
                operationResult.setSuccess(true);
                List<OperateErrorInfo> allErrorInfos = operationResult.getAllErrorInfo();
                if (!CollectionUtils.isEmpty(allErrorInfos)) {
                    allErrorInfos.removeIf(allErrorInfo -> ("datamutex".equals(allErrorInfo.getErrorCode())));
                }
            }
            if (!require) {
                //如果互斥错误，以查看态打开以不影响流程
                this.getView().showMessage(sbErrorInfo.toString());
                // When the lock could not be taken, the form opens read-only in view status, so
                // the flow can continue.
                fsp.setStatus(OperationStatus.VIEW);
            } else {
                fsp.setStatus(OperationStatus.EDIT);
            }
            //记录被打开的子页面
            this.recordOpenedChildPage(newPageId);
        }

        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Opens as a new main tab with the given form id. Only the assign-user-group form gets a
        // fixed caption.
        fsp.setFormId(formId);
        //为参数子页面赋值，标题统一为分配用户组
        if (BusiRoleListPlugin.BIZROLEASSIGNUSRGRP.equals(formId)) {
            fsp.setCaption(ResManager.loadKDString("分配用户组", "BusiRoleListPlugin_2",
                    SYSTEM_TYPE, new Object[0]));
        }

        // The list's custom parameters go in first and params after, so "id" and "FromList" win on
        // any key clash.
        fsp.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
        fsp.getCustomParams().putAll(params);
        if (closeCallBack != null)
            fsp.setCloseCallBack(closeCallBack);
        this.getView().showForm(fsp);
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        //释放打开业务角色的同时存在的【分配用户】和【分配用户组】编辑态子页签时产生的互斥
        IPageCache pageCache = this.getPageCache();
        // Same cache key as in showForm, so it reads the locks taken from this list page.
        String type = "BUSIROLE_MUTEXT_TYPE|" + pageCache.getPageId();
        //获取被缓存的互斥标识类型以及互斥标识
        Map<String, String> busiRoleMutexTypeMap = CacheMrg.getCache(type);
        //为空验证
        if (CollectionUtils.isEmpty(busiRoleMutexTypeMap)) {
            // The cache entry is cleared even when empty, so nothing stays behind for this page
            // id.
            CacheMrg.clearCache(type);
            return;
        }
        for (Map.Entry<String, String> entry : busiRoleMutexTypeMap.entrySet()) {
            // The key "donothing_bizroleassignuser|100" gives the operation key. The value
            // "perm_busirole|100" gives entity "perm_busirole" and id "100". These are the three
            // values release needs.
            String mutex_oper_key = entry.getKey().split("\\|")[0];
            String value = entry.getValue();
            final String[] split = value.split("\\|");
            String mutex_entity_key = split[0];
            String mutex_obj_id = split[1];

            MutexHelper.release(mutex_entity_key, mutex_oper_key, mutex_obj_id);
        }
        // Removes the map after releasing, so a repeated release of this page finds nothing to
        // free.
        CacheMrg.clearCache(type);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter resultFilter = null;
        // The user type is a comma-separated string. Each non-empty part other than "7" is trimmed
        // and kept.
        String curUserType = RequestContext.get().getUserType();
        List<String> userTypeList = new ArrayList<String>();
        if (StringUtils.isNotEmpty(curUserType)) {
            String[] userTypes = curUserType.split(",");
            for (String userType : userTypes) {
                //1.去除用户类型7
                if (StringUtils.isEmpty(userType) || "7".equals(userType))
                    continue;
                userType = userType.trim();
                userTypeList.add(userType);
            }
        }
        //2.按照用户类型过滤
        if (userTypeList != null && !userTypeList.isEmpty()) {
            QFilter userTypeFilter = null;
            for (String userType : userTypeList) {
                if (userTypeFilter == null) {
                    // The four conditions match the type as the whole value, in the middle, at the
                    // end or at the start of a comma list. For type "2", they match "2", "1,2,3",
                    // "1,2" and "2,3", but not "12".
                    userTypeFilter = new QFilter("usertype", "like", "%," + userType + ",%").or(new QFilter("usertype", "=", userType))
                            .or(new QFilter("usertype", "like", "%," + userType)).or(new QFilter("usertype", "like", userType + ",%"));
                } else {
                    // Each further type is OR-ed on, so a role is listed when its usertype holds
                    // any one of the user's types.
                    userTypeFilter = userTypeFilter.or(new QFilter("usertype", "like", "%," + userType + ",%")).or(new QFilter("usertype", "=", userType))
                            .or(new QFilter("usertype", "like", "%," + userType)).or(new QFilter("usertype", "like", userType + ",%"));
                }
            }
            resultFilter = userTypeFilter;
        }

        // The built condition is appended to the filters the list already has.
        e.getQFilters().add(resultFilter);
    }

    /**
     * 从pageCache和customParam中获取当前控制策略标识
     *
     * @return
     */
    private String getCtrlType() {
        // The page cache wins, so a value resolved on an earlier call is reused without a query.
        String ctrlType = getPageCache().get("FormShowParam_dimension");
        if (StringUtils.isNotEmpty(ctrlType)) {
            return ctrlType;
        }
        // The custom parameter holds a business object id. It is turned into the control type
        // number through perm_ctrltype.
        ctrlType = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
        if (StringUtils.isEmpty(ctrlType)) {
            // Without a parameter, the control type defaults to "DIM_ORG".
            ctrlType = "DIM_ORG";
        } else {
            DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
                    "number", new QFilter[]{new QFilter("bizobjectid", "=", ctrlType)});
            // If no control type matches the business object, the raw parameter value is kept as
            // the control type.
            if (curCtryTypeObj != null) {
                ctrlType = curCtryTypeObj.getString("number");
            }
        }
        // The result is cached so later calls skip the parameter read and the query.
        getPageCache().put("FormShowParam_dimension", ctrlType);
        return ctrlType;
    }

    /**
     * 从pageCache和customParam中获取当前控制策略实体标识
     *
     * @return
     */
    private String getCtrlTypeEntityNum() {
        // Resolves in order: page cache, then custom parameter, then a reverse lookup by
        // curCtrlType. A found value is cached.
        String ctrlTypeEntNum = getPageCache().get("FormShowParam_CtrlType_EntityNum");
        if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
            return ctrlTypeEntNum;
        }
        ctrlTypeEntNum = (String) getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_EntityNum");
        if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
            getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
            return ctrlTypeEntNum;
        }
        //由当前控制策略编码反查实体标识
        DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache("perm_ctrltype",
                "bizobjectid.id", new QFilter[]{new QFilter("number", "=", curCtrlType)});
        if (curCtrlTypeObj == null) {
            // When nothing matches, the empty parameter value is returned and nothing is cached,
            // so the next call queries again.
            return ctrlTypeEntNum;
        }
        ctrlTypeEntNum = curCtrlTypeObj.getString("bizobjectid.id");
        getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
        return ctrlTypeEntNum;
    }

    /**
     * 从FormShowParameter中获取自定义参数
     *
     * @return
     */
    private String getBizRoleEditFormNum() {
        // Returns null both when the parameter is absent and when it is empty, so callers check
        // for a non-empty value.
        String bizRoleEditFormNum = (String) getView().getFormShowParameter().getCustomParam(FSP_BIZROLE_EDIT_FORMNUM);
        if (StringUtils.isNotEmpty(bizRoleEditFormNum)) {
            return bizRoleEditFormNum;
        }
        return null;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //限制操作，防止重复打开
        if (args.getSource() instanceof FormOperate) {
            FormOperate formOperate = (FormOperate) args.getSource();
            String operationKey = formOperate.getOperateKey();
            // Each of the two role list layouts has one page per list page. An open one is brought
            // to front, and the operation is cancelled so afterDoOperation opens no second tab.
            if (Objects.equals("donothing_roleassignuserlist", operationKey)
                    || Objects.equals("donothing_roleassignusrgrplist", operationKey)) {
                // For example, "donothing_roleassignuserlist" on page P1 checks page id
                // "perm_busiroleuser_layout-P1".
                String formId = "donothing_roleassignuserlist".equals(operationKey) ? "perm_busiroleuser_layout" : "perm_busiroleusrgrp_layout";
                String newPageId = formId + "-" + getView().getPageId();
                IFormView fv = getView().getView(newPageId);
                if (fv != null) {
                    PermCommonUtil.redirectToExistedPage(newPageId, getView());
                    args.setCancel(true);
                }
                // These two keys return here whether or not a page was found, so the checks below
                // never see them.
                return;
            }
            if ("delete".equals(operationKey)) {
                //点击删除按钮，先判断是否有选中业务角色
                Object[] selectedIdArr = args.getListSelectedData().getPrimaryKeyValues();
                // Delete with nothing selected returns without setting any log variables.
                if (null == selectedIdArr || 0 == selectedIdArr.length) {
                    return;
                }
                //设置高级变量，实现日志记录
                OperateOption option = formOperate.getOption();
                // The log variables are set on the operation option only when permission logging
                // is enabled.
                if (PermCommonUtil.isEnablePermLog()) {
                    option.setVariableValue("ENTSAVE_PERMLOG", "1");
                    option.setVariableValue("permlog_op", "delete");
                    option.setVariableValue("permlog_opbtn", ConstantsHelper.getDel());
                    option.setVariableValue("permlog_interfacemethod", "kd.bos.permission.formplugin.BusiRoleListPlugin.beforeDoOperation");
                    option.setVariableValue("permlog_busitype", "busirole_role_del");
                    option.setVariableValue("permlog_formnum", "perm_busirole");
                }
            } else if ("donothing_bizroleassignuser".equals(operationKey)
                    || "donothing_bizroleassignusrgrp".equals(operationKey)) {
                IFormView fv = null;
                Object[] selectedIdArr = args.getListSelectedData().getPrimaryKeyValues();
                // Continues only when exactly one row is selected. Otherwise the operation goes
                // on, and showBizRoleAssignUser handles the empty or multiple selection.
                if (null == selectedIdArr || selectedIdArr.length != 1) {
                    return;
                }
                String formId = "donothing_bizroleassignuser".equals(operationKey) ? BIZROLEASSIGNUSER : BIZROLEASSIGNUSRGRP;
                Long bizRoleId = (Long) selectedIdArr[0];
                // Built the same way as the page id in showForm, so an already open assign form
                // for this role is found here.
                String newPageId = bizRoleId + "-" + formId + "-" + getView().getPageId();
                fv = getView().getView(newPageId);
                if (fv != null) {
                    // Redirects to the open tab and cancels the operation, so afterDoOperation
                    // does not open the form again.
                    PermCommonUtil.redirectToExistedPage(newPageId, getView());
                    args.setCancel(true);
                    return;
                }
            }
        }

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeView tv = (TreeView) this.getControl("treeview");
        // Uses the tree's focus node id rather than the event. An empty id changes nothing.
        String focusNodeId = tv.getTreeState().getFocusNodeId();
        if (StringUtils.isNotEmpty(focusNodeId)) {
            if (ROOTNODEID.equals(focusNodeId)) {
                // The root clears the stored group. Any other node stores its id as the selected
                // group in the page cache.
                this.getView().getPageCache().remove("selBusiRoleGroup");
            } else {
                this.getView().getPageCache().put("selBusiRoleGroup", focusNodeId);
            }
        }

    }

    /**
     * 警告：按钮[分配用户]和[分配用户组]，不要打开同一个业务角色的多个编辑表单！！！
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (Objects.equals("donothing_roleassignuserlist", operateKey)
                || Objects.equals("donothing_roleassignusrgrplist", operateKey)) {
            // Opens the chosen layout as a list in a new main tab. The page id matches what
            // beforeDoOperation checks, so later clicks redirect to it.
            ListShowParameter lsp = new ListShowParameter();
            String formId = "donothing_roleassignuserlist".equals(operateKey) ? "perm_busiroleuser_layout" : "perm_busiroleusrgrp_layout";
            lsp.setBillFormId(formId);
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            lsp.setPageId(formId + "-" + getView().getPageId());
            this.getView().showForm(lsp);
            return;
        } else if ("donothing_bizroleassignuser".equals(operateKey)) {
            // Both assign operations go through showBizRoleAssignUser, which checks the selection
            // and then takes the role lock.
            showBizRoleAssignUser(BIZROLEASSIGNUSER, afterDoOperationEventArgs);
        } else if ("donothing_bizroleassignusrgrp".equals(operateKey)) {
            showBizRoleAssignUser(BIZROLEASSIGNUSRGRP, afterDoOperationEventArgs);
        }
    }

    /**
     * 缓存打开的子页面标识；
     * 页面关闭时，如果存在未关闭的子页面，提醒关闭
     */
    private void recordOpenedChildPage(String childPageId) {
        // Reads the cached JSON set, adds the id and writes the set back. An id already present is
        // kept once.
        String childPageSetJson = getPageCache().get("childPageSet");
        Set<String> childPageSet = null;
        if (StringUtils.isNotEmpty(childPageSetJson)) {
            childPageSet = JSON.parseObject(childPageSetJson, HashSet.class);
        } else {
            childPageSet = new HashSet<>(8);
        }
        childPageSet.add(childPageId);
        getPageCache().put("childPageSet", JSON.toJSONString(childPageSet));
    }

}
