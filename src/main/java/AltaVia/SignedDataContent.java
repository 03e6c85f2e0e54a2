package AltaVia;

/**
 * A CMS SignedData (1.2.840.113549.1.7.2), kept whole.
 */
class SignedDataContent extends BodyPart {

    public SignedDataContent(ParseContext source) {
    }
}
