package AltaVia;

/**
 * One relationship of an entity's EntityDefinitions: its type and its values by name, in any case (the JSON
 * member names, the names the parser's name map gives them, and "parentschemaname" / "parententityname", the
 * SchemaName and EntitySetName of the entity it was read from).
 */
public class RelationshipInfo {
	public EdmTypeUtils.RelationshipType type;
	private final ColumnProperties values;

	RelationshipInfo(EdmTypeUtils.RelationshipType type, ColumnProperties values) {
		this.type = type;
		this.values = values;
	}

	public String getValue(String name) {
		return values.get(name);
	}
}
