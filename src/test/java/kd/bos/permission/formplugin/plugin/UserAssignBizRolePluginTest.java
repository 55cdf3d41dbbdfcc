/*
 * Tests the business-role page of one user through scripts that load the example SQL, log in and
 * open the page with that user's id, then check the printed entry rows, the role picker, the page
 * mode, the checks on periods and on the saved user, and the close confirm. Locks on a user and
 * permission caches live in the JVM, so the @Before hook drops them before each test, and the save
 * test calls it again midway before reseeding. A second admin session opening the page with its
 * own page id and switching to a user already open elsewhere gets VIEW mode, which is how the lock
 * is observed.
 */
package kd.bos.permission.formplugin.plugin;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.operate.MutexHelper;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * A user's business roles (perm_user_assignbizrole, plug-in UserAssignBizRolePlugin) on the data of
 * examples/bizrole-data.sql: 李四 (1002) holds BR002 客户经理; BR001 华东销售员 is free.
 */
public class UserAssignBizRolePluginTest extends ScriptTestBase {

    /** Locks and permission caches live in the JVM, not in the database: each test starts without them. */
    @Before
    public void noLocksNorCaches() {
        // Releases the assignbizrole mutex on bos_usergroup_user for every example user id 1001
        // through 1008; a lock left by an earlier test would make the next page open read-only.
        for (long user = 1001; user <= 1008; user++) {
            MutexHelper.release("bos_usergroup_user", "assignbizrole", user);
        }
        // Both cache calls run so that nothing an earlier test's sessions left in the JVM carries
        // over into this one.
        CacheMrg.clearAllCache();
        CacheMrg.clearType4EditingPermUserId();
    }

    /** Seeds the example data and, as admin 10, opens the page of USER as its list link would (page id ...|USER). */
    private static String page(long user, String... lines) throws Exception {
        // Script layout: seed file at index 0, login as 10 at 1, the open at 2, then the caller's
        // lines from index 3; the page id ends in the user id, matching what the second session of
        // the lock tests builds with p1.
        String[] all = new String[lines.length + 3];
        all[0] = "sqlfile examples/bizrole-data.sql";
        all[1] = "login 10";
        all[2] = "open perm_user_assignbizrole paramUserId=" + user + " pageId=p0|perm_user_assignbizrole|" + user;
        System.arraycopy(lines, 0, all, 3, lines.length);
        return run(all);
    }

    /**
     * Slices from FROM up to the next TO, searching from start + from.length() so that when both
     * are the same marker, as in the period test, the slice ends at its second occurrence; if
     * either marker is missing, indexOf gives -1 and substring throws.
     */
    private static String between(String out, String from, String to) {
        int start = out.indexOf(from);
        return out.substring(start, out.indexOf(to, start + from.length()));
    }

    @Test
    public void refusesUsersWhoAreNeitherSuperUsersNorAdmins() throws Exception {
        // Logged in as 1005, the open is expected to fail with the refusal message and leave no
        // form open.
        String out = run("sqlfile examples/bizrole-data.sql", "login 1005",
            "open perm_user_assignbizrole paramUserId=1001", "print");
        assertShows(out, "form not opened: perm_user_assignbizrole",
            "message: 当前用户不是全功能用户，也不是管理员，不能使用此功能", "== no form open");
    }

    @Test
    public void showsTheRolesTheUserHoldsWithTheirPeriods() throws Exception {
        // User 1002's one held role BR002 shows as the only row, with its start and end times.
        String out = page(1002, "print");
        assertShows(out, "user = 1002 李四", "entry bizrole_entry (1 rows)",
            "0: bizrole=2002 客户经理 | starttime=2024-01-01 00:00:00 | endtime=2999-12-31 23:59:59");
    }

    @Test
    public void addOffersOnlyEnabledRolesTheUserLacks() throws Exception {
        // For 1002 the picker offers only BR001, because BR002 is already held and BR003 is not
        // offered; returning the pick adds it as row 1. After role 2001 is disabled in the table,
        // the picker for 1003 offers only BR002.
        String out = page(1002, "item add_bizrole bizroletoolbar", "print", "select 0", "return", "print", "close",
            "confirm Yes", "sql UPDATE t_perm_bizrole SET fenable = '0' WHERE fid = 2001",
            "open perm_user_assignbizrole paramUserId=1003", "item add_bizrole bizroletoolbar", "print");
        // First picker only: the slice ends at the first select echo.
        String picker = between(out, "> item add_bizrole", "> select 0");
        assertShows(picker, "form opened: list perm_busirole (Modal", "(1 rows)", "0: id=2001 | number=BR001");
        assertNotShows(picker, "number=BR002", "number=BR003");
        assertShows(between(out, "> return", "> close"), "entry bizrole_entry (2 rows)", "1: bizrole=2001 华东销售员");
        assertShows(after(out, "open perm_user_assignbizrole paramUserId=1003"),
            "list billlistap of perm_busirole (1 rows)", "0: id=2002 | number=BR002");
    }

    @Test
    public void switchingUserReloadsThePageForHimReadOnlyIfAnotherAdminHasHim() throws Exception {
        // Admin 10 switches his page from 1001 to 1002 and it reloads in place in EDIT mode; admin
        // 11 then opens his own page for 1003 and switches to 1002, which 10 still holds, so his
        // reload comes up in VIEW mode.
        String out = page(1001, "set user 1002", "print", "login 11",
            "open perm_user_assignbizrole paramUserId=1003 pageId=p1|perm_user_assignbizrole|1003",
            "set user 1002", "print");
        assertShows(between(out, "> set user 1002", "> login 11"),
            "form opened: perm_user_assignbizrole (InCurrentForm, EDIT)", "user = 1002 李四",
            "0: bizrole=2002 客户经理");
        String locked = after(out, "login 11");
        assertShows(locked, "form opened: perm_user_assignbizrole (InCurrentForm, VIEW)", "user = 1002 李四");
    }

    @Test
    public void clearingTheUserPutsHimBackAndKeepsThePageOpen() throws Exception {
        // Clearing the user field restores 1002 instead of emptying the page, and no close
        // happens.
        String out = page(1002, "set user null", "print");
        assertShows(out, "user = 1002 李四");
        assertNotShows(out, "form closed");
    }

    @Test
    public void aWrongPeriodIsRefusedAndPutBackAndTheNextSaveIsSkipped() throws Exception {
        // Row 0 first gets a start later than its end, then an end in the past; each edit is
        // refused and the old value put back. After the only row is deleted, the first save writes
        // nothing and the table still counts 1; the second save commits and the count drops to 0.
        String out = page(1002, "set starttime \"2999-12-31 23:59:59\" 0", "print",
            "set endtime \"2000-01-01 00:00:00\" 0", "print", "delrow bizrole_entry 0",
            "item baritem_save maintoolbar", "print", "sql SELECT count(*) AS n FROM t_perm_userbizrole",
            "item baritem_save maintoolbar", "print", "sql SELECT count(*) AS n FROM t_perm_userbizrole");
        assertShows(between(out, "> set starttime", "> set endtime"), "error: 第1行的“生效时间”需小于“失效时间”。",
            "0: bizrole=2002 客户经理 | starttime=2024-01-01 00:00:00");
        assertShows(between(out, "> set endtime", "> delrow"), "error: 第1行的“失效时间”需大于当前时间。",
            "endtime=2999-12-31 23:59:59");
        // The same marker on both sides makes this the text between the first and the second save
        // echo.
        String skipped = between(out, "> item baritem_save", "> item baritem_save");
        assertNotShows(skipped, "保存成功");
        assertShows(skipped, "0: n=1");
        assertShows(after(out, "item baritem_save maintoolbar"), "success: 保存成功。", "0: n=0");
    }

    @Test
    public void saveWritesTheRolesAndLogsThemButRefusesDisabledAndRobotUsers() throws Exception {
        // User 1001 gets BR001 with its own end time; the save writes his row next to 1002's
        // existing one and a log row of type userassignbusirole_save naming the button and the
        // form.
        String out = page(1001, "item add_bizrole bizroletoolbar", "select 0", "return",
            "set endtime \"2099-06-30 00:00:00\" 0", "item baritem_save maintoolbar", "print",
            "sql SELECT fuserid, fbizroleid, fendtime FROM t_perm_userbizrole ORDER BY fuserid, fbizroleid",
            "sql SELECT fbusi_type, fop, fop_item_number, fform_identity FROM t_perm_log WHERE fbusi_type <> ' ' ORDER BY fid");
        String saved = after(out, "item baritem_save");
        assertShows(saved, "success: 保存成功。", "0: fuserid=1001 | fbizroleid=2001 | fendtime=2099-06-30 00:00:00.0",
            "1: fuserid=1002 | fbizroleid=2002", "0: fbusi_type=userassignbusirole_save | fop=baritem_save | "
                + "fop_item_number=zhangsan | fform_identity=perm_user_assignbizrole");

        // The second half starts from a clean state: the locks taken by admin 10's page and the
        // written rows go before the example data is loaded again.
        noLocksNorCaches();
        freshDatabase();
        // Role rows are inserted by hand for 1006 and 1008; the save for 1006 is expected to fail
        // as a disabled user and the save for 1008 to be refused as a robot user, so both rows
        // stay and the table ends with three rows.
        out = run("sqlfile examples/bizrole-data.sql",
            "sql INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid, ffromtypedesc) VALUES (9003, 1008, 2001, 'x'), (9004, 1006, 2001, 'x')",
            "login 10", "open perm_user_assignbizrole paramUserId=1006", "delrow bizrole_entry 0",
            "item baritem_save maintoolbar", "print", "open perm_user_assignbizrole paramUserId=1008",
            "delrow bizrole_entry 0", "item add_bizrole bizroletoolbar", "select 0", "return",
            "item baritem_save maintoolbar", "print", "sql SELECT fuserid, fbizroleid FROM t_perm_userbizrole ORDER BY fuserid");
        assertShows(between(out, "paramUserId=1006", "paramUserId=1008"), "error box: 该用户使用状态已被禁用，保存失败。");
        assertShows(after(out, "open perm_user_assignbizrole paramUserId=1008"), "error: “机器人用户”不可通过“业务角色”进行授权。",
            "1: fuserid=1006 | fbizroleid=2001", "2: fuserid=1008 | fbizroleid=2001", "(3 rows)");
    }

    @Test
    public void answeringNoToTheCloseKeepsTheUserLocked() throws Exception {
        // Adding a role marks the page changed; answering No to the close confirm keeps the page
        // and its lock on 1003, so admin 11 switching to 1003 gets VIEW mode.
        String out = page(1001, "set user 1003", "item add_bizrole bizroletoolbar", "select 0", "return", "close",
            "confirm No", "login 11", "open perm_user_assignbizrole paramUserId=1002 pageId=p1|perm_user_assignbizrole|1002",
            "set user 1003", "print");
        assertShows(after(out, "login 11"), "form opened: perm_user_assignbizrole (InCurrentForm, VIEW)");
    }

    @Test
    public void closingWithChangesAsksFirst() throws Exception {
        // The added role makes close ask continue_close and keeps the page until Yes, which sends
        // closeWindow and leaves no form open.
        String out = page(1003, "item add_bizrole bizroletoolbar", "select 0", "return", "close", "print",
            "confirm Yes", "print");
        assertShows(between(out, "> close", "> confirm"), "confirm: 数据已经改变，是否继续退出？ [Yes/No] (continue_close)",
            "== perm_user_assignbizrole");
        assertShows(after(out, "confirm Yes"), "client action: closeWindow", "== no form open");
    }
}
