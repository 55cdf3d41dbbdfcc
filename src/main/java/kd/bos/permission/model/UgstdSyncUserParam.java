/*
 * Request object built in one step: the constructor takes the ids of the user-group standards, the
 * source type for the synced users and a log request, and only getters follow. No setter exists,
 * so the three references stay as given. The set passed in is stored as it is, not copied, so
 * later changes by the caller to that set are seen here.
 */
package kd.bos.permission.model;

import java.io.Serializable;
import java.util.Set;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.model.perm.req.PermLogReq;

/**
 * Request to sync the users of the groups under the given user-group standards by their rules.
 */
public class UgstdSyncUserParam implements Serializable {
    private static final long serialVersionUID = 1L;

    private Set<Long> usrGrpStdIds;
    private GrpUsrFromTypeEnum fromType;
    private PermLogReq permLogReq;

    public UgstdSyncUserParam(Set<Long> usrGrpStdIds, GrpUsrFromTypeEnum fromType, PermLogReq permLogReq) {
        this.usrGrpStdIds = usrGrpStdIds;
        this.fromType = fromType;
        this.permLogReq = permLogReq;
    }

    public Set<Long> getUsrGrpStdIds() {
        return usrGrpStdIds;
    }

    public GrpUsrFromTypeEnum getFromType() {
        return fromType;
    }

    public PermLogReq getPermLogReq() {
        return permLogReq;
    }
}
