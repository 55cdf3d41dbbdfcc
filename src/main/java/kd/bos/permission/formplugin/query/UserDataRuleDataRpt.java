/*
 * Builds a report of the data rules that reach each user, and through which grant path. `query`
 * turns the report filter into SQL fragments and builds one select per path: direct grant, role,
 * business role, user-group role and user-group business role. The old data-permission tables are
 * read when that mode is on; otherwise the data-rule tables, plus property-rule tables when the
 * new/edit items are in scope, are read. Every select must emit the same ten columns in the order
 * fixed by the shared `rowMeta`, and one `StringBuilder` is reused and cleared between selects.
 * The combined rows are joined with dimension, cloud/app and entity datasets, given a constant
 * dimension-type name, then sorted and filtered by the report parameters.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DbInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;

/**
 * Report list data plugin; the only entry point is `query`, and the private helpers exist only to
 * feed text into the SQL it assembles.
 */
public class UserDataRuleDataRpt extends AbstractReportListDataPlugin {

    /**
     * Key built from the class name and shared by `Algo.create`, every `DbInput` and the
     * `PermQueryReportUtil` helpers that take a key, so all datasets of one `query` call carry the
     * same key.
     */
    private final String algoKey = this.getClass().getName();

    // 是
    private String yes() {
        // Returns the localized "yes" text wrapped in single quotes so it can be spliced into the
        // CASE expressions as a SQL string literal; each `includesubdim` column uses it as the
        // THEN branch.
        return "'"
                + ResManager.loadKDString("是", "UserDataRuleDataRpt_0", "bos-permission-formplugin", new Object[0])
                + "'";
    }

    // 否
    private String no() {
        // Counterpart of `yes()`, used as the ELSE branch of the same CASE expressions, so a
        // sub-dimension flag of anything other than '1' (including NULL) shows this text.
        return "'"
                + ResManager.loadKDString("否", "UserDataRuleDataRpt_1", "bos-permission-formplugin", new Object[0])
                + "'";
    }

    // 直接授权
    private String directFunc() {
        // Quoted label used alone as the `permtype` column of the direct-grant selects; unlike the
        // role labels it carries no trailing dash, because nothing is concatenated after it.
        return "'" + ResManager.loadKDString("直接授权", "UserDataRuleDataRpt_2", "bos-permission-formplugin", new Object[0])
                + "'";
    }

    // 通用角色
    private String role() {
        // The closing quote comes after the dash, so SQL concatenation produces label——“R1” when
        // followed by ||'“'||rl.fname||'”' with a role name R1.
        return "'" + ResManager.loadKDString("通用角色", "UserDataRuleDataRpt_3", "bos-permission-formplugin",
                new Object[0]) + "——'";
    }

    // 业务角色
    private String bizRole() {
        // Business-role label with the same trailing dash as `role()`; in the business-role
        // selects it is followed by the business-role name and then by `containRole()` plus the
        // role name.
        return "'" + ResManager.loadKDString("业务角色", "UserDataRuleDataRpt_4", "bos-permission-formplugin",
                new Object[0]) + "——'";
    }

    // 包含的通用角色
    private String containRole() {
        // Starts with a space inside the quote, so in "label——“B1” contained-label——“R1”" the
        // contained-role label is set apart from the business-role name B1 that precedes it.
        return "' " + ResManager.loadKDString("包含的通用角色", "UserDataRuleDataRpt_5", "bos-permission-formplugin",
                new Object[0]) + "——'";
    }

    // 用户组
    private String usrGrp() {
        // User-group label that opens the `permtype` of every user-group select; the group name is
        // looked up for the request locale in the group name table, and through a LEFT JOIN.
        return "'" + ResManager.loadKDString("用户组", "UserDataRuleDataRpt_6", "bos-permission-formplugin",
                new Object[0]) + "——'";
    }

    // 分配的
    private String assign() {
        // Placed between the quoted group name and the role label with no separator of its own.
        // The result reads group label——“G1” + this text + role label——“R1”, the two labels
        // running straight together.
        return "'" + ResManager.loadKDString("分配的", "UserDataRuleDataRpt_7", "bos-permission-formplugin",
                new Object[0]) + "'";
    }

    /**
     * Returns an empty one-column dataset when no path was queried, when the union is empty, or
     * when the cloud/app mapping is empty. Otherwise it returns the joined rows after
     * `orderByAndFilterResult`; the second parameter is not read here.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object obj) throws Throwable {

        // Maps logical keys such as "orgfilter" to the real filter field names of the
        // `perm_datarule_report` form; every filter read below looks its field up through this
        // map.
        Map<String, String> fieldNumMap = new HashMap<String, String>(10);
        PermQueryReportUtil.loadFieldNumMap(fieldNumMap, "perm_datarule_report");

        FilterInfo filter = queryParam.getFilter();
        // Each `getDynamicObjectCollection` read returns the rows picked for that filter field;
        // they are turned into strings below before any SQL is written.
        DynamicObjectCollection orgs = filter.getDynamicObjectCollection(fieldNumMap.get("orgfilter"));
        // Single dimension id read as a `Long`; it is passed with `orgFilter` into the
        // dimension-condition overload of `appendFilters` and into `getDimInfoDs`.
        Long dim = filter.getLong(fieldNumMap.get("dimfilter"));
        DynamicObjectCollection users = filter.getDynamicObjectCollection(fieldNumMap.get("userfilter"));
        DynamicObjectCollection entitys = filter.getDynamicObjectCollection(fieldNumMap.get("entityfilter"));
        DynamicObjectCollection apps = filter.getDynamicObjectCollection(fieldNumMap.get("appfilter"));
        DynamicObjectCollection clouds = filter.getDynamicObjectCollection(fieldNumMap.get("cloudfilter"));
        DynamicObjectCollection perms = filter.getDynamicObjectCollection(fieldNumMap.get("permitemfilter"));
        // The chosen dimension type drives four things: the `fdimtype` placeholder of every
        // select, the dimension conditions, the dimension info lookup and the constant `dimtype`
        // name added at the end.
        String selectDimType = filter.getString(fieldNumMap.get("selectdimtype"));
        // The org, user and perm-item selections pass through `idListToStr`, while entities and
        // apps have their own converters; all results are strings that `appendFilters` later
        // splices into WHERE clauses.
        String orgFilter = PermQueryReportUtil.idListToStr(orgs);

        String userFilter = PermQueryReportUtil.idListToStr(users);
        String entityFilter = PermQueryReportUtil.getFilterEntityNumsStr(entitys);
        String appFilter = PermQueryReportUtil.getFilterAppIdsStr(apps);
        // `permFilter` serves twice. It decides the two flags below, and in the data-rule selects
        // it is applied as a condition on the permission item column; the property-rule selects
        // never apply it.
        String permFilter = PermQueryReportUtil.idListToStr(perms);

        String cloudFilter = PermQueryReportUtil.idListToStr(clouds);
        // `appFilter` is recomputed from the cloud filter and its own value. The recomputed value,
        // not the raw app selection, is what every SQL condition and `getCloudAndAppDs` receive.
        appFilter = PermQueryReportUtil.updateAppFilterIfOnlyCloud(cloudFilter, appFilter);

        /*
         * 是否启用老数据权限；老数据权限只按查看权限查询
         */
        boolean enableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        // Plain substring test on the filter text, so it is true when that id appears anywhere in
        // `permFilter`, or when `permFilter` is exactly the string ('').
        boolean containViewPermOrNull = permFilter.contains("47150e89000000ac") || permFilter.equals("('')");
        // Same test for two other ids. When true (and old data rules are off), the five
        // property-rule selects are added to the union; when false they are never built and stay
        // null.
        boolean containNewOrEditPermOrNull = permFilter.contains("47156aff000000ac") || permFilter.contains("4715a0df000000ac") || permFilter.equals("('')");

        // The `Algo` instance is used only to merge the built inputs into one `DataSet` near the
        // end.
        Algo algo = Algo.create(algoKey);
        // Language name of the current request; it is bound to every `flocaleid = ?` placeholder
        // so role, group, business-role and rule names come out in the user's language.
        String localeName = RequestContext.get().getLang().name();
        // One builder is shared by all selects. Each block must call `setLength(0)` before
        // appending, or its text would run on from the previous query.
        StringBuilder sql = new StringBuilder();

        // Column layout shared by every `DbInput`. Each select must alias its columns in exactly
        // this order and with these types: userid, dimid, includesubdim, appid, entity,
        // datarulepermitem, propkey, datarulename, datarule, permtype.
        List<Field> selectFields = new ArrayList<Field>(8);
        selectFields.add(new Field("userid", DataType.LongType));
        selectFields.add(new Field("dimid", DataType.LongType));
        // String rather than boolean because the CASE expression yields the localized yes/no text.
        selectFields.add(new Field("includesubdim", DataType.StringType));
        selectFields.add(new Field("appid", DataType.StringType));
        selectFields.add(new Field("entity", DataType.StringType));
        selectFields.add(new Field("datarulepermitem", DataType.StringType));
        // `propkey` is '' for data-permission and data-rule rows. Property-rule rows fill it with
        // entity number and property key joined by a comma.
        selectFields.add(new Field("propkey", DataType.StringType));
        selectFields.add(new Field("datarulename", DataType.StringType));
        selectFields.add(new Field("datarule", DataType.StringType));
        selectFields.add(new Field("permtype", DataType.StringType));
        // A single `RowMeta` instance is reused for all inputs, so adding a column means changing
        // this list and every select in `query` together.
        RowMeta rowMeta = new RowMeta(selectFields.toArray(new Field[0]));

        /*
         * 直接授权 通用角色 业务角色 包含的通用角色 用户组-角色 用户组-业务角色 各种表信息
         */
        DbInput userDirectDataPermInput = null;
        // Every input starts null and is assigned only in the branch that applies. The final
        // `createDataSet` call must list only inputs that its own branch has set.
        DbInput userDirectDataRuleInput = null;
        DbInput userDirectPropRuleInput = null;
        DbInput userRoleDataPermInput = null;
        DbInput userRoleDataRuleInput = null;
        DbInput userRolePropRuleInput = null;
        DbInput userBizroleDataPermInput = null;
        DbInput userBizroleDataRuleInput = null;
        DbInput userBizrolePropRuleInput = null;
        DbInput usrGrpRoleDataPermInput = null;
        DbInput usrGrpRoleDataRuleInput = null;
        DbInput usrGrpRolePropRuleInput = null;
        DbInput usrGrpBizroleDataPermInput = null;
        DbInput usrGrpBizroleDataRuleInput = null;
        DbInput usrGrpBizrolePropRuleInput = null;
        // Stays null when old data rules are enabled but the perm filter lacks the view id, which
        // leads straight to the empty-result return.
        DataSet allDataDS = null;
        // 若启用老数据权限，且当前 需查询查看权限
        if (enableOldDataRule && containViewPermOrNull) {
            /*
             * 以下 -- 为老数据权限 以下 ** 为新数据权限
             */

            // --直接授权
            /*
             * 此处写死 查看权限 对应的老权限项id，所有查询结果都作为查看权限展示
             */
            sql.append("select ")
                    .append("udp.fuserid as userid,udp.forgid as dimid,case when udp.fisincludesuborg='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                    .append("dpe.fbizappid as appid,dpe.fentitytypeid as entity,'47150e89000000ac' as datarulepermitem,'' as propkey,'' as datarulename,dpe.frule as datarule,")
                    .append(directFunc()).append(" as permtype ").append("from t_perm_userdataperm udp ")
                    .append("join t_perm_datapermentry dpe on (udp.fdatapermid = dpe.fid) ")
                    .append("where udp.fdimtype = ? ");

            // The first four conditions (user, dimension, entity, app) are added after the
            // `fdimtype` placeholder. The old-rule selects never add a permission-item condition,
            // because they all report the one fixed item id.
            PermQueryReportUtil.appendFilters(sql, userFilter, "udp", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "udp", "forgid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "dpe", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sql, appFilter, "dpe", "fbizappid");
            // Only this direct-grant select binds the first element of `getSuitableDimType`; the
            // four role and group selects below bind `selectDimType` itself.
            String[] suitableDimType = PermCommonUtil.getSuitableDimType(selectDimType);
            Object[] params = new Object[] {suitableDimType[0]};
            // The parameter array must follow the order of the ? marks in the text; here there is
            // exactly one, the dimension type in the WHERE clause.
            userDirectDataPermInput =
                new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            // Cleared so the role select below starts from an empty builder.
            sql.setLength(0);

            // --通用角色
            sql.append("select ")
                    .append("ur.fuserid as userid,ur.forgid as dimid,case when ur.fisincludesuborg='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                    .append("dpe.fbizappid as appid,dpe.fentitytypeid as entity,'47150e89000000ac' as datarulepermitem,'' as propkey,'' as datarulename,dpe.frule as datarule,")
                    .append(role()).append("||'“'||rl.fname||'”' as permtype ").append("from t_perm_userrole ur ")
                    .append("join t_perm_role r on (ur.froleid = r.fid) ")
                    .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                    .append("join t_perm_roledataperm rdp on (rdp.froleid = r.fid) ")
                    .append("join t_perm_datapermentry dpe on (rdp.fdatapermid = dpe.fid) ")
                    .append("where r.fenable = '1' and ur.fdimtype = ? ");

            // The role path filters users and dimensions on the user-role row `ur`, while entity
            // and app come from the data-permission entry reached through the role.
            PermQueryReportUtil.appendFilters(sql, userFilter, "ur", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ur", "forgid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "dpe", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sql, appFilter, "dpe", "fbizappid");
            // Two placeholders in text order: the role-name locale in the LEFT JOIN, then the
            // dimension type in WHERE.
            params = new Object[] {localeName, selectDimType};
            userRoleDataPermInput =
                new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            // Cleared before the business-role select is appended.
            sql.setLength(0);

            // --业务角色
            sql.append("select ")
                    .append("ubr.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                    .append("dpe.fbizappid as appid,dpe.fentitytypeid as entity,'47150e89000000ac' as datarulepermitem,'' as propkey,'' as datarulename,dpe.frule as datarule,")
                    .append(bizRole()).append("||'“'||bl.fname||'”'||").append(containRole())
                    .append("||'“'||rl.fname||'”' as permtype ").append("from t_perm_userbizrole ubr ")
                    .append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ")
                    .append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ")
                    .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                    .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                    .append("join t_perm_bizrole br on (ubr.fbizroleid = br.fid ) ")
                    .append("left join t_perm_bizrole_l bl on ( br.fid = bl.fid and bl.flocaleid= ?) ")
                    .append("join t_perm_roledataperm rdp on (rdp.froleid = r.fid) ")
                    .append("join t_perm_datapermentry dpe on (rdp.fdatapermid = dpe.fid) ")
                    .append("where r.fenable = '1' and bro.fdimtype = ? ");
            // For business roles the dimension and its sub-dimension flag come from the business
            // role's org row `bro`, not from the user assignment, so the dimension condition
            // targets `bro.forgid`.
            PermQueryReportUtil.appendFilters(sql, userFilter, "ubr", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "dpe", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sql, appFilter, "dpe", "fbizappid");
            // Three placeholders in text order: role-name locale, business-role-name locale,
            // dimension type. The two locale values are the same, so only the last position is
            // sensitive.
            params = new Object[] {localeName, localeName, selectDimType};
            userBizroleDataPermInput =
                new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            // Cleared before the user-group role select is appended.
            sql.setLength(0);

            // --用户组-角色
            sql.append("select ")
                    .append("ugs.fuserid as userid,ugr.fdimid as dimid,case when ugr.fincludesub='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                    .append("dpe.fbizappid as appid,dpe.fentitytypeid as entity,'47150e89000000ac' as datarulepermitem,'' as propkey,'' as datarulename,dpe.frule as datarule,")
                    .append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||").append(role())
                    .append("||'“'||rl.fname||'”' as permtype ").append("from t_sec_usergroupstaff ugs ")
                    .append("join t_sec_usergroup ug on (ugs.fusergroupid=ug.fid ) ")
                    .append("left join t_sec_usergroup_l ugl on (ug.fid=ugl.fid and ugl.flocaleid = ?) ")
                    .append("join t_perm_usrgrprole ugr on (ugs.fusergroupid = ugr.fusrgrpid) ")
                    .append("join t_perm_role r on (ugr.froleid = r.fid) ")
                    .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                    .append("join t_perm_roledataperm rdp on (rdp.froleid = r.fid) ")
                    .append("join t_perm_datapermentry dpe on (rdp.fdatapermid = dpe.fid) ")
                    .append("where r.fenable = '1' and ugr.fdimtype = ? ");

            // Users are matched through group membership (`ugs`), while the dimension comes from
            // the group-role row `ugr` through its `fdimid` column.
            PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ugr", "fdimid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "dpe", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sql, appFilter, "dpe", "fbizappid");
            // Placeholders: group-name locale, role-name locale, dimension type.
            params = new Object[] {localeName, localeName, selectDimType};
            usrGrpRoleDataPermInput =
                new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            // Cleared before the user-group business-role select is appended.
            sql.setLength(0);

            // --用户组-业务角色
            sql.append("select ")
                    .append("ugs.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                    .append("dpe.fbizappid as appid,dpe.fentitytypeid as entity,'47150e89000000ac' as datarulepermitem,'' as propkey,'' as datarulename,dpe.frule as datarule,")
                    .append(usrGrp()).append("||'“'||ugl.fname||'”'||").append(assign()).append("||")
                    .append(bizRole()).append("||'“'||bl.fname||'”'||").append(containRole())
                    .append("||'“'||rl.fname||'”' as permtype ").append("from t_sec_usergroupstaff ugs ")
                    .append("join t_sec_usergroup ug on (ugs.fusergroupid=ug.fid ) ")
                    .append("left join t_sec_usergroup_l ugl on (ug.fid =ugl.fid and ugl.flocaleid = ?) ")
                    .append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ")
                    .append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ")
                    .append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ")
                    .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                    .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                    .append("join t_perm_bizrole br on (ugb.fbizroleid = br.fid) ")
                    .append("left join t_perm_bizrole_l bl on (br.fid = bl.fid and bl.flocaleid= ?) ")
                    .append("join t_perm_roledataperm rdp on (rdp.froleid = r.fid) ")
                    .append("join t_perm_datapermentry dpe on (rdp.fdatapermid = dpe.fid) ")
                    .append("where r.fenable = '1' and bro.fdimtype = ? ");
            // Both group membership and business-role org are involved: users filter on `ugs`,
            // dimensions on `bro`.
            PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "dpe", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sql, appFilter, "dpe", "fbizappid");
            // Four placeholders in order: group-name, role-name and business-role-name locales,
            // then the dimension type.
            params = new Object[] {localeName, localeName, localeName, selectDimType};
            usrGrpBizroleDataPermInput =
                new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
        }
        /*
         * 未启用老数据权限
         */
        if (!enableOldDataRule) {
            /*
             * ** --直接授权
             */
            sql.setLength(0);
            // New-model direct grant: app, entity and permission item come from the user-rule row
            // itself. Only rules flagged `fisdetail='1'` and `fenable='1'` join in.
            sql.append("select ").append("ud.fuserid as userid,ud.fdimid as dimid,case when ud.fisincludesub='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                    .append("ud.fappid as appid,ud.fentitynum as entity,ud.fpermitemid as datarulepermitem,'' as propkey,");
            // Inserts the `datarulename` column; it must sit after `propkey` and before `datarule`
            // to keep the `rowMeta` order, and it relies on the aliases `dr` and `drl` being
            // joined in this select.
            appendDataRuleNameSelectStr(sql);
            // Rule text comes from `dr.frule`; the direct-grant label has no name appended,
            // because a direct grant has no role or group to show.
            sql.append("dr.frule as datarule,").append(directFunc()).append(" as permtype ")
                    .append("from t_perm_userdatarule ud ")
                    .append("join t_perm_datarule dr on (ud.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                    .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                    .append("where ud.fdimtype = ? ");

            PermQueryReportUtil.appendFilters(sql, userFilter, "ud", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ud", "fdimid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "ud", "fentitynum");
            PermQueryReportUtil.appendFilters(sql, appFilter, "ud", "fappid");
            // Unlike the old selects, the data-rule selects also filter on the permission item
            // column, here `ud.fpermitemid`.
            PermQueryReportUtil.appendFilters(sql, permFilter, "ud", "fpermitemid");
            // Placeholders: rule-name locale in the LEFT JOIN, then the dimension type.
            Object[] params = new Object[] {localeName, selectDimType};
            userDirectDataRuleInput =
                new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

            /*
             * ** --通用角色
             */
            boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
            // Cleared once before the branch, so whichever role variant runs starts empty. The
            // flag read just above chooses that variant and holds for all four role-based paths
            // below.
            sql.setLength(0);
            // New model: the role-rule table holds app, entity and permission item on one row, and
            // the rule join checks only `fenable`. The other branch walks rule-set → set entry →
            // rule entry → rule and also requires `fisdetail='1'`.
            if (hasEnableRoleDataRuleNewModel) {
                sql.append("select ")
                        .append("ur.fuserid as userid,ur.forgid as dimid,case when ur.fisincludesuborg='1' then ")
                        .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                        .append("rdr.fappid as appid,rdr.fentitynum as entity,rdr.fpermitemid as datarulepermitem,'' as propkey,");
                // Same column insertion as in the direct select; the role and rule-name joins
                // below supply the aliases it needs.
                appendDataRuleNameSelectStr(sql);

                sql.append("dr.frule as datarule,").append(role()).append("||'“'||rl.fname||'”' as permtype ")
                        .append("from t_perm_userrole ur ")
                        .append("join t_perm_roledatarule rdr on (ur.froleid = rdr.froleid) ")
                        .append("join t_perm_role r on (ur.froleid = r.fid) ")
                        .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                        .append("join t_perm_datarule dr on (rdr.fdataruleid = dr.fid and dr.fenable = '1') ")
                        .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                        .append("where r.fenable = '1' and ur.fdimtype = ? ");
                // In this branch every entity, app and permission-item condition targets `rdr`,
                // matching where the select reads those columns.
                PermQueryReportUtil.appendFilters(sql, userFilter, "ur", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ur", "forgid");
                PermQueryReportUtil.appendFilters(sql, entityFilter, "rdr", "fentitynum");
                PermQueryReportUtil.appendFilters(sql, appFilter, "rdr", "fappid");
                PermQueryReportUtil.appendFilters(sql, permFilter, "rdr", "fpermitemid");
                // Placeholders: role-name locale, rule-name locale, dimension type.
                params = new Object[] {localeName, localeName, selectDimType};
                userRoleDataRuleInput =
                    new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            } else {
                // Rule-set variant: app and entity are read from the set entry `drse`, and the
                // permission item from the rule entry `dre`.
                sql.append("select ")
                        .append("ur.fuserid as userid,ur.forgid as dimid,case when ur.fisincludesuborg='1' then ")
                        .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                        .append("drse.fbizappid as appid,drse.fentitynum as entity,dre.fpermitemid as datarulepermitem,'' as propkey, ");
                appendDataRuleNameSelectStr(sql);
                sql.append("dr.frule as datarule,").append(role()).append("||'“'||rl.fname||'”' as permtype ")
                        .append("from t_perm_userrole ur ")
                        .append("join t_perm_roledatarules rdrs on (ur.froleid = rdrs.froleid) ")
                        .append("join t_perm_role r on (ur.froleid = r.fid) ")
                        .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                        .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                        .append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
                        .append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                        .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                        .append("where r.fenable = '1' and ur.fdimtype = ? ");
                PermQueryReportUtil.appendFilters(sql, userFilter, "ur", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ur", "forgid");
                // Entity and app conditions move to `drse`, and the permission-item condition
                // below moves to `dre`, to match the columns this variant selects.
                PermQueryReportUtil.appendFilters(sql, entityFilter, "drse", "fentitynum");
                PermQueryReportUtil.appendFilters(sql, appFilter, "drse", "fbizappid");
                PermQueryReportUtil.appendFilters(sql, permFilter, "dre", "fpermitemid");
                // Same three placeholders as the new-model role select: role-name locale,
                // rule-name locale, dimension type.
                params = new Object[] {localeName, localeName, selectDimType};
                userRoleDataRuleInput =
                    new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            }

            /*
             * ** --用户组-角色
             */
            sql.setLength(0);
            // User-group role, new model: the rule rows are found through the group's role
            // (`ugr.froleid`), and the dimension and sub-dimension flag come from `ugr`.
            if (hasEnableRoleDataRuleNewModel) {
                sql.append("select ")
                        .append("ugs.fuserid as userid,ugr.fdimid as dimid,case when ugr.fincludesub='1' then ")
                        .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                        .append("rdr.fappid as appid,rdr.fentitynum as entity,rdr.fpermitemid as datarulepermitem,'' as propkey,");
                appendDataRuleNameSelectStr(sql);
                sql.append("dr.frule as datarule,").append(usrGrp()).append("||'“'||ugl.fname||'”'||")
                        .append(assign()).append("||").append(role()).append("||'“'||rl.fname||'”' as permtype ")
                        .append("from t_sec_usergroupstaff ugs ")
                        .append("join t_sec_usergroup ug on (ugs.fusergroupid=ug.fid) ")
                        .append("left join t_sec_usergroup_l ugl on (ug.fid=ugl.fid and ugl.flocaleid = ?) ")
                        .append("join t_perm_usrgrprole ugr on (ugs.fusergroupid = ugr.fusrgrpid) ")
                        .append("join t_perm_role r on (ugr.froleid = r.fid) ")
                        .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                        .append("join t_perm_roledatarule rdr on (ugr.froleid = rdr.froleid) ")
                        .append("join t_perm_datarule dr on (rdr.fdataruleid = dr.fid and dr.fenable = '1') ")
                        .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                        .append("where r.fenable = '1' and ugr.fdimtype = ? ");
                // User conditions apply to group membership, and dimension conditions to the
                // group-role dimension `ugr.fdimid`.
                PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ugr", "fdimid");
                PermQueryReportUtil.appendFilters(sql, entityFilter, "rdr", "fentitynum");
                PermQueryReportUtil.appendFilters(sql, appFilter, "rdr", "fappid");
                PermQueryReportUtil.appendFilters(sql, permFilter, "rdr", "fpermitemid");
                // Four placeholders: group-name, role-name and rule-name locales, then the
                // dimension type.
                params = new Object[] {localeName, localeName, localeName, selectDimType};
                usrGrpRoleDataRuleInput =
                    new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            } else {
                // Rule-set variant of the user-group role select, reaching the rule through the
                // same set/entry chain as the plain role variant.
                sql.append("select ")
                        .append("ugs.fuserid as userid,ugr.fdimid as dimid,case when ugr.fincludesub='1' then ")
                        .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                        .append("drse.fbizappid as appid,drse.fentitynum as entity,dre.fpermitemid as datarulepermitem,'' as propkey,");
                appendDataRuleNameSelectStr(sql);
                sql.append("dr.frule as datarule,").append(usrGrp()).append("||'“'||ugl.fname||'”'||")
                        .append(assign()).append("||").append(role()).append("||'“'||rl.fname||'”' as permtype ")
                        .append("from t_sec_usergroupstaff ugs ")
                        .append("join t_sec_usergroup ug on (ugs.fusergroupid=ug.fid) ")
                        .append("left join t_sec_usergroup_l ugl on (ug.fid=ugl.fid and ugl.flocaleid = ?) ")
                        .append("join t_perm_usrgrprole ugr on (ugs.fusergroupid = ugr.fusrgrpid) ")
                        .append("join t_perm_role r on (ugr.froleid = r.fid) ")
                        .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                        .append("join t_perm_roledatarules rdrs on (ugr.froleid = rdrs.froleid) ")
                        .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                        .append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
                        .append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                        .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                        .append("where r.fenable = '1' and ugr.fdimtype = ? ");
                PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ugr", "fdimid");
                PermQueryReportUtil.appendFilters(sql, entityFilter, "drse", "fentitynum");
                PermQueryReportUtil.appendFilters(sql, appFilter, "drse", "fbizappid");
                PermQueryReportUtil.appendFilters(sql, permFilter, "dre", "fpermitemid");
                // Same four-placeholder layout as the new-model group select.
                params = new Object[] {localeName, localeName, localeName, selectDimType};
                usrGrpRoleDataRuleInput =
                    new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            }

            /*
             * ** --业务角色
             */
            sql.setLength(0);
            // Business role, new model: rule rows hang off each role the business role contains
            // (`brcr.froleid`), so one business role with two contained roles yields rows for
            // both.
            if (hasEnableRoleDataRuleNewModel) {
                sql.append("select ")
                        .append("ubr.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ")
                        .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                        .append("rdr.fappid as appid,rdr.fentitynum as entity,rdr.fpermitemid as datarulepermitem,'' as propkey,");
                appendDataRuleNameSelectStr(sql);
                sql.append("dr.frule as datarule,").append(bizRole()).append("||'“'||bl.fname||'”'||")
                        .append(containRole()).append("||'“'||rl.fname||'”' as permtype ")
                        .append("from t_perm_userbizrole ubr ")
                        .append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ")
                        .append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ")
                        .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                        .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                        .append("join t_perm_bizrole br on (ubr.fbizroleid = br.fid) ")
                        .append("left join t_perm_bizrole_l bl on (br.fid = bl.fid and bl.flocaleid= ?) ")
                        .append("join t_perm_roledatarule rdr on (brcr.froleid = rdr.froleid) ")
                        .append("join t_perm_datarule dr on (rdr.fdataruleid = dr.fid and dr.fenable = '1') ")
                        .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                        .append("where r.fenable = '1' and bro.fdimtype = ? ");
                // Dimension conditions apply to `bro.forgid`, the business role's own org row.
                PermQueryReportUtil.appendFilters(sql, userFilter, "ubr", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
                PermQueryReportUtil.appendFilters(sql, entityFilter, "rdr", "fentitynum");
                PermQueryReportUtil.appendFilters(sql, appFilter, "rdr", "fappid");
                PermQueryReportUtil.appendFilters(sql, permFilter, "rdr", "fpermitemid");
                // Four placeholders: role-name, business-role-name and rule-name locales, then the
                // dimension type.
                params = new Object[] {localeName, localeName, localeName, selectDimType};
                userBizroleDataRuleInput =
                    new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            } else {
                // Rule-set variant for business roles; app and entity come from `drse` and the
                // permission item from `dre`.
                sql.append("select ")
                        .append("ubr.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ")
                        .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                        .append("drse.fbizappid as appid,drse.fentitynum as entity,dre.fpermitemid as datarulepermitem,'' as propkey,");
                appendDataRuleNameSelectStr(sql);
                sql.append("dr.frule as datarule,").append(bizRole()).append("||'“'||bl.fname||'”'||")
                        .append(containRole()).append("||'“'||rl.fname||'”' as permtype ")
                        .append("from t_perm_userbizrole ubr ")
                        .append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ")
                        .append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ")
                        .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                        .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                        .append("join t_perm_bizrole br on (ubr.fbizroleid = br.fid) ")
                        .append("left join t_perm_bizrole_l bl on (br.fid = bl.fid and bl.flocaleid= ?) ")
                        .append("join t_perm_roledatarules rdrs on (brcr.froleid = rdrs.froleid) ")
                        .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                        .append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
                        .append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                        .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                        .append("where r.fenable = '1' and bro.fdimtype = ? ");
                PermQueryReportUtil.appendFilters(sql, userFilter, "ubr", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
                PermQueryReportUtil.appendFilters(sql, entityFilter, "drse", "fentitynum");
                PermQueryReportUtil.appendFilters(sql, appFilter, "drse", "fbizappid");
                PermQueryReportUtil.appendFilters(sql, permFilter, "dre", "fpermitemid");
                // Same placeholder layout as the new-model business-role select.
                params = new Object[] {localeName, localeName, localeName, selectDimType};
                userBizroleDataRuleInput =
                    new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            }

            /*
             * ** --用户组-业务角色
             */
            sql.setLength(0);
            // User-group business role, new model: this is the longest label chain, group——“G” +
            // assigned + business role——“B” + contained role——“R”.
            if (hasEnableRoleDataRuleNewModel) {
                sql.append("select ")
                        .append("ugs.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ")
                        .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                        .append("rdr.fappid as appid,rdr.fentitynum as entity,rdr.fpermitemid as datarulepermitem,'' as propkey, ");
                appendDataRuleNameSelectStr(sql);
                sql.append("dr.frule as datarule,").append(usrGrp()).append("||'“'||ugl.fname||'”'||")
                        .append(assign()).append("||").append(bizRole()).append("||'“'||bl.fname||'”'||")
                        .append(containRole()).append("||'“'||rl.fname||'”' as permtype ")
                        .append("from t_sec_usergroupstaff ugs ")
                        .append("join t_sec_usergroup ug on (ugs.fusergroupid=ug.fid) ")
                        .append("left join t_sec_usergroup_l ugl on (ug.fid=ugl.fid and ugl.flocaleid = ?) ")
                        .append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ")
                        .append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ")
                        .append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ")
                        .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                        .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                        .append("join t_perm_bizrole br on (ugb.fbizroleid = br.fid) ")
                        .append("left join t_perm_bizrole_l bl on (br.fid = bl.fid and bl.flocaleid= ?) ")
                        .append("join t_perm_roledatarule rdr on (brcr.froleid = rdr.froleid) ")
                        .append("join t_perm_datarule dr on (rdr.fdataruleid = dr.fid and dr.fenable = '1') ")
                        .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                        .append("where r.fenable = '1' and bro.fdimtype = ? ");
                PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
                PermQueryReportUtil.appendFilters(sql, entityFilter, "rdr", "fentitynum");
                PermQueryReportUtil.appendFilters(sql, appFilter, "rdr", "fappid");
                PermQueryReportUtil.appendFilters(sql, permFilter, "rdr", "fpermitemid");
                // Five placeholders: group, role, business-role and rule-name locales, then the
                // dimension type.
                params = new Object[] {localeName, localeName, localeName, localeName, selectDimType};
                usrGrpBizroleDataRuleInput =
                    new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            } else {
                // This variant joins the group-name and business-role-name tables straight from
                // the ids on `ugs` and `ugb`, without the `t_sec_usergroup` and `t_perm_bizrole`
                // joins used in the new-model variant.
                sql.append("select ")
                        .append("ugs.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ")
                        .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                        .append("drse.fbizappid as appid,drse.fentitynum as entity,dre.fpermitemid as datarulepermitem,'' as propkey,");
                appendDataRuleNameSelectStr(sql);
                sql.append("dr.frule as datarule,").append(usrGrp()).append("||'“'||ugl.fname||'”'||")
                        .append(assign()).append("||").append(bizRole()).append("||'“'||bl.fname||'”'||")
                        .append(containRole()).append("||'“'||rl.fname||'”' as permtype ")
                        .append("from t_sec_usergroupstaff ugs ")
                        .append("left join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                        .append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ")
                        .append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ")
                        .append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ")
                        .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                        .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                        .append("left join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                        .append("join t_perm_roledatarules rdrs on (brcr.froleid = rdrs.froleid) ")
                        .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                        .append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
                        .append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                        .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                        .append("where r.fenable = '1' and bro.fdimtype = ? ");
                PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
                PermQueryReportUtil.appendFilters(sql, entityFilter, "drse", "fentitynum");
                PermQueryReportUtil.appendFilters(sql, appFilter, "drse", "fbizappid");
                PermQueryReportUtil.appendFilters(sql, permFilter, "dre", "fpermitemid");
                // Five placeholders, as in the new-model variant.
                params = new Object[] {localeName, localeName, localeName, localeName, selectDimType};
                usrGrpBizroleDataRuleInput =
                    new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            }
            // 若包含新建、编辑权限项才需去查询
            if (containNewOrEditPermOrNull) {
                /*
                 * ** --直接授权
                 */
                sql.setLength(0);
                // Property-rule direct grant: the permission item column is the fixed literal
                // shown. `propkey` joins entity number and key with a comma, so E1 and K1 give
                // "E1,K1".
                sql.append("select ")
                        .append("udp.fuserid as userid,udp.fdimid as dimid,case when udp.fisincludesub='1' then ")
                        .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                        .append("udp.fappid as appid,udp.fentitynum as entity,'39S84S7P7DKO' as datarulepermitem,udp.fpropentnum || ',' || udp.fpropkey as propkey,");
                // Column insertion again; the property table `udp` here is the user property-rule
                // table, separate from the old `udp` alias used earlier.
                appendDataRuleNameSelectStr(sql);
                sql.append("dr.frule as datarule,").append(directFunc()).append(" as permtype ")
                        .append("from t_perm_userdatarule_prop udp ")
                        .append("join t_perm_datarule dr on (udp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                        .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                        .append("where udp.fdimtype = ? ");

                // No permission-item condition is added to any property-rule select; whether they
                // run at all is decided by `containNewOrEditPermOrNull`.
                PermQueryReportUtil.appendFilters(sql, userFilter, "udp", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "udp", "fdimid");
                PermQueryReportUtil.appendFilters(sql, entityFilter, "udp", "fentitynum");
                PermQueryReportUtil.appendFilters(sql, appFilter, "udp", "fappid");
                // Placeholders: rule-name locale, then the dimension type.
                params = new Object[] {localeName, selectDimType};
                userDirectPropRuleInput =
                    new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

                /*
                 * ** --通用角色
                 */
                sql.setLength(0);
                // New model reads the role property-rule table directly. The other branch reaches
                // property rows through the rule set, its entries and the rule property table, and
                // again requires `fisdetail='1'`.
                if (hasEnableRoleDataRuleNewModel) {
                    sql.append("select ")
                            .append("ur.fuserid as userid,ur.forgid as dimid,case when ur.fisincludesuborg='1' then ")
                            .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                            .append("rdrp.fappid as appid,rdrp.fentitynum as entity,'39S84S7P7DKO' as datarulepermitem,rdrp.fpropentnum || ',' || rdrp.fpropkey as propkey,");
                    // `datarulename` is inserted right after the composed `propkey` expression,
                    // keeping the shared column order.
                    appendDataRuleNameSelectStr(sql);
                    sql.append("dr.frule as datarule,").append(role()).append("||'“'||rl.fname||'”' as permtype ")
                            .append("from t_perm_userrole ur ")
                            .append("join t_perm_roledatarule_prop rdrp on (ur.froleid = rdrp.froleid) ")
                            .append("join t_perm_role r on (ur.froleid = r.fid) ")
                            .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                            .append("join t_perm_datarule dr on (rdrp.fdataruleid = dr.fid and dr.fenable = '1') ")
                            .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                            .append("where r.fenable = '1' and ur.fdimtype = ? ");
                    // Entity and app conditions target `rdrp`, the table this variant reads them
                    // from.
                    PermQueryReportUtil.appendFilters(sql, userFilter, "ur", "fuserid");
                    PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ur", "forgid");
                    PermQueryReportUtil.appendFilters(sql, entityFilter, "rdrp", "fentitynum");
                    PermQueryReportUtil.appendFilters(sql, appFilter, "rdrp", "fappid");
                    // Placeholders: role-name locale, rule-name locale, dimension type.
                    params = new Object[] {localeName, localeName, selectDimType};
                    userRolePropRuleInput =
                        new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
                } else {
                    // Rule-set variant; `propkey` is built from `drp`, while app and entity come
                    // from `drse`.
                    sql.append("select ")
                            .append("ur.fuserid as userid,ur.forgid as dimid,case when ur.fisincludesuborg='1' then ")
                            .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                            .append("drse.fbizappid as appid,drse.fentitynum as entity,'39S84S7P7DKO' as datarulepermitem,drp.fpropentnum || ',' || drp.fpropkey as propkey,");
                    appendDataRuleNameSelectStr(sql);
                    sql.append("dr.frule as datarule,").append(role()).append("||'“'||rl.fname||'”' as permtype ")
                            .append("from t_perm_userrole ur ")
                            .append("join t_perm_roledatarules rdrs on (ur.froleid = rdrs.froleid) ")
                            .append("join t_perm_role r on (ur.froleid = r.fid) ")
                            .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                            .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                            .append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid) ")
                            .append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                            .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                            .append("where r.fenable = '1' and ur.fdimtype = ? ");
                    PermQueryReportUtil.appendFilters(sql, userFilter, "ur", "fuserid");
                    PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ur", "forgid");
                    PermQueryReportUtil.appendFilters(sql, entityFilter, "drse", "fentitynum");
                    PermQueryReportUtil.appendFilters(sql, appFilter, "drse", "fbizappid");
                    // Same three placeholders as the new-model variant.
                    params = new Object[] {localeName, localeName, selectDimType};
                    userRolePropRuleInput =
                        new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
                }

                /*
                 * ** --用户组-角色
                 */
                sql.setLength(0);
                // Group-name locale lookup is joined straight from the membership's group id.
                // Roles and property rules are reached through the group-role row `ugr`.
                if (hasEnableRoleDataRuleNewModel) {
                    sql.append("select ")
                            .append("ugs.fuserid as userid,ugr.fdimid as dimid,case when ugr.fincludesub='1' then ")
                            .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                            .append("rdrp.fappid as appid,rdrp.fentitynum as entity,'39S84S7P7DKO' as datarulepermitem,rdrp.fpropentnum || ',' || rdrp.fpropkey as propkey,");
                    appendDataRuleNameSelectStr(sql);
                    sql.append("dr.frule as datarule,").append(usrGrp()).append("||'“'||ugl.fname||'”'||")
                            .append(assign()).append("||").append(role()).append("||'“'||rl.fname||'”' as permtype ")
                            .append("from t_sec_usergroupstaff ugs ")
                            .append("left join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                            .append("join t_perm_usrgrprole ugr on (ugs.fusergroupid = ugr.fusrgrpid) ")
                            .append("join t_perm_role r on (ugr.froleid = r.fid) ")
                            .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                            .append("join t_perm_roledatarule_prop rdrp on (ugr.froleid = rdrp.froleid) ")
                            .append("join t_perm_datarule dr on (rdrp.fdataruleid = dr.fid and dr.fenable = '1') ")
                            .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                            .append("where r.fenable = '1' and ugr.fdimtype = ? ");
                    PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
                    PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ugr", "fdimid");
                    PermQueryReportUtil.appendFilters(sql, entityFilter, "rdrp", "fentitynum");
                    PermQueryReportUtil.appendFilters(sql, appFilter, "rdrp", "fappid");
                    // Four placeholders: group-name, role-name and rule-name locales, then the
                    // dimension type.
                    params = new Object[] {localeName, localeName, localeName, selectDimType};
                    usrGrpRolePropRuleInput =
                        new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
                } else {
                    // Rule-set variant of the user-group role property select; here the role-name
                    // join keys on `ugr.froleid`, which the inner role join makes equal to
                    // `r.fid`.
                    sql.append("select ")
                            .append("ugs.fuserid as userid,ugr.fdimid as dimid,case when ugr.fincludesub='1' then ")
                            .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                            .append("drse.fbizappid as appid,drse.fentitynum as entity,'39S84S7P7DKO' as datarulepermitem,drp.fpropentnum || ',' || drp.fpropkey as propkey,");
                    appendDataRuleNameSelectStr(sql);
                    sql.append("dr.frule as datarule,").append(usrGrp()).append("||'“'||ugl.fname||'”'||")
                            .append(assign()).append("||").append(role()).append("||'“'||rl.fname||'”' as permtype ")
                            .append("from t_sec_usergroupstaff ugs ")
                            .append("left join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                            .append("join t_perm_usrgrprole ugr on (ugs.fusergroupid = ugr.fusrgrpid) ")
                            .append("join t_perm_role r on (ugr.froleid = r.fid) ")
                            .append("left join t_perm_role_l rl on (ugr.froleid = rl.fid and rl.flocaleid= ?) ")
                            .append("join t_perm_roledatarules rdrs on (ugr.froleid = rdrs.froleid) ")
                            .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                            .append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid)  ")
                            .append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                            .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                            .append("where r.fenable = '1' and ugr.fdimtype = ? ");
                    PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
                    PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ugr", "fdimid");
                    PermQueryReportUtil.appendFilters(sql, entityFilter, "drse", "fentitynum");
                    PermQueryReportUtil.appendFilters(sql, appFilter, "drse", "fbizappid");
                    // Same four-placeholder layout.
                    params = new Object[] {localeName, localeName, localeName, selectDimType};
                    usrGrpRolePropRuleInput =
                        new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
                }

                /*
                 * ** --业务角色
                 */
                sql.setLength(0);
                // Business-role property rules, new model: the business-role name is looked up by
                // `ubr.fbizroleid`, and the property rows by each contained role.
                if (hasEnableRoleDataRuleNewModel) {
                    sql.append("select ")
                            .append("ubr.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ")
                            .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                            .append("rdrp.fappid as appid,rdrp.fentitynum as entity,'39S84S7P7DKO' as datarulepermitem,rdrp.fpropentnum || ',' || rdrp.fpropkey as propkey,");
                    appendDataRuleNameSelectStr(sql);
                    sql.append("dr.frule as datarule,").append(bizRole()).append("||'“'||bl.fname||'”'||")
                            .append(containRole()).append("||'“'||rl.fname||'”' as permtype ")
                            .append("from t_perm_userbizrole ubr ")
                            .append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ")
                            .append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ")
                            .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                            .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                            .append("left join t_perm_bizrole_l bl on (ubr.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                            .append("join t_perm_roledatarule_prop rdrp on (brcr.froleid = rdrp.froleid) ")
                            .append("join t_perm_datarule dr on (rdrp.fdataruleid = dr.fid and dr.fenable = '1') ")
                            .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                            .append("where r.fenable = '1' and bro.fdimtype = ? ");
                    PermQueryReportUtil.appendFilters(sql, userFilter, "ubr", "fuserid");
                    PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
                    PermQueryReportUtil.appendFilters(sql, entityFilter, "rdrp", "fentitynum");
                    PermQueryReportUtil.appendFilters(sql, appFilter, "rdrp", "fappid");
                    // Four placeholders: role-name, business-role-name and rule-name locales, then
                    // the dimension type.
                    params = new Object[] {localeName, localeName, localeName, selectDimType};
                    userBizrolePropRuleInput =
                        new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
                } else {
                    // Rule-set variant for business-role property rules, with app and entity from
                    // `drse` and property columns from `drp`.
                    sql.append("select ")
                            .append("ubr.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ")
                            .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                            .append("drse.fbizappid as appid,drse.fentitynum as entity,'39S84S7P7DKO' as datarulepermitem,drp.fpropentnum || ',' || drp.fpropkey as propkey,");
                    appendDataRuleNameSelectStr(sql);
                    sql.append("dr.frule as datarule,").append(bizRole()).append("||'“'||bl.fname||'”'||")
                            .append(containRole()).append("||'“'||rl.fname||'”' as permtype ")
                            .append("from t_perm_userbizrole ubr ")
                            .append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ")
                            .append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ")
                            .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                            .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ")
                            .append("left join t_perm_bizrole_l bl on (ubr.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                            .append("join t_perm_roledatarules rdrs on (brcr.froleid = rdrs.froleid) ")
                            .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                            .append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid)  ")
                            .append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                            .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                            .append("where r.fenable = '1' and bro.fdimtype = ? ");
                    PermQueryReportUtil.appendFilters(sql, userFilter, "ubr", "fuserid");
                    PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
                    PermQueryReportUtil.appendFilters(sql, entityFilter, "drse", "fentitynum");
                    PermQueryReportUtil.appendFilters(sql, appFilter, "drse", "fbizappid");
                    // Same four-placeholder layout.
                    params = new Object[] {localeName, localeName, localeName, selectDimType};
                    userBizrolePropRuleInput =
                        new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
                }

                /*
                 * ** --用户组-业务角色
                 */
                sql.setLength(0);
                // Group business-role property rules, new model: the role-name and property joins
                // key on `brcr.froleid`, the contained role.
                if (hasEnableRoleDataRuleNewModel) {
                    sql.append("select ")
                            .append("ugs.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ")
                            .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                            .append("rdrp.fappid as appid,rdrp.fentitynum as entity,'39S84S7P7DKO' as datarulepermitem,rdrp.fpropentnum || ',' || rdrp.fpropkey as propkey,");
                    appendDataRuleNameSelectStr(sql);
                    sql.append("dr.frule as datarule,").append(usrGrp()).append("||'“'||ugl.fname||'”'||")
                            .append(assign()).append("||").append(bizRole()).append("||'“'||bl.fname||'”'||")
                            .append(containRole()).append("||'“'||rl.fname||'”' as permtype ")
                            .append("from t_sec_usergroupstaff ugs ")
                            .append("left join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                            .append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ")
                            .append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ")
                            .append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ")
                            .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                            .append("left join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ")
                            .append("left join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                            .append("join t_perm_roledatarule_prop rdrp on (brcr.froleid = rdrp.froleid) ")
                            .append("join t_perm_datarule dr on (rdrp.fdataruleid = dr.fid and dr.fenable = '1') ")
                            .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                            .append("where r.fenable = '1' and bro.fdimtype = ? ");
                    PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
                    PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
                    PermQueryReportUtil.appendFilters(sql, entityFilter, "rdrp", "fentitynum");
                    PermQueryReportUtil.appendFilters(sql, appFilter, "rdrp", "fappid");
                    // Five placeholders: group, role, business-role and rule-name locales, then
                    // the dimension type.
                    params = new Object[] {localeName, localeName, localeName, localeName, selectDimType};
                    usrGrpBizrolePropRuleInput =
                        new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
                } else {
                    // Rule-set variant of the group business-role property select, using the same
                    // name joins as the new-model one.
                    sql.append("select ")
                            .append("ugs.fuserid as userid,bro.forgid as dimid,case when bro.fisincludesuborg='1' then ")
                            .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                            .append("drse.fbizappid as appid,drse.fentitynum as entity,'39S84S7P7DKO' as datarulepermitem,drp.fpropentnum || ',' || drp.fpropkey as propkey,");
                    appendDataRuleNameSelectStr(sql);
                    sql.append("dr.frule as datarule,").append(usrGrp()).append("||'“'||ugl.fname||'”'||")
                            .append(assign()).append("||").append(bizRole()).append("||'“'||bl.fname||'”'||")
                            .append(containRole()).append("||'“'||rl.fname||'”' as permtype ")
                            .append("from t_sec_usergroupstaff ugs ")
                            .append("left join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                            .append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ")
                            .append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ")
                            .append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ")
                            .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                            .append("left join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ")
                            .append("left join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ")
                            .append("join t_perm_roledatarules rdrs on (brcr.froleid = rdrs.froleid) ")
                            .append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
                            .append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid)  ")
                            .append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
                            .append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
                            .append("where r.fenable = '1' and bro.fdimtype = ? ");
                    PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
                    PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");
                    PermQueryReportUtil.appendFilters(sql, entityFilter, "drse", "fentitynum");
                    PermQueryReportUtil.appendFilters(sql, appFilter, "drse", "fbizappid");
                    // Same five-placeholder layout as the new-model variant.
                    params = new Object[] {localeName, localeName, localeName, localeName, selectDimType};
                    usrGrpBizrolePropRuleInput =
                        new DbInput(algoKey, DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
                }
            }
        }

        // Merges the five old-rule inputs into one dataset; all five were assigned in the old
        // branch, so none is null here.
        if (enableOldDataRule && containViewPermOrNull) {
            allDataDS = algo.createDataSet(
                    new Input[] {userDirectDataPermInput, userRoleDataPermInput, userBizroleDataPermInput,
                        usrGrpBizroleDataPermInput, usrGrpRoleDataPermInput});
        } else if (!enableOldDataRule) {
            // With new/edit items in scope all ten data-rule and property-rule inputs are merged;
            // otherwise only the five data-rule inputs are passed, since the property inputs were
            // never built.
            if (containNewOrEditPermOrNull) {
                allDataDS = algo.createDataSet(new Input[] {userDirectDataRuleInput, userDirectPropRuleInput,
                        userRoleDataRuleInput, userBizroleDataRuleInput, userRolePropRuleInput, userBizrolePropRuleInput,
                        usrGrpBizroleDataRuleInput, usrGrpBizrolePropRuleInput, usrGrpRoleDataRuleInput,
                        usrGrpRolePropRuleInput});
            } else {
                allDataDS = algo.createDataSet(new Input[] {userDirectDataRuleInput, userRoleDataRuleInput,
                        userBizroleDataRuleInput, usrGrpBizroleDataRuleInput, usrGrpRoleDataRuleInput});
            }
        }
        /*
         * 如果没有符合要求的明细数据，则直接返回空数据集
         */
        if (allDataDS == null || allDataDS.isEmpty()) {
            // 返回空数据集
            return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
        }

        // Cloud/app/entity relation for the effective app and cloud filters. When it has no rows,
        // both datasets are closed and an empty dataset is returned from a query whose 1!=1
        // condition matches nothing.
        DataSet cloudAppEntityRelationDS = PermQueryReportUtil.getCloudAndAppDs(appFilter, cloudFilter, algoKey);
        // 若云和应用的映射关系数据集没有数据 则直接返回空数据集
        if (cloudAppEntityRelationDS.isEmpty()) {
            // The union is discarded on this path, so it is closed here before returning.
            allDataDS.close();
            cloudAppEntityRelationDS.close();
            // 返回空数据集
            return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
        }

        /*
         * 有数据则继续执行流程
         */
        DataSet dimInfoDS = PermQueryReportUtil.getDimInfoDs(selectDimType, orgFilter, dim, algoKey);
        // Swaps `dimid` for `dimtypenum` and `dimtypename` from the dimension info dataset. The
        // select list names the columns carried forward, and later joins expect exactly these.
        allDataDS = allDataDS.join(dimInfoDS)
                .on("dimid", "dimid").select(new String[] {"includesubdim", "permtype", "datarulepermitem", "propkey",
                    "userid", "dimtypenum", "dimtypename", "entity", "appid", "datarulename", "datarule"})
                .finish();
        // The source dataset is closed once `finish()` has produced the joined result.
        dimInfoDS.close();
        // Replaces `appid` with the `app` and `cloud` columns from the relation dataset; `appid`
        // is dropped from the output here.
        allDataDS = allDataDS.join(cloudAppEntityRelationDS)
                .on("appid", "appid").select(new String[] {"includesubdim", "permtype", "datarulepermitem", "propkey",
                    "userid", "dimtypenum", "dimtypename", "entity", "app", "cloud", "datarulename", "datarule"})
                .finish();

        // Closed after its join is finished, like the dimension dataset.
        cloudAppEntityRelationDS.close();
        // Entities relevant to the chosen dimension type and entity filter; joining on `entity`
        // narrows the rows and keeps the entity column unchanged.
        DataSet selDimTypeEntity = PermQueryReportUtil.getSelDimTypeEntity(selectDimType, entityFilter);
        allDataDS = allDataDS.join(selDimTypeEntity).on("entity", "entity")
                .select(new String[] {"includesubdim", "permtype", "datarulepermitem", "propkey", "userid", "dimtypenum",
                    "dimtypename", "entity", "app", "cloud", "datarulename", "datarule"})
                .finish();

        // Closed after the entity join is finished.
        selDimTypeEntity.close();
        // The name is wrapped in quotes so `addField` treats it as a string constant, giving every
        // row the same `dimtype` value.
        allDataDS = allDataDS.addField("'" + PermCommonUtil.getDimTypeName(selectDimType) + "'", "dimtype");

        // Final sort and filter from the report parameters, with `userid` passed as the key
        // column.
        return PermQueryReportUtil.orderByAndFilterResult(queryParam, allDataDS, new String[] {"userid"});
    }

    /**
     * Appends the `datarulename` column. The localized name from `drl` is used unless it is NULL,
     * empty or a single space; then the base name `dr.fname` is used. A missing locale row yields
     * NULL through the LEFT JOIN, so it falls back too.
     */
    private void appendDataRuleNameSelectStr(StringBuilder sql) {
        // The trailing ", " lets the caller append `dr.frule as datarule` directly; only exactly
        // one space is treated as blank, so two spaces would still be shown.
        sql.append("case when drl.fname is null or drl.fname='' or drl.fname=' ' ").append("then dr.fname ")
                .append("else drl.fname ").append("end as datarulename, ");
    }
}
