// Stand-in for the host platform's gray-release strategy: this host runs no gray release, so no app is in a gray group.
package kd.bos.framework.gray;

import java.util.HashMap;
import java.util.Map;

public class GrayStrategy {

    /** The gray group of the app, or null when the app is not released to a gray group. */
    public static String getAppGroup(String appNumber) {
        return null;
    }

    /** App number → gray group of the apps the user sees in gray release: none. */
    public static Map<String, String> getUserAppGroup(String userId, String accountId) {
        return new HashMap<>(1);
    }
}
