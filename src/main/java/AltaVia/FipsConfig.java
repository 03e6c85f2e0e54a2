package AltaVia;

/**
 * Base of the configurable components: config("Name[=Value]") reaches the handleProperty chain of
 * the subclasses, and this base answers UseFIPSCompliantAPI, the one FIPS switch of the process.
 */
public class FipsConfig {
  public static final byte[] EMPTY_BYTES = new byte[0];

  /** Whether only FIPS-compliant providers are used; shared by every component. */
  public static boolean fipsEnabled;

  /** @param parent the owning component (not used by this base) */
  public FipsConfig(Object parent) {
  }

  /** Reads ("Name") or sets ("Name=Value") one setting; returns the value read, or "" after a set. */
  public String config(String setting) {
    return handleProperty(new PropertyRequest(setting));
  }

  /** Handles one setting; subclasses handle theirs and pass the rest here. Unknown settings give "". */
  protected String handleProperty(PropertyRequest prop) {
    if (prop.is("UseFIPSCompliantAPI")) {
      if (prop.isQuery()) {
        return "" + fipsEnabled;
      }
      fipsEnabled = prop.getBoolean();
    }
    return "";
  }

  /** Error event; subclasses pass it on to their listener. */
  public void onError(int code, String message) {
  }

  /** Length of s, 0 for null. */
  protected static int lengthOf(String s) {
    return s == null ? 0 : s.length();
  }
}
