/*
 * Imports user-group-to-role assignments, each scoped by an authorization model type and a
 * dimension, through the batch import framework. setContext reads the import view to hide two
 * radio fields and to record the parent list's form number. buildMainEntityType then makes the
 * dimtype field editable. beforeSave caches shared lookups in the import context's options and
 * records per-row errors for the include-sub column. save reads those options, bulk-validates the
 * rows through UsrGrpRoleService, and logs and removes failed rows. It rewrites fields on the
 * remaining rows, saves them through the superclass, and hands the saved ids to the service's
 * after-save step. Because enableValidateTime is unboxed straight from the options, save depends
 * on beforeSave having filled them first.
 */
package kd.bos.permission.formplugin.plugin.impexp.imp;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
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
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.EnumsYesNo;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.imp.UsrGrpComRoleImportBean;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UsrGrpComRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.usrgrprole.GetUsrGrpRoleDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.usrgrp.UsrGrp;
import kd.bos.permission.model.perm.usrgrprole.UsrGrpRoleDim;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.UsrGrpRoleService;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 用户组 <-> 角色 关系导入插件
 */
public class UsrGrpRoleImportPlugin extends BatchImportPlugin {

    private static final Log log = LogFactory.getLog(UsrGrpRoleImportPlugin.class);

    /**
     * 通过反射取得导入界面视图，隐藏单选项并记录父列表的表单标识
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        // The view is read from a field named "view" declared on the context's runtime class. If
        // that field is missing, the cast fails or anything else throws, a warning is logged and
        // setContext still falls through to the superclass.
        try {
            Class<?> importClass = ctx.getClass();
            Field field = importClass.getDeclaredField("view");
            ReflectionUtils.makeAccessible(field);
            IFormView formView = (IFormView) field.get(ctx);
            formView.setVisible(Boolean.FALSE, "radiofield1", "radiofield2");

            IFormView parentView = formView.getParentView();
            // The form number is recorded only when the import was opened from a list view.
            // Otherwise the permImportFormNum option stays absent, and getBusitype falls back to
            // its role-side default.
            if (parentView instanceof ListView) {
                ListView listView = (ListView) parentView;
                String billFormId = listView.getBillFormId();
                ctx.addOption("permImportFormNum", billFormId);
            }
        } catch (Exception e) {
            log.warn("UsrGrpRoleImportPlugin.setContext error", e);
        }
        // This runs whether or not the reflective step succeeded, so the superclass always
        // receives the original arguments.
        return super.setContext(rc, ctx, startArgs);
    }

    /**
     * 重写主实体类型，使维度类型字段可编辑
     */
    @Override
    protected MainEntityType buildMainEntityType(JSONObject billdata) {
        try {
            MainEntityType entityType = super.buildMainEntityType(billdata);
            // The rewrite and the editability change are applied to a clone, not to the instance
            // returned by the superclass.
            entityType = (MainEntityType) entityType.clone();
            String controlFlag = "dimtype";
            IsoDimHelper.rewriteMainEntityType(controlFlag, null, entityType);

            // The cast throws if the entity is not a base data type. When it is null, the clone is
            // returned without being stored in mainEntityType.
            BasedataEntityType bdet = (BasedataEntityType) entityType;
            if (null == bdet) {
                return entityType;
            }
            // The dimtype property is looked up as an item-class-type property. It is made
            // editable only when it exists, so a missing property leaves the entity as rewritten.
            ItemClassTypeProp dimentitynum = (ItemClassTypeProp) bdet.getProperty(controlFlag);
            if (null != dimentitynum) {
                dimentitynum.setEditable(true);
            }
            // The edited clone is kept in the inherited field as well as returned.
            this.mainEntityType = entityType;
            return entityType;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the key-field choices for overwrite import. Only the entity's number property is
     * offered. For example, if the number property is "number", the result is one item holding
     * that property's display name and name. The list is empty when the metadata is missing or the
     * number property is empty.
     */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList();

        String billFormId = getBillFormId();
        MainEntityType met = EntityMetadataCache.getDataEntityType(billFormId);
        if (null == met) {
            return items;
        }
        BasedataEntityType bdet = (BasedataEntityType) met;
        if (null == bdet) {
            return items;
        }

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
     * "new" is the import type offered by default.
     */
    public String getDefaultImportType() {
        return "new";
    }


    /**
     * 保存前校验分配组织及下级的取值
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // A null or empty batch goes straight to the superclass. commonParam2Ctx is skipped on
        // this path, so no shared options are cached.
        if (null == billdatas || billdatas.isEmpty()) {
            super.beforeSave(billdatas, logger);
            return;
        }
        // Must run before the yes/no map is read below, because that map is only placed in the
        // options here.
        commonParam2Ctx();

        Map<Integer, List<String>> beforeSaveFailedErrorMap = new HashMap<>(8);
        Map<String, String> yesNoMap = (Map<String, String>) ctx.getOption().get("yesNoMap");
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            final ImportBillData bill = it.next();
            if (bill.isEmpty()) {
                continue;
            }
            JSONObject data = bill.getData();
            if (data == null) {
                continue;
            }
            // Rows without an includesub key are not checked here and get no error from this loop.
            if (!data.containsKey("includesub")) {
                continue;
            }
            final String includesuborg = data.getString("includesub");
            // 分配组织及下级是否有效
            if (!yesNoMap.values().contains(includesuborg)) {
                // Errors are keyed by the bill's start index, the same row key that save and the
                // check service use.
                List<String> beforeSaveFailedError = beforeSaveFailedErrorMap.computeIfAbsent(bill.getStartIndex(), k -> new ArrayList<>(10));
                beforeSaveFailedError.add(String.format(ResManager.loadKDString("分配组织及下级“%1$s”不存在。", "UserRoleImportPlugin_2", "bos-permission-formplugin"), includesuborg));
            }
        }
        // Replaces any map stored by an earlier call. save merges it into the row errors that
        // decide which rows are dropped.
        ctx.addOption("beforeSaveFailedErrorMap", beforeSaveFailedErrorMap);

        super.beforeSave(billdatas, logger);
    }


    /**
     * 执行导入
     *
     * @param rowdatas 导入数据
     * @param logger   错误日志对象
     * @return 导入结果Object
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        //校验导入参数合规性
        Object currentImportType = ctx.getOption().get("importtype");
        // An unknown import type throws KDBizException, which aborts the whole batch before any
        // row is checked.
        EnumsImportType enumsImportType = EnumsImportType.getImportTypeEnum(currentImportType);
        if (null == enumsImportType) {
            throw new KDBizException(ResManager.loadKDString("非法的导入类型。", "RoleAndFuncImportPlugin_0", "bos-permission-formplugin"));
        }
        //覆盖导入主键
        List<String> keyFieldList = null;
        Object keyFields = ctx.getOption().get("KeyFields");
        if (!Objects.isNull(keyFields)) {
            // Comma-separated key fields with empty segments dropped. For example, "number,,name"
            // becomes [number, name]. The list stays null when the option is absent.
            keyFieldList = Arrays.stream(((String) keyFields).split(",")).filter(x -> StringUtils.isNotEmpty(x)).collect(Collectors.toList());
        }
        //授权模型号：权限
        Map<String, PermCtrlType> bigPermCtrlTypeMap = (Map<String, PermCtrlType>) ctx.getOption().get("bigPermCtrlTypeMap");
        //是否启用ENABLE_TIME
        boolean enableValidateTime = (boolean) ctx.getOption().get("enableValidateTime");
        //开始导入前置校验
        Map<Integer, List<String>> paramFailedErrorMap = new HashMap<>(8);

        Object beforeSaveFailedErrorMapObj = ctx.getOption().get("beforeSaveFailedErrorMap");
        // Copies the beforeSave errors into a fresh map. wrapPermBeforeSaveCheckReq later adds
        // date-format errors to that same map, so the stored map is not modified.
        Map<Integer, List<String>> beforeSaveFailedErrorMap = null == beforeSaveFailedErrorMapObj ? new HashMap<>(0) : (Map<Integer, List<String>>) beforeSaveFailedErrorMapObj;
        for (Map.Entry<Integer, List<String>> failedError : beforeSaveFailedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            List<String> paramFailedError = paramFailedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10));
            paramFailedError.addAll(value);
        }

        //包装前置校验请求参数
        PermBeforeSaveCheckReq req = wrapPermBeforeSaveCheckReq(rowdatas, enumsImportType, keyFieldList, bigPermCtrlTypeMap, paramFailedErrorMap);
        //前置校验
        req.getCheckNeedParamMap().put("yesNoMap", (Map<String, String>) ctx.getOption().get("yesNoMap"));
        // These cached options travel to the check service alongside the lookup maps that
        // wrapPermBeforeSaveCheckReq places in the same parameter map.
        req.getCheckNeedParamMap().put("bigPermCtrlTypeMap", bigPermCtrlTypeMap);
        req.getCheckNeedParamMap().put("enableValidateTime", enableValidateTime);

        // The response splits rows into passed beans and error lists. replaceFieldValue reads the
        // passed beans by start index.
        PermCheckResp resp = getUsrGrpRoleService().beforeSaveCheck(req);
        //校验通过的数据包
        Map<Integer, UsrGrpComRoleImportBean> passedMap = resp.getPassedMap();
        //校验失败的数据包
        Map<Integer, List<String>> failedErrorMap = resp.getFailedErrorMap();
        // A null error map is replaced by a mutable one so that the local errors can be merged
        // into it.
        if (null == failedErrorMap) {
            failedErrorMap = new HashMap<>(1);
        }

        //处理加入前置校验的错误
        for (Map.Entry<Integer, List<String>> failedError : paramFailedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            // Entries with a null row or no messages are skipped, so a row counts as failed only
            // if it carries at least one message.
            if (null == row || null == value || value.isEmpty()) {
                continue;
            }
            // After this merge, one map holds the service errors plus the include-sub and
            // date-format errors, and it alone decides which rows are removed.
            List<String> thisFailedError = failedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10));
            thisFailedError.addAll(value);
        }
        //将前置到处的校验错误集加入至ImportLogger
        for (Map.Entry<Integer, List<String>> failedError : failedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            if (null == row || null == value || value.isEmpty()) {
                continue;
            }
            value.stream().forEach(
                    x -> {
                        // Each message is logged separately against its row, so a row with three
                        // errors produces three log entries.
                        logger.log(row, x);
                    }
            );
        }
        Object permImportFormNumObj = ctx.getOption().get("permImportFormNum");
        Set<String> roleAssignusrGrpListImportFormSet = null == ctx.getOption().get("roleAssignusrGrpListImportFormSet") ? new HashSet<>(0) : (Set<String>) ctx.getOption().get("roleAssignusrGrpListImportFormSet");
        Set<String> usrGrpAssignRoleListImportFormSet = null == ctx.getOption().get("usrGrpAssignRoleListImportFormSet") ? new HashSet<>(0) : (Set<String>) ctx.getOption().get("usrGrpAssignRoleListImportFormSet");
        // The business type uses the sets cached by commonParam2Ctx and the form number recorded
        // in setContext. It supplies the fromtypedesc value written into each passed row.
        String busitype = getBusitype(permImportFormNumObj, roleAssignusrGrpListImportFormSet, usrGrpAssignRoleListImportFormSet);
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(busitype, false);
        // 根据校验过滤能够导入的数据集
        Iterator<ImportBillData> it = rowdatas.iterator();
        // Rows are removed through the iterator so that the superclass save only receives rows
        // that passed validation.
        while (it.hasNext()) {
            final ImportBillData bill = it.next();
            if (bill.isEmpty()) {
                continue;
            }
            JSONObject data = bill.getData();
            if (null == data) {
                continue;
            }
            try {
                int row = bill.getStartIndex();
                //校验失败的直接移除
                if (failedErrorMap.containsKey(row)) {
                    it.remove();
                    logger.fail();
                    // The total is advanced by every spreadsheet row the bill spans. For example,
                    // start index 5 and end index 7 count as 3 rows.
                    logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    continue;
                }
                //字段替换
                replaceFieldValue(passedMap, data, row, enableValidateTime, permLogBusiType);
            } catch (Throwable throwable) {
                // A failure while rewriting one bill affects only that bill. The loop goes on with
                // the next one.
                log.warn("UsrGrpRoleImportPlugin.save error.", throwable);
                // Stack traces reach the import log only when the system parameter allows. Either
                // way, the message is logged at the start index of the bill that threw.
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    logger.log(bill.getStartIndex(), throwable);
                } else {
                    logger.log(bill.getStartIndex(), ResManager.loadKDString("数据包校验出现异常,请查看日志分析。", "RoleAndFuncImportPlugin_1", "bos-permission-formplugin"));
                }
                // The bill that threw is dropped and counted as failed, in the same way as bills
                // rejected by validation.
                it.remove();
                logger.fail();
                logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            }
        }
        // A null result, or a result with no data, returns null without running the after-save
        // step or building the operation log.
        ApiResult apiResult = super.save(rowdatas, logger);
        if (null == apiResult) {
            return null;
        }
        Object apiData = apiResult.getData();
        if (null == apiData) {
            return null;
        }
        Set<String> mainIdSet = new HashSet<>(8);

        // The result data is treated as a list of maps carrying "dindex", "success" and "id".
        List<Map<String, Object>> saveResult = (List<Map<String, Object>>) apiData;
        for (Map<String, Object> map : saveResult) {
            Integer dindex = (Integer) map.get("dindex");
            Boolean success = (Boolean) map.get("success");
            String userroleId = (String) map.get("id");

            // Only rows that report success and carry a non-empty id are collected. The set
            // collapses duplicate ids.
            if (!Boolean.TRUE.equals(success) || StringUtils.isEmpty(userroleId)) {
                continue;
            }
            mainIdSet.add(userroleId);
        }

        //操作日志对象
        PermLogReq permLogReq = wrapPermLogReq();
        //执行后置方法
        UsrGrpComRoleAfterSaveReq afterSaveReq = PermBuilder.of(UsrGrpComRoleAfterSaveReq::new)
                .with(PermOperationReq::setEnumsImportType, enumsImportType)
                .with(PermOperationReq::setPermLogReq, permLogReq)
                .with(PermOperationReq::setMainIdSet, mainIdSet)
                .build();
        // Receives the import type, the saved ids and the log request. The log request is null
        // when permission logging is disabled.
        getUsrGrpRoleService().afterMainEntitySave(afterSaveReq);

        return apiResult;
    }

    private PermLogReq wrapPermLogReq() {
        // With permission logging disabled, no log request is built and null goes to the
        // after-save request.
        if (!PermCommonUtil.isEnablePermLog()) {
            return null;
        }
        // The app number is chosen in priority order: the form-show-parameter app id, then the
        // check-right app id, then the context's app id. For example, an empty first value and a
        // non-empty check-right value selects the check-right value.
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
        String appId = AppHelper.getMetaAppInfo(appNum).getId();
        String formNum = ctx.getBillFormId();
        // When the metadata lookup yields no id, the app id is resolved from the form number
        // instead. The cloud id is looked up with the resolved app id.
        String appIdByFormNum = StringUtils.isEmpty(appId) ? BizAppServiceHelp.getAppIdByFormNum(formNum) : appId;
        String cloudId = AppHelper.getMetaAppInfo(appIdByFormNum).getCloudId();

        //填充日志对象
        PermLogReq permLogReq = new PermLogReq();
        Object permImportFormNumObj = ctx.getOption().get("permImportFormNum");
        Set<String> roleAssignusrGrpListImportFormSet = null == ctx.getOption().get("roleAssignusrGrpListImportFormSet") ? new HashSet<>(0) : (Set<String>) ctx.getOption().get("roleAssignusrGrpListImportFormSet");
        Set<String> usrGrpAssignRoleListImportFormSet = null == ctx.getOption().get("usrGrpAssignRoleListImportFormSet") ? new HashSet<>(0) : (Set<String>) ctx.getOption().get("usrGrpAssignRoleListImportFormSet");
        String busitype = getBusitype(permImportFormNumObj, roleAssignusrGrpListImportFormSet, usrGrpAssignRoleListImportFormSet);
        // A null business type leaves the source and the type as empty strings rather than
        // failing.
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(busitype);
        permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
        permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
        permLogReq.setFormIdentity(formNum);
        permLogReq.setAppId(appIdByFormNum);
        permLogReq.setCloudId(cloudId);
        permLogReq.setOp("importdata");
        permLogReq.setOpbtn(ConstantsHelper.getImportData());
        // A fixed string naming this method is recorded as the interface method.
        permLogReq.setInterfaceMethod("kd.bos.permission.formplugin.plugin.impexp.imp.UsrGrpRoleImportPlugin.wrapPermLogReq");
        permLogReq.setOperTime(TimeServiceHelper.now());
        permLogReq.setClientType(RequestContext.get().getClient());
        permLogReq.setClientIp(RequestContext.get().getLoginIP());
        return permLogReq;
    }

    /**
     * Defaults to the role-side import type. The form number is checked against the role-side set
     * first, so a form found in both sets is treated as role-side. The user-group type applies
     * only to forms found in the user-group set alone.
     */
    private static String getBusitype(Object permImportFormNumObj, Set<String> roleAssignusrGrpListImportFormSet, Set<String> usrGrpAssignRoleListImportFormSet) {
        String busitype = "common_role_assignusrgrplist_import";
        if (null != permImportFormNumObj) {
            String permImportFormNum = (String) permImportFormNumObj;
            if (roleAssignusrGrpListImportFormSet.contains(permImportFormNum)) {
                busitype = "common_role_assignusrgrplist_import";
            } else if (usrGrpAssignRoleListImportFormSet.contains(permImportFormNum)) {
                busitype = "usrgrpassignrolelist_import";
            }
        }
        return busitype;
    }

    /**
     * The service is fetched by name from the factory on every call.
     */
    private static UsrGrpRoleService getUsrGrpRoleService() {
        return (UsrGrpRoleService) PermServiceFactory.getService("UsrGrpRoleService");
    }


    /**
     * 将需要用到的公共参数放置在context中
     */
    private void commonParam2Ctx() {
        //是否字典
        Object yesNoMapObj = ctx.getOption().get("yesNoMap");
        // Each option is computed only when it is absent, so repeated beforeSave calls on the same
        // context reuse the first values.
        if (null == yesNoMapObj) {
            Map<String, String> yesNoMap = EnumsYesNo.getMap();
            ctx.addOption("yesNoMap", yesNoMap);
        }

        //授权模型大类
        Object bigPermCtrlTypeMapObj = ctx.getOption().get("bigPermCtrlTypeMap");
        if (null == bigPermCtrlTypeMapObj) {
            // The big permission-control-type map is requested with every argument of the request
            // left null.
            PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(null, null, null, null, null);
            Map<String, PermCtrlType> bigPermCtrlTypeMap = IsoDimHelper.getBigPermCtrlTypeMap(permCtrlTypeReq);
            ctx.addOption("bigPermCtrlTypeMap", bigPermCtrlTypeMap);
        }

        //是否启用ENABLE_TIME参数
        Object enableValidateTimeObj = ctx.getOption().get("enableValidateTime");
        if (null == enableValidateTimeObj) {
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            ctx.addOption("enableValidateTime", enableValidateTime);
        }

        //处理可忽略的字段
        Object roleAssignusrGrpListImportFormSetObj = ctx.getOption().get("roleAssignusrGrpListImportFormSet");
        if (null == roleAssignusrGrpListImportFormSetObj) {
            // Each form set is derived from its layout key, so later getBusitype calls can tell
            // which side of the relation the import came from.
            Set<String> roleAssignusrGrpListImportFormSet = FormHelper.getIgnoreRefEntNumSet(new String[]{"perm_roleusrgrp_layout"});
            ctx.addOption("roleAssignusrGrpListImportFormSet", roleAssignusrGrpListImportFormSet);
        }
        Object usrGrpAssignRoleListImportFormSetObj = ctx.getOption().get("usrGrpAssignRoleListImportFormSet");
        if (null == usrGrpAssignRoleListImportFormSetObj) {
            Set<String> usrGrpAssignRoleListImportFormSet = FormHelper.getIgnoreRefEntNumSet(new String[]{"perm_usrgrprole_layout"});
            ctx.addOption("usrGrpAssignRoleListImportFormSet", usrGrpAssignRoleListImportFormSet);
        }
    }

    /**
     * 字段替换
     *
     * @param passedMap          通过的字典
     * @param data               单行对象
     * @param row                行标
     * @param enableValidateTime 生效时间启用标识
     * @param permLogBusiType    操作日志对象
     */
    private static void replaceFieldValue(Map<Integer, UsrGrpComRoleImportBean> passedMap, JSONObject data, int row, boolean enableValidateTime, PermLogBusiType permLogBusiType) {
        // Rows found neither in the passed map nor in the error map return here unchanged and stay
        // in the batch.
        UsrGrpComRoleImportBean importBean = passedMap.get(row);
        //解析失败的直接跳过
        if (null == importBean) {
            return;
        }
        // The parsed dimtype object is replaced by the business object id resolved from the big
        // model type in wrapPermBeforeSaveCheckReq.
        data.put("dimtype", importBean.getDimType());
        // When validity time is disabled, any imported start and end times are cleared before
        // saving.
        if (!enableValidateTime) {
            data.put("starttime", null);
            data.put("endtime", null);
        }
        // Without a business type, the source description falls back to "import".
        data.put("fromtypedesc", null == permLogBusiType ? "import" : permLogBusiType.getBusiTypeDesc());
    }


    /**
     * 包装校验请求参数
     */
    private PermBeforeSaveCheckReq wrapPermBeforeSaveCheckReq(List<ImportBillData> billdatas, EnumsImportType enumsImportType, List<String> keyFieldList, Map<String, PermCtrlType> bigPermCtrlTypeMap, Map<Integer, List<String>> paramFailedErrorMap) {
        //转换为常规导入类
        List<UsrGrpComRoleImportBean> importBeanList = new ArrayList<>(billdatas.size());
        //角色编码集
        Set<String> roleNumSet = new HashSet<>(8);
        //用户组编码集
        Set<String> usrGrpNumSet = new HashSet<>(8);
        //按小类分的维度编码集
        Map<String, Set<String>> dimTypeSmallDimNumSetMap = new HashMap<>(8);
        //for循环内单行数据
        UsrGrpComRoleImportBean importBean = null;
        // One check bean is built per non-empty bill. The role numbers, group numbers and per-type
        // dimension numbers are gathered along the way so each can be looked up in a single bulk
        // query after the loop.
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            final ImportBillData bill = it.next();
            if (bill.isEmpty()) {
                continue;
            }
            JSONObject data = bill.getData();
            if (data == null) {
                continue;
            }
            importBean = new UsrGrpComRoleImportBean();
            int startIndex = bill.getStartIndex();
            importBean.setLineNum(startIndex);
            //角色编码
            String roleNumber = "";
            // Reference cells arrive as objects whose "importprop" names the key that holds the
            // value. For example, {"importprop":"number","number":"R01"} yields the role number
            // "R01". A missing object or key leaves the number empty.
            JSONObject role = data.getJSONObject("role");
            if (null != role) {
                String importprop = role.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    roleNumber = role.getString(importprop);
                    if (StringUtils.isNotEmpty(roleNumber)) {
                        roleNumSet.add(roleNumber);
                    }
                }
            }
            importBean.setRoleNum(roleNumber);
            //用户组编码
            String usrGrpNumber = "";
            JSONObject usrgrp = data.getJSONObject("usrgrpid");
            if (null != usrgrp) {
                String importprop = usrgrp.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    usrGrpNumber = usrgrp.getString(importprop);
                    if (StringUtils.isNotEmpty(usrGrpNumber)) {
                        usrGrpNumSet.add(usrGrpNumber);
                    }
                }
            }
            importBean.setUsrGrpNumber(usrGrpNumber);
            //授权模型号：权限
            String dimTypeBig = "";
            // The big model type is mapped to its business object id through the cached map. An
            // unknown or empty big type leaves dimType empty.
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
            PermCtrlType permCtrlType = bigPermCtrlTypeMap.get(dimTypeBig);
            if (null != permCtrlType) {
                dimType = permCtrlType.getBizobjectid();
            }
            importBean.setDimType(dimType);
            importBean.setDimTypeBig(dimTypeBig);
            //授权维度
            String dimNum = "";
            JSONObject itemclass = data.getJSONObject("dimtype");
            if (null != itemclass) {
                String importprop = itemclass.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    dimNum = itemclass.getString(importprop);
                }
            }
            importBean.setDimNum(dimNum);

            //按小类放置
            Set<String> dimNumSet = dimTypeSmallDimNumSetMap.computeIfAbsent(dimType, k -> new HashSet<>(8));
            // Dimensions are grouped under their resolved type, including empty numbers and the
            // empty type. Groups keyed by the empty type are skipped when the lookups run.
            dimNumSet.add(dimNum);
            //处理用DateUtil处理生效日期
            String startTimeStr = StringUtils.isEmpty(data.getString("starttime")) ? ""
                    : data.getString("starttime");
            Date startTime = null;
            try {
                // Only the first 19 characters are parsed against the full date-time pattern. A
                // shorter value, such as a date-only ten-character cell, makes substring throw,
                // and that is reported as a format error.
                startTime = StringUtils.isEmpty(startTimeStr) ? null
                        : DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
            } catch (Exception e) {
                // On a parse error the bean keeps a null start time, but the error added here
                // ensures save removes the row.
                List<String> paramFailedError = paramFailedErrorMap.computeIfAbsent(startIndex, k -> new ArrayList<>(10));
                paramFailedError.add(ResManager.loadKDString("生效日期格式错误。", "UserRoleImportPlugin_0", "bos-permission-formplugin"));
            }
            importBean.setStartTime(startTime);
            //处理用DateUtil处理失效日期
            String endTimeStr = StringUtils.isEmpty(data.getString("endtime")) ? ""
                    : data.getString("endtime");
            Date endTime = null;
            try {
                endTime = StringUtils.isEmpty(endTimeStr) ? null
                        : DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
            } catch (Exception e) {
                // The end time is handled like the start time: a parse error leaves it null and
                // records a row error under the same start index.
                List<String> paramFailedError = paramFailedErrorMap.computeIfAbsent(startIndex, k -> new ArrayList<>(10));
                paramFailedError.add(ResManager.loadKDString("失效日期格式错误。", "UserRoleImportPlugin_1", "bos-permission-formplugin"));
            }
            importBean.setEndTime(endTime);
            //是否分配组织及下级
            Boolean includesuborg = data.getBooleanValue("includesub");
            importBean.setIncludeSub(includesuborg);
            //将单行数据放置在集合中
            importBeanList.add(importBean);
        }

        //校验参数（角色编码、用户组编码、维度编码)
        Map<String, Object> importCheckParamMap = new HashMap<>(8);
        //按导入数据包角色编码查询的角色包
        Map<String, Set<ComRole>> roleNumberComRoleMap = new HashMap<>(1);
        //包内角色编码是否可被当前用户编辑
        Map<String, Boolean> roleNumCanModifyRoleMap = new HashMap<>(1);
        // The current user's id drives both the role-editability check and the per-type dimension
        // permission lookup.
        long currUserId = RequestContext.get().getCurrUserId();
        // The role lookups run only when at least one role number was read. Otherwise the empty
        // maps created above are passed on.
        if (CollectionUtils.isNotEmpty(roleNumSet)) {
            roleNumberComRoleMap = PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(roleNumSet, "number");
            roleNumCanModifyRoleMap = AdminGroupService.canModifyRole(currUserId, roleNumSet);
        }
        importCheckParamMap.put("roleNumberComRoleMap", roleNumberComRoleMap);
        importCheckParamMap.put("roleNumCanModifyRoleMap", roleNumCanModifyRoleMap);
        //按导入数据包用户组编码查询的用户组包
        Map<String, Set<UsrGrp>> usrGrpNumMap = new HashMap<>(1);
        // Groups are resolved by number in one bulk call. Without any group numbers the map stays
        // empty.
        if (CollectionUtils.isNotEmpty(usrGrpNumSet)) {
            usrGrpNumMap = UserGroupHelper.getUsrGrpMap(usrGrpNumSet, "number");
        }
        importCheckParamMap.put("usrGrpNumMap", usrGrpNumMap);
        //按授权模型号_维度编码查询的维度Map(key：授权模型号，value：按维度编码归档的map）
        Map<String, Map<String, Set<Dim>>> dimTypeDimNumDimMap = new HashMap<>(1);
        //按授权模型号查询的GetHasPermPermCtrlObjResp(key：授权模型号）
        Map<String, GetHasPermPermCtrlObjResp> dimTypeAdminHasPermPermCtrlObjMap = new HashMap<>(1);
        //按授权模型号_维度编码查询的包是否存在（key：授权模型号，value：按维度编码归档的map）
        Map<String, Map<String, Boolean>> dimTypeDimNumExistMap = new HashMap<>(1);
        //当前所有维度id集
        Set<Long> dimIdSet = null;
        // For each non-empty dimension type, this fetches the dimensions by number, what the
        // current admin may assign and whether each number exists. It also collects every
        // dimension id for the existing-assignment query.
        if (null != dimTypeSmallDimNumSetMap && !dimTypeSmallDimNumSetMap.isEmpty()) {
            int size = dimTypeSmallDimNumSetMap.size();
            dimTypeDimNumDimMap = new HashMap<>(size);
            dimTypeAdminHasPermPermCtrlObjMap = new HashMap<>(size);
            dimTypeDimNumExistMap = new HashMap<>(size);
            dimIdSet = new HashSet<>(8);
            for (Map.Entry<String, Set<String>> dimTypeSmallDimNumSet : dimTypeSmallDimNumSetMap.entrySet()) {
                String dimTypeSmall = dimTypeSmallDimNumSet.getKey();
                Set<String> dimNumSet = dimTypeSmallDimNumSet.getValue();
                // Types that are empty, such as rows whose big type was unknown, produce no
                // lookups, so those rows have no entries in the per-type maps.
                if (StringUtils.isEmpty(dimTypeSmall) || CollectionUtils.isEmpty(dimNumSet)) {
                    continue;
                }
                Map<String, Set<Dim>> dimNumDimSetMap = IsoDimHelper.getDimSetMap(dimNumSet, "number", dimTypeSmall);
                //按授权模型_维度编码查询的维度Map
                dimTypeDimNumDimMap.put(dimTypeSmall, dimNumDimSetMap);
                Set<Long> oneDimIdSet = dimNumDimSetMap.values().stream().flatMap(x -> x.stream()).map(Dim::getDimId).collect(Collectors.toSet());
                GetHasPermPermCtrlObjReq getHasPermPermCtrlObjReq = new GetHasPermPermCtrlObjReq(dimTypeSmall, currUserId, oneDimIdSet, dimNumSet);
                //按授权模型号查询的GetHasPermPermCtrlObjResp
                GetHasPermPermCtrlObjResp adminHasPermPermCtrlObj = PermCtrlTypeService.getAdminHasPermPermCtrlObj(getHasPermPermCtrlObjReq);
                dimTypeAdminHasPermPermCtrlObjMap.put(dimTypeSmall, adminHasPermPermCtrlObj);
                //按授权模型号_维度编码查询的包是否存在
                Map<String, Boolean> dimNumExistMap = PermVerifyUtil.getExistMapByNum(dimTypeSmall, dimNumSet);
                dimTypeDimNumExistMap.put(dimTypeSmall, dimNumExistMap);
                //按授权模型号_维度编码查询的维度的id集
                dimIdSet.addAll(oneDimIdSet);
            }
        }
        importCheckParamMap.put("dimTypeDimNumDimMap", dimTypeDimNumDimMap);
        importCheckParamMap.put("dimTypeAdminHasPermPermCtrlObjMap", dimTypeAdminHasPermPermCtrlObjMap);
        importCheckParamMap.put("dimTypeDimNumExistMap", dimTypeDimNumExistMap);
        // The role and group ids come from the resolved lookups, so numbers that matched nothing
        // add no ids.
        Set<String> roleIdSet = roleNumberComRoleMap.values().stream().flatMap(x -> x.stream()).map(ComRole::getId).collect(Collectors.toSet());
        Set<Long> usrGrpIdSet = usrGrpNumMap.values().stream().flatMap(x -> x.stream()).map(UsrGrp::getUserGroupId).collect(Collectors.toSet());
        // The existing assignments are queried by group ids, role ids, the looked-up types and all
        // dimension ids. The dimension id set is null when no rows were read.
        GetUsrGrpRoleDimReq getUsrGrpRoleDimReq = new GetUsrGrpRoleDimReq(1, null, usrGrpIdSet, null, roleIdSet, null, dimTypeDimNumDimMap.keySet(), dimIdSet, null);
        Map<String, UsrGrpRoleDim> usrGrpRoleDimMap = UsrGrpRoleService.getUsrGrpRoleDimMap(getUsrGrpRoleDimReq);
        importCheckParamMap.put("usrGrpRoleDimMap", usrGrpRoleDimMap);

        // The caller adds the yes/no map, the big type map and the validity flag to this same
        // parameter map after it is returned.
        PermBeforeSaveCheckReq req = new PermBeforeSaveCheckReq();
        req.setEnumsImportType(enumsImportType);
        req.setKeyFieldList(keyFieldList);
        req.setNeedCheckBeanList(importBeanList);
        req.setCheckNeedParamMap(importCheckParamMap);
        return req;
    }
}
