package AltaVia;

/**
 * Base of the BER values, decoded as their bytes come: decode(bytes, offset) reads the tag and
 * length at offset, then decodeFrom the content. Both return the offset they reached, and complete
 * tells whether the value is whole; if not, call again once the buffer holds more.
 */
abstract class AbstractValue {

    int tag;
    /** The content length; 0 when indefinite. */
    int length;
    int headerLength;
    boolean indefinite;
    boolean headerDecoded;
    boolean complete;
    /** The offset after the content, when the length is definite. */
    int end;
    private boolean present = true;

    public boolean isPresent() {
        return present;
    }

    public void setPresent(boolean present) {
        this.present = present;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public int decode(byte[] bytes, int offset) {
        if (complete) return offset;
        if (!headerDecoded) {
            offset = decodeLength(bytes, offset);
            if (!headerDecoded) return offset;
        }
        return decodeFrom(bytes, offset);
    }

    /**
     * Reads the tag and length at offset once the buffer holds them; returns the offset after them.
     */
    public int decodeLength(byte[] bytes, int offset) throws AsnProcessingException {
        if (offset + 2 > bytes.length) return offset;
        int first = bytes[offset + 1] & 0xFF;
        int n = first > 0x80 ? first & 0x7F : 0;
        if (offset + 2 + n > bytes.length) return offset;
        tag = bytes[offset] & 0xFF;
        indefinite = first == 0x80;
        length = n > 0 ? (int) HeaderUtil.readBigEndian(bytes, offset + 2, n) : indefinite ? 0 : first;
        headerLength = 2 + n;
        end = offset + headerLength + length;
        headerDecoded = true;
        return offset + headerLength;
    }

    /** Decodes the content at offset. */
    protected abstract int decodeFrom(byte[] bytes, int offset);

    /** Writes the whole value: tag, length and content. */
    public abstract void encode(Encoder encoder);

    int peekTag(byte[] bytes, int offset) {
        return bytes[offset] & 0xFF;
    }

    /**
     * Ends the content at offset: reads the end-of-contents octets of an indefinite length, or
     * passes what is left of a definite one.
     */
    protected int decodeRemainder(byte[] bytes, int offset) {
        if (indefinite) {
            if (offset + 2 > bytes.length) return offset;
            if (bytes[offset] != 0 || bytes[offset + 1] != 0) {
                throw new AsnProcessingException(223, "End of contents expected at " + offset + ".");
            }
            complete = true;
            return offset + 2;
        }
        if (bytes.length < end) return offset;
        complete = true;
        return end;
    }
}
