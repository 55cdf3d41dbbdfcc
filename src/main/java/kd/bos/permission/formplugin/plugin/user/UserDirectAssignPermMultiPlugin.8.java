package kd.bos.permission.formplugin.plugin.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin, TreeNodeQueryListener,
    TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener,
    BeforeQuickAddNewListener, SearchEnterListener {

  private FuncPermTreeUtil funcPermTreeUtil;
  private AssignPermCacheUtil assignPermCacheUtil;

  private void handleAddFPCallBack(Object returnData, Boolean sensitive) {
    if (returnData instanceof ListSelectedRowCollection) {
      ListSelectedRowCollection col = (ListSelectedRowCollection) returnData;
      if (null == col || col.isEmpty()) {
        return;
      }
      // The tri-state flag selects the cache slot: null means field permissions, false means
      // associated function permissions, and true means sensitive fields.
      String fpTypeKey = "pgcache_fpssensitive";// 敏感字段
      if (null == sensitive) {
        fpTypeKey = "pgcache_fieldpermdetail";// 字段权限
      } else if (!sensitive) {
        fpTypeKey = "pgcache_fps";// 关联功能权限
      }
      String sourceKey = this.getPageCache().get("lastEntryRowClick");
      String nodeId = this.getPageCache().get("lastClickFieldPermNode");

      Map<String, Map<String, String>> assignPermCurInfoMap =
          assignPermCacheUtil.getAssignPermCurInfoMap();
      Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
      // Field permissions and the other two types keep their changed-dimension sets under separate
      // page-cache keys. The write below must use the key that matches the set chosen here.
      Set<String> changeFPDimSet = assignPermCacheUtil.getChangeFpsDimSet();
      if (null == sensitive) {
        changeFPDimSet = assignPermCacheUtil.getChangeFieldPermDimSet();
      }
      Map<String, String> curFieldPerm = assignPermCurInfoMap.get("tree_fieldperm");

      // The per-dimension JSON is nested as nodeId, then permission type, then key, then value.
      // This is a deserialized copy, so edits only persist through the write back into
      // curFieldPerm.
      Map<String, Map<String, Map<String, String>>> dimCurFieldPerm =
          SerializationUtils.fromJsonString(curFieldPerm.get(sourceKey), Map.class);
      // 每一个维度下面的每一个树节点设置
      Map<String, Map<String, String>> nodeFieldPerm =
          dimCurFieldPerm.computeIfAbsent(nodeId, k -> new LinkedHashMap<>(16));
      // 该节点每一种权限设置
      Map<String, String> fpTypeFieldPerm =
          nodeFieldPerm.computeIfAbsent(fpTypeKey, k -> new LinkedHashMap<>(16));

      // 当前权限变化
      Map<String, String> curFPSetting = new LinkedHashMap<>(8);
      // Associated-permission and sensitive-field selections are added to the node's existing
      // settings. For field permissions the entry is rebuilt from this selection alone, so fields
      // not selected again are dropped.
      if (!Objects.equals("pgcache_fieldpermdetail", fpTypeKey)) {// 对于"关联权限和敏感字段"，当前在编辑的权限设置直接用原来的
        for (Map.Entry<String, String> fpTypeFieldPermOne : fpTypeFieldPerm.entrySet()) {
          curFPSetting.put(fpTypeFieldPermOne.getKey(), fpTypeFieldPermOne.getValue());
        }
      }

      boolean dataChange = false;
      boolean updateFieldInfo = false;

      // Node ids carry an "entity#" prefix, and element 1 is the entity number used to look up
      // field names.
      String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
      String entityNum = nodeInfoArr[1];

      Map<String, Map<String, String>> entityFieldNameMap =
          funcPermTreeUtil.getEntityFieldNameMap();
      Map<String, String> fieldNameMap = entityFieldNameMap.get(entityNum);
      // Field names are loaded once per entity. The page cache is rewritten only when this map or
      // one of its entries is new.
      if (fieldNameMap == null) {
        fieldNameMap = this.getEntityFieldNameInfo(entityNum);
        entityFieldNameMap.put(entityNum, fieldNameMap);
        updateFieldInfo = true;
      }
      for (ListSelectedRow row : col) {
        Object primaryKeyObj = row.getPrimaryKeyValue();
        if (null == primaryKeyObj) {
          continue;
        }
        if (Objects.equals("pgcache_fieldpermdetail", fpTypeKey)) {// 针对字段权限的处理方式
          String primaryKeyValue = (String) primaryKeyObj;
          if (StringUtils.isEmpty(primaryKeyValue)) {
            continue;
          }
          // The primary key must be "fieldName||fieldComment". Anything that does not split into
          // exactly two parts is skipped.
          String[] arr = primaryKeyValue.split("\\|\\|");
          if (null == arr || !Objects.equals(2, arr.length)) {
            continue;
          }
          String fieldName = arr[0];
          String fieldComment = arr[1];
          if (!fieldNameMap.containsKey(fieldName)) {
            fieldNameMap.put(fieldName, fieldComment);
            updateFieldInfo = true;
          }
          String value = fpTypeFieldPerm.get(fieldName);
          if (StringUtils.isEmpty(value)) {
            // A newly selected field defaults to control mode 10 with an empty third part. For
            // example, "amount|10|" is later split with limit 3 into ["amount", "10", ""], and
            // that row is shown as not allowed to query.
            curFPSetting.put(fieldName, fieldName + "|10|");
            dataChange = true;
          } else {
            curFPSetting.put(fieldName, value);
          }
        } else {
          Long primaryKey = (Long) primaryKeyObj;
          // For function-permission rows the id string is both the key and the value.
          // fillFP_FPSToPage parses it back to a Long.
          String fpsID = String.valueOf(primaryKey);// id转为字符串作为键
          curFPSetting.put(fpsID, fpsID);
          String value = fpTypeFieldPerm.get(fpsID);
          if (StringUtils.isEmpty(value)) {
            dataChange = true;
          }
        }
      }

      if (updateFieldInfo) {
        this.getPageCache().putBigObject("entityFieldNameMap",
            SerializationUtils.toJsonString(entityFieldNameMap));
      }

      // Change sets and the stored settings are written only when at least one selection had no
      // setting before. The entry is redrawn and the form flagged either way.
      if (dataChange) {
        changeFPDimSet.add(sourceKey);
        if (null == sensitive) {
          this.getPageCache().put("changeFieldPermDimSet",
              SerializationUtils.toJsonString(changeFPDimSet));// 记录哪些维度下面的字段权限发生变化
        } else {
          this.getPageCache().put("changeFpsDimSet",
              SerializationUtils.toJsonString(changeFPDimSet));
        }

        dimDataChangeSet.add(sourceKey);
        this.getPageCache().put("dimDataChangeSet",
            SerializationUtils.toJsonString(dimDataChangeSet));

        // 更新该节点当前类型的权限设置
        nodeFieldPerm.put(fpTypeKey, curFPSetting);

        // 保存当前权限状态
        curFieldPerm.put(sourceKey, SerializationUtils.toJsonString(dimCurFieldPerm));// 保存每个维度下面的权限设置
        assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
      }

      // 填充字段和字段权限的分录
      fillFPToPage(curFPSetting, fieldNameMap, sensitive);

      this.getModel().setValue("datachangeflag", true);// 数据被改变
    }
  }

  // 填充字段权限到页面分录 sensitive为true 表示是敏感字段对应分录，false表示关联功能授权分录，null是用户直接分配的字段权限
  private void fillFPToPage(Map<String, String> curFPSetting, Map<String, String> fieldNameMap,
      Boolean sensitive) {
    if (null == sensitive) {
      fillFP_fieldpermdetailToPage(curFPSetting, fieldNameMap);
      return;
    }
    fillFP_FPSToPage(curFPSetting, sensitive);
  }

  private void fillFP_fieldpermdetailToPage(Map<String, String> curFPSetting,
      Map<String, String> fieldNameMap) {
    // The entry is fully rebuilt from curFPSetting, so an empty setting leaves it empty.
    this.getModel().deleteEntryData("fieldperm_entry");// 先清空字段权限分录
    if (CollectionUtils.isEmpty(curFPSetting)) {
      return;
    }
    IDataModel dataModel = this.getModel();
    // The rows are added in bulk between beginInit and endInit, then the view is refreshed
    // explicitly.
    dataModel.beginInit();
    TableValueSetter vs = new TableValueSetter();
    vs.addField("fieldperm_fieldnum");
    vs.addField("fieldperm_fieldname");
    vs.addField("fieldperm_rowcondition");
    vs.addField("fieldperm_not_allow_query");
    vs.addField("fieldperm_not_allow_edit");
    StringBuilder message = new StringBuilder();
    boolean showMessage = false;
    boolean notAllowEdit = true;
    for (Map.Entry<String, String> curFP : curFPSetting.entrySet()) {
      String value = curFP.getValue();
      if (StringUtils.isEmpty(value)) {
        continue;
      }
      // The limit of 3 keeps the trailing empty part, so a value of the form "field|mode|" still
      // yields three elements.
      String[] arr = value.split("\\|", 3);
      if (null == arr || !Objects.equals(3, arr.length)) {
        continue;
      }
      String fieldName = arr[0];
      String fieldComment = fieldNameMap.get(fieldName);
      String controlMode = arr[1];
      // Only mode "10" sets the not-allow-query column; any other mode leaves it false.
      boolean notAllowQuery = "10".equals(controlMode);

      // Mode "0" means editing is allowed. Such fields are collected so that one warning can list
      // them all.
      if ("0".equals(controlMode)) {// 异常配置：禁止编辑为否
        notAllowEdit = false;
        showMessage = true;
        message.append(fieldComment).append(",");
      }
      vs.addRow(new Object[] {fieldName, fieldComment, controlMode, notAllowQuery, notAllowEdit});
    }
    ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("fieldperm_entry", vs);
    dataModel.endInit();
    this.getView().updateView("fieldperm_entry");

    if (showMessage) {
      // Removes the trailing comma. This is only reached after at least one name has been
      // appended.
      message.deleteCharAt(message.length() - 1);
      this.getView().showTipNotification(
          ResManager.loadKDString("字段“%s”存在“禁止编辑”为否的配置，请及时修改或移除异常数据。",
              "UserDirectAssignPermMultiPlugin_17", "bos-permission-formplugin",
              new Object[] {message.toString()}),
          3000);
    }
  }

  private void fillFP_FPSToPage(Map<String, String> curFPSetting, Boolean sensitive) {
    String entryProp = "fps_sensitive";
    String entryEntity = "entryentity_fps_sensitive";
    // sensitive is non-null here because fillFPToPage handles null first.
    if (!sensitive) {
      entryProp = "fps";
      entryEntity = "entryentity_fps";
    }

    this.getModel().deleteEntryData(entryEntity);// 先清空分录
    if (CollectionUtils.isEmpty(curFPSetting)) {
      return;
    }
    IDataModel dataModel = this.getModel();
    dataModel.beginInit();
    TableValueSetter vs = new TableValueSetter();
    vs.addField(entryProp);
    for (Map.Entry<String, String> curFP : curFPSetting.entrySet()) {
      String fpsIdStr = curFP.getValue();
      if (StringUtils.isEmpty(fpsIdStr)) {
        continue;
      }
      if (StringUtils.isEmpty(fpsIdStr)) {
        continue;
      }
      vs.addRow(new Object[] {Long.parseLong(fpsIdStr)});
    }
    ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow(entryEntity, vs);
    dataModel.endInit();
    this.getView().updateView(entryEntity);
  }

  private void handleAddBdDataRuleCallBack(Object returnData) {
    if (returnData instanceof ListSelectedRowCollection) {
      ListSelectedRowCollection col = (ListSelectedRowCollection) returnData;
      String sourceKey = this.getPageCache().get("lastEntryRowClick");
      String nodeId = this.getPageCache().get("lastClickDataRuleNode");

      Map<String, Map<String, String>> assignPermCurInfoMap =
          assignPermCacheUtil.getAssignPermCurInfoMap();
      Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
      Set<String> changeDataRuleDimSet = assignPermCacheUtil.getChangeDataRuleDimSet();
      Map<String, Map<String, Map<String, String>>> dataRuleSettingErrorMap =
          assignPermCacheUtil.getDataRuleSettingErrorMap();// 数据规则设置错误的描述信息

      Map<String, String> curDataRule = assignPermCurInfoMap.get("tree_datarule");
      Map<String, Map<String, Map<String, String>>> dimCurDataRule =
          SerializationUtils.fromJsonString(curDataRule.get(sourceKey), Map.class);

      // Settings for the node's base-data rules, keyed by property; each value is
      // "propKey|propEntity|ruleId".
      Map<String, String> curBdDataRuleSetting = dimCurDataRule
          .computeIfAbsent(nodeId, k -> new HashMap<>(16))
          .computeIfAbsent("pgcache_bddatarule", k -> new HashMap<>(col.size()));
      boolean dataChange = false;
      boolean updateFieldInfo = false;

      String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
      String entityNum = nodeInfoArr[1];
      Map<String, Map<String, String>> entityFieldNameMap =
          funcPermTreeUtil.getEntityFieldNameMap();
      Map<String, String> fieldNameMap = entityFieldNameMap.get(entityNum);// 字段中文名
      if (fieldNameMap == null) {
        fieldNameMap = this.getEntityFieldNameInfo(entityNum);
        entityFieldNameMap.put(entityNum, fieldNameMap);
        updateFieldInfo = true;
      }
      String[] selectedDimInfo = this.getSelectedDimInfo();
      // f7选择界面，用户选择的属性信息
      for (ListSelectedRow row : col) {
        String primaryKeyValue = (String) row.getPrimaryKeyValue();
        String[] arr = primaryKeyValue.split("\\|\\|");
        // The key must hold at least propKey||propName||propEntity. Shorter keys are skipped.
        if (null == arr || arr.length <= 2) {
          continue;
        }
        String propKey = arr[0];// 实体属性名
        String propName = arr[1];// 属性中文名
        String propEntity = arr[2];// 实体属性对应的实体标识
        String value = curBdDataRuleSetting.get(propKey);
        if (StringUtils.isEmpty(value)) {
          // The trailing space keeps an empty rule-id slot. Without it, "amount|bd_currency|"
          // would split into only two parts, since Java's split drops trailing empty strings, and
          // arr[2] in fillBdDataRuleToPage would be out of range.
          curBdDataRuleSetting.put(propKey, propKey + "|" + propEntity + "| ");
          // 标记弹出f7复选框选择的基础资料的数据规则未配置
          String info = selectedDimInfo[1] + "|" + selectedDimInfo[0]
              + "|" + entityNum + "|" + propName;
          // Records each property still lacking a rule, keyed by nodeId|propKey under its
          // dimension. The info holds both dimension parts, the entity number and the property
          // name.
          dataRuleSettingErrorMap.computeIfAbsent(sourceKey, k -> new HashMap<>(16))
              .computeIfAbsent("pgcache_bddatarule", l -> new HashMap<>(16))
              .put(nodeId + "|" + propKey, info);
          // Rewritten on every new property so the cached error map matches the in-memory one.
          this.getPageCache().put("dataRuleSettingErrorMap",
              SerializationUtils.toJsonString(dataRuleSettingErrorMap));

          dataChange = true;
        } else {
          curBdDataRuleSetting.put(propKey, value);
        }
      }
      if (updateFieldInfo) {
        this.getPageCache().putBigObject("entityFieldNameMap",
            SerializationUtils.toJsonString(entityFieldNameMap));
      }
      if (dataChange) {
        changeDataRuleDimSet.add(sourceKey);
        this.getPageCache().put("changeDataRuleDimSet",
            SerializationUtils.toJsonString(changeDataRuleDimSet));// 记录哪些维度下面的数据规则发生变化

        dimDataChangeSet.add(sourceKey);
        this.getPageCache().put("dimDataChangeSet",
            SerializationUtils.toJsonString(dimDataChangeSet));

        // 保存当前权限状态
        curDataRule.put(sourceKey, SerializationUtils.toJsonString(dimCurDataRule));// 保存每个维度下面的权限设置
        assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
      }
      // 填充基础资料数据规则的分录
      fillBdDataRuleToPage(curBdDataRuleSetting, fieldNameMap);
      this.getModel().setValue("datachangeflag", true);// 数据被改变
    }
  }

  // 填充基础资料数据规则分录
  private void fillBdDataRuleToPage(Map<String, String> curBdDataRuleSetting,
      Map<String, String> fieldNameMap) {

    this.getModel().deleteEntryData("bddatarule_entry");
    if (CollectionUtils.isEmpty(curBdDataRuleSetting)) {
      return;
    }
    IDataModel dataModel = this.getModel();
    dataModel.beginInit();
    TableValueSetter vs = new TableValueSetter();
    vs.addField("bdpropkey"); // 主数据属性
    vs.addField("bdpropname"); // 主数据属性名称
    vs.addField("bdentity"); // 属性对应的实体
    vs.addField("bddatarule"); // 引用数据规则
    for (String info : curBdDataRuleSetting.values()) {
      // Relies on the three-part format written in handleAddBdDataRuleCallBack.
      String[] arr = info.split("\\|");
      String propKey = arr[0];
      String propName = fieldNameMap.get(propKey);
      String propEntity = arr[1];
      Long dataRuleId = null;
      String dataRuleIdStr = arr[2];
      if (StringUtils.isNotEmpty(dataRuleIdStr)) {
        dataRuleId = Long.parseLong(dataRuleIdStr);
      }
      vs.addRow(new Object[] {propKey, propName, propEntity, dataRuleId});
    }
    // 填充单据行集
    ((AbstractFormDataModel) dataModel).batchCreateNewEntryRow("bddatarule_entry", vs);
    dataModel.endInit();
    // 更新视图界面行集
    this.getView().updateView("bddatarule_entry");
  }

  // 确定添加新维度
  private void handleAddDimCallBack(Object returnData) {
    if (returnData instanceof ListSelectedRowCollection) {

      Map<String, Map<String, String>> assignPermOriInfoMap =
          assignPermCacheUtil.getAssignPermOriInfoMap();
      Map<String, Map<String, String>> assignPermCurInfoMap =
          assignPermCacheUtil.getAssignPermCurInfoMap();

      Map<String, String> oriFuncPermMap = assignPermOriInfoMap.get("tree_funcperm");// 原功能授权信息
      Map<String, String> curFuncPermMap = assignPermCurInfoMap.get("tree_funcperm");// 现功能授权信息
      Map<String, String> oriFieldPermMap = assignPermOriInfoMap.get("tree_fieldperm");// 原字段授权信息
      Map<String, String> curFieldPermMap = assignPermCurInfoMap.get("tree_fieldperm");// 现字段授权信息
      Map<String, String> oriDataPermMap = assignPermOriInfoMap.get("tree_dataperm");// 原数据授权信息
      Map<String, String> curDataPermMap = assignPermCurInfoMap.get("tree_dataperm");// 现数据权限信息
      Map<String, String> oriDataRuleMap = assignPermOriInfoMap.get("tree_datarule");// 原数据规则信息
      Map<String, String> curDataRuleMap = assignPermCurInfoMap.get("tree_datarule");// 现数据规则信息

      Tab tab = this.getControl("dimtab");
      // The tab key has the form dimType|dimTypeName, and both parts are required.
      String currentTab = tab.getCurrentTab();// 标签key，格式为 维度类型|维度类型名称
      String[] tabInfoArr = currentTab.split("\\|");
      String dimType = tabInfoArr[0];
      String dimTypeName = tabInfoArr[1];

      Map<String, Map<String, String>> userDirectAssignDim = SerializationUtils
          .fromJsonString(this.getPageCache().get("pgcache_user_assign_dim_info"), Map.class);// 当前用户维度分配情况
      Map<String, String> curDimTypeAssignInfo = userDirectAssignDim.get(dimType);// 当前用户，维度类型的分配情况，即之前分配情况+新分配

      ListSelectedRowCollection col = (ListSelectedRowCollection) returnData;
      // Drops repeated ids while keeping the selection order used for the rows.
      Set<Long> dimIds = new LinkedHashSet<>(col.size());
      for (ListSelectedRow row : col) {
        Long dimId = (Long) row.getPrimaryKeyValue();
        dimIds.add(dimId);
      }
      // 批量获取维度信息
      Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(new ArrayList<>(dimIds), dimType);

      Map<String, String> dimInfoMap = assignPermCacheUtil.getDimInfoMap();
      Set<String> dimDataChangeSet = assignPermCacheUtil.getDimDataChangeSet();
      Set<String> addDimSet = assignPermCacheUtil.getAddDimSet();
      Map<String, String> emptyDimMap = assignPermCacheUtil.getEmptyDimMap();// 空白维度
      // 填充维度到分录中
      this.getModel().beginInit();
      TableValueSetter vs = new TableValueSetter();
      vs.addField("dimnum");// 维度编号
      vs.addField("dimname");// 维度名称
      vs.addField("entitydimtype");// 实体标识 entityType
      vs.addField("includesuborg");// 包含下级
      for (Long dimId : dimIds) {
        Dim dim = dimMap.get(dimId);
        if (null == dim) {
          continue;
        }
        String dimName = dim.getDimName();
        vs.addRow(new Object[] {dimId, dimId, dimType, false});
        // 直接分配信息新增
        curDimTypeAssignInfo.put(String.valueOf(dimId), String.join(",", String.valueOf(dimId),
            "0", "0", " ", " ", " "));
        // 新增加维度集合
        String sourceKey = dimType + "|" + dimId;
        addDimSet.add(sourceKey);
        emptyDimMap.put(sourceKey, dimTypeName + "," + dimName);
        // 数据有变化维度集合
        dimDataChangeSet.add(sourceKey);
        String dimNumber = dim.getDimNumber();
        dimInfoMap.put(sourceKey, dimNumber + "," + dimName);
        // 功能授权初始化为空
        String oriFuncPermStr = SerializationUtils.toJsonString(new ArrayList<String>(10));
        oriFuncPermMap.put(sourceKey, oriFuncPermStr);
        curFuncPermMap.put(sourceKey, oriFuncPermStr);
        // 字段授权初始化为空
        String oriStr = SerializationUtils.toJsonString(new HashMap<String, String>(16));
        oriFieldPermMap.put(sourceKey, oriStr);
        curFieldPermMap.put(sourceKey, oriStr);
        // 数据授权初始化为空
        oriDataPermMap.put(sourceKey, oriStr);
        curDataPermMap.put(sourceKey, oriStr);
        // 数据规则初始化为空
        oriDataRuleMap.put(sourceKey, oriStr);
        curDataRuleMap.put(sourceKey, oriStr);
      }

      // 填充单据行集
      ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("dim_entry", vs);
      this.getModel().endInit();

      // 更新视图界面行集
      this.getView().updateView("dim_entry");

      Map<String, String> newDataMap = new HashMap<>(16);
      newDataMap.put("pgcache_user_assign_dim_info",
          SerializationUtils.toJsonString(userDirectAssignDim));// 当前用户维度分配情况
      newDataMap.put("addDimSet", SerializationUtils.toJsonString(addDimSet));
      newDataMap.put("emptyDimMap", SerializationUtils.toJsonString(emptyDimMap));// 空白维度
      newDataMap.put("dimDataChangeSet", SerializationUtils.toJsonString(dimDataChangeSet));
      newDataMap.put("dimInfoMap", SerializationUtils.toJsonString(dimInfoMap));

      // 更新缓存数据
      this.getPageCache().put(newDataMap);
      assignPermCacheUtil.putAssignPermOriInfoMap(assignPermOriInfoMap);
      assignPermCacheUtil.putAssignPermCurInfoMap(assignPermCurInfoMap);
      // 清除树节点和分录
      clearTreeViewAndEntry();
      this.getView().setEnable(Boolean.FALSE, new String[] {"btn_addnode", "btn_delnode"});// 禁用"添加节点","删除节点"按钮
      // 模型数据中标记数据 已经发生变化
      this.getModel().setValue("datachangeflag", true);
      EntryGrid eg = this.getControl("dim_entry");// 当前分录
      // Registered so that the simulated row click below reaches this plugin's handler.
      eg.addRowClickListener(this);
      int entryCount = this.getModel().getEntryRowCount("dim_entry");
      if (entryCount > 0) {
        // The new rows are appended after the existing ones, so this is the index of the first new
        // dimension. For example, with 3 rows already present and 2 dimensions added, entryCount
        // is 5 and selRow is 3.
        int selRow = entryCount - dimMap.size();
        eg.selectRows(selRow);
        eg.getEntryState().selectRow(selRow);
        // 模拟当前行点击事件
        eg.getEntryState().setFocusRow(selRow);
        // Simulates a click on that row so the permission trees and entries are loaded for the
        // newly added dimension.
        eg.entryRowClick(selRow);
      }
    }
  }
}
