// Stand-in for the host platform's user service used by filters with user variables: the user of the request.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserService {

    public long getCurrentUserId() {
        RequestContext rc = RequestContext.get();
        return rc == null ? 0L : rc.getCurrUserId();
    }
}
