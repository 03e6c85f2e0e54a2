package AltaVia;

import java.util.Map;
import java.util.TreeMap;

/**
 * The properties of a connection, from its connection string; names are matched in any case.
 */
public class ConnectionSettings
{
    private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    private LogWriter logger;
    private LogTarget logFile;

    public ConnectionSettings(Map<?, ?> properties)
    {
        for (Map.Entry<?, ?> e : properties.entrySet()) {
            this.properties.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
    }

    /** The value of the property, or null when it is not set. */
    public String getProperty(String name)
    {
        return properties.get(name);
    }

    /** The locale of the Locale property (a language tag such as "de-DE"); the JVM's default when not set. */
    public java.util.Locale getLocale()
    {
        String tag = getProperty("Locale");
        return tag == null || tag.trim().isEmpty() ? java.util.Locale.getDefault() : java.util.Locale.forLanguageTag(tag.trim());
    }

    /** The names of the properties that are set. */
    public java.util.Set<String> getNames()
    {
        return properties.keySet();
    }

    /** The connection's log: the Logfile property's file, written at the Verbosity level (1 when unset); null without a Logfile. */
    public synchronized LogWriter getLogger()
    {
        if (logger == null && getLogFile() != null) {
            logger = new LogWriter(getLogFile(), Integer.toHexString(System.identityHashCode(this)));
        }
        return logger;
    }

    /** The file of the connection's log (see getLogger); null without a Logfile property. */
    public synchronized LogTarget getLogFile()
    {
        String file = getProperty("Logfile");
        if (logFile == null && file != null && file.length() > 0) {
            String verbosity = getProperty("Verbosity");
            int level = verbosity == null || verbosity.trim().isEmpty() ? 1 : Integer.parseInt(verbosity.trim());
            logFile = LogFileFactory.open(file, level, null);
        }
        return logFile;
    }
}
