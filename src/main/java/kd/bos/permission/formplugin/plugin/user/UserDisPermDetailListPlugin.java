/*
 * Backs the list of perm_direct_disperm records by handling list events. It fills cloud and
 * control-type columns when exporting, and limits the filter panel's user and control-object
 * pickers by calling PermFilterUtil. It also checks search conditions, turns name/number fast
 * searches into user-id filters, packs extra data into delete operations, and opens a per-user
 * edit tab from a hyperlink. The methods share state through page-cache keys.
 * filterContainerSearchClick writes "comFilter_dimType_isEmpty", "noWhere", "tooMuchUser" and
 * "tooMuchDimId". beforeF7Select, filterContainerSchemeValidate and setFilter read them later, and
 * setFilter also sets "isSearchMode".
 */
package kd.bos.permission.formplugin.plugin.user;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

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
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.filter.FilterSchemeDto;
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
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.plugin.dataprovider.UserDisPermListProvider;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.user.GetUserDisFuncDimReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.service.UserDisPermService;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.permission.util.PermFilterUtil;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * The plugin also acts as the filter panel's F7 listener; registerListener attaches it so that
 * beforeF7Select runs for the panel's pickers.
 */
public class UserDisPermDetailListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {

    /**
     * Only billListHyperLinkClick uses this, to log at warn level any exception that is not a
     * KDBizException.
     */
    private static Log logger = LogFactory.getLog(UserDisPermDetailListPlugin.class);

    @Override
    public void chat(ChatEvent e) {
        // Cancels every chat event raised from this list.
        e.setCancel(true);
    }

    @Override
    public void billListGetEntityType(GetEntityTypeEventArgs args) {
        String controlFlag = "dimtype";
        // Hands the entity-type args and the "dimtype" field key to IsoDimHelper before the base
        // handler runs, so the base handler sees what the helper did to the args.
        IsoDimHelper.reWriteMultiBasedataType(args, controlFlag, null);
        super.billListGetEntityType(args);
    }

    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        // Runs after the export query. An empty or null result, or records that can't be reloaded,
        // leaves the rows untouched.
        DynamicObject[] datas = e.getQueryValues();
        if ((null == datas) || Objects.equals(0, datas.length)) {
            return;
        }
        Set<String> mainIdSet = Arrays
                .stream(datas)
                .map(x -> x.getString("id"))
                .collect(Collectors.toSet());
        if ((null == mainIdSet) || mainIdSet.isEmpty()) {
            return;
        }
        // Reloads only bizapp_id for the exported ids, so the cloud map below is fetched just for
        // the apps those records use.
        DynamicObject[] updetailDynArr = BusinessDataServiceHelper.load(
                "perm_direct_disperm",
                "bizapp_id",
                new QFilter[]{new QFilter("id", "in", mainIdSet)},
                null);
        if ((null == updetailDynArr) || (Objects.equals(0, updetailDynArr.length))) {
            return;
        }
        Set<String> appIdSet = Arrays.stream(updetailDynArr).map(x -> x.getString("bizapp_id")).collect(Collectors.toSet());
        // Cloud rows are keyed by app id; each row's own bizapp_id is looked up in this map later.
        Map<String, DynamicObject> cloudDynMap = AppHelper.getCloudMap(new ArrayList<>(appIdSet));
        Map<String, DynamicObject> permctrltypeMap = new HashMap<>(8);
        // Loads every control type with no filter and keys it by bizobjectid_id, so a row's
        // dimtype can be matched to its control type; if two types share a bizobjectid_id, the
        // later one wins.
        DynamicObject[] perm_ctrltypes = BusinessDataServiceHelper.load("perm_ctrltype", "id,number,name, bizobjectid_id", null, null);
        for (DynamicObject dyn : perm_ctrltypes) {
            permctrltypeMap.put(dyn.getString("bizobjectid_id"), dyn);
        }
        for (DynamicObject data : datas) {
            String mainId = data.getString("id");
            if (StringUtils.isEmpty(mainId)) {
                // Rows without an id are skipped and keep their exported values.
                continue;
            }
            String appId = data.getString("bizapp_id");
            DynamicObject cloud = cloudDynMap.get(appId);
            // Both cloud columns are written together, but only when the row has either column and
            // its app's cloud was found; a cloud with no bizcloud gives empty strings.
            if (((data.containsProperty("cloudnum") || (data.containsProperty("cloudname")))) && (null != cloud)) {
                DynamicObject bizcloud = cloud.getDynamicObject("bizcloud");
                data.set("cloudnum", null == bizcloud ? "" : bizcloud.getString("number"));
                data.set("cloudname", null == bizcloud ? "" : bizcloud.getString("name"));
            }
            if (data.containsProperty("import_dimtype")) {
                DynamicObject dimTypeDyn = permctrltypeMap.get(data.getString("dimtype"));
                // Stores the matched control-type object itself, or "" when the row's dimtype has
                // no match.
                data.set("import_dimtype", null == dimTypeDyn ? "" : dimTypeDyn);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ListView listView = (ListView) e.getSource();
        listView.getListModel();
        FilterContainer filterContainer = (FilterContainer)this.getView().getControl("filtercontainerap");
        // Hooks this plugin onto the "filtercontainerap" panel; without it beforeF7Select never
        // runs.
        filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String fieldName = event.getFieldName();
        // Only "user.id" and "dimid.id" get extra filters; any other field's picker opens
        // unchanged.
        switch (fieldName) {
            case "user.id": {
                // 用户控制范围.
                boolean enableJustShowAdminCharged =
                        PermCommonUtil.isEnableJustShowAdminCharged();
                Map<String, Object> userParamMap = new HashMap<>(8);
                userParamMap.put("userField", "id");
                userParamMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged);
                // The util builds the user filter from these two params; a null result adds
                // nothing, so the picker then shows users without this restriction.
                QFilter userFilter = PermFilterUtil.getAdminChargeUserQfilter(userParamMap);
                if (null != userFilter) {
                    event.getQfilters().add(userFilter);
                }
                return;
            }
            case "dimid.id": {
                // 未选择权限控制类型时，不允许选择权限控制对象.
                String comFilter_dimType_isEmpty = this.getPageCache().get(
                        "comFilter_dimType_isEmpty");
                String refEntityId = event.getRefEntityId();
                // The flag comes from filterContainerSearchClick: "1" means a dimtype filter with
                // no value, "0" means one with a value, and absent means no dimtype filter at all.
                // With no ref entity id, only "0" lets the picker open; for example, a first click
                // with nothing searched yet is blocked.
                if (StringUtils.isEmpty(refEntityId) &&
                    (StringUtils.isEmpty(comFilter_dimType_isEmpty) ||
                            Objects.equals("1", comFilter_dimType_isEmpty))) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置“权限控制类型”。",
                            "UserDirectPermListPlugin_1", "bos-permission-formplugin", new Object[0]));
                    event.setCancel(true);
                    return;
                }
                // 权限控制对象控制范围.
                boolean enableJustShowAdminCharged =
                        PermCommonUtil.isEnableJustShowAdminCharged();
                Map<String, Object> paramMap = new HashMap<>(8);
                paramMap.put("dimObjIdField", "id");
                // dimType is passed as null and the current user as userId, so the scope does not
                // depend on the type picked in the panel.
                paramMap.put("dimType", null);
                paramMap.put("userId", RequestContext.get().getCurrUserId());
                paramMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged);
                QFilter dimObjQfilter = PermFilterUtil.getDimObjQfilter(paramMap);
                if (null != dimObjQfilter) {
                    event.getQfilters().add(dimObjQfilter);
                }
                return;
            }
            default:
                break;
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        QFilter userIdFilter = args.getQFilter("user.id");
        QFilter permCtrlTypeFilter = args.getQFilter("dimtype");
        QFilter permCtrlObjIdFilter = args.getQFilter("dimid.id");
        List<QFilter> fastQFilters = args.getFastQFilters();
        // A missing filter parameter becomes an empty list, so the emptiness checks below treat it
        // as "no advanced filter".
        List<QFilter> qFilters = (null == args.getFilterParameter()) ?
                new ArrayList<>(0) :
                args.getFilterParameter().getQFilters();
        IPageCache pageCache = getPageCache();
        // Records whether the panel has a dimtype condition and whether it has a value;
        // beforeF7Select reads this flag for the control-object picker.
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
        // 面板检索条件都为空时，清除检索模式标记.
        if (null == userIdFilter &&
                null == permCtrlTypeFilter &&
                null == permCtrlObjIdFilter &&
                CollectionUtils.isEmpty(fastQFilters)) {
            this.getPageCache().remove("isSearchMode");
        }
        // 高级检索也没有，面板检索也没有，检索条件为空时，也不行.
        if (null == userIdFilter &&
                null == permCtrlTypeFilter &&
                CollectionUtils.isEmpty(fastQFilters) &&
                CollectionUtils.isEmpty(qFilters)) {
            this.getPageCache().put("noWhere", "1");
        } else {
            this.getPageCache().remove("noWhere");
        }
        // 查询账号不能超过一定数额.
        this.checkQueryCount(userIdFilter, "tooMuchUser", null);
        this.checkQueryCount(permCtrlObjIdFilter, "tooMuchDimId", "dimtype");
    }

    @Override
    public boolean filterContainerSchemeValidate(FilterSchemeDto args) {
        // A "noWhere" flag from the last search click rejects the scheme before the base check
        // runs.
        String noWhere = this.getPageCache().get("noWhere");
        if (Objects.equals("1", noWhere)) {
            return false;
        }
        return super.filterContainerSchemeValidate(args);
    }

    /**
     * 数据超过一定数量时限制操作。
     *
     * @param filter 过滤值，是否是列表或者多基础数据联查.
     * @param type   类型值.
     * @param joinP  多基础数据联查的联查属性名.
     */
    private void checkQueryCount(QFilter filter, String type, String joinP) {
        IPageCache pageCache = this.getPageCache();
        if (null == filter) {
            pageCache.remove(type);
            return;
        }
        if (null == filter.getValue()) {
            pageCache.remove(type);
            return;
        }
        Object value = filter.getValue();
        // A plain list value is counted directly; an empty list clears the flag.
        if (value instanceof List) {
            List<Object> valueList = (List<Object>) filter.getValue();
            if (CollectionUtils.isNotEmpty(valueList) && (valueList.size() > 100)) {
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
            // A multi-basedata value counts only when it has a base-data name, its join property
            // equals joinP and its inner value is a List. For the user call joinP is null, so only
            // a value with a null join property can trip it.
            if (StringUtils.isNotEmpty(baseDataName) &&
                    Objects.equals(joinP, joinProperty) &&
                    (null != multiBaseDataFilterValue.getValue()) &&
                    (multiBaseDataFilterValue.getValue() instanceof List) &&
                    (((List<Object>) multiBaseDataFilterValue.getValue()).size() > 100)) {
                pageCache.put(type, "1");
            } else {
                pageCache.remove(type);
            }
            return;
        }
        // Any other value type, such as a single id, never trips the limit.
        pageCache.remove(type);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The three flags are checked in order. The first one set shows its error and returns
        // before fast filters are converted or the default order is added.
        String noWhere = this.getPageCache().get("noWhere");
        if (Objects.equals("1", noWhere)) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "“用户”、“权限控制类型”不能同时为空，请至少输入一项。",
                    "UserDirectPermListPlugin_0", "bos-permission-formplugin",
                    new Object[0]));
            return;
        }
        String tooMuchUser = this.getPageCache().get("tooMuchUser");
        if (Objects.equals("1", tooMuchUser)) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "“用户”不能超过100个。", "PermUserRoleMulTypeListPlugin_2",
                    "bos-permission-formplugin", new Object[0]));
            return;
        }
        String tooMuchDimId = this.getPageCache().get("tooMuchDimId");
        if (Objects.equals("1", tooMuchDimId)) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "“权限控制对象”不能超过100个。", "PermUserRoleMulTypeListPlugin_3",
                    "bos-permission-formplugin", new Object[0]));
            return;
        }
        List<QFilter> qFilters = e.getQFilters();
        if (CollectionUtils.isNotEmpty(qFilters)) {
            List<QFilter> fastQfilter2Qfilter = new ArrayList<>(10);
            // Each fast2Normal call takes exactly one element from the iterator and may remove it.
            // New filters are collected in a separate list and added only after the loop, so the
            // list is not changed while it is being iterated.
            Iterator<QFilter> iterator = qFilters.iterator();
            while (iterator.hasNext()) {
                fast2Normal(fastQfilter2Qfilter, iterator);
            }
            if (CollectionUtils.isNotEmpty(fastQfilter2Qfilter)) {
                e.getQFilters().addAll(fastQfilter2Qfilter);
            }
            // 标记当前为检索模式.
            this.getPageCache().put("isSearchMode", "1");
        }
        StringBuilder appendOrderStr = new StringBuilder();
        appendOrderStr
                .append("user.number, dimtype, dimid, bizapp.number, entitytype.number, permitem.number");
        String orderBy = e.getOrderBy();
        if (StringUtils.isEmpty(orderBy)) {
            e.setOrderBy(appendOrderStr.toString());
        } else {
            // The fixed sort is added after any existing order. For example, "createtime desc"
            // becomes "createtime desc,user.number, dimtype, dimid, bizapp.number,
            // entitytype.number, permitem.number".
            e.setOrderBy(orderBy + ',' + appendOrderStr);
        }
    }

    private static void fast2Normal(final List<QFilter> fastQfilter2Qfilter,
                                    final Iterator<QFilter> iterator) {
        // Handles only fast-search filters with compare "ftlike" on property "1" whose value has
        // the form "field#text" with non-empty text; anything else stays in the list unchanged.
        QFilter filter = iterator.next();
        if (null == filter) {
            return;
        }
        String cp = filter.getCP();
        String property = filter.getProperty();
        if (!Objects.equals("ftlike", cp)) {
            return;
        }
        if (!Objects.equals("1", property)) {
            return;
        }
        Object valueObj = filter.getValue();
        if (null == valueObj) {
            return;
        }
        String value = (String) valueObj;
        // The limit of 2 keeps any further '#' in the text. For example, "user.number#a#b" splits
        // into "user.number" and "a#b".
        String[] split = value.split("#", 2);
        if ((null == split) || !Objects.equals(2, split.length)) {
            return;
        }
        if (StringUtils.isEmpty(split[1])) {
            return;
        }
        // The text is wrapped for a contains-match. For example, "user.name#li" gives "%li%".
        String searchContent = String.format(
                "%s%s%s", "%", split[1], "%");
        if (value.startsWith("user.number#")) {
            Set<Object> idSet = SqlUtil.getIdSet("bos_user",
                    Lists.newArrayList(new QFilter("number",
                            "like", searchContent)));
            // The text search is replaced by the set of matching bos_user ids, used as an "in"
            // filter on user, and the original fast filter is removed. Other prefixes are left in
            // place.
            fastQfilter2Qfilter.add(new QFilter("user", "in", idSet));
            iterator.remove();
        } else if (value.startsWith("user.name#")) {
            Set<Object> idSet = SqlUtil.getIdSet("bos_user",
                    Lists.newArrayList(new QFilter("name",
                            "like", searchContent)));
            fastQfilter2Qfilter.add(new QFilter("user", "in", idSet));
            iterator.remove();
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // The provider gets this plugin's page cache and view, the same cache that holds the
        // search flags set above.
        args.setListDataProvider(new UserDisPermListProvider(this.getPageCache(), this.getView()));
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "tbldel": {
                BillList billList =
                        (BillList) this.getControl("billlistap");
                ListSelectedRowCollection listSelectedData =
                        billList.getSelectedRows();
                // Delete with no selected rows shows a tip and is cancelled before any operation
                // starts.
                if (CollectionUtils.isEmpty(listSelectedData)) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请至少选择一条数据。",
                            "PermUserRoleMulTypeListPlugin_4",
                            "bos-permission-formplugin",
                            new Object[0]));
                    evt.setCancel(true);
                }
                return;
            }
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Object source = e.getSource();
        // Only Delete operations receive the extra option variables below, which are passed as
        // strings, mostly JSON.
        if (source instanceof Delete) {
            OperateOption option = ((FormOperate) e.getSource()).getOption();
            // Permission-log variables are added only when permission logging is enabled.
            if (PermCommonUtil.isEnablePermLog()) {
                option.setVariableValue("ENTSAVE_PERMLOG", "1");
                option.setVariableValue("permlog_op", "delete");
                option.setVariableValue("permlog_opbtn", ConstantsHelper.getDel());
                option.setVariableValue("permlog_interfacemethod",
                        "kd.bos.permission.formplugin.plugin.user.UserDisPermDetailListPlugin.beforeDoOperation");
                ListView view = (ListView) this.getView();
                String billFormId = view.getBillFormId();
                option.setVariableValue("permlog_busitype", "userdirect_disfunlist_del");
                option.setVariableValue("permlog_formnum", billFormId);
            }

            Map<String, Integer> permPkRowNumMap = new HashMap<>(8);
            BillList billlistap =
                    (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows =
                    billlistap.getSelectedRows();
            for (ListSelectedRow selectedRow : selectedRows) {
                // Maps each selected record's primary key, cast to String, to its row key; a
                // repeated key keeps the last row. The key set also drives the dimension lookup
                // below.
                permPkRowNumMap.put((String) selectedRow.getPrimaryKeyValue(),
                        selectedRow.getRowKey());
            }
            option.setVariableValue("permPkRowNumMap", SerializationUtils.toJsonString(permPkRowNumMap));

            long currUserId = RequestContext.get().getCurrUserId();
            // 用户授权的用户范围.
            UserScopeResult adminChargeUser =
                    getPermissionService().getAdminChargeUser(currUserId, false);
            boolean allUser = adminChargeUser.isAllUser();
            List<Long> userIDs = adminChargeUser.getUserIDs();
            // Sends the current admin's user scope as "1"/"0" for all users, plus a fastjson array
            // of user ids.
            option.setVariableValue("adminChargeUser_allUser", allUser ? "1" : "0");
            option.setVariableValue("adminChargeUser_userIDs", JSON.toJSONString(userIDs));

            // 启用的权限控制类型.
            Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(null);
            option.setVariableValue(
                    "permCtrlTypeMap", SerializationUtils.toJsonString(permCtrlTypeMap));

            GetUserDisFuncDimReq getUserDisFuncDimReq =
                            PermBuilder.of(GetUserDisFuncDimReq::new)
                                    .with(GetUserDisFuncDimReq::setMainIdSet, permPkRowNumMap.keySet())
                                    .build();
            // Collects the control types used by the selected records, then fetches per type what
            // the current user is allowed to control.
            Set<String> dimTypeSet = UserDisPermService.getDimTypeSet(getUserDisFuncDimReq);
            // 允许的权限控制类型.
            Map<String, GetHasPermPermCtrlObjResp> dimHasPermDimResultMap =
                    PermCtrlTypeService.getDimHasPermDimResultMap(dimTypeSet, currUserId);
            option.setVariableValue(
                    "dimHasPermDimResultMap",
                    SerializationUtils.toJsonString(dimHasPermDimResultMap));

            // 用户下的所有分角色制的应用.
            List<String> adminChargeApps = AdminPermCache.getAdminChargeApps(currUserId, null);
            option.setVariableValue(
                    "adminChargeApps", SerializationUtils.toJsonString(adminChargeApps));
        }
    }

    private static AbstractPermissionServiceImpl getPermissionService() {
        // Gets the implementation for a null key and casts it to the abstract type so that
        // getAdminChargeUser is available.
        return (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        try {
            // Cancels the default hyperlink action first, so every early return below simply ends
            // up doing nothing.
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
            BillListHyperLinkClickEvent billListHyperLinkClickEvent =
                (BillListHyperLinkClickEvent) hyperLinkClickEvent;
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
            // Loads only user_id of the clicked record from cache; the target tab is chosen by
            // that user, not by the record.
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue,
                "perm_direct_disperm", "user_id");
            if (null == dyn) {
                return;
            }
            String userId = dyn.getString("user_id");
            this.showUserDisPermPage(args, userId);
        } catch (KDBizException e) {
            // Business exceptions are shown to the user. Any other exception, including a failed
            // cast of the click event or a non-numeric user id, is only logged.
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            UserDisPermDetailListPlugin.logger.warn(
                "UserDisPermDetailListPlugin.billListHyperLinkClick error. ", e);
        }
    }

    private void showUserDisPermPage(final HyperLinkClickArgs args, final String userId) {
        Map<String, Object> params = new HashMap<String, Object>();
        // 从上个窗体传递过来的值
        Map<String, Object> customParamsFromFsp = (Map) this.getView().getFormShowParameter()
                .getCustomParams();
        // Defaults the dimension to "DIM_ORG" only when the opening page did not pass one.
        if (customParamsFromFsp.get("FormShowParam_dimension") == null) {
            params.put("FormShowParam_dimension", "DIM_ORG");
        }
        params.put("paramUserId", userId);
        Long userIdl = Long.valueOf(userId);
        // Both checks get the message to use when the user is disabled or is a robot user.
        PermCommonUtil.checkUserEnable(userIdl, ResManager.loadKDString(
                "该用户使用状态已被禁用，不可操作。",
                "UserGroupTreeListPlugin_46", "bos-permission-formplugin", new Object[0]));
        PermCommonUtil.checkRobots(userIdl, ResManager.loadKDString(
                "“机器人用户”不可直接禁权。",
                "UserGroupTreeListPlugin_8", "bos-permission-formplugin", new Object[0]));
        final Long adminId = RequestContext.get().getCurrUserId();
        // Compares the current user's id as text with the target id and refuses to open the tab
        // for oneself.
        if (adminId.toString().equals(params.get("paramUserId"))) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("不允许给自己授权。",
                            "UserGroupTreeListPlugin_5", "bos-permission-formplugin", new Object[0]));
            return;
        }
        String formId = "perm_direct_disperm_multi";
        final FormShowParameter fsp = new FormShowParameter();
        final String pageId = this.getView().getParentView().getPageId();
        // One page id per parent page, form and user, for example
        // "p1|perm_direct_disperm_multi|1001", so reopening the same user reuses that tab.
        final String newPageId = pageId + "|" + formId + "|" + userId;
        fsp.setPageId(newPageId);
        IFormView iformView = this.getView().getViewNoPlugin(newPageId);
        // If that tab is still open, it is brought forward and no new form is shown.
        if (iformView != null) {
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
            args.setCancel(true);
            return;
        }
        IFormView fv = this.getView().getView(newPageId);
        if (fv == null) {
            String opKey = "directdisfunmulti";
            StringBuilder sbErrorInfo = new StringBuilder();
            // Tries to take the "directdisfunmulti" mutex on the user in bos_usergroup_user. On
            // success the lock keys are kept in the page cache and the form opens in EDIT. On
            // failure the reason is shown and the form opens read-only in VIEW.
            boolean require = MutexHelper.require("bos_usergroup_user", userId, opKey, sbErrorInfo);
            if (require) {
                IPageCache pageCache = this.getPageCache();
                pageCache.put("MUTEX_ENTITY_KEY", "bos_usergroup_user");
                pageCache.put("MUTEX_OPER_KEY", opKey);
                pageCache.put("MUTEX_OBJ_ID", userId);
            }
            if (!require) {
                this.getView().showMessage(sbErrorInfo.toString());
                fsp.setStatus(OperationStatus.VIEW);
            } else {
                fsp.setStatus(OperationStatus.EDIT);
            }
        }
        Map<String, Object> originalCustParams = (Map) this.getView().getFormShowParameter()
                .getCustomParams();
        if (params != null) {
            // The opening page's custom params are copied over the ones built here, so any key it
            // already carries replaces the value set above.
            params.putAll(originalCustParams);
            fsp.setCustomParams((Map) params);
        }
        fsp.setFormId(formId);
        // Opens the per-user form as a new tab in the main page.
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }
}
