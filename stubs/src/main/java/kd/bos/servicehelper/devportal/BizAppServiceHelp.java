// Replacement for the host platform's developer-portal app service: the apps' menus and forms from the app tables.
package kd.bos.servicehelper.devportal;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.devportal.AppMenuElement;

public class BizAppServiceHelp {

    /** Every menu of the app (shown or not), in menu order. */
    public static List<AppMenuElement> getAllAppMenusByAppID(String appId) {
        List<AppMenuElement> menus = new ArrayList<>();
        DB.query(DBRoute.meta, "SELECT fid, fformid, fparameter, fvisible FROM t_meta_appmenu WHERE fbizappid = ?"
            + " ORDER BY fseq", new Object[]{appId}, rs -> {
                while (rs.next()) {
                    menus.add(new AppMenuElement(rs.getString(1), rs.getString(2).trim(), rs.getString(3).trim(),
                        rs.getString(4)));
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
}
