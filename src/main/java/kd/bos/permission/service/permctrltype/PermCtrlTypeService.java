package kd.bos.permission.service.permctrltype;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * What an administrator may grant on a control type: its objects (orgs ...) and the users.
 */
public class PermCtrlTypeService {

    private PermCtrlTypeService() {
    }

    /**
     * Of the objects asked for (by id and by number), those the admin is in charge of. For the org
     * dimension (bos_org) these are the orgs of the admin's groups; a super user, the super admin,
     * a user who is no admin, and other dimensions are not limited (hasAllPerm).
     */
    public static GetHasPermPermCtrlObjResp getAdminHasPermPermCtrlObj(GetHasPermPermCtrlObjReq req) {
        GetHasPermPermCtrlObjResp resp = new GetHasPermPermCtrlObjResp();
        resp.setHasPermDimIdSet(new HashSet<>());
        resp.setHasPermDimNumSet(new HashSet<>());
        long userId = req.getUserId() == null ? 0L : req.getUserId();
        HasPermOrgResult orgs = "bos_org".equals(req.getDimType()) && new PermissionServiceImpl().isAdminUser(userId)
            ? PermissionServiceHelper.getAdminChargeOrg(userId, "01") : null;
        if (orgs == null || orgs.hasAllOrgPerm()) {
            resp.setHasAllPerm(true);
            if (req.getDimIdSet() != null) {
                resp.getHasPermDimIdSet().addAll(req.getDimIdSet());
            }
            if (req.getDimNumSet() != null) {
                resp.getHasPermDimNumSet().addAll(req.getDimNumSet());
            }
            return resp;
        }
        resp.setHasAllPerm(false);
        List<Long> charged = orgs.getHasPermOrgs();
        if (charged == null || charged.isEmpty()) {
            return resp;
        }
        StringBuilder in = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Long id : charged) {
            in.append(params.isEmpty() ? "?" : ",?");
            params.add(id);
        }
        Set<Long> askedIds = req.getDimIdSet();
        Set<String> askedNums = req.getDimNumSet();
        DB.query(DBRoute.basedata, "SELECT fid, fnumber FROM t_org_org WHERE fid IN (" + in + ")", params.toArray(),
            rs -> {
                while (rs.next()) {
                    long id = rs.getLong("fid");
                    String number = rs.getString("fnumber").trim();
                    if (askedIds != null && askedIds.contains(id)) {
                        resp.getHasPermDimIdSet().add(id);
                    }
                    if (askedNums != null && askedNums.contains(number)) {
                        resp.getHasPermDimNumSet().add(number);
                    }
                }
                return null;
            });
        return resp;
    }

    /** Of the users asked for (by id and by number), those the admin is in charge of. */
    public static GetHasPermUserResp getAdminHasPermUser(GetHasPermUserReq req) {
        GetHasPermUserResp resp = new GetHasPermUserResp();
        resp.setHasPermUserIdSet(new HashSet<>());
        resp.setHasPermUserNumSet(new HashSet<>());
        long userId = req.getUserId() == null ? 0L : req.getUserId();
        UserScopeResult scope = new PermissionServiceImpl().getAdminChargeUser(userId, true);
        Set<Long> askedIds = req.getTargetUserIdSet();
        Set<String> askedNums = req.getTargetUserNumSet();
        if (scope.isAllUser()) {
            resp.setHasAllPerm(true);
            if (askedIds != null) {
                resp.getHasPermUserIdSet().addAll(askedIds);
            }
            if (askedNums != null) {
                resp.getHasPermUserNumSet().addAll(askedNums);
            }
            return resp;
        }
        resp.setHasAllPerm(false);
        List<Long> charged = scope.getUserIDs();
        if (charged == null || charged.isEmpty()) {
            return resp;
        }
        StringBuilder in = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Long id : charged) {
            in.append(params.isEmpty() ? "?" : ",?");
            params.add(id);
        }
        DB.query(DBRoute.base, "SELECT fid, fnumber FROM t_sec_user WHERE fid IN (" + in + ")", params.toArray(), rs -> {
            while (rs.next()) {
                long id = rs.getLong("fid");
                String number = rs.getString("fnumber").trim();
                if (askedIds != null && askedIds.contains(id)) {
                    resp.getHasPermUserIdSet().add(id);
                }
                if (askedNums != null && askedNums.contains(number)) {
                    resp.getHasPermUserNumSet().add(number);
                }
            }
            return null;
        });
        return resp;
    }
    /**
     * The objects the admin is in charge of, for each dimension (entity of the control objects):
     * for the org dimension the orgs of the admin's groups; other dimensions, super users, the
     * super admin and users who are no admins are not limited (hasAllPerm).
     */
    public static Map<String, GetHasPermPermCtrlObjResp> getDimHasPermDimResultMap(Set<String> dimTypes, long userId) {
        Map<String, GetHasPermPermCtrlObjResp> result = new java.util.LinkedHashMap<>();
        if (dimTypes == null) {
            return result;
        }
        for (String dimType : dimTypes) {
            GetHasPermPermCtrlObjResp resp = new GetHasPermPermCtrlObjResp();
            resp.setHasPermDimIdSet(new HashSet<>());
            resp.setHasPermDimNumSet(new HashSet<>());
            HasPermOrgResult orgs = "bos_org".equals(dimType) && new PermissionServiceImpl().isAdminUser(userId)
                ? PermissionServiceHelper.getAdminChargeOrg(userId, "01") : null;
            resp.setHasAllPerm(orgs == null || orgs.hasAllOrgPerm());
            if (orgs != null && !orgs.hasAllOrgPerm() && orgs.getHasPermOrgs() != null) {
                resp.getHasPermDimIdSet().addAll(orgs.getHasPermOrgs());
            }
            result.put(dimType, resp);
        }
        return result;
    }
}
