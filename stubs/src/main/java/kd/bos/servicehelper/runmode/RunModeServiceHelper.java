// Replacement for the host platform's run-mode service: the run-mode black list of clouds, apps and entities (t_bas_runmodeblacklist).
package kd.bos.servicehelper.runmode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

/**
 * Black lists given as SQL text are quoted, comma-separated lists ("'a','b'"); empty text when the
 * list is empty.
 */
public class RunModeServiceHelper {

    public static String getCloudIdsFromBlackList() {
        return quoted(values("SELECT DISTINCT fcloudid FROM t_bas_runmodeblacklist WHERE fcloudid <> ' '"));
    }

    public static String getAppIdFromBlacklist() {
        return quoted(values("SELECT DISTINCT fappid FROM t_bas_runmodeblacklist WHERE fappid <> ' '"
            + " AND fentitynum = ' '"));
    }

    /** The black-listed entity numbers of the app (by app number). */
    public static String getEntityNumFromBlacklist(String appNumber) {
        return quoted(values("SELECT DISTINCT b.fentitynum FROM t_bas_runmodeblacklist b INNER JOIN t_meta_bizapp a"
            + " ON a.fid = b.fappid WHERE a.fnumber = ? AND b.fentitynum <> ' '", appNumber));
    }

    /** The filters plus "field not in the black-listed clouds" (unchanged when the list is empty). */
    public static QFilter[] getCloudIdBlacklistFilters(QFilter[] filters, String field) {
        return withNotIn(filters, field,
            values("SELECT DISTINCT fcloudid FROM t_bas_runmodeblacklist WHERE fcloudid <> ' '"));
    }

    /** The filters plus "field not in the black-listed apps" (unchanged when the list is empty). */
    public static QFilter[] getAppIdBlacklistFilters(QFilter[] filters, String field) {
        return withNotIn(filters, field, values("SELECT DISTINCT fappid FROM t_bas_runmodeblacklist"
            + " WHERE fappid <> ' ' AND fentitynum = ' '"));
    }

    private static QFilter[] withNotIn(QFilter[] filters, String field, List<String> ids) {
        List<QFilter> list = new ArrayList<>(filters == null ? new ArrayList<>() : Arrays.asList(filters));
        if (!ids.isEmpty()) {
            list.add(new QFilter(field, "not in", ids));
        }
        return list.toArray(new QFilter[0]);
    }

    private static List<String> values(String sql, Object... params) {
        List<String> values = new ArrayList<>();
        DB.query(DBRoute.base, sql, params, rs -> {
            while (rs.next()) {
                values.add(rs.getString(1).trim());
            }
            return null;
        });
        return values;
    }

    private static String quoted(List<String> values) {
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            sb.append(sb.length() == 0 ? "" : ",").append('\'').append(v.replace("'", "''")).append('\'');
        }
        return sb.toString();
    }
}
