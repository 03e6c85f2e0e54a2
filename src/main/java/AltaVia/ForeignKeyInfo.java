package AltaVia;

/**
 * One column of a foreign key: the column of the table holding it and the key column it points at.
 */
public class ForeignKeyInfo {
    private final short keySeq;
    private final TableName primaryTable;
    private final String primaryColumn;
    private final TableName foreignTable;
    private final String foreignColumn;
    private final String primaryKeyName;
    private final String foreignKeyName;
    private final int deferrability;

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
    }

    public short getKeySeq() {
        return keySeq;
    }

    public TableName getPrimaryTable() {
        return primaryTable;
    }

    public String getPrimaryColumn() {
        return primaryColumn;
    }

    public TableName getForeignTable() {
        return foreignTable;
    }

    public String getForeignColumn() {
        return foreignColumn;
    }

    public String getForeignKeyName() {
        return foreignKeyName;
    }
}
