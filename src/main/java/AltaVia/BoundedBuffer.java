/*
 * Collects bytes into a fixed-size array in write order; it never grows, and a write that would
 * pass the capacity is rejected whole.
 */
package AltaVia;

public class BoundedBuffer {
    private byte[] _buffer;
    private int    _position;

    private OutputSink _sink;

    public BoundedBuffer(int capacity, OutputSink sink) {
        _buffer = new byte[capacity];
        _position = 0;
        _sink = sink;
    }

    public byte[] getBuffer() {
        return _buffer;
    }

    public int getPosition() {
        return _position;
    }

    public int getCapacity() {
        return _buffer.length;
    }

    /**
     * Example: capacity 8 and position 6 reject a count of 3 since 9 exceeds 8, copying nothing; a
     * count of 2 fills it exactly.
     */
    public void write(byte[] buffer, int offset, int count)
            throws Exception {
        if (getPosition() + count > getCapacity())
            throw new Exception("Buffer size is not enough.");
        System.arraycopy(buffer, offset, _buffer, _position, count);
        _position += count;
    }
}
