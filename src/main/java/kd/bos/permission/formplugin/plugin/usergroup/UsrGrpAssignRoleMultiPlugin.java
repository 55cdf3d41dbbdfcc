/*
 * Edits which roles a user group holds and on which dimension members, in one of two layouts
 * chosen by the page-cache flag pgcache_isleftdim: dimension members on the left with their roles
 * on the right, or roles on the left with per-dimension-type tabs and members on the right.
 * Setting the group, from the usrgrpid show parameter or through the usrgrp field, runs init,
 * which either builds the dimension tabs or fills the left grid. Left-row clicks and tab switches
 * then rebuild the right grid. Right rows are merged from the database, from edits already kept in
 * the page cache and from pending batch-add entries written as "type$id", and the merged list is
 * cached again before it is shown. A background task class is named by string and given the
 * group's id, number and name, and a save log records the group and the operation name.
 */
package kd.bos.permission.formplugin.plugin.usergroup;

import com.alibaba.fastjson.JSON;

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
import kd.bos.form.ShowFormHelper;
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
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.model.UgRoleDim;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.plugin.MultiDimAssignPermPlugin;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.DimUserEdit;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户组分配通用角色插件
 */
public class UsrGrpAssignRoleMultiPlugin extends MultiDimAssignPermPlugin
        implements TabSelectListener, RowClickEventListener, ItemClickListener {

    /**
     * Action id for the role list dialog's close callback; itemClick and closedCallBack use the
     * same literal directly, so all three must keep the same text.
     */
    public static final String CLOSECALLBACK_ADDROLE = "closeCallBack_addRole";
    /**
     * Custom show-parameter key for a preset user group id; afterBindData casts the value to Long,
     * so callers must pass a Long, not a String or Integer.
     */
    private static final String PARAM_USRGRP_ID = "usrgrpid";

    @Override
    public void initialize() {
        // Sets up the base class for the role kind before listeners are added, so the base
        // handlers run against the role properties.
        initVariable("role");
        addListener();
        // 是否是用户组界面,可以区分是普通界面还是用户组界面
        getPageCache().put("curFormIsUsrGrp", Boolean.toString(true));
    }

    @Override
    public void registerListener(EventObject e) {
        // Besides the base listeners, vetoes opening the user-group F7 picker whenever
        // ifDataChanged returns true for the "callbckid_usrgrp" callback id; what the user sees
        // instead is left to that base method.
        super.registerListener(e);
        BasedataEdit usrGrpF7 = this.getControl("usrgrp");
        usrGrpF7.addBeforeF7SelectListener((evt) -> {
            if (ifDataChanged("callbckid_usrgrp")) {
                evt.setCancel(true);
            }
        });
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs after the base binding so the preset group is applied to a fully bound model.
        super.afterBindData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Long usrGrpId = (Long)fsp.getCustomParam(PARAM_USRGRP_ID);
        // A missing id or 0 means no preset group; the form then waits for the user to pick one,
        // which reaches init through propertyChanged.
        if (usrGrpId != null && !usrGrpId.equals(0L)) {
            this.getModel().setValue("usrgrp", usrGrpId);
            // The F7 and its two dependent fields, usrgrpnum and usrgrpstd, are each pushed to the
            // client so the preset group shows without further interaction.
            this.getView().updateView("usrgrp");
            this.getView().updateView("usrgrpnum");
            this.getView().updateView("usrgrpstd");
            // Calls init directly so the grids for the preset group load during this bind.
            this.init();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // pgcache_skip is a one-shot flag that loadLeftEntryData sets just before initDimTab
        // selects a tab itself; removing it here makes that selection a no-op instead of reloading
        // data again. Example: a group with no assigned roles sets the flag, initDimTab selects
        // the first tab, and this branch only clears the flag.
        if ("true".equals(this.getPageCache().get("pgcache_skip"))) {
            this.getPageCache().remove("pgcache_skip");
        } else {
            Tab tab = (Tab)this.getCurControl("dimtab");
            String curCtrlType = tab.getCurrentTab();
            String curDimType = (String)this.getModel().getValue("dimtype");
            // Only reacts when the selected tab differs from the model's dimtype; initDimTab
            // clears dimtype first, so a tab it selects always counts as a change here.
            if (!curCtrlType.equals(curDimType)) {
                super.tabSelected(tabSelectEvent);
                boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
                // In the dimension-left layout a new tab means a different dimension type, so the
                // whole left grid is rebuilt.
                if (isLeftDim) {
                    this.loadLeftEntryData();
                } else {
                    // In the role-left layout the roles stay; the right dimension grid is cleared
                    // and reloaded only when exactly one role row is selected, and stays empty for
                    // zero or several.
                    this.getModel().deleteEntryData("right_dim_entry");
                    EntryGrid eg = this.getControl(LEFT_PROP_ENTRY);
                    int[] selectRows = eg.getSelectRows();
                    if (selectRows.length == 1) {
                        int row = selectRows[0];
                        DynamicObject roleObj = (DynamicObject)this.getModel().getValue(LEFT_PROP, row);
                        String roleId = roleObj.getString("id");
                        this.loadRightEntryData(roleId);
                        // The include-sub-organization and all-include/not-include columns are
                        // shown only on the bos_org tab.
                        this.getView().setVisible("bos_org".equals(curCtrlType), new String[]{PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude"});
                    }

                }
            }
        }
    }

    private void loadLeftEntryData() {
        // Rebuilds the left grid for the current layout, clearing both grids first so no rows from
        // a previous group or dimension type remain.
        Tab tab = (Tab)this.getCurControl("dimtab");
        String curCtrlType = tab.getCurrentTab();
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        IDataModel dataModel = this.getModel();
        if (isLeftDim) {
            dataModel.deleteEntryData("left_dim_entry");
            dataModel.deleteEntryData(RIGHT_PROP_ENTRY);
            // Asks the base class for ids assigned under the role kind, filtered to the current
            // control type.
            List<String> usrGrpAssignDims = this.getLeftEntryDataIds("role", curCtrlType);
            boolean singleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
            // In single-organization mode with nothing assigned, handleIfIsSingleOrg fills the
            // grid instead of the normal path.
            if (singleOrg && CollectionUtils.isEmpty(usrGrpAssignDims)) {
                this.handleIfIsSingleOrg(dataModel, curCtrlType);
            } else {
                // Ids come back as strings and are parsed here; a non-numeric id throws
                // NumberFormatException.
                List<Long> dimList = usrGrpAssignDims.stream().map(Long::valueOf).collect(Collectors.toList());
                this.removeUnChargeOrg(curCtrlType, dimList);
                Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMapByDs(dimList, curCtrlType);
                // Rows are created between beginInit and endInit, the same bracketing every batch
                // fill in this class uses before the view is refreshed.
                dataModel.beginInit();
                TableValueSetter vs = new TableValueSetter(new String[0]);
                vs.addField("left_dimtype", new Object[0]);
                vs.addField("left_dimnum", new Object[0]);
                vs.addField("left_dimname", new Object[0]);
                // The HashSet drops duplicate ids so each member gets one row; its iteration order
                // is unspecified, so rows need not follow the query order.
                Set<Long> dimSet = new HashSet<>(dimList);

                for (Long dimId : dimSet) {
                    DynamicObject dimObj = dimMap.get(dimId);
                    // Ids missing from the lookup map produce no row, so a member the lookup no
                    // longer returns silently disappears from the grid.
                    if (null != dimObj) {
                        // left_dimnum receives the dimension id itself, and left_dimname the
                        // looked-up name.
                        vs.addRow(new Object[]{curCtrlType, dimId, dimObj.getString("name")});
                    }
                }

                ((AbstractFormDataModel)dataModel).batchCreateNewEntryRow("left_dim_entry", vs);
                dataModel.endInit();
                this.getView().updateView("left_dim_entry");
                // Selects the first left row so the right grid can follow it.
                this.selFirstRowInLeftEg();
            }
        } else {
            dataModel.deleteEntryData(LEFT_PROP_ENTRY);
            dataModel.deleteEntryData("right_dim_entry");
            // Passes no control type, unlike the dimension layout, and the resulting role ids are
            // deduplicated the same way.
            List<String> usrGrpAssignRoles = this.getLeftEntryDataIds("role", null);
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter(new String[0]);
            vs.addField(LEFT_PROP, new Object[0]);
            Set<String> usrGrpAssignRolesSet = new HashSet<>(usrGrpAssignRoles);

            for (String roleId : usrGrpAssignRolesSet) {
                vs.addRow(new Object[]{roleId});
            }

            ((AbstractFormDataModel)dataModel).batchCreateNewEntryRow(LEFT_PROP_ENTRY, vs);
            dataModel.endInit();
            this.getView().updateView(LEFT_PROP_ENTRY);
            EntryGrid leftEg = (EntryGrid)this.getCurControl("left_entrygrid");
            // The row count is read through the entry key stored as the custom control
            // left_entrygridkey, not through LEFT_PROP_ENTRY.
            int entryCount = this.getModel().getEntryRowCount((String)this.getCurControl("left_entrygridkey"));
            // With at least one role, the first row is selected and its click is raised in code so
            // entryRowClick builds that role's dimension tabs.
            if (entryCount > 0) {
                leftEg.selectRows(0);
                leftEg.entryRowClick(0);
            } else {
                // With no roles, tabs are built from the group's dimension types across all roles,
                // and the skip flag stops the resulting tab selection from calling back into this
                // method; without a group nothing is built.
                DynamicObject usrGrp = (DynamicObject)this.getModel().getValue("usrgrp");
                if (usrGrp == null) {
                    return;
                }

                Long usrGrpId = usrGrp.getLong("id");
                this.getPageCache().put("pgcache_skip", "true");
                this.initDimTab(usrGrpId, null);
            }
        }

    }

    @Override
    protected void init() {
        // After the base set-up, does nothing until a user group is chosen.
        super.init();
        DynamicObject usrGrp = (DynamicObject)this.getModel().getValue("usrgrp");
        if (usrGrp == null) {
            return;
        }
        Long usrGrpId = usrGrp.getLong("id");
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        // The dimension layout builds its tabs first; its left grid is then filled through
        // tabSelected once a tab is selected, while the role layout fills the left grid straight
        // away.
        if (isLeftDim) {
            this.initDimTab(usrGrpId, null);
        } else {
            this.loadLeftEntryData();
        }

    }

    private void initDimTab(Long usrGrpId, String roleId) {
        // Rebuilds the dimension tab pages; roleId null means all of the group's assignments,
        // otherwise only that role's.
        Tab tab = (Tab)this.getCurControl("dimtab");
        // Clearing dimtype makes the tab selected at the end register as a change in tabSelected.
        this.getModel().setValue("dimtype", null);
        this.delAllDimTabKeys();
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        // Per-role cache key; with roleId null the key ends in "_null".
        String roleHasDimTabKeys = this.getPageCache().get(PGCACHE_PROPHASDIMTABKEYS + "_" + roleId);
        List<String> dimTypes;
        // In the role layout a cached list for this role is used instead of querying, which keeps
        // tabs that earlier batch adds introduced for the role.
        if (!isLeftDim && StringUtils.isNotEmpty(roleHasDimTabKeys)) {
            dimTypes = SerializationUtils.fromJsonString(roleHasDimTabKeys, List.class);
        } else {
            // Distinct dimension types the group has assigned, limited to control types flagged
            // fsystreefilter = '1'.
            String sql = "select distinct ugr.fdimtype from t_perm_usrgrprole ugr join t_perm_ctrltype ct on (ugr.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1')  where ugr.fusrgrpid = ?";
            Object[] params = new Object[]{usrGrpId};
            if (roleId != null) {
                // 特定角色分配
                sql = sql + " and ugr.froleid = ?";
                params = new Object[]{usrGrpId, roleId};
            }

            // The query returns an ArrayList, so the fallback and batch-add steps below can add to
            // it.
            dimTypes = (List) DB.query(DBRoute.permission, sql, params, resultSet -> {
                List<String> result = new ArrayList<>(10);
                while(resultSet.next()) {
                    result.add(resultSet.getString("fdimtype"));
                }

                return result;
            });
            // Fallback only for a specific role with no rows for this group: use the role's own
            // dimension types minus bos_objecttype, or bos_org when the role has none.
            if (dimTypes.isEmpty() && roleId != null) {
                Set<String> roleIdSet = new HashSet<>(1);
                roleIdSet.add(roleId);
                Map<String, Set<String>> roleDimTypeSetMap = PermRoleHelper.getRoleDimTypeSetMap(roleIdSet, false, true);
                Set<String> dimTypeSet = roleDimTypeSetMap.get(roleId);
                if (dimTypeSet != null && !dimTypeSet.isEmpty()) {
                    dimTypeSet.remove("bos_objecttype");
                    dimTypes.addAll(dimTypeSet);
                } else {
                    dimTypes.add("bos_org");
                }
            }
        }

        // In the role layout, dimension types from pending batch-add entries are merged in so a
        // newly added member's type gets a tab even before it is saved.
        if (!isLeftDim) {
            String jsonMap = this.getPageCache().get("pgcache_batchAddDataMap");
            if (!StringUtils.isEmpty(jsonMap)) {
                Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
                assert roleId != null;

                for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
                    String key = entry.getKey();
                    List<String> roleBatchAddData = entry.getValue();
                    // Keys are matched by substring on both "role" and the role id; each value
                    // entry reads "dimtype$dimid", and the part before "$" is the type, so
                    // "bos_org$100" adds bos_org if it is not yet listed.
                    if (key.contains("role") && key.contains(roleId) && roleBatchAddData != null) {
                        for (String batchAddData : roleBatchAddData) {
                            String batchAddDimType = batchAddData.split("\\$")[0];
                            if (!dimTypes.contains(batchAddDimType)) {
                                dimTypes.add(batchAddDimType);
                            }
                        }
                    }
                }
            }

            // The merged list is cached per role and the key registered with
            // recordKeysWillBeDeleted.
            this.getPageCache().put(PGCACHE_PROPHASDIMTABKEYS + "_" + roleId, SerializationUtils.toJsonString(dimTypes));
            this.recordKeysWillBeDeleted(PGCACHE_PROPHASDIMTABKEYS + "_" + roleId);
        }

        List<String> allTabKeys = new ArrayList<>(10);
        List<Map<String, Object>> items = new ArrayList<>(10);
        // An empty type list still yields one organization tab, so the tab control never ends up
        // without pages.
        if (dimTypes.isEmpty()) {
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("bos_org");
            tabPageAp.setName(new LocaleString(ResManager.loadKDString("组织", "UsrGrpAssignRoleMultiPlugin_0", "bos-permission-formplugin", new Object[0])));
            items.add(tabPageAp.createControl());
            allTabKeys.add("bos_org");
        } else {
            // Names come from perm_ctrltype; a type in dimTypes with no perm_ctrltype record gets
            // no tab, and tab order follows this query's result.
            DynamicObjectCollection dimObjCol = QueryServiceHelper.query("perm_ctrltype", "bizobjectid,name", new QFilter[]{new QFilter("bizobjectid", "in", dimTypes)});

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

        tab.addControls(items);
        // All tab keys are kept as JSON under pgcache_dimtabkeys for later reads of the current
        // tab set.
        this.getPageCache().put("pgcache_dimtabkeys", JSON.toJSONString(allTabKeys));
        int size = allTabKeys.size();
        // The first tab is both selected and activated; if no perm_ctrltype records matched,
        // nothing is selected.
        if (size > 0) {
            String firstTabKey = allTabKeys.get(0);
            tab.selectTab(firstTabKey);
            tab.activeTab(firstTabKey);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Any change of the group field reloads both grids and the tabs through init.
        if ("usrgrp".equals(name)) {
            this.init();
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid eg = (EntryGrid)source;
            String key = eg.getKey();
            // Clicks on right-hand grids are ignored; only left-grid clicks drive reloading.
            if (key.contains("right")) {
                return;
            }

            // The right grid is cleared up front, so each branch below starts from an empty grid.
            this.getModel().deleteEntryData((String)this.getCurControl("right_entrygridkey"));
            int[] rows = eg.getSelectRows();
            int length = rows.length;
            // Validity-time columns are shown only when time validation is enabled in permission
            // settings.
            if (PermCommonUtil.isEnableValidateTime()) {
                this.getView().setVisible(true, new String[]{PROP_STARTTIME, "dim_starttime", PROP_ENDTIME, "dim_endtime"});
            }

            this.getView().setVisible(true, new String[]{"baritem_right_dim_delete", BARITEM_RIGHT_PROP_DELETE});
            Tab tab = (Tab)this.getCurControl("dimtab");
            boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
            // With no selection, the all-include/not-include columns are hidden and the right grid
            // stays empty.
            if (0 == length) {
                this.getView().setVisible(false, new String[]{PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude"});
            } else if (1 == length) {
                int row = rows[0];
                // The left value is read through the property key kept as the custom control
                // left_entrydatakey, so the same code serves both layouts.
                DynamicObject selLeftObj = (DynamicObject)this.getModel().getValue((String)this.getCurControl("left_entrydatakey"), row);
                if (selLeftObj == null) {
                    return;
                }

                // For a role row, the role's dimension tabs are rebuilt, and the right grid is
                // then filled when the tab selection reaches tabSelected.
                if (!isLeftDim) {
                    DynamicObject usrGrp = (DynamicObject)this.getModel().getValue("usrgrp");
                    if (usrGrp == null) {
                        return;
                    }

                    Long usrGrpId = usrGrp.getLong("id");
                    this.initDimTab(usrGrpId, selLeftObj.getString("id"));
                } else {
                    // For a dimension row the right role grid is loaded directly; the long id is
                    // turned into a string because right-data caching is keyed by string ids.
                    this.loadRightEntryData(selLeftObj.getLong("id") + "");
                    String curCtrlType = tab.getCurrentTab();
                    boolean isOrgDim = "bos_org".equals(curCtrlType);
                    this.getView().setVisible(isOrgDim, new String[]{PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude"});
                }
            } else if (length > 1) {
                // With several rows selected, the role layout falls back to a single organization
                // tab, since the rows may not share dimension types.
                if (!isLeftDim) {
                    this.getModel().setValue("dimtype", null);
                    this.delAllDimTabKeys();
                    List<Map<String, Object>> items = new ArrayList<>(10);
                    TabPageAp tabPageAp = new TabPageAp();
                    tabPageAp.setKey("bos_org");
                    tabPageAp.setName(new LocaleString(ResManager.loadKDString("组织", "UsrGrpAssignRoleMultiPlugin_0", "bos-permission-formplugin", new Object[0])));
                    items.add(tabPageAp.createControl());
                    List<String> allTabKeys = new ArrayList<>(1);
                    allTabKeys.add("bos_org");
                    this.getPageCache().put("pgcache_dimtabkeys", JSON.toJSONString(allTabKeys));
                    tab.addControls(items);
                    tab.selectTab("bos_org");
                    tab.activeTab("bos_org");
                }

                // Per-row editing controls, delete buttons and time columns are hidden during
                // multi-selection.
                this.getView().setVisible(false, new String[]{PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude", "baritem_right_dim_delete", BARITEM_RIGHT_PROP_DELETE, PROP_STARTTIME, "dim_starttime", PROP_ENDTIME, "dim_endtime"});
            }

            // Single-organization mode is checked against bos_org regardless of the current tab
            // and hides the organization-scope columns.
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg("bos_org");
            if (isSingleOrg) {
                this.getView().setVisible(false, new String[]{PROP_INCLUDESUBORG, PROP_ALL_INCLUDE, PROP_ALL_NOTINCLUDE});
            }

        }
    }

    private void loadRightEntryData(String leftEntryDataId) {
        // Merges three sources for one left id: cached edits, database rows and pending batch
        // adds, then shows the rows for the current dimension type.
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        String curDimType = (String)this.getModel().getValue("dimtype");
        DynamicObject usrGrp = (DynamicObject)this.getModel().getValue("usrgrp");
        if (usrGrp == null) {
            return;
        }

        Long usrGrpId = usrGrp.getLong("id");
        // New and revived rows get this far-future end time, meaning no expiry.
        Date defalueEndTime = DateUtil.toDate("2999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss");
        // Pending batch-add entries for this left id: "role$roleId" in the dimension layout,
        // "dimtype$dimid" in the role layout.
        Set<String> batchAddDataSet = this.getAndRemoveBatchAddDataByLeftEntryId(Collections.singletonList(leftEntryDataId), true);
        // A non-empty cached list means this id was already loaded, so the database is not read
        // again and cached edits win.
        List<DimUserEdit> dimUserEdits = this.getLoadedAndModifiedDataByLeftId(leftEntryDataId);
        boolean needToSearchDb = true;
        if (dimUserEdits.isEmpty()) {
            // A left id deleted before it was ever loaded is listed under
            // pgcache_notLoadedButDel_LeftIds; for those the database is skipped so deleted rows
            // do not come back, and an empty list is cached. Example: dimension layout, type
            // bos_org, id 100 gives the key "bos_org$100".
            String delDimIds = this.getPageCache().get("pgcache_notLoadedButDel_LeftIds");
            if (StringUtils.isNotEmpty(delDimIds)) {
                List<String> delLeftIdsList = SerializationUtils.fromJsonString(delDimIds, List.class);
                String key = isLeftDim ? curDimType + "$" + leftEntryDataId : "role" + "$" + leftEntryDataId;
                if (delLeftIdsList.contains(key)) {
                    needToSearchDb = false;
                    this.recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
                }
            }

            List<UgRoleDim> permUsrGrpRoleList = null;
            if (needToSearchDb) {
                // The dimension layout reads roles through the helper by group, member and type;
                // the role layout reads every dimension type for the role, filtering by type only
                // at display.
                if (isLeftDim) {
                    Set<Long> dimIdList = new HashSet<>(1);
                    dimIdList.add(Long.valueOf(leftEntryDataId));
                    permUsrGrpRoleList = UserGroupHelper.getUsrGrpRoleList(null, null, Collections.singleton(usrGrpId), dimIdList, curDimType);
                } else {
                    // The inner join on t_perm_role drops assignments whose role has no
                    // t_perm_role row.
                    StringBuilder sql = new StringBuilder("select a.fdimtype, a.fincludesub, a.fdimid, a.fstarttime, a.fendtime,a.froleid,a.fusrgrpid ");
                    sql.append(" from t_perm_usrgrprole a");
                    sql.append(" inner join t_perm_role b on a.froleid = b.fid ");
                    sql.append(" where a.fusrgrpid = ?  and a.froleid = ? ");
                    Object[] params = new Object[]{usrGrpId, leftEntryDataId};
                    permUsrGrpRoleList = (List)DB.query(DBRoute.permission, sql.toString(), params, (rs) -> {
                        List<UgRoleDim> result = new ArrayList<>(10);

                        while(rs.next()) {
                            UgRoleDim ugRoleDim1 = new UgRoleDim();
                            ugRoleDim1.setRoleId(rs.getString("froleid"));
                            ugRoleDim1.setDimType(rs.getString("fdimtype"));
                            ugRoleDim1.setIncludeSub(rs.getString("fincludesub"));
                            ugRoleDim1.setUsrGrpId(rs.getLong("fusrgrpid"));
                            ugRoleDim1.setDimId(rs.getLong("fdimid"));
                            ugRoleDim1.setStarttime(rs.getTimestamp("fstarttime"));
                            ugRoleDim1.setEndtime(rs.getTimestamp("fendtime"));
                            result.add(ugRoleDim1);
                        }

                        return result;
                    });
                }
            }

            // Nothing stored and nothing pending: the empty list is cached and the grid stays
            // empty.
            if ((permUsrGrpRoleList == null || permUsrGrpRoleList.isEmpty()) && batchAddDataSet.isEmpty()) {
                this.recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
                return;
            }

            if (permUsrGrpRoleList != null) {
                for (UgRoleDim ugRoleDim : permUsrGrpRoleList) {
                    DimUserEdit dimUserEdit = new DimUserEdit();
                    Long dimId = ugRoleDim.getDimId();
                    dimUserEdit.setDimId(dimId);
                    String roleId = ugRoleDim.getRoleId();
                    dimUserEdit.setRoleId(roleId);
                    // Stored rows start with status NONE, and include-sub is true only for the
                    // stored value "1".
                    dimUserEdit.setIncludeSub("1".equals(ugRoleDim.getIncludeSub()));
                    dimUserEdit.setStartTime(ugRoleDim.getStarttime());
                    dimUserEdit.setEndTime(ugRoleDim.getEndtime());
                    dimUserEdit.setDataStatus(DimUserEdit.DataStatus.NONE);
                    dimUserEdit.setDimType(ugRoleDim.getDimType());
                    dimUserEdit.setUsrGrpId(usrGrpId);
                    dimUserEdits.add(dimUserEdit);
                    // A pending entry that matches a stored row is removed so the pair is not
                    // inserted twice.
                    if (isLeftDim) {
                        batchAddDataSet.remove("role" + "$" + roleId);
                    } else {
                        batchAddDataSet.remove(ugRoleDim.getDimType() + "$" + dimId);
                    }
                }
            }
        } else if (!batchAddDataSet.isEmpty()) {
            // With cached edits, each pending entry that matches a cached row is removed; if that
            // row was marked DELETE it is revived as UPDATE with no include-sub, no start time and
            // the default end time. The removal runs first, so matches are consumed whatever the
            // row status.
            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                String loadedData;
                if (isLeftDim) {
                    String roleId = dimUserEdit.getRoleId();
                    loadedData = "role" + "$" + roleId;
                } else {
                    String dimType = dimUserEdit.getDimType();
                    Long dimId = dimUserEdit.getDimId();
                    loadedData = dimType + "$" + dimId;
                }

                if (batchAddDataSet.remove(loadedData) && DimUserEdit.DataStatus.DELETE.equals(dataStatus)) {
                    dimUserEdit.setDataStatus(DimUserEdit.DataStatus.UPDATE);
                    dimUserEdit.setIncludeSub(false);
                    dimUserEdit.setStartTime(null);
                    dimUserEdit.setEndTime(defalueEndTime);
                }
            }
        }

        // Whatever entries remain become INSERT rows. Example: role layout, entry "bos_org$100"
        // gives type bos_org, member 100 and this left id as the role; dimension layout, "role$5"
        // gives role 5 on this member and the current type.
        for (String addData : batchAddDataSet) {
            DimUserEdit dimUserEdit = new DimUserEdit();
            // The id part is parsed with Long.valueOf in the role layout, so it must be numeric.
            String[] split = addData.split("\\$");
            if (isLeftDim) {
                dimUserEdit.setDimId(Long.valueOf(leftEntryDataId));
                dimUserEdit.setRoleId(split[1]);
                dimUserEdit.setDimType(curDimType);
            } else {
                dimUserEdit.setDimId(Long.valueOf(split[1]));
                dimUserEdit.setRoleId(leftEntryDataId);
                dimUserEdit.setDimType(split[0]);
            }

            dimUserEdit.setDataStatus(DimUserEdit.DataStatus.INSERT);
            dimUserEdit.setEndTime(defalueEndTime);
            dimUserEdits.add(dimUserEdit);
        }

        // The merged list, including DELETE rows, is cached before display so later loads reuse it
        // instead of the database.
        this.recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
        if (dimUserEdits.isEmpty()) {
            return;
        }

        this.getModel().beginInit();
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        // Dedupes by role id or member id so duplicates in the merged list produce one grid row.
        Set<Object> tempSet = new HashSet<>(dimUserEdits.size());
        if (isLeftDim) {
            vs.addField(RIGHT_PROP, new Object[0]);
            vs.addField(PROP_INCLUDESUBORG, new Object[0]);
            if (enableValidateTime) {
                vs.addField(PROP_STARTTIME, new Object[0]);
                vs.addField(PROP_ENDTIME, new Object[0]);
            }

            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                String dimType = dimUserEdit.getDimType();
                // DELETE rows and rows of other dimension types stay cached but are not shown.
                if (!dataStatus.equals(DimUserEdit.DataStatus.DELETE) && dimType.equals(curDimType)) {
                    String roleId = dimUserEdit.getRoleId();
                    if (tempSet.add(roleId)) {
                        Boolean includeSub = dimUserEdit.getIncludeSub();
                        if (enableValidateTime) {
                            Date startTime = dimUserEdit.getStartTime();
                            Date endTime = dimUserEdit.getEndTime();
                            vs.addRow(new Object[]{roleId, includeSub, startTime, endTime});
                        } else {
                            vs.addRow(new Object[]{roleId, includeSub});
                        }
                    }
                }
            }

            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(RIGHT_PROP_ENTRY, vs);
            this.getModel().endInit();
            this.getView().updateView(RIGHT_PROP_ENTRY);
        } else {
            vs.addField("right_dimtype", new Object[0]);
            vs.addField("right_dimnum", new Object[0]);
            vs.addField("right_dimname", new Object[0]);
            vs.addField("dim_includesuborg", new Object[0]);
            if (enableValidateTime) {
                vs.addField("dim_starttime", new Object[0]);
                vs.addField("dim_endtime", new Object[0]);
            }

            // A null result means no restriction; otherwise only member ids in this list are
            // shown.
            List<Long> hasPermOrgs = this.getAdminChargeOrgAndBizUnit(curDimType);
            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                String dimType = dimUserEdit.getDimType();
                if (!dataStatus.equals(DimUserEdit.DataStatus.DELETE) && dimType.equals(curDimType)) {
                    Long dimId = dimUserEdit.getDimId();
                    if (tempSet.add(dimId) && (hasPermOrgs == null || hasPermOrgs.contains(dimId))) {
                        List<Long> dimIdList = new ArrayList<>(1);
                        dimIdList.add(dimId);
                        // Names are looked up one member per call; members the lookup cannot find
                        // are skipped.
                        Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(dimIdList, curDimType);
                        Dim dim = dimMap.get(dimId);
                        if (dim != null) {
                            Boolean includeSub = dimUserEdit.getIncludeSub();
                            if (enableValidateTime) {
                                Date startTime = dimUserEdit.getStartTime();
                                Date endTime = dimUserEdit.getEndTime();
                                vs.addRow(new Object[]{curDimType, dimId, dim.getDimName(), includeSub, startTime, endTime});
                            } else {
                                vs.addRow(new Object[]{curDimType, dimId, dim.getDimName(), includeSub});
                            }
                        }
                    }
                }
            }

            ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow("right_dim_entry", vs);
            this.getModel().endInit();
            this.getView().updateView("right_dim_entry");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Both add-role buttons open the same enabled-role list, excluding roles already in
        // curData; a null curData stops here.
        if (BARITEM_LEFT_PROP_ADD.equals(itemKey) || BARITEM_RIGHT_PROP_ADD.equals(itemKey)) {
            Set<String> curData = this.validateOrGetCurData();
            if (curData == null) {
                return;
            }

            ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_role", true, 0);
            // Must match the action id checked in closedCallBack.
            lsp.setCloseCallBack(new CloseCallBack(this, "closeCallBack_addRole"));
            List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
            QFilter qFilter = (new QFilter("id", "not in", curData)).and("enable", "=", Boolean.TRUE);
            qFilters.add(qFilter);
            // A serialized custom role filter in the page cache takes precedence; otherwise a
            // cached id list restricts the list, and an empty list adds no filter.
            String roleQFilterCache = this.getPageCache().get("CustomQFilter_RoleIds");
            if (StringUtils.isNotEmpty(roleQFilterCache)) {
                QFilter roleQFilter = QFilter.fromSerializedString(roleQFilterCache);
                qFilters.add(roleQFilter);
            } else {
                String customRoleIds = this.getPageCache().get("CustomFilter_RoleIds");
                if (StringUtils.isNotEmpty(customRoleIds)) {
                    List<String> strRoleIdList = SerializationUtils.fromJsonString(customRoleIds, List.class);
                    if (!CollectionUtils.isEmpty(strRoleIdList)) {
                        qFilters.add(new QFilter("id", "in", strRoleIdList));
                    }
                }
            }

            this.getView().showForm(lsp);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Cancelled dialogs or other return types are ignored, so only real selections change
        // data.
        if ("closeCallBack_addRole".equals(actionId) || "closeCallBack_addDim".equals(actionId)) {
            if (!(returnData instanceof ListSelectedRowCollection)) {
                return;
            }

            ListSelectedRowCollection lsrc = (ListSelectedRowCollection)returnData;
            int size = lsrc.size();
            // LinkedHashSet keeps the selection order and drops repeated primary keys, which are
            // stringified with + "".
            Set<String> selIdSet = new LinkedHashSet<>(size);

            for (ListSelectedRow listSelectedRow : lsrc) {
                Object pkValue = listSelectedRow.getPrimaryKeyValue();
                selIdSet.add(pkValue + "");
            }

            // Marks the page as changed before adding, the flag kept under pgcache_dataChanged.
            this.getPageCache().put("pgcache_dataChanged", "true");
            if ("closeCallBack_addRole".equals(actionId)) {
                this.addPropsToView(selIdSet);
            } else {
                this.addDimsToView(selIdSet);
            }
        } else if (Objects.equals(actionId, "taskcloseback")) {
            // Results from the background task's close callback go to taskCallBack.
            this.taskCallBack(closedCallBackEvent.getReturnData());
        }

    }

    @Override
    protected String getJobName() {
        // Same resource key as getJobNameLocaleString, so both forms show the same localized job
        // name.
        return ResManager.loadKDString("用户组分配通用角色", "UsrGrpAssignRoleMultiPlugin_2", "bos-permission-formplugin", new Object[0]);
    }

    @Override
    protected LocaleString getJobNameLocaleString() {
        return ResManager.getLocaleString("用户组分配通用角色", "UsrGrpAssignRoleMultiPlugin_2", "bos-permission-formplugin");
    }

    @Override
    protected Map<String, Object> getTaskParameters() {
        // With no group selected, null is returned instead of task parameters.
        DynamicObject usrGrp = (DynamicObject)this.getModel().getValue("usrgrp");
        if (usrGrp == null) {
            return null;
        }
        // Base parameters are extended with the group's id as a string, its number and its name.
        Map<String, Object> params = super.getTaskParameters();
        String usrGrpId = usrGrp.getPkValue() + "";
        String usrGrpNumber = usrGrp.getString("number");
        String usrGrpName = usrGrp.getString("name");
        params.put("usrGrpId", usrGrpId);
        params.put("usrGrpNumber", usrGrpNumber);
        params.put("usrGrpName", usrGrpName);
        return params;
    }

    @Override
    protected String getTaskClassName() {
        // The task is referenced by fully qualified name, so renaming or moving that class
        // requires updating this string.
        return "kd.bos.permission.formplugin.task.UsrGrpAssignRoleMultiTask";
    }

    @Override
    protected void addSavePermLog() {
        String opName = this.getJobName();
        IDataModel dataModel = this.getModel();
        // Requires a selected group; getPkValue on a null group would throw.
        DynamicObject usrGrp = (DynamicObject)dataModel.getValue("usrgrp");
        String usrGrpId = usrGrp.getPkValue() + "";
        String usrGrpName = usrGrp.getString("name");
        String formNum = dataModel.getDataEntityType().getName();
        MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("用户组分配通用角色", "UsrGrpAssignRoleMultiPlugin_2", "bos-permission-formplugin");
        // Template order is name, id, operation name; a group named Sales with id 42 gives
        // "...Sales (id = 42) ..." followed by the job name.
        MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("对用户组：%1$s (id = %2$s) %3$s，操作成功。", "UsrGrpAssignRoleMultiPlugin_5", "bos-permission-formplugin");
        String[] opDescParam = new String[]{usrGrpName, usrGrpId, opName};
        String oldOpDescription = String.format(ResManager.loadKDString("对用户组：%1$s (id = %2$s) %3$s，操作成功。", "UsrGrpAssignRoleMultiPlugin_5", "bos-permission-formplugin", new Object[0]), usrGrpName, usrGrpId, opName);
        // Passes both the localizable bridges with their parameters and an already formatted
        // description, logged as a "save" operation under "secm".
        PermCommonUtil.addLog(null, formNum, null, "1", "save", opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, "secm");
    }
}
