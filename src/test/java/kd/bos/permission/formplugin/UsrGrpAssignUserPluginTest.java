/*
 * Tests the dialog that lists and edits the members of one user group, reached from the user-group
 * list page on the usergroup example data. Most tests go through members, which seeds the data,
 * logs in, opens bos_usrgrplist, clicks a tree row and opens the member item before running its
 * own lines. The admin-isolation tests build their script by hand instead. They write a parameter
 * JSON into t_bas_sysparameter row 1, clear the cache as user 10 and run as admin 1008. Then they
 * write the other JSON back and clear the cache again.
 */
package kd.bos.permission.formplugin;

import org.junit.Test;

/**
 * The members of one user group (dialog perm_usrgrpassignuser, plug-in UsrGrpAssignUserPlugin),
 * opened from the user-group management page on the data of examples/usergroup-data.sql.
 */
public class UsrGrpAssignUserPluginTest extends ScriptTestBase {

    /**
     * Carries enablejustshowadmincharged set to true, the switch the isolation tests depend on.
     */
    private static final String ISOLATION_ON =
        "{\"enablepermlog\":true,\"resetinitpwd\":true,\"enablejustshowadmincharged\":true}";
    /**
     * Has no enablejustshowadmincharged key, so writing it back leaves row 1 without the isolation
     * switch.
     */
    private static final String ISOLATION_OFF =
        "{\"enablepermlog\":true,\"resetinitpwd\":true,\"initpassword\":\"Init#2026\"}";

    /** Seeds the example data and, as USER, opens the members of the group in tree row ROW. */
    private static String members(long user, int row, String... lines) throws Exception {
        // Five fixed lines come first, so members(10, 3, "print") runs six lines.
        String[] all = new String[lines.length + 5];
        all[0] = "sqlfile examples/usergroup-data.sql";
        all[1] = "login " + user;
        all[2] = "open bos_usrgrplist";
        all[3] = "rowclick treeentryentity " + row;
        all[4] = "item usrgrpassignuser";
        System.arraycopy(lines, 0, all, 5, lines.length);
        return run(all);
    }

    @Test
    public void showsTheMembersWithDepartmentAndJobButNothingForTheRoot() throws Exception {
        // The second open passes a group id directly instead of clicking a tree row, and that
        // group lists no rows.
        String out = members(10, 3, "print", "close",
            "open perm_usrgrpassignuser usrgrpid=8609760E-EF83-4775-A9FF-CCDEC7C0B689", "print");
        assertShows(after(out, "item usrgrpassignuser"), "entry entryentity (3 rows)",
            "0: user=1001 张三 | department=100001 财务中心 | job=会计",
            "1: user=1003 王五 | department=100002 研发中心 | job=工程师",
            "2: user=1007 周九 | department=100002 研发中心 | job=测试");
        assertShows(after(out, "open perm_usrgrpassignuser"), "entry entryentity (0 rows)");
    }

    @Test
    public void withAdminIsolationAnAdminSeesAndChangesOnlyTheMembersInHisCharge() throws Exception {
        // As 1008 with isolation on, the second of the two visible rows is deleted and confirmed.
        // The stored members of group 3004 are queried before isolation is switched off.
        String out = run("sqlfile examples/usergroup-data.sql",
            "sql UPDATE t_bas_sysparameter SET fdata = '" + ISOLATION_ON + "' WHERE fid = 1", "login 10",
            "list bos_usergroup_user", "item btn_clearcache", "close", "login 1008", "open bos_usrgrplist",
            "rowclick treeentryentity 3", "item usrgrpassignuser", "print", "select entryentity 1",
            "item user_del usertoolbar", "click btnok",
            "sql SELECT fuserid FROM t_sec_usergroupstaff WHERE fusergroupid = 3004 ORDER BY fuserid",
            "sql UPDATE t_bas_sysparameter SET fdata = '" + ISOLATION_OFF + "' WHERE fid = 1", "close", "login 10",
            "list bos_usergroup_user", "item btn_clearcache");
        String shown = after(out, "item usrgrpassignuser");
        assertShows(shown, "entry entryentity (2 rows)", "0: user=1003 王五", "1: user=1007 周九");
        // Only the list printed before the selection is searched, so this tests what the page
        // first showed.
        assertNotShows(shown.substring(0, shown.indexOf("> select")), "user=1001 张三");
        // 周九 is removed; 张三, not shown to 吴十, stays in the group
        assertShows(after(out, "click btnok"), "0: fuserid=1001", "1: fuserid=1003", "(2 rows)");
    }

    @Test
    public void withAdminIsolationAnAdminInChargeOfNoUserRemovesNobody() throws Exception {
        // Deleting t_perm_admingrouporg row 31 leaves admin 1008 in charge of nobody in the group.
        // The list is therefore empty, and the OK removes none of the three stored members.
        String out = run("sqlfile examples/usergroup-data.sql", "sql DELETE FROM t_perm_admingrouporg WHERE fid = 31",
            "sql UPDATE t_bas_sysparameter SET fdata = '" + ISOLATION_ON + "' WHERE fid = 1", "login 10",
            "list bos_usergroup_user", "item btn_clearcache", "close", "login 1008", "open bos_usrgrplist",
            "rowclick treeentryentity 3", "item usrgrpassignuser", "print", "click btnok",
            "sql SELECT fuserid FROM t_sec_usergroupstaff WHERE fusergroupid = 3004 ORDER BY fuserid",
            "sql UPDATE t_bas_sysparameter SET fdata = '" + ISOLATION_OFF + "' WHERE fid = 1", "close", "login 10",
            "list bos_usergroup_user", "item btn_clearcache");
        assertShows(after(out, "item usrgrpassignuser"), "entry entryentity (0 rows)");
        assertShows(after(out, "click btnok"), "0: fuserid=1001", "1: fuserid=1003", "2: fuserid=1007", "(3 rows)");
    }

    @Test
    public void addOffersOnlyUsersNotYetInTheGroupAndAddsThePickedOnes() throws Exception {
        // User 10 picks 1007 and 1008 for the group in tree row 1. The result keeps the earlier
        // member 1002 and adds both picked users with their department and job.
        String out = members(10, 1, "item user_add usertoolbar", "print", "select pk:1007 pk:1008", "return", "print");
        String picker = after(out, "item user_add usertoolbar");
        assertShows(picker, "form opened: list bos_user (Modal", "(5 rows)", "name=张三", "name=周九");
        // The cut is made at the selection because the picked rows are printed later and would
        // otherwise be searched too.
        assertNotShows(picker.substring(0, picker.indexOf("> select")), "name=李四", "name=赵六", "name=孙八");
        assertShows(after(out, "return"), "entry entryentity (3 rows)", "user=1002 李四",
            "user=1007 周九 | department=100002 研发中心 | job=测试", "user=1008 吴十 | department=100002 研发中心 | job=经理");
    }

    @Test
    public void anAdminMayRemoveOnlyTheUsersInHisCharge() throws Exception {
        String out = members(1008, 3, "select entryentity 0", "item user_del usertoolbar", "print",
            "select entryentity 0 1", "item user_del usertoolbar", "print");
        // indexOf finds the single-row select first, because its echo comes before the two-row
        // select that shares its prefix. The slice holds only the refused delete, which leaves all
        // three rows.
        String single = out.substring(out.indexOf("> select entryentity 0"), out.indexOf("> select entryentity 0 1"));
        assertShows(single, "tip: 用户“张三”不在当前管理员的管辖范围内，不能“删除”。", "entry entryentity (3 rows)");
        String mixed = after(out, "select entryentity 0 1");
        // With rows 0 and 1 selected, only 1003 is in the admin's charge, so 1003 alone is removed
        // and 1001 stays as row 0.
        assertShows(mixed, "entry entryentity (2 rows)", "0: user=1001 张三", "1: user=1007 周九");
        assertNotShows(mixed, "user=1003 王五");
    }

    @Test
    public void okSavesTheChangesLogsThemAndClosesWithTheParentsNotice() throws Exception {
        // Removes 1003 and adds 1008, and then OK saves both changes at once. The log query casts
        // the before and after data to text so they can be printed.
        String out = members(10, 3, "select entryentity 1", "item user_del usertoolbar", "item user_add usertoolbar",
            "select pk:1008", "return", "click btnok", "print",
            "sql SELECT fuserid, fsource FROM t_sec_usergroupstaff WHERE fusergroupid = 3004 ORDER BY fuserid",
            "sql SELECT fop, CAST(fpre_data AS VARCHAR(200)) AS pre, CAST(fafter_data AS VARCHAR(200)) AS post"
                + " FROM t_perm_log WHERE fbusi_type = 'usergroup_manageuser'");
        String saved = after(out, "click btnok");
        // The notice appears under the parent page after the dialog closes. Each stored member has
        // fsource 1, and the log holds the member list before and after the change.
        assertShows(saved, "[bos_usrgrplist] success: 操作成功。", "form closed: perm_usrgrpassignuser",
            "== bos_usrgrplist", "0: fuserid=1001 | fsource=1", "1: fuserid=1007 | fsource=1",
            "2: fuserid=1008 | fsource=1", "fop=btnok | pre={\"usrGrpId\":3004,\"userIds\":[1001,1003,1007]}"
                + " | post={\"usrGrpId\":3004,\"userIds\":[1001,1007,1008]}");
        assertNotShows(saved, "fuserid=1003");
    }
}
