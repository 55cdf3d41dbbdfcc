package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.FieldPermSchemeHelper;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description 角色权限分配实现类
 **/
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

    // 角色数据规则重构标记；
    protected boolean hasEnableRoleDataRuleNewModel = false;

    private static Log logger = LogFactory.getLog(RoleEditNewPlugin.class);

    private String permCtrlType;

    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        try {
            super.clientCallBack(e);
            String eName = e.getName();

            if (StringUtils.isEmpty(eName)) {
                return;
            }

            if ("afterLoad".equals(eName)) {
                refreshLeftTree();
                loadPermInfo();
                loadSetupInfo();
                setParentViewIdToCache();
                this.loadFieldDataAndDataPerm();
                loadAssignAdminGrp();
                // Loading writes into the model, so the dirty flag is reset afterwards to keep a
                // freshly opened role from counting as edited.
                getModel().setDataChanged(false);
            } else if ("afterCreateNew".equals(eName)) {
                refreshLeftTree();
                this.userFuncPermTreeUtil.initialTreeView();
                setParentViewIdToCache();
            }
            // Closes the loading mask opened in sendActionReFresh. If a step above throws, the
            // catch below only logs, and the mask is left as it is.
            getView().hideLoading();
        } catch (RuntimeException RunEx) {
            // 异步回调时当前 formview 可能已经被关掉，导致异常，所以catch异常，不影响正常流程。
            logger.warn(
                    "Exception occurred in clientCallBack event,  may be caused by currenct FormView has been closed.",
                    RunEx);
        }
    }

    /**
     * 新增一个角色的时候，初始化一些信息
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        loadSomeInfoToPageCache();
        loadBaseInfo(true);

        sendActionReFresh("afterCreateNew");
        showOldOrNewDataRule();
        getModel().setDataChanged(false);

    }

    public void afterLoadData(EventObject e) {
        loadSomeInfoToPageCache();
        this.firstLoadFieldPermCache();
        this.loadBaseInfo(false);
        // 通过客户端回调异步加载树菜单
        sendActionReFresh("afterLoad");
        showOldOrNewDataRule();
        getModel().setDataChanged(false);
    }

    /**
     * Builds the page-cache list of entities that already carry field permissions. A copy is
     * detected by the mere presence of the "iscopy" parameter, whatever its value, and then the
     * source role id from "copy_role_id" is used instead of this role's key.
     */
    private void firstLoadFieldPermCache() {
        // 是否复制角色
        boolean isCopyRole = false;
        FormShowParameter fsp = (FormShowParameter) this.getView().getFormShowParameter();
        if (fsp.getCustomParams().containsKey("iscopy")) {
            isCopyRole = true;
        }
        // 角色id
        String roleId = (String) this.getModel().getDataEntity().getPkValue();
        if (isCopyRole) {
            roleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
        }
        // 已有字段权限的实体
        Set<String> hasSetEntityKeys = new HashSet(8);

        // Sensitive and ordinary schemes both add into the same set, so an entity with either kind
        // appears only once.
        this.fullBcFpsCacheMap("PGCACHE_FPS_SENSITIVE_STR",true, null,null, null, hasSetEntityKeys, roleId, "fps_sensitive_change","PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR",isCopyRole);
        this.fullBcFpsCacheMap("PGCACHE_FPS_STR",false, null,null, null, hasSetEntityKeys, roleId, "fps_change", "PGCACHE_MAYCHANGE_FPS_STR", isCopyRole);

        // 进行特殊处理,获取功能权限数据中的实体增加上
        List<String> hasSetEntityKeyList = this.userFuncPermTreeUtil.getHasSetPermEntityKeys(getPageCacheSetFieldPermKey(null));
        hasSetEntityKeys.addAll(hasSetEntityKeyList);

        // Stored as a JSON list under the same key the function-permission entities were read
        // from, now merged with the scheme entities.
        permPageCacheUtil.put(this.getPageCacheSetFieldPermKey(null), SerializationUtils.toJsonString(new ArrayList(hasSetEntityKeys)));
    }

    /**
     * Queues a client-side callback whose name comes back to clientCallBack, so the name passed
     * must be "afterLoad" or "afterCreateNew" for any loading to happen there. The loading mask
     * shown here is hidden only at the end of that callback.
     */
    private void sendActionReFresh(String afterCreateNewOrLoad) {
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap();
        param.put("name", afterCreateNewOrLoad);
        param.put("duration", 0);
        param.put("async", Boolean.TRUE);
        proxy.addAction("addClientCallBack", param);

        getView().showLoading(
                new LocaleString("zh_CN", ResManager.loadKDString("功能权限加载中...",
                        "RoleEditNewPlugin_29", "bos-permission-formplugin", new Object[0])));

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setVisible();
        boolean isSystem = (boolean) this.getModel().getValue("issystem");
        // System roles cannot be saved, deleted or modified from this form.
        if (isSystem) {
            this.getView().setEnable(Boolean.valueOf(false),
                    new String[]{"bar_save", "bar_delete", "bar_modify"});
        }
    }

    private void setVisible() {
        // Organisation columns and dimension columns are mutually exclusive, and "bos_org" shows
        // the organisation ones.
        Boolean isVisible = "bos_org".equals(this.permCtrlType);
        this.getView().setVisible(isVisible, new String[]{"org", "orgname"});
        this.getView().setVisible(!isVisible, new String[]{"dim_num", "dim_name"});
        IFormView parentView = this.getParentView();
        // The title panel is hidden when the parent form was opened with "fromSwitchBizRole" set
        // to TRUE.
        if (parentView != null && Boolean.TRUE == ((FormShowParameter) parentView.getFormShowParameter()).getCustomParam("fromSwitchBizRole"))
            this.getView().setVisible(Boolean.FALSE, new String[] {"titleapanel"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        switch (opKey) {
            case "deleteentry":
                String delFieldsCache = (String) this.permPageCacheUtil.get("pageCache_temp_delField");
                if (StringUtils.isEmpty(delFieldsCache)) {
                    return;
                }

                List<String> forDelFeilds =
                        (List<String>) SerializationUtils.fromJsonString(delFieldsCache, List.class);
                this.delFieldPermListBySelField(forDelFeilds);
                // The temp list is removed after use so a later delete does not apply it again.
                this.permPageCacheUtil.remove("pageCache_temp_delField");
                break;
            case "choosefield":
                this.showFieldForm("tree_fieldperm");
                break;
            case "newentry_fps":
                this.showFpsF7("PGCACHE_FPS_STR", false);
                break;
            case "deleteentry_fps":
                // 获取被删除的方案id
                this.fpsDelEntryAfterDoOper("pageCache_temp_delFps", "PGCACHE_FPS_STR", "PGCACHE_MAYCHANGE_FPS_STR",
                        "fps_change", "pageCache_temp_delFps");
                break;
            case "newentry_fps_sensitive":
                this.showFpsF7("PGCACHE_FPS_SENSITIVE_STR", true);
                break;
            case "deleteentry_fps_sensitive":
                // 获取被删除的方案id
                this.fpsDelEntryAfterDoOper("pageCache_temp_delFps_sensitive", "PGCACHE_FPS_SENSITIVE_STR", "PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR",
                        "fps_sensitive_change", "pageCache_temp_delFps_sensitive");
                break;
            case "deleteentry_datarule":
                this.setDataRulePageCacheByView("entryentity_datarule");
                this.permPageCacheUtil.put("datarule_change", "true");
                break;
            case "deleteentry_bddatarule":
                this.setDataRulePageCacheByView("entryentity_bddatarule");
                this.permPageCacheUtil.put("datarule_change", "true");
                break;
            case "newentry_bddatarule":
                this.showDataRuleBdFieldF7();
                break;
            case "save":

                boolean success = e.getOperationResult().isSuccess();
                if (success) {
                    // Only the first successful key is passed on to save.
                    String roleId =
                            String.valueOf(e.getOperationResult().getSuccessPkIds().get(0));
                    try {
                        this.save(roleId);
                    } catch (KDBizException kdbe) {
                        // A business error while saving the permission data turns the whole save
                        // result into a failure, with the message wrapped as "保存失败：%s".
                        e.getOperationResult().setSuccess(false);
                        String message = kdbe.getMessage();
                        String localeName = RequestContext.get().getLang().name();

                        // Only in zh_CN, a message that lacks the full-width period gets one, so
                        // the wrapped text ends as a sentence.
                        if (message != null && !message.endsWith("。") && "zh_CN".equals(localeName)) {
                            message = message + "。";
                        }

                        e.getOperationResult().setMessage(ResManager.loadKDString("保存失败：%s",
                                "RoleEditNewPlugin_30", "bos-permission-formplugin", message));
                    }
                }
                break;
            case "newentry_admingrp":
                this.showAdminGrpHelpForm();
                break;
            case "deleteentry_admingrp":
                // The change flag is set on every delete. The confirm appears only when the last
                // admin group row is gone, because an empty scope switches the role to public.
                this.permPageCacheUtil.put("adminGrp_change", "true");
                int adminGroupEntryCount = this.getModel().getEntryRowCount("entry_assign_admingrp");
                if (adminGroupEntryCount == 0) {
                    this.getView().showConfirm(ResManager.loadKDString("“公开范围”为空，该通用角色“公开状态”将自动切换为“公开”，该通用角色所有管理员组可用。", "RoleEditNewPlugin_31", "bos-permission-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CallBackId_delEntry_AdminGrp", this));
                }
                break;
            // 分配表单可由表单参数指定，未指定时使用默认表单
            case "donothing_roleassignorgusrgrp":
                String orgUsrGrpFormName = "perm_roleorgusrgrp";
                // The "_left" parameter serves both org-first forms and "_right" serves the
                // user-first form. An empty value keeps the default form.
                String dimInLeftFormName = (String) this.getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_left");
                if (StringUtils.isNotEmpty(dimInLeftFormName)) {
                    orgUsrGrpFormName = dimInLeftFormName;
                }
                showRoleAssign(orgUsrGrpFormName, "donothing_roleassignorgusrgrp");
                break;
            case "donothing_roleassignusrgrp":
                showRoleAssign("perm_roleassignusrgrp_mul", "donothing_roleassignusrgrp");
                break;
            case "donothing_roleassignorguser":
                String orgUserFormName = "perm_roleorguser";
                String dimInLeftOrgFormName = (String) this.getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_left");
                if (StringUtils.isNotEmpty(dimInLeftOrgFormName)) {
                    orgUserFormName = dimInLeftOrgFormName;
                }
                showRoleAssign(orgUserFormName, "donothing_roleassignorguser");
                break;
            case "donothing_roleassignuserorg":
                String userOrgFormName = "perm_roleuserorg";
                String dimInRightFormName = (String) this.getView().getFormShowParameter().getCustomParam("formShowParm_RoleAssignFormName_right");
                if (StringUtils.isNotEmpty(dimInRightFormName)) {
                    userOrgFormName = dimInRightFormName;
                }
                showRoleAssign(userOrgFormName, "donothing_roleassignuserorg");
                break;
            case "donothing_roleassignuser":
                showRoleAssign("perm_roleassignuser_multi", "donothing_roleassignuser");
                break;
            case "enable":
                break;
            case "disable":
                break;
            default:
                break;
        }
    }

    private void showFpsF7(String pgCacheKey, boolean sensitive) {
        // 获取当前选中的实体
        String[] entityInfo = this.getFocusEntityInfo("tree_fieldperm");
        // Index 1 holds the entity number. Without a focused entity no F7 is shown.
        if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
            return;
        }
        // 实体编码
        String currEntNum = entityInfo[1];
        // 排除已加的
        Set<String> excludeFpsIdSet = new HashSet(8);
        Map<String, List<String>> fpsFromCache = this.userFuncPermTreeUtil.getFpsFromCache(pgCacheKey);
        for (Map.Entry<String, List<String>> fpsFrom : fpsFromCache.entrySet()) {
            String key = fpsFrom.getKey();
            List<String> value = fpsFrom.getValue();
            if (StringUtils.isEmpty(key) || null == value || value.isEmpty()) {
                continue;
            }

            String[] arr = key.split("@");
            // Only keys with exactly two '@' parts whose first part is the focused entity count,
            // so schemes already added to this entity are left out of the F7 list.
            if (!ArrayUtils.isEmpty(arr) && Objects.equals(2, arr.length) && Objects.equals(currEntNum, arr[0])) {
                excludeFpsIdSet.addAll(value);
            }
        }

        // 获取F7实体需要过滤的条件
        List<QFilter> qList = FieldPermSchemeHelper.getFpsQfilter(currEntNum, sensitive, excludeFpsIdSet);
        ListShowParameter lsp = PermFormCommonUtil.getFpsF7ListShowParameter(this.getPageCache(), qList);

        // Separate callback ids let the close handler tell sensitive schemes from ordinary ones.
        lsp.setCloseCallBack(new CloseCallBack(this, sensitive ? "CLOSECALLBACK_ADDFPS_SENSITIVE" : "CLOSECALLBACK_ADDFPS"));
        this.getView().showForm(lsp);
    }

    /**
     * The first and last keys both name the page-cache entry of deleted scheme ids. Callers pass
     * the same key twice, so the entry that was read is the one cleared.
     */
    private void fpsDelEntryAfterDoOper(String pgcacheDelfpsKey, String pgcacheFpsKey, String pgcacheMaychangeFpsKey,
                                        String fpsChangeKey, String pgcacheDelFpsKey) {
        // 获取被删除的方案id
        String delfpsCache = (String) this.permPageCacheUtil.get(pgcacheDelfpsKey);
        // When nothing was deleted or the list is empty, the cache is not changed and the temp
        // entry stays.
        if (StringUtils.isEmpty(delfpsCache)) {
            return;
        }
        List<String> delfpsIds =
                (List<String>) SerializationUtils.fromJsonString(delfpsCache, List.class);

        if (null == delfpsIds || delfpsIds.isEmpty()) {
            return;
        }

        this.setFpsPageCacheByView(
                delfpsIds.stream().map(x -> x).collect(Collectors.toList()), "del",
                pgcacheFpsKey, pgcacheMaychangeFpsKey, fpsChangeKey);

        this.permPageCacheUtil.remove(pgcacheDelFpsKey);
    }

    /**
     * A copy runs in-line most of what the "afterLoad" callback does, without the async client
     * callback or the loading mask. loadBaseInfo gets true here, as it does for a new role.
     */
    public void afterCopyData(EventObject e) {
        loadSomeInfoToPageCache();
        this.firstLoadFieldPermCache();
        this.loadBaseInfo(true);
        refreshLeftTree();
        loadPermInfo();
        loadSetupInfo();
        showOldOrNewDataRule();
        this.loadFieldDataAndDataPerm();

        getModel().setDataChanged(false);
        // Set after the dirty flag is reset, to record in the page cache that this form holds a
        // copied role.
        permPageCacheUtil.put("afterCopyData", "true");
    }

    private void loadFieldDataAndDataPerm() {
        List<String> fieldEntityKeys = (List<String>)SerializationUtils.fromJsonString((String)this.permPageCacheUtil.get("pageCache_hasSetFieldPerm"), List.class);
        Map<String, List<Map<String, String>>> info = null;
        // Entity keys without an entity number are skipped, and no field permission is loaded when
        // none remain.
        if (!CollectionUtils.isEmpty(fieldEntityKeys)) {
            Set<String> entityNumSet = new HashSet(16);
            Set<String> appIdSet = new HashSet(16);

            for (String fieldEntityKey : fieldEntityKeys) {
                String entityNum = this.getEntityNumFromEntityKey(fieldEntityKey);
                if (StringUtils.isEmpty(entityNum)) {
                    continue;
                }

                String appId = this.getAppIdFromEntityKey(fieldEntityKey);
                entityNumSet.add(entityNum);
                appIdSet.add(appId);
            }

            // 加载字段权限并写入缓存
            if (!CollectionUtils.isEmpty(entityNumSet)) {
                info = this.initialFieldPermInfoFromData(info, entityNumSet, appIdSet);
                this.setFieldPermInfoToCache(info);
            }
        }

        // Exactly one data-rule path runs. The old data-permission model takes precedence over the
        // new role data-rule model, which takes precedence over the per-entity data rules.
        if (hasEnableOldDataRule) {
            // 旧数据权限逻辑
            Set<String> nodeMap = userFuncPermTreeUtil.getNodeMap().keySet();
            List<String> dataEntityKeys = (List<String>)SerializationUtils.fromJsonString((String)this.permPageCacheUtil.get("pageCache_hasSetDataPerm"), List.class);
            if (!CollectionUtils.isEmpty(dataEntityKeys)) {
                for (String dataEntityKey : dataEntityKeys) {
                    for (String nodeId : nodeMap) {
                        // Node ids are matched by containing the entity key. The loop stops at the
                        // first matching node, even when that node yields no stored permission.
                        if (nodeId.contains(dataEntityKey)) {
                            String dataPermJson = this.loadDataPermFromDb(nodeId);
                            if (StringUtils.isNotEmpty(dataPermJson)) {
                                recordDataPermToCache(nodeId, dataPermJson, "0", null);
                            }
                            break;
                        }
                    }
                }
            }
        } else if (hasEnableRoleDataRuleNewModel) {
            // 获取数据规则信息
            DataRulesInfo drsi = this.getDataRulesInfoFromData();
            resetDrNewMdlCache(drsi);
        } else {
            // 数据规则
            Map<String, DataRuleInfo> entDataRuleInfoMap = this.getDataRuleInfoFromData();
            // 将已设置数据规则的实体写入缓存
            Set<String> hasSetDataRuleEntKeys = this.getHasSetDataRuleEntKeys();
            if (!CollectionUtils.isEmpty(hasSetDataRuleEntKeys)) {
                for (String entityKey : hasSetDataRuleEntKeys) {
                    DataRuleInfo dataRuleInfoFromData = null;
                    // Entities flagged as having a data rule but missing from the map are still
                    // cached, with a null rule.
                    if (null != entDataRuleInfoMap) {
                        dataRuleInfoFromData = entDataRuleInfoMap.get(entityKey);
                    }
                    this.setDataRuleInfoToCache(entityKey, dataRuleInfoFromData, false);
                }
            }
        }
    }

    private Map<String, List<Map<String, String>>> initialFieldPermInfoFromData(Map<String, List<Map<String, String>>> fieldPermInfoMap, Set<String> entityNumSet, Set<String> appIdSet) {
        if (fieldPermInfoMap == null) {
            fieldPermInfoMap = new HashMap();
        }

        // A new or copied role has no key yet, so the copy source id is used instead. With neither
        // id present, the method returns null instead of a map.
        String roleId = (String)this.getModel().getDataEntity().getPkValue();
        if (StringUtils.isEmpty(roleId)) {
            String copyRoleId = (String)this.getView().getFormShowParameter().getCustomParam("copy_role_id");
            if (!StringUtils.isNotEmpty(copyRoleId)) {
                return null;
            }

            roleId = copyRoleId;
        }

        Map<String, List> entityFiledInfoMqp = new HashMap(entityNumSet.size());
        Iterator entityNumIter = entityNumSet.iterator();

        while (entityNumIter.hasNext()) {
            String entityNum = (String) entityNumIter.next();
            if (StringUtils.isEmpty(entityNum)) {
                continue;
            }

            List<Map<String, String>> fieldInfoList = getFieldInfoList(entityNum);
            entityFiledInfoMqp.put(entityNum, fieldInfoList);
        }

        String selFields = new StringBuilder("fieldperm.fieldrule.entitytype").append(',').append("fieldperm.fieldrule.fieldname").append(',').append("fieldperm.fieldrule.rowcondition").toString();
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm",
                selFields,
                new QFilter[]{
                        new QFilter("role", "=", roleId),
                        new QFilter("fieldperm.fieldrule.entitytype", "in", entityNumSet),
                        new QFilter("fieldperm.fieldrule.bizapp", "in", appIdSet)
        });

        if (arrDObj != null && arrDObj.length > 0) {
            // Only the field rule rows of the first loaded object are read.
            DynamicObject dObj = arrDObj[0];
            DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");
            if (doc != null) {
                Iterator docIter = doc.iterator();
                while (docIter.hasNext()) {
                    DynamicObject fieldRow = (DynamicObject) docIter.next();
                    String tempEntityNum = fieldRow.getString("entitytype.id");
                    String tempAppId = fieldRow.getString("bizapp.id");
                    // Keys take the form "entityNum@appId", the same form showFpsF7 splits on '@'.
                    // For example, entity "a" in app "b" gives "a@b".
                    String tempEntityKey = tempEntityNum + '@' + tempAppId;

                    // A list is created only when a row for that key arrives, so entities with no
                    // stored field rule get no entry in the map.
                    List<Map<String, String>> fieldPermList = (List) fieldPermInfoMap.get(tempEntityKey);
                    if (CollectionUtils.isEmpty(fieldPermList)) {
                        fieldPermList = new ArrayList();
                        fieldPermInfoMap.put(tempEntityKey, fieldPermList);
                    }

                    // 根据字段编码查找出字段的名称
                    List<Map<String, String>> fieldInfoList = null == entityFiledInfoMqp.get(tempEntityNum) ? new ArrayList(0) : (List<Map<String, String>>) entityFiledInfoMqp.get(tempEntityNum);
                    String fieldNum = fieldRow.getString("fieldname");
                    String fieldName = findFieldName(fieldInfoList, fieldNum);

                    String rowCondition = fieldRow.getString("rowcondition");
                    // Row condition "10" marks a field as not allowed to query and "20" as not
                    // allowed to edit. Any other value leaves both flags "false".
                    String notAllowQuery = "10".equals(rowCondition) ? "true" : "false";
                    String notAllowEdit = "20".equals(rowCondition) ? "true" : "false";
                    Map<String, String> fieldInfoMap = new HashMap();
                    fieldInfoMap.put("fieldperm_fieldnum", fieldNum);
                    fieldInfoMap.put("fieldperm_fieldname", fieldName);
                    fieldInfoMap.put("fieldperm_rowcondition", rowCondition);
                    fieldInfoMap.put("fieldperm_not_allow_query", notAllowQuery);
                    fieldInfoMap.put("fieldperm_not_allow_edit", notAllowEdit);
                    fieldPermList.add(fieldInfoMap);
                }
            }
        }

        return fieldPermInfoMap;
    }

    protected void delFieldPermListBySelField(List<String> forDelFields) {
        Map<String, List<Map<String, String>>> fieldPermCache = getFieldPermInfoFromCache();
        delFieldPermListByEntityCache(forDelFields, null,"tree_fieldperm", fieldPermCache);
        // The edited map is written back so the cache reflects the removed fields.
        setFieldPermInfoToCache(fieldPermCache);
    }

}
