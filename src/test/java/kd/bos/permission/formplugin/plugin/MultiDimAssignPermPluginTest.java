/*
 * Script-driven tests of the multi-dimension assignment forms. Each test builds a list of script
 * lines, hands them to the inherited run and checks slices of the returned transcript with
 * assertShows and assertNotShows. Most tests go through asAdmin, which first seeds the example SQL
 * and logs in user 10. The rest seed and log in themselves so they can act as a non-admin (1001)
 * or as an admin with a narrower scope (1008). The transcript echoes each command as "> command",
 * and part cuts on those echoes so that an assertion sees only the output of the step it is about.
 * The steps share one database in order, so later sql lines read what earlier saves wrote.
 */
package kd.bos.permission.formplugin.plugin;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The shared jobs of the four multi-dimension assignment forms (MultiDimAssignPermPlugin), driven
 * through "user assigns roles" (perm_userassignrole_multi) and "role assigns users"
 * (perm_roleassignuser_multi) on the data of examples/multidim-data.sql: 张三 (1001) holds 出纳 (r1)
 * on 集团 (100000); 吴十 (1008) administers 华东公司 (100001) only.
 */
public class MultiDimAssignPermPluginTest extends ScriptTestBase {

    /**
     * Opens the user-assigns-roles form for user 1001 in EDIT status. Tests that close the form
     * reopen it with this same line, and opens for user 1003 build their pageId the same way.
     */
    private static final String OPEN_ZHANGSAN =
        "open perm_userassignrole_multi paramUserId=1001 pageId=root|perm_userassignrole_multi|1001 status=EDIT";

    /** Seeds the example data, logs the super admin in and runs the lines. */
    private static String asAdmin(String... lines) throws Exception {
        // Two extra slots at the front hold the seed line and the login line, and the caller's
        // lines follow them in order. For example, three lines give a five-line script.
        String[] all = new String[lines.length + 2];
        all[0] = "sqlfile examples/multidim-data.sql";
        all[1] = "login 10";
        System.arraycopy(lines, 0, all, 2, lines.length);
        return run(all);
    }

    /** The output from the first echo of the command up to the first echo of the next one after it. */
    private static String part(String out, String command, String next) {
        // Searching with the "> " prefix matches the echoed command rather than the same text
        // inside form output. Because indexOf stops at the first match, a command repeated in a
        // script is matched at its first use.
        int i = out.indexOf("> " + command);
        // The search for next starts two characters past i, so it cannot match the echo at i
        // itself when next begins with the same text as command.
        int j = out.indexOf("> " + next, i + 2);
        // When next never follows command, the slice runs to the end of the transcript.
        return out.substring(i, j < 0 ? out.length() : j);
    }

    /**
     * A non-admin is refused, but the special-user flag opens the form even for that user and
     * shows the user's role. As admin 10, an unable-info text supplied by the caller refuses the
     * open and is shown as the message.
     */
    @Test
    public void openIsRefusedToNonAdminsAndOnAnUnableInfoButNotForASpecialUser() throws Exception {
        String page = " pageId=root|perm_userassignrole_multi|1001";
        String out = run("sqlfile examples/multidim-data.sql", "login 1001",
            "open perm_userassignrole_multi paramUserId=1001" + page, "print",
            "open perm_userassignrole_multi paramUserId=1001 FormShowParam_ShowForSpecialUser=true" + page, "print",
            "close", "login 10",
            "open perm_userassignrole_multi paramUserId=1001 formShowParm_show_unableInfo=该用户已禁用。" + page, "print");
        // The slice ends at the second open, so it holds only the refusal of the plain open.
        assertShows(part(out, "login 1001", "open perm_userassignrole_multi paramUserId=1001 FormShowParam"),
            "form not opened: perm_userassignrole_multi", "message: 你不是管理员,无权限进行此操作");
        assertShows(part(out, "open perm_userassignrole_multi paramUserId=1001 FormShowParam", "close"),
            "form opened: perm_userassignrole_multi", "user = 1001 张三", "0: right_role=r1 出纳");
        assertShows(after(out, "login 10"), "form not opened: perm_userassignrole_multi", "message: 该用户已禁用。");
    }

    /**
     * Switch moves the left side from dims to subjects. After role r2 is added and left unsaved, a
     * second switch is refused and the new row stays.
     */
    @Test
    public void switchShowsTheSubjectsOnTheLeftUnlessChangesAreUnsaved() throws Exception {
        String out = asAdmin(OPEN_ZHANGSAN, "click switch", "print",
            "item baritem_left_role_add left_toolbar_role", "select pk:r2", "return", "click switch", "print");
        // This is the first print after the switch: r1 is the starred left row, its scope 100000
        // is on the right and the dims entry is empty.
        assertShows(part(out, "click switch", "item baritem_left_role_add"),
            "entry left_role_entry (1 rows):", "*0: left_role=r1 出纳",
            "0: right_dimtype=bos_org | right_dimnum=100000 集团", "entry left_dim_entry (0 rows):");
        // The output after the picker's return holds both the refusal tip and the unsaved r2 row
        // from the second switch.
        String refused = after(out, "return");
        assertShows(refused, "tip: 存在数据变更，切换视图前请先进行“保存”操作。", "1: left_role=r2 会计");
    }

    @Test
    public void anAddedScopeTabIsSelectedAndTheAddDialogNeedsALeftRowOnTheRight() throws Exception {
        // The dialog returns the dim type key and its caption joined by "|". These become the new
        // tab's key and its page caption, as the next assertion shows.
        String out = asAdmin(OPEN_ZHANGSAN, "click left_adddimtab", "print", "return \"bos_bizpartner|商务伙伴\"",
            "print");
        assertShows(after(out, "click left_adddimtab"), "form opened: perm_add_auth_scope (Modal, ADDNEW)");
        assertShows(after(out, "return"), "dimtype = bos_bizpartner",
            "left_dim_tab: active tab bos_bizpartner; page bos_org \"组织\"; page bos_bizpartner \"商务伙伴\"",
            "entry left_dim_entry (0 rows):");
        // in the subjects view (the first left row selected) the right side's add is open; in
        // the dims view without a left row it is refused
        String noLeft = asAdmin("open perm_userassignrole_multi paramUserId=1003 "
            + "pageId=root|perm_userassignrole_multi|1003 status=EDIT", "click right_adddimtab", "print");
        // User 1003 opens in the dims view with no left row, so the right-side add gives a tip and
        // opens no dialog.
        assertShows(after(noLeft, "click right_adddimtab"), "tip: 请先勾选左侧分录内容。");
        assertNotShows(after(noLeft, "click right_adddimtab"), "form opened: perm_add_auth_scope");
    }

    /**
     * The org tab holds data, so deleting it is refused. An added, empty partner tab is deleted
     * and focus returns to bos_org. For user 1003 the only tab cannot be deleted.
     */
    @Test
    public void aScopeTabIsDeletedOnlyWhenEmptyAndThereMustBeOne() throws Exception {
        String out = asAdmin(OPEN_ZHANGSAN, "click left_deldimtab", "click left_adddimtab",
            "return \"bos_bizpartner|商务伙伴\"", "click left_deldimtab", "print", "close", "confirm Yes",
            "open perm_userassignrole_multi paramUserId=1003 pageId=root|perm_userassignrole_multi|1003 status=EDIT",
            "click left_deldimtab", "print", "click left_deldimtab", "print");
        // This slice spans the whole first session, up to the close that discards its changes, and
        // covers both delete attempts.
        String deleted = part(out, "login 10", "close");
        assertShows(deleted, "tip: 当前页签下存在分配的权限数据，请先清除权限数据。");
        // the empty 商务伙伴 tab goes, 组织 gets the focus again with its rows
        assertShows(deleted, "dimtype = bos_org", "left_dim_tab: active tab bos_org; page bos_org \"组织\"\n",
            "*0: left_dimtype=bos_org | left_dimnum=100000 集团");
        // Both deletes for user 1003 are refused, and neither print lists an active tab.
        String lastTab = after(out, "open perm_userassignrole_multi paramUserId=1003");
        assertShows(lastTab, "tip: 没有“权限控制类型”页签可删除。");
        assertNotShows(lastTab, "left_dim_tab: active tab");
    }

    /**
     * The org picker lists only orgs that are not yet left rows, and a picked org becomes a left
     * row with no roles. For user 1003, the right-side add fails without a chosen role, and the
     * left-side add fails once the only tab is gone.
     */
    @Test
    public void addingDimsOffersOnlyTheMissingOnesAndNeedsAScopeAndASubject() throws Exception {
        String out = asAdmin(OPEN_ZHANGSAN, "item baritem_left_dim_add left_toolbar_dim", "print", "select pk:100001",
            "return", "print", "close", "confirm Yes",
            "open perm_userassignrole_multi paramUserId=1003 pageId=root|perm_userassignrole_multi|1003 status=EDIT",
            "click switch", "item baritem_right_dim_add right_toolbar_dim", "click switch", "click left_deldimtab",
            "item baritem_left_dim_add left_toolbar_dim", "print");
        // This slice is the picker as opened, before anything is selected.
        String picker = part(out, "item baritem_left_dim_add left_toolbar_dim", "select");
        assertShows(picker, "list billlistap of bos_org (2 rows):", "0: id=100001", "1: id=100002");
        assertNotShows(picker, "id=100000");
        assertShows(part(out, "return", "close"), "*1: left_dimtype=bos_org | left_dimnum=100001 华东公司",
            "entry right_role_entry (0 rows):");
        // Both errors come from user 1003's session. Neither of its add commands opens the org
        // list.
        String refused = after(out, "open perm_userassignrole_multi paramUserId=1003");
        assertShows(refused, "error: 当前未选择“通用角色”。", "error: 请先新增授权范围。");
        assertNotShows(refused, "form opened: list bos_org");
    }

    /**
     * Clearing include-sub-orgs for all right rows is saved as 0. On a new left row with no roles,
     * setting it has nothing to act on. Admin 1008, whose scope excludes 100000, is refused and
     * the row stays false.
     */
    @Test
    public void includeSubOrgsForAllRightRowsIsSavedAndNeedsRowsAndTheAdminsScope() throws Exception {
        String out = asAdmin(OPEN_ZHANGSAN, "item role_all_notinclude right_toolbar_role", "print",
            "item baritem_save toolbarap", "sql SELECT fisincludesuborg FROM t_perm_userrole WHERE fid = 'ur1'",
            "item baritem_left_dim_add left_toolbar_dim", "select pk:100001", "return",
            "item role_all_include right_toolbar_role", "print", "close", "confirm Yes",
            "login 1008", "open perm_roleassignuser_multi roleId=r1 pageId=r1-assignDimUser-root status=EDIT",
            "item user_all_include right_toolbar_user", "print", "close");
        assertShows(after(out, "item role_all_notinclude"), "success: 全部数据已取消设置“分配组织及下级”。",
            "0: right_role=r1 出纳 | role_includesuborg=false");
        // This is the stored flag of the seeded assignment ur1 after the save.
        assertShows(after(out, "item baritem_save"), "fisincludesuborg=0");
        // 华东公司 (just added) holds no roles yet
        assertShows(after(out, "item role_all_include"), "tip: 没有可执行的数据。");
        // The refusal names the org outside admin 1008's scope, and the user row keeps
        // include-sub-orgs false.
        assertShows(after(out, "login 1008"), "tip: 组织“集团”不在当前管理员的管辖范围内，不能“设置全分配”。",
            "0: right_user=1001 张三 | user_includesuborg=false");
    }

    /**
     * Row deletions touch only the form until a save. Each save then removes the matching
     * assignments, first one role and then every role under the deleted scope.
     */
    @Test
    public void removedRowsAreDeletedByTheSave() throws Exception {
        // 张三 holds 会计 on 集团 too; 出纳 (right row 0) goes, then 集团 (the left row) as a whole
        String out = asAdmin("sql INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid, fisincludesuborg,"
                + " fsource, fendtime) VALUES ('ur2', 1001, 'r2', 'bos_org', 100000, '0', '2', '2999-12-31 23:59:59')",
            OPEN_ZHANGSAN, "select right_role_entry 0", "do deleteentry_rightrole", "print",
            "item baritem_save toolbarap",
            "sql SELECT froleid, forgid FROM t_perm_userrole WHERE fuserid = 1001 ORDER BY froleid",
            "select left_dim_entry 0", "do deleteentry_leftdim", "print",
            "item baritem_save toolbarap", "sql SELECT COUNT(*) AS n FROM t_perm_userrole WHERE fuserid = 1001");
        // Only r2 remains on the right before the first save.
        assertShows(part(out, "do deleteentry_rightrole", "item baritem_save"), "entry right_role_entry (1 rows):",
            "0: right_role=r2 会计");
        String first = after(out, "sql SELECT froleid, forgid");
        // After the first save, one assignment is left: r2 on 100000.
        assertShows(first, "0: froleid=r2 | forgid=100000", "(1 rows)");
        assertShows(after(out, "do deleteentry_leftdim"), "entry left_dim_entry (0 rows):");
        // Deleting the left scope row and saving removes every assignment of user 1001.
        assertShows(after(out, "sql SELECT COUNT(*)"), "n=0");
    }

    /**
     * Admin 1008 opens role r1 and tries to delete the 100000 scope row, which is outside this
     * admin's charge.
     */
    @Test
    public void anAdminCannotRemoveADimOutsideHisCharge() throws Exception {
        String out = run("sqlfile examples/multidim-data.sql", "login 1008",
            "open perm_roleassignuser_multi roleId=r1 pageId=r1-assignDimUser-root status=EDIT", "select left_dim_entry 0",
            "item baritem_left_dim_delete left_toolbar_dim", "print", "close");
        // The tip refuses the delete, and the scope row and its user both remain.
        assertShows(after(out, "item baritem_left_dim_delete"), "tip: 组织“集团”不在当前管理员的管辖范围内，不能“删除”。",
            "*0: left_dimtype=bos_org | left_dimnum=100000 集团", "0: right_user=1001 张三");
    }

    /**
     * Validity checks need the validate-time parameter, so it is switched on before the form
     * opens. Each refused edit keeps the previous value of the cell.
     */
    @Test
    public void validityPeriodsMustBeOrderedAndNotPastAndARefusedEditSkipsTheNextSave() throws Exception {
        // The parameter update is followed by a cache clear from the user-group list before the
        // form opens, so the form reads the changed value.
        String out = asAdmin(
            "sql UPDATE t_bas_sysparameter SET fdata = '{\"enablepermlog\":true,\"enablevalidatetime\":true}' WHERE fid = 1",
            "list bos_usergroup_user", "item btn_clearcache", "close", OPEN_ZHANGSAN, "select right_role_entry 0", "set role_endtime \"2000-01-01 00:00:00\" 0", "print",
            "set role_endtime \"2099-01-01 00:00:00\" 0",
            "set role_starttime \"2099-06-01 00:00:00\" 0", "print",
            "set role_starttime \"2098-01-01 00:00:00\" 0", "set role_endtime \"2097-01-01 00:00:00\" 0", "print",
            "item baritem_save toolbarap",
            "sql SELECT fstarttime, fendtime FROM t_perm_userrole WHERE fid = 'ur1'",
            "item baritem_save toolbarap", "sql SELECT fstarttime, fendtime FROM t_perm_userrole WHERE fuserid = 1001");
        String start = after(out, "set role_starttime \"2099-06-01 00:00:00\" 0");
        // A start of 2099-06 after an end of 2099-01 is refused, and the start stays empty.
        assertShows(start, "error: 第1行的“生效时间”需小于“失效时间”。",
            "role_starttime= | role_endtime=2099-01-01 00:00:00");
        String end = after(out, "set role_endtime \"2097-01-01 00:00:00\" 0");
        // An end of 2097 before a start of 2098 is refused, and the end stays 2099-01.
        assertShows(end, "error: 第1行的“失效时间”需大于“生效时间”。",
            "role_starttime=2098-01-01 00:00:00 | role_endtime=2099-01-01 00:00:00");
        String past = part(out, "set role_endtime \"2000-01-01 00:00:00\" 0", "set role_endtime");
        // A past end date is refused and never shows in the row.
        assertShows(past, "error: 第1行的“失效时间”需大于当前时间。", "*0: right_role=r1 出纳");
        assertNotShows(past, "role_endtime=2000-01-01");
        // the first save after a refused edit is skipped, the next writes the accepted period
        String skipped = after(out, "sql SELECT fstarttime, fendtime FROM t_perm_userrole WHERE fid = 'ur1'");
        // The first save left the stored period as seeded: no start and the far-future end.
        assertShows(skipped, "fstarttime= | fendtime=2999-12-31 23:59:59.0");
        assertShows(after(out, "sql SELECT fstarttime, fendtime FROM t_perm_userrole WHERE fuserid = 1001"),
            "fstarttime=2098-01-01 00:00:00.0 | fendtime=2099-01-01 00:00:00.0");
    }

    /**
     * With no roleId on the page and no role chosen, the permission query opens nothing. After
     * role r1 is set, the same item opens the overview list as a modal.
     */
    @Test
    public void aRolesPermissionsAreShownOnlyOnceARoleIsChosen() throws Exception {
        String out = asAdmin("open perm_roleassignuser_multi pageId=x-assignDimUser-root status=EDIT",
            "item baritem_queryperm toolbarap", "print", "set role r1", "item baritem_queryperm toolbarap", "print");
        assertNotShows(part(out, "open perm_roleassignuser_multi", "set role"), "perm_rolerightoverview");
        assertShows(after(out, "set role r1"), "form opened: list perm_rolerightoverview (Modal");
    }

    /**
     * Saving is refused for a scope with no roles and for a role with no scopes. The assignment
     * count stays at the one seeded row, and no job-progress form appears.
     */
    @Test
    public void saveRefusesADimOrASubjectLeftWithoutAssignments() throws Exception {
        String out = asAdmin(OPEN_ZHANGSAN, "item baritem_left_dim_add left_toolbar_dim", "select pk:100002", "return",
            "item baritem_save toolbarap", "print", "close", "confirm Yes", OPEN_ZHANGSAN, "click switch",
            "item baritem_left_role_add left_toolbar_role", "select pk:r2", "return", "item baritem_save toolbarap",
            "print", "sql SELECT COUNT(*) AS n FROM t_perm_userrole");
        // This slice starts at the first save, so it also contains the second save's tip and the
        // final count.
        String dims = after(out, "item baritem_save toolbarap");
        // This slice is cut at close, so it holds only the first save's tip about org 华南公司.
        assertShows(part(out, "item baritem_save toolbarap", "close"), "tip: 组织：“华南公司”未添加通用角色。");
        assertShows(dims, "tip: 通用角色“会计”存在为空的授权范围。", "n=1");
        assertNotShows(out, "form opened: bos_jobprogress");
    }

    /**
     * The form is opened from the user list for zhangsan. A role row is deleted, then close asks.
     * No keeps the form open, and Yes closes it. Admin 1008 can then open the same user's form
     * with no message about user 10.
     */
    @Test
    public void closingWithUnsavedChangesAsksAndYesClosesAndFreesTheLock() throws Exception {
        String out = asAdmin("list bos_usergroup_user", "item btn_assign_comrolelist", "search zhangsan user.number",
            "rowclick 0 user_number", "select right_role_entry 0", "do deleteentry_rightrole", "close", "print",
            "confirm No", "close", "confirm Yes", "print", "login 1008", "rowclick 0 user_number", "print");
        // This is the confirm text with its callback id, and the form still open in EDIT.
        assertShows(part(out, "close", "confirm No"), "confirm: 数据已经改变，是否继续退出？ [Yes/No] (callBackId_close)",
            "perm_userassignrole_multi \"用户分配通用角色\" [EDIT]");
        assertShows(after(out, "confirm Yes"), "form closed: perm_userassignrole_multi");
        String next = after(out, "login 1008");
        assertShows(next, "form opened: perm_userassignrole_multi (MainNewTabPage, EDIT)");
        assertNotShows(next, "正在被用户10执行");
        // nothing was saved
        assertShows(run("sql SELECT COUNT(*) AS n FROM t_perm_userrole"), "n=1");
    }

    /**
     * Picking a role before any change asks nothing. After user 1002 is added, picking asks first,
     * and No keeps role r1 and the added row.
     */
    @Test
    public void switchingTheRoleWithUnsavedChangesAsksFirst() throws Exception {
        String out = asAdmin("open perm_roleassignuser_multi roleId=r1 pageId=r1-assignDimUser-root status=EDIT",
            "f7 role", "print", "item baritem_right_user_add right_toolbar_user", "select pk:1002", "return",
            "f7 role", "print", "confirm No", "print");
        assertNotShows(part(out, "f7 role", "item baritem_right_user_add"), "是否继续切换角色");
        assertShows(after(out, "f7 role"), "confirm: 数据已经改变，是否继续切换角色？ [Yes/No] (callbckid_rolenum)");
        assertShows(after(out, "confirm No"), "role = r1 出纳", "1: right_user=1002 李四");
    }
}
