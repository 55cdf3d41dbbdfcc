/*
 * Adds business-partner user rules to a tree list: data permission, the new and delete buttons,
 * filter search and export. initialize hides the tree's group buttons and limits the tree to
 * enabled nodes. setFilter narrows the list to orgs the current user administers or to their extra
 * users. The click handlers cancel creation on one fixed tree node and cancel deletion when a
 * selected row is the focused partner's admin user. afterQueryOfExport does two lookups, first of
 * partner-user rows and then of bos_user rows, and fills type and contact columns on the exported
 * rows.
 */
package kd.bos.permission.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BizPartnerUserListPlugin extends AbstractTreeListPlugin {

	/**
	 * Exceptions caught in the click handlers are only written here; nothing is shown to the user.
	 */
	private static Log logger = LogFactory.getLog(BizPartnerUserListPlugin.class);

	public static final String BTN_NEW = "tblnew";
	public static final String BTN_DEL = "tbldel";
	public static final String PNL_TREEBTNLIST = "flexpanel_treebtn";

	// 组织新增、编辑、删除按钮
	private static final String BTN_NEWGROUP = "btnnew";
	private static final String BTN_EDITGROUP = "btnedit";
	private static final String BTN_DELGROUP = "btndel";

	private static final String BIZ_PARTNER_FILEDNAME = "bizpartner.id";
	private static final String KEY_IS_ADMIN = "isadmin";
	private static final String KEY_ENABLE = "enable";
	private static final String YES = "1";
	private static final String PARTNER_ENTITY = "bos_bizpartneruser";
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";

	@Override
	public void initialize() {
		super.initialize();
		// These literals equal BTN_NEWGROUP, BTN_EDITGROUP and BTN_DELGROUP, so the tree's group
		// buttons are always hidden.
		getView().setVisible(false, new String[] { "btnnew", "btnedit", "btndel" });
		ITreeListView  treeListView = this.getTreeListView();
		if (treeListView != null) {
			TreeListModel treeModel = treeListView.getTreeModel();
			if (treeModel != null) {
				// The current filter list is read, extended and set back, so tree filters added
				// earlier are kept beside the enabled-only filter.
				List<QFilter> treeFilter = treeModel.getTreeFilter();
				treeFilter.add(new QFilter(KEY_ENABLE, "=", YES));
				treeModel.setTreeFilter(treeFilter);
			}
		}

	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);

		// 设置用户数据权限
		Long userId = RequestContext.get().getCurrUserId();
		// Users who lack permission on all orgs only see rows whose org is one they administer, or
		// whose user is one of their extra users. If they have no permitted orgs, they see no rows.
		HasPermOrgResult result = PermissionServiceHelper.getAdminChargeOrg(userId, "01");
		// Users with permission on all orgs get no extra filter and see every row the base filters
		// allow.
		if (!result.hasAllOrgPerm()) {
			List<Long> orgIds = result.getHasPermOrgs();
			if (CollectionUtils.isEmpty(orgIds)) {
				e.getQFilters().add(new QFilter("id", "=", 0L));
				return;
			}
			QFilter orgQFilter = new QFilter("org", "in", orgIds);
			// Extra users widen the result: rows match when their org is permitted or their user
			// is in this list.
			List<Long> extraUserId = PermissionServiceHelper.getAdminExtraUser(userId);
			QFilter userQFilter = null;
			if (!CollectionUtils.isEmpty(extraUserId)) {
				userQFilter = new QFilter("user", "in", extraUserId);
			}
			if (userQFilter != null) {
				orgQFilter.or(userQFilter);
			}
			e.getQFilters().add(orgQFilter);
		}
	}

	@Override
	public void beforeBuildTreeNode(BeforeBuildTreeNodeEvent e) {
		super.beforeBuildTreeNode(e);
	}

	/**
	 * 新建控制
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// Only the new and delete buttons are checked here; other toolbar items pass through
		// untouched.
		if (BTN_NEW.equals(evt.getItemKey())) {
			try {
				TreeView tv = getControl("treeview");
				if (null != tv) {
					String focusNodeId = tv.getTreeState().getFocusNodeId();
					// When the focused node has this fixed id, the click is cancelled and a tip
					// shows for 2000 ms.
					if ("8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(focusNodeId)) {
						evt.setCancel(true);
						this.getView().showTipNotification(ResManager.loadKDString("请选择商务伙伴。",
								"BizPartnerUserListPlugin_0", SYSTEM_TYPE, new Object[0]), 2000);
					}
				}
			} catch (Exception e) {
				logger.error(e);
			}

		} else if (BTN_DEL.equals(evt.getItemKey())) {
			deleteValidate(evt);
		}
	}

	/**
	 * 管理员用户不能删除
	 * 
	 * @param evt
	 */
	private void deleteValidate(BeforeItemClickEvent evt) {
		try {
			TreeView tv = getControl("treeview");
			String focusNodeId = tv.getTreeState().getFocusNodeId();

			// Both filters apply together, so this finds the admin partner-user whose bizpartner
			// is the focused tree node.
			QFilter adminFilter = new QFilter(KEY_IS_ADMIN, "=", true);
			QFilter bizpartnerFilter = new QFilter("bizpartner", "=", focusNodeId);
			QFilter[] qfilters = new QFilter[] { adminFilter, bizpartnerFilter };

			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(PARTNER_ENTITY, "", qfilters);

			BillList billList = getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();

			Object[] values = selectedRows.getPrimaryKeyValues();
			Object pkValue = dynamicObject.getPkValue();
			// Each selected primary key is compared with the admin's key, and one match cancels
			// the whole deletion.
			for (Object object : values) {
				if (pkValue.equals(object)) {
					evt.setCancel(true);
					this.getView().showTipNotification(ResManager.loadKDString("管理员用户不能删除。",
							"BizPartnerUserListPlugin_1", SYSTEM_TYPE, new Object[0]), 2000);
					break;
				}
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		// Each group maps to a list of conditions, and each condition maps "FieldName" and "Value"
		// to lists.
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();
		List<Map<String, List<Object>>> customFiterList = filterValues.get("customfilter");
		// With no custom filter group the method returns before clearing the cache or calling
		// super.
		if (customFiterList == null){
			return;
		}
		// The old partner id is cleared first, so a search without a partner condition leaves no
		// stale value.
		getPageCache().remove("bizPartner");
		for (Map<String, List<Object>> customFiter : customFiterList) {
			List<Object> fieldNames = customFiter.get("FieldName");
			if (CollectionUtils.isEmpty(fieldNames)){
				continue;
			}
			// Only the first field name of a condition is compared.
			if (!BIZ_PARTNER_FILEDNAME.equals(fieldNames.get(0))){
				continue;
			}
			List<Object> bizPartnerIds = customFiter.get("Value");
			if(!CollectionUtils.isEmpty(bizPartnerIds)) {
				// Only the first value of the first matching condition is cached, e.g. values
				// [123] give "123".
				getPageCache().put("bizPartner", String.valueOf(bizPartnerIds.get(0)));
				break;
			}
		}
		super.filterContainerSearchClick(args);
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		// Only the user-name picker gets these parameters, which ask it to show external users of
		// all types.
		if ("user.name".equals(args.getFieldName())) {
			Map<String, Object> customParams = args.getCustomParams();
			// A missing map is created and set back, so the parameters still reach the picker.
			if (customParams == null) {
				customParams = new HashMap<String, Object>();
				args.setCustomParams(customParams);
			}
			customParams.put("isOnlyShowExternalUser", Boolean.TRUE);
			customParams.put("externalUserType", "all");
		}
	}

	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		DynamicObject[] datum = e.getQueryValues();
		// The ids of the exported rows drive both lookups below.
		List<Long> bizUserIds = new ArrayList<>(datum.length);
		for (DynamicObject data : datum) {
			long id = data.getLong("id");
			bizUserIds.add(id);
		}

		String selectProperties = "user,usertype";
		QFilter qFilter = new QFilter("id", "in", bizUserIds);
		Map<Object, DynamicObject> bizUserMap = BusinessDataServiceHelper.loadFromCache(PARTNER_ENTITY,
				selectProperties, new QFilter[] { qFilter });
		// With no partner-user rows found, the export rows stay as queried.
		if (CollectionUtils.isEmpty(bizUserMap)) {
			return;
		}
		//获取所有的用户类型
		Map<String, String> userTypeIdToNumber = getUserTypeIdToNumber();
		Map<Long, Long> bizAndUser = new HashMap<>(bizUserMap.size());
		Map<Long, String> bizAndUserType = new HashMap<>(bizUserMap.size());
		for (Map.Entry<Object, DynamicObject> entry : bizUserMap.entrySet()) {
			DynamicObject bizUser = entry.getValue();
			DynamicObject user = bizUser.getDynamicObject("user");
			// A partner-user without a linked user gets no entry in either map, so its type column
			// is later set to null.
			if(user == null){
				continue;
			}
			// 商务伙伴用户对应的用户
			bizAndUser.put(bizUser.getLong("id"), user.getLong("id"));
			//商务伙伴用户对应的用户类型
			String userTypeNumbers = changeTypeIdToNumber(userTypeIdToNumber, bizUser.getString("usertype"));
			bizAndUserType.put(bizUser.getLong("id"), userTypeNumbers);
		}

		String bizSelectProperties = "name,username,phone,email";
		// Several partner-users may point at one user, so this id list can hold repeats.
		QFilter idFilter = new QFilter("id", "in", bizAndUser.values());
		Map<Object, DynamicObject> userMap =
				BusinessDataServiceHelper.loadFromCache("bos_user", bizSelectProperties,
						new QFilter[] { idFilter });

		// 填充这些字段值
		//用户类型(字符串类型),电子邮箱,手机号,账号,用户全称
		fillExportFields(datum, bizAndUser, bizAndUserType, userMap);

	}

	/**
	 * 获取所有的usertype,id转number存放
	 * @return map id,number
	 */
	private Map<String, String> getUserTypeIdToNumber(){
		// Only enabled user types are loaded, so ids of disabled types find no number and are
		// dropped.
		Map<Object, DynamicObject> userTypes = BusinessDataServiceHelper.loadFromCache("bos_usertype",
				"number", new QFilter[]{new QFilter(KEY_ENABLE, "=", YES)});
		if(userTypes.isEmpty()){
			return new HashMap<>(0);
		}
		Map<String, String> userTypeIdToNumber = new HashMap<>(userTypes.size());
		for(Map.Entry<Object, DynamicObject> entry : userTypes.entrySet()){
			DynamicObject userType = entry.getValue();
			// Keys are turned into strings so they match the ids split from the comma-separated
			// usertype text.
			userTypeIdToNumber.put(entry.getKey().toString(), userType.getString("number"));
		}

		return userTypeIdToNumber;
	}

	/**
	 * 商务伙伴用户包含的用户类型id转换成number，多个时逗号隔开
	 * @param userTypeIdToNumber 所有的用户类型
	 * @param userTypeIds 当前用户包含的用户类型
	 * @return 逗号隔开的用户类型number，无可转换数据时为null
	 */
	private String changeTypeIdToNumber(Map<String, String> userTypeIdToNumber, String userTypeIds){
		if(StringUtils.isEmpty(userTypeIds) || userTypeIdToNumber.isEmpty()){
			return null;
		}

		// Example: "11,,22" with map {11: "A"} gives "A": the empty piece is skipped and 22 has no
		// number. When nothing matches, the result is an empty string, not null.
		String[] typeIds = userTypeIds.split(",");
		StringJoiner userTypeNumbers = new StringJoiner(",");
		for(String typeId : typeIds){
			if(StringUtils.isEmpty(typeId)){
				continue;
			}
			String typeNumber = userTypeIdToNumber.getOrDefault(typeId, "");
			if(StringUtils.isEmpty(typeNumber)){
				continue;
			}
			userTypeNumbers.add(typeNumber);
		}

		return userTypeNumbers.toString();
	}

	/**
	 * 导出的时候填充用户类型、邮箱、手机号、用户账号、用户全称，如果存在对应的商务伙伴用户
	 * @param datum 被导出的数据
	 * @param bizAndUser 商务伙伴用户和用户的对应关系
	 * @param bizAndUserType 商务伙伴用户和用户类型的对应关系
	 * @param userMap userid对应的所有的用户
	 */
	private void fillExportFields(DynamicObject[] datum,
								  Map<Long, Long> bizAndUser,
								  Map<Long, String> bizAndUserType,
								  Map<Object, DynamicObject> userMap){
		// With no user rows, even the type column is left unfilled.
		if(CollectionUtils.isEmpty(userMap)){
			return;
		}
		//填充这些字段值
		//用户类型,电子邮箱,手机号,账号,用户全称
		for (DynamicObject data : datum) {
			long bizUserId = data.getLong("id");
			String userType = bizAndUserType.get(bizUserId);
			Long userId = bizAndUser.get(bizUserId);
			// Each column is set only when the export row has that property. The type is written
			// even when it is null.
			if(data.containsProperty("type")){
				data.set("type", userType);
			}
			// 没有对应用户的商务伙伴用户不填充用户字段
			DynamicObject user = userId == null ? null : userMap.get(userId);
			if(user != null){
				// The user's name goes to the username column and its username to the userfullname
				// column.
				String phone = user.getString("phone");
				String email = user.getString("email");
				String username = user.getString("name");
				String userFullName = user.getString("username");
				if(data.containsProperty("phone")){
					data.set("phone", phone);
				}
				if(data.containsProperty("email")){
					data.set("email", email);
				}
				if(data.containsProperty("username")){
					data.set("username", username);
				}
				if(data.containsProperty("userfullname")){
					data.set("userfullname", userFullName);
				}
			}
		}
	}

}
