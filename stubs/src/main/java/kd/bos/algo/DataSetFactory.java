// Replacement for the host platform's data-set engine: builds in-memory data sets from JDBC results or rows (for the data layer).
package kd.bos.algo;

import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.impl.Values;

/**
 * Not part of the platform's surface: the data layer (DB.queryDataSet, QueryServiceHelper,
 * ORM) calls these to hand out DataSets. All rows are read at once; the ResultSet is not closed.
 */
public final class DataSetFactory {

    private DataSetFactory() {
    }

    /** Columns named by their SQL labels (labels H2 upper-cased are lower-cased), typed by JDBC type. */
    public static DataSet fromResultSet(ResultSet rs) throws SQLException {
        return fromResultSet(rs, (String[]) null);
    }

    /** As fromResultSet(rs), but the columns get the given names (e.g. "user.name"), by position. */
    public static DataSet fromResultSet(ResultSet rs, String[] fieldNames) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        if (fieldNames != null && fieldNames.length != n) {
            throw new IllegalArgumentException("fromResultSet: " + fieldNames.length + " names for " + n + " columns");
        }
        Field[] fields = new Field[n];
        for (int i = 0; i < n; i++) {
            String name = fieldNames != null ? fieldNames[i] : label(md.getColumnLabel(i + 1));
            fields[i] = new Field(name, typeOf(md.getColumnType(i + 1)));
        }
        return new MemDataSet(new RowMeta(fields), readRows(rs, fields));
    }

    /** Columns taken by position and converted to the types of meta (as a DbInput reads them). */
    public static DataSet fromResultSet(ResultSet rs, RowMeta meta) throws SQLException {
        int n = rs.getMetaData().getColumnCount();
        if (n != meta.getFieldCount()) {
            throw new IllegalArgumentException("The query gives " + n + " columns but the RowMeta has "
                    + meta.getFieldCount() + ": " + meta);
        }
        return new MemDataSet(meta, readRows(rs, meta.getFields()));
    }

    /** A data set of the given rows (values are converted to the column types where lossless). */
    public static DataSet create(RowMeta meta, List<Object[]> rows) {
        Field[] fields = meta.getFields();
        List<Object[]> out = new ArrayList<>(rows.size());
        for (Object[] r : rows) {
            if (r.length != fields.length) {
                throw new IllegalArgumentException("create: a row of " + r.length + " values for " + meta);
            }
            Object[] o = new Object[fields.length];
            for (int i = 0; i < o.length; i++) {
                o[i] = Values.coerce(r[i], fields[i].getDataType());
            }
            out.add(o);
        }
        return new MemDataSet(meta, out);
    }

    private static List<Object[]> readRows(ResultSet rs, Field[] fields) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] r = new Object[fields.length];
            for (int i = 0; i < r.length; i++) {
                Object v = rs.getObject(i + 1);
                if (v instanceof Clob) {
                    Clob c = (Clob) v;
                    v = c.getSubString(1, (int) c.length());
                } else if (v instanceof java.time.LocalDateTime || v instanceof java.time.LocalDate
                        || v instanceof java.time.OffsetDateTime) {
                    v = Values.toDate(v);
                }
                r[i] = Values.coerce(v, fields[i].getDataType());
            }
            rows.add(r);
        }
        return rows;
    }

    private static String label(String l) {
        return l.equals(l.toUpperCase(Locale.ROOT)) ? l.toLowerCase(Locale.ROOT) : l;
    }

    /** The column type for a java.sql.Types code. */
    public static DataType typeOf(int sqlType) {
        switch (sqlType) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return DataType.StringType;
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return DataType.IntegerType;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return DataType.BooleanType;
            case Types.DATE:
                return DataType.DateType;
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TimestampType;
            default:
                return DataType.AnyType;
        }
    }
}
