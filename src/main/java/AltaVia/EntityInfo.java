package AltaVia;

import java.util.ArrayList;
import java.util.List;

/**
 * One entity of the Web API's EntityDefinitions as Dynamics365MetadataParser reads it: its names, description
 * and flags and, when the parser collects them, its attributes and relationships.
 */
public class EntityInfo {
	public String entitySetName;
	public String schemaName;
	/** The logical name: LogicalName, or the lower-case SchemaName when it is not selected. */
	public String logicalName;
	public String description;
	public String changeTrackingEnabled;
	public boolean isCustomEntity;
	public final List<AttributeMetadata> attributes = new ArrayList<AttributeMetadata>();
	public final List<RelationshipInfo> relationships = new ArrayList<RelationshipInfo>();

	/** True when the entity has an attribute of that logical name (in any case). */
	public boolean containsAttribute(String name) {
		for (AttributeMetadata attribute : attributes) {
			if (attribute.logicalName.equalsIgnoreCase(name))
				return true;
		}
		return false;
	}
}
