/*
 * Backs the edit form for a permission data rule: the user picks a business entity, builds
 * conditions in a filter grid, and the plugin turns them into the rule field. The grid's columns
 * and compare types come from the chosen entity's metadata and are rebuilt whenever the entity
 * changes or a grid lookup closes. Saved conditions are read back from the rule field, which holds
 * a JSON-serialised FilterCondition. Save, disable and enable are checked before they run, and a
 * snapshot is taken for the permission log. After they succeed, caches are cleared, affected users
 * are found through the roles that use the rule, and the log entry is written. The log business
 * type and the before-snapshot are kept in instance fields between the before and after operation
 * events. A page-cache entry holds the last saved rule text so disable and enable can refuse to
 * run on unsaved edits.
 */
package kd.bos.permission.formplugin.plugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.GetFilterFieldsParameter;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.FilterGridF7CloseCallBackEvent;
import kd.bos.form.control.events.FilterGridF7CloseCallBackListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.DrLogHelper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.util.PermFilterConditionUtil;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Acts as the entity lookup's pre-open listener and the filter grid's lookup-close listener. The
 * instance fields permLogBusiType and preData are written in beforeDoOperation and read in
 * ready2PermLog, so logging depends on the same instance handling both events of one operation.
 */
public class DataRuleEditPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener, FilterGridF7CloseCallBackListener {
    private static final Log logger = LogFactory.getLog(DataRuleEditPlugin.class);
    /**
     * Control key of the data rule condition grid; also used when hiding controls and when
     * refreshing the view.
     */
    private static final String FILTERGRID_KEY = "filtergridap";
    private static final String PROP_ENTITY = "entity";
    private static final String PROP_RULE = "rule";
    /**
     * 保存按钮
     */
    private static final String BAR_SAVE = "bar_save";

    /**
     * 权限日志业务类型
     */
    private PermLogBusiType permLogBusiType = null;

    /**
     * 操作针对的数据集变更前的状态
     */
    private String preData = "";

    @Override
    public void registerListener(EventObject evt) {
        // The two registrations are what make beforeF7Select and filterGridF7CloseCallBack fire;
        // without them the caption change and the grid rebuild after a lookup would not happen.
        super.registerListener(evt);
        // 业务实体
        BasedataEdit entBdEdit = this.getControl(PROP_ENTITY);
        entBdEdit.addBeforeF7SelectListener(this);
        // 数据规则条件
        FilterGrid filterGrid = this.getControl(FILTERGRID_KEY);
        filterGrid.addFilterGridF7CloseCallBackListeners(this);
    }

    /**
     * 数据规则条件F7关闭时, 初始化过滤框
     * @param filterGridF7CloseCallBackEvent
     */
    @Override
    public void filterGridF7CloseCallBack(FilterGridF7CloseCallBackEvent filterGridF7CloseCallBackEvent) {
        // Closing a lookup inside the grid rebuilds its columns and custom compare types from the
        // current entity, the same as during binding.
        this.initFilterGridData();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Sets the entity lookup's caption to a localised label through the shared helper before
        // the lookup opens.
        PermFormCommonUtil.entF7ChangeF7Caption(PROP_ENTITY, ResManager.loadKDString("业务对象", "DataRuleEditPlugin_0", "bos-permission-formplugin",new Object[0]), evt);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 加载数据后，初始化控件信息
     * @param e
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 禁用业务实体字段
        this.getView().setEnable(Boolean.FALSE, new String[]{PROP_ENTITY});
        // The entity field is locked in every status; only the grid's add button differs. In VIEW
        // it is hidden; in EDIT and ADDNEW it is shown.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (status.equals(OperationStatus.VIEW)) {
            PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), FILTERGRID_KEY, false);
        } else if (status.equals(OperationStatus.EDIT)) {
            // In EDIT the current rule text is stored as the saved baseline that disable and
            // enable compare against. String.valueOf turns an empty value into the text "null".
            PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), FILTERGRID_KEY, true);
            // 编辑状态缓存过滤框ruleStr
            getPageCache().put("preRuleStrPgCache", String.valueOf(this.getModel().getValue(PROP_RULE)));
        } else if (status.equals(OperationStatus.ADDNEW)) {
            PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), FILTERGRID_KEY, true);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Columns are built here, before binding, so that afterBindData's refreshFilterGrid can
        // load the saved condition into a grid that already knows the entity's fields.
        initFilterGridData();
    }

    /**
     * 根据业务对象初始化数据权限过滤FilterGrid控件
     */
    @SuppressWarnings("unchecked")
    private void initFilterGridData() {
        DynamicObject entityObj = (DynamicObject) this.getModel().getValue(PROP_ENTITY);
        // Without an entity there are no fields to offer, so the grid is left untouched.
        if (entityObj == null) {
            return;
        }
        String entityNum = (String) ((DynamicObject)this.getModel().getValue(PROP_ENTITY)).getPkValue();
        MainEntityType entityType;
        try {
            // If metadata cannot be loaded, the error is logged and shown, and the save button and
            // the grid are hidden, so a rule cannot be edited or saved for that entity.
            entityType = EntityMetadataCache.getDataEntityType(entityNum);
        } catch (Exception ex) {
            logger.warn(ex);

            String errorInfo = ResManager.loadKDString("当前表单(%s)元数据信息不完整，可能已被不当删除，无法加载。",
                    "DataRuleEditPlugin_1", "bos-permission-formplugin", new Object[] { entityNum });
            this.getView().showErrorNotification(errorInfo);
            this.getView().setVisible(Boolean.FALSE, new String[] { BAR_SAVE, FILTERGRID_KEY });
            return;
        }
        FilterGrid filterGrid = (FilterGrid)getView().getControl(FILTERGRID_KEY);
        GetFilterFieldsParameter getFilterFieldsParameter = new GetFilterFieldsParameter(entityType);
        // Multi-select basedata fields are included as filterable columns.
        getFilterFieldsParameter.setNeedMulBasedataField(true);
        Map<String, Set<CompareType>> filterGridObjectMap = new HashMap<>(8);
        // The map is filled through DrHelper from the same parameter object. Each resulting field
        // key is applied in the loop below as extra compare types on the grid.
        DrHelper.addCustomCompareType(filterGridObjectMap, getFilterFieldsParameter);

        List<Map<String, Object>> filterColumns = EntityTypeUtil.createFilterColumns(getFilterFieldsParameter);
        // Columns are pruned against the entity type by PermCommonUtil before being handed to the
        // grid.
        PermCommonUtil.removeExtraColumn(filterColumns, entityType);
        filterGrid.setFilterColumns(filterColumns);
        filterGrid.setEntityNumber(entityNum);

        // Each set of compare types is copied into a list, because the grid takes a list per field
        // key.
        for (Map.Entry<String, Set<CompareType>> filterGridObject : filterGridObjectMap.entrySet()) {
            filterGrid.addCustomCompareTypes(filterGridObject.getKey(), new ArrayList<>(filterGridObject.getValue()));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Loads the saved rule into the grid after the form data is bound.
        this.refreshFilterGrid();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The entity is chosen by precedence. formShowCustomParam_entityNum comes first and also
        // sets bizapp from formShowCustomParam_appId. DataRule_entityNum is next, then
        // DataRule_treeSelected. In all three cases the entity field is locked.
        String prevFocusEntNum = (String)this.getView().getFormShowParameter().getCustomParam("formShowCustomParam_entityNum");
        String prevFocusEntAppId = (String)this.getView().getFormShowParameter().getCustomParam("formShowCustomParam_appId");
        if (StringUtils.isNotEmpty(prevFocusEntNum)) {
            this.getModel().setValue(PROP_ENTITY, prevFocusEntNum);
            this.getModel().setValue("bizapp", prevFocusEntAppId);
            this.getView().setEnable(Boolean.FALSE, new String[]{PROP_ENTITY});
        } else {
            @SuppressWarnings("unchecked")
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // String.valueOf turns an absent parameter into the text "null", which is why both
            // values are compared against "null".
            String entityNum = String.valueOf(customParams.get("DataRule_entityNum"));
            String treeSelected = String.valueOf(customParams.get("DataRule_treeSelected"));
            if (entityNum != null && !entityNum.equals("null")) {
                //从业务实体（DataRule_entityNum）筛选规则进入，业务实体默认带入
                this.getModel().setValue(PROP_ENTITY, entityNum);
                this.getView().setEnable(Boolean.FALSE, new String[]{PROP_ENTITY});
            } else if (treeSelected != null && !treeSelected.equals("null")) {
                //新增
                this.getModel().setValue(PROP_ENTITY, treeSelected);
                this.getView().setEnable(Boolean.FALSE, new String[]{PROP_ENTITY});
            } else {
                //新增
                this.getView().setEnable(Boolean.TRUE, new String[]{PROP_ENTITY});
                PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), FILTERGRID_KEY, false);
            }
        }
    }

    /**
     * 清空FilterGrid
     */
    protected void clearDataPermFilterGrid(){
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl(FILTERGRID_KEY);
        FilterCondition filterCondition = new FilterCondition();
        filterGrid.SetValue(filterCondition);
        //使FilterGrid能识别数据变化
        filterCondition = null;
        filterGrid.SetValue(filterCondition);
        // Sends the cleared grid state to the client.
        this.getView().updateView(FILTERGRID_KEY);
    }

    /**
     * property change 处理函数
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Reads the new value from the first row of the change set, so at least one change row is
        // expected.
        Object newValue = e.getChangeSet()[0].getNewValue();
        String propName = e.getProperty().getName();
        // Order matters: the old condition is cleared first, then columns are rebuilt for the new
        // entity, then any rule text is reloaded against those columns. Reversing it could leave
        // conditions for fields of the previous entity in the grid.
        if(PROP_ENTITY.equals(propName)){
            //重置过滤框
            clearDataPermFilterGrid();
            // 初始化过滤框
            initFilterGridData();
            // 刷新过滤框
            refreshFilterGrid();
            if (newValue != null) {
                PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), FILTERGRID_KEY, true);
            } else {
                PermFormCommonUtil.setFilterGridAddBtnVisible(this.getView(), FILTERGRID_KEY, false);
            }
        }
    }

    /**
     * 从单据上rule字段中刷新FilterGrid
     */
    private void refreshFilterGrid(){
        // Returns before any grid work when no entity is set, so the grid keeps whatever state it
        // has.
        DynamicObject entityObj = (DynamicObject) this.getModel().getValue(PROP_ENTITY);
        if (entityObj == null) {
            return;
        }
        String entityNum = (String) ((DynamicObject)this.getModel().getValue(PROP_ENTITY)).getPkValue();
        FilterGrid filterGrid = this.getView().getControl(FILTERGRID_KEY);
        filterGrid.setEntityNumber(entityNum);
        String ruleStr = (String)this.getModel().getValue(PROP_RULE);
        // An empty rule leaves the grid's current value in place. That covers a new rule, or one
        // just cleared by clearDataPermFilterGrid. The view is refreshed either way.
        if(StringUtils.isNotEmpty(ruleStr)){
            FilterCondition fc =  SerializationUtils.fromJsonString(ruleStr, FilterCondition.class);
            filterGrid.SetValue(fc);
        }
        //更新视图
        this.getView().updateView(FILTERGRID_KEY);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        // Only framework operations are handled; other sources pass through unchecked.
        if(!(e.getSource() instanceof AbstractOperate)){
            return;
        }
        AbstractOperate op = (AbstractOperate) e.getSource();
        //按钮动作
        String operateKey = op.getOperateKey();
        if("save".equals(operateKey)){
            String entityNum = (String) ((DynamicObject)this.getModel().getValue(PROP_ENTITY)).getPkValue();
            FilterGrid filterGrid = this.getControl(FILTERGRID_KEY);
            FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
            // 数据规则中规则为空，校验报错
            boolean canSave = false;
            // Save is allowed only when the grid has at least one filter row. That condition is
            // serialised to JSON and written into the rule field before the save runs, which is
            // how the field gets its value. Otherwise the save is cancelled with a "configure
            // rule" message. Execution still continues to the metadata check and the log snapshot.
            if(fc != null && !CollectionUtils.isEmpty(fc.getFilterRow())){
                String ruleStr = SerializationUtils.toJsonString(fc);
                if(StringUtils.isNotEmpty(ruleStr)){
                    this.getModel().setValue(PROP_RULE, ruleStr);
                    canSave = true;
                }
            }
            if(!canSave) {
                e.setCancel(true);
                String errorInfo = ResManager.loadKDString("请配置规则。", "DataRuleEditPlugin_2", "bos-permission-formplugin", new Object[0]);
                e.setCancelMessage(errorInfo);
                this.getView().showTipNotification(errorInfo);
            }

            MainEntityType entityType;
            try {
                // A metadata lookup failure here also cancels the save and stops before validation
                // and logging.
                entityType = EntityMetadataCache.getDataEntityType(entityNum);
            } catch (Exception ex) {
                logger.warn(ex);

                String errorInfo = ResManager.loadKDString("当前表单(%s)元数据信息不完整，可能已被不当删除，无法加载。",
                        "DataRuleEditPlugin_1", "bos-permission-formplugin", new Object[] { entityNum });
                e.setCancel(true);
                e.setCancelMessage(errorInfo);
                this.getView().showErrorNotification(errorInfo);
                return;
            }
            // The condition is checked against the entity's metadata by PermCommonUtil before the
            // save proceeds.
            PermCommonUtil.validateFilterCondition(entityType, fc);
            // 执行权限日志保存：
            if (PermCommonUtil.isEnablePermLog()) {
                // 业务id：
                Long dataRuleId = (Long) this.getModel().getDataEntity().getPkValue();
                String langStr = RequestContext.get().getLang().name();
                // A non-null, non-zero primary key means an existing rule, so the log type is
                // dr_modify_save; a new rule, for example with primary key 0, gets dr_add_save.
                // The snapshot taken with flag false is kept in preData for afterDoOperation.
                permLogBusiType = null != dataRuleId && 0L != dataRuleId.longValue()
                        ? PermLogService.getPermLogBusiType("dr_modify_save")
                        : PermLogService.getPermLogBusiType("dr_add_save");
                // 操作前权限状态快照：
                preData = DrLogHelper.drEventImage(dataRuleId, langStr, false, entityNum);
            }
        } else if("disable".equals(operateKey) || "enable".equals(operateKey)) {
            // Disable and enable compare the saved baseline against the current rule. The current
            // rule is the grid's condition when it has rows, otherwise the rule field. A
            // difference in rule text, or any unsaved model change, cancels the operation and asks
            // the user to save first.
            String preRuleStrPgCache = getPageCache().get("preRuleStrPgCache");
            String curRuleStr = String.valueOf(this.getModel().getValue(PROP_RULE));
            FilterGrid filterGrid = this.getControl(FILTERGRID_KEY);
            FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
            if(fc != null && !CollectionUtils.isEmpty(fc.getFilterRow())) {
                curRuleStr = SerializationUtils.toJsonString(fc);
            }
            // 判断FilterGrid和rule字段变
            boolean dataChanged = this.getModel().getDataChanged();
            if(!PermFilterConditionUtil.compareFilterCondition(preRuleStrPgCache, curRuleStr) || dataChanged){
                String please_save_first = ResManager.loadKDString("请先保存单据。", "DataRuleEditPlugin_3", "bos-permission-formplugin", new Object[0]);
                e.setCancel(true);
                e.setCancelMessage(please_save_first);
                this.getView().showTipNotification(please_save_first);
                return;
            }
            
            // 执行权限日志保存：
            if (PermCommonUtil.isEnablePermLog()) {
                 // 业务id：
                 Long dataRuleId = (Long) this.getModel().getDataEntity().getPkValue();
                // langStr：
                String langStr = RequestContext.get().getLang().name();
                // The log business type follows the operation key, and a before-snapshot is taken
                // as for save.
                permLogBusiType = "disable".equals(operateKey) ? PermLogService.getPermLogBusiType("dr_disable")
                        : PermLogService.getPermLogBusiType("dr_enable");
                String entityNum = (String) ((DynamicObject)this.getModel().getValue("entity")).getPkValue();
                // 操作前权限状态快照：
                preData = DrLogHelper.drEventImage(dataRuleId, langStr, false, entityNum);
            }
        }

    }

    /**
     * 操作执行后的事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if(!(e.getSource() instanceof AbstractOperate)){
            return;
        }
        AbstractOperate op = (AbstractOperate) e.getSource();
        //按钮动作
        String operateKey = op.getOperateKey();
        // Only successful results lead to cache clearing, notices and logging.
        OperationResult operationResult = e.getOperationResult();
        // 仅在业务操作成功后记录权限日志
        if (null != operationResult && operationResult.isSuccess()) {
            if("save".equals(operateKey)){
                // The rule id is the first successful primary key of the result. After save the
                // entity field is locked, because a saved rule keeps its entity.
                long dataRuleId = (Long)operationResult.getSuccessPkIds().get(0);
                this.getView().setEnable(Boolean.FALSE, new String[]{PROP_ENTITY});
                // 清缓存：
                PermissionServiceHelper.clearAllCache();
                if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                    try {
                        // Passing true limits the role lookup to enabled rules. Any failure while
                        // finding users or cancelling their cached data rights is logged and not
                        // thrown, so the completed save is not affected.
                        List<Long> influencedUser = getInfluencedUser(dataRuleId, true);
                        FormConfigFactory.cancelShowFormDataRights(influencedUser);
                    } catch (Exception exception) {
                        logger.warn("[clearDynamicCache]清除领域缓存异常", exception);
                    }
                }

                DynamicObject entityObj = (DynamicObject) this.getModel().getValue(PROP_ENTITY);
                // Without an entity the method returns before logging and before the baseline is
                // refreshed.
                if (entityObj == null) {
                    return;
                }
                // 权限日志记录：
                String opbtn = ConstantsHelper.getSave();
                ready2PermLog(operateKey, dataRuleId, opbtn);
                // Stores the just-saved rule as the new baseline, so a following disable or enable
                // is not blocked.
                this.getPageCache().put("preRuleStrPgCache", String.valueOf(this.getModel().getValue(PROP_RULE)));
            }else if("disable".equals(operateKey) || "enable".equals(operateKey)) {
                // For disable and enable, the data rule cache is cleared. Roles are found with
                // false, so the rule's enable flag does not filter the lookup, whichever state it
                // just moved to.
                DataRuleCache.removeAllCache();
                long dataRuleId = (Long)operationResult.getSuccessPkIds().get(0);
                // 清缓存：
                if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
                    try {
                        List<Long> influencedUser = getInfluencedUser(dataRuleId, false);
                        FormConfigFactory.cancelShowFormDataRights(influencedUser);
                    } catch (Exception exception) {
                        logger.warn("[clearDynamicCache]清除领域缓存异常", exception);
                    }
                }
                // 权限日志记录：
                String opbtn = "disable".equals(operateKey) ? ConstantsHelper.getDisable() : ConstantsHelper.getEnable();
                ready2PermLog(operateKey, dataRuleId, opbtn);
            }
        }
    }
    /**
     * 执行权限日志记录
     */
    private void ready2PermLog(String operateKey, long dataRuleId, String opbtn) {
        // 执行权限日志保存：
        if (PermCommonUtil.isEnablePermLog()) {
            // 数据规则编码：
            String drNumber = this.getModel().getValue("number").toString();
            // 数据规则名称：
            String drName = ((ILocaleString)(this.getModel().getValue("name"))).getLocaleValue();
            // langStr：
            String langStr = RequestContext.get().getLang().name();
            // The after-snapshot is taken with flag true, as a pair to the flag-false snapshot
            // stored in preData.
            String entityNum = (String) ((DynamicObject)this.getModel().getValue("entity")).getPkValue();
            // 操作后权限状态快照：
            String afterData = DrLogHelper.drEventImage(dataRuleId, langStr, true, entityNum);
            
            // Combines the before-snapshot and log type from beforeDoOperation with values read
            // from the model now.
            drEvent2PermLog(operateKey, opbtn, String.valueOf(dataRuleId), drNumber, drName, preData, afterData, permLogBusiType);
        }
    }

    /**
     * 功能描述: 日志记录
     *
     */
    private void drEvent2PermLog(String op, String opbtn, String opItemId, String opItemNumber, String opItemName, String preData, String afterData, PermLogBusiType permLogBusiType){
        // Builds a single permission log row and hands it to the log helper. Any exception is
        // caught and logged, so a logging failure never undoes or fails the operation.
        try {
            String formNum = this.getModel().getDataEntityType().getName();
            // The app id is resolved from the form number and the app the form was opened under;
            // the cloud id comes from that app's metadata.
            String appId = AppHelper.getCurAppId(formNum, this.getView().getFormShowParameter().getAppId());
            String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
            Map<String, Object> map = new HashMap<>();
            map.put("number", PermLogUtil.getPermLogFnumber());
            // 流水线业务场景：
            map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
            // 流水线业务场景id：
            map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", op);
            // 操作按钮：
            map.put("opbtn", opbtn);
            map.put("interface_method", "kd.bos.permission.formplugin.plugin.DataRuleEditPlugin.drEvent2PermLog");
            map.put("op_item_id", opItemId);
            map.put("op_item_number", opItemNumber);
            map.put("op_item_name", opItemName);
            // 操作前权限状态快照：
            map.put("pre_data", preData);
            // 操作后权限状态快照：
            map.put("after_data", afterData);
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            logger.warn("DataRuleEditPlugin.drEvent2PermLog error, opItemId:{}, opItemName:{}", opItemId, opItemName, e);
        }
    }

    private List<Long> getInfluencedUser(Long dataRuleId, boolean userEnableProperty) {
        List<String> roleIds = getInfluencedRoles(dataRuleId, userEnableProperty);
        List<Long> userIds ;
        // With no roles, an empty list is returned and no user query runs.
        if (CollectionUtils.isEmpty(roleIds)) {
            userIds = new ArrayList<>(10);
        } else {
            // 查询角色下受影响的用户
            userIds = PermCommonUtil.getInfluencedUserByRole(roleIds);
        }
        return userIds;
    }

    @SuppressWarnings("unchecked")
    private List<String> getInfluencedRoles(Long dataRuleId, boolean userEnableProperty) {
        // Two query shapes are used depending on PermCommonUtil.hasEnableRoleDataRuleNewModel.
        // Both have exactly two placeholders, and both are bound to the same rule id. For example,
        // with id 1001 and userEnableProperty true, roles come from t_perm_roledatarule and
        // t_perm_roledatarule_prop rows for rule 1001 whose rule has fenable '1'. UNION removes
        // duplicate role ids.
        boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
        StringBuilder sql = null;
        if (hasEnableRoleDataRuleNewModel) {
            sql = new StringBuilder();

            sql.append("(");
            sql.append(" select distinct rdr.froleid from t_perm_roledatarule rdr ")
                    .append(" inner join t_perm_datarule dr on rdr.fdataruleid = dr.fid ")
                    .append(" where rdr.fdataruleid = ? ");
            if(userEnableProperty) {
                sql.append(" and dr.fenable = '1' ");
            }
            sql.append(") union (");

            sql.append(" select distinct rdrp.froleid from t_perm_roledatarule_prop rdrp ")
                    .append(" inner join t_perm_datarule dr on rdrp.fdataruleid = dr.fid ")
                    .append(" where rdrp.fdataruleid = ? ");
            if(userEnableProperty) {
                sql.append(" and dr.fenable = '1' ");
            }
            sql.append(" ) ");
        } else {
            sql = getRoleDataRulesSql(userEnableProperty);
        }
        // Runs on the permission route; the handler collects the first column of each row as a
        // role id string.
        List<String> roleIds = DB.query(DBRoute.permission, sql.toString(), new Object[]{ dataRuleId, dataRuleId}, new ResultSetHandler<List<String>>() {
            @Override public List<String> handle(ResultSet rs) throws Exception {
                List<String> result = new ArrayList<>(10);
                while (rs.next()) {
                    String roleId = rs.getString(1);
                    result.add(roleId);
                }
                return result;
            }
        });
        return roleIds;
    }

    @Deprecated
    private StringBuilder getRoleDataRulesSql(boolean userEnableProperty){
        // Builds the query for the other role model. Roles are reached through
        // t_perm_roledatarules and t_perm_datarules_entry, then through either
        // t_perm_datarule_entry or t_perm_datarule_prop, to the data rule itself.
        StringBuilder sql = new StringBuilder();
        // 查询引用该数据规则的角色
        sql.append("(select distinct a.froleid from t_perm_roledatarules a ")
                .append("inner join t_perm_datarules_entry b on a.fdatarulesid = b.fid ")
                .append("inner join t_perm_datarule_entry c on b.fdataruleid = c.fid ")
                .append("inner join t_perm_datarule d on c.fdataruleid = d.fid ")
                .append("where d.fid = ? ");
        // Each branch closes its own parenthesis, so the SQL is balanced whether or not the enable
        // filter is added.
        if(userEnableProperty){
            sql.append("and d.fenable = '1') union ");
        }else{
            sql.append(") union ");
        }
        sql.append("(select distinct a.froleid from t_perm_roledatarules a ")
                .append("inner join t_perm_datarules_entry b on a.fdatarulesid = b.fid ")
                .append("inner join t_perm_datarule_prop c on b.fdataruleid = c.fid ")
                .append("inner join t_perm_datarule d on c.fdataruleid = d.fid ")
                .append("where d.fid = ? ");
        if(userEnableProperty){
            sql.append("and d.fenable = '1')");
        }else{
            sql.append(") ");
        }
        return sql;
    }
}
