package AltaVia;

public  class SingleStoreBulkHandler extends ProcedureBase implements ProviderMarker{

    @Override
    public void configure(MetadataTableWriter pdt)
            throws MetadataException {
        
        super.initialize(pdt, new DynamicsConnectionHandler());
    }

    @Override
    public String getLabel() {
        return "";
    }

}
