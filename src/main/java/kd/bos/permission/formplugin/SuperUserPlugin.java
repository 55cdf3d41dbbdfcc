/*
 * Backs the modal form, opened from the full-function user card, that adds one user as a
 * perm_superuser record. afterCreateNewData limits the user picker to enabled, non-forbidden users
 * of type 1 who are not already full-function users. The save button checks again for a duplicate,
 * saves the record and returns the user's pk to the parent, whose close callback reloads the list.
 * It then writes an operation log, clears caches, sets the parent's "pkvalue" and closes.
 * preOpenForm applies the same page validation as the card.
 */
package kd.bos.permission.formplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.utils.user.UserUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 全功能用户
 *
 */
public class SuperUserPlugin extends AbstractFormPlugin {


    // 保存
    public static final String BTN_SAVE = "btnsave";

    private static final String PERM_SUPERUSER_ENTITY = "perm_superuser";

    // bos-permission-formplugin
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    private static final Log logger = LogFactory.getLog(SuperUserPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // Only the save button is registered, and click handles only that key.
        this.addClickListeners(BTN_SAVE);
    }

    /**
     * 表单加载后
     * 初始化用户基础资料F7控件的过滤条件
     *
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Every existing record is loaded with only its "user" field, so the picker can exclude
        // those users.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_superuser", "user", null);

        ArrayList<Object> ids = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObject userObj = dynamicObject.getDynamicObject("user");
            // Records without a user reference add nothing to the exclusion list.
            if (userObj != null) {
                ids.add(userObj.getPkValue());
            }
        }

        BasedataEdit baseDataF7 = this.getControl("user");
        // 仅显示用户类型为1、启用且未禁用的用户，并排除已是全功能用户的用户
        QFilter qFilter = UserUtils.getUserTypesLikeFilter(Lists.newArrayList(1L))
                .and("id", "not in", ids).and("enable", "=", "1").and("isforbidden",
                        "=", "0");
        // The filter applies to the user picker only; the save handler still checks for duplicates
        // against stored data.
        baseDataF7.setQFilter(qFilter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_SAVE:
                // 获取父表单视图
                IFormView parentView = this.getView().getParentView();
                // 获取父表单数据模型
                IDataModel parentModel = parentView.getModel();
                // 获取此动态实体
                DynamicObject user = (DynamicObject) this.getModel().getValue("user");
                // Without a chosen user, an error is shown and nothing is saved or returned.
                if (user == null) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请输入用户信息。", "SuperUserPlugin_0",
                                    SYSTEM_TYPE));
                    return;
                }
                // A stored record for the same user pk blocks the save, and the tip names that
                // user for 2000 ms.
                boolean exists = QueryServiceHelper.exists("perm_superuser",
                        new QFilter[]{new QFilter("user", "=", user.getPkValue())});
                if (exists) {
                    this.getView().showTipNotification(
                            "“" + user.getString("name") + "”" + ResManager.loadKDString("已存在。",
                                    "SuperUserPlugin_1",
                                    SYSTEM_TYPE), 2000);
                    return;
                }
                MainEntityType type = EntityMetadataCache.getDataEntityType(PERM_SUPERUSER_ENTITY);
                // The form's own data entity, holding the chosen user, is what gets saved as the
                // new perm_superuser record.
                DynamicObject dynamicObject = this.getModel().getDataEntity();
                // 将动态实体对象保存到数据库中
                BusinessDataServiceHelper.save(type, new DynamicObject[]{dynamicObject});
                // 返回已保存数据到父表单
                this.getView().returnDataToParent(user.getPkValue());
                // The pk is read after saving: a non-empty value writes the success log entry, and
                // an empty one writes the failure entry with the same name and id arguments.
                String pkValue = (String) this.getModel().getDataEntity().getPkValue();

                if (null != user) {
                    String name = user.getString("name");
                    String uId = user.getString("id");
                    if(StringUtils.isNotEmpty(pkValue)) {
                        MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge(
                                "添加全功能用户", "SuperUserPlugin_2",
                                SYSTEM_TYPE);
                        MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("添加用户：%1$s (id = %2$s) 为全功能用户成功",
                                "SuperUserPlugin_3", SYSTEM_TYPE);
                        String[] opDescParam = {name, uId};
                        String oldOpDescription = String.format(ResManager.loadKDString("添加用户：%1$s (id = %2$s) 为全功能用户成功",
                                "SuperUserPlugin_3", SYSTEM_TYPE, new Object[0]), name, uId);
                        PermCommonUtil.addLog(null, PERM_SUPERUSER_ENTITY, null, "1", "save",
                                opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription,
                                null, null, null);
                    }else{
                        MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge(
                                "添加全功能用户", "SuperUserPlugin_2",
                                SYSTEM_TYPE);
                        MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("添加用户：%1$s (id = %2$s) 为全功能用户失败",
                                "SuperUserPlugin_4", SYSTEM_TYPE);
                        String[] opDescParam = {name, uId};
                        String oldOpDescription = String.format(ResManager.loadKDString("添加用户：%1$s (id = %2$s) 为全功能用户失败",
                                "SuperUserPlugin_4", SYSTEM_TYPE, new Object[0]),name, uId);
                        PermCommonUtil.addLog(null, PERM_SUPERUSER_ENTITY, null, "1", "save",
                                opNameLangEnumBridge, opDescLangEnumBridge, opDescParam, oldOpDescription,
                                null, null, null);
                    }
                }
                // The user's pk is cast to Long for the rights-notice list.
                Long userId = (Long) user.getPkValue();
                CacheMrg.clearAllCache();
                // When authority change notice is enabled, the added user's cached form rights are
                // cancelled; a failure is only logged, so the form still updates the parent and
                // closes.
                if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                    try {
                        List<Long> userIds = new ArrayList<>(10);
                        userIds.add(userId);
                        FormConfigFactory.cancelShowFormRights(userIds);
                    } catch (Exception e) {
                        logger.warn("[clearDynamicCache]清除领域缓存异常", e);
                    }
                }
                // The new record's pk is written to the parent model's "pkvalue" field before this
                // form closes.
                parentModel.setValue("pkvalue", pkValue);
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String mes = PermCommonUtil.validateOpenSuperUserPage();
        if (!StringUtils.isEmpty(mes)){
            e.setCancel(true);
            e.setCancelMessage(mes);
        }
    }
}
