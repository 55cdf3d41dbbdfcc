/*
 * Supplies list rows for the perm_userpermdetail entity, but runs the query only when the page
 * cache marks search mode or the list is opened as a lookup; otherwise it returns an empty page.
 * getData and getBillDataCount share the page cache key PERM_MAXCOUNT: getData stores 0 there when
 * it skips the query, and getBillDataCount then reports that value instead of the framework count.
 * Outside lookup mode, a query whose total equals PermHelperConst.CONST_100000 is discarded and
 * the user is asked to narrow the search. Otherwise each row gains a control type number and,
 * where its app maps to a cloud, the cloud number and name.
 */
package kd.bos.permission.formplugin.plugin.dataprovider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.bos.permission.cache.helper.CloudHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.model.permbase.Cloud;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.map.HashedMap;

/**
 * 用户直接分配权限视图 数据提供者
 *
 */
public class UserDirectPermListProvider extends ListDataProvider {
    /**
     * Shared with getBillDataCount; holds the isSearchMode flag read by getData and the
     * PERM_MAXCOUNT override written by it.
     */
    private IPageCache pageCache;
    private IFormView view;

    /**
     * Leaves pageCache and view null, so getData and getBillDataCount need the two-argument
     * constructor to have been used first.
     */
    public UserDirectPermListProvider() {
    }

    public UserDirectPermListProvider(IPageCache pageCache, IFormView view) {
        this.pageCache = pageCache;
        this.view = view;
    }

    @Override
    public int getBillDataCount() {
        // Holds "0" after getData skips the query, so the pager shows zero rows instead of the
        // framework's count; a non-numeric value makes parseInt throw NumberFormatException.
        final String maxCount = this.pageCache.get("PERM_MAXCOUNT");
        if (StringUtils.isEmpty(maxCount)) {
            return super.getBillDataCount();
        } else {
            return Integer.parseInt(maxCount);
        }
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_userpermdetail");
        String isSearchMode = pageCache.get("isSearchMode");
        boolean isF7 = false;

        // The show parameter is cast to ListShowParameter, so a form shown with another parameter
        // type throws ClassCastException here.
        FormShowParameter fsp = view.getFormShowParameter();
        if (null != fsp) {
            ListShowParameter lsp = (ListShowParameter) fsp;
            if (null != lsp) {
                isF7 = lsp.isLookUp();
            }
        }

        // The query runs when isSearchMode is exactly "1" or the list is a lookup; a missing flag
        // (null) lands in this empty branch.
        if (!Objects.equals("1", isSearchMode) && !isF7) {
            // 不是搜索模式，不查任何数据
            this.pageCache.put("PERM_MAXCOUNT", String.valueOf(0));
            return new DynamicObjectCollection(dataEntityType, null);
        } else {
            DynamicObjectCollection data = super.getData(start, limit);

            // A null or empty result goes back unchanged, so no columns are added to its type in
            // that case.
            if (null == data || data.isEmpty()) {
                return data;
            } else {
                // 有查到数据
                int billDataCount = getQueryResult().getBillDataCount();
                // Lookup views skip this cap and keep their rows even when the total reaches the
                // limit.
                if (!isF7 && Objects.equals((long) billDataCount, PermHelperConst.CONST_100000)) {
                    // 超过最大数量,并且不是F7控件，提示
                    getQueryResult().setDataCount(0);
                    getQueryResult().setCollection(null);

                    // 这里需要一个提示信息，页面的提示信息显示
                    view.showTipNotification(ResManager.loadKDString("数据量过大，请先选择常用条件或右上角快速搜索，缩小查询范围。", "PermUserRoleMulTypeListProvider_0", "bos-permission-formplugin", new Object[0]), 5000);

                    return new DynamicObjectCollection(dataEntityType, null);
                } else {
                    // Distinct app ids let cloud data be fetched in one call instead of once per
                    // row.
                    Set<String> appIdSet = data.stream().map(x -> x.getString("bizapp_id")).collect(Collectors.toSet());
                    Map<String, Cloud> cloudMap = CloudHelper.getCloudMap(appIdSet);
                    // 将数据的编码与中文显示出来
                    Map<String, PermCtrlType> entPermCtrlTypeMap = IsoDimHelper.getEntPermCtrlTypeMap(
                            new PermCtrlTypeReq(null, null, null, null, null));
                    // 动态增加字段
                    DynamicObjectType dynamicObjectType = data.getDynamicObjectType();
                    // Columns are added to the rows' shared type before the loop because set by
                    // property name needs the property to exist; each defaults to an empty string.
                    dynamicObjectType.addProperty(new DynamicSimpleProperty("dimtypenum", String.class, ""));

                    dynamicObjectType.addProperty(new DynamicSimpleProperty("cloudnum", String.class, ""));
                    dynamicObjectType.addProperty(new DynamicSimpleProperty("cloudname", String.class, ""));

                    for (DynamicObject dyn : data) {
                        String dimType = dyn.getString("dimtype");
                        PermCtrlType permCtrlType = entPermCtrlTypeMap.get(dimType);
                        // Falls back to the raw type, so a row with dimtype "abc" and no map entry
                        // gets dimtypenum "abc".
                        dyn.set("dimtypenum", null == permCtrlType ? dimType : permCtrlType.getNumber());


                        String bizapp_id = dyn.getString("bizapp_id");
                        Cloud cloud = cloudMap.get(bizapp_id);
                        // Rows whose app has no cloud entry keep the empty default for cloudnum
                        // and cloudname.
                        if (null != cloud) {
                            // 云和应用
                            dyn.set("cloudnum", cloud.getCloudNumber());
                            dyn.set("cloudname", cloud.getCloudName());
                        }
                    }

                    return data;
                }
            }
        }
    }

    /**
     * Groups the rows' dimid_id values by dimtype, then loads each type's dimension objects in one
     * batch, returning type to (id to object); empty data yields an empty map.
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
            // Ids collected under an empty dimtype are never loaded.
            if (StringUtils.isEmpty(key) || CollectionUtils.isEmpty(value)) {
                continue;
            }

            // 维度类型，获取业务字段
            String dimSelectProps = IsoDimHelper.getDimSelectProps(key);
            // A type with no select fields is left out of the result instead of mapping to an
            // empty map.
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
