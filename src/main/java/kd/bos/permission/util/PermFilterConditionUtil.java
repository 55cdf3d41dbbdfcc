/*
 * Decides whether two serialized data-rule filter conditions are the same by parsing both and
 * comparing their rows pair by pair, in order. rows turns blank or "null" text into an empty list,
 * so such inputs equal each other and any condition with no rows. text and nvl normalize values
 * and bracket or logic strings before Objects.equals compares them.
 */
package kd.bos.permission.util;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

/**
 * Filter condition helpers of the data rules.
 */
public class PermFilterConditionUtil {

    private PermFilterConditionUtil() {
    }

    /**
     * Whether two filter conditions (JSON) say the same: the same rows in the same order, with the
     * same fields, compare types, values, brackets and logic. Empty text, "null" and a condition
     * without rows all mean no condition.
     */
    public static boolean compareFilterCondition(String condition1, String condition2) {
        List<SimpleFilterRow> rows1 = rows(condition1);
        List<SimpleFilterRow> rows2 = rows(condition2);
        // Differing row counts end the check before any row is looked at.
        if (rows1.size() != rows2.size()) {
            return false;
        }
        // Rows are paired by index, so the same rows in another order count as different.
        for (int i = 0; i < rows1.size(); i++) {
            SimpleFilterRow a = rows1.get(i);
            SimpleFilterRow b = rows2.get(i);
            // Field name and compare type must match exactly. Brackets and logic are trimmed with
            // null read as "", so " (" and "(" match.
            if (!Objects.equals(a.getFieldName(), b.getFieldName())
                    || !Objects.equals(a.getCompareType(), b.getCompareType())
                    || !Objects.equals(nvl(a.getLeftBracket()), nvl(b.getLeftBracket()))
                    || !Objects.equals(nvl(a.getRightBracket()), nvl(b.getRightBracket()))
                    || !Objects.equals(nvl(a.getLogic()), nvl(b.getLogic()))
                    || a.getValue().size() != b.getValue().size()) {
                return false;
            }
            for (int j = 0; j < a.getValue().size(); j++) {
                FilterValue va = a.getValue().get(j);
                FilterValue vb = b.getValue().get(j);
                // Values compare by their String.valueOf text, so the number 1 and the text "1"
                // count as equal. A null FilterValue equals one holding a null value.
                if (!Objects.equals(text(va), text(vb))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static List<SimpleFilterRow> rows(String condition) {
        if (condition == null || condition.trim().isEmpty() || "null".equals(condition.trim())) {
            return new java.util.ArrayList<>(0);
        }
        FilterCondition fc = SerializationUtils.fromJsonString(condition, FilterCondition.class);
        return fc == null ? new java.util.ArrayList<>(0) : fc.getFilterRow();
    }

    private static String text(FilterValue v) {
        return v == null || v.getValue() == null ? null : String.valueOf(v.getValue());
    }

    private static String nvl(String s) {
        return s == null ? "" : s.trim();
    }
}
