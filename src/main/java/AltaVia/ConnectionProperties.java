package AltaVia;

import java.util.Map;

/**
 * The properties of one connection a factory makes; a property it lacks is read from the factory's context
 * (shared settings such as the log file).
 */
public class ConnectionProperties extends ConnectionSettings {
    private final ConnectionSettings context;

    public ConnectionProperties(Map<?, ?> properties, ConnectionSettings context) {
        super(properties);
        this.context = context;
    }

    @Override
    public String getProperty(String name) {
        String value = super.getProperty(name);
        return value == null && context != null ? context.getProperty(name) : value;
    }
}
