// Stand-in for the kd.bos platform class, which can't be had here: temp files kept in memory for a while.
package kd.bos.cache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Each saved file gets an id; it can be read back until its timeout has passed. */
public class TempFileCache {
    private static final Pattern ID = Pattern.compile("[?&]id=([^&#]+)");
    private final Map<String, Entry> files = new ConcurrentHashMap<>();

    /**
     * Reads the stream to its end (leaving it open) and answers the relative url
     * "tempfile/download.do?id=&lt;uuid&gt;".
     */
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
        files.put(id, new Entry(out.toByteArray(), System.currentTimeMillis() + timeoutSeconds * 1000L));
        return "tempfile/download.do?id=" + id;
    }

    /** The bytes saved under the id in the url (relative or full), or null if none or timed out. */
    public byte[] getBytes(String url) {
        Matcher matcher = url == null ? null : ID.matcher(url);
        if (matcher == null || !matcher.find()) {
            return null;
        }
        Entry entry = files.get(matcher.group(1));
        if (entry == null || entry.expires < System.currentTimeMillis()) {
            files.remove(matcher.group(1));
            return null;
        }
        return entry.data;
    }

    private static final class Entry {
        final byte[] data;
        final long expires;

        Entry(byte[] data, long expires) {
            this.data = data;
            this.expires = expires;
        }
    }
}
