// Replacement for the host platform's dynamic object type: an entity (or entry) type with named properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.host.data.TableInfo;

public class DynamicObjectType implements IDataEntityType, Cloneable {

    private String name;

    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    private LocaleString displayName;

    public DynamicObjectType() {
        this.name = "";
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public void addProperty(IDataEntityProperty property) {
        properties.add(property);
    }

    public DynamicProperty getProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }

    public IDataEntityProperty findProperty(String name) {
        return properties.get(name);
    }

    /** Caption of the type (null when the metadata gives none). */
    public LocaleString getDisplayName() {
        return displayName;
    }

    protected void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            DynamicObjectType copy = (DynamicObjectType) super.clone();
            copy.properties = new DataEntityPropertyCollection();
            copy.properties.addAll(this.properties);
            TableInfo.copy(this, copy);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
