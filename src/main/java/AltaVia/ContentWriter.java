/*
 * Declares a sink for named byte data and for appending text to a buffer.
 */
package AltaVia;

interface ContentWriter {
    public void writeBytes(String name, byte[] data);

    public boolean tryAppend(StringBuffer buffer, String value);
}
