/*
 * Exercises both user-to-role assignment lists through scripted sessions. roleUsers seeds the
 * data, logs in as a given user and opens the role → users list from the role list. userRoles logs
 * in as admin 10 and opens the user → roles list from the user list with one row ticked. Locks and
 * caches live in memory, so noLocksNorCaches runs before each test. It runs again, with
 * freshDatabase, whenever a test starts a second session from the other side. The cases cover the
 * empty start and sort order, search limits, the withheld large result, an admin's restricted user
 * scope, deletion with confirmation and logging, and the assign-page links.
 */
package kd.bos.permission.formplugin.plugin.userbusirole;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.operate.MutexHelper;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The assignment lists perm_busiroleuser_layout (role → users, opened from the role list) and
 * perm_userbusirole_layout (user → roles, opened from the user list): UserBusiRoleListPlugin with its
 * data provider UserBusiRoleListProvider and the user filter UserBusiRoleListCustomFilter, on the
 * data of examples/bizrole-data.sql plus 张三 holding BR001 and BR002.
 */
public class UserBusiRoleListPluginTest extends ScriptTestBase {

    /**
     * Gives user 1001 roles 2001 and 2002 as records 9101 and 9102. The tests expect them beside
     * the seeded record 9001 of user 1002.
     */
    private static final String ZHANGSAN_ROLES = "sql INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid, ffromtypedesc) "
        + "VALUES (9101, 1001, 2001, 'x'), (9102, 1001, 2002, 'x')";

    /** Locks and permission caches live in the JVM, not in the database: each test starts without them. */
    @Before
    public void noLocksNorCaches() {
        // Releases any lock held on roles 2001 to 2003 and on users 1001 to 1008, so a page opened
        // in an earlier test cannot block this one.
        for (long role = 2001; role <= 2003; role++) {
            MutexHelper.release("perm_busirole", "donothing_bizroleassignuser", role);
        }
        for (long user = 1001; user <= 1008; user++) {
            MutexHelper.release("bos_usergroup_user", "assignbizrole", user);
        }
        // Clearing both caches hides permission and editing-user state left by earlier sessions.
        CacheMrg.clearAllCache();
        CacheMrg.clearType4EditingPermUserId();
    }

    /** Seeds the data and, as USER, opens the role → users list from the role list. */
    private static String roleUsers(long user, String... lines) throws Exception {
        // Five fixed steps come before the caller's lines, so the array is five entries longer.
        String[] all = new String[lines.length + 5];
        all[0] = "sqlfile examples/bizrole-data.sql";
        all[1] = ZHANGSAN_ROLES;
        all[2] = "login " + user;
        all[3] = "list perm_busirole";
        all[4] = "item tblroleuserlist";
        System.arraycopy(lines, 0, all, 5, lines.length);
        return run(all);
    }

    /** Seeds the data and, as admin 10, opens the user → roles list from the user list with row ROW (张三: 2) ticked. */
    private static String userRoles(int row, String... lines) throws Exception {
        // Six fixed steps come first: seed, login as 10, open the user list, tick the row and
        // press the assign-list button, which acts on the ticked user.
        String[] all = new String[lines.length + 6];
        all[0] = "sqlfile examples/bizrole-data.sql";
        all[1] = ZHANGSAN_ROLES;
        all[2] = "login 10";
        all[3] = "list bos_usergroup_user";
        all[4] = "select " + row;
        all[5] = "item btn_assign_busirolelist";
        System.arraycopy(lines, 0, all, 6, lines.length);
        return run(all);
    }

    /**
     * Unlike the helpers of the other two lists, the caller passes markers with their "> " prefix.
     * to must occur after from, or indexOf returns -1 and substring throws.
     */
    private static String between(String out, String from, String to) {
        int start = out.indexOf(from);
        return out.substring(start, out.indexOf(to, start + from.length()));
    }

    @Test
    public void theListsAreEmptyUntilASearchAndSortByTheirOwnSide() throws Exception {
        // The role → users list starts empty, fills on a role filter and narrows on a quick
        // search.
        String out = roleUsers(10, "print", "filter bizrole.id=2001,2002", "print", "search BR002 bizrole.number", "print");
        assertShows(between(out, "> item tblroleuserlist", "> filter"), "list billlistap of perm_userbizrole (0 rows)");
        // Rows are ordered by role number and then by user number, so both BR002 records follow
        // the BR001 record.
        assertShows(between(out, "> filter", "> search"), "(3 rows)",
            "0: id=9101 | bizrole.number=BR001 | bizrole.name=华东销售员 | user.number=zhangsan",
            "1: id=9001 | bizrole.number=BR002 | bizrole.name=客户经理 | user.number=lisi",
            "2: id=9102 | bizrole.number=BR002 | bizrole.name=客户经理 | user.number=zhangsan");
        // The quick search on role number keeps only the two BR002 records.
        assertShows(after(out, "search"), "(2 rows)", "0: id=9001 | bizrole.number=BR002", "1: id=9102 | bizrole.number=BR002");

        // A second session from the user side resets locks, caches and tables first, so nothing
        // carries over.
        noLocksNorCaches();
        freshDatabase();
        out = userRoles(2, "print", "filter user.id=1001,1002", "print");
        assertShows(between(out, "> item btn_assign_busirolelist", "> filter"), "list perm_userbusirole_layout",
            "list billlistap of perm_userbizrole (0 rows)");
        // The user → roles list orders by user number first, so user 1002's record leads, followed
        // by user 1001's two roles.
        assertShows(after(out, "filter"), "(3 rows)",
            "0: id=9001 | user.number=lisi | user.name=李四 | bizrole.number=BR002",
            "1: id=9101 | user.number=zhangsan | user.name=张三 | bizrole.number=BR001",
            "2: id=9102 | user.number=zhangsan | user.name=张三 | bizrole.number=BR002");
    }

    @Test
    public void aSearchNeedsARoleOrAUserAndAtMostAHundredOfEach() throws Exception {
        // ids runs from 1 to 101, one more than allowed, and the same list serves for roles and
        // for users.
        StringBuilder ids = new StringBuilder("1");
        for (int i = 2; i <= 101; i++) {
            ids.append(',').append(i);
        }
        String out = roleUsers(10, "filter", "print", "filter bizrole.id=" + ids, "print", "filter user.id=" + ids, "print");
        // This list reports its checks in an error box rather than as an inline error.
        assertShows(between(out, "> filter", "> filter bizrole.id"), "error box: 业务角色、用户不能同时为空，请至少输入一项。",
            "(0 rows)");
        assertShows(between(out, "> filter bizrole.id", "> filter user.id"), "error box: 业务角色不能超过100个。", "(0 rows)");
        assertShows(after(out, "filter user.id"), "error box: “用户”不能超过100个。", "(0 rows)");
    }

    @Test
    public void aResultOfAHundredThousandRowsIsWithheldWithATip() throws Exception {
        // This script leaves out ZHANGSAN_ROLES, so BR002 holds only record 9001. The 99,999 extra
        // records in role 2001 push the prefix search BR00 to at least 100,000 rows.
        String out = run("sqlfile examples/bizrole-data.sql",
            "sql INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid, ffromtypedesc) "
                + "SELECT 100000 + X, 1001, 2001, 'x' FROM SYSTEM_RANGE(1, 99999)",
            "login 10", "list perm_busirole", "item tblroleuserlist", "search BR00 bizrole.number", "print",
            "search BR002 bizrole.number", "print");
        // The trailing space keeps the start marker from also matching the later BR002 search.
        assertShows(between(out, "> search BR00 ", "> search BR002"),
            "tip: 数据量过大，请先选择常用条件或右上角快速搜索，缩小查询范围。", "list billlistap of perm_userbizrole (0 rows)");
        // A narrower search stays below the limit and shows its row normally.
        assertShows(after(out, "search BR002"), "(1 rows)", "0: id=9001 | bizrole.number=BR002");
    }

    @Test
    public void anAdminsUserPickerAndListOfferOnlyTheUsersInHisCharge() throws Exception {
        // Logs in as 12 and adds record 9103 for user 1003. The user picker is limited to users
        // 1001 and 1002, and the list hides 9103 although its role matches.
        String out = roleUsers(12, "sql INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (9103, 1003, 2002)",
            "f7 user.id", "search BR002 bizrole.number", "print");
        assertShows(out, "picker of user.id: filters [id in ([1001, 1002])]", "id=9102 | bizrole.number=BR002", "id=9001 | bizrole.number=BR002");
        assertNotShows(out, "id=9103");
    }

    @Test
    public void deleteAsksWithTheListsTextRemovesTheRecordsAndLogsThem() throws Exception {
        // Delete is pressed once without a selection and once on row 0 of role 2002's records. The
        // queries then read the table and the delete log.
        String out = roleUsers(10, "filter bizrole.id=2002", "item tbldel", "print", "select 0", "item tbldel", "print",
            "sql SELECT fid FROM t_perm_userbizrole ORDER BY fid",
            "sql SELECT fbusi_type, fop, fform_identity, fbizobj_number FROM t_perm_log WHERE fop = 'delete'");
        assertShows(between(out, "> item tbldel", "> select 0"), "请至少选择一条数据。");
        String deleted = after(out, "select 0");
        // Row 0 of the role 2002 search is 9001, so 9101 and 9102 remain. The log entry records
        // the role number and the role → users form.
        assertShows(deleted, "confirm delete text: 业务角色分配用户记录删除后，所选用户的对应权限也同步删除，确认删除？",
            "success: 执行成功（delete）", "0: fid=9101", "1: fid=9102", "(2 rows)",
            "0: fbusi_type=busi_role_assignuserlist_del | fop=delete | fform_identity=perm_busiroleuser_layout | fbizobj_number=BR002");

        noLocksNorCaches();
        freshDatabase();
        // From the user side, row 0 of user 1001 is 9101, which leaves 9001 and 9102. The log
        // names the user → roles form under its own business type.
        out = userRoles(2, "filter user.id=1001", "select 0", "item tbldel", "print",
            "sql SELECT fid FROM t_perm_userbizrole ORDER BY fid",
            "sql SELECT fbusi_type, fform_identity FROM t_perm_log WHERE fop = 'delete'");
        assertShows(after(out, "item tbldel"), "confirm delete text: 用户分配业务角色记录删除后，所选用户的对应权限也同步删除，确认删除？", "success: 执行成功（delete）",
            "0: fid=9001", "1: fid=9102", "(2 rows)",
            "0: fbusi_type=user_assignbusirolelist_del | fform_identity=perm_userbusirole_layout");
    }

    @Test
    public void aRoleNumberLinkOpensTheRolesAssignPageOnce() throws Exception {
        // Clicks a role number, reopens the list under a fixed page id, then clicks the other
        // BR002 row, which belongs to the same role 2002.
        String out = roleUsers(10, "search BR002 bizrole.number", "rowclick 0 bizrole_number", "print",
            "open perm_busiroleuser_layout pageId=perm_busiroleuser_layout-page1", "rowclick 1 bizrole_number", "print");
        String first = between(out, "> rowclick 0", "> open");
        // The first click opens the role's assign page in a new tab in edit mode, with role 2002
        // and its two user entries.
        assertShows(first, "form opened: perm_bizroleassignuser (MainNewTabPage, EDIT)", "bizrole = 2002 客户经理",
            "entry user_entry (2 rows)");
        String again = after(out, "rowclick 1 bizrole_number");
        // The second click, for the same role, brings the already open page forward instead of
        // opening another.
        assertShows(again, "form activated: perm_bizroleassignuser");
        assertNotShows(again, "form opened");
    }

    @Test
    public void aUserLinkOpensHisAssignRolesPageButNotForOneselfRobotsOrDisabledUsers() throws Exception {
        // Adds BR001 records for admin 10, a robot user and a disabled user, so each refusal case
        // has a row to click.
        String out = userRoles(2,
            "sql INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid, ffromtypedesc) VALUES (9003, 10, 2001, 'x'), (9004, 1006, 2001, 'x'), (9005, 1008, 2001, 'x')",
            "search BR001 bizrole.number", "print", "rowclick 0 user.number", "print", "rowclick 1 user.number", "print",
            "rowclick 2 user.number", "print", "rowclick 3 user.number", "print");
        // Rows sort by user number: admin, robot01 and sunba come first, then user 1001.
        assertShows(between(out, "> search", "> rowclick"), "(4 rows)", "0: id=9003 | user.number=admin",
            "1: id=9005 | user.number=robot01", "2: id=9004 | user.number=sunba", "3: id=9101 | user.number=zhangsan");
        assertShows(between(out, "> rowclick 0", "> rowclick 1"), "error: 不允许给自己授权。");
        // None of the first three clicks opens a form, and only the self-grant click is checked
        // for its error text.
        assertNotShows(between(out, "> rowclick 0", "> rowclick 3"), "form opened");
        String opened = after(out, "rowclick 3 user.number");
        // Only user 1001's link opens the assign-roles page, which lists his two roles.
        assertShows(opened, "form opened: perm_user_assignbizrole (MainNewTabPage, EDIT)", "user = 1001 张三",
            "entry bizrole_entry (2 rows)");
    }
}
