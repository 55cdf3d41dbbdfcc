package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.EntDataRuleInfo;
import kd.bos.util.StringUtils;

@SuppressWarnings("unchecked")
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

    /**
     * Selects between the new-model and old-model data rule caches for loading the has-set keys
     * and for refreshing after save.
     */
    protected boolean hasEnableRoleDataRuleNewModel = false;
    private String permCtrlType;

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is used. Its row index locates the edited row of
        // entry fields.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        if ("bizdomain".equals(propName)) {
            // 切换类库，需要重新加载权限树
            Object includeAll = this.getModel().getValue("chkincludeall");
            // The include-all flag is cached before the trees are refreshed, so the refresh reads
            // the current value.
            permPageCacheUtil.put("pageCache_chkincludeall", includeAll.toString());
            if (newValue != null) {
                // 获取Id
                String bizAppId = ((DynamicObject)newValue).getString("id");
                bizAppId = this.getOriginalAppId(bizAppId);
                permPageCacheUtil.put("FormShowParam_appNum", ((DynamicObject)newValue).getString("number"));
                // 根据类库，刷新所有树
                this.refreshAllFuncTreeView(bizAppId, (Boolean)includeAll);
                // The display name is taken from the model value rather than the event value.
                Object appObj = getModel().getValue(propName);
                this.reWriteAppShowName(appObj);
            } else {
                // With no library chosen the app number is dropped, and all trees are rebuilt as
                // include-all.
                permPageCacheUtil.remove("FormShowParam_appNum");
                // 未选择类库时，按包含全部刷新所有树
                this.refreshAllFuncTreeView(null, true);
            }
        } else if ("chkincludeall".equals(propName)) {
            // 先放缓存，再刷新树
            permPageCacheUtil.put("pageCache_chkincludeall", newValue.toString());
            // 取当前已选中的类库 AppId
            DynamicObject bizApp = (DynamicObject)this.getModel().getValue("bizdomain");
            if (bizApp != null) {
                String bizAppId = bizApp.getString("id");
                bizAppId = this.getOriginalAppId(bizAppId);
                // 重新刷新树，传入包含全部的标记
                this.refreshAllFuncTreeView(bizAppId, (Boolean)newValue);
            }
        } else if ("fieldshowsetup".equals(propName)) {
            // 刷新字段权限树
            if (null != fieldPermTreeView) {
                this.refreshPermTreeView(null, fieldPermTreeView, (Boolean)newValue);
            }
        } else if ("datashowsetup".equals(propName)) {
            if (this.dataPermTreeView != null) {
                this.refreshPermTreeView(null, this.dataPermTreeView, (Boolean)newValue);
            }
        } else if ("show_datarulesetup".equals(propName)) {
            if (this.dataRuleTreeView != null) {
                boolean hasSetFlag = (Boolean)newValue;
                Search dataRuleSearch = this.getControl("datarulesearchap");
                // The search box is cleared because this refresh passes no search text, so the
                // rebuilt tree is unfiltered.
                dataRuleSearch.setSearchKey("");
                // 刷新树
                this.refreshDataRuleTreeView(hasSetFlag);
            }
        } else if ("permitem".equals(propName)) {
            // 数据权限行列设置,更新缓存
            permPageCacheUtil.put("datarule_change", "true");
            // The change flag is set even when the paired column is empty. The cache is rebuilt
            // from the view only once both the permission item and the rule of this row are
            // filled.
            Object otherValue = this.getModel().getValue("datarule", rowIndex);
            if (otherValue == null) {
                return;
            }
            // 直接拿视图的最新数据更新缓存
            this.setDataRulePageCacheByView("entryentity_datarule");
        } else if ("datarule".equals(propName)) {
            // 数据权限行列设置,更新缓存
            permPageCacheUtil.put("datarule_change", "true");
            Object otherValue = this.getModel().getValue("permitem", rowIndex);
            if (otherValue == null) {
                return;
            }
            // 直接拿视图的最新数据更新缓存
            this.setDataRulePageCacheByView("entryentity_datarule");
        } else if ("bddatarule".equals(propName)) {// 基础资料控制（多行）
            // 数据权限行列设置,更新缓存
            permPageCacheUtil.put("datarule_change", "true");
            // A base data rule row is cached only after its entity column on the same row is set.
            Object otherValue = this.getModel().getValue("bdentity", rowIndex);
            if (otherValue == null) {
                return;
            }
            // 直接拿视图的最新数据更新缓存
            this.setDataRulePageCacheByView("entryentity_bddatarule");
        } else if ("shownum".equals(propName)) {
            // The flag is read back from the model and cached as the strings "true" or "false".
            boolean isShowNum = (Boolean)this.getModel().getValue("shownum");
            permPageCacheUtil.put("isShowNum", String.valueOf(isShowNum));
            // 获取包含全部标志
            boolean includeAll = (Boolean)this.getModel().getValue("chkincludeall");
            DynamicObject bizApp = (DynamicObject)this.getModel().getValue("bizdomain");
            // 重新刷新树，传入包含全部的标记
            if (bizApp != null) {
                String bizAppId = bizApp.getString("id");
                bizAppId = this.getOriginalAppId(bizAppId);
                this.refreshAllFuncTreeView(bizAppId, includeAll);
            } else {
                this.refreshAllFuncTreeView(null, true);
            }

            // 新增未保存时点击“显示标识”，提示用户先保存
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            String isSave = permPageCacheUtil.get("isSave");
            // Before the first save of a new role, turning "show number" on is refused and reset
            // to false. Turning it off only refreshes the trees above; the permission reload below
            // is skipped.
            if (isShowNum && OperationStatus.ADDNEW.equals(status) && StringUtils.isEmpty(isSave)) {
                this.getView().showTipNotification(ResManager.loadKDString("请保存后再使用“显示标识”功能。", "RoleEditNewPlugin_17", "bos-permission-formplugin", new Object[0]));
                // 设置回false，在保存前控制不显示标识
                this.getModel().setValue("shownum", Boolean.FALSE);
                return;
            } else if (!isShowNum && OperationStatus.ADDNEW.equals(status) && StringUtils.isEmpty(isSave)) {
                return;
            } else {
                // The function tree is emptied and "fromShowNum" is marked before reloading. The
                // data-changed flag is then cleared, so toggling number display alone never marks
                // the role as modified.
                this.funcPermTreeView.deleteAllNodes();
                permPageCacheUtil.put("fromShowNum", "true");
                this.loadPermInfo();
                this.getModel().setDataChanged(false);
            }
        } else if ("rolemodifiable".equals(propName)) {
            // 标记管理员组相关内容已变更
            permPageCacheUtil.put("adminGrp_change", "true");
        } else if ("usescope".equals(propName)) {
            // 公开状态
            String useScope = (String)newValue;
            if ("1".equals(useScope)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"tabpage_assignadmingrp"});
                // 自动定位到公开范围页签
                Tab tab = (Tab)this.getView().getControl("tabap");
                tab.activeTab("tabpage_assignadmingrp");
            } else if ("0".equals(useScope) || "2".equals(useScope)) {
                int adminGrpEntryCount = this.getModel().getEntryRowCount("entry_assign_admingrp");
                // With no scope rows there is nothing to lose, so the change is applied without
                // asking.
                if (adminGrpEntryCount == 0) {// 公开范围为空，直接赋值
                    sureAssign2PublicOrPri();
                } else {// 公开范围不为空，弹框确认是否清空
                    this.getView().showConfirm(ResManager.loadKDString("切换“公开状态”后，“公开范围”内容将会被清空。是否继续切换？", "RoleEditNewPlugin_34", "bos-permission-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CallBackId_usescope_assign2Other", this));
                }
            }
            // "公开"状态 切换为 "私有"状态
            String oldUseScope = (String)oldValue;
            // This is checked separately from the branch above, so public-to-private can show two
            // confirmations in turn: one for clearing the scope entries and one for the maintainer
            // warning.
            if ("2".equals(oldUseScope) && "0".equals(useScope)) {
                this.getView().showConfirm(
                        ResManager.loadKDString("“公开状态”由“公开”切换为“私有”，该通用角色将只有虚拟管理员以及所属管理员组的管理员可维护。", "RoleEditNewPlugin_18", "bos-permission-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CallBackId_usescope_public2private", this));
            }
            // 标记管理员组相关内容已变更
            permPageCacheUtil.put("adminGrp_change", "true");
        }
    }

    /**
     * 设置显示字段分配页面，分配、回收后缓存的处理
     *
     * @param pkIds 分配、回收的字段或页面集合
     * @param operate 操作类型
     * @param pgCacheKey 供界面使用的页面缓存的key，更新引用
     * @param mayChangePgCacheKey 临时的页面缓存key，仅用于记录用户修改过的权限页面或字段的id
     * @param changeFlagKey 变更标记
     */
    private void setFpsPageCacheByView(List<Object> pkIds, String operate, String pgCacheKey, String mayChangePgCacheKey,
        String changeFlagKey) {
        if (null == pkIds || pkIds.isEmpty() || StringUtils.isEmpty(operate)) {
            return;
        }
        String[] entityInfo = this.getFocusEntityInfo("tree_fieldperm");
        if (entityInfo == null || entityInfo.length == 0) {
            return;
        }
        String appId = entityInfo[0];
        String entityNum = entityInfo[1];
        // The cache key has the form entityNum@appId, for example "e1@a1". The same form is used
        // by the data rule key sets below.
        String entityKey = entityNum + "@" + appId;
        // The helper is created lazily with an empty list and -1L. Later calls reuse it, so the
        // arguments given here stay fixed.
        if (null == userFuncPermTreeUtil) {
            userFuncPermTreeUtil = new UserFuncPermTreeUtil(this.allFuncPermTreeView,
                new TreeView[] {this.funcPermTreeView, this.fieldPermTreeView, this.dataPermTreeView},
                new ArrayList(1), permPageCacheUtil.get("FormShowParam_appNum"), this.permCtrlType, -1L);
        }
        Map<String, List<String>> pgcacheFpsMap = userFuncPermTreeUtil.getFpsFromCache(pgCacheKey);
        List<String> fpsList = pgcacheFpsMap.get(entityKey);
        if (null == fpsList) {
            fpsList = new ArrayList<>(10);
        }
        Map<String, List<String>> mayChangeFpsMap = userFuncPermTreeUtil.getMayChangeFpsMap(mayChangePgCacheKey);
        // Only ids not already cached are added, and the change flag is set only when something
        // was actually added. Example: cached [1, 2] and pkIds [2, 3] add just "3" to both the
        // cached list and the may-change list.
        if (Objects.equals("add", operate)) {// 新增
            // Ids are turned into strings so that numeric and string keys compare equal against
            // the cached string lists.
            List<String> addCol = pkIds.stream().map(String::valueOf).collect(Collectors.toList());
            if (fpsList.isEmpty()) {
                fpsList.addAll(addCol);
                mayChangeFpsMap.computeIfAbsent(entityKey, k -> new ArrayList<>(10)).addAll(addCol);
                permPageCacheUtil.put(changeFlagKey, "true");
            } else {
                List<String> addList = ListUtil.removeAll(addCol, fpsList);
                if (null == addList || addList.isEmpty()) {
                    return;
                }
                fpsList.addAll(addList);
                mayChangeFpsMap.computeIfAbsent(entityKey, k -> new ArrayList<>(10)).addAll(addList);
                permPageCacheUtil.put(changeFlagKey, "true");
            }
        } else if (Objects.equals("del", operate)) {// 删除
            if (fpsList.isEmpty()) {// 无删除数据
                return;
            }
            Set<String> nedd2Del = new HashSet<>(8);
            List<String> delCol = pkIds.stream().map(String::valueOf).collect(Collectors.toList());
            for (String del : delCol) {
                if (fpsList.contains(del)) {
                    nedd2Del.add(del);
                }
            }
            if (null == nedd2Del || nedd2Del.isEmpty()) {
                return;
            }
            // removeAll hands back a new list, so fpsList no longer refers to the list held in
            // pgcacheFpsMap; the put further down is what stores the shortened list. Example:
            // cached [1, 2, 3] and pkIds [2, 4] leave [1, 3], and only "2" is recorded as changed.
            fpsList = ListUtil.removeAll(fpsList, new ArrayList<>(nedd2Del));
            mayChangeFpsMap.computeIfAbsent(entityKey, k -> new ArrayList<>(10)).addAll(nedd2Del);
            permPageCacheUtil.put(changeFlagKey, "true");
        }
        // Both caches are written back on every path that reaches here, including an add that
        // created fpsList fresh because the entity had no entry yet.
        pgcacheFpsMap.put(entityKey, fpsList);
        this.getPageCache().putBigObject(pgCacheKey, SerializationUtils.toJsonString(pgcacheFpsMap));
        this.getPageCache().putBigObject(mayChangePgCacheKey, SerializationUtils.toJsonString(mayChangeFpsMap));
        // 更新字段分配树的“已设置权限”实体key
        List<String> hasSetEntityKeys = this.userFuncPermTreeUtil.getHasSetPermEntityKeys(this.getPageCacheSetFieldPermKey(null));
        // 根据各字段权限分录的行数判断该实体是否仍有设置
        int fpsSensitiveCount = this.getModel().getEntryRowCount("entryentity_fps_sensitive");
        int fpsCount = this.getModel().getEntryRowCount("entryentity_fps");
        int fieldPermdetailCount = this.getModel().getEntryRowCount("list_fieldperm");
        // The entity keeps its "has set" mark only while at least one of the three field
        // permission entries still has rows. Otherwise it is dropped.
        if (fpsSensitiveCount <= 0 && fpsCount <= 0 && fieldPermdetailCount <= 0) {
            hasSetEntityKeys.remove(entityKey);
        } else {
            // The set removes a duplicate key before the list is cached again.
            Set<String> setTempEntityKeys = new HashSet<>(hasSetEntityKeys);
            setTempEntityKeys.add(entityKey);
            hasSetEntityKeys = new ArrayList<>(setTempEntityKeys);
        }
        this.permPageCacheUtil.put(this.getPageCacheSetFieldPermKey(null), SerializationUtils.toJsonString(hasSetEntityKeys));
    }

    private void refreshDataRuleTreeView(boolean newValue) {
        refreshDataRuleTreeView(newValue, null);
    }

    private void refreshDataRuleTreeView(boolean hasSetFlag, String searchText) {
        // 每次刷新权限树，清空行列设置分录并删除焦点节点缓存
        this.dataRuleTreeView.deleteAllNodes();
        if (hasSetFlag) {
            // 根节点
            TreeNode rootNode = this.dataRuleTreeUtil.createRootNode(ConstantsHelper.getAssignObj());
            setDataRuleTreeUtilFilterInfo(searchText);
            Set<String> filterEntNums = this.dataRuleTreeUtil.getFilterEntNums();
            // A null set means no filter is active. An empty set means the search matched nothing,
            // and only the bare root is shown.
            if (filterEntNums != null && filterEntNums.isEmpty()) {
                // 搜索没有结果时只显示不带子节点的根节点
                rootNode.setChildren(null);
                this.dataRuleTreeView.addNode(rootNode);
                // This return also skips clearing the two rule entries, hiding the rule tab and
                // removing the focus-node cache below.
                return;
            }

            // 添加根节点下的子节点
            this.dataRuleTreeUtil.addCloudNode(rootNode, null, true);
            // 展开根节点
            this.dataRuleTreeView.expand(rootNode.getId());
        } else {
            this.dataRuleTreeUtil.initTree(true, ConstantsHelper.getAssignObj());
        }

        // 清空行列设置分录
        this.clearAllEntryRow("entryentity_datarule");
        // 清空基础资料控制分录
        this.clearAllEntryRow("entryentity_bddatarule");
        // 隐藏行列设置
        this.getView().setVisible(Boolean.FALSE, new String[] {"tab_datarule"});
        // 清空焦点节点缓存
        permPageCacheUtil.remove("datarule_focusentitynodeid");
    }

    /**
     * After saving, the data rule page cache is rebuilt from the saved data in whichever model is
     * active, so later diffs start from the stored state.
     */
    private void refreshDataRuleCacheAfterSave() {
        // 保存后用数据刷新数据权限缓存
        if (this.hasEnableRoleDataRuleNewModel) {
            DataRulesInfo drsi = this.getDataRulesInfoFromData();
            this.resetDrNewMdlCache(drsi);
        } else {
            Map<String, DataRuleInfo> dataRuleInfoFromData = this.getDataRuleInfoFromData();
            permPageCacheUtil.put("dataRuleCache", SerializationUtils.toJsonString(dataRuleInfoFromData));
        }
    }

    /**
     * 获取当前角色已分配数据权限的实体权限键集合（含基础资料控制，不含已全部删除的）
     */
    private Set<String> getHasSetDataRuleEntKeys() {
        if (!this.hasEnableRoleDataRuleNewModel) {
            return this.getHasSetDataRuleEntKeysInOldMdl();
        }
        DataRulesInfo dataRulesInfoFromCache = this.getDataRulesInfoFromCache();
        Set<String> hasSetDataRuleEntKeys = new HashSet<String>();
        List<EntDataRuleInfo> entDataRuleInfos = dataRulesInfoFromCache.getEntDataRuleInfos();
        for (EntDataRuleInfo entDataRuleInfo : entDataRuleInfos) {
            if (entDataRuleInfo == null) {
                continue;
            }
            String appId = entDataRuleInfo.getAppId();
            String entNum = entDataRuleInfo.getEntityNum();
            String entKey = entNum + "@" + appId;
            List<EntDataRuleInfo.PermItemsDataRule> pidrList = entDataRuleInfo.getPermItemsDataRule();
            List<EntDataRuleInfo.BdPropsDataRule> bdPdrList = entDataRuleInfo.getBdPropsDataRule();
            if ((pidrList != null && !pidrList.isEmpty()) || (bdPdrList != null && !bdPdrList.isEmpty())) {
                // An entity counts as set only if at least one permission-item or base-data rule
                // is not marked DEL. An entity whose rules are all marked deleted is skipped.
                boolean existAtLeastOnePidr = false;
                if (pidrList != null) {
                    for (EntDataRuleInfo.PermItemsDataRule pidr : pidrList) {
                        if (EnumsDataChangeType.DEL.equals(pidr.getDataChangeType())) {
                            continue;
                        }
                        existAtLeastOnePidr = true;
                    }
                }
                boolean existAtLeastOneBdPdr = false;
                if (bdPdrList != null) {
                    for (EntDataRuleInfo.BdPropsDataRule bdPdr : bdPdrList) {
                        if (EnumsDataChangeType.DEL.equals(bdPdr.getDataChangeType())) {
                            continue;
                        }
                        existAtLeastOneBdPdr = true;
                    }
                }
                if (!existAtLeastOnePidr && !existAtLeastOneBdPdr) {
                    continue;
                }
                hasSetDataRuleEntKeys.add(entKey);
            }
        }
        return hasSetDataRuleEntKeys;
    }

    /**
     * 在旧模型的模式下，获取当前角色已分配数据权限的实体权限键集合
     */
    private Set<String> getHasSetDataRuleEntKeysInOldMdl() {
        Set<String> hasSetDataRuleEntKeys = new HashSet<String>();
        String hasSetEntKeysCache = this.permPageCacheUtil.get("pageCache_DataRule_hasSetEntKeys");
        if (StringUtils.isEmpty(hasSetEntKeysCache)) {
            String roleId = (String)this.getModel().getDataEntity().getPkValue();
            // An unsaved role has no id, so the source role of a copy supplies the stored rules.
            if (StringUtils.isEmpty(roleId)) {// 是否复制角色
                String copyRoleId = (String)this.getView().getFormShowParameter().getCustomParam("copy_role_id");
                if (StringUtils.isNotEmpty(copyRoleId)) {
                    roleId = copyRoleId;
                }
            }
            if (StringUtils.isNotEmpty(roleId)) {
                List<String> queryRoleIds = new ArrayList<>();
                queryRoleIds.add(roleId);
                Map<String, DataRulesInfo> queryCommonRoleDataRules = DataRuleCache.queryCommonRoleDataRules(queryRoleIds, true);
                // 该角色存储的数据规则信息
                if (queryCommonRoleDataRules != null) {
                    DataRulesInfo roleDatatRules = queryCommonRoleDataRules.get(roleId);
                    if (roleDatatRules != null) {
                        List<DataRulesInfo.DataRulesEntryInfo> entryInfos = roleDatatRules.getEntryInfos();
                        for (DataRulesInfo.DataRulesEntryInfo drei : entryInfos) {
                            if (drei == null) {
                                continue;
                            }
                            String appId = drei.getAppId();
                            String entityNum = drei.getEntityNum();
                            String entityKey = entityNum + "@" + appId;
                            hasSetDataRuleEntKeys.add(entityKey);
                        }
                    }
                }
            }
            // The result is cached even when empty. An empty set serializes to a non-empty JSON
            // string, so the query runs only once per page.
            this.permPageCacheUtil.put("pageCache_DataRule_hasSetEntKeys", SerializationUtils.toJsonString(hasSetDataRuleEntKeys));
            return hasSetDataRuleEntKeys;
        } else {
            hasSetDataRuleEntKeys = SerializationUtils.fromJsonString(hasSetEntKeysCache, Set.class);
            return hasSetDataRuleEntKeys;
        }
    }

}
