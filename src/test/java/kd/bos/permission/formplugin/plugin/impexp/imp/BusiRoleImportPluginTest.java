/*
 * Exercises the business-role import on the role list, run as a script on the bizrole example
 * data. importRoles clears the permission caches, seeds the data, logs user 10 in, opens
 * perm_busirole and runs the import line before the caller's lines. Tests then compare the import
 * log and the stored role rows and entries. Two tests write a temporary JSON file and delete it in
 * a finally block.
 */
package kd.bos.permission.formplugin.plugin.impexp.imp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * Importing business roles into the role list (BusiRoleImportPlugin) from the files of
 * examples/bizrole-import.json and examples/bizrole-import-override.json, on examples/bizrole-data.sql.
 */
public class BusiRoleImportPluginTest extends ScriptTestBase {

    /**
     * The trailing space lets the file path be appended directly to form the import command.
     */
    private static final String IMPORT = "import kd.bos.permission.formplugin.plugin.impexp.imp.BusiRoleImportPlugin ";

    private static String importRoles(String file, String... lines) throws Exception {
        // Every permission cache is cleared first, so cached entries from an earlier test cannot
        // affect this import's lookups.
        CacheMrg.clearAllCache();
        // Four setup lines come before the caller's lines, the last of which is the import itself.
        String[] all = new String[lines.length + 4];
        all[0] = "sqlfile examples/bizrole-data.sql";
        all[1] = "login 10";
        all[2] = "list perm_busirole";
        all[3] = IMPORT + file;
        System.arraycopy(lines, 0, all, 4, lines.length);
        return run(all);
    }

    @Test
    public void importsNewRolesWithTheirEntriesAndLogsTheRowsThatFail() throws Exception {
        String out = importRoles("examples/bizrole-import.json", "print",
            "sql SELECT b.fnumber, l.fname, b.fusertype, b.fgroupid, b.fenable FROM t_perm_bizrole b "
                + "LEFT JOIN t_perm_bizrole_l l ON l.fid = b.fid WHERE b.fnumber LIKE 'BR1%' ORDER BY b.fnumber",
            "sql SELECT c.froleid FROM t_perm_bizrolecomrole c JOIN t_perm_bizrole b ON b.fid = c.fid WHERE b.fnumber = 'BR101' ORDER BY c.fseq",
            "sql SELECT o.fdimtype, o.forgid, o.fisincludesuborg FROM t_perm_bizroleorg o JOIN t_perm_bizrole b ON b.fid = o.fid WHERE b.fnumber = 'BR101'",
            "sql SELECT 'perm', p.fbizappid, p.fentitytypeid, p.fpermitemid FROM t_perm_bizroleperm p JOIN t_perm_bizrole b ON b.fid = p.fid WHERE b.fnumber = 'BR101'",
            "sql SELECT 'dis', p.fbizappid, p.fentitytypeid, p.fpermitemid FROM t_perm_bizroledisperm p JOIN t_perm_bizrole b ON b.fid = p.fid WHERE b.fnumber = 'BR101'",
            "sql SELECT l.fname FROM t_perm_bizrole_l l WHERE l.fid = 2001");
        // A failing row logs each of its errors: row 6 reports five problems at once. Of 4 bills,
        // only BR101 is saved with its usertype, group, common roles, org scope, permissions and
        // denials. The last check shows existing role 2001 keeps its name.
        assertShows(out, "import log row 4: 编码“BR001”已存在。",
            "import log row 5: 数据行或者分录行存在必录项未录入：通用角色.编码。",
            "import log row 6: 适用用户类型“9”不存在。", "import log row 6: 通用角色“R_NONE”不存在。",
            "import log row 6: 维度对象“G09”不存在。", "import log row 6: 权限项“audit”不存在。",
            "import log row 6: 分配组织及下级“可能”不存在。",
            "import done: perm_busirole: 4 bills, 1 saved, 3 failed",
            "0: fnumber=BR101 | fname=华南销售员 | fusertype=1 | fgroupid=300 | fenable=1\n  (1 rows)",
            "0: froleid=ROLE_SALES\n  1: froleid=ROLE_VIEW\n  (2 rows)",
            "0: fdimtype=bos_org | forgid=100002 | fisincludesuborg=1",
            "fbizappid=APP1 | fentitytypeid=sm_salorder | fpermitemid=PI_VIEW",
            "fbizappid=APP1 | fentitytypeid=sm_salorder | fpermitemid=PI_NEW",
            "0: fname=华东销售员");
    }

    @Test
    public void overrideReplacesAnExistingRolesEntriesAndRefusesUnknownNumbers() throws Exception {
        String out = importRoles("examples/bizrole-import-override.json", "print",
            "sql SELECT l.fname, b.fusertype FROM t_perm_bizrole b JOIN t_perm_bizrole_l l ON l.fid = b.fid WHERE b.fid = 2001",
            "sql SELECT c.froleid FROM t_perm_bizrolecomrole c WHERE c.fid = 2001",
            "sql SELECT o.forgid, o.fisincludesuborg FROM t_perm_bizroleorg o WHERE o.fid = 2001",
            "sql SELECT count(*) AS n FROM t_perm_bizrole WHERE fnumber = 'BR404'");
        // The override of 2001 replaces its user types with "1,2" and cuts its common roles and
        // org rows down to one each. BR404 does not exist, so it is refused and not created (n=0).
        assertShows(out, "import log row 2: 编码“BR404”不存在，不能更新。", "import done: perm_busirole: 2 bills, 1 saved, 1 failed",
            "0: fname=华东销售代表 | fusertype=1,2", "0: froleid=ROLE_VIEW\n  (1 rows)",
            "0: forgid=100000 | fisincludesuborg=0\n  (1 rows)", "0: n=0");
    }

    @Test
    public void anUnknownImportTypeStopsTheImport() throws Exception {
        Path file = Files.createTempFile("bizrole", ".json");
        // The bill is valid apart from importtype "append", so the error box comes from the import
        // type alone.
        Files.write(file, ("{\"entity\": \"perm_busirole\", \"importtype\": \"append\", \"KeyFields\": \"number\", \"bills\": ["
            + "{\"number\": \"BR201\", \"name\": {\"zh_CN\": \"x\"}, \"usertype\": \"1\", "
            + "\"role_entry\": [{\"role_visible\": {\"importprop\": \"number\", \"number\": \"R_VIEW\"}}]}]}")
            .getBytes(StandardCharsets.UTF_8));
        try {
            String out = importRoles(file.toString(), "print", "sql SELECT count(*) AS n FROM t_perm_bizrole");
            // n=3 is the count the seed data already has, so the refused import added nothing.
            assertShows(out, "error box: 非法的导入类型。", "0: n=3");
        } finally {
            Files.delete(file);
        }
    }

    @Test
    public void aBadIncludeFlagOnALaterOrgRowFailsTheWholeRole() throws Exception {
        Path file = Files.createTempFile("bizrole", ".json");
        // The first org row is valid and only the second has the bad include flag.
        Files.write(file, ("{\"entity\": \"perm_busirole\", \"importtype\": \"new\", \"KeyFields\": \"number\", \"bills\": ["
            + "{\"number\": \"BR201\", \"name\": {\"zh_CN\": \"x\"}, \"usertype\": \"1\", "
            + "\"role_entry\": [{\"role_visible\": {\"importprop\": \"number\", \"number\": \"R_VIEW\"}}], \"org_entry\": ["
            + "{\"import_permctrltype\": {\"importprop\": \"number\", \"number\": \"DIM_ORG\"}, \"import_dimnum\": \"G01.02\", \"isincludesuborg_visible\": \"是\"},"
            + " {\"import_permctrltype\": {\"importprop\": \"number\", \"number\": \"DIM_ORG\"}, \"import_dimnum\": \"G01.01\", \"isincludesuborg_visible\": \"可能\"}]}]}")
            .getBytes(StandardCharsets.UTF_8));
        try {
            String out = importRoles(file.toString(), "print", "sql SELECT count(*) AS n FROM t_perm_bizrole WHERE fnumber = 'BR201'");
            // One bad entry row fails the whole role, so BR201 is not saved at all.
            assertShows(out, "import log row 2: 分配组织及下级“可能”不存在。",
                "import done: perm_busirole: 1 bills, 0 saved, 1 failed", "0: n=0");
        } finally {
            Files.delete(file);
        }
    }
}
