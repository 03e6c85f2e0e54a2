package AltaVia;

import java.util.Map;

/**
 * Creates an association: {method} {sourceid}{destinationentityset}/$ref with the body {"@odata.id": destinationid},
 * POST unless the parameters name the method (PUT for a single-valued navigation property).
 */
public class CreateAssociationCommand {

	public ColumnProperties execute(MetadataTableWriter writer, OperationParameters parameters) throws MetadataException {
		return ReferenceRequest.send(writer, parameters.getProperties(),
				parameters.getValue("sourceid") + parameters.getValue("destinationentityset") + "/$ref",
				StringUtils.defaultIfEmpty(parameters.getValue("method"), "POST"),
				JsonWriter.write(Map.of("@odata.id", ReferenceRequest.entityUrl(parameters.getValue("destinationid")))));
	}
}
