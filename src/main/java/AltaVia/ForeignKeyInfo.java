package AltaVia;

/**
 * One column of a foreign key: the column of the table holding it and the key column it points at.
 */
public class ForeignKeyInfo {
    public final short keySeq;
    public final TableName primaryTable;
    public final String primaryColumn;
    public final TableName foreignTable;
    public final String foreignColumn;
    public final String primaryKeyName;
    public final String foreignKeyName;
    /** A DatabaseMetaData.importedKey... deferrability code. */
    public final int deferrability;
    public final String description;

    public ForeignKeyInfo(short keySeq, String pkCatalog, String pkSchema, String pkTable, String pkColumn, String fkCatalog, String fkSchema,
            String fkTable, String fkColumn, String pkName, String fkName, int deferrability, String description) {
        this.keySeq = keySeq;
        this.primaryTable = TableName.builder(pkCatalog, pkSchema, pkTable).build();
        this.primaryColumn = pkColumn;
        this.foreignTable = TableName.builder(fkCatalog, fkSchema, fkTable).build();
        this.foreignColumn = fkColumn;
        this.primaryKeyName = pkName;
        this.foreignKeyName = fkName;
        this.deferrability = deferrability;
        this.description = description;
    }
}
