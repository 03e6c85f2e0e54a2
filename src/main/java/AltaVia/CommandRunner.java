/*
 * Delegates execution to the parent's executeWith using a new DynamicsConnectionHandler, and
 * reports an empty prefix.
 */
package AltaVia;

public class CommandRunner  extends RemoveAssociationProcedure implements ProviderMarker {

  @Override
  public void execute(MetadataTableWriter writer) throws MetadataException {
	  super.executeWith(writer, new DynamicsConnectionHandler());
  }

  @Override
  public String getPrefix() {
    return "";
  }
}
