// Replacement for the host platform's data entity property interface: one field of an entity.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {

    String getName();

    /** The database column behind the property ("" for a property that is not stored). */
    String getAlias();

    /** Caption of the property, or null. */
    LocaleString getDisplayName();
}
