/*
 * Runs the permission reports by script against the report example data as user 10 and checks
 * their printed rows. Where a case needs it, a test first changes the seeded tables. It may remove
 * localized names, add a business role or blacklist a cloud, app and form. It then runs a report
 * with filters and asserts on the row count and labelled cells, including the overview's user
 * limit and its drill-down.
 */
package kd.bos.permission.formplugin.query;

import org.junit.Test;

import kd.bos.permission.formplugin.ScriptTestBase;

/** The seven permission reports, each run by its query on the filters that the script gives. */
public class ReportJobsTest extends ScriptTestBase {

    /**
     * Seeds the report data and logs in as user 10 ahead of the given lines.
     */
    private static String report(String... lines) throws Exception {
        String[] all = new String[lines.length + 2];
        all[0] = "sqlfile examples/reports-data.sql";
        all[1] = "login 10";
        System.arraycopy(lines, 0, all, 2, lines.length);
        return run(all);
    }

    @Test
    public void roleReportRefusesEmptyFiltersThenShowsFunctionsRulesAndFields() throws Exception {
        // A run with no filters must be refused, and a second run filtered on role ROLEVIEW must
        // then succeed.
        String out = report("report role_perm_report", "print", "report role_perm_report selectrole=ROLEVIEW", "print");
        assertShows(out, "error: “通用角色”、“业务对象”不能同时为空，请至少输入一项。");
        assertShows(after(out, "report role_perm_report selectrole=ROLEVIEW"), "role_perm_report: 4 rows",
            "datarulename=我有权组织的物料 | datarule=( 创建组织 我有权的组织 或者 创建人 当前用户 )",
            "datarule=编码 等于 E | propkey=创建组织", "ctrlfield=名称 | ctrlmode=禁止编辑");
    }

    @Test
    public void aMyAuthorizedRuleInDoubleBracketsIsStillRelabelled() throws Exception {
        // Doubles both brackets in rule 5002 by replacing the bracket entries in its stored rule
        // text. The printed rule must then sit inside double brackets and still carry the
        // relabelled condition.
        String out = report("sql UPDATE t_perm_datarule SET frule = REPLACE(REPLACE(frule, '\"leftBracket\":\"(\"',"
                + " '\"leftBracket\":\"((\"'), '\"rightBracket\":\")\"', '\"rightBracket\":\"))\"') WHERE fid = 5002",
            "report role_perm_report selectrole=ROLEVIEW", "print");
        assertShows(out, "datarule=(( 创建组织 我有权的组织 或者 创建人 当前用户 ))");
    }

    @Test
    public void bizRoleReportShowsGrantedSupplementedAndDisabledPermissions() throws Exception {
        // Business role 6001 gives eight rows covering granted, supplementary and disabled
        // permissions.
        String out = report("report bizrole_perm_report selectbizrole=6001", "print");
        assertShows(out, "bizrole_perm_report: 8 rows", "permstatus=有权 | permtype=补充权限",
            "permtype=通用角色——“采购员”", "permstatus=禁用 | permtype=禁用权限");
    }

    @Test
    public void withNoBusinessRoleChosenARoleWithOnlySupplementaryPermissionsIsShown() throws Exception {
        // Adds business role 6002 with its localized name, an organization entry on 100001 and one
        // supplementary permission. It then runs the report filtered only by that organization.
        String out = report("sql INSERT INTO t_perm_bizrole (fid, fnumber, fname, fenable) VALUES (6002, 'BR02', '仓管', '1')",
            "sql INSERT INTO t_perm_bizrole_l (fpkid, fid, flocaleid, fname) VALUES ('br2', 6002, 'zh_CN', '仓管')",
            "sql INSERT INTO t_perm_bizroleorg (fentryid, fid, fdimtype, forgid, fisincludesuborg)"
                + " VALUES (3, 6002, 'bos_org', 100001, '0')",
            "sql INSERT INTO t_perm_bizroleperm (fentryid, fid, fbizappid, fentitytypeid, fpermitemid)"
                + " VALUES (2, 6002, 'APP_BD', 'bd_material', '47150e89000000ac')",
            "report bizrole_perm_report orgs=100001", "print");
        // Both business roles appear, nine rows in all, and 6002's supplementary row is fully
        // labelled.
        assertShows(out, "bizrole_perm_report: 9 rows", "number=BR01 | name=采购主管",
            "number=BR02 | name=仓管 | dimtypenum=E | dimtypename=华东公司 | includesubdim=否 | cloud=基础服务云"
                + " | app=基础资料 | entity=bd_material 物料 | funcpermitem=47150e89000000ac 查看 | permstatus=有权 | permtype=补充权限");
    }

    @Test
    public void bizRoleReportKeepsARoleAndItsCommonRoleWithoutANameInTheLanguage() throws Exception {
        // Deleting the localized names of business role 6001 and common role ROLEBUYER must not
        // drop any of the eight rows.
        String out = report("sql DELETE FROM t_perm_bizrole_l WHERE fid = 6001",
            "sql DELETE FROM t_perm_role_l WHERE fid = 'ROLEBUYER'", "report bizrole_perm_report selectbizrole=6001", "print");
        assertShows(out, "bizrole_perm_report: 8 rows", "number=BR01 | name=采购主管", "permtype=通用角色——“采购员”");
    }

    @Test
    public void thePickersLeaveOutTheEditionsBlackListedCloudAppAndForm() throws Exception {
        // Blacklists one cloud, one app and one form under APP_BD. It then opens the cloud, app
        // and form pickers of the role report.
        String out = report("sql INSERT INTO t_bas_stdblacklist (ftype, fnumber, fparent) VALUES ('cloud', 'CLOUD_SCM', ' '),"
                + " ('app', 'APP_PM', ' '), ('form', 'bd_supplier', 'APP_BD')", "report role_perm_report",
            "report f7 selectcloud", "report f7 selectapp", "report f7 selectentitytype", "print");
        // Entries that are not blacklisted stay in the pickers.
        assertShows(out, "picker:   CLOUD_BD | bdcloud", "picker:   APP_BD | bd", "picker:   bd_material");
        assertNotShows(out, "picker:   CLOUD_SCM", "picker:   APP_PMX", "picker:   bd_supplier", "picker:   pm_purorder");
    }

    @Test
    public void operationRuleReportFiltersByAppAndEnableStatus() throws Exception {
        // Runs the operation rule report filtered first by app APP_BD, then by enable status 2.
        String out = report("report operationrule_perm_report appfilter=APP_BD", "print",
            "report operationrule_perm_report enablestatus=2", "print");
        assertShows(after(out, "report operationrule_perm_report appfilter"), "operationrule_perm_report: 2 rows",
            "oprulename=只能审核华东公司的物料 | operation=审核 | operationkey=audit | enable=是 | oprule=创建组织 等于 华东公司");
        String disabled = after(out, "report operationrule_perm_report enablestatus=2");
        // Status 2 yields one rule and leaves out the audit rule shown for APP_BD.
        assertShows(disabled, "operationrule_perm_report: 1 rows", "oprulename=只能禁用本人创建的数据");
        assertNotShows(disabled, "只能审核华东公司的物料");
    }

    @Test
    public void userPermissionReportShowsRoleDirectDeniedAndUserGroupRows() throws Exception {
        // Reports user 1002 with permission status 0, then user 1004, whose rows come through a
        // user group.
        String out = report("report userspermreport users=1002 selectpermstatus=0", "print",
            "report userspermreport users=1004", "print");
        assertShows(out, "userspermreport: 4 rows", "permtype=通用角色——“物料查看” | permstatus=有权",
            "permtype=直接禁权 | permstatus=禁用", "permtype=直接授权 | permstatus=有权");
        assertShows(after(out, "report userspermreport users=1004"),
            "permtype=用户组——“采购组”分配的通用角色——“物料查看” | permstatus=有权");
    }

    @Test
    public void aBusinessRoleWithoutANameInTheLanguageKeepsItsRowsForTheUserAndTheGroup() throws Exception {
        // Removes business role 6001's localized names, then reports user 1003 and user 1004.
        String out = report("sql DELETE FROM t_perm_bizrole_l WHERE fid = 6001", "report userspermreport users=1003",
            "print", "report userspermreport users=1004", "print");
        // Keeps only the output before the second report so that the first user's rows are checked
        // alone. If that marker is absent, indexOf returns -1 and substring throws.
        String user = out.substring(0, out.indexOf("> report userspermreport users=1004"));
        assertShows(user, "userspermreport: 6 rows", "permtype=业务角色——“采购主管”补充权限",
            "permtype=业务角色——“采购主管” 包含的通用角色——“采购员”");
        assertShows(after(out, "report userspermreport users=1004"), "userspermreport: 7 rows",
            "permtype=用户组——“采购组”分配的业务角色——“采购主管”补充权限",
            "permtype=用户组——“采购组”分配的业务角色——“采购主管” 包含的通用角色——“采购员”");
    }

    @Test
    public void fieldPermissionReportFiltersByControlMode() throws Exception {
        // Control mode 10 keeps three rows, all in the view-restricted mode, and no
        // edit-restricted row.
        String out = report("report perm_fieldperm_report users=1001,1002 controlmode=10", "print");
        assertShows(out, "perm_fieldperm_report: 3 rows", "ctrlmode=禁止查看");
        assertNotShows(out, "ctrlmode=禁止编辑");
    }

    @Test
    public void dataRuleReportFollowsUserGroupsToBusinessAndCommonRoles() throws Exception {
        // User 1004's data rules must be traced through the group to both the business role's
        // common role and the directly assigned common role.
        String out = report("report perm_datarule_report users=1004", "print");
        assertShows(out, "permtype=用户组——“采购组”分配的业务角色——“采购主管” 包含的通用角色——“采购员”",
            "permtype=用户组——“采购组”分配的通用角色——“物料查看”");
    }

    @Test
    public void oldDataRuleReportKeepsARoleWithoutANameInTheLanguage() throws Exception {
        // Turns on the old data rule setting in every row and removes ROLEBUYER's localized name;
        // the single row must remain.
        String out = report("sql UPDATE t_perm_olddataruleenable SET fenable_olddatarule = '1'",
            "sql DELETE FROM t_perm_role_l WHERE fid = 'ROLEBUYER'", "report perm_datarule_report users=1004", "print");
        assertShows(out, "perm_datarule_report: 1 rows", "entity=bd_material 物料 | datarulepermitem=47150e89000000ac 查看");
    }

    @Test
    public void overviewRefusesTooManyUsersAndDrillsDownToTheRoleReport() throws Exception {
        // Adds users 2001 through 2101, which is 101 users. A user filter over that range with no
        // organization therefore exceeds the limit of 100.
        String out = report("sql INSERT INTO t_sec_user (fid, fnumber, fusername) SELECT X, 'u' || X, 'u' || X"
                + " FROM SYSTEM_RANGE(2001, 2101)",
            "report userperm_overview_report userfilter=2001..2101", "print",
            "report userperm_overview_report orgfilter=100001,100002 userfilter=1001,1002,1003", "print",
            "report link 1 funcperm", "print");
        assertShows(out, "error: “组织”为空时，“用户”数量不能超过100。", "userperm_overview_report: 8 rows",
            "permtype=通用角色——“采购员” | funcperm=采购员");
        // Drilling from row 1's function permission cell opens the role report for R01 with six
        // rows.
        assertShows(after(out, "report link 1 funcperm"), "role_perm_report: 6 rows", "number=R01 | name=采购员");
    }

    @Test
    public void theOverviewQueriesAgainAfterADrillDown() throws Exception {
        // Drills into row 2's user and closes that form, then queries the overview again. The
        // rerun must return the same eight rows without the empty-filter error.
        String out = report("report userperm_overview_report orgfilter=100001,100002 userfilter=1001,1002,1003",
            "report link 2 userid", "close", "report query", "print");
        assertShows(after(out, "report query"), "[userperm_overview_report] report: userperm_overview_report: 8 rows");
        assertNotShows(after(out, "report query"), "不能同时为空");
    }
}
