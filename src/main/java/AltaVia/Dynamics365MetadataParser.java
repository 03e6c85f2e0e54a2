package AltaVia;

import java.util.Hashtable;
import java.util.Map;

/**
 * Reads the Web API's EntityDefinitions JSON: per entity an EntityInfo, per item of its Attributes an
 * AttributeMetadata, and per item of its OneToMany-, ManyToOne- and ManyToManyRelationships a RelationshipInfo.
 * Streaming, each attribute and relationship goes to the consumer as it is read; otherwise the entities, with
 * their attributes and relationships, are collected in the registry. Collecting, the consumer gets each entity.
 * The name map gives values a second name by their JSON path (such as
 * "/json/value/OneToManyRelationships/SchemaName"); the label map gets each entity's EntitySetName by logical name.
 */
public class Dynamics365MetadataParser {
	private static final String[] RELATIONSHIPS = { "OneToManyRelationships", "ManyToOneRelationships", "ManyToManyRelationships" };
	private static final EdmTypeUtils.RelationshipType[] TYPES = { EdmTypeUtils.RelationshipType.ONE_TO_MANY,
			EdmTypeUtils.RelationshipType.MANY_TO_ONE, EdmTypeUtils.RelationshipType.MANY_TO_MANY };

	private final EntityRegistry registry;
	private ElementVisitor consumer;
	private boolean collecting;
	private boolean streaming = true;
	private String rootPath = "/json/value";
	private Hashtable<String, String> nameMap = new Hashtable<String, String>();
	private Hashtable<String, String> labelMap;

	/** @param registry where the entities go when not streaming; null when streaming */
	public Dynamics365MetadataParser(MetadataTableWriter writer, EntityRegistry registry) {
		this.registry = registry;
	}

	public void setConsumer(ElementVisitor consumer) {
		this.consumer = consumer;
	}

	public void setCollecting(boolean collecting) {
		this.collecting = collecting;
	}

	public void setStreaming(boolean streaming) {
		this.streaming = streaming;
	}

	/** The path of the entities' array. */
	public void start(String rootPath) {
		this.rootPath = rootPath;
	}

	public void setNameMap(Hashtable<String, String> nameMap) {
		this.nameMap = nameMap;
	}

	public void setLabelMap(Hashtable<String, String> labelMap) {
		this.labelMap = labelMap;
	}

	/** Reads one page of EntityDefinitions; returns its @odata.nextLink, null on the last page. */
	public String parse(String text) throws MetadataException {
		Object document = JsonRowReader.read(text);
		for (Object item : JsonRowReader.items(document, rootPath)) {
			Map<?, ?> element = (Map<?, ?>) item;
			ColumnProperties values = new ColumnProperties();
			JsonRowReader.flatten(element, "", rootPath, nameMap, values);
			EntityInfo entity = new EntityInfo();
			entity.entitySetName = values.get("EntitySetName");
			entity.schemaName = values.get("SchemaName");
			entity.logicalName = StringUtils.defaultIfEmpty(values.get("LogicalName"),
					entity.schemaName == null ? null : entity.schemaName.toLowerCase());
			entity.description = values.get("Description.UserLocalizedLabel.Label");
			entity.changeTrackingEnabled = values.get("ChangeTrackingEnabled");
			entity.isCustomEntity = StringUtils.parseBoolean(values.get("IsCustomEntity"), false);
			if (labelMap != null && entity.logicalName != null && entity.entitySetName != null)
				labelMap.put(entity.logicalName, entity.entitySetName);

			for (Object attribute : JsonRowReader.items(element, "/Attributes")) {
				ColumnProperties attributeValues = new ColumnProperties();
				JsonRowReader.flatten((Map<?, ?>) attribute, "", rootPath + "/Attributes", nameMap, attributeValues);
				AttributeMetadata metadata = new AttributeMetadata(attributeValues, entity, values.get("PrimaryIdAttribute"));
				if (streaming)
					consumer.visit(metadata);
				else
					entity.attributes.add(metadata);
			}
			for (int i = 0; i < RELATIONSHIPS.length; i++) {
				for (Object relationship : JsonRowReader.items(element, "/" + RELATIONSHIPS[i])) {
					ColumnProperties relationshipValues = new ColumnProperties();
					JsonRowReader.flatten((Map<?, ?>) relationship, "", rootPath + "/" + RELATIONSHIPS[i], nameMap, relationshipValues);
					relationshipValues.set("parentschemaname", entity.schemaName);
					relationshipValues.set("parententityname", entity.entitySetName);
					RelationshipInfo info = new RelationshipInfo(TYPES[i], relationshipValues);
					if (streaming)
						consumer.visit(info);
					else
						entity.relationships.add(info);
				}
			}
			if (collecting)
				consumer.visit(entity);
			if (!streaming && entity.logicalName != null)
				registry.entities.put(entity.logicalName, entity);
		}
		Object next = document instanceof Map ? ((Map<?, ?>) document).get("@odata.nextLink") : null;
		return next == null ? null : next.toString();
	}
}
