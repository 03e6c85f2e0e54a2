package AltaVia;

/**
 * One JOSE header parameter: its name, its value and the JSON type of the value (JsonValueType).
 */
class NameValueSetting {
  private final String key;
  private final String value;
  private final int flags;

  public NameValueSetting(String key, String value, int flags) {
    this.key = key;
    this.value = value;
    this.flags = flags;
  }

  public String getKey() { return key; }
  public String getValue() { return value; }
  public int getFlags() { return flags; }
}
