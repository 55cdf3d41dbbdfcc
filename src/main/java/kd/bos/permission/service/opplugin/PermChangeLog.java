package kd.bos.permission.service.opplugin;

import java.sql.Timestamp;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The permission change log (the permission fields of t_perm_log) that operations write when their
 * caller asked for it:
 * the option variable ENTSAVE_PERMLOG is "1", and permlog_busitype, permlog_op, permlog_opbtn,
 * permlog_formnum, permlog_interfacemethod and permlog_currbizappid (or currbizappid) describe the
 * change.
 */
public final class PermChangeLog {

    private PermChangeLog() {
    }

    /** Whether the caller asked for the permission change log. */
    public static boolean isWanted(OperateOption option) {
        return option != null && "1".equals(option.getVariableValue("ENTSAVE_PERMLOG", ""));
    }

    /**
     * Writes one row when the caller asked for it: the operation, its button, business type, form and
     * interface method from the permlog_* variables, the changed object and what changed (fafter_data).
     *
     * @param option    the operation's options (the permlog_* variables)
     * @param objId     the changed object's id (in the description, after its number)
     * @param objNumber the changed object's number
     * @param content   what changed (JSON)
     */
    public static void write(OperateOption option, String objId, String objNumber, String content) {
        if (!isWanted(option)) {
            return;
        }
        RequestContext rc = RequestContext.get();
        long id = DB.genLongIds("t_perm_log", 1)[0];
        String sql = "INSERT INTO t_perm_log (fid, fop_time, fop_user_id, fop_name, fop_desc, fop_key, fop_result,"
                + " fbizobj_id, fbizobj_number, fbizapp_id, fbusi_type, fform_identity, fop, fopbtn, finterface_method,"
                + " fafter_data) VALUES (?, ?, ?, ?, ?, ?, '1', ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        String formNum = var(option, "permlog_formnum");
        DB.execute(DBRoute.log, sql, new Object[]{id, new Timestamp(new Date().getTime()),
            rc == null ? 0L : rc.getCurrUserId(), var(option, "permlog_opbtn"), nvl(objNumber) + " (" + nvl(objId) + ")",
            var(option, "permlog_op"), formNum, nvl(objNumber), appId(option),
            var(option, "permlog_busitype"), formNum, var(option, "permlog_op"), var(option, "permlog_opbtn"),
            var(option, "permlog_interfacemethod"), content == null ? "" : content});
    }

    /** The app the change was made in: permlog_currbizappid, else currbizappid. */
    private static String appId(OperateOption option) {
        String app = var(option, "permlog_currbizappid");
        return app.trim().isEmpty() ? var(option, "currbizappid") : app;
    }

    private static String var(OperateOption option, String name) {
        return nvl(option.getVariableValue(name, " "));
    }

    private static String nvl(String s) {
        return s == null || s.isEmpty() ? " " : s;
    }
}
