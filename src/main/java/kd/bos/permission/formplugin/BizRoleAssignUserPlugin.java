/*
 * Lets an administrator view and edit which users hold one business role, with optional start and
 * end times per user, and page between the roles shown in a parent list. On open, it loads the
 * role's user type and its existing assignments from t_perm_userbizrole into the user entry. Edits
 * add rows through the user F7, delete rows, or change times, and each touched user id is added to
 * one comma-joined page-cache string. Saving is deferred to a client callback; it checks a
 * permission item, rewrites only the touched users' rows in one transaction, then clears caches,
 * assigns licences and writes a permission log. A mutex on the role id decides edit or view status
 * when switching roles and is released on close.
 */
package kd.bos.permission.formplugin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.model.BizRoleUser;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogCommonRole;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.log.util.PermLogUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 业务角色授权用户
 *
 */
public class BizRoleAssignUserPlugin extends AbstractFormPlugin {

	private static Log logger = LogFactory.getLog(BizRoleAssignUserPlugin.class);

	/**
	 * 实体名称
	 */
	public static final String ENTITYNAME = "perm_userbizrole";

	/**
	 * 工具栏标识
	 */
	public static final String TOOLBARMAIN = "maintoolbar";
	/**
	 * 保存
	 */
	public static final String SAVE = "save";
	/**
	 * 上一个
	 */
	public static final String PREVIOUS = "previous";
	/**
	 * 下一个
	 */
	public static final String NEXT = "next";

	// 翻页图标
	public static final String ICON_FIRST = "icon_first";

	public static final String ICON_PREVIOUS = "icon_prev";

	public static final String ICON_NEXT = "icon_next";

	public static final String ICON_LAST = "icon_last";

	// 业务角色标识
	public static final String BIZROLE = "bizrole";

	// 分录标识
	public static final String USER_ENTRY = "user_entry";
	// 工具栏标识
	public static final String USERTOOLBAR = "usertoolbar";
	// 人员标识
	public static final String USER = "user";
	// 人员类型标识
	public static final String USERTYPE = "usertype";
	// 人员标识
	public static final String USERF7 = "userf7";

	/**
	 * Callback ids passed to ifDataChanged and matched again in confirmCallBack. Both of those
	 * methods compare against their own string literals with the same text, so changing a value
	 * here also means changing it there.
	 */
	public static final String CALLBCKID_FIRST = "callBackId_doFirst";
	// 上一个
	public static final String CALLBCKID_PREVIOUS = "callBackId_doPrevious";
	// 下一个
	public static final String CALLBCKID_NEXT = "callBackId_doNext";
	// 最后一个
	public static final String CALLBCKID_LAST = "callBackId_doLast";
	// 关闭
	public static final String CALLBCKID_CLOSE = "callBackId_close";

	/**
	 * Only selects the confirm text in ifDataChanged; when the data is unchanged, this id starts
	 * no navigation.
	 */
	public static final String CALLBCKID_BIZROLENUM = "callbckid_bizrolenum";
	// 业务对象ID
	public static final String BIZOBJID = "perm_userbizrole";
	// 生效时间
	public static final String STARTTIME = "starttime";
	// 失效时间
	public static final String ENDTIME = "endtime";
	// bos-permission-formplugin
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";
	// 业务角色实体
	private static final String PERM_BIZROLE_ENTITY = "perm_busirole";
	// 业务角色分配用户
	private static final String OPERKEY_DONOTHING_BIZROLEASSIGNUSER = "donothing_bizroleassignuser";
	// 记录业务角色变动的用户
	private static final String BUSIROLE_PAGE_KEY_CHANGE_USERS = "busirole_page_key_change_users";
	// 失效时间默认值
	private static final String ENDTIMECONST = "2999-12-31 23:59:59";
	// 属性变更是否有错
	private static final String PROPERTY_CHANGED_ERROR = "propertyChangedError";

	/**
	 * 初始化
	 */
	@Override
	public void initialize() {
		// The user-type combo items are filled before the listeners are attached. With validate
		// time off, both time columns are hidden, but fillUserList still writes the default end
		// time into each row. The page-cache flag set last tells the platform not to append rows
		// when a row value is set by number.
		super.initialize();
		this.initinitUserTypeMulCombo();
		addItemClickListeners(new String[] { TOOLBARMAIN });
		addClickListeners(new String[] { ICON_FIRST, ICON_PREVIOUS, ICON_NEXT, ICON_LAST });
		addListener();
		if (!PermCommonUtil.isEnableValidateTime()) {
			this.getView().setVisible(false, STARTTIME, ENDTIME);
		}
		// 强制不自动插入行
		this.getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
	}

	
	/**
	 * Each paging icon goes through ifDataChanged, which either asks the user to confirm
	 * discarding unsaved edits or runs the matching do* method at once.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctrl = (Control) evt.getSource();
		String key = ctrl.getKey();
		if (ICON_PREVIOUS.equals(key)) {
			this.ifDataChanged(CALLBCKID_PREVIOUS);
		} else if (ICON_NEXT.equals(key)) {
			this.ifDataChanged(CALLBCKID_NEXT);
		} else if (ICON_FIRST.equals(key)) {// 第一个
			this.ifDataChanged(CALLBCKID_FIRST);
		} else if (ICON_LAST.equals(key)) {// 最后一个
			this.ifDataChanged(CALLBCKID_LAST);
		}
	}

	/**
	 * 添加用户分录新增按钮及人员F7的监听
	 */
	private void addListener() {
		// Clicking adduser clears the multi-select user field first, so the next selection's
		// propertyChanged sees only the newly picked users rather than re-adding earlier picks. It
		// then opens the F7 with the filter built by getUserF7QFilter.
		Toolbar mainToolbar = this.getControl(USERTOOLBAR);
		mainToolbar.addItemClickListener(new ItemClickListener() {
			@Override
			public void itemClick(ItemClickEvent evt) {
				String itemKey = evt.getItemKey();
				if ("adduser".equals(itemKey)) {
					IDataModel model = BizRoleAssignUserPlugin.this.getModel();
					model.setValue(USERF7, null);
					MulBasedataEdit userF7 = BizRoleAssignUserPlugin.this.getView().getControl(USERF7);
					QFilter userF7QFilter = getUserF7QFilter();
					userF7.setQFilter(userF7QFilter);
					userF7.click();
				}
			}
		});
		MulBasedataEdit userF7 = (MulBasedataEdit) this.getView().getControl(USERF7);
		userF7.addBeforeF7SelectListener(new BeforeF7SelectListener() {
			/**
			 * 过滤
			 */
			@Override
			public void beforeF7Select(BeforeF7SelectEvent evt) {
				// Administrators get the isOrgBaseAdmin flag on the F7, and external users of
				// every type are listed.
				boolean isAdminUser = PermissionServiceHelper.isAdminUser(Long.parseLong(RequestContext.get().getUserId()));
				if (isAdminUser){
					evt.getFormShowParameter().setCustomParam("isOrgBaseAdmin", Boolean.TRUE);
				}
				// 外部用户类型
				evt.getFormShowParameter().setCustomParam("externalUserType", "all");
				// 排除已经存在的用户
				List<Long> userList = new ArrayList<Long>(10);
				// The exclusion list starts with the current user and then adds each user already
				// in the entry. For example, entry rows for users 101 and 102 give "id not in
				// [current, 101, 102]", so nobody can be picked twice or assign the role to
				// themselves here.
				userList.add(Long.parseLong(RequestContext.get().getUserId()));
				int rowCount = BizRoleAssignUserPlugin.this.getModel().getEntryRowCount(USER_ENTRY);
				DynamicObjectCollection entryEntity = BizRoleAssignUserPlugin.this.getModel().getEntryEntity(USER_ENTRY);
				for (int i = 0; i < rowCount; i++) {
					DynamicObject user = entryEntity.get(i).getDynamicObject(USER);
					if (null != user) {
						Long userId = user.getLong("id");
						userList.add(userId);
					}
				}
				evt.getCustomQFilters().add(new QFilter("id", "not in", userList));
				// 人员过滤初始化
				List<QFilter> qList = new ArrayList<QFilter>(10);
				// A serialized QFilter cached under CustomQFilter_UserIds takes precedence. Only
				// when it is absent is the JSON id list under CustomFilter_UserIds used, and each
				// element is parsed through toString, so numeric and string ids both work. With
				// both keys empty, no list filter is set.
				String userQFilterCache = BizRoleAssignUserPlugin.this.getPageCache().get("CustomQFilter_UserIds");
				if (StringUtils.isNotEmpty(userQFilterCache)) {
					QFilter userQFilter = QFilter.fromSerializedString(userQFilterCache);
					qList.add(userQFilter);
					((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
				} else {
					String customUserIds = BizRoleAssignUserPlugin.this.getPageCache().get("CustomFilter_UserIds");
					if (StringUtils.isNotEmpty(customUserIds)) {
						@SuppressWarnings("unchecked")
						List<String> strUserIdList = (List<String>) SerializationUtils.fromJsonString(customUserIds, List.class);
						List<Long> userIdList = new ArrayList<Long>(2000);
						for (Object strUserId : strUserIdList) {
							userIdList.add(Long.parseLong(strUserId.toString()));
						}
						qList.add(new QFilter("id", "in", userIdList));
						((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
					}
				}
			}
		});
	}

	/**
	 * 创建完成时
	 * 
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// When the parent view has no bill list, the paging panel is hidden, because doNext,
		// doPrevious, doFirst and doLast all read their rows from that parent list.
		BillList billList = (BillList) this.getView().getParentView().getControl("billlistap");
		if (billList == null) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "pagepanel" });
		}
		// The role id arrives as the id custom parameter, which showForm also sets when paging. A
		// missing FromList parameter hides the next and previous toolbar items. The user type is
		// loaded before the assignments, and loadAssignedUser resets the dirty flag at its end.
		Long bizRoleId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
		IDataModel model = this.getModel();
		model.setValue(BIZROLE, bizRoleId);
		String isFromList = (String) this.getView().getFormShowParameter().getCustomParam("FromList");
		if (StringUtils.isEmpty(isFromList)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { NEXT, PREVIOUS });
		}
		// 加载业务角色用户类型
		this.loadBizRoleUserType(bizRoleId);
		// 数据加载
		this.loadAssignedUser(bizRoleId);
	}

	/**
	 * 操作前事件
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only deleteentry is intercepted. For an administrator, checkAdminChargeUsersAndHint
		// sorts the selected rows: rows[0] holds rows the admin is in charge of and rows[1] the
		// rest. If any selected row is out of scope, a single-row selection is cancelled, while a
		// larger selection is narrowed to rows[0] with focus on its first row. For example,
		// selecting rows 2, 5 and 7 where only 5 is out of scope leaves 2 and 7 to be deleted.
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if ("deleteentry".equals(operateKey)) {
			long currUserId = RequestContext.get().getCurrUserId();
			boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
			boolean showForSpecial = "true".equals(this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser"));
			if (adminUser) {
				EntryGrid userEg = this.getControl(USER_ENTRY);
				int[] selectRows = userEg.getSelectRows();
				String opName = ResManager.loadKDString("删除", "BizRoleAssignUserPlugin_0", SYSTEM_TYPE, new Object[0]);
				int[][] rows = new PermissionServiceImpl().checkAdminChargeUsersAndHint(this.getModel(), this.getView(), USER_ENTRY,
						null, USER, selectRows, currUserId, opName);
				if (rows[1] != null) {
					// 只选中一行
					if (selectRows.length == 1) {
						args.setCancel(true);
						return;
					}
					userEg.clearEntryState();
					if (rows[0] == null) {
						args.setCancel(true);// 如果没有管理员负责的人员，直接取消交易。
						return;
					}
					userEg.selectRows(rows[0], rows[0][0]);
				}
			}
			// 删除，记录到缓存
			if (adminUser || showForSpecial || PermissionServiceHelper.isSuperUser(currUserId)) {
				// Every user in the entry, not only the selected rows, is recorded as changed
				// before the delete runs. This is enough because save2DB deletes the rows of all
				// changed users and reinserts only those still in the entry, so untouched rows are
				// rewritten with their current values.
				DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(USER_ENTRY);
				Set<Long> delUserIdSet = entryEntity.stream().map(x -> x.getLong(USER + "_id")).collect(Collectors.toSet());
				this.setDelUserList(delUserIdSet);
			}
		}
	}

	private QFilter getUserF7QFilter() {
		// Builds the add-user F7 filter: it excludes the user with id 1, keeps enabled and
		// not-forbidden users, and drops usertype "6". The conditions are joined with AND, so a
		// user must satisfy all four to be listed.
		QFilter staffFilter = new QFilter("id", "!=", 1L);
		QFilter enableFilter = new QFilter("enable", "=", true);
		QFilter forbiddenFilter = new QFilter("isforbidden", "=", "0");
		QFilter excludeRobotFilter = new QFilter("usertype", "!=", "6");
		staffFilter = staffFilter.and(enableFilter);
		staffFilter = staffFilter.and(forbiddenFilter);
		staffFilter = staffFilter.and(excludeRobotFilter);
		return staffFilter;
	}

	/**
	 * 加载业务角色用户类型
	 * 
	 * @param bizRoleId
	 *            业务角色ID
	 */
	private void loadBizRoleUserType(Long bizRoleId) {
		try {
			// Reads only the usertype field of the perm_bizrole record. A failed load, such as for
			// a deleted role, is logged and shown as a message instead of aborting form creation,
			// and the usertype field then stays empty.
			DynamicObject bizrole = BusinessDataServiceHelper.loadSingle(bizRoleId, "perm_bizrole", "usertype");
			this.getModel().setValue(USERTYPE, bizrole.get(USERTYPE));
		} catch (Exception e) {
			logger.warn("查询ID为" + bizRoleId + "业务角色失败", e);
			this.getView().showMessage(
					ResManager.loadKDString("当前业务角色已被删除，请重新选择", "BizRoleAssignUserPlugin_1", SYSTEM_TYPE, new Object[0]));
		}
	}

	/**
	 * 获取已授权的用户数据填充单据
	 * 
	 * @param bizRoleId
	 *            业务角色ID
	 */
	private void loadAssignedUser(Long bizRoleId) {
		// The entry is cleared before the query and again inside the handler, right before
		// filling, so it ends up holding exactly the queried rows.
		this.getModel().deleteEntryData(USER_ENTRY);
		final boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
		// The time columns are selected only when validate time is on, and the handler reads them
		// only under the same flag, so the two checks must stay in step. Time strings are cut to
		// their first 19 characters to match the yyyy-MM-dd HH:mm:ss pattern, which drops any
		// fractional seconds; a non-empty value shorter than 19 characters would throw.
		StringBuilder sql = new StringBuilder("select fid, fbizroleid, fuserid");
		if (enableValidateTime) {
			sql.append(",fstarttime,fendtime ");
		}
		sql.append(" from t_perm_userbizrole where fbizroleid = ? ");
		Object[] params = { bizRoleId };
		DB.query(DBRoute.permission, sql.toString(), params, new ResultSetHandler<String>() {
			@Override
			public String handle(ResultSet rs) throws SQLException {
				final int size = 64;
				List<Object[]> userIdList = new ArrayList<Object[]>(size);
				Long userId = null;
				Date startTime = null;
				Date endTime = null;
				while (rs.next()) {
					userId = rs.getLong("fuserid");
					if (enableValidateTime) {
						String startTimeStr = rs.getString("fstarttime");
						String endTimeStr = rs.getString("fendtime");
						startTime = StringUtils.isEmpty(startTimeStr) ? null
								: DateUtil.toDate(startTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
						endTime = StringUtils.isEmpty(endTimeStr) ? null
								: DateUtil.toDate(endTimeStr.substring(0, 19), "yyyy-MM-dd HH:mm:ss");
						userIdList.add(new Object[] { userId, startTime, endTime });
					} else {
						userIdList.add(new Object[] { userId });
					}
				}
				BizRoleAssignUserPlugin.this.getModel().deleteEntryData(USER_ENTRY);
				fillUserList(userIdList);
				return null;
			}
		});
		// Resetting the flag makes the loaded rows count as the saved state, so paging or closing
		// prompts only after real edits.
		this.getModel().setDataChanged(false);
	}

	/**
	 * 初始化人员类型多选字段列表
	 */
	private void initinitUserTypeMulCombo() {
		// Builds the usertype combo from enabled bos_usertype records, ordered with preset types
		// first and then by number. The record id serves as both item id and value. When no types
		// are found, the field keeps its designed items.
		QFilter enableFilter = new QFilter("enable", "=", true);
		QFilter[] filters = new QFilter[] { enableFilter };
		DynamicObjectCollection typeList = QueryServiceHelper.query("bos_usertype", "id,name", filters, "ispreset desc,number");
		if (typeList == null || typeList.size() == 0)
			return;
		ComboEdit userTypeField = this.getControl("usertype");
		List<ComboItem> propertyItems = new ArrayList<ComboItem>(typeList.size());
		for (DynamicObject obj : typeList) {
			ComboItem comboItem = new ComboItem();
			comboItem.setId(obj.getString("id"));
			comboItem.setValue(obj.getString("id"));
			comboItem.setCaption(new LocaleString(obj.getString("name")));
			propertyItems.add(comboItem);
		}
		userTypeField.setComboItems(propertyItems);
	}

	/**
	 * 工具栏点击事件
	 * 
	 * @param evt
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
		// 保存
		case SAVE:
			// Save does no work here. It asks the client to send back a save callback with zero
			// delay, and the real work happens in clientCallBack, which first checks the
			// time-error flag that propertyChanged may have left.
			IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
			HashMap<String, Object> param = new HashMap<String, Object>(8);
			param.put("name", "save");
			param.put("duration", 0);
			param.put("async", Boolean.TRUE);
			proxy.addAction("addClientCallBack", param);
			break;

		case PREVIOUS:// 上一个
			this.ifDataChanged(CALLBCKID_PREVIOUS);
			break;
		case NEXT:// 下一个
			this.ifDataChanged(CALLBCKID_NEXT);
			break;
		default:
			break;
		}
	}

	/**
	 * 回调函数，包括保存的操作
	 * 
	 * @param e
	 */
	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		if ("save".equals(e.getName())) {
			// PROPERTY_CHANGED_ERROR is present when a time edit was rejected and reverted. In
			// that case this save request is dropped and the flag removed, so the next save click
			// goes through; otherwise saveInfo runs and the dirty flag is reset.
			Object error_changed = this.getPageCache().get(PROPERTY_CHANGED_ERROR);
			if (error_changed == null) {
				this.saveInfo();
				this.getModel().setDataChanged(false);
			} else {
				this.getPageCache().remove(PROPERTY_CHANGED_ERROR);
			}
		}
	}

	/**
	 * 记录业务角色分配用户日志
	 * 
	 * @param op
	 * @param opbtn
	 * @param opItemId
	 * @param opItemNumber
	 * @param opItemName
	 * @param diffContent
	 */
	private void busiRoleAssignUser2PermLog(String op, String opbtn, Long opItemId, String opItemNumber, String opItemName,
			String diffContent) {
		try {
			// Builds one log row holding the app and cloud resolved from the form, the
			// busi_role_assignuser business type (empty strings when it is not found) and the
			// caller's diff, then hands it to BDLogHelper. Any exception is logged as a warning
			// and swallowed, so a logging failure does not surface to the save.
			String formNum = this.getModel().getDataEntityType().getName();
			String appId = AppHelper.getCurAppId(formNum, this.getView().getFormShowParameter().getAppId());
			String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("number", PermLogUtil.getPermLogFnumber());
			PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("busi_role_assignuser");
			map.put("busi_type", null == permLogBusiType ? "" : permLogBusiType.getBusiType());
			map.put("busi_from", null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
			map.put("cloud_id", cloudId);
			map.put("app_id", appId);
			map.put("form_identity", formNum);
			map.put("op", op);
			map.put("opbtn", opbtn);
			map.put("interface_method", "kd.bos.permission.formplugin.BizRoleAssignUserPlugin.busiRoleAssignUser2PermLog");
			map.put("op_item_id", opItemId);
			map.put("op_item_number", opItemNumber);
			map.put("op_item_name", opItemName);
			map.put("diff_content", diffContent);
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			list.add(map);
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			logger.warn("BizRoleAssignUserPlugin.busiRoleAssignUser2PermLog error, opItemNumber:{}", opItemNumber, e);
		}
	}

	// region 上一家下一家及跳转
	/**
	 * 下一家
	 */
	private void doNext() {
		// Reads the parent list's current rows as strings, finds the current role id among them
		// and opens the next one. For example, rows ["11","12","13"] with current "12" give index
		// 1 and open "13", while current "13" shows the last-on-page message with the list's
		// current page index.
		IFormView fv = this.getView();
		BillList billList = (BillList) fv.getParentView().getControl("billlistap");
		// 列表的页码，用于提示已是第几页的最后一个
		AbstractGrid.GridState state = billList.getEntryState();
		int currentPageIndex = state.getCurrentPageIndex();
		ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
		Object[] pkValues = listAllRow.toArray();
		List<String> pkList = new ArrayList<String>();
		if (pkValues != null && pkValues.length > 0) {
			for (int i = 0; i < pkValues.length; i++) {
				pkList.add(pkValues[i].toString());
			}
		}
		DynamicObject curBizRole = (DynamicObject) this.getModel().getValue(BIZROLE);
		Object currPkValue = curBizRole.get("id");
		String strCurrPkValue = currPkValue.toString();
		if (StringUtils.isNotEmpty(strCurrPkValue) && pkList != null && pkList.size() > 0) {
			int index = pkList.indexOf(strCurrPkValue);
			if (index == pkList.size() - 1) {
				String nextPk1 = String.format(
						ResManager.loadKDString("当前表单已是第%s页末张", "BizRoleAssignUserPlugin_2", "bos-permission-formplugin", new Object[0]),
						currentPageIndex);
				fv.showMessage(nextPk1);
				return;
			}
			Object nextPk = pkList.get(index + 1);
			String strNextPk = nextPk.toString();
			if (StringUtils.isNotEmpty(strNextPk)) {
				this.showForm(strNextPk);
			}
		}
	}

	/**
	 * 上一家
	 */
	private void doPrevious() {
		// Works like doNext in the other direction. With rows ["11","12","13"] and current "12",
		// it opens "11"; at index 0 it shows the first-on-page message.
		IFormView fv = this.getView();
		// 列表的页码，用于提示已是第几页的第一个
		BillList billList = (BillList) fv.getParentView().getControl("billlistap");
		AbstractGrid.GridState state = billList.getEntryState();
		int currentPageIndex = state.getCurrentPageIndex();
		ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
		Object[] pkValues = listAllRow.toArray();
		List<String> pkList = new ArrayList<String>();
		if (pkValues != null && pkValues.length > 0) {
			for (int i = 0; i < pkValues.length; i++) {
				pkList.add(pkValues[i].toString());
			}
		}
		DynamicObject curBizRole = (DynamicObject) this.getModel().getValue("bizrole");
		Object currPkValue = curBizRole.get("id");
		String strCurrPkValue = currPkValue.toString();
		if (StringUtils.isNotEmpty(strCurrPkValue) && pkList != null && pkList.size() > 0) {
			int index = pkList.indexOf(strCurrPkValue);
			if (index == 0) {
				String previousPk1 = String.format(
						ResManager
								.loadKDString("当前表单已是第%s页首张", "BizRoleAssignUserPlugin_3", "bos-permission-formplugin", new Object[0]),
						currentPageIndex);
				fv.showMessage(previousPk1);
				return;
			}
			Object previousPk = pkList.get(index - 1);
			String strPreviousPk = previousPk.toString();
			if (StringUtils.isNotEmpty(strPreviousPk)) {
				this.showForm(strPreviousPk);
			}
		}
	}

	/**
	 * 页面跳转
	 * 
	 * @param bizRoleId
	 */
	public void showForm(String bizRoleId) {
		// The page id carries the role id as its first "-"-separated segment, and swapping that
		// segment gives the target page id; for example, "12-abc" with target "13" becomes
		// "13-abc". If that page is already open, the view is redirected to it. Otherwise the
		// current form parameters are reused to show the new role in place. The lock on the old
		// role is released if this page was in edit mode, then a lock on the new role is
		// requested: success gives edit status, and failure (the lock held elsewhere) gives view
		// status.
		FormShowParameter param = this.getView().getFormShowParameter();
		String pageId = this.getView().getPageId();
		String oldBizRoleId = pageId.split("-")[0];
		//为当前BillFormId，生成新的PageId
		String[] pageIdSplit = pageId.split("-");
		pageIdSplit[0] = bizRoleId;
		String newPageId = String.join("-", pageIdSplit);
		IFormView newFv = this.getView().getView(newPageId);
		if(newFv != null)
		{
			PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
		}
		else
		{
			param.getOpenStyle().setShowType(ShowType.InCurrentForm);
			param.setCustomParam("id", Long.valueOf(bizRoleId));
			param.setPageId(newPageId);
			StringBuilder sbErrorInfo = new StringBuilder();
			if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
				MutexHelper.release(PERM_BIZROLE_ENTITY, OPERKEY_DONOTHING_BIZROLEASSIGNUSER, oldBizRoleId);
			}
			if (MutexHelper.require(PERM_BIZROLE_ENTITY, bizRoleId, OPERKEY_DONOTHING_BIZROLEASSIGNUSER, sbErrorInfo)) {
				this.getView().setStatus(OperationStatus.EDIT);
			} else {
				this.getView().setStatus(OperationStatus.VIEW);
			}
			this.getView().showForm(param);
		}
	}
	// endregion

	/**
	 * 当字段修改时
	 * 
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		int rowIndex = e.getChangeSet()[0].getRowIndex();
		String name = e.getProperty().getName();
		// 处理人员编辑
		if (newValue instanceof DynamicObjectCollection) {
			// Only the first change-set entry is read. A collection value comes from the
			// multi-select user F7: each picked user's fbasedataid_id becomes a new entry row and
			// is recorded as changed, and the dirty flag is set by hand. A collection-valued
			// change from any other field ends the handling here.
			DynamicObjectCollection doc = (DynamicObjectCollection) newValue;
			if (doc == null || doc.size() == 0) {
				return;
			}
			if (USERF7.equals(name)) {
				List<Object[]> userList = new ArrayList<Object[]>(10);
				for (int i = 0; i < doc.size(); i++) {
					DynamicObject user = doc.get(i);
					long userId = user.getLong("fbasedataid_id");
					userList.add(new Object[] { userId });
				}
				// 填充界面数据
				this.fillUserList(userList);
				Set<Long> userIdSet = userList.stream().map(x -> Long.parseLong(String.valueOf(x[0]))).collect(Collectors.toSet());
				this.setAddUserList(userIdSet);
				// 设置单据数据已变化
				this.getModel().setDataChanged(true);
			}
			return;
		}
		// 日期处理
		if (STARTTIME.equals(name) || ENDTIME.equals(name)) {
			// 用于判断是否是取消数据变更（恢复前值）引起的变更。
			if (this.getPageCache().get("pgCache_skipSetDate") != null) {
				// Writing the old value back below fires this handler again. The flag left for
				// that echo is consumed here once, so the restored value is neither validated nor
				// recorded.
				this.getPageCache().remove("pgCache_skipSetDate");
				return;
			}
			// A fresh time edit first clears any earlier error flag. For an administrator whose
			// form was not opened for the special user, only the edited row is checked against the
			// users the admin is in charge of, and an out-of-scope result cancels the change.
			this.getPageCache().remove(PROPERTY_CHANGED_ERROR);
			long currUserId = RequestContext.get().getCurrUserId();
			boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
			boolean setCancel = false;
			if (adminUser
					&& !"true".equals(this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser"))) {
				// 设置时效时只检查时效字段修改的用户。
				int[][] rows = new PermissionServiceImpl().checkAdminChargeUsersAndHint(this.getModel(), this.getView(), USER_ENTRY,
						null, USER, new int[] { rowIndex }, currUserId,
						ResManager.loadKDString("设置有效期", "BizRoleAssignUserPlugin_4", SYSTEM_TYPE, new Object[0]));
				if (rows[1] != null) {
					setCancel = true;
				}
			}

			// A rejected change sets the error flag that clientCallBack consumes, sets the echo
			// flag, and writes the old value back. An accepted change records the row's user as
			// changed, so save2DB rewrites that row with the new times.
			if (setCancel || !this.dateValidate(rowIndex, name, newValue)) {
				this.getPageCache().put(PROPERTY_CHANGED_ERROR, Boolean.TRUE.toString());
				this.getPageCache().put("pgCache_skipSetDate", "true");
				this.getModel().setValue(name, oldValue, rowIndex);
			} else {
				DynamicObject user = (DynamicObject) this.getModel().getValue(USER, rowIndex);
				Set<Long> idSet = new HashSet<Long>(1);
				idSet.add(user.getLong("id"));
				this.setAddUserList(idSet);
			}
		}
	}

	private boolean dateValidate(int rowIndex, String property, Object newValue) {
		// Null times always pass. A start time must be strictly before the row's end time, so
		// equal times fail. An end time must not be earlier than the current moment and must be
		// strictly after the row's start time. Row numbers in the messages are 1-based, so
		// rowIndex 0 reports row 1.
		if (STARTTIME.equals(property)) {
			Date newStartTime = (Date) newValue;
			Date endTime = (Date) this.getModel().getValue(ENDTIME, rowIndex);
			if (null == newStartTime || endTime == null)
				return true;
			if (newStartTime.compareTo(endTime) >= 0) {
				String error = String.format(ResManager.loadKDString("第%1$s行的“生效时间”需小于“失效时间”。", "BizRoleAssignUserPlugin_19",
						SYSTEM_TYPE, new Object[0]), rowIndex + 1);
				this.getView().showErrorNotification(error);
				return false;
			}
		} else {
			Date newEndTime = (Date) newValue;
			if (null == newEndTime)
				return true;
			if (newEndTime.before(new Date())) {
				String error = String
						.format(ResManager.loadKDString("第%1$s行的“失效时间”需大于当前时间。", "BizRoleAssignUserPlugin_18", SYSTEM_TYPE, new Object[0]), rowIndex + 1);
				this.getView().showErrorNotification(error);
				return false;
			}
			Date startTime = (Date) this.getModel().getValue(STARTTIME, rowIndex);
			if (startTime == null)
				return true;
			if (newEndTime.compareTo(startTime) <= 0) {
				String error = String.format(ResManager.loadKDString("第%1$s行的“失效时间”需大于“生效时间”。", "BizRoleAssignUserPlugin_20",
						SYSTEM_TYPE, new Object[0]), rowIndex + 1);
				this.getView().showErrorNotification(error);
				return false;
			}
		}
		return true;
	}

	/**
	 * 填充人员列表
	 * 
	 * @param userList
	 *            人员列表
	 */
	private void fillUserList(List<Object[]> userList) {
		// With "just show admin charged" enabled, rows for users outside the administrator's scope
		// are removed from the given list in place before display. getAdminChargeUser returns null
		// for non-admins and for an all-user scope, which leaves the list untouched.
		if (CollectionUtils.isEmpty(userList))
			return;
		if (PermCommonUtil.isEnableJustShowAdminCharged()) {
			List<Long> chargeUserList = getAdminChargeUser();
			if (chargeUserList != null) {
				userList.removeIf(k -> !chargeUserList.contains(k[0]));
			}
		}
		// Rows from loadAssignedUser carry {id, start, end} when validate time is on, while rows
		// from the F7 carry only {id}. A missing end time is filled with the ENDTIMECONST date,
		// and a missing start stays null. All rows are created in one batch between beginInit and
		// endInit, then the entry grid is refreshed.
		boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
		this.getModel().beginInit();
		TableValueSetter vs = new TableValueSetter(USER, STARTTIME, ENDTIME);
		Date endTimeDefault = DateUtil.toDate(ENDTIMECONST, "yyyy-MM-dd HH:mm:ss");
		for (Object[] objects : userList) {
			if (objects.length > 1 && enableValidateTime) {
				vs.addRow(new Object[] { objects[0], objects[1], null == objects[2] ? endTimeDefault : objects[2] });
			} else {
				vs.addRow(new Object[] { objects[0], null, endTimeDefault });
			}
		}
		((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(USER_ENTRY, vs);
		this.getModel().endInit();
		this.getView().updateView(USER_ENTRY);
	}

	/**
	 * 获取当前管理员负责的用户，不限用户范围时返回null
	 */
	private List<Long> getAdminChargeUser() {
		// Null means no restriction: it is returned for non-admin users and for administrators
		// whose scope covers all users.
		List<Long> chargeUserList = null;
		long currUserId = RequestContext.get().getCurrUserId();
		boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
		if (adminUser) {
			UserScopeResult adminChargeUser = PermissionServiceHelper.getAdminChargeUser(currUserId, false);
			if (!adminChargeUser.isAllUser()) {
				chargeUserList = adminChargeUser.getUserIDs();
			}
		}
		return chargeUserList;
	}

	/**
	 * 记录删除的用户
	 */
	private void setDelUserList(Set<Long> userIds) {
		// The page cache holds changed ids as one comma-joined string. New ids are merged with the
		// stored ones through a set, so duplicates collapse; for example, stored "5,7" plus {7,9}
		// is saved as the three ids 5, 7 and 9 in HashSet order. An empty input leaves the cache
		// as it is.
		if (CollectionUtils.isEmpty(userIds)) {
			return;
		}
		String changeUsers = this.getPageCache().get(BUSIROLE_PAGE_KEY_CHANGE_USERS);
		if (StringUtils.isEmpty(changeUsers)) {
			String userIdsStr = userIds.stream().map(String::valueOf).collect(Collectors.joining(","));
			this.getPageCache().put(BUSIROLE_PAGE_KEY_CHANGE_USERS, userIdsStr);
		} else {
			Set<Long> changeUserIdSet = Arrays.asList(changeUsers.split(",")).stream().map(s -> Long.parseLong(s.trim()))
					.collect(Collectors.toSet());
			changeUserIdSet.addAll(userIds);
			String userIdsStr = changeUserIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
			this.getPageCache().put(BUSIROLE_PAGE_KEY_CHANGE_USERS, userIdsStr);
		}
	}
	
	/**
	 * 添加授权用户
	 */
	private void setAddUserList(Set<Long> userIds) {
		// Uses the same merge and the same cache key as setDelUserList, so additions and deletions
		// are not told apart. save2DB treats every listed id alike: it deletes that user's rows
		// and reinserts the user if they are still in the entry.
		if (CollectionUtils.isEmpty(userIds)) {
			return;
		}
		String changeUsers = this.getPageCache().get(BUSIROLE_PAGE_KEY_CHANGE_USERS);
		if (StringUtils.isEmpty(changeUsers)) {
			String userIdsStr = userIds.stream().map(String::valueOf).collect(Collectors.joining(","));
			this.getPageCache().put(BUSIROLE_PAGE_KEY_CHANGE_USERS, userIdsStr);
		} else {
			Set<Long> changeUserIdSet = Arrays.asList(changeUsers.split(",")).stream().map(s -> Long.parseLong(s.trim()))
					.collect(Collectors.toSet());
			changeUserIdSet.addAll(userIds);
			String userIdsStr = changeUserIdSet.stream().map(String::valueOf).collect(Collectors.joining(","));
			this.getPageCache().put(BUSIROLE_PAGE_KEY_CHANGE_USERS, userIdsStr);
		}
	}
	
	/**
	 * 获取变动的用户Id
	 */
	private List<Long> getChangeUserIdList() {
		// Parses the cached string back into distinct ids, trimming spaces. With nothing cached it
		// returns an empty list, in which case saveInfo collects no rows and save2DB changes
		// nothing.
		String changeUserIdSet = this.getPageCache().get(BUSIROLE_PAGE_KEY_CHANGE_USERS);
		if (StringUtils.isEmpty(changeUserIdSet)) {
			return new ArrayList<Long>(1);
		}
		Set<Long> changeUserSet = Arrays.asList(changeUserIdSet.split(",")).stream().map(s -> Long.parseLong(s.trim()))
				.collect(Collectors.toSet());
		return new ArrayList<Long>(changeUserSet);
	}

	
	/**
	 * Called only from the end of busiAfterSave, so a save that throws earlier keeps the pending
	 * ids for the next attempt.
	 */
	private void clearChangeUserIdList() {
		this.getPageCache().remove(BUSIROLE_PAGE_KEY_CHANGE_USERS);
	}

	/**
	 * 保存信息
	 */
	private void saveInfo() {
		try {
			// When the form has no app id, a fixed app id is used. The check uses a fixed
			// permission item on perm_busirole; without that permission, an error notification is
			// shown and nothing is written.
			String appId = StringUtils.isEmpty(getView().getFormShowParameter().getAppId()) ? "0XWTKVOQW+ML"
					: getView().getFormShowParameter().getAppId();
			boolean checkPermission = PermissionServiceHelper.checkPermission(Long.valueOf(RequestContext.get().getCurrUserId()),
					appId, PERM_BIZROLE_ENTITY, "80513208000000ac");
			if (!checkPermission) {
				this.getView().showErrorNotification(ConstantsHelper.getDesc_NoPerm(PERM_BIZROLE_ENTITY, "80513208000000ac"));
				return;
			}
			DynamicObject bizRole = (DynamicObject) this.getModel().getValue(BIZROLE);
			Long bizRoleId = bizRole.getLong("id");
			boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
			List<Long> allRobotIds = PermCommonUtil.getRobotIds();
			DynamicObjectCollection userEntry = this.getModel().getEntryEntity(USER_ENTRY);
			int userSize = userEntry.size();
			List<Long> changeUserIdList = this.getChangeUserIdList();
			List<Long> userListForLic = new ArrayList<Long>(userSize);
			List<BizRoleUser> changeList = new ArrayList<BizRoleUser>(userSize);
			BizRoleUser bru = null;
			Date startTime = null;
			Date endTime = null;
			// Only entry rows whose user is in the changed list become BizRoleUser records. Times
			// are read only with validate time on and otherwise stay null. Enabled users among
			// these rows are collected for licence assignment.
			for (int i = 0; i < userSize; i++) {
				DynamicObject userInfo = userEntry.get(i);
				DynamicObject user = (DynamicObject) userInfo.get(USER);
				if (null != user) {
					long userId = user.getLong("id");
					if (changeUserIdList.contains(userId)) {
						// A changed robot user stops the whole save before any database work and
						// asks for confirmation. Answering Yes in confirmCallBack removes the
						// robot rows, after which the user must save again.
						if (allRobotIds.contains(userId)) {
							ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("robotUser", this);
							this.getView().showConfirm(
									ResManager.loadKDString("“机器人用户”不可通过“业务角色”进行授权，是否删除？", "BizRoleAssignUserPlugin_5",
											SYSTEM_TYPE, new Object[0]),
									MessageBoxOptions.OKCancel, confirmCallBacks);
							return;
						}
						if (enableValidateTime) {
							startTime = userInfo.getDate(STARTTIME);
							endTime = userInfo.getDate(ENDTIME);
						}
						bru = new BizRoleUser(null, bizRoleId, userId, startTime, endTime);
						changeList.add(bru);
						if (user.getBoolean("enable")) {
							userListForLic.add(user.getLong("id"));
						}
					}
				}
			}
			// 本次保存更新之前分配该业务角色的用户
			Set<BizRoleUser> pre = PermBusiRoleHelper.getBizRoleUserSet(bizRoleId);
			// The role's assignment set is fetched both before and after the write. The two
			// differences between the snapshots give the removed and added assignments that
			// busiAfterSave logs.
			save2DB(bizRoleId, changeUserIdList, changeList);
			// 本次保存更新之后分配该业务角色的用户
			Set<BizRoleUser> after = PermBusiRoleHelper.getBizRoleUserSet(bizRoleId);
			// 转换为可变列表后计算差集
			List<BizRoleUser> preList = new LinkedList<BizRoleUser>(pre);
			List<BizRoleUser> afterList = new LinkedList<BizRoleUser>(after);
			List<BizRoleUser> delList = ListUtil.removeAll(preList, afterList);
			List<BizRoleUser> addList = ListUtil.removeAll(afterList, preList);
			busiAfterSave(bizRoleId, userListForLic, delList, addList, changeUserIdList);
		} catch (Exception e) {
			// Any failure is logged and shown as a save-failed notification with the exception
			// message. This includes the KDBizException that save2DB throws after marking its
			// rollback, and errors raised in busiAfterSave after save2DB returned.
			logger.warn("BizRoleAssignUserPlugin.saveInfo error", e);
			this.showFailTips(e);
		}
	}

	/**
	 * 保存之后业务
	 * 
	 */
	private void busiAfterSave(Long bizRoleId, List<Long> userListForLic, List<BizRoleUser> delList, List<BizRoleUser> addList,
			List<Long> changeUserIdList) throws Exception {
		// 强制重新加载权限
		if(PermCommonUtil.isEnableAuthorityChangeNotice())
		{
			// With authority change notice enabled, the cached form rights of every changed user
			// are dropped. The data rules of the role's enabled common roles yield keys of the
			// form x|y, and each key is split at the first "|" into a one-entry map; for example,
			// "a|b|c" gives key "a" and value "b|c". Those maps are used to drop cached data
			// rights too. Failures in this step are only logged.
			Set<Long> changedUserIdSet = new HashSet<Long>(changeUserIdList);
			if (!CollectionUtils.isEmpty(changedUserIdSet)) {
				try {
					List<Long> userIds = new ArrayList<>(changedUserIdSet);
					FormConfigFactory.cancelShowFormRights(userIds);
					String langStr = RequestContext.get().getLang().toString();
					List<LogCommonRole> commonRoleList = PermBusiRoleLogHelper.getCommonRoleList(bizRoleId, langStr);
					if (!CollectionUtils.isEmpty(commonRoleList)) {
						Set<String> newDRAppEntityAllSet = new HashSet<String>(1);
						List<LogCommonRole> collect = commonRoleList.stream().filter(role -> "1".equals(role.getEnable()))
								.collect(Collectors.toList());
						for (LogCommonRole r : collect) {
							LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(r.getRoleId(), langStr);
							Set<String> newDRAppEntitySet = newDataRule.getNewDRAppEntitySet();
							newDRAppEntityAllSet.addAll(newDRAppEntitySet);
						}
						if (!CollectionUtils.isEmpty(newDRAppEntityAllSet)) {
							List<Map<String, String>> newDRAppEntityList = newDRAppEntityAllSet.stream().map(x -> {
								String[] split = x.split("\\|", 2);
								Map<String, String> map = new HashMap<>(2);
								map.put(split[0], split[1]);
								return map;
							}).collect(Collectors.toList());
							FormConfigFactory.cancelShowFormDataRights(userIds, newDRAppEntityList);
						}
					}
				} catch (Exception e) {
					logger.warn("[clearDynamicCache]清除领域缓存异常", e);
				}
			}
		}
		// 为启用的授权用户分配业务角色对应应用及业务对象的许可
		Map<String, List<String>> appEntity = PermCommonUtil.getAppEntityByBizRole(bizRoleId);
		// Licences for the role's apps and entities go only to enabled changed users, and this
		// step is skipped when either side is empty. clearAllCache then runs whether or not
		// licences were assigned.
		if (!CollectionUtils.isEmpty(appEntity) && !CollectionUtils.isEmpty(userListForLic)) {
			LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(userListForLic, appEntity);
		}
		PermissionServiceHelper.clearAllCache();

		// A log is written only when permission logging is on and the two snapshots differ. The
		// diff is a JSON map of del, add and the language name, compressed by StrUtil before being
		// passed as diff_content.
		if (PermCommonUtil.isEnablePermLog() && (!CollectionUtils.isEmpty(delList) || !CollectionUtils.isEmpty(addList))) {
			DynamicObject bizRole = (DynamicObject) this.getModel().getValue(BIZROLE);
			String bizRoleName = bizRole.getString("name");
			String bizRoleNumber = bizRole.getString("number");
			String opbtn = ConstantsHelper.getSave();
			Map<String, Object> logMap = new HashMap<String, Object>(2);
			logMap.put("del", delList);
			logMap.put("add", addList);
			logMap.put("langStr", RequestContext.get().getLang().name());
			busiRoleAssignUser2PermLog("save", opbtn, bizRoleId, bizRoleNumber, bizRoleName,
					StrUtil.compress(new ObjectMapper().writeValueAsString(logMap)));
		}
		// The pending-id cache is cleared only after licences, caches and the log have been
		// handled, just before the success notice.
		this.clearChangeUserIdList();
		this.showSuccessTips();
	}

	/**
	 * 显示成功提示
	 * 
	 * 
	 */
	private void showSuccessTips() {
		this.getView().showSuccessNotification(
				ResManager.loadKDString("保存成功。", "BizRoleAssignUserPlugin_7", SYSTEM_TYPE, new Object[0]), 3000);
	}

	/**
	 * 显示失败提示
	 * 
	 * @param e
	 *            错误异常
	 * 
	 */
	private void showFailTips(Exception e) {
		this.getView().showErrorNotification(
				ResManager.loadKDString("保存失败。", "BizRoleAssignUserPlugin_8", SYSTEM_TYPE, new Object[0]) + e.getMessage());
	}

	/**
	 * 保存到DB
	 * 
	 * @param bizRoleId
	 *            业务角色ID
	 * 
	 */
	private void save2DB(Long bizRoleId, List<Long> changeUserIdList, List<BizRoleUser> changeList) {
		// The delete and the insert share one required transaction. On any exception the handle is
		// marked for rollback and the error is rethrown as KDBizException, so a failed insert also
		// undoes the delete. Deleting first means re-added users replace their old rows rather
		// than gaining a second one.
		try (TXHandle txHandle = TX.required()) {
			try {
				if (!CollectionUtils.isEmpty(changeUserIdList)) {
					// 先删后增
					DeleteServiceHelper.delete(ENTITYNAME,
							new QFilter[] { new QFilter("bizrole", "=", bizRoleId), new QFilter("user", "in", new HashSet<>(changeUserIdList)) });
				}
				if (!CollectionUtils.isEmpty(changeList)) {
					PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("busi_role_assignuser", false);
					String fromtypedesc = null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc();
					long currUserId = RequestContext.get().getCurrUserId();
					Date curTime = new Date();
					int size = changeList.size();
					// Ids for the new rows are generated in one call and also set on each
					// BizRoleUser. The creator and modifier fields get the current user and the
					// same timestamp. The parameter rows are split into groups by
					// SqlUtil.getBatchCount with 999 and ListUtil.averageAssign, and each group is
					// sent as one batch.
					long[] newFids = DB.genLongIds("t_perm_userbizrole", size);
					List<Object[]> paramList = new ArrayList<Object[]>(size);
					for (int i = 0; i < size; i++) {
						BizRoleUser bur = changeList.get(i);
						bur.setFid(newFids[i]);
						paramList.add(new Object[] { newFids[i], bur.getFuserid(), bur.getFbizroleid(), bur.getFstarttime(),
								bur.getFendtime(), fromtypedesc, currUserId, curTime, currUserId, curTime });
					}
					String sql = "insert into t_perm_userbizrole"
							+ " (fid, fuserid, fbizroleid, fstarttime, fendtime, ffromtypedesc, fcreaterfield, fcreatedatefield, fmodifierfield, fmodifydatefield)"
							+ " values" + "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
					int m = SqlUtil.getBatchCount(999, size);
					List<List<Object[]>> mainListAvg = ListUtil.averageAssign(paramList, m);
					for (int i = 0; i < mainListAvg.size(); i++) {
						final int finalI = i;
						DB.executeBatch(DBRoute.basedata, sql, mainListAvg.get(finalI));
					}
				}
			} catch (Exception e) {
				txHandle.markRollback();
				logger.warn("BizRoleAssignUserPlugin.save2DB error", e);
				throw new KDBizException(new ErrorCode("0", e.getMessage()));
			}
		}
	}

	/**
	 * 检测数据是否已经修改过
	 * 
	 * @param callBackId
	 */
	public boolean ifDataChanged(String callBackId) {
		// Returns true when a confirm was shown, which beforeClosed uses to cancel the close; the
		// chosen action then runs in confirmCallBack on Yes. With no unsaved changes, the matching
		// do* method runs at once and false is returned. The close and role-number ids have no
		// direct action here, so a clean close simply proceeds.
		String info = "";
		String doPrevious = "callBackId_doPrevious";
		String doNext = "callBackId_doNext";
		String doFirst = "callBackId_doFirst";
		String doLast = "callBackId_doLast";
		String doClose = "callBackId_close";
		String doBizRoleNum = "callbckid_bizrolenum";

		if (callBackId.equals(doPrevious)) {
			info = ResManager.loadKDString("数据已经改变，是否继续查看上一个业务角色？", "BizRoleAssignUserPlugin_9", SYSTEM_TYPE, new Object[0]);
		} else if (callBackId.equals(doNext)) {
			info = ResManager.loadKDString("数据已经改变，是否继续查看下一个业务角色？", "BizRoleAssignUserPlugin_10", SYSTEM_TYPE, new Object[0]);
		} else if (callBackId.equals(doFirst)) {
			info = ResManager.loadKDString("数据已经改变，是否继续查看第一个业务角色？", "BizRoleAssignUserPlugin_11", SYSTEM_TYPE, new Object[0]);
		} else if (callBackId.equals(doLast)) {
			info = ResManager.loadKDString("数据已经改变，是否继续查看最后一个业务角色？", "BizRoleAssignUserPlugin_12", SYSTEM_TYPE, new Object[0]);
		} else if (callBackId.equals(doClose)) {
			info = ResManager.loadKDString("数据已经改变，是否继续退出？", "BizRoleAssignUserPlugin_13", SYSTEM_TYPE, new Object[0]);
		} else if (callBackId.equals(doBizRoleNum)) {
			info = ResManager.loadKDString("数据已经改变，是否继续切换角色？", "BizRoleAssignUserPlugin_14", SYSTEM_TYPE, new Object[0]);
		}

		boolean ifDataChanged = this.getModel().getDataChanged();
		if (ifDataChanged) {
			// 如果数据改变，弹出提示，并提示是否继续
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, this);
			this.getView().showConfirm(info, MessageBoxOptions.YesNo, confirmCallBacks);
			return true;
		} else {
			// 如果数据没有改变，直接继续
			if (callBackId.equals(doPrevious)) {
				this.doPrevious();
			} else if (callBackId.equals(doNext)) {
				this.doNext();
			} else if (callBackId.equals(doFirst)) {
				this.doFirst();
			} else if (callBackId.equals(doLast)) {
				this.doLast();
			}

			return false;
		}
	}

	/**
	 * 最后一个
	 */
	private void doLast() {
		// Opens the last role of the parent list's current rows, unless the current role is
		// already last, in which case the page-end message is shown. For example, rows
		// ["11","12","13"] from "11" open "13".
		IFormView fv = this.getView();
		// 列表的页码，用于提示已是第几页的最后一个
		BillList billList = (BillList) fv.getParentView().getControl("billlistap");
		AbstractGrid.GridState state = billList.getEntryState();
		int currentPageIndex = state.getCurrentPageIndex();
		ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
		Object[] pkValues = listAllRow.toArray();
		List<String> pkList = new ArrayList<String>();
		if (pkValues != null && pkValues.length > 0) {
			for (int i = 0; i < pkValues.length; i++) {
				pkList.add(pkValues[i].toString());
			}
		}
		DynamicObject curBizRole = (DynamicObject) this.getModel().getValue(BIZROLE);
		Object currPkValue = curBizRole.get("id");
		String strCurrPkValue = currPkValue.toString();
		if (StringUtils.isNotEmpty(strCurrPkValue) && pkList != null && pkList.size() > 0) {
			int index = pkList.indexOf(strCurrPkValue);
			if (index == pkList.size() - 1) {
				String nextPk1 = String.format(
						ResManager.loadKDString("当前表单已是第%s页末张", "BizRoleAssignUserPlugin_2", "bos-permission-formplugin", new Object[0]),
						currentPageIndex);
				fv.showMessage(nextPk1);
				return;
			}
			Object lastPk = pkList.get(pkList.size() - 1);
			String strLastPk = lastPk.toString();
			if (StringUtils.isNotEmpty(strLastPk)) {
				this.showForm(strLastPk);
			}

		}
	}

	/**
	 * 第一个
	 */
	private void doFirst() {
		// Opens the first listed role, or shows the page-start message when the current role is
		// already first. For example, rows ["11","12","13"] from "13" open "11".
		IFormView fv = this.getView();
		// 列表的页码，用于提示已是第几页的第一个
		BillList billList = (BillList) fv.getParentView().getControl("billlistap");
		AbstractGrid.GridState state = billList.getEntryState();
		int currentPageIndex = state.getCurrentPageIndex();
		ListSelectedRowCollection listAllRow = billList.getCurrentListAllRowCollection();
		Object[] pkValues = listAllRow.toArray();
		List<String> pkList = new ArrayList<String>();
		if (pkValues != null && pkValues.length > 0) {
			for (int i = 0; i < pkValues.length; i++) {
				pkList.add(pkValues[i].toString());
			}
		}
		DynamicObject curBizRole = (DynamicObject) this.getModel().getValue("bizrole");
		Object currPkValue = curBizRole.get("id");
		String strCurrPkValue = currPkValue.toString();
		if (StringUtils.isNotEmpty(strCurrPkValue) && pkList != null && pkList.size() > 0) {
			int index = pkList.indexOf(strCurrPkValue);
			if (index == 0) {
				String previousPk1 = String.format(
						ResManager.loadKDString("当前表单已是第%s页首张", "BizRoleAssignUserPlugin_3", "bos-permission-formplugin", new Object[0]),
						currentPageIndex);
				fv.showMessage(previousPk1);
				return;
			}
			Object firstPk = pkList.get(0);
			String strFirstPk = firstPk.toString();
			if (StringUtils.isNotEmpty(strFirstPk)) {
				this.showForm(strFirstPk);
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// When ifDataChanged shows the confirm, this close is cancelled, and the form later closes
		// through closeClientForm in confirmCallBack.
		super.beforeClosed(e);
		if (this.ifDataChanged("callBackId_close")) {
			e.setCancel(true);
			return;
		}
		// The lock is released from the role id in the page id. While the confirm is pending it
		// stays held; Yes releases it in confirmCallBack before closing.
		String[] pageIdSplit = this.getView().getPageId().split("-");
		String bizroleId = pageIdSplit[0];
		if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
			MutexHelper.release(PERM_BIZROLE_ENTITY, OPERKEY_DONOTHING_BIZROLEASSIGNUSER, bizroleId);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// Each callback id maps to an action that runs only on a Yes answer; any other answer
		// leaves the form and its edits as they are. The close branch releases the edit lock
		// itself, since beforeClosed returned before its release step when it showed the confirm.
		String callBackId = evt.getCallBackId();
		if (callBackId.equals("callBackId_close")) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				if (this.getView().getFormShowParameter().getStatus().equals(OperationStatus.EDIT)) {
					MutexHelper.release(PERM_BIZROLE_ENTITY, OPERKEY_DONOTHING_BIZROLEASSIGNUSER, this.getView().getPageId().split("-")[0]);
				}
				PermFormCommonUtil.closeClientForm(this.getView());
			}
		} else if (callBackId.equals("callBackId_doPrevious")) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				this.doPrevious();
			}
		} else if (callBackId.equals("callBackId_doNext")) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				this.doNext();
			}
		} else if (callBackId.equals("callBackId_doFirst")) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				this.doFirst();
			}
		} else if (callBackId.equals("callBackId_doLast")) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				this.doLast();
			}
		} else if (callBackId.equals("robotUser")) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				this.delRobotUser();
			}
		}
	}

	/**
	 * 删除机器人用户
	 */
	private void delRobotUser() {
		// Collects the row indexes of all robot users in ascending order and deletes them in one
		// deleteEntryRows call. Afterwards, the users still in the entry are recorded as changed.
		// The robot user that stopped the save is already in the changed list, so the next save
		// deletes its rows and does not reinsert it.
		List<Long> allRobotIds = PermCommonUtil.getRobotIds();
		DynamicObjectCollection userEntry = this.getModel().getEntryEntity(USER_ENTRY);
		int size = userEntry.size();
		ArrayList<Integer> robotRow = new ArrayList<Integer>();
		for (int i = 0; i < size; i++) {
			DynamicObject userInfo = userEntry.get(i);
			DynamicObject user = (DynamicObject) userInfo.get(USER);
			if (null != user) {
				long userId = user.getLong("id");
				if (allRobotIds.contains(userId)) {
					robotRow.add(i);
				}
			}
		}
		int delCount = robotRow.size();
		int[] delInt = new int[delCount];
		for (int i = delCount - 1; i >= 0; i--) {
			delInt[i] = robotRow.get(i);
		}
		this.getModel().deleteEntryRows(USER_ENTRY, delInt);
		Set<Long> delUserIdSet = userEntry.stream().map(x -> x.getLong(USER + "_id")).collect(Collectors.toSet());
		this.setDelUserList(delUserIdSet);
		this.getView().showTipNotification(ResManager.loadKDString("已删除机器人用户，请确认后保存。", "BizRoleAssignUserPlugin_15", SYSTEM_TYPE,
				new Object[0]));
	}

	/**
	 * 打开业务角色授权用户使用此方法校验一下，如果参数中有“FormShowParam_ShowForSpecialUser|true”
	 * 则不管当前用户权限即放行
	 * 
	 * @param e
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// When the special-user parameter is "true", every check here is skipped. Otherwise, a
		// non-empty unable-info parameter cancels the open with that text as the message. Only
		// super users or administrators may open the form.
		String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
		if ("true".equals(showFormSpecial)) {
			return;
		}
		// 参数中带有不可显示的原因时，取消打开并提示
		String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
		if (StringUtils.isNotEmpty(unableShowInfo)) {
			e.setCancel(true);
			e.setCancelMessage(unableShowInfo);
			return;
		}
		Long userId = Long.valueOf(RequestContext.get().getUserId());
		if (!PermissionServiceHelper.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId)) {
			e.setCancel(true);
			e.setCancelMessage(
					ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能", "BizRoleAssignUserPlugin_17", SYSTEM_TYPE, new Object[0]));
			return;
		}
	}
}
