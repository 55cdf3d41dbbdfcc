/*
 * Tests the save task for a user's directly denied functions by driving a script rather than the
 * form's own plug-in. Each test builds its script with seedThen, which loads the data file, logs
 * in as 10, opens the form under page id DISPAGE and sets user 1001. The test then fills the page
 * cache with the changed or removed objects and their original and current item lists, runs TASK
 * against that same page, and queries t_perm_disfunperm and t_perm_log. The pagecache lines must
 * come after the form is opened and before TASK, because the task reads its input only from that
 * page's cache.
 */
package kd.bos.permission.formplugin.task;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * UserAssignDisFunMultiTask: saves a user's directly denied functions to t_perm_disfunperm. Its form's
 * plug-in is not among the files, so the scripts open the form, put into its page cache what that
 * plug-in keeps there and run the task with the parameters its code reads.
 */
public class UserAssignDisFunMultiTaskTest extends ScriptTestBase {

    /**
     * The pageId must stay DISPAGE, the same id seedThen opens, or the task reads an empty cache;
     * the formNum value is what the first test expects back as fform_identity in the log.
     */
    private static final String TASK = "task kd.bos.permission.formplugin.task.UserAssignDisFunMultiTask pageId=DISPAGE"
        + " appId=0XWTKVOQW+ML formNum=perm_direct_disperm_multi";
    /**
     * Each item is a space-separated line wrapped in escaped quotes, so it becomes a JSON string
     * inside an array, and that array is itself held as a JSON string value in the cache map. The
     * expected rows show that its app id, entity and item id fields (APPGL, gl_voucher,
     * 4715a0df000000ac) land in fbizappid, fentitytypeid and fpermitemid.
     */
    private static final String VOUCHER_ADD = "\\\"1    FI    CLFI    1    gl    APPGL    gl_voucher    凭证    QXX0002    4715a0df000000ac\\\"";
    private static final String BILL_EDIT = "\\\"1    FI    CLFI    2    ar    APPAR    ar_bill    应收单    QXX0003    4715e1f1000000ac\\\"";

    /**
     * Only builds the script array; the caller passes it to run, so tests can use it as the
     * argument to run directly.
     */
    private static String[] seedThen(String... lines) {
        // These four steps must come first: the form has to be open under DISPAGE with user 1001
        // set before any pagecache line or TASK refers to that page.
        String[] seed = {"sqlfile examples/direct-data.sql", "login 10",
            "open perm_direct_disperm_multi pageId=DISPAGE status=EDIT", "set user 1001"};
        // The fixed seed is copied ahead of the caller's lines; for example, five extra lines give
        // an array of nine.
        String[] all = new String[seed.length + lines.length];
        System.arraycopy(seed, 0, all, 0, seed.length);
        System.arraycopy(lines, 0, all, seed.length, lines.length);
        return all;
    }

    /**
     * The object is in dimDataChangeSet, and its original list is empty while its current list has
     * two items, so both items become new rows. Their include-sub flag comes from the entry
     * 100000,0,0, and one log entry is written with the user's number.
     */
    @Test
    public void deniedItemsOfAChangedObjectAreWrittenAndLogged() throws Exception {
        String out = run(seedThen(
            "pagecache pgcache_user_assign_dimperm_info {\"bos_org\":{\"100000\":\"100000,0,0\"}}",
            "pagecache dimDataChangeSet [\"bos_org|100000\"]",
            "pagecache dimInfoMap {\"bos_org|100000\":\"G01,集团\"}",
            "pagecache big assignPermOriInfoMap {\"tree_funcperm\":{\"bos_org|100000\":\"[]\"}}",
            "pagecache big assignPermCurInfoMap {\"tree_funcperm\":{\"bos_org|100000\":\"[" + VOUCHER_ADD + "," + BILL_EDIT + "]\"}}",
            TASK,
            "sql SELECT fuserid, fdimtype, forgid, fisincludesuborg, fbizappid, fentitytypeid, fpermitemid, ffromtypedesc"
                + " FROM t_perm_disfunperm ORDER BY fentitytypeid",
            "sql SELECT fbusi_type, fop_item_number, fform_identity FROM t_perm_log"));
        // ORDER BY fentitytypeid puts ar_bill (BILL_EDIT) before gl_voucher (VOUCHER_ADD); only
        // the first row's ffromtypedesc is checked.
        assertShows(after(out, "task "), "[task] COMPLETED, data {\"msg\":\"保存成功。\",\"msgType\":\"successNotice\"",
            "0: fuserid=1001 | fdimtype=bos_org | forgid=100000 | fisincludesuborg=0 | fbizappid=APPAR | fentitytypeid=ar_bill"
                + " | fpermitemid=4715e1f1000000ac | ffromtypedesc=用户-直接禁用权",
            "1: fuserid=1001 | fdimtype=bos_org | forgid=100000 | fisincludesuborg=0 | fbizappid=APPGL | fentitytypeid=gl_voucher"
                + " | fpermitemid=4715a0df000000ac", "(2 rows)",
            "0: fbusi_type=userdirect_disfun_save | fop_item_number=zhangsan | fform_identity=perm_direct_disperm_multi");
    }

    /**
     * The original list holds both items and the current list holds only VOUCHER_ADD, so D2
     * (ar_bill) is deleted. D1 stays, and its fisincludesuborg follows the dim entry, which
     * changes from 100000,0,0 to 100000,1,1.
     */
    @Test
    public void aLaterSaveDropsItemsNoLongerDeniedAndUpdatesIncludeSub() throws Exception {
        String out = run(seedThen(
            "sql INSERT INTO t_perm_disfunperm (fid, fuserid, fdimtype, forgid, fisincludesuborg, fbizappid, fentitytypeid,"
                + " fpermitemid) VALUES ('D1', 1001, 'bos_org', 100000, '0', 'APPGL', 'gl_voucher', '4715a0df000000ac'),"
                + " ('D2', 1001, 'bos_org', 100000, '0', 'APPAR', 'ar_bill', '4715e1f1000000ac')",
            "pagecache pgcache_user_assign_dimperm_info {\"bos_org\":{\"100000\":\"100000,1,1\"}}",
            "pagecache dimDataChangeSet [\"bos_org|100000\"]",
            "pagecache dimInfoMap {\"bos_org|100000\":\"G01,集团\"}",
            "pagecache big assignPermOriInfoMap {\"tree_funcperm\":{\"bos_org|100000\":\"[" + VOUCHER_ADD + "," + BILL_EDIT + "]\"}}",
            "pagecache big assignPermCurInfoMap {\"tree_funcperm\":{\"bos_org|100000\":\"[" + VOUCHER_ADD + "]\"}}",
            TASK,
            "sql SELECT forgid, fisincludesuborg, fentitytypeid, fpermitemid FROM t_perm_disfunperm"));
        // A single remaining row with flag 1 shows both the deletion and the update.
        assertShows(after(out, "task "), "[task] COMPLETED",
            "0: forgid=100000 | fisincludesuborg=1 | fentitytypeid=gl_voucher | fpermitemid=4715a0df000000ac\n  (1 rows)");
    }

    /**
     * The object is in removeDimSet rather than the change set, and both users hold the same
     * denial on 100001; only the page's user 1001 loses it.
     */
    @Test
    public void aRemovedObjectLosesAllItsDenials() throws Exception {
        String out = run(seedThen(
            "sql INSERT INTO t_perm_disfunperm (fid, fuserid, fdimtype, forgid, fisincludesuborg, fbizappid, fentitytypeid,"
                + " fpermitemid) VALUES ('D1', 1001, 'bos_org', 100001, '0', 'APPGL', 'gl_voucher', '47156aff000000ac'),"
                + " ('D2', 1002, 'bos_org', 100001, '0', 'APPGL', 'gl_voucher', '47156aff000000ac')",
            "pagecache pgcache_user_assign_dimperm_info {\"bos_org\":{}}",
            "pagecache removeDimSet [\"bos_org|100001\"]",
            "pagecache dimInfoMap {\"bos_org|100001\":\"G01.01,华东公司\"}",
            "pagecache big assignPermOriInfoMap {\"tree_funcperm\":{\"bos_org|100001\":\"[\\\"1    FI    CLFI    1    gl    APPGL"
                + "    gl_voucher    凭证    QXX0001    47156aff000000ac\\\"]\"}}",
            "pagecache big assignPermCurInfoMap {\"tree_funcperm\":{}}",
            TASK,
            "sql SELECT fuserid FROM t_perm_disfunperm"));
        // 1002's row surviving shows that deletion is limited to the user set on the page.
        assertShows(after(out, "task "), "[task] COMPLETED", "0: fuserid=1002\n  (1 rows)");
    }

    /**
     * The original map has no key for bos_org|100000 at all; the task still writes the current
     * item rather than skipping the object.
     */
    @Test
    public void anObjectWithoutAnOriginalEntryGetsItsNewDenials() throws Exception {
        String out = run(seedThen(
            "pagecache pgcache_user_assign_dimperm_info {\"bos_org\":{\"100000\":\"100000,0,0\"}}",
            "pagecache dimDataChangeSet [\"bos_org|100000\"]",
            "pagecache dimInfoMap {\"bos_org|100000\":\"G01,集团\"}",
            "pagecache big assignPermOriInfoMap {\"tree_funcperm\":{}}",
            "pagecache big assignPermCurInfoMap {\"tree_funcperm\":{\"bos_org|100000\":\"[" + VOUCHER_ADD + "]\"}}",
            TASK,
            "sql SELECT forgid, fentitytypeid, fpermitemid FROM t_perm_disfunperm"));
        // One row with VOUCHER_ADD's entity and item shows the missing original entry was treated
        // as empty.
        assertShows(after(out, "task "), "[task] COMPLETED",
            "0: forgid=100000 | fentitytypeid=gl_voucher | fpermitemid=4715a0df000000ac\n  (1 rows)");
    }

    /**
     * The removal is keyed DIM_ORG|100001 while the stored row's fdimtype is bos_org, and both
     * item maps are empty, so the delete depends on neither the item lists nor a matching dim-type
     * string.
     */
    @Test
    public void anObjectRemovedUnderItsControlTypeNumberLosesItsDenials() throws Exception {
        String out = run(seedThen(
            "sql INSERT INTO t_perm_disfunperm (fid, fuserid, fdimtype, forgid, fisincludesuborg, fbizappid, fentitytypeid,"
                + " fpermitemid) VALUES ('D1', 1001, 'bos_org', 100001, '0', 'APPGL', 'gl_voucher', '47156aff000000ac')",
            "pagecache pgcache_user_assign_dimperm_info {\"DIM_ORG\":{}}",
            "pagecache removeDimSet [\"DIM_ORG|100001\"]",
            "pagecache dimInfoMap {\"DIM_ORG|100001\":\"G01.01,华东公司\"}",
            "pagecache big assignPermOriInfoMap {\"tree_funcperm\":{}}",
            "pagecache big assignPermCurInfoMap {\"tree_funcperm\":{}}",
            TASK,
            "sql SELECT COUNT(*) AS n FROM t_perm_disfunperm"));
        // n=0 means the bos_org row was removed under the DIM_ORG key.
        assertShows(after(out, "task "), "[task] COMPLETED", "n=0");
    }
}
