package AltaVia;

/**
 * A CMS Data (1.2.840.113549.1.7.1), kept whole.
 */
class DataContent extends BodyPart {

    public DataContent(ParseContext source) {
    }
}
