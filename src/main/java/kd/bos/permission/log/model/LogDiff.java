package kd.bos.permission.log.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.permission.cache.util.ListUtil;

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
        diffMap.put("del", ListUtil.removeAll(pre, after));
        diffMap.put("add", ListUtil.removeAll(after, pre));
        return diffMap;
    }
}
