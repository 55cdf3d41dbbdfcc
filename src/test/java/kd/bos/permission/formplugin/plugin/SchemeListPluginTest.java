/*
 * Drives the encryption-scheme list through scripted commands and checks who may open it, the
 * confirm-then-export flow with its download and log rows, the import form's return values, and
 * the repair action. SEED adds three users with different admin standing and three schemes, two of
 * them with wrapped keys. asAdmin appends a super-admin login and the opened list, then the test's
 * lines. Some tests overwrite the registered public key with SQL mid-script to make key reads
 * fail, so the order of commands inside a script matters.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The encryption schemes (list perm_encryptionscheme, plug-in SchemeListPlugin): admins only; the
 * export of the selected schemes with their keys after the confirm; the import form opened after the
 * confirm; the repair of one scheme's key.
 */
public class SchemeListPluginTest extends ScriptTestBase {

    /**
     * 10 super admin, 1005 an administrator (tag 1), 1001 ordinary; S001 and S002 have data keys wrapped by
     * the key service's master key, S003 none.
     */
    private static final String[] SEED = {
        "sql INSERT INTO t_sec_user (fid, fnumber, fusername, fusertype, fenable) VALUES"
            + " (10, 'admin', 'admin', '1', '1'), (1001, 'zhangsan', 'zhangsan', '1', '1'), (1005, 'qianqi', 'qianqi', '1', '1')",
        "sql INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('u10', 10, 'zh_CN', '超级管理员'),"
            + " ('u1001', 1001, 'zh_CN', '张三'), ('u1005', 1005, 'zh_CN', '钱七')",
        "sql INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (10, 10, '10'), (11, 1005, '1')",
        "sql INSERT INTO t_perm_encryptionscheme (fid, fnumber, fname, falgorithm, flength, fschemekey, fenable, fcreatorid, fsource)"
            + " VALUES (501, 'S001', '手机号加密', 'AES', '128', RAWTOHEX(ENCRYPT('AES', (SELECT fkey FROM t_perm_encryptmasterkey"
            + " WHERE fid = 1), SECURE_RAND(16))), '1', 10, '1'), (502, 'S002', '身份证加密', 'AES', '256', RAWTOHEX(ENCRYPT('AES',"
            + " (SELECT fkey FROM t_perm_encryptmasterkey WHERE fid = 1), SECURE_RAND(32))), '1', 10, '1'),"
            + " (503, 'S003', '备注加密', 'AES', '128', ' ', '1', 10, '1')",
        "sql INSERT INTO t_perm_encryptionscheme_l (fpkid, fid, flocaleid, fname) VALUES ('l501', 501, 'zh_CN', '手机号加密'),"
            + " ('l502', 502, 'zh_CN', '身份证加密'), ('l503', 503, 'zh_CN', '')",
    };

    /** Seeds, lists the schemes as the super admin and runs the lines. */
    private static String asAdmin(String... lines) throws Exception {
        // Two extra slots hold the login and list commands between the seed and the caller's
        // lines.
        String[] all = new String[SEED.length + 2 + lines.length];
        System.arraycopy(SEED, 0, all, 0, SEED.length);
        all[SEED.length] = "login 10";
        all[SEED.length + 1] = "list perm_encryptionscheme";
        // Offset SEED.length + 2 places the caller's lines right after the opened list.
        System.arraycopy(lines, 0, all, SEED.length + 2, lines.length);
        return run(all);
    }

    @Test
    public void aMemberOfAnAdminGroupOfTheEnabledSchemeIsAnAdmin() throws Exception {
        // Closes the super admin's list, makes user 1001 a member of an admin group in an enabled
        // admin scheme, then opens the list as 1001.
        String out = asAdmin("close",
            "sql INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (1, 'S01', '默认方案', '1')",
            "sql INSERT INTO t_perm_admingroup (fid, fnumber, fname, fadminscheme) VALUES (501, 'AG01', '财务管理员组', 1)",
            "sql INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 1001, 501)",
            "login 1001", "list perm_encryptionscheme", "print");
        assertShows(after(out, "login 1001"), "billlistap of perm_encryptionscheme (3 rows)", "repair: visible");
    }

    @Test
    public void onlyAdminsOpenTheListWhichShowsTheRepairButton() throws Exception {
        String out = asAdmin("print", "close", "login 1001", "list perm_encryptionscheme", "print",
            "login 1005", "list perm_encryptionscheme", "print");
        // The output up to the 1001 login belongs to the super admin.
        String admin = out.substring(0, out.indexOf("> login 1001"));
        assertShows(admin, "billlistap of perm_encryptionscheme (3 rows)",
            "0: id=501 | number=S001 | name=手机号加密 | algorithm=AES | length=128", "repair: visible");
        // Between the two logins is the ordinary user's attempt, which must be refused.
        String ordinary = out.substring(out.indexOf("> login 1001"), out.indexOf("> login 1005"));
        assertShows(ordinary, "form not opened: list perm_encryptionscheme", "message: 该功能只有管理员才能操作。");
        // an administrator who is not the super admin may use it too
        String other = after(out, "login 1005");
        assertShows(other, "billlistap of perm_encryptionscheme (3 rows)", "repair: visible");
        // User 1005 carries admin tag 1 rather than the super admin's 10, and must still not see
        // the refusal.
        assertNotShows(other, "该功能只有管理员才能操作。");
    }

    @Test
    public void exportAsksFirstThenOffersTheSchemesWithTheirKeysAndLogsEachScheme() throws Exception {
        // Cancels the first export and counts the log rows before confirming a second export.
        String out = asAdmin("select 0 1 2", "do export", "confirm Cancel", "print",
            "sql SELECT COUNT(*) AS cancelled FROM t_perm_log", "do export", "confirm OK", "print",
            "sql SELECT fop_name, fop_desc, fop_key, fop_result, fbizobj_id, fbizobj_number, fbizapp_id FROM t_perm_log ORDER BY fid");
        String cancelled = after(out, "confirm Cancel");
        assertShows(cancelled, "confirm: 密钥迁移过程存在一定的风险性，请确认是否继续导出？", "cancelled=0");
        // Checks only the output before the second export, so the later confirmed download cannot
        // match.
        assertNotShows(cancelled.substring(0, cancelled.indexOf("> do export")), "download:");
        String exported = after(out, "confirm OK");
        assertShows(exported, "success: 导出成功。",
            "0: fop_name=export | fop_desc=加密方案：S001，导出成功 | fop_key=export | fop_result=1 | fbizobj_id=perm_encryptionscheme"
                + " | fbizobj_number=S001 | fbizapp_id=secm",
            "fop_desc=加密方案：S002，导出成功", "fop_desc=加密方案：S003，导出成功", "(3 rows)");
        // Captures the file URI from the download line; the file name ends with the tenant, the
        // account, digits and _scheme.txt.
        Matcher url = Pattern.compile("download: (file:\\S*perm_tenant_perm_account_\\d+_scheme\\.txt)").matcher(exported);
        assertTrue("no download offered", url.find());
        // The file holds Base64 text; it is read through the URI's path, trimmed, and decoded as
        // UTF-8 before the content checks.
        String file = new String(Files.readAllBytes(Paths.get(new URI(url.group(1)))), StandardCharsets.UTF_8).trim();
        String payload = new String(Base64.getDecoder().decode(file), StandardCharsets.UTF_8);
        // The decoded payload must start with the scheme-export prefix and carry the account,
        // tenant and content fields.
        assertTrue(payload, payload.startsWith("KmsScheme:{"));
        assertShows(payload, "\"accountId\":\"perm_account\"", "\"tenantId\":\"perm_tenant\"", "\"content\":\"");
    }

    @Test
    public void exportEndsWithoutAFileWhenNothingIsSelectedOrAWorkKeyCannotBeRead() throws Exception {
        // With nothing selected the export should do nothing; after selecting row 0, the public
        // key is overwritten so that S001's work key cannot be read.
        String out = asAdmin("do export", "confirm OK", "print", "sql SELECT COUNT(*) AS logs FROM t_perm_log",
            // a public key registered that is not the module's: the key service gives no work keys
            "do repair", "select 0", "sql UPDATE t_perm_encryptpublickey SET fpublickey = 'c3RhbGU='",
            "do export", "confirm OK", "print",
            "sql SELECT fop_desc, fop_result, fbizobj_number FROM t_perm_log ORDER BY fid");
        // Between the first export and the repair, no download, message or log row may appear.
        String none = out.substring(out.indexOf("> do export"), out.indexOf("> do repair"));
        assertShows(none, "logs=0");
        assertNotShows(none, "download:", "success:", "error:");
        String failed = after(out, "sql UPDATE t_perm_encryptpublickey");
        // The export stops with a single failure log row for S001 and offers no file.
        assertShows(failed, "error: 加密方案“S001”获取MC的工作密钥失败，导出失败。",
            "0: fop_desc=导出失败 | fop_result=0", "(1 rows)");
        assertNotShows(failed, "download:", "success: 导出成功。");
    }

    @Test
    public void importOpensTheImportFormAfterTheConfirmAndRefreshesOnlyWhenItReportsReload() throws Exception {
        // Cancels once, then opens the form and returns nothing, then opens it again and returns
        // reload; only the last should refresh with the success message.
        String out = asAdmin("do import", "confirm Cancel", "print", "do import", "confirm OK", "print",
            "return", "print", "do import", "confirm OK", "return reload", "print");
        String cancelled = after(out, "confirm Cancel");
        assertShows(cancelled, "confirm: 密钥迁移过程存在一定的风险性，请确认是否继续导入？");
        assertNotShows(cancelled.substring(0, cancelled.indexOf("> do import")), "form opened: perm_scheme_import");
        // Covers everything from the first confirmed import on.
        String opened = out.substring(out.indexOf("> confirm OK"));
        assertShows(opened, "form opened: perm_scheme_import (Modal, ADDNEW)");
        // The newline makes the marker match the bare return command and not return reload.
        String closedEmpty = after(out, "return\n");
        assertShows(closedEmpty, "form closed: perm_scheme_import");
        // Returning without reload must show no success before the next import.
        assertNotShows(closedEmpty.substring(0, closedEmpty.indexOf("> do import")), "导入成功。");
        assertShows(after(out, "return reload"), "form closed: perm_scheme_import", "success: 导入成功。");
    }

    @Test
    public void repairNeedsExactlyOneSchemeRegistersTheModulesKeyAndReportsTheRepairFormsSuccess() throws Exception {
        // Refuses repair for zero and for two selections, overwrites the public key, then opens
        // the repair form twice: once returning done and once returning success.
        String out = asAdmin("do repair", "select 0 1", "do repair", "print",
            "sql SELECT fid FROM t_perm_encryptpublickey",
            "sql UPDATE t_perm_encryptpublickey SET fpublickey = 'c3RhbGU='",
            "select 0", "do repair", "confirm OK", "print", "return done", "print",
            "do repair", "confirm OK", "return success", "print",
            // the module's key is registered again: the work keys can be read and the export passes
            "do export", "confirm OK", "print");
        // The refused repairs come before the key update, and by then the public key table holds
        // one row with id 1.
        String refused = out.substring(out.indexOf("> do repair"), out.indexOf("> sql UPDATE"));
        assertShows(refused, "tip: 请先选择一个加密方案。", "tip: 只能选择一个加密方案。", "0: fid=1", "(1 rows)");
        // The refusals show tips without reaching the confirm.
        assertNotShows(refused, "confirm:");
        String opened = after(out, "select 0");
        assertShows(opened, "confirm: 密钥迁移过程存在一定的风险性，请确认是否继续执行？", "form opened: perm_scheme_repair (Modal");
        String other = after(out, "return done");
        // A return value of done must not report success before the next repair.
        assertNotShows(other.substring(0, other.indexOf("> do repair")), "修复成功。");
        assertShows(after(out, "return success"), "form closed: perm_scheme_repair", "success: 修复成功。");
        // The export after the successful repair goes through again.
        assertShows(after(out, "do export"), "success: 导出成功。");
    }
}
