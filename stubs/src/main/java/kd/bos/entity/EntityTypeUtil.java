// Replacement for the host platform's entity-type helper: builds the filter columns of an entity from its metadata.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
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

    private static Map<String, Object> column(String fieldName, String caption, String type) {
        Map<String, Object> column = new LinkedHashMap<>();
        column.put("fieldName", fieldName);
        column.put("caption", caption);
        column.put("type", type);
        return column;
    }
}
