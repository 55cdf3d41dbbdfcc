/*
 * Exercises the list of users by user group through scripted sessions on the example data. Most
 * tests start from asAdmin, which seeds the data, logs user 10 in and opens bos_usergroup_user
 * before running their own lines. Others call run directly to log in other users, change rows
 * first, or open the list with show parameters. Each test then checks the printed text after one
 * command: tips, errors, opened forms and their fields, tree focus, row counts and SQL results.
 * Some tests rely on state earlier lines leave behind, such as a form still open, a cached
 * parameter or the node in focus.
 */
package kd.bos.permission.formplugin.plugin;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * Users by user group (list bos_usergroup_user, plug-in UserGroupTreeListPlugin): who may open it,
 * browsing by group, the group buttons and the user buttons, on the data of
 * examples/usergroup-data.sql.
 */
public class UserGroupTreeListPluginTest extends ScriptTestBase {

    /**
     * This is the id the tree prints for its root node 全部. The group buttons refuse it with the
     * tip "请先选中“用户组”节点".
     */
    private static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /** Seeds the example data, logs the super admin in, opens the list and runs the lines. */
    private static String asAdmin(String... lines) throws Exception {
        // Same layout as the other list tests: three setup lines, then the caller's lines from
        // index 3.
        String[] all = new String[lines.length + 3];
        all[0] = "sqlfile examples/usergroup-data.sql";
        all[1] = "login 10";
        all[2] = "list bos_usergroup_user";
        System.arraycopy(lines, 0, all, 3, lines.length);
        return run(all);
    }

    @Test
    public void openIsRefusedToNonAdminsAndShowsAnAdminOnlyTheUsersInHisCharge() throws Exception {
        // Three logins in one session: 1002 is refused the form, 1008 sees only the users in his
        // charge, and 10 sees all users except those filtered out.
        String out = run("sqlfile examples/usergroup-data.sql", "login 1002", "list bos_usergroup_user", "print",
            "login 1008", "list bos_usergroup_user", "print", "close", "login 10", "list bos_usergroup_user", "print");
        assertShows(after(out, "login 1002"), "form not opened: list bos_usergroup_user",
            "message: 当前用户不是管理员，不能使用此功能。");
        String charged = after(out, "login 1008");
        assertShows(charged, "billlistap of bos_usergroup_user (3 rows)", "name=王五", "name=周九", "name=吴十");
        // The output after "login 1008" runs on into the admin's part, which does list 张三, so the
        // check is cut at the echoed close.
        assertNotShows(charged.substring(0, charged.indexOf("> close")), "name=张三");
        String all = after(out, "login 10");
        // preset accounts and the disabled 孙八 are left out; single-org buttons only
        assertShows(all, "billlistap of bos_usergroup_user (7 rows)", "baritem_assignperm: visible",
            "baritem_assignpermmulti: hidden", "usrgrpstd: hidden");
        assertNotShows(all, "name=孙八", "id=10 |");
    }

    @Test
    public void aGroupNodeListsItsUsersWithOrWithoutSubGroupsAndTheFastSearchNarrowsThem() throws Exception {
        // With children on, 3001 lists 张三 and 李四, which is 2 rows; with children off, only 张三
        // belongs to 3001 itself. Children are turned back on and the root is focused before the
        // fast search, so "张" is matched across all users.
        String out = asAdmin("node 3001", "print", "set chkincludechild false", "print",
            "set chkincludechild true", "node " + ROOT, "search 张", "print");
        assertShows(after(out, "node 3001"), "(2 rows)", "name=张三", "name=李四");
        String own = after(out, "set chkincludechild false");
        assertShows(own, "(1 rows)", "name=张三");
        assertNotShows(own.substring(0, own.indexOf("> set chkincludechild true")), "name=李四");
        assertShows(after(out, "search 张"), "(1 rows)", "name=张三");
    }

    @Test
    public void newGroupOpensUnderTheFocusedNodeAndIsSaved() throws Exception {
        // The new form takes the focused node 3001 as parent and the default classification. The
        // saved row is then read back from t_sec_usergroup to confirm both were stored.
        String out = asAdmin("node 3001", "click btnnew", "print", "set number G0103", "set name 审计组", "do save",
            "close", "sql SELECT fnumber, fparentid, fusrgrpstdid FROM t_sec_usergroup WHERE fnumber = 'G0103'");
        assertShows(after(out, "click btnnew"), "form opened: bos_usrgrp (MainNewTabPage, ADDNEW)",
            "parent = 3001 财务部", "usrgrpstd = 1404221671421785088 未分类",
            "0: fnumber=G0103 | fparentid=3001 | fusrgrpstdid=1404221671421785088");
    }

    @Test
    public void editOpensTheFocusedGroupButNotTheRoot() throws Exception {
        // The root click comes first and must yield only the tip. Focusing 3002 then opens that
        // group in EDIT mode.
        String out = asAdmin("node " + ROOT, "click btnedit", "node 3002", "click btnedit", "print");
        assertShows(out, "tip: 请先选中“用户组”节点。", "form opened: bos_usrgrp (MainNewTabPage, EDIT, pk 3002)",
            "name = 会计组");
    }

    @Test
    public void deleteRefusesTheRootAndAGroupWithEnabledUsersAndDeletesOthersAfterTheConfirm() throws Exception {
        // 出纳组 holds only the disabled 孙八, which does not block the delete
        String out = asAdmin("node " + ROOT, "click btndel", "node 3001", "click btndel", "node 3003", "click btndel",
            "confirm Yes", "print", "sql SELECT fid FROM t_sec_usergroup ORDER BY fid",
            "sql SELECT COUNT(*) AS staff FROM t_sec_usergroupstaff WHERE fusergroupid = 3003");
        String shown = after(out, "node " + ROOT);
        assertShows(shown, "tip: 请先选中“用户组”节点。", "tip: 用户组“财务部”删除不成功，因为该用户组下还存在用户。",
            "confirm: 您确认删除用户分组 “出纳组”？", "success: 删除成功。", "staff=0");
        String rows = after(out, "sql SELECT fid FROM t_sec_usergroup");
        // Only 3003 goes, so the other groups stay: 5 rows remain.
        assertShows(rows, "fid=3001", "fid=3002", "(5 rows)");
        assertNotShows(rows, "fid=3003");
        assertNotShows(after(out, "print"), "出纳组 [3003]");
    }

    @Test
    public void refreshReloadsTheTreeAndKeepsTheFocusedGroup() throws Exception {
        // The new group is written straight to the tables, bypassing the form, so only the refresh
        // can bring it into the tree. Focus on 3002 must survive, and its list still shows its
        // single user 李四.
        String out = asAdmin("node 3002", "sql INSERT INTO t_sec_usergroup (fid, fnumber, fparentid, fusrgrpstdid)"
                + " VALUES (3006, 'G04', 0, 1404221671421785088)",
            "sql INSERT INTO t_sec_usergroup_l (fpkid, fid, flocaleid, fname) VALUES ('g3006', 3006, 'zh_CN', '新组')",
            "item btn_refresh", "print");
        assertShows(after(out, "item btn_refresh"), "新组 [3006]", "treeview: focus 3002", "(1 rows)", "name=李四");
    }

    @Test
    public void roleFormsOpenForTheSelectedUserUnderHisLock() throws Exception {
        // The admin's multi-role form for 1003 stays open, which holds the assignrole lock. When
        // 1008 opens the same user, he is told user 10 holds it and gets the form in VIEW mode.
        // The three closes at the end close the forms and lists left open.
        String out = asAdmin("select pk:1003", "item btn_allocpremmulti", "login 1008", "list bos_usergroup_user",
            "select pk:1003", "item btn_allocpremmulti", "print", "close", "close", "close");
        // The first occurrence of "login 10" is the admin login of the setup, so this check covers
        // the whole output.
        assertShows(after(out, "login 10"), "form opened: perm_userassignrole_multi (MainNewTabPage, EDIT)");
        String locked = after(out, "login 1008");
        assertShows(locked, "message: 数据（1003）正在被用户10执行“assignrole”操作，请稍后再试。",
            "form opened: perm_userassignrole_multi (MainNewTabPage, VIEW)", "user = 1003 王五");
    }

    @Test
    public void businessRoleFormOpensForTheSelectedUser() throws Exception {
        // Closing the business-role form asks for confirmation, answered Yes to finish the
        // session.
        String out = asAdmin("select pk:1002", "item btn_assign_bizrole", "print", "close", "confirm Yes");
        assertShows(after(out, "item btn_assign_bizrole"),
            "form opened: perm_user_assignbizrole (MainNewTabPage, EDIT)", "user = 1002 李四");
    }

    @Test
    public void directGrantOpensFromTheButtonAndFromTheRowLinkButNotForARobot() throws Exception {
        // rowclick takes a zero-based row: row 1 is 李四 and row 3 is the robot user, which is
        // refused direct grants.
        String out = asAdmin("select pk:1001", "item baritem_assignpermmulti", "print", "close", "rowclick 1", "print",
            "close", "rowclick 3", "print");
        assertShows(after(out, "item baritem_assignpermmulti"),
            "form opened: perm_direct_perm_multi (MainNewTabPage, EDIT)", "user = 1001 张三");
        assertShows(after(out, "rowclick 1"), "form opened: perm_direct_perm_multi (MainNewTabPage, EDIT)",
            "user = 1002 李四");
        assertShows(after(out, "rowclick 3"), "error box: “机器人用户”不可直接授权。");
    }

    @Test
    public void directDenialFormOpensForTheSelectedUser() throws Exception {
        String out = asAdmin("select pk:1002", "item btn_directdisfunmulti", "print");
        assertShows(after(out, "item btn_directdisfunmulti"),
            "form opened: perm_direct_disperm_multi (MainNewTabPage, EDIT)");
    }

    @Test
    public void userAssignmentButtonsRefuseNoUserARobotSeveralUsersAndYourself() throws Exception {
        // Each step hits a different refusal in order: nothing selected on the root, robot 1004
        // for both role kinds, and two users where one row is required. Finally, 1008 selects
        // himself, where self-assignment is refused.
        String out = asAdmin("node " + ROOT, "item btn_allocpremmulti", "select pk:1004", "item btn_allocpremmulti",
            "select pk:1004", "item btn_assign_bizrole", "select pk:1001 pk:1002", "item btn_allocpremmulti",
            "login 1008", "list bos_usergroup_user", "select pk:1008", "item btn_allocpremmulti", "print");
        assertShows(out, "tip: 请先勾选“用户”。", "error box: “机器人用户”不可通过“通用角色”进行授权。",
            "error box: “机器人用户”不可通过“业务角色”进行授权。", "tip: 请选中一行。", "error: 不允许给自己授权。");
        assertNotShows(out, "form opened: perm_userassignrole_multi", "form opened: perm_user_assignbizrole");
    }

    @Test
    public void perUserAssignmentListsOpenInNewTabs() throws Exception {
        // Each of the four list buttons is closed before the next one opens, and each must open
        // its list in a new tab.
        String out = asAdmin("item btn_assign_comrolelist", "close", "item btn_assign_busirolelist", "close",
            "item btn_userdirectlist", "close", "item btn_userdirectdislist", "print");
        assertShows(out, "form opened: list perm_userrole_layout (MainNewTabPage",
            "form opened: list perm_userbusirole_layout (MainNewTabPage",
            "form opened: list perm_userpermdetail (MainNewTabPage",
            "form opened: list perm_direct_disperm (MainNewTabPage");
    }

    @Test
    public void copyPermissionsOpensForAUserButNotForARobot() throws Exception {
        // The robot 1004 is refused first. For 1001, the copy dialog opens with him as source, and
        // its user picker leaves out both the source user and the logged-in user 10.
        String out = asAdmin("select pk:1004", "item btn_copyperm", "select pk:1001", "item btn_copyperm", "print");
        assertShows(out, "error box: “机器人用户”不可复制权限。", "form opened: bos_copyperm (Modal, ADDNEW)",
            "originuser = 1001 张三", "picker filter: (id not in ([1001, 10]) AND usertype != '6')");
    }

    @Test
    public void chatStartsWithTheUsersThatHaveAnAccountAndNamesTheMissingOnes() throws Exception {
        // The first click has no selection and gives the tip. Of 1001 and 1007, only 1001 has a
        // chat account, so the error is shown and the chat request carries just his openId.
        String out = asAdmin("item tbn_share", "select pk:1001 pk:1007", "item tbn_share", "print");
        assertShows(out, "tip: 请先勾选“用户”。",
            "error: 获取人员的云之家账号失败，请先执行“云之家差异对比”的“同步云之家账号”操作。",
            "chat request: createAndChat {chattype=chat_pc, openId=open-1001, userName=}");
    }

    @Test
    public void clearingTheCacheMakesAChangedParameterTakeEffectOnPasswordReset() throws Exception {
        // This is the parameter value written back at the end, followed by a cache clear, so the
        // change made in this test does not outlast it.
        String on = "{\"enablepermlog\":true,\"resetinitpwd\":true,\"initpassword\":\"Init#2026\"}";
        // The order matters. The first reset uses the cached parameter (initial password,
        // confirm). After the SQL update the reset still confirms, because the cache is stale.
        // Only after btn_clearcache does the turned-off parameter take effect and open the
        // password dialog.
        String out = asAdmin("item btn_clearcache", "select pk:1001", "item btn_resetpwd", "confirm Cancel",
            "print", "sql UPDATE t_bas_sysparameter SET fdata = '{\"resetinitpwd\":false}' WHERE fid = 1",
            "item btn_resetpwd", "confirm Cancel", "item btn_clearcache", "item btn_resetpwd", "print",
            "return \"张三的密码已设置。\"", "print",
            "sql UPDATE t_bas_sysparameter SET fdata = '" + on + "' WHERE fid = 1", "item btn_clearcache");
        // This slice starts at the parameter update, so it proves the stale confirm, the cache
        // clear and the dialog all follow it.
        String cached = after(out, "sql UPDATE t_bas_sysparameter SET fdata = '{\"resetinitpwd\":false}'");
        assertShows(cached, "confirm: 重置密码后，用户的密码将恢复为初始密码", "success: 权限缓存已清理。",
            "form opened: bos_passwordsetting (Modal, ADDNEW)");
        // with the parameter off, the dialog sets one password and its answer is shown on the list
        assertShows(after(out, "return"), "success: 张三的密码已设置。");
    }

    @Test
    public void unlockResetsLockedUsersAndReportsTheOthers() throws Exception {
        // Three cases: locked 1001 unlocks, unlocked 1002 gets the tip, and 1002 with 1003 gives
        // the summary of 2 users with 1 unlocked. Each user handled writes its own log row with
        // result 1 or 0.
        String out = asAdmin("select pk:1001", "item btn_unlock", "select pk:1002", "item btn_unlock",
            "select pk:1002 pk:1003", "item btn_unlock", "print", "confirm OK",
            "sql SELECT fid, fislocked, ferrcount FROM t_sec_user WHERE fid IN (1001, 1003) ORDER BY fid",
            "sql SELECT fop_desc, fop_result FROM t_perm_log WHERE fop_key = 'unlock' ORDER BY fid");
        assertShows(out, "success: 解锁成功。", "tip: 用户未锁定，无需解锁。",
            "confirm: 共2个用户，成功解锁1个用户，1个用户未锁定", "0: fid=1001 | fislocked=0 | ferrcount=0",
            "1: fid=1003 | fislocked=0 | ferrcount=0", "fop_desc=用户：zhangsan 解锁成功。 | fop_result=1",
            "fop_desc=用户：lisi，未锁定，无需解锁。 | fop_result=0", "fop_desc=用户：wangwu 解锁成功。 | fop_result=1");
    }

    @Test
    public void resetPasswordSetsTheInitialPasswordAndWarnsOfUsersWithoutPhoneOrMail() throws Exception {
        // Both passwords are stored as 64-character values. 李四 is named in the tip because he has
        // neither phone nor mail.
        String out = asAdmin("select pk:1001 pk:1002", "item btn_resetpwd", "confirm Yes", "print",
            "sql SELECT fid, LENGTH(fpassword) AS hashlen FROM t_sec_user WHERE fid IN (1001, 1002) ORDER BY fid");
        assertShows(after(out, "confirm Yes"), "success: 已将2个用户的密码重置为初始密码，用户下次登录时需修改密码。",
            "tip: 用户手机和邮箱均未设置，无法通过找回密码设置新密码，请补充手机或邮箱信息。\\n\\n李四  lisi",
            "0: fid=1001 | hashlen=64", "1: fid=1002 | hashlen=64");
    }

    @Test
    public void resetPasswordRefusesMoreThanTwentyUsersAndYourself() throws Exception {
        // Ids 2001 through 2021 make 21 users, one more than the limit of 20 for a batch reset.
        StringBuilder many = new StringBuilder("select");
        for (int i = 2001; i <= 2021; i++) {
            many.append(" pk:").append(i);
        }
        // SYSTEM_RANGE yields one row per id from 2001 to 2021, so all 21 users exist before they
        // are selected.
        String out = run("sqlfile examples/usergroup-data.sql",
            "sql INSERT INTO t_sec_user (fid, fnumber, fusername, fenable, fisforbidden, fislocked)"
                + " SELECT X, 'u' || X, 'u' || X, '1', '0', '0' FROM SYSTEM_RANGE(2001, 2021)",
            "login 10", "list bos_usergroup_user", many.toString(), "item btn_resetpwd", "login 1008",
            "list bos_usergroup_user", "select pk:1008", "item btn_resetpwd", "print");
        assertShows(out, "tip: 批量重置密码不能超过20个用户。", "tip: 不能对自己重置密码，请通过【个人设置-修改密码】处理。");
        assertNotShows(out, "confirm: 重置密码后");
    }

    @Test
    public void passwordStrategyOpensTheUserOfOneSelectedRow() throws Exception {
        // Two selected rows are refused. A single row opens the strategy form for that user.
        String out = asAdmin("select pk:1001 pk:1002", "item btn_pwdstrategy", "select pk:1001",
            "item btn_pwdstrategy", "print");
        assertShows(out, "tip: 请选中一行。", "form opened: bos_usergroup_user (Modal, ADDNEW, pk 1001)",
            "number = zhangsan");
    }

    @Test
    public void disablingASubscriberRefreshesTheListWithoutHim() throws Exception {
        String out = asAdmin("select pk:1002", "item tblsubdisable", "print",
            "sql SELECT fenable FROM t_sec_user WHERE fid = 1002");
        String shown = after(out, "item tblsubdisable");
        // Disabling 李四 drops him from the refreshed list, from 7 rows to 6, and sets fenable to 0
        // in the table.
        assertShows(shown, "success: 执行成功（subscriberdisable）", "(6 rows)", "fenable=0");
        assertNotShows(shown, "name=李四");
    }

    @Test
    public void clearPermissionsRemovesRolesGrantsAndGroupsWithRolesAndLogsIt() throws Exception {
        // After the confirm, one query counts the user's roles, direct grants and group
        // memberships, and all three must be zero. The two log queries check the operation log and
        // the save log.
        String out = asAdmin("select pk:1003", "item btn_clearperm", "confirm Yes", "print",
            "sql SELECT (SELECT COUNT(*) FROM t_perm_userrole WHERE fuserid = 1003) AS roles,"
                + " (SELECT COUNT(*) FROM t_perm_userpermdetail WHERE fuserid = 1003) AS grants,"
                + " (SELECT COUNT(*) FROM t_sec_usergroupstaff WHERE fuserid = 1003) AS groups_in",
            "sql SELECT fop_desc FROM t_perm_log WHERE fop_key = 'btn_clearperm'",
            "sql SELECT fop_item_name FROM t_perm_log WHERE fbusi_type = 'userclearperm_save'");
        assertShows(after(out, "item btn_clearperm"), "confirm: 清除用户权限数据后将无法复原，继续操作？",
            "success: 执行成功。", "roles=0 | grants=0 | groups_in=0",
            "fop_desc=清除用户：王五（id = 1003）所有权限配置，成功", "fop_item_name=王五");
    }

    @Test
    public void clearPermissionsRefusesSeveralUsersAndAUserOpenInAnAuthorizationPage() throws Exception {
        // The biz-role form for 1003 is left open while a second list is opened. Clearing his
        // permissions there is refused, so his single role survives (roles=1). The later closes
        // and confirm shut the open forms.
        String out = asAdmin("select pk:1001 pk:1003", "item btn_clearperm", "select pk:1003",
            "item btn_assign_bizrole", "list bos_usergroup_user", "select pk:1003", "item btn_clearperm", "confirm Yes",
            "print", "close", "close", "confirm Yes",
            "sql SELECT COUNT(*) AS roles FROM t_perm_userrole WHERE fuserid = 1003");
        assertShows(out, "tip: 请选中一行。", "error: 清除失败，如需“清除权限”请先关闭该用户的授权界面。", "roles=1");
        assertNotShows(out, "success: 执行成功。");
    }

    @Test
    public void userGroupsDialogOpensForTheSelectedUsersOnly() throws Exception {
        String out = asAdmin("item btn_userassignusrgrp", "select pk:1001 pk:1007", "item btn_userassignusrgrp", "print");
        assertShows(out, "tip: 请先勾选“用户”。", "form opened: bos_userassignusrgrp (Modal, ADDNEW)");
    }

    @Test
    public void addingUsersToTheFocusedGroupSavesThemAndReloadsTheGroup() throws Exception {
        // The root is refused first. With 3002 focused, the dialog's user picker adds 1007, and OK
        // saves him. The tree then refocuses 3002 and lists both members.
        String out = asAdmin("node " + ROOT, "item btn_usrgrpassignuser", "node 3002", "item btn_usrgrpassignuser",
            "item user_add usertoolbar", "select pk:1007", "return", "click btnok", "print",
            "sql SELECT fuserid FROM t_sec_usergroupstaff WHERE fusergroupid = 3002 ORDER BY fuserid",
            "sql SELECT fform_identity, fop_item_name FROM t_perm_log WHERE fbusi_type = 'ug_assign_user'");
        assertShows(out, "tip: 请先选中“用户组”。", "form opened: perm_usrgrpassignuser (Modal, ADDNEW)");
        String saved = after(out, "click btnok");
        assertShows(saved, "success: 操作成功。", "treeview: focus 3002", "(2 rows)", "name=李四", "name=周九",
            "0: fuserid=1002", "1: fuserid=1007", "fform_identity=bos_usergroup_user | fop_item_name=会计组");
    }

    @Test
    public void validityPeriodsOpenUnlessEveryChosenUserIsForbidden() throws Exception {
        // 1005 alone is forbidden, so only the tip appears. Once the allowed 1001 is selected with
        // him, the period form opens.
        String out = asAdmin("select pk:1005", "item btn_userperiod", "print", "select pk:1001 pk:1005",
            "item btn_userperiod", "print");
        assertShows(after(out, "select pk:1005"), "tip: “用户禁用”为否的记录才能设置用户时效。");
        // The cut ends at the second selection, where the form does open, so only the
        // forbidden-only attempt is checked for no form.
        assertNotShows(out.substring(0, out.indexOf("> select pk:1001 pk:1005")), "form opened: bos_usergroup_userperiod");
        assertShows(after(out, "select pk:1001 pk:1005"), "form opened: bos_usergroup_userperiod (Modal, ADDNEW)");
    }

    @Test
    public void thePeriodDialogsResultIsToldAndTheListOpenedFromTheGroupPageHidesThePermissionButtons() throws Exception {
        // Each return answers the period dialog with an OperationResult; a success shows the
        // success text and a failure shows its message. The list reopened with notPermPage=true
        // hides the permission buttons and shows the required classification field.
        String out = asAdmin("select pk:1001", "item btn_userperiod", "return OperationResult success", "print",
            "select pk:1001", "item btn_userperiod", "return OperationResult fail 用户不存在。", "print", "close",
            "list bos_usergroup_user FormShowParameter_notPermPage=true", "print");
        assertShows(after(out, "return OperationResult success"), "success: 用户时效设置成功。");
        assertShows(after(out, "return OperationResult fail"), "message: 用户不存在。");
        assertShows(after(out, "list bos_usergroup_user FormShowParameter_notPermPage=true"), "btn_allocprem: hidden", "btn_resetpwd: hidden",
            "btndel: hidden", "usrgrpstd: required; items [");
    }

    @Test
    public void inTheMultiOrgModeTheMultiButtonsShowAndOpenTheUsersForms() throws Exception {
        // Setting fsystreefilter to 1 on CT1 and opening the list with the bos_org dimension
        // switches it to the multi-org buttons.
        String out = run("sqlfile examples/usergroup-data.sql", "sql UPDATE t_perm_ctrltype SET fsystreefilter = '1' WHERE fid = 'CT1'",
            "login 10", "list bos_usergroup_user FormShowParam_dimension=bos_org", "print", "select pk:1001",
            "item btn_allocpremmulti", "print");
        assertShows(out, "btn_allocprem: hidden", "btn_allocpremmulti: visible");
        assertShows(after(out, "item btn_allocpremmulti"), "form opened: perm_userassignrole_multi (MainNewTabPage, EDIT)", "user = 1001 张三");
    }
}
