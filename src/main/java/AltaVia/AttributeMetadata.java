package AltaVia;

/**
 * One attribute of an entity's EntityDefinitions: its names and type, and the flags its column is written
 * with, read from the attribute's JSON members (an absent flag takes the Web API's default).
 */
public class AttributeMetadata {
	/** The entity set of the entity. */
	public String entityName;
	/** The table the column belongs to: the entity's SchemaName. */
	public String tableName;
	public String logicalName;
	public String displayName;
	public String description;
	public EdmTypeUtils.AttributeType attributeType;
	public int maxLength;
	private final ColumnProperties values;
	private final boolean primaryKey;

	AttributeMetadata(ColumnProperties values, EntityInfo entity, String primaryIdAttribute) {
		this.values = values;
		this.entityName = entity.entitySetName;
		this.tableName = entity.schemaName;
		this.logicalName = values.get("LogicalName");
		this.displayName = values.get("DisplayName.UserLocalizedLabel.Label");
		this.description = values.get("Description.UserLocalizedLabel.Label");
		this.attributeType = EdmTypeUtils.fromTypeName(values.get("AttributeType"), EdmTypeUtils.isDateOnly(values.get("Format")));
		this.maxLength = StringUtils.isNumeric(values.get("MaxLength")) ? Integer.parseInt(values.get("MaxLength")) : 0;
		this.primaryKey = logicalName != null && logicalName.equalsIgnoreCase(primaryIdAttribute);
	}

	private boolean flag(String name, boolean defaultValue) {
		return StringUtils.parseBoolean(values.get(name), defaultValue);
	}

	public boolean isSelectable() {
		return flag("IsValidForRead", true);
	}

	/** Neither created nor updated through the Web API. */
	public boolean isReadOnly() {
		return !flag("IsValidForUpdate", true) && !flag("IsValidForCreate", true);
	}

	public boolean isCreatable() {
		return flag("IsValidForCreate", true);
	}

	public boolean isRequired() {
		return flag("IsRequiredForForm", false);
	}

	public boolean isPrimaryKey() {
		return primaryKey;
	}

	/** A calculated (SourceType 1) or rollup (2) attribute. */
	public boolean isComputed() {
		String source = values.get("SourceType");
		return source != null && !source.equals("0");
	}

	public boolean isStandard() {
		return !flag("IsCustomAttribute", false);
	}

	/** Selected, filtered and sorted through OData (not an attribute the Web API leaves out). */
	public boolean isQueryable() {
		return flag("IsValidODataAttribute", true);
	}
}
