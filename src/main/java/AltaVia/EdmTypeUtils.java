/*
 * Maps attribute type names from metadata to an AttributeType and from there to an OData Edm type
 * name or a short name, and builds small helper values for metadata requests. isDateOnly produces
 * the flag that fromTypeName takes, and the AttributeType that fromTypeName returns is what
 * toEdmTypeName expects. resolveUri joins a base URL with a navigation path, and packFlags folds
 * eight booleans into one byte. All members are static and share no state.
 */
package AltaVia;

import java.net.URI;

public class EdmTypeUtils {
    /**
     * Fills the request that Checks.createRequest makes for the connection with authorization,
     * accept and URL, in that order, and returns it.
     */
    public static HttpRequest createMetadata(Connection2 connection, String authorization, String accept, String url) throws MetadataException {
        HttpRequest request = Checks.createRequest(connection);
        request.setAuthorization(authorization);
        request.setAccept(accept);
        request.setUrl(url);
        return request;
    }

    /**
     * Attribute kinds produced by fromTypeName, with UNKNOWN for any unmatched name.
     */
    public enum AttributeType {
        MANAGED_PROPERTY,
        PARTY_LIST,
        PICKLIST,
        CUSTOMER,
        DATETIME,
        INTEGER,
        UNKNOWN,
        BOOLEAN,
        BIG_INT,
        DECIMAL,
        STRING,
        DOUBLE,
        LOOKUP,
        STATUS,
        STATE,
        OWNER,
        MONEY,
        UUID,
        DATE
    }

    public enum RelationshipType {
        MANY_TO_MANY,
        ONE_TO_MANY,
        ONE_TO_ONE,
        MANY_TO_ONE,
        UNKNONW
    }

    /**
     * Each argument sets one bit, from 1 for readCustomAttributes up to 128 for readExtensions2,
     * so readCustomAttributes plus all gives 1 | 8 = 9. Because byte is signed, the 128 bit makes
     * the result negative: readExtensions2 alone yields -128 and all eight yield -1.
     */
    public static byte packFlags(boolean readCustomAttributes, boolean readManagedProperties, boolean readExtensions,
                                 boolean all, boolean readCustomEntities, boolean readStandardEntities, boolean readSolutionInfo, boolean readExtensions2) {
        byte flags = 0;
        if (readCustomAttributes)
            flags |= 1;
        if (readManagedProperties)
            flags |= 2;
        if (readExtensions)
            flags |= 4;
        if (all)
            flags |= 8;
        if (readCustomEntities)
            flags |= 16;
        if (readStandardEntities)
            flags |= 32;
        if (readSolutionInfo)
            flags |= 64;
        if (readExtensions2)
            flags |= 128;
        return flags;
    }

    /**
     * Usage 0 selects the Edm.* name and any other usage the short name, so MONEY gives
     * "Edm.Decimal" for 0 and "decimal" for 1. Types without a branch, such as STRING,
     * MANAGED_PROPERTY, PARTY_LIST, UNKNOWN or null, fall through to the string names.
     */
    public static String toEdmTypeName(AttributeType type, int usage) {
        String name;
        if (type == AttributeType.INTEGER || type == AttributeType.STATUS || type == AttributeType.PICKLIST || type == AttributeType.STATE)
            name = usage == 0 ? "Edm.Int32" : "integer";
        else if (type == AttributeType.DATETIME)
            name = usage == 0 ? "Edm.DateTimeOffset" : "datetime";
        else if (type == AttributeType.DECIMAL || type == AttributeType.MONEY)
            name = usage == 0 ? "Edm.Decimal" : "decimal";
        else if (type == AttributeType.BOOLEAN)
            name = usage == 0 ? "Edm.Boolean" : "bool";
        else if (type == AttributeType.BIG_INT)
            name = usage == 0 ? "Edm.Int64" : "long";
        else if (type == AttributeType.UUID || type == AttributeType.LOOKUP || type == AttributeType.CUSTOMER || type == AttributeType.OWNER)
            name = usage == 0 ? "Edm.Guid" : "string";
        else if (type == AttributeType.DOUBLE)
            name = usage == 0 ? "Edm.Double" : "double";
        else if (type == AttributeType.DATE)
            name = usage == 0 ? "Edm.Date" : "date";
        else
            name = usage == 0 ? "Edm.String" : "string";
        return name;
    }

    /**
     * The input is normalized and compared case-insensitively, so "PickList" and "picklist" both
     * give PICKLIST. Only "datetime" depends on dateOnly, giving DATE when it is true; any
     * unmatched name gives UNKNOWN.
     */
    public static AttributeType fromTypeName(String typeName, boolean dateOnly) {
        String name = StringUtils.normalize(typeName);
        AttributeType attrType;
        if (StringUtils.equalsIgnoreCase(name, "ManagedProperty"))
            attrType = AttributeType.MANAGED_PROPERTY;
        else if (StringUtils.equalsIgnoreCase(name, "UniqueIdentifier"))
            attrType = AttributeType.UUID;
        else if (StringUtils.equalsIgnoreCase(name, "PartyList"))
            attrType = AttributeType.PARTY_LIST;
        else if (StringUtils.equalsIgnoreCase(name, "Customer")) {
            attrType = AttributeType.CUSTOMER;
        } else if (StringUtils.equalsIgnoreCase(name, "integer"))
            attrType = AttributeType.INTEGER;
        else if (StringUtils.equalsIgnoreCase(name, "picklist")) {
            attrType = AttributeType.PICKLIST;
        } else if (StringUtils.equalsIgnoreCase(name, "datetime"))
            attrType = dateOnly ? AttributeType.DATE : AttributeType.DATETIME;
        else if (StringUtils.equalsIgnoreCase(name, "decimal"))
            attrType = AttributeType.DECIMAL;
        else if (StringUtils.equalsIgnoreCase(name, "bigint"))
            attrType = AttributeType.BIG_INT;
        else if (StringUtils.equalsIgnoreCase(name, "boolean"))
            attrType = AttributeType.BOOLEAN;
        else if (StringUtils.equalsIgnoreCase(name, "double"))
            attrType = AttributeType.DOUBLE;
        else if (StringUtils.equalsIgnoreCase(name, "string"))
            attrType = AttributeType.STRING;
        else if (StringUtils.equalsIgnoreCase(name, "Lookup"))
            attrType = AttributeType.LOOKUP;
        else if (StringUtils.equalsIgnoreCase(name, "status"))
            attrType = AttributeType.STATUS;
        else if (StringUtils.equalsIgnoreCase(name, "state"))
            attrType = AttributeType.STATE;
        else if (StringUtils.equalsIgnoreCase(name, "Owner"))
            attrType = AttributeType.OWNER;
        else if (StringUtils.equalsIgnoreCase(name, "money"))
            attrType = AttributeType.MONEY;
        else
            attrType = AttributeType.UNKNOWN;
        return attrType;
    }

    /**
     * Matching is exact and case-sensitive: "0" and "DateOnly" give true, while "dateonly", any
     * other value and null give false.
     */
    public static boolean isDateOnly(String dateTimeBehavior) {
        if (dateTimeBehavior == null)
            return false;
        boolean dateOnly;
        switch (dateTimeBehavior) {
            case "0":
            case "DateOnly":
                dateOnly = true;
                break;
            default:
                dateOnly = false;
                break;
        }
        return dateOnly;
    }

    /**
     * The trailing slash on the base and the removal of one leading slash from the path make
     * URI.resolve append instead of replace: base ".../a/b" with "/c" gives ".../a/b/c", while
     * without them "c" would replace "b" and "/c" the whole path. Any failure, a null argument
     * included, is rethrown as whatever ExceptionFactory.wrap returns.
     */
    public static String resolveUri(String baseUrl, String navUrl) throws MetadataException {
        try {
            if (!baseUrl.endsWith("/"))
                baseUrl += "/";
            if (navUrl.startsWith("/"))
                navUrl = navUrl.substring(1);
            URI baseUri = new URI(baseUrl);
            URI navUri = baseUri.resolve(navUrl);
            return navUri.toString();
        } catch (Exception e) {
            throw ExceptionFactory.wrap(e);
        }
    }

}
