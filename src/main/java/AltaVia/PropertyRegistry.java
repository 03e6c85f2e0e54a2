package AltaVia;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the property catalogue of a platform says of each property: whether it is a password or sensitive, whether
 * the connector supports it, and whether it may hold an external token.
 */
public class PropertyRegistry {

    private static final Map<String, PropertyRegistry> REGISTRIES = new ConcurrentHashMap<String, PropertyRegistry>();

    private final Map<String, String[]> properties = new TreeMap<String, String[]>(String.CASE_INSENSITIVE_ORDER);

    /** The registry of the platform's catalogue; an empty one when the platform has none. */
    public static PropertyRegistry forPlatform(String platform) {
        return REGISTRIES.computeIfAbsent(platform.toLowerCase(), p -> {
            PropertyRegistry registry = new PropertyRegistry();
            try {
                PropertyReader reader = PropertyCatalog.open(p);
                while (reader != null && reader.next()) {
                    String[] fields = new String[PropertyReader.FIELDS];
                    for (int i = 0; i < fields.length; i++) {
                        fields[i] = reader.get(i);
                    }
                    registry.properties.put(fields[0], fields);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return registry;
        });
    }

    private String field(String name, int index) {
        String[] fields = properties.get(name);
        return fields == null ? "" : fields[index];
    }

    public boolean isPassword(String name) {
        return "password".equalsIgnoreCase(field(name, 2));
    }

    public boolean isSensitive(String name) {
        return !field(name, 9).isEmpty();
    }

    public boolean isUnsupported(String name) {
        return "false".equalsIgnoreCase(field(name, 16));
    }

    /** True when the property may hold an external token and its value is one (externalToken://...). */
    public boolean isExternalToken(String name, String value) {
        return StringUtils.parseBoolean(field(name, 17), false) && value != null && value.startsWith("externalToken://");
    }
}
