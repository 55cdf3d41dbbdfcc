package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.framework.gray.GrayStrategy;
import kd.bos.util.StringUtils;

/**
 * Apps and forms in gray release, as the gray-release strategy of the host reports them.
 */
public class PermGrayHelper {

    private PermGrayHelper() {
    }

    /** The apps that are in a gray group. */
    public static List<AppInfo> loadGrayAppInfoList() {
        List<AppInfo> list = new ArrayList<>();
        for (AppInfo app : AppMetadataCache.getAllAppInfo().values()) {
            if (StringUtils.isNotEmpty(GrayStrategy.getAppGroup(app.getNumber()))) {
                list.add(app);
            }
        }
        return list;
    }

    /** The forms (main entities) of the apps in the gray group. */
    public static List<FormConfig> loadGrayFormConfigList(String appGroup) {
        List<FormConfig> list = new ArrayList<>();
        if (StringUtils.isEmpty(appGroup)) {
            return list;
        }
        for (AppInfo app : loadGrayAppInfoList()) {
            if (!appGroup.equals(GrayStrategy.getAppGroup(app.getNumber()))) {
                continue;
            }
            List<String> entityNums = DB.query(DBRoute.meta,
                "SELECT fnumber FROM t_meta_entitydesign WHERE fbizappid = ? AND ftype = '0' ORDER BY fnumber",
                new Object[]{app.getId()}, rs -> {
                    List<String> nums = new ArrayList<>();
                    while (rs.next()) {
                        nums.add(rs.getString(1));
                    }
                    return nums;
                });
            for (String entityNum : entityNums) {
                FormConfig config = FormMetadataCache.getFormConfig(entityNum);
                if (config != null) {
                    list.add(config);
                }
            }
        }
        return list;
    }

    /** The app of that number among the apps, or null. */
    public static AppInfo findGrayAppInfoByNum(String appNumber, List<AppInfo> apps) {
        if (apps == null || appNumber == null) {
            return null;
        }
        for (AppInfo app : apps) {
            if (appNumber.equals(app.getNumber())) {
                return app;
            }
        }
        return null;
    }

    /** The gray app of that id, or null. */
    public static AppInfo findGrayAppInfoById(String appId) {
        for (AppInfo app : loadGrayAppInfoList()) {
            if (app.getId() != null && app.getId().equals(appId)) {
                return app;
            }
        }
        return null;
    }
}
