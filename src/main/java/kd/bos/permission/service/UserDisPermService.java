package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.imp.UserDisPermImportBean;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserDirectDisPermAfterSaveReq;
import kd.bos.permission.model.perm.req.user.GetUserDisFuncDimReq;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.user.UserFuncDim;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Function permissions denied to users directly (禁权; perm_direct_disperm, t_perm_disfunperm, one
 * row a permission item of an entity on a dimension object).
 */
public class UserDisPermService {

    private static final DirectFuncDimSupport SUPPORT = new DirectFuncDimSupport("t_perm_disfunperm", "fid",
        "forgid", "fisincludesuborg");

    private static final DirectFuncDimSupport.Bean<UserDisPermImportBean> BEAN =
        new DirectFuncDimSupport.Bean<UserDisPermImportBean>() {
            @Override
            public int lineNum(UserDisPermImportBean bean) {
                return bean.getLineNum();
            }

            @Override
            public String userNumber(UserDisPermImportBean bean) {
                return bean.getUserNumber();
            }

            @Override
            public String dimTypeBig(UserDisPermImportBean bean) {
                return bean.getDimTypeBig();
            }

            @Override
            public String dimType(UserDisPermImportBean bean) {
                return bean.getDimType();
            }

            @Override
            public String dimNum(UserDisPermImportBean bean) {
                return bean.getDimNum();
            }

            @Override
            public String appNumber(UserDisPermImportBean bean) {
                return bean.getAppNumber();
            }

            @Override
            public String entityNumber(UserDisPermImportBean bean) {
                return bean.getEntityNumber();
            }

            @Override
            public String permItemNumber(UserDisPermImportBean bean) {
                return bean.getPermItemNumber();
            }
        };

    /**
     * The stored direct permissions matching the request's filters (a null set does not filter):
     * return type 1 keyed by "user number|dim type|dim id|app number|entity number|permission item
     * number", otherwise by row id.
     */
    public static Map<String, UserFuncDim> getUserFuncDimMap(GetUserDisFuncDimReq req) {
        return DirectFuncDimSupport.toUserFuncDimMap(req.getReturnType(), SUPPORT.query(req.getMainIdSet(),
            req.getUserIdSet(), req.getUserNumSet(), req.getAppIdSet(), req.getAppNumSet(), req.getEntNumSet(),
            req.getPermItemIdSet(), req.getPermItemNumSet(), req.getDimTypeSet(), req.getDimIdSet()));
    }

    /** The control types (such as bos_org) of the rows the request's row ids name. */
    public static Set<String> getDimTypeSet(GetUserDisFuncDimReq req) {
        return SUPPORT.dimTypes(req.getMainIdSet());
    }

    /**
     * Checks imported direct permissions (the request's beans): errors by row, passed rows by row.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        PermCheckResp<UserDisPermImportBean> resp = new PermCheckResp<>();
        SUPPORT.check((List<UserDisPermImportBean>) req.getNeedCheckBeanList(), req.getCheckNeedParamMap(),
            req.getEnumsImportType(), "userDisFuncDimMap", BEAN, resp.getPassedMap(), resp.getFailedErrorMap());
        return resp;
    }

    /**
     * After imported denials were saved: the users' open forms check their rights again, the
     * caches are cleared and the permission log records the rows.
     */
    public void afterMainEntitySave(UserDirectDisPermAfterSaveReq req) {
        Map<Long, Set<UserFuncDim>> users = req.getAddUserUFDMap();
        if (users == null || users.isEmpty()) {
            return;
        }
        List<DirectFuncDimSupport.Row> saved = SUPPORT.query(null, users.keySet(), null, null, null, null, null,
            null, null, null);
        saved.removeIf(row -> !DirectFuncDimSupport.named(users, row));
        PermCommonUtil.cancelShowForm(new ArrayList<>(users.keySet()), null, true);
        PermissionServiceHelper.clearAllCache();
        CacheMrg.clearAllCache();
        DirectFuncDimSupport.log(req.getPermLogReq(), saved);
    }
}
