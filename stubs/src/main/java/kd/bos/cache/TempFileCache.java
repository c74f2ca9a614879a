// Stand-in for the host platform's type: temporary files by address; the stand-in keeps their bytes in memory.
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TempFileCache {
    private static final Map<String, byte[]> FILES = new HashMap<>();

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
            bytes.write(buffer, 0, read);
        }
        String url = "tempfile/download.do?configKey=redis.serversForCache&id=" + FILES.size() + "/" + name;
        FILES.put(url, bytes.toByteArray());
        return url;
    }

    /** The bytes kept at the address, or null. */
    public static byte[] bytes(String url) {
        return FILES.get(url);
    }
}
