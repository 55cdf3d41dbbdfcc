// Stand-in for the host platform's form and entity layout metadata, read from metadata/form and metadata/entity JSON.
package kd.bos.host.form;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One form's metadata (metadata/form/&lt;formId&gt;.json) and the field layout of its entity
 * (metadata/entity/&lt;name&gt;.json). Keys of a form file:
 * <pre>
 * id, entity (default: the form id), type (form | bill | list), caption,
 * plugins [class names], listPlugins [class names], listColumns [properties],
 * controls {key: control type simple name (Search, BillList, TreeView, Toolbar, Button ...)},
 * bind {control or toolbar item key: operation key}, operations {opKey: type | {"type":..,"entry":..}},
 * search {search control key: [field names]}, listSearch [fields of the list's full-text search]
 * </pre>
 */
public final class FormMeta {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, FormMeta> FORMS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Object>> ENTITIES = new ConcurrentHashMap<>();

    private final String formId;
    private final Map<String, Object> json;
    private final Map<String, Object> entityJson;

    private FormMeta(String formId, Map<String, Object> json) {
        this.formId = formId;
        this.json = json;
        this.entityJson = entityJson(getEntity());
    }

    /** The form's metadata; a form without a file gets the defaults (entity = form id, type bill). */
    public static FormMeta of(String formId) {
        return FORMS.computeIfAbsent(formId, id -> {
            Map<String, Object> json = read("metadata/form/" + id + ".json");
            return new FormMeta(id, json == null ? new LinkedHashMap<String, Object>() : json);
        });
    }

    /** The entity JSON, or an empty map when the entity has no file. */
    static Map<String, Object> entityJson(String entity) {
        return ENTITIES.computeIfAbsent(entity, e -> {
            Map<String, Object> json = read("metadata/entity/" + e + ".json");
            return json == null ? new LinkedHashMap<String, Object>() : json;
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> read(String resource) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = FormMeta.class.getClassLoader();
        }
        try (InputStream in = loader.getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            return MAPPER.readValue(in, LinkedHashMap.class);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + resource + ": " + e.getMessage(), e);
        }
    }

    public String getFormId() {
        return formId;
    }

    public boolean exists() {
        return !json.isEmpty();
    }

    public String getEntity() {
        Object e = json.get("entity");
        return e == null ? formId : e.toString();
    }

    public String getType() {
        Object t = json.get("type");
        return t == null ? "bill" : t.toString();
    }

    public String getCaption() {
        Object c = json.get("caption");
        return c == null ? null : c.toString();
    }

    public List<String> getPlugins() {
        return strings(json.get("plugins"));
    }

    public List<String> getListPlugins() {
        return strings(json.get("listPlugins"));
    }

    /** The bill form a list opens for new and existing rows ("billForm"; default: this form). */
    public String getBillFormId() {
        Object b = json.get("billForm");
        return b == null ? formId : b.toString();
    }

    public List<String> getListColumns() {
        return strings(json.get("listColumns"));
    }

    public List<String> getListSearch() {
        return strings(json.get("listSearch"));
    }

    public String getControlType(String key) {
        Object t = map(json.get("controls")).get(key);
        return t == null ? null : t.toString();
    }

    public Map<String, Object> getControls() {
        return map(json.get("controls"));
    }

    /** The operation bound to a button or toolbar item, or null. */
    public String getBoundOperation(String key) {
        Object op = map(json.get("bind")).get(key);
        return op == null ? null : op.toString();
    }

    /** The operation's type (save, delete, deleteentry, newentry, refresh, close, new, donothing ...). */
    public String getOperationType(String opKey) {
        Object def = map(json.get("operations")).get(opKey);
        if (def instanceof Map) {
            Object t = ((Map<?, ?>) def).get("type");
            return t == null ? opKey : t.toString();
        }
        return def == null ? null : def.toString();
    }

    /** The entry an entry operation works on, or null. */
    public String getOperationEntry(String opKey) {
        Object def = map(json.get("operations")).get(opKey);
        if (def instanceof Map) {
            Object e = ((Map<?, ?>) def).get("entry");
            return e == null ? null : e.toString();
        }
        return null;
    }

    /**
     * A list's group tree ("groupTree": {"entity": group entity, "field": the list's field holding
     * the group}): the tree shows the groups (filtered by the tree model's filters), and a focused
     * group filters the list on the field. null when the list has none.
     */
    public String[] getGroupTree() {
        Map<String, Object> tree = map(json.get("groupTree"));
        if (tree.get("entity") == null || tree.get("field") == null) {
            return null;
        }
        return new String[]{tree.get("entity").toString(), tree.get("field").toString()};
    }

    /**
     * The base-data controller (IBasedataController class) that limits the picker of a field
     * ("basedataControllers": {field: class}), or null.
     */
    public String getBasedataController(String field) {
        Object c = map(json.get("basedataControllers")).get(field);
        return c == null ? null : c.toString();
    }

    /** The base-data controller of the list's own entity: it adds the core filters of the list's rows. */
    public String getListBasedataController() {
        Object c = json.get("listBasedataController");
        return c == null ? null : c.toString();
    }

    public List<String> getSearchFields(String searchKey) {
        return strings(map(json.get("search")).get(searchKey));
    }

    // ---- entity layout ----

    public boolean hasTable() {
        return entityJson.get("table") != null;
    }

    /** The main fields in file order. */
    public List<String> getFieldNames() {
        return new ArrayList<>(map(entityJson.get("fields")).keySet());
    }

    public List<String> getEntryNames() {
        return new ArrayList<>(map(entityJson.get("entries")).keySet());
    }

    public boolean isEntry(String key) {
        return map(entityJson.get("entries")).containsKey(key);
    }

    public List<String> getEntryFieldNames(String entry) {
        return new ArrayList<>(map(map(map(entityJson.get("entries")).get(entry)).get("fields")).keySet());
    }

    /** The entry holding the field, or null for a main field or an unknown key. */
    public String getEntryOf(String field) {
        if (map(entityJson.get("fields")).containsKey(field)) {
            return null;
        }
        for (String entry : getEntryNames()) {
            if (getEntryFieldNames(entry).contains(field)) {
                return entry;
            }
        }
        // "x_id": the id of the base-data field x of an entry
        if (field != null && field.endsWith("_id") && field.length() > 3) {
            return getEntryOf(field.substring(0, field.length() - 3));
        }
        return null;
    }

    public boolean isField(String key) {
        return map(entityJson.get("fields")).containsKey(key) || getEntryOf(key) != null;
    }

    private Map<String, Object> fieldDef(String field) {
        String entry = getEntryOf(field);
        Map<String, Object> fields = entry == null ? map(entityJson.get("fields"))
                : map(map(map(entityJson.get("entries")).get(entry)).get("fields"));
        return map(fields.get(field));
    }

    public String getFieldType(String field) {
        Object t = fieldDef(field).get("type");
        return t == null ? "string" : t.toString();
    }

    public boolean isBasedata(String field) {
        return "basedata".equals(getFieldType(field));
    }

    /** The entity a basedata field refers to. */
    public String getFieldRef(String field) {
        Object r = fieldDef(field).get("ref");
        return r == null ? null : r.toString();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : Collections.<String, Object>emptyMap();
    }

    static List<String> strings(Object o) {
        List<String> list = new ArrayList<>();
        if (o instanceof List) {
            for (Object x : (List<?>) o) {
                list.add(String.valueOf(x));
            }
        }
        return list;
    }
}
