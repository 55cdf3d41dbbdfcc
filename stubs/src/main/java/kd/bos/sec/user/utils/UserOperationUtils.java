// Replacement for the host platform's user-name helper: a user name from a spelling that no other user holds.
package kd.bos.sec.user.utils;

import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class UserOperationUtils {

    private UserOperationUtils() {
    }

    /**
     * The spelling itself when no other user (than userId) has it as user name, else the spelling
     * with the lowest free number appended ("zs", "zs1", "zs2" ...). Names in reserved count as
     * taken.
     */
    public static String getUserNameByFullPinyin(long userId, String fullPinyin, Set<String> reserved) {
        String base = fullPinyin == null ? "" : fullPinyin;
        for (int n = 0; ; n++) {
            String name = n == 0 ? base : base + n;
            if (name.isEmpty() || (reserved != null && reserved.contains(name))) {
                continue;
            }
            boolean taken = DB.query(DBRoute.base, "SELECT TOP 1 fid FROM t_sec_user WHERE fusername = ? AND fid <> ?",
                    new Object[]{name, userId}, rs -> rs.next());
            if (!taken) {
                return name;
            }
        }
    }
}
