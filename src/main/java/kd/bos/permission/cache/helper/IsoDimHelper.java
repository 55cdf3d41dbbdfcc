package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.Dim;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.util.StringUtils;
import java.util.Collection;
import kd.bos.entity.RuntimeMetaType;
import kd.bos.permission.cache.util.PermCommonUtil;

/**
 * Helpers for the permission control types (perm_ctrltype, "dimensions"): a control type has a
 * number such as DIM_ORG and the entity of its control objects (bizobjectid) such as bos_org.
 */
public class IsoDimHelper {

    private IsoDimHelper() {
    }

    /**
     * 维度是否在系统树中授权
     *
     * @param dimType the entity of the dimension's control objects (such as bos_org); empty means
     *                the org dimension
     * @return true when an enabled control type of that entity has its objects authorised in the
     *         system tree (fsystreefilter = '1')
     */
    public static boolean checkAuthInSysTree(String dimType) {
        if (StringUtils.isBlank(dimType)) {
            dimType = "bos_org";
        }
        String sql = "SELECT fsystreefilter FROM t_perm_ctrltype WHERE fbizobjectid = ? AND fenable = '1'";
        return DB.query(DBRoute.permission, sql, new Object[]{dimType}, rs -> {
            while (rs.next()) {
                if ("1".equals(rs.getString("fsystreefilter"))) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        });
    }

    /**
     * 权限控制类型
     *
     * @param req the filters; a null set does not filter
     * @return the matching control types, in sequence then number order, named in the current
     *         language
     */
    public static List<PermCtrlType> getPermCtrlTypeList(PermCtrlTypeReq req) {
        StringBuilder sql = new StringBuilder("SELECT c.fid, c.fnumber, c.fname, c.fbizobjectid, l.fname lname"
                + " FROM t_perm_ctrltype c LEFT JOIN t_perm_ctrltype_l l ON l.fid = c.fid AND l.flocaleid = ?"
                + " WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        params.add(RequestContext.get().getLang().name());
        if (req != null) {
            appendIn(sql, params, "c.fenable", req.getEnableSet(), false);
            appendIn(sql, params, "c.fsystreefilter", req.getSysTreeFilterSet(), false);
            appendIn(sql, params, "c.fnumber", req.getNumberSet(), false);
            appendIn(sql, params, "c.fbizobjectid", req.getExcludeBizObjectIdSet(), true);
            appendIn(sql, params, "c.fbizobjectid", req.getBizObjectIdSet(), false);
        }
        sql.append(" ORDER BY c.fseq, c.fnumber");
        return DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            List<PermCtrlType> list = new ArrayList<>();
            while (rs.next()) {
                PermCtrlType type = new PermCtrlType();
                type.setId(rs.getString("fid"));
                type.setNumber(rs.getString("fnumber"));
                String name = rs.getString("lname");
                type.setName(StringUtils.isBlank(name) ? rs.getString("fname") : name);
                type.setBizobjectid(rs.getString("fbizobjectid"));
                list.add(type);
            }
            return list;
        });
    }

    private static void appendIn(StringBuilder sql, List<Object> params, String column, Set<String> values,
            boolean not) {
        if (values == null) {
            return;
        }
        if (values.isEmpty()) {
            if (!not) {
                sql.append(" AND 1 = 0");
            }
            return;
        }
        sql.append(" AND ").append(column).append(not ? " NOT IN (" : " IN (");
        int i = 0;
        for (String value : values) {
            sql.append(i++ == 0 ? "?" : ", ?");
            params.add(value);
        }
        sql.append(')');
    }

    /**
     * 维度类型名称
     *
     * @param dimType the entity of the dimension's control objects, such as bos_org
     * @return the name (current language) of its control type; for bos_org without a control type
     *         "组织"; otherwise the entity name given
     */
    public static String getCtrlTypeName(String dimType) {
        if (StringUtils.isBlank(dimType)) {
            return "";
        }
        String sql = "SELECT c.fname, l.fname lname FROM t_perm_ctrltype c"
                + " LEFT JOIN t_perm_ctrltype_l l ON l.fid = c.fid AND l.flocaleid = ?"
                + " WHERE c.fbizobjectid = ? ORDER BY c.fseq";
        String name = DB.query(DBRoute.permission, sql, new Object[]{RequestContext.get().getLang().name(), dimType},
            rs -> {
                if (!rs.next()) {
                    return null;
                }
                String lname = rs.getString("lname");
                return StringUtils.isBlank(lname) ? rs.getString("fname") : lname;
            });
        if (StringUtils.isNotBlank(name)) {
            return name;
        }
        return "bos_org".equals(dimType) ? kd.bos.dataentity.resource.ResManager.loadKDString("组织",
            "IsoDimHelper_org", "bos-permission-formplugin") : dimType;
    }

    /** The objects of the dimension entity (such as bos_org) whose "id" or "number" is one of the values, by that value. */
    public static Map<String, Set<Dim>> getDimSetMap(Set<String> values, String field, String dimEntity) {
        Map<String, Set<Dim>> map = new HashMap<>(8);
        for (Map.Entry<String, Set<DynamicObject>> e : getDimDynSetMap(values, field, dimEntity).entrySet()) {
            for (DynamicObject dyn : e.getValue()) {
                Dim dim = new Dim();
                dim.setDimId(dyn.getLong("id"));
                dim.setDimNumber(dyn.getString("number"));
                dim.setDimName(dyn.getString("name"));
                map.computeIfAbsent(e.getKey(), k -> new HashSet<>(2)).add(dim);
            }
        }
        return map;
    }

    /** The records (id, number, name) of the dimension entity whose "id" or "number" is one of the values, by that value. */
    public static Map<String, Set<DynamicObject>> getDimDynSetMap(Set<String> values, String field, String dimEntity) {
        Map<String, Set<DynamicObject>> map = new HashMap<>(8);
        if (values == null || values.isEmpty() || StringUtils.isBlank(dimEntity)) {
            return map;
        }
        boolean byId = "id".equalsIgnoreCase(field);
        List<Object> keys = new ArrayList<>();
        for (String value : values) {
            if (StringUtils.isBlank(value)) {
                continue;
            }
            if (byId) {
                try {
                    keys.add(Long.valueOf(value.trim()));
                } catch (NumberFormatException e) {
                    // not an id of a long-keyed dimension
                }
            } else {
                keys.add(value);
            }
        }
        if (keys.isEmpty()) {
            return map;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(dimEntity, "id,number,name",
            new QFilter[]{new QFilter(byId ? "id" : "number", "in", keys)});
        for (DynamicObject row : rows) {
            String key = byId ? String.valueOf(row.getPkValue()) : row.getString("number");
            map.computeIfAbsent(key, k -> new HashSet<>(2)).add(row);
        }
        return map;
    }

    /**
     * 维度对象
     *
     * @param dimIds  ids of dimension objects
     * @param dimType the entity of the objects, such as bos_org
     * @return id → number and name of the objects found, in the order of the ids
     */
    public static Map<Long, kd.bos.permission.cache.model.Dim> getDimMap(List<Long> dimIds, String dimType) {
        Map<Long, kd.bos.permission.cache.model.Dim> map = new java.util.LinkedHashMap<>();
        Map<Object, DynamicObject> found = getDimDynMap(dimIds, dimType, null);
        for (Long id : dimIds == null ? new ArrayList<Long>(0) : dimIds) {
            DynamicObject dyn = found.get(id);
            if (dyn != null) {
                kd.bos.permission.cache.model.Dim dim = new kd.bos.permission.cache.model.Dim();
                dim.setDimNumber(dyn.getString("number"));
                dim.setDimName(dyn.getString("name"));
                map.put(id, dim);
            }
        }
        return map;
    }

    /** The properties read of a dimension object of that entity: id, number and name. */
    public static String getDimSelectProps(String dimType) {
        return "id,number,name";
    }

    /**
     * The dimension objects of that entity by id, read with the properties given (default: id,
     * number, name).
     */
    public static Map<Object, DynamicObject> getDimDynMap(List<Long> dimIds, String dimType, String selectProps) {
        Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        if (dimIds == null || dimIds.isEmpty() || StringUtils.isBlank(dimType)) {
            return map;
        }
        String select = StringUtils.isBlank(selectProps) ? getDimSelectProps(dimType) : selectProps;
        DynamicObject[] rows = BusinessDataServiceHelper.load(dimType, select,
            new QFilter[]{new QFilter("id", "in", new ArrayList<>(dimIds))});
        for (DynamicObject row : rows) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }

    /** The dimension objects of that entity by id (id, number, name), read as flat query rows. */
    public static Map<Object, DynamicObject> getDimDynMapByDs(List<Long> dimIds, String dimType) {
        Map<Object, DynamicObject> map = new java.util.LinkedHashMap<>();
        if (dimIds == null || dimIds.isEmpty() || StringUtils.isBlank(dimType)) {
            return map;
        }
        for (DynamicObject row : kd.bos.servicehelper.QueryServiceHelper.query(dimType, getDimSelectProps(dimType),
                new QFilter[]{new QFilter("id", "in", new ArrayList<>(dimIds))})) {
            map.put(row.getLong("id"), row);
        }
        return map;
    }

    /**
     * Makes the item-class type field (controlFlag) of an imported entity name the control type
     * given. Without one the field stays as it is: each row's type value names the entity of its
     * object, so every enabled control type is taken.
     */
    public static void rewriteMainEntityType(String controlFlag, String dimType, kd.bos.entity.MainEntityType entityType) {
        if (entityType == null || StringUtils.isBlank(controlFlag)) {
            return;
        }
        Object prop = entityType.findProperty(controlFlag);
        if (prop instanceof kd.bos.entity.property.ItemClassTypeProp && StringUtils.isNotBlank(dimType)) {
            ((kd.bos.entity.property.ItemClassTypeProp) prop).setItemType(
                kd.bos.entity.EntityMetadataCache.getDataEntityType(dimType));
        }
    }

    /**
     * A list's rows entity gets its item-class type field (controlFlag) rewritten as in
     * {@link #rewriteMainEntityType}: the list then uses a copy of its entity type.
     */
    public static void reWriteMultiBasedataType(kd.bos.entity.datamodel.events.GetEntityTypeEventArgs args,
            String controlFlag, String dimType) {
        kd.bos.entity.MainEntityType original = args.getOriginalEntityType();
        if (original == null || original.findProperty(controlFlag) == null) {
            return;
        }
        try {
            kd.bos.entity.MainEntityType copy = (kd.bos.entity.MainEntityType) original.clone();
            rewriteMainEntityType(controlFlag, dimType, copy);
            args.setNewEntityType(copy);
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The control types asked for, by number (DIM_ORG ...). */
    public static Map<String, PermCtrlType> getBigPermCtrlTypeMap(PermCtrlTypeReq req) {
        Map<String, PermCtrlType> map = new HashMap<>(8);
        for (PermCtrlType type : getPermCtrlTypeList(req)) {
            map.put(type.getNumber(), type);
        }
        return map;
    }

    /** Every control type number with the entity of its objects: DIM_ORG -> bos_org ... */
    public static Map<String, String> permCtrlTypeMap() {
        Map<String, String> map = new HashMap<>(8);
        for (PermCtrlType type : getPermCtrlTypeList(null)) {
            map.put(type.getNumber(), type.getBizobjectid());
        }
        if (!map.containsKey("DIM_ORG")) {
            map.put("DIM_ORG", "bos_org");
        }
        return map;
    }

    /**
     * 权限控制类型, by the entity of their objects (such as bos_org)
     *
     * @param req the filters (see getPermCtrlTypeList)
     * @return entity -> control type, in sequence order
     */
    public static Map<String, PermCtrlType> getEntPermCtrlTypeMap(PermCtrlTypeReq req) {
        // keyed by the entity of the control objects (bos_org ...), as the callers look types up
        // by the dimension type stored on rows; getBigPermCtrlTypeMap keys by number
        Map<String, PermCtrlType> result = new java.util.LinkedHashMap<>();
        for (PermCtrlType type : getPermCtrlTypeList(req)) {
            result.put(type.getBizobjectid(), type);
        }
        return result;
    }

    /**
     * 是否组织维度
     *
     * @param dimension a dimension type number (DIM_ORG) or the entity of its control objects (bos_org)
     * @return true for the org dimension, and for no dimension (the org is the default)
     */
    public static boolean checkOrgDim(String dimension) {
        return StringUtils.isBlank(dimension) || "bos_org".equals(dimension) || "DIM_ORG".equals(dimension);
    }

    /** In the result of {@link #getEntityDimEntitiesMap}: the entity is controlled by no dimension (DIM_NULL). */
    public static final String ANY_DIM = "*";

    /**
     * 实体的权限控制维度
     *
     * The permission control types of entities, from their runtime metadata (t_meta_entity rows of
     * kind 'CtrlType', fdata naming dimensions such as DIM_ORG): as the entities of the control
     * objects (bos_org ...). An entity without such a row is controlled by the control objects its
     * design names (t_meta_entitydesign.fpermctrltype, the org by default); DIM_NULL (no dimension)
     * gives {@link #ANY_DIM}.
     *
     * @param entityNums entity numbers; null: every entity
     * @return entity number → control-object entities
     */
    public static Map<String, Set<String>> getEntityDimEntitiesMap(Collection<String> entityNums) {
        Map<String, Set<String>> result = new HashMap<>(16);
        StringBuilder sql = new StringBuilder("SELECT fnumber, fdata FROM t_meta_entity WHERE fkey = 'CtrlType'"
                + " AND ftype = ?");
        List<Object> params = new ArrayList<>();
        params.add(RuntimeMetaType.PermissionControlType.getValue());
        if (entityNums != null) {
            if (entityNums.isEmpty()) {
                return result;
            }
            sql.append(" AND fnumber IN (");
            int i = 0;
            for (String num : entityNums) {
                sql.append(i++ == 0 ? "?" : ", ?");
                params.add(num);
                result.put(num, new HashSet<>(java.util.Collections.singleton("bos_org")));
            }
            sql.append(')');
        }
        Map<String, Set<String>> found = new HashMap<>(16);
        DB.query(DBRoute.meta, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                String data = rs.getString("fdata");
                Set<String> dims = found.computeIfAbsent(rs.getString("fnumber"), k -> new HashSet<>());
                for (String token : (data == null ? "" : data).split("[^A-Za-z0-9_]+")) {
                    if (token.startsWith("DIM_")) {
                        dims.add("DIM_NULL".equals(token) ? ANY_DIM : PermCommonUtil.getSuitableDimType(token)[1]);
                    }
                }
            }
            return null;
        });
        // without a control-type row, the entity design's control-object entity counts
        DB.query(DBRoute.meta, "SELECT fnumber, fpermctrltype FROM t_meta_entitydesign", new Object[0], rs -> {
            while (rs.next()) {
                String num = rs.getString(1);
                String ctrl = rs.getString(2);
                if ((entityNums == null || result.containsKey(num)) && StringUtils.isNotBlank(ctrl)) {
                    result.put(num, new HashSet<>(java.util.Collections.singleton(ctrl.trim())));
                }
            }
            return null;
        });
        for (Map.Entry<String, Set<String>> e : found.entrySet()) {
            if (!e.getValue().isEmpty()) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }
}
