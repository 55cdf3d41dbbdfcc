package kd.bos.permission.cache.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.perm.req.UserDirectPermReq;
import kd.bos.util.StringUtils;

/**
 * The permissions granted directly to users (t_perm_userpermdetail).
 */
public class DirectAuthorizeHelper {

    private DirectAuthorizeHelper() {
    }

    /**
     * 用户直接授权的功能权限
     *
     * @param req the user and the dimension (the entity of its control objects, such as bos_org;
     *            empty: every dimension)
     * @return "dimId|appId|entityNumber|permItemId" of each permission granted to the user directly
     */
    public static Set<String> getUserFuncPermSet(UserDirectPermReq req) {
        Set<String> set = new HashSet<>(16);
        if (req == null || req.getUserId() == null) {
            return set;
        }
        StringBuilder sql = new StringBuilder("SELECT fdimid, fbizappid, fentitytypeid, fpermitemid"
                + " FROM t_perm_userpermdetail WHERE fuserid = ?");
        Object[] params = new Object[]{req.getUserId()};
        if (StringUtils.isNotBlank(req.getDimType())) {
            sql.append(" AND fdimtype = ?");
            params = new Object[]{req.getUserId(), req.getDimType()};
        }
        DB.query(DBRoute.permission, sql.toString(), params, rs -> {
            while (rs.next()) {
                set.add(rs.getLong("fdimid") + "|" + rs.getString("fbizappid").trim() + "|"
                    + rs.getString("fentitytypeid").trim() + "|" + rs.getString("fpermitemid").trim());
            }
            return null;
        });
        return set;
    }

    /** 用户直接授权的功能权限条数 (t_perm_userpermdetail rows of the user). */
    public static int queryDirectAssignPermSize(Long userId) {
        if (userId == null) {
            return 0;
        }
        Integer count = DB.query(DBRoute.permission, "SELECT COUNT(1) FROM t_perm_userpermdetail WHERE fuserid = ?",
            new Object[]{userId}, rs -> rs.next() ? rs.getInt(1) : 0);
        return count == null ? 0 : count;
    }

    /**
     * The dimension objects the user has direct permissions on (function, field or old-style data
     * permissions), by control type entity (such as bos_org) and object id. Each value is
     * "objectId,includeSub(1/0),0,userPermId,userFieldPermId,userDataPermId", the header ids being " "
     * when the user has no such header on the object.
     */
    public static java.util.Map<String, java.util.Map<String, String>> getUserDirectAssignPermDim(Long userId) {
        java.util.Map<String, java.util.Map<String, String>> result = new java.util.LinkedHashMap<>(8);
        if (userId == null) {
            return result;
        }
        // object key "dimType|dimId" -> [includeSub, userPermId, userFieldPermId, userDataPermId]
        java.util.Map<String, String[]> infos = new java.util.LinkedHashMap<>(16);
        String[][] sources = {
            {"SELECT fid, fdimtype, forgid, fisincludesuborg FROM t_perm_userperm WHERE fuserid = ? ORDER BY fdimtype, forgid", "1"},
            {"SELECT ffieldpermid, fdimtype, forgid, fisincludesuborg FROM t_perm_userfieldperm WHERE fuserid = ? ORDER BY fdimtype, forgid", "2"},
            {"SELECT fdatapermid, fdimtype, forgid, fisincludesuborg FROM t_perm_userdataperm WHERE fuserid = ? ORDER BY fdimtype, forgid", "3"}};
        java.util.Map<String, String> dimEntities = new java.util.HashMap<>(4);
        for (String[] source : sources) {
            int slot = Integer.parseInt(source[1]);
            DB.query(DBRoute.permission, source[0], new Object[]{userId}, rs -> {
                while (rs.next()) {
                    String dimType = rs.getString(2).trim();
                    String entity = dimEntities.computeIfAbsent(dimType,
                        t -> kd.bos.permission.cache.util.PermCommonUtil.getSuitableDimType(t)[1]);
                    String key = entity + "|" + rs.getLong(3);
                    String[] info = infos.computeIfAbsent(key, k -> new String[]{"0", " ", " ", " "});
                    if ("1".equals(rs.getString(4))) {
                        info[0] = "1";
                    }
                    String id = rs.getString(1);
                    info[slot] = StringUtils.isBlank(id) ? " " : id.trim();
                }
                return null;
            });
        }
        for (java.util.Map.Entry<String, String[]> e : infos.entrySet()) {
            int bar = e.getKey().lastIndexOf('|');
            String dimType = e.getKey().substring(0, bar);
            String dimId = e.getKey().substring(bar + 1);
            String[] info = e.getValue();
            result.computeIfAbsent(dimType, k -> new java.util.LinkedHashMap<>(8))
                .put(dimId, String.join(",", dimId, info[0], "0", info[1], info[2], info[3]));
        }
        return result;
    }
}
