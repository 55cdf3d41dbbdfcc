package kd.bos.permission.formplugin.task;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The save task of "role assigns users" (RoleAssignUserMultiTask), run by the form's save through
 * the job dispatch or directly, on the data of examples/multidim-data.sql.
 */
public class RoleAssignUserMultiTaskTest extends ScriptTestBase {

    @Test
    public void theSaveNamesTheRolesControlTypesThatNoUserHoldsYet() throws Exception {
        // 出纳 grants on an entity controlled by the org and by business partners; users hold it on orgs only
        String out = run("sqlfile examples/multidim-data.sql",
            "sql INSERT INTO t_meta_entity (fid, fnumber, fkey, ftype, fdata) VALUES ('ct_x', 'bd_x', 'CtrlType', 9,"
                + " '{\"dims\":[\"DIM_ORG\",\"DIM_BIZPARTNER\"]}')",
            "sql INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid, ftype) VALUES ('bd_x', 'bd_x', '0XWTKVOQW+ML', '0')",
            "sql INSERT INTO t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid)"
                + " VALUES ('d1', 'r1', '0XWTKVOQW+ML', 'bd_x', 'p1')",
            "login 10", "open perm_roleassignuser_multi roleId=r1 pageId=r1-assignDimUser-root status=EDIT",
            "item baritem_right_user_add right_toolbar_user", "select pk:1002", "return", "item baritem_save toolbarap",
            "print", "sql SELECT fuserid FROM t_perm_userrole WHERE froleid = 'r1' ORDER BY fuserid");
        assertShows(after(out, "item baritem_save"),
            "\"msg\":\"保存成功。存在未授权的权限类型：“商务伙伴”。如不授权则会影响权限类型对应内容不可使用，请关注。\"",
            "\"showTime\":8000", "0: fuserid=1001", "1: fuserid=1002");
    }

    @Test
    public void aPageWithoutARoleIsRefused() throws Exception {
        String out = run("sqlfile examples/multidim-data.sql", "login 10",
            "open perm_roleassignuser_multi pageId=y-assignDimUser-root status=EDIT",
            "task kd.bos.permission.formplugin.task.RoleAssignUserMultiTask pageId=y-assignDimUser-root");
        assertShows(after(out, "task"), "COMPLETED, data {\"msg\":\"请选择角色\",\"msgType\":\"errorNotice\",\"success\":false}");
    }
}
