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
}
