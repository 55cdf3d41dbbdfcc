// Stand-in for the host platform's licence service: there is no licence here, so every licence check refuses.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

/**
 * The stand-in runs as a licensed edition (mode 2, version 6.0) that holds no licence at all:
 * every perform-group check refuses with the reason.
 */
public class LicenseServiceHelper {

    private LicenseServiceHelper() {
    }

    /** The licensing mode of the installation. */
    public static int getModeType() {
        return 2;
    }

    /** The product version, as text ("6.0"). */
    public static String getProductVersion() {
        return "6.0";
    }

    /** Whether the perform group is licensed: never. */
    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        return new LicenseCheckResult(false, String.format("未获取到“%s”功能组的许可，请联系管理员购买或分配许可。", groupNumber));
    }

    /** Assigns the users the licence groups of those apps and entities: refused, there is no licence. */
    public static LicenseCheckResult addUsersLicGroupByBizAppAndBizObj(java.util.List<Long> userIds,
            java.util.Map<String, java.util.List<String>> appEntities) {
        LicenseCheckResult result = new LicenseCheckResult(false, "未获取到许可，无法为用户分配许可分组。");
        System.err.println("[licence] refused: licence groups of " + appEntities + " for users " + userIds);
        return result;
    }

    /** Assigns the user the licence groups of those apps and entities: refused, there is no licence. */
    public static LicenseCheckResult addUserLicGroupByBizAppAndBizObj(Long userId,
            java.util.Map<String, java.util.List<String>> appEntities) {
        return addUsersLicGroupByBizAppAndBizObj(java.util.Collections.singletonList(userId), appEntities);
    }
}
