package kd.bos.permission.cache;

import java.util.Collection;

/**
 * 用户登录组织缓存: the orgs each user may log in to, kept in the permission caches ({@link CacheMrg})
 * under the type "userLoginOrg". Keys start with the user id: "userId" or "userId|..." for the
 * parts of one user.
 */
public class UserHasPermOrgCache {

    private static final String TYPE = "userLoginOrg";

    private UserHasPermOrgCache() {
    }

    /** Removes the entries of the user. */
    public static void clearUserLoginOrgs(Long userId) {
        clearUserLoginOrgs(java.util.Collections.singletonList(userId));
    }

    /**
     * Removes the entries of these users.
     */
    public static void clearUserLoginOrgs(Collection<Long> userIds) {
        CacheMrg.removeUserEntries(TYPE, userIds);
    }
}
