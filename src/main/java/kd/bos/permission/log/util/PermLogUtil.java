package kd.bos.permission.log.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.db.DB;

/**
 * Numbers of the permission log.
 */
public class PermLogUtil {

    private PermLogUtil() {
    }

    /**
     * A new number for a permission log entry: "PL", the time to the second and a sequence number
     * unique in the database, e.g. "PL20260101120000-1000001".
     */
    public static String getPermLogFnumber() {
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        return "PL" + time + "-" + DB.genLongIds("t_perm_log", 1)[0];
    }
}
