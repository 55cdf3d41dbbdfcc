// Stand-in for the host platform's temporary file cache: files go to the local temp folder.
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    /** Writes the bytes to a temporary file and returns its URL. */
    String saveAsUrl(String name, byte[] data, int timeout);

    /** Writes the stream to a temporary file and returns its URL. */
    String saveAsUrl(String name, InputStream in, int timeout);

    /** Reads back a file saved by saveAsUrl. */
    InputStream getInputStream(String url);
}
