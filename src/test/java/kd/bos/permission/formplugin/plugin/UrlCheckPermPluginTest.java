/*
 * Drives scripted sessions against the guard of four sensitive forms. Each test appends login,
 * open or list, and print lines to the shared SEED rows through seedThen, runs them as one script,
 * and splits the output at every login echo with session, so each user's attempt is checked on its
 * own. The seed ties each refusal to one grant: user 10 has tag "10", user 2003 has tag "1" and an
 * admin record, user 2001 has a super-user row and user 2002 has none. Sessions are counted by
 * login echo, so adding or removing a login line shifts every index passed to session.
 */
package kd.bos.permission.formplugin.plugin;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The guard of sensitive forms (UrlCheckPermPlugin, attached to perm_useradmintags,
 * perm_admingroupfunperm, perm_admin and perm_userbizrole): 10 is the super admin account and holds
 * the tag "10", 王五 (2003) holds the administrator tag "1", 张三 (2001) is a super user, 李四 (2002)
 * is neither.
 */
public class UrlCheckPermPluginTest extends ScriptTestBase {

    /**
     * Rows every test starts from: four users with localized names, one admin type, tag rows for
     * 2003 and 10, a super-user row for 2001, an old-style admin record for 2003, one admin group
     * and one function permission of that group, so each list that opens has a known row count.
     */
    private static final String[] SEED = {
        "sql INSERT INTO t_sec_user (fid, fnumber, fusername) VALUES (10, 'admin', 'admin'),"
            + " (2001, 'zhangsan', 'zhangsan'), (2002, 'lisi', 'lisi'), (2003, 'wangwu', 'wangwu')",
        "sql INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('u10', 10, 'zh_CN', '超级管理员'),"
            + " ('u2001', 2001, 'zh_CN', '张三'), ('u2002', 2002, 'zh_CN', '李四'), ('u2003', 2003, 'zh_CN', '王五')",
        "sql INSERT INTO t_perm_admintype (fid, fnumber, fname) VALUES (1, 'administrator', '系统管理员')",
        "sql INSERT INTO t_perm_admintype_l (fpkid, fid, flocaleid, fname) VALUES ('at1', 1, 'zh_CN', '系统管理员')",
        "sql INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (1, 2003, '1'), (10, 10, '10')",
        "sql INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('su2001', 2001)",
        "sql INSERT INTO t_perm_admin (fid, fuserid, fadmintype, ftype) VALUES (100000000901, 2003, 1, '20')",
        "sql INSERT INTO t_perm_admingroup (fid, fnumber, fname, flevel, flongnumber, fadminscheme, fadmintype)"
            + " VALUES (100000000101, 'administrator', '系统管理员', 1, 'administrator', 0, 1)",
        "sql INSERT INTO t_perm_admingroup_l (fpkid, fid, flocaleid, fname) VALUES ('ag101', 100000000101, 'zh_CN',"
            + " '系统管理员')",
        "sql INSERT INTO t_perm_admingroupfunperm (fid, fadmingroupid, fbizappid, fentitytypeid, fpermitemid)"
            + " VALUES (100000000801, 100000000101, '0XWTKVOQW+ML', 'perm_useradmingroup', '47156aff000000ac')",
    };

    /**
     * SEED goes first so its rows exist before any login line runs; with two extra lines the array
     * holds SEED.length + 2 entries, the seed at indices 0 to SEED.length - 1 and the extras after
     * it.
     */
    private static String[] seedThen(String... lines) {
        String[] all = new String[SEED.length + lines.length];
        System.arraycopy(SEED, 0, all, 0, SEED.length);
        System.arraycopy(lines, 0, all, SEED.length, lines.length);
        return all;
    }

    /** The output from the n-th (0-based) "> login" echo up to the next one. */
    private static String session(String out, int n) {
        // The seed output before the first login lands in parts[0], so session n is parts[n + 1];
        // with two logins, session(out, 1) is parts[2], and an index past the last login throws
        // ArrayIndexOutOfBoundsException.
        String[] parts = out.split("> login ");
        return parts[n + 1];
    }

    @Test
    public void adminTagsOpenForTheSuperAdminAccountOnlyNotEvenForASuperUser() throws Exception {
        // The close after the first print ends the open list before the next login, so the second
        // session holds only the refusal; the super admin sees both tag rows, the one of 2003 and
        // his own.
        String out = run(seedThen("login 10", "list perm_useradmintags", "print", "close", "login 2001",
            "list perm_useradmintags", "print"));
        assertShows(session(out, 0), "form opened: list perm_useradmintags", "(2 rows)", "user.number=admin | admintag=10");
        // A super user is refused too: only the account holding tag 10 gets through to this form.
        assertShows(session(out, 1), "form not opened: list perm_useradmintags", "message: 当前用户不是cosmic，无权访问。");
    }

    @Test
    public void adminGroupDetailsOpenForSuperUsersAndTheSuperAdminButNotForAnOrdinaryAdmin() throws Exception {
        // Four sessions in a fixed order, plain user 2002, tagged admin 2003, super admin 10 and
        // super user 2001, which are indices 0 to 3 below.
        String out = run(seedThen("login 2002", "list perm_admingroupfunperm", "print", "login 2003",
            "list perm_admingroupfunperm", "print", "login 10", "list perm_admingroupfunperm", "print", "close",
            "login 2001", "list perm_admingroupfunperm", "print"));
        String refusal = "message: 当前用户不是全功能用户或超级管理员，无权访问。";
        assertShows(session(out, 0), "form not opened: list perm_admingroupfunperm", refusal);
        // The administrator tag plus an admin record is not enough: user 2003 gets the same
        // refusal as the untagged 2002.
        assertShows(session(out, 1), "form not opened: list perm_admingroupfunperm", refusal);
        // The single row is the seeded group function permission, shown through the name of its
        // group.
        assertShows(session(out, 2), "form opened: list perm_admingroupfunperm", "(1 rows)",
            "usergroup.name=系统管理员");
        assertShows(session(out, 3), "form opened: list perm_admingroupfunperm", "(1 rows)");
    }

    @Test
    public void oldAdminsOpenForSuperUsersOnlyAsListOrForm() throws Exception {
        // Unlike the other forms, the super admin account 10 is refused here; only the super-user
        // row of 2001 opens perm_admin, and a plain user is refused whether it is opened as a list
        // or as a form.
        String out = run(seedThen("login 10", "list perm_admin", "print", "login 2002", "open perm_admin", "print",
            "login 2001", "list perm_admin", "print"));
        String refusal = "message: 当前用户不是全功能用户，无权访问。";
        assertShows(session(out, 0), "form not opened: list perm_admin", refusal);
        assertShows(session(out, 1), "form not opened: perm_admin", refusal);
        assertShows(session(out, 2), "form opened: list perm_admin", "user.number=wangwu | admintype.name=系统管理员");
    }

    @Test
    public void userBusinessRolesNeedTheQueryItemOfBusinessRolesToOpenAndForEachOperation() throws Exception {
        // User 2003 gets a role whose permission detail holds the query item for perm_busirole,
        // while 2002 gets nothing; after the page opens, the role assignment is deleted and
        // tblrefresh runs again, so the check is seen to run for each operation and not only at
        // open.
        String out = run(seedThen(
            "sql INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('47150e89000000ac', 'query', '查询')",
            "sql INSERT INTO t_perm_permitem_l (fpkid, fid, flocaleid, fname) VALUES ('pq', '47150e89000000ac',"
                + " 'zh_CN', '查询')",
            "sql INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('r_bizrole', 'R_BIZ', '业务角色查询', '1')",
            "sql INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid) VALUES ('ur2003', 2003,"
                + " 'r_bizrole', 'DIM_ORG', 100000)",
            "sql INSERT INTO t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES"
                + " ('rp2003', 'r_bizrole', '0XWTKVOQW+ML', 'perm_busirole', '47150e89000000ac')",
            "login 2002", "list perm_userbizrole", "print", "login 2003", "list perm_userbizrole", "item tblrefresh",
            "print", "sql DELETE FROM t_perm_userrole WHERE fid = 'ur2003'", "item tblrefresh", "print"));
        String refusal = "无“业务角色”的“查询”权限，请联系管理员。";
        assertShows(session(out, 0), "form not opened: list perm_userbizrole", "message: " + refusal);
        String granted = session(out, 1);
        // Only the text before the DELETE echo belongs to the granted state; after it, the same
        // open page reports the refusal as an error.
        assertShows(granted.substring(0, granted.indexOf("> sql DELETE")), "form opened: list perm_userbizrole");
        assertNotShows(granted.substring(0, granted.indexOf("> sql DELETE")), refusal);
        assertShows(after(out, "sql DELETE"), "error: " + refusal);
    }
}
