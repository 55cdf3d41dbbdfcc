package kd.bos.permission.cache;

/**
 * 数据权限缓存: the data permission filters of users on entities, kept in the permission caches ({@link
 * CacheMrg}) under the type "dataPermission".
 */
public class DataPermissionCache {

    private static final String TYPE = "dataPermission";

    private DataPermissionCache() {
    }

    /**
     * Empties the cache.
     */
    public static void removeAllCache() {
        CacheMrg.clearCache(TYPE);
    }
}
