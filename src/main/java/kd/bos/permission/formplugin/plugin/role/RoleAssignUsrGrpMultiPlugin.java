/*
 * Edits which user groups hold a role and in which dimensions, such as organizations, backed by
 * the t_perm_usrgrprole table. The form runs in one of two modes, chosen by the page cache entry
 * "pgcache_isleftdim". In one mode the left grid lists dimensions of the current tab's type and
 * the right grid lists user groups. In the other the left grid lists user groups, the tabs list
 * the dimension types the selected group holds, and the right grid lists its dimensions. Rows are
 * merged from the database, edits already buffered through inherited cache helpers, and pending
 * batch-add entries; role changes swap pages and mutex locks, and saving runs the named async
 * task.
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
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.ListFilterParameter;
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
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * <p>
 * <strong>类 名 称：</strong> RoleAssignUsrGrpMultiPlugin<br>
 * <strong>功能描述：</strong> 角色分配用户组<br>
 */
@SdkInternal
public class RoleAssignUsrGrpMultiPlugin extends MultiDimAssignPermPlugin implements TabSelectListener
        , RowClickEventListener, ItemClickListener {

    //添加用户组列表弹框关闭后回调标识
    protected static final String CLOSECALLBACK_ADDUSRGRP = "closeCallBack_addUsrGrp";

    /**
     * Passes "usrgrp" to the inherited initVariable before addListener, so the inherited code
     * works with user groups as the assigned property.
     */
    @Override
    public void initialize() {
        initVariable("usrgrp");
        addListener();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String roleId = (String) formShowParameter.getCustomParam("roleId");
        // Nothing is loaded when the caller passes no "roleId" parameter; the grids and tabs stay
        // empty until a role is picked, which goes through propertyChanged.
        if (!StringUtils.isEmpty(roleId)) {
            this.getModel().setValue("role", roleId);
            this.getView().updateView("role");
            this.getView().updateView("rolename");
            init();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // loadLeftEntryData sets this flag just before initDimTab when the role has no user
        // groups, so the one tab selection that follows is ignored; removing the flag lets the
        // next real selection through.
        String pgcache_skip = this.getPageCache().get("pgcache_skip");
        if ("true".equals(pgcache_skip)) {
            this.getPageCache().remove("pgcache_skip");
            return;
        }

        // 获取当前的维度
        Tab tab = (Tab) this.getCurControl("dimtab");
        String curCtrlType = tab.getCurrentTab();
        String curDimType = (String) this.getModel().getValue("dimtype");
        // A tab key equal to the model's "dimtype" means the dimension type did not change, so
        // nothing is reloaded; initDimTab clears "dimtype" to null so the first tab it selects is
        // never skipped here.
        if (curCtrlType.equals(curDimType)) {
            return;
        }
        super.tabSelected(tabSelectEvent);
        //是否选中左边的多维度
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        // With dimensions on the left, the left rows depend on the tab's type and are rebuilt;
        // otherwise the left user groups stay and only the right dimension rows are reloaded.
        if (isLeftDim) {
            // 切换页签重新获取左边的多维度
            loadLeftEntryData();
        } else {
            this.getModel().deleteEntryData("right_dim_entry");
            EntryGrid eg = (EntryGrid) this.getControl(LEFT_PROP_ENTRY);
            int[] selectRows = eg.getSelectRows();
            // Right rows are reloaded only when exactly one user group is selected; with none or
            // several selected the right grid stays empty after the delete above.
            if (selectRows.length == 1) {
                int row = selectRows[0];
                DynamicObject usrGrpObj = (DynamicObject) this.getModel().getValue(LEFT_PROP, row);
                long usrGrpId = usrGrpObj.getLong("id");
                loadRightEntryData(usrGrpId);

                // The include-sub-organization and all-include/all-not-include columns apply only
                // to the organization dimension, so they show only on the "bos_org" tab.
                this.getView().setVisible("bos_org".equals(curCtrlType), PROP_INCLUDESUBORG, "dim_includesuborg",
                        PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude");
            }
        }
    }

    /**
     * Rebuilds the left grid from scratch for the current role, clearing both grids first so no
     * rows from a previous role or tab remain.
     */
    private void loadLeftEntryData() {
        Tab tab = (Tab) this.getCurControl("dimtab");
        String curCtrlType = tab.getCurrentTab();

        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        IDataModel dataModel = this.getModel();
        if (isLeftDim) {
            // 左边加载维度的数据
            dataModel.deleteEntryData("left_dim_entry");
            dataModel.deleteEntryData(RIGHT_PROP_ENTRY);

            // A single-organization type with no assigned dimensions is handed to
            // handleIfIsSingleOrg, and no rows are built here.
            List<String> roleAssignDims = getLeftEntryDataIds("usrgrp", curCtrlType);
            boolean singleOrg = PermFormCommonUtil.isSingleOrg(curCtrlType);
            if (singleOrg && CollectionUtils.isEmpty(roleAssignDims)) {
                handleIfIsSingleOrg(dataModel, curCtrlType);
                return;
            }

            // The ids arrive as strings and are parsed to Long, so a non-numeric id throws
            // NumberFormatException; dimIdList is then passed to removeUnChargeOrg before the
            // lookup, and the lookup uses the same list.
            List<Long> dimIdList = roleAssignDims.stream().map(Long::valueOf).collect(Collectors.toList());
            removeUnChargeOrg(curCtrlType, dimIdList);
            Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMapByDs(dimIdList, curCtrlType);

            // beginInit and endInit wrap the batch row creation; the three fields added here fix
            // the column order that each addRow array must follow.
            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("left_dimtype");
            vs.addField("left_dimnum");
            vs.addField("left_dimname");

            // The LinkedHashSet removes duplicate ids while keeping first-seen order, e.g. ids 5,
            // 3, 5 give rows 5 and 3; ids the lookup did not return are skipped.
            Set<Long> dimIdSet = new LinkedHashSet<>(dimIdList);
            for (Long dimId : dimIdSet) {
                DynamicObject dimObj = dimMap.get(dimId);
                if (null == dimObj) {
                    continue;
                }
                vs.addRow(new Object[]{curCtrlType, dimId, dimObj.getString("name")});
            }
            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("left_dim_entry", vs);
            dataModel.endInit();
            this.getView().updateView("left_dim_entry");
            selFirstRowInLeftEg();
        } else {
            // 左边为用户组的数据
            dataModel.deleteEntryData(LEFT_PROP_ENTRY);
            dataModel.deleteEntryData("right_dim_entry");

            // A null control type asks for the role's user group ids across all dimension types;
            // querying bos_usrgrp keeps only ids with an existing group, and rows follow the query
            // result order.
            List<String> roleAssignUsrGrps = getLeftEntryDataIds("usrgrp", null);
            Set<Long> roleAssignUsrGrpsSet = roleAssignUsrGrps.stream().map(Long::valueOf).collect(Collectors.toSet());
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bos_usrgrp", "id", new QFilter[]{new QFilter("id", "in", roleAssignUsrGrpsSet)});

            dataModel.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField(LEFT_PROP);

            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                long usrGrpId = dynamicObject.getLong("id");
                vs.addRow(new Object[]{usrGrpId});
            }
            ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(LEFT_PROP_ENTRY, vs);
            dataModel.endInit();
            this.getView().updateView(LEFT_PROP_ENTRY);
            EntryGrid leftEg = (EntryGrid) this.getCurControl("left_entrygrid");
            // 默认选中左边第一条数据，触发行点击事件初始化标签页数据
            int entryCount = this.getModel().getEntryRowCount((String) getCurControl("left_entrygridkey"));
            // Selecting row 0 and firing entryRowClick runs the same path as a user click, which
            // builds the tabs for that user group.
            if (entryCount > 0) {
                leftEg.selectRows(0);
                leftEg.entryRowClick(0);
            } else {
                // With no user groups, the tabs are built for the role across all groups by
                // passing a null group id.
                DynamicObject role = (DynamicObject) this.getModel().getValue("role");
                if (role == null) {
                    return;
                }
                String roleId = role.getString("id");
                // 跳过第一次选中标签的事件
                this.getPageCache().put("pgcache_skip", "true");
                initDimTab(roleId, null);
            }
        }
    }

    @Override
    protected void init() {
        // The inherited init runs first; without a role nothing more is loaded.
        super.init();

        DynamicObject role = (DynamicObject) this.getModel().getValue("role");
        if (role == null) {
            return;
        }
        String roleId = role.getString("id");
        //是否选中左边的多维度
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));

        // With dimensions on the left only the tabs are built here, and the left rows are loaded
        // by tabSelected when a tab is selected; otherwise the left user groups are loaded, and
        // the first-row click builds the tabs.
        if (isLeftDim) {
            // 加载page标签页数据
            initDimTab(roleId, null);
        } else {
            // 加载左边列表数据
            loadLeftEntryData();
        }
    }

    /**
     * 初始化维度标签台
     *
     * @param roleId   角色id
     * @param usrGrpId 用户组id
     */
    private void initDimTab(String roleId, Long usrGrpId) {
        // Clearing "dimtype" and the existing tab keys means the tab selected at the end always
        // counts as a change in tabSelected.
        Tab tab = (Tab) this.getCurControl("dimtab");
        this.getModel().setValue("dimtype", null);
        delAllDimTabKeys();

        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        // The cache key ends with the group id, or with "null" when usrGrpId is null, because
        // string concatenation turns a null Long into "null".
        String usrGrpHasDimTabKeys = this.getPageCache().get(PGCACHE_PROPHASDIMTABKEYS + "_" + usrGrpId);
        List<String> dimTypes;
        // The database is read in left-dimension mode or when no cached type list exists for this
        // group; otherwise the cached list is reused.
        if (isLeftDim || StringUtils.isEmpty(usrGrpHasDimTabKeys)) {
            // The join keeps only dimension types whose control type row has fsystreefilter = '1',
            // and distinct gives each type once.
            StringBuilder sql = new StringBuilder("select distinct ugr.fdimtype from t_perm_usrgrprole ugr join t_perm_ctrltype ct on (ugr.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') ");
            sql.append(" where ugr.froleid = ? ");
            Object[] objects = new Object[]{roleId};
            // A group id narrows the types to that group; without one, the types held by any group
            // for the role are returned.
            if (usrGrpId != null) {
                sql.append(" and ugr.fusrgrpid = ? ");
                objects = new Object[]{roleId, usrGrpId};
            }
            dimTypes = DB.query(DBRoute.permission, sql.toString(), objects, resultSet -> {
                List<String> result = new ArrayList<>(10);
                while (resultSet.next()) {
                    result.add(resultSet.getString("fdimtype"));
                }
                return result;
            });

            // When no group holds any type yet, the role's own dimension types are used instead,
            // keeping those in the control-type map and dropping "bos_objecttype".
            if (dimTypes.isEmpty()) {
                Set<String> roleIdSet = new HashSet<>(1);
                roleIdSet.add(roleId);
                Map<String, Set<String>> roleDimTypeSetMap = PermRoleHelper.getRoleDimTypeSetMap(roleIdSet, false, true);
                Set<String> dimTypeSet = roleDimTypeSetMap.get(roleId);
                if (dimTypeSet != null && !dimTypeSet.isEmpty()) {
                    Map<String, PermCtrlType> curValidEntPermCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(new PermCtrlTypeReq(Sets.newHashSet("1"), null, null, null, null));
                    Set<String> sysTreeFilterDimTypes = curValidEntPermCtrlTypeMap.keySet();
                    for (String dimType : dimTypeSet) {
                        if (!"bos_objecttype".equals(dimType) && sysTreeFilterDimTypes.contains(dimType)) {
                            dimTypes.add(dimType);
                        }
                    }
                } else {
                    // 当没有维度权限是，直接赋值组织维度去加载
                    dimTypes.add("bos_org");
                }
            }
        } else {
            // The cached JSON list written below for this group is reused without hitting the
            // database.
            dimTypes = SerializationUtils.fromJsonString(usrGrpHasDimTabKeys, List.class);
        }
        // In user-group-left mode, types from pending batch additions are merged in: batch keys
        // containing "usrgrp" and the group id hold entries shaped "dimType$dimId", and the part
        // before "$" is the type, e.g. "bos_org$100" adds "bos_org" if missing.
        if (!isLeftDim) {
            // 如果是批量分配并且有批量选择的数据，则补充批量分配的多维度
            String jsonMap = this.getPageCache().get("pgcache_batchAddDataMap");
            if (!StringUtils.isEmpty(jsonMap)) {
                Map<String, List<String>> batchAddDataMap = (Map<String, List<String>>) SerializationUtils.fromJsonString(jsonMap, Map.class);
                for (Map.Entry<String, List<String>> entry : batchAddDataMap.entrySet()) {
                    String key = entry.getKey();
                    List<String> usrGrpBatchAddData = entry.getValue();
                    if (key.contains("usrgrp") && key.contains(usrGrpId + "") && usrGrpBatchAddData != null) {
                        for (String batchAddData : usrGrpBatchAddData) {
                            String batchAddDimType = batchAddData.split("\\$")[0];
                            if (!dimTypes.contains(batchAddDimType)) {
                                dimTypes.add(batchAddDimType);
                            }
                        }
                    }
                }
            }

            // 记录当前已有权限的多维度，如果重新加载多维度时，则直接到这个缓存中找
            String pgCacheKey = PGCACHE_PROPHASDIMTABKEYS + "_" + usrGrpId;
            this.getPageCache().put(pgCacheKey, SerializationUtils.toJsonString(dimTypes));
            recordKeysWillBeDeleted(pgCacheKey);
        }
        List<String> allTabKeys = new ArrayList<>(10);
        List<Map<String, Object>> items = new ArrayList<>(10);

        // The list can still be empty, for example when none of the role's own types pass the
        // filter above or the cached list is empty; a single localized organization tab is shown
        // then.
        if (dimTypes.isEmpty()) {
            // 没有维度时默认显示组织页签
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("bos_org");
            tabPageAp.setName(new LocaleString(ResManager.loadKDString("组织", "RoleAssignUsrGrpMultiPlugin_0"
                    , "bos-permission-formplugin")));
            items.add(tabPageAp.createControl());
            allTabKeys.add("bos_org");
        } else {
            // 加载维度的名称
            DynamicObjectCollection dimObjCol = QueryServiceHelper.query("perm_ctrltype",
                    "bizobjectid,name",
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

        tab.addControls(items);
        // The tab keys are stored as JSON in "pgcache_dimtabkeys", and the first tab is both
        // selected and activated so it becomes the current tab.
        this.getPageCache().put("pgcache_dimtabkeys", JSON.toJSONString(allTabKeys));

        int size = allTabKeys.size();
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
        if ("role".equals(name)) {
            // 获取新角色
            Object newValue = e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            // Clearing the role is not allowed: the old value is written back, and an empty role
            // that was already empty is left alone.
            if (newValue == null) {
                if (oldValue != null) {
                    this.getModel().setValue("role", oldValue);
                }
                return;
            }

            String newRoleId = ((DynamicObject) newValue).getString("id");
            FormShowParameter fsp = this.getView().getFormShowParameter();
            String pageId = this.getView().getPageId();
            // The page id carries the role id as its first "-" separated segment; replacing it
            // gives the page id for the new role, e.g. "R1-x" becomes "R2-x" for role R2.
            String[] pageIdSplit = pageId.split("-");

            // 获取旧角色数据
            String oldRoleId = pageIdSplit[0];
            pageIdSplit[0] = newRoleId;
            String newPageId = String.join("-", pageIdSplit);
            // 查询新pageId对应的页面
            IFormView newFv = this.getView().getViewNoPlugin(newPageId);
            // If a page for the new role is already open, this view removes its changed flag (set
            // in closedCallBack), closes, and hands focus to the open page.
            if (newFv != null) {
                // 关闭当前页面，激活已打开的页面
                this.getPageCache().remove("pgcache_dataChanged");
                this.getView().close();
                newFv.activate();
                this.getView().sendFormAction(newFv);
            } else {
                // 更换到新pageId
                fsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
                fsp.setPageId(newPageId);
                StringBuilder sbErrorInfo = new StringBuilder();

                // 已经是修改状态
                if (fsp.getStatus().equals(OperationStatus.EDIT)) {
                    // 释放旧角色id
                    MutexHelper.release("perm_role", "donothing_roleassignorgusrgrp", oldRoleId);
                }

                // 申请新角色的互斥锁
                if (MutexHelper.require(this.getView(), "perm_role", newRoleId, "donothing_roleassignorgusrgrp", true, sbErrorInfo)) {
                    this.getView().setStatus(OperationStatus.EDIT);
                } else {
                    this.getView().setStatus(OperationStatus.VIEW);
                    this.getView().showMessage(sbErrorInfo.toString());
                }
                init();
            }
        }
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid eg = (EntryGrid) source;
            String key = eg.getKey();

            // Clicks on a right grid, whose key contains "right", need no reload and are ignored.
            if (key.contains("right")) {
                return;
            }

            // The right grid, found through the current control "right_entrygridkey", is cleared
            // first so only rows for the new selection appear.
            this.getModel().deleteEntryData((String) this.getCurControl("right_entrygridkey"));
            int[] rows = eg.getSelectRows();
            int length = rows.length;
            // Validity time columns appear only when time validation is enabled.
            if (PermCommonUtil.isEnableValidateTime()) {
                this.getView().setVisible(true, PROP_STARTTIME, "dim_starttime", PROP_ENDTIME, "dim_endtime");
            }
            this.getView().setVisible(true, "baritem_right_dim_delete", BARITEM_RIGHT_PROP_DELETE);
            Tab tab = (Tab) this.getCurControl("dimtab");

            //是否选中左边的多维度
            boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
            if (0 == length) {
                this.getView().setVisible(false, PROP_ALL_INCLUDE, "dim_all_include", PROP_ALL_NOTINCLUDE,
                        "dim_all_notinclude");
            } else if (1 == length) {
                int row = rows[0];

                // 获取左边选择的数据
                DynamicObject selLeftObj = (DynamicObject) this.getModel().getValue((String) this.getCurControl("left_entrydatakey"), row);
                if (selLeftObj == null) {
                    return;
                }

                // In user-group-left mode a single selection rebuilds the tabs for that group;
                // with dimensions on the left it loads the user groups of that dimension into the
                // right grid.
                if (!isLeftDim) {
                    DynamicObject role = (DynamicObject) this.getModel().getValue("role");
                    if (role == null) {
                        return;
                    }
                    String roleId = role.getString("id");

                    // 加载page标签页数据
                    initDimTab(roleId, selLeftObj.getLong("id"));
                } else {
                    // 加载右边列表数据
                    loadRightEntryData(selLeftObj.getLong("id"));

                    String curCtrlType = tab.getCurrentTab();
                    boolean isOrgDim = "bos_org".equals(curCtrlType);

                    // 只有组织维度显示包含下级相关字段
                    this.getView().setVisible(isOrgDim, PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE,
                            "dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude");
                }
            } else if (length > 1) {
                // For several selected rows, user-group-left mode shows the role's types across
                // all groups, and the per-row columns and delete buttons are hidden because the
                // right grid stays empty.
                if (!isLeftDim) {
                    DynamicObject role = (DynamicObject) this.getModel().getValue("role");
                    if (role == null) {
                        return;
                    }
                    String roleId = role.getString("id");
                    // 加载page标签页数据
                    initDimTab(roleId, null);
                }

                this.getView().setVisible(false, PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE, "dim_all_include",
                        PROP_ALL_NOTINCLUDE, "dim_all_notinclude", "baritem_right_dim_delete", BARITEM_RIGHT_PROP_DELETE,
                        PROP_STARTTIME, "dim_starttime", PROP_ENDTIME, "dim_endtime");
            }
            // 检查当前的维度表示是否是单组织，如果是单组织，则隐藏包含下级权限和全部包含，全部不包含
            boolean isSingleOrg = PermFormCommonUtil.isSingleOrg("bos_org");
            if (isSingleOrg) {
                this.getView().setVisible(false, PROP_INCLUDESUBORG, PROP_ALL_INCLUDE, PROP_ALL_NOTINCLUDE);
            }
        }

    }

    /**
     * 加载左边选中行对应的右边数据
     *
     * @param leftEntryDataId 左边选中行id
     */
    private void loadRightEntryData(Long leftEntryDataId) {
        // Builds the right grid for one left row by merging the edits already buffered for it,
        // database rows when nothing is buffered, and pending batch additions keyed "type$id".
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get("pgcache_isleftdim"));
        String curDimType = (String) this.getModel().getValue("dimtype");

        // 获取角色id
        DynamicObject role = (DynamicObject) this.getModel().getValue("role");
        if (role == null) {
            return;
        }
        String roleId = role.getString("id");
        // New or revived rows get this far-future end time by default.
        Date defalueEndTime = DateUtil.toDate("2999-12-31 23:59:59", "yyyy-MM-dd HH:mm:ss");

        // 获取新增的数据
        Set<String> batchAddDataSet = getAndRemoveBatchAddDataByLeftEntryId(Collections.singletonList(leftEntryDataId), true);

        // 查询已经修改的数据
        List<DimUserEdit> dimUserEdits = getLoadedAndModifiedDataByLeftId(leftEntryDataId);
        boolean needToSearchDb = true;
        if (dimUserEdits.isEmpty()) {
            // Left rows deleted before they were ever loaded are listed under
            // "pgcache_notLoadedButDel_LeftIds" as "dimType$id" or "usrgrp$id"; for those the
            // database is skipped and an empty list is recorded for the row.
            String delDimIds = this.getPageCache().get("pgcache_notLoadedButDel_LeftIds");
            if (StringUtils.isNotEmpty(delDimIds)) {
                List<String> delLeftIdsList = SerializationUtils.fromJsonString(delDimIds, List.class);
                String key = isLeftDim ? curDimType + "$" + leftEntryDataId : "usrgrp$" + leftEntryDataId;
                if (delLeftIdsList.contains(key)) {
                    needToSearchDb = false;
                    recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
                }
            }

            List<UgRoleDim> permUsrGrpRoleList = null;
            if (needToSearchDb) {
                // 查询数据库中的数据用于填充
                if (isLeftDim) {
                    permUsrGrpRoleList = UserGroupHelper.getUsrGrpRoleList(
                            Collections.singleton(roleId), null, null, Collections.singleton(leftEntryDataId), curDimType);
                } else {
                    StringBuilder sql = new StringBuilder("select fdimtype, fincludesub, fdimid, fstarttime, fendtime ");
                    sql.append(" from t_perm_usrgrprole ");
                    sql.append(" where froleid = ? and fusrgrpid = ? ");
                    sql.append(" order by fdimid asc ");
                    Object[] params = new Object[]{roleId, leftEntryDataId};

                    permUsrGrpRoleList = DB.query(DBRoute.basedata, sql.toString(), params, resultSet -> {
                        List<UgRoleDim> result = new ArrayList<>(10);
                        while (resultSet.next()) {
                            UgRoleDim ugRoleDim = new UgRoleDim();
                            ugRoleDim.setRoleId(roleId);
                            ugRoleDim.setDimType(resultSet.getString("fdimtype"));
                            ugRoleDim.setIncludeSub(resultSet.getString("fincludesub"));
                            ugRoleDim.setUsrGrpId(leftEntryDataId);
                            ugRoleDim.setDimId(resultSet.getLong("fdimid"));
                            ugRoleDim.setStarttime(resultSet.getTimestamp("fstarttime"));
                            ugRoleDim.setEndtime(resultSet.getTimestamp("fendtime"));
                            result.add(ugRoleDim);
                        }
                        return result;
                    });
                }
            }

            // With nothing stored and nothing pending, the empty list is still recorded so the row
            // counts as loaded, and no grid rows are built.
            if ((permUsrGrpRoleList == null || permUsrGrpRoleList.isEmpty()) && batchAddDataSet.isEmpty()) {
                // 记录当前用户组加载标识到缓存中
                recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
                return;
            } else {
                if (permUsrGrpRoleList != null) {
                    // Each database row becomes an edit with status NONE, and a stored include-sub
                    // value of "1" becomes true.
                    for (UgRoleDim ugRoleDim : permUsrGrpRoleList) {
                        DimUserEdit dimUserEdit = new DimUserEdit();
                        Long dimId = ugRoleDim.getDimId();
                        dimUserEdit.setDimId(dimId);
                        Long usrGrpId = ugRoleDim.getUsrGrpId();
                        dimUserEdit.setUsrGrpId(usrGrpId);
                        dimUserEdit.setIncludeSub("1".equals(ugRoleDim.getIncludeSub()));
                        dimUserEdit.setStartTime(ugRoleDim.getStarttime());
                        dimUserEdit.setEndTime(ugRoleDim.getEndtime());
                        dimUserEdit.setDataStatus(DimUserEdit.DataStatus.NONE);
                        dimUserEdit.setDimType(ugRoleDim.getDimType());

                        dimUserEdits.add(dimUserEdit);

                        // 因为是从数据库查询到的数据，所有如果新增中存在，表示是之前有的数据可能是需要从逻辑删变成有效
                        if (isLeftDim) {
                            batchAddDataSet.remove("usrgrp$" + usrGrpId);
                        } else {
                            batchAddDataSet.remove(ugRoleDim.getDimType() + "$" + dimId);
                        }
                    }
                }
            }
        } else {
            // 查询新增中的数据，因为可能之前的数据是已经逻辑删的数据，需要变成有效
            if (!batchAddDataSet.isEmpty()) {
                for (DimUserEdit dimUserEdit : dimUserEdits) {
                    DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                    String loadedData;
                    if (isLeftDim) {
                        Long usrGrpId = dimUserEdit.getUsrGrpId();
                        loadedData = "usrgrp$" + usrGrpId;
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
                            dimUserEdit.setEndTime(defalueEndTime);
                        }
                    }
                }
            }
        }

        // Remaining additions become INSERT rows; "bos_org$100" yields user group 100 with the
        // current type when dimensions are on the left, or dimension 100 of type bos_org when user
        // groups are on the left.
        for (String addData : batchAddDataSet) {
            DimUserEdit dimUserEdit = new DimUserEdit();
            String[] split = addData.split("\\$");
            if (isLeftDim) {
                dimUserEdit.setDimId(leftEntryDataId);
                dimUserEdit.setUsrGrpId(Long.valueOf(split[1]));
                dimUserEdit.setDimType(curDimType);
            } else {
                dimUserEdit.setDimId(Long.valueOf(split[1]));
                dimUserEdit.setUsrGrpId(leftEntryDataId);
                dimUserEdit.setDimType(split[0]);
            }
            dimUserEdit.setDataStatus(DimUserEdit.DataStatus.INSERT);
            dimUserEdit.setEndTime(defalueEndTime);
            dimUserEdits.add(dimUserEdit);
        }

        // 记录当前用户组加载标识到缓存中
        recordLoadedAndModifiedDataToCache(leftEntryDataId, dimUserEdits);
        if (dimUserEdits.isEmpty()) {
            return;
        }

        this.getModel().beginInit();
        // 填充右边的表单组件
        boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
        TableValueSetter vs = new TableValueSetter();
        // tempSet keeps one grid row per user group or dimension id, in list order.
        Set<Long> tempSet = new LinkedHashSet<>(dimUserEdits.size());
        if (isLeftDim) {
            vs.addField(RIGHT_PROP);
            vs.addField(PROP_INCLUDESUBORG);
            if (enableValidateTime) {
                vs.addField(PROP_STARTTIME);
                vs.addField(PROP_ENDTIME);
            }
            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                String dimType = dimUserEdit.getDimType();
                // Deleted entries and entries of other dimension types stay in the buffer but are
                // not shown; only the current tab's type is displayed.
                if (dataStatus.equals(DimUserEdit.DataStatus.DELETE) || !dimType.equals(curDimType)) {
                    continue;
                }
                Long usrGrpId = dimUserEdit.getUsrGrpId();
                if (!tempSet.add(usrGrpId)) {
                    continue;
                }
                Boolean includeSub = dimUserEdit.getIncludeSub();
                if (enableValidateTime) {
                    Date startTime = dimUserEdit.getStartTime();
                    Date endTime = dimUserEdit.getEndTime();
                    vs.addRow(new Object[]{usrGrpId, includeSub, startTime, endTime});
                } else {
                    vs.addRow(new Object[]{usrGrpId, includeSub});
                }
            }
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(RIGHT_PROP_ENTRY, vs);
            this.getModel().endInit();
            this.getView().updateView(RIGHT_PROP_ENTRY);

        } else {
            vs.addField("right_dimtype");
            vs.addField("right_dimnum");
            vs.addField("right_dimname");
            vs.addField("dim_includesuborg");
            if (enableValidateTime) {
                vs.addField("dim_starttime");
                vs.addField("dim_endtime");
            }

            // A non-null list limits the shown dimensions to the ids it contains; a null list
            // applies no limit.
            List<Long> hasPermOrgs = getAdminChargeOrgAndBizUnit(curDimType);

            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                String dimType = dimUserEdit.getDimType();
                if (dataStatus.equals(DimUserEdit.DataStatus.DELETE) || !dimType.equals(curDimType)) {
                    continue;
                }
                Long dimId = dimUserEdit.getDimId();
                if (!tempSet.add(dimId) || (hasPermOrgs != null && !hasPermOrgs.contains(dimId))) {
                    continue;
                }
                List<Long> dimIdList = new ArrayList<>(1);
                dimIdList.add(dimId);
                // Each dimension is looked up one at a time; ids the lookup does not find get no
                // row.
                Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(dimIdList, curDimType);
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
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("right_dim_entry", vs);

            this.getModel().endInit();
            this.getView().updateView("right_dim_entry");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Both add buttons open the user group list; validateOrGetCurData returns the ids already
        // present, or null, in which case nothing opens.
        if (BARITEM_LEFT_PROP_ADD.equals(itemKey) || BARITEM_RIGHT_PROP_ADD.equals(itemKey)) {
            Set<String> curData = validateOrGetCurData();
            if (curData != null) {
                Set<Long> rowLongIdSet = new HashSet<>(curData.size());
                for (String rowId : curData) {
                    rowLongIdSet.add(Long.parseLong(rowId));
                }
                // 添加用户组
                ListShowParameter lsp = ShowFormHelper.createShowListForm("bos_usrgrp", true, 0);
                lsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ADDUSRGRP));
                lsp.setFormId("bos_usrgrptreelistf7");
                lsp.setCaption(ResManager.loadKDString("用户组", "RoleAssignUsrGrpMultiPlugin_1", "bos-permission-formplugin"));
                List<QFilter> qFilters = lsp.getListFilterParameter().getQFilters();
                // Groups already in the grid are filtered out of the multi-select list, and the
                // selection returns through closedCallBack under CLOSECALLBACK_ADDUSRGRP.
                qFilters.add(new QFilter("id", "not in", rowLongIdSet));
                lsp.setListFilterParameter(new ListFilterParameter(qFilters, null));
                getView().showForm(lsp);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (CLOSECALLBACK_ADDUSRGRP.equals(actionId) || "closeCallBack_addDim".equals(actionId)) {
            // Only a list selection is handled; any other return value, including null, is
            // ignored.
            if (!(returnData instanceof ListSelectedRowCollection)) {
                return;
            }

            ListSelectedRowCollection lsrc = (ListSelectedRowCollection) returnData;
            int size = lsrc.size();
            Set<String> selIdSet = new LinkedHashSet<>(size);

            // Primary keys are turned into strings in a LinkedHashSet, so duplicates collapse and
            // selection order is kept.
            for (ListSelectedRow listSelectedRow : lsrc) {
                Object pkValue = listSelectedRow.getPrimaryKeyValue();
                selIdSet.add(pkValue + "");
            }

            // The changed flag is set before the rows are added; propertyChanged removes it when
            // this page closes in favour of another.
            this.getPageCache().put("pgcache_dataChanged", "true");
            if (CLOSECALLBACK_ADDUSRGRP.equals(actionId)) {
                // 添加用户组
                addPropsToView(selIdSet);
            } else {
                // 添加多维度
                addDimsToView(selIdSet);
            }
        } else if (Objects.equals(actionId, "taskcloseback")) {
            // 异步任务回调处理
            taskCallBack(closedCallBackEvent.getReturnData());
        }
    }


    @Override
    protected String getJobName() {
        // The job name and its LocaleString form use the same resource key, so both read the same
        // text.
        return ResManager.loadKDString("通用角色分配用户组", "RoleAssignUsrGrpMultiPlugin_3", "bos-permission-formplugin");
    }

    @Override
    protected LocaleString getJobNameLocaleString() {
        return ResManager.getLocaleString("通用角色分配用户组", "RoleAssignUsrGrpMultiPlugin_3", "bos-permission-formplugin");
    }

    @Override
    protected Map<String, Object> getTaskParameters() {
        // Without a role no task parameters are produced; otherwise the inherited parameters get
        // the role's id, number and name added.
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
        // The save task is named by its fully qualified class name rather than a class reference.
        return "kd.bos.permission.formplugin.task.RoleAssignUsrGrpMultiTask";
    }

    /**
     * 记录保存操作日志
     */
    @Override
    protected void addSavePermLog() {
        // Expects a role to be set, since its key and name are read without a null check; the log
        // text is passed both as a multi-language template with its parameters and as one string
        // already formatted in the current language.
        String opName = getJobName();
        IDataModel dataModel = this.getModel();
        DynamicObject role = (DynamicObject) dataModel.getValue("role");
        String roleId = (String) role.getPkValue();
        String roleName = role.getString("name");
        String formNum = dataModel.getDataEntityType().getName();

        MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("通用角色分配用户组",
                "RoleAssignUsrGrpMultiPlugin_3", "bos-permission-formplugin");
        MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("对通用角色：%1$s (id = %2$s) %3$s，操作成功。",
                "RoleAssignUserMultiPlugin_10", "bos-permission-formplugin");
        String[] opDescParam = new String[]{roleName, roleId, opName};
        String oldOpDescription = String.format(ResManager.loadKDString("对通用角色：%1$s (id = %2$s) %3$s，操作成功。",
                "RoleAssignUserMultiPlugin_10", "bos-permission-formplugin"), roleName, roleId, opName);
        PermCommonUtil.addLog(null, formNum, null, "1", "save",
                opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription,
                null, null, "secm");
    }
}
