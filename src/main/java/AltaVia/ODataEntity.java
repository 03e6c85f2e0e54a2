/*
 * Entity type built on EntityBase; the writer uses its no-argument form to create bind records,
 * and wrap exposes a metadata source through a SourceMetadataReader.
 */
package AltaVia;

public class ODataEntity extends EntityBase {
    public static MetadataReader wrap(MetadataSource table) {
        return new SourceMetadataReader(table);
    }

    public ODataEntity() throws MetadataException {}

    public ODataEntity(String collectionName, String tableName, EntityMode mode, int size)
            throws MetadataException {
        super(collectionName, tableName, mode, size);
    }


    public static String escapeLiteral(String odata) {
        return null;
    }
}
