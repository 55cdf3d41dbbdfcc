/*
 * Imports common roles from Excel, with each role's admin-group assignment entries and
 * function-permission entries. beforeSave fills the import context options with lookup data, once
 * per context, and checks the admin-group name and the "modifiable" text. It records row errors
 * under the "beforeSaveFailedErrorMap" option. save reads those options back and packs every bill
 * into a ComRoleImportBean. It bulk-loads the related roles, groups and existence flags, then has
 * ComRoleService check everything. Bills with any row error are dropped; the rest get resolved ids
 * written into their JSON before the base class saves them.
 */
package kd.bos.permission.formplugin.plugin.impexp.imp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.ComRoleGroupHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.enums.EnumsEnable;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.EnumsUseScope;
import kd.bos.permission.enums.EnumsYesNo;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.ComRoleGroup;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.imp.ComRoleImportBean;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.ComRoleService;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 角色和功能授权的excel导入
 */
public class RoleAndFuncImportPlugin extends BatchImportPlugin {

    /**
     * 日志
     */
    private static final Log log = LogFactory.getLog(RoleAndFuncImportPlugin.class);

    /**
     * Offers only the entity's number property as a field to match on when overwriting, labelled
     * with its localized display name. If the number property is empty, or no property has that
     * name, the list is empty.
     */
    public List<ComboItem> getOverrideFieldsConfig() {
        List<ComboItem> items = new ArrayList<>();
        String billFormId = getBillFormId();
        // 获取对象名的功能实体
        MainEntityType met = EntityMetadataCache.getDataEntityType(billFormId);
        // The form's entity type must be a basedata type for this cast to succeed.
        BasedataEntityType bdet = (BasedataEntityType) met;
        // 获取基础资料实体编码属性名称，比如number
        String numberProperty = bdet.getNumberProperty();
        if (StringUtils.isNotEmpty(numberProperty)) {
            // 通过属性名去取国际化displayname
            for (IDataEntityProperty p : met.getProperties()) {
                // Properties are matched by internal name, so the combo item pairs the localized
                // display name with the property name that the import stores.
                if (Objects.equals(numberProperty, p.getName())) {
                    items.add(new ComboItem(p.getDisplayName(), p.getName()));
                }
            }
        }
        return items;
    }

    /**
     * 操作前验证,如果数据包不合法可以出信息
     *
     * @param billdatas list, 导入数据列表, 每项是一行的数据
     * @param logger    导入日志
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        // With no rows there is nothing to check, so the shared lookup data is not loaded either.
        if (null == billdatas || billdatas.isEmpty()) {
            super.beforeSave(billdatas, logger);
            return;
        }
        // 公共参数
        this.commonParam2Ctx();
        // Keyed by sheet row. A bill-level error uses the bill's start row, and an entry error
        // uses start row plus the entry's index, so save can find every row inside a bill's start
        // to end range.
        Map<Integer, List<String>> beforeSaveFailedErrorMap = new HashMap<>(8);
        // 是否可修改
        Map<String, String> rolemodifiableMap = (Map<String, String>) ctx.getOption().get("rolemodifiableMap");
        for (Iterator<ImportBillData> it = billdatas.iterator(); it.hasNext(); ) {
            ImportBillData bill = it.next();
            // 是否空行
            if (bill.isEmpty()) {
                // Blank rows and rows without data are skipped here, and skipped the same way
                // again in save and wrapPermBeforeSaveCheckReq.
                continue;
            }
            JSONObject data = bill.getData();
            if (data == null) {
                continue;
            }
            //region 所属管理员组检验
            Object createadmingrpObj = data.get("createadmingrp");
            if (null != createadmingrpObj) {
                JSONObject createadmingrp = (JSONObject) createadmingrpObj;
                // An admin-group object that lacks a "name" key is reported as an error. A row
                // with no createadmingrp object at all passes this check.
                if (!createadmingrp.containsKey("name")) {
                    // 所属管理员组名称未设置或为空。
                    beforeSaveFailedErrorMap.computeIfAbsent(bill.getStartIndex(), k -> new ArrayList<>(10)).add(String.format(ResManager.loadKDString("所属管理员组名称未设置或为空。", "RoleAndFuncImportPlugin_3", "bos-permission-formplugin", new Object[0])));
                }
            }
            //endregion
            // 是否可修改
            if (data.containsKey("entry_assign_admingrp")) {
                JSONArray entry_assign_admingrpArr = data.getJSONArray("entry_assign_admingrp");
                if (null != entry_assign_admingrpArr && entry_assign_admingrpArr.size() > 0) {
                    // The index i is also the row offset used as the error key. For example, entry
                    // 2 of a bill starting at row 10 is reported on row 12.
                    for (int i = 0; i < entry_assign_admingrpArr.size(); i++) {
                        Object entry_assign_admingrpObj = entry_assign_admingrpArr.get(i);
                        if (null != entry_assign_admingrpObj) {
                            JSONObject entry_assign_admingrp = (JSONObject) entry_assign_admingrpObj;
                            if (entry_assign_admingrp.containsKey("rolemodifiable")) {
                                String rolemodifiable = entry_assign_admingrp.getString("rolemodifiable");
                                // The cell text must equal one of the map's values, the texts of
                                // EnumsYesNo, and not its keys. Any other text, including a null
                                // cell value whose key is present, becomes an error.
                                if (!rolemodifiableMap.values().contains(rolemodifiable)) {
                                    beforeSaveFailedErrorMap.computeIfAbsent(bill.getStartIndex() + i, k -> new ArrayList<>(10)).add(String.format(ResManager.loadKDString("允许修改通用角色“%1$s”不存在。", "RoleAndFuncImportPlugin_2", "bos-permission-formplugin", new Object[0]), rolemodifiable));
                                }
                            }
                        }
                    }
                }
            }
        }
        // Replaced on every call, so save always sees the errors from the latest beforeSave. It
        // merges them into its own error map.
        ctx.addOption("beforeSaveFailedErrorMap", beforeSaveFailedErrorMap);
        super.beforeSave(billdatas, logger);
    }

    /**
     * 保存时处理,导入数据检验、保存在这里处理
     *
     * @param rowdatas 导入数据列表, 每项是一行的数据
     * @param logger   导入日志
     */
    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // 获取导入式样（新增/覆写）
        Object currentImportType = ctx.getOption().get("importtype");
        // The import type comes from the "importtype" context option. An unknown or missing value
        // aborts the whole batch with an exception instead of failing row by row.
        EnumsImportType enumsImportType = EnumsImportType.getImportTypeEnum(currentImportType);
        if (null == enumsImportType) {
            throw new KDBizException(ResManager.loadKDString("非法的导入类型。", "RoleAndFuncImportPlugin_0", "bos-permission-formplugin", new Object[0]));
        }
        // 覆盖时关联字段
        List<String> keyFieldList = new ArrayList<>(0);
        Object keyFields = ctx.getOption().get("KeyFields");
        if (!Objects.isNull(keyFields)) {
            // For example, "number,,name" becomes [number, name]; empty pieces from stray commas
            // are dropped. wrapPermBeforeSaveCheckReq only checks whether "number" is present.
            keyFieldList = Arrays.stream(((String) keyFields).split(",")).filter(x -> StringUtils.isNotEmpty(x)).collect(Collectors.toList());
        }
        Map<Integer, List<String>> paramFailedErrorMap = new HashMap<>(8);
        Object beforeSaveFailedErrorMapObj = ctx.getOption().get("beforeSaveFailedErrorMap");
        // Starts empty when beforeSave stored no map, for example when it returned early on an
        // empty list.
        Map<Integer, List<String>> beforeSaveFailedErrorMap = null == beforeSaveFailedErrorMapObj ? new HashMap<>(0) : (Map<Integer, List<String>>) beforeSaveFailedErrorMapObj;
        for (Map.Entry<Integer, List<String>> failedError : beforeSaveFailedErrorMap.entrySet()) {
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            // Errors from several sources can hit the same row, so lists are appended rather than
            // replaced.
            paramFailedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10)).addAll(value);
        }
        Map<String, String> rolemodifiableMap = (Map<String, String>) ctx.getOption().get("rolemodifiableMap");
        // 导入前检验
        PermBeforeSaveCheckReq req = this.wrapPermBeforeSaveCheckReq(rowdatas, enumsImportType, keyFieldList, paramFailedErrorMap, rolemodifiableMap);
        // 补充校验公共参数map
        this.fullReqCheckNeedParamMap(req);
        // The service returns beans that passed, keyed by the bill's start row, and error lists
        // keyed by row.
        PermCheckResp resp = this.getComRoleService().beforeSaveCheck(req);
        Map<Integer, ComRoleImportBean> passedMap = resp.getPassedMap();
        Map<Integer, List<String>> failedErrorMap = resp.getFailedErrorMap();
        // The service may return no error map; an empty one lets the local errors still be merged
        // and logged.
        if (null == failedErrorMap) {
            // 无校验失败信息
            failedErrorMap = new HashMap<>(1);
        }
        // 前置检验
        for (Map.Entry<Integer, List<String>> failedError : paramFailedErrorMap.entrySet()) {
            // Local errors are merged into the service's map, so each row's messages are logged
            // together below. Null rows and empty lists are ignored.
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            if (null != row && null != value && !value.isEmpty()) {
                failedErrorMap.computeIfAbsent(row, k -> new ArrayList<>(10)).addAll(value);
            }
        }
        // 按行记录错误信息
        for (Map.Entry<Integer, List<String>> failedError : failedErrorMap.entrySet()) {
            // Every message is logged once here, before any bill is dropped. The drop step below
            // only counts failures and writes no text.
            Integer row = failedError.getKey();
            List<String> value = failedError.getValue();
            if (null != row && null != value && !value.isEmpty()) {
                value.stream().forEach(x -> {
                    logger.log(row, x);
                });
            }
        }
        // 循环处理数据行
        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext(); ) {
            ImportBillData bill = it.next();
            // Blank rows are not removed from the list here; they go on to the base save
            // unchanged.
            if (bill.isEmpty()) {
                continue;
            }
            JSONObject data = bill.getData();
            if (null == data) {
                continue;
            }
            try {
                // 根据行号定位
                int row = bill.getStartIndex();
                // A bill is dropped when any row from its start to its end row has an error. The
                // messages were already logged above.
                if (failedErrorMap.keySet().stream().anyMatch(k -> null != k && k >= row && k <= bill.getEndIndex())) {
                    // 行导入失败信息，记录导入结果，并从行数据中移除
                    it.remove();
                    // For example, a bill on rows 5 to 7 with an error on row 6 is removed. It
                    // counts as one failure covering 3 rows, because signTotalRow gets 7 - 5 + 1.
                    logger.fail();
                    logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
                    continue;
                }
                // 替换部分字段值
                replaceFieldValue(passedMap, data, row);
            } catch (Throwable throwable) {
                // Any throwable, including a failed cast of the row's JSON, fails only this bill;
                // the other bills still get processed.
                log.warn("RoleAndFuncImportPlugin.save error.", throwable);
                // The system parameter decides whether the import log shows the full stack trace
                // or only a generic message asking to check the server log.
                if (SystemParamServiceHelper.isShowStackTrace()) {
                    // Filed under the start row of the bill that failed.
                    logger.log(bill.getStartIndex(), throwable);
                } else {
                    logger.log(bill.getStartIndex(), ResManager.loadKDString("数据包校验出现异常,请查看日志分析。", "RoleAndFuncImportPlugin_1", "bos-permission-formplugin", new Object[0]));
                }
                // The bill is removed and counted as failed in the same way as a bill that failed
                // validation.
                it.remove();
                logger.fail();
                logger.signTotalRow(bill.getEndIndex() - bill.getStartIndex() + 1);
            }
        }

        // 使用父类方法进行操作执行, 操作过程中记录日志
        return super.save(rowdatas, logger);
    }

    /**
     * 获取通用角色服务类
     *
     * @return {@link ComRoleService}
     */
    private static ComRoleService getComRoleService() {
        // Looked up by service name on each call and cast to ComRoleService.
        ComRoleService comRoleService = (ComRoleService) PermServiceFactory.getService("ComRoleService");
        return comRoleService;
    }

    /**
     * 补全导入校验公共参数
     *
     * @param req {@link PermBeforeSaveCheckReq} 校验入参
     */
    private void fullReqCheckNeedParamMap(PermBeforeSaveCheckReq req) {
        // 简单平铺权限点
        req.getCheckNeedParamMap().put("plainPermItemSet", (Set<PermItem>) ctx.getOption().get("plainPermItemSet"));
        // 应用编码-业务实体编码集合map
        req.getCheckNeedParamMap().put("appNumEntNumSetMap", (Map<String, Set<String>>) ctx.getOption().get("appNumEntNumSetMap"));
        // 业务实体编码-权限点编码集合map
        req.getCheckNeedParamMap().put("entNumPermItemNumSetMap", (Map<String, Set<String>>) ctx.getOption().get("entNumPermItemNumSetMap"));
        // 当前用户被授权的维度，对应的可分配范围:应用和业务对象类型
        req.getCheckNeedParamMap().put("adminChargeAppSet", (Set<String>) ctx.getOption().get("adminChargeAppSet"));
        // 应用对象信息map
        req.getCheckNeedParamMap().put("allAppInfo", (Map<String, AppInfo>) ctx.getOption().get("allAppInfo"));
        // 系统用户类型
        req.getCheckNeedParamMap().put("bosUserTypeMap", (Map<Long, String>) ctx.getOption().get("bosUserTypeMap"));
        // 导入使用范围
        req.getCheckNeedParamMap().put("useScopeMap", (Map<String, String>) ctx.getOption().get("useScopeMap"));
        // 可用状态
        req.getCheckNeedParamMap().put("enableMap", (Map<String, String>) ctx.getOption().get("enableMap"));
        // 是否可修改
        req.getCheckNeedParamMap().put("rolemodifiableMap", (Map<String, String>) ctx.getOption().get("rolemodifiableMap"));
        // 管理员组
        req.getCheckNeedParamMap().put("admGrpMapOfUser", (Map<String, Set<AdmGroup>>) ctx.getOption().get("admGrpMapOfUser"));
        // 系统所有启用、未锁定管理员组map
        req.getCheckNeedParamMap().put("admGrpF7Map", (Map<String, Set<AdmGroup>>) ctx.getOption().get("admGrpF7Map"));
        // 所有权限点编码id的map
        req.getCheckNeedParamMap().put("allPermItemNumberIdMap", (Map<String, String>) ctx.getOption().get("allPermItemNumberIdMap"));
    }

    /**
     * 封装公共校验参数方法
     */
    private void commonParam2Ctx() {
        // 平铺的有业务实体的权限点列表
        Object plainPermItemSetObj = ctx.getOption().get("plainPermItemSet");
        // The flattened permission items and the two maps built from them are created together,
        // only when the item set is missing. All three therefore come from the same query.
        if (null == plainPermItemSetObj) {
            GetPlainPermItemListReq req = new GetPlainPermItemListReq();
            // Only items for the organization dimension are requested. Only the app, entity and
            // permission-item numbers are filled in, which is all the maps below read.
            req.setDimType("DIM_ORG");
            req.setReturnByField(true);
            req.setReturnFieldSet(Sets.newHashSet("appNumber", "entityNumber", "permItemNumber"));
            List<PermItem> plainPermItemList = PermItemHelper.getPlainPermItemList(req);
            // Turning the list into a set drops items that compare equal before the maps are
            // built.
            Set<PermItem> plainPermItemSet = new HashSet<>(plainPermItemList);
            ctx.addOption("plainPermItemSet", plainPermItemSet);
            // 应用编码-业务实体编码集合map
            Map<String, Set<String>> appNumEntNumSetMap = new HashMap<>(8);
            // 业务实体编码-权限点编码集合map
            Map<String, Set<String>> entNumPermItemNumSetMap = new HashMap<>(8);
            // For example, items (A,E1,p1), (A,E1,p2) and (A,E2,p1) give {A:[E1,E2]} and
            // {E1:[p1,p2], E2:[p1]}.
            for (PermItem permItem : plainPermItemSet) {
                appNumEntNumSetMap.computeIfAbsent(permItem.getAppNumber(), k -> new HashSet<>(8)).add(permItem.getEntityNumber());
                entNumPermItemNumSetMap.computeIfAbsent(permItem.getEntityNumber(), k -> new HashSet<>(8)).add(permItem.getPermItemNumber());
            }
            ctx.addOption("appNumEntNumSetMap", appNumEntNumSetMap);
            ctx.addOption("entNumPermItemNumSetMap", entNumPermItemNumSetMap);
        }
        // The current user's id scopes both the apps the admin may assign and the admin groups the
        // user may work with.
        long currUserId = RequestContext.get().getCurrUserId();
        // 当前用户被授权的维度，对应的可分配范围:应用和业务对象类型
        Object adminChargeAppSetObj = ctx.getOption().get("adminChargeAppSet");
        // Each option below follows the same rule: it is loaded only when absent from the context
        // options, so later batches in the same import reuse it.
        if (null == adminChargeAppSetObj) {
            Set<String> adminChargeAppSet = new HashSet<>(AdminPermCache.getAdminChargeApps(currUserId, null));
            ctx.addOption("adminChargeAppSet", adminChargeAppSet);
        }
        // 应用对象信息map
        Object allAppInfoObj = ctx.getOption().get("allAppInfo");
        if (null == allAppInfoObj) {
            Map<String, AppInfo> allAppInfo = AppMetadataCache.getAllAppInfo();
            ctx.addOption("allAppInfo", allAppInfo);
        }
        // 系统用户类型
        Object bosUserTypeMapObj = ctx.getOption().get("bosUserTypeMap");
        if (null == bosUserTypeMapObj) {
            Map<Long, String> bosUserTypeMap = PermCommonUtil.getBosUserTypeMap();
            ctx.addOption("bosUserTypeMap", bosUserTypeMap);
        }
        // 导入使用范围
        Object useScopeMapObj = ctx.getOption().get("useScopeMap");
        if (null == useScopeMapObj) {
            Map<String, String> useScopeMap = EnumsUseScope.getMap();
            ctx.addOption("useScopeMap", useScopeMap);
        }
        // 可用状态
        Object enableMapObj = ctx.getOption().get("enableMap");
        if (null == enableMapObj) {
            Map<String, String> enableMap = EnumsEnable.getMap();
            ctx.addOption("enableMap", enableMap);
        }
        // 是否可修改
        Object rolemodifiableMapObj = ctx.getOption().get("rolemodifiableMap");
        if (null == rolemodifiableMapObj) {
            // These yes/no texts are what beforeSave and wrapPermBeforeSaveCheckReq compare the
            // "modifiable" cell against. Key "1" means modifiable.
            Map<String, String> rolemodifiableMap = EnumsYesNo.getMap();
            ctx.addOption("rolemodifiableMap", rolemodifiableMap);
        }
        // 获取可操作管理员组信息
        Object admGrpMapOfUserObj = ctx.getOption().get("admGrpMapOfUser");
        if (null == admGrpMapOfUserObj) {
            // Admin groups the current user may operate on, looked up by name.
            Map<String, Set<AdmGroup>> admGrpMapOfUser = AdminGroupHelper.getAdmGrpMap(currUserId, "name");
            ctx.addOption("admGrpMapOfUser", admGrpMapOfUser);
        }
        // 系统所有启用、未锁定管理员组map
        Object admGrpF7MapObj = ctx.getOption().get("admGrpF7Map");
        if (null == admGrpF7MapObj) {
            // All admin groups for the selection list, keyed by number.
            Map<String, Set<AdmGroup>> admGrpF7Map = AdminGroupHelper.getAdmGrpF7Map("number", null);
            ctx.addOption("admGrpF7Map", admGrpF7Map);
        }
        // 所有权限点编码id的map
        Object allPermItemNumberIdMapObj = ctx.getOption().get("allPermItemNumberIdMap");
        if (null == allPermItemNumberIdMapObj) {
            Map<String, String> allPermItemNumberIdMap = PermItemHelper.getAllPermItemNumberIdMap();
            ctx.addOption("allPermItemNumberIdMap", allPermItemNumberIdMap);
        }
    }

    /**
     * 替换数据包json字段值信息
     *
     * @param passedMap 通过校验的Bean列表
     * @param data      数据包json数据
     * @param row       当前行号
     */
    private static void replaceFieldValue(Map<Integer, ComRoleImportBean> passedMap, JSONObject data, int row) {
        // Beans are keyed by the bill's start row, so row must be the bill's start index. A bill
        // the service did not pass keeps its JSON as it is.
        ComRoleImportBean comRoleImportBean = passedMap.get(row);
        if (null == comRoleImportBean) {
            return;
        }
        if (data.containsKey("bizdomain")) {
            // Writes the resolved id into the same JSON object that the base save reads. The value
            // read from the cell stays beside it.
            Map<String, String> bizdomain = (Map<String, String>) data.get("bizdomain");
            bizdomain.put("id", comRoleImportBean.getBizDomainId());
        }
        if (data.containsKey("roletype")) {
            // The role type text from the cell is replaced by the user type value that the service
            // resolved.
            data.put("roletype", comRoleImportBean.getUserType());
        }
        if (data.containsKey("createadmingrp")) {
            Map<String, String> createadmingrp = (Map<String, String>) data.get("createadmingrp");
            createadmingrp.put("id", comRoleImportBean.getCreateAdminGrp());
        }
        if (data.containsKey("group")) {
            Map<String, String> group = (Map<String, String>) data.get("group");
            group.put("id", comRoleImportBean.getGroupId());
        }
        String usescope = data.getString("usescope");
        OperationTypeEnum operationTypeEnum = comRoleImportBean.getOperationTypeEnum();
        // On ADD, blanking the entry ids means the stored assignment and permission entries are
        // not linked to existing entry rows.
        if (OperationTypeEnum.ADD == operationTypeEnum) {
            // 新增
            if (StringUtils.isNotEmpty(usescope) && EnumsUseScope.ASSIGN.getType().equals(usescope)) {
                JSONArray entry_assign_admingrpArr = data.getJSONArray("entry_assign_admingrp");
                if (null != entry_assign_admingrpArr && entry_assign_admingrpArr.size() > 0) {
                    for (Object entry_assign_admingrpObj : entry_assign_admingrpArr) {
                        if (null == entry_assign_admingrpObj) {
                            continue;
                        }
                        JSONObject entry_assign_admingrp = (JSONObject) entry_assign_admingrpObj;
                        entry_assign_admingrp.put("admgrp_entryid", "");
                    }
                }
            }
            // 功能权限
            JSONArray import_entry_funcpermArr = data.getJSONArray("import_entry_funcperm");
            if (null != import_entry_funcpermArr && import_entry_funcpermArr.size() > 0) {
                for (Object import_entry_funcpermObj : import_entry_funcpermArr) {
                    if (null == import_entry_funcpermObj) {
                        continue;
                    }
                    JSONObject import_entry_funcperm = (JSONObject) import_entry_funcpermObj;
                    // Function-permission entry ids are blanked for every added role, whatever the
                    // use scope.
                    import_entry_funcperm.put("funcperm_entryid", "");
                }
            }
        }
        // Only a non-empty scope other than ASSIGN clears the assignment entries. An empty scope
        // leaves them untouched.
        if (StringUtils.isNotEmpty(usescope) && !EnumsUseScope.ASSIGN.getType().equals(usescope)) {
            // 除分配之外的都不需要授权分录
            JSONArray entry_assign_admingrpArr = data.getJSONArray("entry_assign_admingrp");
            if (null != entry_assign_admingrpArr) {
                entry_assign_admingrpArr.clear();
            }
        }
    }

    /**
     * 封装通用角色导入前校验信息
     *
     * @param billdatas           数据行列表
     * @param enumsImportType     导入式样
     * @param keyFieldList        关键字字段列表
     * @param paramFailedErrorMap 数据校验失败信息
     * @param rolemodifiableMap   是否可修改枚举map
     * @return {@link PermBeforeSaveCheckReq }
     */
    private PermBeforeSaveCheckReq wrapPermBeforeSaveCheckReq(List<ImportBillData> billdatas, EnumsImportType enumsImportType, List<String> keyFieldList, Map<Integer, List<String>> paramFailedErrorMap, Map<String, String> rolemodifiableMap) {
        // 需要校验的数据
        Map<String, ComRoleImportBean> comRoleImportBeanMap = new LinkedHashMap<>(8);
        // 需要校验的补充参数
        Map<String, Object> importCheckParamMap = new HashMap<>(8);
        // 所有通用角色编码字段集合
        Set<String> roleNumSet = new HashSet<>(8);
        // 所有通用角色名称字段集合
        Set<String> roleNameSet = new HashSet<>(8);
        // 所有所属管理员组名称集合
        Set<String> createAdminGrpNameSet = new HashSet<>(8);
        // 所有角色分组编码字段集合
        Set<String> roleGroupNumSet = new HashSet<>(8);
        // 所有业务对象组集合
        Set<String> dimTypeBigSet = new HashSet<>(8);
        // 所有管理员组编码集合
        Set<String> adminGrpNumSet = new HashSet<>(8);
        // 通用角色授权权限分录中所关联的所有应用编码
        Set<String> appNumSet = new HashSet<>(8);
        // 通用角色授权权限分录中所关联的所有业务实体编码
        Set<String> entNumSet = new HashSet<>(8);
        // 通用角色授权权限分录中所关联的所有权限点编码
        Set<String> permItemNumSet = new HashSet<>(8);
        // 业务项对象
        ComRoleImportBean comRoleImportBean = null;
        // 授权分录
        List<ComRoleAdminGrp> comRoleAdminGrpList = null;
        // Reused only as a holder. A new entry object is created for each JSON entry, so no entry
        // object is shared between bills.
        ComRoleAdminGrp comRoleAdminGrp = null;
        // 功能授权分录
        List<ComRoleFuncPerm> funcPermList = null;
        ComRoleFuncPerm comRoleFuncPerm = null;
        for (Iterator<ImportBillData> it = billdatas.iterator(); it.hasNext(); ) {
            ImportBillData bill = it.next();
            // 是否空行
            if (bill.isEmpty()) {
                continue;
            }
            JSONObject data = bill.getData();
            if (data == null) {
                continue;
            }
            // Missing id and number become "" so that the key string and the bean never hold null
            // for them.
            String id = StringUtils.isEmpty(data.getString("id")) ? "" : data.getString("id");
            String number = StringUtils.isEmpty(data.getString("number")) ? "" : data.getString("number");
            String name = "";
            // 名称特殊处理
            Object nameObj = data.get("name");
            // The name cell is a language-to-text map. Only the entry for the current request
            // language is used; without it the name stays "".
            if (null != nameObj && nameObj instanceof Map) {
                Map<String, String> nameMap = (Map<String, String>) nameObj;
                if (null != nameMap && !nameMap.isEmpty()) {
                    String curLangName = nameMap.get(RequestContext.get().getLang().name());
                    if (StringUtils.isNotEmpty(curLangName)) {
                        name = curLangName;
                    }
                }
            }
            String busiUniqueStr = "";
            // In NEW mode, for example, number "R01", name "Sales" and start row 3 give the key
            // "R01Sales|3". In override modes without "number" among the key fields, the key is
            // just "|3".
            if (EnumsImportType.NEW == enumsImportType) {
                busiUniqueStr = number + name;
            } else if (EnumsImportType.OVERRIDE == enumsImportType || EnumsImportType.OVERRIDENEW == enumsImportType) {
                if (keyFieldList.contains("number")) {
                    busiUniqueStr += number;
                }
            }
            int startIndex = bill.getStartIndex();
            int endIndex = bill.getEndIndex();
            if (endIndex >= startIndex) {
                // The start row is added to every key, so keys differ between bills. Each bill
                // therefore gets its own bean, even when rows share a number and name.
                busiUniqueStr += ("|" + startIndex);
                comRoleImportBean = comRoleImportBeanMap.get(busiUniqueStr);
                if (null == comRoleImportBean) {
                    comRoleImportBean = new ComRoleImportBean();
                    // The line number set here is the bill's start row, the same key that save and
                    // replaceFieldValue use to find this bean's result.
                    comRoleImportBean.setLineNum(startIndex);
                }
            }
            comRoleImportBean.setId(id);
            comRoleImportBean.setNumber(number);
            comRoleImportBean.setName(name);
            if (StringUtils.isNotEmpty(number)) {
                roleNumSet.add(number);
            }
            if (StringUtils.isNotEmpty(name)) {
                roleNameSet.add(name);
            }
            // 业务域
            JSONObject bizdomain = data.getJSONObject("bizdomain");
            if (null != bizdomain) {
                // "importprop" names the key that holds the imported value. For example,
                // importprop "number" means the value is under "number".
                String importprop = bizdomain.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    // 导入
                    String appNum = bizdomain.getString(importprop);
                    if (StringUtils.isNotEmpty(appNum)) {
                        comRoleImportBean.setBizDomainNumber(appNum);
                    }
                }
            }
            // 用户类型
            String roletype = data.getString("roletype");
            // Only the user type's display text is kept here; the service resolves it and
            // replaceFieldValue writes the result back.
            comRoleImportBean.setUserTypeName(roletype);
            // 所属管理员组
            Object createadmingrpObj = data.get("createadmingrp");
            if (null != createadmingrpObj) {
                String createadmingrpName = "";
                JSONObject createadmingrp = (JSONObject) createadmingrpObj;
                // A "name" key takes precedence. Otherwise the value is read only when importprop
                // is exactly "name".
                if (createadmingrp.containsKey("name")) {
                    createadmingrpName = createadmingrp.getString("name");
                } else {
                    String importprop = createadmingrp.getString("importprop");
                    if (StringUtils.isNotEmpty(importprop) && Objects.equals("name", importprop)) {
                        createadmingrpName = createadmingrp.getString(importprop);
                    }
                }
                if (StringUtils.isNotEmpty(createadmingrpName)) {
                    // Several group names can be given separated by commas. The bean keeps the
                    // whole string, while each part is added to the lookup set. For example,
                    // "G1,G2" adds G1 and G2.
                    String[] split = createadmingrpName.split(",");
                    if (null != split && split.length > 0) {
                        comRoleImportBean.setCreateAdminGrpName(createadmingrpName);
                        createAdminGrpNameSet.addAll(Arrays.stream(split).collect(Collectors.toSet()));
                    }
                }
            }
            // 使用范围
            String usescope = data.getString("usescope");
            comRoleImportBean.setUseScope(usescope);
            // 备注本地语言环境处理--开始
            Object remarkObj = data.get("remark");
            // Like the name, the remark is taken only in the current request language; without it
            // no remark is set.
            if (null != remarkObj && remarkObj instanceof Map) {
                Map<String, String> remarkMap = (Map<String, String>) remarkObj;
                if (null != remarkMap && !remarkMap.isEmpty()) {
                    String remark = remarkMap.get(RequestContext.get().getLang().name());
                    if (StringUtils.isNotEmpty(remark)) {
                        comRoleImportBean.setRemark(remark);
                    }
                }
            }
            // 备注本地语言环境处理--结束
            // 可用状态
            String enable = data.getString("enable");
            comRoleImportBean.setEnable(enable);
            // 角色组
            Object groupObj = data.get("group");
            if (null != groupObj) {
                JSONObject group = (JSONObject) groupObj;
                String importprop = group.getString("importprop");
                // The role group is recorded only when importprop is present and names a non-empty
                // value.
                if (StringUtils.isNotEmpty(importprop)) {
                    String groupNumber = group.getString(importprop);
                    if (StringUtils.isNotEmpty(groupNumber)) {
                        comRoleImportBean.setGroupNum(groupNumber);
                        roleGroupNumSet.add(groupNumber);
                    }
                }
            }
            // 业务对象组
            JSONObject dimtypeidObj = data.getJSONObject("dimtypeid");
            if (null != dimtypeidObj) {
                JSONObject dimtypeid = dimtypeidObj;
                String importprop = dimtypeid.getString("importprop");
                if (StringUtils.isNotEmpty(importprop)) {
                    String dimtypeBig = dimtypeid.getString(importprop);
                    if (StringUtils.isNotEmpty(dimtypeBig)) {
                        comRoleImportBean.setDimTypeId(dimtypeBig);
                        dimTypeBigSet.add(dimtypeBig);
                    }
                }
            }
            // 授权分录
            JSONArray entry_assign_admingrpArr = data.getJSONArray("entry_assign_admingrp");
            if (null != entry_assign_admingrpArr && entry_assign_admingrpArr.size() > 0) {
                // A new list is made for each bill that has assignment entries. A bill without
                // them never gets a list set on its bean.
                comRoleAdminGrpList = new ArrayList<>(entry_assign_admingrpArr.size());
                for (int i = 0; i < entry_assign_admingrpArr.size(); i++) {
                    Object entry_assign_admingrpObj = entry_assign_admingrpArr.get(i);
                    if (null != entry_assign_admingrpObj) {
                        comRoleAdminGrp = new ComRoleAdminGrp();
                        // Entry rows are numbered from the bill's start row plus the entry's
                        // index, the same keys beforeSave uses for entry errors.
                        comRoleAdminGrp.setLineNum(startIndex + i);
                        comRoleAdminGrp.setRoleNumber(number);
                        JSONObject entry_assign_admingrp = (JSONObject) entry_assign_admingrpObj;
                        String admgrp_entryid = entry_assign_admingrp.getString("admgrp_entryid");
                        comRoleAdminGrp.setEntryId(admgrp_entryid);
                        // 管理员组
                        JSONObject admingrpJSONObject = entry_assign_admingrp.getJSONObject("admingrp");
                        if (null != admingrpJSONObject) {
                            String importprop = admingrpJSONObject.getString("importprop");
                            if (StringUtils.isNotEmpty(importprop)) {
                                String admingrpNum = admingrpJSONObject.getString(importprop);
                                if (StringUtils.isNotEmpty(admingrpNum)) {
                                    comRoleAdminGrp.setAdminGroupNumber(admingrpNum);
                                    adminGrpNumSet.add(admingrpNum);
                                }
                            }
                        }
                        // 是否可修改
                        String rolemodifiable = entry_assign_admingrp.getString("rolemodifiable");
                        // The cell text is matched against the map's values. A matching key of "1"
                        // means modifiable and any other key means not. With no match, modifiable
                        // is left unset.
                        for (Map.Entry<String, String> rolemodifiableMM : rolemodifiableMap.entrySet()) {
                            if (Objects.equals(rolemodifiable, rolemodifiableMM.getValue())) {
                                comRoleAdminGrp.setModifiable(StringUtils.isNotEmpty(rolemodifiableMM.getKey()) && Objects.equals("1", rolemodifiableMM.getKey()) ? Boolean.TRUE : Boolean.FALSE);
                            }
                        }
                        comRoleAdminGrpList.add(comRoleAdminGrp);
                    }
                }
                comRoleImportBean.setComRoleAdminGrpList(comRoleAdminGrpList);
            }
            // 功能权限
            JSONArray import_entry_funcpermArr = data.getJSONArray("import_entry_funcperm");
            if (null != import_entry_funcpermArr && import_entry_funcpermArr.size() > 0) {
                funcPermList = new ArrayList<>(import_entry_funcpermArr.size());
                // Function-permission entries are built the same way as assignment entries: each
                // gets the start row plus its index as its line number, and the role number.
                for (int i = 0; i < import_entry_funcpermArr.size(); i++) {
                    Object import_entry_funcpermObj = import_entry_funcpermArr.get(i);
                    if (null != import_entry_funcpermObj) {
                        comRoleFuncPerm = new ComRoleFuncPerm();
                        comRoleFuncPerm.setLineNum(startIndex + i);
                        comRoleFuncPerm.setRoleNumber(number);
                        JSONObject import_entry_funcperm = (JSONObject) import_entry_funcpermObj;
                        String funcperm_entryid = import_entry_funcperm.getString("funcperm_entryid");
                        comRoleFuncPerm.setEntryId(funcperm_entryid);
                        // 云
                        JSONObject import_cloudJSONObject = import_entry_funcperm.getJSONObject("import_cloud");
                        if (null != import_cloudJSONObject) {
                            String importprop = import_cloudJSONObject.getString("importprop");
                            if (StringUtils.isNotEmpty(importprop)) {
                                // Only the cloud number is recorded on the entry. Unlike app,
                                // entity and permission-item numbers, it is not collected for an
                                // existence check.
                                String cloudNum = import_cloudJSONObject.getString(importprop);
                                if (StringUtils.isNotEmpty(cloudNum)) {
                                    comRoleFuncPerm.setCloudNumber(cloudNum);
                                }
                            }
                        }
                        // 应用
                        JSONObject import_appJSONObject = import_entry_funcperm.getJSONObject("import_app");
                        if (null != import_appJSONObject) {
                            String importprop = import_appJSONObject.getString("importprop");
                            if (StringUtils.isNotEmpty(importprop)) {
                                String appNum = import_appJSONObject.getString(importprop);
                                if (StringUtils.isNotEmpty(appNum)) {
                                    comRoleFuncPerm.setAppNumber(appNum);
                                    appNumSet.add(appNum);
                                }
                            }
                        }
                        // 实体
                        JSONObject import_entJSONObject = import_entry_funcperm.getJSONObject("import_ent");
                        if (null != import_entJSONObject) {
                            String importprop = import_entJSONObject.getString("importprop");
                            if (StringUtils.isNotEmpty(importprop)) {
                                String entNum = import_entJSONObject.getString(importprop);
                                if (StringUtils.isNotEmpty(entNum)) {
                                    comRoleFuncPerm.setEntityNumber(entNum);
                                    entNumSet.add(entNum);
                                }
                            }
                        }
                        // 权限点
                        JSONObject import_permitemJSONObject = import_entry_funcperm.getJSONObject("import_permitem");
                        if (null != import_permitemJSONObject) {
                            String importprop = import_permitemJSONObject.getString("importprop");
                            if (StringUtils.isNotEmpty(importprop)) {
                                String permItemNum = import_permitemJSONObject.getString(importprop);
                                if (StringUtils.isNotEmpty(permItemNum)) {
                                    comRoleFuncPerm.setPermItemNumber(permItemNum);
                                    permItemNumSet.add(permItemNum);
                                }
                            }
                        }
                        funcPermList.add(comRoleFuncPerm);
                    }
                }
                comRoleImportBean.setFuncPermList(funcPermList);
            }
            // Adds the bean under its key; putIfAbsent keeps an entry that is already there. The
            // map is a LinkedHashMap, so beans keep sheet order.
            comRoleImportBeanMap.putIfAbsent(busiUniqueStr, comRoleImportBean);
        }
        // 批量获取所有角色相关补充参数
        // 存在的通用角色map
        Map<String, Set<ComRole>> roleNumberComRoleMap = null;
        // 已有授权分录数据的所有管理员组
        Map<String, Set<ComRoleAdminGrp>> roleNumAdmGrpSetMap = null;
        // 所有需要更新的授权权限点数据
        Map<String, Set<ComRoleFuncPerm>> roleNumPermSetMap = null;
        // 能否修改角色map
        Map<String, Boolean> roleNumCanModifyRoleMap = null;
        // All four role lookups run only when at least one number was read. Otherwise all four
        // stay null and are still put into the parameter map as null.
        if (!CollectionUtils.isEmpty(roleNumSet)) {
            roleNumberComRoleMap = PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(roleNumSet, "number");
            roleNumAdmGrpSetMap = PermRoleHelper.getAdmGrpSetMap(roleNumSet, "number");
            roleNumPermSetMap = PermRoleHelper.getRolePermSetMap(roleNumSet, "number");
            // Whether the current user may modify each existing role, keyed by role number.
            roleNumCanModifyRoleMap = AdminGroupService.canModifyRole(RequestContext.get().getCurrUserId(), roleNumSet);
        }
        importCheckParamMap.put("roleNumberComRoleMap", roleNumberComRoleMap);
        importCheckParamMap.put("roleNumAdmGrpSetMap", roleNumAdmGrpSetMap);
        importCheckParamMap.put("roleNumPermSetMap", roleNumPermSetMap);
        importCheckParamMap.put("roleNumCanModifyRoleMap", roleNumCanModifyRoleMap);
        // 同名的通用角色map
        Map<String, Set<ComRole>> roleNameComRoleMap = null;
        if (!CollectionUtils.isEmpty(roleNameSet)) {
            // Looks up existing roles that share each imported name, so the check can spot name
            // clashes.
            roleNameComRoleMap = PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(roleNameSet, "name");
        }
        importCheckParamMap.put("roleNameComRoleMap", roleNameComRoleMap);
        // 所属管理员组map
        Map<String, Set<AdmGroup>> createAdminGrpMap = null;
        if (!CollectionUtils.isEmpty(createAdminGrpNameSet)) {
            // Groups are looked up by the individual comma-separated names collected above, not by
            // the combined cell text.
            createAdminGrpMap = AdminGroupHelper.getAdminGrpMap(createAdminGrpNameSet, "name");
        }
        importCheckParamMap.put("createAdminGrpMap", createAdminGrpMap);
        // 角色分组map
        Map<String, Set<ComRoleGroup>> roleGroupMap = null;
        if (!CollectionUtils.isEmpty(roleGroupNumSet)) {
            roleGroupMap = ComRoleGroupHelper.getNumberGroupMap(roleGroupNumSet);
        }
        importCheckParamMap.put("roleGroupMap", roleGroupMap);
        // 大类元数据map
        Map<String, PermCtrlType> bigPermCtrlTypeMap = null;
        if (!CollectionUtils.isEmpty(dimTypeBigSet)) {
            // Only the third argument, the set of business-object group ids, is filled in this
            // request.
            PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(null, null, dimTypeBigSet, null, null);
            bigPermCtrlTypeMap = IsoDimHelper.getBigPermCtrlTypeMap(permCtrlTypeReq);
        }
        importCheckParamMap.put("bigPermCtrlTypeMap", bigPermCtrlTypeMap);
        // 管理员组map
        Map<String, Set<AdmGroup>> numAdmGroupMap = null;
        if (!CollectionUtils.isEmpty(adminGrpNumSet)) {
            numAdmGroupMap = AdminGroupHelper.getAdminGrpMap(adminGrpNumSet, "number");
        }
        importCheckParamMap.put("numAdmGroupMap", numAdmGroupMap);
        // 应用编码是否存在
        Map<String, Boolean> appNumExistMap = null;
        if (CollectionUtils.isNotEmpty(appNumSet)) {
            // Existence is checked against the app table with the collected numbers. The entity
            // and permission-item checks below use their own tables the same way.
            appNumExistMap = PermVerifyUtil.getExistMapByNum("bos_devportal_bizapp", appNumSet);
        }
        importCheckParamMap.put("appNumExistMap", appNumExistMap);
        // 业务实体编码是否存在
        Map<String, Boolean> entNumExistMap = null;
        if (CollectionUtils.isNotEmpty(entNumSet)) {
            entNumExistMap = PermVerifyUtil.getExistMapByNum("bos_entityobject", entNumSet);
        }
        importCheckParamMap.put("entNumExistMap", entNumExistMap);
        // 权限点编码是否存在
        Map<String, Boolean> permItemNumExistMap = null;
        if (CollectionUtils.isNotEmpty(permItemNumSet)) {
            permItemNumExistMap = PermVerifyUtil.getExistMapByNum("perm_permitem", permItemNumSet);
        }
        importCheckParamMap.put("permItemNumExistMap", permItemNumExistMap);
        // The request carries the import type, the key fields, the beans and the lookup
        // parameters. The cached context data is added to its parameter map afterwards by save.
        PermBeforeSaveCheckReq req = new PermBeforeSaveCheckReq();
        req.setEnumsImportType(enumsImportType);
        req.setKeyFieldList(keyFieldList);
        // 需要校验的数据
        req.setNeedCheckBeanMap(comRoleImportBeanMap);

        // 需要校验的补充参数
        req.setCheckNeedParamMap(importCheckParamMap);
        return req;
    }

}
