package kd.bos.permission.cache;

/**
 * 管理员用户缓存: what is known about the admin users, kept in the permission caches
 * ({@link CacheMrg}) under the type "adminUser".
 */
public class AdminUserCache {

    private static final String TYPE = "adminUser";

    private AdminUserCache() {
    }

    /**
     * Removes the entries of every user.
     */
    public static void removeAllCache() {
        CacheMrg.clearCache(TYPE);
    }
}
