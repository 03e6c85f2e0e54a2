package AltaVia;

import java.sql.JDBCType;
import java.sql.Types;

/**
 * The type of the value of an expression, as a java.sql.Types code.
 */
public class ValueType {

    private static final ValueType ANY = new ValueType(Types.OTHER);
    private static final LiteralValue DEFAULT_NAME = new LiteralValue(LiteralType.STRING, "EXPR");

    final int sqlType;

    public ValueType(int sqlType) {
        this.sqlType = sqlType;
    }

    /** The type of an expression whose value may be of any type. */
    public static ValueType any() {
        return ANY;
    }

    /** The literal holding the name an unnamed expression is given ("EXPR"). */
    public static LiteralValue getDefaults() {
        return DEFAULT_NAME;
    }

    /** The name followed by the type's name: <code>EXPR_INTEGER</code>. */
    public String formatName(String name) {
        String type;
        try {
            type = JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException e) {
            type = JDBCType.OTHER.getName();
        }
        return name + "_" + type;
    }
}
