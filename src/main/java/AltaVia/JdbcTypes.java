package AltaVia;

import java.sql.JDBCType;

/**
 * The java.sql.Types codes by name, and the names of the session's temporary tables as the driver holds them.
 */
final class JdbcTypes {

    private JdbcTypes() {
    }

    /** The code of a type name such as VARCHAR (in any case), or of a code given as a number. */
    static int parseType(String name) {
        String n = name.trim().toUpperCase();
        return n.matches("-?[0-9]+") ? Integer.parseInt(n) : JDBCType.valueOf(n).getVendorTypeNumber();
    }

    /** The table a temporary-table name stands for: <code>LastResultInfo#TEMP</code> gives <code>LastResultInfo</code>. */
    static String toActualName(String tableName) {
        int cut = tableName.length() - ResultInfoNames.TEMP_SUFFIX.length();
        String actual = tableName.toUpperCase().endsWith(ResultInfoNames.TEMP_SUFFIX) ? tableName.substring(0, cut) : tableName;
        return actual.equalsIgnoreCase("LastResultInfo") ? "LastResultInfo" : actual;
    }
}
