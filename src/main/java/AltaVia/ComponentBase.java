package AltaVia;

/**
 * Base of the OpenPGP components: their settings join the FipsConfig chain, and they take the
 * events of their keys and keyrings.
 */
public abstract class ComponentBase extends FipsConfig implements KeyEventHandler
{
  public ComponentBase(Object parent)
  {
    super(parent);
  }

  /** Compares file and key names ignoring case. */
  protected int compareIgnoreCase(String a, String b)
  {
    return a.compareToIgnoreCase(b);
  }
}
