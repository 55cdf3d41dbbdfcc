/*
 * Drives the operation-rule console through scripted command lines and checks the text it prints.
 * Each test builds one script from the shared seed plus its own commands (SQL statements, logins,
 * tree and row clicks, confirmations, simulated dialog returns), runs it once through run, and
 * then slices the output with part or after. Slicing matters because one script usually prints the
 * console several times, so an assertion must look only at the output under the command it is
 * about. Every test starts on a freshly built database, so rows a test inserts or deletes never
 * reach another test.
 */
package kd.bos.permission.formplugin;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import kd.bos.permission.formplugin.oprule.OpRuleSeed;

/**
 * The operation-rule console (perm_operationruleassign, plug-in OperationRuleAssignPlugin on
 * AbstractOperationRuleAssignFromPlugin, tree by OpRuleLeftTreeUtil): open, browse, search, show
 * numbers, refresh, create, delete, enable and disable, the rule editor and the row dialogs, on the
 * data of examples/operationrule.txt (see {@link OpRuleSeed}).
 */
public class OperationRuleAssignPluginTest extends ScriptTestBase {

    /**
     * Arguments for the tree node command, in the same key form the printed tree shows in brackets
     * after a node name, so a key copied from a print can be used to select that node.
     */
    private static final String MATERIAL = "node operationrule_tree bd_material|bd_material@APP_BD#entity";
    private static final String SUPPLIER = "node operationrule_tree bd_supplier|bd_supplier@APP_BD#entity";

    /** The seed, the console on 物料, then the lines. */
    private static String onMaterial(String... lines) throws Exception {
        // Every caller's lines run after the console is already open on the material entity node,
        // so they can click rows and toolbar items straight away.
        return run(OpRuleSeed.then(OpRuleSeed.ON_MATERIAL, lines));
    }

    /** The output from the line echoing exactly FROM up to the next line starting with "> TO". */
    private static String part(String out, String from, String to) {
        // The trailing newline makes the match exact: "> print\n" never matches a longer command
        // that starts with "print". The first matching echo is used, unlike after, which takes the
        // last one.
        int i = out.indexOf("> " + from + "\n");
        assertTrue("command not run: " + from, i >= 0);
        // The search for the end starts past the start echo so a TO that is a prefix of FROM
        // cannot end the slice at its own start; TO has no newline, so it matches any command that
        // begins with it. Without a later TO, the slice runs to the end of the output.
        int j = out.indexOf("> " + to, i + 1);
        return j < 0 ? out.substring(i) : out.substring(i, j);
    }

    @Test
    public void theConsoleIsForAdminsOrASpecialUserAndOpensOnThePublicRules() throws Exception {
        // User 1001 first tries a plain open and then an open with the special-user show
        // parameter, and closes that form before admin 10 logs in and opens the console with no
        // parameter.
        String out = run(OpRuleSeed.then(new String[] {"login 1001", "open perm_operationruleassign", "print",
            "open perm_operationruleassign FormShowParam_ShowForSpecialUser=true", "print", "close", "login 10",
            "open perm_operationruleassign", "print"}));
        // This slice ends at the second open, so it holds only the plain open's refusal and the
        // not-an-admin message.
        assertShows(part(out, "login 1001", "open perm_operationruleassign FormShowParam"),
            "form not opened: perm_operationruleassign", "message: 当前用户不是管理员，不能使用此功能。");
        assertShows(part(out, "open perm_operationruleassign FormShowParam_ShowForSpecialUser=true", "close"),
            "form opened: perm_operationruleassign (MainNewTabPage, ADDNEW)");
        // Everything from the last login on is the admin's view: the root is focused, only the two
        // public rules (R4 and R1) are listed, and at the root the enable column is hidden while
        // the entities column is shown.
        String admin = after(out, "login 10");
        assertShows(admin, "operationrule_tree: focus root#FIRST", "全部 [root#FIRST]", "基础服务云 [CLOUD_BD#cloud]",
            "entry operationruleobj_list (2 rows)",
            "0: operationruleobj_id= | operationrule_id=R4 | name=只能删除本部门的数据 | operation=删除",
            "entities=已添加（1）", "1: operationruleobj_id= | operationrule_id=R1 | name=只能禁用本人创建的数据 | operation=禁用",
            "enable: hidden",
            "entities: visible");
        // 财务云 holds only a template, which is no form of its own
        assertNotShows(admin, "财务云");
    }

    @Test
    public void theTreeLeavesOutTheExcludedApp() throws Exception {
        // Both inserted apps sit under the finance cloud and get matching rows in the app,
        // app-name, runtime-name, entity and relation tables, so the excluded app differs from the
        // receivables app only by its id.
        String out = run(OpRuleSeed.then(new String[] {
            "sql INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fmasterid, fdeploystatus, fseq) VALUES"
                + " ('2HGKTA7HH43C', 'xx', 'CLOUD_FI', '2HGKTA7HH43C', '2', 3), ('APP_AR', 'ar', 'CLOUD_FI', 'APP_AR', '2', 4)",
            "sql INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('a3', '2HGKTA7HH43C', 'zh_CN', '排除应用'),"
                + " ('a4', 'APP_AR', 'zh_CN', '应收')",
            "sql INSERT INTO t_meta_appruntime_l (fpkid, fappid, flocaleid, fname) VALUES ('ar3', 'xx', 'zh_CN', '排除应用'),"
                + " ('ar4', 'ar', 'zh_CN', '应收')",
            "sql INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid, fmodeltype) VALUES"
                + " ('gl_voucher', 'gl_voucher', '2HGKTA7HH43C', 'BillFormModel'),"
                + " ('ar_bill', 'ar_bill', 'APP_AR', 'BillFormModel')",
            "sql INSERT INTO t_meta_bizunitrelform (fid, fbizappid, fformid) VALUES ('b3', '2HGKTA7HH43C', 'gl_voucher'),"
                + " ('b4', 'APP_AR', 'ar_bill')",
            "login 10", "open perm_operationruleassign", "expand operationrule_tree CLOUD_FI#cloud", "print"}));
        String tree = after(out, "expand operationrule_tree CLOUD_FI#cloud");
        assertShows(tree, "财务云 [CLOUD_FI#cloud]", "应收 [APP_AR#app]");
        // The excluded app must be missing under both its name and its id.
        assertNotShows(tree, "排除应用", "2HGKTA7HH43C");
    }

    @Test
    public void anEntityListsItsOwnAndThePublicRulesThatFitIt() throws Exception {
        // The first print shows the material node; the supplier node is then selected and printed
        // again.
        String out = onMaterial("print", SUPPLIER, "print");
        // Material lists five rows: its own rules carry an operationruleobj id (O1, O2, O3) and
        // the others have an empty one. Row 4 (R5) has an empty operation, and the tip about rules
        // with an empty operation field is expected next to it. At an entity node the enable
        // column is shown and the entities column hidden, the opposite of the root.
        String material = part(out, "print", SUPPLIER);
        assertShows(material, "tip: 已被删除的操作或非实体操作存在历史规则，注意操作字段为空的数据，请及时删除或禁用。",
            "entry operationruleobj_list (5 rows)",
            "0: operationruleobj_id=O1 | operationrule_id=R2 | name=只能审核组织100的物料 | operation=审核",
            "1: operationruleobj_id= | operationrule_id=R3 | name=只能审核本部门及下级的物料 | operation=审核",
            "enable=false | director=未添加",
            "2: operationruleobj_id=O2 | operationrule_id=R4 | name=只能删除本部门的数据 | operation=删除",
            "enable=true | director=已添加（1） | exceptuser=用户（1） | exceptrole=未添加",
            "3: operationruleobj_id= | operationrule_id=R1 | name=只能禁用本人创建的数据 | operation=禁用",
            "4: operationruleobj_id=O3 | operationrule_id=R5 | name=只能打印本人创建的物料 | operation= |",
            "enable: visible", "entities: hidden", "baritem_specifydirector: enabled",
            "基础资料 [APP_BD#app]", "物料 [bd_material|bd_material@APP_BD#entity]",
            "供应商 [bd_supplier|bd_supplier@APP_BD#entity]");
        // 供应商 has neither the operation disable (R1) nor the field createorg (R4)
        assertShows(after(out, SUPPLIER), "entry operationruleobj_list (0 rows)", "baritem_specifydirector: disabled");
    }

    @Test
    public void searchFiltersTheTreeAndAnEmptySearchRebuildsIt() throws Exception {
        // The empty search is passed as a quoted empty string.
        String out = onMaterial("search 供应", "print", "search \"\"", "print");
        String found = part(out, "search 供应", "search \"\"");
        // A search for part of the supplier name keeps the supplier node and its app but drops the
        // material node.
        assertShows(found, "基础资料 [APP_BD#app]", "供应商 [bd_supplier|bd_supplier@APP_BD#entity]");
        assertNotShows(found, "物料 [bd_material");
        String all = after(out, "search \"\"");
        assertShows(all, "operationrule_tree: focus root#FIRST", "基础服务云 [CLOUD_BD#cloud]");
        // After the empty search the root is focused and only the cloud level is printed, so the
        // missing app node shows the tree was rebuilt collapsed rather than left filtered.
        assertNotShows(all, "基础资料 [APP_BD#app]");
    }

    @Test
    public void showNumbersRebuildsTheTreeWithNumbers() throws Exception {
        String out = onMaterial("set shownum true", "print", "set shownum false", "print");
        // With numbers on, each node name is followed by its number in parentheses, as in the
        // cloud node followed by "(bdcloud)".
        assertShows(part(out, "set shownum true", "set shownum false"), "基础服务云(bdcloud) [CLOUD_BD#cloud]");
        assertShows(after(out, "set shownum false"), "基础服务云 [CLOUD_BD#cloud]");
    }

    @Test
    public void refreshReloadsTheRulesOfTheFocusedNode() throws Exception {
        // R7 is a non-public, non-preset rule for the submit operation on material, inserted
        // behind the open console, so only the refresh can bring it onto the list.
        String out = onMaterial("sql INSERT INTO t_perm_operationrule (fid, fnumber, fentitytypeid, fbizappid, foperationkey,"
                + " foperation_type, fispublic, fispreset, frule) VALUES ('R7', 'OPR007', 'bd_material', 'APP_BD', 'submit',"
                + " 'submit', '0', '0', '{\"filterRow\":[{\"fieldName\":\"creator\",\"compareType\":\"105\",\"value\":[]}]}')",
            "sql INSERT INTO t_perm_operationrule_l (fpkid, fid, flocaleid, fname) VALUES ('l7', 'R7', 'zh_CN', '只能提交本人的物料')",
            "item baritem_refresh toolbarap", "print");
        // The list grows from five to six rows, and the rule shows the operation's display name
        // rather than its key.
        assertShows(after(out, "item baritem_refresh"), "entry operationruleobj_list (6 rows)",
            "operationrule_id=R7 | name=只能提交本人的物料 | operation=提交");
    }

    @Test
    public void newOpensTheEditorUnlessTheEntityHasNoOperations() throws Exception {
        // The voucher entity is given a name and an app relation, so it can be reached in the tree
        // under the finance cloud and its app.
        String out = run(OpRuleSeed.then(new String[] {
            "sql INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid, fmodeltype) VALUES"
                + " ('gl_voucher', 'gl_voucher', 'APP_GL', 'BillFormModel')",
            "sql INSERT INTO t_meta_entitydesign_l (fpkid, fid, flocaleid, fname) VALUES ('e4', 'gl_voucher', 'zh_CN', '凭证')",
            "sql INSERT INTO t_meta_bizunitrelform (fid, fbizappid, fformid) VALUES ('b3', 'APP_GL', 'gl_voucher')"},
            OpRuleSeed.ON_MATERIAL, new String[] {"click baritem_new_operationrule", "print", "close",
                "node operationrule_tree root#FIRST", "click baritem_new_operationrule", "print", "close",
                "expand operationrule_tree CLOUD_FI#cloud", "expand operationrule_tree APP_GL#app",
                "node operationrule_tree gl_voucher|gl_voucher@APP_GL#entity", "click baritem_new_operationrule", "print"}));
        // The first new is on the material node; the editor opens and is closed before the next
        // attempt.
        assertShows(part(out, "click baritem_new_operationrule", "close"),
            "form opened: perm_operationrule_edit (MainNewTabPage, ADDNEW)");
        // This slice starts at the root node command and ends at the following close, so it covers
        // the new at the root.
        assertShows(part(out, "node operationrule_tree root#FIRST", "close"),
            "form opened: perm_operationrule_edit (MainNewTabPage, ADDNEW)");
        // On the voucher node the new is refused with a tip and no editor opens.
        String none = after(out, "node operationrule_tree gl_voucher");
        assertShows(none, "tip: 表单没有绑定任何操作，不能添加特殊数据权限规则，如存在历史数据，请手动禁用或删除。");
        assertNotShows(none, "form opened: perm_operationrule_edit");
    }

    @Test
    public void deleteOnAnEntityRefusesEnabledPresetAndPublicRulesAndDeletesADisabledOne() throws Exception {
        // R5 is marked preset and the list is refreshed first. Rows 0 (R2) and 4 (R5) are then
        // disabled before the three-row delete, so R2 can be deleted and R5 is refused as preset.
        // The queries print the remaining rules, the remaining rule-object rows and the delete
        // log. The last two deletes hit R3, which is now row 0, and then R5 after its row has been
        // removed in the database.
        String out = onMaterial("sql UPDATE t_perm_operationrule SET fispreset = '1' WHERE fid = 'R5'",
            "item baritem_refresh toolbarap", "click baritem_del_operationrule", "select operationruleobj_list 0",
            "click baritem_del_operationrule", "confirm Yes", "print",
            "set enable false 0", "set enable false 4", "select operationruleobj_list 0 2 4",
            "click baritem_del_operationrule", "confirm Yes", "print",
            "sql SELECT fid FROM t_perm_operationrule ORDER BY fid",
            "sql SELECT fid FROM t_perm_operationruleobj ORDER BY fid",
            "sql SELECT fbusi_type, fop_item_number, fop_item_name FROM t_perm_log WHERE fbusi_type = 'opr_del'",
            "select operationruleobj_list 0", "click baritem_del_operationrule", "confirm Yes", "print",
            "sql DELETE FROM t_perm_operationrule WHERE fid = 'R5'", "select operationruleobj_list 2",
            "click baritem_del_operationrule", "confirm Yes", "print");
        // The first delete has nothing selected.
        assertShows(out, "tip: 请选择要执行的数据。");
        // R2 (row 0) is enabled and not public
        assertShows(part(out, "select operationruleobj_list 0", "set enable false 0"),
            "只能审核组织100的物料：删除失败，“启用”状态的数据不允许删除。");
        // The trailing newline ends the slice at the bare select of row 0 that comes after the
        // queries, and the slice starts at the three-row select. Of the three rows only R2 is
        // deleted, and its rule-object row O1 goes with it: four rules (R1, R3, R4, R5) and the
        // rule-object rows O2 and O3 remain, and one opr_del log row names R2.
        String deleted = part(out, "select operationruleobj_list 0 2 4", "select operationruleobj_list 0\n");
        assertShows(deleted, "confirm: 删除选中的3条记录后将无法恢复，确定要删除该记录吗？",
            "只能删除本部门的数据：删除失败，“公有”的特殊数据规则必须在“全部”节点才可删除。",
            "只能打印本人创建的物料：删除失败，系统预置数据不允许删除。",
            "0: fid=R1", "1: fid=R3", "2: fid=R4", "3: fid=R5", "(4 rows)", "0: fid=O2", "1: fid=O3",
            "fbusi_type=opr_del | fop_item_number=R2 | fop_item_name=只能审核组织100的物料");
        assertNotShows(deleted, "fid=O1", "fid=R2");
        // R3 (now row 0) is disabled: deleted without a refusal
        int last = out.lastIndexOf("> select operationruleobj_list 0\n");
        // The slice is cut at the following SQL delete so it holds only this delete's result; the
        // list then shows three rows.
        assertShows(out.substring(last, out.indexOf("> sql DELETE", last)), "success: 删除成功。", "(3 rows)");
        // a rule deleted meanwhile
        assertShows(after(out, "select operationruleobj_list 2"), "tip: 数据已不存在，请刷新或关闭页面。");
    }

    @Test
    public void deleteOnTheRootRefusesAPublicRuleStillUsedAndDeletesAnUnusedOne() throws Exception {
        // R1 is enabled only on an entity that no longer exists
        String out = run(OpRuleSeed.then(new String[] {
            "sql INSERT INTO t_perm_operationruleobj (fid, foperationruleid, fentitytypeid, fbizappid, fobjenabled)"
                + " VALUES ('O7', 'R1', 'bd_gone', 'APP_BD', '1')",
            "login 10", "open perm_operationruleassign", "select operationruleobj_list 0 1", "click baritem_del_operationrule", "confirm Yes", "print",
            "sql SELECT fid FROM t_perm_operationrule WHERE fispublic = '1'",
            "sql SELECT fid FROM t_perm_operationruleobj WHERE foperationruleid = 'R1'",
            "sql SELECT fbusi_type, fop_item_number FROM t_perm_log"}));
        // At the root, rows 0 and 1 are R4 and R1. R4 is refused because material uses it, R1 is
        // deleted along with O7, and the list keeps one row. The queries then print R4 as the only
        // public rule, no rule-object rows for R1, and one opr_del log row for R1.
        String shown = after(out, "select operationruleobj_list 0 1");
        assertShows(shown, "confirm: 删除选中的2条记录后将无法恢复", "success: 删除成功。",
            "只能删除本部门的数据：删除失败，该数据被表单“物料（bd_material）”引用。", "entry operationruleobj_list (1 rows)",
            "0: fid=R4", "(1 rows)", "(0 rows)", "fbusi_type=opr_del | fop_item_number=R1");
    }

    @Test
    public void enablingChecksTheRuleAndDisablingIsSavedAndBothAreLogged() throws Exception {
        // In order: tick R3 (row 1) while R2 (row 0) is enabled for the same audit operation; tick
        // R2 again; untick R2; tick R3 again, which is now allowed; tick R1 (row 3). Then the
        // rule-object rows and the log are queried.
        String out = onMaterial("set enable true 1", "print", "set enable true 0", "set enable false 0",
            "set enable true 1", "set enable true 3", "print",
            "sql SELECT foperationruleid, fentitytypeid, fbizappid, fobjenabled FROM t_perm_operationruleobj"
                + " WHERE foperationruleid IN ('R1', 'R2', 'R3') ORDER BY foperationruleid",
            "sql SELECT fbusi_type, fop, fform_identity, fop_item_name FROM t_perm_log ORDER BY fid");
        // This slice covers only the first tick, and the printed row 1 shows its box reset to
        // false after the refusal.
        String refused = part(out, "set enable true 1", "set enable true 0");
        // R2 is enabled for audit on 物料 already: R3 is refused and its box goes back
        assertShows(refused, "bd_material: “物料”已经启用了同种“操作代码(audit)”的规则，不允许重复设置。",
            "1: operationruleobj_id= | operationrule_id=R3", "enable=false");
        // Enabling R1 and R3 on material leaves rule-object rows with fobjenabled=1, and the
        // disabled R2 keeps its row with 0. Each log row names the rule and the entity joined by "
        // - ". The log totals three rows: disable R2, enable R3 and enable R1.
        String saved = after(out, "set enable true 3");
        assertShows(saved, "success: 禁用成功。", "success: 启用成功。",
            "foperationruleid=R1 | fentitytypeid=bd_material | fbizappid=APP_BD | fobjenabled=1",
            "foperationruleid=R2 | fentitytypeid=bd_material | fbizappid=APP_BD | fobjenabled=0",
            "foperationruleid=R3 | fentitytypeid=bd_material | fbizappid=APP_BD | fobjenabled=1",
            "0: fbusi_type=opr_disable | fop=disable | fform_identity=perm_operationruleassign"
                + " | fop_item_name=只能审核组织100的物料 - 物料",
            "1: fbusi_type=opr_enable | fop=enable | fform_identity=perm_operationruleassign"
                + " | fop_item_name=只能审核本部门及下级的物料 - 物料",
            // ticking the already enabled R2 (row 0) saved and logged nothing
            "2: fbusi_type=opr_enable", "(3 rows)");
    }

    @Test
    public void closingTheRuleEditorReloadsTheList() throws Exception {
        // The rule is renamed in the database while its editor is open, so the new name can only
        // reach the list through the reload that follows the close.
        String out = onMaterial("rowclick operationruleobj_list 1 name",
            "sql UPDATE t_perm_operationrule_l SET fname = '审核本部门的物料' WHERE fid = 'R3'", "close", "print");
        assertShows(after(out, "close"), "1: operationruleobj_id= | operationrule_id=R3 | name=审核本部门的物料");
    }

    @Test
    public void theEditorOpensUnderTheRuleLockOnceAndNotForADeletedRule() throws Exception {
        // Admin 10 opens R3's editor, switches back to the console and clicks R3 again. User 1001
        // then opens the console, walks the tree down to material and clicks R3 while admin 10's
        // editor is still open. After 1001's editor is closed, R2 is deleted in the database and
        // its row is clicked.
        String out = onMaterial("rowclick operationruleobj_list 1 name", "tabto perm_operationruleassign",
            "rowclick operationruleobj_list 1 name", "print", "login 1001",
            "open perm_operationruleassign FormShowParam_ShowForSpecialUser=true",
            "expand operationrule_tree CLOUD_BD#cloud", "expand operationrule_tree APP_BD#app", MATERIAL,
            "rowclick operationruleobj_list 1 name", "print", "close",
            "sql DELETE FROM t_perm_operationrule WHERE fid = 'R2'", "rowclick operationruleobj_list 0 name", "print");
        // The second click on the same rule activates the editor that is already open instead of
        // opening another.
        String admin = part(out, "rowclick operationruleobj_list 1 name", "login 1001");
        assertShows(admin, "form opened: perm_operationrule_edit (MainNewTabPage, EDIT)",
            "form activated: perm_operationrule_edit");
        String locked = part(out, "open perm_operationruleassign FormShowParam_ShowForSpecialUser=true", "close");
        // While user 10 holds the modify lock on R3, user 1001 gets the lock message and the
        // editor opens read-only in VIEW state.
        assertShows(locked, "message: 数据（R3）正在被用户10执行“modify”操作，请稍后再试。",
            "form opened: perm_operationrule_edit (MainNewTabPage, VIEW)");
        String gone = after(out, "rowclick operationruleobj_list 0 name");
        // Clicking a row whose rule is gone opens nothing and asks for a refresh.
        assertShows(gone, "tip: 数据已不存在，请刷新页面。");
        assertNotShows(gone, "form opened: perm_operationrule_edit");
    }

    @Test
    public void supervisorsOpenOnlyForAnEnabledMyDepartmentRuleAndTheirCountIsRefreshed() throws Exception {
        // Rows 1 (R3) and 4 (R5) are clicked first and refused; row 2 (R4, enabled, a
        // my-department rule) opens the supervisor dialog. A second supervisor is then inserted
        // for O2, and the dialog's return is simulated with the rule id, the rule-object id and
        // the row index.
        String out = onMaterial("rowclick operationruleobj_list 1 director", "rowclick operationruleobj_list 4 director",
            "print", "rowclick operationruleobj_list 2 director", "print",
            "sql INSERT INTO t_perm_director (fid, foperationruleobjid, fdirectorid, forgid) VALUES (2, 'O2', 10, 100000)",
            "return {\"operationrule_id\":\"R4\",\"CustParam_OperationRuleObjId\":\"O2\",\"rowIndex\":2}", "print");
        assertShows(part(out, "rowclick operationruleobj_list 1 director", "rowclick operationruleobj_list 2"),
            "tip: 请先启用当前参数。", "error: 当前参数未配置“我的部门”等相关条件，不能配置指定主管。");
        assertShows(part(out, "rowclick operationruleobj_list 2 director", "sql"),
            "form opened: perm_director_edit (Modal, ADDNEW)");
        // The count on row 2 goes from one supervisor in the seed to two.
        assertShows(after(out, "return"), "2: operationruleobj_id=O2 | operationrule_id=R4", "director=已添加（2）");
    }

    @Test
    public void exceptedUsersAndGroupsOpenForAnEnabledRowAndTheirCountIsRefreshed() throws Exception {
        // The toolbar item is used once with no row selected, then row 1 is clicked in the
        // exception-user column, then row 2 is selected and the toolbar item used again.
        String out = onMaterial("item baritem_exceptuser toolbarap", "rowclick operationruleobj_list 1 exceptuser",
            "print", "select operationruleobj_list 2", "item baritem_exceptuser toolbarap", "print",
            "sql INSERT INTO t_perm_oprexusrgrp (fid, foperationruleobjid, fusergroupid) VALUES (1, 'O2', 3001)",
            "return {\"operationrule_id\":\"R4\",\"CustParam_OperationRuleObjId\":\"O2\",\"rowIndex\":2}", "print");
        // The slice runs to the next select, so it covers both the no-selection tip and row 1's
        // enable-first tip.
        assertShows(part(out, "item baritem_exceptuser toolbarap", "select"), "tip: 请先选择一条规则。",
            "tip: 请先启用当前参数。");
        assertShows(part(out, "select operationruleobj_list 2", "sql"), "form opened: perm_exceptuser_edit (Modal, ADDNEW)");
        // The seed's one excepted user is now followed by the inserted user group in the same
        // cell.
        assertShows(after(out, "return"), "exceptuser=用户（1）、用户组（1）");
    }

    @Test
    public void exceptedRolesOpenForAnEnabledRowAndTheirCountIsRefreshed() throws Exception {
        String out = onMaterial("rowclick operationruleobj_list 1 exceptrole", "print",
            "rowclick operationruleobj_list 2 exceptrole", "print",
            "sql INSERT INTO t_perm_oprexrole (fid, foperationruleobjid, froleid) VALUES (1, 'O2', 'r_buyer')",
            "return {\"operationrule_id\":\"R4\",\"CustParam_OperationRuleObjId\":\"O2\",\"rowIndex\":2}", "print");
        // The slice ends at the next row click, so only row 1's refusal is in it.
        assertShows(part(out, "rowclick operationruleobj_list 1 exceptrole", "rowclick"), "tip: 请先启用当前参数。");
        assertShows(part(out, "rowclick operationruleobj_list 2 exceptrole", "sql"),
            "form opened: perm_exceptrole_edit (Modal, ADDNEW)");
        // The inserted role for O2 turns the cell from none added to one added.
        assertShows(after(out, "return"), "exceptrole=已添加（1）");
    }

    @Test
    public void thePublicRuleLinkOpensItsBatchAssignment() throws Exception {
        // Row 0 at the root is the public rule R4.
        String out = run(OpRuleSeed.then(new String[] {"login 10", "open perm_operationruleassign",
            "rowclick operationruleobj_list 0 entities", "print"}));
        // The batch dialog opens with R4's name, and its entity list holds material, the entity R4
        // is already on.
        assertShows(after(out, "rowclick"), "form opened: perm_opruleassign_batch (Modal, ADDNEW)",
            "rulename: text 只能删除本部门的数据", "entitytype=bd_material 物料");
    }

    @Test
    public void anEntityAddedInTheBatchAssignmentIsCountedOnThePublicRulesRow() throws Exception {
        // Row 1 at the root is R1, which is on no entity yet. Material is picked into the entity
        // field and the dialog is closed, which refreshes the row.
        String out = run(OpRuleSeed.then(new String[] {"login 10", "open perm_operationruleassign",
            "rowclick operationruleobj_list 1 entities", "f7 entitytypes bd_material", "close", "print"}));
        assertShows(after(out, "close"), "operationrule_id=R1 | name=只能禁用本人创建的数据", "entities=已添加（1）");
        // After the close no row on the root list shows none added.
        assertNotShows(after(out, "close"), "entities=未添加");
    }
}
