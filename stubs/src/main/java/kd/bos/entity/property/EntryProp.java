// Replacement for the host platform's entry property: an entity property holding the rows of an entry.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.data.EntityField;

public class EntryProp extends EntityField {

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, null, "entry", null, false);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }
}
