package kd.bos.permission.log.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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
        Map<String, Object> diffMap = new HashMap<>(2);
        diffMap.put("del", minus(preSet, afterSet));
        diffMap.put("add", minus(afterSet, preSet));
        return diffMap;
    }

    private static List<UserFieldPermScheme> minus(Collection<UserFieldPermScheme> from, Collection<UserFieldPermScheme> other) {
        List<UserFieldPermScheme> result = new ArrayList<>(8);
        if (null == from) {
            return result;
        }
        Set<UserFieldPermScheme> otherSet = null == other ? new HashSet<>(0) : new HashSet<>(other);
        for (UserFieldPermScheme one : from) {
            if (!otherSet.contains(one)) {
                result.add(one);
            }
        }
        return result;
    }
}
