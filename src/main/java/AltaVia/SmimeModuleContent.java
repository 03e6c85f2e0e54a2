package AltaVia;

/**
 * A CMS content of type 1.2.840.113549.1.9.16.0.11, kept whole.
 */
class SmimeModuleContent extends BodyPart {

    public SmimeModuleContent(ParseContext source) {
    }
}
