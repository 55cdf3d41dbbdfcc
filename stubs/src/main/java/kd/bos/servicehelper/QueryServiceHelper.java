// Replacement for the host platform's query service: flat rows of selected property paths, read with SQL on the H2 database.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.data.Orm;
import kd.bos.host.data.OrmDataSets;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return Orm.query(Orm.stored(entityName), selectFields, filters, orderBy, 0);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields,
            QFilter[] filters, String orderBy) {
        // The algoKey argument is ignored in this stub. The platform uses it as the name of the
        // query's data set.
        return query(entityName, selectFields, filters, orderBy);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return OrmDataSets.query(entityName, selectFields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.query(Orm.stored(entityName), selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return Orm.exists(Orm.stored(entityName), filters);
    }
}
