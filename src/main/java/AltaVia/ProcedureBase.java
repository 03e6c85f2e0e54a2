package AltaVia;

import java.util.Map;

/**
 * Runs a stored procedure of the service: the Web API function named by the "procedureName" input, called with
 * the call's other inputs as parameters (GET {root}Name(p=@p,...)?@p='value'); the response's values are the
 * result row. configure prepares the call through the connection's dialect (initialize): beginInit takes the
 * inputs, the dialect fills the request properties and gives the service root, endInit makes the call.
 */
public abstract class ProcedureBase {
	/** The request properties the dialect configured. */
	protected ColumnProperties parameters;
	/** The service root the result is read from. */
	protected String serviceRoot;
	private final ColumnCollection inputs = new ColumnCollection();

	public abstract void configure(MetadataTableWriter writer) throws MetadataException;

	/** Runs the procedure as an operation (ProviderMarker). */
	public void execute(MetadataTableWriter writer) throws MetadataException {
		configure(writer);
	}

	/** The label of the procedure. */
	public abstract String getLabel();

	/**
	 * The order matters: beginInit creates parameters before the handler fills them, and
	 * serviceRoot must be set before endInit builds the URL.
	 */
	protected void initialize(MetadataTableWriter writer, ConnectionHandler handler) throws MetadataException {
		beginInit(writer);
		handler.configure(writer, parameters);
		serviceRoot = handler.getServiceRoot(writer);
		endInit(writer);
	}

	/** Takes the inputs of the call: all but the connection, the query and the procedure's name. */
	protected void beginInit(MetadataTableWriter writer) {
		parameters = writer.createProperties();
		inputs.clear();
		for (String name : writer.getNames()) {
			// The excluded names match whole and ignore case. Inputs with a null value are left
			// out.
			if (!name.matches("(?i)connection|query|procedureName") && writer.getString(name) != null)
				inputs.put(name, writer.getString(name));
		}
	}

	/** Calls the function and writes its result row. */
	protected void endInit(MetadataTableWriter writer) throws MetadataException {
		StringBuilder call = new StringBuilder(serviceRoot).append(writer.getString("procedureName")).append('(');
		StringBuilder aliases = new StringBuilder();
		for (Map.Entry<String, String> input : inputs.entrySet()) {
			// For example, inputs a=1 and b=x give Name(a=@a,b=@b)?@a='1'&@b='x', with each quoted
			// value URL-encoded. A quote inside a value is doubled.
			call.append(aliases.length() > 0 ? "," : "").append(input.getKey()).append("=@").append(input.getKey());
			aliases.append(aliases.length() > 0 ? "&@" : "?@").append(input.getKey()).append('=')
					.append(StringUtils.urlEncode("'" + input.getValue().replace("'", "''") + "'"));
		}
		HttpRequest request = new HttpRequest(parameters, writer.getSettings());
		request.setUrl(call.append(')').append(aliases).toString());
		request.setAuthorization(parameters.get("token"));
		request.setAccept("application/json");
		Map<?, ?> result = (Map<?, ?>) JsonWriter.read(new RequestExecutor().execute(new HttpExchange(request), "GET"));
		for (Map.Entry<?, ?> value : result.entrySet()) {
			// Keys starting with @ are skipped, as are object and array values. A null value is
			// written as null.
			if (!String.valueOf(value.getKey()).startsWith("@") && !(value.getValue() instanceof Map || value.getValue() instanceof java.util.List))
				writer.setProperty(String.valueOf(value.getKey()), value.getValue() == null ? null : value.getValue().toString());
		}
		writer.writeRow();
	}
}
