// Stand-in for the host platform's cache factory: caches live in this process.
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    private final TempFileCache tempFileCache = new LocalTempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }

    /** Temporary files in a folder under java.io.tmpdir; the URL is the file's file: URI. */
    private static final class LocalTempFileCache implements TempFileCache {

        private Path newFile(String name) throws IOException {
            Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "host-tempfiles");
            Files.createDirectories(dir);
            String safe = new File(name == null ? "file" : name).getName();
            return Files.createTempFile(dir, "", "_" + safe);
        }

        /**
         * The timeout is ignored here, so the file stays in the temp folder, whereas the
         * platform's temporary file cache lets the entry expire after that timeout.
         */
        @Override
        public String saveAsUrl(String name, byte[] data, int timeout) {
            try {
                Path file = newFile(name);
                Files.write(file, data);
                return file.toUri().toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public String saveAsUrl(String name, InputStream in, int timeout) {
            try {
                Path file = newFile(name);
                Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
                return file.toUri().toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public InputStream getInputStream(String url) {
            try {
                Path file = url.startsWith("file:") ? Paths.get(URI.create(url)) : Paths.get(url);
                return Files.newInputStream(file);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
