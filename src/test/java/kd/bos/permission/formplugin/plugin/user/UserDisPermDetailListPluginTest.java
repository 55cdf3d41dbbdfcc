/*
 * Runs the same scripted checks against the direct-denial detail list. A shared seed loads three
 * denials into t_perm_disfunperm, logs in as user 10 and opens the list. Each test appends its
 * commands, runs them once and inspects slices of the transcript. between cuts out the output
 * between two echoed commands, so each assertion sees only the steps it concerns. The cases cover
 * the empty start, search preconditions and limits, the too-much-data tip, the picker guard,
 * export columns, deletion and the self-grant refusal.
 */
package kd.bos.permission.formplugin.plugin.user;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The direct-denial detail list perm_direct_disperm: UserDisPermDetailListPlugin with its data
 * provider UserDisPermListProvider. Seed: examples/direct-data.sql plus denials of 张三 (1001) in
 * 华东公司 and of 李四 (1002) in 集团.
 */
public class UserDisPermDetailListPluginTest extends ScriptTestBase {

    /**
     * Denials are stored one row per permission item, each with its own fid. D3 includes
     * sub-organizations, which the user search checks as includesub=true.
     */
    private static final String[] SEED = {
        "sqlfile examples/direct-data.sql",
        "sql INSERT INTO t_perm_disfunperm (fid, fuserid, fdimtype, forgid, fisincludesuborg, fbizappid, fentitytypeid,"
            + " fpermitemid) VALUES ('D1', 1001, 'bos_org', 100001, '0', 'APPGL', 'gl_voucher', '4715a0df000000ac'),"
            + " ('D2', 1001, 'bos_org', 100001, '0', 'APPAR', 'ar_bill', '4715e1f1000000ac'),"
            + " ('D3', 1002, 'bos_org', 100000, '1', 'APPGL', 'gl_voucher', '47156aff000000ac')",
        "login 10",
        "list perm_direct_disperm",
    };

    /**
     * Copies the seed and then the given commands into a new array, leaving SEED unchanged for the
     * other tests.
     */
    private static String[] seedThen(String... lines) {
        String[] all = new String[SEED.length + lines.length];
        System.arraycopy(SEED, 0, all, 0, SEED.length);
        System.arraycopy(lines, 0, all, SEED.length, lines.length);
        return all;
    }

    /**
     * Cuts the transcript from the echoed command from up to the next echoed to after it, or to
     * the end when to never follows. A missing from makes substring throw.
     */
    private static String between(String out, String from, String to) {
        int i = out.indexOf("> " + from);
        int j = out.indexOf("> " + to, i + 1);
        return j < 0 ? out.substring(i) : out.substring(i, j);
    }

    @Test
    public void rowsAppearOnlyAfterASearchByUserOrByControlType() throws Exception {
        // User 1002 holds a single denial, D3, while the type search returns all three.
        String out = run(seedThen("print", "filter user.id=1002", "print", "filter dimtype=bos_org", "print"));
        assertShows(between(out, "list perm_direct_disperm", "filter"), "list billlistap of perm_direct_disperm (0 rows)");
        String byUser = between(out, "filter user.id=1002", "filter dimtype");
        assertShows(byUser, "(1 rows):\n  0: id=D3 | user.number=lisi | user.name=李四 | dimtype=bos_org | dimid.number=G01"
            + " | dimid.name=集团 | includesub=true | bizapp.number=gl | bizapp_id=APPGL | entitytype.number=gl_voucher"
            + " | permitem.number=QXX0001");
        // D3 leads the type search, followed by the denials of user 1001.
        assertShows(after(out, "filter dimtype=bos_org"), "(3 rows)", "0: id=D3", "user.number=zhangsan");
    }

    @Test
    public void aSearchNeedsAUserOrATypeAndAtMostAHundredOfEach() throws Exception {
        // Each list ends up with 101 ids, one above the limit of 100.
        StringBuilder users = new StringBuilder("2000");
        StringBuilder dims = new StringBuilder("300000");
        for (int i = 1; i <= 100; i++) {
            users.append(',').append(2000 + i);
            dims.append(',').append(300000 + i);
        }
        // The trailing picker command serves only as the end marker for the third slice.
        String out = run(seedThen("filter", "print", "filter user.id=" + users, "print",
            "filter dimtype=bos_org dimid.id=" + dims, "print", "f7 dimid.id", "print"));
        // The newline in the marker picks the bare filter, which carries no conditions.
        assertShows(between(out, "filter\n", "filter user.id=2000"), "error: “用户”、“权限控制类型”不能同时为空，请至少输入一项。",
            "(0 rows)");
        assertShows(between(out, "filter user.id=2000", "filter dimtype"), "error: “用户”不能超过100个。", "(0 rows)");
        assertShows(between(out, "filter dimtype", "f7 dimid.id"), "error: “权限控制对象”不能超过100个。", "(0 rows)");
    }

    @Test
    public void aSearchHittingTheRowLimitShowsTheTooMuchDataTipAndNoRows() throws Exception {
        // The 99,997 inserted denials plus the three seeded ones make 100,000 bos_org rows, enough
        // to trigger the tip. fid takes X appended because each denial is its own record here.
        String out = run(seedThen(
            "sql INSERT INTO t_perm_disfunperm (fid, fuserid, fdimtype, forgid, fisincludesuborg, fbizappid, fentitytypeid,"
                + " fpermitemid) SELECT CONCAT('B', X), 1002, 'bos_org', 100000, '0', 'APPGL', 'gl_voucher',"
                + " '47156aff000000ac' FROM SYSTEM_RANGE(1, 99997)",
            "filter dimtype=bos_org", "print"));
        assertShows(after(out, "filter dimtype=bos_org"), "tip: 数据量过大，请先选择常用条件或右上角快速搜索，缩小查询范围。",
            "list billlistap of perm_direct_disperm (0 rows)");
    }

    @Test
    public void theControlObjectPickerNeedsAControlTypeFirst() throws Exception {
        // The picker is tried with no control type set, so it must stay closed.
        String out = run(seedThen("f7 dimid.id", "print"));
        assertShows(after(out, "f7 dimid.id"), "tip: 请先设置“权限控制类型”。", "picker of dimid.id: not opened");
    }

    @Test
    public void exportAddsTheCloudAndControlTypeColumns() throws Exception {
        // Only D3 belongs to user 1002, so the export holds a single row.
        String out = run(seedThen("filter user.id=1002", "export cloudnum cloudname import_dimtype", "print"));
        assertShows(after(out, "export"), "export row: id=D3 | user.number=lisi",
            "permitem.number=QXX0001 | fromtypedesc= | cloudnum=FI | cloudname=财务云 | import_dimtype=perm_ctrltype{id=CT1,"
                + " bizobjectid=#bos_org, number=DIM_ORG");
    }

    @Test
    public void deleteNeedsASelectionAndRemovesTheSelectedRow() throws Exception {
        // Delete is pressed before and after selecting row 0 of user 1001's denials. The query
        // lists what is left in the table.
        String out = run(seedThen("filter user.id=1001", "item tbldel", "print", "select 0", "item tbldel", "print",
            "sql SELECT fid FROM t_perm_disfunperm ORDER BY fid"));
        assertShows(between(out, "item tbldel", "select 0"), "tip: 请至少选择一条数据。", "(2 rows)");
        String deleted = after(out, "select 0");
        // One row is left in the list and two in the table.
        assertShows(deleted, "success: 执行成功（delete）", "list billlistap of perm_direct_disperm (1 rows)", "(2 rows)");
        // Only the query output, from its echoed command on, is searched. The missing D2 shows
        // that row 0 was D2, leaving D1 and D3.
        assertNotShows(deleted.substring(deleted.indexOf("> sql")), "fid=D2");
    }

    @Test
    public void theLinkRefusesToOpenTheAdminsOwnDenials() throws Exception {
        // Gives user 10 a denial of his own, so the self-grant check has a row to click.
        String out = run(seedThen(
            "sql INSERT INTO t_perm_disfunperm (fid, fuserid, fdimtype, forgid, fisincludesuborg, fbizappid, fentitytypeid,"
                + " fpermitemid) VALUES ('D10', 10, 'bos_org', 100000, '0', 'APPGL', 'gl_voucher', '47156aff000000ac')",
            "filter user.id=10", "rowclick 0 user.name", "print"));
        String clicked = after(out, "rowclick 0 user.name");
        // The click is refused with an error, and the denial form is not opened.
        assertShows(clicked, "error: 不允许给自己授权。");
        assertNotShows(clicked, "form opened: perm_direct_disperm_multi");
    }
}
