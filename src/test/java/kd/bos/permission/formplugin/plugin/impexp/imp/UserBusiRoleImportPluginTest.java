/*
 * Runs UserBusiRoleImportPlugin from the business-role list's role-to-users item and checks which
 * rows it saves, which it logs with faults, and which files it refuses. Each test loads the
 * business-role sample data and imports a file through importAssignments. It then prints the
 * import log and queries t_perm_userbizrole and t_perm_log. A row with several faults still counts
 * as one failed bill. An unknown import type is refused with an error box and saves nothing.
 */
package kd.bos.permission.formplugin.plugin.impexp.imp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * Importing users' business roles into the role → users list (UserBusiRoleImportPlugin) on the data
 * of examples/bizrole-data.sql (李四 holds BR002).
 */
public class UserBusiRoleImportPluginTest extends ScriptTestBase {

    private static final String IMPORT = "import kd.bos.permission.formplugin.plugin.impexp.imp.UserBusiRoleImportPlugin ";

    /**
     * Builds the script from five fixed commands (load data, log in, open the list, click the
     * item, import the file) followed by the caller's lines. With three extra lines, for example,
     * the array has eight slots and the extras fill indexes 5 to 7.
     */
    private static String importAssignments(String file, String... lines) throws Exception {
        CacheMrg.clearAllCache();
        String[] all = new String[lines.length + 5];
        all[0] = "sqlfile examples/bizrole-data.sql";
        all[1] = "login 10";
        all[2] = "list perm_busirole";
        all[3] = "item tblroleuserlist";
        all[4] = IMPORT + file;
        System.arraycopy(lines, 0, all, 5, lines.length);
        return run(all);
    }

    /**
     * Writes the text as UTF-8 into a new temporary file; the caller must delete it, as the second
     * test does in its finally block.
     */
    private static Path json(String text) throws Exception {
        Path file = Files.createTempFile("userbizrole", ".json");
        Files.write(file, text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void importsTheValidAssignmentsLogsThemAndTheListShowsThem() throws Exception {
        String out = importAssignments("examples/userbizrole-import.json", "print", "search BR00 bizrole.number", "print",
            "sql SELECT ub.fuserid, ub.fbizroleid, ub.fstarttime, ub.fendtime, ub.ffromtypedesc FROM t_perm_userbizrole ub ORDER BY ub.fuserid",
            "sql SELECT fbusi_type, fop, fform_identity FROM t_perm_log ORDER BY fid");
        // Seven bills: row 4 collects two messages, an unknown role and an unknown user, yet
        // counts as one failure, so 2 saved plus 5 failed makes 7.
        assertShows(out, "import log row 3: 用户“lisi”已分配业务角色“BR002”。", "import log row 4: 业务角色“BR009”不存在。",
            "import log row 4: 用户“nobody”不存在。", "import log row 5: “机器人用户”不可通过“业务角色”进行授权。",
            "import log row 6: “生效时间”需小于“失效时间”。", "import log row 7: 用户“wangwu”的业务角色“BR001”在引入文件中重复。",
            "import done: perm_busiroleuser_layout: 7 bills, 2 saved, 5 failed");
        // The search finds three rows: the assignment already in the sample data plus the two
        // imported ones. An imported row keeps the file's dates when given and stays empty
        // otherwise, and one log entry records the import.
        assertShows(after(out, "search"), "(3 rows)",
            "bizrole.number=BR001 | bizrole.name=华东销售员 | user.number=wangwu | user.name=王五 | starttime=2025-01-01 00:00:00 | endtime=2099-12-31 23:59:59",
            "bizrole.number=BR002 | bizrole.name=客户经理 | user.number=zhaoliu",
            "1: fuserid=1003 | fbizroleid=2001 | fstarttime=2025-01-01 00:00:00.0 | fendtime=2099-12-31 23:59:59.0 | ffromtypedesc=业务角色分配用户列表-引入",
            "2: fuserid=1004 | fbizroleid=2002 | fstarttime= | fendtime= | ffromtypedesc=业务角色分配用户列表-引入",
            "0: fbusi_type=busi_role_assignuserlist_import | fop=importdata | fform_identity=perm_userbizrole");
    }

    @Test
    public void aBadDateFailsItsRowAndAnUnknownImportTypeStopsTheImport() throws Exception {
        Path badDate = json("{\"entity\": \"perm_userbizrole\", \"importtype\": \"new\", \"bills\": ["
            + "{\"user\": {\"importprop\": \"number\", \"number\": \"wangwu\"}, \"bizrole\": {\"importprop\": \"number\", \"number\": \"BR001\"}, \"starttime\": \"someday\"},"
            + "{\"user\": {\"importprop\": \"number\", \"number\": \"zhaoliu\"}, \"bizrole\": {\"importprop\": \"number\", \"number\": \"BR001\"}}]}");
        Path badType = json("{\"entity\": \"perm_userbizrole\", \"importtype\": \"append\", \"bills\": ["
            + "{\"user\": {\"importprop\": \"number\", \"number\": \"wangwu\"}, \"bizrole\": {\"importprop\": \"number\", \"number\": \"BR001\"}}]}");
        try {
            String out = importAssignments(badDate.toString(), "print", IMPORT + badType, "print",
                "sql SELECT fuserid, fbizroleid FROM t_perm_userbizrole ORDER BY fuserid");
            // Row 1's start time "someday" fails on its own while row 2 still saves, so one bad
            // date does not stop the rest of the file.
            assertShows(out, "import log row 1: 生效日期格式错误。", "import done: perm_busiroleuser_layout: 2 bills, 1 saved, 1 failed");
            // The "append" type is refused with an error box, and the table keeps only the two
            // rows it had, so nothing from that file was saved.
            assertShows(after(out, IMPORT + badType), "error box: 非法的导入类型。",
                "0: fuserid=1002 | fbizroleid=2002", "1: fuserid=1004 | fbizroleid=2001", "(2 rows)");
        } finally {
            Files.delete(badDate);
            Files.delete(badType);
        }
    }
}
