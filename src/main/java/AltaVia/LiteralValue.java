package AltaVia;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * A literal value of a query: its kind, its java.sql.Types code, its value and its text as written.
 */
public class LiteralValue {

    final LiteralType literalType;
    final int sqlType;
    final Object value;
    final String text;

    /**
     * A literal as written in a query; a null text is the NULL literal. A whole number is INTEGER, or BIGINT when it
     * does not fit, a number with decimals DECIMAL; a boolean is true for <code>TRUE</code> or <code>1</code>.
     */
    public LiteralValue(LiteralType type, String text) {
        this.literalType = type;
        this.text = text;
        if (text == null) {
            sqlType = Types.NULL;
            value = null;
        } else if (type == LiteralType.BOOLEAN) {
            sqlType = Types.BOOLEAN;
            value = Boolean.valueOf("1".equals(text.trim()) || "true".equalsIgnoreCase(text.trim()));
        } else if (type == LiteralType.NUMBER) {
            BigDecimal n = new BigDecimal(text.trim());
            int bits = n.scale() > 0 ? 64 : n.toBigInteger().bitLength();
            sqlType = bits < 32 ? Types.INTEGER : bits < 64 ? Types.BIGINT : Types.DECIMAL;
            value = bits < 32 ? (Object) n.intValue() : bits < 64 ? (Object) n.longValue() : n;
        } else {
            sqlType = Types.VARCHAR;
            value = text;
        }
    }

    /**
     * A literal of the given java.sql.Types code and value.
     * @param text the literal as written, or null to write the value as it is.
     */
    public LiteralValue(int sqlType, Object value, String text) {
        this.sqlType = sqlType;
        this.value = value;
        this.text = text != null || value == null ? text : String.valueOf(value);
        this.literalType = value instanceof Boolean ? LiteralType.BOOLEAN
                : value instanceof Number ? LiteralType.NUMBER : LiteralType.STRING;
    }

    /** The value: a String, an Integer, Long or BigDecimal, a Boolean, or null. */
    public Object getValue() {
        return value;
    }
}
