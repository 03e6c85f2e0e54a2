package AltaVia;

import java.util.List;

/**
 * A client's metadata query on a connection: the schemas it is answered from, the query and the columns it asks
 * for, and where errors are reported (or null).
 */
public class MetaDataConnection {

    public final List<SchemaEntry> schemas;
    final String query;
    final ColumnInfo[] columns;
    final MetaDataErrorHandler errorHandler;

    public MetaDataConnection(List<SchemaEntry> schemas, String query, ColumnInfo[] columns, MetaDataErrorHandler errorHandler) {
        this.schemas = schemas;
        this.query = query;
        this.columns = columns;
        this.errorHandler = errorHandler;
    }
}
