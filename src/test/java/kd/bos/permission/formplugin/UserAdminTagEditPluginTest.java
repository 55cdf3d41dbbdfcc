package kd.bos.permission.formplugin;

import org.junit.Test;

/**
 * The virtual admin types (form perm_admintype, plug-in UserAdminTagEditPlugin) on the data of
 * examples/admingroup-data.sql: the accounts 1/2/3 hold the administrator / auditor / security
 * tags, 10 the super admin tag "10"; the enabled 默认方案 (admins may not do business) has the
 * administrator and auditor types; 张三 (2001) and 李四 (2002) are admins below its top groups.
 */
public class UserAdminTagEditPluginTest extends ScriptTestBase {

    /**
     * Seeds the example data, logs the super admin in, opens the admin type (1, 2 or 3) from the
     * list perm_admintype (row type - 1) and runs the lines.
     */
    private static String open(int type, String... lines) throws Exception {
        String[] all = new String[lines.length + 4];
        all[0] = "sqlfile examples/admingroup-data.sql";
        all[1] = "login 10";
        all[2] = "list perm_admintype";
        all[3] = "rowclick " + (type - 1) + " number";
        System.arraycopy(lines, 0, all, 4, lines.length);
        return run(all);
    }

    /** The output from the first echo of "> from" up to the next echo of "> to" after it. */
    private static String between(String out, String from, String to) {
        int start = out.indexOf("> " + from);
        int end = out.indexOf("> " + to, start + 1);
        return end < 0 ? out.substring(start) : out.substring(start, end);
    }

    @Test
    public void openIsForTheSuperAdminOnly() throws Exception {
        String out = run("sqlfile examples/admingroup-data.sql", "login 2004", "open perm_admintype 1", "print");
        assertShows(out, "form not opened: perm_admintype", "message: 当前用户不是cosmic，不能使用此功能");
    }

    @Test
    public void theHolderAndHisContactAreShownAndEditableForTheBuiltInAccount() throws Exception {
        String out = open(1, "print");
        assertShows(after(out, "rowclick 0 number"), "form opened: perm_admintype (MainNewTabPage, EDIT, pk 1)",
            "user = 1 系统管理员",
            "phone = 13800000001", "email = administrator@example.com", "phone: enabled", "email: enabled");
    }

    @Test
    public void thePickerLeavesOutTheAdminsOfTheCurrentModeAndTheTagHolders() throws Exception {
        // 赵六 is an old admin; the switch to the old admins goes through its form (which clears the
        // cached mode) and is switched back at the end, the mode being cached across starts
        String out = open(1, "f7 user", "print", "close",
            "sql INSERT INTO t_perm_admin (fid, fuserid, fadmintype, ftype) VALUES (100000000511, 2004, 1, '20')",
            "open perm_oldadminenable", "set enable_admin true", "confirm Yes", "close", "rowclick 0 number",
            "f7 user", "print", "close", "open perm_oldadminenable", "set enable_admin false", "print");
        // admin groups: the members of the enabled scheme's groups are left out
        assertShows(between(out, "f7 user", "close"),
            "user: picker open on bos_user filters [(id not in ([1, 2, 3, 10, 2001, 2002]) AND usertype = '1')]");
        // old admins: perm_admin's users are left out instead
        String old = after(out, "rowclick 0 number");
        String filter = old.substring(old.indexOf("user: picker open on bos_user filters"));
        filter = filter.substring(0, filter.indexOf('\n'));
        assertShows(filter, "2004", "AND usertype = '1')]");
        assertNotShows(filter, "2001", "2002");
        assertShows(after(out, "set enable_admin false"), "success: 禁用“旧版管理员”，启用“新版管理员”，成功。");
    }

    @Test
    public void pickingAnotherUserFillsInHisContactReadOnly() throws Exception {
        String out = open(1, "set user 2004", "print");
        assertShows(after(out, "set user 2004"), "user = 2004 赵六", "phone = 13800002004",
            "email = zhaoliu@example.com", "phone: disabled", "email: disabled");
    }

    @Test
    public void theSaveChecksTheUserAndHisContact() throws Exception {
        String out = open(1, "set user null", "click btnsave", "print", "set user 2004", "set phone \"\"",
            "set email \"\"", "click btnsave", "print", "set phone 12345", "click btnsave", "print",
            "set phone 13800002004", "set email lisi@example.com", "click btnsave", "print",
            "sql SELECT fuserid FROM t_perm_useradmintag WHERE fadmintag = '1'");
        assertShows(between(out, "set user null", "set user 2004"), "tip: 请选择用户");
        assertShows(between(out, "set email \"\"", "set phone 12345"), "error: “手机”和“邮箱”不能同时为空，请至少输入一项。");
        assertShows(between(out, "set phone 12345", "set phone 13800002004"), "error: 手机号码应为以1开头的11位数字。");
        assertShows(after(out, "set email lisi@example.com"), "error: “邮箱”已存在，请修改。", "fuserid=1");
        assertNotShows(out, "confirm:");
    }

    @Test
    public void theSaveRefusesVirtualAndSubsystemAdminsAndTypesOutsideTheEnabledScheme() throws Exception {
        String out = open(1, "set user 2", "set phone 13800000002", "set email auditor@example.com", "click btnsave",
            "print", "set user 2001", "click btnsave", "print", "close", "rowclick 2 number", "set user 2005",
            "click btnsave", "print", "close", "sql UPDATE t_perm_adminscheme SET fenable = '0'",
            "rowclick 1 number", "set user 2005", "click btnsave", "print",
            "sql SELECT fadmintag, fuserid FROM t_perm_useradmintag ORDER BY fid");
        assertShows(between(out, "set user 2", "set user 2001"), "error: 该用户已经是虚拟管理员，保存失败");
        assertShows(between(out, "set user 2001", "close"), "error: 该用户已经是子系统管理员，保存失败");
        assertShows(between(out, "rowclick 2 number", "close"), "error: 无权转让。权限控制策略：默认方案，没有包含所选虚拟管理员类型。");
        assertShows(after(out, "rowclick 1 number"), "error: 当前没有启用的“权限控制策略”。",
            "fadmintag=1 | fuserid=1", "fadmintag=2 | fuserid=2", "fadmintag=3 | fuserid=3");
        assertNotShows(out, "confirm:");
    }

    @Test
    public void whenAdminsMayNotDoBusinessTheSaveAsksFirstWithoutWritingTheBuiltInAccountsContact() throws Exception {
        String out = open(1, "set phone 13900000001", "click btnsave", "print", "confirm Cancel",
            "sql SELECT fphone FROM t_sec_user WHERE fid = 1",
            "sql SELECT fuserid FROM t_perm_useradmintag WHERE fadmintag = '1'");
        assertShows(after(out, "click btnsave"),
            "confirm: 虚拟管理员不允许做业务，该用户会清空所有业务权限，是否继续？", "fphone=13800000001", "fuserid=1");
    }

    @Test
    public void theSaveTransfersTheTypeToTheNewHolderAndDisablesTheBuiltInAccount() throws Exception {
        String out = open(1, "set user 2004", "click btnsave", "confirm Yes", "print",
            "sql SELECT fuserid, ftransferorid FROM t_perm_useradmintag WHERE fadmintag = '1'",
            "sql SELECT fid, fenable FROM t_sec_user WHERE fid IN (1, 2004) ORDER BY fid",
            "sql SELECT fuserid FROM t_perm_admin WHERE fadmintype = 1 AND ftype = '10'",
            "sql SELECT fuserid FROM t_perm_useradmingroup WHERE fadmingroupid = 100000000101 ORDER BY fuserid");
        String saved = after(out, "confirm Yes");
        assertShows(saved, "success: 保存成功。", "form closed: perm_admintype", "id=1 | number=赵六 | name=系统管理员",
            "fuserid=2004 | ftransferorid=10", "0: fid=1 | fenable=0", "1: fid=2004 | fenable=1",
            "0: fuserid=2004\n");
        // the built-in account keeps its place in the top group; the new holder joins it
        assertShows(out.substring(out.indexOf("fadmingroupid = 100000000101")), "0: fuserid=1", "1: fuserid=2004",
            "(2 rows)");
    }

    @Test
    public void keepingTheHolderWritesTheBuiltInAccountsNewContactAndKeepsItEnabled() throws Exception {
        String out = open(2, "set phone 13800000022", "set email audit@example.com", "click btnsave", "confirm Yes",
            "print", "sql SELECT fid, fphone, femail, fenable FROM t_sec_user WHERE fid = 2",
            "sql SELECT fuserid FROM t_perm_useradmintag WHERE fadmintag = '2'");
        assertShows(after(out, "confirm Yes"), "success: 保存成功。", "form closed: perm_admintype",
            "fid=2 | fphone=13800000022 | femail=audit@example.com | fenable=1", "fuserid=2\n");
    }
}
