/*
 * Supplies the tree half of a user-group list, where the tree holds the groups of one user-group
 * standard (the "usrgrpstd" combo) under a single "全部" root node. After new data is created, the
 * combo is filled, made required and given a default, and the tree is built. The search box, a
 * change of standard and the include-children checkbox each rebuild or re-click the tree. Node
 * clicks leave the focused node's text, id and parent id in the page cache. buildTreeListFilter
 * cancels the default tree filter and adds its own id filter: the clicked group, plus the groups
 * the service returns for it when include-children is checked.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class UserGroupTemplateTreePlugin extends AbstractTreeListPlugin {
    /**
     * Id of the synthetic root node. Search results are attached directly under it, and a click on
     * it leaves the list without an id filter.
     */
    private static final String ID_ROOTNODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
    private static final String TREE_USERGROUP = "treeview";
    private static final String BTN_SEARCH = "searchap";
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_DEL = "btndel";
    private static final String FORMSHOWPARAMETER_NOTPERMPAGE = "FormShowParameter_notPermPage";

    /**
     * Runs with a standard id that is not null, because the only caller in this class checks it
     * first. Empty text rebuilds the full tree for the standard. Any other text replaces the tree
     * with a flat list of matching groups under the root.
     */
    public static void setSearchEvent(SearchEnterEvent event, TreeView tree, Long usrGrpStd) {
        String text = event.getText();
        //模糊查询用户组
        if (StringUtils.isEmpty(text)) {
            //恢复初始化
            UserGroupService.initTree(tree, ID_ROOTNODE, usrGrpStd);
            return;
        }

        // All nodes are cleared first, so the root must be added again before any results can be
        // attached to it.
        tree.deleteAllNodes();
        TreeNode root = new TreeNode();
        root.setParentid("");
        root.setId(ID_ROOTNODE);
        root.setText(ResManager.loadKDString("全部", "UserGroupTemplateTreePlugin_0", "bos-permission-formplugin"));
        tree.addNode(root);

        String lang = RequestContext.get().getLang().name();
        // In any locale other than zh_CN, the query also joins the zh_CN name, so a group with no
        // name in the current locale can still be found and labelled.
        boolean isChineseLang = "zh_CN".equals(lang);
        Object[] params = null;
        // The order of the parameters must match the order of the placeholders: locale, standard,
        // then one or two LIKE patterns. For en_US and the text "HR", this is {en_US, std, %HR%,
        // %HR%}, against four placeholders.
        if (isChineseLang) {
            params = new Object[]{lang, usrGrpStd, "%" + text + "%"};
        } else {
            params = new Object[]{lang, usrGrpStd, "%" + text + "%", "%" + text + "%"};
        }

        StringBuilder sbsql = new StringBuilder("select ug.fid, ugl.fname usrgrpname ");
        if (!isChineseLang) {
            sbsql.append(", ugl2.fname usrgrpname2 ");
        }
        sbsql.append(" from t_sec_usergroup ug ");
        sbsql.append(" left join t_sec_usergroup_l ugl on (ug.fid = ugl.fid and ugl.flocaleid = ?) ");
        if (!isChineseLang) {
            sbsql.append(" left join t_sec_usergroup_l ugl2 on (ug.fid = ugl2.fid and ugl2.flocaleid = 'zh_CN') ");
        }
        sbsql.append(" where ug.fusrgrpstdid = ? ");
        if (!isChineseLang) {
            sbsql.append(" and (ugl.fname like ? or ugl2.fname like ? )");
        } else {
            sbsql.append(" and ugl.fname like ? ");
        }

        DB.query(DBRoute.basedata, sbsql.toString(), params, rs -> {
            //已经模糊查询的使用
            while (rs.next()) {
                String id = rs.getString("fid");
                // 展示数据获取
                String name = "";
                if (isChineseLang) {
                    name = rs.getString("usrgrpname");
                } else {
                    // Shows the name in the current locale and falls back to the zh_CN name only
                    // when the first one is empty.
                    String otherName = rs.getString("usrgrpname");
                    String chName = rs.getString("usrgrpname2");
                    if (StringUtils.isNotEmpty(otherName)) {
                        name = otherName;
                    } else {
                        name = chName;
                    }
                }
                // The text is checked again against the name that will be shown. A row matched
                // only through the other name column is dropped when its shown name lacks the
                // text.
                if (StringUtils.isNotEmpty(name) && name.contains(text)) {
                    // Each result is a leaf parented to the root, so the search view has a single
                    // level.
                    TreeNode treeNode = new TreeNode(ID_ROOTNODE, id, name, false);
                    tree.addNode(treeNode);
                }
            }
            return true; // 继续迭代，依然需要返回true
        });
        // Expands the root so the matches are visible without an extra click.
        tree.expand(ID_ROOTNODE);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search userGroupTreeSearch = this.getControl(BTN_SEARCH);// 查询
        if (userGroupTreeSearch != null) {
            TreeView tree = this.getControl(TREE_USERGROUP);// 用户组树形控件
            // Read once at registration, so the search listener keeps this standard id. An empty
            // standard leaves the search without effect.
            String usrGrpStdStr = (String) this.getModel().getValue("usrgrpstd");
            Long usrGrpStd = StringUtils.isEmpty(usrGrpStdStr) ? null : Long.valueOf(usrGrpStdStr);
            //searchap 输入事件监听
            userGroupTreeSearch.addEnterListener(event -> {
                if (usrGrpStd != null) {
                    setSearchEvent(event, tree, usrGrpStd);
                }
            });
        }

        Vector btnNew = this.getControl("btnnew");
        if (btnNew != null) {
            // Before the click runs, checks the current user's permission item for the bos_usrgrp
            // form. Without it, the click is cancelled, and the error shows the form caption and
            // the permission item name.
            btnNew.addClickListener(new ClickListener() {
                @Override
                public void beforeClick(BeforeClickEvent evt) {
                    // 没有对应权限项的权限时取消并提示
                    if (!PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
                            "83bfebc8000037ac", "bos_usrgrp", "47156aff000000ac")) {
                        evt.setCancel(true);
                        getView().showErrorNotification(String
                                .format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。",
                                                "UserGroupTemplateTreePlugin_1", "bos-permission-formplugin"),
                                        FormMetadataCache.getFormConfig("bos_usrgrp").getCaption().toString(),
                                        PermItemHelper.getPermItemNameById("47156aff000000ac")));
                    }
                }
            });
        }

        Vector btnDel = this.getControl("btndel");
        if (btnDel != null) {
            // Same gate as the new button, but with the permission item used for delete.
            btnDel.addClickListener(new ClickListener() {
                @Override
                public void beforeClick(BeforeClickEvent evt) {
                    // 没有对应权限项的权限时取消并提示
                    if (!PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
                            "83bfebc8000037ac", "bos_usrgrp", "4715e1f1000000ac")) {
                        evt.setCancel(true);
                        getView().showErrorNotification(String
                                .format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。",
                                                "UserGroupTemplateTreePlugin_1", "bos-permission-formplugin"),
                                        FormMetadataCache.getFormConfig("bos_usrgrp").getCaption().toString(),
                                        PermItemHelper.getPermItemNameById("4715e1f1000000ac")));
                    }
                }
            });
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The standard combo is made required and given every standard from the service. It is
        // then set to a fixed default id before the initial tree is built with the two-argument
        // initTree.
        ComboEdit comboEdit = this.getControl("usrgrpstd");
        comboEdit.setMustInput(true);
        // 获取模式列表
        comboEdit.setComboItems(UserGroupService.getAllUsrGrpStd());
        this.getModel().setValue("usrgrpstd", "1404221671421785088");

        // 初始化用户组树
        TreeView tree = this.getControl(TREE_USERGROUP);
        UserGroupService.initTree(tree, ID_ROOTNODE);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        // String.valueOf turns a missing key into the text "null", so readers of these cache
        // entries see "null" rather than an absent value.
        TreeView source = (TreeView) e.getSource();
        Map<String, Object> focusNode = source.getTreeState().getFocusNode();
        if (focusNode != null) {
            String curUserGroupName = String.valueOf(focusNode.get("text"));
            this.getView().getPageCache().put("userGroupName", curUserGroupName);

            String focusNodeId = String.valueOf(focusNode.get("id"));
            this.getView().getPageCache().put("focusNodeId", focusNodeId);

            String parentId = String.valueOf(focusNode.get("parentid"));
            this.getView().getPageCache().put("focusNodeParentId", parentId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        // 是否包含子组 切换事件
        if ("chkincludechild".equals(proName)) {
            TreeView tv = this.treeListView.getTreeView();
            Map<String, Object> focusMap = tv.getTreeState().getFocusNode();
            if (focusMap != null)
                tv.treeNodeClick(String.valueOf(focusMap.get("parentid")), String.valueOf(focusMap.get("id")));
        }
        // 用户组模板 切换事件
        else if ("usrgrpstd".equals(proName)) {
            // Only the first change in the set is read. An empty new value leaves the tree as it
            // was. Otherwise the tree is rebuilt for the new standard and the root is clicked.
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isNotEmpty(newValue)) {
                TreeView treeView = (TreeView) this.getControl("treeview");
                UserGroupService.initTree(treeView, ID_ROOTNODE, Long.parseLong(newValue), true);
                treeView.treeNodeClick("", ID_ROOTNODE);
            }
        }
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {

        // 阻止获取数据，然后自己过滤始终加载最新
        e.setCancel(true);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A "billFormId" custom parameter takes precedence. The bill form id of a
        // ListShowParameter is checked only when that parameter is absent. If the form is in the
        // list FormHelper returns for bos_usergroup_user, the method returns with no filter.
        Object billFormId = formShowParameter.getCustomParam("billFormId");

        List<String> extEntNumList = FormHelper.getInheritedEntity("bos_usergroup_user", true);
        // 多实体校验
        if (billFormId != null) {
            if (extEntNumList.contains(billFormId + ""))
                return;
        } else {
            if (formShowParameter instanceof ListShowParameter) {
                String billFormIdStr = ((ListShowParameter) formShowParameter).getBillFormId();
                if (extEntNumList.contains(billFormIdStr))
                    return;
            }
        }

        String nodeIdStr = e.getNodeId().toString();
        // 默认过滤
        if (ID_ROOTNODE.equals(nodeIdStr)) {
            return;
        }

        // Only the part before the first "-" is parsed. For example, a node id "1001-2" yields
        // 1001, and a part that is not numeric makes parseLong throw.
        long nodeId = Long.parseLong(nodeIdStr.split("-")[0]);

        Set<Long> usrGrpIds = new HashSet<Long>(10);
        usrGrpIds.add(nodeId);

        // When the box is checked, every perm_usrgrp_inh record is loaded with its parent and
        // children fields and no filter. The service then adds the groups it finds for nodeId with
        // the flag 1 to the set.
        Boolean chkincludechild = (Boolean) this.getModel().getValue("chkincludechild");

        if (chkincludechild) {
            DynamicObject[] objects = BusinessDataServiceHelper.load("perm_usrgrp_inh", "parent,children", null);
            usrGrpIds.addAll(UserGroupService.getAllParentOrChildrenGroup(objects, nodeId, 1));
        }
        // The set always holds the node id, so the list shows at least that group's rows.
        e.addQFilter(new QFilter("id", "in", usrGrpIds));
    }
}
