/*
 * Procedure marker whose configure passes the metadata writer and a new DynamicsConnectionHandler
 * to the base initializer, and whose label is empty.
 */
package AltaVia;

public  class SingleStoreBulkHandler extends ProcedureBase implements ProviderMarker{

    @Override
    public void configure(MetadataTableWriter writer)
            throws MetadataException {
        
        super.initialize(writer, new DynamicsConnectionHandler());
    }

    @Override
    public String getLabel() {
        return "";
    }

}
