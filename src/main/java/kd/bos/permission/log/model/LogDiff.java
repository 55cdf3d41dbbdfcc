package kd.bos.permission.log.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The records that differ between the states before and after a change, as the permission log
 * records them (records are compared by equals).
 */
public final class LogDiff {

    private LogDiff() {
    }

    /** "del": the records only before, "add": the records only after, each a list in its order. */
    public static <T> Map<String, Object> delAndAdd(Collection<? extends T> pre, Collection<? extends T> after) {
        Map<String, Object> diffMap = new HashMap<>(2);
        diffMap.put("del", minus(pre, after));
        diffMap.put("add", minus(after, pre));
        return diffMap;
    }

    /** The records of from that other does not hold, in from's order (none when from is null). */
    public static <T> List<T> minus(Collection<? extends T> from, Collection<? extends T> other) {
        List<T> result = new ArrayList<>(8);
        if (null == from) {
            return result;
        }
        Set<T> otherSet = null == other ? new HashSet<>(0) : new HashSet<>(other);
        for (T one : from) {
            if (!otherSet.contains(one)) {
                result.add(one);
            }
        }
        return result;
    }
}
