package kd.bos.permission.formplugin;

import org.junit.Test;

/**
 * The admin-scheme list (perm_adminscheme, plug-in AdminSchemeListPlugin) on the data of
 * examples/admingroup-data.sql. Its licence check of the "SOP" perform group stays in force and the
 * licence stand-in always refuses, so the list never opens and its other jobs (new, open,
 * allow/forbid business, enable, delete) cannot be reached from a script.
 */
public class AdminSchemeListPluginTest extends ScriptTestBase {

    @Test
    public void theLicenceCheckRefusesTheListBeforeTheSuperAdminCheckAndNothingChanges() throws Exception {
        String out = run("sqlfile examples/admingroup-data.sql", "login 10", "list perm_adminscheme", "print",
            "login 2001", "list perm_adminscheme", "print",
            "sql SELECT fid, fenable, fisallowbizoperate FROM t_perm_adminscheme ORDER BY fid");
        String licence = "message: 未获取到“SOP”功能组的许可，请联系管理员购买或分配许可。";
        String superAdmin = out.substring(out.indexOf("> login 10"), out.indexOf("> login 2001"));
        assertShows(superAdmin, "form not opened: list perm_adminscheme", licence);
        String other = after(out, "login 2001");
        // another user gets the licence refusal too, not the tag-10 holder's refusal
        assertShows(other, "form not opened: list perm_adminscheme", licence,
            "0: fid=100000000001 | fenable=1 | fisallowbizoperate=0",
            "1: fid=100000000002 | fenable=0 | fisallowbizoperate=1");
        assertNotShows(out, "form opened: list perm_adminscheme", "非cosmic管理员");
    }
}
