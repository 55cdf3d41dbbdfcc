/*
 * Data provider for the perm_userrole_multype list. It returns no rows until the page cache marks
 * search mode as "1", unless the list was opened for lookup. Outside lookup, a total equal to the
 * CONST_100000 cap is also suppressed, with a tip shown to the user. getData and getBillDataCount
 * share the "PERM_MAXCOUNT" cache entry: getData writes 0 when it suppresses rows, and the count
 * then reports that value instead of the framework's. Rows that are returned gain a "dimtypenum"
 * field resolved from the isolation-dimension control types.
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
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.collections.map.HashedMap;

/**
 * 用户角色多类型列表，自定义dataprovider
 */
public class PermUserRoleMulTypeListProvider extends ListDataProvider {
    /**
     * Page cache of the owning view. It is read for "isSearchMode" and "PERM_MAXCOUNT", and
     * written for "PERM_MAXCOUNT".
     */
    private IPageCache pageCache;

    private IFormView view;

    /**
     * Leaves pageCache and view null. getData and getBillDataCount dereference both, so those
     * methods need the two-argument constructor.
     */
    public PermUserRoleMulTypeListProvider() {
    }

    public PermUserRoleMulTypeListProvider(IPageCache pageCache, IFormView view) {
        this.pageCache = pageCache;
        this.view = view;
    }

    /**
     * 设置返回的汇总值
     */
    @Override
    public int getBillDataCount() {
        // An empty entry defers to the framework count. A cached "0" makes the list report zero
        // rows, and a value that is not numeric makes parseInt throw.
        String maxCount = pageCache.get("PERM_MAXCOUNT");
        if (StringUtils.isEmpty(maxCount)) {
            return super.getBillDataCount();
        }
        return Integer.parseInt(maxCount);
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_userrole_multype");
        String isSearchMode = pageCache.get("isSearchMode");
        boolean isF7 = false;
        FormShowParameter fsp = view.getFormShowParameter();
        if (null != fsp) {
            // The show parameter is taken to be a ListShowParameter, and lookup (F7) mode comes
            // from isLookUp.
            ListShowParameter lsp = (ListShowParameter) fsp;
            if (null != lsp) {
                isF7 = lsp.isLookUp();
            }
        }

        // Without search mode "1" and outside lookup, 0 is cached for the count and an empty
        // collection of the list's type is returned, so no query runs.
        if (!Objects.equals("1", isSearchMode) && !isF7) {
            // 设置0，使其不显示
            pageCache.put("PERM_MAXCOUNT", String.valueOf(0));
            DynamicObjectCollection emptyData = new DynamicObjectCollection(dataEntityType, null);
            return emptyData;
        }

        DynamicObjectCollection data = super.getData(start, limit);
        if (null == data || data.isEmpty()) {
            return data;
        }

        int billDataCount = getQueryResult().getBillDataCount();
        // Only a total exactly equal to the constant triggers this path, and only outside lookup.
        // The query result is cleared, a tip is shown for 5000 ms and an empty collection is
        // returned.
        if (!isF7 && Objects.equals(Long.valueOf(billDataCount), PermHelperConst.CONST_100000)) {
            this.getQueryResult().setDataCount(0);
            this.getQueryResult().setCollection(null);
            view.showTipNotification(
                    ResManager.loadKDString("数据量过大，请先选择常用条件或右上角快速搜索，缩小查询范围。",
                            "PermUserRoleMulTypeListProvider_0", "bos-permission-formplugin"),
                    5000);

            DynamicObjectCollection emptyData = new DynamicObjectCollection(dataEntityType, null);
            return emptyData;
        }
        // 获取隔离维度权限control MAP
        Map<String, PermCtrlType> entPermCtrlTypeMap = IsoDimHelper
                .getEntPermCtrlTypeMap(new PermCtrlTypeReq(null, null, null, null, null));

        DynamicObjectType dynamicObjectType = data.getDynamicObjectType();
        DynamicSimpleProperty newAddProp = new DynamicSimpleProperty("dimtypenum", String.class, "");
        // The property is added to the row type before any row sets "dimtypenum", because the set
        // calls below need it.
        dynamicObjectType.addProperty(newAddProp);
        for (DynamicObject dyn : data) {
            String dimType = dyn.getString("itemclasstypefield");
            dyn.set("itemclass", dyn.getDynamicObject("itemclass"));

            PermCtrlType permCtrlType = entPermCtrlTypeMap.get(dimType);
            // For example, a dimType of "bos_org" with a mapped control type stores that type's
            // number. A dimType with no entry stores the raw dimType.
            dyn.set("dimtypenum", null == permCtrlType ? dimType : permCtrlType.getNumber());
        }
        return data;
    }

    /**
     * 构造维度类型->dyn集合map
     * <pre>
     * {
     *      "bos_org":{
     *           "资36":dyn-org,
     *           "资37":dyn-org
     *       }
     *  }
     * </pre>
     */
    private static Map<String, Map<Object, DynamicObject>> getDimDynMap(DynamicObjectCollection data) {
        // Groups "itemclass_id" values by "itemclasstypefield" and fetches an id-to-object map for
        // each type through IsoDimHelper. Types with an empty key, no ids or no select props are
        // left out of the result.
        Map<String, Map<Object, DynamicObject>> dimDynMap = new HashMap<>(8);

        Map<String, Set<Long>> dimTypeIds = new HashedMap(8);
        for (DynamicObject dyn : data) {
            String dimType = dyn.getString("itemclasstypefield");
            long dimId = dyn.getLong("itemclass_id");
            dimTypeIds.computeIfAbsent(dimType, dimKey -> new HashSet<>(8)).add(dimId);
        }

        if (null == dimTypeIds || dimTypeIds.isEmpty()) {
            return dimDynMap;
        }

        for (Map.Entry<String, Set<Long>> dimTypeIdSet : dimTypeIds.entrySet()) {
            String key = dimTypeIdSet.getKey();
            Set<Long> value = dimTypeIdSet.getValue();
            if (StringUtils.isEmpty(key) || CollectionUtils.isEmpty(value)) {
                continue;
            }

            String dimSelectProps = IsoDimHelper.getDimSelectProps(key);
            if (StringUtils.isEmpty(dimSelectProps)) {
                continue;
            }

            dimDynMap.put(key, IsoDimHelper.getDimDynMap(new ArrayList<>(value), key, dimSelectProps));
        }

        return dimDynMap;
    }
}
