/*
 * Guards the opening of selected permission forms and lists, and re-checks every operation on a
 * form once it is open. preOpenForm walks fixed id lists in order: forms reserved for user 10,
 * then forms for full-function users or super administrators, then a full-function shortcut, then
 * forms denied to everyone else, and finally a per-list permission item looked up through the
 * enum. Any refusal cancels the open with a localized message. beforeDoOperation repeats only the
 * full-function shortcut and the enum check, using the view's own show parameter, and cancels the
 * operation with an error notification.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.MultiLangEnumBridge;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class UrlCheckPermPlugin extends AbstractFormPlugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        long currUserId = RequestContext.get().getCurrUserId();
        //高危菜单列表
        Object eSource = e.getSource();
        // The restricted lists are tested before the full-function shortcut, so a full-function
        // user other than 10 is still refused a form on the user-10 list.
        if (eSource instanceof ListShowParameter) {
            List<String> onlyCosmicHasPermList = getOnlyCosmicHasPermList();
            String billFormId = ((ListShowParameter) eSource).getBillFormId();
            if (onlyCosmicHasPermList.contains(billFormId)) {
                // 10：cosmic
                if (currUserId == 10L) {
                    return;
                }
                e.setCancel(true);
                e.setCancelMessage(UrlCheckPermEnum.ONLYCOSMICHASPERM.noPermMes);
                return;
            }
            List<String> superUserOrSuperAdminHasPermList = getSuperUserOrSuperAdminHasPermList();
            // A form on this list is decided here alone: allowed users return at once and skip the
            // later no-perm and enum checks.
            if (superUserOrSuperAdminHasPermList.contains(billFormId)) {
                // 全功能用户判断
                boolean superUser = PermissionServiceHelper.isSuperUser(currUserId);
                // 后台超级管理员判断
                boolean superAdminUser = PermissionServiceHelper.isAdminUser(currUserId, "10");
                // 两个都不是
                if (!superUser && !superAdminUser) {
                    e.setCancel(true);
                    e.setCancelMessage(UrlCheckPermEnum.SUPERUSERORSUPERADMINHASPERM.noPermMes);
                    return;
                }
                return;
            }
        }
        //高危菜单列表
        if (eSource instanceof BaseShowParameter) {
            List<String> onlyCosmicHasPermList = getOnlyCosmicHasPermList();
            BaseShowParameter baseShowParameter = (BaseShowParameter) eSource;
            String formId = baseShowParameter.getFormId();
            if (onlyCosmicHasPermList.contains(formId)) {
                // 10：cosmic
                if (currUserId == 10L) {
                    return;
                }
                e.setCancel(true);
                e.setCancelMessage(UrlCheckPermEnum.ONLYCOSMICHASPERM.noPermMes);
                return;
            }
            List<String> superUserOrSuperAdminHasPermList = getSuperUserOrSuperAdminHasPermList();
            if (superUserOrSuperAdminHasPermList.contains(formId)) {
                // 全功能用户判断
                boolean superUser = PermissionServiceHelper.isSuperUser(currUserId);
                // 后台超级管理员判断
                boolean superAdminUser = PermissionServiceHelper.isAdminUser(currUserId, "10");
                // 两个都不是
                if (!superUser && !superAdminUser) {
                    e.setCancel(true);
                    e.setCancelMessage(UrlCheckPermEnum.SUPERUSERORSUPERADMINHASPERM.noPermMes);
                    return;
                }
                return;

            }
        }
        //全功能用户
        if (PermCommonUtil.isSuperUser(currUserId)) {
            return;
        }
        if (eSource instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) eSource;
            boolean lookUp = listShowParameter.isLookUp();
            //查找模式, 不用测全功能权限
            if (lookUp) {
                return;
            }
            List<String> noPermList = getNoPermList();
            String billFormId = ((ListShowParameter) eSource).getBillFormId();
            if (noPermList.contains(billFormId)) {
                e.setCancel(true);
                e.setCancelMessage(UrlCheckPermEnum.NOPERM.noPermMes);
                return;
            }
        }
        //调用了BaseShowParameter的showform
        if (eSource instanceof BaseShowParameter) {
            BaseShowParameter baseShowParameter = (BaseShowParameter) eSource;
            List<String> noPermList = getNoPermList();
            String formId = baseShowParameter.getFormId();
            if (noPermList.contains(formId)) {
                e.setCancel(true);
                e.setCancelMessage(UrlCheckPermEnum.NOPERM.noPermMes);
                return;
            }
        }
        // FormShowParameter is checked as well, so a source typed only as FormShowParameter also
        // meets the no-perm list.
        if (eSource instanceof FormShowParameter) {
            FormShowParameter formShowParameter = (FormShowParameter) eSource;
            List<String> noPermList = getNoPermList();
            String formId = formShowParameter.getFormId();
            if (noPermList.contains(formId)) {
                e.setCancel(true);
                e.setCancelMessage(UrlCheckPermEnum.NOPERM.noPermMes);
                return;
            }
        }

        // Only a ListShowParameter source can map to a constant that has a permission item; every
        // other source resolves to HASPERM and passes.
        UrlCheckPermEnum urlCheckPermEnum = UrlCheckPermEnum.returnEnumType(e.getSource());
        if (!urlCheckPermEnum.hasPerm()) {
            e.setCancel(true);
            e.setCancelMessage(urlCheckPermEnum.noPermMes());
            return;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        long currUserId = RequestContext.get().getCurrUserId();
        //全功能用户
        if (PermCommonUtil.isSuperUser(currUserId)) {
            return;
        }
        // Uses the view's own show parameter, so for a list opened as perm_userrole each operation
        // re-runs the same perm_role check as at open time.
        UrlCheckPermEnum urlCheckPermEnum = UrlCheckPermEnum.returnEnumType(this.getView().getFormShowParameter());
        if (!urlCheckPermEnum.hasPerm()) {
            args.setCancel(true);
            this.getView().showErrorNotification(urlCheckPermEnum.noPermMes());
        }
    }


    /**
     * 这些单据只有cosmic才能访问
     */
    private static List<String> getOnlyCosmicHasPermList() {
        // Each call builds a fresh list; contains matches ids exactly, case included.
        List<String> list = new ArrayList<>();
        list.add("perm_useradmintags");
        return  list;
    }

    /**
     * 这些单据只有全功能用户或超级管理员才能访问
     */
    private static List<String> getSuperUserOrSuperAdminHasPermList() {
        // Ids here pass for a super administrator even if that user is not full-function, for
        // example perm_rolefuncperm.
        List<String> list = new ArrayList<>();
        list.add("permlog_busitype");
        list.add("perm_admingroupfunperm");
        list.add("perm_admingroupbizunit");
        list.add("perm_admingrouporg");
        list.add("perm_admingroupadduser");
        list.add("perm_admingroupapp");
        list.add("perm_rolefuncperm");

        return  list;
    }

    /**
     * 这些单据非全功能用户不允许访问
     */
    private static List<String> getNoPermList() {
        // Checked only after the full-function shortcut, so these ids are closed to every other
        // user unless a list is opened in lookup mode.
        List<String> list = new ArrayList<>();
        list.add("bos_usergrouptype");
        list.add("perm_admin");
        list.add("perm_bizobjapp");
        list.add("perm_disfunperm");
        list.add("perm_disfunperm_multype");
        list.add("perm_userfieldperm");
        list.add("perm_rolegroup");
        list.add("perm_fieldperm");
        return  list;
    }

    /**
     * 用枚举取巧
     */
    private enum UrlCheckPermEnum {
        HASPERM(true, ""),
        NOPERM(false, new MultiLangEnumBridge("当前用户不是全功能用户，无权访问。", "UrlCheckPermPlugin_0", "bos-permission-formplugin").loadKDString()),
        ONLYCOSMICHASPERM(false, new MultiLangEnumBridge("当前用户不是cosmic，无权访问。", "UrlCheckPermPlugin_1", "bos-permission-formplugin").loadKDString()),
        SUPERUSERORSUPERADMINHASPERM(false, new MultiLangEnumBridge("当前用户不是全功能用户或超级管理员，无权访问。", "UrlCheckPermPlugin_2", "bos-permission-formplugin").loadKDString()),
        PERM_USERROLE("perm_role", "80513208000000ac"),
        PERM_USERROLE_MULTYPE("perm_role", "80513208000000ac"),
        PERM_ROLEPERM("perm_role", "4715a0df000000ac"),
        PERM_ROLEDATAPERM("perm_role", "4715a0df000000ac"),
        PERM_ROLEFIELDPERM("perm_role", "4715a0df000000ac"),
        BOS_USERGROUP("bos_usrgrp", "47150e89000000ac"),
        PERM_USERBIZROLE("perm_busirole", "47150e89000000ac");

        /**
         * Fixed verdict, read only when entNum is null.
         */
        private final boolean hasPerm;
        private final String noPermMes;
        /**
         * Null marks a fixed-verdict constant; otherwise this is the entity whose permission item
         * is checked.
         */
        private final String entNum;
        private final String permItemId;

        private UrlCheckPermEnum(boolean hasPerm, String noPermMes) {
            this.hasPerm = hasPerm;
            this.noPermMes = noPermMes;
            this.entNum = null;
            this.permItemId = null;
        }

        /**
         * hasPerm is stored as false here but never read for these constants, because hasPerm()
         * asks the permission service instead.
         */
        private UrlCheckPermEnum(String entNum, String permItemId) {
            this.hasPerm = false;
            this.noPermMes = "";
            this.entNum = entNum;
            this.permItemId = permItemId;
        }

        /**
         * Fixed constants return their flag. The others query the permission service on each call,
         * for the current user with the fixed string argument, entity and item, so the answer is
         * never cached.
         */
        boolean hasPerm() {
            if (entNum == null) {
                return hasPerm;
            }
            return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "0XWTKVOQW+ML", entNum, permItemId);
        }

        /**
         * For permission constants, the message is built on demand from entity metadata and the
         * item record.
         */
        String noPermMes() {
            if (entNum == null) {
                return noPermMes;
            }
            return getNoPermMes(entNum, permItemId);
        }

        /**
         * Maps a list's bill form id to a constant by upper-casing it; for example, perm_roleperm
         * becomes PERM_ROLEPERM. A blank id, an id with no matching constant or any other
         * exception falls back to HASPERM, so unknown lists are let through.
         */
        static UrlCheckPermEnum returnEnumType(Object source) {
            try {
                if (source instanceof ListShowParameter) {
                    ListShowParameter listShowParameter = (ListShowParameter) source;
                    String billFormId = listShowParameter.getBillFormId();
                    // A blank id is passed unchanged; valueOf then throws for null or empty, and
                    // the catch turns that into HASPERM.
                    return Enum.valueOf(UrlCheckPermEnum.class, StringUtils.isEmpty(billFormId) ? billFormId : billFormId.toUpperCase());
                } else {
                    return HASPERM;
                }
            } catch (Exception e) {
                return HASPERM;
            }
        }

        /**
         * Both names start empty, so a missing entity type or item still yields a message, just
         * with blank names.
         */
        static String getNoPermMes(String entNum, String permItemId) {
            String entName = "";
            String permItemName = "";
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entNum);
            if (dataEntityType != null) {
                entName = dataEntityType.getDisplayName().getLocaleValue();
            }
            // Loads the perm_permitem record whose primary key is permItemId; only its name field
            // is used.
            DynamicObject permItem = BusinessDataServiceHelper.loadSingle(permItemId, "perm_permitem");
            if (permItem != null) {
                permItemName = permItem.getString("name");
            }
            String mes = String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "UrlCheckPermPlugin_3", "bos-permission-formplugin"), entName, permItemName);
            return mes;
        }
    }
}
