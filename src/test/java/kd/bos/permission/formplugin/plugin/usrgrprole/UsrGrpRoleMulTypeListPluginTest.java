/*
 * Exercises the list of common roles assigned to user groups on the seeded example data. The list
 * is opened from the role list through byRole or from the user-group list. Tests cover searching
 * and the filter panel's checks. They also cover the control-object picker, delete with its
 * confirmation text and log row, export, and the links into both assignment forms.
 */
package kd.bos.permission.formplugin.plugin.usrgrprole;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The role↔user-group assignment list (perm_usrgrprole, layouts perm_roleusrgrp_layout and
 * perm_usrgrprole_layout; UsrGrpRoleMulTypeListPlugin with UsrGrpRoleMulTypeListProvider) on the
 * data of examples/multidim-data.sql: 财务组 (G01) holds 会计 (R02) on 华东公司.
 */
public class UsrGrpRoleMulTypeListPluginTest extends ScriptTestBase {

    /** Seeds the example data, logs the super admin in, opens the role→user groups list and runs the lines. */
    private static String byRole(String... lines) throws Exception {
        // The seed, the login as 10, the role list and its user-group list button precede the
        // given lines.
        String[] all = new String[lines.length + 4];
        all[0] = "sqlfile examples/multidim-data.sql";
        all[1] = "login 10";
        all[2] = "list perm_role";
        all[3] = "item bar_roleusrgrplist";
        System.arraycopy(lines, 0, all, 4, lines.length);
        return run(all);
    }

    /**
     * Slices the output from the command's marker to the next given marker after it, or to the
     * end.
     */
    private static String part(String out, String command, String next) {
        int i = out.indexOf("> " + command);
        int j = out.indexOf("> " + next, i + 2);
        return out.substring(i, j < 0 ? out.length() : j);
    }

    @Test
    public void rowsAreListedOnlyAfterASearchOnRoleOrGroup() throws Exception {
        // Opens the list from the user-group list after clicking the first tree row. It then
        // searches by group name and by a group number that has no assignment.
        String out = run("sqlfile examples/multidim-data.sql", "login 10", "open bos_usrgrplist",
            "rowclick treeentryentity 0", "item tblassignrolemultilist", "print", "search 财务 usrgrpid.name", "print",
            "search G02 usrgrpid.number", "print");
        // The list opens in a new tab and is empty until a search is run.
        assertShows(part(out, "item tblassignrolemultilist", "search"),
            "form opened: list perm_usrgrprole_layout (MainNewTabPage, ADDNEW)", "list billlistap of perm_usrgrprole (0 rows):");
        assertShows(part(out, "search 财务", "search G02"), "(1 rows):", "0: id=ugr1 | usrgrpid.number=G01 | usrgrpid.name=财务组"
            + " | role.number=R02 | role.name=会计 | dimtype=bos_org | dimid.name=华东公司 | includesub=false");
        assertShows(after(out, "search G02"), "(0 rows):");
    }

    @Test
    public void theFilterPanelNeedsAConditionAndAtMostAHundredGroups() throws Exception {
        // Group ids 2000 through 2100 make 101 values, one over the limit of 100.
        StringBuilder many = new StringBuilder("filter usrgrpid.id=2000");
        for (int i = 2001; i <= 2100; i++) {
            many.append(',').append(i);
        }
        String out = byRole("filter", "print", "filter role.id=r2", "print", many.toString(), "print");
        assertShows(part(out, "filter", "filter role.id"),
            "error: “通用角色”、“用户组”、“权限控制类型”不能同时为空，请至少输入一项。", "(0 rows):");
        assertShows(part(out, "filter role.id", "filter usrgrpid.id"), "(1 rows):", "id=ugr1");
        // The oversized group filter is refused and the list shows no rows.
        assertShows(after(out, "filter usrgrpid.id"), "error: “用户组”不能超过100个。", "(0 rows):");
    }

    @Test
    public void theControlObjectPickerNeedsAControlTypeFirst() throws Exception {
        // Without a control type the dimension picker stays closed and only a tip is shown.
        String out = byRole("f7 dimtype.id", "print");
        assertShows(after(out, "f7 dimtype.id"), "tip: 请先设置“权限控制类型”。", "picker of dimtype.id: not opened");
    }

    @Test
    public void selectedRowsAreDeletedAfterTheLayoutsConfirmText() throws Exception {
        // Deletes first with no selection, then with row 0 selected. It then counts the remaining
        // user-group role rows and reads the delete log rows.
        String out = byRole("search R02 role.number", "item tbldel", "print", "select 0", "item tbldel", "print",
            "sql SELECT COUNT(*) AS n FROM t_perm_usrgrprole", "sql SELECT fbusi_type, fop FROM t_perm_log WHERE fop = 'delete'");
        assertShows(part(out, "item tbldel", "select 0"), "tip: 请至少选择一条数据。", "(1 rows):");
        // The layout's confirmation text and the success message must both appear. Exactly one
        // delete log row with this business type must be written.
        assertShows(after(out, "select 0"),
            "confirm delete text: 通用角色分配用户组记录删除后，所选用户组的对应权限也同步删除，确认删除？", "success: 执行成功（delete）",
            "(0 rows):", "n=0", "0: fbusi_type=common_role_assignusrgrplist_del | fop=delete\n  (1 rows)");
    }

    @Test
    public void exportFillsTheControlTypeColumn() throws Exception {
        String out = byRole("search R02 role.number", "export import_dimtype", "print");
        assertShows(after(out, "export"), "export row: id=ugr1 | role.number=R02",
            "import_dimtype=perm_ctrltype{id=ct1, bizobjectid=#bos_org, number=DIM_ORG");
    }

    @Test
    public void theRoleLinkOpensTheRolesAssignGroupsForm() throws Exception {
        // The role link of row 0 opens the role's group assignment form in edit mode, with group
        // 3001 on the right.
        String out = byRole("search R02 role.number", "rowclick 0 role_number", "print");
        assertShows(after(out, "rowclick"), "form opened: perm_roleassignusrgrp_mul (MainNewTabPage, EDIT)",
            "role = r2 会计", "0: right_usrgrp=3001 财务组");
    }

    @Test
    public void theGroupLinkOpensTheGroupsAssignRolesForm() throws Exception {
        String out = run("sqlfile examples/multidim-data.sql", "login 10", "open bos_usrgrplist",
            "rowclick treeentryentity 0", "item tblassignrolemultilist", "search G01 usrgrpid.number",
            "rowclick 0 usrgrpid_number", "print");
        // The group link opens the group's role form for group 3001, with r2 on the right.
        assertShows(after(out, "rowclick 0 usrgrpid_number"),
            "form opened: perm_usrgrpassignrole_mul (MainNewTabPage, EDIT)", "usrgrp = 3001 财务组", "0: right_role=r2 会计");
    }

    @Test
    public void theListsControllerLeavesOutTheRolesOfTheHiddenRoleGroup() throws Exception {
        // Assigns a role from the role group with the given id to group 3001. Searching G01 must
        // still show only ugr1.
        String out = byRole("sql INSERT INTO t_perm_role (fid, fnumber, fname, fenable, fgroupid) VALUES ('r9', 'R09', '隐藏', '1', '3G8DIP1FPT8X')",
            "sql INSERT INTO t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimtype, fdimid, fincludesub) VALUES ('ugr9', 3001, 'r9', 'bos_org', 100001, '0')",
            "search G01 usrgrpid.number", "print");
        assertShows(after(out, "search G01"), "(1 rows):", "0: id=ugr1 | role.number=R02");
    }
}
