/*
 * Prepares a procedure call. configure picks a connection handler from the client's settings.
 * initWithProcedure records the procedureName input, then runs beginInit, lets the handler fill
 * the parameters and supply the service root, and finishes with endInit.
 */
package AltaVia;

public class StoredProcedure extends ProcedureBase implements ProviderMarker {
    private String procedureName;

    @Override
    public void configure(MetadataTableWriter client) throws MetadataException {
        initWithProcedure(client, EditionHelper.getHandler(client.getSettings()));
    }

    protected void initWithProcedure(MetadataTableWriter client, ConnectionHandler helper) throws MetadataException {
        this.procedureName = client.getString("procedureName");
        super.beginInit(client);
        helper.configure(client, this.parameters);
        this.serviceRoot = helper.getServiceRoot(client);
        super.endInit(client);
    }

    @Override
    public String getLabel() {
        return "";
    }
}
