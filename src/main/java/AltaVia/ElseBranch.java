/*
 * Builds an else statement from a script element and runs its children. The constructor resolves
 * the tag name through ELSE_TOKEN and validates the context. It then rejects the element if its
 * context handler is not one of four handler kinds, or if the element has any attributes. process
 * opens a scope, reports start and end to the visitor, and runs each child that has a handler, in
 * order.
 */
package AltaVia;

import java.util.Enumeration;

public class ElseBranch implements ExecutableStatement
{
  static final KeywordAliases ELSE_TOKEN = new KeywordAliases("else",
                  "rsb:else", "api:else", "arc:else");

  private String name = null;
  private ScriptElement element;

  public ElseBranch(ScriptElement node) throws ScriptException
  {
    this.element = node;

    name = ELSE_TOKEN.resolve(node);
    Validator.validate(this.element.getContext());

    if (!(this.element.getContext().handler instanceof ContainerHandler
          || this.element.getContext().handler instanceof ActionHandler
          || this.element.getContext().handler instanceof FlowHandler
          || this.element.getContext().handler instanceof AccessRestriction))
     throw new ScriptException(getName(), getName() + " can not be used here.", this.element);

    // A null attribute list and an empty one both pass.
    if (node.attributes != null && node.attributes.size() != 0)
      throw new ScriptException(getName(), getName() + " should not have any attributes.", this.element);
  }

  @Override
  public void process(RequestContext visitor) throws MetadataException
  {
    visitor.enterScope(element.tagName);
    visitor.startElement(this);
    try
    {
      Enumeration e = element.getChildren().elements();
      while (e.hasMoreElements())
      {
        ExecutableStatement v = (ExecutableStatement)((ScriptElement)e.nextElement()).handler;
        // Children without a handler are skipped.
        if (v != null) v.process(visitor);
      }
    } catch (MetadataException mde)
    {
      // The error is reported to the visitor and then rethrown, so remaining children are not run.
      visitor.onError(this, mde);
      throw mde;
    } finally
    {
      // endElement runs even when a child throws, so start and end calls stay paired.
      visitor.endElement(this);
    }
  }

  public String getName()
  {
    return name;
  }
}
