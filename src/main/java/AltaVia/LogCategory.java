package AltaVia;

/**
 * The category a log message is written under, with the source that writes it (a driver or connection
 * name) and a tag such as "[Insert Mode]". toString() gives the text a log line shows for it.
 */
public final class LogCategory {
    public static final LogCategory DEFAULT = new LogCategory("General", null, null);
    public static final LogCategory CLIENT = new LogCategory("Client", null, null);
    public static final LogCategory SCHEMA = new LogCategory("Schema", null, null);
    public static final LogCategory CONVERSION = new LogCategory("Conversion", null, null);

    private final String name;
    private final String source;
    private final String tag;

    private LogCategory(String name, String source, String tag) {
        this.name = name;
        this.source = source;
        this.tag = tag;
    }

    public LogCategory forSource(String source) {
        return new LogCategory(name, source, tag);
    }

    public LogCategory withTag(String tag) {
        return new LogCategory(name, source, tag);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name);
        if (source != null)
            text.append(" [").append(source).append(']');
        if (tag != null)
            text.append(' ').append(tag);
        return text.toString();
    }
}
