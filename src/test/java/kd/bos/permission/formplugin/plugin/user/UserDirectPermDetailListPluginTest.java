/*
 * Drives the direct-permission detail list through scripted sessions. Each test appends its own
 * commands to a shared seed that loads the data, logs in as user 10 and opens the list. It runs
 * the whole script once and checks slices of the returned transcript. between cuts those slices at
 * commands echoed after "> ", so an assertion sees only the output of the steps between two
 * markers. The cases cover the empty start, search preconditions and limits, the too-much-data
 * tip, the picker guard, export columns, deletion with logging, the self-grant refusal and a round
 * trip through the assignment form.
 */
package kd.bos.permission.formplugin.plugin.user;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/**
 * The direct-permission detail list perm_userpermdetail: UserDirectPermDetailListPlugin with its data
 * provider UserDirectPermListProvider. Seed: examples/direct-data.sql plus two direct permissions
 * of 张三 (1001) in 华东公司; 李四 (1002) holds 凭证.查看 in 集团.
 */
public class UserDirectPermDetailListPluginTest extends ScriptTestBase {

    /**
     * The seed must end by opening the list, because every test's commands act on that open list.
     * The two inserted detail rows share parent UP2 and belong to user 1001, and the search tests
     * count them as that user's 2 rows.
     */
    private static final String[] SEED = {
        "sqlfile examples/direct-data.sql",
        "sql INSERT INTO t_perm_userperm (fid, fuserid, fdimtype, forgid, fisincludesuborg) VALUES ('UP2', 1001, 'DIM_ORG', 100001, '0')",
        "sql INSERT INTO t_perm_userpermdetail (fid, fentryid, fuserid, fdimtype, fdimid, fisincludesub, fbizappid, fentitytypeid,"
            + " fpermitemid) VALUES ('UP2', 'UPD2', 1001, 'bos_org', 100001, '0', 'APPGL', 'gl_voucher', '47156aff000000ac'),"
            + " ('UP2', 'UPD3', 1001, 'bos_org', 100001, '0', 'APPAR', 'ar_bill', '4715e1f1000000ac')",
        "login 10",
        "list perm_userpermdetail",
    };

    /**
     * Builds a new array with the seed first and the given commands after it, so SEED itself is
     * never altered. With no arguments it returns a plain copy of the seed.
     */
    private static String[] seedThen(String... lines) {
        String[] all = new String[SEED.length + lines.length];
        System.arraycopy(SEED, 0, all, 0, SEED.length);
        System.arraycopy(lines, 0, all, SEED.length, lines.length);
        return all;
    }

    /**
     * Returns the transcript from the echoed command from up to, but not including, the next
     * echoed to after it, or to the end if to never follows. Searching from i + 1 keeps to from
     * matching at the same spot when it shares a prefix with from. If from is absent, i is -1 and
     * substring throws.
     */
    private static String between(String out, String from, String to) {
        int i = out.indexOf("> " + from);
        int j = out.indexOf("> " + to, i + 1);
        return j < 0 ? out.substring(i) : out.substring(i, j);
    }

    @Test
    public void rowsAppearOnlyAfterASearchByUserOrByControlType() throws Exception {
        // One session runs three steps: a print right after opening, a search by user, then a
        // search by control type. Each print records the rows the preceding filter produced.
        String out = run(seedThen("print", "filter user.id=1001", "print", "filter dimtype=bos_org", "print"));
        // The slice ends at the first echoed filter, which is the user search, so it holds only
        // the state right after the list opened.
        assertShows(between(out, "list perm_userpermdetail", "filter"), "list billlistap of perm_userpermdetail (0 rows)");
        String byUser = between(out, "filter user.id=1001", "filter dimtype");
        // The user's rows come back with UPD3 ahead of UPD2. Each row carries resolved numbers and
        // names for user, organization, app, entity and permission item, not raw ids.
        assertShows(byUser, "(2 rows)", "0: id=UPD3 | user.number=zhangsan | user.name=张三 | dimtype=bos_org | dimid.number=G01.01"
            + " | dimid.name=华东公司 | includesub=false | bizapp.number=ar | bizapp_id=APPAR | entitytype.number=ar_bill | permitem.number=QXX0003",
            "1: id=UPD2 | user.number=zhangsan");
        // Restricting to user 1001 must drop the row of user 1002, which the type search below
        // does return.
        assertNotShows(byUser, "lisi");
        String byType = after(out, "filter dimtype=bos_org");
        // By control type all three detail rows show: user 1002's row first, then user 1001's two
        // rows in the same order as the user search.
        assertShows(byType, "(3 rows)", "0: id=UPD1 | user.number=lisi", "1: id=UPD3 | user.number=zhangsan", "2: id=UPD2");
    }

    @Test
    public void aSearchNeedsAUserOrATypeAndAtMostAHundredOfEach() throws Exception {
        // The starting value plus 100 appended ids gives 101 entries per list, one past the
        // allowed 100: 2000 to 2100 for users and 300000 to 300100 for control objects.
        StringBuilder users = new StringBuilder("2000");
        StringBuilder dims = new StringBuilder("300000");
        for (int i = 1; i <= 100; i++) {
            users.append(',').append(2000 + i);
            dims.append(',').append(300000 + i);
        }
        // Each filter is followed by a print, so its error and the resulting list land in the
        // slice before the next filter. The last filter combines a user with a control object.
        String out = run(seedThen("filter", "print", "filter user.id=" + users, "print",
            "filter dimtype=bos_org dimid.id=" + dims, "print", "filter user.id=1001 dimid.id=100001", "print"));
        // The newline in the start marker matches only the bare filter with no conditions, not one
        // carrying arguments.
        assertShows(between(out, "filter\n", "filter user.id=2000"), "error: “用户”、“权限控制类型”不能同时为空，请至少输入一项。",
            "(0 rows)");
        // Each over-limit search is rejected with its own message and leaves the list empty rather
        // than partly filled.
        assertShows(between(out, "filter user.id=2000", "filter dimtype"), "error: “用户”不能超过100个。", "(0 rows)");
        assertShows(between(out, "filter dimtype", "filter user.id=1001"), "error: “权限控制对象”不能超过100个。", "(0 rows)");
        // Naming both a user and a control object passes the checks and returns the user's two
        // rows in organization 100001.
        assertShows(after(out, "filter user.id=1001 dimid.id=100001"), "(2 rows)");
    }

    @Test
    public void aSearchHittingTheRowLimitShowsTheTooMuchDataTipAndNoRows() throws Exception {
        // Inserts 99,997 extra bos_org detail rows for user 1002, each with a unique entry id.
        // Together with the three rows the type search already finds, the search then matches
        // 100,000 rows.
        String out = run(seedThen(
            "sql INSERT INTO t_perm_userpermdetail (fid, fentryid, fuserid, fdimtype, fdimid, fisincludesub, fbizappid, fentitytypeid,"
                + " fpermitemid) SELECT 'B', CONCAT('BD', X), 1002, 'bos_org', 100000, '0', 'APPGL', 'gl_voucher',"
                + " '47156aff000000ac' FROM SYSTEM_RANGE(1, 99997)",
            "filter dimtype=bos_org", "print"));
        String hit = after(out, "filter dimtype=bos_org");
        // Reaching the limit shows a tip rather than an error, and the list stays at zero rows.
        assertShows(hit, "tip: 数据量过大，请先选择常用条件或右上角快速搜索，缩小查询范围。", "list billlistap of perm_userpermdetail (0 rows)");
    }

    @Test
    public void theControlObjectPickerNeedsAControlTypeFirst() throws Exception {
        // Tries the control-object picker twice in one session, before and after a control type is
        // set in the filter.
        String out = run(seedThen("f7 dimid.id", "print", "filter dimtype=bos_org", "f7 dimid.id", "print"));
        // Without a type the picker stays closed, and a tip asks for the type first.
        assertShows(between(out, "f7 dimid.id", "filter dimtype"), "tip: 请先设置“权限控制类型”。", "picker of dimid.id: not opened");
        String typed = after(out, "filter dimtype=bos_org");
        // Once bos_org is chosen, the picker opens with filters applied and the tip is not shown
        // again.
        assertShows(typed, "picker of dimid.id: filters");
        assertNotShows(typed, "请先设置“权限控制类型”");
    }

    @Test
    public void exportAddsTheCloudAndControlTypeColumns() throws Exception {
        // The export names three extra columns that the list itself does not show.
        String out = run(seedThen("filter user.id=1001", "export cloudnum cloudname import_dimtype", "print"));
        String exported = after(out, "export");
        // Each exported row gains cloud number and name plus the full control-type record.
        // fromtypedesc is empty for rows inserted straight into the table.
        assertShows(exported, "export row: id=UPD2 | user.number=zhangsan",
            "permitem.number=QXX0001 | fromtypedesc= | cloudnum=FI | cloudname=财务云 | import_dimtype=perm_ctrltype{id=CT1, bizobjectid=#bos_org, number=DIM_ORG",
            "permitem.number=QXX0003 | fromtypedesc= | cloudnum=FI | cloudname=财务云 | import_dimtype=perm_ctrltype{id=CT1, bizobjectid=#bos_org, number=DIM_ORG");
    }

    @Test
    public void deleteNeedsASelectionAndRemovesTheSelectedRowWithThePermissionLog() throws Exception {
        // Delete is pressed once before any selection and once after selecting row 0. The two
        // queries then read back the remaining detail rows and the log table.
        String out = run(seedThen("filter user.id=1001", "item tbldel", "print", "select 0", "item tbldel", "print",
            "sql SELECT fentryid FROM t_perm_userpermdetail ORDER BY fentryid",
            "sql SELECT fbusi_type, fop, fform_identity FROM t_perm_log"));
        // Without a selection nothing is removed, and both rows of user 1001 stay listed.
        assertShows(between(out, "item tbldel", "select 0"), "tip: 请至少选择一条数据。", "(2 rows)");
        String deleted = after(out, "select 0");
        // Row 0 of the user search is UPD3. After deletion the list shows only UPD2, the table
        // keeps UPD1 and UPD2, and exactly one delete entry is logged for this form.
        assertShows(deleted, "success: 执行成功（delete）", "list billlistap of perm_userpermdetail (1 rows):\n  0: id=UPD2",
            "0: fentryid=UPD1\n  1: fentryid=UPD2\n  (2 rows)",
            "0: fbusi_type=userdirectlist_del | fop=delete | fform_identity=perm_userpermdetail\n  (1 rows)");
    }

    @Test
    public void theLinkRefusesToOpenTheAdminsOwnPermissions() throws Exception {
        // Gives the logged-in user 10 a direct permission of his own, so a search by user 10 has a
        // row to click.
        String out = run(seedThen(
            "sql INSERT INTO t_perm_userpermdetail (fid, fentryid, fuserid, fdimtype, fdimid, fisincludesub, fbizappid,"
                + " fentitytypeid, fpermitemid) VALUES ('X10', 'XD10', 10, 'bos_org', 100000, '0', 'APPGL', 'gl_voucher',"
                + " '47156aff000000ac')",
            "filter user.id=10", "rowclick 0 user.name", "print"));
        String clicked = after(out, "rowclick 0 user.name");
        // Clicking the user name on one's own row is refused with an error, and the
        // multi-permission form is not opened.
        assertShows(clicked, "error: 不允许给自己授权。");
        assertNotShows(clicked, "form opened: perm_direct_perm_multi");
    }

    @Test
    public void anAssignmentSavedInTheFormIsReadBackByASearch() throws Exception {
        // Closes the list and opens the assignment form for user 1002 in edit mode. It expands the
        // tree from cloud to app to entity, ticks one permission item, adds it and saves. It then
        // reopens the list and searches for that user.
        String out = run(seedThen("close", "open perm_direct_perm_multi paramUserId=1002 status=EDIT",
            "expand tree_allfunctionperm cloud#CLFI", "expand tree_allfunctionperm app#APPAR",
            "expand tree_allfunctionperm entity#ar_bill@APPAR",
            "check tree_allfunctionperm permitem#4715e1f1000000ac@ar_bill|APPAR", "click btn_addnode",
            "item baritem_save tbmain", "close", "list perm_userpermdetail", "filter user.id=1002", "print"));
        String found = after(out, "filter user.id=1002");
        // The saved assignment appears beside the seeded UPD1 and carries a source description,
        // unlike rows inserted by SQL, whose description is empty.
        assertShows(found, "(2 rows)", "user.number=lisi | user.name=李四 | dimtype=bos_org | dimid.number=G01 | dimid.name=集团"
            + " | includesub=false | bizapp.number=ar | bizapp_id=APPAR | entitytype.number=ar_bill | permitem.number=QXX0003"
            + " | fromtypedesc=用户-直接授权", "id=UPD1 | user.number=lisi");
    }
}
