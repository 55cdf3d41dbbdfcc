/*
 * Builds a fresh database before every test and runs a script through the scripted host, capturing
 * what it prints. freshDatabase clears the module's caches, drops every database object and then
 * runs each .sql file found under any file-system "schema" resource folder, in file-name order.
 * run writes the lines to a temporary file, sends System.out to a buffer while the host runs, then
 * restores it and returns the text. after and the two assert helpers search that text.
 */
package kd.bos.permission.formplugin;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Before;

import kd.bos.host.Database;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.host.ScriptHost;

/**
 * Runs a script through the README's start (the scripted host) on a fresh database and returns
 * what it printed.
 */
public abstract class ScriptTestBase {

    @Before
    public void freshDatabase() throws Exception {
        // the module's caches live as long as the JVM, like the database
        CacheMrg.clearAllCache();
        CacheMrg.clearAllLocalCache();
        CacheMrg.clearHasEnableOldAdmin();
        // Clearing the caches as well as the database keeps cached values from an earlier test
        // from outliving the rows they came from.
        Database.runScript("DROP ALL OBJECTS");
        File[] schemas = new File[0];
        // Every classpath root holding a schema folder is searched; only file URLs are listed, so
        // a schema folder inside a jar adds nothing.
        for (URL root : java.util.Collections.list(getClass().getClassLoader().getResources("schema"))) {
            if ("file".equals(root.getProtocol())) {
                schemas = concat(schemas, new File(root.toURI()).listFiles((d, n) -> n.endsWith(".sql")));
            }
        }
        // The sort runs over the merged list, so file-name order holds across all roots: a 01 file
        // runs before a 02 file wherever each one lives.
        Arrays.sort(schemas, (a, b) -> a.getName().compareTo(b.getName()));
        for (File schema : schemas) {
            Database.runScript(new String(Files.readAllBytes(schema.toPath()), StandardCharsets.UTF_8));
        }
    }

    private static File[] concat(File[] a, File[] b) {
        File[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /** Runs the lines as one script and returns the output. */
    protected static String run(String... lines) throws Exception {
        Path script = Files.createTempFile("script", ".txt");
        Files.write(script, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        PrintStream saved = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The buffer is written as UTF-8, the same charset used to read it back, so the Chinese
        // output survives.
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            ScriptHost.main(new String[] {script.toString()});
        } finally {
            System.setOut(saved);
            Files.delete(script);
        }
        String out = new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        // The output is echoed to the real console so a failing test still shows the whole run.
        System.out.print(out);
        return out;
    }

    /** The part of the output after the last line that echoes the command. */
    protected static String after(String out, String command) {
        // The match is by prefix and the last match wins, so "login 10" also matches an echo of
        // "login 1001" if that comes later.
        int i = out.lastIndexOf("> " + command);
        assertTrue("command not run: " + command, i >= 0);
        return out.substring(i);
    }

    protected static void assertShows(String out, String... texts) {
        for (String text : texts) {
            assertTrue("expected to see: " + text, out.contains(text));
        }
    }

    protected static void assertNotShows(String out, String... texts) {
        for (String text : texts) {
            assertTrue("expected not to see: " + text, !out.contains(text));
        }
    }
}
