package AltaVia;

/**
 * Base of the CMS enveloped contents, SEQUENCE { version, recipientInfos, encrypted content info,
 * ... }: the first three parts are kept whole.
 */
abstract class AbstractSegmentCodec extends AbstractValue
{
    BodyPart leadingPart = new BodyPart();
    BodyPart middlePart = new BodyPart();
    BodyPart trailingPart = new BodyPart();

    protected AbstractSegmentCodec()
    {
        this.tag = 0x30;
    }

    /**
     * @param source the context of the decode (not used by this base).
     */
    protected AbstractSegmentCodec(ParseContext source)
    {
        this();
    }
}
