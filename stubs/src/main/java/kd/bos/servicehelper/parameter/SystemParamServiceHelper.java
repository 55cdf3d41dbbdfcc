// Stand-in for the host platform's system parameter service: whether error details (stack traces) are shown.
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {

    private SystemParamServiceHelper() {
    }

    /** Whether errors are shown with their stack traces: the system property "host.showStackTrace". */
    public static boolean isShowStackTrace() {
        return Boolean.getBoolean("host.showStackTrace");
    }
}
