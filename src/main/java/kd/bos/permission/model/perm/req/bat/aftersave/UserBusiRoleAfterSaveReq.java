package kd.bos.permission.model.perm.req.bat.aftersave;

import kd.bos.permission.model.perm.req.PermOperationReq;

/**
 * Request for the work after imported rows were saved (permission log, caches).
 */
public class UserBusiRoleAfterSaveReq extends PermOperationReq {
}
