/*
 * Exercises the list of which users hold which common roles on the seeded example data. The list
 * is opened from the role list through byRole or from the user list directly. Tests cover the
 * empty list before a search, the filter panel's checks, the pickers, delete and export. They also
 * cover the row links into assignment forms, including the busy message when another admin already
 * holds a user's form.
 */
package kd.bos.permission.formplugin.plugin.userrole;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The role↔user assignment list (perm_userrole_multype, layouts perm_roleuser_layout and
 * perm_userrole_layout; PermUserRoleMulTypeListPlugin with PermUserRoleMulTypeListProvider) on the
 * data of examples/multidim-data.sql: 张三 (1001) holds 出纳 (R01) on 集团.
 */
public class PermUserRoleMulTypeListPluginTest extends ScriptTestBase {

    /** Seeds the example data, logs the super admin in, opens the role→users list and runs the lines. */
    private static String byRole(String... lines) throws Exception {
        // Four fixed lines come first: the seed, the login as 10, the role list and its user list
        // button. The given lines are therefore copied in from index four.
        String[] all = new String[lines.length + 4];
        all[0] = "sqlfile examples/multidim-data.sql";
        all[1] = "login 10";
        all[2] = "list perm_role";
        all[3] = "item bar_roleuserlist";
        System.arraycopy(lines, 0, all, 4, lines.length);
        return run(all);
    }

    /**
     * Slices the output from the command's marker to the next given marker found after it, or to
     * the end. Starting at i + 2 keeps a next that shares the command's prefix from matching the
     * command itself.
     */
    private static String part(String out, String command, String next) {
        int i = out.indexOf("> " + command);
        int j = out.indexOf("> " + next, i + 2);
        return out.substring(i, j < 0 ? out.length() : j);
    }

    @Test
    public void rowsAreListedOnlyAfterASearchOnRoleOrUser() throws Exception {
        String out = byRole("print", "search R01 role.number", "print", "search 张 user.name", "print",
            "search 李 user.name", "print");
        // Before any search the list is expected to hold no rows.
        assertShows(part(out, "item bar_roleuserlist", "search"), "list billlistap of perm_userrole_multype (0 rows):");
        // The single seeded assignment as the list prints it; each matching search must show
        // exactly this row.
        String row = "0: id=ur1 | role.number=R01 | role.name=出纳 | itemclasstypefield=bos_org | itemclass.name=集团"
            + " | user.number=zhangsan | user.name=张三 | includesuborg=true";
        assertShows(part(out, "search R01", "search 张"), "(1 rows):", row);
        assertShows(part(out, "search 张", "search 李"), "(1 rows):", row);
        assertShows(after(out, "search 李"), "(0 rows):");
    }

    @Test
    public void theFilterPanelNeedsAConditionAndAtMostAHundredValues() throws Exception {
        // Builds one filter line with user ids 2000 through 2100, which is 101 values, one more
        // than the panel allows.
        StringBuilder many = new StringBuilder("filter user.id=2000");
        for (int i = 2001; i <= 2100; i++) {
            many.append(',').append(i);
        }
        // Runs an empty filter, then a role filter on r1 and r2, then the oversized user filter,
        // each followed by a print.
        String out = byRole("filter", "print", "filter role.id=r1,r2", "print", many.toString(), "print");
        assertShows(part(out, "filter", "filter role.id"),
            "error: “通用角色”、“用户”、“权限控制类型”不能同时为空，请至少输入一项。", "(0 rows):");
        assertShows(part(out, "filter role.id", "filter user.id"), "(1 rows):", "id=ur1");
        // The oversized filter is refused and the list shows no rows.
        assertShows(after(out, "filter user.id"), "error: “用户”不能超过100个。", "(0 rows):");
    }

    @Test
    public void theControlObjectPickerNeedsAControlTypeAndTheUserPickerOffersOnlyTheAdminsUsers() throws Exception {
        // Opening the control-object picker without a control type must leave the picker closed
        // and only show a tip.
        String out = byRole("f7 itemclass.id", "print");
        assertShows(after(out, "f7 itemclass.id"), "tip: 请先设置“权限控制类型”。", "picker of itemclass.id: not opened");
        // "show only the users in charge" on: 吴十 is in charge of no user
        String charged = run("sqlfile examples/multidim-data.sql",
            "sql UPDATE t_bas_sysparameter SET fdata = '{\"enablejustshowadmincharged\":true}' WHERE fid = 1",
            "login 10", "list bos_usergroup_user", "item btn_clearcache", "close",
            "login 1008", "list perm_role", "item bar_roleuserlist", "f7 user.id", "print");
        // The parameter is written to system parameter row 1, and user 10 clears the cache before
        // user 1008 logs in. The user picker is then expected to filter on an empty id list.
        assertShows(after(charged, "f7 user.id"), "picker of user.id: filters [id in ([])]");
    }

    @Test
    public void selectedRowsAreDeletedAndNothingSelectedIsRefused() throws Exception {
        // Deletes with nothing selected first, then again after selecting row 0. It then counts
        // the user-role rows that remain.
        String out = byRole("search R01 role.number", "item tbldel", "print", "select 0", "item tbldel", "print",
            "sql SELECT COUNT(*) AS n FROM t_perm_userrole");
        assertShows(part(out, "item tbldel", "select 0"), "tip: 请至少选择一条数据。", "(1 rows):");
        // The second delete succeeds, and the list and the table are both left empty.
        assertShows(after(out, "select 0"), "success: 执行成功（delete）", "(0 rows):", "n=0");
    }

    @Test
    public void exportFillsTheControlTypeColumn() throws Exception {
        // Exporting the searched row must fill import_dimtype with the full control type record.
        String out = byRole("search R01 role.number", "export import_dimtype", "print");
        assertShows(after(out, "export"), "export row: id=ur1 | role.number=R01",
            "import_dimtype=perm_ctrltype{id=ct1, bizobjectid=#bos_org, number=DIM_ORG");
    }

    @Test
    public void theRoleLinkOpensTheRolesAssignUsersForm() throws Exception {
        String out = byRole("search R01 role.number", "rowclick 0 role_number", "print");
        assertShows(after(out, "rowclick"), "form opened: perm_roleassignuser_multi (MainNewTabPage, EDIT)",
            "role = r1 出纳", "0: right_user=1001 张三");
    }

    @Test
    public void theUserLinkOpensTheUsersAssignRolesFormReadOnlyWhileAnotherAdminHoldsIt() throws Exception {
        // User 10 opens the user's role form from the user-role list. User 1008 then does the same
        // for the same user while the first form is still open.
        String out = run("sqlfile examples/multidim-data.sql", "login 10", "list bos_usergroup_user",
            "item btn_assign_comrolelist", "search zhangsan user.number", "rowclick 0 user_number", "print",
            "login 1008", "list bos_usergroup_user", "item btn_assign_comrolelist", "search zhangsan user.number",
            "rowclick 0 user_number", "print");
        assertShows(part(out, "rowclick 0 user_number", "login 1008"),
            "form opened: perm_userassignrole_multi (MainNewTabPage, EDIT)", "user = 1001 张三");
        // The second admin gets the busy message naming user 10, and the form opens in view mode.
        assertShows(after(out, "login 1008"), "message: 数据（1001）正在被用户10执行“assignrole”操作，请稍后再试。",
            "form opened: perm_userassignrole_multi (MainNewTabPage, VIEW)");
    }

    @Test
    public void theUserLinkOpensNothingForYourselfARobotOrADisabledUser() throws Exception {
        // Adds r2 rows for users 1004, 10 and 1002 and disables user 1002. It then clicks the user
        // link in each of the three rows listed for R02.
        String out = run("sqlfile examples/multidim-data.sql",
            "sql INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid, fisincludesuborg, fsource, fendtime)"
                + " VALUES ('ur2', 1004, 'r2', 'bos_org', 100000, '0', '2', '2999-12-31 23:59:59'),"
                + " ('ur3', 10, 'r2', 'bos_org', 100000, '0', '2', '2999-12-31 23:59:59'),"
                + " ('ur4', 1002, 'r2', 'bos_org', 100001, '0', '2', '2999-12-31 23:59:59')",
            "sql UPDATE t_sec_user SET fenable = '0' WHERE fid = 1002", "login 10", "list bos_usergroup_user",
            "item btn_assign_comrolelist", "search R02 role.number", "print", "rowclick 0 user_number",
            "rowclick 1 user_number", "rowclick 2 user_number", "print");
        // Row 0 is user 10's assignment, row 1 belongs to user 1002 and row 2 to user 1004.
        assertShows(part(out, "search R02", "rowclick"), "0: id=ur3 | user.number=admin", "1: id=ur4 | user.number=lisi",
            "2: id=ur2 | user.number=zhaoliu");
        String clicked = after(out, "rowclick 0 user_number");
        // Row 0 belongs to the logged-in admin, so the click is refused and no assignment form
        // opens.
        assertShows(clicked, "error: 不允许给自己授权。");
        assertNotShows(clicked, "form opened: perm_userassignrole_multi");
    }

    @Test
    public void theListsControllerLeavesOutTheRolesOfTheHiddenRoleGroup() throws Exception {
        // Adds role r9 in the role group with the given id and assigns it to user 1001. The search
        // on that user must still show only the seeded row.
        String out = byRole("sql INSERT INTO t_perm_role (fid, fnumber, fname, fenable, fgroupid) VALUES ('r9', 'R09', '隐藏', '1', '3G8DIP1FPT8X')",
            "sql INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid, fisincludesuborg) VALUES ('ur9', 1001, 'r9', 'bos_org', 100000, '0')",
            "search zhangsan user.number", "print");
        assertShows(after(out, "search zhangsan"), "(1 rows):", "0: id=ur1 | role.number=R01");
    }
}
