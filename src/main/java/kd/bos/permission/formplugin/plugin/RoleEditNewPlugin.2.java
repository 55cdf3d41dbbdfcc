package kd.bos.permission.formplugin.plugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.util.StringUtils;

public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener{
	
	/**
	 * Stores the data-rule model as JSON under the page-cache key "dataRuleCache_newModel",
	 * replacing any earlier value.
	 */
	private void resetDrNewMdlCache(DataRulesInfo dataRulesInfoFromCache) {
		permPageCacheUtil.put("dataRuleCache_newModel", SerializationUtils.toJsonString(dataRulesInfoFromCache));
	}
	
	/**
	 * Does nothing unless the field-permission tree has a focused entity. Otherwise it puts that
	 * entity's app id and number into the page cache for the detail view.
	 */
	private void readyForViewDetial() {
		String[] entityInfo = this.getFocusEntityInfo("tree_fieldperm");
		if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
			return;
		}
		String appId = entityInfo[0];
		String currEntNum = entityInfo[1];
		this.getPageCache().put("formShowCustomParam_entityNumviewdetail", currEntNum);
		this.getPageCache().put("formShowCustomParam_appIdviewdetail", appId);
	}
	
	/**
	 * 关闭回调
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId =  e.getActionId();
		switch (actionId) {
			case "CallBackId_bdPropKey"://数据规则字段权限：显式指定权限表单
				this.refreshDataRulePropKeyByF7(e);
				if(e.getReturnData()!=null){
					permPageCacheUtil.put("datarule_change", Boolean.TRUE.toString());
				}
				break;
			case "CallBackId_newEntry_AdminGrp"://分级管理员
				this.refreshAdminGrpEntryByHelp(e);
				if(e.getReturnData()!=null){
					permPageCacheUtil.put("adminGrp_change", Boolean.TRUE.toString());
				}
				//如果新增了分级管理员,需要将单据的分级授权打勾
				int adminGroupEntryCount = this.getModel().getEntryRowCount("entry_assign_admingrp");
				// This checks the total row count, not just the rows added now, so any existing
				// admin group row also sets usescope to "1".
				if (adminGroupEntryCount > 0) {
					this.getModel().setValue("usescope", "1");
				}
				break;
			case "CLOSECALLBACK_ADDFPS_SENSITIVE": // 敏感功能权限，点击新增打开全部功能
				this.fpsCloseCallBack(e, true);
				break;
			case "CLOSECALLBACK_ADDFPS": //功能权限，点击新增打开全部功能
				this.fpsCloseCallBack(e, false);
				break;
			default:
				break;	
		}
	}

	/**
	 * The flag picks the sensitive or the ordinary function-permission grid, with its own change
	 * flag and cache keys. Return data that is not a row collection, or is empty, is ignored.
	 */
	private void fpsCloseCallBack(ClosedCallBackEvent e, boolean sensitive) {
		Object retData = e.getReturnData();
		if(null == retData){
			return;
		}
		if(retData instanceof ListSelectedRowCollection){
			ListSelectedRowCollection returnData = (ListSelectedRowCollection)retData;
			if(null == returnData || returnData.isEmpty()){
				return;
			}
			
			String entryProp = "fps_sensitive";
			String entryEntity = "entryentity_fps_sensitive";
			String fpsChange = "fps_sensitive_change";
			String pgCacheKey = "PGCACHE_FPS_SENSITIVE_STR";
			String mayChangePgCacheKey = "PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR";
			if (!sensitive) {
				entryProp = "fps";
				entryEntity = "entryentity_fps";
				fpsChange = "fps_change";
				pgCacheKey = "PGCACHE_FPS_STR";
				mayChangePgCacheKey = "PGCACHE_MAYCHANGE_FPS_STR";
			}
			List<Object> pkIds = new ArrayList<>(returnData.size());		
			TableValueSetter vs = new TableValueSetter(new String[] {entryProp});
			// Rows are created in one batch between beginInit and endInit, and the grid is then
			// refreshed explicitly. Rows are not checked against rows already in the grid.
			getModel().beginInit();
			for(ListSelectedRow listSelectedRow:returnData){
				String fpsId = listSelectedRow.getPrimaryKeyValue().toString();	
				vs.addRow(new Object[]{fpsId});
				pkIds.add(fpsId);
			}
			((AbstractFormDataModel) getModel()).batchCreateNewEntryRow(entryEntity, vs);
			getModel().endInit();
			getView().updateView(entryEntity);
			// 更新缓存
			this.setFpsPageCacheByView(pkIds, "add", pgCacheKey, mayChangePgCacheKey, fpsChange);
		}		
	}
	
	/**
	 * 刷新数据规则的绑定字段
	 */
	@SuppressWarnings("unchecked")
	private void refreshDataRulePropKeyByF7(ClosedCallBackEvent e){
		Object retData = e.getReturnData();
		if(null == retData){
			return;
		}
		Map<String,Object> map = null;
		if(retData instanceof Map<?,?>){
			map = (Map<String,Object>) retData;
			if(CollectionUtils.isEmpty(map)){
				return;
			}
		}
		else if(retData instanceof ListSelectedRowCollection){
			map = new HashMap<>();
			ListSelectedRowCollection returnData = (ListSelectedRowCollection)retData;
			// Keeps selection order and drops repeated field numbers, so rows are added in the
			// order picked.
			Set<String> ids = new LinkedHashSet<>();
			Map<String,String> fieldKeyEntNumMap = new HashMap<>();//记录复杂字段属于哪个实体
			Map<String,String> propInfo = new HashMap<>();
			for(ListSelectedRow listSelectedRow:returnData){
				String id2Name = listSelectedRow.getPrimaryKeyValue().toString();
				int index = id2Name.indexOf("||");
				String fieldNum = id2Name.substring(0, index);
				String fieldName = id2Name.substring(index + 2);
				int index2 = fieldName.indexOf("||");
				if (index2 != -1) {//复杂属性,如基础数据下的组织  - BOS  - 组织
					String fieldEntNum = fieldName.substring(index2 + 2);
					fieldName = fieldName.substring(0, index2);
					fieldKeyEntNumMap.put(fieldNum, fieldEntNum);
				}
				ids.add(fieldNum);
				propInfo.put(fieldNum, fieldName);
			}
			// The row-collection path is turned into a "save" map so both shapes share the code
			// below.
			map.put("returnDataResult", "returnDataSave");
			map.put("returnDataSelectedFieldIdArray", ids);
			map.put("returnDataSelectedFieldInfo", propInfo);
			map.put("returnData_SelectedFieldEntInfo",fieldKeyEntNumMap);
		}
		else{
			return;
		}
		String returnDataResult = (String)map.get("returnDataResult");
		if("returnDataCancel".equals(returnDataResult)){
			return;
		}
		if("returnDataSave".equals(returnDataResult)){
			Set<String> selBdPropKeys = (Set<String>)map.get("returnDataSelectedFieldIdArray");
			Map<String,String> propInfo = (Map<String,String>)map.get("returnDataSelectedFieldInfo");
			Map<String,String> fieldKeyEntNumMap = (Map<String,String>)map.get("returnData_SelectedFieldEntInfo");
			if(CollectionUtils.isEmpty(propInfo)){
				return;
			}
			DynamicObjectCollection bdRuleEntry= this.getModel().getEntryEntity("entryentity_bddatarule");
			for(String selBdPropKey:selBdPropKeys){
				
				//先判断是否已经有
				String selBdPropName = propInfo.get(selBdPropKey);
				// Simple fields have no entity entry, so bdentity is set to null for them.
				String propEntNum = fieldKeyEntNumMap.get(selBdPropKey);
				//已经有了就不做任何处理
				boolean ifFound = false;
				// A field already bound in a row is skipped, so each bdpropkey appears at most
				// once.
				for(int i=0;i<bdRuleEntry.size();i++){
					DynamicObject row = (DynamicObject)bdRuleEntry.get(i);
					String oldBdPropKey = row.getString("bdpropkey");
					if(oldBdPropKey.equals(selBdPropKey)){
						ifFound = true;
						break;
					}
				}
				if(!ifFound){//如果没有
					this.getModel().beginInit();
					// 往分录新建一行
					int curIndex = this.getModel().createNewEntryRow("entryentity_bddatarule");
					this.getModel().setValue("bdpropkey", selBdPropKey,curIndex);
					this.getModel().setValue("bdpropname", selBdPropName,curIndex);
					this.getModel().setValue("bdentity", propEntNum,curIndex);
					// New rows start with no data rule; the rule is chosen later through the
					// bddatarule F7.
					this.getModel().setValue("bddatarule", null,curIndex);
					this.getModel().endInit();
				}
				
			}
			this.getView().updateView("entryentity_bddatarule");
		}
	}
	
	/**
	 * 刷新分级管理员实体
	 */
	@SuppressWarnings("unchecked")
	private void refreshAdminGrpEntryByHelp(ClosedCallBackEvent e){
		Object retData = e.getReturnData();
		if(null == retData){
			return;
		}
		if(!(retData instanceof ListSelectedRowCollection)){
			return;
		}
		List<Long> adminGrpIds = new ArrayList<>();
		ListSelectedRowCollection lsrc = (ListSelectedRowCollection)retData;
		for(ListSelectedRow lsr:lsrc){
			// Primary keys must be Long values here. Any other key type fails the cast.
			Long adminGrpId = (Long)lsr.getPrimaryKeyValue();
			adminGrpIds.add(adminGrpId);
		}
		if(adminGrpIds.isEmpty()){
			return;
		}
		int newAdminGroupCount= adminGrpIds.size();
		this.getModel().beginInit();
		// Each selected group is appended as a row. Groups already in the grid are not checked.
		for (int i = 0; i < newAdminGroupCount; i++) {
			int newIndex = this.getModel().createNewEntryRow("entry_assign_admingrp");
			this.getModel().setValue("admingrp", adminGrpIds.get(i),newIndex);
		}
		this.getModel().endInit();
		this.getView().updateView("entry_assign_admingrp");
		permPageCacheUtil.put("adminGrp_change", Boolean.TRUE.toString());
	}
	
	/**
	 * 注册事件,用于动态过滤F7值范围
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);		
		//权限项的过滤: 只能是对应数据实体有权限项
		BasedataEdit permItemBdEdit = (BasedataEdit)this.getControl("permitem");
		// Offers only the focused entity's permission items that no data-rule row uses yet. Two
		// fixed items are always excluded.
		permItemBdEdit.addBeforeF7SelectListener(evt->{
			String[] entityInfo = this.getFocusEntityInfo("tree_datarule");
			if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
				return;
			}
			Set<String> clonePermItems = new HashSet<String>(EntityMetadataCache.getPermissionItems(entityInfo[1]));
			int entryCount= this.getModel().getEntryRowCount("entryentity_datarule");
			for(int i=0;i<entryCount;i++){
				DynamicObject permItemObj = (DynamicObject)this.getModel().getValue("permitem", i);
				if(permItemObj!=null){
					clonePermItems.remove(permItemObj.getPkValue().toString());
				}
			}
			List<QFilter> qList = new ArrayList<QFilter>();
			if(!CollectionUtils.isEmpty(clonePermItems)){
				//排除两个固定的权限项
				clonePermItems.remove("4730fc9f000003ae");
				clonePermItems.remove("4730fc9f000004ae");
			}
			QFilter q = new QFilter("id","in", clonePermItems);
		    qList.add(q); 
		    ListShowParameter lsp = (ListShowParameter) evt.getFormShowParameter();
		    // Starts the list with an empty selection so no rows are preselected.
		    ListSelectedRowCollection lsrc = new ListSelectedRowCollection();    
		    lsp.setListSelectedRowCollection(lsrc); 
			lsp.setListFilterParameter(new ListFilterParameter(qList, null));
		});
		//针对当前权限项数据规则的过滤: 只能是当前实体的数据规则
		BasedataEdit dataRuleBdEdit = (BasedataEdit)this.getControl("datarule");
		// Only data rules of the focused entity with isdetail "1" can be picked.
		dataRuleBdEdit.addBeforeF7SelectListener(evt ->{
			String[] entityInfo = this.getFocusEntityInfo("tree_datarule");
			if (entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
				return;
			}
			List<QFilter> qList = new ArrayList<QFilter>();
			QFilter q1 = new QFilter("entity","=", entityInfo[1]);
			QFilter q2 = new QFilter("isdetail","=", "1");
			qList.add(q1);
			qList.add(q2);
			((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
		});
		//针对数据规则字段权限，绑定字段值范围过滤：只能是当前行绑定实体的数据规则
		BasedataEdit bdDataRuleEdit = (BasedataEdit)this.getControl("bddatarule");
		bdDataRuleEdit.addBeforeF7SelectListener(evt ->{
				// Filters by the bdentity of the current bound-field row. Rows without an entity
				// get no filter.
				int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity_bddatarule");
				DynamicObject bdObj = (DynamicObject) this.getModel().getValue("bdentity", rowIndex);
				if (bdObj == null) {
					return;
				}
				String bdPropEntNum= bdObj.getPkValue().toString();
				
				List<QFilter> qList = new ArrayList<QFilter>();
				QFilter q1 = new QFilter("entity","=", bdPropEntNum);
				QFilter q2 = new QFilter("isdetail","=", "1");
				qList.add(q1);
				qList.add(q2);
				((ListShowParameter)evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(qList, null));
		});
	}
	
	/**
	 * 清理缓存
	 */
	@SuppressWarnings("unchecked")
	protected void clearCache(List<Map<String, Object>> ids) {
		// Removes cached field and data permissions under the selected tree nodes. A node id looks
		// like "p|abc#entity": the part between '|' and '#' ("abc") keys the field cache, and the
		// full id keys the data cache.
		Map fieldPermMap = getFieldPermInfoFromCache();
		Map<String, Object> dataPermMap = this.loadAllEntityDataPermFromPageCache();
		// When both caches are empty there is nothing to remove and nothing is written back.
		if ((fieldPermMap!= null && !fieldPermMap.isEmpty()) || (dataPermMap != null && !dataPermMap.isEmpty())) {
			for(Map<String, Object> map : ids) {
				String nodeId = (String) map.get("id");
				// Selecting the root empties both caches and ends the scan.
				if (nodeId.equals("root#FIRST")) {
					fieldPermMap = new HashMap<String, List<String>>();
					dataPermMap = new HashMap<String,Object>();
					break;
				}
				Map<String, List<String>> nodeMap = userFuncPermTreeUtil.getNodeMap();
				// The node type includes the '#', e.g. "#entity".
				String nodeType = nodeId.substring(nodeId.indexOf('#'));
				switch (nodeType) {
				// A cloud node is walked through two levels: cloud to apps, then apps to entities.
				case "#cloud":
					if (nodeMap == null || nodeMap.isEmpty()) {
						break;
					}
					List<String> appNodeIdSet = nodeMap.get(nodeId);					
					if (CollectionUtils.isEmpty(appNodeIdSet)) {
						break;
					}
					for(String appNodeId:appNodeIdSet) {
						List<String> entityNodeIdSet = nodeMap.get(appNodeId);
						if (CollectionUtils.isEmpty(entityNodeIdSet)) {
							break;
						}
						for (String key : entityNodeIdSet) {
							String entNumAppId = key.substring(key.indexOf('|') + 1, key.indexOf('#'));
							if (fieldPermMap != null && !fieldPermMap.isEmpty()) {
								fieldPermMap.remove(entNumAppId);
							}
							if(dataPermMap != null && !dataPermMap.isEmpty()) {
								dataPermMap.remove(key);
							}
						}
					}					
					break;
				case "#app":
					if (nodeMap == null || nodeMap.isEmpty()) {
						break;
					}
					List<String> childIds = nodeMap.get(nodeId);
					if (CollectionUtils.isEmpty(childIds)) {
						break;
					}
					for (String key : childIds) {
						String entNumAppId = key.substring(key.indexOf('|') + 1, key.indexOf('#'));
						if (fieldPermMap != null && !fieldPermMap.isEmpty()) {
							fieldPermMap.remove(entNumAppId);
						}
						if(dataPermMap != null && !dataPermMap.isEmpty()) {
							dataPermMap.remove(key);
						}
					}
					break;
				case "#entity":
					String entNumAppId = nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('#'));
					if (fieldPermMap != null && !fieldPermMap.isEmpty()) {
						fieldPermMap.remove(entNumAppId);
					}
					if(dataPermMap != null && !dataPermMap.isEmpty()) {
						dataPermMap.remove(nodeId);
					}
					break;
				default:
					break;
				}
			}
			// The field cache is always written back. The data cache is written only when the old
			// data-rule mode is enabled.
			permPageCacheUtil.put("fieldPermCache", SerializationUtils.toJsonString(fieldPermMap));
			if(hasEnableOldDataRule){
				permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(dataPermMap));	
			}
		}
	}
	
	/**
	 * 移除所选节点下的功能权限项
	 */
	private void removeFunc2Fps(List<Map<String, Object>> ids, String pgcacheFpsStr, String pgcacheMaychangeFpsStr, String changeFlagKey, boolean sensitive, boolean isCopyRole) {
		if(null == ids || ids.isEmpty()){
			return;
		}
		Set<String> removeEntAppIdSet = getEntAppIdSet(ids);
		if(null == removeEntAppIdSet || removeEntAppIdSet.isEmpty()){
			return;
		}
		// The caches are read only after bcFpsCacheMap has run for the same entity keys.
		bcFpsCacheMap(removeEntAppIdSet, pgcacheFpsStr, sensitive, changeFlagKey, pgcacheMaychangeFpsStr, isCopyRole);
		Map<String, List<String>> fpsCacheMap = userFuncPermTreeUtil.getFpsFromCache(pgcacheFpsStr);
		Map<String, List<String>> mayChangeFpsMap = userFuncPermTreeUtil.getMayChangeFpsMap(pgcacheMaychangeFpsStr);
		boolean fps_change = false;
		for(String removeEntAppId : removeEntAppIdSet){
			List<String> willRemove = fpsCacheMap.get(removeEntAppId);
			if(null == willRemove || willRemove.isEmpty()){
				continue;
			}
			// Appends rather than replaces, so repeated removals for one entity add up.
			mayChangeFpsMap.computeIfAbsent(removeEntAppId, k -> new ArrayList<>(10)).addAll(willRemove);
			fpsCacheMap.remove(removeEntAppId);
			if(!fps_change){
				fps_change = true;
			}
		}
		if(fps_change){
			permPageCacheUtil.put(changeFlagKey, "true");
		}
		// Both caches are written back even when nothing was moved.
		permPageCacheUtil.putBigObject(pgcacheFpsStr, SerializationUtils.toJsonString(fpsCacheMap));
		permPageCacheUtil.putBigObject(pgcacheMaychangeFpsStr, SerializationUtils.toJsonString(mayChangeFpsMap));
	}
	
	/**
	 * 收集所选节点下的实体编号与应用ID
	 */
	private Set<String> getEntAppIdSet(List<Map<String, Object>> ids) {
		Set<String> entNumAppIdSet = new HashSet<String>(8);
		for(Map<String, Object> map : ids) {
			String nodeId = (String) map.get("id");
			if (nodeId.equals("root#FIRST")) {				
				entNumAppIdSet.addAll(userFuncPermTreeUtil.getCurPermDataEntNumAppIdSet());
				break;
			}
			Map<String, List<String>> nodeMap = userFuncPermTreeUtil.getNodeMap();
			String nodeType = nodeId.substring(nodeId.indexOf('#'));
			switch (nodeType) {
			case "#cloud":
				if (nodeMap == null || nodeMap.isEmpty()) {
					break;
				}
				List<String> appNodeIdSet = nodeMap.get(nodeId);
				if (CollectionUtils.isEmpty(appNodeIdSet)) {
					break;
				}
				for(String appNodeId:appNodeIdSet) {
					List<String> entityNodeIdSet = nodeMap.get(appNodeId);
					if (CollectionUtils.isEmpty(entityNodeIdSet)) {
						break;
					}
					for (String key : entityNodeIdSet) {
						entNumAppIdSet.add(key.substring(key.indexOf('|') + 1, key.indexOf('#')));
					}
				}				
				break;
			case "#app":
				if (nodeMap == null || nodeMap.isEmpty()) {
					break;
				}
				List<String> childIds = nodeMap.get(nodeId);
				if (CollectionUtils.isEmpty(childIds)) {
					break;
				}
				for (String key : childIds) {
					entNumAppIdSet.add(key.substring(key.indexOf('|') + 1, key.indexOf('#')));
				}
				break;
			case "#entity":
				if (StringUtils.isEmpty(nodeId)) {
					break;
				}
				entNumAppIdSet.add(nodeId.substring(nodeId.indexOf('|') + 1, nodeId.indexOf('#')));					
				break;
			default:
				break;
			}
		}
		return entNumAppIdSet;
	}

	/**
	 * 新建角色
	 */
	protected void newRole() {
		this.getModel().createNewData();
		this.getModel().beginInit();
		getModel().setValue("number", null);
		getModel().setValue("name", null);
		getModel().setValue("bizdomain", null);
		// bizdomain was just set to null, so the default app below applies whenever a custom app
		// filter is set.
		Object bizAppObj = this.getModel().getValue("bizdomain");
		String filterAppNumsStr = permPageCacheUtil.get("FormShowParam_appNum");
		if(bizAppObj == null && this.ifSetCustomAppNumFilter()) {// 自定义过滤应用编号：默认选中第一个应用
			// For a list such as "a,b", the first app number, "a", becomes the default.
			if(filterAppNumsStr.contains(",")) {
				List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
				if (!CollectionUtils.isEmpty(filterAppNums)) {
				    filterAppNumsStr = filterAppNums.get(0);
				}
			}
			getModel().setValue("bizdomain", AppHelper.getMetaAppInfo(filterAppNumsStr).getId());
		}
		getModel().setValue("roletype", "1"); 
		getModel().setValue("group", null);
		getModel().setValue("remark", null);
		getModel().setValue("datachangeflag", null);
		this.getModel().endInit();
		this.getView().updateView();
		userFuncPermTreeUtil.loadRolePermFromDB(null);
		this.clearAllEntryRow("list_fieldperm");
		this.clearAllEntryRow("entryentity_fps");
		this.clearAllEntryRow("entryentity_fps_sensitive");
		this.clearDataPermFilterGrid();
		this.permPageCacheUtil.removeAllCustomCache();
		// The new role is marked changed right away.
		PermFormCommonUtil.setDataChanged(getModel(), true, false);
	}
}
