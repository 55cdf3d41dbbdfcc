package kd.bos.permission.formplugin.plugin;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.constant.form.AssignPermConst;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class RoleEditNewPlugin extends AssignPermPlugin
        implements IBillPlugin, TreeNodeQueryListener {

    /**
     * 加载基础信息
     */
    protected void loadBaseInfo(boolean isNewRole) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // 设置角色组
        String selRoleGroup = (String) fsp.getCustomParam("selRoleGroup");
        boolean iscopy = false;
        // The flag is read only when the key exists, so an absent parameter is not unboxed into a
        // Boolean.
        if (fsp.getCustomParams().containsKey("iscopy")) {
            iscopy = (Boolean) fsp.getCustomParam("iscopy");
        }
        // Defaults are applied only when adding. A copy resets issystem and takes the copied
        // role's type; a plain new role gets type "1".
        if (fsp.getStatus() == OperationStatus.ADDNEW) {
            if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(selRoleGroup)) {
                this.getModel().setValue("group", selRoleGroup);
            }
            if (iscopy) {
                this.getModel().setValue("issystem", false);
                String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
                // 复制新增时，角色类型与被复制的角色一致
                if (StringUtils.isNotEmpty(copyRoleId)) {
                    DynamicObject roleType = BusinessDataServiceHelper.loadSingleFromCache("perm_role", "roletype",
                            new QFilter[] {new QFilter("id", "=", copyRoleId)});
                    this.getModel().setValue("roletype", roleType.get("roletype"));
                }
            }
            else {
                this.getModel().setValue("roletype", "1");
            }
        }

        // 只可选择已发布且可见的业务应用
        BasedataEdit bde = (BasedataEdit) this.getControl("bizdomain");
        QFilter qf = new QFilter("deploystatus", "=", "2");
        QFilter qf2 = new QFilter("visible", "=", "1");
        qf = qf.and(qf2);
        boolean ifSetCustomAppNumFilter = false;
        // 传入了业务应用时按该应用过滤，否则按管理员可管理的应用过滤
        String filterAppNumsStr = permPageCacheUtil.get("FormShowParam_appNum");
        // 传入多个应用（逗号分隔）时取第一个
        if (this.ifSetCustomAppNumFilter() && filterAppNumsStr.contains(",")) {
            List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
            if (!CollectionUtils.isEmpty(filterAppNums)) {
                filterAppNumsStr = filterAppNums.get(0);
            }
        }
        // ifSetCustomAppNumFilter() is stored in a local flag so the later default-value steps use
        // the same answer as the filter built here.
        if (this.ifSetCustomAppNumFilter()) {
            ifSetCustomAppNumFilter = true;
            QFilter qf3 = new QFilter("number", "=", filterAppNumsStr);
            qf = qf.and(qf3);
        }
        else {
            // If the page cache has no admin app range, this returns null and no app restriction
            // is added.
            QFilter adminChargeAppQFilter = getAdminChargeAppQFilter();
            if (adminChargeAppQFilter != null) {
                qf = qf.and(adminChargeAppQFilter);
            }
        }
        QFilter qf4 = new QFilter("type", "=", "0");
        qf.and(qf4);

        bde.setQFilter(qf);

        Object bizAppObj = this.getModel().getValue("bizdomain");
        // The app is filled in only when the field is still empty and an app number was passed.
        // The field is then locked so the role stays on that app.
        if (bizAppObj == null && ifSetCustomAppNumFilter) {
            this.getModel().setValue("bizdomain", AppHelper.getMetaAppInfo(filterAppNumsStr).getId());
            this.getView().setEnable(Boolean.FALSE, new String[] {"bizdomain"});
        }

        // 设置分配用户，分配用户组，界面文字
        String fsp_dim2user = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_dim2user");
        String fsp_dimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
        // Exactly one of the two "assign user" buttons is visible, depending on the dimension type
        // passed in.
        if (IsoDimHelper.checkAuthInSysTree(fsp_dimType)) {
            this.getView().setVisible(true, new String[] {"baritem_dim2user"});
            this.getView().setVisible(false, new String[] {"baritem_org2user"});
        } else {
            this.getView().setVisible(false, new String[] {"baritem_dim2user"});
            this.getView().setVisible(true, new String[] {"baritem_org2user"});
        }
        String fsp_user2dim =
                (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_user2dim");
        String fsp_dim2usrgrp =
                (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_itemName_dim2usrgrp");
        // 单组织版
        boolean isSingleOrg = PermCommonUtil.isSingleOrg();
        // In the single-org edition, captions fall back to localized defaults, both buttons get a
        // fixed 85px width, and baritem_user2org is hidden. Otherwise captions change only when
        // passed in.
        if (isSingleOrg) {
            // 分配用户
            if (StringUtils.isEmpty(fsp_dim2user)) {
                fsp_dim2user = ResManager.loadKDString("分配用户", "RoleEditNewPlugin_6",
                        "bos-permission-formplugin", new Object[0]);
            }
            // 分配用户组
            if (StringUtils.isEmpty(fsp_dim2usrgrp)) {
                fsp_dim2usrgrp = ResManager.loadKDString("分配用户组", "RoleEditNewPlugin_7",
                        "bos-permission-formplugin", new Object[0]);
            }

            Map<String, Object> captionInfo1 = new HashMap<>();
            captionInfo1.put("text", new LocaleString(fsp_dim2user));
            // “分配用户”按钮宽度设为85px
            captionInfo1.put("w", new LocaleString("85px"));
            this.getView().updateControlMetadata("baritem_org2user", captionInfo1);

            captionInfo1 = new HashMap<>();
            captionInfo1.put("title", new LocaleString(fsp_dim2usrgrp));
            // “分配用户组”按钮宽度设为85px
            captionInfo1.put("w", new LocaleString("85px"));
            this.getView().updateControlMetadata("baritem_org2usrgrp", captionInfo1);

            this.getView().setVisible(Boolean.FALSE, new String[] {"baritem_user2org"});
        } else {
            if (StringUtils.isNotEmpty(fsp_dim2user)) {
                Map<String, Object> captionInfo1 = new HashMap<>();
                captionInfo1.put("text", new LocaleString(fsp_dim2user));
                this.getView().updateControlMetadata("baritem_org2user", captionInfo1);
            }
            if (StringUtils.isNotEmpty(fsp_user2dim)) {
                Map<String, Object> captionInfo2 = new HashMap<>();
                captionInfo2.put("text", new LocaleString(fsp_user2dim));
                this.getView().updateControlMetadata("baritem_user2org", captionInfo2);
            }
            if (StringUtils.isNotEmpty(fsp_dim2usrgrp)) {
                Map<String, Object> captionInfo3 = new HashMap<>();
                captionInfo3.put("text", new LocaleString(fsp_dim2usrgrp));
                this.getView().updateControlMetadata("baritem_org2usrgrp", captionInfo3);
            }
        }

        // 维度类型为空时，按传入参数写入维度类型
        String oldDimType = (String) this.getModel().getValue("dimtypeid_id");
        // The dimension type is written only when empty, so an existing role keeps its stored
        // type. An edit-control type wins, then the first entry of FormShowParam_dimension, then
        // DIM_ORG.
        if (StringUtils.isEmpty(oldDimType)) {
            // 优先取编辑控制传来的维度类型，其次取传来的第一个维度类型，都没有则默认DIM_ORG
            String ctrlType =
                    (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
            if (StringUtils.isNotEmpty(ctrlType)) {
                String[] suitableDimType = PermCommonUtil.getSuitableDimType(ctrlType);
                ctrlType = suitableDimType[2];
            } else {
                ctrlType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
                if (StringUtils.isNotEmpty(ctrlType)) {
                    // Only the first comma-separated entry is used, e.g. "A,B" gives "A".
                    String[] ctrlTypes = ctrlType.split(",");
                    String[] suitableDimType = PermCommonUtil.getSuitableDimType(ctrlTypes[0]);
                    ctrlType = suitableDimType[2];
                } else {
                    ctrlType = "DIM_ORG";
                }
            }
            this.getModel().setValue("dimtypeid", ctrlType);
        }

        // 角色类型是否必录入
        String fsp_roleType_mustInput =
                (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_roleType_mustInput");
        // Any non-empty value makes roletype required. The hide flags below behave the same way.
        if (StringUtils.isNotEmpty(fsp_roleType_mustInput)) {
            ((FieldEdit) this.getView().getControl("roletype")).setMustInput(true);
        }

        // 隐藏字段权限方案和数据权限方案
        String fsp_hide_fieldpermTab =
                (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_FieldPermTab");
        String fsp_hide_datapermTab =
                (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_DataPermTab");
        if (StringUtils.isNotEmpty(fsp_hide_fieldpermTab)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"tabpage_fieldperm"});
        }
        if (StringUtils.isNotEmpty(fsp_hide_datapermTab)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"tabpage_dataperm"});
        }

        // 隐藏包含全部权限
        String fsp_hide_chkIncludeAll =
                (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_Hide_checkIncludeAll");
        if (StringUtils.isNotEmpty(fsp_hide_chkIncludeAll)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"chkincludeall"});
        }

        // 处理分配管理组的可见性、可编辑性、默认值
        long curUserId = RequestContext.get().getCurrUserId();
        boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(curUserId, "10");
        // Stays disabled unless a new role is created by a user in more than one admin group.
        Boolean createAdminGrpIsEnable = Boolean.FALSE;

        List<Long> userAdminGrpIds = AdminGroupService.getAdminGrpIdsByUser(curUserId);
        Long createAdminGrpId = (Long) this.getModel().getValue("createadmingrp_id");

        boolean userAdminGrpIdsIsNotEmpty = userAdminGrpIds != null && !userAdminGrpIds.isEmpty();
        if (userAdminGrpIdsIsNotEmpty) {
            // 超级管理员或属于创建管理组的用户可修改角色的管理组信息
            boolean canModifyAssignAdminGrpInfo = isSuperAdmin || userAdminGrpIds.contains(createAdminGrpId);
            if (isNewRole) {
                Long firstAdminGrpId = userAdminGrpIds.get(0);
                // A null or 0 first group id sets no default, and the create group stays disabled.
                if (firstAdminGrpId != null && !firstAdminGrpId.equals(0L)) {
                    this.getModel().setValue("createadmingrp", firstAdminGrpId);
                    if (userAdminGrpIds.size() > 1) {
                        createAdminGrpIsEnable = Boolean.TRUE;
                    } else {
                        createAdminGrpIsEnable = Boolean.FALSE;
                    }
                }
            } else {
                if (!canModifyAssignAdminGrpInfo) {
                    // 无权修改该角色的管理组信息，禁用权限类型并隐藏可管理组
                    this.getView().setEnable(Boolean.FALSE, new String[] {"usescope"});
                    this.getView().setVisible(Boolean.FALSE, new String[] {"tabpage_assignadmingrp"});
                }
            }
            // 根据权限类型控制“可管理组”页签的可见性
            String useScope = (String) this.getModel().getValue("usescope");
            // For usescope "0" or "2" the tab is always hidden. Any other value shows it only to
            // users who may modify the admin group info.
            if (!"0".equals(useScope) && !"2".equals(useScope)) {
                if (canModifyAssignAdminGrpInfo) {
                    this.getView().setVisible(Boolean.TRUE, new String[] {"tabpage_assignadmingrp"});
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[] {"tabpage_assignadmingrp"});
            }
        } else {
            // 当前用户不属于任何管理组
            this.getView().setEnable(Boolean.FALSE, new String[] {"usescope"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"tabpage_assignadmingrp"});
        }
        // Applied after all branches, so every path ends with an explicit enable state on
        // createadmingrp.
        this.getView().setEnable(createAdminGrpIsEnable, new String[] {"createadmingrp"});

        // Re-read because the value may have been set above from the passed app number.
        bizAppObj = this.getModel().getValue("bizdomain");
        // 覆盖初始设置的应用显示名字
        reWriteAppShowName(bizAppObj);

        String id = (String) getView().getFormShowParameter().getCustomParams().get("id");
        // 新建的角色没有id
        if (StringUtils.isEmpty(id)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"bar_delete"});
            return;
        }
        if (bizAppObj == null) {
            if (ifSetCustomAppNumFilter) {
                this.getModel().setValue("bizdomain", AppHelper.getMetaAppInfo(filterAppNumsStr).getId());
                this.getView().setEnable(Boolean.FALSE, new String[] {"bizdomain"});
            }
        } else {
            // The role's app number is cached only when none was passed, so later reads of
            // FormShowParam_appNum on this page see the role's app.
            if (StringUtils.isEmpty(permPageCacheUtil.get("FormShowParam_appNum"))) {
                permPageCacheUtil.put("FormShowParam_appNum", ((DynamicObject) bizAppObj).getString("number"));
            }
        }

    }

    /**
     * 更改应用名字回显
     */
    private void reWriteAppShowName(Object bizAppObj) {
        if (null != bizAppObj) {
            DynamicObject app = (DynamicObject) bizAppObj;
            String preName = app.getString("name");
            String appId = app.getString("id");
            Set<String> appIds = AppHelper.getAppId(Sets.newHashSet(appId));
            Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap(appIds);
            String appName = appIdNameMap.get(appId);
            // The name is rewritten only when a resolved name exists and differs, which avoids a
            // needless view refresh.
            if (StringUtils.isNotEmpty(appName) && !Objects.equals(preName, appName)) {
                app.set("name", new LocaleString(appName).getLocaleValue());
                this.getModel().setValue("bizdomain", app);
                this.getView().updateView("bizdomain");
            }
        }
    }

    // 按页面缓存中管理员可管理的应用范围过滤
    protected QFilter getAdminChargeAppQFilter() {
        QFilter result = null;
        String filterAppIdRangeCache = permPageCacheUtil.get("pageCache_adminChargeApp");
        if (StringUtils.isNotEmpty(filterAppIdRangeCache)) {
            List<String> filterAppIds = (List<String>) SerializationUtils.fromJsonString(filterAppIdRangeCache,
                    List.class);
            if (filterAppIds != null && !filterAppIds.isEmpty()) {
                result = new QFilter("id", "in", filterAppIds);
            }
        }
        return result;
    }

    /**
     * 删除角色
     */
    @Deprecated
    protected void deleteRole() {
        // The primary key is cast to String. On success the parent view shows a notice for 3000 ms
        // and this form closes. On failure the form stays open.
        DynamicObject role = this.getModel().getDataEntity();
        String roleId = (String) role.getPkValue();
        boolean result = deleteRoleById(roleId);
        if (result) {
            IFormView parentView = this.getParentView();
            if (null != parentView) {
                parentView.showSuccessNotification(AssignPermConst.getINFO_DEL_SUCCESS(), 3000);
            }
            this.getView().close();
        } else {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("删除失败。",
                            "UserGroupListPlugin_1", "bos-permission-formplugin",
                            new Object[0]));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        if ("CallBackId_del".equals(callBackId)) {
            // For delete, close and new-role confirmations, only Yes triggers an action.
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                deleteRole();
            }
        }
        else if ("continue_close".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                PermFormCommonUtil.closeClientForm(this.getView());
            }
        } else if ("confirm_isNewRole".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                newRole();
            }
        } else if ("CallBackId_delEntry_AdminGrp".equals(callBackId)) {
            if (e.getResult().equals(MessageBoxResult.Yes)) {
                this.getModel().setValue("usescope", "2");
            }
        } else if ("CallBackId_usescope_public2private".equals(callBackId)) {
            // Cancel puts usescope back to "2"; any other answer keeps the new value.
            if (e.getResult().equals(MessageBoxResult.Cancel)) {
                this.getModel().setValue("usescope", "2");
            }
        } else if ("CallBackId_usescope_assign2Other".equals(callBackId)) {
            // Cancel puts usescope back to "1". Yes clears the assigned admin groups; other
            // answers change nothing.
            if (e.getResult().equals(MessageBoxResult.Cancel)) {
                this.getModel().setValue("usescope", "1");
            } else if (e.getResult().equals(MessageBoxResult.Yes)) {
                sureAssign2PublicOrPri();
            }
        }
    }

    private void sureAssign2PublicOrPri() {
        // Assigned groups are removed before the tab is hidden. The cache flag at the end marks
        // the admin groups as changed.
        this.getModel().deleteEntryData("entry_assign_admingrp");
        this.getView().setVisible(Boolean.FALSE, new String[] {"tabpage_assignadmingrp"});
        // 当前页签被隐藏时切换到角色权限页签
        Tab tab = (Tab) this.getView().getControl("tabap");
        String curTabPageKey = tab.getCurrentTab();
        // The active tab is moved off the page being hidden.
        if ("tabpage_assignadmingrp".equals(curTabPageKey)) {
            tab.activeTab("tabpage_roleperm");
        }
        // 标记管理组已变更
        permPageCacheUtil.put("adminGrp_change", "true");
    }

    private OperateOption fullDelOperationOption(OperateOption option, String op, String opbtn, String permlogBusiType,
            String interfacemethod) {
        // A null option is replaced by a new one. Log variables are set only when permission
        // logging is enabled; otherwise the option is returned as given.
        if (null == option) {
            option = OperateOption.create();
        }

        if (PermCommonUtil.isEnablePermLog()) {
            option.setVariableValue("ENTSAVE_PERMLOG", "1");
            option.setVariableValue("permlog_op", op);
            option.setVariableValue("permlog_opbtn", opbtn);
            option.setVariableValue("permlog_interfacemethod", interfacemethod);
            option.setVariableValue("permlog_busitype", permlogBusiType);
            option.setVariableValue("permlog_formnum", this.getModel().getDataEntityType().getName());
            option.setVariableValue("currbizappid", this.getView().getFormShowParameter().getAppId());
        }

        return option;
    }

    /**
     * 根据角色id删除角色
     * 
     * @param roleId 角色id
     * @return 是否删除成功
     */
    @Deprecated
    public static boolean deleteRoleById(String roleId) {
        // This method is static, so the form number, app id and interface method are fixed strings
        // rather than read from a view.
        OperateOption option = OperateOption.create();
        if (PermCommonUtil.isEnablePermLog()) {
            option.setVariableValue("ENTSAVE_PERMLOG", "1");
            option.setVariableValue("permlog_op", "delete");
            option.setVariableValue("permlog_opbtn", ConstantsHelper.getDel());
            option.setVariableValue("permlog_interfacemethod",
                    "kd.bos.permission.formplugin.plugin.RoleEditNewPlugin.deleteRoleById");
            option.setVariableValue("permlog_busitype", "common_role_del");
            option.setVariableValue("permlog_formnum", "perm_role");
            option.setVariableValue("currbizappid", "secm");
        }

        OperationResult operationResult =
                OperationServiceHelper.executeOperate("delete", "perm_role",
                        new DynamicObject[] {
                                BusinessDataServiceHelper.loadSingle(roleId, "perm_role")},
                        option);
        // Returns the delete operation's success flag.
        if (operationResult.isSuccess()) {
            return true;
        }
        return false;
    }

    private List<String> getFieldPermInfoFromDataSetUp() {
        String roleId = (String) this.getModel().getDataEntity().getPkValue();

        // A new role has no key yet, so a copied role's settings are read instead. With neither,
        // the empty id is passed on as is.
        if (StringUtils.isEmpty(roleId)) {
            String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
            if (StringUtils.isNotEmpty(copyRoleId)) {
                roleId = copyRoleId;
            }
        }
        return getFieldPermInfoFromDataSetUp(roleId);
    }

    /**
     * 指定角色ID，获取该角色配置了字段权限的实体（实体编码@应用ID）
     */
    protected List<String> getFieldPermInfoFromDataSetUp(String roleId) {
        // Keys take the form entity@appId, e.g. "entityA@app1". The list is not de-duplicated, so
        // one entity can appear from both sources.
        List<String> tempEntityKeys = new ArrayList<>(10);

        // 先判断旧的字段权限方案中是否配置了字段权限
        StringBuilder selFields =
                new StringBuilder("fieldperm.fieldrule.entitytype").append(',').append("fieldperm.fieldrule.bizapp");
        DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_rolefieldperm", selFields.toString(),
                new QFilter[] {new QFilter("role", "=", roleId)});
        // Only the first perm_rolefieldperm record is read.
        if (arrDObj != null && arrDObj.length > 0) {
            DynamicObject dObj = arrDObj[0];
            DynamicObjectCollection doc = dObj.getDynamicObjectCollection("fieldperm.fieldrule");
            if (doc != null) {
                for (DynamicObject fieldRow : doc) {
                    String tempEntityNum = fieldRow.getString("entitytype.id");
                    // Rows without an entity or an app produce no key.
                    if (StringUtils.isEmpty(tempEntityNum)) {
                        continue;
                    }
                    String tempAppId = fieldRow.getString("bizapp.id");
                    if (StringUtils.isEmpty(tempAppId)) {
                        continue;
                    }
                    String tempEntityKey = tempEntityNum + "@" + tempAppId;
                    tempEntityKeys.add(tempEntityKey);
                }
            }
        }

        Map<String, Set<FieldPermScheme>> fpsSetMap = PermRoleHelper.getFpsSetMap(Sets.newHashSet(roleId));
        if (null != fpsSetMap && !fpsSetMap.isEmpty()) {
            // 这里只查询了一个角色id对应的字段权限方案
            Set<FieldPermScheme> fieldPermSchemes = fpsSetMap.get(roleId);
            if (null != fieldPermSchemes && !fieldPermSchemes.isEmpty()) {
                for (FieldPermScheme fieldPermScheme : fieldPermSchemes) {
                    tempEntityKeys.add(fieldPermScheme.getEntityNumber() + "@" + fieldPermScheme.getAppId());
                }
            }
        }

        return tempEntityKeys;
    }

    @Deprecated
    private List<String> getDataPermInfoFromDataSetUp() {
        // Returns an empty list when the old data rule is not enabled.
        if (!hasEnableOldDataRule) {
            return new ArrayList<>(8);
        }

        String roleId = (String) this.getModel().getDataEntity().getPkValue();

        if (StringUtils.isEmpty(roleId)) {
            String copyRoleId = (String) this.getView().getFormShowParameter().getCustomParam("copy_role_id");
            if (StringUtils.isNotEmpty(copyRoleId)) {
                roleId = copyRoleId;
            }
        }
        return getDataPermInfoFromDataSetUp(roleId);
    }

}
