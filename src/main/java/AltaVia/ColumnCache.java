package AltaVia;

import java.util.HashMap;

/**
 * A component's cache of crypto objects by name; it is made anew when the FIPS setting changes.
 */
public class ColumnCache extends HashMap<String, Object> {

   public void reset() {
      this.clear();
   }
}
