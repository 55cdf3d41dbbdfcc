/*
 * Checks that schemes exported from one account can be imported into a second account through the
 * import form. Each test starts from SEED, which adds a super admin and three schemes and ends by
 * exporting all three, so the later "upload attachmentpanelap download" uploads that exported
 * file. seedThen appends a test's lines to SEED before calling run. Crafted files for the
 * bad-input cases are written into the rule's temporary folder.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The import of encryption schemes (perm_scheme_import, plug-in SchemeImportFormPlugin), opened from
 * the scheme list: an uploaded export file gives its schemes and their keys to another account.
 */
public class SchemeImportFormPluginTest extends ScriptTestBase {

    /**
     * JUnit creates this folder before each test and removes it afterwards, so file can use the
     * same names in every test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** S001 and S002 with data keys wrapped by the key service's master key, S003 without. */
    private static final String[] SEED = {
        "sql INSERT INTO t_sec_user (fid, fnumber, fusername, fusertype, fenable) VALUES (10, 'admin', 'admin', '1', '1')",
        "sql INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (10, 10, '10')",
        "sql INSERT INTO t_perm_encryptionscheme (fid, fnumber, fname, falgorithm, flength, fschemekey, fenable, fcreatorid, fsource)"
            + " VALUES (501, 'S001', '手机号加密', 'AES', '128', RAWTOHEX(ENCRYPT('AES', (SELECT fkey FROM t_perm_encryptmasterkey"
            + " WHERE fid = 1), SECURE_RAND(16))), '1', 10, '1'), (502, 'S002', '身份证加密', 'AES', '256', RAWTOHEX(ENCRYPT('AES',"
            + " (SELECT fkey FROM t_perm_encryptmasterkey WHERE fid = 1), SECURE_RAND(32))), '1', 10, '1'),"
            + " (503, 'S003', '备注加密', 'AES', '128', ' ', '1', 10, '1')",
        "sql INSERT INTO t_perm_encryptionscheme_l (fpkid, fid, flocaleid, fname) VALUES ('l501', 501, 'zh_CN', '手机号加密'),"
            + " ('l502', 502, 'zh_CN', '身份证加密'), ('l503', 503, 'zh_CN', '')",
        // the three schemes exported from this account: the file is the last download
        "login 10", "list perm_encryptionscheme", "select 0 1 2", "do export", "confirm OK",
    };

    private static String seedThen(String... lines) throws Exception {
        // Sized to hold the seed followed by the caller's lines, with no gap between them.
        String[] all = new String[SEED.length + lines.length];
        System.arraycopy(SEED, 0, all, 0, SEED.length);
        // The caller's lines start right after the seed, so the export has already produced the
        // download they refer to.
        System.arraycopy(lines, 0, all, SEED.length, lines.length);
        return run(all);
    }

    @Test
    public void anotherAccountTakesOverTheSchemesWithTheirKeys() throws Exception {
        // In the second account every scheme is deleted first so none of the exported numbers
        // clash; after the import, the three schemes are exported again.
        String out = seedThen("login 10 perm_account2", "sql DELETE FROM t_perm_encryptionscheme_l",
            "sql DELETE FROM t_perm_encryptionscheme", "list perm_encryptionscheme", "do import", "confirm OK",
            "upload attachmentpanelap download", "print",
            "sql SELECT fnumber, fname, falgorithm, flength, fsource, fenable, fissystem, fcreatorid,"
                + " LENGTH(TRIM(fschemekey)) AS keychars FROM t_perm_encryptionscheme ORDER BY fnumber",
            "sql SELECT fop_name, fop_desc, fop_result FROM t_perm_log WHERE fop_key = 'import'",
            // the key service gives the imported keys out again
            "select 0 1 2", "do export", "confirm OK", "print");
        String imported = after(out, "upload attachmentpanelap download");
        // Imported rows get source 2 and the importing user as creator; S003's key, a single space
        // in the seed, trims to zero characters.
        assertShows(imported, "form closed: perm_scheme_import", "success: 导入成功。",
            "billlistap of perm_encryptionscheme (3 rows)",
            "0: fnumber=S001 | fname=手机号加密 | falgorithm=AES | flength=128 | fsource=2 | fenable=1 | fissystem=0 | fcreatorid=10 | keychars=32",
            "1: fnumber=S002 | fname=身份证加密 | falgorithm=AES | flength=256 | fsource=2 | fenable=1 | fissystem=0 | fcreatorid=10 | keychars=64",
            "2: fnumber=S003 | fname=备注加密 | falgorithm=AES | flength=128 | fsource=2 | fenable=1 | fissystem=0 | fcreatorid=10 | keychars=0",
            "0: fop_name=导入 | fop_desc=导入成功 | fop_result=1", "(1 rows)");
        // The printed list must not show the exported id 501.
        assertNotShows(imported, "id=501 |");
        // The second export's file name carries the tenant and the second account.
        assertShows(after(out, "do export"), "download: file:", "_perm_tenant_perm_account2_", "success: 导出成功。");
        assertNotShows(after(out, "do export"), "获取MC的工作密钥失败");
    }

    @Test
    public void aFileOfTheSameAccountOrWithExistingNumbersIsRefusedAndLogged() throws Exception {
        // First imports the file back into the exporting account, then into the second account
        // after removing every scheme except S002.
        String out = seedThen("do import", "confirm OK", "upload attachmentpanelap download", "print", "close",
            "login 10 perm_account2", "sql DELETE FROM t_perm_encryptionscheme_l WHERE fid <> 502",
            "sql DELETE FROM t_perm_encryptionscheme WHERE fid <> 502", "list perm_encryptionscheme",
            "do import", "confirm OK", "upload attachmentpanelap download", "print",
            "sql SELECT fnumber FROM t_perm_encryptionscheme",
            "sql SELECT fop_desc, fop_result FROM t_perm_log WHERE fop_key = 'import' ORDER BY fid");
        // Cuts from the first upload to the first close, which is the same-account attempt.
        String same = out.substring(out.indexOf("> upload"), out.indexOf("> close"));
        // The file is marked as an error and the import form stays open.
        assertShows(same, "error: 导入的文件没有内容变更。", "attachmentpanelap: files ", "_scheme.txt (error)",
            "== perm_scheme_import");
        String exists = after(out, "login 10 perm_account2");
        // Only S002 remains, and both attempts are logged as failures.
        assertShows(exists, "“S002”方案编码在系统中已存在, 导入失败。", "_scheme.txt (error)", "== perm_scheme_import",
            "0: fnumber=S002", "(1 rows)", "0: fop_desc=导入失败 | fop_result=0", "1: fop_desc=导入失败 | fop_result=0");
        // S001 is never reported, and no success message appears.
        assertNotShows(exists, "“S001”方案编码", "导入成功");
    }

    @Test
    public void anEmptyFileOrOneThatIsNotASchemeExportIsRefused() throws Exception {
        File empty = file("empty.txt", "");
        File plain = file("plain.txt", "hello");
        // Base64 text of a payload whose prefix is not the one a scheme export starts with.
        File other = file("other.txt", Base64.getEncoder().encodeToString("Other:{}".getBytes(StandardCharsets.UTF_8)));
        String out = seedThen("do import", "confirm OK", "upload attachmentpanelap " + empty, "print",
            "upload attachmentpanelap " + plain, "upload attachmentpanelap " + other, "print",
            "sql SELECT COUNT(*) AS schemes FROM t_perm_encryptionscheme");
        assertShows(after(out, "upload attachmentpanelap " + empty), "error: 文件内容为空，导入失败。");
        String format = after(out, "upload attachmentpanelap " + plain);
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count is the number of
        // matches plus one: two format errors give three pieces, one error each for plain.txt and
        // other.txt.
        assertEquals(2, format.split("error: 导入文件的内容格式不正确。", -1).length - 1);
        // All three uploads stay listed as errors, and the scheme count stays at three.
        assertShows(format, "files empty.txt (error), plain.txt (error), other.txt (error)", "schemes=3");
    }

    private File file(String name, String content) throws Exception {
        // newFile fails if the name already exists in the folder, so each name can be used once
        // per test.
        File f = folder.newFile(name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }
}
