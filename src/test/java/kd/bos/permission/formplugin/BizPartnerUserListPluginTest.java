/*
 * Seeds orgs, user types, users, admin assignments, partners and four partner users. It then
 * checks the partner-user list as seen by super admin 10 and by 1005, an admin of org 200 only.
 * The checks cover which rows appear, the guards on new and delete, the partner filter and user
 * picker, and an export that reads contacts from the linked users. SEED and seedThen are
 * package-visible because the edit-form tests reuse them. A change to this data therefore changes
 * the expected output of both classes.
 */
package kd.bos.permission.formplugin;

import org.junit.Test;

/**
 * Business-partner users by partner (list bos_bizpartneruser, plug-in BizPartnerUserListPlugin):
 * the users within the admin's org scope, the new and delete guards, the partner filter, the user
 * picker and the export with user details.
 */
public class BizPartnerUserListPluginTest extends ScriptTestBase {

    static final String ROOT = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    /**
     * Orgs 200 and 300; user types 1 (internal), 3 and 4 (external), 5 (external, disabled) and 7
     * (the admins'); 10 super admin, 1005 admin of org 200 with the extra user 2003; partners 甲 (801)
     * with admin 李明 and 韩梅, 乙 (802) with admin 赵磊 and 孙丽, 丙 (803, disabled).
     */
    static final String[] SEED = {
        "sql INSERT INTO t_org_org (fid, fnumber, fname, fparentid) VALUES (100000, 'root', '集团', 0)"
            + ", (200, 'sh', '上海公司', 100000), (300, 'bj', '北京公司', 100000)",
        "sql INSERT INTO t_org_org_l (fpkid, fid, flocaleid, fname) VALUES ('o1', 100000, 'zh_CN', '集团')"
            + ", ('o2', 200, 'zh_CN', '上海公司'), ('o3', 300, 'zh_CN', '北京公司')",
        "sql INSERT INTO t_sec_usertype (fid, fnumber, fname, fcategory, fisvisible, fenable) VALUES (1, 'employee', '职员', '1', '1', '1')"
            + ", (3, 'supplier', '供应商', '2', '1', '1'), (4, 'customer', '客户', '2', '1', '1')"
            + ", (5, 'old', '停用类型', '2', '1', '0'), (7, 'admin', '管理员', '2', '0', '1')",
        "sql INSERT INTO t_sec_usertype_l (fpkid, fid, flocaleid, fname) VALUES ('t1', 1, 'zh_CN', '职员')"
            + ", ('t3', 3, 'zh_CN', '供应商'), ('t4', 4, 'zh_CN', '客户'), ('t5', 5, 'zh_CN', '停用类型')"
            + ", ('t7', 7, 'zh_CN', '管理员')",
        "sql INSERT INTO t_sec_user (fid, fnumber, fusername, fphone, femail, fusertype, fenable) VALUES (10, 'admin', 'admin', '13800000010', 'admin@example.com', '7', '1')"
            + ", (1005, 'qianqi', 'qianqi', '13800001005', 'qianqi@example.com', '1', '1')"
            + ", (2001, 'p1', 'liming', '13900002001', 'liming@partner-a.example', '3', '1')"
            + ", (2002, 'p2', 'hanmei', '13900002002', 'hanmei@partner-a.example', '3', '1')"
            + ", (2003, 'p3', 'zhaolei', '13900002003', 'zhaolei@partner-b.example', '3', '1')"
            + ", (2004, 'p4', 'sunli', '13900002004', 'sunli@partner-b.example', '3,4', '1')",
        "sql INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('u10', 10, 'zh_CN', '超级管理员')"
            + ", ('u1005', 1005, 'zh_CN', '钱七'), ('u2001', 2001, 'zh_CN', '李明'), ('u2002', 2002, 'zh_CN', '韩梅')"
            + ", ('u2003', 2003, 'zh_CN', '赵磊'), ('u2004', 2004, 'zh_CN', '孙丽')",
        "sql INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (10, 10, '10')",
        "sql INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 1005, 1)",
        "sql INSERT INTO t_perm_admingrouporg (fid, fadmingroupid, forgid, fincludesub) VALUES (1, 1, 200, '0')",
        "sql INSERT INTO t_perm_admingroupadduser (fid, fadmingroupid, fuserid) VALUES (1, 1, 2003)",
        "sql INSERT INTO t_bd_bizpartner (fid, fnumber, fname, fenable) VALUES (801, 'BP-A', '甲供应商', '1')"
            + ", (802, 'BP-B', '乙供应商', '1'), (803, 'BP-C', '丙供应商', '0')",
        "sql INSERT INTO t_bd_bizpartneruser (fid, fbizpartnerid, fuserid, fusertype, ftype, fisadmin, forgid, fphone, femail, fusername, fuserfullname) VALUES (9001, 801, 2001, '3', '3', '1', 200, '13900002001', 'liming@partner-a.example', '李明', 'liming')"
            + ", (9002, 801, 2002, '3', '3', '0', 200, '13900002002', 'hanmei@partner-a.example', '韩梅', 'hanmei')"
            + ", (9003, 802, 2003, '3', '3', '1', 300, '13900002003', 'zhaolei@partner-b.example', '赵磊', 'zhaolei')"
            + ", (9004, 802, 2004, '3,4', '3,4', '0', 300, '13900002004', 'sunli@partner-b.example', '孙丽', 'sunli')",
        "sql SELECT fid, fbizpartnerid, fuserid, fisadmin FROM t_bd_bizpartneruser ORDER BY fid",
        "sql SELECT fid, fbizpartnerid, fusername, fphone, ftype FROM t_bd_bizpartneruser WHERE fid > 9999 ORDER BY fid",
    };

    /**
     * Runs SEED and then LINES as one script and returns its output. SEED ends with two SELECTs,
     * the second over fid > 9999, so every output begins with a listing of the seeded rows and an
     * empty listing. That is why tests read the part after a marker instead of the whole text.
     */
    static String seedThen(String... lines) throws Exception {
        String[] all = new String[SEED.length + lines.length];
        System.arraycopy(SEED, 0, all, 0, SEED.length);
        System.arraycopy(lines, 0, all, SEED.length, lines.length);
        return run(all);
    }

    @Test
    public void theListShowsThePartnerUsersOfTheAdminsOrgsAndExtraUsersUnderTheEnabledPartners() throws Exception {
        // The same list is printed twice: first for 1005, whose admin group covers org 200 and
        // adds user 2003, then for 10.
        String out = seedThen("login 1005", "list bos_bizpartneruser", "print", "close",
            "login 10", "list bos_bizpartneruser", "print");
        // Everything from 1005's login up to its close, so the super admin's rows are excluded.
        String scoped = out.substring(out.indexOf("> login 1005"), out.indexOf("> close"));
        // org 200's users and the extra user 赵磊 of org 300, not 孙丽
        assertShows(scoped, "billlistap of bos_bizpartneruser (3 rows)", "id=9001", "id=9002", "id=9003 | bizpartner.name=乙供应商 | username=赵磊",
            "btnnew: hidden", "btnedit: hidden", "btndel: hidden", "甲供应商 [801]", "乙供应商 [802]");
        // Row 9004 lies in org 300 and is not an extra user of 1005's group, and partner 803 is
        // disabled, so neither reaches 1005.
        assertNotShows(scoped, "id=9004", "丙供应商");
        // The super admin sees all four seeded rows, including 9004.
        assertShows(after(out, "login 10"), "billlistap of bos_bizpartneruser (4 rows)", "id=9004 | bizpartner.name=乙供应商 | username=孙丽");
    }

    @Test
    public void anAdminOfNoOrgSeesNoPartnerUsers() throws Exception {
        // Deleting the group's org rows leaves 1005 in its group with extra user 2003, yet the
        // list shows no rows at all, not even 2003's.
        String out = seedThen("sql DELETE FROM t_perm_admingrouporg", "login 1005", "list bos_bizpartneruser", "print");
        assertShows(after(out, "print"), "billlistap of bos_bizpartneruser (0 rows)");
    }

    @Test
    public void aNewUserNeedsAPartnerFocusedInTheTree() throws Exception {
        // tblnew is pressed twice: first with no partner node focused, then after node 801.
        String out = seedThen("login 10", "list bos_bizpartneruser", "item tblnew", "print", "node 801", "item tblnew", "print");
        // The output of the first tblnew only, before any partner is focused.
        String root = out.substring(out.indexOf("> item tblnew"), out.indexOf("> node 801"));
        assertShows(root, "tip: 请选择商务伙伴。");
        assertNotShows(root, "form opened: bos_bizpartneruser (MainNewTabPage, ADDNEW)");
        assertShows(after(out, "node 801"), "form opened: bos_bizpartneruser (MainNewTabPage, ADDNEW)");
    }

    @Test
    public void thePartnersAdminUserCannotBeDeletedButItsOtherUsersCan() throws Exception {
        // Selecting both users of partner 801, one of them the admin 9001, refuses the whole
        // delete and keeps two rows. Under 802 only the non-admin 9004 is selected, by primary
        // key, and deleted, leaving 9003.
        String out = seedThen("login 10", "list bos_bizpartneruser", "node 801", "select 0 1", "item tbldel", "print",
            "sql SELECT COUNT(*) AS kept FROM t_bd_bizpartneruser WHERE fbizpartnerid = 801",
            "node 802", "select pk:9004", "item tbldel", "print",
            "sql SELECT fid FROM t_bd_bizpartneruser WHERE fbizpartnerid = 802");
        // From the two-row selection up to the switch to node 802, so the later deletion is
        // excluded.
        String refused = out.substring(out.indexOf("> select 0 1"), out.indexOf("> node 802"));
        assertShows(refused, "tip: 管理员用户不能删除。", "kept=2");
        String deleted = after(out, "node 802");
        assertShows(deleted, "success: 删除成功", "0: fid=9003", "(1 rows)");
    }

    @Test
    public void theFilterPanelNarrowsByPartnerAndItsUserPickerOffersExternalUsers() throws Exception {
        // The filter keeps partner 802's users, and the picker on user.name carries parameters
        // that limit it to external users of any external type.
        String out = seedThen("login 10", "list bos_bizpartneruser", "filter bizpartner.id=802", "print", "f7 user.name",
            "print");
        String filtered = after(out, "filter bizpartner.id=802");
        assertShows(filtered, "billlistap of bos_bizpartneruser (2 rows)", "id=9003", "id=9004",
            "picker of user.name: filters [], custom parameters {externalUserType=all, isOnlyShowExternalUser=true}");
        assertNotShows(filtered, "id=9001");
    }

    @Test
    public void theExportFillsTypeNumbersAndContactsFromTheLinkedUsers() throws Exception {
        // the partner user's own copy of 孙丽's contact is out of date
        String out = seedThen("sql UPDATE t_bd_bizpartneruser SET fphone = '000', femail = 'old@x', fusername = '旧名' WHERE fid = 9004",
            "login 10", "list bos_bizpartneruser", "export type phone email username userfullname", "print");
        // The export takes phone, e-mail and user name from user 2004 rather than row 9004's stale
        // copy, and writes the type as numbers rather than names.
        assertShows(after(out, "export"),
            "export row: id=9001 | bizpartner.name=甲供应商 | username=李明 | userfullname=liming | phone=13900002001",
            "export row: id=9004 | bizpartner.name=乙供应商 | username=孙丽 | userfullname=sunli | phone=13900002004"
                + " | email=sunli@partner-b.example | isadmin=false | org.name=北京公司 | type=supplier,customer",
            // the list itself still shows what the partner user holds
            "3: id=9004 | bizpartner.name=乙供应商 | username=旧名 | userfullname=sunli | phone=000 | email=old@x");
    }
}
