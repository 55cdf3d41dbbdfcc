/*
 * Checks the form that assigns users to one business role, mostly reached by selecting a row of
 * the role list and pressing tblassignuser through assign. Every script loads
 * examples/bizrole-data.sql itself. Role locks and permission caches live outside the database, so
 * the @Before hook clears them. Tests that run a second scenario call it and freshDatabase again
 * midway. The scenarios cover who may open the form, the grid of users with their periods, the add
 * picker and its admin scope, period checks, removal limits, save with robot refusal and logging,
 * paging between roles, and the close confirm.
 */
package kd.bos.permission.formplugin;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.operate.MutexHelper;
import kd.bos.permission.cache.CacheMrg;

/**
 * Assigning users to one business role (perm_bizroleassignuser, plug-in BizRoleAssignUserPlugin),
 * opened from the role list on the data of examples/bizrole-data.sql. BR002 客户经理 is held by 李四.
 */
public class BizRoleAssignUserPluginTest extends ScriptTestBase {

    /** Locks and permission caches live in the JVM, not in the database: each test starts without them. */
    @Before
    public void noLocksNorCaches() {
        // Releases the assign lock of roles 2001 to 2003, the role ids the scripts open, so a lock
        // left by one test's form cannot turn the next test's form read-only.
        for (long role = 2001; role <= 2003; role++) {
            MutexHelper.release("perm_busirole", "donothing_bizroleassignuser", role);
        }
        // Clears the mutex-type cache keys page1 through page20 one by one, then the whole cache.
        for (int page = 1; page <= 20; page++) {
            CacheMrg.clearCache("BUSIROLE_MUTEXT_TYPE|page" + page);
        }
        CacheMrg.clearAllCache();
    }

    /** Seeds the example data, runs SETUP (sql lines), and as USER opens the assign form of list row ROW. */
    private static String assign(long user, int row, String... lines) throws Exception {
        // Five fixed lines come before LINES: load the data, log in, open the list, select ROW,
        // and press tblassignuser. In these tests, row 0 is role 2001 and row 1 is role 2002.
        String[] all = new String[lines.length + 5];
        all[0] = "sqlfile examples/bizrole-data.sql";
        all[1] = "login " + user;
        all[2] = "list perm_busirole";
        all[3] = "select " + row;
        all[4] = "item tblassignuser";
        System.arraycopy(lines, 0, all, 5, lines.length);
        return run(all);
    }

    /**
     * Searching TO from past FROM lets both be the same marker. For example, between(out, "> item
     * save", "> item save") returns the first save's output only.
     */
    private static String between(String out, String from, String to) {
        int start = out.indexOf(from);
        return out.substring(start, out.indexOf(to, start + from.length()));
    }

    @Test
    public void refusesUsersWhoAreNeitherSuperUsersNorAdminsAndACallersReason() throws Exception {
        // User 1005 is neither a super user nor an admin. User 10 passes that check, but the form
        // gets an unable-info parameter, and that text is shown as the refusal.
        String out = run("sqlfile examples/bizrole-data.sql", "login 1005",
            "open perm_bizroleassignuser id=2002 FromList=true", "print", "login 10",
            "open perm_bizroleassignuser formShowParm_show_unableInfo=业务角色维护中，暂不可用。", "print");
        assertShows(between(out, "> login 1005", "> login 10"), "form not opened: perm_bizroleassignuser",
            "message: 当前用户不是全功能用户，也不是管理员，不能使用此功能");
        assertShows(after(out, "login 10"), "form not opened: perm_bizroleassignuser", "message: 业务角色维护中，暂不可用。");
    }

    @Test
    public void showsTheUsersOfTheRoleWithTheirPeriodsAndTheRolesUserTypes() throws Exception {
        // Row 1 opens role 2002: the grid holds its single assigned user with start and end times,
        // and the usertype combo lists four offered types.
        String out = assign(10, 1, "print");
        assertShows(after(out, "print"), "form opened: perm_bizroleassignuser (MainNewTabPage, EDIT)",
            "bizrole = 2002 客户经理", "usertype = 1,2", "entry user_entry (1 rows)",
            "0: user=1002 李四 | starttime=2024-01-01 00:00:00 | endtime=2999-12-31 23:59:59",
            "usertype: items [1 职员, 2 外部人员, 3 供应商, 6 机器人]");
        assertNotShows(out, "starttime: hidden");
    }

    @Test
    public void withoutTimeValidationThePeriodIsHiddenAndADeletedRoleIsReported() throws Exception {
        // The parameter turns on logging but not time validation, which hides both period columns
        // and blanks the start time. Deleting role 2001 before opening row 0 makes the form report
        // the deletion and leave bizrole empty.
        String out = run("sqlfile examples/bizrole-data.sql",
            "sql UPDATE t_bas_sysparameter SET fdata = '{\"enablepermlog\":true}' WHERE fid = 1",
            "login 10", "list perm_busirole", "select 1", "item tblassignuser", "print", "close",
            "sql DELETE FROM t_perm_bizrole WHERE fid = 2001", "select 0", "item tblassignuser", "print");
        assertShows(between(out, "> item tblassignuser", "> close"),
            "0: user=1002 李四 | starttime= | endtime=2999-12-31 23:59:59", "starttime: hidden", "endtime: hidden");
        assertShows(after(out, "sql DELETE"), "message: 当前业务角色已被删除，请重新选择", "bizrole = \n");
        CacheMrg.clearAllCache();
    }

    @Test
    public void addOffersActiveHumanUsersNotYetInTheRoleAndAnAdminGetsOnlyUsersInHisCharge() throws Exception {
        // The picker excludes user 1, disabled or forbidden users and usertype 6, and by id it
        // also excludes the holder 1002 and the logged-in 10. The picked users 1001 and 1003
        // become grid rows 1 and 2.
        String out = assign(10, 1, "item adduser usertoolbar", "set userf7 1001,1003", "print");
        assertShows(after(out, "item adduser"), "entry user_entry (3 rows)",
            "1: user=1001 张三 | starttime= | endtime=2999-12-31 23:59:59",
            "2: user=1003 王五 | starttime= | endtime=2999-12-31 23:59:59",
            "userf7: picker filter: (((id != 1 AND enable = true) AND isforbidden = '0') AND usertype != '6'), "
                + "picker open on bos_user filters [id not in ([10, 1002])]");

        // Second scenario: locks, caches and database are reset, so admin 12 starts from the same
        // data.
        noLocksNorCaches();
        freshDatabase();
        // Admin 12 picks 1004 and 1001, but only 1001 is added, because 1004 is outside 12's
        // charge.
        out = assign(12, 1, "item adduser usertoolbar", "set userf7 1004,1001", "print");
        String shown = after(out, "item adduser");
        assertShows(shown, "entry user_entry (2 rows)", "0: user=1002 李四", "1: user=1001 张三");
        assertNotShows(shown, "user=1004 赵六 |");
    }

    @Test
    public void aWrongPeriodIsRefusedAndPutBackAndTheNextSaveIsSkipped() throws Exception {
        // Row 0's start time is set after its end time, and a newly added row 1 gets an end time
        // that is already past. Both edits are refused and put back. The first save after them
        // writes nothing, while the second one saves.
        String out = assign(10, 1, "set starttime \"2999-12-31 23:59:59\" 0", "print",
            "item adduser usertoolbar", "set userf7 1001", "set endtime \"2000-01-01 00:00:00\" 1", "print",
            "item save maintoolbar", "print", "sql SELECT fuserid FROM t_perm_userbizrole ORDER BY fuserid",
            "item save maintoolbar", "print", "sql SELECT fuserid FROM t_perm_userbizrole ORDER BY fuserid");
        assertShows(between(out, "> set starttime", "> item adduser"), "error: 第1行的“生效时间”需小于“失效时间”。",
            "0: user=1002 李四 | starttime=2024-01-01 00:00:00");
        assertShows(between(out, "> set endtime", "> item save"), "error: 第2行的“失效时间”需大于当前时间。",
            "1: user=1001 张三 | starttime= | endtime=2999-12-31 23:59:59");
        // With the same marker on both sides, the slice ends at the second save and holds only the
        // skipped one.
        String skipped = between(out, "> item save", "> item save");
        assertNotShows(skipped, "保存成功");
        assertShows(skipped, "0: fuserid=1002", "(1 rows)");
        assertShows(after(out, "item save maintoolbar"), "success: 保存成功。", "0: fuserid=1001", "1: fuserid=1002");
    }

    @Test
    public void anAdminMayRemoveOnlyTheUsersInHisCharge() throws Exception {
        // with "admins see only the users in their charge" off, the grid shows 赵六 (华南) too
        String out = run("sqlfile examples/bizrole-data.sql",
            "sql UPDATE t_bas_sysparameter SET fdata = '{\"enablevalidatetime\":true,\"enablepermlog\":true}' WHERE fid = 1",
            "sql INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid, ffromtypedesc) VALUES (9002, 1004, 2002, 'x')",
            "login 12", "list perm_busirole", "select 1", "item tblassignuser", "print",
            "select user_entry 1", "do deleteentry", "print", "select user_entry 0 1", "do deleteentry", "print");
        // Selecting only row 1, user 1004, who is outside admin 12's charge, is refused outright,
        // and the grid keeps both rows.
        String single = between(out, "> select user_entry 1", "> select user_entry 0 1");
        assertShows(single, "tip: 用户“赵六”不在当前管理员的管辖范围内，不能“删除”。", "entry user_entry (2 rows)");
        // Selecting rows 0 and 1 removes 1002, who is in 12's charge, and keeps 1004.
        String mixed = after(out, "select user_entry 0 1");
        assertShows(mixed, "entry user_entry (1 rows)", "0: user=1004 赵六");
        CacheMrg.clearAllCache();
    }

    @Test
    public void saveWritesTheAssignmentsLogsThemAndRefusesRobotsAndUsersWithoutThePermission() throws Exception {
        // User 1008 is refused as a robot. The first save asks to remove it, and Yes removes it
        // without saving. The second save writes 1001 and 1002 and logs one save by operator 10.
        String out = assign(10, 1, "item adduser usertoolbar", "set userf7 1001,1008", "item save maintoolbar",
            "confirm Yes", "print", "item save maintoolbar", "print",
            "sql SELECT fuserid, fbizroleid, ffromtypedesc FROM t_perm_userbizrole ORDER BY fuserid",
            "sql SELECT fop_user_id, fbusi_type, fop, fop_item_number, fform_identity FROM t_perm_log ORDER BY fid");
        assertShows(between(out, "> item save", "> item save"),
            "confirm: “机器人用户”不可通过“业务角色”进行授权，是否删除？", "tip: 已删除机器人用户，请确认后保存。",
            "entry user_entry (2 rows)");
        String saved = after(out, "item save maintoolbar");
        assertShows(saved, "success: 保存成功。",
            "0: fuserid=1001 | fbizroleid=2002 | ffromtypedesc=业务角色-分配用户", "1: fuserid=1002 | fbizroleid=2002",
            "(2 rows)", "0: fop_user_id=10 | fbusi_type=busi_role_assignuser | fop=save | fop_item_number=BR002 | "
                + "fform_identity=perm_bizroleassignuser");
        assertNotShows(saved, "fuserid=1008");

        noLocksNorCaches();
        freshDatabase();
        // Admin 12 removes the only user and saves, but has no assign permission on business
        // roles, so 1002 stays assigned.
        out = assign(12, 1, "select user_entry 0", "do deleteentry", "item save maintoolbar", "print",
            "sql SELECT fuserid FROM t_perm_userbizrole");
        assertShows(after(out, "item save"), "error: 无“业务角色”的“分配”权限，请联系管理员。", "0: fuserid=1002", "(1 rows)");
    }

    @Test
    public void aSuperUserWhoIsNoAdminRemovesAUser() throws Exception {
        // Deleting user 11's admin tag leaves a super user who is no admin. The form is opened
        // directly on role id 2002 in EDIT status, and removing its sole user then saving leaves
        // no assignment rows.
        String out = run("sqlfile examples/bizrole-data.sql", "sql DELETE FROM t_perm_useradmintag WHERE fuserid = 11",
            "login 11", "open perm_bizroleassignuser id=long:2002 FromList=true status=EDIT", "select user_entry 0",
            "do deleteentry", "item save maintoolbar", "print", "sql SELECT count(*) AS n FROM t_perm_userbizrole");
        assertShows(after(out, "item save"), "success: 保存成功。", "0: n=0");
    }

    @Test
    public void movesThroughTheRolesOfTheListStoppingAtTheEndsAndAskingAboutChanges() throws Exception {
        // Starting from role 2002, row 1, last is refused at the page end, first moves to 2001,
        // and prev is refused at the page start. After 1004 is added, next asks first, and Yes
        // moves to 2002 without saving 1004.
        String out = assign(10, 1, "click icon_last", "print", "click icon_first", "print", "click icon_prev", "print",
            "item adduser usertoolbar", "set userf7 1004", "click icon_next", "print", "confirm Yes", "print",
            "sql SELECT count(*) AS n FROM t_perm_userbizrole WHERE fuserid = 1004");
        assertShows(between(out, "> click icon_last", "> click icon_first"), "message: 当前表单已是第1页末张",
            "bizrole = 2002 客户经理");
        assertShows(between(out, "> click icon_first", "> click icon_prev"),
            "form opened: perm_bizroleassignuser (InCurrentForm, EDIT)", "bizrole = 2001 华东销售员", "entry user_entry (0 rows)");
        assertShows(between(out, "> click icon_prev", "> item adduser"), "message: 当前表单已是第1页首张");
        assertShows(between(out, "> click icon_next", "> confirm"),
            "confirm: 数据已经改变，是否继续查看下一个业务角色？", "bizrole = 2001 华东销售员");
        assertShows(after(out, "confirm Yes"), "bizrole = 2002 客户经理", "0: user=1002 李四", "0: n=0");
    }

    @Test
    public void closingAsksOnlyWhenTheUsersWereChanged() throws Exception {
        // The first close, with nothing changed, closes at once. After row 1 is reopened and 1001
        // added, close asks first and Yes closes. The count stays 1, so the added user was not
        // saved.
        String out = assign(10, 1, "close", "print", "select 1", "item tblassignuser", "item adduser usertoolbar",
            "set userf7 1001", "close", "print", "confirm Yes", "print",
            "sql SELECT count(*) AS n FROM t_perm_userbizrole");
        String unchanged = between(out, "> close", "> select 1");
        assertShows(unchanged, "form closed: perm_bizroleassignuser", "== list perm_busirole");
        assertNotShows(unchanged, "confirm:");
        assertShows(between(out, "> set userf7 1001", "> confirm Yes"), "confirm: 数据已经改变，是否继续退出？",
            "== perm_bizroleassignuser");
        assertShows(after(out, "confirm Yes"), "form closed: perm_bizroleassignuser", "== list perm_busirole", "0: n=1");
    }
}
