package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

/**
 * Helpers for the permission items.
 */
public class PermItemHelper {

    /** Tables whose rows grant a permission item: to roles, and directly to users. */
    private static final String[] PERM_ITEM_USER_TABLES = {"t_perm_rolepermdetial", "t_perm_userpermdetail"};

    private PermItemHelper() {
    }

    /**
     * 权限项名称
     *
     * @param permItemId 权限项id
     * @return the name in the current language, else the item's own name; empty when the item does
     *         not exist
     */
    public static String getPermItemNameById(String permItemId) {
        String sql = "SELECT p.fname, l.fname lname FROM t_perm_permitem p"
                + " LEFT JOIN t_perm_permitem_l l ON l.fid = p.fid AND l.flocaleid = ? WHERE p.fid = ?";
        return DB.query(DBRoute.permission, sql, new Object[]{RequestContext.get().getLang().name(), permItemId},
                rs -> {
                    if (!rs.next()) {
                        return "";
                    }
                    String name = rs.getString("lname");
                    return StringUtils.isBlank(name) ? rs.getString("fname") : name;
                });
    }

    /**
     * 权限项是否被引用：是否有角色或用户的功能权限用到其中任一权限项
     *
     * @param permItemIds 权限项id
     * @return 任一权限项被引用时为 true
     */
    public static boolean checkPermItemUsed(Set<Object> permItemIds) {
        if (permItemIds == null || permItemIds.isEmpty()) {
            return false;
        }
        List<Object> params = new ArrayList<>(permItemIds.size());
        StringBuilder in = new StringBuilder();
        for (Object id : permItemIds) {
            if (id == null) {
                continue;
            }
            in.append(in.length() == 0 ? "?" : ", ?");
            params.add(String.valueOf(id));
        }
        if (params.isEmpty()) {
            return false;
        }
        for (String table : PERM_ITEM_USER_TABLES) {
            String sql = "SELECT TOP 1 fpermitemid FROM " + table + " WHERE fpermitemid IN (" + in + ")";
            boolean used = DB.query(DBRoute.permission, sql, params.toArray(), rs -> rs.next());
            if (used) {
                return true;
            }
        }
        return false;
    }
}
