package kd.bos.permission.formplugin.plugin.user;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {
    private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("baritem_save".equals(itemKey)) {
            // checkUserStatus
            DynamicObject user = (DynamicObject)this.getModel().getValue("user");
            // The enable check runs only for a set user with a non-zero id. An unset user, or one
            // with id 0, goes straight on to save.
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

    private FuncPermTreeUtil funcPermTreeUtil;
    private AssignPermCacheUtil assignPermCacheUtil;
    private boolean hasEnableOldDataRule;

    private void showDimF7() {
        String dimType = (String)this.getModel().getValue("dimtype");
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
        // The "not in" filter is added only when rows exist, so an empty dimension grid puts no id
        // restriction on the list.
        if (!CollectionUtils.isEmpty(existDimIds)) {
            filters.add(new QFilter("id", "not in", existDimIds));
        }
        // The org-admin restriction applies only to bos_org lists, and only when
        // NoAdminChargeOrgFilter is absent from the page cache.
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
        // This callback key must match the one handled when the selection list closes.
        listForm.setCloseCallBack(new CloseCallBack(this, "closeCallBack_addDim"));
        this.getView().showForm(listForm);
    }

    /**
     * Sources are tried in priority order: a serialized QFilter, then the CustomFilter_OrgIds list
     * (falling back to CustomFilter_DimObjIds), then the form show parameter. An empty result
     * means the org list gets no extra filter.
     */
    private List<QFilter> getCustomerFilter() {
        // 查看层设置了过滤条件，进行赋值操作
        String dimObjQFilterCache = (String)getPageCache().get("CustomQFilter_DimObjIds");
        if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
            List<QFilter> filterList = new ArrayList<>();
            QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
            filterList.add(dimObjQFilter);
            return filterList;
        }

        // 查看层获取过滤的范围数据
        String customDimObjIds = (String)getPageCache().get("CustomFilter_OrgIds");
        if (StringUtils.isEmpty(customDimObjIds)) {
            // 兼容处理
            customDimObjIds = (String)getPageCache().get("CustomFilter_DimObjIds");
        }
        if (StringUtils.isNotEmpty(customDimObjIds)) {
            // 转成Long型
            List<String> strDimObjIdList = (List<String>)SerializationUtils.fromJsonString(customDimObjIds, List.class);
            List<Long> dimObjIdList = new ArrayList<>(strDimObjIdList.size());
            for (Object strDimObjId : strDimObjIdList){
                // Each id must parse as a long, or NumberFormatException stops the F7 from
                // opening. If the list parses to nothing, the next source is tried.
                dimObjIdList.add(Long.parseLong(strDimObjId.toString()));
            }
            List<QFilter> filterList = new ArrayList<>();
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
     * Checks run in a fixed order and stop at the first failure, with one tip: empty dimensions
     * (multi-org only), data permission setting errors, data rule errors, then blank data rule
     * rows. A job is dispatched only when something changed.
     */
    protected void save() {
        // 单组织版本，不需要校验
        boolean singleOrg = PermCommonUtil.isSingleOrg();
        if (!singleOrg) {
            // A single-org setup skips this check, so dimensions without function permissions can
            // be saved there.
            Map<String, String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();
                if (!emptyDimMap.isEmpty()) {
                    Collection<String> values = emptyDimMap.values();
                    Iterator<String> iterator = values.iterator();
                    if (iterator.hasNext()) {
                        String dimInfo = iterator.next();
                        // The cached dimension info must be "typeName,dimName". A value without a
                        // comma makes arr[1] throw.
                        String[] arr = dimInfo.split(",");
                        String dimTypeName = arr[0];
                        String dimName = arr[1];
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：“%2$s”未分配功能权限。","UserDirectAssignPermMultiPlugin_6","bos-permission-formplugin",new Object[0]), dimTypeName, dimName), 3000);
                        return;
                    }
                }
        }


        Map<String, Map<String, String>> dataPermSettingErrorMap = assignPermCacheUtil.getDataPermSettingErrorMap();
        if (!dataPermSettingErrorMap.isEmpty()) {
            // Only the first value of the first non-empty inner map is reported. Entries whose
            // inner map is empty are passed over.
            for (Map.Entry<String, Map<String, String>> entry : dataPermSettingErrorMap.entrySet()) {
                Map<String, String> errorSetting = entry.getValue();
                Collection<String> values = errorSetting.values();
                Iterator<String> iterator = values.iterator();
                if (iterator.hasNext()) {
                    String errorInfo = iterator.next();
                    // Each error value must hold at least four "|"-separated parts: type name,
                    // dimension name, entity name and message. For example,
                    // "Org|HQ|bd_material|msg".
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


        Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap = assignPermCacheUtil.getDataRuleSettingErrorMap();
        if (!dataRuleSettingErrorMap.isEmpty()) {
            Map<String, String> entityNumNameMap = funcPermTreeUtil.getEntityNumNameMap();
            Map<String, String> permItemIdNameMap = funcPermTreeUtil.getPermItemIdNameMap();
            for (Map.Entry<String, Map<String, Map<String, String>>> entry : dataRuleSettingErrorMap.entrySet()) {
                Map<String, Map<String, String>> dimErrorSetting = entry.getValue();
                // Per dimension, a data rule error is reported before a base data rule error.
                Map<String, String> dataRuleError = dimErrorSetting.get("pgcache_datarule");
                if (!CollectionUtils.isEmpty(dataRuleError)) {
                    Collection<String> values = dataRuleError.values();
                    Iterator<String> iterator = values.iterator();
                    if (iterator.hasNext()) {
                        String errorInfo = iterator.next();
                        String[] arr = errorInfo.split("\\|");
                        String dimTypeName = arr[0];
                        String dimName = arr[1];
                        // arr[2] is an entity number and arr[3] a permission item id, both turned
                        // into names here. A missing mapping is formatted as "null".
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
                        String propName = arr[3];
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s：“%2$s”，授权对象：”%3$s“，基础资料数据范围的“%4$s”属性未配置数据规则方案。", "UserDirectAssignPermMultiPlugin_9", "bos-permission-formplugin", new Object[0]), dimTypeName, dimName, entityName, propName), 4000);
                        return;
                    }
                }
            }
        }

        // 数据规则方案：权限项和方案名称是否为空
        if (dataRuleEntryHasNull()) return;

        Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
        boolean dataChange = (boolean)this.getModel().getValue("datachangeflag");
        // datachangeflag is unboxed straight to boolean, so the field must always hold a value.
        // When neither it nor the dimension change set shows a change, success is reported and no
        // job is created.
        if (dataChange || !dimDataChangeSet.isEmpty()) {
            // 创建异步保存任务
            dispatch();
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。","UserDirectAssignPermMultiPlugin_10","bos-permission-formplugin",new Object[0]), 3000);
        }
    }

    /**
     * This only applies once a data rule node has been clicked. A row is rejected only when both
     * the permission item and the rule are empty; a row with just one of them filled passes.
     */
    private boolean dataRuleEntryHasNull() {
        String nodeId = (String)this.getPageCache().get("lastClickDataRuleNode");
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
                String[] selectedDimInfo = this.getSelectedDimInfo();
                // Unlike the cached error strings, here index 1 holds the type name and index 0
                // the dimension name.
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

    private void dispatch() {
        try {
            JobInfo jobInfo = new JobInfo();
            // The job runs as the current user, org and language, so the background save acts with
            // the operator's identity.
            jobInfo.setRunByLang(Lang.get());
            jobInfo.setAppId("bos");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
            jobInfo.setRunByOrgId(RequestContext.get().getOrgId());
            // The millisecond suffix gives each dispatch its own job number. Id uniqueness comes
            // from the random UUID.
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
            // The appId from the show parameter wins; the form's own app is used only when the
            // parameter has none.
            String appId =StringUtils.isEmpty(this.getView().getFormShowParameter().getAppId()) ? appIdByFormNum : this.getView().getFormShowParameter().getAppId();
            params.put("appId", appId);
            params.put("formNum", formNum);
            params.put("oper_id", RequestContext.get().getCurrUserId());
            params.put("oper_org_id", RequestContext.get().getOrgId());
            params.put("client_type", RequestContext.get().getClient());
            params.put("client_ip", RequestContext.get().getLoginIP());
            params.put("client_name", RequestContext.get().getClient());
            // Passing the page id ties the task to this page's cache.
            params.put("pageId", this.getPageCache().getPageId());
            // Passes the setting for the older data rule mode to the task.
            params.put("hasEnableOldDataRule", hasEnableOldDataRule);
            jobInfo.setParams(params);
            // 后台任务关闭回调
            CloseCallBack closeCallBack = new CloseCallBack(this, "task_closeCallback");
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            jobFormInfo.setCaption(captionLocalString.getLocaleValue());
            jobFormInfo.setCloseCallBack(closeCallBack);
            jobFormInfo.setCanBackground(true);
            jobFormInfo.setCanStop(true);
            jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");
            JobForm.dispatch(jobFormInfo, this.getView());
        } catch (Exception e) {
            logger.warn("userDirectAssignPermMultiTask.dispatch error", e);
            // Any dispatch failure is logged and then raised again as a business exception
            // carrying the original message.
            throw new KDBizException(new ErrorCode("0", e.getMessage()),new Object[0]);
        }
    }

}
