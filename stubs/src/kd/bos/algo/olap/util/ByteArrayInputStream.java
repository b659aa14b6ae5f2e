// Stand-in for the kd.bos platform class, which can't be had here: an in-memory input stream.
package kd.bos.algo.olap.util;

/**
 * Reads from a byte array.
 */
public class ByteArrayInputStream extends java.io.ByteArrayInputStream {
    public ByteArrayInputStream(byte[] buf) {
        super(buf);
    }
}
