package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The old admin mode (perm_admin) and its upgrade into admin groups.
 */
public class UpgradeAdminUtil {

    private static final String SYSTEM_TYPE = "bos-permission-formplugin";

    private UpgradeAdminUtil() {
    }

    /**
     * 旧版管理员启用状态
     *
     * @return the preset row of t_perm_oldadminenable: "fid" (Long) and "fenable" ("1" when the old
     *         admin mode is on); empty when the row is missing
     */
    public static Map<String, Object> loadFromDB() {
        return DB.query(DBRoute.permission, "SELECT fid, fenable FROM t_perm_oldadminenable ORDER BY fid", rs -> {
            Map<String, Object> map = new HashMap<>(4);
            if (rs.next()) {
                map.put("fid", rs.getLong("fid"));
                String enable = rs.getString("fenable");
                map.put("fenable", enable == null ? null : enable.trim());
            }
            return map;
        });
    }

    /**
     * 将旧版管理员升级为管理员分组
     *
     * In the scheme, every admin type that has old admins gets its level-1 group (as when a scheme
     * is enabled); its virtual admin accounts (perm_admin type "10") become members of that group.
     * The real users made admins of the type (type "20") become members of a group at the given
     * level below it, numbered "<type number>_old" and created when missing. Members already in
     * the group are kept once.
     *
     * @param schemeId    权限控制策略id; 0 for the enabled scheme
     * @param processInfo receives what was done, or why nothing was
     * @param subLevel    level of the groups for the real admins (2 or deeper)
     * @return whether the upgrade ran
     */
    public static boolean upgrade(long schemeId, StringBuilder processInfo, int subLevel) {
        Long scheme = schemeId == 0L ? AdminSchemeHelper.getCurEnableSchemeId() : Long.valueOf(schemeId);
        if (scheme == null) {
            processInfo.append(ResManager.loadKDString("当前没有启用的“权限控制策略”。", "UpgradeAdminUtil_0",
                    SYSTEM_TYPE));
            return false;
        }
        // admin type -> [type "10" users, type "20" users]
        Map<Long, List<List<Long>>> admins = DB.query(DBRoute.permission,
                "SELECT fadmintype, ftype, fuserid FROM t_perm_admin ORDER BY fadmintype, fid", rs -> {
                    Map<Long, List<List<Long>>> map = new LinkedHashMap<>(4);
                    while (rs.next()) {
                        List<List<Long>> users = map.computeIfAbsent(rs.getLong("fadmintype"), k -> {
                            List<List<Long>> l = new ArrayList<>(2);
                            l.add(new ArrayList<>(2));
                            l.add(new ArrayList<>(4));
                            return l;
                        });
                        String type = rs.getString("ftype");
                        users.get("10".equals(type == null ? null : type.trim()) ? 0 : 1).add(rs.getLong("fuserid"));
                    }
                    return map;
                });
        if (admins.isEmpty()) {
            processInfo.append(ResManager.loadKDString("没有需要升级的旧版管理员。", "UpgradeAdminUtil_1", SYSTEM_TYPE));
            return true;
        }
        int groupCount = 0;
        int memberCount = 0;
        try (TXHandle tx = TX.required()) {
            try {
                AdminSchemeHelper.initTopAdminGroup(scheme);
                for (Map.Entry<Long, List<List<Long>>> entry : admins.entrySet()) {
                    Long adminType = entry.getKey();
                    Object[] top = DB.query(DBRoute.permission, "SELECT fid, fnumber, flongnumber FROM t_perm_admingroup"
                            + " WHERE fadminscheme = ? AND fadmintype = ? AND flevel = 1 ORDER BY fid",
                            new Object[]{scheme, adminType},
                            rs -> rs.next() ? new Object[]{rs.getLong(1), rs.getString(2), rs.getString(3)} : null);
                    if (top == null) {
                        String typeNumber = DB.query(DBRoute.permission, "SELECT fnumber FROM t_perm_admintype WHERE fid = ?",
                                new Object[]{adminType}, rs -> rs.next() ? rs.getString(1) : String.valueOf(adminType));
                        processInfo.append(String.format(ResManager.loadKDString("管理员类型“%s”不在权限控制策略中，已跳过。",
                                "UpgradeAdminUtil_2", SYSTEM_TYPE), typeNumber));
                        continue;
                    }
                    long topId = (Long) top[0];
                    memberCount += addMembers(topId, entry.getValue().get(0));
                    List<Long> realAdmins = entry.getValue().get(1);
                    if (realAdmins.isEmpty()) {
                        continue;
                    }
                    String number = top[1] + "_old";
                    Long subId = DB.query(DBRoute.permission, "SELECT fid FROM t_perm_admingroup"
                            + " WHERE fadminscheme = ? AND fnumber = ?", new Object[]{scheme, number},
                            rs -> rs.next() ? Long.valueOf(rs.getLong(1)) : null);
                    if (subId == null) {
                        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("perm_admingroup");
                        group.set("number", number);
                        group.set("name", ResManager.loadKDString("旧版管理员", "UpgradeAdminUtil_3", SYSTEM_TYPE));
                        group.set("parent", topId);
                        group.set("level", Math.max(subLevel, 2));
                        group.set("longnumber", top[2] + "!" + number);
                        group.set("adminscheme", scheme);
                        group.set("admintype", adminType);
                        SaveServiceHelper.save(new DynamicObject[]{group});
                        subId = (Long) group.getPkValue();
                        groupCount++;
                    }
                    memberCount += addMembers(subId, realAdmins);
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
        CacheMrg.clearAllCache();
        processInfo.append(String.format(ResManager.loadKDString("新增管理员分组%1$s个，新增管理员%2$s个。",
                "UpgradeAdminUtil_4", SYSTEM_TYPE), groupCount, memberCount));
        return true;
    }

    private static int addMembers(long groupId, List<Long> userIds) {
        int count = 0;
        for (Long userId : userIds) {
            boolean exists = DB.query(DBRoute.permission, "SELECT fid FROM t_perm_useradmingroup"
                    + " WHERE fadmingroupid = ? AND fuserid = ?", new Object[]{groupId, userId}, rs -> rs.next());
            if (exists) {
                continue;
            }
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject("perm_useradmingroup");
            member.set("user", userId);
            member.set("usergroup", groupId);
            SaveServiceHelper.save(new DynamicObject[]{member});
            count++;
        }
        return count;
    }
}
