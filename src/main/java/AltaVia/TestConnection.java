package AltaVia;

/**
 * The operation that tests the connection, as ProcedureRegistry names it for the host that runs it: it reads the
 * service document at the service root the connection's handler (EditionHelper.getHandler) gives; the service's
 * error when it fails.
 */
public class TestConnection implements ProviderMarker {
	public void execute(MetadataTableWriter writer) throws MetadataException {
		ColumnProperties props = writer.createProperties();
		EditionHelper.getHandler(writer.getSettings()).configure(writer, props);
		HttpRequest request = new HttpRequest(props, Checks.getHttpOptions(writer));
		request.setAccept("application/json");
		request.setAuthorization(props.get("token"));
		request.setUrl(props.get("url"));
		new RequestExecutor().execute(new HttpExchange(request), "GET");
	}
}
