package kd.bos.permission.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

/**
 * Filters that limit permission look-ups and lists.
 */
public class PermFilterUtil {

    private PermFilterUtil() {
    }

    /**
     * 通用角色过滤
     *
     * The roles valid for a dimension and for apps. A role is valid for a dimension when its
     * control type (dimtypeid) has that entity as control objects, or when it has no control type
     * and the dimension is the org (bos_org). A role is valid for apps when its app (bizdomain) is
     * one of them or when it belongs to no app.
     *
     * @param param dimType: the entity of the dimension's control objects (blank: any);
     *              filterAppNumsStr: app numbers joined with commas (blank: any app);
     *              roleIdField: the property holding the role id in the filtered entity
     * @return a filter "roleIdField in (the valid roles)", or null when nothing is to be filtered
     */
    public static QFilter getComRoleQfilter(Map<String, Object> param) {
        String dimType = param == null ? null : (String) param.get("dimType");
        String appNums = param == null ? null : (String) param.get("filterAppNumsStr");
        String roleIdField = param == null ? null : (String) param.get("roleIdField");
        if (StringUtils.isBlank(roleIdField)) {
            roleIdField = "id";
        }
        if (StringUtils.isBlank(dimType) && StringUtils.isBlank(appNums)) {
            return null;
        }
        StringBuilder sql = new StringBuilder("SELECT r.fid FROM t_perm_role r"
                + " LEFT JOIN t_perm_ctrltype c ON c.fid = r.fdimtypeid"
                + " LEFT JOIN t_meta_bizapp app ON app.fid = r.fbizdomainid WHERE 1 = 1");
        List<Object> params = new ArrayList<>();
        if (StringUtils.isNotBlank(dimType)) {
            sql.append(" AND (c.fbizobjectid = ?");
            params.add(dimType);
            if ("bos_org".equals(dimType)) {
                sql.append(" OR r.fdimtypeid = ' ' OR c.fid IS NULL");
            }
            sql.append(')');
        }
        if (StringUtils.isNotBlank(appNums)) {
            sql.append(" AND (r.fbizdomainid = ' ' OR app.fnumber IN (");
            int i = 0;
            for (String appNum : appNums.split(",")) {
                if (StringUtils.isBlank(appNum)) {
                    continue;
                }
                sql.append(i++ == 0 ? "?" : ", ?");
                params.add(appNum.trim());
            }
            if (i == 0) {
                sql.append("' '");
            }
            sql.append("))");
        }
        List<String> roleIds = DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            List<String> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getString(1));
            }
            return ids;
        });
        return new QFilter(roleIdField, "in", roleIds);
    }

    /**
     * 管理员负责的用户过滤
     *
     * @param param userField: the property holding the user id in the filtered entity (default
     *              "id"); enableJustShowAdminCharged: whether only the users the current admin is
     *              in charge of are shown
     * @return "userField in (the users in charge)", or null when nothing is to be filtered (the
     *         option is off, or the current user is not limited)
     */
    public static QFilter getAdminChargeUserQfilter(Map<String, Object> param) {
        Object enable = param == null ? null : param.get("enableJustShowAdminCharged");
        if (!Boolean.TRUE.equals(enable) && !"true".equals(String.valueOf(enable))) {
            return null;
        }
        String userField = (String) param.get("userField");
        if (StringUtils.isBlank(userField)) {
            userField = "id";
        }
        long currUserId = kd.bos.context.RequestContext.get().getCurrUserId();
        kd.bos.permission.api.UserScopeResult scope = new kd.bos.permission.service.PermissionServiceImpl()
                .getAdminChargeUser(currUserId, true);
        if (scope.isAllUser()) {
            return null;
        }
        return new QFilter(userField, "in", scope.getUserIDs());
    }
    /**
     * 权限控制对象过滤
     *
     * @param param dimObjIdField: the property holding the object id (default "id"); dimType: the
     *              entity of the objects (blank: any, the org limit applies); userId: the admin;
     *              enableJustShowAdminCharged: whether only the objects the admin is in charge of
     *              are shown
     * @return "dimObjIdField in (the orgs in charge)", or null when nothing is to be filtered (the
     *         option is off, another dimension, or the admin is not limited)
     */
    public static QFilter getDimObjQfilter(Map<String, Object> param) {
        Object enable = param == null ? null : param.get("enableJustShowAdminCharged");
        if (!Boolean.TRUE.equals(enable) && !"true".equals(String.valueOf(enable))) {
            return null;
        }
        String dimType = (String) param.get("dimType");
        if (StringUtils.isNotBlank(dimType) && !"bos_org".equals(dimType)) {
            return null;
        }
        String field = (String) param.get("dimObjIdField");
        Object userIdObj = param.get("userId");
        long userId = userIdObj == null ? kd.bos.context.RequestContext.get().getCurrUserId()
                : Long.parseLong(String.valueOf(userIdObj));
        List<Long> orgs = chargedOrgs(userId);
        return orgs == null ? null : new QFilter(StringUtils.isBlank(field) ? "id" : field, "in", orgs);
    }

    /**
     * 按维度类型和用户过滤分配数据
     *
     * @param param dimTypeField / dimIdField / userField: the properties of the assignment rows;
     *              enableJustShowAdminCharged: whether only the rows of users and orgs the current
     *              admin is in charge of are shown
     * @return the filter, or null when nothing is to be filtered
     */
    public static QFilter getDimTypeUserDataQfilter(Map<String, Object> param) {
        Object enable = param == null ? null : param.get("enableJustShowAdminCharged");
        if (!Boolean.TRUE.equals(enable) && !"true".equals(String.valueOf(enable))) {
            return null;
        }
        long currUserId = kd.bos.context.RequestContext.get().getCurrUserId();
        QFilter filter = getAdminChargeUserQfilter(param);
        List<Long> orgs = chargedOrgs(currUserId);
        if (orgs != null) {
            String dimTypeField = (String) param.get("dimTypeField");
            String dimIdField = (String) param.get("dimIdField");
            QFilter orgFilter = new QFilter(dimTypeField, "!=", "bos_org")
                    .or(new QFilter(dimIdField, "in", orgs));
            filter = filter == null ? orgFilter : filter.and(orgFilter);
        }
        return filter;
    }

    /** The orgs the admin is in charge of; null when not limited (no admin, or all orgs). */
    private static List<Long> chargedOrgs(long userId) {
        if (!new kd.bos.permission.service.PermissionServiceImpl().isAdminUser(userId)) {
            return null;
        }
        kd.bos.permission.api.HasPermOrgResult orgs = kd.bos.servicehelper.permission.PermissionServiceHelper
                .getAdminChargeOrg(userId, "01");
        return orgs.hasAllOrgPerm() ? null : orgs.getHasPermOrgs();
    }
}
