package kd.bos.permission.cache.util;

import java.util.ArrayList;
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
     * The elements of the first list that the second list does not hold, in the first list's
     * order (duplicates kept). Neither list is changed. A null first list gives an empty list.
     *
     * @param source   the elements to keep from
     * @param toRemove the elements to leave out
     */
    public static <T> List<T> removeAll(List<T> source, List<T> toRemove) {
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
}
