/*
 * Script tests of the form that switches between the old admin mode and admin groups. Each run is
 * seeded with the admin-group example data plus two old admins. Tests put the form in old-admin
 * mode by setting fenable in t_perm_oldadminenable directly. They confirm or cancel the prompts,
 * then read the flag and the log table back with sql lines to see what was stored.
 */
package kd.bos.permission.formplugin.plugin;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * Switching between the old admins (perm_admin) and the admin groups (form perm_oldadminenable,
 * plug-in OldAdminEnablePlugin) on the data of examples/admingroup-data.sql, with two real old
 * admins: 赵六 (2004) an administrator, 钱七 (2005) an auditor.
 */
public class OldAdminEnablePluginTest extends ScriptTestBase {

    /**
     * These are two old admins, user 2004 with type 1 and user 2005 with type 2. The upgrade test
     * expects one "_old" group for each.
     */
    private static final String OLD_ADMINS = "sql INSERT INTO t_perm_admin (fid, fuserid, fadmintype, ftype) VALUES"
        + " (100000000511, 2004, 1, '20'), (100000000512, 2005, 2, '20')";

    /** Seeds the example data and the two old admins, and runs the lines. */
    private static String seeded(String... lines) throws Exception {
        // The seed and the old admins take the first two slots, then the caller's lines follow. No
        // login is added, so each test logs in itself.
        String[] all = new String[lines.length + 2];
        all[0] = "sqlfile examples/admingroup-data.sql";
        all[1] = OLD_ADMINS;
        System.arraycopy(lines, 0, all, 2, lines.length);
        return run(all);
    }

    @Test
    public void openIsRefusedToUsersWhoAreNeitherSuperUsersNorAdminsAndWithTheCallersReason() throws Exception {
        // User 2005 is only an old auditor and is refused. User 1 passes the check, but the
        // caller's unable-info text still refuses the open and is shown as the message.
        String out = seeded("login 2005", "open perm_oldadminenable", "print", "login 1",
            "open perm_oldadminenable formShowParm_show_unableInfo=已启用三员管理，不能切换。", "print");
        assertShows(after(out, "login 2005"), "form not opened: perm_oldadminenable",
            "message: 当前用户不是全功能用户，也不是管理员，不能使用此功能");
        assertShows(after(out, "login 1"), "form not opened: perm_oldadminenable", "message: 已启用三员管理，不能切换。");
    }

    @Test
    public void theBoxShowsWhetherTheOldAdminModeIsOn() throws Exception {
        String out = seeded("login 1", "open perm_oldadminenable", "print", "close",
            "sql UPDATE t_perm_oldadminenable SET fenable = '1'", "open perm_oldadminenable", "print");
        // Only the output before the first close belongs to the open in new-admin mode.
        assertShows(out.substring(0, out.indexOf("> close")), "form opened: perm_oldadminenable",
            "enable_admin = false");
        assertShows(after(out, "sql UPDATE"), "enable_admin = true");
    }

    @Test
    public void switchingToTheOldAdminsAsksFirstCancelPutsTheBoxBackAndYesStoresAndLogsIt() throws Exception {
        String out = seeded("login 1", "open perm_oldadminenable", "set enable_admin true", "print",
            "confirm Cancel", "print", "sql SELECT fenable AS cancelled FROM t_perm_oldadminenable",
            "set enable_admin true", "confirm Yes", "print", "sql SELECT fenable, fmodifierid FROM t_perm_oldadminenable",
            "sql SELECT fop_key, fop_desc, fbizobj_id, fbizapp_id FROM t_perm_log");
        assertShows(out, "confirm: 启用旧管理员，在新版管理员模式中数据的变动无法同步到旧版管理员模式中，您确定继续吗？");
        // This slice runs from Cancel to the next set. The box goes back to false and the stored
        // flag is still 0.
        String cancelled = out.substring(out.indexOf("> confirm Cancel"), out.indexOf("> set enable_admin true",
            out.indexOf("> confirm Cancel")));
        assertShows(cancelled, "enable_admin = false", "cancelled=0");
        // fmodifierid is the logged-in user 1, and the log row records op key user_old under app
        // secm.
        assertShows(after(out, "confirm Yes"), "success: 启用“旧版管理员”。", "enable_admin = true",
            "fenable=1 | fmodifierid=1",
            "fop_key=user_old | fop_desc=启用“旧版管理员”。 | fbizobj_id=perm_oldadminenable | fbizapp_id=secm");
    }

    @Test
    public void switchingToTheNewAdminsStoresItWhileAdminGroupsExistAndIsRefusedWithoutThem() throws Exception {
        // Switching off while admin groups exist stores 0 with no confirm and logs enablenewadmin.
        // After every group and group member is deleted, the same switch is refused, the box
        // returns to true and the flag stays 1.
        String out = seeded("sql UPDATE t_perm_oldadminenable SET fenable = '1'", "login 1", "open perm_oldadminenable",
            "set enable_admin false", "print", "sql SELECT fenable AS switched FROM t_perm_oldadminenable",
            "sql SELECT fop_key FROM t_perm_log", "close", "sql UPDATE t_perm_oldadminenable SET fenable = '1'",
            "sql DELETE FROM t_perm_useradmingroup", "sql DELETE FROM t_perm_admingroup", "open perm_oldadminenable",
            "set enable_admin false", "print", "sql SELECT fenable AS refused FROM t_perm_oldadminenable");
        // No confirm is needed between the set and its result in this slice.
        String switched = out.substring(out.indexOf("> set enable_admin false"), out.indexOf("> close"));
        assertShows(switched, "success: 禁用“旧版管理员”，启用“新版管理员”，成功。", "enable_admin = false",
            "switched=0", "fop_key=enablenewadmin");
        String refused = after(out, "set enable_admin false");
        assertShows(refused, "message: “新版管理员”尚未初始化，不能启用。", "enable_admin = true", "refused=1");
    }

    @Test
    public void upgradeTurnsTheOldAdminsIntoGroupsOfTheEnabledScheme() throws Exception {
        // In old-admin mode, the upgrade asks first. On Yes it turns each old admin type into a
        // level-2 group numbered with an "_old" suffix under its type's group, adds the old admins
        // as members and leaves the box off.
        String out = seeded("sql UPDATE t_perm_oldadminenable SET fenable = '1'", "login 1", "open perm_oldadminenable",
            "click btn_update", "print", "confirm Yes", "print",
            "sql SELECT g.fnumber, g.flevel, g.flongnumber, ug.fuserid FROM t_perm_admingroup g JOIN"
                + " t_perm_useradmingroup ug ON ug.fadmingroupid = g.fid WHERE g.fnumber LIKE '%_old' ORDER BY g.fnumber");
        assertShows(after(out, "click btn_update"), "confirm: 即将把“旧管理员”转化为新“管理员分组”，您确定继续吗？");
        String upgraded = after(out, "confirm Yes");
        // The message reports that type "security" was skipped and gives the counts of groups and
        // admins added.
        assertShows(upgraded, "success: 升级成功。 : 管理员类型“security”不在权限控制策略中，已跳过。新增管理员分组2个，新增管理员2个。",
            "enable_admin = false",
            "0: fnumber=administrator_old | flevel=2 | flongnumber=administrator!administrator_old | fuserid=2004",
            "1: fnumber=auditor_old | flevel=2 | flongnumber=auditor!auditor_old | fuserid=2005", "(2 rows)");
    }

    @Test
    public void upgradeIsRefusedInTheNewAdminModeAndFailsWithoutAnEnabledScheme() throws Exception {
        // In new-admin mode the upgrade is refused before any confirm. In old mode with every
        // scheme disabled it fails after Yes, stays in old mode and keeps the five seeded groups.
        String out = seeded("login 1", "open perm_oldadminenable", "click btn_update", "print", "close",
            "sql UPDATE t_perm_oldadminenable SET fenable = '1'", "sql UPDATE t_perm_adminscheme SET fenable = '0'",
            "open perm_oldadminenable", "click btn_update", "confirm Yes", "print",
            "sql SELECT COUNT(*) AS n FROM t_perm_admingroup");
        assertShows(out.substring(0, out.indexOf("> close")),
            "message: 当前正在启用新管理员，不允许进行升级。如需升级，请先切换至旧管理员。");
        assertNotShows(out.substring(0, out.indexOf("> close")), "confirm: 即将把");
        String failed = after(out, "confirm Yes");
        assertShows(failed, "error: 升级失败。当前没有启用的“权限控制策略”。", "enable_admin = true", "n=5");
    }
}
