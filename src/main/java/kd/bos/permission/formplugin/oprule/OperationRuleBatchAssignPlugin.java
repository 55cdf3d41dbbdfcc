/*
 * Batch-assign page for one operation rule, whose id comes from the "operationrule_id" custom
 * parameter that every load and save here reads. When new data is created it shows the rule name
 * and fills the entry with the rule's enabled objects from apps the current user administers,
 * sorted by cloud, app and object name. The add button opens the entity-type F7, which is limited
 * to the user's apps and skips objects already listed. The selection is saved as enabled and the
 * entry is reloaded. Deleting rows saves them as disabled first, then reloads once the model rows
 * are gone.
 */
package kd.bos.permission.formplugin.oprule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 批量配置业务操作规则。
 */
public class OperationRuleBatchAssignPlugin extends AbstractOperationRuleAssignFromPlugin {

    /**
     * 添加
     */
    private static final String BAR_ADD = "bar_add";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加工具栏点击事件
        this.addItemClickListeners("advcontoolbarap");
        //实体类型F7控件
        BasedataEdit entityObjectF7 = this.getControl(ENTITY_TYPES);
        //实体类型F7选择事件
        entityObjectF7.addBeforeF7SelectListener(evt -> beforeEntityObjectF7Select((ListShowParameter)evt.getFormShowParameter()));
        //实体类型F7选择后保存业务对象
        entityObjectF7.addAfterF7SelectListener(evt -> saveOperationRuleObj(evt.getListSelectedRowCollection()));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Clicking the F7 from code runs the same before and after select listeners as a manual
        // click.
        if (BAR_ADD.equals(evt.getItemKey())) {
            BasedataEdit entityObjectF7 = this.getControl(ENTITY_TYPES);
            entityObjectF7.click();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.loadOpRuleData();
    }

    /**
     * 加载对应的操作规则数据
     */
    private void loadOpRuleData() {
        String operationRuleId = (String) this.getView().getFormShowParameter().getCustomParam("operationrule_id");
        // Without a rule id nothing is loaded and the entry keeps its current rows.
        if (StringUtils.isEmpty(operationRuleId)) {
            return;
        }
        //查询操作规则
        DynamicObject ruleObj = BusinessDataServiceHelper.loadSingleFromCache(operationRuleId, "perm_operationrule");
        // A rule that was removed while the page was open is not found in the cache, so the page
        // shows an error instead of loading objects.
        if (ruleObj == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新或关闭页面。", "OperationRuleBatchAssignPlugin_0", SYSTEM_TYPE));
            return;
        }
        this.<Label>getControl("rulename").setText(ruleObj.getString("name"));
        this.loadOpRuleObjData(operationRuleId);
    }

    /**
     * 加载业务对象数据
     */
    private void loadOpRuleObjData(String operationRuleId) {
        //清空分录数据
        this.getModel().deleteEntryData(ENTRY_ENTITY);
        // 查询业务对象
        QFilter ruleFilter = new QFilter("operationrule", "=", operationRuleId);
        // Only objects whose "objenabled" flag is true are listed; disabled ones stay hidden.
        QFilter enableFilter = new QFilter("objenabled", "=", Boolean.TRUE);
        // --- 根据用户是业务应用管理员的业务应用做数据过滤
        final List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(Long.valueOf(RequestContext.get().getCurrUserId()));
        QFilter appFilter = new QFilter("bizapp", "in", adminChargeApps);
        QFilter[] filters = new QFilter[] {ruleFilter, enableFilter, appFilter};
        Map<Object, DynamicObject> ruleObjMap = BusinessDataServiceHelper.loadFromCache("perm_operationruleobj", filters);
        // The TreeMap keeps rows ordered by their sort key, so reading it in sequence gives the
        // display order.
        TreeMap<String, Map<String, Object>> orderObjMap = new TreeMap<>();
        Set<String> ruleObjIdSet = new HashSet<>(ruleObjMap.size());
        //排序
        this.orderOpRuleData(operationRuleId, ruleObjMap, orderObjMap, ruleObjIdSet);
        // If every object was skipped, or none matched, the entry stays empty because it was
        // cleared at the start of this method.
        if (ruleObjIdSet.isEmpty()) {
            return;
        }
        Set<String> ruleIdSet = new HashSet<>(1);
        ruleIdSet.add(operationRuleId);
        // The shared overload receives the sorted rows, a one-element set holding this rule id,
        // and the kept object ids.
        this.loadOpRuleObjData(orderObjMap, ruleIdSet, ruleObjIdSet, true);
    }

    /**
     * 排序
     */
    private void orderOpRuleData(String operationRuleId,
                               Map<Object, DynamicObject> objMap,
                               TreeMap<String, Map<String, Object>> orderObjMap,
                               Set<String> ruleObjIdSet) {
        for (Map.Entry<Object, DynamicObject> entry : objMap.entrySet()) {
            String ruleObjId = entry.getKey().toString();
            DynamicObject ruleEntityObj = entry.getValue();
            DynamicObject entityObj = ruleEntityObj.getDynamicObject("entitytype");
            // Rows whose object type cannot be resolved are logged and left out of both the sort
            // map and the id set.
            if (entityObj == null) {
                //业务对象（bos_objecttype）不存在
                logger.error(ruleObjId + "：业务对象（bos_objecttype）不存在。");
                continue;
            }
            //云和应用名称
            String entity = entityObj.getString("name");
            // When the app or cloud is missing, the object name stands in for it in the sort key.
            // For example, object "X" with no app gets key "X@@X@@X@@<id>".
            String cloud = entity, app = entity;
            DynamicObject appObj = ruleEntityObj.getDynamicObject("bizapp");
            DynamicObject cloudObj = null;
            if (appObj != null) {
                app = appObj.getString("name");
                cloudObj = appObj.getDynamicObject("bizcloud");
                if (cloudObj != null) {
                    cloud = cloudObj.getString("name");
                }
            }
            //行数据
            Map<String, Object> dataMap = new HashMap<>(16);
            dataMap.put("operationruleobj_id", ruleObjId);
            dataMap.put("operationrule_id", operationRuleId);
            //对象
            dataMap.put("entitytype", entityObj);
            //应用
            dataMap.put("bizapp", appObj);
            //云
            dataMap.put("bizcloud", cloudObj);
            //启用状态
            dataMap.put("enable", Boolean.TRUE);
            // The row id is the last part of the sort key, so two objects with the same cloud, app
            // and name still get separate keys and neither overwrites the other.
            ruleObjIdSet.add(ruleObjId);
            //排序
            orderObjMap.put(this.getOrderKey(cloud, app, entity, ruleObjId), dataMap);
        }
    }

    @Override
    protected void setOtherEntryColumn(int row, Map<String, Object> rowMap, boolean isPublicNode) {
        this.getModel().setValue("entitytype", rowMap.get("entitytype"), row);
        this.getModel().setValue("bizapp", rowMap.get("bizapp"), row);
        this.getModel().setValue("bizcloud", rowMap.get("bizcloud"), row);
    }

    /**
     * 实体类型F7选择事件
     */
    private void beforeEntityObjectF7Select(ListShowParameter listShowParameter) {
        //去掉从模型带入的数据
        listShowParameter.getListSelectedRowCollection().clear();
        // Filters are added to the list parameter's own filter list, so they apply to the F7 that
        // is about to open.
        List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
        final List<String> adminChargeApps = PermissionServiceHelper.getAdminChargeApps(Long.valueOf(RequestContext.get().getCurrUserId()));
        //根据用户是业务应用管理员的业务应用做数据过滤
        qFilters.add(new QFilter("bizappid", "in", adminChargeApps));
        //过滤掉当前页面已存在的对象
        int rowCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
        // Collects the primary keys of the entity types already in the entry; the "not in" filter
        // is added only when at least one exists.
        List<Object> selectedIds = new ArrayList<>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject entityObject = (DynamicObject)this.getModel().getValue("entitytype", i);
            if (entityObject != null) {
                selectedIds.add(entityObject.getPkValue());
            }
        }
        if (!selectedIds.isEmpty()) {
            qFilters.add(new QFilter("id", "not in", selectedIds));
        }
    }

    /**
     * 保存业务对象
     */
    private void saveOperationRuleObj(ListSelectedRowCollection selectedRows) {
        // A cancelled or empty selection saves nothing and leaves the entry unchanged.
        if (CollectionUtils.isEmpty(selectedRows)) {
            return;
        }
        //存储对象把业务应用设置null
        Map<String, List<String>> entityAppMap = new HashMap<>(selectedRows.size());
        // Keys are primary-key strings, so an object that appears twice in the selection is saved
        // once.
        selectedRows.forEach(row -> entityAppMap.put(row.getPrimaryKeyValue().toString(), null));
        String operationRuleId = (String) this.getView().getFormShowParameter().getCustomParam("operationrule_id");
        this.saveOperationRuleObj(operationRuleId, null, entityAppMap, Boolean.TRUE);
        // Reloading afterwards shows the new objects in sorted order, merged with the existing
        // ones.
        this.loadOpRuleObjData(operationRuleId);
    }

    /**
     * 删除之前
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        int[] rowIndexes = e.getRowIndexs();
        // Groups the rows being removed by entity type, with the app id of each row. For example,
        // rows for object E under apps A1 and A2 become {E: [A1, A2]}, which is then saved with
        // the enable flag false.
        Map<String, List<String>> entityAppMap = new HashMap<>(rowIndexes.length);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
        for (int row : rowIndexes) {
            DynamicObject entryObj = entryEntity.get(row);
            List<String> appIds = entityAppMap
                .computeIfAbsent(entryObj.getString("entitytype_id"), v -> new ArrayList<>(entryEntity.size()));
            appIds.add(entryObj.getString("bizapp_id"));
        }
        String operationRuleId = (String) this.getView().getFormShowParameter().getCustomParam("operationrule_id");
        this.saveOperationRuleObj(operationRuleId, null, entityAppMap, Boolean.FALSE);
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String operationRuleId = (String) this.getView().getFormShowParameter().getCustomParam("operationrule_id");
        // Rebuilds the entry from storage after the model has removed the rows, so the page shows
        // the saved state.
        this.loadOpRuleObjData(operationRuleId);
    }
}
