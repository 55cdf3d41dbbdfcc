// Replacement for the host platform's ORM data-set queries: flat entity query rows handed out as in-memory data sets.
package kd.bos.host.data;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetFactory;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;

public final class OrmDataSets {

    private OrmDataSets() {
    }

    public static DataSet query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        Orm.Rows r = Orm.queryRows(Orm.stored(entityName), selectFields, filters, orderBy, 0);
        Field[] fields = new Field[r.keys.size()];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Field(r.keys.get(i), type(r.kinds.get(i)));
        }
        return DataSetFactory.create(new RowMeta(fields), r.rows);
    }

    private static DataType type(String kind) {
        switch (kind) {
            case "long":
                return DataType.LongType;
            case "int":
                return DataType.IntegerType;
            case "decimal":
                return DataType.BigDecimalType;
            case "boolean":
                return DataType.BooleanType;
            case "date":
                return DataType.TimestampType;
            default:
                return DataType.StringType;
        }
    }
}
