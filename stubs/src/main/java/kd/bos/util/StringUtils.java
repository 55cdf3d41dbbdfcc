// Stand-in for the host platform's string helpers.
package kd.bos.util;

public class StringUtils {

    /**
     * Whether the text is null, empty or only blanks: the database keeps empty texts as one blank
     * (' '), which reads as empty, and the plug-ins keep " " as the empty part of comma lists.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean isNotNull(Object o) {
        return o != null;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String getStringValue(Object o) {
        return o == null ? "" : o.toString();
    }
}
