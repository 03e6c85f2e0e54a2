/*
 * Contract for a byte output that can be switched on or off, written to and flushed.
 */
package AltaVia;

interface PacketSink {

    public abstract void setEnabled(boolean enabled) throws ProtocolException;

    void writeBytes(byte[] b, int count) throws ProtocolException;

    public void flush() throws ProtocolException;

}
