/*
 * Imports rows that give users permissions directly, where each row names a user, a dimension type
 * and dimension, an app, an entity and a permission item. setContext hides two radio fields on the
 * import form, and buildMainEntityType swaps in a cloned entity type whose dimtype field is
 * rewritten and made editable. beforeSave caches shared lookup data in the ImportContext options
 * through commonParam2Ctx and records rows whose includesub text is not a known yes/no value. save
 * reads those options, so it relies on beforeSave having run first for the same context. It then
 * builds a check request from the rows, asks UserDirectPermService to validate them, and logs and
 * removes the failed rows. Passed rows are rewritten before the base save, and the ids that saved
 * successfully are passed to the service's after-save step.
 */
package kd.bos.permission.formplugin.plugin.impexp.imp;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.EnumsYesNo;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.App;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.imp.UserDirectPermImportBean;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserDirectPermAfterSaveReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.UserFuncDim;
import kd.bos.permission.service.UserDirectPermService;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * Overrides hooks of the platform batch import; the options stored in ctx carry state between
 * beforeSave and save.
 */
public class UserDirectPermDetailImportPlugin extends BatchImportPlugin {

    /**
     * Receives warnings from setContext and from per-row failures in save.
     */
    private static final Log log = LogFactory.getLog(UserDirectPermDetailImportPlugin.class);

    /**
     * 设置导入参数,根据列表的参数判断应该怎样做
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        // The form view is read by reflection from the private field "view" of the ImportContext;
        // any failure here, such as a missing field or a failed cast, is only logged as a warning.
        try {
            //隐藏单选框
            Field view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            IFormView formView = (IFormView) view.get(ctx);
            // Hides radiofield1 and radiofield2 on the import form.
            formView.setVisible(Boolean.FALSE, "radiofield1", "radiofield2");

            // 放入入口元数据的formId，直接用ListView 获取入口元数据id
            IFormView parentView = formView.getParentView();
            // The option permImportFormNum is set only when the import form was opened from a list
            // view; otherwise the option stays absent.
            if (parentView instanceof ListView) {
                String billFormId = ((ListView) parentView).getBillFormId();
                ctx.addOption("permImportFormNum", billFormId);
            }

        }
        catch (Exception e) {
            log.warn("UserDirectPermImportPlugin.setContext error", e);
        }
        // Runs whether or not the reflective step above succeeded.
        return super.setContext(rc, ctx, startArgs);
    }

    @Override
    protected MainEntityType buildMainEntityType(JSONObject billdata) {
        try {
            // 原生方法获取实体模型对象，之后克隆
            MainEntityType entityType = super.buildMainEntityType(billdata);
            // Works on a clone so that the dimtype rewrite and the editable flag apply to a copy,
            // not to the instance the base method returned.
            entityType = (MainEntityType)entityType.clone();
            String controlFlag = "dimtype";
            // 重写模型中的维度类型字段
            IsoDimHelper.rewriteMainEntityType(controlFlag, null, entityType);
            // Casting null yields null, so the check below returns the rewritten copy without
            // touching dimtype; a non-null type that is not a BasedataEntityType fails the cast
            // instead.
            BasedataEntityType bdet = (BasedataEntityType)entityType;
            if (null == bdet) {
                return entityType;
            }
            // dimtype 字段设为可编辑
            ItemClassTypeProp dimentitynum = (ItemClassTypeProp)bdet.getProperty(controlFlag);
            if (null != dimentitynum) {
                dimentitynum.setEditable(true);
            }
            // Stored in the inherited field so later base-class import steps use the rewritten
            // copy.
            super.mainEntityType = entityType;
            return entityType;
        }
        catch (CloneNotSupportedException e) {
            // Clone failure is rethrown unchecked, which aborts building the entity type.
            throw new RuntimeException(e);
        }
    }

    /**
     * 覆盖启用的字段：只返回编码属性对应的 ComboItem
     */
    public List<ComboItem> getOverrideFieldsConfig() {
        // Returns an empty list when the bill's metadata is missing or has no number property.
        List<ComboItem> items = new ArrayList<>();
        String billFormId = this.getBillFormId();
        MainEntityType met = EntityMetadataCache.getDataEntityType(billFormId);
        if (null == met) {
            return items;
        }
        BasedataEntityType bdet = (BasedataEntityType)met;
        if (null == bdet) {
            return items;
        }
        String numberProperty = bdet.getNumberProperty();
        if (StringUtils.isNotEmpty(numberProperty)) {
            // Adds one ComboItem for each property whose name equals the number property, giving
            // the display name and the property name.
            for (IDataEntityProperty p : met.getProperties()) {
                if (Objects.equals(numberProperty, p.getName())) {
                    items.add(new ComboItem(p.getDisplayName(), p.getName()));
                }
            }
        }
        return items;
    }

    /**
     * 设置默认导入模式
     */
    public String getDefaultImportType() {
        // New records are the default mode; save still reads the chosen mode from the importtype
        // option.
        return "new";
    }

    /**
     * 执行真正的保存之前进行校验
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // On empty input the base method runs alone: no lookup data is cached and no
        // beforeSaveFailedErrorMap is stored, and save then treats the missing map as empty.
        if (null == billdatas || billdatas.isEmpty()) {
            super.beforeSave(billdatas, logger);
            return;
        }
        // Loads the shared lookup options that both this loop (yesNoMap) and save depend on.
        commonParam2Ctx();
        // 校验分配组织及下级的取值是否正确
        Map<Integer, List<String>> beforeSaveFailedErrorMap = new HashMap<>(8);
        // Never null here, because commonParam2Ctx has just made sure yesNoMap is present.
        Map<String, String> yesNoMap = (Map)ctx.getOption().get("yesNoMap");
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            ImportBillData bill = it.next();
            if (bill.isEmpty()) {
                continue;
            }
            JSONObject data = bill.getData();
            // Rows without an includesub key are not checked here.
            if (data == null || !data.containsKey("includesub")) {
                continue;
            }
            String includesuborg = data.getString("includesub");
            // The raw cell text is compared against the map's values; a typo that matches no value
            // adds the "does not exist" message, formatted with that text, under the row's start
            // index.
            if (!yesNoMap.values().contains(includesuborg)) { // 分配本组织及下级
                beforeSaveFailedErrorMap.computeIfAbsent(bill.getStartIndex(), k -> new ArrayList<>(10))
                    .add(String.format(ResManager.loadKDString("分配组织及下级“%1$s”不存在。", "UserRoleImportPlugin_2", "bos-permission-formplugin",
                        new Object[0]), includesuborg));
            }
        }
        // Always stored, even when empty, replacing any map left by an earlier batch.
        ctx.addOption("beforeSaveFailedErrorMap", beforeSaveFailedErrorMap);
        super.beforeSave(billdatas, logger);
    }


    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {

        // The importtype option is resolved to an enum; an absent or unknown value throws and
        // aborts the whole batch before any row is checked.
        Object currentImportType = ctx.getOption().get("importtype");
        EnumsImportType enumsImportType = EnumsImportType.getImportTypeEnum(currentImportType);
        if (null == enumsImportType) {
            throw new KDBizException(ResManager.loadKDString("非法的导入类型。", "RoleAndFuncImportPlugin_0", "bos-permission-formplugin",
                new Object[0]));
        }

        // 获取导入时候指定的关键字段
        List<String> keyFieldList = null;
        // KeyFields is a comma-separated string with blank parts dropped, so "number,,name"
        // becomes [number, name]; the list stays null when the option is absent.
        Object keyFields = ctx.getOption().get("KeyFields");
        if (!Objects.isNull(keyFields)) {
            keyFieldList = Arrays.stream(((String)keyFields).split(",")).filter(x -> StringUtils.isNotEmpty(x))
                .collect(Collectors.toList());
        }

        // 在beforeSave 中统一设置了Ctx参数
        Map<String, PermCtrlType> bigPermCtrlTypeMap = (Map<String, PermCtrlType>)ctx.getOption().get("bigPermCtrlTypeMap");

        // 数据保存之前校验，将校验不过的Map<行,失败原因> 放在这里
        Map<Integer, List<String>> paramFailedErrorMap = new HashMap<>(8);
        // 执行保存之前就可以判断出一些错误，将这些出错的地方保存下来
        Object beforeSaveFailedErrorMapObj = ctx.getOption().get("beforeSaveFailedErrorMap");
        // A missing map from beforeSave counts as no earlier failures.
        Map<Integer, List<String>> beforeSaveFailedErrorMap =
            null == beforeSaveFailedErrorMapObj ? new HashMap<>(0) : (Map<Integer, List<String>>)beforeSaveFailedErrorMapObj;
        for (Entry<Integer, List<String>> failedError : beforeSaveFailedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            // Copies earlier failures into a fresh map, so the map kept in ctx is not changed by
            // the merge below.
            paramFailedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10)).addAll(value);
        }

        // Builds one check bean per non-empty row, together with the row-derived lookup maps.
        PermBeforeSaveCheckReq req = wrapPermBeforeSaveCheckReq(rowdatas, enumsImportType, keyFieldList, bigPermCtrlTypeMap,
            paramFailedErrorMap);
        // Adds the cached shared lookups beside the row-derived ones so the service's check can
        // read all of them from one map.
        req.getCheckNeedParamMap().put("yesNoMap", (Map)ctx.getOption().get("yesNoMap"));
        req.getCheckNeedParamMap().put("bigPermCtrlTypeMap", bigPermCtrlTypeMap);
        req.getCheckNeedParamMap().put("plainPermItemSet", (Set<PermItem>)ctx.getOption().get("plainPermItemSet"));
        req.getCheckNeedParamMap().put("appNumEntNumSetMap", (Map<String, Set<String>>)ctx.getOption().get("appNumEntNumSetMap"));
        req.getCheckNeedParamMap().put("entNumPermItemNumSetMap",
            (Map<String, Set<String>>)ctx.getOption().get("entNumPermItemNumSetMap"));
        req.getCheckNeedParamMap().put("adminChargeAppSet", (Set<String>)ctx.getOption().get("adminChargeAppSet"));
        req.getCheckNeedParamMap().put("allAppInfo", (Map<String, AppInfo>)ctx.getOption().get("allAppInfo"));
        req.getCheckNeedParamMap().put("allPermItemNumberIdMap", (Map<String, String>)ctx.getOption().get("allPermItemNumberIdMap"));
        // The service returns the beans that passed, keyed by line number, and the error lists for
        // lines that failed.
        PermCheckResp resp = getUserDirectPermService().beforeSaveCheck(req);
        Map<Integer, UserDirectPermImportBean> passedMap = resp.getPassedMap();
        Map<Integer, List<String>> failedErrorMap = resp.getFailedErrorMap();

        // A null failure map is replaced so the merge and the containsKey check below still work.
        if (null == failedErrorMap) {
            failedErrorMap = new HashMap<>(1);
        }
        for (Entry<Integer, List<String>> failedError : paramFailedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            if (null == row || null == value || value.isEmpty()) {
                continue;
            }
            // Local failures are added to the service's list for the same row, so a row failing
            // both checks reports both sets of messages; null or empty entries are skipped.
            failedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10)).addAll(value);
        }
        for (Entry<Integer, List<String>> failedError : failedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            if (null == row || null == value || value.isEmpty()) {
                continue;
            }
            // Each message is logged against its row; entries with null or empty lists are not
            // logged here.
            value.stream().forEach(x -> logger.log(row, x));
        }

        // 导入日志
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userdirectlist_import", false);
        Iterator<ImportBillData> it = rowdatas.iterator();
        while (it.hasNext()) {
            ImportBillData bill = it.next();
            if (bill.isEmpty()) {
                continue;
            }
            JSONObject data = bill.getData();
            if (null == data) {
                continue;
            }
            try {
                int row = bill.getStartIndex();
                // Failed rows are removed through the iterator so the base save never sees them;
                // signTotalRow counts every line the bill spans, e.g. start 5 and end 7 give 3.
                if (failedErrorMap.containsKey(row)) {
                    it.remove();
                    // 记录失败数据
                    logger.fail();
                    // 签记校验失败的总条数
                    logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    // 跳过该行的数据处理
                    continue;
                }
                // Only rows found in passedMap are rewritten; the others reach the base save as
                // they are.
                replaceFieldValue(passedMap, data, row, permLogBusiType);
            }
            catch (Throwable throwable) {
                log.warn("UserDirectPermImportPlugin.save error.", throwable);
                // The full exception is logged to the import only when the system parameter asks
                // for stack traces; otherwise a generic message is logged.
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    // 记录失败的原因
                    logger.log(bill.getStartIndex(), throwable);
                }
                else {
                    // 记录失败的原因
                    logger.log(bill.getStartIndex(), ResManager.loadKDString("数据包校验出现异常,请查看日志分析。",
                        "RoleAndFuncImportPlugin_1", "bos-permission-formplugin", new Object[0]));
                }
                // 删除处理失败的数据
                it.remove();
                // 记录失败数据
                logger.fail();
                // 签记校验失败的总条数
                logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            }
        }

        // Receives only the rows that survived the checks above.
        ApiResult apiResult = super.save(rowdatas, logger);

        // 根据保存结果收集保存成功的主键
        if (null == apiResult) {
            return null;
        }
        Object apiData = apiResult.getData();
        if (null == apiData) {
            return null;
        }

        Set<String> mainIdSet = new HashSet<>(8);
        // The result data is treated as a list of maps, each carrying success and id entries.
        List<Map<String, Object>> saveResult = (List<Map<String, Object>>)apiData;
        for (Map<String, Object> map : saveResult) {
            Integer dindex = (Integer)map.get("dindex");
            Boolean success = (Boolean)map.get("success");
            String successMainId = (String)map.get("id");
            // Only entries marked successful with a non-empty id are collected.
            if (Boolean.TRUE.equals(success) && !StringUtils.isEmpty(successMainId)) {
                mainIdSet.add(successMainId);
            }
        }
        // When nothing was saved, the result is returned without the after-save step.
        if (null == mainIdSet || mainIdSet.isEmpty()) {
            return apiResult;
        }

        // Groups the saved records' assignments by user for the after-save request.
        Map<Long, Set<UserFuncDim>> addUserUFDMap = getAddUserUFDMap(mainIdSet);
        // Null when permission logging is disabled, and the after-save request then carries no log
        // request.
        PermLogReq permLogReq = wrapPermLogReq();

        // req 参数处理
        UserDirectPermAfterSaveReq afterSaveReq = PermBuilder.of(UserDirectPermAfterSaveReq::new)
            .with(PermOperationReq::setEnumsImportType, enumsImportType).with(PermOperationReq::setPermLogReq, permLogReq)
            .with(UserDirectPermAfterSaveReq::setAddUserUFDMap, addUserUFDMap).build();
        // 保存后处理
        getUserDirectPermService().afterMainEntitySave(afterSaveReq);

        return apiResult;
    }

    /**
     * 获取userid与实际的分配范围的map
     */
    private static Map<Long, Set<UserFuncDim>> getAddUserUFDMap(Set<String> mainIdSet) {
        // Looks up the assignments for the saved ids and groups them by user id; a user with three
        // saved rows gets a set of three entries, fewer if some are equal.
        Map<Long, Set<UserFuncDim>> addUserUFDMap = new HashMap<>(8);

        GetUserFuncDimReq userFuncDimReq = new GetUserFuncDimReq();
        // Uses return type 2, unlike the lookup in wrapPermBeforeSaveCheckReq, which uses 1.
        userFuncDimReq.setReturnType(2);
        userFuncDimReq.setMainIdSet(mainIdSet);
        Map<String, UserFuncDim> userFuncDimMap = UserDirectPermService.getUserFuncDimMap(userFuncDimReq);
        for (Entry<String, UserFuncDim> userFuncDim : userFuncDimMap.entrySet()) {
            UserFuncDim value = userFuncDim.getValue();
            // Entries with null values are skipped.
            if (null == value) {
                continue;
            }
            addUserUFDMap.computeIfAbsent(value.getUserId(), k -> new HashSet<>(8)).add(value);
        }
        return addUserUFDMap;
    }

    private PermLogReq wrapPermLogReq() {
        // Returns null when permission logging is disabled, so no log data is built.
        if (!PermCommonUtil.isEnablePermLog()) {
            return null;
        }

        // The app number is chosen in order: the form show parameter app id, then the check-right
        // app id, then ctx.getAppId().
        String appNum = "";
        String formShowParameterAppId = ctx.getFormShowParameterAppId();
        if (StringUtils.isNotEmpty(formShowParameterAppId)) {
            appNum = formShowParameterAppId;
        }
        String checkRightAppId = ctx.getCheckRightAppId();
        if (StringUtils.isEmpty(appNum) && StringUtils.isNotEmpty(checkRightAppId)) {
            appNum = checkRightAppId;
        }
        if (StringUtils.isEmpty(appNum)) {
            appNum = ctx.getAppId();
        }

        // When the metadata lookup gives an empty app id, the app id is found from the bill form
        // number instead; the cloud id comes from whichever id was chosen.
        String appId = AppHelper.getMetaAppInfo(appNum).getId();
        String formNum = ctx.getBillFormId();
        String appIdByFormNum = StringUtils.isEmpty(appId) ? BizAppServiceHelp.getAppIdByFormNum(formNum) : appId;
        String cloudId = AppHelper.getMetaAppInfo(appIdByFormNum).getCloudId();

        PermLogReq permLogReq = new PermLogReq();
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userdirectlist_import");
        // A missing business type leaves both the source and the type as empty strings.
        permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
        permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
        permLogReq.setFormIdentity(formNum);
        permLogReq.setAppId(appIdByFormNum);
        permLogReq.setCloudId(cloudId);
        permLogReq.setOp("importdata");
        permLogReq.setOpbtn(ConstantsHelper.getImportData());
        // Records this method's fully qualified name as the interface that produced the log entry.
        permLogReq.setInterfaceMethod("kd.bos.permission.formplugin.plugin.impexp.imp.UserDirectPermDetailImportPlugin.wrapPermLogReq");
        permLogReq.setOperTime(TimeServiceHelper.now());
        // Client type and login IP come from the current request context.
        permLogReq.setClientType(RequestContext.get().getClient());
        permLogReq.setClientIp(RequestContext.get().getLoginIP());
        return permLogReq;
    }

    private static UserDirectPermService getUserDirectPermService() {
        // Resolved by name from the factory each time it is needed.
        return (UserDirectPermService) PermServiceFactory.getService("UserDirectPermService");
    }

    /**
     * Each option is computed only when absent, so later batches using the same ctx reuse the
     * cached values.
     */
    private void commonParam2Ctx() {

        // The yes/no map read by beforeSave and by the service's check.
        Object yesNoMapObj = ctx.getOption().get("yesNoMap");
        if (null == yesNoMapObj) {
            Map<String, String> yesNoMap = EnumsYesNo.getMap();
            ctx.addOption("yesNoMap", yesNoMap);
        }

        Object bigPermCtrlTypeMapObj = ctx.getOption().get("bigPermCtrlTypeMap");
        if (null == bigPermCtrlTypeMapObj) {
            // All five constructor arguments are null; the resulting map is keyed by the big
            // dimension type that a row gives in import_dimtype.
            PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(null, null, null, null, null);
            Map<String, PermCtrlType> bigPermCtrlTypeMap = IsoDimHelper.getBigPermCtrlTypeMap(permCtrlTypeReq);
            ctx.addOption("bigPermCtrlTypeMap", bigPermCtrlTypeMap);
        }

        Object plainPermItemSetObj = ctx.getOption().get("plainPermItemSet");
        // The two derived maps are built only together with plainPermItemSet, so if that set is
        // already present they are not rebuilt.
        if (null == plainPermItemSetObj) {
            GetPlainPermItemListReq req = new GetPlainPermItemListReq();
            // Only DIM_ORG permission items are fetched, with just their app, entity and item
            // numbers filled in.
            req.setDimType("DIM_ORG");
            req.setReturnByField(true);
            req.setReturnFieldSet(Sets.newHashSet("appNumber", "entityNumber", "permItemNumber"));
            List<PermItem> plainPermItemList = PermItemHelper.getPlainPermItemList(req);
            Set<PermItem> plainPermItemSet = new HashSet<>(plainPermItemList);
            ctx.addOption("plainPermItemSet", plainPermItemSet);

            Map<String, Set<String>> appNumEntNumSetMap = new HashMap<>(8);
            Map<String, Set<String>> entNumPermItemNumSetMap = new HashMap<>(8);
            // For example, items (A, E1, P1) and (A, E2, P1) give app A → {E1, E2}, E1 → {P1} and
            // E2 → {P1}.
            for (PermItem permItem : plainPermItemSet) {
                appNumEntNumSetMap.computeIfAbsent(permItem.getAppNumber(), k -> new HashSet<>(8))
                    .add(permItem.getEntityNumber());
                entNumPermItemNumSetMap.computeIfAbsent(permItem.getEntityNumber(), k -> new HashSet<>(8))
                    .add(permItem.getPermItemNumber());
            }
            ctx.addOption("appNumEntNumSetMap", appNumEntNumSetMap);
            ctx.addOption("entNumPermItemNumSetMap", entNumPermItemNumSetMap);
        }

        long currUserId = RequestContext.get().getCurrUserId();

        Object adminChargeAppSetObj = ctx.getOption().get("adminChargeAppSet");
        if (null == adminChargeAppSetObj) {
            // The current user's admin apps are copied into a HashSet.
            Set<String> adminChargeAppSet = new HashSet<>(AdminPermCache.getAdminChargeApps(currUserId, null));
            ctx.addOption("adminChargeAppSet", adminChargeAppSet);
        }

        Object allAppInfoObj = ctx.getOption().get("allAppInfo");
        if (null == allAppInfoObj) {
            Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
            ctx.addOption("allAppInfo", allAppInfo);
        }

        Object allPermItemNumberIdMapObj = ctx.getOption().get("allPermItemNumberIdMap");
        if (null == allPermItemNumberIdMapObj) {
            Map<String, String> allPermItemNumberIdMap = PermItemHelper.getAllPermItemNumberIdMap();
            ctx.addOption("allPermItemNumberIdMap", allPermItemNumberIdMap);
        }
    }

    /**
     * 替换数据包导入数据中的各个字段
     *
     * @param passedMap 校验通过的映射
     * @param data 行数据
     * @param row 行号
     * @param permLogBusiType 日志业务类型
     */
    private static void replaceFieldValue(Map<Integer, UserDirectPermImportBean> passedMap, JSONObject data, int row,
        PermLogBusiType permLogBusiType) {
        // Rows missing from passedMap are left unchanged.
        final UserDirectPermImportBean importBean = passedMap.get(row);
        if (null == importBean) {
            return;
        }

        // 设置维度类型为小维度的编码
        data.put("dimtype", importBean.getDimType());
        // Falls back to "import" when no business type was found.
        data.put("fromtypedesc", null == permLogBusiType ? "import" : permLogBusiType.getBusiTypeDesc());
    }

    /**
     * 组装保存前校验的请求，每列的校验在校验类中完成
     */
    private PermBeforeSaveCheckReq wrapPermBeforeSaveCheckReq(List<ImportBillData> billdatas,
        EnumsImportType enumsImportType, List<String> keyFieldList, Map<String, PermCtrlType> bigPermCtrlTypeMap,
        Map<Integer, List<String>> paramFailedErrorMap) {
        // The number sets gather distinct values across all rows, so each kind of lookup below
        // runs once per batch rather than once per row.
        List<UserDirectPermImportBean> importBeanList = new ArrayList<>(billdatas.size());
        Set<String> userNumSet = new HashSet<>(8);
        Set<String> appNumSet = new HashSet<>(8);
        Set<String> entNumSet = new HashSet<>(8);
        Set<String> permItemNumSet = new HashSet<>(8);
        Map<String, Set<String>> dimTypeSmallDimNumSetMap = new HashMap<>(8);

        long currUserId = RequestContext.get().getCurrUserId();

        // A new bean is created for each non-empty row; each bean keeps its bill's start index as
        // its line number.
        UserDirectPermImportBean importBean = null;
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            ImportBillData bill = it.next();
            if (bill.isEmpty()) {
                continue;
            }
            JSONObject data = bill.getData();
            if (data == null) {
                continue;
            }
            importBean = new UserDirectPermImportBean();

            importBean.setLineNum(bill.getStartIndex());

            String userNumber = "";
            // Each reference column is an object whose "importprop" names the key holding the
            // value; {"importprop":"number","number":"U1"} gives "U1". A missing column leaves ""
            // in the bean, and empty values are not added to the set.
            JSONObject user = data.getJSONObject("user");
            if (null != user) {
                String importprop = user.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    userNumber = user.getString(importprop);
                    if (StringUtils.isNotEmpty(userNumber)) {
                        userNumSet.add(userNumber);
                    }
                }
            }
            importBean.setUserNumber(userNumber);

            String dimTypeBig = "";
            if (data.containsKey("import_dimtype")) {
                JSONObject import_dimtype = data.getJSONObject("import_dimtype");
                if (null != import_dimtype) {
                    String importprop = import_dimtype.getString("importprop");
                    if (StringUtils.isNotEmpty(importprop)) {
                        dimTypeBig = import_dimtype.getString(importprop);
                    }
                }
            }
            String dimType = "";
            // The big dimension type maps to a PermCtrlType whose bizobjectid becomes the small
            // type; an unknown big type leaves dimType as "".
            PermCtrlType permCtrlType = bigPermCtrlTypeMap.get(dimTypeBig);
            if (null != permCtrlType) {
                dimType = permCtrlType.getBizobjectid();
            }
            importBean.setDimType(dimType);
            importBean.setDimTypeBig(dimTypeBig);

            String dimNum = "";
            JSONObject itemclass = data.getJSONObject("dimid");
            if (null != itemclass) {
                String importprop = itemclass.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    dimNum = itemclass.getString(importprop);
                }
            }
            importBean.setDimNum(dimNum);
            // Groups dimension numbers by small type, even when the type or the number is "";
            // empty types and empty sets are skipped later.
            dimTypeSmallDimNumSetMap.computeIfAbsent(dimType, k -> new HashSet<>(8)).add(dimNum);

            // fastjson's getBooleanValue returns false for a missing or null includesub.
            Boolean includesuborg = data.getBooleanValue("includesub");
            importBean.setIncludeSub(includesuborg);

            String appNum = "";
            JSONObject bizapp = data.getJSONObject("bizapp");
            if (null != bizapp) {
                String importprop = bizapp.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    appNum = bizapp.getString(importprop);
                    if (StringUtils.isNotEmpty(appNum)) {
                        appNumSet.add(appNum);
                    }
                }
            }
            importBean.setAppNumber(appNum);

            String entNum = "";
            JSONObject entitytype = data.getJSONObject("entitytype");
            if (null != entitytype) {
                String importprop = entitytype.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    entNum = entitytype.getString(importprop);
                    if (StringUtils.isNotEmpty(entNum)) {
                        entNumSet.add(entNum);
                    }
                }
            }
            importBean.setEntityNumber(entNum);

            String permItemNum = "";
            JSONObject permitem = data.getJSONObject("permitem");
            if (null != permitem) {
                String importprop = permitem.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    permItemNum = permitem.getString(importprop);
                    if (StringUtils.isNotEmpty(permItemNum)) {
                        permItemNumSet.add(permItemNum);
                    }
                }
            }
            importBean.setPermItemNumber(permItemNum);
            importBeanList.add(importBean);
        }

        // userNum-user映射关系，userNum-是否有效的映射
        Map<String, Object> importCheckParamMap = new HashMap<>(8);
        Map<String, Set<User>> userNumMap = new HashMap<>(1);
        Map<String, Boolean> userNumExistMap = new HashMap<>(1);
        // The user queries run only when some row gave a user number; otherwise empty maps are
        // stored.
        if (CollectionUtils.isNotEmpty(userNumSet)) {
            userNumMap = UserHelper.getUserMap(userNumSet, "number");
            userNumExistMap = PermVerifyUtil.getExistMapByNum("bos_user", userNumSet);
        }
        importCheckParamMap.put("userNumMap", userNumMap);
        importCheckParamMap.put("userNumExistMap", userNumExistMap);

        // dimTypeSmall: dimNum-dim映射关系 得到维度id
        Map<String, Map<String, Set<Dim>>> dimTypeDimNumDimMap = new HashMap<>(1);
        Map<String, GetHasPermPermCtrlObjResp> dimTypeAdminHasPermPermCtrlObjMap = new HashMap<>(1);// dimType-有管理员权限的维度映射
        Map<String, Map<String, Boolean>> dimTypeDimNumExistMap = new HashMap<>(1);// dimTypeSmall:dimNum-是否有效的映射
        Map<String, GetHasPermUserResp> dimTypeAdminHasPermUserMap = new HashMap<>(1);// dimTypeSmall-管理员有权限的用户
        // Stays null when no dimension types were collected, that is, when every row was empty.
        Set<Long> dimIdSet = null;
        if (null != dimTypeSmallDimNumSetMap && !dimTypeSmallDimNumSetMap.isEmpty()) {
            int size = dimTypeSmallDimNumSetMap.size();

            dimTypeDimNumDimMap = new HashMap<>(size);
            dimTypeAdminHasPermPermCtrlObjMap = new HashMap<>(size);
            dimTypeDimNumExistMap = new HashMap<>(size);
            dimTypeAdminHasPermUserMap = new HashMap<>(size);
            dimIdSet = new HashSet<>(8);
            // Each distinct small type gets four lookups: dimensions by number, the dimensions the
            // current admin may manage, whether each number exists, and which of the imported
            // users the admin may manage.
            for (Entry<String, Set<String>> dimTypeSmallDimNumSet : dimTypeSmallDimNumSetMap.entrySet()) {
                String dimTypeSmall = dimTypeSmallDimNumSet.getKey();
                Set<String> dimNumSet = dimTypeSmallDimNumSet.getValue();
                if (StringUtils.isEmpty(dimTypeSmall) || CollectionUtils.isEmpty(dimNumSet)) {
                    continue;
                }
                // dimNum-dim映射关系
                Map<String, Set<Dim>> dimNumDimSetMap = IsoDimHelper.getDimSetMap(dimNumSet, "number", dimTypeSmall);
                dimTypeDimNumDimMap.put(dimTypeSmall, dimNumDimSetMap);

                // 得到 该类型有管理员权限的维度
                Set<Long> oneDimIdSet = dimNumDimSetMap.values().stream().flatMap(x -> x.stream()).map(Dim::getDimId)
                    .collect(Collectors.toSet());
                GetHasPermPermCtrlObjResp adminHasPermPermCtrlObj =
                    PermCtrlTypeService.getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq(dimTypeSmall, currUserId, oneDimIdSet,
                        dimNumSet));
                dimTypeAdminHasPermPermCtrlObjMap.put(dimTypeSmall, adminHasPermPermCtrlObj);

                Map<String, Boolean> dimNumExistMap = PermVerifyUtil.getExistMapByNum(dimTypeSmall, dimNumSet);
                dimTypeDimNumExistMap.put(dimTypeSmall, dimNumExistMap);

                // 该类型有权限的用户
                GetHasPermUserResp adminHasPermUser =
                    PermCtrlTypeService.getAdminHasPermUser(new GetHasPermUserReq(dimTypeSmall, currUserId, null, userNumSet));
                dimTypeAdminHasPermUserMap.put(dimTypeSmall, adminHasPermUser);

                // dimIdSet gathers the ids across all types for the existing-assignment lookup
                // below.
                dimIdSet.addAll(oneDimIdSet);
            }
        }
        importCheckParamMap.put("dimTypeDimNumDimMap", dimTypeDimNumDimMap);
        importCheckParamMap.put("dimTypeAdminHasPermPermCtrlObjMap", dimTypeAdminHasPermPermCtrlObjMap);
        importCheckParamMap.put("dimTypeDimNumExistMap", dimTypeDimNumExistMap);
        importCheckParamMap.put("dimTypeAdminHasPermUserMap", dimTypeAdminHasPermUserMap);

        // Fetches existing assignments that match the collected user, app, entity and permission
        // item numbers, the dimension types that got lookups, and dimIdSet.
        Map<String, UserFuncDim> userFuncDimMap =
            UserDirectPermService.getUserFuncDimMap(new GetUserFuncDimReq(1, null, null, userNumSet, null, appNumSet, entNumSet, null,
                permItemNumSet, dimTypeDimNumDimMap.keySet(), dimIdSet, null));
        importCheckParamMap.put("userFuncDimMap", userFuncDimMap);

        // appMap stays null when no app numbers were given, and null is what gets stored.
        Map<String, Set<App>> appMap = null;
        if (CollectionUtils.isNotEmpty(appNumSet)) {
            appMap = AppHelper.getAppMap(appNumSet, "number");
        }
        importCheckParamMap.put("appMap", appMap);

        Map<String, Set<Entity>> entMap = null;
        Map<String, String> formCtrlTypeMap = null;
        if (CollectionUtils.isNotEmpty(entNumSet)) {
            entMap = FormHelper.getEntMap(entNumSet, "number");
            Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType(entNumSet);

            // Keeps an entity only when it controls function permission, its isEmptyObject flag is
            // false, and it has a non-empty dimension; the map goes from entity number to that
            // dimension.
            if (null != permControlTypeMap && !permControlTypeMap.isEmpty()) {
                formCtrlTypeMap = new HashMap<>(permControlTypeMap.size());
                for (Entry<String, PermissionControlType> permControlType : permControlTypeMap.entrySet()) {
                    String key = permControlType.getKey();
                    PermissionControlType value = permControlType.getValue();
                    if (StringUtils.isEmpty(key) || null == value) {
                        continue;
                    }
                    boolean controlFunction = value.isControlFunction();
                    if (!controlFunction) {
                        continue;
                    }
                    boolean emptyObject = value.isEmptyObject();
                    if (emptyObject) {
                        continue;
                    }
                    String dimension = value.getDimension();
                    if (StringUtils.isEmpty(dimension)) {
                        continue;
                    }
                    formCtrlTypeMap.put(key, dimension);
                }
            }
        }
        importCheckParamMap.put("entMap", entMap);
        importCheckParamMap.put("formCtrlTypeMap", formCtrlTypeMap);

        // permItemMap stays null when no permission item numbers were given.
        Map<String, Set<PermItem>> permItemMap = null;
        if (CollectionUtils.isNotEmpty(permItemNumSet)) {
            permItemMap = PermItemHelper.getPermItemMap(permItemNumSet, "number");
        }
        importCheckParamMap.put("permItemMap", permItemMap);

        // Combines the import type, key fields, beans and lookup maps; save then adds the cached
        // shared options to the same parameter map.
        PermBeforeSaveCheckReq req = new PermBeforeSaveCheckReq();
        req.setEnumsImportType(enumsImportType);
        req.setKeyFieldList(keyFieldList);
        req.setNeedCheckBeanList(importBeanList);
        req.setCheckNeedParamMap(importCheckParamMap);
        return req;
    }
}
