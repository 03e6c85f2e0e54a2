package AltaVia;

/**
 * Makes the package's MetadataExceptions from an ErrorBuilder, from a message format and its
 * arguments (see Messages.format), or around a cause.
 */
public final class ExceptionFactory {
    private ExceptionFactory() {
    }

    public static MetadataException create(ErrorBuilder error) {
        return wrap(error, null);
    }

    public static MetadataException create(String format, Object... args) {
        return create(new ErrorBuilder(Messages.format(format, args)));
    }

    public static MetadataException create(int code, String format, Object... args) {
        return create(new ErrorBuilder(code, Messages.format(format, args)));
    }

    public static MetadataException create(ErrorCategory category, String format, Object... args) {
        return create(new ErrorBuilder(category, Messages.format(format, args)));
    }

    /** The cause itself when it is a MetadataException, else a MetadataException with its message. */
    public static MetadataException wrap(Throwable cause) {
        if (cause instanceof MetadataException)
            return (MetadataException) cause;
        String message = cause.getMessage();
        return new MetadataException("", message != null ? message : cause.toString(), cause);
    }

    public static MetadataException wrap(Throwable cause, String format, Object... args) {
        return wrap(new ErrorBuilder(Messages.format(format, args)), cause);
    }

    public static MetadataException wrap(ErrorBuilder error, Throwable cause) {
        return new MetadataException(error.getStatusCode(), error.message, cause, error.category);
    }
}
