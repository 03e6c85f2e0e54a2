package AltaVia;

/**
 * A CMS EnvelopedData (1.2.840.113549.1.7.3), kept whole.
 */
class EnvelopedDataContent extends BodyPart {

    public EnvelopedDataContent(ParseContext source) {
    }
}
