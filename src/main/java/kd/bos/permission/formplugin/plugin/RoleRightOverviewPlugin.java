/*
 * Lists the forms a role holds data permissions on, with one tab per permission-control dimension.
 * afterCreateNewData builds the tabs from the roleDimTypeList show parameter and selects the first
 * one. Selecting a tab refreshes the bill list, which calls RoleRightOverviewProvider.getData.
 * getData looks up the role's entities for the current tab's dimension, filters them in memory
 * with the query builder's filters, sorts and pages them, and turns them into rows. The filtered
 * total is stored in the page cache under PERM_MAXCOUNT, which getMaxCount reads back.
 */
package kd.bos.permission.formplugin.plugin;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.list.QueryResult;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.util.StringUtils;

public class RoleRightOverviewPlugin extends AbstractListPlugin implements TabSelectListener {

    private static Log logger = LogFactory.getLog(RoleRightOverviewPlugin.class);

    /**
     * Resource project key passed to ResManager.loadKDString for the localized column captions.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    private static final String ROLERIGHTOVERVIEW_BILLLIST = "roleRightOverviewBilllist";

    /**
     * Key of the tab container that holds one tab page per dimension; initDimTab and
     * getCurDimTabCtrlType look it up by the same literal.
     */
    private static final String TABAP = "tabap";

    /**
     * Key of the bill list control; initialize attaches its listeners and tabSelected refreshes
     * it.
     */
    private static final String BILLLISTAP = "billlistap";

    // 云
    private static final String cloudname = "cloudname";

    // 应用编码
    private static final String appnum = "appnum";

    // 应用名称
    private static final String appname = "appname";

    // 业务对象编码
    private static final String entnum = "entnum";

    /**
     * 表单名称
     */
    private static final String entname = "entname";

    /**
     * 列名，列key，是否显示
     */
    private static final String[][] listColumns = {
            { ResManager.loadKDString("云", "RoleRightOverviewPlugin_0", SYSTEM_TYPE, new Object[0]), cloudname,"true" },
            { ResManager.loadKDString("应用编码", "RoleRightOverviewPlugin_1", SYSTEM_TYPE, new Object[0]), appnum,"false" },
            { ResManager.loadKDString("应用", "RoleRightOverviewPlugin_2", SYSTEM_TYPE, new Object[0]), appname,"true" },
            { ResManager.loadKDString("业务对象编码", "RoleRightOverviewPlugin_3", SYSTEM_TYPE, new Object[0]), entnum,"false" },
            { ResManager.loadKDString("表单", "RoleRightOverviewPlugin_4", SYSTEM_TYPE, new Object[0]), entname,"true" } };

    /**
     * 创建列
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Columns are appended in the order of the listColumns rows, and each row holds a caption,
        // a field key and a visibility flag.
        List<IListColumn> columns = args.getListColumns();
        for (String[] listColumn : listColumns) {
            columns.add(createListColumn(listColumn));
        }
    }

    /**
     * 设置列信息
     * @param arr
     * @return
     */
    private ListColumn createListColumn(String[] arr) {
        // The same key is used as field name, key and list field key, so filter properties and
        // order fields arrive as these keys, which filterData and sortAndSub compare against.
        ListColumn listColumn = new ListColumn();
        String flag = arr[1];
        LocaleString caption = new LocaleString(arr[0]);
        listColumn.setCaption(caption);
        listColumn.setFieldName(flag);
        listColumn.setKey(flag);
        listColumn.setListFieldKey(flag);
        listColumn.setColumnFilter(true);
        listColumn.setBlankFieldCanOrderAndFilter(true);
        listColumn.setColumnOrder(true);
        // Only the exact text "true" gives 11, and anything else gives 0, so the appnum and entnum
        // columns are added but hidden.
        listColumn.setVisible(Objects.equals("true",arr[2]) ? 11:0);
        return listColumn;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Copied into a HashSet because initDimTab removes bos_org from the set it receives.
        List<String> roleDimTypeList = (List<String>) this.getView().getFormShowParameter().getCustomParam("roleDimTypeList");
        this.initDimTab(new HashSet<>(roleDimTypeList));
    }

    /**
     * 初始化数据权限维度tab页 显示
     * @param dimTypes 含有数据的维度信息
     */
    private void initDimTab(Set<String> dimTypes) {
        Tab tab = this.getControl("tabap");
        if (dimTypes == null || dimTypes.isEmpty()) {
            return;
        }
        // Tab keys in the order they are added; the first one becomes the selected tab.
        List<String> allTabKeys = new ArrayList<String>(10);
        // 动态添加TabPageAp选卡
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>(10);
        PermCtrlTypeReq permCtrlTypeReq = new PermCtrlTypeReq(null, null, null, null, null);
        // The control-type list sets both the order and the names of every tab except bos_org, and
        // dimension types missing from it get no tab.
        List<PermCtrlType> permCtrlTypeList = IsoDimHelper.getPermCtrlTypeList(permCtrlTypeReq);
        String permFormDesc = ConstantsHelper.getPermFormDesc();
        String weiDesc = ConstantsHelper.getWeiDesc();

        // 添加组织维度selectTab
        if(dimTypes.remove("bos_org")){
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("bos_org");
            tabPageAp.setName(new LocaleString(IsoDimHelper.getCtrlTypeName("bos_org") + permFormDesc));
            items.add(tabPageAp.createControl());
            allTabKeys.add("bos_org");
        }
        for (PermCtrlType permCtrlType : permCtrlTypeList) {
            String number = permCtrlType.getBizobjectid();
            if (dimTypes.contains(number)) {
                String name = permCtrlType.getName();
                TabPageAp tabPageAp = new TabPageAp();
                tabPageAp.setKey(number);
                // Only the bos_objecttype dimension gets the weiDesc prefix before its name.
                if (Objects.equals("bos_objecttype", number)) {
                    tabPageAp.setName(new LocaleString(weiDesc + name + permFormDesc));
                } else {
                    tabPageAp.setName(new LocaleString(name + permFormDesc));
                }
                items.add(tabPageAp.createControl());
                allTabKeys.add(number);
            }
        }
        // All tab pages are added in a single call after the keys are collected.
        tab.addControls(items);

        // 把第一个tab页选中
        int size = allTabKeys.size();
        // size can be zero when none of the given dimension types match a control type, and then
        // no tab is selected.
        if (size > 0) {
            String firstTabKey = allTabKeys.get(0);
            tab.selectTab(firstTabKey);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Tab selection is what triggers list reloads, through tabSelected.
        Tab dimTab = this.getControl(TABAP);
        dimTab.addTabSelectListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        // beforeCreateListColumns and beforeCreateListDataProvider carry no @Override, so they
        // reach the list only through these method references.
        BillList billlistap = this.getControl(BILLLISTAP);
        billlistap.addCreateListColumnsListener(this::beforeCreateListColumns);
        billlistap.addCreateListDataProviderListener(this::beforeCreateListDataProvider);
        billlistap.addSetFilterListener(this::setFilter);
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // A new provider is created for each list data request, sharing this form's page cache so
        // the row count survives between providers.
        args.setListDataProvider(new RoleRightOverviewProvider(getPageCache()));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The standard and custom filters are merged in that order and all stored as custom
        // filters. They must be copied before the standard list is replaced below.
        List<QFilter> allFilter = new ArrayList<>(10);
        List<QFilter> qFilters = e.getQFilters();
        allFilter.addAll(qFilters);
        List<QFilter> customQFilters = e.getCustomQFilters();
        allFilter.addAll(customQFilters);
        e.setCustomQFilters(allFilter);
        // 把qFilters清空,在ListDataProvider加上。
        e.setQFilters(new ArrayList<>(1));
    }

    public void tabSelected(TabSelectEvent tabSelectEvent) {
        BillList billlistap = this.getControl(BILLLISTAP);
        // Refreshing the list makes getData run again, now reading the newly selected tab as the
        // dimension.
        billlistap.refresh();
    }

    private class RoleRightOverviewProvider extends ListDataProvider {

        /**
         * The form's page cache, read by getMaxCount and written by getData.
         */
        private IPageCache pageCache;

        public RoleRightOverviewProvider(IPageCache pageCache) {
            super();
            this.pageCache = pageCache;
        }

        /**
         * Returns the filtered total stored by the last getData call, or 0 before any data has
         * been loaded.
         */
        public int getMaxCount() {
            String maxCount = pageCache.get("PERM_MAXCOUNT");
            return (StringUtils.isEmpty(maxCount)) ? 0 : Integer.parseInt(maxCount);
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // The tab key is the dimension type number, because initDimTab uses the dimension
            // number as each tab key.
            String curDimTabCtrlType = RoleRightOverviewPlugin.this.getCurDimTabCtrlType();
            String rId = (String) RoleRightOverviewPlugin.this.getView().getFormShowParameter().getCustomParam("rId");
            String roleType = (String) RoleRightOverviewPlugin.this.getView().getFormShowParameter().getCustomParam("roleType");
            Map<String, Map<String, Set<Entity>>> roleDimTypeEntityMap = null;
            // Only comrole and busirole are handled. Any other roleType leaves the map null, and
            // the list then comes back empty.
            if (Objects.equals("comrole", roleType)) {
                roleDimTypeEntityMap = PermRoleHelper.getRoleDimTypeEntityMap(Sets.newHashSet(rId),
                        Sets.newHashSet(curDimTabCtrlType));
            } else if (Objects.equals("busirole", roleType)) {
                roleDimTypeEntityMap = PermBusiRoleHelper.getRoleDimTypeEntityMap(Sets.newHashSet(rId),
                        Sets.newHashSet(curDimTabCtrlType));
            }
            // Three empty cases share one result: no map at all, no entry for this role, or no
            // entities for this dimension. Each one sets the count to 0 and clears the collection.
            if (null == roleDimTypeEntityMap || roleDimTypeEntityMap.isEmpty()) {
                // 无数据时返回空集合
                this.getQueryResult().setDataCount(0);
                this.getQueryResult().setCollection(null);
                return new DynamicObjectCollection(new DynamicObjectType(), null);
            }
            Map<String, Set<Entity>> roleDimTypeEntity = roleDimTypeEntityMap.get(rId);
            if (null == roleDimTypeEntity || roleDimTypeEntity.isEmpty()) {
                this.getQueryResult().setDataCount(0);
                this.getQueryResult().setCollection(null);
                return new DynamicObjectCollection(new DynamicObjectType(), null);
            }
            Set<Entity> entities = roleDimTypeEntity.get(curDimTabCtrlType);
            if (null == entities || entities.isEmpty()) {
                this.getQueryResult().setDataCount(0);
                this.getQueryResult().setCollection(null);
                return new DynamicObjectCollection(new DynamicObjectType(), null);
            }
            // Filtering runs before paging, so the count reported below covers every matching
            // entity and not just the current page.
            QFilter[] filters = getQueryBuilder().getFilters();
            // 先过滤数据
            Set<Entity> afterFilterSet = RoleRightOverviewPlugin.this.filterData(entities, filters);
            String orderByExpr = getOrderByExpr();
            // 再排序&截取数据
            List<Entity> afterSortAndSub = RoleRightOverviewPlugin.this.sortAndSub(afterFilterSet, start, limit, orderByExpr);

            // Rows use the perm_cloudappentform entity type, and its field keys match the column
            // keys defined above.
            DynamicObjectType itemType = EntityMetadataCache.getDataEntityType("perm_cloudappentform");
            DynamicObjectCollection resultDoc = new DynamicObjectCollection(itemType, null);
            DynamicObject dyn = null;
            for (Entity entity : afterSortAndSub) {
                dyn = new DynamicObject(itemType);
                dyn.set(cloudname, entity.getCloudName());// 云名称
                dyn.set(appnum, entity.getAppNumber());// 应用编码
                dyn.set(appname, entity.getAppName());// 应用名称
                dyn.set(entnum, entity.getEntityNumber());// 表单编码
                dyn.set(entname, entity.getEntityName());// 表单名称
                resultDoc.add(dyn);
            }
            QueryResult qr = this.getQueryResult();
            // The total is the filtered set size, not the page size. For example, 120 matches with
            // start 100 and limit 50 yield 20 rows while the count stays 120.
            int dataCount = afterFilterSet.size();
            qr.setDataCount(dataCount);
            qr.setCollection(resultDoc);
            // Saved as text so getMaxCount can parse it back on a later provider instance.
            pageCache.put("PERM_MAXCOUNT", String.valueOf(dataCount));
            return resultDoc;
        }
    }

    /**
     * Sorts the given entities by the list's order expression, then keeps only the requested
     * window of limit rows after skipping start rows.
     */
    private List<Entity> sortAndSub(Set<Entity> entities, int start, int limit, String orderByExpr) {
        // 未指定排序时按云、应用、表单ID排序
        if (StringUtils.isEmpty(orderByExpr)) {
            // With no order expression, entities are sorted by the combined cloud, app and entity
            // ids.
            return entities.stream().sorted(Comparator.comparing(x -> x.getCloudId() + x.getAppId() + x.getEntityId()))
                    .skip(start).limit(limit).collect(Collectors.toList());
        }
        // Only the first comma-separated item is used. It is split on a space into field and
        // direction, so an expression like "appname desc" is expected.
        String[] split = orderByExpr.split(",");
        List<Entity> afterSortAndSub =
                entities.stream().sorted((o1, o2) -> {
                    // 只以一个字段为排序
                    String orderStr = split[0];
                    String[] orderParts = orderStr.split(" ");
                    String orderField = orderParts[0];
                    String orderType = orderParts[1];
                    String o1Id = o1.getCloudId() + "|" + o1.getAppId() + "|" + o1.getEntityId();
                    String o2Id = o2.getCloudId() + "|" + o2.getAppId() + "|" + o2.getEntityId();
                    // Null or empty values become "", so compareTo never receives null, and blank
                    // values sort first ascending and last descending.
                    String o1CloudName = (StringUtils.isEmpty(o1.getCloudName())) ? "" : o1.getCloudName();
                    String o2CloudName = (StringUtils.isEmpty(o2.getCloudName())) ? "" : o2.getCloudName();

                    String o1AppNumber = (StringUtils.isEmpty(o1.getAppNumber())) ? "" : o1.getAppNumber();
                    String o2AppNumber = (StringUtils.isEmpty(o2.getAppNumber())) ? "" : o2.getAppNumber();

                    String o1AppName = (StringUtils.isEmpty(o1.getAppName())) ? "" : o1.getAppName();
                    String o2AppName = (StringUtils.isEmpty(o2.getAppName())) ? "" : o2.getAppName();

                    String o1EntityNumber = (StringUtils.isEmpty(o1.getEntityNumber())) ? "" : o1.getEntityNumber();
                    String o2EntityNumber = (StringUtils.isEmpty(o2.getEntityNumber())) ? "" : o2.getEntityNumber();

                    String o1EntityName = (StringUtils.isEmpty(o1.getEntityName())) ? "" : o1.getEntityName();
                    String o2EntityName = (StringUtils.isEmpty(o2.getEntityName())) ? "" : o2.getEntityName();

                    // Any direction other than "desc" is treated as ascending.
                    if (!"desc".equals(orderType)) {
                        if (cloudname.equals(orderField)) {
                            return o1CloudName.compareTo(o2CloudName);
                        } else if (appnum.equals(orderField)) {
                            return o1AppNumber.compareTo(o2AppNumber);
                        } else if (appname.equals(orderField)) {
                            return o1AppName.compareTo(o2AppName);
                        }else if (entnum.equals(orderField)) {
                            return o1EntityNumber.compareTo(o2EntityNumber);
                        }else if (entname.equals(orderField)) {
                            return o1EntityName.compareTo(o2EntityName);
                        }
                        //默认按ID排序
                        return o1Id.compareTo(o2Id);
                    } else {
                        if (cloudname.equals(orderField)) {
                            return o2CloudName.compareTo(o1CloudName);
                        } else if (appnum.equals(orderField)) {
                            return o2AppNumber.compareTo(o1AppNumber);
                        } else if (appname.equals(orderField)) {
                            return o2AppName.compareTo(o1AppName);
                        }else if (entnum.equals(orderField)) {
                            return o2EntityNumber.compareTo(o1EntityNumber);
                        }else if (entname.equals(orderField)) {
                            return o2EntityName.compareTo(o1EntityName);
                        }
                        //默认按ID排序
                        return o1Id.compareTo(o2Id);
                    }
                }).skip(start).limit(limit).collect(Collectors.toList());
        return afterSortAndSub;
    }

    /**
     * Keeps only the entities that satisfy every filter, as an AND of all of them.
     */
    private Set<Entity> filterData(Set<Entity> entities, QFilter[] qFilters) {
        if (null == qFilters || 0 == qFilters.length) {
            // With no filters, the same set instance is returned unchanged.
            return entities;
        }
        Set<Entity> collect = entities.stream().filter(x -> {
            boolean finalMatch = true;
            boolean oneMatch = true;
            for (QFilter filter : qFilters) {
                String property = filter.getProperty();
                String cp = filter.getCP();
                Object value = filter.getValue();
                // Each filter is checked against the entity value whose key matches the filter
                // property, using StrUtil.matchV with the filter's comparison and value.
                if (cloudname.equals(property)) {
                    oneMatch = StrUtil.matchV(x.getCloudName(), cp, value);
                }
                if (appnum.equals(property)) {
                    oneMatch = StrUtil.matchV(x.getAppNumber(), cp, value);
                }
                if (appname.equals(property)) {
                    oneMatch = StrUtil.matchV(x.getAppName(), cp, value);
                }
                if (entnum.equals(property)) {
                    oneMatch = StrUtil.matchV(x.getEntityNumber(), cp, value);
                }
                if (entname.equals(property)) {
                    oneMatch = StrUtil.matchV(x.getEntityName(), cp, value);
                }
                finalMatch = finalMatch && oneMatch;
                // Stops checking at the first filter that fails and drops the entity.
                if (!finalMatch) {
                    return false;
                }
            }
            return true;
        }).collect(Collectors.toSet());
        return collect;
    }

    /**
     * Returns the key of the selected tab, which is the dimension type that getData queries.
     */
    private String getCurDimTabCtrlType() {
        Tab tab = this.getControl("tabap");
        // 当前tab页维度
        String currentTab = tab.getCurrentTab();
        return currentTab;
    }

}
