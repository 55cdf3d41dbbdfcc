package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.util.StringUtils;

/**
 * Helpers for the permission control types (perm_ctrltype, "dimensions"): a control type has a
 * number such as DIM_ORG and the entity of its control objects (bizobjectid) such as bos_org.
 */
public class IsoDimHelper {

    private IsoDimHelper() {
    }

    /**
     * 维度是否在系统树中授权
     *
     * @param dimType the entity of the dimension's control objects (such as bos_org); empty means
     *                the org dimension
     * @return true when an enabled control type of that entity has its objects authorised in the
     *         system tree (fsystreefilter = '1')
     */
    public static boolean checkAuthInSysTree(String dimType) {
        if (StringUtils.isBlank(dimType)) {
            return false;
        }
        String sql = "SELECT fsystreefilter FROM t_perm_ctrltype WHERE fbizobjectid = ? AND fenable = '1'";
        return DB.query(DBRoute.permission, sql, new Object[]{dimType}, rs -> {
            while (rs.next()) {
                if ("1".equals(rs.getString("fsystreefilter"))) {
                    return Boolean.TRUE;
                }
            }
            return Boolean.FALSE;
        });
    }

    /**
     * 权限控制类型
     *
     * @param req the filters; a null set does not filter
     * @return the matching control types, in sequence then number order, named in the current
     *         language
     */
    public static List<PermCtrlType> getPermCtrlTypeList(PermCtrlTypeReq req) {
        StringBuilder sql = new StringBuilder("SELECT c.fid, c.fnumber, c.fname, c.fbizobjectid, l.fname lname"
                + " FROM t_perm_ctrltype c LEFT JOIN t_perm_ctrltype_l l ON l.fid = c.fid AND l.flocaleid = ?"
                + " WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        params.add(RequestContext.get().getLang().name());
        if (req != null) {
            appendIn(sql, params, "c.fenable", req.getEnableSet(), false);
            appendIn(sql, params, "c.fsystreefilter", req.getSysTreeFilterSet(), false);
            appendIn(sql, params, "c.fnumber", req.getNumberSet(), false);
            appendIn(sql, params, "c.fbizobjectid", req.getExcludeBizObjectIdSet(), true);
            appendIn(sql, params, "c.fbizobjectid", req.getBizObjectIdSet(), false);
        }
        sql.append(" ORDER BY c.fseq, c.fnumber");
        return DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            List<PermCtrlType> list = new ArrayList<>();
            while (rs.next()) {
                PermCtrlType type = new PermCtrlType();
                type.setId(rs.getString("fid"));
                type.setNumber(rs.getString("fnumber"));
                String name = rs.getString("lname");
                type.setName(StringUtils.isBlank(name) ? rs.getString("fname") : name);
                type.setBizobjectid(rs.getString("fbizobjectid"));
                list.add(type);
            }
            return list;
        });
    }

    private static void appendIn(StringBuilder sql, List<Object> params, String column, Set<String> values,
            boolean not) {
        if (values == null) {
            return;
        }
        if (values.isEmpty()) {
            if (!not) {
                sql.append(" AND 1 = 0");
            }
            return;
        }
        sql.append(" AND ").append(column).append(not ? " NOT IN (" : " IN (");
        int i = 0;
        for (String value : values) {
            sql.append(i++ == 0 ? "?" : ", ?");
            params.add(value);
        }
        sql.append(')');
    }
}
