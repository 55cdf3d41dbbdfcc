/*
 * Exercises the import of common roles with their function permissions and admin-group scope
 * through the shared script base. importing seeds the role data, logs in 1001, opens perm_role and
 * runs the import of a given file, then the caller's lines. Tests either use the example file or
 * JSON written to a temporary file by write. They then compare the import log with the rows stored
 * for role, permission details and admin-group links.
 */
package kd.bos.permission.formplugin.plugin.impexp.imp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The import of common roles with their function permissions and admin-group scope
 * (RoleAndFuncImportPlugin) on the data of examples/role-data.sql, from examples/role-import.json and
 * from files written here.
 */
public class RoleAndFuncImportPluginTest extends ScriptTestBase {

    private static final String IMPORT = "import kd.bos.permission.formplugin.plugin.impexp.imp.RoleAndFuncImportPlugin ";

    /** Imports FILE as 张三 from the role list, then runs the lines. */
    private static String importing(String file, String... lines) throws Exception {
        // Four setup lines, the import command last, then the caller's lines from index 4.
        String[] all = new String[lines.length + 4];
        all[0] = "sqlfile examples/role-data.sql";
        all[1] = "login 1001";
        all[2] = "list perm_role";
        all[3] = IMPORT + file;
        System.arraycopy(lines, 0, all, 4, lines.length);
        return run(all);
    }

    /**
     * The file is marked to be deleted when the JVM exits, and its absolute path is returned for
     * the import command.
     */
    private static String write(String json) throws Exception {
        Path file = Files.createTempFile("roles", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        return file.toAbsolutePath().toString();
    }

    @Test
    public void newRolesAreSavedWithPermissionsAndScopeAndBadRowsAreLogged() throws Exception {
        String out = importing("examples/role-import.json", "print",
            "sql SELECT r.fnumber, l.fname, r.froletype, r.fbizdomainid, r.fusescope, r.fcreateadmingrpid FROM t_perm_role r"
                + " LEFT JOIN t_perm_role_l l ON l.fid = r.fid WHERE r.fnumber LIKE 'R1%' ORDER BY r.fnumber",
            "sql SELECT r.fnumber, d.fbizappid, d.fentitytypeid, d.fpermitemid FROM t_perm_rolepermdetial d"
                + " JOIN t_perm_role r ON r.fid = d.froleid WHERE r.fnumber LIKE 'R1%' ORDER BY d.fpermitemid",
            "sql SELECT r.fnumber, g.fadmingroupid, g.fmodifiable FROM t_perm_admingrouprole g"
                + " JOIN t_perm_role r ON r.fid = g.froleid WHERE r.fnumber LIKE 'R1%'", "close");
        // Rows 3 to 5 fail with their errors, and row 5 logs two of them. Only R101 is saved, with
        // two permission items stored by id and one scope row that may be modified.
        assertShows(out, "import log row 3: 编码“R001”已存在。", "import log row 4: 适用用户类型“外星人”不存在。",
            "import log row 4: 应用“gl”的业务对象“ar_bill”没有权限项“QXX0001”。",
            "import log row 5: 所属管理员组名称未设置或为空。", "import log row 5: 允许修改通用角色“也许”不存在。",
            "import done: perm_role: 4 bills, 1 saved, 3 failed",
            "0: fnumber=R101 | fname=凭证录入 | froletype=1 | fbizdomainid=APPGL | fusescope=1 | fcreateadmingrpid=501\n  (1 rows)",
            "0: fnumber=R101 | fbizappid=APPGL | fentitytypeid=gl_voucher | fpermitemid=47156aff000000ac",
            "1: fnumber=R101 | fbizappid=APPGL | fentitytypeid=gl_voucher | fpermitemid=4715a0df000000ac\n  (2 rows)",
            "0: fnumber=R101 | fadmingroupid=501 | fmodifiable=1\n  (1 rows)");
    }

    @Test
    public void overrideReplacesTheRolesPermissionsDropsTheScopeOfANonAssignedRoleAndNeedsAnExistingNumber()
            throws Exception {
        // No KeyFields is given here. Override with R001 changes name, role types, scope and
        // domain and replaces its permission entries. R009 does not exist.
        String file = write("{\"entity\": \"perm_roleperm\", \"importtype\": \"override\", \"bills\": ["
            + "{\"number\": \"R001\", \"name\": {\"zh_CN\": \"出纳改\"}, \"roletype\": \"职员,商务伙伴\", \"enable\": \"1\","
            + " \"usescope\": \"2\", \"bizdomain\": {\"importprop\": \"number\", \"number\": \"ar\"},"
            + " \"entry_assign_admingrp\": [{\"admingrp\": {\"importprop\": \"number\", \"number\": \"AG02\"}, \"rolemodifiable\": \"否\"}],"
            + " \"import_entry_funcperm\": [{\"import_app\": {\"importprop\": \"number\", \"number\": \"ar\"},"
            + " \"import_ent\": {\"importprop\": \"number\", \"number\": \"ar_bill\"},"
            + " \"import_permitem\": {\"importprop\": \"number\", \"number\": \"QXX0003\"}}]},"
            + "{\"number\": \"R009\", \"name\": {\"zh_CN\": \"新的\"}, \"roletype\": \"1\"}]}");
        String out = importing(file, "print",
            "sql SELECT l.fname, r.froletype, r.fbizdomainid, r.fusescope FROM t_perm_role r"
                + " LEFT JOIN t_perm_role_l l ON l.fid = r.fid WHERE r.fid = 'r1'",
            "sql SELECT fbizappid, fentitytypeid, fpermitemid FROM t_perm_rolepermdetial WHERE froleid = 'r1'",
            "sql SELECT COUNT(*) AS scope_rows FROM t_perm_admingrouprole WHERE froleid = 'r1'",
            "sql SELECT COUNT(*) AS r009 FROM t_perm_role WHERE fnumber = 'R009'", "close");
        // The override key falls back to number. The role type names are stored as "1,5", and
        // QXX0003 is stored under its item id. With usescope 2, the admin-group entry is not kept,
        // so scope_rows is 0. R009 is refused and never created.
        assertShows(out, "import override keys: [number]", "import log row 2: 编码“R009”不存在，不能更新。", "import done: perm_role: 2 bills, 1 saved, 1 failed",
            "0: fname=出纳改 | froletype=1,5 | fbizdomainid=APPAR | fusescope=2",
            "0: fbizappid=APPAR | fentitytypeid=ar_bill | fpermitemid=4715e1f1000000ac\n  (1 rows)", "scope_rows=0",
            "r009=0");
    }

    @Test
    public void anUnknownImportTypeIsRefused() throws Exception {
        // Everything else in the bill is usable, so only the import type "bogus" triggers the
        // refusal.
        String file = write("{\"entity\": \"perm_roleperm\", \"importtype\": \"bogus\", \"KeyFields\": \"number\", \"bills\": ["
            + "{\"number\": \"R009\", \"name\": {\"zh_CN\": \"新的\"}, \"roletype\": \"1\"}]}");
        String out = importing(file, "print", "sql SELECT COUNT(*) AS r009 FROM t_perm_role WHERE fnumber = 'R009'", "close");
        assertShows(out, "error box: 非法的导入类型。", "r009=0");
    }

    @Test
    public void aBadModifiableValueOnALaterScopeRowFailsTheWholeRole() throws Exception {
        // The first scope row is valid and only the second carries the unknown modifiable value
        // "也许".
        String file = write("{\"entity\": \"perm_roleperm\", \"importtype\": \"new\", \"KeyFields\": \"number\", \"bills\": ["
            + "{\"number\": \"R105\", \"name\": {\"zh_CN\": \"两行范围\"}, \"roletype\": \"1\", \"createadmingrp\": {\"name\": \"总部管理员组\"},"
            + " \"entry_assign_admingrp\": [{\"admingrp\": {\"importprop\": \"number\", \"number\": \"AG01\"}, \"rolemodifiable\": \"是\"},"
            + " {\"admingrp\": {\"importprop\": \"number\", \"number\": \"AG02\"}, \"rolemodifiable\": \"也许\"}]}]}");
        String out = importing(file, "print", "sql SELECT COUNT(*) AS r105 FROM t_perm_role WHERE fnumber = 'R105'", "close");
        // The bad later row fails the whole role, so R105 is absent (r105=0).
        assertShows(out, "import log row 2: 允许修改通用角色“也许”不存在。", "import done: perm_role: 1 bills, 0 saved, 1 failed",
            "r105=0");
    }
}
