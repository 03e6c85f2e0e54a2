package AltaVia;

import java.util.List;
import java.util.Map;

/**
 * The operation that reads the options of a pick list, as ProcedureRegistry names it for the host that runs it: the
 * rows of the pick-list table the host names in the "Table" input (as it does for sys_data) (one of ScriptRegistry's eight, such as
 * PickListOptions or StateAttributeMetadata), read from the Web API's attribute metadata of that type with its option
 * set, of the entity the TableName input names, else of every entity. A metadata table has a row per attribute, an
 * options table a row per option; the JSON members are the columns, nested ones joined by "_", arrays as JSON text.
 */
public class PicklistExecuteSearch implements ProviderMarker {
	private static final String[] TYPES = { "MultiSelectPicklist", "Picklist", "State", "Status" };

	public void execute(MetadataTableWriter writer) throws MetadataException {
		String table = StringUtils.defaultIfEmpty(writer.getString("Table"), "");
		String type = null;
		for (String name : TYPES) {
			if (table.matches("(?i)" + name + "(Attribute)?(Metadata|Options)"))
				type = name;
		}
		if (type == null)
			throw ExceptionFactory.create("The table [{0}] does not exist.", table);
		ColumnProperties props = writer.createProperties();
		new CrmDialectExtension().configure(writer, props);
		String entity = writer.getString("TableName");
		List<?> entities = entity == null ? (List<?>) get(writer, props, "EntityDefinitions?$select=LogicalName").get("value")
				: List.of(Map.of("LogicalName", entity));
		for (Object definition : entities) {
			String logicalName = String.valueOf(((Map<?, ?>) definition).get("LogicalName"));
			String path = "EntityDefinitions(LogicalName='" + logicalName + "')/Attributes/Microsoft.Dynamics.CRM." + type
					+ "AttributeMetadata?$select=LogicalName&$expand=OptionSet";
			for (Object item : (List<?>) get(writer, props, path).get("value")) {
				Map<?, ?> attribute = (Map<?, ?>) item;
				List<?> options = table.toLowerCase().endsWith("options") ? (List<?>) ((Map<?, ?>) attribute.get("OptionSet")).get("Options") : List.of(attribute);
				for (Object option : options) {
					write(writer, "", (Map<?, ?>) option);
					writer.setProperty("ColumnName", String.valueOf(attribute.get("LogicalName")));
					writer.setProperty("TableName", logicalName);
					writer.writeRow();
				}
			}
		}
	}

	/** Sets the members as columns: nested ones named by their path joined by "_", arrays as JSON text; not the options, nor the LogicalName (the ColumnName). */
	private static void write(MetadataTableWriter writer, String prefix, Map<?, ?> members) {
		for (Map.Entry<?, ?> member : members.entrySet()) {
			String name = prefix + member.getKey();
			Object value = member.getValue();
			if (value instanceof Map)
				write(writer, name + "_", (Map<?, ?>) value);
			else if (!name.matches(".*@.*|OptionSet_Options|LogicalName"))
				writer.setProperty(name, value == null ? null : value instanceof List ? JsonWriter.write(value) : value.toString());
		}
	}

	private static Map<?, ?> get(MetadataTableWriter writer, ColumnProperties props, String path) throws MetadataException {
		return (Map<?, ?>) JsonWriter.read(new RequestExecutor().execute(new HttpExchange(ReferenceRequest.request(writer, props, props.get("url") + path)), "GET"));
	}
}
