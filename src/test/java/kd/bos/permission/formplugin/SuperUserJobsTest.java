/*
 * Checks the super-user card page end to end through scripted console runs. Every test starts from
 * the same seed, which inserts four users, gives user 10 the admin tag "10", makes 10 and 1002
 * super users, logs in as 10 and opens perm_superusercard, and then appends the test's own
 * commands. The assertions read the printed form state and SQL query results, so the commands
 * reach the page in the order they are listed.
 */
package kd.bos.permission.formplugin;

import org.junit.Test;

/** Super users: the card list, its search, the add dialog and the delete. */
public class SuperUserJobsTest extends ScriptTestBase {

    /**
     * The table rows must exist before the login, and the open must come last so that appended
     * commands act on the open card list. The expected list order, 10 before 1002, matches their
     * fsimplepinyin values 'gly' before 'ls'.
     */
    private static final String[] SEED = {
        "sql INSERT INTO t_sec_user (fid, fnumber, fusername, fphone, fsimplepinyin) VALUES"
            + " (10, 'admin', 'admin', '13800000010', 'gly'), (1001, 'zhangsan', 'zhangsan', '13800001001', 'zs'),"
            + " (1002, 'lisi', 'lisi', '13800001002', 'ls'), (1005, 'qianqi', 'qianqi', '13800001005', 'qq')",
        "sql INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('u10', 10, 'zh_CN', '管理员'),"
            + " ('u1001', 1001, 'zh_CN', '张三'), ('u1002', 1002, 'zh_CN', '李四'), ('u1005', 1005, 'zh_CN', '钱七')",
        "sql INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (10, 10, '10')",
        "sql INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('su1002', 1002), ('su10', 10)",
        "login 10",
        "open perm_superusercard",
    };

    /**
     * Builds a new array instead of writing into SEED, so no test can change another test's
     * script. For example, three extra lines give 6 + 3 = 9 lines.
     */
    private static String[] seedThen(String... lines) {
        String[] all = new String[SEED.length + lines.length];
        System.arraycopy(SEED, 0, all, 0, SEED.length);
        System.arraycopy(lines, 0, all, SEED.length, lines.length);
        return all;
    }

    @Test
    public void cardsAreListedByPinyinAndSearched() throws Exception {
        String out = run(seedThen("print", "search 李", "print"));
        String list = after(out, "open perm_superusercard");
        assertShows(list, "0: useravatarfield= | userfield=管理员 | userfnumber=admin",
            "1: useravatarfield= | userfield=李四 | userfnumber=lisi");
        String found = after(out, "search 李");
        assertShows(found, "entry entryentity (1 rows)", "userfield=李四");
    }

    @Test
    public void addRefusesAnEmptyOrExistingUserAndSavesANewOne() throws Exception {
        String out = run(seedThen("click btn_new", "click btnsave", "print", "set user 1002", "click btnsave",
            "print", "set user 1001", "click btnsave", "print",
            "sql SELECT fop_desc FROM t_perm_log", "sql SELECT fuserid FROM t_perm_superuser WHERE fuserid = 1001"));
        // One slice covers the whole sequence: the empty save errors, 1002 is refused as already
        // present, and 1001 is saved, logged and stored.
        assertShows(after(out, "click btn_new"), "form opened: perm_superuser", "error: 请输入用户信息。",
            "tip: “李四”已存在。", "success: “全功能用户”添加成功。", "userfield=张三",
            "fop_desc=添加用户：张三 (id = 1001) 为全功能用户成功", "0: fuserid=1001");
    }

    @Test
    public void deleteRemovesTheSelectedCardAndLogsIt() throws Exception {
        // Row 1 is user 1002, the second card in the listed order, so only the card for 10 is
        // left.
        String out = run(seedThen("select entryentity 1", "click del_superuser", "print",
            "sql SELECT fuserid FROM t_perm_superuser", "sql SELECT fop_desc FROM t_perm_log"));
        String deleted = after(out, "click del_superuser");
        assertShows(deleted, "success: “全功能用户”删除成功。", "entry entryentity (1 rows)", "fuserid=10",
            "fop_desc=删除全功能用户：李四 (id = 1002) 成功");
        assertNotShows(deleted, "fuserid=1002");
    }

    @Test
    public void deletingSeveralCardsRemovesEveryOne() throws Exception {
        String out = run(seedThen("select entryentity 0 1", "click del_superuser", "print",
            "sql SELECT count(*) n FROM t_perm_superuser"));
        assertShows(after(out, "click del_superuser"), "entry entryentity (0 rows)", "n=0");
    }

    @Test
    public void aUserWithoutTheTagOrPermissionMayNotAddOrDelete() throws Exception {
        String out = run(seedThen("login 1005", "open perm_superusercard", "click btn_new", "print",
            "select entryentity 0", "click del_superuser", "print", "sql SELECT count(*) n FROM t_perm_superuser"));
        String refused = after(out, "login 1005");
        assertShows(refused, "tip: 没有操作权限。", "n=2");
        // The trailing parenthesis keeps this from matching the reopening of perm_superusercard,
        // whose name begins with perm_superuser. The check n=2 shows that neither click wrote
        // anything.
        assertNotShows(refused, "form opened: perm_superuser (");
    }
}
