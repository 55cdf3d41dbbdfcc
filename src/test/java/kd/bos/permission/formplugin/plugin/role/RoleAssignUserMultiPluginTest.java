/*
 * Drives the cross-dimension role-to-users form through scripts on the multidimensional seed, then
 * checks the printed transcript and the table rows. Most tests build their script with asAdmin and
 * slice out one command's output with part or after. The tests cover opening with and without a
 * role, the by-user view, loading another role and the user picker. They also cover a refusal for
 * an admin whose charge excludes the role's org, and a save with its log row.
 */
package kd.bos.permission.formplugin.plugin.role;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * "Role assigns users across dimensions" (perm_roleassignuser_multi, RoleAssignUserMultiPlugin) on
 * the data of examples/multidim-data.sql: 出纳 (r1) is held by 张三 (1001) on 集团 (100000); 吴十
 * (1008) administers 华东公司 (100001) only.
 */
public class RoleAssignUserMultiPluginTest extends ScriptTestBase {

    private static final String OPEN_R1 = "open perm_roleassignuser_multi roleId=r1 pageId=r1-assignDimUser-root status=EDIT";

    /**
     * Returns the transcript of a script whose first two lines load the seed and log in as user
     * 10; the caller's lines are copied in from index 2 onward.
     */
    private static String asAdmin(String... lines) throws Exception {
        String[] all = new String[lines.length + 2];
        all[0] = "sqlfile examples/multidim-data.sql";
        all[1] = "login 10";
        System.arraycopy(lines, 0, all, 2, lines.length);
        return run(all);
    }

    /**
     * Slices from the echo of command to the next echo of next, or to the end if there is none.
     * Searching from i + 2 keeps command's own echo from counting when next is a prefix of it. If
     * command is never echoed, i is -1 and substring throws.
     */
    private static String part(String out, String command, String next) {
        int i = out.indexOf("> " + command);
        int j = out.indexOf("> " + next, i + 2);
        return out.substring(i, j < 0 ? out.length() : j);
    }

    /**
     * Opening with roleId=r1 loads its org row 100000 and user 1001. Opening without a role shows
     * a blank role and empty entries until set role r1 fills them in.
     */
    @Test
    public void opensForTheRoleOrWaitsForOneToBeChosen() throws Exception {
        String out = asAdmin(OPEN_R1, "print", "close",
            "open perm_roleassignuser_multi pageId=x-assignDimUser-root status=EDIT", "print", "set role r1", "print");
        assertShows(part(out, "open perm_roleassignuser_multi roleId=r1", "close"), "role = r1 出纳",
            "*0: left_dimtype=bos_org | left_dimnum=100000 集团", "0: right_user=1001 张三 | user_includesuborg=true");
        assertShows(part(out, "open perm_roleassignuser_multi pageId=x", "set role"), "role = \n",
            "entry left_dim_entry (0 rows):", "entry right_user_entry (0 rows):");
        assertShows(after(out, "set role r1"), "role = r1 出纳", "0: right_user=1001 张三");
    }

    /**
     * The inserted row gives r1 a second org, 100001, for user 1002, so the dimension entry has
     * two rows. In the by-user view, clicking row 1 (user 1002) shows only that user's org.
     */
    @Test
    public void usersOnTheLeftShowTheirDims() throws Exception {
        String out = asAdmin("sql INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid, fisincludesuborg,"
                + " fsource, fendtime) VALUES ('ur2', 1002, 'r1', 'bos_org', 100001, '0', '2', '2999-12-31 23:59:59')",
            OPEN_R1, "print", "click switch", "rowclick left_user_entry 1", "print");
        assertShows(part(out, "open", "click switch"), "*0: left_dimtype=bos_org | left_dimnum=100000 集团",
            "1: left_dimtype=bos_org | left_dimnum=100001 华东公司");
        String byUser = after(out, "rowclick left_user_entry 1");
        assertShows(byUser, "0: left_user=1001 张三", "1: left_user=1002 李四", "entry right_dim_entry (1 rows):",
            "0: right_dimtype=bos_org | right_dimnum=100001 华东公司");
    }

    /**
     * Setting role r2 on the open form replaces r1's rows entirely, and the form keeps its caption
     * and EDIT status.
     */
    @Test
    public void anotherRoleIsLoadedInPlace() throws Exception {
        String out = asAdmin(OPEN_R1, "set role r2", "print");
        String shown = after(out, "set role r2");
        assertShows(shown, "role = r2 会计", "entry left_dim_entry (0 rows):", "entry right_user_entry (0 rows):",
            "perm_roleassignuser_multi \"通用角色分配用户\" [EDIT]");
        assertNotShows(shown, "张三");
    }

    @Test
    public void userPickerLeavesOutUsersAlreadyThereAndAddsTheChosen() throws Exception {
        String out = asAdmin(OPEN_R1, "item baritem_right_user_add right_toolbar_user", "print", "select pk:1002 pk:1003",
            "return", "print");
        String picker = part(out, "item baritem_right_user_add", "select");
        assertShows(picker, "form opened: list bos_user (Modal, ADDNEW)", "id=1002", "id=1003");
        // 张三 is there; the admin himself and the robot 赵六 are never offered
        assertNotShows(picker, "id=1001", "id=10 ", "id=1004");
        assertShows(after(out, "return"), "0: right_user=1001 张三", "1: right_user=1002 李四", "2: right_user=1003 王五");
    }

    /**
     * Logs in as user 1008 rather than going through asAdmin. r1's only org row is 100000, outside
     * that admin's charge, so the add button gives a tip and no picker opens.
     */
    @Test
    public void anAdminCannotAddUsersOnAnOrgOutsideHisCharge() throws Exception {
        String out = run("sqlfile examples/multidim-data.sql", "login 1008", OPEN_R1,
            "item baritem_right_user_add right_toolbar_user", "print", "close");
        String shown = after(out, "item baritem_right_user_add");
        assertShows(shown, "tip: 组织“集团”不在当前管理员的管辖范围内，不能“添加用户”。");
        assertNotShows(shown, "form opened: list bos_user");
    }

    @Test
    public void saveWritesTheRolesUsersAndLogsIt() throws Exception {
        String out = asAdmin(OPEN_R1, "item baritem_right_user_add right_toolbar_user", "select pk:1002", "return",
            "item baritem_save toolbarap", "print",
            "sql SELECT fuserid, forgid, fsource, fendtime, ffromtypedesc FROM t_perm_userrole WHERE froleid = 'r1' ORDER BY fuserid",
            "sql SELECT fbusi_type, fop_item_id, fop_item_name FROM t_perm_log WHERE fbusi_type <> ' '");
        // User 1002 is saved on the selected row's org 100000 with fsource 2, the far-future end
        // time and the assign-users description. The row for 1001 stays, and the log row names r1.
        assertShows(after(out, "item baritem_save"), "success: 保存成功。", "0: fuserid=1001 | forgid=100000",
            "1: fuserid=1002 | forgid=100000 | fsource=2 | fendtime=2999-12-31 23:59:59.0 | ffromtypedesc=通用角色-分配用户",
            "fbusi_type=common_role_assignorguser | fop_item_id=r1 | fop_item_name=出纳");
    }
}
