/*
 * Decodes and encodes an ASN.1 SET OF attribute values under tag 49, the DER SET tag. While the
 * length is decoded, it also keeps a copy of this element's raw tag and length octets. Every
 * decoded element is created as an AttributeValue, and encoding rejects any element of another
 * type.
 */
package AltaVia;

class SetOfAttributes extends TaggedValue {

    /**
     * Raw tag plus length octets of this element. It stays null until the header is decoded and is
     * then captured only once.
     */
    byte[] lengthBytes = null;

    public SetOfAttributes() {
        this.tag = 49;
    }

    @Override
    public int decodeLength(byte[] bytes, int currentOffset) throws AsnProcessingException {
        int firstLengthOctet;
        int nextOffset = super.decodeLength(bytes, currentOffset);

        // keep the raw tag and length octets of this element
        if (this.headerDecoded && this.lengthBytes == null) {
            // Assumes a single-octet tag at currentOffset, so the first length octet sits right
            // after it.
            firstLengthOctet = bytes[currentOffset + 1] & 0xFF;
            if ((firstLengthOctet & 0x80) > 0) {
                // In long form, the low seven bits count the length octets that follow, and 2 is
                // added for the tag and the first octet. For example, 0x82 gives 2 + 2 = 4 bytes
                // copied.
                lengthBytes = new byte[(firstLengthOctet & (~0x80)) + 2];
                for (int i = 0 ; i < lengthBytes.length ; i++) {
                    lengthBytes[i] = bytes[currentOffset + i];
                }
            }
            else {
                // In short form, the tag and the single length octet are enough.
                lengthBytes = new byte[] {bytes[currentOffset], bytes[currentOffset + 1]};
            }
        }
        return nextOffset;
    }

    @Override
    public void encode(Encoder encoder) throws AsnProcessingException {
        Encoder valueEncoder;
        valueEncoder = new Encoder();
        for (int i = 0 ; i < this.elements.size() ; i++) {
            // Any element that is not an AttributeValue aborts encoding with error 222.
            if (!(this.elements.get(i) instanceof AttributeValue)) {
                throw new AsnProcessingException(222, "Type validation error in SetOfAttributeValues.");
            }
            ((AttributeValue) this.elements.get(i)).encode(valueEncoder);
        }
        valueEncoder.writeTag(this.tag);
        encoder.write(valueEncoder.toByteArray());
    }

    @Override
    protected int decodeFrom(byte[] bytes, int offset) {
        // The content length is set from the header before the base class decodes the elements.
        this.contentLength = HeaderUtil.readLength(bytes, offset, this.length);
        return super.decodeFrom(bytes, offset);
    }

    @Override
    protected AbstractValue createElement() {
        return new AttributeValue();
    }
}
