package kd.bos.permission.formplugin.plugin;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The overview of the forms a common role is authorised on (list perm_rolerightoverview, plug-in
 * RoleRightOverviewPlugin), opened from the role's user assignment, on the data of
 * examples/role-data.sql.
 */
public class RoleRightOverviewPluginTest extends ScriptTestBase {

    @Test
    public void listsTheCloudAppAndFormOfEachPermissionUnderADimensionTab() throws Exception {
        String out = run("sqlfile examples/role-data.sql",
            "sql INSERT INTO t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid)"
                + " VALUES ('rp9', 'r1', 'APPAR', 'ar_bill', '4715e1f1000000ac')",
            "login 1001", "list perm_role", "select pk:r1", "do donothing_roleassignuser", "item baritem_queryperm",
            "print", "close", "close", "close");
        String shown = after(out, "item baritem_queryperm");
        assertShows(shown, "form opened: list perm_rolerightoverview (Modal", "list billlistap of perm_cloudappentform (2 rows)",
            "cloudname=财务云 | appname=应收 | entname=应收单", "cloudname=财务云 | appname=总账 | entname=凭证",
            "tabap: active tab bos_org; page bos_org \"组织有权表单\"");
    }
}
