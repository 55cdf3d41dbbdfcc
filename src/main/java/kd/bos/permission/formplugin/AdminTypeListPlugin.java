/*
 * Backs a list of administrators and their admin types: before the list opens, only the user
 * holding the admin tag with value "10" may use it, and anyone may if no such tag row exists. When
 * filters are built, a full-text search on name and number is rewritten so it also matches admin
 * user names through a SQL lookup. As each page is packaged, the number column of every row is
 * overwritten with the admin user names keyed by that row's id.
 */
package kd.bos.permission.formplugin;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 管理员与管理员类别列表
 */
public class AdminTypeListPlugin extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(AdminTypeListPlugin.class);
    /** 管理员标签列表 */
    private static final String ENTITY_USERADMINTAGS = "perm_useradmintags";
    /** 标签 */
    private static final String PROP_ADMINTAG = "admintag";
    /** 用户 */
    private static final String PROP_USER = "user";

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // Rows are keyed by their id read as a string, which matches the keys of the name map
        // fetched below.
        DynamicObjectCollection pageData = e.getPageData();
        if (null == pageData || pageData.isEmpty()) {
            return;
        }
        // 收集当前页数据的id
        Set<String> collect = pageData.stream().map(x -> x.getString("id")).collect(Collectors.toSet());
        if(collect.isEmpty()) {
            return;
        }
        // 根据管理员类别集合id查询管理员姓名
        Map<String, String> adminTypeUserNameMap = AdminSchemeHelper.getAdminTypeUserNameMap(collect);
        // When the map is non-empty, a row whose id has no entry gets null in number, since get
        // returns null for a missing key.
        if(!adminTypeUserNameMap.isEmpty()) {
            // 将管理员名称填到number字段上
            for (DynamicObject row : pageData) {
                row.set("number", adminTypeUserNameMap.get(row.getString("id")));
            }
        }

        // The refresh runs even when no name was found, so the column always shows the packaged
        // values.
        getView().updateView("number");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        List<QFilter> oriQFilters = e.getQFilters();
        // A new list is built and then copied back into the event's list, so filter order stays
        // the same and only the search filter is swapped.
        List<QFilter> qFilters = new ArrayList<>(10);
        if (null != oriQFilters && !oriQFilters.isEmpty()) {
            for (QFilter oriQFilter : oriQFilters) {
                String property = oriQFilter.getProperty();
                String compare = oriQFilter.getCP();
                Object value = oriQFilter.getValue();

                if (StringUtils.isEmpty(property) || StringUtils.isEmpty(compare) || null == value) {
                    qFilters.add(oriQFilter);
                    continue;
                }
                if (value instanceof List) {
                    qFilters.add(oriQFilter);
                    continue;
                }
                if (value instanceof String) {
                    String valueStr = (String) value;
                    // For example, property "1", compare "ftlike" and value "name,number#ann"
                    // split into "name,number" and "ann". The filter becomes id in the tag row ids
                    // whose user name contains "ann", OR a full-text "name#ann", so the number
                    // part of the search is dropped.
                    if (Objects.equals("1", property) && Objects.equals("ftlike", compare) && valueStr.startsWith("name,number#")) {
                        String[] split = valueStr.split("#", 2);
                        if (null == split || Objects.equals(0, valueStr.length())) {
                            qFilters.add(oriQFilter);
                            continue;
                        }
                        String userName = split[1];
                        // A value ending in "#" gives an empty name, and then the filter is kept
                        // unchanged.
                        if (StringUtils.isEmpty(userName)) {
                            qFilters.add(oriQFilter);
                            continue;
                        }
                        Set<Long> fidSet = searchByUserName(userName);
                        oriQFilter = new QFilter("id", "in", fidSet);
                        oriQFilter.or(new QFilter("1", "ftlike", "name#" + userName));
                        qFilters.add(oriQFilter);
                        continue;
                    }
                    qFilters.add(oriQFilter);
                    continue;
                }
                qFilters.add(oriQFilter);
            }
        }

        e.getQFilters().clear();
        e.getQFilters().addAll(qFilters);
    }

    /**
     * 根据用户输入的用户名称，查询用户中间表中，符合此关键字的用户fid
     *
     * @param userName 关键字
     * @return 符合条件的用户fid
     */
    private static Set<Long> searchByUserName(final String userName) {
        // Returns the ids of admin tag rows whose user name contains the keyword. The pattern
        // wraps the input in %, so any % or _ the user types also acts as a wildcard.
        StringBuilder sb = new StringBuilder();
        sb.append("select a.fid from t_perm_useradmintag a");
        sb.append(" inner join t_sec_user_u  b on a.fuserid = b.fid ");
        sb.append(" where b.fusername like ?");
        return DB.query(DBRoute.basedata, sb.toString(), new Object[]{"%" + userName + "%"}, new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws Exception {
                // A set collapses duplicate ids before they go into the "in" filter.
                Set<Long> fidSet = new HashSet<>(8);
                while (rs.next()) {
                    fidSet.add(rs.getLong("fid"));
                }
                return fidSet;
            }
        });
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Only the user column of the tag row is loaded, because only its id is compared below.
        String userId = RequestContext.get().getUserId();
        // 管理员标签表中，为cosmic管理员的信息
        DynamicObject cosmicRel = BusinessDataServiceHelper.loadSingle(
                ENTITY_USERADMINTAGS, PROP_USER, new QFilter[]{new QFilter(PROP_ADMINTAG, "=", "10")});
        if(cosmicRel == null){
            // 不存在cosmic管理员数据时放行
            return;
        }
        // The id under "user_id" is compared as a string with the current session's user id; a
        // mismatch cancels the open with a localized message.
        String cosmicUserId = cosmicRel.getString("user_id");
        if(!userId.equals(cosmicUserId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("当前用户非cosmic管理员，不允许使用此功能", "AdminTypeListPlugin_0", "bos-permission-formplugin", new Object[0]));
            return;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only delegates to the base class; no list-specific handling is added.
        super.billListHyperLinkClick(args);

    }

}
