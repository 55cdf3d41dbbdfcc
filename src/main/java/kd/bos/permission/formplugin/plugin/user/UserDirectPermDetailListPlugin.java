/*
 * Backs a list of users' direct permission detail rows: it guards and reshapes list queries, fills
 * extra columns on export, prepares deletes and opens a per-user direct-authorization form from
 * hyperlinks. Query handling is split across events that share state through the page cache.
 * filterContainerSearchClick inspects the common filters and writes the flags
 * "comFilter_dimType_isEmpty", "noWhere", "tooMuchUser", "tooMuchDimId" and removes
 * "isSearchMode". beforeF7Select, filterContainerSchemeValidate and setFilter then read those
 * flags, so a search click must run before them for the flags to reflect the current filters.
 * setFilter also turns user fast-search filters into id filters and appends a fixed sort order.
 * The same page cache is handed to the list data provider.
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
import kd.bos.permission.formplugin.plugin.dataprovider.UserDirectPermListProvider;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.service.UserDirectPermService;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.permission.util.PermFilterUtil;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class UserDirectPermDetailListPlugin extends AbstractListPlugin implements BeforeFilterF7SelectListener{
    /**
     * Used only by billListHyperLinkClick, to log failures that are not business exceptions.
     */
    private static Log logger = LogFactory.getLog(UserDirectPermDetailListPlugin.class);

    /**
     * Cancels every chat event, so the list never acts on one.
     */
    public void chat(ChatEvent e) {
        e.setCancel(true);
    }

    @Override
    public void billListGetEntityType(GetEntityTypeEventArgs args) {
        //权限控制对象
        String controlFlag = "dimtype";
        // Names "dimtype" as the controlling field for the multi-type base data field before the
        // superclass builds the entity type.
        IsoDimHelper.reWriteMultiBasedataType(args, controlFlag, null);

        super.billListGetEntityType(args);
    }

    /**
     * 导出时补充云编码、云名称以及权限控制类型字段的值
     */
    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
        // Rows already queried for export; they are enriched in place and nothing is returned.
        DynamicObject[] datas = e.getQueryValues();
        if(null == datas || Objects.equals(0, datas.length)){
            return;
        }

        // A Set, so duplicate ids across export rows collapse into one lookup value.
        Set<String> mainIdSet = Arrays.stream(datas).map(x -> x.getString("id")).collect(Collectors.toSet());
        if(null == mainIdSet || mainIdSet.isEmpty()){
            return;
        }
        // Reloads the detail rows with only bizapp_id to collect the application ids for the cloud
        // lookup; if none are found, the export rows are left unchanged.
        DynamicObject[] updetailDynArr = BusinessDataServiceHelper.load("perm_userpermdetail", "bizapp_id", new QFilter[] { new QFilter("id", "in", mainIdSet) }, null);
        if(null == updetailDynArr || Objects.equals(0, updetailDynArr.length)){
            return;
        }
        Set<String> appIdSet = Arrays.stream(updetailDynArr).map(x -> x.getString("bizapp_id")).collect(Collectors.toSet());

        //从云化中获取应用与云的关系
        Map<String,DynamicObject> cloudDynMap = AppHelper.getCloudMap(new ArrayList<>(appIdSet));

        Map<String,DynamicObject> permctrltypeMap =  new HashMap<>(8);
        // Loads all permission control types with no filter and indexes them by bizobjectid_id; if
        // two types share that id, the later one in the load order wins.
        DynamicObject[] perm_ctrltypes = BusinessDataServiceHelper.load("perm_ctrltype","id,number,name, bizobjectid_id",null,null);
        for(DynamicObject dyn : perm_ctrltypes)
            permctrltypeMap.put(dyn.getString("bizobjectid_id"), dyn);

        for(DynamicObject data: datas){

            // Rows without an id are skipped entirely, including the control type column.
            String mainId = data.getString("id");
            if(StringUtils.isEmpty(mainId)){
                continue;
            }
            // 云化: 当前应用id
            String appId = data.getString("bizapp_id");

            // 云化: 根据应用id找到条云化关联数据
            DynamicObject cloud = cloudDynMap.get(appId);
            // 给云化字段处理值
            if((data.containsProperty("cloudnum") || data.containsProperty("cloudname")) && null != cloud){
                // A cloud entry without a bizcloud writes empty strings to both columns rather
                // than leaving them unset.
                DynamicObject bizcloud = cloud.getDynamicObject("bizcloud");

                data.set("cloudnum", null == bizcloud ? "" : bizcloud.getString("number"));
                data.set("cloudname", null == bizcloud ? "" : bizcloud.getString("name"));
            }

            if(data.containsProperty("import_dimtype")){
                // Resolves the row's dimtype value to the whole control type object, or to an
                // empty string when no type matches.
                DynamicObject dimTypeDyn = permctrltypeMap.get(data.getString("dimtype"));
                data.set("import_dimtype", null == dimTypeDyn ? "" : dimTypeDyn);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ListView listView = (ListView)e.getSource();
        listView.getListModel();
        // Registers this plugin as the F7 listener of the filter container, which is what makes
        // beforeF7Select run for its fields.
        FilterContainer filterContainer = getView().getControl("filtercontainerap");
        filterContainer.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent event) {
        String fieldName = event.getFieldName();

        switch (fieldName) {
            case "user.id":
                // Narrows the user picker with the admin-charged user filter; a null filter means
                // no narrowing is added.
                boolean enableJustShowAdminCharged = PermCommonUtil.isEnableJustShowAdminCharged();

                Map<String, Object> userParamMap = new HashMap<>(8);
                userParamMap.put("userField", "id");
                userParamMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged);
                QFilter userFilter = PermFilterUtil.getAdminChargeUserQfilter(userParamMap);
                if (null != userFilter)
                    event.getQfilters().add(userFilter);

                break;
            case "dimid.id":
            	// The flag is written by filterContainerSearchClick: "1" means a control type
            	// filter with a null value, "0" means a chosen value, and absence means no control
            	// type filter at all.
            	String comFilter_dimType_isEmpty = getPageCache().get("comFilter_dimType_isEmpty");
                
                //“权限控制类型”为空时，不允许选择“权限控制对象”
                String refEntityId = event.getRefEntityId();
                // The picker is cancelled only when no reference entity is known and the flag is
                // absent or "1"; a flag of "0" or a non-empty refEntityId lets the selection go
                // on.
                if(StringUtils.isEmpty(refEntityId) && (StringUtils.isEmpty(comFilter_dimType_isEmpty) || Objects.equals("1", comFilter_dimType_isEmpty))){
                	getView().showTipNotification(ResManager.loadKDString("请先设置“权限控制类型”。", "UserDirectPermListPlugin_1", "bos-permission-formplugin"));
                	event.setCancel(true);
                	break;
                }
            	
                boolean enableJustShowAdminCharged2 = PermCommonUtil.isEnableJustShowAdminCharged();
                
                Map<String, Object> paramMap = new HashMap<>(8);
	        	paramMap.put("dimObjIdField", "id");
	        	// No control type is passed, so the object filter depends only on the current user
	        	// and the admin-charged setting.
	        	paramMap.put("dimType", null);
	        	paramMap.put("userId", RequestContext.get().getCurrUserId());
	        	paramMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged2);
	        	QFilter dimObjQfilter = PermFilterUtil.getDimObjQfilter(paramMap);
	        	if (null != dimObjQfilter)
	        		event.getQfilters().add(dimObjQfilter);
	        	
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);

        // Each common filter is null when that field was not used in the search.
        QFilter userIdFilter = args.getQFilter("user.id");
        QFilter permCtrlTypeFilter = args.getQFilter("dimtype");
        QFilter permCtrlObjIdFilter = args.getQFilter("dimid.id");
        List<QFilter> fastQFilters = args.getFastQFilters();
        // Scheme filters default to an empty list, so the emptiness checks below never meet null.
        List<QFilter> qFilters = null == args.getFilterParameter() ? new ArrayList<>(0) : args.getFilterParameter().getQFilters();

        IPageCache pageCache = this.getPageCache();

        // 当“权限控制类型”为空时，不允许选择“权限控制对象”(当用户选择"权限控制对象"时，提示：请先设置“权限控制类型”)
        // 所以这里记录“权限控制类型”是否为空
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


        //判断是否退出高级搜索模式
        if(null == userIdFilter && null == permCtrlTypeFilter && null == permCtrlObjIdFilter && CollectionUtils.isEmpty(fastQFilters)){
            //退出搜索模式
            this.getPageCache().remove("isSearchMode");
        }

        //判断是否全条件为空
        if(null == userIdFilter && null == permCtrlTypeFilter
                && CollectionUtils.isEmpty(fastQFilters) && CollectionUtils.isEmpty(qFilters)){
            //说明全空，目前认为不允许该操作
            this.getPageCache().put("noWhere", "1");
        }
        else{
            //不是全条件为空，则移除限制，可以查询
            this.getPageCache().remove("noWhere");
        }

        //判断查询个数
        checkQueryCount(userIdFilter, "tooMuchUser", null);
        // Control objects are counted only when the multi-type value joins on "dimtype".
        checkQueryCount(permCtrlObjIdFilter, "tooMuchDimId", "dimtype");
    }

    @Override
    public boolean filterContainerSchemeValidate(FilterSchemeDto args) {
        // Rejects the filter scheme while the last search left no user or control type condition.
        String noWhere = this.getPageCache().get("noWhere");
        if(Objects.equals("1", noWhere)){
            return false;
        }
        return super.filterContainerSchemeValidate(args);
    }

    /**
     * Sets the cache key to "1" when the filter holds more than 100 values and removes it
     * otherwise. For example, 101 selected users set "tooMuchUser" and 100 clear it. Values that
     * are neither a List nor a matching multi-type base data value always clear the key.
     */
    private void checkQueryCount(QFilter qilter, String type, String joinP){

        IPageCache pageCache = this.getPageCache();

        if (null == qilter || null == qilter.getValue()){
            pageCache.remove(type);
            return;
        }

        Object value = qilter.getValue();
        if (value instanceof List) {
            List<Object> valueList = (List<Object>) qilter.getValue();
            if (CollectionUtils.isNotEmpty(valueList) && valueList.size() > 100) {
                pageCache.put(type, "1");
            } else {
                pageCache.remove(type);
            }
        } else if (value instanceof MultiBaseDataFilterValue) {
            MultiBaseDataFilterValue multiBaseDataFilterValue = (MultiBaseDataFilterValue) value;
            String baseDataName = multiBaseDataFilterValue.getBaseDataName();
            String joinProperty = multiBaseDataFilterValue.getJoinProperty();

            // The multi-type value is counted only when it names a base data entity and its join
            // property equals joinP; otherwise the key is cleared.
            if(StringUtils.isNotEmpty(baseDataName) && Objects.equals(joinP, joinProperty)){
                if(null != multiBaseDataFilterValue.getValue() && multiBaseDataFilterValue.getValue() instanceof List){
                    List<Object> valueList = (List<Object>)multiBaseDataFilterValue.getValue();
                    if(valueList.size() > 100){
                        pageCache.put(type, "1");
                    }
                    else{
                        pageCache.remove(type);
                    }
                }
                else{
                    pageCache.remove(type);
                }
            }
            else{
                pageCache.remove(type);
            }
        } else {

            pageCache.remove(type);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // The checks run in a fixed order: "noWhere", then too many users, then too many control
        // objects. Only the first error is shown, and returning skips the fast-search conversion
        // and the default ordering.
        String noWhere = this.getPageCache().get("noWhere");
        if(Objects.equals("1", noWhere)){
            getView().showErrorNotification(ResManager.loadKDString("“用户”、“权限控制类型”不能同时为空，请至少输入一项。", "UserDirectPermListPlugin_0", "bos-permission-formplugin"));
            return;
        }

        String tooMuchUser = this.getPageCache().get("tooMuchUser");
        if(Objects.equals("1", tooMuchUser)){
            getView().showErrorNotification(ResManager.loadKDString("“用户”不能超过100个。", "PermUserRoleMulTypeListPlugin_2", "bos-permission-formplugin"));
            return;
        }

        String tooMuchDimId = this.getPageCache().get("tooMuchDimId");
        if(Objects.equals("1", tooMuchDimId)){
            getView().showErrorNotification(ResManager.loadKDString("“权限控制对象”不能超过100个。", "PermUserRoleMulTypeListPlugin_3", "bos-permission-formplugin"));
            return;
        }

        // Each fast2Normal call advances the iterator exactly once and may remove that element.
        // The converted filters are gathered in a separate list and added only after the loop,
        // because adding to qFilters while iterating it would break the iterator.
        List<QFilter> qFilters = e.getQFilters();
        if(CollectionUtils.isNotEmpty(qFilters)){
            //进入此分支，说明已经经历过高级搜索，需要构造字段参数
            List<QFilter> fastQfilter2Qfilter = new ArrayList<>(10);
            Iterator<QFilter> iterator = qFilters.iterator();
            while (iterator.hasNext()) {
                fast2Normal(fastQfilter2Qfilter, iterator);
            }
            if (CollectionUtils.isNotEmpty(fastQfilter2Qfilter)){
                e.getQFilters().addAll(fastQfilter2Qfilter);
            }

            //进入搜索模式，下次切换，需要刷新
            this.getPageCache().put("isSearchMode", "1");
        }
        //设置默认排序
        StringBuilder appendOrderStr = new StringBuilder();
        // The fixed order goes after any order already requested. For example, "createtime desc"
        // becomes "createtime desc,user.number, dimtype, dimid, ...".
        appendOrderStr.append("user.number, dimtype, dimid, bizapp.number, entitytype.number, permitem.number");

        String orderBy = e.getOrderBy();

        if(StringUtils.isEmpty(orderBy)){
            e.setOrderBy(appendOrderStr.toString());
        }
        else{

        	e.setOrderBy(orderBy + ',' + appendOrderStr);
        }
    }

    /**
     * Converts one full-text fast filter whose property is "1" and whose value has the form
     * "field#text". For example, "user.name#Li" searches bos_user names like "%Li%", adds "user in
     * <ids>" and removes the original filter. Any other prefix, a missing "#" or an empty text
     * leaves the filter in place.
     */
    private static void fast2Normal(List<QFilter> fastQfilter2Qfilter, Iterator<QFilter> iterator) {
        QFilter filter = iterator.next();
        if(null == filter){
            return;
        }
        String cp = filter.getCP();
        String property = filter.getProperty();
        if(!Objects.equals("ftlike", cp)){
            return;
        }
        if(!Objects.equals("1", property)){
            return;
        }
        Object valueObj = filter.getValue();
        if(null == valueObj){
            return;
        }
        String value = (String)valueObj;

        // The limit of 2 splits only at the first "#", so any later "#" stays part of the search
        // text.
        String[] split = value.split("#", 2);
        if(null == split || !Objects.equals(2, split.length)){
            return;
        }
        if(StringUtils.isEmpty(split[1])){
            return;
        }
        // Wraps the text in "%" so the like match finds it anywhere in the user number or name.
        String searchContent = String.format("%s%s%s", "%", split[1], "%");

        // 只支持按用户编码、用户名称搜索
        if(value.startsWith("user.number#")){
            //用户
            Set<Object> idSet = SqlUtil.getIdSet("bos_user", Lists.newArrayList(
                    new QFilter("number", "like", searchContent)
            ));
            fastQfilter2Qfilter.add(new QFilter("user", "in", idSet));
            iterator.remove();
        }
        else if(value.startsWith("user.name#")){
            //用户
            Set<Object> idSet = SqlUtil.getIdSet("bos_user", Lists.newArrayList(
                    new QFilter("name", "like", searchContent)
            ));
            fastQfilter2Qfilter.add(new QFilter("user", "in", idSet));
            iterator.remove();
        }
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default provider, passing it this page's cache and view so the flags
        // written above are reachable from the provider.
        args.setListDataProvider(new UserDirectPermListProvider(this.getPageCache(), this.getView()));
    }

    /**
     * 删除前检验列表是否已选择数据
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // For the delete button, an empty selection cancels the click with a tip before any
            // operation starts.
            case "tbldel": {
                // 删除前检验，列表至少选择一条数据
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection listSelectedData = billList.getSelectedRows();
                if (CollectionUtils.isEmpty(listSelectedData)) {
                    getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "PermUserRoleMulTypeListPlugin_4", "bos-permission-formplugin"));
                    evt.setCancel(true);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 删除之前，将操作日志及鉴权所需的数据写入操作变量
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // 删除操作
        if (e.getSource() instanceof Delete) {
            // The delete operation reads everything it needs from these option variables, so all
            // of them are set before the operation runs.
            OperateOption option = ((FormOperate) e.getSource()).getOption();
            // 操作日志
            if(PermCommonUtil.isEnablePermLog()){
                option.setVariableValue("ENTSAVE_PERMLOG" ,"1");
                option.setVariableValue("permlog_op", "delete");
                option.setVariableValue("permlog_opbtn", ConstantsHelper.getDel());
                option.setVariableValue("permlog_interfacemethod", "kd.bos.permission.formplugin.plugin.user.UserDirectPermListPlugin.beforeDoOperation");
                ListView view = (ListView) this.getView();
                String billFormId = view.getBillFormId();
                option.setVariableValue("permlog_busitype", "userdirectlist_del");
                option.setVariableValue("permlog_formnum", billFormId);
            }
            // 记录需要删除的行号，传给后端
            Map<String, Integer> permPkRowNumMap = new HashMap<>(8);
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            for (ListSelectedRow selectedRow : selectedRows) {
                permPkRowNumMap.put((String)selectedRow.getPrimaryKeyValue(), selectedRow.getRowKey());
            }
            option.setVariableValue("permPkRowNumMap", SerializationUtils.toJsonString(permPkRowNumMap));

            long currUserId = RequestContext.get().getCurrUserId();

            // 授权者权限过滤：分配权限时列表中只显示授权者的授权人范围内的数据
            UserScopeResult adminChargeUser = getPermissionService().getAdminChargeUser(currUserId, false);
            boolean allUser = adminChargeUser.isAllUser();
            List<Long> userIDs = adminChargeUser.getUserIDs();
            option.setVariableValue("adminChargeUser_allUser", allUser ? "1" : "0");
            option.setVariableValue("adminChargeUser_userIDs", JSON.toJSONString(userIDs));

            // 控制后端：检验当前用户是否可以管控该权限控制类型
            // 授权者权限过滤：分配权限时只能进行该管控类型下的功能维度数据。
            Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(null);
            option.setVariableValue("permCtrlTypeMap", SerializationUtils.toJsonString(permCtrlTypeMap));

            //获取管控对象权限
            Set<String> dimTypeSet = UserDirectPermService.getDimTypeSet(PermBuilder.of(GetUserFuncDimReq::new)
                    .with(GetUserFuncDimReq::setMainIdSet, permPkRowNumMap.keySet()).build());
            Map<String, GetHasPermPermCtrlObjResp> dimHasPermDimResultMap = PermCtrlTypeService.getDimHasPermDimResultMap(dimTypeSet,
                    currUserId);
            option.setVariableValue("dimHasPermDimResultMap", SerializationUtils.toJsonString(dimHasPermDimResultMap));

            // 组装数据，传给后台
            List<String> adminChargeApps = AdminPermCache.getAdminChargeApps(currUserId, null);
            option.setVariableValue("adminChargeApps", SerializationUtils.toJsonString(adminChargeApps));
        }
    }

    private static AbstractPermissionServiceImpl getPermissionService() {
        // Casts the factory result to the abstract implementation to reach getAdminChargeUser.
        return (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        try {
            // The default hyperlink action is cancelled first, so every early return below ends
            // the click with no navigation.
            args.setCancel(true);

            ListView listView = (ListView)this.getView();

            if(null == listView){
                return;
            }
            String billFormId = listView.getBillFormId();
            if(StringUtils.isEmpty(billFormId)){
                return;
            }

            HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
            if(null == hyperLinkClickEvent){
                return;
            }

            // The event is cast to the bill list subtype to read the field name and the clicked
            // row.
            BillListHyperLinkClickEvent billListHyperLinkClickEvent = (BillListHyperLinkClickEvent)hyperLinkClickEvent;
            String fieldName = billListHyperLinkClickEvent.getFieldName();
            if(StringUtils.isEmpty(fieldName)){
                return;
            }

            ListSelectedRow currentRow = billListHyperLinkClickEvent.getCurrentRow();
            if(null == currentRow){
                return;
            }

            Object primaryKeyValue = currentRow.getPrimaryKeyValue();
            if(null == primaryKeyValue){
                return;
            }

            // Only user_id is needed from the detail row to open that user's authorization form.
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, "perm_userpermdetail", "user_id");
            if(null == dyn){
                return;
            }
            String userId = dyn.getString("user_id");
            showUserDirectPermPage(args, userId);
        } catch (KDBizException e) {
            getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            logger.warn("UserDirectPermListPlugin.billListHyperLinkClick error. ", e);
        }
    }

    /**
     * 显示用户直接授权单据详情页
     */
    private void showUserDirectPermPage(HyperLinkClickArgs args, String userId) {
        Map<String, Object> params = new HashMap<String, Object>();

        Map<String, Object> customParamsFromFsp = this.getView().getFormShowParameter().getCustomParams();

        if (customParamsFromFsp.get("FormShowParam_dimension") == null) {
            // Defaults the dimension to "DIM_ORG" when the list itself was opened without one.
            params.put("FormShowParam_dimension", "DIM_ORG");
        }

        params.put("paramUserId", userId);
        // Requires a numeric user id; the user must be enabled and must not be a robot user before
        // the form opens.
        Long userIdl = Long.valueOf(userId);
        PermCommonUtil.checkUserEnable(userIdl,
                ResManager.loadKDString("该用户使用状态已被禁用，不可操作。", "UserGroupTreeListPlugin_46", "bos-permission-formplugin"));
        PermCommonUtil.checkRobots(userIdl,
                ResManager.loadKDString("“机器人用户”不可直接授权。", "UserGroupTreeListPlugin_7", "bos-permission-formplugin"));
        //不支持给当前用户自身直接授权
        Long adminId = RequestContext.get().getCurrUserId();
        // The ids are compared as strings, since params holds the user id as text.
        if (adminId.toString().equals(params.get("paramUserId"))) {
            getView().showErrorNotification(ResManager.loadKDString("不允许给自己授权。", "UserGroupTreeListPlugin_5", "bos-permission-formplugin"));
            return;
        }

        String formId = "perm_direct_perm_multi";

        FormShowParameter fsp = new FormShowParameter();
        String pageId = this.getView().getParentView().getPageId();
        // The page id is built from the parent page, the form and the user, for example
        // "P1|perm_direct_perm_multi|1001", so each user gets one tab per parent page.
        String newPageId = pageId + "|" + formId + "|" + userId;
        fsp.setPageId(newPageId);
        //判断是否已存在（隐式缓存，不包含插件）
        IFormView iformView = getView().getViewNoPlugin(newPageId);
        if (iformView != null) {
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
            args.setCancel(true);
            return;
        }

        //判断是否已存在（显示缓存，含插件）
        IFormView fv = this.getView().getView(newPageId);
        if (fv == null) {
            //加锁，如果加锁失败，提示错误信息，然后使用查看状态初始化页面
            String opKey = "directassignmulti";
            StringBuilder sbErrorInfo = new StringBuilder();
            // Tries to lock the user for the multi-direct-assign operation; on success the lock's
            // entity, operation and object id are kept in this page's cache.
            boolean require = MutexHelper.require("bos_usergroup_user", userId, opKey, sbErrorInfo);
            if (require) {
                IPageCache pageCache = this.getPageCache();
                pageCache.put("MUTEX_ENTITY_KEY", "bos_usergroup_user");
                pageCache.put("MUTEX_OPER_KEY", opKey);
                pageCache.put("MUTEX_OBJ_ID", userId);
            }

            //已锁定时初始化成查看状态
            if (!require) {
                getView().showMessage(sbErrorInfo.toString());
                // If the lock is held elsewhere, the lock message is shown and the form opens
                // read-only; otherwise it opens for editing.
                fsp.setStatus(OperationStatus.VIEW);
            } else {
                fsp.setStatus(OperationStatus.EDIT);
            }
        }

        Map<String, Object> originalCustParams = this.getView().getFormShowParameter().getCustomParams();
        if (params != null) {
            // The list's own custom parameters are copied last, so on a shared key they overwrite
            // the values set above.
            params.putAll(originalCustParams);
            fsp.setCustomParams(params);
        }

        fsp.setFormId(formId);
        // The form opens as a new tab in the main page.
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        this.getView().showForm(fsp);
    }
}
