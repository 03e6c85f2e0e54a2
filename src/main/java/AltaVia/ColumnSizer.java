package AltaVia;

import java.sql.Types;

/**
 * The display size of a column: the characters its longest value takes.
 */
public final class ColumnSizer {
    private ColumnSizer() {
    }

    /** The display size of a column of the java.sql.Types code with the given length or precision. */
    public static int displaySize(int sqlType, int precision) {
        switch (sqlType) {
            case Types.BIT: case Types.BOOLEAN: return 5;
            case Types.TINYINT: return 4;
            case Types.SMALLINT: return 6;
            case Types.INTEGER: return 11;
            case Types.BIGINT: return 20;
            case Types.REAL: return 14;
            case Types.FLOAT: case Types.DOUBLE: return 24;
            case Types.NUMERIC: case Types.DECIMAL: return precision + 2;
            case Types.DATE: return 10;
            case Types.TIME: return 8;
            case Types.TIMESTAMP: return 29;
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
                return precision > Integer.MAX_VALUE / 2 ? Integer.MAX_VALUE : precision * 2;
            default: return precision;
        }
    }
}
