/*
 * Reads cloud data for the permission forms: apps grouped by cloud through the ORM query service,
 * and cloud ids, numbers and names read straight from t_meta_bizcloud on the metadata route. Names
 * come from the localized table for the current request language, and the cloud number is used
 * when that name is missing or blank. The methods share no state, and each one builds and returns
 * a fresh map.
 */
package kd.bos.permission.cache.helper;

import java.util.List;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.permbase.App;
import kd.bos.servicehelper.QueryServiceHelper;
import java.util.HashMap;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Helpers for the clouds (app groups).
 */
public class CloudHelper {

    private CloudHelper() {
    }

    /**
     * The apps (bos_devportal_bizapp) that pass the filters, grouped by their cloud, in app order.
     *
     * @return cloud id -> its apps (id, number, name)
     */
    public static Map<String, Set<App>> getCloudAppIdSetMap(QFilter[] filters) {
        // LinkedHashMap keeps clouds in the order their first app appears in the seq-sorted rows,
        // and LinkedHashSet keeps apps in seq order within each cloud.
        Map<String, Set<App>> result = new LinkedHashMap<>();
        DynamicObjectCollection apps = QueryServiceHelper.query("bos_devportal_bizapp", "id,number,name,bizcloud",
            filters, "seq");
        for (DynamicObject row : apps) {
            App app = new App();
            app.setAppId(row.getString("id"));
            app.setAppNumber(row.getString("number"));
            app.setAppName(row.getString("name"));
            result.computeIfAbsent(row.getString("bizcloud"), k -> new LinkedHashSet<>()).add(app);
        }
        return result;
    }

    /** 所有云的名称（当前语言）: cloud id → name (the number when it has no name). */
    public static Map<String, String> getAllCloudIdNameMap() {
        Map<String, String> result = new HashMap<>(16);
        // The LEFT JOIN keeps clouds that have no name row in the current language; for those,
        // fname is null and the number is used instead.
        String sql = "SELECT c.fid, c.fnumber, l.fname FROM t_meta_bizcloud c"
                + " LEFT JOIN t_meta_bizcloud_l l ON l.fid = c.fid AND l.flocaleid = ?";
        DB.query(DBRoute.meta, sql, new Object[]{RequestContext.get().getLang().name()}, rs -> {
            while (rs.next()) {
                String name = rs.getString("fname");
                result.put(rs.getString("fid"), name == null || name.trim().isEmpty() ? rs.getString("fnumber") : name);
            }
            return null;
        });
        return result;
    }

    /** 所有云的编码: cloud id → number. */
    public static Map<String, String> getCloudIdAndNum() {
        Map<String, String> result = new HashMap<>(16);
        DB.query(DBRoute.meta, "SELECT fid, fnumber FROM t_meta_bizcloud", new Object[0], rs -> {
            while (rs.next()) {
                result.put(rs.getString(1), rs.getString(2));
            }
            return null;
        });
        return result;
    }

    /** The cloud (number, name) of each of the apps, by app id. */
    public static Map<String, kd.bos.permission.cache.model.permbase.Cloud> getCloudMap(Set<String> appIds) {
        Map<String, kd.bos.permission.cache.model.permbase.Cloud> map = new HashMap<>(8);
        if (appIds == null || appIds.isEmpty()) {
            return map;
        }
        List<Object> params = new ArrayList<>();
        params.add(kd.bos.context.RequestContext.get().getLang().name());
        // The INNER JOIN leaves out apps whose cloud id has no cloud row, so those apps have no
        // key in the result.
        StringBuilder sql = new StringBuilder("SELECT app.fid, c.fnumber, l.fname FROM t_meta_bizapp app"
            + " INNER JOIN t_meta_bizcloud c ON c.fid = app.fbizcloudid"
            + " LEFT JOIN t_meta_bizcloud_l l ON l.fid = c.fid AND l.flocaleid = ? WHERE app.fid IN (");
        for (String appId : appIds) {
            // params already holds the language at index 0, so size 1 marks the first app id. For
            // ids {a, b} this writes "?" then ",?", giving "IN (?,?)" with params [lang, a, b].
            sql.append(params.size() == 1 ? "?" : ",?");
            params.add(appId);
        }
        sql.append(')');
        DB.query(DBRoute.meta, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                kd.bos.permission.cache.model.permbase.Cloud cloud = new kd.bos.permission.cache.model.permbase.Cloud();
                // The trimmed number is also the name whenever the localized name is null or
                // blank.
                String number = rs.getString(2).trim();
                String name = rs.getString(3);
                cloud.setCloudNumber(number);
                cloud.setCloudName(name == null || name.trim().isEmpty() ? number : name.trim());
                map.put(rs.getString(1).trim(), cloud);
            }
            return null;
        });
        return map;
    }
}
