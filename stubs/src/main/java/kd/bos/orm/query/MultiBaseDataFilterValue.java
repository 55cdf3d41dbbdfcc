// Replacement for the host platform's multi-basedata filter value: the ids chosen for a multi-select basedata filter.
package kd.bos.orm.query;

public class MultiBaseDataFilterValue {

    private final String baseDataName;

    private final String joinProperty;

    private final Object value;

    public MultiBaseDataFilterValue(String baseDataName, String joinProperty, Object value) {
        this.baseDataName = baseDataName;
        this.joinProperty = joinProperty;
        this.value = value;
    }

    public String getBaseDataName() {
        return baseDataName;
    }

    public String getJoinProperty() {
        return joinProperty;
    }

    public Object getValue() {
        return value;
    }
}
