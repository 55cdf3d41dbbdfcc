/*
 * Narrows the roles offered in a base-data picker: buildBaseDataCoreFilter reads the dimension and
 * app numbers from the list's custom show parameters, adds the common-role filter built from them,
 * excludes one role group, then adds a dimension-type and user filter whose field names and
 * admin-charged switch are handed to PermFilterUtil.
 */
package kd.bos.permission.formplugin.plugin.userrole;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.IBasedataController;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.util.PermFilterUtil;

public class UserRoleListCustomFilter implements IBasedataController {

    @Override
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {

        // 按维度和应用过滤可选角色
        Map<String, Object> roleParamMap = new HashMap<>(8);
        roleParamMap.put("dimType", e.getListShowParameter().getCustomParam("FormShowParam_dimension"));
        roleParamMap.put("filterAppNumsStr", e.getListShowParameter().getCustomParam("FormShowParam_appNum"));
        roleParamMap.put("roleIdField", "role");
        // Either helper may return null, in which case nothing is added for that step and the list
        // is not narrowed on that criterion.
        QFilter roleFilter = PermFilterUtil.getComRoleQfilter(roleParamMap);
        if (null != roleFilter) {
            e.getQfilters().add(roleFilter);
        }

        // 排除指定角色分组
        e.addQFilter(new QFilter("role.group", "!=", "3G8DIP1FPT8X"));

        // 按维度类型和用户过滤数据
        boolean enableJustShowAdminCharged = PermCommonUtil.isEnableJustShowAdminCharged();
        Map<String, Object> paramMap = new HashMap<>(8);
        // These keys name this list's columns for dimension type, dimension id and user, so the
        // helper builds its condition against this entity's fields.
        paramMap.put("dimTypeField", "itemclasstypefield");
        paramMap.put("dimIdField", "itemclass");
        paramMap.put("userField", "user");
        paramMap.put("enableJustShowAdminCharged", enableJustShowAdminCharged);
        QFilter dimTypeUserDataQfilter = PermFilterUtil.getDimTypeUserDataQfilter(paramMap);
        if (null != dimTypeUserDataQfilter) {
            e.getQfilters().add(dimTypeUserDataQfilter);
        }

    }
}
