package AltaVia;

/**
 * An error found while decoding or encoding an ASN.1 value; code as in JoseException.
 */
class AsnProcessingException extends JoseException {

    public AsnProcessingException(int code, String message) {
        super(code, message);
    }
}
