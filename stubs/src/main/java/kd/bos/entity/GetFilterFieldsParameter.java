// Stand-in for the host platform's parameter of the filter-column builder: the entity and which kinds of fields to offer.
package kd.bos.entity;

public class GetFilterFieldsParameter {

    private final MainEntityType entityType;
    private boolean needMulBasedataField;

    public GetFilterFieldsParameter(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public boolean isNeedMulBasedataField() {
        return needMulBasedataField;
    }

    public void setNeedMulBasedataField(boolean needMulBasedataField) {
        this.needMulBasedataField = needMulBasedataField;
    }
}
