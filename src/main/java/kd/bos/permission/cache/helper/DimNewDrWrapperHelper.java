package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.perm.DimNewDrWrapper;

/**
 * The data rules (new model) of users on their dimension objects (t_perm_userdatarule per
 * permission item, t_perm_userdatarule_prop per base-data property), read as snapshots that the
 * permission log compares.
 */
public class DimNewDrWrapperHelper {

    private DimNewDrWrapperHelper() {
    }

    /**
     * The data rules of the users, by user id (text).
     *
     * @param paraMap "userIdSet": the user ids (texts); "allDrDetailMap": data rule id -> details
     *                (DrHelper.getAllDrDetailMap), used to name the rules
     */
    @SuppressWarnings("unchecked")
    public static Map<String, DimNewDrWrapper> getUserIdDimNewDrWrapperMapByUser(Map<String, Object> paraMap) {
        Map<String, DimNewDrWrapper> map = new HashMap<>(8);
        Set<String> userIds = paraMap == null ? null : (Set<String>) paraMap.get("userIdSet");
        if (userIds == null || userIds.isEmpty()) {
            return map;
        }
        Map<Long, Map<String, Object>> drDetails = (Map<Long, Map<String, Object>>) paraMap.get("allDrDetailMap");
        for (String userId : userIds) {
            map.put(userId, new DimNewDrWrapper());
        }
        String[] sqls = {
            "SELECT fuserid, fdimtype, fdimid, fisincludesub, fappid, fentitynum, fpermitemid, fdataruleid"
                + " FROM t_perm_userdatarule WHERE fuserid = ?",
            "SELECT fuserid, fdimtype, fdimid, fisincludesub, fappid, fentitynum, fpropkey, fdataruleid"
                + " FROM t_perm_userdatarule_prop WHERE fuserid = ?"};
        for (String userId : userIds) {
            for (String sql : sqls) {
                DB.query(DBRoute.permission, sql, new Object[]{Long.valueOf(userId)}, rs -> {
                    while (rs.next()) {
                        long ruleId = rs.getLong(8);
                        Map<String, Object> detail = drDetails == null ? null : drDetails.get(ruleId);
                        String rule = detail == null ? String.valueOf(ruleId) : detail.get("number") + " " + detail.get("name");
                        map.get(userId).getRules().add(String.join("|", rs.getString(2).trim(), String.valueOf(rs.getLong(3)),
                            rs.getString(4), rs.getString(5).trim(), rs.getString(6).trim(), rs.getString(7).trim(), rule));
                    }
                    return null;
                });
            }
        }
        return map;
    }

    /**
     * The difference of two snapshots: "add" and "del" (lists of rule texts), "hasDiff" (Boolean).
     */
    public static Map<String, Object> compare(DimNewDrWrapper before, DimNewDrWrapper after) {
        Set<String> pre = before == null ? new TreeSet<>() : before.getRules();
        Set<String> post = after == null ? new TreeSet<>() : after.getRules();
        List<String> add = new ArrayList<>();
        List<String> del = new ArrayList<>();
        for (String r : post) {
            if (!pre.contains(r)) {
                add.add(r);
            }
        }
        for (String r : pre) {
            if (!post.contains(r)) {
                del.add(r);
            }
        }
        Map<String, Object> diff = new HashMap<>(4);
        diff.put("add", add);
        diff.put("del", del);
        diff.put("hasDiff", !add.isEmpty() || !del.isEmpty());
        return diff;
    }
}
