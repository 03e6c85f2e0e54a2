package AltaVia;

public abstract class AbstractJsonOptions {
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
      return typeName.equals("Edm.Boolean");
   }

   public abstract boolean matches(String first, String second);

   public String wrap(StringBuilder body, String extra, String closingIndent) throws MetadataException {
      return "{\r\n" + body.toString() + (!StringUtils.isNullOrEmpty(extra) && body.length() > 0 ? ",\r\n" : "") + (StringUtils.isNullOrEmpty(extra) ? "" : extra) + "\r\n" + closingIndent + "}";
   }

   public String format(String value) throws MetadataException {
      return value;
   }
}
