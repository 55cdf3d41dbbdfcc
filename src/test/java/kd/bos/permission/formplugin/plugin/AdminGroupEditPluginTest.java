/*
 * Drives the admin-group edit form through script lines run against the example admin-group data.
 * Each test builds a script, runs it and checks slices of the echoed output. The helper as puts a
 * fixed prelude before the test's own lines: load the SQL file, optionally apply the domain
 * statements, log in, and open the group tree list. The form under test is therefore always opened
 * from the tree list. Slices are cut at echoed "> command" lines, so an assertion only sees what
 * followed a given step.
 */
package kd.bos.permission.formplugin.plugin;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The admin-group form (perm_admingroup, plug-in AdminGroupEditPlugin), opened from the admin-group
 * tree list on the data of examples/admingroup-data.sql: the domain fields, the prefill of a new
 * group, the domain flag, the save that reloads the parent tree, the edit lock.
 */
public class AdminGroupEditPluginTest extends ScriptTestBase {

    /** 财务管理员 (102) manages the admin domain 华东 (601). */
    private static final String[] DOMAIN = {
        "sql INSERT INTO t_perm_admindomain (fid, fnumber, fname) VALUES (100000000601, 'east', '华东')",
        "sql INSERT INTO t_perm_admindomain_l (fpkid, fid, flocaleid, fname) VALUES ('ad601', 100000000601, 'zh_CN',"
            + " '华东')",
        "sql UPDATE t_perm_admingroup SET fisdomain = '1', fdomainid = 100000000601 WHERE fid = 100000000102",
    };

    /** Seeds the example data (with the domain if asked), opens the tree list as the user, runs the lines. */
    private static String as(String user, boolean domain, String... lines) throws Exception {
        // Without the domain flag no domain statements are added, so the prelude shrinks to the
        // SQL file, login and list lines.
        String[] seed = domain ? DOMAIN : new String[0];
        // Holds the SQL file line, the domain lines, the login and list lines, then the caller's
        // lines; with domain true and two caller lines that is 1 + 3 + 2 + 2 = 8 slots.
        String[] all = new String[1 + seed.length + 2 + lines.length];
        all[0] = "sqlfile examples/admingroup-data.sql";
        System.arraycopy(seed, 0, all, 1, seed.length);
        // Login and list come after the seed so the domain rows already exist when the tree list
        // loads.
        all[1 + seed.length] = "login " + user;
        all[2 + seed.length] = "list perm_useradmingroup";
        // Caller lines start right after the list line, at index 3 + seed.length, e.g. index 6
        // when the three domain lines are used.
        System.arraycopy(lines, 0, all, 3 + seed.length, lines.length);
        return run(all);
    }

    @Test
    public void openIsRefusedToNonAdmins() throws Exception {
        // Calls run directly rather than as, because this test opens the form itself as user 2004
        // instead of going through the tree list.
        String out = run("sqlfile examples/admingroup-data.sql", "login 2004", "open perm_admingroup 100000000103",
            "print");
        assertShows(out, "form not opened: perm_admingroup", "message: 当前用户不是管理员，不能使用此功能。");
    }

    @Test
    public void withoutAdminDomainsTheNewGroupIsPrefilledAndHasNoDomainFields() throws Exception {
        // Node ids have the form "<group id>_<level>", so 100000000102_2 is group 102 at level 2.
        String out = as("2001", false, "node 100000000102_2", "click btnnew", "print");
        assertShows(after(out, "click btnnew"), "form opened: perm_admingroup (Modal, ADDNEW)",
            "parent = 100000000102 财务管理员", "adminscheme = 100000000001 默认方案", "admintype = 1 系统管理员",
            "isdomain: hidden", "domain: hidden");
    }

    @Test
    public void underALevelOneGroupTheDomainFlagEnablesTheDomainAndClearsItWhenUnticked() throws Exception {
        // User 1 starts a new group under level-one group 101 with the domain seeded, ticks the
        // flag, sets the domain, then unticks the flag.
        String out = as("1", true, "node 100000000101_1", "click btnnew", "print", "set isdomain true", "print",
            "set domain 100000000601", "set isdomain false", "print");
        String opened = after(out, "click btnnew");
        assertShows(opened, "isdomain = false", "domain: disabled");
        // Only the output before the tick is checked, to show the domain flag is editable as soon
        // as the form opens.
        assertNotShows(opened.substring(0, opened.indexOf("> set isdomain true")), "isdomain: hidden",
            "isdomain: disabled");
        String ticked = after(out, "set isdomain true");
        // The slice is cut at the next "> set domain", so the enabled state is checked before the
        // domain is set and the flag unticked.
        assertShows(ticked.substring(0, ticked.indexOf("> set domain")), "domain: enabled");
        String unticked = after(out, "set isdomain false");
        // "domain = \n" asserts that the domain value prints empty once the flag is unticked.
        assertShows(unticked, "isdomain = false", "domain = \n", "domain: disabled");
    }

    @Test
    public void aNewGroupInheritsItsParentsDomainAndTheSaveReloadsTheTreeOnIt() throws Exception {
        String out = as("2001", true, "node 100000000102_2", "click btnnew", "print", "set number cash",
            "set name 资金管理员", "do save", "print",
            "sql SELECT fnumber, fparentid, flevel, flongnumber, fisdomain, fdomainid FROM t_perm_admingroup"
                + " WHERE fnumber = 'cash'");
        // Group 102 carries the domain, so its new child starts with the same domain and both
        // fields are locked.
        assertShows(after(out, "click btnnew"), "isdomain = true", "domain = 100000000601 华东",
            "isdomain: disabled", "domain: disabled");
        String saved = after(out, "do save");
        // The expected row shows the derived values: a parent at level 2 gives level 3, and the
        // long number appends cash to the parent's administrator!fin path.
        assertShows(saved, "success: 管理员组保存成功。", "form closed: perm_admingroup", "资金管理员 [",
            "fparentid=100000000102 | flevel=3 | flongnumber=administrator!fin!cash | fisdomain=1"
                + " | fdomainid=100000000601");
        // the tree focuses the saved group, whose node id is "<id>_3"
        assertShows(saved.replaceAll("treeview: focus \\d+_3", "treeview: focus NEW_3"), "treeview: focus NEW_3");
    }

    @Test
    public void theSaveWritesThePermissionLogAsAnAddOrAModify() throws Exception {
        String out = as("2001", false, "node 100000000102_2", "click btnnew", "set number cash", "set name 资金管理员",
            "do save", "node 100000000103_3", "click btnedit", "set name 总账", "do save",
            "sql SELECT fbusi_type, fbizobj_number FROM t_perm_log ORDER BY fid");
        // One save adds a group and the other edits group 103, so ordering by fid puts the add
        // before the modify.
        assertShows(after(out, "sql SELECT"), "0: fbusi_type=admingroup_add | fbizobj_number=cash",
            "1: fbusi_type=admingroup_modify | fbizobj_number=gl", "(2 rows)");
    }

    @Test
    public void movingAGroupUnderAnotherParentMovesItsSubGroupsToo() throws Exception {
        // User 1 moves group 102 under group 104, and the result is checked on 102's child 103.
        String out = as("1", false, "node 100000000102_2", "click btnedit", "set parent 100000000104", "do save",
            "sql SELECT flevel, flongnumber FROM t_perm_admingroup WHERE fid = 100000000103");
        // Group 104 is at level 2, so 102 drops to level 3 and its child 103 to level 4, and the
        // hr segment enters 103's long number.
        assertShows(after(out, "sql SELECT"), "flevel=4 | flongnumber=administrator!hr!fin!gl");
    }

    @Test
    public void aRefusedSaveIsShownOnTheTreeAndKeepsTheFormOpen() throws Exception {
        // The number fin is already used by group 102, so this save must be refused.
        String out = as("2001", false, "node 100000000103_3", "click btnnew", "set number fin", "set name 重复",
            "do save", "print", "sql SELECT COUNT(*) AS n FROM t_perm_admingroup");
        // The error appears on the tree list while the form is still printed, and the count of 5
        // groups shows nothing was inserted.
        assertShows(after(out, "do save"), "[perm_useradmingroup] error: 编码“fin”已存在。",
            "== perm_admingroup", "n=5");
        assertNotShows(after(out, "do save"), "管理员组保存成功", "form closed: perm_admingroup");
    }

    @Test
    public void anOpenGroupHasItsNumberLockedAndItsEditLockGoesWithTheForm() throws Exception {
        String out = as("1", true, "node 100000000103_3", "click btnedit", "print", "close", "login 2001",
            "list perm_useradmingroup", "node 100000000103_3", "click btnedit", "print");
        // Slices from the first edit up to the close, so the second user's session is checked on
        // its own.
        String first = out.substring(out.indexOf("> click btnedit"), out.indexOf("> close"));
        assertShows(first, "form opened: perm_admingroup (Modal, EDIT, pk 100000000103)", "number = gl",
            "number: disabled", "isdomain: disabled", "domain: disabled");
        String second = after(out, "login 2001");
        assertShows(second, "form opened: perm_admingroup (Modal, EDIT, pk 100000000103)");
        // The second user gets an EDIT form and no lock message, showing that closing the first
        // form released its lock.
        assertNotShows(second, "正在被用户", "VIEW, pk");
    }
}
