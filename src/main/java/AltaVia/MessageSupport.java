package AltaVia;

/**
 * Formats messages through a MessageLookup: the text it gives for the message, with its {n} placeholders
 * filled from the arguments.
 */
public final class MessageSupport {
    /** The category of the driver's own messages. */
    public static final String DEFAULT_CATEGORY = "messages";

    private MessageSupport() {
    }

    public static String format(MessageLookup lookup, String text, Object... args) {
        return Messages.format(lookup.localize(DEFAULT_CATEGORY, text), args);
    }
}
