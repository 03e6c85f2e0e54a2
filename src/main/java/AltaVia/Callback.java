package AltaVia;

/**
 * Told of each entity an EntityConverter builds: a record of its key values (see EntityConverter.dispatchResults).
 */
public interface Callback {
   void onResult(ColumnProperties result) throws MetadataException;
}
