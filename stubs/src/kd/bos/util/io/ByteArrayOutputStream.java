// Stand-in for the kd.bos platform class, which can't be had here: an in-memory output stream.
package kd.bos.util.io;

/**
 * Writes into a growing byte array.
 */
public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {
}
