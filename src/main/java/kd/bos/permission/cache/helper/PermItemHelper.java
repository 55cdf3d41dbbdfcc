package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Helpers for the permission items.
 */
public class PermItemHelper {

    /** Tables whose rows grant a permission item: to roles, and directly to users. */
    private static final String[] PERM_ITEM_USER_TABLES = {"t_perm_rolepermdetial", "t_perm_userpermdetail"};

    private PermItemHelper() {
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
