package kd.bos.permission.formplugin.oprule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The save of perm_operationruleobj through the operation service, with its operation plug-in
 * OperationRuleObjSavePlugin and that plug-in's validator OperationRuleObjSaveValidator (with
 * OperationRuleMatcher), driven by the enable box of the console perm_operationruleassign on the data
 * of examples/operationrule.txt (see {@link OpRuleSeed}), plus R4 enabled on 供应商 (O4). (The refusal
 * of a second enabled rule with the same operation key is in OperationRuleAssignPluginTest.)
 */
public class OperationRuleObjSavePluginTest extends ScriptTestBase {

    /** The seed, O4, the console on 物料, then the lines; the host's log is appended to the output. */
    private static String onMaterial(String... lines) throws Exception {
        String[] o4 = {"sql INSERT INTO t_perm_operationruleobj (fid, foperationruleid, fentitytypeid, fbizappid,"
            + " fobjenabled) VALUES ('O4', 'R4', 'bd_supplier', 'APP_BD', '1')"};
        PrintStream saved = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            return run(OpRuleSeed.then(o4, OpRuleSeed.ON_MATERIAL, lines)) + "\n" + new String(log.toByteArray(), "UTF-8");
        } finally {
            System.setErr(saved);
        }
    }

    @Test
    public void aSavedRowIsLoggedWithItsBeforeAndAfterAndItsEntityIsResetForTheOnlineUsers() throws Exception {
        String out = onMaterial("set enable false 0", "set enable true 3",
            "sql SELECT fbusi_type, fform_identity, fapp_id, fop_item_number,"
                + " LOCATE('\"objenabled\":\"1\"', CAST(fpre_data AS VARCHAR(4000))) > 0 AS pre_on,"
                + " LOCATE('\"objenabled\":\"1\"', CAST(fafter_data AS VARCHAR(4000))) > 0 AS after_on"
                + " FROM t_perm_log ORDER BY fid",
            "sql SELECT foperationruleid, fentitytypeid, fbizappid FROM t_perm_operationruleobj"
                + " WHERE foperationruleid = 'R1'");
        assertShows(after(out, "sql SELECT fbusi_type"),
            "0: fbusi_type=opr_disable | fform_identity=perm_operationruleassign | fapp_id=0XWTKVOQW+ML"
                + " | fop_item_number=O1 | pre_on=true | after_on=false",
            "1: fbusi_type=opr_enable | fform_identity=perm_operationruleassign | fapp_id=0XWTKVOQW+ML",
            "pre_on=false | after_on=true", "foperationruleid=R1 | fentitytypeid=bd_material | fbizappid=APP_BD",
            "cancelShowFormDataRights users [10] forms [{APP_BD=bd_material}]");
    }

    @Test
    public void inOneSaveTheRowThatFitsTheRuleIsSavedAndTheOtherRefused() throws Exception {
        // R1 is for the operation disable, which 供应商 lacks
        String out = run(OpRuleSeed.then(new String[] {"login 10", "open perm_opruleassign_batch operationrule_id=R1",
            "f7 entitytypes bd_material bd_supplier", "print",
            "sql SELECT fentitytypeid, fobjenabled FROM t_perm_operationruleobj WHERE foperationruleid = 'R1'",
            "sql SELECT fbusi_type, fop_item_name FROM t_perm_log"}));
        assertShows(after(out, "f7 entitytypes"), "bd_supplier: “供应商”不存在“disable”操作。",
            "entry operationruleobj_list (1 rows)", "entitytype=bd_material 物料",
            "0: fentitytypeid=bd_material | fobjenabled=1", "(1 rows)",
            "fbusi_type=opr_enable | fop_item_name=只能禁用本人创建的数据 - 物料");
        assertNotShows(after(out, "f7 entitytypes"), "fentitytypeid=bd_supplier", "- 供应商");
    }

    @Test
    public void theValidatorRefusesAnEntityWithoutTheRulesOperationOrField() throws Exception {
        // R5 is for the operation print, which 物料 lacks; R4 needs the field createorg, which 供应商 lacks
        String out = onMaterial("set enable false 4", "set enable true 4", "print",
            "node operationrule_tree bd_supplier|bd_supplier@APP_BD#entity", "set enable false 0", "set enable true 0",
            "print", "sql SELECT fid, fobjenabled FROM t_perm_operationruleobj WHERE fid IN ('O3', 'O4') ORDER BY fid",
            "sql SELECT fbusi_type, fop_item_number FROM t_perm_log ORDER BY fid");
        assertShows(after(out, "set enable true 4"), "bd_material: “物料”不存在“print”操作。",
            "4: operationruleobj_id=O3 | operationrule_id=R5", "enable=false");
        assertShows(after(out, "set enable true 0"), "bd_supplier: “供应商”不存在“createorg”属性。",
            "0: fid=O3 | fobjenabled=0", "1: fid=O4 | fobjenabled=0",
            "0: fbusi_type=opr_disable | fop_item_number=O3", "1: fbusi_type=opr_disable | fop_item_number=O4", "(2 rows)");
    }
}
