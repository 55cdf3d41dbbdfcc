/*
 * Loads every industry into an id-to-name map from one query, naming each in the request's
 * language (zh_CN without a context or language) or, lacking that, by its trimmed number.
 */
package kd.bos.permission.cache.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 行业信息
 */
public class IndustryHelper {

    private IndustryHelper() {
    }

    /**
     * @return industry id -> name in the current language (the number when there is no name)
     */
    public static Map<Long, String> getAllIndustryInfo() {
        RequestContext rc = RequestContext.get();
        String lang = rc == null || rc.getLang() == null ? "zh_CN" : rc.getLang().name();
        Map<Long, String> result = new LinkedHashMap<>();
        // The LEFT JOIN keeps industries without a row in that locale, whose name then reads null;
        // ordering by number fixes the LinkedHashMap's iteration order.
        String sql = "SELECT i.fid, i.fnumber, l.fname FROM t_bd_industry i LEFT JOIN t_bd_industry_l l"
            + " ON l.fid = i.fid AND l.flocaleid = ? ORDER BY i.fnumber";
        DB.query(DBRoute.base, sql, new Object[]{lang}, rs -> {
            while (rs.next()) {
                String name = rs.getString(3);
                result.put(rs.getLong(1), name == null ? rs.getString(2).trim() : name.trim());
            }
            return null;
        });
        return result;
    }
}
