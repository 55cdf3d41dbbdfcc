/*
 * Bundles the five values of one permission check. The only constructor takes all five at once,
 * and each setter can replace a value later. Any of the five may be null, since each is an object
 * type.
 */
package kd.bos.permission.model.perm.req;

import java.io.Serializable;

/**
 * Asks whether a user has a permission item on an entity of an app (in an organisation, when
 * orgId is given).
 */
public class CheckPermissionReq implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long userId;
    private Long orgId;
    private String appId;
    private String entityNum;
    private String permItemId;

    /**
     * The arguments are assigned in the order userId, orgId, appId, entityNum, permItemId. The
     * last three are all String, so swapping two of them (for example entityNum and permItemId)
     * still compiles and yields a wrong check.
     */
    public CheckPermissionReq(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        this.userId = userId;
        this.orgId = orgId;
        this.appId = appId;
        this.entityNum = entityNum;
        this.permItemId = permItemId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getPermItemId() {
        return permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }
}
