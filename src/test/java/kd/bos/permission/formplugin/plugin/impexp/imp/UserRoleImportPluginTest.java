/*
 * Runs UserRoleImportPlugin from two sides: the role list's role-to-users item and the
 * user-group-user list's assign-role item. The layout, log type and source text differ between the
 * two sides. Bills come either from a sample file or from importFile and bill. The second test
 * turns on validity periods through the system parameter before importing.
 */
package kd.bos.permission.formplugin.plugin.impexp.imp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * Import of user–role–dimension rows (UserRoleImportPlugin) into the role→users and user→roles
 * lists, on the data of examples/multidim-data.sql and examples/userrole-import.json.
 */
public class UserRoleImportPluginTest extends ScriptTestBase {

    private static final String IMPORT = "import kd.bos.permission.formplugin.plugin.impexp.imp.UserRoleImportPlugin ";

    /** Writes the bills into an import file of the given import type and returns its path. */
    private static String importFile(String importType, String bills) throws Exception {
        Path file = Files.createTempFile("userrole", ".json");
        file.toFile().deleteOnExit();
        String json = "{\"entity\": \"perm_userrole_multype\", \"importtype\": \"" + importType + "\", \"bills\": ["
            + bills + "]}";
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        return file.toString();
    }

    /**
     * Builds one bill naming user, role and org by number, with control type DIM_ORG. The times
     * text is pasted in raw before the closing brace, so it must be empty or start with a comma,
     * as in `, "endtime": "..."`.
     */
    private static String bill(String user, String role, String org, String include, String times) {
        return "{\"user\": {\"importprop\": \"number\", \"number\": \"" + user + "\"},"
            + " \"role\": {\"importprop\": \"number\", \"number\": \"" + role + "\"},"
            + " \"import_dimtype\": {\"importprop\": \"number\", \"number\": \"DIM_ORG\"},"
            + " \"itemclass\": {\"importprop\": \"number\", \"number\": \"" + org + "\"},"
            + " \"includesuborg\": \"" + include + "\"" + times + "}";
    }

    @Test
    public void checkedRowsAreSavedAndTheOthersLoggedWithTheirFaults() throws Exception {
        String out = run("sqlfile examples/multidim-data.sql", "login 10", "list perm_role", "item bar_roleuserlist",
            IMPORT + "examples/userrole-import.json", "print",
            "sql SELECT fuserid, froleid, forgid, fisincludesuborg, fsource, fstarttime, fendtime, ffromtypedesc"
                + " FROM t_perm_userrole ORDER BY fuserid",
            "sql SELECT fbusi_type, fop, fform_identity FROM t_perm_log WHERE fbusi_type <> ' '");
        String shown = after(out, "import");
        // Rows 4 and 5 each collect several messages but count once, and row 3 fails because that
        // assignment already exists, so of six bills two save and four fail.
        assertShows(shown, "import log row 3: 用户“zhangsan”在“G01”上已分配通用角色“R01”。",
            "import log row 4: 通用角色“R09”不存在。", "import log row 4: 用户“nobody”不存在。",
            "import log row 4: 权限控制对象“G09”不存在。", "import log row 4: 分配组织及下级“也许”不存在。",
            "import log row 5: “机器人用户”不可通过“通用角色”进行授权。", "import log row 5: 权限控制类型“DIM_X”不存在。",
            "import log row 5: 失效日期格式错误。", "import log row 6: 用户“lisi”在“G01.01”上的通用角色“R01”在引入文件中重复。",
            "import done: perm_roleuser_layout: 6 bills, 2 saved, 4 failed",
            "0: fuserid=1001 | froleid=r1 | forgid=100000",
            // validity periods are off: the imported period is dropped
            "1: fuserid=1002 | froleid=r1 | forgid=100001 | fisincludesuborg=0 | fsource=2 | fstarttime= | fendtime="
                + " | ffromtypedesc=通用角色分配用户列表-引入",
            "2: fuserid=1003 | froleid=r2 | forgid=100002 | fisincludesuborg=1 | fsource=2 | fstarttime= | fendtime= | ",
            "(3 rows)", "fbusi_type=common_role_assignuserlist_import | fop=importdata | fform_identity=perm_userrole_multype");
    }

    @Test
    public void withValidityPeriodsTheDatesAreKeptAndCheckedAndAnUnknownImportTypeIsRefused() throws Exception {
        // Four bills: the first is valid with both dates, the second has month 99 in its start
        // date, the third starts after it ends, and the fourth ended in 2001.
        String bills = bill("wangwu", "R02", "G01.02", "是",
                ", \"starttime\": \"2025-01-01 00:00:00\", \"endtime\": \"2099-12-31 23:59:59\"")
            + ", " + bill("lisi", "R01", "G01.01", "否", ", \"starttime\": \"2025-99-01\"")
            + ", " + bill("lisi", "R02", "G01.01", "否", ", \"starttime\": \"2030-01-01 00:00:00\", \"endtime\": \"2029-01-01 00:00:00\"")
            + ", " + bill("lisi", "R02", "G01.02", "否", ", \"endtime\": \"2001-01-01 00:00:00\"");
        String out = run("sqlfile examples/multidim-data.sql",
            "sql UPDATE t_bas_sysparameter SET fdata = '{\"enablepermlog\":true,\"enablevalidatetime\":true}' WHERE fid = 1",
            "login 10", "list bos_usergroup_user", "item btn_clearcache", "item btn_assign_comrolelist", IMPORT + importFile("bogus", bills),
            "print", IMPORT + importFile("new", bills), "print",
            "sql SELECT fuserid, froleid, forgid, fstarttime, fendtime, ffromtypedesc FROM t_perm_userrole ORDER BY fuserid",
            "sql SELECT fbusi_type FROM t_perm_log WHERE fbusi_type <> ' '");
        // Cuts the output from the first echoed import command to the last one, so only the bogus
        // import is checked; the same bills are then imported again with type new.
        String bogus = out.substring(out.indexOf("> " + IMPORT), out.lastIndexOf("> " + IMPORT));
        assertShows(bogus, "error box: 非法的导入类型。");
        // A refused type processes no bill, so no summary line is printed.
        assertNotShows(bogus, "import done");
        // Only the first bill saves, and it keeps its dates. Opened from the user side, the
        // summary names perm_userrole_layout and the log type is the user-assigns-role one.
        assertShows(after(out, IMPORT), "import log row 2: 生效日期格式错误。",
            "import log row 3: “生效时间”需小于“失效时间”。", "import log row 4: “失效时间”需大于当前时间。",
            "import done: perm_userrole_layout: 4 bills, 1 saved, 3 failed",
            "1: fuserid=1003 | froleid=r2 | forgid=100002 | fstarttime=2025-01-01 00:00:00.0 | fendtime=2099-12-31 23:59:59.0"
                + " | ffromtypedesc=用户分配通用角色列表-引入",
            "(2 rows)", "fbusi_type=userassignrolelist_import");
    }
}
