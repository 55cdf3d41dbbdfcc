// Replacement for the host platform's delete service: deletes entity rows (with language and entry rows) on the H2 database.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.data.Orm;
import kd.bos.host.data.TableInfo;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        TableInfo t = Orm.stored(entityName);
        return Orm.delete(t, Orm.selectPks(t, filters, null, 0));
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        TableInfo t = type instanceof DynamicObjectType ? Orm.stored((DynamicObjectType) type)
                : Orm.stored(EntityMetadataCache.getDataEntityType(type.getName()));
        return Orm.delete(t, pks == null ? Arrays.asList() : Arrays.asList(pks));
    }
}
