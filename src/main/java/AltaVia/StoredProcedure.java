package AltaVia;

public class StoredProcedure extends ProcedureBase implements ProviderMarker {
    private String procedureName;

    @Override
    public void configure(MetadataTableWriter client) throws MetadataException {
    }

    protected void initWithProcedure(MetadataTableWriter client, ProcedureHelper helper) throws MetadataException {
        this.procedureName = client.getString("procedureName");
        super.beginInit(client);
        helper.applyParameters(client, this.parameters);
        this.resultColumns = helper.buildResult(client);
        super.endInit(client);
    }

    @Override
    public String getLabel() {
        return "";
    }
}
