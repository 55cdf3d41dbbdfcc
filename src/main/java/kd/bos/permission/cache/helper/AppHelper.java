package kd.bos.permission.cache.helper;

import kd.bos.util.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import java.util.Collection;

/**
 * Helpers for the apps the permission forms run in.
 */
public class AppHelper {

    /** 权限管理应用 */
    private static final String PERM_APP_ID = "0XWTKVOQW+ML";

    private AppHelper() {
    }

    /**
     * 当前应用
     *
     * @param formNum the form the operation comes from
     * @param appId   the app the form was opened in, if known
     * @return that app; otherwise the permission management app, to which the permission forms
     *         belong
     */
    public static String getCurAppId(String formNum, String appId) {
        return StringUtils.isNotBlank(appId) ? appId : PERM_APP_ID;
    }

    /**
     * 应用所属的云
     *
     * @param appIds 应用id
     * @return app id → the app (bos_devportal_bizapp) with its cloud loaded ("bizcloud"); apps
     *         that do not exist are left out
     */
    public static Map<String, DynamicObject> getCloudMap(List<String> appIds) {
        Map<String, DynamicObject> cloudMap = new HashMap<>(16);
        if (appIds == null || appIds.isEmpty()) {
            return cloudMap;
        }
        Map<Object, DynamicObject> apps = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
                "id,number,name,bizcloud", new QFilter[]{new QFilter("id", "in", appIds)});
        for (Map.Entry<Object, DynamicObject> app : apps.entrySet()) {
            cloudMap.put(String.valueOf(app.getKey()), app.getValue());
        }
        return cloudMap;
    }

    /**
     * 应用及其关联应用（原应用与扩展应用）
     *
     * @param appIds 应用id
     * @return the given ids with the original app of each extension app and the extension apps of
     *         each original app
     */
    public static Set<String> getAppId(Set<String> appIds) {
        Set<String> result = new HashSet<>(16);
        if (appIds == null || appIds.isEmpty()) {
            return result;
        }
        List<Object> params = new ArrayList<>();
        StringBuilder in = new StringBuilder();
        for (String appId : appIds) {
            if (StringUtils.isBlank(appId)) {
                continue;
            }
            result.add(appId);
            in.append(in.length() == 0 ? "?" : ",?");
            params.add(appId);
        }
        if (params.isEmpty()) {
            return result;
        }
        List<Object> all = new ArrayList<>(params);
        all.addAll(params);
        String sql = "SELECT fid, fmasterid FROM t_meta_bizapp WHERE (fid IN (" + in + ") OR fmasterid IN (" + in
                + ")) AND fmasterid <> ' '";
        DB.query(DBRoute.meta, sql, all.toArray(), rs -> {
            while (rs.next()) {
                result.add(rs.getString("fid"));
                result.add(rs.getString("fmasterid"));
            }
            return null;
        });
        return result;
    }

    /**
     * 应用名称（当前语言）
     *
     * @param appIds 应用id
     * @return app id → name in the current language (the app's number when it has no name)
     */
    public static Map<String, String> getAllAppIdNameMap(Set<String> appIds) {
        Map<String, String> names = new HashMap<>(16);
        if (appIds == null || appIds.isEmpty()) {
            return names;
        }
        List<Object> params = new ArrayList<>();
        params.add(RequestContext.get().getLang().name());
        StringBuilder in = new StringBuilder();
        for (String appId : appIds) {
            in.append(in.length() == 0 ? "?" : ",?");
            params.add(appId);
        }
        String sql = "SELECT a.fid, a.fnumber, l.fname FROM t_meta_bizapp a LEFT JOIN t_meta_bizapp_l l"
                + " ON l.fid = a.fid AND l.flocaleid = ? WHERE a.fid IN (" + in + ")";
        DB.query(DBRoute.meta, sql, params.toArray(), rs -> {
            while (rs.next()) {
                String name = rs.getString("fname");
                names.put(rs.getString("fid"), StringUtils.isBlank(name) ? rs.getString("fnumber") : name);
            }
            return null;
        });
        return names;
    }

    /**
     * 应用元数据
     *
     * @param appIdOrNumber 应用id或编码
     * @return the app (id, number, cloud); null when there is no such app
     */
    public static AppInfo getMetaAppInfo(String appIdOrNumber) {
        if (StringUtils.isBlank(appIdOrNumber)) {
            return null;
        }
        String sql = "SELECT fid, fnumber, fbizcloudid, falluserapp FROM t_meta_bizapp WHERE fid = ? OR fnumber = ?"
                + " ORDER BY CASE WHEN fid = ? THEN 0 ELSE 1 END";
        return DB.query(DBRoute.meta, sql, new Object[]{appIdOrNumber, appIdOrNumber, appIdOrNumber}, rs -> {
            if (!rs.next()) {
                return null;
            }
            AppInfo app = new AppInfo();
            app.setId(rs.getString("fid"));
            app.setNumber(rs.getString("fnumber"));
            app.setCloudId(rs.getString("fbizcloudid"));
            app.setAllUserApp("1".equals(rs.getString("falluserapp")));
            return app;
        });
    }

    /**
     * 扩展应用与原始应用的关系
     *
     * @return app id -> its original app, for every app with a master: an extension app gives the
     *         app it extends, an original app (its own master) gives itself
     */
    public static Map<String, String> getExtAppAndOrgnlAppRel() {
        Map<String, String> result = new HashMap<>(16);
        DB.query(DBRoute.meta, "SELECT fid, fmasterid FROM t_meta_bizapp WHERE fmasterid <> ' '",
            new Object[0], rs -> {
                while (rs.next()) {
                    result.put(rs.getString(1).trim(), rs.getString(2).trim());
                }
                return null;
            });
        return result;
    }

    /**
     * 扩展应用与原始应用的关系
     *
     * @param appIds          the apps wanted; null: all
     * @param includeOriginal whether an original app maps to itself as well
     * @return app id → the original app it extends (or itself)
     */
    public static Map<String, String> getExtAppAndOrgnlAppRel(Collection<String> appIds, boolean includeOriginal) {
        Map<String, String> result = new HashMap<>(16);
        DB.query(DBRoute.meta, "SELECT fid, fmasterid FROM t_meta_bizapp", new Object[0], rs -> {
            while (rs.next()) {
                String id = rs.getString(1).trim();
                String master = rs.getString(2) == null ? "" : rs.getString(2).trim();
                if (appIds != null && !appIds.contains(id)) {
                    continue;
                }
                if (!master.isEmpty() && !master.equals(id)) {
                    result.put(id, master);
                } else if (includeOriginal) {
                    result.put(id, id);
                }
            }
            return null;
        });
        return result;
    }

    /** 所有应用的编码: app id → number. */
    public static Map<String, String> getAllAppIdNumberMap() {
        Map<String, String> result = new HashMap<>(16);
        DB.query(DBRoute.meta, "SELECT fid, fnumber FROM t_meta_bizapp", new Object[0], rs -> {
            while (rs.next()) {
                result.put(rs.getString(1), rs.getString(2));
            }
            return null;
        });
        return result;
    }

    /** 所有应用的名称（当前语言）: app id → name (the number when it has no name). */
    public static Map<String, String> getAllAppIdNameMap() {
        return getAllAppIdNameMap(new HashSet<>(getAllAppIdNumberMap().keySet()));
    }

    /**
     * The apps whose number (field "number") or id (any other field) is one of the values, by that
     * value.
     */
    public static Map<String, Set<kd.bos.permission.model.perm.App>> getAppMap(Set<String> values, String field) {
        Map<String, Set<kd.bos.permission.model.perm.App>> map = new HashMap<>(8);
        if (values == null || values.isEmpty()) {
            return map;
        }
        String column = "number".equals(field) ? "fnumber" : "fid";
        StringBuilder sql = new StringBuilder("SELECT fid, ").append(column).append(" FROM t_meta_bizapp WHERE ")
            .append(column).append(" IN (");
        List<Object> params = new ArrayList<>(values);
        for (int i = 0; i < params.size(); i++) {
            sql.append(i == 0 ? "?" : ",?");
        }
        sql.append(')');
        DB.query(DBRoute.meta, sql.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                kd.bos.permission.model.perm.App app = new kd.bos.permission.model.perm.App();
                app.setId(rs.getString(1).trim());
                map.computeIfAbsent(rs.getString(2).trim(), k -> new HashSet<>(2)).add(app);
            }
            return null;
        });
        return map;
    }

    /**
     * The order of an app among the trees' lines: the app's seq from the app metadata when the app
     * is known there, else the seq read from the database; "0" when empty.
     */
    public static String getAppSeqStr(Map<String, AppInfo> allAppInfo, String dbSeq, String appNum) {
        String seq = dbSeq;
        AppInfo appInfo = allAppInfo == null || appNum == null ? null : allAppInfo.get(appNum);
        if (appInfo != null) {
            seq = appInfo.getSeq() == null ? "0" : appInfo.getSeq().toString();
        }
        return StringUtils.isEmpty(seq) ? "0" : seq.trim();
    }
}
