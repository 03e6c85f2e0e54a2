package AltaVia;

/**
 * Thrown when the database of a provider cannot do what is asked (a merge, a replace, a statement it cannot write).
 */
public class UnsupportedFeatureException extends MetadataException {
    private static final long serialVersionUID = 1L;

    public UnsupportedFeatureException(String message) {
        super("Provider", message);
    }
}
