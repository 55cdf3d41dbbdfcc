package kd.bos.permission.formplugin;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Check made by the permission module's own forms before they open: only super users and admins
 * may use them. A form that needs another check overrides {@link #preOpenPermForm}.
 */
public interface preOpenPermFormCheck {

    /**
     * Cancels the opening, with the reason, when the current user is neither a super user nor an
     * admin. An opening already cancelled stays cancelled.
     */
    default void preOpenPermForm(PreOpenFormEventArgs e) {
        if (e.isCancel()) {
            return;
        }
        long userId = RequestContext.get().getCurrUserId();
        if (PermissionServiceHelper.isSuperUser(userId) || new PermissionServiceImpl().isAdminUser(userId)) {
            return;
        }
        e.setCancel(true);
        e.setCancelMessage(ResManager.loadKDString("当前用户不是全功能用户，也不是管理员，不能使用此功能",
                "preOpenPermFormCheck_0", "bos-permission-formplugin"));
    }
}
