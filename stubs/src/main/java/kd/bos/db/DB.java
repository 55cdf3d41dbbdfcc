// Replacement for the host platform's database access: runs the code's SQL, with its parameters, on the one H2 database.
package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetFactory;
import kd.bos.host.Database;

public class DB {

    /** Ids handed out by the id generators: one increasing counter for every table. */
    private static final AtomicLong NEXT_ID = new AtomicLong(10000000000001L);

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        // The route is ignored: every statement runs on the one H2 connection, whereas the
        // platform picks the database by the route.
        Connection c = Database.connection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw failure(sql, e);
        }
    }

    /** All rows of the query as an in-memory data set (columns named by their SQL labels). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object... params) {
        return query(route, sql, params, DataSetFactory::fromResultSet);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Connection c = Database.connection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            bind(ps, params);
            return ps.execute();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        if (paramsList == null || paramsList.isEmpty()) {
            return new int[0];
        }
        Connection c = Database.connection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = NEXT_ID.getAndIncrement();
        }
        return ids;
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[Math.max(count, 0)];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = String.valueOf(NEXT_ID.getAndIncrement());
        }
        return ids;
    }

    public static String genStringId(String tableName) {
        return String.valueOf(NEXT_ID.getAndIncrement());
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, toJdbc(params[i]));
        }
    }

    private static Object toJdbc(Object v) {
        if (v instanceof Boolean) {
            return ((Boolean) v) ? "1" : "0";
        }
        if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof java.sql.Timestamp)
                && !(v instanceof java.sql.Time)) {
            return new java.sql.Timestamp(((java.util.Date) v).getTime());
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static IllegalStateException failure(String sql, Exception e) {
        return new IllegalStateException("SQL failed: " + e.getMessage() + "\n  SQL: " + sql, e);
    }
}
