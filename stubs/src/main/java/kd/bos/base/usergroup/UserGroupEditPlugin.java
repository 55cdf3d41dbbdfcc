// Stand-in for the host platform's user group edit plug-in: a new group takes its parent group and classification from the opener.
package kd.bos.base.usergroup;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A new user group (bos_usrgrp) opened with the custom parameter FormShowParameter_parentGroup
 * (a group id) starts under that group and in its classification; FormShowParameter_usrGrpStd
 * names the classification; without either it is in the default classification 未分类.
 */
public class UserGroupEditPlugin extends AbstractFormPlugin {

    private static final long DEFAULT_STD = 1404221671421785088L;

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        Object parentParam = fsp.getCustomParam("FormShowParameter_parentGroup");
        Object stdParam = fsp.getCustomParam("FormShowParameter_usrGrpStd");
        Long std = null;
        if (parentParam != null && !parentParam.toString().trim().isEmpty()) {
            DynamicObject parent = BusinessDataServiceHelper.loadSingle(Long.valueOf(parentParam.toString().trim()), "bos_usrgrp");
            if (parent != null) {
                getModel().setValue("parent", parent);
                DynamicObject parentStd = parent.getDynamicObject("usrgrpstd");
                if (parentStd != null) {
                    std = Long.valueOf(parentStd.getPkValue().toString());
                }
            }
        }
        if (std == null && stdParam != null && stdParam.toString().matches("\\d+")) {
            std = Long.valueOf(stdParam.toString());
        }
        DynamicObject stdObject = BusinessDataServiceHelper.loadSingle(std == null ? DEFAULT_STD : std,
            "perm_usergroupstandard");
        if (stdObject != null) {
            getModel().setValue("usrgrpstd", stdObject);
        }
        getModel().setDataChanged(false);
    }
}
