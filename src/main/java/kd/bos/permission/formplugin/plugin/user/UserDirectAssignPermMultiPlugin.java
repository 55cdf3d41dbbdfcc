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
   * One worker thread shared by every instance of this form, so any tasks submitted to it run one
   * at a time, in submission order.
   */
  private static ThreadPool pool =
      ThreadPools.newFixedThreadPool("Perm_UserDirectAssignPermMultiPlugin_Pool", 1);

  private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

  private FuncPermTreeUtil funcPermTreeUtil;

  private AssignPermCacheUtil assignPermCacheUtil;

  private static final String VALUE_TRUE = "true";

  private static final String BATCH_ASSIGN = "batchAssign";

  private static final String CLOSECALLBACK_ADDDIM = "closeCallBack_addDim";

  private static final String DIMNUM_ID = "dimnum_id";

  private static final String PGCACHE_LASTENTRYROWCLICK = "lastEntryRowClick";

  private static final String PGCACHE_LASTCLICK_DIMTAB = "lastClickDimTab";

  private static final String PGCACHE_LASTCLICK_PERMTAB = "lastClickPermTab";

  private static final String PGCACHE_LASTCLICK_DATARULETAB = "lastClickDataRuleTab";

  private static final String PGCACHE_LASTCLICK_FIELDTAB = "lastClickFieldTab";

  private static final String PGCACHE_LASTCLICK_DATAPERM_NODE = "lastClickDataPermNode";

  private static final String PGCACHE_LASTCLICK_DATARULE_NODE = "lastClickDataRuleNode";

  private static final String PGCACHE_DIMTABKEYS = "pgcache_dimtabkeys";

  private static final String PGCACHE_USER_ASSIGN_INFO = "pgcache_user_assign_dim_info";

  private static final String PGCACHE_DATARULE = "pgcache_datarule";

  private static final String PGCACHE_BDDATARULE = "pgcache_bddatarule";

  private static final String PGCACHE_BATCH_ASSIGN = "batchAssignFlag";

  private boolean hasEnableOldDataRule;

  @Override
  public void preOpenForm(PreOpenFormEventArgs e) {

    // A special-user opening skips every check below, including the admin check.
    String showFormSpecial =
        (String)
            e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
    if (VALUE_TRUE.equals(showFormSpecial)) {
      return;
    }
    String unableShowInfo =
        (String)
            e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
    // A non-empty message from the caller cancels the opening and is shown as the reason, before
    // the admin check runs.
    if (StringUtils.isNotEmpty(unableShowInfo)) {
      e.setCancel(true);
      e.setCancelMessage(unableShowInfo);
      return;
    }

    long userId = RequestContext.get().getCurrUserId();
    // Only admin users or admin partner users may open this form; anyone else is cancelled with
    // the standard admin message.
    if (!PermissionServiceHelper.isAdminUser(userId) && !PermFormCommonUtil.isAdminPartnerUser(userId)) {
      e.setCancel(true);
      e.setCancelMessage(ConstantsHelper.getAdminCannotUseDesc());
    }
  }

  @Override
  public void initialize() {
    super.initialize();
    funcPermTreeUtil = new FuncPermTreeUtil(getPageCache());
    assignPermCacheUtil = new AssignPermCacheUtil(getPageCache());
    // This flag decides which data permission tab afterCreateNewData hides.
    this.hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
  }

  @Override
  public void getEntityType(GetEntityTypeEventArgs e) {
    super.getEntityType(e);
    MainEntityType originalEntityType = e.getOriginalEntityType();

    Map<String, String> entryFieldMap = new HashMap<>(8);
    entryFieldMap.put("dim_entry", "entitydimtype");
    // Only the dim_entry entry is remapped, with entitydimtype as its field.
    MainEntityType newEntityType = PermCommonUtil.getNewEntityType(originalEntityType, entryFieldMap);
    e.setNewEntityType(newEntityType);
  }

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

    this.addClickListeners("btn_addnode", "btn_delnode", "adddimtab", "deldimtab");

    this.addItemClickListeners("tbmain", "toolbar_dim");

    EntryGrid entryGrid = getControl("dim_entry");
    entryGrid.addRowClickListener(this);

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

  @Override
  public void afterCreateNewData(EventObject e) {
    // Must run first, because it sets the user field that initDimTab reads back as user_id. When
    // no user id is passed, it returns 0, and 0 is still used for the edit marker and the size
    // check below.
    Long userId = loadUserInfo();
    FormShowParameter fsp = getView().getFormShowParameter();
    String filterAppNumCache = (String) fsp.getCustomParam("FormShowParam_appNum");
    if (!StringUtils.isEmpty(filterAppNumCache)) {
      this.getPageCache().put("FormShowParam_appNum", filterAppNumCache);
    }
    OperationStatus status = fsp.getStatus();
    // Only edit status marks the user as being edited; the id is passed as a string.
    if (OperationStatus.EDIT.equals(status)) {
      // 如果是以编辑形式打开的，表示正在编辑该用户权限
      UserHelper.addEditingPermUserId(Lists.newArrayList(userId + ""));
    }
    loadAdminInfo();
    // Only warns; the form still opens.
    notifyTooMuchAssignPerm(userId);

    // Exactly one of the two data permission tabs stays visible: the old-rule tab when old data
    // rules are enabled, otherwise the other tab.
    if (!this.hasEnableOldDataRule) {
      this.getView().setVisible(Boolean.FALSE, "tab_perm_dataperm");
    } else {
      this.getView().setVisible(Boolean.FALSE, "tab_perm_datarule");
    }

    // 设置维度类型下拉框itemClasstype
    ItemClassTypeEdit selectDimTypeFields = this.getControl("dimtype");
    PermCommonUtil.buildDimTypeItemClassType(selectDimTypeFields);
    initDimTab();

    this.getView().setEnable(Boolean.FALSE, "btn_addnode", "btn_delnode");

    this.getView().setVisible(Boolean.FALSE, "filtergrid_dataperm", "tab_datarule", "tab_fieldperm");
  }

  private void loadAdminInfo() {
    String showFormSpecial =
        (String)
            this.getView()
                .getFormShowParameter()
                .getCustomParam("FormShowParam_ShowForSpecialUser");
    // Admin info is cached only for normal openings; special-user openings leave these keys
    // absent.
    if (!VALUE_TRUE.equals(showFormSpecial)) {
      Long adminUserId = RequestContext.get().getCurrUserId();
      // 获取当前管理员可管理的应用列表
      List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(adminUserId);
      // A null or empty list is not cached, so readers must treat a missing key as "no charged
      // apps".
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
    // Stays 0 when no user id is passed, so the user field is set to 0 and the user must be chosen
    // by hand.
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
      // Throws NumberFormatException if the passed id is not numeric.
      userId = Long.parseLong(strUserId);
    }
    getModel().setValue("user", userId);
    String showForSpecialUser =
        (String) fsp.getCustomParam("FormShowParam_ShowForSpecialUser");
    if (VALUE_TRUE.equals(showForSpecialUser)) {
      getPageCache().put("FormShowParam_ShowForSpecialUser", VALUE_TRUE);
    }
    return userId;
  }

  private void notifyTooMuchAssignPerm(Long userId) {

    int assignPermCount = DirectAuthorizeHelper.queryDirectAssignPermSize(userId);
    // The warning shows only when the count is above 400000; exactly 400000 does not trigger it.
    if (assignPermCount > 400000) {
      this.getView().showMessage(ResManager.loadKDString(
          "当前被授权用户分配了太多权限数据，会有较差性能体验，建议删去此处分配，换用角色授权或全功能用户。",
          "UserDirectAssignPermMultiPlugin_2", "bos-permission-formplugin", new Object[0]));
    }
  }

  // 初始化维度tab列表
  private void initDimTab() {
    Tab tab = getControl("dimtab");
    List<String> allTabKeys = new ArrayList<>(10);

    // Written by loadUserInfo, which must run before this method.
    Long userId = (Long) getModel().getValue("user_id");

    Map<String, Map<String, String>> userDirectAssignDimOriMap =
        DirectAuthorizeHelper.getUserDirectAssignPermDim(userId);

    // 获取当前有效维度，统一对维度进行过滤
    Map<String, PermCtrlType> curValidEntPermCtrlTypeMap =
        IsoDimHelper.getEntPermCtrlTypeMap(
            new PermCtrlTypeReq(Sets.newHashSet("1"), null, null, null, null));

    Map<String, Map<String, String>> userDirectAssignDim = new HashMap<>(8);
    for (Map.Entry<String, Map<String, String>> userDirectAssignDimOri :
        userDirectAssignDimOriMap.entrySet()) {
      String key = userDirectAssignDimOri.getKey();
      Map<String, String> value = userDirectAssignDimOri.getValue();
      // Dimensions not in the current valid map are dropped silently and get no tab.
      if (curValidEntPermCtrlTypeMap.containsKey(key)) {
        userDirectAssignDim.put(key, value);
      }
    }

    // 单组织版，默认关联组织维度组织
    boolean isSingleOrg = PermCommonUtil.isSingleOrg();
    if (isSingleOrg) {
      getView().setVisible(Boolean.FALSE, new String[] {"flexpanelap2"});
    }

    Map<String, String> newDataMap = new HashMap<>(16);
    List<Map<String, Object>> items = new ArrayList<>(10);

    // With no assigned dimension, one default tab is added for the organization control type, so
    // the tab list is never empty.
    if (userDirectAssignDim.isEmpty()) {
      TabPageAp tabPageAp = new TabPageAp();
      DynamicObject orgDimType =
          BusinessDataServiceHelper.loadSingleFromCache(
              "perm_ctrltype",
              "id,name,bizobjectid",
              new QFilter[] {new QFilter("bizobjectid", "=", "bos_org")});
      String number = orgDimType.getString("bizobjectid.number");
      String name = orgDimType.getString("name");
      // Tab keys have the form "number|name", for example "bos_org|Org". They must not start with
      // the prefixes tabSelected routes elsewhere.
      tabPageAp.setKey(number + "|" + name);
      tabPageAp.setName(new LocaleString(name));
      items.add(tabPageAp.createControl());
      allTabKeys.add(number + "|" + name);
      Map<String, String> dimInfo = new LinkedHashMap<>(16);
      if (isSingleOrg) {
        // 默认使用根组织
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        DynamicObject rootOrg =
            BusinessDataServiceHelper.loadSingleFromCache(
                Long.valueOf(rootOrgId), "bos_org", "id,number,name");
        if (rootOrg != null) {
          String dimNumber = rootOrg.getString("number");
          String dimName = rootOrg.getString("name");
          // Builds six comma-separated fields, for example "100,0,0, , , ". A single space instead
          // of an empty string keeps all six fields when split with String.split, which drops
          // trailing empty strings.
          String dimPermInfo = String.join(",", String.valueOf(rootOrgId), "0", "0", " ", " ", " ");
          dimInfo.put(String.valueOf(rootOrgId), dimPermInfo);
          Set<String> addDimSet = assignPermCacheUtil.getAddDimSet();
          Map<String, String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();
          Map<String, String> dimInfoMap = assignPermCacheUtil.getDimInfoMap();
          // This key uses the org id, "number|100", not the name, so it differs from the tab key.
          String sourceKey = number + "|" + rootOrgId;
          addDimSet.add(sourceKey);
          emptyDimMap.put(sourceKey, name + "," + dimName);
          dimInfoMap.put(sourceKey, dimNumber + "," + dimName);
          // These three cache entries are written only for single-org setups where the root org
          // loads.
          newDataMap.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
          newDataMap.put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));
          newDataMap.put("dimInfoMap", SerializationUtils.toJsonString(dimInfoMap));
        }
      }
      // Stored even when empty, so the default tab always has an entry in the cached assign info.
      userDirectAssignDim.put(number, dimInfo);
    } else {
      Set<String> dimKeys = userDirectAssignDim.keySet();
      PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(null, null, null, null, dimKeys);
      List<PermCtrlType> ctrlTypeList = IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);
      // Tabs follow the order of the returned control types, not the map order.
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
    // All collected entries go into the page cache in one put.
    getPageCache().put(newDataMap);

    int size = allTabKeys.size();
    if (size > 0) {
      String lastClickTab = getPageCache().get(PGCACHE_LASTCLICK_DIMTAB);
      // Falls back to the first tab when no dimension tab was clicked before.
      if (StringUtils.isEmpty(lastClickTab)) {
        lastClickTab = allTabKeys.get(0);
      }
      tab.selectTab(lastClickTab);
      tab.activeTab(lastClickTab);
    }
  }

  // 按tab key前缀分发tab切换事件
  public void tabSelected(TabSelectEvent e) {
    String tabKey = e.getTabKey();
    // Routing is by key prefix. Any key not matching tab_perm_, tabpage_ or tab_fp_ is treated as
    // a dimension tab.
    if (tabKey.startsWith("tab_perm_")) {
      // 切换到权限
      permTabSelected(tabKey);
    } else if (tabKey.startsWith("tabpage_")) {
      dataRuleTabSelected(tabKey);
    } else if (tabKey.startsWith("tab_fp_")) {
      fieldTabSelected(tabKey);
    } else {
      String lastTabKey = getPageCache().get(PGCACHE_LASTCLICK_DIMTAB);
      // Clicking the selected dimension tab again does not reload its data. On the first click
      // nothing is cached, so the comparison fails and the tab loads.
      if (tabKey.equals(lastTabKey)) {
        // 当再次点击相同维度tab时，不刷新页面数据
        return;
      }
      dimTabSelected(tabKey);
    }
  }

}
