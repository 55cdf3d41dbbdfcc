package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.Entity;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.field.ComRoleFieldPermSchemeReq;
import kd.bos.util.StringUtils;

/**
 * Reads the common roles (t_perm_role) and what hangs on them: their function permissions
 * (t_perm_rolepermdetial) and the admin groups of their public scope (t_perm_admingrouprole).
 * Maps are keyed the way the roles were asked for: by "id", "number" or "name".
 */
public class PermRoleHelper {

    private PermRoleHelper() {
    }

    private static String keyColumn(String keyType) {
        if ("number".equalsIgnoreCase(keyType)) {
            return "r.fnumber";
        }
        if ("name".equalsIgnoreCase(keyType)) {
            return "r.fname";
        }
        return "r.fid";
    }

    private static String in(Collection<String> values, List<Object> params) {
        StringBuilder sb = new StringBuilder("(");
        for (String v : values) {
            sb.append(sb.length() == 1 ? "?" : ", ?");
            params.add(v);
        }
        return sb.append(')').toString();
    }

    private static Set<String> notBlank(Collection<String> values) {
        Set<String> set = new HashSet<>();
        if (values != null) {
            for (String v : values) {
                if (StringUtils.isNotBlank(v)) {
                    set.add(v);
                }
            }
        }
        return set;
    }

    /**
     * 角色的功能权限
     *
     * @param roleKeys role ids, numbers or names
     * @param keyType  "id", "number" or "name": what roleKeys hold and what the map is keyed by
     * @return role key → its function permissions (app, entity, permission item, with the app's
     *         and the item's numbers); roles without permissions are left out
     */
    public static Map<String, Set<ComRoleFuncPerm>> getRolePermSetMap(Set<String> roleKeys, String keyType) {
        Map<String, Set<ComRoleFuncPerm>> result = new HashMap<>(16);
        Set<String> keys = notBlank(roleKeys);
        if (keys.isEmpty()) {
            return result;
        }
        String keyColumn = keyColumn(keyType);
        List<Object> params = new ArrayList<>();
        String sql = "SELECT " + keyColumn + " rolekey, r.fid roleid, r.fnumber rolenumber, d.fid entryid,"
                + " d.fbizappid, app.fnumber appnumber, cloud.fnumber cloudnumber, d.fentitytypeid, d.fpermitemid,"
                + " p.fnumber permitemnumber"
                + " FROM t_perm_rolepermdetial d"
                + " INNER JOIN t_perm_role r ON r.fid = d.froleid"
                + " LEFT JOIN t_meta_bizapp app ON app.fid = d.fbizappid"
                + " LEFT JOIN t_meta_bizcloud cloud ON cloud.fid = app.fbizcloudid"
                + " LEFT JOIN t_perm_permitem p ON p.fid = d.fpermitemid"
                + " WHERE " + keyColumn + " IN " + in(keys, params)
                + " ORDER BY d.fbizappid, d.fentitytypeid, d.fpermitemid";
        DB.query(DBRoute.permission, sql, params.toArray(), rs -> {
            Map<String, Integer> lines = new HashMap<>();
            while (rs.next()) {
                String key = rs.getString("rolekey");
                ComRoleFuncPerm perm = new ComRoleFuncPerm();
                perm.setRoleId(rs.getString("roleid"));
                perm.setRoleNumber(rs.getString("rolenumber"));
                perm.setEntryId(rs.getString("entryid"));
                perm.setAppId(rs.getString("fbizappid"));
                perm.setAppNumber(rs.getString("appnumber"));
                perm.setCloudNumber(rs.getString("cloudnumber"));
                perm.setEntityNumber(rs.getString("fentitytypeid"));
                perm.setPermItemId(rs.getString("fpermitemid"));
                perm.setPermItemNumber(rs.getString("permitemnumber"));
                perm.setLineNum(lines.merge(key, 1, Integer::sum));
                result.computeIfAbsent(key, k -> new HashSet<>()).add(perm);
            }
            return null;
        });
        return result;
    }

    /**
     * 角色公开范围内的管理员组
     *
     * @param roleKeys role ids, numbers or names
     * @param keyType  "id", "number" or "name"
     * @return role key → the admin groups the role is assigned to, with whether they may modify
     *         it; roles without groups are left out
     */
    public static Map<String, Set<ComRoleAdminGrp>> getAdmGrpSetMap(Set<String> roleKeys, String keyType) {
        Map<String, Set<ComRoleAdminGrp>> result = new HashMap<>(16);
        Set<String> keys = notBlank(roleKeys);
        if (keys.isEmpty()) {
            return result;
        }
        String keyColumn = keyColumn(keyType);
        List<Object> params = new ArrayList<>();
        String sql = "SELECT " + keyColumn + " rolekey, r.fid roleid, r.fnumber rolenumber, ar.fid entryid,"
                + " ar.fadmingroupid, g.fnumber groupnumber, ar.fmodifiable"
                + " FROM t_perm_admingrouprole ar"
                + " INNER JOIN t_perm_role r ON r.fid = ar.froleid"
                + " LEFT JOIN t_perm_admingroup g ON g.fid = ar.fadmingroupid"
                + " WHERE " + keyColumn + " IN " + in(keys, params)
                + " ORDER BY ar.froleid, ar.fseq";
        DB.query(DBRoute.permission, sql, params.toArray(), rs -> {
            Map<String, Integer> lines = new HashMap<>();
            while (rs.next()) {
                String key = rs.getString("rolekey");
                ComRoleAdminGrp grp = new ComRoleAdminGrp();
                grp.setRoleId(rs.getString("roleid"));
                grp.setRoleNumber(rs.getString("rolenumber"));
                grp.setEntryId(rs.getString("entryid"));
                grp.setAdminGroupId(String.valueOf(rs.getLong("fadmingroupid")));
                String number = rs.getString("groupnumber");
                grp.setAdminGroupNumber(number == null ? "" : number);
                grp.setModifiable("1".equals(rs.getString("fmodifiable")));
                grp.setLineNum(lines.merge(key, 1, Integer::sum));
                result.computeIfAbsent(key, k -> new HashSet<>()).add(grp);
            }
            return null;
        });
        return result;
    }

    /**
     * 角色信息
     *
     * @param roleIds role ids
     * @param lang    the language of the names (such as zh_CN)
     * @return role id → its columns: fid, fnumber, fname (in that language, else the role's own
     *         name), fenable and fissystem (Boolean), froletype, fgroupid, fusescope
     */
    public static Map<String, Map<String, Object>> getRoleMap(List<String> roleIds, String lang) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>(16);
        Set<String> ids = notBlank(roleIds);
        if (ids.isEmpty()) {
            return result;
        }
        List<Object> params = new ArrayList<>();
        params.add(lang);
        String sql = "SELECT r.fid, r.fnumber, r.fname, l.fname lname, r.fenable, r.fissystem, r.froletype,"
                + " r.fgroupid, r.fusescope FROM t_perm_role r"
                + " LEFT JOIN t_perm_role_l l ON l.fid = r.fid AND l.flocaleid = ?"
                + " WHERE r.fid IN " + in(ids, params);
        DB.query(DBRoute.permission, sql, params.toArray(), rs -> {
            while (rs.next()) {
                Map<String, Object> role = new HashMap<>(16);
                role.put("fid", rs.getString("fid"));
                role.put("fnumber", rs.getString("fnumber"));
                String name = rs.getString("lname");
                role.put("fname", StringUtils.isBlank(name) ? rs.getString("fname") : name);
                role.put("fenable", "1".equals(rs.getString("fenable")));
                role.put("fissystem", "1".equals(rs.getString("fissystem")));
                role.put("froletype", rs.getString("froletype"));
                role.put("fgroupid", rs.getString("fgroupid"));
                role.put("fusescope", rs.getString("fusescope"));
                result.put(rs.getString("fid"), role);
            }
            return null;
        });
        return result;
    }

    /**
     * 角色在各维度下有权的表单
     *
     * An entity counts for the dimension that controls it (its control-object entity, such as
     * bos_org); the role is authorised on it when it grants any permission item on it.
     *
     * @param roleIds  role ids
     * @param dimTypes the dimensions wanted (control-object entities); null: all
     * @return role id → dimension → the entities (with their app and cloud, named in the current
     *         language); roles without such entities are left out
     */
    public static Map<String, Map<String, Set<Entity>>> getRoleDimTypeEntityMap(Set<String> roleIds,
            Set<String> dimTypes) {
        Map<String, Map<String, Set<Entity>>> result = new HashMap<>(8);
        Set<String> ids = notBlank(roleIds);
        if (ids.isEmpty()) {
            return result;
        }
        List<Object> params = new ArrayList<>();
        String sql = "SELECT DISTINCT d.froleid roleid, d.fbizappid appid, d.fentitytypeid entnum"
                + " FROM t_perm_rolepermdetial d WHERE d.froleid IN " + in(ids, params);
        List<String[]> rows = DB.query(DBRoute.permission, sql, params.toArray(), rs -> {
            List<String[]> list = new ArrayList<>();
            while (rs.next()) {
                list.add(new String[]{rs.getString("roleid"), rs.getString("appid"), rs.getString("entnum")});
            }
            return list;
        });
        return groupEntitiesByDim(rows, dimTypes);
    }

    /**
     * The dimensions (control-object entities such as bos_org) that the roles' function
     * permissions are controlled by.
     *
     * @param roleIds      role ids
     * @param includeNoDim whether entities of no dimension count (as {@link IsoDimHelper#ANY_DIM})
     * @param onlyCtrlType whether only dimensions that are enabled permission control types count
     * @return role id → dimensions; roles without permissions are left out
     */
    public static Map<String, Set<String>> getRoleDimTypeSetMap(Set<String> roleIds, boolean includeNoDim,
            boolean onlyCtrlType) {
        Map<String, Set<String>> result = new HashMap<>(8);
        Set<String> ctrlTypes = new java.util.HashSet<>();
        if (onlyCtrlType) {
            DB.query(DBRoute.permission, "SELECT fbizobjectid FROM t_perm_ctrltype WHERE fenable = '1'", new Object[0],
                rs -> {
                    while (rs.next()) {
                        ctrlTypes.add(rs.getString(1).trim());
                    }
                    return null;
                });
            ctrlTypes.add("bos_org");
        }
        Map<String, Map<String, Set<Entity>>> roleDimEntities = getRoleDimTypeEntityMap(roleIds, null);
        Set<String> entityNums = new HashSet<>();
        for (Map<String, Set<Entity>> dimEntities : roleDimEntities.values()) {
            for (Set<Entity> entities : dimEntities.values()) {
                for (Entity entity : entities) {
                    entityNums.add(entity.getEntityNumber());
                }
            }
        }
        Map<String, Set<String>> entityDims = IsoDimHelper.getEntityDimEntitiesMap(entityNums);
        for (Map.Entry<String, Map<String, Set<Entity>>> e : roleDimEntities.entrySet()) {
            Set<String> dims = new java.util.LinkedHashSet<>();
            for (Map.Entry<String, Set<Entity>> de : e.getValue().entrySet()) {
                for (Entity entity : de.getValue()) {
                    String dim = entityDims.getOrDefault(entity.getEntityNumber(), new HashSet<>())
                        .contains(de.getKey()) ? de.getKey() : IsoDimHelper.ANY_DIM;
                    if (IsoDimHelper.ANY_DIM.equals(dim) ? includeNoDim : (!onlyCtrlType || ctrlTypes.contains(dim))) {
                        dims.add(dim);
                    }
                }
            }
            if (!dims.isEmpty()) {
                result.put(e.getKey(), dims);
            }
        }
        return result;
    }

    /**
     * Groups [owner key, app id, entity number] rows by owner and by the dimensions controlling each
     * entity ({@link IsoDimHelper#getEntityDimEntitiesMap}; an entity of no dimension counts for
     * every dimension asked for, or for the org), with app, cloud and entity names filled.
     */
    public static Map<String, Map<String, Set<Entity>>> groupEntitiesByDim(List<String[]> rows, Set<String> dimTypes) {
        Map<String, Map<String, Set<Entity>>> result = new HashMap<>(8);
        if (rows == null || rows.isEmpty()) {
            return result;
        }
        Set<String> entityNums = new HashSet<>();
        for (String[] row : rows) {
            entityNums.add(row[2]);
        }
        Map<String, Set<String>> entityDims = IsoDimHelper.getEntityDimEntitiesMap(entityNums);
        String lang = RequestContext.get().getLang().name();
        String sql = "SELECT e.fnumber, e.fid, el.fname ename, app.fid appid, app.fnumber appnum,"
                + " al.fname appname, cloud.fid cloudid, cl.fname cloudname, cloud.fnumber cloudnum"
                + " FROM t_meta_entitydesign e"
                + " LEFT JOIN t_meta_entitydesign_l el ON el.fid = e.fid AND el.flocaleid = ?"
                + " LEFT JOIN t_meta_bizapp app ON app.fid = ?"
                + " LEFT JOIN t_meta_bizapp_l al ON al.fid = app.fid AND al.flocaleid = ?"
                + " LEFT JOIN t_meta_bizcloud cloud ON cloud.fid = app.fbizcloudid"
                + " LEFT JOIN t_meta_bizcloud_l cl ON cl.fid = cloud.fid AND cl.flocaleid = ?"
                + " WHERE e.fnumber = ?";
        for (String[] row : rows) {
            Entity entity = DB.query(DBRoute.meta, sql, new Object[]{lang, row[1], lang, lang, row[2]}, rs -> {
                if (!rs.next()) {
                    return null;
                }
                Entity e = new Entity();
                e.setEntityId(rs.getString("fid"));
                e.setEntityNumber(rs.getString("fnumber"));
                String ename = rs.getString("ename");
                e.setEntityName(StringUtils.isBlank(ename) ? rs.getString("fnumber") : ename);
                e.setAppId(rs.getString("appid"));
                e.setAppNumber(rs.getString("appnum"));
                String appName = rs.getString("appname");
                e.setAppName(StringUtils.isBlank(appName) ? rs.getString("appnum") : appName);
                e.setCloudId(rs.getString("cloudid"));
                String cloudName = rs.getString("cloudname");
                e.setCloudName(StringUtils.isBlank(cloudName) ? rs.getString("cloudnum") : cloudName);
                return e;
            });
            if (entity == null) {
                continue;
            }
            Set<String> dims = new HashSet<>(entityDims.getOrDefault(row[2], new HashSet<>()));
            if (dims.remove(IsoDimHelper.ANY_DIM)) {
                if (dimTypes != null) {
                    dims.addAll(dimTypes);
                } else {
                    dims.add("bos_org");
                }
            }
            for (String dim : dims) {
                if (dimTypes != null && !dimTypes.contains(dim)) {
                    continue;
                }
                result.computeIfAbsent(row[0], k -> new HashMap<>(4)).computeIfAbsent(dim, k -> new HashSet<>())
                    .add(entity);
            }
        }
        return result;
    }

    /** The common roles whose id, number or name (any language) is one of the values, by that value. */
    public static Map<String, Set<kd.bos.permission.model.perm.ComRole>> getRoleIdOrNumOrNameComRoleMap(
            Set<String> values, String field) {
        Map<String, Set<kd.bos.permission.model.perm.ComRole>> map = new HashMap<>(8);
        Set<String> keys = notBlank(values);
        if (keys.isEmpty()) {
            return map;
        }
        List<Object> params = new ArrayList<>();
        String sql;
        if ("name".equalsIgnoreCase(field)) {
            sql = "SELECT DISTINCT r.fid, l.fname keyvalue FROM t_perm_role r INNER JOIN t_perm_role_l l ON l.fid = r.fid"
                    + " WHERE l.fname IN " + in(keys, params);
        } else {
            String column = "id".equalsIgnoreCase(field) ? "r.fid" : "r.fnumber";
            sql = "SELECT r.fid, " + column + " keyvalue FROM t_perm_role r WHERE " + column + " IN "
                    + in(keys, params);
        }
        DB.query(DBRoute.permission, sql, params.toArray(), rs -> {
            while (rs.next()) {
                kd.bos.permission.model.perm.ComRole role = new kd.bos.permission.model.perm.ComRole();
                role.setId(rs.getString("fid").trim());
                map.computeIfAbsent(rs.getString("keyvalue").trim(), k -> new HashSet<>(2)).add(role);
            }
            return null;
        });
        return map;
    }

    /**
     * 角色的功能权限（权限项）
     *
     * @param roleKeys role ids or numbers
     * @param keyType  "id" (also null), "number" or "name"
     * @return role key → the permission items it grants (app id, entity number, permission item id)
     */
    public static Map<String, Set<PermItem>> getFuncPermSetMap(Set<String> roleKeys, String keyType) {
        Map<String, Set<PermItem>> result = new HashMap<>(8);
        for (Map.Entry<String, Set<ComRoleFuncPerm>> e : getRolePermSetMap(roleKeys, keyType).entrySet()) {
            Set<PermItem> items = new HashSet<>();
            for (ComRoleFuncPerm perm : e.getValue()) {
                PermItem item = new PermItem();
                item.setAppId(perm.getAppId());
                item.setEntityNumber(perm.getEntityNumber());
                item.setPermItemId(perm.getPermItemId());
                items.add(item);
            }
            result.put(e.getKey(), items);
        }
        return result;
    }

    /**
     * 角色的字段权限
     *
     * @param roleKeys role ids or numbers
     * @param keyType  "id" (also null), "number" or "name"
     * @return role key → its field permissions (t_perm_rolefieldperm → t_perm_fieldpermdetail): app,
     *         entity, field and control mode ("10" not to view, "20" not to edit)
     */
    public static Map<String, Set<FieldPerm>> getFieldPermSetMap(Set<String> roleKeys, String keyType) {
        Map<String, Set<FieldPerm>> result = new HashMap<>(8);
        Set<String> keys = notBlank(roleKeys);
        if (keys.isEmpty()) {
            return result;
        }
        String keyColumn = keyColumn(keyType);
        List<Object> params = new ArrayList<>();
        String sql = "SELECT " + keyColumn + " rolekey, d.fentryid, d.fbizappid, d.fentitytypeid, d.ffieldname,"
                + " d.fcontrolmode FROM t_perm_rolefieldperm rfp"
                + " INNER JOIN t_perm_role r ON r.fid = rfp.froleid"
                + " INNER JOIN t_perm_fieldpermdetail d ON d.fid = rfp.ffieldpermid"
                + " WHERE " + keyColumn + " IN " + in(keys, params);
        DB.query(DBRoute.permission, sql, params.toArray(), rs -> {
            while (rs.next()) {
                FieldPerm perm = new FieldPerm();
                perm.setFieldPermEntryId(rs.getString("fentryid"));
                perm.setAppId(rs.getString("fbizappid").trim());
                perm.setEntityNumber(rs.getString("fentitytypeid").trim());
                perm.setFieldName(rs.getString("ffieldname").trim());
                perm.setControlMode(rs.getString("fcontrolmode").trim());
                result.computeIfAbsent(rs.getString("rolekey"), k -> new HashSet<>()).add(perm);
            }
            return null;
        });
        return result;
    }

    /**
     * 角色分配了字段权限方案的实体
     *
     * @param roleIds role ids
     * @return role id → the app and entity of each scheme assigned (t_perm_rolefieldscheme)
     */
    public static Map<String, Set<FieldPermScheme>> getFpsSetMap(Set<String> roleIds) {
        Map<String, Set<FieldPermScheme>> result = new HashMap<>(8);
        Set<String> ids = notBlank(roleIds);
        if (ids.isEmpty()) {
            return result;
        }
        List<Object> params = new ArrayList<>();
        String sql = "SELECT DISTINCT froleid, fappid, fentnum FROM t_perm_rolefieldscheme WHERE froleid IN "
                + in(ids, params);
        DB.query(DBRoute.permission, sql, params.toArray(), rs -> {
            Map<String, Set<String>> seen = new HashMap<>();
            while (rs.next()) {
                String roleId = rs.getString(1);
                String key = rs.getString(3).trim() + "@" + rs.getString(2).trim();
                if (!seen.computeIfAbsent(roleId, k -> new HashSet<>()).add(key)) {
                    continue;
                }
                FieldPermScheme fps = new FieldPermScheme();
                fps.setAppId(rs.getString(2).trim());
                fps.setEntityNumber(rs.getString(3).trim());
                result.computeIfAbsent(roleId, k -> new HashSet<>()).add(fps);
            }
            return null;
        });
        return result;
    }

    /**
     * 角色在实体上的字段权限方案
     *
     * @param req roles (ids or numbers), apps, entities, scheme ids and kinds ("1" sensitive, "0"
     *            ordinary); a null set does not filter
     * @return "entityNumber@appId" → the ids of the schemes assigned there
     */
    public static Map<String, Set<String>> getEntAppIdFpsIdSetMap(ComRoleFieldPermSchemeReq req) {
        Map<String, Set<String>> result = new HashMap<>(8);
        StringBuilder sql = new StringBuilder("SELECT rfs.fappid, rfs.fentnum, rfs.ffieldpermschemeid"
                + " FROM t_perm_rolefieldscheme rfs INNER JOIN t_perm_role r ON r.fid = rfs.froleid"
                + " INNER JOIN t_perm_fieldscheme fs ON fs.fid = rfs.ffieldpermschemeid WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        if (req != null) {
            SqlUtil.appendIn(sql, params, "rfs.froleid", req.getRoleIdSet());
            SqlUtil.appendIn(sql, params, "r.fnumber", req.getRoleNumSet());
            SqlUtil.appendIn(sql, params, "rfs.fappid", req.getAppIdSet());
            SqlUtil.appendIn(sql, params, "rfs.fentnum", req.getEntNumSet());
            SqlUtil.appendIn(sql, params, "rfs.ffieldpermschemeid", req.getFieldPermSchemeIdSet());
            SqlUtil.appendIn(sql, params, "fs.fsensitive", req.getSensitiveSet());
        }
        DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                result.computeIfAbsent(rs.getString(2).trim() + "@" + rs.getString(1).trim(), k -> new HashSet<>())
                    .add(String.valueOf(rs.getLong(3)));
            }
            return null;
        });
        return result;
    }

}
