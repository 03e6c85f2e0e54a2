package AltaVia;

class JsonEscaper {

    /**
     * Returns an escaped version of a string. The characters escaped by
     * this method are:
     *
     * <CODE>
     *
     * &nbsp;&nbsp;&nbsp;&nbsp;&#9;\n&#9;-&#9;line feed<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;&#9;\r&#9;-&#9;carriage return<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;&#9;\t&#9;-&#9;tab<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;&#9;\b&#9;-&#9;backspace<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;&#9;\f&#9;-&#9;form feed<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;&#9;\/&#9;-&#9;forward slash<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;&#9;\\&#9;-&#9;backslash<br>
     * &nbsp;&nbsp;&nbsp;&nbsp;&#9;\"&#9;-&#9;double quote
     *
     * </CODE>
     *
     * @param s the string to escape; if null, null will be returned.
     * @return the escaped string
     */
    public static String escape(String s) {

        // A null input gives null, not "".
        if (s == null) {
            return s;
        }

        // The initial capacity is the input length, since escaping can only add characters.
        StringBuffer sb = new StringBuffer(s.length());

        escapeTo(s, sb);

        return sb.toString();
    }

   /**
    * Escapes a string, placing the results into a StringBuffer. The
    * characters escaped by this method are:
    *
    * <CODE>
    *
    * &nbsp;&nbsp;&nbsp;&nbsp;&#9;\n&#9;-&#9;line feed<br>
    * &nbsp;&nbsp;&nbsp;&nbsp;&#9;\r&#9;-&#9;carriage return<br>
    * &nbsp;&nbsp;&nbsp;&nbsp;&#9;\t&#9;-&#9;tab<br>
    * &nbsp;&nbsp;&nbsp;&nbsp;&#9;\b&#9;-&#9;backspace<br>
    * &nbsp;&nbsp;&nbsp;&nbsp;&#9;\f&#9;-&#9;form feed<br>
    * &nbsp;&nbsp;&nbsp;&nbsp;&#9;\/&#9;-&#9;forward slash<br>
    * &nbsp;&nbsp;&nbsp;&nbsp;&#9;\\&#9;-&#9;backslash<br>
    * &nbsp;&nbsp;&nbsp;&nbsp;&#9;\"&#9;-&#9;double quote
    *
    * </CODE>
    *
    * @param value the string to escape; if null, no action will be taken
    * @param sb    the StringBuffer into which to place the escaped string;
    *              if null, or if <CODE>s</CODE> is null, no action
    *              will be taken.
    */
   public static void escapeTo(String value, StringBuffer sb) {

      // If either argument is null, nothing is appended.
      if (null == value || null == sb) {
         return;
      }

	  char ca;
      for (int i = 0; i < value.length(); ++i) {

         ca = value.charAt(i);

         // Each listed character becomes a backslash pair: a"b/c becomes a\"b\/c. Any other
         // character, including other control characters and non-ASCII text, is appended
         // unchanged.
         if (ca == '"') {
            sb.append("\\\"");
         }
         else if (ca == '\n') {
            sb.append("\\n");
         }
         else if (ca == '\r') {
            sb.append("\\r");
         }
         else if (ca == '\t') {
            sb.append("\\t");
         }
         else if (ca == '\b') {
            sb.append("\\b");
         }
         else if (ca == '\f') {
            sb.append("\\f");
         }
         else if (ca == '/') {
            // JSON allows "/" either escaped or plain, so this output stays valid JSON.
            sb.append("\\/");
         }
         else if (ca == '\\') {
            sb.append("\\\\");
         }
         else {
            sb.append(ca);
         }
      }
   }
}
