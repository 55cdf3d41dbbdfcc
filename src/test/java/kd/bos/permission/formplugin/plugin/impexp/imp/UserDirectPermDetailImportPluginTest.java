package kd.bos.permission.formplugin.plugin.impexp.imp;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * Importing direct-permission rows into perm_userpermdetail (UserDirectPermDetailImportPlugin, checked
 * by UserDirectPermService), on examples/direct-data.sql with examples/direct-import.json: 张三 gets
 * 凭证.查看 in 华东公司, 李四 应收单.修改 in 集团 with sub-orgs; row 3 is wrong in every column, row 4
 * repeats row 1.
 */
public class UserDirectPermDetailImportPluginTest extends ScriptTestBase {

    private static final String IMPORT = "import kd.bos.permission.formplugin.plugin.impexp.imp.UserDirectPermDetailImportPlugin ";

    @Test
    public void validRowsAreSavedAndLoggedAndEveryBadColumnIsReported() throws Exception {
        String out = run("sqlfile examples/direct-data.sql", "login 10", "list perm_userpermdetail",
            IMPORT + "examples/direct-import.json", "print",
            "sql SELECT fuserid, fdimtype, forgid, fisincludesuborg FROM t_perm_userperm ORDER BY fuserid",
            "sql SELECT fuserid, fdimid, fisincludesub, fbizappid, fentitytypeid, fpermitemid, ffromtypedesc FROM t_perm_userpermdetail"
                + " ORDER BY fuserid, fentitytypeid",
            "sql SELECT fbusi_type FROM t_perm_log");
        assertShows(after(out, IMPORT), "import log row 3: 用户“nobody”不存在。", "import log row 3: 权限控制对象“G09”不存在。",
            "import log row 3: 业务对象“ar_bill”不属于应用“gl”。", "import log row 3: 权限项“QXX0009”不存在。",
            "import log row 3: 分配组织及下级“也许”不存在。", "import log row 4: 该权限数据在引入文件中重复。",
            "import done: perm_userpermdetail: 4 bills, 2 saved, 2 failed",
            "0: fuserid=1001 | fdimtype=DIM_ORG | forgid=100001 | fisincludesuborg=0",
            "1: fuserid=1002 | fdimtype=DIM_ORG | forgid=100000 | fisincludesuborg=1",
            "0: fuserid=1001 | fdimid=100001 | fisincludesub=0 | fbizappid=APPGL | fentitytypeid=gl_voucher"
                + " | fpermitemid=47156aff000000ac | ffromtypedesc=用户-直接授权引入",
            "1: fuserid=1002 | fdimid=100000 | fisincludesub=1 | fbizappid=APPAR | fentitytypeid=ar_bill"
                + " | fpermitemid=4715e1f1000000ac | ffromtypedesc=用户-直接授权引入",
            "(3 rows)", "0: fbusi_type=userdirectlist_import");
        assertNotShows(after(out, IMPORT), "import log row 1:", "import log row 2:");
    }

    @Test
    public void aUserGroupObjectIsLookedUpInTheEntityOfTheRowsControlType() throws Exception {
        String out = run("sqlfile examples/direct-data.sql",
            "sql UPDATE t_meta_entitydesign SET fpermctrltype = 'bos_usergroup' WHERE fid = 'ar_bill'",
            "sql INSERT INTO t_sec_usergroup (fid, fnumber, fname, fenable) VALUES (3001, 'UG01', '财务组', '1')",
            "login 10", "list perm_userpermdetail", IMPORT + "examples/direct-import-usrgrp.json", "print",
            "sql SELECT fuserid, fdimtype, fdimid FROM t_perm_userpermdetail WHERE fdimtype = 'bos_usergroup'");
        assertShows(after(out, IMPORT), "1 bills, 1 saved, 0 failed", "0: fuserid=1001 | fdimtype=bos_usergroup | fdimid=3001");
    }

    @Test
    public void importingTheSameRowsAgainReportsThemAsExisting() throws Exception {
        String out = run("sqlfile examples/direct-data.sql", "login 10", "list perm_userpermdetail",
            IMPORT + "examples/direct-import.json", "sql SELECT COUNT(1) n FROM t_perm_userpermdetail",
            IMPORT + "examples/direct-import.json", "print", "sql SELECT COUNT(1) n FROM t_perm_userpermdetail");
        String again = after(out, IMPORT);
        assertShows(again, "import log row 1: 该权限数据已存在。", "import log row 2: 该权限数据已存在。",
            "import log row 4: 该权限数据已存在。", "import done: perm_userpermdetail: 4 bills, 0 saved, 4 failed", "0: n=3");
    }

    @Test
    public void anUnknownImportTypeIsRefused() throws Exception {
        Path file = Files.createTempFile("direct-import", ".json");
        try {
            Files.write(file, ("{\"entity\": \"perm_userpermdetail\", \"importtype\": \"bogus\", \"bills\": [{\"user\":"
                + " {\"importprop\": \"number\", \"number\": \"zhangsan\"}, \"import_dimtype\": {\"importprop\": \"number\","
                + " \"number\": \"DIM_ORG\"}, \"dimid\": {\"importprop\": \"number\", \"number\": \"G01.01\"}, \"includesub\": \"否\","
                + " \"bizapp\": {\"importprop\": \"number\", \"number\": \"gl\"}, \"entitytype\": {\"importprop\": \"number\","
                + " \"number\": \"gl_voucher\"}, \"permitem\": {\"importprop\": \"number\", \"number\": \"QXX0001\"}}]}")
                .getBytes(StandardCharsets.UTF_8));
            String out = run("sqlfile examples/direct-data.sql", "login 10", "list perm_userpermdetail",
                IMPORT + file, "print", "sql SELECT COUNT(1) n FROM t_perm_userpermdetail WHERE fuserid = 1001");
            assertShows(after(out, IMPORT), "error box: 非法的导入类型。", "0: n=0");
        } finally {
            Files.delete(file);
        }
    }
}
