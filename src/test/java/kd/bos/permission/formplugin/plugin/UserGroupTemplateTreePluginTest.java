/*
 * Exercises the tree list of user groups by classification by driving a scripted session through
 * the shared test base. The session seeds the example data, logs user 10 in and opens
 * bos_usrgrptreelist. Each test then inspects the printed output that follows a given command. The
 * checks cover the default tree, switching and searching the classification, filtering the list by
 * a clicked node, and refusing buttons that lack their permission item.
 */
package kd.bos.permission.formplugin.plugin;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * User groups as a tree list by classification (list bos_usrgrptreelist, plug-in
 * UserGroupTemplateTreePlugin), on the data of examples/usergroup-data.sql.
 */
public class UserGroupTemplateTreePluginTest extends ScriptTestBase {

    /** Seeds the example data, logs the super admin in, opens the list and runs the lines. */
    private static String asAdmin(String... lines) throws Exception {
        // Three setup lines come first, so the array is three longer than the caller's lines.
        // Those lines are copied in from index 3 and keep their order.
        String[] all = new String[lines.length + 3];
        all[0] = "sqlfile examples/usergroup-data.sql";
        all[1] = "login 10";
        all[2] = "list bos_usrgrptreelist";
        System.arraycopy(lines, 0, all, 3, lines.length);
        return run(all);
    }

    @Test
    public void theTreeShowsTheGroupsOfTheDefaultClassification() throws Exception {
        String out = asAdmin("print");
        String shown = after(out, "print");
        // With no classification chosen, the tree shows the groups of 未分类 under the root 全部. The
        // 区域 groups, such as 华南区 [3101], only appear once 2001 is selected.
        assertShows(shown, "全部 [8609760E-EF83-4775-A9FF-CCDEC7C0B689]\n        财务部 [3001]\n            会计组 [3002]\n"
                + "            出纳组 [3003]\n        研发部 [3004]\n        空组 [3005]",
            "usrgrpstd: required; items [1404221671421785088 未分类, 2001 区域]");
        assertNotShows(shown, "华南区 [3101]");
    }

    @Test
    public void switchingTheClassificationRebuildsTheTreeAndAnEmptyOneIsIgnored() throws Exception {
        // Setting the classification to null comes after the switch to 2001. If that null value is
        // ignored, the 区域 tree stays in place, and the last assertion checks exactly that.
        String out = asAdmin("set usrgrpstd 2001", "print", "set usrgrpstd null", "print");
        String switched = after(out, "set usrgrpstd 2001");
        // Switching also moves the tree focus back to the root node, whose id the tree prints in
        // brackets after 全部.
        assertShows(switched, "treeview: focus 8609760E-EF83-4775-A9FF-CCDEC7C0B689", "华南区 [3101]");
        assertNotShows(switched, "财务部 [3001]");
        assertShows(after(out, "set usrgrpstd null"), "华南区 [3101]");
    }

    @Test
    public void theSearchLooksInTheClassificationSwitchedTo() throws Exception {
        // The search runs after the switch to 2001, so only the 区域 groups are searched and 华南区 is
        // the one hit.
        String out = asAdmin("set usrgrpstd 2001", "search 华南", "print");
        assertShows(after(out, "search 华南"), "全部 [8609760E-EF83-4775-A9FF-CCDEC7C0B689]\n        华南区 [3101]");
    }

    @Test
    public void aClickedGroupFiltersTheListToItWithOrWithoutItsChildren() throws Exception {
        // Node 3001 with children on gives 财务部 plus 会计组 and 出纳组, which is 3 rows. With
        // chkincludechild off it gives only 3001, and node 3004 has no children, so 1 row either
        // way.
        String out = asAdmin("node 3001", "print", "set chkincludechild false", "print", "node 3004", "print");
        assertShows(after(out, "node 3001"), "(3 rows)", "id=3001", "id=3002", "id=3003");
        String alone = after(out, "set chkincludechild false");
        assertShows(alone, "(1 rows)", "0: id=3001 | number=G01 | name=财务部");
        // The output from this command onward also holds later commands, so it is cut at the echo
        // of the next command before checking that 3002 is absent.
        assertNotShows(alone.substring(0, alone.indexOf("> node 3004")), "id=3002 |");
        assertShows(after(out, "node 3004"), "(1 rows)", "0: id=3004 | number=G02 | name=研发部");
    }

    @Test
    public void searchShowsMatchingGroupsUnderTheRootAndEmptyTextRestoresTheTree() throws Exception {
        // Search hits are listed flat under the root, without their parents. Searching an empty
        // string then restores the nested tree.
        String out = asAdmin("search 组", "print", "search \"\"", "print");
        String found = after(out, "search 组");
        assertShows(found, "全部 [8609760E-EF83-4775-A9FF-CCDEC7C0B689]\n        会计组 [3002]\n        出纳组 [3003]\n"
                + "        空组 [3005]");
        assertNotShows(found.substring(0, found.indexOf("> search \"\"")), "财务部 [3001]", "研发部 [3004]");
        assertShows(after(out, "search \"\""), "财务部 [3001]\n            会计组 [3002]");
    }

    @Test
    public void newAndDeleteAreRefusedWithoutTheirPermissionItem() throws Exception {
        // 吴十's role grants 新增 on the user groups but not 删除; the super admin has both
        String out = asAdmin("click btnnew", "click btndel", "print", "close", "login 1008",
            "list bos_usrgrptreelist", "click btnnew", "click btndel", "print");
        // For the super admin, both buttons must pass without any error line up to the point where
        // user 1008 logs in.
        assertNotShows(out.substring(0, out.indexOf("> login 1008")), "error:");
        String refused = after(out, "login 1008");
        assertShows(refused, "error: 无“用户组”的“删除”权限，请联系管理员。");
        assertNotShows(refused, "“新增”权限");
    }
}
