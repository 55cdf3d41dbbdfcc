/*
 * Lets an administrator grant one user permissions directly, per dimension object such as an
 * organisation, covering function permissions, field permissions and field schemes, and either
 * old-style data permissions or data rules. Dimension tabs list the assigned objects; clicking
 * rows stores the page-cache key lastEntryRowClick as "dimType|dimId", or several such keys joined
 * by commas in batch mode, and the permission trees and grids are then built for that key. Edits
 * stay in the page cache: an original and a current map per tree (tree_funcperm, tree_fieldperm,
 * tree_dataperm, tree_datarule), each mapping a source key to a JSON string, plus change, removal,
 * empty-dimension and error sets read through AssignPermCacheUtil. Handlers reload these maps and
 * write the changed ones back before returning. Saving validates them, then dispatches a
 * background job carrying this page's id, and the job's close callback merges returned ids and
 * resets the caches.
 */
package kd.bos.permission.formplugin.plugin.user;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IPageCache;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.service.PermissionServiceImpl;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import java.util.HashSet;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.Vector;
import java.util.Arrays;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.permission.cache.helper.AppHelper;
import java.util.LinkedHashSet;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.permission.cache.helper.FieldPermSchemeHelper;
import joptsimple.internal.Strings;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeQuickAddNewEvent;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.formplugin.constant.form.AssignPermConst;

/**
 * Form plugin for assigning direct permissions to a user.
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin
    implements IBillPlugin,
        TreeNodeQueryListener,
        TreeNodeClickListener,
        TabSelectListener,
        RowClickEventListener,
        BeforeF7SelectListener,
        BeforeQuickAddNewListener,
        SearchEnterListener {

    /**
     * Static single-thread pool shared by every instance of this plugin; resetEntryInfo and
     * clearTreeViewAndEntry submit their entry-clearing work to it and then block on Future.get,
     * so the grids are empty before those methods go on to hide panels and drop node keys.
     */
    private static ThreadPool pool = ThreadPools
            .newFixedThreadPool("Perm_UserDirectAssignPermMultiPlugin_Pool", 1);

  private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

  /**
   * Helper over this page's cache for function-tree data: the assignable resource tree, cloud,
   * app, entity and permission item name maps, entity field names and entity info. It is created
   * in initialize, so it is null before that event.
   */
  private FuncPermTreeUtil funcPermTreeUtil;

  /**
   * Helper over this page's cache for the original and current assignment maps, the change and
   * removal sets, the empty-dimension map, the dimension info map and the three setting error
   * maps. Getters return deserialized copies that must be put back to persist.
   */
  private AssignPermCacheUtil assignPermCacheUtil;

  private static final String VALUE_TRUE = "true";

  /**
   * Virtual source key under which a multi-row selection collects its combined function permission
   * list; it is stored beside real "dimType|dimId" keys in tree_funcperm and as a big object, and
   * it is never marked as a changed dimension.
   */
  private static final String BATCH_ASSIGN = "batchAssign";

  private static final String CLOSECALLBACK_ADDDIM = "closeCallBack_addDim";

  private static final String DIMNUM_ID = "dimnum_id";

  /**
   * Same text as the literal lastEntryRowClick key used throughout; it holds "dimType|dimId" for
   * one selected row or several such keys joined by commas when more rows are selected.
   */
  private static final String PGCACHE_LASTENTRYROWCLICK = "lastEntryRowClick";

  /**
   * Same text as the literal lastClickDimTab key; tabSelected compares against it to ignore
   * reselecting the current dimension tab, and delDimTab removes it so the next selection reloads.
   */
  private static final String PGCACHE_LASTCLICK_DIMTAB = "lastClickDimTab";

  private static final String PGCACHE_LASTCLICK_PERMTAB = "lastClickPermTab";

  private static final String PGCACHE_LASTCLICK_DATARULETAB = "lastClickDataRuleTab";

  private static final String PGCACHE_LASTCLICK_FIELDTAB = "lastClickFieldTab";

  private static final String PGCACHE_LASTCLICK_DATAPERM_NODE = "lastClickDataPermNode";

  private static final String PGCACHE_LASTCLICK_DATARULE_NODE = "lastClickDataRuleNode";

  /**
   * Key of the JSON list of dimension tab keys, each "bizobjectNumber|name"; initDimTab creates
   * it, and adding or deleting a tab rewrites it.
   */
  private static final String PGCACHE_DIMTABKEYS = "pgcache_dimtabkeys";

  /**
   * Key of the JSON map dimType -> (dimId -> comma-joined record); the record parts are dimension
   * id, include-sub flag, include-sub change toggle, user permission id, field permission id and
   * data permission id.
   */
  private static final String PGCACHE_USER_ASSIGN_INFO = "pgcache_user_assign_dim_info";

  private static final String PGCACHE_DATARULE = "pgcache_datarule";

  private static final String PGCACHE_BDDATARULE = "pgcache_bddatarule";

  /**
   * Same text as the literal batchAssignFlag key, which entryRowClick sets to "true" when more
   * than one dimension row is selected and removes for zero or one.
   */
  private static final String PGCACHE_BATCH_ASSIGN = "batchAssignFlag";

  /**
   * Read once in initialize. True keeps the old filter-grid data permission tab and the methods
   * that flush it; false keeps the data rule tab, and needUpdateDataPermPageCache and
   * clearDataPermFilterGrid then return at once.
   */
  private boolean hasEnableOldDataRule;

  /**
   * Gatekeeper before the form opens. The special-user entry opens without checks; a non-empty
   * formShowParm_show_unableInfo from the opener cancels with that text as the message; otherwise
   * the logged-in operator, not the user being granted, must be an administrator or an admin
   * partner user.
   */
  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {

    String showFormSpecial =
        (String)
            e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
    if (VALUE_TRUE.equals(showFormSpecial)) {
      return;
    }
    String unableShowInfo =
        (String)
            e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
    if (StringUtils.isNotEmpty(unableShowInfo)) {
      e.setCancel(true);
      e.setCancelMessage(unableShowInfo);
      return;
    }

    long userId = RequestContext.get().getCurrUserId();
    if (!PermissionServiceHelper.isAdminUser(userId) && !PermFormCommonUtil.isAdminPartnerUser(userId)) {
      e.setCancel(true);
      e.setCancelMessage(ConstantsHelper.getAdminCannotUseDesc());
    }
  }

  /**
   * Creates both cache helpers over this page's cache and reads the old-data-rule switch; every
   * later handler relies on these three fields, so nothing that uses them may run before
   * super.initialize and these assignments.
   */
  @Override
  public void initialize() {
    super.initialize();
    funcPermTreeUtil = new FuncPermTreeUtil(getPageCache());
    assignPermCacheUtil = new AssignPermCacheUtil(getPageCache());
    this.hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
  }

  /**
   * Swaps the form's entity type for one built by PermCommonUtil.getNewEntityType, passing a map
   * that pairs the entry dim_entry with its field entitydimtype; that map is the only input this
   * plugin adds.
   */
  @Override
  public void getEntityType(GetEntityTypeEventArgs e) {
    super.getEntityType(e);
    MainEntityType originalEntityType = e.getOriginalEntityType();

    Map<String, String> entryFieldMap = new HashMap<>(8);
    entryFieldMap.put("dim_entry", "entitydimtype");
    MainEntityType newEntityType = PermCommonUtil.getNewEntityType(originalEntityType, entryFieldMap);
    e.setNewEntityType(newEntityType);
  }

  /**
   * Registers this plugin on the four tab controls, the four clickable keys, two toolbars, three
   * entry grids, five trees, four F7 fields and five search boxes; a control left out here sends
   * no events to the handlers below.
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    Tab dimTab = getControl("dimtab");
    dimTab.addTabSelectListener(this);

    Tab permTab = getControl("tabap");
    permTab.addTabSelectListener(this);

    Tab dataRuleTab = getControl("tab_datarule");
    dataRuleTab.addTabSelectListener(this);

    Tab fieldTab = getControl("tab_fieldperm");
    fieldTab.addTabSelectListener(this);

    // These keys reach click(): adddimtab and deldimtab arrive there as Vector sources, the two
    // node buttons as Button sources, and beforeClick sees the buttons first.
    this.addClickListeners("btn_addnode", "btn_delnode", "adddimtab", "deldimtab");

    // Toolbar items reach itemClick, which handles baritem_save and baritem_dim_add.
    this.addItemClickListeners("tbmain", "toolbar_dim");

    EntryGrid entryGrid = getControl("dim_entry");
    entryGrid.addRowClickListener(this);

    // Rows clicked in the two scheme grids only write the entity and app used for a detail view;
    // see the end of entryRowClick.
    EntryGrid entryGridSensitiveFps = getControl("entryentity_fps_sensitive");
    entryGridSensitiveFps.addRowClickListener(this);

    EntryGrid entryGridFps = getControl("entryentity_fps");
    entryGridFps.addRowClickListener(this);

    // 可授功能权限树形控件的加载及事件
    TreeView allFuncPermTv = getControl("tree_allfunctionperm");
    allFuncPermTv.addTreeNodeQueryListener(this);

    // 功能权限
    TreeView funcPermTv = getControl("tree_funcperm");
    funcPermTv.addTreeNodeQueryListener(this);

    // 字段权限
    TreeView fieldPermTv = getControl("tree_fieldperm");
    fieldPermTv.addTreeNodeQueryListener(this);
    // Of the five trees only the field, data permission and data rule trees react to node clicks;
    // the two function trees just load children lazily.
    fieldPermTv.addTreeNodeClickListener(this);

    // 数据权限
    TreeView dataPermTv = getControl("tree_dataperm");
    dataPermTv.addTreeNodeQueryListener(this);
    dataPermTv.addTreeNodeClickListener(this);

    TreeView dataRuleTv = getControl("tree_datarule");
    dataRuleTv.addTreeNodeQueryListener(this);
    dataRuleTv.addTreeNodeClickListener(this);

    BasedataEdit userEdit = getControl("user");
    userEdit.addBeforeF7SelectListener(this);

    BasedataEdit permItemBdEdit = getControl("permitem");
    permItemBdEdit.addBeforeF7SelectListener(this);

    BasedataEdit dataRuleBdEdit = getControl("datarule");
    dataRuleBdEdit.addBeforeF7SelectListener(this);
    dataRuleBdEdit.addBeforeQuickAddNewListener(this);

    BasedataEdit bdDataRuleBdEdit = getControl("bddatarule");
    bdDataRuleBdEdit.addBeforeF7SelectListener(this);
    bdDataRuleBdEdit.addBeforeQuickAddNewListener(this);

    // search绑定
    Search funcPermSearch = getControl("searchap");
    funcPermSearch.addEnterListener(this);
    Search userFuncPermSearch = getControl("userfuncpermsearchap");
    userFuncPermSearch.addEnterListener(this);
    Search fieldPermSearch = getControl("fieldpermsearchap");
    fieldPermSearch.addEnterListener(this);
    Search dataPermSearch = getControl("datapermsearchap");
    dataPermSearch.addEnterListener(this);
    Search dataRuleSearch = getControl("datarulesearchap");
    dataRuleSearch.addEnterListener(this);
  }

  /**
   * Initial load: reads the user from the show parameter, marks that user as being edited when
   * opened in EDIT status, caches the operator's scope, warns about oversized assignments, shows
   * one of the two data tabs, and builds the dimension tabs; the node buttons and settings panels
   * start disabled or hidden.
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    // loadUserInfo returns 0 when paramUserId is missing, and the calls below then run with user
    // id 0.
    Long userId = loadUserInfo();
    FormShowParameter fsp = getView().getFormShowParameter();
    String filterAppNumCache = (String) fsp.getCustomParam("FormShowParam_appNum");
    if (!StringUtils.isEmpty(filterAppNumCache)) {
      this.getPageCache().put("FormShowParam_appNum", filterAppNumCache);
    }
    OperationStatus status = fsp.getStatus();
    // Only an EDIT opening adds the editing mark; release removes it again, under the same EDIT
    // condition, when the form closes.
    if (OperationStatus.EDIT.equals(status)) {
      // 如果是以编辑形式打开的，表示正在编辑该用户权限
      UserHelper.addEditingPermUserId(Lists.newArrayList(userId + ""));
    }
    loadAdminInfo();
    notifyTooMuchAssignPerm(userId);

    // Exactly one of the two data tabs stays visible: the old filter-grid data permission tab when
    // the old switch is on, otherwise the data rule tab.
    if (!this.hasEnableOldDataRule) {
      this.getView().setVisible(Boolean.FALSE, "tab_perm_dataperm");
    } else {
      this.getView().setVisible(Boolean.FALSE, "tab_perm_datarule");
    }

    // 设置维度类型下拉框itemClasstype
    ItemClassTypeEdit selectDimTypeFields = this.getControl("dimtype");
    PermCommonUtil.buildDimTypeItemClassType(selectDimTypeFields);
    // Runs after dimtype's item class type is set up, because selecting a dimension tab writes
    // dimtype.
    initDimTab();

    // The node buttons stay disabled until a single dimension row is clicked, which enables them
    // in entryRowClick.
    this.getView().setEnable(Boolean.FALSE, "btn_addnode", "btn_delnode");

    this.getView().setVisible(Boolean.FALSE, "filtergrid_dataperm", "tab_datarule", "tab_fieldperm");
  }

  /**
   * Caches the operator's charged apps under pageCache_adminChargeApp and, with system authority
   * enabled, their menu and app permissions under pageCache_adminSysPerm; nothing is cached for
   * the special-user entry or when the lists are empty.
   */
  private void loadAdminInfo() {
    String showFormSpecial =
        (String)
            this.getView()
                .getFormShowParameter()
                .getCustomParam("FormShowParam_ShowForSpecialUser");
    if (!VALUE_TRUE.equals(showFormSpecial)) {
      Long adminUserId = RequestContext.get().getCurrUserId();
      // 获取当前管理员可管理的应用列表
      List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(adminUserId);
      if (adminChargeApps != null && !adminChargeApps.isEmpty()) {
        getPageCache()
            .put("pageCache_adminChargeApp", SerializationUtils.toJsonString(adminChargeApps));
      }

      // 启用系统权限时，获取管理员的菜单应用权限信息
      boolean enableSysAuthority = PermCommonUtil.isEnableSysAuthority();
      if (enableSysAuthority) {
        Map<String, Map<String, List<String>>> adminSysPerm =
            AdminPermCache.getAdminSysPerm(adminUserId);
        if (!CollectionUtils.isEmpty(adminSysPerm)) {
          // 管理员的菜单应用权限信息
          getPageCache()
              .putBigObject("pageCache_adminSysPerm", SerializationUtils.toJsonString(adminSysPerm));
        }
      }
    }
  }

  // 加载被授权用户信息，返回用户id
  private long loadUserInfo() {
    FormShowParameter fsp = getView().getFormShowParameter();
    // userId stays 0 when the parameter is missing: a tip asks the operator to pick the user
    // manually and the user field is still set to 0.
    long userId = 0L;
    String strUserId = (String) fsp.getCustomParam("paramUserId");
    if (StringUtils.isEmpty(strUserId)) {
      this.getView()
          .showTipNotification(
              ResManager.loadKDString(
                  "获取授权用户信息失败，请手动选择需要授权的用户。",
                  "UserDirectAssignPermMultiPlugin_1",
                  "bos-permission-formplugin",
                  new Object[0]));
    } else {
      getPageCache().put("paramUserId", strUserId);
      // Long.parseLong throws NumberFormatException on a non-numeric parameter; nothing in this
      // method catches it.
      userId = Long.parseLong(strUserId);
    }
    getModel().setValue("user", userId);
    String showForSpecialUser =
        (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
    // Copies the special-user flag into the page cache under the same key as the show parameter.
    if (VALUE_TRUE.equals(showForSpecialUser)) {
      getPageCache().put("FormShowParam_ShowForSpecialUser", VALUE_TRUE);
    }
    return userId;
  }

  /**
   * Only warns: when the user already holds more directly assigned permission rows than
   * AssignPermConst.MAXCOUNT_ASSIGNPERM, a message is shown and loading continues.
   */
  private void notifyTooMuchAssignPerm(Long userId) {

    int assignPermCount = DirectAuthorizeHelper.queryDirectAssignPermSize(userId);
    if (assignPermCount > AssignPermConst.MAXCOUNT_ASSIGNPERM) {
      this.getView().showMessage(ResManager.loadKDString(
          "当前被授权用户分配了太多权限数据，会有较差性能体验，建议删去此处分配，换用角色授权或全功能用户。",
          "UserDirectAssignPermMultiPlugin_2", "bos-permission-formplugin", new Object[0]));
    }
  }

  // 初始化维度tab列表
  private void initDimTab() {
    // Builds one tab per control type the user already has direct assignments in, keyed bizobject
    // number plus "|" plus name, then caches the tab keys and the assignment map in one put and
    // selects a tab.
    Tab tab = getControl("dimtab");
    List<String> allTabKeys = new ArrayList<>(10);

    // user_id is the id behind the user F7 field that loadUserInfo set.
    Long userId = (Long) getModel().getValue("user_id");

    // Map dimType -> (dimId -> comma-joined assignment record) for the user's direct assignments
    // as stored.
    Map<String, Map<String, String>> userDirectAssignDimOriMap =
        DirectAuthorizeHelper.getUserDirectAssignPermDim(userId);

    // 获取当前有效维度，统一对维度进行过滤
    Map<String, PermCtrlType> curValidEntPermCtrlTypeMap =
        IsoDimHelper.getEntPermCtrlTypeMap(
            new PermCtrlTypeReq(Sets.newHashSet("1"), null, null, null, null));

    // Keeps only types present in the currently valid control-type map, requested with the set
    // {"1"}; a stored type missing there gets no tab and its assignments are not shown.
    Map<String, Map<String, String>> userDirectAssignDim = new HashMap<>(8);
    for (Map.Entry<String, Map<String, String>> userDirectAssignDimOri :
        userDirectAssignDimOriMap.entrySet()) {
      String key = userDirectAssignDimOri.getKey();
      Map<String, String> value = userDirectAssignDimOri.getValue();
      if (curValidEntPermCtrlTypeMap.containsKey(key)) {
        userDirectAssignDim.put(key, value);
      }
    }

    // 单组织版，默认关联组织维度组织
    boolean isSingleOrg = PermCommonUtil.isSingleOrg();
    // The single-org edition hides flexpanelap2.
    if (isSingleOrg) {
      getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap2"});
    }

    Map<String, String> newDataMap = new HashMap<>(16);
    List<Map<String, Object>> items = new ArrayList<>(10);

    // No usable assignment: one tab is built for the control type whose bizobject is bos_org, and
    // that type gets an assignment map that stays empty unless single-org adds the root org.
    if (userDirectAssignDim.isEmpty()) {
      TabPageAp tabPageAp = new TabPageAp();
      DynamicObject orgDimType =
          BusinessDataServiceHelper.loadSingleFromCache(
              "perm_ctrltype",
              "id,name,bizobjectid",
              new QFilter[] {new QFilter("bizobjectid", "=", "bos_org")});
      String number = orgDimType.getString("bizobjectid.number");
      String name = orgDimType.getString("name");
      tabPageAp.setKey(number + "|" + name);
      tabPageAp.setName(new LocaleString(name));
      items.add(tabPageAp.createControl());
      allTabKeys.add(number + "|" + name);
      Map<String, String> dimInfo = new LinkedHashMap<>(16);
      // In single-org mode the root org becomes a preset dimension object with record "rootId,0,0,
      // , , ": include-sub 0, change toggle 0 and blank permission ids. It is also added to
      // addDimSet, emptyDimMap and dimInfoMap so it counts as a new object without function
      // permissions.
      if (isSingleOrg) {
        // 默认使用根组织
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        DynamicObject rootOrg =
            BusinessDataServiceHelper.loadSingleFromCache(
                Long.valueOf(rootOrgId), "bos_org", "id,number,name");
        if (rootOrg != null) {
          String dimNumber = rootOrg.getString("number");
          String dimName = rootOrg.getString("name");
          String dimPermInfo = String.join(",", String.valueOf(rootOrgId), "0", "0", " ", " ", " ");
          dimInfo.put(String.valueOf(rootOrgId), dimPermInfo);
          Set<String> addDimSet = assignPermCacheUtil.getAddDimSet();
          Map<String, String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();
          Map<String, String> dimInfoMap = assignPermCacheUtil.getDimInfoMap();
          String sourceKey = number + "|" + rootOrgId;
          addDimSet.add(sourceKey);
          emptyDimMap.put(sourceKey, name + "," + dimName);
          dimInfoMap.put(sourceKey, dimNumber + "," + dimName);
          // These three serialized sets are written in the same put as the tab keys and assignment
          // map below.
          newDataMap.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
          newDataMap.put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
          newDataMap.put("dimInfoMap", SerializationUtils.toJsonString(dimInfoMap));
        }
      }
      userDirectAssignDim.put(number, dimInfo);
    } else {
      // With existing assignments, tab order follows the list IsoDimHelper.getPermCtrlTypeList
      // returns for the kept type keys.
      Set<String> dimKeys = userDirectAssignDim.keySet();
      PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(null, null, null, null, dimKeys);
      List<PermCtrlType> ctrlTypeList = IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);
      for (PermCtrlType permCtrlType : ctrlTypeList) {
        String number = permCtrlType.getBizobjectid();
        String name = permCtrlType.getName();
        TabPageAp tabPageAp = new TabPageAp();
        tabPageAp.setKey(number + "|" + name);
        tabPageAp.setName(new LocaleString(name));
        items.add(tabPageAp.createControl());
        allTabKeys.add(number + "|" + name);
      }
    }

    tab.addControls(items);
    newDataMap.put(PGCACHE_DIMTABKEYS, SerializationUtils.toJsonString(allTabKeys));
    newDataMap.put(PGCACHE_USER_ASSIGN_INFO, SerializationUtils.toJsonString(userDirectAssignDim));
    getPageCache().put(newDataMap);

    // Selects the last clicked dimension tab when the cache has one, otherwise the first tab key.
    int size = allTabKeys.size();
    if (size > 0) {
      String lastClickTab = getPageCache().get(PGCACHE_LASTCLICK_DIMTAB);
      if (StringUtils.isEmpty(lastClickTab)) {
        lastClickTab = allTabKeys.get(0);
      }
      tab.selectTab(lastClickTab);
      tab.activeTab(lastClickTab);
    }
  }

  // 按tab key前缀分发tab切换事件
  public void tabSelected(TabSelectEvent e) {
    // Dispatches by key prefix: tab_perm_ for the four permission tabs, tabpage_ for the two data
    // rule pages, tab_fp_ for the three field permission pages; any other key is a dimension tab
    // key "dimType|name".
    String tabKey = e.getTabKey();
    if (tabKey.startsWith("tab_perm_")) {
      // 切换到权限
      permTabSelected(tabKey);
    } else if (tabKey.startsWith("tabpage_")) {
      dataRuleTabSelected(tabKey);
    } else if (tabKey.startsWith("tab_fp_")) {
      fieldTabSelected(tabKey);
    } else {
      String lastTabKey = getPageCache().get(PGCACHE_LASTCLICK_DIMTAB);
      // Reselecting the current dimension tab would clear and rebuild the rows, trees and
      // searches, so it is ignored.
      if (tabKey.equals(lastTabKey)) {
        // 当再次点击相同维度tab时，不刷新页面数据
        return;
      }
      dimTabSelected(tabKey);
    }
  }

    /**
     * Refills the rule grid or the base-data rule grid for the last clicked row and data rule node
     * from the current tree_datarule map. It returns without touching the grids when the row or
     * node has nothing cached; whichever page is shown, the other page's grid is emptied.
     */
    private void dataRuleTabSelected(String tabKey) {
        getPageCache().put("lastClickDataRuleTab", tabKey);
        String sourceKey = getPageCache().get("lastEntryRowClick");
        String nodeId = getPageCache().get("lastClickDataRuleNode");
        // 读取当前数据
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil
            .getAssignPermCurInfoMap();
        Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
        // One row's rules are a JSON map nodeId -> kind ("pgcache_datarule" or
        // "pgcache_bddatarule") -> entries.
        String dimCurDataRuleStr = curDataRule.get(sourceKey);
        if (StringUtils.isEmpty(dimCurDataRuleStr)) {
            return;
        }

        Map<String, Map<String, Map<String, String>>> dimCurDataRuleMap = (Map<String, Map<String, Map<String, String>>>) SerializationUtils
            .fromJsonString(dimCurDataRuleStr, Map.class);
        Map<String, Map<String, String>> curNodeSetting = dimCurDataRuleMap.get(nodeId);
        if (CollectionUtils.isEmpty(curNodeSetting)) {
            return;
        }

        // Node ids look like entity#<entityNum>@<appId>; the helper returns {appId, entityNum}, so
        // index 1 is the entity number.
        String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
        String entityNum = nodeInfoArr[1];
        if ("tabpage_datarule".equals(tabKey)) {
            // 先清空
            getModel().deleteEntryData("datarule_entry");
            Map<String, String> dataRuleSetting = curNodeSetting.get("pgcache_datarule");
            if (!CollectionUtils.isEmpty(dataRuleSetting)) {
                IDataModel dataModel = getModel();
                // beginInit and endInit wrap the batch row creation; each entry is permission item
                // id -> scheme id, and an empty scheme value gives a row whose datarule is null.
                dataModel.beginInit();
                TableValueSetter vs = new TableValueSetter();
                vs.addField("permitem");
                vs.addField("datarule");
                for (Map.Entry<String, String> entry : dataRuleSetting.entrySet()) {
                    String value = entry.getValue();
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
            getModel().deleteEntryData("bddatarule_entry");
            getView().updateView("bddatarule_entry");
        } else if ("tabpage_bddatarule".equals(tabKey)) {
            // 获取实体字段名称，未缓存时加载并写入缓存
            Map<String, Map<String, String>> entityFieldNameMap = this.funcPermTreeUtil
                .getEntityFieldNameMap();
            // Field display names per entity are cached in entityFieldNameMap; on a miss they are
            // built by getEntityFieldNameInfo and the whole map is written back as a big object.
            Map<String, String> fieldNameMap = entityFieldNameMap.get(entityNum);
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
                    // Each value is "propKey|propEntity|ruleId"; for example "org|bos_org|123"
                    // fills property key org, entity bos_org and scheme 123, and the display name
                    // comes from the field name map.
                    String[] arr = value.split("\\|");
                    String propKey = arr[0];
                    String propEntity = arr[1];
                    Long dataRuleId = null;
                    String dataRuleIdStr = arr[2];
                    if (StringUtils.isNotEmpty(dataRuleIdStr)) {
                        dataRuleId = Long.valueOf(dataRuleIdStr);
                    }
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
        // Same pattern for the field pages: read the settings of lastClickFieldPermNode for the
        // row in lastEntryRowClick from tree_fieldperm and fill the grid of the selected page;
        // nothing is cached for that node or row means no refill.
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
        // tab_fp_scheme shows pgcache_fps in entryentity_fps, tab_fp_sensitive shows
        // pgcache_fpssensitive in entryentity_fps_sensitive, and tab_fp_detail shows the per-field
        // control modes.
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

            // computeIfAbsent changes only this deserialized copy, and nothing is written back
            // here; an empty detail map leaves the grid as it is.
            if (CollectionUtils.isEmpty(fpTypeFieldPerm)) {
                return;
            }

            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String entityNum = nodeInfoArr[1];
            // Names come from the field name cache, which queryUserAssignDimFieldPerm and the
            // pickers fill for each entity they meet.
            Map<String, Map<String, String>> entityFieldNameMap = this.funcPermTreeUtil
                .getEntityFieldNameMap();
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
        // Rebuilds one scheme grid: clear it, then add one row per non-blank scheme id, parsed as
        // a Long into the F7 property named by entrypropFps.
        Map<String, String> fpsSetting = nodeFieldPerm.get(pgcacheFps);
        if (!CollectionUtils.isEmpty(fpsSetting)) {
            IDataModel dataModel = getModel();
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField(entrypropFps);
            for (Map.Entry<String, String> entry : fpsSetting.entrySet()) {
                String value = entry.getValue();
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
        // Before switching, the filter grid of a clicked old-style data permission node is written
        // into the cache by needUpdateDataPermPageCache, so an unsaved filter is kept when the tab
        // changes.
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil
            .getAssignPermCurInfoMap();
        needUpdateDataPermPageCache(null, assignPermCurInfoMap);
        // 上一次点击的权限是否就是本次权限
        String lastPermTabKey = getPageCache().get("lastClickPermTab");
        // Selecting the tab that is already current does nothing.
        if (tabKey.equals(lastPermTabKey)) {
            return;
        }
        getPageCache().put("lastClickPermTab", tabKey);
        // 上一次的行点击事件
        String sourceKey = getPageCache().get("lastEntryRowClick");
        if (sourceKey == null) {// 尚无行点击记录时不处理
            return;
        }
        // 批量授予标识
        String batchAssignFlag = getPageCache().get("batchAssignFlag");
        // Each case loads its tree for the single selected row. In batch mode only the function
        // tab builds a tree, from the shared batchAssign list with only the add button enabled;
        // the other tabs just show a tip when rows are selected.
        switch (tabKey) {
            case "tab_perm_funcperm":
                clearAllSearchMode();
                // 清除数据权限节点缓存
                getPageCache().remove("lastClickDataPermNode");
                // 获取树形
                TreeView tv = (TreeView) getControl("tree_allfunctionperm");
                // 初始化左侧功能权限树
                String dimType = (String) getModel().getValue("dimtype");
                // shownum decides whether codes are appended to node captions.
                boolean showNum = (boolean) getModel().getValue("shownum");
                this.funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);

                if (StringUtils.isEmpty(batchAssignFlag)) {
                    // Outside batch mode the source key is one "dimType|dimId", so arr[1] is the
                    // dimension id.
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
                    // A ticked setup box is reset to false and the method returns; the
                    // propertyChanged handler for fieldpermsetup then reloads the full tree for
                    // this row when no field search is active, so the load below is not needed.
                    boolean setup = (boolean) getModel().getValue("fieldpermsetup");
                    if (setup) {
                        getModel().setValue("fieldpermsetup", false);
                        return;
                    }
                    String[] sourceKeyInfo = sourceKey.split("\\|");
                    String dimTypeStr = sourceKeyInfo[0];
                    String dimIdStr = sourceKeyInfo[1];
                    // Per-row flag key such as hasLoadFieldPermTree_bos_org_100; once it holds "1"
                    // the field tree is not rebuilt on later visits. addNodeData and
                    // removeNodeData delete the flag, so a changed function list rebuilds the
                    // tree.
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
                    // Batch mode with rows selected: field permissions cannot be assigned in
                    // batch, so only a two-second tip is shown.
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
                    // Same setup-box handling as the field tab: a ticked box is reset and its
                    // change handler reloads the data permission tree.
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
                    // Same setup-box handling for data rules; the reload flag below works like the
                    // field tree flag but nothing shown here removes it.
                    boolean setup = (boolean) getModel().getValue("datarulesetup");
                    if (setup) {
                        getModel().setValue("datarulesetup", false);
                        return;
                    }
                    String[] sourceKeyInfo = sourceKey.split("\\|");
                    String dimTypeStr = sourceKeyInfo[0];
                    String dimIdStr = sourceKeyInfo[1];
                    // Per-row flag key such as hasLoadDataRuleTree_bos_org_100; while it holds "1"
                    // the data rule tree is kept as built.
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
        // Drops row and node selection keys and the big objects tied to the previous dimension
        // type: the assignable tree snapshot, that type's assignable resource tree and
        // allPermNodeInfoMap, so the next type rebuilds them.
        IPageCache pageCache = getPageCache();
        pageCache.remove("lastEntryRowClick");
        pageCache.remove("lastClickFieldPermNode");
        pageCache.remove("lastClickDataPermNode");
        pageCache.remove("lastClickDataRuleNode");
        pageCache.removeBigObject("tree_allfunctionperm");
        // oldDimType is null on the first tab selection, while the model's dimtype is still unset.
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
     * Switches the dimension tab: records it, writes its type into dimtype, shows the include-sub
     * column only for bos_org, reloads that type's rows, then clicks the first row so the trees
     * load for it.
     */
    private void dimTabSelected(String tabKey) {
        getPageCache().put("lastClickDimTab", tabKey);
        String[] tabInfo = tabKey.split("\\|");
        String curDimType = tabInfo[0];
        // The old type is read before dimtype is overwritten, so its cached resource tree can be
        // dropped in loadDimEntryData.
        String oldDimType = (String) getModel().getValue("dimtype");
        getModel().setValue("dimtype", curDimType);
        // 如果是正式组织结构：则显示“含下级”显示
        if (!"bos_org".equals(curDimType)) {
            getView().setVisible(Boolean.FALSE, new String[] { "includesuborg" });
        } else {
            getView().setVisible(Boolean.TRUE, new String[] { "includesuborg" });
        }
        loadDimEntryData(oldDimType, curDimType);
        // 默认选择第一行
        clickFirstRow();
    }

    /**
     * Selects and focuses row 0 and fires a row click, which runs entryRowClick as if the operator
     * had clicked; an empty grid is left alone.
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
     * Rebuilds dim_entry for one type from the cached assignment map: clears trees, searches and
     * per-dimension keys, filters out organisations the admin does not charge when that option is
     * on, then adds one row per dimension object IsoDimHelper still resolves.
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
        // A type with no assignments yet, such as a freshly added tab, leaves the grid empty and
        // the buttons unchanged.
        Map<String, String> curDimInfo = dimAssignInfo.get(dimType);
        if (!CollectionUtils.isEmpty(curDimInfo)) {
            Set<String> dimIdStr = curDimInfo.keySet();
            List<Long> assignDims = dimIdStr.stream().map(Long::valueOf)
                .collect(Collectors.toList());
            // Only for types whose key contains bos_org and with the just-show-charged option: an
            // admin without all-org permission sees only ids in getHasPermOrgs, while the other
            // ids stay in the cached assignment map.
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
            // Objects that no longer resolve to a Dim are skipped and get no row.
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
                // Record part 1 is the include-sub flag; for example "100,1,0,55, , " shows row
                // 100 with include-sub ticked.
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
                // dimnum and dimname both receive the id; they are F7 fields, and
                // getSelectedDimInfo later reads the name from dimname.
                vs.addRow(new Object[] { dimId, dimId, dimType, includeSub });
            }
            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("dim_entry", vs);
            dataModel.endInit();
            // dimInfoMap, keyed dimType|dimId with "number,name", feeds the dimension name in
            // setting error messages.
            getPageCache().put("dimInfoMap", SerializationUtils.toJsonString(dimInfoMap));
            getView().updateView("dim_entry");
            // 禁用添加、删除节点按钮
            getView().setEnable(Boolean.FALSE, new String[] { "btn_addnode", "btn_delnode" });
        }
    }

    /**
     * Save checks the granted user is enabled, flushes a pending old-style filter grid into the
     * cache, then runs save(); baritem_dim_add opens the dimension picker.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("baritem_save".equals(itemKey)) {
            // checkUserStatus
            DynamicObject user = (DynamicObject)this.getModel().getValue("user");
            // Skipped when the user field is empty or holds id 0; checkUserEnable receives the
            // message to show when the user is disabled.
            if (null != user && !Objects.equals(0L, user.getLong("id"))){
                PermCommonUtil.checkUserEnable(user.getLong("id"), ResManager.loadKDString("该用户使用状态已被禁用，保存失败。","UserGroupTreeListPlugin_47","bos-permission-formplugin",new Object[0]));
            }
            // 保存前更新变更数据的页面缓存
            needUpdateDataPermPageCache(null, null);
            // 后台保存用户直接授权
            save();
        } else if ("baritem_dim_add".equals(itemKey)) {
            // 新增维度对象
            showDimF7();
        }
    }

    /**
     * Opens a multi-select list of the current dimension type excluding ids already in the grid;
     * for bos_org it adds getCustomerFilter and, unless NoAdminChargeOrgFilter is cached, asks the
     * list to restrict to the admin's organisations. Picks return to closeCallBack_addDim.
     */
    private void showDimF7() {
        String dimType = (String)this.getModel().getValue("dimtype");
        // dimtype is empty once every dimension tab has been deleted.
        if (StringUtils.isEmpty(dimType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先添加“权限控制类型”页签。","UserDirectAssignPermMultiPlugin_5","bos-permission-formplugin",new Object[0]));
            return;
        }
        // 屏蔽已有维度对象的F7
        EntryGrid eg = this.getControl("dim_entry");
        DynamicObject[] col = eg.getEntryData().getDataEntitys();
        List<Long> existDimIds = new ArrayList<>(col.length);
        for (DynamicObject o : col) {
            existDimIds.add(o.getLong("dimnum_id"));
        }
        ListShowParameter listForm = ShowFormHelper.createShowListForm(dimType, true);
        ListFilterParameter listFilter = new ListFilterParameter();
        List<QFilter> filters = new ArrayList<>(10);
        if (!CollectionUtils.isEmpty(existDimIds)) {
            filters.add(new QFilter("id", "not in", existDimIds));
        }
        String noAdminChargeOrgFilterParam =this.getPageCache().get("NoAdminChargeOrgFilter");
        if ("bos_org".equals(dimType)) {
            listForm.setF7ClickByFilter(true);//设置维度选择table反选
            //设置过滤维度对象
            List<QFilter> customerFilter = getCustomerFilter();
            filters.addAll(customerFilter);
            // 未设置NoAdminChargeOrgFilter时，按管理员的组织过滤
            if(StringUtils.isEmpty(noAdminChargeOrgFilterParam)) {
                listForm.setCustomParam("isOrgBaseAdmin", true);
                listForm.setCustomParam("showAdminOrgViewType", true);
            }
        }
        listFilter.setQFilters(filters);
        listForm.setListFilterParameter(listFilter);
        listForm.setCloseCallBack(new CloseCallBack(this, "closeCallBack_addDim"));
        this.getView().showForm(listForm);
    }

    /**
     * Picks one filter in priority order: a serialized QFilter in CustomQFilter_DimObjIds, else an
     * id list from CustomFilter_OrgIds (falling back to CustomFilter_DimObjIds), else ids from the
     * show parameter; an empty list adds no restriction.
     */
    private List<QFilter> getCustomerFilter() {
        // 查看层设置了过滤条件，进行赋值操作
        String dimObjQFilterCache = getPageCache().get("CustomQFilter_DimObjIds");
        if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
            List<QFilter> filterList = new ArrayList<>();
            QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
            filterList.add(dimObjQFilter);
            return filterList;
        }

        // 查看层获取过滤的范围数据
        String customDimObjIds = getPageCache().get("CustomFilter_OrgIds");
        if (StringUtils.isEmpty(customDimObjIds)) {
            // 兼容处理
            customDimObjIds = getPageCache().get("CustomFilter_DimObjIds");
        }
        if (StringUtils.isNotEmpty(customDimObjIds)) {
            // 转成Long型
            List<String> strDimObjIdList = (List<String>)SerializationUtils.fromJsonString(customDimObjIds, List.class);
            List<Long> dimObjIdList = new ArrayList<>(strDimObjIdList.size());
            // Ids may be numbers or strings in the JSON; toString then parseLong accepts both, so
            // 100 and "100" both give 100L.
            for (Object strDimObjId : strDimObjIdList){
                dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
            }
            List<QFilter> filterList = new ArrayList<>();
            // An empty id list falls through to the show-parameter ids.
            if (dimObjIdList.size() > 0) {
                filterList.add(new QFilter("id", "in", dimObjIdList));
                return filterList;
            }
        }

        // 获取维度对象id列表
        List<String> filterDimObjStrIds = getDimObjIdsFromFsp();
        List<QFilter> filterList = new ArrayList<>();
        if (!CollectionUtils.isEmpty(filterDimObjStrIds)) {
            List<Long> filterDimObjIds = filterDimObjStrIds.stream().map(Long::valueOf).collect(Collectors.toList());
            filterList.add(new QFilter("id", "in", filterDimObjIds));
            return filterList;
        }
        return filterList;
    }

    /**
     * 获取维度对象id列表
     */
    public List<String> getDimObjIdsFromFsp(){
        // Splits FormShowParam_dimensionObjIds on commas, skipping empty parts and trimming the
        // rest; for example "1, 2,,3" yields ["1","2","3"].
        List<String> resultList = new ArrayList<>();
        //获取查看层传递参数
        String dimObjIds = (String)(this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimensionObjIds"));
        if (StringUtils.isNotEmpty(dimObjIds)) {
            String[] arrDimObjId = dimObjIds.split(",");//ID转成数组
            for (String dimObjId : arrDimObjId) {
                if(StringUtils.isEmpty(dimObjId)){
                    continue;
                }
                dimObjId = dimObjId.trim();
                resultList.add(dimObjId);
            }
        }
        return resultList;
    }

    /**
     * Validation chain before the background save. Each check shows a tip for its first problem
     * and returns: a dimension without function permissions (multi-org only), an invalid old data
     * permission filter, a data rule or base-data rule without a scheme, then a blank row in the
     * visible rule grid. With nothing changed, it just reports success.
     */
    protected void save() {
        // 单组织版本，不需要校验
        boolean singleOrg = PermCommonUtil.isSingleOrg();
        if (!singleOrg) {
            // emptyDimMap values are "typeName,dimName"; only the first entry is reported, and
            // assigning any function permission to that dimension removes it.
            Map<String, String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();
                if (!emptyDimMap.isEmpty()) {
                    Collection<String> values = emptyDimMap.values();
                    Iterator<String> iterator = values.iterator();
                    if (iterator.hasNext()) {
                        String dimInfo = iterator.next();
                        String[] arr = dimInfo.split(",");
                        String dimTypeName = arr[0];
                        String dimName = arr[1];
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：“%2$s”未分配功能权限。","UserDirectAssignPermMultiPlugin_6","bos-permission-formplugin",new Object[0]), dimTypeName, dimName), 3000);
                        return;
                    }
                }
        }


        // Error values are "typeName|dimName|entityName|message" as needUpdateDataPermPageCache
        // writes them; the first error of the first dimension is shown.
        Map<String, Map<String, String>> dataPermSettingErrorMap = assignPermCacheUtil.getDataPermSettingErrorMap();
        if (!dataPermSettingErrorMap.isEmpty()) {
            for (Map.Entry<String, Map<String, String>> entry : dataPermSettingErrorMap.entrySet()) {
                Map<String, String> errorSetting = entry.getValue();
                Collection<String> values = errorSetting.values();
                Iterator<String> iterator = values.iterator();
                if (iterator.hasNext()) {
                    String errorInfo = iterator.next();
                    String[] arr = errorInfo.split("\\|");
                    String dimTypeName = arr[0];
                    String dimName = arr[1];
                    String entityName = arr[2];
                    String message = arr[3];
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：“%2$s”，授权对象：”%3$s“，“数据规则”配置存在异常：%4$s", "UserDirectAssignPermMultiPlugin_7", "bos-permission-formplugin", new Object[0]), dimTypeName, dimName, entityName, message), 4000);
                    return;
                }
            }
        }


        // Data rule errors carry the entity number and permission item id, so names are resolved
        // through the tree util maps for the message.
        Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil.getDataRuleSettingErrorMap();
        if (!dataRuleSettingErrorMap.isEmpty()) {
            Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();
            Map<String, String> permItemIdNameMap = funcPermTreeUtil.getPermItemIdNameMap();
            for (Map.Entry<String, Map<String, Map<String, String>>> entry : dataRuleSettingErrorMap.entrySet()) {
                Map<String, Map<String, String>> dimErrorSetting = entry.getValue();
                Map<String, String> dataRuleError = dimErrorSetting.get("pgcache_datarule");
                if (!CollectionUtils.isEmpty(dataRuleError)) {
                    Collection<String> values = dataRuleError.values();
                    Iterator<String> iterator = values.iterator();
                    if (iterator.hasNext()) {
                        String errorInfo = iterator.next();
                        String[] arr = errorInfo.split("\\|");
                        String dimTypeName = arr[0];
                        String dimName = arr[1];
                        // Item error values are "typeName|dimName|entityNum|permItemId", written
                        // in propertyChanged for permitem.
                        String entityName = entityNumNameMap.get(arr[2]);
                        String permItemName = permItemIdNameMap.get(arr[3]);
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：“%2$s”，授权对象：”%3$s“，数据规则的“%4$s”权限项未配置数据规则方案。", "UserDirectAssignPermMultiPlugin_8", "bos-permission-formplugin", new Object[0]), dimTypeName, dimName, entityName, permItemName), 4000);
                        return;
                    }
                }
                Map<String, String> bdDataRuleError = dimErrorSetting.get("pgcache_bddatarule");
                if (!CollectionUtils.isEmpty(bdDataRuleError)) {
                    Collection<String> values = bdDataRuleError.values();
                    Iterator<String> iterator = values.iterator();
                    if (iterator.hasNext()) {
                        String errorInfo = iterator.next();
                        String[] arr = errorInfo.split("\\|");
                        String dimTypeName = arr[0];
                        String dimName = arr[1];
                        String entityName = entityNumNameMap.get(arr[2]);
                        // Base-data errors already carry the property display name in part 3, as
                        // written by handleAddBdDataRuleCallBack.
                        String propName = arr[3];
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：“%2$s”，授权对象：”%3$s“，基础资料数据范围的“%4$s”属性未配置数据规则方案。", "UserDirectAssignPermMultiPlugin_9", "bos-permission-formplugin", new Object[0]), dimTypeName, dimName, entityName, propName), 4000);
                        return;
                    }
                }
            }
        }

        // 数据规则方案：权限项和方案名称是否为空
        if (dataRuleEntryHasNull()) return;

        // The job is dispatched only when the datachangeflag field is true or at least one
        // dimension is marked changed.
        Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
        boolean dataChange = (boolean)this.getModel().getValue("datachangeflag");
        if (dataChange || !dimDataChangeSet.isEmpty()) {
            // 创建异步保存任务
            dispatch();
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","UserDirectAssignPermMultiPlugin_10","bos-permission-formplugin",new Object[0]), 3000);
        }
    }

    /**
     * Checks only the rule grid shown for lastClickDataRuleNode: a row with neither permission
     * item nor scheme blocks saving, with a message naming the dimension type, dimension and
     * entity.
     */
    private boolean dataRuleEntryHasNull() {
        String nodeId = this.getPageCache().get("lastClickDataRuleNode");
        if (StringUtils.isEmpty(nodeId)) return false;

        EntryGrid eg = this.getControl("datarule_entry");
        DynamicObject[] col = eg.getEntryData().getDataEntitys();
        if (null == col || Objects.equals(0, col.length)) {
            return false;
        }

        for (DynamicObject o : col) {
            String permItem = o.getString("permitem");
            String dataRuleId = o.getString("datarule");
            if (StringUtils.isEmpty(permItem) && StringUtils.isEmpty(dataRuleId)) {
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                String entityNum = nodeInfoArr[1];
                // getSelectedDimInfo returns {dimension name, dimension type name}, hence the
                // swapped indexes.
                String[] selectedDimInfo = this.getSelectedDimInfo();
                String dimTypeName = selectedDimInfo[1];
                String dimName = selectedDimInfo[0];
                Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();
                String entityName = entityNumNameMap.get(entityNum);
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：“%2$s”，授权对象：”%3$s“，数据规则的“权限项”和“方案名称”不能为空。", "UserDirectAssignPermMultiPlugin_11", "bos-permission-formplugin", new Object[0]), dimTypeName, dimName, entityName), 4000);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds and dispatches a realtime job running UserDirectAssignPermMultiTask as the current
     * operator, language and org; parameters include this page's id, the app, the client details
     * and the old-data-rule switch, and the job form reports back to task_closeCallback.
     */
    private void dispatch() {
        try {
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("bos");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            // The job number ends with the current milliseconds; the job id is a random UUID,
            // logged for tracing.
            jobInfo.setNumber("perm-userDirectAssignPermMultiTaskjob" + System.currentTimeMillis());
            LocaleString captionLocalString = ResManager.getLocaleString("用户直接授权异步任务的执行", "UserDirectAssignPermMultiPlugin_12", "bos-permission-formplugin");
            jobInfo.setlName(captionLocalString);
            String jobId = UUID.randomUUID().toString();
            jobInfo.setId(jobId);
            logger.info("userDirectAssignPermMultiTask.dispatch JobId:{}", jobId);
            jobInfo.setTaskClassname("kd.bos.permission.formplugin.task.UserDirectAssignPermMultiTask");
            // 任务参数
            Map<String, Object> params = new HashMap<>();
            String formNum = this.getModel().getDataEntityType().getName();
            String appIdByFormNum = BizAppServiceHelp.getAppIdByFormNum(formNum);// 表单所属应用
            // The show parameter's app id wins; the app owning this form is the fallback.
            String appId =StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum : this.getView().getFormShowParameter().getAppId();
            params.put("appId", appId);
            params.put("formNum", formNum);
            params.put("oper_id", RequestContext.get().getCurrUserId());
            params.put("oper_org_id", RequestContext.get().getOrgId());
            params.put("client_type", RequestContext.get().getClient());
            params.put("client_ip", RequestContext.get().getLoginIP());
            params.put("client_name", RequestContext.get().getClient());
            params.put("pageId", this.getPageCache().getPageId());
            params.put("hasEnableOldDataRule", hasEnableOldDataRule);
            jobInfo.setParams(params);
            // 后台任务关闭回调
            CloseCallBack closeCallBack = new CloseCallBack(this, "task_closeCallback");
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(captionLocalString.getLocaleValue());
            jobFormInfo.setCloseCallBack(closeCallBack);
            // The operator may move the job to the background or stop it; PermTaskClick handles
            // clicks on it.
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
            JobForm.dispatch(jobFormInfo, this.getView());
        } catch (Exception e) {
            logger.warn("userDirectAssignPermMultiTask.dispatch error", e);
            // Any failure while building or dispatching is logged and rethrown as a KDBizException
            // carrying the original message.
            throw new KDBizException(new ErrorCode("0", e.getMessage()),new Object[0]);
        }
    }

    /**
     * Handles the Vector tab buttons, which add or delete a dimension control type, and the Button
     * sources that move checked nodes between the assignable and the assigned function trees.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Vector) {// 权限控制类型选项卡
            Vector vector = (Vector) evt.getSource();
            String key = vector.getKey();
            String pageCache_tabKeys = this.getPageCache().get("pgcache_dimtabkeys");
            if ("adddimtab".equals(key)) {// 新增权限控制类型项卡按钮
                // Opens perm_add_auth_scope modally, passing the existing tab keys as
                // showFormCustomParam_existCtrlTypes; the result returns to
                // closeCallBack_addAuthScope as a "type|name" string.
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("perm_add_auth_scope");
                List<String> tabKeys = new ArrayList<>(1);
                if(StringUtils.isNotEmpty(pageCache_tabKeys)){
                    tabKeys = SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);
                }
                fsp.setCustomParam("showFormCustomParam_existCtrlTypes", tabKeys);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setHasRight(true);
                fsp.setCloseCallBack(new CloseCallBack(this, "closeCallBack_addAuthScope"));// 回调
                this.getView().showForm(fsp);

            } else if ("deldimtab".equals(key)) {// 删除权限控制类型项卡按钮
                List<String> dimTabKeys = SerializationUtils.fromJsonString(getPageCache().get("pgcache_dimtabkeys"), List.class);
                Tab tab = this.getControl("dimtab");
                String currentTab = tab.getCurrentTab();
                if (StringUtils.isEmpty(currentTab) || CollectionUtils.isEmpty(dimTabKeys)) {
                    getView().showTipNotification(ResManager.loadKDString("没有“权限控制类型”页签可删除。", "UserDirectAssignPermMultiPlugin_13", "bos-permission-formplugin", new Object[0]));
                    return;
                }
                // A tab may only be deleted when its grid has no rows, so delDimTab here runs with
                // an empty row list.
                EntryGrid dimEntrygrid = this.getControl("dim_entry");
                EntryData entryData = dimEntrygrid.getEntryData();
                if (entryData != null) {
                    DynamicObject[] dataEntity = entryData.getDataEntitys();
                    if (dataEntity.length != 0) {
                        getView().showTipNotification(ResManager.loadKDString("当前页签下存在分配的权限数据，请先清除权限数据。", "UserDirectAssignPermMultiPlugin_14", "bos-permission-formplugin", new Object[0]), 2000);
                        return;
                    }
                    delDimTab(tab, currentTab);
                }
            }
        } else if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            // Checked ids come from the tree state; "-1" among them is the root id, which
            // addNodeData and removeNodeData treat as select all.
            if ("btn_addnode".equals(key)) {// 添加权限数据按钮
                TreeView tv = this.getControl("tree_allfunctionperm");
                List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
                if (CollectionUtils.isEmpty(checkedNodeIds)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择功能权限树。", "UserDirectAssignPermMultiPlugin_15", "bos-permission-formplugin", new Object[0]));
                    return;
                }
                addNodeData(tv, checkedNodeIds);
            } else if ("btn_delnode".equals(key)) {// 移除权限数据按钮
                TreeView tv = this.getControl("tree_funcperm");
                List<String> checkedNodeIds = tv.getTreeState().getCheckedNodeIds();
                if (CollectionUtils.isEmpty(checkedNodeIds)) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择已分配权限树。", "UserDirectAssignPermMultiPlugin_16", "bos-permission-formplugin", new Object[0]));
                    return;
                }
                removeNodeData(checkedNodeIds);
            }
        }
    }

    /**
     * 功能权限树移除节点数据
     *
     * @param checkedNodeIds 已分配权限树中勾选的节点
     */
    private void removeNodeData(List<String> checkedNodeIds) {
        // Removes checked function permissions from the current row. With the root checked it
        // removes the whole list, or the search result when searching; otherwise checked nodes are
        // expanded to detail strings by getRealSelectedNode. Outside the special-user entry only
        // items in the admin's charged apps are removed, and dependent settings are then pruned.
        Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
        Map<String, String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();
        String sourceKey = this.getPageCache().get("lastEntryRowClick");
        // The row is marked changed before anything else, even when nothing ends up removed.
        dimDataChangeSet.add(sourceKey);
        this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");
        // Each detail string has ten parts joined by four spaces: cloud seq, cloud number, cloud
        // id, app seq, app number, app id, entity number, entity name, permission item number and
        // permission item id.
        List<String> curPermDetail = SerializationUtils.fromJsonStringToList(curPermMap.get(sourceKey), String.class);
        List<String> searChPermDetail = new ArrayList<>(10);
        boolean isSearchMode = false;
        String searchModeStr = this.getPageCache().getBigObject("userFuncPermTreeSearchMode");
        if (StringUtils.isNotEmpty(searchModeStr)) {
            isSearchMode = true;
        }
        String showFormSpecial = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        boolean dontCheckAppChargeRange = "true".equals(showFormSpecial);
        List<String> permDetailInAdminCharge;
        if (checkedNodeIds.contains("-1")) {//全选
            if (isSearchMode) {//查询模式
                searChPermDetail = SerializationUtils.fromJsonStringToList(searchModeStr, String.class);
                if (dontCheckAppChargeRange) {
                    permDetailInAdminCharge = searChPermDetail;//超级用户所在入口不校验
                } else {
                    permDetailInAdminCharge = PermFormCommonUtil.getPermDetailInAdminCharge(getView(), searChPermDetail);
                }
            } else {
                if (dontCheckAppChargeRange) {
                    permDetailInAdminCharge = curPermDetail;//超级用户所在入口不校验
                } else {
                    permDetailInAdminCharge = PermFormCommonUtil.getPermDetailInAdminCharge(getView(), curPermDetail);
                }
            }
            // Set difference: current {A,B,C} minus removable {B} leaves {A,C}; items in apps the
            // admin does not charge stay assigned.
            curPermDetail = new ArrayList<>(Sets.difference(new HashSet<>(curPermDetail), new HashSet<>(permDetailInAdminCharge)));
        } else {
            Map<String, String> allEntityInfoMap = funcPermTreeUtil.getAllEntityInfoMap();
            Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);
            if (isSearchMode) {//查询模式
                searChPermDetail = SerializationUtils.fromJsonStringToList(searchModeStr, String.class);
                funcPermTreeUtil.processData(false, dataResource, searChPermDetail);
            } else {
                dataResource = SerializationUtils.fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
            }
            Set<String> selectedPermNode = funcPermTreeUtil.getRealSelectedNode(false, dataResource, checkedNodeIds, allEntityInfoMap);
            List<String> selectedPermNodeList = new ArrayList<>(selectedPermNode);
            if (dontCheckAppChargeRange) {
                permDetailInAdminCharge = selectedPermNodeList;//超级用户所在入口不校验
            } else {
                permDetailInAdminCharge = PermFormCommonUtil.getPermDetailInAdminCharge(getView(), selectedPermNodeList);
            }
            curPermDetail = new ArrayList<>(Sets.difference(new HashSet<>(curPermDetail), new HashSet<>(permDetailInAdminCharge)));
            // Sorted so the stored list keeps a stable order.
            curPermDetail = curPermDetail.stream().sorted().collect(Collectors.toList());//排序
        }
        curPermMap.put(sourceKey, SerializationUtils.toJsonString(curPermDetail));
        this.getPageCache().removeBigObject("userFuncPermTreeSearchMode");
        // An emptied row goes back into emptyDimMap as "typeName,dimName", which in multi-org mode
        // blocks saving until something is assigned again.
        if (curPermDetail.size() == 0) {
            String[] selectedDimInfo = this.getSelectedDimInfo();
            emptyDimMap.put(sourceKey, selectedDimInfo[1] + "," + selectedDimInfo[0]);
            this.getPageCache().put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
        }
        this.getModel().setValue("datachangeflag", true);
        //当删除功能权限树权限数据时，如果其对应字段权限和数据权限存在或者数据规则存在，则将字段权限或数据权限或数据规则中对应的数据同步删除
        deleteRelateFieldPermAndDataPerm(assignPermCurInfoMap, sourceKey, curPermDetail, permDetailInAdminCharge);
        // Written after the pruning call, so the shortened function list and the pruned field,
        // data permission or rule entries for this row reach the cache together.
        assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
        this.buildFuncPermRightTree(sourceKey, curPermDetail);
        if (StringUtils.isNotEmpty(sourceKey)) {
            String[] sourceKeyInfo = sourceKey.split("\\|");
            String dimTypeStr = sourceKeyInfo[0];
            String dimIdStr = sourceKeyInfo[1];
            // Clearing the flag forces the field tree to rebuild from the shorter list on the next
            // field tab visit.
            String hasLoadFieldPermTreeFlagKey = "hasLoadFieldPermTree_" + dimTypeStr + "_" + dimIdStr;
            this.getPageCache().remove(hasLoadFieldPermTreeFlagKey);
        }
    }

    /**
     * 当删除功能权限树权限数据时，如果其对应字段权限和数据权限存在或者数据规则存在，则将字段权限或数据权限或数据规则中对应的数据同步删除，字段权限会直接删除
     *
     * @param assignPermCurInfoMap  数据缓存
     * @param sourceKey             当前维度树来源
     * @param curPermDetail         删除之后剩余的功能权限明细
     * @param hasDelPermDetail      已经删除的对应的功能权限节点
     */
    private void deleteRelateFieldPermAndDataPerm(Map<String, Map<String, String>> assignPermCurInfoMap,
                                                  String sourceKey, List<String> curPermDetail,
                                                  List<String> hasDelPermDetail) {
        // Entity node ids that still have at least one function permission, built from part 6
        // (entity number) and part 5 (app id) as entity#<entityNum>@<appId>.
        Set<String> existEntry = new HashSet<>(curPermDetail.size());
        for (String perm : curPermDetail) {
            String[] arr = perm.split("    ");
            String appId = arr[5];
            String entityNum = arr[6];
            String entityNode = "entity#" + entityNum + '@' + appId;
            existEntry.add(entityNode);
        }

        // 功能权限树已经删除的组合权限项(key:实体Key  value:操作项ID)
        Map<String, Set<String>> removeFunPermItemMap = new HashMap<>();
        // Removed permission item ids grouped by entity node, taken from part 9 of each removed
        // detail string.
        for (String funpermStrInfo : hasDelPermDetail) {
            String[] arr = funpermStrInfo.split("    ");
            String appId = arr[5];
            String entityNum = arr[6];
            String permItemId = arr[9];
            String entityNode = "entity#" + entityNum + '@' + appId;
            removeFunPermItemMap.computeIfAbsent(entityNode, k -> new HashSet<>(8)).add(permItemId);
        }

        Map<String, String> newCacheData = new HashMap<>(16);
        String[] dimInfoArr = sourceKey.split("\\|");
        String dimType = dimInfoArr[0];
        String dimId = dimInfoArr[1];
        Map<String, String> curFieldPermMap = assignPermCurInfoMap.get("tree_fieldperm");
        String dimFieldPermStr = curFieldPermMap.get(sourceKey);
        Map<String, Map<String, String>> dimCurFieldPerm;
        // When this row's field settings were never loaded, they are queried first, so pruning
        // works on the saved state.
        if (StringUtils.isEmpty(dimFieldPermStr)) {
            this.loadFieldPerm(null, assignPermCurInfoMap, dimType, Lists.newArrayList(Long.valueOf(dimId)));
            dimCurFieldPerm = SerializationUtils.fromJsonString(curFieldPermMap.get(sourceKey), Map.class);
        } else {
            dimCurFieldPerm = SerializationUtils.fromJsonString(dimFieldPermStr, Map.class);
        }
        if (!CollectionUtils.isEmpty(dimCurFieldPerm)) {
            boolean permChange = false;
            //将字段权限中超过功能权限范围的直接删除
            Set<String> dimCurEntry = Sets.newHashSet(dimCurFieldPerm.keySet());
            for (String entityNode : dimCurEntry) {
                if (!existEntry.contains(entityNode)) {
                    dimCurFieldPerm.remove(entityNode);
                    permChange = true;
                }
            }
            //标识发生变更的维度树
            if (permChange) {
                // Both the field detail and the scheme change sets are marked, because a dropped
                // node can hold both kinds.
                Set<String> changeFieldPermDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();
                changeFieldPermDimSet.add(sourceKey);
                newCacheData.put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
                Set<String> changeFpsDimSet = assignPermCacheUtil.getChangeFpsDimSet();
                changeFpsDimSet.add(sourceKey);
                newCacheData.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
            }
            curFieldPermMap.put(sourceKey, SerializationUtils.toJsonString(dimCurFieldPerm));
        }
        // 过滤数据权限,如果原数据权限版本开启了，则处理
        if (hasEnableOldDataRule) {
            // The old mode prunes data permissions by entity and drops their error entries; the
            // new mode below prunes data rules by permission item.
            Map<String, String> curDataPermMap = assignPermCurInfoMap.get("tree_dataperm");
            String dimDataPermStr = curDataPermMap.get(sourceKey);
            Map<String, String> dimCurDataPerm;
            if (StringUtils.isEmpty(dimDataPermStr)) {
                this.loadDataPerm(null, assignPermCurInfoMap, dimType, Lists.newArrayList(Long.valueOf(dimId)));
                dimCurDataPerm = SerializationUtils.fromJsonString(curDataPermMap.get(sourceKey), Map.class);
            } else {
                dimCurDataPerm = SerializationUtils.fromJsonString(dimDataPermStr, Map.class);
            }
            if (!CollectionUtils.isEmpty(dimCurDataPerm)) {
                Set<String> removeEntityNode = new HashSet<>(16);
                boolean permChange = false;
                Set<String> dimCurEntry = Sets.newHashSet(dimCurDataPerm.keySet());
                //将数据权限中超过功能权限范围的直接删除
                for (String entityNode : dimCurEntry) {
                    if (!existEntry.contains(entityNode)) {
                        dimCurDataPerm.remove(entityNode);
                        removeEntityNode.add(entityNode);
                        permChange = true;
                    }
                }
                //标识发生变更的维度树
                if (permChange) {
                    Set<String> changeDataPermDimSet = assignPermCacheUtil.getChangeDataPermDimSet();
                    changeDataPermDimSet.add(sourceKey);
                    newCacheData.put("changeDataPermDimSet", SerializationUtils.toJsonString(changeDataPermDimSet));
                }
                curDataPermMap.put(sourceKey, SerializationUtils.toJsonString(dimCurDataPerm));

                //清除数据权限设置异常信息
                Map<String, Map<String, String>> dataPermSettingErrorMap = assignPermCacheUtil.getDataPermSettingErrorMap();
                Map<String, String> entityDataPermSettingError = dataPermSettingErrorMap.get(sourceKey);
                if (permChange && !CollectionUtils.isEmpty(entityDataPermSettingError)) {//移除数据权限后，数据权限异常信息也要移除
                    for (String entityNode : removeEntityNode) {
                        entityDataPermSettingError.remove(entityNode);
                    }

                    // An error map left empty is removed, so save() does not find a key with
                    // nothing in it.
                    if (CollectionUtils.isEmpty(entityDataPermSettingError)) {
                        dataPermSettingErrorMap.remove(sourceKey);
                    }
                    newCacheData.put("dataPermSettingErrorMap", SerializationUtils.toJsonString(dataPermSettingErrorMap));
                }
            }
        } else {// 如果数据权限没有启用
            Map<String, String> curDataRuleMap = assignPermCurInfoMap.get("tree_datarule");
            String dimDataRuleStr = curDataRuleMap.get(sourceKey);
            Map<String, Map<String, Object>> dimCurDataRule;
            if (StringUtils.isEmpty(dimDataRuleStr)) {
                this.loadDataRule(null, assignPermCurInfoMap, dimType, Lists.newArrayList(Long.valueOf(dimId)));
                dimCurDataRule = SerializationUtils.fromJsonString(curDataRuleMap.get(sourceKey), Map.class);
            } else {// 加载了
                dimCurDataRule = SerializationUtils.fromJsonString(dimDataRuleStr, Map.class);
            }
            if (!CollectionUtils.isEmpty(dimCurDataRule)) {
                // 去掉数据规则中，但是功能权限树中不存在的数据规则
                Set<String> entityKeyHasRemoveAllDrInfoFromDr = new HashSet<>(16);// 数据规则被直接去掉的标识
                boolean permChange = false;// 默认数据规则没有发生变化
                Set<String> dimCurEntry = Sets.newHashSet(dimCurDataRule.keySet());
                //去掉了部分数据的数据规则
                Set<String> entKeysHasRemovedPartOfPermItemFromDrCache = new HashSet<>(8);

                Set<String> needRemoveKeyFromDataRuleError = new HashSet<>(8);
                // For each entity losing items, the schemes of those items are deleted; for
                // example removing item 7 from entity E deletes pgcache_datarule[7] and queues
                // error key E|7.
                for (Map.Entry<String, Set<String>> entry : removeFunPermItemMap.entrySet()) {
                    String hasRemovedEntityKey = entry.getKey();
                    Set<String> hasRemovedPermItemIds = entry.getValue();
                    if (StringUtils.isEmpty(hasRemovedEntityKey) || CollectionUtils.isEmpty(hasRemovedPermItemIds)) {
                        continue;
                    }
                    Map<String, Object> curTwoDrInfo = dimCurDataRule.get(hasRemovedEntityKey);
                    if(curTwoDrInfo == null) {
                        continue;
                    }
                    Map<String, String> permItemDrMap = (Map<String, String>) curTwoDrInfo.get("pgcache_datarule");
                    if(permItemDrMap == null){
                        continue;
                    }
                    for (String hasRemovedPermItemId : hasRemovedPermItemIds) {
                        if(permItemDrMap.remove(hasRemovedPermItemId) != null){
                            entKeysHasRemovedPartOfPermItemFromDrCache.add(hasRemovedEntityKey);
                            needRemoveKeyFromDataRuleError.add(hasRemovedEntityKey + '|' + hasRemovedPermItemId);
                            permChange = true;
                        }
                    }
                    // An entity whose per-item rules are now empty and that has no base-data rules
                    // is marked for full removal.
                    if(permItemDrMap.isEmpty()){
                        Map<String, String> bdDrMap = (Map<String, String>) curTwoDrInfo.get("pgcache_bddatarule");
                        if(bdDrMap == null || bdDrMap.isEmpty()){
                            entityKeyHasRemoveAllDrInfoFromDr.add(hasRemovedEntityKey);
                        }
                    }
                }

                //如果功能权限都没分配某个实体，则此实体所有单据的规则都清理
                for (String entityKey : dimCurEntry) {
                    // An entity is removed from the rules only when it lost every function item
                    // and its rule maps are empty.
                    if (!existEntry.contains(entityKey) && entityKeyHasRemoveAllDrInfoFromDr.contains(entityKey)) {
                        dimCurDataRule.remove(entityKey);
                    }
                }

                // 如果数据规则发生了变化
                if (permChange) {
                    // The data rule map is written back only when an item rule was removed; it is
                    // also pushed into the cache at once here.
                    Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
                    changeDataRuleDimSet.add(sourceKey);
                    newCacheData.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
                    curDataRuleMap.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
                    assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
                    // If the open data rule node lost items, it is clicked again with parent id
                    // "reload", which treeNodeClick accepts even for the same node, so its grids
                    // refresh.
                    String nodeId = this.getPageCache().get("lastClickDataRuleNode");
                    if (StringUtils.isNotEmpty(nodeId) && entKeysHasRemovedPartOfPermItemFromDrCache.contains(nodeId)) {
                        TreeView dataRuleTree = this.getControl("tree_datarule");
                        dataRuleTree.treeNodeClick("reload", nodeId);
                    }
                }

                //清除数据规则设置异常信息
                Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil.getDataRuleSettingErrorMap();
                Map<String, Map<String, String>> entityDataRuleSettingError = dataRuleSettingErrorMap.get(sourceKey);

                //移除数据规则后，数据规则异常信息也要移除
                if (permChange && !CollectionUtils.isEmpty(entityDataRuleSettingError)) {
                    // Deletes the error entries keyed entity|item for every removed item.
                    for (String needRemoveEntPermItemKey : needRemoveKeyFromDataRuleError) {
                        Map<String, String> dataRuleError = entityDataRuleSettingError.get("pgcache_datarule");
                        if (CollectionUtils.isEmpty(dataRuleError)) {
                            continue;
                        }
                        Iterator<Map.Entry<String, String>> iterator = dataRuleError.entrySet().iterator();
                        while (iterator.hasNext()) {
                            Map.Entry<String, String> entry = iterator.next();
                            String drErrorKey = entry.getKey();
                            if (StringUtils.isEmpty(drErrorKey)) {
                                continue;
                            }
                            if (Objects.equals(needRemoveEntPermItemKey, drErrorKey)) {
                                iterator.remove();
                            }
                        }
                    }

                    // Base-data rule errors of entities that lost all rules are dropped too.
                    Map<String, String> bddataRuleError = entityDataRuleSettingError.get("pgcache_bddatarule");
                    if (!CollectionUtils.isEmpty(bddataRuleError)) {
                        for (String entityKey : entityKeyHasRemoveAllDrInfoFromDr) {
                            Iterator<Map.Entry<String, String>> iterator = bddataRuleError.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, String> entry = iterator.next();
                                String bddrErrorKey = entry.getKey();
                                if (StringUtils.isEmpty(bddrErrorKey)) {
                                    continue;
                                }
                                // Error keys are "nodeId|propKey"; splitting into two on the first
                                // bar gives the node id to compare, since node ids contain no bar.
                                String[] split = bddrErrorKey.split("\\|", 2);
                                if (null != split && Objects.equals(Integer.valueOf(2), split.length)
                                        && Objects.equals(entityKey, split[0])) {
                                    iterator.remove();
                                }
                            }
                        }

                    }

                    if (CollectionUtils.isEmpty(entityDataRuleSettingError)) {
                        dataRuleSettingErrorMap.remove(sourceKey);
                    }
                    newCacheData.put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
                }
            }
        }
        // All changed sets and error maps are written to the cache in one put.
        this.getPageCache().put(newCacheData);
    }

    /**
     * Adds checked assignable nodes to the current function list of the clicked row or, in batch
     * mode, to every selected row and to the virtual batchAssign list. Work happens on copies of
     * the ori and cur maps; the cache is written only after every addTooMuch check passes.
     */
    private void addNodeData(TreeView tv, List<String> checkedNodeIds) {
        Set<String> sourceKeySet = null;
        // 获取缓存
        Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
        Map<String, String> emptyDimMap = this.assignPermCacheUtil.getEmptyDimMap();
        String sourceKey = this.getPageCache().get("lastEntryRowClick");
        // lastEntryRowClick may hold several keys joined by commas, such as "bos_org|1,bos_org|2";
        // more than one part means batch mode.
        String[] clickRows = sourceKey.split(",");
        List<String> sourceKeyList = Arrays.stream(clickRows).collect(Collectors.toList());
        Map<String, Map<String, String>> assignPermOriInfoMap = this.assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
        Map<String, String> oriPermMap = assignPermOriInfoMap.get("tree_funcperm");
        Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");

        // 原始数据和当前数据使用新的map来处理，最后刷新缓存
        Map<String, Map<String, String>> assignPermOriInfoMapReplace = new HashMap<>(8);
        assignPermOriInfoMapReplace.putAll(assignPermOriInfoMap);
        Map<String, String> oriPermMapReplace = new HashMap<>(8);
        oriPermMapReplace.putAll(oriPermMap);
        Map<String, String> curPermMapReplace = new HashMap<>(8);
        curPermMapReplace.putAll(curPermMap);
        // 如果添加的权限项太多，就提示删除一些
        if (this.addTooMuch(curPermMapReplace)){
            return;
        }
        String dimType = (String) this.getModel().getValue("dimtype");
        if(clickRows.length > 1){
            // 批量分配
            // 一、加载原始权限项缓存数据
            List<Long> dimIds = new ArrayList<>(clickRows.length);
            sourceKeySet = new HashSet<>(sourceKeyList);
            // Selected rows whose original list is not yet cached are queried together; a row with
            // no saved permissions gets an empty list.
            Set<String> hasLoadedPermDims = oriPermMapReplace.keySet();
            sourceKeySet.removeAll(hasLoadedPermDims);

            // 收集尚未加载原始权限的维度id
            if (!sourceKeySet.isEmpty()){
                for (String key : sourceKeySet) {
                    String[] k = key.split("\\|");
                    dimIds.add(Long.valueOf(k[1]));
                }
            }
            // 二、汇总已经分配的和刚才分配的，更新assignPermOriInfoMap 和 assignPermCurInfo
            if(!dimIds.isEmpty()) {
                // 已经分配过的，加载已分配数据
                Map<String, List<String>> queryData = this.queryUserAssignDimPerm(dimType, dimIds);
                // Each newly loaded row is stored as both original and current list and checked
                // against the limit one by one.
                for (String key : sourceKeySet) {
                    List<String> userPermDetailInfos = queryData.get(key);
                    if (userPermDetailInfos == null) {
                        userPermDetailInfos =   new ArrayList<>(10);
                    }
                    oriPermMapReplace.put(key, SerializationUtils.toJsonString(userPermDetailInfos));
                    curPermMapReplace.put(key, SerializationUtils.toJsonString(userPermDetailInfos));
                    // 如果添加的权限项太多，就提示删除一些
                    if (this.addTooMuch(curPermMapReplace)) {
                        return;
                    }
                }
                assignPermOriInfoMapReplace.put("tree_funcperm", oriPermMapReplace);
            }
            // assignPermNodeList 就是要给要分配权限的用户分配的权限数据
            sourceKeyList.add("batchAssign");
            sourceKey = "batchAssign";
            // batchAssign starts empty and accumulates what is added across clicks while the
            // multi-row selection lasts; entryRowClick clears it on a new multi-selection.
            curPermMapReplace.putIfAbsent(sourceKey, SerializationUtils.toJsonString(new ArrayList<>(10)));

            if (this.addTooMuch(curPermMapReplace)){
                return;
            }
        }

        List<String> assignPermNodeList = new ArrayList<>(10);
        Map<String, String> allEntityInfoMap = funcPermTreeUtil.getAllEntityInfoMap();
        Map<String, String> allPermNodeInfoMap = funcPermTreeUtil.getAllPermNodeInfoMap();
        String searchMode = this.getPageCache().getBigObject("allFuncPermTreeSearchMode");
        // Root checked: with an active search the search result is added to each row; otherwise
        // every entity's assignable items are expanded from entityAssignablePermItemMap into
        // detail strings and added.
        if (checkedNodeIds.contains("-1")){
            // 全功能用户或者全功能维度的分配
            if (StringUtils.isNotEmpty(searchMode)){
                // 全选权限项之后，还可以做下权限项的过滤，同上
                List<String> searChPermDetail = SerializationUtils.fromJsonStringToList(searchMode, String.class);
                for (String dimTypeDimId : sourceKeyList) {
                    List<String> curDimPermList = SerializationUtils.fromJsonStringToList(curPermMapReplace.get(dimTypeDimId), String.class);
                    Set<String> curDimPermSet = new HashSet<>(curDimPermList);
                    curDimPermSet.addAll(searChPermDetail);
                    assignPermNodeList = curDimPermSet.stream().sorted().collect(Collectors.toList());
                    curPermMapReplace.put(dimTypeDimId, SerializationUtils.toJsonString(assignPermNodeList));
                    if (this.addTooMuch(curPermMapReplace)){
                        return;
                    }
                }
            } else  {
                Map<String, String> entityAssignablePermItemMap = funcPermTreeUtil.getEntityAssignablePermItemMap();
                Map<String, String> permItemIdNumberMap = funcPermTreeUtil.getPermItemIdNumberMap();
                Collection<String> values = allPermNodeInfoMap.values();
                assignPermNodeList = new ArrayList<>(values.size()*10);
                for (String value : values) {
                    String[] arr = value.split("    ");
                    String entityNum = arr[6];
                    String permItemStr = entityAssignablePermItemMap.get(entityNum);
                    if (StringUtils.isNotEmpty(permItemStr)){
                        String[] permItemIdArr = permItemStr.split(",");
                        for (String permItemId : permItemIdArr) {
                            if (StringUtils.isEmpty(permItemId)) {
                                continue;
                            }
                            String permItemNum = permItemIdNumberMap.get(permItemId);
                            // Appends the item number and id to the eight-part entity info, giving
                            // the ten-part detail format.
                            assignPermNodeList.add(String.join("    ",value,permItemNum,permItemId));
                        }
                    }
                }
                List<String> allAssignableNodeList = assignPermNodeList;
                for (String dimTypeDimId : sourceKeyList) {
                    String serialStr = curPermMapReplace.get(dimTypeDimId);
                    if (StringUtils.isNotEmpty(serialStr)){
                        Set<String> curPermSet = new HashSet<>(SerializationUtils.fromJsonStringToList(serialStr, String.class));
                        curPermSet.addAll(allAssignableNodeList);
                        assignPermNodeList = curPermSet.stream().sorted().collect(Collectors.toList());
                    } else {
                        assignPermNodeList = allAssignableNodeList.stream().sorted().collect(Collectors.toList());
                    }
                    curPermMapReplace.put(dimTypeDimId, SerializationUtils.toJsonString(assignPermNodeList));
                    if (this.addTooMuch(curPermMapReplace)){
                        return;
                    }
                }
            }
        }else {
            // 部分权限项的分配
            Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);
            if (StringUtils.isNotEmpty(searchMode)){
                // 部分选择权限项的时候是可以过滤权限项的
                List<String> searChPermDetail = SerializationUtils.fromJsonStringToList(searchMode, String.class);
                funcPermTreeUtil.processData(false, dataResource, searChPermDetail);
            }else {
                // Without a search, the assignable resource tree cached under the bare dimension
                // type resolves the checked nodes.
                dataResource = (Map<String, Map<String, List<String>>>) SerializationUtils.fromJsonString(this.getPageCache().getBigObject(dimType), Map.class);
            }
            // getRealSelectedNode with true resolves checked ids against the assignable tree into
            // detail strings, the same format the rows store.
            Set<String> selectedPermNode = funcPermTreeUtil.getRealSelectedNode(true, dataResource, checkedNodeIds, allEntityInfoMap);
            for (String dimTypeDimId : sourceKeyList) {
                String data = curPermMapReplace.get(dimTypeDimId);
                Set<String> dataSourceBeans;
                if (StringUtils.isEmpty(data)) {
                    dataSourceBeans = new HashSet<>(16);
                } else {
                    List<String> dataSource = SerializationUtils.fromJsonStringToList(data, String.class);
                    dataSourceBeans = new HashSet<>(dataSource);
                }
                dataSourceBeans.addAll(selectedPermNode);
                assignPermNodeList = dataSourceBeans.stream().sorted().collect(Collectors.toList());
                curPermMapReplace.put(dimTypeDimId, SerializationUtils.toJsonString(assignPermNodeList));
                if (this.addTooMuch(curPermMapReplace)) {
                    return;
                }
            }
        }

        assignPermCacheUtil.putAssignPermOriInfoMap(assignPermOriInfoMapReplace);

        // 批量分配的虚拟维度不计入变更的维度
        sourceKeyList.removeIf(x -> {
            return x.equals("batchAssign");
        });

        // 标记新分配过权限的直接分配的维度
        dimDataChangeSet.addAll(sourceKeyList);
        // Only real rows are marked changed; batchAssign was removed from the list just above.
        this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));

        // 更新功能权限页签的缓存
        assignPermCurInfoMap.put("tree_funcperm",curPermMapReplace);
        assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
        // 分配了权限项，需要移出缓存中所在的空维度记录
        sourceKeyList.forEach(emptyDimMap::remove);
        this.getPageCache().put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
        // In batch mode sourceKey is batchAssign, and assignPermNodeList holds batchAssign's list
        // because that key was appended last to sourceKeyList, so the right tree shows the
        // combined batch list.
        buildFuncPermRightTree(sourceKey, assignPermNodeList);
        // 清空搜索条件
        Search userFuncPermSearch = this.getControl("userfuncpermsearchap");
        userFuncPermSearch.setSearchKey("");
        this.getPageCache().removeBigObject("userFuncPermTreeSearchMode");
        tv.uncheckNodes(checkedNodeIds);
        this.getModel().setValue("datachangeflag",true);

        // Every affected row's field tree flag is cleared, so the field tab rebuilds from the new
        // function list.
        if (!CollectionUtils.isEmpty(sourceKeyList)) {
            // 清除字段权限树的加载标识
            Set<String> clearHasLoadFieldPermTreeFlagKeySet = new HashSet<>(sourceKeyList.size());
            for (String sourceK : sourceKeyList) {
                String[] sourceKeyInfo = sourceK.split("\\|");
                String dimTypeStr = sourceKeyInfo[0];
                String dimIdStr = sourceKeyInfo[1];
                String hasLoadFieldPermTreeFlagKey = "hasLoadFieldPermTree" + "_" + dimTypeStr + "_" + dimIdStr;
                clearHasLoadFieldPermTreeFlagKeySet.add(hasLoadFieldPermTreeFlagKey);
            }
            this.getPageCache().batchRemove(new ArrayList<>(clearHasLoadFieldPermTreeFlagKeySet));
        }
    }

    /**
     * 如果添加的权限项太多，就提示删除一些
     */
    private boolean addTooMuch(Map<String,String> dimTypeDimIdAssignPermNodeStrMap){
        // Sums list sizes over every key in the map, batchAssign included, and compares with
        // MAXCOUNT_ASSIGNPERM; for example rows of 3 and 5 items count 8. Blank values count as
        // zero.
        int count = 0;
        for (Map.Entry<String,String> dimTypeDimIdAssignPermNodeStr : dimTypeDimIdAssignPermNodeStrMap.entrySet()) {
            String nowAssignPermNode = dimTypeDimIdAssignPermNodeStr.getValue();
            if (StringUtils.isEmpty(nowAssignPermNode)) {
                continue;
            }
            List<String> nowAssignPermNodeList = SerializationUtils.fromJsonString(nowAssignPermNode, List.class);
            if (null != nowAssignPermNodeList && !nowAssignPermNodeList.isEmpty()) {
                count = count + nowAssignPermNodeList.size();
            }
        }
        // 权限项总数超过40万时提示
        if (AssignPermConst.MAXCOUNT_ASSIGNPERM < count) {
            getView().showTipNotification(ResManager.loadKDString(
                    "当前被授权用户分配了太多权限数据，会有较差性能体验，" +
                            "建议删去此处分配，换用角色授权或全功能用户。",
                    "UserDirectAssignPermMultiPlugin_2",
                    "bos-permission-formplugin",
                    new Object[]{}));
            return true;
        }
        return false;
    }

    /**
     * Deletes a dimension tab: clears cached state of rows still in its grid, removes the type
     * from the assignment map and the tab key list, then selects the first remaining tab or, when
     * none remains, empties the grid and dimtype.
     */
    private void delDimTab(Tab tab, String delTabKey) {
        String[] tabKeyInfoArr = delTabKey.split("\\|");
        Map<String, String> updateCacheMap = new HashMap<>(16);

        // 1. 更新用户直接分配的权限维度缓存 pgcache_user_assign_dim_info
        String dimType = tabKeyInfoArr[0];
        Map<String, Map<String, String>> userDirectAssignDim = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(this.getPageCache()
                .get("pgcache_user_assign_dim_info"), Map.class);
        // 获取已分配的维度列表，清除对应缓存
        EntryGrid eg = (EntryGrid) this.getControl("dim_entry");
        DynamicObject[] col = eg.getEntryData().getDataEntitys();
        List<String> delDims = new ArrayList<>(col.length);
        for (DynamicObject o : col) {
            long dimId = o.getLong("dimnum_id");
            delDims.add(String.valueOf(dimId));
        }
        // clearCacheAfterDelDim reads dimtype from the model, so it has to run before dimtype is
        // cleared further down.
        this.clearCacheAfterDelDim(delDims);
        userDirectAssignDim.remove(dimType);
        updateCacheMap.put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(userDirectAssignDim));

        // 2. 更新页签缓存pgcache_dimtabkeys
        // 删除之后需要更新缓存数据和回到第一个可选的tab上
        String pageCache_tabKeys = this.getPageCache().get("pgcache_dimtabkeys");
        List<String> tabKeyList = SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);
        tabKeyList.remove(delTabKey);
        updateCacheMap.put("pgcache_dimtabkeys", SerializationUtils.toJsonString(tabKeyList));
        this.getPageCache().put(updateCacheMap);

        // Removing lastClickDimTab keeps tabSelected from treating the next selection as a
        // reselection of the same tab.
        this.getPageCache().remove("lastClickDimTab");
        tab.deleteControls(new String[]{delTabKey});
        if (!tabKeyList.isEmpty()){
            String firstTabKey = tabKeyList.get(0);
            tab.selectTab(firstTabKey);
            tab.activeTab(firstTabKey);
        }else {
            // 说明当前已经删除了全部的维度
            this.getModel().deleteEntryData("dim_entry");
            this.getModel().setValue("dimtype", null);
        }
    }

    /**
     * A click in dim_entry decides single or batch mode from the number of selected rows and loads
     * the last used permission tab; clicks in the two scheme grids only record which entity and
     * app a detail view should use.
     */
    @Override
    public void entryRowClick(RowClickEvent e) {
        Object source = e.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid eg = (EntryGrid) source;
            String key = eg.getKey();
            // 点击不同的维度会触发行点击事件，此处需要分别处理
            if ("dim_entry".equals(key)) {
                String dimType = (String) this.getModel().getValue("dimtype");

                Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
                // Flushes the previous node's filter grid while lastEntryRowClick still points at
                // the previous row.
                needUpdateDataPermPageCache(null,assignPermCurInfoMap);

                this.resetEntryInfo();
                // 行点击事件需要清空树和搜索条件
                this.clearAllSearchMode();

                String lastPermTabKey = this.getPageCache().get("lastClickPermTab");
                if (lastPermTabKey == null) {
                    lastPermTabKey = "tab_perm_funcperm";
                }
                int[] rows = eg.getSelectRows();
                if (rows == null) {
                    return;
                }
                // No selection: the source key and batch flag are removed, trees and grids
                // cleared, node buttons disabled and the other permission tabs enabled.
                if (rows.length == 0) {
                    this.getPageCache().remove("lastEntryRowClick");
                    this.getPageCache().remove("batchAssignFlag");
                    this.clearTreeViewAndEntry();
                    this.getView().setEnable(Boolean.FALSE, new String[]{"btn_addnode","btn_delnode"});
                    this.getView().setEnable(Boolean.TRUE, new String[]{"tab_perm_fieldperm","tab_perm_dataperm","tab_perm_datarule"});
                } else if (rows.length == 1) {
                    this.getPageCache().remove("batchAssignFlag");
                    // 本次选择的权限维度的点击
                    int curRowIndex = e.getRow();
                    // Uses the clicked row index e.getRow(), not the selection array, to find the
                    // dimension id.
                    Long dimId = (Long) this.getModel().getValue("dimnum_id", curRowIndex);
                    this.getPageCache().put("lastEntryRowClick", dimType + "|" + dimId);
                    switch (lastPermTabKey) {
                        case "tab_perm_funcperm":
                            TreeView tv = (TreeView) this.getControl("tree_allfunctionperm");
                            boolean showNum = (boolean) this.getModel().getValue("shownum");
                            this.funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
                            this.initFuncPermRightTree(null, null, dimType, dimId);
                            this.getView().setEnable(Boolean.TRUE, new String[]{"btn_addnode", "btn_delnode"});
                            break;
                        case "tab_perm_fieldperm":
                            // Same setup-box handling as in permTabSelected: a ticked box is reset
                            // and its change handler reloads the tree, otherwise the tree is built
                            // here.
                            boolean setup = (boolean) this.getModel().getValue("fieldpermsetup");
                            if (setup) {
                                getModel().setValue("fieldpermsetup", false);
                            } else {
                                this.initFieldPermTree(dimType, dimId);
                            }
                            break;
                        case "tab_perm_dataperm":
                            setup = (boolean) this.getModel().getValue("datapermsetup");
                            if (setup) {
                                getModel().setValue("datapermsetup", false);
                            } else {
                                this.initDataPermTree(dimType, dimId);
                            }
                            break;
                        case "tab_perm_datarule":
                            setup = (boolean) this.getModel().getValue("datarulesetup");
                            if (setup) {
                                getModel().setValue("datarulesetup", false);
                            } else {
                                this.initDataRuleTree(dimType, dimId);
                            }
                            break;
                        default:
                            break;
                    }

                } else if (rows.length > 1) {
                    // Batch: the flag is set, any earlier batchAssign tree and list are dropped,
                    // and the source key becomes every selected key joined by commas.
                    this.getPageCache().put("batchAssignFlag", "true");
                    this.getPageCache().removeBigObject("batchAssign");
                    assignPermCurInfoMap.get("tree_funcperm").remove("batchAssign");
                    assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
                    this.clearTreeViewAndEntry();
                    StringBuilder sourceKey = new StringBuilder();
                    for (int row : rows) {
                        Long dimId = (Long) this.getModel().getValue("dimnum_id", row);
                        sourceKey.append(dimType).append("|").append(dimId).append(",");
                    }
                    // Trims the trailing comma, so "t|1,t|2," becomes "t|1,t|2".
                    sourceKey.deleteCharAt(sourceKey.length() - 1);
                    this.getPageCache().put("lastEntryRowClick", sourceKey.toString());
                    switch (lastPermTabKey) {
                        case "tab_perm_funcperm":
                            TreeView tv = (TreeView) this.getControl("tree_allfunctionperm");
                            boolean showNum = (boolean) this.getModel().getValue("shownum");
                            funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
                            this.buildFuncPermRightTree("batchAssign", null);
                            this.getView().setEnable(Boolean.TRUE, new String[]{"btn_addnode"});
                            this.getView().setEnable(Boolean.FALSE, new String[]{"btn_delnode"});
                            break;
                        case "tab_perm_fieldperm":
                        case "tab_perm_dataperm":
                        case "tab_perm_datarule":
                        default:
                            break;
                    }
                }
            } else if (Objects.equals("entryentity_fps_sensitive", key)) {
                String nodeId = this.getPageCache().get("lastClickFieldPermNode");
                if (StringUtils.isEmpty(nodeId)) {
                    return;
                }
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId(
                        "entity#", nodeId);
                // The node id has to split into exactly app id and entity number, else nothing is
                // recorded.
                if (null == nodeInfoArr || !Objects.equals(2, nodeInfoArr.length)) {
                    return;
                }
                String appId = nodeInfoArr[0];
                String entityNum = nodeInfoArr[1];
                this.getPageCache().put("formShowCustomParam_entityNumviewdetail", entityNum);
                this.getPageCache().put("formShowCustomParam_appIdviewdetail", appId);
            } else if (Objects.equals("entryentity_fps", key)) {
                this.getPageCache().put("formShowCustomParam_entityNumviewdetail", "");
                this.getPageCache().put("formShowCustomParam_appIdviewdetail", "");
            }
        }
    }

    //////////                       初始化数据规则                      ///////////////
    private void initDataRuleTree(String dimType, Long dimId) {
        // Builds the data rule tree from the dimension type's assignable resource tree, not from
        // the row's granted items, hides the rule pages, then loads the row's saved rules into the
        // ori and cur maps once.
        String sourceKey = dimType + "|" + dimId;
        boolean showNum = (boolean) this.getModel().getValue("shownum");

        // The assignable tree is cached under the bare dimension type; building the left function
        // tree creates it.
        String dataSource = this.getPageCache().getBigObject(dimType);
        if (dataSource == null) {
            TreeView tv = (TreeView) this.getControl("tree_allfunctionperm");
            funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
        }
        Map<String, Map<String, List<String>>> dataResource = (Map<String, Map<String, List<String>>>) SerializationUtils.fromJsonString(this.getPageCache().getBigObject(dimType), Map.class);
        TreeView tv = (TreeView) this.getControl("tree_datarule");
        tv.deleteAllNodes();
        TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAssignObj());
        rootNode.setIsOpened(true);
        try {
            // 短暂等待后再添加根节点
            Thread.sleep(500);
        } catch (InterruptedException e) {
            logger.warn("UserDirectAssignPermMultiPlugin.initDataRuleTree sleep err.",e);
        }
        tv.addNode(rootNode);
        this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);

        this.getModel().deleteEntryData("datarule_entry");
        this.getModel().deleteEntryData("bddatarule_entry");

        this.getView().setVisible(Boolean.FALSE, new String[]{"tab_datarule"});

        // 加载原始的已分配权限
        Map<String, Map<String, String>> assignPermOriInfoMap = this.assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, String> oriDataRuleMap = assignPermOriInfoMap.get("tree_datarule");

        // A key already in the original map, even mapped to "{}", means this row's rules were
        // loaded.
        Set<String> hasLoadedDataRuleDim = oriDataRuleMap.keySet();
        if (hasLoadedDataRuleDim.contains(sourceKey)) {
            // 已经有缓存了，就不需要再去加载了
            return;
        }
        List<Long> dimIds = new ArrayList<>(10);
        dimIds.add(dimId);
        this.loadDataRule(assignPermOriInfoMap, null, dimType, dimIds);


    }

    /**
     * Queries saved rules for the ids and stores the same JSON as original and current; ids
     * without any rule get "{}" so they count as loaded. Null map arguments are fetched from the
     * cache, and both maps are written back.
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
            String[] arr = sourceKey.split("\\|");
            Long dimId = Long.valueOf(arr[1]);
            Map<String, Map<String, Map<String, String>>> dimCurDataRule = entry.getValue();
            String serialStr = SerializationUtils.toJsonString(dimCurDataRule);
            oriDataRule.put(sourceKey, serialStr);
            curDataRule.put(sourceKey, serialStr);
            // dimIds is changed in place: found ids are removed so only ids without rules remain
            // for the loop below; callers pass a fresh list.
            dimIds.remove(dimId);
        }

        //没有查到任何数据规则的维度，放入空数据作为标识
        for (Long dimId : dimIds) {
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
        // Reads per-item rules from t_perm_userdatarule and per-property base-data rules from
        // t_perm_userdatarule_prop for one user and type, grouped as dimType|dimId -> entity node
        // -> kind -> entries.
        Long userId = (Long) getModel().getValue("user_id");
        StringBuilder dimIdStr = new StringBuilder();
        for (Long dimId : dimIds) {
            dimIdStr.append(dimId).append(",");
        }
        // Needs at least one id: with none, deleteCharAt(-1) throws.
        dimIdStr.deleteCharAt(dimIdStr.length() - 1);

        // User id and dimension ids are appended as numbers into the SQL text; only the dimension
        // type is a bound parameter.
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

        Map<String, Map<String, Map<String, Map<String, String>>>> result = new HashMap<>(dimIds.size());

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

                    // Value format "propKey|propEntity|ruleId", read back by dataRuleTabSelected
                    // and fillBdDataRuleToPage.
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
        // Old-mode data permission tree: built from the row's granted function tree (big object
        // under dimType|dimId), so only entities with function permissions appear; the first visit
        // also loads saved data permissions.
        String sourceKey = dimType + "|" + dimId;
        String dataSource = this.getPageCache().getBigObject(sourceKey);
        boolean showNum = (Boolean) getModel().getValue("shownum");

        Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        // If the row's granted tree was never built, building the right function tree creates that
        // big object first.
        if (dataSource == null) {
            // 缓存中没有该维度的资源时，先构建功能权限树
            TreeView tv = getControl("tree_allfunctionperm");
            funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
            initFuncPermRightTree(assignPermOriInfoMap, assignPermCurInfoMap, dimType, dimId);
        }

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
     * Like loadDataRule, except that the original map stores a set of "appId|entityNum|rule"
     * strings while the current map stores nodeId -> rule.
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
            // Result keys are "dimId|dataPermId", so index 0 is the dimension id.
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
            dimIds.remove(dimId);
        }

        //没有查到任何数据权限的维度，放入空数据作为标识
        for (Long dimId : dimIds) {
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
        // Joins t_perm_userdataperm with its entries; rows ordered by org id let a change of
        // dimension id close the previous group. Example: rows for org 10, 10, 20 give keys 10|p
        // and 20|q holding two nodes and one node.
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        // The type is mapped by getSuitableDimType before querying; index 0 is the stored type.
        dimType = suitableDimType[0];
        Long userId = (Long) getModel().getValue("user_id");
        StringBuilder dimIdStr = new StringBuilder();
        for (Long dimId : dimIds) {
            dimIdStr.append(dimId).append(",");
        }
        dimIdStr.deleteCharAt(dimIdStr.length() - 1);
        StringBuilder sql = new StringBuilder()
                .append("SELECT a.fdatapermid, a.forgid, b.fbizappid, b.fentitytypeid, b.frule FROM t_perm_userdataperm a ")
                .append("LEFT JOIN t_perm_datapermentry b ON a.fdatapermid = b.fid ").append("WHERE a.fuserid = ")
                .append(userId).append(" AND a.fdimtype = ? ").append("AND a.forgid IN (")
                .append(dimIdStr).append(") ").append("ORDER BY a.forgid, b.fbizappid, b.fentitytypeid ");

        // -1 marks that no group has started yet.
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
        // Shows the row's current function list, loading it from the database on first use and
        // storing the result as both original and current.
        if (assignPermOriInfoMap == null) {
            assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        }

        if (assignPermCurInfoMap == null) {
            assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        }

        Map<String, String> oriPermMap = assignPermOriInfoMap.get("tree_funcperm");
        Map<String, String> curPermMap = assignPermCurInfoMap.get("tree_funcperm");

        String sourceKey = dimType + "|" + dimId;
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
        // Rebuilds tree_funcperm from the given details and stores its resource map as a big
        // object under sourceKey; lazy child loading, the field and data permission trees and
        // removeNodeData read that object.
        tv.deleteAllNodes();
        Map<String, Map<String, List<String>>> dataResource = new HashMap<>(16);

        TreeNode rootNode;
        // The root is built with flag true and opened only when the list is non-empty.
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
        this.getPageCache().putBigObject(sourceKey, SerializationUtils.toJsonString(dataResource));
    }

    /**
     * 初始化字段权限树
     */
    private void initFieldPermTree(String dimType, Long dimId) {
        // Rebuilds the field tree from the row's granted function tree, which
        // initFuncPermRightTree refreshes first, then empties the three field grids and hides the
        // field pages; saved field settings are loaded once per row.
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

        getModel().deleteEntryData("entryentity_fps_sensitive");
        getModel().deleteEntryData("entryentity_fps");
        getModel().deleteEntryData("fieldperm_entry");

        // 隐藏字段权限页签
        getView().setVisible(Boolean.FALSE, "tab_fieldperm");

        Map<String, String> oriFieldPermMap = assignPermOriInfoMap.get("tree_fieldperm");
        Set<String> hasLoadedFieldPermDim = oriFieldPermMap.keySet();
        if (hasLoadedFieldPermDim.contains(sourceKey)) {
            return;
        }

        List<Long> dimIds = new ArrayList<>(10);
        dimIds.add(dimId);
        // 该维度的字段权限尚未加载时，查询并放入缓存
        loadFieldPerm(assignPermOriInfoMap, assignPermCurInfoMap, dimType, dimIds);
    }

    /**
     * Same as loadDataRule for field settings, except that rows without settings get an empty JSON
     * set as original and an empty map as current.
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
            Long dimId = Long.valueOf(arr[1]);
            Map<String, Map<String, Map<String, String>>> dimCurfp = entry.getValue();
            String serialStr = SerializationUtils.toJsonString(dimCurfp);
            oriFieldPerm.put(sourceKey, serialStr);
            curFieldPerm.put(sourceKey, serialStr);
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
        // Three queries: sensitive schemes, non-sensitive schemes and field detail rows, filling
        // pgcache_fpssensitive, pgcache_fps and pgcache_fieldpermdetail under each entity node in
        // insertion-ordered maps. Display names of each entity met are cached on the way.
        Long userId = (Long) this.getModel().getValue("user_id");
        StringBuilder dimIdStr = new StringBuilder();
        for (Long dimId : dimIds) {
            dimIdStr.append(dimId).append(",");
        }
        dimIdStr.deleteCharAt(dimIdStr.length() - 1);

        Map<String, Map<String, Map<String, Map<String, String>>>> result;
        result = new HashMap<>(dimIds.size());

        try {
            String sourceKey = "";
            // The dimension type and ids are concatenated into this SQL text rather than bound.
            StringBuilder fpsSensitiveSql = new StringBuilder()
                    .append("SELECT a.fid, a.fdimid, a.fappid, a.fentnum, a.ffieldpermschemeid ")
                    .append(" FROM t_perm_userfieldscheme a")
                    .append(" INNER JOIN t_perm_fieldscheme b on b.fid = a.ffieldpermschemeid and b.fsensitive = '1' ")
                    .append("WHERE a.fuserid = ").append(userId)
                    .append(" AND a.fdimtype = '").append(dimType).append("' ")
                    .append("AND a.fdimid IN (").append(dimIdStr).append(") ")
                    .append("ORDER BY a.fdimid, a.fappid, a.fentnum");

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
                    // Detail value "fieldName|controlMode|fieldPermId".
                    detailSettingMap.put(fieldName, fieldName + '|' + controlMode + '|' + fieldPermId);

                    // Rows are ordered by entity within a dimension, so names are looked up once
                    // per run of one entity.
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
            logger.warn("UserDirectAssignPermMultiPlugin.queryUserAssignDimFieldPerm error.", e);
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * 加载原始功能权限数据
     */
    private Map<String, List<String>> queryUserAssignDimPerm(String dimType, List<Long> dimIds) {
        // Loads granted function items for the ids and turns each row into the ten-part detail
        // string, grouped per dimension and sorted. Permission rows come from the permission
        // database and app and cloud rows from the metadata database, joined in memory; a failure
        // is logged and whatever was collected is returned.
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
        String dimTypeNum = suitableDimType[0];
        Map<String, List<String>> result = new HashMap<>(100);

        Long userId = (Long) super.getModel().getValue("user_id");
        try {
            StringBuilder dimIdStr = new StringBuilder();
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
            // Apps of type '2' are left out.
            appInfoSb.append("SELECT fid, fnumber appnum, fseq aseq, fbizcloudid FROM t_meta_bizapp WHERE ftype <> '2' ");

            // 获取云
            StringBuilder cloudInfoSb = new StringBuilder();
            cloudInfoSb.append("SELECT fid, fnumber cloudnum, fseq cseq FROM t_meta_bizcloud ");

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
                // Results are ordered by org id, so a new id closes the previous group.
                long lastDimId = 0;

                Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();
                Map<String, String> allEntityInfoMap = funcPermTreeUtil.getAllEntityInfoMap();
                Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();

                while (finalDs.hasNext()) {
                    Row row = finalDs.next();
                    row.getString("fid");
                    Long dimId = row.getLong("forgid");

                    // Example: rows for dimensions 5, 5, 9 store key type|5 with two items when 9
                    // arrives; the last group is stored after the loop.
                    if (lastDimId != dimId && !CollectionUtils.isEmpty(assignPermDetail)) {
                        // Detail strings begin with cloud and app sequence, so sorting orders them
                        // by cloud, then app, then entity.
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
                    // App sequence text comes from AppHelper.getAppSeqStr with the cached app
                    // metadata.
                    String appSeq = AppHelper.getAppSeqStr(allAppInfo, row.getString("aseq"), bizAppNum);
                    String entityNum = row.getString("fentitytypeid");
                    String entityName = entityNumNameMap.get(entityNum);
                    String permItemId = row.getString("fpermitemid");
                    String permItemNum = row.getString("permitemnum");

                    // 单据数据缓存 云序列号+云编号+云id+应用序列号+应用编号+应用id+单据编号+单据名称
                    String permInfo = String.join("    ", cloudSeq, cloudNum, cloudId, appSeq, bizAppNum, bizAppId, entityNum, entityName);
                    // Entity-level info, keyed appId|entityNum, is kept for getRealSelectedNode
                    // calls.
                    allEntityInfoMap.putIfAbsent(bizAppId + '|' + entityNum, permInfo);

                    // 单据 权限点 缓存 云序列号+云编号+云id+应用序列号+应用编号+应用id+单据编号+单据名称+权限点编号+权限点id
                    String data = String.join("    ", cloudSeq, cloudNum, cloudId, appSeq, bizAppNum, bizAppId, entityNum, entityName, permItemNum, permItemId);
                    lastDimId = dimId;
                    assignPermDetail.add(data);
                }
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

    /**
     * Handles two confirmations: deleting the current dimension tab, and leaving with unsaved
     * changes, where Yes releases and closes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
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
     * Releases the edit mutex and the editing mark only when the form was opened in EDIT status,
     * then closes the client form.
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

    /**
     * Routes child-form results by action id; a null return, as from a cancelled picker, is
     * ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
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

  /**
   * Merges a picker result into the current node's field settings: null sensitive is the field
   * picker, TRUE the sensitive and FALSE the non-sensitive scheme list. Scheme kinds keep existing
   * entries and add new ids; field detail keeps only the returned fields, reusing a field's
   * existing value.
   */
  private void handleAddFPCallBack(Object returnData, Boolean sensitive) {
    if (returnData instanceof ListSelectedRowCollection) {
      ListSelectedRowCollection col = (ListSelectedRowCollection) returnData;
      if (null == col || col.isEmpty()) {
        return;
      }
      // Kind mapping: null gives pgcache_fieldpermdetail, TRUE pgcache_fpssensitive, FALSE
      // pgcache_fps.
      String fpTypeKey = "pgcache_fpssensitive";// 敏感字段
      if (null == sensitive) {
        fpTypeKey = "pgcache_fieldpermdetail";// 字段权限
      } else if (!sensitive) {
        fpTypeKey = "pgcache_fps";// 关联功能权限
      }
      String sourceKey = this.getPageCache().get("lastEntryRowClick");
      String nodeId = this.getPageCache().get("lastClickFieldPermNode");

      Map<String, Map<String, String>> assignPermCurInfoMap =
          assignPermCacheUtil.getAssignPermCurInfoMap();
      Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
      Set<String> changeFPDimSet = assignPermCacheUtil.getChangeFpsDimSet();
      if (null == sensitive) {
        changeFPDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();
      }
      Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");

      // The row's field settings, nodeId -> kind -> entries; the node and kind are created when
      // missing.
      Map<String, Map<String, Map<String, String>>> dimCurFieldPerm =
          SerializationUtils.fromJsonString(curFieldPerm.get(sourceKey), Map.class);
      // 每一个维度下面的每一个树节点设置
      Map<String, Map<String, String>> nodeFieldPerm =
          dimCurFieldPerm.computeIfAbsent(nodeId, k -> new LinkedHashMap<>(16));
      // 该节点每一种权限设置
      Map<String, String> fpTypeFieldPerm =
          nodeFieldPerm.computeIfAbsent(fpTypeKey, k -> new LinkedHashMap<>(16));

      // 当前权限变化
      Map<String, String> curFPSetting = new LinkedHashMap<>(8);
      if (!Objects.equals("pgcache_fieldpermdetail", fpTypeKey)) {// 对于"关联权限和敏感字段"，当前在编辑的权限设置直接用原来的
        for (Map.Entry<String, String> fpTypeFieldPermOne : fpTypeFieldPerm.entrySet()) {
          curFPSetting.put(fpTypeFieldPermOne.getKey(), fpTypeFieldPermOne.getValue());
        }
      }

      boolean dataChange = false;
      boolean updateFieldInfo = false;

      String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
      String entityNum = nodeInfoArr[1];

      Map<String, Map<String, String>> entityFieldNameMap =
          funcPermTreeUtil.getEntityFieldNameMap();
      Map<String, String> fieldNameMap = entityFieldNameMap.get(entityNum);
      if (fieldNameMap == null) {
        fieldNameMap = this.getEntityFieldNameInfo(entityNum);
        entityFieldNameMap.put(entityNum, fieldNameMap);
        updateFieldInfo = true;
      }
      for (ListSelectedRow row : col) {
        Object primaryKeyObj = row.getPrimaryKeyValue();
        if (null == primaryKeyObj) {
          continue;
        }
        if (Objects.equals("pgcache_fieldpermdetail", fpTypeKey)) {// 针对字段权限的处理方式
          String primaryKeyValue = (String) primaryKeyObj;
          if (StringUtils.isEmpty(primaryKeyValue)) {
            continue;
          }
          // Field picker keys are "fieldName||comment"; any other shape is skipped.
          String[] arr = primaryKeyValue.split("\\|\\|");
          if (null == arr || !Objects.equals(2, arr.length)) {
            continue;
          }
          String fieldName = arr[0];
          String fieldComment = arr[1];
          if (!fieldNameMap.containsKey(fieldName)) {
            fieldNameMap.put(fieldName, fieldComment);
            updateFieldInfo = true;
          }
          String value = fpTypeFieldPerm.get(fieldName);
          if (StringUtils.isEmpty(value)) {
            // A new field starts as "field|10|": control mode 10 and an empty field permission id,
            // shown as not allowed to query.
            curFPSetting.put(fieldName, fieldName + "|10|");
            dataChange = true;
          } else {
            curFPSetting.put(fieldName, value);
          }
        } else {
          Long primaryKey = (Long) primaryKeyObj;
          String fpsID = String.valueOf(primaryKey);// id转为字符串作为键
          curFPSetting.put(fpsID, fpsID);
          String value = fpTypeFieldPerm.get(fpsID);
          if (StringUtils.isEmpty(value)) {
            dataChange = true;
          }
        }
      }

      if (updateFieldInfo) {
        this.getPageCache().putBigObject("entityFieldNameMap",
            SerializationUtils.toJsonString(entityFieldNameMap));
      }

      // The cache is written only when a new entry appeared; otherwise only the grid is refilled.
      if (dataChange) {
        changeFPDimSet.add(sourceKey);
        if (null == sensitive) {
          this.getPageCache().put("changeFieldPermDimSet",
              SerializationUtils.toJsonString(changeFPDimSet));// 记录哪些维度下面的字段权限发生变化
        } else {
          this.getPageCache().put("changeFpsDimSet",
              SerializationUtils.toJsonString(changeFPDimSet));
        }

        dimDataChangeSet.add(sourceKey);
        this.getPageCache().put("dimDataChangeSet",
            SerializationUtils.toJsonString(dimDataChangeSet));

        // 更新该节点当前类型的权限设置
        nodeFieldPerm.put(fpTypeKey, curFPSetting);

        // 保存当前权限状态
        curFieldPerm.put(sourceKey, SerializationUtils.toJsonString(dimCurFieldPerm));// 保存每个维度下面的权限设置
        assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
      }

      // 填充字段和字段权限的分录
      fillFPToPage(curFPSetting, fieldNameMap, sensitive);

      this.getModel().setValue("datachangeflag", true);// 数据被改变
    }
  }

  // 填充字段权限到页面分录 sensitive为true 表示是敏感字段对应分录，false表示关联功能授权分录，null是用户直接分配的字段权限
  private void fillFPToPage(Map<String, String> curFPSetting, Map<String, String> fieldNameMap,
      Boolean sensitive) {
    // Null means the direct field detail grid; TRUE or FALSE pick the sensitive or non-sensitive
    // scheme grid.
    if (null == sensitive) {
      fillFP_fieldpermdetailToPage(curFPSetting, fieldNameMap);
      return;
    }
    fillFP_FPSToPage(curFPSetting, sensitive);
  }

  /**
   * Rebuilds fieldperm_entry. Values split into at most three parts, so "f|10|" still gives three;
   * mode 10 ticks not-allowed-query, mode 0 unticks not-allowed-edit and lists the field in a
   * warning, other modes tick not-allowed-edit only.
   */
  private void fillFP_fieldpermdetailToPage(Map<String, String> curFPSetting,
      Map<String, String> fieldNameMap) {
    this.getModel().deleteEntryData("fieldperm_entry");// 先清空字段权限分录
    if (CollectionUtils.isEmpty(curFPSetting)) {
      return;
    }
    IDataModel dataModel = this.getModel();
    dataModel.beginInit();
    TableValueSetter vs = new TableValueSetter();
    vs.addField("fieldperm_fieldnum");
    vs.addField("fieldperm_fieldname");
    vs.addField("fieldperm_rowcondition");
    vs.addField("fieldperm_not_allow_query");
    vs.addField("fieldperm_not_allow_edit");
    StringBuilder message = new StringBuilder();
    boolean showMessage = false;
    boolean notAllowEdit = true;
    for (Map.Entry<String, String> curFP : curFPSetting.entrySet()) {
      String value = curFP.getValue();
      if (StringUtils.isEmpty(value)) {
        continue;
      }
      String[] arr = value.split("\\|", 3);
      if (null == arr || !Objects.equals(3, arr.length)) {
        continue;
      }
      String fieldName = arr[0];
      String fieldComment = fieldNameMap.get(fieldName);
      String controlMode = arr[1];
      boolean notAllowQuery = "10".equals(controlMode);
      notAllowEdit = true;

      if ("0".equals(controlMode)) {// 异常配置：禁止编辑为否
        notAllowEdit = false;
        showMessage = true;
        message.append(fieldComment).append(",");
      }
      vs.addRow(new Object[] {fieldName, fieldComment, controlMode, notAllowQuery, notAllowEdit});
    }
    ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("fieldperm_entry", vs);
    dataModel.endInit();
    this.getView().updateView("fieldperm_entry");

    if (showMessage) {
      // Drops the trailing comma of the field list before showing the warning.
      message.deleteCharAt(message.length() - 1);
      this.getView().showTipNotification(
          ResManager.loadKDString("字段“%s”存在“禁止编辑”为否的配置，请及时修改或移除异常数据。",
              "UserDirectAssignPermMultiPlugin_17", "bos-permission-formplugin",
              new Object[] {message.toString()}),
          3000);
    }
  }

  /**
   * Refills one scheme grid from the values, each a scheme id parsed as a long.
   */
  private void fillFP_FPSToPage(Map<String, String> curFPSetting, Boolean sensitive) {
    String entryProp = "fps_sensitive";
    String entryEntity = "entryentity_fps_sensitive";
    if (!sensitive) {
      entryProp = "fps";
      entryEntity = "entryentity_fps";
    }

    this.getModel().deleteEntryData(entryEntity);// 先清空分录
    if (CollectionUtils.isEmpty(curFPSetting)) {
      return;
    }
    IDataModel dataModel = this.getModel();
    dataModel.beginInit();
    TableValueSetter vs = new TableValueSetter();
    vs.addField(entryProp);
    for (Map.Entry<String, String> curFP : curFPSetting.entrySet()) {
      String fpsIdStr = curFP.getValue();
      if (StringUtils.isEmpty(fpsIdStr)) {
        continue;
      }
      if (StringUtils.isEmpty(fpsIdStr)) {
        continue;
      }
      vs.addRow(new Object[] {Long.parseLong(fpsIdStr)});
    }
    ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(entryEntity, vs);
    dataModel.endInit();
    this.getView().updateView(entryEntity);
  }

  /**
   * Adds picked base-data properties to the node's base-data rules. A new property gets
   * "propKey|propEntity| " with no scheme and an error keyed nodeId|propKey, which save() reports
   * until a scheme is chosen in propertyChanged for bddatarule.
   */
  private void handleAddBdDataRuleCallBack(Object returnData) {
    if (returnData instanceof ListSelectedRowCollection) {
      ListSelectedRowCollection col = (ListSelectedRowCollection) returnData;
      String sourceKey = this.getPageCache().get("lastEntryRowClick");
      String nodeId = this.getPageCache().get("lastClickDataRuleNode");

      Map<String, Map<String, String>> assignPermCurInfoMap =
          assignPermCacheUtil.getAssignPermCurInfoMap();
      Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
      Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
      Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap =
          assignPermCacheUtil.getDataRuleSettingErrorMap();// 数据规则设置错误的描述信息

      Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
      Map<String, Map<String, Map<String, String>>> dimCurDataRule =
          SerializationUtils.fromJsonString(curDataRule.get(sourceKey), Map.class);

      Map<String, String> curBdDataRuleSetting = dimCurDataRule
          .computeIfAbsent(nodeId, k -> new HashMap<>(16))
          .computeIfAbsent("pgcache_bddatarule", k -> new HashMap<>(col.size()));
      boolean dataChange = false;
      boolean updateFieldInfo = false;

      String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
      String entityNum = nodeInfoArr[1];
      Map<String, Map<String, String>> entityFieldNameMap =
          funcPermTreeUtil.getEntityFieldNameMap();
      Map<String, String> fieldNameMap = entityFieldNameMap.get(entityNum);// 字段中文名
      if (fieldNameMap == null) {
        fieldNameMap = this.getEntityFieldNameInfo(entityNum);
        entityFieldNameMap.put(entityNum, fieldNameMap);
        updateFieldInfo = true;
      }
      String[] selectedDimInfo = this.getSelectedDimInfo();
      // f7选择界面，用户选择的属性信息
      for (ListSelectedRow row : col) {
        String primaryKeyValue = (String) row.getPrimaryKeyValue();
        // Picker keys are "propKey||propName||propEntity"; fewer than three parts are skipped.
        String[] arr = primaryKeyValue.split("\\|\\|");
        if (null == arr || arr.length <= 2) {
          continue;
        }
        String propKey = arr[0];// 实体属性名
        String propName = arr[1];// 属性中文名
        String propEntity = arr[2];// 实体属性对应的实体标识
        String value = curBdDataRuleSetting.get(propKey);
        if (StringUtils.isEmpty(value)) {
          curBdDataRuleSetting.put(propKey, propKey + "|" + propEntity + "| ");
          // 标记弹出f7复选框选择的基础资料的数据规则未配置
          String info = selectedDimInfo[1] + "|" + selectedDimInfo[0]
              + "|" + entityNum + "|" + propName;
          dataRuleSettingErrorMap.computeIfAbsent(sourceKey, k -> new HashMap<>(16))
              .computeIfAbsent("pgcache_bddatarule", l -> new HashMap<>(16))
              .put(nodeId + "|" + propKey, info);
          this.getPageCache().put("dataRuleSettingErrorMap",
              SerializationUtils.toJsonString(dataRuleSettingErrorMap));

          dataChange = true;
        } else {
          curBdDataRuleSetting.put(propKey, value);
        }
      }
      if (updateFieldInfo) {
        this.getPageCache().putBigObject("entityFieldNameMap",
            SerializationUtils.toJsonString(entityFieldNameMap));
      }
      if (dataChange) {
        changeDataRuleDimSet.add(sourceKey);
        this.getPageCache().put("changeDataRuleDimSet",
            SerializationUtils.toJsonString(changeDataRuleDimSet));// 记录哪些维度下面的数据规则发生变化

        dimDataChangeSet.add(sourceKey);
        this.getPageCache().put("dimDataChangeSet",
            SerializationUtils.toJsonString(dimDataChangeSet));

        // 保存当前权限状态
        curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));// 保存每个维度下面的权限设置
        assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
      }
      // 填充基础资料数据规则的分录
      fillBdDataRuleToPage(curBdDataRuleSetting, fieldNameMap);
      this.getModel().setValue("datachangeflag", true);// 数据被改变
    }
  }

  // 填充基础资料数据规则分录
  private void fillBdDataRuleToPage(Map<String, String> curBdDataRuleSetting,
      Map<String, String> fieldNameMap) {

    // Rebuilds bddatarule_entry from the values; an empty rule id part becomes null.
    this.getModel().deleteEntryData("bddatarule_entry");
    if (CollectionUtils.isEmpty(curBdDataRuleSetting)) {
      return;
    }
    IDataModel dataModel = this.getModel();
    dataModel.beginInit();
    TableValueSetter vs = new TableValueSetter();
    vs.addField("bdpropkey"); // 主数据属性
    vs.addField("bdpropname"); // 主数据属性名称
    vs.addField("bdentity"); // 属性对应的实体
    vs.addField("bddatarule"); // 引用数据规则
    for (String info : curBdDataRuleSetting.values()) {
      String[] arr = info.split("\\|");
      String propKey = arr[0];
      String propName = fieldNameMap.get(propKey);
      String propEntity = arr[1];
      Long dataRuleId = null;
      String dataRuleIdStr = arr[2];
      if (StringUtils.isNotEmpty(dataRuleIdStr)) {
        dataRuleId = Long.parseLong(dataRuleIdStr);
      }
      vs.addRow(new Object[] {propKey, propName, propEntity, dataRuleId});
    }
    // 填充单据行集
    ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("bddatarule_entry", vs);
    dataModel.endInit();
    // 更新视图界面行集
    this.getView().updateView("bddatarule_entry");
  }

  // 确定添加新维度
  private void handleAddDimCallBack(Object returnData) {
    // Adds picked objects to the current tab. Each gets a row, a record "id,0,0, , , ", entries in
    // addDimSet, emptyDimMap and dimDataChangeSet, and empty original and current entries in all
    // four trees, so nothing is queried for it; then the first new row is clicked.
    if (returnData instanceof ListSelectedRowCollection) {

      Map<String, Map<String, String>> assignPermOriInfoMap =
          assignPermCacheUtil.getAssignPermOriInfoMap();
      Map<String, Map<String, String>> assignPermCurInfoMap =
          assignPermCacheUtil.getAssignPermCurInfoMap();

      Map<String, String> oriFuncPermMap = assignPermOriInfoMap.get("tree_funcperm");// 原功能授权信息
      Map<String, String> curFuncPermMap = assignPermCurInfoMap.get("tree_funcperm");// 现功能授权信息
      Map<String, String> oriFieldPermMap = assignPermOriInfoMap.get("tree_fieldperm");// 原字段授权信息
      Map<String, String> curFieldPermMap = assignPermCurInfoMap.get("tree_fieldperm");// 现字段授权信息
      Map<String, String> oriDataPermMap = assignPermOriInfoMap.get("tree_dataperm");// 原数据授权信息
      Map<String, String> curDataPermMap = assignPermCurInfoMap.get("tree_dataperm");// 现数据权限信息
      Map<String, String> oriDataRuleMap = assignPermOriInfoMap.get("tree_datarule");// 原数据规则信息
      Map<String, String> curDataRuleMap = assignPermCurInfoMap.get("tree_datarule");// 现数据规则信息

      Tab tab = this.getControl("dimtab");
      String currentTab = tab.getCurrentTab();// 标签key，格式为 维度类型|维度类型名称
      // The current tab key is "dimType|typeName".
      String[] tabInfoArr = currentTab.split("\\|");
      String dimType = tabInfoArr[0];
      String dimTypeName = tabInfoArr[1];

      Map<String, Map<String, String>> userDirectAssignDim = SerializationUtils
          .fromJsonString(this.getPageCache().get("pgcache_user_assign_dim_info"), Map.class);// 当前用户维度分配情况
      Map<String, String> curDimTypeAssignInfo = userDirectAssignDim.get(dimType);// 当前用户，维度类型的分配情况，即之前分配情况+新分配

      ListSelectedRowCollection col = (ListSelectedRowCollection) returnData;
      // LinkedHashSet keeps pick order and drops duplicate ids.
      Set<Long> dimIds = new LinkedHashSet<>(col.size());
      for (ListSelectedRow row : col) {
        Long dimId = (Long) row.getPrimaryKeyValue();
        dimIds.add(dimId);
      }
      // 批量获取维度信息
      Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(dimIds), dimType);

      Map<String, String> dimInfoMap = assignPermCacheUtil.getDimInfoMap();
      Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
      Set<String> addDimSet = assignPermCacheUtil.getAddDimSet();
      Map<String, String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();// 空白维度
      // 填充维度到分录中
      this.getModel().beginInit();
      TableValueSetter vs = new TableValueSetter();
      vs.addField("dimnum");// 维度编号
      vs.addField("dimname");// 维度名称
      vs.addField("entitydimtype");// 实体标识 entityType
      vs.addField("includesuborg");// 包含下级
      for (Long dimId : dimIds) {
        Dim dim = dimMap.get(dimId);
        if (null == dim) {
          continue;
        }
        String dimName = dim.getDimName();
        vs.addRow(new Object[] {dimId, dimId, dimType, false});
        // 直接分配信息新增
        curDimTypeAssignInfo.put(String.valueOf(dimId), String.join(",", String.valueOf(dimId),
            "0", "0", " ", " ", " "));
        // 新增加维度集合
        String sourceKey = dimType + "|" + dimId;
        addDimSet.add(sourceKey);
        emptyDimMap.put(sourceKey, dimTypeName + "," + dimName);
        // 数据有变化维度集合
        dimDataChangeSet.add(sourceKey);
        String dimNumber = dim.getDimNumber();
        dimInfoMap.put(sourceKey, dimNumber + "," + dimName);
        // 功能授权初始化为空
        String oriFuncPermStr = SerializationUtils.toJsonString(new ArrayList<String>(10));
        oriFuncPermMap.put(sourceKey, oriFuncPermStr);
        curFuncPermMap.put(sourceKey, oriFuncPermStr);
        // 字段授权初始化为空
        String oriStr = SerializationUtils.toJsonString(new HashMap<String, String>(16));
        // One empty-map JSON string is reused for field, data permission and data rule entries.
        oriFieldPermMap.put(sourceKey, oriStr);
        curFieldPermMap.put(sourceKey, oriStr);
        // 数据授权初始化为空
        oriDataPermMap.put(sourceKey, oriStr);
        curDataPermMap.put(sourceKey, oriStr);
        // 数据规则初始化为空
        oriDataRuleMap.put(sourceKey, oriStr);
        curDataRuleMap.put(sourceKey, oriStr);
      }

      // 填充单据行集
      ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("dim_entry", vs);
      this.getModel().endInit();

      // 更新视图界面行集
      this.getView().updateView("dim_entry");

      Map<String, String> newDataMap = new HashMap<>(16);
      newDataMap.put("pgcache_user_assign_dim_info",
          SerializationUtils.toJsonString(userDirectAssignDim));// 当前用户维度分配情况
      newDataMap.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
      newDataMap.put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));// 空白维度
      newDataMap.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
      newDataMap.put("dimInfoMap", SerializationUtils.toJsonString(dimInfoMap));

      // 更新缓存数据
      this.getPageCache().put(newDataMap);
      assignPermCacheUtil.putAssignPermOriInfoMap(assignPermOriInfoMap);
      assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
      // 清除树节点和分录
      clearTreeViewAndEntry();
      this.getView().setEnable(Boolean.FALSE, new String[] {"btn_addnode", "btn_delnode"});// 禁用"添加节点","删除节点"按钮
      // 模型数据中标记数据 已经发生变化
      this.getModel().setValue("datachangeflag", true);
      EntryGrid eg = this.getControl("dim_entry");// 当前分录
      eg.addRowClickListener(this);
      int entryCount = this.getModel().getEntryRowCount("dim_entry");
      if (entryCount > 0) {
        // Index of the first new row: with 3 old rows and 2 resolved new objects, 5 - 2 = 3;
        // dimMap.size() counts only resolved objects, matching the rows added.
        int selRow = entryCount - dimMap.size();
        eg.selectRows(selRow);
        eg.getEntryState().selectRow(selRow);
        // 模拟当前行点击事件
        eg.getEntryState().setFocusRow(selRow);
        eg.entryRowClick(selRow);
      }
    }
  }

    /**
     * 添加资源tab
     */
    private void handleAddAuthScopeCallBack(Object returnData) {
        // Adds a tab for the picked control type: the returned "type|name|..." string becomes the
        // tab key as is and part 1 its caption; the type gets an empty assignment map and the new
        // tab is selected.
        if (returnData instanceof String) {
            String key = (String) returnData;
            // 资源类型编码|资源类型名称|...
            String[] returnDataArr = key.split("\\|");

            String tabName = returnDataArr[1];
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey(key);
            tabPageAp.setName(new LocaleString(tabName));

            Tab tab = this.getControl("dimtab");
            tab.addTabSelectListener(this);

            List<Map<String, Object>> items = new ArrayList<>(10);
            items.add(tabPageAp.createControl());
            tab.addControls(items);

            String pageCache_tabKeys = this.getPageCache().get("pgcache_dimtabkeys");
            List<String> tabKeyList = SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);
            tabKeyList.add(tabPageAp.getKey());
            // 缓存资源tab信息
            Map<String, String> newDataCache = new HashMap<>(16);
            newDataCache.put("pgcache_dimtabkeys", SerializationUtils.toJsonString(tabKeyList));

            Map<String, Map<String, String>> userDirectAssignDim = SerializationUtils
                    .fromJsonString(this.getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
            userDirectAssignDim.put(returnDataArr[0], new LinkedHashMap<>(16));
            newDataCache.put("pgcache_user_assign_dim_info",
                    SerializationUtils.toJsonString(userDirectAssignDim));

            this.getPageCache().put(newDataCache);

            tab.selectTab(key);
            tab.activeTab(key);
        }
    }

    /**
     * 处理任务结束回调的数据
     */
    private void handleTaskCallBack(Object returnData) {
        // Reads the finished job's data: msgType errorNotice, successNotice or showMess picks the
        // notice. On success the returned ids are merged into the assignment records before
        // clearCacheAfterSave empties the change sets they are read from; parse errors are only
        // logged.
        try {
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map<String, Object>) returnData;
                if (result.containsKey("taskinfo")) {
                    String taskInfoStr = (String) result.get("taskinfo");
                    if (!StringUtils.isBlank(taskInfoStr)) {
                        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        boolean taskEnd = taskInfo.isTaskEnd();
                        if (taskEnd) {
                            String data = taskInfo.getData();
                            Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                            IFormView view = getView();

                            String msg = String.valueOf(dataMap.get("msg"));
                            String msgType = String.valueOf(dataMap.get("msgType"));
                            switch (msgType) {
                                case "errorNotice":
                                    view.showErrorNotification(msg);
                                    break;
                                case "successNotice":
                                    // 修改维度用户授权pagecache
                                    Map<String, Map<String, String>> updateDimUserPermMap = (Map<String, Map<String, String>>) dataMap
                                            .get("updateDimInfo");
                                    this.fillDimUserPermInfo(updateDimUserPermMap);

                                    // 清除修改后的缓存
                                    this.clearCacheAfterSave();

                                    Integer showTime = (Integer) dataMap.get("showTime");
                                    view.showSuccessNotification(msg, showTime);
                                    break;
                                case "showMess":
                                    view.showMessage(msg);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("UserDirectAssignPermMultiPlugin.handleTaskCallBack error", e);
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        // Lazy child loading: the assignable and data rule trees read the resource map cached
        // under the dimension type, the other three under the clicked row's key, or under
        // batchAssign in batch mode.
        TreeView tv = (TreeView) e.getSource();
        String nodeId = (String) e.getNodeId();

        String dimType = (String) this.getModel().getValue("dimtype");
        boolean showNum = (boolean) this.getModel().getValue("shownum");

        switch (tv.getKey()) {
            case "tree_allfunctionperm":
            case "tree_datarule":
                String sourceKey = dimType;
                Map<String, Map<String, List<String>>> dataResource = (Map<String, Map<String, List<String>>>) SerializationUtils
                        .fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
                funcPermTreeUtil.commonAddNode(tv, nodeId, dataResource, showNum);
                break;
            case "tree_funcperm":
            case "tree_fieldperm":
            case "tree_dataperm":
                sourceKey = this.getPageCache().get("lastEntryRowClick");
                String batchAssignFlag = this.getPageCache().get("batchAssignFlag");
                if (StringUtils.isNotEmpty(batchAssignFlag)) {
                    sourceKey = "batchAssign";
                }
                dataResource = (Map<String, Map<String, List<String>>>) SerializationUtils
                        .fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
                funcPermTreeUtil.commonAddNode(tv, nodeId, dataResource, showNum);
                break;
            default:
                break;
        }
    }

    /**
     * 点击单据节点时，按所在树展示字段权限、数据权限或数据规则配置
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Entity node clicks open the settings for the tree clicked: field pages (default
        // sensitive), the old filter grid filled with the cached rule, or the rule pages with the
        // base-data page forced for report forms. Other nodes show a tip and clear settings.
        String nodeId = (String) evt.getNodeId();
        String parentNodeId = (String) evt.getParentNodeId();
        TreeView tv = (TreeView) evt.getSource();
        String key = tv.getKey();

        String sourceKey = this.getPageCache().get("lastEntryRowClick");
        if (nodeId.startsWith("entity#")) {
            if ("tree_fieldperm".equals(key)) {
                // 防止重复查询
                String lastFieldPermCheckNode = this.getPageCache().get("lastClickFieldPermNode");
                // Clicking the same field node twice does nothing.
                if (nodeId.equals(lastFieldPermCheckNode)) {
                    return;
                }
                this.getPageCache().put("lastClickFieldPermNode", nodeId);
                this.getView().setVisible(Boolean.TRUE, "tab_fieldperm");
                this.getModel().deleteEntryData("entryentity_fps_sensitive");
                this.getModel().deleteEntryData("entryentity_fps");
                this.getModel().deleteEntryData("fieldperm_entry");

                Tab fieldTab = this.getControl("tab_fieldperm");
                String lastClickFieldTab = this.getPageCache().get("lastClickFieldTab");
                if (StringUtils.isEmpty(lastClickFieldTab)) {
                    lastClickFieldTab = "tab_fp_sensitive";
                }
                fieldTab.selectTab(lastClickFieldTab);
                fieldTab.activeTab(lastClickFieldTab);

            } else if ("tree_dataperm".equals(key)) {
                Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
                assert assignPermCurInfoMap != null;
                // Flushes the filter grid of the previously clicked data node before switching
                // nodes.
                needUpdateDataPermPageCache(sourceKey, assignPermCurInfoMap);

                // 防止重复查询
                String lastDataPermCheckNode = this.getPageCache().get("lastClickDataPermNode");
                if (nodeId.equals(lastDataPermCheckNode)) {
                    return;
                }
                this.getPageCache().put("lastClickDataPermNode", nodeId);

                Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
                Map<String, String> dimCurDataPerm = (Map<String, String>) SerializationUtils
                        .fromJsonString(curDataPerm.get(sourceKey), Map.class);
                // The rule is a serialized FilterCondition, or a single space when the node had no
                // filter rows.
                String rule = dimCurDataPerm.get(nodeId);

                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                String entityNum = nodeInfoArr[1];

                clearDataPermFilterGrid();
                FilterGrid filterGrid = this.getControl("filtergrid_dataperm");
                filterGrid.setEntityNumber(entityNum);

                EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
                List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
                PermCommonUtil.removeExtraColumn(filterColumns, entityType);
                filterGrid.setFilterColumns(filterColumns);
                if (StringUtils.isNotEmpty(rule)) {
                    // 设置filtergrid控件的数据
                    FilterCondition filterCondition = SerializationUtils.fromJsonString(rule, FilterCondition.class);
                    filterGrid.SetValue(filterCondition);
                }

                String opName = ResManager.loadKDString("修改旧数据规则", "UserDirectAssignPermMultiPlugin_18",
                        "bos-permission-formplugin", new Object[0]);
                // checkAdminChargeOrg returns true when the selected organisation is not charged
                // by the admin; the filter panel is then disabled.
                boolean chargeOrg = this.checkAdminChargeOrg(opName);
                if (chargeOrg) {
                    this.getView().setEnable(false, "flexpanelap121");
                } else {
                    this.getView().setEnable(true, "flexpanelap121");
                }
                this.getView().setVisible(Boolean.TRUE, "filtergrid_dataperm");
                this.getView().updateView("filtergrid_dataperm");

            } else if ("tree_datarule".equals(key)) {
                // 防止重复查询
                String lastDataRuleCheckNode = this.getPageCache().get("lastClickDataRuleNode");
                // Parent id "reload" comes from deleteRelateFieldPermAndDataPerm and forces a
                // refresh of the same node.
                if (nodeId.equals(lastDataRuleCheckNode) && !"reload".equals(parentNodeId)) {
                    return;
                }
                this.getPageCache().put("lastClickDataRuleNode", nodeId);

                String lastClickDataRuleTab = this.getPageCache().get("lastClickDataRuleTab");
                this.getView().setVisible(Boolean.TRUE, "tab_datarule");
                this.getModel().deleteEntryData("datarule_entry");
                this.getModel().deleteEntryData("bddatarule_entry");

                Tab dataRuleTab = this.getControl("tab_datarule");
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                String entityNum = nodeInfoArr[1];

                // 判断所选树单据是否为报表单
                boolean isReportForm = recordIsReportFormOrNot(entityNum);
                if (isReportForm) {
                    dataRuleTab.selectTab("tabpage_bddatarule");
                    dataRuleTab.activeTab("tabpage_bddatarule");
                } else {
                    // 通用单据
                    if (StringUtils.isEmpty(lastClickDataRuleTab)) {
                        lastClickDataRuleTab = "tabpage_datarule";
                    }
                    dataRuleTab.selectTab(lastClickDataRuleTab);
                    dataRuleTab.activeTab(lastClickDataRuleTab);
                }
            }
        } else {
            this.getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst());
            this.resetEntryInfo();
        }
    }

    /**
     * 判断所选树单据是否为报表单，并将结果记入页面缓存
     */
    public boolean recordIsReportFormOrNot(String entityNum) {
        // Looks up the entity's fmodeltype in t_meta_mainentityinfo; only ReportFormModel gives
        // true and an unknown entity gives false. The result is cached as treeNodeIsReportForm,
        // which beforeDoOperation reads.
        Boolean isReportFormModel = false;
        String sql = "select fmodeltype from t_meta_mainentityinfo where fid = ? ";
        isReportFormModel = DB.query(DBRoute.meta, sql, new Object[]{entityNum}, rs -> {
            if (rs.next()) {
                return "ReportFormModel".equals(rs.getString("fmodeltype"));
            }
            return false;
        });
        this.getPageCache().put("treeNodeIsReportForm", isReportFormModel.toString());
        return isReportFormModel;
    }

    /**
     * 重置单据信息,并隐藏数据范围/功能字段/数据规则配置
     */
    private void resetEntryInfo() {
        // Clears the filter grid and five settings grids, hides their panels and forgets the
        // clicked nodes; exceptions are logged, not rethrown.
        try {
            this.clearDataPermFilterGrid();
            Future<Void> submit = pool.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("entryentity_fps_sensitive");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("entryentity_fps");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("fieldperm_entry");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("datarule_entry");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("bddatarule_entry");
                    return null;
                }
            });
            // 等待分录清空完成后再继续
            submit.get();

            this.getView().setVisible(Boolean.FALSE, "filtergrid_dataperm", "tab_datarule", "tab_fieldperm");
            this.getPageCache().remove("lastClickFieldPermNode");
            this.getPageCache().remove("lastClickDataPermNode");
            this.getPageCache().remove("lastClickDataRuleNode");
        } catch (Exception e) {
            logger.warn("UserDirectAssignPermMultiPlugin.resetEntryInfo error", e);
        }
    }

    /**
     * Before the node buttons run: cancel when the admin does not charge the selected orgs; for an
     * admin adding in the org dimension, the source key is rebuilt from the selection, which
     * checkAdminChargeOrg may have narrowed.
     */
    @Override
    public void beforeClick(BeforeClickEvent e) {
        super.beforeClick(e);

        Object source = e.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            if ("btn_addnode".equals(key) || "btn_delnode".equals(key)) {
                String opName;
                if ("btn_addnode".equals(key)) {
                    opName = ResManager.loadKDString("添加", "UserDirectAssignPermMultiPlugin_20",
                            "bos-permission-formplugin", new Object[0]);
                } else {
                    opName = ResManager.loadKDString("移除", "UserDirectAssignPermMultiPlugin_21",
                            "bos-permission-formplugin", new Object[0]);
                }
                boolean setCancel = this.checkAdminChargeOrg(opName);
                long currUserId = RequestContext.get().getCurrUserId();
                boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
                boolean isOrgDimType = "bos_org".equals(this.getModel().getValue("dimtype"));
                if (setCancel) {
                    e.setCancel(true);
                } else if ("btn_addnode".equals(key) && adminUser && isOrgDimType) {
                    EntryGrid eg = this.<EntryGrid>getControl("dim_entry");
                    int[] selectRows = eg.getSelectRows();
                    StringBuilder sourceKey = new StringBuilder();
                    String dimType = (String) this.getModel().getValue("dimtype");
                    for (int row : selectRows) {
                        Long dimId = (Long) this.getModel().getValue("dimnum_id", row);
                        sourceKey.append(dimType).append("|").append(dimId).append(",");
                    }
                    if (sourceKey.length() > 0) {
                        sourceKey.deleteCharAt(sourceKey.length() - 1);
                    }
                    this.getPageCache().put("lastEntryRowClick", sourceKey.toString());
                }
            }
        }
    }

	/**
	 * Guards entry operations. Deletions store their selected keys in an operation variable for
	 * afterDoOperation; additions and field choices are cancelled when the org is not charged;
	 * rules cannot be added for report forms. Then, outside the special-user entry, field
	 * operations need the node's app among the admin's charged apps.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		super.beforeDoOperation(e);
		Object source = e.getSource();
		if (!(source instanceof FormOperate)) {
			return;
		}
		FormOperate op = (FormOperate) source;
		String opKey = op.getOperateKey();
		if ("deleteentry_dim".equals(opKey)) {
			// 删除维度条目
			someBeforeDoOper(ResManager
					.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]),
					e, this.getSelectedDimEntry(), op, "delDimIds");
		} else if ("deleteentry_fieldperm".equals(opKey)) {
			// 删除字段权限条目
			someBeforeDoOper(ResManager
					.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]),
					e, this.getDelFieldPerm(), op, "delFieldPerm");
		} else if (Objects.equals("deleteentry_fps", opKey)) {
			// 删除字段方案
			someBeforeDoOper(ResManager
					.loadKDString("删除字段方案", "UserDirectAssignPermMultiPlugin_23",
					"bos-permission-formplugin", new Object[0]), e, getDelFps("entryentity_fps","fps"), op, "delFps");
		} else if (Objects.equals("deleteentry_fps_sensitive", opKey)) {
			// 删除敏感字段方案
			someBeforeDoOper(ResManager
					.loadKDString("删除敏感字段方案", "UserDirectAssignPermMultiPlugin_24",
					"bos-permission-formplugin", new Object[0]), e,
					getDelFps("entryentity_fps_sensitive", "fps_sensitive"), op, "delFpsSensitive");
		} else if ("donothing_choosefield".equals(opKey)) {
			// 选择字段
			String opName = ResManager
					.loadKDString("选择字段", "UserDirectAssignPermMultiPlugin_25", "bos-permission-formplugin", new Object[0]);
			boolean setCancel = checkAdminChargeOrg(opName);
			if (setCancel) {
				e.setCancel(true);
			}
		} else if ("deleteentry_datarule".equals(opKey)) {
			// 删除数据规则
			someBeforeDoOper(ResManager
					.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]),
					e, getDelDataRule(), op, "delDataRule");
		} else if ("deleteentry_bddatarule".equals(opKey)) {
			// 删除基础资料数据规则
			someBeforeDoOper(ResManager
					.loadKDString("删行", "UserDirectAssignPermMultiPlugin_22", "bos-permission-formplugin", new Object[0]),
					e, getDelBdDataRule(), op, "delBdDataRule");
		} else if ("newentry_fps_sensitive".equals(opKey) || "newentry_fps".equals(opKey)
				|| "newentry_bddatarule".equals(opKey)) {
			// 新增时判断管理员的管理组织
			String opName = ResManager.loadKDString("新增", "UserDirectAssignPermMultiPlugin_26",
					"bos-permission-formplugin", new Object[0]);

			boolean setCancel = checkAdminChargeOrg(opName);
			if (setCancel) {
				e.setCancel(true);
			}

		} else if ("newentry_datarule".equals(opKey)) {
			// 新建数据规则时，判断是否为报表
			String treeNodeIsReportForm = getPageCache().get("treeNodeIsReportForm");
			if ("true".equals(treeNodeIsReportForm)) {
				this.getView().showMessage(
						ResManager.loadKDString("选中的业务对象属于“报表”类型，不支持配置“数据规则”。",
								"UserDirectAssignPermMultiPlugin_27", "bos-permission-formplugin", new Object[0]));
				e.setCancel(true);
				return;
			}
			// 管理员判断
			String opName = ResManager.loadKDString("新增", "UserDirectAssignPermMultiPlugin_26", "bos-permission-formplugin",
					new Object[0]);
			boolean setCancel = checkAdminChargeOrg(opName);
			if (setCancel) {
				e.setCancel(true);
			}
		}
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String showFormSpecial = (String) formShowParameter.getCustomParam("FormShowParam_ShowForSpecialUser");
		// 新增、删除字段权限时，校验当前管理员是否管理所选节点的应用
		if ((!"true".equals(showFormSpecial))
				&& (opKey.contains("fps") || opKey.contains("field"))) {
			// Applies to any operation key containing fps or field, such as deleteentry_fieldperm,
			// newentry_fps or donothing_choosefield.
			List<String> adminChargeApps = AdminPermCache.getAdminChargeApps(
					RequestContext.get().getCurrUserId(),
					null);
			if (!adminChargeApps.isEmpty()) {
				IPageCache pageCache = this.getPageCache();
				String nodeId = pageCache.get("lastClickFieldPermNode");
				if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
					this.getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(),
							2000);
					return;
				}
				String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
				String appId = nodeInfoArr[0];
				Set<String> appNotInCharge = new HashSet(1);
				if (!adminChargeApps.contains(appId)) {
					appNotInCharge.add(appId);
				}
				String operationName = null;
				// Adding and choosing operations are checked as add, the three deletions as
				// remove; other keys get no app check.
				if (!"newentry_fps_sensitive".equals(opKey) && !"newentry_fps".equals(opKey) && !"donothing_choosefield".equals(opKey)) {
					if ("deleteentry_fps_sensitive".equals(opKey) || "deleteentry_fps".equals(opKey) || "deleteentry_fieldperm".equals(opKey)) {
						operationName = ResManager.loadKDString("移除字段权限", "RoleEditNewPlugin_33", "bos-permission-formplugin", new Object[0]);
					}
				} else {
					operationName = ResManager.loadKDString("新增字段权限", "RoleEditNewPlugin_32", "bos-permission-formplugin", new Object[0]);
				}

				if (operationName != null) {
					String notInChargeAppMes = PermFormCommonUtil.getNotInChargeAppMes(false, appNotInCharge, operationName);
					if (StringUtils.isNotEmpty(notInChargeAppMes)) {
						this.getView().showErrorNotification(notInChargeAppMes);
						e.setCancel(true);
						return;
					}
				}
			}
		}

	}

	/**
	 * Shared pre-check for deletions: cancel when the org is not charged or nothing is selected;
	 * otherwise the key list is stored as JSON under delVariableKey. For dimension rows it is
	 * rebuilt from dimnum of the selection, which the check may have narrowed.
	 */
	private void someBeforeDoOper(String opName, BeforeDoOperationEventArgs e, List<String> delList, FormOperate op,
			String delVariableKey) {
		boolean setCancel = checkAdminChargeOrg(opName);
		if (setCancel) {
			e.setCancel(true);
			return;
		}
		if (CollectionUtils.isEmpty(delList)) {
			this.getView().showTipNotification(ResManager.loadKDString("请勾选需要删除的行。",
					"UserDirectAssignPermMultiPlugin_28", "bos-permission-formplugin", new Object[0]));
			e.setCancel(true);
			return;
		}
		if ("delDimIds".equals(delVariableKey)) {
			delList.clear();
			EntryGrid eg = this.getControl("dim_entry");
			int[] selectRows = eg.getSelectRows();
			for (int row : selectRows) {
				DynamicObject value = (DynamicObject) this.getModel().getValue("dimnum", row);
				if (value != null) {
					delList.add(value.getPkValue() + "");
				}
			}
		}
		OperateOption option = op.getOption();
		option.setVariableValue(delVariableKey, SerializationUtils.toJsonString(delList));
	}

	/**
	 * Only for admins in the bos_org dimension. checkAdminChargeOrgsAndHint returns two row
	 * arrays, and a non-null second one means some selected rows are not charged: with several
	 * rows the selection is reset to the first array, or cancelled when it is null; with one row
	 * the operation is cancelled.
	 */
	private boolean checkAdminChargeOrg(String opName) {
		boolean setCancel = false;
		// 获取当前用户
		long currUserId = RequestContext.get().getCurrUserId();
		boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
		// 判断维度是否是组织维度
		boolean isOrgDimType = "bos_org".equals(this.getModel().getValue("dimtype"));

		if (isOrgDimType && adminUser) {
			// 取消勾选当前管理员不管理的组织行
			EntryGrid eg = this.getControl("dim_entry");
			int[] selectRows = eg.getSelectRows();
			int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(this.getModel(),
					this.getView(), null, "dimnum", selectRows, currUserId, opName);
			if (rows[1] != null) {
				if (selectRows.length != 1) {
					eg.clearEntryState();
					if (rows[0] != null) {
						eg.selectRows(rows[0], rows[0][0]);
					} else {
						// 没有选中任何行
						setCancel = true;
					}
				} else {
					// 当前用户选择的数据没有可操作权
					setCancel = true;
				}
			}
		}
		return setCancel;
	}

	/**
	 * 操作之后的处理
	 *
	 * @param e 事件参数
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		// Applies deletions recorded in beforeDoOperation to the cache, and opens pickers after
		// new-row operations.
		Object source = e.getSource();
		String operateKey = e.getOperateKey();
		if (source instanceof FormOperate) {
			FormOperate op = (FormOperate) source;
			OperateOption option = op.getOption();
			if ("deleteentry_dim".equals(operateKey)) {
				if (option.containsVariable("delDimIds")) {
					String delDimIds = option.getVariableValue("delDimIds");
					if (StringUtils.isNotEmpty(delDimIds)) {
						List<String> delDims = (List<String>) SerializationUtils.fromJsonString(delDimIds, List.class);
						clearCacheAfterDelDim(delDims);
					}
					this.getView().setEnable(false, "btn_addnode", "btn_delnode");
					EntryGrid eg = this.getControl("dim_entry");
					// Rows left: the first is clicked so the trees show a real row; an empty grid
					// drops lastEntryRowClick.
					int endIndex = eg.getEntryData().getDataEntitys().length;
					if (endIndex > 0) {
						eg.addRowClickListener(this);
						clickFirstRow();
					}
					if (Objects.equals(0, endIndex)) {
						IPageCache pageCache = this.getPageCache();
						pageCache.remove("lastEntryRowClick");
					}
				}
			} else if ("deleteentry_fieldperm".equals(operateKey)) {
				if (option.containsVariable("delFieldPerm")) {
					String delFieldPerm = option.getVariableValue("delFieldPerm");
					if (StringUtils.isEmpty(delFieldPerm)) {
						return;
					}
					List<String> delFieldPermList = (List<String>)SerializationUtils.fromJsonString(delFieldPerm, List.class);
					if (null == delFieldPermList || delFieldPermList.isEmpty()) {
						return;
					}
					IPageCache pageCache = this.getPageCache();
					String sourceKey = pageCache.get("lastEntryRowClick");
					String fieldPermClickNode = pageCache.get("lastClickFieldPermNode");
					Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
					Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
					Set<String> changeFieldPermDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();
					Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
					Map<String, Map<String, Map<String, String>>> curDimFieldPerm = (Map<String, Map<String, Map<String, String>>>) SerializationUtils
							.fromJsonString(curFieldPerm.get(sourceKey), Map.class);
					Map<String, Map<String, String>> nodeFieldPerm = curDimFieldPerm.get(fieldPermClickNode);
					if (null == nodeFieldPerm || nodeFieldPerm.isEmpty()) {
						return;
					}
					Map<String, String> fpTypeFieldPerm = nodeFieldPerm.get("pgcache_fieldpermdetail");
					if (null == fpTypeFieldPerm || fpTypeFieldPerm.isEmpty()) {
						return;
					}
					// Deleting fields can empty the kind and then the node; empty containers are
					// removed so the node no longer counts as set up.
					for (String fieldName : delFieldPermList) {
						fpTypeFieldPerm.remove(fieldName);
					}
					if (CollectionUtils.isEmpty(fpTypeFieldPerm)) {
						nodeFieldPerm.remove("pgcache_fieldpermdetail");
					}
					if (CollectionUtils.isEmpty(nodeFieldPerm)) {
						curDimFieldPerm.remove(fieldPermClickNode);
					}
					// 标记字段权限被修改的维度
					changeFieldPermDimSet.add(sourceKey);
					dimDataChangeSet.add(sourceKey);
					pageCache.put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
					pageCache.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
					curFieldPerm.put(sourceKey, SerializationUtils.toJsonString(curDimFieldPerm));
					assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
					this.getModel().setValue("datachangeflag", true);
				}

			} else if ("deleteentry_fps".equals(operateKey)) {
				fpsDelEntryAfterDoOper("delFps", "pgcache_fps", option);
			} else if ("deleteentry_fps_sensitive".equals(operateKey)) {
				fpsDelEntryAfterDoOper("delFpsSensitive", "pgcache_fpssensitive", option);
			} else if ("deleteentry_datarule".equals(operateKey)) {
				drDelEntryAfterDoOper("delDataRule", "pgcache_datarule", option);
			} else if ("deleteentry_bddatarule".equals(operateKey)) {
				drDelEntryAfterDoOper("delBdDataRule", "pgcache_bddatarule", option);
			} else if ("donothing_choosefield".equals(operateKey)) {
				showFieldForm("fieldperm_entry");
			} else if ("newentry_bddatarule".equals(operateKey)) {
				showFieldForm("bddatarule_entry");
			}else if ("newentry_datarule".equals(operateKey)) {
				EntryGrid eg = this.getControl("datarule_entry");
				int[] selectRows = eg.getSelectRows();
				// The new row's scheme field stays disabled until a permission item is chosen;
				// propertyChanged for permitem enables it.
				this.getView().setEnable(false, selectRows[0], "datarule");
			} else if ("newentry_fps_sensitive".equals(operateKey)) {
				showFieldForm("entryentity_fps_sensitive");
			} else if ("newentry_fps".equals(operateKey)) {
				showFieldForm("entryentity_fps");
			}
		}
	}

	/**
	 * Removes deleted keys (item ids or property keys) from the node's rules of the given kind and
	 * their error entries nodeId|key, then marks the row changed.
	 */
	private void drDelEntryAfterDoOper(String delDrPgCacheKey, String pgcacheDrKey, OperateOption option) {
		if (!option.containsVariable(delDrPgCacheKey)) {
			return;
		}
		String delBdDataRule = option.getVariableValue(delDrPgCacheKey);
		if (StringUtils.isNotEmpty(delBdDataRule)) {
			List<String> delBdPropKeyList = (List<String>) SerializationUtils.fromJsonString(delBdDataRule,
					List.class);
			IPageCache pageCache = this.getPageCache();
			String sourceKey = pageCache.get("lastEntryRowClick");
			String dataRuleClickNode = pageCache.get("lastClickDataRuleNode");
			Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
			Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
			Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
			Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil
					.getDataRuleSettingErrorMap();

			Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
			Map<String, Map<String, Map<String, String>>> dimCurDataRule = (Map<String, Map<String, Map<String, String>>>) SerializationUtils
					.fromJsonString(curDataRule.get(sourceKey), Map.class);
			Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(dataRuleClickNode,
					k -> new HashMap(16));
			Map<String, String> dataRuleSetting = nodeDataRule.computeIfAbsent(pgcacheDrKey, k -> new HashMap(16));

			boolean hasDataRuleError = false;
			Map<String, Map<String, String>> curDimDataRuleError = dataRuleSettingErrorMap.get(sourceKey);
			Map<String, String> curNodeError = null;
			if (!CollectionUtils.isEmpty(curDimDataRuleError)) {
				curNodeError = curDimDataRuleError.get(pgcacheDrKey);
				if (!CollectionUtils.isEmpty(curNodeError)) {
					hasDataRuleError = true;
				}
			}

			for (String propKey : delBdPropKeyList) {
				dataRuleSetting.remove(propKey);
				if (hasDataRuleError) {
					// 删除数据规则异常
					curNodeError.remove(dataRuleClickNode + "|" + propKey);
				}
			}

			// 标记数据规则被修改的维度
			changeDataRuleDimSet.add(sourceKey);
			dimDataChangeSet.add(sourceKey);

			Map<String, String> newCacheData = new HashMap(16);
			newCacheData.put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
			newCacheData.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
			newCacheData.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));

			pageCache.put(newCacheData);
			curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
			assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
			this.getModel().setValue("datachangeflag", true);
		}
	}

	// 删除字段方案条目后更新缓存
	private void fpsDelEntryAfterDoOper(String delFpsPgCacheKey, String pgcacheFpsKey, OperateOption option) {
		// Same as drDelEntryAfterDoOper for scheme grids; scheme errors are keyed by node id, so
		// the node's error entry goes when any of its schemes is deleted.
		if (!option.containsVariable(delFpsPgCacheKey)) {
			return;
		}
		String delFps = option.getVariableValue(delFpsPgCacheKey);
		if (StringUtils.isNotEmpty(delFps)) {
			List<String> delFpsList = (List<String>) SerializationUtils.fromJsonString(delFps, List.class);
			IPageCache pageCache = this.getPageCache();
			String sourceKey = pageCache.get("lastEntryRowClick");
			String fpsClickNode = pageCache.get("lastClickFieldPermNode");
			Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
			Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
			Set<String> changeFpsDimSet = assignPermCacheUtil.getChangeFpsDimSet();
			Map<String, Map<String, Map<String, String>>> fpSettingErrorMap = assignPermCacheUtil
					.getFPSettingErrorMap();

			Map<String, String> curFP = assignPermCurInfoMap.get("tree_fieldperm");
			// 当前维度数据
			Map<String, Map<String, Map<String, String>>> dimCurFP = (Map<String, Map<String, Map<String, String>>>) SerializationUtils
					.fromJsonString(curFP.get(sourceKey), Map.class);
			// 当前节点数据
			Map<String, Map<String, String>> nodeFP = dimCurFP.computeIfAbsent(fpsClickNode, k -> new HashMap(16));
			Map<String, String> fpsSetting = nodeFP.computeIfAbsent(pgcacheFpsKey, k -> new HashMap(16));

			boolean hasError = false;
			Map<String, Map<String, String>> curDimFpsError = fpSettingErrorMap.get(sourceKey);
			Map<String, String> curNodeError = null;
			if (!CollectionUtils.isEmpty(curDimFpsError)) {
				curNodeError = curDimFpsError.get(pgcacheFpsKey);
				if (!CollectionUtils.isEmpty(curNodeError)) {
					hasError = true;
				}
			}
			for (String delFpsId : delFpsList) {
				fpsSetting.remove(delFpsId);
				if (hasError) {
					// 删除字段方案时需删除对应异常
					curNodeError.remove(fpsClickNode);
				}
			}

			// 标记字段方案被修改的维度
			changeFpsDimSet.add(sourceKey);
			dimDataChangeSet.add(sourceKey);
			Map<String, String> newCacheData = new HashMap(16);
			newCacheData.put("fpSettingErrorMap", SerializationUtils.toJsonString(fpSettingErrorMap));
			newCacheData.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
			newCacheData.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
			pageCache.put(newCacheData);
			curFP.put(sourceKey, SerializationUtils.toJsonString(dimCurFP));
			assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
			this.getModel().setValue("datachangeflag", true);
		}
	}

    /**
     * Forgets deleted rows: saved ids from each record go into the removal sets, pending change
     * and error entries are dropped, and the original and current entries and per-row big objects
     * are removed.
     */
    private void clearCacheAfterDelDim(List<String> delDims) {
        if (CollectionUtils.isEmpty(delDims)) {
            return;
        }

        getModel().setValue("datachangeflag", true);

        // 获取当前维度类型
        String dimType = (String) this.getModel().getValue("dimtype");

        // 维度分配信息
        Map<String, Map<String, String>> userDirectAssignDim = (Map<String, Map<String, String>>) SerializationUtils
                .fromJsonString(getPageCache().get("pgcache_user_assign_dim_info"), Map.class);

        Map<String, String> curDimTypeAssignInfo = userDirectAssignDim.get(dimType);

        // 已经变化的维度信息
        Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();

        Set<String> addDimSet = assignPermCacheUtil.getAddDimSet();
        Map<String, String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();
        Set<String> removeDimSet = assignPermCacheUtil.getRemoveDimSet();

        // 字段权限
        Set<String> changeFieldPermDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();
        Set<String> removeFieldPermDimSet = assignPermCacheUtil.getRemoveFieldPermDimSet();

        // 数据权限
        Set<String> changeDataPermDimSet = assignPermCacheUtil.getChangeDataPermDimSet();
        Set<String> removeDataPermDimSet = assignPermCacheUtil.getRemoveDataPermDimSet();

        // 数据规则
        Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
        Set<String> removeDataRuleDimSet = assignPermCacheUtil.getRemoveDataRuleDimSet();

        // 字段安全方案
        Set<String> changeFpsDimSet = assignPermCacheUtil.getChangeFpsDimSet();
        Set<String> removeFpsDimSet = assignPermCacheUtil.getRemoveFpsDimSet();

        Map<String, Map<String, String>> assignPermOriInfoMap = assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();

        // 数据权限|数据规则|字段安全方案，报错的删除
        Map<String, Map<String, String>> dataPermSettingErrorMap = assignPermCacheUtil.getDataPermSettingErrorMap();
        Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil.getDataRuleSettingErrorMap();
        Map<String, Map<String, Map<String, String>>> fpSettingErrorMap = assignPermCacheUtil.getFPSettingErrorMap();

        // 待从页面缓存移除的 维度类型|维度ID
        Set<String> removeDimTypeDimIdSet = new HashSet<>(8);

        for (String dimId : delDims) {
            String sourceKey = dimType + "|" + dimId;
            String originalInfo = curDimTypeAssignInfo.get(dimId);
            // Record parts 3 to 5 hold user, field and data permission ids; for "100,0,0,55,66,77"
            // the key type|100|55 goes into removeDimSet, 66 into removeFieldPermDimSet and 77
            // into removeDataPermDimSet.
            String[] dimAssignInfoArr = originalInfo.split(",");
            emptyDimMap.remove(sourceKey);
            addDimSet.remove(sourceKey);
            dimDataChangeSet.remove(sourceKey);
            String userPermId = dimAssignInfoArr[3];
            if (StringUtils.isNotEmpty(userPermId)) {
                removeDimSet.add(sourceKey + "|" + userPermId);
            }
            String userFieldPermId = dimAssignInfoArr[4];
            if (StringUtils.isNotEmpty(userFieldPermId)) {
                removeFieldPermDimSet.add(userFieldPermId);
            } else {
                changeFieldPermDimSet.remove(sourceKey);
            }
            String userDataPermId = dimAssignInfoArr[5];
            if (StringUtils.isNotEmpty(userDataPermId)) {
                removeDataPermDimSet.add(userDataPermId);
            } else {
                changeDataPermDimSet.remove(sourceKey);
            }
            // Data rules and schemes are always queued by source key, saved or not.
            removeDataRuleDimSet.add(sourceKey);
            changeDataRuleDimSet.remove(sourceKey);
            removeFpsDimSet.add(sourceKey);
            changeFpsDimSet.remove(sourceKey);
            // 移除原始的修改信息
            assignPermOriInfoMap.values().forEach(x -> x.remove(dimType + "|" + dimId));
            // 移除当前的修改信息
            assignPermCurInfoMap.values().forEach(x -> x.remove(dimType + "|" + dimId));
            removeDimTypeDimIdSet.add(dimType + "|" + dimId);
            curDimTypeAssignInfo.remove(dimId);
            dataPermSettingErrorMap.remove(sourceKey);
            dataRuleSettingErrorMap.remove(sourceKey);
            fpSettingErrorMap.remove(sourceKey);

        }
        getPageCache().batchRemove(new ArrayList<>(removeDimTypeDimIdSet));
        Map<String, String> newDataCache = new HashMap<>(16);
        newDataCache.put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(userDirectAssignDim));
        newDataCache.put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
        newDataCache.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
        newDataCache.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
        newDataCache.put("removeDimSet", SerializationUtils.toJsonString(removeDimSet));
        newDataCache.put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));
        newDataCache.put("removeFieldPermDimSet", SerializationUtils.toJsonString(removeFieldPermDimSet));
        newDataCache.put("changeDataPermDimSet", SerializationUtils.toJsonString(changeDataPermDimSet));
        newDataCache.put("removeDataPermDimSet", SerializationUtils.toJsonString(removeDataPermDimSet));
        newDataCache.put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
        newDataCache.put("removeDataRuleDimSet", SerializationUtils.toJsonString(removeDataRuleDimSet));
        newDataCache.put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
        newDataCache.put("removeFpsDimSet", SerializationUtils.toJsonString(removeFpsDimSet));
        newDataCache.put("dataPermSettingErrorMap", SerializationUtils.toJsonString(dataPermSettingErrorMap));
        newDataCache.put("dataRuleSettingErrorMap", SerializationUtils.toJsonString(dataRuleSettingErrorMap));
        newDataCache.put("fpSettingErrorMap", SerializationUtils.toJsonString(fpSettingErrorMap));


        assignPermCacheUtil.putAssignPermOriInfoMap(assignPermOriInfoMap);
        assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);

        getPageCache().put(newDataCache);
        getPageCache().remove("lastClickFieldPermNode");
        getPageCache().remove("lastClickDataPermNode");
        getPageCache().remove("lastClickDataRuleNode");
        clearTreeViewAndEntry();
        clearAllSearchMode();
    }

    /**
     * Opens the picker for a grid: the field picker for field detail and base-data properties,
     * with current rows preselected and filtered out by fieldid; scheme lists for the two scheme
     * grids, excluding schemes already present. An entity node has to be selected first.
     */
    private void showFieldForm(String pageType) {
        String nodeId = "";
        String idField = "";
        String nameField = "";
        int listRowCount = 0;
        ListShowParameter fsp = ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0, true);
        // 字段权限新增
        if ("fieldperm_entry".equals(pageType)) {
            nodeId = this.getPageCache().get("lastClickFieldPermNode");
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                this.getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(), 2000);
                return;
            }
            idField = "fieldperm_fieldnum";
            nameField = "fieldperm_fieldname";
            listRowCount = this.getModel().getEntryRowCount("fieldperm_entry");
            fsp.setCloseCallBack(new CloseCallBack(this, "perm_choosefieldpage"));
        } else if ("entryentity_fps_sensitive".equals(pageType)) { //敏感行新增
            // 获取当前entityNode
            nodeId = this.getPageCache().get("lastClickFieldPermNode");
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                this.getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(), 2000);
                return;
            }
            idField = "fps_sensitive";
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String currEntNum = nodeInfoArr[1];
            Set<String> excludeFpsIdSet = getExcludeFpsIdSet("entryentity_fps_sensitive", "fps_sensitive");
            List<QFilter> qList = FieldPermSchemeHelper.getFpsQfilter(currEntNum, true, excludeFpsIdSet);
            fsp = PermFormCommonUtil.getFpsF7ListShowParameter(getPageCache(), qList);
            fsp.setCloseCallBack(new CloseCallBack(this, "CLOSECALLBACK_ADDFPS_SENSITIVE"));
        } else if ("entryentity_fps".equals(pageType)) { //非敏感行新增
            // 获取当前entityNode
            nodeId = this.getPageCache().get("lastClickFieldPermNode");
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                this.getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(), 2000);
                return;
            }
            idField = "fps";
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
            String currEntNum = nodeInfoArr[1];
            Set<String> excludeFpsIdSet = getExcludeFpsIdSet("entryentity_fps", "fps");
            List<QFilter> qList = FieldPermSchemeHelper.getFpsQfilter(currEntNum, false, excludeFpsIdSet);
            fsp = PermFormCommonUtil.getFpsF7ListShowParameter(getPageCache(), qList);
            fsp.setCloseCallBack(new CloseCallBack(this, "CLOSECALLBACK_ADDFPS"));
        } else if ("bddatarule_entry".equals(pageType)) { //bd数据过滤新增
            // 获取当前entityNode
            nodeId = this.getPageCache().get("lastClickDataRuleNode");
            if (StringUtils.isEmpty(nodeId) || !nodeId.startsWith("entity#")) {
                this.getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst(), 2000);
                return;
            }
            idField = "bdpropkey";
            nameField = "bdpropname";
            listRowCount = this.getModel().getEntryRowCount("bddatarule_entry");
            fsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
            fsp.setCustomParam("param_ifShowBaseDataProp", "true");
            fsp.setCustomParam("BillTypePropShow", "1");
        } else {
            return;
        }

        // 字段安全方案直接打开列表
        if ("entryentity_fps_sensitive".equals(pageType) || "entryentity_fps".equals(pageType)) {
            this.getView().showForm(fsp);
            return;
        }


        // 获取当前分录单据标识
        String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
        String entityNum = nodeInfoArr[1];

        Set<String> idSet = new HashSet<>();
        String id = null;
        String name = null;
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        StringBuilder key = new StringBuilder();

        for (int index = 0; index < listRowCount; index++) {
            Object obj = this.getModel().getValue(idField, index);
            if (null != obj) {
                id = (String) obj;
                name = (String) this.getModel().getValue(nameField, index);
                // Row keys mirror what the picker returns: "id||name", plus "||entityNumber" for
                // base-data rows.
                key.append(id).append("||").append(name);
                if ("bddatarule_entry".equals(pageType)) {  //bd数据过滤新增
                    DynamicObject value = (DynamicObject) this.getModel().getValue("bdentity", index);
                    String propEntity = value.getString("number");
                    key.append("||").append(propEntity);
                    id = key.toString();
                } else if ("fieldperm_entry".equals(pageType)) {  //字段权限新增
                    id = key.toString();
                }

                ListSelectedRow listSelectedRow = new ListSelectedRow(key.toString(), Boolean.FALSE);
                listSelectedRow.setName(name);
                listSelectedRow.setNumber(id);
                listSelectedRowCollection.add(listSelectedRow);
                if (StringUtils.isNotEmpty(id)) {
                    idSet.add(id);
                }
                key.setLength(0);
            }
        }
        fsp.setCustomParam("paramEntityName", entityNum);
        fsp.setCustomParam("paramAllReadySelectedPropertyNameSet", idSet);
        fsp.setListSelectedRowCollection(listSelectedRowCollection);
        fsp.getOpenStyle().setShowType(ShowType.Modal);

        if (!CollectionUtils.isEmpty(idSet)) {
            fsp.getListFilterParameter().getQFilters().add(new QFilter("fieldid", "not in", idSet));
        }

        fsp.setShowTitle(true);
        fsp.setHasRight(true);
        this.getView().showForm(fsp);
    }

    /**
     * Ids of schemes already in a grid, for example {"101","102"} for two rows, so the list leaves
     * them out.
     */
    private Set<String> getExcludeFpsIdSet(String entryentity_fps, String entryprop_fps) {
        int listRowCount = this.getModel().getEntryRowCount(entryentity_fps);
        if (0 == listRowCount) {
            return new HashSet<>(1);
        }
        Set<String> idSet = new HashSet<>(listRowCount);
        String id = null;
        for (int index = 0; index < listRowCount; index++) {
            Object obj = this.getModel().getValue(entryprop_fps, index);
            if (null != obj) {
                DynamicObject dyn = (DynamicObject) obj;
                if (null != dyn) {
                    id = dyn.getString("id");
                    if (StringUtils.isNotEmpty(id)) {
                        idSet.add(id);
                    }
                }
            }
        }
        return idSet;
    }

    /**
     * Empties all five trees and five grids, clears the filter grid and hides the settings panels;
     * errors are only logged.
     */
    private void clearTreeViewAndEntry() {
        try {
            TreeView allFuncPermTree = (TreeView) this.getControl("tree_allfunctionperm");
            allFuncPermTree.deleteAllNodes();

            TreeView funcPermTree = (TreeView) this.getControl("tree_funcperm");
            funcPermTree.deleteAllNodes();

            TreeView fieldPermTree = (TreeView) this.getControl("tree_fieldperm");
            fieldPermTree.deleteAllNodes();

            TreeView dataPermTree = (TreeView) this.getControl("tree_dataperm");
            dataPermTree.deleteAllNodes();

            TreeView dataRuleTree = (TreeView) this.getControl("tree_datarule");
            dataRuleTree.deleteAllNodes();

            Future<Void> submit = pool.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("fieldperm_entry");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("datarule_entry");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("bddatarule_entry");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("entryentity_fps_sensitive");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("entryentity_fps");
                    return null;
                }
            });
            submit.get();

            clearDataPermFilterGrid();

            getView().setVisible(false, "filtergrid_dataperm", "tab_datarule", "tab_fieldperm");
        } catch (Exception e) {
            logger.warn("UserDirectAssignPermMultiPlugin.clearTreeViewAndEntry error", e);
        }
    }


    /**
     * Property keys of selected base-data rule rows, the same keys used in pgcache_bddatarule.
     */
    private List<String> getDelBdDataRule() {
        EntryGrid eg = this.getControl("bddatarule_entry");
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            String bdPropKey = (String) this.getModel().getValue("bdpropkey", selectRow);
            data.add(bdPropKey);
        }
        return data;
    }

    /**
     * Item ids of selected rule rows; a row without an item adds "emptyRow", so the list is not
     * empty and the deletion goes ahead.
     */
    private List<String> getDelDataRule() {
        EntryGrid eg = this.getControl("datarule_entry");
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject permItem = (DynamicObject) this.getModel().getValue("permitem", selectRow);
            if (permItem != null) {
                String permItemId = permItem.getString("id");
                data.add(permItemId);
            } else {
                data.add("emptyRow");
            }
        }
        return data;
    }

    /**
     * Scheme ids of selected rows, "emptyRow" for a row without a scheme.
     */
    private List<String> getDelFps(String fpsEntity, String fpsField) {
        EntryGrid eg = this.getControl(fpsEntity);
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject dyn = (DynamicObject) this.getModel().getValue(fpsField, selectRow);
            if (dyn != null) {
                String id = dyn.getString("id");
                data.add(id);
            } else {
                data.add("emptyRow");
            }
        }
        return data;
    }

    /**
     * Field numbers of selected rows, the keys of pgcache_fieldpermdetail.
     */
    private List<String> getDelFieldPerm() {
        EntryGrid eg = this.getControl("fieldperm_entry");
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            String filedNum = (String) this.getModel().getValue("fieldperm_fieldnum", selectRow);
            data.add(filedNum);
        }
        return data;
    }

    /**
     * Dimension ids of selected rows as strings; someBeforeDoOper rebuilds the list from dimnum
     * afterwards.
     */
    private List<String> getSelectedDimEntry() {
        EntryGrid eg = this.getControl("dim_entry");
        int[] selectRows = eg.getSelectRows();
        List<String> data = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            Long dimId = (Long) this.getModel().getValue("dimnum_id", selectRow);
            data.add(String.valueOf(dimId));
        }
        return data;
    }

	/**
	 * Handles edits of include-sub, field query, schemes, rule items, rule schemes, show-number,
	 * the three setup boxes and the user. Reverting a value after a failed org check fires this
	 * handler again, so the skip key makes that next call return once.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (this.getPageCache().get("skip") != null) {
			this.getPageCache().remove("skip");
			return;
		}
		String propName = e.getProperty().getName();
		// Only the first change in the set is read.
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();

		String sourceKey = this.getPageCache().get("lastEntryRowClick");
		if ("includesuborg".equals(propName)) {// 包括下级
			boolean setCancel = checkAdminChargeOrg(
					ResManager.loadKDString("设置包含下级", "UserDirectAssignPermMultiPlugin_29", "bos-permission-formplugin"));
			if (setCancel) {
				this.getPageCache().put("skip", "true");
				this.getModel().setValue("includesuborg", oldValue, rowIndex);
				return;
			}
			Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();

			boolean includeSub = (Boolean) newValue;
			@SuppressWarnings("unchecked")
			Map<String, Map<String, String>> dimAssignInfo = SerializationUtils
					.fromJsonString(getPageCache().get("pgcache_user_assign_dim_info"), Map.class);// 分配维度信息

			// lastEntryRowClick is split as a single "dimType|dimId".
			String[] dimInfo = sourceKey.split("\\|");
			// 当前维度
			Map<String, String> curDimTypeAssignInfo = dimAssignInfo.get(dimInfo[0]);
			String dimId = dimInfo[1];
			String[] permInfoArr = curDimTypeAssignInfo.get(dimId).split(",");
			// 是否包含下级
			if (includeSub) {
				// Part 1 takes the new include-sub value and part 2 flips on every change:
				// "100,0,0" becomes "100,1,1" when ticked and "100,0,0" again when unticked.
				permInfoArr[1] = "1";
			} else {
				permInfoArr[1] = "0";
			}
			String includeSubChange = permInfoArr[2];
			if ("0".equals(includeSubChange)) {
				permInfoArr[2] = "1";
			} else {
				permInfoArr[2] = "0";
			}
			curDimTypeAssignInfo.put(dimId, String.join(",", permInfoArr));
			getPageCache().put("pgcache_user_assign_dim_info", SerializationUtils.toJsonString(dimAssignInfo));

			dimDataChangeSet.add(sourceKey);
			this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
			this.getModel().setValue("datachangeflag", true);
		} else if ("fieldperm_not_allow_query".equals(propName)) {// 不允许查看字段
			EntryGrid eg = this.getControl("fieldperm_entry");
			int[] selectRows = eg.getSelectRows();

			boolean setCancel = checkAdminChargeOrg(
					ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30", "bos-permission-formplugin"));
			if (setCancel) {
				this.getPageCache().put("skip", "true");
				this.getModel().setValue("fieldperm_not_allow_query", oldValue, selectRows[0]);
				return;
			}
			String showFormSpecial = (String) this.getView().getFormShowParameter()
					.getCustomParam("FormShowParam_ShowForSpecialUser");
			if (!"true".equals(showFormSpecial)) {
				// 当前用户管理的应用
				List<String> adminChargeApps = AdminPermCache.getAdminChargeApps(RequestContext.get().getCurrUserId(),
						null);
				if (!adminChargeApps.isEmpty()) {// 拥有管理应用
					String nodeId = this.getPageCache().get("lastClickFieldPermNode");

					// 对应的应用编码
					String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
					String appId = nodeInfoArr[0];
					Set<String> appNotInCharge = new HashSet<>(1);
					if (!adminChargeApps.contains(appId)) {
						appNotInCharge.add(appId);
					}
					String notInChargeAppMes = PermFormCommonUtil.getNotInChargeAppMes(false, appNotInCharge,
							ResManager.loadKDString("修改", "AssignPermPlugin_2", "bos-permission-formplugin"));
					if (StringUtils.isNotEmpty(notInChargeAppMes)) {
						this.getView().showErrorNotification(notInChargeAppMes);
						this.getPageCache().put("skip", "true");
						this.getModel().setValue("fieldperm_not_allow_query", oldValue, selectRows[0]);
						return;
					}
				}
			}
			Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();// 用户分配信息
			Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
			Set<String> changeFieldPermDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();

			Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");// 当前用户权限
			Map<String, Map<String, Map<String, String>>> dimCurFieldPerm = SerializationUtils
					.fromJsonString(curFieldPerm.get(sourceKey), Map.class);
			String nodeId = this.getPageCache().get("lastClickFieldPermNode");
			Map<String, Map<String, String>> nodeFieldPerm = dimCurFieldPerm.computeIfAbsent(nodeId,
					k -> new LinkedHashMap<>(16));
			Map<String, String> fpTypeFieldPerm = nodeFieldPerm.computeIfAbsent("pgcache_fieldpermdetail",
					k -> new LinkedHashMap<>(16));

			// 字段编码
			String fieldName = (String) this.getModel().getValue("fieldperm_fieldnum", selectRows[0]);
			// 新的控制模式
			boolean notAllowQuery = (Boolean) newValue;
			// Not allowed to query maps to mode 10, otherwise mode 20.
			String controlMode = notAllowQuery ? "10" : "20";
			// 旧的字段权限
			String old = fpTypeFieldPerm.get(fieldName);
			if (StringUtils.isEmpty(old)) {
				// A new field borrows the field permission id of any existing field in the node,
				// or empty when there is none.
				String fieldpermid = getFieldpermid(fpTypeFieldPerm);
				fpTypeFieldPerm.put(fieldName, fieldName + "|" + controlMode + "|" + fieldpermid);
			} else {
				// 更新旧的权限
				String[] split = old.split("\\|", 3);
				if (null == split || !Objects.equals(3, split.length)) {
					return;
				}
				split[1] = controlMode;
				// Only the mode part changes: "f|20|9" becomes "f|10|9".
				fpTypeFieldPerm.put(fieldName, Strings.join(split, "|"));

			}

			// not-allowed-edit is ticked in both cases.
			this.getModel().setValue("fieldperm_not_allow_edit", true, selectRows[0]);
			changeFieldPermDimSet.add(sourceKey);
			this.getPageCache().put("changeFieldPermDimSet", SerializationUtils.toJsonString(changeFieldPermDimSet));

			dimDataChangeSet.add(sourceKey);
			this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
			curFieldPerm.put(sourceKey, SerializationUtils.toJsonString(dimCurFieldPerm));
			assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);

			this.getModel().setValue("datachangeflag", true);
		} else if ("fps".equals(propName)) {
			propertyChangeFP(newValue, oldValue, sourceKey, "pgcache_fps", "fps", rowIndex);
		} else if ("fps_sensitive".equals(propName)) {
			// 敏感权限变化
			propertyChangeFP(newValue, oldValue, sourceKey, "pgcache_fpssensitive", "fps_sensitive", rowIndex);
		} else if ("permitem".equals(propName)) {
			DynamicObject newPermItem = (DynamicObject) newValue;
			DynamicObject oldPermItem = (DynamicObject) oldValue;
			EntryGrid eg = this.getControl("datarule_entry");
			int[] selectRows = eg.getSelectRows();

			boolean setCancel = checkAdminChargeOrg(
					ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30", "bos-permission-formplugin"));
			if (setCancel) {
				this.getPageCache().put("skip", "true");
				this.getModel().setValue("permitem", oldValue, selectRows[0]);
				return;
			}
			if (newPermItem != null) {
				String nodeId = this.getPageCache().get("lastClickDataRuleNode");
				String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
				String entityNum = nodeInfoArr[1];
				Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();// 用户分配信息
				Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
				Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
				Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil
						.getDataRuleSettingErrorMap();

				Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");// 当前用户权限
				String dimSetting = curDataRule.get(sourceKey);
				Map<String, Map<String, Map<String, String>>> dimCurDataRule;
				if (StringUtils.isNotEmpty(dimSetting)) {
					dimCurDataRule = SerializationUtils.fromJsonString(dimSetting, Map.class);
				} else {
					dimCurDataRule = new HashMap<>(16);
				}
				Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(nodeId,
						k -> new HashMap<>(16));
				Map<String, String> dataRuleDetail = nodeDataRule.computeIfAbsent("pgcache_datarule",
						k -> new HashMap<>(16));
				boolean changeData = false;
				// 新的 权限项
				String newPermItemId = newPermItem.getString("id");
				String oldPermItemId = null;
				if (oldPermItem != null) {
					oldPermItemId = oldPermItem.getString("id");
					// Replacing the item moves the setting: the old item's entry is removed first.
					dataRuleDetail.remove(oldPermItemId);
					changeData = true;
				}
				// 判断当前授权是否为空
				DynamicObject dataRule = (DynamicObject) this.getModel().getValue("datarule", rowIndex);
				if (dataRule != null) {// 数据规则不为空
					Long dataRuleId = dataRule.getLong("id");
					dataRuleDetail.put(newPermItemId, String.valueOf(dataRuleId));
					changeData = true;

				} else {// 数据规则为空
					// A four-space value marks an item without a scheme, and an error
					// nodeId|itemId is recorded for save().
					dataRuleDetail.put(newPermItemId, "    ");
					String[] selectedDimInfo = getSelectedDimInfo();
					Map<String, Map<String, String>> oldSourceMap = dataRuleSettingErrorMap.get(sourceKey);
					if (!CollectionUtils.isEmpty(oldSourceMap) && oldPermItemId != null) {
						Map<String, String> oldDataMap = oldSourceMap.get("pgcache_datarule");
						if (!CollectionUtils.isEmpty(oldDataMap)) {
							oldDataMap.remove(nodeId + "|" + oldPermItemId);
						}
					}

					// 记录未设置数据规则的权限项
					String info = selectedDimInfo[1] + "|" + selectedDimInfo[0] + "|" + entityNum + "|" + newPermItemId;
					dataRuleSettingErrorMap.computeIfAbsent(sourceKey, k -> new HashMap<>(16))
							.computeIfAbsent("pgcache_datarule", l -> new HashMap<>(16))
							.put(nodeId + "|" + newPermItemId, info);
					this.getPageCache().put("dataRuleSettingErrorMap",
							SerializationUtils.toJsonString(dataRuleSettingErrorMap));

				}
				if (changeData) {
					changeDataRuleDimSet.add(sourceKey);
					this.getPageCache().put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
					dimDataChangeSet.add(sourceKey);
					this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
					this.getModel().setValue("datachangeflag", true);
				}
				curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
				assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
				// An item is set, so the row's scheme field is enabled.
				this.getView().setEnable(Boolean.TRUE, selectRows[0], new String[] { "datarule" });
			} else {
				if (oldPermItem != null) {
					String oldPermItemId = oldPermItem.getString("id");
					this.getModel().setValue("permitem", oldPermItemId, rowIndex);
				}
			}
		} else if ("datarule".equals(propName)) {
			DynamicObject newDataRule = (DynamicObject) newValue;
			DynamicObject oldDataRule = (DynamicObject) oldValue;
			boolean setCancel = checkAdminChargeOrg(
					ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30", "bos-permission-formplugin"));
			if (setCancel) {
				this.getPageCache().put("skip", "true");
				this.getModel().setValue("datarule", oldValue, rowIndex);
				return;
			}
			DynamicObject permItem = (DynamicObject) this.getModel().getValue("permitem", rowIndex);
			if (newDataRule != null && permItem != null) {
				String nodeId = this.getPageCache().get("lastClickDataRuleNode");
				Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();// 用户分配信息
				Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
				Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
				Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil
						.getDataRuleSettingErrorMap();

				Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");// 当前用户权限
				String dimSetting = curDataRule.get(sourceKey);
				Map<String, Map<String, Map<String, String>>> dimCurDataRule;
				if (StringUtils.isNotEmpty(dimSetting)) {
					dimCurDataRule = SerializationUtils.fromJsonString(dimSetting, Map.class);
				} else {
					dimCurDataRule = new HashMap<>(16);
				}
				Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(nodeId,
						k -> new HashMap<>(16));
				Map<String, String> dataRuleDetail = nodeDataRule.computeIfAbsent("pgcache_datarule",
						k -> new HashMap<>(16));
				// 新的数据规则ID
				Long dataRuleId = newDataRule.getLong("id");
				// 权限项ID
				String permItemId = permItem.getString("id");
				// The scheme is stored under the row's item, and the matching error entry is
				// removed.
				dataRuleDetail.put(permItemId, String.valueOf(dataRuleId));

				Map<String, Map<String, String>> curDimDataRuleError = dataRuleSettingErrorMap.get(sourceKey);
				if (!CollectionUtils.isEmpty(curDimDataRuleError)) {
					Map<String, String> curNodeError = curDimDataRuleError.get("pgcache_datarule");
					if (!CollectionUtils.isEmpty(curNodeError)) {
						curNodeError.remove(nodeId + "|" + permItemId);
						this.getPageCache().put("dataRuleSettingErrorMap",
								SerializationUtils.toJsonString(dataRuleSettingErrorMap));
					}
				}

				changeDataRuleDimSet.add(sourceKey);
				this.getPageCache().put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
				dimDataChangeSet.add(sourceKey);
				this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
				curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
				assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
				this.getModel().setValue("datachangeflag", true);
			} else {
				if (permItem != null && oldDataRule != null) {
					Long dataRuleId = oldDataRule.getLong("id");
					this.getModel().setValue("datarule", dataRuleId, rowIndex);
				}
			}

		} else if ("bddatarule".equals(propName)) {
			DynamicObject newBdDataRule = (DynamicObject) newValue;
			DynamicObject oldBdDataRule = (DynamicObject) oldValue;
			boolean setCancel = checkAdminChargeOrg(
					ResManager.loadKDString("修改", "UserDirectAssignPermMultiPlugin_30", "bos-permission-formplugin"));
			if (setCancel) {
				this.getPageCache().put("skip", "true");
				this.getModel().setValue("bddatarule", oldValue, rowIndex);
				return;
			}
			if (newBdDataRule != null) {
				String nodeId = this.getPageCache().get("lastClickDataRuleNode");
				Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();// 用户分配信息
				Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
				Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
				Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil
						.getDataRuleSettingErrorMap();
				Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");// 当前用户权限
				String dimSetting = curDataRule.get(sourceKey);
				Map<String, Map<String, Map<String, String>>> dimCurDataRule;
				if (StringUtils.isNotEmpty(dimSetting)) {
					dimCurDataRule = SerializationUtils.fromJsonString(dimSetting, Map.class);
				} else {
					dimCurDataRule = new HashMap<>(16);
				}
				Map<String, Map<String, String>> nodeDataRule = dimCurDataRule.computeIfAbsent(nodeId,
						k -> new HashMap<>(16));
				Map<String, String> bdDataRuleDetail = nodeDataRule.computeIfAbsent("pgcache_bddatarule",
						k -> new HashMap<>(16));

				// 新的数据规则ID
				Long bdDataRuleId = newBdDataRule.getLong("id");
				// 权限属性
				String propKey = (String) this.getModel().getValue("bdpropkey", rowIndex);
				// 基础资料
				String entityNum = ((DynamicObject) this.getModel().getValue("bdentity", rowIndex)).getString("number");

				// A scheme id of 0 counts as none, and nothing is stored.
				if (propKey != null && bdDataRuleId != 0) {
					bdDataRuleDetail.put(propKey, propKey + "|" + entityNum + "|" + bdDataRuleId);
					Map<String, Map<String, String>> curDimDataRuleError = dataRuleSettingErrorMap.get(sourceKey);
					if (!CollectionUtils.isEmpty(curDimDataRuleError)) {
						Map<String, String> curNodeError = curDimDataRuleError.get("pgcache_bddatarule");
						if (!CollectionUtils.isEmpty(curNodeError)) {
							curNodeError.remove(nodeId + "|" + propKey);
							this.getPageCache().put("dataRuleSettingErrorMap",
									SerializationUtils.toJsonString(dataRuleSettingErrorMap));
						}
					}
					changeDataRuleDimSet.add(sourceKey);
					this.getPageCache().put("changeDataRuleDimSet", SerializationUtils.toJsonString(changeDataRuleDimSet));
					dimDataChangeSet.add(sourceKey);
					this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
					curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));
					assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
					this.getModel().setValue("datachangeflag", true);

				}
			} else {
				if (oldBdDataRule != null) {
					String oldBdDataRuleId = oldBdDataRule.getString("id");
					this.getModel().setValue("bddatarule", oldBdDataRuleId, rowIndex);
				}
			}
		} else if ("shownum".equals(propName)) {
			// Redraws the assignable tree with or without codes, then the right tree for the batch
			// list or the row's list.
			if (StringUtils.isEmpty(sourceKey)) {
				return;
			}
			String dimType = (String) this.getModel().getValue("dimtype");
			boolean showNum = (Boolean) this.getModel().getValue("shownum");
			@SuppressWarnings("unchecked")
			Map<String, Map<String, List<String>>> dataResource = SerializationUtils
					.fromJsonString(this.getPageCache().getBigObject(dimType), Map.class);
			TreeView tv = this.getControl("tree_allfunctionperm");
			tv.deleteAllNodes();
			TreeNode rootNode = ConstantsHelper.getTreeRootNode(true, ConstantsHelper.getFuncPerm());
			rootNode.setIsOpened(true);
			tv.addNode(rootNode);
			funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
			// The root node is cached as tree_allfunctionperm, the same big object dropped when
			// the dimension tab changes.
			this.getPageCache().putBigObject("tree_allfunctionperm", SerializationUtils.toJsonString(rootNode));
			String batchAssignFlag = this.getPageCache().get("batchAssignFlag");
			Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
			Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");
			if (StringUtils.isNotEmpty(batchAssignFlag)) {// 是否是批量分配页面
				String beanStr = curFuncPerm.get("batchAssign");
				List<String> infos = null;
				if (StringUtils.isNotEmpty(beanStr)) {
					infos = SerializationUtils.fromJsonStringToList(beanStr, String.class);
				}
				buildFuncPermRightTree("batchAssign", infos);
			} else {
				String[] arr = sourceKey.split("\\|");
				initFuncPermRightTree(null, assignPermCurInfoMap, arr[0], Long.valueOf(arr[1]));
			}

		} else if ("fieldpermsetup".equals(propName)) {
			// Ticked: only entities with some field setting are shown, taken from the row's
			// function list. Unticked: the full tree reloads unless a field search is active.
			String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
			if (StringUtils.isNotEmpty(flagBatchAssign)) {// 是否是批量分配
				return;
			}
			this.getPageCache().remove("lastClickFieldPermNode");
			String lastClickPermTab = this.getPageCache().get("lastClickPermTab");
			if (!"tab_perm_fieldperm".equals(lastClickPermTab)) {
				return;
			}
			if (StringUtils.isEmpty(sourceKey)) {
				return;
			}
			boolean showSetup = (Boolean) newValue;
			if (showSetup) {
				getModel().deleteEntryData("entryentity_fps_sensitive");
				getModel().deleteEntryData("entryentity_fps");
				getModel().deleteEntryData("fieldperm_entry");
				getView().setVisible(false, "tab_fieldperm");
				List<String> nodes = new ArrayList<>(50);
				Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
				Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");
				String dimCurFuncPermStr = curFuncPerm.get(sourceKey);
				if (StringUtils.isEmpty(dimCurFuncPermStr)) {
					rebuildTree("tree_fieldperm", nodes, false);
					return;
				}
				List<String> permDetailInfos = SerializationUtils.fromJsonStringToList(dimCurFuncPermStr, String.class);
				if (CollectionUtils.isEmpty(permDetailInfos)) {
					rebuildTree("tree_fieldperm", nodes, false);
					return;
				}
				Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
				String curDimFieldPermStr = curFieldPerm.get(sourceKey);
				if (StringUtils.isNotEmpty(curDimFieldPermStr)) {
					Set<String> setupNodes = new HashSet<>(8);
					Map<String, Map<String, Map<String, String>>> curDimFieldPerm = SerializationUtils
							.fromJsonString(curDimFieldPermStr, Map.class);
					for (Map.Entry<String, Map<String, Map<String, String>>> fielPermDetail : curDimFieldPerm.entrySet()) {
						Map<String, Map<String, String>> value = fielPermDetail.getValue();
						if (CollectionUtils.isEmpty(value)) {
							continue;
						}
						Map<String, String> pgcache_fpssensitive_map = value.get("pgcache_fpssensitive");
						Map<String, String> pgcache_fps_map = value.get("pgcache_fps");
						Map<String, String> pgcache_detail_map = value.get("pgcache_fieldpermdetail");
						if (CollectionUtils.isEmpty(pgcache_fpssensitive_map)
								&& CollectionUtils.isEmpty(pgcache_fps_map)
								&& CollectionUtils.isEmpty(pgcache_detail_map)) {
							continue;
						}
						setupNodes.add(fielPermDetail.getKey());
					}
					if (!CollectionUtils.isEmpty(setupNodes)) {
						for (String setupNode : setupNodes) {
							// The first detail string of each set-up entity provides its node;
							// break keeps one per entity.
							for (String permDetailInfo : permDetailInfos) {
								String[] arr = permDetailInfo.split("    ");
								String appId = arr[5];
								String entityNum = arr[6];
								String entityKey = "entity#" + entityNum + "@" + appId;
								if (entityKey.equals(setupNode)) {
									nodes.add(permDetailInfo);
									break;
								}
							}
						}
					}
				}
				rebuildTree("tree_fieldperm", nodes, false);
				Search fieldPermSearch = getControl("fieldpermsearchap");
				fieldPermSearch.setSearchKey("");
				getPageCache().removeBigObject("fieldPermTreeSearchMode");
			} else {
				String fieldPermSearchMode = getPageCache().getBigObject("fieldPermTreeSearchMode");
				if (StringUtils.isNotEmpty(fieldPermSearchMode)) {
					return;
				}
				String[] arr = sourceKey.split("\\|");
				initFieldPermTree(arr[0], Long.valueOf(arr[1]));
			}
		} else if ("datapermsetup".equals(propName)) {
			String flagBatchAssign = getPageCache().get("batchAssignFlag");
			if (StringUtils.isNotEmpty(flagBatchAssign)) {// 是否是批量页面
				return;
			}
			String lastClickPermTab = this.getPageCache().get("lastClickPermTab");
			if (!"tab_perm_dataperm".equals(lastClickPermTab)) {
				return;
			}
			if (StringUtils.isEmpty(sourceKey)) {
				return;
			}
			Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
			assert assignPermCurInfoMap != null;
			// The current node's filter is flushed before the node is forgotten.
			needUpdateDataPermPageCache(sourceKey, assignPermCurInfoMap);
			getPageCache().remove("lastClickDataPermNode");
			boolean showSetup = (Boolean) newValue;
			if (showSetup) {
				clearDataPermFilterGrid();
				getView().setVisible(false, "filtergrid_dataperm");
				Map<String, String> curFuncPerm = assignPermCurInfoMap.get("tree_funcperm");
				String dimCurFuncPermStr = curFuncPerm.get(sourceKey);
				List<String> nodes = new ArrayList<>(50);
				if (StringUtils.isEmpty(dimCurFuncPermStr)) {
					rebuildTree("tree_dataperm", nodes, false);
					return;
				}
				List<String> permDetailInfos = SerializationUtils.fromJsonStringToList(dimCurFuncPermStr, String.class);
				if (CollectionUtils.isEmpty(permDetailInfos)) {
					rebuildTree("tree_dataperm", nodes, false);
					return;
				}
				Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
				String curDimDataPermStr = curDataPerm.get(sourceKey);
				if (StringUtils.isNotEmpty(curDimDataPermStr)) {
					@SuppressWarnings("unchecked")
					Map<String, String> dataPermDetail = SerializationUtils
							.fromJsonString(curDimDataPermStr, Map.class);
					Set<String> setupNodes = dataPermDetail.keySet();
					if (!CollectionUtils.isEmpty(setupNodes)) {
						for (String setupNode : setupNodes) {
							for (String permDetailInfo : permDetailInfos) {
								String[] arr = permDetailInfo.split("    ");
								String appId = arr[5];
								String entityNum = arr[6];
								String entityKey = "entity#" + entityNum + "@" + appId;
								if (entityKey.equals(setupNode)) {
									nodes.add(permDetailInfo);
									break;
								}
							}
						}
					}
				}
				rebuildTree("tree_dataperm", nodes, false);
				Search dataPermSearch = getControl("datapermsearchap");
				dataPermSearch.setSearchKey("");
				getPageCache().removeBigObject("dataPermTreeSearchMode");
			} else {
				String fieldPermSearchMode = getPageCache().getBigObject("dataPermTreeSearchMode");
				if (StringUtils.isNotEmpty(fieldPermSearchMode)) {
					return;
				}
				String[] arr = sourceKey.split("\\|");
				initDataPermTree(arr[0], Long.valueOf(arr[1]));
			}
		} else if ("datarulesetup".equals(propName)) {
			String flagBatchAssign = getPageCache().get("batchAssignFlag");
			if (StringUtils.isNotEmpty(flagBatchAssign)) {// 是否是批量页面
				return;
			}
			getPageCache().remove("lastClickDataRuleNode");
			String lastClickPermTab = this.getPageCache().get("lastClickPermTab");
			if (!"tab_perm_datarule".equals(lastClickPermTab)) {
				return;
			}
			if (StringUtils.isEmpty(sourceKey)) {
				return;
			}
			boolean showSetup = (Boolean) newValue;
			if (showSetup) {
				getModel().deleteEntryData("datarule_entry");
				getModel().deleteEntryData("bddatarule_entry");
				getView().setVisible(false, "tab_datarule");
				// Uses the assignable node list, not the row's list; setupNodes.remove adds each
				// entity once and the loop stops when all are found.
				Map<String, String> allPermNodeInfoMap = funcPermTreeUtil.getAllPermNodeInfoMap();
				List<String> nodes = new ArrayList<>(50);
				Map<String, Map<String, String>> assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
				Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
				String curDimDataPermStr = curDataRule.get(sourceKey);
				if (StringUtils.isNotEmpty(curDimDataPermStr)) {
					Set<String> setupNodes = new HashSet<>(8);
					Map<String, Map<String, Map<String, String>>> dataPermDetailMap = SerializationUtils
							.fromJsonString(curDimDataPermStr, Map.class);
					for (Map.Entry<String, Map<String, Map<String, String>>> dataPermDetail : dataPermDetailMap
							.entrySet()) {
						Map<String, Map<String, String>> value = dataPermDetail.getValue();
						if (CollectionUtils.isEmpty(value)) {
							continue;
						}
						Map<String, String> pgcache_datarule_map = value.get("pgcache_datarule");
						Map<String, String> pgcache_bddatarule_map = value.get("pgcache_bddatarule");
						if (CollectionUtils.isEmpty(pgcache_datarule_map)
								&& CollectionUtils.isEmpty(pgcache_bddatarule_map)) {
							continue;
						}
						setupNodes.add(dataPermDetail.getKey());
					}
					if (!CollectionUtils.isEmpty(setupNodes)) {
						Collection<String> values = allPermNodeInfoMap.values();
						for (String value : values) {
							String[] arr = value.split("    ");
							String appId = arr[5];
							String entityNum = arr[6];
							String entityKey = "entity#" + entityNum + "@" + appId;
							// Removing from setupNodes also ends the search early once every
							// set-up entity is found.
							if (setupNodes.remove(entityKey)) {
								nodes.add(value);
								if (setupNodes.isEmpty()) {
									break;
								}
							}
						}
					}
				}
				rebuildTree("tree_datarule", nodes, false);
				Search dataRuleSearch = getControl("datarulesearchap");
				dataRuleSearch.setSearchKey("");
				getPageCache().removeBigObject("dataRuleTreeSearchMode");
			} else {
				String fieldPermSearchMode = getPageCache().getBigObject("dataRuleTreeSearchMode");
				if (StringUtils.isNotEmpty(fieldPermSearchMode)) {
					return;
				}
				String[] arr = sourceKey.split("\\|");
				initDataRuleTree(arr[0], Long.valueOf(arr[1]));
			}
		} else if ("user".equals(propName)) {
			// 原值为空时不处理
			if (oldValue == null) {
				return;
			}
			// 如果用户为空，设置其为原始值，并清除脏状态
			if (newValue == null) {
				this.getModel().setValue(propName, oldValue);
				this.getModel().setDataChanged(false);
			} else {
				// Switching user replaces the page id's third part with the new id. A page already
				// open for that id is activated and this one closed; otherwise this form reopens
				// in place with the old user's mutex released and the new one required.
				Long newUserId = ((DynamicObject) newValue).getLong("id");
				// 取出展示参数
				FormShowParameter param = this.getView().getFormShowParameter();
				// 取出原始的pageId
				String pageId = this.getView().getPageId();
				String[] pageIdSplit = pageId.split("\\|");
				String oldUserId = pageIdSplit[2];
				// 替换成新选择的userId，组成新的pageId
				pageIdSplit[2] = String.valueOf(newUserId);
				String newPageId = String.join("|", pageIdSplit);
				IFormView newFv = this.getView().getViewNoPlugin(newPageId);
				if (newFv != null) {
					// 如果已打开界面中能找到id对应的页面，激活它，并关闭自己
					this.getModel().setDataChanged(false);
					this.getView().close();
					newFv.activate();
					this.getView().sendFormAction(newFv);
				} else {
					// 否则在原界面中打开新选择的用户
					param.getOpenStyle().setShowType(ShowType.InCurrentForm);
					param.setPageId(newPageId);
					// 注册互斥，注意，先释放原界面中已作互斥的用户，再执行新选择用户的互斥操作
					StringBuilder sbErrorInfo = new StringBuilder();
					if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
						MutexHelper.release("bos_usergroup_user", "directassignmulti", oldUserId);
					}
					// When the mutex cannot be taken the form opens read-only and shows the
					// reason.
					if (MutexHelper.require("bos_usergroup_user", newUserId, "directassignmulti", true, sbErrorInfo)) {
						this.getView().setStatus(OperationStatus.EDIT);
					} else {
						this.getView().setStatus(OperationStatus.VIEW);
						this.getView().showMessage(sbErrorInfo.toString());
					}
					param.setCustomParam("paramUserId", String.valueOf(newUserId));
					this.getView().showForm(param);
				}
			}
		}
	}

    /**
     * Returns the third part of the first value with a non-empty id, for example "f|10|88" gives
     * "88"; split drops trailing empties, so "f|10|" is skipped, and the result is empty when
     * nothing matches.
     */
    private static String getFieldpermid(Map<String, String> fpTypeFieldPerm) {
        String fieldpermid = "";
        for (Map.Entry<String, String> fpTypeFP : fpTypeFieldPerm.entrySet()) {
            String value = fpTypeFP.getValue();
            if (StringUtils.isEmpty(value)) {
                continue;
            }
            String[] split = value.split("\\|");
            if (null != split && (Objects.equals(3, split.length))) {
                if (StringUtils.isNotEmpty(split[2])) {
                    fieldpermid = split[2];
                    break;
                }
            }
        }
        return fieldpermid;
    }

    /**
     * A scheme F7 change in a scheme grid: the new id replaces the old one in the node's list of
     * the given kind and the node's scheme error is cleared; clearing the field restores the old
     * scheme.
     */
    private void propertyChangeFP(Object newValue, Object oldValue, String sourceKey,
                                  String pgcacheFpsKey, String entrypropFpsKey, int rowIndex) {
        DynamicObject newFps = (DynamicObject) newValue;
        DynamicObject oldFps = (DynamicObject) oldValue;

        if (null != newFps) {
            String nodeId = this.getPageCache().get("lastClickFieldPermNode");

            Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
            Set<String> dimDataChangeSet = this.assignPermCacheUtil.getDimDataChangeSet();
            Set<String> changeFpsDimSet = this.assignPermCacheUtil.getChangeFpsDimSet();
            Map<String, Map<String, Map<String, String>>> fpSettingErrorMap = this.assignPermCacheUtil.getFPSettingErrorMap();

            Map<String, String> curFP = assignPermCurInfoMap.get("tree_fieldperm");

            String dimSetting = curFP.get(sourceKey);
            Map<String, Map<String, Map<String, String>>> dimCurFP;
            if (StringUtils.isNotEmpty(dimSetting)) {
                dimCurFP = SerializationUtils.fromJsonString(dimSetting, Map.class);
            } else {
                dimCurFP = new HashMap<>(16);
            }
            Map<String, Map<String, String>> nodeFP = dimCurFP.computeIfAbsent(nodeId, k -> new HashMap<>(16));
            Map<String, String> fpDetail = nodeFP.computeIfAbsent(pgcacheFpsKey, k -> new HashMap<>(16));

            String fpsIdStr = newFps.getString("id");
            if (null != oldFps) {
                // the row's scheme is replaced, not added to
                fpDetail.remove(oldFps.getString("id"));
            }
            fpDetail.put(fpsIdStr, fpsIdStr);

            //if there's any fps setting error for this node, remove it.
            Map<String, Map<String, String>> curDimFpsError = fpSettingErrorMap.get(sourceKey);
            if (!CollectionUtils.isEmpty(curDimFpsError)) {
                Map<String, String> curNodeError = curDimFpsError.get(pgcacheFpsKey);
                if (!CollectionUtils.isEmpty(curNodeError)) {
                    curNodeError.remove(nodeId);
                    this.getPageCache().put("fpSettingErrorMap", SerializationUtils.toJsonString(fpSettingErrorMap));
                }
            }

            changeFpsDimSet.add(sourceKey);
            this.getPageCache().put("changeFpsDimSet", SerializationUtils.toJsonString(changeFpsDimSet));
            dimDataChangeSet.add(sourceKey);
            this.getPageCache().put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));

            curFP.put(sourceKey, SerializationUtils.toJsonString(dimCurFP));
            this.assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
            this.getModel().setValue("datachangeflag", true);
        } else if(null!=oldFps){
            Long fpdId = oldFps.getLong("id");
            this.getModel().setValue(entrypropFpsKey, fpdId, rowIndex);
        }
    }

    /**
     * Each search matches entity names containing the text or, with codes shown, entity numbers
     * equal to it. Results are cached as big objects and drawn by rebuildTree; empty text restores
     * the full tree.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        Search source = (Search) evt.getSource();
        String key = source.getKey();
        String text = evt.getText();

        String sourceKey = this.getPageCache().get("lastEntryRowClick");
        if (sourceKey == null) {
            return;
        }
        boolean showNum = (boolean) this.getModel().getValue("shownum");
        if ("searchap".equals(key)) {
            if (StringUtils.isBlank(text)) {
                this.getPageCache().removeBigObject("allFuncPermTreeSearchMode");
                TreeView tv = this.getControl("tree_allfunctionperm");

                String dimType = (String) this.getModel().getValue("dimtype");
                this.funcPermTreeUtil.initFuncPermLeftTree(tv, dimType, showNum);
            } else {
                Map<String, String> allPermNodeInfoMap = this.funcPermTreeUtil.getAllPermNodeInfoMap();
                Map<String, String> entityAssignablePermItemMap = this.funcPermTreeUtil.getEntityAssignablePermItemMap();
                Map<String, String> permItemIdNumberMap = this.funcPermTreeUtil.getPermItemIdNumberMap();
                Collection<String> values = allPermNodeInfoMap.values();
                List<String> searchInfos = new ArrayList<>(100);
                for (String value : values) {
                    String[] arr = value.split("    ");
                    String entityName = arr[7];
                    String entityNum = arr[6];
                    // Assignable search expands each matching entity to its assignable items, so
                    // the result uses the ten-part format.
                    if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                        String permItemStr = entityAssignablePermItemMap.get(entityNum);
                        if (StringUtils.isNotEmpty(permItemStr)) {
                            String[] permItemIdArr = permItemStr.split(",");
                            for (String permItemId : permItemIdArr) {
                                if (StringUtils.isEmpty(permItemId)) {
                                    continue;
                                }
                                String permItemNum = permItemIdNumberMap.get(permItemId);
                                searchInfos.add(String.join("    ", value, permItemNum, permItemId));
                            }
                        }
                    }
                }
                this.getPageCache().putBigObject("allFuncPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                rebuildTree("tree_allfunctionperm", searchInfos, true);
            }
        } else if ("userfuncpermsearchap".equals(key)) {
            String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
            if (StringUtils.isNotEmpty(flagBatchAssign)) {
                // In batch mode the granted search runs over the batchAssign list.
                sourceKey = "batchAssign";
            }
            if (StringUtils.isBlank(text)) {
                this.getPageCache().removeBigObject("userFuncPermTreeSearchMode");
                TreeView tv = this.getControl("tree_funcperm");
                tv.deleteAllNodes();
                Map<String, Map<String, List<String>>> dataResource = SerializationUtils
                        .fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
                TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                rootNode.setIsOpened(true);
                tv.addNode(rootNode);
                this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
            } else {
                Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
                String curPermDetailStr = assignPermCurInfoMap.get("tree_funcperm").get(sourceKey);
                List<String> curPermDetail;
                if (StringUtils.isNotEmpty(curPermDetailStr)) {
                    curPermDetail = SerializationUtils.fromJsonStringToList(curPermDetailStr, String.class);
                } else {
                    curPermDetail = new ArrayList<>(10);
                }
                List<String> searchInfos = new ArrayList<>(100);
                for (String value : curPermDetail) {
                    String[] arr = value.split("    ");
                    String entityName = arr[7];
                    String entityNum = arr[6];
                    if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                        searchInfos.add(value);
                    }
                }
                this.getPageCache().putBigObject("userFuncPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                rebuildTree("tree_funcperm", searchInfos, true);
            }
        } else if ("fieldpermsearchap".equals(key)) {
            String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
            if (StringUtils.isNotEmpty(flagBatchAssign)) {
                return;
            }
            this.getPageCache().remove("lastClickFieldPermNode");
            if (StringUtils.isBlank(text)) {
                this.getPageCache().removeBigObject("fieldPermTreeSearchMode");
                String[] arr = sourceKey.split("\\|");
                initFieldPermTree(arr[0], Long.valueOf(arr[1]));
                this.getModel().setValue("fieldpermsetup", false);
            } else {
                Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
                String curPermDetailStr = assignPermCurInfoMap.get("tree_funcperm").get(sourceKey);
                List<String> curPermDetail;
                if (StringUtils.isNotEmpty(curPermDetailStr)) {
                    curPermDetail = SerializationUtils.fromJsonStringToList(curPermDetailStr, String.class);
                } else {
                    curPermDetail = new ArrayList<>(10);
                }
                List<String> searchInfos = new ArrayList<>(100);
                for (String value : curPermDetail) {
                    String[] arr = value.split("    ");
                    String entityName = arr[7];
                    String entityNum = arr[6];
                    if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                        searchInfos.add(value);
                    }
                }
                this.getPageCache().putBigObject("fieldPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                rebuildTree("tree_fieldperm", searchInfos, false);
                this.getModel().setValue("fieldpermsetup", false);
            }
            this.getModel().deleteEntryData("fieldperm_entry");
            this.getModel().deleteEntryData("entryentity_fps");
            this.getModel().deleteEntryData("entryentity_fps_sensitive");
            this.getView().setVisible(Boolean.FALSE, new String[]{"tab_fieldperm"});
        } else if ("datapermsearchap".equals(key)) {
            String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
            if (StringUtils.isNotEmpty(flagBatchAssign)) {
                return;
            }
            Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
            needUpdateDataPermPageCache(null, assignPermCurInfoMap);
            this.getPageCache().remove("lastClickDataPermNode");
            if (StringUtils.isBlank(text)) {
                this.getPageCache().removeBigObject("dataPermTreeSearchMode");
                boolean setup = (boolean) this.getModel().getValue("datapermsetup");
                if (setup) {
                    this.getModel().setValue("datapermsetup", false);
                } else {
                    TreeView tv = this.getControl("tree_dataperm");
                    tv.deleteAllNodes();
                    Map<String, Map<String, List<String>>> dataResource = SerializationUtils
                            .fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
                    TreeNode rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                    rootNode.setIsOpened(true);
                    tv.addNode(rootNode);
                    this.funcPermTreeUtil.createCloudNodes(rootNode, dataResource, showNum);
                }
            } else {
                String curPermDetailStr = assignPermCurInfoMap.get("tree_funcperm").get(sourceKey);
                List<String> curPermDetail;
                if (StringUtils.isNotEmpty(curPermDetailStr)) {
                    curPermDetail = SerializationUtils.fromJsonStringToList(curPermDetailStr, String.class);
                } else {
                    curPermDetail = new ArrayList<>(10);
                }
                List<String> searchInfos = new ArrayList<>(100);
                for (String value : curPermDetail) {
                    String[] arr = value.split("    ");
                    String entityName = arr[7];
                    String entityNum = arr[6];
                    if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                        searchInfos.add(value);
                    }
                }
                this.getPageCache().putBigObject("dataPermTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                rebuildTree("tree_dataperm", searchInfos, false);
                this.getModel().setValue("datapermsetup", false);
            }
            clearDataPermFilterGrid();
            this.getView().setVisible(Boolean.FALSE, new String[]{"filtergrid_dataperm"});
        } else if ("datarulesearchap".equals(key)) {
            String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
            if (StringUtils.isNotEmpty(flagBatchAssign)) {
                return;
            }
            this.getPageCache().remove("lastClickDataRuleNode");
            if (StringUtils.isBlank(text)) {
                this.getPageCache().removeBigObject("dataRuleTreeSearchMode");
                String[] arr = sourceKey.split("\\|");
                initDataRuleTree(arr[0], Long.valueOf(arr[1]));
                this.getModel().setValue("datarulesetup", false);
            } else {
                Map<String, String> allPermNodeInfoMap = this.funcPermTreeUtil.getAllPermNodeInfoMap();
                Collection<String> values = allPermNodeInfoMap.values();
                List<String> searchInfos = new ArrayList<>(100);
                for (String value : values) {
                    String[] arr = value.split("    ");
                    String entityName = arr[7];
                    String entityNum = arr[6];
                    if (entityName.contains(text) || (showNum && entityNum.equals(text))) {
                        searchInfos.add(value);
                    }
                }
                this.getPageCache().putBigObject("dataRuleTreeSearchMode", SerializationUtils.toJsonString(searchInfos));
                rebuildTree("tree_datarule", searchInfos, false);
                this.getModel().setValue("datarulesetup", false);
            }
            this.getModel().deleteEntryData("datarule_entry");
            this.getModel().deleteEntryData("bddatarule_entry");
            this.getView().setVisible(Boolean.FALSE, new String[]{"tab_datarule"});
        }
    }

    /**
     * Draws a tree from detail strings without lazy loading: cloud, app and entity nodes are
     * created once each and, for function trees, one item leaf per string.
     */
    private void rebuildTree(String treeView, List<String> searchInfos, boolean funcPermTree) {
        TreeNode rootNode = null;
        TreeView tv = null;
        switch (treeView) {
            case "tree_allfunctionperm":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getFuncPerm());
                rootNode.setIsOpened(true);
                tv = this.getControl("tree_allfunctionperm");
                break;
            case "tree_funcperm":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                rootNode.setIsOpened(true);
                tv = this.getControl("tree_funcperm");
                break;
            case "tree_fieldperm":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                rootNode.setIsOpened(true);
                tv = this.getControl("tree_fieldperm");
                break;
            case "tree_dataperm":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAllreadyAssignDesc());
                rootNode.setIsOpened(true);
                tv = this.getControl("tree_dataperm");
                break;
            case "tree_datarule":
                rootNode = ConstantsHelper.getTreeRootNode(false, ConstantsHelper.getAssignObj());
                rootNode.setIsOpened(true);
                tv = this.getControl("tree_datarule");
                break;
            default:
                return;
        }

        tv.deleteAllNodes();
        tv.addNode(rootNode);

        Map<String, String> cloudNameMap = this.funcPermTreeUtil.getCloudNameMap();
        Map<String, String> appNameMap = this.funcPermTreeUtil.getAppNameMap();
        Map<String, String> entityNumNameMap = this.funcPermTreeUtil.getEntityNumNameMap();
        Map<String, String> permItemIdNameMap = this.funcPermTreeUtil.getPermItemIdNameMap();

        boolean showNum = (boolean) this.getModel().getValue("shownum");

        if (!CollectionUtils.isEmpty(searchInfos)) {
            String lastKey = "";
            String lastEntityNode = "";
            TreeNode cloudNode = null;
            TreeNode appNode = null;
            TreeNode entityNode = null;
            String entityNodeId = "";
            for (String searchInfo : searchInfos) {
                String[] arr = searchInfo.split("    ");
                String cloudId = arr[2];
                // Strings with this cloud id are left out of rebuilt trees.
                if ("2HGKCE94QELW".equals(cloudId)) {
                    continue;
                }
                String appId = arr[5];
                String entityNum = arr[6];
                String curKey = cloudId + '_' + appId + '_' + entityNum;
                // Consecutive strings of the same cloud, app and entity reuse the nodes built for
                // the first; sorted input keeps them together.
                if (!lastKey.equals(curKey)) {
                    lastKey = curKey;
                    String cloudNodeId = "cloud#" + cloudId;
                    cloudNode = rootNode.getTreeNode(cloudNodeId);
                    if (cloudNode == null) {
                        String cloudName = cloudNameMap.get(cloudId);
                        if (StringUtils.isEmpty(cloudName)) {
                            cloudName = cloudId;
                        }
                        if (showNum) {
                            // A missing number shows as NotFound.
                            String cloudNumber = StringUtils.isEmpty(arr[1]) ? "NotFound" : arr[1];
                            cloudName = cloudName + '(' + cloudNumber + ')';
                        }
                        cloudNode = new TreeNode("-1", cloudNodeId, cloudName);
                        cloudNode.setIsOpened(true);
                        rootNode.addChild(cloudNode);
                    }

                    String appNodeId = "app#" + appId;
                    appNode = cloudNode.getTreeNode(appNodeId);
                    if (appNode == null) {
                        String appName = appNameMap.get(appId);
                        if (StringUtils.isEmpty(appName)) {
                            appName = appId;
                        }
                        if (showNum) {
                            String appNumber = StringUtils.isEmpty(arr[4]) ? "NotFound" : arr[4];
                            appName = appName + '(' + appNumber + ')';
                        }
                        appNode = new TreeNode(cloudNodeId, appNodeId, appName);
                        appNode.setIsOpened(true);
                        cloudNode.addChild(appNode);
                    }

                    entityNodeId = "entity#" + entityNum + '@' + appId;

                    //skip a duplicated entity item
                    if (!lastEntityNode.equals("") && lastEntityNode.equals(entityNodeId) && funcPermTree) {
                        continue;
                    }

                    lastEntityNode = entityNodeId;
                    entityNode = appNode.getTreeNode(entityNodeId);
                    if (entityNode == null) {
                        String entityName = entityNumNameMap.get(entityNum);
                        if (StringUtils.isEmpty(entityName)) {
                            // An unknown entity shows its number as the name and NotFound as the
                            // code.
                            entityName = entityNum;
                            entityNum = "NotFound";
                        }
                        if (showNum) {
                            entityName = entityName + '(' + entityNum + ')';
                        }

                        entityNode = new TreeNode(appNodeId, entityNodeId, entityName);

                        if (null != appNode) {
                            appNode.addChild(entityNode);
                        }
                    }
                }
                if (funcPermTree) {
                    // Strings with fewer than ten parts carry no item and are skipped for function
                    // trees.
                    if (arr.length < 10) {
                        logger.debug("arr[]:" + Arrays.toString(arr));
                        continue;
                    }
                    String permItemId = arr[9];
                    // Item node id permitem#<itemId>@<entityNum>|<appId>.
                    String permItemNodeId = "permitem#" + permItemId + '@' + arr[6] + '|' + appId;
                    String permItemName = permItemIdNameMap.get(permItemId);
                    String permItemNumber = arr[8];
                    if (StringUtils.isEmpty(permItemName)) {
                        permItemName = permItemNumber;
                        permItemNumber = "NotFound";
                    }
                    if (showNum) {
                        permItemName = permItemName + '(' + permItemNumber + ')';
                    }

                    TreeNode permItemNode = new TreeNode(entityNodeId, permItemNodeId, permItemName);

                    if (null != entityNode) {
                        entityNode.addChild(permItemNode);
                    }
                }
            }
        }
    }

    /**
     * Filters F7 lists: the user list excludes id 1, robot accounts and the operator, plus any
     * caller filters; permitem offers the node entity's items not already in the grid; datarule
     * and bddatarule offer detail schemes of the node entity or the row's base-data entity.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Object source = evt.getSource();
        if(source instanceof BasedataEdit){
            BasedataEdit bd = (BasedataEdit) source;
            String fieldKey = bd.getFieldKey();
            String nodeId = this.getPageCache().get("lastClickDataRuleNode");
            String entityNum = "";
            if(StringUtils.isNotEmpty(nodeId)){
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#",nodeId);
                entityNum = nodeInfoArr[1];
            }
            if("user".equals(fieldKey)){
                List<QFilter> qList = new ArrayList(10);
                // id 1 is always excluded from the user list.
                QFilter qFilter = new QFilter("id", "!=", 1L);
                qList.add(qFilter);
                //屏蔽机器人账号
                List<Long> robotIds = PermCommonUtil.getRobotIds();
                //屏蔽当前用户
                robotIds.add(RequestContext.get().getCurrUserId());
                qList.add(new QFilter("id", "not in",robotIds));
                ((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
                evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin",Boolean.TRUE);

                //添加允许过滤的用户参数
                if(evt.getFormShowParameter() instanceof ListShowParameter) {
                	String userQFilterCache=getPageCache().get("CustomQFilter_UserIds");
                	if (StringUtils.isNotEmpty(userQFilterCache)) {
                		QFilter userQFilter = QFilter.fromSerializedString(userQFilterCache);
                		qList.add(userQFilter);
                		((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
                	} else {
                		//获取自定义用户
                		String customUserIds=this.getPageCache().get("CustomFilter_UserIds");
                		if (StringUtils.isNotEmpty(customUserIds)) {
                			List<String> strUserIdList = (List<String>)SerializationUtils.fromJsonString(customUserIds, List.class);
                			List<Long> userIdList = new ArrayList(strUserIdList.size());
                			for (Object strUserId : strUserIdList) {
                				userIdList.add(Long.parseLong(strUserId.toString()));
                			}
                			qList.add(new QFilter("id", "in",userIdList));
                			((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
                		}

                	}
                }
            }else if("permitem".equals(fieldKey)){
                Set<String> permItems= new HashSet(EntityMetadataCache.getPermissionItems(entityNum));
                permItems.remove("4730fc9f000003ae");//去除新增
                permItems.remove("4730fc9f000004ae");//去除批量创建
                //查询grid中已经选中的权限项
                EntryGrid eg = (EntryGrid)this.getControl("datarule_entry");
                // Items already in the grid are removed, so each item can be picked once.
                DynamicObject[] col = eg.getEntryData().getDataEntitys();
                for(DynamicObject o : col){
                    if(o != null) {
                        //剔除已被选中的权限项
                        permItems.remove(o.getString("permitem_id"));
                    }
                }

                List<QFilter> qList = new ArrayList();
                QFilter q = new QFilter("id", "in",permItems);
                qList.add(q);
                //隐藏已经选择了的权限项
                ListShowParameter lsp= (ListShowParameter) evt.getFormShowParameter();
                ListSelectedRowCollection lsrc = new ListSelectedRowCollection();
                lsp.setListSelectedRowCollection(lsrc);
                lsp.setListFilterParameter(new ListFilterParameter(qList,null));
            }else if("datarule".equals(fieldKey)){
                List<QFilter> qList = new ArrayList();
                QFilter q1 = new QFilter("isdetail", "=","1");
                qList.add(q1);
                QFilter q3 = new QFilter("entity", "=",entityNum);
                qList.add(q3);
                ((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
            }else if("bddatarule".equals(fieldKey)){
                List<QFilter> qList = new ArrayList();
                QFilter q1 = new QFilter("isdetail", "=","1");
                qList.add(q1);
                int index = getModel().getEntryCurrentRowIndex("bddatarule_entry");
                DynamicObject bdObj = (DynamicObject)getModel().getValue("bdentity", index);
                // No base-data entity on the current row: the list is left unfiltered.
                if(bdObj == null){
                    return ;
                }
                String bdPropEntNum = bdObj.getPkValue().toString();
                QFilter q3 = new QFilter("entity", "=",bdPropEntNum);
                qList.add(q3);
                ((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList,null));
            }

        }
    }


    /**
     * 传入当前实体，供快速新增数据规则使用
     * @param evt 快速新增事件
     */
    @Override
    public void beforeQuickAddNew(BeforeQuickAddNewEvent evt) {
        // Tells the quick-add form which entity the new rule is for: the node entity for datarule,
        // the row's base-data entity for bddatarule.
        Object source = evt.getSource();
        if(source instanceof BasedataEdit) {
            BasedataEdit bd = (BasedataEdit) source;
            String fieldKey = bd.getFieldKey();
            String nodeId = this.getPageCache().get("lastClickDataRuleNode");
            String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#",nodeId);
            String entityNum = nodeInfoArr[1];
            if ("datarule".equals(fieldKey)) {
                evt.getShowParameter().getCustomParams().put("DataRule_treeSelected",entityNum);
            } else if("bddatarule".equals(fieldKey)){
                int index = getModel().getEntryCurrentRowIndex("bddatarule_entry");
                DynamicObject bdObj = (DynamicObject)getModel().getValue("bdentity", index);
                if(bdObj == null){
                    return ;
                }
                String bdPropEntNum = bdObj.getPkValue().toString();
                evt.getShowParameter().getCustomParams().put("DataRule_treeSelected",bdPropEntNum);
            }
        }
    }

    /**
     * 处理点击关闭按钮关闭页面事件
     * @param e 关闭页面事件
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        // Unsaved changes (the flag or changed rows) cancel the close and ask; Yes in
        // confirmCallBack releases and closes.
        Set<String> dimDataChangeSet=assignPermCacheUtil.getDimDataChangeSet();
        boolean dataChange = (boolean)this.getModel().getValue("datachangeflag");
        if(dataChange || !dimDataChangeSet.isEmpty()){
            final ConfirmCallBackListener confirmCallBacks=new ConfirmCallBackListener("continue_close",this);
            this.getView().showConfirm(ResManager.loadKDString("数据已经改变，是否继续退出？", "UserDirectAssignPermMultiPlugin_31", "bos-permission-formplugin", new Object[0]), MessageBoxOptions.YesNo,confirmCallBacks);
            e.setCancel(true);
        }else {
            release();
        }
    }

    /**
     * 需要更新数据权限缓存信息，只针对旧版数据权限
     * @param sourceKey 维度|分配对象id
     * @param assignPermCurInfoMap 当前权限
     */
    private void needUpdateDataPermPageCache(String sourceKey,Map<String, Map<String, String>> assignPermCurInfoMap){
        // Old mode only: stores the filter grid of the last clicked data node as that node's rule
        // for the row, validating it first. A failure records
        // "typeName|dimName|entityName|message", a pass clears an earlier error. Skips batch keys
        // and when no node is clicked.
        if(!hasEnableOldDataRule){
            return ;
        }
        String lastClickDataPermNode = this.getPageCache().get("lastClickDataPermNode");
        if(StringUtils.isEmpty(lastClickDataPermNode)){
            return ;
        }
        if(StringUtils.isEmpty(sourceKey)){
            sourceKey = this.getPageCache().get("lastEntryRowClick");
        }
        if(sourceKey == null || sourceKey.contains(",")){
            return ;
        }
        if(assignPermCurInfoMap == null){
            assignPermCurInfoMap = assignPermCacheUtil.getAssignPermCurInfoMap();
        }
        //获取当前的分配信息
        Map<String, String>  curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
        //用户当前数据权限
        Map<String, String>  dimCurDataPerm = (Map<String, String>)SerializationUtils.fromJsonString(curDataPerm.get(sourceKey),Map.class);

        Set<String> dimDataChangeSet=assignPermCacheUtil.getDimDataChangeSet();
        //用来保存有改变数据权限的数据
        Set<String> changeDataPermDimSet=assignPermCacheUtil.getChangeDataPermDimSet();
        //数据权限设置错误缓存
        Map<String, Map<String, String>> dataPermSettingErrorMap=assignPermCacheUtil.getDataPermSettingErrorMap();
        FilterGrid filterGrid = (FilterGrid)this.getControl("filtergrid_dataperm");
        FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
        String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#",lastClickDataPermNode);
        final String entityNumber = nodeInfoArr[1];
        //对象的错误设置是否有变化
        boolean errorSettingChange=false;
        //该对象的错误缓存
        Map<String, String> entityDataPermSettingError=dataPermSettingErrorMap.computeIfAbsent(sourceKey,k -> new HashMap<>(16));
        //实体编码-名称
        Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();
        try {
            PermCommonUtil.validateFilterCondition(entityNumber,fc);
            //只有之前有错误的情况下才需要清除错误信息
            if(entityDataPermSettingError.containsKey(lastClickDataPermNode)){
                entityDataPermSettingError.remove(lastClickDataPermNode);
                if(CollectionUtils.isEmpty(entityDataPermSettingError)){
                    dataPermSettingErrorMap.remove(sourceKey);
                }
                errorSettingChange=true;
            }
        } catch (Exception e) {
            Map<String, String> dimInfoMap=assignPermCacheUtil.getDimInfoMap();
            String message = e.getMessage();
            String dimName = dimInfoMap.get(sourceKey).split(",")[1];
            String dimTypeName = ((Tab)getControl("dimtab")).getCurrentTab().split("\\|")[1];
            String entityName = entityNumNameMap.get(entityNumber);
            entityDataPermSettingError.put(lastClickDataPermNode, String.join("|",dimTypeName,dimName,entityName,message));
            errorSettingChange=true;
        }

        List<SimpleFilterRow> filterRowList = fc.getFilterRow();
        // An empty filter is stored as a single space.
        String newValue = " ";
        if (!CollectionUtils.isEmpty(filterRowList)) {
            newValue = SerializationUtils.toJsonString(fc);
        }
        dimCurDataPerm.put(lastClickDataPermNode, newValue);
        //放入数据权限变化信息中
        curDataPerm.put(sourceKey,SerializationUtils.toJsonString(dimCurDataPerm));
        assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
        Map<String,String> newCacheData=new HashMap<>(16);
        // The row is marked changed every time this runs.
        changeDataPermDimSet.add(sourceKey);
        newCacheData.put("changeDataPermDimSet",SerializationUtils.toJsonString(changeDataPermDimSet));
        dimDataChangeSet.add(sourceKey);
        newCacheData.put("dimDataChangeSet",SerializationUtils.toJsonString(dimDataChangeSet));
        if(errorSettingChange){
            newCacheData.put("dataPermSettingErrorMap", SerializationUtils.toJsonString(dataPermSettingErrorMap));
        }
        this.getPageCache().put(newCacheData);
    }

    /**
     * 清除数据权限过滤控件
     */
    private void clearDataPermFilterGrid(){
        // Sets an empty condition and then null into the filter grid; nothing happens in new mode.
        if(!hasEnableOldDataRule){
            return ;
        }
        FilterGrid filterGrid = (FilterGrid)this.getControl("filtergrid_dataperm");
        FilterCondition filterCondition = new FilterCondition();
        filterGrid.SetValue(filterCondition);
        filterCondition=null;
        //清除数据权限过滤控件
        filterGrid.SetValue(filterCondition);
    }

    /**
     * 用户直接分配功能，保存成功后刷新当前分配对象的功能权限、字段权限、数据权限信息
     * @param updateDimUserPermMap 当前缓存的分配对象的授权信息
     */
    private void fillDimUserPermInfo(Map<String, Map<String, String>> updateDimUserPermMap){
        // After a successful save, merges the ids returned by the task into the records of changed
        // rows: part 2 resets to 0, part 3 is filled only when empty, parts 4 and 5 are
        // overwritten when returned.
        Set<String> dimDataChangeSet=assignPermCacheUtil.getDimDataChangeSet();
        //功能权限
        Map<String,String> funcPermUpdateInfo=updateDimUserPermMap.get("tree_funcperm");
        //字段权限
        Map<String,String> fieldPermUpdateInfo=updateDimUserPermMap.get("tree_fieldperm");
        //数据权限
        Map<String,String> dataPermUpdateInfo=updateDimUserPermMap.get("tree_dataperm");
        Map<String, Map<String, String>> userDirectAssignDim=(Map<String, Map<String, String>>)SerializationUtils.fromJsonString(this.getPageCache().get("pgcache_user_assign_dim_info"),Map.class);
        for (String sourceKey : dimDataChangeSet) {
            String[] dimInfo = sourceKey.split("\\|");
            String dimType=dimInfo[0];
            String dimId=dimInfo[1];
            Map<String,String> curDimTypeAssignInfo=userDirectAssignDim.get(dimType);
            String[] permInfoArr = curDimTypeAssignInfo.get(dimId).split(",");
            //分配对象名称,授权维度集合,是否启用,功能权限,字段权限,数据权限,数据规则,适用终端,缓存标识
            //功能权限需要重新加载，以前其它地方设置过功能权限的，该页面的功能权限为空，但是列表的功能权限为实际值
            permInfoArr[2]="0";
            // A record without a user permission id takes the one the task returned for this key.
            String userPermId = permInfoArr[3];
            if(StringUtils.isEmpty(userPermId)){
                userPermId=funcPermUpdateInfo.get(sourceKey);
                permInfoArr[3]=userPermId;
            }
            String userFieldPermId=fieldPermUpdateInfo.get(sourceKey);
            if(StringUtils.isNotNull(userFieldPermId)){
                permInfoArr[4]=userFieldPermId;
            }
            String userDataPermId=dataPermUpdateInfo.get(sourceKey);
            if(StringUtils.isNotNull(userDataPermId)){
                permInfoArr[5]=userDataPermId;
            }
            curDimTypeAssignInfo.put(dimId, String.join(",", permInfoArr));
        }
        this.getModel().setValue("datachangeflag",false);
        this.getPageCache().put("pgcache_user_assign_dim_info",SerializationUtils.toJsonString(userDirectAssignDim));
    }
    /**
     * 保存成功之后清除所有的缓存信息
     */
    private void clearCacheAfterSave(){
        // Resets every change and removal set and rebuilds the original maps from the current
        // state of the selected row or rows, so original equals current for them; other rows'
        // entries are dropped and reload on demand. Finally clears the permission caches via
        // CacheMrg.
        Set<String> dimDataChangeSet=assignPermCacheUtil.getDimDataChangeSet();
        //新增授权对象
        Set<String> addDimSet=assignPermCacheUtil.getAddDimSet();
        //移除授权对象
        Set<String> removeDimSet=assignPermCacheUtil.getRemoveDimSet();

        //有字段权限变更的维度
        Set<String> changeFieldPermDimSet=assignPermCacheUtil.getChangeFieldPermDimSet();
        //移除了字段权限
        Set<String> removeFieldPermDimSet=assignPermCacheUtil.getRemoveFieldPermDimSet();
        //有字段权限操作的维度集合(含字段等级和列表显示字段操作)
        Set<String> changeFpsDimSet=assignPermCacheUtil.getChangeFpsDimSet();
        //移除了字段权限设置的维度集合
        Set<String> removeFpsDimSet=assignPermCacheUtil.getRemoveFpsDimSet();

        //有数据权限变更的维度
        Set<String> changeDataPermDimSet=assignPermCacheUtil.getChangeDataPermDimSet();
        //移除了数据权限
        Set<String> removeDataPermDimSet=assignPermCacheUtil.getRemoveDataPermDimSet();
        //有数据规则操作的维度
        Set<String> changeDataRuleDimSet=assignPermCacheUtil.getChangeDataRuleDimSet();
        //移除了数据规则
        Set<String> removeDataRuleDimSet=assignPermCacheUtil.getRemoveDataRuleDimSet();

        Map<String, String> newDataCache = new HashMap<>(16);

        Map<String, Map<String, String>> assignPermOriInfoMap=assignPermCacheUtil.getAssignPermOriInfoMap();
        Map<String, Map<String, String>> assignPermCurInfoMap=assignPermCacheUtil.getAssignPermCurInfoMap();
        //清除授权对象维度缓存,标识
        dimDataChangeSet.clear();
        newDataCache.put("dimDataChangeSet",SerializationUtils.toJsonString(dimDataChangeSet));
        //清除分配对象的标识
        addDimSet.clear();
        newDataCache.put("addDimSet",SerializationUtils.toJsonString(addDimSet));
        removeDimSet.clear();
        newDataCache.put("removeDimSet",SerializationUtils.toJsonString(removeDimSet));

        Map<String, String> temp = new HashMap<>(16);
        // Function lists are kept for every key in the selection; field, data permission and rule
        // maps only for a single selection.
        String sourceKey = this.getPageCache().get("lastEntryRowClick");
        if (!StringUtils.isEmpty(sourceKey)){
            Map<String, String>  curPermMap = assignPermCurInfoMap.get("tree_funcperm");
            String[] sourceKeyArr= sourceKey.split(",");
            temp = new HashMap<>(sourceKeyArr.length);
            for (String rowInfo:sourceKeyArr) {
                temp.put(rowInfo, curPermMap.get(rowInfo));
            }
        }

        //前端原始版本的分配信息功能权限,只保留选中的维度数据
        Map<String, String>  oriPerm = assignPermOriInfoMap.get("tree_funcperm");
        oriPerm.clear();
        //更新当前分配信息功能权限
        Map<String, String>  curPerm = assignPermCurInfoMap.get("tree_funcperm");
        curPerm.clear();
        oriPerm.putAll(temp);
        curPerm.putAll(temp);
        //清除更改字段权限的维度
        changeFieldPermDimSet.clear();
        newDataCache.put("changeFieldPermDimSet",SerializationUtils.toJsonString(changeFieldPermDimSet));
        //清除删除字段权限的维度
        removeFieldPermDimSet.clear();
        newDataCache.put("removeFieldPermDimSet",SerializationUtils.toJsonString(removeFieldPermDimSet));

        //清除更改字段权限的维度
        changeFpsDimSet.clear();
        newDataCache.put("changeFpsDimSet",SerializationUtils.toJsonString(changeFpsDimSet));
        //清除删除字段权限的维度
        removeFpsDimSet.clear();
        newDataCache.put("removeFpsDimSet",SerializationUtils.toJsonString(removeFpsDimSet));

        String flagBatchAssign = this.getPageCache().get("batchAssignFlag");
        //字段权限
        Map<String, String>  oriFieldPerm = assignPermOriInfoMap.get("tree_fieldperm");
        oriFieldPerm.clear();
        Map<String, String>  curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");
        if (StringUtils.isEmpty(flagBatchAssign)){
            String curDimCurFieldPermStr = curFieldPerm.get(sourceKey);
            curFieldPerm.clear();
            if(StringUtils.isNotEmpty(curDimCurFieldPermStr)) {
                curFieldPerm.put(sourceKey,curDimCurFieldPermStr);
                oriFieldPerm.put(sourceKey,curDimCurFieldPermStr);
            }
        }else {
            curFieldPerm.clear();
        }

        //清除更改数据权限的维度
        changeDataPermDimSet.clear();
        newDataCache.put("changeDataPermDimSet",SerializationUtils.toJsonString(changeDataPermDimSet));
        //清除删除数据权限的维度
        removeDataPermDimSet.clear();
        newDataCache.put("removeDataPermDimSet",SerializationUtils.toJsonString(removeDataPermDimSet));
        //数据权限
        Map<String, String>  oriDataPerm = assignPermOriInfoMap.get("tree_dataperm");
        oriDataPerm.clear();
        Map<String, String>  curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
        if (StringUtils.isEmpty(flagBatchAssign)){
            //只保留当前分配对象的数据权限
            String curDimDataPermStr = curDataPerm.get(sourceKey);
            if(StringUtils.isNotEmpty(curDimDataPermStr)) {
                // The original data permission map is rebuilt as the "appId|entityNum|rule" set
                // loadDataPerm uses.
                Map<String, String> nodeDataPermMap = (Map<String, String>) SerializationUtils.fromJsonString(curDimDataPermStr, Map.class);
                curDataPerm.clear();
                curDataPerm.put(sourceKey, SerializationUtils.toJsonString(nodeDataPermMap));
                Set<String> curDataPermDetail=new HashSet<>(16);
                for (Map.Entry<String, String> dataPerm:nodeDataPermMap.entrySet()) {
                    String nodeId= dataPerm.getKey();
                    String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#",nodeId);
                    String appId = nodeInfoArr[0];
                    String entityNum = nodeInfoArr[1];
                    String rule=dataPerm.getValue();
                    curDataPermDetail.add(appId+"|"+entityNum+"|"+rule);
                }
                oriDataPerm.put(sourceKey, SerializationUtils.toJsonString(curDataPermDetail));
            }
        }else {
            curDataPerm.clear();
        }

        //清除更改数据规则的维度
        changeDataRuleDimSet.clear();
        newDataCache.put("changeDataRuleDimSet",SerializationUtils.toJsonString(changeDataRuleDimSet));
        //清除删除数据规则的维度
        removeDataRuleDimSet.clear();
        newDataCache.put("removeDataRuleDimSet",SerializationUtils.toJsonString(removeDataRuleDimSet));

        //数据规则
        Map<String, String>  oriDataRule = assignPermOriInfoMap.get("tree_datarule");
        oriDataRule.clear();
        Map<String, String>  curDataRule = assignPermCurInfoMap.get("tree_datarule");
        if (StringUtils.isEmpty(flagBatchAssign)){
            String curDimDataRuleStr = curDataRule.get(sourceKey);
            curDataRule.clear();
            if(StringUtils.isNotEmpty(curDimDataRuleStr)) {
                curDataRule.put(sourceKey,curDimDataRuleStr);
                oriDataRule.put(sourceKey,curDimDataRuleStr);
            }
        }else {
            curDataRule.clear();
        }
        assignPermCacheUtil.putAssignPermOriInfoMap(assignPermOriInfoMap);
        assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
        this.getPageCache().put(newDataCache);
        //清除数据变更标识
        this.getModel().setValue("datachangeflag",false);
        CacheMrg.clearAllCache();
    }

    /**
     * Field id to display name for an entity, from ChoiceFieldPageCustomQuery.parseProperty.
     */
    private Map<String, String> getEntityFieldNameInfo(String entityNum) {
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
        List<Map<String, String>> fieldInfoList = new ChoiceFieldPageCustomQuery().parseProperty(met);
        Map<String, String> fieldInfoMap = new HashMap<>(fieldInfoList.size());
        for (Map<String, String> fieldMap : fieldInfoList) {
            String field_id = fieldMap.get("field_id");
            String field_name = fieldMap.get("field_name");
            fieldInfoMap.put(field_id, field_name);
        }
        return fieldInfoMap;
    }

    /**
     * Returns {dimension name, dimension type name} from the first selected row and the current
     * tab key; it throws when nothing is selected.
     */
    private String[] getSelectedDimInfo() {
        EntryGrid eg = this.getControl("dim_entry");
        int[] selectRows = eg.getSelectRows();
        String dimName = ((DynamicObject) this.getModel().getValue("dimname", selectRows[0])).getString("name");
        String dimTypeName = this.<Tab>getControl("dimtab").getCurrentTab().split("\\|")[1];
        return new String[] {dimName, dimTypeName};
    }

    /**
     * Deletes entry rows only when the entry has any.
     */
    private void clearAllEntryRow(String entryKey) {
        int entryRowCount = this.getModel().getEntryRowCount(entryKey);
        if (0 == entryRowCount) {
            return;
        }
        this.getModel().deleteEntryData(entryKey);
    }}
