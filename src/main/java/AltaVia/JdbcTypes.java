package AltaVia;

import java.sql.JDBCType;

/**
 * The java.sql.Types codes by name.
 */
final class JdbcTypes {

    private JdbcTypes() {
    }

    /** The code of a type name such as VARCHAR (in any case), or of a code given as a number. */
    static int parseType(String name) {
        String n = name.trim().toUpperCase();
        return n.matches("-?[0-9]+") ? Integer.parseInt(n) : JDBCType.valueOf(n).getVendorTypeNumber();
    }
}
