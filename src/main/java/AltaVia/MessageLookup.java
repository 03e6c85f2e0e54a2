package AltaVia;

/**
 * A source of message texts: gives the text to show for a message of a category, or the message itself.
 */
public interface MessageLookup {
    String localize(String category, String text);
}
