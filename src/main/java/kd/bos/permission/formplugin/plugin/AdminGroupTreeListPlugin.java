/*
 * Presents administrator groups as a tree beside a list of the administrators assigned to the
 * focused group, and handles adding, editing and deleting groups, assigning users to them and
 * opening a group's permission tab. Tree clicks store the focused node's id, parent id, number,
 * name and long number in the page cache, and the other handlers read them back, usually after
 * first asking the tree state. Node ids have the form groupId_level, for example "1234_2", except
 * the fixed root id, which every group action rejects. Most actions check a permission item and
 * then that the group still exists, and group edits and deletes take the modify mutex on the group
 * first. Deleting an administrator takes two round trips: the list operation first, then a confirm
 * dialog whose callback performs the real delete.
 */
package kd.bos.permission.formplugin.plugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ChatEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.UserAdmGrp;
import kd.bos.permission.model.perm.req.CheckPermissionReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetUserAdmGrpReq;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.CommonService;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.permission.service.admingroup.UserAdmGrpService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class AdminGroupTreeListPlugin extends AbstractTreeListPlugin {
    private final static Log logger = LogFactory.getLog(AdminGroupTreeListPlugin.class);
    /**
     * Action id given to the user picker's close callback; closedCallBack ignores any closed form
     * whose action id differs from it.
     */
    public static final String BOS_USERTREELISTF7 = "bos_usertreelistf7";
    /**
     * Key of the group tree control; nearly every handler reads the focused node from it.
     */
    private final static String TREE_ADMIN_GROUP = "treeview";
    private final static String BAR_ADD = "bar_add";
    private final static String BAR_DEL = "bar_del";
    private final static String BAR_CLEANCACHE = "bar_cleancache";
    private final static String BAR_ASSGINPERM = "bar_assginperm";
    private final static String BAR_REFRESH = "bar_refresh";
    private final static String BTN_NEW = "btnnew";
    private final static String BTN_EDIT = "btnedit";
    private final static String BTN_DEL = "btndel";
    private final static String BTN_SETTING = "btnsetting";//权限分配
    private final static String BTN_SEARCH = "searchap";
    /**
     * Callback ids for the two confirm dialogs; confirmCallBack switches on them to choose between
     * deleting a group and deleting administrators.
     */
    private final static String CONFIRM_CALLBACK_DELETE_ADMIN_GROUP = "confirm_callBack_delete_admin_group";
    private final static String CONFIRM_CALLBACK_DELETE_ADMIN_GROUP_USER = "confirm_callBack_delete_admin_group_user";

    /**
     * Deepest level at which a new child group may still be created from a node; 5 holds only
     * until initialize reads the configured value.
     */
    private int adminLevelLimit = 5;

    /**
     * Runs before the form opens, so a non-admin user never reaches the tree or the list.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // Only the current request's user is checked; cancelling with a message replaces the form
        // with that text.
        long userId = RequestContext.get().getCurrUserId();
        boolean isAdmin = new PermissionServiceImpl().isAdminUser(userId);
        if (!isAdmin) {
            e.setCancel(true);
            e.setCancelMessage(ConstantsHelper.getAdminCannotUseDesc());// 非管理员用户取消打开并提示
        }
    }

    /**
     * Reads the level limit once per plugin instance; the value is used later by the new-group
     * button and its tip text.
     */
    @Override
    public void initialize() {
        adminLevelLimit = PermCommonUtil.getAdminLevelLimit();
    }

    /**
     * Wires the four tree toolbar buttons to click and attaches an Enter handler to the search box
     * when that control exists on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_NEW, BTN_EDIT, BTN_DEL, BTN_SETTING});
        // The search control may be absent from the layout, so the listener is attached only when
        // it is found.
        Search search = this.getControl(BTN_SEARCH);
        if (null != search) {
            search.addEnterListener(new SearchEnterListener() {
                @Override
                public void search(SearchEnterEvent see) {
                    IPageCache pageCache = getView().getPageCache();
                    TreeView tv = getView().getControl(TREE_ADMIN_GROUP);

                    // Empty search text does nothing at all, not even a tip.
                    String searchText = see.getText();
                    if (StringUtils.isNotEmpty(searchText)) {
                        String lastSearchText = pageCache.get("lastSearchText");
                        // Pressing Enter again with unchanged text steps through the cached
                        // matches instead of searching again.
                        if (searchText.equals(lastSearchText)) {
                            String searchResultStr = pageCache.get("searchResult");
                            if (StringUtils.isNotEmpty(searchResultStr)) {
                                List<String[]> searchResult = SerializationUtils.fromJsonStringToList(searchResultStr, String[].class);
                                // The index names the next match to show; for 3 matches the stored
                                // index runs 1, 2, 3, and reading 3 equal to the size wraps back
                                // to match 0.
                                int searchIndex = Integer.parseInt(pageCache.get("searchIndex"));
                                if (searchIndex == searchResult.size()) {
                                    searchIndex = 0;
                                }
                                // Each match is a String array of text, node id and parent node
                                // id, in the same layout as the cached tree node infos.
                                String[] searchInfo = searchResult.get(searchIndex);
                                TreeNode treeNode = new TreeNode();
                                treeNode.setId(searchInfo[1]);
                                treeNode.setParentid(searchInfo[2]);

                                // Stores the index of the following match so the next Enter moves
                                // on by one.
                                pageCache.put("searchIndex", (searchIndex + 1) + "");

                                // Focusing alone only moves the highlight; the node click also
                                // fires treeNodeClick, which updates the cached focus and reloads
                                // the list for that group.
                                tv.focusNode(treeNode);
                                tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                            } else {
			     getView().showTipNotification(ResManager.loadKDString("找不到对应查询结果。", "AdminGroupTreeListPlugin_1", "bos-permission-formplugin", new Object[0]));
                            }
                        } else {
                            // New text is matched against every cached node's text with a
                            // case-sensitive substring test, keeping tree order.
                            List<String[]> treeNodeInfos = SerializationUtils.fromJsonStringToList(pageCache.get("treeNodeInfos"), String[].class);
                            List<String[]> searchResult = new ArrayList<>(treeNodeInfos.size());
                            for (String[] treeNodeInfo : treeNodeInfos) {
                                if (treeNodeInfo[0].contains(searchText)) {
                                    searchResult.add(treeNodeInfo);
                                }
                            }
                            // When nothing matches, the previous text and results stay cached, so
                            // a later Enter with that old text still cycles them.
                            if (CollectionUtils.isEmpty(searchResult)) {
			       getView().showTipNotification(ResManager.loadKDString("找不到对应查询结果。", "AdminGroupTreeListPlugin_1", "bos-permission-formplugin", new Object[0]));
                            } else {
                                // Results and text are cached only when there is at least one
                                // match, so the cycling branch never sees an empty result list it
                                // stored itself.
                                pageCache.put("searchResult", SerializationUtils.toJsonString(searchResult));
                                pageCache.put("lastSearchText", searchText);

                                String[] searchInfo = searchResult.get(0);
                                TreeNode treeNode = new TreeNode();
                                treeNode.setId(searchInfo[1]);
                                treeNode.setParentid(searchInfo[2]);

                                // Match 0 is shown now, so the next Enter starts at index 1.
                                pageCache.put("searchIndex", "1");

                                tv.focusNode(treeNode);
                                tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the group tree through AdminGroupService, makes its root both the tree root and the
     * current node, and hides the card view.
     */
    public void initializeTree(EventObject e) {
        TreeNode root;
        try {
            // 加载管理员分组树形列表
            root = AdminGroupService.initAdminGroupTree(this.getControl(TREE_ADMIN_GROUP), this.getView().getPageCache());
        } catch (Exception ex) {
            // On failure the message is shown and the tree model is left without a root.
            getView().showErrorNotification(ex.getMessage());
            return;
        }

        this.getTreeModel().setRoot(root);
        this.getTreeModel().setCurrentNodeId(root.getId());
        this.getView().setVisible(Boolean.FALSE, new String[]{"cardview"});
    }

    /**
     * Shows only the new, edit and delete buttons of the tree toolbar.
     */
    @Override
    public void initTreeToolbar(EventObject e) {
        this.getView().setVisible(Boolean.TRUE, new String[]{BTN_NEW, BTN_EDIT, BTN_DEL});
    }

    /**
     * Before the list's administrator delete operation runs, replaces the default permission check
     * with a delete check on the user-admin-group entity and blocks groups above the user's own.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        if (e.getSource() instanceof FormOperate) {
            FormOperate formOperate = (FormOperate)e.getSource();
            String opKey = formOperate.getOperateKey();
            if ("donothing_delete".equals(opKey)) {
                //跳过默认的删除权限校验，再做管理员分组中的删除人员的权限校验
                String entNum = "perm_useradmingroup";
                String permItemId = "4715e1f1000000ac";
                // Checks the delete permission item on perm_useradmingroup for the current user; a
                // failure cancels the operation with a message naming the entity and the item.
                PermResult permResult = PermissionServiceHelper.checkPermission(new CheckPermissionReq(RequestContext.get().getCurrUserId(), null, "0XWTKVOQW+ML", entNum, permItemId));
                if (!permResult.isOk()) {
                    String curEntityName = FormMetadataCache.getFormConfig(entNum).getCaption().toString();
                    String permItemName = PermItemHelper.getPermItemNameById(permItemId);
                    String finalMsg = String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "UrlCheckPermPlugin_3", "bos-permission-formplugin", new Object[0]), curEntityName, permItemName);
                    this.getView().showErrorNotification(finalMsg);
                    e.setCancel(true);//取消单据原有的删除逻辑
                    return;
                }
                IPageCache pageCache = this.getPageCache();
                TreeView tv = this.getControl(TREE_ADMIN_GROUP);
                String focusNodeId = tv.getTreeState().getFocusNodeId();
                // Strips the level suffix, so "1234_2" gives group 1234.
                String adminGroupId = focusNodeId.split("_")[0];
                // The root node has no group id, so the superior-group check is skipped for it.
                if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(adminGroupId)) {
                    List<Long> superiorGroupId = SerializationUtils.fromJsonString(pageCache.get("superiorGroupIds"), List.class);
                    // Groups listed as superior to the user's own may be viewed but not changed,
                    // so the operation is cancelled with a two-second tip.
                    if (superiorGroupId.contains(Long.valueOf(adminGroupId))) {
                        this.getView().showTipNotification(this.getOnlyModifySubGroupText(), 2000);
                        e.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * After a successful list delete operation, stores the returned primary keys in the page cache
     * and asks for confirmation; the rows are removed only in deleteAdmin once the user confirms.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        if (e.getSource() instanceof FormOperate) {
            FormOperate formOperate = (FormOperate)e.getSource();
            String opKey = formOperate.getOperateKey();
            if ("donothing_delete".equals(opKey)) {
                if(e.getOperationResult().isSuccess()) {
                    List<Object> successPkIds = e.getOperationResult().getSuccessPkIds();
                    // The ids must survive the confirm round trip, so they travel through the page
                    // cache under deleteUserIds.
                    getPageCache().put("deleteUserIds",SerializationUtils.toJsonString(successPkIds));
                    getView().showConfirm(ResManager.loadKDString("删除选中记录后将无法恢复，确定要删除选中记录吗？",
                            "AdminGroupTreeListPlugin_2", "bos-permission-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALLBACK_DELETE_ADMIN_GROUP_USER));
                }
            }
        }
    }

    /**
     * Deletes the user-admin-group rows whose ids were cached by afterDoOperation, then reports
     * the result, clears permission caches and refreshes the tree and list.
     */
    private void deleteAdmin() {
        String deleteUserIds = getPageCache().get("deleteUserIds");
        // Without cached ids, for example after the dialog was dismissed and the key removed, only
        // a tip is shown.
        if (StringUtils.isEmpty(deleteUserIds)){
            getView().showTipNotification(ResManager.loadKDString("请选择要删除的管理员。", "AdminGroupTreeListPlugin_3", "bos-permission-formplugin", new Object[0]));
            return;
        }
        List<Object> delUserIds = SerializationUtils.fromJsonString(deleteUserIds, List.class);
        OperateOption operateOption = OperateOption.create();
        DynamicObject[] userAdminGroups = BusinessDataServiceHelper.load("perm_useradmingroup","id",new QFilter[]{new QFilter("id", "in", delUserIds)});
        // These option variables carry permission-log details and the current app id into the
        // delete operation.
        operateOption.setVariableValue("PERM_ENABLE_ENTITY_OPERSERVICE", "1");
        operateOption.setVariableValue("permlog_op", "donothing_delete");
        operateOption.setVariableValue("permlog_opbtn", ConstantsHelper.getDel());
        operateOption.setVariableValue("permlog_interfacemethod", "kd.bos.permission.formplugin.plugin.AdminGroupTreeListPlugin.deleteAdmin");
        String formNum = "perm_useradmingroup";
        operateOption.setVariableValue("permlog_formnum", formNum);
        operateOption.setVariableValue("currbizappid", AppHelper.getCurAppId(formNum, getView().getFormShowParameter().getAppId()));
        OperationResult executeOperate = OperationServiceHelper.executeOperate("delete", "perm_useradmingroup", userAdminGroups, operateOption);
        // A null list from the result is treated as no errors, so the success branch is taken.
        List<IOperateInfo> allErrorOrValidateInfo = null == executeOperate.getAllErrorOrValidateInfo() ? new ArrayList<>(0) : executeOperate.getAllErrorOrValidateInfo();
        if (!allErrorOrValidateInfo.isEmpty()) {
            StringBuilder notDelData = new StringBuilder();
            // 所有操作失败的id
            Set<String> collect = allErrorOrValidateInfo.stream().map(x -> String.valueOf(x.getPkValue())).collect(Collectors.toSet());
            // Failed ids are looked up in one call to get each row's group name and user's true
            // name for the message.
            Map<Long, UserAdmGrp> dataMap = UserAdmGrpService.getUserAdmGrpMap(new GetUserAdmGrpReq(collect, null, null, null, null,null));
            for (IOperateInfo iOperateInfo : allErrorOrValidateInfo) {
                Object pkValue = iOperateInfo.getPkValue(); // 获取失败单据的id
                UserAdmGrp userAdmGrp = dataMap.get(pkValue);
                // Failed rows that the lookup cannot resolve are left out of the message but still
                // count as not deleted.
                if (null == userAdmGrp) {
                    continue;
                }
                // 控制范围外的，提示给用户
                notDelData.append('[').append(userAdmGrp.getAdminGroupName()).append(" - ").append(userAdmGrp.getTrueName()).append("]").append("\r\n");

            }
            StringBuilder sb = new StringBuilder();
            // The success count comes from the result's success ids, with null treated as zero;
            // for 5 selected and 2 failed the message reports 3 followed by two bracketed group
            // and user lines.
            List<Object> successPkIds = null == executeOperate.getSuccessPkIds() ? new ArrayList<>(0) : executeOperate.getSuccessPkIds();
            // 成功删除%s条数据，控制范围外数据无法删除
            sb.append(ResManager.loadKDString("成功删除%s条数据，控制范围外数据无法删除：", "AdminGroupTreeListPlugin_5", "bos-permission-formplugin", new Object[]{successPkIds.size()}));
            sb.append("\r\n").append(notDelData);
            this.getView().showMessage(sb.toString());
        } else {
            // 删除成功。
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AdminGroupTreeListPlugin_4", "bos-permission-formplugin", new Object[0]));
        }
        // The cached ids are dropped on both branches so a later confirm cannot delete them again.
        getPageCache().remove("deleteUserIds");
        clearCache(); // 清除缓存
        refresh();// 单据级别的删除,需要手动刷新tree
    }

    /**
     * Dispatches the list toolbar: add asks for the create permission on perm_useradmingroup and
     * opens the user picker, the others open the permission tab, clear caches or refresh.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BAR_ADD:
                //新增用户，校验perm_useradmingroup的权限
                String entNum = "perm_useradmingroup";
                String permItemId = "47156aff000000ac";
                // The same user and item check as in beforeDoOperation, but against the create
                // item; failure shows the message and stops before the picker opens.
                PermResult permResult = PermissionServiceHelper.checkPermission(new CheckPermissionReq(RequestContext.get().getCurrUserId(), null, "0XWTKVOQW+ML", entNum, permItemId));
                if (!permResult.isOk()) {
                    String curEntityName = FormMetadataCache.getFormConfig(entNum).getCaption().toString();
                    String permItemName = PermItemHelper.getPermItemNameById(permItemId);
                    String finalMsg = String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "UrlCheckPermPlugin_3", "bos-permission-formplugin", new Object[0]), curEntityName, permItemName);
                    this.getView().showErrorNotification(finalMsg);
                    return;
                }
                showUserF7TreeList();
                break;
            case BAR_ASSGINPERM:
                showAdminGroupDetail();
                break;
            case BAR_CLEANCACHE:
                clearCache();
                getView().showSuccessNotification(ResManager.loadKDString("权限缓存已清理。", "AdminGroupTreeListPlugin_6", "bos-permission-formplugin", new Object[0]));
                break;
            case BAR_REFRESH:
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Clears the list selection, reloads the list and, when the tree has a focused node, rebuilds
     * the tree and moves focus back to that node if its group still exists.
     */
    private void refresh() {
        BillList billList = getView().getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
        TreeView tv = getControl(TREE_ADMIN_GROUP);
        // Without a focused node only the list is reloaded; the tree is not rebuilt.
        if (tv != null && tv.getTreeState().getFocusNode() != null) {
            Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
            String id = focusNode.get("id").toString();
            String[] idInfo = id.split("_");

            TreeNode root;
            try {
                // 加载管理员分组树形列表
                root = AdminGroupService.initAdminGroupTree(this.getControl(TREE_ADMIN_GROUP), this.getView().getPageCache());
            } catch (Exception ex) {
                getView().showErrorNotification(ex.getMessage());
                return;
            }
            // Only the root is replaced here; the current node is restored below through focusNode
            // and treeNodeClick.
            this.getTreeModel().setRoot(root);
            
            // The root node is not re-clicked; for other nodes the group is reloaded to skip
            // refocusing on a group that has been deleted in the meantime.
            if(!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(id)) {
                DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(idInfo[0]), "perm_admingroup", "id");
                //分组仍存在时才重新定位到原焦点节点
                if (adminGroup != null) {
                    // The node is rebuilt from the saved focus map because the tree was just
                    // reinitialised and the old node object no longer belongs to it.
                    tv.focusNode(new TreeNode(String.valueOf(focusNode.get("parentid")), String.valueOf(focusNode.get("id")), String.valueOf(focusNode.get("text"))));
                    tv.treeNodeClick(focusNode.get("parentid").toString(), id);
                }
            }
        }
    }

    /**
     * 清除缓存
     */
    private void clearCache() {
        // The four clears run in order inside one try, so an exception skips the remaining ones
        // and is only logged as a warning.
        try {
            //清除所有缓存
            CacheMrg.clearAllCache();
            CacheMrg.clearHasEnableOldAdmin();
            CacheMrg.clearAllLocalCache();
            CacheMrg.clearType4EditingPermUserId();
        } catch (Exception e) {
            logger.warn("AdminGroupTreeListPlugin.clearCache error", e);
        }
    }

    /**
     * Opens the permission assignment tab for the focused group after checking the assignment
     * permission item, rejecting the root and confirming the group still exists.
     */
    private void showAdminGroupDetail() {
        String entNum = "perm_admingroup";
        //分配权限才能访问到分配权限标签页(perm_admin_group_detail)
        String permItemId = "475JVY657J0/";//“分配权限”权限
        PermResult permResult = PermissionServiceHelper.checkPermission(new CheckPermissionReq(RequestContext.get().getCurrUserId(), null, "0XWTKVOQW+ML", entNum, permItemId));
        if (!permResult.isOk()) {
            String curEntityName = FormMetadataCache.getFormConfig(entNum).getCaption().toString();
            String permItemName = PermItemHelper.getPermItemNameById(permItemId);
            String finalMsg = String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "UrlCheckPermPlugin_3", "bos-permission-formplugin", new Object[0]), curEntityName, permItemName);
            this.getView().showErrorNotification(finalMsg);
            return;
        }
        TreeView tv = getControl(TREE_ADMIN_GROUP);
        IPageCache pageCache = this.getPageCache();

        // Tree state is tried first and the cached focus from the last treeNodeClick is the
        // fallback.
        String focusNodeId = tv.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(focusNodeId)) {
            focusNodeId = pageCache.get("focusNodeId");
        }
        String parentNodeId = pageCache.get("focusNodeParentId");
        String focusNodeLongNumber = pageCache.get("focusNodeLongNumber");
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(focusNodeId)) {
            getView().showTipNotification(this.getNotRootNodeText(), 2000);
            return;
        }
        // A non-root parent id also carries a level suffix, so only its group part is passed on.
        if (!"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(parentNodeId)) {
            parentNodeId = parentNodeId.split("_")[0];
        }

        FormShowParameter lsp = new FormShowParameter();
        // nodeInfo holds the group id and the level; the level is passed to the tab as a custom
        // parameter.
        String[] nodeInfo = focusNodeId.split("_");
        String adminGroupId = nodeInfo[0];


        //校验分组是否仍存在
        DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(adminGroupId), "perm_admingroup", "id");
        if (adminGroup == null) {
            getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "AdminGroupTreeListPlugin_7", "bos-permission-formplugin", new Object[0]));
            return;
        }

        // The page id ties the tab to this group and this list page, so opening the same group
        // again targets the same tab and getView below can find it.
        String newPageId = adminGroupId + "|" + this.getView().getPageId();
        lsp.setPageId(newPageId);
        lsp.setFormId("perm_admin_group_detail");
        lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        lsp.getCustomParams().put("adminScheme", pageCache.get("adminScheme"));
        lsp.getCustomParams().put("adminType", pageCache.get("adminType"));
        lsp.getCustomParams().put("oriPageId", this.getView().getPageId());

        List<Long> superiorGroupId = SerializationUtils.fromJsonString(pageCache.get("superiorGroupIds"), List.class);
        // A new FormShowParameter is not already in view status, so groups outside the superior
        // list get edit status and superior groups get view status.
        if (!superiorGroupId.contains(Long.valueOf(adminGroupId)) && !OperationStatus.VIEW.equals(lsp.getStatus())) {
            lsp.setStatus(OperationStatus.EDIT);
        } else {
            lsp.setStatus(OperationStatus.VIEW);
        }


        // The mutex is taken only when no tab for this group is open yet and edit status was
        // chosen; if another holder has it, its message is shown and the tab opens read-only.
        IFormView fv = this.getView().getView(newPageId);
        if (fv == null && OperationStatus.EDIT.equals(lsp.getStatus())) {
            StringBuilder sbErrorInfo = new StringBuilder();
            boolean require = MutexHelper.require("perm_admingroup", adminGroupId, "modify", sbErrorInfo);
            if (!require) {
                this.getView().showMessage(sbErrorInfo.toString());
                lsp.setStatus(OperationStatus.VIEW);
            } else {
                lsp.setStatus(OperationStatus.EDIT);
            }
        }
        // The tab receives the group id, parent group id, level and long number, along with the
        // scheme and type read from the page cache.
        lsp.getCustomParams().put("adminGroupId", adminGroupId);
        lsp.getCustomParams().put("adminGroupParentId", parentNodeId);
        lsp.getCustomParams().put("level", nodeInfo[1]);
        lsp.getCustomParams().put("adminGroupLongNumber", focusNodeLongNumber);

        this.getView().showForm(lsp);
    }

    /**
     * Opens the user picker for the focused group after verifyAdmin rejects the root and superior
     * groups; its closing is handled in closedCallBack.
     */
    private void showUserF7TreeList() {
        IPageCache pageCache = this.getPageCache();
        TreeView tv = this.getControl(TREE_ADMIN_GROUP);
        String focusNodeId = tv.getTreeState().getFocusNodeId();
        if (StringUtils.isEmpty(focusNodeId)) {
            focusNodeId = pageCache.get("focusNodeId");
        }

        String adminGroupId = focusNodeId.split("_")[0];
        if (!this.verifyAdmin(pageCache, adminGroupId)) {
            return;
        }

        Long admGrpIdL = Long.valueOf(adminGroupId);
        // The service returns picker parameters keyed by group id; a null map or no entry for this
        // group ends with an error message.
        Map<Long, ListShowParameter> admGrpAddUserF7LspMap = UserAdmGrpService.getAdmGrpAddUserF7LspMap(Sets.newHashSet(admGrpIdL), null);
        if (null == admGrpAddUserF7LspMap || null == admGrpAddUserF7LspMap.get(admGrpIdL)) {
            // 获取用户弹框列表失败。
            this.getView().showErrorNotification(ResManager.loadKDString("获取用户弹框列表失败。", "AdminGroupTreeListPlugin_21", "bos-permission-formplugin", new Object[0]));
            return;
        }

        ListShowParameter lsp = admGrpAddUserF7LspMap.get(admGrpIdL);
        // The close callback carries BOS_USERTREELISTF7 so closedCallBack can tell the picker's
        // result from other closed forms.
        lsp.setCloseCallBack(new CloseCallBack(this, BOS_USERTREELISTF7));
        this.getView().showForm(lsp);
    }

    /**
     * 保存管理员用户组 校验
     * 只允许节点创建下级节点
     */
    private boolean verifyAdminGroup(IPageCache pageCache, String adminGroupId) {
        // Used for creating and editing groups: besides rejecting the root, the group id must be
        // in the set of groups the service reports the current user can operate on, matched as a
        // string.
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(adminGroupId)) {
            getView().showTipNotification(this.getNotRootNodeText(), 2000);
            return false;
        }
        Set<String> canSavePermAdmGroupIdSet = AdminGroupService.getCanOperAdmGroupIdSet(RequestContext.get().getCurrUserId(), true, "1");
        if (canSavePermAdmGroupIdSet.contains(adminGroupId)) {
            return true;
        }

        getView().showTipNotification(this.getOnlyModifySubGroupText(), 2000);
        return false;
    }

    /**
     * Used for adding users: rejects the root, then any group listed in the cached
     * superiorGroupIds; unlike verifyAdminGroup it asks no service.
     */
    private boolean verifyAdmin(IPageCache pageCache, String adminGroupId) {
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equalsIgnoreCase(adminGroupId)) {
            getView().showTipNotification(this.getNotRootNodeText(), 2000);
            return false;
        }
        // The superior ids come from the page cache as JSON and are compared by Long value.
        List<Long> superiorGroupId = SerializationUtils.fromJsonString(pageCache.get("superiorGroupIds"), List.class);
        if (superiorGroupId.contains(Long.valueOf(adminGroupId))) {
            getView().showTipNotification(this.getOnlyModifySubGroupText(), 2000);
            return false;
        }

        return true;
    }

    /**
     * Handles the tree toolbar: new creates a child group, edit and delete act on the focused
     * group, and setting opens its permission tab.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctrl = (Control)evt.getSource();
        String ctrlKey = ctrl.getKey();
        TreeView tv = this.getControl(TREE_ADMIN_GROUP);
        if (BTN_NEW.equals(ctrlKey)) {
            //校验 perm_admingroup 的权限
            String entNum = "perm_admingroup";
            String permItemId = "47156aff000000ac";
            PermResult permResult = PermissionServiceHelper.checkPermission(new CheckPermissionReq(RequestContext.get().getCurrUserId(), null, "0XWTKVOQW+ML", entNum, permItemId));
            if (!permResult.isOk()) {
                String curEntityName = FormMetadataCache.getFormConfig(entNum).getCaption().toString();
                String permItemName = PermItemHelper.getPermItemNameById(permItemId);
                String finalMsg = String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "UrlCheckPermPlugin_3", "bos-permission-formplugin", new Object[0]), curEntityName, permItemName);
                this.getView().showErrorNotification(finalMsg);
                return;
            }
            // New takes the focused node from tree state with the cached focus as fallback, then
            // checks scope, existence and level before opening the form.
            String focusNodeId =  tv.getTreeState().getFocusNodeId();
            IPageCache pageCache = this.getPageCache();
            if (StringUtils.isEmpty(focusNodeId)) {
                focusNodeId = pageCache.get("focusNodeId");
            }

            String[] arr = focusNodeId.split("_");
            String adminGroupId = arr[0];

            // 保存管理员用户组 校验
            // 只允许节点创建下级节点
            if (!this.verifyAdminGroup(pageCache, adminGroupId)) {
                return;
            }

            DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(adminGroupId), "perm_admingroup", "id");
            if (adminGroup == null) {
                getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "AdminGroupTreeListPlugin_7", "bos-permission-formplugin", new Object[0]));
                return;
            }

            //校验节点层级，超过指定值弹出提示，不弹出creatForm
            int level = Integer.parseInt(arr[1]);
            // The level is the focused node's own level; with a limit of 5 a node "77_4" may get a
            // child but "77_5" may not.
            if (level >= adminLevelLimit) {
                this.getView().showTipNotification(this.getLevelLimitText());
                return;
            }

            // The new group opens as a modal add form, with the focused group passed as its parent
            // through focusNodeToBeParent.
            BaseShowParameter bsp = new BaseShowParameter();
            bsp.setFormId("perm_admingroup");
            bsp.setStatus(OperationStatus.ADDNEW);
            bsp.getOpenStyle().setShowType(ShowType.Modal);

            bsp.setCustomParam("focusNodeToBeParent", adminGroupId);
            bsp.setCustomParam("adminScheme", pageCache.get("adminScheme"));
            bsp.setCustomParam("adminType", pageCache.get("adminType"));

            this.getView().showForm(bsp);
        } else if (BTN_EDIT.equals(ctrlKey)) {
            // 修改管理员分组，需要检查权限
            String entNum = "perm_admingroup";
            String permItemId = "4715a0df000000ac";
            PermResult permResult = PermissionServiceHelper.checkPermission(new CheckPermissionReq(RequestContext.get().getCurrUserId(), null, "0XWTKVOQW+ML", entNum, permItemId));
            if (!permResult.isOk()) {
                String curEntityName = FormMetadataCache.getFormConfig(entNum).getCaption().toString();
                String permItemName = PermItemHelper.getPermItemNameById(permItemId);
                String finalMsg = String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "UrlCheckPermPlugin_3", "bos-permission-formplugin", new Object[0]), curEntityName, permItemName);
                this.getView().showErrorNotification(finalMsg);
                return;
            }

            IPageCache pageCache = this.getPageCache();
            String focusNodeId =  tv.getTreeState().getFocusNodeId();
            if (StringUtils.isEmpty(focusNodeId)) {
                focusNodeId = pageCache.get("focusNodeId");
            }

            // A missing focus or the root node cannot be edited.
            if (null == focusNodeId || "8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId)) {
                getView().showTipNotification(this.getNotRootNodeText());
                return;
            }

            String adminGroupIdStr =  focusNodeId.split("_")[0];
            Long adminGroupId = Long.parseLong(adminGroupIdStr);
            DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id");
            if (adminGroup == null) {
                getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "AdminGroupTreeListPlugin_7", "bos-permission-formplugin", new Object[0]));
                return;
            }
            BaseShowParameter bsp = new BaseShowParameter();
            bsp.setFormId("perm_admingroup");
            bsp.setPkId(adminGroupId);
            // The edit form uses the same groupId|pageId page id scheme as the permission tab.
            String newPageId = adminGroupId + "|" + this.getView().getPageId();
            bsp.setPageId(newPageId);

            if (!this.verifyAdminGroup(pageCache, adminGroupIdStr)) {
                return;
            }

            // Edit status and user reentry are granted only when the modify mutex is obtained;
            // otherwise the tip is shown and the group opens read-only.
            StringBuilder sbErrorInfo = new StringBuilder();
            boolean require = MutexHelper.require("perm_admingroup", adminGroupId, "modify", sbErrorInfo);
            if (!require) {
                this.getView().showTipNotification(sbErrorInfo.toString());
                bsp.setStatus(OperationStatus.VIEW);
            } else {
                bsp.setStatus(OperationStatus.EDIT);
                bsp.setEnableUserReentrant(true);
            }

            bsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(bsp);
        } else if (BTN_DEL.equals(ctrlKey)) {
            // 删除管理员分组，需要检查权限
            String entNum = "perm_admingroup";
            String permItemId = "4715e1f1000000ac";
            PermResult permResult = PermissionServiceHelper.checkPermission(new CheckPermissionReq(RequestContext.get().getCurrUserId(), null, "0XWTKVOQW+ML", entNum, permItemId));
            if (!permResult.isOk()) {
                String curEntityName = FormMetadataCache.getFormConfig(entNum).getCaption().toString();
                String permItemName = PermItemHelper.getPermItemNameById(permItemId);
                String finalMsg = String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "UrlCheckPermPlugin_3", "bos-permission-formplugin", new Object[0]), curEntityName, permItemName);
                this.getView().showErrorNotification(finalMsg);
                return;
            }


            // Delete reads the focused node only from tree state, with no page cache fallback.
            Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
            String focusNodeId = (String) focusNode.get("id");
            if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId)) {
                getView().showTipNotification(getNotRootNodeText());
                return;
            }
            String adminGroupIdStr =  ((String) focusNode.get("id")).split("_")[0];
            Long adminGroupId = Long.parseLong(adminGroupIdStr);
            DynamicObject adminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id");
            if (adminGroup == null) {
                getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "AdminGroupTreeListPlugin_7", "bos-permission-formplugin", new Object[0]));
                return;
            }

            String name = (String)focusNode.get("text");

            // The modify mutex is taken before confirming and stays held while the dialog is open;
            // confirmCallBack or deleteAdminGroup releases it.
            StringBuilder sbErrorInfo = new StringBuilder();
            boolean require = MutexHelper.require("perm_admingroup", adminGroupId, "modify", sbErrorInfo);
            if (!require) {
                this.getView().showTipNotification(sbErrorInfo.toString());
                return;
            }

            //该分组的权限分配页签已打开时不允许删除
            String settingPageId = adminGroupId + "|" + this.getView().getPageId();
            IFormView settingView = this.getView().getViewNoPlugin(settingPageId);
            if (null != settingView) {
                getView().showTipNotification(ResManager.loadKDString("管理员分组：“%s”已在其他页签中打开。如需继续操作，请关闭页签后重试。", "AdminGroupTreeListPlugin_12", "bos-permission-formplugin", new Object[]{name}));
                // An open tab in edit status holds this lock itself; only the one just taken is freed.
                if (!OperationStatus.EDIT.equals(settingView.getFormShowParameter().getStatus())) {
                    MutexHelper.release("perm_admingroup", "modify", adminGroupIdStr);
                }
                return;
            }

            // The group is deleted only after Yes in confirmCallBack.
            getView().showConfirm(ResManager.loadKDString("确定要删除管理员分组“%1$s”吗？", "AdminGroupTreeListPlugin_13", "bos-permission-formplugin", new Object[]{name}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_CALLBACK_DELETE_ADMIN_GROUP));
        } else if (BTN_SETTING.equals(ctrlKey)) {
            this.showAdminGroupDetail();
        }
    }

    /**
     * Routes the two confirm dialogs: the group dialog deletes on Yes and releases the modify
     * mutex on Cancel, and the administrator dialog deletes on Yes and otherwise drops the cached
     * ids.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // 取得回调标识
        String callBackId = event.getCallBackId();
        TreeView tv = this.getControl(TREE_ADMIN_GROUP);
        switch (callBackId) {
            case CONFIRM_CALLBACK_DELETE_ADMIN_GROUP:
                // 优先取页面缓存中的焦点节点
                String focusNodeId = this.getView().getPageCache().get("focusNodeId");
                if (StringUtils.isEmpty(focusNodeId)) {
                    focusNodeId = tv.getTreeState().getFocusNodeId();
                }
                // Only the group part of the node id is used for the delete and the mutex release.
                String[] arr = focusNodeId.split("_");
                String adminGroupId = arr[0];
                if (event.getResult() == MessageBoxResult.Yes) {
                    this.deleteAdminGroup(adminGroupId, tv);
                } else if (event.getResult() == MessageBoxResult.Cancel) {
                    MutexHelper.release("perm_admingroup", "modify", adminGroupId);
                }
                break;
            case CONFIRM_CALLBACK_DELETE_ADMIN_GROUP_USER:
                if (event.getResult() == MessageBoxResult.Yes) {
                    deleteAdmin();
                }else {
                    // Any answer other than Yes clears the ids, so a stale selection is never
                    // deleted later.
                    getPageCache().remove("deleteUserIds");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Deletes one group through CommonService with permission logging and a full cache clear, then
     * rebuilds the tree unless the delete itself failed.
     */
    private void deleteAdminGroup(String adminGroupId, TreeView tv) {
        boolean refreshTree = true; // 是否需要重新加载树
        DynamicObject dynamicObject = null;
        // A load failure is swallowed and treated like a missing group.
        try {
            dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(adminGroupId), "perm_admingroup");
        } catch (Exception ignored) {
        }
        // 操作数据不存在
        if (dynamicObject == null) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "AdminGroupTreeListPlugin_7", "bos-permission-formplugin", new Object[0]));
            // The mutex taken at click time is released even though nothing was deleted, and the
            // tree is still rebuilt so the vanished group disappears.
            MutexHelper.release("perm_admingroup", "modify", adminGroupId);
        } else {
            StringBuilder sbErrorInfo = new StringBuilder();
            // The mutex is requested again and released at once, before the delete; if another
            // holder has it, the method returns without deleting or rebuilding.
            boolean require = MutexHelper.require("perm_admingroup", adminGroupId, "modify", sbErrorInfo);
            if (!require) {
                this.getView().showTipNotification(sbErrorInfo.toString());
                return;
            }
            MutexHelper.release("perm_admingroup", "modify", adminGroupId);

            String curFormNum = "perm_useradmingroup";
            String curAppNum = AppHelper.getCurAppId(curFormNum, getView().getFormShowParameter().getAppId());
            // The request names perm_useradmingroup as the current form and perm_admingroup as the
            // entity to delete, and marks business parameters as already checked.
            PermResult permResult = CommonService.genOperateOptionAndExec(PermBuilder.of(PermOperationReq::new)
                .with(PermOperationReq::setCurAppNum, curAppNum)
                .with(PermOperationReq::setCurFormNum, "perm_useradmingroup")
                .with(PermOperationReq::setOperEntnum, "perm_admingroup")
                .with(PermOperationReq::setOperationKey, "delete")
                .with(PermOperationReq::setDataEntities, new DynamicObject[] {dynamicObject})
                .with(PermOperationReq::setEntSavePermlog, Boolean.TRUE)//写安全性日志
                .with(PermOperationReq::setNeedClearAllCache, "1")//全量清缓存
                .with(PermOperationReq::setPermLogBusiType, "admingroup_del")
                .with(PermOperationReq::setPermLogOp, "delete")
                .with(PermOperationReq::setPermLogOpbtn, ConstantsHelper.getDel())
                .with(PermOperationReq::setPermLogInterfaceMethod, "AdminGroupTreeListPlugin.confirmCallBack")
                .with(PermOperationReq::setAlreadyCheckBusiParam, "1")  //权限已在前面校验，业务参数视为已校验
                .build());

            // On failure the service message is shown and the tree is kept as it is.
            if (!permResult.isOk()) {
                this.getView().showErrorNotification(permResult.getMsg());
                refreshTree = false; // 删除失败，不需要重新加载树
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "AdminGroupTreeListPlugin_4", "bos-permission-formplugin", new Object[0]));
            }
        }
        if (refreshTree) { // 重新加载树
            try {
                // The returned root is not set on the tree model here, unlike initializeTree and
                // refresh.
                AdminGroupService.initAdminGroupTree(tv, this.getView().getPageCache());
            } catch (Exception e) {
                this.getView().showErrorNotification(e.getMessage());
                logger.warn("[AdminGroupTreeListPlugin]重新加载管理员组树异常：",e);
            }
        }
    }

    /**
     * Handles the user picker's return by creating one user-admin-group row per selected user in
     * the focused group, saving them in one call, and re-clicking the focused node to reload the
     * list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        ListSelectedRowCollection userIds = (ListSelectedRowCollection)e.getReturnData();
        // Closed forms with another action id, and an empty selection, end here without touching
        // the tree.
        if (!BOS_USERTREELISTF7.equals(actionId) || CollectionUtils.isEmpty(userIds)) {
            return;
        }

        if (!CollectionUtils.isEmpty(userIds)) {
            // Collecting into a set drops duplicate user ids, so each user gets at most one new
            // row.
            Set<Long> userIdSet = userIds.stream().map(userId -> (Long) userId.getPrimaryKeyValue()).collect(Collectors.toSet());
            // The group comes from the cached focus set by treeNodeClick, not from tree state.
            String focusNodeId = this.getView().getPageCache().get("focusNodeId");
            String adminGroupId = focusNodeId.split("_")[0];

            List<DynamicObject> saveList = new ArrayList<>(10);

            Long admGrpIdL = Long.valueOf(adminGroupId);
            // Each row references the user and the group loaded by primary key; the group is
            // loaded again for every user.
            userIdSet.forEach(primaryKeyValue -> {
                DynamicObject userAdminGroup = BusinessDataServiceHelper.newDynamicObject("perm_useradmingroup");
                userAdminGroup.set("user", BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bos_user", "id, number, name"));
                userAdminGroup.set("usergroup", BusinessDataServiceHelper.loadSingle(admGrpIdL, "perm_admingroup", "id, number, name"));
                saveList.add(userAdminGroup);
            });

            String formNum = "perm_useradmingroup";
            String appId = AppHelper.getCurAppId(formNum, getView().getFormShowParameter().getAppId());
            // Saves all rows through CommonService with a full cache clear and permission logging
            // under the admin_add type.
            PermResult permResult = CommonService.genOperateOptionAndExec(PermBuilder.of(PermOperationReq::new)
                .with(PermOperationReq::setCurAppNum, appId)
                .with(PermOperationReq::setCurFormNum, formNum)
                .with(PermOperationReq::setOperEntnum, "perm_useradmingroup")
                .with(PermOperationReq::setOperationKey, "save")
                .with(PermOperationReq::setDataEntities, saveList.toArray(new DynamicObject[saveList.size()]))
                .with(PermOperationReq::setEntSavePermlog, Boolean.TRUE)//写安全性日志
                .with(PermOperationReq::setNeedClearAllCache, "1")//全量清缓存
                .with(PermOperationReq::setPermLogBusiType, "admin_add")
                .with(PermOperationReq::setPermLogOp, BAR_ADD)
                .with(PermOperationReq::setPermLogOpbtn, ConstantsHelper.getAdd())
                .with(PermOperationReq::setPermLogInterfaceMethod, "AdminGroupTreeListPlugin.closedCallBack")
                .build());

            if (permResult.isOk()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("添加成功。", "AdminGroupTreeListPlugin_16", "bos-permission-formplugin", new Object[0]));
            } else {
                this.getView().showErrorNotification(permResult.getMsg());
            }
        }

        //重新点击当前节点以刷新列表
        TreeView tv = getControl(TREE_ADMIN_GROUP);
        // Re-clicking the focused node fires treeNodeClick and reloads the list, so new
        // administrators appear whether the save succeeded or not.
        Map<String, Object> focusNode = tv.getTreeState().getFocusNode();
        tv.treeNodeClick((String) focusNode.get("parentid"), (String) focusNode.get("id"));
    }

    /**
     * Records the clicked node in the page cache for the other handlers: node and parent ids, and
     * for a group node its number, name and long number.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        String nodeId = (String)e.getNodeId();
        String parentNodeId = (String)e.getParentNodeId();
        String longNumber = "";
        String adgNumber = "";
        String adgName = "";
        // The root has no group record, so its number, name and long number are cached as empty
        // strings.
        if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(nodeId)) {
            adgNumber = "";
            adgName = "";
            longNumber = "";
        } else {
            Long adminGroupId = Long.parseLong(nodeId.split("_")[0]);
            DynamicObject adg = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "number, name, longnumber");
            // If the group has been deleted, only a tip is shown and the cache keeps the previous
            // focus.
            if (adg == null) {
                getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "AdminGroupTreeListPlugin_7", "bos-permission-formplugin", new Object[0]));
                return;
            }
            adgNumber = adg.getString("number");
            adgName = adg.getString("name");
            longNumber = adg.getString("longnumber");
        }

        this.getPageCache().put("focusNodeId", nodeId);
        this.getPageCache().put("focusNodeParentId", parentNodeId);
        this.getPageCache().put("focusAdgNumber", adgNumber);
        this.getPageCache().put("focusAdgName", adgName);
        this.getPageCache().put("focusNodeLongNumber", longNumber);
    }

    /**
     * Builds the list filter for the focused node, taking the cached focus first and tree state
     * second.
     */
    protected QFilter nodeClickFilter() {
        String focusNodeId = getView().getPageCache().get("focusNodeId");
        if (StringUtils.isEmpty(focusNodeId)) {
            TreeView tv = getControl(TREE_ADMIN_GROUP);
            focusNodeId = tv.getTreeState().getFocusNodeId();
        }

        QFilter filter;
        // A group node filters on the usergroup field; "1234_2" gives usergroup = 1234.
        if (StringUtils.isNotEmpty(focusNodeId) && !"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId)) {
            String[] arr = focusNodeId.split("_");
            String adminGroupId = arr[0];
            filter = new QFilter("usergroup", "=", Long.parseLong(adminGroupId));
        } else {
            // For the root or no focus the filter is id = 0 instead of a group filter.
            filter = new QFilter("id", "=", 0L);
        }
        return filter;
    }

    /**
     * Turns a hyperlink click on an administrator row into a jump to that row's group node in the
     * tree and always cancels the default hyperlink action.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        Object primaryKeyValue = hyperLinkClickEvent.getCurrentRow().getPrimaryKeyValue();
        // The row is reloaded to get its group; a missing row cancels the click with a tip.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValue, "perm_useradmingroup","usergroup");
        if (dynamicObject == null) {
            getView().showTipNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "AdminGroupTreeListPlugin_7", "bos-permission-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        DynamicObject adminGroup = dynamicObject.getDynamicObject("usergroup");
        long level = adminGroup.getLong("level");
        long adminGroupId = adminGroup.getLong("id");
        long parentAdminGroupId = adminGroup.getLong("parent.id");

        TreeView tv = getControl(TREE_ADMIN_GROUP);
        // 当前定位的节点
        String focusNodeId = tv.getTreeState().getFocusNodeId();
        // The node id is rebuilt from the group id and level; group 88 at level 3 gives "88_3".
        String nodeId = adminGroupId + "_" + level;

        if (nodeId.equals(focusNodeId)) {
			getView().showTipNotification(ResManager.loadKDString("已经定位在当前分组，无需跳转。", "AdminGroupTreeListPlugin_17", "bos-permission-formplugin", new Object[0]));
        } else {
            TreeNode treeNode = new TreeNode();
            treeNode.setId(nodeId);
            // Below level 1 the parent node id uses the parent group and one level less, so group
            // 88 at level 3 under group 40 gets parent "40_2"; level 1 groups hang directly under
            // the root.
            if (level > 1) {
                treeNode.setParentid(parentAdminGroupId + "_" + (level - 1));
            } else {
                treeNode.setParentid("8609760E-EF83-4775-A9FF-CCDEC7C0B689");
            }
            tv.focusNode(treeNode);
            // As in search, focusing and then clicking makes treeNodeClick update the cache and
            // the list.
            tv.treeNodeClick(treeNode.getParentid(), treeNode.getId());
        }

        args.setCancel(true);
    }

    /**
     * Limits the list to the groups in the cached adminGroupCanSee ids; with no cached value or an
     * empty list no filter is added.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        String adminGroupCanSee = this.getPageCache().get("adminGroupCanSee");
        if (StringUtils.isNotEmpty(adminGroupCanSee)) {
            List<Long> adminGroupIdCanSee = SerializationUtils.fromJsonString(adminGroupCanSee, List.class);
            if (!CollectionUtils.isEmpty(adminGroupIdCanSee)) {
                QFilter adminGroupCanSeeFilter = new QFilter("usergroup.id", "in", adminGroupIdCanSee);
                e.getCustomQFilters().add(adminGroupCanSeeFilter);
            }
        }
    }

    /**
     * Tip for actions tried on the root node.
     */
    private String getNotRootNodeText() {
        return ResManager.loadKDString("请选择非根节点。", "AdminGroupTreeListPlugin_18", "bos-permission-formplugin", new Object[0]);
    }

    /**
     * Tip for groups outside the user's control scope, used by the scope checks and
     * beforeDoOperation.
     */
    private String getOnlyModifySubGroupText() {
        return ResManager.loadKDString("当前分组不在您的控制范围内，您无权进行新增删除等操作。", "AdminGroupTreeListPlugin_19", "bos-permission-formplugin", new Object[0]);
    }

    /**
     * The limit is formatted into the tip, so with a limit of 5 the message reads that only level
     * 5 administrators may be created.
     */
    private String getLevelLimitText() {
        return ResManager.loadKDString("只允许创建%s级管理员。", "AdminGroupTreeListPlugin_20", "bos-permission-formplugin", new Object[]{adminLevelLimit});
    }

    /**
     * 取消聊天事件
     */
    public void chat(ChatEvent e) {
        e.setCancel(true);
    }
}
