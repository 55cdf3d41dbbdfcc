/*
 * Builds the role permission report: it turns the role, app, entity, permission-item and cloud
 * filters into strings and loads role permission rows through PermQueryReportUtil. It attaches
 * each role's number and localized name, then the cloud and app for each appid, projects
 * QUERY_FIELDS and sorts by role number and entity. Both joins are inner joins, so rows without a
 * matching role or app disappear, and an empty DataSet comes back at each early exit.
 */
package kd.bos.permission.formplugin.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;

/**
 * 基于数据集算法实现角色维度的权限报表
 */
public class RolePermissionListDataRpt extends AbstractReportListDataPlugin {


    private static final Log logger = LogFactory.getLog(RolePermissionListDataRpt.class);
    private final String algoKey = this.getClass().getName();

    /**
     * Final column order; app and cloud come from the cloud/app DataSet and replace appid.
     */
    private static final String[] QUERY_FIELDS = new String[]{
            "number", "name", "entity", "funcpermitem",
            "app", "cloud", "ctrlfield", "ctrlfieldtype",
            "fieldscheme", "ctrlmode", "propkey", "datarulepermitem", "datarulename", "datarule"
    };


    @Override
    public DataSet query(ReportQueryParam quertParam, Object obj) throws Throwable {
        try {
            // Maps the logical filter names used below to this report's actual filter field keys;
            // the role filter alone uses the fixed key "selectrole".
            Map<String, String> fieldNumMap = new HashMap<>(10);
            PermQueryReportUtil.loadFieldNumMap(fieldNumMap, "role_perm_report");
            //权限报表过滤条件
            FilterInfo filterInfo = quertParam.getFilter();
            //1、角色
            DynamicObjectCollection roles = filterInfo.getDynamicObjectCollection("selectrole");
            //2、应用
            DynamicObjectCollection apps = filterInfo.getDynamicObjectCollection(fieldNumMap.get("appfilter"));
            //3、实体
            DynamicObjectCollection entitys = filterInfo.getDynamicObjectCollection(fieldNumMap.get("entityfilter"));
            //4、权限项
            DynamicObjectCollection perms = filterInfo.getDynamicObjectCollection(fieldNumMap.get("permitemfilter"));

            DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection(fieldNumMap.get("cloudfilter"));

            //过滤条件转为字符串
            String roleFilter = PermQueryReportUtil.idListToStr(roles);
            String entityFilter = PermQueryReportUtil.getFilterEntityNumsStr(entitys);
            String appFilter = PermQueryReportUtil.getFilterAppIdsStr(apps);
            String permFilter = PermQueryReportUtil.idListToStr(perms);
            String cloudFilter = PermQueryReportUtil.idListToStr(clouds);


            //若只选择了云，没选择应用，则按所选云更新应用过滤条件
            appFilter = PermQueryReportUtil.updateAppFilterIfOnlyCloud(cloudFilter, appFilter);
            StringBuilder sql = new StringBuilder();

            //查询角色权限数据
            DataSet allPermDS = PermQueryReportUtil.getRolePermDS(roleFilter, appFilter, entityFilter, permFilter);
            if (allPermDS.isEmpty()) {
                return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
            }
            sql.setLength(0);
            // Left join to the locale table, so a role with no name in the current language still
            // appears, with a null name.
            sql.append("select r.fid as roleid,r.fnumber as number,rl.fname as name ")
                    .append("from t_perm_role r ")
                    .append("left join t_perm_role_l rl on (r.fid=rl.fid and rl.flocaleid = ?) ")
                    .append("where 1=1 ");
            PermQueryReportUtil.appendFilters(sql, roleFilter, "r", "fid");
            Object[] params = new Object[]{RequestContext.get().getLang().name()};
            DataSet roleDS = DB.queryDataSet(algoKey + "_roleFDS", DBRoute.permission, sql.toString(), params);
            // Inner join: permission rows whose roleid is not among the selected roles are
            // dropped, which can leave the set empty, hence the second check.
            allPermDS = allPermDS.join(roleDS).on("roleid", "roleid")
                    .select(new String[]{"number", "name", "entity", "funcpermitem",
                            "appid", "ctrlfield", "ctrlfieldtype", "fieldscheme", "ctrlmode", "propkey", "datarulepermitem", "datarulename", "datarule"}).finish();

            if (allPermDS.isEmpty()) {
                return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
            }
            DataSet cloudAppRunTimeDataSet = PermQueryReportUtil.getCloudAndAppDs(appFilter, cloudFilter, algoKey);
            // Inner join on appid, so permissions whose app is missing from the cloud/app DataSet
            // are left out of the report.
            allPermDS = allPermDS.join(cloudAppRunTimeDataSet).on("appid", "appid").select(QUERY_FIELDS).finish();
            //排序并过滤
            return PermQueryReportUtil.orderByAndFilterResult(quertParam, allPermDS, new String[]{"number", "entity"});
        } catch (Exception e) {
            // Logs the failure at warn and rethrows it, so the caller still receives the
            // exception.
            logger.warn("权限报表跳转错误临时排查日志", e);
            throw e;
        }
    }

}
