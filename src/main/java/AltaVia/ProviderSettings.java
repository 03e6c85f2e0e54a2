package AltaVia;

/**
 * What a provider's database offers and how its connection is described; each provider sets its own.
 */
public class ProviderSettings {
    /** The connection properties that must be set when no connection string is given. */
    public String[] requiredProperties = new String[0];
    /** The connection properties that name a file (an embedded database's). */
    public String[] pathPropertyNames = new String[0];
    /** True when the database runs inside the JVM. */
    public boolean isEmbedded;
    /** True when the database is on this machine. */
    public boolean isLocal;
    public boolean catalogsSupported = true;
    public boolean supportsDescendingIndexes = true;
    /** True when rows can be replaced by key (buildReplaceStatement). */
    public boolean replaceSupported;
    /** True when a table can be made like another (copyTableStructure). */
    public boolean copyTableSupported = true;
    /** True when rows can be loaded through a staging table and merged (mergeTable). */
    public boolean supportsStaging;
    /** True when rows can be upserted from a staging table (upsert). */
    public boolean supportsUpsert;
}
