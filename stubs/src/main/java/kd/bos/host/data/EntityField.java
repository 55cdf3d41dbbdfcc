// Replacement for the host platform's entity field metadata: one property read from metadata/entity/<name>.json.
package kd.bos.host.data;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * One property of an entity type. kind is one of: string, text, combo, long, int, decimal,
 * boolean, date, basedata, entry.
 */
public class EntityField extends DynamicProperty {

    public final String name;
    public final String column;
    public final String kind;
    /** Referenced entity for basedata fields. */
    public final String ref;
    public final boolean localized;
    /** Row type of an entry property. */
    public DynamicObjectType itemType;
    /** An item-class field (base data of a type given per row): the field holding the referenced entity. */
    public String typeField;

    public EntityField(String name, String column, String kind, String ref, boolean localized) {
        super(name);
        this.name = name;
        this.column = column;
        this.kind = kind == null ? "string" : kind.toLowerCase();
        this.ref = ref;
        this.localized = localized;
    }

    public void setCaption(String caption) {
        this.displayName = caption == null ? null : new LocaleString(caption);
    }

    @Override
    public String getAlias() {
        return column == null ? "" : column;
    }

    public boolean isBasedata() {
        return "basedata".equals(kind);
    }

    public boolean isEntry() {
        return "entry".equals(kind);
    }

    public boolean isStored() {
        return column != null && !column.isEmpty() && !isEntry();
    }

    public Class<?> javaType() {
        switch (kind) {
            case "long":
                return Long.class;
            case "int":
                return Integer.class;
            case "decimal":
                return BigDecimal.class;
            case "boolean":
                return Boolean.class;
            case "date":
                return Date.class;
            default:
                return String.class;
        }
    }

    /** The field's default value from the metadata ("default"), or null. */
    private Object metaDefault;

    public void setDefaultValue(Object value) {
        this.metaDefault = value;
    }

    /** Value of a fresh object for this field. */
    public Object defaultValue() {
        if (metaDefault != null) {
            return convert(metaDefault);
        }
        switch (kind) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "string":
            case "text":
            case "combo":
                return "";
            default:
                return null;
        }
    }

    /** Converts a value (from code or from JDBC) to this field's object type. */
    public Object convert(Object v) {
        return Values.convert(v, kind);
    }
}
