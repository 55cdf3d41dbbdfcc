/*
 * Drives a form with one enable_admin checkbox that switches between old administrator mode and
 * new admin-group mode, plus a button that converts old administrators into admin groups.
 * preOpenForm decides who may open the form, and afterCreateNewData loads the stored fenable flag
 * into the checkbox. Toggling the checkbox reaches propertyChanged. Turning it on asks for
 * confirmation first. Turning it off checks t_perm_admingroup and writes at once. Confirmations
 * return to confirmCallBack, keyed by BTN_UPDATE or USE_OLD, which runs the upgrade or persists
 * the flag, clears permission caches and writes an operation log. Programmatic checkbox resets are
 * wrapped in beginInit/endInit.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.UpgradeAdminUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 切换系统管理员插件
 *
 */
public class OldAdminEnablePlugin extends AbstractBasePlugIn {
    /**
     * Resource project key passed to every ResManager.loadKDString and MultiLangEnumBridge call
     * here, so all texts resolve from one project.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";




	/**
	 * Entity type number passed to PermCommonUtil.addLog for both log entries this plugin writes.
	 */
	public static final String OLDADMIN_ENABLE_ENTTYPE = "perm_oldadminenable";

	private static final String PROP_ENABLE_ADMIN = "enable_admin";
    private static final String BTN_UPDATE = "btn_update";

    /**
     * Callback id for the enable-old-admin confirmation; the same text is also passed as the
     * operation key of that log entry.
     */
    private static final String USE_OLD = "user_old";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would never receive events from the upgrade button.
        this.addClickListeners(BTN_UPDATE);
    }

	/**
	 * 确认框回调
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		MessageBoxResult result = evt.getResult();
		// Only a Yes answer runs the upgrade; any other result for BTN_UPDATE falls through and
		// does nothing.
		if (BTN_UPDATE.equals(callBackId) && result.equals(MessageBoxResult.Yes)){
			StringBuilder processInfo = new StringBuilder();
			// Starts false so that if upgrade throws, showUpdateResult reports failure with the
			// exception message appended to whatever progress text was already collected.
			boolean upgrade = false;
			try {
				// 执行升级
				upgrade = UpgradeAdminUtil.upgrade(0, processInfo, 2);
				showUpdateResult(upgrade, processInfo);
			} catch (Exception e) {
				showUpdateResult(upgrade, processInfo.append(e.getMessage()));
			}
		} else if (USE_OLD.equals(callBackId) && result.equals(MessageBoxResult.Yes)){
			// The flag is written to the database before the caches are cleared, so nothing cached
			// still holds the previous flag once clearing is done.
			updateEnableDbStatus(Boolean.TRUE);

			clearCache(); // 清除数权缓存

			// 记日志
            String oldOpDescription = ResManager.loadKDString("启用“旧版管理员”。",
                    "OldAdminEnablePlugin_0",      SYSTEM_TYPE,
                    new Object[0]);
			getView().showSuccessNotification(oldOpDescription, 20_000);

			MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("保存",
					"OldAdminEnablePlugin_1", SYSTEM_TYPE);
			MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("启用“旧版管理员”。",
					"OldAdminEnablePlugin_0", SYSTEM_TYPE);

			String[] opDescParam = null;
			// Logs the switch under operation key "user_old"; the description bridge reuses
			// resource id OldAdminEnablePlugin_0, matching the notification text above.
			PermCommonUtil.addLog(null, OldAdminEnablePlugin.OLDADMIN_ENABLE_ENTTYPE, null, "1",
					"user_old", opNameLangEnumBridge, opDescLangEnumBridge, opDescParam,
					oldOpDescription, null, null,"secm");
		}
		// 放弃
		else if(USE_OLD.equals(callBackId) && result.equals(MessageBoxResult.Cancel)){
			// The user declined to enable old admins, and propertyChanged wrote nothing for that
			// case, so only the checkbox is put back to false and redrawn.
			this.getModel().beginInit();
			this.getModel().setValue(PROP_ENABLE_ADMIN, Boolean.FALSE);
			this.getModel().endInit();
			this.getView().updateView(PROP_ENABLE_ADMIN);
		}
	}

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctrl = (Control) evt.getSource();
        String key = ctrl.getKey();

        // 升级按钮 点击事件
        if (BTN_UPDATE.equals(key)) {
            // The checkbox reflects the stored flag, so the upgrade is refused while new admin
            // mode is active.
            Boolean enableOldAdmin = (Boolean)this.getView().getModel().getValue(PROP_ENABLE_ADMIN);
            if (!enableOldAdmin) {
                this.getView().showMessage(ResManager.loadKDString("当前正在启用新管理员，不允许进行升级。如需升级，请先切换至旧管理员。",
                		"OldAdminEnablePlugin_2",	   SYSTEM_TYPE,
                                new Object[0]));
                return;
            }
            // The upgrade itself runs only in confirmCallBack, after the user confirms this
            // dialog.
            this.getView()
                    .showConfirm(ResManager.loadKDString("即将把“旧管理员”转化为新“管理员分组”，您确定继续吗？",
                    		"OldAdminEnablePlugin_3",     SYSTEM_TYPE,
                                    new Object[0]),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(BTN_UPDATE));

        }

    }

    /**
     * On success, non-empty progress text is joined with " : ", giving for example the success
     * text + " : x" when the text is "x". On failure the text is appended with no separator.
     */
    private void showUpdateResult(boolean upgrade, StringBuilder processInfo) {
        String processInfoStr = processInfo.toString();
        if (upgrade){
            if (StringUtils.isNotEmpty(processInfoStr)){
                processInfoStr = " : " + processInfoStr;
            }

            this.getView().showSuccessNotification(ResManager.loadKDString("升级成功。",
                    "OldAdminEnablePlugin_4",     SYSTEM_TYPE,
                    new Object[0]) + processInfoStr, 20_000);
        }else{
            this.getView().showErrorNotification(ResManager.loadKDString("升级失败。",
                    "OldAdminEnablePlugin_5",     SYSTEM_TYPE,
                    new Object[0]) + processInfoStr);
        }
        updateChkBox_enableAdmin(upgrade);
    }

    /**
     * 升级成功之后，要取消选中启用旧管理员
     * @param upgradeStatus 升级是否成功
     */
    private void updateChkBox_enableAdmin(boolean upgradeStatus) {
        // Only a successful upgrade unticks the checkbox; a failed one leaves it ticked. This
        // changes only the model and view, with no database write.
        if(upgradeStatus) {
            this.getModel().beginInit();
            this.getModel().setValue(PROP_ENABLE_ADMIN,  Boolean.valueOf(!upgradeStatus));
            this.getModel().endInit();
            this.getView().updateView(PROP_ENABLE_ADMIN);
        }
    }

    // 处理启用管理员处理修改的事件
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 获取改变后的属性和值
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is read, so a non-empty change set is assumed.
        ChangeData data = changeSet[0];

        Boolean newValue  = (Boolean)data.getNewValue();

        // 为了验证是否需要跳过这个方法
        String skip = getPageCache().get("skip");
        if (StringUtils.isNotEmpty(skip)) {
            getPageCache().remove("skip");
            return;
        }

        ResManager.loadKDString("保存", "OldAdminEnablePlugin_1", SYSTEM_TYPE, new Object[0]);


        // Turning old admins on writes nothing yet; the database update happens in confirmCallBack
        // only after Yes.
        if (newValue){// enable_admin=true
            this.getView().showConfirm(ResManager.loadKDString("启用旧管理员，在新版管理员模式中数据的变动无法同步到旧版管理员模式中，您确定继续吗？","OldAdminEnablePlugin_6", SYSTEM_TYPE, new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(USE_OLD));

        }else{//enable_admin=false

            // 存在管理员分组时才能启用新版管理员
            String sql = " SELECT count(*) num  FROM t_perm_admingroup ";
            // Returns TRUE only when the count is above zero; a zero count or no rows gives FALSE,
            // which blocks the switch.
            boolean canUserNewAdmin = DB.query(DBRoute.basedata, sql, new ResultSetHandler<Boolean>() {
                @Override
                public Boolean handle(ResultSet rs) throws SQLException {
                    while (rs.next()) {
                        long num = rs.getLong("num");
                        if (num > 0L) {
                            return Boolean.TRUE;
                        }
                    }
                    return Boolean.FALSE;
                }
            });
            if (canUserNewAdmin) {
                // Here newValue is false, so fenable is stored as '0', then caches are cleared and
                // the switch is logged under "enablenewadmin".
                updateEnableDbStatus(newValue);

                clearCache(); // 清除数权缓存


                // 记日志

                String oldOpDescription = ResManager.loadKDString("禁用“旧版管理员”，启用“新版管理员”，成功。","OldAdminEnablePlugin_7",SYSTEM_TYPE, new Object[0]);

                this.getView().showSuccessNotification(oldOpDescription, 20_000);

				MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("保存",
						"OldAdminEnablePlugin_1", SYSTEM_TYPE);
				MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("禁用“旧版管理员”，启用“新版管理员”，成功。",
						"OldAdminEnablePlugin_7", SYSTEM_TYPE);
                String[] opDescParam = null;
				PermCommonUtil.addLog(null, OldAdminEnablePlugin.OLDADMIN_ENABLE_ENTTYPE, null,
						"1", "enablenewadmin", opNameLangEnumBridge, opDescLangEnumBridge,
						opDescParam, oldOpDescription, null, null, "secm");
            }else {
                // New admin mode has no admin groups yet, so the checkbox is forced back to true
                // below and nothing is written.
                this.getView().showMessage(ResManager.loadKDString("“新版管理员”尚未初始化，不能启用。","OldAdminEnablePlugin_8",SYSTEM_TYPE, new Object[0]));

                // Marks the revert below to be skipped; the flag is cleared once the revert is
                // done, because a change made in init mode fires no propertyChanged call.
                getPageCache().put("skip", "true"); /*----------将事件跳过-----------*/
                // 将enable_admin字段 改成 true
                this.getModel().beginInit();
                this.getModel().setValue(PROP_ENABLE_ADMIN,  Boolean.valueOf(true));
                this.getModel().endInit();
                this.getView().updateView(PROP_ENABLE_ADMIN);
                getPageCache().remove("skip");
            }
        }
        // The flag is stored by direct SQL rather than by saving the form, so the model is marked
        // unchanged after every path.
        getModel().setDataChanged(false);
    }


    /**
     * Updates the single row identified by the fid returned from UpgradeAdminUtil.loadFromDB,
     * storing fenable as '1' or '0' and recording the current user as modifier.
     */
    private void updateEnableDbStatus(Boolean newValue) {
        Map<String, Object> enableMap = UpgradeAdminUtil.loadFromDB();

        StringBuilder sql = new StringBuilder();
        sql.append("update t_perm_oldadminenable");
        sql.append(" set fmodifytime = now(), ");
        sql.append("fmodifierid=").append(Long.valueOf(RequestContext.get().getUserId())).append(", ");


        sql.append("fenable = ").append(newValue.booleanValue()?"'1'":"'0'");
        sql.append(" where fid= ").append(enableMap.get("fid"));
		DB.execute(DBRoute.basedata, sql.toString());
    }

    /**
     * 清空权限缓存
     */
    private void clearCache() {
        // Clears the general permission caches first, then the cached old-admin-enabled state, so
        // both pick up the new flag.
        CacheMrg.clearAllCache();
        // 更新旧管理员启用状态的cache
        CacheMrg.clearHasEnableOldAdmin();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A null or empty fenable, or "0", shows the checkbox unticked; any other value, such as
        // "1", shows it ticked.
        Map<String, Object> enableMap = UpgradeAdminUtil.loadFromDB();

        String fenable = (String) enableMap.get("fenable");
        boolean enableOldDataRule = true;

        if (StringUtils.isEmpty(fenable) || "0".equals(fenable)){
            enableOldDataRule = false;
        }

        this.getModel().beginInit();
        getModel().setValue(PROP_ENABLE_ADMIN, enableOldDataRule);
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * 打开前校验权限
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // 如果FormShowParam_ShowForSpecialUser为true，说明是超级用户这边主动切到 本单据
        String showFormSpecial = (String)e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        // A super user opened with the special parameter set to "true" bypasses both checks below.
        if ("true".equals(showFormSpecial) && PermissionServiceHelper.isSuperUser(userId)) {
            return; //超级用户可以查看
        }

        String unableShowInfo =(String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        // Any other caller that supplies a non-empty unable-info text is refused with that text as
        // the message, whatever their rights.
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
            return;

        }


        // 检查权限
        if (!PermissionServiceHelper.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId.longValue())) {
            // Otherwise the form opens only for a super user or an admin user.
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能","OldAdminEnablePlugin_9",SYSTEM_TYPE, new Object[0]));
        }
    }
}
