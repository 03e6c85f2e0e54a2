/*
 * Decodes and encodes an ASN.1 content-info element: a header that carries an object identifier,
 * followed by an optional body. The identifier decides which inner value type the body decodes
 * into. Decoding works in steps, first the header and then the body, and returns the current
 * offset whenever input runs out so that a later call can resume. Encoding writes the header and
 * body into a separate encoder and then applies tag 48, the DER SEQUENCE tag.
 */
package AltaVia;

class ContentInfo extends AbstractValue {

    Header header = new Header();
    Body body = new Body(160);
    /**
     * Stays null until the header's identifier is known, and is then created once. Because it is
     * non-null after that, the end-of-contents check in indefinite mode runs only before the inner
     * type is chosen.
     */
    AbstractValue innerContent = null;
    /**
     * Handed to the inner content types whose constructors take a parse context. It is null when
     * the no-argument constructor is used.
     */
    private ParseContext contentSource;

    public ContentInfo() {
        this.tag = 48;
    }

    public ContentInfo(ParseContext ctx) {
        contentSource = ctx;
        this.tag = 48;
    }

    @Override
    public void encode(Encoder encoder) throws AsnProcessingException {
        Encoder valueEncoder;
        valueEncoder = new Encoder();

        // The header is always written and the body only when it is present. Collecting both in
        // their own encoder first means the tag is applied once the full content is known.
        this.header.encode(valueEncoder);
        if (this.body.isPresent()) {
            this.body.encode(valueEncoder);
        }

        valueEncoder.writeTag(this.tag);
        encoder.write(valueEncoder.toByteArray());
    }

    @Override
    protected int decodeFrom(byte[] bytes, int offset) {

        int decodedLength;

        // Header decoding can stop partway through the buffer. Returning the offset at that point
        // lets a later call resume from the same place.
        if (!this.header.complete) {
            offset = this.header.decode(bytes, offset);
            if (!this.header.complete) return offset;
        }

        // Bytes taken by the whole header element. For example, a 2-octet prefix plus 11 content
        // octets gives 13, and if that already reaches this element's own length, no body follows.
        decodedLength = this.header.headerLength + this.header.length;

        if (this.indefinite) {
            // Testing for the two-octet 00 00 end-of-contents marker needs two bytes. With fewer
            // left, the call returns and waits for more input.
            if (offset + 1 >= bytes.length) return offset;
            if (this.innerContent == null && peekTag(bytes, offset) == 0 && peekTag(bytes, offset + 1) == 0) {
                this.body.setPresent(false);
            }
        }
        else if (decodedLength >= this.length) {
            this.body.setPresent(false);
        }

        if (this.body.isPresent()) {

            // Each identifier selects the class named in its branch, and any other identifier
            // throws error 224.
            if (this.innerContent == null) {
                // this is where we switch children on object id
                if (this.header.objectId.equals("1.2.840.113549.1.7.3")) {
                    this.innerContent = new EnvelopedDataContent(contentSource);
                }
                else if (this.header.objectId.equals("1.2.840.113549.1.7.2")) {
                    this.innerContent = new SignedDataContent(contentSource);
                }
                else if (this.header.objectId.equals("1.2.840.113549.1.7.1")) {
                    this.innerContent = new DataContent(contentSource);
                }
                else if (this.header.objectId.equals("1.2.840.113549.1.9.16.1.9")) {
                    this.innerContent = new CompressedDataContent(contentSource);
                }
                else if (this.header.objectId.equals("1.2.840.113549.1.9.16.0.11")) {
                    this.innerContent = new SmimeModuleContent(contentSource);
                }
                else if (this.header.objectId.equals("1.2.840.113549.1.7.6")) {
                    this.innerContent = new EncryptedDataContent();
                }
                else if (this.header.objectId.equals("1.2.840.113549.1.9.16.1.4")) {
                    this.innerContent = new TstInfoContent();
                }
                else if (this.header.objectId.equals("1.3.6.1.5.5.7.12.3")) {
                    this.innerContent = new PkiResponseContent();
                }
                else if (this.header.objectId.equals("1.2.840.113549.1.9.16.1.23")) {
                    this.innerContent = new FramedSegmentCodec(contentSource);
                }
                else {
                    throw new AsnProcessingException(224, "Unrecognized Content-Type object identifier " + this.header.objectId);
                }
            }

            // The body also decodes in steps, feeding its bytes into the chosen inner value.
            if (!this.body.complete) {
                offset = this.body.decode(bytes, offset, this.innerContent);
                if (!this.body.complete) return offset;
            }
        }

        // Decoding moves on to decodeRemainder only when the body is absent or complete.
        if (this.body.isPresent() && !this.body.complete) return offset;

        return decodeRemainder(bytes, offset);
    }
}
