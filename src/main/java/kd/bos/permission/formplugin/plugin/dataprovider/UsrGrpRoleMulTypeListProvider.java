/*
 * Supplies list rows for the perm_usrgrprole entity, but runs the query only in search mode (page
 * cache flag "1") or when the list is opened as a lookup, returning an empty page otherwise.
 * getData records a zero count under the page cache key PERM_MAXCOUNT when it skips the query, and
 * getBillDataCount reports that stored count instead of the framework one. A non-lookup query
 * whose total equals PermHelperConst.CONST_100000 is discarded with a tip to narrow the search.
 * Kept rows gain a dimtypenum column copied straight from dimtype.
 */
package kd.bos.permission.formplugin.plugin.dataprovider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.map.HashedMap;

/**
 * 用户角色多维度分配
 */
public class UsrGrpRoleMulTypeListProvider extends ListDataProvider {
    /**
     * Carries the isSearchMode flag in and the PERM_MAXCOUNT override out, shared by both
     * overrides.
     */
    private IPageCache pageCache;
    private IFormView view;

    /**
     * Fields stay null here, so getData and getBillDataCount would throw NullPointerException
     * unless the two-argument constructor is used.
     */
    public UsrGrpRoleMulTypeListProvider() {
    }

    public UsrGrpRoleMulTypeListProvider(IPageCache pageCache, IFormView view) {
        this.pageCache = pageCache;
        this.view = view;
    }

    @Override
    public int getBillDataCount() {
        // A stored value, such as the "0" written by getData, replaces the framework count; a
        // non-numeric string makes parseInt throw.
        String maxCount = this.pageCache.get("PERM_MAXCOUNT");
        if (StringUtils.isEmpty(maxCount)) {
            return super.getBillDataCount();
        } else {
            return Integer.parseInt(maxCount);
        }
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_usrgrprole");
        String isSearchMode = pageCache.get("isSearchMode");
        boolean isF7 = false;

        // The show parameter is cast to ListShowParameter; another type throws ClassCastException
        // before lookup mode is read.
        FormShowParameter fsp = view.getFormShowParameter();
        if (null != fsp) {
            ListShowParameter lsp = (ListShowParameter) fsp;
            if (null != lsp) {
                isF7 = lsp.isLookUp();
            }
        }

        // The skipped path caches a zero count so paging matches the empty collection built from
        // the entity type.
        if (!Objects.equals("1", isSearchMode) && !isF7) {
            // 不是搜索模式，不查任何数据
            this.pageCache.put("PERM_MAXCOUNT", String.valueOf(0));
            return new DynamicObjectCollection(dataEntityType, null);
        } else {
            DynamicObjectCollection data = super.getData(start, limit);

            // Null or empty results are returned without adding the dimtypenum column.
            if (null == data || data.isEmpty()) {
                return data;
            } else {
                // 有查到数据
                int billDataCount = getQueryResult().getBillDataCount();
                // The cap applies only outside lookup mode and tests the query total, not the page
                // size.
                if (!isF7 && Objects.equals((long) billDataCount, PermHelperConst.CONST_100000)) {
                    // 超过最大数量,并且不是F7控件，提示
                    getQueryResult().setDataCount(0);
                    getQueryResult().setCollection(null);

                    // 这里需要一个提示信息，页面的提示信息显示
                    view.showTipNotification(ResManager.loadKDString("数据量过大，请先选择常用条件或右上角快速搜索，缩小查询范围。", "PermUserRoleMulTypeListProvider_0", "bos-permission-formplugin", new Object[0]), 5000);

                    return new DynamicObjectCollection(dataEntityType, null);
                } else {
                    IsoDimHelper.getEntPermCtrlTypeMap(
                            new PermCtrlTypeReq(null, null, null, null, null));

                    // 动态增加字段
                    DynamicObjectType dynamicObjectType = data.getDynamicObjectType();
                    // Must run before the loop, since set by name needs the property on the shared
                    // row type; the default is an empty string.
                    dynamicObjectType.addProperty(new DynamicSimpleProperty("dimtypenum", String.class, ""));

                    for (DynamicObject dyn : data) {
                        String dimType = dyn.getString("dimtype");
                        // The value is copied unchanged, so dimtype "abc" shows as dimtypenum
                        // "abc".
                        dyn.set("dimtypenum", dimType);
                    }

                    return data;
                }
            }
        }
    }

    /**
     * Maps each dimtype to its dimension objects keyed by id, grouping ids per type and loading
     * each group in one call; empty data gives an empty map.
     */
    private static Map<String, Map<Object, DynamicObject>> getDimDynMap(DynamicObjectCollection data) {
        // 维度类型：按维度类型分类所有的维度id
        Map<String, Map<Object, DynamicObject>> dimDynMap = new HashMap<>(8);

        // 单据维度的维度id
        HashedMap map = new HashedMap(8);
        for (DynamicObject dyn : data) {
            String dimType = dyn.getString("dimtype");
            long dimId = dyn.getLong("dimid_id");

            ((Set<Long>) map.computeIfAbsent(dimType, k -> new HashSet<>(8))).add(Long.valueOf(dimId));
        }

        if (null == map || map.isEmpty()) {
            return dimDynMap;
        }

        // 按维度类型，批量加载
        for (Map.Entry<String, Set<Long>> dimTypeIdSet : (Set<Map.Entry<String, Set<Long>>>) map.entrySet()) {
            String key = dimTypeIdSet.getKey();
            Set<Long> value = dimTypeIdSet.getValue();
            // An empty type key or id set is skipped, so those ids are not loaded.
            if (StringUtils.isEmpty(key) || CollectionUtils.isEmpty(value)) {
                continue;
            }

            // 维度类型，获取业务字段
            String dimSelectProps = IsoDimHelper.getDimSelectProps(key);
            // Types lacking select fields get no entry in the returned map.
            if (StringUtils.isEmpty(dimSelectProps)) {
                continue;
            }

            // 获取对应类型的业务字段
            Map<Object, DynamicObject> dimDynMap1 = IsoDimHelper.getDimDynMap(new ArrayList<>(value), key, dimSelectProps);
            dimDynMap.put(key, dimDynMap1);
        }

        return dimDynMap;
    }
}
