package kd.bos.permission.cache;

import java.util.Collection;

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
        CacheMrg.removeUserEntries(TYPE, userIds);
    }

    /**
     * Removes the entries of every user.
     */
    public static void removeAllCache() {
        CacheMrg.clearCache(TYPE);
    }
}
