package kd.bos.permission.formplugin.plugin;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.EntDataRuleInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {
	/**
	 * Selects between the entity-level change-tracking cache and the deprecated per-entity
	 * DataRuleInfo cache.
	 */
	protected boolean hasEnableRoleDataRuleNewModel = false;

	private static Log logger = LogFactory.getLog(RoleEditNewPlugin.class);

	/**
	 * Syncs the cached data rules of the entity focused in tree_datarule with the rows of the
	 * given entry grid. entryentity_datarule keys rows by perm item and entryentity_bddatarule by
	 * base data property. Each cached item gets an ADD, UPDATE, DEL or DEFAULT change type.
	 */
	private void setDataRulePageCacheByView(String entryEntityKey) {
		String[] entityInfo = getFocusEntityInfo("tree_datarule");
		if (entityInfo == null || entityInfo.length == 0) {
			return;
		}
		// Element 0 is the app id and element 1 the entity number, so at least two elements are
		// expected.
		String appId = entityInfo[0];
		String entityNum = entityInfo[1];
		// Without the new model, the cache holds one DataRuleInfo per entity, and the deprecated
		// method handles it.
		if (!hasEnableRoleDataRuleNewModel) {
			setDataRulePageCacheByViewDeprecated(entryEntityKey, appId, entityNum);
			return;
		}
		boolean hasChangedAnything = false;
		DataRulesInfo drsi = getDataRulesInfoFromCache();
		if (drsi == null) {
			return;
		}
		List<EntDataRuleInfo> entDrInfos = drsi.getEntDataRuleInfos();
		if (entDrInfos == null) {
			return;
		}
		EntDataRuleInfo edriFromCache = null;
		for (EntDataRuleInfo edriFromCacheTemp : entDrInfos) {
			if (edriFromCacheTemp == null) {
				continue;
			}
			String appIdFromCache = edriFromCacheTemp.getAppId();
			String entNumFromCache = edriFromCacheTemp.getEntityNum();

			if (StringUtils.isEmpty(appIdFromCache) || StringUtils.isEmpty(entNumFromCache)) {
				continue;
			}
			if (Objects.equals(appId, appIdFromCache) && Objects.equals(entityNum, entNumFromCache)) {
				edriFromCache = edriFromCacheTemp;
				break;
			}
		}
		// The focused entity has no entry yet, so one is created. It is appended to the cached
		// list so that the changes below are held in drsi.
		if (edriFromCache == null) {
			edriFromCache = new EntDataRuleInfo();
			edriFromCache.setAppId(appId);
			edriFromCache.setEntityNum(entityNum);
			entDrInfos.add(edriFromCache);
		}
		List<EntDataRuleInfo.PermItemsDataRule> pidrListFromCache = edriFromCache.getPermItemsDataRule();
		List<EntDataRuleInfo.BdPropsDataRule> bpdrListFromCache = edriFromCache.getBdPropsDataRule();
		if (entryEntityKey.equals("entryentity_datarule")) {
			int permItemDataRuleCount = getModel().getEntryRowCount("entryentity_datarule");
			Iterator<EntDataRuleInfo.PermItemsDataRule> iterator = pidrListFromCache.iterator();
			while (iterator.hasNext()) {
				EntDataRuleInfo.PermItemsDataRule pidr = iterator.next();
				String permItemIdFromCache = pidr.getPermItemId();
				DataRuleInfo driFromCache = pidr.getDataRule();
				EnumsDataChangeType cacheChangeType = pidr.getDataChangeType();

				// Cache entries with no perm item id or with a null or zero rule id are skipped
				// here, so they are never updated or marked DEL.
				if (StringUtils.isEmpty(permItemIdFromCache) || driFromCache == null || driFromCache.getId() == null || driFromCache
						.getId().longValue() == 0L) {
					continue;
				}
				Long dataRuleIdFromCache = driFromCache.getId();
				boolean hasFound = false;
				for (int i = 0; i < permItemDataRuleCount; i++) {
					DynamicObject permItemDObj = (DynamicObject)getModel().getValue("permitem", i);
					if (permItemDObj == null) {
						continue;
					}
					DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("datarule", i);
					if (dataRuleDObj == null) {
						continue;
					}
					String permItemFromView = (String)permItemDObj.getPkValue();
					Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
					// A view row with an empty key or a null or zero rule id counts as absent. Its
					// cache entry is then treated as removed.
					if (StringUtils.isEmpty(permItemFromView) || dataRuleIdFromView == null || dataRuleIdFromView
							.longValue() == 0L) {
						continue;
					}
					if (!Objects.equals(permItemIdFromCache, permItemFromView)) {
						continue;
					}
					hasFound = true;
					// The same rule is still shown. A DEL set earlier is reverted to DEFAULT
					// because the row came back unchanged.
					if (Objects.equals(dataRuleIdFromCache, dataRuleIdFromView)) {
						if (EnumsDataChangeType.DEL.equals(cacheChangeType)) {
							pidr.setDataChangeType(EnumsDataChangeType.DEFAULT);
						}
						continue;
					}
					// The view picked another rule. The cached id takes the view's id. DEL or
					// DEFAULT becomes UPDATE, and an ADD entry stays ADD, now with the new id.
					driFromCache.setId(dataRuleIdFromView);
					if (EnumsDataChangeType.DEL.equals(cacheChangeType) || EnumsDataChangeType.DEFAULT
							.equals(cacheChangeType)) {
						pidr.setDataChangeType(EnumsDataChangeType.UPDATE);
						hasChangedAnything = true;
					}
				}

				// No view row carries this perm item. An ADD entry was never stored, so it is just
				// dropped; any other entry is marked DEL so that saving removes it.
				if (!hasFound) {
					if (EnumsDataChangeType.ADD.equals(pidr.getDataChangeType())) {
						iterator.remove();
					} else {
						pidr.setDataChangeType(EnumsDataChangeType.DEL);
					}
					hasChangedAnything = true;
				}
			}
			// Second pass: view rows whose perm item has no usable cache entry are appended as
			// ADD. Ids already matched were synced by the first pass.
			for (int i = 0; i < permItemDataRuleCount; i++) {
				DynamicObject permItemDObj = (DynamicObject)getModel().getValue("permitem", i);
				if (permItemDObj == null) {
					continue;
				}
				DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("datarule", i);
				if (dataRuleDObj == null) {
					continue;
				}
				String permItemIdFromView = (String)permItemDObj.getPkValue();
				Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
				if (!StringUtils.isEmpty(permItemIdFromView) && dataRuleIdFromView != null && dataRuleIdFromView
						.longValue() != 0L) {

					boolean hasFound = false;
					for (EntDataRuleInfo.PermItemsDataRule pidr : pidrListFromCache) {
						String permItemFromCache = pidr.getPermItemId();
						DataRuleInfo driFromCache = pidr.getDataRule();

						if (StringUtils.isEmpty(permItemFromCache) || driFromCache == null || driFromCache.getId() == null || driFromCache
								.getId().longValue() == 0L) {
							continue;
						}
						// The match is by perm item id only. The rule id was aligned in the first
						// pass.
						if (!Objects.equals(permItemFromCache, permItemIdFromView)) {
							continue;
						}
						hasFound = true;
					}
					if (!hasFound) {
						EntDataRuleInfo.PermItemsDataRule pidr = new EntDataRuleInfo.PermItemsDataRule();
						pidr.setPermItemId(permItemIdFromView);
						DataRuleInfo dri = new DataRuleInfo();
						dri.setId(dataRuleIdFromView);
						pidr.setDataRule(dri);
						pidr.setDataChangeType(EnumsDataChangeType.ADD);
						hasChangedAnything = true;
						pidrListFromCache.add(pidr);
					}
				}
			}
		} else if (entryEntityKey.equals("entryentity_bddatarule")) {
			int bdpdrCount = getModel().getEntryRowCount("entryentity_bddatarule");
			Iterator<EntDataRuleInfo.BdPropsDataRule> iterator = bpdrListFromCache.iterator();
			while (iterator.hasNext()) {
				EntDataRuleInfo.BdPropsDataRule bpdr = iterator.next();
				String propKeyFromCache = bpdr.getPropKey();
				DataRuleInfo driFromCache = bpdr.getDataRule();
				EnumsDataChangeType cacheChangeType = bpdr.getDataChangeType();

				if (StringUtils.isEmpty(propKeyFromCache) || driFromCache == null || driFromCache.getId() == null || driFromCache
						.getId().longValue() == 0L) {
					continue;
				}
				Long dataRuleIdFromCache = driFromCache.getId();
				boolean hasFound = false;
				for (int i = 0; i < bdpdrCount; i++) {
					String propKeyFromView = (String)getModel().getValue("bdpropkey", i);
					if (StringUtils.isEmpty(propKeyFromView)) {
						continue;
					}
					DynamicObject bdEntDObj = (DynamicObject)getModel().getValue("bdentity", i);
					if (bdEntDObj == null) {
						continue;
					}
					DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("bddatarule", i);
					if (dataRuleDObj == null) {
						continue;
					}
					Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
					if (dataRuleIdFromView == null || dataRuleIdFromView.longValue() == 0L) {
						continue;
					}
					// Property rows are matched by property key alone. The entity in bdentity is
					// only stored on new entries.
					if (!Objects.equals(propKeyFromCache, propKeyFromView)) {
						continue;
					}
					hasFound = true;
					if (Objects.equals(dataRuleIdFromCache, dataRuleIdFromView)) {
						if (EnumsDataChangeType.DEL.equals(cacheChangeType)) {
							bpdr.setDataChangeType(EnumsDataChangeType.DEFAULT);
						}
						continue;
					}
					driFromCache.setId(dataRuleIdFromView);
					if (EnumsDataChangeType.DEL.equals(cacheChangeType) || EnumsDataChangeType.DEFAULT
							.equals(cacheChangeType)) {
						bpdr.setDataChangeType(EnumsDataChangeType.UPDATE);
						hasChangedAnything = true;
					}
				}
				if (!hasFound) {
					if (EnumsDataChangeType.ADD.equals(bpdr.getDataChangeType())) {
						iterator.remove();
					} else {
						bpdr.setDataChangeType(EnumsDataChangeType.DEL);
					}
					hasChangedAnything = true;
				}
			}
			for (int i = 0; i < bdpdrCount; i++) {
				String propKeyFromView = (String)getModel().getValue("bdpropkey", i);
				if (StringUtils.isEmpty(propKeyFromView)) {
					continue;
				}
				DynamicObject bdEntDObj = (DynamicObject)getModel().getValue("bdentity", i);
				if (bdEntDObj == null) {
					continue;
				}
				DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("bddatarule", i);
				if (dataRuleDObj == null) {
					continue;
				}
				Long dataRuleIdFromView = (Long)dataRuleDObj.getPkValue();
				if (dataRuleIdFromView == null || dataRuleIdFromView.longValue() == 0L) {
					continue;
				}
				boolean hasFound = false;
				for (EntDataRuleInfo.BdPropsDataRule bpdr : bpdrListFromCache) {
					String propKeyFromCache = bpdr.getPropKey();
					DataRuleInfo driFromCache = bpdr.getDataRule();
					if (StringUtils.isEmpty(propKeyFromCache) || driFromCache == null || driFromCache.getId() == null || driFromCache
							.getId().longValue() == 0L) {
						continue;
					}
					if (!Objects.equals(propKeyFromCache, propKeyFromView)) {
						continue;
					}
					hasFound = true;
				}
				if (!hasFound) {
					EntDataRuleInfo.BdPropsDataRule bpdr = new EntDataRuleInfo.BdPropsDataRule();
					bpdr.setPropKey(propKeyFromView);
					bpdr.setPropEntNum((String)bdEntDObj.getPkValue());
					DataRuleInfo dri = new DataRuleInfo();
					dri.setId(dataRuleIdFromView);
					bpdr.setDataRule(dri);
					bpdr.setDataChangeType(EnumsDataChangeType.ADD);
					hasChangedAnything = true;
					bpdrListFromCache.add(bpdr);
				}
			}
		}

		// Any change marks both the whole rules info and this entity's entry UPDATE, so the save
		// step can find them.
		if (hasChangedAnything) {
			drsi.setDataChangeType(EnumsDataChangeType.UPDATE);
			edriFromCache.setDataChangeType(EnumsDataChangeType.UPDATE);
		}

		// The cache is always written back, even with no change, so a newly created empty entity
		// entry is kept as well.
		resetDrNewMdlCache(drsi);
	}

	@Deprecated
	private void setDataRulePageCacheByViewDeprecated(String entryEntityKey, String appId, String entityNum) {
		// Cache key as entity number, "@", app id. For example, entity e1 in app a1 gives "e1@a1".
		String entityKey = entityNum + "@" + appId;
		StringBuilder hasLoadedFlag = new StringBuilder();
		DataRuleInfo dataRuleInfoFromCache = getDataRuleInfoFromCache(entityKey, hasLoadedFlag);
		String roleId = (String)getModel().getDataEntity().getPkValue();
		if (dataRuleInfoFromCache == null) {
			dataRuleInfoFromCache = new DataRuleInfo();
			dataRuleInfoFromCache.setAppId(appId);
			dataRuleInfoFromCache.setDetail(false);
			dataRuleInfoFromCache.setEnable(Boolean.valueOf(true));
			dataRuleInfoFromCache.setEntityNum(entityNum);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			String dateStr = sdf.format(new Date());
			// Generated number: key, role id and a 17-digit timestamp down to milliseconds, so
			// repeated creations differ.
			String dataRuleNum = entityKey + "_" + roleId + "_" + dateStr;

			dataRuleInfoFromCache.setNumber(dataRuleNum);
			ILocaleString lsName = new LocaleString();
			lsName.put(Lang.get().name(), dataRuleNum);
			dataRuleInfoFromCache.setName(lsName);
		}
		List<DataRuleInfo.PermItemsDataRule> pidrListFromCache = dataRuleInfoFromCache.getPermItemsDataRule();
		int pidrListFromCacheCount = pidrListFromCache.size();
		List<DataRuleInfo.BdPropsDataRule> bpdrListFromCache = dataRuleInfoFromCache.getBdPropsDataRule();
		int bpdrListFromCacheCount = bpdrListFromCache.size();
		boolean ifSetDetailDataRule = false;
		if (entryEntityKey.equals("entryentity_datarule")) {
			int permItemDataRuleCount = getModel().getEntryRowCount("entryentity_datarule");
			// An empty grid clears the cached list only if it held items, so an unchanged empty
			// state does not rewrite the cache.
			if (permItemDataRuleCount == 0) {
				if (pidrListFromCacheCount != 0) {
					pidrListFromCache.clear();
					ifSetDetailDataRule = true;
				}
			} else {
				// A non-empty grid rebuilds the list from scratch. Rows missing an entity, key or
				// rule are left out.
				pidrListFromCache.clear();
				for (int i = 0; i < permItemDataRuleCount; i++) {
					DynamicObject permItemDObj = (DynamicObject)getModel().getValue("permitem", i);
					if (permItemDObj == null) {
						continue;
					}
					DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("datarule", i);
					if (dataRuleDObj == null) {
						continue;
					}
					DataRuleInfo.PermItemsDataRule pidr = new DataRuleInfo.PermItemsDataRule();
					pidr.setPermItemId((String)permItemDObj.getPkValue());
					DataRuleInfo dri = new DataRuleInfo();
					dri.setId((Long)dataRuleDObj.getPkValue());
					pidr.setDataRule(dri);
					pidrListFromCache.add(pidr);
					ifSetDetailDataRule = true;
				}
			}
		} else if (entryEntityKey.equals("entryentity_bddatarule")) {
			int bdpdrCount = getModel().getEntryRowCount("entryentity_bddatarule");
			if (bdpdrCount == 0) {
				if (bpdrListFromCacheCount != 0) {
					bpdrListFromCache.clear();
					ifSetDetailDataRule = true;
				}
			} else {
				bpdrListFromCache.clear();
				for (int i = 0; i < bdpdrCount; i++) {
					DynamicObject bdEntDObj = (DynamicObject)getModel().getValue("bdentity", i);
					if (bdEntDObj == null) {
						continue;
					}
					String bdPropKey = (String)getModel().getValue("bdpropkey", i);
					if (StringUtils.isEmpty(bdPropKey)) {
						continue;
					}
					DynamicObject dataRuleDObj = (DynamicObject)getModel().getValue("bddatarule", i);
					if (dataRuleDObj == null) {
						continue;
					}
					DataRuleInfo.BdPropsDataRule bpdr = new DataRuleInfo.BdPropsDataRule();
					bpdr.setPropKey(bdPropKey);
					bpdr.setPropEntNum((String)bdEntDObj.getPkValue());
					DataRuleInfo dri = new DataRuleInfo();
					dri.setId((Long)dataRuleDObj.getPkValue());
					bpdr.setDataRule(dri);
					bpdrListFromCache.add(bpdr);
					ifSetDetailDataRule = true;
				}
			}
		}
		if (ifSetDetailDataRule) {
			setDataRuleInfoToCache(entityKey, dataRuleInfoFromCache, false);
		}
		// When both lists end up empty, null is stored with the flag true. This can follow the
		// write just above in the same call.
		if (CollectionUtils.isEmpty(pidrListFromCache) && CollectionUtils.isEmpty(bpdrListFromCache)) {
			setDataRuleInfoToCache(entityKey, null, true);
		}
	}

	/**
	 * Returns the cloud id of the first matching app, or null when none is found.
	 */
	private String queryCloudIdByAppId(String bizAppId) {
		DynamicObject[] arrDObj = BusinessDataServiceHelper.load("bos_devportal_bizapp", "bizcloud.id",
				new QFilter[] {new QFilter("id", "=", bizAppId)});
		String bizCloudId = null;
		if (arrDObj != null && arrDObj.length > 0) {
			bizCloudId = arrDObj[0].getString("bizcloud.id");
		}
		return bizCloudId;
	}

	@Override
	protected void save(String roleId){
		// An empty role id saves nothing and only logs a warning.
		if (StringUtils.isEmpty(roleId)) {
			logger.warn("roleId is null or empty!");
			return;
		}
		try {
			saveFuncPerm(roleId, null);
			List<Map<String, String>> saveFpsParamList = getFpsParamList(roleId);

			saveFps(saveFpsParamList);
			saveFieldPerm(roleId);
			// The old data permission model saves and refreshes using the previously focused node.
			// Otherwise data rules are saved and their page cache refreshed.
			if (this.hasEnableOldDataRule) {
				List<String> roleIds = new ArrayList<>(10);
				roleIds.add(roleId);
				saveDataPerm(roleId, PermCommonUtil.getInfluencedUserByRole(roleIds));
				refreshDataPerm(permPageCacheUtil.get("pagecache_dataperm_previous_focusNode"));
			} else {
				saveDataRule(roleId, null);
				refreshDataRuleCacheAfterSave();
			}
			PermFormCommonUtil.setDataChanged(getModel(), true, false);

			getView().setVisible(Boolean.TRUE, new String[] {"bar_delete"});
			getView().updateView();
			// The field permission tree is refocused and clicked from the cached node JSON, so the
			// same entity stays selected after updateView.
			String fieldPermNodeJson = permPageCacheUtil.get("fieldperm_focusentitynode");
			if (StringUtils.isNotEmpty(fieldPermNodeJson)) {
				Map<String, Object> fieldPermNodeMap = (Map<String, Object>)SerializationUtils.fromJsonString(fieldPermNodeJson,
						Map.class);
				TreeNode fieldPermNode = new TreeNode(String.valueOf(fieldPermNodeMap.get("parentid")),
						String.valueOf(fieldPermNodeMap.get("id")), String.valueOf(fieldPermNodeMap.get("text")), fieldPermNodeMap);
				TreeView fieldPermTree = (TreeView)getControl("tree_fieldperm");
				fieldPermTree.focusNode(fieldPermNode);
				fieldPermTree.treeNodeClick(fieldPermNode.getParentid(), fieldPermNode.getId());
			}
			// The dirty flag and change markers are cleared only after every save step succeeds.
			// An exception leaves them set.
			getModel().setDataChanged(false);
			this.permPageCacheUtil.put("isSave", "true");
			this.permPageCacheUtil.remove("datarule_change");
			this.permPageCacheUtil.remove("afterCopyData");
			this.permPageCacheUtil.remove("fps_change");
			this.permPageCacheUtil.remove("fps_sensitive_change");
		} catch (Exception e) {
			logger.warn("通用角色权限配置保存失败," + e.getMessage(), e);
			MultiLangEnumBridge opNameLangEnumBridge = new MultiLangEnumBridge("通用角色保存", "RoleEditNewPlugin_21",
					"bos-permission-formplugin");
			MultiLangEnumBridge opDescLangEnumBridge = new MultiLangEnumBridge("通用角色保存失败。", "RoleEditNewPlugin_22",
					"bos-permission-formplugin");
			String[] opDescParam = null;
			String oldOpDescription = ResManager.loadKDString("通用角色保存失败。", "RoleEditNewPlugin_22",
					"bos-permission-formplugin", new Object[0]);

			PermCommonUtil.addLog(null, "perm_role", null, "0", "save", opNameLangEnumBridge,
					opDescLangEnumBridge, opDescParam, oldOpDescription, null, null, "secm");

			throw new KDBizException(e.getMessage());
		}
	}
}
