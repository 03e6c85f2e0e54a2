package AltaVia;

/**
 * Reads the properties of a catalogue one by one. The fields of a property, by index: 0 the name the code reads it
 * by, 1 the display name, 2 the type (a "password" is masked), 3 the default, 4 the values allowed (comma-separated),
 * 5 the description, 6 required, 7 the category, 8 visible, 9 the sensitivity (a value masks it), 10 the ordinal,
 * 11 the category's ordinal, 12 the hierarchy, 13 a session property, 14 further text, 15 an alias, 16 supported
 * ("false" when the connector does not support it), 17 takes an external token, 18 a user credential.
 */
public class PropertyReader {

    static final int FIELDS = 19;

    private final String[] lines;
    private int line = -1;
    private String[] fields;

    PropertyReader(String text) {
        this.lines = text.split("\r?\n");
    }

    /** Moves to the next property; false when there is none. */
    public boolean next() {
        while (++line < lines.length) {
            if (!lines[line].trim().isEmpty() && !lines[line].startsWith("#")) {
                fields = java.util.Arrays.copyOf(lines[line].split("\t", -1), FIELDS);
                return true;
            }
        }
        fields = null;
        return false;
    }

    /** The field of the current property; "" when the line leaves it out. */
    public String get(int index) {
        return fields[index] == null ? "" : fields[index];
    }

    public boolean isVisible() {
        return StringUtils.parseBoolean(get(8), true);
    }
}
