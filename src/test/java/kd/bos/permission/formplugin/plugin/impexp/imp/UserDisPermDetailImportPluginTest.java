/*
 * Checks UserDisPermDetailImportPlugin, which imports direct denial rows into the
 * perm_direct_disperm list. Every test loads the direct-permission sample data, opens that list,
 * imports a file and queries t_perm_disfunperm and t_perm_log. The cases are a mixed file, what
 * the operation log records, a second import of the same file, and an unknown import type.
 */
package kd.bos.permission.formplugin.plugin.impexp.imp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * Importing direct-denial rows into perm_direct_disperm (UserDisPermDetailImportPlugin, checked
 * by UserDisPermService), on examples/direct-data.sql with examples/direct-disperm-import.json: 张三 is denied
 * 凭证.查看 in 华东公司, 李四 is denied 应收单.修改 in 集团 with sub-orgs; row 3 is wrong in every column, row 4
 * repeats row 1.
 */
public class UserDisPermDetailImportPluginTest extends ScriptTestBase {

    private static final String IMPORT = "import kd.bos.permission.formplugin.plugin.impexp.imp.UserDisPermDetailImportPlugin ";

    @Test
    public void validRowsAreSavedAndLoggedAndEveryBadColumnIsReported() throws Exception {
        String out = run("sqlfile examples/direct-data.sql", "login 10", "list perm_direct_disperm",
            IMPORT + "examples/direct-disperm-import.json", "print",
            "sql SELECT fuserid, fdimtype, forgid, fisincludesuborg, fbizappid, fentitytypeid, fpermitemid, ffromtypedesc"
                + " FROM t_perm_disfunperm ORDER BY fuserid",
            "sql SELECT fbusi_type FROM t_perm_log");
        // The faults match the direct-permission import, but each denial is one t_perm_disfunperm
        // row. Its control type is stored as bos_org rather than DIM_ORG, and its source text
        // marks a denial import.
        assertShows(after(out, IMPORT), "import log row 3: 用户“nobody”不存在。", "import log row 3: 权限控制对象“G09”不存在。",
            "import log row 3: 业务对象“ar_bill”不属于应用“gl”。", "import log row 3: 权限项“QXX0009”不存在。",
            "import log row 3: 分配组织及下级“也许”不存在。", "import log row 4: 该权限数据在引入文件中重复。",
            "import done: perm_direct_disperm: 4 bills, 2 saved, 2 failed",
            "0: fuserid=1001 | fdimtype=bos_org | forgid=100001 | fisincludesuborg=0 | fbizappid=APPGL | fentitytypeid=gl_voucher"
                + " | fpermitemid=47156aff000000ac | ffromtypedesc=用户-直接禁用权引入",
            "1: fuserid=1002 | fdimtype=bos_org | forgid=100000 | fisincludesuborg=1 | fbizappid=APPAR | fentitytypeid=ar_bill"
                + " | fpermitemid=4715e1f1000000ac | ffromtypedesc=用户-直接禁用权引入",
            "(2 rows)", "0: fbusi_type=userdirect_disfunlist_import");
        assertNotShows(after(out, IMPORT), "import log row 1:", "import log row 2:");
    }

    @Test
    public void theLogHoldsOnlyTheImportedDenialsNotTheUsersStoredOnes() throws Exception {
        // A stored denial for user 1001 on ar_bill in org 100000 is inserted before the import, so
        // the log can be told apart from the user's existing data.
        String out = run("sqlfile examples/direct-data.sql", "login 10", "list perm_direct_disperm",
            "sql INSERT INTO t_perm_disfunperm (fid, fuserid, fdimtype, forgid, fbizappid, fentitytypeid, fpermitemid)"
                + " VALUES ('old1', 1001, 'bos_org', 100000, 'APPAR', 'ar_bill', '4715e1f1000000ac')",
            IMPORT + "examples/direct-disperm-import.json",
            "sql SELECT CAST(fafter_data AS VARCHAR(2000)) AS post FROM t_perm_log");
        // fafter_data is cast to VARCHAR so the query prints it as text; the checks below read the
        // JSON it holds.
        String log = after(out, "sql SELECT CAST(fafter_data");
        assertShows(log, "\"entityNumber\":\"gl_voucher\"", "\"userId\":1002");
        // The pre-inserted denial (org 100000 without sub-orgs) must not appear in the logged
        // after-data, while the imported denials do.
        assertNotShows(log, "\"dimId\":100000,\"includeSub\":false");
    }

    @Test
    public void importingTheSameRowsAgainReportsThemAsExisting() throws Exception {
        String out = run("sqlfile examples/direct-data.sql", "login 10", "list perm_direct_disperm",
            IMPORT + "examples/direct-disperm-import.json", "sql SELECT COUNT(1) n FROM t_perm_disfunperm",
            IMPORT + "examples/direct-disperm-import.json", "print", "sql SELECT COUNT(1) n FROM t_perm_disfunperm");
        String again = after(out, IMPORT);
        // The second import adds nothing: rows 1, 2 and 4 already exist, and the count stays at 2.
        assertShows(again, "import log row 1: 该权限数据已存在。", "import log row 2: 该权限数据已存在。",
            "import log row 4: 该权限数据已存在。", "import done: perm_direct_disperm: 4 bills, 0 saved, 4 failed", "0: n=2");
    }

    @Test
    public void anUnknownImportTypeIsRefused() throws Exception {
        Path file = Files.createTempFile("disperm-import", ".json");
        try {
            Files.write(file, ("{\"entity\": \"perm_direct_disperm\", \"importtype\": \"bogus\", \"bills\": [{\"user\":"
                + " {\"importprop\": \"number\", \"number\": \"zhangsan\"}, \"import_dimtype\": {\"importprop\": \"number\","
                + " \"number\": \"DIM_ORG\"}, \"dimid\": {\"importprop\": \"number\", \"number\": \"G01.01\"}, \"includesub\": \"否\","
                + " \"bizapp\": {\"importprop\": \"number\", \"number\": \"gl\"}, \"entitytype\": {\"importprop\": \"number\","
                + " \"number\": \"gl_voucher\"}, \"permitem\": {\"importprop\": \"number\", \"number\": \"QXX0001\"}}]}")
                .getBytes(StandardCharsets.UTF_8));
            String out = run("sqlfile examples/direct-data.sql", "login 10", "list perm_direct_disperm",
                IMPORT + file, "print", "sql SELECT COUNT(1) n FROM t_perm_disfunperm WHERE fuserid = 1001");
            // An importtype of "bogus" is refused with an error box, and the row for user 1001 is
            // not saved.
            assertShows(after(out, IMPORT), "error box: 非法的导入类型。", "0: n=0");
        } finally {
            Files.delete(file);
        }
    }
}
