/*
 * Tests the copy-permission form opened from the user list for source user 1001: the picker
 * filter, the refusals of the save, and the confirm that starts a copy job. copyFormOf places the
 * seed rows, a login, the user list and the modal open ahead of each test's lines, and the @Before
 * hook empties every cache type because cached parameters would outlive the fresh database.
 * Results are read from the printed form state, from tips and confirms, and from counts of
 * t_perm_userrole.
 */
package kd.bos.permission.formplugin.plugin;

import org.junit.Before;
import org.junit.Test;

import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * Copying a user's permissions (bos_copyperm, plug-in UserCopyPermPlugin): the form opened for a
 * source user, the checks of the save, the confirm and the dispatch of the copy job.
 */
public class UserCopyPermPluginTest extends ScriptTestBase {

    /**
     * 10 super admin; 1001 张三 the source; 1002 李四 (org 200), 1003 王五 (org 300); 1005 钱七 admin
     * of org 200 only; 张三 holds a common role.
     */
    static final String[] SEED = {
        "sql INSERT INTO t_sec_user (fid, fnumber, fusername, fusertype, fenable) VALUES (10, 'admin', 'admin', '1', '1'),"
            + " (1001, 'zhangsan', 'zhangsan', '1', '1'), (1002, 'lisi', 'lisi', '1', '1'), (1003, 'wangwu', 'wangwu', '1', '1'),"
            + " (1004, 'zhaoliu', 'zhaoliu', '6', '1'), (1005, 'qianqi', 'qianqi', '1', '1')",
        "sql INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('u10', 10, 'zh_CN', '超级管理员'),"
            + " ('u1001', 1001, 'zh_CN', '张三'), ('u1002', 1002, 'zh_CN', '李四'), ('u1003', 1003, 'zh_CN', '王五'),"
            + " ('u1004', 1004, 'zh_CN', '赵六'), ('u1005', 1005, 'zh_CN', '钱七')",
        "sql INSERT INTO t_sec_userposition (fentryid, fid, fdptid, fposition) VALUES (1, 1001, 100000, '经理'),"
            + " (2, 1002, 200, '会计'), (3, 1003, 300, '出纳')",
        "sql INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (10, 10, '10')",
        "sql INSERT INTO t_perm_useradmingroup (fid, fuserid, fadmingroupid) VALUES (1, 1005, 1)",
        "sql INSERT INTO t_perm_admingrouporg (fid, fadmingroupid, forgid, fincludesub) VALUES (1, 1, 200, '0')",
        "sql INSERT INTO t_meta_bizcloud (fid, fnumber) VALUES ('c_sys', 'SYS')",
        "sql INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid) VALUES ('0XWTKVOQW+ML', 'perm', 'c_sys')",
        "sql INSERT INTO t_bas_sysparaconsole (fid, fformid, fappid) VALUES (1, 'bos_base_parameter', '83bfebc8000037ac')",
        "sql INSERT INTO t_perm_role (fid, fnumber, fname) VALUES ('r1', 'R1', '出纳'), ('r2', 'R2', '会计')",
        "sql INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid) VALUES ('ur1', 1001, 'r1', 'DIM_ORG', 100000),"
            + " ('ur2', 1001, 'r2', 'DIM_ORG', 200)",
    };

    /** The cached parameters live in the JVM: a fresh database needs empty caches too. */
    @Before
    public void emptyCaches() {
        // Clears each type reported by getAllCacheTypes one at a time, so every type registered
        // there is covered.
        for (String type : CacheMrg.getAllCacheTypes().keySet()) {
            CacheMrg.clearCache(type);
        }
    }

    /** Seeds, logs USER in, opens the copy form for 张三 from the user list and runs the lines. */
    private static String copyFormOf(String user, String... lines) throws Exception {
        // Sized SEED.length + 3 + lines.length: login, list and open sit at offsets SEED.length to
        // SEED.length + 2 and the caller's lines follow; opening from bos_user makes that list the
        // page the form returns to.
        String[] all = new String[SEED.length + 3 + lines.length];
        System.arraycopy(SEED, 0, all, 0, SEED.length);
        all[SEED.length] = "login " + user;
        all[SEED.length + 1] = "list bos_user";
        all[SEED.length + 2] = "open bos_copyperm paramUserId=1001 showType=Modal";
        System.arraycopy(lines, 0, all, SEED.length + 3, lines.length);
        return run(all);
    }

    @Test
    public void theFormOpensForTheSourceUserWithAPickerLeavingOutSourceSelfAndType6() throws Exception {
        // The picker leaves out the source 1001 and the logged-in 1005 by id, and every user of
        // type 6, which in the seed is 1004.
        String out = copyFormOf("1005", "print");
        assertShows(after(out, "print"), "originuser = 1001 张三", "entry targetuser (0 rows)",
            "targetuser: picker filter: (id not in ([1001, 1005]) AND usertype != '6')");
    }

    @Test
    public void saveIsRefusedWithoutTargetsWithoutAKindAndForTargetsOutsideTheAdminsOrgs() throws Exception {
        // Three saves in order: no targets, then a target but no kind of permission, then a kind
        // with 1003, whose org 300 lies outside admin 1005's org 200. Each is refused with its
        // tip, no confirm or job appears, and the two seeded user roles stay.
        String out = copyFormOf("1005", "click btnsave", "f7 targetuser 1002", "click btnsave",
            "set copyrole true", "f7 targetuser 1002 1003", "click btnsave", "print",
            "sql SELECT COUNT(*) AS roles FROM t_perm_userrole");
        // Everything from the first save echo on.
        String shown = out.substring(out.indexOf("> click btnsave"));
        assertShows(shown, "tip: 请选择“目标用户”。", "tip: 请选择复制的权限。", "tip: 以下用户不在您的管辖范围内：王五。",
            "== bos_copyperm", "roles=2");
        assertNotShows(shown, "confirm:", "bos_jobprogress");
    }

    @Test
    public void aTargetOutsideTheAdminsOrgsIsRefusedAlsoAfterTheFifth() throws Exception {
        // Four more users in org 200 make the out-of-charge 1003 the sixth target picked; the tip
        // must still name it, so the org check reaches past the fifth.
        String out = copyFormOf("1005", "sql INSERT INTO t_sec_user (fid, fnumber, fusername, fusertype, fenable) VALUES"
                + " (1006, 'u6', 'u6', '1', '1'), (1007, 'u7', 'u7', '1', '1'), (1008, 'u8', 'u8', '1', '1'), (1009, 'u9', 'u9', '1', '1')",
            "sql INSERT INTO t_sec_userposition (fentryid, fid, fdptid, fposition) VALUES (6, 1006, 200, 'a'), (7, 1007, 200, 'a'),"
                + " (8, 1008, 200, 'a'), (9, 1009, 200, 'a')",
            "f7 targetuser 1002 1006 1007 1008 1009 1003", "set copyrole true", "click btnsave", "print");
        String shown = after(out, "click btnsave");
        assertShows(shown, "tip: 以下用户不在您的管辖范围内：王五。", "== bos_copyperm");
        assertNotShows(shown, "confirm:");
    }

    @Test
    public void theConfirmNamesTheKindsAndTargetsAndYesRunsTheCopyJobAndClosesTheForm() throws Exception {
        // As super admin 10 both targets pass. No leaves the form and the count at 2; Yes runs the
        // job, closes the form back into the user list and copies 1001's two roles to each target,
        // giving 2 + 2 × 2 = 6.
        String out = copyFormOf("10", "f7 targetuser 1002 1003",
            "set copyrole true", "set copydisfunperm true", "click btnsave", "confirm No", "print",
            "sql SELECT COUNT(*) AS afterno FROM t_perm_userrole",
            "click btnsave", "confirm Yes", "print", "sql SELECT COUNT(*) AS afteryes FROM t_perm_userrole");
        // The No part is cut at the next save echo so its assertions cannot match what the Yes run
        // prints.
        String no = after(out, "confirm No");
        no = no.substring(0, no.indexOf("> click btnsave"));
        // The confirm names both kinds in order and the targets after a line break that is printed
        // escaped as \r\n.
        assertShows(no, "confirm: 您确定将用户“张三”的“已分配通用角色”、“直接禁用权限”复制给用户\\r\\n“李四”，“王五”吗？ [Yes/No]"
            + " (confirmcallback_save)", "== bos_copyperm", "afterno=2");
        assertNotShows(no, "bos_jobprogress");
        String yes = after(out, "confirm Yes");
        assertShows(yes, "form opened: bos_jobprogress (Modal", "progress: 98% 操作处理完毕，请等待页面加载。",
            "task COMPLETED, data {\"msg\":\"保存成功。\",\"msgType\":\"successNotice\",\"success\":true",
            "[bos_user] success: 保存成功。", "[bos_user] form closed: bos_copyperm", "== list bos_user", "afteryes=6");
    }
}
