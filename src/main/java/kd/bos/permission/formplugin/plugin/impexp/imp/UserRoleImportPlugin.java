/*
 * Imports user–role–dimension assignments in batches, checking each row before the base importer
 * saves it. setContext and buildMainEntityType adjust the import view and entity type. beforeSave
 * stores shared lookup data in the import context's options and records rows whose includesuborg
 * value is not a yes/no value. save turns rows into check beans with prefetched role, user,
 * dimension and existing-assignment data, and sends them to UserRoleService for checking. It then
 * logs and removes failed rows, rewrites passed rows, lets the base class save them, and hands the
 * saved ids and a log request to the service's after-save step. All state shared between calls
 * travels through ctx options.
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
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.User;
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
import kd.bos.permission.model.perm.imp.UserComRoleImportBean;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserComRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.req.userrole.GetUserRoleDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.userrole.UserRoleDim;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.UserRoleService;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 用户组织角色数据导入
 */
public class UserRoleImportPlugin extends BatchImportPlugin {

    private static final Log log = LogFactory.getLog(UserRoleImportPlugin.class);
    /**
     * Reads the import context's private view field by reflection to hide radiofield1 and
     * radiofield2. When the view was opened from a list, it stores that list's bill form number as
     * permImportFormNum, which getBusitype later matches against the two form sets.
     */
    @Override
    public BatchImportPlugin setContext(RequestContext rc, ImportContext ctx, List<String> startArgs) {
        try{
            // If the field does not exist, NoSuchFieldException lands in the catch below and is
            // only logged, so the import still proceeds.
            Field view = ctx.getClass().getDeclaredField("view");
            ReflectionUtils.makeAccessible(view);
            IFormView formView = (IFormView)view.get(ctx);
            formView.setVisible(Boolean.FALSE, new String[]{"radiofield1", "radiofield2"});
            IFormView parentView = formView.getParentView();
            // Only a list parent yields a bill form id; with any other parent permImportFormNum
            // stays unset and getBusitype falls back to its default business type.
            if (parentView instanceof ListView) {
                String billFormId = ((ListView) parentView).getBillFormId();
                ctx.addOption("permImportFormNum", billFormId);
            }
        }catch(Exception e){
            log.warn("UserRoleImportPlugin.setContext error", e);
        }
        // Runs whether or not the reflection block failed, so a missing view never stops the base
        // setup.
        return super.setContext(rc, ctx, startArgs);
    }
    /**
     * Clones the base entity type so the rewrite and the setEditable call change a copy rather
     * than the instance the base method returned. The copy is stored in super.mainEntityType so
     * the rest of the import works on the rewritten type, and CloneNotSupportedException is
     * rethrown unchecked.
     */
    @Override
    protected MainEntityType buildMainEntityType(JSONObject billdata) {
        try {
            // 获取标准实体类型
            MainEntityType entityType = super.buildMainEntityType(billdata);
            // 克隆实体类型
            entityType = (MainEntityType) entityType.clone();
            String controlFlag = "itemclasstypefield";
            // 对于配置了扩展维度权限控制标识的数据实体，对其进行重新构建
            IsoDimHelper.rewriteMainEntityType(controlFlag, null, entityType);
            // 如果是基础资料，进行导入控制，
            BasedataEntityType bdet = (BasedataEntityType)entityType;
            if (null == bdet) {
                return entityType;
            }
            // 在属性中找到控制属性
            ItemClassTypeProp dimentitynum = (ItemClassTypeProp)bdet.getProperty(controlFlag);
            // Making the property editable lets the import write itemclasstypefield, which
            // replaceFieldValue fills with the small dimension type for every passed row.
            if (null != dimentitynum) {
                // 设置为可编辑的字段
                dimentitynum.setEditable(true);
            }
            // Without this assignment the base class would keep using the type it built itself and
            // ignore the rewrite.
            super.mainEntityType = entityType;
            return entityType;
        }catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Offers the entity's number property as the override key: it scans the properties for the one
     * whose name equals the number property and returns its display name and name as a combo item.
     * It returns an empty list when the form has no metadata or no number property.
     */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        // 获取引入的表单
        String billFormId = this.getBillFormId();
        // 获取该引入表单的实体类型
        MainEntityType met = EntityMetadataCache.getDataEntityType(billFormId);
        if (null == met) {
            return items;
        }
        // 强转为基础资料的实体类型
        BasedataEntityType bdet = (BasedataEntityType)met;
        if (null == bdet) {
            return items;
        }
        // 获取编码的属性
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
     * Imports default to adding new records; save maps the chosen importtype through
     * EnumsImportType and aborts on an unknown value.
     */
    public String getDefaultImportType() {
        return "new";
    }

    /**
     * Fills the shared options and validates includesuborg only when the batch has rows; the base
     * beforeSave runs in both branches. Errors are keyed by each bill's start row, and no row is
     * removed here; save merges these errors and removes the rows.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // 组织及下级 是否包含下级组织的格式限定：必须为“是”或“否”
        if (null != billdatas && !billdatas.isEmpty()) {

            // Must run before yesNoMap is read below, since it is what puts yesNoMap into the
            // options when it is absent.
            commonParam2Ctx();

            Map<Integer, List<String>> beforeSaveFailedErrorMap = new HashMap<>(8);

            Map<String, String> yesNoMap = (Map<String, String>)(ctx.getOption().get("yesNoMap"));

            Iterator<ImportBillData> it = billdatas.iterator();
            while(it.hasNext()){
                ImportBillData bill = it.next();
                // 单据为空或者单据是空白单据时不处理(isempty)
                if (bill.isEmpty()) {
                    continue;
                }
                JSONObject data = bill.getData();
                if (null == data) {
                    continue;
                }
                // Rows without the column are skipped, so they pass this check.
                if (!data.containsKey("includesuborg")) {
                    continue;
                }
                String includesuborg = data.getString("includesuborg");
                // The text is matched against the values of yesNoMap, not its keys; any other text
                // adds one error to that row's list.
                if (!yesNoMap.values().contains(includesuborg)) {
                    beforeSaveFailedErrorMap.computeIfAbsent(bill.getStartIndex(), k -> new ArrayList<>(10)).add(String.format(
                            ResManager.loadKDString("分配组织及下级“%1$s”不存在。",
                                    "UserRoleImportPlugin_2",
                                    "bos-permission-formplugin",
                                    new Object[0]), includesuborg));
                }
            }
            // Stored even when empty; save reads it back and treats a missing option as an empty
            // map.
            ctx.addOption("beforeSaveFailedErrorMap", beforeSaveFailedErrorMap);
            super.beforeSave(billdatas, logger);
            return;
        }
        super.beforeSave(billdatas, logger);
    }

    /**
     * Validates and saves one batch. It builds the check request, then merges errors from
     * beforeSave, from date parsing and from UserRoleService.beforeSaveCheck, and logs them. It
     * removes failed rows and rewrites passed ones, calls the base save, and passes the
     * successfully saved ids to afterMainEntitySave. It reads yesNoMap, bigPermCtrlTypeMap and
     * enableValidateTime from the options that beforeSave stores through commonParam2Ctx.
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        Object currentImportType = ctx.getOption().get("importtype");
        EnumsImportType enumsImportType = EnumsImportType.getImportTypeEnum(currentImportType);
        // An importtype that EnumsImportType cannot map aborts the whole batch before any row is
        // checked.
        if (null == enumsImportType) {
            throw new KDBizException(ResManager.loadKDString("非法的导入类型。",
                    "RoleAndFuncImportPlugin_0",
                    "bos-permission-formplugin",
                    new Object[0]));
        }
        List<String> keyFieldList = null;
        Object keyFields = ctx.getOption().get("KeyFields");
        if (!Objects.isNull(keyFields)) {
            // KeyFields is comma-separated and empty pieces are dropped, so "number,,name" gives
            // [number, name]; with no option the list stays null.
            keyFieldList = Arrays.stream(((String) keyFields).split(",")).filter(x -> StringUtils.isNotEmpty(x)).collect(Collectors.toList());
        }
        // 通用获取 Map<String, PermCtrlType> bigPermCtrlTypeMap
        Map<String, PermCtrlType> bigPermCtrlTypeMap = (Map<String, PermCtrlType>)(ctx.getOption().get("bigPermCtrlTypeMap"));

        // 获取 boolean enableValidateTime
        boolean enableValidateTime = (boolean)(ctx.getOption().get("enableValidateTime"));

        // Holds per-row errors found before the service check: first the beforeSave errors copied
        // below, then the date-format errors that wrapPermBeforeSaveCheckReq appends.
        Map<Integer, List<String>> paramFailedErrorMap = new HashMap<>(8);

        Object beforeSaveFailedErrorMapObj = ctx.getOption().get("beforeSaveFailedErrorMap");
        Map<Integer, List<String>> beforeSaveFailedErrorMap = null == beforeSaveFailedErrorMapObj ? new HashMap<>(0) : (Map<Integer, List<String>>)beforeSaveFailedErrorMapObj;
        for (Map.Entry<Integer, List<String>> failedError : beforeSaveFailedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            paramFailedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10)).addAll(value);
        }
        // Besides building the request, this call appends date-format errors to
        // paramFailedErrorMap, so it must run after the beforeSave errors were copied in and
        // before the merge below.
        PermBeforeSaveCheckReq req = wrapPermBeforeSaveCheckReq(rowdatas, enumsImportType, keyFieldList,
                bigPermCtrlTypeMap, paramFailedErrorMap);

        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        // These options join the lookup maps that wrapPermBeforeSaveCheckReq already put into the
        // same parameter map, so the service receives everything in one map.
        checkNeedParamMap.put("yesNoMap", (Map<String, String>)(ctx.getOption().get("yesNoMap")));
        checkNeedParamMap.put("bigPermCtrlTypeMap", bigPermCtrlTypeMap);
        checkNeedParamMap.put("enableValidateTime", enableValidateTime);
        PermCheckResp resp = getUserRoleService().beforeSaveCheck(req);
        // 返回值是失败及成功行: 前者填充日志,后者再后面替换字段值.

        Map<Integer, UserComRoleImportBean> passedMap = resp.getPassedMap();
        Map<Integer, List<String>> failedErrorMap = resp.getFailedErrorMap();
        // A null map from the service is replaced so the merge below and the containsKey check in
        // the row loop still work.
        if (null == failedErrorMap) {
            failedErrorMap = new HashMap<>(1);
        }
        // Local errors are appended after the service's errors for the same row. For example, if
        // the service flags row 5 once and its start time failed to parse, row 5 ends with two
        // messages, both logged.
        for (Map.Entry<Integer, List<String>> failedError : paramFailedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            if (null == row || null == value || value.isEmpty()) {
                continue;
            }
            failedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10)).addAll(value);
        }
        // 将错误日志先填充
        for (Map.Entry<Integer, List<String>> failedError : failedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            if (null == row || null == value || value.isEmpty()) {
                continue;
            }
            // Each message becomes its own log entry against the bill's start row.
            value.stream().forEach(x -> logger.log(row, x));
        }

        Object permImportFormNumObj = ctx.getOption().get("permImportFormNum");
        // 角色维度 分配用户列表 导入表单间的分级处理
        Set<String> roleAssignUserListImportFormSet = null == ctx.getOption().get("roleAssignUserListImportFormSet") ? new HashSet<>(0) : (Set<String>)ctx.getOption().get("roleAssignUserListImportFormSet");
        // 用户维度 用户分配角色列表 导入表单间的分级处理
        Set<String> userAssignRoleListImportFormSet = null == ctx.getOption().get("userAssignRoleListImportFormSet") ? new HashSet<>(0) : (Set<String>)ctx.getOption().get("userAssignRoleListImportFormSet");
        // Computed once for the whole batch; the type's description becomes each passed row's
        // fromtypedesc in replaceFieldValue.
        String busitype = getBusitype(permImportFormNumObj, roleAssignUserListImportFormSet, userAssignRoleListImportFormSet);
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(busitype, false);
        // 替换通过的行的维度类别、生效时间失效时间以及来源
        Iterator<ImportBillData> it = rowdatas.iterator();
        while(it.hasNext()) {
            ImportBillData bill = it.next();
            // 单据为空或者单据是空白单据时不处理(isempty)
            if (bill.isEmpty()) {
                continue;
            }
            JSONObject data = bill.getData();
            if (null == data) {
                continue;
            }
            try{
                // Bills are keyed by start index, the same key every error map uses, so a bill
                // spanning several lines is judged as one.
                int row = bill.getStartIndex();
                // 不通过则移除数据包
                if (failedErrorMap.containsKey(row)) {
                    it.remove();
                    logger.fail();
                    logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    continue;
                }
                replaceFieldValue(passedMap, data, row, enableValidateTime, permLogBusiType);
            } catch (Throwable throwable) {
                // An error while rewriting one bill fails only that bill, and the loop goes on
                // with the next.
                log.warn("UserRoleImportPlugin.save error.", throwable);
                // The system parameter decides whether the full throwable or only a generic
                // message is written to the import log.
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    // The error is logged against the bill that threw. That bill is removed and
                    // counted as failed.
                    logger.log(bill.getStartIndex(), throwable);
                } else {
                    logger.log(bill.getStartIndex(), ResManager.loadKDString("数据包校验出现异常,请查看日志分析。",
                            "RoleAndFuncImportPlugin_1",
                            "bos-permission-formplugin",
                            new Object[0]));
                }
                it.remove();
                logger.fail();
                logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            }
        }
        // Only the bills still in rowdatas, which are the passed and rewritten ones, reach the
        // base save.
        ApiResult apiResult = super.save(rowdatas, logger);
        // Without a result or result data the after-save step is skipped, so no log request is
        // built and no ids are handed on.
        if (null == apiResult) {
            return null;
        }
        Object apiData = apiResult.getData();
        if (null == apiData) {
            return null;
        }
        // 收集导入成功的用户角色ID
        Set<String> mainIdSet = new HashSet<>(8);
        // Each entry is read for success and id, and only entries with success true and a
        // non-empty id are collected as saved user-role ids.
        List<Map<String, Object>> saveResult = (List<Map<String, Object>>)apiData;
        for (Map<String, Object> map : saveResult) {
            Integer dindex = (Integer)map.get("dindex");
            Boolean success = (Boolean)map.get("success");
            String userroleId = (String)map.get("id");
            if (Boolean.TRUE.equals(success) && !StringUtils.isEmpty(userroleId)) {
                mainIdSet.add(userroleId);
            }
        }

        // Null when permission logging is disabled; it is still passed on in the after-save
        // request.
        PermLogReq permLogReq = wrapPermLogReq();

        // The after-save request carries the import type, the log request and the saved ids to
        // UserRoleService.
        UserComRoleAfterSaveReq afterSaveReq = PermBuilder
                .of(UserComRoleAfterSaveReq::new)
                .with(PermOperationReq::setEnumsImportType, enumsImportType)
                .with(PermOperationReq::setPermLogReq, permLogReq)
                .with(PermOperationReq::setMainIdSet, mainIdSet)
                .build();
        getUserRoleService().afterMainEntitySave(afterSaveReq);
        return apiResult;
    }

    /**
     * Builds the permission-log request and returns null when permission logging is disabled. The
     * app number is chosen in order: the form show parameter app id, then the check-right app id,
     * then ctx.getAppId(); with the first empty and the second set, the second is used. The
     * business type comes from the same getBusitype rule that save uses.
     */
    private PermLogReq wrapPermLogReq() {
        if (!PermCommonUtil.isEnablePermLog()) {
            return null;
        }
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
        // Resolves the app metadata from the chosen number to get the id used for the app and
        // cloud fields below.
        String appId = AppHelper.getMetaAppInfo(appNum).getId();
        String formNum = ctx.getBillFormId();
        // If the metadata id is empty, the app is looked up from the imported form number. cloudId
        // is read with the resolved app id.
        String appIdByFormNum = StringUtils.isEmpty(appId) ? BizAppServiceHelp.getAppIdByFormNum(formNum) : appId;
        String cloudId = AppHelper.getMetaAppInfo(appIdByFormNum).getCloudId();
        PermLogReq permLogReq = new PermLogReq();
        Object permImportFormNumObj = ctx.getOption().get("permImportFormNum");
        // 角色维度 分配用户列表 导入表单间的分级处理
        Set<String> roleAssignUserListImportFormSet = null == ctx.getOption().get("roleAssignUserListImportFormSet") ? new HashSet<>(0) : (Set<String>)ctx.getOption().get("roleAssignUserListImportFormSet");
        // 用户维度 用户分配角色列表 导入表单间的分级处理
        Set<String> userAssignRoleListImportFormSet = null == ctx.getOption().get("userAssignRoleListImportFormSet") ? new HashSet<>(0) : (Set<String>)ctx.getOption().get("userAssignRoleListImportFormSet");
        String busitype = getBusitype(permImportFormNumObj, roleAssignUserListImportFormSet, userAssignRoleListImportFormSet);
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType(busitype);
        permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
        permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
        permLogReq.setFormIdentity(formNum);
        permLogReq.setAppId(appIdByFormNum);
        permLogReq.setCloudId(cloudId);
        permLogReq.setOp("importdata");
        permLogReq.setOpbtn(ConstantsHelper.getImportData());
        permLogReq.setInterfaceMethod("kd.bos.permission.formplugin.plugin.impexp.imp.UserRoleImportPlugin.wrapPermLogReq");
        // Operation time comes from the server time service, and the client type and IP come from
        // the current request context.
        permLogReq.setOperTime(TimeServiceHelper.now());
        permLogReq.setClientType(RequestContext.get().getClient());
        permLogReq.setClientIp(RequestContext.get().getLoginIP());
        return permLogReq;
    }

    /**
     * Maps the form number of the list the import started from to a log business type. A form
     * found only in the user-assign-role set gives userassignrolelist_import. Every other case,
     * including a null form number or a form in the role-assign-user set, gives
     * common_role_assignuserlist_import. The role set is checked first, so a form in both sets
     * gets the common type.
     */
    private static String getBusitype(Object permImportFormNumObj,
                                      Set<String> roleAssignUserListImportFormSet,
                                      Set<String> userAssignRoleListImportFormSet) {
        String busitype = "common_role_assignuserlist_import";
        if (null != permImportFormNumObj) {
            String permImportFormNum = (String)permImportFormNumObj;
            if (roleAssignUserListImportFormSet.contains(permImportFormNum)) {
                busitype = "common_role_assignuserlist_import";
            } else if(userAssignRoleListImportFormSet.contains(permImportFormNum)) {
                busitype = "userassignrolelist_import";
            }
        }
        return busitype;
    }


    /**
     * Looks the service up by name from the factory on each call.
     */
    private static UserRoleService getUserRoleService() {
        return ((UserRoleService)PermServiceFactory.getService("UserRoleService"));
    }

    /**
     * 公用的参数组装到ctx中
     */
    private void commonParam2Ctx(){
        // 通用获取 Map<String, String> yesNoMap
        Object yesNoMapObj = ctx.getOption().get("yesNoMap");
        // Each option is computed only when absent from ctx, so the values stored by the first
        // batch are reused for later batches of the same import.
        if (null == yesNoMapObj) {
            Map<String, String> yesNoMap = EnumsYesNo.getMap();
            ctx.addOption("yesNoMap", yesNoMap);
        }
        // 通用获取 Map<String, PermCtrlType> bigPermCtrlTypeMap
        Object bigPermCtrlTypeMapObj = ctx.getOption().get("bigPermCtrlTypeMap");
        if (null == bigPermCtrlTypeMapObj) {
            // The resulting map is keyed by the value typed in import_dimtype;
            // wrapPermBeforeSaveCheckReq reads each entry's bizobjectid as the small dimension
            // type.
            PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(null, null, null, null,null);
            Map<String, PermCtrlType> bigPermCtrlTypeMap = IsoDimHelper.getBigPermCtrlTypeMap(permCtrlTypeReq);
            ctx.addOption("bigPermCtrlTypeMap", bigPermCtrlTypeMap);
        }
        // 获取 boolean enableValidateTime
        Object enableValidateTimeObj = ctx.getOption().get("enableValidateTime");
        if (null == enableValidateTimeObj) {
            boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
            ctx.addOption("enableValidateTime", enableValidateTime);
        }
        // 角色维度 分配用户列表 导入表单间的分级处理
        Object roleAssignUserListImportFormSetObj = ctx.getOption().get("roleAssignUserListImportFormSet");
        if (null == roleAssignUserListImportFormSetObj) {
            // The set returned for perm_roleuser_layout is what getBusitype matches
            // permImportFormNum against; the same holds for perm_userrole_layout below.
            Set<String> roleAssignUserListImportFormSet = FormHelper.getIgnoreRefEntNumSet(new String[]{"perm_roleuser_layout"});
            ctx.addOption("roleAssignUserListImportFormSet", roleAssignUserListImportFormSet);
        }
        // 用户维度 用户分配角色列表 导入表单间的分级处理
        Object userAssignRoleListImportFormSetObj = ctx.getOption().get("userAssignRoleListImportFormSet");
        if (null == userAssignRoleListImportFormSetObj) {
            Set<String> userAssignRoleListImportFormSet = FormHelper.getIgnoreRefEntNumSet(new String[]{"perm_userrole_layout"});
            ctx.addOption("userAssignRoleListImportFormSet", userAssignRoleListImportFormSet);
        }
        return;
    }

    /**
     * Rewrites one passed row before saving. It sets itemclasstypefield to the bean's small
     * dimension type and clears start and end time when validity time is disabled. It sets
     * fromtypedesc to the business type description, or "import" when no type was found. A row
     * with no bean in passedMap is left unchanged.
     */
    private static void replaceFieldValue(Map<Integer, UserComRoleImportBean> passedMap, JSONObject data,
                                          int row, boolean enableValidateTime,
                                          PermLogBusiType permLogBusiType) {
        UserComRoleImportBean importBean = passedMap.get(row);
        if (null == importBean) {
            return;
        }
        // 填充 导入的合并字段(强制展示) 维度类别
        data.put("itemclasstypefield", importBean.getDimType());
        // 是否启用生效时间/失效时间
        if (!enableValidateTime) {
            data.put("starttime", null);
            data.put("endtime", null);
        }
        // 填充来源
        data.put("fromtypedesc", null == permLogBusiType ? "import" : permLogBusiType.getBusiTypeDesc());
    }

    /**
     * Turns each non-empty bill into a UserComRoleImportBean. In the same pass it gathers role
     * numbers, user numbers and dimension numbers grouped by small dimension type. It then
     * fetches, in bulk for those numbers, the roles, users, dimensions, admin permissions and
     * existing assignments, and puts them into the request's parameter map. Date parse errors go
     * to paramFailedErrorMap instead of being thrown.
     */
    private PermBeforeSaveCheckReq wrapPermBeforeSaveCheckReq(List<ImportBillData> billdatas,
                                                               EnumsImportType enumsImportType,
                                                               List<String> keyFieldList,
                                                                Map<String, PermCtrlType> bigPermCtrlTypeMap,
                                                                Map<Integer, List<String>> paramFailedErrorMap) {
        List<UserComRoleImportBean> importBeanList = new ArrayList<>(billdatas.size());

        Set<String> roleNumSet = new HashSet<>(8);
        Set<String> userNumSet = new HashSet<>(8);
        Map<String, Set<String>> dimTypeSmallDimNumSetMap = new HashMap<>(8);
        UserComRoleImportBean importBean = null;

        Iterator<ImportBillData> it = billdatas.iterator();
        while(it.hasNext()) {
            ImportBillData bill = it.next();
            // 单据为空或者单据是空白单据时不处理(isempty)
            if (bill.isEmpty()) {
                continue;
            }
            JSONObject data = bill.getData();
            if (null == data) {
                continue;
            }
            importBean = new UserComRoleImportBean();
            int startIndex = bill.getStartIndex();
            importBean.setLineNum(startIndex);
            String roleNumber = "";
            // A reference column is an object whose importprop names the key to read, so
            // {importprop: number, number: R01} yields R01; a missing object, importprop or value
            // leaves the number empty.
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
            String userNumber = "";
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

            // The typed value is the large dimension type; it is mapped through bigPermCtrlTypeMap
            // to the small type's bizobjectid, and an unknown value leaves dimType empty.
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
            // 维度常规维度类别 小类ID
            PermCtrlType permCtrlType = bigPermCtrlTypeMap.get(dimTypeBig);
            if (null != permCtrlType) {
                dimType = permCtrlType.getBizobjectid();
            }
            importBean.setDimType(dimType);
            importBean.setDimTypeBig(dimTypeBig);

            String dimNum = "";
            JSONObject itemclass = data.getJSONObject("itemclass");
            if (null != itemclass) {
                String importprop = itemclass.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    dimNum = itemclass.getString(importprop);
                }
            }
            importBean.setDimNum(dimNum);

            // Rows with an empty dimType are grouped under the empty key, which the lookup loop
            // below skips, so their dimensions are never fetched.
            dimTypeSmallDimNumSetMap.computeIfAbsent(dimType, k -> new HashSet<>(8)).add(dimNum);
            Date startTime = null;
            String startTimeStr = StringUtils.isEmpty(data.getString("starttime"))
                    ? "" : data.getString("starttime");
            // Only the first 19 characters are parsed, so a value with trailing fractional seconds
            // is cut to yyyy-MM-dd HH:mm:ss. A shorter string makes substring throw, which is
            // caught and reported as a date-format error like any parse failure.
            try {
                startTime = StringUtils.isEmpty(startTimeStr)
                        ? null : DateUtil.toDate(startTimeStr.substring(0,19), "yyyy-MM-dd HH:mm:ss");
            }catch(Exception e) {
                // 在此记录异常时间的异常
                paramFailedErrorMap.computeIfAbsent(startIndex, k -> new ArrayList<>(10)).add(
                        ResManager.loadKDString("生效日期格式错误。",
                                "UserRoleImportPlugin_0",
                                "bos-permission-formplugin",
                                new Object[0]));
            }
            // A failed parse leaves the time null, but the row still fails in save because its
            // error was recorded in paramFailedErrorMap.
            importBean.setStartTime(startTime);
            Date endTime = null;
            String endTimeStr = StringUtils.isEmpty(data.getString("endtime"))
                    ? "" : data.getString("endtime");
            try {
                endTime = StringUtils.isEmpty(endTimeStr)
                        ? null : DateUtil.toDate(endTimeStr.substring(0,19),"yyyy-MM-dd HH:mm:ss");
            }catch(Exception e) {
                // 在此记录异常时间的异常
                paramFailedErrorMap.computeIfAbsent(startIndex, k -> new ArrayList<>(10)).add(
                        ResManager.loadKDString("失效日期格式错误。",
                                "UserRoleImportPlugin_1",
                                "bos-permission-formplugin",
                                new Object[0]));
            }
            importBean.setEndTime(endTime);

            // A missing includesuborg becomes false through getBooleanValue.
            Boolean includesuborg = data.getBooleanValue("includesuborg");
            importBean.setIncludeSub(includesuborg);

            importBeanList.add(importBean);
        }
        Map<String, Object> importCheckParamMap = new HashMap<>(8);

        // roleNumberComRoleMap
        Map<String, Set<ComRole>> roleNumberComRoleMap = new HashMap<>(1);
        Map<String, Boolean> roleNumCanModifyRoleMap = new HashMap<>(1);
        // The current user is the administrator for whom the role, dimension and user permission
        // checks below are evaluated.
        long currUserId = RequestContext.get().getCurrUserId();
        // Role lookups run only when some role number was read; otherwise the empty maps above are
        // passed to the service.
        if (CollectionUtils.isNotEmpty(roleNumSet)) {
            // 角色：{number}
            roleNumberComRoleMap = PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(roleNumSet, "number");
            // 批量校验是否有权限修改角色
            roleNumCanModifyRoleMap = AdminGroupService.canModifyRole(currUserId, roleNumSet);
        }
        importCheckParamMap.put("roleNumberComRoleMap", roleNumberComRoleMap);
        importCheckParamMap.put("roleNumCanModifyRoleMap", roleNumCanModifyRoleMap);

        // userNumMap
        Map<String, Set<User>> userNumMap = new HashMap<>(1);
        Map<String, Boolean> userNumExistMap = new HashMap<>(1);
        if (CollectionUtils.isNotEmpty(userNumSet)) {
            userNumMap = UserHelper.getUserMap(userNumSet, "number");
            // 校验用户编码是否存在
            userNumExistMap = PermVerifyUtil.getExistMapByNum("bos_user", userNumSet);

        }
        importCheckParamMap.put("userNumMap", userNumMap);
        importCheckParamMap.put("userNumExistMap", userNumExistMap);
        Map<String, Map<String, Set<Dim>>> dimTypeDimNumDimMap = new HashMap<>(1);
        // 管理员的维度类别权限
        Map<String, GetHasPermPermCtrlObjResp> dimTypeAdminHasPermPermCtrlObjMap = new HashMap<>(1);
        // dimTypeDimNumExistMap
        Map<String, Map<String, Boolean>> dimTypeDimNumExistMap = new HashMap<>(1);
        // 管理员可操作用户
        Map<String, GetHasPermUserResp> dimTypeAdminHasPermUserMap = new HashMap<>(1);
        Set<Long> dimIdSet = null;
        // With no grouped dimensions, the four per-type maps stay empty and dimIdSet stays null
        // for the assignment query below.
        if (null == dimTypeSmallDimNumSetMap || dimTypeSmallDimNumSetMap.isEmpty()) {

        } else {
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
                //<维度编码, 维度集合>
                Map<String, Set<Dim>> dimNumDimSetMap = IsoDimHelper.getDimSetMap(dimNumSet, "number", dimTypeSmall);
                // Dimensions are looked up by number within the small type, and the ids found feed
                // both the admin permission check and the existing-assignment query.
                dimTypeDimNumDimMap.put(dimTypeSmall, dimNumDimSetMap);
                Set<Long> oneDimIdSet = dimNumDimSetMap.values().stream()
                        .flatMap(x -> x.stream())
                        .map(Dim::getDimId)
                        .collect(Collectors.toSet());

                dimIdSet.addAll(oneDimIdSet);
                GetHasPermPermCtrlObjResp adminHasPermPermCtrlObj = PermCtrlTypeService.getAdminHasPermPermCtrlObj(
                        new GetHasPermPermCtrlObjReq(dimTypeSmall, currUserId, oneDimIdSet, dimNumSet));
                // 代表管理员有权限维护的维度类别
                dimTypeAdminHasPermPermCtrlObjMap.put(dimTypeSmall, adminHasPermPermCtrlObj);

                // 获取维度是否存在
                Map<String, Boolean> dimNumExistMap = PermVerifyUtil.getExistMapByNum(dimTypeSmall, dimNumSet);
                dimTypeDimNumExistMap.put(dimTypeSmall, dimNumExistMap);

                // The admin's operable users are fetched for each dimension type using the whole
                // batch's user numbers, not only the users of that type's rows.
                GetHasPermUserResp adminHasPermUser = PermCtrlTypeService.getAdminHasPermUser(
                        new GetHasPermUserReq(dimTypeSmall, currUserId, null, userNumSet));

                dimTypeAdminHasPermUserMap.put(dimTypeSmall, adminHasPermUser);
            }
        }
        importCheckParamMap.put("dimTypeDimNumDimMap", dimTypeDimNumDimMap);
        importCheckParamMap.put("dimTypeAdminHasPermPermCtrlObjMap", dimTypeAdminHasPermPermCtrlObjMap);
        importCheckParamMap.put("dimTypeDimNumExistMap", dimTypeDimNumExistMap);
        importCheckParamMap.put("dimTypeAdminHasPermUserMap", dimTypeAdminHasPermUserMap);
        // The ids of every matched role and user narrow the query of existing assignments,
        // together with the dimension types and dimension ids found above.
        Set<String> roleIdSet = roleNumberComRoleMap.values().stream()
                .flatMap(x -> x.stream())
                .map(ComRole::getId)
                .collect(Collectors.toSet());
        Set<Long> userIdSet = userNumMap.values().stream()
                .flatMap(x -> x.stream())
                .map(User::getFid)
                .collect(Collectors.toSet());
        // 查询原有的用户角色分配数据
        Map<String, UserRoleDim> userRoleDimMap = UserRoleService.getUserRoleDimMap(
                new GetUserRoleDimReq(1, null, userIdSet, null, roleIdSet, null, dimTypeDimNumDimMap.keySet(), dimIdSet, null)
        );
        importCheckParamMap.put("userRoleDimMap", userRoleDimMap);

        // The request bundles the beans with all prefetched maps; save then adds yesNoMap,
        // bigPermCtrlTypeMap and enableValidateTime to the same parameter map.
        PermBeforeSaveCheckReq req = new PermBeforeSaveCheckReq();
        req.setEnumsImportType(enumsImportType);
        req.setKeyFieldList(keyFieldList);
        req.setNeedCheckBeanList(importBeanList);
        req.setCheckNeedParamMap(importCheckParamMap);
        return req;
    }

}
