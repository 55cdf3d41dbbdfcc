package kd.bos.permission.service;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.enums.EnumsImportType;

/**
 * The checks that the imports of common and business roles share on a role's number and name.
 */
final class RoleImportChecks {

    private RoleImportChecks() {
    }

    /**
     * Adds the errors of a role's number and name (the texts under the resource keys KEYPREFIX_0 to
     * KEYPREFIX_5): both are needed, a number comes once a file; a new role's number and name must be
     * free, an overridden role must exist.
     *
     * @param numbersInFile the numbers met so far in the file (this number is added)
     * @param byNumber      the existing roles by number
     * @param byName        the existing roles by name
     * @return whether the role exists
     */
    static boolean checkNumberAndName(String number, String name, Set<String> numbersInFile, Map<String, ?> byNumber,
            Map<String, ?> byName, EnumsImportType importType, String keyPrefix, List<String> errors) {
        if (number.isEmpty()) {
            errors.add(text("数据行或者分录行存在必录项未录入：编码。", keyPrefix + "_0"));
        } else if (!numbersInFile.add(number)) {
            errors.add(String.format(text("编码“%s”在引入文件中重复。", keyPrefix + "_1"), number));
        }
        if (name.isEmpty()) {
            errors.add(text("数据行或者分录行存在必录项未录入：名称。", keyPrefix + "_2"));
        }
        boolean exists = !number.isEmpty() && byNumber.containsKey(number);
        if (EnumsImportType.NEW == importType) {
            if (exists) {
                errors.add(String.format(text("编码“%s”已存在。", keyPrefix + "_3"), number));
            }
            if (!name.isEmpty() && byName.containsKey(name)) {
                errors.add(String.format(text("名称“%s”已存在。", keyPrefix + "_4"), name));
            }
        } else if (EnumsImportType.OVERRIDE == importType && !exists && !number.isEmpty()) {
            errors.add(String.format(text("编码“%s”不存在，不能更新。", keyPrefix + "_5"), number));
        }
        return exists;
    }

    private static String text(String text, String key) {
        return ResManager.loadKDString(text, key, "bos-permission-formplugin");
    }
}
