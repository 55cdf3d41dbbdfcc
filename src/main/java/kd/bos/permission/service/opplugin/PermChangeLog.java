package kd.bos.permission.service.opplugin;

import java.sql.Timestamp;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The permission change log (t_perm_permlog) that operations write when their caller asked for it:
 * the option variable ENTSAVE_PERMLOG is "1", and permlog_busitype, permlog_op, permlog_opbtn,
 * permlog_formnum, permlog_interfacemethod and permlog_currbizappid describe the change.
 */
public final class PermChangeLog {

    private PermChangeLog() {
    }

    /** Whether the caller asked for the permission change log. */
    public static boolean isWanted(OperateOption option) {
        return option != null && "1".equals(option.getVariableValue("ENTSAVE_PERMLOG", ""));
    }

    /**
     * Writes one row when the caller asked for it.
     *
     * @param option    the operation's options (the permlog_* variables)
     * @param objId     the changed object's id
     * @param objNumber the changed object's number
     * @param content   what changed (JSON)
     */
    public static void write(OperateOption option, String objId, String objNumber, String content) {
        if (!isWanted(option)) {
            return;
        }
        RequestContext rc = RequestContext.get();
        long id = DB.genLongIds("t_perm_permlog", 1)[0];
        String sql = "INSERT INTO t_perm_permlog (fid, fbusitype, fop, fopbtn, fformnum, finterfacemethod, fbizappid,"
                + " fobjid, fobjnumber, fopuserid, foptime, fcontent) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        DB.execute(DBRoute.log, sql, new Object[]{id, var(option, "permlog_busitype"), var(option, "permlog_op"),
            var(option, "permlog_opbtn"), var(option, "permlog_formnum"), var(option, "permlog_interfacemethod"),
            var(option, "permlog_currbizappid"), nvl(objId), nvl(objNumber), rc == null ? 0L : rc.getCurrUserId(),
            new Timestamp(new Date().getTime()), content == null ? "" : content});
    }

    private static String var(OperateOption option, String name) {
        return nvl(option.getVariableValue(name, " "));
    }

    private static String nvl(String s) {
        return s == null || s.isEmpty() ? " " : s;
    }
}
