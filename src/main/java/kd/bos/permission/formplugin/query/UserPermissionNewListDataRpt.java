/*
 * Builds a per-user permission detail report that merges granted and denied function permissions
 * from many sources into one Algo DataSet. query reads the report filters, writes one SQL
 * statement per permission source into a reused StringBuilder and wraps each as a DbInput sharing
 * a single eleven-column RowMeta, with the permission-status filter and the single-biz-role switch
 * deciding which sources are built and combined. The combined rows are capped at one million, then
 * joined with dimension, cloud/app and entity lookup sets. Super-user and admin-group rows are
 * unioned in front before PermQueryReportUtil orders and filters the result.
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
import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;

public class UserPermissionNewListDataRpt extends AbstractReportListDataPlugin {

    /**
     * Class name used both as the Algo key and as the prefix of every DbInput and DataSet name,
     * for example "<class name>_userDisPermInput", so each source is named distinctly within one
     * query run.
     */
    private final String algoKey = this.getClass().getName();
    /**
     * Ceiling on combined permission rows checked before the joins; a set of exactly 1000000 rows
     * passes, while 1000001 raises AlgoExceedAllowMaxRows4SortException.
     */
    private static final int MAX_ROWS_4SORT = 1000000;

    /**
     * Each label helper below wraps a localized resource string in single quotes so it can be
     * spliced into the SQL as a string literal; the role, biz-role, contained-role, user-group and
     * admin-group variants end with a dash separator before the closing quote, so the entity name
     * concatenated after them reads as a continuation.
     */
    private String directDisFunc() {
        return new StringBuilder("'")
                .append(ResManager.loadKDString("直接禁权", "UserPermissionNewListDataRpt_0", "bos-permission-formplugin"))
                .append("'").toString();
    }

    private String disPerm() {
        return new StringBuilder("'")
                .append(ResManager.loadKDString("禁用", "UserPermissionNewListDataRpt_1", "bos-permission-formplugin"))
                .append("'").toString();
    }

    private String yes() {
        return new StringBuilder("'").append(ResManager.loadKDString("是", "UserPermissionNewListDataRpt_2", "bos-permission-formplugin")).append("'").toString();
    }

    private String no() {
        return new StringBuilder("'").append(ResManager.loadKDString("否", "UserPermissionNewListDataRpt_3", "bos-permission-formplugin")).append("'").toString();
    }

    private String bizRoleDisFunc() {
        return new StringBuilder("'").append(ResManager.loadKDString("禁用权限", "UserPermissionNewListDataRpt_4", "bos-permission-formplugin")).append("'").toString();
    }

    private String directFunc() {
        return new StringBuilder("'").append(ResManager.loadKDString("直接授权", "UserPermissionNewListDataRpt_5", "bos-permission-formplugin")).append("'").toString();
    }

    private String hasPerm() {
        return new StringBuilder("'").append(ResManager.loadKDString("有权", "UserPermissionNewListDataRpt_6", "bos-permission-formplugin")).append("'").toString();
    }

    private String role() {
        return new StringBuilder("'").append(ResManager.loadKDString("通用角色", "UserPermissionNewListDataRpt_7", "bos-permission-formplugin")).append("——'").toString();
    }

    private String bizRoleFunc() {
        return new StringBuilder("'").append(ResManager.loadKDString("补充权限", "UserPermissionNewListDataRpt_8", "bos-permission-formplugin")).append("'").toString();
    }

    private String bizRole() {
        return new StringBuilder("'").append(ResManager.loadKDString("业务角色", "UserPermissionNewListDataRpt_9", "bos-permission-formplugin")).append("——'").toString();
    }

    /**
     * Opens with a quote followed by a space, so the contained-role label is separated by one
     * blank from the biz-role text it follows inside the concatenated permtype value.
     */
    private String containRole() {
        return new StringBuilder("' ").append(ResManager.loadKDString("包含的通用角色", "UserPermissionNewListDataRpt_10", "bos-permission-formplugin")).append("——'").toString();
    }

    private String usrGrp() {
        return new StringBuilder("'").append(ResManager.loadKDString("用户组", "UserPermissionNewListDataRpt_11", "bos-permission-formplugin")).append("——'").toString();
    }

    private String assign() {
        return new StringBuilder("'").append(ResManager.loadKDString("分配的", "UserPermissionNewListDataRpt_12", "bos-permission-formplugin")).append("'").toString();
    }

    private String superUser() {
        return new StringBuilder("'").append(ResManager.loadKDString("全功能用户", "UserPermissionNewListDataRpt_13", "bos-permission-formplugin")).append("'").toString();
    }

    private String adminGroup() {
        return new StringBuilder("'").append(ResManager.loadKDString("管理员分组授权", "UserPermissionNewListDataRpt_14", "bos-permission-formplugin")).append("——'").toString();
    }

    /**
     * Chosen by the current request language: full-width curly quotes for zh_CN, a plain double
     * quote for every other language; the mark is inserted as its own SQL literal around each
     * role, group or admin-group name.
     */
    private String getLeftQuotationMark() {
        String langName = RequestContext.get().getLang().name();
        if ("zh_CN".equals(langName)) {
            return "“";
        }
        return "\"";
    }

    /**
     * Closing counterpart of getLeftQuotationMark, decided the same way, so a zh_CN name is shown
     * as “name” and any other language as "name".
     */
    private String getRightQuotationMark() {
        String langName = RequestContext.get().getLang().name();
        if ("zh_CN".equals(langName)) {
            return "”";
        }
        return "\"";
    }

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {
        // 获取过滤参数
        Map<String, String> fieldNumMap = new HashMap<>(10);
        // Fills fieldNumMap with the report's own filter field numbers, so each filterInfo lookup
        // below reads through the map instead of a fixed key.
        PermQueryReportUtil.loadFieldNumMap(fieldNumMap, "userspermreport");
        FilterInfo filterInfo = reportQueryParam.getFilter();
        DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection(fieldNumMap.get("orgfilter"));
        Long dim = filterInfo.getLong(fieldNumMap.get("dimfilter"));
        DynamicObjectCollection users = filterInfo.getDynamicObjectCollection(fieldNumMap.get("userfilter"));
        DynamicObjectCollection entitys = filterInfo.getDynamicObjectCollection(fieldNumMap.get("entityfilter"));
        DynamicObjectCollection apps = filterInfo.getDynamicObjectCollection(fieldNumMap.get("appfilter"));
        DynamicObjectCollection perms = filterInfo.getDynamicObjectCollection(fieldNumMap.get("permitemfilter"));
        DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection(fieldNumMap.get("cloudfilter"));
        // Drives every branch below: 0 builds and combines both denied and granted sources, 1 only
        // granted ones, 2 only denied ones.
        int selectPermStatus = filterInfo.getInt(fieldNumMap.get("selectpermstatus"));
        String selectDimType = filterInfo.getString(fieldNumMap.get("selectdimtype"));

        String orgFilter = PermQueryReportUtil.idListToStr(orgs);
        String userFilter = PermQueryReportUtil.idListToStr(users);
        String entityFilter = PermQueryReportUtil.getFilterEntityNumsStr(entitys);
        String appFilter = PermQueryReportUtil.getFilterAppIdsStr(apps);
        String permFilter = PermQueryReportUtil.idListToStr(perms);
        String cloudFilter = PermQueryReportUtil.idListToStr(clouds);
        // The app filter may be rewritten from the cloud filter here; the resulting string is what
        // every permission query and the cloud/app lookup later use.
        appFilter = PermQueryReportUtil.updateAppFilterIfOnlyCloud(cloudFilter, appFilter);
        // Locale name bound to each flocaleid placeholder, so the multilingual name tables join
        // only the row for the caller's language.
        String localeName = RequestContext.get().getLang().name();

        // When this switch is on, the queries for direct user denials, direct user grants and
        // user-assigned general roles are not built, and only biz-role and user-group sources feed
        // the combined set.
        boolean isSingleBizRole = PermCommonUtil.isEnableSingleBizRole();

        // One builder reused for every statement; each source clears it with setLength(0) before
        // appending, so text from an earlier source never leaks into the next.
        StringBuilder sql = new StringBuilder();
        Algo algo = Algo.create(algoKey);

        // Inputs stay null unless their branch runs; the input arrays passed to createDataSet
        // below list only those built for the chosen status and switch.
        DbInput userDisPermInput = null;
        DbInput bizRoleDisPermInput = null;
        DbInput usrGrpBizRoleDisPermInput = null;
        DbInput userDirectPermInput = null;
        DbInput userRolePermInput = null;
        DbInput bizRoleFunPermInput = null;
        DbInput usrGrpBizRoleFunPermInput = null;
        DbInput bizRoleComPermInput = null;
        DbInput usrGrpBizRoleComPermInput = null;
        DbInput usrGrpRolePermInput = null;
        Object[] params;
        DataSet allPermDS;

        // Column layout every permission SELECT must produce, in this order and with these types,
        // because all DbInputs share the RowMeta built from it.
        List<Field> permFields = new ArrayList<>(8);
        permFields.add(new Field("userid", DataType.LongType));//用户id
        permFields.add(new Field("dimid", DataType.LongType));//组织id
        permFields.add(new Field("includesubdim", DataType.StringType));//是否包含下级
        permFields.add(new Field("permtype", DataType.StringType));//权限类型
        permFields.add(new Field("funcpermitem", DataType.StringType));//功能权限项
        permFields.add(new Field("entity", DataType.StringType));//实体
        permFields.add(new Field("appid", DataType.StringType));//应用
        permFields.add(new Field("permstatus", DataType.StringType));//权限状态
        permFields.add(new Field("permstatustag", DataType.StringType));//权限状态标签，0:禁用，1:有权
        permFields.add(new Field("starttime", DataType.DateType));//开始时间
        permFields.add(new Field("endtime", DataType.DateType));//结束时间

        // Sources without validity dates select TO_DATE(null) for starttime and endtime so their
        // rows still fit the two DateType columns of this shared meta.
        RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
        // Denial block; its rows carry permstatustag '0' and the localized disabled label as
        // permstatus.
        if (selectPermStatus == 0 || selectPermStatus == 2) {
            // 禁权的查询数据
            if (!isSingleBizRole) {
                // 用户直接禁权 规则
                sql.append("select ")
                        .append("dp.fuserid as userid,dp.forgid as dimid,")
                        .append("case when dp.fisincludesuborg='1' then ")
                        .append(yes())
                        .append(" else ")
                        .append(no())
                        .append(" end as includesubdim,")
                        .append(directDisFunc())
                        .append(" as permtype,")
                        .append("dp.fpermitemid as funcpermitem,")
                        .append("dp.fentitytypeid as entity,dp.fbizappid as appid,")
                        .append(disPerm())
                        .append(" as permstatus, '0' as permstatustag, ")
                        .append("TO_DATE(null) as starttime,TO_DATE(null) as endtime ")
                        .append("from t_perm_disfunperm dp ")
                        .append("where dp.fdimtype = ? ");
                // The user, dimension, permission-item, entity and app filter strings are passed
                // to PermQueryReportUtil.appendFilters against the dp alias columns; the dimension
                // call also takes the selected dimension type and dim value.
                PermQueryReportUtil.appendFilters(sql, userFilter, "dp", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "dp", "forgid");
                PermQueryReportUtil.appendFilters(sql, permFilter, "dp", "fpermitemid");
                PermQueryReportUtil.appendFilters(sql, entityFilter, "dp", "fentitytypeid");
                PermQueryReportUtil.appendFilters(sql, appFilter, "dp", "fbizappid");
                // Single value for the only placeholder, dp.fdimtype.
                params = new Object[]{selectDimType};
                // Routed to the permission database; the SQL text is captured as a string here, so
                // clearing the builder afterwards does not affect this input.
                userDisPermInput = new DbInput(algoKey + "_userDisPermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            }
            // Runs whether or not the direct-denial query was built, so the biz-role denial query
            // always starts from an empty builder.
            sql.setLength(0);
            //业务角色禁权
            sql.append("select ub.fuserid as userid,bo.forgid as dimid,")
                    .append("case when bo.fisincludesuborg='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                    .append(bizRole()).append(" || '")
                    .append(getLeftQuotationMark()).append("' || ")
                    .append(" case when bl.fname is null or bl.fname = '' or bl.fname = ' ' ")
                    .append(" then ")
                    .append(" br.fname ")
                    .append(" else ")
                    .append(" bl.fname ")
                    .append(" end ")
                    .append(" || '")
                    .append(getRightQuotationMark())
                    .append("' || ")
                    .append(bizRoleDisFunc()).append(" as permtype, ")
                    .append("bdp.fpermitemid as funcpermitem,bdp.fentitytypeid as entity,bdp.fbizappid as appid,")
                    .append(disPerm())
                    .append(" as permstatus, '0' as permstatustag, ")
                    .append("ub.fstarttime as starttime,ub.fendtime as endtime ")
                    .append("from t_perm_bizroledisperm bdp ")
                    .append("join t_perm_userbizrole ub on bdp.fid = ub.fbizroleid ")
                    .append("join t_perm_bizroleorg bo on bo.fid=bdp.fid ")
                    .append("join t_perm_bizrole br on(br.fid = bdp.fid) ")
                    .append("left join t_perm_bizrole_l bl on (bl.fid=br.fid and bl.flocaleid = ?) ")
                    .append("where bo.fdimtype = ? ");
            // User filtering applies to the assigned user in ub, while dimension filtering applies
            // to the role's organization in bo.
            PermQueryReportUtil.appendFilters(sql, userFilter, "ub", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
            PermQueryReportUtil.appendFilters(sql, permFilter, "bdp", "fpermitemid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "bdp", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sql, appFilter, "bdp", "fbizappid");
            // Order matches the placeholders in the text: bl.flocaleid first, then bo.fdimtype.
            params = new Object[]{localeName, selectDimType};
            bizRoleDisPermInput = new DbInput(algoKey + "_bizRoleDisPermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

            sql.setLength(0);
            // 用户组业务角色禁权
            sql.append("select ugs.fuserid as userid,bo.forgid as dimid,")
                    .append("case when bo.fisincludesuborg='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                    .append(usrGrp()).append(" || '")
                    .append(getLeftQuotationMark()).append("' || ")
                    .append(" case when ugl.fname is null or ugl.fname = '' or ugl.fname = ' ' ")
                    .append(" then ")
                    .append(" ug.fname ")
                    .append(" else ")
                    .append(" ugl.fname ")
                    .append(" end ")
                    .append(" || '")
                    .append(getRightQuotationMark())
                    .append("' || ")
                    .append(assign()).append("||")
                    .append(bizRole()).append(" || '")
                    .append(getLeftQuotationMark()).append("' || ")
                    .append(" case when bl.fname is null or bl.fname = '' or bl.fname = ' ' ")
                    .append(" then ")
                    .append(" br.fname ")
                    .append(" else ")
                    .append(" bl.fname ")
                    .append(" end ")
                    .append(" || '")
                    .append(getRightQuotationMark())
                    .append("' || ")
                    .append(bizRoleDisFunc()).append(" as permtype,")
                    .append("bdp.fpermitemid as funcpermitem,bdp.fentitytypeid as entity,bdp.fbizappid as appid,")
                    .append(disPerm())
                    .append(" as permstatus,  '0' as permstatustag,")
                    .append("TO_DATE(null) as starttime,TO_DATE(null) as endtime ")
                    .append("from t_perm_bizroledisperm bdp ")
                    .append("join t_perm_usrgrpbizrole ugb ")
                    .append("on ugb.fbizroleid = bdp.fid ")
                    .append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugb.fusrgrpid ")
                    .append("join t_sec_usergroup ug on (ugs.fusergroupid=ug.fid )")
                    .append("left join t_sec_usergroup_l ugl on (ug.fid=ugl.fid and ugl.flocaleid = ?) ")
                    .append("join t_perm_bizroleorg bo on bo.fid=bdp.fid ")
                    .append("join t_perm_bizrole br on (br.fid=bdp.fid ) ")
                    .append("left join t_perm_bizrole_l bl on (bl.fid=br.fid and bl.flocaleid = ?) ")
                    .append("where bo.fdimtype = ? ");
            // User filtering here applies to group members in ugs rather than to a direct
            // assignment table.
            PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
            PermQueryReportUtil.appendFilters(sql, permFilter, "bdp", "fpermitemid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "bdp", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sql, appFilter, "bdp", "fbizappid");
            // Two locale values for ugl and bl, then the dimension type for bo.fdimtype, following
            // placeholder order.
            params = new Object[]{localeName, localeName, selectDimType};
            usrGrpBizRoleDisPermInput = new DbInput(algoKey + "_usrGrpBizRoleDisPermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

        }

        // Grant block; every row carries permstatustag '1' and the localized has-permission label.
        if (selectPermStatus == 0 || selectPermStatus == 1) {
            if (!isSingleBizRole) {
                // Cleared inside the branch because a status of 1 skips the denial block, while
                // status 0 leaves the last denial query in the builder.
                sql.setLength(0);
                // 用户直接授权
                sql.append("select ")
                        .append("upd.fuserid as userid,upd.fdimid as dimid,")
                        .append("case when upd.fisincludesub='1' then ")
                        .append(yes())
                        .append(" else ")
                        .append(no())
                        .append(" end as includesubdim,")
                        .append(directFunc())
                        .append(" as permtype,")
                        .append("upd.fpermitemid as funcpermitem,")
                        .append("upd.fentitytypeid as entity,upd.fbizappid as appid,")
                        .append(hasPerm())
                        .append(" as permstatus,  '1' as permstatustag, ")
                        .append("TO_DATE(null) as starttime,TO_DATE(null) as endtime ")
                        .append("from t_perm_userpermdetail upd ")
                        .append("where upd.fdimtype = ? ");
                // The dimension filter for direct grants targets upd.fdimid, since this table
                // stores the dimension in that column rather than forgid.
                PermQueryReportUtil.appendFilters(sql, userFilter, "upd", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "upd", "fdimid");
                PermQueryReportUtil.appendFilters(sql, permFilter, "upd", "fpermitemid");
                PermQueryReportUtil.appendFilters(sql, entityFilter, "upd", "fentitytypeid");
                PermQueryReportUtil.appendFilters(sql, appFilter, "upd", "fbizappid");
                // Binds the second element returned by PermCommonUtil.getSuitableDimType for
                // upd.fdimtype, not the raw selectDimType used by the other sources.
                params = new Object[]{PermCommonUtil.getSuitableDimType(selectDimType)[1]};
                userDirectPermInput = new DbInput(algoKey + "_userDirectPermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);

                // 用户分配的通用角色
                // 首先判断权限数据规模，超过200万行则提示缩小查询范围
                Map<String, Object> paramsMap = new HashMap<>(10);
                paramsMap.put("selectDimType", selectDimType);
                paramsMap.put("userFilter", userFilter);
                paramsMap.put("orgFilter", orgFilter);
                paramsMap.put("dim", dim);
                paramsMap.put("permFilter", permFilter);
                paramsMap.put("entityFilter", entityFilter);
                paramsMap.put("appFilter", appFilter);
                int userRolePermDataCount = PermQueryReportUtil.getUserRolePermDataCount(paramsMap);
                // For example a count of 2000001 aborts the report with this message, while
                // exactly 2000000 continues to build the query.
                if (userRolePermDataCount > 2000000) {
                    throw new KDBizException(ResManager.loadKDString("所查询数据的“用户分配通用角色”权限数据量过大，请修改查询条件缩小查询范围或使用“用户权限汇总表”进行查询", "UserPermissionNewListDataRpt_15", "bos-permission-formplugin"));
                }
                sql.setLength(0);
                // Only roles with fenable '1' contribute, and each permission item comes from the
                // role's detail table; the permtype shows the general-role label and quoted role
                // name, with validity dates from the user-role assignment.
                sql.append("select ")
                        .append("ur.fuserid as userid,ur.forgid as dimid,")
                        .append("case when ur.fisincludesuborg='1' then ")
                        .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                        .append(role()).append(" || '")
                        .append(getLeftQuotationMark()).append("' || ")
                        .append(" case when rl.fname is null or rl.fname = '' or rl.fname = ' ' ")
                        .append(" then ")
                        .append(" r.fname ")
                        .append(" else ")
                        .append(" rl.fname ")
                        .append(" end ")
                        .append(" || '")
                        .append(getRightQuotationMark())
                        .append("' as permtype,")
                        .append("rpd.fpermitemid as funcpermitem,")
                        .append("rpd.fentitytypeid as entity,rpd.fbizappid as appid,")
                        .append(hasPerm()).append(" as permstatus, '1' as permstatustag, ")
                        .append("ur.fstarttime as starttime,ur.fendtime as endtime ")
                        .append("from t_perm_userrole ur ")
                        .append("join t_perm_role r on (ur.froleid = r.fid  and r.fenable = '1') ")
                        .append("left join t_perm_role_l rl on (r.fid = rl.fid and rl.flocaleid = ?) ")
                        .append("join t_perm_rolepermdetial rpd on rpd.froleid = r.fid ")
                        .append("where ur.fdimtype = ? ");
                PermQueryReportUtil.appendFilters(sql, userFilter, "ur", "fuserid");
                PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ur", "forgid");
                PermQueryReportUtil.appendFilters(sql, permFilter, "rpd", "fpermitemid");
                PermQueryReportUtil.appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
                PermQueryReportUtil.appendFilters(sql, appFilter, "rpd", "fbizappid");
                // Locale for rl.flocaleid first, then the dimension type for ur.fdimtype.
                params = new Object[]{localeName, selectDimType};
                userRolePermInput = new DbInput(algoKey + "_userRolePermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            }
            // Every grant source below is built in both switch modes, so this clear covers the
            // case where the direct-grant and user-role queries were skipped.
            sql.setLength(0);

            // 用户分配的业务角色补充权限
            sql.append("select ")
                    .append("ub.fuserid as userid,bo.forgid as dimid,")
                    .append("case when bo.fisincludesuborg='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                    .append(bizRole()).append(" || '")
                    .append(getLeftQuotationMark()).append("' || ")
                    .append(" case when bl.fname is null or bl.fname = '' or bl.fname = ' ' ")
                    .append(" then ")
                    .append(" br.fname ")
                    .append(" else ")
                    .append(" bl.fname ")
                    .append(" end ")
                    .append(" || '")
                    .append(getRightQuotationMark())
                    .append("' || ")
                    .append(bizRoleFunc()).append(" as permtype,")
                    .append("bp.fpermitemid as funcpermitem,")
                    .append("bp.fentitytypeid as entity,bp.fbizappid as appid,")
                    .append(hasPerm())
                    .append(" as permstatus, '1' as permstatustag, ")
                    .append("ub.fstarttime as starttime,ub.fendtime as endtime ")
                    .append("from t_perm_userbizrole ub ")
                    .append("join t_perm_bizrole br on (ub.fbizroleid = br.fid) ")
                    .append("left join t_perm_bizrole_l bl on (br.fid = bl.fid and bl.flocaleid= ?) ")
                    .append("join t_perm_bizroleperm bp on bp.fid = br.fid ")
                    .append("join t_perm_bizroleorg bo on bo.fid = br.fid ")
                    .append("where bo.fdimtype = ? ");
            // Filters split across aliases: user on ub, organization on bo, and permission item,
            // entity and app on bp.
            PermQueryReportUtil.appendFilters(sql, userFilter, "ub", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
            PermQueryReportUtil.appendFilters(sql, permFilter, "bp", "fpermitemid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "bp", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sql, appFilter, "bp", "fbizappid");
            params = new Object[]{localeName, selectDimType};
            bizRoleFunPermInput = new DbInput(algoKey + "_bizRoleFunPermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            sql.setLength(0);

            // 用户组业务角色补充权限
            sql.append("select ")
                    .append("ugs.fuserid as userid,bo.forgid as dimid,")
                    .append("case when bo.fisincludesuborg='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                    .append(usrGrp()).append(" || '")
                    .append(getLeftQuotationMark()).append("' || ")
                    .append(" case when ugl.fname is null or ugl.fname = '' or ugl.fname = ' ' ")
                    .append(" then ")
                    .append(" ug.fname ")
                    .append(" else ")
                    .append(" ugl.fname ")
                    .append(" end ")
                    .append(" || '")
                    .append(getRightQuotationMark())
                    .append("' || ")
                    .append(assign()).append("||")
                    .append(bizRole()).append(" || '")
                    .append(getLeftQuotationMark()).append("' || ")
                    .append(" case when bl.fname is null or bl.fname = '' or bl.fname = ' ' ")
                    .append(" then ")
                    .append(" br.fname ")
                    .append(" else ")
                    .append(" bl.fname ")
                    .append(" end ")
                    .append(" || '")
                    .append(getRightQuotationMark())
                    .append("' || ")
                    .append(bizRoleFunc()).append(" as permtype,")
                    .append("bp.fpermitemid as funcpermitem,")
                    .append("bp.fentitytypeid as entity,bp.fbizappid as appid,")
                    .append(hasPerm())
                    .append(" as permstatus, '1' as permstatustag, ")
                    .append("TO_DATE(null) as starttime,TO_DATE(null) as endtime ")
                    .append("from t_perm_usrgrpbizrole ugb ")
                    .append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugb.fusrgrpid ")
                    .append("join t_sec_usergroup ug on (ugs.fusergroupid=ug.fid) ")
                    .append("left join t_sec_usergroup_l ugl on (ug.fid=ugl.fid and ugl.flocaleid = ?) ")
                    .append("join t_perm_bizrole br on (ugb.fbizroleid = br.fid) ")
                    .append("left join t_perm_bizrole_l bl on (br.fid = bl.fid and bl.flocaleid= ?) ")
                    .append("join t_perm_bizroleperm bp on bp.fid = br.fid ")
                    .append("join t_perm_bizroleorg bo on bo.fid = br.fid ")
                    .append("where bo.fdimtype = ? ");
            PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
            PermQueryReportUtil.appendFilters(sql, permFilter, "bp", "fpermitemid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "bp", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sql, appFilter, "bp", "fbizappid");
            // Locale values for ugl and bl, then the dimension type, in placeholder order.
            params = new Object[]{localeName, localeName, selectDimType};
            usrGrpBizRoleFunPermInput = new DbInput(algoKey + "_usrGrpBizRoleFunPermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            sql.setLength(0);

            // 用户分配的业务角色所包含的通用角色
            sql.append("select ")
                    .append("ub.fuserid as userid,bo.forgid as dimid,")
                    .append("case when bo.fisincludesuborg='1' then ")
                    .append(yes())
                    .append(" else ")
                    .append(no())
                    .append(" end as includesubdim,")
                    .append(bizRole()).append(" || '")
                    .append(getLeftQuotationMark()).append("' || ")
                    .append(" case when bl.fname is null or bl.fname = '' or bl.fname = ' ' ")
                    .append(" then ")
                    .append(" br.fname ")
                    .append(" else ")
                    .append(" bl.fname ")
                    .append(" end ")
                    .append(" || '")
                    .append(getRightQuotationMark())
                    .append("' || ")
                    .append(containRole()).append(" || '")
                    .append(getLeftQuotationMark()).append("' || ")
                    .append(" case when rl.fname is null or rl.fname = '' or rl.fname = ' ' ")
                    .append(" then ")
                    .append(" r.fname ")
                    .append(" else ")
                    .append(" rl.fname ")
                    .append(" end ")
                    .append(" || '")
                    .append(getRightQuotationMark())
                    .append("' as permtype,")
                    .append("rpd.fpermitemid as funcpermitem,")
                    .append("rpd.fentitytypeid as entity,rpd.fbizappid as appid,")
                    .append(hasPerm())
                    .append(" as permstatus, '1' as permstatustag, ")
                    .append("ub.fstarttime as starttime,ub.fendtime as endtime ")
                    .append("from t_perm_userbizrole ub ")
                    .append("join t_perm_bizrole br on (ub.fbizroleid = br.fid) ")
                    .append("left join t_perm_bizrole_l bl on (br.fid = bl.fid and bl.flocaleid= ?) ")
                    .append("join t_perm_bizrolecomrole bc on bc.fid = br.fid ")
                    .append("join t_perm_role r on (bc.froleid = r.fid and r.fenable = '1') ")
                    .append("left join t_perm_role_l rl on (rl.fid = r.fid and rl.flocaleid = ?) ")
                    .append("join t_perm_rolepermdetial rpd on rpd.froleid = r.fid ")
                    .append("join t_perm_bizroleorg bo on bo.fid = br.fid ")
                    .append("where bo.fdimtype = ? ");
            // The permission-item, entity and app filters target the general role's detail rows in
            // rpd, while the organization still comes from the biz role.
            PermQueryReportUtil.appendFilters(sql, userFilter, "ub", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
            PermQueryReportUtil.appendFilters(sql, permFilter, "rpd", "fpermitemid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sql, appFilter, "rpd", "fbizappid");
            // Locale values for bl and rl, then the dimension type for bo.fdimtype.
            params = new Object[]{localeName, localeName, selectDimType};
            bizRoleComPermInput = new DbInput(algoKey + "_bizRoleComPermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            sql.setLength(0);

            // 用户组业务角色包含的通用角色
            sql.append("select ")
                    .append("ugs.fuserid as userid,bo.forgid as dimid,")
                    .append("case when bo.fisincludesuborg='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                    .append(usrGrp()).append(" || '")
                    .append(getLeftQuotationMark()).append("' || ")
                    .append(" case when ugl.fname is null or ugl.fname = '' or ugl.fname = ' ' ")
                    .append(" then ")
                    .append(" ug.fname ")
                    .append(" else ")
                    .append(" ugl.fname ")
                    .append(" end ")
                    .append(" || '")
                    .append(getRightQuotationMark())
                    .append("' || ")
                    .append(assign()).append("||")
                    .append(bizRole()).append(" || '")
                    .append(getLeftQuotationMark()).append("' || ")
                    .append(" case when bl.fname is null or bl.fname = '' or bl.fname = ' ' ")
                    .append(" then ")
                    .append(" br.fname ")
                    .append(" else ")
                    .append(" bl.fname ")
                    .append(" end ")
                    .append(" || '")
                    .append(getRightQuotationMark())
                    .append("' || ")
                    .append(containRole()).append(" || '")
                    .append(getLeftQuotationMark()).append("' || ")
                    .append(" case when rl.fname is null or rl.fname = '' or rl.fname = ' ' ")
                    .append(" then ")
                    .append(" r.fname ")
                    .append(" else ")
                    .append(" rl.fname ")
                    .append(" end ")
                    .append(" || '")
                    .append(getRightQuotationMark())
                    .append("' as permtype,")
                    .append("rpd.fpermitemid as funcpermitem,")
                    .append("rpd.fentitytypeid as entity,rpd.fbizappid as appid,")
                    .append(hasPerm())
                    .append(" as permstatus, '1' as permstatustag, ")
                    .append("TO_DATE(null) as starttime,TO_DATE(null) as endtime ")
                    .append("from t_perm_usrgrpbizrole ugb ")
                    .append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugb.fusrgrpid ")
                    .append("join t_sec_usergroup ug on (ugs.fusergroupid=ug.fid) ")
                    .append("left join t_sec_usergroup_l ugl on (ug.fid=ugl.fid and ugl.flocaleid = ?) ")
                    .append("join t_perm_bizrole br on (ugb.fbizroleid = br.fid) ")
                    .append("left join t_perm_bizrole_l bl on (br.fid = bl.fid and bl.flocaleid= ?) ")
                    .append("join t_perm_bizrolecomrole bc on bc.fid = br.fid ")
                    .append("join t_perm_role r on (bc.froleid = r.fid and r.fenable = '1') ")
                    .append("left join t_perm_role_l rl on (rl.fid = r.fid and rl.flocaleid = ?) ")
                    .append("join t_perm_rolepermdetial rpd on rpd.froleid = r.fid ")
                    .append("join t_perm_bizroleorg bo on bo.fid = br.fid ")
                    .append("where bo.fdimtype = ? ");
            PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
            PermQueryReportUtil.appendFilters(sql, permFilter, "rpd", "fpermitemid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sql, appFilter, "rpd", "fbizappid");
            // Three locale values, for ugl, bl and rl, then the dimension type; adding or removing
            // a multilingual join means changing this array in step.
            params = new Object[]{localeName, localeName, localeName, selectDimType};
            usrGrpBizRoleComPermInput = new DbInput(algoKey + "_usrGrpBizRoleComPermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
            sql.setLength(0);

            // 用户组分配的通用角色
            sql.append("select ")
                    .append("ugs.fuserid as userid,ugr.fdimid as dimid,")
                    .append("case when ugr.fincludesub='1' then ")
                    .append(yes()).append(" else ").append(no()).append(" end as includesubdim,")
                    .append(usrGrp()).append(" || '")
                    .append(getLeftQuotationMark()).append("' || ")
                    .append(" case when ugl.fname is null or ugl.fname = '' or ugl.fname = ' ' ")
                    .append(" then ")
                    .append(" ug.fname ")
                    .append(" else ")
                    .append(" ugl.fname ")
                    .append(" end ")
                    .append(" || '")
                    .append(getRightQuotationMark())
                    .append("' || ")
                    .append(assign()).append("||")
                    .append(role()).append(" || '")
                    .append(getLeftQuotationMark()).append("' || ")
                    .append(" case when rl.fname is null or rl.fname = '' or rl.fname = ' ' ")
                    .append(" then ")
                    .append(" r.fname ")
                    .append(" else ")
                    .append(" rl.fname ")
                    .append(" end ")
                    .append(" || '")
                    .append(getRightQuotationMark())
                    .append("' as permtype,")
                    .append("rpd.fpermitemid as funcpermitem,")
                    .append("rpd.fentitytypeid as entity,rpd.fbizappid as appid,")
                    .append(hasPerm())
                    .append(" as permstatus, '1' as permstatustag, ")
                    .append("ugr.fstarttime as starttime,ugr.fendtime as endtime ")
                    .append("from t_perm_usrgrprole ugr ")
                    .append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugr.fusrgrpid ")
                    .append("join t_sec_usergroup ug on (ugs.fusergroupid=ug.fid) ")
                    .append("left join t_sec_usergroup_l ugl on (ug.fid=ugl.fid and ugl.flocaleid = ?) ")
                    .append("join t_perm_role r on (ugr.froleid = r.fid and r.fenable = '1') ")
                    .append("left join t_perm_role_l rl on (rl.fid = r.fid and rl.flocaleid = ?) ")
                    .append("join t_perm_rolepermdetial rpd on rpd.froleid = r.fid ")
                    .append("where ugr.fdimtype = ? ");
            PermQueryReportUtil.appendFilters(sql, userFilter, "ugs", "fuserid");
            // Dimension filtering applies to ugr.fdimid, matching the column this table uses.
            PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "ugr", "fdimid");
            PermQueryReportUtil.appendFilters(sql, permFilter, "rpd", "fpermitemid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "rpd", "fentitytypeid");
            PermQueryReportUtil.appendFilters(sql, appFilter, "rpd", "fbizappid");
            // Locale values for ugl and rl, then the dimension type for ugr.fdimtype.
            params = new Object[]{localeName, localeName, selectDimType};
            usrGrpRolePermInput = new DbInput(algoKey + "_usrGrpRolePermInput", DBRoute.permission.getRouteKey(), sql.toString(), params, rowMeta);
        }

        // For status 0 both blocks have run, so each input named in the last branch has been
        // built; the status 1 and 2 branches list only sources from their own block.
        if (selectPermStatus == 1) {
            // 选择有权限
            if (isSingleBizRole) {
                allPermDS = algo.createDataSet(new Input[]{bizRoleFunPermInput, bizRoleComPermInput, usrGrpBizRoleFunPermInput, usrGrpBizRoleComPermInput});
            } else {
                allPermDS = algo.createDataSet(new Input[]{userRolePermInput, bizRoleFunPermInput, bizRoleComPermInput, usrGrpRolePermInput, userDirectPermInput,
                        usrGrpBizRoleFunPermInput, usrGrpBizRoleComPermInput});
            }
        } else if (selectPermStatus == 2) {
            // 选择禁权
            if (isSingleBizRole) {
                allPermDS = algo.createDataSet(new Input[]{bizRoleDisPermInput, usrGrpBizRoleDisPermInput});
            } else {
                allPermDS = algo.createDataSet(new Input[]{bizRoleDisPermInput, userDisPermInput, usrGrpBizRoleDisPermInput});
            }
        } else {
            if (isSingleBizRole) {
                allPermDS = algo.createDataSet(new Input[]{bizRoleDisPermInput, bizRoleFunPermInput, bizRoleComPermInput,
                        usrGrpBizRoleFunPermInput, usrGrpBizRoleComPermInput, usrGrpBizRoleDisPermInput});
            } else {
                allPermDS = algo.createDataSet(new Input[]{bizRoleDisPermInput, userRolePermInput, bizRoleFunPermInput, bizRoleComPermInput, usrGrpRolePermInput,
                        userDisPermInput, userDirectPermInput, usrGrpBizRoleFunPermInput, usrGrpBizRoleComPermInput, usrGrpBizRoleDisPermInput});
            }
        }

        // 限制参与排序的数据行数
        try {
            // Rows are counted on a copy so allPermDS itself is left for the joins that follow.
            DataSet copyDataSet = allPermDS.copy();
            int count = 0;
            for (Row row : copyDataSet) {
                // Pre-increment means the exception fires on the first row beyond the cap, for
                // example on row 1000001.
                if (++count > MAX_ROWS_4SORT) {
                    throw new AlgoExceedAllowMaxRows4SortException();
                }
            }
        } catch (Exception e) {
            // Any failure while copying or iterating, including the throw above, surfaces as the
            // same too-many-rows exception.
            throw new AlgoExceedAllowMaxRows4SortException();
        }

        DataSet otherPermDs = null;
        // Super-user and admin-group rows carry no status tag, so they are added for statuses
        // other than 2 only.
        if (selectPermStatus != 2) {
            // 超级用户
            sql.setLength(0);
            // Columns here follow the final report layout rather than the shared RowMeta, with
            // blanks for fields that do not apply; only the user filter narrows them, and the
            // inner join to t_sec_user keeps super users that have a user row.
            sql.append("select ")
                    .append("' ' as includesubdim,")
                    .append(superUser())
                    .append(" as permtype, ")
                    .append("' ' as permstatus, ")
                    .append("' ' as permstatustag, ")
                    .append("' ' as funcpermitem,")
                    .append("su.fuserid as userid,")
                    .append("' ' as dimtypenum, ")
                    .append("' ' as dimtypename, ")
                    .append("' ' as entity, ")
                    .append("' ' as app, ")
                    .append("' ' as cloud ")
                    .append("from t_perm_superuser su ")
                    .append("join t_sec_user u on u.fid=su.fuserid ")
                    .append("where 1=1 ");
            PermQueryReportUtil.appendFilters(sql, userFilter, "su", "fuserid");
            // Run without parameters, since the text holds no placeholders.
            otherPermDs = DB.queryDataSet(algoKey + "_superUserDS", DBRoute.permission, sql.toString());

            // 管理员分组授权
            if (!userFilter.equals("('')")) {
                sql.setLength(0);
                // Admin-group rows show the admin-group label and quoted group name, using the
                // localized name unless blank, and come only from schemes whose fenable is '1'.
                sql.append("select ")
                        .append("' ' as includesubdim,")
                        .append(adminGroup()).append(" || '")
                        .append(getLeftQuotationMark()).append("' || ")
                        .append(" case when al.fname is null or al.fname = '' or al.fname = ' ' ")
                        .append(" then ")
                        .append(" a.fname ")
                        .append(" else ")
                        .append(" al.fname ")
                        .append(" end ")
                        .append(" || '")
                        .append(getRightQuotationMark())
                        .append("' as permtype, ")
                        .append("' ' as permstatus, ")
                        .append("' ' as permstatustag, ")
                        .append("' ' as funcpermitem,")
                        .append("ua.fuserid as userid,")
                        .append("' ' as dimtypenum, ")
                        .append("' ' as dimtypename, ")
                        .append("' ' as entity, ")
                        .append("' ' as app, ")
                        .append("' ' as cloud ")
                        .append("from t_perm_useradmingroup ua ")
                        .append("join t_perm_admingroup a on a.fid=ua.fadmingroupid ")
                        .append("join t_perm_adminscheme ac on ac.fid = a.fadminscheme ")
                        .append("left join t_perm_admingroup_l al on (al.fid=a.fid and al.flocaleid = ?) ")
                        .append("where ac.fenable = '1' "); // 启用的方案才生效
                PermQueryReportUtil.appendFilters(sql, userFilter, "ua", "fuserid");
                params = new Object[]{localeName};
                // Appended after the super-user rows; both queries select the same columns in the
                // same order.
                otherPermDs = otherPermDs.union(DB.queryDataSet(algoKey + "_userAdminDS", DBRoute.permission, sql.toString(), params));
            }
            // Adds null starttime, endtime and dimtype so these rows match the permission set's
            // columns once dimtype is added to it, which the union further down depends on.
            otherPermDs = otherPermDs.addField("null", "starttime").addField("null", "endtime").addField("null", "dimtype");
        }

        // With no permission rows the joins are skipped and the super-user/admin rows are
        // returned, or, when status 2 left them null, a query whose 1!=1 condition yields zero
        // rows.
        if (allPermDS.isEmpty()) {
            return otherPermDs == null ? DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1") : otherPermDs;
        }

        // Lookup rows keyed by appid that supply the app and cloud columns; when it is empty the
        // same early return as above applies.
        DataSet cloudAppEntityRelationDS = PermQueryReportUtil.getCloudAndAppDs(appFilter, cloudFilter, algoKey);
        if (cloudAppEntityRelationDS.isEmpty()) {
            return otherPermDs == null ? DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1") : otherPermDs;
        }

        // Matches rows on dimid to replace the raw dimension id with dimtypenum and dimtypename;
        // the lookup is closed once finish has built the joined set.
        DataSet dimInfoDS = PermQueryReportUtil.getDimInfoDs(selectDimType, orgFilter, dim, algoKey);
        allPermDS = allPermDS.join(dimInfoDS).on("dimid", "dimid").
                select(new String[]{"includesubdim", "permtype", "permstatus", "permstatustag", "funcpermitem",
                        "userid", "dimtypenum", "dimtypename", "entity", "appid", "starttime", "endtime"}).
                finish();
        dimInfoDS.close();

        // Swaps appid for the app and cloud columns taken from the relation set; the column list
        // otherwise keeps the same order as the previous join.
        allPermDS = allPermDS.join(cloudAppEntityRelationDS).on("appid", "appid").
                select(new String[]{"includesubdim", "permtype", "permstatus", "permstatustag", "funcpermitem",
                        "userid", "dimtypenum", "dimtypename", "entity", "app", "cloud", "starttime", "endtime"}).
                finish();
        cloudAppEntityRelationDS.close();
        DataSet selDimTypeEntity = PermQueryReportUtil.getSelDimTypeEntity(selectDimType, entityFilter);
        // Matches on entity against the set returned for the selected dimension type and entity
        // filter, keeping the column list unchanged.
        allPermDS = allPermDS.join(selDimTypeEntity).on("entity", "entity").
                select(new String[]{"includesubdim", "permtype", "permstatus", "permstatustag", "funcpermitem",
                        "userid", "dimtypenum", "dimtypename", "entity", "app", "cloud", "starttime", "endtime"}).
                finish();
        selDimTypeEntity.close();
        // 加上维度类型名称列
        allPermDS = allPermDS.addField("'" + PermCommonUtil.getDimTypeName(selectDimType) + "'", "dimtype");

        if (otherPermDs != null) {
            // Super-user and admin-group rows come first, followed by the joined permission rows.
            allPermDS = otherPermDs.union(allPermDS);
        }

        // Ordering and report-side filtering are left to PermQueryReportUtil, given userid as the
        // only column named in the array passed to it.
        return PermQueryReportUtil.orderByAndFilterResult(reportQueryParam, allPermDS, new String[]{"userid"});
    }
}
