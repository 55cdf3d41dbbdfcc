/*
 * Tests the copy of user 1001's permissions through the bos_copyperm form to targets 1002 and
 * 1003. The copy helper assembles one script from SEED, a head that sets the permission-log switch
 * and fills two target rows, one "set <kind> true" line per chosen kind, and a tail that saves,
 * confirms and queries the four permission tables and the log. Caches are cleared before each test
 * because the log switch is read from a JVM cache that would otherwise outlive the database.
 */
package kd.bos.permission.formplugin.task;

import org.junit.Before;
import org.junit.Test;

import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The copy job of a user's permissions (UserCopyPermTask), dispatched by the copy form
 * (bos_copyperm): what it copies to the targets and what it writes to the permission log.
 */
public class UserCopyPermTaskTest extends ScriptTestBase {

    /**
     * 10 super admin; 1001 张三 holds two common roles, a business role, a direct grant and a
     * direct denial; 1002 李四 holds one of the roles already; 1003 王五 nothing.
     */
    private static final String[] SEED = {
        "sql INSERT INTO t_sec_user (fid, fnumber, fusername, fusertype, fenable) VALUES (10, 'admin', 'admin', '1', '1'),"
            + " (1001, 'zhangsan', 'zhangsan', '1', '1'), (1002, 'lisi', 'lisi', '1', '1'), (1003, 'wangwu', 'wangwu', '1', '1')",
        "sql INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('u10', 10, 'zh_CN', '超级管理员'),"
            + " ('u1001', 1001, 'zh_CN', '张三'), ('u1002', 1002, 'zh_CN', '李四'), ('u1003', 1003, 'zh_CN', '王五')",
        "sql INSERT INTO t_perm_useradmintag (fid, fuserid, fadmintag) VALUES (10, 10, '10')",
        "sql INSERT INTO t_meta_bizcloud (fid, fnumber) VALUES ('c_sys', 'SYS')",
        "sql INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid) VALUES ('0XWTKVOQW+ML', 'perm', 'c_sys')",
        "sql INSERT INTO t_bas_sysparaconsole (fid, fformid, fappid) VALUES (1, 'bos_base_parameter', '83bfebc8000037ac')",
        "sql INSERT INTO t_perm_role (fid, fnumber, fname) VALUES ('r1', 'R1', '出纳'), ('r2', 'R2', '会计')",
        "sql INSERT INTO t_perm_userrole (fid, fuserid, froleid, fdimtype, forgid) VALUES ('ur1', 1001, 'r1', 'DIM_ORG', 100000),"
            + " ('ur2', 1001, 'r2', 'DIM_ORG', 200), ('ur3', 1002, 'r1', 'DIM_ORG', 100000)",
        "sql INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid) VALUES (1, 1001, 77)",
        "sql INSERT INTO t_perm_userpermdetail (fid, fentryid, fuserid, fdimtype, fdimid, fbizappid, fentitytypeid, fpermitemid)"
            + " VALUES ('d1', 'up1', 1001, 'DIM_ORG', 100000, 'a_gl', 'gl_voucher', '47150e89000000ac')",
        "sql INSERT INTO t_perm_disfunperm (fid, fuserid, forgid, fbizappid, fentitytypeid, fpermitemid, fdimtype)"
            + " VALUES ('x1', 1001, 100000, 'a_gl', 'gl_voucher', '4715e1f1000000ac', 'DIM_ORG')",
    };

    /** The permission log setting is cached in the JVM: a fresh database needs empty caches too. */
    @Before
    public void emptyCaches() {
        // Every registered cache type is cleared, not only the parameter cache.
        for (String type : CacheMrg.getAllCacheTypes().keySet()) {
            CacheMrg.clearCache(type);
        }
    }

    /** Seeds (with the permission log on or off), then copies 张三's chosen kinds to 李四 and 王五. */
    private static String copy(boolean permLog, String... kinds) throws Exception {
        // permLog is concatenated as a JSON boolean into enablepermlog. The two newtarget/set
        // pairs fill rows 0 and 1 with 1002 and 1003, in that order.
        String[] head = {
            "sql INSERT INTO t_bas_sysparameter (fid, fparamid, forgid, fdata) VALUES (1, 1, 100000, '{\"enablepermlog\":"
                + permLog + "}')",
            "login 10", "list bos_user", "open bos_copyperm paramUserId=1001 showType=Modal",
            "do newtarget", "set fbasedataid 1002 0", "do newtarget", "set fbasedataid 1003 1",
        };
        // The query order here is fixed, and the tests slice the output by the opening words of
        // the first and last queries. The log query excludes rows whose fbusi_type is a single
        // blank.
        String[] tail = {
            "click btnsave", "confirm Yes",
            "sql SELECT fuserid, froleid, fdimtype, forgid, fcreaterfield FROM t_perm_userrole ORDER BY fuserid, froleid",
            "sql SELECT fuserid, fbizroleid FROM t_perm_userbizrole ORDER BY fuserid",
            "sql SELECT fuserid, fbizappid, fentitytypeid, fpermitemid, fdimid FROM t_perm_userpermdetail ORDER BY fuserid",
            "sql SELECT fuserid, fbizappid, fentitytypeid, fpermitemid, forgid FROM t_perm_disfunperm ORDER BY fuserid",
            "sql SELECT fbusi_type, fbusi_from, fop, fopbtn, fop_item_id, fop_item_number, fop_item_name, foper_id, fafter_data"
                + " FROM t_perm_log WHERE fbusi_type <> ' '",
        };
        // The size is the sum of the four parts; copy(false, "copyuserperm") adds exactly one kind
        // line.
        String[] all = new String[SEED.length + head.length + kinds.length + tail.length];
        System.arraycopy(SEED, 0, all, 0, SEED.length);
        System.arraycopy(head, 0, all, SEED.length, head.length);
        // Each kind flag is set after the targets are filled and before the save.
        for (int i = 0; i < kinds.length; i++) {
            all[SEED.length + head.length + i] = "set " + kinds[i] + " true";
        }
        // The tail starts right after the kind lines, so btnsave always comes last among the form
        // steps.
        System.arraycopy(tail, 0, all, SEED.length + head.length + kinds.length, tail.length);
        return run(all);
    }

    /**
     * All four kinds are copied with the log on: 1002 already holds r1 on 100000, so it gains only
     * r2, while 1003 gains both roles.
     */
    @Test
    public void everyKindIsCopiedToEachTargetWithoutDuplicatesAndTheCopyIsLogged() throws Exception {
        String out = copy(true, "copyrole", "copybizrole", "copyuserperm", "copydisfunperm");
        // This slice runs from the userrole query to the end, so it also holds the bizrole, detail
        // and denial results that the row-numbered checks below match.
        String rows = after(out, "sql SELECT fuserid, froleid");
        // 李四's own 出纳 stays as it was; the copies are made by the admin
        assertShows(rows, "2: fuserid=1002 | froleid=r1 | fdimtype=DIM_ORG | forgid=100000 | fcreaterfield=0",
            "3: fuserid=1002 | froleid=r2 | fdimtype=DIM_ORG | forgid=200 | fcreaterfield=10",
            "4: fuserid=1003 | froleid=r1 | fdimtype=DIM_ORG | forgid=100000 | fcreaterfield=10",
            "5: fuserid=1003 | froleid=r2 | fdimtype=DIM_ORG | forgid=200 | fcreaterfield=10", "(6 rows)",
            "1: fuserid=1002 | fbizroleid=77", "2: fuserid=1003 | fbizroleid=77",
            "1: fuserid=1002 | fbizappid=a_gl | fentitytypeid=gl_voucher | fpermitemid=47150e89000000ac | fdimid=100000",
            "2: fuserid=1003 | fbizappid=a_gl | fentitytypeid=gl_voucher | fpermitemid=47150e89000000ac | fdimid=100000",
            "1: fuserid=1002 | fbizappid=a_gl | fentitytypeid=gl_voucher | fpermitemid=4715e1f1000000ac | forgid=100000",
            "2: fuserid=1003 | fbizappid=a_gl | fentitytypeid=gl_voucher | fpermitemid=4715e1f1000000ac | forgid=100000",
            "0: fbusi_type=usercopyperm_save | fbusi_from=用户-复制权限 | fop=btnsave | fopbtn=保存 | fop_item_id=1001"
                + " | fop_item_number=zhangsan | fop_item_name=张三 | foper_id=10 | fafter_data=");
        // One log row records the source user 1001 and both targets in its after-data.
        assertShows(after(out, "sql SELECT fbusi_type"), "\"sourceUserId\":1001", "\"userId\":1002", "\"userId\":1003",
            "(1 rows)");
    }

    /**
     * Only copyuserperm is set and the log is off, so only the detail rows may appear for the
     * targets.
     */
    @Test
    public void onlyTheChosenKindsAreCopiedAndNothingIsLoggedWithThePermissionLogOff() throws Exception {
        // Passing false writes enablepermlog:false into the parameter row.
        String out = copy(false, "copyuserperm");
        String rows = after(out, "sql SELECT fuserid, froleid");
        // Rows 1 and 2 of the detail table are the copies to 1002 and 1003 of 1001's single grant.
        assertShows(rows, "1: fuserid=1002 | fbizappid=a_gl | fentitytypeid=gl_voucher | fpermitemid=47150e89000000ac",
            "2: fuserid=1003 | fbizappid=a_gl | fentitytypeid=gl_voucher | fpermitemid=47150e89000000ac");
        // no log entry
        assertShows(after(out, "sql SELECT fbusi_type"), "(0 rows)");
        // 1002's own r1 row is not checked because it exists before the copy; 1003 gets no roles,
        // neither target gets the bizrole, and no denial reaches 1003.
        assertNotShows(rows, "fuserid=1003 | froleid", "fuserid=1003 | fbizroleid", "fuserid=1002 | fbizroleid",
            "fuserid=1003 | fbizappid=a_gl | fentitytypeid=gl_voucher | fpermitemid=4715e1f1000000ac");
    }
}
