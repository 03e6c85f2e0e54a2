package AltaVia;

/**
 * Where a stream transform or buffer writes its output bytes.
 */
public interface OutputSink {
    void write(byte[] buffer, int offset, int count);
}
