/*
 * Tests the dialog that lists the entities a public operation rule is assigned to, along with its
 * picker for adding entities and its row delete. Every script is the shared seed, then MORE, then
 * the test's lines. Each test splits the output into one slice per opened dialog with part or
 * after. The super admin 10 sees every seeded app, while 1001 is limited to the app of admin group
 * 77.
 */
package kd.bos.permission.formplugin.oprule;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The entities of one public rule (perm_opruleassign_batch, plug-in OperationRuleBatchAssignPlugin):
 * list them, the picker of the entities to add, and remove them, on the data of
 * examples/operationrule.txt (see {@link OpRuleSeed}) with R4 enabled on 物料, 供应商 and the
 * template of 总账, and R1 on 供应商 disabled. User 1001 administers 总账 only.
 */
public class OperationRuleBatchAssignPluginTest extends ScriptTestBase {

    /**
     * Adds R4 on 供应商 and on the 总账 template, so together with the seed's O2, R4 is enabled on
     * three entities. O6 puts a disabled R1 row on 供应商, and the last two rows put 1001 in admin
     * group 77, which covers only APP_GL.
     */
    private static final String[] MORE = {
        "sql INSERT INTO t_perm_operationruleobj (fid, foperationruleid, fentitytypeid, fbizappid, fobjenabled) VALUES"
            + " ('O4', 'R4', 'bd_supplier', 'APP_BD', '1'), ('O5', 'R4', 'bos_billorgtpl', 'APP_GL', '1'),"
            + " ('O6', 'R1', 'bd_supplier', 'APP_BD', '0')",
        "sql INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 1001, 77)",
        "sql INSERT INTO t_perm_admingroupapp (fid, fadmingroupid, fbizappid) VALUES (1, 77, 'APP_GL')",
    };

    private static String seeded(String... lines) throws Exception {
        return run(OpRuleSeed.then(MORE, lines));
    }

    /** The output from the line echoing exactly FROM up to the next close (or the end). */
    private static String part(String out, String from) {
        // The trailing newline makes the match exact, so "> login 10\n" cannot match the echo of
        // login 1001. A missing command fails with its own name rather than a later substring
        // error.
        int i = out.indexOf("> " + from + "\n");
        assertTrue("command not run: " + from, i >= 0);
        // Stops at the next close, so each slice holds one dialog; a dialog with no close after it
        // runs to the end of the output.
        int j = out.indexOf("> close", i);
        return j < 0 ? out.substring(i) : out.substring(i, j);
    }

    @Test
    public void theEnabledEntitiesOfTheRuleInTheUsersAppsAreListedByCloudAppAndEntity() throws Exception {
        // R9 is in no seed row, so its open is the missing-rule case. It is the last command and
        // is read with after.
        String out = seeded("login 10", "open perm_opruleassign_batch operationrule_id=R4", "print", "close",
            "open perm_opruleassign_batch operationrule_id=R1", "print", "close", "login 1001",
            "open perm_opruleassign_batch operationrule_id=R4", "print", "close",
            "open perm_opruleassign_batch operationrule_id=R9", "print");
        // O2 shows the seed's one director and one excepted user as counts, between the supplier
        // row O4 and the template row O5.
        assertShows(part(out, "login 10"), "rulename: text 只能删除本部门的数据", "entry operationruleobj_list (3 rows)",
            "0: operationruleobj_id=O4 | operationrule_id=R4", "entitytype=bd_supplier 供应商 | bizapp=APP_BD 基础资料"
                + " | bizcloud=CLOUD_BD 基础服务云",
            "1: operationruleobj_id=O2 | operationrule_id=R4", "director=已添加（1） | exceptuser=用户（1）",
            "entitytype=bd_material 物料",
            "2: operationruleobj_id=O5", "entitytype=bos_billorgtpl 带组织的单据模板 | bizapp=APP_GL 总账 | bizcloud=CLOUD_FI 财务云");
        // R1's only row is disabled
        assertShows(part(out, "open perm_opruleassign_batch operationrule_id=R1"), "rulename: text 只能禁用本人创建的数据",
            "entry operationruleobj_list (0 rows)");
        // The group of 1001 covers only APP_GL, so only the template row O5 is listed.
        assertShows(part(out, "login 1001"), "entry operationruleobj_list (1 rows)",
            "0: operationruleobj_id=O5");
        assertShows(after(out, "open perm_opruleassign_batch operationrule_id=R9"), "error: 数据已不存在，请刷新或关闭页面。");
    }

    @Test
    public void addOpensThePickerOnTheUsersAppsWithoutTheListedEntities() throws Exception {
        String out = seeded("login 10", "open perm_opruleassign_batch operationrule_id=R4", "item bar_add advcontoolbarap",
            "print", "close", "login 1001", "open perm_opruleassign_batch operationrule_id=R4",
            "item bar_add advcontoolbarap", "print");
        // For 10 the picker allows all three seeded apps, the perm app included, and excludes the
        // three entities R4 already has. For 1001 it is narrowed to APP_GL and excludes the
        // template.
        assertShows(part(out, "login 10"), "entitytypes: picker open on bos_objecttype filters [bizappid in"
            + " ([0XWTKVOQW+ML, APP_BD, APP_GL]), id not in ([bd_supplier, bd_material, bos_billorgtpl])]");
        assertShows(after(out, "login 1001"),
            "entitytypes: picker open on bos_objecttype filters [bizappid in ([APP_GL]), id not in ([bos_billorgtpl])]");
    }

    @Test
    public void pickedEntitiesAreSavedAsNewRowsOrByEnablingTheirOldRow() throws Exception {
        // First, 物料 picked for R1 is saved as a new row while the disabled O6 stays as it was.
        // Then 物料 is removed from R4 and picked again in the same dialog.
        String out = seeded("login 10", "open perm_opruleassign_batch operationrule_id=R1", "f7 entitytypes bd_material",
            "print", "sql SELECT fentitytypeid, fbizappid, fobjenabled FROM t_perm_operationruleobj"
                + " WHERE foperationruleid = 'R1' ORDER BY fentitytypeid",
            "close", "open perm_opruleassign_batch operationrule_id=R4", "delrow operationruleobj_list 1",
            "f7 entitytypes bd_material", "print",
            "sql SELECT fid, fobjenabled FROM t_perm_operationruleobj WHERE foperationruleid = 'R4' ORDER BY fid");
        // The stored rows are ordered by fentitytypeid, so bd_material comes before the untouched
        // bd_supplier row.
        assertShows(part(out, "open perm_opruleassign_batch operationrule_id=R1"), "message: 保存: 保存成功。",
            "entry operationruleobj_list (1 rows)", "operationrule_id=R1", "entitytype=bd_material 物料",
            "0: fentitytypeid=bd_material | fbizappid=APP_BD | fobjenabled=1",
            "1: fentitytypeid=bd_supplier | fbizappid=APP_BD | fobjenabled=0");
        // 物料 removed from R4 and picked again: its row O2 is enabled again, no second row
        assertShows(after(out, "open perm_opruleassign_batch operationrule_id=R4"), "entry operationruleobj_list (3 rows)",
            "1: operationruleobj_id=O2", "0: fid=O2 | fobjenabled=1", "(3 rows)");
    }

    @Test
    public void removingAnEntityDisablesItsAssignmentAndReloadsTheList() throws Exception {
        String out = seeded("login 10", "open perm_opruleassign_batch operationrule_id=R4", "delrow operationruleobj_list 1",
            "print", "sql SELECT fid, fobjenabled FROM t_perm_operationruleobj WHERE foperationruleid = 'R4' ORDER BY fid",
            "sql SELECT fbusi_type, fop_item_name FROM t_perm_log");
        // Deleting row 1 (O2) saves at once, reloads two rows and sets only its fobjenabled to 0.
        // The log item name joins the rule and the entity with " - ".
        assertShows(after(out, "delrow"), "message: 保存: 保存成功。", "entry operationruleobj_list (2 rows)",
            "0: operationruleobj_id=O4", "1: operationruleobj_id=O5", "0: fid=O2 | fobjenabled=0",
            "1: fid=O4 | fobjenabled=1", "2: fid=O5 | fobjenabled=1",
            "fbusi_type=opr_disable | fop_item_name=只能删除本部门的数据 - 物料");
    }
}
