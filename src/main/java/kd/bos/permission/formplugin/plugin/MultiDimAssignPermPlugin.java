/*
 * Lets an administrator assign authorization scopes, which are dimension records of a chosen
 * control type, to a subject: a user, role or user group, fixed by initVariable. The form has two
 * layouts that can be switched: dimensions on the left with subjects on the right, or subjects on
 * the left with dimensions on the right. getCurControl maps each logical grid or field name to the
 * real control or key for the active layout, using the page-cache flag PGCACHE_ISLEFTDIM. Edits
 * are not saved row by row; each left row's right-side records live in the page cache as a JSON
 * list of DimUserEdit with INSERT, UPDATE or DELETE status under a 'type$id' key, and additions
 * made with several left rows selected go into a separate batch-add map. Saving validates these
 * caches and then dispatches a background job whose class and parameters subclasses supply;
 * taskCallBack resets the page when that job reports success.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.DimUserEdit;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 多按钮多维度授权管理
 */
public class MultiDimAssignPermPlugin extends AbstractFormPlugin
		implements TabSelectListener, RowClickEventListener {

	private static final Log logger = LogFactory.getLog(MultiDimAssignPermPlugin.class);

	/**
	 * Subject type chosen by initVariable (ROLE, USER or USRGRP) and its localized display name;
	 * both stay empty until initVariable runs, and every subject-dependent control key is built
	 * from propKey.
	 */
	protected String propKey = "";
	protected String propName = "";

	protected static final String SYSTEM_TYPE = "bos-permission-formplugin";
	protected static final String TOOLBARAP = "toolbarap";
	protected static final String BARITEM_SAVE = "baritem_save";
	/**
	 * Default expiry given to each newly added or re-added DimUserEdit; addDimsToView and
	 * addPropsToView parse it with the pattern yyyy-MM-dd HH:mm:ss.
	 */
	protected static final String ENDTIMECONST = "2999-12-31 23:59:59";
	protected static final String DIMTYPE = "dimtype";
	protected static final String SWITCH_IMAGE = "switch";
	private static final String BARITEM_QUERYPERM = "baritem_queryperm";

	private static final String CALLBCKID_ROLENUM = "callbckid_rolenum";
	protected static final String CALLBCKID_USER = "callbckid_user";
	protected static final String CALLBCKID_USRGRP = "callbckid_usrgrp";

	protected static final String ROLE = "role", USER = "user", USRGRP = "usrgrp";
	private static final String OPER_KEY_ASSIGNROLE = "assignrole";
	private static final String OPER_KEY_DONOTHING_ROLEASSIGNORGUSER = "donothing_roleassignorguser";
	private static final String OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP = "donothing_roleassignorgusrgrp";

	protected static final String DIMTAB = "dimtab";

	protected static final String LEFT_ENTRYGRID = "left_entrygrid";
	protected static final String RIGHT_ENTRYGRID = "right_entrygrid";

	protected static final String RIGHT_ENTRYGRIDKEY = "right_entrygridkey";
	protected static final String LEFT_ENTRYGRIDKEY = "left_entrygridkey";
	protected static final String DIM_ENTRYGRID = "dim_entrygrid";
	protected static final String ADVCONTAINER = "advcontainer";

	protected static final String LEFT_ENTRYDATAKEY = "left_entrydatakey";
	protected static final String RIGHT_ENTRYDATAKEY = "right_entrydatakey";
	protected static final String PROP_ENTRYGRIDKEY = "prop_entrygridkey";
	protected static final String PROP_ENTRYDATAKEY = "prop_entrydatakey";
	protected static final String DIM_ENTRYGRIDKEY = "dim_entrygridkey";
	protected static final String DIM_ENTRYDATAKEY = "dim_entrydatakey";
	protected static final String INCLUDESUBORGKEY = "includesuborgkey";

	protected static final String LEFT_SUBFLEXCONTAINER = "left_subflexcontainer";
	protected static final String LEFT_DIM_TAB = "left_dim_tab";

	// 左侧维度分录
	protected static final String LEFT_DIMINFO = "left_diminfo";
	protected static final String LEFT_DELDIMTAB = "left_deldimtab";
	protected static final String LEFT_ADDDIMTAB = "left_adddimtab";
	protected static final String LEFT_DIMNAME = "left_dimname";
	protected static final String LEFT_DIMTYPE = "left_dimtype";
	protected static final String LEFT_DIMNUM = "left_dimnum";

	// 右侧数据分录
	protected String RIGHT_PROPINFO;
	/**
	 * Subject-dependent keys like this one are instance fields that stay null until initVariable
	 * assigns them, so nothing that reads them may run earlier.
	 */
	protected String RIGHT_PROP;

	protected static final String LEFT_DIM_ENTRY = "left_dim_entry";

	protected String RIGHT_PROP_ENTRY;
	// 分录中的字段
	protected String PROP_ALL_INCLUDE;
	protected String PROP_ALL_NOTINCLUDE;
	protected String PROP_INCLUDESUBORG;
	protected String PROP_STARTTIME;
	protected String PROP_ENDTIME;
	protected String RIGHT_TOOLBAR_PROP;
	protected static final String LEFT_TOOLBAR_DIM = "left_toolbar_dim";
	protected static final String BARITEM_LEFT_DIM_ADD = "baritem_left_dim_add";
	protected static final String DELETEENTRY_LEFTDIM = "deleteentry_leftdim";
	protected String BARITEM_RIGHT_PROP_ADD;
	protected String DELETEENTRY_RIGHTPROP;
	protected String BARITEM_RIGHT_PROP_DELETE;
	protected static final String BARITEM_LEFT_DIM_DELETE = "baritem_left_dim_delete";

	protected static final String RIGHT_SUBFLEXCONTAINER = "right_subflexcontainer";
	protected static final String RIGHT_DIM_TAB = "right_dim_tab";

	// 右侧维度分录
	protected static final String RIGHT_DIMINFO = "right_diminfo";
	protected static final String RIGHT_DIMNAME = "right_dimname";
	protected static final String RIGHT_DIMTYPE = "right_dimtype";
	protected static final String RIGHT_DIMNUM = "right_dimnum";
	protected static final String RIGHT_ADDDIMTAB = "right_adddimtab";
	protected static final String RIGHT_DELDIMTAB = "right_deldimtab";

	// 左侧数据分录
	protected String LEFT_PROPINFO;
	protected String LEFT_PROP;
	protected static final String RIGHT_DIM_ENTRY = "right_dim_entry";
	// 分录中的字段
	protected String LEFT_PROP_ENTRY;
	protected static final String DIM_ALL_INCLUDE = "dim_all_include";
	protected static final String DIM_ALL_NOTINCLUDE = "dim_all_notinclude";
	protected static final String DIM_INCLUDESUBORG = "dim_includesuborg";
	protected static final String DIM_STARTTIME = "dim_starttime";
	protected static final String DIM_ENDTIME = "dim_endtime";
	protected static final String RIGHT_TOOLBAR_DIM = "right_toolbar_dim";
	protected String LEFT_TOOLBAR_PROP;
	protected String BARITEM_LEFT_PROP_ADD;
	protected String DELETEENTRY_LEFTPROP;
	protected static final String BARITEM_RIGHT_DIM_ADD = "baritem_right_dim_add";
	protected static final String DELETEENTRY_RIGHTDIM = "deleteentry_rightdim";
	protected static final String BARITEM_RIGHT_DIM_DELETE = "baritem_right_dim_delete";

	protected static final String PGCACHE_DATACHANGED = "pgcache_dataChanged";
	protected static final String PGCACHE_ISLEFTDIM = "pgcache_isleftdim";
	protected static final String PGCACHE_DIMTABKEYS = "pgcache_dimtabkeys";
	/**
	 * JSON map from 'type$leftId' to the JSON list of DimUserEdit for that left row, holding both
	 * records loaded from the database and records edited on screen; see
	 * getLoadedAndModifiedDataMap.
	 */
	protected static final String PGCACHE_LOADEDANDMODIFIEDDATAMAP = "pgcache_loadedAndModifiedDataMap";
	/**
	 * JSON list of 'type$leftId' strings for left rows that were deleted while they had no cached
	 * edits; delLeftEntry fills it and beforeDoOperation writes it back.
	 */
	protected static final String PGCACHE_NOTLOADEDBUTDEL_LEFTIDS = "pgcache_notLoadedButDel_LeftIds";
	/**
	 * JSON map for additions made while several left rows were selected; each key is
	 * 'type$id1$id2...' and each value is a list of 'otherType$otherId' items.
	 */
	protected static final String PGCACHE_BATCHADDDATAMAP = "pgcache_batchAddDataMap";
	/**
	 * Prefix for per-subject lists of dimension tabs added while subjects are on the left; the
	 * full key appends '_' and the subject row id.
	 */
	protected String PGCACHE_PROPHASDIMTABKEYS;
	/**
	 * Prefix of the per-type cache of the left grid's id list; the full key appends '_' and either
	 * the dimension type or the subject key (see getLeftEntryDataIds).
	 */
	protected static final String PGCACHE_LEFTENTRYDATAIDS = "pgcache_leftentrydataids";
	/**
	 * JSON list of dynamically built cache keys; removeSomePgCacheKeys purges them and
	 * validateBeforeSave scans them for left-id lists.
	 */
	protected static final String PGCACHE_KEYSWILLBEDELETED = "pgcache_keyswillbedeleted";
	protected static final String CALLBCKID_CLOSE = "callBackId_close";
	protected static final String CLOSECALLBACK_ADDDIM = "closeCallBack_addDim";
	protected static final String PERM_ADD_AUTH_SCOPE = "perm_add_auth_scope";
	protected static final String SHOWFORMCUSTOMPARAM_EXISTCTRLTYPES = "showFormCustomParam_existCtrlTypes";
	protected static final String CLOSECALLBACK_ADDAUTHSCOPE = "closeCallBack_addAuthScope";

	/**
	 * Set when propertyChanged rejects an edit and restores the old value; clientCallBack then
	 * skips exactly one save and clears the flag.
	 */
	private static final String PROPERTY_CHANGED_ERROR = "propertyChangedError";

	/**
	 * Fixes the subject type and derives every subject-specific control key from it. For example,
	 * prop 'user' gives RIGHT_PROP_ENTRY 'right_user_entry', LEFT_PROP 'left_user' and
	 * PROP_STARTTIME 'user_starttime'. An unrecognized prop still builds the keys but leaves
	 * propName unchanged.
	 */
	protected void initVariable(String prop) {
		propKey = prop;
		if (USER.equals(prop)) {
			propName = ResManager.loadKDString("用户", "MultiDimAssignPermPlugin_0",
					SYSTEM_TYPE);
		} else if (ROLE.equals(prop)) {
			propName = ResManager.loadKDString("通用角色", "MultiDimAssignPermPlugin_1",
					SYSTEM_TYPE);
		} else if (USRGRP.equals(prop)) {
			propName = ResManager.loadKDString("用户组", "MultiDimAssignPermPlugin_2",
					SYSTEM_TYPE);
		}
		RIGHT_PROPINFO = "right_" + prop + "info";
		RIGHT_PROP = "right_" + prop;

		RIGHT_PROP_ENTRY = "right_" + prop + "_entry";
		PROP_ALL_INCLUDE = prop + "_all_include";
		PROP_ALL_NOTINCLUDE = prop + "_all_notinclude";
		PROP_INCLUDESUBORG = prop + "_includesuborg";
		PROP_STARTTIME = prop + "_starttime";
		PROP_ENDTIME = prop + "_endtime";
		RIGHT_TOOLBAR_PROP = "right_toolbar_" + prop;
		BARITEM_RIGHT_PROP_ADD = "baritem_right_" + prop + "_add";
		DELETEENTRY_RIGHTPROP = "deleteentry_right" + prop;
		// The user-group form uses a shorter delete item key, so 'usrgrp' yields
		// 'baritem_right_usrgrp_del' instead of following the '_delete' pattern used for user and
		// role.
		BARITEM_RIGHT_PROP_DELETE = USRGRP.equals(prop) ? "baritem_right_usrgrp_del"
				: "baritem_right_" + prop + "_delete";
		LEFT_PROPINFO = "left_" + prop + "info";
		LEFT_PROP = "left_" + prop;
		LEFT_PROP_ENTRY = "left_" + prop + "_entry";
		LEFT_TOOLBAR_PROP = "left_toolbar_" + prop;
		BARITEM_LEFT_PROP_ADD = "baritem_left_" + prop + "_add";
		DELETEENTRY_LEFTPROP = "deleteentry_left" + prop;
		PGCACHE_PROPHASDIMTABKEYS = "pgcache_" + prop + "hasdimtabkeys";
		// 按编码设置行数据时不自动新增行
		this.getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
	}

	/**
	 * Skips all checks when the caller passes the special-user flag. Otherwise a caller-supplied
	 * unable message cancels opening, and a current user who is neither an administrator nor an
	 * admin partner also cancels it. Both checks can apply, and the administrator message then
	 * replaces the caller's message.
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// 以特殊用户方式打开时不做管理员校验
		String showFormSpecial = (String) e.getFormShowParameter()
				.getCustomParam("FormShowParam_ShowForSpecialUser");
		if ("true".equals(showFormSpecial)) {
			return;
		}
		String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
		if (StringUtils.isNotEmpty(unableShowInfo)) {
			e.setCancel(true);
			e.setCancelMessage(unableShowInfo);
		}

		long userId = RequestContext.get().getCurrUserId();
		if (!PermissionServiceHelper.isAdminUser(userId) && !PermFormCommonUtil.isAdminPartnerUser(userId)) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("你不是管理员,无权限进行此操作", "MultiDimAssignPermPlugin_3",
					SYSTEM_TYPE));
		}
	}

	/**
	 * Every page starts in the dimensions-on-left layout. This hides the right-side dimension
	 * container and the left subject info, and sets the layout flag that getCurControl reads. With
	 * a single organization, the left organization panels are hidden. Finally it blanks the
	 * advanced container caption and fills the dimension-type combo.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.getView().setVisible(false, "right_subflexcontainer", "right_diminfo", LEFT_PROPINFO);
		// Must be set before the getCurControl call below, because ADVCONTAINER resolves from this
		// flag.
		this.getView().getPageCache().put(PGCACHE_ISLEFTDIM, "true");
		boolean isSingleOrg = PermFormCommonUtil.isSingleOrg("bos_org");
		if (isSingleOrg) {
			this.getView().setVisible(false, "left_flexcontainer", "flexpanelap");
		}
		String advContainer = (String) getCurControl(ADVCONTAINER);
		Map<String, Object> captionInfo = new HashMap<>(1);
		captionInfo.put("text", "");
		this.getView().updateControlMetadata(advContainer, captionInfo);

		ItemClassTypeEdit selectDimTypeFields = getControl(DIMTYPE);
		PermCommonUtil.buildDimTypeItemClassType(selectDimTypeFields);
	}

	/**
	 * Replaces the form's entity type with one built by PermCommonUtil.getNewEntityType, passing,
	 * for each of the two dimension entries, the field that holds its dimension type.
	 */
	@Override
	public void getEntityType(GetEntityTypeEventArgs e) {
		super.getEntityType(e);
		MainEntityType originalEntityType = e.getOriginalEntityType();
		Map<String, String> entryFieldMap = new HashMap<>(8);
		entryFieldMap.put(LEFT_DIM_ENTRY, LEFT_DIMTYPE);
		entryFieldMap.put(RIGHT_DIM_ENTRY, RIGHT_DIMTYPE);
		MainEntityType newEntityType = PermCommonUtil.getNewEntityType(originalEntityType, entryFieldMap);
		e.setNewEntityType(newEntityType);
	}

	/**
	 * Wires the tab-select, row-click, vector-click and toolbar listeners. registerListener here
	 * does not call this method, so these listeners are active only if another caller does. It
	 * reads subject-specific keys, so initVariable must run first.
	 */
	public void addListener() {
		// 左边和右边的维度分录切换
		Tab tab = getControl(RIGHT_DIM_TAB);
		tab.addTabSelectListener(this);
		tab = getControl(LEFT_DIM_TAB);
		tab.addTabSelectListener(this);
		// 添加左侧数据分录行点击监听事件
		EntryGrid entryGrid = getControl(LEFT_DIM_ENTRY);
		entryGrid.addRowClickListener(this);
		entryGrid = getControl(LEFT_PROP_ENTRY);
		entryGrid.addRowClickListener(this);
		this.addClickListeners(LEFT_ADDDIMTAB, LEFT_DELDIMTAB, RIGHT_ADDDIMTAB, RIGHT_DELDIMTAB);
		this.addItemClickListeners(RIGHT_TOOLBAR_PROP, RIGHT_TOOLBAR_DIM, LEFT_TOOLBAR_PROP, LEFT_TOOLBAR_DIM,
				TOOLBARAP);
	}

	/*
	 * 注册监听事件
	 */
	@Override
	public void registerListener(EventObject e) {
		// Registers the layout switch image, the role F7 guard and the left-grid rebind hook;
		// anonymous classes reach the plugin through MultiDimAssignPermPlugin.this.
		super.registerListener(e);
		// Layout toggle. It is refused while unsaved changes exist. Otherwise it swaps the visible
		// containers, flips PGCACHE_ISLEFTDIM, empties the two grids of the layout being left, and
		// calls init so caches and the dimension type start fresh for the new layout.
		Image switchImage = getControl(SWITCH_IMAGE);
		switchImage.addClickListener(new ClickListener() {
			@Override
			public void click(EventObject evt) {
				String dataChanged = MultiDimAssignPermPlugin.this.getPageCache().get(PGCACHE_DATACHANGED);
				if ("true".equals(dataChanged)) {
					MultiDimAssignPermPlugin.this.getView().showTipNotification(ResManager.loadKDString(
							"存在数据变更，切换视图前请先进行“保存”操作。", "MultiDimAssignPermPlugin_4", SYSTEM_TYPE));
					return;
				}
				boolean isLeftDim = Boolean
						.parseBoolean(MultiDimAssignPermPlugin.this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
				if (isLeftDim) {
					MultiDimAssignPermPlugin.this.getView().setVisible(false, "left_subflexcontainer", "left_diminfo",
							MultiDimAssignPermPlugin.this.RIGHT_PROPINFO);
					MultiDimAssignPermPlugin.this.getView().setVisible(true, "right_subflexcontainer",
							"right_diminfo", MultiDimAssignPermPlugin.this.LEFT_PROPINFO);
					MultiDimAssignPermPlugin.this.getView().getPageCache().put(PGCACHE_ISLEFTDIM, "false");
					// These grids are cleared explicitly because init runs after the flag flip and
					// only clears the grids of the new layout, which it reaches through
					// getCurControl.
					MultiDimAssignPermPlugin.this.getModel().deleteEntryData(LEFT_DIM_ENTRY);
					MultiDimAssignPermPlugin.this.getModel().deleteEntryData(MultiDimAssignPermPlugin.this.RIGHT_PROP_ENTRY);
				} else {
					MultiDimAssignPermPlugin.this.getView().setVisible(false, "right_subflexcontainer",
							"right_diminfo", MultiDimAssignPermPlugin.this.LEFT_PROPINFO);
					MultiDimAssignPermPlugin.this.getView().setVisible(true, "left_subflexcontainer", "left_diminfo",
							MultiDimAssignPermPlugin.this.RIGHT_PROPINFO);
					MultiDimAssignPermPlugin.this.getView().getPageCache().put(PGCACHE_ISLEFTDIM, "true");
					MultiDimAssignPermPlugin.this.getModel().deleteEntryData(LEFT_PROP_ENTRY);
					MultiDimAssignPermPlugin.this.getModel().deleteEntryData(RIGHT_DIM_ENTRY);
				}

				// Read after the flag change, so this blanks the caption of the container that
				// belongs to the new layout.
				String advContainer = (String) getCurControl(ADVCONTAINER);
				Map<String, Object> captionInfo = new HashMap<>(1);
				captionInfo.put("text", "");
				MultiDimAssignPermPlugin.this.getView().updateControlMetadata(advContainer, captionInfo);

				MultiDimAssignPermPlugin.this.init();
			}
		});
		// Only user and user-group subjects choose a role here. Before the role F7 opens, it
		// receives this form's custom params and asks for confirmation if there are unsaved
		// changes. The list is then limited by a cached serialized QFilter or, if none is cached,
		// by a cached JSON list of role ids.
		if (USER.equals(propKey) || USRGRP.equals(propKey)) {
			BasedataEdit roleF7 = getControl(ROLE);
			roleF7.addBeforeF7SelectListener(evt -> {
				evt.getFormShowParameter().setCustomParams(getView().getFormShowParameter().getCustomParams()); // 必须,勿删
				// 先判断数据是否改变
				if (ifDataChanged(CALLBCKID_ROLENUM)) {
					// ifDataChanged has already shown the Yes/No confirm; on Yes, confirmCallBack
					// reopens this F7 by clicking it.
					evt.setCancel(true);
				}
				// 创建过滤逻辑
				List<QFilter> filterList = new ArrayList<>();
				// A serialized QFilter takes precedence; the plain id list is used only when no
				// filter is cached, and an empty id list adds no filter.
				String roleQFilterCache = this.getPageCache().get("CustomQFilter_RoleIds");
				if (StringUtils.isNotEmpty(roleQFilterCache)) {
					QFilter roleQFilter = QFilter.fromSerializedString(roleQFilterCache);
					filterList.add(roleQFilter);
					((ListShowParameter) evt.getFormShowParameter())
							.setListFilterParameter(new ListFilterParameter(filterList, null));
				} else {
					String customRoleIds = this.getPageCache().get("CustomFilter_RoleIds");
					if (StringUtils.isNotEmpty(customRoleIds)) {
						List<String> strRoleIdList = SerializationUtils.fromJsonString(customRoleIds, List.class);
						if (!CollectionUtils.isEmpty(strRoleIdList)) {
							filterList.add(new QFilter("id", "in", strRoleIdList));
							((ListShowParameter) evt.getFormShowParameter())
									.setListFilterParameter(new ListFilterParameter(filterList, null));
						}
					}
				}
			});
		}
		// Each rebind of the left grid empties the right grid, because right rows belong to one
		// left row. click sets pgcache_skipEntryGridBindData as a one-shot flag before deleting a
		// tab, so that one rebind leaves the right grid as it is.
		EntryGrid leftEg = (EntryGrid) getCurControl(LEFT_ENTRYGRID);
		leftEg.addDataBindListener(new EntryGridBindDataListener() {
			@Override
			public void entryGridBindData(EntryGridBindDataEvent e) {
				EntryGridBindDataListener.super.entryGridBindData(e);
				String pgcache_skip = getPageCache().get("pgcache_skipEntryGridBindData");
				if (pgcache_skip != null) {
					getPageCache().remove("pgcache_skipEntryGridBindData");
					return;
				}
				getModel().deleteEntryData((String) getCurControl(RIGHT_ENTRYGRIDKEY));
			}
		});
	}

	/**
	 * When a control-type tab is picked, this shows the organization-only columns and include-all
	 * items only for 'bos_org' and hides them in single-organization mode. The tab key then
	 * becomes the current dimension type, which is part of every cache key.
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		Tab tab = (Tab) getCurControl(DIMTAB);
		String curCtrlType = tab.getCurrentTab();
		boolean isLeftDim = Boolean
				.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
		// The same visibility call covers both layouts' include-subordinate and include-all items,
		// so switching between tabs toggles them together.
		this.getView().setVisible("bos_org".equals(curCtrlType), "dim_includesuborg", "dim_all_include",
				"dim_all_notinclude", PROP_INCLUDESUBORG, PROP_ALL_INCLUDE, PROP_ALL_NOTINCLUDE);
		boolean isSingleOrg = PermFormCommonUtil.isSingleOrg("bos_org");
		if (isSingleOrg) {
			this.getView().setVisible(false, PROP_INCLUDESUBORG, PROP_ALL_INCLUDE, PROP_ALL_NOTINCLUDE);
		}
		// With subjects on the left and several subjects selected, the per-row edit columns, time
		// columns and delete items are hidden, because cell edits are only cached when exactly one
		// left row is selected.
		if (!isLeftDim) {
			EntryGrid leftUserEg = getControl(LEFT_PROP_ENTRY);
			int[] selectRows = leftUserEg.getSelectRows();
			if (selectRows.length > 1) {
				this.getView().setVisible(false, PROP_INCLUDESUBORG, "dim_includesuborg", PROP_ALL_INCLUDE,
						"dim_all_include", PROP_ALL_NOTINCLUDE, "dim_all_notinclude", "baritem_right_dim_delete",
						BARITEM_RIGHT_PROP_DELETE, PROP_STARTTIME, "dim_starttime", PROP_ENDTIME, "dim_endtime");
			}
		}
		this.getModel().setValue(DIMTYPE, curCtrlType);
	}


	/**
	 * 页面数据初始化
	 */
	protected void init() {
		// 清空每次切换选择需求所缓存的key
		removeSomePgCacheKeys();
		// Called on layout switch and after a successful save. After the cache purge, both grids
		// of the current layout are emptied and the dimension type is cleared, so no key built
		// from the old type is reused. Validity-time columns are hidden unless time validation is
		// enabled.
		getModel().deleteEntryData((String) getCurControl(LEFT_ENTRYGRIDKEY));
		getModel().deleteEntryData((String) getCurControl(RIGHT_ENTRYGRIDKEY));
		getModel().setValue(DIMTYPE, null);
		if (!PermCommonUtil.isEnableValidateTime()) {
			this.getView().setVisible(false, "dim_starttime", "dim_endtime", PROP_STARTTIME, PROP_ENDTIME);
		}
	}

	/**
	 * 根据传入的字段,获取实际对应的控件名称
	 *
	 * @param control 输入
	 * @return control对应的实际值
	 */
	protected Object getCurControl(String control) {
		// Resolves a logical name for the active layout. For example, with PGCACHE_ISLEFTDIM
		// 'true', RIGHT_ENTRYGRID gives the right subject entry and LEFT_ENTRYDATAKEY gives
		// 'left_dimnum'; with 'false' they give the right dimension entry and the left subject
		// field. A missing flag parses as false. Some cases return a control and others a key
		// string, so callers cast the result. An unknown name returns an empty string.
		boolean isLeftDim = Boolean
				.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
		switch (control) {
			case DIMTAB: // 维度页签
				return isLeftDim ? getControl(LEFT_DIM_TAB) : getControl(RIGHT_DIM_TAB);
			case LEFT_ENTRYGRID: // 左边的分录
				return isLeftDim ? getControl(LEFT_DIM_ENTRY) : getControl(LEFT_PROP_ENTRY);
			case RIGHT_ENTRYGRID: // 右边的分录
				return isLeftDim ? getControl(RIGHT_PROP_ENTRY) : getControl(RIGHT_DIM_ENTRY);
			case DIM_ENTRYGRID: // 显示维度的分录
				return isLeftDim ? getControl(LEFT_DIM_ENTRY) : getControl(RIGHT_DIM_ENTRY);
			case ADVCONTAINER: // 高级容器
				return isLeftDim ? LEFT_DIMINFO : RIGHT_DIMINFO;
			case RIGHT_ENTRYGRIDKEY: // 获取右边分录的key
				return isLeftDim ? RIGHT_PROP_ENTRY : RIGHT_DIM_ENTRY;
			case LEFT_ENTRYGRIDKEY: // 获取左边分录的key
				return isLeftDim ? LEFT_DIM_ENTRY : LEFT_PROP_ENTRY;
			case LEFT_ENTRYDATAKEY: // 获取左边分录数据字段的key
				return isLeftDim ? LEFT_DIMNUM : LEFT_PROP;
			case RIGHT_ENTRYDATAKEY: // 获取右边分录数据字段的key
				return isLeftDim ? RIGHT_PROP : RIGHT_DIMNUM;
			case PROP_ENTRYGRIDKEY: // 获取主体分录的key
				return isLeftDim ? RIGHT_PROP_ENTRY : LEFT_PROP_ENTRY;
			case PROP_ENTRYDATAKEY: // 获取主体分录数据字段的key
				return isLeftDim ? RIGHT_PROP : LEFT_PROP;
			case DIM_ENTRYDATAKEY:
				return isLeftDim ? LEFT_DIMNUM : RIGHT_DIMNUM;
			case DIM_ENTRYGRIDKEY:
				return isLeftDim ? LEFT_DIM_ENTRY : RIGHT_DIM_ENTRY;
			// Picks the include-subordinate field of the right-hand rows: the subject field when
			// dimensions are on the left, and the dimension field otherwise.
			case INCLUDESUBORGKEY:
				return isLeftDim ? PROP_INCLUDESUBORG : "dim_includesuborg";
			default:
				return "";
		}
	}

	/**
	 * 将pagechecke中key放入一个list中,在返回页面的时候做清空,主要考虑多次切换,导致pagecache中数据量特别大的问题
	 *
	 * @param pgCacheKey 待删除的key
	 */
	protected void recordKeysWillBeDeleted(String pgCacheKey) {
		// Appends one dynamically built key to the JSON purge list. Duplicates are kept, so
		// recording the same key twice stores it twice; batchRemove and the set built in
		// validateBeforeSave both accept this.
		String keysWillBeDelJson = this.getPageCache().get(PGCACHE_KEYSWILLBEDELETED);
		List<String> keyList = new ArrayList<>(1);
		if (StringUtils.isNotEmpty(keysWillBeDelJson)) {
			keyList = SerializationUtils.fromJsonStringToList(keysWillBeDelJson, String.class);
		}
		keyList.add(pgCacheKey);
		this.getPageCache().put(PGCACHE_KEYSWILLBEDELETED, SerializationUtils.toJsonString(keyList));
	}

	/**
	 * 在init方法中调用，移除上次加载页面时遗留的缓存数据
	 */
	protected void removeSomePgCacheKeys() {
		// Removes every recorded dynamic key, the fixed edit, batch-add, deleted-id and
		// changed-flag keys, and the purge list itself, all in one batch call.
		String keysWillBeDelJson = this.getPageCache().get(PGCACHE_KEYSWILLBEDELETED);
		List<String> keyList = new ArrayList<>(1);
		if (StringUtils.isNotEmpty(keysWillBeDelJson)) {
			keyList = SerializationUtils.fromJsonStringToList(keysWillBeDelJson, String.class);
		}
		keyList.add(PGCACHE_LOADEDANDMODIFIEDDATAMAP);
		keyList.add(PGCACHE_BATCHADDDATAMAP);
		keyList.add(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS);
		keyList.add(PGCACHE_DATACHANGED);
		keyList.add(PGCACHE_KEYSWILLBEDELETED);
		this.getPageCache().batchRemove(keyList);
	}

	/**
	 * 获取已加载(或操作过的)id和对应分录数据的map
	 *
	 * @return map,key为角色id/用户id/维度id,value为该角色/用户/维度的-从数据库加载出来的或从前台操作后的分录数据集合
	 */
	protected Map<String, String> getLoadedAndModifiedDataMap() {
		// Returns the deserialized edit map, first storing an empty map if none exists. Each call
		// returns a new object, so callers must write it back with put for changes to persist.
		String mapJson = this.getPageCache().get(PGCACHE_LOADEDANDMODIFIEDDATAMAP);
		if (StringUtils.isEmpty(mapJson)) {
			Map<String, String> map = new HashMap<>(8);
			this.getPageCache().put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils.toJsonString(map));
			return map;
		} else {
			return SerializationUtils.fromJsonString(mapJson, Map.class);
		}
	}

	/**
	 * 根据左侧Id获取已操作过的分录数据集合
	 *
	 * @param leftEntryDataId:左边分录的某行数据的id
	 * @return 某行数据对应的已操作过的分录数据集合
	 */
	protected List<DimUserEdit> getLoadedAndModifiedDataByLeftId(Object leftEntryDataId) {
		// The key is 'dimType$leftId' with dimensions on the left and 'propKey$leftId' otherwise,
		// for example 'bos_org$100' or 'user$100'. It returns an empty list when no dimension type
		// is selected (in either layout) and when nothing is cached. A non-empty result is a newly
		// deserialized list that the caller may change and then store with
		// recordLoadedAndModifiedDataToCache.
		boolean isLeftDim = Boolean
				.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
		String curDimType = (String) getModel().getValue(DIMTYPE);
		List<DimUserEdit> emptyList = new ArrayList<>(1);
		if (StringUtils.isEmpty(curDimType)) {
			logger.info("recordLoadedAndModifiedDataToCache fail: dimType is null");
			return emptyList;
		}
		String key = isLeftDim ? curDimType + '$' + leftEntryDataId : propKey + '$' + leftEntryDataId;
		String mapJson = this.getPageCache().get(PGCACHE_LOADEDANDMODIFIEDDATAMAP);
		if (StringUtils.isEmpty(mapJson)) {
			return emptyList;
		}
		Map<String, String> map = SerializationUtils.fromJsonString(mapJson, Map.class);
		String jsonData = map.get(key);
		if (StringUtils.isNotEmpty(jsonData)) {
			return SerializationUtils.fromJsonStringToList(jsonData, DimUserEdit.class);
		} else {
			return emptyList;
		}
	}

	/**
	 * 记录已加载或操作过的分录数统一数据集合到缓存
	 *
	 * @param leftEntryDataId:左边分录的某行数据的id
	 * @param dimUserEdits：左边分录的某行所对应的右边分录已操作过的和从后台加载过的还未操作过的数据
	 */
	protected void recordLoadedAndModifiedDataToCache(Object leftEntryDataId, List<DimUserEdit> dimUserEdits) {
		// Counterpart of getLoadedAndModifiedDataByLeftId. It serializes the whole list under the
		// same key and rewrites the complete map. It refuses to run without a dimension type only
		// when dimensions are on the left, because only that key needs the type.
		boolean isLeftDim = Boolean
				.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
		String curDimType = (String) getModel().getValue(DIMTYPE);
		if (isLeftDim && StringUtils.isEmpty(curDimType)) {
			logger.info("recordLoadedAndModifiedDataToCache fail: dimType is null");
			return;
		}
		String jsonData = SerializationUtils.toJsonString(dimUserEdits);
		Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap();
		String key = isLeftDim ? curDimType + '$' + leftEntryDataId : propKey + '$' + leftEntryDataId;
		loadedAndModifiedDataMap.put(key, jsonData);
		this.getPageCache().put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils
				.toJsonString(loadedAndModifiedDataMap));
	}

	/**
	 * 左边分录删除后， 删除右边分录上对应的数据
	 *
	 * @param leftId 待删除的分录上的id
	 */
	protected void delRightEntry(Object leftId) {
		// Updates the cached edits of one left row for the right rows being deleted. For each
		// selected right row, it finds edits of the current type whose other-side id equals the
		// row's primary key. Saved edits become DELETE so the job removes them; INSERT edits are
		// dropped, because the database has no row to delete. Right rows with an empty reference
		// are skipped.
		String curDimType = (String) getModel().getValue(DIMTYPE);
		boolean isLeftDim = Boolean
				.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
		List<DimUserEdit> loadedAndModifiedData = getLoadedAndModifiedDataByLeftId(leftId);
		if (loadedAndModifiedData.isEmpty()) {
			return;
		}

		EntryGrid rightEg = (EntryGrid) getCurControl(RIGHT_ENTRYGRID);
		int[] rightSelectRows = rightEg.getSelectRows();
		List<DimUserEdit> delDimUserEdit = new ArrayList<>(loadedAndModifiedData.size());
		String rightPropKey = (String) getCurControl(RIGHT_ENTRYDATAKEY);
		for (int row : rightSelectRows) {
			DynamicObject rightObj = (DynamicObject) getModel().getValue(rightPropKey, row);
			if (null == rightObj) {
				continue;
			}
			Object pkValue = rightObj.getPkValue();
			// 右侧是否是维度分录，右侧是明细分录
			for (DimUserEdit dimUserEdit : loadedAndModifiedData) {
				Object id = null;
				if (!isLeftDim) {
					id = dimUserEdit.getDimId();
				} else {
					if (USER.equals(propKey)) {
						id = dimUserEdit.getUserId();
					} else if (ROLE.equals(propKey)) {
						id = dimUserEdit.getRoleId();
					} else if (USRGRP.equals(propKey)) {
						id = dimUserEdit.getUsrGrpId();
					}
				}
				// The comparison uses equals, so the primary key and the stored id must have the
				// same runtime type; role ids are held as strings, user and user-group ids as
				// Long.
				if (pkValue.equals(id)) {
					String dimType = dimUserEdit.getDimType();
					if (!curDimType.equals(dimType)) {
						continue;
					}
					DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
					// 如果删除的是新增是数据,则直接在集合中删除掉该条数据,防止提交到后台时出现数据库找不到数据的异常
					if (!DimUserEdit.DataStatus.INSERT.equals(dataStatus)) {
						dimUserEdit.setDataStatus(DimUserEdit.DataStatus.DELETE);
					} else {
						delDimUserEdit.add(dimUserEdit);
					}
				}
			}
		}
		loadedAndModifiedData.removeAll(delDimUserEdit);
		recordLoadedAndModifiedDataToCache(leftId, loadedAndModifiedData);
	}

	/**
	 * 获取左侧某条角色数据对应的待批量新增的角色分录
	 *
	 * @param leftEntryDataIds:左边分录的某行数据的id
	 * @param needReturnData：是否需要返回数据
	 * @return 删除的某条角色对应的待批量新增数据集合需要返回-待批量新增数据
	 */
	protected Set<String> getAndRemoveBatchAddDataByLeftEntryId(List<Object> leftEntryDataIds, boolean needReturnData) {
		// Detaches the given left ids from the batch-add map. Every key that contains an id is
		// removed. If that key also names other left ids, its items are filed again under the key
		// with this id cut out, so the other rows keep their pending additions. With
		// needReturnData, items of the current type are collected into the result; with subjects
		// on the left, items of other types are filed again under 'propKey$id'. The reduced map is
		// then written back.
		boolean isLeftDim = Boolean
				.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
		String curDimType = (String) getModel().getValue(DIMTYPE);
		Set<String> result = new HashSet<>(10);
		String batchAddDataMapJson = this.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
		if (StringUtils.isEmpty(batchAddDataMapJson)) {
			return result;
		}
		Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(batchAddDataMapJson,
				Map.class);
		if (batchAddDataMap.isEmpty()) {
			return result;
		}

		for (Object leftEntryDataId : leftEntryDataIds) {
			// 遍历key的副本，循环中会修改map
			Set<String> tempKeySet = new HashSet<>(batchAddDataMap.keySet());
			for (String key : tempKeySet) {
				if (!key.contains(leftEntryDataId + "")) {
					continue;
				}
				// Removing while iterating is allowed because the loop runs over a copy of the key
				// set made for each id.
				List<String> batchAddData = batchAddDataMap.remove(key);
				// 如需要返回未添加分录数据，左侧分录为维度，key中需要包含当前维度类型；左侧分录为通用角色、用户、用户组，如果key中包含当前propKey，则把数据也返回，并把维度为当前维度的添加到返回数据中，其余添加到批量数据中
				if (needReturnData) {
					if (isLeftDim && key.contains(curDimType)) {
						result.addAll(batchAddData);
					} else if (!isLeftDim && key.contains(propKey)) {
						List<String> otherDimTypeData = new ArrayList<>(10);
						for (String data : batchAddData) {
							if (data.contains(curDimType)) {
								result.add(data);
							} else {
								otherDimTypeData.add(data);
							}
						}
						if (!otherDimTypeData.isEmpty()) {
							batchAddDataMap.put(propKey + '$' + leftEntryDataId, otherDimTypeData);
						}
					}
				}

				// Keys that hold only this id, such as 'bos_org$5' or 'user$5', belong to this row
				// alone and are simply dropped.
				if (!(curDimType + '$' + leftEntryDataId).equals(key)
						&& !(propKey + '$' + leftEntryDataId).equals(key)) {
					// Example: key 'user$5$7' and id 5. Appending '$' gives 'user$5$7$', replacing
					// '$5$' with '$' gives 'user$7$', and cutting the last character gives
					// 'user$7'. The added '$' lets the last id in a key be matched in the same way
					// as the ones before it.
					String newKey = (key + '$').replace("$" + leftEntryDataId + "$", "$");
					newKey = newKey.substring(0, newKey.length() - 1);
					List<String> needAddBatchData = batchAddDataMap.computeIfAbsent(newKey,
							k -> new ArrayList<>(10));
					needAddBatchData.addAll(batchAddData);
				}

			}

		}
		this.getPageCache().put(PGCACHE_BATCHADDDATAMAP, SerializationUtils.toJsonString(batchAddDataMap));
		return result;
	}

	/**
	 * 左侧分录删除时的一系列操作:同时删除右侧分录并清空已加载(或操作过的)和待批量新增数据
	 *
	 * @param ids:左侧所删除的一些行对应的id
	 * @param delLeftIdsList:待删除的左侧id集合,即已经被从数据库创建角色id-用户明细表中查询出,但是在本次操作中删除的左侧id
	 */
	protected void delLeftEntry(List<Object> ids, List<String> delLeftIdsList) {
		// Handles deleting left rows. It first drops their batch additions. Then, for each id, it
		// either records 'type$id' in delLeftIdsList when the row has no cached edits, or marks
		// its saved edits DELETE and discards its INSERT ones. A key whose list ends up empty is
		// removed from the map, and the map is written back once at the end.
		String curDimType = (String) getModel().getValue(DIMTYPE);
		boolean isLeftDim = Boolean
				.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
		getAndRemoveBatchAddDataByLeftEntryId(ids, false);
		Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap();
		for (Object id : ids) {
			String key = isLeftDim ? curDimType + '$' + id : propKey + '$' + id;
			String loadedAndModifiedJsonData = loadedAndModifiedDataMap.get(key);
			List<DimUserEdit> loadedAndModifiedData = new ArrayList<>();
			if (StringUtils.isNotEmpty(loadedAndModifiedJsonData)) {
				loadedAndModifiedData = SerializationUtils.fromJsonStringToList(loadedAndModifiedJsonData, DimUserEdit.class);
			}

			// 直接放入待删除的ids集合
			if (loadedAndModifiedData.isEmpty()) {
				// A row whose list was never loaded, or is '[]', goes into the deleted-id list;
				// for example, deleting dimension 8 under 'bos_org' adds 'bos_org$8'.
				if (isLeftDim) {
					delLeftIdsList.add(curDimType + '$' + id);
				} else {
					delLeftIdsList.add(propKey + '$' + id);
				}
				loadedAndModifiedDataMap.remove(key);
				continue;
			}

			List<DimUserEdit> delDimUserEdit = new ArrayList<>(loadedAndModifiedData.size());
			for (DimUserEdit dimUserEdit : loadedAndModifiedData) {
				DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
				// 如果删除的是新增的数据,则直接在集合中删除掉该条数据,防止提交到后台时出现数据库找不到数据的异常
				if (!DimUserEdit.DataStatus.INSERT.equals(dataStatus)) {
					dimUserEdit.setDataStatus(DimUserEdit.DataStatus.DELETE);
				} else {
					delDimUserEdit.add(dimUserEdit);
				}
			}
			loadedAndModifiedData.removeAll(delDimUserEdit);

			// If every entry was an unsaved insert, nothing is left to send, so the key is removed
			// rather than stored as '[]', which validateBeforeSave would treat as an empty scope.
			if (loadedAndModifiedData.isEmpty()) {
				loadedAndModifiedDataMap.remove(key);
				continue;
			}

			String jsonData = SerializationUtils.toJsonString(loadedAndModifiedData);
			loadedAndModifiedDataMap.put(key, jsonData);
		}
		this.getPageCache().put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils
				.toJsonString(loadedAndModifiedDataMap));
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Runs before grid delete operations, and every delete marks the page as changed. Deleting
		// left rows empties the right grid, removes the deleted ids from the cached left-id list,
		// updates the edit and batch caches through delLeftEntry, and stores the deleted-id list.
		// Deleting right rows updates the edits of the first selected left row.
		super.beforeDoOperation(args);
		Object source = args.getSource();
		if (source instanceof DeleteEntry) {
			DeleteEntry delEntry = (DeleteEntry) source;
			String operateKey = delEntry.getOperateKey();
			EntryGrid leftEg = (EntryGrid) getCurControl(LEFT_ENTRYGRID);
			int[] leftSelectRows = leftEg.getSelectRows();
			getPageCache().put(PGCACHE_DATACHANGED, "true");
			if (DELETEENTRY_LEFTDIM.equals(operateKey) || DELETEENTRY_LEFTPROP.equals(operateKey)) {
				// 删除所选维度项，直接把右侧分录的内容清空
				getModel().deleteEntryData((String) getCurControl(RIGHT_ENTRYGRIDKEY));
				String delDimIds = this.getPageCache().get(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS);
				List<String> delLeftIdsList = new ArrayList<>(10);
				if (StringUtils.isNotEmpty(delDimIds)) {
					delLeftIdsList = SerializationUtils.fromJsonString(delDimIds, List.class);
				}
				String leftEntryDataKey = (String) getCurControl(LEFT_ENTRYDATAKEY);
				String dimType = null;
				if (DELETEENTRY_LEFTDIM.equals(operateKey)) {
					dimType = (String) getModel().getValue(DIMTYPE);
				}
				// getLeftEntryDataIds chooses its cache key from the layout flag, so dimType here
				// only decides which database query fills the cache on a miss; it is null for a
				// subject delete.
				List<String> leftEntryDataIds = getLeftEntryDataIds(propKey, dimType);
				DynamicObjectCollection entryEntity = getModel().getEntryEntity(getCurControl(LEFT_ENTRYGRIDKEY) + "");
				List<Object> leftSelectRowsId = new ArrayList<>(leftSelectRows.length);
				for (int selRow : leftSelectRows) {
					DynamicObject dynamicObject = entryEntity.get(selRow);
					DynamicObject propObj = dynamicObject.getDynamicObject(leftEntryDataKey);
					if (propObj != null) {
						Object pkValue = propObj.getPkValue();
						leftSelectRowsId.add(pkValue);
						// Ids are removed in string form, matching how the cached left-id list
						// stores them.
						leftEntryDataIds.remove(pkValue + "");
					}
				}
				delLeftEntry(leftSelectRowsId, delLeftIdsList);
				// The suffix matches getLeftEntryDataIds: the dimension type for a dimension
				// delete and the subject key for a subject delete. validateBeforeSave rebuilds
				// 'suffix$id' keys from it.
				String key = DELETEENTRY_LEFTDIM.equals(operateKey) ? (String) getModel().getValue(DIMTYPE)
						: propKey;
				this.getPageCache().put(PGCACHE_LEFTENTRYDATAIDS + '_' + key, JSON.toJSONString(leftEntryDataIds));
				recordKeysWillBeDeleted(PGCACHE_LEFTENTRYDATAIDS + '_' + key);
				this.getPageCache().put(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS, SerializationUtils
						.toJsonString(delLeftIdsList));
			} else if (DELETEENTRY_RIGHTDIM.equals(operateKey) || DELETEENTRY_RIGHTPROP.equals(operateKey)) {
				// A right-row delete refers to the first selected left row, because the right grid
				// shows that row's data.
				int leftSelRow = leftSelectRows[0];
				String leftEntryDataKey = (String) getCurControl(LEFT_ENTRYDATAKEY);
				DynamicObject dynamicObject = (DynamicObject) getModel().getValue(leftEntryDataKey, leftSelRow);
				// 需要删除或修改已修改和加载的数据
				delRightEntry(dynamicObject.getPkValue());
			}
		}
	}

	/**
	 * 清空页签中已添加的授权范围
	 */
	protected void delAllDimTabKeys() {
		// Removes from the current layout's tab control every dynamically added control-type tab
		// listed in the cache, then removes the list itself.
		Tab tab = (Tab) getCurControl(DIMTAB);
		String tabKeysJson = this.getView().getPageCache().get(PGCACHE_DIMTABKEYS);
		if (StringUtils.isNotEmpty(tabKeysJson)) {
			List<String> tabKeys = JSON.parseObject(tabKeysJson, List.class);
			if (!tabKeys.isEmpty()) {
				String[] keys = tabKeys.toArray(new String[]{});
				tab.deleteControls(keys);
			}
		}
		this.getPageCache().remove(PGCACHE_DIMTABKEYS);
	}

	/**
	 * 保存前的客户端事件
	 */
	private void saveClientEvent() {
		// Does not save directly. It asks the client to call back with the name BARITEM_SAVE, and
		// the save runs in clientCallBack, which first checks the flag that propertyChanged leaves
		// after a rejected edit.
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
		Map<String, Object> param = new HashMap<>(8);
		param.put("name", BARITEM_SAVE);
		param.put("duration", 0);
		param.put("async", true);
		proxy.addAction("addClientCallBack", param);
	}

	/**
	 * 保存前的客户端事件的回调
	 */
	@Override
	public void clientCallBack(ClientCallBackEvent e) {
		// A rejected property change blocks exactly one save attempt; removing the flag here lets
		// the next click save normally.
		if (BARITEM_SAVE.equals(e.getName())) {
			if (this.getPageCache().get(PROPERTY_CHANGED_ERROR) == null) {
				// 校验:如果在添加授权范围后,删除掉了所有该授权范围下的组织/角色,则禁止保存
				if (validateBeforeSave()) {
					saveTask();
				}
			}else {
				this.getPageCache().remove(PROPERTY_CHANGED_ERROR);
			}

		}
	}

	/**
	 * 校验:如果在添加授权范围后,删除掉了所有该授权范围下的组织/角色,则依次弹出提示,并禁止保存
	 *
	 * @return true:校验通过;
	 */
	protected boolean validateBeforeSave() {
		// Refuses to save when a left row that was added or loaded ends up with no live scope. It
		// rebuilds 'suffix$id' keys from each cached left-id list named in the purge list. Rows
		// mentioned anywhere in the batch-add JSON are skipped, since they have pending additions.
		// A cached '[]', or a list in which every entry is DELETE, stops the save at the first
		// such row with a tip. Rows with no map entry pass.
		String keysWillBeDelJson = this.getPageCache().get(PGCACHE_KEYSWILLBEDELETED);
		if (StringUtils.isEmpty(keysWillBeDelJson)) {
			return true;
		}
		Set<String> keyList = new HashSet(SerializationUtils.fromJsonStringToList(keysWillBeDelJson, String.class));
		Set<String> keys = new HashSet<>(10);
		for (String key : keyList) {
			if (key.contains(PGCACHE_LEFTENTRYDATAIDS)) {
				String json = this.getPageCache().get(key);
				if (StringUtils.isEmpty(json)) {
					continue;
				}
				List<Object> leftEntryDataIds = JSON.parseArray(json, Object.class);
				for (Object leftEntryDataId : leftEntryDataIds) {
					// Example: key 'pgcache_leftentrydataids_user' with ids ['5', '7'] contributes
					// 'user$5' and 'user$7'; a dimension list under 'bos_org' contributes
					// 'bos_org$id'.
					keys.add(key.split(PGCACHE_LEFTENTRYDATAIDS + '_')[1] + "$" + leftEntryDataId);
				}
			}
		}
		Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap();
		String batchAddDataMapJson = this.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
		for (String key : keys) {
			String value = loadedAndModifiedDataMap.get(key);
			String[] split = key.split("\\$");
			String prop = split[0];
			String leftEntryId = split[1];
			if (StringUtils.isNotEmpty(batchAddDataMapJson)) {
				// This is a substring test on the whole JSON text, so any batch key or item that
				// contains the id counts as a pending addition.
				if (batchAddDataMapJson.contains(leftEntryId)) {
					continue;
				}
			}
			// 1.该左侧维度/角色/用户/用户组下的授权范围分录为空
			if ("[]".equals(value)) {
				cancelSaveAndShowTip(prop, leftEntryId);
				return false;
			}
			if (value != null) {
				List<DimUserEdit> dimUserEdits = SerializationUtils.fromJsonStringToList(value, DimUserEdit.class);
				boolean isAllDelete = true;
				//2.左侧维度/角色/用户/用户组下的授权范围分录不包含除删除外的其他授权范围分录
				for (DimUserEdit dimUserEdit : dimUserEdits) {
					DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
					if (!DimUserEdit.DataStatus.DELETE.equals(dataStatus)) {
						isAllDelete = false;
						break;
					}
				}
				if (isAllDelete) {
					cancelSaveAndShowTip(prop, leftEntryId);
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Builds the tip shown when a save is blocked. With dimensions on the left, prop is the
	 * dimension type and leftEntryId a dimension id; it looks up the dimension and the control
	 * type name and uses a generic message if either is missing. With subjects on the left, it
	 * looks up the user, role or user group name by id, again with a generic fallback.
	 */
	private void cancelSaveAndShowTip(String prop, String leftEntryId) {
		boolean isLeftDim = Boolean
				.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
		if (isLeftDim) {
			Long dimId = Long.valueOf(leftEntryId);
			// 根据id和维度类型,判断其在该维度类型下是否存在
			List<Long> dimIdList = new ArrayList<>(1);
			dimIdList.add(dimId);
			Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(dimIdList, prop);
			Dim dim = dimMap.get(dimId);
			// 查询维度类型名称
			DynamicObject dimTypeObj = QueryServiceHelper.queryOne("perm_ctrltype", "name",
					new QFilter[] {new QFilter("bizobjectid", "=", prop)});
			if (dim != null && dimTypeObj != null) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("%1$s：“%2$s”未添加%3$s。",
								"MultiDimAssignPermPlugin_5", SYSTEM_TYPE), dimTypeObj.getString("name"),
								dim.getDimName(), propName));
			} else {
				this.getView().showTipNotification(
						String.format(
								ResManager.loadKDString("存在未添加%s的维度。", "MultiDimAssignPermPlugin_6", SYSTEM_TYPE),
								propName));
			}
		} else {
			DynamicObject dynamicObject = null;
			if (USER.equals(propKey)) {
				// User and user-group ids are parsed as Long for the query, while role ids are
				// passed as strings.
				Long userId = Long.valueOf(leftEntryId);
				dynamicObject = QueryServiceHelper.queryOne("bos_user", "name",
						new QFilter[] {new QFilter("id", "=", userId)});
			} else if (ROLE.equals(propKey)) {
				dynamicObject = QueryServiceHelper.queryOne("perm_role", "name",
						new QFilter[] {new QFilter("id", "=", leftEntryId)});
			} else if (USRGRP.equals(propKey)) {
				Long usrGrpId = Long.valueOf(leftEntryId);
				dynamicObject = QueryServiceHelper.queryOne("bos_usrgrp", "name",
						new QFilter[] {new QFilter("id", "=", usrGrpId)});
			}
			if (dynamicObject != null) {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("%1$s“%2$s”存在为空的授权范围。",
								"MultiDimAssignPermPlugin_7", SYSTEM_TYPE), propName,
								dynamicObject.getString("name")));
			} else {
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("存在未添加维度的%s。",
								"MultiDimAssignPermPlugin_8", SYSTEM_TYPE), propName));
			}

		}
	}

	/**
	 * 保存，提交后台任务执行
	 */
	private void saveTask() {
		// Collects the subclass parameters and adds app, form, operator, client and page id. It
		// then dispatches a real-time job that runs as the current user and organization, with a
		// progress form that can move to the background or be stopped and that calls back with
		// 'taskcloseback'. A null parameter map aborts without a message; any exception is logged
		// and rethrown as a business exception.
		try {
			Map<String, Object> params = getTaskParameters();
			if (params == null) {
				return;
			}

			String formNum = getModel().getDataEntityType().getName();
			String appId = AppHelper.getCurAppId(formNum, this.getView().getFormShowParameter().getAppId());
			params.put("appId", appId);
			params.put("formNum", formNum);
			// 操作人信息
			long currUserId = RequestContext.get().getCurrUserId();
			params.put("oper_id", currUserId);
			long currOrgId = RequestContext.get().getOrgId();
			params.put("oper_org_id", currOrgId);
			params.put("client_type", RequestContext.get().getClient());
			params.put("client_ip", RequestContext.get().getLoginIP());
			params.put("client_name", RequestContext.get().getClient());

			params.put("pageId", this.getPageCache().getPageId());


			JobInfo jobInfo = new JobInfo();
			jobInfo.setParams(params);
			jobInfo.setRunByLang(Lang.get());
			jobInfo.setAppId("bos");
			jobInfo.setJobType(JobType.REALTIME);

			// 以当前用户身份运行
			jobInfo.setRunByUserId(currUserId);
			jobInfo.setRunByOrgId(currOrgId);

			// 任务名称国际化
			LocaleString jobNameLocaleString = getJobNameLocaleString();
			String jobName = jobNameLocaleString.getLocaleValue();
			// 编号：一个非空且唯一的值，代表此JOB任务
			String taskClass = getTaskClassName();
			// Job number is 'perm_' plus the simple class name, so 'a.b.SaveTask' gives
			// 'perm_SaveTask', or a fixed fallback when no class is given. The millisecond suffix
			// added below makes repeated saves distinct.
			String jobNum = StringUtils.isEmpty(taskClass) == true ? "MultiDimAssignPermJobNum" : "perm_" + taskClass
					.substring(taskClass.lastIndexOf('.') + 1, taskClass.length());
			jobInfo.setNumber(jobNum + System.currentTimeMillis());
			jobInfo.setlName(jobNameLocaleString);

			// id：创建后任务的标识
			String jobId = UUID.randomUUID().toString();
			jobInfo.setId(jobId);
			logger.info("MultiDimAssignPermPlugin.save JobId:{}", jobId);
			jobInfo.setTaskClassname(taskClass);

			CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
			JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
			jobFormInfo.setCaption(jobName);
			jobFormInfo.setCloseCallBack(closeCallBack);

			jobFormInfo.setCanBackground(true);// 可否转后台
			jobFormInfo.setCanStop(true);// 可否中止
			jobFormInfo.setClickClassName("kd.bos.permission.formplugin.task.PermTaskClick");


			JobForm.dispatch(jobFormInfo, this.getView());
			// The changed flag is cleared once the job is dispatched, not when it succeeds, so
			// closing the form afterwards does not prompt.
			getPageCache().remove(PGCACHE_DATACHANGED);
		} catch (Exception e) {
			logger.warn("MultiDimAssignPermPlugin.save error", e);
			throw new KDBizException(new ErrorCode("0", e.getMessage()));
		}
	}


	/**
	 * 任务名称
	 * @return 任务名称。
	 */
	protected String getJobName() {
		return "MultiDimAssignPermJob";
	}

	/**
	 * 获取任务名国际化对象
	 */
	protected LocaleString getJobNameLocaleString() {
		// Default job caption, with the same text for Chinese and English; the method is protected
		// so a subclass can replace it.
		LocaleString localeString = new LocaleString();
		localeString.setItem(Lang.zh_CN.toString(), "MultiDimAssignPermJob");
		localeString.setItem(Lang.en_US.toString(), "MultiDimAssignPermJob");
		return localeString;
	}

	/**
	 * 获取任务类名称
	 * @return 任务类名称。
	 */
	protected String getTaskClassName() {
		// Empty by default. saveTask then uses the fallback job number and passes the empty class
		// name to the job, so a working save needs an override.
		return "";
	}

	/**
	 * 获取任务的参数
	 * @return 任务的参数。
	 */
	protected Map<String, Object> getTaskParameters() {
		// The base version returns an empty map; an override that returns null makes saveTask stop
		// without dispatching.
		return new HashMap<>(16);
	}

	/**
	 * 保存任务回调
	 */
	@SuppressWarnings("unchecked")
	protected void taskCallBack(Object returnData) {
		// Reacts only to a finished task: returnData must be a map whose 'taskinfo' is non-blank
		// JSON of a TaskInfo that reports its end. The task data JSON carries 'msg' and 'msgType'.
		// 'successNotice' writes the save log, resets the page with init and shows msg;
		// 'errorNotice' shows msg as an error. Blank data, '{}' and other types are ignored.
		if (!(returnData instanceof Map)) {
			return;
		}
		Map<String, Object> result = (Map<String, Object>) returnData;
		Object taskinfo = result.get("taskinfo");
		if (!(taskinfo instanceof String)) {
			return;
		}
		String taskInfoStr = (String) taskinfo;
		if (StringUtils.isBlank(taskInfoStr)) {
			return;
		}

		TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
		if (!taskInfo.isTaskEnd()) {
			return;
		}

		// 只有任务执行结束时做以下操作
		// 获取任务结果
		String data = taskInfo.getData();
		if (StringUtils.isBlank(data) || "{}".equals(data)) {
			return;
		} else {
			Map dataMap = SerializationUtils.fromJsonString(data, Map.class);
			IFormView view = this.getView();
			String msg = String.valueOf(dataMap.get("msg"));
			String msgType = String.valueOf(dataMap.get("msgType"));
			switch (msgType) {
				case "successNotice":
					addSavePermLog();
					init();
					// showTime must deserialize as an Integer; when it is missing, null is passed
					// to the notification.
					Integer showTime = (Integer) dataMap.get("showTime");
					view.showSuccessNotification(msg, showTime);
					break;
				case "errorNotice":
					view.showErrorNotification(msg);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 添加保存日志
	 */
	protected void addSavePermLog() {
	}

	/**
	 * 添加维度,打开维度基础资料的F7
	 */
	protected void showDimF7Form() {
		// 根据switch图标的状态,判断左侧获取的是角色还是角色下的用户
		boolean isLeftDim = Boolean
				.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
		// Opens the dimension picker for the current type. With subjects on the left, a subject
		// row must be selected, and a dimension type must always be chosen. Ids already in the
		// dimension grid of this layout are handed to the picker builder, and the picker returns
		// through CLOSECALLBACK_ADDDIM.
		EntryGrid leftEg = (EntryGrid) getCurControl(LEFT_ENTRYGRID);
		int[] selIndexs = leftEg.getEntryState().getSelectedRows();
		// 如果获取的是角色，则需要右侧分录添加数据之前校验左侧是否选择了数据
		if (!isLeftDim && selIndexs.length == 0) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("当前未选择“%s”。", "MultiDimAssignPermPlugin_9", SYSTEM_TYPE, propName));
			return;
		}

		// 校验当前使用的是否是新建维度类型
		String curDimType = (String) getModel().getValue(DIMTYPE);
		if (StringUtils.isEmpty(curDimType)) {
			this.getView().showErrorNotification(ResManager.loadKDString("请先新增授权范围。",
					"MultiDimAssignPermPlugin_10", SYSTEM_TYPE));
			return;
		}
		Set<String> rowIdSetStr = PermFormCommonUtil.getAllListIdSet(getModel(),
				(String) getCurControl(DIM_ENTRYGRIDKEY), (String) getCurControl(DIM_ENTRYDATAKEY));
		// The grid ids are numeric strings and are converted to Long for the picker builder.
		Set<Long> rowIdSet = rowIdSetStr.stream().map(Long::valueOf).collect(Collectors.toSet());
		ListShowParameter lsp = PermFormCommonUtil.getDimF7ListShowParameter(this.getPageCache(), rowIdSet,
				curDimType);
		lsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ADDDIM));
		getView().showForm(lsp);
	}

	/**
	 * 左边选择的一行数据设置右边分录的全部包含或全部不包含分配
	 *
	 * @param allInclude 是否全部包含
	 */
	protected void setAllInclude(boolean allInclude) {
		// Sets or clears include-subordinate on every right row of the single selected left row,
		// mirrors the change into that row's cached edits, and skips rows outside the
		// administrator's scope. count starts at the row total and drops by one per updated row.
		// For example, 5 rows with 2 out of scope leave count at 2: 0 means all updated (success),
		// 5 means none (error), anything else gives a partial tip.
		EntryGrid leftEg = (EntryGrid) getCurControl(LEFT_ENTRYGRID);
		int[] rowIndexs = leftEg.getSelectRows();
		if (rowIndexs.length != 1) { // 只允许单选设置
			this.getView().showTipNotification(ResManager.loadKDString("没有可执行的数据。",
					"MultiDimAssignPermPlugin_11", SYSTEM_TYPE));
			return;
		}
		DynamicObjectCollection rightRows = getModel().getEntryEntity((String) getCurControl(RIGHT_ENTRYGRIDKEY));
		if (CollectionUtils.isEmpty(rightRows)) {
			this.getView().showTipNotification(ResManager.loadKDString("没有可执行的数据。",
					"MultiDimAssignPermPlugin_11", SYSTEM_TYPE));
			return;
		}
		// This local variable hides the field; the loop below uses this.propKey when it needs the
		// subject type.
		String propKey = (String) getCurControl(LEFT_ENTRYDATAKEY);
		DynamicObject dynamicObject = (DynamicObject) getModel().getValue(propKey, rowIndexs[0]);
		Object leftId = dynamicObject.getPkValue();
		List<DimUserEdit> loadedAndModifiedData = getLoadedAndModifiedDataByLeftId(leftId);
		// With no cached edits, nothing changes and no message is shown, not even a grid refresh.
		if (loadedAndModifiedData.isEmpty()) {
			return;
		}
		getPageCache().put(PGCACHE_DATACHANGED, "true");
		boolean isLeftDim = Boolean
				.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
		String curDimType = (String) getModel().getValue(DIMTYPE);
		List<Long> hasPermOrgs = null;
		boolean hasAllOrgPerm = false;
		List<Long> hasPermUsers = null;
		boolean hasAllUserPerm = false;
		String formId = getView().getFormShowParameter().getFormId();
		// The user-scope check applies only on the role-to-users form with dimensions on the left,
		// where the right rows are users.
		boolean needCheckAdminChargeUser = "perm_roleassignuser_multi".equals(formId) && isLeftDim;
		long currUserId = RequestContext.get().getCurrUserId();
		// 如果刚好在批量分配人员处,安全管理员登录,则需判断他是否能管辖该用户;如果是管理员登录(非安全管理员),则需判断他是否能授权维度
		if (AdminUserCache.isAdminUser(currUserId + "")) {
			// Only administrators fetch scopes: organization scope only for 'bos_org', and user
			// scope only when needCheckAdminChargeUser is true.
			if ("bos_org".equals(curDimType)) {
				HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
				hasAllOrgPerm = adminChargeOrgAndBizUnit.hasAllOrgPerm();
				if (!hasAllOrgPerm) {
					hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
				}
			}
			if (needCheckAdminChargeUser) {
				UserScopeResult adminChargeUser = new PermissionServiceImpl().getAdminChargeUser(currUserId, true);
				hasAllUserPerm = adminChargeUser.isAllUser();
				if (!hasAllUserPerm) {
					hasPermUsers = adminChargeUser.getUserIDs();
				}
			}
		}
		// Dimension ids count as out of scope only with subjects on the left (so right rows are
		// dimensions) and without all-organization permission. In that case every right id missing
		// from hasPermOrgs is out of scope, with null treated as an empty list.
		Sets.SetView<Object> noPermDimIdSet = getNoPermDimIdSet(rightRows, isLeftDim, hasPermOrgs, hasAllOrgPerm);
		Sets.SetView<Object> noPermUserIdSet = getNoPermUserIdSet(rightRows, hasPermUsers, hasAllUserPerm, needCheckAdminChargeUser);
		int count = rightRows.size();
		for (DynamicObject rightRow : rightRows) {
			DynamicObject rightObj = rightRow.getDynamicObject((String) getCurControl(RIGHT_ENTRYDATAKEY));
			Object pkValue = rightObj.getPkValue();
			if (noPermDimIdSet.contains(pkValue) || noPermUserIdSet.contains(pkValue)) {
				continue;
			}
			// Written straight into the row object; the updateView at the end refreshes the grid.
			rightRow.set((String) getCurControl(INCLUDESUBORGKEY), allInclude);
			count--;
			for (DimUserEdit dimUserEdit : loadedAndModifiedData) {
				Object id = null;
				if (!isLeftDim) {
					id = dimUserEdit.getDimId();
				} else {
					if (USER.equals(this.propKey)) {
						id = dimUserEdit.getUserId();
					} else if (ROLE.equals(this.propKey)) {
						id = dimUserEdit.getRoleId();
					} else if (USRGRP.equals(this.propKey)) {
						id = dimUserEdit.getUsrGrpId();
					}
				}
				if (Objects.equals(id, pkValue)) {
					String dimType = dimUserEdit.getDimType();
					if (!curDimType.equals(dimType)) {
						continue;
					}
					DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
					// INSERT stays INSERT so the job still creates the record; a saved record
					// becomes UPDATE.
					if (!DimUserEdit.DataStatus.INSERT.equals(dataStatus)) {
						dimUserEdit.setDataStatus(DimUserEdit.DataStatus.UPDATE);
					}
					dimUserEdit.setIncludeSub(allInclude);
				}
			}
		}
		recordLoadedAndModifiedDataToCache(leftId, loadedAndModifiedData);
		String operName = allInclude
				? ResManager.loadKDString("设置“分配组织及下级”", "MultiDimAssignPermPlugin_12", SYSTEM_TYPE)
				: ResManager.loadKDString("取消设置“分配组织及下级”", "MultiDimAssignPermPlugin_13", SYSTEM_TYPE);
		if (count == 0) {
			this.getView().showSuccessNotification(
					ResManager.loadKDString("全部数据已%s。", "MultiDimAssignPermPlugin_14", SYSTEM_TYPE, operName));
		} else if (count == rightRows.size()) {
			this.getView().showErrorNotification(ResManager.loadKDString("所有数据都不在管理员管辖范围内，%s失败。",
					"MultiDimAssignPermPlugin_15", SYSTEM_TYPE, operName));
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("存在不在管理员管辖范围内的数据，该部分数据%s失败。",
							"MultiDimAssignPermPlugin_16", SYSTEM_TYPE, operName));
		}
		this.getView().updateView((String) getCurControl(RIGHT_ENTRYGRIDKEY));
	}

	/**
	 * Returns the right-row ids that are missing from hasPermUsers, treating null as empty. Ids
	 * are collected only when the user check is needed and not all users are permitted; otherwise
	 * the result is empty. The result is a Guava difference view over the two sets.
	 */
	private Sets.SetView<Object> getNoPermUserIdSet(DynamicObjectCollection rightRows, List<Long> hasPermUsers, boolean hasAllUserPerm, boolean needCheckAdminChargeUser) {
		Set<Object> userIdSet = new HashSet<>(8);
		for (DynamicObject rightRow : rightRows) {
			DynamicObject rightObj = rightRow.getDynamicObject((String) getCurControl(RIGHT_ENTRYDATAKEY));
			if (null == rightObj) {
				continue;
			}
			if(needCheckAdminChargeUser && !hasAllUserPerm) {
				userIdSet.add(rightObj.getPkValue());
			}
		}
		if(null ==hasPermUsers) {
			hasPermUsers = new ArrayList<>(1);
		}
		Sets.SetView<Object> noPermUserIdSet = Sets.difference(userIdSet, new HashSet<>(hasPermUsers));
		return noPermUserIdSet;
	}

	/**
	 * Same pattern for organizations: ids are collected only with subjects on the left and without
	 * all-organization permission, and the result holds those not in hasPermOrgs, with null
	 * treated as empty.
	 */
	private Sets.SetView<Object> getNoPermDimIdSet(DynamicObjectCollection rightRows, boolean isLeftDim, List<Long> hasPermOrgs, boolean hasAllOrgPerm) {
		Set<Object> dimIdSet = new HashSet<>(8);
		for (DynamicObject rightRow : rightRows) {
			DynamicObject rightObj = rightRow.getDynamicObject((String) getCurControl(RIGHT_ENTRYDATAKEY));
			if (null == rightObj) {
				continue;
			}
			if(!isLeftDim && !hasAllOrgPerm) {
				dimIdSet.add(rightObj.getPkValue());
			}
		}
		if(null == hasPermOrgs) {
			hasPermOrgs = new ArrayList<>(1);
		}
		Sets.SetView<Object> noPermDimIdSet = Sets.difference(dimIdSet, new HashSet<>(hasPermOrgs));
		return noPermDimIdSet;
	}

	/**
	 * After a left-row delete, the first remaining row is selected and clicked so that row-click
	 * handling runs for it.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		Object source = afterDoOperationEventArgs.getSource();
		if (source instanceof DeleteEntry) {
			DeleteEntry delEntry = (DeleteEntry) source;
			String operateKey = delEntry.getOperateKey();
			// 删除左侧分录后重新选中第一行
			if (DELETEENTRY_LEFTDIM.equals(operateKey) || DELETEENTRY_LEFTPROP.equals(operateKey)) {
				selFirstRowInLeftEg();
			}
		}
	}

	/**
	 * Handles the add-authorization-scope dialog. Its String result becomes a new tab in the
	 * current layout's tab control and is appended to the cached tab list. With subjects on the
	 * left and one subject selected, the list is also stored for that subject. The new tab is then
	 * selected and activated. Other action ids are not handled in this method.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnData = closedCallBackEvent.getReturnData();
		boolean isLeftDim = Boolean
				.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
		if (CLOSECALLBACK_ADDAUTHSCOPE.equals(actionId) && returnData instanceof String) {
			getPageCache().put(PGCACHE_DATACHANGED, "true");
			// 返回数据格式：页签key|页签名称
			String[] returnDataArr = ((String) returnData).split("\\|");
			// Example: the result 'bos_org|Org' gives tab key 'bos_org' and name 'Org'; the tab
			// key becomes the dimension type when tabSelected runs.
			String tabKey = returnDataArr[0];
			String tabName = returnDataArr[1];
			TabPageAp tabPageAp = new TabPageAp();
			tabPageAp.setKey(tabKey);
			tabPageAp.setName(new LocaleString(tabName));
			Tab tab = (Tab) getCurControl(DIMTAB);
			List<Map<String, Object>> items = new ArrayList<>(1);
			items.add(tabPageAp.createControl());
			tab.addControls(items);
			String tabKeysJson = this.getView().getPageCache().get(PGCACHE_DIMTABKEYS);
			// When no tab has been added yet, the cache key is absent, parseObject returns null,
			// and the list starts empty.
			List<String> tabKeyList = JSON.parseObject(tabKeysJson, List.class);
			if (tabKeyList == null) {
				tabKeyList = new ArrayList<>(10);
			}
			tabKeyList.add(tabKey);
			getPageCache().put(PGCACHE_DIMTABKEYS, JSON.toJSONString(tabKeyList));
			if (!isLeftDim) {
				// 记录左侧选中主体已添加的页签
				EntryGrid leftEg = getControl(LEFT_PROP_ENTRY);
				int[] selectRows = leftEg.getSelectRows();
				if (selectRows.length == 1) {
					DynamicObject obj = (DynamicObject) getModel().getValue(LEFT_PROP, selectRows[0]);
					Object id = obj.getPkValue();
					// Per-subject key, for example 'pgcache_userhasdimtabkeys_5', holding a copy
					// of the full tab list at this moment; it is registered for purge.
					String pgCacheKey = PGCACHE_PROPHASDIMTABKEYS + "_" + id;
					getPageCache().put(pgCacheKey, this.getView().getPageCache().get(PGCACHE_DIMTABKEYS));
					recordKeysWillBeDeleted(pgCacheKey);
				}
			}
			tab.selectTab(tabKey);
			tab.activeTab(tabKey);
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// Routes toolbar clicks. Keys containing 'all_include' or 'all_notinclude' run
		// setAllInclude behind a loading mask, the two dimension add items open the picker, the
		// permission item opens an overview of the selected role, and save starts the two-step
		// save.
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if (itemKey.contains("all_include")) {
			this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...",
					"MultiDimAssignPermPlugin_17", SYSTEM_TYPE)));
			setAllInclude(true);
			this.getView().hideLoading();
		} else if (itemKey.contains("all_notinclude")) {
			this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...",
					"MultiDimAssignPermPlugin_17", SYSTEM_TYPE)));
			setAllInclude(false);
			this.getView().hideLoading();
		} else if (BARITEM_LEFT_DIM_ADD.equals(itemKey) || BARITEM_RIGHT_DIM_ADD.equals(itemKey)) {
			showDimF7Form();
		} else if (BARITEM_QUERYPERM.equals(itemKey)) {
			// 查看角色权限
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("perm_rolerightoverview");
			ShowType showType = ShowType.Modal;
			DynamicObject role = (DynamicObject) getModel().getValue(ROLE);
			if (role == null) {
				return;
			}
			String roleId = role.getString("id");
			// This form's custom params are extended with the role id, the role's control types
			// and 'comrole', and then handed to the overview form together with this form's
			// status.
			Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
			param.put("rId", roleId);
			Map<String, Set<String>> roleDimTypeSetMap = PermRoleHelper.getRoleDimTypeSetMap(Sets.newHashSet(roleId),
					false, true);
			Set<String> roleDimTypeSet = roleDimTypeSetMap.get(roleId);
			List<String> roleDimTypeList = new ArrayList<>(1);
			if (roleDimTypeSet != null) {
				roleDimTypeList = new ArrayList<>(roleDimTypeSet);
			}
			param.put("roleDimTypeList", roleDimTypeList);
			param.put("roleType", "comrole");
			fsp.getOpenStyle().setShowType(showType);
			fsp.setCustomParams(param);
			fsp.setStatus(this.getView().getFormShowParameter().getStatus());
			this.getView().showForm(fsp);
		} else if (BARITEM_SAVE.equals(itemKey)) {
			saveClientEvent();
		}
	}

	/**
	 * 删除维度页签
	 *
	 * @param tab       维度页签控件
	 * @param delTabKey 待删除的页签key
	 */
	protected void delDimTab(Tab tab, String delTabKey) {
		// Removes one control-type tab and drops it from the cached tab list. With subjects on the
		// left and one subject selected, it also drops it from that subject's list. Then it
		// selects the first remaining tab or, when none remain, empties the dimension grid and
		// clears the dimension type. If no tab list is cached, it returns right after removing the
		// control.
		getPageCache().put(PGCACHE_DATACHANGED, "true");
		tab.deleteControls(new String[] {delTabKey});
		String tabKeysJson = this.getView().getPageCache().get(PGCACHE_DIMTABKEYS);
		List<String> tabKeyList = JSON.parseObject(tabKeysJson, List.class);
		if (tabKeyList == null) {
			return;
		}
		tabKeyList.remove(delTabKey);
		getPageCache().put(PGCACHE_DIMTABKEYS, JSON.toJSONString(tabKeyList));
		boolean isLeftDim = Boolean
				.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
		if (!isLeftDim) {
			EntryGrid leftEg = getControl(LEFT_PROP_ENTRY);
			int[] selectRows = leftEg.getSelectRows();
			if (selectRows.length == 1) {
				DynamicObject obj = (DynamicObject) getModel().getValue(LEFT_PROP, selectRows[0]);
				Object id = obj.getPkValue();
				String pgCacheKey = PGCACHE_PROPHASDIMTABKEYS + "_" + id;
				String propHasDimTabs = this.getView().getPageCache().get(pgCacheKey);
				List<String> propHasDimTabsList = JSON.parseObject(propHasDimTabs, List.class);
				if (propHasDimTabsList != null) {
					propHasDimTabsList.remove(delTabKey);
					getPageCache().put(pgCacheKey, JSON.toJSONString(propHasDimTabsList));
					recordKeysWillBeDeleted(pgCacheKey);
				}
			}
		}
		if (!tabKeyList.isEmpty()) {
			String firstTabKey = tabKeyList.get(0);
			tab.selectTab(firstTabKey);
			tab.activeTab(firstTabKey);
		} else {
			String dimEntry = (String) getCurControl(DIM_ENTRYGRIDKEY);
			getModel().deleteEntryData(dimEntry);
			getModel().setValue(DIMTYPE, null);
		}
	}

	@Override
	public void click(EventObject evt) {
		// Handles the add-tab and delete-tab vectors of both layouts. Adding on the right needs a
		// left selection first, and then opens the modal add-scope form with the existing tab keys
		// passed as SHOWFORMCUSTOMPARAM_EXISTCTRLTYPES. Deleting needs at least one added tab and
		// an empty dimension grid under the current tab.
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof Vector) {
			String key = ((Vector) source).getKey();
			Tab tab = (Tab) getCurControl(DIMTAB);
			String tabKeysJson = this.getView().getPageCache().get(PGCACHE_DIMTABKEYS);
			if (LEFT_ADDDIMTAB.equals(key) || RIGHT_ADDDIMTAB.equals(key)) {
				if (RIGHT_ADDDIMTAB.equals(key)) {
					EntryGrid leftEg = (EntryGrid) getCurControl(LEFT_ENTRYGRID);
					int[] selectRows = leftEg.getSelectRows();
					if (selectRows.length == 0) {
						this.getView().showTipNotification(ResManager.loadKDString("请先勾选左侧分录内容。",
								"MultiDimAssignPermPlugin_18", SYSTEM_TYPE));
						return;
					}
				}
				// 打开添加授权范围界面，传入已存在的权限控制类型
				FormShowParameter fsp = new FormShowParameter();
				fsp.setFormId(PERM_ADD_AUTH_SCOPE);
				if (StringUtils.isNotEmpty(tabKeysJson)) {
					List<String> tabKeys = JSON.parseObject(tabKeysJson, List.class);
					fsp.setCustomParam(SHOWFORMCUSTOMPARAM_EXISTCTRLTYPES, tabKeys);
				}
				fsp.getOpenStyle().setShowType(ShowType.Modal);
				fsp.setHasRight(true);
				fsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ADDAUTHSCOPE));
				this.getView().showForm(fsp);
			} else if (RIGHT_DELDIMTAB.equals(key) || LEFT_DELDIMTAB.equals(key)) {
				String dimTabKeysJson = getPageCache().get(PGCACHE_DIMTABKEYS);
				// '[]' is what delDimTab leaves behind after the last tab is removed.
				if (dimTabKeysJson == null || "[]".equals(dimTabKeysJson)) {
					this.getView().showTipNotification(ResManager.loadKDString("没有“权限控制类型”页签可删除。",
							"MultiDimAssignPermPlugin_19", SYSTEM_TYPE));
					return;
				}
				EntryGrid entryGrid = (EntryGrid) getCurControl(DIM_ENTRYGRID);
				EntryData entryData = entryGrid.getEntryData();
				// Without entry data, nothing is deleted and no tip is shown.
				if (entryData != null) {
					DynamicObject[] dataEntitys = entryData.getDataEntitys();
					// 页签下存在数据时不允许删除
					if (dataEntitys.length != 0) {
						this.getView().showTipNotification(ResManager.loadKDString(
								"当前页签下存在分配的权限数据，请先清除权限数据。", "MultiDimAssignPermPlugin_20", SYSTEM_TYPE));
					} else {
						// Set just before the delete so that the left-grid rebind caused by it
						// does not clear the right grid.
						getPageCache().put("pgcache_skipEntryGridBindData", "true");
						delDimTab(tab, tab.getCurrentTab());
					}
				}
			}
		}
	}

	/**
	 * Validates edits to start time, end time and include-subordinate cells. With exactly one left
	 * row selected, it checks administrator scope, marks the page as changed, and updates the
	 * matching cached edits through dateValidate. On failure it sets the error flag and writes
	 * back the old value; that write fires this handler again, so the skip flag makes that second
	 * call return at once.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if (DIM_STARTTIME.equals(name) || PROP_STARTTIME.equals(name) || DIM_ENDTIME.equals(name)
				|| PROP_ENDTIME.equals(name) || DIM_INCLUDESUBORG.equals(name) || PROP_INCLUDESUBORG.equals(name)) {
			// 还原旧值时触发的变更不再处理
			if (getPageCache().get("pgCache_skipSetDate") != null) {
				// The flag is consumed by this single call, so the next real edit is validated
				// again.
				getPageCache().remove("pgCache_skipSetDate");
				return;
			}
			getPageCache().remove(PROPERTY_CHANGED_ERROR);
			EntryGrid leftEg = (EntryGrid) getCurControl(LEFT_ENTRYGRID);
			String leftPropKey = (String) getCurControl(LEFT_ENTRYDATAKEY);
			int[] leftSelRows = leftEg.getSelectRows();
			// Edits made with no left row or several left rows selected are neither validated nor
			// cached.
			if (leftSelRows == null || leftSelRows.length != 1) {
				return;
			}
			// Only the first change in the set is handled.
			ChangeData changeData = e.getChangeSet()[0];
			Object newValue = changeData.getNewValue();
			Object oldValue = changeData.getOldValue();
			int rowIndex = changeData.getRowIndex();
			boolean valid = permissionValidate(name);
			if (valid) {
				getPageCache().put(PGCACHE_DATACHANGED, "true");
				DynamicObject dynamicObject = (DynamicObject) getModel().getValue(leftPropKey, leftSelRows[0]);
				Object leftId = dynamicObject.getPkValue();
				List<DimUserEdit> loadedAndModifiedData = getLoadedAndModifiedDataByLeftId(leftId);
				// With no cached edits, the edit stays valid and nothing is recorded.
				if (!loadedAndModifiedData.isEmpty()) {
					valid = dateValidate(loadedAndModifiedData, rowIndex, name, newValue);
					if (valid) {
						recordLoadedAndModifiedDataToCache(leftId, loadedAndModifiedData);
					}
				}
			}
			if (!valid) {
				// 校验不通过，还原旧值
				getPageCache().put(PROPERTY_CHANGED_ERROR, Boolean.TRUE.toString());
				// Set right before the restoring setValue so that the resulting callback is
				// ignored.
				getPageCache().put("pgCache_skipSetDate", "true");
				getModel().setValue(name, oldValue, rowIndex);
			}
		}
	}

	/**
	 * Asks checkAdminChargeAndHint for organization scope, which only acts for 'bos_org', and, on
	 * the role-to-users form, also for user scope. true means the edit may proceed.
	 */
	private boolean permissionValidate(String property) {
		String opName;
		if (DIM_STARTTIME.equals(property) || PROP_STARTTIME.equals(property) || DIM_ENDTIME.equals(property)
				|| PROP_ENDTIME.equals(property)) {
			opName = ResManager.loadKDString("设置有效期", "MultiDimAssignPermPlugin_21", SYSTEM_TYPE);
		} else {
			opName = ResManager.loadKDString("设置包含下级", "MultiDimAssignPermPlugin_22", SYSTEM_TYPE);
		}
		boolean setCancel = checkAdminChargeAndHint(opName, true);
		if (setCancel) {
			return false;
		}
		String formId = getView().getFormShowParameter().getFormId();
		if ("perm_roleassignuser_multi".equals(formId)) {
			setCancel = checkAdminChargeAndHint(opName, false);
			if (setCancel) {
				return false;
			}
		}
		return true;
	}

	private boolean dateValidate(List<DimUserEdit> loadedAndModifiedData, int rowIndex, String property,
			Object newValue) {
		// Finds the edits that belong to the first selected right row (same type, and other-side
		// id equal to its primary key) and validates each one. No right selection, or an empty
		// reference, counts as valid. The row read comes from the selection, while rowIndex is
		// used only in messages.
		EntryGrid rightEg = (EntryGrid) getCurControl(RIGHT_ENTRYGRID);
		String rightPropKey = (String) getCurControl(RIGHT_ENTRYDATAKEY);
		int[] rightSelRows = rightEg.getSelectRows();
		if (rightSelRows == null || rightSelRows.length == 0) {
			return true;
		}
		int rightSelRow = rightSelRows[0];
		DynamicObject rightObj = (DynamicObject) getModel().getValue(rightPropKey, rightSelRow);
		if (null == rightObj) {
			return true;
		}
		Object pkValue = rightObj.getPkValue();
		boolean isLeftDim = Boolean
				.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
		String curDimType = (String) getModel().getValue(DIMTYPE);
		for (DimUserEdit dimUserEdit : loadedAndModifiedData) {
			if (!Objects.equals(curDimType, dimUserEdit.getDimType())) {
				continue;
			}
			Object id = null;
			if (!isLeftDim) {
				id = dimUserEdit.getDimId();
			} else {
				if (USER.equals(propKey)) {
					id = dimUserEdit.getUserId();
				} else if (ROLE.equals(propKey)) {
					id = dimUserEdit.getRoleId();
				} else if (USRGRP.equals(propKey)) {
					id = dimUserEdit.getUsrGrpId();
				}
			}
			if (Objects.equals(pkValue, id) && !dateValidate(dimUserEdit, property, rightSelRow, rowIndex, newValue)) {
				return false;
			}
		}
		return true;
	}

	private boolean dateValidate(DimUserEdit dimUserEdit, String property, int rightSelRow, int rowIndex,
			Object newValue) {
		// Applies one cell change to an edit after checking it. A new start must be strictly
		// before the row's end (equal values give compareTo 0 and are rejected). A new end must be
		// strictly after the start and not in the past. Null dates skip the checks and are stored
		// as they are. Any other property sets include-subordinate. The status becomes UPDATE
		// unless it is INSERT.
		DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
		if (DIM_STARTTIME.equals(property) || PROP_STARTTIME.equals(property)) {
			Date newStartTime = (Date) newValue;
			if (null != newStartTime) {
				// Reads the partner column on the same grid: a dimension start pairs with the
				// dimension end, and a subject start with the subject end.
				String endTimePropKey = DIM_STARTTIME.equals(property) ? DIM_ENDTIME : PROP_ENDTIME;
				Date endTime = (Date) getModel().getValue(endTimePropKey, rightSelRow);
				if (endTime != null && newStartTime.compareTo(endTime) >= 0) {
					String error = String.format(ResManager.loadKDString("第%1$s行的“生效时间”需小于“失效时间”。",
							"BizRoleAssignUserPlugin_19", SYSTEM_TYPE), rowIndex + 1);
					getView().showErrorNotification(error);
					return false;
				}
			}
			dimUserEdit.setStartTime(newStartTime);
		} else if (DIM_ENDTIME.equals(property) || PROP_ENDTIME.equals(property)) {
			Date newEndTime = (Date) newValue;
			if (null != newEndTime) {
				String startTimePropKey = DIM_ENDTIME.equals(property) ? DIM_STARTTIME : PROP_STARTTIME;
				Date startTime = (Date) getModel().getValue(startTimePropKey, rightSelRow);
				if (startTime != null && newEndTime.compareTo(startTime) <= 0) {
					String error = String.format(ResManager.loadKDString("第%1$s行的“失效时间”需大于“生效时间”。",
							"BizRoleAssignUserPlugin_20", SYSTEM_TYPE), rowIndex + 1);
					getView().showErrorNotification(error);
					return false;
				}
				// Compared against the server clock at the moment of the edit.
				if (newEndTime.before(new Date())) {
					String error = String.format(ResManager.loadKDString("第%1$s行的“失效时间”需大于当前时间。",
							"BizRoleAssignUserPlugin_18", SYSTEM_TYPE), rowIndex + 1);
					getView().showErrorNotification(error);
					return false;
				}
			}
			dimUserEdit.setEndTime((Date) newValue);
		} else {
			dimUserEdit.setIncludeSub((Boolean) newValue);
		}
		if (!DimUserEdit.DataStatus.INSERT.equals(dataStatus)) {
			dimUserEdit.setDataStatus(DimUserEdit.DataStatus.UPDATE);
		}
		return true;
	}

	/**
	 * 校验左侧是否已选择数据，通过时返回主体分录中的所有id
	 *
	 * @return 校验不通过时返回null
	 */
	protected Set<String> validateOrGetCurData() {
		// With dimensions on the left and no dimension selected, it shows 'add a scope first' when
		// the current type has no control-type record, or otherwise a 'not selected' tip naming
		// that type, and returns null. In all other cases it returns the id set that the helper
		// collects from the current layout's subject grid.
		boolean isLeftDim = Boolean
				.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
		EntryGrid leftEg = (EntryGrid) getCurControl(LEFT_ENTRYGRID);
		int[] selIndexs = leftEg.getEntryState().getSelectedRows();
		if (isLeftDim && selIndexs.length == 0) {
			DynamicObject curCtrlTypeObj = QueryServiceHelper.queryOne("perm_ctrltype", "name",
					new QFilter[] {new QFilter("bizobjectid", "=", getModel().getValue(DIMTYPE))});
			if (curCtrlTypeObj == null) {
				this.getView().showErrorNotification(ResManager.loadKDString("请先新增授权范围。",
						"MultiDimAssignPermPlugin_10", SYSTEM_TYPE));
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("当前未选择“%s”。",
						"MultiDimAssignPermPlugin_9", SYSTEM_TYPE, curCtrlTypeObj.getString("name")));
			}
			return null;
		}
		return PermFormCommonUtil.getAllListIdSet(getModel(), (String) getCurControl(PROP_ENTRYGRIDKEY),
				(String) getCurControl(PROP_ENTRYDATAKEY));
	}

	/**
	 * Appends the picked dimensions as new left rows of the current type in one batch inside
	 * beginInit and endInit. Each new row gets an empty '[]' edit list unless it already has one,
	 * and the cached left-id list is extended. Ids without a Dim record are skipped. Finally it
	 * clears the right subject grid and selects a new row, for example row 3 when 3 rows existed
	 * and 2 were added.
	 */
	protected void addDimsToViewIfLeftDim(Set<String> selDimIdSet){
		// 添加维度,仅仅限于左侧分录选择维度的功能,则需要把过滤得到的维度直接添加到左侧维度分录上
		String curDimType = (String) getModel().getValue(DIMTYPE);
		List<String> leftEntryDataIds = getLeftEntryDataIds(propKey, curDimType);
		Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap();
		String emptyJson = SerializationUtils.toJsonString(new ArrayList<>(1));
		// 添加单据体数据
		getModel().beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField(LEFT_DIMTYPE, new Object[0]);
		vs.addField(LEFT_DIMNUM, new Object[0]);
		vs.addField(LEFT_DIMNAME, new Object[0]);
		List<Long> dimIdList = selDimIdSet.stream().map(Long::valueOf).collect(Collectors.toList());
		Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(dimIdList, curDimType);
		for (String dimId : selDimIdSet) {
			Dim dim = dimMap.get(Long.valueOf(dimId));
			if (dim == null) {
				continue;
			}
			vs.addRow(curDimType, dimId, dim.getDimName());
			// '[]' marks a row added with no scope yet; validateBeforeSave blocks saving if it
			// stays that way, and a later batch add removes the marker.
			loadedAndModifiedDataMap.putIfAbsent(curDimType + '$' + dimId, emptyJson);
			leftEntryDataIds.add(dimId);
		}
		((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(LEFT_DIM_ENTRY, vs);
		getModel().endInit();
		this.getPageCache().put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils
				.toJsonString(loadedAndModifiedDataMap));
		this.getView().updateView(LEFT_DIM_ENTRY);
		// Passing through a HashSet removes duplicate ids before caching; list order is not kept.
		this.getPageCache().put(PGCACHE_LEFTENTRYDATAIDS + '_' + curDimType, JSON.toJSONString(new HashSet<>(leftEntryDataIds)));
		recordKeysWillBeDeleted(PGCACHE_LEFTENTRYDATAIDS + '_' + curDimType);
		// 选择维度后清空右侧分录的内容
		getModel().deleteEntryData(RIGHT_PROP_ENTRY);
		// 选择左侧分录中新添加的第一行
		selFirstRowInLeftEg(selDimIdSet.size());
	}

	/**
	 * Reads the subject id field that matches propKey, and returns null for an unknown subject
	 * type.
	 */
	private Object getPropIdInDimUserEdit(DimUserEdit dimUserEdit){
		if (USER.equals(propKey)) {
			return dimUserEdit.getUserId();
		} else if (USRGRP.equals(propKey)) {
			return dimUserEdit.getUsrGrpId();
		} else if (ROLE.equals(propKey)) {
			return dimUserEdit.getRoleId();
		}
		return null;
	}
	/**
	 * User and user-group ids are stored as Long parsed from the id's string form, and role ids as
	 * strings.
	 */
	private void setPropIdInDimUserEdit(DimUserEdit dimUserEdit,Object id){
		if(dimUserEdit==null){
			return;
		}
		String idStr = id+"";
		if (USER.equals(propKey)) {
			 dimUserEdit.setUserId(Long.valueOf(idStr));
		} else if (USRGRP.equals(propKey)) {
			dimUserEdit.setUsrGrpId(Long.valueOf(idStr));
		} else if (ROLE.equals(propKey)) {
			dimUserEdit.setRoleId(idStr);
		}
	}

	/**
	 * 将过滤出来的id集合的维度添加到主界面上
	 *
	 * @param selDimIdSet id集合
	 */
	protected void addDimsToView(Set<String> selDimIdSet) {
		// Adds picked dimensions. With dimensions on the left, it delegates to
		// addDimsToViewIfLeftDim. With one subject selected, existing edits with the same type and
		// id are reset to defaults and marked UPDATE, and the rest are created as INSERT with the
		// default end. With several subjects selected, the additions go into the batch map. In
		// both subject cases, the dimensions are then appended to the right grid.
		boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
		String curDimType = (String) getModel().getValue(DIMTYPE);
		if (isLeftDim) {
			addDimsToViewIfLeftDim(selDimIdSet);
		} else {
			// 右侧分录添加数据
			EntryGrid propEg = getControl(LEFT_PROP_ENTRY);
			int[] selectRows = propEg.getSelectRows();
			if (selectRows.length == 1) {
				DynamicObject propEntity = (DynamicObject) getModel().getValue(LEFT_PROP, selectRows[0]);
				Object propId = propEntity.getPkValue();
				List<DimUserEdit> loadedAndModifiedData = getLoadedAndModifiedDataByLeftId(propId);
				List<String> existDimIdList = new ArrayList<>(10);
				Date defalueEndTime = DateUtil.toDate(ENDTIMECONST, "yyyy-MM-dd HH:mm:ss");
				if (!loadedAndModifiedData.isEmpty()) {
					for (DimUserEdit dimUserEdit : loadedAndModifiedData) {
						String dimId = dimUserEdit.getDimId() + "";
						String dimType = dimUserEdit.getDimType();
						if (curDimType.equals(dimType) && selDimIdSet.contains(dimId)) {
							// Re-adding a dimension that is already present resets it, even one
							// marked DELETE, turning it back into an update with default times and
							// no subordinates.
							dimUserEdit.setDataStatus(DimUserEdit.DataStatus.UPDATE);

							// 初始化默认值
							dimUserEdit.setStartTime(null);
							dimUserEdit.setEndTime(defalueEndTime);
							dimUserEdit.setIncludeSub(false);

							existDimIdList.add(dimId);
						}
					}
				}
				for (String selDimId : selDimIdSet) {
					if (existDimIdList.contains(selDimId)) {
						continue;
					}
					DimUserEdit dimUserEdit = new DimUserEdit();
					dimUserEdit.setDataStatus(DimUserEdit.DataStatus.INSERT);
					setPropIdInDimUserEdit(dimUserEdit,propId);
					dimUserEdit.setDimType(curDimType);
					dimUserEdit.setDimId(Long.valueOf(selDimId));
					dimUserEdit.setEndTime(defalueEndTime);
					loadedAndModifiedData.add(dimUserEdit);
				}
				recordLoadedAndModifiedDataToCache(propId, loadedAndModifiedData);
			} else {
				// 待批量新增的数据，key为：主体类型$主体id$主体id...，value为：维度类型$维度id的集合
				String jsonMap = this.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
				Map<String, List<String>> batchAddDataMap;
				if (StringUtils.isEmpty(jsonMap)) {
					batchAddDataMap = new HashMap<>(10);
				} else {
					batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
				}
				List<String> tempDimIdList = new ArrayList<>(selDimIdSet.size());
				for (String id : selDimIdSet) {
					// Items look like 'bos_org$100', that is, the dimension type and the dimension
					// id.
					tempDimIdList.add(curDimType + '$' + id);
				}
				StringBuilder batchAddDataKey = new StringBuilder(propKey);
				Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap();
				DynamicObjectCollection propEntityCollection = getModel().getDataEntity(true).getDynamicObjectCollection(LEFT_PROP_ENTRY);
				for (int row : selectRows) {
					DynamicObject propEntity = propEntityCollection.get(row);
					Object propId = propEntity.get(LEFT_PROP + "_id");
					// Example: subjects 5 and 7 selected under 'user' build the key 'user$5$7';
					// getAndRemoveBatchAddDataByLeftEntryId later splits such keys when a row is
					// deleted.
					batchAddDataKey.append('$').append(propId);
					String key = propKey + '$' + propId;
					String value = loadedAndModifiedDataMap.get(key);
					// 如果提交的数据是主界面点击“添加授权范围，未勾选维度并授权”，那么此处的操作是需要点击授权后，对用户/用户组/角色绑定的授权范围进行修改，而不是增加
					if ("[]".equals(value)) {
						loadedAndModifiedDataMap.remove(key);
					}
				}
				List<String> needAddBatchData = batchAddDataMap.computeIfAbsent(batchAddDataKey.toString(),
						k -> new ArrayList<>(10));
				needAddBatchData.addAll(tempDimIdList);
				this.getPageCache().put(PGCACHE_BATCHADDDATAMAP, SerializationUtils.toJsonString(batchAddDataMap));
				this.getPageCache().put(PGCACHE_LOADEDANDMODIFIEDDATAMAP,
						SerializationUtils.toJsonString(loadedAndModifiedDataMap));
			}

			getModel().beginInit();
			TableValueSetter vs = new TableValueSetter();
			vs.addField(RIGHT_DIMTYPE, new Object[0]);
			vs.addField(RIGHT_DIMNUM, new Object[0]);
			vs.addField(RIGHT_DIMNAME, new Object[0]);
			List<Long> dimIdList = selDimIdSet.stream().map(Long::valueOf).collect(Collectors.toList());
			Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(dimIdList, curDimType);
			// Rows are created from dimMap, so dimensions without a record are not added to the
			// grid.
			for (Map.Entry<Long, Dim> entry : dimMap.entrySet()) {
				Dim dim = entry.getValue();
				if (dim != null) {
					vs.addRow(curDimType, entry.getKey(), dim.getDimName());
				}
			}
			((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(RIGHT_DIM_ENTRY, vs);
			getModel().endInit();
			this.getView().updateView(RIGHT_DIM_ENTRY);
		}
	}

	/**
	 * 添加用户/角色/用户组
	 *
	 * @param selPropIdSet 选中的主体id集合
	 */
	protected void addPropsToView(Set<String> selPropIdSet) {
		// Adds picked subjects. With subjects on the left, they become new left rows with '[]'
		// markers and the first new row is selected. With one dimension selected on the left,
		// matching edits are reset and marked UPDATE, and the rest are created as INSERT. With
		// several dimensions selected, the additions go into the batch map under
		// 'type$id1$id2...'. In both dimension cases, the subjects are then appended to the right
		// grid.
		boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
		String curDimType = (String) getModel().getValue(DIMTYPE);
		if (!isLeftDim) {
			// 获取已经缓存的map(key为：分录id  value为：该分录所关联的左侧和右侧分录已修改的数据+右侧分录未修改,从后台加载的数据):
			List<String> leftEntryDataIds = getLeftEntryDataIds(propKey, null);
			Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap();
			String emptyJson = SerializationUtils.toJsonString(new ArrayList<>(1));
			// 添加单据体数据
			getModel().beginInit();
			TableValueSetter vs = new TableValueSetter();
			vs.addField(LEFT_PROP, new Object[0]);
			for (String selPropId : selPropIdSet) {
				vs.addRow(selPropId);
				loadedAndModifiedDataMap.putIfAbsent(propKey + '$' + selPropId, emptyJson);
				leftEntryDataIds.add(selPropId);
			}

			((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(LEFT_PROP_ENTRY, vs);
			getModel().endInit();
			this.getPageCache().put(PGCACHE_LOADEDANDMODIFIEDDATAMAP,
					SerializationUtils.toJsonString(loadedAndModifiedDataMap));
			this.getView().updateView(LEFT_PROP_ENTRY);
			this.getPageCache().put(PGCACHE_LEFTENTRYDATAIDS + '_' + propKey, JSON.toJSONString(new HashSet<>(leftEntryDataIds)));
			recordKeysWillBeDeleted(PGCACHE_LEFTENTRYDATAIDS + '_' + propKey);

			getModel().deleteEntryData(RIGHT_DIM_ENTRY);
			selFirstRowInLeftEg(selPropIdSet.size());
		} else {
			EntryGrid dimEg = getControl(LEFT_DIM_ENTRY);
			int[] selectRows = dimEg.getSelectRows();
			if (selectRows.length == 1) {
				DynamicObject dimEntity = (DynamicObject) getModel().getValue(LEFT_DIMNUM, selectRows[0]);
				Long dimId = (Long) dimEntity.getPkValue();
				List<DimUserEdit> loadedAndModifiedData = getLoadedAndModifiedDataByLeftId(dimId);
				List<String> existPropIdList = new ArrayList<>(10);
				Date defalueEndTime = DateUtil.toDate(ENDTIMECONST, "yyyy-MM-dd HH:mm:ss");
				if (!loadedAndModifiedData.isEmpty()) {
					for (DimUserEdit dimUserEdit : loadedAndModifiedData) {
						String propId = getPropIdInDimUserEdit(dimUserEdit) + "";
						// The dimension type is not compared, because this list is already stored
						// under the current type and dimension id.
						if ( selPropIdSet.contains(propId)) {
							dimUserEdit.setDataStatus(DimUserEdit.DataStatus.UPDATE);

							// 重新初始化默认值
							dimUserEdit.setStartTime(null);
							dimUserEdit.setEndTime(defalueEndTime);
							dimUserEdit.setIncludeSub(false);

							existPropIdList.add(propId);
						}
					}
				}
				for (String selPropId : selPropIdSet) {
					if (existPropIdList.contains(selPropId)) {
						continue;
					}
					DimUserEdit dimUserEdit = new DimUserEdit();
					dimUserEdit.setDataStatus(DimUserEdit.DataStatus.INSERT);
					dimUserEdit.setDimId(dimId);
					dimUserEdit.setDimType(curDimType);
					setPropIdInDimUserEdit(dimUserEdit,selPropId);
					dimUserEdit.setEndTime(defalueEndTime);
					loadedAndModifiedData.add(dimUserEdit);
				}
				recordLoadedAndModifiedDataToCache(dimId, loadedAndModifiedData);
			} else {
				// 待批量新增的数据，key为：维度类型$维度id$维度id...，value为：主体类型$主体id的集合
				String jsonMap = this.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
				Map<String, List<String>> batchAddDataMap;
				if (StringUtils.isEmpty(jsonMap)) {
					batchAddDataMap = new HashMap<>(10);
				} else {
					batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
				}
				StringBuilder batchAddDataKey = new StringBuilder(curDimType);
				List<String> tempPropIdList = new ArrayList<>(selPropIdSet.size());
				for (String id : selPropIdSet) {
					tempPropIdList.add(propKey + '$' + id);
				}
				Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap();
				DynamicObjectCollection dimEntityCollection = getModel().getDataEntity(true)
						.getDynamicObjectCollection(LEFT_DIM_ENTRY);
				for (int row : selectRows) {
					DynamicObject dimEntity = dimEntityCollection.get(row);
					// Reads the raw id column of the dimension field rather than the referenced
					// object.
					Long dimId = (Long) dimEntity.getLong("left_dimnum_id");
					batchAddDataKey.append('$').append(dimId);
					String key = curDimType + '$' + dimId;
					String value = loadedAndModifiedDataMap.get(key);
					// 如果提交的数据是主界面点击“添加授权范围，未勾选维度并授权”，那么此处的操作是需要点击授权后，对用户/用户组/角色绑定的授权范围进行修改，而不是增加
					if ("[]".equals(value)) {
						loadedAndModifiedDataMap.remove(key);
					}
				}
				List<String> needAddBatchData = batchAddDataMap.computeIfAbsent(batchAddDataKey.toString(),
						k -> new ArrayList<>(10));
				needAddBatchData.addAll(tempPropIdList);
				this.getPageCache().put(PGCACHE_BATCHADDDATAMAP, SerializationUtils.toJsonString(batchAddDataMap));
				this.getPageCache().put(PGCACHE_LOADEDANDMODIFIEDDATAMAP,
						SerializationUtils.toJsonString(loadedAndModifiedDataMap));
			}

			// 添加右侧主体分录数据
			getModel().beginInit();
			TableValueSetter vs = new TableValueSetter();
			vs.addField(RIGHT_PROP, new Object[0]);
			for (String propId : selPropIdSet) {
				vs.addRow(propId);
			}
			((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(RIGHT_PROP_ENTRY, vs);
			getModel().endInit();
			this.getView().updateView(RIGHT_PROP_ENTRY);

		}
	}

	/**
	 * 获取管理员管辖范围内的所有身份
	 *
	 * @return null表示管辖所有，否则为管辖范围内的身份
	 */
	protected List<Long> getAdminChargeUser() {
		// Returns null when the current user is not an administrator or manages all users, and
		// otherwise the managed user ids; a null result therefore means no restriction.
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

	protected List<Long> getAdminChargeOrgAndBizUnit(String curDimType) {
		// Restricts only organizations, and only when the show-only-managed option is on;
		// otherwise it returns null, meaning no filtering.
		if ("bos_org".equals(curDimType) && PermCommonUtil.isEnableJustShowAdminCharged()) {
			return getAdminChargeOrgAndBizUnit();
		}
		return null;
	}

	protected void removeUnChargeOrg(String curDimType,List<Long> dimList) {
		// Filters dimList in place to managed organizations; for example, [1,2,3] with managed
		// [2,3,4] leaves [2,3]. Nothing changes when the scope is null.
		if(dimList == null || dimList.isEmpty()) {
			return;
		}
		List<Long> hasPermOrgs = getAdminChargeOrgAndBizUnit(curDimType);
		if(hasPermOrgs != null) {
			// 过滤管理员的管辖范围范围
			dimList.removeIf(k -> !hasPermOrgs.contains(k));
		}
	}

	private List<Long> getAdminChargeOrgAndBizUnit() {
		// Returns null for non-administrators and for administrators with all-organization
		// permission.
		List<Long> chargeUserList = null;
		long currUserId = RequestContext.get().getCurrUserId();
		boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
		if (adminUser) {
			HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
			if (!adminChargeOrgAndBizUnit.hasAllOrgPerm()) {
				chargeUserList = adminChargeOrgAndBizUnit.getHasPermOrgs();
			}
		}
		return chargeUserList;
	}

	/**
	 * 获取左侧分录的数据id集合
	 *
	 * @param prop    主体类型：role/user/usrgrp
	 * @param dimType 维度类型
	 * @return 返回左侧分录的集合
	 */
	@SuppressWarnings("unchecked")
	protected List<String> getLeftEntryDataIds(String prop, String dimType) {
		// Returns the ids that belong in the left grid, cached under PGCACHE_LEFTENTRYDATAIDS, '_'
		// and a key that is the current dimension type with dimensions on the left and prop
		// otherwise. On a miss, role subjects query by the form's user or user group, and user and
		// user-group subjects query by the role. An empty dimType loads subject ids; otherwise it
		// loads dimension ids of that type. A missing anchor returns an empty list without
		// caching.
		String key = Boolean
				.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM)) ?
				(String) getModel().getValue(DIMTYPE) : prop;
		String leftEntryDataIdsJson = getPageCache().get(PGCACHE_LEFTENTRYDATAIDS + '_' + key);
		if (StringUtils.isNotEmpty(leftEntryDataIdsJson)) {
			return JSON.parseArray(leftEntryDataIdsJson, String.class);
		}
		Set<String> leftEntryDataIds = new LinkedHashSet<>(10);
		if (ROLE.equals(prop)) {// 主体为角色，根据当前用户或用户组查询
			// A value under curFormIsUsrGrp switches the role branch from the form's user to its
			// user group.
			String curFormIsUsrGrp = getPageCache().get("curFormIsUsrGrp");
			if (StringUtils.isEmpty(curFormIsUsrGrp)) {
				DynamicObject user = (DynamicObject) getModel().getValue(USER);
				if (user == null) {
					return new ArrayList<>(1);
				}
				long userId = user.getLong("id");
				if (StringUtils.isEmpty(dimType)) {
					// 根据权限控制类型的设置过滤
					String sql = "select ur.froleid from t_perm_userrole ur join t_perm_ctrltype ct on (ur.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') where ur.fuserid = ?";
					// The LinkedHashSet keeps the query order and removes role ids that appear in
					// several assignments.
					leftEntryDataIds = DB.query(DBRoute.permission, sql, new Object[]{userId},
							resultSet -> {
								Set<String> tempResult = new LinkedHashSet<>(10);
								while (resultSet.next()) {
									// 获取这个用户拥有的所有角色
									tempResult.add(resultSet.getString("froleid"));
								}
								return tempResult;
							});
				} else {
					String sql = "select forgid from t_perm_userrole where fdimtype = ? and fuserid = ? order by forgid asc ";
					leftEntryDataIds = DB.query(DBRoute.permission, sql, new Object[]{dimType, userId},
							resultSet -> {
								Set<String> tempResult = new LinkedHashSet<>(10);
								while (resultSet.next()) {
									tempResult.add(resultSet.getLong("forgid") + "");
								}
								return tempResult;
							});
				}
			} else {
				DynamicObject usrGrp = (DynamicObject) getModel().getValue(USRGRP);
				if (usrGrp == null) {
					return new ArrayList<>(1);
				}
				long usrGrpId = usrGrp.getLong("id");
				if (StringUtils.isEmpty(dimType)) {
					// 根据权限控制类型的设置过滤
					String sql = "select ugr.froleid from t_perm_usrgrprole ugr join t_perm_ctrltype ct on (ugr.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') where ugr.fusrgrpid = ?";
					leftEntryDataIds = DB.query(DBRoute.permission, sql, new Object[]{usrGrpId},
							resultSet -> {
								Set<String> tempResult = new LinkedHashSet<>(10);
								while (resultSet.next()) {
									// 获取这个用户组拥有的所有角色
									tempResult.add(resultSet.getString("froleid"));
								}
								return tempResult;
							});
				} else {
					String sql = "select fdimid from t_perm_usrgrprole where fdimtype = ? and fusrgrpid = ? order by fdimid asc ";
					leftEntryDataIds = DB.query(DBRoute.permission, sql, new Object[]{dimType, usrGrpId},
							resultSet -> {
								Set<String> tempResult = new LinkedHashSet<>(10);
								while (resultSet.next()) {
									tempResult.add(resultSet.getLong("fdimid") + "");
								}
								return tempResult;
							});
				}
			}
		} else if (USER.equals(prop)) {
			DynamicObject role = (DynamicObject) getModel().getValue(ROLE);
			if (role == null) {
				return new ArrayList<>(1);
			}
			String roleId = role.getString("id");
			if (StringUtils.isEmpty(dimType)) {
				Set<Long> roleAssignUser = OrgUserHelper.getRoleAssignUser(roleId, false);
				leftEntryDataIds = roleAssignUser.stream().map(k -> k + "")
						.collect(Collectors.toCollection(LinkedHashSet::new));
			} else {
				Map<String, Set<Long>> roleAssignDimMap = OrgUserHelper.getRoleAssignDim(roleId, dimType);
				Set<Long> roleAssignDim = roleAssignDimMap.get(dimType);
				if (roleAssignDim != null) {
					leftEntryDataIds = roleAssignDim.stream().map(k -> k + "")
							.collect(Collectors.toCollection(LinkedHashSet::new));
				}
			}
		} else if (USRGRP.equals(prop)) {
			DynamicObject role = (DynamicObject) getModel().getValue(ROLE);
			if (role == null) {
				return new ArrayList<>(1);
			}
			String roleId = role.getString("id");
			if (StringUtils.isEmpty(dimType)) {
				// 根据权限控制类型的设置过滤
				String sql = "select ugr.fusrgrpid from t_perm_usrgrprole ugr join t_perm_ctrltype ct on (ugr.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') where ugr.froleid = ?";
				leftEntryDataIds = DB.query(DBRoute.permission, sql, new Object[]{roleId},
						resultSet -> {
							Set<String> tempResult = new LinkedHashSet<>(10);
							while (resultSet.next()) {
								// 获取分配了这个角色的所有用户组
								tempResult.add(resultSet.getString("fusrgrpid"));
							}
							return tempResult;
						});
			} else {
				String sql = "select fdimid from t_perm_usrgrprole where fdimtype = ? and froleid = ? order by fdimid asc ";
				leftEntryDataIds = DB.query(DBRoute.permission, sql, new Object[]{dimType, roleId},
						resultSet -> {
							Set<String> tempResult = new LinkedHashSet<>(10);
							while (resultSet.next()) {
								tempResult.add(resultSet.getLong("fdimid") + "");
							}
							return tempResult;
						});
			}
		}

		// The result is cached even when empty, so later calls skip the database until the key is
		// purged.
		getPageCache().put(PGCACHE_LEFTENTRYDATAIDS + '_' + key, JSON.toJSONString(leftEntryDataIds));
		recordKeysWillBeDeleted(PGCACHE_LEFTENTRYDATAIDS + '_' + key);
		return new ArrayList<>(leftEntryDataIds);
	}

	/**
	 * When unsaved changes exist, returns true and shows a Yes/No confirm tied to callBackId; the
	 * caller then cancels its own action, and confirmCallBack continues it on Yes. An unknown id
	 * shows an empty message.
	 */
	protected boolean ifDataChanged(String callBackId) {
		String dataChanged = getPageCache().get(PGCACHE_DATACHANGED);
		if ("true".equals(dataChanged)) {
			String info = "";
			switch (callBackId) {
				case CALLBCKID_CLOSE:
					info = ResManager.loadKDString("数据已经改变，是否继续退出？", "MultiDimAssignPermPlugin_23",
							SYSTEM_TYPE);
					break;
				case CALLBCKID_ROLENUM:
					info = ResManager.loadKDString("数据已经改变，是否继续切换角色？", "MultiDimAssignPermPlugin_24",
							SYSTEM_TYPE);
					break;
				case CALLBCKID_USER:
					info = ResManager.loadKDString("数据已经改变，是否继续切换用户？", "MultiDimAssignPermPlugin_25",
							SYSTEM_TYPE);
					break;
				case CALLBCKID_USRGRP:
					info = ResManager.loadKDString("数据已经改变，是否继续切换用户组？", "MultiDimAssignPermPlugin_26",
							SYSTEM_TYPE);
					break;
				default:
					break;
			}
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId,
					this);
			getView().showConfirm(info, MessageBoxOptions.YesNo, confirmCallBacks);
			return true;
		} else {
			return false;
		}

	}

	/**
	 * On Yes: closing releases the lock and closes the client form, while the user and role ids
	 * reopen their F7 through a simulated click. Any other answer does nothing.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		MessageBoxResult result = messageBoxClosedEvent.getResult();

		if (!result.equals(MessageBoxResult.Yes)) {
			return;
		}
		switch (callBackId) {
			case CALLBCKID_CLOSE:
				// 关闭客户端默认页面
				release();
				PermFormCommonUtil.closeClientForm(this.getView());
				break;
			case CALLBCKID_USER:
				BasedataEdit userF7 = getControl(USER);
				userF7.click();
				break;
			case CALLBCKID_ROLENUM:
				BasedataEdit roleF7 = getControl(ROLE);
				roleF7.click();
				break;
			default:
				break;
		}
	}

	/**
	 * Closing is cancelled with a confirm while changes are unsaved; otherwise the edit lock is
	 * released right away.
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if (ifDataChanged(CALLBCKID_CLOSE)) {
			e.setCancel(true);
		} else {
			// 关闭window弹窗时，释放锁
			release();
		}
	}

	// 关闭window弹窗时释放锁
	private void release() {
		// Releases the lock taken for edit-mode pages, reading the locked id from the page id. For
		// user and user-group subjects, the role id is the text before the first '-'. For role
		// subjects, it is the third '|'-separated part, so 'a|b|9' gives 9; on the
		// user-assigns-role form that id's editing mark is also cleared.
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		if (formShowParameter.getStatus().equals(OperationStatus.EDIT)) {
			if (USER.equals(propKey) || USRGRP.equals(propKey)) {
				String roleId = getView().getPageId().split("-")[0];
				if (USER.equals(propKey)) {
					MutexHelper.release("perm_role", OPER_KEY_DONOTHING_ROLEASSIGNORGUSER, roleId);
				} else {
					MutexHelper.release("perm_role", OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP, roleId);
				}
			} else if (ROLE.equals(propKey)) {
				String userId = getView().getPageId().split("\\|")[2];
				String formId = formShowParameter.getFormId();
				if("perm_userassignrole_multi".equals(formId)){
					MutexHelper.release("bos_usergroup_user", OPER_KEY_ASSIGNROLE, userId);
					UserHelper.delEditingPermUserId(Lists.newArrayList(userId+""));
				}else{
					MutexHelper.release("bos_usrgrp", OPER_KEY_ASSIGNROLE, userId);
				}
			}
		}
	}

	/**
	 * 检查当前身份是不是管理员管辖范围内的。如果是，则再分录中选中勾掉管辖范围外的，并且提示。
	 *
	 * @param isCheckOrg 当前数据是组织吗
	 * @param opName     操作名称，如：删除、设置全分配、授权
	 * @return true：当前身份在管辖范围外，查了一条。false：（当前身份在管辖范围内，查了所有）或（当前身份不是管理员）。
	 */
	protected boolean checkAdminChargeAndHint(String opName, boolean isCheckOrg) {
		// Acts only for administrators whose form was not opened as special user. Organization
		// mode checks the selected rows of the dimension grid and returns false for types other
		// than 'bos_org'; the other mode checks the selected rows of the current subject grid.
		// rows[0] holds managed rows and rows[1] unmanaged rows. With unmanaged rows, a single
		// selection cancels; several selected rows are narrowed to the managed ones, or cancel
		// when none remain.
		boolean setCancel = false;
		long currUserId = RequestContext.get().getCurrUserId();
		boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
		if (adminUser && !"true".equals(this.getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser"))) {
			int[] selectRows = new int[0];
			int[][] rows = new int[0][];
			EntryGrid entryGrid;
			if (isCheckOrg) {
				boolean isOrgDimType = "bos_org".equals(getModel().getValue(DIMTYPE));
				if (!isOrgDimType) {// 如果不是组织，则不检测
					return false;
				}
				entryGrid = (EntryGrid) getCurControl(DIM_ENTRYGRID);
				selectRows = entryGrid.getSelectRows();
				rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(getModel(), getView(), null, (String) getCurControl(DIM_ENTRYDATAKEY), selectRows, currUserId, opName);
			} else {
				boolean isLeftDim = Boolean
						.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
				entryGrid = isLeftDim ? getControl(RIGHT_PROP_ENTRY) : getControl(LEFT_PROP_ENTRY);
				selectRows = entryGrid.getSelectRows();
				rows = new PermissionServiceImpl().checkAdminChargeUsersAndHint(getModel(), getView(), entryGrid.getEntryKey(), null, (String) getCurControl(PROP_ENTRYDATAKEY), selectRows, currUserId, opName);
			}
			// rows[1]不为空，说明存在当前管理员不能管控的数据
			if (rows[1] != null) {
				// 如果是选择了一行，则直接阻止该事件
				if (selectRows.length != 1) {
					// The selection is cleared and only managed rows are selected again, with the
					// first of them as the focused row.
					entryGrid.clearEntryState();
					if (rows[0] != null) {
						entryGrid.selectRows(rows[0], rows[0][0]);
					} else {// 可以管控的数据为0
						setCancel = true;
					}
				} else {
					setCancel = true;
				}
			}
			return setCancel;
		}
		return false;
	}

	/**
	 * Runs the organization scope check before dimension deletes in both layouts and, with
	 * dimensions on the left, before subject add and delete and the two include-all items. The
	 * check acts only for 'bos_org'; all other items pass unchecked.
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		String opName = null;
		// 维度分录的删除
		if (BARITEM_RIGHT_DIM_DELETE.equals(itemKey) || BARITEM_LEFT_DIM_DELETE.equals(itemKey)) {
			opName = ResManager.loadKDString("删除", "MultiDimAssignPermPlugin_27", SYSTEM_TYPE);
		}
		boolean isLeftDim = Boolean
				.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
		// 工具栏的控制
		if (isLeftDim) {
			if (BARITEM_RIGHT_PROP_ADD.equals(itemKey)) {
				opName = ResManager.loadKDString("添加%s", "MultiDimAssignPermPlugin_28", SYSTEM_TYPE,
						propName);
			} else if (BARITEM_RIGHT_PROP_DELETE.equals(itemKey)) {
				opName = ResManager.loadKDString("删除%s", "MultiDimAssignPermPlugin_29", SYSTEM_TYPE,
						propName);
			} else if (itemKey.contains("all_include")) {
				opName = ResManager.loadKDString("设置全分配", "MultiDimAssignPermPlugin_30", SYSTEM_TYPE,
						propName);
			} else if (itemKey.contains("all_notinclude")) {
				opName = ResManager.loadKDString("设置全不分配", "MultiDimAssignPermPlugin_31", SYSTEM_TYPE,
						propName);
			}
		}
		if (opName == null) {
			return;
		}
		evt.setCancel(checkAdminChargeAndHint(opName, true));
	}

	/**
	 * 如果启用单组织,处理完页签选择后则直接获取该单组织的id,并且选择用户明细第一行
	 *
	 * @param dataModel   数据模型
	 * @param curCtrlType 需要加载的维度类型，如：bos_org
	 */
	protected void handleIfIsSingleOrg(IDataModel dataModel, String curCtrlType) {
		// For single-organization mode, creates one left dimension row for the root organization,
		// fills its type, id and name, makes it the current row and selects it. If the root
		// organization has no dimension record, the method returns before filling or selecting the
		// row.
		int newRowIndex = dataModel.createNewEntryRow(LEFT_DIM_ENTRY);
		Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
		List<Long> orgIdList = new ArrayList<>(1);
		orgIdList.add(rootOrgId);
		Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMap(orgIdList, curCtrlType, null);
		DynamicObject dimObj = dimMap.get(rootOrgId);
		if (null == dimObj) {
			return;
		}
		dataModel.setValue(LEFT_DIMTYPE, curCtrlType, newRowIndex);
		dataModel.setValue(LEFT_DIMNUM, rootOrgId, newRowIndex);
		dataModel.setValue(LEFT_DIMNAME, dimObj.getString("name"), newRowIndex);

		dataModel.setEntryCurrentRowIndex(LEFT_DIM_ENTRY, newRowIndex);
		this.getView().updateView(LEFT_DIM_ENTRY);
		this.selFirstRowInLeftEg();
	}

	/**
	 * 选择左侧分录第一行
	 */
	protected void selFirstRowInLeftEg() {
		// Selects and clicks row 0 when the current left grid has any rows, so row-click handling
		// runs for it.
		EntryGrid leftEg = (EntryGrid) getCurControl(LEFT_ENTRYGRID);
		int entryCount = getModel().getEntryRowCount((String) getCurControl(LEFT_ENTRYGRIDKEY));
		if (entryCount > 0) {
			leftEg.selectRows(0);
			leftEg.entryRowClick(0);
		}
	}

	/**
	 * 选择左侧分录倒数size行
	 *
	 * @param size 要选择的维度/角色数
	 */
	protected void selFirstRowInLeftEg(int size) {
		// Targets the first of the last size rows; for example, 7 rows after adding 3 gives row 4.
		EntryGrid leftEg = (EntryGrid) getCurControl(LEFT_ENTRYGRID);
		int entryCount = getModel().getEntryRowCount((String) getCurControl(LEFT_ENTRYGRIDKEY));
		if (entryCount > 0) {
			leftEg.selectRows(entryCount - size);
			leftEg.entryRowClick(entryCount - size);
		}
	}
}
