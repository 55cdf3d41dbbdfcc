/*
 * Drives a list of role-to-user assignments grouped by permission control type, in a role-first
 * layout or a user-first layout chosen by the list form id. Search handling shares string flags in
 * the page cache: filterContainerSearchClick writes them, and filterContainerSchemeValidate,
 * beforeF7Select and setFilter read them later, so they reflect the most recent search click. The
 * same page cache is handed to the custom list data provider. Deletes get their context packed
 * into operation option variables. Hyperlinks open assignment pages guarded by mutex locks.
 */
package kd.bos.permission.formplugin.plugin.userrole;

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
import kd.bos.form.CloseCallBack;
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
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.formplugin.plugin.dataprovider.PermUserRoleMulTypeListProvider;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.userrole.GetUserRoleDimReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.service.UserRoleService;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.permission.util.PermFilterUtil;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 通用角色与用户分配关系（按权限控制类型）列表插件
 */
public class PermUserRoleMulTypeListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener {
    /**
     * Used only by the generic catch in billListHyperLinkClick.
     */
    private static Log logger = LogFactory.getLog(PermUserRoleMulTypeListPlugin.class);

    /**
     * Every chat event on this list is cancelled, with no condition.
     */
    @Override
    public void chat(ChatEvent e) {
        e.setCancel(true);
    }

    /**
     * Retypes the multi-class basedata field itemclasstypefield through IsoDimHelper before the
     * base class resolves the entity type.
     */
    @Override
    public void billListGetEntityType(GetEntityTypeEventArgs args) {
        // 获取控件标识：itemclasstypefield
        String controlFlag = "itemclasstypefield";
        // 重写多类别基础资料字段的类型
        IsoDimHelper.reWriteMultiBasedataType(args, controlFlag, null);
        super.billListGetEntityType(args);
    }

    /**
     * Fills the export column import_dimtype by matching each row's itemclasstypefield value
     * against the bizobjectid_id of the control type records. Rows with an empty id are skipped.
     * For example, a row whose itemclasstypefield equals some record's bizobjectid_id gets that
     * whole record stored. A row with no match gets an empty string.
     */
    @Override
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        DynamicObject[] datas = e.getQueryValues();
        if(null == datas || Objects.equals(0, datas.length)) {
            return;
        }
        Set<String> mainIdSet = Arrays.stream(datas)
                .map(x -> x.getString("id"))
                .collect(Collectors.toSet());

        if(null == mainIdSet || mainIdSet.isEmpty()) {
            return;
        }

        // 缓存：perm_ctrltype.bizobjectid_id --> perm_ctrltype
        Map<String, DynamicObject> permctrltypeMap = new HashMap<>(8);
        // With a null filter, every perm_ctrltype record is loaded once per export, not just those
        // the rows use. If two records share a bizobjectid_id, the later one put into the map
        // wins.
        DynamicObject[] perm_ctrltypes = BusinessDataServiceHelper.load("perm_ctrltype"
                , "id,number,name, bizobjectid_id", null, null);
        for(DynamicObject dyn : perm_ctrltypes) {
            permctrltypeMap.put(dyn.getString("bizobjectid_id"), dyn);
        }

        for(DynamicObject data : datas) {
            String mainId = data.getString("id");
            // id可能为空
            if(StringUtils.isEmpty(mainId)) {
                continue;
            }

            // 填充导出字段"import_dimtype"
            if(data.containsProperty("import_dimtype")) {
                // 从实体 获取"授权类型"的属性值
                DynamicObject dimTypeDyn = permctrltypeMap.get(data.getString("itemclasstypefield"));
                // The column is set only when the exported entity actually has the import_dimtype
                // property.
                data.set("import_dimtype", null == dimTypeDyn ? "" : dimTypeDyn);
            }
        }
    }

    /**
     * Registers this plugin on the filter container filtercontainerap, so beforeF7Select runs
     * whenever one of that container's pickers opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        ListView listView = (ListView) e.getSource();

        listView.getListModel();

        // 筛选框
        FilterContainer filterContainer = this.getView().<FilterContainer>getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }

    /**
     * F7选择前，设置过滤条件
     *
     * @param event 参数（可以取到过滤字段的名称）
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        // Dispatches on the filter field name. Role, user and control-object pickers each get an
        // extra QFilter appended to the picker's own filters. Other fields open unchanged.
        String fieldName = event.getFieldName();
        switch (fieldName) {
            case "role.id": {
                // 设置角色过滤条件
                Map<String, Object> roleParamMap = new HashMap<>(8);

                // 授权类型标识：公司/数据公司
                ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
                // Both custom params come from the list's own show parameter. They are written to
                // the page cache on every role-picker open, even when null.
                String dimType = (String) listShowParameter.getCustomParam("FormShowParam_dimension");
                String appNumStr = (String) listShowParameter.getCustomParam("FormShowParam_appNum");

                // 缓存授权类型与应用
                getPageCache().put("PERM_PAGECHE_KEY_PREFIX_FormShowParam_dimension", dimType);
                getPageCache().put("PERM_PAGECHE_KEY_PREFIX_FormShowParam_appNum", appNumStr);

                roleParamMap.put("dimType", dimType);
                // The role filter receives an empty app list, so the app number read above is only
                // cached here and does not narrow the roles offered.
                roleParamMap.put("filterAppNumsStr", "");
                roleParamMap.put("roleIdField", "id");
                // A null result adds nothing, and every role passes.
                QFilter roleFilter = PermFilterUtil.getComRoleQfilter(roleParamMap);
                if (null != roleFilter) {
                    event.getQfilters().add(roleFilter);
                }
                break;
            }
            case "user.id": {
                // 用户过滤条件
                boolean enableJustShowAdminCharged = PermCommonUtil.isEnableJustShowAdminCharged();

                Map<String, Object> userParamMap = new HashMap<>(8);
                userParamMap.put("userField", "id");
                userParamMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged);

                QFilter userFilter = PermFilterUtil.getAdminChargeUserQfilter(userParamMap);
                if (null != userFilter) {
                    event.getQfilters().add(userFilter);
                }
                break;
            }
            case "itemclass.id": {
                // 设置权限控制对象过滤条件
                String comFilter_dimType_isEmpty = getPageCache().get("comFilter_dimType_isEmpty");
                // refEntityId：授权类型的基础资料标识
                String refEntityId = event.getRefEntityId();

                if(StringUtils.isEmpty(refEntityId) &&
                        (StringUtils.isEmpty(comFilter_dimType_isEmpty) || Objects.equals("1", comFilter_dimType_isEmpty))
                ) {
                    // 权限控制对象过滤前，必须先选授权类型
                    this.getView().showTipNotification(ResManager.loadKDString("请先设置“权限控制类型”。",
                            "UserDirectPermListPlugin_1", "bos-permission-formplugin", new Object[0]));
                    // 取消过滤
                    event.setCancel(true);
                    break;
                }

                // 是否启用"只显示管理员负责的"
                boolean enableJustShowAdminCharged = PermCommonUtil.isEnableJustShowAdminCharged();

                // 权限控制对象过滤条件
                Map<String, Object> paramMap = new HashMap<>(8);
                paramMap.put("dimObjIdField", "id");
                // No control type is given, so the control-object filter depends only on the
                // current user and the admin-charged switch.
                paramMap.put("dimType", null);
                // 当前用户
                paramMap.put("userId", RequestContext.get().getCurrUserId());
                paramMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged);

                // 权控对象过滤条件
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
     * 条件过滤事件监听
     * @param args 参数
     */
    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Each lookup returns null when that field is not part of the submitted condition. The
        // later checks rely on null meaning "not filtered".
        QFilter roleIdFilter = args.getQFilter("role.id");
        QFilter userIdFilter = args.getQFilter("user.id");
        QFilter permCtrlTypeFilter = args.getQFilter("itemclasstypefield");
        QFilter permCtrlObjIdFilter = args.getQFilter("itemclass.id");
        List<QFilter> fastQFilters = args.getFastQFilters();
        // A missing filter parameter is treated as an empty list, so the emptiness checks below
        // never see null.
        List<QFilter> qFilters = null == args.getFilterParameter() ? new ArrayList<>(0) : args.getFilterParameter().getQFilters();

        IPageCache pageCache = this.getPageCache();

        // 记录：是否是"按授权类型"查询
        if(null != permCtrlTypeFilter) {
            // 选择了"授权类型"后，就可以选"权限控制对象"
            Object value = permCtrlTypeFilter.getValue();
            // The flag records whether the control type condition is present but empty.
            // beforeF7Select uses it to block the control-object picker until a type is chosen.
            if(null == value) {
                pageCache.put("comFilter_dimType_isEmpty", "1");
            } else {
                pageCache.put("comFilter_dimType_isEmpty", "0");
            }
        } else {
            // 未按授权类型过滤，清除记录
            pageCache.remove("comFilter_dimType_isEmpty");
        }

        // 普通查询条件与快速过滤条件都为空
        if(null == roleIdFilter && null == userIdFilter && null == permCtrlTypeFilter &&
                null == permCtrlObjIdFilter && CollectionUtils.isEmpty(fastQFilters)) {
            // isSearchMode is dropped only when role, user, control type, control object and fast
            // filters are all absent. setFilter sets it back to "1" whenever the event carries
            // filters.
            getPageCache().remove("isSearchMode");
        }

        // 无查询条件情况判断
        if(null == roleIdFilter && null == userIdFilter && null == permCtrlTypeFilter
                && CollectionUtils.isEmpty(fastQFilters) && CollectionUtils.isEmpty(qFilters)) {
            // 下面三个条件，不能都为空
            getPageCache().put("noWhere", "1");
        } else {
            // noWhere is cleared once any of role, user, control type, fast filters or scheme
            // filters is present. A control-object filter alone does not count here, unlike the
            // isSearchMode check above. filterContainerSchemeValidate and setFilter both read this
            // flag.
            getPageCache().remove("noWhere");
        }

        // 记录：是否超100个角色
        checkQueryCount(roleIdFilter, "tooMuchRole", null);
        // 记录：是否超100个用户
        checkQueryCount(userIdFilter, "tooMuchUser", null);
        // 校验权限控制对象
        checkQueryCount(permCtrlObjIdFilter, "tooMuchDimId", "itemclass");
    }


    /**
     * 无查询条件时，过滤方案校验不通过
     * @param args 入参
     * @return boolean
     */
    @Override
    public boolean filterContainerSchemeValidate(FilterSchemeDto args) {
        // Rejects the filter scheme while the last search click had no usable condition. Otherwise
        // the base validation decides.
        String noWhere = this.getPageCache().get("noWhere");
        if(Objects.equals("1", noWhere)) {
            return false;
        }
        return super.filterContainerSchemeValidate(args);
    }

    /**
     * 校验查询条件中个数是否>100
     * @param filter 入参
     * @param type 页面缓存标识
     * @param joinP 多类别基础资料过滤值的关联属性
     */
    private void checkQueryCount(QFilter filter, String type, String joinP) {
        // Sets the page-cache key named by type to "1" when the filter holds more than 100 values,
        // and removes it in every other case. For example, 101 role ids set tooMuchRole, while
        // exactly 100 ids clear it.
        IPageCache pageCache = this.getPageCache();

        // A missing filter or a null value counts as "not too many", so a stale flag from an
        // earlier search is cleared.
        if(null == filter || null == filter.getValue()) {
            pageCache.remove(type);
            return;
        }

        Object value = filter.getValue();
        // A plain list value is counted directly. An empty list clears the flag.
        if(value instanceof List) {
            List<Object> valueList = (List) filter.getValue();
            if(CollectionUtils.isNotEmpty(valueList) && valueList.size() > 100) {
                // 记录：超过100个
                pageCache.put(type, "1");
            } else {
                pageCache.remove(type);
            }
            return ;
        }

        // Multi-class basedata values count only when the basedata name is set and the join
        // property equals joinP. With joinP null, as for role and user, only a null join property
        // matches. The inner value must also be a list.
        if (value instanceof MultiBaseDataFilterValue) {
            MultiBaseDataFilterValue multiBaseDataFilterValue = (MultiBaseDataFilterValue) value;
            String baseDataName = multiBaseDataFilterValue.getBaseDataName();
            String joinProperty = multiBaseDataFilterValue.getJoinProperty();
            if(StringUtils.isNotEmpty(baseDataName) && Objects.equals(joinP, joinProperty)
                    && null != multiBaseDataFilterValue.getValue()
                    && multiBaseDataFilterValue.getValue() instanceof List
                    && ((List) multiBaseDataFilterValue.getValue()).size() > 100
            ) {
                // 记录：超100个权控对象
                pageCache.put(type, "1");
            } else {
                pageCache.remove(type);
            }
            return ;
        }
        // Any other value type, such as a single id, never triggers the limit.
        pageCache.remove(type);
    }

    /**
     * 过滤条件注册回调
     * @param e 参数
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The flags are checked in a fixed order: noWhere, tooMuchRole, tooMuchUser, tooMuchDimId.
        // The first flag set shows its error and returns, so only one message appears, and neither
        // the fast-filter rewrite nor the default ordering is applied.
        super.setFilter(e);

        String noWhere = getPageCache().get("noWhere");
        if(Objects.equals("1", noWhere)) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "“通用角色”、“用户”、“权限控制类型”不能同时为空，请至少输入一项。",
                    "PermUserRoleMulTypeListPlugin_0", "bos-permission-formplugin", new Object[0]));
            return;
        }

        // 记录：是否超100个角色
        String tooMuchRole = getPageCache().get("tooMuchRole");
        if(Objects.equals("1", tooMuchRole)) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "“通用角色”不能超过100个。",
                    "PermUserRoleMulTypeListPlugin_1", "bos-permission-formplugin", new Object[0]));
            return;
        }

        // 记录：是否超100个用户
        String tooMuchUser = getPageCache().get("tooMuchUser");
        if(Objects.equals("1", tooMuchUser)) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "“用户”不能超过100个。",
                    "PermUserRoleMulTypeListPlugin_2", "bos-permission-formplugin", new Object[0]));
            return;
        }

        // 记录：是否超100个权控对象
        String tooMuchDimId = getPageCache().get("tooMuchDimId");
        if(Objects.equals("1", tooMuchDimId)) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "“权限控制对象”不能超过100个。",
                    "PermUserRoleMulTypeListPlugin_3", "bos-permission-formplugin", new Object[0]));
            return;
        }

        // 注册过滤件
        List<QFilter> qFilters = e.getQFilters();
        // Rewrites fast-search ftlike filters into id-in filters. The loop and fast2Normal share
        // one iterator, and each call consumes exactly one element. Converted filters are
        // collected in a separate list and added after the loop, because adding to the list while
        // iterating it would break the iterator. Originals are removed through iterator.remove().
        if(CollectionUtils.isNotEmpty(qFilters)) {
            List<QFilter> fastQfilter2Qfilter = new ArrayList<>(10);
            Iterator<QFilter> iterator = qFilters.iterator();
            while(iterator.hasNext()) {
                fast2Normal(fastQfilter2Qfilter, iterator);
            }
            if(CollectionUtils.isNotEmpty(fastQfilter2Qfilter)) {
                e.getQFilters().addAll(fastQfilter2Qfilter);
            }
            // 记录：处于查询模式
            getPageCache().put("isSearchMode", "1");
        }

        // 处理排序
        StringBuilder appendOrderStr = new StringBuilder();
        ListView view = (ListView) this.getView();
        String billFormId = view.getBillFormId();
        // Role-first layout sorts by role, then type, object and user. The user layout sorts by
        // user first.
        boolean roleAssignUser = roleAssignUser(billFormId);

        if(roleAssignUser) {
            // 按通用角色列出
            appendOrderStr.append("role.number, itemclasstypefield, itemclass, user.number");
        } else {
            // 按用户列出
            appendOrderStr.append("user.number, role.number, itemclasstypefield, itemclass");
        }

        // An existing sort is kept in front and the default keys are appended after a comma. For
        // example, "createtime desc" becomes "createtime desc,role.number, itemclasstypefield,
        // itemclass, user.number".
        String orderBy = e.getOrderBy();
        if(StringUtils.isEmpty(orderBy)) {
            e.setOrderBy(appendOrderStr.toString());
        } else {
            e.setOrderBy(orderBy + ',' + appendOrderStr);
        }
    }

    /**
     * Handles exactly one filter taken from the iterator. Only filters with compare type ftlike,
     * property "1" and a String value of the form prefix#text are rewritten; all others stay in
     * place. For example, "user.name#Li" becomes a like query "%Li%" on bos_user names, and the
     * matching ids replace the original as QFilter("user", "in", ids). A non-String value would
     * fail the cast.
     */
    private static void fast2Normal(List<QFilter> fastQfilter2Qfilter, Iterator<QFilter> iterator) {
        QFilter filter = iterator.next();
        if(null == filter) {
            return;
        }

        // 快速过滤条件形如：'ftlike', '1', 'role.number#xxx'
        String cp = filter.getCP();
        String property = filter.getProperty();
        if(!Objects.equals("ftlike", cp) || !Objects.equals("1", property)) {
            return;
        }

        Object valueObj = filter.getValue();
        if(null == valueObj) {
            return;
        }

        // value值需要特殊解析：只取#的后半部分作为查询内容
        String value = (String) valueObj;
        // The limit 2 splits only at the first '#', so further '#' stay in the search text. For
        // example, "role.number#a#b" searches "%a#b%". Text that is empty after '#' is ignored.
        String[] split = value.split("#", 2);
        if(null == split || !Objects.equals(2, split.length)) {
            return;
        }
        if(StringUtils.isEmpty(split[1])) {
            return;
        }

        // 模糊查询内容："%xxx%"
        String searchContent = String.format("%s%s%s", "%", split[1], "%");
        if(value.startsWith("role.number#")) {
            // 角色编码，模糊查询
            Set<Object> idSet = SqlUtil.getIdSet("perm_role",
                    Lists.newArrayList(new QFilter("number", "like", searchContent)));
            fastQfilter2Qfilter.add(new QFilter("role", "in", idSet));
            // 移除已解析filter
            iterator.remove();
        } else if (value.startsWith("role.name#")) {
            Set<Object> idSet = SqlUtil.getIdSet("perm_role",
                    Lists.newArrayList(new QFilter("name", "like", searchContent)));
            fastQfilter2Qfilter.add(new QFilter("role", "in", idSet));
            iterator.remove();
        } else if (value.startsWith("user.number#")) {
            Set<Object> idSet = SqlUtil.getIdSet("bos_user",
                    Lists.newArrayList(new QFilter("number", "like", searchContent)));
            fastQfilter2Qfilter.add(new QFilter("user", "in", idSet));
            iterator.remove();
        } else if (value.startsWith("user.name#")) {
            Set<Object> idSet = SqlUtil.getIdSet("bos_user",
                    Lists.newArrayList(new QFilter("name", "like", searchContent)));
            fastQfilter2Qfilter.add(new QFilter("user", "in", idSet));
            iterator.remove();
        }
    }

    /**
     * Every list query goes through PermUserRoleMulTypeListProvider, which is given this page
     * cache and view.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 使用自定义的列表数据提供者
        args.setListDataProvider(new PermUserRoleMulTypeListProvider(getPageCache(), this.getView()));
    }

    /**
     * Delete is cancelled with a tip when no row is selected, before any operation runs.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String itemKey = evt.getItemKey();

        switch (itemKey) {
            case "tbldel": {
                // [删除]按钮校验：至少选择一条数据
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection listSelectedData = billList.getSelectedRows();
                if (CollectionUtils.isEmpty(listSelectedData)) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请至少选择一条数据。", "PermUserRoleMulTypeListPlugin_4", "bos-permission-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            }
            default:break;
        }
    }

    /**
     * For delete operations only, everything the delete handler needs is packed into option
     * variables as strings or JSON: log settings, selected keys with row keys, the current admin's
     * user scope, all control types, and the permitted objects per involved control type.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        Object source = e.getSource();

        // [删除]按钮的前置处理
        if(source instanceof Delete) {
            // The source is cast to FormOperate, so the Delete check above must also imply a
            // FormOperate.
            OperateOption option = ((FormOperate) e.getSource()).getOption();

            // 删除写权限日志的业务类型
            if (PermCommonUtil.isEnablePermLog()) {
                // The permission-log variables are set only while permission logging is enabled.
                // The business type depends on which layout the list shows.
                option.setVariableValue("ENTSAVE_PERMLOG", "1");
                option.setVariableValue("permlog_op", "delete");
                option.setVariableValue("permlog_opbtn", ConstantsHelper.getDel());
                option.setVariableValue("permlog_interfacemethod",
                        "kd.bos.permission.formplugin.plugin.userrole.PermUserRoleMulTypeListPlugin.beforeDoOperation");

                ListView view = (ListView) this.getView();
                String billFormId = view.getBillFormId();
                boolean roleAssignUser = roleAssignUser(billFormId);
                String permlog_busitype = roleAssignUser ? "common_role_assignuserlist_del" : "user_assigncomrolelist_del";
                option.setVariableValue("permlog_busitype", permlog_busitype);
                option.setVariableValue("permlog_formnum", billFormId);
            }

            // Map<主键ID, 行号>
            Map<String, Integer> permPkRowNumMap = new HashMap<>(8);
            // Reads the selection from the list control billlistap, the same control that
            // beforeItemClick checks.
            BillList billlistap = this.<BillList>getControl("billlistap");
            // 获取选中的数据
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            for (ListSelectedRow selectedRow : selectedRows) {
                // Primary keys must be Strings for this cast. A key selected twice keeps the last
                // row key.
                permPkRowNumMap.put((String)(selectedRow.getPrimaryKeyValue()), selectedRow.getRowKey());
            }
            option.setVariableValue("permPkRowNumMap", SerializationUtils.toJsonString(permPkRowNumMap));

            // 当前用户ID
            long currUserId = RequestContext.get().getCurrUserId();

            // 用户管理员信息
            UserScopeResult adminChargeUser = getPermissionService().getAdminChargeUser(currUserId, false);
            // allUser is sent as "1" or "0", and the user ids of the admin's scope as a JSON
            // array.
            boolean allUser = adminChargeUser.isAllUser();
            List<Long> userIDs = adminChargeUser.getUserIDs();
            option.setVariableValue("adminChargeUser_allUser", allUser ? "1" : "0");
            option.setVariableValue("adminChargeUser_userIDs", JSON.toJSONString(userIDs));

            // 上下文中添加"操作的授权类型"
            Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(null);
            // The control type map comes from IsoDimHelper with a null argument and is not limited
            // to the selected rows.
            option.setVariableValue("permCtrlTypeMap", SerializationUtils.toJsonString(permCtrlTypeMap));

            // 获取选中数据涉及的授权类型
            GetUserRoleDimReq getUserRoleDimReq = PermBuilder.of(GetUserRoleDimReq::new)
                    .with(GetUserRoleDimReq::setMainIdSet, permPkRowNumMap.keySet())
                    .build();
            // Only the control types of the selected rows are looked up. The permitted objects for
            // each of them are then fetched for the current user.
            Set<String> dimTypeSet = UserRoleService.getDimTypeSet(getUserRoleDimReq);
            // 当前用户在各授权类型下有权限的权限控制对象
            Map<String, GetHasPermPermCtrlObjResp> dimHasPermDimResultMap =
                    PermCtrlTypeService.getDimHasPermDimResultMap(dimTypeSet, currUserId);
            option.setVariableValue("dimHasPermDimResultMap", SerializationUtils.toJsonString(dimHasPermDimResultMap));
        }
    }

    private static AbstractPermissionServiceImpl getPermissionService() {
        // Takes the implementation from PermissionServiceImplFactory with a null argument and
        // casts it to AbstractPermissionServiceImpl.
        return (AbstractPermissionServiceImpl)PermissionServiceImplFactory.getImpl(null);
    }

    /**
     * 判断是否为"通用角色分配用户"的列表，formId不为"perm_userrole_layout"即是
     * @param billFormId 入参
     * @return boolean
     */
    private boolean roleAssignUser(String billFormId) {
        // Every form id other than perm_userrole_layout, including null, counts as the role-first
        // layout.
        if(Objects.equals("perm_userrole_layout", billFormId)) {
            return false;
        }
        return true;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Default navigation is cancelled first, so each early return below leaves the click
        // without any effect.
        try {
            // 取消默认的超链接处理
            args.setCancel(true);

            ListView listView = (ListView) this.getView();
            if (null == listView) {
                return;
            }

            // 获取列表标识formId
            String billFormId = listView.getBillFormId();
            if (StringUtils.isEmpty(billFormId)) {
                return;
            }

            // 获取超链接点击事件
            HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
            if (null == hyperLinkClickEvent) {
                return;
            }

            // 转换为列表超链接点击事件
            BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent) hyperLinkClickEvent;
            // 获取点击的超链接字段
            String fieldName = billListHyperLinkClickEvent.getFieldName();
            if(StringUtils.isEmpty(fieldName)) {
                return;
            }

            // 当前行
            ListSelectedRow currentRow = billListHyperLinkClickEvent.getCurrentRow();
            if(null == currentRow) {
                return;
            }
            // 当前单据主键ID
            Object primaryKeyValue = currentRow.getPrimaryKeyValue();
            if(null == primaryKeyValue) {
                return;
            }

            // Loads the clicked assignment record from cache, reading only the role id, role
            // number and user id.
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, "perm_userrole_multype", "role_id, role.number, user_id");
            if (null == dyn) {
                return;
            }

            // The role layout reacts only to the role_number column. The user layout opens the
            // user page for any hyperlink column. Other list forms ignore the click.
            switch (billFormId) {
                case "perm_roleuser_layout":{
                    // 点击角色编码时打开分配用户页面
                    if(Objects.equals("role_number", fieldName)) {
                        // 角色ID、角色编码
                        String roleId = dyn.getString("role_id");
                        String roleNumber = dyn.getString("role.number");
                        showRoleAssignUserPage(args, roleId, roleNumber);
                    }
                    break;
                }
                case "perm_userrole_layout":{
                    // 用户ID
                    String userId = dyn.getString("user_id");
                    showUserAssignRolePage(args, userId);
                    break;
                }
                default:
                    break;
            }
        } catch (KDBizException e) {
            // Business exceptions, such as from the checks in the page openers, are shown to the
            // user as errors.
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            // Any other failure is only logged, and the click does nothing. This covers a hyperlink
            // event that is not a BillListHyperLinkClickEvent, and a non-numeric user_id reaching
            // Long.valueOf.
            logger.warn("PermUserRoleMulTypeListPlugin.billListHyperLinkClick error. ", e);
        }
    }

    /**
     * Opens the assign-role tab for one user. The user must pass PermCommonUtil's enabled and
     * robot checks and may not be the current user.
     */
    private void showUserAssignRolePage(HyperLinkClickArgs args, String userId) {
        // 跳转到授权角色页面
        Map<String, Object> params = new HashMap<>();

        Map<String, Object> customParamsFromFsp = this.getView().getFormShowParameter().getCustomParams();
        // DIM_ORG is set only when the list has no FormShowParam_dimension. The list's own custom
        // params are merged in last and win on any key clash, including paramUserId.
        if (customParamsFromFsp.get("FormShowParam_dimension") == null) {
            // 缺省为DIM_ORG
            params.put("FormShowParam_dimension", "DIM_ORG");
        }
        params.put("paramUserId", userId);
        Long userIdl = Long.valueOf(userId);
        //检查用户是否被禁用
        PermCommonUtil.checkUserEnable(userIdl,
                ResManager.loadKDString("该用户使用状态已被禁用，不可操作。", "UserGroupTreeListPlugin_46", "bos-permission-formplugin",
                        new Object[0]));
        // 检查是否是机器人
        PermCommonUtil.checkRobots(userIdl,
                ResManager.loadKDString("“机器人用户”不可通过“通用角色”进行授权。", "UserGroupTreeListPlugin_4", "bos-permission-formplugin",
                        new Object[0]));
        Long adminId = RequestContext.get().getCurrUserId();
        // The self-grant check runs after the enabled and robot checks and compares the user ids
        // as strings. It shows an error and opens nothing.
        if (adminId.toString().equals(params.get("paramUserId"))) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("不允许给自己授权。", "UserGroupTreeListPlugin_5", "bos-permission-formplugin", new Object[0]));
            return;
        }

        // 授权角色页面
        String formId = "perm_userassignrole_multi";
        FormShowParameter fsp = new FormShowParameter();
        // The page id joins parent page id, form id and user id, so each user gets at most one
        // such tab under the same parent. A second click switches to the open tab.
        String pageId = this.getView().getParentView().getPageId();

        // 父页面ID、formId与用户ID构成页面ID
        String newPageId = pageId + "|" + formId + "|" + userId;
        fsp.setPageId(newPageId);
        IFormView iformView = this.getView().getViewNoPlugin(newPageId);
        if (iformView != null) {
            // 跳转到已存在的页面
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
            args.setCancel(true);
            return;
        }
        IFormView fv = this.getView().getView(newPageId);
        if (fv == null) {
            String opKey = "assignrole";
            StringBuilder sbErrorInfo = new StringBuilder();
            // The lock is taken on bos_usergroup_user for this user with operation assignrole. On
            // success the lock is recorded in the page cache and the page opens in EDIT. On
            // failure the reason is shown and the page opens read-only in VIEW.
            boolean require = MutexHelper.require("bos_usergroup_user", userId, opKey, sbErrorInfo);
            if (require) {
                IPageCache pageCache = getPageCache();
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
        Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
        if (params != null) {
            params.putAll(originalCustParams);
            fsp.setCustomParams(params);
        }
        fsp.setFormId(formId);
        // Opens in a new main tab.
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }

    /**
     * Opens the assign-user tab for one role. Its page id joins the role id and the parent page
     * id, so clicking the same role again returns to the open tab.
     */
    private void showRoleAssignUserPage(HyperLinkClickArgs args, String roleId, String roleNumber) {
        FormShowParameter fsp = new FormShowParameter();
        // The "分配用户" caption is set only in single-organization mode. Otherwise the form's default
        // caption is used.
        if (PermCommonUtil.isSingleOrg()) {
            String singleOrgCaption =
                    ResManager.loadKDString("分配用户", "RoleListPlugin_1", "bos-permission-formplugin", new Object[0]);
            fsp.setCaption(singleOrgCaption);
        }

        String newPageId = roleId + "-assignDimUser-" + this.getView().getParentView().getPageId();
        IFormView iformView = this.getView().getViewNoPlugin(newPageId);
        if (iformView != null) {
            // 跳转到已存在的页面
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
            args.setCancel(true);
            return;
        }
        fsp.setPageId(newPageId);
        IFormView fv = this.getView().getView(newPageId);
        if (fv == null) {
            String operKey = "donothing_roleassignorguser";
            StringBuilder failInfo = new StringBuilder();
            // The lock targets perm_role with this role's id and number, under the operation
            // donothing_roleassignorguser.
            MutexLockInfo lockInfo = new MutexLockInfo(roleId, roleNumber, "2", "perm_role", operKey, true, "default");
            boolean require = MutexHelper.require(this.getView(), lockInfo, failInfo);
            // The MUTEX_ENTITY_KEY, MUTEX_OPER_KEY and MUTEX_OBJ_ID keys hold only the most recent
            // lock. Opening a second role or user overwrites them.
            IPageCache pageCache = getPageCache();
            if (require) {
                pageCache.put("MUTEX_ENTITY_KEY", "perm_role");
                pageCache.put("MUTEX_OPER_KEY", operKey);
                pageCache.put("MUTEX_OBJ_ID", roleId);
            }
            // A shared cache entry keyed by ROLE_MUTEXT_TYPE and this page id maps the operation
            // key to "perm_role|roleId". It is written whether or not the lock succeeded. Because
            // the key is fixed, opening role 1001 and then role 1002 leaves only "perm_role|1002".
            String type = "ROLE_MUTEXT_TYPE" + "|" + pageCache.getPageId();
            Map<String, String> roleMutexTypeMap = CacheMrg.getCache(type);
            if (null == roleMutexTypeMap) {
                roleMutexTypeMap = new HashMap<>(8);
            }
            roleMutexTypeMap.put(operKey, "perm_role|" + roleId);
            CacheMrg.putCache(type, roleMutexTypeMap);
            if (!require) {
                this.getView().showMessage(failInfo.toString());
                fsp.setStatus(OperationStatus.VIEW);
            } else {
                fsp.setStatus(OperationStatus.EDIT);
            }
        }
        // roleId and FromList are set first. The list's custom params are copied in afterwards and
        // override any clashing keys.
        fsp.setCustomParam("roleId", roleId);
        fsp.setCustomParam("FromList", "true");
        // 授权类型：取上下文参数，缺省为bos_org
        Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
        // An empty dimension falls back to bos_org here, unlike DIM_ORG in the user page.
        String dimType = (String) originalCustParams.get("FormShowParam_dimension");
        if (StringUtils.isNotEmpty(dimType)) {
            fsp.setCustomParam("FormShowParam_dimension", dimType);
        } else {
            fsp.setCustomParam("FormShowParam_dimension", "bos_org");
        }
        // 上下文参数全部带入分配用户页面
        fsp.getCustomParams().putAll(originalCustParams);
        fsp.setFormId("perm_roleassignuser_multi");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Closing the opened page calls back into this plugin with the action id newformcallback.
        CloseCallBack callBack = new CloseCallBack(this, "newformcallback");
        fsp.setCloseCallBack(callBack);
        this.getView().showForm(fsp);
    }
}
