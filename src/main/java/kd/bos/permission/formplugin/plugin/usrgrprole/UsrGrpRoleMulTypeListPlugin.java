/*
 * Drives the list of records that assign common roles to user groups, for two list layouts told
 * apart by bill form id: one ordered by role, the other by user group. A search in the filter
 * panel stores flags in the page cache: the control-type-empty state, a no-condition flag,
 * over-100 flags and the search-mode flag. beforeF7Select, setFilter and the list data provider,
 * which receives the same cache, use them. setFilter turns fast-search text filters into id "in"
 * filters and appends a default sort. Delete operations carry serialized maps to the server in the
 * operate option. Hyperlinks open assignment pages in new tabs under a mutex lock.
 */
package kd.bos.permission.formplugin.plugin.usrgrprole;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.Delete;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.plugin.dataprovider.UsrGrpRoleMulTypeListProvider;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.usrgrprole.GetUsrGrpRoleDimReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.UsrGrpRoleService;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.permission.util.PermFilterUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 用户组分配通用角色权限记录
 */
public class UsrGrpRoleMulTypeListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {

    /**
     * Used only by billListHyperLinkClick, to log exceptions that it catches and does not rethrow.
     */
    private static Log logger = LogFactory.getLog(kd.bos.permission.formplugin.plugin.usrgrprole.UsrGrpRoleMulTypeListPlugin.class);

    /**
     * Rewrites the multi-basedata type of the "dimtype" field once per page. The
     * "reWriteMultiBasedataType" flag in the page cache makes every later call skip the rewrite
     * and go straight to the parent implementation.
     */
    @Override
    public void billListGetEntityType(GetEntityTypeEventArgs args) {
        IPageCache pageCache = this.getPageCache();
        String reWriteMultiBasedataType = pageCache.get("reWriteMultiBasedataType");
        if (!Objects.equals("1", reWriteMultiBasedataType)) {
            String controlFlag = "dimtype";
            IsoDimHelper.reWriteMultiBasedataType(args, controlFlag, null);
            pageCache.put("reWriteMultiBasedataType", "1");
        }
        super.billListGetEntityType(args);
    }

    /**
     * Fills the export-only import_dimtype column. It loads every perm_ctrltype record once and
     * indexes them by business object id. Each exported row whose dimtype equals some record's
     * bizobjectid_id gets that record, and otherwise an empty string. Rows with an empty id, or
     * without the import_dimtype property, are left as they are.
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] datas = e.getQueryValues();
        if (null == datas || Objects.equals(0, datas.length)) {
            return;
        }
        Set<String> mainIdSet = Arrays.stream(datas).map(x -> x.getString("id")).collect(Collectors.toSet());
        if (null == mainIdSet || mainIdSet.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> permctrltypeMap = new HashMap<>(8);
        // A null filter loads all control types. The map key is bizobjectid_id, so when two
        // records share a key the later one wins.
        DynamicObject[] perm_ctrltypes = BusinessDataServiceHelper.load("perm_ctrltype", "id,number,name, bizobjectid_id", null, null);
        for (DynamicObject dyn : perm_ctrltypes) {
            permctrltypeMap.put(dyn.getString("bizobjectid_id"), dyn);
        }
        for (DynamicObject data : datas) {
            String mainId = data.getString("id");
            if (StringUtils.isEmpty(mainId)) {
                continue;
            }
            if (data.containsProperty("import_dimtype")) {
                DynamicObject dimTypeDyn = permctrltypeMap.get(data.getString("dimtype"));
                data.set("import_dimtype", null == dimTypeDyn ? "" : dimTypeDyn);
            }
        }
    }

    /**
     * Registers this plugin on the "filtercontainerap" filter panel, so that beforeF7Select
     * receives the lookups opened from that panel.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ListView listView = (ListView) e.getSource();
        listView.getListModel();
        FilterContainer filterContainer = this.getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }

    /**
     * Narrows the lookup lists in the filter panel. The role lookup gets the common-role filter
     * built with an empty dimType and app list. The control-object lookup is refused until a
     * control type is set. Either filter is added only when PermFilterUtil returns a non-null one.
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String fieldName = event.getFieldName();
        switch (fieldName) {
            case "role.id": {
                Map<String, Object> roleParamMap = new HashMap<>(8);
                roleParamMap.put("dimType", "");
                roleParamMap.put("filterAppNumsStr", "");
                roleParamMap.put("roleIdField", "id");
                QFilter roleFilter = PermFilterUtil.getComRoleQfilter(roleParamMap);
                if (null != roleFilter) {
                    event.getQfilters().add(roleFilter);
                }
                break;
            }
            case "dimtype.id": {
                // 先要选择权限控制类型
                String comFilter_dimType_isEmpty = this.getPageCache().get("comFilter_dimType_isEmpty");
                // The flag is written by filterContainerSearchClick. When it is absent (no search
                // yet, or no dimtype filter) or "1" (a dimtype filter with a null value), the
                // lookup is cancelled and a tip is shown.
                if (StringUtils.isEmpty(comFilter_dimType_isEmpty) || Objects.equals("1", comFilter_dimType_isEmpty)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置“权限控制类型”。", "UserDirectPermListPlugin_1", "bos-permission-formplugin"));
                    event.setCancel(true);
                    break;
                }
                boolean enableJustShowAdminCharged = PermCommonUtil.isEnableJustShowAdminCharged();
                Map<String, Object> paramMap = new HashMap<>(8);
                paramMap.put("dimObjIdField", "id");
                paramMap.put("dimType", null);
                // The current user id and the admin-charged switch go into the parameters that
                // PermFilterUtil uses to build the control-object filter.
                paramMap.put("userId", RequestContext.get().getCurrUserId());
                paramMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged);
                QFilter dimObjQfilter = PermFilterUtil.getDimObjQfilter(paramMap);
                if (null != dimObjQfilter) {
                    event.getQfilters().add(dimObjQfilter);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs on each search in the filter panel and records state in the page cache for later reads;
     * it never changes the query itself. Each key is either rewritten or removed on every search,
     * so a flag left from an earlier search does not stay behind.
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        QFilter roleIdFilter = args.getQFilter("role.id");
        QFilter usrgrpIdFilter = args.getQFilter("usrgrpid.id");
        QFilter permCtrlTypeFilter = args.getQFilter("dimtype");
        QFilter permCtrlObjIdFilter = args.getQFilter("dimid.id");

        List<QFilter> fastQFilters = args.getFastQFilters();
        List<QFilter> qFilters = null == args.getFilterParameter() ? new ArrayList<>(0) : args.getFilterParameter().getQFilters();
        IPageCache pageCache = this.getPageCache();
        // Three states: "1" when a dimtype filter is present with a null value, "0" when it has a
        // value, and removed when there is no dimtype filter at all.
        if (null != permCtrlTypeFilter) {
            Object value = permCtrlTypeFilter.getValue();
            if (null == value) {
                pageCache.put("comFilter_dimType_isEmpty", "1");
            } else {
                pageCache.put("comFilter_dimType_isEmpty", "0");
            }
        } else {
            pageCache.remove("comFilter_dimType_isEmpty");
        }
        // isSearchMode is cleared only when the role, user group, control type and control object
        // filters are all absent and there are no fast filters. setFilter sets it again whenever
        // the event carries any qFilters.
        if (null == roleIdFilter &&
                null == usrgrpIdFilter &&
                null == permCtrlTypeFilter &&
                null == permCtrlObjIdFilter &&
                CollectionUtils.isEmpty(fastQFilters)) {
            this.getPageCache().remove("isSearchMode");
        }
        // noWhere becomes "1" only when the role, user group and control type filters are all
        // absent and both the fast filter list and the filter-parameter list are empty. The
        // control-object filter is not checked here.
        if (null == roleIdFilter && null == usrgrpIdFilter && null == permCtrlTypeFilter && CollectionUtils.isEmpty(fastQFilters) && CollectionUtils.isEmpty(qFilters)) {
            this.getPageCache().put("noWhere", "1");
        } else {
            this.getPageCache().remove("noWhere");
        }
        //通用角色不能超过100。
        this.checkQueryCount(roleIdFilter, "tooMuchRole", null);
        //用户组不能超过100。
        this.checkQueryCount(usrgrpIdFilter, "tooMuchUsrGrp", null);
        //权限控制对象不能超过100。
        this.checkQueryCount(permCtrlObjIdFilter, "tooMuchDimId", "dimtype");
    }

    /**
     * Puts "1" under the key type when the filter value holds more than 100 entries, and removes
     * the key in every other case. Two value shapes count: a plain List, or a
     * MultiBaseDataFilterValue that has a non-empty base data name, the expected join property and
     * an inner List. For example, 101 selected roles set tooMuchRole to "1", while 100 remove it.
     */
    private void checkQueryCount(QFilter qFilter, String type, String joinP) {
        IPageCache pageCache = this.getPageCache();
        if (null == qFilter) {
            pageCache.remove(type);
            return;
        }
        if (null == qFilter.getValue()) {
            pageCache.remove(type);
            return;
        }
        Object value = qFilter.getValue();
        if (value instanceof List) {
            List<Object> valueList = (List<Object>) qFilter.getValue();
            if (CollectionUtils.isNotEmpty(valueList) && valueList.size() > 100) {
                pageCache.put(type, "1");
            } else {
                pageCache.remove(type);
            }
            return;
        }
        if (value instanceof MultiBaseDataFilterValue) {
            MultiBaseDataFilterValue multiBaseDataFilterValue = (MultiBaseDataFilterValue) value;
            String baseDataName = multiBaseDataFilterValue.getBaseDataName();
            String joinProperty = multiBaseDataFilterValue.getJoinProperty();
            if (StringUtils.isNotEmpty(baseDataName) && Objects.equals(joinP, joinProperty) &&
                    null != multiBaseDataFilterValue.getValue() &&
                    multiBaseDataFilterValue.getValue() instanceof List &&
                    ((List) multiBaseDataFilterValue.getValue()).size() > 100) {
                pageCache.put(type, "1");
            } else {
                pageCache.remove(type);
            }
            return;
        }
        pageCache.remove(type);
    }

    /**
     * After the parent runs, the cached flags are checked in a fixed order: noWhere, then role,
     * user group and control object counts. The first flag that is set shows an error and returns
     * early. In that case no fast filter is converted, isSearchMode is not set and no default sort
     * is added.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String noWhere = this.getPageCache().get("noWhere");
        if (Objects.equals("1", noWhere)) {
            this.getView().showErrorNotification(ResManager.loadKDString("“通用角色”、“用户组”、“权限控制类型”不能同时为空，请至少输入一项。", "UsrGrpRoleMulTypeListPlugin_0", "bos-permission-formplugin"));
            return;
        }

        String tooMuchRole = this.getPageCache().get("tooMuchRole");
        if (Objects.equals("1", tooMuchRole)) {
            this.getView().showErrorNotification(ResManager.loadKDString("“通用角色”不能超过100个。", "PermUserRoleMulTypeListPlugin_1", "bos-permission-formplugin"));
            return;
        }

        String tooMuchUsrGrp = this.getPageCache().get("tooMuchUsrGrp");
        if (Objects.equals("1", tooMuchUsrGrp)) {
            this.getView().showErrorNotification(ResManager.loadKDString("“用户组”不能超过100个。", "UsrGrpRoleMulTypeListPlugin_1", "bos-permission-formplugin"));
            return;
        }

        String tooMuchDimId = this.getPageCache().get("tooMuchDimId");
        if (Objects.equals("1", tooMuchDimId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("“权限控制对象”不能超过100个。", "PermUserRoleMulTypeListPlugin_3", "bos-permission-formplugin"));
            return;
        }

        // Each pass calls fast2Normal, which advances the iterator exactly once through next();
        // the loop header has no step of its own. Converted filters are gathered apart and added
        // after the loop, so the list changes during iteration only through iterator.remove.
        List<QFilter> qFilters = e.getQFilters();
        if (CollectionUtils.isNotEmpty(qFilters)) {
            List<QFilter> fastQfilter2Qfilter = new ArrayList<>(10);
            for (Iterator<QFilter> iterator = qFilters.iterator(); iterator.hasNext(); ) {
                fast2Normal(fastQfilter2Qfilter, iterator);
            }
            if (CollectionUtils.isNotEmpty(fastQfilter2Qfilter)) {
                e.getQFilters().addAll(fastQfilter2Qfilter);
            }
            // Set whenever the event has any qFilters, even when none of them was converted.
            this.getPageCache().put("isSearchMode", "1");
        }
        // 根据通用角色分配用户组时，排序字段有改变
        StringBuilder appendOrderStr = new StringBuilder();
        ListView view = (ListView) this.getView();
        String billFormId = view.getBillFormId();
        // True unless the form is perm_usrgrprole_layout. In that case the default sort starts
        // with role.number; otherwise it starts with usrgrpid.number.
        boolean roleAssignUsrGrp = roleAssignUsrGrp(billFormId);
        if (roleAssignUsrGrp) {
            appendOrderStr.append("role.number, dimtype, dimid, usrgrpid.number");
        } else {
            appendOrderStr.append("usrgrpid.number, role.number, dimtype, dimid");
        }

        // A sort chosen by the user stays first and the default becomes a tie-breaker. For
        // example, "dimid desc" on the user-group layout becomes "dimid desc,usrgrpid.number,
        // role.number, dimtype, dimid".
        String orderBy = e.getOrderBy();
        if (StringUtils.isEmpty(orderBy)) {
            e.setOrderBy(appendOrderStr.toString());
        } else {
            e.setOrderBy(orderBy + ',' + appendOrderStr);
        }
    }

    /**
     * Takes one filter from the iterator. Only an ftlike filter with property "1" and a value of
     * the form "field#text" is handled. The text becomes %text%, the matching perm_role or
     * bos_usrgrp ids are gathered through SqlUtil.getIdSet, and the filter is swapped for a role
     * or usrgrpid "in" filter. For example, "usrgrpid.name#sales" becomes a "like %sales%" search
     * on group names, then usrgrpid in those ids. Any other filter stays in the list untouched.
     */
    private static void fast2Normal(List<QFilter> fastQfilter2Qfilter, Iterator<QFilter> iterator) {
        QFilter filter = iterator.next();
        if (null == filter) {
            return;
        }
        String cp = filter.getCP();
        String property = filter.getProperty();
        if (!(Objects.equals("ftlike", cp) && Objects.equals("1", property))) {
            return;
        }
        Object valueObj = filter.getValue();
        if (null == valueObj) {
            return;
        }
        // The value of an ftlike filter is taken to be a String here.
        String value = (String) valueObj;
        // With limit 2, only the first '#' splits, so "role.name#a#b" searches for "a#b". An empty
        // text after '#' leaves the filter as it is.
        String[] split = value.split("#", 2);
        if (null == split || !Objects.equals(2, split.length)) {
            return;
        }
        if (StringUtils.isEmpty(split[1])) {
            return;
        }
        String searchContent = String.format("%s%s%s", "%", split[1], "%");
        // The prefix chooses the table to search and the target field. A value whose prefix is
        // none of the four leaves the original filter in place.
        if (value.startsWith("role.number#")) {
            Set<Object> idSet = SqlUtil.getIdSet("perm_role", Lists.newArrayList(new QFilter("number", "like", searchContent)));
            fastQfilter2Qfilter.add(new QFilter("role", "in", idSet));
            iterator.remove();
            return;
        }
        if (value.startsWith("role.name#")) {
            Set<Object> idSet = SqlUtil.getIdSet("perm_role", Lists.newArrayList(new QFilter("name", "like", searchContent)));
            fastQfilter2Qfilter.add(new QFilter("role", "in", idSet));
            iterator.remove();
            return;
        }
        if (value.startsWith("usrgrpid.number#")) {
            Set<Object> idSet = SqlUtil.getIdSet("bos_usrgrp", Lists.newArrayList(new QFilter("number", "like", searchContent)));
            fastQfilter2Qfilter.add(new QFilter("usrgrpid", "in", idSet));
            iterator.remove();
            return;
        }
        if (value.startsWith("usrgrpid.name#")) {
            Set<Object> idSet = SqlUtil.getIdSet("bos_usrgrp", Lists.newArrayList(new QFilter("name", "like", searchContent)));
            fastQfilter2Qfilter.add(new QFilter("usrgrpid", "in", idSet));
            iterator.remove();
        }
    }

    /**
     * The provider gets this page's cache and view, so the flags written here during a search are
     * available to it.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new UsrGrpRoleMulTypeListProvider(getPageCache(), this.getView()));
    }

    /**
     * For the delete button, an empty selection shows a tip and cancels the click. The confirm
     * message is then set according to the layout.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "tbldel":
                // 删除
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection listSelectedData = billList.getSelectedRows();
                if (CollectionUtils.isEmpty(listSelectedData)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。",
                            "PermUserRoleMulTypeListPlugin_4", "bos-permission-formplugin"));
                    evt.setCancel(true);
                }
                String confirmTips = ResManager.loadKDString("用户组分配通用角色记录删除后，所选通用角色的对应权限也同步删除，确认删除？", "UsrGrpRoleMulTypeListPlugin_3", "bos-permission-formplugin");
                AbstractListView abstractListView = (AbstractListView) this.getView();
                String billFormId = abstractListView.getBillFormId();
                // perm_roleusrgrp_layout gets wording about the selected user groups' permissions.
                // Every other form keeps the wording about the selected common roles.
                if (Objects.equals("perm_roleusrgrp_layout", billFormId)) {
                    // 当前页面是通用角色分配用户组，删除提示变成
                    confirmTips = ResManager.loadKDString("通用角色分配用户组记录删除后，所选用户组的对应权限也同步删除，确认删除？", "UsrGrpRoleMulTypeListPlugin_2", "bos-permission-formplugin");
                }
                ((AbstractListView) this.getView()).setConfirmDeleteMsg(confirmTips);
                break;
            default:
                break;
        }
    }

    /**
     * For a Delete operation, fills the operate option with variables that the delete operation
     * receives. The permission-log variables are added only when the permission log is enabled. It
     * always adds, as JSON strings, the selected primary keys mapped to row keys, the control type
     * map, and the has-permission results for the current user per dimension type.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Object source = e.getSource();
        if (source instanceof Delete) {
            OperateOption option = ((FormOperate) e.getSource()).getOption();
            boolean enabledPermLog = PermCommonUtil.isEnablePermLog();
            if (enabledPermLog) {
                // 操作分析记录日志
                option.setVariableValue("ENTSAVE_PERMLOG", "1");
                option.setVariableValue("permlog_op", "delete");
                option.setVariableValue("permlog_opbtn", ConstantsHelper.getDel());
                String value = "kd.bos.permission.formplugin.plugin.usrgrprole.UsrGrpRoleMulTypeListPlugin.beforeDoOperation";
                option.setVariableValue("permlog_interfacemethod", value);
                ListView view = (ListView) this.getView();
                String billFormId = view.getBillFormId();
                boolean roleAssignUsrGrp = roleAssignUsrGrp(billFormId);
                // The log business type follows the layout: the role-assign-group type unless the
                // form is perm_usrgrprole_layout.
                String permlog_busitype = roleAssignUsrGrp ? "common_role_assignusrgrplist_del" : "usrgrp_assigncomrolelist_del";
                option.setVariableValue("permlog_busitype", permlog_busitype);
                option.setVariableValue("permlog_formnum", billFormId);
            }
            // Keys are String.valueOf of each primary key, so they stay strings in JSON; if the
            // same key appears twice, the last row key is kept.
            Map<String, Integer> permPkRowNumMap = new HashMap<>(8);
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            for (ListSelectedRow selectedRow : selectedRows) {
                permPkRowNumMap.put(String.valueOf(selectedRow.getPrimaryKeyValue()), selectedRow.getRowKey());
            }
            option.setVariableValue("permPkRowNumMap", SerializationUtils.toJsonString(permPkRowNumMap));
            long currUserId = RequestContext.get().getCurrUserId();
            Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(null);
            option.setVariableValue("permCtrlTypeMap", SerializationUtils.toJsonString(permCtrlTypeMap));
            // Dimension types are gathered from the selected record ids, so permission results are
            // fetched only for the control types of the rows being deleted.
            Set<String> dimTypeSet = UsrGrpRoleService.getDimTypeSet(PermBuilder.of(GetUsrGrpRoleDimReq::new)
                    .with(GetUsrGrpRoleDimReq::setMainIdSet, permPkRowNumMap.keySet())
                    .build());
            Map<String, GetHasPermPermCtrlObjResp> dimHasPermDimResultMap = PermCtrlTypeService.getDimHasPermDimResultMap(dimTypeSet, currUserId);
            option.setVariableValue("dimHasPermDimResultMap", SerializationUtils.toJsonString(dimHasPermDimResultMap));
        }
    }

    /**
     * Returns false only for perm_usrgrprole_layout; any other id, null included, counts as the
     * role-assign-group layout.
     */
    private boolean roleAssignUsrGrp(String billFormId) {
        boolean roleAssignUsrGrp = true;
        if (Objects.equals("perm_usrgrprole_layout", billFormId)) {
            roleAssignUsrGrp = false;
        }
        return roleAssignUsrGrp;
    }

    /**
     * Cancels the default hyperlink action first, so every early return opens nothing. It loads
     * the perm_usrgrprole record from cache by primary key. The role layout opens the role page
     * only for the role_number field, while the user-group layout opens the group page for any
     * hyperlink field. Any exception, for example from the event cast or a non-numeric group id,
     * is logged as a warning.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        try {
            args.setCancel(true);
            ListView listView = (ListView) this.getView();
            if (null == listView) {
                return;
            }
            String billFormId = listView.getBillFormId();
            if (StringUtils.isEmpty(billFormId)) {
                return;
            }
            HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
            if (null == hyperLinkClickEvent) {
                return;
            }
            // The event is taken to be a BillListHyperLinkClickEvent; another type throws
            // ClassCastException, which the catch below logs.
            BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) hyperLinkClickEvent;
            String fieldName = billListHyperLinkClickEvent.getFieldName();
            if (StringUtils.isEmpty(fieldName)) {
                return;
            }
            ListSelectedRow currentRow = billListHyperLinkClickEvent.getCurrentRow();
            if (null == currentRow) {
                return;
            }
            Object primaryKeyValue = currentRow.getPrimaryKeyValue();
            if (null == primaryKeyValue) {
                return;
            }
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, "perm_usrgrprole",
                    "role_id, role.number, usrgrpid_id");
            if (null == dyn) {
                return;
            }
            /* 1: 当前页面是通用角色分配用户组
             * 2: 当前页面是用户组分配通用角色
             * */
            switch (billFormId) {
                case "perm_roleusrgrp_layout":
                    if (Objects.equals("role_number", fieldName)) {
                        String roleId = dyn.getString("role_id");
                        String roleNumber = dyn.getString("role.number");
                        this.showRoleAssignUsrGrpPage(args, roleId, roleNumber);
                    }
                    break;
                case "perm_usrgrprole_layout":
                    String usrGrpId = dyn.getString("usrgrpid_id");
                    this.showUsrGrpAssignRolePage(args, usrGrpId);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            logger.warn("UsrGrpRoleMulTypeListPlugin.billListHyperLinkClick error. ", e);
        }
    }

    /**
     * Opens one tab per user group per parent page. If that tab is already open, it is brought
     * forward instead. Otherwise it asks for the "assignrole" mutex on bos_usrgrp for this group.
     * When the lock is granted, the form opens in EDIT and the page cache records the held lock;
     * when it is refused, the form opens in VIEW and the reason is shown.
     */
    private void showUsrGrpAssignRolePage(HyperLinkClickArgs args, String usrGrpId) {
        Long usrGrpIdL = Long.valueOf(usrGrpId);
        String formId = "perm_usrgrpassignrole_mul";
        String pageId = this.getView().getParentView().getPageId();
        // For example, parent page "P" and group 42 give "P|perm_usrgrpassignrole_mul|42".
        String newPageId = pageId + '|' + formId + '|' + usrGrpIdL;
        IFormView iformView = this.getView().getViewNoPlugin(newPageId);
        if (iformView != null) {
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
            args.setCancel(true);
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setPageId(newPageId);
        fsp.setCaption(ResManager.loadKDString("分配通用角色", "UserGroupListNewPlugin_10", "bos-permission-formplugin"));
        // The form reads this parameter as a Long (as the user group page passes it).
        fsp.setCustomParam("usrgrpid", usrGrpIdL);
        //用户组分配角色时加互斥
        StringBuilder failInfo = new StringBuilder();
        // The group number goes into the lock info; it is an empty string when no group is found
        // for the id.
        Map<Long, UsrGrpUser> usrGrpInfoMap = UserGroupHelper.getUsrGrpInfoMapByIds(Sets.newHashSet(usrGrpIdL));
        UsrGrpUser usrGrpUser = (null == usrGrpInfoMap || usrGrpInfoMap.isEmpty()) ? null : usrGrpInfoMap.get(usrGrpIdL);
        String opKey = "assignrole";
        MutexLockInfo mutexLockInfo = new MutexLockInfo(usrGrpId + "", null == usrGrpUser ? "" : usrGrpUser.getUsrGrpNumber(), "1", "bos_usrgrp", opKey, false, "default");
        boolean require = MutexHelper.require(mutexLockInfo, failInfo);
        if (require) {
            // These MUTEX_* keys record which entity, operation and object this page holds a lock
            // for.
            IPageCache pageCache = this.getPageCache();
            pageCache.put("MUTEX_ENTITY_KEY", "bos_usrgrp");
            pageCache.put("MUTEX_OPER_KEY", opKey);
            pageCache.put("MUTEX_OBJ_ID", usrGrpId);
        }
        if (require) {
            fsp.setStatus(OperationStatus.EDIT);
        } else {
            fsp.setStatus(OperationStatus.VIEW);
            this.getView().showMessage(failInfo.toString());
        }

        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId(formId);
        this.getView().showForm(fsp);
    }

    /**
     * Builds the page id from the role id and the parent page id, and reuses an open tab with that
     * id. Otherwise it takes the role mutex under "donothing_roleassignorgusrgrp". A refusal shows
     * a 3-second tip and opens nothing. A granted lock is recorded in a shared cache and the form
     * opens in EDIT. The caption is set only in single-org mode.
     */
    private void showRoleAssignUsrGrpPage(HyperLinkClickArgs args, String roleId, String roleNumber) {
        FormShowParameter fsp = new FormShowParameter();
        if (PermCommonUtil.isSingleOrg()) {
            String singleOrgCaption = ResManager.loadKDString("分配用户组", "RoleListPlugin_2", "bos-permission-formplugin");
            fsp.setCaption(singleOrgCaption);
        }

        String newPageId = roleId + "-assignDimUsrGrp-" + this.getView().getParentView().getPageId();
        IFormView iformView = this.getView().getViewNoPlugin(newPageId);
        if (iformView != null) {
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
            args.setCancel(true);
            return;
        }
        fsp.setPageId(newPageId);
        // When getView finds a view with the new page id, the lock step is skipped and the form
        // opens with no explicit status.
        IFormView fv = this.getView().getView(newPageId);
        if (fv == null) {
            //角色加互斥
            String operKey = "donothing_roleassignorgusrgrp";
            StringBuilder failInfo = new StringBuilder();
            MutexLockInfo lockInfo = new MutexLockInfo(roleId, roleNumber, "1", "perm_role", operKey, true, "default");
            boolean require = MutexHelper.require(this.getView(), lockInfo, failInfo);
            if (!require) {
                this.getView().showTipNotification(failInfo.toString(), 3000);
                return;
            }
            IPageCache pageCache = this.getPageCache();
            String type = "ROLE_MUTEXT_TYPE" + '|' + pageCache.getPageId();
            // Read, modify and write back, so lock entries stored under other operation keys for
            // this page are kept. A new map is created when none is cached.
            Map<String, String> roleMutexTypeMap = CacheMrg.getCache(type);
            if (null == roleMutexTypeMap)
                roleMutexTypeMap = new HashMap<>(8);
            roleMutexTypeMap.put(operKey, "perm_role" + '|' + roleId);
            CacheMrg.putCache(type, roleMutexTypeMap);
            if (!require) {
                this.getView().showMessage(failInfo.toString());
                fsp.setStatus(OperationStatus.VIEW);
            } else {
                fsp.setStatus(OperationStatus.EDIT);
            }
        }

        fsp.setCustomParam("roleId", roleId);
        fsp.setCustomParam("FromList", "true"); //从通用角色分配用户组列表打开通用角色分配用户组页面

        // putAll runs last, so any key in the list's own parameters replaces the value set above,
        // including roleId, FromList and FormShowParam_dimension. The dimension falls back to
        // bos_org only when the list has none.
        Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
        String dimType = (String) originalCustParams.get("FormShowParam_dimension");

        if (StringUtils.isNotEmpty(dimType)) {
            fsp.setCustomParam("FormShowParam_dimension", dimType);
        } else {
            fsp.setCustomParam("FormShowParam_dimension", "bos_org");
        }
        fsp.getCustomParams().putAll(originalCustParams);
        fsp.setFormId("perm_roleassignusrgrp_mul");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The close callback is registered on this plugin with the action id "newformcallback".
        CloseCallBack callBack = new CloseCallBack(this, "newformcallback");
        fsp.setCloseCallBack(callBack);
        this.getView().showForm(fsp);
    }
}
