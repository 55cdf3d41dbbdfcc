package kd.bos.permission.cache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.BizRoleInfo;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;

/**
 * Business roles of users (t_perm_userbizrole) and the function permissions of business roles.
 */
public class BizRoleService {

    private static final Log logger = LogFactory.getLog(BizRoleService.class);

    private BizRoleService() {
    }

    /**
     * Removes every business role of the user.
     *
     * @param errorInfo receives the reason when it fails
     * @return false when it failed
     */
    public static boolean clearBizRoleUserBundingByUserId(Long userId, StringBuilder errorInfo) {
        try {
            DB.execute(DBRoute.permission, "DELETE FROM t_perm_userbizrole WHERE fuserid = ?", new Object[]{userId});
            return true;
        } catch (RuntimeException e) {
            logger.warn("BizRoleService.clearBizRoleUserBundingByUserId error", e);
            errorInfo.append(e.getMessage());
            return false;
        }
    }

    /**
     * Gives the user the business roles: role id → {start time, end time} (an empty array: no
     * validity period). Roles the user holds already get a second row; callers clear first.
     *
     * @param errorInfo receives the reason when it fails
     * @return false when it failed
     */
    public static boolean userBundleBizRole(Long userId, Map<Long, Object[]> assignInfo, StringBuilder errorInfo) {
        if (assignInfo == null || assignInfo.isEmpty()) {
            return true;
        }
        try {
            PermLogBusiType busiType = PermLogService.getPermLogBusiType("userassignbusirole_save");
            String fromTypeDesc = busiType == null ? " " : busiType.getBusiTypeDesc();
            long currUserId = RequestContext.get().getCurrUserId();
            Date now = new Date();
            long[] ids = DB.genLongIds("t_perm_userbizrole", assignInfo.size());
            List<Object[]> params = new ArrayList<>(assignInfo.size());
            int i = 0;
            for (Map.Entry<Long, Object[]> e : assignInfo.entrySet()) {
                Object[] times = e.getValue() == null ? new Object[0] : e.getValue();
                Object start = times.length > 0 ? times[0] : null;
                Object end = times.length > 1 ? times[1] : null;
                params.add(new Object[]{ids[i++], userId, e.getKey(), start, end, fromTypeDesc, currUserId, now,
                    currUserId, now});
            }
            DB.executeBatch(DBRoute.permission, "INSERT INTO t_perm_userbizrole (fid, fuserid, fbizroleid, fstarttime,"
                + " fendtime, ffromtypedesc, fcreaterfield, fcreatedatefield, fmodifierfield, fmodifydatefield)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", params);
            return true;
        } catch (RuntimeException e) {
            logger.warn("BizRoleService.userBundleBizRole error", e);
            errorInfo.append(e.getMessage());
            return false;
        }
    }

    /** The function permissions of the business role: the apps and entities it covers, each pair once. */
    public static List<BizRoleInfo.BizRolePerm> getBizRolePermByBizRoleId(Long bizRoleId) {
        return DB.query(DBRoute.permission, "SELECT DISTINCT fbizappid, fentitytypeid FROM t_perm_bizroleperm"
            + " WHERE fid = ? ORDER BY fbizappid, fentitytypeid", new Object[]{bizRoleId}, rs -> {
                List<BizRoleInfo.BizRolePerm> list = new ArrayList<>();
                while (rs.next()) {
                    BizRoleInfo.BizRolePerm perm = new BizRoleInfo.BizRolePerm();
                    perm.setBizappid(rs.getString("fbizappid"));
                    perm.setEntitytypeid(rs.getString("fentitytypeid"));
                    list.add(perm);
                }
                return list;
            });
    }
}
