package AltaVia;

class FramedSegmentCodec extends AbstractSegmentCodec
{
    SetOfAttributes headerFlagA = new SetOfAttributes();

    BodyPart bodyPart = new BodyPart();

    SetOfAttributes headerFlagC = new SetOfAttributes();

    private boolean headerAChecked = false;
    private boolean headerCChecked = false;
    /**
     * Segment Codec Constructor.
     */
    public FramedSegmentCodec()
    {
        super();
        headerFlagA.setPresent(false);
        headerFlagA.tag = 0xA1;
        headerFlagC.setPresent(false);
        headerFlagC.tag = 0xA2;
    }

    /**
     * Segment Codec Constructor.
     *
     * @param source binary source.
     */
    public FramedSegmentCodec(ParseContext source)
    {
        super(source);
        headerFlagA.setPresent(false);
        headerFlagA.tag = 0xA1;
        headerFlagC.setPresent(false);
        headerFlagC.tag = 0xA2;
    }

    @Override
    public void encode(Encoder w) throws JoseException
    {
        Encoder bw = new Encoder();
        leadingPart.encode(bw);
        middlePart.encode(bw);
        trailingPart.encode(bw);

        if (headerFlagA.isPresent())
        {
            headerFlagA.setTag(0xA1);
            headerFlagA.encode(bw);
        }

        bodyPart.encode(bw);

        if (headerFlagC.isPresent())
        {
            headerFlagC.setTag(0xA2);
            headerFlagC.encode(bw);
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

        if (!headerAChecked)
        {
            if (idx >= bin.length)
            {
                return idx;
            }
            readFlagA(bin, idx);
        }

        if (headerFlagA.isPresent())
        {
            idx = headerFlagA.decode(bin, idx);
            if (!headerFlagA.complete)
            {
                return idx;
            }
        }

        idx = bodyPart.decode(bin, idx);

        if (!bodyPart.complete)
        {
            return idx;
        }

        if (idx < bin.length)
        {
            if (!headerCChecked)
            {
                readFlagC(bin, idx);
            }

            if (headerFlagC.isPresent())
            {
                idx = headerFlagC.decode(bin, idx);
            }
        }

        return decodeRemainder(bin, idx);
    }

    /**
     * Reads flag A.
     * @param bin binary data.
     * @param ind array index.
     */
    protected void readFlagA(byte[] bin, int ind)
    {
        if (peekTag(bin, ind) == 0xA1)
        {
            headerFlagA.setPresent(true);
        }
        else
        {
            headerFlagA.setPresent(false);
        }
        headerAChecked = true;
    }

    /**
     * Reads flag C.
     * @param bin binary data.
     * @param ind array index.
     */
    protected void readFlagC(byte[] bin, int ind)
    {
        if (peekTag(bin, ind) == 0xA2)
        {
            headerFlagC.setPresent(true);
        }
        else
        {
            headerFlagC.setPresent(false);
        }
        headerCChecked = true;
    }
}
