/*
 * Checks the business-role list on the example data. It covers who may open the list, the roles
 * shown for each user type, the export of entries, and the guard against closing while an edit or
 * assign tab is open. It also covers the assign lock seen by a second admin, the role-users tab,
 * delete with optional logging, and the group tree. Like the assign tests, it releases locks and
 * clears the caches before each test. roles builds scripts that load the data, log in and open the
 * list as page1, so later lines can address the list and its child tabs by page id.
 */
package kd.bos.permission.formplugin;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.operate.MutexHelper;
import kd.bos.permission.cache.CacheMrg;

/**
 * The business-role list (perm_busirole, plug-in BusiRoleListPlugin) on the data of
 * examples/bizrole-data.sql: roles BR001 (职员), BR002 (职员, 外部人员; held by 李四), BR003 (供应商).
 */
public class BusiRoleListPluginTest extends ScriptTestBase {

    /** Locks and permission caches live in the JVM, not in the database: each test starts without them. */
    @Before
    public void noLocksNorCaches() {
        // Releases the assign lock of roles 2001 to 2003, so a lock taken in one test cannot open
        // the next test's assign form read-only.
        for (long role = 2001; role <= 2003; role++) {
            MutexHelper.release("perm_busirole", "donothing_bizroleassignuser", role);
        }
        // Clears the mutex-type cache for keys page1 through page20, then the whole cache.
        for (int page = 1; page <= 20; page++) {
            CacheMrg.clearCache("BUSIROLE_MUTEXT_TYPE|page" + page);
        }
        CacheMrg.clearAllCache();
    }

    /** Seeds the example data and, as USER, opens the role list (its page is page1). */
    private static String roles(long user, String... lines) throws Exception {
        // Three fixed lines come before LINES: load the data, log in as USER, and open the list.
        String[] all = new String[lines.length + 3];
        all[0] = "sqlfile examples/bizrole-data.sql";
        all[1] = "login " + user;
        all[2] = "list perm_busirole";
        System.arraycopy(lines, 0, all, 3, lines.length);
        return run(all);
    }

    /** The output from the first FROM up to the first TO after it. */
    private static String between(String out, String from, String to) {
        // The search for TO starts after FROM's text, so a TO that equals FROM or lies before it
        // is not matched. If either marker is absent, substring receives -1 and throws.
        int start = out.indexOf(from);
        return out.substring(start, out.indexOf(to, start + from.length()));
    }

    @Test
    public void aUserWhoIsNoAdminCannotOpenTheList() throws Exception {
        // User 1005 holds no admin role, so the list is refused and no form stays open.
        String out = roles(1005, "print");
        assertShows(out, "form not opened: list perm_busirole", "message: 当前用户不是管理员，不能使用此功能。", "== no form open");
    }

    @Test
    public void theListShowsOnlyTheRolesOfTheCurrentUsersTypes() throws Exception {
        // User 11 is given types 3 and 7, so only BR003 matches for 11, while user 10 sees BR001
        // and BR002.
        String out = run("sqlfile examples/bizrole-data.sql",
            "sql UPDATE t_sec_user SET fusertype = '3,7' WHERE fid = 11",
            "login 10", "list perm_busirole", "print", "close", "login 11", "list perm_busirole", "print");
        String staff = after(out, "login 10");
        // Cuts user 10's output at the second login.
        staff = staff.substring(0, staff.indexOf("> login 11"));
        assertShows(staff, "list billlistap of perm_busirole (2 rows)", "number=BR001", "number=BR002");
        assertNotShows(staff, "number=BR003");
        assertShows(after(out, "login 11"), "list billlistap of perm_busirole (1 rows)", "0: id=2003 | number=BR003");
    }

    @Test
    public void exportFillsTheEntriesByNumberAndDropsPermissionsThatDoNotResolve() throws Exception {
        // Two permission rows that cannot resolve are added, one with an unknown app and one with
        // an unknown item, plus one forbidden permission. BR001's export keeps only the resolvable
        // view permission and shows the forbidden one by number.
        String out = run("sqlfile examples/bizrole-data.sql",
            "sql INSERT INTO t_perm_bizroleperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid, fseq) VALUES "
                + "(2, 2001, 'NOAPP', 'sm_salorder', 'PI_VIEW', 2), (3, 2001, 'APP1', 'sm_salorder', 'PI_NOPE', 3)",
            "sql INSERT INTO t_perm_bizroledisperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid, fseq) VALUES "
                + "(1, 2001, 'APP1', 'sm_salorder', 'PI_NEW', 1)",
            "login 10", "list perm_busirole", "export role_entry org_entry bizroleperm bizroledisperm", "print");
        String shown = after(out, "export");
        assertShows(shown,
            "export row: id=2001 | number=BR001 | name=华东销售员 | usertype=职员 | group.name=销售类 | enable=true"
                + " | role_entry=[role_visible=R_SALES; role_visible=R_VIEW]"
                + " | org_entry=[import_dimnum=G01.01, import_dimname=华东公司, dim_num=0, import_permctrltype=DIM_ORG, isincludesuborg_visible=true]"
                + " | bizroleperm=[permitem=view, entitytype=sm_salorder, bizapp=sm, import_cloud=scm]"
                + " | bizroledisperm=[entitytypeforbid=sm_salorder, permitemforbid=new, bizappforbid=sm, import_cloud_dis=scm]",
            "export row: id=2002 | number=BR002 | name=客户经理 | usertype=职员,外部人员");
    }

    @Test
    public void theListCannotCloseWhileAnAssignTabIsOpenAndClosesAfterIt() throws Exception {
        // Opens role 2002's assign tab and then tries to close the list, which is refused. The
        // assign tab is closed by its page id, made of role id, form and list page, and after that
        // the list closes.
        String out = roles(10, "select 1", "item tblassignuser", "open perm_busirole pageId=page1", "close", "print",
            "open perm_bizroleassignuser pageId=2002-perm_bizroleassignuser-page1", "close",
            "open perm_busirole pageId=page1", "close", "print");
        // From the first return to the list up to the assign tab being closed.
        String refused = between(out, "> open perm_busirole pageId=page1", "> open perm_bizroleassignuser");
        assertShows(refused, "message: 当前存在未关闭的“业务角色”编辑状态页签，请先关闭后再退出", "== list perm_busirole");
        assertNotShows(refused, "form closed");
        assertShows(after(out, "open perm_busirole pageId=page1"), "form closed: perm_busirole", "== no form open");
    }

    @Test
    public void assignUsersNeedsOneRowAndReusesTheOpenTabOfTheRole() throws Exception {
        // Two selected rows are refused. One selected row opens the assign tab, and pressing the
        // button again from the list brings that tab forward rather than opening another.
        String out = roles(10, "select 0 1", "item tblassignuser", "print", "select 1", "item tblassignuser", "print",
            "open perm_busirole pageId=page1", "item tblassignuser", "print");
        String two = out.substring(out.indexOf("> select 0 1"), out.indexOf("> select 1"));
        assertShows(two, "tip: 请选中一行。");
        assertNotShows(two, "form opened: perm_bizroleassignuser");
        String one = between(out, "> select 1", "> open");
        assertShows(one, "form opened: perm_bizroleassignuser (MainNewTabPage, EDIT)", "bizrole = 2002 客户经理",
            "0: user=1002 李四 | starttime=2024-01-01 00:00:00 | endtime=2999-12-31 23:59:59");
        String again = after(out, "open perm_busirole pageId=page1");
        assertShows(again, "form activated: perm_bizroleassignuser", "bizrole = 2002 客户经理");
        assertNotShows(again, "form opened: perm_bizroleassignuser");
    }

    @Test
    public void aRoleBeingAssignedOpensReadOnlyForAnotherAdminUntilTheListIsClosed() throws Exception {
        // Admin 10 holds role 2002's assign lock when 11 tries, so 11 gets the lock message and a
        // VIEW form. Once 10 has closed the assign tab and the list, 11 gets EDIT.
        String out = roles(10, "select 1", "item tblassignuser",
            "login 11", "list perm_busirole", "select 1", "item tblassignuser", "print", "close", "close",
            "login 10", "open perm_bizroleassignuser pageId=2002-perm_bizroleassignuser-page1", "close",
            "open perm_busirole pageId=page1", "close",
            "login 11", "list perm_busirole", "select 1", "item tblassignuser", "print");
        // Joining the next prompt to the marker matches only the login of 10 that is followed by
        // an open, not the script's first login, which is followed by list.
        String locked = between(out, "> login 11", "> login 10\n> open");
        assertShows(locked, "message: 数据（2002）正在被用户10执行“donothing_bizroleassignuser”操作，请稍后再试。",
            "form opened: perm_bizroleassignuser (MainNewTabPage, VIEW)");
        // This part must come from the later login of 11, after the lock is freed, since the lock
        // message appears after the earlier one.
        String freed = after(out, "login 11");
        assertShows(freed, "form opened: perm_bizroleassignuser (MainNewTabPage, EDIT)");
        assertNotShows(freed, "正在被用户");
    }

    @Test
    public void theRoleUsersListOpensInATabThatIsBroughtForwardTheNextTime() throws Exception {
        // tblroleuserlist opens the role-users list in a new tab; pressed again from the list
        // page, it activates that same tab.
        String out = roles(10, "item tblroleuserlist", "print", "open perm_busirole pageId=page1",
            "item tblroleuserlist", "print");
        assertShows(between(out, "> item tblroleuserlist", "> open"),
            "form opened: list perm_busiroleuser_layout (MainNewTabPage, ADDNEW)");
        String again = after(out, "open perm_busirole pageId=page1");
        assertShows(again, "form activated: perm_busiroleuser_layout", "== list perm_busiroleuser_layout");
        assertNotShows(again, "form opened");
    }

    @Test
    public void deleteRemovesTheRoleAndWritesThePermissionLogOnlyWhenLoggingIsOn() throws Exception {
        // Deleting row 0, BR001, leaves 2002 and 2003, and one delete log row is written under the
        // example data's own parameters.
        String out = roles(10, "select 0", "item tbldel", "print",
            "sql SELECT fid FROM t_perm_bizrole ORDER BY fid",
            "sql SELECT fbusi_type, fop, fform_identity, fbizobj_number FROM t_perm_log WHERE fop = 'delete'");
        assertShows(after(out, "item tbldel"), "success: 执行成功（delete）", "(1 rows)", "0: id=2002 | number=BR002");
        assertShows(after(out, "sql SELECT fid"), "0: fid=2002", "1: fid=2003", "(2 rows)");
        assertShows(after(out, "sql SELECT fbusi_type"),
            "0: fbusi_type=busirole_role_del | fop=delete | fform_identity=perm_busirole | fbizobj_number=BR001", "(1 rows)");

        noLocksNorCaches();
        freshDatabase();
        // Replacing the parameters with time validation alone leaves logging off, so the delete
        // still succeeds but the log stays empty.
        out = run("sqlfile examples/bizrole-data.sql",
            "sql UPDATE t_bas_sysparameter SET fdata = '{\"enablevalidatetime\":true}' WHERE fid = 1",
            "login 10", "list perm_busirole", "select 0", "item tbldel",
            "sql SELECT fid FROM t_perm_bizrole ORDER BY fid", "sql SELECT count(*) AS n FROM t_perm_log");
        assertShows(after(out, "sql SELECT fid"), "0: fid=2002", "(2 rows)");
        assertShows(after(out, "sql SELECT count(*)"), "0: n=0");
        CacheMrg.clearAllCache();
    }

    @Test
    public void theListCannotCloseWhileARoleOpenedFromItsLinkIsOpen() throws Exception {
        // Clicking row 1's number opens role 2002 as an edit tab. While that tab is open, the list
        // refuses to close. Once the bill tab is closed, the list closes and no form remains.
        String out = roles(10, "rowclick 1 number", "tabto perm_busirole list", "close", "print",
            "tabto perm_busirole bill", "close", "tabto perm_busirole list", "close", "print");
        assertShows(between(out, "rowclick 1 number", "> tabto perm_busirole bill"), "form opened: perm_busirole (MainNewTabPage, EDIT, pk 2002)",
            "message: 当前存在未关闭的“业务角色”编辑状态页签");
        // lastIndexOf picks the final print, the one after both tabs are closed.
        assertShows(out.substring(out.lastIndexOf("> print")), "== no form open");
    }

    @Test
    public void theGroupTreeListsTheGroupsAndAGroupNodeFiltersTheRoles() throws Exception {
        // Adds an empty group 301 next to the example data's group 300. Focusing 301 shows no
        // roles, while 300 holds BR001 and BR002, and both groups sit under the tree's root node.
        String out = run("sqlfile examples/bizrole-data.sql",
            "sql INSERT INTO t_perm_bizrolegroup (fid, fnumber, fname) VALUES (301, 'G_MGR', '管理类')",
            "sql INSERT INTO t_perm_bizrolegroup_l (fpkid, fid, flocaleid, fname) VALUES ('g301', 301, 'zh_CN', '管理类')",
            "login 10", "list perm_busirole", "node 301", "print", "node 300", "print");
        assertShows(between(out, "node 301", "> node 300"), "(0 rows):", "treeview: focus 301\n    全部 [8609760E-EF83-4775-A9FF-CCDEC7C0B689]\n",
            "        管理类 [301]", "        销售类 [300]");
        assertShows(after(out, "node 300"), "(2 rows):", "number=BR001", "number=BR002");
    }
}
