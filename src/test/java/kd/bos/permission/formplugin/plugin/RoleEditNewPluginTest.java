/*
 * Drives the common-role editor perm_role_edit through scripted commands over
 * examples/role-data.sql with user 1001 logged in, and checks the printed trees, entries, prompts
 * and stored rows. asAdmin puts the seed file and the login in front of every script, and
 * onCashier also opens role r1 before the caller's lines. The tests cover function trees, search,
 * granting and revoking, field permissions and schemes, data rules under the old and new models,
 * the public scope with admin groups, and save, delete, enable and unsaved-change prompts. Output
 * is cut into slices with part, or with after, at echoed command lines that begin with "> ".
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The common-role editor (form perm_role_edit, plug-in RoleEditNewPlugin over AssignPermPlugin) on the
 * data of examples/role-data.sql: 出纳 r1 holds 查看 on the voucher of 总账 (gl) and is published to
 * 总部管理员组 (501); 张三 1001 is a super admin.
 */
public class RoleEditNewPluginTest extends ScriptTestBase {

    /**
     * Node keys as the trees print them: an entity or item id, then the app after @, then the node
     * kind after #. Commands and assertions must use these exact strings.
     */
    private static final String VOUCHER = "gl_voucher|gl_voucher@APPGL#entity";
    /**
     * The item printed as 查看 under the voucher once granted.
     */
    private static final String VIEW_ITEM = "gl_voucher|47156aff000000ac@APPGL#permItem";
    /**
     * The item printed as 新增 under the voucher once granted.
     */
    private static final String ADD_ITEM = "gl_voucher|4715a0df000000ac@APPGL#permItem";

    /** Seeds the example data, logs 张三 in and runs the lines. */
    private static String asAdmin(String... lines) throws Exception {
        // The seed file and the login take slots 0 and 1, so the caller's lines start at index 2;
        // three lines make a five-entry script.
        String[] all = new String[lines.length + 2];
        all[0] = "sqlfile examples/role-data.sql";
        all[1] = "login 1001";
        System.arraycopy(lines, 0, all, 2, lines.length);
        return run(all);
    }

    /** The same with 出纳 (r1) open in the editor. */
    private static String onCashier(String... lines) throws Exception {
        // Passes its result on to asAdmin, so the final order is seed, login, open r1, and then
        // the caller's lines.
        String[] all = new String[lines.length + 1];
        all[0] = "open perm_role_edit r1";
        System.arraycopy(lines, 0, all, 1, lines.length);
        return asAdmin(all);
    }

    /**
     * Gives the output from the echoed command up to the next echoed next, or to the end if next
     * never follows. The search for next starts two characters past i, so when both texts begin
     * alike the same line is not found twice. For "> a\nx\n> a b" with command and next both "a",
     * i is 0 and j is 6, giving "> a\nx\n".
     */
    private static String part(String out, String command, String next) {
        int i = out.indexOf("> " + command);
        int j = out.indexOf("> " + next, i + 2);
        return out.substring(i, j < 0 ? out.length() : j);
    }

    @Test
    public void anExistingRoleLoadsItsTreesAndAdminGroupsAndANewRoleItsDefaults() throws Exception {
        String out = onCashier("print", "close", "open perm_role_edit", "print");
        // The first print, taken before the close, belongs to the existing role r1.
        String role = part(out, "print", "close");
        assertShows(role, "loading: 功能权限加载中...", "number = R001", "bizdomain = APPGL 总账",
            "0: admgrp_entryid=801 | admingrp=501 总部管理员组 | rolemodifiable=true",
            "总账 [APPGL#app]\n                凭证 [" + VOUCHER + "]", "已分配 [root#FIRST]\n        财务云 [CLFI#cloud]");
        // With bizdomain set to APPGL, nothing in r1's printout lists the ar app.
        assertNotShows(role, "应收 [APPAR#app]");
        // The trailing newline matches only the bare open, not "open perm_role_edit r1", so this
        // slice is the new role's output.
        String fresh = after(out, "open perm_role_edit\n");
        assertShows(fresh, "[ADDNEW]", "roletype = 1", "usescope = 2", "enable = 1", "dimtypeid = DIM_ORG 组织", "bar_delete: hidden",
            "roletype: items [1 职员, 5 商务伙伴]");
    }

    @Test
    public void theFunctionTreeFollowsTheChosenAppAndTheSearchText() throws Exception {
        String out = onCashier("set bizdomain APPAR", "print", "close", "open perm_role_edit", "search 凭证", "print",
            "search \"a'b\"", "print");
        // Runs from the app change to the close, covering the print under APPAR.
        String ar = part(out, "set bizdomain APPAR", "close");
        assertShows(ar, "应收 [APPAR#app]\n                应收单 [ar_bill|ar_bill@APPAR#entity]");
        // Only the text between the two tree headers, the all-functions tree, must lack gl; the
        // assigned tree after it still holds r1's gl voucher.
        assertNotShows(ar.substring(ar.indexOf("tree_allfunctionperm"), ar.indexOf("tree_funcperm")), "总账 [APPGL#app]");
        // Ends before the second search, so only the voucher search result is checked.
        String found = part(out, "search 凭证", "search \"a'b\"");
        assertShows(found, "总账 [APPGL#app]\n                凭证 [" + VOUCHER + "]");
        assertNotShows(found, "应收 [APPAR#app]");
        // A single quote in the search text gives the illegal-character tip.
        assertShows(after(out, "search \"a'b\""), "tip: 搜索中存在非法字符（%，'）或全部为_。");
    }

    @Test
    public void grantedAndRevokedFunctionPermissionsAreSavedAndNothingTickedIsRefused() throws Exception {
        String out = onCashier("click btn_addnode", "print", "expand tree_allfunctionperm CLFI#cloud",
            "expand tree_allfunctionperm APPGL#app", "expand tree_allfunctionperm " + VOUCHER,
            "check tree_allfunctionperm " + ADD_ITEM, "click btn_addnode", "print", "item bar_save tbmain",
            "sql SELECT fbizappid, fentitytypeid, fpermitemid FROM t_perm_rolepermdetial WHERE froleid = 'r1' ORDER BY fpermitemid",
            "check tree_funcperm", "click btn_delnode", "print", "check tree_funcperm " + VIEW_ITEM, "click btn_delnode",
            "item bar_save tbmain",
            "sql SELECT fpermitemid FROM t_perm_rolepermdetial WHERE froleid = 'r1' ORDER BY fpermitemid",
            "sql SELECT fbusi_type, fafter_data FROM t_perm_log WHERE fop = 'save' ORDER BY fid");
        // The first click comes with nothing checked, and the slice ends at the first expand.
        assertShows(part(out, "click btn_addnode", "expand"), "tip: 请先选中节点。");
        // The first print follows the click with the add item checked, so the slice spans that
        // grant, the save and the first SELECT.
        String granted = part(out, "print", "check tree_funcperm");
        // Rows are ordered by fpermitemid as strings; "47156…" sorts before "4715a…" because '6'
        // is below 'a', so the view item is row 0.
        assertShows(granted, "已分配 [root#FIRST]\n        财务云 [CLFI#cloud]\n            总账 [APPGL#app]\n"
                + "                凭证 [" + VOUCHER + "]\n                    查看 [" + VIEW_ITEM + "]\n"
                + "                    新增 [" + ADD_ITEM + "]",
            "0: fbizappid=APPGL | fentitytypeid=gl_voucher | fpermitemid=47156aff000000ac",
            "1: fbizappid=APPGL | fentitytypeid=gl_voucher | fpermitemid=4715a0df000000ac");
        // The newline matches only the bare check with no node, whose delete click gives the tip
        // again; the slice stops before the view item is checked.
        assertShows(part(out, "check tree_funcperm\n", "check tree_funcperm " + VIEW_ITEM), "tip: 请先选中节点。");
        String revoked = after(out, "sql SELECT fpermitemid");
        // After the view item is revoked, only the add item is left, and the save log holds one
        // entry for the added permission and one for the deleted one.
        assertShows(revoked, "0: fpermitemid=4715a0df000000ac\n  (1 rows)",
            "fbusi_type=common_role_modify_save | fafter_data=clob", "{\"funcPermAdded\":1}", "{\"funcPermDeleted\":1}");
    }

    @Test
    public void addingEntitiesOfTwoAppsWhereOneAppKeepsNoneStillAddsTheOther() throws Exception {
        // The blacklist pairs each app with the other app's entity; the test checks only that
        // adding both checked entities raises no error and that the ar app reaches the assigned
        // tree.
        String out = asAdmin("sql INSERT INTO t_bas_runmodeblacklist (fid, fappid, fentitynum) VALUES (1, 'APPGL', 'ar_bill'),"
                + " (2, 'APPAR', 'gl_voucher')", "open perm_role_edit r1", "set chkincludeall true",
            "expand tree_allfunctionperm CLFI#cloud", "expand tree_allfunctionperm APPGL#app",
            "expand tree_allfunctionperm APPAR#app",
            "check tree_allfunctionperm " + VOUCHER + " ar_bill|ar_bill@APPAR#entity", "click btn_addnode", "print");
        assertNotShows(out, "! error");
        assertShows(after(out, "click btn_addnode"), "已分配 [root#FIRST]\n        财务云 [CLFI#cloud]\n            应收 [APPAR#app]");
    }

    @Test
    public void fieldPermissionsAndTheirSchemesAreSavedForTheFocusedEntity() throws Exception {
        String out = onCashier("do newentry_fps_sensitive", "print", "node tree_fieldperm " + VOUCHER, "do choosefield",
            "return {\"voucherno\":\"凭证号\",\"amount\":\"金额\"}", "set fieldperm_not_allow_edit true 1",
            "do newentry_fps", "print", "select 0", "return", "do newentry_fps_sensitive", "print", "select 0", "return",
            "item bar_save tbmain",
            "sql SELECT d.fentitytypeid, d.ffieldname, d.fcontrolmode FROM t_perm_fieldpermdetail d JOIN t_perm_rolefieldperm r"
                + " ON r.ffieldpermid = d.fid WHERE r.froleid = 'r1' ORDER BY d.ffieldname",
            "sql SELECT froleid, fappid, fentnum, ffieldpermschemeid FROM t_perm_rolefieldscheme ORDER BY ffieldpermschemeid",
            "select entryentity_fps_sensitive 0", "do deleteentry_fps_sensitive", "item bar_save tbmain",
            "sql SELECT ffieldpermschemeid AS left_scheme FROM t_perm_rolefieldscheme");
        // The first sensitive-scheme add comes before any entity node is focused and is refused.
        assertShows(part(out, "do newentry_fps_sensitive", "node"), "error: 请先选择实体节点。");
        // each picker offers its kind of scheme only
        assertShows(part(out, "do newentry_fps\n", "select 0"), "0: id=601 | number=FPS01 | name=金额字段 | sensitive=false",
            "(1 rows)");
        String sensitive = after(out, "do newentry_fps_sensitive");
        // Cut at the next select so that only the sensitive picker's list, offering 602, is
        // checked.
        assertShows(sensitive.substring(0, sensitive.indexOf("> select 0")), "0: id=602 | number=FPS02 | name=身份证号 | sensitive=true");
        // amount, which has the not-allow-edit tick, and voucherno are stored with different
        // control modes, and both schemes are bound to r1 on the voucher.
        assertShows(out, "0: fentitytypeid=gl_voucher | ffieldname=amount | fcontrolmode=20",
            "1: fentitytypeid=gl_voucher | ffieldname=voucherno | fcontrolmode=10",
            "0: froleid=r1 | fappid=APPGL | fentnum=gl_voucher | ffieldpermschemeid=601",
            "1: froleid=r1 | fappid=APPGL | fentnum=gl_voucher | ffieldpermschemeid=602");
        // Deleting the sensitive row and saving leaves scheme 601 alone.
        assertShows(after(out, "sql SELECT ffieldpermschemeid AS left_scheme"), "0: left_scheme=601\n  (1 rows)");
    }

    @Test
    public void aDataRuleIsSavedPerPermissionItemButAReportFormTakesNone() throws Exception {
        // ar_bill becomes a report form and gets a grant on r1, so it appears in the data-rule
        // tree.
        String out = asAdmin("sql UPDATE t_meta_mainentityinfo SET fmodeltype = 'ReportFormModel' WHERE fid = 'ar_bill'",
            "sql INSERT INTO t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid)"
                + " VALUES ('rp9', 'r1', 'APPAR', 'ar_bill', '47156aff000000ac')",
            "open perm_role_edit r1", "do newentry_datarule", "do newentry_bddatarule", "print",
            "expand tree_datarule CLFI#cloud", "expand tree_datarule APPAR#app",
            "node tree_datarule ar_bill|ar_bill@APPAR#entity", "print", "do newentry_datarule", "print",
            "node tree_datarule " + VOUCHER, "do newentry_datarule", "set permitem 47156aff000000ac 0",
            "set datarule 701 0", "item bar_save tbmain",
            "sql SELECT froleid, fappid, fentitynum, fpermitemid, fdataruleid FROM t_perm_roledatarule");
        String noNode = part(out, "do newentry_datarule", "expand");
        // The first index of the refusal is lower than the last, so the message appears at least
        // twice: both adds made before any node is chosen are refused.
        assertTrue(noNode.indexOf("error: 请先选择实体节点。") < noNode.lastIndexOf("error: 请先选择实体节点。"));
        // Focusing the report entity brings up the property-rule tab.
        assertShows(part(out, "node tree_datarule ar_bill", "do newentry_datarule"),
            "tab_datarule: visible; active tab tabpage_bddatarule");
        // The "\n> print" suffix picks the rule add that follows the report node; it is refused
        // and the entry stays empty.
        assertShows(part(out, "do newentry_datarule\n> print", "node tree_datarule " + VOUCHER),
            "message: 选中的业务对象属于“报表”类型，不支持配置“数据规则”。", "entry entryentity_datarule (0 rows)");
        // Only the voucher's rule is stored, none for the report entity.
        assertShows(after(out, "sql SELECT froleid"),
            "0: froleid=r1 | fappid=APPGL | fentitynum=gl_voucher | fpermitemid=47156aff000000ac | fdataruleid=701\n  (1 rows)");
    }

    @Test
    public void legacyDataPermissionFiltersAreSavedAndShownAgainWithTheOldModelOn() throws Exception {
        String condition = "{\"filterRow\":[{\"fieldName\":\"creator.number\",\"compareType\":\"67\",\"value\":[{\"value\":\"zhangsan\"}]}]}";
        // This row turns on the old data-permission model, under which the dataperm tree and
        // filter grid are used.
        String out = asAdmin("sql INSERT INTO t_perm_olddataruleenable (fid, fenable_olddatarule) VALUES (1, '1')",
            "open perm_role_edit r1", "expand tree_dataperm CLFI#cloud", "expand tree_dataperm APPGL#app",
            "node tree_dataperm " + VOUCHER, "condition filtergrid_dataperm " + condition, "item bar_save tbmain",
            "sql SELECT r.froleid, e.fbizappid, e.fentitytypeid, e.frule FROM t_perm_roledataperm r"
                + " JOIN t_perm_datapermentry e ON e.fid = r.fdatapermid",
            "close", "open perm_role_edit r1", "expand tree_dataperm CLFI#cloud", "expand tree_dataperm APPGL#app",
            "node tree_dataperm " + VOUCHER, "print");
        // frule prints as clob, and the text after it must contain the filter row as entered.
        assertShows(out, "0: froleid=r1 | fbizappid=APPGL | fentitytypeid=gl_voucher | frule=clob",
            "\"fieldName\":\"creator.number\",\"compareType\":\"67\",\"value\":[{\"value\":\"zhangsan\"}]");
        // The only print comes after reopening, and it shows the grid bound to the voucher with
        // the saved condition.
        assertShows(after(out, "print"), "tabpage_dataperm: visible",
            "filtergrid_dataperm: entity gl_voucher, columns [], add button shown, condition {\"filterRow\":"
                + "[{\"fieldName\":\"creator.number\",\"compareType\":\"67\",\"value\":[{\"value\":\"zhangsan\"}]");
    }

    @Test
    public void thePublicScopeAddsOtherAdminGroupsClearsThemOnSwitchingAndNeedsThemWhenAssigned() throws Exception {
        String out = onCashier("do newentry_admingrp", "print", "select 0", "return", "item bar_save tbmain",
            "sql SELECT froleid, fadmingroupid, fmodifiable FROM t_perm_admingrouprole ORDER BY fadmingroupid",
            "set usescope 2", "print", "confirm Yes", "item bar_save tbmain",
            "sql SELECT COUNT(*) AS groups_left FROM t_perm_admingrouprole",
            "sql SELECT fusescope FROM t_perm_role WHERE fid = 'r1'", "set usescope 1", "item bar_save tbmain", "print");
        // the picker leaves out the top group and the group already in the scope
        assertShows(part(out, "do newentry_admingrp", "select 0"), "form opened: list perm_admingroup (Modal",
            "0: id=502 | number=AG02 | name=华南管理员组", "(1 rows)");
        // The existing group 501 keeps modifiable 1, and the newly added 502 is stored with 0.
        assertShows(out, "0: froleid=r1 | fadmingroupid=501 | fmodifiable=1",
            "1: froleid=r1 | fadmingroupid=502 | fmodifiable=0");
        // Changing usescope asks before the scope is cleared.
        assertShows(part(out, "set usescope 2", "confirm"),
            "confirm: 切换“公开状态”后，“公开范围”内容将会被清空。是否继续切换？");
        // After Yes and a save, no group rows remain and the role is stored with usescope 2.
        assertShows(out, "groups_left=0", "fusescope=2");
        // Switching back to 1 with an empty scope makes the save fail.
        assertShows(after(out, "set usescope 1"), "error: “公开状态”为“分配”时，需维护“公开范围”。");
    }

    @Test
    public void deletingTheLastAdminGroupRowAsksAndThenMakesTheRolePublic() throws Exception {
        String out = onCashier("select entry_assign_admingrp 0", "do deleteentry_admingrp", "print", "confirm OK", "print");
        // Deleting the only group row empties the entry and raises the prompt before the role
        // turns public.
        assertShows(part(out, "do deleteentry_admingrp", "confirm OK"), "entry entry_assign_admingrp (0 rows)",
            "confirm: “公开范围”为空，该通用角色“公开状态”将自动切换为“公开”，该通用角色所有管理员组可用。");
        // OK sets usescope to 2.
        assertShows(after(out, "confirm OK"), "usescope = 2");
    }

    @Test
    public void aNewRoleIsSavedOnlyWithAUserTypeAndThenRefusesNothingBeforeIt() throws Exception {
        String out = asAdmin("open perm_role_edit", "set shownum true", "print", "do donothing_roleassignorguser", "print",
            "set number R010", "set name 复核", "set roletype null", "item bar_save tbmain", "print", "set roletype 1",
            "item bar_save tbmain", "print",
            "sql SELECT r.fnumber, l.fname, r.fenable, r.froletype, r.fusescope FROM t_perm_role r"
                + " LEFT JOIN t_perm_role_l l ON l.fid = r.fid WHERE r.fnumber = 'R010'",
            "sql SELECT fbusi_type FROM t_perm_log WHERE fop = 'save'", "do donothing_roleassignorguser", "print");
        // Both actions that need a saved role give tips while the role is new.
        assertShows(part(out, "set shownum true", "do donothing"), "tip: 请保存后再使用“显示标识”功能。");
        assertShows(part(out, "do donothing_roleassignorguser", "set number"), "tip: 请先保存，再将“通用角色”进行分配。");
        // A save with roletype cleared is refused; setting 1 then lets it succeed.
        assertShows(part(out, "set roletype null", "set roletype 1"), "error: 请在“适用用户类型”中至少选择一种类型。");
        // enable 1 and usescope 2 are stored although the script never set them, and the log
        // records an add-save.
        assertShows(after(out, "set roletype 1"), "success: 执行成功（save）",
            "0: fnumber=R010 | fname=复核 | fenable=1 | froletype=1 | fusescope=2", "fbusi_type=common_role_add_save");
        // Once the role is saved, the assign action opens the org-user form.
        assertShows(after(out, "do donothing_roleassignorguser"),
            "form opened: perm_roleorguser (MainNewTabPage, EDIT)");
    }

    @Test
    public void deleteRefusesUnsavedUsedAndPresetRolesAndDeletesAfterTheConfirm() throws Exception {
        String out = asAdmin("open perm_role_edit", "item bar_delete tbmain", "print", "close", "open perm_role_edit r4",
            "item bar_delete tbmain", "print", "close", "open perm_role_edit r3", "item bar_delete tbmain", "print", "close",
            "list perm_role", "item tblnew", "set number R011", "set name 复核", "item bar_save tbmain",
            "item bar_delete tbmain", "print", "confirm Yes", "print",
            "sql SELECT COUNT(*) AS left_roles FROM t_perm_role WHERE fnumber = 'R011'",
            "sql SELECT fbusi_type, fbizapp_id, fop_desc FROM t_perm_log WHERE fop = 'delete'");
        // Three refusals: the unsaved new role, r4, which a business role references, and the
        // preset r3.
        assertShows(out, "error: 当前角色尚未保存，无法删除", "tip: 当前通用角色已被业务角色引用，无法删除。",
            "error: 预置的“通用角色”不允许删除。");
        // The slice runs from the first delete to the only confirm; the delete prompt in it comes
        // from the saved R011.
        assertShows(part(out, "item bar_delete tbmain\n> print", "confirm"),
            "confirm: 删除选中的记录后将无法恢复，确定要删除吗？");
        String deleted = after(out, "confirm Yes");
        // The delete closes the editor, reports success through the list, removes R011, and logs a
        // delete under secm.
        assertShows(deleted, "[perm_role] success: 删除成功", "form closed: perm_role_edit", "left_roles=0",
            "fbusi_type=common_role_del | fbizapp_id=secm | fop_desc=R011 (");
        // No query anywhere may show R011 still present.
        assertNotShows(out, "left_roles=1");
    }

    @Test
    public void switchingTheDataRuleModelWhileTheRoleIsOpenIsToldAtTheNextRequestAndRefusesTheSave() throws Exception {
        // The switch row is inserted after r1 was opened, so at save time the model state differs
        // from the state at opening.
        String out = onCashier("sql INSERT INTO t_perm_olddataruleenable (fid, fenable_olddatarule, fenable_roledr_newmodel)"
            + " VALUES (1, '0', '1')", "item bar_save tbmain", "print");
        assertShows(after(out, "item bar_save"), "error: 当前界面打开时，通用角色新规则新模型开关状态和当前时刻的状态不一致");
        // The save is refused, not just warned about.
        assertNotShows(after(out, "item bar_save"), "执行成功（save）");
    }

    @Test
    public void enableSavesTheFlagAtOnce() throws Exception {
        String out = asAdmin("open perm_role_edit r2", "item bar_enable tbmain",
            "sql SELECT fenable FROM t_perm_role WHERE fid = 'r2'", "item bar_disable tbmain",
            "sql SELECT fenable AS after_disable FROM t_perm_role WHERE fid = 'r2'");
        // Enable and disable write fenable without a separate save.
        assertShows(out, "fenable=1", "after_disable=0");
    }

    @Test
    public void closingOrStartingANewRoleWithUnsavedChangesAsksFirst() throws Exception {
        String out = onCashier("set name 出纳二", "item baritem_new tbmain", "print", "confirm No", "close", "print",
            "confirm No", "print");
        // The first prompt, for starting a new role, comes before the first No.
        assertShows(part(out, "item baritem_new", "confirm No"), "confirm: 数据已改变，是否继续新增角色？");
        // Closing with the same unsaved name asks again, with different wording.
        assertShows(part(out, "close", "confirm No"), "confirm: 数据已经改变，是否继续退出？");
        // Answering No to both keeps the editor on r1 with the changed name.
        assertShows(after(out, "print"), "perm_role_edit \"通用角色\" [EDIT]", "name = 出纳二");
    }

    @Test
    public void theAssignedFieldAndDataRuleTreesAreSearchedEachInItsOwnBox() throws Exception {
        String out = onCashier("search userfuncpermsearchap 凭证", "print", "search userfuncpermsearchap 应收单",
            "search fieldpermsearchap 凭证", "search datarulesearchap 凭证", "print");
        // The user-function box filters tree_funcperm down to the voucher path and leaves the
        // other trees alone.
        assertShows(part(out, "search userfuncpermsearchap 凭证", "search userfuncpermsearchap 应收单"),
            "tree_funcperm: focus null\n    已分配 [root#FIRST]\n        财务云 [CLFI#cloud]\n            总账 [APPGL#app]\n                凭证 [" + VOUCHER + "]");
        String last = after(out, "search datarulesearchap");
        // The search for ar bill, which r1 does not hold, leaves tree_funcperm with only its root,
        // while the field and data-rule boxes each filter their own tree to the voucher.
        assertShows(last, "tree_funcperm: focus null\n    已分配 [root#FIRST]\n  tree_fieldperm",
            "tree_fieldperm: focus null\n    已分配 [root#FIRST]\n        财务云 [CLFI#cloud]\n            总账 [APPGL#app]\n                凭证 [" + VOUCHER + "]",
            "授权对象 [root#FIRST]\n        财务云 [CLFI#cloud]\n            总账 [APPGL#app]\n                凭证 [" + VOUCHER + "]");
    }

    @Test
    public void theSetUpOptionKeepsTheEntitiesWithFieldPermissionsAndTheItemPickerOffersTheEntitysItems() throws Exception {
        // r1 gets a grant on ar_bill, while the field permission saved below exists on the voucher
        // only.
        String out = asAdmin("sql INSERT INTO t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid)"
                + " VALUES ('rpx', 'r1', 'APPAR', 'ar_bill', '47156aff000000ac')", "open perm_role_edit r1",
            "node tree_fieldperm " + VOUCHER, "do choosefield", "return {\"voucherno\":\"凭证号\"}",
            "set fieldperm_not_allow_edit true 0", "item bar_save tbmain", "close", "open perm_role_edit r1",
            "set fieldshowsetup true", "expand tree_fieldperm CLFI#cloud", "print", "set fieldshowsetup false",
            "expand tree_fieldperm CLFI#cloud", "print", "node tree_datarule " + VOUCHER, "do newentry_datarule", "f7 permitem", "print");
        String setUp = part(out, "set fieldshowsetup true", "set fieldshowsetup false");
        // With the set-up option on, the field tree under the cloud lists only gl, the app with a
        // field permission.
        assertShows(setUp, "tree_fieldperm: focus null\n    已分配 [root#FIRST]\n        财务云 [CLFI#cloud]\n            总账 [APPGL#app]\n  tree_dataperm");
        assertNotShows(setUp, "搜索中存在非法字符");
        // With it off, both apps appear under the cloud.
        assertShows(part(out, "set fieldshowsetup false", "node tree_datarule"), "            应收 [APPAR#app]\n            总账 [APPGL#app]");
        // The item picker for the voucher's rule offers the two item ids of VIEW_ITEM and
        // ADD_ITEM.
        assertShows(after(out, "f7 permitem"), "filters [id in ([47156aff000000ac, 4715a0df000000ac])]");
    }

    @Test
    public void aNewRoleFromInsideTheEditorKeepsTheFunctionTree() throws Exception {
        String out = onCashier("item baritem_new tbmain", "search 凭证", "print");
        // A new role started from r1 still has a function tree in which the voucher search finds
        // gl.
        assertShows(after(out, "search 凭证"), "功能权限 [root#FIRST]\n        财务云 [CLFI#cloud]\n            总账 [APPGL#app]\n                凭证 [" + VOUCHER + "]");
    }

    @Test
    public void aPropertyRuleGetsARuleOfThePropertysEntityAndIsSaved() throws Exception {
        // Rule 702 is on bos_org and is a detail rule, which the property picker's filter
        // requires.
        String out = onCashier("sql INSERT INTO t_perm_datarule (fid, fnumber, fname, fentitynum, fbizappid, fenable, fisdetail)"
                + " VALUES (702, 'DR02', '本组织', 'bos_org', 'APPGL', '1', '1')",
            "node tree_datarule " + VOUCHER, "do newentry_bddatarule", "return [\"org||核算组织||bos_org\"]",
            "select entryentity_bddatarule 0", "f7 bddatarule", "set bddatarule 702 0", "print", "item bar_save tbmain",
            "sql SELECT froleid, fentitynum, fpropkey, fpropentnum, fdataruleid FROM t_perm_roledatarule_prop");
        // The picker is limited to rules on the property's entity with isdetail '1'.
        assertShows(part(out, "f7 bddatarule", "item bar_save"), "*0: bdentity=bos_org 组织 | bdpropkey=org | bdpropname=核算组织 | bddatarule=702",
            "bddatarule: picker open on perm_datarule filters [entity = 'bos_org', isdetail = '1']");
        // The stored row links the voucher, the property org and its entity to rule 702.
        assertShows(after(out, "sql SELECT froleid"), "0: froleid=r1 | fentitynum=gl_voucher | fpropkey=org | fpropentnum=bos_org | fdataruleid=702");
    }

    @Test
    public void anAdminOfSomeAppsIsOfferedThoseAppsOnly() throws Exception {
        // login 1003 replaces the admin's session before the editor opens.
        String out = asAdmin("login 1003", "open perm_role_edit r1", "set chkincludeall true",
            "expand tree_allfunctionperm CLFI#cloud", "print");
        // This user's app picker filter and function tree both offer APPAR only.
        assertShows(after(out, "print"), "bizdomain: picker filter: (((deploystatus = '2' AND visible = '1') AND id in ([APPAR])) AND type = '0')",
            "功能权限 [root#FIRST]\n        财务云 [CLFI#cloud]\n            应收 [APPAR#app]\n  tree_funcperm");
    }

    @Test
    public void theTwoFieldTicksExcludeEachOtherAndTheFieldNamesAreReadBack() throws Exception {
        String out = onCashier("node tree_fieldperm " + VOUCHER, "do choosefield", "return {\"voucherno\":\"凭证号\",\"amount\":\"金额\"}",
            "set fieldperm_not_allow_edit true 1", "print", "item bar_save tbmain", "close", "open perm_role_edit r1",
            "node tree_fieldperm " + VOUCHER, "print");
        // Row 1 is amount, where the tick was set; with not-allow-edit on, not-allow-query shows
        // false, so the two ticks exclude each other.
        String amount = "1: fieldperm_fieldnum=amount | fieldperm_fieldname=金额 | fieldperm_not_allow_query=false | fieldperm_not_allow_edit=true";
        assertShows(part(out, "set fieldperm_not_allow_edit", "item bar_save"), amount);
        // After reopening, voucherno reads back with not-allow-query on, and both field names come
        // back from storage.
        assertShows(after(out, "open perm_role_edit r1"), "fieldperm_fieldnum=voucherno | fieldperm_fieldname=凭证号 | fieldperm_not_allow_query=true",
            "fieldperm_fieldnum=amount | fieldperm_fieldname=金额 | fieldperm_not_allow_query=false | fieldperm_not_allow_edit=true");
    }

    @Test
    public void underTheNewRuleModelARuleIsSavedReadBackAndDeleted() throws Exception {
        // Old model off, new role data-rule model on.
        String out = asAdmin("sql INSERT INTO t_perm_olddataruleenable (fid, fenable_olddatarule, fenable_roledr_newmodel) VALUES (1, '0', '1')",
            "open perm_role_edit r1", "node tree_datarule " + VOUCHER, "do newentry_datarule", "set permitem 47156aff000000ac 0",
            "set datarule 701 0", "item bar_save tbmain", "close", "open perm_role_edit r1", "node tree_datarule " + VOUCHER, "print",
            "select entryentity_datarule 0", "do deleteentry_datarule", "item bar_save tbmain",
            "sql SELECT COUNT(*) AS n FROM t_perm_roledatarule");
        // The saved rule reads back as one row with its item and rule labels.
        assertShows(part(out, "print", "select entryentity_datarule"), "entry entryentity_datarule (1 rows):\n  0: permitem=47156aff000000ac 查看 | datarule=701 本人凭证");
        // Deleting the row and saving leaves no rule rows.
        assertShows(after(out, "sql SELECT COUNT"), "n=0");
    }
}
