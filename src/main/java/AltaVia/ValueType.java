package AltaVia;

import java.sql.Types;

/**
 * The type of the value of an expression, as a java.sql.Types code.
 */
public class ValueType {

    private static final ValueType ANY = new ValueType(Types.OTHER);

    final int sqlType;

    public ValueType(int sqlType) {
        this.sqlType = sqlType;
    }

    /** The type of an expression whose value may be of any type. */
    public static ValueType any() {
        return ANY;
    }
}
