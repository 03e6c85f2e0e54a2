package AltaVia;

/**
 * The operation that lists the parameters of a stored procedure, as ProcedureRegistry names it for the host that runs it:
 * the inputs and outputs of the rsb:info of the procedures ListProcedures lists, a row each with the procedure's title,
 * the direction (input or output) and the attributes as written (name, xs:type, required, description, default...).
 */
public class ListProcedureParams implements ProviderMarker {
	public void execute(MetadataTableWriter writer) throws MetadataException {
		for (ScriptElement info : ListProcedures.getInfos(writer.getString("procedureName"))) {
			for (Object child : info.getChildren()) {
				ScriptElement parameter = (ScriptElement) child;
				writer.setProperty("title", info.getAttribute("title"));
				writer.setProperty("direction", parameter.tagName);
				for (Object attribute : parameter.attributes)
					writer.setProperty(((ScriptAttribute) attribute).getName(), ((ScriptAttribute) attribute).getValue());
				writer.writeRow();
			}
		}
	}
}
