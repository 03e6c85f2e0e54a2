package AltaVia;

/**
 * One name/value entry of a QPACK header table.
 */
class HeaderField {
   private final String name;
   private final String value;

   public HeaderField(String name, String value) {
      this.name = name;
      this.value = value;
   }

   public String getName() {
      return this.name;
   }

   public String getValue() {
      return this.value;
   }
}
