/*
 * Exercises the common-role list end to end by building scripts of text commands (seed SQL, login,
 * open the list, select rows, click items, print, query tables) that run executes, then checking
 * fragments of the returned output with assertShows and assertNotShows. asAdmin supplies the usual
 * prefix, so each test lists only its own steps. Commands run in order and share one state across
 * logins. That is why several tests switch users mid-script and cut the output on echoed commands
 * such as "> login 1002" to check each user's part on its own.
 */
package kd.bos.permission.formplugin.plugin;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The common-role list (list perm_role, plug-in RoleListPlugin) on the data of examples/role-data.sql:
 * 出纳 r1 (gl, published to 总部管理员组), 会计 r2 (disabled), 系统管理 r3 (preset), 销售 r4 (used by a
 * business role); 张三 1001 and 李四 1002 are super admins, 钱七 1005 is no admin.
 */
public class RoleListPluginTest extends ScriptTestBase {

    /** Seeds the example data, logs 张三 in, opens the role list and runs the lines. */
    private static String asAdmin(String... lines) throws Exception {
        // Three slots more than the caller's lines hold the fixed prefix: with two lines the array
        // has five entries, the caller's at indices 3 and 4, and with none the script just opens
        // the list.
        String[] all = new String[lines.length + 3];
        all[0] = "sqlfile examples/role-data.sql";
        all[1] = "login 1001";
        all[2] = "list perm_role";
        // Copying at offset 3 keeps the prefix first, because the data must exist before the login
        // and the login must come before opening the list, which checks admin rights.
        System.arraycopy(lines, 0, all, 3, lines.length);
        return run(all);
    }

    /**
     * Uses run directly because the app-name edits must happen before anyone logs in, and the
     * non-admin user 1005 must try the list first.
     */
    @Test
    public void opensForAnAdminWithTheCurrentAppNamesAndRefusesANonAdmin() throws Exception {
        // 应收 has no name row: its number stands for the name
        String out = run("sqlfile examples/role-data.sql", "sql UPDATE t_meta_bizapp_l SET fname = '总账新' WHERE fid = 'APPGL'",
            "sql DELETE FROM t_meta_bizapp_l WHERE fid = 'APPAR'",
            "login 1005", "list perm_role", "print", "login 1001", "list perm_role", "print", "close");
        // The part after user 1005's login must show the list refused, with no form left open.
        assertShows(after(out, "login 1005"), "form not opened: list perm_role",
            "message: 当前用户不是管理员，不能使用此功能。", "== no form open");
        String shown = after(out, "login 1001");
        // Four rows are expected, R001's app name comes from the edited name row, and the two bar
        // items show the visibility an admin gets.
        assertShows(shown, "list billlistap of perm_role (4 rows)", "number=R001 | name=出纳 | bizdomain.name=总账新",
            "number=R004 | name=销售 | bizdomain.name=ar", "bar_assign_user: hidden", "bar_org_user: visible");
    }

    @Test
    public void exportFillsTheFunctionPermissionsAndAdminGroupsWithUserTypeNames() throws Exception {
        String out = asAdmin("export import_entry_funcperm entry_assign_admingrp", "print", "close");
        String shown = after(out, "export");
        // R003 exports an empty app name and empty entry lists, while R002 lists its two role
        // types joined by a comma.
        assertShows(shown, "number=R001 | name=出纳 | bizdomain.name=总账 | roletype=职员 |",
            "import_entry_funcperm=[import_ent=gl_voucher, import_permitem=QXX0001, import_app=gl, funcperm_entryid=rp1, import_cloud=FI]",
            "entry_assign_admingrp=[rolemodifiable=true, admingrp=AG01, admgrp_entryid=801]",
            "number=R002 | name=会计 | bizdomain.name=总账 | roletype=职员,商务伙伴",
            "import_permitem=QXX0002", "number=R003 | name=系统管理 | bizdomain.name= | roletype=职员 | enable=1 | issystem=true | import_entry_funcperm=[] | entry_assign_admingrp=[]");
    }

    @Test
    public void exportLeavesOutAPermissionWhoseItemIsGone() throws Exception {
        // Removing the permission item before the export leaves R002's function-permission entry
        // empty rather than dropping the row.
        String out = asAdmin("sql DELETE FROM t_perm_permitem WHERE fid = '4715a0df000000ac'",
            "export import_entry_funcperm", "print", "close");
        assertShows(after(out, "export"), "number=R002 | name=会计", "roletype=职员,商务伙伴 | enable=0 | issystem=false | import_entry_funcperm=[]");
    }

    @Test
    public void enableAndDisableSaveTheFlagAndWriteThePermissionLog() throws Exception {
        // Disables r1, then enables r2, then reads the stored flags and the permission log in id
        // order to prove each action was saved and logged.
        String out = asAdmin("select pk:r1", "item tbldisable", "select pk:r2", "item tblenable", "print",
            "sql SELECT fid, fenable FROM t_perm_role WHERE fid IN ('r1', 'r2') ORDER BY fid",
            "sql SELECT fbusi_type, fop, fform_identity, fafter_data FROM t_perm_log ORDER BY fid", "close");
        assertShows(after(out, "item tbldisable"), "success: 执行成功（disable）", "success: 执行成功（enable）",
            "0: fid=r1 | fenable=0", "1: fid=r2 | fenable=1",
            "fbusi_type=common_role_disable | fop=disable | fform_identity=perm_role",
            "{\"number\":\"R001\",\"roleId\":\"r1\",\"enable\":\"0\"}",
            "fbusi_type=common_role_enable | fop=enable", "{\"number\":\"R002\",\"roleId\":\"r2\",\"enable\":\"1\"}");
    }

    @Test
    public void deleteRefusesPresetAndBusinessRoleUsedRolesAndDeletesTheOthersWithTheirPermissions() throws Exception {
        // The three rows cover each case: r3 is preset, r4 is used by a business role, and r2 is
        // the one that may be deleted.
        String out = asAdmin("select pk:r3 pk:r4 pk:r2", "item tbldel", "print",
            "sql SELECT fid FROM t_perm_role ORDER BY fid",
            "sql SELECT COUNT(*) AS perms FROM t_perm_rolepermdetial WHERE froleid = 'r2'",
            "sql SELECT fbusi_type, fop_desc FROM t_perm_log WHERE fop = 'delete'", "close");
        String shown = after(out, "item tbldel");
        // After the delete the list shows three rows, r2's permission details count zero, and the
        // log describes the deleted role as its number followed by its id in brackets.
        assertShows(shown, "角色“R003”为预置角色，不能删除。", "角色“R004”已被业务角色引用，不能删除。",
            "list billlistap of perm_role (3 rows)", "fid=r1", "fid=r3", "fid=r4", "(3 rows)", "perms=0",
            "fbusi_type=common_role_del | fop_desc=R002 (r2)");
        // Checks only the output after the id query, so the earlier list print cannot hide a
        // leftover r2 row.
        assertNotShows(after(out, "sql SELECT fid FROM t_perm_role"), "fid=r2");
    }

    @Test
    public void newAndCopyOpenTheEditorInANewTabTheCopyWithTheRolesValues() throws Exception {
        String out = asAdmin("item tblnew", "print", "close", "select pk:r1", "do copy", "print", "close", "close");
        // A new role opens with use scope 2, whereas the copy below takes R001's scope 1, name,
        // app and permissions.
        assertShows(after(out, "item tblnew"), "form opened: perm_role_edit (MainNewTabPage, ADDNEW)",
            "perm_role_edit \"通用角色\" [ADDNEW]", "usescope = 2");
        String copy = after(out, "do copy");
        assertShows(copy, "form opened: perm_role_edit (MainNewTabPage, ADDNEW)", "number = R001", "name = 出纳",
            "bizdomain = APPGL 总账", "usescope = 1", "凭证 [gl_voucher|gl_voucher@APPGL#entity]");
    }

    @Test
    public void assignUsersNeedsExactlyOneRowAndOpensTheAssignFormInANewTab() throws Exception {
        // Runs the assign action three times: with an empty selection, with two rows, and with one
        // row; only the last should open the form.
        String out = asAdmin("select", "do donothing_roleassignorguser", "select pk:r1 pk:r4",
            "do donothing_roleassignorguser", "select pk:r1", "do donothing_roleassignorguser", "print", "close",
            "select pk:r1", "do donothing_roleassignuser", "print", "close", "close");
        assertShows(out, "error: 请选择要执行的数据。", "tip: 请选中一行。");
        assertShows(after(out, "do donothing_roleassignorguser"), "form opened: perm_roleorguser (MainNewTabPage, EDIT)");
        assertShows(after(out, "do donothing_roleassignuser"),
            "form opened: perm_roleassignuser_multi (MainNewTabPage, EDIT)");
    }

    @Test
    public void anotherAdminGetsTheLockedRoleReadOnlyAndTheListKeepsOpenWhileItsTabIsOpen() throws Exception {
        // User 1001 opens the assign form on r1 and keeps it open, and user 1002 tries the same
        // role. Back as 1001, closing the list is refused while the tab is open, so the tab and
        // then the list are closed. Finally 1002 tries again.
        String out = asAdmin("select pk:r1", "do donothing_roleassignorguser",
            "login 1002", "list perm_role", "select pk:r1", "do donothing_roleassignorguser", "print", "close", "close",
            "login 1001", "tabto perm_role", "close", "print",
            "tabto perm_roleorguser", "close", "close",
            "login 1002", "list perm_role", "select pk:r1", "do donothing_roleassignorguser", "print", "close", "close");
        // Cuts the output from the first 1002 login to the next 1001 login, where the lock still
        // holds, so the VIEW mode is not confused with the later EDIT.
        int first = out.indexOf("> login 1002");
        assertShows(out.substring(first, out.indexOf("> login 1001", first)),
            "message: 数据（r1）正在被用户1001执行“donothing_roleassignorguser”操作，请稍后再试。",
            "form opened: perm_roleorguser (MainNewTabPage, VIEW)");
        // The trailing newline matches the bare tabto perm_role command and not tabto
        // perm_roleorguser, which shares the prefix.
        assertShows(after(out, "tabto perm_role\n"),
            "message: 当前存在未关闭的“通用角色”编辑状态页签，请先关闭后再退出");
        // once 张三 closes his tab and the list, the list released the role lock: 李四 edits
        assertShows(after(out, "login 1002"), "form opened: perm_roleorguser (MainNewTabPage, EDIT)");
    }

    @Test
    public void batchAuthorisationRefusesAPresetRoleAndOpensForAnother() throws Exception {
        String out = asAdmin("select pk:r3", "do donothing_batchassignperm", "select pk:r1",
            "do donothing_batchassignperm", "print", "close", "close");
        assertShows(out, "tip: 预置角色不可修改，不支持批量追加授权。",
            "form opened: perm_rolebatchassignperm (MainNewTabPage, EDIT)");
        // Looks only at the output before r1 is selected, proving the preset role opened nothing.
        assertNotShows(out.substring(0, out.indexOf("> select pk:r1")), "form opened: perm_rolebatchassignperm");
    }

    @Test
    public void roleUserListsOpenInTheirOwnTabAndAreFocusedWhenOpenAgain() throws Exception {
        // Goes back to the list tab between the two clicks, so the second click meets an open
        // user-list tab and should activate it rather than open another.
        String out = asAdmin("do donothing_roleassignuserlist", "tabto perm_role", "do donothing_roleassignuserlist",
            "print", "close", "do donothing_roleassignusrgrplist", "print", "close", "close");
        assertShows(after(out, "do donothing_roleassignuserlist"),
            "form opened: list perm_roleuser_layout (MainNewTabPage", "form activated: perm_roleuser_layout");
        assertShows(after(out, "do donothing_roleassignusrgrplist"),
            "form opened: list perm_roleusrgrp_layout (MainNewTabPage");
    }

    @Test
    public void aRoleOpensFromItsLinkInEditOrViewAndTheListStaysOpenWhileItsTabIs() throws Exception {
        // Row 0 is r1: clicking its number opens the editor, a second click activates the open
        // tab, and closing the list is refused while the editor is open; user 1003 then opens the
        // same row in view mode.
        String out = run("sqlfile examples/role-data.sql", "login 1001", "list perm_role", "rowclick 0 number", "print",
            "tabto perm_role", "rowclick 0 number", "tabto perm_role", "close", "print", "tabto perm_role_edit", "close",
            "login 1003", "list perm_role", "rowclick 0 number", "print");
        String asZhang = out.substring(0, out.indexOf("> login 1003"));
        assertShows(asZhang, "form opened: perm_role_edit (MainNewTabPage, EDIT, pk r1)", "form activated: perm_role_edit",
            "message: 当前存在未关闭的“通用角色”编辑状态页签");
        assertShows(after(out, "login 1003"), "form opened: perm_role_edit (MainNewTabPage, VIEW, pk r1)");
    }

    @Test
    public void aNewRoleGoesIntoTheGroupFocusedInTheTree() throws Exception {
        // Focuses tree node RG1 before adding, then saves the new role and reads its group id
        // back.
        String out = asAdmin("node RG1", "print", "item tblnew", "set number R010", "set name 复核", "item bar_save tbmain",
            "sql SELECT fnumber, fgroupid FROM t_perm_role WHERE fnumber = 'R010'");
        // Between the node click and the new item, the list shows no rows for that group and the
        // tree shows the node with its number.
        assertShows(out.substring(out.indexOf("> node RG1"), out.indexOf("> item tblnew")), "list billlistap of perm_role (0 rows):", "        财务类 [RG1]");
        assertShows(after(out, "sql SELECT"), "0: fnumber=R010 | fgroupid=RG1");
    }

    @Test
    public void theOrgUserGroupAndUserOrgAssignFormsOpenForTheRole() throws Exception {
        String out = asAdmin("select pk:r1", "do donothing_roleassignuserorg", "close", "do donothing_roleassignorgusrgrp", "print");
        assertShows(out, "form opened: perm_roleuserorg (MainNewTabPage, EDIT)", "form opened: perm_roleorgusrgrp (MainNewTabPage, EDIT)");
        assertNotShows(out, "! error");
    }

    @Test
    public void aSecondAssignClickBringsTheOpenTabForwardAndKeepsTheList() throws Exception {
        // Returns to the role list between the two clicks, so the second click finds the assign
        // tab already open.
        String out = asAdmin("select pk:r1", "do donothing_roleassignusrgrp", "tabto perm_role list", "select pk:r1",
            "do donothing_roleassignusrgrp", "print");
        // The second click activates the existing tab, and the open-form line names the list and
        // that tab.
        assertShows(after(out, "print"), "form activated: perm_roleassignusrgrp_mul", "open: perm_role, perm_roleassignusrgrp_mul");
    }
}
