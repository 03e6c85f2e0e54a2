package AltaVia;

/**
 * The package's checked error. It holds a status code (an HTTP status, an error number or the name of
 * the source that raised it) and, for the errors ExceptionFactory makes, the category of the error.
 */
public class MetadataException extends Exception {
    private final String code;
    private final ErrorCategory category;

    public MetadataException(String code, String message) {
        this(code, message, null);
    }

    public MetadataException(String code, String message, Throwable cause) {
        this(code, message, cause, null);
    }

    MetadataException(String code, String message, Throwable cause, ErrorCategory category) {
        super(message, cause);
        this.code = code;
        this.category = category;
    }

    public String getStatusCode() {
        return code;
    }

    /** The message, led by the category where there is one: "[SQL] The column [x] does not exist". */
    public String getDescription() {
        return category == null ? getMessage() : "[" + category + "] " + getMessage();
    }
}
