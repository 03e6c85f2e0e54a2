package AltaVia;

/**
 * A CMS TSTInfo (1.2.840.113549.1.9.16.1.4), kept whole.
 */
class TstInfoContent extends BodyPart {
}
