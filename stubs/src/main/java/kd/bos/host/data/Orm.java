// Replacement for the host platform's object-relational layer: loads, queries, saves and deletes entities on the H2 database.
package kd.bos.host.data;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Database;
import kd.bos.orm.query.MultiBaseDataFilterValue;
import kd.bos.orm.query.QFilter;

/**
 * The SQL behind the ORM services. Filters become parameterised WHERE clauses in which property
 * paths through base data, entries and language tables are IN sub-queries; selected paths become
 * LEFT JOINs.
 */
public final class Orm {

    private static final int CHUNK = 500;

    private Orm() {
    }

    // ------------------------------------------------------------------ metadata helpers

    public static boolean isEmptyId(Object v) {
        if (v == null) {
            return true;
        }
        String s = v.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    /** Table info of an entity, or null when the entity has no metadata. */
    public static TableInfo info(String entity) {
        if (entity == null) {
            return null;
        }
        try {
            MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
            return TableInfo.of(t);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Table info of an entity that must be stored in a table. */
    public static TableInfo stored(String entity) {
        TableInfo t = TableInfo.of(EntityMetadataCache.getDataEntityType(entity));
        return checkStored(t, entity);
    }

    public static TableInfo stored(DynamicObjectType type) {
        return checkStored(TableInfo.of(type), type == null ? null : type.getName());
    }

    private static TableInfo checkStored(TableInfo t, String name) {
        if (t == null || !t.isStored()) {
            throw new IllegalArgumentException("Entity '" + name + "' has no table (form-only model)");
        }
        return t;
    }

    /** The id a basedata field gives when empty: 0L for long pks, "" for string pks. */
    public static Object emptyRefId(String refEntity) {
        TableInfo t = info(refEntity);
        return t != null && "string".equals(t.pkKind) ? "" : (Object) 0L;
    }

    public static Object convertRefId(String refEntity, Object id) {
        TableInfo t = info(refEntity);
        return t == null ? id : t.convertPk(id);
    }

    private static String refKind(EntityField f) {
        TableInfo r = info(f.ref);
        return r == null ? "long" : r.pkKind;
    }

    /** The referenced object with the given id, or null when there is no such row. */
    public static DynamicObject loadReference(String refEntity, Object id) {
        TableInfo t = info(refEntity);
        if (t == null || isEmptyId(id)) {
            return null;
        }
        if (!t.isStored()) {
            return new DynamicObject(t.type, id);
        }
        Object pk = t.convertPk(id);
        return loadByPks(t, Arrays.asList(pk), false).get(pk);
    }

    // ------------------------------------------------------------------ SQL building

    /** Text and parameters of one statement under construction. */
    static final class Stmt {
        private int aliasNo;
        final List<Object> joinParams = new ArrayList<>();
        final List<Object> whereParams = new ArrayList<>();
        final StringBuilder joins = new StringBuilder();
        final Map<String, String> joinAlias = new HashMap<>();
        /** Per item-class path: the other entities its rows refer to (read once a statement). */
        final Map<String, List<String>> itemClassRefs = new HashMap<>();

        String alias() {
            return "t" + (++aliasNo);
        }

        List<Object> params() {
            List<Object> all = new ArrayList<>(joinParams);
            all.addAll(whereParams);
            return all;
        }
    }

    private static IllegalArgumentException unknown(TableInfo t, String path) {
        return new IllegalArgumentException("Entity '" + t.entityName + "' has no property '" + path + "'");
    }

    private static TableInfo entry(TableInfo t, String name) {
        for (Map.Entry<String, TableInfo> e : t.entries.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static EntityField refIdField(TableInfo t, String name) {
        if (name.toLowerCase(Locale.ROOT).endsWith("_id")) {
            EntityField bf = t.field(name.substring(0, name.length() - 3));
            if (bf != null && bf.isBasedata()) {
                return bf;
            }
        }
        return null;
    }

    /** WHERE text for all filters (null entries skipped); "" when there is none. */
    static String where(TableInfo t, String alias, QFilter[] filters, Stmt st) {
        StringBuilder sb = new StringBuilder();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f == null) {
                    continue;
                }
                sb.append(sb.length() == 0 ? "" : " AND ").append(filter(t, alias, f, st.whereParams, st));
            }
        }
        return sb.toString();
    }

    static String filter(TableInfo t, String alias, QFilter f, List<Object> params, Stmt st) {
        String s = cond(t, alias, f.getProperty(), f.getCP(), f.getValue(), params, st);
        for (QFilter.QFilterNest n : f.getNests(false)) {
            s = "(" + s + " " + n.getOp() + " " + filter(t, alias, n.getFilter(), params, st) + ")";
        }
        return s;
    }

    private static String cond(TableInfo t, String alias, String path, String cp, Object value, List<Object> params,
            Stmt st) {
        String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        if (path == null || path.trim().isEmpty()) {
            throw new IllegalArgumentException("Filter without a property: " + cp + " " + value);
        }
        path = path.trim();
        if (path.matches("-?\\d+")) {
            if ("ftlike".equals(op)) {
                return fullText(t, alias, value, params, st);
            }
            params.add(Long.valueOf(path));
            return compare("?", op, "long", value, params);
        }
        int dot = path.indexOf('.');
        if (dot > 0) {
            String head = path.substring(0, dot);
            String rest = path.substring(dot + 1);
            TableInfo e = entry(t, head);
            if (e != null) {
                String ea = st.alias();
                return alias + "." + t.pkColumn + " IN (SELECT " + ea + "." + e.fkColumn + " FROM " + e.table + " "
                        + ea + " WHERE " + cond(e, ea, rest, cp, value, params, st) + ")";
            }
            EntityField f = t.field(head);
            if (f != null && f.isBasedata()) {
                if ("id".equalsIgnoreCase(rest)) {
                    return compare(alias + "." + f.column, op, refKind(f), value, params);
                }
                TableInfo r = stored(f.ref);
                String ra = st.alias();
                return alias + "." + f.column + " IN (SELECT " + ra + "." + r.pkColumn + " FROM " + r.table + " " + ra
                        + " WHERE " + cond(r, ra, rest, cp, value, params, st) + ")";
            }
            throw unknown(t, path);
        }
        if ("id".equalsIgnoreCase(path)) {
            return compare(alias + "." + t.pkColumn, op, t.pkKind, value, params);
        }
        EntityField f = t.field(path);
        if (f == null) {
            EntityField bf = refIdField(t, path);
            if (bf != null) {
                return compare(alias + "." + bf.column, op, refKind(bf), value, params);
            }
            throw unknown(t, path);
        }
        if (f.isEntry() || !f.isStored()) {
            throw new IllegalArgumentException("Property '" + path + "' of '" + t.entityName + "' is not a column");
        }
        if (f.isBasedata()) {
            return compare(alias + "." + f.column, op, refKind(f), value, params);
        }
        if (f.localized && t.localeTable != null) {
            String la = st.alias();
            params.add(t.lang());
            return alias + "." + t.pkColumn + " IN (SELECT " + la + ".fid FROM " + t.localeTable + " " + la + " WHERE "
                    + la + ".flocaleid = ? AND " + compare(la + "." + f.column, op, f.kind, value, params) + ")";
        }
        return compare(alias + "." + f.column, op, f.kind, value, params);
    }

    /** property "1" ftlike "name,number#keyword": the keyword in any of the listed fields. */
    private static String fullText(TableInfo t, String alias, Object value, List<Object> params, Stmt st) {
        String s = value == null ? "" : value.toString();
        int hash = s.indexOf('#');
        String fields = hash < 0 ? "name,number" : s.substring(0, hash);
        String key = hash < 0 ? s : s.substring(hash + 1);
        StringBuilder sb = new StringBuilder("(");
        for (String field : fields.split(",")) {
            if (field.trim().isEmpty()) {
                continue;
            }
            sb.append(sb.length() == 1 ? "" : " OR ")
                    .append(cond(t, alias, field.trim(), "like", "%" + key + "%", params, st));
        }
        return sb.length() == 1 ? "1 = 1" : sb.append(')').toString();
    }

    private static Object param(Object v, String kind) {
        if (v instanceof MultiBaseDataFilterValue) {
            v = ((MultiBaseDataFilterValue) v).getValue();
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Enum) {
            v = v.toString();
        }
        if (v == null) {
            return null;
        }
        if ("boolean".equals(kind)) {
            return Values.toDb(v, kind);
        }
        try {
            Object c = Values.convert(v, kind);
            return Values.toDb(c, kind);
        } catch (RuntimeException e) {
            return Values.toDb(v, null);
        }
    }

    private static List<Object> list(Object value) {
        if (value instanceof MultiBaseDataFilterValue) {
            value = ((MultiBaseDataFilterValue) value).getValue();
        }
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            list.addAll(Arrays.asList((Object[]) value));
        } else if (value != null && value.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(value);
            for (int i = 0; i < n; i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    private static String compare(String col, String op, String kind, Object value, List<Object> params) {
        switch (op) {
            case "=":
            case "==":
                if (value == null) {
                    return col + " IS NULL";
                }
                params.add(param(value, kind));
                return col + " = ?";
            case "!=":
            case "<>":
                if (value == null) {
                    return col + " IS NOT NULL";
                }
                params.add(param(value, kind));
                return col + " <> ?";
            case ">":
            case "<":
            case ">=":
            case "<=":
                params.add(param(value, kind));
                return col + " " + op + " ?";
            case "in":
            case "not in": {
                List<Object> values = list(value);
                if (values.isEmpty()) {
                    return "in".equals(op) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sb = new StringBuilder(col).append("in".equals(op) ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sb.append(i == 0 ? "?" : ", ?");
                    params.add(param(values.get(i), kind));
                }
                return sb.append(')').toString();
            }
            case "like":
            case "not like":
                params.add(value == null ? null : value.toString());
                return col + ("like".equals(op) ? " LIKE ?" : " NOT LIKE ?");
            case "ftlike":
                params.add("%" + (value == null ? "" : value.toString()) + "%");
                return col + " LIKE ?";
            case "is null":
                return col + " IS NULL";
            case "is not null":
                return col + " IS NOT NULL";
            default:
                throw new IllegalArgumentException("Unsupported filter operator '" + op + "'");
        }
    }

    /** A selected path: its SQL expression and the kind of value it gives. */
    static final class Column {
        final String expr;
        final String kind;

        Column(String expr, String kind) {
            this.expr = expr;
            this.kind = kind;
        }
    }

    private static String join(Stmt st, String key, String table, String onLeft, String onRight, String extraOn) {
        String a = st.joinAlias.get(key);
        if (a == null) {
            a = st.alias();
            st.joinAlias.put(key, a);
            st.joins.append(" LEFT JOIN ").append(table).append(' ').append(a).append(" ON ").append(a).append('.')
                    .append(onRight).append(" = ").append(onLeft);
            if (extraOn != null) {
                st.joins.append(" AND ").append(a).append('.').append(extraOn);
            }
        }
        return a;
    }

    static Column column(TableInfo t, String alias, String prefix, String path, Stmt st) {
        int dot = path.indexOf('.');
        if (dot > 0) {
            String head = path.substring(0, dot);
            String rest = path.substring(dot + 1);
            TableInfo e = entry(t, head);
            if (e != null) {
                String ea = join(st, prefix + head, e.table, alias + "." + t.pkColumn, e.fkColumn, null);
                return column(e, ea, prefix + head + ".", rest, st);
            }
            EntityField f = t.field(head);
            if (f != null && f.isBasedata()) {
                if ("id".equalsIgnoreCase(rest)) {
                    return new Column(alias + "." + f.column, refKind(f));
                }
                if (f.typeField != null && t.field(f.typeField) != null && t.field(f.typeField).isStored()) {
                    return itemClassColumn(t, alias, prefix + head, f, rest, st);
                }
                TableInfo r = stored(f.ref);
                String ra = join(st, prefix + head, r.table, alias + "." + f.column, r.pkColumn, null);
                return column(r, ra, prefix + head + ".", rest, st);
            }
            throw unknown(t, path);
        }
        if ("id".equalsIgnoreCase(path)) {
            return new Column(alias + "." + t.pkColumn, t.pkKind);
        }
        EntityField f = t.field(path);
        if (f == null) {
            EntityField bf = refIdField(t, path);
            if (bf != null) {
                return new Column(alias + "." + bf.column, refKind(bf));
            }
            throw unknown(t, path);
        }
        if (f.isEntry() || !f.isStored()) {
            throw new IllegalArgumentException("Property '" + path + "' of '" + t.entityName + "' is not a column");
        }
        if (f.isBasedata()) {
            return new Column(alias + "." + f.column, refKind(f));
        }
        if (f.localized && t.localeTable != null) {
            if (!st.joinAlias.containsKey(prefix + "#l")) {
                st.joinParams.add(t.lang());
            }
            String la = join(st, prefix + "#l", t.localeTable, alias + "." + t.pkColumn, "fid", "flocaleid = ?");
            return new Column(la + "." + f.column, f.kind);
        }
        return new Column(alias + "." + f.column, f.kind);
    }

    /**
     * A path under an item-class field: each row refers to the entity its type column names (or to
     * the field's own reference when the type names no stored entity); one join for each entity
     * among the rows, the first value found.
     */
    private static Column itemClassColumn(TableInfo t, String alias, String key, EntityField f, String rest, Stmt st) {
        String typeColumn = alias + "." + t.field(f.typeField).column;
        List<String> refs = st.itemClassRefs.computeIfAbsent(key, k -> {
            List<String> found = new ArrayList<>();
            select("SELECT DISTINCT " + t.field(f.typeField).column + " FROM " + t.table, new ArrayList<>(), rs -> {
                String ref = rs.getString(1) == null ? "" : rs.getString(1).trim();
                TableInfo r = info(ref);
                if (!ref.equals(f.ref) && r != null && r.isStored()) {
                    found.add(ref);
                }
            });
            return found;
        });
        List<String> exprs = new ArrayList<>();
        String kind = null;
        List<String> all = new ArrayList<>(refs);
        all.add(f.ref);
        for (String ref : all) {
            TableInfo r = stored(ref);
            String ra = st.joinAlias.get(key + "@" + ref);
            if (ra == null) {
                ra = st.alias();
                st.joinAlias.put(key + "@" + ref, ra);
                st.joins.append(" LEFT JOIN ").append(r.table).append(' ').append(ra).append(" ON ").append(ra).append('.')
                        .append(r.pkColumn).append(" = ").append(alias).append('.').append(f.column).append(" AND ");
                if (ref.equals(f.ref)) {
                    // the rows whose type names none of the other entities
                    st.joins.append(refs.isEmpty() ? "1 = 1" : typeColumn + " NOT IN (" + String.join(", ",
                            java.util.Collections.nCopies(refs.size(), "?")) + ")");
                    st.joinParams.addAll(refs);
                } else {
                    st.joins.append(typeColumn).append(" = ?");
                    st.joinParams.add(ref);
                }
            }
            Column c = column(r, ra, key + "@" + ref + ".", rest, st);
            exprs.add(c.expr);
            kind = c.kind;
        }
        return new Column(exprs.size() == 1 ? exprs.get(0) : "COALESCE(" + String.join(", ", exprs) + ")", kind);
    }

    /** ORDER BY text for "a desc, b" (paths resolved like selected fields); "" when none. */
    static String orderBy(TableInfo t, String alias, String orderBy, Stmt st) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String part : orderBy.split(",")) {
            String p = part.trim();
            if (p.isEmpty()) {
                continue;
            }
            String dir = "";
            String[] words = p.split("\\s+");
            if (words.length > 1 && ("desc".equalsIgnoreCase(words[1]) || "asc".equalsIgnoreCase(words[1]))) {
                dir = " " + words[1].toUpperCase(Locale.ROOT);
                p = words[0];
            }
            sb.append(sb.length() == 0 ? "" : ", ").append(column(t, alias, "", p, st).expr).append(dir);
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ JDBC helpers

    private interface RowReader {
        void read(ResultSet rs) throws SQLException;
    }

    private static void select(String sql, List<Object> params, RowReader reader) {
        Connection c = Database.connection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    reader.read(rs);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + "\n  SQL: " + sql, e);
        }
    }

    private static int update(String sql, List<Object> params) {
        Connection c = Database.connection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + "\n  SQL: " + sql, e);
        }
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, Values.toDb(params.get(i), null));
        }
    }

    private static Map<String, Integer> labels(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        Map<String, Integer> m = new HashMap<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            m.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), i);
        }
        return m;
    }

    private static String placeholders(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(i == 0 ? "?" : ", ?");
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ reading

    /** Pks of the rows matching the filters, in the given order (pk order when none). */
    public static List<Object> selectPks(TableInfo t, QFilter[] filters, String orderBy, int top) {
        Stmt st = new Stmt();
        String a = "t0";
        String where = where(t, a, filters, st);
        String order = orderBy(t, a, orderBy, st);
        String sql = "SELECT " + a + "." + t.pkColumn + " FROM " + t.table + " " + a + st.joins
                + (where.isEmpty() ? "" : " WHERE " + where) + " ORDER BY "
                + (order.isEmpty() ? a + "." + t.pkColumn : order + ", " + a + "." + t.pkColumn);
        final Set<Object> pks = new LinkedHashSet<>();
        select(sql, st.params(), rs -> pks.add(t.convertPk(rs.getObject(1))));
        List<Object> result = new ArrayList<>(pks);
        return top > 0 && result.size() > top ? result.subList(0, top) : result;
    }

    /** Full objects (fields, language fields, entries) by pk, in the order of the pks given. */
    public static Map<Object, DynamicObject> loadByPks(TableInfo t, List<Object> pks, boolean resolveRefs) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            if (pk != null) {
                Object k = t.convertPk(pk);
                if (!keys.contains(k)) {
                    keys.add(k);
                }
            }
        }
        if (keys.isEmpty()) {
            return result;
        }
        Map<Object, DynamicObject> found = new HashMap<>();
        for (int from = 0; from < keys.size(); from += CHUNK) {
            List<Object> chunk = keys.subList(from, Math.min(keys.size(), from + CHUNK));
            for (DynamicObject o : readRows(t, chunk)) {
                found.put(o.getPkValue(), o);
            }
        }
        for (Object k : keys) {
            DynamicObject o = found.get(k);
            if (o != null) {
                result.put(k, o);
            }
        }
        if (resolveRefs) {
            resolveReferences(new ArrayList<>(result.values()));
        }
        return result;
    }

    /** A new object of t with the stored fields (not the language ones) of the current row. */
    private static DynamicObject readStoredFields(TableInfo t, ResultSet rs, Map<String, Integer> labels)
            throws SQLException {
        DynamicObject o = new DynamicObject(t.type);
        for (IDataEntityProperty p : t.type.getProperties()) {
            if (!(p instanceof EntityField)) {
                continue;
            }
            EntityField f = (EntityField) p;
            if (!f.isStored() || f.localized && t.localeTable != null) {
                continue;
            }
            Integer i = labels.get(f.column.toLowerCase(Locale.ROOT));
            if (i != null) {
                o.set(f.name, f.isBasedata() ? rs.getObject(i) : fromDb(rs.getObject(i), f.kind));
            }
        }
        return o;
    }

    /** Rows of t whose pk is among keys, with language fields and entries filled. */
    private static List<DynamicObject> readRows(TableInfo t, List<Object> keys) {
        List<Object> params = new ArrayList<>(keys);
        String sql = "SELECT * FROM " + t.table + " WHERE " + t.pkColumn + " IN (" + placeholders(keys.size()) + ")";
        final List<DynamicObject> rows = new ArrayList<>();
        select(sql, params, new RowReader() {
            private Map<String, Integer> labels;

            @Override
            public void read(ResultSet rs) throws SQLException {
                if (labels == null) {
                    labels = labels(rs);
                }
                DynamicObject o = readStoredFields(t, rs, labels);
                o.set("id", rs.getObject(labels.get(t.pkColumn.toLowerCase(Locale.ROOT))));
                o.getDataEntityState().setFromDatabase(true);
                rows.add(o);
            }
        });
        if (rows.isEmpty()) {
            return rows;
        }
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (DynamicObject o : rows) {
            byPk.put(o.getPkValue(), o);
        }
        readLocale(t, byPk);
        for (TableInfo e : t.entries.values()) {
            if (!e.isStored()) {
                continue; // a form-only entry of a stored entity: its rows live in the form's model
            }
            readEntries(t, e, byPk);
        }
        return rows;
    }

    private static void readLocale(TableInfo t, Map<Object, DynamicObject> byPk) {
        if (t.localeTable == null) {
            return;
        }
        final List<EntityField> localized = new ArrayList<>();
        for (IDataEntityProperty p : t.type.getProperties()) {
            if (p instanceof EntityField && ((EntityField) p).localized && ((EntityField) p).isStored()) {
                localized.add((EntityField) p);
            }
        }
        if (localized.isEmpty()) {
            return;
        }
        List<Object> keys = new ArrayList<>(byPk.keySet());
        List<Object> params = new ArrayList<>(keys);
        params.add(t.lang());
        String sql = "SELECT * FROM " + t.localeTable + " WHERE fid IN (" + placeholders(keys.size())
                + ") AND flocaleid = ?";
        select(sql, params, new RowReader() {
            private Map<String, Integer> labels;

            @Override
            public void read(ResultSet rs) throws SQLException {
                if (labels == null) {
                    labels = labels(rs);
                }
                DynamicObject o = byPk.get(t.convertPk(rs.getObject(labels.get("fid"))));
                if (o == null) {
                    return;
                }
                for (EntityField f : localized) {
                    Integer i = labels.get(f.column.toLowerCase(Locale.ROOT));
                    if (i != null) {
                        o.set(f.name, fromDb(rs.getObject(i), f.kind));
                    }
                }
            }
        });
    }

    private static void readEntries(TableInfo t, TableInfo e, Map<Object, DynamicObject> parents) {
        List<Object> keys = new ArrayList<>(parents.keySet());
        String entryName = e.entityName;
        for (DynamicObject p : parents.values()) {
            p.getDynamicObjectCollection(entryName).clear();
        }
        for (int from = 0; from < keys.size(); from += CHUNK) {
            List<Object> chunk = keys.subList(from, Math.min(keys.size(), from + CHUNK));
            List<Object> fks = new ArrayList<>();
            List<DynamicObject> rows = readEntryRows(e, chunk, fks);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject parent = parents.get(t.convertPk(fks.get(i)));
                if (parent != null) {
                    parent.getDynamicObjectCollection(entryName).add(rows.get(i));
                }
            }
        }
    }

    private static List<DynamicObject> readEntryRows(TableInfo e, List<Object> parentKeys, List<Object> fks) {
        List<Object> params = new ArrayList<>(parentKeys);
        String sql = "SELECT * FROM " + e.table + " WHERE " + e.fkColumn + " IN (" + placeholders(parentKeys.size())
                + ") ORDER BY " + e.fkColumn + (e.seqColumn == null ? "" : ", " + e.seqColumn) + ", " + e.pkColumn;
        final List<DynamicObject> rows = new ArrayList<>();
        select(sql, params, new RowReader() {
            private Map<String, Integer> labels;

            @Override
            public void read(ResultSet rs) throws SQLException {
                if (labels == null) {
                    labels = labels(rs);
                }
                DynamicObject o = readStoredFields(e, rs, labels);
                fks.add(rs.getObject(labels.get(e.fkColumn.toLowerCase(Locale.ROOT))));
                o.getDataEntityState().setFromDatabase(true);
                rows.add(o);
            }
        });
        if (!rows.isEmpty()) {
            Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
            for (DynamicObject o : rows) {
                byPk.put(o.getPkValue(), o);
            }
            readLocale(e, byPk);
        }
        return rows;
    }

    /** Replaces basedata ids of the objects (and their entry rows) by the referenced objects. */
    private static void resolveReferences(List<DynamicObject> objects) {
        if (objects.isEmpty()) {
            return;
        }
        DynamicObjectType type = objects.get(0).getDynamicObjectType();
        Map<EntityField, Set<Object>> wanted = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof EntityField)) {
                continue;
            }
            EntityField f = (EntityField) p;
            if (f.isEntry()) {
                List<DynamicObject> rows = new ArrayList<>();
                for (DynamicObject o : objects) {
                    rows.addAll(o.getDynamicObjectCollection(f.name));
                }
                resolveReferences(rows);
            } else if (f.isBasedata()) {
                Set<Object> ids = new LinkedHashSet<>();
                for (DynamicObject o : objects) {
                    Object id = o.get(f.name + "_id");
                    if (!isEmptyId(id)) {
                        ids.add(id);
                    }
                }
                wanted.put(f, ids);
            }
        }
        for (Map.Entry<EntityField, Set<Object>> w : wanted.entrySet()) {
            EntityField f = w.getKey();
            TableInfo r = info(f.ref);
            if (r == null || !r.isStored() || w.getValue().isEmpty()) {
                continue;
            }
            Map<Object, DynamicObject> refs = loadByPks(r, new ArrayList<>(w.getValue()), false);
            for (DynamicObject o : objects) {
                Object id = o.get(f.name + "_id");
                if (!isEmptyId(id)) {
                    o.set(f.name, refs.get(r.convertPk(id)));
                }
            }
        }
    }

    /** Full objects matching the filters. */
    public static List<DynamicObject> load(TableInfo t, QFilter[] filters, String orderBy, int top) {
        return new ArrayList<>(loadByPks(t, selectPks(t, filters, orderBy, top), true).values());
    }

    /** Flat rows keyed by the select strings ("user.name", or the alias after "as"). */
    public static DynamicObjectCollection query(TableInfo t, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        final Rows r = queryRows(t, selectFields, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(t.entityName);
        for (int i = 0; i < r.keys.size(); i++) {
            rowType.addProperty(new EntityField(r.keys.get(i), null, r.kinds.get(i), null, false));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] values : r.rows) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < values.length; i++) {
                row.set(r.keys.get(i), values[i]);
            }
            rows.add(row);
        }
        return rows;
    }

    /** Result of a flat query: column keys, their value kinds and the rows. */
    public static final class Rows {
        public final List<String> keys = new ArrayList<>();
        public final List<String> kinds = new ArrayList<>();
        public final List<Object[]> rows = new ArrayList<>();
    }

    public static Rows queryRows(TableInfo t, String selectFields, QFilter[] filters, String orderBy, int top) {
        Stmt st = new Stmt();
        String a = "t0";
        final Rows r = new Rows();
        List<Column> cols = new ArrayList<>();
        for (String part : splitSelect(selectFields)) {
            String path = part;
            String key = part;
            String[] asParts = part.split("(?i)\\s+as\\s+");
            if (asParts.length == 2) {
                path = asParts[0].trim();
                key = asParts[1].trim();
            } else {
                // "property alias" (alias without AS)
                String[] spaced = part.trim().split("\\s+");
                if (spaced.length == 2) {
                    path = spaced[0];
                    key = spaced[1];
                }
            }
            Column c = column(t, a, "", path, st);
            r.keys.add(key);
            r.kinds.add(c.kind);
            cols.add(c);
        }
        String where = where(t, a, filters, st);
        String order = orderBy(t, a, orderBy, st);
        StringBuilder sql = new StringBuilder("SELECT ");
        if (top > 0) {
            sql.append("TOP ").append(top).append(' ');
        }
        for (int i = 0; i < cols.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(cols.get(i).expr).append(" AS c").append(i);
        }
        if (cols.isEmpty()) {
            sql.append(a).append('.').append(t.pkColumn);
        }
        sql.append(" FROM ").append(t.table).append(' ').append(a).append(st.joins);
        if (!where.isEmpty()) {
            sql.append(" WHERE ").append(where);
        }
        if (!order.isEmpty()) {
            sql.append(" ORDER BY ").append(order);
        }
        select(sql.toString(), st.params(), rs -> {
            Object[] values = new Object[cols.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = fromDb(rs.getObject(i + 1), cols.get(i).kind);
            }
            r.rows.add(values);
        });
        return r;
    }

    private static List<String> splitSelect(String selectFields) {
        List<String> parts = new ArrayList<>();
        if (selectFields == null) {
            return parts;
        }
        for (String p : selectFields.split(",")) {
            if (!p.trim().isEmpty()) {
                parts.add(p.trim());
            }
        }
        return parts;
    }

    public static boolean exists(TableInfo t, QFilter[] filters) {
        Stmt st = new Stmt();
        String where = where(t, "t0", filters, st);
        String sql = "SELECT 1 FROM " + t.table + " t0" + (where.isEmpty() ? "" : " WHERE " + where)
                + " FETCH FIRST 1 ROWS ONLY";
        final boolean[] found = {false};
        select(sql, st.params(), rs -> found[0] = true);
        return found[0];
    }

    // ------------------------------------------------------------------ writing

    /** Inserts or updates each object (by pk), generating pks that are empty. */
    public static void save(DynamicObject[] objects) {
        if (objects == null || objects.length == 0) {
            return;
        }
        Database.Tx tx = Database.beginRequired();
        try {
            for (DynamicObject o : objects) {
                if (o != null) {
                    saveObject(stored(o.getDynamicObjectType()), o);
                }
            }
        } catch (RuntimeException e) {
            Database.markRollback(tx);
            throw e;
        } finally {
            Database.end(tx);
        }
    }

    private static Object newPk(TableInfo t) {
        return "string".equals(t.pkKind) ? (Object) DB.genStringId(t.table) : (Object) DB.genLongIds(t.table, 1)[0];
    }

    private static boolean rowExists(TableInfo t, Object pk) {
        final boolean[] found = {false};
        select("SELECT 1 FROM " + t.table + " WHERE " + t.pkColumn + " = ?", Arrays.asList(pk),
                rs -> found[0] = true);
        return found[0];
    }

    /** Empty texts are stored as one space, as the platform's tables expect (NOT NULL DEFAULT ' '). */
    private static final String EMPTY_TEXT = " ";

    private static boolean isText(String kind) {
        return "string".equals(kind) || "text".equals(kind) || "combo".equals(kind);
    }

    /** A text read from the database: the stored single space (empty text) reads as "". */
    private static Object fromDb(Object v, String kind) {
        Object c = Values.convert(v, kind);
        if (isText(kind) && c instanceof String && !((String) c).isEmpty() && ((String) c).trim().isEmpty()) {
            return "";
        }
        return c;
    }

    private static Object dbValue(DynamicObject o, EntityField f) {
        if (f.isBasedata()) {
            Object id = o.get(f.name + "_id");
            Object empty = emptyRefId(f.ref);
            if (isEmptyId(id)) {
                return "".equals(empty) ? EMPTY_TEXT : empty;
            }
            return convertRefId(f.ref, id);
        }
        Object v = o.get(f.name);
        if (v == null || isText(f.kind) && "".equals(v)) {
            switch (f.kind) {
                case "boolean":
                    return "0";
                case "long":
                case "int":
                case "decimal":
                    return 0;
                case "date":
                    return null;
                default:
                    return isText(f.kind) ? EMPTY_TEXT : null;
            }
        }
        return Values.toDb(f.convert(v), f.kind);
    }

    private static void saveObject(TableInfo t, DynamicObject o) {
        Object pk = o.getPkValue();
        boolean update = !isEmptyId(pk) && rowExists(t, t.convertPk(pk));
        if (isEmptyId(pk)) {
            pk = newPk(t);
            o.set("id", pk);
        }
        pk = t.convertPk(pk);
        writeRow(t, o, pk, null, update);
        for (TableInfo e : t.entries.values()) {
            if (!e.isStored()) {
                continue;
            }
            deleteEntryRows(e, Arrays.asList(pk));
            int seq = 0;
            for (DynamicObject row : o.getDynamicObjectCollection(e.entityName)) {
                seq++;
                Object rowPk = row.getPkValue();
                if (isEmptyId(rowPk)) {
                    rowPk = newPk(e);
                    row.set("id", rowPk);
                }
                if (e.seqColumn != null && row.getInt("seq") <= 0) {
                    row.set("seq", seq);
                }
                writeRow(e, row, e.convertPk(rowPk), pk, false);
                row.getDataEntityState().setFromDatabase(true);
            }
        }
        o.getDataEntityState().setFromDatabase(true);
    }

    private static void writeRow(TableInfo t, DynamicObject o, Object pk, Object fk, boolean update) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        List<EntityField> localized = new ArrayList<>();
        for (IDataEntityProperty p : t.type.getProperties()) {
            if (!(p instanceof EntityField)) {
                continue;
            }
            EntityField f = (EntityField) p;
            if (!f.isStored() || "id".equals(f.name)) {
                continue;
            }
            if (f.localized && t.localeTable != null) {
                localized.add(f);
                continue;
            }
            if (t.fkColumn != null && f.column.equalsIgnoreCase(t.fkColumn)) {
                continue;
            }
            columns.add(f.column);
            values.add(dbValue(o, f));
        }
        if (fk != null && t.fkColumn != null) {
            columns.add(t.fkColumn);
            values.add(fk);
        }
        if (update) {
            if (!columns.isEmpty()) {
                StringBuilder sql = new StringBuilder("UPDATE ").append(t.table).append(" SET ");
                for (int i = 0; i < columns.size(); i++) {
                    sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
                }
                sql.append(" WHERE ").append(t.pkColumn).append(" = ?");
                values.add(pk);
                update(sql.toString(), values);
            }
        } else {
            columns.add(0, t.pkColumn);
            values.add(0, pk);
            update("INSERT INTO " + t.table + " (" + String.join(", ", columns) + ") VALUES ("
                    + placeholders(columns.size()) + ")", values);
        }
        if (!localized.isEmpty()) {
            update("DELETE FROM " + t.localeTable + " WHERE fid = ? AND flocaleid = ?", Arrays.asList(pk, t.lang()));
            List<String> lc = new ArrayList<>(Arrays.asList("fpkid", "fid", "flocaleid"));
            List<Object> lv = new ArrayList<>(Arrays.asList(DB.genStringId(t.localeTable), pk, t.lang()));
            for (EntityField f : localized) {
                lc.add(f.column);
                lv.add(dbValue(o, f));
            }
            update("INSERT INTO " + t.localeTable + " (" + String.join(", ", lc) + ") VALUES ("
                    + placeholders(lc.size()) + ")", lv);
        }
    }

    private static void deleteEntryRows(TableInfo e, List<Object> parentPks) {
        for (int from = 0; from < parentPks.size(); from += CHUNK) {
            List<Object> chunk = parentPks.subList(from, Math.min(parentPks.size(), from + CHUNK));
            String in = " IN (" + placeholders(chunk.size()) + ")";
            if (e.localeTable != null) {
                update("DELETE FROM " + e.localeTable + " WHERE fid IN (SELECT " + e.pkColumn + " FROM " + e.table
                        + " WHERE " + e.fkColumn + in + ")", new ArrayList<>(chunk));
            }
            update("DELETE FROM " + e.table + " WHERE " + e.fkColumn + in, new ArrayList<>(chunk));
        }
    }

    /** Deletes the rows (with language rows and entry rows) of the given pks; gives the number deleted. */
    public static int delete(TableInfo t, List<Object> pks) {
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            if (pk instanceof DynamicObject) {
                pk = ((DynamicObject) pk).getPkValue();
            }
            if (!isEmptyId(pk)) {
                keys.add(t.convertPk(pk));
            }
        }
        if (keys.isEmpty()) {
            return 0;
        }
        int n = 0;
        Database.Tx tx = Database.beginRequired();
        try {
            for (TableInfo e : t.entries.values()) {
                if (e.isStored()) {
                    deleteEntryRows(e, keys);
                }
            }
            for (int from = 0; from < keys.size(); from += CHUNK) {
                List<Object> chunk = keys.subList(from, Math.min(keys.size(), from + CHUNK));
                String in = " IN (" + placeholders(chunk.size()) + ")";
                if (t.localeTable != null) {
                    update("DELETE FROM " + t.localeTable + " WHERE fid" + in, new ArrayList<>(chunk));
                }
                n += update("DELETE FROM " + t.table + " WHERE " + t.pkColumn + in, new ArrayList<>(chunk));
            }
        } catch (RuntimeException e) {
            Database.markRollback(tx);
            throw e;
        } finally {
            Database.end(tx);
        }
        return n;
    }
}
