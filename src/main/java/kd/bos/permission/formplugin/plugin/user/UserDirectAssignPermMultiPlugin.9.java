package kd.bos.permission.formplugin.plugin.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AssignPermCacheUtil;
import kd.bos.permission.formplugin.util.FuncPermTreeUtil;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 用户直接授权
 */
@SdkInternal
public class UserDirectAssignPermMultiPlugin extends AbstractFormPlugin implements IBillPlugin,
        TreeNodeQueryListener, TreeNodeClickListener, TabSelectListener, RowClickEventListener, BeforeF7SelectListener, BeforeQuickAddNewListener, SearchEnterListener {

    /**
     * One worker thread shared by every instance of this plugin, so tasks from all open forms
     * queue behind each other.
     */
    private static ThreadPool pool = ThreadPools
            .newFixedThreadPool("Perm_UserDirectAssignPermMultiPlugin_Pool", 1);

    private static final Log logger = LogFactory.getLog(UserDirectAssignPermMultiPlugin.class);

    private FuncPermTreeUtil funcPermTreeUtil;

    private AssignPermCacheUtil assignPermCacheUtil;

    /**
     * 添加资源tab
     */
    private void handleAddAuthScopeCallBack(Object returnData) {
        // Any non-String return data is ignored. The whole string, including every segment,
        // becomes the new tab's key.
        if (returnData instanceof String) {
            String key = (String) returnData;
            // 资源类型编码|资源类型名称|...
            String[] returnDataArr = key.split("\\|");

            // Needs at least two '|'-separated segments. A value without a '|' throws here before
            // any tab is added.
            String tabName = returnDataArr[1];
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey(key);
            tabPageAp.setName(new LocaleString(tabName));

            Tab tab = this.getControl("dimtab");
            tab.addTabSelectListener(this);

            List<Map<String, Object>> items = new ArrayList<>(10);
            items.add(tabPageAp.createControl());
            tab.addControls(items);

            // Assumes the tab-key list was already cached as a JSON list when the page was set up.
            // The new key is appended, so adding the same resource twice lists it twice.
            String pageCache_tabKeys = this.getPageCache().get("pgcache_dimtabkeys");
            List<String> tabKeyList = (List) SerializationUtils.fromJsonString(pageCache_tabKeys, List.class);
            tabKeyList.add(tabPageAp.getKey());
            // 缓存资源tab信息
            Map<String, String> newDataCache = new HashMap<>(16);
            newDataCache.put("pgcache_dimtabkeys", SerializationUtils.toJsonString(tabKeyList));

            Map<String, Map<String, String>> userDirectAssignDim = (Map) SerializationUtils
                    .fromJsonString(this.getPageCache().get("pgcache_user_assign_dim_info"), Map.class);
            // Keyed by the resource type code. Re-adding a code already present replaces its
            // entries with an empty ordered map.
            userDirectAssignDim.put(returnDataArr[0], new LinkedHashMap<>(16));
            newDataCache.put("pgcache_user_assign_dim_info",
                    SerializationUtils.toJsonString(userDirectAssignDim));

            // Both cache entries are written together, so the tab list and the per-dimension map
            // stay in step.
            this.getPageCache().put(newDataCache);

            tab.selectTab(key);
            tab.activeTab(key);
        }
    }

    /**
     * 处理任务结束回调的数据
     */
    private void handleTaskCallBack(Object returnData) {
        // Any failure while parsing or showing the result is only logged as a warning, and the
        // user sees no message.
        try {
            if (returnData instanceof Map) {
                Map<String, Object> result = (Map<String, Object>) returnData;
                if (result.containsKey("taskinfo")) {
                    String taskInfoStr = (String) result.get("taskinfo");
                    if (!StringUtils.isBlank(taskInfoStr)) {
                        TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        boolean taskEnd = taskInfo.isTaskEnd();
                        // Results are shown only once the task reports it has ended. Earlier
                        // callbacks do nothing.
                        if (taskEnd) {
                            String data = taskInfo.getData();
                            Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
                            IFormView view = getView();

                            // A missing key becomes the text "null", so a payload without msgType
                            // falls to the default branch and shows nothing.
                            String msg = String.valueOf(dataMap.get("msg"));
                            String msgType = String.valueOf(dataMap.get("msgType"));
                            switch (msgType) {
                                case "errorNotice":
                                    view.showErrorNotification(msg);
                                    break;
                                case "successNotice":
                                    // 修改维度用户授权pagecache
                                    Map<String, Map<String, String>> updateDimUserPermMap = (Map<String, Map<String, String>>) dataMap
                                            .get("updateDimInfo");
                                    // The saved dimension permissions are written to the page
                                    // cache before the edit cache is cleared, so the saved state
                                    // is kept when the edits are dropped.
                                    this.fillDimUserPermInfo(updateDimUserPermMap);

                                    // 清除修改后的缓存
                                    this.clearCacheAfterSave();

                                    Integer showTime = (Integer) dataMap.get("showTime");
                                    view.showSuccessNotification(msg, showTime);
                                    break;
                                case "showMess":
                                    view.showMessage(msg);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.warn("UserDirectAssignPermMultiPlugin.handleTaskCallBack error", e);
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        TreeView tv = (TreeView) e.getSource();
        String nodeId = (String) e.getNodeId();

        // The dimension type doubles as the big-object cache key for the all-function and
        // data-rule trees.
        String dimType = (String) this.getModel().getValue("dimtype");
        // Unboxing into a primitive, so the field must hold a value.
        boolean showNum = (boolean) this.getModel().getValue("shownum");

        switch (tv.getKey()) {
            case "tree_allfunctionperm":
            case "tree_datarule":
                String sourceKey = dimType;
                Map<String, Map<String, List<String>>> dataResource = (Map<String, Map<String, List<String>>>) SerializationUtils
                        .fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
                funcPermTreeUtil.commonAddNode(tv, nodeId, dataResource, showNum);
                break;
            case "tree_funcperm":
            case "tree_fieldperm":
            case "tree_dataperm":
                sourceKey = this.getPageCache().get("lastEntryRowClick");
                String batchAssignFlag = this.getPageCache().get("batchAssignFlag");
                // Any non-empty batch flag overrides the clicked row's key and loads the shared
                // batch data instead.
                if (StringUtils.isNotEmpty(batchAssignFlag)) {
                    sourceKey = "batchAssign";
                }
                dataResource = (Map<String, Map<String, List<String>>>) SerializationUtils
                        .fromJsonString(this.getPageCache().getBigObject(sourceKey), Map.class);
                funcPermTreeUtil.commonAddNode(tv, nodeId, dataResource, showNum);
                break;
            default:
                break;
        }
    }

    /**
     * 点击单据节点时，按所在树展示字段权限、数据权限或数据规则配置
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String nodeId = (String) evt.getNodeId();
        String parentNodeId = (String) evt.getParentNodeId();
        TreeView tv = (TreeView) evt.getSource();
        String key = tv.getKey();

        // Read once and used as the cache key for the current row's data permissions.
        String sourceKey = this.getPageCache().get("lastEntryRowClick");
        // Only entity nodes carry field, data or rule settings. Clicking any other node clears the
        // panels.
        if (nodeId.startsWith("entity#")) {
            if ("tree_fieldperm".equals(key)) {
                // 防止重复查询
                String lastFieldPermCheckNode = this.getPageCache().get("lastClickFieldPermNode");
                // A repeated click on the same node keeps what is shown. The marker is cleared in
                // resetEntryInfo.
                if (nodeId.equals(lastFieldPermCheckNode)) {
                    return;
                }
                this.getPageCache().put("lastClickFieldPermNode", nodeId);
                this.getView().setVisible(Boolean.TRUE, "tab_fieldperm");
                this.getModel().deleteEntryData("entryentity_fps_sensitive");
                this.getModel().deleteEntryData("entryentity_fps");
                this.getModel().deleteEntryData("fieldperm_entry");

                Tab fieldTab = this.getControl("tab_fieldperm");
                String lastClickFieldTab = this.getPageCache().get("lastClickFieldTab");
                if (StringUtils.isEmpty(lastClickFieldTab)) {
                    // The field tab opened last is reopened, defaulting to the sensitive-field
                    // tab.
                    lastClickFieldTab = "tab_fp_sensitive";
                }
                fieldTab.selectTab(lastClickFieldTab);
                fieldTab.activeTab(lastClickFieldTab);

            } else if ("tree_dataperm".equals(key)) {
                Map<String, Map<String, String>> assignPermCurInfoMap = this.assignPermCacheUtil.getAssignPermCurInfoMap();
                assert assignPermCurInfoMap != null;
                // Runs before the duplicate-click check, so the data permission cache is updated
                // even on a repeat click.
                needUpdateDataPermPageCache(sourceKey, assignPermCurInfoMap);

                // 防止重复查询
                String lastDataPermCheckNode = this.getPageCache().get("lastClickDataPermNode");
                if (nodeId.equals(lastDataPermCheckNode)) {
                    return;
                }
                this.getPageCache().put("lastClickDataPermNode", nodeId);

                Map<String, String> curDataPerm = assignPermCurInfoMap.get("tree_dataperm");
                Map<String, String> dimCurDataPerm = (Map<String, String>) SerializationUtils
                        .fromJsonString(curDataPerm.get(sourceKey), Map.class);
                String rule = dimCurDataPerm.get(nodeId);

                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                // The entity number is the second part of the node id.
                String entityNum = nodeInfoArr[1];

                // Cleared before switching entity so the previous entity's condition does not
                // carry over. With no stored rule the grid stays empty.
                clearDataPermFilterGrid();
                FilterGrid filterGrid = this.getControl("filtergrid_dataperm");
                filterGrid.setEntityNumber(entityNum);

                EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
                List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
                PermCommonUtil.removeExtraColumn(filterColumns, entityType);
                filterGrid.setFilterColumns(filterColumns);
                if (StringUtils.isNotEmpty(rule)) {
                    // 设置filtergrid控件的数据
                    FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(rule, FilterCondition.class);
                    filterGrid.SetValue(filterCondition);
                }

                String opName = ResManager.loadKDString("修改旧数据规则", "UserDirectAssignPermMultiPlugin_18",
                        "bos-permission-formplugin", new Object[0]);
                boolean chargeOrg = this.checkAdminChargeOrg(opName);
                // When the charge-org check returns true the rule panel is read-only, otherwise it
                // is editable.
                if (chargeOrg) {
                    this.getView().setEnable(false, "flexpanelap121");
                } else {
                    this.getView().setEnable(true, "flexpanelap121");
                }
                this.getView().setVisible(Boolean.TRUE, "filtergrid_dataperm");
                this.getView().updateView("filtergrid_dataperm");

            } else if ("tree_datarule".equals(key)) {
                // 防止重复查询
                String lastDataRuleCheckNode = this.getPageCache().get("lastClickDataRuleNode");
                // A "reload" parent id forces the same node to be queried again.
                if (nodeId.equals(lastDataRuleCheckNode) && !"reload".equals(parentNodeId)) {
                    return;
                }
                this.getPageCache().put("lastClickDataRuleNode", nodeId);

                String lastClickDataRuleTab = this.getPageCache().get("lastClickDataRuleTab");
                this.getView().setVisible(Boolean.TRUE, "tab_datarule");
                this.getModel().deleteEntryData("datarule_entry");
                this.getModel().deleteEntryData("bddatarule_entry");

                Tab dataRuleTab = this.getControl("tab_datarule");
                String[] nodeInfoArr = PermCommonUtil.getPermInfoFromNodeId("entity#", nodeId);
                String entityNum = nodeInfoArr[1];

                // 判断所选树单据是否为报表单
                boolean isReportForm = recordIsReportFormOrNot(entityNum);
                // Report forms always open the base-data rule tab and ignore the remembered tab.
                if (isReportForm) {
                    dataRuleTab.selectTab("tabpage_bddatarule");
                    dataRuleTab.activeTab("tabpage_bddatarule");
                } else {
                    // 通用单据
                    if (StringUtils.isEmpty(lastClickDataRuleTab)) {
                        lastClickDataRuleTab = "tabpage_datarule";
                    }
                    dataRuleTab.selectTab(lastClickDataRuleTab);
                    dataRuleTab.activeTab(lastClickDataRuleTab);
                }
            }
        } else {
            this.getView().showTipNotification(ConstantsHelper.getDesc_PleaseChooseEntNodeFirst());
            this.resetEntryInfo();
        }
    }

    /**
     * 判断所选树单据是否为报表单，并将结果记入页面缓存
     */
    public boolean recordIsReportFormOrNot(String entityNum) {
        Boolean isReportFormModel = false;
        String sql = "select fmodeltype from t_meta_mainentityinfo where fid = ? ";
        // With no matching metadata row the entity counts as not a report form.
        isReportFormModel = DB.query(DBRoute.meta, sql, new Object[]{entityNum}, rs -> {
            if (rs.next()) {
                return "ReportFormModel".equals(rs.getString("fmodeltype"));
            }
            return false;
        });
        // Stored as "true" or "false" text for later reads of this page.
        this.getPageCache().put("treeNodeIsReportForm", isReportFormModel.toString());
        return isReportFormModel;
    }

    /**
     * 重置单据信息,并隐藏数据范围/功能字段/数据规则配置
     */
    private void resetEntryInfo() {
        try {
            this.clearDataPermFilterGrid();
            // The entry deletions run on the shared one-thread pool.
            Future<Void> submit = pool.submit(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("entryentity_fps_sensitive");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("entryentity_fps");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("fieldperm_entry");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("datarule_entry");
                    UserDirectAssignPermMultiPlugin.this.getModel().deleteEntryData("bddatarule_entry");
                    return null;
                }
            });
            // 等待分录清空完成后再继续
            submit.get();

            this.getView().setVisible(Boolean.FALSE, "filtergrid_dataperm", "tab_datarule", "tab_fieldperm");
            // Removing the markers lets the next click on the same node load again.
            this.getPageCache().remove("lastClickFieldPermNode");
            this.getPageCache().remove("lastClickDataPermNode");
            this.getPageCache().remove("lastClickDataRuleNode");
        } catch (Exception e) {
            logger.warn("UserDirectAssignPermMultiPlugin.resetEntryInfo error", e);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent e) {
        super.beforeClick(e);

        Object source = e.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            if ("btn_addnode".equals(key) || "btn_delnode".equals(key)) {
                String opName;
                if ("btn_addnode".equals(key)) {
                    opName = ResManager.loadKDString("添加", "UserDirectAssignPermMultiPlugin_20",
                            "bos-permission-formplugin", new Object[0]);
                } else {
                    opName = ResManager.loadKDString("移除", "UserDirectAssignPermMultiPlugin_21",
                            "bos-permission-formplugin", new Object[0]);
                }
                // A true result from the charge-org check cancels the add or remove click.
                boolean setCancel = this.checkAdminChargeOrg(opName);
                long currUserId = RequestContext.get().getCurrUserId();
                boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
                boolean isOrgDimType = "bos_org".equals(this.getModel().getValue("dimtype"));
                if (setCancel) {
                    e.setCancel(true);
                } else if ("btn_addnode".equals(key) && adminUser && isOrgDimType) {
                    EntryGrid eg = this.<EntryGrid>getControl("dim_entry");
                    int[] selectRows = eg.getSelectRows();
                    StringBuilder sourceKey = new StringBuilder();
                    String dimType = (String) this.getModel().getValue("dimtype");
                    // Builds "type|id" pairs joined by commas. Rows 100 and 200 under bos_org give
                    // "bos_org|100,bos_org|200".
                    for (int row : selectRows) {
                        Long dimId = (Long) this.getModel().getValue("dimnum_id", row);
                        sourceKey.append(dimType).append("|").append(dimId).append(",");
                    }
                    // Drops the trailing comma. With no selected rows the stored key is an empty
                    // string.
                    if (sourceKey.length() > 0) {
                        sourceKey.deleteCharAt(sourceKey.length() - 1);
                    }
                    // Replaces the single-row key that the permission trees use as their cache
                    // key.
                    this.getPageCache().put("lastEntryRowClick", sourceKey.toString());
                }
            }
        }
    }
}
