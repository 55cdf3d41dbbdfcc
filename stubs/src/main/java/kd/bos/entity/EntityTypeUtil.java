// Replacement for the host platform's entity-type helper: builds the filter columns of an entity from its metadata.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FieldName;
import kd.bos.host.data.EntityField;

public class EntityTypeUtil {

    /**
     * One column per field of the entity (entry fields included, the primary key left out):
     * fieldName, caption and type; a base-data field also gets its referenced number and name
     * ("field.number", "field.name").
     */
    public static List<Map<String, Object>> createFilterColumns(GetFilterFieldsParameter parameter) {
        List<Map<String, Object>> columns = new ArrayList<>();
        MainEntityType type = parameter.getEntityType();
        for (IDataEntityProperty p : type.getAllFields().values()) {
            if ("id".equals(p.getName()) || "seq".equals(p.getName())) {
                continue;
            }
            String kind = p instanceof EntityField ? ((EntityField) p).kind : "string";
            if ("entry".equals(kind)) {
                continue;
            }
            String caption = p.getDisplayName() == null ? p.getName() : p.getDisplayName().getLocaleValue();
            columns.add(column(p.getName(), caption, kind));
            if (p instanceof EntityField && ((EntityField) p).isBasedata()) {
                columns.add(column(p.getName() + ".number", caption + ".编码", "string"));
                columns.add(column(p.getName() + ".name", caption + ".名称", "string"));
            }
        }
        return columns;
    }

    /** The filter columns of the entity (as createFilterColumns). */
    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        return createFilterColumns(new GetFilterFieldsParameter(entityType));
    }

    private static Map<String, Object> column(String fieldName, String caption, String type) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", caption);
        column.put("type", type);
        return column;
    }

    /**
     * The ORM name of a filter field: a dotted path walks base-data references; the caption joins
     * the captions of the steps with ".". Null when the first step is not a field of the entity.
     */
    public static FieldName getORMFieldName(String fieldName, MainEntityType entityType) {
        if (fieldName == null || entityType == null) {
            return null;
        }
        String[] steps = fieldName.split("\\.");
        MainEntityType type = entityType;
        StringBuilder caption = new StringBuilder();
        for (int i = 0; i < steps.length; i++) {
            if (type == null) {
                caption.append('.').append(steps[i]);
                continue;
            }
            IDataEntityProperty p = type.findProperty(steps[i]);
            if (p == null) {
                if (i == 0) {
                    return null;
                }
                caption.append('.').append(steps[i]);
                type = null;
                continue;
            }
            LocaleString shown = p.getDisplayName();
            caption.append(i == 0 ? "" : ".").append(shown == null || shown.toString().isEmpty() ? steps[i] : shown.toString());
            type = null;
            if (p instanceof EntityField && ((EntityField) p).isBasedata() && ((EntityField) p).ref != null) {
                try {
                    type = EntityMetadataCache.getDataEntityType(((EntityField) p).ref);
                } catch (RuntimeException e) {
                    type = null;
                }
            }
        }
        return new FieldName(fieldName, new LocaleString(caption.toString()));
    }
}
