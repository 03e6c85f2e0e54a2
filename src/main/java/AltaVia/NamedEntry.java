/*
 * Context entry made from a name and query context, passing null as the middle argument.
 */
package AltaVia;

class NamedEntry extends ContextEntry implements ContextItem {
   public NamedEntry(String name, QueryContext context) {
      super(name, null, context);
   }
}
