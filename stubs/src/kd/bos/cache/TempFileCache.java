// Stand-in for the kd.bos platform class, which can't be had here: temp files kept in memory.
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Each saved file gets an id in its url; the timeout is not kept here. */
public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Reads the stream to its end and answers the relative url "tempfile/download.do?id=&lt;id&gt;". */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            for (int len; (len = in.read(buffer)) > -1; ) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        files.put(id, out.toByteArray());
        return "tempfile/download.do?id=" + id;
    }

    /** The bytes saved under the id at the end of the url (relative or full), or null. */
    public byte[] getBytes(String url) {
        return files.get(url.substring(url.lastIndexOf("id=") + 3));
    }
}
