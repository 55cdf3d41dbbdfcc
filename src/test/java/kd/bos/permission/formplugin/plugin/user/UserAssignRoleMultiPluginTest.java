/*
 * Drives the cross-dimension user-to-roles form through scripts on the multidimensional seed,
 * checking the transcript and the user-role table. Scripts are built with asAdmin and sliced with
 * part or after. The tests cover opening with and without a user, the by-role view with its
 * dimension tabs, the user picker with its unsaved-changes prompt, the edit lock across admins and
 * the role picker. They also cover saves: a normal one, a disabled user, another control type, a
 * kept end time, and a save finished in the background.
 */
package kd.bos.permission.formplugin.plugin.user;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * "User assigns roles across dimensions" (perm_userassignrole_multi, UserAssignRoleMultiPlugin) on
 * the data of examples/multidim-data.sql: 张三 (1001) holds 出纳 (r1) on 集团 (100000).
 */
public class UserAssignRoleMultiPluginTest extends ScriptTestBase {

    /**
     * pageId carries the user id; the empty-form test opens with 0 in its place and no
     * paramUserId.
     */
    private static final String OPEN_ZHANGSAN =
        "open perm_userassignrole_multi paramUserId=1001 pageId=root|perm_userassignrole_multi|1001 status=EDIT";

    /**
     * Prefixes the seed load and a login as user 10; the given lines follow from index 2.
     */
    private static String asAdmin(String... lines) throws Exception {
        String[] all = new String[lines.length + 2];
        all[0] = "sqlfile examples/multidim-data.sql";
        all[1] = "login 10";
        System.arraycopy(lines, 0, all, 2, lines.length);
        return run(all);
    }

    /**
     * Slices from the echo of command to the next echo of next, or to the end. Starting the second
     * search at i + 2 keeps a next that prefixes command from matching at i.
     */
    private static String part(String out, String command, String next) {
        int i = out.indexOf("> " + command);
        int j = out.indexOf("> " + next, i + 2);
        return out.substring(i, j < 0 ? out.length() : j);
    }

    @Test
    public void opensForTheUserWithHisTabsAndDimsAndStaysEmptyWithoutOne() throws Exception {
        String out = asAdmin(OPEN_ZHANGSAN, "print", "close",
            "open perm_userassignrole_multi pageId=root|perm_userassignrole_multi|0 status=EDIT", "print");
        assertShows(part(out, "open perm_userassignrole_multi paramUserId=1001", "close"), "user = 1001 张三",
            "left_dim_tab: active tab bos_org; page bos_org \"组织\"", "*0: left_dimtype=bos_org | left_dimnum=100000 集团",
            "0: right_role=r1 出纳 | role_includesuborg=true");
        String empty = after(out, "open perm_userassignrole_multi pageId=root|perm_userassignrole_multi|0");
        assertShows(empty, "user = \n", "entry left_dim_entry (0 rows):", "entry right_role_entry (0 rows):");
    }

    @Test
    public void browsingByRoleShowsEachRolesDimsAndSeveralRolesCollapseToTheOrgTab() throws Exception {
        // 张三 also holds 会计 (r2) on a business partner
        String out = asAdmin("sql INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid, fisincludesuborg,"
                + " fsource, fendtime) VALUES ('ur2', 1001, 'r2', 'bos_bizpartner', 555, '0', '2', '2999-12-31 23:59:59')",
            OPEN_ZHANGSAN, "print", "click switch", "rowclick left_role_entry 1", "print", "rowclick left_role_entry 0",
            "print", "rowclick left_role_entry 0,1", "print");
        // With a bizpartner assignment added, the left tab strip lists that control type after the
        // org tab.
        assertShows(part(out, "open", "click switch"),
            "left_dim_tab: active tab bos_org; page bos_org \"组织\"; page bos_bizpartner \"商务伙伴\"");
        // Row 1 is r1, so only the org tab appears, showing org 100000; row 0 is r2 and switches
        // to the bizpartner tab.
        assertShows(part(out, "rowclick left_role_entry 1", "rowclick left_role_entry 0"),
            "right_dim_tab: active tab bos_org; page bos_org \"组织\"\n", "0: right_dimtype=bos_org | right_dimnum=100000 集团");
        assertShows(part(out, "rowclick left_role_entry 0", "rowclick left_role_entry 0,1"),
            "right_dim_tab: active tab bos_bizpartner; page bos_bizpartner \"商务伙伴\"\n");
        // With both rows picked, the right side falls back to the org tab and shows no rows.
        assertShows(after(out, "rowclick left_role_entry 0,1"), "right_dim_tab: active tab bos_org; page bos_org \"组织\"\n",
            "entry right_dim_entry (0 rows):");
    }

    @Test
    public void anotherUserIsPickedAndAskedForFirstWhenChangesAreUnsaved() throws Exception {
        String out = asAdmin(OPEN_ZHANGSAN, "f7 user", "print",
            "item baritem_right_role_add right_toolbar_role", "select pk:r2", "return", "f7 user", "print");
        String clean = part(out, "f7 user", "item baritem_right_role_add");
        // Before any change, the picker opens with the admin's own id 10 excluded plus the
        // usertype and enable filters, and no confirmation is asked.
        assertShows(clean, "user: picker open on bos_user filters [(((id not in ([10]) AND usertype != '6') AND enable = '1')");
        assertNotShows(clean, "是否继续切换用户");
        // After r2 is added, f7 asks first, with callbckid_user as the callback id.
        assertShows(after(out, "return"), "confirm: 数据已经改变，是否继续切换用户？ [Yes/No] (callbckid_user)");
    }

    @Test
    public void switchingTheUserMovesTheLock() throws Exception {
        // 10 moves from 张三 to 李四: 吴十 may then take 张三 but not 李四
        String out = asAdmin("sql INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid, fisincludesuborg,"
                + " fsource, fendtime) VALUES ('ur2', 1002, 'r2', 'bos_org', 100001, '0', '2', '2999-12-31 23:59:59')",
            "list bos_usergroup_user", "item btn_assign_comrolelist", "search zhangsan user.number",
            "rowclick 0 user_number", "set user 1002", "print", "login 1008", "list bos_usergroup_user",
            "item btn_assign_comrolelist", "search zhangsan user.number", "rowclick 0 user_number", "print", "close",
            "search lisi user.number", "rowclick 0 user_number", "print");
        // Setting user 1002 reloads the form with that user's org and role.
        assertShows(part(out, "rowclick 0 user_number", "login 1008"), "user = 1002 李四",
            "*0: left_dimtype=bos_org | left_dimnum=100001 华东公司", "0: right_role=r2 会计");
        // User 1008 can open 1001 in EDIT because user 10's lock moved off it.
        String zhangsan = part(out, "login 1008", "close");
        assertShows(zhangsan, "form opened: perm_userassignrole_multi (MainNewTabPage, EDIT)", "user = 1001 张三");
        assertNotShows(zhangsan, "正在被用户10执行");
        // 1002 is still locked by user 10, so 1008 gets the lock message and a VIEW form.
        assertShows(after(out, "search lisi"), "message: 数据（1002）正在被用户10执行“assignrole”操作，请稍后再试。",
            "form opened: perm_userassignrole_multi (MainNewTabPage, VIEW)");
    }

    @Test
    public void rolePickerOffersEnabledRolesNotYetThereAndAddsThem() throws Exception {
        String out = asAdmin(OPEN_ZHANGSAN, "item baritem_right_role_add right_toolbar_role", "print", "select pk:r2",
            "return", "print");
        String picker = part(out, "item baritem_right_role_add", "select");
        assertShows(picker, "form opened: list perm_role (Modal, ADDNEW)", "(1 rows):", "0: id=r2 | number=R02 | name=会计");
        // r1 is already assigned and r3 is not offered; the added r2 starts with sub-orgs off.
        assertNotShows(picker, "id=r1", "id=r3");
        assertShows(after(out, "return"), "0: right_role=r1 出纳", "1: right_role=r2 会计 | role_includesuborg=false");
    }

    @Test
    public void saveWritesTheUsersRolesAndLogsIt() throws Exception {
        String out = asAdmin(OPEN_ZHANGSAN, "item baritem_left_dim_add left_toolbar_dim", "select pk:100001", "return",
            "item baritem_right_role_add right_toolbar_role", "select pk:r2", "return", "item baritem_save toolbarap",
            "print",
            "sql SELECT froleid, forgid, fsource, fendtime, ffromtypedesc FROM t_perm_userrole WHERE fuserid = 1001 ORDER BY forgid",
            "sql SELECT fbusi_type, fop, fop_item_id, fop_item_name FROM t_perm_log WHERE fbusi_type <> ' '");
        // The save runs behind a job progress form. r2, added after 100001 was picked, is saved on
        // that org with fsource 2, the far-future end time and the user description. The log row
        // records the button key and the user.
        assertShows(after(out, "item baritem_save"), "form opened: bos_jobprogress (Modal, ADDNEW)", "success: 保存成功。",
            "0: froleid=r1 | forgid=100000", "1: froleid=r2 | forgid=100001 | fsource=2 | fendtime=2999-12-31 23:59:59.0"
                + " | ffromtypedesc=用户-分配通用角色",
            "fbusi_type=userassignrole_save | fop=baritem_save | fop_item_id=1001 | fop_item_name=张三");
    }

    /**
     * The user is disabled in the table after the form has opened, so the check happens at save.
     * The result is an error box, no job progress, and a table that keeps its single row.
     */
    @Test
    public void aDisabledUserIsNotSaved() throws Exception {
        String out = asAdmin(OPEN_ZHANGSAN, "sql UPDATE t_sec_user SET fenable = '0' WHERE fid = 1001",
            "item baritem_right_role_add right_toolbar_role", "select pk:r2", "return", "item baritem_save toolbarap",
            "print", "sql SELECT COUNT(*) AS n FROM t_perm_userrole");
        String saved = after(out, "item baritem_save");
        assertShows(saved, "error box: 该用户使用状态已被禁用，保存失败。", "n=1");
        assertNotShows(saved, "form opened: bos_jobprogress");
    }

    @Test
    public void anObjectOfAnotherControlTypeIsSavedWithItsTypeShownAgainAndNamedByTheList() throws Exception {
        // Adds the bizpartner tab through the add-tab dialog's return value, then picks 700001
        // under it and gives it r2.
        String out = asAdmin("sql INSERT INTO t_bd_bizpartner (fid, fnumber, fname) VALUES (700001, 'BP01', '华南供应商')",
            OPEN_ZHANGSAN, "click left_adddimtab", "return \"bos_bizpartner|商务伙伴\"", "item baritem_left_dim_add left_toolbar_dim",
            "select pk:700001", "return", "item baritem_right_role_add right_toolbar_role", "select pk:r2", "return",
            "item baritem_save toolbarap", "sql SELECT fuserid, froleid, fdimtype, forgid FROM t_perm_userrole ORDER BY forgid",
            "close", OPEN_ZHANGSAN, "tab left_dim_tab bos_bizpartner", "print", "close", "list bos_usergroup_user",
            "item btn_assign_comrolelist", "search zhangsan user.number", "print");
        // The row keeps its control type in fdimtype, while the object id goes into forgid.
        assertShows(after(out, "sql SELECT fuserid"), "1: fuserid=1001 | froleid=r2 | fdimtype=bos_bizpartner | forgid=700001");
        assertShows(part(out, "tab left_dim_tab bos_bizpartner", "list bos_usergroup_user"),
            "*0: left_dimtype=bos_bizpartner | left_dimnum=700001 华南供应商", "0: right_role=r2 会计");
        // The user's role list shows each row's control type and object name, so the bizpartner
        // row appears beside the org row.
        assertShows(after(out, "search zhangsan"), "role.number=R02 | role.name=会计 | itemclasstypefield=bos_bizpartner | itemclass.name=华南供应商",
            "role.number=R01 | role.name=出纳 | itemclasstypefield=bos_org | itemclass.name=集团");
    }

    /**
     * Enabling validity times makes the by-role view show dim_endtime. Changing only the sub-org
     * flag and saving must leave the 18:30 time in place.
     */
    @Test
    public void theRolesViewKeepsTheTimeOfAValidityEndThroughASave() throws Exception {
        String out = asAdmin("sql UPDATE t_bas_sysparameter SET fdata = '{\"enablepermlog\":true,\"enablevalidatetime\":true}' WHERE fid = 1",
            "sql UPDATE t_perm_userrole SET fendtime = '2099-06-30 18:30:00' WHERE fid = 'ur1'", OPEN_ZHANGSAN, "click switch",
            "rowclick left_role_entry 0", "print", "select right_dim_entry 0", "set dim_includesuborg false 0",
            "item baritem_save toolbarap", "sql SELECT fendtime FROM t_perm_userrole WHERE fid = 'ur1'");
        assertShows(part(out, "rowclick left_role_entry 0", "select right_dim_entry"), "dim_endtime=2099-06-30 18:30:00");
        assertShows(after(out, "sql SELECT fendtime"), "fendtime=2099-06-30 18:30:00");
    }

    /**
     * The background command detaches the save: the progress form closes at 0%, the success notice
     * lands on the assignment form, and both roles end up in the table.
     */
    @Test
    public void aSaveSentToTheBackgroundIsToldByTheClickedNotice() throws Exception {
        String out = asAdmin(OPEN_ZHANGSAN, "item baritem_right_role_add right_toolbar_role", "select pk:r2", "return",
            "background", "item baritem_save toolbarap", "print", "sql SELECT froleid FROM t_perm_userrole WHERE fuserid = 1001 ORDER BY froleid");
        String saved = after(out, "background");
        assertShows(saved, "form closed: bos_jobprogress\n  [bos_jobprogress] progress: 0%", "[perm_userassignrole_multi] success: 保存成功。",
            "0: froleid=r1\n  1: froleid=r2");
    }
}
