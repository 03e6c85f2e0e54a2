package AltaVia;

import java.util.Hashtable;

/**
 * An error to raise: its code, category, message and properties. ExceptionFactory turns it into a
 * MetadataException; MessageArgs builds one step by step.
 */
public class ErrorBuilder {
    final int code;
    final ErrorCategory category;
    final String message;
    private final Hashtable<String, String> properties;

    public ErrorBuilder(String message) {
        this(0, null, message, new Hashtable<String, String>());
    }

    public ErrorBuilder(int code, String message) {
        this(code, null, message, new Hashtable<String, String>());
    }

    public ErrorBuilder(ErrorCategory category, String message) {
        this(0, category, message, new Hashtable<String, String>());
    }

    private ErrorBuilder(int code, ErrorCategory category, String message, Hashtable<String, String> properties) {
        this.code = code;
        this.category = category;
        this.message = message;
        this.properties = properties;
    }

    /** Starts an error whose message is the text of format with its {n} placeholders filled from args. */
    public static MessageArgs builder(String format, Object... args) {
        return new MessageArgs().setMessage(format, args);
    }

    /** The exception's status code: the "exception.code" property, else the code (none when it is 0). */
    String getStatusCode() {
        String named = properties.get("exception.code");
        if (named != null)
            return named;
        return code == 0 ? "" : String.valueOf(code);
    }

    /** Collects the parts of an error; build() gives the ErrorBuilder. */
    public static class MessageArgs {
        private int code;
        private ErrorCategory category;
        private String message;
        private final Hashtable<String, String> properties = new Hashtable<String, String>();

        public MessageArgs setCode(int code) {
            this.code = code;
            return this;
        }

        public MessageArgs setCategory(ErrorCategory category) {
            this.category = category;
            return this;
        }

        public MessageArgs setMessage(String format, Object... args) {
            this.message = Messages.format(format, args);
            return this;
        }

        /** Sets the message to the text that lookup gives for format, its {n} placeholders filled from args. */
        public MessageArgs with(MessageLookup lookup, String format, Object... args) {
            this.message = MessageSupport.format(lookup, format, args);
            return this;
        }

        public MessageArgs setProperty(String name, String value) {
            properties.put(name, value);
            return this;
        }

        public ErrorBuilder build() {
            return new ErrorBuilder(code, category, message, new Hashtable<String, String>(properties));
        }
    }
}
