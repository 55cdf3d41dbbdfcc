// Replacement for the host platform's dynamic property: a named property of a dynamic object type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    /** Caption of the property (null when the metadata gives none). */
    protected LocaleString displayName;

    protected DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return "";
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return name;
    }
}
