/*
 * Backs the permission system-parameter form: only admin users may change its three boolean
 * switches (permission logging, sysauthority and the strict all-user-app check), and for anyone
 * else the field is reset to the stored value with a message. Turning sysauthority off opens a
 * confirmation. Yes sets a page-cache flag, and No restores the stored value. Around the save
 * operation, beforeDoOperation caches the stored sysauthority value. afterDoOperation then clears
 * the permission caches, runs the revoke when the flag is set, and writes an operation log when
 * the saved value differs from the cached one. New data for tenants not initialised at version 6
 * that have no stored sysauthority entry defaults that field to true.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SysAuthorityUpgradeUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;
import kd.bos.util.StringUtils;

public class PermSysParamFormPlugin extends AbstractFormPlugin {
    /**
     * Used only to log a failure of the revoke step in afterDoOperation.
     */
    private static final Log logger = LogFactory.getLog(PermSysParamFormPlugin.class);
    private static final String PROP_ENABLE_PERMLOG = "enablepermlog";
    private static final String PROP_SYS_AUTHORITY = "sysauthority";
    private static final String PROP_ALLUSERAPP_CHECKPERMTIGHT = "alluserappcheckpermtight";
    /**
     * The save operation is keyed "donothing"; both beforeDoOperation and afterDoOperation act
     * only on this key.
     */
    private static final String OPKEY_SAVE = "donothing";
    /**
     * Set to "true" in confirmCallBack, then read and always removed in afterDoOperation, so one
     * confirmation covers at most one save.
     */
    private static final String PGCACHEKEY_NEEDCLEAR = "needClearNormalSysAuthority";
    /**
     * Callback id that ties the confirm dialog opened in propertyChanged to the branch in
     * confirmCallBack.
     */
    private static final String CLEAR_NORMAL_SYS_AUTHORITY = "clear_normal_sys_authority";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 非V6初始化的租户且无该参数配置时，给参数一个默认值“是”
        if(ifV6OldTenantAndNoSysAuthConfig()) {
            this.getModel().setValue(PROP_SYS_AUTHORITY, Boolean.TRUE);
        }
    }
    
    /**
     * 判断是否为非V6初始化的租户且无该参数配置
     */
    private boolean ifV6OldTenantAndNoSysAuthConfig() {
        // Tenants initialised at version 6 return false at once, so the default from
        // afterCreateNewData never applies to them.
        boolean initVersion6 = InitailVersionServiceHelper.isInitailVersion(6);
        if(initVersion6) { //不是V6初始化的租户，才判断之前是否配置过该参数，即查询参数表中有无数据
            return false;
        }
        // Reads the stored parameter JSON for this form and app at the parameter root org; only
        // the first row's fdata is used.
        String querySql = "select fdata from t_bas_sysparameter  where fparamid in(select fid from t_bas_sysparaconsole tbs where fformid = 'bos_base_parameter' and fappid = '83bfebc8000037ac') and forgid = ? ";
        long rootOrgId = ParameterOrgUtils.getParamRootOrgId();
        String qryResult = DB.query(DBRoute.base,querySql,new Object[]{rootOrgId},new ResultSetHandler<String>(){
            @Override
            public String handle(ResultSet rs) throws SQLException {
                // Stays empty when no row exists, which the caller treats the same as a row with
                // empty fdata.
                String dataJson="";
                if(rs.next()) {
                    dataJson = rs.getString("fdata");
                }
                return dataJson;
            }
        });
        
        // No stored parameter record at all means the switch was never configured, so the default
        // applies.
        if(StringUtils.isEmpty(qryResult)) {
            return true;
        }

        // fdata is a JSON object of field name to value; for example {"enablepermlog":true} has no
        // sysauthority key and returns true, while {"sysauthority":false} returns false because
        // the key holds a value.
        Map<String, Object> dataMap = SerializationUtils.fromJsonString(qryResult, Map.class);
        Object sysAuthObj = dataMap.get(PROP_SYS_AUTHORITY);
        if(sysAuthObj == null) {
            return true;
        }
        return false;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

    }

    /**
     * Shared message for a non-admin who edits any of the three guarded fields.
     */
    private String getMsg_NoRightToOperate() {
        return ResManager.loadKDString("您无权操作该参数。",
                "PermSysParamFormPlugin_0", "bos-permission-formplugin", new Object[0]);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 判断修改的属性是否为“权限记录日志”
        String propName = e.getProperty().getName();
        // Each guarded branch checks isAdminUser for the current user with the same "10" argument
        // before accepting the edit.
        if (propName.equals(PROP_ENABLE_PERMLOG)) {
            // 判断当前用户是否为管理员，不是则不允许修改
            boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId(), "10");
            if (!adminUser) {
                // 刷新界面参数值
                this.getModel().beginInit();
                this.getModel().setValue(PROP_ENABLE_PERMLOG, PermCommonUtil.isEnablePermLog());
                this.getModel().endInit();
                this.getView().updateView(PROP_ENABLE_PERMLOG);
                this.getView().showMessage(getMsg_NoRightToOperate());
            }
        } else if (propName.equals(PROP_SYS_AUTHORITY)) {
            boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId(), "10");
            if (!adminUser) {
                // 刷新界面参数值
                this.getModel().beginInit();
                this.getModel().setValue(PROP_SYS_AUTHORITY, PermCommonUtil.isEnableSysAuthority());
                this.getModel().endInit();
                this.getView().updateView(PROP_SYS_AUTHORITY);
                this.getView().showMessage(getMsg_NoRightToOperate());
            } else {
                // Reads the first change-set entry and unboxes it as Boolean; only turning the
                // switch off needs confirmation.
                boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
                if (!newValue) {
                    // 关闭参数时，弹出确认提示
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CLEAR_NORMAL_SYS_AUTHORITY,
                            this);
                    // Button captions keyed by MessageBoxResult values; the Yes key is what
                    // confirmCallBack tests for.
                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                            ResManager.loadKDString("取消", "PermSysParamFormPlugin_1", "bos-permission-formplugin",
                                    new Object[0]));
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                            ResManager.loadKDString("确定", "PermSysParamFormPlugin_2",
                                            "bos-permission-formplugin", new Object[0]));
                    MessageBoxOptions options = MessageBoxOptions.OKCancel;

                    String msg = ResManager.loadKDString(
                            "关闭此参数，将会收回用户通过非管理员方式授予的“系统服务云”和“基础服务云”的权限，并且之后普通用户不可再被授予“系统服务云”和“基础服务云”权限。",
                            "PermSysParamFormPlugin_3", "bos-permission-formplugin", new Object[0]);
                    // The dialog does not block; the user's answer arrives in confirmCallBack, and
                    // the field keeps its new value until then.
                    this.getView().showConfirm(msg, this.getModel().getChangeDesc(),
                            options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                }
            }
        }else if(propName.equals(PROP_ALLUSERAPP_CHECKPERMTIGHT)) {
            boolean adminUser = PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId(), "10");
            if (!adminUser) {
                // 刷新界面参数值
                this.getModel().beginInit();
                this.getModel().setValue(PROP_ALLUSERAPP_CHECKPERMTIGHT, PermCommonUtil.isEnableAllUserAppCheckPermTight());
                this.getModel().endInit();
                this.getView().updateView(PROP_ALLUSERAPP_CHECKPERMTIGHT);
                this.getView().showMessage(getMsg_NoRightToOperate());
            }
        }

    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Only the sysauthority-off confirmation is handled here; other callback ids are ignored.
        if(CLEAR_NORMAL_SYS_AUTHORITY.equals(callBackId)) {
            if(event.getResult() == MessageBoxResult.Yes) {
                getPageCache().put(PGCACHEKEY_NEEDCLEAR, "true"); //暂存“需要清理普通用户通过非管理员方式授予的系统数据”标记,供保存操作后续逻辑使用
            }else {
                //取消关闭参数
                // 刷新界面参数值
                this.getModel().beginInit();
                // Declining restores the persisted value and sets no flag, so the following save
                // revokes nothing.
                this.getModel().setValue(PROP_SYS_AUTHORITY, PermCommonUtil.isEnableSysAuthority());
                this.getModel().endInit();
                this.getView().updateView(PROP_SYS_AUTHORITY);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // 1. 校验是否是表单插件操作
        if (!(e.getSource() instanceof FormOperate)) {
            return;
        }
        FormOperate formOperate = (FormOperate) e.getSource();
        // For the save key, the persisted sysauthority value is cached as "true" or "false" under
        // the property name before saving, so afterDoOperation can compare it with the saved model
        // value.
        String opKey = formOperate.getOperateKey();
        // 2. 记录操作
        if (PermSysParamFormPlugin.OPKEY_SAVE.equals(opKey)) {
            // 操作前，保存下参数值到缓存
            getPageCache().put(PROP_SYS_AUTHORITY, String.valueOf(PermCommonUtil.isEnableSysAuthority()));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // 记录操作
        if (PermSysParamFormPlugin.OPKEY_SAVE.equals(opKey)) {
            // 清理缓存
            CacheMrg.clearAllCache();
            // Both sides are compared as strings; a missing cache entry or null model value never
            // matches "true" or "false", so no log is written.
            String sysAuthOldValue = getPageCache().get(PROP_SYS_AUTHORITY);
            String sysAuthNewValue = String.valueOf(this.getModel().getValue(PROP_SYS_AUTHORITY));
            boolean success = e.getOperationResult().isSuccess();
            String needClearFlag = getPageCache().get(PGCACHEKEY_NEEDCLEAR);
            // The revoke runs only when the save succeeded and the user confirmed switching off.
            if(success && "true".equals(needClearFlag)){
               //清理普通用户通过非管理员方式授予的系统数据
                try {
                    // The StringBuilder passed in is not read afterwards here.
                    SysAuthorityUpgradeUtil.notAllowSysAuthority(new StringBuilder());
                } catch (Exception e1) {
                    // On failure the error is logged and shown, and the field is reset to the
                    // value read back through PermCommonUtil.
                    logger.warn("PermSysParamFormPlugin clear sysauthority error", e1);
                    this.getView().showErrorNotification(ResManager.loadKDString("取消相关“系统服务云和基础服务云”授权失败，详情请查看日志。",
                            "PermSysParamFormPlugin_4", "bos-permission-formplugin", new Object[0]));
                    //清理失败则恢复为当前参数值
                    this.getModel().beginInit();
                    this.getModel().setValue(PROP_SYS_AUTHORITY, PermCommonUtil.isEnableSysAuthority());
                    this.getModel().endInit();
                    this.getView().updateView(PROP_SYS_AUTHORITY);
                }
            }
            // Removed whatever the outcome, so a later save needs a new confirmation before
            // revoking again.
            getPageCache().remove(PGCACHEKEY_NEEDCLEAR);
            
            //记录日志
            if (success && "true".equals(sysAuthOldValue) && "false".equals(sysAuthNewValue)) {
                // 关闭系统参数
                // 存储 多语对象
                MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("关闭参数",
                        "PermSysParamFormPlugin_5", "bos-permission-formplugin");
                // Reached only when a successful save changed the value from true to false; a save
                // that keeps the value unchanged logs nothing.
                MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge(
                        "关闭参数：可对“系统服务云”和“基础服务云”授权，并清理了非管理员授权中的系统应用权限（系统服务云全部权限和基础服务云的部分权限）",
                        "PermSysParamFormPlugin_6", "bos-permission-formplugin");
                // 存储 非多语对象
                String[] opDescParam = null;
                // The same description text is also loaded as a plain resolved string and passed
                // next to the multi-language bridge.
                String oldOpDescription = ResManager.loadKDString(
                        "关闭参数：可对“系统服务云”和“基础服务云”授权，并清理了非管理员授权中的系统应用权限（系统服务云全部权限和基础服务云的部分权限）",
                        "PermSysParamFormPlugin_6", "bos-permission-formplugin", new Object[0]);
                // Logged against form "bos_base_parameter" with operation key "donothing", the
                // same key the save uses.
                PermCommonUtil.addLog(null, "bos_base_parameter", null, "1", "donothing", opNameLangEnumBridge,
                        opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, null);
            } else if(success && "false".equals(sysAuthOldValue) && "true".equals(sysAuthNewValue)) {
                //开启
             // 存储 多语对象
                MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("开启参数",
                        "PermSysParamFormPlugin_7", "bos-permission-formplugin");
                // Reached when a successful save changed the value from false to true; this
                // mirrors the closing log with its own texts.
                MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge(
                        "开启参数：可对“系统服务云”和“基础服务云”授权",
                        "PermSysParamFormPlugin_8", "bos-permission-formplugin");
                // 存储 非多语对象
                String[] opDescParam = null;
                String oldOpDescription = ResManager.loadKDString(
                        "开启参数：可对“系统服务云”和“基础服务云”授权",
                        "PermSysParamFormPlugin_8", "bos-permission-formplugin", new Object[0]);
                PermCommonUtil.addLog(null, "bos_base_parameter", null, "1", "donothing", opNameLangEnumBridge,
                        opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, null);
            }
        }
    }
}
