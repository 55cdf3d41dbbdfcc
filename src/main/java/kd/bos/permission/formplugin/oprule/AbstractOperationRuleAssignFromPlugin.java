/*
 * Backs a form grid ("operationruleobj_list") that lists control-rule parameter assignments, and
 * keeps the grid in step with the stored records and their linked director, excluded-user,
 * excluded-group and excluded-role tables. loadOpRuleObjData fills one row per assignment. It
 * takes the counts for every row from grouped SQL queries built by getEveryObjIdNumMap and turns
 * them into link text with getLinkLabel or getUserLinkLabel. Clicking a link cell opens the rule
 * edit page or a modal dialog, and the dialog gets the row index and ids as custom parameters.
 * closedCallBack reads those values back from the return data so it can refresh only the matching
 * cell. saveOperationRuleObj compares the requested entity-to-app pairs with the assignments
 * already stored, builds new records only when enabling, and saves the result. The
 * publicRuleEntities field caches the per-rule entity counts until it is set back to null.
 */
package kd.bos.permission.formplugin.oprule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Description: 控制规则参数分配基类
 */
public abstract class AbstractOperationRuleAssignFromPlugin extends AbstractOperationRuleFromPlugin {

    /**
     * 缓存所有独立实体下的参数实体数
     */
    private Map<String, Integer> publicRuleEntities = null;

    /**
     * 注册参数分配列表的超链接点击监听
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        // Each clicked column goes to its own handler, and every handler reads the hidden id and
        // flag columns of the clicked row, so the row index must point at a real row.
        EntryGrid operationRuleList = (EntryGrid) this.getControl("operationruleobj_list");
        operationRuleList.addHyperClickListener((HyperLinkClickEvent evt) -> {
            int rowIndex = evt.getRowIndex();
            String fieldName = evt.getFieldName();
            // Only this branch checks for a negative index itself; the other branches pass the
            // index to methods that return early on -1.
            if (fieldName.equals("name")) {
                if (rowIndex < 0) {
                    return;
                }
                // The values are cast straight to String and Boolean, and the two flags are
                // unboxed by toString below, so the row must hold real values in these columns.
                String operationRuleId = (String) this.getModel().getValue("operationrule_id", rowIndex);
                String operationRuleObjId = (String) this.getModel().getValue("operationruleobj_id", rowIndex);
                Boolean isEnable = (Boolean) this.getModel().getValue("enable", rowIndex);
                Boolean ispublic = (Boolean) this.getModel().getValue("ispublic", rowIndex);
                Boolean ispreset = (Boolean) this.getModel().getValue("ispreset", rowIndex);
                // When the page cache has no focus node id, or only a blank one,
                // showOperationRuleEditPage returns without opening anything.
                String focusNodeId = this.getPageCache().get("pageCache_FocusNodeId");
                // With isAdd false, the edit page first checks that the rule still exists and then
                // tries to take the modify lock.
                showOperationRuleEditPage(operationRuleId, focusNodeId, ispublic.toString(), ispreset.toString(),
                        operationRuleObjId, isEnable, false);
            } else if (fieldName.equals("director")) {
                showSpecifyDirector(rowIndex);
            } else if (fieldName.equals("exceptuser")) {
                showExceptUser(rowIndex);
            } else if (fieldName.equals("exceptrole")) {
                showExceptRole(rowIndex);
            } else if ("entities".equals(fieldName)) {
                showBatchEditPage(rowIndex);
            }
        });
    }

    /**
     * 参数组下对应参数数据加载
     *
     * @param ruleObjMap   参数数据map<参数id， 其他信息>
     * @param ruleIdSet    参数id集合(根据ruleObjMap计算得出)
     * @param ruleObjIdSet 参数实体id集合(根据ruleObjMap计算得出)
     * @param isPublicNode 是否为独立实体节点
     */
    protected void loadOpRuleObjData(Map<String, Map<String, Object>> ruleObjMap,
                                   Set<String> ruleIdSet, Set<String> ruleObjIdSet, boolean isPublicNode) {

        //清空原来的记录
        this.getModel().deleteEntryData("operationruleobj_list");
        // The entry is cleared before this check, so an empty map leaves the grid with no rows.
        if (CollectionUtils.isEmpty(ruleObjMap)) {
            return;
        }
        // Each count map comes from a single grouped query for the whole id set, made before any
        // row is built. myDeptMap is keyed by rule id; the other maps are keyed by assignment id.
        Map<String, Boolean> myDeptMap = getRuleIdInfoMap(ruleIdSet);
        //主管
        Map<String, Integer> directorMap = getDirectorMap(ruleObjIdSet);
        //除外用户
        Map<String, Integer> exceptUserMap = getExceptUserMap(ruleObjIdSet);
        //除外用户组
        Map<String, Integer> oprexusrGrpMap = getExceptUserGroupMap(ruleObjIdSet);
        //除外角色
        Map<String, Integer> oprexRoleMap = getExceptRoleMap(ruleObjIdSet);

        // All row writes happen between beginInit and endInit, and the grid is refreshed once with
        // updateView at the end.
        this.getModel().beginInit();
        int index = 0;
        // The rows are created in one batch sized to the map, and the loop uses the returned row
        // numbers in the map's iteration order. The index must advance exactly once per entry, or
        // rows and entries get out of step.
        int[] rows = this.getModel().batchCreateNewEntryRow("operationruleobj_list", ruleObjMap.size());
        for (Map.Entry<String, Map<String, Object>> entry : ruleObjMap.entrySet()) {
            int row = rows[index++];
            Map<String, Object> rowMap = entry.getValue();
            String ruleObjId = (String) rowMap.get("operationruleobj_id");
            this.getModel().setValue("operationruleobj_id", ruleObjId, row);
            String operationRuleId = (String) rowMap.get("operationrule_id");
            this.getModel().setValue("operationrule_id", operationRuleId, row);
            this.getModel().setValue("operation_key", rowMap.get("operation_key"), row);
            this.getModel().setValue("ispublic", rowMap.get("ispublic"), row);
            this.getModel().setValue("ispreset", rowMap.get("ispreset"), row);
            this.getModel().setValue("enable", rowMap.get("enable"), row);

            //化我的部门规则数据且可以配置指定主管的控制规则
            if (myDeptMap.getOrDefault(operationRuleId, false)) {
                this.getModel().setValue("director", getLinkLabel(directorMap.get(ruleObjId)), row);
            } else {
                this.getModel().setValue("director", "", row);
            }

            // A count missing from its map comes through as null. For example, 2 excluded users
            // and no groups give the user-only label with 2, and two nulls give the "not added"
            // label.
            this.getModel().setValue("exceptuser", getUserLinkLabel(exceptUserMap.get(ruleObjId), oprexusrGrpMap.get(ruleObjId)), row);
            this.getModel().setValue("exceptrole", getLinkLabel(oprexRoleMap.get(ruleObjId)), row);
            // Runs after the shared columns are set, so subclasses can fill extra columns; this
            // base version does nothing.
            this.setOtherEntryColumn(row, rowMap, isPublicNode);
        }
        this.getModel().endInit();
        this.getView().updateView("operationruleobj_list");
    }

    /**
     * 设置参数分配其他的数据
     *
     * @param row          当前行
     * @param rowMap       当前行的数据
     * @param isPublicNode 是否是独立实体的数据
     */
    protected void setOtherEntryColumn(int row, Map<String, Object> rowMap, boolean isPublicNode) {
    }

    /**
     * 保存相关实体对应的控制规则参数分配
     *
     * @param opRuleId     控制目标id
     * @param opObjId      控制规则参数分配id
     * @param entityAppMap 关联实体与应用id
     * @param enable       是否启用
     */
    protected List<DynamicObject> saveOperationRuleObj(String opRuleId, String opObjId,
            Map<String, List<String>> entityAppMap, Boolean enable) {
        // Returns the records that ended up saved, because the private overload removes failed
        // ones from this list. An empty input returns an empty list without any lookup.
        List<DynamicObject> objList = new ArrayList<>(entityAppMap.size());
        if (entityAppMap.isEmpty()) {
            return objList;
        }

        Set<String> allAppIds = new HashSet<>(entityAppMap.size());

        // Entity records are loaded by the map keys and indexed by their "number" field, so later
        // lookups by entity key work. An entity that fails to load is simply absent from
        // entityObjectMap.
        DynamicObject[] entityObjectArr = BusinessDataServiceHelper.load(entityAppMap.keySet().toArray(),
                EntityMetadataCache.getDataEntityType("bos_objecttype"));
        Map<Object, DynamicObject> entityObjectMap = new HashMap<>(8);
        if (null != entityObjectArr && entityObjectArr.length > 0) {
            for (DynamicObject dyn : entityObjectArr) {
                entityObjectMap.put(dyn.get("number"), dyn);
            }
        }

        // 复制一份实体应用数据，后续过滤不影响入参
        Map<String, List<String>> tempEntityAppMap = new HashMap<>(entityAppMap.size());
        // count is the number of entity-app pairs before existing ones are filtered out. For
        // example, {A: [app1, app2], B: []} gives B one entry for its own app, so count is 3.
        int count = copyEntityAppMap(entityAppMap, tempEntityAppMap, allAppIds, entityObjectMap);

        Set<String> entityNumbers = tempEntityAppMap.keySet();
        QFilter[] filters;
        QFilter filter;
        // An empty opObjId means batch mode, which matches stored assignments by rule and by the
        // requested entity set. Otherwise only the one record with that id is loaded.
        boolean batchSave = StringUtils.isEmpty(opObjId);
        if (batchSave) {
            //通过目标数据id和需要的实体id
            filter = new QFilter("operationrule", "=", opRuleId);
            filter = filter.and(new QFilter("entitytype", "in", entityNumbers));
        } else {
            filter = new QFilter("id", "=", opObjId);
        }
        filters = new QFilter[]{filter};
        // 先查询之前是否存在已关联的实体
        Map<Object, DynamicObject> objMap = BusinessDataServiceHelper.loadFromCache("perm_operationruleobj", filters);
        // Every matched record is kept and its enabled flag set to the requested value, so
        // disabling updates existing records and never creates new ones.
        for (Map.Entry<Object, DynamicObject> entry : objMap.entrySet()) {
            DynamicObject obj = entry.getValue();
            obj.set("objenabled", enable);
            objList.add(obj);

            //缓存数据过滤已关联的实体与应用的数据
            String entity = obj.getString("entitytype_id");
            // Removing a stored record's app from the pending list leaves only pairs not yet
            // stored. An entity is dropped once its list is empty; for an entity not in the map,
            // the remove changes nothing.
            List<String> appIds = tempEntityAppMap.get(entity);
            if (appIds == null) {
                tempEntityAppMap.remove(entity);
                continue;
            }
            appIds.remove(obj.getString("bizapp_id"));
            if (appIds.isEmpty()) {
                tempEntityAppMap.remove(entity);
            }
        }

        // With enable false, only the existing records loaded above are saved.
        if (enable) {
            addNewOperationRuleObj(objList, opRuleId, count, tempEntityAppMap, entityObjectMap, allAppIds);
        }
        //保存参数分配数据
        saveOperationRuleObj(opObjId, objList);
        return objList;
    }

    /**
     * 添加控制规则新数据（过滤了已存在的实体与应用数据）
     *
     * @param objList          数据list
     * @param operationRuleId  控制规则参数id信息
     * @param count            未过滤数据时的总量
     * @param tempEntityAppMap 需要添加的实体与应用数据
     * @param entityObjectMap  实体详情
     * @param allAppIds        所有的应用数据
     */
    private void addNewOperationRuleObj(List<DynamicObject> objList, String operationRuleId, int count,
            Map<String, List<String>> tempEntityAppMap, Map<Object, DynamicObject> entityObjectMap, Set<String> allAppIds) {
        // When nothing is pending, no ids are generated and no rule or app records are loaded.
        if (tempEntityAppMap.isEmpty()) {
            return;
        }
        int index = 0;
        ORM orm = ORM.create();
        // One batch of ids is sized to the unfiltered count, which is never smaller than the
        // number of pending pairs. The ids are taken in order as records are built.
        String[] ids = orm.genStringIds("perm_operationruleobj", count);
        // The rule record is loaded once and shared by every new assignment record.
        DynamicObject ruleObj = BusinessDataServiceHelper.loadSingleFromCache(operationRuleId, "perm_operationrule");
        // The type is taken from a fresh object so that each new record can be built with this
        // type and its pre-generated id.
        DynamicObjectType dynamicObjectType = BusinessDataServiceHelper.newDynamicObject("perm_operationruleobj").getDynamicObjectType();
        Map<Object, DynamicObject> appObjMap = null;
        for (Map.Entry<String, List<String>> entry : tempEntityAppMap.entrySet()) {
            List<String> appIds = entry.getValue();
            if (CollectionUtils.isEmpty(appIds)) {
                continue;
            }
            String entity = entry.getKey();
            DynamicObject entityTypeObj = entityObjectMap.get(entity);
            for (String appId : appIds) {
                String id = ids.length > index ? ids[index++] : orm.genStringId("perm_operationruleobj");
                DynamicObject opObj = new DynamicObject(dynamicObjectType, id);
                objList.add(opObj);
                opObj.set("id", id);
                opObj.set("operationrule", ruleObj);
                opObj.set("entitytype", entityTypeObj);
                opObj.set("objenabled", Boolean.TRUE);
                // App records are loaded only when the first new record is built, in one lookup
                // over every collected app id, including apps that are already stored. An id
                // missing from the result leaves bizapp null.
                if (appObjMap == null) {
                    appObjMap = BusinessDataServiceHelper.loadFromCache(allAppIds.toArray(),
                            "bos_devportal_bizapp");
                }
                opObj.set("bizapp", appObjMap.get(appId));
            }
        }
    }

    /**
     * 复制实体应用数据
     *
     * @param entityAppMap     原来的实体应用数据
     * @param tempEntityAppMap 需要填充的新实体应用数据
     * @param allAppIds        所有的应用数据
     * @param entityObjectMap  实体详情
     * @return 本次操作最大可能存在的实体应用数
     */
    private int copyEntityAppMap(Map<String, List<String>> entityAppMap, Map<String, List<String>> tempEntityAppMap,
            Set<String> allAppIds, Map<Object, DynamicObject> entityObjectMap) {
        int count = 0;
        for (Map.Entry<String, List<String>> entry : entityAppMap.entrySet()) {
            // Each list is copied, so removals made in the caller never reach the caller's input
            // map.
            List<String> appIds = entry.getValue();
            if (appIds == null) {
                appIds = new ArrayList<>();
            } else {
                appIds = new ArrayList<>(appIds);
            }
            // A null or empty list becomes a single entry: the entity's own app id, or a blank id
            // when the entity record did not load.
            if (appIds.isEmpty()) {
                //未选择具体应用，添加为本应用主
                DynamicObject entityObj = entityObjectMap.get(entry.getKey());
                String appId = "";
                if (entityObj != null) {
                    appId = entityObj.getString("bizappid_id");
                }
                appIds.add(appId);
            }
            // count adds up the list sizes after this filling, so an entity with no chosen apps
            // counts as one pair.
            allAppIds.addAll(appIds);
            count += appIds.size();
            tempEntityAppMap.put(entry.getKey(), appIds);
        }
        return count;
    }

    /**
     * 保存控制规则参数实体
     *
     * @param objList 要保存的实体
     */
    private void saveOperationRuleObj(String opRuleObjId, List<DynamicObject> objList) {
        // An empty list means nothing to save and no result message.
        if (objList.isEmpty()) {
            objList.clear();
            return;
        }
        // The options turn off the permission checks (see getOperateOption) and pass the current
        // app id from the form show parameter.
        OperateOption operateOption = getOperateOption();
        operateOption.setVariableValue("currbizappid", this.getView().getFormShowParameter().getAppId());
        OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                "perm_operationruleobj", objList.toArray(new DynamicObject[0]), operateOption);
        // A null result clears the list, so the caller sees no saved records.
        if (operationResult == null) {
            objList.clear();
            return;
        }
        // billNos maps each primary key to its entity type id, so the result shown to the user can
        // name records by entity.
        Map<Object, String> billNos = new HashMap<>(objList.size());
        Iterator<DynamicObject> iterator = objList.iterator();
        while (iterator.hasNext()) {
            DynamicObject obj = iterator.next();
            Object pkValue = obj.getPkValue();
            billNos.put(pkValue, obj.getString("entitytype_id"));
            // Records whose key is not among the successful ids are removed through the iterator.
            // This edits the list while looping without a ConcurrentModificationException.
            if (!operationResult.getSuccessPkIds().contains(pkValue)) {
                //保存失败 则直接删除
                iterator.remove();
            }
        }
        operationResult.setBillNos(billNos);
        // The result is shown only when opRuleObjId is null or there are errors or validation
        // messages. Saving a single named record that succeeds shows nothing.
        if (opRuleObjId == null || !operationResult.getAllErrorOrValidateInfo().isEmpty()) {
            //新增或有错误信息时才返回保存结果
            operationResult.setMessage(ResManager.loadKDString("保存成功。", "AbstractOperationRuleAssignFromPlugin_10", "bos-permission-formplugin", new Object[] {}));
            this.getView().showOperationResult(operationResult, ConstantsHelper.getSave());
        }
    }

    /**
     * 设置操作选项
     *
     * @return 操作选项
     */
    private OperateOption getOperateOption() {
        // A new option object is built on each call, and all three variables are set to the string
        // "true".
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", String.valueOf(true));
        operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        operateOption.setVariableValue("skipCheckSpecialDataPermission", String.valueOf(true));
        return operateOption;
    }

    /**
     * 打开控制规则编辑页面
     *
     * @param operationRuleId   规则id
     * @param focusNodeId       根据页面来源指定的树id，如管理员组树或者业务对象树
     * @param isPublic          是公共还是系统
     * @param isPreset          是否预置
     * @param operationRuleObjId 参数分配id
     * @param isEnable          是否启用
     * @param isAdd             是否新增
     */
    protected void showOperationRuleEditPage(String operationRuleId, String focusNodeId, String isPublic, String isPreset, String operationRuleObjId,
                                             Boolean isEnable, boolean isAdd) {
        // The focus node id is needed below to build the callback action and nodeType, so without
        // one nothing is opened.
        if (focusNodeId == null || focusNodeId.trim().length() == 0) {
            return;
        }
        // For an existing rule, only its id field is loaded, just to confirm the record still
        // exists before anything is opened.
        if (!isAdd) {
            DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache(operationRuleId, "perm_operationrule", "id");
            if (null == dyn) {
                this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "AdminGroupTreeListPlugin_7", "bos-permission-formplugin", new Object[] {}));
                return;
            }
        }
        Map<String, Object> param = new HashMap<>();
        param.put("formId", "perm_operationrule_edit");

        FormShowParameter fsp = FormShowParameter.createFormShowParameter(param);
        // 避免弹出多个编辑框
        String newPageId = operationRuleId + "-op-" + this.getView().getPageId();
        fsp.setPageId(newPageId);
        IFormView fv = this.getView().getView(newPageId);
        if (fv != null) {
            PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
            return;
        }
        // The action id carries the focus node after "|". closedCallBack here handles none of
        // these actions, so they fall through to its default branch.
        fsp.setCloseCallBack(new CloseCallBack(this, "perm_operationrule_edit|" + focusNodeId));
        OpenStyle openStyle = fsp.getOpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        openStyle.setTargetKey("tabap");

        //控制规则id
        fsp.setCustomParam("paramOperationRuleId", operationRuleId);
        //新增状态
        if (isAdd) {
            fsp.setStatus(OperationStatus.ADDNEW);
        } else {
            StringBuilder sbErrorInfo = new StringBuilder();
            // If the modify lock cannot be taken, the reason is shown and the page opens in view
            // status instead of edit status.
            boolean require = MutexHelper.require("perm_operationrule", operationRuleId, "modify", sbErrorInfo);
            if (!require) {
                this.getView().showMessage(sbErrorInfo.toString());
                fsp.setStatus(OperationStatus.VIEW);
            } else {
                fsp.setStatus(OperationStatus.EDIT);
            }
        }
        // The node type is the suffix starting at the last '#', for example "x#entity" gives
        // "#entity". The id must contain '#', because lastIndexOf returns -1 without one and
        // substring(-1) throws.
        String nodeType = focusNodeId.substring(focusNodeId.lastIndexOf('#'));
        fsp.setCustomParam("nodeType", nodeType);

        //是否为实体节点 节点类型
        if (focusNodeId.endsWith("#entity")) {
            // The full focus node id is passed as the business object id.
            fsp.setCustomParam("paramBizObjectId", focusNodeId);
        }

        // 是否公共
        if (StringUtils.isNotEmpty(isPublic)) {
            fsp.setCustomParam("paramIspulic", isPublic);
            // 系统类型不传递业务实体
            if ("1".equals(isPublic)) {
                // Only the exact value "1" clears the business object id that was just set for
                // entity nodes.
                fsp.setCustomParam("paramBizObjectId", null);
            }
        }
        //预置参数
        if (StringUtils.isNotEmpty(isPreset)) {
            //是否为预置参数
            fsp.setCustomParam("paramIspreset", isPreset);
            // A preset rule always opens in view status, replacing any status chosen above.
            if ("true".equals(isPreset)) {
                //预置参数以查看状态打开
                fsp.setStatus(OperationStatus.VIEW);
            }
        }
        //是否启用
        if (isEnable != null) {
            // 不为空则传递
            fsp.setCustomParam("paramIsEnable", isEnable);
        }

        //参数分配id
        if (StringUtils.isNotEmpty(operationRuleObjId)) {
            // 不为空则传递
            fsp.setCustomParam("paramOpRuleObjId", operationRuleObjId);
        }
        this.getView().showForm(fsp);
    }

    /**
     * 批量关联实体
     *
     * @param pRowIndex 选中的表体行索引
     */
    private void showBatchEditPage(int pRowIndex) {
        // Unlike the other dialogs, this one skips the enable check, so it also opens for disabled
        // rows.
        showModalForm(pRowIndex, "perm_opruleassign_batch", false);
    }

    /**
     * 打开指定主管设置页面
     *
     * @param pRowIndex 选中的表体行索引
     */
    protected void showSpecifyDirector(int pRowIndex) {
        if (pRowIndex == -1) {
            return;
        }
        // The director dialog opens only when the row's rule text has a matching compareType
        // condition; otherwise checkDirectorShowable shows an error.
        boolean isShowable = checkDirectorShowable(pRowIndex);
        if (!isShowable) {
            return;
        }
        showModalForm(pRowIndex, "perm_director_edit", true);
    }

    /**
     * 打开模态窗表单
     *
     * @param rowIndex       选中的表体行索引
     * @param formId         表单id
     * @param enableValidate 是否启用校验
     */
    private void showModalForm(int rowIndex, String formId, boolean enableValidate) {
        // A -1 index means no row is selected.
        if (rowIndex == -1) {
            return;
        }
        if (enableValidate) {
            // When validation is on, a disabled row shows a tip and no dialog opens.
            if (!enableValidate(rowIndex)) {
                return;
            }
        }
        // The rule id, the assignment id and the row index are sent as custom parameters, and
        // closedCallBack reads them back from the return data to refresh the same row.
        String operationRuleId = (String) this.getModel().getValue("operationrule_id", rowIndex);
        String operationRuleObjId = (String) this.getModel().getValue("operationruleobj_id", rowIndex);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(formId);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The form id doubles as the callback action id, and closedCallBack switches on it.
        fsp.setCloseCallBack(new CloseCallBack(this, formId));
        fsp.setCustomParam("operationrule_id", operationRuleId);
        //控制规则参数id
        fsp.setCustomParam("CustParam_OperationRuleObjId", operationRuleObjId);
        fsp.setCustomParam("rowIndex", rowIndex);
        this.getView().showForm(fsp);
    }

    /**
     * 校验当前行参数是否已启用，未启用时给出提示
     *
     * @param rowIndex 行index
     * @return 是否已启用
     */
    private boolean enableValidate(int rowIndex) {
        Boolean isEnable = (Boolean) this.getModel().getValue("enable", rowIndex);
        // The enable column is unboxed here, so it must hold a Boolean.
        if (!isEnable) {
            this.getView().showTipNotification(ResManager.loadKDString("请先启用当前参数。", "AbstractOperationRuleAssignFromPlugin_11", "bos-permission-formplugin", new Object[] {}));
            return false;
        }
        return true;
    }

    /**
     * 打开除外用户设置页面
     *
     * @param pRowIndex 选中的表体行索引
     */
    protected void showExceptUser(int pRowIndex) {
        if (pRowIndex == -1) {
            // Only this handler warns about a missing selection; the tip shows for 2000
            // milliseconds.
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一条规则。", "AbstractOperationRuleAssignFromPlugin_3", "bos-permission-formplugin", new Object[] {}), 2000);
            return;
        }
        showModalForm(pRowIndex, "perm_exceptuser_edit", true);
    }

    /**
     * 打开指定主管设置页面前校验选中的规则中包含“我的部门”等相关条件
     *
     * @param pFocusRow 选中的表体行索引
     * @return 是否可以打开对话框
     */
    private boolean checkDirectorShowable(int pFocusRow) {
        String operationRuleId = (String) this.getModel().getValue("operationrule_id", pFocusRow);
        // Only the id and rule text are queried. If no record matches, the method falls through
        // and returns true.
        DynamicObjectCollection doc = QueryServiceHelper.query(this.getClass().getName(), "perm_operationrule",
                "id, rule", new QFilter[] {new QFilter("id", "=", operationRuleId)}, null);
        if (doc != null && doc.size() >= 1) {
            DynamicObject dObj = doc.get(0);
            String rule = dObj.getString("rule");
            // 转换字符串中的反斜杠
            rule = PermCommonUtil.replaceBackSlach(rule);
            // The rule text gets its backslashes converted first so that the quoted compareType
            // patterns in ifMyDept can match.
            if (!ifMyDept(rule)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前参数未配置“我的部门”等相关条件，不能配置指定主管。", "AbstractOperationRuleAssignFromPlugin_4", "bos-permission-formplugin", new Object[] {}));
                return false;
            }
        }
        return true;
    }

    /**
     * 打开除外角色设置页面
     *
     * @param pRowIndex 选中的表体行索引
     */
    private void showExceptRole(int pRowIndex) {
        showModalForm(pRowIndex, "perm_exceptrole_edit", true);
    }

    /**
     * 子表指定主管/除外用户/除外角色修改后的回调事件
     *
     * @param event 回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The parent handler runs first; this method then handles only dialogs that return a Map.
        super.closedCallBack(event);
        Object returnDataObj = event.getReturnData();
        // A return value that is not a Map, such as null, leaves the grid unchanged.
        if (!(returnDataObj instanceof Map)) {
            return;
        }
        Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
        String operationRuleId = (String) returnData.get("operationrule_id");
        Set<String> ruleIdSet = new HashSet<>(1);
        ruleIdSet.add(operationRuleId);
        String ruleObjId = (String) returnData.get("CustParam_OperationRuleObjId");
        Set<String> ruleObjIdSet = new HashSet<>(1);
        ruleObjIdSet.add(ruleObjId);
        // rowIndex is cast to int and unboxed, so the dialog must return it as an Integer.
        int rowIndex = (int) returnData.get("rowIndex");
        String actionId = event.getActionId();
        switch (actionId) {
            // The rule is checked again, so a rule that no longer has the condition gets a blank
            // director cell.
            case "perm_director_edit":
                //化我的部门规则数据
                Map<String, Boolean> myDeptMap = getRuleIdInfoMap(ruleIdSet);
                // 如果是化我的部门规则，则需要设置指定主管，否则清空
                if (myDeptMap.getOrDefault(operationRuleId, false)) {
                    Map<String, Integer> directorMap = getDirectorMap(ruleObjIdSet);
                    this.getModel().setValue("director", getLinkLabel(directorMap.get(ruleObjId)), rowIndex);
                } else {
                    this.getModel().setValue("director", "", rowIndex);
                }
                break;
            // The exclude-user dialog can change users and user groups, so both counts are queried
            // again.
            case "perm_exceptuser_edit":
                Map<String, Integer> exceptUserMap = getExceptUserMap(ruleObjIdSet);
                Map<String, Integer> oprexusrGrpMap = getExceptUserGroupMap(ruleObjIdSet);
                this.getModel().setValue("exceptuser", getUserLinkLabel(exceptUserMap.get(ruleObjId), oprexusrGrpMap.get(ruleObjId)), rowIndex);
                break;
            case "perm_exceptrole_edit":
                Map<String, Integer> oprexRoleMap = getExceptRoleMap(ruleObjIdSet);
                this.getModel().setValue("exceptrole", getLinkLabel(oprexRoleMap.get(ruleObjId)), rowIndex);
                break;
            case "perm_opruleassign_batch":
                //批量关联实体
                String ruleId = (String)returnData.get("operationrule_id");
                // The cached counts are cleared and reloaded for all public rules, so this label
                // reflects the assignments as they are after the dialog closes.
                this.publicRuleEntities = null;
                // A rule with no enabled assignments has no key in the reloaded map and shows the
                // "not added" label.
                this.getModel().setValue("entities", getLinkLabel(getPublicRuleEntities(null, true).get(ruleId)), rowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 校验是否指定化我的部门
     * @param rule 规则
     * @return true:是化我的部门; false:不是化我的部门
     */
    protected boolean ifMyDept(String rule) {
        // Plain text search without JSON parsing: the compareType values 106 and 109 match in
        // quoted or unquoted form, anywhere in the text. rule must not be null.
        if (rule.contains("\"compareType\":\"106\"") || rule.contains("\"compareType\":\"109\"")
            || rule.contains("\"compareType\":106") || rule.contains("\"compareType\":109")) {
            return true;
        }
        return false;
    }

    /**
     * 加载主数据的规则数据
     *
     * @param ruleIdSet 规则id
     * @return 包含化我的部门条件的规则id map
     */
    private Map<String, Boolean> getRuleIdInfoMap(Set<String> ruleIdSet) {
        // An empty id set returns an empty map without a query.
        if (ruleIdSet.isEmpty()) {
            return new HashMap<>(0);
        }
        QFilter[] filters = new QFilter[] {new QFilter("id", "in", ruleIdSet)};
        // Only the id and rule fields are loaded. Map keys come from each record's primary key via
        // toString.
        Map<Object, DynamicObject> ruleObjMap = BusinessDataServiceHelper.loadFromCache("perm_operationrule", "id,rule", filters);
        Map<String, Boolean> myDeptMap = new HashMap<>(ruleObjMap.size());
        ruleObjMap.entrySet().forEach(entry -> {
            String rule = entry.getValue().getString("rule");
            // Rules with empty text are skipped, and so read as false through getOrDefault.
            if (StringUtils.isNotEmpty(rule)) {
                // 转换字符串中的反斜杠
                rule = PermCommonUtil.replaceBackSlach(rule);
                if (ifMyDept(rule)) {
                    myDeptMap.put(entry.getKey().toString(), Boolean.TRUE);
                }
            }
        });
        return myDeptMap;
    }

    /**
     * 获取指定主管的数量map
     * @param ruleObjIdSet 当前的参数id
     * @return 当前id或下其他id对应的指定主管map
     */
    private Map<String, Integer> getDirectorMap(Set<String> ruleObjIdSet) {
        // Counts only rows whose fdirectorid is not null; the three exclude maps below count every
        // row.
        return getEveryObjIdNumMap("t_perm_director", "fdirectorid", ruleObjIdSet);
    }

    /**
     * 获取除外用户的数量map
     * @param ruleObjIdSet 当前的参数id
     * @return 当前id或下其他id对应的除外用户map
     */
    private Map<String, Integer> getExceptUserMap(Set<String> ruleObjIdSet) {
        return getEveryObjIdNumMap("t_perm_exceptuser", "*", ruleObjIdSet);
    }

    /**
     * 获取除外用户组的数量map
     * @param ruleObjIdSet 当前的参数id
     * @return 当前id或下其他id对应的除外用户组map
     */
    private Map<String, Integer> getExceptUserGroupMap(Set<String> ruleObjIdSet) {
        return getEveryObjIdNumMap("t_perm_oprexusrgrp", "*", ruleObjIdSet);
    }

    /**
     * 获取除外角色的数量map
     * @param ruleObjIdSet 当前的参数id
     * @return 当前参数id或下其他id对应的除外角色map
     */
    private Map<String, Integer> getExceptRoleMap(Set<String> ruleObjIdSet) {
        return getEveryObjIdNumMap("t_perm_oprexrole", "*", ruleObjIdSet);
    }

    /**
     * 获取独立实体下参数数目
     * 
     * @param ruleId 特定参数id
     * @param isPublic 是否为独立实体
     * @return 每个独立实体下面的参数个数
     */
    protected Map<String, Integer> getPublicRuleEntities(String ruleId, boolean isPublic) {
        // Once set, even to an empty map, the cache is returned whatever the arguments are, until
        // something sets it back to null. ruleId only affects the load that fills it.
        if (publicRuleEntities != null) {
            return publicRuleEntities;
        }
        // For a non-public call an empty map is cached, and later public calls get it too.
        if (!isPublic) {
            publicRuleEntities = new HashMap<>(0);
        } else {
            // Counts enabled assignments for each public rule; the result is keyed by rule id.
            String sql = "select ro.foperationruleid groupFieldName,count(ro.foperationruleid) num "
                + "from t_perm_operationruleobj ro inner join t_perm_operationrule r on ro.foperationruleid = r.fid "
                + "where r.fispublic = '1' and ro.fobjenabled = '1'";
            List<Object> params = new ArrayList<>(1);
            if (ruleId != null) {
                // The optional rule id is bound as a parameter, not joined into the SQL text.
                sql += " and r.fid = ? ";
                params.add(ruleId);
            }
            sql += " group by ro.foperationruleid";
            this.publicRuleEntities = getEveryObjIdNumMap(sql, params.toArray());
        }
        return this.publicRuleEntities;
    }

    /**
     * 获取特定表中当前id和其他id对应的数量map（通过聚合函数分组统计获取）
     *
     * @param tableName 指定表
     * @param countName 要统计的字段
     * @param ruleObjIdSet 当前的参数id
     * @return 当前id或下其他id对应的统计数map
     */
    private Map<String, Integer> getEveryObjIdNumMap(String tableName, String countName, Set<String> ruleObjIdSet) {
        // An empty set returns early, which also avoids building an empty "in()" list.
        if (ruleObjIdSet.isEmpty()) {
            return new HashMap<>(0);
        }
        StringBuilder sb = new StringBuilder();
        // The aliases num and groupFieldName must match the column names the other overload reads.
        sb.append("select count(").append(countName).append(") num ").append(", foperationruleobjid groupFieldName");
        sb.append(" from ").append(tableName);
        sb.append(" where 1=1 ");
        // 参数id以占位符方式传入
        String placeholders = String.join(",", Collections.nCopies(ruleObjIdSet.size(), "?"));
        sb.append(" and foperationruleobjid in(").append(placeholders).append(")");
        sb.append(" group by foperationruleobjid ");
        return getEveryObjIdNumMap(sb.toString(), ruleObjIdSet.toArray());
    }

    /**
     * 根据sql中查询的字段，获取map
     *
     * @param sql 指定sql
     * @param params sql参数
     * @return 当前id或下其他id对应的统计数map
     */
    private Map<String, Integer> getEveryObjIdNumMap(String sql, Object[] params) {
        Map<String, Integer> map = new HashMap<>(16);
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.basedata, sql, params)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                // GROUP BY gives one row per id, so each key is written once. Ids with no rows are
                // left out and read back as null.
                String foperationruleobjid = row.getString("groupFieldName");
                Integer num = row.getInteger("num");
                map.put(foperationruleobjid, num);
            }
        }
        return map;
    }

    /**
     * 获取对应链接值
     *
     * @param count 链接里显示的数量
     * @return String 超链接或已添加
     */
    protected String getLinkLabel(Integer count) {
        // A null, zero or negative count gives the "not added" text. For example, 3 gives the
        // "added" text with 3 filled in.
        if ((count != null) && count > 0) {
            return String.format(ResManager.loadKDString("已添加（%1$s）", "AbstractOperationRuleAssignFromPlugin_6", "bos-permission-formplugin", new Object[] {}), count);
        } else {
            return ResManager.loadKDString("未添加", "AbstractOperationRuleAssignFromPlugin_5", "bos-permission-formplugin", new Object[] {});
        }
    }

    /**
     * 获取用户和用户组对应链接值
     *
     * @param userCount 用户数量
     * @param userGroupCount 用户组数量
     * @return 对应链接值
     */
    protected String getUserLinkLabel(Integer userCount, Integer userGroupCount) {
        // Null and non-positive counts are both treated as empty, which gives four cases. Both
        // empty gives the "not added" text, and 2 users with no groups gives the user-only text
        // with 2.
        boolean isUserEmpty = (userCount == null) || userCount <= 0;
        boolean isUserGroupEmpty = (userGroupCount == null) || userGroupCount <= 0;
        if (isUserEmpty) {
            if (isUserGroupEmpty) {
                return getLinkLabel(null);
            }
            return String.format(ResManager.loadKDString("用户组（%1$s）", "AbstractOperationRuleAssignFromPlugin_7", "bos-permission-formplugin", new Object[] {}), userGroupCount);
        }
        if (isUserGroupEmpty) {
            return String.format(ResManager.loadKDString("用户（%1$s）", "AbstractOperationRuleAssignFromPlugin_8", "bos-permission-formplugin", new Object[] {}), userCount);
        }
        return String.format(ResManager.loadKDString("用户（%1$s）、用户组（%2$s）", "AbstractOperationRuleAssignFromPlugin_9", "bos-permission-formplugin", new Object[] {}), userCount, userGroupCount);
    }
}
