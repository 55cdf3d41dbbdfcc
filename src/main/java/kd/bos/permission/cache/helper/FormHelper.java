package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * Helpers for the forms and entities of the metadata: the runtime entities (t_meta_mainentityinfo)
 * with their names, and the designed entities (t_meta_entitydesign).
 */
public class FormHelper {

    private FormHelper() {
    }

    /**
     * The runtime main entities whose name or number contains the text (all when it is empty).
     *
     * @return data set of runtimeEntId (the entity number) and runtimeEntName (the name in the
     *         current language, "name(number)" when numbers are shown)
     */
    public static DataSet getEntDsOfRuntime(String searchText, boolean isShowNum) {
        StringBuilder sql = new StringBuilder("SELECT m.fnumber runtimeEntId, ")
            .append(isShowNum ? "CONCAT(COALESCE(l.fname, m.fnumber), '(', m.fnumber, ')')" : "COALESCE(l.fname, m.fnumber)")
            .append(" runtimeEntName FROM t_meta_mainentityinfo m LEFT JOIN t_meta_mainentityinfo_l l")
            .append(" ON l.fid = m.fid AND l.flocaleid = ?");
        List<Object> params = new ArrayList<>();
        params.add(lang());
        if (searchText != null && !searchText.trim().isEmpty()) {
            sql.append(" WHERE (l.fname LIKE ? OR m.fnumber LIKE ?)");
            params.add("%" + searchText.trim() + "%");
            params.add("%" + searchText.trim() + "%");
        }
        return DB.queryDataSet("FormHelper.getEntDsOfRuntime", DBRoute.meta, sql.toString(), params.toArray());
    }

    /**
     * The runtime entities of the data set (getEntDsOfRuntime) as number -> name; the data set is
     * read to its end and closed.
     */
    public static Map<String, String> getEntNumNameMapOfRuntime(String searchText, boolean isShowNum, DataSet entDs) {
        Map<String, String> result = new HashMap<>();
        try (DataSet ds = entDs) {
            while (ds.hasNext()) {
                Row row = ds.next();
                result.put(row.getString("runtimeEntId"), row.getString("runtimeEntName"));
            }
        }
        return result;
    }

    /**
     * The designed entities that pass the given conditions (a null condition is not applied).
     *
     * @param appId        the app the entities belong to
     * @param isShowNum    whether numbers are shown (no effect on the columns read)
     * @param withName     unused here: the names come from the runtime entities
     * @param isTemplate   "0" non-template entities only, "1" templates only
     * @param modelTypes   the model types to keep (BillFormModel, BaseFormModel ...)
     * @param notModelTypes the model types to leave out
     * @param type         the design type ("0" main entity)
     * @param entNums      the entity numbers
     * @return data set of designEntId and designEntNum
     */
    public static DataSet getEntDsOfDesign(String appId, boolean isShowNum, boolean withName, String isTemplate,
            Set<String> modelTypes, Set<String> notModelTypes, String type, Set<String> entNums) {
        StringBuilder sql = new StringBuilder("SELECT fid designEntId, fnumber designEntNum FROM t_meta_entitydesign WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        if (appId != null) {
            sql.append(" AND fbizappid = ?");
            params.add(appId);
        }
        if (isTemplate != null) {
            sql.append(" AND fistemplate = ?");
            params.add(isTemplate);
        }
        if (type != null) {
            sql.append(" AND ftype = ?");
            params.add(type);
        }
        appendIn(sql, "fmodeltype", modelTypes, params);
        if (notModelTypes != null && !notModelTypes.isEmpty()) {
            sql.append(" AND fmodeltype NOT IN (");
            int i = 0;
            for (String v : notModelTypes) {
                sql.append(i++ == 0 ? "?" : ", ?");
                params.add(v);
            }
            sql.append(')');
        }
        appendIn(sql, "fnumber", entNums, params);
        return DB.queryDataSet("FormHelper.getEntDsOfDesign", DBRoute.meta, sql.toString(), params.toArray());
    }

    private static void appendIn(StringBuilder sql, String column, Set<String> values, List<Object> params) {
        if (values == null) {
            return;
        }
        if (values.isEmpty()) {
            sql.append(" AND 1 = 0");
            return;
        }
        sql.append(" AND ").append(column).append(" IN (");
        int i = 0;
        for (String v : values) {
            sql.append(i++ == 0 ? "?" : ", ?");
            params.add(v);
        }
        sql.append(')');
    }

    private static String lang() {
        RequestContext rc = RequestContext.get();
        return rc == null || rc.getLang() == null ? "zh_CN" : rc.getLang().name();
    }

    /**
     * The model types (fmodeltype) of the designed entities, each once.
     */
    public static Set<String> getDistinctModelTypeSet() {
        return DB.query(DBRoute.meta, "SELECT DISTINCT fmodeltype FROM t_meta_entitydesign", new Object[0], rs -> {
            Set<String> types = new java.util.LinkedHashSet<>();
            while (rs.next()) {
                String type = rs.getString(1);
                if (type != null && !type.trim().isEmpty()) {
                    types.add(type.trim());
                }
            }
            return types;
        });
    }

    /**
     * The caption of a field of an entity (the field key when it has none, null when the entity
     * has no such field). The captions of each entity are read once into hasLoadMap (entity
     * number -> field key -> caption); an entity without metadata gives null.
     */
    public static String getEntityFieldName(Map<String, Map<String, Object>> hasLoadMap, String entityNum,
            String fieldKey) {
        if (entityNum == null || fieldKey == null) {
            return null;
        }
        Map<String, Object> fields = hasLoadMap.get(entityNum);
        if (fields == null) {
            fields = new HashMap<>();
            try {
                kd.bos.entity.MainEntityType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(entityNum);
                for (kd.bos.dataentity.metadata.IDataEntityProperty p : type.getAllFields().values()) {
                    kd.bos.dataentity.entity.LocaleString caption = p.getDisplayName();
                    fields.put(p.getName(), caption == null || caption.toString().trim().isEmpty() ? p.getName()
                        : caption.toString());
                }
            } catch (RuntimeException e) {
                return null;
            }
            hasLoadMap.put(entityNum, fields);
        }
        Object name = fields.get(fieldKey);
        return name == null ? null : name.toString();
    }

    /**
     * The entities that inherit from the entity (its design id in their inheritance path of
     * t_meta_entitydesign), in number order.
     *
     * @param includeSelf whether the entity itself is listed first
     */
    public static List<String> getInheritedEntity(String entityNum, boolean includeSelf) {
        List<String> entities = new ArrayList<>();
        if (entityNum == null || entityNum.isEmpty()) {
            return entities;
        }
        if (includeSelf) {
            entities.add(entityNum);
        }
        String sql = "SELECT d.fnumber FROM t_meta_entitydesign d INNER JOIN t_meta_entitydesign p ON p.fnumber = ?"
                + " WHERE d.fid <> p.fid AND (d.fparentid = p.fid OR d.finheritpath LIKE CONCAT('%', p.fid, '%'))"
                + " ORDER BY d.fnumber";
        List<String> found = DB.query(DBRoute.meta, sql, new Object[]{entityNum}, rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString("fnumber").trim());
            }
            return list;
        });
        for (String entity : found) {
            if (!entities.contains(entity)) {
                entities.add(entity);
            }
        }
        return entities;
    }

    /**
     * The form and the forms that inherit from it (extensions of a form count as the form itself
     * when a plug-in asks which form it runs in).
     */
    public static Set<String> getIgnoreRefEntNumSet(String... formNums) {
        Set<String> result = new java.util.LinkedHashSet<>();
        for (String formNum : formNums) {
            result.addAll(getInheritedEntity(formNum, true));
        }
        return result;
    }

    /**
     * 实体所属应用
     *
     * @return entity design id → the apps holding it: the app of its design and the apps it is
     *         published to (t_meta_bizunitrelform)
     */
    public static Map<String, Set<String>> getEntAppMap() {
        Map<String, Set<String>> result = new HashMap<>(64);
        DB.query(DBRoute.meta, "SELECT fid, fbizappid FROM t_meta_entitydesign WHERE fbizappid <> ' '", new Object[0],
            rs -> {
                while (rs.next()) {
                    result.computeIfAbsent(rs.getString(1), k -> new HashSet<>()).add(rs.getString(2).trim());
                }
                return null;
            });
        DB.query(DBRoute.meta, "SELECT fbizappid burf_appid, fformid burf_formid FROM t_meta_bizunitrelform",
            new Object[0], rs -> {
                while (rs.next()) {
                    result.computeIfAbsent(rs.getString("burf_formid"), k -> new HashSet<>())
                        .add(rs.getString("burf_appid").trim());
                }
                return null;
            });
        return result;
    }

    /**
     * 实体设计信息
     *
     * @param entityIds the entity design ids wanted; null: every main entity (not a template)
     * @return entity design id → {"id", "number"}
     */
    public static Map<String, Map<String, Object>> getEntDesignInfo(Collection<String> entityIds) {
        Map<String, Map<String, Object>> result = new LinkedHashMap<>(64);
        DB.query(DBRoute.meta, "SELECT fid, fnumber FROM t_meta_entitydesign WHERE fistemplate = '0' AND ftype = '0'"
            + " ORDER BY fnumber", new Object[0], rs -> {
                while (rs.next()) {
                    String id = rs.getString(1);
                    if (entityIds != null && !entityIds.contains(id)) {
                        continue;
                    }
                    Map<String, Object> info = new HashMap<>(2);
                    info.put("id", id);
                    info.put("number", rs.getString(2));
                    result.put(id, info);
                }
                return null;
            });
        return result;
    }

    /**
     * 实体名称
     *
     * @param entityNums entity numbers
     * @param localeId   the language of the names (such as zh_CN)
     * @return entity number → name (the number when it has no name)
     */
    public static Map<String, String> getEntityNameMap(List<String> entityNums, String localeId) {
        Map<String, String> result = new HashMap<>(16);
        if (entityNums == null || entityNums.isEmpty()) {
            return result;
        }
        List<Object> params = new ArrayList<>();
        params.add(localeId);
        StringBuilder in = new StringBuilder();
        for (String num : entityNums) {
            in.append(in.length() == 0 ? "?" : ",?");
            params.add(num);
        }
        String sql = "SELECT e.fnumber, l.fname FROM t_meta_entitydesign e LEFT JOIN t_meta_entitydesign_l l"
                + " ON l.fid = e.fid AND l.flocaleid = ? WHERE e.fnumber IN (" + in + ")";
        DB.query(DBRoute.meta, sql, params.toArray(), rs -> {
            while (rs.next()) {
                String name = rs.getString(2);
                result.put(rs.getString(1), name == null || name.trim().isEmpty() ? rs.getString(1) : name);
            }
            return null;
        });
        return result;
    }

    /** 所有实体的名称: entity number → name in that language (the number when it has no name). */
    public static Map<String, String> getAllEntityNameMap(String localeId) {
        Map<String, String> result = new HashMap<>(64);
        String sql = "SELECT e.fnumber, l.fname FROM t_meta_entitydesign e LEFT JOIN t_meta_entitydesign_l l"
                + " ON l.fid = e.fid AND l.flocaleid = ?";
        DB.query(DBRoute.meta, sql, new Object[]{localeId}, rs -> {
            while (rs.next()) {
                String name = rs.getString(2);
                result.put(rs.getString(1), name == null || name.trim().isEmpty() ? rs.getString(1) : name);
            }
            return null;
        });
        return result;
    }

    /** 运行时表单名称: the runtime name of the entity (t_meta_mainentityinfo), else its design name, else its number. */
    public static String getRuntimeFormName(String entityNum) {
        String sql = "SELECT COALESCE(NULLIF(TRIM(ml.fname), ''), NULLIF(TRIM(el.fname), ''), ?) FROM (SELECT ? n) x"
                + " LEFT JOIN t_meta_mainentityinfo m ON m.fnumber = x.n"
                + " LEFT JOIN t_meta_mainentityinfo_l ml ON ml.fid = m.fid AND ml.flocaleid = ?"
                + " LEFT JOIN t_meta_entitydesign e ON e.fnumber = x.n"
                + " LEFT JOIN t_meta_entitydesign_l el ON el.fid = e.fid AND el.flocaleid = ?";
        return DB.query(DBRoute.meta, sql, new Object[]{entityNum, entityNum, lang(), lang()},
            rs -> rs.next() ? rs.getString(1) : entityNum);
    }

    /**
     * The designed entities whose number (field "number") or id (any other field) is one of the
     * values, by that value, with their app and cloud (names in the current language).
     */
    public static Map<String, Set<kd.bos.permission.model.perm.Entity>> getEntMap(Set<String> values, String field) {
        Map<String, Set<kd.bos.permission.model.perm.Entity>> map = new java.util.HashMap<>(8);
        if (values == null || values.isEmpty()) {
            return map;
        }
        String lang = kd.bos.context.RequestContext.get().getLang().name();
        String column = "number".equals(field) ? "ent.fnumber" : "ent.fid";
        StringBuilder sql = new StringBuilder("SELECT ent.fid, ent.fnumber, el.fname entname, app.fid appid,"
            + " app.fnumber appnum, al.fname appname, c.fid cloudid, cl.fname cloudname, ").append(column)
            .append(" matchvalue FROM t_meta_entitydesign ent"
            + " LEFT JOIN t_meta_entitydesign_l el ON el.fid = ent.fid AND el.flocaleid = ?"
            + " LEFT JOIN t_meta_bizapp app ON app.fid = ent.fbizappid"
            + " LEFT JOIN t_meta_bizapp_l al ON al.fid = app.fid AND al.flocaleid = ?"
            + " LEFT JOIN t_meta_bizcloud c ON c.fid = app.fbizcloudid"
            + " LEFT JOIN t_meta_bizcloud_l cl ON cl.fid = c.fid AND cl.flocaleid = ? WHERE ").append(column).append(" IN (");
        List<Object> params = new java.util.ArrayList<>();
        params.add(lang);
        params.add(lang);
        params.add(lang);
        for (String v : values) {
            sql.append(params.size() == 3 ? "?" : ",?");
            params.add(v);
        }
        sql.append(')');
        DB.query(DBRoute.meta, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                kd.bos.permission.model.perm.Entity ent = new kd.bos.permission.model.perm.Entity();
                ent.setEntityId(trim(rs.getString("fid")));
                ent.setEntityNumber(trim(rs.getString("fnumber")));
                ent.setEntityName(trim(rs.getString("entname")));
                ent.setAppId(trim(rs.getString("appid")));
                ent.setAppNumber(trim(rs.getString("appnum")));
                ent.setAppName(trim(rs.getString("appname")));
                ent.setCloudId(trim(rs.getString("cloudid")));
                ent.setCloudName(trim(rs.getString("cloudname")));
                map.computeIfAbsent(trim(rs.getString("matchvalue")), k -> new java.util.HashSet<>(2)).add(ent);
            }
            return null;
        });
        return map;
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    /** The app id of each of the forms (entities), by form number. */
    public static Map<String, String> getAppIdByFormNum(List<String> formNums) {
        Map<String, String> map = new java.util.HashMap<>(8);
        if (formNums == null || formNums.isEmpty()) {
            return map;
        }
        StringBuilder sql = new StringBuilder("SELECT fnumber, fbizappid FROM t_meta_entitydesign WHERE fnumber IN (");
        for (int i = 0; i < formNums.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        DB.query(DBRoute.meta, sql.toString(), formNums.toArray(), rs -> {
            while (rs.next()) {
                map.put(rs.getString(1).trim(), rs.getString(2).trim());
            }
            return null;
        });
        return map;
    }
}
