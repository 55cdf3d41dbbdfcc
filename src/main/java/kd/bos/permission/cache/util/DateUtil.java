package kd.bos.permission.cache.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date helpers of the permission module.
 */
public class DateUtil {

    private DateUtil() {
    }

    /**
     * Parses the text with the pattern (such as yyyy-MM-dd HH:mm:ss).
     *
     * @return the date, or null when the text is empty or does not match the pattern
     */
    public static Date toDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            return format.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
