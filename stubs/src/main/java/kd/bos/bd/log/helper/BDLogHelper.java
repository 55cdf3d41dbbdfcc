// Replacement for the host platform's business-log service: writes the entries into the log table of their type.
package kd.bos.bd.log.helper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.Database;

/**
 * Each entry becomes one row: field "x" goes to column "fx" of the type's table, fields without a
 * column are left out, and the row gets a new fid. Entries are written at once (also when the
 * caller allows them to be written later).
 */
public class BDLogHelper {

    private BDLogHelper() {
    }

    public static void addBDLog(BDLogInfo info) {
        if (info == null || info.getLogs() == null || info.getLogs().isEmpty()) {
            return;
        }
        String table = tableOf(info.getLogType());
        Set<String> columns = columns(table);
        for (Map<String, Object> log : info.getLogs()) {
            List<String> names = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            names.add("fid");
            values.add(DB.genLongIds(table, 1)[0]);
            // who and when: the log service stamps each entry
            if (columns.contains("fop_user_id") && !log.containsKey("op_user_id")
                    && kd.bos.context.RequestContext.get() != null) {
                names.add("fop_user_id");
                values.add(kd.bos.context.RequestContext.get().getCurrUserId());
            }
            if (columns.contains("fop_time") && !log.containsKey("op_time")) {
                names.add("fop_time");
                values.add(new java.sql.Timestamp(System.currentTimeMillis()));
            }
            for (Map.Entry<String, Object> field : log.entrySet()) {
                String column = "f" + field.getKey().toLowerCase(Locale.ROOT);
                // a field without a value keeps the column's default
                if (!"fid".equals(column) && columns.contains(column) && field.getValue() != null) {
                    names.add(column);
                    values.add(field.getValue());
                }
            }
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (");
            sql.append(String.join(", ", names)).append(") VALUES (");
            for (int i = 0; i < names.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
            }
            sql.append(')');
            DB.execute(DBRoute.log, sql.toString(), values.toArray());
        }
    }

    private static String tableOf(String logType) {
        if (EnumBDLogType.PERM.getType().equals(logType)) {
            return "t_perm_log";
        }
        throw new IllegalArgumentException("unknown business log type " + logType);
    }

    private static Set<String> columns(String table) {
        Set<String> columns = new LinkedHashSet<>();
        try {
            Connection connection = Database.connection();
            DatabaseMetaData meta = connection.getMetaData();
            for (String name : new String[]{table, table.toUpperCase(Locale.ROOT)}) {
                try (ResultSet rs = meta.getColumns(null, null, name, null)) {
                    while (rs.next()) {
                        columns.add(rs.getString("COLUMN_NAME").toLowerCase(Locale.ROOT));
                    }
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("cannot read the columns of " + table, e);
        }
        return columns;
    }
}
