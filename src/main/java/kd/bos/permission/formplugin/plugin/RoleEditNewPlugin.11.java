package kd.bos.permission.formplugin.plugin;

import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.FieldPermSchemeHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.enums.EnumsDataChangeType;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.EntDataRuleInfo;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.comrole.ComRoleFieldPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.util.StringUtils;

/**
 * 角色编辑界面
 *
 */
public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {

    private static Log logger = LogFactory.getLog(RoleEditNewPlugin.class);

    /**
     * 获取需要新增和删除的数据规则
     * @param roleId
     * @param willDelDrPermMap
     * @param willAddDrPermMap
     * @param willDelDrPrMap
     * @param willAddDrPrMap
     */
    private void getWillDelAndAddNewDrMdl(String roleId, Map<String, List<NewDrPerm>> willDelDrPermMap,
                    Map<String, List<NewDrPerm>> willAddDrPermMap, Map<String, List<NewDrPrPerm>> willDelDrPrMap,
                    Map<String, List<NewDrPrPerm>> willAddDrPrMap) {
        DataRulesInfo dataRulesInfoFromCache = this.getDataRulesInfoFromCache();
        EnumsDataChangeType dataChangeType = dataRulesInfoFromCache.getDataChangeType();
        List<EntDataRuleInfo> edriInfos = dataRulesInfoFromCache.getEntDataRuleInfos();
        if ( edriInfos == null || edriInfos.isEmpty()) {
            return;
        }
        // Only ADD and UPDATE produce work. DEFAULT means nothing changed. A top-level DEL is
        // logged and ignored, so no rule is removed on that path.
        if (EnumsDataChangeType.DEFAULT.equals(dataChangeType)) {
            // 没有变化啥都不用干
            return;
        } else if (EnumsDataChangeType.DEL.equals(dataChangeType)) {
            logger.error("getWillDelAndAddNewDrMdl(): unexpected dataChangeType:[" + dataChangeType + "]");
            // 这种情况，数据权限是不可能删除的啊
            return;
        } else if (EnumsDataChangeType.ADD.equals(dataChangeType)) {
            // 新增
            for (EntDataRuleInfo entDataRule : edriInfos) {
                if (entDataRule == null) {
                    continue;
                }
                List<EntDataRuleInfo.PermItemsDataRule> permItemsDataRule = entDataRule.getPermItemsDataRule();
                List<EntDataRuleInfo.BdPropsDataRule> bdPropsDataRule = entDataRule.getBdPropsDataRule();
                // Entities with neither kind of rule are skipped.
                if (CollectionUtils.isEmpty(permItemsDataRule) && CollectionUtils.isEmpty(bdPropsDataRule)) {
                    continue;
                }
                String appId = entDataRule.getAppId();
                String entNum = entDataRule.getEntityNum();
                for (EntDataRuleInfo.PermItemsDataRule pidr : permItemsDataRule) {
                    if (pidr == null) {
                        continue;
                    }
                    String permItemId = pidr.getPermItemId();
                    DataRuleInfo dataRule = pidr.getDataRule();
                    // Items with no rule, or with a rule id of 0, produce no record in either
                    // list.
                    if (dataRule == null || dataRule.getId() == 0) {
                        continue;
                    }
                    NewDrPerm newDrPerm = new NewDrPerm();
                    newDrPerm.setAppId(appId);
                    newDrPerm.setEntityNumber(entNum);
                    newDrPerm.setPermItemId(permItemId);
                    newDrPerm.setDataRuleId(dataRule.getId());
                    // All records are keyed by the single roleId passed in, so each output map
                    // ends up with at most that one key.
                    willAddDrPermMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPerm);
                }
                for (EntDataRuleInfo.BdPropsDataRule bdpdr : bdPropsDataRule) {
                    if (bdpdr == null) {
                        continue;
                    }
                    String propKey = bdpdr.getPropKey();
                    String propEntNum = bdpdr.getPropEntNum();
                    DataRuleInfo dataRule = bdpdr.getDataRule();
                    if (dataRule == null || dataRule.getId() == 0) {
                        continue;
                    }
                    NewDrPrPerm newDrPr = new NewDrPrPerm();
                    newDrPr.setAppId(appId);
                    newDrPr.setEntityNumber(entNum);
                    newDrPr.setPropKey(propKey);
                    newDrPr.setPropEntNum(propEntNum);
                    newDrPr.setDataRuleId(dataRule.getId());
                    willAddDrPrMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPr);
                }
            }
        } else if (EnumsDataChangeType.UPDATE.equals(dataChangeType)) {
            for (EntDataRuleInfo entDataRule : edriInfos) {
                if (entDataRule == null) {
                    continue;
                }
                List<EntDataRuleInfo.PermItemsDataRule> permItemsDataRule = entDataRule.getPermItemsDataRule();
                List<EntDataRuleInfo.BdPropsDataRule> bdPropsDataRule = entDataRule.getBdPropsDataRule();
                if (CollectionUtils.isEmpty(permItemsDataRule) && CollectionUtils.isEmpty(bdPropsDataRule)) {
                    continue;
                }
                String appId = entDataRule.getAppId();
                String entNum = entDataRule.getEntityNum();
                EnumsDataChangeType entDrChangeType = entDataRule.getDataChangeType();
                boolean delCurEntAllDr = false;
                if (EnumsDataChangeType.DEL.equals(entDrChangeType)) {
                    delCurEntAllDr = true;
                }
                for (EntDataRuleInfo.PermItemsDataRule pidr : permItemsDataRule) {
                    if (pidr == null) {
                        continue;
                    }
                    String permItemId = pidr.getPermItemId();
                    DataRuleInfo dataRule = pidr.getDataRule();
                    EnumsDataChangeType pidrChangeType = pidr.getDataChangeType();
                    if (dataRule == null || dataRule.getId() == 0) {
                        continue;
                    }
                    NewDrPerm newDrPerm = new NewDrPerm();
                    newDrPerm.setAppId(appId);
                    newDrPerm.setEntityNumber(entNum);
                    newDrPerm.setPermItemId(permItemId);
                    newDrPerm.setDataRuleId(dataRule.getId());
                    // An entity-level DEL sends every rule of that entity to the delete list,
                    // whatever the item's own change type. Otherwise only ADD and UPDATE items are
                    // added. Items marked DEFAULT, or with no change type, go to neither list.
                    if ( delCurEntAllDr || EnumsDataChangeType.DEL.equals(pidrChangeType)) {
                        willDelDrPermMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPerm);
                    } else if (EnumsDataChangeType.ADD.equals(pidrChangeType) 
                                    || EnumsDataChangeType.UPDATE.equals(pidrChangeType)) {
                        willAddDrPermMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPerm);
                    }
                }
                for (EntDataRuleInfo.BdPropsDataRule bdpdr : bdPropsDataRule) {
                    if (bdpdr == null) {
                        continue;
                    }
                    String propKey = bdpdr.getPropKey();
                    String propEntNum = bdpdr.getPropEntNum();
                    EnumsDataChangeType bdpdrChagenType = bdpdr.getDataChangeType();
                    DataRuleInfo dataRule = bdpdr.getDataRule();
                    if (dataRule == null || dataRule.getId() == 0) {
                        continue;
                    }
                    NewDrPrPerm newDrPr = new NewDrPrPerm();
                    newDrPr.setAppId(appId);
                    newDrPr.setEntityNumber(entNum);
                    newDrPr.setPropKey(propKey);
                    newDrPr.setPropEntNum(propEntNum);
                    newDrPr.setDataRuleId(dataRule.getId());
                    if ( delCurEntAllDr || EnumsDataChangeType.DEL.equals(bdpdrChagenType)) {
                        willDelDrPrMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPr);
                    } else if (EnumsDataChangeType.ADD.equals(bdpdrChagenType) 
                                    || EnumsDataChangeType.UPDATE.equals(bdpdrChagenType)) {
                        willAddDrPrMap.computeIfAbsent(roleId, k -> new ArrayList<>(8)).add(newDrPr);
                    }
                }
            }
        }
    }

    /**
     * 获取需要删除和新增的字段权限
     * @param roleId
     * @param willDelRoleFieldPermMap
     * @param willAddRoleFieldPermMap
     */
    private void getWillDelAndAddFieldPerm(String roleId, Map<String, Set<ComRoleFieldPerm>> willDelRoleFieldPermMap,
                    Map<String, Set<ComRoleFieldPerm>> willAddRoleFieldPermMap) {
        // With no cached field perm data, the output maps are left unchanged.
        Map<String, List<Map<String, String>>> cacheMap = this.getFieldPermInfoFromCache();
        if (null == cacheMap) {
            return;
        }
        List<String> allEntityKeyList = this.getAllEntityKey("tree_fieldperm");
        // 只取存在的实体的数据
        Set<String> entityKeyCacheSet = cacheMap.keySet();
        // Removing through the key set view also removes the entry from cacheMap itself. Only
        // entities present in the tree_fieldperm tree take part in the comparison below.
        Iterator<String> iterator = entityKeyCacheSet.iterator();
        while (iterator.hasNext()) {
            String entityKey = iterator.next();
            if (!allEntityKeyList.contains(entityKey)) {
                iterator.remove();
            }
        }
        // If every cached entity was filtered out, nothing is added or deleted, even where stored
        // field perms exist.
        if (0 == cacheMap.size()) {
            return;
        }
        Set<String> roleIdSet = Sets.newHashSet(roleId);
        // 从数据库里面拿出所有的字段权限数据
        Map<String, Set<FieldPerm>> DBFieldPermSetMap = PermRoleHelper.getFieldPermSetMap(roleIdSet, null);
        Set<FieldPerm> DBFieldPermSet = CollectionUtils.isEmpty(DBFieldPermSetMap.get(roleId))
                        ? new HashSet<>(1)
                        : DBFieldPermSetMap.get(roleId);
        // 置空entryid，防止计算交集和差集的时候由于实体id的影响
        DBFieldPermSet.forEach(x -> x.setFieldPermEntryId(""));
        // 缓存最新的字段权限
        Map<String, Set<FieldPerm>> curFieldPermSetMap = new HashMap<>(8);
        FieldPerm fieldPerm = null;
        for (Map.Entry<String, List<Map<String, String>>> cache : cacheMap.entrySet()) {
            String entNumAppId = cache.getKey();
            List<Map<String, String>> value = cache.getValue();
            if (StringUtils.isEmpty(entNumAppId) || null == value || value.isEmpty()) {
                continue;
            }
            String entNum = this.getEntityNumFromEntityKey(entNumAppId);
            String appId = this.getAppIdFromEntityKey(entNumAppId);
            // Each cached row becomes one FieldPerm, built from "fieldperm_fieldnum" and
            // "fieldperm_rowcondition". Equal rows collapse into one set element.
            for (Map<String, String> fieldPermCacheMap : value) {
                fieldPerm = new FieldPerm();
                fieldPerm.setAppId(appId);
                fieldPerm.setEntityNumber(entNum);
                fieldPerm.setFieldName(fieldPermCacheMap.get("fieldperm_fieldnum"));
                fieldPerm.setControlMode(fieldPermCacheMap.get("fieldperm_rowcondition"));
                curFieldPermSetMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(fieldPerm);
            }
        }
        // 最新的后台缓存字段过滤
        Set<FieldPerm> curFieldPermSet = CollectionUtils.isEmpty(curFieldPermSetMap.get(roleId))
                        ? new HashSet<>(1)
                        : curFieldPermSetMap.get(roleId);
        // 取出要增加的字段过滤
        Sets.SetView<FieldPerm> add = Sets.difference(curFieldPermSet, DBFieldPermSet);
        // Sets.difference returns a lazy view that uses FieldPerm equals and hashCode. Neither set
        // changes after this point, so streaming the view is stable. This view holds entries that
        // are cached but not stored.
        add.stream().forEach(x -> {
            ComRoleFieldPerm one = new ComRoleFieldPerm();
            one.setRoleId(roleId);
            one.setAppId(x.getAppId());
            one.setEntityNumber(x.getEntityNumber());
            one.setFieldName(x.getFieldName());
            one.setControlMode(x.getControlMode());
            willAddRoleFieldPermMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(one);
        });
        // 取出需要删除的过滤
        Sets.SetView<FieldPerm> del = Sets.difference(DBFieldPermSet, curFieldPermSet);
        // Any stored entry with no equal cached entry is queued for deletion. An unchanged field
        // with a different control mode therefore shows up once in each map.
        del.stream().forEach(x -> {
            ComRoleFieldPerm one = new ComRoleFieldPerm();
            one.setRoleId(roleId);
            one.setAppId(x.getAppId());
            one.setEntityNumber(x.getEntityNumber());
            one.setFieldName(x.getFieldName());
            one.setControlMode(x.getControlMode());
            willDelRoleFieldPermMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(one);
        });
    }

    /**
     * 将需要删除和新增的字段类型找出来
     * @param roleId
     * @param willDelFpsMap
     * @param willAddFpsMap
     */
    private void getWillDelAndAddFps(String roleId, Map<String, Set<ComRoleFieldPermScheme>> willDelFpsMap,
                    Map<String, Set<ComRoleFieldPermScheme>> willAddFpsMap) {
        List<Map<String, String>> saveFpsParamList = getFpsParamList(roleId);
        if (null == saveFpsParamList || saveFpsParamList.isEmpty()) {
            return;
        }
        ComRoleFieldPermScheme willDelFps = null;
        ComRoleFieldPermScheme willAddFps = null;
        for (Map<String, String> saveFpsParam : saveFpsParamList) {
            String pgCacheChangeKey = saveFpsParam.get("pgCacheChangeKey");
            String pgCacheMaychangeKey = saveFpsParam.get("pgCacheMaychangeKey");
            String pgCacheKey = saveFpsParam.get("pgCacheKey");
            if (StringUtils.isEmpty(roleId) || StringUtils.isEmpty(pgCacheChangeKey)
                            || StringUtils.isEmpty(pgCacheMaychangeKey)
                            || StringUtils.isEmpty(pgCacheKey)) {
                continue;
            }
            String fpsChanged = permPageCacheUtil.get(pgCacheChangeKey);
            // Work is done only when the change flag equals "true". A missing or other value skips
            // the whole scheme group.
            if (!Objects.equals("true", fpsChanged)) {
                continue;
            }
            Map<String, List<String>> fpsCacheMap = userFuncPermTreeUtil.getFpsFromCache(pgCacheKey);
            Map<String, List<String>> mayChangeFpsMap = userFuncPermTreeUtil.getMayChangeFpsMap(pgCacheMaychangeKey);
            if (CollectionUtils.isEmpty(mayChangeFpsMap)) {
                continue;
            }
            // 所有字段类型set
            Set<String> fpsIdSet = new HashSet<>(8);
            for (Map.Entry<String, List<String>> fpsCache : fpsCacheMap.entrySet()) {
                List<String> value = fpsCache.getValue();
                fpsIdSet.addAll(value);
            }
            // 获取字段类型
            Map<Long, FieldPermScheme> fpsMap = FieldPermSchemeHelper
                            .getFpsMap(fpsIdSet.stream().map(x -> Long.valueOf(x)).collect(Collectors.toSet()));
            for (Map.Entry<String, List<String>> mayChangeFps : mayChangeFpsMap.entrySet()) {
                String key = mayChangeFps.getKey();
                List<String> mayChangeFpsList = mayChangeFps.getValue();
                if (StringUtils.isEmpty(key) || null == mayChangeFpsList || mayChangeFpsList.isEmpty()) {
                    continue;
                }
                // The key must be entityNumber@appId with exactly two parts, entity number first.
                // Anything else is skipped.
                String[] arr = key.split("@");
                if (ArrayUtils.isEmpty(arr) || !Objects.equals(2, arr.length)) {
                    continue;
                }
                String appId = arr[1];
                String entNum = arr[0];

                // Every may-change scheme id of the entity is first queued for deletion. Those
                // still in the current page cache and known to FieldPermSchemeHelper are queued
                // again for adding below, so a kept scheme appears in both sets. A new object is
                // built per id because the sets hold references.
                for (String fieldPermSchemeId : mayChangeFpsList) {
                    willDelFps = new ComRoleFieldPermScheme();
                    willDelFps.setRoleId(roleId);
                    // Long.valueOf throws NumberFormatException for a non-numeric id, which aborts
                    // the whole computation.
                    willDelFps.setId(Long.valueOf(fieldPermSchemeId));
                    willDelFps.setAppId(appId);
                    willDelFps.setEntityNumber(entNum);
                    willDelFpsMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(willDelFps);
                }

                List<String> fpdVList = fpsCacheMap.get(key);
                if (null == fpdVList || fpdVList.isEmpty()) {
                    continue;
                }
                for (String fpsId : fpdVList) {
                    // Schemes that were not among the may-change ids are left untouched, even if
                    // they are in the current cache.
                    if (!mayChangeFpsList.contains(fpsId)) {
                        continue;
                    }
                    // A scheme id the helper does not return is only deleted, never re-added.
                    FieldPermScheme fieldPermScheme = fpsMap.get(Long.valueOf(fpsId));
                    if (null == fieldPermScheme) {
                        continue;
                    }
                    willAddFps = new ComRoleFieldPermScheme();
                    willAddFps.setRoleId(roleId);
                    willAddFps.setId(Long.valueOf(fpsId));
                    willAddFps.setAppId(appId);
                    willAddFps.setEntityNumber(entNum);
                    willAddFpsMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(willAddFps);
                }
            }
        }
    }

    /**
     * 字段获取所需参数
     * @param roleId
     * @return
     */
    private static List<Map<String, String>> getFpsParamList(String roleId) {
        // Two groups are compared the same way: the plain field schemes and the sensitive ones.
        // Each group has its own change flag, may-change key and current key in the page cache.
        List<Map<String, String>> saveFpsParamList = new ArrayList<>(2);
        Map<String, String> saveFpsParam1 = new HashMap<>(4);
        saveFpsParam1.put("roleId", roleId);
        saveFpsParam1.put("pgCacheChangeKey", "fps_change");
        saveFpsParam1.put("pgCacheMaychangeKey", "PGCACHE_MAYCHANGE_FPS_STR");
        saveFpsParam1.put("pgCacheKey", "PGCACHE_FPS_STR");
        saveFpsParamList.add(saveFpsParam1);
        Map<String, String> saveFpsParam2 = new HashMap<>(4);
        saveFpsParam2.put("roleId", roleId);
        saveFpsParam2.put("pgCacheChangeKey", "fps_sensitive_change");
        saveFpsParam2.put("pgCacheMaychangeKey", "PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR");
        saveFpsParam2.put("pgCacheKey", "PGCACHE_FPS_SENSITIVE_STR");
        saveFpsParamList.add(saveFpsParam2);
        return saveFpsParamList;
    }

    /**
     * 获取需要删除和添加的功能点
     * @param roleId
     * @param willDelFuncPermMap
     * @param willAddFuncPermMap
     */
    private void getWillDelAndAddFuncPerm(String roleId, Map<String, Set<ComRoleFuncPerm>> willDelFuncPermMap,
                    Map<String, Set<ComRoleFuncPerm>> willAddFuncPermMap) {
        Set<String> roleIdSet = Sets.newHashSet(roleId);
        Map<String, Set<PermItem>> DBFuncPermSetMap = PermRoleHelper.getFuncPermSetMap(roleIdSet, null);
        Set<PermItem> DBFuncPermSet = CollectionUtils.isEmpty(DBFuncPermSetMap.get(roleId))
                        ? new HashSet<>(1)
                        : DBFuncPermSetMap.get(roleId);
        // If the current tree data is empty, this set stays empty and every stored function perm
        // of the role goes to the delete list.
        Set<PermItem> curFuncPermSet = new HashSet<>(8);
        List<Map<String, String>> dataLists = userFuncPermTreeUtil.getCurPermData();
        if (null == dataLists || dataLists.isEmpty()) {
            // do nothing
        } else {
            PermItem one;
            int size = dataLists.size();
            for (int i = 0; i < size; i++) {
                // Rows are read by the keys "appId", "entityNumber" and "permItemId". A missing
                // key leaves that field null, and equal rows collapse into one element.
                one = new PermItem();
                Map<String, String> data = dataLists.get(i);
                String appId = data.get("appId");
                String entityNum = data.get("entityNumber");
                String permItemId = data.get("permItemId");
                one.setAppId(appId);
                one.setEntityNumber(entityNum);
                one.setPermItemId(permItemId);
                curFuncPermSet.add(one);
            }
        }
        // 取出要增加的功能权限
        Sets.SetView<PermItem> add = Sets.difference(curFuncPermSet, DBFuncPermSet);
        // The add list is the current set minus the stored set, and the delete list is the
        // reverse. Both rely on PermItem equals and hashCode.
        add.stream().forEach(x -> {
            ComRoleFuncPerm one = new ComRoleFuncPerm();
            one.setRoleId(roleId);
            one.setAppId(x.getAppId());
            one.setEntityNumber(x.getEntityNumber());
            one.setPermItemId(x.getPermItemId());
            willAddFuncPermMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(one);
        });
        // 取出需要删除的功能权限
        Sets.SetView<PermItem> del = Sets.difference(DBFuncPermSet, curFuncPermSet);
        del.stream().forEach(x -> {
            ComRoleFuncPerm one = new ComRoleFuncPerm();
            one.setRoleId(roleId);
            one.setAppId(x.getAppId());
            one.setEntityNumber(x.getEntityNumber());
            one.setPermItemId(x.getPermItemId());
            willDelFuncPermMap.computeIfAbsent(roleId, k -> new HashSet<>(8)).add(one);
        });
    }

    /**
     * 删除字段类型，将删除的数据放到内存中
     * 
     * @param entryentity
     * @param e
     * @param entryprop
     * @param pgcacheDelKey
     */
    private void opDelFpsEntry(String entryentity, BeforeDoOperationEventArgs e, String entryprop,
                    String pgcacheDelKey) {
        EntryGrid eg = this.getControl(entryentity);
        int[] selRows = eg.getSelectRows();
        if (selRows == null || selRows.length == 0) {
            // Cancelling stops the delete operation when no row is selected.
            e.setCancel(true);
        } else {
            int selRowsLength = selRows.length;
            List<String> forDelFpsId = new ArrayList<>(selRowsLength);
            for (int i = 0; i < selRowsLength; i++) {
                // Each selected row's entryprop cell holds a referenced object whose id is
                // collected. Empty cells are skipped.
                DynamicObject dyn = (DynamicObject) this.getModel().getValue(entryprop, selRows[i]);
                if (null != dyn) {
                    forDelFpsId.add(dyn.getString("id"));
                }
            }
            if (null != forDelFpsId && !forDelFpsId.isEmpty()) {
                // The ids are stored as a JSON array under pgcacheDelKey. If no selected row has a
                // value, nothing is written, any earlier value under that key stays, and the
                // operation still proceeds.
                permPageCacheUtil.put(pgcacheDelKey, SerializationUtils.toJsonString(forDelFpsId));
            }
        }
    }
}
