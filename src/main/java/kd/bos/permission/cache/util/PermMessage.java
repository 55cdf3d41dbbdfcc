package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Permission change messages: a big difference ("add" / "del" lists) is split into parts of at
 * most {@link #MAX_PART} records, so that each part becomes one log record.
 */
public class PermMessage {

    /** The most records in one part. */
    public static final int MAX_PART = 1000;

    private PermMessage() {
    }

    /**
     * The difference split into parts: each part holds at most MAX_PART records of each list key
     * (other keys are copied into every part). An empty difference gives no part.
     */
    public static List<Map<String, Object>> splitDiffMap(Map<String, Object> diffMap) {
        List<Map<String, Object>> parts = new ArrayList<>(2);
        if (diffMap == null || diffMap.isEmpty()) {
            return parts;
        }
        int most = 0;
        boolean any = false;
        for (Object v : diffMap.values()) {
            if (v instanceof Collection) {
                most = Math.max(most, ((Collection<?>) v).size());
                any = any || !((Collection<?>) v).isEmpty();
            }
        }
        if (!any) {
            return parts;
        }
        for (int from = 0; from < most; from += MAX_PART) {
            Map<String, Object> part = new HashMap<>(diffMap.size());
            for (Map.Entry<String, Object> e : diffMap.entrySet()) {
                if (e.getValue() instanceof Collection) {
                    List<Object> all = new ArrayList<>((Collection<?>) e.getValue());
                    part.put(e.getKey(), from >= all.size() ? new ArrayList<>(0)
                        : new ArrayList<>(all.subList(from, Math.min(all.size(), from + MAX_PART))));
                } else {
                    part.put(e.getKey(), e.getValue());
                }
            }
            parts.add(part);
        }
        return parts;
    }
}
