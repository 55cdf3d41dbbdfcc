/*
 * Exercises the admin-group tree list: who may open it, which groups the tree shows, member
 * listing, search and member links. It also covers adding and removing members and the new, edit,
 * delete, assign-permission, cache and refresh actions. Each test calls as to load the example
 * data, log in and open the list, then checks slices of the echoed output cut by between and after
 * at "> command" echoes. Several tests log a second user in mid-script to see the state the first
 * user's actions left behind, such as edit locks.
 */
package kd.bos.permission.formplugin.plugin;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * Admin groups and their members (list perm_useradmingroup, plug-in AdminGroupTreeListPlugin) on
 * the data of examples/admingroup-data.sql: 系统管理员 (101) > 财务管理员 (102, 张三) > 总账管理员
 * (103, 李四); 系统管理员 > 人力管理员 (104); 审计员 (201). 张三 (2001) works on his own group and
 * below, 系统管理员 above him is shown read-only; 李四 (2002) may only add members.
 */
public class AdminGroupTreeListPluginTest extends ScriptTestBase {

    /**
     * Node id of the tree's root. The focus starts here, and new, edit, delete and member actions
     * on it are refused.
     */
    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /** Seeds the example data, logs the user in, opens the list and runs the lines. */
    private static String as(String user, String... lines) throws Exception {
        // Three prelude lines precede the caller's lines, so a two-line call builds a five-element
        // script.
        String[] all = new String[lines.length + 3];
        all[0] = "sqlfile examples/admingroup-data.sql";
        all[1] = "login " + user;
        all[2] = "list perm_useradmingroup";
        System.arraycopy(lines, 0, all, 3, lines.length);
        return run(all);
    }

    /** The output from the first run of the command up to the next echo of "> next" after it. */
    private static String between(String out, String command, String next) {
        // Only the first echo of the command counts; later runs of the same command are not found
        // as the start.
        int start = out.indexOf("> " + command);
        // Fails with the command's name when it never ran, rather than slicing from -1.
        org.junit.Assert.assertTrue("command not run: " + command, start >= 0);
        // The search for next begins past the start echo ("> " plus the command), so next equal to
        // command finds its following run; for "click btnedit" the search begins 15 characters
        // after start.
        int end = out.indexOf("> " + next, start + 2 + command.length());
        // With no later echo of next, the slice runs to the end of the output.
        return end < 0 ? out.substring(start) : out.substring(start, end);
    }

    @Test
    public void openIsRefusedToNonAdminsAndShowsAnAdminHisGroupsAndTheGroupsAboveThem() throws Exception {
        // Calls run directly so one script can open the list as two different users in turn.
        String out = run("sqlfile examples/admingroup-data.sql", "login 2004", "list perm_useradmingroup", "print",
            "login 2001", "list perm_useradmingroup", "print");
        assertShows(between(out, "login 2004", "login 2001"), "form not opened: list perm_useradmingroup",
            "message: 当前用户不是管理员，不能使用此功能。");
        // User 2001's tree holds his group 102, its child 103 and group 101 above it; the root is
        // focused first and lists no members.
        String tree = after(out, "login 2001");
        assertShows(tree, "form opened: list perm_useradmingroup", "treeview: focus " + ROOT, "(0 rows)",
            "系统管理员 [100000000101_1]", "财务管理员 [100000000102_2]", "总账管理员 [100000000103_3]");
        // Groups 104 and 201 lie outside this user's branch and must not be shown.
        assertNotShows(tree, "人力管理员", "审计员 [");
    }

    @Test
    public void clickingAGroupListsItsMembers() throws Exception {
        // Group 103 is deleted in the database after the tree was loaded, so its node is still
        // there to click.
        String out = as("2001", "node 100000000102_2", "print", "node 100000000101_1", "print",
            "sql DELETE FROM t_perm_admingroup WHERE fid = 100000000103", "node 100000000103_3", "print");
        // Group 102 has exactly one member, user 2001.
        String own = between(out, "node 100000000102_2", "node 100000000101_1");
        assertShows(own, "(1 rows)", "user.name=张三 | usergroup.name=财务管理员");
        assertShows(between(out, "node 100000000101_1", "sql DELETE"), "(1 rows)",
            "user.number=administrator | user.name=系统管理员 | usergroup.name=系统管理员");
        // a group deleted since the tree was built
        assertShows(after(out, "node 100000000103_3"), "tip: 数据已不存在，请刷新页面。");
    }

    @Test
    public void searchStepsThroughTheMatchingGroupsAndSaysWhenNothingMatches() throws Exception {
        // Four searches for the same text cycle through the three matching groups and wrap round;
        // a fifth search with no match follows.
        String out = as("2001", "search 管理员", "print", "search 管理员", "print", "search 管理员", "print",
            "search 管理员", "print", "search 不存在", "print");
        // matches in tree order: 系统管理员, 财务管理员, 总账管理员, then round again
        String[] steps = out.substring(0, out.indexOf("> search 不存在")).split("> search 管理员");
        // Splitting on the echo makes steps[0] the prelude and steps[1] to steps[4] the four
        // searches in order.
        assertShows(steps[1], "treeview: focus 100000000101_1", "user.name=系统管理员");
        assertShows(steps[2], "treeview: focus 100000000102_2", "user.name=张三");
        assertShows(steps[3], "treeview: focus 100000000103_3", "user.name=李四");
        // The fourth search wraps back to the first match.
        assertShows(steps[4], "treeview: focus 100000000101_1", "user.name=系统管理员");
        String none = after(out, "search 不存在");
        // A search with no match leaves the focus where the last match put it.
        assertShows(none, "tip: 找不到对应查询结果。", "treeview: focus 100000000101_1");
    }

    @Test
    public void aMembersLinkJumpsTheTreeToHisGroupOrSaysItIsThereOrGone() throws Exception {
        // the list shows 总账管理员's members while the tree is on 财务管理员; then the administrator
        // deletes 总账管理员 (with its member) and the member's link finds nothing
        String out = as("2001", "node 100000000102_2", "pagecache focusNodeId 100000000103_3", "do refresh",
            "print", "rowclick 0 user.number", "print", "rowclick 0 user.number", "print", "login 1",
            "list perm_useradmingroup", "node 100000000103_3", "click btndel", "confirm Yes",
            "rowclick 0 user.number", "print");
        // Splitting on the click echo gives the prelude and refresh in clicks[0], then the output
        // after each of the three clicks in clicks[1] to clicks[3].
        String[] clicks = out.split("> rowclick 0 user.number");
        // The page-cache entry makes the refresh list group 103's member while the tree stays on
        // group 102.
        assertShows(clicks[0], "treeview: focus 100000000102_2", "user.name=李四");
        // The first click moves the focus to the member's group 103 without opening a form or
        // showing a tip.
        assertShows(clicks[1], "treeview: focus 100000000103_3", "user.name=李四");
        assertNotShows(clicks[1], "form opened: perm_useradmingroup (Modal", "tip:");
        // The second click finds the tree already on that group.
        assertShows(clicks[2], "tip: 已经定位在当前分组，无需跳转。");
        // After user 1 deletes group 103 together with its member, the third click finds nothing.
        assertShows(clicks[3], "tip: 数据已不存在，请刷新页面。");
    }

    @Test
    public void addingUsersSavesTheirMembershipsAndLogsIt() throws Exception {
        // Opens the user picker on group 103, selects users 2003 and 2004 and returns them to the
        // list.
        String out = as("2001", "node 100000000103_3", "item bar_add", "print", "select pk:2003 pk:2004", "return",
            "print", "sql SELECT fuserid FROM t_perm_useradmingroup WHERE fadmingroupid = 100000000103 ORDER BY fuserid",
            "sql SELECT fop_key, fbizobj_id FROM t_perm_log");
        // the picker leaves out the group's member 李四 and the virtual admin accounts
        String picker = between(out, "item bar_add", "select");
        assertShows(picker, "form opened: list bos_user (Modal", "(4 rows)", "id=2001", "id=2003", "id=2004",
            "id=2005");
        // The trailing " |" in "id=1 |" and "id=10 |" keeps these checks from matching ids such as
        // 1001 or 100.
        assertNotShows(picker, "id=2002", "id=1 |", "id=10 |");
        String added = after(out, "return");
        // Membership rows are ordered by user id: the existing member 2002, then the two added
        // users.
        assertShows(added, "success: 添加成功。", "(3 rows)", "user.name=王五", "user.name=赵六",
            "0: fuserid=2002", "1: fuserid=2003", "2: fuserid=2004", "fop_key=bar_add | fbizobj_id=perm_useradmingroup");
    }

    @Test
    public void addingAndRemovingMembersIsRefusedOnTheRootAboveTheUserAndWithoutPermission() throws Exception {
        // Tries adding at the root, then at group 101 above the user, then deleting as user 2002,
        // who lacks the delete right.
        String out = as("2001", "item bar_add", "node 100000000101_1", "item bar_add", "select 0", "item bar_del",
            "print", "login 2002", "list perm_useradmingroup", "node 100000000103_3", "select 0", "item bar_del",
            "print", "sql SELECT COUNT(*) AS n FROM t_perm_useradmingroup");
        // The root refusal comes from the first add, made before any node is clicked.
        assertShows(out, "tip: 请选择非根节点。");
        String above = between(out, "node 100000000101_1", "login 2002");
        assertShows(above, "tip: 当前分组不在您的控制范围内，您无权进行新增删除等操作。");
        // Both refusals come before the picker or a confirm would appear.
        assertNotShows(above, "form opened: list bos_user", "confirm:");
        String noRight = after(out, "login 2002");
        // Four memberships remain, so the refused delete removed nothing.
        assertShows(noRight, "error: 无“管理员”的“删除”权限，请联系管理员。", "n=4");
        assertNotShows(noRight, "confirm:");
    }

    @Test
    public void removingMembersDeletesTheSelectedOnesOnlyAfterYes() throws Exception {
        // The first delete is cancelled and the count read; the second delete is confirmed.
        String out = as("2001", "node 100000000103_3", "select 0", "item bar_del", "print", "confirm Cancel",
            "sql SELECT COUNT(*) AS n FROM t_perm_useradmingroup WHERE fuserid = 2002", "select 0", "item bar_del",
            "confirm Yes", "print", "sql SELECT fuserid FROM t_perm_useradmingroup ORDER BY fid");
        assertShows(between(out, "item bar_del", "confirm Cancel"),
            "confirm: 删除选中记录后将无法恢复，确定要删除选中记录吗？");
        // Member 2002 of group 103 is still there after Cancel.
        assertShows(after(out, "confirm Cancel"), "n=1");
        String deleted = after(out, "confirm Yes");
        // "(0 rows)" is group 103's now empty member list and "(3 rows)" the memberships left in
        // the whole table, out of the four seeded.
        assertShows(deleted, "success: 删除成功。", "(0 rows)", "(3 rows)", "fuserid=2001");
        assertNotShows(deleted, "fuserid=2002");
    }

    @Test
    public void newGroupOpensUnderTheFocusedGroupOnlyInScopeAndWithinTheLevelLimit() throws Exception {
        // The first three attempts hit the root, group 101 above the user, and group 103; then a
        // level limit of 3 is stored as a system parameter and the list is reopened.
        String out = as("2001", "node " + ROOT, "click btnnew", "node 100000000101_1", "click btnnew",
            "node 100000000103_3", "click btnnew", "print", "close",
            "sql INSERT INTO t_bas_sysparaconsole (fid, fformid, fappid) VALUES (1, 'bos_base_parameter', '83bfebc8000037ac')",
            "sql INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fdata) VALUES (1, 1, 100000, '{\"adminlevellimit\":3}')",
            "close", "list perm_useradmingroup", "node 100000000103_3", "click btnnew", "node 100000000102_2",
            "click btnnew", "print");
        // The slice ends at the first "> close", which closes the form opened for group 103.
        String before = between(out, "node " + ROOT, "close");
        assertShows(before, "tip: 请选择非根节点。", "tip: 当前分组不在您的控制范围内，您无权进行新增删除等操作。",
            "form opened: perm_admingroup (Modal, ADDNEW)", "parent = 100000000103 总账管理员",
            "adminscheme = 100000000001 默认方案", "admintype = 1 系统管理员");
        assertNotShows(before, "parent = 100000000101");
        String limited = after(out, "list perm_useradmingroup");
        // Under the limit of 3, group 103 at level 3 cannot take a child, while group 102 at level
        // 2 still can.
        assertShows(limited, "tip: 只允许创建3级管理员。", "form opened: perm_admingroup (Modal, ADDNEW)",
            "parent = 100000000102 财务管理员");
        assertNotShows(limited, "parent = 100000000103");
    }

    @Test
    public void editOpensTheGroupUnderItsLockAndOnlyForViewingWhileAnotherUserHoldsIt() throws Exception {
        // User 2001 tries the root and group 101 above him, then opens group 103 and leaves it
        // open while user 1 tries the same group.
        String out = as("2001", "click btnedit", "node 100000000101_1", "click btnedit", "node 100000000103_3",
            "click btnedit", "print", "login 1", "list perm_useradmingroup", "node 100000000103_3", "click btnedit",
            "print");
        String own = between(out, "click btnedit", "login 1");
        assertShows(own, "tip: 请选择非根节点。", "tip: 当前分组不在您的控制范围内，您无权进行新增删除等操作。",
            "form opened: perm_admingroup (Modal, EDIT, pk 100000000103)", "name = 总账管理员", "number: disabled");
        assertNotShows(own, "pk 100000000101");
        // The first user's open form still holds the edit lock, so user 1 gets the lock message
        // and a VIEW-only form.
        assertShows(after(out, "login 1"), "tip: 数据（100000000103）正在被用户2001执行“modify”操作，请稍后再试。",
            "form opened: perm_admingroup (Modal, VIEW, pk 100000000103)");
    }

    @Test
    public void deletingAGroupWithoutSubGroupsRemovesItAndItsMembersAfterTheConfirm() throws Exception {
        // User 1 deletes group 103, which has no sub-groups.
        String out = as("1", "node 100000000103_3", "click btndel", "print", "confirm Yes", "print",
            "sql SELECT fnumber FROM t_perm_admingroup ORDER BY fid",
            "sql SELECT COUNT(*) AS n FROM t_perm_useradmingroup WHERE fadmingroupid = 100000000103");
        assertShows(between(out, "click btndel", "confirm Yes"), "confirm: 确定要删除管理员分组“总账管理员”吗？");
        String deleted = after(out, "confirm Yes");
        // Four of the five groups remain, and group 103's membership rows are gone with it.
        assertShows(deleted, "success: 删除成功。", "(4 rows)", "fnumber=fin", "fnumber=hr", "n=0");
        assertNotShows(deleted, "fnumber=gl", "总账管理员 [100000000103_3]");
    }

    @Test
    public void deleteRefusesTheRootAGroupWithSubGroupsAndAGroupOpenInATabAndCancelKeepsItUnlocked()
        throws Exception {
        // User 1 tries the root, then group 102, which has a child, then group 104 after opening
        // it in an assign-permission tab, then cancels deleting group 103; user 2001 then edits
        // group 103.
        String out = as("1", "click btndel", "node 100000000102_2", "click btndel", "confirm Yes",
            "node 100000000104_2", "item bar_assginperm", "tabto perm_useradmingroup", "click btndel",
            "node 100000000103_3", "click btndel", "confirm Cancel", "print", "login 2001",
            "list perm_useradmingroup", "node 100000000103_3", "click btnedit", "print",
            "sql SELECT COUNT(*) AS n FROM t_perm_admingroup");
        // User 2001's EDIT form shows the cancelled delete left no lock, and n=5 shows no group
        // was deleted.
        assertShows(out, "tip: 请选择非根节点。", "error: 管理员分组“财务管理员”存在下级分组，不能删除。",
            "tip: 管理员分组：“人力管理员”已在其他页签中打开。如需继续操作，请关闭页签后重试。",
            "form opened: perm_admingroup (Modal, EDIT, pk 100000000103)", "n=5");
        assertNotShows(out, "success: 删除成功。", "confirm: 确定要删除管理员分组“人力管理员”吗？");
    }

    @Test
    public void aDeleteRefusedForAGroupOpenForViewingInATabLeavesItUnlocked() throws Exception {
        // User 2001 opens group 101 for viewing in a tab; the refused delete on it must not leave
        // a lock that would stop user 1 from editing.
        String out = as("2001", "node 100000000101_1", "item bar_assginperm", "tabto perm_useradmingroup",
            "click btndel", "login 1", "list perm_useradmingroup", "node 100000000101_1", "click btnedit", "print");
        assertShows(out, "tip: 管理员分组：“系统管理员”已在其他页签中打开。如需继续操作，请关闭页签后重试。");
        assertShows(after(out, "login 1"), "form opened: perm_admingroup (Modal, EDIT, pk 100000000101)");
    }

    @Test
    public void assignPermissionTabOpensForEditingOwnGroupsAndForViewingTheGroupsAbove() throws Exception {
        // The assign-permission action is tried at the root, on the user's own group 103, on group
        // 101 above him, and by user 2002, who lacks the right.
        String out = as("2001", "item bar_assginperm", "print", "node 100000000103_3", "item bar_assginperm",
            "print", "close", "node 100000000101_1", "item bar_assginperm", "print", "login 2002",
            "list perm_useradmingroup", "node 100000000103_3", "item bar_assginperm", "print");
        assertShows(between(out, "item bar_assginperm", "node 100000000103_3"), "tip: 请选择非根节点。");
        assertShows(between(out, "node 100000000103_3", "node 100000000101_1"),
            "form opened: perm_admin_group_detail (MainNewTabPage, EDIT)");
        // Group 101 is above the user, so its tab opens for viewing only.
        assertShows(between(out, "node 100000000101_1", "login 2002"),
            "form opened: perm_admin_group_detail (MainNewTabPage, VIEW)");
        String noRight = after(out, "login 2002");
        assertShows(noRight, "error: 无“管理员分组”的“分配权限”权限，请联系管理员。");
        assertNotShows(noRight, "form opened: perm_admin_group_detail");
    }

    @Test
    public void clearingTheCacheSaysSo() throws Exception {
        String out = as("2001", "item bar_cleancache", "print");
        assertShows(after(out, "item bar_cleancache"), "success: 权限缓存已清理。");
    }

    @Test
    public void refreshReloadsTreeAndMembersAndKeepsTheFocusWhileTheGroupExists() throws Exception {
        // Adds group 105 under 102 and a second member to group 103 behind the list's back, then
        // refreshes; afterwards it deletes group 103 and refreshes again.
        String out = as("2001", "node 100000000103_3",
            "sql INSERT INTO t_perm_admingroup (fid, fnumber, fname, fparentid, flevel, flongnumber, fadminscheme,"
                + " fadmintype) VALUES (100000000105, 'ar', '应收管理员', 100000000102, 3, 'administrator!fin!ar',"
                + " 100000000001, 1)",
            "sql INSERT INTO t_perm_admingroup_l (fpkid, fid, flocaleid, fname) VALUES ('ag105', 100000000105,"
                + " 'zh_CN', '应收管理员')",
            "sql INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (100000000305, 2003,"
                + " 100000000103)",
            "item bar_refresh", "print", "sql DELETE FROM t_perm_useradmingroup WHERE fadmingroupid = 100000000103",
            "sql DELETE FROM t_perm_admingroup WHERE fid = 100000000103", "item bar_refresh", "print");
        // The slice runs from the first refresh to the first "> sql DELETE" after it.
        String kept = between(out, "item bar_refresh", "sql DELETE");
        assertShows(kept, "应收管理员 [100000000105_3]", "treeview: focus 100000000103_3", "(2 rows)",
            "user.name=李四", "user.name=王五");
        String gone = after(out, "item bar_refresh");
        // With the focused group gone, the focus falls back to the root, which lists no members.
        assertShows(gone, "treeview: focus " + ROOT, "(0 rows)");
        assertNotShows(gone, "总账管理员 [100000000103_3]");
    }
}
