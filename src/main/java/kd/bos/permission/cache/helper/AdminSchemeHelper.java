package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

/**
 * Helpers for the admin schemes and admin types.
 */
public class AdminSchemeHelper {

    private AdminSchemeHelper() {
    }

    /**
     * 当前启用的权限控制策略
     *
     * @return the enabled scheme (all its fields and its admin types), or null when none is
     *         enabled
     */
    public static DynamicObject getCurEnableScheme() {
        Long id = getCurEnableSchemeId();
        return id == null ? null : BusinessDataServiceHelper.loadSingle(id, "perm_adminscheme");
    }

    /**
     * 当前启用的权限控制策略id
     *
     * @return the id of the enabled scheme (the lowest one if several are marked), or null when none
     *         is enabled
     */
    public static Long getCurEnableSchemeId() {
        return DB.query(DBRoute.permission, "SELECT fid FROM t_perm_adminscheme WHERE fenable = ? ORDER BY fid",
                new Object[]{"1"}, rs -> rs.next() ? Long.valueOf(rs.getLong("fid")) : null);
    }

    /**
     * 方案包含的虚拟管理员账户是否都已维护联系方式
     *
     * The virtual admin account of an admin type is the user holding the type's admin tag
     * (t_perm_useradmintag.fadmintag is the type id as text). Every admin type of the scheme that
     * has such a holder needs the holder's phone or e-mail; types without a holder are skipped.
     *
     * @param schemeId 权限控制策略id
     */
    public static boolean isAllVirAdminBindedContact(Long schemeId) {
        if (schemeId == null) {
            return true;
        }
        String sql = "SELECT DISTINCT u.fid, u.fphone, u.femail FROM t_perm_adminschemeentry e"
                + " INNER JOIN t_perm_useradmintag t ON TRIM(t.fadmintag) = CAST(e.fadmintype AS VARCHAR(20))"
                + " INNER JOIN t_sec_user u ON u.fid = t.fuserid"
                + " WHERE e.fid = ?";
        return DB.query(DBRoute.permission, sql, new Object[]{schemeId}, rs -> {
            while (rs.next()) {
                if (StringUtils.isBlank(rs.getString("fphone")) && StringUtils.isBlank(rs.getString("femail"))) {
                    return Boolean.FALSE;
                }
            }
            return Boolean.TRUE;
        });
    }

    /**
     * 启用或禁用管理员类型的虚拟管理员账户
     *
     * The virtual admin account of an admin type is the built-in user whose number is the type's
     * number (administrator, auditor, security). Their t_sec_user.fenable is set to the given flag.
     *
     * @param adminTypeIds 管理员类型id
     * @param enable       "1" 启用，"0" 禁用
     * @param schemeId     the scheme these admin types belong to (only logged)
     */
    public static void updateUserEnableStatus(Set<String> adminTypeIds, String enable, Long schemeId) {
        if (adminTypeIds == null || adminTypeIds.isEmpty()) {
            return;
        }
        List<Object> params = new ArrayList<>(adminTypeIds.size() + 1);
        params.add("1".equals(enable) ? "1" : "0");
        StringBuilder in = new StringBuilder();
        for (String id : adminTypeIds) {
            if (StringUtils.isBlank(id)) {
                continue;
            }
            in.append(in.length() == 0 ? "?" : ", ?");
            params.add(Long.valueOf(id.trim()));
        }
        if (in.length() == 0) {
            return;
        }
        String sql = "UPDATE t_sec_user SET fenable = ? WHERE fnumber IN (SELECT fnumber FROM t_perm_admintype"
                + " WHERE fid IN (" + in + "))";
        DB.execute(DBRoute.base, sql, params.toArray());
    }

    /**
     * 初始化方案的顶级管理员分组
     *
     * Every admin type of the scheme gets its level-1 admin group in that scheme, if it has none:
     * number and name are the admin type's, and the holder of the type's admin tag becomes its
     * member. Existing groups are left as they are.
     *
     * @param schemeId 权限控制策略id
     */
    public static void initTopAdminGroup(Long schemeId) {
        DynamicObject scheme = BusinessDataServiceHelper.loadSingle(schemeId, "perm_adminscheme");
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("权限控制策略不存在。", "AdminSchemeHelper_0",
                    "bos-permission-formplugin"));
        }
        for (DynamicObject entry : scheme.getDynamicObjectCollection("entryentity")) {
            DynamicObject adminType = entry.getDynamicObject("admintype");
            if (adminType == null) {
                continue;
            }
            long adminTypeId = adminType.getLong("id");
            boolean exists = DB.query(DBRoute.permission, "SELECT fid FROM t_perm_admingroup"
                    + " WHERE fadminscheme = ? AND fadmintype = ? AND flevel = 1",
                    new Object[]{schemeId, adminTypeId}, rs -> rs.next());
            if (exists) {
                continue;
            }
            DynamicObject group = BusinessDataServiceHelper.newDynamicObject("perm_admingroup");
            String number = adminType.getString("number");
            group.set("number", number);
            group.set("name", adminType.getString("name"));
            group.set("level", 1);
            group.set("longnumber", number);
            group.set("adminscheme", schemeId);
            group.set("admintype", adminTypeId);
            SaveServiceHelper.save(new DynamicObject[]{group});
            Long holder = DB.query(DBRoute.permission, "SELECT fuserid FROM t_perm_useradmintag"
                    + " WHERE TRIM(fadmintag) = ? ORDER BY fid",
                    new Object[]{String.valueOf(adminTypeId)}, rs -> rs.next() ? Long.valueOf(rs.getLong(1)) : null);
            if (holder != null && holder != 0L) {
                DynamicObject member = BusinessDataServiceHelper.newDynamicObject("perm_useradmingroup");
                member.set("user", holder);
                member.set("usergroup", group.getPkValue());
                SaveServiceHelper.save(new DynamicObject[]{member});
            }
        }
    }

    /**
     * 根据管理员类别id查询持有该类别的管理员姓名
     *
     * An admin type is held by the users tagged with its code in the user admin tags
     * (t_perm_useradmintag.fadmintag is the type id as text). Users are named by their name in the
     * current language, or by their number when that name is empty; several holders of one type
     * are joined with "，" in user number order.
     *
     * @param adminTypeIds 管理员类别id
     * @return 管理员类别id -> 管理员姓名；没有持有人的类别不在其中
     */
    public static Map<String, String> getAdminTypeUserNameMap(Set<String> adminTypeIds) {
        if (adminTypeIds == null || adminTypeIds.isEmpty()) {
            return new HashMap<>(0);
        }
        List<Object> params = new ArrayList<>(adminTypeIds.size() + 1);
        params.add(RequestContext.get().getLang().name());
        StringBuilder in = new StringBuilder();
        for (String id : adminTypeIds) {
            if (StringUtils.isEmpty(id)) {
                continue;
            }
            in.append(in.length() == 0 ? "?" : ", ?");
            params.add(id);
        }
        if (in.length() == 0) {
            return new HashMap<>(0);
        }
        String sql = "SELECT a.fadmintag, u.fnumber, ul.ftruename FROM t_perm_useradmintag a"
                + " INNER JOIN t_sec_user u ON u.fid = a.fuserid"
                + " LEFT JOIN t_sec_user_l ul ON ul.fid = u.fid AND ul.flocaleid = ?"
                + " WHERE TRIM(a.fadmintag) IN (" + in + ") ORDER BY a.fadmintag, u.fnumber";
        Map<String, Set<String>> names = DB.query(DBRoute.permission, sql, params.toArray(), rs -> {
            Map<String, Set<String>> result = new LinkedHashMap<>(8);
            while (rs.next()) {
                String name = rs.getString("ftruename");
                if (StringUtils.isBlank(name)) {
                    name = rs.getString("fnumber");
                }
                result.computeIfAbsent(rs.getString("fadmintag").trim(), k -> new LinkedHashSet<>()).add(name);
            }
            return result;
        });
        Map<String, String> result = new HashMap<>(names.size());
        for (Map.Entry<String, Set<String>> entry : names.entrySet()) {
            result.put(entry.getKey(), String.join("，", entry.getValue()));
        }
        return result;
    }

    /** 系统服务云 */
    private static final String SYS_CLOUD_ID = "83bfebc800000bac";

    /** 基础服务云 */
    private static final String BASE_SERVICE_CLOUD_ID = "0QLCSO6KKZC9";

    /**
     * 系统应用
     *
     * @param onlyDeployed   only deployed apps (fdeploystatus '2')
     * @param withBaseService also the apps of the base-service cloud
     * @return the app ids of the system-service cloud (and of the base-service cloud)
     */
    public static List<String> queryAllSysApp(boolean onlyDeployed, boolean withBaseService) {
        return queryAllSysApp(onlyDeployed, withBaseService, false);
    }

    /**
     * 系统应用
     *
     * @param onlyDeployed    only deployed apps (fdeploystatus '2')
     * @param withBaseService also the apps of the base-service cloud
     * @param withExtApps     also the extension apps of those apps
     * @return app ids
     */
    public static List<String> queryAllSysApp(boolean onlyDeployed, boolean withBaseService, boolean withExtApps) {
        List<Object> params = new ArrayList<>();
        params.add(SYS_CLOUD_ID);
        StringBuilder sql = new StringBuilder("SELECT fid FROM t_meta_bizapp WHERE (fbizcloudid = ?");
        if (withBaseService) {
            sql.append(" OR fbizcloudid = ?");
            params.add(BASE_SERVICE_CLOUD_ID);
        }
        sql.append(')');
        if (onlyDeployed) {
            sql.append(" AND fdeploystatus = '2'");
        }
        List<String> ids = DB.query(DBRoute.meta, sql.toString(), params.toArray(), rs -> {
            List<String> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }
            return list;
        });
        if (withExtApps && !ids.isEmpty()) {
            List<Object> extParams = new ArrayList<>(ids);
            StringBuilder in = new StringBuilder();
            for (int i = 0; i < ids.size(); i++) {
                in.append(i == 0 ? "?" : ",?");
            }
            List<String> ext = DB.query(DBRoute.meta, "SELECT fid FROM t_meta_bizapp WHERE fmasterid IN (" + in
                    + ") AND fid <> fmasterid", extParams.toArray(), rs -> {
                        List<String> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(rs.getString(1));
                        }
                        return list;
                    });
            for (String id : ext) {
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }
}
