// Stand-in for the host platform's filter builder: resolves a filter condition's rows against an entity into a readable filter object.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.host.data.EntityField;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserService;

/**
 * Each filter row becomes a FilterObject.FilterRow: the field's caption (the field name when the
 * entity does not know it), the compare type's name, and the values (a base-data value shows the
 * referenced record's name, or number, when it exists).
 */
public class FilterBuilder {

    private final FilterBuilderParameter parameter;
    private TimeService timeService;
    private UserService userService;
    private FilterObject filterObject;

    public FilterBuilder(FilterBuilderParameter parameter) {
        if (parameter == null || parameter.getEntityType() == null) {
            throw new IllegalArgumentException("FilterBuilder: no entity type");
        }
        this.parameter = parameter;
    }

    public void setTimeService(TimeService timeService) {
        this.timeService = timeService;
    }

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    public void buildFilter() {
        MainEntityType type = parameter.getEntityType();
        FilterMetaData meta = new FilterMetaData();
        FilterObject fo = new FilterObject(type, meta);
        FilterCondition condition = parameter.getFilterCondition();
        if (condition != null) {
            for (SimpleFilterRow row : condition.getFilterRow()) {
                String fieldName = row.getFieldName();
                FieldName orm = EntityTypeUtil.getORMFieldName(fieldName, type);
                String caption = orm == null || orm.getFieldCaption() == null ? fieldName : orm.getFieldCaption().toString();
                List<String> values = new ArrayList<>();
                if (!meta.isNoValue(row.getCompareType())) {
                    for (FilterValue v : row.getValue()) {
                        values.add(show(type, fieldName, v == null ? null : v.getValue()));
                    }
                }
                fo.getFilterRows().add(new FilterObject.FilterRow(row.getLeftBracket(), fieldName, caption,
                    row.getCompareType(), meta.getCompareTypeName(row.getCompareType()), values, row.getRightBracket(),
                    row.getLogic()));
            }
        }
        filterObject = fo;
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    private static String show(MainEntityType type, String fieldName, Object value) {
        if (value == null) {
            return "";
        }
        IDataEntityProperty p = fieldName == null || fieldName.contains(".") ? null : type.findProperty(fieldName);
        if (p instanceof EntityField && ((EntityField) p).isBasedata() && ((EntityField) p).ref != null) {
            try {
                DynamicObject ref = BusinessDataServiceHelper.loadSingleFromCache(value, ((EntityField) p).ref);
                if (ref != null) {
                    String name = ref.containsProperty("name") ? ref.getString("name") : null;
                    if (name == null || name.trim().isEmpty()) {
                        name = ref.containsProperty("number") ? ref.getString("number") : null;
                    }
                    if (name != null && !name.trim().isEmpty()) {
                        return name;
                    }
                }
            } catch (RuntimeException e) {
                // an id that is not a record of the referenced entity shows as it is
            }
        }
        return value.toString();
    }
}
