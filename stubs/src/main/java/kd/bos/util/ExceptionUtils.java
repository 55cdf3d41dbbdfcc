// Stand-in for the host platform's exception helpers.
package kd.bos.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    private ExceptionUtils() {
    }

    /** The exception's stack trace as text. */
    public static String getExceptionStackTraceMessage(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
