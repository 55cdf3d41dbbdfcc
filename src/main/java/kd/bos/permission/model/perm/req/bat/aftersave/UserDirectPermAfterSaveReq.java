package kd.bos.permission.model.perm.req.bat.aftersave;

import java.util.Map;
import java.util.Set;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.user.UserFuncDim;

/**
 * Request for the work after imported rows were saved (permission log, caches, licences);
 * addUserUFDMap holds the added rows per user.
 */
public class UserDirectPermAfterSaveReq extends PermOperationReq {
    private Map<Long, Set<UserFuncDim>> addUserUFDMap;

    public Map<Long, Set<UserFuncDim>> getAddUserUFDMap() {
        return addUserUFDMap;
    }

    public void setAddUserUFDMap(Map<Long, Set<UserFuncDim>> addUserUFDMap) {
        this.addUserUFDMap = addUserUFDMap;
    }
}
