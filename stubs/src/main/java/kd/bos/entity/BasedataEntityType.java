// Replacement for the host platform's base data entity type: a stored entity with number, name and forbid-status properties.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class BasedataEntityType extends MainEntityType {

    private final String numberProperty;

    private final String nameProperty;

    private final String forbidStatus;

    public BasedataEntityType(String name, String caption, String numberProperty, String nameProperty,
            String forbidStatus) {
        super(name, caption);
        this.numberProperty = numberProperty == null ? "number" : numberProperty;
        this.nameProperty = nameProperty == null ? "name" : nameProperty;
        this.forbidStatus = forbidStatus;
    }

    public String getNumberProperty() {
        return numberProperty;
    }

    public String getNameProperty() {
        return nameProperty;
    }

    /** The property that tells whether a row is usable ("enable" when the entity has it), or null. */
    public String getForbidStatus() {
        if (forbidStatus != null) {
            return forbidStatus;
        }
        return getProperties().containsKey("enable") ? "enable" : null;
    }

    public ISimpleProperty getPrimaryKey() {
        IDataEntityProperty p = getProperties().get("id");
        return p instanceof ISimpleProperty ? (ISimpleProperty) p : null;
    }
}
