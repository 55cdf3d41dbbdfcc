package kd.bos.permission.model.perm.req.user;

import java.util.Set;

/**
 * Filters for the disabled function permissions of users: the same filters as those of the direct
 * ones ({@link GetUserFuncDimReq}).
 */
public class GetUserDisFuncDimReq extends GetUserFuncDimReq {
    private static final long serialVersionUID = 1L;

    public GetUserDisFuncDimReq() {
    }

    public GetUserDisFuncDimReq(int returnType, Set<String> mainIdSet, Set<Long> userIdSet, Set<String> userNumSet, Set<String> appIdSet, Set<String> appNumSet, Set<String> entNumSet, Set<String> permItemIdSet, Set<String> permItemNumSet, Set<String> dimTypeSet, Set<Long> dimIdSet, Set<String> dimNumSet) {
        super(returnType, mainIdSet, userIdSet, userNumSet, appIdSet, appNumSet, entNumSet, permItemIdSet, permItemNumSet,
            dimTypeSet, dimIdSet, dimNumSet);
    }
}
