/*
 * Runs the user-group multi-dimension role assignment form by script against the seeded example
 * data, logged in as user 10. Each test builds one script through asAdmin and runs it once. It
 * then slices the output per command with part or after and checks the printed form state after
 * opening, swapping sides, switching groups with unsaved edits and saving.
 */
package kd.bos.permission.formplugin.plugin.usergroup;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * "User group assigns roles across dimensions" (perm_usrgrpassignrole_mul, UsrGrpAssignRoleMultiPlugin)
 * on the data of examples/multidim-data.sql: 财务组 (3001) holds 会计 (r2) on 华东公司 (100001).
 */
public class UsrGrpAssignRoleMultiPluginTest extends ScriptTestBase {

    /**
     * Opening line for group 3001 in edit mode; the group id appears both as the typed long
     * parameter and inside the page id.
     */
    private static final String OPEN_3001 =
        "open perm_usrgrpassignrole_mul usrgrpid=long:3001 pageId=root|perm_usrgrpassignrole_mul|3001 status=EDIT";

    /**
     * Puts seeding and the login as user 10 ahead of the given lines, so three given lines become
     * a five-line script.
     */
    private static String asAdmin(String... lines) throws Exception {
        String[] all = new String[lines.length + 2];
        all[0] = "sqlfile examples/multidim-data.sql";
        all[1] = "login 10";
        System.arraycopy(lines, 0, all, 2, lines.length);
        return run(all);
    }

    /**
     * Cuts the output from the first "> command" marker to the next "> next" marker after it, or
     * to the end if none follows. Searching from i + 2 skips the command's own marker when next
     * starts with the same text. An absent command leaves i at -1, and substring then throws.
     */
    private static String part(String out, String command, String next) {
        int i = out.indexOf("> " + command);
        int j = out.indexOf("> " + next, i + 2);
        return out.substring(i, j < 0 ? out.length() : j);
    }

    @Test
    public void opensForTheGroupAndStaysEmptyForGroupZero() throws Exception {
        // Group 0 is opened after the first form is closed, and its print is expected to show a
        // blank group and no entry rows.
        String out = asAdmin(OPEN_3001, "print", "close",
            "open perm_usrgrpassignrole_mul usrgrpid=long:0 pageId=root|perm_usrgrpassignrole_mul|0 status=EDIT", "print");
        assertShows(part(out, "open perm_usrgrpassignrole_mul usrgrpid=long:3001", "close"), "usrgrp = 3001 财务组",
            "*0: left_dimtype=bos_org | left_dimnum=100001 华东公司", "0: right_role=r2 会计 | role_includesuborg=false");
        assertShows(after(out, "open perm_usrgrpassignrole_mul usrgrpid=long:0"), "usrgrp = \n", "entry left_dim_entry (0 rows):",
            "entry right_role_entry (0 rows):");
    }

    @Test
    public void rolesOnTheLeftShowTheirDims() throws Exception {
        String out = asAdmin(OPEN_3001, "click switch", "print");
        assertShows(after(out, "click switch"), "*0: left_role=r2 会计",
            "0: right_dimtype=bos_org | right_dimnum=100001 华东公司");
    }

    @Test
    public void anotherGroupIsLoadedAndUnsavedChangesAreAskedAbout() throws Exception {
        // Role r1 is added without saving, so opening the group picker asks for confirmation.
        // After the answer No, setting group 3002 must show that group with both entries empty.
        String out = asAdmin(OPEN_3001, "item baritem_right_role_add right_toolbar_role", "print", "select pk:r1", "return",
            "f7 usrgrp", "print", "confirm No", "set usrgrp 3002", "print");
        String picker = part(out, "item baritem_right_role_add", "select");
        assertShows(picker, "form opened: list perm_role (Modal, ADDNEW)", "(1 rows):", "0: id=r1 | number=R01");
        // The role picker offers exactly one row, and r2 and r3 must not appear in it.
        assertNotShows(picker, "id=r2", "id=r3");
        assertShows(part(out, "f7 usrgrp", "confirm No"), "confirm: 数据已经改变，是否继续切换用户组？ [Yes/No] (callbckid_usrgrp)",
            "1: right_role=r1 出纳");
        assertShows(after(out, "set usrgrp 3002"), "usrgrp = 3002 研发组", "entry left_dim_entry (0 rows):",
            "entry right_role_entry (0 rows):");
    }

    @Test
    public void saveWritesTheGroupsRolesAndLogsIt() throws Exception {
        // Adds organization 100002 on the left and role r1 on the right, then saves. It reads back
        // group 3001's role rows ordered by dimension, next to the seeded r2 row, and the log rows
        // whose business type is not blank.
        String out = asAdmin(OPEN_3001, "item baritem_left_dim_add left_toolbar_dim", "select pk:100002", "return",
            "item baritem_right_role_add right_toolbar_role", "select pk:r1", "return", "item baritem_save toolbarap",
            "print",
            "sql SELECT froleid, fdimid, fincludesub, fendtime, ffromtypedesc FROM t_perm_usrgrprole WHERE fusrgrpid = 3001 ORDER BY fdimid",
            "sql SELECT fbusi_type, fop_item_id, fop_item_name FROM t_perm_log WHERE fbusi_type <> ' '");
        assertShows(after(out, "item baritem_save"), "success: 保存成功。", "0: froleid=r2 | fdimid=100001",
            "1: froleid=r1 | fdimid=100002 | fincludesub=0 | fendtime=2999-12-31 23:59:59.0 | ffromtypedesc=用户组-分配通用角色",
            "fbusi_type=usrgrpassignrole_save | fop_item_id=3001 | fop_item_name=财务组");
    }
}
