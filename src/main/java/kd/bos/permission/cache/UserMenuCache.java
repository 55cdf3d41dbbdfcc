package kd.bos.permission.cache;

import java.util.Collection;

/**
 * 用户菜单缓存: the menus each user may open, kept in the permission caches ({@link CacheMrg}) under the
 * type "userMenu". Keys start with the user id: "userId" or "userId|..." for the parts of one
 * user.
 */
public class UserMenuCache {

    private static final String TYPE = "userMenu";

    private UserMenuCache() {
    }

    /**
     * Removes the entries of this user.
     */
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
    public static void removeUserMenuAllCache() {
        CacheMrg.clearCache(TYPE);
    }
}
