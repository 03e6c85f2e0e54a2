/*
 * Runs the inherited association removal as a stored procedure after checking that navigation
 * properties are enabled and setting the handler's navigation and date options. It gets the
 * connection's service root before removing. A specific HTTP 400 failure is turned into an error
 * that names the entity the relationship message reports; every other failure is rethrown
 * unchanged.
 */
package AltaVia;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RemoveAssociationProcedure extends RemoveAssociationHandler
    implements ProviderMarker
{

    public RemoveAssociationProcedure()
    {
    }

    @Override
    public void onMetadata(MetadataTableWriter metadatatablewriter)
        throws MetadataException
    {
    }

    @Override
    protected void prepare(MetadataTableWriter metadatatablewriter)
        throws MetadataException
    {
        super.prepare(metadatatablewriter);
    }

    /**
     * prepare runs before the property check so the writer is set up first. BindOnNavigations
     * defaults to true when it is not set. The service root is taken after configure, because it
     * is read from the configured connection handler.
     */
    protected void executeWith(MetadataTableWriter metadatatablewriter, ConnectionHandler connectionHandler)
        throws MetadataException
    {
        prepare(metadatatablewriter);
        if(!properties.getBoolean("IncludeNavigationProperties", false))
            throw ExceptionFactory.create(0x60004, "The following connection properties must be set to 'True' to execute the '{0}' stored procedure: {1}", new Object[] {
                "RemoveAssociation", "IncludeNavigationProperties"
            });
        includeNavigationProperties = true;
        bindOnNavigations = properties.getBoolean("BindOnNavigations", true);
        navigationEnabled = true;
        setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        connectionHandler.configure(metadatatablewriter, entity);
        serviceRoot = connectionHandler.getServiceRoot(metadatatablewriter);
        try{
            super.removeAssociation(metadatatablewriter);
        }catch(HttpException httpexception){
        	// Non-HTTP errors, non-400 statuses and messages that do not match the pattern are
        	// rethrown unchanged.
        	if(!HttpErrors.isHttpError(httpexception))
        		throw httpexception;
        	if(!StringUtils.isEqual(httpexception.getHeader("http.status_code"), "400"))
        		throw httpexception;
        	// a 400 response naming the relationship reports the entity that owns the record
        	Matcher matcher = Pattern.compile(".*\\[0x80040203\\]\\s+Relationship\\s+(.+?)\\s*,\\s*referencingEntity\\b.*").matcher(httpexception.getMessage());
        	// The lazy group with the trailing \s* trims spaces before the comma. For example,
        	// "Relationship foo_bar , referencingEntity" yields foo_bar.
        	if(!matcher.matches())
        		throw httpexception;
        	else {
        		// The original HTTP exception is kept as the cause of the new error.
        		throw ExceptionFactory.wrap(ErrorBuilder.builder(
        			    "The RemoveAssociation stored procedure failed to execute. Record is owned by entity {0}", new Object[] {
        			        matcher.group(1)
        			    }).setCode(0x60004).setCategory(ErrorCategory.DATA_SOURCE).build(), httpexception);
			}
        }
    }

	@Override
	public String getProcedureName() {
		return "";
	}
}
