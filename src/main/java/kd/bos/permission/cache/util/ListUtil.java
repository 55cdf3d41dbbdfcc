package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * List helpers of the permission module.
 */
public class ListUtil {

    private ListUtil() {
    }

    /**
     * The elements of the first collection that the second does not hold, in the first one's
     * order (duplicates kept). Neither is changed. A null first collection gives an empty list.
     *
     * @param source   the elements to keep from
     * @param toRemove the elements to leave out
     */
    public static <T> List<T> removeAll(Collection<? extends T> source, Collection<? extends T> toRemove) {
        List<T> result = new ArrayList<>(source == null ? 0 : source.size());
        if (source == null || source.isEmpty()) {
            return result;
        }
        Set<T> removed = toRemove == null ? new HashSet<>(0) : new HashSet<>(toRemove);
        for (T element : source) {
            if (!removed.contains(element)) {
                result.add(element);
            }
        }
        return result;
    }

    /** The list spread over n lists of nearly equal size, in order (the first ones get the remainder). */
    public static <T> List<List<T>> averageAssign(List<T> source, int n) {
        List<List<T>> result = new java.util.ArrayList<>();
        if (source == null || source.isEmpty()) {
            return result;
        }
        int parts = Math.max(1, Math.min(n, source.size()));
        int size = source.size() / parts;
        int remainder = source.size() % parts;
        int from = 0;
        for (int i = 0; i < parts; i++) {
            int to = from + size + (i < remainder ? 1 : 0);
            result.add(new java.util.ArrayList<>(source.subList(from, to)));
            from = to;
        }
        return result;
    }

    /**
     * The values as a SQL list of quoted texts ("'a','b'"), quotes doubled; "''" for no values, so
     * that "IN (...)" stays valid.
     */
    public static String getSqlList(java.util.Collection<String> values) {
        if (values == null || values.isEmpty()) {
            return "''";
        }
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append('\'').append(v == null ? "" : v.replace("'", "''")).append('\'');
        }
        return sb.toString();
    }
}
