package kd.bos.permission.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * 用户登录组织缓存: the orgs each user may log in to, kept in the permission caches ({@link CacheMrg})
 * under the type "userLoginOrg". Keys start with the user id: "userId" or "userId|..." for the
 * parts of one user.
 */
public class UserHasPermOrgCache {

    private static final String TYPE = "userLoginOrg";

    private UserHasPermOrgCache() {
    }

    /** Removes the entries of the user. */
    public static void clearUserLoginOrgs(Long userId) {
        clearUserLoginOrgs(java.util.Collections.singletonList(userId));
    }

    /**
     * Removes the entries of these users.
     */
    public static void clearUserLoginOrgs(Collection<Long> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        Map<String, String> cache = CacheMrg.getCache(TYPE);
        if (cache == null) {
            return;
        }
        for (Iterator<String> it = cache.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            int bar = key.indexOf('|');
            String user = bar < 0 ? key : key.substring(0, bar);
            for (Long userId : userIds) {
                if (userId != null && user.equals(String.valueOf(userId))) {
                    it.remove();
                    break;
                }
            }
        }
        CacheMrg.putCache(TYPE, cache);
    }
}
