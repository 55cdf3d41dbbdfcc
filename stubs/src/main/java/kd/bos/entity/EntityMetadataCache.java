// Replacement for the host platform's entity metadata cache: builds entity types from metadata/entity/<name>.json on the classpath.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.host.data.EntityField;
import kd.bos.host.data.TableInfo;

/**
 * Loads an entity's metadata once per name, under a lock on the cache, by parsing the JSON
 * resource into a MainEntityType, or into a BasedataEntityType when the JSON names a table, with
 * an id property, typed fields and one entry property per entry. The parsed JSON is kept beside
 * the type. getPermissionItems and getDataEntityOperate read it through json, which loads the type
 * first so that the JSON is there. A name with no resource throws IllegalArgumentException and is
 * not cached.
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private static final Map<String, JSONObject> JSONS = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        if (entityName == null) {
            throw new IllegalArgumentException("entity name is null");
        }
        MainEntityType t = CACHE.get(entityName);
        if (t == null) {
            synchronized (CACHE) {
                t = CACHE.get(entityName);
                if (t == null) {
                    t = read(entityName);
                    CACHE.put(entityName, t);
                }
            }
        }
        return t;
    }

    /** Form ids and entity names are the same here. */
    public static MainEntityType getDataEntityTypeById(String id) {
        return getDataEntityType(id);
    }

    /** The entity's permission item ids: its metadata's "permissionItems" list. */
    public static List<String> getPermissionItems(String entityName) {
        JSONArray items = json(entityName).getJSONArray("permissionItems");
        List<String> list = new ArrayList<>();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                list.add(items.getString(i));
            }
        }
        return list;
    }

    /** The entity's operations: its metadata's "operations" list of objects (key, name, type ...). */
    public static List<Map<String, Object>> getDataEntityOperate(String entityName) {
        JSONArray ops = json(entityName).getJSONArray("operations");
        List<Map<String, Object>> list = new ArrayList<>();
        if (ops != null) {
            for (int i = 0; i < ops.size(); i++) {
                list.add(new LinkedHashMap<String, Object>(ops.getJSONObject(i)));
            }
        }
        return list;
    }

    private static JSONObject json(String entityName) {
        getDataEntityType(entityName);
        return JSONS.get(entityName);
    }

    private static MainEntityType read(String entityName) {
        String path = "metadata/entity/" + entityName + ".json";
        JSONObject json;
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("No entity metadata for '" + entityName + "' (" + path + ")");
            }
            json = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + path, e);
        }
        JSONS.put(entityName, json);
        String name = json.getString("name") == null ? entityName : json.getString("name");
        MainEntityType type = json.getString("table") == null ? new MainEntityType(name, json.getString("caption"))
                : new BasedataEntityType(name, json.getString("caption"), json.getString("numberProperty"),
                        json.getString("nameProperty"), json.getString("forbidStatus"));
        String pkKind = json.getString("pkType");
        TableInfo info = new TableInfo(name, type, json.getString("table"), json.getString("pkColumn"), pkKind,
                json.getString("localeTable"), null, null, null);
        type.addProperty(pkField(info));
        addFields(type, json.getJSONObject("fields"));
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entryName : entries.keySet()) {
                JSONObject e = entries.getJSONObject(entryName);
                DynamicObjectType itemType = new EntryType(entryName);
                TableInfo ei = new TableInfo(entryName, itemType, e.getString("table"), e.getString("pkColumn"),
                        e.getString("pkType"), e.getString("localeTable"), e.getString("fkColumn"),
                        e.getString("seqColumn"), info);
                itemType.addProperty(pkField(ei));
                if (ei.seqColumn != null) {
                    itemType.addProperty(new EntityField("seq", ei.seqColumn, "int", null, false));
                }
                addFields(itemType, e.getJSONObject("fields"));
                info.entries.put(entryName, ei);
                EntryProp entryProp = new EntryProp(entryName, itemType);
                entryProp.setCaption(e.getString("caption"));
                type.addProperty(entryProp);
            }
        }
        return type;
    }

    private static EntityField pkField(TableInfo info) {
        return "long".equals(info.pkKind) ? new LongProp("id", info.pkColumn)
                : "string".equals(info.pkKind) ? new kd.bos.entity.property.TextProp("id", info.pkColumn)
                : new EntityField("id", info.pkColumn, info.pkKind, null, false);
    }

    /** Combo items: [{"value": "1", "name": "..."}, ...]. */
    private static List<ValueMapItem> items(JSONArray arr) {
        List<ValueMapItem> list = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.size(); i++) {
                JSONObject o = arr.getJSONObject(i);
                String caption = o.getString("name");
                list.add(new ValueMapItem(o.getString("value"), caption == null ? null : new LocaleString(caption)));
            }
        }
        return list;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (String fieldName : fields.keySet()) {
            JSONObject f = fields.getJSONObject(fieldName);
            if (f == null) {
                f = new JSONObject();
            }
            String column = f.containsKey("column") ? f.getString("column") : null;
            String kind = f.getString("type") == null ? "string" : f.getString("type").toLowerCase();
            EntityField field;
            if ("long".equals(kind)) {
                field = new LongProp(fieldName, column);
            } else if ("mulcombo".equals(kind)) {
                field = new MulComboProp(fieldName, column, items(f.getJSONArray("items")));
            } else if ("itemclasstype".equals(kind)) {
                field = new ItemClassTypeProp(fieldName, column);
            } else if ("basedata".equals(kind)) {
                field = new BasedataProp(fieldName, column, f.getString("ref"));
            } else {
                field = new EntityField(fieldName, column, kind, f.getString("ref"), f.getBooleanValue("localized"));
            }
            field.setCaption(f.getString("caption"));
            field.typeField = f.getString("typeField");
            if (f.containsKey("default")) {
                // the value a new object starts with
                field.setDefaultValue(f.get("default"));
            }
            type.addProperty(field);
        }
    }
}
