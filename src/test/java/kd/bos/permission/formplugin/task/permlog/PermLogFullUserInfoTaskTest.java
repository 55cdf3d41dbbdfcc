/*
 * Tests the scheduled task that fills fuser_id, fuser_name, fuser_number and fuser_username on the
 * diff rows of both log diff tables. The values come from the user named by each row's log
 * (fop_item_id). SEED holds logs about 1001, 1002 and the nonexistent 9999, with diff rows on both
 * tables, including one dimdis row already filled.
 */
package kd.bos.permission.formplugin.task.permlog;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The scheduled task that fills in the user details on the diff rows of the permission log
 * (PermLogFullUserInfoTask).
 */
public class PermLogFullUserInfoTaskTest extends ScriptTestBase {

    /**
     * Runs without parameters; the task finds its rows by itself.
     */
    private static final String TASK = "task kd.bos.permission.formplugin.task.permlog.PermLogFullUserInfoTask";

    /** Log entries about 1001, 1002 and a user that does not exist (9999), with diff rows of both tables. */
    private static final String[] SEED = {
        "sql INSERT INTO t_sec_user (fid, fnumber, fusername, fusertype, fenable) VALUES (1001, 'zhangsan', 'zhangsan', '1', '1'),"
            + " (1002, 'lisi', 'lisi', '1', '1')",
        "sql INSERT INTO t_sec_user_l (fpkid, fid, flocaleid, ftruename) VALUES ('u1001', 1001, 'zh_CN', '张三'),"
            + " ('u1002', 1002, 'zh_CN', '李四')",
        "sql INSERT INTO t_perm_log (fid, fop_item_id, fbusi_type) VALUES (1, 1001, 'userdirect_save'),"
            + " (2, 1002, 'userdirect_disfun_save'), (3, 9999, 'userdirect_save'), (4, 1002, 'userdirect_save')",
        "sql INSERT INTO t_perm_log_diff_dimfunc (fid, fperm_logid, fchange_type, fapp_id, fentity_id, fpermitem_id) VALUES"
            + " (11, 1, 'add', 'a_gl', 'gl_voucher', '47150e89000000ac'), (12, 1, 'add', 'a_gl', 'gl_voucher', '4715a0df000000ac'),"
            + " (13, 3, 'del', 'a_gl', 'gl_voucher', '47150e89000000ac'), (14, 4, 'add', 'a_gl', 'gl_voucher', '47150e89000000ac')",
        "sql INSERT INTO t_perm_log_diff_dimdis (fid, fperm_logid, fchange_type, fapp_id, fentity_id, fpermitem_id) VALUES"
            + " (21, 2, 'add', 'a_gl', 'gl_voucher', '4715e1f1000000ac')",
        "sql INSERT INTO t_perm_log_diff_dimdis (fid, fperm_logid, fchange_type, fuser_id, fuser_name, fuser_number, fuser_username)"
            + " VALUES (22, 1, 'add', 1001, '张三(旧)', 'zhangsan', 'zhangsan')",
    };

    /**
     * Unlike the other test classes' helpers, this one runs the script and returns its output.
     */
    private static String seedThen(String... lines) throws Exception {
        String[] all = new String[SEED.length + lines.length];
        System.arraycopy(SEED, 0, all, 0, SEED.length);
        System.arraycopy(lines, 0, all, SEED.length, lines.length);
        return run(all);
    }

    /**
     * Rows 11 and 12 belong to log 1 (1001), row 14 to log 4 (1002) and dimdis row 21 to log 2
     * (1002).
     */
    @Test
    public void theDiffRowsOfGrantsAndDenialsGetTheDetailsOfTheUserTheLogIsAbout() throws Exception {
        // Row 13 belongs to log 3 about user 9999 and is left out here; the next test checks it.
        String out = seedThen(TASK,
            "sql SELECT fid, fperm_logid, fuser_id, fuser_name, fuser_number, fuser_username FROM t_perm_log_diff_dimfunc"
                + " WHERE fperm_logid <> 3 ORDER BY fid",
            "sql SELECT fid, fperm_logid, fuser_id, fuser_name, fuser_number, fuser_username FROM t_perm_log_diff_dimdis ORDER BY fid");
        // Row 22 already had fuser_id 1001 with an older name; its unchanged name shows the task
        // only picks unfilled rows.
        assertShows(after(out, "task"), "[task] COMPLETED",
            "0: fid=11 | fperm_logid=1 | fuser_id=1001 | fuser_name=张三 | fuser_number=zhangsan | fuser_username=zhangsan",
            "1: fid=12 | fperm_logid=1 | fuser_id=1001 | fuser_name=张三 | fuser_number=zhangsan | fuser_username=zhangsan",
            "2: fid=14 | fperm_logid=4 | fuser_id=1002 | fuser_name=李四 | fuser_number=lisi | fuser_username=lisi",
            "0: fid=21 | fperm_logid=2 | fuser_id=1002 | fuser_name=李四 | fuser_number=lisi | fuser_username=lisi",
            // a row filled in already is not selected again and keeps its values
            "1: fid=22 | fperm_logid=1 | fuser_id=1001 | fuser_name=张三(旧)");
    }

    /**
     * Row 13 stays unfilled after the first run; once log 3 is pointed at 1002, a second run fills
     * it, so an unknown user is not marked as done.
     */
    @Test
    public void aLogAboutAnUnknownUserIsSkippedAndLeftForTheNextRun() throws Exception {
        // The same query runs after each task so both states of row 13 appear in the output.
        String out = seedThen(TASK, "sql SELECT fuser_id, fuser_name FROM t_perm_log_diff_dimfunc WHERE fid = 13",
            "sql UPDATE t_perm_log SET fop_item_id = 1002 WHERE fid = 3", TASK,
            "sql SELECT fuser_id, fuser_name FROM t_perm_log_diff_dimfunc WHERE fid = 13");
        // The first run's output is cut out between the first task command and the UPDATE, so its
        // check cannot see the second run's filled row.
        String first = out.substring(out.indexOf("> " + TASK), out.indexOf("> sql UPDATE"));
        // fuser_id=0 with a blank name is the row still untouched.
        assertShows(first, "[task] COMPLETED", "0: fuser_id=0 | fuser_name= ");
        assertShows(after(out, "task"), "0: fuser_id=1002 | fuser_name=李四");
    }

    /**
     * SYSTEM_RANGE(100, 5099) is inclusive, giving 5000 logs about 9999, each with one diff row
     * whose fid equals its log id. Log 6000 about 1001 comes after them all.
     */
    @Test
    public void fiveThousandLogsAboutUnknownUsersDoNotHoldBackTheLaterOnes() throws Exception {
        String out = seedThen(
            "sql INSERT INTO t_perm_log (fid, fop_item_id, fbusi_type) SELECT X, 9999, 'userdirect_save' FROM SYSTEM_RANGE(100, 5099)",
            "sql INSERT INTO t_perm_log_diff_dimfunc (fid, fperm_logid, fchange_type) SELECT X, X, 'add' FROM SYSTEM_RANGE(100, 5099)",
            "sql INSERT INTO t_perm_log (fid, fop_item_id, fbusi_type) VALUES (6000, 1001, 'userdirect_save')",
            "sql INSERT INTO t_perm_log_diff_dimfunc (fid, fperm_logid, fchange_type) VALUES (6000, 6000, 'add')",
            TASK, "sql SELECT fuser_id, fuser_name FROM t_perm_log_diff_dimfunc WHERE fid = 6000");
        // A single run fills row 6000, so the unresolved logs ahead of it do not stop the later
        // ones being processed.
        assertShows(after(out, "task"), "0: fuser_id=1001 | fuser_name=张三");
    }
}
