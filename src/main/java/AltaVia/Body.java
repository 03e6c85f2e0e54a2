package AltaVia;

/**
 * The [0] EXPLICIT content of a ContentInfo: the value its content type picks.
 */
class Body extends AbstractValue {

    AbstractValue content;

    public Body(int tag) {
        this.tag = tag;
    }

    /** Decodes the element at offset, with content as the value inside it. */
    public int decode(byte[] bytes, int offset, AbstractValue content) {
        this.content = content;
        return decode(bytes, offset);
    }

    @Override
    protected int decodeFrom(byte[] bytes, int offset) {
        if (!this.content.complete) {
            offset = this.content.decode(bytes, offset);
            if (!this.content.complete) return offset;
        }
        return decodeRemainder(bytes, offset);
    }

    @Override
    public void encode(Encoder encoder) {
        Encoder valueEncoder = new Encoder();
        this.content.encode(valueEncoder);
        valueEncoder.writeTag(this.tag);
        encoder.write(valueEncoder.toByteArray());
    }
}
