package kd.bos.permission.cache;

import java.util.Collection;

/**
 * 用户应用缓存: the apps each user may use, kept in the permission caches ({@link CacheMrg}) under the
 * type "userApp". Keys start with the user id: "userId" or "userId|..." for the parts of one user.
 */
public class UserAppCache {

    private static final String TYPE = "userApp";

    private UserAppCache() {
    }

    /**
     * Removes the entries of these users.
     */
    public static void removeCache(Collection<Long> userIds) {
        CacheMrg.removeUserEntries(TYPE, userIds);
    }

    /**
     * Removes the entries of every user.
     */
    public static void removeUserAppCache() {
        CacheMrg.clearCache(TYPE);
    }
}
