package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.util.DataRuleInfoSerializeUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.EntDataRuleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener{
	/**
	 * Chooses between the EntDataRuleInfo path and the DataRuleInfo path when refreshing the data
	 * rule list.
	 */
	protected boolean hasEnableRoleDataRuleNewModel = false;
	
	private void refreshDataRuleList() {
		String []entityInfo = getFocusEntityInfo("tree_datarule");
		// No data rule tab is shown unless an entity node is focused.
		if(entityInfo == null || entityInfo.length == 0) {
			
			getView().setVisible(Boolean.FALSE, new String[] { "tab_datarule" });
			
			return;
		}else {
			getView().setVisible(true, new String[] { "tab_datarule" });
		}
		
		String appId = entityInfo[0];
		String entityNum = entityInfo[1];
		// Key form is entityNum@appId. For example entity "e1" in app "a1" gives "e1@a1". The
		// parsers at the bottom of this class split it back apart.
		String entityKey = entityNum + "@" + appId;
		
		//清空分录，为接下来的分录绑定数据做准备
		this.clearAllEntryRow("entryentity_datarule");
		this.clearAllEntryRow("entryentity_bddatarule");
		// The cache lookup can write the empty-data marker into this builder; it is checked before
		// the returned info because the marker means the entity was already queried and had no
		// rules.
		StringBuilder hasLoadedFlag = new StringBuilder();
		if(hasEnableRoleDataRuleNewModel) {
			//先从缓存里面查
			EntDataRuleInfo entDataRuleInfoFromCache =  getEntDataRuleInfoFromCache(entityKey);
			if(entDataRuleInfoFromCache == null) {
				// Under the new model a cache miss simply shows nothing. There is no fallback to
				// the role's stored rules.
				return ;
			}else {
				fillEntDataRuleListByInfo(entDataRuleInfoFromCache);
			}
		}else {

			//先从缓存里面查
			DataRuleInfo dataRuleInfoFromCache =  getDataRuleInfoFromCache(entityKey, hasLoadedFlag);
			if(hasLoadedFlag.toString().equals("flag_EmptyData")) {
				//直接返回
				return ;
			}
			
			//如果缓存里面获取不到，再从数据库查
			if(dataRuleInfoFromCache == null) {
				//从基础数据里面查
				Map<String, DataRuleInfo> entDataRuleInfoMap =  getDataRuleInfoFromData();
				DataRuleInfo dataRuleInfoFromData = null;
				if(entDataRuleInfoMap != null) {
					dataRuleInfoFromData = entDataRuleInfoMap.get(entityKey);
				}
				if(dataRuleInfoFromData == null) {
					// Cache the empty-data marker so focusing this entity again returns at the
					// check above without querying the role's rules again.
					setDataRuleInfoToCache(entityKey,null,true);
					return ;
				}else {

					setDataRuleInfoToCache(entityKey,dataRuleInfoFromData,false);
					dataRuleInfoFromCache = dataRuleInfoFromData;
				}
			}
			
			fillDataRuleListByInfo(dataRuleInfoFromCache);
		}
	}
	
	@Deprecated
	private void fillDataRuleListByInfo(DataRuleInfo entDataRuleInfo) {
		// Rows are written between beginInit and endInit. Both entries are refreshed only after
		// endInit.
		getModel().beginInit();
		
		List<DataRuleInfo.PermItemsDataRule> permItemsDataRule = entDataRuleInfo.getPermItemsDataRule();
		
		if(!CollectionUtils.isEmpty(permItemsDataRule)) {
			for(DataRuleInfo.PermItemsDataRule pidr : permItemsDataRule) {
				String permItemId = pidr.getPermItemId();
				// Permission-item rows need an item id, a rule and a rule id. Otherwise the item
				// is skipped.
				if(StringUtils.isEmpty(permItemId)) {
					continue;
				}
				DataRuleInfo dri = pidr.getDataRule();
				if(dri == null) {
					continue;
				}
				Long dataRuleId = dri.getId();
				if(dataRuleId == null) {
					continue;
				}
				int newIndex = getModel().createNewEntryRow("entryentity_datarule");
				getModel().setValue("permitem", permItemId, newIndex);
				getModel().setValue("datarule", dataRuleId, newIndex);
			}
		}
		
		List<DataRuleInfo.BdPropsDataRule> bdPropsDataRule =  entDataRuleInfo.getBdPropsDataRule();
		if(!CollectionUtils.isEmpty(bdPropsDataRule)) {
			String entityNum = entDataRuleInfo.getEntityNum();
			MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
			Map<String, IDataEntityProperty> allFields = met.getAllFields();
			Map<String,Map<String, IDataEntityProperty>> subEntFieldsInfo = new HashMap<String,Map<String, IDataEntityProperty>>();
			// Only query entity types index their joined entities' fields, so dotted property keys
			// can be resolved in the loop below.
			if(met instanceof QueryEntityType) {
				QueryEntityType qet = (QueryEntityType)met;

				List<MainEntityType> subEntTypeList = qet.getAllJoinEntityType();
				for(MainEntityType subMet:subEntTypeList) {
					String subEntNum = subMet.getName();
					Map<String, IDataEntityProperty> allSubEntFields = subMet.getAllFields();
					subEntFieldsInfo.put(subEntNum, allSubEntFields);
					
				}
			}
			
			for(DataRuleInfo.BdPropsDataRule bpdr : bdPropsDataRule) {
				String propEntNum = bpdr.getPropEntNum();
				if(StringUtils.isEmpty(propEntNum)) {
					continue;
				}
				String propKey = bpdr.getPropKey();
				if(StringUtils.isEmpty(propKey)) {
					continue;
				}
				DataRuleInfo dri = bpdr.getDataRule();
				if(dri == null) {
					continue;
				}
				// Unlike the permission-item rows, a null rule id here still creates a row.
				Long dataRuleId = dri.getId();
				
				int newIndex = getModel().createNewEntryRow("entryentity_bddatarule");
				getModel().setValue("bdpropkey", propKey, newIndex);
				String bdPropName = "";
				IDataEntityProperty idep = allFields.get(propKey);
				if(idep != null) {
					bdPropName = idep.getDisplayName().getLocaleValue();
				}else {
					// A dotted key names a field of a joined entity. For example "e2.f1" looks up
					// entity "e2" among the joined types, then field "f1" in it. Parts after the
					// second are ignored.
					String[] propKeys = propKey.split("\\.");
					if(propKeys == null || propKeys.length < 2) {
						continue;
					}
					Map<String, IDataEntityProperty> subEntFieldInfo = subEntFieldsInfo.get(propKeys[0]);
					if(subEntFieldInfo == null) {
						continue;
					}
					IDataEntityProperty subFieldIdep = subEntFieldInfo.get(propKeys[1]);
					if(subFieldIdep == null) {
						continue;
					}
					bdPropName = subFieldIdep.getDisplayName().getLocaleValue();
				}
				getModel().setValue("bdpropname", bdPropName, newIndex);
				getModel().setValue("bdentity", propEntNum, newIndex);
				getModel().setValue("bddatarule", dataRuleId, newIndex);
				
			}
		}
		
		getModel().endInit();
		getView().updateView("entryentity_datarule");
		getView().updateView("entryentity_bddatarule");
	}
	
	private void fillEntDataRuleListByInfo(EntDataRuleInfo entDataRuleInfo) {
		getModel().beginInit();
		
		List<EntDataRuleInfo.PermItemsDataRule> permItemsDataRule = entDataRuleInfo.getPermItemsDataRule();
		
		if(!CollectionUtils.isEmpty(permItemsDataRule)) {
			for(EntDataRuleInfo.PermItemsDataRule pidr : permItemsDataRule) {
				// Entries marked DEL are pending removals and are not shown.
				if(EnumsDataChangeType.DEL.equals(pidr.getDataChangeType())) {
					continue;
				}
				String permItemId = pidr.getPermItemId();
				if(StringUtils.isEmpty(permItemId)) {
					continue;
				}
				DataRuleInfo dri = pidr.getDataRule();
				if(dri == null) {
					continue;
				}
				Long dataRuleId = dri.getId();
				// A rule id of 0 is treated the same as no rule.
				if(dataRuleId == null || dataRuleId == 0l) {
					continue;
				}
				int newIndex = getModel().createNewEntryRow("entryentity_datarule");
				getModel().setValue("permitem", permItemId, newIndex);
				getModel().setValue("datarule", dataRuleId, newIndex);
			}
		}
		
		List<EntDataRuleInfo.BdPropsDataRule> bdPropsDataRule =  entDataRuleInfo.getBdPropsDataRule();
		if(!CollectionUtils.isEmpty(bdPropsDataRule)) {
			String entityNum = entDataRuleInfo.getEntityNum();
			MainEntityType met = EntityMetadataCache.getDataEntityType(entityNum);
			Map<String, IDataEntityProperty> allFields = met.getAllFields();
			Map<String,Map<String, IDataEntityProperty>> subEntFieldsInfo = new HashMap<String,Map<String, IDataEntityProperty>>();
			if(met instanceof QueryEntityType) {
				QueryEntityType qet = (QueryEntityType)met;

				List<MainEntityType> subEntTypeList = qet.getAllJoinEntityType();
				for(MainEntityType subMet:subEntTypeList) {
					String subEntNum = subMet.getName();
					Map<String, IDataEntityProperty> allSubEntFields = subMet.getAllFields();
					subEntFieldsInfo.put(subEntNum, allSubEntFields);
					
				}
			}
			
			for(EntDataRuleInfo.BdPropsDataRule bpdr : bdPropsDataRule) {
				String propEntNum = bpdr.getPropEntNum();
				if(StringUtils.isEmpty(propEntNum)) {
					continue;
				}
				String propKey = bpdr.getPropKey();
				if(StringUtils.isEmpty(propKey)) {
					continue;
				}
				DataRuleInfo dri = bpdr.getDataRule();
				if(dri == null) {
					continue;
				}
				Long dataRuleId = dri.getId();
				if(dataRuleId == null || dataRuleId == 0l) {
					continue;
				}
				
				int newIndex = getModel().createNewEntryRow("entryentity_bddatarule");
				getModel().setValue("bdpropkey", propKey, newIndex);
				String bdPropName = "";
				IDataEntityProperty idep = allFields.get(propKey);
				if(idep != null) {
					bdPropName = idep.getDisplayName().getLocaleValue();
				}else {
					String[] propKeys = propKey.split("\\.");
					if(propKeys == null || propKeys.length < 2) {
						continue;
					}
					Map<String, IDataEntityProperty> subEntFieldInfo = subEntFieldsInfo.get(propKeys[0]);
					if(subEntFieldInfo == null) {
						continue;
					}
					IDataEntityProperty subFieldIdep = subEntFieldInfo.get(propKeys[1]);
					if(subFieldIdep == null) {
						continue;
					}
					bdPropName = subFieldIdep.getDisplayName().getLocaleValue();
				}
				getModel().setValue("bdpropname", bdPropName, newIndex);
				getModel().setValue("bdentity", propEntNum, newIndex);
				getModel().setValue("bddatarule", dataRuleId, newIndex);
				
			}
		}
		
		getModel().endInit();
		getView().updateView("entryentity_datarule");
		getView().updateView("entryentity_bddatarule");
	}
	
	@Deprecated
	private void setDataRuleInfoToCache(String entityKey,DataRuleInfo dataRuleInfo,boolean emptyDataFlag) {
		// The page cache "dataRuleCache" holds one JSON map from entity key to either serialized
		// rule info or "flag_EmptyData". Every call rewrites both that map and the set of entity
		// keys that have rules.
		String allDataRuleJsonStr = this.permPageCacheUtil.get("dataRuleCache");
		Set<String> hasSetDataRuleEntKeys = getHasSetDataRuleEntKeys();
		Map<String,String> dataRuleMap = null;
		
		if(StringUtils.isNotEmpty(allDataRuleJsonStr)) {
			// The map is deserialized raw. Its values are treated as strings: JSON text or the
			// empty-data marker.
			dataRuleMap = SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
		}
		if(dataRuleMap == null) {
			dataRuleMap = new HashMap<String,String>();
		}
		if(emptyDataFlag) {
			dataRuleMap.put(entityKey, "flag_EmptyData");
			hasSetDataRuleEntKeys.remove(entityKey);
		}else {
			String jsonStr = DataRuleInfoSerializeUtil.toJsonStr(dataRuleInfo);
			// Info with neither base-data rows nor permission-item rows counts as having no rules,
			// the same as the empty-data marker.
			if(dataRuleInfo == null || (CollectionUtils.isEmpty(dataRuleInfo.getBdPropsDataRule()) && CollectionUtils.isEmpty(dataRuleInfo.getPermItemsDataRule()))) {
				hasSetDataRuleEntKeys.remove(entityKey);
			}else {
				hasSetDataRuleEntKeys.add(entityKey);
			}
			dataRuleMap.put(entityKey, jsonStr);
		}
		
		this.permPageCacheUtil.put("dataRuleCache", SerializationUtils.toJsonString(dataRuleMap));
		setHasSetEntKeysInfoToCache(hasSetDataRuleEntKeys);
	}
	
	private void setHasSetEntKeysInfoToCache(Set<String> hasSetDataRuleEntKeys) {
		this.permPageCacheUtil.put("pageCache_DataRule_hasSetEntKeys",SerializationUtils.toJsonString(hasSetDataRuleEntKeys));
	}
	
	@Deprecated
	private Map<String,DataRuleInfo> getDataRuleInfoFromData() {
		// A new role has no primary key yet. It falls back to the "copy_role_id" parameter, so a
		// copied role shows the source role's rules.
		String roleId = (String) getModel().getDataEntity().getPkValue();
		if(StringUtils.isEmpty(roleId)) {
			String copyRoleId = (String) getView().getFormShowParameter().getCustomParam("copy_role_id");
			if(StringUtils.isNotEmpty(copyRoleId)) {
				roleId = copyRoleId;
			}
		}
		if(StringUtils.isEmpty(roleId)) {
			return null;
		}
		
		//查询通用角色
		List<String> queryRoleIds = new ArrayList<>();
		queryRoleIds.add(roleId);
		DataRulesInfo roleDatatRules = null;
		Map<String, DataRulesInfo> queryCommonRoleDataRules = DataRuleCache.queryCommonRoleDataRules(queryRoleIds, true);
		if(queryCommonRoleDataRules != null) {
			roleDatatRules = queryCommonRoleDataRules.get(roleId);
		}else {
			return null;
		}
		if(roleDatatRules == null) {
			return null;
		}
		
		//转为map
		Map<String,DataRuleInfo> entityDataRuleInfoMap = new HashMap<String,DataRuleInfo>(8);
		if(roleDatatRules != null) {
			List<DataRulesInfo.DataRulesEntryInfo> entryInfos = roleDatatRules.getEntryInfos();
			
			for(DataRulesInfo.DataRulesEntryInfo drei : entryInfos) {
				if(drei == null) {
					continue;
				}
				String appId = drei.getAppId();
				String entityNum = drei.getEntityNum();
				String entityKey = entityNum + "@" + appId;
				
				DataRuleInfo dataRule = drei.getDataRule();
				entityDataRuleInfoMap.put(entityKey, dataRule);
			}
		}
		return entityDataRuleInfoMap;
	}
	
	/**
	 * Never returns null. When nothing can be loaded, an empty DataRulesInfo is returned.
	 */
	private DataRulesInfo getDataRulesInfoFromData() {
		DataRulesInfo result = new DataRulesInfo();
		
		String roleId = (String) getModel().getDataEntity().getPkValue();
		boolean isCopyRole = false;
		if(StringUtils.isEmpty(roleId)) {
			String copyRoleId = (String) getView().getFormShowParameter().getCustomParam("copy_role_id");
			if(StringUtils.isNotEmpty(copyRoleId)) {
				roleId = copyRoleId;
				isCopyRole = true;
			}
		}
		if(StringUtils.isEmpty(roleId)) {
			return result;
		}
		List<String> queryRoleIds = new ArrayList<>();
		queryRoleIds.add(roleId);
		DataRulesInfo roleDatatRules = null;
		Map<String, DataRulesInfo> queryCommonRoleDataRules = DataRuleCache.queryCommonRoleDataRules(queryRoleIds, true);
		if(queryCommonRoleDataRules != null && !queryCommonRoleDataRules.isEmpty()) {
			roleDatatRules = queryCommonRoleDataRules.get(roleId);
			if(roleDatatRules != null) {
				// On a copy the loaded rules belong to the source role, so they are marked ADD.
				if(isCopyRole) {
					roleDatatRules.setDataChangeType(EnumsDataChangeType.ADD);
				}
				result = roleDatatRules;
			}
		}
		
		return result;
	}
	
	
	private void showDataRuleBdFieldF7() {
		String []entityInfo = getFocusEntityInfo("tree_datarule");
		// Index 1 holds the entity number, so a missing number is reported instead of opening the
		// field picker.
		if(entityInfo == null || entityInfo.length == 0 || entityInfo[1] == null) {
			this.getView().showErrorNotification(getMessage1());
			return;
		}
		String entityNum = entityInfo[1];
		
		ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
		Set<String> idSet = new HashSet<>();
		int listRowCount = this.getModel().getEntryRowCount("entryentity_bddatarule");
		String id=null;
		String name=null;
		StringBuilder key=new StringBuilder();
		for (int index = 0; index < listRowCount; index++) {
			id = (String) this.getModel().getValue("bdpropkey",index);
			name = (String) this.getModel().getValue("bdpropname",index);
			// The composite key is bdpropkey||bdpropname||entity number. For example "f1", "Name"
			// and "e2" give "f1||Name||e2". It serves as the row key, the row number, the
			// already-selected set and the "not in" filter value.
			key.append(id).append("||").append(name);
			DynamicObject value = (DynamicObject) this.getModel().getValue("bdentity", index);
			String propEntity = value.getString("number");
			key.append("||").append(propEntity);
			id=key.toString();
		    ListSelectedRow listSelectedRow = new ListSelectedRow(key.toString(), Boolean.FALSE);
		    listSelectedRow.setName(name);
		    listSelectedRow.setNumber(id);
		    listSelectedRowCollection.add(listSelectedRow);
			if(StringUtils.isNotEmpty(id)) {
				idSet.add(id);
			}
			// Reset so each row's key starts empty.
			key.setLength(0);
		}
		
		ListShowParameter fsp =  ShowFormHelper.createShowListForm("perm_choosefieldpage", true, 0, true);
		
		fsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_bdPropKey"));
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("param_ifShowBaseDataProp", "true");
		fsp.setCustomParam("paramEntityName", entityNum);
		fsp.setCustomParam("paramAllReadySelectedPropertyNameSet",idSet);
		fsp.setListSelectedRowCollection(listSelectedRowCollection);

		fsp.setCustomParam("BillTypePropShow", "1");

		// Add the "not in" filter only when a row exists, so an empty set never becomes a filter
		// value.
		if(!CollectionUtils.isEmpty(idSet)) {
			fsp.getListFilterParameter().getQFilters().add(new QFilter("fieldid","not in",idSet));	
		}
		
		fsp.setShowTitle(true);
		fsp.setHasRight(true);
		this.getView().showForm(fsp);
	}
	
	/**
	 * 添加管理员组
	 */
	private void showAdminGrpHelpForm() {
		//先准备好不能用的管理员组id
		int listRowCount = this.getModel().getEntryRowCount("entry_assign_admingrp");
		List<Long> pkIds = new ArrayList<Long>();
		for(int i=0;i<listRowCount;i++) {
			DynamicObject adminGrp = (DynamicObject)this.getModel().getValue("admingrp", i);
			if(adminGrp != null) {
				pkIds.add((Long)adminGrp.getPkValue());
			}
		}
		//全局的、根结点下所有的总节点
		Map<Object, DynamicObject> adminGroupIdMap = BusinessDataServiceHelper.loadFromCache("perm_admingroup", "id", new QFilter[]{new QFilter("parent","=",0),new QFilter("level","=",1)});
		if(adminGroupIdMap != null && !adminGroupIdMap.isEmpty()) {
			pkIds.addAll(adminGroupIdMap.keySet().stream().map(k -> (Long)k).collect(Collectors.toSet()));
		}
		
		//创建者管理员组不加入
		Long createAdminGrpId = (Long)this.getModel().getValue("createadmingrp_id");
		// 0 stands for no creator group, so it is not excluded.
		if(createAdminGrpId != null && !createAdminGrpId.equals(0L)) {
			pkIds.add(createAdminGrpId);
		}
		ListShowParameter lsp = ShowFormHelper.createShowListForm("perm_admingroup", true, 0, true);
		lsp.setCloseCallBack(new CloseCallBack(this, "CallBackId_newEntry_AdminGrp"));
		lsp.getOpenStyle().setShowType(ShowType.Modal);
		QFilter notInFilter = new QFilter("id","not in",pkIds);
		lsp.setListFilterParameter(new ListFilterParameter(Arrays.asList(notInFilter.toArray()), null));
		lsp.setHasRight(true);
		this.getView().showForm(lsp);
	}
	
    /**
     * Falls back to the cached focus node id when the tree currently reports none.
     */
    private String getDataRuleTreeFocusNode() {
    	String nodeId = ((TreeView)getControl("tree_datarule")).getTreeState().getFocusNodeId();
      	if (StringUtils.isEmpty(nodeId)) {
      		nodeId = this.permPageCacheUtil.get("datarule_focusentitynodeid");
      	}   	
    	return nodeId;
    }
    

    @Override
    protected String[] getFocusEntityInfo(String cacheKey) {
      String treeKey = null;

      if (cacheKey.indexOf('$') != -1)
        treeKey = cacheKey.substring(0, cacheKey.indexOf('$'));
      else {
        treeKey = cacheKey;
      }
      if (StringUtils.isEmpty(treeKey)) {
        return null;
      }

      TreeView tv = (TreeView)getControl(treeKey);
      if (null == tv)
      {
        return null;
      }

      // Whatever the tree, an empty focus falls back to the cached data rule focus node id.
      String nodeId = tv.getTreeState().getFocusNodeId();
      if (StringUtils.isEmpty(nodeId)) {
      	nodeId = this.permPageCacheUtil.get("datarule_focusentitynodeid");
      }
      if ((StringUtils.isNotEmpty(nodeId)) && (nodeId.contains("#entity"))) {
        String entityNum = AllFuncPermTreeUtil.getEntityNumFromNodeId(nodeId);
        String appId = AllFuncPermTreeUtil.getAppIdFromNodeId(nodeId);
        
        return new String[]{appId, entityNum};
      }
      return null;
    }
    
    
    /**
     * Expects an '@' in the key. For example "e1@a1" gives "e1". Without '@', substring(0, -1)
     * throws StringIndexOutOfBoundsException.
     */
    private String getEntityNumFromEntityKey(String entityKey) {
    	if(StringUtils.isEmpty(entityKey)) {
    		return "";
    	}
    	return entityKey.substring(0, entityKey.indexOf('@'));
    }
    
    /**
     * For example "e1@a1" gives "a1". Without '@', indexOf gives -1 and the whole key is returned.
     */
    private String getAppIdFromEntityKey(String entityKey) {
    	if(StringUtils.isEmpty(entityKey)) {
    		return "";
    	}
    	return entityKey.substring(entityKey.indexOf('@') + 1);
    }
}
