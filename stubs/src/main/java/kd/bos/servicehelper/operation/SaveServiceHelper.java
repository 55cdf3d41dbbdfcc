// Replacement for the host platform's save service: inserts or updates entity objects (with language and entry rows) on the H2 database.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.data.Orm;

public class SaveServiceHelper {

    /** Saves the objects and gives them back, with their pks filled. */
    public static Object[] save(DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
        return dataEntities;
    }

    public static Object[] save(IDataEntityType type, DynamicObject[] dataEntities) {
        return save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Orm.save(new DynamicObject[]{dataEntity});
    }
}
