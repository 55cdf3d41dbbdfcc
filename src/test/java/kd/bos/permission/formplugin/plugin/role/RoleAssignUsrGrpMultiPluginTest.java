/*
 * Drives the cross-dimension role-to-user-groups form through scripts on the multidimensional
 * seed, using the same asAdmin and part helpers as the user form's tests. The tests cover opening
 * r2 in both views, reloading in place for r1 and the group picker. They also cover two saves: the
 * first adds a group, the second removes one and changes another's sub-org flag.
 */
package kd.bos.permission.formplugin.plugin.role;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * "Role assigns user groups across dimensions" (perm_roleassignusrgrp_mul, RoleAssignUsrGrpMultiPlugin)
 * on the data of examples/multidim-data.sql: 会计 (r2) is held by 财务组 (3001) on 华东公司 (100001).
 */
public class RoleAssignUsrGrpMultiPluginTest extends ScriptTestBase {

    private static final String OPEN_R2 = "open perm_roleassignusrgrp_mul roleId=r2 pageId=r2-assignDimUsrGrp-root status=EDIT";

    /**
     * Puts the seed load and a login as user 10 ahead of the given lines, which start at index 2.
     */
    private static String asAdmin(String... lines) throws Exception {
        String[] all = new String[lines.length + 2];
        all[0] = "sqlfile examples/multidim-data.sql";
        all[1] = "login 10";
        System.arraycopy(lines, 0, all, 2, lines.length);
        return run(all);
    }

    /**
     * Slices from the echo of command to the next echo of next after it, or to the end. command
     * must be echoed, since a start of -1 makes substring throw.
     */
    private static String part(String out, String command, String next) {
        int i = out.indexOf("> " + command);
        int j = out.indexOf("> " + next, i + 2);
        return out.substring(i, j < 0 ? out.length() : j);
    }

    /**
     * r2 opens with its org row 100001 and group 3001; after the switch, the group is listed on
     * the left and its org on the right.
     */
    @Test
    public void opensForTheRoleWithItsGroupsAndGroupsOnTheLeftShowTheirDims() throws Exception {
        String out = asAdmin(OPEN_R2, "print", "click switch", "print");
        assertShows(part(out, "open", "click switch"), "role = r2 会计",
            "*0: left_dimtype=bos_org | left_dimnum=100001 华东公司", "0: right_usrgrp=3001 财务组 | usrgrp_includesuborg=false");
        assertShows(after(out, "click switch"), "*0: left_usrgrp=3001 财务组",
            "0: right_dimtype=bos_org | right_dimnum=100001 华东公司");
    }

    @Test
    public void anotherRoleIsLoadedInPlace() throws Exception {
        // Gives r1 a group, 3002 on org 100000 with sub-orgs, so switching to r1 has rows to show.
        String out = asAdmin("sql INSERT INTO t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimtype, fdimid, fincludesub,"
                + " fendtime) VALUES ('ugr2', 3002, 'r1', 'bos_org', 100000, '1', '2999-12-31 23:59:59')",
            OPEN_R2, "set role r1", "print");
        String shown = after(out, "set role r1");
        assertShows(shown, "role = r1 出纳", "*0: left_dimtype=bos_org | left_dimnum=100000 集团",
            "0: right_usrgrp=3002 研发组 | usrgrp_includesuborg=true");
        assertNotShows(shown, "财务组");
    }

    @Test
    public void groupPickerLeavesOutGroupsAlreadyThere() throws Exception {
        String out = asAdmin(OPEN_R2, "item baritem_right_usrgrp_add right_toolbar_usrgrp", "print", "select pk:3002",
            "return", "print");
        String picker = part(out, "item baritem_right_usrgrp_add", "select");
        // Only 3002 is offered, because 3001 already holds r2.
        assertShows(picker, "form opened: list bos_usrgrp (Modal, ADDNEW)", "(1 rows):", "0: id=3002 | number=G02");
        assertNotShows(picker, "id=3001");
        assertShows(after(out, "return"), "0: right_usrgrp=3001 财务组", "1: right_usrgrp=3002 研发组");
    }

    @Test
    public void saveAddsRemovesAndUpdatesTheGroupsAndLogsIt() throws Exception {
        // The second save deletes 3001, which is row 0 after the first save. It then sets sub-orgs
        // on 3002, which has moved up to row 0.
        String out = asAdmin(OPEN_R2, "item baritem_right_usrgrp_add right_toolbar_usrgrp", "select pk:3002", "return",
            "item baritem_save toolbarap", "print",
            "sql SELECT fusrgrpid, fdimid, fincludesub, fendtime, ffromtypedesc FROM t_perm_usrgrprole ORDER BY fusrgrpid",
            "select right_usrgrp_entry 0", "item baritem_right_usrgrp_del right_toolbar_usrgrp",
            "select right_usrgrp_entry 0", "set usrgrp_includesuborg true 0", "item baritem_save toolbarap",
            "sql SELECT fusrgrpid, fdimid, fincludesub FROM t_perm_usrgrprole ORDER BY fusrgrpid",
            "sql SELECT fbusi_type, fop_item_id, fop_item_name FROM t_perm_log WHERE fbusi_type <> ' ' ORDER BY fnumber");
        String added = part(out, "item baritem_save", "select right_usrgrp_entry 0");
        assertShows(added, "success: 保存成功。", "0: fusrgrpid=3001 | fdimid=100001 | fincludesub=0",
            "1: fusrgrpid=3002 | fdimid=100001 | fincludesub=0 | fendtime=2999-12-31 23:59:59.0 | ffromtypedesc=通用角色-分配用户组");
        String changed = after(out, "sql SELECT fusrgrpid, fdimid, fincludesub FROM");
        // One row remains, now with fincludesub 1, and the log row names r2.
        assertShows(changed, "0: fusrgrpid=3002 | fdimid=100001 | fincludesub=1", "(1 rows)",
            "fbusi_type=common_role_assignusrgrp | fop_item_id=r2 | fop_item_name=会计");
    }
}
