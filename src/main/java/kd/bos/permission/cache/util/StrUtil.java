package kd.bos.permission.cache.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String helpers of the permission module.
 */
public class StrUtil {

    private StrUtil() {
    }

    /**
     * Whether a text matches one filter condition, as a list filter row would on the database:
     * = / != / &lt;&gt; (equal, not equal), like / not like (% any text, _ one character),
     * ftlike (contains), in / not in (a collection or array of values), is null / is not null
     * (empty or not), &gt; &lt; &gt;= &lt;= (text order).
     *
     * @param v     the text (null counts as empty)
     * @param cp    the compare operator
     * @param value the filter value
     * @return true when the text matches; an unknown operator matches
     */
    public static boolean matchV(String v, String cp, Object value) {
        String text = v == null ? "" : v;
        String op = cp == null ? "=" : cp.trim().toLowerCase();
        String val = value == null ? "" : String.valueOf(value);
        switch (op) {
            case "=":
                return text.equals(val);
            case "!=":
            case "<>":
                return !text.equals(val);
            case "like":
                return like(text, val);
            case "not like":
                return !like(text, val);
            case "ftlike":
                return text.contains(val);
            case "in":
                return values(value).contains(text);
            case "not in":
                return !values(value).contains(text);
            case "is null":
                return text.trim().isEmpty();
            case "is not null":
                return !text.trim().isEmpty();
            case ">":
                return text.compareTo(val) > 0;
            case "<":
                return text.compareTo(val) < 0;
            case ">=":
                return text.compareTo(val) >= 0;
            case "<=":
                return text.compareTo(val) <= 0;
            default:
                return true;
        }
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static List<String> values(Object value) {
        List<String> list = new ArrayList<>();
        Collection<?> items = value instanceof Collection ? (Collection<?>) value
            : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        for (Object item : items) {
            list.add(item == null ? "" : String.valueOf(item));
        }
        return list;
    }

    /** The text gzip-compressed and Base64-encoded (for long log contents); null stays null. */
    public static String compress(String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            try (java.util.zip.GZIPOutputStream gzip = new java.util.zip.GZIPOutputStream(bytes)) {
                gzip.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            }
            return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
