package kd.bos.permission.formplugin.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The trust key page of an encryption scheme (perm_scheme_trustkey, plug-in
 * SchemeTrustKeyFormPlugin): the key typed is checked against the scheme's algorithm and length by a
 * trial encryption of the key service before it is handed back.
 */
public class SchemeTrustKeyFormPluginTest extends ScriptTestBase {

    // sample keys the user types (Base64 of 16 and of 32 bytes; example input, they protect nothing)
    private static final String KEY_128 = "q83vEjRWeJCrze8SNFZ4kA==";
    private static final String KEY_256 = "q83vEjRWeJCrze8SNFZ4kKvN7xI0VniQq83vEjRWeJA=";

    private static String openFor(String length, String... lines) throws Exception {
        String[] all = new String[lines.length + 3];
        all[0] = "sql INSERT INTO t_sec_user (fid, fnumber, fusername, fusertype, fenable) VALUES (10, 'admin', 'admin', '1', '1')";
        all[1] = "login 10";
        all[2] = "open perm_scheme_trustkey algorithm=AES length=" + length;
        System.arraycopy(lines, 0, all, 3, lines.length);
        return run(all);
    }

    @Test
    public void aKeyThatFitsTheAlgorithmAndLengthIsAcceptedAndThePageCloses() throws Exception {
        String out = openFor("256", "set trust_data_key_tag " + KEY_256, "click confirm", "print");
        String confirmed = after(out, "click confirm");
        assertShows(confirmed, "form closed: perm_scheme_trustkey", "== no form open");
        assertNotShows(confirmed, "tip:", "error:");
    }

    @Test
    public void aBlankKeyOrOneOfAnotherLengthIsRefusedAndThePageStays() throws Exception {
        String out = openFor("256", "click confirm", "set trust_data_key_tag \"   \"", "click confirm",
            "set trust_data_key_tag c2hvcnQ=", "click confirm", "set trust_data_key_tag " + KEY_128, "click confirm",
            "print");
        String shown = after(out, "open perm_scheme_trustkey");
        int blank = shown.split("tip: 加密方案启用托管模式，托管密钥不能为空。", -1).length - 1;
        int mismatch = shown.split("tip: 待托管密钥和所选的加密算法及长度不匹配，请重新填写。", -1).length - 1;
        assertEquals(2, blank);
        // a 5-byte key, and a 128-bit key for a 256-bit scheme
        assertEquals(2, mismatch);
        assertShows(shown, "== perm_scheme_trustkey", "trust_data_key_tag = " + KEY_128);
        assertNotShows(shown, "form closed: perm_scheme_trustkey");
    }
}
