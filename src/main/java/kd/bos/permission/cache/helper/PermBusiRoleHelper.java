package kd.bos.permission.cache.helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.model.BizRoleUser;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.busirole.BusiRoleBcFuncPerm;
import kd.bos.permission.model.perm.busirole.BusiRoleComRole;
import kd.bos.permission.model.perm.busirole.BusiRoleDimObj;
import kd.bos.permission.model.perm.busirole.BusiRoleDisFuncPerm;
import kd.bos.permission.model.perm.busirole.BusiRoleFuncPermEntry;
import kd.bos.permission.model.perm.Entity;

/**
 * Business roles (t_perm_bizrole) and their entries: common roles, dimension objects, function
 * permissions and hidden function permissions, and the users they are assigned to. The maps are
 * keyed by the role's id or number, as the caller asks ("id" or "number").
 */
public class PermBusiRoleHelper {

    private PermBusiRoleHelper() {
    }

    /** The role ids or numbers asked for: "b.fid IN (?...)" or "b.fnumber IN (?...)". */
    private static String roleWhere(Set<String> keys, String keyField, List<Object> params) {
        boolean byId = "id".equalsIgnoreCase(keyField);
        StringBuilder sb = new StringBuilder(byId ? "b.fid IN (" : "b.fnumber IN (");
        int i = 0;
        for (String key : keys) {
            if (key == null || key.trim().isEmpty()) {
                continue;
            }
            if (byId) {
                try {
                    params.add(Long.valueOf(key.trim()));
                } catch (NumberFormatException e) {
                    continue;
                }
            } else {
                params.add(key);
            }
            sb.append(i++ == 0 ? "?" : ",?");
        }
        if (i == 0) {
            return null;
        }
        return sb.append(')').toString();
    }

    private static String key(ResultSet rs, String keyField) throws SQLException {
        return "id".equalsIgnoreCase(keyField) ? String.valueOf(rs.getLong("roleid")) : rs.getString("rolenumber");
    }

    /** Makes one object of the current row of a query. */
    private interface RowMapper<T> {
        T map(ResultSet rs) throws SQLException;
    }

    /**
     * The rows of the query (its %s: the condition on the roles b) mapped, by role id or number
     * (keyField); none for no keys.
     */
    private static <T> Map<String, Set<T>> queryByRoles(Set<String> keys, String keyField, String sqlOfWhere,
            RowMapper<T> mapper) {
        Map<String, Set<T>> map = new HashMap<>(8);
        if (keys == null || keys.isEmpty()) {
            return map;
        }
        List<Object> params = new ArrayList<>();
        String where = roleWhere(keys, keyField, params);
        if (where == null) {
            return map;
        }
        DB.query(DBRoute.permission, String.format(sqlOfWhere, where), params.toArray(), rs -> {
            while (rs.next()) {
                map.computeIfAbsent(key(rs, keyField), k -> new HashSet<>(8)).add(mapper.map(rs));
            }
            return null;
        });
        return map;
    }

    /** The function permissions of the roles, by role id or number. */
    public static Map<String, Set<BusiRoleBcFuncPerm>> getBcFuncPermSetMap(Set<String> keys, String keyField) {
        return getFuncPermSetMap(keys, keyField, "t_perm_bizroleperm", BusiRoleBcFuncPerm::new);
    }

    /** The hidden (disabled) function permissions of the roles, by role id or number. */
    public static Map<String, Set<BusiRoleDisFuncPerm>> getDisFuncPermSetMap(Set<String> keys, String keyField) {
        return getFuncPermSetMap(keys, keyField, "t_perm_bizroledisperm", BusiRoleDisFuncPerm::new);
    }

    /** The function permission entries (of that entry table) of the roles, by role id or number. */
    private static <T extends BusiRoleFuncPermEntry> Map<String, Set<T>> getFuncPermSetMap(Set<String> keys,
            String keyField, String entryTable, Supplier<T> newPerm) {
        String sql = "SELECT b.fid roleid, b.fnumber rolenumber, p.fentryid, p.fbizappid, app.fnumber appnumber, "
            + "p.fentitytypeid, p.fpermitemid, pi.fnumber permitemnumber FROM " + entryTable + " p "
            + "INNER JOIN t_perm_bizrole b ON b.fid = p.fid "
            + "LEFT JOIN t_meta_bizapp app ON app.fid = p.fbizappid "
            + "LEFT JOIN t_perm_permitem pi ON pi.fid = p.fpermitemid WHERE %s ORDER BY p.fseq";
        return queryByRoles(keys, keyField, sql, rs -> {
            T perm = newPerm.get();
            perm.setBusiRoleNum(rs.getString("rolenumber"));
            perm.setEntryId(rs.getString("fentryid"));
            perm.setAppId(rs.getString("fbizappid"));
            perm.setAppNumber(rs.getString("appnumber"));
            perm.setEntityNumber(rs.getString("fentitytypeid"));
            perm.setPermItemId(rs.getString("fpermitemid"));
            perm.setPermItemNumber(rs.getString("permitemnumber"));
            return perm;
        });
    }

    /** The common roles of the business roles, by role id or number. */
    public static Map<String, Set<BusiRoleComRole>> getComRoleSetMap(Set<String> keys, String keyField) {
        String sql = "SELECT b.fid roleid, b.fnumber rolenumber, c.fentryid, c.froleid, r.fnumber comrolenumber "
            + "FROM t_perm_bizrolecomrole c INNER JOIN t_perm_bizrole b ON b.fid = c.fid "
            + "LEFT JOIN t_perm_role r ON r.fid = c.froleid WHERE %s ORDER BY c.fseq";
        return queryByRoles(keys, keyField, sql, rs -> {
            BusiRoleComRole comRole = new BusiRoleComRole();
            comRole.setBusiRoleNum(rs.getString("rolenumber"));
            comRole.setEntryId(rs.getString("fentryid"));
            comRole.setComRoleId(rs.getString("froleid"));
            String number = rs.getString("comrolenumber");
            comRole.setComRoleNumber(number == null ? "" : number);
            return comRole;
        });
    }

    /**
     * The dimension objects of the business roles, by role id or number: the dimension entity
     * (small type, such as bos_org), its control type number (big type, such as DIM_ORG), the object
     * id and whether its subordinates are included.
     */
    public static Map<String, Set<BusiRoleDimObj>> getDimObjSetMap(Set<String> keys, String keyField) {
        String sql = "SELECT b.fid roleid, b.fnumber rolenumber, o.fentryid, o.fdimtype, o.forgid, o.fisincludesuborg, "
            + "(SELECT MIN(ct.fnumber) FROM t_perm_ctrltype ct WHERE ct.fbizobjectid = o.fdimtype) dimtypebig "
            + "FROM t_perm_bizroleorg o INNER JOIN t_perm_bizrole b ON b.fid = o.fid WHERE %s ORDER BY o.fseq";
        return queryByRoles(keys, keyField, sql, rs -> {
            BusiRoleDimObj dimObj = new BusiRoleDimObj();
            dimObj.setBusiRoleNum(rs.getString("rolenumber"));
            dimObj.setEntryId(rs.getString("fentryid"));
            dimObj.setDimTypeSmall(rs.getString("fdimtype"));
            dimObj.setDimTypeBig(rs.getString("dimtypebig"));
            dimObj.setDimId(rs.getLong("forgid"));
            dimObj.setIncludeSub("1".equals(rs.getString("fisincludesuborg")));
            return dimObj;
        });
    }

    /** The business roles whose id, number or name (current locale names) is one of the values, by that value. */
    public static Map<String, Set<BusiRole>> getRoleIdOrNumOrNameBusiRoleMap(Set<String> values, String field) {
        Map<String, Set<BusiRole>> map = new HashMap<>(8);
        if (values == null || values.isEmpty()) {
            return map;
        }
        List<Object> params = new ArrayList<>();
        String sql;
        if ("name".equalsIgnoreCase(field)) {
            StringBuilder in = new StringBuilder();
            for (String value : values) {
                params.add(value);
                in.append(in.length() == 0 ? "?" : ",?");
            }
            sql = "SELECT DISTINCT b.fid roleid, l.fname keyvalue FROM t_perm_bizrole b "
                + "INNER JOIN t_perm_bizrole_l l ON l.fid = b.fid WHERE l.fname IN (" + in + ")";
        } else {
            String where = roleWhere(values, field, params);
            if (where == null) {
                return map;
            }
            sql = "SELECT b.fid roleid, " + ("id".equalsIgnoreCase(field) ? "b.fid" : "b.fnumber")
                + " keyvalue FROM t_perm_bizrole b WHERE " + where;
        }
        DB.query(DBRoute.permission, sql, params.toArray(), rs -> {
            while (rs.next()) {
                BusiRole role = new BusiRole();
                role.setId(String.valueOf(rs.getLong("roleid")));
                map.computeIfAbsent(rs.getString("keyvalue"), k -> new HashSet<>(2)).add(role);
            }
            return null;
        });
        return map;
    }

    /** The users the business role is assigned to, with their validity periods. */
    public static Set<BizRoleUser> getBizRoleUserSet(Long bizRoleId) {
        Set<BizRoleUser> set = new HashSet<>(16);
        if (bizRoleId == null) {
            return set;
        }
        DB.query(DBRoute.permission,
            "SELECT fid, fbizroleid, fuserid, fstarttime, fendtime FROM t_perm_userbizrole WHERE fbizroleid = ?",
            new Object[]{bizRoleId}, rs -> {
                while (rs.next()) {
                    set.add(new BizRoleUser(rs.getLong("fid"), rs.getLong("fbizroleid"), rs.getLong("fuserid"),
                        rs.getTimestamp("fstarttime"), rs.getTimestamp("fendtime")));
                }
                return null;
            });
        return set;
    }

    /**
     * 业务角色在各维度下有权的表单: the entities of the business role's own function permissions and
     * of the common roles it holds.
     *
     * @param roleIds  business role ids
     * @param dimTypes the dimensions wanted (control-object entities); null: all
     * @return business role id → dimension → entities
     */
    public static Map<String, Map<String, Set<Entity>>> getRoleDimTypeEntityMap(Set<String> roleIds,
            Set<String> dimTypes) {
        List<String[]> rows = new ArrayList<>();
        for (Map.Entry<String, Set<BusiRoleBcFuncPerm>> e : getBcFuncPermSetMap(roleIds, "id").entrySet()) {
            for (BusiRoleBcFuncPerm perm : e.getValue()) {
                rows.add(new String[]{e.getKey(), perm.getAppId(), perm.getEntityNumber()});
            }
        }
        for (Map.Entry<String, Set<BusiRoleComRole>> e : getComRoleSetMap(roleIds, "id").entrySet()) {
            Set<String> comRoleIds = new HashSet<>();
            for (BusiRoleComRole comRole : e.getValue()) {
                comRoleIds.add(comRole.getComRoleId());
            }
            Map<String, Map<String, Set<Entity>>> comRoleEntities =
                PermRoleHelper.getRoleDimTypeEntityMap(comRoleIds, null);
            for (Map<String, Set<Entity>> byDim : comRoleEntities.values()) {
                for (Set<Entity> entities : byDim.values()) {
                    for (Entity entity : entities) {
                        rows.add(new String[]{e.getKey(), entity.getAppId(), entity.getEntityNumber()});
                    }
                }
            }
        }
        Set<String> seen = new HashSet<>();
        List<String[]> distinct = new ArrayList<>();
        for (String[] row : rows) {
            if (seen.add(row[0] + "|" + row[1] + "|" + row[2])) {
                distinct.add(row);
            }
        }
        return PermRoleHelper.groupEntitiesByDim(distinct, dimTypes);
    }
}
