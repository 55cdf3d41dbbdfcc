/*
 * Assigns general-purpose roles to one user, per dimension such as organization, in a two-grid
 * form whose layout depends on the page-cache flag pgcache_isleftdim. When it is true, the left
 * grid lists dimension members of the current dimension tab and the right grid lists their roles;
 * when false, the left grid lists roles and the right grid lists dimension members, with the tabs
 * rebuilt for each role. Control enters through afterBindData or a user change, goes through init
 * to loadLeftEntryData or initDimTab, and row clicks and tab switches then call
 * loadRightEntryData. Right-hand rows merge database rows, edits cached per left row and pending
 * batch-added "type$id" entries, all held in the page cache. The add buttons open a role list
 * whose callback feeds addPropsToView, and saving runs as a background task with the user's id,
 * number and name, followed by an operation log.
 */
package kd.bos.permission.formplugin.plugin.user;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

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
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListFilterParameter;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * @description 用户分配通用角色插件
 */
@SdkInternal
public class UserAssignRoleMultiPlugin extends MultiDimAssignPermPlugin
        implements TabSelectListener, RowClickEventListener, ItemClickListener {

    /**
     * Action id that links the role list opened in itemClick to the branch in closedCallBack that
     * passes the chosen ids to addPropsToView.
     */
    public static final String CLOSECALLBACK_ADDROLE = "closeCallBack_addRole";

    /**
     * Hands the key "role" to the inherited initVariable first and only then attaches listeners,
     * so the inherited setup is in place before any event arrives.
     */
    @Override
    public void initialize() {
        this.initVariable("role");
        this.addListener();
    }

    /**
     * Adds a before-select hook to the user F7. The hook cancels opening when ifDataChanged
     * reports unsaved edits for callback id callbckid_user. It also replaces the picker's filter
     * parameter and custom params with a freshly built set every time, so filters the user typed
     * in an earlier pick do not carry over.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 用户f7每次选择前重置过滤条件
        BasedataEdit userF7 = (BasedataEdit) this.getControl("user");
        userF7.addBeforeF7SelectListener(evt -> {
            boolean dataChanaged = this.ifDataChanged("callbckid_user");
            if (dataChanaged) {
                evt.setCancel(true);
            }
            // The replacement runs even when the event was cancelled above; it only changes the
            // parameter object, not whether the picker opens.
            ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();

            // 重新初始化用户f7的过滤条件，主要是解决用户f7选择性过滤条件会被用户手工过滤污染的问题
            ListShowParameter lsp = PermFormCommonUtil.getUserF7ListShowParameter(this.getPageCache(), null);
            ListFilterParameter listFilterParameter = lsp.getListFilterParameter();
            listShowParameter.setListFilterParameter(listFilterParameter);

            // The custom params are copied over along with the filter because the freshly built
            // list parameter carries both, and only taking one would mix old and new settings.
            Map<String, Object> customParams = lsp.getCustomParams();
            listShowParameter.setCustomParams(customParams);
        });
    }

    /**
     * Only a non-empty paramUserId custom parameter fills the form; without it init is never
     * called from here and the grids stay empty.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String strUserId = (String) formShowParameter.getCustomParam("paramUserId");
        if (StringUtils.isEmpty(strUserId)) {
            return;
        }
        OperationStatus status = formShowParameter.getStatus();
        // In EDIT status the id is registered as being edited before any data loads, so other code
        // that checks editing users sees it while this form is open.
        if (OperationStatus.EDIT.equals(status)) {
            // 记录正在编辑的用户
            UserHelper.addEditingPermUserId(Lists.newArrayList(strUserId));
        }
        // Long.valueOf throws NumberFormatException for a non-numeric parameter, so the caller
        // must pass a plain numeric id. The three dependent fields are refreshed explicitly
        // afterwards.
        this.getModel().setValue("user", Long.valueOf(strUserId));
        this.getView().updateView("user");
        this.getView().updateView("number");
        this.getView().updateView("usertypes");

        this.init();
    }

    /**
     * Reacts to a user switching dimension tabs. A programmatic selection made while
     * loadLeftEntryData rebuilds tabs sets pgcache_skip, and the first event after that only
     * consumes and removes the flag. A tab equal to the model's dimtype is ignored; initDimTab
     * nulls dimtype so a rebuilt first tab never matches by accident. Otherwise the parent handles
     * the switch first, then either the left grid is reloaded for the new dimension or the right
     * grid is rebuilt for the one selected role.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String pgcacheSkip = this.getPageCache().get("pgcache_skip");
        // 如果是通过代码手动改变的tab Key，直接跳过
        if ("true".equals(pgcacheSkip)) {
            this.getPageCache().remove("pgcache_skip");
            return;
        }
        Tab tab = (Tab) this.getCurControl("dimtab");
        String curCtrlType = tab.getCurrentTab();
        // 过滤性能，tab未变化不执行
        String curDimType = (String) this.getModel().getValue("dimtype");
        if (curCtrlType.equals(curDimType)) {
            return;
        }
        // The parent runs before the reload below, and the reload reads dimtype from the model
        // when it fills the right grid.
        super.tabSelected(tabSelectEvent);

        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        if (isLeftDim) {// 左维度
            this.loadLeftEntryData();
        } else {
            // 右维度，清空右侧数据
            this.getModel().deleteEntryData("right_dim_entry");
            // 重新定位到上次定位行
            EntryGrid eg = (EntryGrid) this.getControl(this.LEFT_PROP_ENTRY);
            int[] selectRows = eg.getSelectRows();
            // With zero or several left rows selected, the right grid is left empty after the
            // clear above; only a single selection reloads it.
            if (selectRows.length == 1) {
                int row = selectRows[0];
                DynamicObject roleObj = (DynamicObject) this.getModel().getValue(this.LEFT_PROP, row);
                String roleId = roleObj.getString("id");
                this.loadRightEntryData(roleId);
                // Include-subordinate and all-include options only make sense for the organization
                // dimension, so they follow whether the tab key is bos_org.
                boolean isOrgDim = "bos_org".equals(curCtrlType);
                this.getView().setVisible(isOrgDim, PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE,
                        "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude");
            }
        }
    }

    /**
     * Rebuilds the left grid for the current layout and then drives the right side. With
     * dimensions on the left it lists the members assigned for the current tab and selects the
     * first. With roles on the left it lists the user's roles and clicks the first row, or, with
     * no roles, builds the default tabs directly. Both grids are cleared first so no stale right
     * rows outlive their left row.
     */
    private void loadLeftEntryData() {
        Tab tab = (Tab) this.getCurControl("dimtab");
        String curCtrlType = tab.getCurrentTab();

        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        IDataModel dataModel = this.getModel();
        // 左维度
        if (isLeftDim) {
            // 清空左边、右边数据
            dataModel.deleteEntryData("left_dim_entry");
            dataModel.deleteEntryData(this.RIGHT_PROP_ENTRY);

            // 已分配维度
            List<String> userAssignDims = this.getLeftEntryDataIds("role", curCtrlType);
            boolean singleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
            // For a single-instance organization dimension with nothing assigned, the default
            // admin-unit handling takes over and no rows are built here.
            if (singleOrg && CollectionUtils.isEmpty(userAssignDims)) {
                // 如果是单例组织，同时事务中没有下维度数据，需要走后续默认填入管理员单元逻辑
                this.handleIfIsSingleOrg(dataModel, curCtrlType);
                return;
            }
            // Ids are converted to Long, so each id from getLeftEntryDataIds must be numeric or
            // the stream throws.
            List<Long> dimList = userAssignDims.stream().map(Long::valueOf).collect(Collectors.toList());
            // 规则组织特殊处理，只能放开当前维度管理员有权限的组织
            this.removeUnChargeOrg(curCtrlType, dimList);

            Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMapByDs(dimList, curCtrlType);

            // Rows are created in one batch between beginInit and endInit, and the grid is
            // refreshed once afterwards instead of once per row.
            dataModel.beginInit();
            // 设置值
            TableValueSetter vs = new TableValueSetter();
            vs.addField("left_dimtype", new Object[0]);
            vs.addField("left_dimnum", new Object[0]);
            vs.addField("left_dimname", new Object[0]);
            // A HashSet drops duplicate ids, so [5, 5, 7] yields two rows. Row order then follows
            // hash-set iteration, not the order of the assigned list.
            Set<Long> dimSet = new HashSet<Long>(dimList);
            for (Long dimId : dimSet) {
                DynamicObject dimObj = dimMap.get(dimId);
                // Ids with no entry in the lookup map are left out instead of producing a row with
                // an empty name.
                if (null == dimObj) {
                    continue;
                }
                vs.addRow(new Object[] {curCtrlType, dimId, dimObj.getString("name")});
            }

            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("left_dim_entry", vs);
            dataModel.endInit();
            this.getView().updateView("left_dim_entry");
            // 默认选中第一行，并触发事件
            this.selFirstRowInLeftEg();

        } else {// 右维度
            // 清空左边、右边数据
            dataModel.deleteEntryData(this.LEFT_PROP_ENTRY);
            dataModel.deleteEntryData("right_dim_entry");

            // 查找当前用户已分配角色
            List<String> userAssignRoles = this.getLeftEntryDataIds("role", null);
            dataModel.beginInit();
            // 设置值
            TableValueSetter vs = new TableValueSetter();
            vs.addField(LEFT_PROP, new Object[0]);
            // Duplicate role ids are removed the same way, one row per distinct role, in hash-set
            // order.
            Set<String> userAssignRolesSet = new HashSet<String>(userAssignRoles);
            for (String roleId : userAssignRolesSet) {
                vs.addRow(new Object[] {roleId});
            }
            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(this.LEFT_PROP_ENTRY, vs);
            dataModel.endInit();
            this.getView().updateView(this.LEFT_PROP_ENTRY);
            // 默认选中第一行，并触发事件

            EntryGrid leftEg = (EntryGrid) this.getCurControl("left_entrygrid");
            // The row count is read through the entry key stored in getCurControl so it refers to
            // the grid currently acting as the left one.
            int entryCount = this.getModel().getEntryRowCount((String) this.getCurControl("left_entrygridkey"));
            if (entryCount > 0) {
                // Selecting row 0 and firing the row click makes entryRowClick rebuild the
                // dimension tabs for that role.
                leftEg.selectRows(0);
                leftEg.entryRowClick(0);
            } else {
                // 没有已分配角色时需要初始化右侧tab页
                DynamicObject user = (DynamicObject) this.getModel().getValue("user");
                if (user == null) {
                    return;
                }
                Long userId = user.getLong("id");
                // XXX 初始化非常重要，因为前端没有默认选中第一个页签，而后续业务代码都通过判断当前页签是否是某页签来执行逻辑的，
                // 所以这里需要保证前端页签和初始化后的第一个页签一致
                this.getPageCache().put("pgcache_skip", "true");
                this.initDimTab(userId, null);
            }
        }
    }

    /**
     * Runs the parent init and then, when a user is set, builds the tabs for all of the user's
     * dimensions in the dimension-left layout or loads the role rows in the role-left layout.
     * Without a user, only the parent init runs.
     */
    @Override
    protected void init() {
        super.init();
        DynamicObject user = (DynamicObject) this.getModel().getValue("user");
        if (user == null) {
            return;
        }
        Long userId = user.getLong("id");

        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        if (isLeftDim) {
            this.initDimTab(userId, null);
        } else {
            this.loadLeftEntryData();
        }
    }

    /**
     * 根据用户id和角色id动态加载维度页签
     */
    private void initDimTab(Long userId, String roleId) {
        Tab tab = (Tab) this.getCurControl("dimtab");
        // 由于有可能这次和上次点击的tab一样，都是第一个tab，所以如果这次和上次一样，那么不会触发tab切换事件，因此这里得重置一下
        this.getModel().setValue("dimtype", null);
        // 1.每次tab点击时， 此Tab组件所有的子节点，即页签的Key都需要被删除掉, 为避免同名的页签找不到最新的，必须调用这个方法。
        this.delAllDimTabKeys();

        // 2.查询当前用户所有存在的维度类型(需要排除不是树形结构维度类型的，如日期、金额等)
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        String roleHasDimTabKeys = this.getPageCache().get(PGCACHE_PROPHASDIMTABKEYS + "_" + roleId);
        List<String> dimTypes;
        // The database is queried in the dimension-left layout, or when no list has been cached
        // yet for this role; otherwise the cached list is reused so pending edits keep their tabs.
        if ((isLeftDim || StringUtils.isEmpty(roleHasDimTabKeys))) {
            // 左边页签
            String sql =
                    "select distinct ur.fdimtype from t_perm_userrole ur " + "join t_perm_ctrltype ct on (ur.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') where ur.fuserid = ?";
            Object[] params = new Object[] {userId};
            if (roleId != null) {
                sql += " and ur.froleid = ?";
                params = new Object[] {userId, roleId};
            }
            dimTypes = DB.query(DBRoute.permission, sql, params, resultSet -> {
                List<String> result = new ArrayList<>(10);
                while (resultSet.next()) {
                    result.add(resultSet.getString("fdimtype"));
                }
                return result;
            });
            // 维度类型为空时，取角色的维度类型，没有则添加组织维度
            if (dimTypes.isEmpty() && roleId != null) {
                Set<String> roleIdSet = new HashSet<String>(1);
                roleIdSet.add(roleId);
                Map<String, Set<String>> roleDimTypeSetMap = PermRoleHelper.getRoleDimTypeSetMap(roleIdSet, false, true);
                Set<String> dimTypeSet = roleDimTypeSetMap.get(roleId);
                if (dimTypeSet != null && !dimTypeSet.isEmpty()) {
                    // bos_objecttype is removed from the set the helper returned before it is
                    // added to the tab list.
                    dimTypeSet.remove("bos_objecttype");
                    dimTypes.addAll(dimTypeSet);
                } else {
                    dimTypes.add("bos_org");
                }
            }
        } else {
            dimTypes = SerializationUtils.fromJsonString(roleHasDimTabKeys, List.class);
        }

        // 在批量添加数据之后添加页签的维度类型
        if (!isLeftDim) {
            // 兼容新增数据页签
            String jsonMap = this.getPageCache().get("pgcache_batchAddDataMap");
            // Batch-added entries are stored as a JSON map of key to a list of "type$id" strings.
            if (!StringUtils.isEmpty(jsonMap)) {
                @SuppressWarnings("unchecked")
                Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
                assert roleId != null;
                for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
                    String key = entry.getKey();
                    List<String> roleBatchAddData = entry.getValue();
                    // A map key is matched when it contains both "role" and the role id as
                    // substrings, and a null value list is skipped.
                    if (key.contains("role") && key.contains(roleId) && roleBatchAddData != null) {
                        for (String batchAddData : roleBatchAddData) {
                            // The text before the first "$" is the dimension type, so an entry
                            // "bos_org$100" adds the bos_org tab if it is not present.
                            String batchAddDimType = batchAddData.split("\\$")[0];
                            if (!dimTypes.contains(batchAddDimType)) {
                                dimTypes.add(batchAddDimType);
                            }
                        }
                    }
                }
            }
            // 记录当前角色的维度类型，方便后续restore重置页面使用
            this.getPageCache().put(PGCACHE_PROPHASDIMTABKEYS + "_" + roleId,
                    SerializationUtils.toJsonString(dimTypes));
            // 添加清理key
            recordKeysWillBeDeleted(PGCACHE_PROPHASDIMTABKEYS + "_" + roleId);
        }

        // 3.生成所有的tabKey，用tabPageAp对象存储
        List<String> allTabKeys = new ArrayList<>(10);
        List<Map<String, Object>> items = new ArrayList<>(10);
        // An empty type list still yields one organization tab with a localized caption, so the
        // tab control is never left without pages.
        if (dimTypes.isEmpty()) {
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("bos_org");
            tabPageAp.setName(new LocaleString(ResManager.loadKDString("组织", "UserAssignRoleMultiPlugin_0",
                    "bos-permission-formplugin", new Object[] {})));
            items.add(tabPageAp.createControl());
            allTabKeys.add("bos_org");
        } else {
            // Tab captions come from perm_ctrltype names, and tab order follows the rows this
            // query returns, not the order of the type list. Types with no matching row get no
            // tab.
            DynamicObjectCollection dimObjCol = QueryServiceHelper.query("perm_ctrltype", "bizobjectid,name",
                    new QFilter[] {new QFilter("bizobjectid", "in", dimTypes)});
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

        // 4.将所有的编码添加到表格，由于每次控制都是先删除所有然后再按需添加的，所以这里也不存在先要判断是否添加过的说法，直接添加即可
        tab.addControls(items);

        // 5.将所有的编码存到缓存
        this.getPageCache().put("pgcache_dimtabkeys", JSON.toJSONString(allTabKeys));

        int size = allTabKeys.size();
        // Selecting and activating the first key keeps the front end and the model on the same
        // page, which later code relies on when it checks the current tab.
        if (size > 0) {
            // tab控件默认选中第一个
            String firstTabKey = allTabKeys.get(0);
            tab.selectTab(firstTabKey);
            tab.activeTab(firstTabKey);
        }
    }

    /**
     * Handles a change of the user field. For a new user the page id's third "|" segment is
     * swapped for the new id: "a|b|100|c" with user 200 becomes "a|b|200|c". If a view with that
     * id is already open it is activated and this one is closed; otherwise this form is reused,
     * the edit lock moves from the old user to the new one, and init reloads everything. Clearing
     * the field puts the previous user back.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // 选择用户编码
        if ("user".equals(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            if (newValue != null) {
                Long newUserId = ((DynamicObject) newValue).getLong("id");

                FormShowParameter fsp = this.getView().getFormShowParameter();
                String pageId = this.getView().getPageId();
                // The page id must contain at least three "|"-separated segments, since the old
                // user id is read from the third.
                String[] pageIdSplit = pageId.split("\\|");

                String oldUserId = pageIdSplit[2];

                pageIdSplit[2] = String.valueOf(newUserId);
                String newPageId = String.join("|", pageIdSplit);

                // 是否存在和当前用户对应的插件，如果存在，则直接激活
                IFormView newFv = this.getView().getViewNoPlugin(newPageId);
                if (newFv != null) {
                    // The data-changed flag is removed before closing, so leaving this view for
                    // the other one is not treated as discarding unsaved edits.
                    this.getPageCache().remove("pgcache_dataChanged");
                    this.getView().close();
                    newFv.activate();
                    this.getView().sendFormAction(newFv);
                } else {
                    fsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
                    fsp.setPageId(newPageId);
                    StringBuilder sbErrorInfo = new StringBuilder();
                    // The old user's lock is released only when this form was editing, since in
                    // VIEW status it held none.
                    if (fsp.getStatus().equals(OperationStatus.EDIT)) {
                        // 释放原来用户的锁
                        MutexHelper.release("bos_usergroup_user", "assignrole", oldUserId);
                    }
                    // 加锁新的用户
                    if (MutexHelper.require("bos_usergroup_user", newUserId, "assignrole",
                            true, sbErrorInfo)) {
                        this.getView().setStatus(OperationStatus.EDIT);
                    } else {
                        this.getView().setStatus(OperationStatus.VIEW);
                        this.getView().showMessage(sbErrorInfo.toString());
                    }
                    // Clearing the flag before init means the freshly loaded user starts with no
                    // pending changes.
                    this.getPageCache().remove("pgcache_dataChanged");
                    this.init();
                }
            } else if (oldValue != null) {
                // 当用户选择空的时候，还原原来的数据
                this.getModel().setValue("user", oldValue);
            }
        }
    }

    /**
     * Reacts to row clicks on the left grid and ignores any grid whose key contains "right". The
     * right grid is cleared on every click, then the branch depends on how many rows are selected.
     * One row reloads the right side, through initDimTab for a role or loadRightEntryData for a
     * dimension member. Several rows hide the per-row options, and in the role-left layout reduce
     * the tabs to a single organization page for batch assignment.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (!(source instanceof EntryGrid)) {
            return;
        }
        EntryGrid eg = (EntryGrid) source;
        String key = eg.getKey();
        // 点击右侧表格时跳过
        if (key.contains("right")) {
            return;
        }

        // 每次点击都清空右边entryrow
        this.getModel().deleteEntryData((String) this.getCurControl("right_entrygridkey"));

        int[] rows = eg.getSelectRows();
        int length = rows.length;

        // 有效时间按钮和删除按钮显示
        if (PermCommonUtil.isEnableValidateTime()) {
            this.getView().setVisible(true, PROP_STARTTIME, "dim_starttime", PROP_ENDTIME, "dim_endtime");
        }
        this.getView().setVisible(true, "baritem_right_dim_delete", BARITEM_RIGHT_PROP_DELETE);

        Tab tab = (Tab) this.getCurControl("dimtab");
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        // With nothing selected, only the all-include and all-not-include options are hidden.
        if (0 == length) {
            this.getView().setVisible(false, PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE,
                    "dim_all_notinclude");
        } else if (1 == length) {
            int row = rows[0];
            DynamicObject selLeftObj = (DynamicObject) this.getModel()
                    .getValue((String) this.getCurControl("left_entrydatakey"), row);
            if (selLeftObj == null) {
                return;
            }
            // In the role-left layout the dimension tabs are rebuilt for the clicked role.
            if (!isLeftDim) {
                DynamicObject user = (DynamicObject) this.getModel().getValue("user");
                if (user == null) {
                    return;
                }
                Long userId = user.getLong("id");
                this.initDimTab(userId, selLeftObj.getString("id"));
            } else {
                // 查询右边表格需要数据
                loadRightEntryData(selLeftObj.getLong("id") + "");

                String curCtrlType = tab.getCurrentTab();
                boolean isOrgDim = "bos_org".equals(curCtrlType);
                // 查询选中维度默认的包含下级组织、包含所有
                this.getView().setVisible(isOrgDim, PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE,
                        "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude");
            }
        } else if (length > 1) {
            if (!isLeftDim) {
                // 批量分配数据，设置右边数据
                // 多选时回到组织页签
                this.getModel().setValue("dimtype", null);
                this.delAllDimTabKeys();
                List<Map<String, Object>> items = new ArrayList<>(10);
                TabPageAp tabPageAp = new TabPageAp();
                tabPageAp.setKey("bos_org");
                tabPageAp.setName(new LocaleString(ResManager.loadKDString("组织", "UserAssignRoleMultiPlugin_0",
                        "bos-permission-formplugin", new Object[] {})));
                items.add(tabPageAp.createControl());
                List<String> allTabKeys = new ArrayList<>(1);
                allTabKeys.add("bos_org");
                this.getPageCache().put("pgcache_dimtabkeys", JSON.toJSONString(allTabKeys));
                tab.addControls(items);
                tab.selectTab("bos_org");
                tab.activeTab("bos_org");
            }
            // 如果是多个角色，那么需要将所有按钮全部隐藏
            this.getView().setVisible(false, PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE,
                    "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude", "baritem_right_dim_delete",
                    BARITEM_RIGHT_PROP_DELETE, PROP_STARTTIME, "dim_starttime", PROP_ENDTIME, "dim_endtime");
        }
        // The single-instance check always uses bos_org, whatever tab is current, and hides the
        // organization options after all the cases above.
        boolean isSingleOrg = PermFormCommonUtil.isSingleOrg("bos_org");
        if (isSingleOrg) {
            this.getView().setVisible(false, PROP_INCLUDESUBORG, PROP_ALL_INCLUDE, PROP_ALL_NOTINCLUDE);
        }
    }

    /**
     * Builds the right grid for one left row by merging three sources into a list of DimUserEdit.
     * These are pending batch-added entries, edits already cached for this left id, and, when none
     * are cached, the database rows. Entries are keyed "role$<roleId>" when roles are on the right
     * and "<dimType>$<dimId>" otherwise. The merged list is cached again for the left id before
     * any rows are drawn.
     */
    private void loadRightEntryData(String leftEntryDataId) {
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        String curDimType = (String) this.getModel().getValue("dimtype");
        DynamicObject user = (DynamicObject) this.getModel().getValue("user");
        if (user == null) {
            return;
        }
        Long userId = user.getLong("id");
        // This parsed end time is given to inserted rows and to deleted rows brought back by a
        // batch add.
        Date defalueEndTime = DateUtil.toDate("2999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss");
        // 找出左边选中项对应的批量添加数据
        Set<String> batchAddDataSet = getAndRemoveBatchAddDataByLeftEntryId(Collections.singletonList(leftEntryDataId),
                true);
        // 找出左边选中项对应的已加载且被修改过的数据
        List<DimUserEdit> dimUserEdits = getLoadedAndModifiedDataByLeftId(leftEntryDataId);
        // 如果左边选中项已加载的数据中没有需要加载的数据，那么就需要重新查库获取数据

        // 是否需要查找数据库
        boolean needToSearchDb = true;
        // 如果不存在已加载记录，说明需要查数据库
        if (dimUserEdits.isEmpty()) {
            // Left ids whose records were deleted as a whole before ever being loaded are kept
            // here, so the database is not read for them and their old rows do not reappear.
            String delDimIds = this.getPageCache().get("pgcache_notLoadedButDel_LeftIds");
            // 先判断左边数据是否在删除整体记录中，如果在就加载空数据，不在继续执行后续逻辑
            if (StringUtils.isNotEmpty(delDimIds)) {
                List<String> delLeftIdsList = (List<String>) SerializationUtils.fromJsonString(delDimIds, List.class);
                // The key format depends on the layout, for example "bos_org$100" for a dimension
                // member or "role$55" for a role.
                String key = isLeftDim ? curDimType + "$" + leftEntryDataId : "role$" + leftEntryDataId;

                if (delLeftIdsList.contains(key)) {
                    // 明确告知后续不需要加载数据库
                    needToSearchDb = false;
                    // 这里重新记录一下当前左边加载的数据
                    recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
                }
            }
            List<PermUserRole> permUserRoleList = null;
            if (needToSearchDb) {
                if (isLeftDim) {
                    List<Long> dimIdList = new ArrayList<>(1);
                    dimIdList.add(Long.valueOf(leftEntryDataId));
                    // In the dimension-left layout the rows come from the helper for this user,
                    // this one dimension id and the current dimension type.
                    permUserRoleList = OrgUserHelper.getByUserAndDim(userId, dimIdList, curDimType);
                } else {
                    StringBuilder sql =
                            new StringBuilder("select a.fdimtype, a.fisincludesuborg, a.forgid, a.fstarttime, a.fendtime ");
                    sql.append(" from t_perm_userrole a");
                    sql.append(" inner join t_perm_role b on a.froleid = b.fid ");
                    sql.append(" where a.fuserid = ? and a.froleid = ? ");
                    Object[] params = new Object[] {userId, leftEntryDataId};
                    // In the role-left layout each row of this role is turned into a PermUserRole
                    // carrying the role id, user id, type, organization id, include-subordinate
                    // flag and validity times.
                    permUserRoleList = DB.query(DBRoute.basedata, sql.toString(), params, rs -> {
                        List<PermUserRole> result = new ArrayList<>(10);
                        while (rs.next()) {
                            PermUserRole permUserRole = new PermUserRole();
                            permUserRole.setFroleid(leftEntryDataId);
                            permUserRole.setFdimtype(rs.getString("fdimtype"));
                            permUserRole.setFisincludesuborg(rs.getString("fisincludesuborg"));
                            permUserRole.setFuserid(userId);
                            permUserRole.setForgid(rs.getLong("forgid"));
                            permUserRole.setFstarttime(rs.getTimestamp("fstarttime"));
                            permUserRole.setFendtime(rs.getTimestamp("fendtime"));
                            result.add(permUserRole);
                        }
                        return result;
                    });
                }
            }
            // 查完数据库之后，如果为空，代表这个角色和用户没有绑定维度数据，直接return，因为上面左边数据roleId和roleNum已经填充了，右边表格不用填
            if ((permUserRoleList == null || permUserRoleList.isEmpty()) && batchAddDataSet.isEmpty()) { // 如果不需要查询数据库，那permUserRoleList为空
                // 这里重新记录一下当前左边加载的数据
                recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
                return;
            }
            if (permUserRoleList != null) {
                // 被dimType和roleId锁定，所以查询出来的可能的值只有dimId、includeSub、dataStatus
                for (PermUserRole permUserRole : permUserRoleList) {
                    DimUserEdit dimUserEdit = new DimUserEdit();
                    Long dimId = permUserRole.getForgid();
                    dimUserEdit.setDimId(dimId);
                    String roleId = permUserRole.getFroleid();
                    dimUserEdit.setRoleId(roleId);
                    // The stored include-subordinate flag is the text "1" for true; any other
                    // value, including null, becomes false.
                    dimUserEdit.setIncludeSub("1".equals(permUserRole.getFisincludesuborg()));
                    dimUserEdit.setStartTime(permUserRole.getFstarttime());
                    dimUserEdit.setEndTime(permUserRole.getFendtime());
                    // Database rows start with status NONE, meaning unchanged, so saving writes
                    // only rows whose status was changed later.
                    dimUserEdit.setDataStatus(DimUserEdit.DataStatus.NONE);
                    dimUserEdit.setDimType(permUserRole.getFdimtype());
                    dimUserEdits.add(dimUserEdit);
                    // A pending batch entry for an assignment that already exists is dropped, so
                    // it is not inserted a second time: a row for bos_org 100 removes
                    // "bos_org$100".
                    if (isLeftDim) {
                        batchAddDataSet.remove("role$" + roleId);
                    } else {
                        batchAddDataSet.remove(permUserRole.getFdimtype() + "$" + dimId);
                    }
                }
            }
        } else if (!batchAddDataSet.isEmpty()) {// 如果不为空，代表上面从缓存中找到了数据并加入dimUserEdits中，且batchAddDataSet还有数据需要填入
            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                String loadedData;
                if (isLeftDim) {
                    String roleId = dimUserEdit.getRoleId();
                    loadedData = "role$" + roleId;
                } else {
                    String dimType = dimUserEdit.getDimType();
                    Long dimId = dimUserEdit.getDimId();
                    loadedData = dimType + "$" + dimId;
                }
                // 加载过的数据不用再填入了，已删除的改为更新并重置有效时间范围
                if (batchAddDataSet.remove(loadedData) && DimUserEdit.DataStatus.DELETE.equals(dataStatus)) {
                    // 更新DataStatus，更新包含下级、更新有效时间范围
                    dimUserEdit.setDataStatus(DimUserEdit.DataStatus.UPDATE);
                    dimUserEdit.setIncludeSub(false);
                    dimUserEdit.setStartTime(null);
                    dimUserEdit.setEndTime(defalueEndTime);
                }
            }
        }
        // 遍历批量填入数据
        for (String addData : batchAddDataSet) {
            DimUserEdit dimUserEdit = new DimUserEdit();
            // An entry such as "bos_org$100" splits into type "bos_org" and id "100"; only the id
            // part is used when roles are on the right.
            String[] split = addData.split("\\$");
            if (isLeftDim) {
                // 左边为维度，右边为批量增加的角色
                // 维度数据
                dimUserEdit.setDimId(Long.valueOf(leftEntryDataId));
                dimUserEdit.setRoleId(split[1]);
                dimUserEdit.setDimType(curDimType);
            } else {
                // 左边为角色，右边为批量增加的维度数据
                dimUserEdit.setDimId(Long.valueOf(split[1]));
                dimUserEdit.setRoleId(leftEntryDataId);
                dimUserEdit.setDimType(split[0]);
            }
            // Remaining batch entries become new rows with status INSERT and the default end time.
            dimUserEdit.setDataStatus(DimUserEdit.DataStatus.INSERT);
            dimUserEdit.setEndTime(defalueEndTime);
            dimUserEdits.add(dimUserEdit);
        }
        // 每查询完数据库，都代表着用户主动选择了这个角色/树控件,告知缓存可以手动置空了
        this.recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
        // 如果dimUserEdits为空，那么下面的填值就没必要做了，直接return即可
        if (dimUserEdits.isEmpty()) {
            return;
        }
        // 开始填充数据
        this.getModel().beginInit();
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        TableValueSetter vs = new TableValueSetter();
        // One set serves both layouts: it holds role ids in the first and dimension ids in the
        // second, so each value fills at most one row.
        Set<Object> tempSet = new HashSet<>(dimUserEdits.size());
        if (isLeftDim) {
            vs.addField(this.RIGHT_PROP, new Object[0]);
            vs.addField(this.PROP_INCLUDESUBORG, new Object[0]);
            if (enableValidateTime) {
                vs.addField(this.PROP_STARTTIME, new Object[0]);
                vs.addField(this.PROP_ENDTIME, new Object[0]);
            }
            // 填充表体数据
            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                String dimType = dimUserEdit.getDimType();
                // Rows marked DELETE and rows of another dimension type stay in the cache but are
                // not shown.
                if (!dataStatus.equals(DimUserEdit.DataStatus.DELETE) && dimType.equals(curDimType)) {
                    String roleId = dimUserEdit.getRoleId();
                    if (!tempSet.add(roleId)) {
                        continue;
                    }
                    Boolean includeSub = dimUserEdit.getIncludeSub();
                    if (enableValidateTime) {
                        Date startTime = dimUserEdit.getStartTime();
                        Date endTime = dimUserEdit.getEndTime();
                        // The value order must match the order in which the fields were added,
                        // with the time columns only when validity time is enabled.
                        vs.addRow(new Object[] {roleId, includeSub, startTime, endTime});
                    } else {
                        vs.addRow(new Object[] {roleId, includeSub});
                    }
                }
            }
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(this.RIGHT_PROP_ENTRY, vs);
            this.getModel().endInit();
            this.getView().updateView(this.RIGHT_PROP_ENTRY);
        } else {
            vs.addField("right_dimtype", new Object[0]);
            vs.addField("right_dimnum", new Object[0]);
            vs.addField("right_dimname", new Object[0]);
            vs.addField("dim_includesuborg", new Object[0]);
            if (enableValidateTime) {
                vs.addField("dim_starttime", new Object[0]);
                vs.addField("dim_endtime", new Object[0]);
            }
            // A null list means no restriction; otherwise only organizations the current
            // administrator may manage are shown.
            List<Long> hasPermOrgs = getAdminChargeOrgAndBizUnit(curDimType);
            // 填充表体数据
            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                String dimType = dimUserEdit.getDimType();
                if (!dataStatus.equals(DimUserEdit.DataStatus.DELETE) && dimType.equals(curDimType)) {
                    Long dimId = dimUserEdit.getDimId();
                    if (tempSet.add(dimId)
                            && (hasPermOrgs == null || (hasPermOrgs != null && hasPermOrgs.contains(dimId)))) {
                        // 规则组织只能放开当前维度管理员有权限的
                        List<Long> dimIdList = new ArrayList<>(1);
                        dimIdList.add(dimId);
                        // The display name is looked up one id at a time, and an id the lookup
                        // does not return is skipped.
                        Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(dimIdList, curDimType);
                        Dim dim = dimMap.get(dimId);
                        if (dim == null) {
                            continue;
                        }
                        Boolean includeSub = dimUserEdit.getIncludeSub();
                        if (enableValidateTime) {
                            Date startTime = dimUserEdit.getStartTime();
                            Date endTime = dimUserEdit.getEndTime();
                            vs.addRow(new Object[] {curDimType, dimId, dim.getDimName(), includeSub, startTime,
                                    endTime});
                        } else {
                            vs.addRow(new Object[] {curDimType, dimId, dim.getDimName(), includeSub});
                        }
                    }
                }
            }

            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("right_dim_entry", vs);
            this.getModel().endInit();
            this.getView().updateView("right_dim_entry");
        }
    }

    /**
     * Both the left and the right add button open the same multi-select perm_role list.
     * validateOrGetCurData returns null after it has already shown a warning, and then nothing
     * opens. The list excludes roles already present and disabled roles. It is further limited by
     * a serialized filter cached as CustomQFilter_RoleIds, or, when that is absent, by the id list
     * cached as CustomFilter_RoleIds.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (this.BARITEM_LEFT_PROP_ADD.equals(itemKey) || BARITEM_RIGHT_PROP_ADD.equals(itemKey)) {
            Set<String> curData = this.validateOrGetCurData();
            // 当curData为null时表示已经弹出了警告框
            if (curData != null) {
                ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_role", true, 0);
                lsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ADDROLE));
                List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
                // curData holds the roles already present, so a role cannot be picked twice.
                QFilter qFilter = new QFilter("id", "not in", curData).and("enable", "=", Boolean.TRUE);
                qFilters.add(qFilter);

                // 加自定义过滤保证角色管理员只能看到自己管理员可管理的角色
                String roleQFilterCache = this.getPageCache().get("CustomQFilter_RoleIds");
                if (StringUtils.isNotEmpty(roleQFilterCache)) {
                    QFilter roleQFilter = QFilter.fromSerializedString(roleQFilterCache);
                    qFilters.add(roleQFilter);
                } else {
                    String customRoleIds = this.getPageCache().get("CustomFilter_RoleIds");
                    if (StringUtils.isNotEmpty(customRoleIds)) {
                        List<String> strRoleIdList =
                                (List<String>) SerializationUtils.fromJsonString(customRoleIds, List.class);
                        if (!CollectionUtils.isEmpty(strRoleIdList)) {
                            qFilters.add(new QFilter("id", "in", strRoleIdList));
                        }
                    }
                }
                this.getView().showForm(lsp);
            }
        }
    }

    /**
     * Handles the role and dimension pickers and the background task's callback. Only a
     * ListSelectedRowCollection return is used, so a picker closed without a selection changes
     * nothing. Primary keys are turned into strings in selection order, and the LinkedHashSet
     * drops duplicates while keeping that order.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (CLOSECALLBACK_ADDROLE.equals(actionId) || "closeCallBack_addDim".equals(actionId)) {
            if (!(returnData instanceof ListSelectedRowCollection)) {
                return;
            }
            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            int size = lsrc.size();
            Set<String> selIdSet = new LinkedHashSet<String>(size);

            for (ListSelectedRow listSelectedRow : lsrc) {
                Object pkValue = listSelectedRow.getPrimaryKeyValue();
                selIdSet.add(pkValue + "");
            }
            // The form is marked as changed before the rows are added, which other checks read
            // when deciding whether unsaved edits exist.
            this.getPageCache().put("pgcache_dataChanged", "true");
            if (CLOSECALLBACK_ADDROLE.equals(actionId)) {
                this.addPropsToView(selIdSet);
            } else {
                this.addDimsToView(selIdSet);
            }
        } else if (Objects.equals(actionId, "taskcloseback")) {
            // The task's return data is handed to the inherited taskCallBack.
            this.taskCallBack(closedCallBackEvent.getReturnData());
        }
    }

    /**
     * Runs the parent checks first, then, for a set user with a non-zero id, passes the id and a
     * localized disabled-user message to checkUserEnable. The result here does not depend on that
     * call: only the parent's result can make this return false.
     */
    @Override
    protected boolean validateBeforeSave() {
        // 父级校验不通过时直接返回
        if (!super.validateBeforeSave()) {
            return false;
        }
        DynamicObject user = (DynamicObject) this.getModel().getValue("user");
        if (null != user && !Objects.equals(Long.valueOf(0), Long.valueOf(user.getLong("id")))) {
            PermCommonUtil.checkUserEnable(user.getLong("id"), ResManager.loadKDString("该用户使用状态已被禁用，保存失败。", "UserGroupTreeListPlugin_47",
                    "bos-permission-formplugin", new Object[0]));
        }
        return true;
    }

    /**
     * Same resource key as getJobNameLocaleString, so the plain and multi-language job names stay
     * consistent.
     */
    @Override
    protected String getJobName() {
        return ResManager.loadKDString("用户分配通用角色", "UserAssignRoleMultiPlugin_2", "bos-permission-formplugin",
                new Object[] {});
    }

    @Override
    protected LocaleString getJobNameLocaleString() {
        return ResManager.getLocaleString("用户分配通用角色", "UserAssignRoleMultiPlugin_2", "bos-permission-formplugin");
    }

    /**
     * Returns null when no user is selected, before the parent's parameters are even requested.
     * Otherwise it adds the user's primary key as text plus number and name to the parent's map;
     * these key names are what the task reads.
     */
    @Override
    protected Map<String, Object> getTaskParameters() {
        DynamicObject user = (DynamicObject) this.getModel().getValue("user");
        if (user == null) {
            return null;
        }
        Map<String, Object> params = super.getTaskParameters();
        String userId = user.getPkValue() + "";
        String userNumber = user.getString("number");
        String userName = user.getString("name");
        // 注意key不要随意修改，任务获取值需要用到
        params.put("userId", userId);
        params.put("userNumber", userNumber);
        params.put("userName", userName);
        return params;
    }

    /**
     * The task is named by its fully qualified class name as a plain string, so renaming or moving
     * that class requires changing this text.
     */
    @Override
    protected String getTaskClassName() {
        return "kd.bos.permission.formplugin.task.UserAssignRoleMultiTask";
    }

    /**
     * Writes the save log for the selected user and reads the user without a null check, so it
     * must run only when one is set. The description is built twice with the same placeholders, as
     * a multi-language bridge plus parameters and as an already formatted string. For a user "N"
     * with id 42 the placeholders %1$s, %2$s and %3$s become "N", "42" and the job name.
     */
    @Override
    protected void addSavePermLog() {
        String opName = this.getJobName();

        IDataModel dataModel = this.getModel();
        DynamicObject user = (DynamicObject) dataModel.getValue("user");
        String userId = user.getPkValue() + "";
        String userName = user.getString("name");

        String formNum = dataModel.getDataEntityType().getName();

        MultiLangEnumBridge opNameLangEnumBridge =
                new MultiLangEnumBridge("用户分配通用角色", "UserAssignRoleMultiPlugin_2", "bos-permission-formplugin");
        // 对用户：%1$s (id = %2$s) %3$s，操作成功。
        MultiLangEnumBridge opDescLangEnumBridge =
                new MultiLangEnumBridge("对用户：%1$s (id = %2$s) %3$s，操作成功。", "UserAssignRoleMultiPlugin_5", "bos-permission-formplugin");
        String[] opDescParam = new String[] {userName, userId, opName};
        String oldOpDescription = String.format(
                ResManager.loadKDString("对用户：%1$s (id = %2$s) %3$s，操作成功。", "UserAssignRoleMultiPlugin_5", "bos-permission-formplugin",
                        new Object[0]),
        userName, userId, opName);

        // The log is written for this form's entity name with type "1", operation "save" and the
        // category "secm".
        PermCommonUtil.addLog(null, formNum, null, "1", "save",
                opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription, null, null,
                "secm");
    }

}
