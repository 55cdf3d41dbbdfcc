package kd.bos.permission.cache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of the permission caches.
 *
 * Each cache is a string map stored under a cache type. The permission caches have fixed types
 * (the {@code TYPE_*} constants, named for the cache monitor); callers may also keep their own
 * maps under types they build themselves, such as the mutex bookkeeping of a page
 * ("ROLE_MUTEXT_TYPE|pageId"), which only {@link #clearCache(String)} removes.
 *
 * {@link #clearAllCache()} empties every fixed permission cache except the old-admin mode flag and
 * the users whose permissions are being edited: those have their own clear methods. The system
 * parameters read by {@code PermCommonUtil} are kept under {@link #TYPE_SYS_PARAM}.
 */
public class CacheMrg {

    /** 权限系统参数 */
    public static final String TYPE_SYS_PARAM = "permSysParam";
    /** 旧版管理员启用状态 */
    private static final String TYPE_HAS_ENABLE_OLD_ADMIN = "hasEnableOldAdmin";
    /** 正在编辑权限的用户 */
    private static final String TYPE_EDITING_PERM_USERID = "editingPermUserId";
    /** 操作规则 */
    private static final String TYPE_OPERATION_RULE = "operationRule";
    /** 操作规则对象 */
    private static final String TYPE_OPERATION_RULE_OBJ = "operationRuleObj";

    /** Fixed cache types and their names, in the order the cache monitor lists them. */
    private static final Map<String, String> CACHE_TYPES = new LinkedHashMap<>(16);

    /** Shared caches: type -> (key -> value). */
    private static final Map<String, Map<String, String>> CACHES = new ConcurrentHashMap<>(16);

    static {
        CACHE_TYPES.put(TYPE_OPERATION_RULE, "操作规则");
        CACHE_TYPES.put(TYPE_OPERATION_RULE_OBJ, "操作规则对象");
        CACHE_TYPES.put(TYPE_SYS_PARAM, "权限系统参数");
        CACHE_TYPES.put(TYPE_HAS_ENABLE_OLD_ADMIN, "旧版管理员启用状态");
        CACHE_TYPES.put(TYPE_EDITING_PERM_USERID, "正在编辑权限的用户");
    }

    private CacheMrg() {
    }

    /**
     * The fixed cache types with their names (type -> name).
     */
    public static Map<String, String> getAllCacheTypes() {
        return Collections.unmodifiableMap(CACHE_TYPES);
    }

    /**
     * A copy of the cache stored under the type, or null when there is none. Changes to the copy
     * are kept only by {@link #putCache(String, Map)}.
     */
    public static Map<String, String> getCache(String type) {
        if (type == null) {
            return null;
        }
        Map<String, String> cache = CACHES.get(type);
        return cache == null ? null : new HashMap<>(cache);
    }

    /**
     * Replaces the cache stored under the type. A null or empty map removes it.
     */
    public static void putCache(String type, Map<String, String> cache) {
        if (type == null) {
            return;
        }
        if (cache == null || cache.isEmpty()) {
            CACHES.remove(type);
            return;
        }
        CACHES.put(type, new ConcurrentHashMap<>(cache));
    }

    /**
     * Removes the entries of these users from a cache whose keys start with the user id ("userId"
     * or "userId|..." for the parts of one user).
     */
    public static void removeUserEntries(String type, Collection<Long> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        Map<String, String> cache = type == null ? null : CACHES.get(type);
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
        CACHES.computeIfPresent(type, (k, v) -> v.isEmpty() ? null : v);
    }

    /**
     * Removes the cache stored under the type.
     */
    public static void clearCache(String type) {
        if (type != null) {
            CACHES.remove(type);
        }
    }

    /**
     * Empties every fixed permission cache except the old-admin mode flag and the users being
     * edited. Caches kept under callers' own types stay.
     */
    public static void clearAllCache() {
        for (String type : CACHE_TYPES.keySet()) {
            if (TYPE_HAS_ENABLE_OLD_ADMIN.equals(type) || TYPE_EDITING_PERM_USERID.equals(type)) {
                continue;
            }
            CACHES.remove(type);
        }
    }

    /**
     * Empties the node-local copies of the permission caches. The registry lives in this one
     * process, so the local copies are the shared maps: the same caches as
     * {@link #clearAllCache()} are emptied.
     */
    public static void clearAllLocalCache() {
        clearAllCache();
    }

    /**
     * Forgets the cached old-admin mode flag, so it is read again on the next call.
     */
    public static void clearHasEnableOldAdmin() {
        CACHES.remove(TYPE_HAS_ENABLE_OLD_ADMIN);
    }

    /**
     * Forgets the users whose permissions are being edited.
     */
    public static void clearType4EditingPermUserId() {
        CACHES.remove(TYPE_EDITING_PERM_USERID);
    }

    /** The cache type of the old-admin mode flag (read by PermCommonUtil.hasEnableOldAdmin). */
    public static String getType4HasEnableOldAdmin() {
        return TYPE_HAS_ENABLE_OLD_ADMIN;
    }

    public static String getType4OperationRule() {
        return TYPE_OPERATION_RULE;
    }

    public static String getType4OperationRuleObj() {
        return TYPE_OPERATION_RULE_OBJ;
    }
}
