package AltaVia;

/**
 * A CMS CompressedData (1.2.840.113549.1.9.16.1.9), kept whole.
 */
class CompressedDataContent extends BodyPart {

    public CompressedDataContent(ParseContext source) {
    }
}
