/*
 * Tests the save of a user's roles: once through the form's batch add and save, and once by
 * running the task directly on a page for user id 0. The page id ends in the user id, so the
 * second test's page names no user and the task must refuse it.
 */
package kd.bos.permission.formplugin.task;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The save task of "user assigns roles" (UserAssignRoleMultiTask), run by the form's save through
 * the job dispatch or directly, on the data of examples/multidim-data.sql.
 */
public class UserAssignRoleMultiTaskTest extends ScriptTestBase {

    /**
     * 1001 holds r1 on 100000 from the data file and r2 on 100001 from the insert. Adding 100000
     * to both selected roles must create only r2 on 100000, because r1 on 100000 already exists.
     */
    @Test
    public void aBatchAddOnSeveralRolesSkipsTheAssignmentsAlreadyStored() throws Exception {
        // 张三 holds 出纳 on 集团 and 会计 on 华东公司; both roles get 集团
        String out = run("sqlfile examples/multidim-data.sql",
            "sql INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid, fisincludesuborg, fsource, fendtime)"
                + " VALUES ('ur2', 1001, 'r2', 'bos_org', 100001, '0', '2', '2999-12-31 23:59:59')",
            "login 10",
            "open perm_userassignrole_multi paramUserId=1001 pageId=root|perm_userassignrole_multi|1001 status=EDIT",
            "click switch", "rowclick left_role_entry 0,1", "item baritem_right_dim_add right_toolbar_dim",
            "select pk:100000", "return", "item baritem_save toolbarap", "print",
            "sql SELECT fid, froleid, forgid, fsource, fendtime FROM t_perm_userrole ORDER BY froleid, forgid");
        // The checks below read only the output from the save onward.
        String saved = after(out, "item baritem_save");
        // Ordered by froleid, forgid, the rows are ur1, then the new r2/100000 row (its fid is
        // generated, so only its other columns are checked), then ur2; three rows show r1/100000
        // was not added twice.
        assertShows(saved, "success: 保存成功。", "0: fid=ur1 | froleid=r1 | forgid=100000",
            "froleid=r2 | forgid=100000 | fsource=2 | fendtime=2999-12-31 23:59:59.0", "2: fid=ur2 | froleid=r2 | forgid=100001",
            "(3 rows)");
    }

    /**
     * The page id ends in 0 and no paramUserId is given, so the task finds no user.
     */
    @Test
    public void aPageWithoutAUserIsRefused() throws Exception {
        // The count runs after the task to show the refusal wrote nothing.
        String out = run("sqlfile examples/multidim-data.sql", "login 10",
            "open perm_userassignrole_multi pageId=root|perm_userassignrole_multi|0 status=EDIT",
            "task kd.bos.permission.formplugin.task.UserAssignRoleMultiTask pageId=root|perm_userassignrole_multi|0",
            "sql SELECT COUNT(*) AS n FROM t_perm_userrole");
        // n=1 is the data file's single userrole row (ur1), left unchanged.
        assertShows(after(out, "task"), "COMPLETED, data {\"msg\":\"请选择用户\",\"msgType\":\"errorNotice\",\"success\":false}",
            "n=1");
    }
}
