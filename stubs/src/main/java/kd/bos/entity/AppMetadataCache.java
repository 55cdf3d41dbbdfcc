// Stand-in for the host platform's app metadata cache, read from the app tables (t_meta_bizapp, t_meta_appmenu).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AppMetadataCache {

    /** The app's number, or null when there is no such app. */
    public static String getAppNumberById(String appId) {
        return DB.query(DBRoute.meta, "SELECT fnumber FROM t_meta_bizapp WHERE fid = ?", new Object[]{appId},
            rs -> rs.next() ? rs.getString(1).trim() : null);
    }

    /** The shown menus of every app, by app number, in menu order. */
    public static Map<String, List<AppMenuInfo>> getAllAppMenus() {
        Map<String, List<AppMenuInfo>> menus = new LinkedHashMap<>();
        String sql = "SELECT a.fnumber, m.fid, m.fformid, m.fparameter FROM t_meta_appmenu m"
            + " INNER JOIN t_meta_bizapp a ON a.fid = m.fbizappid WHERE m.fvisible = '1' ORDER BY a.fnumber, m.fseq";
        DB.query(DBRoute.meta, sql, new Object[0], rs -> {
            while (rs.next()) {
                menus.computeIfAbsent(rs.getString(1).trim(), k -> new ArrayList<>())
                    .add(new AppMenuInfo(rs.getString(2), rs.getString(3).trim(), rs.getString(4).trim()));
            }
            return null;
        });
        return menus;
    }

    /** The app of that id (null when there is no such app). */
    public static AppInfo getAppInfo(String appId) {
        for (AppInfo app : getAllAppInfo().values()) {
            if (app.getId().equals(appId) || app.getNumber().equals(appId)) {
                return app;
            }
        }
        return null;
    }

    /** Every app, by app number (id, number, cloud, whether every user may use it). */
    public static Map<String, AppInfo> getAllAppInfo() {
        Map<String, AppInfo> apps = new LinkedHashMap<>();
        DB.query(DBRoute.meta, "SELECT fid, fnumber, fbizcloudid, falluserapp, fseq FROM t_meta_bizapp ORDER BY fseq, fnumber",
            new Object[0], rs -> {
                while (rs.next()) {
                    AppInfo app = new AppInfo();
                    app.setId(rs.getString(1).trim());
                    app.setNumber(rs.getString(2).trim());
                    app.setCloudId(rs.getString(3).trim());
                    app.setAllUserApp("1".equals(rs.getString(4)));
                    app.setSeq((short) rs.getInt(5));
                    String name = DB.query(DBRoute.meta, "SELECT fname FROM t_meta_bizapp_l WHERE fid = ? AND flocaleid = ?",
                        new Object[]{app.getId(), kd.bos.context.RequestContext.get().getLang().name()},
                        r -> r.next() ? r.getString(1) : null);
                    app.setName(new kd.bos.dataentity.entity.LocaleString(name == null || name.trim().isEmpty()
                        ? app.getNumber() : name));
                    apps.put(app.getNumber(), app);
                }
                return null;
            });
        return apps;
    }
}
