// Replacement for the host platform's dynamic data object: property values of one entity row, typed by its entity type.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.host.data.EntityField;
import kd.bos.host.data.Orm;
import kd.bos.host.data.TableInfo;
import kd.bos.host.data.Values;

/**
 * Values by property name. "id" is the primary key; a basedata property "user" holds the referenced
 * object and "user_id" gives its id; "user.name" walks the reference; entry properties hold a
 * {@link DynamicObjectCollection}.
 */
public class DynamicObject {

    /** A basedata value known only by id until it is first read. */
    private static final class Ref {
        private final Object id;

        private Ref(Object id) {
            this.id = id;
        }
    }

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type == null ? new DynamicObjectType() : type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getPkValue() {
        return get("id");
    }

    public boolean containsProperty(String name) {
        return type.getProperties().containsKey(name) || values.containsKey(name);
    }

    private EntityField field(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        return p instanceof EntityField ? (EntityField) p : null;
    }

    /** The stored spelling of a property name (names are matched ignoring case). */
    private String canon(String name) {
        if (values.containsKey(name)) {
            return name;
        }
        IDataEntityProperty p = type.getProperties().get(name);
        if (p != null) {
            return p.getName();
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return name;
    }

    public Object get(String name) {
        if (name == null) {
            return null;
        }
        name = canon(name);
        if (values.containsKey(name)) {
            Object v = values.get(name);
            if (v instanceof Ref) {
                EntityField f = field(name);
                DynamicObject target = Orm.loadReference(f == null ? null : refOf(f), ((Ref) v).id);
                values.put(name, target);
                return target;
            }
            return v;
        }
        IDataEntityProperty declared = type.getProperties().get(name);
        if (declared instanceof DynamicSimpleProperty) {
            return ((DynamicSimpleProperty) declared).getDefaultValue();
        }
        EntityField f = field(name);
        if (f != null) {
            if (f.isEntry()) {
                DynamicObjectCollection rows = new DynamicObjectCollection(f.itemType, this);
                values.put(name, rows);
                return rows;
            }
            if ("id".equals(name)) {
                TableInfo info = TableInfo.of(type);
                if (info != null && "string".equals(info.pkKind)) {
                    return "";
                }
            }
            return f.defaultValue();
        }
        if (name.endsWith("_id")) {
            EntityField bf = field(name.substring(0, name.length() - 3));
            if (bf != null && bf.isBasedata()) {
                return refId(bf);
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            return null;
        }
        // A name that is neither stored, declared, a basedata "_id" nor a dotted path gives null
        // in this stub, unlike the host platform's DynamicObject, which throws for a property the
        // entity type does not have.
        return null;
    }

    private Object refId(EntityField bf) {
        Object v = values.get(bf.name);
        if (v instanceof Ref) {
            return ((Ref) v).id;
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return Orm.emptyRefId(refOf(bf));
    }

    /** The entity a base-data value refers to: an item-class field takes it from its type field. */
    private String refOf(EntityField f) {
        if (f.typeField != null) {
            Object t = values.get(canon(f.typeField));
            String entity = t == null ? null : t.toString().trim();
            if (entity != null && !entity.isEmpty() && Orm.info(entity) != null) {
                return entity;
            }
        }
        return f.ref;
    }

    public void set(String name, Object value) {
        name = canon(name);
        EntityField f = field(name);
        if (f == null && name.endsWith("_id")) {
            EntityField bf = field(name.substring(0, name.length() - 3));
            if (bf != null && bf.isBasedata()) {
                Object cur = refId(bf);
                if (value != null && cur != null && value.toString().equals(cur.toString())) {
                    return;
                }
                setReference(bf, value);
                return;
            }
        }
        if (f == null) {
            // An undeclared name is simply stored here, unlike the host platform's DynamicObject,
            // which throws when setting a property that is not in the entity type.
            values.put(name, value);
            return;
        }
        if (f.isBasedata()) {
            setReference(f, value);
            return;
        }
        if (f.isEntry()) {
            values.put(name, value);
            return;
        }
        if ("id".equals(name)) {
            TableInfo info = TableInfo.of(type);
            values.put(name, info == null ? value : info.convertPk(value));
            return;
        }
        values.put(name, f.convert(value));
    }

    private void setReference(EntityField f, Object value) {
        if (value == null || value instanceof DynamicObject) {
            values.put(f.name, value);
        } else if (Orm.isEmptyId(value)) {
            values.put(f.name, null);
        } else {
            values.put(f.name, new Ref(Orm.convertRefId(refOf(f), value)));
        }
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    /** The value of the property at that position of the type (a query's select order). */
    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    /** The value of the property at that position of the type (a query's select order). */
    public long getLong(int index) {
        return getLong(type.getProperties().get(index).getName());
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        Object l = Values.convert(v, "long");
        return l instanceof Long ? (Long) l : 0L;
    }

    public int getInt(String name) {
        Object v = get(name);
        if (v == null) {
            return 0;
        }
        Object i = Values.convert(v, "int");
        return i instanceof Integer ? (Integer) i : 0;
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) Values.convert(get(name), "date");
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        Map<String, Object> shown = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof Ref) {
                v = "#" + ((Ref) v).id;
            } else if (v instanceof DynamicObject) {
                v = "#" + ((DynamicObject) v).getPkValue();
            }
            shown.put(e.getKey(), v);
        }
        return type.getName() + shown;
    }
}
