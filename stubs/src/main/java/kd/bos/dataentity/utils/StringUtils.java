// Stand-in for the host platform's string helpers of the data entity layer.
package kd.bos.dataentity.utils;

public class StringUtils {

    private StringUtils() {
    }

    /** Whether the value is null or its text is empty or only blanks. */
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** Whether both are null or equal. */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
