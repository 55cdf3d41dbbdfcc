package kd.bos.permission.log.model;

import java.util.Map;
import java.util.Set;
import kd.bos.permission.model.perm.UserFieldPermScheme;

/**
 * Compares the field-permission schemes of a user for the permission log.
 */
public class LogDimFps {
    private LogDimFps() {
    }

    /**
     * Compares the records before and after a change. The result holds "del" (records only in
     * the before set) and "add" (records only in the after set), each a list.
     */
    public static Map<String, Object> logCompare(Set<UserFieldPermScheme> preSet, Set<UserFieldPermScheme> afterSet) {
        return LogDiff.delAndAdd(preSet, afterSet);
    }
}
