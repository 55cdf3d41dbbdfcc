/*
 * Drives several permission query report forms and picks its behaviour by the current view's
 * entity id. initialize fills fieldNumMap, which maps logical names such as "selectdimtype" or
 * "orgfilter" to this report's real field keys, and every later handler reads field keys through
 * it. The selected dimension type decides whether the organization filter or the generic dimension
 * filter is shown; initialize, afterCreateNewData, propertyChanged and afterSetModelValue keep
 * that choice in step, using the page-cache flags "pgcache_skip" and "pgcache_hyperlink_dimtype"
 * to pass state between events and from a parent page to the page it opens. verifyQuery limits
 * filter counts before a query runs, packageData and preProcessExportData rework rows, and
 * hyperLinkClick on the overview report opens a direct-grant form or another report with its
 * filters filled in.
 */
package kd.bos.permission.formplugin.query;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ComboReportColumn;
import kd.bos.entity.report.DateTimeReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.domainmodel.ElementType;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermQueryReportUtil;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 权限报表跳转表单插件
 */
public class PermReportFormPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

	private static Log logger = LogFactory.getLog(PermReportFormPlugin.class);

	/**
	 * Entity ids of the report forms; each handler compares them with getView().getEntityId() to
	 * pick its branch.
	 */
	private static final String USERPERM_OVERVIEW_REPORT = "userperm_overview_report"; //用户权限概览报表
	private static final String USER_PERM_REPORT = "userspermreport"; //用户权限报表
	private static final String PERM_FIELDPERM_REPORT = "perm_fieldperm_report"; //字段权限报表
	private static final String PERM_DATARULE_REPORT = "perm_datarule_report"; //数据规则报表
	private static final String ROLE_PERM_REPORT = "role_perm_report"; //角色权限报表
	private static final String BIZROLE_PERM_REPORT = "bizrole_perm_report"; //业务角色权限报表
	private static final String OPERATIONRULE_PERM_REPORT = "operationrule_perm_report"; //操作规则报表

	/**
	 * Row column keys; these two columns are also kept out of sorting and filtering.
	 */
	private static final String FUNC_PERMITEM = "funcpermitem";//功能
	private static final String DATARULE_PERMITEM = "datarulepermitem";//数据规则


	private static final String PERMSTATUS = "permstatus"; //权限类型
    private static final String ENTITY = "entity";
    private static final String USERID = "userid";
    private static final String WORKNUMBER = "worknumber";



	/**
	 * Filled by initialize for this page's entity id, and read by most other methods afterwards; a
	 * logical name missing from it yields null from get.
	 */
	private Map<String,String> fieldNumMap = new HashMap<>(10);
    
	/**
	 *
	 * @param list 列排序
	 */
	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> list) {
		try{
			super.setSortAndFilter(list);
			// Every column except the listed keys gets sort and filter turned on; listed columns
			// keep whatever the superclass set.
			for (SortAndFilterEvent event : list) {
				String columnName = event.getColumnName();
				//以下列不开启排序与过滤
				if (!ENTITY.equals(columnName)&& !FUNC_PERMITEM.equals(columnName)
						&& !DATARULE_PERMITEM.equals(columnName)
						&& !USERID.equals(columnName)
						&& !WORKNUMBER.equals(columnName)
						&& !"isforbidden".equals(columnName)
						&& !"islocked".equals(columnName)
				) {
					event.setSort(true);
					event.setFilter(true);
				}
			}
		}catch (Exception e){
			// Logs and rethrows, so the framework still sees the failure; the other handlers wrap
			// their bodies the same way.
			logger.warn("权限报表跳转错误临时排查日志", e);
			throw e;
		}

	}


	@Override
	public void initialize() {
		try{
			super.initialize();
			String entityId = this.getView().getEntityId();
			// The map must be loaded before any early return, because role and operation-rule
			// reports still need it for filters and verification.
			PermQueryReportUtil.loadFieldNumMap(fieldNumMap, entityId);
			// These two reports have no dimension-type selector, so the dropdown setup below is
			// skipped for them.
			if (ROLE_PERM_REPORT.equals(entityId) || OPERATIONRULE_PERM_REPORT.equals(entityId)){
				return;
			}

			// 此时还未从缓存中获取selectdimtype，有可能加载为空
			String dimTypeField = fieldNumMap.get("selectdimtype");
			String selDimType;
			try {
				// When no type is stored yet, organization is forced, and "pgcache_skip" makes the
				// propertyChanged raised by this setValue return early and consume the flag
				// instead of running change2ChoosedDimType.
				selDimType = (String) this.getModel().getValue(dimTypeField);
				if (null == selDimType) {
					// 此时主要为了初始化itemClassType
					// 防止单据初始化时无selectDimType
					selDimType = "bos_org";
					this.getPageCache().put("pgcache_skip", "true");
					this.getModel().setValue(dimTypeField, "bos_org");
				}
			} catch (Exception e){
				// If the value cannot be read, organization is used only to pick the item type;
				// nothing is written to the model.
				selDimType = "bos_org";
			}

			//如果是超链接联查进来的,看能否获取到父ID
			IFormView parentView = this.getView().getParentView();
			if (parentView != null) {
				String hyperlinkDimtype = parentView.getPageCache().get("pgcache_hyperlink_dimtype");
				if (StringUtils.isNotEmpty(hyperlinkDimtype)) {
					selDimType = hyperlinkDimtype;
				}
			}

			// Points the ItemClassType property at the chosen entity's metadata so its dropdown
			// lists that entity; unknown metadata only logs at debug level and leaves the property
			// as it was.
			ItemClassTypeProp ictp = (ItemClassTypeProp) this.getModel().getProperty(dimTypeField);
			if (null != ictp) {
				// 此时才设置下拉
				MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(selDimType);
				if (null != mainEntityType) {
					ictp.setItemType(mainEntityType);
				} else {
					logger.debug("PermReportFormPlugin: dimtype=" + selDimType + " MainEntityType is null");
				}
			}
		}catch (Exception e){
			logger.warn("权限报表跳转错误临时排查日志", e);
			throw e;
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		try{

			super.afterCreateNewData(e);

			String entityId = this.getView().getEntityId();
			if (ROLE_PERM_REPORT.equals(entityId) || OPERATIONRULE_PERM_REPORT.equals(entityId)){
				return;
			}

			// 构建ItemClassType下拉
			String dimTypeField = fieldNumMap.get("selectdimtype");
			// Builds the selectable dimension types for the selector control.
			ItemClassTypeEdit selectDimTypeFields = (ItemClassTypeEdit)this.getControl(dimTypeField);
			PermCommonUtil.buildDimTypeItemClassType(selectDimTypeFields);

			// The organization filter is hidden when the system has a single organization.
			this.getView().setVisible(!(PermCommonUtil.isSingleOrg()), fieldNumMap.get("orgfilter"));

			// 如果是超链接联查进来的,读取父的分录类型并赋值给本页面
			IFormView parentView = this.getView().getParentView();
			if (parentView != null) {
				IPageCache parentViewPageCache = parentView.getPageCache();
				String dimType = parentViewPageCache.get("pgcache_hyperlink_dimtype");
				// Removed right after reading so the same parent does not push this type into a
				// later child page it opens.
				parentViewPageCache.remove("pgcache_hyperlink_dimtype");
				// A non-organization type from the parent shows the dimension filter, hides the
				// organization filter, renames the dimension filter after that type, and returns
				// without resetting the selector.
				if (dimType != null && !"bos_org".equals(dimType)) {
					this.getView().setVisible(Boolean.TRUE, fieldNumMap.get("dimfilter"));
					this.getView().setVisible(Boolean.FALSE, fieldNumMap.get("orgfilter"));
					// 更新分录查询编辑框名称
					String dimTypeName = PermCommonUtil.getDimTypeName(dimType);
					Map<String, Object> captionInfo = new HashMap<>(1);
					captionInfo.put("caption", new LocaleString(dimTypeName));
					this.getView().updateControlMetadata(fieldNumMap.get("dimfilter"), captionInfo);
					return;
				}
			}
			// 设置 此时selectdimtype=bos_org
			this.getModel().setValue(dimTypeField, "bos_org");
			this.getView().setVisible(Boolean.FALSE, fieldNumMap.get("dimfilter"));
		}catch (Exception ex){
			logger.warn("权限报表跳转错误临时排查日志", ex);
			throw ex;
		}
	}


	@Override
	public void registerListener(EventObject e) {
		try{
			super.registerListener(e);

			// 注册F7过滤
			BasedataEdit cloudF7				= (BasedataEdit)this.getControl(fieldNumMap.get("cloudfilter"));
			BasedataEdit appF7				= (BasedataEdit)this.getControl(fieldNumMap.get("appfilter"));
			BasedataEdit entityF7				= (BasedataEdit)this.getControl(fieldNumMap.get("entityfilter"));
			BasedataEdit permItemF7				= (BasedataEdit)this.getControl(fieldNumMap.get("permitemfilter"));
			BasedataEdit userF7				= (BasedataEdit)this.getControl(fieldNumMap.get("userfilter"));
			// The five F7 edits are handed over together with the model and field map so
			// addF7Filter can set their lookup filters.
			PermQueryReportUtil.addF7Filter(cloudF7, appF7, entityF7, permItemF7, userF7, getModel(), fieldNumMap);

			// Only the overview report listens for hyperlink clicks, so hyperLinkClick runs only
			// there.
			if (USERPERM_OVERVIEW_REPORT.equals(this.getView().getEntityId())){
				ReportList list = (ReportList) this.getControl("reportlistap");
				list.addHyperClickListener(this);
			}

		}catch (Exception ex){
			logger.warn("权限报表跳转错误临时排查日志", ex);
			throw ex;
		}
	}


	public void propertyChanged(PropertyChangedArgs e) {
		try{
			// 跳过标记检查
			if ("true".equals(this.getPageCache().get("pgcache_skip"))) {
				this.getPageCache().remove("pgcache_skip");
				return;
			}

			String propName = e.getProperty().getName();
			if (propName.equals(fieldNumMap.get("selectdimtype"))) {
				// Only the first change entry is read; its value becomes the new dimension type.
				ChangeData newData = e.getChangeSet()[0];
				Object newValue = newData.getNewValue();

				String selDimType = newValue + "";
				change2ChoosedDimType(selDimType);
			}
		}catch (Exception ex){
			logger.warn("权限报表跳转错误临时排查日志", ex);
			throw ex;
		}
	}

	@Override
	public void afterSetModelValue(DynamicObject scheme) {
		try{
			super.afterSetModelValue(scheme);
			// 返回报表界面，初始化分录选择类型事件
			IDataModel dataModel = getModel();
			String selectdimtype = fieldNumMap.get("selectdimtype");
			// Reports whose data entity lacks the selector property skip this, which covers
			// reports without a dimension type.
			if (null != dataModel.getDataEntity() && dataModel.getDataEntity().containsProperty(selectdimtype)) {
				String selDimType = (String)dataModel.getValue(selectdimtype);
				this.change2ChoosedDimType(selDimType);
			}
		}catch (Exception e){
			logger.warn("权限报表跳转错误临时排查日志", e);
			throw e;
		}
	}

	/**
	 * Switches the filter area to the given dimension type: sets the selector's item type, clears
	 * the filter that no longer applies, and toggles visibility of the organization and dimension
	 * filters.
	 */
	private void change2ChoosedDimType(String selDimType) {
		// An empty or null type leaves the view untouched, and no loading indicator is shown.
		if (StringUtils.isEmpty(selDimType)) {
			return;
		}

		boolean isSelOrg = "bos_org".equals(selDimType);
		// 显示正在加载
		this.getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...", "PermReportFormPlugin_0",
				"bos-permission-formplugin", new Object[0])));

		String dimTypeField = fieldNumMap.get("selectdimtype");

		ItemClassTypeProp ictp = (ItemClassTypeProp) this.getModel().getProperty(dimTypeField);
		// 设置ItemClassType的动态属性值
		if (null != ictp) {
			// 此时才设置下拉
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(selDimType);
			if (null != mainEntityType) {
				ictp.setItemType(mainEntityType);
			}
		}

		// Organization: the dimension filter is cleared with 0L and the multi-select organization
		// filter gets a one-element array holding 0L.
		if (isSelOrg) {
			// 设置分录
			Object[] org = new Object[]{0L};
			// 清除
			this.getModel().setValue(fieldNumMap.get("dimfilter"), 0L);
			// 设置
			this.getModel().setValue(fieldNumMap.get("orgfilter"), org);
		} else {
			// Other types: the dimension filter caption takes the type's display name and the
			// organization filter is cleared.
			String dimTypeName = PermCommonUtil.getDimTypeName(selDimType);
			Map<String, Object> captionInfo = new HashMap<>(1);
			captionInfo.put("caption", new LocaleString(dimTypeName));
			this.getView().updateControlMetadata(fieldNumMap.get("dimfilter"), captionInfo);
			// 清除
			this.getModel().setValue(fieldNumMap.get("orgfilter"), null);
		}

		this.getView().setVisible(!isSelOrg, fieldNumMap.get("dimfilter"));
		this.getView().setVisible(isSelOrg, fieldNumMap.get("orgfilter"));

		// 加载完成
		this.getView().hideLoading();
	}

	/**
	 * 获取过滤器字段的数量
	 * 其中部分字段单独处理
	 * @param filterNum
	 * @param queryParam
	 * @return
	 */
	private int getFilterCount(String filterNum, ReportQueryParam queryParam){
		FilterInfo filter = queryParam.getFilter();
		if (fieldNumMap.get("dimfilter").equals(filterNum) || fieldNumMap.get("orgfilter").equals(filterNum)){
			String dimType = (String)this.getModel().getValue(fieldNumMap.get("selectdimtype"));
			if ("bos_org".equals(dimType)) {
				// 分录是组织
				DynamicObjectCollection orgCol = filter.getDynamicObjectCollection(fieldNumMap.get("orgfilter"));
				return orgCol == null ? 0 : orgCol.size();
			}else{
				return filter.getDynamicObject(fieldNumMap.get("dimfilter")) == null ? 0 : 1;
			}

		}else{
			DynamicObjectCollection dynamicObjectCollection = filter.getDynamicObjectCollection(filterNum);
			return dynamicObjectCollection == null ? 0 : dynamicObjectCollection.size();
		}
	}

	/**
	 * Scans the dimension filter (when containDim) and then params in order; the first filter with
	 * 1 to 10 dimension values or 1 to 100 other values makes the whole check pass at once. Empty
	 * filters and over-limit filters are collected into one error notification, and false is
	 * returned.
	 */
	private boolean verifyParam(boolean containDim, ReportQueryParam queryParam, String... params) {

		int dimMaxCount = 10;
		int otherMaxCount = 100;
		// One extra slot for the dimension filter name.
		List<String> nullParamNameList = new ArrayList<>(params.length + 1);
		StringBuilder isOverMaxMes = new StringBuilder();
		if (containDim){
			String dimType = (String)this.getModel().getValue(fieldNumMap.get("selectdimtype"));
			String dimTypeName = PermCommonUtil.getDimTypeName(dimType);
			int dimCount = getFilterCount(fieldNumMap.get("dimfilter"), queryParam);
			if (dimCount == 0){
				// Dimension name shown to the user comes from the selected type, not from a fixed
				// label.
				nullParamNameList.add(dimTypeName);
			}else if (0 < dimCount && dimCount <= dimMaxCount){
				return true;
			}else {
				isOverMaxMes.append(String.format(ResManager.loadKDString("“%1$s”数量不能超过%2$s", "PermReportFormPlugin_1",
						"bos-permission-formplugin", new Object[0]), dimTypeName, dimMaxCount)).append("，");
			}
		}
		for (String p : params) {
			int paramCount = getFilterCount(p, queryParam);
			// A key matching none of the branches keeps an empty display name.
			String paramName = "";
			if (fieldNumMap.get("userfilter").equals(p)){
				paramName = ResManager.loadKDString("用户", "PermReportFormPlugin_2",
						"bos-permission-formplugin", new Object[0]);
			}else if ("selectrole".equals(p)){
				paramName = ResManager.loadKDString("通用角色", "PermReportFormPlugin_3",
						"bos-permission-formplugin", new Object[0]);
			}else if ("selectbizrole".equals(p)){
				paramName = ResManager.loadKDString("业务角色", "PermReportFormPlugin_4",
						"bos-permission-formplugin", new Object[0]);
			} else if (fieldNumMap.get("entityfilter").equals(p)){
				paramName = ResManager.loadKDString("业务对象", "PermReportFormPlugin_5",
						"bos-permission-formplugin", new Object[0]);
			} else if (fieldNumMap.get("cloudfilter").equals(p)){
				paramName = ResManager.loadKDString("云", "PermReportFormPlugin_12",
						"bos-permission-formplugin", new Object[0]);
			} else if (fieldNumMap.get("appfilter").equals(p)){
				paramName = ResManager.loadKDString("应用", "PermReportFormPlugin_13",
						"bos-permission-formplugin", new Object[0]);
			}
			if (paramCount == 0){
				nullParamNameList.add(paramName);
			}else if (0 < paramCount && paramCount <= otherMaxCount){
				return true;
			}else{
				isOverMaxMes.append(String.format(ResManager.loadKDString("“%1$s”数量不能超过%2$s", "PermReportFormPlugin_1",
						"bos-permission-formplugin", new Object[0]), paramName, otherMaxCount)).append("，");
			}
		}

		StringBuilder mes = new StringBuilder();
		if (!nullParamNameList.isEmpty()){
			for (String nullParamName : nullParamNameList) {
				mes.append("“").append(nullParamName).append("”、");
			}
			// Drops the trailing list separator after the last quoted name.
			mes.deleteCharAt(mes.length()-1);
			boolean isAllNull;
			if (containDim){
				// With the dimension included, all empty means params.length + 1 names; for
				// example a dimension plus one user filter, both empty, gives 2 == 1 + 1, so the
				// "cannot all be empty" message is shown.
				isAllNull = (nullParamNameList.size() == (params.length + 1));
			}else{
				isAllNull = (nullParamNameList.size() == params.length);
			}
			if (isAllNull){
				mes.append(ResManager.loadKDString("不能同时为空，请至少输入一项。", "PermReportFormPlugin_6",
						"bos-permission-formplugin", new Object[0]));
				this.getView().showErrorNotification(mes.toString());
				return false;
			}else {
				// Some but not all empty: the message continues with the over-limit part, for
				// example an empty dimension and 150 users read as the dimension name, then "when
				// empty", then "users may not exceed 100".
				mes.append(ResManager.loadKDString("为空时", "PermReportFormPlugin_7",
						"bos-permission-formplugin", new Object[0])).append("，");
			}
		}
		// Replaces the trailing comma of the over-limit text with a full stop before it is
		// appended.
		isOverMaxMes.deleteCharAt(isOverMaxMes.length()-1).append("。");
		mes.append(isOverMaxMes);
		this.getView().showErrorNotification(mes.toString());
		return false;
	}


	/**
	 * @Description: 在查询前进行逻辑校验，不满足条件的直接进行提示。
	 * @param queryParam 查询条件
	 * @return boolean 是否通过校验
	 */
	public boolean verifyQuery(ReportQueryParam queryParam) {

		try{
			// Each report requires at least one filter in range from its own set; any entity id
			// not listed passes without checks.
			String entityId = this.getView().getEntityId();
			if (USERPERM_OVERVIEW_REPORT.equals(entityId)){
				return verifyParam(true, queryParam, fieldNumMap.get("userfilter"));
			}else if (USER_PERM_REPORT.equals(entityId) || PERM_FIELDPERM_REPORT.equals(entityId) || PERM_DATARULE_REPORT.equals(entityId)){
				return verifyParam(true, queryParam, fieldNumMap.get("userfilter"), fieldNumMap.get("entityfilter"));
			}else if (ROLE_PERM_REPORT.equals(entityId)){
				return verifyParam(false, queryParam,  "selectrole", fieldNumMap.get("entityfilter"));
			}else if (BIZROLE_PERM_REPORT.equals(entityId)){
				return verifyParam(true, queryParam,  "selectbizrole", fieldNumMap.get("entityfilter"));
			}else if (OPERATIONRULE_PERM_REPORT.equals(entityId)){
				return verifyParam(false, queryParam,  "cloudfilter", "appfilter", "entityfilter");
			}

		}catch (Exception e){
			logger.warn("权限报表跳转错误临时排查日志", e);
			throw e;
		}

		return true;
	}


	/**
	 * Reworks one row by report type: operation-rule rows only get data-rule handling; other
	 * reports get field-permission handling unless they are the data-rule report, and data-rule
	 * handling unless they are the field-permission report, so role and business-role rows get
	 * both.
	 */
	private void handleDataAfterQuery(DynamicObject rowData){
		String entityId = this.getView().getEntityId();
		if (OPERATIONRULE_PERM_REPORT.equals(entityId)){
			PermQueryReportUtil.dataRuleHandle(rowData, rowData.getDynamicObject(ENTITY));
			return;
		}

		if (!PERM_DATARULE_REPORT.equals(entityId)) {
			PermQueryReportUtil.fieldPermDataHandle(rowData, rowData.getDynamicObject(ENTITY));
		}
		if (!PERM_FIELDPERM_REPORT.equals(entityId)) {
			PermQueryReportUtil.dataRuleHandle(rowData, rowData.getDynamicObject(ENTITY));
		}

		// Business-role rows with no function permission item get an empty permission status.
		if (BIZROLE_PERM_REPORT.equals(entityId)){
			String funcPermItem = rowData.getString(FUNC_PERMITEM);
			if (StringUtils.isEmpty(funcPermItem)){
				rowData.set(PERMSTATUS, "");
			}
		}
	}

	/**
	 * 行数据打包时处理字段权限与数据规则的显示
	 *
	 * @param e
	 */
	@Override
	public void packageData(PackageDataEvent e) {
		try{

			super.packageData(e);
			String entityId = this.getView().getEntityId();
			// Overview and user permission rows are shown as queried, with no rework.
			if (USERPERM_OVERVIEW_REPORT.equals(entityId) || USER_PERM_REPORT.equals(entityId)){
				return;
			}

			DynamicObject rowData = e.getRowData();
			handleDataAfterQuery(rowData);

		}catch (Exception ex){
			logger.warn("权限报表跳转错误临时排查日志", ex);
			throw ex;
		}
	}

	/**
	 * 导出时同packageData
	 *
	 * @param exportColumns
	 * @param data
	 * @param numberFormatProvider
	 */
	@Override
	public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data, NumberFormatProvider numberFormatProvider){

		try{
			super.preProcessExportData(exportColumns, data, numberFormatProvider);
			String entityId = this.getView().getEntityId();
			if (USERPERM_OVERVIEW_REPORT.equals(entityId) || USER_PERM_REPORT.equals(entityId)){
				return;
			}

			// Applies the same row rework as packageData so exported rows match the screen.
			for (DynamicObject rowData : data) {
				handleDataAfterQuery(rowData);
			}

		}catch (Exception e){
			logger.warn("权限报表跳转错误临时排查日志", e);
			throw e;
		}

	}



	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		String fieldName = null;
		DynamicObject rowData = null;
		try{
			fieldName = hyperLinkClickEvent.getFieldName();
			rowData =  hyperLinkClickEvent.getRowData();
			Object fieldData = rowData.get(fieldName);
			// Clicking a cell with no value does nothing.
			if (fieldData == null){
				return;
			}
		}catch (Exception e){
			logger.warn("权限报表跳转错误临时排查日志", e);
			throw e;
		}

		// permtype is compared with localized texts, so the match depends on rows carrying the
		// same resource strings.
		String permtype = rowData.getString("permtype");
		String selDimType = this.getModel().getValue(fieldNumMap.get("selectdimtype")) + "";

		// 直接禁权、直接授权，跳转到直接授权或直接禁权
		if ("funcperm".equals(fieldName)&& (ResManager.loadKDString("直接禁权", "PermReportFormPlugin_8", "bos-permission-formplugin", new Object[0]).equals(permtype)
				|| ResManager.loadKDString("直接授权", "PermReportFormPlugin_9", "bos-permission-formplugin", new Object[0]).equals(permtype))) {
			// 仅组织支持查询
			if (!"bos_org".equals(selDimType)) {
				this.getView().showErrorNotification(ResManager.loadKDString("仅支持“组织”权限控制类型链接串联查询权限。", "PermReportFormPlugin_10",
						"bos-permission-formplugin", new Object[0]));
				return;
			}

			FormShowParameter fsp = new FormShowParameter();
			String formId = ResManager.loadKDString("直接授权", "PermReportFormPlugin_9",
					"bos-permission-formplugin", new Object[0]).equals(permtype) ? "perm_direct_perm_multi" : "perm_direct_disperm_multi";
			String pageId = this.getView().getPageId();
			DynamicObject user = rowData.getDynamicObject(USERID);
			if (user == null){
				this.getView().showErrorNotification(ResManager.loadKDString("所选用户不存在，不能查询。", "PermReportFormPlugin_11",
						"bos-permission-formplugin", new Object[0]));
				return;
			}
			Long userId = (Long) user.getPkValue();
			// The page id combines this page, target form and user, for example "p1" +
			// "|perm_direct_perm_multi|" + 42, so each user/form pair gets one tab and a second
			// click switches to it.
			String newPageId =  pageId + "|" + formId + "|" + userId;
			fsp.setPageId(newPageId);
			final IFormView iformView = this.getView().getViewNoPlugin(newPageId);
			if (iformView != null) {
				PermCommonUtil.redirectToExistedPage(newPageId, this.getView());
				return;
			}

			// The user id travels as a string custom parameter and the form opens read-only in a
			// new main tab.
			Map<String, Object> params = new HashMap<>(1);
			params.put("paramUserId", userId + "");
			fsp.setCustomParams(params);
			fsp.setStatus(OperationStatus.VIEW);
			fsp.setFormId(formId);
			fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(fsp);
			return;
		}

		// All other links open another report as a linked query in a new main tab with a prebuilt
		// filter.
		ReportShowParameter reportShowParameter = new ReportShowParameter();
		//联查报表，在主界面新标签页打开
		reportShowParameter.setLinkQuery(true);
		reportShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		ReportQueryParam reportQueryParam = new ReportQueryParam();
		FilterInfo filterInfo = new FilterInfo();
		String formId = null;
		if ("funcperm".equals(fieldName)){
			String id4hyperlink = rowData.getString("id4hyperlink");
			// "bizrole_" is tested first because such ids also contain "role_"; the id is the text
			// after the first underscore, for example "role_123" gives "123".
			if (id4hyperlink.contains("bizrole_")){
				formId = BIZROLE_PERM_REPORT;
				filterInfo.addFilterItem(fieldNumMap.get("selectdimtype"), selDimType);
				// Cached on this page so the opened report reads the dimension type through its
				// parent view in initialize and afterCreateNewData.
				this.getPageCache().put("pgcache_hyperlink_dimtype", selDimType);
				filterInfo.addFilterItem("selectbizrole", id4hyperlink.split("_")[1]);
			}else if (id4hyperlink.contains("role_")){
				formId = ROLE_PERM_REPORT;
				filterInfo.addFilterItem("selectrole", id4hyperlink.split("_")[1]);
			}
		}else{
			// Links other than the function permission need a user on the row.
			Object userid = rowData.get("userid");
			if (userid == null){
				this.getView().showErrorNotification(ResManager.loadKDString("所选用户不存在，不能查询。", "PermReportFormPlugin_11",
						"bos-permission-formplugin", new Object[0]));
				return;
			}
			// The target report's field keys are loaded into a local map, so the filter items below
			// use the keys the opened form expects while this page keeps its own map.
			Map<String,String> fieldNumMap = new HashMap<>(10);
			if (USERID.equals(fieldName)){
				formId = USER_PERM_REPORT;
				PermQueryReportUtil.loadFieldNumMap(fieldNumMap, formId);
				filterInfo.addFilterItem(fieldNumMap.get("userfilter"), userid);
				filterInfo.addFilterItem("selectpermstatus", 0);
				filterInfo.addFilterItem(fieldNumMap.get("selectdimtype"), selDimType);
				this.getPageCache().put("pgcache_hyperlink_dimtype", selDimType);
			}else if ("fieldperm".equals(fieldName)){
				formId = PERM_FIELDPERM_REPORT;
				PermQueryReportUtil.loadFieldNumMap(fieldNumMap, formId);
				filterInfo.addFilterItem(fieldNumMap.get("userfilter"), userid);
				filterInfo.addFilterItem("controlmode", 1);
				filterInfo.addFilterItem(fieldNumMap.get("selectdimtype"), selDimType);
				this.getPageCache().put("pgcache_hyperlink_dimtype", selDimType);
			}else if ("datarule".equals(fieldName)){
				formId = PERM_DATARULE_REPORT;
				PermQueryReportUtil.loadFieldNumMap(fieldNumMap, formId);
				filterInfo.addFilterItem(fieldNumMap.get("userfilter"), userid);
				filterInfo.addFilterItem(fieldNumMap.get("selectdimtype"), selDimType);
				this.getPageCache().put("pgcache_hyperlink_dimtype", selDimType);
			}
		}

		// A field that matched no branch leaves formId unset and nothing opens.
		if (StringUtils.isEmpty(formId)){
			return;
		}
		reportShowParameter.setFormId(formId);
		reportQueryParam.setFilter(filterInfo);
		reportShowParameter.setQueryParam(reportQueryParam);
		this.getView().showForm(reportShowParameter);
	}



	@Override
	public void afterCreateColumn(CreateColumnEvent event) {
		try{

			super.afterCreateColumn(event);
			List<AbstractReportColumn> columns = event.getColumns();
			// Date columns are hidden when validity time is not enabled.
			boolean enableValidateTime = PermCommonUtil.isEnableValidateTime();
			for (AbstractReportColumn column : columns) {
				if(!enableValidateTime && column instanceof DateTimeReportColumn) {
					((DateTimeReportColumn)column).setHide(true);
				}else if (column instanceof ComboReportColumn) {
					// Combo columns get their options and skip the remaining checks.
					buildComboReportColumn((ComboReportColumn)column);
					continue;
				}else if (column instanceof ReportColumn){
					ReportColumn reportColumn = (ReportColumn)column;
					String fieldKey = reportColumn.getFieldKey();
					String dimTypeField = fieldNumMap.get("selectdimtype");
					// The include-sub-nodes column is shown only for the organization dimension
					// type.
					if ("includesubdim".equals(fieldKey)){
						// 包含子节点列随所选权限控制类型动态显示
						String dimType;
						dimType = (String) this.getModel().getValue(dimTypeField);

						//只有是组织权限策略分录才展示该列
						if (!"bos_org".equals(dimType)) {
							reportColumn.setHide(true);
						}
					}else if ("dimtypenum".equals(fieldKey) || "dimtypename".equals(fieldKey)) {
						String dimType;
						dimType = (String) this.getModel().getValue(dimTypeField);

						String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimType);
						// Index 3 of the returned array is used as the type name; an empty one
						// falls back to a generic control-object label.
						String dimTypeName = suitableDimType[3];
						if (StringUtils.isEmpty(dimTypeName)) {
							// 无实体时替代显示
							dimTypeName = ResManager.loadKDString("权限控制对象", "PermReportFormPlugin_16",
									"bos-permission-formplugin", new Object[0]);
						}
						// 切换标题的内容
						String caption;
						// The number and name columns are retitled after the selected dimension
						// type.
						if ("dimtypenum".equals(fieldKey)) {
							caption = String.format(ResManager.loadKDString("%1$s编码", "PermReportFormPlugin_14",
									"bos-permission-formplugin", new Object[0]), dimTypeName);
						} else {
							caption = String.format(ResManager.loadKDString("%1$s名称", "PermReportFormPlugin_15",
									"bos-permission-formplugin", new Object[0]), dimTypeName);
						}
						reportColumn.setCaption(new LocaleString(caption));

					} else if ("dimtype".equals(fieldKey)) {
						// The raw dimension type column is always hidden.
						reportColumn.setHide(true);
					}
				}
			}
		}catch (Exception e){
			logger.warn("权限报表跳转错误临时排查日志", e);
			throw e;
		}
	}

	/**
	 * Replaces the combo options with entity element types from every distinct model type: only
	 * class names under kd.bos.metadata.entity with a non-empty localized name qualify, and
	 * classNameSet keeps the first name found for each class across model types. A model type that
	 * fails to load is logged and skipped, so the list may be partial.
	 */
	private static void buildComboReportColumn(ComboReportColumn ctrlFieldType) {
		if (null == ctrlFieldType) {
			return;
		}
		Set<String> modelTypes = FormHelper.getDistinctModelTypeSet();
		Set<String> classNameSet = new HashSet<>(10);
		List<ValueMapItem> valueMapItems = new ArrayList<>(10);
		for (String modelType : modelTypes) {
			if (StringUtils.isEmpty(modelType)) {
				continue;
			}
			try {
				// 读取各业务模型类型domain.xml中的实体类名与display
				DomainModelType domainModelType = DomainModelType.getDomainModelType(modelType);
				Map<String, ElementType> elementTypes = domainModelType.getElementTypes();
				elementTypes.values().stream().forEach((k) -> {
					String className = k.getClassName();
					// 判空+类前缀限定+类名去重
					if ((!StringUtils.isEmpty(className)) && className.startsWith("kd.bos.metadata.entity")) {
						LocaleString localeString = k.getName();
						if (null != localeString) {
							String name = localeString.getLocaleValue();
							if ((!StringUtils.isEmpty(name))&& classNameSet.add(className)) {
								ValueMapItem valueMapItem = new ValueMapItem();
								valueMapItem.setValue(className);
								valueMapItem.setName(new LocaleString(name));
								valueMapItems.add(valueMapItem);
							}
						}
					}
				});
			} catch (Exception e) {
				logger.warn("PermReportFormPlugin.buildComboReportColumn_权限报表跳转错误临时排查日志", e);
			}
		}

		// 过滤为空的valueMapItem
		for (ValueMapItem valueMapItem : valueMapItems) {
			if (null == valueMapItem) {
				logger.warn("PermReportFormPlugin.buildComboReportColumn_valueMapItemIsNull");
			}
		}
		// Removes any null items before the options are set on the column.
		valueMapItems.removeIf(x -> null == x);
		ctrlFieldType.setComboItems(valueMapItems);
	}
}
