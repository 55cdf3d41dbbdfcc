package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

/**
 * Helpers for the admin schemes and admin types.
 */
public class AdminSchemeHelper {

    private AdminSchemeHelper() {
    }

    /**
     * 根据管理员类别id查询持有该类别的管理员姓名
     *
     * An admin type is held by the users tagged with its code in the user admin tags
     * (t_perm_useradmintag.fadmintag is the type id as text). Users are named by their name in the
     * current language, or by their number when that name is empty; several holders of one type
     * are joined with "，" in user number order.
     *
     * @param adminTypeIds 管理员类别id
     * @return 管理员类别id -> 管理员姓名；没有持有人的类别不在其中
     */
    public static Map<String, String> getAdminTypeUserNameMap(Set<String> adminTypeIds) {
        if (adminTypeIds == null || adminTypeIds.isEmpty()) {
            return new HashMap<>(0);
        }
        List<Object> params = new ArrayList<>(adminTypeIds.size() + 1);
        params.add(RequestContext.get().getLang().name());
        StringBuilder in = new StringBuilder();
        for (String id : adminTypeIds) {
            if (StringUtils.isEmpty(id)) {
                continue;
            }
            in.append(in.length() == 0 ? "?" : ", ?");
            params.add(id);
        }
        if (in.length() == 0) {
            return new HashMap<>(0);
        }
        String sql = "SELECT a.fadmintag, u.fnumber, ul.ftruename FROM t_perm_useradmintag a"
                + " INNER JOIN t_sec_user u ON u.fid = a.fuserid"
                + " LEFT JOIN t_sec_user_l ul ON ul.fid = u.fid AND ul.flocaleid = ?"
                + " WHERE a.fadmintag IN (" + in + ") ORDER BY a.fadmintag, u.fnumber";
        Map<String, Set<String>> names = DB.query(DBRoute.permission, sql, params.toArray(), rs -> {
            Map<String, Set<String>> result = new LinkedHashMap<>(8);
            while (rs.next()) {
                String name = rs.getString("ftruename");
                if (StringUtils.isBlank(name)) {
                    name = rs.getString("fnumber");
                }
                result.computeIfAbsent(rs.getString("fadmintag").trim(), k -> new LinkedHashSet<>()).add(name);
            }
            return result;
        });
        Map<String, String> result = new HashMap<>(names.size());
        for (Map.Entry<String, Set<String>> entry : names.entrySet()) {
            result.put(entry.getKey(), String.join("，", entry.getValue()));
        }
        return result;
    }
}
