/*
 * Supplies the script lines that the operation-rule tests start from, and a helper that joins them
 * with each test's own lines. SEED inserts users, the admin tag, clouds, apps, entity designs,
 * rules with their names and the rule assignments, including one director and one excepted user.
 * It also adds a system app and the parameter row. ON_MATERIAL logs in as 10 and walks the console
 * tree down to the 物料 node. Because then puts SEED first, the seed rows exist before any login or
 * form in the appended lines.
 */
package kd.bos.permission.formplugin.oprule;

/**
 * The seed of examples/operationrule.txt shared by the operation-rule tests: user 10 is the super
 * admin, 1001 an ordinary user; the cloud 基础服务云 with the app 基础资料 (entities 物料 and 供应商), the
 * cloud 财务云 with 总账 (only the template bos_billorgtpl). Rules: R1 public, disable, field creator; R2
 * and R3 on 物料 for audit (field createorg); R4 public, delete, "my department" on createorg; R5 on
 * 物料 for print, an operation 物料 does not have. Enabled on 物料: O1 (R2), O2 (R4, one supervisor and
 * one excepted user), O3 (R5). Change notices and the permission log are on.
 */
public final class OpRuleSeed {

    /**
     * Each name table follows its header table, and the assignments follow the rules they name.
     * bos_billorgtpl is flagged as a template by a separate UPDATE after its insert. The public
     * rules R1 and R4 carry a single space as entity and app, while R2, R3 and R5 name bd_material
     * under APP_BD. The director and the excepted user, both 1001, belong to assignment O2. The
     * final row turns on change notices and the permission log.
     */
    public static final String[] SEED = {
        "sql INSERT INTO t_sec_user (fid, fnumber, fusername, fusertype, fenable, fisforbidden) VALUES"
            + " (10, 'admin', 'admin', '1', '1', '0'), (1001, 'zhangsan', 'zhangsan', '1', '1', '0')",
        "sql INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('u10', 10, 'zh_CN', '超级管理员'),"
            + " ('u1001', 1001, 'zh_CN', '张三')",
        "sql INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (10, 10, '10')",
        "sql INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('CLOUD_BD', 'bdcloud', 1), ('CLOUD_FI', 'ficloud', 2)",
        "sql INSERT INTO t_meta_bizcloud_l (fpkid, fid, flocaleid, fname) VALUES ('c1', 'CLOUD_BD', 'zh_CN', '基础服务云'),"
            + " ('c2', 'CLOUD_FI', 'zh_CN', '财务云')",
        "sql INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fmasterid, fdeploystatus, fseq) VALUES"
            + " ('APP_BD', 'bd', 'CLOUD_BD', 'APP_BD', '2', 1), ('APP_GL', 'gl', 'CLOUD_FI', 'APP_GL', '2', 2)",
        "sql INSERT INTO t_meta_bizapp_l (fpkid, fid, flocaleid, fname) VALUES ('a1', 'APP_BD', 'zh_CN', '基础资料'),"
            + " ('a2', 'APP_GL', 'zh_CN', '总账')",
        "sql INSERT INTO t_meta_appruntime_l (fpkid, fappid, flocaleid, fname) VALUES ('ar1', 'bd', 'zh_CN', '基础资料'),"
            + " ('ar2', 'gl', 'zh_CN', '总账')",
        "sql INSERT INTO t_meta_entitydesign (fid, fnumber, fbizappid, fmodeltype) VALUES"
            + " ('bd_material', 'bd_material', 'APP_BD', 'BaseFormModel'), ('bd_supplier', 'bd_supplier', 'APP_BD',"
            + " 'BaseFormModel'), ('bos_billorgtpl', 'bos_billorgtpl', 'APP_GL', 'BillFormModel')",
        "sql UPDATE t_meta_entitydesign SET fistemplate = '1' WHERE fid = 'bos_billorgtpl'",
        "sql INSERT INTO t_meta_entitydesign_l (fpkid, fid, flocaleid, fname) VALUES ('e1', 'bd_material', 'zh_CN', '物料'),"
            + " ('e2', 'bd_supplier', 'zh_CN', '供应商'), ('e3', 'bos_billorgtpl', 'zh_CN', '带组织的单据模板')",
        "sql INSERT INTO t_meta_mainentityinfo (fid, fnumber, fdentityid, fmodeltype) VALUES"
            + " ('bd_material', 'bd_material', 'bd_material', 'BaseFormModel'),"
            + " ('bd_supplier', 'bd_supplier', 'bd_supplier', 'BaseFormModel')",
        "sql INSERT INTO t_meta_mainentityinfo_l (fpkid, fid, flocaleid, fname) VALUES ('m1', 'bd_material', 'zh_CN', '物料'),"
            + " ('m2', 'bd_supplier', 'zh_CN', '供应商')",
        "sql INSERT INTO t_meta_bizunitrelform (fid, fbizappid, fformid) VALUES ('b1', 'APP_BD', 'bd_material'),"
            + " ('b2', 'APP_BD', 'bd_supplier')",
        "sql INSERT INTO t_perm_operationrule (fid, fnumber, fentitytypeid, fbizappid, foperationkey, foperation_type,"
            + " fispublic, fispreset, frule) VALUES"
            + " ('R1', 'OPR001', ' ', ' ', 'disable', 'disable', '1', '0',"
            + " '{\"filterRow\":[{\"fieldName\":\"creator\",\"compareType\":\"105\",\"value\":[]}]}'),"
            + " ('R2', 'OPR002', 'bd_material', 'APP_BD', 'audit', 'audit', '0', '0', '{\"filterRow\":[{\"fieldName\":"
            + "\"createorg.number\",\"compareType\":\"67\",\"value\":[{\"value\":\"100\"}]}]}'),"
            + " ('R3', 'OPR003', 'bd_material', 'APP_BD', 'audit', 'audit', '0', '0',"
            + " '{\"filterRow\":[{\"fieldName\":\"createorg\",\"compareType\":\"109\",\"value\":[]}]}'),"
            + " ('R4', 'OPR004', ' ', ' ', 'delete', 'delete', '1', '0',"
            + " '{\"filterRow\":[{\"fieldName\":\"createorg\",\"compareType\":\"106\",\"value\":[]}]}'),"
            + " ('R5', 'OPR005', 'bd_material', 'APP_BD', 'print', 'print', '0', '0',"
            + " '{\"filterRow\":[{\"fieldName\":\"creator\",\"compareType\":\"105\",\"value\":[]}]}')",
        "sql INSERT INTO t_perm_operationrule_l (fpkid, fid, flocaleid, fname) VALUES"
            + " ('l1', 'R1', 'zh_CN', '只能禁用本人创建的数据'), ('l2', 'R2', 'zh_CN', '只能审核组织100的物料'),"
            + " ('l3', 'R3', 'zh_CN', '只能审核本部门及下级的物料'), ('l4', 'R4', 'zh_CN', '只能删除本部门的数据'),"
            + " ('l5', 'R5', 'zh_CN', '只能打印本人创建的物料')",
        "sql INSERT INTO t_perm_operationruleobj (fid, foperationruleid, fentitytypeid, fbizappid, fobjenabled) VALUES"
            + " ('O1', 'R2', 'bd_material', 'APP_BD', '1'), ('O2', 'R4', 'bd_material', 'APP_BD', '1'),"
            + " ('O3', 'R5', 'bd_material', 'APP_BD', '1')",
        "sql INSERT INTO t_perm_director (fid, foperationruleobjid, fdirectorid, forgid) VALUES (1, 'O2', 1001, 100000)",
        "sql INSERT INTO t_perm_exceptuser (fid, foperationruleobjid, fuserid) VALUES (1, 'O2', 1001)",
        "sql INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('CLOUD_SYS', 'syscloud', 9)",
        "sql INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fmasterid, fdeploystatus, fseq) VALUES"
            + " ('0XWTKVOQW+ML', 'perm', 'CLOUD_SYS', '0XWTKVOQW+ML', '2', 9)",
        "sql INSERT INTO t_bas_sysparaconsole (fid, fformid, fappid) VALUES (1, 'bos_base_parameter', '83bfebc8000037ac')",
        "sql INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fdata) VALUES (1, 1, 100000,"
            + " '{\"authoritychangenotice\":true,\"enablepermlog\":true}')",
    };

    /** The lines of the console on the entity node 物料, opened by the super admin. */
    public static final String[] ON_MATERIAL = {
        "login 10", "open perm_operationruleassign", "expand operationrule_tree CLOUD_BD#cloud",
        "expand operationrule_tree APP_BD#app", "node operationrule_tree bd_material|bd_material@APP_BD#entity",
    };

    /**
     * The class holds only static lines and the helper, so it has no instances.
     */
    private OpRuleSeed() {
    }

    /** The seed followed by the given groups of lines. */
    public static String[] then(String[]... groups) {
        // Sums the lengths first so the array is allocated once. SEED has 23 lines, so then(MORE,
        // lines) with 3 and 5 lines gives 31. With no groups the result is a fresh copy of SEED,
        // and a null group fails with a NullPointerException at g.length.
        int n = SEED.length;
        for (String[] g : groups) {
            n += g.length;
        }
        String[] all = new String[n];
        System.arraycopy(SEED, 0, all, 0, SEED.length);
        // at is the next free slot. Groups are copied in the order given, so a later group runs
        // after an earlier one.
        int at = SEED.length;
        for (String[] g : groups) {
            System.arraycopy(g, 0, all, at, g.length);
            at += g.length;
        }
        // Callers may change the returned array without touching SEED.
        return all;
    }
}
