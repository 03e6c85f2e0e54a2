/*
 * Runs the CreateAssociation stored procedure. execute looks up a connection handler from the
 * writer's settings and hands off to executeWithNavigation. That method prepares the writer,
 * refuses to run unless navigation properties are enabled, switches on association mode,
 * configures the handler and takes its service root, then delegates the work to the base
 * createAssociation.
 */
package AltaVia;

public class CreateAssociationProcedure extends AssociationCreator implements ProviderMarker
{
	public void execute(MetadataTableWriter writer) throws MetadataException
	{
		executeWithNavigation(writer, EditionHelper.getHandler(writer.getSettings()));
	}

	protected void prepare(MetadataTableWriter writer) throws MetadataException
	{
		super.prepare(writer);
	}

	protected void executeWithNavigation(MetadataTableWriter writer, ConnectionHandler connectionHandler) throws MetadataException
	{
		// Runs first, before connectionProperties or options are read below.
		prepare(writer);
		// The property defaults to false when absent, so the procedure fails with error 393220
		// unless it is explicitly set.
		if(!connectionProperties.getBoolean("IncludeNavigationProperties", false))
			throw ExceptionFactory.create(393220, "The following connection properties must be set to 'True' to execute the '{0}' stored procedure: {1}", "CreateAssociation", "IncludeNavigationProperties");
		includeNavigation = true;
		// Defaults to true when the property is absent.
		bindOnNavigations = connectionProperties.getBoolean("BindOnNavigations", true);
		associationMode = true;
		setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		connectionHandler.configure(writer, options);
		serviceRoot = connectionHandler.getServiceRoot(writer);
		super.createAssociation(writer);
	}

	public String getPrefix()
	{
		return "";
	}
}
