/*
 * Validates and saves imported rows that assign users to business roles, then hands the saved ids
 * to the user-business-role service. beforeSave collects each row's role number, user number and
 * start and end times, looks up roles, users and existing assignments in bulk, and asks the
 * service which rows pass. It removes failed rows and logs their errors, then adjusts the passed
 * rows before the framework saves them. setContext records the parent list's form number, and
 * getBusitype turns it into the business type used for the log entry and the fromtypedesc field.
 * commonParam2Ctx must run before enableValidateTime and the two form sets are read from the
 * options.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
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
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.imp.UserBusiRoleImportBean;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserBusiRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.req.userbusirole.GetUserBusiRoleReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.userbusirole.UserBusiRole;
import kd.bos.permission.service.UserBusiRoleService;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * bos功能角色分配导入插件
 */
public class UserBusiRoleImportPlugin extends BatchImportPlugin {
    private static final Log log = LogFactory.getLog(UserBusiRoleImportPlugin.class);

    /**
     * Reads the context's private "view" field by reflection and hides the two radio fields. When
     * the import opens from a ListView, it stores that list's bill form id as permImportFormNum,
     * which getBusitype later matches. Any failure here is only logged and super.setContext still
     * runs. The import then goes on without permImportFormNum and falls back to the default
     * business type.
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        try {
            Field field = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(field);
            IFormView formView = (IFormView) field.get(ctx);
            formView.setVisible(Boolean.FALSE, "radiofield1", "radiofield2");
            IFormView parentView = formView.getParentView();
            if (parentView instanceof ListView) {
                String billFormId = ((ListView) parentView).getBillFormId();
                ctx.addOption("permImportFormNum", billFormId);
            }
        } catch (Exception e) {
            log.warn("UserBusiRoleImportPlugin.setContext error", e);
        }
        return super.setContext(rc, ctx, startArgs);
    }

    /**
     * Supplies "new" as the default import type. beforeSave and save both resolve the actual type
     * from the "importtype" option.
     */
    public String getDefaultImportType() {
        return "new";
    }

    @Override
    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
        super.beforeSave(rowdatas, logger);
        // An import type that EnumsImportType cannot resolve aborts the whole batch before any row
        // is checked.
        Object currentImportType = ctx.getOption().get("importtype");
        EnumsImportType enumsImportType = EnumsImportType.getImportTypeEnum(currentImportType);
        if (null == enumsImportType) {
            throw new KDBizException(ResManager.loadKDString("非法的导入类型。",
                    "RoleAndFuncImportPlugin_0", "bos-permission-formplugin"));
        }
        List<String> keyFieldList = null;
        // KeyFields is a comma-separated string, and empty pieces are dropped, so "number,,name"
        // becomes [number, name]. When the option is absent the list stays null and is passed to
        // the check request as null.
        Object keyFields = ctx.getOption().get("KeyFields");
        if (!Objects.isNull(keyFields)) {
            keyFieldList = Arrays.stream(((String) keyFields).split(",")).filter(x -> StringUtils.isNotEmpty(x))
                    .collect(Collectors.toList());
        }
        // This must come first, because the unboxing cast on the next read throws
        // NullPointerException if enableValidateTime was never stored.
        commonParam2Ctx();
        //是否校验时间有效性
        boolean enableValidateTime = (boolean) ctx.getOption().get("enableValidateTime");
        // Receives the date-format errors found while the request is built, keyed by each bill's
        // start index.
        Map<Integer, List<String>> paramFailedErrorMap = new HashMap<>(8);
        PermBeforeSaveCheckReq req = wrapPermBeforeSaveCheckReq(rowdatas, enumsImportType, keyFieldList, paramFailedErrorMap);
        req.getCheckNeedParamMap().put("enableValidateTime", enableValidateTime);
        PermCheckResp resp = getUserBusiRoleService().beforeSaveCheck(req);
        Map<Integer, UserBusiRoleImportBean> passedMap = resp.getPassedMap();
        Map<Integer, List<String>> failedErrorMap = resp.getFailedErrorMap();
        // The service may return no failure map, so an empty mutable map stands in and the merge
        // below can add to it.
        if (null == failedErrorMap) {
            failedErrorMap = new HashMap<>(1);
        }
        // Merges the local date errors into the service's failures. For example, row 5 with a bad
        // start time and a service error ends up with both messages in one list.
        for (Map.Entry<Integer, List<String>> failedError : paramFailedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            if (null == row || null == value || value.isEmpty()) {
                continue;
            }
            failedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10)).addAll(value);
        }
        //将错误信息写入日志，一次性校验
        for (Map.Entry<Integer, List<String>> failedError : failedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            if (null == row || null == value || value.isEmpty()) {
                continue;
            }
            value.stream().forEach(x -> logger.log(row, x));
        }
        Object permImportFormNumObj = ctx.getOption().get("permImportFormNum");
        // A set missing from the options is treated as empty, so getBusitype then keeps its
        // default type.
        Set<String> roleAssignUserListImportFormSet = null
                == ctx.getOption().get("roleAssignUserListImportFormSet") ? new HashSet<>(0)
                : (Set<String>) ctx.getOption().get("roleAssignUserListImportFormSet");
        Set<String> userAssignRoleListImportFormSet = null
                == ctx.getOption().get("userAssignRoleListImportFormSet") ? new HashSet<>(0)
                : (Set<String>) ctx.getOption().get("userAssignRoleListImportFormSet");
        String busitype = getBusitype(permImportFormNumObj, roleAssignUserListImportFormSet,
                userAssignRoleListImportFormSet);
        // The result may be null, and replaceFieldValue then writes "import" as the description.
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(busitype, false);
        // Iterating explicitly allows failed bills to be removed from rowdatas itself while
        // walking it.
        Iterator<ImportBillData> it = rowdatas.iterator();
        while (it.hasNext()) {
            ImportBillData bill = it.next();
            // Empty bills and bills without data are skipped here and stay in the list.
            // wrapPermBeforeSaveCheckReq skipped them the same way, so they were never checked.
            if (bill.isEmpty()) {
                continue;
            }
            JSONObject data = bill.getData();
            if (null == data) {
                continue;
            }
            try {
                // The start index is the key used for setLineNum when the beans were built, so it
                // matches the keys of both the passed and the failed maps.
                int row = bill.getStartIndex();
                //错误的分录行移除
                if (failedErrorMap.containsKey(row)) {
                    it.remove();
                    logger.fail();
                    // Counts every row the bill spans. A bill from index 10 to 12 adds 3.
                    logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    continue;
                }
                //批量替换字段信息
                replaceFieldValue(passedMap, data, row, enableValidateTime, permLogBusiType);
            } catch (Throwable throwable) {
                log.warn("UserBusiRoleImportPlugin.save error.", throwable);
                // The system parameter decides between logging the full throwable and a generic
                // message that points to the server log.
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    // Errors from one bill are logged against that bill's start index. The bill
                    // itself is still removed and counted as failed.
                    logger.log(Integer.valueOf(bill.getStartIndex()), throwable);
                } else {
                    logger.log(Integer.valueOf(bill.getStartIndex()), ResManager
                            .loadKDString("数据包校验出现异常,请查看日志分析。", "RoleAndFuncImportPlugin_1",
                                    "bos-permission-formplugin"));
                }
                it.remove();
                logger.fail();
                logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            }
        }
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // A null result or null data returns null, and the after-save step is then skipped.
        ApiResult apiResult = super.save(rowdatas, logger);
        if (null == apiResult) {
            return null;
        }
        Object apiData = apiResult.getData();
        if (null == apiData) {
            return null;
        }
        //保存成功的主实体id
        Set<String> mainIdSet = new HashSet<>(8);
        // Each entry is expected to carry "success" and "id". Only successful entries with a
        // non-null, non-zero id are collected, stored as strings.
        List<Map<String, Object>> saveResult = (List<Map<String, Object>>) apiData;
        for (Map<String, Object> map : saveResult) {
            Integer dindex = (Integer) map.get("dindex");
            Boolean success = (Boolean) map.get("success");
            Long userbusiroleId = (Long) map.get("id");
            if (Boolean.TRUE.equals(success) && null != userbusiroleId
                    && !Objects.equals(0L, userbusiroleId)) {
                mainIdSet.add(String.valueOf(userbusiroleId));
            }
        }
        // This is null when permission logging is switched off, and it is passed on as null.
        PermLogReq permLogReq = wrapPermLogReq();
        // The import type is resolved again from the options, under the same rule as in
        // beforeSave.
        Object currentImportType = ctx.getOption().get("importtype");
        EnumsImportType enumsImportType = EnumsImportType.getImportTypeEnum(currentImportType);
        if (null == enumsImportType) {
            throw new KDBizException(ResManager.loadKDString("非法的导入类型。",
                    "RoleAndFuncImportPlugin_0", "bos-permission-formplugin"));
        }
        // Each setter is reached through a cast to PermOperationReq, and the builder applies them
        // to a new UserBusiRoleAfterSaveReq.
        UserBusiRoleAfterSaveReq afterSaveReq = PermBuilder.of(UserBusiRoleAfterSaveReq::new)
                .with((target, value) -> ((PermOperationReq) target).setMainIdSet(value), mainIdSet)
                .with((target, value) -> ((PermOperationReq) target).setEnumsImportType(value),
                        enumsImportType)
                .with((target, value) -> ((PermOperationReq) target).setPermLogReq(value), permLogReq)
                .build();
        // The service receives only the ids that saved successfully, together with the import type
        // and the optional log request.
        getUserBusiRoleService().afterMainEntitySave(afterSaveReq);
        return apiResult;
    }

    /**
     * Returns null when the permission log switch is off. Otherwise it builds the log request for
     * this import.
     */
    private PermLogReq wrapPermLogReq() {
        /**
         * 开关是否开启
         */
        if (!PermCommonUtil.isEnablePermLog()) {
            return null;
        }
        // The app number is taken from the first non-empty source: the form show parameter app id,
        // then the check-right app id, then ctx.getAppId(). For example, with an empty
        // show-parameter id and a check-right id "x", "x" is used.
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
        // When the app's metadata yields an empty id, the app is looked up from the bill form
        // number instead. The cloud id comes from whichever app was chosen.
        String appIdByFormNum = StringUtils.isEmpty(appId) ? BizAppServiceHelp.getAppIdByFormNum(formNum) : appId;
        String cloudId = AppHelper.getMetaAppInfo(appIdByFormNum).getCloudId();

        PermLogReq permLogReq = new PermLogReq();
        // The business type is resolved exactly as in beforeSave, so the log entry and the rows'
        // fromtypedesc come from the same form number.
        Object permImportFormNumObj = ctx.getOption().get("permImportFormNum");
        Set<String> roleAssignUserListImportFormSet = null
                == ctx.getOption().get("roleAssignUserListImportFormSet") ? new HashSet<>(0)
                : (Set<String>) ctx.getOption().get("roleAssignUserListImportFormSet");
        Set<String> userAssignRoleListImportFormSet = null
                == ctx.getOption().get("userAssignRoleListImportFormSet") ? new HashSet<>(0)
                : (Set<String>) ctx.getOption().get("userAssignRoleListImportFormSet");
        String busitype = getBusitype(permImportFormNumObj, roleAssignUserListImportFormSet,
                userAssignRoleListImportFormSet);
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(busitype);
        // A null business type leaves both the source description and the type as empty strings.
        permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
        permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
        permLogReq.setFormIdentity(formNum);
        permLogReq.setAppId(appIdByFormNum);
        permLogReq.setCloudId(cloudId);
        permLogReq.setOp("importdata");
        permLogReq.setOpbtn(ConstantsHelper.getImportData());
        permLogReq.setInterfaceMethod("kd.bos.permission.formplugin.plugin.impexp.imp.UserBusiRoleImportPlugin.wrapPermLogReq");
        // The operation time comes from TimeServiceHelper, and the client type and IP come from
        // the current request context.
        permLogReq.setOperTime(TimeServiceHelper.now());
        permLogReq.setClientType(RequestContext.get().getClient());
        permLogReq.setClientIp(RequestContext.get().getLoginIP());
        return permLogReq;
    }


    /**
     * 获取用户角色服务
     */
    private static UserBusiRoleService getUserBusiRoleService() {
        // Looks up the service by name from PermServiceFactory on each call and casts it.
        return (UserBusiRoleService) PermServiceFactory.getService("UserBusiRoleService");
    }

    /**
     * 公共参数放入ctx中
     */
    private void commonParam2Ctx() {
        Object enableValidateTimeObj = ctx.getOption().get("enableValidateTime");
        if (null == enableValidateTimeObj) {
            //是否校验时间有效性
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            ctx.addOption("enableValidateTime", enableValidateTime);
        }
        Object roleAssignUserListImportFormSetObj = ctx.getOption().get("roleAssignUserListImportFormSet");
        if (null == roleAssignUserListImportFormSetObj) {
            // These sets hold form numbers tied to the two layout forms, and getBusitype compares
            // permImportFormNum against them.
            Set<String> roleAssignUserListImportFormSet = FormHelper.getIgnoreRefEntNumSet("perm_busiroleuser_layout");
            ctx.addOption("roleAssignUserListImportFormSet", roleAssignUserListImportFormSet);
        }
        Object userAssignRoleListImportFormSetObj = ctx.getOption().get("userAssignRoleListImportFormSet");
        if (null == userAssignRoleListImportFormSetObj) {
            Set<String> userAssignRoleListImportFormSet = FormHelper.getIgnoreRefEntNumSet("perm_userbusirole_layout");
            ctx.addOption("userAssignRoleListImportFormSet", userAssignRoleListImportFormSet);
        }
    }

    /**
     * Rows absent from passedMap are left untouched. Passed rows reuse the service's result rather
     * than being checked again.
     */
    private static void replaceFieldValue(Map<Integer, UserBusiRoleImportBean> passedMap, JSONObject data, int row,
                                          boolean enableValidateTime, PermLogBusiType permLogBusiType) {
        //直接使用处理过的分录行
        UserBusiRoleImportBean importBean = passedMap.get(row);
        if (null == importBean) {
            return;
        }
        //不校验时间有效性则需清空
        if (!enableValidateTime) {
            data.put("starttime", null);
            data.put("endtime", null);
        }
        data.put("fromtypedesc", null == permLogBusiType ? "import" : permLogBusiType.getBusiTypeDesc());
    }

    /**
     * The role-assign set is checked first, so a form number in both sets gets
     * busi_role_assignuserlist_import. A number only in the user-assign set gets
     * userassignbusirolelist_import. No form number, or one in neither set, keeps the default.
     */
    private static String getBusitype(Object permImportFormNumObj, Set<String> roleAssignUserListImportFormSet,
                                      Set<String> userAssignRoleListImportFormSet) {
        String busitype = "busi_role_assignuserlist_import";
        if (null != permImportFormNumObj) {
            String permImportFormNum = (String) permImportFormNumObj;
            if (roleAssignUserListImportFormSet.contains(permImportFormNum)) {
                busitype = "busi_role_assignuserlist_import";
            } else if (userAssignRoleListImportFormSet.contains(permImportFormNum)) {
                busitype = "userassignbusirolelist_import";
            }
        }
        return busitype;
    }

    /**
     * Builds one bean per non-empty bill and gathers every role and user number, so roles, users
     * and existing assignments are fetched in a few bulk calls instead of once per row. Date-parse
     * failures go into paramFailedErrorMap rather than stopping the loop.
     */
    private PermBeforeSaveCheckReq wrapPermBeforeSaveCheckReq(List<ImportBillData> billdatas,
                                                              EnumsImportType enumsImportType, List<String> keyFieldList,
                                                              Map<Integer, List<String>> paramFailedErrorMap) {
        List<UserBusiRoleImportBean> importBeanList = new ArrayList<>(billdatas.size());
        Set<String> busiRoleNumSet = new HashSet<>(8);
        Set<String> userNumSet = new HashSet<>(8);
        UserBusiRoleImportBean importBean = null;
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
            importBean = new UserBusiRoleImportBean();
            importBean.setLineNum(bill.getStartIndex());
            //功能角色编码
            String busiRoleNumber = "";
            // The bizrole object names in "importprop" the key that holds the value. With
            // importprop "number", the role number is read from role.getString("number"). Without
            // it, the bean gets "" and nothing is added to the set.
            JSONObject role = data.getJSONObject("bizrole");
            if (null != role) {
                String importprop = role.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    busiRoleNumber = role.getString(importprop);
                    if (StringUtils.isNotEmpty(busiRoleNumber)) {
                        busiRoleNumSet.add(busiRoleNumber);
                    }
                }
            }
            importBean.setBusiRoleNum(busiRoleNumber);
            //成员编号
            String userNumber = "";
            // User numbers are read the same way, through the user object's importprop key.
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
            // Only the first 19 characters are parsed as yyyy-MM-dd HH:mm:ss, so trailing
            // fractional seconds are ignored. A shorter string throws in substring, which is
            // caught and recorded as a format error. The bean is still added, with a null time.
            String startTimeStr = StringUtils.isEmpty(data.getString("starttime")) ? "" : data.getString("starttime");
            Date startTime = null;
            try {
                startTime = StringUtils.isEmpty(startTimeStr) ? null : DateUtil.toDate(startTimeStr.substring(0, 19),
                        "yyyy-MM-dd HH:mm:ss");
            } catch (Exception e) {
                paramFailedErrorMap.computeIfAbsent(bill.getStartIndex(), k -> new ArrayList<>(10)).add(ResManager
                        .loadKDString("生效日期格式错误。", "UserRoleImportPlugin_0",
                                "bos-permission-formplugin"));
            }
            importBean.setStartTime(startTime);
            // End times follow the same rules, and their failures are recorded with their own
            // message.
            String endTimeStr = StringUtils.isEmpty(data.getString("endtime")) ? "" : data.getString("endtime");
            Date endTime = null;
            try {
                endTime = StringUtils.isEmpty(endTimeStr) ? null : DateUtil.toDate(endTimeStr.substring(0, 19),
                        "yyyy-MM-dd HH:mm:ss");
            } catch (Exception e) {
                paramFailedErrorMap.computeIfAbsent(bill.getStartIndex(), k -> new ArrayList<>(10)).add(ResManager
                        .loadKDString("失效日期格式错误。", "UserRoleImportPlugin_1",
                                "bos-permission-formplugin"));
            }
            importBean.setEndTime(endTime);
            importBeanList.add(importBean);
        }
        // Each lookup map defaults to an empty map when no numbers were collected, so every key is
        // present in the parameter map the service reads.
        Map<String, Object> importCheckParamMap = new HashMap<>(8);
        Map<String, Set<BusiRole>> busiRoleNumBusiRoleMap = new HashMap<>(1);
        if (CollectionUtils.isNotEmpty(busiRoleNumSet)) {
            busiRoleNumBusiRoleMap = PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(busiRoleNumSet, "number");
        }
        importCheckParamMap.put("busiRoleNumBusiRoleMap", busiRoleNumBusiRoleMap);
        Map<String, Set<User>> userNumMap = new HashMap<>(1);
        Map<String, Boolean> userNumExistMap = new HashMap<>(1);
        if (CollectionUtils.isNotEmpty(userNumSet)) {
            userNumMap = UserHelper.getUserMap(userNumSet, "number");
            // Besides the user objects, this records for each number whether a bos_user with that
            // number exists.
            userNumExistMap = PermVerifyUtil.getExistMapByNum("bos_user", userNumSet);
        }
        importCheckParamMap.put("userNumMap", userNumMap);
        importCheckParamMap.put("userNumExistMap", userNumExistMap);
        Map<String, GetHasPermUserResp> dimTypeAdminHasPermUserMap = new HashMap<>(1);
        //组织管控类型有权限的用户
        long currUserId = RequestContext.get().getCurrUserId();
        GetHasPermUserResp adminHasPermUser = PermCtrlTypeService
                .getAdminHasPermUser(new GetHasPermUserReq("bos_org", currUserId, null, userNumSet));
        dimTypeAdminHasPermUserMap.put("bos_org", adminHasPermUser);
        importCheckParamMap.put("dimTypeAdminHasPermUserMap", dimTypeAdminHasPermUserMap);
        // Fetches the existing user-role assignments for the collected user and role numbers,
        // keyed by string, so the service can compare imported rows with current data.
        Map<String, UserBusiRole> userBusiRoleMap = UserBusiRoleService.getUserBusiRoleMap(new GetUserBusiRoleReq(1,
                null, null, userNumSet,
                null, busiRoleNumSet));
        importCheckParamMap.put("userBusiRoleMap", userBusiRoleMap);
        // beforeSave later adds enableValidateTime to this parameter map before sending the
        // request.
        PermBeforeSaveCheckReq req = new PermBeforeSaveCheckReq();
        req.setEnumsImportType(enumsImportType);
        req.setKeyFieldList(keyFieldList);
        req.setNeedCheckBeanList(importBeanList);
        req.setCheckNeedParamMap(importCheckParamMap);
        return req;
    }

}
