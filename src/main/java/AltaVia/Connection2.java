package AltaVia;

import java.util.Map;

/**
 * An open connection of the driver: its settings, typed property access, and the checks an operation
 * makes before it writes.
 */
public class Connection2 extends ConnectionSettings implements ConnectionContext
{
    private boolean closed;
    private final Session session = new Session(this);
    private CachingMetaDataProvider metadata;

    public Connection2(Map<?, ?> properties)
    {
        super(properties);
    }

    /** The property as a boolean (see StringUtils.parseBoolean); <code>defaultValue</code> when not set or not a boolean. */
    public boolean getBoolean(String name, boolean defaultValue)
    {
        return StringUtils.parseBoolean(getProperty(name), defaultValue);
    }

    /** The property as an int; <code>defaultValue</code> when it is not set. */
    public int getInt(String name, int defaultValue)
    {
        String value = getProperty(name);
        return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }

    /** The property as a boolean; <code>defaultValue</code> when not set or not a boolean. */
    public boolean getBooleanProperty(ConnectionProperty property, boolean defaultValue)
    {
        return getBoolean(property.name(), defaultValue);
    }

    /** Writes the message to the connection's log (see getLogger) when it has one. */
    public void log(int level, LogCategory category, String message)
    {
        LogWriter logger = getLogger();
        if (logger != null) {
            logger.log(level, category, message);
        }
    }

    /** What the property catalogue says of the properties: which are passwords, sensitive or unsupported. */
    public PropertyRegistry getPropertyRegistry()
    {
        return PropertyRegistry.forPlatform("jdbc");
    }

    /** The tables, columns and indexes of the connection's database, kept once read until resetMetadata. */
    public synchronized CachingMetaDataProvider getMetadata()
    {
        if (metadata == null) {
            metadata = new CachingMetaDataProvider(this);
        }
        return metadata;
    }

    /** Forgets the metadata read so far: it is read anew when next asked for. */
    public synchronized void resetMetadata()
    {
        if (metadata != null) {
            metadata.clear();
        }
    }

    /** The catalog the connection works in (the Catalog property). */
    public String getCatalog()
    {
        return getProperty("Catalog");
    }

    /** The schema the connection works in (the Schema property). */
    public String getSchema()
    {
        return getProperty("Schema");
    }

    /**
     * Fails unless the connection may run the given operations (e.g. "insert,update") for the named
     * procedure: it must be open and not read-only.
     */
    public void requireOperation(String operations, String name) throws MetadataException
    {
        if (closed) {
            throw new MetadataException(name, "The connection is closed.");
        }
        if (getBoolean("Readonly", false)) {
            throw new MetadataException(name, "The " + name + " operation needs " + operations
                    + " access, but the connection is read-only.");
        }
    }

    /** The settings of the connection: its properties. */
    public ConnectionSettings getSettings()
    {
        return this;
    }

    /** The session of the connection, with its temporary tables. */
    public Session getSession()
    {
        return session;
    }

    public void close()
    {
        closed = true;
    }

    private final ResultTable resultTable = new ResultTable();

    /** The table that holds the rows of the connection's last result. */
    public ResultTable getResultTable()
    {
        return resultTable;
    }
}
