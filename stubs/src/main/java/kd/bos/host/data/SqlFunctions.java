// Replacement for SQL functions of the host platform's databases that H2 lacks (declared by schema/host_functions.sql).
package kd.bos.host.data;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * TO_DATE(text) and TO_DATE(text, format): the text as a timestamp (null gives null). Without a
 * format the text is read as yyyy-MM-dd[ HH:mm:ss]; the format uses the database's letters
 * (YYYY, MM, DD, HH24, MI, SS).
 */
public final class SqlFunctions {

    private SqlFunctions() {
    }

    public static Timestamp toDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        String t = text.trim();
        return Timestamp.valueOf(t.length() <= 10 ? t + " 00:00:00" : t);
    }

    public static Timestamp toDate(String text, String format) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        if (format == null || format.trim().isEmpty()) {
            return toDate(text);
        }
        String pattern = format.toUpperCase().replace("YYYY", "yyyy").replace("DD", "dd").replace("HH24", "HH")
            .replace("MI", "mm").replace("SS", "ss");
        try {
            return new Timestamp(new SimpleDateFormat(pattern).parse(text.trim()).getTime());
        } catch (ParseException e) {
            throw new IllegalArgumentException("TO_DATE: '" + text + "' does not match " + format, e);
        }
    }
}
