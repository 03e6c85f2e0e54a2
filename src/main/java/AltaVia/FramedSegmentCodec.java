/*
 * Encodes and decodes a structure of three fixed parts, followed by an optional authenticated
 * attribute set tagged 0xA1, a mac part, and an optional unauthenticated set tagged 0xA2. encode
 * collects every present part in a temporary Encoder, then adds the outer tag and writes the bytes
 * to the target. decodeFrom decodes the parts in order and returns the index reached as soon as
 * one is incomplete. The two checked flags make each optional set's tag be peeked at most once per
 * instance.
 */
package AltaVia;

class FramedSegmentCodec extends AbstractSegmentCodec
{
    SetOfAttributes authAttrs = new SetOfAttributes();

    BodyPart mac = new BodyPart();

    SetOfAttributes unauthAttrs = new SetOfAttributes();

    private boolean authAttrsChecked = false;
    private boolean unauthAttrsChecked = false;
    /**
     * Segment Codec Constructor.
     */
    public FramedSegmentCodec()
    {
        super();
        // Both sets start absent, so encode skips them unless a caller marks them present, and
        // decodeFrom decides their presence from the tags.
        authAttrs.setPresent(false);
        authAttrs.tag = 0xA1;
        unauthAttrs.setPresent(false);
        unauthAttrs.tag = 0xA2;
    }

    /**
     * Segment Codec Constructor.
     *
     * @param source binary source.
     */
    public FramedSegmentCodec(ParseContext source)
    {
        super(source);
        authAttrs.setPresent(false);
        authAttrs.tag = 0xA1;
        unauthAttrs.setPresent(false);
        unauthAttrs.tag = 0xA2;
    }

    @Override
    public void encode(Encoder w) throws JoseException
    {
        Encoder bw = new Encoder();
        leadingPart.encode(bw);
        middlePart.encode(bw);
        trailingPart.encode(bw);

        if (authAttrs.isPresent())
        {
            // The tag is set again before encoding so the context tag is 0xA1 whatever it was
            // changed to.
            authAttrs.setTag(0xA1);
            authAttrs.encode(bw);
        }

        mac.encode(bw);

        if (unauthAttrs.isPresent())
        {
            unauthAttrs.setTag(0xA2);
            unauthAttrs.encode(bw);
        }

        bw.writeTag(tag);
        w.write(bw.toByteArray());
    }

    // Optional parts are detected by their tags.
    @Override
    protected int decodeFrom(byte[] bin, int ind)
    {
        int idx = leadingPart.decode(bin, ind);

        if (!leadingPart.complete)
        {
            return idx;
        }

        idx = middlePart.decode(bin, idx);

        if (!middlePart.complete)
        {
            return idx;
        }

        idx = trailingPart.decode(bin, idx);

        if (!trailingPart.complete)
        {
            return idx;
        }

        if (!authAttrsChecked)
        {
            // If the data ends right after the trailing part, the tag check is put off:
            // authAttrsChecked stays false and the set is not decoded.
            if (idx >= bin.length)
            {
                return idx;
            }
            checkAuthAttrs(bin, idx);
        }

        if (authAttrs.isPresent())
        {
            idx = authAttrs.decode(bin, idx);
            if (!authAttrs.complete)
            {
                return idx;
            }
        }

        // The mac has no presence check, so it is decoded whenever the earlier parts are complete.
        idx = mac.decode(bin, idx);

        if (!mac.complete)
        {
            return idx;
        }

        // The unauthenticated set is only looked for when bytes remain after the mac; otherwise
        // its presence flag is left as it was.
        if (idx < bin.length)
        {
            if (!unauthAttrsChecked)
            {
                checkUnauthAttrs(bin, idx);
            }

            if (unauthAttrs.isPresent())
            {
                idx = unauthAttrs.decode(bin, idx);
            }
        }

        // Anything after the last decoded part is passed to decodeRemainder from the index
        // reached.
        return decodeRemainder(bin, idx);
    }

    /**
     * Checks whether the authenticated attributes [1] follow.
     * @param bin binary data.
     * @param ind array index.
     */
    protected void checkAuthAttrs(byte[] bin, int ind)
    {
        // peekTag only reads the tag at ind; the set's own decode consumes the bytes afterwards.
        if (peekTag(bin, ind) == 0xA1)
        {
            authAttrs.setPresent(true);
        }
        else
        {
            authAttrs.setPresent(false);
        }
        authAttrsChecked = true;
    }

    /**
     * Checks whether the unauthenticated attributes [2] follow.
     * @param bin binary data.
     * @param ind array index.
     */
    protected void checkUnauthAttrs(byte[] bin, int ind)
    {
        if (peekTag(bin, ind) == 0xA2)
        {
            unauthAttrs.setPresent(true);
        }
        else
        {
            unauthAttrs.setPresent(false);
        }
        unauthAttrsChecked = true;
    }
}
