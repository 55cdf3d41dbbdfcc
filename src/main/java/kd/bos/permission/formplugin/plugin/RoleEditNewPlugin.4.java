package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.DataRuleInfoSerializeUtil;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.AllFuncPermTreeUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.permission.model.DataRuleInfo;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.perm.req.field.ComRoleFieldPermSchemeReq;
import kd.bos.util.StringUtils;

public class RoleEditNewPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener {
    //标识是否打开通用角色数据规则新模型开关
    protected boolean hasEnableRoleDataRuleNewModel = false;

    private static Log logger = LogFactory.getLog(RoleEditNewPlugin.class);

    /**
     * 初始化数据权限缓存
     */
    @Override
    protected void initializeDataPermCache() {
        // The page cache always ends up holding at least an empty JSON map under "dataPermCache".
        // This also happens when the stored text does not parse to a map.
        String jsonRuleMap = permPageCacheUtil.get("dataPermCache");
        Map<String, String[]> ruleMap = null;
        if (StringUtils.isEmpty(jsonRuleMap)) {
            ruleMap = new HashMap<>();
            permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
        } else {
            ruleMap = SerializationUtils.fromJsonString(jsonRuleMap, Map.class);
            if (ruleMap == null) {
                ruleMap = new HashMap<>();
                permPageCacheUtil.put("dataPermCache", SerializationUtils.toJsonString(ruleMap));
            }
        }
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent e) {
        TreeView tv = (TreeView) e.getSource();
        String tvKey = tv.getKey();
        // Only the data rule tree is loaded lazily here. Other trees are ignored.
        if ("tree_datarule".equals(tvKey)) {
            Search dataRuleSearch = this.getControl("datarulesearchap");
            // The current search text and toggle are reapplied each time nodes are loaded lazily,
            // so newly expanded children follow the same filter.
            this.setDataRuleTreeUtilFilterInfo(dataRuleSearch.getSearchKey());
            dataRuleTreeUtil.queryTreeNodeChildren(e);
        }
    }

    private void setDataRuleTreeUtilFilterInfo(String searchText) {
        //树过滤（"显示已设数据规则"）
        //1、是否显示已设置的数据规则来过滤业务模型列表
        //界面开关"显示已设数据规则"为true，
        // 获取当前角色已设置数据规则的所有业务实体，
        // 并获取到业务实体对应的"应用Id"和"实体编码",共同来过滤业务实体树
        boolean ifShowHasSetDataRule = (boolean) this.getModel().getValue("show_datarulesetup");
        Set<String> filterAppIds = new HashSet<>();
        Set<String> filterEntityNums = new HashSet<>();
        Set<String> filterEntityKeys = new HashSet<>(16);
        if (ifShowHasSetDataRule) {
            Set<String> hasSetDataRuleEntKeys = this.getHasSetDataRuleEntKeys();
            for (String entKey : hasSetDataRuleEntKeys) {
                if (StringUtils.isEmpty(entKey)) {
                    continue;
                }
                //实体key格式为：entityNum@appId
                String[] entKeyArr = entKey.split("@");
                if (ArrayUtils.isEmpty(entKeyArr)) {
                    continue;
                }
                filterEntityNums.add(entKeyArr[0]);
                filterAppIds.add(entKeyArr[1]);
                filterEntityKeys.add(entKey);
            }
        }
        //获取业务模型包含的公共业务模型的Id ,并设置到需要过滤的集合中
        Set<String> allFilterAppIds = new HashSet<>();
        allFilterAppIds.addAll(filterAppIds);
        // Extension apps of each filtered app are added, so entities under those apps stay visible
        // in the tree.
        Map<String, List<String>> allExtAppIds = PermFormCommonUtil.getAllExtAppIds(filterAppIds.stream().collect(Collectors.toList()));
        for (List<String> extAppIds : allExtAppIds.values()) {
            allFilterAppIds.addAll(extAppIds);
        }

        // The name search can only narrow an existing filter. When "show set data rules" is off,
        // the filter sets stay empty.
        if (StringUtils.isNotEmpty(searchText)) {
            String localeId = RequestContext.get().getLang().toString();
            if (!filterEntityNums.isEmpty()) {
                Map<String, String> entityNameMap = FormHelper.getEntityNameMap(new ArrayList<>(filterEntityNums), localeId);
                if (entityNameMap != null && !entityNameMap.isEmpty()) {
                    Set<String> excludeEntNums = new HashSet<>(8);
                    Iterator<Map.Entry<String, String>> iterator = entityNameMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        String entityNum = entry.getKey();
                        String entityName = entry.getValue();
                        // Matching is a plain substring test on the name in the current request
                        // language.
                        if (!entityName.contains(searchText)) {
                            excludeEntNums.add(entityNum);
                            iterator.remove();
                        }
                    }
                    //去除不满足实体名称搜索的实体编码
                    filterEntityNums.retainAll(entityNameMap.keySet());
                    for (String excludeEntNum : excludeEntNums) {
                        Iterator<String> iterator1 = filterEntityKeys.iterator();
                        while (iterator1.hasNext()) {
                            String filterEntKey = iterator1.next();
                            if (StringUtils.isEmpty(filterEntKey)) {
                                continue;
                            }
                            // Entity keys have the form entityNum@appId, so a key is dropped by
                            // matching its entity-number prefix.
                            if (filterEntKey.startsWith(excludeEntNum)) {
                                iterator1.remove();
                            }
                        }

                    }

                }
            }
        }


        dataRuleTreeUtil.setFilterAppIds(allFilterAppIds);
        dataRuleTreeUtil.setFilterEntNums(filterEntityNums);
        dataRuleTreeUtil.setFilterEntKey(filterEntityKeys);
    }

    @Override
    protected void initialVariable() {
        super.initialVariable();
        //角色类型初始化
        this.initUserTypeMulCombo();
        //是否使用旧的业务模型级数据规则,true使用旧的，false 使用新的
        hasEnableOldDataRule = PermCommonUtil.hasEnableOldDataRule();
        //通用角色使用新的数据规则
        hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
        // 校验通用角色新规则新模型开关的状态是否与界面打开时一致
        String hasEnableRoleDrNewMdlFlag = permPageCacheUtil.get("pageCacheKey_hasEnableRoleDataRuleNewModel");
        if (StringUtils.isEmpty(hasEnableRoleDrNewMdlFlag)) {
            permPageCacheUtil.put("pageCacheKey_hasEnableRoleDataRuleNewModel",String.valueOf(hasEnableRoleDataRuleNewModel));
        } else if (!String.valueOf(hasEnableRoleDataRuleNewModel).equals(hasEnableRoleDrNewMdlFlag)) {  // 开关状态已变化
            this.getView().showErrorNotification(ResManager.loadKDString("当前界面打开时，通用角色新规则新模型开关状态和当前时刻的状态不一致，请重新打开表单，不要继续操作。","RoleEditNewPlugin_35","bos-permission-formplugin"));
        }

        dataRuleTreeView = this.getControl("tree_datarule");
        entityIdKey = "entity.id";
        permItemIdKey = "permitem.id";
        String appNum = (String) this.permPageCacheUtil.get("FormShowParam_appNum");
        String permDimType = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
        // The dimension is looked up in this order: the edit parameter, then the open parameter,
        // then the parent page's open parameter, and finally "bos_org" as the default.
        if(StringUtils.isEmpty(permDimType)){
            //打开方式获取
            permDimType = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
            if(StringUtils.isEmpty(permDimType)){
                //获取上层表单的维度
                IFormView parentView = getParentView();
                if(parentView != null){
                    permDimType = (String)parentView.getFormShowParameter().getCustomParam("FormShowParam_dimension");
                }
            }
            if(StringUtils.isEmpty(permDimType)){
                permDimType = "bos_org";
            }
        }
        // 维度类型兼容老的bos_org，改为新的维度类型
        String[] dimTypes = permDimType.split(",");
        // Only the first entry of a comma-separated dimension list is used, and element 1 of the
        // mapped result becomes the dimension type. For example, "bos_org,x" is reduced to the
        // mapping of "bos_org".
        String[] suitableDimType = PermCommonUtil.getSuitableDimType(dimTypes[0]);
        permDimType = suitableDimType[1];
        setPermCtrlType(permDimType);
        // 分配实体时"当前组织为空是否显示"
        String curDimNullShow = (String)this.getView().getFormShowParameter().getCustomParam("FormShowParam_curDimNullShow");
        Map<String, Object> paraMap = new HashMap<String,Object>(8);
        paraMap.put("curDimNullShow",curDimNullShow);
        // 通用角色"维度差异是否隐藏"
        paraMap.put("dimDiffHide","0");
        allFuncPermTreeUtil = new AllFuncPermTreeUtil(allFuncPermTreeView, appNum, permDimType, paraMap);
        dataRuleTreeUtil = new AllFuncPermTreeUtil(dataRuleTreeView, appNum, permDimType, false, paraMap);

        // 关闭或释放页面的请求不初始化用户功能权限树工具
        if(!reqReturn()){
            userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView, new TreeView[] { funcPermTreeView, fieldPermTreeView, dataPermTreeView }, new ArrayList(1), appNum, permDimType, -1L);
        }
    }

    private IFormView getParentView(){
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String parentPageId = formShowParameter.getParentPageId();
        IFormView parentView = SessionManager.getCurrent().getViewNoPlugin(parentPageId);
        return parentView;
    }
    private boolean reqReturn(){
        String queryString = RequestContext.get().getQueryString();
        logger.debug("\n reqReturn, queryString:{}",queryString);
        if(StringUtils.isNotEmpty(queryString)){
            String[] split = queryString.split("&");
            logger.debug("\n reqReturn, queryString:{}, split:{}",queryString, JSON.toJSONString(split));
            //请求是否为关闭或释放页面
            boolean present = Arrays.stream(split).filter(x -> "ac=release".equals(x) || "ac=close".equals(x)).findFirst().isPresent();
            logger.debug("\n reqReturn, queryString:{}, split:{}, present:{}",queryString, JSON.toJSONString(split), present);
            if(present){
                return true;
            }
        }
        logger.debug("\n reqReturn, queryString:{}, after",queryString);
        return false;
    }

    protected void initUserTypeMulCombo() {
        //角色类型缓存
        String initUserTypeMulCombo = permPageCacheUtil.get("initUserTypeMulCombo");
        if (StringUtils.isEmpty(initUserTypeMulCombo)) {
            PermCommonUtil.buildUserTypeMulCombo((ComboEdit) this.getControl("roletype"));
            permPageCacheUtil.put("initUserTypeMulCombo", "done");
        }
    }


    @Deprecated
    protected void saveFuncPerm(String roleId, StringBuilder msg) {
    }


    protected void refreshFieldPermList(String cacheKey) {
        // 复制角色时需要记录可能变更的字段权限方案
        boolean isCopyRole = false;
        FormShowParameter fsp = getView().getFormShowParameter();
        // Copy mode is decided only by the presence of the "iscopy" parameter, not by its value.
        if (fsp.getCustomParams().containsKey("iscopy")) {
            isCopyRole = true;
        }
        String[] entityInfo = this.getFocusEntityInfo(cacheKey);
        if (entityInfo != null && entityInfo.length != 0) {
            String appId = entityInfo[0];
            String entityNum = entityInfo[1];
            // The key uses the shared entityNum@appId form. For example, appId "a1" and entityNum
            // "e1" give "e1@a1".
            String entityKey = entityNum + "@" + appId;
            this.clearAllEntryRow("list_fieldperm");
            Map<String, List<Map<String, String>>> info = this.getFieldPermInfoFromCache();
            // Data is reloaded only when the cache has no entry for this entity. Otherwise the
            // cached, possibly edited, values are shown.
            if (info == null || info.size() == 0 || info.get(entityKey) == null) {
                info = this.getFieldPermInfoFromData(info, entityKey);
                this.setFieldPermInfoToCache(info);
            }

            this.fillFieldPermListByInfo(entityKey, info);
            // Both scheme entries are cleared before refilling, because rows are only ever added
            // below.
            this.clearAllEntryRow("entryentity_fps");
            this.clearAllEntryRow("entryentity_fps_sensitive");
            //字段权限方案放在 PGCACHE_FPS_SENSITIVE_STR、PGCACHE_FPS_STR缓存中
            bcFpsCacheMap(Sets.newHashSet(entityKey), "PGCACHE_FPS_SENSITIVE_STR", true, "fps_sensitive_change", "PGCACHE_MAYCHANGE_FPS_SENSITIVE_STR", isCopyRole);
            bcFpsCacheMap(Sets.newHashSet(entityKey), "PGCACHE_FPS_STR", false, "fps_change", "PGCACHE_MAYCHANGE_FPS_STR", isCopyRole);
            //回显至界面绑定数据 敏感字段方案集合
            fillEntryEntityFps(entityKey, "PGCACHE_FPS_SENSITIVE_STR", "fps_sensitive", "entryentity_fps_sensitive");
            //回显至界面绑定数据 非敏感字段方案集合
            fillEntryEntityFps(entityKey, "PGCACHE_FPS_STR", "fps", "entryentity_fps");
        } else {
            this.clearAllEntryRow("list_fieldperm");
            this.clearAllEntryRow("entryentity_fps");
            this.clearAllEntryRow("entryentity_fps_sensitive");
        }
    }


    private void fillEntryEntityFps(String entityKey, String pgCacheKey, String entryProp, String entryEntity){
        if (StringUtils.isEmpty(entityKey)) {
            return;
        }
        Map<String, List<String>> fpsCacheMap = userFuncPermTreeUtil.getFpsFromCache(pgCacheKey);
        List<String> fpsIdCache = fpsCacheMap.get(entityKey);
        if (null == fpsIdCache || fpsIdCache.isEmpty()) {
            return;
        }
        TableValueSetter vs = new TableValueSetter(entryProp);
        // Rows are created inside beginInit/endInit. The entry is then refreshed explicitly so
        // that the view shows them.
        getModel().beginInit();
        for (String fpsId : fpsIdCache) {
            vs.addRow(fpsId);
        }
        ((AbstractFormDataModel)this.getModel()).batchCreateNewEntryRow(entryEntity, vs);
        getModel().endInit();
        //刷新分录
        getView().updateView(entryEntity);
    }


    /**
     * 将数据库中有但是未在缓存中，且在入参entAppIdParamSet的元素放入到缓存中
     * @param entAppIdParamSet  实体key集合，格式为： entityNum@appId
     * @param isCopyRole 是否复制功能
     */
    private void bcFpsCacheMap(Set<String> entAppIdParamSet,String pgcache_fps_str,boolean sensitive,String changeFlagKey,String pgcache_maychange_fps_str,boolean isCopyRole){
        if (null == entAppIdParamSet || entAppIdParamSet.isEmpty()) {
            return;
        }
        Map<String, List<String>> fpsCacheMap = userFuncPermTreeUtil.getFpsFromCache(pgcache_fps_str);
        Set<String> fpsCachedEntAppIdSet = fpsCacheMap.keySet();
        //缓存中尚未存在的实体需要查询数据库
        List<String> needQueryDBEntAppIdSet = ListUtil.removeAll(new ArrayList<>(entAppIdParamSet),
            new ArrayList<>(fpsCachedEntAppIdSet));
        if (null == needQueryDBEntAppIdSet || needQueryDBEntAppIdSet.isEmpty()) {
            // 无查询条件，无需查询，直接返回
            return;
        }
        int size = needQueryDBEntAppIdSet.size();
        Set<String> appIdSet = new HashSet<>(size);
        Set<String> entNumSet = new HashSet<>(size);
        for (String needQueryDBEntAppId : needQueryDBEntAppIdSet) {
            String[] arr = needQueryDBEntAppId.split("@");
            // Keys that do not split into exactly entityNum and appId are skipped. If nothing
            // usable remains, the method returns before touching the database.
            if (ArrayUtils.isEmpty(arr) || !Objects.equals(2, arr.length)) {
                continue;
            }
            appIdSet.add(arr[1]);
            entNumSet.add(arr[0]);
        }
        if ((null == appIdSet || appIdSet.isEmpty()) && (null == entNumSet || entNumSet.isEmpty())){
            return;
        }
        // Entities that gained schemes from the database are merged with the entities already
        // marked as having field permissions, then written back. Earlier marks are therefore kept.
        Set<String> hasSetEntityKeys = new HashSet<>(8);
        String roleId = (String) this.getModel().getDataEntity().getPkValue();

        fullBcFpsCacheMap(pgcache_fps_str, sensitive, fpsCacheMap, appIdSet, entNumSet, hasSetEntityKeys, roleId,changeFlagKey,pgcache_maychange_fps_str,isCopyRole);

        //需要更新已设置字段权限的实体列表
        List<String> hasSetEntityKeyList = userFuncPermTreeUtil.getHasSetPermEntityKeys(this.getPageCacheSetFieldPermKey(null));
        hasSetEntityKeys.addAll(hasSetEntityKeyList);
        permPageCacheUtil.put(this.getPageCacheSetFieldPermKey(null), SerializationUtils.toJsonString(new ArrayList<>(hasSetEntityKeys)));
    }

    private void fullBcFpsCacheMap(String pgcache_fps_str, boolean sensitive, Map<String, List<String>> fpsCacheMap, Set<String> appIdSet, Set<String> entNumSet, Set<String> hasSetEntityKeys, String roleId, String changeFlagKey, String pgcache_maychange_fps_str, boolean isCopyRole){
        fpsCacheMap = null == fpsCacheMap || fpsCacheMap.isEmpty() ? userFuncPermTreeUtil.getFpsFromCache(pgcache_fps_str) : fpsCacheMap;
        // The query is limited to sensitive ("1") or non-sensitive ("0") schemes, so the two
        // caches never mix.
        String sensitiveStr = sensitive ? "1" : "0";
        ComRoleFieldPermSchemeReq req = new ComRoleFieldPermSchemeReq(Sets.newHashSet(roleId), null, appIdSet, entNumSet,null, Sets.newHashSet(sensitiveStr));
        Map<String, Set<String>> entAppIdFpsIdSetMap = PermRoleHelper.getEntAppIdFpsIdSetMap(req);
        if (null == entAppIdFpsIdSetMap || entAppIdFpsIdSetMap.isEmpty()) {
            //数据库中没查询到数据则无需放入缓存中
            return;
        }
        Map<String, List<String>> mayChangeFpsMap = null;
        if (isCopyRole) {
            mayChangeFpsMap = userFuncPermTreeUtil.getMayChangeFpsMap(pgcache_maychange_fps_str);
        }
        for (Map.Entry<String, Set<String>> entAppIdFpsIdSet : entAppIdFpsIdSetMap.entrySet()) {
            String key = entAppIdFpsIdSet.getKey();
            Set<String> value = entAppIdFpsIdSet.getValue();
            if (StringUtils.isEmpty(key) || null == value || value.isEmpty()) {
                continue;
            }
            List<String> list = fpsCacheMap.get(key);
            if (list == null) {
                list = new ArrayList<>(10);
                fpsCacheMap.put(key, list);
            }
            for (String valueEle : value) {
                // Ids are merged without duplicates, and the existing order is kept.
                if (!list.contains(valueEle)) {
                    list.add(valueEle);
                }
            }
            hasSetEntityKeys.add(key);
            if (isCopyRole) {
                // Every database scheme id is recorded as possibly changed, so a copied role can
                // carry these schemes over.
                mayChangeFpsMap.computeIfAbsent(key, k -> new ArrayList<>(10)).addAll(value);
            }
        }
        // The change flag and the may-change map are written only when copying, and only when the
        // database returned schemes. An empty result returns before this point.
        if (isCopyRole) {
            permPageCacheUtil.put(changeFlagKey, "true");
            this.getPageCache().putBigObject(pgcache_maychange_fps_str, SerializationUtils.toJsonString(mayChangeFpsMap));
        }
        // The whole merged map is written back under the same cache key that it was read from.
        permPageCacheUtil.putBigObject(pgcache_fps_str, SerializationUtils.toJsonString(fpsCacheMap));

    }


    @Deprecated
    private DataRuleInfo getDataRuleInfoFromCache(String entKey, StringBuilder hasLoadedFlag) {
        String allDataRuleJsonStr = this.permPageCacheUtil.get("dataRuleCache");
        if (StringUtils.isEmpty(allDataRuleJsonStr)) {
            Map<String, String> allDataRuleMap = new HashMap();
            String allDataRuleMapJsonStr = SerializationUtils.toJsonString(allDataRuleMap);
            this.permPageCacheUtil.put("dataRuleCache", allDataRuleMapJsonStr);
            return null;
        } else {
            Map<String, Object> entDataRuleMap = SerializationUtils.fromJsonString(allDataRuleJsonStr, Map.class);
            if (entDataRuleMap == null) {
                return null;
            } else {
                Object entDataRuleJsonObj = entDataRuleMap.get(entKey);
                if (entDataRuleJsonObj == null) {
                    return null;
                } else {
                    String entDataRuleJsonStr = null;
                    if (entDataRuleJsonObj instanceof String) {
                        entDataRuleJsonStr = (String)entDataRuleJsonObj;
                    } else {
                        entDataRuleJsonStr = SerializationUtils.toJsonString(entDataRuleJsonObj);
                    }

                    if (StringUtils.isEmpty(entDataRuleJsonStr)) {
                        return null;
                    } else if ("flag_EmptyData".equals(entDataRuleJsonStr)) {
                        hasLoadedFlag.append("flag_EmptyData");
                        return null;
                    } else {
                        try {
                            DataRuleInfo dri = DataRuleInfoSerializeUtil.fromJsonStr(entDataRuleJsonStr);
                            return dri;
                        } catch (Exception e) {
                            logger.warn("发现数据规则的方案内容存在问题：", e);
                            return null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads all data rules of the new model. If the cache is empty, the rules are loaded from
     * data, or an empty DataRulesInfo is used, and the cache is reset. That branch never returns
     * null.
     */
    private DataRulesInfo getDataRulesInfoFromCache() {
        String allDataRuleJsonStr = this.permPageCacheUtil.get("dataRuleCache_newModel");
        if (StringUtils.isEmpty(allDataRuleJsonStr)) {
            DataRulesInfo drsi = this.getDataRulesInfoFromData();
            if (drsi == null) {
                drsi = new DataRulesInfo();
            }
            this.resetDrNewMdlCache(drsi);
            return drsi;
        } else {
            DataRulesInfo drsi = DataRuleInfoSerializeUtil.fromJsonStrForDataRulesInfoNewMdl(allDataRuleJsonStr);
            return drsi;
        }
    }

}
