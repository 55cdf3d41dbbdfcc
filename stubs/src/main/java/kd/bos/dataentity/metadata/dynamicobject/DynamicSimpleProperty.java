// Replacement for the host platform's simple dynamic property: a value property added to a type in code.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicSimpleProperty extends DynamicProperty {

    private final Class<?> propertyType;

    private final Object defaultValue;

    public DynamicSimpleProperty(String name, Class<?> propertyType, Object defaultValue) {
        super(name);
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }

    /** The value an object shows before the property is set. */
    public Object getDefaultValue() {
        return defaultValue;
    }
}
