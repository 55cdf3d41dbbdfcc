// Replacement for the host platform's ORM entry point: entity queries and id generation on the H2 database.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.host.data.Orm;
import kd.bos.host.data.OrmDataSets;
import kd.bos.host.data.TableInfo;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** The whole objects of the entity that match the filters. */
    public DynamicObjectCollection query(String entityName, QFilter[] filters) {
        TableInfo t = Orm.stored(entityName);
        DynamicObjectCollection rows = new DynamicObjectCollection(t.type, null);
        for (DynamicObject o : Orm.load(t, filters, null, 0)) {
            rows.add(o);
        }
        return rows;
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return OrmDataSets.query(entityName, selectFields, filters, null);
    }

    public String genStringId(String entityName) {
        return DB.genStringId(entityName);
    }

    public String[] genStringIds(String entityName, int count) {
        return DB.genStringIds(entityName, count);
    }
}
