/*
 * Reads permission items from the permission database, joining their names in the request's
 * language, and shapes them for callers: single names, existence checks against role and user
 * grants, whole-table maps, per-dimension grantable lists and lookups by number or id. Every query
 * method goes to the database on each call and keeps nothing between calls. The three whole-table
 * getters share one query, loadAll, and differ only in which parts of its id → [number, name] rows
 * they keep. getPlainPermItemList chains three reads (control type, entity designs, all items) and
 * then matches them in memory.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;
import java.util.HashMap;

/**
 * Helpers for the permission items.
 */
public class PermItemHelper {

    /** Tables whose rows grant a permission item: to roles, and directly to users. */
    private static final String[] PERM_ITEM_USER_TABLES = {"t_perm_rolepermdetial", "t_perm_userpermdetail"};

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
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
        // The LEFT JOIN keeps the item row even when it has no name row for the current language;
        // lname is then null and the base name is used.
        String sql = "SELECT p.fname, l.fname lname FROM t_perm_permitem p"
                + " LEFT JOIN t_perm_permitem_l l ON l.fid = p.fid AND l.flocaleid = ? WHERE p.fid = ?";
        // The language comes first among the parameters because its placeholder, in the join,
        // comes before the one on p.fid.
        return DB.query(DBRoute.permission, sql, new Object[]{RequestContext.get().getLang().name(), permItemId},
                rs -> {
                    // An unknown id gives an empty string, never null.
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
        // A null or empty set means nothing can be referenced, so no query is run.
        if (permItemIds == null || permItemIds.isEmpty()) {
            return false;
        }
        List<Object> params = new ArrayList<>(permItemIds.size());
        StringBuilder in = new StringBuilder();
        // Null ids are skipped and the rest are bound as strings; for {101, null} the list is "?"
        // and the parameters are ["101"].
        for (Object id : permItemIds) {
            if (id == null) {
                continue;
            }
            in.append(in.length() == 0 ? "?" : ", ?");
            params.add(String.valueOf(id));
        }
        // If every id was null, there is no IN list to build, so the result is false.
        if (params.isEmpty()) {
            return false;
        }
        // The role grants are checked before the direct user grants, and the loop returns at the
        // first hit, so it runs at most two queries.
        for (String table : PERM_ITEM_USER_TABLES) {
            // Only existence matters, so one row is enough, and rs.next() reports whether any row
            // came back.
            String sql = "SELECT TOP 1 fpermitemid FROM " + table + " WHERE fpermitemid IN (" + in + ")";
            boolean used = DB.query(DBRoute.permission, sql, params.toArray(), rs -> rs.next());
            if (used) {
                return true;
            }
        }
        return false;
    }

    /** Every permission item: number → id. */
    public static Map<String, String> getAllPermItemNumberIdMap() {
        return DB.query(DBRoute.permission, "SELECT fnumber, fid FROM t_perm_permitem ORDER BY fnumber", new Object[0],
                rs -> {
                    // The LinkedHashMap keeps the ORDER BY number order; a later row whose trimmed
                    // number repeats replaces the earlier id.
                    Map<String, String> map = new java.util.LinkedHashMap<>();
                    while (rs.next()) {
                        map.put(rs.getString("fnumber").trim(), rs.getString("fid").trim());
                    }
                    return map;
                });
    }

    /**
     * The permission items that may be granted on the dimension (DIM_ORG ...): for each main entity
     * whose permissions are controlled by the dimension's objects (t_meta_entitydesign.fpermctrltype),
     * its app and the permission items its metadata lists ("permissionItems"), or, for an entity
     * without such a list, the permission items of its app or of no app.
     */
    public static List<kd.bos.permission.model.perm.PermItem> getPlainPermItemList(
            kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq req) {
        // A null request or a blank dimension type falls back to DIM_ORG.
        String dimType = req == null || StringUtils.isBlank(req.getDimType()) ? "DIM_ORG" : req.getDimType();
        // The dimension's control type names the entity whose objects control permissions; the
        // first matching row is taken.
        String dimEntity = DB.query(DBRoute.permission, "SELECT fbizobjectid FROM t_perm_ctrltype WHERE fnumber = ?",
                new Object[]{dimType}, rs -> rs.next() ? rs.getString(1).trim() : null);
        // With no control type row, DIM_ORG maps to bos_org and any other type is used as the
        // entity number itself.
        if (StringUtils.isBlank(dimEntity)) {
            dimEntity = "DIM_ORG".equals(dimType) ? "bos_org" : dimType;
        }
        // Only main entities (ftype '0') controlled by that entity are read; each row is [entity
        // number, app id, app number], with the app number "" when the join finds no app.
        List<String[]> entities = DB.query(DBRoute.meta, "SELECT e.fnumber, e.fbizappid, a.fnumber appnumber"
                + " FROM t_meta_entitydesign e LEFT JOIN t_meta_bizapp a ON a.fid = e.fbizappid"
                + " WHERE e.ftype = '0' AND e.fpermctrltype = ? ORDER BY e.fnumber", new Object[]{dimEntity}, rs -> {
                    List<String[]> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new String[]{rs.getString(1).trim(), rs.getString(2).trim(),
                            rs.getString(3) == null ? "" : rs.getString(3).trim()});
                    }
                    return list;
                });
        List<String[]> items = DB.query(DBRoute.permission, "SELECT fid, fnumber, fbizappid FROM t_perm_permitem"
                + " ORDER BY fnumber", new Object[0], rs -> {
                    List<String[]> list = new ArrayList<>();
                    while (rs.next()) {
                        list.add(new String[]{rs.getString(1).trim(), rs.getString(2).trim(), rs.getString(3).trim()});
                    }
                    return list;
                });
        List<kd.bos.permission.model.perm.PermItem> result = new ArrayList<>();
        for (String[] entity : entities) {
            List<String> listed = new ArrayList<>();
            // If the metadata lookup throws, the list stays empty, so the entity falls back to the
            // app rule below.
            try {
                listed = kd.bos.entity.EntityMetadataCache.getPermissionItems(entity[0]);
            } catch (RuntimeException e) {
                // an entity without metadata: the items of its app
            }
            for (String[] item : items) {
                // Example: with no listed items and entity app A1, items of app "" and A1 match
                // but one of B2 does not; with a list, only item ids in it match.
                boolean ok = listed.isEmpty() ? (item[2].isEmpty() || item[2].equals(entity[1]))
                        : listed.contains(item[0]);
                if (!ok) {
                    continue;
                }
                // One PermItem is built per matching entity and item pair, so the same item
                // repeats once for each entity it fits.
                kd.bos.permission.model.perm.PermItem permItem = new kd.bos.permission.model.perm.PermItem();
                permItem.setAppId(entity[1]);
                permItem.setAppNumber(entity[2]);
                permItem.setEntityNumber(entity[0]);
                permItem.setPermItemId(item[0]);
                permItem.setPermItemNumber(item[1]);
                result.add(permItem);
            }
        }
        return result;
    }

    /**
     * The app, entity and permission item of a permission-item node of the permission trees, whose
     * id is "entityNumber|permItemId@appId#permItem".
     *
     * @return "appId", "entNum", "permItemId"
     */
    public static Map<String, String> getAEPFromPermItemNode(String nodeId) {
        Map<String, String> aep = new HashMap<>(4);
        // Without both '|' and '@' the id cannot be split, so the map comes back empty.
        if (StringUtils.isEmpty(nodeId) || nodeId.indexOf('|') < 0 || nodeId.indexOf('@') < 0) {
            return aep;
        }
        int bar = nodeId.indexOf('|');
        int at = nodeId.indexOf('@');
        // The '#' is searched only after '@', so a '#' earlier in the id is ignored.
        int hash = nodeId.indexOf('#', at);
        // Example: "ent|123@app9#permItem" gives entNum "ent", permItemId "123" and appId "app9";
        // without '#', appId is everything after '@'.
        aep.put("entNum", nodeId.substring(0, bar));
        aep.put("permItemId", nodeId.substring(bar + 1, at));
        aep.put("appId", hash < 0 ? nodeId.substring(at + 1) : nodeId.substring(at + 1, hash));
        return aep;
    }

    /**
     * Returns id → [number, name] for every item, with the name chosen the same way as in
     * getPermItemNameById: the current-language name, else the base name.
     */
    private static Map<String, String[]> loadAll() {
        String sql = "SELECT p.fid, p.fnumber, p.fname, l.fname lname FROM t_perm_permitem p"
                + " LEFT JOIN t_perm_permitem_l l ON l.fid = p.fid AND l.flocaleid = ?";
        return DB.query(DBRoute.permission, sql, new Object[]{RequestContext.get().getLang().name()}, rs -> {
            Map<String, String[]> map = new java.util.LinkedHashMap<>();
            while (rs.next()) {
                String name = rs.getString("lname");
                map.put(rs.getString("fid").trim(), new String[]{rs.getString("fnumber").trim(),
                    StringUtils.isBlank(name) ? rs.getString("fname") : name});
            }
            return map;
        });
    }

    /** 所有权限项名称: permission item id → name in the current language. */
    public static Map<String, String> getAllPermItemIdNameMap() {
        // Copying into a HashMap drops the row order of loadAll.
        Map<String, String> map = new HashMap<>(64);
        for (Map.Entry<String, String[]> e : loadAll().entrySet()) {
            map.put(e.getKey(), e.getValue()[1]);
        }
        return map;
    }

    /** 所有权限项编码: permission item id → number. */
    public static Map<String, String> getAllPermItemIdNumberMap() {
        Map<String, String> map = new HashMap<>(64);
        for (Map.Entry<String, String[]> e : loadAll().entrySet()) {
            map.put(e.getKey(), e.getValue()[0]);
        }
        return map;
    }

    /** 所有权限项: permission item id → {"number", "name"}. */
    public static Map<String, Map<String, String>> getAllPermItemInfoMap() {
        Map<String, Map<String, String>> map = new HashMap<>(64);
        for (Map.Entry<String, String[]> e : loadAll().entrySet()) {
            // Each item gets its own two-key map so callers can read "number" and "name" by key.
            Map<String, String> info = new HashMap<>(2);
            info.put("number", e.getValue()[0]);
            info.put("name", e.getValue()[1]);
            map.put(e.getKey(), info);
        }
        return map;
    }

    /** The permission items whose number (field "number") or id (any other field) is one of the values, by that value. */
    public static java.util.Map<String, java.util.Set<kd.bos.permission.model.perm.PermItem>> getPermItemMap(
            java.util.Set<String> values, String field) {
        java.util.Map<String, java.util.Set<kd.bos.permission.model.perm.PermItem>> map = new java.util.HashMap<>(8);
        if (values == null || values.isEmpty()) {
            return map;
        }
        // A field of exactly "number" matches on fnumber; any other value, null included, matches
        // on fid.
        String column = "number".equals(field) ? "fnumber" : "fid";
        StringBuilder sql = new StringBuilder("SELECT fid, fnumber, ").append(column)
            .append(" matchvalue FROM t_perm_permitem WHERE ").append(column).append(" IN (");
        // The values are bound as given, one placeholder each, in the order the copied list holds
        // them.
        java.util.List<Object> params = new java.util.ArrayList<>(values);
        for (int i = 0; i < params.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        kd.bos.db.DB.query(kd.bos.db.DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                kd.bos.permission.model.perm.PermItem item = new kd.bos.permission.model.perm.PermItem();
                item.setPermItemId(rs.getString(1).trim());
                item.setPermItemNumber(rs.getString(2).trim());
                // The key is the matched column trimmed, so a value asked for with padding would
                // not be found again under its own spelling; for field "number" and {"p01"}, the
                // map is "p01" → {that item}.
                map.computeIfAbsent(rs.getString(3).trim(), k -> new java.util.HashSet<>(2)).add(item);
            }
            return null;
        });
        return map;
    }
}
