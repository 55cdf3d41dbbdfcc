/*
 * Data provider for the user role list. It follows the same rules as the multi-type provider: no
 * rows until the page cache marks search mode "1" unless in lookup, an empty result outside lookup
 * when the total equals CONST_100000, and a count overridden by the "PERM_MAXCOUNT" cache entry.
 * Rows are returned as the framework loads them, without extra fields.
 */
package kd.bos.permission.formplugin.plugin.dataprovider;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.util.StringUtils;

/**
 * 用户角色列表，自定义dataprovider
 */
public class UserBusiRoleListProvider extends ListDataProvider {

    private IPageCache pageCache;

    private IFormView view;

    /**
     * Leaves pageCache and view null, so the two-argument constructor is needed before getData or
     * getBillDataCount is called.
     */
    public UserBusiRoleListProvider() {
    }

    public UserBusiRoleListProvider(IPageCache pageCache, IFormView view) {
        this.pageCache = pageCache;
        this.view = view;
    }

    /**
     * 设置返回的汇总值
     */
    @Override
    public int getBillDataCount() {
        // An empty entry defers to the framework count. A cached "0" written by getData hides the
        // list total.
        String maxCount = pageCache.get("PERM_MAXCOUNT");
        if (StringUtils.isEmpty(maxCount)) {
            return super.getBillDataCount();
        }
        return Integer.parseInt(maxCount);
    }

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // The empty results are built on the perm_userrole_multype entity type.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("perm_userrole_multype");

        String isSearchMode = pageCache.get("isSearchMode");
        boolean isF7 = false;
        FormShowParameter fsp = view.getFormShowParameter();
        if (null != fsp) {
            ListShowParameter lsp = (ListShowParameter) fsp;
            if (null != lsp) {
                isF7 = lsp.isLookUp();
            }
        }

        // Without search mode "1" and outside lookup, 0 is cached as the count and no query runs.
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
        // A total exactly equal to the cap, outside lookup, clears the query result and shows a
        // tip for 5000 ms. The tip's resource key is shared with PermUserRoleMulTypeListProvider.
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
        return data;
    }
}
