/*
 * Runs scripted sessions of the direct-assignment form on the direct seed, checking the transcript
 * and the permission tables. Each script starts from SEED via seedThen; open builds the open
 * command for a user, and between or after slice out one command's output. The tests follow the
 * form from its opening checks through objects, control-type tabs, function trees, data rules,
 * field schemes and old-style filters. They end with saves, which run behind a job progress form
 * and write detail and log rows, and with refusals that stop before any job starts.
 */
package kd.bos.permission.formplugin.plugin.user;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The direct-assignment form perm_direct_perm_multi (UserDirectAssignPermMultiPlugin with its tree
 * utilities), and its save, which runs UserDirectAssignPermMultiTask through the job dispatch.
 * Seed: examples/direct-data.sql (张三 1001 has nothing, 李四 1002 holds 凭证.查看 in 集团).
 */
public class UserDirectAssignPermMultiPluginTest extends ScriptTestBase {

    /**
     * Every script starts with the direct seed and a login as admin 10.
     */
    private static final String[] SEED = {"sqlfile examples/direct-data.sql", "login 10"};

    /**
     * Returns SEED followed by the given lines, without running them.
     */
    private static String[] seedThen(String... lines) {
        String[] all = new String[SEED.length + lines.length];
        System.arraycopy(SEED, 0, all, 0, SEED.length);
        System.arraycopy(lines, 0, all, SEED.length, lines.length);
        return all;
    }

    /**
     * Builds the open command for a user in EDIT, with a pageId ending in the same user id.
     */
    private static String open(String userId) {
        return "open perm_direct_perm_multi paramUserId=" + userId + " status=EDIT pageId=root|perm_direct_perm_multi|"
            + userId;
    }

    /** The part of out from the first echo of "from" up to the next echo of "to" (or the end). */
    private static String between(String out, String from, String to) {
        int i = out.indexOf("> " + from);
        // Searching from i + 1 skips the echo of from itself. For example, with from = login 1001
        // and to = login 10, the echo of login 1001, which begins with login 10, is not taken as
        // the end. If from is never echoed, i is -1 and substring throws.
        int j = out.indexOf("> " + to, i + 1);
        return j < 0 ? out.substring(i) : out.substring(i, j);
    }

    /**
     * User 1001 is not an administrator and is refused. A formShowParm_show_unableInfo value makes
     * the form refuse with that text. Without paramUserId, the form opens with a tip and no user.
     */
    @Test
    public void openingRefusesANonAdminAndAForeignReasonAndTipsAMissingUser() throws Exception {
        String out = run(seedThen("login 1001", "open perm_direct_perm_multi paramUserId=1002 status=EDIT", "print",
            "login 10", "open perm_direct_perm_multi paramUserId=1002 status=EDIT formShowParm_show_unableInfo=停用中",
            "print", "open perm_direct_perm_multi status=EDIT", "print"));
        assertShows(between(out, "login 1001", "login 10"), "form not opened: perm_direct_perm_multi",
            "message: 当前用户不是管理员，不能使用此功能。");
        // The from text includes formShow, so the slice starts at the second open of 1002 rather
        // than the refused one made as user 1001.
        assertShows(between(out, "open perm_direct_perm_multi paramUserId=1002 status=EDIT formShow", "open perm_direct_perm_multi status"),
            "form not opened: perm_direct_perm_multi", "message: 停用中");
        String noUser = after(out, "open perm_direct_perm_multi status=EDIT");
        assertShows(noUser, "form opened: perm_direct_perm_multi", "tip: 获取授权用户信息失败，请手动选择需要授权的用户。",
            "user = \n");
    }

    /**
     * Checking the whole gl_voucher entity and one ar_bill item, then clicking add, copies them
     * into the assigned tree for org 100000.
     */
    @Test
    public void addingAnOrgAndItemsThenSavingWritesTheDirectPermissionsAndTheLog() throws Exception {
        String out = run(seedThen(open("1001"), "print",
            "item baritem_dim_add toolbar_dim", "select pk:100000", "return",
            "expand tree_allfunctionperm cloud#CLFI", "expand tree_allfunctionperm app#APPGL",
            "expand tree_allfunctionperm app#APPAR", "expand tree_allfunctionperm entity#ar_bill@APPAR",
            "check tree_allfunctionperm entity#gl_voucher@APPGL permitem#47156aff000000ac@ar_bill|APPAR",
            "click btn_addnode",
            "expand tree_funcperm cloud#CLFI", "expand tree_funcperm app#APPGL", "expand tree_funcperm app#APPAR",
            "expand tree_funcperm entity#gl_voucher@APPGL", "expand tree_funcperm entity#ar_bill@APPAR", "print",
            "item baritem_save tbmain", "print",
            "sql SELECT fuserid, fdimtype, forgid, fisincludesuborg FROM t_perm_userperm WHERE fuserid = 1001",
            "sql SELECT fdimtype, fdimid, fbizappid, fentitytypeid, fpermitemid, ffromtypedesc FROM t_perm_userpermdetail"
                + " WHERE fuserid = 1001 ORDER BY fentitytypeid, fpermitemid",
            "sql SELECT fbusi_type, fop_item_number, fform_identity FROM t_perm_log"));
        // A user with nothing assigned opens on the org tab with no object rows.
        assertShows(between(out, open("1001"), "item baritem_dim_add"), "user = 1001 张三",
            "dimtab: active tab bos_org|组织", "entry dim_entry (0 rows)");
        String added = between(out, "expand tree_funcperm cloud#CLFI", "item baritem_save");
        // Indentation is four spaces per level below the root, so 16 spaces marks an entity and 20
        // an item. The checked entity brought both of its items, while ar_bill brought only the
        // checked one, and that item is the last line before tree_fieldperm.
        assertShows(added, "*0: dimnum=100000 集团", "datachangeflag = true",
            "                凭证 [entity#gl_voucher@APPGL]\n                    查看 [permitem#47156aff000000ac@gl_voucher|APPGL]\n"
                + "                    新增 [permitem#4715a0df000000ac@gl_voucher|APPGL]",
            "                应收单 [entity#ar_bill@APPAR]\n                    查看 [permitem#47156aff000000ac@ar_bill|APPAR]\n  tree_fieldperm");
        String saved = after(out, "item baritem_save tbmain");
        // The save clears datachangeflag. t_perm_userperm records the object under DIM_ORG, while
        // each detail row uses bos_org, and the three detail rows split across APPAR and APPGL.
        assertShows(saved, "form opened: bos_jobprogress", "\"msgType\":\"successNotice\"", "success: 保存成功。",
            "datachangeflag = false",
            "0: fuserid=1001 | fdimtype=DIM_ORG | forgid=100000 | fisincludesuborg=0\n  (1 rows)",
            "0: fdimtype=bos_org | fdimid=100000 | fbizappid=APPAR | fentitytypeid=ar_bill | fpermitemid=47156aff000000ac | ffromtypedesc=用户-直接授权",
            "1: fdimtype=bos_org | fdimid=100000 | fbizappid=APPGL | fentitytypeid=gl_voucher | fpermitemid=47156aff000000ac",
            "2: fdimtype=bos_org | fdimid=100000 | fbizappid=APPGL | fentitytypeid=gl_voucher | fpermitemid=4715a0df000000ac",
            "(3 rows)", "0: fbusi_type=userdirect_save | fop_item_number=zhangsan | fform_identity=perm_direct_perm_multi");
    }

    /**
     * Loads user 1002's assigned tree, shows numbers beside names, then searches the left tree and
     * clears the search.
     */
    @Test
    public void theAssignedTreeLoadsShowsNumbersAndTheLeftTreeIsSearched() throws Exception {
        String out = run(seedThen(open("1002"), "expand tree_funcperm cloud#CLFI", "expand tree_funcperm app#APPGL",
            "expand tree_funcperm entity#gl_voucher@APPGL", "print",
            "set shownum true", "expand tree_funcperm cloud#CLFI", "print", "set shownum false",
            "search 应收 searchap", "print", "search \"\" searchap", "print"));
        // The assigned tree holds only the seeded gl_voucher item under org 100000.
        assertShows(between(out, open("1002"), "set shownum true"), "*0: dimnum=100000 集团",
            "    已分配 [-1]\n        财务云 [cloud#CLFI]\n            总账 [app#APPGL]\n                凭证 [entity#gl_voucher@APPGL]\n"
                + "                    查看 [permitem#47156aff000000ac@gl_voucher|APPGL]\n  tree_fieldperm");
        assertShows(between(out, "set shownum true", "set shownum false"), "财务云(FI) [cloud#CLFI]", "总账(gl) [app#APPGL]");
        // Searching 应收 keeps the matching app and its items and drops the 总账 app.
        String found = between(out, "search 应收 searchap", "search \"\" searchap");
        assertShows(found, "应收 [app#APPAR]", "修改 [permitem#4715e1f1000000ac@ar_bill|APPAR]");
        assertNotShows(found, "总账 [app#APPGL]");
        String restored = after(out, "search \"\" searchap");
        // An empty search restores the left tree collapsed to its cloud, which is the last line
        // before the tree_funcperm section.
        assertShows(restored, "        财务云 [cloud#CLFI]\n  tree_funcperm");
    }

    @Test
    public void aBlackListedPermItemLeavesTheEntitysOtherItemsInTheTree() throws Exception {
        // The system parameter blacklists one gl_voucher item for APPGL; the entity stays in the
        // left tree with its other item.
        String out = run(seedThen("sql UPDATE t_bas_sysparameter SET fdata = '{\"implconfigblack\":{\"permissionBlack\":"
                + "{\"APPGL\":{\"gl_voucher\":[\"4715a0df000000ac\"]}}}}' WHERE fid = 1", open("1002"),
            "expand tree_allfunctionperm cloud#CLFI", "expand tree_allfunctionperm app#APPGL",
            "expand tree_allfunctionperm entity#gl_voucher@APPGL", "print"));
        String tree = after(out, "print");
        assertShows(tree, "凭证 [entity#gl_voucher@APPGL]\n                    查看 [permitem#47156aff000000ac@gl_voucher|APPGL]\n");
        assertNotShows(tree, "新增 [permitem#4715a0df000000ac@gl_voucher|APPGL]");
    }

    @Test
    public void emptyingAnObjectIsRefusedAtSaveAndTheReplacementIsSavedWithSubOrgs() throws Exception {
        // Delete with nothing checked gives a tip. With sub-orgs turned on, checking the root -1
        // and deleting empties the assigned tree, so the save is refused. Adding one ar_bill item
        // then lets the save go through with sub-orgs set in both tables.
        String out = run(seedThen(open("1002"), "click btn_delnode", "print", "set includesuborg true 0",
            "check tree_funcperm -1", "click btn_delnode", "print", "item baritem_save tbmain", "print",
            "expand tree_allfunctionperm cloud#CLFI", "expand tree_allfunctionperm app#APPAR",
            "expand tree_allfunctionperm entity#ar_bill@APPAR",
            "check tree_allfunctionperm permitem#4715e1f1000000ac@ar_bill|APPAR", "click btn_addnode",
            "item baritem_save tbmain", "print",
            "sql SELECT fdimtype, forgid, fisincludesuborg FROM t_perm_userperm WHERE fuserid = 1002",
            "sql SELECT fdimid, fisincludesub, fbizappid, fentitytypeid, fpermitemid FROM t_perm_userpermdetail WHERE fuserid = 1002"));
        assertShows(between(out, "click btn_delnode", "set includesuborg"), "tip: 请先选择已分配权限树。");
        // This slice runs through the refused save, whose tip names the org left without function
        // permissions.
        String emptied = between(out, "check tree_funcperm -1", "expand tree_allfunctionperm cloud#CLFI");
        assertShows(emptied, "includesuborg=true", "    已分配 [-1]\n  tree_fieldperm", "tip: 组织：“集团”未分配功能权限。");
        assertNotShows(emptied, "bos_jobprogress");
        String saved = after(out, "click btn_addnode");
        // The new item replaces the seeded gl_voucher row, and fisincludesub is 1 from the flag
        // set before the first save.
        assertShows(saved, "success: 保存成功。", "0: fdimtype=DIM_ORG | forgid=100000 | fisincludesuborg=1\n  (1 rows)",
            "0: fdimid=100000 | fisincludesub=1 | fbizappid=APPAR | fentitytypeid=ar_bill | fpermitemid=4715e1f1000000ac\n  (1 rows)");
    }

    @Test
    public void batchModeAddsTheItemsToEveryTickedObjectAndRefusesTheFieldTab() throws Exception {
        // Selecting both object rows turns on batch mode: add stays enabled, delete is disabled
        // and the field tab is refused. One checked item is then written to each selected org.
        String out = run(seedThen(open("1001"), "item baritem_dim_add toolbar_dim", "select pk:100000 pk:100001",
            "return", "rowclick dim_entry 0,1", "print", "tab tabap tab_perm_fieldperm", "print",
            "tab tabap tab_perm_funcperm", "expand tree_allfunctionperm cloud#CLFI", "expand tree_allfunctionperm app#APPGL",
            "expand tree_allfunctionperm entity#gl_voucher@APPGL",
            "check tree_allfunctionperm permitem#47156aff000000ac@gl_voucher|APPGL", "click btn_addnode",
            "item baritem_save tbmain", "print",
            "sql SELECT forgid FROM t_perm_userperm WHERE fuserid = 1001 ORDER BY forgid",
            "sql SELECT fdimid, fentitytypeid, fpermitemid FROM t_perm_userpermdetail WHERE fuserid = 1001 ORDER BY fdimid"));
        String batch = between(out, "rowclick dim_entry 0,1", "tab tabap tab_perm_fieldperm");
        assertShows(batch, "*0: dimnum=100000 集团", "*1: dimnum=100001 华东公司", "btn_addnode: enabled", "btn_delnode: disabled");
        assertShows(between(out, "tab tabap tab_perm_fieldperm", "tab tabap tab_perm_funcperm"),
            "tip: “字段权限”页签暂不支持批量授权。");
        assertShows(after(out, "item baritem_save tbmain"), "success: 保存成功。", "0: forgid=100000", "1: forgid=100001",
            "0: fdimid=100000 | fentitytypeid=gl_voucher | fpermitemid=47156aff000000ac",
            "1: fdimid=100001 | fentitytypeid=gl_voucher | fpermitemid=47156aff000000ac", "(2 rows)");
    }

    @Test
    public void batchAddingEveryItemDoesNotPassOneObjectsOwnItemsToAnother() throws Exception {
        // Before the test, 1002 holds two gl_voucher items on 100000: the seeded one and the
        // 4715e1f1 row inserted here. All items are then added to 100000 and the new 100001
        // together.
        String out = run(seedThen(
            "sql INSERT INTO t_perm_userpermdetail (fid, fentryid, fuserid, fdimtype, fdimid, fisincludesub, fbizappid, fentitytypeid,"
                + " fpermitemid) VALUES ('UP1', 'UPD9', 1002, 'bos_org', 100000, '0', 'APPGL', 'gl_voucher', '4715e1f1000000ac')",
            open("1002"), "item baritem_dim_add toolbar_dim", "select pk:100001", "return", "rowclick dim_entry 0,1",
            "check tree_allfunctionperm -1", "click btn_addnode", "item baritem_save tbmain",
            "sql SELECT fentitytypeid, fpermitemid FROM t_perm_userpermdetail WHERE fuserid = 1002 AND fdimid = 100001"
                + " ORDER BY fentitytypeid, fpermitemid"));
        // Rows sort by entity, then by item id, and 4715e1f1 sorts after 4715a0df. Row 3 is the
        // a0df item and there are exactly 4 rows, so the 4715e1f1 item held only by 100000 did not
        // reach 100001.
        assertShows(after(out, "sql SELECT fentitytypeid"),
            "3: fentitytypeid=gl_voucher | fpermitemid=4715a0df000000ac\n  (4 rows)");
    }

    @Test
    public void controlTypeTabsAreAddedAndDeletedOnlyWhenEmpty() throws Exception {
        // For 1002, the org tab holds data and cannot be deleted, but an added user-group tab can
        // be. For 1001, the only tab is deleted, and both a second delete and an object add stop
        // with tips.
        String out = run(seedThen(open("1002"), "click deldimtab", "print", "click adddimtab", "print",
            "return \"bos_usergroup|用户组\"", "print", "click deldimtab", "print",
            "close", open("1001"), "click deldimtab", "click deldimtab", "print", "item baritem_dim_add toolbar_dim", "print"));
        assertShows(between(out, "click deldimtab", "click adddimtab"), "tip: 当前页签下存在分配的权限数据，请先清除权限数据。");
        assertShows(between(out, "click adddimtab", "return"), "form opened: perm_add_auth_scope");
        // Returning bos_usergroup|用户组 from the scope dialog adds that tab after the org tab and
        // makes it active.
        String added = between(out, "return", "click deldimtab");
        assertShows(added, "dimtype = bos_usergroup", "dimtab: active tab bos_usergroup|用户组; page bos_org|组织 \"组织\"; page bos_usergroup|用户组");
        String none = after(out, open("1001"));
        assertShows(none, "tip: 没有“权限控制类型”页签可删除。", "tip: 请先添加“权限控制类型”页签。");
        // With no tab left, adding an object opens no org list.
        assertNotShows(none, "form opened: list bos_org");
        // lastIndexOf searches back from the first close, so the slice starts at the delete of the
        // empty user-group tab, after which the org tab is the only one again.
        String back = out.substring(out.lastIndexOf("> click deldimtab", out.indexOf("> close")), out.indexOf("> close"));
        assertShows(back, "dimtype = bos_org", "dimtab: active tab bos_org|组织; page bos_org|组织 \"组织\"\n");
    }

    @Test
    public void removingAnObjectRowDeletesItsPermissionsAtSave() throws Exception {
        // The object picker leaves out 100000, which is already a row. Delete with no row selected
        // gives a tip; the selected delete then empties the entry, so the save removes 1002's rows
        // from both tables.
        String out = run(seedThen(open("1002"), "item baritem_dim_add toolbar_dim", "print", "close",
            "select dim_entry", "do deleteentry_dim", "print", "select dim_entry 0", "do deleteentry_dim", "print",
            "item baritem_save tbmain", "print",
            "sql SELECT COUNT(1) n FROM t_perm_userperm WHERE fuserid = 1002",
            "sql SELECT COUNT(1) n FROM t_perm_userpermdetail WHERE fuserid = 1002"));
        String picker = between(out, "item baritem_dim_add", "close");
        assertShows(picker, "list billlistap of bos_org (1 rows):\n  0: id=100001");
        // The newline limits the match to the select with no row index, so it does not hit select
        // dim_entry 0.
        assertShows(between(out, "select dim_entry\n", "select dim_entry 0"), "tip: 请勾选需要删除的行。",
            "entry dim_entry (1 rows)");
        assertShows(between(out, "select dim_entry 0", "item baritem_save"), "entry dim_entry (0 rows)", "datachangeflag = true");
        assertShows(after(out, "item baritem_save tbmain"), "success: 保存成功。", "0: n=0\n  (1 rows)\n> sql SELECT COUNT(1) n FROM t_perm_userpermdetail",
            "userpermdetail WHERE fuserid = 1002\n  0: n=0");
    }

    @Test
    public void aDataRuleRowNeedsItemAndRuleAndIsSavedPerPermissionItem() throws Exception {
        // A new data rule row is saved three times: empty, with only the item, then with rule 501
        // as well; only the last save succeeds.
        String out = run(seedThen(open("1002"), "tab tabap tab_perm_datarule", "expand tree_datarule cloud#CLFI",
            "expand tree_datarule app#APPGL", "node tree_datarule entity#gl_voucher@APPGL", "do newentry_datarule",
            "item baritem_save tbmain", "print", "set permitem 47156aff000000ac 0", "item baritem_save tbmain", "print",
            "set datarule 501 0", "item baritem_save tbmain", "print",
            "sql SELECT fuserid, fdimtype, fdimid, fappid, fentitynum, fpermitemid, fdataruleid FROM t_perm_userdatarule"));
        // Until an item is set, the datarule cell stays disabled.
        assertShows(between(out, "do newentry_datarule", "set permitem"),
            "tip: 组织：“集团”，授权对象：”凭证“，数据规则的“权限项”和“方案名称”不能为空。", "*0: permitem= | datarule=",
            "datarule: disabled in row 0");
        // Once the item is set, the datarule cell is enabled, and the refusal names the item that
        // still lacks a scheme.
        assertShows(between(out, "set permitem", "set datarule"),
            "tip: 组织：“集团”，授权对象：”凭证“，数据规则的“查看”权限项未配置数据规则方案。", "datarule: enabled in row 0");
        // Neither refused save opens a job progress form.
        assertNotShows(between(out, "do newentry_datarule", "set datarule"), "bos_jobprogress");
        assertShows(after(out, "set datarule 501 0"), "success: 保存成功。", "permitem=47156aff000000ac 查看 | datarule=501 本部门凭证",
            "0: fuserid=1002 | fdimtype=bos_org | fdimid=100000 | fappid=APPGL | fentitynum=gl_voucher"
                + " | fpermitemid=47156aff000000ac | fdataruleid=501\n  (1 rows)");
    }

    @Test
    public void aFieldPermissionSchemeIsAssignedToAnEntityAndSaved() throws Exception {
        // The two schemes differ in fsensitive, and the plain scheme picker lists only 701.
        String out = run(seedThen(
            "sql INSERT INTO t_perm_fieldscheme (fid, fnumber, fname, fsensitive) VALUES (701, 'FS01', '凭证金额隐藏', '0'),"
                + " (702, 'FS02', '敏感字段', '1')",
            "sql INSERT INTO t_perm_fieldscheme_l (fpkid, fid, flocaleid, fname) VALUES ('fs1', 701, 'zh_CN', '凭证金额隐藏'),"
                + " ('fs2', 702, 'zh_CN', '敏感字段')",
            open("1002"), "tab tabap tab_perm_fieldperm", "expand tree_fieldperm cloud#CLFI",
            "expand tree_fieldperm app#APPGL", "node tree_fieldperm app#APPGL", "print",
            "node tree_fieldperm entity#gl_voucher@APPGL", "tab tab_fieldperm tab_fp_scheme", "do newentry_fps", "print",
            "select pk:701", "return", "print", "item baritem_save tbmain", "print",
            "sql SELECT fuserid, fdimtype, fdimid, fappid, fentnum, ffieldpermschemeid FROM t_perm_userfieldscheme"));
        String tree = between(out, "tab tabap tab_perm_fieldperm", "node tree_fieldperm entity");
        // Selecting the app node rather than an entity gives a tip.
        assertShows(tree, "tip: 请先选择实体节点。", "            总账 [app#APPGL]\n                凭证 [entity#gl_voucher@APPGL]");
        String picker = between(out, "do newentry_fps", "select pk:701");
        assertShows(picker, "form opened: list perm_fieldscheme", "(1 rows):\n  0: id=701 | number=FS01");
        // The picked scheme fills the row with its id and name and marks the form changed.
        assertShows(between(out, "return", "item baritem_save"), "entry entryentity_fps (1 rows):\n  0: fps=701 凭证金额隐藏",
            "datachangeflag = true");
        assertShows(after(out, "item baritem_save tbmain"), "success: 保存成功。",
            "0: fuserid=1002 | fdimtype=bos_org | fdimid=100000 | fappid=APPGL | fentnum=gl_voucher | ffieldpermschemeid=701\n  (1 rows)");
    }

    @Test
    public void theUserPickerLeavesOutUserOneRobotsAndSelfAndSwitchingReopensTheForm() throws Exception {
        String out = run(seedThen(open("1002"), "f7 user", "print", "set user 1001", "print"));
        // The picker filter drops user 1 and the ids 1004 and 10, the latter being the logged-in
        // admin.
        assertShows(between(out, "f7 user", "set user"), "user: picker open on bos_user filters [id != 1, id not in ([1004, 10])]");
        String switched = after(out, "set user 1001");
        assertShows(switched, "form opened: perm_direct_perm_multi (InCurrentForm, EDIT)", "user = 1001 张三");
        // Switching reopens the form in place for 1001, so 1002's org row is gone.
        assertNotShows(switched, "dimnum=100000");
    }

    @Test
    public void closingWithUnsavedChangesAsksFirst() throws Exception {
        // The first close follows no changes and closes at once. The second follows adding 100001
        // and asks first: No keeps the form with the new row, and Yes closes it.
        String out = run(seedThen(open("1001"), "close", "print", open("1002"), "item baritem_dim_add toolbar_dim", "select pk:100001",
            "return", "close", "print", "confirm No", "print", "close", "confirm Yes", "print"));
        String clean = between(out, "close", open("1002"));
        assertShows(clean, "form closed: perm_direct_perm_multi");
        assertNotShows(clean, "confirm:");
        String stayed = between(out, "confirm No", "confirm Yes");
        assertShows(stayed, "== perm_direct_perm_multi", "dimnum=100001 华东公司");
        assertNotShows(stayed, "form closed");
        assertShows(between(out, "return", "confirm No"), "confirm: 数据已经改变，是否继续退出？ [Yes/No] (continue_close)");
        assertShows(after(out, "confirm Yes"), "form closed: perm_direct_perm_multi", "== no form open");
    }

    @Test
    public void saveRefusesADisabledUserAndNeedsACheckedNodeToAdd() throws Exception {
        // For 1001, add with nothing checked gives a tip, and the unchanged save succeeds without
        // a job. For 1006, the save is refused because the user is disabled, and nothing is
        // written.
        String out = run(seedThen(open("1001"), "click btn_addnode", "print", "item baritem_save tbmain", "print", "close",
            open("1006"), "item baritem_dim_add toolbar_dim", "select pk:100000", "return",
            "expand tree_allfunctionperm cloud#CLFI", "expand tree_allfunctionperm app#APPGL",
            "check tree_allfunctionperm entity#gl_voucher@APPGL", "click btn_addnode", "item baritem_save tbmain", "print",
            "sql SELECT COUNT(1) n FROM t_perm_userperm WHERE fuserid = 1006"));
        String unchanged = between(out, "click btn_addnode", "close");
        assertShows(unchanged, "tip: 请先选择功能权限树。", "success: 保存成功。");
        assertNotShows(unchanged, "bos_jobprogress");
        String disabled = after(out, open("1006"));
        assertShows(disabled, "error box: 该用户使用状态已被禁用，保存失败。", "0: n=0");
        assertNotShows(disabled, "bos_jobprogress");
    }

    @Test
    public void theAssignableTreeHidesEntitiesWithoutItemsAndTheExcludedCloud() throws Exception {
        // Adds an APPGL entity with no permission items, plus an entity with an item in an app
        // under an added cloud; the left tree shows neither.
        String out = run(seedThen(
            "sql INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid) VALUES ('gl_report', 'gl_report', 'APPGL'),"
                + " ('hd_bill', 'hd_bill', 'APPHD')",
            "sql INSERT INTO t_meta_entitydesign_l (fpkid, fid, flocaleid, fname) VALUES ('e9', 'gl_report', 'zh_CN', '总账报表'),"
                + " ('e8', 'hd_bill', 'zh_CN', '隐藏单')",
            "sql INSERT INTO t_meta_bizunitrelform (fid, fbizappid, fformid) VALUES ('r9', 'APPGL', 'gl_report'), ('r8', 'APPHD', 'hd_bill')",
            "sql INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('2HGKCE94QELW', 'HIDE', 5)",
            "sql INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('c9', '2HGKCE94QELW', 'zh_CN', '隐藏云')",
            "sql INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fmasterid, fdeploystatus, ftype, fseq) VALUES"
                + " ('APPHD', 'hd', '2HGKCE94QELW', '', '2', '0', 1)",
            "sql INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('a9', 'APPHD', 'zh_CN', '隐藏应用')",
            "sql INSERT INTO t_meta_appruntime (fid, fappid, fdeploystatus, fusertype) VALUES ('APPHD', 'hd', '2', '1')",
            "sql INSERT INTO t_perm_functionperm (fid, fdentitytypeid, fentitytypeid, fpermitemid, fseq) VALUES"
                + " ('f9', 'hd_bill', 'hd_bill', '47156aff000000ac', 1)",
            open("1002"), "expand tree_allfunctionperm cloud#CLFI", "expand tree_allfunctionperm app#APPGL", "print"));
        String tree = after(out, "print");
        // Under 总账 only 凭证 remains, and the tree ends at the 应收 app before tree_funcperm.
        assertShows(tree, "    功能权限 [-1]\n        财务云 [cloud#CLFI]\n            总账 [app#APPGL]\n"
            + "                凭证 [entity#gl_voucher@APPGL]\n            应收 [app#APPAR]\n  tree_funcperm");
        assertNotShows(tree, "隐藏云", "总账报表");
    }

    @Test
    public void theOldStyleDataFilterOfAnObjectIsSavedAndShownAgain() throws Exception {
        // Commands that reach the gl_voucher node of the data permission tab, repeated after each
        // open.
        String[] node = {"tab tabap tab_perm_dataperm", "expand tree_dataperm cloud#CLFI", "expand tree_dataperm app#APPGL",
            "node tree_dataperm entity#gl_voucher@APPGL"};
        // Inserts the t_perm_olddataruleenable row before opening, then builds the script in a
        // list because node appears twice.
        java.util.List<String> lines = new java.util.ArrayList<>(java.util.Arrays.asList(
            "sql INSERT INTO t_perm_olddataruleenable (fid, fenable_olddatarule) VALUES (1, '1')", open("1002")));
        lines.addAll(java.util.Arrays.asList(node));
        // The node is selected again after the object row is clicked; the filter condition is then
        // set and saved.
        lines.addAll(java.util.Arrays.asList("rowclick dim_entry 0", node[3],
            "condition filtergrid_dataperm {\"filterRow\":[{\"fieldName\":\"voucherno\",\"compareType\":\"67\",\"value\":[{\"value\":\"JZ\"}]}]}",
            "item baritem_save tbmain", "sql SELECT p.fuserid, p.forgid, e.fentitytypeid, e.frule FROM t_perm_userdataperm p"
                + " JOIN t_perm_datapermentry e ON e.fid = p.fdatapermid", "close", open("1002")));
        lines.addAll(java.util.Arrays.asList(node));
        lines.add("print");
        String out = run(seedThen(lines.toArray(new String[0])));
        // No command may report an error anywhere in the run.
        assertNotShows(out, "! error");
        assertShows(after(out, "sql SELECT p.fuserid"), "0: fuserid=1002 | forgid=100000 | fentitytypeid=gl_voucher | frule=",
            "\"fieldName\":\"voucherno\",\"compareType\":\"67\"");
        // After reopening, the grid shows for gl_voucher with the saved condition.
        assertShows(after(out, "print"), "filtergrid_dataperm: visible; entity gl_voucher", "condition {\"filterRow\":[{\"fieldName\":\"voucherno\"");
    }

    @Test
    public void aSensitiveSchemeIsSavedAndTheSetUpOptionKeepsOnlyTheEntitiesWithSettings() throws Exception {
        // The ar_bill item inserted for 1002 gives the field tree an entity with no field
        // settings, which is what the setup option is checked against.
        String out = run(seedThen(
            "sql INSERT INTO t_perm_userpermdetail (fid, fentryid, fuserid, fdimtype, fdimid, fisincludesub, fbizappid, fentitytypeid,"
                + " fpermitemid) VALUES ('UP1', 'UPD2', 1002, 'bos_org', 100000, '0', 'APPAR', 'ar_bill', '47156aff000000ac')",
            "sql INSERT INTO t_perm_fieldscheme (fid, fnumber, fname, fsensitive, fenable) VALUES (701, 'FS01', '凭证金额隐藏', '0', '1'),"
                + " (702, 'FS02', '敏感字段', '1', '1')",
            open("1002"), "tab tabap tab_perm_fieldperm", "expand tree_fieldperm cloud#CLFI", "expand tree_fieldperm app#APPGL",
            "expand tree_fieldperm app#APPAR", "node tree_fieldperm entity#gl_voucher@APPGL", "do newentry_fps_sensitive", "print",
            "select pk:702", "return", "print", "set fieldpermsetup true", "print", "set fieldpermsetup false", "item baritem_save tbmain",
            "sql SELECT fuserid, fentnum, ffieldpermschemeid FROM t_perm_userfieldscheme"));
        // The sensitive picker lists only the scheme marked sensitive.
        assertShows(between(out, "do newentry_fps_sensitive", "select pk:702"), "(1 rows):\n  0: id=702 | number=FS02");
        assertShows(between(out, "return", "set fieldpermsetup true"), "entry entryentity_fps_sensitive (1 rows):\n  0: fps_sensitive=702",
            "应收单 [entity#ar_bill@APPAR]");
        // With fieldpermsetup on, the tree keeps gl_voucher, which now has a scheme, and drops
        // ar_bill.
        String setUp = between(out, "set fieldpermsetup true", "set fieldpermsetup false");
        assertShows(setUp, "凭证 [entity#gl_voucher@APPGL]");
        assertNotShows(setUp, "应收单 [entity#ar_bill@APPAR]");
        assertShows(after(out, "sql SELECT fuserid, fentnum"), "0: fuserid=1002 | fentnum=gl_voucher | ffieldpermschemeid=702\n  (1 rows)");
    }

    @Test
    public void aPropertyRuleOfTheEntityIsSavedWithItsRule() throws Exception {
        // Rule 502 is a detail rule on bos_org. The property dialog returns a key||name||entity
        // string, which fills one bddatarule row with bdpropkey, bdpropname and bdentity.
        String out = run(seedThen(
            "sql INSERT INTO t_perm_datarule (fid, fnumber, fname, fentitynum, fbizappid, fenable, fisdetail) VALUES (502, 'DR02', '本组织', 'bos_org', 'APPGL', '1', '1')",
            open("1002"), "tab tabap tab_perm_datarule", "expand tree_datarule cloud#CLFI", "expand tree_datarule app#APPGL",
            "node tree_datarule entity#gl_voucher@APPGL", "do newentry_bddatarule", "return [\"org||核算组织||bos_org\"]",
            "select bddatarule_entry 0", "f7 bddatarule", "set bddatarule 502 0", "print", "item baritem_save tbmain",
            "sql SELECT fuserid, fdimid, fentitynum, fpropentnum, fpropkey, fdataruleid FROM t_perm_userdatarule_prop"));
        assertNotShows(out, "! error");
        // The rule picker filters on detail rules of the row's entity.
        assertShows(between(out, "f7 bddatarule", "item baritem_save"), "bddatarule: picker open on perm_datarule filters [isdetail = '1', entity = 'bos_org']",
            "*0: bdentity=bos_org 组织 | bdpropkey=org | bdpropname=核算组织 | bddatarule=502");
        assertShows(after(out, "sql SELECT fuserid"), "0: fuserid=1002 | fdimid=100000 | fentitynum=gl_voucher | fpropentnum=bos_org | fpropkey=org | fdataruleid=502");
    }

    /**
     * Saves scheme 701, changes the same cell to 703 and saves again.
     */
    @Test
    public void aSchemeChangedInItsCellReplacesTheOldOneAtSave() throws Exception {
        String out = run(seedThen(
            "sql INSERT INTO t_perm_fieldscheme (fid, fnumber, fname, fsensitive, fenable) VALUES (701, 'FS01', '凭证金额隐藏', '0', '1'),"
                + " (703, 'FS03', '另一方案', '0', '1')",
            open("1002"), "tab tabap tab_perm_fieldperm", "expand tree_fieldperm cloud#CLFI", "expand tree_fieldperm app#APPGL",
            "node tree_fieldperm entity#gl_voucher@APPGL", "tab tab_fieldperm tab_fp_scheme", "do newentry_fps", "select pk:701",
            "return", "item baritem_save tbmain", "select entryentity_fps 0", "set fps 703 0", "item baritem_save tbmain",
            "sql SELECT ffieldpermschemeid FROM t_perm_userfieldscheme"));
        assertNotShows(out, "! error");
        // Only one row remains, and it holds 703.
        assertShows(after(out, "sql SELECT ffieldpermschemeid"), "0: ffieldpermschemeid=703\n  (1 rows)");
    }
}
