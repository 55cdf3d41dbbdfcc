// Replacement for the host platform's database service: one in-memory H2 database built from the schema/*.sql scripts on the classpath.
package kd.bos.host;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.h2.tools.RunScript;

/**
 * The H2 database behind every route. Each thread works on its own connection (auto-commit);
 * a transaction opened with TX takes over the thread's connection (required) or opens a fresh one
 * (requiresNew) until it is closed.
 */
public final class Database {

    /** MSSQLServer mode: the code's SQL uses "select top n", CONCAT and now(). */
    public static final String URL =
            "jdbc:h2:mem:perm;MODE=MSSQLServer;DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE";

    private static volatile boolean started;

    private static Connection keeper;

    private static final ThreadLocal<Connection> THREAD_CONNECTION = new ThreadLocal<>();

    private static final ThreadLocal<Deque<Tx>> TX_STACK = ThreadLocal.withInitial(ArrayDeque::new);

    private Database() {
    }

    /** One open transaction on a thread. */
    public static final class Tx {
        private final Connection connection;
        private final boolean ownConnection;
        private int depth = 1;
        private boolean rollback;

        private Tx(Connection connection, boolean ownConnection) {
            this.connection = connection;
            this.ownConnection = ownConnection;
        }
    }

    private static synchronized void start() {
        if (started) {
            return;
        }
        try {
            keeper = DriverManager.getConnection(URL, "sa", "");
            for (Map.Entry<String, URL> e : schemaScripts().entrySet()) {
                try (Reader r = new InputStreamReader(e.getValue().openStream(), StandardCharsets.UTF_8)) {
                    RunScript.execute(keeper, r);
                } catch (SQLException ex) {
                    throw new IllegalStateException("Schema script " + e.getKey() + " failed: " + ex.getMessage(), ex);
                }
            }
            started = true;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the database: " + e.getMessage(), e);
        }
    }

    /** Every schema/*.sql on the classpath, by file name (then by location). */
    private static Map<String, URL> schemaScripts() throws Exception {
        Map<String, URL> found = new TreeMap<>();
        ClassLoader cl = Database.class.getClassLoader();
        Enumeration<URL> roots = cl.getResources("schema");
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if ("file".equals(root.getProtocol())) {
                File dir = new File(URLDecoder.decode(root.getPath(), "UTF-8"));
                File[] files = dir.listFiles();
                if (files == null) {
                    continue;
                }
                for (File f : files) {
                    if (f.isFile() && f.getName().toLowerCase().endsWith(".sql")) {
                        put(found, f.getName(), f.toURI().toURL());
                    }
                }
            } else if ("jar".equals(root.getProtocol())) {
                JarURLConnection c = (JarURLConnection) root.openConnection();
                c.setUseCaches(false);
                try (JarFile jar = c.getJarFile()) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String n = entries.nextElement().getName();
                        if (n.startsWith("schema/") && n.toLowerCase().endsWith(".sql") && n.indexOf('/', 7) < 0) {
                            put(found, n.substring(7), cl.getResource(n));
                        }
                    }
                }
            }
        }
        return found;
    }

    private static void put(Map<String, URL> found, String name, URL url) {
        String key = name;
        int i = 1;
        while (found.containsKey(key) && !found.get(key).toString().equals(url.toString())) {
            key = name + "#" + (i++);
        }
        found.put(key, url);
    }

    /** The connection that statements of the current thread run on. */
    public static Connection connection() {
        if (!started) {
            start();
        }
        Deque<Tx> stack = TX_STACK.get();
        if (!stack.isEmpty()) {
            return stack.peek().connection;
        }
        return threadConnection();
    }

    private static Connection threadConnection() {
        try {
            Connection c = THREAD_CONNECTION.get();
            if (c == null || c.isClosed()) {
                c = DriverManager.getConnection(URL, "sa", "");
                THREAD_CONNECTION.set(c);
            }
            return c;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Joins the thread's open transaction, or begins one on the thread's connection. */
    public static Tx beginRequired() {
        if (!started) {
            start();
        }
        Deque<Tx> stack = TX_STACK.get();
        if (!stack.isEmpty()) {
            stack.peek().depth++;
            return stack.peek();
        }
        return begin(threadConnection(), false);
    }

    /** Begins a transaction of its own, on a new connection. */
    public static Tx beginNew() {
        if (!started) {
            start();
        }
        try {
            return begin(DriverManager.getConnection(URL, "sa", ""), true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Tx begin(Connection c, boolean own) {
        try {
            c.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        Tx tx = new Tx(c, own);
        TX_STACK.get().push(tx);
        return tx;
    }

    public static void markRollback(Tx tx) {
        tx.rollback = true;
    }

    /** Ends one level of the transaction; the outermost level commits, or rolls back when marked. */
    public static void end(Tx tx) {
        if (tx.depth <= 0) {
            return;
        }
        tx.depth--;
        if (tx.depth > 0) {
            return;
        }
        Deque<Tx> stack = TX_STACK.get();
        stack.remove(tx);
        try {
            if (tx.rollback) {
                tx.connection.rollback();
            } else {
                tx.connection.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        } finally {
            try {
                if (tx.ownConnection) {
                    tx.connection.close();
                } else {
                    tx.connection.setAutoCommit(true);
                }
            } catch (SQLException ignored) {
                // the connection is gone; nothing left to restore
            }
        }
    }

    /** Runs a script of SQL statements (the script host's sql / sqlfile commands). */
    public static void runScript(String sql) {
        try {
            RunScript.execute(connection(), new StringReader(sql));
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage(), e);
        }
    }
}
