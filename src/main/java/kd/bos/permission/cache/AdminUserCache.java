package kd.bos.permission.cache;

/**
 * 管理员用户缓存: what is known about the admin users, kept in the permission caches
 * ({@link CacheMrg}) under the type "adminUser".
 */
public class AdminUserCache {

    private static final String TYPE = "adminUser";

    private static final Object LOCK = new Object();

    private static volatile long generation;

    private AdminUserCache() {
    }

    /**
     * Removes the entries of every user.
     */
    public static void removeAllCache() {
        synchronized (LOCK) {
            generation++;
            CacheMrg.clearCache(TYPE);
        }
    }

    /**
     * Whether the user is an admin (see PermissionServiceImpl.isAdminUser); the answer is kept
     * under the user id ("1" / "0") until the caches are cleared.
     */
    public static boolean isAdminUser(String userId) {
        if (userId == null || userId.isEmpty()) {
            return false;
        }
        long gen = generation;
        java.util.Map<String, String> cache = CacheMrg.getCache(TYPE);
        String known = cache == null ? null : cache.get(userId);
        if (known != null) {
            return "1".equals(known);
        }
        boolean admin = new kd.bos.permission.service.PermissionServiceImpl().isAdminUser(Long.parseLong(userId));
        synchronized (LOCK) {
            if (gen == generation) {
                java.util.Map<String, String> current = CacheMrg.getCache(TYPE);
                java.util.Map<String, String> map = current == null ? new java.util.HashMap<>(8) : new java.util.HashMap<>(current);
                map.put(userId, admin ? "1" : "0");
                CacheMrg.putCache(TYPE, map);
            }
        }
        return admin;
    }
}
