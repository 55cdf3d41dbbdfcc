/*
 * Builds the rows of a report of the field permissions that reach users, turning the report's
 * filter values into SQL that runs through the Algo engine. Role-based grants come from four
 * queries: user roles, user-group roles, user business roles and user-group business roles. Each
 * yields user, dimension, label and role id rows. Their collected role ids select role
 * field-permission rows, which are joined back onto those assignment rows. Three direct-grant
 * queries are unioned with that result, and the rows are then narrowed by joins on dimension,
 * cloud/app and entity data, given a dimension type column and passed to the shared
 * order-and-filter step.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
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

public class UserFieldPermDataRpt extends AbstractReportListDataPlugin {

    /**
     * Class name, used as the Algo key, as the prefix of each DbInput name and as the key handed
     * to the dimension and cloud/app helpers.
     */
    private final String algoKey = this.getClass().getName();

    /**
     * Wraps the localized text in single quotes so it can be spliced straight into SQL as a string
     * literal; it is the THEN branch of every includesubdim CASE.
     */
    private String yes() {
        StringBuilder str = new StringBuilder();
        str.append("'").append(ResManager.loadKDString("是", "UserFieldPermDataRpt_0", "bos-permission-formplugin"))
                .append("'");
        return str.toString();
    }

    /**
     * Quoted the same way as yes(); it is the ELSE branch of the includesubdim CASE when the
     * include-subordinate flag is anything but '1'.
     */
    private String no() {
        StringBuilder str = new StringBuilder();
        str.append("'").append(ResManager.loadKDString("否", "UserFieldPermDataRpt_1", "bos-permission-formplugin"))
                .append("'");
        return str.toString();
    }

    /**
     * Quoted label that every ctrlmode CASE emits when the compared control mode column equals
     * '10'; cantWrite() is the ELSE branch for any other value.
     */
    private String cantRead() {
        StringBuilder str = new StringBuilder();
        str.append("'").append(ResManager.loadKDString("禁止查看", "UserFieldPermDataRpt_2", "bos-permission-formplugin"))
                .append("'");
        return str.toString();
    }

    private String cantWrite() {
        StringBuilder str = new StringBuilder();
        str.append("'").append(ResManager.loadKDString("禁止编辑", "UserFieldPermDataRpt_3", "bos-permission-formplugin"))
                .append("'");
        return str.toString();
    }

    /**
     * Quoted label used as the whole permtype value of the three direct-grant queries, which carry
     * no role or group name.
     */
    private String directFunc() {
        StringBuilder str = new StringBuilder();
        str.append("'")
                .append(ResManager.loadKDString("直接授权", "UserFieldPermDataRpt_4", "bos-permission-formplugin"))
                .append("'");
        return str.toString();
    }

    /**
     * Unlike the yes/no labels, the role-type prefixes end with an em dash inside the quotes, so
     * joining them with "||" and a quoted name gives permtype text of the form prefix——“name”.
     */
    private String role() {
        StringBuilder str = new StringBuilder();
        str.append("'").append(ResManager.loadKDString("通用角色", "UserFieldPermDataRpt_5", "bos-permission-formplugin"))
                .append("——").append("'");
        return str.toString();
    }

    private String bizRole() {
        StringBuilder str = new StringBuilder();
        str.append("'").append(ResManager.loadKDString("业务角色", "UserFieldPermDataRpt_6", "bos-permission-formplugin"))
                .append("——").append("'");
        return str.toString();
    }

    /**
     * Also starts with a space inside the opening quote, which separates the contained-role part
     * from the business role name that precedes it.
     */
    private String containRole() {
        StringBuilder str = new StringBuilder();
        str.append("' ")
                .append(ResManager.loadKDString("包含的通用角色", "UserFieldPermDataRpt_7", "bos-permission-formplugin"))
                .append("——").append("'");
        return str.toString();
    }

    private String usrGrp() {
        StringBuilder str = new StringBuilder();
        str.append("'").append(ResManager.loadKDString("用户组", "UserFieldPermDataRpt_8", "bos-permission-formplugin"))
                .append("——").append("'");
        return str.toString();
    }

    /**
     * Connector placed between a quoted user group name and a role prefix, so group-based permtype
     * reads group prefix, “group name”, this word, role prefix, “role name”.
     */
    private String assign() {
        StringBuilder str = new StringBuilder();
        str.append("'").append(ResManager.loadKDString("分配的", "UserFieldPermDataRpt_9", "bos-permission-formplugin"))
                .append("'");
        return str.toString();
    }

    // 注意拼接的sql语句时留足空格
    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObject) throws Throwable {

        // 获取过滤条件的字段值
        Map<String, String> fieldNumMap = new HashMap<>(10);
        // Fills fieldNumMap with the filter field keys of the perm_fieldperm_report form, used as
        // lookup keys into the filter; controlmode alone is read by its literal key.
        PermQueryReportUtil.loadFieldNumMap(fieldNumMap, "perm_fieldperm_report");
        FilterInfo filterInfo = queryParam.getFilter();

        DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection(fieldNumMap.get("orgfilter"));
        Long dim = filterInfo.getLong(fieldNumMap.get("dimfilter"));
        DynamicObjectCollection users = filterInfo.getDynamicObjectCollection(fieldNumMap.get("userfilter"));
        DynamicObjectCollection entitys = filterInfo.getDynamicObjectCollection(fieldNumMap.get("entityfilter"));
        DynamicObjectCollection apps = filterInfo.getDynamicObjectCollection(fieldNumMap.get("appfilter"));
        DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection(fieldNumMap.get("cloudfilter"));
        String selectDimType = filterInfo.getString(fieldNumMap.get("selectdimtype"));
        // Used only by the direct field permission query, whose dimension type parameter takes the
        // first element of this array.
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(selectDimType);
        int controlMode = filterInfo.getInt("controlmode");

        // 将过滤条件的值处理以便sql正常解析
        String orgFilter = PermQueryReportUtil.idListToStr(orgs);
        String userFilter = PermQueryReportUtil.idListToStr(users);
        String entityFilter = PermQueryReportUtil.getFilterEntityNumsStr(entitys);
        String appFilter = PermQueryReportUtil.getFilterAppIdsStr(apps);
        String cloudFilter = PermQueryReportUtil.idListToStr(clouds);
        appFilter = PermQueryReportUtil.updateAppFilterIfOnlyCloud(cloudFilter, appFilter);

        Algo algo = Algo.create(algoKey);
        String localeName = RequestContext.get().getLang().name();

        // The first five fields are the row meta of the four role-assignment queries, matching
        // their column aliases in order.
        List<Field> selectFields = new ArrayList<>(8);
        selectFields.add(new Field("userid", DataType.LongType));
        selectFields.add(new Field("dimid", DataType.LongType));
        selectFields.add(new Field("includesubdim", DataType.StringType));
        selectFields.add(new Field("permtype", DataType.StringType));
        // Kept in a variable so this exact instance can be removed from selectFields later, when
        // the list is reused as the direct-grant row meta.
        Field roleIdField = new Field("roleid", DataType.StringType);
        selectFields.add(roleIdField);
        RowMeta rowMeta = new RowMeta(selectFields.toArray(new Field[0]));

        // All seven SQL inputs run on the permission database route.
        String routeKey = DBRoute.permission.getRouteKey();
        StringBuilder sql = new StringBuilder();

        // 分配的通用角色——用户、组织、角色的信息
        sql.append("select ").append("ur.fuserid as userid,").append("ur.forgid as dimid,")
                .append("case when ur.fisincludesuborg='1' then ").append(yes()).append(" else ").append(no())
                .append(" end as includesubdim,").append(role()).append("||")
                .append("'“'||rl.fname||'”' as permtype,").append("r.fid as roleid ").append("from t_perm_userrole ur ")
                .append("join t_perm_role r on (ur.froleid = r.fid) ")
                .append("join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ").append("where ")
                .append("r.fenable = '1' and ").append("ur.fdimtype = ? ");

        // Each base statement ends with a space so the conditions appended by the filter helpers
        // stay separate SQL tokens.
        PermQueryReportUtil.appendFilters(sql, userFilter, "ur", "fuserid");
        PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ur", "forgid");

        // Parameter order follows the placeholders: the role name locale, then the dimension type.
        Object[] params = new Object[] {localeName, selectDimType};
        DbInput userRoleInput = new DbInput(algoKey + "_userRoleInput", routeKey, sql.toString(), params, rowMeta);

        // 分配的用户组——用户、组织、角色的信息
        sql.setLength(0);
        // Users reach roles through their user groups here; permtype carries both the group name
        // and the role name, and the dimension comes from the group-role row.
        sql.append("select ").append("ugs.fuserid as userid,").append("ugr.fdimid as dimid,")
                .append("case when ugr.fincludesub='1' then ").append(yes()).append(" else ").append(no())
                .append(" end as includesubdim,").append(usrGrp()).append("||").append("'“'||ugl.fname||'”'||")
                .append(assign()).append("||").append(role()).append("||").append("'“'||rl.fname||'”' as permtype,")
                .append("r.fid as roleid ").append("from t_sec_usergroupstaff ugs ")
                .append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                .append("join t_perm_usrgrprole ugr on (ugs.fusergroupid = ugr.fusrgrpid) ")
                .append("join t_perm_role r on (ugr.froleid = r.fid) ")
                .append("join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid= ?) ").append("where ")
                .append("r.fenable = '1' and ugr.fdimtype = ? ");

        PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
        PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ugr", "fdimid");

        // Three placeholders in text order: the group name locale, the role name locale, then the
        // dimension type.
        params = new Object[] {localeName, localeName, selectDimType};
        DbInput usrGrpRoleInput = new DbInput(algoKey + "_usrGrpRoleInput", routeKey, sql.toString(), params, rowMeta);

        // 分配的业务角色——用户、组织、角色(包含通用角色)的信息
        sql.setLength(0);
        // A business role is expanded into its contained general roles, while dimension and
        // include-subordinate flag come from its org rows, so one assignment can give a row per
        // contained role per org.
        sql.append("select ").append("ubr.fuserid as userid,").append("bro.forgid as dimid,")
                .append("case when bro.fisincludesuborg='1' then ").append(yes()).append(" else ").append(no())
                .append(" end as includesubdim,").append(bizRole()).append("||").append("'“'||bl.fname||'”'||")
                .append(containRole()).append("||").append("'“'||rl.fname||'”' as permtype,")
                .append("r.fid as roleid ").append("from t_perm_userbizrole ubr ")
                .append("join t_perm_bizrolecomrole brcr on (ubr.fbizroleid = brcr.fid) ")
                .append("join t_perm_bizroleorg bro on (ubr.fbizroleid = bro.fid) ")
                .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                .append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ")
                .append("join t_perm_bizrole_l bl on (ubr.fbizroleid = bl.fid and bl.flocaleid= ?) ").append("where ")
                .append("r.fenable = '1' and ").append("bro.fdimtype = ? ");

        PermQueryReportUtil.appendFilters(sql, userFilter, "ubr", "fuserid");
        PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");

        // Reuses the previous params array, which fits this query's three placeholders: role
        // locale, business role locale and dimension type, the first two being the same locale.
        DbInput userBizroleInput =
            new DbInput(algoKey + "_userBizroleInput", routeKey, sql.toString(), params, rowMeta);

        // 分配的用户组业务角色——用户、用户组、组织、角色(包含通用角色)的信息
        sql.setLength(0);
        // Both paths combined: group membership, the group's business roles and their contained
        // general roles; permtype names the group, the business role and the role.
        sql.append("select ").append("ugs.fuserid as userid,").append("bro.forgid as dimid,")
                .append("case when bro.fisincludesuborg='1' then ").append(yes()).append(" else ").append(no())
                .append(" end as includesubdim,").append(usrGrp()).append("||").append("'“'||ugl.fname||'”'||")
                .append(assign()).append("||").append(bizRole()).append("||").append("'“'||bl.fname||'”'||")
                .append(containRole()).append("||").append("'“'||rl.fname||'”' as permtype,")
                .append("r.fid as roleid ").append("from t_sec_usergroupstaff ugs ")
                .append("join t_sec_usergroup_l ugl on (ugs.fusergroupid=ugl.fid and ugl.flocaleid = ?) ")
                .append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ")
                .append("join t_perm_bizrolecomrole brcr on (ugb.fbizroleid = brcr.fid) ")
                .append("join t_perm_bizroleorg bro on (ugb.fbizroleid = bro.fid) ")
                .append("join t_perm_role r on (brcr.froleid = r.fid) ")
                .append("join t_perm_role_l rl on (brcr.froleid = rl.fid and rl.flocaleid= ?) ")
                .append("join t_perm_bizrole_l bl on (ugb.fbizroleid = bl.fid and bl.flocaleid= ?) ").append("where ")
                .append("r.fenable = '1' and ").append("bro.fdimtype = ? ");

        PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
        PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bro", "forgid");

        // Four placeholders: group, role and business role name locales, then the dimension type.
        params = new Object[] {localeName, localeName, localeName, selectDimType};
        DbInput usrGrpBizroleInput =
            new DbInput(algoKey + "_usrGrpBizroleInput", routeKey, sql.toString(), params, rowMeta);

        // 得到用户及角色对应的各种信息, 其中角色包含分配的通用角色和分配的业务角色(包含通用角色)的角色
        DataSet allAssignRelationDs = algo.createDataSet(new Input[] {userRoleInput, usrGrpRoleInput, userBizroleInput,
            usrGrpBizroleInput});

        // 获取已分配权限的所有角色id
        Set<String> allComRoleIdSet = new HashSet<>(10);
        // Iterates a copy so allAssignRelationDs itself is still available for the join below; the
        // set drops role ids repeated across assignment paths.
        for (Row row : allAssignRelationDs.copy()) {
            allComRoleIdSet.add(row.getString("roleid"));
        }

        // 取出上述角色的字段权限分配记录
        DataSet roleFieldPermDs = null;
        // Both stay null when no assignment row was found, and the role branch is then left out of
        // the union.
        DataSet allAssignFieldPermDs = null;
        if (!allComRoleIdSet.isEmpty()) {
            // Example: role ids {"11","12"} build "('11','12'," and the trailing comma is removed
            // to give "('11','12')"; element order follows the HashSet.
            StringBuilder allComRoleIds = new StringBuilder("(");
            for (String id : allComRoleIdSet) {
                allComRoleIds.append('\'').append(id).append('\'').append(',');
            }

            allComRoleIds.deleteCharAt(allComRoleIds.length() - 1).append(')');
            // The same app, entity and control mode filters used for direct grants are applied to
            // role grants. The roleid join then repeats each role's field rows for every
            // assignment row of that role: one row per user, dimension, path and field.
            roleFieldPermDs =
                PermQueryReportUtil.getRoleFieldPermDs(allComRoleIds.toString(), appFilter, entityFilter, controlMode);

            // 将角色与分配的记录进行join，得到所有分配的字段权限记录的DataSet
            allAssignFieldPermDs = roleFieldPermDs.join(allAssignRelationDs).on("roleid", "roleid")
                .select(new String[] {"userid", "dimid", "includesubdim", "permtype", "appid", "entity",
                    "ctrlfield", "ctrlmode", "ctrlfieldtype", "fieldscheme"})
                .finish();
        }

        // 以下得到用户直接分配的字段权限、字段权限方案类型、字段权限方案明细对应的用户
        // 再与角色授权结果进行union得到所有分配字段权限对应的用户

        // 移除角色id字段并补充字段权限相关字段，以便与角色授权结果进行union
        selectFields.remove(roleIdField);
        // After roleid is removed the list reads userid, dimid, includesubdim, permtype, appid,
        // entity, ctrlfield, ctrlmode, ctrlfieldtype, fieldscheme, the column order the role join
        // selects, so both results can be unioned.
        selectFields.add(new Field("appid", DataType.StringType));
        selectFields.add(new Field("entity", DataType.StringType));
        selectFields.add(new Field("ctrlfield", DataType.StringType));
        selectFields.add(new Field("ctrlmode", DataType.StringType));
        selectFields.add(new Field("ctrlfieldtype", DataType.StringType));
        selectFields.add(new Field("fieldscheme", DataType.StringType));
        rowMeta = new RowMeta(selectFields.toArray(new Field[0]));

        // 用户直接分配的字段权限
        sql.setLength(0);
        // Direct per-field grants: each row names one field from the permission detail;
        // ctrlfieldtype and fieldscheme are empty strings because no scheme is involved.
        sql.append("select ").append("ufp.fuserid as userid,").append("ufp.forgid as dimid,")
                .append("case when ufp.fisincludesuborg='1' then ").append(yes()).append(" else ").append(no())
                .append(" end as includesubdim,").append(directFunc()).append(" as permtype,").append(
                        "fpd.fbizappid as appid,fpd.fentitytypeid as entity,fpd.ffieldname as ctrlfield,")
                .append("case when fpd.fcontrolmode = '10' then ").append(cantRead()).append(" else ")
                .append(cantWrite()).append(" end as ctrlmode, ").append("'' as ctrlfieldtype,'' as fieldscheme ")
                .append("from t_perm_userfieldperm ufp ")
                .append("join t_perm_fieldpermdetail fpd on (ufp.ffieldpermid = fpd.fid) ").append("where ")
                .append("ufp.fdimtype = ? ");

        PermQueryReportUtil.appendFilters(sql, userFilter, "ufp", "fuserid");
        PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ufp", "forgid");
        addFiltersOnFieldPermDetail(controlMode, sql, appFilter, entityFilter);

        // Single placeholder, the dimension type, taken from suitableDimType's first element
        // rather than the raw selection the other queries bind.
        params = new Object[] {suitableDimType[0]};
        DbInput userDirectFieldPermInput =
            new DbInput(algoKey + "_userDirectFieldPermInput", routeKey, sql.toString(), params, rowMeta);

        // 用户直接分配的字段权限方案类型数据
        sql.setLength(0);
        // Scheme-type rows (ffieldfrom '1') control a field type rather than named fields, so
        // ctrlfield is empty, ctrlfieldtype and the control mode come from the scheme header, and
        // only enabled schemes count.
        sql.append("select ").append("ufs.fuserid as userid,").append("ufs.fdimid as dimid,")
                .append("case when ufs.fincludesub='1' then ").append(yes()).append(" else ").append(no())
                .append(" end as includesubdim,").append(directFunc()).append(" as permtype,").append(
                        "ufs.fappid as appid,ufs.fentnum as entity,'' as ctrlfield,")
                .append("case when fs.fcontrolmode = '10' then ").append(cantRead()).append(" else ")
                .append(cantWrite()).append(" end as ctrlmode, ").append("fs.fcontrolfieldtype as ctrlfieldtype,")
                .append("fsl.fname as fieldscheme ").append("from t_perm_userfieldscheme ufs ")
                .append("join t_perm_fieldscheme fs on ufs.ffieldpermschemeid = fs.fid ")
                .append("join t_perm_fieldscheme_l fsl on (fs.fid = fsl.fid and fsl.flocaleid = ?) ").append("where ")
                .append("fs.fenable = '1' and fs.ffieldfrom = '1' and ").append("ufs.fdimtype = ? ");

        // Same control mode rule as addFiltersOnFieldPermDetail, applied to the scheme header.
        if (controlMode != 1) {
            sql.append(" and fs.fcontrolmode = '").append(controlMode).append("'");
        } else {
            sql.append(" and fs.fcontrolmode <> ").append("'0'");
        }

        PermQueryReportUtil.appendFilters(sql, userFilter, "ufs", "fuserid");
        PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ufs", "fdimid");
        // Unlike the role path, the scheme rows carry app and entity on the user assignment
        // itself, so those filters target the ufs alias.
        PermQueryReportUtil.appendFilters(sql, appFilter, "ufs", "fappid");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "ufs", "fentnum");

        params = new Object[] {localeName, selectDimType};
        DbInput userDirectFieldSchemeTypeInput =
            new DbInput(algoKey + "_userDirectFieldSchemeTypeInput", routeKey, sql.toString(), params, rowMeta);

        // 用户直接分配的字段权限方案明细数据
        sql.setLength(0);
        // Scheme-detail rows (ffieldfrom '2') join the scheme's detail lines, giving one row per
        // named field with the control mode taken from each line.
        sql.append("select ").append("ufs.fuserid as userid,").append("ufs.fdimid as dimid,")
                .append("case when ufs.fincludesub='1' then ").append(yes()).append(" else ").append(no())
                .append(" end as includesubdim,").append(directFunc()).append(" as permtype,").append(
                        "ufs.fappid as appid,ufs.fentnum as entity,fsd.ffieldname as ctrlfield,")
                .append("case when fsd.fcontrolmode = '10' then ").append(cantRead()).append(" else ")
                .append(cantWrite()).append(" end as ctrlmode, ").append("'' as ctrlfieldtype,")
                .append("fsl.fname as fieldscheme ").append("from t_perm_userfieldscheme ufs ")
                .append("join t_perm_fieldscheme fs on ufs.ffieldpermschemeid = fs.fid ")
                .append("join t_perm_fieldscheme_l fsl on (fs.fid = fsl.fid and fsl.flocaleid = ?) ")
                .append("join t_perm_fieldschemed fsd on fs.fid = fsd.fid ").append("where ")
                .append("fs.fenable = '1' and fs.ffieldfrom = '2' and ").append("ufs.fdimtype = ? ");

        // Filters on each detail line's mode, so within one scheme only the fields with a matching
        // mode appear.
        if (controlMode != 1) {
            sql.append(" and fsd.fcontrolmode = '").append(controlMode).append("'");
        } else {
            sql.append(" and fsd.fcontrolmode <> ").append("'0'");
        }

        PermQueryReportUtil.appendFilters(sql, userFilter, "ufs", "fuserid");
        PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ufs", "fdimid");
        PermQueryReportUtil.appendFilters(sql, appFilter, "ufs", "fappid");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "ufs", "fentnum");

        // Placeholders: the scheme name locale, then the dimension type.
        params = new Object[] {localeName, selectDimType};
        DbInput userDirectFieldSchemeDetailInput = new DbInput(algoKey + "_userDirectFieldSchemeDetailInput",
            routeKey, sql.toString(), params, rowMeta);

        // The three direct inputs share the widened row meta, so they merge into one data set.
        DataSet userDirectFieldPermDs = algo.createDataSet(new Input[] {userDirectFieldPermInput,
            userDirectFieldSchemeTypeInput, userDirectFieldSchemeDetailInput});

        DataSet allDataDs = null;
        allDataDs = userDirectFieldPermDs;
        // When no role matched, allAssignFieldPermDs is null and the result holds only direct
        // grants.
        if (allAssignFieldPermDs != null) {
            allDataDs = allDataDs.union(allAssignFieldPermDs);
        }

        // Returns a data set with no rows: the condition 1!=1 matches nothing, so only that
        // query's column metadata comes back.
        if (allDataDs.isEmpty()) {
            return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
        }

        // Fetched before the dimension join so an empty cloud/app set can end the query early; the
        // later join on appid replaces appid with the app and cloud columns.
        DataSet cloudAppEntityRelationDs =
            PermQueryReportUtil.getCloudAndAppDs(appFilter, cloudFilter, algoKey);
        
        // Both sets are closed before the early return, since nothing else will read them.
        if (cloudAppEntityRelationDs.isEmpty()) {
            allDataDs.close();
            cloudAppEntityRelationDs.close();
            return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
        }

        // 得到所选组织节点的组织的信息
        DataSet dimInfoDs = PermQueryReportUtil.getDimInfoDs(selectDimType, orgFilter, dim, algoKey);

        // Inner join on dimid keeps only rows whose dimension is in dimInfoDs, and swaps dimid for
        // the dimension type number and name columns.
        allDataDs = allDataDs.join(dimInfoDs).on("dimid", "dimid")
            .select(new String[] {"includesubdim", "permtype", "userid",
                "dimtypenum", "dimtypename", "entity", "appid",
                "ctrlfield", "ctrlmode", "ctrlfieldtype",
                "fieldscheme"})
            .finish();
        // Each joined input is closed once its join has finished.
        dimInfoDs.close();

        // 按应用关联云、应用信息
        allDataDs = allDataDs.join(cloudAppEntityRelationDs).on("appid", "appid")
            .select(new String[] {"includesubdim", "permtype", "userid",
                "dimtypenum", "dimtypename", "entity", "app",
                "cloud", "ctrlfield", "ctrlmode",
                "ctrlfieldtype", "fieldscheme"})
            .finish();
        cloudAppEntityRelationDs.close();

        // Third inner join on entity drops rows whose entity is not in the set returned for the
        // selected dimension type and entity filter; the column list is unchanged.
        DataSet selDimTypeEntity = PermQueryReportUtil.getSelDimTypeEntity(selectDimType, entityFilter);
        allDataDs = allDataDs.join(selDimTypeEntity).on("entity", "entity")
            .select(new String[] {"includesubdim", "permtype", "userid",
                "dimtypenum", "dimtypename", "entity", "app",
                "cloud", "ctrlfield", "ctrlmode",
                "ctrlfieldtype", "fieldscheme"})
            .finish();
        selDimTypeEntity.close();

        // Adds a constant column with the quoted name of the selected dimension type, identical on
        // every row.
        allDataDs = allDataDs.addField("'" + PermCommonUtil.getDimTypeName(selectDimType) + "'",
            "dimtype");

        // The shared helper applies the report's ordering and filtering to the final set, given
        // userid as its key column.
        return PermQueryReportUtil.orderByAndFilterResult(queryParam, allDataDs, new String[] {"userid"});
    }

    /**
     * Appends the control mode, app and entity conditions for the fpd alias of the direct field
     * permission query. Example: controlMode 10 appends " and fpd.fcontrolmode = '10'", while
     * controlMode 1 appends " and fpd.fcontrolmode <> '0'", keeping every non-zero mode.
     */
    private void addFiltersOnFieldPermDetail(int controlMode, StringBuilder sql, String appFilter,
        String entityFilter) {

        if (controlMode != 1) {
            sql.append(" and fpd.fcontrolmode = '").append(controlMode).append("'");
        } else {
            sql.append(" and fpd.fcontrolmode <> ").append("'0'");
        }

        PermQueryReportUtil.appendFilters(sql, appFilter, "fpd", "fbizappid");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "fpd", "fentitytypeid");
    }
}
