/*
 * Holds an OBJECT IDENTIFIER (tag 6) as dotted text: decodeFrom builds that text from the base-128
 * arcs, and encode hands it to ObjectId.
 */
package AltaVia;

/**
 * The contentType of a ContentInfo: an OBJECT IDENTIFIER, in dotted form.
 */
class Header extends AbstractValue {

    String objectId = "";

    public Header() {
        this.tag = 6;
    }

    @Override
    protected int decodeFrom(byte[] bytes, int offset) {
        // Too few bytes for the content returns the offset unchanged, and objectId keeps its
        // earlier value.
        if (bytes.length < offset + length) return offset;
        StringBuilder oid = new StringBuilder();
        long arc = 0;
        for (int i = offset; i < offset + length; i++) {
            arc = arc << 7 | (bytes[i] & 0x7F);
            if ((bytes[i] & 0x80) == 0) {
                if (oid.length() == 0) {
                    // The first arc packs two as 40*X+Y, X at most 2: 42 gives 1.2, and 84 gives
                    // 2.4.
                    long first = Math.min(arc / 40, 2);
                    oid.append(first).append('.').append(arc - 40 * first);
                }
                else {
                    oid.append('.').append(arc);
                }
                arc = 0;
            }
        }
        this.objectId = oid.toString();
        return decodeRemainder(bytes, offset + length);
    }

    @Override
    public void encode(Encoder encoder) {
        ObjectId oid = new ObjectId();
        oid.oid = this.objectId;
        encoder.write(oid.getEncoded());
    }
}
