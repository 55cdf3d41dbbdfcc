// Replacement for the host platform's org view service: reads users' enterprise chat open ids from t_sec_user.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class OrgViewServiceHelper {

    private OrgViewServiceHelper() {
    }

    /** The open id (enterprise chat account) of each user, in the order given; "" when a user has none. */
    public static List<String> getOpenIdByUserId(List<Long> userIds) {
        List<String> openIds = new ArrayList<>();
        if (userIds == null || userIds.isEmpty()) {
            return openIds;
        }
        StringBuilder in = new StringBuilder();
        for (int i = 0; i < userIds.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        Map<Long, String> found = DB.query(DBRoute.base, "SELECT fid, fopenid FROM t_sec_user WHERE fid IN (" + in + ")",
                userIds.toArray(), rs -> {
                    Map<Long, String> map = new HashMap<>();
                    while (rs.next()) {
                        String openId = rs.getString("fopenid");
                        map.put(rs.getLong("fid"), openId == null ? "" : openId.trim());
                    }
                    return map;
                });
        for (Long userId : userIds) {
            String openId = found.get(userId);
            openIds.add(openId == null ? "" : openId);
        }
        return openIds;
    }
}
