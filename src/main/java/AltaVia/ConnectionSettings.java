package AltaVia;

import java.util.Map;
import java.util.TreeMap;

/**
 * The properties of a connection, from its connection string; names are matched in any case.
 */
public class ConnectionSettings
{
    private final Map<String, String> properties = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);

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
}
