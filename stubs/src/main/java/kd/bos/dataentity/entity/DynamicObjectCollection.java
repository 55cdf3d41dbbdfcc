// Replacement for the host platform's dynamic object collection: the rows of an entry or of a query result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType itemType;

    private final transient Object parent;

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType == null ? new DynamicObjectType() : itemType;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(itemType);
        add(row);
        return row;
    }
}
