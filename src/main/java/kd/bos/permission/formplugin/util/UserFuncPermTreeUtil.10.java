package kd.bos.permission.formplugin.util;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.DirectAuthorizeHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.model.perm.req.UserDirectPermReq;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class UserFuncPermTreeUtil implements TreeNodeQueryListener {

    private String scene = "";
    private String mainObjId = "";
    private Map<String, String> cloudIdAndNumMap = null;
    private String dimension = "";
    private PermPageCacheUtil permPageCacheUtil = null;

    /** 搜索时将灰度信息合并到结果数据集中 */
    private DataSet addGrayInfoToDSForSearch(DataSet finalDS, String searchText) {
        // 获取灰度信息
        DataSet grayDataSet = getGrayInfoDataSetForSearch(finalDS, searchText);
        if(grayDataSet == null) {
            return finalDS;// 数据为空，不做添加处理
        }

        // Gray rows are appended to the search result; a null gray set leaves the result
        // unchanged.
        finalDS = finalDS.union(grayDataSet);
        return finalDS;
    }

    private Set<String> getTreeCachedFuncPermSet(PermPageCacheUtil pPermPageCacheUtil) {

        // 仅直接授权场景且有被授权用户时才使用缓存，否则返回空集合
        if (!isDirectAssignPermScene() || StringUtils.isEmpty(this.mainObjId)) {
            // A new mutable empty set is returned, not a shared instance.
            return new HashSet<>(0);
        }

        Set<String> set = null;
        // Reads and writes must build the same scene$mainObjId key, or the page cache entry is
        // missed and the permissions are queried again.
        String mapPgKey = scene + "$" + mainObjId;
        String cachedValue = pPermPageCacheUtil.getBigObject(mapPgKey);
        if (StringUtils.isEmpty(cachedValue)) {
            UserDirectPermReq req = new UserDirectPermReq();
            // mainObjId must be a numeric user id here, otherwise parseLong throws
            // NumberFormatException.
            req.setUserId(Long.parseLong(mainObjId));
            req.setDimType(dimension);
            // 页面缓存中没有时，查询用户的直接授权功能权限并放入页面缓存
            set = DirectAuthorizeHelper.getUserFuncPermSet(req);
            pPermPageCacheUtil.putBigObject(mapPgKey, SerializationUtils.toJsonString(set));
        } else {
            // The cached JSON is read back as a raw Set, and its elements are then used as
            // Strings.
            set = SerializationUtils.fromJsonString(cachedValue, Set.class);
        }

        // 权限数据过多时提示改用角色授权或全功能用户
        if (set.size() > 400000) {
            throw new KDBizException(
                    ResManager.loadKDString("当前被授权用户分配了太多权限数据，会有较差性能体验，建议删去此处分配，换用角色授权或全功能用户。",
                            "UserFuncPermTreeUtil_1", "bos-permission-formplugin", new Object[0]));
        }
        return set;
    }

    private void setTreeCachedFuncPermSet(PermPageCacheUtil pPermPageCacheUtil, Set<String> treeCachedFuncPermSet) {
        if (!isDirectAssignPermScene() || StringUtils.isEmpty(this.mainObjId)) {
            return;
        }
        if (null == treeCachedFuncPermSet) {
            // A null set is stored as an empty set rather than skipping the write.
            treeCachedFuncPermSet = new HashSet<>(8);
        }
        String mapPgKey = scene + "$" + mainObjId;
        pPermPageCacheUtil.putBigObject(mapPgKey, SerializationUtils.toJsonString(treeCachedFuncPermSet));
    }

    public void delTreeCachedFuncPermSetByDim(Set<Object> dimIdsSet) {
        // 仅直接授权场景下处理
        if (!isDirectAssignPermScene()) {
            return;
        }
        // This may run the query and fill the page cache when nothing is cached yet.
        Set<String> treeCachedFuncPermSet = getTreeCachedFuncPermSet(permPageCacheUtil);
        if (null == treeCachedFuncPermSet || treeCachedFuncPermSet.isEmpty() || null == dimIdsSet
                || dimIdsSet.isEmpty()) {
            return;
        }
        Set<String> delFucPermList = new HashSet<>(8);
        for (Object dimId : dimIdsSet) {
            for (String treeCachedFuncPerm : treeCachedFuncPermSet) {
                // Entries are keyed as dimId|..., and matching with the trailing bar keeps
                // dimension 12 from removing entries of dimension 123.
                if (treeCachedFuncPerm.startsWith(dimId + "|")) {
                    delFucPermList.add(treeCachedFuncPerm);
                }
            }
        }
        // 将删除后的数据写回页面缓存
        if (null == delFucPermList || delFucPermList.isEmpty()) {
            return;
        }
        List<String> afterDelFuncPermSet =
                ListUtil.removeAll(new LinkedList<String>(treeCachedFuncPermSet), new LinkedList<String>(delFucPermList));
        // The filtered set replaces the whole cached entry under the same key.
        setTreeCachedFuncPermSet(permPageCacheUtil, new HashSet<>(afterDelFuncPermSet));
    }
    public void setScene(String scene) {
        this.scene = scene;
    }
    public void setMainObjId(String mainObjId) {
        this.mainObjId = mainObjId;
    }
    private String getAppName(String appId, Map<String, String> allAppIdNumberMap, Map<String, AppInfo> allAppInfo,
            boolean isShowNum) {
        // 根据应用Id取应用编码，再从应用信息中取显示名称
        String orgnlAppNum = allAppIdNumberMap.get(appId);
        if (StringUtils.isEmpty(orgnlAppNum)) {
            return appId; // 无应用编码时用应用Id展示
        }
        AppInfo appInfo = allAppInfo.get(orgnlAppNum);
        String appName = "";
        if (appInfo != null) {
            appName = appInfo.getName().getLocaleValue();
            if (StringUtils.isEmpty(appName)) {
                appName = orgnlAppNum;
            } else if (isShowNum) {
                // With isShowNum, a name of Finance and a number of fi display as Finance(fi).
                appName = appName + "(" + orgnlAppNum + ")";
            }
        } else {
            appName = orgnlAppNum; // 无应用信息时用应用编码展示
        }
        return appName;
    }



    private String getPermItemName(String permItemId, Map<String, Map<String, String>> allPermItemIdNumberMap, boolean isShowNum) {
        String permItemName = "";
        String permItemNum = "";
        // 无名称时用编码展示，无权限项信息时用Id展示
        Map<String, String> permItemInfoMap = allPermItemIdNumberMap.get(permItemId);
        if(permItemInfoMap != null) {
            permItemNum = permItemInfoMap.get("number");
            permItemName = permItemInfoMap.get("name");
            if(StringUtils.isEmpty(permItemName)){
                permItemName = permItemNum;
            }else if (isShowNum) {
                permItemName = permItemName + "(" + permItemNum + ")";
            }
        }else {
            permItemName = permItemId;
        }
        return permItemName;
    }

    private String getCloudName(String cloudId, String cloudNum, Map<String, String> allCloudIdNameMap, boolean isShowNum) {
        // 根据云Id取显示名称
        String result = "";
        // The cloud number comes from the caller; only the name is looked up here.
        String cloudName = allCloudIdNameMap.get(cloudId);
        if (StringUtils.isEmpty(cloudName)) {
            result = cloudNum; // 名称为空则用云编码展示
        }else if(isShowNum){ // 判断是否需要展示编码
            result = cloudName + "(" + cloudNum + ")";
        }
        else {
            result = cloudName;
        }
        return result;
    }
    private boolean getIsShowNumFlag() {
        // A missing isShowNum entry means the number is not shown.
        return permPageCacheUtil.get("isShowNum") != null
                && Boolean.parseBoolean(permPageCacheUtil.get("isShowNum"));
    }

    private Map<String, String> getCloudIdAndNumMap() {
        // An empty map counts as not loaded, so an empty result is fetched again on the next call.
        if (CollectionUtils.isEmpty(cloudIdAndNumMap)) {
            cloudIdAndNumMap = CloudHelper.getCloudIdAndNum();
        }
        return cloudIdAndNumMap;
    }
}
