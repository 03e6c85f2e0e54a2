package AltaVia;

/**
 * One JWT claim: its name, its value and the JSON type of the value (JsonValueType).
 */
class ClaimEntry {
  private String name;
  private String value;
  private int type;

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
  public int getType() { return type; }
  public void setType(int type) { this.type = type; }
}
