// Stand-in for the host platform's parameter org helpers: parameters saved for the whole tenant belong to the root org.
package kd.bos.param;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ParameterOrgUtils {

    private ParameterOrgUtils() {
    }

    /** The host's root org (the org of tenant-wide parameters), read from t_org_org. */
    public static long getParamRootOrgId() {
        return OrgUnitServiceHelper.getRootOrgId();
    }
}
