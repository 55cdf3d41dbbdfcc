/*
 * Form plugin for assigning users to a role across permission dimensions, in one of two layouts
 * chosen by the page cache flag pgcache_isleftdim: the left grid lists dimensions and the right
 * lists their users, or the left lists users and the right lists their dimensions. afterBindData
 * or a role change calls init, which either builds dimension tabs or loads the left user list. Tab
 * switches and left-row clicks then call loadRightEntryData. That method merges cached edits,
 * database rows and pending batch additions into DimUserEdit records with statuses, writes them
 * back to the page cache and renders the right grid. Toolbar add buttons open a user picker whose
 * selection returns through closedCallBack, and saving runs as a background task described by the
 * task methods at the end, followed by a log entry.
 */
package kd.bos.permission.formplugin.plugin.role;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.plugin.MultiDimAssignPermPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.DimUserEdit;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class RoleAssignUserMultiPlugin extends MultiDimAssignPermPlugin implements TabSelectListener, RowClickEventListener, ItemClickListener {

    /**
     * Action id on the user picker opened from itemClick, so closedCallBack can send that picker's
     * selection to addPropsToView rather than addDimsToView.
     */
    protected static final String CLOSECALLBACK_ADDUSER = "closeCallBack_addUser";

    /**
     * Registers "user" as the assigned-property kind used by the shared superclass logic, then
     * hooks this plugin's tab, row and item listeners; both must be in place before any form event
     * arrives.
     */
    @Override
    public void initialize() {
        initVariable("user");
        addListener();
    }

    /**
     * When the form is opened with a roleId custom parameter, it is written to the role field and
     * the role and rolename controls are refreshed so the role shows before init loads the grids.
     * Without roleId the grids stay empty until a role is picked, which is handled by
     * propertyChanged.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String roleId = (String) formShowParameter.getCustomParam("roleId");
        if (!StringUtils.isEmpty(roleId)) {
            getModel().setValue("role", roleId);
            getView().updateView("role");
            getView().updateView("rolename");
            this.init();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // One-shot flag set by loadLeftEntryData just before it rebuilds the tabs with no user
        // selected; the tab selection fired by that rebuild is swallowed here once, so the left
        // grid is not reloaded again in a loop.
        if ("true".equals(getPageCache().get("pgcache_skip"))) {
            getPageCache().remove("pgcache_skip");
            return;
        }
        Tab tab = (Tab) getCurControl("dimtab");
        String curCtrlType = tab.getCurrentTab();
        String curDimType = (String) getModel().getValue("dimtype");
        // Reselecting the tab that already matches dimtype while edits are cached returns early,
        // so the grids are not reloaded over the shown edits.
        if (curCtrlType.equals(curDimType) && !getLoadedAndModifiedDataMap().isEmpty() ) {
            return;
        }
        super.tabSelected(tabSelectEvent);
        // "true" means the left grid holds dimensions and the right holds users; any other value,
        // absent included, means the left grid holds users.
        boolean isLeftDim = Boolean.parseBoolean(getView().getPageCache().get("pgcache_isleftdim"));
        if (isLeftDim) {
            // With dimensions on the left, a new tab means a new dimension type, so the whole left
            // grid is rebuilt for it.
            loadLeftEntryData();
        } else {
            // With users on the left, the user list stays and only the right dimension grid is
            // refilled for the new tab type. It is filled only when exactly one user is selected;
            // with none or several the right grid is left empty.
            this.getModel().deleteEntryData("right_dim_entry");
            EntryGrid eg = (EntryGrid) this.getControl(LEFT_PROP_ENTRY);
            int[] selectRows = eg.getSelectRows();
            if (selectRows.length == 1) {
                int row = selectRows[0];
                DynamicObject userObj = (DynamicObject) this.getModel().getValue(LEFT_PROP, row);
                long userId = userObj.getLong("id");
                loadRightEntryData(userId);
                // The include-sub-org and all-include/all-not-include columns apply only to the
                // bos_org tab, so they are shown only there.
                this.getView().setVisible("bos_org".equals(curCtrlType),
                        PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude");
            }
        }
    }

    /**
     * Fills the left grid for the current layout. In the dimension layout it lists the dimension
     * ids assigned under "user" for the current tab type and selects the first row. In the user
     * layout it lists the role's assigned users and clicks the first row, or rebuilds role-wide
     * tabs when there are none.
     */
    private void loadLeftEntryData() {
        Tab tab = (Tab) getCurControl("dimtab");
        String curCtrlType = tab.getCurrentTab();
        boolean isLeftDim = Boolean.parseBoolean(getView().getPageCache().get("pgcache_isleftdim"));

        IDataModel dataModel = this.getModel();
        if (isLeftDim) {
            dataModel.deleteEntryData("left_dim_entry");
            dataModel.deleteEntryData(RIGHT_PROP_ENTRY);

            List<String> roleAssignDims = getLeftEntryDataIds("user", curCtrlType);
            boolean singleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
            // For a single-organisation type with nothing assigned, handleIfIsSingleOrg fills the
            // grid instead and the normal path below is skipped.
            if (singleOrg && CollectionUtils.isEmpty(roleAssignDims)) {
                handleIfIsSingleOrg(dataModel, curCtrlType);
                return;
            }

            List<Long> dimIdList = roleAssignDims.stream().map(Long::valueOf).collect(Collectors.toList());
            // removeUnChargeOrg prunes dimIdList before names are fetched, so dimensions outside
            // the admin's charge never get a row.
            removeUnChargeOrg(curCtrlType,dimIdList);
            Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMapByDs(dimIdList, curCtrlType);
            // Rows are added in bulk between beginInit and endInit, and the grid is refreshed once
            // after endInit.
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("left_dimtype");
            vs.addField("left_dimnum");
            vs.addField("left_dimname");

            // 去重 增项
            Set<Long> dimIdSet = new LinkedHashSet<>(dimIdList);
            for (Long dimId : dimIdSet) {
                DynamicObject dimObj = dimMap.get(dimId);
                // Ids with no dimension object in dimMap produce no row.
                if (null == dimObj) {
                    continue;
                }
                vs.addRow(new Object[]{
                        curCtrlType,
                        dimId,
                        dimObj.getString("name")
                });
            }
            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("left_dim_entry", vs);
            dataModel.endInit();
            getView().updateView("left_dim_entry");
            // 选中0行
            selFirstRowInLeftEg();
        } else {
            dataModel.deleteEntryData(LEFT_PROP_ENTRY);
            dataModel.deleteEntryData("right_dim_entry");

            // A null type asks for user ids assigned under any dimension type.
            List<String> roleAssignUsers = getLeftEntryDataIds("user", null);
            Set<Long> roleAssignUsersSet = roleAssignUsers.stream().map(Long::valueOf).collect(Collectors.toSet());
            // When the setting to show only admin-charged users is on, users outside the admin's
            // charge list are dropped; a null charge list leaves every user in.
            if(PermCommonUtil.isEnableJustShowAdminCharged()){
                List<Long> chargeUserList = getAdminChargeUser();
                if (chargeUserList != null) {
                    roleAssignUsersSet.removeIf(k -> !chargeUserList.contains(k));
                }
            }
            Map<Object, DynamicObject> userMap = UserHelper.getUserDynMap(roleAssignUsersSet);
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField(LEFT_PROP);
            // 去重 增项
            for (Long userId : roleAssignUsersSet) {
                // The userMap lookup also drops ids with no user record. Rows follow the hash
                // set's iteration order, not the order of the query.
                DynamicObject user = userMap.get(userId);
                if (null == user) {
                    continue;
                }
                vs.addRow(new Object[]{
                        userId
                });
            }
            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(LEFT_PROP_ENTRY, vs);
            dataModel.endInit();
            this.getView().updateView(LEFT_PROP_ENTRY);

            // Grid and key names are resolved through getCurControl, so the same code serves
            // whichever layout keys are current.
            EntryGrid leftEg = (EntryGrid) this.getCurControl("left_entrygrid");
            int entryCount = this.getModel().getEntryRowCount((String) getCurControl("left_entrygridkey"));
            if (entryCount > 0) {
                // Selecting and clicking row 0 runs entryRowClick, which builds that user's
                // dimension tabs and, through their selection, the right grid.
                leftEg.selectRows(0);
                leftEg.entryRowClick(0);
            }else{
                DynamicObject role = (DynamicObject) this.getModel().getValue("role");
                if (role == null) {
                    return;
                }
                String roleId = role.getString("id");
                // With no users, the tabs are rebuilt for the role alone (userId null). The skip
                // flag is set first so the tabSelected fired by initDimTab returns at once instead
                // of reloading this grid.
                getPageCache().put("pgcache_skip", "true");
                initDimTab(roleId, null);
            }
        }
    }

    /**
     * After super.init resets the shared state, the load order depends on the layout. In the
     * dimension layout the role-wide tabs come first, and their selection loads the left grid
     * through tabSelected. In the user layout the user list comes first, and its first-row click
     * builds the tabs. With no role, nothing is loaded.
     */
    @Override
    protected void init() {
        super.init();
        DynamicObject role = (DynamicObject) this.getModel().getValue("role");
        if (role == null) {
            return;
        }
        String roleId = role.getString("id");
        boolean isLeftDim = Boolean.parseBoolean(getView().getPageCache().get("pgcache_isleftdim"));
        if (isLeftDim) {
            this.initDimTab(roleId, null);
        } else {
            this.loadLeftEntryData();
        }
    }

    /**
     * Builds the dimension tabs for a role and an optional user. The types come from a fresh
     * query, or from the list cached for this user in the user layout. Pending batch additions
     * then add their types, and one tab per type is created from perm_ctrltype names, or a single
     * organisation tab if there are none. The first tab is then selected.
     */
    private void initDimTab(String roleId, Long userId) {
        Tab tab = (Tab) getCurControl("dimtab");
        // dimtype is cleared so the selection after the rebuild is not matched against a stale
        // type in tabSelected.
        getModel().setValue("dimtype", null);
        // 删除所有页签
        delAllDimTabKeys();
        List<String> dimTypes = new ArrayList<>(10);
        // 左表指定维度分配用户，则查询该用户已分配的维度
        boolean isLeftDim = Boolean.parseBoolean(getView().getPageCache().get("pgcache_isleftdim"));
        // 获取当前用户在pageCache中已缓存的页签
        String userHasDimTabKeys = getPageCache().get(PGCACHE_PROPHASDIMTABKEYS + "_" + userId);
        // 左表按维度分配时，重新查询
        if (isLeftDim || StringUtils.isEmpty(userHasDimTabKeys)) {
            Set<String> roleIdSet = new HashSet<>(1);
            roleIdSet.add(roleId);

            Set<Long> userIdSet = new HashSet<>(1);
            if (userId != null) {
                userIdSet.add(userId);
            }

            // Only types that have a control-type row with fsystreefilter '1' are counted as
            // assigned.
            String sql = "select distinct ur.fdimtype from t_perm_userrole ur join t_perm_ctrltype ct on " +
                    "(ur.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') " +
                    "where ur.froleid = ?";
            // 用户已分配维度
            Object[] params = new Object[]{roleId};
            // The user is added as a second parameter; without it the query covers every user of
            // the role.
            if (userId != null) {
                sql += " and ur.fuserid = ?";
                params = new Object[]{roleId, userId};
            }

            Set<String> dimtypeSetByAssined = DB.query(DBRoute.permission, sql, params, resultSet -> {
                Set<String> result = new HashSet<>(10);
                while (resultSet.next()) {
                    result.add(resultSet.getString("fdimtype"));
                }
                return result;
            });
            if (dimtypeSetByAssined != null && !dimtypeSetByAssined.isEmpty()) {
                // 用户已分配的维度
                dimTypes.addAll(dimtypeSetByAssined);
            } else {
                // 按照角色查询所有维度
                Map<String, Set<String>> roleDimTypeSetMap = PermRoleHelper
                        .getRoleDimTypeSetMap(roleIdSet, false, true);
                // The helper takes a set of role ids and returns types keyed by role id, so the
                // single role is read back by its id.
                Set<String> dimTypeSet = roleDimTypeSetMap.get(roleId);
                if (dimTypeSet != null && !dimTypeSet.isEmpty()) {
                    // 去除数据维度
                    Map<String, PermCtrlType> curValidEntPermCtrlTypeMap = IsoDimHelper
                            .getEntPermCtrlTypeMap(new PermCtrlTypeReq(Sets.newHashSet("1"),
                                    null, null, null, null));
                    // The keys of the control-type map requested with the "1" filter are the
                    // allowed types; role types outside it get no tab.
                    Set<String> sysTreeFilterDimTypes = curValidEntPermCtrlTypeMap.keySet();
                    for (String dimType : dimTypeSet) {
                        // 去除数据维度
                        if ("bos_objecttype".equals(dimType)) {
                            continue;
                        }
                        if (sysTreeFilterDimTypes.contains(dimType)) {
                            dimTypes.add(dimType);
                        }
                    }
                } else {
                    // A role with no configured dimension types still gets an organisation tab.
                    dimTypes.add("bos_org");
                }
            }
        } else {
            // The cached value is the JSON list written below for the same user, so repeated
            // clicks on one user skip the database.
            dimTypes = (List<String>) SerializationUtils.fromJsonString(userHasDimTabKeys, List.class);
        }
        // 当前表是用户维度分配时，判断当前id的用户是否在暂存修改中
        if (!isLeftDim) {
            // pgcache_batchAddDataMap holds additions not yet saved. Its values are "type$id"
            // strings, e.g. "bos_org$100" contributes the type bos_org.
            String jsonMap = getPageCache().get("pgcache_batchAddDataMap");
            if (!StringUtils.isEmpty(jsonMap)) {
                Map<String, List<String>> batchAddDataMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(jsonMap, Map.class);
                for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
                    String key = entry.getKey();
                    List<String> userBatchAddData = entry.getValue();
                    // Only entries whose key contains both "user" and the user id text are read.
                    if (key.contains("user") && key.contains(userId + "")) {
                        // 查看不在原先页签中的维度模型，添加新页签
                        if (userBatchAddData != null) {
                            for (String batchAddData : userBatchAddData) {
                                String batchAddDimType = batchAddData.split("\\$")[0];
                                // Types already present are not repeated; new ones are appended
                                // after the existing ones.
                                if (!dimTypes.contains(batchAddDimType)) {
                                    dimTypes.add(batchAddDimType);
                                }
                            }
                        }
                    }
                }
            }
            String pgCacheKey = PGCACHE_PROPHASDIMTABKEYS + "_" + userId;
            // The merged list is cached for the next click on this user, and its key is recorded
            // through recordKeysWillBeDeleted along with the other tracked keys.
            getPageCache().put(pgCacheKey, SerializationUtils.toJsonString(dimTypes));
            recordKeysWillBeDeleted(pgCacheKey);
        }
        List<String> allTabKeys = new ArrayList<>(10);
        List<Map<String, Object>> items = new ArrayList<>(10);
        // An empty type list still yields one organisation tab, so the tab control is never left
        // empty.
        if (dimTypes.isEmpty()) {
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("bos_org");
            tabPageAp.setName(new LocaleString(ResManager.loadKDString("组织", "RoleAssignUserMultiPlugin_0", "bos-permission-formplugin", new Object[0])));
            items.add(tabPageAp.createControl());
            allTabKeys.add("bos_org");
        } else {
            // Tab order follows the query result, not the dimTypes order, and a type with no
            // perm_ctrltype row gets no tab.
            DynamicObjectCollection dimObjCol = QueryServiceHelper.query("perm_ctrltype", "bizobjectid,name",
                    new QFilter[]{new QFilter("bizobjectid", "in", dimTypes)});
            for (DynamicObject dimObj : dimObjCol) {
                String number = dimObj.getString("bizobjectid");
                String name = dimObj.getString("name");
                TabPageAp tabPageAp = new TabPageAp();
                tabPageAp.setKey(number);
                tabPageAp.setName(new LocaleString(name));
                items.add(tabPageAp.createControl());
                allTabKeys.add(number);
            }
        }
        // 创建新的页签
        tab.addControls(items);
        // The keys of the tabs just created are stored as JSON under pgcache_dimtabkeys.
        getPageCache().put("pgcache_dimtabkeys", JSON.toJSONString(allTabKeys));
        int size = allTabKeys.size();
        if (size > 0) {
            String firstTabKey = allTabKeys.get(0);
            // Selecting the first tab drives tabSelected, which loads the grids for it; callers
            // that must not reload set pgcache_skip first.
            tab.selectTab(firstTabKey);
            tab.activeTab(firstTabKey);
        }
    }

    /**
     * On a role change, the first dash-separated part of the page id is taken as the role id and
     * replaced, e.g. "R1-a-b" with new role R2 gives "R2-a-b". If a page with that id is open,
     * this one closes and that page is activated. Otherwise this form is reused under the new id,
     * with the edit lock moved from the old role to the new one.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        if ("role".equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            if (newValue != null) {
                String newRoleId = ((DynamicObject) newValue).getString("id");
                FormShowParameter fsp = this.getView().getFormShowParameter();

                String pageId = getView().getPageId();
                String[] pageIdSplit = pageId.split("-");
                String oldRoleId = pageIdSplit[0];

                pageIdSplit[0] = newRoleId;
                String newPageId = String.join("-", pageIdSplit);

                IFormView newFv = getView().getViewNoPlugin(newPageId);
                if (newFv != null) {
                    // 已经存在页面，则直接切换
                    getPageCache().remove("pgcache_dataChanged");
                    this.getView().close();
                    newFv.activate();
                    getView().sendFormAction(newFv);
                } else {
                    // 替换pageId参数
                    fsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
                    fsp.setPageId(newPageId);

                    StringBuilder sbErrorInfo = new StringBuilder();
                    // 释放老角色
                    if (fsp.getStatus().equals(OperationStatus.EDIT)) {
                        MutexHelper.release("perm_role", "donothing_roleassignorguser", oldRoleId);
                    }
                    // If the new role's lock can't be taken, the form drops to view status and
                    // shows the reason collected in sbErrorInfo.
                    if (MutexHelper.require(getView(), "perm_role", newRoleId, "donothing_roleassignorguser", true, sbErrorInfo)) {
                        this.getView().setStatus(OperationStatus.EDIT);
                    } else {
                        this.getView().setStatus(OperationStatus.VIEW);
                        this.getView().showMessage(sbErrorInfo.toString());
                    }
                    // init reloads tabs and grids for the new role.
                    this.init();
                }
            } else if (oldValue != null) {
                // Clearing the role puts the old value back, so the field is never left empty once
                // set.
                getModel().setValue("role", oldValue);
            }
        }
    }

    /**
     * Handles clicks on the left grid only. It clears the right grid, then acts on how many rows
     * are selected. One row loads that row's right data, directly in the dimension layout or
     * through per-user tabs in the user layout. Several rows hide the per-row editing controls
     * and, in the user layout, rebuild the tabs for the role as a whole.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (!(source instanceof EntryGrid)) {
            return;
        }
        EntryGrid eg = (EntryGrid) source;
        String key = eg.getKey();
        // Right-grid keys contain "right"; clicks there don't reload anything.
        if (key.contains("right")) {
            return;
        }
        getModel().deleteEntryData((String) getCurControl("right_entrygridkey"));
        int[] rows = eg.getSelectRows();
        int length = rows.length;
        // Validity time columns are shown only when the validity time setting is enabled.
        if (PermCommonUtil.isEnableValidateTime()) {
            this.getView().setVisible(true, PROP_STARTTIME, "dim_starttime", PROP_ENDTIME, "dim_endtime");
        }
        this.getView().setVisible(true, "baritem_right_dim_delete", BARITEM_RIGHT_PROP_DELETE);
        Tab tab = (Tab) this.getCurControl("dimtab");
        boolean isLeftDim = Boolean.parseBoolean(getView().getPageCache().get("pgcache_isleftdim"));
        // 左表选中0行
        if (0 == length) {
            this.getView().setVisible(false,
                    PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude");
        } else if (1 == length) {
            // 选中1行
            int row = rows[0];

            // left_entrydatakey resolves to the field holding the user or the dimension object of
            // the current layout.
            DynamicObject selLeftObj = (DynamicObject) this.getModel().getValue((String) getCurControl("left_entrydatakey"), row);
            if (selLeftObj == null) {
                return;
            }

            if (!isLeftDim) {
                DynamicObject role = (DynamicObject) this.getModel().getValue("role");
                if (role == null) {
                    return;
                }
                String roleId = role.getString("id");
                // Tabs are rebuilt for this user, and the tab selection that follows loads the
                // user's right-hand dimensions.
                this.initDimTab(roleId, selLeftObj.getLong("id"));
            } else {
                this.loadRightEntryData(selLeftObj.getLong("id"));

                String curCtrlType = tab.getCurrentTab();
                boolean isOrgDim = "bos_org".equals(curCtrlType);
                this.getView().setVisible(isOrgDim, PROP_INCLUDESUBORG, "dim_includesuborg",
                        PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude");

            }
        } else if (length > 1) {
            // 选中多行

            if (!isLeftDim) {
                DynamicObject role = (DynamicObject) this.getModel().getValue("role");
                if (role == null) {
                    return;
                }
                String roleId = role.getString("id");
                // With several users selected there is no single user, so the tabs cover the role
                // as a whole.
                this.initDimTab(roleId, null);
            }

            this.getView().setVisible(false,
                    PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE,
                    "dim_all_notinclude",
                    "baritem_right_dim_delete", BARITEM_RIGHT_PROP_DELETE, PROP_STARTTIME, "dim_starttime",
                    PROP_ENDTIME, "dim_endtime");
        }

        // The single-organisation check is made for bos_org whatever tab is current, and hides the
        // sub-org and all-include columns.
        boolean isSingleOrg = PermFormCommonUtil.isSingleOrg("bos_org");
        if (isSingleOrg) {
            this.getView().setVisible(false,
                    PROP_INCLUDESUBORG, PROP_ALL_INCLUDE, PROP_ALL_NOTINCLUDE);
        }
    }

    /**
     * Builds the right grid for one left id. It takes the pending batch additions for that id and
     * the rows already loaded or edited for it. If none are cached, it loads from the database;
     * otherwise it reconciles the cached rows with the pending additions. The order matters: both
     * paths remove matched keys from batchAddDataSet, so only unmatched keys become INSERT rows.
     */
    private void loadRightEntryData(Long leftEntryDataId) {
        boolean isLeftDim = Boolean.parseBoolean(getView().getPageCache().get("pgcache_isleftdim"));
        String curDimType = (String) getModel().getValue("dimtype");
        DynamicObject role = (DynamicObject) this.getModel().getValue("role");
        if (role == null) {
            return;
        }
        String roleId = role.getString("id");

        // End time given to rows inserted from pending additions and to deleted rows that are
        // re-added.
        Date defaultEndTime = DateUtil.toDate("2999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss");

        // 获取左边用户选中行，修改缓存data，若不存在则新增
        Set<String> batchAddDataSet = getAndRemoveBatchAddDataByLeftEntryId(Collections.singletonList(leftEntryDataId), true);
        List<DimUserEdit> dimUserEdits = getLoadedAndModifiedDataByLeftId(leftEntryDataId);

        // 如果缓存为空，则查询数据库中数据进行缓存
        if (dimUserEdits.isEmpty()) {
            addDimUserEdit(roleId, isLeftDim, curDimType, dimUserEdits, batchAddDataSet, leftEntryDataId);
        } else {
            setUpdateDataStatus(isLeftDim, dimUserEdits, batchAddDataSet, defaultEndTime);
        }

        // 缓存中不存在，且在修改暂存中，标记为新增
        setInsertDataStatus(isLeftDim, curDimType, dimUserEdits, batchAddDataSet, leftEntryDataId, defaultEndTime);

        // The merged list is written back before rendering, so later clicks and the save see the
        // statuses set here.
        recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
        if (dimUserEdits.isEmpty()) {
            // With no rows the method returns before beginInit, leaving the right grid empty as
            // cleared by the caller.
            return;
        }
        // beginInit is opened here and endInit is called inside each loader after its batch
        // insert, so every path past this point must reach one of them.
        getModel().beginInit();
        if (isLeftDim) {
            loadRightEntryDataLeftDim(curDimType, dimUserEdits);
        } else {
            loadRightEntryDataRightDim(curDimType, dimUserEdits);
        }
    }

    /**
     * Fills dimUserEdits from the database unless this left id is listed in
     * pgcache_notLoadedButDel_LeftIds. Such a key is "type$id" in the dimension layout (e.g.
     * "bos_org$100") or "user$id" in the user layout (e.g. "user$1001"). With nothing found and
     * nothing pending, an empty list is cached; otherwise the rows are converted.
     */
    private void addDimUserEdit(String roleId, boolean isLeftDim, String curDimType, List<DimUserEdit> dimUserEdits,
                                Set<String> batchAddDataSet, Long leftEntryDataId){
        // 左表指定维度分配用户，则查询该维度分配的用户
        // 当前表是用户维度分配时，删除数据则不需要从数据库中查询
        // 缓存中为空，判断当前id的用户是否在删除集合中，不在，则从数据库中查询数据缓存至cache，在，则不添加
        String delDimIds = getPageCache().get("pgcache_notLoadedButDel_LeftIds");
        boolean needToSearchDb = true;
        if (StringUtils.isNotEmpty(delDimIds)) {
            List<String> delLeftIdsList = (List<String>) SerializationUtils.fromJsonString(delDimIds, List.class);
            String key =  isLeftDim ? curDimType + "$" + leftEntryDataId : "user" + "$" + leftEntryDataId;
            if (delLeftIdsList.contains(key)) {
                needToSearchDb = false;
                // A deleted left entry gets an empty cached list, so its saved assignments are not
                // shown again.
                recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
            }
        }
        // 数据库查询Entity
        List<PermUserRole> permUserRoleList = null;
        if (needToSearchDb) {
            if (isLeftDim) {
                List<Long> entryDataIdList = new ArrayList<>(1);
                entryDataIdList.add(leftEntryDataId);
                Map<Long, List<PermUserRole>> dimUserMapByRoleAndDim = OrgUserHelper
                        .getOrgUserMapByRoleAndDim(roleId, entryDataIdList, curDimType);
                // 维度已分配的用户
                permUserRoleList = dimUserMapByRoleAndDim.get(leftEntryDataId);
            } else {
                StringBuilder sql = new StringBuilder(
                        "select a.fdimtype, a.fisincludesuborg, a.forgid, a.fstarttime, a.fendtime ");
                sql.append(" from t_perm_userrole a");
                sql.append(" where a.froleid = ? and a.fuserid = ? ");
                sql.append(" order by a.forgid asc ");
                Object[] params = new Object[]{roleId, leftEntryDataId};
                // In the user layout, every assignment of this user to the role is read, ordered
                // by forgid, which holds the dimension id of whatever type the row has.
                permUserRoleList = DB.query(DBRoute.basedata, sql.toString(), params, rs -> {
                    List<PermUserRole> result = new ArrayList<>(10);
                    while (rs.next()) {
                        PermUserRole permUserRole = new PermUserRole();
                        permUserRole.setFroleid(roleId);
                        permUserRole.setFdimtype(rs.getString("fdimtype"));
                        permUserRole.setFisincludesuborg(rs.getString("fisincludesuborg"));
                        permUserRole.setFuserid(leftEntryDataId);
                        permUserRole.setForgid(rs.getLong("forgid"));
                        permUserRole.setFstarttime(rs.getTimestamp("fstarttime"));
                        permUserRole.setFendtime(rs.getTimestamp("fendtime"));
                        result.add(permUserRole);
                    }
                    return result;
                });
            }
        }
        // The conversion runs when the database has rows or additions are pending; with no rows,
        // the null list makes it return at once.
        if ((permUserRoleList == null || permUserRoleList.isEmpty()) && batchAddDataSet.isEmpty()) {
            recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
        } else {
            addDimUserEdit(permUserRoleList, isLeftDim, curDimType, dimUserEdits, batchAddDataSet);
        }
    }

    /**
     * Converts database rows to DimUserEdit with NONE status; includeSub is true only for "1".
     * Each row also removes its matching pending key, so an assignment already saved is not
     * inserted again.
     */
    private void addDimUserEdit(List<PermUserRole> permUserRoleList, boolean isLeftDim, String curDimType,
                                List<DimUserEdit> dimUserEdits,  Set<String> batchAddDataSet){
        if (permUserRoleList == null) {
            return;
        }
        for (PermUserRole permUserRole : permUserRoleList) {
            DimUserEdit dimUserEdit = new DimUserEdit();
            // permUserRole的forgid存储的是维度id
            Long dimId = permUserRole.getForgid();
            dimUserEdit.setDimId(dimId);
            Long userId = permUserRole.getFuserid();
            dimUserEdit.setUserId(userId);
            dimUserEdit.setIncludeSub("1".equals(permUserRole.getFisincludesuborg()));
            dimUserEdit.setStartTime(permUserRole.getFstarttime());
            dimUserEdit.setEndTime(permUserRole.getFendtime());
            dimUserEdit.setDataStatus(DimUserEdit.DataStatus.NONE);
            dimUserEdit.setDimType(permUserRole.getFdimtype());
            dimUserEdits.add(dimUserEdit);
            if (isLeftDim) {
                // 查询出的缓存数据，若在修改暂存中，则从修改暂存中删除
                batchAddDataSet.remove("user$" + userId);
            } else {
                batchAddDataSet.remove(permUserRole.getFdimtype() + "$" + dimId);
            }
        }
    }

    /**
     * Reconciles cached rows with pending additions. Each row whose "user$id" or "type$id" key is
     * pending consumes that key. A row the user had deleted comes back as UPDATE with include-sub
     * off, no start time and the default end time. Rows in other states keep their status but
     * still consume the key, so no duplicate INSERT is made.
     */
    private void setUpdateDataStatus(boolean isLeftDim, List<DimUserEdit> dimUserEdits,
                                     Set<String> batchAddDataSet, Date defaultEndTime){
        if (batchAddDataSet.isEmpty()) {
            return;
        }
        // 缓存中不为空，判断当前id是否缓存中存在并在dimUserEdit不存在（此时为删除）
        // 若存在，且edituser状态为Delete设置edituser(行)为修改,并从修改缓存删除数据）
        for (DimUserEdit dimUserEdit : dimUserEdits) {
            DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
            // 查找当前edituser对应的id是否在修改暂存中
            String loadedData;
            if (isLeftDim) {
                Long userId = dimUserEdit.getUserId();
                loadedData =  "user" + "$" + userId;
            } else {
                String dimType = dimUserEdit.getDimType();
                Long dimId = dimUserEdit.getDimId();
                loadedData = dimType + "$" + dimId;
            }
            if (batchAddDataSet.remove(loadedData)) {
                if (DimUserEdit.DataStatus.DELETE.equals(dataStatus)) {
                    dimUserEdit.setDataStatus(DimUserEdit.DataStatus.UPDATE);
                    dimUserEdit.setIncludeSub(false);
                    dimUserEdit.setStartTime(null);
                    dimUserEdit.setEndTime(defaultEndTime);
                }
            }
        }
    }

    /**
     * Each remaining pending key becomes an INSERT row, split on "$". In the user layout,
     * "bos_org$100" gives type bos_org, dimension 100 and the left id as user. In the dimension
     * layout, "user$1001" gives user 1001, the left id as dimension and the current tab's type.
     * Start time is left unset.
     */
    private void setInsertDataStatus(boolean isLeftDim, String curDimType, List<DimUserEdit> dimUserEdits,
                                     Set<String> batchAddDataSet, Long leftEntryDataId, Date defaultEndTime) {
        for (String addData : batchAddDataSet) {
            DimUserEdit dimUserEdit = new DimUserEdit();
            String[] split = addData.split("\\$");
            if (isLeftDim) {
                dimUserEdit.setDimId(leftEntryDataId);
                dimUserEdit.setUserId(Long.valueOf(split[1]));
                dimUserEdit.setDimType(curDimType);
            } else {
                dimUserEdit.setDimId(Long.valueOf(split[1]));
                dimUserEdit.setUserId(leftEntryDataId);
                dimUserEdit.setDimType(split[0]);
            }
            dimUserEdit.setDataStatus(DimUserEdit.DataStatus.INSERT);
            dimUserEdit.setEndTime(defaultEndTime);
            dimUserEdits.add(dimUserEdit);
        }
    }

    /**
     * Renders the user rows of the right grid for the current tab type. It skips DELETE rows and
     * other types, keeps the first row per user id, and, when the setting is on, keeps only users
     * the admin charges. Time columns are added only when validity time is enabled, and the row
     * arrays must match the declared fields.
     */
    private void loadRightEntryDataLeftDim(String curDimType, List<DimUserEdit> dimUserEdits){
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        TableValueSetter vs = new TableValueSetter();
        Set<Long> tempSet = new HashSet<>(dimUserEdits.size());
        vs.addField(RIGHT_PROP);
        vs.addField(PROP_INCLUDESUBORG);
        if (enableValidateTime) {
            vs.addField(PROP_STARTTIME);
            vs.addField(PROP_ENDTIME);
        }
        // The charge list is fetched once, before the loop.
        List<Long> chargeList = this.getAdminChargeUser();
        boolean enableJustShowAdminCharged = PermCommonUtil.isEnableJustShowAdminCharged();
        for (DimUserEdit dimUserEdit : dimUserEdits) {
            DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
            String dimType = dimUserEdit.getDimType();
            // 删除状态，或维度类型与当前维度类型不同时直接跳过
            if (dataStatus.equals(DimUserEdit.DataStatus.DELETE) || !dimType.equals(curDimType)) {
                continue;
            }
            // 用户分配
            Long userId = dimUserEdit.getUserId();
            // 去除高亮行可能出现的重复数据
            if (!tempSet.add(userId)) {
                continue;
            }
            if (enableJustShowAdminCharged) {
                // 仅显示管理员管辖范围内的用户
                if (chargeList != null && !chargeList.contains(userId)) {
                    continue;
                }
            }

            Boolean includeSub = dimUserEdit.getIncludeSub();
            if (enableValidateTime) {
                Date startTime = dimUserEdit.getStartTime();
                Date endTime = dimUserEdit.getEndTime();
                vs.addRow(new Object[]{userId, includeSub, startTime, endTime});
            } else {
                vs.addRow(new Object[]{userId, includeSub});
            }
        }
        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(RIGHT_PROP_ENTRY, vs);
        getModel().endInit();
        getView().updateView(RIGHT_PROP_ENTRY);
    }
    /**
     * Renders the dimension rows of the right grid for the current tab type with the same skip and
     * dedupe rules, keyed by dimension id. Rows are kept only if the id is in the admin's charged
     * organisations or business units for this type; a null list keeps all of them.
     */
    private void loadRightEntryDataRightDim(String curDimType, List<DimUserEdit> dimUserEdits ){
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        Set<Long> tempSet = new HashSet<>(dimUserEdits.size());
        TableValueSetter vs = new TableValueSetter();
        vs.addField("right_dimtype");
        vs.addField("right_dimnum");
        vs.addField("right_dimname");
        vs.addField("dim_includesuborg");
        if (enableValidateTime) {
            vs.addField("dim_starttime");
            vs.addField("dim_endtime");
        }
        List<Long> chargeList = this.getAdminChargeOrgAndBizUnit(curDimType);

        for (DimUserEdit dimUserEdit : dimUserEdits) {
            DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
            String dimType = dimUserEdit.getDimType();
            // 删除状态，或维度类型与当前维度类型不同时直接跳过
            if (dataStatus.equals(DimUserEdit.DataStatus.DELETE) || !dimType.equals(curDimType)) {
                continue;
            }
            Long dimId = dimUserEdit.getDimId();
            // 去除出现的重复数据，可能会因为重新分配而出现相同数据
            if (!tempSet.add(dimId)) {
                continue;
            }
            if (chargeList != null && !chargeList.contains(dimId)) {
                continue;
            }
            List<Long> dimIdList = new ArrayList<>(1);
            dimIdList.add(dimId);
            // The dimension's name is looked up one id at a time, and ids with no Dim record
            // produce no row.
            Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(dimIdList, curDimType);
            // 获取名称及编码信息
            Dim dim = dimMap.get(dimId);
            if (dim == null) {
                continue;
            }
            Boolean includeSub = dimUserEdit.getIncludeSub();
            if (enableValidateTime) {
                Date startTime = dimUserEdit.getStartTime();
                Date endTime = dimUserEdit.getEndTime();
                vs.addRow(new Object[]{curDimType, dimId, dim.getDimName(), includeSub, startTime, endTime});
            } else {
                vs.addRow(new Object[]{curDimType, dimId, dim.getDimName(), includeSub});
            }
        }
        ((AbstractFormDataModel) getModel()).batchCreateNewEntryRow("right_dim_entry", vs);
        getModel().endInit();
        getView().updateView("right_dim_entry");
    }

    /**
     * For the add buttons, validateOrGetCurData returns the ids of the current data, or null to
     * block the action. The ids are turned into longs and passed with the page cache to build the
     * user picker, which reports back through CLOSECALLBACK_ADDUSER.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BARITEM_LEFT_PROP_ADD.equals(itemKey)
                || BARITEM_RIGHT_PROP_ADD.equals(itemKey)) {
            Set<String> curData = validateOrGetCurData();
            // 当前数据为空, 则不允许批量增删改维度
            if (curData == null) {
                return;
            }
            Set<Long> rowLongIdSet = new HashSet<>(curData.size());
            for (String rowId : curData) {
                // Long.parseLong throws if a cached id is not numeric.
                rowLongIdSet.add(Long.parseLong(rowId));
            }
            ListShowParameter lsp = PermFormCommonUtil.getUserF7ListShowParameter(this.getPageCache(), rowLongIdSet);
            lsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ADDUSER));
            this.getView().showForm(lsp);
        }
    }

    /**
     * For delete, add and all-include buttons, the superclass check runs first and a cancel there
     * stops here. A localized operation name is then chosen, and checkAdminChargeAndHint decides
     * whether to cancel. Items that get no name pass through unchanged.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("baritem_left_dim_delete".equals(itemKey) || BARITEM_RIGHT_PROP_ADD.equals(itemKey) ||
                "baritem_right_dim_delete".equals(itemKey) ||
                BARITEM_RIGHT_PROP_DELETE.equals(itemKey) ||
                itemKey.contains("all_include") || itemKey.contains("all_notinclude")) {
            super.beforeItemClick(evt);
            if (evt.isCancel()) {
                return;
            }
        }
        // isLeftDim: true （左表为维度）
        boolean isLeftDim = Boolean.parseBoolean(getView().getPageCache().get("pgcache_isleftdim"));
        String opName = null;
        // 删除用户
        if (BARITEM_RIGHT_PROP_DELETE.equals(itemKey) || "baritem_left_user_delete".equals(itemKey)) {
            opName = ResManager.loadKDString("删除", "RoleAssignUserMultiPlugin_1", "bos-permission-formplugin", new Object[0]);
        } else if ("baritem_right_dim_add".equals(itemKey) || "baritem_right_dim_delete".equals(itemKey)) {
            String curDimType = (String) this.getModel().getValue("dimtype");
            String ctrlTypeName = IsoDimHelper.getCtrlTypeName(curDimType);
            // Dimension add and delete names include the current tab's control-type name through
            // the %s placeholder.
            opName = "baritem_right_dim_add".equals(itemKey)
                    ? ResManager.loadKDString("添加%s", "RoleAssignUserMultiPlugin_2", "bos-permission-formplugin", new Object[]{ctrlTypeName})
                    : ResManager.loadKDString("删除%s", "RoleAssignUserMultiPlugin_3", "bos-permission-formplugin", new Object[]{ctrlTypeName});
        } else if (!isLeftDim) {
            // 右表为用户时的全分配/全不分配前操作
            if (itemKey.contains("all_include")) {
                opName = ResManager.loadKDString("设置全分配", "RoleAssignUserMultiPlugin_4",
                        "bos-permission-formplugin", new Object[]{propName});
            } else if (itemKey.contains("all_notinclude")) {
                opName = ResManager.loadKDString("设置全不分配", "RoleAssignUserMultiPlugin_5",
                        "bos-permission-formplugin", new Object[]{propName});
            }
        }
        if (opName == null) {
            return;
        }
        evt.setCancel(
                this.checkAdminChargeAndHint(opName, false));
    }

    /**
     * For either picker, the selected primary keys are kept as strings in selection order, the
     * page is marked changed, and the keys go to addPropsToView or addDimsToView by action id. A
     * return of any other type is ignored. The task close callback goes to taskCallBack.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (CLOSECALLBACK_ADDUSER.equals(actionId) || "closeCallBack_addDim".equals(actionId)) {
            if (!(returnData instanceof ListSelectedRowCollection)) {
                return;
            }
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            int size = lsrc.size();
            Set<String> selIdSet = new LinkedHashSet<>(size);
            for (ListSelectedRow listSelectedRow : lsrc) {
                Object pkValue = listSelectedRow.getPrimaryKeyValue();
                selIdSet.add(pkValue + "");
            }
            getPageCache().put("pgcache_dataChanged", "true");
            if (CLOSECALLBACK_ADDUSER.equals(actionId)) {
                addPropsToView(selIdSet);
            } else {
                addDimsToView(selIdSet);
            }
        } else if (Objects.equals(actionId, "taskcloseback")) {
            this.taskCallBack(closedCallBackEvent.getReturnData());
        }

    }

    @Override
    protected String getJobName() {
        // Uses the same resource key as getJobNameLocaleString, so the plain and multi-language
        // job names match.
        return ResManager.loadKDString("通用角色分配用户", "RoleAssignUserMultiPlugin_7", "bos-permission-formplugin", new Object[0]);
    }

    @Override
    protected LocaleString getJobNameLocaleString() {
        return ResManager.getLocaleString("通用角色分配用户", "RoleAssignUserMultiPlugin_7", "bos-permission-formplugin");
    }

    /**
     * Returns null when no role is set. Otherwise it adds the role's id, number and name to the
     * superclass parameters; the primary key is cast to String.
     */
    @Override
    protected Map<String, Object> getTaskParameters() {
        DynamicObject role = (DynamicObject) this.getModel().getValue("role");
        if (role == null) {
            return null;
        }
        Map<String, Object> params = super.getTaskParameters();
        String roleId = (String) role.getPkValue();
        String roleNumber = role.getString("number");
        String roleName = role.getString("name");
        params.put("roleId", roleId);
        params.put("roleNumber", roleNumber);
        params.put("roleName", roleName);
        return params;
    }

    @Override
    protected String getTaskClassName() {
        // The task class is given by its fully qualified name rather than by a class reference.
        return "kd.bos.permission.formplugin.task.RoleAssignUserMultiTask";
    }

    /**
     * Writes the save log with the job name as the operation. The description gets the role name,
     * role id and operation name for %1$s, %2$s and %3$s. It is passed both as a multi-language
     * template with a parameter array and as a string already formatted in the current language.
     */
    @Override
    protected void addSavePermLog() {
        String opName = this.getJobName();
        IDataModel dataModel = this.getModel();
        DynamicObject role = (DynamicObject) dataModel.getValue("role");
        String roleId = (String) role.getPkValue();
        String roleName = role.getString("name");
        String formNum = dataModel.getDataEntityType().getName();

        MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("通用角色分配用户",
                "RoleAssignUserMultiPlugin_7", "bos-permission-formplugin");

        MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("对通用角色：%1$s (id = %2$s) %3$s，操作成功。",
                "RoleAssignUserMultiPlugin_10", "bos-permission-formplugin");

        String[] opDescParam = new String[]{roleName, roleId, opName};

        String oldOpDescription = String.format(ResManager.loadKDString("对通用角色：%1$s (id = %2$s) %3$s，操作成功。",
                        "RoleAssignUserMultiPlugin_10", "bos-permission-formplugin", new Object[0]),
                roleName, roleId, opName);

        //添加角色分配用户日志
        PermCommonUtil.addLog(null, formNum, null, "1",
                "save", opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, "secm");
    }

}
