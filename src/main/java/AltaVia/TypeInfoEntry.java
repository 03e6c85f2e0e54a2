package AltaVia;

/**
 * One entry of a provider's type list: how a SQL type is named and created in the target database.
 */
public class TypeInfoEntry
{
    /** The name used in DDL, e.g. VARCHAR. */
    public String typeName;
    /** The java.sql.Types code, or the provider's own code for a type JDBC lacks. */
    public int dataType;
    /** The java.sql.Types code such a provider type is stored as; 0 when it is dataType. */
    public int baseType;
    /** The largest length or precision the type takes. */
    public int columnSize;
    /** The DDL text, with {0} and {1} for the create parameters. */
    public String createFormat;
    /** The create parameters, e.g. "length" or "precision,scale"; null when none. */
    public String createParams;
    /** The generic type name the type is listed under. */
    public String localTypeName;
    /** True when the type is created without a length. */
    public boolean fixedLength;
    /** True when columns may be mapped to the type directly. */
    public boolean simpleType;
    public String defaultPrecision;
    public String defaultScale;
    /** Other names the database gives the type. */
    public String[] aliases;
}
