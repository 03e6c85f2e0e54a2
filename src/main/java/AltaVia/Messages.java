package AltaVia;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The driver's message texts, looked up by key in Messages.properties (a key without an entry is its
 * own English text), with their {0}, {1}... placeholders filled from arguments.
 */
public final class Messages {
    /** The warning given when a column alteration is dropped. */
    public static final Messages alterColumnDisabled = new Messages("alterColumnDisabled");

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d{1,9})\\}");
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
        if (text == null)
            return null;
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            int i = Integer.parseInt(m.group(1));
            m.appendReplacement(out, Matcher.quoteReplacement(i < args.length ? String.valueOf(args[i]) : m.group()));
        }
        return m.appendTail(out).toString();
    }

    private static String lookup(String key, Locale locale) {
        ResourceBundle texts = ResourceBundle.getBundle("AltaVia.Messages", locale,
                ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        return key != null && texts.containsKey(key) ? texts.getString(key) : key;
    }
}
