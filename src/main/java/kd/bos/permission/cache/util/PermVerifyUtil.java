/*
 * Checks in a single query which numbers exist as records of an entity, and answers every input
 * number with true or false in the input set's order.
 */
package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Checks of imported values against the data.
 */
public class PermVerifyUtil {

    private PermVerifyUtil() {
    }

    /** For each number: whether the entity has a record with that number. */
    public static Map<String, Boolean> getExistMapByNum(String entityNumber, Set<String> numbers) {
        // A LinkedHashMap keeps the keys in the order the given set iterates them.
        Map<String, Boolean> map = new LinkedHashMap<>();
        if (numbers == null || numbers.isEmpty()) {
            return map;
        }
        List<String> values = new ArrayList<>();
        for (String number : numbers) {
            // Blank or whitespace-only numbers are never queried, so they map to false; when none
            // remain, no query runs at all.
            if (number != null && !number.trim().isEmpty()) {
                values.add(number);
            }
        }
        Set<String> found = new HashSet<>();
        if (!values.isEmpty()) {
            for (DynamicObject row : QueryServiceHelper.query(entityNumber, "number",
                    new QFilter[]{new QFilter("number", "in", values)})) {
                found.add(row.getString("number"));
            }
        }
        for (String number : numbers) {
            // A null number maps to false.
            map.put(number, number != null && found.contains(number));
        }
        return map;
    }
}
