package kd.bos.permission.cache;

/**
 * 数据规则缓存: the data rules of roles and users, kept in the permission caches ({@link CacheMrg}) under the type "dataRule".
 */
public class DataRuleCache {

    private static final String TYPE = "dataRule";

    private DataRuleCache() {
    }

    /**
     * Empties the cache.
     */
    public static void removeAllCache() {
        CacheMrg.clearCache(TYPE);
    }
}
