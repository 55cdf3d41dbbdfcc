// Stand-in for the host platform's parameter org helpers: parameters saved for the whole tenant belong to the root org.
package kd.bos.param;

public class ParameterOrgUtils {

    /** The host's root org (the org of tenant-wide parameters). */
    private static final long ROOT_ORG_ID = 100000L;

    private ParameterOrgUtils() {
    }

    public static long getParamRootOrgId() {
        return ROOT_ORG_ID;
    }
}
