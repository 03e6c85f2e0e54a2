package AltaVia;

import java.util.Enumeration;

public class ElseBranch implements Visitable
{
  static final Keyword ELSE_TOKEN = new Keyword("else",
                  "rsb:else", "api:else", "arc:else");

  private String name = null;
  private ElementNode element;

  public ElseBranch(ElementNode node) throws ElementException
  {
    this.element = node;

    name = ELSE_TOKEN.resolve(node);
    Validator.validate(this.element.getContext());

    if (!(this.element.getContext().handler instanceof ContainerHandler
          || this.element.getContext().handler instanceof ActionHandler
          || this.element.getContext().handler instanceof FlowHandler
          || this.element.getContext().handler instanceof AccessRestriction))
     throw new ElementException(getName(), getName() + " can not be used here.", this.element);

    if (node.attributes != null && node.attributes.size() != 0)
      throw new ElementException(getName(), getName() + " should not have any attributes.", this.element);
  }

  @Override
  public void process(Visitor visitor) throws MetadataException
  {
    visitor.enterScope(element.tagName);
    visitor.startElement(this);
    try
    {
      Enumeration e = element.getChildren().elements();
      while (e.hasMoreElements())
      {
        Visitable v = (Visitable)((ElementNode)e.nextElement()).handler;
        if (v != null) v.process(visitor);
      }
    } catch (MetadataException mde)
    {
      visitor.onError(this, mde);
      throw mde;
    } finally
    {
      visitor.endElement(this);
    }
  }

  public String getName()
  {
    return name;
  }
}
