package kd.bos.permission.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * 用户有权维度缓存: the dimension objects (orgs ...) each user has permission in, kept in the permission
 * caches ({@link CacheMrg}) under the type "userHasPermDimObj". Keys start with the user id:
 * "userId" or "userId|..." for the parts of one user.
 */
public class UserHasPermDimObjCache {

    private static final String TYPE = "userHasPermDimObj";

    private UserHasPermDimObjCache() {
    }

    /** Removes the entries of the user. */
    public static void removeCache(Long userId) {
        removeCache(java.util.Collections.singletonList(userId));
    }

    /**
     * Removes the entries of these users.
     */
    public static void removeCache(Collection<Long> userIds) {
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

    /**
     * Removes the entries of every user.
     */
    public static void removeAllCache() {
        CacheMrg.clearCache(TYPE);
    }
}
