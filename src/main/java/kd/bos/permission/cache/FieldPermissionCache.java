package kd.bos.permission.cache;

/**
 * 字段权限缓存: the field permissions of users on entities, kept in the permission caches ({@link
 * CacheMrg}) under the type "fieldPermission".
 */
public class FieldPermissionCache {

    private static final String TYPE = "fieldPermission";

    private FieldPermissionCache() {
    }

    /**
     * Empties the cache.
     */
    public static void removeAllCache() {
        CacheMrg.clearCache(TYPE);
    }
}
