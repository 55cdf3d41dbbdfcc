// Replacement for the host platform's developer-portal app service: the apps' menus and forms from the app tables.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.devportal.AppMenuElement;

public class BizAppServiceHelp {

    /** Every menu of the app (shown or not), in menu order. */
    public static List<AppMenuElement> getAllAppMenusByAppID(String appId) {
        List<AppMenuElement> menus = new ArrayList<>();
        RequestContext rc = RequestContext.get();
        String lang = rc == null || rc.getLang() == null ? "zh_CN" : rc.getLang().name();
        DB.query(DBRoute.meta, "SELECT m.fid, m.fformid, m.fparameter, m.fvisible, l.fname FROM t_meta_appmenu m"
            + " LEFT JOIN t_meta_formdesign_l l ON l.fid = m.fformid AND l.flocaleid = ? WHERE m.fbizappid = ?"
            + " ORDER BY m.fseq", new Object[]{lang, appId}, rs -> {
                while (rs.next()) {
                    String formName = rs.getString(5);
                    menus.add(new AppMenuElement(rs.getString(1), rs.getString(2).trim(), rs.getString(3).trim(),
                        rs.getString(4), formName == null ? rs.getString(2).trim() : formName.trim()));
                }
                return null;
            });
        return menus;
    }

    /** The ids of the forms the app's menus open. */
    public static List<String> getFormsIdByAppId(String appId) {
        List<String> formIds = new ArrayList<>();
        DB.query(DBRoute.meta, "SELECT DISTINCT fformid FROM t_meta_appmenu WHERE fbizappid = ? AND fformid <> ' '",
            new Object[]{appId}, rs -> {
                while (rs.next()) {
                    formIds.add(rs.getString(1).trim());
                }
                return null;
            });
        return formIds;
    }

    /** The app a form (entity) belongs to: its design's app (t_meta_entitydesign), or null. */
    public static String getAppIdByFormNum(String formNum) {
        return kd.bos.db.DB.query(kd.bos.db.DBRoute.meta,
            "SELECT fbizappid FROM t_meta_entitydesign WHERE fnumber = ? OR fid = ?", new Object[]{formNum, formNum},
            rs -> rs.next() ? rs.getString(1).trim() : null);
    }
}
