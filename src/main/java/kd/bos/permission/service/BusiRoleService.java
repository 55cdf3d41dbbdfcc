/*
 * Validates imported business roles before they are saved. beforeSaveCheck first reads lookup maps
 * from the request's parameter map. It then walks each bean with a fresh error list, and writes
 * the operation type and resolved ids back onto the bean even when the bean fails. Finally it
 * files the bean under its line number as passed or failed. checkComRoles, checkDimObjs and
 * checkPerm append to that same per-bean list and set ids on the entries they resolve. nvl turns
 * absent maps into empty ones, and text loads each localized message.
 */
package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.busirole.BusiRoleBcFuncPerm;
import kd.bos.permission.model.perm.busirole.BusiRoleComRole;
import kd.bos.permission.model.perm.busirole.BusiRoleDimObj;
import kd.bos.permission.model.perm.busirole.BusiRoleDisFuncPerm;
import kd.bos.permission.model.perm.busirole.BusiRoleGroup;
import kd.bos.permission.model.perm.imp.BusiRoleImportBean;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;

/**
 * Business roles (perm_busirole): the check of imported roles before they are saved.
 */
public class BusiRoleService {

    /**
     * Resource group passed to ResManager for every message this class loads.
     */
    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    /**
     * Checks the imported business roles (the request's bean map) against the data the request
     * carries (checkNeedParamMap). A role passes when its number and name suit the import type
     * (new: both unused; override: the number exists; overridenew: either), its user types, group,
     * common roles, dimension objects and function permissions all exist, and the current admin may
     * give them. Passed roles get the operation (add / update), the group id, the user type ids and
     * the resolved ids of their entries; the errors of the others are given by the role's first row.
     */
    @SuppressWarnings("unchecked")
    public PermCheckResp<BusiRoleImportBean> beforeSaveCheck(PermBeforeSaveCheckReq<BusiRoleImportBean> req) {
        PermCheckResp<BusiRoleImportBean> resp = new PermCheckResp<>();
        Map<String, Object> p = req.getCheckNeedParamMap();
        // Wrapping lookups in nvl makes a missing key behave like an empty map, so later lookups
        // yield not-found errors instead of a NullPointerException.
        Map<String, Set<BusiRole>> byNumber = nvl((Map<String, Set<BusiRole>>) p.get("roleNumberBusiRoleMap"));
        Map<String, Set<BusiRole>> byName = nvl((Map<String, Set<BusiRole>>) p.get("roleNameBusiRoleMap"));
        Map<String, Set<BusiRoleGroup>> groups = nvl((Map<String, Set<BusiRoleGroup>>) p.get("busiRoleGroupMap"));
        Map<String, Set<ComRole>> comRoles = nvl((Map<String, Set<ComRole>>) p.get("comRoleNumberComRoleMap"));
        // Not wrapped by nvl. A null range makes checkComRoles skip the admin-range check, while
        // an empty map makes every common role fail it.
        Map<String, Set<ComRole>> comRoleRange = (Map<String, Set<ComRole>>) p.get("adminGroupRoleRangeMap");
        Map<String, Map<String, Set<DynamicObject>>> dimDyns =
            nvl((Map<String, Map<String, Set<DynamicObject>>>) p.get("dimTypeDimNumDimDynMap"));
        Map<String, GetHasPermPermCtrlObjResp> dimPerms =
            nvl((Map<String, GetHasPermPermCtrlObjResp>) p.get("dimTypeAdminHasPermPermCtrlObjMap"));
        Map<String, PermCtrlType> ctrlTypes = nvl((Map<String, PermCtrlType>) p.get("bigPermCtrlTypeMap"));
        Map<String, Boolean> appExist = nvl((Map<String, Boolean>) p.get("appNumExistMap"));
        Map<String, Boolean> entExist = nvl((Map<String, Boolean>) p.get("entNumExistMap"));
        Map<String, Boolean> itemExist = nvl((Map<String, Boolean>) p.get("permItemNumExistMap"));
        Map<String, Set<String>> appEnts = nvl((Map<String, Set<String>>) p.get("appNumEntNumSetMap"));
        Map<String, Set<String>> entItems = nvl((Map<String, Set<String>>) p.get("entNumPermItemNumSetMap"));
        // May stay null, in which case checkPerm skips the charge check. checkPerm tests it
        // against app ids, not app numbers.
        Set<String> chargeApps = (Set<String>) p.get("adminChargeAppSet");
        Map<String, AppInfo> allApps = nvl((Map<String, AppInfo>) p.get("allAppInfo"));
        Map<Long, String> userTypes = nvl((Map<Long, String>) p.get("bosUserTypeMap"));
        Map<String, String> statusMap = nvl((Map<String, String>) p.get("dataStatusMap"));
        Map<String, String> enableMap = nvl((Map<String, String>) p.get("enableMap"));
        Map<String, String> itemIds = nvl((Map<String, String>) p.get("allPermItemNumberIdMap"));
        Map<String, String> appIdByNumber = new HashMap<>();
        // Builds app number to app id, falling back to the map key when AppInfo has no id. For
        // example, key "k1" with number "hr" and a null id gives hr -> k1. Entries with a null
        // number are skipped.
        for (Map.Entry<String, AppInfo> e : allApps.entrySet()) {
            if (e.getValue() != null && e.getValue().getNumber() != null) {
                appIdByNumber.put(e.getValue().getNumber(), e.getValue().getId() == null ? e.getKey() : e.getValue().getId());
            }
        }
        // A request without an import type is checked as a plain new import.
        EnumsImportType importType = req.getEnumsImportType() == null ? EnumsImportType.NEW : req.getEnumsImportType();
        // One set for the whole loop, passed to every checkNumberAndName call, so whatever it
        // records persists from one bean to the next.
        Set<String> numbersInFile = new HashSet<>();
        Map<String, BusiRoleImportBean> beans = req.getNeedCheckBeanMap() == null ? new HashMap<>()
            : req.getNeedCheckBeanMap();
        for (BusiRoleImportBean bean : beans.values()) {
            List<String> errors = new ArrayList<>();
            // Null number or name is checked as an empty string; surrounding spaces are ignored.
            String number = bean.getNumber() == null ? "" : bean.getNumber().trim();
            String name = bean.getName() == null ? "" : bean.getName().trim();
            boolean exists = RoleImportChecks.checkNumberAndName(number, name, numbersInFile, byNumber, byName,
                importType, "BusiRoleService", errors);
            // UPDATE only when the number matched an existing role and the type is not NEW. For
            // example, an override import of an existing number gives UPDATE, while a NEW import
            // of the same number gives ADD. This is set whether or not errors were found.
            bean.setOperationTypeEnum(exists && EnumsImportType.NEW != importType ? OperationTypeEnum.UPDATE
                : OperationTypeEnum.ADD);
            // user types: ids or names of bos_usertype, comma-separated; stored as ids
            List<String> typeIds = new ArrayList<>();
            if (bean.getUserType() != null) {
                // Blank parts between commas, as in "1,,2", are skipped without error.
                for (String one : bean.getUserType().split(",")) {
                    String t = one.trim();
                    if (t.isEmpty()) {
                        continue;
                    }
                    String id = null;
                    // Matches either the id's string form or the type's name. The scan does not
                    // stop at a match, so if several entries match, the last one visited wins.
                    for (Map.Entry<Long, String> e : userTypes.entrySet()) {
                        if (String.valueOf(e.getKey()).equals(t) || t.equals(e.getValue())) {
                            id = String.valueOf(e.getKey());
                        }
                    }
                    // Each unknown part adds its own error. A type given twice, such as "1,1" or
                    // an id plus its name, is kept once.
                    if (id == null) {
                        errors.add(String.format(text("适用用户类型“%s”不存在。", "BusiRoleService_6"), t));
                    } else if (!typeIds.contains(id)) {
                        typeIds.add(id);
                    }
                }
            }
            // The field is required: a missing value, or one whose parts are all unknown, adds
            // this error on top of any not-found errors.
            if (typeIds.isEmpty()) {
                errors.add(text("数据行或者分录行存在必录项未录入：适用用户类型。", "BusiRoleService_7"));
            }
            // Written back as ids even for failing beans. For example, "staff, 2" becomes "1,2" if
            // staff has id 1.
            bean.setUserType(String.join(",", typeIds));
            // Status may be given as either a key or a value of the map. An empty status is not
            // checked here.
            if (bean.getStatus() != null && !bean.getStatus().isEmpty() && !statusMap.containsKey(bean.getStatus())
                    && !statusMap.containsValue(bean.getStatus())) {
                errors.add(String.format(text("数据状态“%s”不存在。", "BusiRoleService_8"), bean.getStatus()));
            }
            if (bean.getEnable() != null && !bean.getEnable().isEmpty() && !enableMap.containsKey(bean.getEnable())
                    && !enableMap.containsValue(bean.getEnable())) {
                errors.add(String.format(text("使用状态“%s”不存在。", "BusiRoleService_9"), bean.getEnable()));
            }
            // The group is optional. When several groups share the number, the first one the set
            // yields supplies the id.
            if (bean.getGroupNum() != null && !bean.getGroupNum().isEmpty()) {
                Set<BusiRoleGroup> group = groups.get(bean.getGroupNum());
                if (group == null || group.isEmpty()) {
                    errors.add(String.format(text("业务角色分组“%s”不存在。", "BusiRoleService_10"), bean.getGroupNum()));
                } else {
                    bean.setGroupId(group.iterator().next().getId());
                }
            }
            checkComRoles(bean, comRoles, comRoleRange, errors);
            checkDimObjs(bean, ctrlTypes, dimDyns, dimPerms, errors);
            // App and permission-item ids are set before checkPerm so that it can use the app id
            // for the charge check. Either id stays null when its number is unknown.
            if (bean.getBcFuncPermList() != null) {
                for (BusiRoleBcFuncPerm perm : bean.getBcFuncPermList()) {
                    perm.setAppId(appIdByNumber.get(perm.getAppNumber()));
                    perm.setPermItemId(itemIds.get(perm.getPermItemNumber()));
                    checkPerm(perm.getAppNumber(), perm.getAppId(), perm.getEntityNumber(), perm.getPermItemNumber(),
                        appExist, entExist, itemExist, appEnts, entItems, chargeApps, errors);
                }
            }
            if (bean.getDisFuncPermList() != null) {
                for (BusiRoleDisFuncPerm perm : bean.getDisFuncPermList()) {
                    perm.setAppId(appIdByNumber.get(perm.getAppNumber()));
                    perm.setPermItemId(itemIds.get(perm.getPermItemNumber()));
                    checkPerm(perm.getAppNumber(), perm.getAppId(), perm.getEntityNumber(), perm.getPermItemNumber(),
                        appExist, entExist, itemExist, appEnts, entItems, chargeApps, errors);
                }
            }
            // Results are keyed by line number; computeIfAbsent appends to errors already filed
            // under the same line.
            if (errors.isEmpty()) {
                resp.getPassedMap().put(bean.getLineNum(), bean);
            } else {
                resp.getFailedErrorMap().computeIfAbsent(bean.getLineNum(), k -> new ArrayList<>()).addAll(errors);
            }
        }
        return resp;
    }

    /**
     * Resolves each common role number to an id, skipping blank numbers. An unknown number adds an
     * error and ends that entry's checks. A known role outside the admin range still gets its id
     * set, but adds a range error.
     */
    private static void checkComRoles(BusiRoleImportBean bean, Map<String, Set<ComRole>> comRoles,
            Map<String, Set<ComRole>> comRoleRange, List<String> errors) {
        if (bean.getComRoleList() == null) {
            // a role without common roles is refused by the import's own check
            return;
        }
        for (BusiRoleComRole comRole : bean.getComRoleList()) {
            String number = comRole.getComRoleNumber();
            if (number == null || number.isEmpty()) {
                continue;
            }
            Set<ComRole> found = comRoles.get(number);
            if (found == null || found.isEmpty()) {
                errors.add(String.format(text("通用角色“%s”不存在。", "BusiRoleService_12"), number));
                continue;
            }
            // With several roles for one number, the first one the set yields is used.
            comRole.setComRoleId(found.iterator().next().getId());
            if (comRoleRange != null && !comRoleRange.containsKey(number)) {
                errors.add(String.format(text("当前管理员无权分配通用角色“%s”。", "BusiRoleService_13"), number));
            }
        }
    }

    /**
     * For each dimension object, the big type must be a key of ctrlTypes and the small type must
     * be non-blank. The object is then found by small type and dimension number. The first match
     * becomes the entry's dimension object and id. Finally, the admin's permission for the small
     * type is checked.
     */
    private static void checkDimObjs(BusiRoleImportBean bean, Map<String, PermCtrlType> ctrlTypes,
            Map<String, Map<String, Set<DynamicObject>>> dimDyns, Map<String, GetHasPermPermCtrlObjResp> dimPerms,
            List<String> errors) {
        if (bean.getDimObjList() == null) {
            return;
        }
        for (BusiRoleDimObj dimObj : bean.getDimObjList()) {
            String big = dimObj.getDimTypeBig();
            String small = dimObj.getDimTypeSmall();
            if (big == null || big.isEmpty() || !ctrlTypes.containsKey(big) || small == null || small.isEmpty()) {
                // Reports the big type even when the failure is a blank small type.
                errors.add(String.format(text("控制类型“%s”不存在。", "BusiRoleService_14"), big == null ? "" : big));
                continue;
            }
            String dimNum = dimObj.getDimNum();
            // An unknown small type falls back to an empty map, so dyns comes back null and the
            // not-found error below applies.
            Set<DynamicObject> dyns = dimDyns.getOrDefault(small, new HashMap<>()).get(dimNum);
            if (dimNum == null || dimNum.isEmpty() || dyns == null || dyns.isEmpty()) {
                errors.add(String.format(text("维度对象“%s”不存在。", "BusiRoleService_15"), dimNum == null ? "" : dimNum));
                continue;
            }
            DynamicObject dyn = dyns.iterator().next();
            dimObj.setDimDyn(dyn);
            dimObj.setDimId(dyn.getLong("id"));
            // No permission entry for the small type means no restriction. With one, either
            // hasAllPerm or membership of dimNum in its set lets the object through.
            GetHasPermPermCtrlObjResp perm = dimPerms.get(small);
            if (perm != null && !perm.isHasAllPerm() && (perm.getHasPermDimNumSet() == null
                    || !perm.getHasPermDimNumSet().contains(dimNum))) {
                errors.add(String.format(text("当前管理员无权分配维度对象“%s”。", "BusiRoleService_16"), dimNum));
            }
        }
    }

    /**
     * Checks one function-permission entry and adds at most one error, in this order: app exists,
     * entity exists, item exists, app has the entity and the entity has the item, then the app is
     * in the admin's charge. For example, an unknown entity stops before the item is looked at.
     */
    private static void checkPerm(String appNum, String appId, String entNum, String itemNum,
            Map<String, Boolean> appExist, Map<String, Boolean> entExist, Map<String, Boolean> itemExist,
            Map<String, Set<String>> appEnts, Map<String, Set<String>> entItems, Set<String> chargeApps,
            List<String> errors) {
        // Boolean.TRUE.equals treats an absent entry and a false one alike.
        if (!Boolean.TRUE.equals(appExist.get(appNum))) {
            errors.add(String.format(text("应用“%s”不存在。", "BusiRoleService_17"), appNum));
            return;
        }
        if (!Boolean.TRUE.equals(entExist.get(entNum))) {
            errors.add(String.format(text("业务对象“%s”不存在。", "BusiRoleService_18"), entNum));
            return;
        }
        if (!Boolean.TRUE.equals(itemExist.get(itemNum))) {
            errors.add(String.format(text("权限项“%s”不存在。", "BusiRoleService_19"), itemNum));
            return;
        }
        // getOrDefault with an empty set makes an app or entity without a listed set fail this
        // pairing check.
        if (!appEnts.getOrDefault(appNum, new HashSet<>()).contains(entNum)
                || !entItems.getOrDefault(entNum, new HashSet<>()).contains(itemNum)) {
            errors.add(String.format(text("应用“%1$s”的业务对象“%2$s”没有权限项“%3$s”。", "BusiRoleService_20"),
                appNum, entNum, itemNum));
            return;
        }
        // Skipped when the charge set is absent or the app id could not be resolved.
        if (chargeApps != null && appId != null && !chargeApps.contains(appId)) {
            errors.add(String.format(text("当前管理员无权分配应用“%s”的权限。", "BusiRoleService_21"), appNum));
        }
    }

    private static <K, V> Map<K, V> nvl(Map<K, V> map) {
        // Returns an empty HashMap for null.
        return map == null ? new HashMap<>() : map;
    }

    private static String text(String text, String key) {
        // Falls back to the given text when the key has no localized entry, as loadKDString does.
        return ResManager.loadKDString(text, key, SYSTEM_TYPE);
    }
}
