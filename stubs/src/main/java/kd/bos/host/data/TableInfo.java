// Replacement for the host platform's entity-to-table mapping: table, pk, language table and entry tables of an entity type.
package kd.bos.host.data;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Storage of one entity type (main entity or entry); types without a table are form-only models. */
public class TableInfo {

    private static final Map<DynamicObjectType, TableInfo> BY_TYPE =
            Collections.synchronizedMap(new IdentityHashMap<DynamicObjectType, TableInfo>());

    public final String entityName;
    public final DynamicObjectType type;
    /** Null for a form-only model. */
    public final String table;
    public final String pkColumn;
    /** long | string */
    public final String pkKind;
    public final String localeTable;
    /** For entries: the column holding the parent's pk, and the sequence column. */
    public final String fkColumn;
    public final String seqColumn;
    public final TableInfo parent;
    public final Map<String, TableInfo> entries = new LinkedHashMap<>();

    public TableInfo(String entityName, DynamicObjectType type, String table, String pkColumn, String pkKind,
            String localeTable, String fkColumn, String seqColumn, TableInfo parent) {
        this.entityName = entityName;
        this.type = type;
        this.table = table;
        this.pkColumn = pkColumn == null ? "fid" : pkColumn;
        this.pkKind = pkKind == null ? "long" : pkKind.toLowerCase();
        this.localeTable = localeTable;
        this.fkColumn = fkColumn;
        this.seqColumn = seqColumn;
        this.parent = parent;
        BY_TYPE.put(type, this);
    }

    public static TableInfo of(DynamicObjectType type) {
        return type == null ? null : BY_TYPE.get(type);
    }

    public static void copy(DynamicObjectType from, DynamicObjectType to) {
        TableInfo t = BY_TYPE.get(from);
        if (t != null) {
            BY_TYPE.put(to, t);
        }
    }

    public boolean isStored() {
        return table != null && !table.isEmpty();
    }

    public EntityField field(String name) {
        IDataEntityProperty p = type.getProperties().get(name);
        return p instanceof EntityField ? (EntityField) p : null;
    }

    public EntityField pkField() {
        return field("id");
    }

    public Object convertPk(Object v) {
        if (v == null) {
            return null;
        }
        if ("string".equals(pkKind)) {
            return v.toString();
        }
        return Values.convert(v, "long");
    }

    public boolean isEmptyPk(Object v) {
        if (v == null) {
            return true;
        }
        String s = v.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    public String lang() {
        return "zh_CN";
    }
}
