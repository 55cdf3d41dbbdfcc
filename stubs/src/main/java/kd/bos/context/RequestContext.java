// Stand-in for the host platform's request context: who is working, set by the script's login.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {

    private static RequestContext current = new RequestContext();

    private String userId = "";
    private String userType = "";
    private long orgId = 0L;
    private String tenantId = "perm_tenant";
    private String accountId = "perm_account";
    private String client = "web";
    private String loginIP = "localhost";
    private String queryString = "";
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return current;
    }

    /** Host side: the script's login replaces the context. */
    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        if (userId == null || userId.isEmpty()) {
            return 0L;
        }
        return Long.parseLong(userId);
    }

    public String getUserType() {
        return userType;
    }

    /** Host side: the login user's types ("1", "1,2"), as the user record holds them. */
    public void setUserType(String userType) {
        this.userType = userType == null ? "" : userType;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    /** Host side: the script's login may name the account (data center) worked in. */
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public String getQueryString() {
        return queryString;
    }

    public Lang getLang() {
        return lang;
    }
}
