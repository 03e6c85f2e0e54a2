/*
 * Base for data providers: keeps the connection factory, metadata table writer, owner and property
 * table given by a subclass, and opens one connection through the factory during construction.
 */
package AltaVia;

import java.util.Hashtable;

public abstract class AbstractDataProvider implements ProviderContext, ResourceOwner {
   protected Connection2 connection;
   protected DriverConnectionFactory factory;
   protected MetadataTableWriter tableWriter;
   protected Object owner;
   protected Hashtable properties;

   protected AbstractDataProvider(DriverConnectionFactory factory, MetadataTableWriter tableWriter, Object owner, Hashtable properties) {
      this.tableWriter = tableWriter;
      this.owner = owner;
      this.properties = properties;
      this.factory = factory;
      // Runs last and uses the stored factory, so a null factory fails here.
      this.connection = this.factory.create();
   }

   public Connection2 getConnection() {
      return this.connection;
   }
}
