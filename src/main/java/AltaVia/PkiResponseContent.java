package AltaVia;

/**
 * A CMS PKIResponse (1.3.6.1.5.5.7.12.3), kept whole.
 */
class PkiResponseContent extends BodyPart {
}
