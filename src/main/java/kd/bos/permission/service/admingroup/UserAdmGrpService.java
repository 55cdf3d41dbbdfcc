package kd.bos.permission.service.admingroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.perm.admingroup.UserAdmGrp;
import kd.bos.permission.model.perm.req.admin.get.GetUserAdmGrpReq;
import kd.bos.util.StringUtils;

/**
 * The users of the admin groups (perm_useradmingroup).
 */
public class UserAdmGrpService {

    /** 用户选择列表 */
    private static final String FORM_USER_F7 = "bos_usertreelistf7";

    private UserAdmGrpService() {
    }

    /**
     * 管理员分组添加用户时的用户选择列表
     *
     * One picker per group: a lookup list of bos_user showing the enabled internal users (user
     * type 1) who are neither members of the group yet nor holders of an admin tag (the virtual
     * admin accounts), nor among the given users.
     *
     * @param admGrpIds      管理员分组id
     * @param excludeUserIds users the pickers leave out as well; null for none
     * @return group id -> its picker; groups that do not exist are left out
     */
    public static Map<Long, ListShowParameter> getAdmGrpAddUserF7LspMap(Set<Long> admGrpIds, Set<Long> excludeUserIds) {
        Map<Long, ListShowParameter> result = new HashMap<>(admGrpIds == null ? 1 : admGrpIds.size());
        if (admGrpIds == null || admGrpIds.isEmpty()) {
            return result;
        }
        List<Long> tagHolders = DB.query(DBRoute.permission, "SELECT DISTINCT fuserid FROM t_perm_useradmintag", rs -> {
            List<Long> ids = new ArrayList<>(4);
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
        for (Long admGrpId : admGrpIds) {
            if (admGrpId == null) {
                continue;
            }
            boolean exists = DB.query(DBRoute.permission, "SELECT fid FROM t_perm_admingroup WHERE fid = ?",
                    new Object[]{admGrpId}, rs -> rs.next());
            if (!exists) {
                continue;
            }
            Set<Long> exclude = new HashSet<>(tagHolders);
            if (excludeUserIds != null) {
                exclude.addAll(excludeUserIds);
            }
            DB.query(DBRoute.permission, "SELECT fuserid FROM t_perm_useradmingroup WHERE fadmingroupid = ?",
                    new Object[]{admGrpId}, rs -> {
                        while (rs.next()) {
                            exclude.add(rs.getLong(1));
                        }
                        return null;
                    });
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId(FORM_USER_F7);
            lsp.setBillFormId("bos_user");
            lsp.setLookUp(true);
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            List<QFilter> filters = lsp.getListFilterParameter().getQFilters();
            filters.add(new QFilter("enable", "=", Boolean.TRUE));
            filters.add(new QFilter("usertype", "like", "%1%"));
            if (!exclude.isEmpty()) {
                filters.add(new QFilter("id", "not in", new ArrayList<>(exclude)));
            }
            lsp.setCustomParam("adminGroupId", String.valueOf(admGrpId));
            result.put(admGrpId, lsp);
        }
        return result;
    }

    /**
     * 管理员分组用户：成员记录id -> 用户姓名与分组名称
     *
     * The request's sets filter the member records (a null or empty set does not filter): record
     * ids, user ids and numbers, group ids and numbers, scheme ids. Names are in the current
     * language, falling back to the user's number and the group's own name.
     */
    public static Map<Long, UserAdmGrp> getUserAdmGrpMap(GetUserAdmGrpReq req) {
        StringBuilder sql = new StringBuilder("SELECT ug.fid, u.fnumber unumber, ul.ftruename, g.fname gname,"
                + " gl.fname glname FROM t_perm_useradmingroup ug"
                + " INNER JOIN t_perm_admingroup g ON g.fid = ug.fadmingroupid"
                + " LEFT JOIN t_perm_admingroup_l gl ON gl.fid = g.fid AND gl.flocaleid = ?"
                + " LEFT JOIN t_sec_user u ON u.fid = ug.fuserid"
                + " LEFT JOIN t_sec_user_l ul ON ul.fid = u.fid AND ul.flocaleid = ?"
                + " WHERE 1 = 1");
        String lang = RequestContext.get().getLang().name();
        List<Object> params = new ArrayList<>(8);
        params.add(lang);
        params.add(lang);
        Set<Long> ids = new HashSet<>(8);
        if (req.getIdSet() != null) {
            for (String id : req.getIdSet()) {
                if (StringUtils.isNotBlank(id)) {
                    ids.add(Long.valueOf(id.trim()));
                }
            }
        }
        appendIn(sql, params, "ug.fid", ids);
        appendIn(sql, params, "ug.fuserid", req.getUserIdSet());
        appendIn(sql, params, "u.fnumber", req.getUserNumSet());
        appendIn(sql, params, "ug.fadmingroupid", req.getAdminGroupIdSet());
        appendIn(sql, params, "g.fnumber", req.getAdminGroupNumSet());
        appendIn(sql, params, "g.fadminscheme", req.getAdminSchemeIdSet());
        return DB.query(DBRoute.permission, sql.toString(), params.toArray(), rs -> {
            Map<Long, UserAdmGrp> result = new HashMap<>(8);
            while (rs.next()) {
                UserAdmGrp userAdmGrp = new UserAdmGrp();
                String trueName = rs.getString("ftruename");
                userAdmGrp.setTrueName(StringUtils.isBlank(trueName) ? rs.getString("unumber") : trueName);
                String groupName = rs.getString("glname");
                userAdmGrp.setAdminGroupName(StringUtils.isBlank(groupName) ? rs.getString("gname") : groupName);
                result.put(rs.getLong("fid"), userAdmGrp);
            }
            return result;
        });
    }

    private static void appendIn(StringBuilder sql, List<Object> params, String column, Set<?> values) {
        if (values == null || values.isEmpty()) {
            return;
        }
        StringBuilder in = new StringBuilder();
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            in.append(in.length() == 0 ? "?" : ", ?");
            params.add(value);
        }
        if (in.length() > 0) {
            sql.append(" AND ").append(column).append(" IN (").append(in).append(')');
        }
    }
}
