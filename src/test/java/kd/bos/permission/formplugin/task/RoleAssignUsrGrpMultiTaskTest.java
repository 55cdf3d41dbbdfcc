package kd.bos.permission.formplugin.task;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The save task of "role assigns user groups" (RoleAssignUsrGrpMultiTask), run by the form's save
 * through the job dispatch or directly, on the data of examples/multidim-data.sql.
 */
public class RoleAssignUsrGrpMultiTaskTest extends ScriptTestBase {

    @Test
    public void aBatchAddOnSeveralGroupsSkipsTheAssignmentsAlreadyStored() throws Exception {
        // 会计 is held by 财务组 on 华东公司 and by 研发组 on 集团; both groups get 华东公司
        String out = run("sqlfile examples/multidim-data.sql",
            "sql INSERT INTO t_perm_usrgrprole (fid, fusrgrpid, froleid, fdimtype, fdimid, fincludesub, fendtime)"
                + " VALUES ('ugr2', 3002, 'r2', 'bos_org', 100000, '0', '2999-12-31 23:59:59')",
            "login 10", "open perm_roleassignusrgrp_mul roleId=r2 pageId=r2-assignDimUsrGrp-root status=EDIT",
            "click switch", "rowclick left_usrgrp_entry 0,1", "item baritem_right_dim_add right_toolbar_dim",
            "select pk:100001", "return", "item baritem_save toolbarap", "print",
            "sql SELECT fid, fusrgrpid, fdimid, fendtime FROM t_perm_usrgrprole ORDER BY fusrgrpid, fdimid");
        assertShows(after(out, "item baritem_save"), "success: 保存成功。", "0: fid=ugr1 | fusrgrpid=3001 | fdimid=100001",
            "1: fid=ugr2 | fusrgrpid=3002 | fdimid=100000", "fusrgrpid=3002 | fdimid=100001 | fendtime=2999-12-31 23:59:59.0",
            "(3 rows)");
    }

    @Test
    public void aPageWithoutARoleIsRefused() throws Exception {
        String out = run("sqlfile examples/multidim-data.sql", "login 10",
            "open perm_roleassignusrgrp_mul pageId=x-assignDimUsrGrp-root status=EDIT",
            "task kd.bos.permission.formplugin.task.RoleAssignUsrGrpMultiTask pageId=x-assignDimUsrGrp-root");
        assertShows(after(out, "task"), "COMPLETED, data {\"msg\":\"请选择角色\",\"msgType\":\"errorNotice\",\"success\":false}");
    }
}
