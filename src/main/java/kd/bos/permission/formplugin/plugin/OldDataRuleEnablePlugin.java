/*
 * Backs a settings form that switches permission data-rule options kept in a single record with id
 * 1 of entity perm_olddataruleenable: the old or new data rule, property collapse, and the new
 * model for role general policies. A checkbox change is not applied at once. propertyChanged puts
 * the box back to its old value and opens a confirmation that carries the requested value. On Yes,
 * confirmCallBack writes the record, saves it, clears all permission caches, shows a notice and
 * writes a log entry. The upgrade button also goes through a confirmation, runs
 * UpgradeRoleDataRuleNewModelUtil.upgrade, and on success ticks the new-rule boxes;
 * afterCreateNewData fills the form from the stored record, and preOpenForm admits only super or
 * admin users.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.UpgradeRoleDataRuleNewModelUtil;
import kd.bos.permission.formplugin.preOpenPermFormCheck;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class OldDataRuleEnablePlugin extends AbstractBasePlugIn implements preOpenPermFormCheck {
    /**
     * Public entity key; it is also passed as the entity type of every log entry written in
     * confirmCallBack.
     */
    public static final String OLDDATARULE_ENABLE_ENTTYPE = "perm_olddataruleenable";
    /**
     * Resource project key passed to every ResManager and MultiLangEnumBridge lookup in this
     * class.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";
    private static final String PROP_ENABLE_OLDDATARULE = "enable_olddatarule";
    private static final String PROP_ENABLE_NEWDATARULE = "enable_newdatarule";
    private static final String PROP_ENABLE_PROPCOLLAPSE = "enable_propcollapse";
    private static final String PROP_ENABLE_ROLEDR_NEWMODEL = "enable_roledr_newmodel";//角色通用策略使用新模型

    /**
     * Both button keys also serve as confirmation callback ids, which lets confirmCallBack tell
     * button confirmations apart from checkbox confirmations, whose ids are property names.
     */
    private static final String BTN_UPDATE = "btn_update";
    private static final String BTN_TEST = "buttonap_test";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册按钮点击事件
        this.addClickListeners(new String[]{
                BTN_UPDATE, BTN_TEST
        });
    }

    /**
     * Routes on the callback id. The two button ids are handled and return early. Any other id is
     * a property name, and the custom value holds the requested checkbox value as the text "true"
     * or "false", as set by propertyChanged.
     */
    public void confirmCallBack(final MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        final String callBackId = evt.getCallBackId();
        String customValue = evt.getCustomVaule();
        // Boolean.valueOf gives false for null or for any text other than "true" in any letter
        // case, so button confirmations, which carry an empty value, yield false here.
        Boolean newValue = Boolean.valueOf(customValue);

        if (StringUtils.isEmpty(callBackId)) {
            return;
        }

        final MessageBoxResult result = evt.getResult();
        // Cancel or close persists nothing, so a checkbox keeps the reverted value that
        // propertyChanged put back.
        if (!result.equals(MessageBoxResult.Yes)) {
            return;
        }

        if (BTN_UPDATE.equals(callBackId)) {
            StringBuilder processInfo = new StringBuilder();
            // upgrade stays false if the upgrade call throws, so the catch branch reports a
            // failure that includes the exception message.
            boolean upgrade = false;
            try {
                // The returned PermResult supplies both the success flag and the message appended
                // to the progress text.
                PermResult permResult = UpgradeRoleDataRuleNewModelUtil.upgrade(0);
                upgrade = permResult.isOk();
                processInfo.append(permResult.getMsg());
                showUpdateResult(upgrade, processInfo);
            } catch (Exception e) {
                showUpdateResult(upgrade, processInfo.append(e.getMessage()));
            }
            return;
        } else if (BTN_TEST.equals(callBackId)) {
            deleteTestData();
            return;
        }

        // loadFromDB inserts and saves a default record with id 1 when none exists, so an existing
        // record is returned here.
        DynamicObject oldDataRuleEnableDObj = loadFromDB();
        if (oldDataRuleEnableDObj == null) {
            oldDataRuleEnableDObj = BusinessDataServiceHelper.newDynamicObject("perm_olddataruleenable");
            oldDataRuleEnableDObj.set("id", 1L);
        } else {
            oldDataRuleEnableDObj.set("modifydate", new Date());
        }

        // Only one of enableInfo or disableInfo is filled, according to newValue. If callBackId
        // matches none of the three properties, both stay empty and the record is still saved with
        // only a new modifydate.
        String enableInfo = "";
        String disableInfo = "";
        MultiLangEnumBridge opDescLangEnumBridge = null;

        if (PROP_ENABLE_ROLEDR_NEWMODEL.equals(callBackId)) {
            oldDataRuleEnableDObj.set(PROP_ENABLE_ROLEDR_NEWMODEL, newValue);
            if (newValue) {
                enableInfo = ResManager.loadKDString("启用“新模型”。", "OldDataRuleEnablePlugin_11", SYSTEM_TYPE, new Object[0]);
                opDescLangEnumBridge =new MultiLangEnumBridge( "启用“新模型”。","OldDataRuleEnablePlugin_11", SYSTEM_TYPE);
            } else {
                disableInfo = ResManager.loadKDString("禁用“新模型”。", "OldDataRuleEnablePlugin_12", SYSTEM_TYPE, new Object[0]);
                opDescLangEnumBridge =new MultiLangEnumBridge( "禁用“新模型”。","OldDataRuleEnablePlugin_12", SYSTEM_TYPE);
            }

            // updateView comes after endInit so the control shows the value that was set during
            // init.
            getModel().beginInit();
            getModel().setValue(PROP_ENABLE_ROLEDR_NEWMODEL, newValue);
            getModel().endInit();
            getView().updateView(PROP_ENABLE_ROLEDR_NEWMODEL);

        } else if (PROP_ENABLE_NEWDATARULE.equals(callBackId)) {
            getModel().beginInit();
            if (newValue) {
                enableInfo = ResManager.loadKDString("启用“新数据规则”。", "OldDataRuleEnablePlugin_7", SYSTEM_TYPE, new Object[0]);
                opDescLangEnumBridge = new MultiLangEnumBridge("启用“新数据规则”。","OldDataRuleEnablePlugin_7", SYSTEM_TYPE);
                getModel().setValue(PROP_ENABLE_OLDDATARULE, Boolean.FALSE);
                getModel().setValue(PROP_ENABLE_NEWDATARULE, Boolean.TRUE);
                oldDataRuleEnableDObj.set(PROP_ENABLE_OLDDATARULE, Boolean.FALSE);
                //新数据规则下显示新模型选项
                getView().setVisible(Boolean.TRUE, PROP_ENABLE_ROLEDR_NEWMODEL);
            } else {
                disableInfo = ResManager.loadKDString("启用“旧数据规则”。", "OldDataRuleEnablePlugin_6", SYSTEM_TYPE, new Object[0]);
                opDescLangEnumBridge = new MultiLangEnumBridge("启用“旧数据规则”。","OldDataRuleEnablePlugin_6", SYSTEM_TYPE);
                getModel().setValue(PROP_ENABLE_OLDDATARULE, Boolean.TRUE);
                getModel().setValue(PROP_ENABLE_NEWDATARULE, Boolean.FALSE);
                oldDataRuleEnableDObj.set(PROP_ENABLE_OLDDATARULE, Boolean.TRUE);
                // Under the old rule the new-model option is hidden, which matches what
                // afterCreateNewData does on load.
                getView().setVisible(Boolean.FALSE, PROP_ENABLE_ROLEDR_NEWMODEL);

            }
            getModel().endInit();
            getView().updateView(PROP_ENABLE_OLDDATARULE);
            getView().updateView(PROP_ENABLE_NEWDATARULE);
        } else if (PROP_ENABLE_PROPCOLLAPSE.equals(callBackId)) {
            oldDataRuleEnableDObj.set(PROP_ENABLE_PROPCOLLAPSE, newValue);

            if (newValue) {
                enableInfo = ResManager.loadKDString("启用“属性压缩”。", "OldDataRuleEnablePlugin_9", SYSTEM_TYPE, new Object[0]);
                opDescLangEnumBridge =new MultiLangEnumBridge( "启用“属性压缩”。","OldDataRuleEnablePlugin_9", SYSTEM_TYPE);
            } else {
                disableInfo = ResManager.loadKDString("禁用“属性压缩”。", "OldDataRuleEnablePlugin_10", SYSTEM_TYPE, new Object[0]);
                opDescLangEnumBridge =new MultiLangEnumBridge( "禁用“属性压缩”。","OldDataRuleEnablePlugin_10", SYSTEM_TYPE);
            }

            getModel().beginInit();
            getModel().setValue(PROP_ENABLE_PROPCOLLAPSE, newValue);
            getModel().endInit();
            getView().updateView(PROP_ENABLE_PROPCOLLAPSE);
        }

        // The record is saved before all permission caches are cleared, so cached permission data
        // cannot outlive the new settings.
        SaveServiceHelper.save(new DynamicObject[]{oldDataRuleEnableDObj});
        // 清除所有缓存
        PermissionServiceHelper.clearAllCache();

        // The result of this lookup is discarded; the bridge on the next line carries the same key
        // for the log.
        ResManager.loadKDString("保存", "OldDataRuleEnablePlugin_5", SYSTEM_TYPE, new Object[0]);
        MultiLangEnumBridge opNameLangEnumBridge =new MultiLangEnumBridge( "保存","OldDataRuleEnablePlugin_5", SYSTEM_TYPE);
        String[] opDescParam = null;
        // newValue picks which text is shown for 20000 ms and logged. When the new data rule is
        // turned off, disableInfo reads as enabling the old rule.
        if (newValue) {
            getView().showSuccessNotification(enableInfo, 20000);

            // The log entry uses the callback id (the property name) and the same text as the
            // notification.
            PermCommonUtil.addLog(null, OLDDATARULE_ENABLE_ENTTYPE, null, "1", callBackId, opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, enableInfo, null, null, "secm");
        } else {
            getView().showSuccessNotification(disableInfo, 20000);

            PermCommonUtil.addLog(null, OLDDATARULE_ENABLE_ENTTYPE, null, "1", callBackId, opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, disableInfo, null, null, "secm");
        }

    }

    private void deleteTestData() {
    }

    /**
     * Acts only when upBool is true: it unticks the old rule and ticks both the new rule and the
     * new model in the form model. false leaves the boxes alone. Nothing is saved here.
     */
    private void updateChkBox_enableOldDataRule(boolean upBool) {
        if (upBool) {
            getModel().beginInit();
            getModel().setValue(PROP_ENABLE_OLDDATARULE, Boolean.valueOf(!upBool));
            getModel().setValue(PROP_ENABLE_NEWDATARULE, Boolean.valueOf(upBool));
            getModel().setValue(PROP_ENABLE_ROLEDR_NEWMODEL, Boolean.valueOf(upBool));
            getModel().endInit();

            getView().updateView(PROP_ENABLE_OLDDATARULE);
            getView().updateView(PROP_ENABLE_NEWDATARULE);
            getView().updateView(PROP_ENABLE_ROLEDR_NEWMODEL);
        }
    }

    /**
     * Button presses open confirmations only; the real work runs in confirmCallBack under the
     * button's key.
     */
    public void click(EventObject evt) {
        super.click(evt);

        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();

        if (BTN_UPDATE.equals(key)) {
            // Reads the form model, not the stored record. Boolean.TRUE.equals treats a null value
            // as not ticked.
            Boolean enableNewDataRule = (Boolean) this.getModel().getValue(PROP_ENABLE_NEWDATARULE);
            Boolean enableNewModel = (Boolean) this.getModel().getValue(PROP_ENABLE_ROLEDR_NEWMODEL);
            //角色通用策略升级时机以新数据规则和新模型判断
            if (Boolean.TRUE.equals(enableNewDataRule) && Boolean.TRUE.equals(enableNewModel)) {
                String finishInfo = ResManager.loadKDString("当前已启用新数据规则，以及通用角色新数据规则的新模型，无升级处理。", "OldDataRuleEnablePlugin_13", SYSTEM_TYPE, new Object[0]);
                getView().showSuccessNotification(finishInfo);
                return;
            }
            // On Yes, the callback id BTN_UPDATE sends control to the upgrade branch of
            // confirmCallBack.
            getView().showConfirm(ResManager.loadKDString("升级将把旧表数据加载转换后写入新数据模型，确定继续吗？", "OldDataRuleEnablePlugin_2", SYSTEM_TYPE, new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_UPDATE));
        } else if (BTN_TEST.equals(key)) {
            // The empty custom value reaches confirmCallBack, where it is read as false, before
            // deleteTestData runs.
            getView().showConfirm(
                    getConfirmMessge_readTipsAndKnowResult(),
                    null,
                    MessageBoxOptions.OKCancel,
                    null,
                    new ConfirmCallBackListener(BTN_TEST),
                    null,
                    "");
        }
    }

    /**
     * Puts the progress text into the localized template through %1$s. For example, if processInfo
     * is "ok", the success text is the localized "upgrade succeeded." followed by "ok". Success
     * also shows the new-model option. The checkbox update afterwards has no effect on failure,
     * and none of these form changes are saved here.
     */
    private void showUpdateResult(boolean upgrade, StringBuilder processInfo) {
        String processInfoStr = processInfo.toString();
        if (upgrade) {
            getView().showSuccessNotification(new StringBuilder()
                            .append(String.format(ResManager.loadKDString("升级成功。%1$s", "OldDataRuleEnablePlugin_3", SYSTEM_TYPE, new Object[0]), processInfoStr))
                            .toString(),
                    20000);

            getView().setVisible(Boolean.TRUE, PROP_ENABLE_ROLEDR_NEWMODEL);
        } else {
            getView().showErrorNotification(new StringBuilder()
                    .append(String.format(ResManager.loadKDString("升级失败。%1$s", "OldDataRuleEnablePlugin_4", SYSTEM_TYPE, new Object[0]), processInfoStr))
                    .toString());
        }

        updateChkBox_enableOldDataRule(upgrade);
    }

    /**
     * Always uses the fixed id 1. A missing record is created with old rule, property collapse and
     * new model all false, then saved so later loads find it; these defaults mean the new data
     * rule is on.
     */
    private DynamicObject loadFromDB() {
        DynamicObject oldDataRuleEnableDObj = BusinessDataServiceHelper.loadSingle(Long.valueOf(1L), "perm_olddataruleenable");
        if (oldDataRuleEnableDObj == null) {
            oldDataRuleEnableDObj = BusinessDataServiceHelper.newDynamicObject("perm_olddataruleenable");
            oldDataRuleEnableDObj.set("id", 1L);
            oldDataRuleEnableDObj.set(PROP_ENABLE_OLDDATARULE, Boolean.FALSE);
            oldDataRuleEnableDObj.set(PROP_ENABLE_PROPCOLLAPSE, Boolean.FALSE);
            oldDataRuleEnableDObj.set(PROP_ENABLE_ROLEDR_NEWMODEL, Boolean.FALSE);

            SaveServiceHelper.save(new DynamicObject[]{oldDataRuleEnableDObj});
        }
        return oldDataRuleEnableDObj;
    }

    private String getConfirmMessge_readTipsAndKnowResult() {
        return ResManager.loadKDString("请先阅读Tips以知悉切换后果，确定继续吗？", "OldDataRuleEnablePlugin_14", SYSTEM_TYPE, new Object[0]);
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // While the revert below runs, the flag makes any propertyChanged call it raises return
        // early, so the revert is not handled as a new user change. It is cleared after the revert.
        String skipKey = "skipPropertyChanged";
        Object skyObj = this.getPageCache().get(skipKey);
        if (skyObj != null) {
            this.getPageCache().remove(skipKey);
            return;
        }

        String propName = e.getProperty().getName();
        // Only the first row of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Boolean newValue = (Boolean) changeData.getNewValue();

        // A cleared value counts as false, so the confirmation carries "false".
        if (null == newValue) {
            newValue = Boolean.FALSE;
        }

        if (PROP_ENABLE_NEWDATARULE.equals(propName)) {
            this.getModel().beginInit();
            this.getPageCache().put(skipKey, "1");
            // Example: the user ticks the new data rule, so newValue is true. The box is set back
            // to false here, the confirmation carries "true", and only on Yes does confirmCallBack
            // set it to true and persist it.
            this.getModel().setValue(PROP_ENABLE_NEWDATARULE, Boolean.valueOf(!newValue.booleanValue()));
            this.getModel().endInit();
            this.getView().updateView(PROP_ENABLE_NEWDATARULE);

            this.getView().showConfirm(getConfirmMessge_readTipsAndKnowResult(),
                    null,
                    MessageBoxOptions.OKCancel,
                    null,
                    new ConfirmCallBackListener(PROP_ENABLE_NEWDATARULE),
                    null,
                    newValue.toString());
        } else if (PROP_ENABLE_PROPCOLLAPSE.equals(propName)) {
            this.getModel().beginInit();
            this.getPageCache().put(skipKey, "1");
            this.getModel().setValue(PROP_ENABLE_PROPCOLLAPSE, Boolean.valueOf(!newValue.booleanValue()));
            this.getModel().endInit();
            this.getView().updateView(PROP_ENABLE_PROPCOLLAPSE);

            this.getView().showConfirm(getConfirmMessge_readTipsAndKnowResult(),
                    null,
                    MessageBoxOptions.OKCancel,
                    null,
                    new ConfirmCallBackListener(PROP_ENABLE_PROPCOLLAPSE),
                    null,
                    newValue.toString());
        } else if (PROP_ENABLE_ROLEDR_NEWMODEL.equals(propName)) {
            this.getModel().beginInit();
            this.getPageCache().put(skipKey, "1");
            this.getModel().setValue(PROP_ENABLE_ROLEDR_NEWMODEL, Boolean.valueOf(!newValue.booleanValue()));
            this.getModel().endInit();
            this.getView().updateView(PROP_ENABLE_ROLEDR_NEWMODEL);

            this.getView().showConfirm(getConfirmMessge_readTipsAndKnowResult(),
                    null,
                    MessageBoxOptions.OKCancel,
                    null,
                    new ConfirmCallBackListener(PROP_ENABLE_ROLEDR_NEWMODEL),
                    null,
                    newValue.toString());
        }

        // Clears the flag whether or not the revert raised a nested call, so the next real user
        // change is not skipped.
        this.getPageCache().remove(skipKey);

        // Marks the model unchanged so the reverted edit does not count as unsaved data on the
        // form.
        this.getModel().setDataChanged(false);
    }

    /**
     * Fills the form from the stored record. For example, stored old=true gives old box true, new
     * box false, and a hidden new-model option. Stored old=false shows the new rule ticked.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        DynamicObject loadFromDB = loadFromDB();
        boolean enableOldDataRule = loadFromDB.getBoolean(PROP_ENABLE_OLDDATARULE);
        boolean enablePropCollapse = loadFromDB.getBoolean(PROP_ENABLE_PROPCOLLAPSE);
        boolean enableRoleDrNewMdl = loadFromDB.getBoolean(PROP_ENABLE_ROLEDR_NEWMODEL);

        this.getModel().beginInit();
        this.getModel().setValue(PROP_ENABLE_OLDDATARULE, Boolean.valueOf(enableOldDataRule));
        this.getModel().setValue(PROP_ENABLE_NEWDATARULE, Boolean.valueOf(!enableOldDataRule));
        if (enableOldDataRule) {//隐藏角色通用策略使用新模型选项
            this.getView().setVisible(Boolean.FALSE, PROP_ENABLE_ROLEDR_NEWMODEL);
        }
        this.getModel().setValue(PROP_ENABLE_PROPCOLLAPSE, Boolean.valueOf(enablePropCollapse));
        this.getModel().setValue(PROP_ENABLE_ROLEDR_NEWMODEL, Boolean.valueOf(enableRoleDrNewMdl));
        this.getModel().endInit();

        // Refreshes every control once, after all values have been set during init.
        this.getView().updateView();
    }

    /**
     * The shared preOpenPermForm check runs first. Opening is then cancelled with a message unless
     * the current user is a super user or an admin user.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 仅全功能用户或管理员可使用
        preOpenPermForm(e);

        long userId = RequestContext.get().getCurrUserId();
        if (!(PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId))) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能", "OldDataRuleEnablePlugin_8", SYSTEM_TYPE, new Object[0]));
            return;
        }
    }
}
