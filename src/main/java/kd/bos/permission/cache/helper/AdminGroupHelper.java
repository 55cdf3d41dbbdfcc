package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.util.StringUtils;

/**
 * The admin groups (t_perm_admingroup) of the enabled admin scheme, keyed by number or name.
 */
public class AdminGroupHelper {

    private AdminGroupHelper() {
    }

    /** [id, number, name in the current language] of the enabled scheme's groups. */
    private static List<Object[]> groups() {
        Long schemeId = AdminSchemeHelper.getCurEnableSchemeId();
        if (schemeId == null) {
            return new ArrayList<>(0);
        }
        String sql = "SELECT g.fid, g.fnumber, g.fname, l.fname lname FROM t_perm_admingroup g"
                + " LEFT JOIN t_perm_admingroup_l l ON l.fid = g.fid AND l.flocaleid = ?"
                + " WHERE g.fadminscheme = ? ORDER BY g.flevel, g.fnumber";
        return DB.query(DBRoute.permission, sql, new Object[]{RequestContext.get().getLang().name(), schemeId}, rs -> {
            List<Object[]> list = new ArrayList<>();
            while (rs.next()) {
                String name = rs.getString("lname");
                list.add(new Object[]{rs.getLong("fid"), rs.getString("fnumber").trim(),
                    StringUtils.isBlank(name) ? rs.getString("fname") : name});
            }
            return list;
        });
    }

    private static Map<String, Set<AdmGroup>> keyed(List<Object[]> groups, String field, Set<String> values,
            Set<String> allowedIds) {
        Map<String, Set<AdmGroup>> map = new HashMap<>(8);
        boolean byName = "name".equalsIgnoreCase(field);
        for (Object[] g : groups) {
            if (allowedIds != null && !allowedIds.contains(String.valueOf(g[0]))) {
                continue;
            }
            String key = byName ? String.valueOf(g[2]) : String.valueOf(g[1]);
            if (values != null && !values.contains(key)) {
                continue;
            }
            AdmGroup group = new AdmGroup();
            group.setId((Long) g[0]);
            map.computeIfAbsent(key, k -> new HashSet<>()).add(group);
        }
        return map;
    }

    /**
     * 用户可操作的管理员组
     *
     * @param userId the user
     * @param field  "name" or "number": the key of the map
     * @return the groups the user operates on (own groups and those below them; all for super
     *         admins), by name or number
     */
    public static Map<String, Set<AdmGroup>> getAdmGrpMap(long userId, String field) {
        Set<String> canOper = AdminGroupService.getCanOperAdmGroupIdSet(userId, true, "1");
        return keyed(groups(), field, null, canOper);
    }

    /**
     * 管理员组（可选范围）
     *
     * @param field    "name" or "number": the key of the map
     * @param groupIds the groups to offer; null: every group of the enabled scheme
     */
    public static Map<String, Set<AdmGroup>> getAdmGrpF7Map(String field, Collection<Long> groupIds) {
        Set<String> allowed = null;
        if (groupIds != null) {
            allowed = new HashSet<>();
            for (Long id : groupIds) {
                allowed.add(String.valueOf(id));
            }
        }
        return keyed(groups(), field, null, allowed);
    }

    /**
     * 管理员组
     *
     * @param values numbers or names
     * @param field  "name" or "number": what the values are
     * @return value → the groups of the enabled scheme it names
     */
    public static Map<String, Set<AdmGroup>> getAdminGrpMap(Set<String> values, String field) {
        if (values == null || values.isEmpty()) {
            return new HashMap<>(1);
        }
        return keyed(groups(), field, values, null);
    }
}
