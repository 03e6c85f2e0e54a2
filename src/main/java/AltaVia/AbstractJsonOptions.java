/*
 * Holds the settings a JSON writer reads: five layout strings set together by setFormat, a free
 * text value and an enabled flag. It also sorts Edm type names into date, boolean and known types.
 * Subclasses supply isValid and may override format, which here returns values unchanged.
 */
package AltaVia;

public abstract class AbstractJsonOptions {
   /**
    * Date-like types checked by isDateType; Edm.Duration is in KNOWN_TYPES but not here, so it is
    * not treated as a date.
    */
   private final String[] dateTypes = new String[]{"Edm.Date", "Edm.DateTime", "Edm.DateTimeOffset", "Edm.Time", "Edm.TimeOfDay"};
   private String text;
   private String prefix;
   private String suffix;
   private String indent;
   private String separator;
   private String terminator;
   private boolean enabled;

   public void setFormat(String prefix, String suffix, String indent, String separator, String terminator) {
      this.prefix = prefix;
      this.suffix = suffix;
      this.indent = indent;
      this.separator = separator;
      this.terminator = terminator;
   }

   public String getText() {
      return this.text;
   }

   public void setText(String text) {
      this.text = text;
   }

   public String getPrefix() {
      return this.prefix;
   }

   public String getSuffix() {
      return this.suffix;
   }

   public String getIndent() {
      return this.indent;
   }

   public String getSeparator() {
      return this.separator;
   }

   public String getTerminator() {
      return this.terminator;
   }

   public boolean isEnabled() {
      return this.enabled;
   }

   public boolean negate(boolean value) {
      return !value;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public boolean isDateType(String typeName) {
      return StringUtils.contains(this.dateTypes, typeName, false);
   }

   public boolean isBoolean(String typeName) {
      // A null typeName throws NullPointerException because equals is called on it.
      return typeName.equals("Edm.Boolean");
   }

   /** True for the primitive types of OData v4 (CSDL part 3, 4.4), such as Edm.Int32; v2/v3's Edm.DateTime and Edm.Time too. */
   public boolean isKnownType(String typeName) {
      return StringUtils.contains(KNOWN_TYPES, typeName, false);
   }

   private static final String[] KNOWN_TYPES = {"Edm.Binary", "Edm.Boolean", "Edm.Byte", "Edm.Date", "Edm.DateTimeOffset",
         "Edm.Decimal", "Edm.Double", "Edm.Duration", "Edm.Guid", "Edm.Int16", "Edm.Int32", "Edm.Int64", "Edm.SByte",
         "Edm.Single", "Edm.Stream", "Edm.String", "Edm.TimeOfDay", "Edm.Geography", "Edm.GeographyPoint",
         "Edm.GeographyLineString", "Edm.GeographyPolygon", "Edm.GeographyMultiPoint", "Edm.GeographyMultiLineString",
         "Edm.GeographyMultiPolygon", "Edm.GeographyCollection", "Edm.Geometry", "Edm.GeometryPoint",
         "Edm.GeometryLineString", "Edm.GeometryPolygon", "Edm.GeometryMultiPoint", "Edm.GeometryMultiLineString",
         "Edm.GeometryMultiPolygon", "Edm.GeometryCollection", "Edm.DateTime", "Edm.Time"};

   public abstract boolean isValid(String first, String second);

   public String wrap(StringBuilder body, String extra, String closingIndent) throws MetadataException {
      // Adds a comma after the body only when both body and extra are non-empty. Example: body
      // "a", extra "b" and closing indent "  " give "{\r\na,\r\nb\r\n  }"; with extra empty the
      // result is "{\r\na\r\n  }".
      return "{\r\n" + body.toString() + (!StringUtils.isNullOrEmpty(extra) && body.length() > 0 ? ",\r\n" : "") + (StringUtils.isNullOrEmpty(extra) ? "" : extra) + "\r\n" + closingIndent + "}";
   }

   /**
    * Identity hook that returns value unchanged, so a subclass can override it to reformat values.
    */
   public String format(String value) throws MetadataException {
      return value;
   }
}
