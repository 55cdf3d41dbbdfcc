package kd.bos.permission.formplugin.task;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The save task of "user group assigns roles" (UsrGrpAssignRoleMultiTask), run by the form's save
 * through the job dispatch or directly, on the data of examples/multidim-data.sql.
 */
public class UsrGrpAssignRoleMultiTaskTest extends ScriptTestBase {

    @Test
    public void removingADimDeletesAllTheGroupsRolesOnIt() throws Exception {
        // 财务组 holds 会计 and 出纳 on 华东公司; the dim goes as a whole
        String out = run("sqlfile examples/multidim-data.sql",
            "sql INSERT INTO t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimtype, fdimid, fincludesub, fendtime)"
                + " VALUES ('ugr2', 3001, 'r1', 'bos_org', 100001, '0', '2999-12-31 23:59:59'),"
                + " ('ugr3', 3002, 'r1', 'bos_org', 100001, '0', '2999-12-31 23:59:59')",
            "login 10",
            "open perm_usrgrpassignrole_mul usrgrpid=long:3001 pageId=root|perm_usrgrpassignrole_mul|3001 status=EDIT",
            "select left_dim_entry 0", "do deleteentry_leftdim", "item baritem_save toolbarap", "print",
            "sql SELECT fid FROM t_perm_usrgrprole ORDER BY fid");
        String saved = after(out, "item baritem_save");
        assertShows(saved, "success: 保存成功。", "0: fid=ugr3", "(1 rows)");
    }

    @Test
    public void aPageWithoutAGroupIsRefused() throws Exception {
        String out = run("sqlfile examples/multidim-data.sql", "login 10",
            "open perm_usrgrpassignrole_mul pageId=root|perm_usrgrpassignrole_mul|0 status=EDIT",
            "task kd.bos.permission.formplugin.task.UsrGrpAssignRoleMultiTask pageId=root|perm_usrgrpassignrole_mul|0");
        assertShows(after(out, "task"), "COMPLETED, data {\"msg\":\"请选择用户组\",\"msgType\":\"errorNotice\",\"success\":false}");
    }
}
