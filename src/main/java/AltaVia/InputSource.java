package AltaVia;

/**
 * Where a stream transform reads its input bytes.
 */
public interface InputSource {
    /** Reads up to count bytes into buffer at offset; returns the count, or -1 at the end. */
    int read(byte[] buffer, int offset, int count);
}
