package AltaVia;

import java.util.Hashtable;

/**
 * A caching implementation of MetaDataProvider.  This implementation
 * caches the column and index results per table.
 */
public class CachingMetaDataProvider extends JdbcMetadataProvider {
    /**
     * Hashtable synchronizes each call, but containsKey and put are separate calls, so two threads
     * may both fetch the same table; the later put wins.
     */
    private final Hashtable<String, ColumnSet> columnCache;
    private final Hashtable<String, IndexEntry[]> indexCache;

    /**
     * Constructs a new instance given the connection to use for fetching metadata.
     *
     * @param connection the connection to use for fetching metadata
     */
    public CachingMetaDataProvider(Connection2 connection) {
        super( connection );
        columnCache = new Hashtable<String, ColumnSet>();
        indexCache = new Hashtable<String, IndexEntry[]>();
    }

    /**
     * Returns the columns for the given table.
     *
     * @param catalog   the table's catalog
     * @param schema    the table's schema
     * @param tableName the table's name
     * @return the columns for the given table
     * @throws Exception if an error occurs
     */
    @Override
    public ColumnInfo[] getColumns(String catalog, String schema, String tableName) throws Exception {
        // The cache key is the qualified name, so any arguments that produce the same name share
        // one entry until clear().
        String tableId = NameUtils.qualifiedName( catalog, schema, tableName );
        if ( columnCache.containsKey( tableId ) )
            return columnCache.get( tableId ).toArray();
        else {
            // If the fetch throws, nothing is cached and the next call tries again.
            ColumnInfo[] columns = super.getColumns( catalog, schema, tableName );
            columnCache.put( tableId, new ColumnSet( columns ) );
            return columns;
        }
    }

    /**
     * Returns the index data for the given table.
     *
     * @param catalog   the table's catalog
     * @param schema    the table's schema
     * @param tableName the table's name
     * @return the index data for the given table
     * @throws Exception if an error occurs
     */
    @Override
    public IndexEntry[] getIndexes(String catalog, String schema, String tableName) throws Exception {
        String tableId = NameUtils.qualifiedName( catalog, schema, tableName );
        if ( indexCache.containsKey( tableId ) ) {
            return indexCache.get( tableId );
        } else {
            IndexEntry[] indexMeta = super.getIndexes( catalog, schema, tableName );
            // Empty results are cached as well. A null result makes Hashtable.put throw
            // NullPointerException.
            indexCache.put( tableId, indexMeta );
            return indexMeta;
        }
    }

    /** Forgets the columns and indexes read so far. */
    public void clear() {
        columnCache.clear();
        indexCache.clear();
    }
}
