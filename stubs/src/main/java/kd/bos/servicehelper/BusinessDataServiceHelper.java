// Replacement for the host platform's business data service: loads and saves entity objects through the ORM on the H2 database.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.data.Orm;
import kd.bos.host.data.TableInfo;
import kd.bos.orm.query.QFilter;

/**
 * Loaded objects carry all their fields, language fields and entries (a superset of the selected
 * properties); their basedata fields hold the referenced objects. The "cache" variants read the
 * database too.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        List<DynamicObject> list = Orm.load(Orm.stored(entityName), filters, orderBy, 0);
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        Map<Object, DynamicObject> map = Orm.loadByPks(Orm.stored(type), pks == null ? new ArrayList<>()
                : Arrays.asList(pks), true);
        return map.values().toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : Orm.load(Orm.stored(entityName), filters, orderBy, 0)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return Orm.loadByPks(Orm.stored(entityName), pks == null ? new ArrayList<>() : Arrays.asList(pks), true);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        TableInfo t = Orm.stored(entityName);
        if (Orm.isEmptyId(pk)) {
            return null;
        }
        Object key = t.convertPk(pk);
        return Orm.loadByPks(t, Arrays.asList(key), true).get(key);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = Orm.load(Orm.stored(entityName), filters, null, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /**
     * The type argument is ignored in this stub, and Orm.save works from the rows alone. The
     * platform method takes the type the rows are saved as.
     */
    public static void save(IDataEntityType type, DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
    }
}
