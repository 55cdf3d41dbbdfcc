package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.imp.UserDirectPermImportBean;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserDirectPermAfterSaveReq;
import kd.bos.permission.model.perm.req.user.GetUserFuncDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.user.UserFuncDim;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Function permissions granted to users directly (perm_userpermdetail, t_perm_userpermdetail, one
 * row a permission item of an entity on a dimension object; the rows of a user on one object hang
 * under a t_perm_userperm header).
 */
public class UserDirectPermService {

    private static final DirectFuncDimSupport SUPPORT = new DirectFuncDimSupport("t_perm_userpermdetail", "fentryid",
        "fdimid", "fisincludesub");

    private static final DirectFuncDimSupport.Bean<UserDirectPermImportBean> BEAN =
        new DirectFuncDimSupport.Bean<UserDirectPermImportBean>() {
            @Override
            public int lineNum(UserDirectPermImportBean bean) {
                return bean.getLineNum();
            }

            @Override
            public String userNumber(UserDirectPermImportBean bean) {
                return bean.getUserNumber();
            }

            @Override
            public String dimTypeBig(UserDirectPermImportBean bean) {
                return bean.getDimTypeBig();
            }

            @Override
            public String dimType(UserDirectPermImportBean bean) {
                return bean.getDimType();
            }

            @Override
            public String dimNum(UserDirectPermImportBean bean) {
                return bean.getDimNum();
            }

            @Override
            public String appNumber(UserDirectPermImportBean bean) {
                return bean.getAppNumber();
            }

            @Override
            public String entityNumber(UserDirectPermImportBean bean) {
                return bean.getEntityNumber();
            }

            @Override
            public String permItemNumber(UserDirectPermImportBean bean) {
                return bean.getPermItemNumber();
            }
        };

    /**
     * The stored direct permissions matching the request's filters (a null set does not filter):
     * return type 1 keyed by "user number|dim type|dim id|app number|entity number|permission item
     * number", otherwise by row id.
     */
    public static Map<String, UserFuncDim> getUserFuncDimMap(GetUserFuncDimReq req) {
        return DirectFuncDimSupport.toUserFuncDimMap(req.getReturnType(), SUPPORT.query(req.getMainIdSet(),
            req.getUserIdSet(), req.getUserNumSet(), req.getAppIdSet(), req.getAppNumSet(), req.getEntNumSet(),
            req.getPermItemIdSet(), req.getPermItemNumSet(), req.getDimTypeSet(), req.getDimIdSet()));
    }

    /** The control types (such as bos_org) of the rows the request's row ids name. */
    public static Set<String> getDimTypeSet(GetUserFuncDimReq req) {
        return SUPPORT.dimTypes(req.getMainIdSet());
    }

    /**
     * Checks imported direct permissions (the request's beans): errors by row, passed rows by row.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        PermCheckResp<UserDirectPermImportBean> resp = new PermCheckResp<>();
        SUPPORT.check((List<UserDirectPermImportBean>) req.getNeedCheckBeanList(), req.getCheckNeedParamMap(),
            req.getEnumsImportType(), "userFuncDimMap", BEAN, resp.getPassedMap(), resp.getFailedErrorMap());
        return resp;
    }

    /**
     * After imported rows were saved: each row gets the user's header of its dimension object
     * (t_perm_userperm, created when missing; the include-sub flag of the object follows the rows),
     * the users' open forms check their rights again, the caches are cleared and the permission log
     * records the rows.
     */
    public void afterMainEntitySave(UserDirectPermAfterSaveReq req) {
        Map<Long, Set<UserFuncDim>> users = req.getAddUserUFDMap();
        if (users == null || users.isEmpty()) {
            return;
        }
        List<DirectFuncDimSupport.Row> saved = SUPPORT.query(null, users.keySet(), null, null, null, null, null,
            null, null, null);
        List<DirectFuncDimSupport.Row> loose = new ArrayList<>();
        Map<String, String> headers = new HashMap<>(8);
        for (DirectFuncDimSupport.Row row : saved) {
            String fid = DB.query(DBRoute.permission, "SELECT fid FROM t_perm_userpermdetail WHERE fentryid = ?",
                new Object[]{row.mainId}, rs -> rs.next() ? rs.getString(1) : null);
            if (fid != null && !fid.trim().isEmpty()) {
                continue;
            }
            loose.add(row);
            String dimNum = PermCommonUtil.getSuitableDimType(row.dimType)[0];
            String key = row.userId + "|" + dimNum + "|" + row.dimId;
            String headerId = headers.computeIfAbsent(key, k -> {
                String found = DB.query(DBRoute.permission,
                    "SELECT fid FROM t_perm_userperm WHERE fuserid = ? AND fdimtype = ? AND forgid = ?",
                    new Object[]{row.userId, dimNum, row.dimId}, rs -> rs.next() ? rs.getString(1) : null);
                if (found != null) {
                    return found.trim();
                }
                String id = DB.genStringIds("t_perm_userperm", 1)[0];
                DB.execute(DBRoute.permission, "INSERT INTO t_perm_userperm (fid, fuserid, fdimtype, forgid,"
                    + " fisincludesuborg) VALUES (?, ?, ?, ?, ?)", new Object[]{id, row.userId, dimNum, row.dimId,
                        row.includeSub ? "1" : "0"});
                return id;
            });
            DB.execute(DBRoute.permission, "UPDATE t_perm_userpermdetail SET fid = ? WHERE fentryid = ?",
                new Object[]{headerId, row.mainId});
            if (row.includeSub) {
                // "include sub-orgs" belongs to the object: the header and all its rows
                DB.execute(DBRoute.permission, "UPDATE t_perm_userperm SET fisincludesuborg = '1' WHERE fid = ?",
                    new Object[]{headerId});
                DB.execute(DBRoute.permission, "UPDATE t_perm_userpermdetail SET fisincludesub = '1' WHERE fid = ?",
                    new Object[]{headerId});
            }
        }
        PermCommonUtil.cancelShowForm(new ArrayList<>(users.keySet()), null, true);
        PermissionServiceHelper.clearAllCache();
        CacheMrg.clearAllCache();
        DirectFuncDimSupport.log(req.getPermLogReq(), loose);
    }
}
