/*
 * Runs UsrGrpRoleImportPlugin, which imports user-group, role and dimension rows. The first test
 * imports from the user-group list's assign-role item with validity periods off. The second
 * enables them and imports from the role list's role-to-groups item. Both print the import log and
 * query t_perm_usrgrprole and t_perm_log.
 */
package kd.bos.permission.formplugin.plugin.impexp.imp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * Import of user-group–role–dimension rows (UsrGrpRoleImportPlugin) into the group→roles and
 * role→groups lists, on the data of examples/multidim-data.sql and examples/usrgrprole-import.json.
 */
public class UsrGrpRoleImportPluginTest extends ScriptTestBase {

    private static final String IMPORT = "import kd.bos.permission.formplugin.plugin.impexp.imp.UsrGrpRoleImportPlugin ";

    private static String bill(String group, String role, String org, String include, String times) {
        // The same org number fills both dimtype and dimid; times is appended raw, so it must be
        // empty or start with a comma.
        return "{\"usrgrpid\": {\"importprop\": \"number\", \"number\": \"" + group + "\"},"
            + " \"role\": {\"importprop\": \"number\", \"number\": \"" + role + "\"},"
            + " \"import_dimtype\": {\"importprop\": \"number\", \"number\": \"DIM_ORG\"},"
            + " \"dimtype\": {\"importprop\": \"number\", \"number\": \"" + org + "\"},"
            + " \"dimid\": {\"importprop\": \"number\", \"number\": \"" + org + "\"},"
            + " \"includesub\": \"" + include + "\"" + times + "}";
    }

    @Test
    public void checkedRowsAreSavedAndTheOthersLoggedWithTheirFaults() throws Exception {
        String out = run("sqlfile examples/multidim-data.sql", "login 10", "open bos_usrgrplist",
            "rowclick treeentryentity 0", "item tblassignrolemultilist", IMPORT + "examples/usrgrprole-import.json", "print",
            "sql SELECT fusrgrpid, froleid, fdimtype, fdimid, fincludesub, ffromtypedesc FROM t_perm_usrgrprole ORDER BY fusrgrpid",
            "sql SELECT fbusi_type, fop, fform_identity FROM t_perm_log WHERE fbusi_type <> ' '");
        // Row 2's assignment already exists and row 3 names an unknown group, so one of three
        // saves, under group id 3002 with sub-orgs included.
        assertShows(after(out, "import"), "import log row 2: 用户组“G01”在“G01.01”上已分配通用角色“R02”。",
            "import log row 3: 用户组“G99”不存在。", "import done: perm_usrgrprole_layout: 3 bills, 1 saved, 2 failed",
            "0: fusrgrpid=3001 | froleid=r2", "1: fusrgrpid=3002 | froleid=r1 | fdimtype=bos_org | fdimid=100000"
                + " | fincludesub=1 | ffromtypedesc=用户组分配通用角色列表-引入",
            "(2 rows)", "fbusi_type=usrgrpassignrolelist_import | fop=importdata | fform_identity=perm_usrgrprole");
        // validity periods are off: the G99 row's reversed dates are not reported
        assertNotShows(after(out, "import"), "“生效时间”需小于“失效时间”。");
    }

    @Test
    public void withValidityPeriodsTheDatesAreCheckedAndAnUnknownFlagIsRefused() throws Exception {
        // Rows 1 and 2 carry reversed and past dates, row 3 the unknown sub-org flag "也许", and
        // only row 4 is valid.
        String bills = bill("G02", "R01", "G01", "否", ", \"starttime\": \"2030-01-01 00:00:00\", \"endtime\": \"2029-01-01 00:00:00\"")
            + ", " + bill("G02", "R02", "G01", "否", ", \"endtime\": \"2001-01-01 00:00:00\"")
            + ", " + bill("G02", "R01", "G01.02", "也许", "")
            + ", " + bill("G01", "R01", "G01.02", "是", ", \"endtime\": \"2099-01-01 00:00:00\"");
        Path file = Files.createTempFile("usrgrprole", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, ("{\"entity\": \"perm_usrgrprole\", \"importtype\": \"new\", \"bills\": [" + bills + "]}")
            .getBytes(StandardCharsets.UTF_8));
        String out = run("sqlfile examples/multidim-data.sql",
            "sql UPDATE t_bas_sysparameter SET fdata = '{\"enablepermlog\":true,\"enablevalidatetime\":true}' WHERE fid = 1",
            "login 10", "list bos_usergroup_user", "item btn_clearcache", "close", "list perm_role",
            "item bar_roleusrgrplist", IMPORT + file, "print",
            "sql SELECT fusrgrpid, froleid, fdimid, fincludesub, fendtime, ffromtypedesc FROM t_perm_usrgrprole ORDER BY fusrgrpid, froleid",
            "sql SELECT fbusi_type FROM t_perm_log WHERE fbusi_type <> ' '");
        // With validity periods on, each bad row reports its own fault, and the saved row keeps
        // its end time of 2099-01-01.
        assertShows(after(out, "import"), "import log row 1: “生效时间”需小于“失效时间”。",
            "import log row 2: “失效时间”需大于当前时间。", "import log row 3: 分配组织及下级“也许”不存在。",
            "import done: perm_roleusrgrp_layout: 4 bills, 1 saved, 3 failed",
            "0: fusrgrpid=3001 | froleid=r1 | fdimid=100002 | fincludesub=1 | fendtime=2099-01-01 00:00:00.0"
                + " | ffromtypedesc=通用角色分配用户组列表-引入",
            "1: fusrgrpid=3001 | froleid=r2", "(2 rows)", "fbusi_type=common_role_assignusrgrplist_import");
    }
}
