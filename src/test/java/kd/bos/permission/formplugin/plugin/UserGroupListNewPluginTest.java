/*
 * Exercises the user-group page by script: asAdmin loads the example data, logs in as 10 and opens
 * bos_usrgrplist before each test's lines, and the assertions read the printed group tree
 * (treeentryentity, with the clicked row starred), the member entry (entryentity), the tabs, tips
 * and confirms, and rows queried with sql lines. The page keeps a current tab and a current group;
 * a search replaces the tab with a flat result list, and buttons that act on a group or tab refuse
 * when none is selected. The isolation test changes a system parameter, clears the cache, and
 * writes the parameter back and clears again before its script ends.
 */
package kd.bos.permission.formplugin.plugin;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * User-group management (form bos_usrgrplist, plug-in UserGroupListNewPlugin): groups by
 * classification tab, their members, search, new / delete / edit, the role and sync-rule pages,
 * syncing members by rule and managing members, on the data of examples/usergroup-data.sql.
 */
public class UserGroupListNewPluginTest extends ScriptTestBase {

    /** Seeds the example data, logs the super admin in, opens the page and runs the lines. */
    private static String asAdmin(String... lines) throws Exception {
        // Script layout: seed file at index 0, login at 1, the page open at 2, and the caller's
        // lines from index 3.
        String[] all = new String[lines.length + 3];
        all[0] = "sqlfile examples/usergroup-data.sql";
        all[1] = "login 10";
        all[2] = "open bos_usrgrplist";
        System.arraycopy(lines, 0, all, 3, lines.length);
        return run(all);
    }

    @Test
    public void openIsRefusedToNonAdminsAndShowsTheFirstTabWithItsFirstGroupClicked() throws Exception {
        // Non-admin 1002 is refused; admin 10 lands on the default classification tab, the first
        // of two, with its first root group 3001 clicked, so the member entry already shows that
        // group's one user.
        String out = run("sqlfile examples/usergroup-data.sql", "login 1002", "open bos_usrgrplist", "print",
            "login 10", "open bos_usrgrplist", "print");
        assertShows(after(out, "login 1002"), "form not opened: bos_usrgrplist",
            "message: 当前用户不是管理员，不能使用此功能。");
        assertShows(after(out, "login 10"), "entry treeentryentity (5 rows)", "*0: pid=0 | usrgrp=3001 财务部",
            "1: pid=3001 | usrgrp=3002 会计组", "entry entryentity (1 rows)", "0: user=1001 张三",
            "active tab 1404221671421785088; page 1404221671421785088 \"未分类\"; page 2001 \"区域\"");
    }

    @Test
    public void anotherClassificationTabShowsItsGroupsAndTheMembersOfTheFirst() throws Exception {
        // Tab 2001 holds only group 3101, which is clicked and shows two members; no group of the
        // default tab remains.
        String out = asAdmin("tab 2001", "print");
        String tab = after(out, "tab 2001");
        assertShows(tab, "entry treeentryentity (1 rows)", "*0: pid=0 | usrgrp=3101 华南区", "entry entryentity (2 rows)",
            "user=1001 张三", "user=1007 周九");
        assertNotShows(tab, "财务部");
    }

    @Test
    public void clickingAGroupShowsItsMembers() throws Exception {
        // Tree row 3 is group 3004; clicking it reloads the member entry with its three users.
        String out = asAdmin("rowclick treeentryentity 3", "print");
        assertShows(after(out, "rowclick treeentryentity 3"), "*3: pid=0 | usrgrp=3004 研发部",
            "entry entryentity (3 rows)", "0: user=1001 张三", "1: user=1003 王五", "2: user=1007 周九");
    }

    @Test
    public void withAdminIsolationOnAnAdminSeesOnlyTheMembersInHisCharge() throws Exception {
        // The on payload sets enablejustshowadmincharged and the off payload drops it; after each
        // write, btn_clearcache on the bos_usergroup_user list makes the page see the new value,
        // so admin 1008 is checked with isolation on and later scripts run with it off.
        String on = "{\"enablepermlog\":true,\"resetinitpwd\":true,\"enablejustshowadmincharged\":true}";
        String off = "{\"enablepermlog\":true,\"resetinitpwd\":true,\"initpassword\":\"Init#2026\"}";
        String out = asAdmin("close", "sql UPDATE t_bas_sysparameter SET fdata = '" + on + "' WHERE fid = 1",
            "list bos_usergroup_user", "item btn_clearcache", "close", "login 1008", "open bos_usrgrplist",
            "rowclick treeentryentity 3", "print", "close",
            "sql UPDATE t_bas_sysparameter SET fdata = '" + off + "' WHERE fid = 1", "login 10",
            "list bos_usergroup_user", "item btn_clearcache");
        String members = after(out, "rowclick treeentryentity 3");
        assertShows(members, "entry entryentity (2 rows)", "user=1003 王五", "user=1007 周九");
        // The check that 1001 is absent stops at the next close echo, before the admin session
        // that follows.
        assertNotShows(members.substring(0, members.indexOf("> close")), "user=1001 张三");
    }

    @Test
    public void searchShowsMatchesFlatAndLimitsThemToAClassificationTabUntilCleared() throws Exception {
        // Searching 组 gives three matches, flat with pid 0, under a searchresult tab; switching to
        // tab 2001 keeps the search and finds none there; an empty search restores that tab's
        // normal tree and hides searchresult.
        String out = asAdmin("search 组", "print", "tab 2001", "print", "search \"\"", "print");
        assertShows(after(out, "search 组"), "entry treeentryentity (3 rows)", "0: pid=0 | usrgrp=3002 会计组",
            "1: pid=0 | usrgrp=3003 出纳组", "2: pid=0 | usrgrp=3005 空组", "active tab searchresult");
        assertShows(after(out, "tab 2001"), "entry treeentryentity (0 rows)");
        String cleared = after(out, "search \"\"");
        assertShows(cleared, "0: pid=0 | usrgrp=3101 华南区", "searchresult: hidden");
    }

    @Test
    public void newGroupTakesTheSelectedParentAndItsClassificationAndTheTreeShowsIt() throws Exception {
        // With tab 2001 active its first group 3101 is selected, so the new form takes 3101 as
        // parent and 2001 as classification, and the saved row carries both ids.
        String out = asAdmin("tab 2001", "item tblnew", "print", "set number R02", "set name 华北区", "do save",
            "close", "print", "sql SELECT fparentid, fusrgrpstdid FROM t_sec_usergroup WHERE fnumber = 'R02'");
        String opened = after(out, "item tblnew");
        assertShows(opened, "form opened: bos_usrgrp (MainNewTabPage, ADDNEW)", "parent = 3101 华南区",
            "usrgrpstd = 2001 区域", "华北区",
            "fparentid=3101 | fusrgrpstdid=2001");
    }

    @Test
    public void groupButtonsRefuseWhenNoGroupIsSelected() throws Exception {
        // A search that matches nothing leaves neither a tab nor a group selected, so each of the
        // five buttons gives a tip instead of a form or a confirm.
        String out = asAdmin("search 不存在", "item tblnew", "item tbldel", "item tblassignrolemulti",
            "item usrgrpassignuser", "item syncbygroup", "print");
        assertShows(out, "tip: 请先选中“用户组分类”页签或“用户组”节点。", "tip: 请先选中“用户组”节点。",
            "tip: 请先选中“用户组分类”页签。");
        assertNotShows(out, "form opened: bos_usrgrp (", "form opened: perm_usrgrpassignrole_mul",
            "form opened: perm_usrgrpassignuser", "confirm:");
    }

    @Test
    public void deleteRefusesAGroupWithEnabledUsersAndDeletesAnEmptyOneAfterTheConfirm() throws Exception {
        // The first delete hits the preselected group 3001, which still has users; row 4 is the
        // empty group 3005, deleted after Yes, leaving four tree rows and five groups in the
        // table.
        String out = asAdmin("item tbldel", "rowclick treeentryentity 4", "item tbldel", "confirm Yes", "print",
            "sql SELECT fid FROM t_sec_usergroup ORDER BY fid");
        assertShows(out, "tip: 用户组“财务部”删除不成功，因为该用户组下还存在用户。",
            "confirm: 您确认删除用户分组 “空组”？", "success: 删除成功。", "entry treeentryentity (4 rows)", "(5 rows)");
        assertNotShows(after(out, "confirm Yes"), "usrgrp=3005 空组", "fid=3005");
    }

    @Test
    public void commonRolesOpenForTheSelectedGroupUnderItsLock() throws Exception {
        // Admin 10 opens the role page of group 3004 and holds its lock; 1008 doing the same gets
        // the lock message naming user 10 and the page in VIEW mode.
        String out = asAdmin("rowclick treeentryentity 3", "item tblassignrolemulti", "login 1008",
            "open bos_usrgrplist", "rowclick treeentryentity 3", "item tblassignrolemulti", "print", "close", "close",
            "close");
        assertShows(after(out, "item tblassignrolemulti"),
            "form opened: perm_usrgrpassignrole_mul (MainNewTabPage, EDIT)");
        assertShows(after(out, "login 1008"), "message: 数据（3004）正在被用户10执行“assignrole”操作，请稍后再试。",
            "form opened: perm_usrgrpassignrole_mul (MainNewTabPage, VIEW)", "usrgrp = 3004 研发部");
    }

    @Test
    public void groupRoleListOpensInANewTab() throws Exception {
        String out = asAdmin("item tblassignrolemultilist", "print");
        assertShows(out, "form opened: list perm_usrgrprole_layout (MainNewTabPage");
    }

    @Test
    public void syncRulePageOpensForTheClassification() throws Exception {
        // Tab 2001 is selected first, since the sync-rule button works on a classification tab.
        String out = asAdmin("tab 2001", "item tblsyncuserrule", "print");
        assertShows(after(out, "item tblsyncuserrule"), "form opened: perm_usrgrpsyncrule_new (MainNewTabPage, EDIT)");
    }

    @Test
    public void syncByRuleIsRefusedForTheDefaultClassificationAndReplacesSyncedMembersAfterTheConfirm()
            throws Exception {
        // The default tab refuses sync by rule; tab 2001 syncs after Yes, and both the members
        // with their source (2 for synced, 1 for hand-added) and the log row holding member ids
        // before and after are checked.
        String out = asAdmin("item syncbygroup", "tab 2001", "item syncbygroup", "confirm Yes", "print",
            "sql SELECT fuserid, fsource FROM t_sec_usergroupstaff WHERE fusergroupid = 3101 ORDER BY fuserid",
            "sql SELECT fop_item_name, CAST(fpre_data AS VARCHAR(200)) AS pre, CAST(fafter_data AS VARCHAR(200)) AS"
                + " post FROM t_perm_log WHERE fbusi_type = 'usergroup_syncbygroup'");
        assertShows(out, "tip: 用户组分类中“默认分类”不支持同步组下用户。");
        String synced = after(out, "tab 2001");
        // 李四 and 钱七 (user type 2) come in, 张三 of an earlier sync goes, the hand-added 周九 stays
        assertShows(synced, "confirm: 将根据用户组分类中“区域”下各个用户组配置的用户同步规则同步组下用户。",
            "success: 同步成功。", "entry entryentity (3 rows)", "0: fuserid=1002 | fsource=2",
            "1: fuserid=1005 | fsource=2", "2: fuserid=1007 | fsource=1",
            "fop_item_name=华南区 | pre={\"usrGrpId\":3101,\"userIds\":[1001,1007]}"
                + " | post={\"usrGrpId\":3101,\"userIds\":[1002,1005,1007]}");
    }

    @Test
    public void managingMembersSavesThemAndReloadsTheMemberList() throws Exception {
        // Tree row 1 is group 3002, whose form opens with member 1002; adding 1001 and 1008 and
        // pressing OK saves three members, reloads the entry, and logs one usergroup_manageuser
        // row with the group's number and name.
        String out = asAdmin("rowclick treeentryentity 1", "item usrgrpassignuser", "print", "item user_add usertoolbar",
            "select pk:1001 pk:1008", "return", "click btnok", "print",
            "sql SELECT fuserid FROM t_sec_usergroupstaff WHERE fusergroupid = 3002 ORDER BY fuserid",
            "sql SELECT fform_identity, fop_item_number, fop_item_name FROM t_perm_log"
                + " WHERE fbusi_type = 'usergroup_manageuser'");
        assertShows(after(out, "item usrgrpassignuser"), "form opened: perm_usrgrpassignuser (Modal, ADDNEW)",
            "0: user=1002 李四");
        assertShows(after(out, "click btnok"), "success: 操作成功。", "entry entryentity (3 rows)", "user=1001 张三",
            "user=1002 李四", "user=1008 吴十", "0: fuserid=1001", "1: fuserid=1002", "2: fuserid=1008",
            "fform_identity=bos_usrgrplist | fop_item_number=G0101 | fop_item_name=会计组");
    }

    @Test
    public void refreshReloadsTheGroupsOfTheTab() throws Exception {
        // A group inserted straight into the tables while the page is open stays out of the tree
        // until tblrefresh, which then shows six rows.
        String out = asAdmin("sql INSERT INTO t_sec_usergroup (fid, fnumber, fparentid, fusrgrpstdid)"
                + " VALUES (3006, 'G04', 0, 1404221671421785088)",
            "sql INSERT INTO t_sec_usergroup_l (fpkid, fid, flocaleid, fname) VALUES ('g3006', 3006, 'zh_CN', '新组')",
            "print", "item tblrefresh", "print");
        // The slice from the first print echo to the refresh echo holds only the tree printed
        // before the refresh.
        String before = out.substring(out.indexOf("> print"), out.indexOf("> item tblrefresh"));
        assertNotShows(before, "新组");
        assertShows(after(out, "item tblrefresh"), "entry treeentryentity (6 rows)", "usrgrp=3006 新组");
    }

    @Test
    public void aGroupLinkOpensItsEditFormAndClosingItRefreshesTheTree() throws Exception {
        // Clicking the usrgrp cell of row 0 opens group 3001's edit form; after renaming, saving
        // and closing it, the tree shows the new name with no refresh command.
        String out = asAdmin("rowclick treeentryentity 0 usrgrp", "print", "set name 财务中心组", "do save", "close",
            "print");
        assertShows(after(out, "rowclick treeentryentity 0 usrgrp"),
            "form opened: bos_usrgrp (MainNewTabPage, EDIT, pk 3001)", "name = 财务部");
        assertShows(after(out, "close"), "0: pid=0 | usrgrp=3001 财务中心组");
    }
}
