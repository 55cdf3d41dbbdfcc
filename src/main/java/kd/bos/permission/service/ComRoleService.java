/*
 * Handles common roles in two ways. getAdminGroupRoleRangeMap narrows a role lookup to the roles
 * the current user may hand out. beforeSaveCheck validates imported common roles. The check reads
 * lookup maps from the request's parameter map, then builds one error list per bean. It sets the
 * operation, role id and resolved ids on the bean, and files the bean as passed or failed by its
 * line number. checkApp, checkUserTypes and checkPerm append to that list, while notEmpty, nvl and
 * text are shared helpers.
 */
package kd.bos.permission.service;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.ComRoleGroup;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.imp.ComRoleImportBean;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;

/**
 * Common roles (perm_role).
 */
public class ComRoleService {

    /**
     * Of the common roles asked for (by id, number or name), those the current user may give: every
     * role for a super user, the super admin or a user who is no admin; for an admin the roles
     * published to the admin's groups (t_perm_admingrouprole).
     *
     * @return the roles the user may give, by the value asked for
     */
    public static Map<String, Set<ComRole>> getAdminGroupRoleRangeMap(Set<String> values, String field) {
        // Every role matching a given id, number or name, keyed by the value asked for.
        Map<String, Set<ComRole>> all = PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(values, field);
        long userId = RequestContext.get().getCurrUserId();
        // Three cases return the full map unfiltered. The last uses PermissionServiceImpl's own
        // admin test.
        if (PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId, "10")
                || !new PermissionServiceImpl().isAdminUser(userId)) {
            return all;
        }
        // Collects the ids of roles published to any admin group the current user belongs to;
        // DISTINCT keeps each id once.
        Set<String> published = DB.query(DBRoute.permission, "SELECT DISTINCT gr.froleid FROM t_perm_admingrouprole gr"
                + " INNER JOIN t_perm_useradmingroup ug ON ug.fadmingroupid = gr.fadmingroupid WHERE ug.fuserid = ?",
            new Object[]{userId}, rs -> {
                Set<String> ids = new java.util.HashSet<>();
                while (rs.next()) {
                    // Trimmed because the comparison with ComRole.getId() below is exact string
                    // equality.
                    ids.add(rs.getString(1).trim());
                }
                return ids;
            });
        // Keeps only published roles, and drops a key entirely when none of its roles is
        // published. For example, key "r1" with two roles, one of them published, keeps just that
        // one.
        Map<String, Set<ComRole>> map = new HashMap<>(8);
        for (Map.Entry<String, Set<ComRole>> e : all.entrySet()) {
            for (ComRole role : e.getValue()) {
                if (published.contains(role.getId())) {
                    map.computeIfAbsent(e.getKey(), k -> new java.util.HashSet<>(2)).add(role);
                }
            }
        }
        return map;
    }

    /**
     * 通用角色导入前校验
     *
     * Checks the imported roles (one bean per role, with its admin-group scope and function
     * permissions) against the data the import gathered in the request's parameter map, and
     * resolves the ids the save needs: app, user types, owning admin group, role group, admin
     * groups and permission items. A role passes when it has no error.
     *
     * @return passed beans and the errors of the others, by their start row
     */
    @SuppressWarnings("unchecked")
    public PermCheckResp<ComRoleImportBean> beforeSaveCheck(PermBeforeSaveCheckReq<ComRoleImportBean> req) {
        PermCheckResp<ComRoleImportBean> resp = new PermCheckResp<>();
        // A missing parameter map is treated as empty, so every lookup below starts from an empty
        // map.
        Map<String, Object> p = req.getCheckNeedParamMap() == null ? new HashMap<>() : req.getCheckNeedParamMap();
        Map<String, Set<ComRole>> byNumber = nvl((Map<String, Set<ComRole>>) p.get("roleNumberComRoleMap"));
        Map<String, Set<ComRole>> byName = nvl((Map<String, Set<ComRole>>) p.get("roleNameComRoleMap"));
        Map<String, Boolean> canModify = nvl((Map<String, Boolean>) p.get("roleNumCanModifyRoleMap"));
        Map<String, Set<AdmGroup>> createGroups = nvl((Map<String, Set<AdmGroup>>) p.get("createAdminGrpMap"));
        Map<String, Set<AdmGroup>> userGroups = nvl((Map<String, Set<AdmGroup>>) p.get("admGrpMapOfUser"));
        Map<String, Set<AdmGroup>> groupsByNumber = nvl((Map<String, Set<AdmGroup>>) p.get("numAdmGroupMap"));
        Map<String, Set<ComRoleGroup>> roleGroups = nvl((Map<String, Set<ComRoleGroup>>) p.get("roleGroupMap"));
        Map<String, PermCtrlType> ctrlTypes = nvl((Map<String, PermCtrlType>) p.get("bigPermCtrlTypeMap"));
        Map<String, Boolean> appExist = nvl((Map<String, Boolean>) p.get("appNumExistMap"));
        Map<String, Boolean> entExist = nvl((Map<String, Boolean>) p.get("entNumExistMap"));
        Map<String, Boolean> itemExist = nvl((Map<String, Boolean>) p.get("permItemNumExistMap"));
        Map<String, Set<String>> appEnts = nvl((Map<String, Set<String>>) p.get("appNumEntNumSetMap"));
        Map<String, Set<String>> entItems = nvl((Map<String, Set<String>>) p.get("entNumPermItemNumSetMap"));
        // May be null; checkApp and checkPerm skip the charge check when it is null or empty.
        Set<String> chargeApps = (Set<String>) p.get("adminChargeAppSet");
        Map<String, AppInfo> allApps = nvl((Map<String, AppInfo>) p.get("allAppInfo"));
        Map<Long, String> userTypes = nvl((Map<Long, String>) p.get("bosUserTypeMap"));
        Map<String, String> useScopes = nvl((Map<String, String>) p.get("useScopeMap"));
        Map<String, String> enableMap = nvl((Map<String, String>) p.get("enableMap"));
        Map<String, String> itemIds = nvl((Map<String, String>) p.get("allPermItemNumberIdMap"));
        Map<String, String> appIdByNumber = new HashMap<>();
        for (Map.Entry<String, AppInfo> e : allApps.entrySet()) {
            if (e.getValue() != null && e.getValue().getNumber() != null) {
                // The id may be null here, in which case checkApp reports the app as not found.
                appIdByNumber.put(e.getValue().getNumber(), e.getValue().getId());
            }
        }
        EnumsImportType importType = req.getEnumsImportType() == null ? EnumsImportType.NEW : req.getEnumsImportType();
        // Shared by all beans for checkNumberAndName, so whatever it records carries over to later
        // beans.
        Set<String> numbersInFile = new HashSet<>();
        Map<String, ComRoleImportBean> beans = req.getNeedCheckBeanMap() == null ? new HashMap<>()
            : req.getNeedCheckBeanMap();
        for (ComRoleImportBean bean : beans.values()) {
            List<String> errors = new ArrayList<>();
            String number = bean.getNumber() == null ? "" : bean.getNumber().trim();
            String name = bean.getName() == null ? "" : bean.getName().trim();
            boolean exists = RoleImportChecks.checkNumberAndName(number, name, numbersInFile, byNumber, byName,
                importType, "ComRoleService", errors);
            // The update path takes the role id from the first role found for the number. For
            // example, an override import of an existing number gives UPDATE plus that role's id,
            // while NEW always gives ADD.
            if (exists && EnumsImportType.NEW != importType) {
                bean.setOperationTypeEnum(OperationTypeEnum.UPDATE);
                bean.setId(byNumber.get(number).iterator().next().getId());
                // Only an explicit false blocks the change; a number missing from the map is
                // allowed.
                if (Boolean.FALSE.equals(canModify.get(number))) {
                    errors.add(String.format(text("当前管理员不允许修改通用角色“%s”。", "ComRoleService_6"), number));
                }
            } else {
                bean.setOperationTypeEnum(OperationTypeEnum.ADD);
            }
            checkApp(bean, appIdByNumber, chargeApps, errors);
            checkUserTypes(bean, userTypes, errors);
            // notEmpty trims for its test, but the untrimmed value is what gets looked up, as a
            // key or as a value.
            if (notEmpty(bean.getUseScope()) && !useScopes.containsKey(bean.getUseScope())
                    && !useScopes.containsValue(bean.getUseScope())) {
                errors.add(String.format(text("公开状态“%s”不存在。", "ComRoleService_7"), bean.getUseScope()));
            }
            if (notEmpty(bean.getEnable()) && !enableMap.containsKey(bean.getEnable())
                    && !enableMap.containsValue(bean.getEnable())) {
                errors.add(String.format(text("使用状态“%s”不存在。", "ComRoleService_8"), bean.getEnable()));
            }
            // The owning admin group must exist and, when the user's group map is non-empty, must
            // be one of the user's groups. An empty user map skips the membership test. The id is
            // set only when both hold.
            if (notEmpty(bean.getCreateAdminGrpName())) {
                Set<AdmGroup> found = createGroups.get(bean.getCreateAdminGrpName());
                if (found == null || found.isEmpty()) {
                    errors.add(String.format(text("所属管理员组“%s”不存在。", "ComRoleService_9"), bean.getCreateAdminGrpName()));
                } else if (!userGroups.isEmpty() && !userGroups.containsKey(bean.getCreateAdminGrpName())) {
                    errors.add(String.format(text("当前管理员不属于管理员组“%s”。", "ComRoleService_10"),
                        bean.getCreateAdminGrpName()));
                } else {
                    bean.setCreateAdminGrp(String.valueOf(found.iterator().next().getId()));
                }
            }
            // The role group is optional; the first group the set yields supplies the id.
            if (notEmpty(bean.getGroupNum())) {
                Set<ComRoleGroup> found = roleGroups.get(bean.getGroupNum());
                if (found == null || found.isEmpty()) {
                    errors.add(String.format(text("角色分组“%s”不存在。", "ComRoleService_11"), bean.getGroupNum()));
                } else {
                    bean.setGroupId(found.iterator().next().getId());
                }
            }
            // Only validated against the control-type keys; nothing is written back.
            if (notEmpty(bean.getDimTypeId()) && !ctrlTypes.containsKey(bean.getDimTypeId())) {
                errors.add(String.format(text("维度类型“%s”不存在。", "ComRoleService_12"), bean.getDimTypeId()));
            }
            // Every admin-group entry is resolved by number. A null number is reported with an
            // empty name.
            if (bean.getComRoleAdminGrpList() != null) {
                for (ComRoleAdminGrp grp : bean.getComRoleAdminGrpList()) {
                    Set<AdmGroup> found = groupsByNumber.get(grp.getAdminGroupNumber());
                    if (found == null || found.isEmpty()) {
                        errors.add(String.format(text("管理员组“%s”不存在。", "ComRoleService_13"),
                            grp.getAdminGroupNumber() == null ? "" : grp.getAdminGroupNumber()));
                    } else {
                        grp.setAdminGroupId(String.valueOf(found.iterator().next().getId()));
                    }
                }
            }
            // Ids are resolved before checkPerm so that the charge check can use the app id. An
            // unknown number leaves its id null.
            if (bean.getFuncPermList() != null) {
                for (ComRoleFuncPerm perm : bean.getFuncPermList()) {
                    perm.setAppId(appIdByNumber.get(perm.getAppNumber()));
                    perm.setPermItemId(itemIds.get(perm.getPermItemNumber()));
                    checkPerm(perm, appExist, entExist, itemExist, appEnts, entItems, chargeApps, errors);
                }
            }
            // Results are keyed by line number; errors already filed for the same line are
            // appended to.
            if (errors.isEmpty()) {
                resp.getPassedMap().put(bean.getLineNum(), bean);
            } else {
                resp.getFailedErrorMap().computeIfAbsent(bean.getLineNum(), k -> new ArrayList<>()).addAll(errors);
            }
        }
        return resp;
    }

    /**
     * The app is optional. Its id is stored on the bean only when the app exists and is either in
     * the admin's charge set or the set is null or empty.
     */
    private static void checkApp(ComRoleImportBean bean, Map<String, String> appIdByNumber, Set<String> chargeApps,
            List<String> errors) {
        String appNum = bean.getBizDomainNumber();
        if (!notEmpty(appNum)) {
            return;
        }
        String appId = appIdByNumber.get(appNum);
        if (appId == null) {
            errors.add(String.format(text("应用“%s”不存在。", "ComRoleService_14"), appNum));
        } else if (chargeApps != null && !chargeApps.isEmpty() && !chargeApps.contains(appId)) {
            errors.add(String.format(text("当前管理员无权管理应用“%s”。", "ComRoleService_15"), appNum));
        } else {
            bean.setBizDomainId(appId);
        }
    }

    /** User types are ids or names of bos_usertype, comma-separated; they are stored as ids (at most 5). */
    private static void checkUserTypes(ComRoleImportBean bean, Map<Long, String> userTypes, List<String> errors) {
        List<String> typeIds = new ArrayList<>();
        String given = bean.getUserTypeName();
        if (given != null) {
            for (String one : given.split(",")) {
                String t = one.trim();
                if (t.isEmpty()) {
                    continue;
                }
                String id = null;
                // The scan visits every entry, so when an id and a name both match, the last match
                // visited decides.
                for (Map.Entry<Long, String> e : userTypes.entrySet()) {
                    if (String.valueOf(e.getKey()).equals(t) || t.equals(e.getValue())) {
                        id = String.valueOf(e.getKey());
                    }
                }
                if (id == null) {
                    errors.add(String.format(text("适用用户类型“%s”不存在。", "ComRoleService_16"), t));
                } else if (!typeIds.contains(id)) {
                    typeIds.add(id);
                }
            }
        }
        // Counts distinct ids. For example, "1,2,3,4,5,6" gives six and fails, while "1,1,2"
        // counts as two.
        if (typeIds.isEmpty()) {
            errors.add(text("数据行或者分录行存在必录项未录入：适用用户类型。", "ComRoleService_17"));
        } else if (typeIds.size() > 5) {
            errors.add(text("适用用户类型最多选择5个。", "ComRoleService_18"));
        }
        // Written back as the comma-joined ids even when errors were found.
        bean.setUserType(String.join(",", typeIds));
    }

    /**
     * An else-if chain, so each entry adds at most one error: the first check that fails.
     */
    private static void checkPerm(ComRoleFuncPerm perm, Map<String, Boolean> appExist, Map<String, Boolean> entExist,
            Map<String, Boolean> itemExist, Map<String, Set<String>> appEnts, Map<String, Set<String>> entItems,
            Set<String> chargeApps, List<String> errors) {
        String appNum = perm.getAppNumber();
        String entNum = perm.getEntityNumber();
        String itemNum = perm.getPermItemNumber();
        if (!Boolean.TRUE.equals(appExist.get(appNum))) {
            errors.add(String.format(text("应用“%s”不存在。", "ComRoleService_14"), appNum));
        } else if (!Boolean.TRUE.equals(entExist.get(entNum))) {
            errors.add(String.format(text("业务对象“%s”不存在。", "ComRoleService_19"), entNum));
        } else if (!Boolean.TRUE.equals(itemExist.get(itemNum))) {
            errors.add(String.format(text("权限项“%s”不存在。", "ComRoleService_20"), itemNum));
        } else if (!appEnts.getOrDefault(appNum, new HashSet<>()).contains(entNum)
                || !entItems.getOrDefault(entNum, new HashSet<>()).contains(itemNum)) {
            errors.add(String.format(text("应用“%1$s”的业务对象“%2$s”没有权限项“%3$s”。", "ComRoleService_21"),
                appNum, entNum, itemNum));
        } else if (chargeApps != null && !chargeApps.isEmpty() && perm.getAppId() != null
                && !chargeApps.contains(perm.getAppId())) {
            errors.add(String.format(text("当前管理员无权分配应用“%s”的权限。", "ComRoleService_22"), appNum));
        }
    }

    private static boolean notEmpty(String s) {
        // Whitespace-only strings count as empty.
        return s != null && !s.trim().isEmpty();
    }

    private static <K, V> Map<K, V> nvl(Map<K, V> map) {
        // Returns an empty HashMap for null.
        return map == null ? new HashMap<>() : map;
    }

    private static String text(String text, String key) {
        return ResManager.loadKDString(text, key, "bos-permission-formplugin");
    }
}
