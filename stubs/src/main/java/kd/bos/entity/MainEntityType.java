// Replacement for the host platform's main entity type: the type of a stored entity, read from metadata/entity/<name>.json.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.data.EntityField;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    public MainEntityType(String name, String caption) {
        super(name);
        if (caption != null) {
            setDisplayName(new LocaleString(caption));
        }
    }

    /** Every field of the entity and of its entries, by name (entry fields keep their own names). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> all = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntityField && ((EntityField) p).isEntry()) {
                for (IDataEntityProperty ep : ((EntityField) p).itemType.getProperties()) {
                    if (!"id".equals(ep.getName()) && !all.containsKey(ep.getName())) {
                        all.put(ep.getName(), ep);
                    }
                }
            } else {
                all.put(p.getName(), p);
            }
        }
        return all;
    }
}
