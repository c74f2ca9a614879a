// Stand-in for the host platform's type: temporary files by address; the stand-in keeps their bytes in memory.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class TempFileCache {
    private static final Map<String, byte[]> FILES = new HashMap<>();
    private static final AtomicInteger COUNT = new AtomicInteger();

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
            bytes.write(buffer, 0, read);
        }
        String url = "tempfile/download.do?configKey=redis.serversForCache&id=" + COUNT.incrementAndGet() + "/" + name;
        FILES.put(url, bytes.toByteArray());
        return url;
    }

    /** The file kept at the address; an address the cache no longer holds fails. */
    public InputStream getInputStream(String url) {
        byte[] bytes = FILES.get(url);
        if (bytes == null) {
            throw new IllegalStateException("no temporary file at " + url);
        }
        return new ByteArrayInputStream(bytes);
    }

    /** The cache lets the file go, as it does when the file's time is up. */
    public static void expire(String url) {
        FILES.remove(url);
    }

    /** The bytes kept at the address, or null. */
    public static byte[] bytes(String url) {
        return FILES.get(url);
    }
}
