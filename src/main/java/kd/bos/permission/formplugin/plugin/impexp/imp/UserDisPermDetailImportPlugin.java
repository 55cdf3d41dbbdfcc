/*
 * Imports rows that deny users functional permissions on a dimension, plugging into the
 * batch-import lifecycle: setContext adjusts the import form, buildMainEntityType rewrites a copy
 * of the entity type around the "dimtype" field, beforeSave loads shared lookup data and checks
 * "includesub" values, and save validates, fills and saves the rows. The import context's option
 * map is the shared state: commonParam2Ctx stores each lookup under a fixed key only when that key
 * is absent, and save reads those keys back, so save expects beforeSave to have filled them. In
 * save, errors from beforeSave and from the permission service's pre-save check are merged and
 * logged, failing rows are removed, and passing rows get their dimension type written in. After
 * the base save, the denial dimensions of the saved records are queried by id and handed to the
 * service's after-save step with an optional permission-log request.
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
import kd.bos.permission.model.perm.imp.UserDisPermImportBean;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserDirectDisPermAfterSaveReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.permission.model.perm.req.user.GetUserDisFuncDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.UserFuncDim;
import kd.bos.permission.service.UserDisPermService;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 导入功能权限拒绝详情的导入插件
 */
public class UserDisPermDetailImportPlugin extends BatchImportPlugin {

    private static final Log log = LogFactory.getLog(UserDisPermDetailImportPlugin.class);

    /**
     * Reaches the import form view through reflection on a field named "view", hides two radio
     * fields on it, and records the parent list's form id; any failure on the way is only logged
     * as a warning, so the import still starts.
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {

        try {
            // getDeclaredField looks only at the runtime class of ctx itself, not its
            // superclasses; if that class declares no "view" field the NoSuchFieldException lands
            // in the catch below.
            Field view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            IFormView formView = (IFormView) view.get(ctx);
            formView.setVisible(Boolean.FALSE, "radiofield1", "radiofield2");

            // When the import form was not opened from a ListView, no "permImportFormNum" option
            // is added.
            IFormView parentView = formView.getParentView();
            if (parentView instanceof ListView) {
                String billFormId = ((ListView) parentView).getBillFormId();
                //当前列表页面标识
                ctx.addOption("permImportFormNum", billFormId);
            }
        } catch (Exception e) {
            log.warn("UserDisPermDetailImportPlugin.setContext error", e);
        }

        // The base setContext runs whether or not the reflection steps succeeded, and its return
        // value is passed through unchanged.
        return super.setContext(rc, ctx, startArgs);
    }

    /**
     * Works on a clone of the base type, so the "dimtype" rewrite and the editable flag change
     * only the copy, which is then stored in mainEntityType and returned for the rest of the
     * import to use.
     */
    @Override
    protected MainEntityType buildMainEntityType(JSONObject billdata) {

        try {
            MainEntityType entityType = super.buildMainEntityType(billdata);
            entityType = (MainEntityType) entityType.clone();
            String controlFlag = "dimtype";
            IsoDimHelper.rewriteMainEntityType(controlFlag, null, entityType);

            BasedataEntityType bdet = (BasedataEntityType) entityType;
            if (null == bdet) {
                return entityType;
            }

            // Only the "dimtype" property is switched to editable; if the rewritten type has no
            // such property, nothing changes.
            ItemClassTypeProp dimentitynum = (ItemClassTypeProp) bdet.getProperty(controlFlag);
            if (null != dimentitynum) {
                dimentitynum.setEditable(true);
            }
            super.mainEntityType = entityType;
            return entityType;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Offers as override key fields only the property whose name equals the basedata number
     * property; with no metadata or an empty number property name, the list is empty. Example:
     * with number property "number", the result holds one ComboItem pairing that property's
     * display name with "number".
     */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        String billFormId = this.getBillFormId();
        MainEntityType met = EntityMetadataCache.getDataEntityType(billFormId);
        if (null == met) {
            return items;
        }

        BasedataEntityType bdet = (BasedataEntityType) met;
        if (null == bdet) {
            return items;
        }

        //主数据的number属性名称
        String numberProperty = bdet.getNumberProperty();
        if (StringUtils.isNotEmpty(numberProperty)) {
            for (IDataEntityProperty p : met.getProperties()) {
                if (Objects.equals(numberProperty, p.getName())) {
                    items.add(new ComboItem(p.getDisplayName(), p.getName()));
                }
            }
        }
        return items;
    }

    /**
     * Returns the constant "new", whatever the form or context.
     */
    public String getDefaultImportType() {
        //new：批量导入
        String importtypeByFormInfra = "new";
        return importtypeByFormInfra;
    }

    /**
     * With null or empty input the base method runs at once and no shared parameters are loaded.
     * Otherwise the lookups are cached in ctx, each row's "includesub" text is checked against the
     * yes/no values, and messages are collected per row start index under
     * "beforeSaveFailedErrorMap" for save to merge; no row is removed here.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        if (null == billdatas || billdatas.isEmpty()) {
            super.beforeSave(billdatas, logger);
            return;
        }

        // Must come before the "yesNoMap" read just below, since commonParam2Ctx is what stores
        // that key when it is missing.
        commonParam2Ctx();

        //存储主实体保存前校验失败信息
        Map<Integer, List<String>> beforeSaveFailedErrorMap = new HashMap<>(8);
        //是否的取值
        Map<String, String> yesNoMap = (Map<String, String>) ctx.getOption().get("yesNoMap");
        //包含子组织校验
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            ImportBillData bill = it.next();
            // Empty rows and rows without a data object get no check and no message.
            if (bill.isEmpty()) {
                continue;
            }
            JSONObject data = bill.getData();
            if (data == null) {
                continue;
            }

            // Rows that lack the column entirely are not checked; only a value that is present
            // must match.
            if (!data.containsKey("includesub")) {
                continue;
            }
            String includesuborg = data.getString("includesub");
            // The text is matched against the map's values, not its keys; any value outside them
            // adds a message under the row's start index, and computeIfAbsent lets one row collect
            // several messages.
            if (!yesNoMap.values().contains(includesuborg)) {
                beforeSaveFailedErrorMap.computeIfAbsent(bill.getStartIndex(), k -> new ArrayList<>(10))
                        .add(String.format(ResManager.loadKDString("分配组织及下级“%1$s”不存在。", "UserRoleImportPlugin_2", "bos-permission-formplugin"), includesuborg));
            }
        }
        // Stored even when empty, so save finds the key whenever this path ran.
        ctx.addOption("beforeSaveFailedErrorMap", beforeSaveFailedErrorMap);

        super.beforeSave(billdatas, logger);
    }

    /**
     * Rejects an unknown import type, builds one pre-save check request for the whole batch,
     * merges its failures with earlier ones, logs and drops failing rows, fills passing rows,
     * saves the rest through the base class, then runs the after-save step for successfully saved
     * records only.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        //importtype前端是否选择（覆盖，新增）？
        Object currentImportType = ctx.getOption().get("importtype");
        // An unrecognised "importtype" option throws KDBizException, ending the whole batch before
        // any row is checked.
        EnumsImportType enumsImportType = EnumsImportType.getImportTypeEnum(currentImportType);
        if (null == enumsImportType) {
            //非法的导入类型。
            throw new KDBizException(ResManager.loadKDString("非法的导入类型。", "RoleAndFuncImportPlugin_0", "bos-permission-formplugin"));
        }
        //关键字段
        List<String> keyFieldList = null;
        // The option is split on commas with empty pieces dropped; for example "number,,name"
        // gives ["number", "name"]. Without the option the list stays null and is passed as null.
        Object keyFields = ctx.getOption().get("KeyFields");
        if (!Objects.isNull(keyFields)) {
            //KeyFields：number,number2
            keyFieldList = Arrays.stream(((String) keyFields).split(",")).filter(x -> StringUtils.isNotEmpty(x)).collect(Collectors.toList());
        }
        //大权控制类型和编码对应关系
        Map<String, PermCtrlType> bigPermCtrlTypeMap = (Map<String, PermCtrlType>) ctx.getOption().get("bigPermCtrlTypeMap");

        //行数据校验
        Map<Integer, List<String>> paramFailedErrorMap = new HashMap<>(8);
        // Errors from beforeSave are copied into a new map; if the option is missing an empty map
        // is used, so the merge below never sees null.
        Object beforeSaveFailedErrorMapObj = ctx.getOption().get("beforeSaveFailedErrorMap");
        Map<Integer, List<String>> beforeSaveFailedErrorMap = null == beforeSaveFailedErrorMapObj ? new HashMap<>(0) : (Map<Integer, List<String>>) beforeSaveFailedErrorMapObj;
        for (Map.Entry<Integer, List<String>> failedError : beforeSaveFailedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            paramFailedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10)).addAll(value);
        }
        // The builder fills the check-parameter map with per-batch lookups; the puts that follow
        // add the context-wide caches from commonParam2Ctx under different keys, so nothing the
        // builder stored is overwritten.
        PermBeforeSaveCheckReq req = wrapPermBeforeSaveCheckReq(rowdatas, enumsImportType, keyFieldList, bigPermCtrlTypeMap, paramFailedErrorMap);
        //是否的取值
        req.getCheckNeedParamMap().put("yesNoMap", (Map<String, String>) ctx.getOption().get("yesNoMap"));
        //大权控制类型和编码对应关系
        req.getCheckNeedParamMap().put("bigPermCtrlTypeMap", bigPermCtrlTypeMap);
        //纯功能记录
        req.getCheckNeedParamMap().put("plainPermItemSet", (Set<PermItem>) ctx.getOption().get("plainPermItemSet"));
        //纯功能的应用标识对实体标识的集合
        req.getCheckNeedParamMap().put("appNumEntNumSetMap", (Map<String, Set<String>>) ctx.getOption().get("appNumEntNumSetMap"));
        //纯功能的实体标识对功能标识的集合
        req.getCheckNeedParamMap().put("entNumPermItemNumSetMap", (Map<String, Set<String>>) ctx.getOption().get("entNumPermItemNumSetMap"));
        //有分级管理员权限的应用集合
        req.getCheckNeedParamMap().put("adminChargeAppSet", (Set<String>) ctx.getOption().get("adminChargeAppSet"));
        //所有应用
        req.getCheckNeedParamMap().put("allAppInfo", (Map<String, AppInfo>) ctx.getOption().get("allAppInfo"));
        //所有功能项
        req.getCheckNeedParamMap().put("allPermItemNumberIdMap", (Map<String, String>) ctx.getOption().get("allPermItemNumberIdMap"));
        // The service answers with beans for rows that passed, keyed by row start index, and error
        // lists for rows that failed.
        PermCheckResp resp = getUserDisPermService().beforeSaveCheck(req);

        Map<Integer, UserDisPermImportBean> passedMap = resp.getPassedMap();
        Map<Integer, List<String>> failedErrorMap = resp.getFailedErrorMap();
        // A null failure map is replaced with an empty one so the merge and logging below can run.
        if (null == failedErrorMap) {
            failedErrorMap = new HashMap<>(1);
        }
        //处理校验失败的
        for (Map.Entry<Integer, List<String>> failedError : paramFailedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            if (null == row || null == value || value.isEmpty()) {
                continue;
            }
            failedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10)).addAll(value);
        }
        // Every message is logged separately against its row, so a row with three problems
        // produces three log lines.
        for (Map.Entry<Integer, List<String>> failedError : failedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            if (null == row || null == value || value.isEmpty()) {
                continue;
            }
            value.stream().forEach(x -> logger.log(row, x));
        }

        //日志的业务类型
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userdirect_disfunlist_import", false);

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
                // Any entry in the merged map fails the row: it is removed from rowdatas so the
                // base save never sees it, and the failed-row count grows by the rows it spans,
                // for example start 5 and end 7 give 3.
                if (failedErrorMap.containsKey(row)) {
                    it.remove();
                    logger.fail();
                    logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    continue;
                }
                // Rows that did not fail but have no bean in passedMap keep their data unchanged.
                replaceFieldValue(passedMap, data, row, permLogBusiType);
            } catch (Throwable throwable) {
                log.warn("UserDisPermDetailImportPlugin.save error.", throwable);
                // The system parameter chooses between logging the full throwable and a generic
                // message asking to check the logs.
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    logger.log(bill.getStartIndex(), throwable);
                } else {
                    logger.log(bill.getStartIndex(), ResManager.loadKDString(
                            "数据包校验出现异常,请查看日志分析。", "RoleAndFuncImportPlugin_1", "bos-permission-formplugin"));
                }
                it.remove();
                logger.fail();
                logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            }
        }

        // Only rows still in rowdatas reach the base save.
        ApiResult apiResult = super.save(rowdatas, logger);
        // A null result or null data makes this method return null and skips the after-save step.
        if (null == apiResult) {
            return null;
        }
        Object apiData = apiResult.getData();
        if (null == apiData) {
            return null;
        }

        //保存成功后，根据返回的id查询用户拒绝分配维度
        Set<String> mainIdSet = new HashSet<>(8);
        // The result data is cast to a list of maps; only entries whose "success" is true and
        // whose "id" is non-empty contribute an id.
        List<Map<String, Object>> saveResult = (List<Map<String, Object>>) apiData;
        for (Map<String, Object> map : saveResult) {
            Integer dindex = (Integer) map.get("dindex");
            Boolean success = (Boolean) map.get("success");
            String successMainId = (String) map.get("id");
            if (Boolean.TRUE.equals(success) && !StringUtils.isEmpty(successMainId)) {
                mainIdSet.add(successMainId);
            }
        }
        // When nothing was saved successfully, the base result is returned without the after-save
        // step.
        if (null == mainIdSet || mainIdSet.isEmpty()) {
            return apiResult;
        }

        Map<Long, Set<UserFuncDim>> addUserDisUFDMap = getAddUserDisUFDMap(mainIdSet);

        // Null when permission logging is disabled; it is still passed to the after-save request.
        PermLogReq permLogReq = wrapPermLogReq();
        UserDirectDisPermAfterSaveReq afterSaveReq = PermBuilder.of(UserDirectDisPermAfterSaveReq::new)
                .with(PermOperationReq::setEnumsImportType, enumsImportType)
                .with(PermOperationReq::setPermLogReq, permLogReq)
                .with(UserDirectDisPermAfterSaveReq::setAddUserUFDMap, addUserDisUFDMap)
                .build();
        // Called once per batch with the denials of every successfully saved record, grouped by
        // user.
        getUserDisPermService().afterMainEntitySave(afterSaveReq);

        return apiResult;
    }

    /**
     * Queries the denial dimensions of the given saved record ids and groups them by user id,
     * skipping null values. Example: dims a and b for user 100 and c for user 200 give {100: {a,
     * b}, 200: {c}}; entries equal by equals collapse inside each HashSet.
     */
    private static Map<Long, Set<UserFuncDim>> getAddUserDisUFDMap(Set<String> mainIdSet) {
        //拒绝的用户分配维度
        Map<Long, Set<UserFuncDim>> addUserDisUFDMap = new HashMap<>(8);

        GetUserDisFuncDimReq req = new GetUserDisFuncDimReq();
        //查询出所有的，包含用户分配维度的所有字段
        req.setReturnType(2);
        req.setMainIdSet(mainIdSet);
        Map<String, UserFuncDim> userDisFuncDimMap = UserDisPermService.getUserFuncDimMap(req);
        for (Map.Entry<String, UserFuncDim> userDisFuncDim : userDisFuncDimMap.entrySet()) {
            UserFuncDim value = userDisFuncDim.getValue();
            if (null == value) {
                continue;
            }
            addUserDisUFDMap.computeIfAbsent(value.getUserId(), k -> new HashSet<>(8)).add(value);
        }
        return addUserDisUFDMap;
    }

    /**
     * Returns null when permission logging is off. Otherwise the app number is taken from the
     * form-show parameter, else from the check-right app id, else from ctx's app id; its metadata
     * id is used, or, if that is empty, the app id found by the bill form number, which also
     * supplies the cloud id.
     */
    private PermLogReq wrapPermLogReq() {

        if (!PermCommonUtil.isEnablePermLog()) {
            return null;
        }

        String appNum = "";
        //编辑状态，使用代码setFormShowParameter传的appId
        String formShowParameterAppId = ctx.getFormShowParameterAppId();
        if (StringUtils.isNotEmpty(formShowParameterAppId)) {
            appNum = formShowParameterAppId;
        }
        //从列表点新建传的checkRightAppId
        String checkRightAppId = ctx.getCheckRightAppId();
        if (StringUtils.isEmpty(appNum) && StringUtils.isNotEmpty(checkRightAppId)) {
            appNum = checkRightAppId;
        }
        //最后都取不到就取上下文的
        if (StringUtils.isEmpty(appNum)) {
            appNum = ctx.getAppId();
        }

        String appId = AppHelper.getMetaAppInfo(appNum).getId();
        String formNum = ctx.getBillFormId();
        //应用ID为空时按表单标识取
        String appIdByFormNum = StringUtils.isEmpty(appId) ? BizAppServiceHelp.getAppIdByFormNum(formNum) : appId;
        String cloudId = AppHelper.getMetaAppInfo(appIdByFormNum).getCloudId();

        PermLogReq permLogReq = new PermLogReq();
        // With no registered business type, both the source and type fields are set to empty
        // strings.
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("userdirect_disfunlist_import");
        permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
        permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
        permLogReq.setFormIdentity(formNum);
        permLogReq.setAppId(appIdByFormNum);
        permLogReq.setCloudId(cloudId);
        //新增，包括导入新增
        permLogReq.setOp("importdata");
        permLogReq.setOpbtn(ConstantsHelper.getImportData());
        permLogReq.setInterfaceMethod("UserDisPermDetailImportPlugin.wrapPermLogReq");
        permLogReq.setOperTime(TimeServiceHelper.now());
        permLogReq.setClientType(RequestContext.get().getClient());
        permLogReq.setClientIp(RequestContext.get().getLoginIP());
        return permLogReq;
    }

    /**
     * Looks up the service by name on each call and casts it to UserDisPermService.
     */
    private static UserDisPermService getUserDisPermService() {
        return (UserDisPermService) PermServiceFactory.getService("UserDisPermService");
    }

    /**
     * Stores each shared lookup in ctx only when its key is still absent, so a later call on the
     * same context reuses what an earlier call stored instead of querying again.
     */
    private void commonParam2Ctx() {

        //是否的取值
        Object yesNoMapObj = ctx.getOption().get("yesNoMap");
        if (null == yesNoMapObj) {
            Map<String, String> yesNoMap = EnumsYesNo.getMap();
            ctx.addOption("yesNoMap", yesNoMap);
        }

        //大权控制类型和编码对应关系
        Object bigPermCtrlTypeMapObj = ctx.getOption().get("bigPermCtrlTypeMap");
        if (null == bigPermCtrlTypeMapObj) {
            // Built with all-null arguments; the resulting map is keyed by the big control type
            // value that rows give in "import_dimtype".
            PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(null, null, null, null, null);
            Map<String, PermCtrlType> bigPermCtrlTypeMap = IsoDimHelper.getBigPermCtrlTypeMap(permCtrlTypeReq);
            ctx.addOption("bigPermCtrlTypeMap", bigPermCtrlTypeMap);
        }

        //纯功能记录
        Object plainPermItemSetObj = ctx.getOption().get("plainPermItemSet");
        // Loads plain permission items for "DIM_ORG" with only three fields returned, then derives
        // two index maps. Example: (A, E1, P1), (A, E1, P2), (A, E2, P1) give appNumEntNumSetMap
        // {A: {E1, E2}} and entNumPermItemNumSetMap {E1: {P1, P2}, E2: {P1}}. Both derived maps
        // are stored only in this branch, together with the set.
        if (null == plainPermItemSetObj) {
            GetPlainPermItemListReq req = new GetPlainPermItemListReq();
            req.setDimType("DIM_ORG");
            req.setReturnByField(true);
            req.setReturnFieldSet(Sets.newHashSet("appNumber", "entityNumber", "permItemNumber"));
            List<PermItem> plainPermItemList = PermItemHelper.getPlainPermItemList(req);
            // Copying into a HashSet removes items equal by PermItem.equals before the index maps
            // are built.
            Set<PermItem> plainPermItemSet = new HashSet<>(plainPermItemList);
            ctx.addOption("plainPermItemSet", plainPermItemSet);

            //纯功能的应用标识对实体标识的集合
            Map<String, Set<String>> appNumEntNumSetMap = new HashMap<>(8);
            //纯功能的实体标识对功能标识的集合
            Map<String, Set<String>> entNumPermItemNumSetMap = new HashMap<>(8);
            for (PermItem permItem : plainPermItemSet) {
                appNumEntNumSetMap.computeIfAbsent(permItem.getAppNumber(), k -> new HashSet<>(8)).add(permItem.getEntityNumber());
                entNumPermItemNumSetMap.computeIfAbsent(permItem.getEntityNumber(), k -> new HashSet<>(8)).add(permItem.getPermItemNumber());
            }
            ctx.addOption("appNumEntNumSetMap", appNumEntNumSetMap);
            ctx.addOption("entNumPermItemNumSetMap", entNumPermItemNumSetMap);
        }

        //有分级管理员权限的应用集合
        long currUserId = RequestContext.get().getCurrUserId();
        Object adminChargeAppSetObj = ctx.getOption().get("adminChargeAppSet");
        if (null == adminChargeAppSetObj) {
            // The apps for which the current user has graded-admin rights are copied into a new
            // HashSet before being stored.
            Set<String> adminChargeAppSet = new HashSet<>(AdminPermCache.getAdminChargeApps(currUserId, null));
            ctx.addOption("adminChargeAppSet", adminChargeAppSet);
        }

        //所有应用
        Object allAppInfoObj = ctx.getOption().get("allAppInfo");
        if (null == allAppInfoObj) {
            Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
            ctx.addOption("allAppInfo", allAppInfo);
        }

        //所有功能项
        Object allPermItemNumberIdMapObj = ctx.getOption().get("allPermItemNumberIdMap");
        // The map from permission item number to id is loaded once and reused on later calls.
        if (null == allPermItemNumberIdMapObj) {
            Map<String, String> allPermItemNumberIdMap = PermItemHelper.getAllPermItemNumberIdMap();
            ctx.addOption("allPermItemNumberIdMap", allPermItemNumberIdMap);
        }
    }

    /**
     * For a row that passed the check, writes the small dimension type resolved by the builder
     * into "dimtype", replacing the imported value, and sets "fromtypedesc" to the business type
     * description, or "import" when there is none; rows without a bean are left as they are.
     */
    private static void replaceFieldValue(Map<Integer, UserDisPermImportBean> passedMap, JSONObject data, int row, PermLogBusiType permLogBusiType) {

        UserDisPermImportBean importBean = passedMap.get(row);
        if (null == importBean) {
            return;
        }

        data.put("dimtype", importBean.getDimType());
        //导入，记录下来
        data.put("fromtypedesc", null == permLogBusiType ? "import" : permLogBusiType.getBusiTypeDesc());
    }

    /**
     * 导入数据校验前置条件，请求构建
     *
     * @param billdatas 原数据包，可以拿原始数据行号出来
     * @param keyFieldList 关键字段
     * @param bigPermCtrlTypeMap 大权控制类型和编码对应关系
     * @param paramFailedErrorMap 参数相关的失败记录
     * @return 保存前校验请求
     */
    private PermBeforeSaveCheckReq wrapPermBeforeSaveCheckReq(List<ImportBillData> billdatas, EnumsImportType enumsImportType, List<String> keyFieldList, Map<String, PermCtrlType> bigPermCtrlTypeMap, Map<Integer, List<String>> paramFailedErrorMap) {
        //准备校验传入信息
        List<UserDisPermImportBean> importBeanList = new ArrayList<>(billdatas.size());
        //用户标识集合的数据包
        Set<String> userNumSet = new HashSet<>(8);
        //应用标识集合的数据包
        Set<String> appNumSet = new HashSet<>(8);
        //实体标识集合的数据包
        Set<String> entNumSet = new HashSet<>(8);
        //功能标识集合的数据包
        Set<String> permItemNumSet = new HashSet<>(8);
        //大权控制类型标识与小权维度标识的集合的数据包
        Map<String, Set<String>> dimTypeSmallDimNumSetMap = new HashMap<>(8);
        // Used as the administrator in every per-dimension-type permission query below.
        long currUserId = RequestContext.get().getCurrUserId();
        UserDisPermImportBean importBean = null;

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

            // One bean per non-empty row; its line number is the row start index, which is the key
            // save later uses for passedMap and failedErrorMap.
            importBean = new UserDisPermImportBean();
            importBean.setLineNum(bill.getStartIndex());

            //用户
            String userNumber = "";
            // Each reference column is a JSON object whose "importprop" names which of its own
            // keys holds the value; for example {"importprop":"number","number":"U001"} yields
            // "U001". A missing object or empty importprop leaves "", and only non-empty numbers
            // go into the set used for batch lookups.
            JSONObject user = data.getJSONObject("user");
            if (null != user) {
                //importprop:number
                String importprop = user.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    userNumber = user.getString(importprop);
                    if (StringUtils.isNotEmpty(userNumber)) {
                        userNumSet.add(userNumber);
                    }
                }
            }
            importBean.setUserNumber(userNumber);

            //大权控制类型，按已设置的大权控制类型映射
            String dimTypeBig = "";
            // The imported value is the big control type key; below it is mapped through
            // bigPermCtrlTypeMap to the small type's business object id. An unknown key leaves the
            // small type "", while the big value is still kept on the bean.
            if (data.containsKey("import_dimtype")) {
                JSONObject import_dimtype = data.getJSONObject("import_dimtype");
                if (null != import_dimtype) {
                    String importprop = import_dimtype.getString("importprop");
                    if (StringUtils.isNotEmpty(importprop)) {
                        dimTypeBig = import_dimtype.getString(importprop);
                    }
                }
            }
            //小权控制类型标识
            String dimType = "";
            //是否选择了多余内容，这里先不校验
            PermCtrlType permCtrlType = bigPermCtrlTypeMap.get(dimTypeBig);
            if (null != permCtrlType) {
                dimType = permCtrlType.getBizobjectid();
            }
            importBean.setDimType(dimType);
            importBean.setDimTypeBig(dimTypeBig);

            //组织
            String dimNum = "";
            JSONObject itemclass = data.getJSONObject("dimid");
            if (null != itemclass) {
                String importprop = itemclass.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    dimNum = itemclass.getString(importprop);
                }
            }
            importBean.setDimNum(dimNum);

            // Dimension numbers are grouped per small type even when type or number is empty.
            // Example: (T1, O1), (T1, O2), ("", O3) give {T1: {O1, O2}, "": {O3}}; the "" group is
            // skipped in the loop further down.
            dimTypeSmallDimNumSetMap.computeIfAbsent(dimType, k -> new HashSet<>(8)).add(dimNum);

            //包含子组织
            Boolean includesuborg = data.getBooleanValue("includesub");
            importBean.setIncludeSub(includesuborg);

            //业务应用
            String appNum = "";
            // Application, entity and permission item columns use the same importprop pattern;
            // their non-empty values are also collected into sets for the batch queries.
            JSONObject bizapp = data.getJSONObject("bizapp");
            if (null != bizapp) {
                //importprop:number
                String importprop = bizapp.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    appNum = bizapp.getString(importprop);
                    if (StringUtils.isNotEmpty(appNum)) {
                        appNumSet.add(appNum);
                    }
                }
            }
            importBean.setAppNumber(appNum);

            //实体标识
            String entNum = "";
            JSONObject entitytype = data.getJSONObject("entitytype");
            if (null != entitytype) {
                //importprop:number
                String importprop = entitytype.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    entNum = entitytype.getString(importprop);
                    if (StringUtils.isNotEmpty(entNum)) {
                        entNumSet.add(entNum);
                    }
                }
            }
            importBean.setEntityNumber(entNum);

            //功能项
            String permItemNum = "";
            JSONObject permitem = data.getJSONObject("permitem");
            if (null != permitem) {
                //importprop:number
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

        // Everything below is queried once per batch for the distinct values collected above, not
        // once per row, and handed to the checker in this map.
        Map<String, Object> importCheckParamMap = new HashMap<>(8);
        //用户数据包
        Map<String, Set<User>> userNumMap = new HashMap<>(1);
        //用户数据包是否存在
        Map<String, Boolean> userNumExistMap = new HashMap<>(1);
        // With no user numbers, both user maps stay empty rather than null under their keys.
        if (CollectionUtils.isNotEmpty(userNumSet)) {
            userNumMap = UserHelper.getUserMap(userNumSet, "number");
            userNumExistMap = PermVerifyUtil.getExistMapByNum("bos_user", userNumSet);
        }
        importCheckParamMap.put("userNumMap", userNumMap);
        importCheckParamMap.put("userNumExistMap", userNumExistMap);

        //大权控制类型标识大小权维度标识集合的数据包
        Map<String, Map<String, Set<Dim>>> dimTypeDimNumDimMap = new HashMap<>(1);
        //当前用户对大权控制类型标识的小权控制维度权限数据包
        Map<String, GetHasPermPermCtrlObjResp> dimTypeAdminHasPermPermCtrlObjMap = new HashMap<>(1);
        //大权控制类型标识与小权维度标识是否存在的数据包
        Map<String, Map<String, Boolean>> dimTypeDimNumExistMap = new HashMap<>(1);
        //当前用户对大权控制类型标识的用户控制维度权限数据包
        Map<String, GetHasPermUserResp> dimTypeAdminHasPermUserMap = new HashMap<>(1);
        //根据大权控制类型标识取得的小权维度数据包
        Set<Long> dimIdSet = null;
        // For each small type with a non-empty type and number set: dimensions found by number,
        // the admin's control-object permissions, existence of each number and the admin's user
        // permissions, each stored under that type. With no grouped rows, dimIdSet stays null.
        if (null != dimTypeSmallDimNumSetMap && !dimTypeSmallDimNumSetMap.isEmpty()) {
            int size = dimTypeSmallDimNumSetMap.size();
            dimTypeDimNumDimMap = new HashMap<>(size);
            dimTypeAdminHasPermPermCtrlObjMap = new HashMap<>(size);
            dimTypeDimNumExistMap = new HashMap<>(size);
            dimTypeAdminHasPermUserMap = new HashMap<>(size);
            dimIdSet = new HashSet<>(8);

            for (Map.Entry<String, Set<String>> dimTypeSmallDimNumSet : dimTypeSmallDimNumSetMap.entrySet()) {
                String dimTypeSmall = dimTypeSmallDimNumSet.getKey();
                Set<String> dimNumSet = dimTypeSmallDimNumSet.getValue();
                if (StringUtils.isEmpty(dimTypeSmall) || CollectionUtils.isEmpty(dimNumSet)) {
                    continue;
                }

                Map<String, Set<Dim>> dimNumDimSetMap = IsoDimHelper.getDimSetMap(dimNumSet, "number", dimTypeSmall);
                dimTypeDimNumDimMap.put(dimTypeSmall, dimNumDimSetMap);

                // Flattens the ids of every dimension found for this type, for example {O1: {d1},
                // O2: {d2, d3}} gives {d1, d2, d3}; they are also added to dimIdSet for the denial
                // query.
                Set<Long> oneDimIdSet = dimNumDimSetMap.values().stream().flatMap(x -> x.stream()).map(Dim::getDimId).collect(Collectors.toSet());
                GetHasPermPermCtrlObjReq req = new GetHasPermPermCtrlObjReq(dimTypeSmall, currUserId, oneDimIdSet, dimNumSet);
                GetHasPermPermCtrlObjResp adminHasPermPermCtrlObj = PermCtrlTypeService.getAdminHasPermPermCtrlObj(req);
                dimTypeAdminHasPermPermCtrlObjMap.put(dimTypeSmall, adminHasPermPermCtrlObj);

                Map<String, Boolean> dimNumExistMap = PermVerifyUtil.getExistMapByNum(dimTypeSmall, dimNumSet);
                dimTypeDimNumExistMap.put(dimTypeSmall, dimNumExistMap);

                // The same user number set is sent for each type, so user permissions are checked
                // separately per dimension type.
                GetHasPermUserReq userReq = new GetHasPermUserReq(dimTypeSmall, currUserId, null, userNumSet);
                GetHasPermUserResp adminHasPermUser = PermCtrlTypeService.getAdminHasPermUser(userReq);
                dimTypeAdminHasPermUserMap.put(dimTypeSmall, adminHasPermUser);

                dimIdSet.addAll(oneDimIdSet);
            }
        }
        importCheckParamMap.put("dimTypeDimNumDimMap", dimTypeDimNumDimMap);
        importCheckParamMap.put("dimTypeAdminHasPermPermCtrlObjMap", dimTypeAdminHasPermPermCtrlObjMap);
        importCheckParamMap.put("dimTypeDimNumExistMap", dimTypeDimNumExistMap);
        importCheckParamMap.put("dimTypeAdminHasPermUserMap", dimTypeAdminHasPermUserMap);

        // Fetches existing denials limited by the collected users, applications, entities,
        // permission items, the dimension types actually queried and their dimension ids, so the
        // checker can compare rows with what is already stored.
        GetUserDisFuncDimReq req = new GetUserDisFuncDimReq(
                1, null,
                null, userNumSet, null, appNumSet, entNumSet,
                null, permItemNumSet, dimTypeDimNumDimMap.keySet(), dimIdSet, null);
        Map<String, UserFuncDim> userDisFuncDimMap = UserDisPermService.getUserFuncDimMap(req);
        importCheckParamMap.put("userDisFuncDimMap", userDisFuncDimMap);

        //应用数据包
        Map<String, Set<App>> appMap = null;
        // Unlike the user maps, appMap, entMap, formCtrlTypeMap and permItemMap stay null when
        // nothing was collected for them.
        if (CollectionUtils.isNotEmpty(appNumSet)) {
            appMap = AppHelper.getAppMap(appNumSet, "number");
        }
        importCheckParamMap.put("appMap", appMap);

        //实体数据包
        Map<String, Set<Entity>> entMap = null;
        //实体标识和大权控制类型标识的对应关系
        Map<String, String> formCtrlTypeMap = null;
        // formCtrlTypeMap keeps an entity only if its control type controls function, has a
        // non-empty control object and names a dimension. Example: entity E with those settings
        // and dimension "X" maps E to "X"; with emptyObject true it is left out.
        if (CollectionUtils.isNotEmpty(entNumSet)) {
            entMap = FormHelper.getEntMap(entNumSet, "number");
            Map<String, PermissionControlType> permControlTypeMap = PermCommonUtil.getPermControlType(entNumSet);
            if (null != permControlTypeMap && !permControlTypeMap.isEmpty()) {
                formCtrlTypeMap = new HashMap<>(permControlTypeMap.size());

                for (Map.Entry<String, PermissionControlType> permControlType : permControlTypeMap.entrySet()) {
                    String key = permControlType.getKey();
                    PermissionControlType value = permControlType.getValue();
                    if (StringUtils.isEmpty(key) || null == value) {
                        continue;
                    }
                    //是否选择控制功能
                    boolean controlFunction = value.isControlFunction();
                    if (!controlFunction) {
                        continue;
                    }
                    //是否控制对象
                    boolean emptyObject = value.isEmptyObject();
                    if (emptyObject) {
                        continue;
                    }
                    //实体的控制对象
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

        //功能项数据包
        Map<String, Set<PermItem>> permItemMap = null;
        if (CollectionUtils.isNotEmpty(permItemNumSet)) {
            permItemMap = PermItemHelper.getPermItemMap(permItemNumSet, "number");
        }
        importCheckParamMap.put("permItemMap", permItemMap);

        // The request carries the import type, key fields, one bean per non-empty row in input
        // order, and the parameter map, which save then extends.
        PermBeforeSaveCheckReq req1 = new PermBeforeSaveCheckReq();
        req1.setEnumsImportType(enumsImportType);
        req1.setKeyFieldList(keyFieldList);
        req1.setNeedCheckBeanList(importBeanList);
        req1.setCheckNeedParamMap(importCheckParamMap);
        return req1;
    }
}
