/*
 * Reads and changes user groups and their members with direct SQL on the basedata and permission
 * routes, and fills the tree and tab controls that list them. Every member lookup funnels into
 * getUsersOfGroups, with the group set gathered from the fparentid tree, from a classification
 * through loadGroups, or from perm_usrgrp_inh rows. The user-group page keeps its state in the
 * page cache: the tab pages already added, the selected classification, search mode and the
 * search-result ids. initTab, tabSelected, addSearchTab and exitSearchMode read and write those
 * keys and reload the group entry. syncUserByUgstd works out per-group additions and removals from
 * each enabled sync rule and passes them to userGroupsAssignUserWithPermLog, which snapshots
 * membership before and after to write the permission log and then clears the permission caches.
 */
package kd.bos.permission.service;

import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.UgstdSyncUserParam;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 用户组服务: user groups (bos_usrgrp, t_sec_usergroup) under their group standards
 * (perm_usergroupstandard, t_perm_usrgrpstd), the tree of groups (fparentid), the group members
 * (bos_usergroupstaff, t_sec_usergroupstaff, each with the way it came in: hand-added or synced by
 * the group's user-sync rule t_perm_usrgrpsyncrule), and the pages that show them (the tree of a
 * tree list, the classification tabs and tree entry of the user-group page).
 */
public class UserGroupService {

    private static final Log logger = LogFactory.getLog(UserGroupService.class);

    /**
     * Resource project passed to ResManager.loadKDString with each localized text of this class.
     */
    private static final String SYSTEM_TYPE = "bos-permission-service";

    /** The key of the search-result tab page of the user-group page. */
    private static final String TAB_SEARCHRESULT = "searchresult";

    /**
     * Page-cache key holding the classification tab last chosen; initTab and exitSearchMode select
     * it again, and tabSelected stores it for every tab except the search-result tab.
     */
    private static final String CACHE_SELECTEDTAB = "pageCache_selectedTab";
    /**
     * Page-cache key that is set to "1" only while the search-result tab is shown; initTab then
     * leaves the tab selection and the entry alone.
     */
    private static final String CACHE_ISSEARCHMODE = "pageCache_isSearchMode";
    /**
     * Page-cache key holding a JSON array of group ids that tabSelected lists on the search-result
     * tab; exitSearchMode removes it.
     */
    private static final String CACHE_SEARCHRESULTIDS = "pageCache_searchResultIds";
    /**
     * Page-cache key holding a JSON array of tab page keys already added to the Tab control, so
     * that a page is added only once across requests of the same page.
     */
    private static final String CACHE_TABS = "pageCache_tabs";

    /**
     * Tree entry of groups, filled by tabSelected with the columns id, pid and usrgrp.
     */
    private static final String ENTRY_TREE = "treeentryentity";
    /**
     * Member entry, emptied whenever the group entry is reloaded, since its rows belonged to the
     * group shown before.
     */
    private static final String ENTRY_USER = "entryentity";

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private UserGroupService() {
    }

    // ---- members ----

    /**
     * 用户组下的用户（不含下级组）
     *
     * @param usrGrpId   the group
     * @param userEnable only enabled (true) or only disabled (false) users; null: every member
     * @return the member ids in id order (a set the caller may change)
     */
    public static Set<Long> getUsersIdByUsrGrpId(Long usrGrpId, Boolean userEnable) {
        // A fresh set, so the caller may change it; a null group gives it back empty without a
        // query.
        Set<Long> userIds = new LinkedHashSet<>();
        if (usrGrpId == null) {
            return userIds;
        }
        // getUsersOfGroups takes a collection, so the single group is wrapped in a one-element
        // list.
        List<Long> groups = new ArrayList<>(1);
        groups.add(usrGrpId);
        userIds.addAll(getUsersOfGroups(groups, userEnable));
        return userIds;
    }

    /** 用户组及其所有下级组的用户. */
    public static Set<Long> getAllUsersIdByUsrGrpId(Long usrGrpId) {
        if (usrGrpId == null) {
            return new LinkedHashSet<>();
        }
        // The group itself comes first, then every descendant; the same member in several of these
        // groups is returned once.
        Set<Long> groups = new LinkedHashSet<>();
        groups.add(usrGrpId);
        groups.addAll(getChildGroupIds(usrGrpId));
        return getUsersOfGroups(groups, null);
    }

    /** 用户组分类下所有用户组的用户. */
    public static Set<Long> getAllUsersIdByUsrGrpStdId(Long usrGrpStdId) {
        // loadGroups(null) loads every group, so a null classification returns the members of all
        // groups.
        Set<Long> groups = new LinkedHashSet<>();
        for (Map<String, Object> group : loadGroups(usrGrpStdId)) {
            groups.add((Long) group.get("id"));
        }
        return getUsersOfGroups(groups, null);
    }

    private static Set<Long> getUsersOfGroups(Collection<Long> groupIds, Boolean userEnable) {
        Set<Long> userIds = new LinkedHashSet<>();
        if (groupIds == null || groupIds.isEmpty()) {
            return userIds;
        }
        List<Object> params = new ArrayList<>();
        // DISTINCT keeps a user who belongs to several of the groups to a single row.
        StringBuilder sql = new StringBuilder("SELECT DISTINCT s.fuserid FROM t_sec_usergroupstaff s");
        // The enable filter sits in the join and its placeholder comes before the IN list, so its
        // parameter is added first to keep params in placeholder order. Example: groups [5, 7]
        // with userEnable true give "... AND u.fenable = ? WHERE s.fusergroupid IN (?, ?)" with
        // params ["1", 5, 7].
        if (userEnable != null) {
            sql.append(" INNER JOIN t_sec_user u ON u.fid = s.fuserid AND u.fenable = ?");
            params.add(userEnable ? "1" : "0");
        }
        sql.append(" WHERE s.fusergroupid IN (");
        int i = 0;
        for (Long groupId : groupIds) {
            // One placeholder per group, comma-separated after the first: three groups give "?, ?,
            // ?".
            sql.append(i++ == 0 ? "?" : ", ?");
            params.add(groupId);
        }
        sql.append(") ORDER BY s.fuserid");
        // The callback fills userIds as a side effect and returns null; ORDER BY gives the set its
        // id order.
        DB.query(DBRoute.basedata, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                userIds.add(rs.getLong(1));
            }
            return null;
        });
        return userIds;
    }

    /** Every group below the group (children, their children ...). */
    private static Set<Long> getChildGroupIds(Long usrGrpId) {
        // Breadth-first over fparentid with one query per visited group. Example: 1 has children 2
        // and 3, and 2 has child 4, so 1 yields {2, 3, 4}.
        Set<Long> children = new LinkedHashSet<>();
        Deque<Long> todo = new ArrayDeque<>();
        todo.add(usrGrpId);
        while (!todo.isEmpty()) {
            Long parent = todo.poll();
            List<Long> found = DB.query(DBRoute.basedata, "SELECT fid FROM t_sec_usergroup WHERE fparentid = ? ORDER BY fid",
                    new Object[]{parent}, rs -> {
                        List<Long> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(rs.getLong(1));
                        }
                        return list;
                    });
            for (Long child : found) {
                // A child already seen, or the start group met again, is not queued a second time,
                // so a loop in fparentid still ends and the start group is never part of the
                // result.
                if (!child.equals(usrGrpId) && children.add(child)) {
                    todo.add(child);
                }
            }
        }
        return children;
    }

    /**
     * 用户组的所有上级或下级组
     *
     * @param inhRows rows of perm_usrgrp_inh (parent, children: one parent-child pair a row)
     * @param usrGrpId the group
     * @param type 1: the groups below (children, their children ...); otherwise the groups above
     * @return the groups found, the group itself left out
     */
    public static Set<Long> getAllParentOrChildrenGroup(DynamicObject[] inhRows, long usrGrpId, int type) {
        // Edges point downward (parent to child) when type is 1 and upward otherwise, so a single
        // walk serves both directions.
        Map<Long, Set<Long>> next = new HashMap<>();
        if (inhRows != null) {
            for (DynamicObject row : inhRows) {
                long parent = refId(row, "parent");
                long child = refId(row, "children");
                // refId gives 0 for a blank or missing reference, and such a half-filled row adds
                // no edge.
                if (parent == 0L || child == 0L) {
                    continue;
                }
                long from = type == 1 ? parent : child;
                long to = type == 1 ? child : parent;
                next.computeIfAbsent(from, k -> new LinkedHashSet<>()).add(to);
            }
        }
        // Breadth-first walk of the edges. Example: rows (1,2) and (2,3); type 1 from 1 gives {2,
        // 3}, and another type from 3 gives {2, 1}. The found set keeps the walk from looping on
        // cycles.
        Set<Long> found = new LinkedHashSet<>();
        Deque<Long> todo = new ArrayDeque<>();
        todo.add(usrGrpId);
        while (!todo.isEmpty()) {
            Set<Long> targets = next.get(todo.poll());
            if (targets == null) {
                continue;
            }
            for (Long target : targets) {
                // The start group is excluded even when a cycle leads back to it.
                if (target != usrGrpId && found.add(target)) {
                    todo.add(target);
                }
            }
        }
        return found;
    }

    /**
     * Accepts either a referenced DynamicObject, using its primary key, or a plain value; blank or
     * null becomes 0, and a non-numeric value throws NumberFormatException.
     */
    private static long refId(DynamicObject row, String field) {
        Object value = row.get(field);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? 0L : Long.parseLong(pk.toString());
        }
        return value == null || value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
    }

    // ---- standards and the group tree ----

    /** 所有用户组分类, in number order: caption = name, value = id. */
    public static List<ComboItem> getAllUsrGrpStd() {
        // The name table is left-joined in the request language, so a classification without a
        // localized name still appears and falls back to its number.
        String sql = "SELECT s.fid, s.fnumber, l.fname FROM t_perm_usrgrpstd s"
                + " LEFT JOIN t_perm_usrgrpstd_l l ON l.fid = s.fid AND l.flocaleid = ? ORDER BY s.fnumber, s.fid";
        return DB.query(DBRoute.permission, sql, new Object[]{lang()}, rs -> {
            List<ComboItem> items = new ArrayList<>();
            while (rs.next()) {
                String name = rs.getString("fname");
                if (name == null || name.trim().isEmpty()) {
                    name = rs.getString("fnumber");
                }
                // The value is the id as a string; initTab uses it as the tab page key and
                // tabSelected turns it back into a Long.
                items.add(new ComboItem(new LocaleString(name.trim()), String.valueOf(rs.getLong("fid"))));
            }
            return items;
        });
    }

    /** Builds the tree of the groups of the default classification under the root. */
    public static void initTree(TreeView tree, String rootId) {
        initTree(tree, rootId, PermHelperConst.NOTCLASSIFY_STDID, false);
    }

    /** Builds the tree of the groups of the classification under the root. */
    public static void initTree(TreeView tree, String rootId, Long usrGrpStdId) {
        initTree(tree, rootId, usrGrpStdId, false);
    }

    /**
     * Builds the tree: the root "全部" and under it the groups of the classification (every group
     * when usrGrpStdId is null), each under its parent group; a group whose parent is not shown
     * hangs under the root. The root is expanded.
     *
     * @param focusRoot whether the root gets the focus
     */
    public static void initTree(TreeView tree, String rootId, Long usrGrpStdId, boolean focusRoot) {
        if (tree == null) {
            return;
        }
        // Clears the previous nodes so that rebuilding the tree does not pile up duplicates.
        tree.deleteAllNodes();
        TreeNode root = new TreeNode("", rootId, ResManager.loadKDString("全部", "UserGroupService_0", SYSTEM_TYPE), true);
        List<Map<String, Object>> groups = loadGroups(usrGrpStdId);
        Map<Long, TreeNode> nodes = new LinkedHashMap<>();
        // Every node is created first with the root as parent, so the second pass can find any
        // parent by id whatever order the rows come in.
        for (Map<String, Object> group : groups) {
            Long id = (Long) group.get("id");
            nodes.put(id, new TreeNode(rootId, String.valueOf(id), (String) group.get("name"), false));
        }
        for (Map<String, Object> group : groups) {
            TreeNode node = nodes.get((Long) group.get("id"));
            TreeNode parent = nodes.get((Long) group.get("parent"));
            // A parent id of 0, or one outside the loaded classification, has no node, so the
            // group is hung directly under the root.
            if (parent == null) {
                root.addChild(node);
            } else {
                node.setParentid(parent.getId());
                parent.addChild(node);
            }
        }
        tree.addNode(root);
        // Only the root is expanded; deeper levels stay as the tree control shows them.
        tree.expand(rootId);
        if (focusRoot) {
            tree.focusNode(root);
        }
    }

    /**
     * The groups of the classification (all groups when null), parents before their children, in
     * number order: id, parent, number, name.
     */
    private static List<Map<String, Object>> loadGroups(Long usrGrpStdId) {
        StringBuilder sql = new StringBuilder("SELECT g.fid, g.fparentid, g.fnumber, l.fname FROM t_sec_usergroup g"
                + " LEFT JOIN t_sec_usergroup_l l ON l.fid = g.fid AND l.flocaleid = ?");
        List<Object> params = new ArrayList<>();
        params.add(lang());
        // Without a classification the WHERE clause is left out and every group is loaded.
        if (usrGrpStdId != null) {
            sql.append(" WHERE g.fusrgrpstdid = ?");
            params.add(usrGrpStdId);
        }
        sql.append(" ORDER BY g.fnumber, g.fid");
        List<Map<String, Object>> rows = DB.query(DBRoute.basedata, sql.toString(), params.toArray(), rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>(8);
                row.put("id", rs.getLong("fid"));
                row.put("parent", rs.getLong("fparentid"));
                row.put("number", rs.getString("fnumber").trim());
                String name = rs.getString("fname");
                // A blank or missing localized name falls back to the group number, so every row
                // carries a displayable name.
                row.put("name", name == null || name.trim().isEmpty() ? rs.getString("fnumber").trim() : name.trim());
                list.add(row);
            }
            return list;
        });
        // parents first: depth-first from the groups whose parent is not among them
        Map<Long, List<Map<String, Object>>> byParent = new LinkedHashMap<>();
        Set<Long> ids = new LinkedHashSet<>();
        for (Map<String, Object> row : rows) {
            ids.add((Long) row.get("id"));
        }
        List<Map<String, Object>> tops = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            Long parent = (Long) row.get("parent");
            // A group counts as a top when its parent is not among the loaded rows, for example
            // parent 0 or a parent in another classification.
            if (ids.contains(parent)) {
                byParent.computeIfAbsent(parent, k -> new ArrayList<>()).add(row);
            } else {
                tops.add(row);
            }
        }
        // Depth-first with a stack; tops and children are pushed in reverse so they pop in number
        // order. Example: A(id 1, parent 0), B(2, parent 1), C(3, parent 0) give tops [A, C] and
        // children of 1 as [B], so the order is A, B, C.
        List<Map<String, Object>> ordered = new ArrayList<>(rows.size());
        Deque<Map<String, Object>> todo = new ArrayDeque<>();
        for (int i = tops.size() - 1; i >= 0; i--) {
            todo.push(tops.get(i));
        }
        while (!todo.isEmpty()) {
            Map<String, Object> row = todo.pop();
            ordered.add(row);
            List<Map<String, Object>> children = byParent.get((Long) row.get("id"));
            if (children != null) {
                for (int i = children.size() - 1; i >= 0; i--) {
                    todo.push(children.get(i));
                }
            }
        }
        return ordered;
    }

    // ---- the user-group page (classification tabs, tree entry of groups) ----

    /**
     * Shows a tab page for each classification (added once), selects the tab remembered in the
     * page cache (else the first classification) and, when the group entry is empty, loads it.
     */
    public static void initTab(Tab tab, IFormView view) {
        IPageCache pageCache = view.getPageCache();
        List<ComboItem> stds = getAllUsrGrpStd();
        // Tab page keys already added, read back from the page cache so that a reload adds only
        // classifications created since.
        List<String> added = new ArrayList<>();
        String addedJson = pageCache.get(CACHE_TABS);
        if (addedJson != null && !addedJson.isEmpty()) {
            added.addAll(JSON.parseArray(addedJson, String.class));
        }
        List<Map<String, Object>> pages = new ArrayList<>();
        for (ComboItem std : stds) {
            if (!added.contains(std.getValue())) {
                TabPageAp page = new TabPageAp();
                page.setKey(std.getValue());
                page.setName(std.getCaption());
                pages.add(page.createControl());
                added.add(std.getValue());
            }
        }
        if (!pages.isEmpty()) {
            tab.addControls(pages);
            // The cache is rewritten only when pages were actually added.
            pageCache.put(CACHE_TABS, JSON.toJSONString(added));
        }
        String selected = pageCache.get(CACHE_SELECTEDTAB);
        boolean known = false;
        for (ComboItem std : stds) {
            // A remembered tab counts only if that classification still exists; a null or stale
            // key falls back to the first classification.
            known |= std.getValue().equals(selected);
        }
        if (!known) {
            selected = stds.isEmpty() ? null : stds.get(0).getValue();
        }
        // No classifications exist, so there is nothing to select or load.
        if (selected == null) {
            return;
        }
        pageCache.put(CACHE_SELECTEDTAB, selected);
        // In search mode the search-result tab stays active, and the classification is remembered
        // without being shown.
        if (pageCache.get(CACHE_ISSEARCHMODE) == null) {
            tab.selectTab(selected);
            tab.activeTab(selected);
            // The entry is loaded only when it is empty, so returning to the page keeps rows
            // already shown.
            if (view.getModel().getEntryRowCount(ENTRY_TREE) == 0) {
                tabSelected(selected, view, view.getModel());
            }
        }
    }

    /**
     * Loads the group entry for the tab: the groups of the classification as a tree (id, pid,
     * usrgrp), or the groups last found by a search on the search-result tab. The member entry is
     * emptied.
     */
    public static void tabSelected(String tabKey, IFormView view, IDataModel model) {
        if (tabKey == null) {
            return;
        }
        List<Object[]> rows = new ArrayList<>();
        // Search-result rows all get pid 0 and list their id twice, showing a flat list of the
        // found groups.
        if (TAB_SEARCHRESULT.equals(tabKey)) {
            String idsJson = view.getPageCache().get(CACHE_SEARCHRESULTIDS);
            if (idsJson != null && !idsJson.isEmpty()) {
                for (Long id : JSON.parseArray(idsJson, Long.class)) {
                    rows.add(new Object[]{id, 0L, id});
                }
            }
        } else {
            // Remembered so that initTab and exitSearchMode return to this classification.
            view.getPageCache().put(CACHE_SELECTEDTAB, tabKey);
            // The tab key is a classification id; a non-numeric key throws NumberFormatException
            // here.
            Long std = Long.valueOf(tabKey);
            List<Map<String, Object>> groups = loadGroups(std);
            Set<Long> ids = new LinkedHashSet<>();
            for (Map<String, Object> group : groups) {
                ids.add((Long) group.get("id"));
            }
            for (Map<String, Object> group : groups) {
                Long parent = (Long) group.get("parent");
                // Rows come in loadGroups order with parents first; a parent outside the
                // classification becomes pid 0, so that group shows at the top level.
                rows.add(new Object[]{group.get("id"), ids.contains(parent) ? parent : 0L, group.get("id")});
            }
        }
        // The entry is rebuilt inside beginInit and endInit, and the model must be an
        // AbstractFormDataModel for the batch creation that follows; the views are refreshed
        // afterwards so the client sees the new rows.
        model.beginInit();
        model.deleteEntryData(ENTRY_TREE);
        model.deleteEntryData(ENTRY_USER);
        // Column order matches each row array: id, pid, usrgrp.
        TableValueSetter vs = new TableValueSetter(new String[]{"id", "pid", "usrgrp"});
        for (Object[] row : rows) {
            vs.addRow(row);
        }
        ((AbstractFormDataModel) model).batchCreateNewEntryRow(ENTRY_TREE, vs);
        model.endInit();
        view.updateView(ENTRY_TREE);
        view.updateView(ENTRY_USER);
    }

    /** Adds (once) and shows the search-result tab page; the page is in search mode. */
    public static void addSearchTab(Tab tab, IFormView view) {
        IPageCache pageCache = view.getPageCache();
        List<String> added = new ArrayList<>();
        String addedJson = pageCache.get(CACHE_TABS);
        if (addedJson != null && !addedJson.isEmpty()) {
            added.addAll(JSON.parseArray(addedJson, String.class));
        }
        // The page is created once per page cache; later calls only show and select it again.
        if (!added.contains(TAB_SEARCHRESULT)) {
            TabPageAp page = new TabPageAp();
            page.setKey(TAB_SEARCHRESULT);
            page.setName(new LocaleString(ResManager.loadKDString("搜索结果", "UserGroupService_1", SYSTEM_TYPE)));
            List<Map<String, Object>> pages = new ArrayList<>(1);
            pages.add(page.createControl());
            tab.addControls(pages);
            added.add(TAB_SEARCHRESULT);
            pageCache.put(CACHE_TABS, JSON.toJSONString(added));
        }
        view.setVisible(Boolean.TRUE, TAB_SEARCHRESULT);
        tab.selectTab(TAB_SEARCHRESULT);
        tab.activeTab(TAB_SEARCHRESULT);
        // Tells initTab not to switch away from the search-result tab.
        pageCache.put(CACHE_ISSEARCHMODE, "1");
    }

    /** Leaves search mode: the search-result page is hidden and the classification tab shown again. */
    public static void exitSearchMode(Tab tab, IFormView view) {
        IPageCache pageCache = view.getPageCache();
        // The flag and the found ids are dropped together, so the next search starts with no old
        // result.
        pageCache.remove(CACHE_ISSEARCHMODE);
        pageCache.remove(CACHE_SEARCHRESULTIDS);
        view.setVisible(Boolean.FALSE, TAB_SEARCHRESULT);
        String selected = pageCache.get(CACHE_SELECTEDTAB);
        if (selected != null && !selected.isEmpty()) {
            tab.selectTab(selected);
            tab.activeTab(selected);
            // Reloads the classification's groups, because the entry still holds the search
            // result.
            tabSelected(selected, view, view.getModel());
        }
    }

    /** The group of the row's link opens for editing (bos_usrgrp) in a new tab. */
    public static void hyperLinkClick(int rowIndex, IFormView view, TreeEntryGrid treeEntryGrid, CloseCallBack closeCallBack) {
        DynamicObject[] rows = treeEntryGrid.getEntryData().getDataEntitys();
        // An index outside the entry's rows opens nothing.
        if (rowIndex < 0 || rowIndex >= rows.length) {
            return;
        }
        BaseShowParameter bsp = new BaseShowParameter();
        bsp.setFormId("bos_usrgrp");
        bsp.setPkId(rows[rowIndex].getPkValue());
        bsp.setStatus(OperationStatus.EDIT);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setCloseCallBack(closeCallBack);
        view.showForm(bsp);
    }

    // ---- changes ----

    /**
     * Deletes a user group with what hangs on it: its members, its common and business roles,
     * its user-sync rule and its names; its child groups move up to its parent. Runs in the
     * caller's transaction; the permission caches are cleared.
     */
    public static void deleteUsrGrpRelatedData(Long usrGrpId) {
        if (usrGrpId == null) {
            return;
        }
        // rs.getLong reads a NULL parent as 0, so null here only means the group row does not
        // exist.
        Long parent = DB.query(DBRoute.basedata, "SELECT fparentid FROM t_sec_usergroup WHERE fid = ?",
                new Object[]{usrGrpId}, rs -> rs.next() ? rs.getLong(1) : null);
        if (parent == null) {
            throw new IllegalStateException("user group " + usrGrpId + " does not exist");
        }
        // Children move to the deleted group's parent before the group is removed; for a top-level
        // group they take its parent value, such as 0.
        DB.execute(DBRoute.basedata, "UPDATE t_sec_usergroup SET fparentid = ? WHERE fparentid = ?", new Object[]{parent, usrGrpId});
        DB.execute(DBRoute.basedata, "DELETE FROM t_sec_usergroupstaff WHERE fusergroupid = ?", new Object[]{usrGrpId});
        DB.execute(DBRoute.permission, "DELETE FROM t_perm_usrgrprole WHERE fusrgrpid = ?", new Object[]{usrGrpId});
        DB.execute(DBRoute.permission, "DELETE FROM t_perm_usrgrpbizrole WHERE fusrgrpid = ?", new Object[]{usrGrpId});
        DB.execute(DBRoute.permission, "DELETE FROM t_perm_usrgrpsyncrule WHERE fusrgrpid = ?", new Object[]{usrGrpId});
        DB.execute(DBRoute.basedata, "DELETE FROM t_sec_usergroup_l WHERE fid = ?", new Object[]{usrGrpId});
        DB.execute(DBRoute.basedata, "DELETE FROM t_sec_usergroup WHERE fid = ?", new Object[]{usrGrpId});
        // Clears the caches after the deletes, which span both the basedata and the permission
        // route.
        CacheMrg.clearAllCache();
    }

    /**
     * 用户组分配用户（记录权限日志）: each request cancels (removes) or adds the users of its groups;
     * added members record how they came in (the request's from type). The permission log gets,
     * per group, the members before and after, when the request asks for it. The permission
     * caches are cleared.
     */
    public static void userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqList, PermLogReq permLogReq) {
        if (reqList == null || reqList.isEmpty()) {
            return;
        }
        // Every group named by any request, so that one snapshot before and one after cover them
        // all.
        Set<Long> groups = new LinkedHashSet<>();
        for (UserGroupAssignUserReq req : reqList) {
            if (req != null && req.getGrpUsrMap() != null) {
                groups.addAll(req.getGrpUsrMap().keySet());
            }
        }
        // Membership is read before any change, so the log shows the net effect of the whole list
        // even when several requests touch the same group.
        Map<Long, Set<Long>> before = new TreeMap<>();
        for (Long group : groups) {
            before.put(group, getUsersIdByUsrGrpId(group, null));
        }
        // One timestamp is shared by every member row inserted in this call.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        for (UserGroupAssignUserReq req : reqList) {
            if (req == null || req.getGrpUsrMap() == null) {
                continue;
            }
            // A request without a from type records its added members as hand-added.
            GrpUsrFromTypeEnum fromType = req.getFromType() == null ? GrpUsrFromTypeEnum.HAND_ADD : req.getFromType();
            for (Map.Entry<Long, Set<Long>> e : req.getGrpUsrMap().entrySet()) {
                Long group = e.getKey();
                Set<Long> users = e.getValue();
                if (group == null || users == null || users.isEmpty()) {
                    continue;
                }
                // Cancel deletes each named pair and needs no membership read; deleting a user who
                // is not a member removes nothing.
                if (req.getAssignMode() == AssignModEnum.ASSIGNMODE_CANCEL) {
                    List<Object[]> params = new ArrayList<>(users.size());
                    for (Long user : users) {
                        params.add(new Object[]{group, user});
                    }
                    DB.executeBatch(DBRoute.basedata,
                            "DELETE FROM t_sec_usergroupstaff WHERE fusergroupid = ? AND fuserid = ?", params);
                } else {
                    // Membership is read again for each group and request, so users an earlier
                    // request of the list already added are not inserted twice.
                    Set<Long> current = getUsersIdByUsrGrpId(group, null);
                    List<Long> toAdd = new ArrayList<>();
                    for (Long user : users) {
                        if (user != null && !current.contains(user)) {
                            toAdd.add(user);
                        }
                    }
                    if (toAdd.isEmpty()) {
                        continue;
                    }
                    // One generated id per new member row, matched by index to toAdd.
                    long[] ids = DB.genLongIds("t_sec_usergroupstaff", toAdd.size());
                    List<Object[]> params = new ArrayList<>(toAdd.size());
                    for (int i = 0; i < toAdd.size(); i++) {
                        params.add(new Object[]{ids[i], group, toAdd.get(i), fromType.getCode(), now});
                    }
                    DB.executeBatch(DBRoute.basedata, "INSERT INTO t_sec_usergroupstaff"
                            + " (fid, fusergroupid, fuserid, fsource, fcreatetime) VALUES (?, ?, ?, ?, ?)", params);
                }
            }
            logger.info("userGroupsAssignUser " + req.getAssignMode() + " " + req.getGrpUsrMap() + ": " + req.getReason());
        }
        CacheMrg.clearAllCache();
        // Log entries are written only when the request asks for them, and only for groups whose
        // member set changed.
        if (permLogReq != null && Boolean.TRUE.equals(permLogReq.getSignPermLog())) {
            for (Long group : groups) {
                Set<Long> after = getUsersIdByUsrGrpId(group, null);
                // Set equality ignores order, so a group whose members ended up unchanged gets no
                // entry.
                if (after.equals(before.get(group))) {
                    continue;
                }
                writePermLog(permLogReq, group, before.get(group), after);
            }
        }
    }

    private static void writePermLog(PermLogReq req, Long group, Set<Long> before, Set<Long> after) {
        // Any runtime failure is caught and only logged, so a failed log entry neither stops the
        // other groups nor undoes the membership changes already made.
        try {
            Map<String, String> info = DB.query(DBRoute.basedata, "SELECT g.fnumber, l.fname FROM t_sec_usergroup g"
                    + " LEFT JOIN t_sec_usergroup_l l ON l.fid = g.fid AND l.flocaleid = ? WHERE g.fid = ?",
                    new Object[]{lang(), group}, rs -> {
                        Map<String, String> map = new HashMap<>(4);
                        // An unknown group leaves the map empty, so the number and name then come
                        // from the log request.
                        if (rs.next()) {
                            map.put("number", rs.getString("fnumber").trim());
                            map.put("name", rs.getString("fname") == null ? "" : rs.getString("fname").trim());
                        }
                        return map;
                    });
            String appId = req.getAppId();
            String cloudId = req.getCloudId();
            // A missing cloud id is taken from the app's metadata when an app id is given; an
            // unknown app gives an empty cloud id.
            if ((cloudId == null || cloudId.isEmpty()) && appId != null && !appId.isEmpty()) {
                kd.bos.entity.AppInfo app = AppHelper.getMetaAppInfo(appId);
                cloudId = app == null ? "" : app.getCloudId();
            }
            Map<String, Object> map = new HashMap<>();
            map.put("number", PermLogUtil.getPermLogFnumber());
            // nvl stores "" in place of null in every text field of the entry.
            map.put("busi_from", nvl(req.getBusiFrom()));
            map.put("busi_type", nvl(req.getBusiType()));
            map.put("cloud_id", nvl(cloudId));
            map.put("app_id", nvl(appId));
            map.put("form_identity", nvl(req.getFormIdentity()));
            map.put("op", nvl(req.getOp()));
            map.put("opbtn", nvl(req.getOpbtn()));
            map.put("interface_method", nvl(req.getInterfaceMethod()));
            map.put("op_item_id", String.valueOf(group));
            map.put("op_item_number", info.getOrDefault("number", nvl(req.getOpItemNumber())));
            map.put("op_item_name", info.getOrDefault("name", nvl(req.getOpItemName())));
            map.put("pre_data", JSON.toJSONString(image(group, before)));
            map.put("after_data", JSON.toJSONString(image(group, after)));
            List<Map<String, Object>> list = new ArrayList<>(1);
            list.add(map);
            BDLogHelper.addBDLog(new BDLogInfo(EnumBDLogType.PERM.getType(), list, true));
        } catch (RuntimeException e) {
            logger.warn("UserGroupService.writePermLog error, group " + group, e);
        }
    }

    /**
     * Snapshot written as JSON, such as {"usrGrpId":5,"userIds":[1,2]}; null members give an empty
     * list.
     */
    private static Map<String, Object> image(Long group, Set<Long> users) {
        Map<String, Object> image = new LinkedHashMap<>();
        image.put("usrGrpId", group);
        image.put("userIds", users == null ? new ArrayList<Long>() : new ArrayList<>(users));
        return image;
    }

    /**
     * 按用户组分类同步组下用户: for each group of the classifications that has an enabled user-sync
     * rule (t_perm_usrgrpsyncrule: a filter on bos_user), the enabled users the rule finds become
     * members (coming in by the param's from type), and members that an earlier sync brought in
     * but the rule no longer finds leave; hand-added members stay.
     *
     * @return code 0, or code 1 with the reason when the sync failed
     */
    public static PermResult syncUserByUgstd(UgstdSyncUserParam param) {
        // Without classifications the call returns code 1 with its localized message and changes
        // nothing.
        if (param == null || param.getUsrGrpStdIds() == null || param.getUsrGrpStdIds().isEmpty()) {
            return new PermResult(1, ResManager.loadKDString("未指定用户组分类。", "UserGroupService_2", SYSTEM_TYPE));
        }
        // A param without a from type marks synced members as a hand-triggered sync; the removal
        // query below finds only members carrying this same from type.
        GrpUsrFromTypeEnum fromType = param.getFromType() == null ? GrpUsrFromTypeEnum.UG_HAND_SYNC : param.getFromType();
        try {
            Map<Long, Set<Long>> cancel = new LinkedHashMap<>();
            Map<Long, Set<Long>> increment = new LinkedHashMap<>();
            for (Long std : param.getUsrGrpStdIds()) {
                Set<Long> stdGroups = new LinkedHashSet<>();
                for (Map<String, Object> g : loadGroups(std)) {
                    stdGroups.add((Long) g.get("id"));
                }
                // Every enabled rule is read for each classification, and only rules of groups in
                // that classification are kept.
                String sql = "SELECT r.fusrgrpid, r.ffilter FROM t_perm_usrgrpsyncrule r"
                        + " WHERE r.fenable = '1' ORDER BY r.fusrgrpid";
                Map<Long, String> rules = DB.query(DBRoute.permission, sql, new Object[]{}, rs -> {
                    Map<Long, String> map = new LinkedHashMap<>();
                    while (rs.next()) {
                        long grpId = rs.getLong("fusrgrpid");
                        if (stdGroups.contains(grpId)) {
                            map.put(grpId, rs.getString("ffilter"));
                        }
                    }
                    return map;
                });
                for (Map.Entry<Long, String> rule : rules.entrySet()) {
                    Long group = rule.getKey();
                    QFilter filter = QFilter.fromSerializedString(rule.getValue());
                    Set<Long> matched = new LinkedHashSet<>();
                    // A rule whose filter does not deserialize matches no users, so every member
                    // this from type brought in is removed.
                    if (filter != null) {
                        DynamicObjectCollection users = QueryServiceHelper.query("bos_user", "id",
                                new QFilter[]{filter, new QFilter("enable", "=", Boolean.TRUE)});
                        for (DynamicObject user : users) {
                            matched.add(user.getLong("id"));
                        }
                    }
                    Set<Long> members = getUsersIdByUsrGrpId(group, null);
                    Set<Long> synced = DB.query(DBRoute.basedata, "SELECT fuserid FROM t_sec_usergroupstaff"
                            + " WHERE fusergroupid = ? AND fsource = ?", new Object[]{group, fromType.getCode()}, rs -> {
                                Set<Long> set = new LinkedHashSet<>();
                                while (rs.next()) {
                                    set.add(rs.getLong(1));
                                }
                                return set;
                            });
                    // Worked example: matched {1, 2, 3}, members {2, 4, 5}, synced {4} give remove
                    // {4} and add {1, 3}; member 5 came in another way and stays.
                    Set<Long> remove = new LinkedHashSet<>(synced);
                    remove.removeAll(matched);
                    Set<Long> add = new LinkedHashSet<>(matched);
                    add.removeAll(members);
                    if (!remove.isEmpty()) {
                        cancel.put(group, remove);
                    }
                    if (!add.isEmpty()) {
                        increment.put(group, add);
                    }
                }
            }
            // Nothing is written when no group changes; otherwise the cancel request comes first
            // in the list, then the additions.
            if (!cancel.isEmpty() || !increment.isEmpty()) {
                String reason = "UserGroupService.syncUserByUgstd, " + fromType.getDesc();
                List<UserGroupAssignUserReq> reqList = new ArrayList<>(2);
                reqList.add(new UserGroupAssignUserReq(cancel, AssignModEnum.ASSIGNMODE_CANCEL, fromType, reason));
                reqList.add(new UserGroupAssignUserReq(increment, AssignModEnum.ASSIGNMODE_INCREMENT, fromType, reason));
                userGroupsAssignUserWithPermLog(reqList, param.getPermLogReq());
            }
            return new PermResult(0, null);
        } catch (RuntimeException e) {
            logger.warn("UserGroupService.syncUserByUgstd error", e);
            return new PermResult(1, e.getMessage());
        }
    }

    private static String nvl(String s) {
        return s == null ? "" : s;
    }

    /**
     * The language of the current request, or zh_CN when there is no request context or it has no
     * language.
     */
    private static String lang() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getLang() == null ? "zh_CN" : rc.getLang().name();
    }
}
