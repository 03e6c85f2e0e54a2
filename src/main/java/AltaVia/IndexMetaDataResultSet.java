/*
 * Builds the rows of an index metadata query by walking each schema in the connection's metadata
 * and gathering index names: the single name in indexNameFilter, or else every index the schema's
 * provider reports. Each column of each index becomes a row. Key columns become PRIMARY entries,
 * columns with an index definition get a name parsed from it, and other columns are left out. The
 * rows are returned as a ListResultSet with this query's header.
 */
package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * Result set for index metadata queries.
 */
final class IndexMetaDataResultSet extends MetaDataResultSet {
    /**
     * Constructs a new instance from the given parameters
     *
     * @param conn   the connection creating this result set
     * @param params the query parameters
     * @throws Exception if an error occurs
     */
    public IndexMetaDataResultSet(MetaDataConnection conn, QueryParameter[] params) throws Exception {
        super( conn, params );
    }

    /**
     * Executes this query and returns the result data set
     *
     * @throws Exception if an error occurs
     */
    @Override
    public TableSpec execute() throws Exception {

        List<ColumnProperties> recordList = new ArrayList<ColumnProperties>();
        // Filled for each schema and cleared at the end of its pass, so names do not carry over to
        // the next schema.
        List<String> indexNameList = new ArrayList<String>();
        for ( SchemaEntry entry: getMetaData().schemas ) {
            // A non-empty filter skips the provider's index listing, and that one name is looked
            // up in every schema.
            if ( indexNameFilter != null && indexNameFilter.length() > 0 ) {
                indexNameList.add( indexNameFilter );
            } else {
                IndexEntry[] indices = new IndexEntry[0];
                // A failed listing is reported, when an error handler exists, with code 0 and the
                // query text; the schema then adds no rows and the loop moves on.
                try {
                    indices = entry.provider.getIndexes( null, null, null );
                } catch ( Exception ex ) {
                    if (errorHandler != null) {
                        errorHandler.report( 0, this.query, StringUtils.getMessage( ex ) );
                    }
                }
                for ( IndexEntry ind : indices ) {
                    indexNameList.add( ind.getName());
                }
            }
            for ( String indexName : indexNameList ) {
                // Exceptions from getIndexColumns are not caught here and end the whole query.
                ColumnInfo[] cols = entry.provider.getIndexColumns( null, null, indexName );
                // The counter is per index and advances for every column, including those that
                // produce no row, so key A, plain B, key C give A sequence 1 and C sequence 3.
                int iSeqInIndex = 1;
                for ( ColumnInfo ci : cols ) {
                    ColumnProperties record = createIndexRow(entry, ci, iSeqInIndex++);
                    if ( record != null) {
                        recordList.add( record );
                    }
                }
            }
            indexNameList.clear();
        }
        return new ListResultSet( this.connection, recordList, this.header );
    }

    private ColumnProperties createIndexRow(SchemaEntry entry, ColumnInfo ci, int iSeqInIndex) throws MetadataException {
        ColumnProperties record = RowFactory.newRow();
        record.set( "TABLE_CATALOG", "def" );
        record.set( "TABLE_SCHEMA", entry.schema );
        record.set( "TABLE_NAME", ci.getTableName() );
        record.set( "COLUMN_NAME", ci.getName() );
        record.set( "INDEX_SCHEMA", entry.schema );
        String idxColName = ci.getIndexDefinition();
        boolean isIndex = !StringUtils.isNullOrEmpty( idxColName );
        // A key column is reported as PRIMARY even if it also has an index definition.
        if (ci.isKey()) {
            // iSeqInIndex is one based
            record.set( "SEQ_IN_INDEX", "" + iSeqInIndex );
            record.set( "ORDINAL_POSITION", "" + iSeqInIndex );
            record.set( "KEY_SEQ", "" + iSeqInIndex );
            record.set( "INDEX_NAME", "PRIMARY" );
        } else if ( isIndex ) {
            IndexDefinition idx;
            try {
                // A parse failure is rethrown through ExceptionFactory.wrap.
                idx = SqlParser.parseIndex( new SqlTokenizer(idxColName) );
            } catch ( Exception e ) {
                throw ExceptionFactory.wrap( e );
            }
            // A column email whose definition parses to the name idx1 is listed under email_idx1,
            // as a single-column index at sequence 1.
            record.set( "INDEX_NAME", ci.getName() + "_" + idx.getName());
            record.set( "SEQ_IN_INDEX", "1" );
        } else {
            // Null tells execute to skip this column.
            record = null;
        }
        return record;
    }
}
