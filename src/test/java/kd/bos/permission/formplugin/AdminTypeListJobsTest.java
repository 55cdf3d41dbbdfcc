/*
 * Runs scripted sessions on seeded users, admin types and admin tags to check the admin-type list.
 * The list shows each type's holder's true name in its number column, and a search by user name or
 * a filter by id narrows it to one row. A user whose tag is not 10 is refused. Each test puts SEED
 * before its own lines through seedThen and passes the result to run, so every test starts from
 * the same rows.
 */
package kd.bos.permission.formplugin;

import org.junit.Test;

/** Admin types: the holders' names in the list, the search on a holder's user name, the open guard. */
public class AdminTypeListJobsTest extends ScriptTestBase {

    /**
     * Tags tie user 2001 to tag 1, 2002 to tag 2 and the logged-in user 10 to tag 10; this is why
     * type 1 is expected to show 2001's true name and type 2 to show 2002's.
     */
    private static final String[] SEED = {
        "sql INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (10, 'admin', 'admin'), (2001, 'zhangsan', 'zhangsan'),"
            + " (2002, 'lisi', 'lisi')",
        "sql INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('u10', 10, 'zh_CN', '管理员'),"
            + " ('u2001', 2001, 'zh_CN', '张三'), ('u2002', 2002, 'zh_CN', '李四')",
        "sql INSERT INTO t_perm_admintype (fid, fnumber, fname) VALUES (1, 'administrator', '系统管理员'), (2, 'auditor', '审计员')",
        "sql INSERT INTO t_perm_admintype_l (fpkid, fid, flocaleid, fname) VALUES ('at1', 1, 'zh_CN', '系统管理员'),"
            + " ('at2', 2, 'zh_CN', '审计员')",
        "sql INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (1, 2001, '1'), (2, 2002, '2'), (10, 10, '10')",
    };

    /**
     * Copies SEED and then LINES into a new array and leaves SEED unchanged; two extra lines give
     * 5 + 2 = 7 entries.
     */
    private static String[] seedThen(String... lines) {
        String[] all = new String[SEED.length + lines.length];
        System.arraycopy(SEED, 0, all, 0, SEED.length);
        System.arraycopy(lines, 0, all, SEED.length, lines.length);
        return all;
    }

    @Test
    public void theListShowsEachTypesHolderAndFindsItByUserName() throws Exception {
        String out = run(seedThen("login 10", "list perm_admintype", "print", "search lisi", "print"));
        assertShows(after(out, "list perm_admintype"), "id=1 | number=张三 | name=系统管理员",
            "id=2 | number=李四 | name=审计员");
        String found = after(out, "search lisi");
        assertShows(found, "(1 rows)", "number=李四 | name=审计员");
    }

    @Test
    public void aFilterOnANumberKeepsOnlyTheMatchingType() throws Exception {
        String out = run(seedThen("login 10", "list perm_admintype", "filter id=2", "print"));
        assertShows(after(out, "filter id=2"), "(1 rows)", "id=2 | number=李四 | name=审计员");
    }

    @Test
    public void onlyTheTag10HolderMayOpenIt() throws Exception {
        String out = run(seedThen("login 2001", "list perm_admintype", "print"));
        assertShows(out, "form not opened: list perm_admintype", "管理员，不允许使用此功能");
    }
}
