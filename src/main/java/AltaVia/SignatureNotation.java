package AltaVia;

/**
 * A signature notation: a name and its value.
 */
public class SignatureNotation
{
  private String name = "";
  private String value = "";

  public String getName()
  {
    return this.name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getValue()
  {
    return this.value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }
}
