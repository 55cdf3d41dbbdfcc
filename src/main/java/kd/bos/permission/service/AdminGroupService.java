package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import java.util.Collection;
import java.util.Collections;

/**
 * Admin groups (perm_admingroup) of the enabled admin scheme, and what a user may do with them.
 *
 * A user's own groups are the groups the user is a member of (perm_useradmingroup). The user
 * operates on the own groups and every group below them; the groups above them are shown
 * read-only ("superior" groups). Super users and the super admin (admin tag "10") operate on every
 * group.
 *
 * Tree node ids are "<groupId>_<level>"; level 1 groups hang under the fixed root node
 * {@link #ROOT_ID}.
 */
public class AdminGroupService {

    /** 管理员分组树根节点 */
    public static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    private AdminGroupService() {
    }

    /** One admin group as the tree needs it. */
    private static final class Group {
        long id;
        long parentId;
        int level;
        String number;
        String name;
        long adminType;
    }

    /** The groups of a scheme and a user's place among them. */
    private static final class Scope {
        final Map<Long, Group> groups = new LinkedHashMap<>(16);
        final Set<Long> own = new LinkedHashSet<>(4);
        final Set<Long> canOper = new LinkedHashSet<>(16);
        final Set<Long> superior = new LinkedHashSet<>(4);
    }

    /**
     * 加载管理员分组树
     *
     * Builds the tree of the admin groups the current user can see in the enabled scheme, shows it
     * in the tree view (root focused) and keeps in the page cache what the tree list reads later:
     * superiorGroupIds (groups shown read-only), adminGroupCanSee (groups whose members the list
     * may show), treeNodeInfos ([text, nodeId, parentNodeId] of every node but the root, for the
     * search), adminScheme (the enabled scheme's id) and adminType (the admin type of the user's
     * top own group, which new groups get).
     *
     * @return the root node, with the groups as its descendants
     * @throws KDBizException when no scheme is enabled
     */
    public static TreeNode initAdminGroupTree(TreeView tv, IPageCache pageCache) {
        long userId = RequestContext.get().getCurrUserId();
        Long schemeId = AdminSchemeHelper.getCurEnableSchemeId();
        if (schemeId == null) {
            throw new KDBizException(ResManager.loadKDString("当前没有启用的“权限控制策略”。",
                    "AdminGroupService_0", SYSTEM_TYPE));
        }
        Scope scope = loadScope(userId, schemeId);

        Set<Long> visible = new LinkedHashSet<>(scope.canOper);
        visible.addAll(scope.superior);

        TreeNode root = new TreeNode("", ROOT_ID, ResManager.loadKDString("管理员分组", "AdminGroupService_1",
                SYSTEM_TYPE));
        Map<Long, TreeNode> nodes = new HashMap<>(visible.size());
        List<String[]> treeNodeInfos = new ArrayList<>(visible.size());
        // Groups come ordered by level, so a parent's node exists before its children's.
        for (Group group : scope.groups.values()) {
            if (!visible.contains(group.id)) {
                continue;
            }
            TreeNode parent = group.level > 1 ? nodes.get(group.parentId) : null;
            String parentNodeId = parent == null ? ROOT_ID : parent.getId();
            TreeNode node = new TreeNode(parentNodeId, group.id + "_" + group.level, group.name);
            (parent == null ? root : parent).addChild(node);
            nodes.put(group.id, node);
            treeNodeInfos.add(new String[]{group.name, node.getId(), parentNodeId});
        }

        String adminType = "";
        int topLevel = Integer.MAX_VALUE;
        for (Long id : scope.own.isEmpty() ? scope.groups.keySet() : scope.own) {
            Group group = scope.groups.get(id);
            if (group != null && group.level < topLevel) {
                topLevel = group.level;
                adminType = String.valueOf(group.adminType);
            }
        }

        pageCache.put("superiorGroupIds", SerializationUtils.toJsonString(new ArrayList<>(scope.superior)));
        pageCache.put("adminGroupCanSee", SerializationUtils.toJsonString(new ArrayList<>(visible)));
        pageCache.put("treeNodeInfos", SerializationUtils.toJsonString(treeNodeInfos));
        pageCache.put("adminScheme", String.valueOf(schemeId));
        pageCache.put("adminType", adminType);

        if (tv != null) {
            tv.deleteAllNodes();
            tv.addNode(root);
            tv.focusNode(root);
        }
        return root;
    }

    /**
     * 用户可操作（新增下级、修改、删除、分配权限）的管理员分组
     *
     * @param userId      用户
     * @param includeOwn  whether the user's own groups count, besides the groups below them
     * @param enable      "1": groups of the enabled scheme only; otherwise of every scheme
     * @return group ids as text
     */
    public static Set<String> getCanOperAdmGroupIdSet(long userId, boolean includeOwn, String enable) {
        List<Long> schemeIds = new ArrayList<>(2);
        if ("1".equals(enable)) {
            Long schemeId = AdminSchemeHelper.getCurEnableSchemeId();
            if (schemeId != null) {
                schemeIds.add(schemeId);
            }
        } else {
            schemeIds.addAll(DB.query(DBRoute.permission, "SELECT fid FROM t_perm_adminscheme ORDER BY fid", rs -> {
                List<Long> ids = new ArrayList<>(4);
                while (rs.next()) {
                    ids.add(rs.getLong(1));
                }
                return ids;
            }));
        }
        Set<String> result = new LinkedHashSet<>(16);
        for (Long schemeId : schemeIds) {
            Scope scope = loadScope(userId, schemeId);
            for (Long id : scope.canOper) {
                if (includeOwn || !scope.own.contains(id)) {
                    result.add(String.valueOf(id));
                }
            }
        }
        return result;
    }

    private static boolean isSeeAll(long userId) {
        return PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId, "10");
    }

    /**
     * Reads the groups of the scheme (ordered by level and number) and works out the user's own,
     * operable and superior groups.
     */
    private static Scope loadScope(long userId, Long schemeId) {
        Scope scope = new Scope();
        String lang = RequestContext.get().getLang().name();
        String sql = "SELECT g.fid, g.fparentid, g.flevel, g.fnumber, g.fname, l.fname lname, g.fadmintype"
                + " FROM t_perm_admingroup g"
                + " LEFT JOIN t_perm_admingroup_l l ON l.fid = g.fid AND l.flocaleid = ?"
                + " WHERE g.fadminscheme = ? ORDER BY g.flevel, g.fnumber, g.fid";
        DB.query(DBRoute.permission, sql, new Object[]{lang, schemeId}, rs -> {
            while (rs.next()) {
                Group group = new Group();
                group.id = rs.getLong("fid");
                group.parentId = rs.getLong("fparentid");
                group.level = rs.getInt("flevel");
                group.number = rs.getString("fnumber");
                String name = rs.getString("lname");
                group.name = StringUtils.isBlank(name) ? rs.getString("fname") : name;
                group.adminType = rs.getLong("fadmintype");
                scope.groups.put(group.id, group);
            }
            return null;
        });
        if (isSeeAll(userId)) {
            scope.canOper.addAll(scope.groups.keySet());
            return scope;
        }
        String memberSql = "SELECT ug.fadmingroupid FROM t_perm_useradmingroup ug"
                + " INNER JOIN t_perm_admingroup g ON g.fid = ug.fadmingroupid"
                + " WHERE ug.fuserid = ? AND g.fadminscheme = ?";
        DB.query(DBRoute.permission, memberSql, new Object[]{userId, schemeId}, rs -> {
            while (rs.next()) {
                scope.own.add(rs.getLong(1));
            }
            return null;
        });
        // children of each group
        Map<Long, List<Long>> children = new HashMap<>(scope.groups.size());
        for (Group group : scope.groups.values()) {
            children.computeIfAbsent(group.parentId, k -> new ArrayList<>(4)).add(group.id);
        }
        List<Long> todo = new ArrayList<>(scope.own);
        while (!todo.isEmpty()) {
            Long id = todo.remove(todo.size() - 1);
            if (scope.canOper.add(id)) {
                todo.addAll(children.getOrDefault(id, new ArrayList<>(0)));
            }
        }
        Set<Long> seen = new HashSet<>(scope.own);
        for (Long id : scope.own) {
            Group group = scope.groups.get(id);
            while (group != null && group.level > 1) {
                Group parent = scope.groups.get(group.parentId);
                if (parent == null || !seen.add(parent.id)) {
                    break;
                }
                if (!scope.canOper.contains(parent.id)) {
                    scope.superior.add(parent.id);
                }
                group = parent;
            }
        }
        return scope;
    }

    /**
     * 当前管理员能否修改通用角色
     *
     * @param userId  管理员
     * @param roleKey role id or number
     * @return see {@link #canModifyRole(long, Collection)}
     */
    public static boolean canModifyRole(long userId, String roleKey) {
        return Boolean.TRUE.equals(canModifyRole(userId, Collections.singletonList(roleKey)).get(roleKey));
    }

    /**
     * 当前管理员能否修改通用角色
     *
     * A super user or the super admin may modify every role; so may everybody while no admin scheme
     * is enabled, and for roles that do not exist yet. Otherwise a role may be modified when the
     * admin group that created it is one the user operates on (an own group or one below it), or
     * when the role is assigned, as modifiable, to such a group.
     *
     * @param userId   管理员
     * @param roleKeys role ids or numbers
     * @return role key (as given) → whether the user may modify it
     */
    public static Map<String, Boolean> canModifyRole(long userId, Collection<String> roleKeys) {
        Map<String, Boolean> result = new LinkedHashMap<>(16);
        if (roleKeys == null || roleKeys.isEmpty()) {
            return result;
        }
        boolean all = isSeeAll(userId) || AdminSchemeHelper.getCurEnableSchemeId() == null;
        Set<String> canOper = all ? new HashSet<String>() : getCanOperAdmGroupIdSet(userId, true, "1");
        for (String roleKey : roleKeys) {
            if (roleKey == null) {
                continue;
            }
            if (all) {
                result.put(roleKey, Boolean.TRUE);
                continue;
            }
            Object[] role = DB.query(DBRoute.permission,
                "SELECT fid, fcreateadmingrpid FROM t_perm_role WHERE fid = ? OR fnumber = ?",
                new Object[]{roleKey, roleKey}, rs -> rs.next() ? new Object[]{rs.getString(1), rs.getLong(2)} : null);
            if (role == null) {
                result.put(roleKey, Boolean.TRUE);
                continue;
            }
            boolean can = canOper.contains(String.valueOf(role[1]));
            if (!can) {
                Set<String> assigned = DB.query(DBRoute.permission,
                    "SELECT fadmingroupid FROM t_perm_admingrouprole WHERE froleid = ? AND fmodifiable = '1'",
                    new Object[]{role[0]}, rs -> {
                        Set<String> ids = new HashSet<>(4);
                        while (rs.next()) {
                            ids.add(String.valueOf(rs.getLong(1)));
                        }
                        return ids;
                    });
                for (String groupId : assigned) {
                    can |= canOper.contains(groupId);
                }
            }
            result.put(roleKey, can);
        }
        return result;
    }

    /**
     * 用户所在的管理员分组
     *
     * @param userId 用户
     * @return the groups of the enabled admin scheme the user is a member of (empty when none or no
     *         scheme is enabled)
     */
    public static List<Long> getAdminGrpIdsByUser(long userId) {
        List<Long> ids = new ArrayList<>(4);
        Long schemeId = AdminSchemeHelper.getCurEnableSchemeId();
        if (schemeId == null) {
            return ids;
        }
        String sql = "SELECT ug.fadmingroupid FROM t_perm_useradmingroup ug"
                + " INNER JOIN t_perm_admingroup g ON g.fid = ug.fadmingroupid"
                + " WHERE ug.fuserid = ? AND g.fadminscheme = ? ORDER BY g.flevel, g.fnumber";
        DB.query(DBRoute.permission, sql, new Object[]{userId, schemeId}, rs -> {
            while (rs.next()) {
                if (!ids.contains(rs.getLong(1))) {
                    ids.add(rs.getLong(1));
                }
            }
            return null;
        });
        return ids;
    }
}
