package AltaVia;

/**
 * A CMS EncryptedData (1.2.840.113549.1.7.6), kept whole.
 */
class EncryptedDataContent extends BodyPart {
}
