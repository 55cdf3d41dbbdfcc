// Stand-in for the host platform's filter metadata: the logic operators and compare types a filter is shown with.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Logic operators: index 0 is "and", index 1 is "or". Compare types by id; an id that is not
 * listed shows as itself.
 */
public class FilterMetaData {

    private static final String RES = "bos-entity-core";

    private final List<LogicOperate> logics = new ArrayList<>();
    private final Map<String, String> compareTypes = new LinkedHashMap<>();

    public FilterMetaData() {
        logics.add(new LogicOperate("0", ResManager.loadKDString("并且", "FilterMetaData_0", RES)));
        logics.add(new LogicOperate("1", ResManager.loadKDString("或者", "FilterMetaData_1", RES)));
        compare("67", "等于", "=", "==");
        compare("83", "不等于", "!=", "<>");
        compare("59", "包含", "like");
        compare("60", "不包含", "not like");
        compare("17", "大于", ">");
        compare("18", "大于或等于", ">=");
        compare("20", "小于", "<");
        compare("21", "小于或等于", "<=");
        compare("36", "为空", "is null");
        compare("37", "不为空", "is not null");
        compare("45", "在列表中", "in");
        compare("46", "不在列表中", "not in");
        compare("105", "当前用户");
        compare("106", "本部门");
        compare("109", "本部门及下级部门");
    }

    private void compare(String id, String name, String... aliases) {
        String shown = ResManager.loadKDString(name, "FilterMetaData_" + id, RES);
        compareTypes.put(id, shown);
        for (String alias : aliases) {
            compareTypes.put(alias, shown);
        }
    }

    public List<LogicOperate> getLogics() {
        return logics;
    }

    /** The display name of a compare type (the id itself when unknown). */
    public String getCompareTypeName(String id) {
        String name = id == null ? null : compareTypes.get(id.toLowerCase());
        return name == null ? id : name;
    }

    /** Compare types that take no value. */
    public boolean isNoValue(String id) {
        return "36".equals(id) || "37".equals(id) || "105".equals(id) || "106".equals(id) || "109".equals(id)
            || "is null".equalsIgnoreCase(id) || "is not null".equalsIgnoreCase(id);
    }
}
