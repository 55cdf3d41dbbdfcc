// Replacement for the host platform's text field property (also the primary key of entities with string ids).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.host.data.EntityField;

public class TextProp extends EntityField implements ISimpleProperty {

    public TextProp(String name, String column) {
        super(name, column, "string", null, false);
    }
}
