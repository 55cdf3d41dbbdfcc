/*
 * Builds the operation-rule report: it reads the cloud, app, entity and enable-status filters,
 * queries operation rules through SQL and keeps only rows whose operation exists on the entity and
 * whose rule fields all exist on it. Operation and field metadata for the candidate entities load
 * on a shared two-thread pool while the SQL runs, and are awaited only before the row-by-row
 * check. The checked rows are rebuilt into a new DataSet. Directors and exception users, user
 * groups and roles are then attached by opobjid, and cloud and app by appid, before sorting by
 * cloud, app and entity.
 */
package kd.bos.permission.formplugin.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.OperationHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class OperationRuleListDataRpt extends AbstractReportListDataPlugin {

    /**
     * Prefix for every DataSet name created here, so each query is tagged with this class name.
     */
    private final String algoKey = this.getClass().getName();
    /**
     * Static, so all report instances share these two threads, one for each of the metadata
     * lookups submitted in query.
     */
    private static ThreadPool pool = ThreadPools.newFixedThreadPool(OperationRuleListDataRpt.class.getSimpleName(), 2);
    private static Log logger = LogFactory.getLog(OperationRuleListDataRpt.class);

    /**
     * Returns the localized yes label wrapped in single quotes, ready to drop into the SQL CASE
     * expressions as a string literal.
     */
    private String yes() {
        return new StringBuilder().append("'").append(ResManager.loadKDString("是", "OperationRuleListDataRpt_0", "bos-permission-formplugin", new Object[0])).append("'").toString();
    }

    /**
     * Same as yes() but for the localized no label; the never-assigned and public rule rows also
     * use it as a constant enable value.
     */
    private String no() {
        return new StringBuilder().append("'").append(ResManager.loadKDString("否", "OperationRuleListDataRpt_1", "bos-permission-formplugin", new Object[0])).append("'").toString();
    }

    @Override
    public DataSet query(ReportQueryParam quertParam, Object obj) throws Throwable {
        //权限报表过滤条件
        FilterInfo filterInfo = quertParam.getFilter();
        // Each filter collection is turned into a string that PermQueryReportUtil.appendFilters
        // later turns into SQL conditions.
        DynamicObjectCollection cloudFilters = filterInfo.getDynamicObjectCollection("cloudfilter");
        //1、云
        String cloudFilter = PermQueryReportUtil.idListToStr(cloudFilters);
        //2、应用
        DynamicObjectCollection appFilters = filterInfo.getDynamicObjectCollection("appfilter");
        String appFilter = PermQueryReportUtil.getFilterAppIdsStr(appFilters);
        //3、实体
        DynamicObjectCollection entityFilters = filterInfo.getDynamicObjectCollection("entityfilter");
        String entityFilter = PermQueryReportUtil.getFilterEntityNumsStr(entityFilters);
        //4、操作规则状态
        String enableStatus = filterInfo.getString("enablestatus");//1:是;2:否

        // Runs before the cloud/app DataSet is built and before any appendFilters call, so every
        // app condition below uses the adjusted filter.
        appFilter = PermQueryReportUtil.updateAppFilterIfOnlyCloud(cloudFilter, appFilter);
        //5、根据（1、2）获取应用以及云的dataset
        DataSet cloudAppRunTimeDataSet = PermQueryReportUtil.getCloudAndAppDs(appFilter, cloudFilter, algoKey);
        // A query whose WHERE is always false returns an empty DataSet with a column, so the
        // report gets an empty result instead of null; the same pattern is used at each early
        // exit.
        if (cloudAppRunTimeDataSet.isEmpty()) {
            return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
        }

        // Supplies both the entity numbers for the metadata lookups and the app/entity pairs that
        // public rules are cross-joined with further down.
        DataSet appEntityDs = this.getAppEntityDs(appFilter, entityFilter);
        Set<String> entitySet = new HashSet<>(10);
        // Iterates a copy, leaving appEntityDs itself for the cross join with public rules.
        for (Row row : appEntityDs.copy()) {
            entitySet.add(row.getString("entity"));
        }
        if (entitySet.isEmpty()) {
            return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
        }

        // Submitted before the SQL below so the metadata lookups overlap with the database
        // queries; nothing waits on them until the row check.
        Future<Map<String, Map<String, String>>> entityOpInfoMapFuture = pool.submit(() -> {
            return this.getEntityOpInfoMap(entitySet);
        });

        Future<Map<String, Set<String>>> entityFieldKeysMapFuture = pool.submit(() -> {
            return this.getEntityFieldKeysMap(entitySet);
        });
        // Bound to every ? placeholder so rule names come from the current language's rows in
        // t_perm_operationrule_l.
        String localeName = RequestContext.get().getLang().name();
        StringBuilder sql = new StringBuilder();
        // Rules actually assigned to an entity: one row per t_perm_operationruleobj record,
        // carrying its id as opobjid and its own enabled flag, with the three flags turned into
        // yes/no labels.
        sql.append("select opo.fbizappid appid,opo.fentitytypeid entity,opo.fid opobjid,opl.fname oprulename,op.foperationkey operationkey, ")
                .append("case when opo.fobjenabled = '1' then ").append(this.yes()).append(" else ").append(this.no()).append(" end as enable,")
                .append("op.frule oprule,case when op.fispreset = '1' then ").append(this.yes()).append(" else ").append(this.no()).append(" end as ispreset, ")
                .append("case when op.fispublic = '1' then ").append(this.yes()).append(" else ").append(this.no()).append(" end as ispublic ")
                .append("from t_perm_operationruleobj opo ")
                .append("join t_perm_operationrule op on (opo.foperationruleid = op.fid) ")
                .append("join t_perm_operationrule_l opl on (op.fid = opl.fid and opl.flocaleid = ?) ")
                .append("where 1=1 ");

        // enablestatus "1" keeps only enabled assignments, "2" only disabled ones; any other
        // value, including null, adds no condition.
        if ("1".equals(enableStatus)) {
            sql.append(" and opo.fobjenabled = '1' ");
        } else if ("2".equals(enableStatus)) {
            sql.append(" and opo.fobjenabled = '0' ");
        }

        PermQueryReportUtil.appendFilters(sql, appFilter, "opo", "fbizappid");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "opo", "fentitytypeid");
        //已分配到实体的操作规则数据
        DataSet opRuleDs = DB.queryDataSet(algoKey + "_opRuleDs", DBRoute.permission, sql.toString(), new Object[]{localeName});

        // Unless only enabled rules are requested, rules without an assignment record are added as
        // well; they carry ' ' as opobjid and are always labelled no, which is why status "1"
        // skips them.
        if (!"1".equals(enableStatus)) {
            // The shared SELECT is built once; tempSql copies it for the never-assigned query, and
            // sql itself is extended afterwards with the public-rule WHERE clause.
            sql.setLength(0);
            sql.append("select op.fbizappid appid,op.fentitytypeid entity,' ' as opobjid,opl.fname oprulename,op.foperationkey operationkey, ")
                    .append(this.no()).append(" as enable,")
                    .append("op.frule oprule,case when op.fispreset = '1' then ").append(this.yes()).append(" else ").append(this.no()).append(" end as ispreset, ")
                    .append("case when op.fispublic = '1' then ").append(this.yes()).append(" else ").append(this.no()).append(" end as ispublic ")
                    .append("from t_perm_operationrule op ")
                    .append("join t_perm_operationrule_l opl on (op.fid = opl.fid and opl.flocaleid = ?) ");

            //没有被启用过的操作规则数据
            StringBuilder tempSql = new StringBuilder(sql)
                    .append("where op.fid not in (select foperationruleid from t_perm_operationruleobj) ");

            // Here the filters apply to the rule's own app and entity columns, because these rules
            // have no assignment row.
            PermQueryReportUtil.appendFilters(tempSql, appFilter, "op", "fbizappid");
            PermQueryReportUtil.appendFilters(tempSql, entityFilter, "op", "fentitytypeid");

            DataSet neverEnabledOpRuleDs = DB.queryDataSet(algoKey + "_neverEnabledOpRuleDs", DBRoute.permission, tempSql.toString(), new Object[]{localeName});
            // Rows that end up identical after the unions are collapsed by distinct() further
            // down.
            opRuleDs = opRuleDs.union(neverEnabledOpRuleDs);

            //未在所选应用、实体下分配的公共操作规则数据
            sql.append("where op.fispublic = '1' and op.fid not in (select opo.foperationruleid from t_perm_operationruleobj opo where 1=1 ");
            // The app/entity filters sit inside the subquery, so a public rule counts as
            // unassigned relative to the selection: assigned elsewhere but not to a selected app
            // or entity still includes it.
            PermQueryReportUtil.appendFilters(sql, appFilter, "opo", "fbizappid");
            PermQueryReportUtil.appendFilters(sql, entityFilter, "opo", "fentitytypeid");
            sql.append(")");
            // Public rules are then cross-joined with appEntityDs, which makes appid and entity
            // come from each app/entity pair. For example, 3 pairs and 2 public rules give 6 rows.
            DataSet publicOpRuleDs = DB.queryDataSet(algoKey + "_publicOpRuleDs", DBRoute.permission, sql.toString(), new Object[]{localeName});

            //appEntityDs交叉连接publicOpRuleDs
            publicOpRuleDs = appEntityDs.join(publicOpRuleDs, JoinType.CROSS).on("entity", "entity")
                    .select(new String[]{"appid", "entity"},
                            new String[]{"opobjid", "oprulename", "operationkey", "enable", "oprule", "ispreset", "ispublic"}).finish();

            opRuleDs = opRuleDs.union(publicOpRuleDs);
        }

        if (opRuleDs.isEmpty()) {
            return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
        }

        opRuleDs = opRuleDs.distinct();

        //根据表达式过滤有效的操作规则
        Algo algo = Algo.create("OperationRuleListDataRpt.opRuleDs");
        // Schema of the rebuilt DataSet; it adds an operation column for the display name. Its
        // order must match the array appended below.
        List<Field> fields = new ArrayList<>(10);
        fields.add(new Field("appid", DataType.StringType));
        fields.add(new Field("entity", DataType.StringType));
        fields.add(new Field("opobjid", DataType.StringType));
        fields.add(new Field("oprulename", DataType.StringType));
        fields.add(new Field("operation", DataType.StringType));
        fields.add(new Field("operationkey", DataType.StringType));
        fields.add(new Field("enable", DataType.StringType));
        fields.add(new Field("oprule", DataType.StringType));
        fields.add(new Field("ispreset", DataType.StringType));
        fields.add(new Field("ispublic", DataType.StringType));
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        DataSetBuilder builder = algo.createDataSetBuilder(rowMeta);

        // get() blocks until the pool task finishes; an exception thrown in the task comes out of
        // query wrapped in ExecutionException.
        Map<String, Map<String, String>> entityOpInfoMap = entityOpInfoMapFuture.get();//实体+操作
        Map<String, Set<String>> entityFieldKeysMap = entityFieldKeysMapFuture.get();//实体+字段

        // A row is appended only if its entity has operation info, its operation key resolves to a
        // non-empty name, its entity has field keys, and every filterRow fieldName exists among
        // those keys.
        outer:
        for (Row row : opRuleDs) {
            String entityNum = row.getString("entity");
            try {
                Map<String, String> opInfoMap = entityOpInfoMap.get(entityNum);
                // Entities whose metadata lookup threw are absent from the maps, so their rows are
                // dropped here.
                if (opInfoMap == null || opInfoMap.isEmpty()) {
                    continue;
                }
                String operationkey = row.getString("operationkey");
                String operationName = opInfoMap.get(operationkey);
                if (StringUtils.isEmpty(operationName)) {
                    continue;
                }
                Set<String> fieldKeys = entityFieldKeysMap.get(entityNum);
                if (CollectionUtils.isEmpty(fieldKeys)) {
                    continue;
                }
                String oprule = row.getString("oprule");
                // The rule text is passed through PermCommonUtil.replaceBackSlach before JSON
                // parsing; its filterRow array holds the conditions whose fields are checked.
                oprule = PermCommonUtil.replaceBackSlach(oprule);
                JSONObject jsonObj = JSONObject.parseObject(oprule);
                JSONArray jsonArray = jsonObj.getJSONArray("filterRow");
                //规则中引用的字段须都存在于实体中
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject filterRow = jsonArray.getObject(i, JSONObject.class);
                    String fieldName = filterRow.getString("fieldName");
                    // Only the part before the first dot is checked. For example, "org.name" is
                    // checked as "org".
                    if (fieldName.contains(".")) {
                        fieldName = fieldName.substring(0, fieldName.indexOf('.'));
                    }
                    // continue outer drops the whole row at the first field the entity lacks,
                    // skipping the append.
                    if (!fieldKeys.contains(fieldName)) {
                        continue outer;
                    }
                }

                // The value stored in oprule is the text returned by replaceBackSlach, not the raw
                // column value.
                builder.append(new Object[]{row.getString("appid"), entityNum, row.getString("opobjid"),
                        row.getString("oprulename"), operationName, operationkey, row.getString("enable"),
                        oprule, row.getString("ispreset"), row.getString("ispublic")});
            } catch (Exception e) {
                // Any exception drops that row and is logged at debug, including unparsable JSON
                // or a missing filterRow array, which makes jsonArray.size() throw.
                logger.debug("OperationRuleListDataRpt.appendOpRuleDs:entityNum=" + entityNum, e.getMessage());
            }
        }

        // From here on, only rows that passed the check remain.
        opRuleDs = builder.build();
        //关联负责人、例外用户、例外用户组、例外角色
        opRuleDs = this.joinDirectorAndExceptInfo(opRuleDs);

        //关联云、应用，并按云+应用+实体排序
        opRuleDs = opRuleDs.leftJoin(cloudAppRunTimeDataSet).on("appid", "appid")
                .select(new String[]{"cloud", "app", "entity", "oprulename", "operation",
                        "operationkey", "enable", "oprule", "ispreset", "ispublic",
                        "director", "exceptuser", "exceptusrgrp", "exceptrole"}).finish();

        // Sorts by cloud, app and entity and applies the report's own filtering from quertParam.
        return PermQueryReportUtil.orderByAndFilterResult(quertParam, opRuleDs, new String[]{"cloud", "app", "entity"});
    }

    /**
     * Loads four lists keyed by opobjid: directors, exception users, exception user groups and
     * exception roles. Each is grouped into one string per key, then left-joined onto the rules
     * one after another. Every select repeats the earlier columns and adds one new one. The
     * caller's next select drops opobjid.
     */
    private DataSet joinDirectorAndExceptInfo(DataSet opRuleDs) {
        //负责人
        String localeName = RequestContext.get().getLang().name();
        StringBuilder sql = new StringBuilder("select d.foperationruleobjid opobjid,ul.ftruename directorname,ol.fname org ")
                .append("from t_perm_director d ")
                .append("join t_sec_user_l ul on (ul.fid = d.fdirectorid and ul.flocaleid = ?) ")
                .append("join t_org_org_l ol on (ol.fid = d.forgid and ol.flocaleid = ?) ");
        DataSet directorDs = DB.queryDataSet(algoKey + "_directorDs", DBRoute.permission, sql.toString(), new Object[]{localeName, localeName});
        //姓名+所在组织，相同姓名对应多个所在组织，所在组织用、分隔
        directorDs = directorDs.groupBy(new String[]{"opobjid", "directorname"}).groupConcat("org", "org", "、").finish();
        directorDs = directorDs.executeSql("select opobjid,directorname||'（'||org||'）' userorg");
        //用，分隔多个负责人
        directorDs = directorDs.groupBy(new String[]{"opobjid"}).groupConcat("userorg", "director", "，").finish();

        //例外用户，排除operationruleobjid为' '的数据
        sql.setLength(0);
        sql.append("select eu.foperationruleobjid opobjid,ul.ftruename||'（'||u.fnumber||'）' exceptuser ")
                .append("from t_perm_exceptuser eu ")
                .append("join t_sec_user u on u.fid = eu.fuserid ")
                .append("join t_sec_user_l ul on (ul.fid = eu.fuserid and ul.flocaleid = ?) ")
                .append("where eu.foperationruleobjid <> ' ' ");
        DataSet exceptUserDs = DB.queryDataSet(algoKey + "_exceptUserDs", DBRoute.permission, sql.toString(), new Object[]{localeName});
        //用，分隔多个例外用户
        exceptUserDs = exceptUserDs.groupBy(new String[]{"opobjid"}).groupConcat("exceptuser", "exceptuser", "，").finish();

        //例外用户组
        sql.setLength(0);
        sql.append("select eug.foperationruleobjid opobjid,ugl.fname||'（'||ug.fnumber||'）' exceptusrgrp ")
                .append("from t_perm_oprexusrgrp eug ")
                .append("join t_sec_usergroup ug on eug.fusergroupid=ug.fid ")
                .append("join t_sec_usergroup_l ugl on (eug.fusergroupid=ugl.fid and ugl.flocaleid = ?) ");
        DataSet exceptUsrGrpDs = DB.queryDataSet(algoKey + "_exceptUsrGrpDs", DBRoute.permission, sql.toString(), new Object[]{localeName});
        //用，分隔多个例外用户组
        exceptUsrGrpDs = exceptUsrGrpDs.groupBy(new String[]{"opobjid"}).groupConcat("exceptusrgrp", "exceptusrgrp", "，").finish();

        //例外角色
        sql.setLength(0);
        sql.append("select opr.foperationruleobjid opobjid,rl.fname||'（'||r.fnumber||'）' exceptrole ")
                .append("from t_perm_oprexrole opr ")
                .append("join t_perm_role r on opr.froleid = r.fid ")
                .append("join t_perm_role_l rl on (opr.froleid = rl.fid and rl.flocaleid = ?) ");
        DataSet exceptRoleDs = DB.queryDataSet(algoKey + "_exceptRoleDs", DBRoute.permission, sql.toString(), new Object[]{localeName});
        //用，分隔多个例外角色
        exceptRoleDs = exceptRoleDs.groupBy(new String[]{"opobjid"}).groupConcat("exceptrole", "exceptrole", "，").finish();

        // Left joins keep every rule row; a column stays null where the rule has no entry of that
        // kind.
        opRuleDs = opRuleDs.leftJoin(directorDs).on("opobjid", "opobjid").select(
                new String[]{"appid", "entity", "oprulename", "operation",
                        "operationkey", "enable", "oprule", "ispreset", "ispublic",
                        "opobjid", "director"}
        ).finish();

        opRuleDs = opRuleDs.leftJoin(exceptUserDs).on("opobjid", "opobjid").select(
                new String[]{"appid", "entity", "oprulename", "operation",
                        "operationkey", "enable", "oprule", "ispreset", "ispublic",
                        "opobjid", "director", "exceptuser"}
        ).finish();

        opRuleDs = opRuleDs.leftJoin(exceptUsrGrpDs).on("opobjid", "opobjid").select(
                new String[]{"appid", "entity", "oprulename", "operation",
                        "operationkey", "enable", "oprule", "ispreset", "ispublic",
                        "opobjid", "director", "exceptuser", "exceptusrgrp"}
        ).finish();

        opRuleDs = opRuleDs.leftJoin(exceptRoleDs).on("opobjid", "opobjid").select(
                new String[]{"appid", "entity", "oprulename", "operation",
                        "operationkey", "enable", "oprule", "ispreset", "ispublic",
                        "opobjid", "director", "exceptuser", "exceptusrgrp", "exceptrole"}
        ).finish();

        return opRuleDs;
    }

    /**
     * Combines two sources of app/entity pairs. The first is entities designed under an app that
     * are non-template bill, base or log-bill models of ftype '0'. The second is permission
     * business-object-to-app mappings, kept only for entities meeting the same design criteria.
     */
    private DataSet getAppEntityDs(String appFilter, String entityFilter) {
        //应用下的单据、基础资料实体
        StringBuilder sql = new StringBuilder("select app.fid appid,ed.fnumber entity ")
                .append("from t_meta_bizapp app ")
                .append("join t_meta_entitydesign ed on (app.fid = ed.fbizappid) ")
                .append("where ed.fistemplate = '0' ")
                .append(" and ed.fmodeltype in ('BillFormModel', 'BaseFormModel','LogBillFormModel') ")
                .append(" and ed.ftype = '0' ");
        PermQueryReportUtil.appendFilters(sql, appFilter, "app", "fid");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "ed", "fnumber");

        DataSet appEntityDs = DB.queryDataSet(algoKey + "_appEntityDs", DBRoute.meta, sql.toString());

        //业务对象+所属应用，仅保留符合上述条件的实体
        sql.setLength(0);
        sql.append("select boa.fbizappid appid,boa.fbizobjid entity ")
                .append("from t_perm_bizobjapp boa ")
                .append("where 1=1 ");

        PermQueryReportUtil.appendFilters(sql, appFilter, "boa", "fbizappid");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "boa", "fbizobjid");
        DataSet bizObjAppDs = DB.queryDataSet(algoKey + "_bizObjAppDs", DBRoute.permission, sql.toString());

        sql.setLength(0);
        // No app filter here, so a mapped entity qualifies whatever app it was designed under; the
        // join below then drops mappings to entities that fail the criteria.
        sql.append("select ed.fnumber entity ")
                .append("from t_meta_entitydesign ed ")
                .append("where ed.fistemplate = '0' ")
                .append(" and ed.fmodeltype in ('BillFormModel', 'BaseFormModel','LogBillFormModel') ")
                .append(" and ed.ftype = '0' ");
        PermQueryReportUtil.appendFilters(sql, entityFilter, "ed", "fnumber");
        DataSet entityDs = DB.queryDataSet(algoKey + "_entityDs", DBRoute.meta, sql.toString());

        bizObjAppDs = bizObjAppDs.join(entityDs).on("entity", "entity").select(
                new String[]{"appid", "entity"}).finish();

        // The union can repeat pairs; query only builds an entity set from them, and opRuleDs is
        // made distinct before the cross-joined rows are filtered.
        return appEntityDs.union(bizObjAppDs);
    }

    /**
     * Runs on a pool thread; maps each entity number to OperationHelper's operation map, which
     * query uses as operation key to display name. An entity whose lookup throws is logged at
     * debug and left out.
     */
    private static Map<String, Map<String, String>> getEntityOpInfoMap(Set<String> entityNumSet) {
        Map<String, Map<String, String>> result = new HashMap<>(10);
        for (String entityNum : entityNumSet) {
            try {
                result.put(entityNum, OperationHelper.getOperationInfoMap(entityNum));
            } catch (Exception e) {
                logger.debug("OperationRuleListDataRpt.getEntityOpInfoMap:" + entityNum, e.getMessage());
            }
        }
        return result;
    }

    /**
     * Maps each entity number to the keys of all its fields from the metadata cache; an entity
     * whose lookup throws is left out, so its rules are dropped later.
     */
    private static Map<String, Set<String>> getEntityFieldKeysMap(Set<String> entityNumSet) {
        Map<String, Set<String>> result = new HashMap<>(10);
        for (String entityNum : entityNumSet) {
            try {
                MainEntityType entityTypeInfo = EntityMetadataCache.getDataEntityType(entityNum);
                Set<String> fieldKeys = entityTypeInfo.getAllFields().keySet();
                result.put(entityNum, fieldKeys);
            } catch (Exception e) {
                logger.debug("OperationRuleListDataRpt.getEntityFieldKeysMap:" + entityNum, e.getMessage());
            }
        }
        return result;
    }


}
