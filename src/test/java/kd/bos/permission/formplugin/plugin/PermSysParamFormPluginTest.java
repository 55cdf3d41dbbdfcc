/*
 * Drives the system-parameter form bos_base_parameter through scripted commands and checks the
 * printed output of each run. Every test hands its commands to seedThen, which puts them after the
 * same seed of users, tenant version, apps and grants, so each script starts from identical rows.
 * emptyCaches runs before each test, so parameter values cached in the JVM by an earlier script
 * cannot answer for the new database. The assertions cut the output at echoed command lines that
 * begin with "> " and look for shown values, prompts, messages and SQL results in each slice.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The permission system parameters (bos_base_parameter, plug-in PermSysParamFormPlugin): the default
 * of "sysauthority" for old tenants, the three switches guarded against all but the super admin,
 * the confirm before switching "sysauthority" off, and the save that revokes and logs.
 */
public class PermSysParamFormPluginTest extends ScriptTestBase {

    /** 10 is the super admin, 1001 an ordinary user; a tenant of version 5; grants on four apps. */
    private static final String[] SEED = {
        "sql INSERT INTO t_sec_user (fid, fnumber, fusername, fusertype, fenable) VALUES"
            + " (10, 'admin', 'admin', '1', '1'), (1001, 'zhangsan', 'zhangsan', '1', '1')",
        "sql INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('u10', 10, 'zh_CN', '超级管理员'),"
            + " ('u1001', 1001, 'zh_CN', '张三')",
        "sql INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (10, 10, '10')",
        "sql INSERT INTO t_bas_tenantinitversion (fversion) VALUES (5)",
        "sql INSERT INTO t_bas_sysparaconsole (fid, fformid, fappid) VALUES (1, 'bos_base_parameter', '83bfebc8000037ac')",
        "sql INSERT INTO t_meta_bizcloud (fid, fnumber, fseq) VALUES ('c_sys', 'SYS', 1), ('c_base', 'BASE', 2),"
            + " ('c_fi', 'FI', 3)",
        "sql INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, falluserapp) VALUES ('a_perm', 'perm', 'c_sys', '0'),"
            + " ('a_bd', 'bd', 'c_base', '0'), ('a_portal', 'portal', 'c_base', '1'), ('a_gl', 'gl', 'c_fi', '0')",
        "sql INSERT INTO t_perm_role (fid, fnumber, fname) VALUES ('r1', 'R1', '普通角色')",
        "sql INSERT INTO t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES"
            + " ('rp1', 'r1', 'a_perm', 'perm_role', '47150e89000000ac'), ('rp2', 'r1', 'a_bd', 'bd_material', '47150e89000000ac'),"
            + " ('rp3', 'r1', 'a_portal', 'portal_home', '47150e89000000ac'), ('rp4', 'r1', 'a_gl', 'gl_voucher', '47150e89000000ac')",
        "sql INSERT INTO t_perm_userpermdetail (fid, fentryid, fuserid, fdimtype, fdimid, fbizappid, fentitytypeid, fpermitemid)"
            + " VALUES ('up', 'up1', 1001, 'DIM_ORG', 100000, 'a_perm', 'perm_role', '47150e89000000ac'),"
            + " ('up', 'up2', 1001, 'DIM_ORG', 100000, 'a_gl', 'gl_voucher', '47150e89000000ac')",
    };

    /** The cached parameters live in the JVM: a fresh database needs empty caches too. */
    @Before
    public void emptyCaches() {
        // Walks every cache type CacheMrg reports instead of naming one, so whichever cache holds
        // the parameters is emptied.
        for (String type : CacheMrg.getAllCacheTypes().keySet()) {
            CacheMrg.clearCache(type);
        }
    }

    /**
     * The seed must come first because every later command relies on its rows. With the ten SEED
     * entries and two caller lines, the array has twelve slots: SEED fills 0–9 and the lines fill
     * 10–11.
     */
    private static String seedThen(String... lines) throws Exception {
        String[] all = new String[SEED.length + lines.length];
        System.arraycopy(SEED, 0, all, 0, SEED.length);
        System.arraycopy(lines, 0, all, SEED.length, lines.length);
        return run(all);
    }

    @Test
    public void sysAuthorityIsOnByDefaultOnlyForATenantBeforeVersion6WithoutTheStoredSwitch() throws Exception {
        // Opens the form four times: on version 5 with no parameter row, with a row lacking
        // sysauthority, and with sysauthority stored false; then on version 6 with no row at all.
        String out = seedThen("login 10", "open bos_base_parameter", "print", "close",
            "sql INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fdata) VALUES (1, 1, 100000, '{\"enablepermlog\":true}')",
            "open bos_base_parameter", "print", "close",
            "sql UPDATE t_bas_sysparameter SET fdata = '{\"sysauthority\":false}'", "open bos_base_parameter", "print", "close",
            "sql DELETE FROM t_bas_sysparameter", "sql UPDATE t_bas_tenantinitversion SET fversion = 6",
            "open bos_base_parameter", "print");
        // A stored off and a tenant of version 6 both give off; the slices below tie the on
        // results to the first two openings on version 5.
        assertShows(after(out, "open bos_base_parameter"), "sysauthority = false");
        // The slice runs from the login to the UPDATE that stores off, so it holds only the
        // openings on version 5.
        String old = out.substring(out.indexOf("> login 10"), out.indexOf("> sql UPDATE t_bas_sysparameter"));
        // never saved, and saved without the switch: on
        assertShows(old.substring(0, old.indexOf("> close")), "sysauthority = true");
        // From the first close on, the slice still holds the second opening, which must show the
        // stored enablepermlog together with the defaulted sysauthority.
        assertShows(old.substring(old.indexOf("> close")), "enablepermlog = true", "sysauthority = true");
        // saved off: stays off
        String storedOff = after(out, "sql UPDATE t_bas_sysparameter");
        // The slice stops at the next close, so the later version 6 opening can neither satisfy
        // this check nor spoil it.
        assertShows(storedOff.substring(0, storedOff.indexOf("> close")), "sysauthority = false");
    }

    @Test
    public void theParametersAreThoseOfTheRootOrgOfTheOrgTable() throws Exception {
        // The parameter row belongs to org 1, which has parent 0, and not to the 100000 used
        // elsewhere; seeing enablepermlog on shows that the form reads that org's row.
        String out = seedThen("sql INSERT INTO t_org_org (fid, fnumber, fname, fparentid) VALUES (1, 'root', '集团', 0)",
            "sql INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fdata) VALUES (1, 1, 1, '{\"enablepermlog\":true}')",
            "login 10", "open bos_base_parameter", "print");
        assertShows(after(out, "open bos_base_parameter"), "enablepermlog = true");
    }

    @Test
    public void anOrdinaryUserIsRefusedTheThreeGuardedSwitchesWhichAreRestoredFromTheRootOrgsValues() throws Exception {
        // another org (99) has its own row: the root org's row is the one restored
        String out = seedThen("sql INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fdata) VALUES (1, 1, 100000,"
                + " '{\"enablepermlog\":true,\"sysauthority\":true,\"alluserappcheckpermtight\":true}'), (2, 1, 99,"
                + " '{\"enablepermlog\":false,\"sysauthority\":false,\"alluserappcheckpermtight\":false}')",
            "login 1001", "open bos_base_parameter", "set enablepermlog false", "set sysauthority false",
            "set alluserappcheckpermtight false", "set authoritychangenotice true", "print",
            "sql SELECT fdata FROM t_bas_sysparameter");
        // Starts at the first refused set, so all four sets, the print and the final SELECT fall
        // inside the slice.
        String shown = after(out, "set enablepermlog false");
        // Org 100000's row has all three switches on and org 99's row has them off; the values
        // after refusal are the on values, and the unguarded authoritychangenotice keeps what the
        // user set.
        assertShows(shown, "enablepermlog = true", "sysauthority = true", "alluserappcheckpermtight = true",
            "authoritychangenotice = true");
        // A refused set of sysauthority to off must never reach the confirm that an allowed one
        // raises.
        assertNotShows(shown, "confirm:");
        // one refusal for each guarded switch, none for the fourth parameter
        int refusals = shown.split("message: 您无权操作该参数。", -1).length - 1;
        assertEquals(3, refusals);
    }

    @Test
    public void theSuperAdminsSaveClearsTheCachedParametersSoLaterRefusalsRestoreTheNewValue() throws Exception {
        // the refusal caches the stored "off"; the admin saves "on"; the next refusal must restore "on"
        String out = seedThen("sql INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fdata) VALUES (1, 1, 100000,"
                + " '{\"enablepermlog\":false}')", "login 1001", "open bos_base_parameter", "set enablepermlog true", "close",
            "login 10", "open bos_base_parameter", "set enablepermlog true", "do donothing", "print", "close",
            "login 1001", "open bos_base_parameter", "set enablepermlog false", "print",
            "sql SELECT COUNT(*) AS logs FROM t_perm_log", "sql SELECT COUNT(*) AS rp FROM t_perm_rolepermdetial");
        // do donothing triggers the save here, and the success message shows that the admin's save
        // went through.
        assertShows(after(out, "do donothing"), "success: 参数保存成功");
        // This is the only place enablepermlog is set to false, in the session after the admin's
        // save; restoring true rather than the earlier cached false shows the save emptied the
        // cache.
        String refused = after(out, "set enablepermlog false");
        // Only enablepermlog changed, so no log row is written and all four seeded role grants
        // remain.
        assertShows(refused, "message: 您无权操作该参数。", "enablepermlog = true",
            // no on/off change of sysauthority: no log, nothing revoked
            "logs=0", "rp=4");
    }

    @Test
    public void switchingSysAuthorityOffAsksFirstAndCancelPutsItBack() throws Exception {
        String out = seedThen("login 10", "open bos_base_parameter", "set sysauthority false", "print",
            "confirm Cancel", "print", "do donothing", "sql SELECT fdata FROM t_bas_sysparameter",
            "sql SELECT COUNT(*) AS rp FROM t_perm_rolepermdetial");
        // Straight after the set, the form shows the confirm with its callback id, already
        // displays off, and waits for an answer.
        assertShows(after(out, "set sysauthority false"), "confirm: 关闭此参数，将会收回用户通过非管理员方式授予的“系统服务云”和“基础服务云”的权限",
            "(clear_normal_sys_authority)", "sysauthority = false", "waiting for: confirm");
        String cancelled = after(out, "confirm Cancel");
        // Cancel turns the switch back on, the following save stores true, and the four role
        // grants are untouched.
        assertShows(cancelled, "sysauthority = true", "\"sysauthority\":true", "rp=4");
    }

    @Test
    public void theConfirmedSaveRevokesSystemAppGrantsAndLogsTheChangeAndSwitchingBackOnLogsOnly() throws Exception {
        String out = seedThen("login 10", "open bos_base_parameter", "set sysauthority false", "confirm Yes",
            "do donothing", "print",
            "sql SELECT froleid, fbizappid FROM t_perm_rolepermdetial ORDER BY fid",
            "sql SELECT fuserid, fbizappid FROM t_perm_userpermdetail ORDER BY fentryid",
            "sql SELECT fdata FROM t_bas_sysparameter",
            "sql INSERT INTO t_perm_rolepermdetial (fid, froleid, fbizappid, fentitytypeid, fpermitemid) VALUES"
                + " ('rp5', 'r1', 'a_perm', 'perm_role', '47150e89000000ac')",
            "set sysauthority true", "do donothing", "print",
            "sql SELECT COUNT(*) AS rp FROM t_perm_rolepermdetial",
            "sql SELECT fop_user_id, fop_name, fop_desc, fop_key, fop_result, fbizobj_id FROM t_perm_log ORDER BY fid");
        // The slice starts at the first save, so it holds that save's success message and the
        // stored fdata that follows it.
        String off = out.substring(out.indexOf("> do donothing"));
        // perm (system cloud) and bd (base cloud, not an all-user app) are revoked; portal and gl stay
        String roles = after(out, "sql SELECT froleid, fbizappid");
        // rp3 on portal survives because that app has falluserapp '1'; rp4 on gl belongs to the FI
        // cloud. The survivors are renumbered 0 and 1 in fid order.
        assertShows(roles, "0: froleid=r1 | fbizappid=a_portal", "1: froleid=r1 | fbizappid=a_gl", "(2 rows)");
        // Of user 1001's two entries, only the one on gl remains.
        assertShows(after(out, "sql SELECT fuserid, fbizappid"), "0: fuserid=1001 | fbizappid=a_gl", "(1 rows)");
        assertShows(off, "success: 参数保存成功", "\"sysauthority\":false");
        // switched on again: the new grant stays, and each change is logged once
        String log = after(out, "sql SELECT COUNT(*) AS rp");
        // rp5 was added after the first save, and switching back on revokes nothing, so the two
        // survivors plus rp5 give 3. The log has exactly two rows, close and then open, both by
        // user 10 against bos_base_parameter.
        assertShows(log, "rp=3",
            "0: fop_user_id=10 | fop_name=关闭参数 | fop_desc=关闭参数：可对“系统服务云”和“基础服务云”授权，并清理了非管理员授权中的系统应用权限"
                + "（系统服务云全部权限和基础服务云的部分权限） | fop_key=donothing | fop_result=1 | fbizobj_id=bos_base_parameter",
            "1: fop_user_id=10 | fop_name=开启参数 | fop_desc=开启参数：可对“系统服务云”和“基础服务云”授权", "(2 rows)");
    }
}
