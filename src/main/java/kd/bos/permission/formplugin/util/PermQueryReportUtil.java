/*
 * Supplies the permission query report forms with three kinds of help. It narrows the cloud, app,
 * business object, permission item and user pickers according to values already chosen in the data
 * model and to standard blacklists. It turns selected rows into quoted "(...)" IN-list strings,
 * where "('')" means no filter. It builds Algo DataSets of role permissions from the permission
 * and metadata databases. A form normally fills its field map with loadFieldNumMap, wires pickers
 * with addF7Filter, builds filter strings with the get*Str or idListToStr helpers, and lets
 * appendFilters splice them into SQL. Results then come from getRolePermDS or the other DataSet
 * builders, pass through orderByAndFilterResult, and have their rows rewritten for display by
 * dataRuleHandle and fieldPermDataHandle.
 */
package kd.bos.permission.formplugin.util;

import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FieldName;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterBuilderParameter;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.entity.filter.LogicOperate;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.query.ChoiceFieldPageCustomQuery;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class PermQueryReportUtil {
	/**
	 * Written to only by dataRuleHandle, which logs why a rule could not be parsed or rebuilt and
	 * then leaves the row unchanged.
	 */
	private static Log logger = LogFactory.getLog(PermQueryReportUtil.class);

	/**
	 * Paired by index with FIELD_NAME: addFields gives each of the five new columns the constant
	 * expression '', so both arrays must keep the same length and order.
	 */
	private static final String[] VALUE = {"''", "''", "''", "''", "''"};
	/**
	 * These five columns let the seven-column function and data rule rows line up with the
	 * twelve-column property rule and field permission rows before they are unioned.
	 */
	private static final String[] FIELD_NAME = {"propkey", "ctrlfield", "ctrlmode", "ctrlfieldtype", "fieldscheme"};

	/**
	 * The blacklist is read once, when this method is called, and the lambda keeps that list; if
	 * it is empty at that moment no listener is registered at all.
	 */
	public static void setCloudFilterForStdBlackList(BasedataEdit cloudF7) {
		List<String> filterCloudIds = PermFormCommonUtil.getCloudIdsFromStdBlackList();
		if (!CollectionUtils.isEmpty(filterCloudIds)) {
			cloudF7.addBeforeF7SelectListener((listener) -> {
				ListShowParameter params = (ListShowParameter) listener.getFormShowParameter();
				List<QFilter> filters = params.getListFilterParameter().getQFilters();
				filters.add(new QFilter("id", "not in", filterCloudIds)); //排除标准黑名单中的云
			});
		}
	}

	// 设置业务对象过滤器
	public static void setBizObjectFilter(BasedataEdit objectTypeCtrl, IDataModel dataModel, String appKey) {
		// The listener runs each time the picker opens, so the apps chosen at that moment decide
		// the allowed objects; with no apps chosen, getAllBizObjByAppListIncludeExt returns every
		// business object id.
		objectTypeCtrl.addBeforeF7SelectListener((listener) -> {
			ListShowParameter params = (ListShowParameter) listener.getFormShowParameter();
			List<QFilter> filters = params.getListFilterParameter().getQFilters();
			DynamicObjectCollection appList = (DynamicObjectCollection) dataModel.getValue(appKey);
			Set<String> allbizObjByApps = getAllBizObjByAppListIncludeExt(appList);
			List<String> formNumsFromStdBlackList = PermFormCommonUtil.getFormNumsFromStdBlackList();
			// The set is built fresh on each open, so removing blacklisted form numbers from it
			// does not affect later opens.
			if (!CollectionUtils.isEmpty(formNumsFromStdBlackList))
				allbizObjByApps.removeAll(formNumsFromStdBlackList);
			// Restricts the list to the computed ids; blacklisted apps are excluded by a separate
			// filter on bizappid.
			filters.add(new QFilter("id", "in", allbizObjByApps));
			List<String> appIdsFromStdBlackList = PermFormCommonUtil.getAppIdsFromStdBlackList();
			if (!CollectionUtils.isEmpty(appIdsFromStdBlackList))
				filters.add(new QFilter("bizappid", "not in", appIdsFromStdBlackList));
		});
	}

	/**
	 * Limits the permission item picker to the items that perm_functionperm links to the entity
	 * types selected under entityKey.
	 */
	public static void setPermItemFilter(BasedataEdit permItemF7, IDataModel dataModel, String entityKey) {
		permItemF7.addBeforeF7SelectListener((listener) -> {
			ListShowParameter params = (ListShowParameter) listener.getFormShowParameter();
			List<QFilter> filters = params.getListFilterParameter().getQFilters();
			DynamicObjectCollection entList = (DynamicObjectCollection) dataModel.getValue(entityKey);
			// With no entity selected the listener returns before adding a filter, so every
			// permission item stays selectable.
			if (entList == null || entList.isEmpty())
				return;
			// String concatenation turns each fbasedataid_id value into text, so a null id becomes
			// the string "null".
			List<String> entIds = new ArrayList<>(entList.size());
			for (DynamicObject entity : entList)
				entIds.add(entity.get("fbasedataid_id") + "");
			DynamicObjectCollection permItemObjCol = QueryServiceHelper.query(
					"perm_functionperm", "permitem",
					new QFilter[] { new QFilter("entitytype", "in", entIds) });
			// If none of the selected entities has function permission rows, the picker is also
			// left unfiltered rather than emptied.
			if (permItemObjCol == null || permItemObjCol.isEmpty())
				return;
			// A set removes permission items that several selected entity types share.
			Set<String> permItemIds = new HashSet<>(permItemObjCol.size());
			for (DynamicObject permItemObj : permItemObjCol)
				permItemIds.add(permItemObj.getString("permitem"));
			filters.add(new QFilter("id", "in", permItemIds));
		});
	}

	/**
	 * 设置应用的过滤器
	 */
	public static void setAppFilter(BasedataEdit appF7, IDataModel dataModel, String cloudKey) {
		// The apps allowed come from the clouds selected in the model at open time; with no cloud
		// selected getAllAppsByCloudList returns every deployed, visible app.
		appF7.addBeforeF7SelectListener((listener) -> {
			ListShowParameter params = (ListShowParameter) listener.getFormShowParameter();
			List<QFilter> filters = params.getListFilterParameter().getQFilters();
			DynamicObjectCollection cloudList = (DynamicObjectCollection) dataModel.getValue(cloudKey);
			List<Object> allAppsByCloud = getAllAppsByCloudList(cloudList);
			filters.add(new QFilter("id", "in", allAppsByCloud));
			List<String> cloudIdsFromStdBlackLists = PermFormCommonUtil.getCloudIdsFromStdBlackList();
			if (!CollectionUtils.isEmpty(cloudIdsFromStdBlackLists))
				filters.add(new QFilter("cloud", "not in", cloudIdsFromStdBlackLists));
			List<String> appIdsFromStdBlackList = PermFormCommonUtil.getAppIdsFromStdBlackList();
			if (!CollectionUtils.isEmpty(appIdsFromStdBlackList))
				filters.add(new QFilter("id", "not in", appIdsFromStdBlackList));
		});
	}

	/**
	 * Checks each selected cloud row with its own queryOne, keeps the ids that exist, and then
	 * reads the deployed, visible apps of those clouds. An app whose id is the masterid of another
	 * returned app is dropped. For example, rows (A, master empty) and (B, master A) give the list
	 * [B]. cloudList must not be null, because it is iterated directly.
	 */
	public static List<Object> getAllAppsByCloudList(DynamicObjectCollection cloudList) {
		List<Object> appIdList = new ArrayList<>();
		List<Object> appIdListForDel = new ArrayList<>();
		List<Object> cloudIdList = new ArrayList<>();
		for (DynamicObject dynamicObject : cloudList) {
			// The value at property index 2 of each row is compared with the cloud id, so the row
			// layout must keep that value in the third position.
			String number = (String) dynamicObject.get(2);
			QFilter numberFilter = new QFilter("id", "=", number);
			DynamicObject cloud = QueryServiceHelper.queryOne("bos_devportal_bizcloud", "id",
					new QFilter[] { numberFilter });
			if (cloud != null) {
				cloudIdList.add(cloud.get("id"));
			}
		}
		QFilter cloudfilter = new QFilter("bizcloud_id", "in", cloudIdList);
		QFilter statusfilter = new QFilter("deploystatus", "=", "2");
		QFilter visiblefilter = new QFilter("visible", "=", '1');
		QFilter[] filters = null;
		// When no selected cloud exists, the cloud condition is left out and only the status and
		// visibility conditions apply, which yields all deployed, visible apps.
		if (cloudIdList.size() > 0) {
			filters = new QFilter[] { cloudfilter, statusfilter, visiblefilter };
		} else {
			filters = new QFilter[] { statusfilter, visiblefilter };
		}
		DynamicObjectCollection lst = QueryServiceHelper.query("bos_devportal_bizapp", "id,masterid", filters);
		for (DynamicObject dynamicObject : lst) {
			String id = dynamicObject.getString("id");
			String masterid = dynamicObject.getString("masterid");
			appIdList.add(id);
			if (!StringUtils.isEmpty(masterid))
				appIdListForDel.add(masterid);
		}
		// Both lists hold strings from getString, so removeAll matches an id against a masterid by
		// plain string equality.
		appIdList.removeAll(appIdListForDel);
		return appIdList;
	}

	/**
	 * 获取应用下面所有的业务对象的id【包括扩展父应用的业务对象】
	 */
	public static Set<String> getAllBizObjByAppListIncludeExt(DynamicObjectCollection appList) {
		// Gathers business object ids for the chosen apps and for every app they inherit from.
		// First the app ids at property index 2 are deduplicated and sent as parameters. Then the
		// finheritpath of each app adds its ancestor ids to appParams. Finally the bizobj-app link
		// table and the main entity table are both read for all those app ids, and the results are
		// merged into one set. With an empty appList both queries run with no where clause and
		// return every id. appList must not be null.
		Set<Object> appIdList = new HashSet<>(8);
		Set<String> addSet = new HashSet<>(8);
		final List<Object> appParams = new ArrayList<>(8);
		if (!appList.isEmpty()) {
			for (DynamicObject dynamicObject : appList) {
				appIdList.add(dynamicObject.get(2));
			}
			for (final Object appId : appIdList) {
				appParams.add(String.valueOf(appId));
			}
			StringBuilder extAppId = new StringBuilder();
			extAppId.append("select finheritpath from t_meta_bizapp");
			// Apps whose inheritance path holds only a single space are skipped, so only extended
			// apps add ancestor ids.
			extAppId.append(" where fid in (").append(getPlaceholders(appParams.size())).append(')').append(" and finheritpath <> ' ' ");
			DB.query(DBRoute.meta, extAppId.toString(), appParams.toArray(), new ResultSetHandler<Void>() {
				@Override
				public Void handle(final ResultSet rs) throws Exception {
					while (rs.next()) {
						final String inheritPath = rs.getString("finheritpath");
						// An inheritance path such as "P1,P2" on app X turns the parameters into
						// [X, P1, P2], so the later IN lists cover the ancestors too; an id can
						// appear more than once.
						final String[] split = inheritPath.split(",");
						for (final String appId : split) {
							appIdList.add(appId);
							appParams.add(appId);
						}
					}
					return null;
				}
			});
		}
		String sql = "select fbizobjid from t_perm_bizobjapp ";
		// Each non-empty appList gives at least one parameter, so the placeholder count matches
		// appParams exactly.
		if (!appList.isEmpty()) {
			sql += " where fbizappid in ( " + getPlaceholders(appParams.size()) + ")";
		}

		// addSet absorbs ids that both the link table and the main entity table return.
		DB.query(DBRoute.permission, sql, appParams.toArray(), resultSet -> {
			while (resultSet.next())
				addSet.add(resultSet.getString("fbizobjid"));
			return null;
		});
		sql = "select fid from t_meta_mainentityinfo ";
		// This test on appParams agrees with the appList test above, because a non-empty appList
		// always yields at least one parameter.
		if (!appParams.isEmpty()) {
			sql += " where fbizappid in ( " + getPlaceholders(appParams.size()) + ")";
		}
		DB.query(DBRoute.meta, sql, appParams.toArray(), resultSet -> {
			while (resultSet.next())
				addSet.add(resultSet.getString("fid"));
			return null;
		});
		return addSet;
	}

	/**
	 * Each picker argument may be null and is then skipped. fieldNumMap must already map
	 * cloudfilter, appfilter and entityfilter to model property keys, as loadFieldNumMap does.
	 * This makes the pickers cascade: the app picker reads the cloud field, the object picker
	 * reads the app field, and the permission item picker reads the entity field.
	 */
	public static void addF7Filter(BasedataEdit cloudF7, BasedataEdit appF7, BasedataEdit entityF7, BasedataEdit permItemF7,
			BasedataEdit userF7, IDataModel model, Map<String, String> fieldNumMap) {
		if (cloudF7 != null) {
			setCloudFilterForStdBlackList(cloudF7);
		}
		if (appF7 != null) {
			setAppFilter(appF7, model, fieldNumMap.get("cloudfilter"));
		}
		if (entityF7 != null) {
			setBizObjectFilter(entityF7, model, fieldNumMap.get("appfilter"));
		}
		if (permItemF7 != null) {
			setPermItemFilter(permItemF7, model, fieldNumMap.get("entityfilter"));
		}
		if (userF7 != null) {
			// The user picker also shows external users through the externalUserType custom
			// parameter, and it is limited to users that are enabled and not forbidden.
			userF7.addBeforeF7SelectListener((beforeF7SelectEvent) -> {
				beforeF7SelectEvent.getFormShowParameter().setCustomParam("externalUserType", "all");
				ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
				List<QFilter> filter = new ArrayList<>(8);
				filter.add(new QFilter("enable", "=", "1"));
				filter.add(new QFilter("isforbidden", "=", "0"));
				formShowParameter.getListFilterParameter().getQFilters().addAll(filter);
			});
		}
	}

	/**
	 * Builds an IN list from the "id" of each row; a null or empty collection gives the sentinel
	 * "('')". A single row whose id is the empty string also gives "('')", because quote("")
	 * yields ''.
	 */
	public static String idListToStr(DynamicObjectCollection objList) {
		if (objList == null || objList.isEmpty())
			return "('')";
		StringBuilder sb = new StringBuilder("(");
		for (DynamicObject obj : objList) {
			sb.append(quote(obj.get("id"))).append(',');
		}
		// The loop has run at least once here, so the character removed is always the trailing
		// comma.
		sb.deleteCharAt(sb.length() - 1);
		sb.append(')');
		return sb.toString();
	}

	/**
	 * Doubles any single quote inside the value so it stays within one SQL literal: ab'c becomes
	 * 'ab''c', and a null value becomes 'null'.
	 */
	private static String quote(Object value) {
		return '\'' + String.valueOf(value).replace("'", "''") + '\'';
	}

	/**
	 * A count of 3 gives "?,?,?"; a count of 0 gives an empty string.
	 */
	private static String getPlaceholders(int count) {
		return String.join(",", Collections.nCopies(count, "?"));
	}

	/**
	 * The filter text is pasted into the SQL as it stands, so it must come from one of the IN-list
	 * builders here, and it must not be null because equals is called on it. For example, alias
	 * rpd, column froleid and filter ('r1') append " and rpd.froleid in ('r1')".
	 */
	public static void appendFilters(StringBuilder sql, String filter, String alias, String colName) {
		//filter -- (id1, id2...) 或者是 （''）即为不加过滤
		if (!filter.equals("('')")) {
			sql.append(String.format(" and %s.%s in ", alias, colName)).append(filter);
		}
	}

	/**
	 * For the bos_org dimension type the org IN list is applied. For any other type the column is
	 * compared with dim, and a dim of 0 adds nothing. For example, a non-org type with dim 100
	 * appends " and ur.forgid = 100". Comparing dim with 0 unboxes it, so dim must be non-null on
	 * that path.
	 */
	public static void appendFilters(StringBuilder sql, String selectDimType, String orgFilter, Long dim, String alias, String colName) {
		if ("bos_org".equals(selectDimType)) {
			if (!"('')".equals(orgFilter)) {
				sql.append(String.format(" and %s.%s in ", alias, colName)).append(orgFilter);
			}
		} else {
			if (dim != 0) {
				sql.append(String.format(" and %s.%s = ", alias, colName)).append(dim);
			}
		}
	}

	/**
	 * Returns null, not an empty list, when the input is empty. Each selected form number is
	 * resolved to a master form number: the first half of the union maps extension forms
	 * (non-blank fmasterid) to their master's number, and the second half keeps forms whose master
	 * is blank. An extension E of master M therefore yields M's number.
	 */
	public static List<String> getFilterEntityNums(DynamicObjectCollection col) {
		if (col == null || col.isEmpty()) return null;
		Set<String> entityNumSet = col.stream().map(obj -> obj.getString("id")).collect(Collectors.toSet());
		if (CollectionUtils.isEmpty(entityNumSet)) {
			return null;
		}
		List<String> entityNums = new ArrayList<>(col.size());
		// The same placeholder string is used in both halves of the union, which is why the
		// parameter list below holds the number set twice.
		String placeholders = getPlaceholders(entityNumSet.size());
		List<Object> params = new ArrayList<>(entityNumSet.size() * 2);
		params.addAll(entityNumSet);
		params.addAll(entityNumSet);
		StringBuilder sql = new StringBuilder();
		sql.append("select fnumber from t_meta_formdesign  where fid in ");
		sql.append("(select  fmasterid from t_meta_formdesign where fnumber in (");
		sql.append(placeholders).append(")").append(" and fmasterid != ' ' )");
		sql.append(" union ");
		sql.append("select  fnumber from t_meta_formdesign where fnumber in (");
		sql.append(placeholders);
		sql.append(") and fmasterid = ' ' ");
		DB.query(DBRoute.meta, sql.toString(), params.toArray(), new ResultSetHandler<Void>() {
			public Void handle(final ResultSet rs) throws Exception {
				while (rs.next()) {
					final String number = rs.getString("fnumber");
					entityNums.add(number);
				}
				return null;
			}
		});
		return entityNums;
	}

	/**
	 * Turns the resolved form numbers into a quoted IN list; a null or empty result becomes the
	 * no-filter sentinel.
	 */
	public static String getFilterEntityNumsStr(DynamicObjectCollection col) {
		List<String> filterEntityNums = getFilterEntityNums(col);
		if (CollectionUtils.isEmpty(filterEntityNums)) {
			return "('')";
		}
		StringBuilder sb = new StringBuilder("(");
		for (String entityNum : filterEntityNums) {
			sb.append(quote(entityNum)).append(',');
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append(')');
		return sb.toString();
	}

	/**
	 * Maps each selected app to its master app id when fmasterid is set, and otherwise keeps its
	 * own id. An empty input gives an empty list, not null.
	 */
	public static List<String> getFilterAppIds(DynamicObjectCollection objList) {
		if (CollectionUtils.isEmpty(objList)) return new ArrayList<>(1);
		Set<String> appIdSet = objList.stream().map(obj -> obj.getString("id")).collect(Collectors.toSet());
		if (CollectionUtils.isEmpty(appIdSet)) return new ArrayList<>(1);
		List<String> appIdList = new ArrayList<>(appIdSet.size());
		StringBuilder sql = new StringBuilder();
		sql.append("select fid, fmasterid from t_meta_bizapp");
		sql.append(" where fid in (").append(getPlaceholders(appIdSet.size())).append(")");
		DB.query(DBRoute.meta, sql.toString(), appIdSet.toArray(), new ResultSetHandler<Void>() {
			public Void handle(final ResultSet rs) throws Exception {
				while (rs.next()) {
					String fid = rs.getString("fid");
					String fmasterid = rs.getString("fmasterid");
					appIdList.add(kd.bos.util.StringUtils.isEmpty(fmasterid) ? fid : fmasterid);
				}
				return null;
			}
		});
		return appIdList;
	}

	/**
	 * Same wrapping as getFilterEntityNumsStr, applied to the resolved app ids.
	 */
	public static String getFilterAppIdsStr(DynamicObjectCollection col) {
		List<String> filterAppIds = getFilterAppIds(col);
		if (CollectionUtils.isEmpty(filterAppIds)) {
			return "('')";
		}
		StringBuilder sb = new StringBuilder("(");
		for (String appid : filterAppIds) {
			sb.append(quote(appid)).append(',');
		}
		sb.deleteCharAt(sb.length() - 1);
		sb.append(')');
		return sb.toString();
	}

	/**
	 * Returns one row per app with its id, a display name and its cloud's display name. Each name
	 * uses the runtime or localized text for the request language and falls back to the number
	 * when that text is null, empty or a single space.
	 */
	public static DataSet getCloudAndAppDs(String appFilter, String cloudFilter, String algoKey) {
		String localeName = RequestContext.get().getLang().name();
		StringBuilder sql = new StringBuilder();
		// The three ? placeholders all take the request language; "where 1=1" lets every appended
		// filter begin with " and".
		sql.append("select app.fid as appid,")
				.append("case when (apprtl.fname = '' or apprtl.fname = ' ' or apprtl.fname is null) ")
				.append("then app.fnumber ")
				.append("else apprtl.fname ")
				.append("end as app, ")
				.append("case when (cloudl.fname = '' or cloudl.fname = ' ' or cloudl.fname is null) ")
				.append("then cloud.fnumber ")
				.append("else cloudl.fname ")
				.append("end  as cloud ")
				.append("from t_meta_bizapp app ")
				.append("left join t_meta_appruntime_l apprtl on (apprtl.fappid = app.fnumber and apprtl.flocaleid = ?) ")
				.append("left join t_meta_bizapp_l appl on (appl.fid = app.fid and appl.flocaleid = ?) ")
				.append("join t_meta_bizcloud cloud on app.fbizcloudid=cloud.fid ")
				.append("left join t_meta_bizcloud_l cloudl on (cloudl.fid = cloud.fid and cloudl.flocaleid = ?) ")
				.append("where 1=1 ");
		appendFilters(sql, appFilter, "app", "fid");
		appendFilters(sql, cloudFilter, "cloud", "fid");
		// The parameter order follows the order of the locale placeholders in the joins above.
		Object[] params = {localeName, localeName, localeName};
		return DB.queryDataSet(algoKey, DBRoute.meta, sql.toString(), params);
	}

	/**
	 * Both branches return the columns dimid, dimtypenum and dimtypename, so callers can treat org
	 * and other dimension types alike.
	 */
	public static DataSet getDimInfoDs(String selectDimType, String orgFilter, Long dim, String algoKey) {
		// For organizations the localized name for the request language is used, falling back to
		// org.fname when it is null, empty or a single space.
		if (selectDimType.equals("bos_org")) {
			StringBuilder sql = new StringBuilder("select org.fid as dimid,org.fnumber as dimtypenum, ")
					.append("case when orgl.fname is null or orgl.fname = '' or orgl.fname = ' ' ")
					.append("then org.fname ")
					.append("else orgl.fname ").append("end as dimtypename ")
					.append("from t_org_org org ")
					.append("left join t_org_org_l orgl on (org.fid = orgl.fid and orgl.flocaleid = ?) ")
					.append("where 1=1 ");
			appendFilters(sql, orgFilter, "org", "fid");
			return DB.queryDataSet(algoKey, DBRoute.basedata, sql.toString(), new Object[]{RequestContext.get().getLang().name()});
		} else {
			// selectDimType must name a base data entity, because the metadata is cast to
			// BasedataEntityType to read its number and name properties.
			BasedataEntityType dataEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(selectDimType);
			String numberProperty = dataEntityType.getNumberProperty();
			String nameProperty = dataEntityType.getNameProperty();
			 QFilter qFilter = null;
			 // A dim of 0 leaves the single filter slot null; any other value restricts the query
			 // to that id. dim must be non-null because equals is called on it.
			 if(!dim.equals(0L)) {
				  qFilter = new QFilter("id", "=", dim);
			 }
			return QueryServiceHelper.queryDataSet(algoKey, selectDimType, "id as dimid," + numberProperty + " as dimtypenum ," + nameProperty + " as dimtypename", new QFilter[]{qFilter}, null);
		}
	}

	//排序及过滤逻辑处理
	public static DataSet orderByAndFilterResult(ReportQueryParam reportQueryParam, DataSet result, String[] defaultSort) {
		// Removes duplicate rows before sorting and filtering. A sort field from the page becomes
		// the first key, followed by the default keys. For example, "roleid desc" with default
		// ["appid","entity"] sorts by ["roleid desc","appid","entity"]. Head filters are then
		// applied one after another, so they combine as AND.
		result = result.distinct();
		String sortInfo = reportQueryParam.getSortInfo(); //前端过来的排序字段
		if (!StringUtils.isEmpty(sortInfo)) {
			if (defaultSort == null || defaultSort.length == 0) {
				result = result.orderBy(new String[]{sortInfo});
			} else {
				String[] sortInfoArr = new String[defaultSort.length + 1];
				sortInfoArr[0] = sortInfo;
				// The copy length (defaultSort.length + 1) - 1 equals defaultSort.length, so every
				// default key is placed after the page's sort key.
				System.arraycopy(defaultSort, 0, sortInfoArr, 1, (defaultSort.length + 1) - 1);
				result = result.orderBy(sortInfoArr);  //设置前端传来的排序
			}
		} else if (defaultSort != null && defaultSort.length != 0) {
			result = result.orderBy(defaultSort);  //设置默认排序
		}

		List<QFilter> filters = reportQueryParam.getFilter().getHeadFilters();  //前端传来的查询数据
		if (!filters.isEmpty()) {
			for (QFilter qFilter : filters) {
				String property = qFilter.getProperty();
				String convertToAlgoExpression = qFilter.tryConvertToAlgoExpression();
				// Filters on starttime, and filters on endtime whose algo expression is non-empty,
				// take the date path with bound parameters; every other filter uses its own
				// converted expression.
				if (!Objects.equals("starttime", property) && (!Objects.equals("endtime", property) || !kd.bos.util.StringUtils.isNotEmpty(convertToAlgoExpression))) {
					result = result.filter(convertToAlgoExpression);
				} else {
					Map<String, Object> params = new HashMap(8);
					StringBuilder express = new StringBuilder();
					getMyDateConvertToAlgoExpression(express, params, qFilter, 1);
					result = result.filter(express.toString(), params);
				}
			}
		}
		return result;
	}

	/**
	 * Writes "property cp varN" for the filter and each of its nested filters, joined with AND,
	 * and binds each varN in params. For example, starttime >= X nesting starttime <= Y gives
	 * "starttime>=var1 AND starttime<=var2" with var1=X and var2=Y.
	 */
	private static void getMyDateConvertToAlgoExpression(StringBuilder express, Map<String, Object> params, QFilter qFilter, int varIndex) {
		String property = qFilter.getProperty();
		String cp = qFilter.getCP();
		Object value = qFilter.getValue();
		if (varIndex > 1) {
			express.append(" AND ");
		}

		String keyStr = "var" + varIndex;
		express.append(property).append(cp).append(keyStr);
		// For "=" the value must be a String in yyyy-MM-dd HH:mm:ss form and is parsed to a date;
		// other operators pass the value unchanged.
		if (Objects.equals("=", cp)) {
			params.put(keyStr, DateUtil.toDate((String) value, "yyyy-MM-dd HH:mm:ss"));
		} else {
			params.put(keyStr, value);
		}

		List<QFilter.QFilterNest> nests = qFilter.getNests(true);
		if (null != nests && !nests.isEmpty()) {
			for (QFilter.QFilterNest qFilterNest : nests) {
				QFilter filter = qFilterNest.getFilter();
				if (null != filter) {
					// The index is incremented before each recursive call so that each nested
					// filter binds a new variable name.
					++varIndex;
					getMyDateConvertToAlgoExpression(express, params, filter, varIndex);
				}
			}
		}
	}

	//前端展示数据处理：字段授权数据的控制字段名称处理
	public static void fieldPermDataHandle(DynamicObject rowData, DynamicObject entity) {
		// Nothing changes when the control field, the entity or the entity number is missing, or
		// when no field name is found for the key.
		String ctrlField = rowData.getString("ctrlfield");
		if (StringUtils.isEmpty(ctrlField) || entity == null) return;
		String entityNum = entity.getString("number");
		if (StringUtils.isEmpty(entityNum)) return;
		// A fresh map is made for every row, so field names are not cached from one row to the
		// next.
		Map<String, Map<String, Object>> hasLoadMap = new HashMap(8);
		String fieldName = FormHelper.getEntityFieldName(hasLoadMap, entityNum, ctrlField);
		if (!StringUtils.isEmpty(fieldName)) {
			rowData.set("ctrlField", fieldName);
		}
	}

	/**
	 * Rewrites a row's rule text into readable form. Rows that have a propkey property are data
	 * rule rows, whose rule is in "datarule"; other rows are operation rule rows, whose rule is in
	 * "oprule". The JSON condition is rebuilt into text through FilterBuilder. Conditions using a
	 * perm_myhasright_ compare type then have their text segments replaced with the field caption,
	 * the shared prefix and the control type name. On any parse or build failure the row is left
	 * unchanged.
	 */
	public static void dataRuleHandle(DynamicObject rowData, DynamicObject entity) {
		boolean isDataRule = rowData.containsProperty("propkey");
		String entityNum;
		String ruleField;
		if (isDataRule) {
			if (null == entity) return;
			entityNum = entity.getString("number");
			ruleField = "datarule";
			// propkey is produced by the property rule SQL as entity number, a comma, then the
			// property key.
			String propkey = rowData.getString("propkey");   //propkey格式为 entityNum,propKey
			if (!"-".equals(propkey)) {  //"-"表示无属性规则
				String[] split = propkey.split(",");
				if (split.length == 2) {
					// The property name is looked up in the row's entity before entityNum is
					// switched to the property's own entity, and that entity is then used to parse
					// the rule.
					String propKeyName = getPropKeyName(entityNum, split[1]);
					entityNum = split[0];
					rowData.set("propkey", propKeyName);
				}
			}
		} else {
			// When an operation rule row has no entity, bos_billorgtpl is used as the entity for
			// parsing.
			entityNum = entity == null ? "bos_billorgtpl" : entity.getString("number");
			ruleField = "oprule";
		}
		String ruleJson = rowData.getString(ruleField);
		// Only JSON containing "filterRow" is treated as a filter condition; other rule text is
		// left as stored.
		if (kd.bos.util.StringUtils.isNotEmpty(ruleJson) && kd.bos.util.StringUtils.isNotEmpty(entityNum)
				&& ruleJson.contains("filterRow")) {
			FilterCondition condition;
			try {
				condition = SerializationUtils.fromJsonString(ruleJson, FilterCondition.class);
			} catch (Exception e) {
				logger.debug("PermQueryReportUtil.dataRuleHandle.ruleJson:" + e.getMessage());
				return;
			}
			List<SimpleFilterRow> beforeFilterRow = condition.getFilterRow();
			if (null == beforeFilterRow || beforeFilterRow.isEmpty())
				return;
			Map<Integer, SimpleFilterRow> map = new HashMap<>(8);
			// The map key is the row's position in the condition. Clones are kept so the code
			// below reads each my-has-right row as it was before replaceMyHasRight runs.
			for (int i = 0, size = beforeFilterRow.size(); i < size; i++) {
				SimpleFilterRow filterRow = beforeFilterRow.get(i);
				String compareType = filterRow.getCompareType();
				if (compareType.contains("perm_myhasright_")) {
					map.put(i, filterRow.clone());
				}
			}
			MainEntityType entityType;
			try {
				entityType = EntityMetadataCache.getDataEntityType(entityNum);
			} catch (Exception e) {
				logger.error(e);
				return;
			}

			// replaceMyHasRight runs before the builder so that the rebuilt text can be formed;
			// the saved clones still hold the original compare types.
			condition = PermCommonUtil.replaceMyHasRight("", entityType, condition, false);
			FilterBuilderParameter fbp = new FilterBuilderParameter(entityType, condition);
			fbp.setNeedParse(false);
			FilterBuilder builder;
			try {
				builder = new FilterBuilder(fbp);
			} catch (Exception e) {
				logger.debug("PermQueryReportUtil.dataRuleHandle.FilterBuilder:" + e.getMessage());
				return;
			}
			builder.setTimeService(new TimeService());
			builder.setUserService(new UserService());
			builder.buildFilter();
			FilterObject filterObject = builder.getFilterObject();
			String rule = PermCommonUtil.filterObjectToString(filterObject);
			if (kd.bos.util.StringUtils.isEmpty(rule))
				return;

			// With no my-has-right rows, the rebuilt text is stored as it is.
			if (map.isEmpty()) {
				rowData.set(ruleField, rule);
				return;
			}
			// Control types are fetched once per call and looked up below by the dimension part of
			// each compare type.
			PermCtrlTypeReq req = new PermCtrlTypeReq(null, Sets.newHashSet("1"),
					null, null, null);
			Map<String, PermCtrlType> permCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(req);
			final List<LogicOperate> logics = filterObject.getFilterMetaData().getLogics();
			// The first two logic operators of the filter metadata are taken as and and or, in
			// that order. Both are turned into "@@" so the text splits into one segment per
			// condition. The code assumes that segment i matches filter row i.
			String andLogicName = logics.get(0).getName();
			String orLogicName = logics.get(1).getName();
			String ruleOri = rule;   //复制一份
			rule = rule.replaceAll(andLogicName, "@@");
			rule = rule.replaceAll(orLogicName, "@@");
			String[] split = rule.split("@@");
			final String myHasRightPrefixDesc = DrHelper.getMyHasRightPrefixDesc();
			for (Map.Entry<Integer, SimpleFilterRow> entry : map.entrySet()) {
				final Integer key = entry.getKey();
				// The segment is taken at the same index as the saved filter row.
				String splitIdxStr = split[key];
				if (null == splitIdxStr || kd.bos.util.StringUtils.isEmpty(splitIdxStr))
					continue;
				SimpleFilterRow value = entry.getValue();
				String compareType = value.getCompareType();
				if (!compareType.contains("perm_myhasright_"))
					continue;
				// The dimension type is the compare type without its prefix; for example,
				// "perm_myhasright_bos_org" gives "bos_org".
				final String dimType = compareType.replace("perm_myhasright_", "");
				final PermCtrlType permCtrlType = permCtrlTypeMap.get(dimType);
				if (null == permCtrlType) continue;
				String fieldCaption = getFieldCaption(value.getFieldName(), filterObject);
				String replacement = fieldCaption + ' ' + myHasRightPrefixDesc + permCtrlType.getName();
				//去掉括号，解决带(或者）的类型
				splitIdxStr = splitIdxStr.trim();
				// Longer bracket runs are removed first, so "(( B x ))" becomes "B x" instead of
				// leaving one bracket behind.
				splitIdxStr = splitIdxStr.replace("((( ", "");
				splitIdxStr = splitIdxStr.replace("(( ", "");
				splitIdxStr = splitIdxStr.replace("( ", "");
				splitIdxStr = splitIdxStr.replace(" )))", "");
				splitIdxStr = splitIdxStr.replace(" ))", "");
				splitIdxStr = splitIdxStr.replace(" )", "");
				// The replacement is made in the unsplit text, so the and/or words stay, and every
				// occurrence of the segment is replaced.
				ruleOri = ruleOri.replace(splitIdxStr, replacement);
			}
			rowData.set(ruleField, ruleOri);
		}
	}

	/**
	 * A blank field name gives "". Otherwise the caption of the ORM field resolved against the
	 * filter's data type is used, with the raw field name as the fallback.
	 */
	private static String getFieldCaption(String fieldName, FilterObject filterObject) {
		String fieldCaption = "";
		if (kd.bos.dataentity.utils.StringUtils.isBlank(fieldName))
			return fieldCaption;
		FieldName fieldNameObj = EntityTypeUtil.getORMFieldName(fieldName, filterObject.getDataType());
		if (fieldNameObj != null && fieldNameObj.getFieldCaption() != null) {
			fieldCaption = fieldNameObj.getFieldCaption().toString();
		} else {
			fieldCaption = fieldName;
		}
		return fieldCaption;
	}

	/**
	 * Tries the property's display name first, then the field_name of a matching field_id in the
	 * parsed choice-field list, and finally returns the key unchanged. An entity type that is not
	 * found also returns the key.
	 */
	private static String getPropKeyName(String entNum, String propKey) {
		final MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
		if (dataEntityType == null) return propKey;
		final IDataEntityProperty property = dataEntityType.findProperty(propKey);
		if (property != null) {
			LocaleString displayName = property.getDisplayName();
			if (displayName != null) {
				return displayName.toString();
			}
		}
		// This second lookup covers keys that findProperty does not resolve, such as the
		// my-has-right style entries the list contains.
		final List<Map<String, String>> maps = new ChoiceFieldPageCustomQuery().parseProperty(dataEntityType);
		for (Map<String, String> map : maps) {
			String key = map.get("field_id");  //myhasright_orgid
			if (propKey.equals(key)) {
				return map.get("field_name");
			}
		}
		return propKey;
	}

	/**
	 * Combines three inputs that share one twelve-column RowMeta. The first gives direct field
	 * permissions per role with the field name as ctrlfield. The second gives enabled field
	 * schemes with ffieldfrom '1', where ctrlfield is blank and ctrlfieldtype is set. The third
	 * gives enabled schemes with ffieldfrom '2', joined to their detail rows for field names. Each
	 * SELECT must list its columns in the RowMeta order.
	 */
	public static DataSet getRoleFieldPermDs(String roleFilter, String appFilter, String entityFilter, int controlMode) {
		String localeName = RequestContext.get().getLang().name();
		// The resource text includes its own SQL quotes, so it can be inserted directly as a
		// string literal in the CASE expression.
		String cantRead = ResManager.loadKDString("'禁止查看'", "PermQueryReportUtil_0", "bos-permission-formplugin");
		String cantWrite = ResManager.loadKDString("'禁止编辑'", "PermQueryReportUtil_1", "bos-permission-formplugin");
		// The first input's SQL has no locale placeholder and so gets null parameters; the two
		// scheme inputs use this array for their locale join.
		Object[] params = {localeName};
		Algo algo = Algo.create("PermQueryReportUtil.getRolePermDS");

		List<Field> permFields = new ArrayList<>(8);
		permFields.add(new Field("roleid", DataType.StringType));
		permFields.add(new Field("funcpermitem", DataType.StringType));
		permFields.add(new Field("appid", DataType.StringType));
		permFields.add(new Field("entity", DataType.StringType));
		permFields.add(new Field("datarulepermitem", DataType.StringType));
		permFields.add(new Field("datarulename", DataType.StringType));
		permFields.add(new Field("datarule", DataType.StringType));
		permFields.add(new Field("propkey", DataType.StringType));
		permFields.add(new Field("ctrlfield", DataType.StringType));
		permFields.add(new Field("ctrlmode", DataType.StringType));
		permFields.add(new Field("ctrlfieldtype", DataType.StringType));
		permFields.add(new Field("fieldscheme", DataType.StringType));
		RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));

		StringBuilder sql = new StringBuilder();
		sql.append("select rfp.froleid as roleid,'' as funcpermitem,fpd.fbizappid as appid,fpd.fentitytypeid as entity,")
				.append("'' as datarulepermitem,'' as datarulename,'' as datarule,'' as propkey,fpd.ffieldname as ctrlfield,")
				.append("case when fpd.fcontrolmode = '10' then ").append(cantRead).append(" else ").append(cantWrite).append(" end as ctrlmode, ")
				.append("'' as ctrlfieldtype,'' as fieldscheme ")
				.append("from t_perm_rolefieldperm rfp ")
				.append("join t_perm_fieldpermdetail fpd on (rfp.ffieldpermid = fpd.fid) ")
				.append("where 1=1 ");
		appendFilters(sql, roleFilter, "rfp", "froleid");
		appendFilters(sql, entityFilter, "fpd", "fentitytypeid");
		appendFilters(sql, appFilter, "fpd", "fbizappid");
		// A controlMode of 1 selects every mode except '0'; any other value must match exactly.
		// For example, 10 appends " and fpd.fcontrolmode = '10'".
		if (controlMode != 1) {
			sql.append(" and fpd.fcontrolmode = '").append(controlMode).append("'");
		} else {
			sql.append(" and fpd.fcontrolmode <> ").append("'0'");
		}
		DbInput roleFieldPermInput = new DbInput("PermQueryReportUtil.roleFieldPermInput", DBRoute.permission.getRouteKey(),
				sql.toString(), null, rowMeta);

		sql.setLength(0);  //清空sql
		// Scheme rows use the scheme's control mode and type and leave ctrlfield blank, because
		// this kind of scheme has no per-field detail.
		sql.append("select rfs.froleid as roleid,'' as funcpermitem,rfs.fappid as appid,rfs.fentnum as entity,")
				.append("'' as datarulepermitem,'' as datarulename,'' as datarule,'' as propkey,'' as ctrlfield,")
				.append("case when fs.fcontrolmode = '10' then ").append(cantRead).append(" else ").append(cantWrite).append(" end as ctrlmode, ")
				.append("fs.fcontrolfieldtype as ctrlfieldtype,fsl.fname as fieldscheme ")
				.append("from t_perm_rolefieldscheme rfs ")
				.append("join t_perm_fieldscheme fs on rfs.ffieldpermschemeid = fs.fid ")
				.append("left join t_perm_fieldscheme_l fsl on (fs.fid = fsl.fid and fsl.flocaleid = ?) ")
				.append("where fs.fenable = '1' and fs.ffieldfrom = '1' ");
		appendFilters(sql, roleFilter, "rfs", "froleid");
		appendFilters(sql, entityFilter, "rfs", "fentnum");
		appendFilters(sql, appFilter, "rfs", "fappid");

		if (controlMode != 1) {
			sql.append(" and fs.fcontrolmode = '").append(controlMode).append("'");
		} else {
			sql.append(" and fs.fcontrolmode <> ").append("'0'");
		}
		DbInput roleFieldSchemeTypeInput = new DbInput("PermQueryReportUtil.roleFieldSchemeTypeInput", DBRoute.permission.getRouteKey(),
				sql.toString(), params, rowMeta);

		sql.setLength(0);  //清空sql
		// Detail rows take both the field name and the control mode from fsd, so the mode filter
		// below tests fsd, not fs.
		sql.append("select rfs.froleid as roleid,'' as funcpermitem,rfs.fappid as appid,rfs.fentnum as entity,")
				.append("'' as datarulepermitem,'' as datarulename,'' as datarule,'' as propkey,fsd.ffieldname as ctrlfield,")
				.append("case when fsd.fcontrolmode = '10' then ").append(cantRead).append(" else ").append(cantWrite).append(" end as ctrlmode, ")
				.append("'' as ctrlfieldtype,fsl.fname as fieldscheme ")
				.append("from t_perm_rolefieldscheme rfs ")
				.append("join t_perm_fieldscheme fs on rfs.ffieldpermschemeid = fs.fid ")
				.append("left join t_perm_fieldscheme_l fsl on (fs.fid = fsl.fid and fsl.flocaleid = ?) ")
				.append("join t_perm_fieldschemed fsd on fs.fid = fsd.fid ")
				.append("where fs.fenable = '1' and fs.ffieldfrom = '2' ");
		appendFilters(sql, roleFilter, "rfs", "froleid");
		appendFilters(sql, entityFilter, "rfs", "fentnum");
		appendFilters(sql, appFilter, "rfs", "fappid");
		if (controlMode != 1) {
			sql.append(" and fsd.fcontrolmode = '").append(controlMode).append("'");
		} else {
			sql.append(" and fsd.fcontrolmode <> ").append("'0'");
		}
		DbInput roleFieldSchemeDetailInput = new DbInput("PermQueryReportUtil.roleFieldSchemeDetailInput", DBRoute.permission.getRouteKey(),
				sql.toString(), params, rowMeta);

		// Algo reads the three inputs as one DataSet with the shared row layout.
		return algo.createDataSet(new Input[]{roleFieldPermInput, roleFieldSchemeTypeInput, roleFieldSchemeDetailInput});
	}

	/**
	 * Full-joins function permissions with data rules on app, entity, permission item and role.
	 * Each joined row is folded into seven columns, taking role, app and entity from whichever
	 * side is filled. The result is extended with property rules by getFuncAndDataRuleDs2 and
	 * unioned with field permissions for every non-zero control mode.
	 */
	public static DataSet getRolePermDS(String roleFilter, String appFilter, String entityFilter, String permFilter) {
		String localeName = RequestContext.get().getLang().name();
		final int MAX_ROWS_4SORT = 1000000;
		// 操作权限查询结果
		try (DataSet roleFuncPermDS = getRoleFuncPermDS(roleFilter, appFilter, entityFilter, permFilter);
			 // 规则查询结果
			 DataSet roleDataRuleDS = getRoleDataRuleDS(roleFilter, appFilter, entityFilter, permFilter, localeName);

			 // 合并操作权限和规则
			 DataSet funcAndDataRuleDs = roleFuncPermDS.fullJoin(roleDataRuleDS).on("appid", "appid2")
					 .on("entity", "entity2")
					 .on("funcpermitem", "datarulepermitem")
					 .on("roleid", "roleid2")
					 .select(new String[]{"roleid", "funcpermitem", "appid", "entity",
							 "roleid2", "appid2", "entity2", "datarulepermitem", "datarulename", "datarule"}).finish()) {

			Algo algo = Algo.create("PermQueryReportUtil.getRolePermDS");
			List<Field> permFields = new ArrayList<>(8);
			permFields.add(new Field("roleid", DataType.StringType));
			permFields.add(new Field("funcpermitem", DataType.StringType));
			permFields.add(new Field("appid", DataType.StringType));
			permFields.add(new Field("entity", DataType.StringType));
			permFields.add(new Field("datarulepermitem", DataType.StringType));
			permFields.add(new Field("datarulename", DataType.StringType));
			permFields.add(new Field("datarule", DataType.StringType));
			RowMeta rowMeta = new RowMeta(permFields.toArray(new Field[0]));
			DataSetBuilder dataSetBuilder = algo.createDataSetBuilder(rowMeta);
			int count = 0;
			for (Row row : funcAndDataRuleDs) {
				// Rows are counted as they are read, and once the count passes one million an
				// exception is thrown instead of returning a partial result.
				if (++count > MAX_ROWS_4SORT) {
					throw new AlgoExceedAllowMaxRows4SortException();
				}
				Object[] rowData = new Object[7];
				// When a row exists on only one side of the full join, the other side's columns
				// are empty. For example, a data rule for item P with no function permission has
				// an empty roleid and a filled roleid2, so roleid2 is used.
				rowData[0] = kd.bos.util.StringUtils.isNotEmpty(row.getString("roleid")) ? row.getString("roleid") : row.getString("roleid2");
				rowData[1] = row.getString("funcpermitem");
				rowData[2] = kd.bos.util.StringUtils.isNotEmpty(row.getString("appid")) ? row.getString("appid") : row.getString("appid2");
				rowData[3] = kd.bos.util.StringUtils.isNotEmpty(row.getString("entity")) ? row.getString("entity") : row.getString("entity2");
				rowData[4] = row.getString("datarulepermitem");
				rowData[5] = row.getString("datarulename");
				rowData[6] = row.getString("datarule");
				dataSetBuilder.append(rowData);
			}

			// 字段授权要和前面的查询结果要分开判断
			// 包含【新增】【编辑】操作权限或为空（无操作权限）时，查询属性规则、字段授权
			try (DataSet funcAndDataRuleDs2 = getFuncAndDataRuleDs2(roleFilter, appFilter, entityFilter, permFilter, dataSetBuilder, localeName);
				 DataSet roleFieldPermDs = getRoleFieldPermDs(roleFilter, appFilter, entityFilter, 1)) {
				// Passing 1 includes field permissions of every control mode except '0'.
				return funcAndDataRuleDs2.union(roleFieldPermDs);
			}
		}
	}


	/**
	 * Builds the collected rows and adds the five empty columns. When the permission filter names
	 * either of the two listed items, or is the no-filter sentinel, property rule rows are unioned
	 * in. The propkey of these rows is entity number, a comma and property key, which
	 * dataRuleHandle later splits. Their columns must follow the extended twelve-column order.
	 */
	private static DataSet getFuncAndDataRuleDs2(String roleFilter, String appFilter, String entityFilter, String permFilter, DataSetBuilder dataSetBuilder, String localeName) {
		DataSet result;
		try (DataSet funcAndDataRuleDs2 = dataSetBuilder.build();
			 DataSet funcAndDataRuleDs3 = funcAndDataRuleDs2.addFields(VALUE, FIELD_NAME)) {

			//含有 【新增】【编辑】操作权限或为空（无操作权限）
			boolean containNewOrEditPermOrNull = permFilter.contains("47156aff000000ac")
					|| permFilter.contains("4715a0df000000ac") || permFilter.equals("('')");
			if (containNewOrEditPermOrNull) {
				StringBuilder rolePropRuleSql = new StringBuilder();
				final boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
				// The new model reads role property rules from one table; otherwise they are
				// reached through the role's rule scheme entries and the rule property table,
				// keeping only detail rules.
				if (hasEnableRoleDataRuleNewModel) {
					rolePropRuleSql.append("select rdrp.froleid as roleid,'' as funcpermitem,rdrp.fappid as appid,rdrp.fentitynum as entity,")
							.append("'39S84S7P7DKO' as datarulepermitem,drl.fname as datarulename,dr.frule as datarule,")
							.append("rdrp.fpropentnum || ',' || rdrp.fpropkey as propkey,")
							.append("'' as ctrlfield,'' as ctrlmode ,'' as ctrlfieldtype,'' as fieldscheme ")
							.append("from t_perm_roledatarule_prop rdrp ")
							.append("join t_perm_datarule dr on (rdrp.fdataruleid = dr.fid and dr.fenable = '1') ")
							.append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
							.append("where 1=1 ");
					appendFilters(rolePropRuleSql, roleFilter, "rdrp", "froleid");
					appendFilters(rolePropRuleSql, entityFilter, "rdrp", "fentitynum");
					appendFilters(rolePropRuleSql, appFilter, "rdrp", "fappid");
				} else {
					rolePropRuleSql.append("select rdrs.froleid as roleid,'' as funcpermitem,drse.fbizappid as appid,drse.fentitynum as entity,")
							.append("'39S84S7P7DKO' as datarulepermitem,drl.fname as datarulename,dr.frule as datarule,")
							.append("drp.fpropentnum || ',' || drp.fpropkey as propkey,")
							.append("'' as ctrlfield,'' as ctrlmode ,'' as ctrlfieldtype,'' as fieldscheme ")
							.append("from t_perm_roledatarules rdrs ")
							.append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
							.append("join t_perm_datarule_prop drp on (drse.fdataruleid = drp.fid) ")
							.append("join t_perm_datarule dr on (drp.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
							.append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
							.append("where 1=1 ");
					appendFilters(rolePropRuleSql, roleFilter, "rdrs", "froleid");
					appendFilters(rolePropRuleSql, entityFilter, "drse", "fentitynum");
					appendFilters(rolePropRuleSql, appFilter, "drse", "fbizappid");
				}

				// Only enabled rules join in, and the rule name comes from the request language.
				try (DataSet rolePropRuleDs = DB.queryDataSet("PermQueryReportUtil.rolePropRuleDs", DBRoute.permission, rolePropRuleSql.toString(), new Object[]{localeName})) {
					result = funcAndDataRuleDs3.union(rolePropRuleDs);
				}
			} else {
				funcAndDataRuleDs3.removeFields(FIELD_NAME);
				// copy() gives the result a DataSet separate from funcAndDataRuleDs3, which the
				// enclosing try closes.
				result = funcAndDataRuleDs3.copy();
			}
		}
		return result;
	}

	/**
	 * Its columns end in 2 so that they stay separate from the function permission columns in the
	 * full join. The new model reads one role rule table; the older path goes through rule
	 * schemes, scheme entries and rule entries. Both keep only enabled rules, and the older path
	 * also requires fisdetail '1'.
	 */
	private static DataSet getRoleDataRuleDS(String roleFilter, String appFilter, String entityFilter, String permFilter, String localeName) {
		StringBuilder roleDataRuleSql = new StringBuilder();
		final boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
		if (hasEnableRoleDataRuleNewModel) {
			//查询角色规则表 t_perm_roledatarule
			roleDataRuleSql.append("select rdr.froleid as roleid2,rdr.fappid as appid2,rdr.fentitynum as entity2,rdr.fpermitemid as datarulepermitem,")
					.append("drl.fname as datarulename,dr.frule as datarule ")
					.append("from t_perm_roledatarule rdr ")
					.append("join t_perm_datarule dr on (rdr.fdataruleid = dr.fid and dr.fenable = '1') ")
					.append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
					.append("where 1=1 ");
			// The permission filter here applies to the rule's permission item, which the full
			// join matches with funcpermitem.
			appendFilters(roleDataRuleSql, roleFilter, "rdr", "froleid");
			appendFilters(roleDataRuleSql, permFilter, "rdr", "fpermitemid");
			appendFilters(roleDataRuleSql, entityFilter, "rdr", "fentitynum");
			appendFilters(roleDataRuleSql, appFilter, "rdr", "fappid");

		} else { //保留老的逻辑
			//查询角色规则方案表
			// t_perm_roledatarules rdrs
			// t_perm_datarule_entry dre
			roleDataRuleSql.append("select rdrs.froleid as roleid2,drse.fbizappid as appid2,drse.fentitynum as entity2,dre.fpermitemid as datarulepermitem,")
					.append("drl.fname as datarulename,dr.frule as datarule ")
					.append("from t_perm_roledatarules rdrs ")
					.append("join t_perm_datarules_entry drse on (rdrs.fdatarulesid = drse.fid) ")
					.append("join t_perm_datarule_entry dre on (drse.fdataruleid = dre.fid) ")
					.append("join t_perm_datarule dr on (dre.fdataruleid = dr.fid and dr.fisdetail = '1' and dr.fenable = '1') ")
					.append("left join t_perm_datarule_l drl on (dr.fid = drl.fid and drl.flocaleid = ? ) ")
					.append("where 1=1 ");
			appendFilters(roleDataRuleSql, roleFilter, "rdrs", "froleid");
			appendFilters(roleDataRuleSql, permFilter, "dre", "fpermitemid");
			appendFilters(roleDataRuleSql, entityFilter, "drse", "fentitynum");
			appendFilters(roleDataRuleSql, appFilter, "drse", "fbizappid");
		}
		return DB.queryDataSet("PermQueryReportUtil.getRoleDataRuleDS", DBRoute.permission, roleDataRuleSql.toString(), new Object[]{localeName});
	}

	/**
	 * Reads role permission details as flat rows; the SQL has no placeholders, so no parameters
	 * are passed.
	 */
	private static DataSet getRoleFuncPermDS(String roleFilter, String appFilter, String entityFilter, String permFilter) {
		StringBuilder roleFuncPermSql = new StringBuilder();
		roleFuncPermSql.append("select rpd.froleid as roleid,rpd.fbizappid as appid,rpd.fentitytypeid as entity, rpd.fpermitemid as funcpermitem ")
				.append("from t_perm_rolepermdetial rpd where 1=1 ");
		appendFilters(roleFuncPermSql, roleFilter, "rpd", "froleid");
		appendFilters(roleFuncPermSql, permFilter, "rpd", "fpermitemid");
		appendFilters(roleFuncPermSql, entityFilter, "rpd", "fentitytypeid");
		appendFilters(roleFuncPermSql, appFilter, "rpd", "fbizappid");
		return DB.queryDataSet("PermQueryReportUtil.getRoleFuncPermDS", DBRoute.permission, roleFuncPermSql.toString());
	}

	/**
	 * When clouds are chosen but no app is, the app filter is replaced with every app id in those
	 * clouds, so queries filtered by app still honour the cloud choice.
	 */
	public static String updateAppFilterIfOnlyCloud(String cloudFilter, String appFilter) {
		if (!cloudFilter.equals("('')") && appFilter.equals("('')")) {
			StringBuilder sql = new StringBuilder();
			sql.append("select app.fid as appid ")
					.append("from t_meta_bizapp app ")
					.append("join t_meta_bizcloud cloud on app.fbizcloudid=cloud.fid ")
					.append("where cloud.fid in ").append(cloudFilter);
			// If no app matches, the builder goes from "(" to "" and then to ")", and the check
			// below keeps the original sentinel.
			String appIdsFilter = DB.query(DBRoute.meta, sql.toString(), new ResultSetHandler<String>() {
				@Override
				public String handle(ResultSet resultSet) throws Exception {
					StringBuilder appIdFilter = new StringBuilder("(");
					while (resultSet.next()) {
						String appId = resultSet.getString("appid");
						appIdFilter.append(quote(appId)).append(',');
					}
					appIdFilter.deleteCharAt(appIdFilter.length() - 1);
					appIdFilter.append(')');
					return appIdFilter.toString();
				}
			});
			if (!")".equals(appIdsFilter)) {
				appFilter = appIdsFilter;
			}
		}
		return appFilter;
	}

	/**
	 * Lists permission control type entities whose stored data contains DIM_NULL or the first
	 * dimension type returned by getSuitableDimType. The entity IN list is added unless it is the
	 * sentinel.
	 */
	public static DataSet getSelDimTypeEntity(String selectDimType, String entityFilter) {
		String upperCaseDimType = PermCommonUtil.getSuitableDimType(selectDimType)[0];
		StringBuilder sql = new StringBuilder();
		// The dimension type is bound as the LIKE pattern "%" + type + "%", so any occurrence
		// inside fdata matches.
		sql.append("select fnumber as entity from t_meta_entity where fkey = 'CtrlType' and ftype = ")
				.append(RuntimeMetaType.PermissionControlType.getValue())
				.append(" and (fdata like '%DIM_NULL%' or fdata like ?) ");
		if (!"('')".equals(entityFilter)) {
			sql.append(" and fnumber in ").append(entityFilter);
		}
		return DB.queryDataSet("PermQueryReportUtil_getSelDimTypeEntity", DBRoute.meta, sql.toString(),
				new Object[]{"%" + upperCaseDimType + "%"});
	}

	/**
	 * 按钮、下拉框、输入框对应字段，预加载，查询时候使用
	 */
	public static void loadFieldNumMap(Map<String, String> fieldNumMap, String entityId) {
		if (!fieldNumMap.isEmpty()) return;

		final String USER_PERM_REPORT = "userspermreport";
		final String PERM_FIELDPERM_REPORT = "perm_fieldperm_report";
		final String PERM_DATARULE_REPORT = "perm_datarule_report";
		final String ROLE_PERM_REPORT = "role_perm_report";
		final String BIZROLE_PERM_REPORT = "bizrole_perm_report";

		//按钮
		fieldNumMap.put("selectdimtype", "selectdimtype");
		fieldNumMap.put("orgfilter", "orgfilter");
		fieldNumMap.put("dimfilter", "dimfilter");
		//过滤框
		fieldNumMap.put("userfilter", "userfilter");
		fieldNumMap.put("cloudfilter", "cloudfilter");
		fieldNumMap.put("appfilter", "appfilter");
		fieldNumMap.put("entityfilter", "entityfilter");
		fieldNumMap.put("permitemfilter", "permitemfilter");
		//下拉框
		fieldNumMap.put("selectpermstatus", "selectpermstatus");


		// These four report forms share the same property keys; their cloudfilter, selectdimtype
		// and selectpermstatus entries keep the default keys.
		if (USER_PERM_REPORT.equals(entityId) || PERM_FIELDPERM_REPORT.equals(entityId)
				|| PERM_DATARULE_REPORT.equals(entityId) || BIZROLE_PERM_REPORT.equals(entityId)) {
			// 按账号、业务角色、字段授权、规则模型，字段基本一样
			fieldNumMap.put("orgfilter", "orgs");
			fieldNumMap.put("dimfilter", "dims");
			fieldNumMap.put("userfilter", "users");
			fieldNumMap.put("appfilter", "apps");
			fieldNumMap.put("entityfilter", "objecttypes");
			fieldNumMap.put("permitemfilter", "permfilter");
		} else if (ROLE_PERM_REPORT.equals(entityId)) {    // 按角色
			fieldNumMap.put("cloudfilter", "selectcloud");
			fieldNumMap.put("appfilter", "selectapp");
			fieldNumMap.put("entityfilter", "selectentitytype");
			fieldNumMap.put("permitemfilter", "selectperm");
		}
	}

	/**
	 * Returns an estimate, not an exact count. It counts the user-role rows that match the
	 * dimension, user and org filters, finds their distinct roles, and counts those roles'
	 * permission details under the item, entity and app filters. The result is user-role rows
	 * multiplied by the integer average of details per role. For example, 10 user-role rows, 2
	 * roles and 7 details give 10 * (7 / 2) = 30.
	 */
	public static int getUserRolePermDataCount(Map<String, Object> params) {
		if (CollectionUtils.isEmpty(params)) return 0;
		StringBuilder whereStr = new StringBuilder();
		String dimType = (String) params.get("selectDimType");
		// whereStr holds the user-role filters under alias ur and is reused for both queries on
		// that table.
		appendFilters(whereStr, (String) params.get("userFilter"), "ur", "fuserid");
		appendFilters(whereStr, dimType, (String) params.get("orgFilter"), (Long) params.get("dim"), "ur", "forgid");

		StringBuilder sql = new StringBuilder();
		sql.append("select count(1) from t_perm_userrole ur where ur.fdimtype = ? ").append(whereStr);
		int userRoleCount = DB.query(DBRoute.permission, sql.toString(), new Object[]{dimType}, resultSet -> {
			if (resultSet.next())
				return resultSet.getInt(1);
			return 0;
		});
		// A positive count means there is at least one distinct role, so the role IN list below is
		// not empty and the division has a non-zero divisor.
		if (userRoleCount == 0) return 0;
		sql.setLength(0);   //清空sql
		sql.append("select distinct froleid from t_perm_userrole ur where ur.fdimtype = ? ").append(whereStr);
		List<String> roleIds = DB.query(DBRoute.permission, sql.toString(), new Object[]{dimType}, resultSet -> {
			List<String> result = new ArrayList<>(10);
			while (resultSet.next())
				result.add(resultSet.getString("froleid"));
			return result;
		});
		StringBuilder roleIdsStr = new StringBuilder("(");
		for (String roleId : roleIds) {
			roleIdsStr.append(quote(roleId)).append(',');
		}
		roleIdsStr.deleteCharAt(roleIdsStr.length() - 1);
		roleIdsStr.append(')');

		// whereStr is cleared and rebuilt with the permission detail filters under alias rpd.
		whereStr.setLength(0);
		appendFilters(whereStr, (String) params.get("permFilter"), "rpd", "fpermitemid");
		appendFilters(whereStr, (String) params.get("entityFilter"), "rpd", "fentitytypeid");
		appendFilters(whereStr, (String) params.get("appFilter"), "rpd", "fbizappid");

		sql.setLength(0);
		sql.append("select count(1) from t_perm_rolepermdetial rpd where rpd.froleid in ").append(roleIdsStr).append(whereStr);
		int rolePermDetailCount = DB.query(DBRoute.permission, sql.toString(), resultSet -> {
			if (resultSet.next())
				return resultSet.getInt(1);
			return 0;
		});
		if (rolePermDetailCount == 0) return 0;
		// 按角色平均权限明细数估算总数
		int avgPermDetailCountPerRole = rolePermDetailCount / roleIds.size();
		// Integer division rounds the average down before it is multiplied.
		return userRoleCount * avgPermDetailCountPerRole;
	}

	/**
	 * Forwards to PermCommonUtil.addLog with the arguments in that method's order and nulls for
	 * its fourth and fifth parameters.
	 */
	@Deprecated
	public static void writeLog(String bizAppId, String entityId, String opName, String opDesc) {
		PermCommonUtil.addLog(opName, opDesc, entityId, null, null, bizAppId);
	}
}
