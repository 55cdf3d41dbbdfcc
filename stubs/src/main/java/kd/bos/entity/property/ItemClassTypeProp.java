// Replacement for the host platform's item-class type field: holds an entity number, naming the type of a companion item-class field.
package kd.bos.entity.property;

import kd.bos.entity.MainEntityType;
import kd.bos.host.data.EntityField;

public class ItemClassTypeProp extends EntityField {

    private boolean editable;

    private MainEntityType itemType;

    public ItemClassTypeProp(String name, String column) {
        super(name, column, "string", null, false);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void setItemType(MainEntityType itemType) {
        this.itemType = itemType;
    }
}
