/*
 * Runs the data-rule form through scripted lines on seeded data, covering opening and building the
 * condition grid, changing the entity, saving, and enabling or disabling. Each test calls seeded,
 * which puts the SEED statements and the admin login before its lines. It also appends whatever
 * was written to standard error during the run, so the reset of users' form data rights can be
 * asserted next to the form output. part and after cut that combined output at echoed commands.
 */
package kd.bos.permission.formplugin.plugin;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * One data rule (form perm_datarule, plug-in DataRuleEditPlugin): open it and build the condition
 * grid, change the entity, save, enable and disable, on the data of examples/datarule.txt: rule
 * 5001 on 物料 is used by role r_buyer, which users 1001 and 1002 hold.
 */
public class DataRuleEditPluginTest extends ScriptTestBase {

    /**
     * Seeds an admin and two users, and two entities in one app. It adds rule 5001 with a single
     * condition on creator, and role r_buyer, held by users 1001 and 1002 and tied to the rule. It
     * also stores the data-rule model switches and system parameters enabling the change notice
     * and the permission log, then logs in user 10.
     */
    private static final String[] SEED = {
        "sql INSERT INTO t_sec_user (fid, fnumber, fusername, fusertype, fenable, fisforbidden) VALUES"
            + " (10, 'admin', 'admin', '1', '1', '0'), (1001, 'zhangsan', 'zhangsan', '1', '1', '0'),"
            + " (1002, 'lisi', 'lisi', '1', '1', '0')",
        "sql INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (10, 10, '10')",
        "sql INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('CLOUD_BD', 'bdcloud', 1)",
        "sql INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fmasterid, fdeploystatus, fseq) VALUES"
            + " ('APP_BD', 'bd', 'CLOUD_BD', 'APP_BD', '2', 1)",
        "sql INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('a1', 'APP_BD', 'zh_CN', '基础资料')",
        "sql INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid, fmodeltype) VALUES"
            + " ('bd_material', 'bd_material', 'APP_BD', 'BaseFormModel'),"
            + " ('bd_supplier', 'bd_supplier', 'APP_BD', 'BaseFormModel')",
        "sql INSERT INTO t_meta_entitydesign_l (fpkid, fid, flocaleid, fname) VALUES"
            + " ('e1', 'bd_material', 'zh_CN', '物料'), ('e2', 'bd_supplier', 'zh_CN', '供应商')",
        "sql INSERT INTO t_perm_datarule (fid, fnumber, fname, fentitynum, fbizappid, frule, fenable) VALUES"
            + " (5001, 'DR001', '本人创建的物料', 'bd_material', 'APP_BD', '{\"filterRow\":[{\"fieldName\":\"creator\","
            + "\"compareType\":\"105\",\"value\":[],\"leftBracket\":\"\",\"rightBracket\":\"\",\"logic\":\"0\"}]}', '1')",
        "sql INSERT INTO t_perm_datarule_l (fpkid, fid, flocaleid, fname) VALUES ('dr1', 5001, 'zh_CN', '本人创建的物料')",
        "sql INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r_buyer', 'R_BUYER', '采购员', '1')",
        "sql INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid) VALUES"
            + " ('ur1', 1001, 'r_buyer', 'DIM_ORG', 100000), ('ur2', 1002, 'r_buyer', 'DIM_ORG', 100000)",
        "sql INSERT INTO t_perm_roledatarule (fid, froleid, fappid, fentitynum, fpermitemid, fdataruleid) VALUES"
            + " ('rdr1', 'r_buyer', 'APP_BD', 'bd_material', '47150e89000000ac', 5001)",
        "sql INSERT INTO t_perm_olddataruleenable (fid, fenable_olddatarule, fenable_propcollapse,"
            + " fenable_roledr_newmodel) VALUES (1, '0', '0', '1')",
        "sql INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('CLOUD_SYS', 'syscloud', 9)",
        "sql INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fmasterid, fdeploystatus, fseq) VALUES"
            + " ('0XWTKVOQW+ML', 'perm', 'CLOUD_SYS', '0XWTKVOQW+ML', '2', 9)",
        "sql INSERT INTO t_bas_sysparaconsole (fid, fformid, fappid) VALUES (1, 'bos_base_parameter', '83bfebc8000037ac')",
        "sql INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fdata) VALUES (1, 1, 100000,"
            + " '{\"authoritychangenotice\":true,\"enablepermlog\":true}')",
        "login 10",
    };

    /**
     * Grid columns expected for the material entity, with the organisation and creator fields
     * expanded into their number and name; several assertions reuse it.
     */
    private static final String MATERIAL_COLUMNS = "columns [number, createorg, createorg.number, createorg.name,"
        + " creator, creator.number, creator.name, name, status]";

    /**
     * Seeds the data, logs the admin in and runs the lines; the host's log (where the reset of the
     * users' form data rights is written) is appended to the output.
     */
    private static String seeded(String... lines) throws Exception {
        // Seed lines go first, so every script runs logged in as user 10.
        String[] all = new String[SEED.length + lines.length];
        System.arraycopy(SEED, 0, all, 0, SEED.length);
        System.arraycopy(lines, 0, all, SEED.length, lines.length);
        // Keeps the original stream so finally can restore it even when run throws.
        PrintStream saved = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // UTF-8 here and in the decoding below keeps the Chinese text intact.
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            // The captured log follows the script output after a newline, so one string carries
            // both.
            return run(all) + "\n" + new String(log.toByteArray(), "UTF-8");
        } finally {
            // Restoring standard error stops the capture from swallowing output of later tests.
            System.setErr(saved);
        }
    }

    /** The output from the line that echoes exactly this command up to the next close (or the end). */
    private static String part(String out, String command) {
        // Requiring the newline makes "open perm_datarule" match only that exact echo, not longer
        // commands that begin with it.
        int i = out.indexOf("> " + command + "\n");
        assertTrue("command not run: " + command, i >= 0);
        // Ends at the first "> close" after the command, so each open-to-close stretch covers one
        // form.
        int j = out.indexOf("> close", i);
        // When no close follows, the slice runs to the end, including the appended log.
        return j < 0 ? out.substring(i) : out.substring(i, j);
    }

    @Test
    public void openingBuildsTheGridOfTheRuleEntityAndLocksTheEntity() throws Exception {
        // Opens the form four times: without a rule, with the entity passed as a parameter, on
        // rule 5001, and on rule 5001 in VIEW status.
        String out = seeded("open perm_datarule", "print", "close", "open perm_datarule DataRule_entityNum=bd_material",
            "print", "close", "open perm_datarule 5001", "print", "close", "open perm_datarule 5001 status=VIEW", "print");
        // With no entity the grid has no columns and no add button.
        assertShows(part(out, "open perm_datarule"), "entity: enabled",
            "filtergridap: entity null, columns [], add button hidden, condition none");
        assertShows(part(out, "open perm_datarule DataRule_entityNum=bd_material"), "entity = bd_material 物料",
            "entity: disabled", "filtergridap: entity bd_material, " + MATERIAL_COLUMNS + ", add button shown",
            "custom compare types {createorg=[本部门, 本部门及下级部门], creator=[当前用户]}");
        // An existing rule locks the entity and loads its stored condition into the grid.
        assertShows(part(out, "open perm_datarule 5001"), "entity: disabled", MATERIAL_COLUMNS + ", add button shown, condition {\"filterRow\":"
            + "[{\"fieldName\":\"creator\",\"compareType\":\"105\"");
        // In VIEW status the condition is shown but the add button is hidden.
        assertShows(after(out, "open perm_datarule 5001 status=VIEW"), "add button hidden, condition {\"filterRow\"");
    }

    @Test
    public void aRuleOnAnEntityWithoutMetadataHidesSaveAndTheGrid() throws Exception {
        // Entity bd_gone gets only a design row, and rule 5009 points at it.
        String out = seeded("sql INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid, fmodeltype) VALUES"
                + " ('bd_gone', 'bd_gone', 'APP_BD', 'BaseFormModel')",
            "sql INSERT INTO t_perm_datarule (fid, fnumber, fname, fentitynum, fbizappid, frule, fenable) VALUES"
                + " (5009, 'DR009', '旧规则', 'bd_gone', 'APP_BD', '{\"filterRow\":[]}', '1')",
            "open perm_datarule 5009", "print");
        assertShows(after(out, "open perm_datarule 5009"), "error: 当前表单(bd_gone)元数据信息不完整，可能已被不当删除，无法加载。",
            "bar_save: hidden", "filtergridap: hidden");
    }

    @Test
    public void pickingTheEntityInItsPickerSetsItAndBuildsTheGrid() throws Exception {
        String out = seeded("open perm_datarule", "f7 entity bd_material", "print");
        assertShows(after(out, "f7 entity bd_material"), "entity = bd_material 物料",
            "filtergridap: entity bd_material, " + MATERIAL_COLUMNS + ", add button shown");
    }

    @Test
    public void changingTheEntityClearsTheConditionAndRebuildsTheColumns() throws Exception {
        // A condition is set on the material entity, then the entity is changed to supplier and
        // then to null.
        String out = seeded("open perm_datarule", "set entity bd_material",
            "condition filtergridap {\"filterRow\":[{\"fieldName\":\"creator\",\"compareType\":\"105\",\"value\":[]}]}",
            "set entity bd_supplier", "print", "set entity null", "print");
        // The supplier columns lack createorg, showing the grid was rebuilt for the new entity,
        // and the old condition is dropped.
        assertShows(after(out, "set entity bd_supplier"), "filtergridap: entity bd_supplier, columns [number, creator,"
            + " creator.number, creator.name, name], add button shown, condition none");
        assertShows(after(out, "set entity null"), "add button hidden, condition none");
    }

    @Test
    public void saveRefusesAnEmptyRuleAndAnUnknownFieldThenSavesTheConditionAndLogsIt() throws Exception {
        // Three saves: with no condition, with a condition on price, which the material entity
        // does not have, and with a condition on createorg.number.
        String out = seeded("open perm_datarule", "set entity bd_material", "set number DR002", "set name 新规则",
            "do save", "sql SELECT COUNT(*) n FROM t_perm_datarule",
            "condition filtergridap {\"filterRow\":[{\"fieldName\":\"price\",\"compareType\":\"67\",\"value\":[{\"value\":\"1\"}]}]}",
            "do save", "sql SELECT COUNT(*) n FROM t_perm_datarule",
            "condition filtergridap {\"filterRow\":[{\"fieldName\":\"createorg.number\",\"compareType\":\"67\","
                + "\"value\":[{\"value\":\"100\"}]}]}",
            "do save", "print",
            "sql SELECT fentitynum, CAST(frule AS VARCHAR(1000)) rule FROM t_perm_datarule WHERE fnumber = 'DR002'",
            "sql SELECT fbusi_type, fop_item_number, fop_item_name FROM t_perm_log");
        // The empty rule gets a tip and the unknown field an error box.
        assertShows(out, "tip: 请配置规则。", "error box: 规则中的字段“price”不是当前业务对象的字段。");
        // neither refused save wrote a rule
        assertShows(out.substring(0, out.indexOf("> condition filtergridap {\"filterRow\":[{\"fieldName\":\"createorg")),
            "0: n=1");
        assertNotShows(out.substring(0, out.indexOf("> condition filtergridap {\"filterRow\":[{\"fieldName\":\"createorg")),
            "n=2");
        // The slice starts at the third condition, so only the successful save is checked.
        String saved = after(out, "condition filtergridap {\"filterRow\":[{\"fieldName\":\"createorg.number\"");
        // After the save the entity is locked, and the log holds the add save as its only row.
        assertShows(saved, "success: 执行成功（save）", "entity: disabled",
            "fentitynum=bd_material | rule={\"filterRow\":[{\"fieldName\":\"createorg.number\",\"compareType\":\"67\","
                + "\"value\":[{\"value\":\"100\"}]",
            "fbusi_type=dr_add_save | fop_item_number=DR002 | fop_item_name=新规则", "(1 rows)");
    }

    @Test
    public void savingAChangedRuleResetsItsUsersAndLogsTheRuleBeforeAndAfter() throws Exception {
        // Renames rule 5001 and saves; the log row keeps the rule before and after as JSON.
        String out = seeded("open perm_datarule 5001", "set name 本人创建的物料（改）", "do save",
            "sql SELECT fname FROM t_perm_datarule_l WHERE fid = 5001",
            "sql SELECT fbusi_type, CAST(fpre_data AS VARCHAR(1000)) pre_data, CAST(fafter_data AS VARCHAR(1000))"
                + " after_data FROM t_perm_log");
        // The reset for users 1001 and 1002 comes from the captured standard error, since both
        // hold r_buyer, which uses the rule.
        assertShows(after(out, "do save"), "fname=本人创建的物料（改）", "fbusi_type=dr_modify_save",
            "pre_data={\"id\":5001,\"number\":\"DR001\",\"name\":\"本人创建的物料\"",
            "after_data={\"id\":5001,\"number\":\"DR001\",\"name\":\"本人创建的物料（改）\"",
            "cancelShowFormDataRights users [1001, 1002]");
    }

    @Test
    public void disableAndEnableSwitchTheRuleResetItsUsersAndAreLogged() throws Exception {
        // Disables then enables rule 5001, reading fenable after each; the count below splits with
        // limit -1 so trailing pieces are kept and pieces minus one equals the matches.
        String out = seeded("open perm_datarule 5001", "do disable", "sql SELECT fenable FROM t_perm_datarule",
            "do enable", "sql SELECT fenable FROM t_perm_datarule",
            "sql SELECT fbusi_type, fop, fop_item_number FROM t_perm_log ORDER BY fid");
        // No close follows, so this slice runs to the end; fenable=0 can only come from the read
        // after the disable.
        assertShows(part(out, "do disable"), "fenable=0");
        String enabled = after(out, "do enable");
        assertShows(enabled, "fenable=1", "0: fbusi_type=dr_disable | fop=disable | fop_item_number=DR001",
            "1: fbusi_type=dr_enable | fop=enable | fop_item_number=DR001");
        // the users of r_buyer, which uses the rule, get their form data rights reset each time
        assertEquals(2, out.split("cancelShowFormDataRights users \\[1001, 1002\\]", -1).length - 1);
    }

    @Test
    public void enableOrDisableIsRefusedWhileTheRuleOrItsConditionIsUnsaved() throws Exception {
        // The first form has an unsaved rename and the second an unsaved grid condition; each then
        // tries to disable.
        String out = seeded("open perm_datarule 5001", "set name 改名", "do disable", "print", "close",
            "open perm_datarule 5001",
            "condition filtergridap {\"filterRow\":[{\"fieldName\":\"createorg\",\"compareType\":\"106\",\"value\":[]}]}",
            "do disable", "print", "sql SELECT fenable FROM t_perm_datarule", "sql SELECT COUNT(*) n FROM t_perm_log");
        // part stops at the first close, so only the first form's refusal is checked here.
        assertShows(part(out, "do disable"), "tip: 请先保存单据。");
        String changed = after(out, "condition filtergridap");
        // The rule stays enabled and no log row exists, so neither refused switch reached the
        // database.
        assertShows(changed, "tip: 请先保存单据。", "fenable=1", "n=0");
    }
}
