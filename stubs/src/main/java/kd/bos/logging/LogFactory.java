// Stand-in for the host platform's log factory: loggers write to stderr.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> clazz) {
        return new StderrLog(clazz.getSimpleName());
    }

    public static Log getLog(String name) {
        return new StderrLog(name);
    }

    /** Writes "[LEVEL name] message" lines to stderr; debug lines only with -Dhost.debug=true. */
    private static final class StderrLog implements Log {
        private final String name;

        StderrLog(String name) {
            this.name = name;
        }

        private void write(String level, String msg, Object[] args, Throwable t) {
            if ("DEBUG".equals(level) && !Boolean.getBoolean("host.debug")) {
                return;
            }
            String text = msg;
            if (args != null && args.length > 0 && msg != null) {
                StringBuilder sb = new StringBuilder();
                int from = 0;
                int i = 0;
                int at;
                while ((at = msg.indexOf("{}", from)) >= 0 && i < args.length) {
                    sb.append(msg, from, at).append(args[i++]);
                    from = at + 2;
                }
                sb.append(msg.substring(from));
                text = sb.toString();
                if (i < args.length && args[args.length - 1] instanceof Throwable && t == null) {
                    t = (Throwable) args[args.length - 1];
                }
            }
            System.err.println("[" + level + " " + name + "] " + text);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }

        public void debug(String msg) { write("DEBUG", msg, null, null); }
        public void debug(String msg, Object... args) { write("DEBUG", msg, args, null); }
        public void info(String msg) { write("INFO", msg, null, null); }
        public void info(String msg, Object... args) { write("INFO", msg, args, null); }
        public void warn(String msg) { write("WARN", msg, null, null); }
        public void warn(String msg, Object... args) { write("WARN", msg, args, null); }
        public void warn(String msg, Throwable t) { write("WARN", msg, null, t); }
        public void warn(Throwable t) { write("WARN", String.valueOf(t), null, t); }
        public void error(String msg) { write("ERROR", msg, null, null); }
        public void error(String msg, Throwable t) { write("ERROR", msg, null, t); }
        public void error(Throwable t) { write("ERROR", String.valueOf(t), null, t); }
    }
}
