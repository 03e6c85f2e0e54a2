package AltaVia;

/**
 * One configuration request handed to a component's handleProperty: "Name" reads the setting,
 * "Name=Value" sets it; "Name[i]" addresses one entry of a list or one connection.
 */
public class PropertyRequest {
  private final String name;
  private final String index;
  private final String value;

  public PropertyRequest(String setting) {
    int eq = setting.indexOf('=');
    String key = (eq < 0 ? setting : setting.substring(0, eq)).trim();
    value = eq < 0 ? null : setting.substring(eq + 1);
    int open = key.indexOf('[');
    if (open > 0 && key.endsWith("]")) {
      index = key.substring(open + 1, key.length() - 1).trim();
      key = key.substring(0, open).trim();
    }
    else {
      index = null;
    }
    name = key;
  }

  /** Whether this request is for the setting of that name (names ignore case). */
  public boolean is(String settingName) {
    return name.equalsIgnoreCase(settingName);
  }

  /** True when the setting is read, false when it is set. */
  public boolean isQuery() {
    return value == null;
  }

  /** The value to set, as given. */
  public String getString() {
    return value;
  }

  public int getInt() {
    return Integer.parseInt(value.trim());
  }

  public boolean getBoolean() {
    return Boolean.parseBoolean(value.trim());
  }

  /** The list position in "Name[i]", or -1 when none is given. */
  public int getIndex() {
    return index == null ? -1 : Integer.parseInt(index);
  }

  /** The connection named in "Name[connectionId]", or null when none is given. */
  public String getConnectionId() {
    return index;
  }
}
