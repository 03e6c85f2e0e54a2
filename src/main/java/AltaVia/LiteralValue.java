package AltaVia;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * A literal value of a query: its kind, its java.sql.Types code, its value and its text as written.
 */
public class LiteralValue extends ValueNode {

    final LiteralType literalType;
    final int sqlType;
    final Object value;
    final String text;
    private boolean negated;

    /**
     * A literal as written in a query; a null text is the NULL literal. A whole number is INTEGER, or BIGINT when it
     * does not fit, a number with decimals DECIMAL; a boolean is true for <code>TRUE</code> or <code>1</code>.
     */
    public LiteralValue(LiteralType type, String text) {
        super(null, true);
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
        set(value, value == null);
    }

    /**
     * A literal of the given java.sql.Types code and value.
     * @param text the literal as written, or null to write the value as it is.
     */
    public LiteralValue(int sqlType, Object value, String text) {
        super(value, value == null);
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

    /** The literal's text: the value as written; the default for NULL. */
    public String asString(String defaultValue) {
        return value == null ? defaultValue : text;
    }

    @Override
    public String asString(String defaultValue, java.util.Locale locale) {
        return asString(defaultValue);
    }

    /** The name of the value's java.sql.Types code, such as VARCHAR. */
    @Override
    public String getTypeName() {
        return java.sql.JDBCType.valueOf(sqlType).getName();
    }

    /** The java.sql.Types code of the value. */
    public int getType() {
        return sqlType;
    }

    public LiteralType getLiteralType() {
        return literalType;
    }

    /** The value as a boolean when it is one, else the default. */
    public boolean getBoolean(boolean defaultValue) {
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /** The value as an int when it is a whole number, else the default. */
    public int getInt(int defaultValue) {
        return value instanceof Integer || value instanceof Long ? ((Number) value).intValue() : defaultValue;
    }

    /** True for a negated literal, such as the <code>NOT NULL</code> of <code>IS NOT NULL</code>. */
    public boolean isNegated() {
        return negated;
    }

    /** This literal negated: <code>NULL</code> gives the <code>NOT NULL</code> of <code>x IS NOT NULL</code>. */
    public LiteralValue negate() {
        LiteralValue v = new LiteralValue(sqlType, value, text);
        v.negated = !negated;
        return v;
    }
}
