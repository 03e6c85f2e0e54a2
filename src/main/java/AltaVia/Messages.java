package AltaVia;

import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The driver's message texts, looked up by key in Messages.properties (a key without an entry is its
 * own English text), with their {0}, {1}... placeholders filled from arguments.
 */
public final class Messages {
    /** The warning given when a column alteration is dropped. */
    public static final Messages alterColumnDisabled = new Messages("alterColumnDisabled");

    private final String key;

    private Messages(String key) {
        this.key = key;
    }

    /** This message's text in the given locale. */
    public String format(Locale locale) {
        return lookup(key, locale);
    }

    public static String get(String key) {
        return lookup(key, Locale.getDefault());
    }

    /** The text of key with each {n} replaced by args[n]; a placeholder without an argument stays. */
    public static String format(String key, Object... args) {
        String text = get(key);
        return text == null ? null
                : StringUtils.format(text, Arrays.stream(args).map(String::valueOf).toArray(String[]::new));
    }

    private static String lookup(String key, Locale locale) {
        ResourceBundle texts = ResourceBundle.getBundle("AltaVia.Messages", locale,
                ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        return key != null && texts.containsKey(key) ? texts.getString(key) : key;
    }
}
