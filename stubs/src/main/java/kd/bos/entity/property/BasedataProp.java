// Replacement for the host platform's base-data field property: refers to a record of another entity.
package kd.bos.entity.property;

import kd.bos.host.data.EntityField;

public class BasedataProp extends EntityField {

    public BasedataProp(String name, String column, String ref) {
        super(name, column, "basedata", ref, false);
    }

    /** The entity the field refers to. */
    public String getBaseEntityId() {
        return ref;
    }
}
