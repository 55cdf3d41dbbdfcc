package kd.bos.permission.formplugin.plugin;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The role look-up filter (base-data controller RoleDataCustomFilter) on the role pickers of the
 * role → users list opened from the common-role list, on the data of examples/role-data.sql: 出纳 r1
 * (gl), 会计 r2 (gl, disabled), 系统管理 r3 (preset, no app), 销售 r4 (ar).
 */
public class RoleDataCustomFilterTest extends ScriptTestBase {

    @Test
    public void theRolePickerOffersTheRolesOfTheListsAppAndThoseWithoutApp() throws Exception {
        String out = run("sqlfile examples/role-data.sql", "login 1001",
            "list perm_role FormShowParam_dimension=bos_org FormShowParam_appNum=gl",
            "do donothing_roleassignuserlist", "f7 role.name", "print", "close", "close",
            "list perm_role FormShowParam_dimension=bos_org FormShowParam_appNum=ar",
            "do donothing_roleassignuserlist", "f7 role.name", "print", "close", "close");
        int ar = out.indexOf("FormShowParam_appNum=ar");
        assertShows(out.substring(0, ar), "picker of role.name: filters [id in ([r1, r2, r3])]");
        assertShows(out.substring(ar), "picker of role.name: filters [id in ([r3, r4])]");
    }
}
