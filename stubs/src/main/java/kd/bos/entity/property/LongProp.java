// Replacement for the host platform's long-integer field property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.host.data.EntityField;

public class LongProp extends EntityField implements ISimpleProperty {

    public LongProp(String name, String column) {
        super(name, column, "long", null, false);
    }
}
