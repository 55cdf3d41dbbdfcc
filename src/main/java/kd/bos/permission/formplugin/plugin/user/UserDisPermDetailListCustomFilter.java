/*
 * Adds the admin-charge user restriction to this list's base-data lookup. The filter is built from
 * the just-show-admin-charged setting and applies to the user field.
 */
package kd.bos.permission.formplugin.plugin.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.IBasedataController;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.util.PermFilterUtil;

public class UserDisPermDetailListCustomFilter implements IBasedataController {

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {

        boolean enableJustShowAdminCharged = PermCommonUtil.isEnableJustShowAdminCharged();
        // The two entries tell the utility which field to filter on and whether the setting is on.
        Map<String, Object> userParamMap = new HashMap<>(8);
        userParamMap.put("userField", "user");
        userParamMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged);
        QFilter userFilter = PermFilterUtil.getAdminChargeUserQfilter(userParamMap);
        // When the utility returns null, nothing is appended and the lookup stays unrestricted by
        // user.
        if (null != userFilter) {
            e.getQfilters().add(userFilter);
        }
    }
}
