// Stand-in for the host platform's filter builder parameter: the entity and the filter condition to build.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;

public class FilterBuilderParameter {

    private final MainEntityType entityType;
    private final FilterCondition filterCondition;
    private boolean needParse = true;

    public FilterBuilderParameter(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public boolean isNeedParse() {
        return needParse;
    }

    public void setNeedParse(boolean needParse) {
        this.needParse = needParse;
    }
}
