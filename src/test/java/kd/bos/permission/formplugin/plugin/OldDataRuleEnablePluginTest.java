/*
 * Script tests of the data-rule settings form. SEED inserts user 10, who has an admin tag row, and
 * user 1001, who has none. It also inserts an old-model rule setup for role r_buyer and a system
 * parameter that turns on the permission log, then logs in user 10. withRecord adds the settings
 * row with three chosen flags before the test's own lines, while the first test starts with no
 * row. RECORD reads the three stored flags back, so each test can set a switch, confirm or cancel
 * it, and compare the form with the stored row and the log.
 */
package kd.bos.permission.formplugin.plugin;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * Data rule settings (perm_olddataruleenable, one record with id 1, plug-in
 * OldDataRuleEnablePlugin): who may open them, the three switches, each asked first, and the
 * upgrade of the role data rules to the new model, on the data of examples/olddataruleenable.txt.
 */
public class OldDataRuleEnablePluginTest extends ScriptTestBase {

    /**
     * This builds two chains for r_buyer. Role rules 7001, entry 8001, rule entry 9001 and data
     * rule 5001 give a permission item, and 7002, 8002, 9002 and 5002 give the property createorg
     * on bos_org. The upgrade test expects exactly one converted row for each chain.
     */
    private static final String[] SEED = {
        "sql INSERT INTO t_sec_user (fid, fnumber, fusername, fusertype, fenable, fisforbidden) VALUES"
            + " (10, 'admin', 'admin', '1', '1', '0'), (1001, 'zhangsan', 'zhangsan', '1', '1', '0')",
        "sql INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (10, 10, '10')",
        // old model: role r_buyer's schemes give rule 5001 on 物料 for a permission item and rule 5002
        // on the property createorg
        "sql INSERT INTO t_perm_datarule (fid, fnumber, fname, fentitynum, fbizappid, frule, fenable) VALUES"
            + " (5001, 'DR001', '本人创建的物料', 'bd_material', 'APP_BD', '{\"filterRow\":[]}', '1'),"
            + " (5002, 'DR002', '本组织的物料', 'bd_material', 'APP_BD', '{\"filterRow\":[]}', '1')",
        "sql INSERT INTO t_perm_roledatarules (fid, froleid, fdatarulesid, fname) VALUES"
            + " (7001, 'r_buyer', 8001, '采购员数据规则'), (7002, 'r_buyer', 8002, '采购员属性规则')",
        "sql INSERT INTO t_perm_datarules_entry (fid, fdataruleid, fentitynum, fbizappid) VALUES"
            + " (8001, 9001, 'bd_material', 'APP_BD'), (8002, 9002, 'bd_material', 'APP_BD')",
        "sql INSERT INTO t_perm_datarule_entry (fid, fdataruleid, fpermitemid) VALUES (9001, 5001, '47150e89000000ac')",
        "sql INSERT INTO t_perm_datarule_prop (fid, fdataruleid, fpropkey, fpropentnum) VALUES"
            + " (9002, 5002, 'createorg', 'bos_org')",
        "sql INSERT INTO t_bas_sysparaconsole (fid, fformid, fappid) VALUES (1, 'bos_base_parameter', '83bfebc8000037ac')",
        "sql INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fdata) VALUES (1, 1, 100000, '{\"enablepermlog\":true}')",
        "login 10",
    };

    /**
     * The aliases o, p and m keep each printed row short. They stand for the old-rule,
     * property-collapse and role-new-model flags, in that column order.
     */
    private static final String RECORD = "sql SELECT fenable_olddatarule o, fenable_propcollapse p,"
        + " fenable_roledr_newmodel m FROM t_perm_olddataruleenable";

    /** Seeds the data, stores the settings record with these flags ('0'/'1'), logs the admin in, runs the lines. */
    private static String withRecord(String old, String collapse, String newModel, String... lines) throws Exception {
        // The record insert sits between SEED, which ends with the login, and the test's lines, so
        // it is stored before any open.
        String[] all = new String[SEED.length + 1 + lines.length];
        System.arraycopy(SEED, 0, all, 0, SEED.length);
        // The flags are pasted into the SQL as given, so callers pass '0' or '1'.
        all[SEED.length] = "sql INSERT INTO t_perm_olddataruleenable (fid, fenable_olddatarule, fenable_propcollapse,"
            + " fenable_roledr_newmodel) VALUES (1, '" + old + "', '" + collapse + "', '" + newModel + "')";
        System.arraycopy(lines, 0, all, SEED.length + 1, lines.length);
        return run(all);
    }

    @Test
    public void onlyAdminsOpenTheSettingsWhichAreCreatedWithEverySwitchOff() throws Exception {
        // This test bypasses withRecord so that no settings row exists when the form first opens.
        // Six slots hold its own lines.
        String[] lines = new String[SEED.length + 6];
        System.arraycopy(SEED, 0, lines, 0, SEED.length);
        System.arraycopy(new String[] {"login 1001", "open perm_olddataruleenable", "login 10",
            "open perm_olddataruleenable", "print", RECORD}, 0, lines, SEED.length, 6);
        String out = run(lines);
        assertShows(after(out, "login 1001"), "form not opened: perm_olddataruleenable",
            "message: 当前用户不是全功能用户，也不是管理员，不能使用此功能");
        // The admin's open creates the row with every flag 0, and the new-rule box shows the
        // opposite of the stored old-rule flag.
        assertShows(after(out, "login 10"), "enable_olddatarule = false", "enable_newdatarule = true",
            "enable_roledr_newmodel = false", "0: o=0 | p=0 | m=0");
    }

    @Test
    public void whileTheOldRuleIsOnTheNewModelBoxIsHidden() throws Exception {
        // With the old-rule flag at 1, the new-rule box reads false and the new-model box is
        // hidden.
        String out = withRecord("1", "0", "0", "open perm_olddataruleenable", "print");
        assertShows(out, "enable_olddatarule = true", "enable_newdatarule = false", "enable_roledr_newmodel: hidden");
    }

    @Test
    public void switchingToTheOldRuleAsksFirstAndIsSavedAndLoggedOnlyOnYes() throws Exception {
        String out = withRecord("0", "0", "0", "open perm_olddataruleenable", "set enable_newdatarule false", "print",
            "confirm Cancel", RECORD, "close", "open perm_olddataruleenable", "set enable_newdatarule false",
            "confirm Yes", "print", RECORD, "sql SELECT fop_key, fop_desc, fbizobj_id, fbizapp_id FROM t_perm_log");
        String asked = after(out, "set enable_newdatarule false");
        // Up to close, the Cancel puts the box back to true and stores nothing.
        assertShows(out.substring(out.indexOf("> set enable_newdatarule false"), out.indexOf("> close")),
            "confirm: 请先阅读Tips以知悉切换后果，确定继续吗？", "enable_newdatarule = true", "0: o=0 | p=0 | m=0");
        // After Yes, o becomes 1 and the new-model box is hidden. The single log row shows that
        // the Cancel wrote no log.
        assertShows(asked, "success: 启用“旧数据规则”。", "enable_newdatarule = false", "enable_roledr_newmodel: hidden",
            "0: o=1 | p=0 | m=0", "fop_key=enable_newdatarule | fop_desc=启用“旧数据规则”。 | fbizobj_id=perm_olddataruleenable"
                + " | fbizapp_id=secm", "(1 rows)");
    }

    @Test
    public void attributeCompressionIsSwitchedOnAfterTheConfirm() throws Exception {
        String out = withRecord("0", "0", "0", "open perm_olddataruleenable", "set enable_propcollapse true",
            "confirm Yes", "print", RECORD, "sql SELECT fop_key, fop_desc FROM t_perm_log");
        // Confirming stores p=1 and logs the enable with its own op key.
        assertShows(out, "confirm: 请先阅读Tips", "success: 启用“属性压缩”。", "enable_propcollapse = true",
            "0: o=0 | p=1 | m=0", "fop_key=enable_propcollapse | fop_desc=启用“属性压缩”。");
    }

    @Test
    public void afterACancelTheNextSwitchIsAskedAgainAndSaved() throws Exception {
        // The Cancel does not stop the next change from asking again, and Yes then stores it.
        String out = withRecord("0", "0", "0", "open perm_olddataruleenable", "set enable_propcollapse true",
            "confirm Cancel", "set enable_propcollapse true", "confirm Yes", "print", RECORD);
        assertShows(after(out, "confirm Yes"), "success: 启用“属性压缩”。", "enable_propcollapse = true",
            "0: o=0 | p=1 | m=0");
    }

    @Test
    public void theNewModelIsSwitchedOffAfterTheConfirm() throws Exception {
        // Starting from m=1, confirming the switch-off stores m=0 and logs a disable text.
        String out = withRecord("0", "0", "1", "open perm_olddataruleenable", "set enable_roledr_newmodel false",
            "confirm Yes", "print", RECORD, "sql SELECT fop_key, fop_desc FROM t_perm_log");
        assertShows(out, "confirm: 请先阅读Tips", "success: 禁用“新模型”。", "enable_roledr_newmodel = false",
            "0: o=0 | p=0 | m=0", "fop_key=enable_roledr_newmodel | fop_desc=禁用“新模型”。");
    }

    @Test
    public void upgradeWritesTheOldRulesToTheNewModelUnlessTheNewModelIsOnAlready() throws Exception {
        // With m=1 the upgrade does nothing and asks nothing. After m is reset to 0, it asks,
        // converts the old rules into the new tables and ticks the new-model box.
        String out = withRecord("0", "0", "1", "open perm_olddataruleenable", "click btn_update", "print", "close",
            "sql UPDATE t_perm_olddataruleenable SET fenable_roledr_newmodel = '0'", "open perm_olddataruleenable",
            "click btn_update", "confirm Yes", "print",
            "sql SELECT froleid, fappid, fentitynum, fpermitemid, fdataruleid FROM t_perm_roledatarule",
            "sql SELECT froleid, fentitynum, fpropkey, fpropentnum, fdataruleid FROM t_perm_roledatarule_prop",
            RECORD);
        // This slice is the first session, the no-op upgrade, so no upgrade confirm may appear in
        // it.
        String nothing = out.substring(out.indexOf("> click btn_update"), out.indexOf("> close"));
        assertShows(nothing, "success: 当前已启用新数据规则，以及通用角色新数据规则的新模型，无升级处理。");
        assertNotShows(nothing, "confirm: 升级");
        assertShows(after(out, "click btn_update"), "confirm: 升级将把旧表数据加载转换后写入新数据模型，确定继续吗？",
            "success: 升级成功。共转换角色数据规则1条，属性数据规则1条。", "enable_roledr_newmodel = true",
            "0: froleid=r_buyer | fappid=APP_BD | fentitynum=bd_material | fpermitemid=47150e89000000ac | fdataruleid=5001",
            "0: froleid=r_buyer | fentitynum=bd_material | fpropkey=createorg | fpropentnum=bos_org | fdataruleid=5002",
            // the switches change on the form only
            "0: o=0 | p=0 | m=0");
    }

    @Test
    public void theTestButtonAsksAndThenChangesNothing() throws Exception {
        // The test button's confirm uses OK/Cancel buttons and its own callback id. Confirming
        // changes no flag and writes no log row.
        String out = withRecord("0", "0", "0", "open perm_olddataruleenable", "click buttonap_test", "confirm Yes",
            "print", RECORD, "sql SELECT COUNT(*) n FROM t_perm_log");
        assertShows(out, "confirm: 请先阅读Tips以知悉切换后果，确定继续吗？ [OK/Cancel] (buttonap_test)", "0: o=0 | p=0 | m=0",
            "n=0");
        assertNotShows(out, "success:");
    }
}
