/*
 * Builds a report of the function and data permissions business roles hold, with one row per
 * permission and dimension. query() gathers three sources (permissions inherited from enabled
 * common roles linked to the business role, the role's supplementary permissions and its disabled
 * permissions) and unions them into one DataSet with a shared column shape. It then joins in role
 * number and name, cloud and app, the role's dimension rows, dimension details and entity details.
 * Meanwhile a one-thread pool counts the inherited rows in the background, and the report is
 * aborted if that count passes the sort limit. Both early returns yield an empty DataSet.
 */
package kd.bos.permission.formplugin.query;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.exception.AlgoExceedAllowMaxRows4SortException;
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
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.StringUtils;

public class BizRolePermissionListDataRpt extends AbstractReportListDataPlugin {

	/**
	 * Class name used as the tag for DB.queryDataSet calls; suffixes tell some of the queries
	 * apart.
	 */
	private final String algoKey = this.getClass().getName();

	private String hasRight()
	{
		// Wraps the localized text in single quotes so it can be spliced into SQL or addField as a
		// string literal; the label helpers below all follow this pattern.
		return new StringBuilder("'").append(ResManager.loadKDString("有权", "BizRolePermissionListDataRpt_0", "bos-permission-formplugin", new Object[0])).append("'").toString();
	}

	private String banRight(){
		return new StringBuilder("'").append(ResManager.loadKDString("禁用", "BizRolePermissionListDataRpt_1", "bos-permission-formplugin", new Object[0])).append("'").toString();
	}

	private String fromComRole(){
		// The dash is placed inside the quotes so the SQL can concatenate the role name right
		// after it.
		return new StringBuilder("'").append(ResManager.loadKDString("通用角色", "BizRolePermissionListDataRpt_2", "bos-permission-formplugin", new Object[0])).append("——").append("'").toString();
	}

	private String fromBizRole(){
		return new StringBuilder("'").append(ResManager.loadKDString("补充权限", "BizRolePermissionListDataRpt_3", "bos-permission-formplugin", new Object[0])).append("'").toString();
	}

	private String fromBan(){
		return new StringBuilder("'").append(ResManager.loadKDString("禁用权限", "BizRolePermissionListDataRpt_4", "bos-permission-formplugin", new Object[0])).append("'").toString();
	}

	private String yes(){
		return new StringBuilder("'").append(ResManager.loadKDString("是", "BizRolePermissionListDataRpt_5", "bos-permission-formplugin", new Object[0])).append("'").toString();
	}

	private String no(){
		return new StringBuilder("'").append(ResManager.loadKDString("否", "BizRolePermissionListDataRpt_6", "bos-permission-formplugin", new Object[0])).append("'").toString();
	}

	/**
	 * Final column set and order of the report; the last two joins select it, so any column not
	 * already in result must come from the joined DataSet.
	 */
	private static final String[] QUERY_FIELDS = new String[]{"number", "name", "dimtypenum", "dimtypename",
			"includesubdim", "cloud", "app", "entity", "funcpermitem", "permstatus", "ctrlfield",
			"ctrlfieldtype", "fieldscheme", "ctrlmode", "propkey","datarulepermitem", "datarulename", "datarute".equals("") ? "" : "datarule", "permtype"};
	/**
	 * 排序允许的最大行数，超过则抛出异常
	 */
	private static final int MAX_ROWS_4SORT = 1_000_000;
	/**
	 * Static and one thread wide, so counting tasks from concurrent report queries run one after
	 * another.
	 */
	private static ThreadPool pool = ThreadPools.newFixedThreadPool("BizRolePermissionListDataRpt", 1);

	@Override
	public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

		Map<String , String> fieldNumMap = new HashMap<>(10);
		// Filter values are read through fieldNumMap, which maps logical filter names to this
		// report's field keys; only selectbizrole is read by its literal key.
		PermQueryReportUtil.loadFieldNumMap(fieldNumMap,"bizrole_perm_report");

		FilterInfo filterInfo = reportQueryParam.getFilter();
		DynamicObjectCollection bizRoles = filterInfo.getDynamicObjectCollection("selectbizrole");
		DynamicObjectCollection orgs = filterInfo.getDynamicObjectCollection(fieldNumMap.get("orgfilter"));
		Long dim = filterInfo.getLong(fieldNumMap.get("dimfilter"));
		DynamicObjectCollection objectTypes = filterInfo.getDynamicObjectCollection(fieldNumMap.get("entityfilter"));
		DynamicObjectCollection apps = filterInfo.getDynamicObjectCollection(fieldNumMap.get("appfilter"));
		DynamicObjectCollection perms = filterInfo.getDynamicObjectCollection(fieldNumMap.get("permitemfilter"));
		DynamicObjectCollection clouds = filterInfo.getDynamicObjectCollection(fieldNumMap.get("cloudfilter"));

		//查询维度
		String selectDimType = filterInfo.getString(fieldNumMap.get("selectdimtype"));
		// The fallback bos_org feeds the dimension-type SQL parameter as well as the dimension and
		// entity lookups.
		if(StringUtils.isEmpty(selectDimType)){
			selectDimType = "bos_org";
		}
		// 将查询参数处理成sql语句的样子
		String bizRoleFilter = PermQueryReportUtil.idListToStr(bizRoles);
		String orgFilter = PermQueryReportUtil.idListToStr(orgs);
		String entityFilter = PermQueryReportUtil.getFilterEntityNumsStr(objectTypes);
		String appFilter = PermQueryReportUtil.getFilterAppIdsStr(apps);
		String permFilter = PermQueryReportUtil.idListToStr(perms);
		String cloudFilter = PermQueryReportUtil.idListToStr(clouds);
		//如果只选择了云没选择应用 就取选择云下面的所有应用
		appFilter = PermQueryReportUtil.updateAppFilterIfOnlyCloud(cloudFilter, appFilter);

		//用户使用语言
		String localeName = RequestContext.get().getLang().name();

		//参数
		StringBuilder sql= new StringBuilder();
		Object[] params;

		sql.setLength(0);
		// permtype becomes the label followed by the role name in curly quotes, using the name for
		// the user's locale (the single ? bound below) and the base name when no translated row
		// exists.
		sql.append("select r.fid as roleid,").append(fromComRole())
				.append("||'“'||coalesce(rl.fname, r.fname)||'”' as permtype,bc.fid as bizroleid ")
				.append("from t_perm_role r ")
				.append("left join t_perm_role_l rl on (r.fid=rl.fid and rl.flocaleid = ?) ")
				.append("join t_perm_bizrolecomrole bc on bc.froleid = r.fid ")
				.append("where r.fenable = '1' ");
		PermQueryReportUtil.appendFilters(sql, bizRoleFilter, "bc", "fid");
		DataSet bizroleComroleDs;
		bizroleComroleDs = DB.queryDataSet(algoKey + "_bizroleComroleDs", DBRoute.permission, sql.toString(), localeName);

		//通用角色id
		Set<String> allComRoleIdSet = new HashSet<>(10);
		// Iterates a copy so bizroleComroleDs itself stays available for the join with the role
		// permissions.
		for(Row row : bizroleComroleDs.copy()){
			allComRoleIdSet.add(row.getString("roleid"));
		}

		//所有的角色通用权限（将通用角色关联业务角色得到业务角色的通用权限）
		DataSet bizRoleComRolePermDs = null;
		Future<Boolean> future = null;

		//根据 通用角色 计算得到 业务角色通用权限
		if(!allComRoleIdSet.isEmpty()){

			DataSet rolePermDs =
					PermQueryReportUtil.getRolePermDS(idSetToStr(allComRoleIdSet), appFilter, entityFilter, permFilter);
			// All inherited rows are marked with the quoted has-right label.
			rolePermDs = rolePermDs.addField(hasRight(),"permstatus");
			//得到业务角色通用权限
			bizRoleComRolePermDs = rolePermDs.join(bizroleComroleDs)
					.on("roleid","roleid")
					.select(new String[]{"bizroleid", "appid", "entity", "funcpermitem", "permstatus", "ctrlfield",
							"ctrlfieldtype", "fieldscheme", "ctrlmode", "propkey", "datarulepermitem", "datarulename", "datarule", "permtype"})
					.finish();

			//如果不为空 超过阈值为真 否则为假
			DataSet finalBizRoleComRolePermDs = bizRoleComRolePermDs.copy();
			// Returns true on reaching row 1,000,001: 1,000,000 rows give false, 1,000,001 give
			// true.
			future = pool.submit(()->{
				int count = 0;
				for(Row row : finalBizRoleComRolePermDs) {
					if(++count > MAX_ROWS_4SORT) {
						return true;
					}
				}
				return false;
			});

		}

		// With no business role chosen every role counts, also one with only supplementary or
		// disabled permissions and no common role.
		//根据参数查询业务角色 所有维度ID
		sql.setLength(0);
		sql.append("select bo.fid as bizroleid,bo.forgid as dimid,case when bo.fisincludesuborg='1' then ")
				.append(yes()).append(" else ").append(no()).append(" end as includesubdim ")
				.append("from t_perm_bizroleorg bo ")
				.append("where bo.fdimtype = ? ");

		PermQueryReportUtil.appendFilters(sql, bizRoleFilter, "bo", "fid");
		PermQueryReportUtil.appendFilters(sql, selectDimType, orgFilter, dim, "bo", "forgid");
		params = new Object[]{selectDimType};
		// selectDimType binds the fdimtype parameter, while the role and organization filters are
		// spliced into the SQL text by appendFilters.
		DataSet bizRoleOrgDs = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString(), params);
		// A role without a dimension row of the selected type cannot survive the later dimension
		// join, so the method cancels the count, closes its open DataSets and returns the empty
		// result of a query that matches no row.
		if(bizRoleOrgDs.isEmpty()){
			if(future != null){
				future.cancel(true);
			}
			if(bizRoleComRolePermDs != null){
				bizRoleComRolePermDs.close();
			}
			bizroleComroleDs.close();
			bizRoleOrgDs.close();
			return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
		}

		// ('') is what idSetToStr gives for an empty set; with no organization chosen, the filter
		// is rebuilt from the dimension ids the roles actually hold, so getDimInfoDs loads just
		// those.
		if("('')".equals(orgFilter)){
			//从业务角色维度结果中取得所有维度ID
			Set<String> allDimIdSet = new HashSet<>(10);
			for(Row row : bizRoleOrgDs.copy()){
				allDimIdSet.add(row.getString("dimid"));
			}
			orgFilter = idSetToStr(allDimIdSet);
		}



		//查询业务角色补充功能权限
		sql.setLength(0);
		// Supplementary rows carry only app, entity and permission item; the empty literals fill
		// the field and data-rule columns so the row shape matches the inherited set for the
		// union.
		sql.append("select bp.fid as bizroleid,bp.fbizappid as appid,bp.fentitytypeid as entity,bp.fpermitemid as funcpermitem, ")
				.append(hasRight()).append(" as permstatus, '' as ctrlfield,'' as ctrlfieldtype,'' as fieldscheme,'' as ctrlmode,'' as propkey,'' as datarulepermitem,'' as datarulename,'' as datarule, ")
				.append(fromBizRole()).append(" as permtype ")
				.append("from t_perm_bizroleperm bp ")
				.append("where 1=1 ");

		PermQueryReportUtil.appendFilters(sql, bizRoleFilter, "bp", "fid");
		PermQueryReportUtil.appendFilters(sql, entityFilter, "bp", "fentitytypeid");
		PermQueryReportUtil.appendFilters(sql, appFilter, "bp", "fbizappid");
		PermQueryReportUtil.appendFilters(sql, permFilter, "bp", "fpermitemid");

		DataSet bizRolePermDs = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString());

		//查询业务角色禁用功能权限
		sql.setLength(0);
		sql.append("select bdp.fid as bizroleid,bdp.fbizappid as appid,bdp.fentitytypeid as entity,bdp.fpermitemid as funcpermitem, ")
				.append(banRight()).append(" as permstatus, '' as ctrlfield,'' as ctrlfieldtype,'' as fieldscheme,'' as ctrlmode,'' as propkey,'' as datarulepermitem,'' as datarulename,'' as datarule, ")
				.append(fromBan()).append(" as permtype ")
				.append("from t_perm_bizroledisperm bdp ")
				.append("where 1=1 ");

		PermQueryReportUtil.appendFilters(sql, bizRoleFilter, "bdp", "fid");
		PermQueryReportUtil.appendFilters(sql, entityFilter, "bdp", "fentitytypeid");
		PermQueryReportUtil.appendFilters(sql, appFilter, "bdp", "fbizappid");
		PermQueryReportUtil.appendFilters(sql, permFilter, "bdp", "fpermitemid");

		DataSet bizRoleDisPermDs = DB.queryDataSet(algoKey, DBRoute.permission, sql.toString());

		DataSet result;
		if(bizRoleComRolePermDs != null){
			result = bizRoleComRolePermDs.union(new DataSet[]{bizRolePermDs, bizRoleDisPermDs});
		}else{
			result = bizRolePermDs.union(bizRoleDisPermDs);
		}
		bizRolePermDs.close();


		//业务角色编码、名称做字典表
		sql.setLength(0);
		sql.append("select b.fid as bizroleid,b.fnumber as number,coalesce(bl.fname, b.fname) as name ")
				.append("from t_perm_bizrole b ")
				.append("left join t_perm_bizrole_l bl on (b.fid=bl.fid and bl.flocaleid = ?) ")
				.append("where 1=1 ");

		PermQueryReportUtil.appendFilters(sql, bizRoleFilter, "b", "fid");
		params = new Object[]{localeName};
		// Role number and localized name, restricted by the same role filter as the permission
		// queries.
		DataSet bizroleDs = DB.queryDataSet(algoKey + "_bizroleFDS",DBRoute.permission, sql.toString(), params);


		//给 result 拼上 编码、名称
		result = result.join(bizroleDs).on("bizroleid","bizroleid")
				.select(new String[]{"bizroleid", "number", "name", "appid", "entity", "funcpermitem", "permstatus", "ctrlfield",
						"ctrlfieldtype", "fieldscheme", "ctrlmode", "propkey", "datarulepermitem", "datarulename", "datarule", "permtype"})
				.finish();

		//查询选择条件应用、云
		DataSet cloudAppRelationDs = PermQueryReportUtil.getCloudAndAppDs(appFilter, cloudFilter, algoKey);
		// No matching cloud/app relation leaves nothing to report, so the method cancels the count
		// and returns the same empty result as above.
		if(cloudAppRelationDs.isEmpty()){
			if(future != null){
				future.cancel(true);
			}
			result.close();
			bizRoleDisPermDs.close();
			bizroleDs.close();
			bizRoleOrgDs.close();
			cloudAppRelationDs.close();
			return DB.queryDataSet("ljsj", DBRoute.meta, "select fid from t_meta_bizcloud where 1!=1");
		}

		// result 拼上 云、应用
		result = result.join(cloudAppRelationDs).on("appid", "appid")
				.select(new String[]{"bizroleid", "number", "name", "cloud", "app", "entity", "funcpermitem",
						"permstatus", "ctrlfield", "ctrlfieldtype", "fieldscheme", "ctrlmode", "propkey", "datarulepermitem", "datarulename", "datarule", "permtype"})
				.finish();
		cloudAppRelationDs.close();


		//处理维度类型、维度相关信息
		DataSet dimInfoDs = PermQueryReportUtil.getDimInfoDs(selectDimType,orgFilter,dim,algoKey );
		//判断排序阈值
		if (future != null && future.get()) {
			// Reached when the inherited rows alone exceed MAX_ROWS_4SORT; future.get() waits for
			// the background count, and the check comes before the dimension join multiplies rows.
			throw new AlgoExceedAllowMaxRows4SortException();
		}
		// result 拼上 包含子维度、维度信息
		result = result.join(bizRoleOrgDs).on("bizroleid", "bizroleid")
				.select(new String[]{"number", "name", "dimid", "includesubdim",
						"cloud", "app", "entity", "funcpermitem", "permstatus", "ctrlfield","ctrlfieldtype", "fieldscheme",
						"ctrlmode", "propkey", "datarulepermitem", "datarulename", "datarule", "permtype"})
				.finish();
		// The join with bizRoleOrgDs above repeats each permission row per dimension of its role,
		// e.g. 3 permissions and 2 organizations give 6 rows, before dimension details are
		// attached here by dimid.
		result = result.join(dimInfoDs).on("dimid", "dimid").select(QUERY_FIELDS).finish();
		dimInfoDs.close();

		//处理实体相关信息
		DataSet selDimTypeEntity = PermQueryReportUtil.getSelDimTypeEntity(selectDimType,entityFilter);
		result = result.join(selDimTypeEntity).on("entity","entity").select(QUERY_FIELDS).finish();
		selDimTypeEntity.close();

		//维度类型
		result = result.addField("'"+ PermCommonUtil.getDimTypeName(selectDimType) +"'", "dimtype");

		bizRoleOrgDs.close();
		// Sorting by role number, dimension type number and entity is done by the shared helper on
		// the finished DataSet.
		return PermQueryReportUtil.orderByAndFilterResult(reportQueryParam,result, new String[]{"number", "dimtypenum", "entity"});
	}



	//将Set格式的数据转换成字符串格式 {1,2,3} >>> ('1','2','3')
	public static String idSetToStr(Set<String> set){
		// Null or empty gives ('') rather than (), keeping the text usable inside an SQL IN
		// clause; query() compares orgFilter to this exact value.
		if(set == null || set.isEmpty()){
			return "('')";
		}
		StringBuilder sb = new StringBuilder("(");
		for(String id : set){
			sb.append('\'').append(id).append('\'').append(',');
		}
		// Drops the trailing comma before closing, e.g. {"5","8"} builds ('5','8', and ends as
		// ('5','8'), in the set's iteration order.
		sb.deleteCharAt(sb.length()-1)
		  .append(')');
		return sb.toString();
	}

}
