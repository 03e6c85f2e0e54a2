package AltaVia;

import java.sql.Types;
import java.util.Locale;

/**
 * The java.sql.Types code of a column type as SQLite declares it, by SQLite's type affinity rules: a name with INT
 * is INTEGER, with CHAR, CLOB or TEXT is VARCHAR, with BLOB (or none) is BLOB, with REAL, FLOA or DOUB is DOUBLE;
 * DATE, TIME, DATETIME and TIMESTAMP are the date types, BOOLEAN is BOOLEAN, any other is NUMERIC.
 */
public final class TypeNames {
    private TypeNames() {
    }

    public static int toSqlType(String declaredType) {
        String t = declaredType == null ? "" : declaredType.toUpperCase(Locale.ROOT);
        if (t.contains("INT")) return Types.INTEGER;
        if (t.contains("CHAR") || t.contains("CLOB") || t.contains("TEXT")) return Types.VARCHAR;
        if (t.contains("BLOB") || t.trim().isEmpty()) return Types.BLOB;
        if (t.contains("REAL") || t.contains("FLOA") || t.contains("DOUB")) return Types.DOUBLE;
        if (t.startsWith("DATETIME") || t.startsWith("TIMESTAMP")) return Types.TIMESTAMP;
        if (t.startsWith("DATE")) return Types.DATE;
        if (t.startsWith("TIME")) return Types.TIME;
        if (t.startsWith("BOOL")) return Types.BOOLEAN;
        return Types.NUMERIC;
    }
}
