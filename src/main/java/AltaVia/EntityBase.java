package AltaVia;

/**
 * Makes the records of an entity (ODataEntity): rows of named values.
 */
public class EntityBase {
    public EntityBase() throws MetadataException {
    }

    /** A collection of records of the table, kept as the mode says, of the size given. */
    public EntityBase(String collectionName, String tableName, EntityMode mode, int size) throws MetadataException {
    }

    /** A new, empty record. */
    public ColumnProperties createRecord() {
        return RowFactory.newRow();
    }
}
