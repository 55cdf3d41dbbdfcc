/*
 * Builds a per-user permission overview report for one dimension type. It gathers role grants
 * (general roles given directly or through user groups, and general roles referenced by business
 * roles given directly or through user groups), direct function, field and data-rule grants,
 * direct function bans, full-function users and admin-group grants. Every branch is an SQL string
 * with a parameter array, read through DbInput or DB.queryDataSet. Role rows are joined with
 * per-role field-permission and data-rule counts, all branches are unioned into one column set,
 * dimension info is joined on, and PermQueryReportUtil orders and filters the result. Role-row
 * totals are checked against MAX_ROWS_4SORT, once inline and once on a shared single-thread pool
 * while the direct-grant queries are built.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.exception.AlgoExceedAllowMaxRows4SortException;
import kd.bos.algo.input.DbInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

/**
 * Report data plugin whose only entry point is query; the label helpers below return localized
 * texts already wrapped as SQL string literals.
 */
public class UserPermOverviewListDataRpt extends AbstractReportListDataPlugin {
    private static final Log logger = LogFactory.getLog(UserPermOverviewListDataRpt.class);
    /**
     * The class name serves as the Algo key and as the prefix of each DbInput name, so the inputs
     * of one query get distinct names.
     */
    private final String algoKey = this.getClass().getName();
    //设置支持的最大数据
    private static final int MAX_ROWS_4SORT = 1000000;

    /**
     * Each label helper wraps a localized text in single quotes so it can be spliced into a select
     * list as a literal, for example "'<label>' as permtype".
     */
    private String directDisFunc(){
        return "'" + ResManager.loadKDString("直接禁权","UserPermOverviewListDataRpt_0","bos-permission-formplugin") + "'";
    }

    private String yes(){
        return "'" + ResManager.loadKDString("是","UserPermOverviewListDataRpt_1","bos-permission-formplugin") + "'";
    }

    private String no(){
        return "'" + ResManager.loadKDString("否","UserPermOverviewListDataRpt_2","bos-permission-formplugin") + "'";
    }

    private String directFunc(){
        return "'" + ResManager.loadKDString("直接授权","UserPermOverviewListDataRpt_3","bos-permission-formplugin") + "'";
    }

    /**
     * The "——" separator sits inside the quotes, so "'<general role>——' || r.fname" yields the
     * label, the separator and the role name in one string.
     */
    private String role(){
        return "'" + ResManager.loadKDString("通用角色","UserPermOverviewListDataRpt_4","bos-permission-formplugin") + "——'";
    }

    private String bizRole(){
        return "'" + ResManager.loadKDString("业务角色","UserPermOverviewListDataRpt_5","bos-permission-formplugin") + "——'";
    }

    private String usrGrp(){
        return "'" + ResManager.loadKDString("用户组","UserPermOverviewListDataRpt_6","bos-permission-formplugin") + "——'";
    }

    private String assign(){
        return "'" + ResManager.loadKDString("分配的","UserPermOverviewListDataRpt_7","bos-permission-formplugin") + "'";
    }

    private String superUser(){
        return "'" + ResManager.loadKDString("全功能用户","UserPermOverviewListDataRpt_8","bos-permission-formplugin") + "'";
    }

    private String adminGroup(){
        return "'" + ResManager.loadKDString("管理员分组授权","UserPermOverviewListDataRpt_9","bos-permission-formplugin") + "——'";
    }

    private String view(){
        return "'" + ResManager.loadKDString("查看","UserPermOverviewListDataRpt_10","bos-permission-formplugin") + "'";
    }

    /**
     * Static and fixed at one thread, so background count tasks from all concurrent report queries
     * share this pool and run one after another.
     */
    private static ThreadPool pool =
            ThreadPools.newFixedThreadPool("UserPermOverviewListDataRpt",1);
    /**
     * Builds every SQL branch, checks row limits, merges the branches into one DataSet and returns
     * it ordered and filtered. The four role inputs share one nine-field schema; the direct, ban,
     * super-user and admin branches use an eight-field schema derived from it later.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam,Object obj) throws Throwable {
        try{
            FilterInfo filterInfo = reportQueryParam.getFilter();
            String selectDimType = filterInfo.getString("selectdimtype");
            // Index 0 and index 1 of the dimension-type pair are bound only in the direct function
            // and field-permission queries; every other query binds selectDimType unchanged.
            String upperCaseDimType = PermCommonUtil.getSuitableDimType(selectDimType)[0];
            String lowerCaseDimType = PermCommonUtil.getSuitableDimType(selectDimType)[1];
            DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection("orgfilter");
            Long dim = filterInfo.getLong("dimfilter");
            DynamicObjectCollection users = filterInfo.getDynamicObjectCollection("userfilter");
            // The org and user selections are turned into strings once and reused by every
            // appendFilters call below.
            String orgFilter = PermQueryReportUtil.idListToStr(orgs);
            String userFilter = PermQueryReportUtil.idListToStr(users);
            // The language name is bound to each flocaleid placeholder, so localized names come
            // out in the caller's language.
            String localeName = RequestContext.get().getLang().name();
            // One builder is reused for all queries; each query clears it with setLength(0) and is
            // read with toString() before the next clear.
            StringBuilder sql = new StringBuilder();
            Algo algo = Algo.create(algoKey);

            // Each role select list returns its columns in this order, so the nine fields must
            // stay aligned with those lists.
            List<Field> permFields = new ArrayList<>(10);
            permFields.add(new Field("userid", DataType.LongType));
            permFields.add(new Field("dimid", DataType.LongType));
            permFields.add(new Field("includesubdim", DataType.StringType));
            permFields.add(new Field("permtype", DataType.StringType));
            permFields.add(new Field("funcperm", DataType.StringType));
            permFields.add(new Field("id4hyperlink", DataType.StringType));
            Field roleIdField = new Field("roleid", DataType.StringType);
            permFields.add(roleIdField);
            Field startTimeField = new Field("starttime", DataType.DateType);
            permFields.add(startTimeField);
            Field endTimeField = new Field("endtime", DataType.DateType);
            permFields.add(endTimeField);
            // Schema for the four role DbInputs: userid, dimid, includesubdim, permtype, funcperm,
            // id4hyperlink, roleid, starttime, endtime.
            RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
            //用户-角色-直接授权（通用角色）

            sql.append("select ")
                    .append("ur.fuserid as userid,ur.forgid as dimid,case when ur.fisincludesuborg='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                    .append(" case when rl.fname is null or rl.fname = '' or rl.fname = ' ' ")
                    .append(" then ").append(role()).append(" || r.fname ")
                    .append(" else ").append(role()).append(" || '“' || rl.fname || '”' end ")
                    .append(" as permtype, ")
                    .append("rl.fname as funcperm, concat('role_', ur.froleid) as id4hyperlink, ur.froleid as roleid, ")
                    .append("ur.fstarttime as starttime,ur.fendtime as endtime ")
                    .append("from t_perm_userrole ur ")
                    .append("join t_perm_role r on (ur.froleid = r.fid) ")
                    .append("left join t_perm_role_l rl on (ur.froleid = rl.fid and rl.flocaleid = ?) ")
                    .append("where ur.fdimtype = ? ")
                    .append("and r.fenable = '1' ")
                    .append(" and r.fgroupid <> '").append("3G8DIP1FPT8X").append("' ");

            // The query just built reads direct user-role grants of enabled roles outside the
            // excluded group. permtype falls back to r.fname when the localized name is null,
            // empty or a single space. Example: rl.fname null and r.fname "Sales" gives "<general
            // role>——Sales". User and dimension conditions are appended after the static where
            // clause.
            PermQueryReportUtil.appendFilters(sql, userFilter, "ur", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ur", "forgid");
            // Placeholder order is the left join's locale first, then the where clause's fdimtype,
            // so the array is {locale, dim type}.
            Object[] params = new Object[]{localeName, selectDimType};
            // A DbInput only describes the query; it is read when algo.createDataSet combines it
            // with other inputs.
            DbInput userRoleInput = new DbInput(algoKey + "_userRoleInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            printSql(sql);

            sql.setLength(0);
            //用户-角色-用户组授权（通用角色）
            sql.append("select ")
                    .append("ugs.fuserid as userid,ugr.fdimid as dimid,case when ugr.fincludesub='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                    .append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign())
                    .append("||").append(role()).append("||'“'||rl.fname||'”' as permtype,")
                    .append("rl.fname as funcperm,concat('role_',ugr.froleid) as id4hyperlink,ugr.froleid as roleid, ")
                    .append("ugr.fstarttime as starttime,ugr.fendtime as endtime ")
                    .append("from t_perm_usrgrprole ugr ")
                    .append("join t_perm_role r on (ugr.froleid = r.fid) ")
                    .append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugr.fusrgrpid ")
                    .append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                    .append("join t_perm_role_l rl on (ugr.froleid = rl.fid and rl.flocaleid = ?) ")
                    .append("where ugr.fdimtype = ?  and r.fenable = '1' ")
                    .append(" and r.fgroupid <> '").append("3G8DIP1FPT8X").append("' ");

            // User-group role grants, one row per group member. Both localized names use inner
            // joins, so a grant whose group or role has no name in the current locale yields no
            // row.
            PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ugr", "fdimid");
            // Three placeholders in text order: user-group locale, role locale, dim type.
            params = new Object[]{localeName, localeName, selectDimType};
            DbInput usrGrpRoleInput = new DbInput(algoKey + "_usrGrpRoleInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            printSql(sql);
            sql.setLength(0);
            //用户-角色-直接授权（业务角色引用的通用角色）
            sql.append("select ")
                    .append("ub.fuserid as userid,bo.forgid as dimid,case when bo.fisincludesuborg='1' then ").append(yes())
                    .append(" else ").append(no()).append(" end as includesubdim,").append(bizRole())
                    .append("||'“'||bl.fname||'”' as permtype,bl.fname as funcperm,concat('bizrole_', bl.fid) as id4hyperlink,bc.froleid as roleid, ")
                    .append("ub.fstarttime as starttime,ub.fendtime as endtime ")
                    .append("from t_perm_userbizrole ub ")
                    .append("join t_perm_bizrole_l bl on (ub.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                    .append("join t_perm_bizroleorg bo on bo.fid = bl.fid ")
                    .append("join t_perm_bizrolecomrole bc on bc.fid = bl.fid ")
                    .append("join t_perm_role r on r.fid = bc.froleid ")
                    .append("where bo.fdimtype = ? ")
                    .append(" and r.fgroupid <> '").append("3G8DIP1FPT8X").append("' ");
            // Business-role grants expanded to their referenced general roles. bizroleorg and
            // bizrolecomrole both join on bl.fid, so a business role with 2 orgs and 3 referenced
            // roles yields 6 rows per user; roleid carries each referenced role for the count
            // join.
            PermQueryReportUtil.appendFilters(sql, userFilter, "ub", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
            // Placeholders: business-role locale, then dim type.
            params = new Object[]{localeName, selectDimType};
            DbInput userBizRoleComRoleInput = new DbInput(algoKey + "_userBizRoleComRoleInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            printSql(sql);
            sql.setLength(0);

            //用户-角色-用户组授权（业务角色引用的通用角色）
            sql.append("select ")
                    .append("ugs.fuserid as userid,bo.forgid as dimid,case when bo.fisincludesuborg='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                    .append(usrGrp()).append("||'“'||ugl.fname||'”'||")
                    .append(assign()).append("||").append(bizRole()).append("||'“'||bl.fname||'”'")
                    .append(" as permtype,bl.fname as funcperm,concat('bizrole_', bl.fid) as id4hyperlink, bc.froleid as roleid,")
                    .append("null as starttime,null as endtime ")
                    .append("from t_perm_usrgrpbizrole ugb ")
                    .append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugb.fusrgrpid ")
                    .append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                    .append("join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                    .append("join t_perm_bizroleorg bo on bo.fid = bl.fid ")
                    .append("join t_perm_bizrolecomrole bc on bc.fid = bl.fid ")
                    .append("join t_perm_role r on r.fid = bc.froleid ")
                    .append("where bo.fdimtype = ? ")
                    .append("and r.fgroupid <> '").append("3G8DIP1FPT8X").append("' ");
            // Same expansion for business roles granted to user groups; this branch has no
            // validity period, so starttime and endtime are selected as null.
            PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
            // Placeholders: user-group locale, business-role locale, dim type.
            params = new Object[]{localeName, localeName, selectDimType};
            DbInput usrGrpBizRoleComRoleInput = new DbInput(algoKey + "_usrGrpBizRoleComRoleInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            printSql(sql);

            // Both inputs share rowMeta, so the combined DataSet holds the general-role rows of
            // both sources.
            DataSet userRoleRelateDs = algo.createDataSet(new Input[]{userRoleInput, usrGrpRoleInput});
            // Collects every distinct roleid from both role DataSets; the count query below runs
            // only for these ids.
            Set<String> roleIds = new HashSet<>(10);
            int count = 0;
            // The loop walks a copy so userRoleRelateDs itself remains available for the join
            // below.
            if (!userRoleRelateDs.isEmpty()) {
                for (Row row : userRoleRelateDs.copy()) {
                    roleIds.add(row.getString("roleid"));
                    count++;
                }
                // count runs across both role DataSets. For example, 600,000 general-role rows
                // pass this check, but 500,000 business-role rows then bring the total to
                // 1,100,000 and the second check throws.
                if (count > MAX_ROWS_4SORT) {
                    throw new AlgoExceedAllowMaxRows4SortException();
                }
            }
            // Business-role rows are combined separately from general-role rows because they are
            // grouped per business role before union.
            DataSet userBizRoleRoleRelateDs = algo.createDataSet(new Input[]{userBizRoleComRoleInput, usrGrpBizRoleComRoleInput});
            if (!userBizRoleRoleRelateDs.isEmpty()) {
                for (Row row : userBizRoleRoleRelateDs.copy()) {
                    roleIds.add(row.getString("roleid"));
                    count++;
                }
                if (count > MAX_ROWS_4SORT) {
                    throw new AlgoExceedAllowMaxRows4SortException();
                }
            }

            //查询每个角色有多少个字段权限与数据权限
            boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
            // Stays null when no role rows were found; the joins that use it run only when their
            // role DataSet is non-empty.
            DataSet roleFieldPermAndDataRule = null;
            if (!roleIds.isEmpty()) {
                sql.setLength(0);
                // The flag selects which data-rule tables count toward a role: the role-level rule
                // and property-rule tables, or the older rule-set and entry chain.
                if (hasEnableRoleDataRuleNewModel) {
                    // Each joined row scores 1 or 0 per kind, and the outer sum adds them per
                    // role. Fan-out from the left joins counts rows, not distinct items: a role
                    // with one enabled field scheme and two enabled rules yields 2 and 2. Only
                    // zero versus non-zero is used later.
                    sql.append("select roleid,sum(fieldpermcount) as fieldpermcount,sum(datarulecount) as datarulecount ")
                            .append("from (select ")
                            .append("r.fid as roleid,")
                            .append("case when (fpd.fid is null and fs.fid is null) then 0 else 1 end as fieldpermcount,")
                            .append("case when dr.fid is null then 0 else 1 end as datarulecount ")
                            .append("from t_perm_role r ")
                            .append("left join t_perm_rolefieldscheme rfs on rfs.froleid = r.fid ")
                            .append("left join t_perm_fieldscheme fs on (rfs.ffieldpermschemeid = fs.fid and fs.fenable = '1') ")
                            .append("left join t_perm_rolefieldperm rfp on rfp.froleid = r.fid ")
                            .append("left join t_perm_fieldpermdetail fpd on rfp.ffieldpermid = fpd.fid ")
                            .append("left join t_perm_roledatarule rdr on rdr.froleid = r.fid ")
                            .append("left join t_perm_roledatarule_prop rdrp on rdrp.froleid = r.fid ")
                            .append("left join t_perm_datarule dr on ((rdr.fdataruleid = dr.fid or rdrp.fdataruleid = dr.fid) and dr.fenable = '1') ")
                            .append("where r.fid in ").append(idSetToStr(roleIds)).append(" ) as T group by T.roleid");

                } else {
                    // Data rules reached through rule sets, their entries and property entries
                    // count only when enabled and marked fisdetail = '1'.
                    sql.append("select roleid,sum(fieldpermcount) as fieldpermcount,sum(datarulecount) as datarulecount ")
                            .append("from (select ")
                            .append("r.fid as roleid,")
                            .append("case when (fpd.fid is null and fs.fid is null) then 0 else 1 end as fieldpermcount,")
                            .append("case when dr.fid is null then 0 else 1 end as datarulecount ")
                            .append("from t_perm_role r ")
                            .append("left join t_perm_rolefieldscheme rfs on rfs.froleid = r.fid ")
                            .append("left join t_perm_fieldscheme fs on (rfs.ffieldpermschemeid = fs.fid and fs.fenable = '1') ")
                            .append("left join t_perm_rolefieldperm rfp on rfp.froleid = r.fid ")
                            .append("left join t_perm_fieldpermdetail fpd on rfp.ffieldpermid = fpd.fid ")
                            .append("left join t_perm_roledatarules rdr on rdr.froleid = r.fid ")
                            .append("left join t_perm_datarules_entry drse on (rdr.fdatarulesid = drse.fid) ")
                            .append("left join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
                            .append("left join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid) ")
                            .append("left join t_perm_datarule dr on ((drp.fdataruleid = dr.fid or dre.fdataruleid = dr.fid) and dr.fisdetail = '1' and dr.fenable = '1') ")
                            .append("where r.fid in ").append(idSetToStr(roleIds)).append(" ) as T group by T.roleid");
                }
                // No parameter array is passed because the role ids are written into the SQL text
                // by idSetToStr.
                roleFieldPermAndDataRule = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString());
            }

            // Shared projection for both role branches: a count of 0 becomes an empty string and
            // any other count becomes the "view" label, giving the same columns in both branches.
            String selectSql  = "select userid, dimid, includesubdim, permtype, funcperm, id4hyperlink,"
                    + "case when fieldpermcount = 0 then '' else " + view() + " end as fieldperm,"
                    + "case when datarulecount = 0 then '' else " + view() + " end as datarule,"
                    + "starttime, endtime";

            DataSet userRolePermDs = null;
            if (!userRoleRelateDs.isEmpty()) {
                // The left join keeps each grant row even when the role has no count row; roleid
                // is dropped here because later branches do not carry it.
                userRolePermDs = userRoleRelateDs.leftJoin(roleFieldPermAndDataRule)
                        .on("roleid", "roleid")
                        .select(new String[]{"userid", "dimid", "includesubdim", "permtype", "funcperm", "id4hyperlink", "fieldpermcount", "datarulecount", "starttime", "endtime"})
                        .finish();

                userRolePermDs = userRolePermDs.executeSql(selectSql );
            }

            DataSet userBizRolePermDs = null;
            if (!userBizRoleRoleRelateDs.isEmpty()) {
                userBizRolePermDs = userBizRoleRoleRelateDs.leftJoin(roleFieldPermAndDataRule)
                        .on("roleid", "roleid")
                        .select(new String[]{"userid", "dimid", "includesubdim", "permtype", "funcperm", "id4hyperlink", "fieldpermcount", "datarulecount", "starttime", "endtime"})
                        .finish();
                // Grouping by every output column except the counts merges the rows of one
                // business-role grant that came from several referenced roles. Referenced roles A
                // with 0 field permissions and B with 2 sum to 2, so the grant shows "view" once.
                userBizRolePermDs = userBizRolePermDs.groupBy(new String[]{"userid", "dimid", "includesubdim", "id4hyperlink", "permtype", "funcperm", "starttime", "endtime"})
                        .sum("fieldpermcount").sum("datarulecount").finish();
                userBizRolePermDs = userBizRolePermDs.executeSql(selectSql );
            }

            // When only business-role rows exist they become the role result; when neither branch
            // has rows the role result stays null.
            if (userRolePermDs != null && userBizRolePermDs != null) {
                userRolePermDs = userRolePermDs.union(userBizRolePermDs);
            } else if (userRolePermDs == null) {
                userRolePermDs = userBizRolePermDs;
            }
            Future<Boolean> future = null;
            if (userRolePermDs != null) {
                // The count task gets its own copy, so userRolePermDs can still be unioned into
                // the result later.
                DataSet tempSet = userRolePermDs.copy();
                // 后台统计角色授权结果行数，超过上限时返回true
                future = pool.submit(() -> {
                    int dataCount = 0;
                    for(Row row : tempSet){
                        // Stops at the first row beyond the limit instead of reading the whole
                        // DataSet.
                        if (++dataCount > MAX_ROWS_4SORT) {
                            return true;
                        }
                    }
                    return false;
                });
            }
            //用户直接授权（功能权限与字段权限）
            sql.setLength(0);
            // Direct function grants carry the direct-grant label in both permtype and funcperm.
            sql.append("select ")
                    .append("up.fuserid as userid,up.forgid as dimid,case when up.fisincludesuborg='1' then ") .append(yes()) .append(" else ")
                    .append(no()).append(" end as includesubdim,").append(directFunc()).append(" as permtype,")
                    .append(directFunc()).append(" as funcperm ")
                    .append("from t_perm_userperm up ")
                    .append("where up.fdimtype = ?  ");
            PermQueryReportUtil.appendFilters(sql, userFilter, "up", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "up", "forgid");
            // This query binds index 0 of the dimension-type pair.
            params = new Object[]{upperCaseDimType};
            DataSet userDirectFuncPermDs = DB.queryDataSet(algoKey + "_userDirectFuncPermDs", DBRoute.permission, sql.toString(), params);

            sql.setLength(0);
            // Columns carry a "2" suffix so the full join below can tell them apart from the
            // function-grant columns with the same meaning.
            sql.append("select ")
                    .append("ufp.fuserid as userid2,ufp.forgid as dimid2,case when ufp.fisincludesuborg='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim2,").append(view()).append(" as fieldperm ")
                    .append("from t_perm_userfieldperm ufp ")
                    .append("where ufp.fdimtype = ? ");
            PermQueryReportUtil.appendFilters(sql, userFilter, "ufp", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ufp", "forgid");
            // SQL union removes duplicate rows, so a user with both a field permission and an
            // enabled field scheme on the same dimension and sub-dimension flag gets one "view"
            // row.
            sql.append(" union ")
                    .append("select ")
                    .append("ufs.fuserid as userid2,ufs.fdimid as dimid2,case when ufs.fincludesub='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim2,").append(view()).append(" as fieldperm ")
                    .append("from t_perm_userfieldscheme ufs ")
                    .append("join t_perm_fieldscheme fs on (ufs.ffieldpermschemeid = fs.fid and fs.fenable = '1')")
                    .append("where ufs.fdimtype = ? ");
            PermQueryReportUtil.appendFilters(sql, userFilter, "ufs", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ufs", "fdimid");
            // The first placeholder (t_perm_userfieldperm) takes index 0 of the pair and the
            // second (t_perm_userfieldscheme) takes index 1.
            params = new Object[]{upperCaseDimType, lowerCaseDimType};
            DataSet userDirectFieldPermDs = DB.queryDataSet(algoKey + "_userDirectFieldPermDs", DBRoute.permission, sql.toString(), params);

            //用户直接授权（数据权限）
            sql.setLength(0);
            // Direct data rules count only when the rule is enabled and marked fisdetail = '1';
            // the union with property rules also drops duplicate rows.
            sql.append("select ")
                    .append("ud.fuserid as userid2,ud.fdimid as dimid2,case when ud.fisincludesub='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim2,").append(view()).append(" as datarule ")
                    .append("from t_perm_userdatarule ud ")
                    .append("join t_perm_datarule dr on (ud.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                    .append("where ud.fdimtype = ? ");
            PermQueryReportUtil.appendFilters(sql, userFilter, "ud", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ud", "fdimid");
            sql.append(" union ")
                    .append("select ")
                    .append("udp.fuserid as userid2,udp.fdimid as dimid2,case when udp.fisincludesub='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim2,").append(view()).append(" as datarule ")
                    .append("from t_perm_userdatarule_prop udp ")
                    .append("join t_perm_datarule dr on (udp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                    .append("where udp.fdimtype = ? ");
            PermQueryReportUtil.appendFilters(sql, userFilter, "udp", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "udp", "fdimid");
            // Both halves of the union filter on the selected dimension type as given.
            params = new Object[]{selectDimType,selectDimType};
            DataSet userDirectDataRuleDs = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), params);

            // get() waits for the background count. A true result throws the same limit exception
            // as the inline checks, after the direct queries have been prepared.
            if (future != null && future.get()) {
                throw new AlgoExceedAllowMaxRows4SortException();
            }

            /** 直接授权（包括功能权限、字段权限、数据权限） */
            DataSet userDirectPermDs = null;
            // Field and data-rule rows are merged only when direct function rows exist; otherwise
            // userDirectPermDs stays null and no direct-grant rows are reported.
            if (!userDirectFuncPermDs.isEmpty()) {
                userDirectPermDs = userDirectFuncPermDs;
                if (!userDirectFieldPermDs.isEmpty()) {
                    // A full join on user, dimension and sub-dimension flag keeps rows from either
                    // side; the side without a match has null keys, which the rebuild loop below
                    // fills from the other side.
                    userDirectPermDs = userDirectPermDs.fullJoin(userDirectFieldPermDs)
                            .on("userid","userid2")
                            .on("dimid","dimid2")
                            .on("includesubdim","includesubdim2")
                            .select(new String[]{"userid","userid2","dimid","dimid2","includesubdim","includesubdim2","permtype","funcperm","fieldperm"})
                            .finish();
                } else {
                    // Adds an empty fieldperm column so the later data-rule join and the rebuild
                    // loop find the same columns in both cases.
                    userDirectPermDs = userDirectPermDs.addField("''","fieldperm");
                }

                if (!userDirectDataRuleDs.isEmpty()) {
                    userDirectPermDs = userDirectPermDs.fullJoin(userDirectDataRuleDs)
                            .on("userid","userid2")
                            .on("dimid","dimid2")
                            .on("includesubdim","includesubdim2")
                            .select(new String[]{"userid","userid2","dimid","dimid2","includesubdim","includesubdim2","permtype","funcperm","fieldperm","datarule"})
                            .finish();
                } else {
                    // Adds an empty datarule column when there are no direct data rules, for the
                    // same reason.
                    userDirectPermDs = userDirectPermDs.addField("''","datarule");
                }
            }
            // Removing the same Field instances leaves userid, dimid, includesubdim, permtype,
            // funcperm, id4hyperlink, and adding the two new fields gives the eight columns used
            // by the direct, ban, super-user and admin branches.
            permFields.remove(roleIdField);
            permFields.remove(startTimeField);
            permFields.remove(endTimeField);
            permFields.add(new Field("fieldperm", DataType.StringType));
            permFields.add(new Field("datarule", DataType.StringType));
            rowMeta = new RowMeta(permFields.toArray(new Field[0]));
            if (userDirectPermDs != null) {
                DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(rowMeta);
                // Each key is taken from the unsuffixed column when it is non-empty, otherwise
                // from the "2" column. A field-only row with userid null and userid2 "100" gets
                // user 100; id4hyperlink is empty because direct grants have no linked role.
                for(Row row : userDirectPermDs){
                    dataSetBuilder.append(new Object[]{
                            (StringUtils.isNotEmpty(row.getString("userid")) ? row.getString("userid") : row.getString("userid2")),
                            (StringUtils.isNotEmpty(row.getString("dimid")) ? row.getString("dimid") : row.getString("dimid2")),
                            (StringUtils.isNotEmpty(row.getString("includesubdim")) ? row.getString("includesubdim") : row.getString("includesubdim2")),
                            row.getString("permtype"),
                            row.getString("funcperm"),
                            "",
                            row.getString("fieldperm"),
                            row.getString("datarule")
                    });
                }
                // The rebuilt DataSet has the eight-column schema, so it can be unioned with the
                // ban, super-user and admin inputs.
                userDirectPermDs = dataSetBuilder.build();
            }


            //禁权功能-直接禁权
            sql.setLength(0);
            // distinct gives one ban row per user, dimension and sub-dimension flag, however many
            // functions are banned there.
            sql.append("select distinct ")
                    .append("dp.fuserid as userid,dp.forgid as dimid,case when dp.fisincludesuborg='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                    .append(directDisFunc()).append(" as permtype,").append(directDisFunc()).append(" as funcperm,'' as id4hyperlink, '' as fieldperm,'' as datarule ")
                    .append("from t_perm_disfunperm dp ")
                    .append("where dp.fdimtype = ? ");
            PermQueryReportUtil.appendFilters(sql, userFilter, "dp", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "dp", "forgid");
            params = new Object[]{selectDimType};
            DbInput userDisPermInput = new DbInput(algoKey + "_userDisPermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            printSql(sql);
            sql.setLength(0);

            //超级用户
            sql.append("select su.fuserid as userid,0 as dimid,'' as includesubdim,")
                    .append(superUser()).append(" as permtype,'' as funcperm,'' as id4hyperlink, '' as fieldperm,'' as datarule ")
                    .append("from t_perm_superuser su ")
                    .append("join t_sec_user u on u.fid=su.fuserid ")
                    .append("where 1=1 ");
            // Full-function users are not tied to a dimension, so dimid is 0 and includesubdim is
            // empty; the join to t_sec_user keeps only users present in that table.
            PermQueryReportUtil.appendFilters(sql, userFilter, "su", "fuserid");
            // The query has no placeholders, so null is passed as the parameter array.
            DbInput superUserInput = new DbInput(algoKey + "_superUserInput", DBRoute.permission.getRouteKey(), sql.toString(), null, rowMeta);
            printSql(sql);
            sql.setLength(0);

            //管理员分组授权
            sql.append("select ua.fuserid as userid,0 as dimid,'' as includesubdim,")
                    .append(" case when al.fname is null or al.fname = '' or al.fname = ' ' ")
                    .append(" then ").append(adminGroup()).append(" || a.fname ")
                    .append(" else ").append(adminGroup()).append(" || '“' || al.fname || '”' end ")
                    .append("as permtype, ")
                    .append("'' as funcperm,'' as id4hyperlink, '' as fieldperm,'' as datarule ")
                    .append("from t_perm_useradmingroup ua ")
                    .append("join t_sec_user u on u.fid=ua.fuserid ")
                    .append("join t_perm_admingroup a on a.fid=ua.fadmingroupid ")
                    .append("join t_perm_adminscheme ac on ac.fid = a.fadminscheme ")
                    .append("left join t_perm_admingroup_l al on (al.fid=a.fid and al.flocaleid = ?) ")
                    .append("where ac.fenable = '1' ");
            // Admin-group grants count only under enabled admin schemes; the group name falls back
            // to a.fname in the same way as the role names.
            PermQueryReportUtil.appendFilters(sql, userFilter, "ua", "fuserid");
            params = new Object[]{localeName};
            DbInput userAdminInput = new DbInput(algoKey + "_userAdminInput", DBRoute.permission
                    .getRouteKey(), sql.toString(), params, rowMeta);
            printSql(sql);
            // These three inputs share the eight-column rowMeta.
            DataSet result = algo.createDataSet(new Input[]{superUserInput, userAdminInput
                    , userDisPermInput});

            // The direct-grant rows are unioned while the result still has eight columns, before
            // the time columns are added.
            if(userDirectPermDs!= null) {
                result = result.union(userDirectPermDs);
            }
            // starttime and endtime are added as nulls so the eight-column rows match the
            // ten-column role rows in the union below.
            result = result.addField("null","starttime");
            result = result.addField("null","endtime");

            if(userRolePermDs != null) {
                result = result.union(userRolePermDs);
            }

            // Rows for user ids 1, 2 and 3 are removed from every branch at this point.
            result = result.filter("userid not in (1,2,3)");

            // The left join replaces dimid with dimtypenum and dimtypename and keeps each row even
            // when dimInfoDs has no row for its dimid.
            DataSet dimInfoDs = PermQueryReportUtil.getDimInfoDs(selectDimType, orgFilter, dim, algoKey);
            result = result.leftJoin(dimInfoDs)
                    .on("dimid","dimid")
                    .select(new String[]{"userid", "dimtypenum", "dimtypename", "includesubdim", "permtype", "funcperm", "id4hyperlink", "fieldperm", "datarule", "starttime", "endtime"})
                    .finish();

            // Every row gets the same display name of the selected dimension type as a literal
            // column.
            result = result.addField("'" + PermCommonUtil.getDimTypeName(selectDimType) + "'", "dimtype");
            // The final ordering and filtering uses userid, then dimtypenum, as the sort keys.
            return PermQueryReportUtil.orderByAndFilterResult(reportQueryParam, result, new String[]{"userid", "dimtypenum"
                    });
        }catch (Exception e){
            // The exception is logged and rethrown unchanged, so the caller still receives the
            // original failure.
            logger.warn("权限报表跳转错误临时排查日志", e);
            throw e;
        }
    }
    private void printSql(StringBuilder sql) {

    }

    /**
     * 将主键集合转化为in后面的条件String
     */
    public static String idSetToStr(Set<String> set){

        try{
            // A null or empty set gives "('')", so the generated "in" clause is still complete.
            if (set == null || set.isEmpty()) {
                return "('')";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("(");
            for (String id : set) {
                // Each id is quoted and followed by a comma, and the last comma is dropped below.
                // {"10","20"} becomes ('10','20'), in the set's iteration order.
                sb.append('\'').append(id).append('\'').append(',');
            }
            sb.deleteCharAt(sb.length() - 1).append(')');
            return sb.toString();
        }catch (Exception e){
            // Logs and rethrows the same exception to the caller.
            logger.warn("权限报表跳转错误临时排查日志", e);
            throw e;
        }
    }
}
