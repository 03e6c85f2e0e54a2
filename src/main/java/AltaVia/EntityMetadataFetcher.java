/*
 * Builds column metadata for the entities returned by the EntityDefinitions endpoint and emits one
 * row per column through the MetadataTableWriter taken from the settings. fetchEntities builds the
 * request URL and a JSON-path-to-property map, then runs the parser with this object as its
 * visitor. Afterwards it walks the entities collected in the registry, writing their attribute
 * columns and, depending on the navigation options, navigation columns or view tables for
 * one-to-many and many-to-many relationships. writeColumn keys its once-per-table columns to the
 * last table it wrote, and nameBuffer is scratch shared by several methods, so each caller reads
 * it before the next reset.
 */
package AltaVia;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Serves both as the parser's visitor and as the writer of every column row; its options are fixed
 * at construction, while the table flags and buffers change on each write.
 */
public class EntityMetadataFetcher implements ElementVisitor {

	/**
	 * Taken from the settings' dialect and written as SchemaName on every row, whether regular,
	 * dynamic or navigation.
	 */
	private final String schemaName;
	private boolean useDisplayName;
	private boolean displayColumnEnabled;
	private boolean lookupLogicalNameEnabled;
	/**
	 * Cleared in writeColumn whenever the table changes, so Etag is written at most once per
	 * consecutive run of columns for a table.
	 */
	private boolean etagWritten = false;
	/**
	 * Same reset rule as etagWritten; guards the three delta-tracking columns.
	 */
	private boolean deltaTokenWritten = false;
	private boolean deltaEnabled;
	private boolean navigationPropertiesAsViews;
	private boolean includeNavigationProperties;
	private boolean includeNavigationKeys;
	private boolean includeEtag;
	/**
	 * When true, setAttributeFlags never marks a column read-only, even if the attribute itself is
	 * read-only.
	 */
	private boolean forceWritable = false;
	/**
	 * Ensures only the first attribute matching the configured time-check column is flagged within
	 * the current table.
	 */
	private boolean timeCheckColumnAdded = false;
	/**
	 * The table of the previous writeColumn call; a different table name clears the three flags
	 * above.
	 */
	private String currentTableName = null;
	private FetchSettings options;
	private ColumnPostProcessor columnHook;
	private MetadataTableWriter columnWriter;
	private IdentifierFormatter nameFormatter = new IdentifierFormatter();
	/**
	 * Scratch buffer used only by addManyToManyNavigation to build view table names.
	 */
	private StringBuilder columnBuffer = new StringBuilder();
	/**
	 * Scratch buffer shared by writeColumn and addOneToManyNavigation; its contents are formatted
	 * into a String before any call that resets it.
	 */
	private StringBuilder nameBuffer = new StringBuilder();

	/**
	 * Reads every option once; these flags shape both the request URL and which extra columns
	 * writeColumn and the navigation methods emit.
	 */
	public EntityMetadataFetcher(FetchSettings options) {
		this.options = options;
		this.columnWriter = options.getTableWriter();
		this.schemaName = options.getDialect();
		this.includeEtag = options.useETags();
		this.columnHook = options.getSchemaFilter();
		this.useDisplayName = options.useDisplayNames();
		this.deltaEnabled = options.isChangeTrackingEnabled();
		this.displayColumnEnabled = options.includeFormattedValues();
		this.includeNavigationProperties = options.includeNavigationProperties();
		this.lookupLogicalNameEnabled = options.includeLookUpLogicalName();
		this.navigationPropertiesAsViews = options.useNavigationPropertiesAsViews();
		this.includeNavigationKeys = options.includeNavigationKeys();
		this.forceWritable = options.isReadonlyKeysFilterEnabled();
	}

	/**
	 * Runs the metadata request and then writes columns for every entity the parser stored in the
	 * registry, followed by each entity's one-to-many and many-to-many navigation output.
	 */
	public void fetchEntities() throws MetadataException {

		EntityRegistry registry = new EntityRegistry();
		Dynamics365MetadataParser parser = new Dynamics365MetadataParser(columnWriter, registry);
		// The parser treats each element under /json/value as an entity definition, matching the
		// paths used in buildPropertyMap.
		parser.start("/json/value");
		parser.setConsumer(this);
		// Streaming is off if we are processing relationship metadata
		parser.setStreaming(!(this.includeNavigationKeys || this.includeNavigationProperties || this.navigationPropertiesAsViews));
		parser.setNameMap(this.buildPropertyMap());

		// The connection is read from the table writer; the Accept type is JSON and the URL comes
		// from buildRequestUrl.
		HttpRequest request = EdmTypeUtils.createMetadata(
				(Connection2) columnWriter.getObject("connection"), options.getAuthorizationHeader(),
				"application/json", this.buildRequestUrl());

		JsonMapper mapper = new JsonMapper(request, parser);
		// Runs the HTTP request and feeds the response through the parser; this object receives
		// its visit callbacks, and the registry is filled for the loop below.
		mapper.execute();

		// Process relationships
		if (registry.entities.size() > 0) {
			Collection<String> keys = registry.entities.keySet();
			@SuppressWarnings({ "rawtypes", "unchecked" })
			Enumeration<String> enumeration = Collections.enumeration(keys);
			StringBuilder tempBuffer = new StringBuilder();
			// Both vectors live across the whole entity loop, so duplicates are caught across
			// entities: columns holds many-to-many view table names, entities holds lowercased
			// entity-plus-navigation keys.
			Vector<String> columns = new Vector<String>();
			Vector<String> entities = new Vector<String>();
			while (enumeration.hasMoreElements()) {
				String key = enumeration.nextElement();
				EntityInfo entity = registry.entities.get(key);
				for (AttributeMetadata attribute : entity.attributes) {
					// Entity attributes are written as ordinary, non-navigation columns under the
					// entity's logical name.
					this.writeColumn(attribute, "Microsoft.Dynamics.CRM", entity.logicalName, false, null);
				}
				for (RelationshipInfo relationship : entity.relationships) {
					if (relationship.type == EdmTypeUtils.RelationshipType.ONE_TO_MANY) {
						// Either lookup returns null when that entity is not in the registry;
						// addOneToManyNavigation then writes nothing.
						addOneToManyNavigation(registry.entities.get(relationship.getValue("referencingEntity")),
								registry.entities.get(relationship.getValue("referencedEntity")),
								relationship, tempBuffer);
					} else if (relationship.type == EdmTypeUtils.RelationshipType.MANY_TO_MANY) {
						addManyToManyNavigation(registry, columns, entities, relationship);
					}
				}
			}
		}
	}

	/**
	 * Writes the one-to-many output, which can be a navigation key column, a pair of navigation
	 * columns, or a view table joining both entities. Self-referencing relationships and
	 * unregistered entities are skipped.
	 */
	private void addOneToManyNavigation(EntityInfo referencing, EntityInfo referenced, RelationshipInfo relationship,
			StringBuilder tempBuffer) throws MetadataException {
		if (referencing == null || referenced == null || referenced == referencing) {
			return;
		}

		if (this.includeNavigationKeys && relationship.type == EdmTypeUtils.RelationshipType.ONE_TO_MANY) {
			nameBuffer.setLength(0);
			// Example: referencing attribute parentid and referenced attribute accountid give a
			// navigation key column named from parentid_accountid.
			nameBuffer.append(relationship.getValue("referencingattribute")).append("_")
					.append(relationship.getValue("referencedattribute"));
			String navName = formatName(nameBuffer);
			nameBuffer.setLength(0);
			// The reference value is the referenced entity and attribute joined by a dot, e.g.
			// account.accountid, passed as the referenceTable argument.
			nameBuffer.append(relationship.getValue("referencedEntity")).append(".")
					.append(relationship.getValue("referencedattribute"));
			writeNavigationColumn(referencing.logicalName, navName, relationship.getValue("referencedattribute"),
					referenced.logicalName, referenced.entitySetName, "false", formatName(nameBuffer),
					"NAVIGATIONKEY", relationship.getValue("singlevaluednavigationproperty"));
		}

		if (this.includeNavigationProperties) {
			nameBuffer.setLength(0);
			if (relationship.type == EdmTypeUtils.RelationshipType.ONE_TO_MANY) {
				String name = relationship.getValue("singlevaluednavigationproperty");
				nameBuffer.append(name);
				// Avoids a clash with an existing attribute: if navigation property
				// primarycontactid is also an attribute, the column becomes
				// primarycontactid_contact.
				if (referencing.containsAttribute(name)) {
					nameBuffer.append("_").append(relationship.getValue("referencedEntity"));
				}
				// The single-valued side goes on the referencing table and points to the
				// referenced entity set, while the next call puts the collection side on the
				// referenced table.
				writeNavigationColumn(referencing.logicalName, nameBuffer.toString(), name, referenced.logicalName,
						referenced.entitySetName, "false");
				name = relationship.getValue("collectionvaluednavigationproperty");
				writeNavigationColumn(referenced.logicalName, name, name, referencing.logicalName,
						referencing.entitySetName, "true");
			}
		} else if (this.navigationPropertiesAsViews) {
			tempBuffer.setLength(0);
			// The view table name is the referenced entity in lower case plus the navigation
			// property name, e.g. account_contacts before formatting.
			tempBuffer.append(referenced.logicalName.toLowerCase()).append("_");
			tempBuffer.append(relationship.getValue("navigationpropertyname"));
			String tableName = formatName(tempBuffer);
			// Referencing attributes keep their own names, while referenced attributes are
			// prefixed with the referenced entity's name so the two sets do not collide in the
			// view.
			for (AttributeMetadata attribute : referencing.attributes) {
				this.writeColumn(attribute, "Microsoft.Dynamics.CRM", tableName, true, null);
			}
			for (AttributeMetadata attribute : referenced.attributes) {
				this.writeColumn(attribute, "Microsoft.Dynamics.CRM", tableName, true, referenced.logicalName);
			}
		}
	}

	/**
	 * Writes many-to-many output. With navigation properties on, each side gets a collection
	 * navigation column; otherwise each side becomes a view table holding the columns of both
	 * entities.
	 */
	private void addManyToManyNavigation(EntityRegistry registry, Vector<String> columns, Vector<String> navigationColumns,
			RelationshipInfo relationship) throws MetadataException {
		if (this.includeNavigationProperties) {
			EntityInfo entity1 = registry.entities.get(relationship.getValue("entity1logicalname"));
			EntityInfo entity2 = registry.entities.get(relationship.getValue("entity2logicalname"));
			String entity1Preferred = relationship.getValue("entity1navigationpropertyname");
			String entity2Preferred = relationship.getValue("entity2navigationpropertyname");
			// If either entity is unregistered or either navigation name is missing, nothing is
			// written for this relationship.
			if (entity1 == null || entity2 == null || entity1Preferred == null || entity2Preferred == null) {
				return;
			}
			// The dedupe key is the lowercased concatenation with no separator, e.g. account plus
			// contacts gives accountcontacts.
			if (!navigationColumns.contains((entity1.logicalName + entity1Preferred).toLowerCase())) {
				this.writeNavigationColumn(entity1.logicalName, entity1Preferred, entity1Preferred, entity2.logicalName,
						entity2.entitySetName, "true");
				navigationColumns.add((entity1.logicalName + entity1Preferred).toLowerCase());
			}
			if (!navigationColumns.contains((entity2.logicalName + entity2Preferred).toLowerCase())) {
				this.writeNavigationColumn(entity2.logicalName, entity2Preferred, entity2Preferred, entity1.logicalName,
						entity1.entitySetName, "true");
				navigationColumns.add((entity2.logicalName + entity2Preferred).toLowerCase());
			}
		} else {
			String entity1 = relationship.getValue("entity1logicalname");
			String entity2 = relationship.getValue("entity2logicalname");

			columnBuffer.setLength(0);
			String name = null;
			// A missing navigation name leaves the view name null; below it counts as already
			// present, so that view is never written.
			if (relationship.getValue("entity1navigationpropertyname") != null) {
				name = formatName(
						columnBuffer.append(entity1).append("_").append(relationship.getValue("entity1navigationpropertyname")));
			}

			columnBuffer.setLength(0);
			String name2 = null;
			if (relationship.getValue("entity2navigationpropertyname") != null) {
				name2 = formatName(
						columnBuffer.append(entity2).append("_").append(relationship.getValue("entity2navigationpropertyname")));
			}

			EntityInfo ref1 = registry.entities.get(entity1);
			EntityInfo ref2 = registry.entities.get(entity2);
			boolean containedName1 = name != null ? columns.contains(name) : true;
			boolean containedName2 = name2 != null ? columns.contains(name2) : true;
			// Both entities must be registered; otherwise neither view is written and neither name
			// is recorded.
			if (ref1 != null && ref2 != null) {
				if (containedName1 && containedName2) {
					return;
				}
				// In view name2, ref1's columns are unprefixed and ref2's are prefixed; view name
				// does the reverse, so each view holds both entities' columns.
				for (AttributeMetadata attribute : ref1.attributes) {
					if (!containedName2) {
						this.writeColumn(attribute, "Microsoft.Dynamics.CRM", name2, true, null);
					}
					if (!containedName1) {
						this.writeColumn(attribute, "Microsoft.Dynamics.CRM", name, true, ref1.logicalName);
					}
				}
				for (AttributeMetadata attribute : ref2.attributes) {
					if (!containedName1) {
						this.writeColumn(attribute, "Microsoft.Dynamics.CRM", name, true, null);
					}
					if (!containedName2) {
						this.writeColumn(attribute, "Microsoft.Dynamics.CRM", name2, true, ref2.logicalName);
					}
				}
				// Recorded only after writing, so a later relationship with the same view name is
				// skipped.
				if (!containedName1) {
					columns.add(name);
				}
				if (!containedName2) {
					columns.add(name2);
				}
			}
		}
	}

	/**
	 * Composes the EntityDefinitions query: base URL, entity $select, an $expand of Attributes
	 * with an optional attribute filter, optional relationship expansions, and an optional entity
	 * filter.
	 */
	public String buildRequestUrl() throws MetadataException {

		StringBuilder queryBuilder = new StringBuilder();

		queryBuilder.append(options.buildRequestUrl()).append("EntityDefinitions");

		queryBuilder.append("?$select=EntitySetName,SchemaName,PrimaryIdAttribute,IsCustomEntity");

		StringBuilder filter = new StringBuilder();

		// Precise mode opens Attributes( with no $select, so all attribute properties are
		// returned; the closing parenthesis is added below in both modes.
		if (options.getPreciseMetadata()) {
			// Expand all attribute properties
			filter.append("&$expand=Attributes(");
		} else {
			// Expand only the listed attribute properties
			filter.append("&$expand=Attributes($select=IsCustomAttribute,AttributeType,LogicalName");
			filter.append(",SourceType,IsRequiredForForm,IsValidForRead,IsValidForUpdate,IsValidForCreate,Description");
			if (useDisplayName) {
				filter.append(",DisplayName");
			}
			// The semicolon separates the $select from an optional $filter inside the Attributes
			// expansion; it is appended even when no filter follows.
			filter.append(";");
		}

		String attributeFilter = options.getAttributeFilter();
		if (!StringUtils.isNullOrEmpty(attributeFilter)) {
			// The attribute filter is URL-encoded before it goes inside the expansion.
			filter.append("$filter=").append(StringUtils.urlEncode(attributeFilter));
		}
		filter.append(")");

		// The relationship expansions join the same $expand list after a comma. Many-to-many
		// relationships are requested only for navigation properties or views; navigation keys
		// need one-to-many relationships only.
		if (this.navigationPropertiesAsViews || this.includeNavigationProperties) {
			filter.append(",OneToManyRelationships($select=ReferencedEntity,ReferencingEntity,SchemaName,ReferencedEntityNavigationPropertyName,ReferencingEntityNavigationPropertyName,ReferencingAttribute,ReferencedAttribute)");
			filter.append(",ManyToManyRelationships($select=Entity1LogicalName,Entity2LogicalName,Entity1NavigationPropertyName,Entity2NavigationPropertyName)");
		} else if (this.includeNavigationKeys) {
			filter.append(",OneToManyRelationships($select=ReferencedEntity,ReferencingEntity,ReferencingEntityNavigationPropertyName,ReferencingAttribute,ReferencedAttribute)");
		}
		queryBuilder.append(filter.toString());

		String entityFilter = options.getEntityTypeFilter();
		if (!StringUtils.isNullOrEmpty(entityFilter)) {
			// Unlike the attribute filter, the entity filter is appended as given, with no URL
			// encoding.
			queryBuilder.append("&$filter=").append(entityFilter);
		}
		return queryBuilder.toString();
	}

	/**
	 * Maps JSON paths in the response to the property names the parser stores. Relationship paths
	 * are added only when a navigation option is on.
	 */
	public Hashtable<String, String> buildPropertyMap() {
		Hashtable<String, String> map = new Hashtable<String, String>();
		map.put("/json/value/Attributes/AttributeType", "AttributeType");
		map.put("/json/value/Attributes/Description/LocalizedLabels/Label", "Description");
		map.put("/json/value/Attributes/DatabaseLength", "DatabaseLength");
		map.put("/json/value/Attributes/MaxLength", "ColumnSize");
		map.put("/json/value/Attributes/LogicalName", "ColumnName");
		map.put("/json/value/Attributes/IsRequiredForForm", "IsRequired");
		map.put("/json/value/Attributes/IsFilterable", "other:supportsfilter");
		map.put("/json/value/Attributes/SourceType", "SourceType");
		map.put("/json/value/Attributes/IsCustomAttribute", "IsCustomAttribute");
		map.put("/json/value/Attributes/IsValidForRead", "IsValidForRead");
		map.put("/json/value/Attributes/IsValidForUpdate", "isValidForUpdate");
		map.put("/json/value/Attributes/IsValidForCreate", "isValidForCreate");
		map.put("/json/value/Attributes/IsValidODataAttribute", "IsValidODataAttribute");
		map.put("/json/value/Attributes/DisplayName/UserLocalizedLabel/Label", "DisplayName");
		map.put("/json/value/Attributes/Format", "DateTimeFormat");
		// Matches the condition in fetchEntities that turns streaming off; relationship paths are
		// mapped only when relationships are needed.
		if (this.navigationPropertiesAsViews || this.includeNavigationProperties || this.includeNavigationKeys) {
			map.put("/json/value/OneToManyRelationships/ReferencedEntity", "referencedEntity");
			map.put("/json/value/OneToManyRelationships/ReferencingEntity", "referencingEntity");
			map.put("/json/value/OneToManyRelationships/SchemaName", "NavigationPropertyName");
			map.put("/json/value/OneToManyRelationships/ReferencingAttribute", "ReferencingAttribute");
			map.put("/json/value/OneToManyRelationships/ReferencedAttribute", "ReferencedAttribute");
			map.put("/json/value/OneToManyRelationships/ReferencingEntityNavigationPropertyName",
					"singlevaluednavigationproperty");
			map.put("/json/value/OneToManyRelationships/ReferencedEntityNavigationPropertyName",
					"collectionvaluednavigationproperty");
			map.put("/json/value/ManyToManyRelationships/Entity1LogicalName", "entity1logicalName");
			map.put("/json/value/ManyToManyRelationships/Entity2LogicalName", "entity2logicalName");
			map.put("/json/value/ManyToManyRelationships/Entity1NavigationPropertyName",
					"Entity1NavigationPropertyName");
			map.put("/json/value/ManyToManyRelationships/Entity2NavigationPropertyName",
					"Entity2NavigationPropertyName");
		}
		map.put("/json/value/EntitySetName", "pluralTableName");
		map.put("/json/value/SchemaName", "singularTableName");
		map.put("/json/value/PrimaryIdAttribute", "tablePrimaryKey");
		map.put("/json/value/IsCustomEntity", "IsCustomEntity");
		return map;
	}

	private void setAttributeFlags(AttributeMetadata attribute, ColumnProperties properties, boolean navigation) throws MetadataException {
		// If we are building a column for a navigation, or some other column that
		// needs to be writable, do not set anything readonly
		boolean readOnly = (!navigation) && attribute.isReadOnly();
		// Read-only attributes become writable when forceWritable is set; navigation columns are
		// already writable because of the line above.
		if (readOnly && forceWritable) {
			readOnly = false;
		}

		if (readOnly) {
			properties.set("IsReadOnly", "true");
			properties.set("IsInsertable", "false");
			properties.set("IsUpdateable", "false");
			properties.set("IsRequired", "false");
		} else {
			properties.set("IsReadOnly", "false");
			// A writable column is always updateable; insertable and required still follow the
			// attribute.
			properties.set("IsInsertable", attribute.isCreatable() ? "true" : "false");
			properties.set("IsUpdateable", "true");
			properties.set("IsRequired", attribute.isRequired() ? "true" : "false");
		}
	}

	/**
	 * Writes one attribute as a column of tableName, emitting per-table extras around it: Etag
	 * before the first non-navigation column, then display and lookup-name companions, and the
	 * delta columns after the first column.
	 */
	public void writeColumn(AttributeMetadata attribute, String namespace, String tableName, boolean navigation,
			String navigationPrefix) throws MetadataException {

		// Exclusion is checked against the attribute's own entity and table, not the tableName
		// argument, so excluded attributes are also kept out of view tables.
		if (options.isExcluded(attribute.entityName, attribute.tableName)) {
			return;
		}

		nameBuffer.setLength(0);

		// Per-table state follows only the latest table, so interleaving writes to two tables
		// would emit their once-per-table columns again.
		if (!tableName.equals(currentTableName)) {
			etagWritten = false;
			deltaTokenWritten = false;
			timeCheckColumnAdded = false;
			currentTableName = tableName;
		}

		boolean isTimeCheckColumn = false;
		if (!timeCheckColumnAdded && StringUtils.equalsIgnoreCase(options.getTimeCheckColumn(), attribute.logicalName)) {
			isTimeCheckColumn = true;
			timeCheckColumnAdded = true;
		}

		boolean supportsSelect = attribute.isSelectable();

		// Only a non-navigation column triggers Etag, so view tables, written with navigation
		// true, never get an Etag column.
		if (includeEtag && !etagWritten && !navigation) {
			writeDynamicColumn(tableName, "Etag", "CData.Etag", "string",
					0, "An opaque string representing the state of the resource at the time the response was generated.",
					false, supportsSelect);
			etagWritten = true;
		}

		ColumnProperties properties = columnWriter.startRecord();
		properties.setNewColumn(true);

		nameBuffer.append(attribute.logicalName);
		// Lookup-style attributes get the _name_value form, e.g. parentcustomerid becomes
		// _parentcustomerid_value.
		if (attribute.attributeType == EdmTypeUtils.AttributeType.LOOKUP
				|| attribute.attributeType == EdmTypeUtils.AttributeType.CUSTOMER
				|| attribute.attributeType == EdmTypeUtils.AttributeType.OWNER) {
			nameBuffer.insert(0, "_");
			nameBuffer.append("_value");
		}
		if (navigation && null != navigationPrefix) {
			// The prefix and an underscore go in front, e.g. prefix account on name gives
			// account_name, and on a lookup gives account__parentcustomerid_value.
			nameBuffer.insert(0, "_").insert(0, navigationPrefix);
		}

		String internalColumnName = formatName(nameBuffer);

		// With display names on, the visible name falls back to the logical name when the display
		// name is empty; the internal name is the same in both branches.
		if (this.useDisplayName) {
			properties.set("ColumnName",
					StringUtils.defaultIfEmpty(attribute.displayName, attribute.logicalName));
			properties.set("other:internalcolumnname", internalColumnName);
		} else {
			properties.set("ColumnName", attribute.logicalName);
			properties.set("other:internalcolumnname", internalColumnName);
		}

		properties.set("TableName", tableName);
		properties.set("SchemaName", schemaName);
		properties.set("Description", attribute.description);
		properties.set("IsKey", attribute.isPrimaryKey() ? "true" : "false");
		properties.set("other:internalkey", attribute.isPrimaryKey() ? "true" : "false");
		properties.set("DataTypeName", EdmTypeUtils.toEdmTypeName(attribute.attributeType, 1));
		properties.set("other:internaldatatype", EdmTypeUtils.toEdmTypeName(attribute.attributeType, 0));
		this.setAttributeFlags(attribute, properties, navigation);
		properties.set("other:iscomputed", attribute.isComputed() ? "true" : "false");
		properties.set("other:odatacolumntype", "SYSTEM");
		properties.set("IsStandardColumn", attribute.isStandard() ? "true" : "false");
		// Non-queryable attributes turn off select, filter and order-by; queryable ones leave
		// these properties unset.
		if (!attribute.isQueryable()) {
			properties.set("other:supportsselect", "false");
			properties.set("other:supportsfilter", "false");
			properties.set("other:supportsorderby", "false");
		}
		if (isTimeCheckColumn) {
			properties.set("other:IsTimeCheckColumn", "true");
			properties.set("other:CanOrderTimeCheckColumn", "false");
		}
		// ColumnSize is set only for a positive maximum length; the number is passed through the
		// name formatter as text.
		if (attribute.maxLength > 0) {
			nameBuffer.setLength(0);
			properties.set("ColumnSize", formatName(nameBuffer.append(attribute.maxLength)));
		}

		// The hook sees the filled record before it is written and can change its properties.
		if (this.columnHook != null) {
			this.columnHook.process(columnWriter, properties);
		}

		columnWriter.writeRow();
		// The display companion maps back to the real column through internalColumnName and has no
		// ColumnSize because its length is 0.
		if (this.displayColumnEnabled) {
			nameBuffer.setLength(0);
			nameBuffer.append(attribute.logicalName).append("_display");
			writeDynamicColumn(tableName, formatName(nameBuffer), internalColumnName, "string", 0,
					"This field is dynamic and maps to the column with the same name.", false, true, attribute.isStandard());
		}
		// Only LOOKUP attributes get this column; customer and owner types do not, even though
		// they share the _value naming.
		if (this.lookupLogicalNameEnabled && attribute.attributeType == EdmTypeUtils.AttributeType.LOOKUP) {
			nameBuffer.setLength(0);
			nameBuffer.append(attribute.logicalName).append("_lookuplogicalname");
			writeDynamicColumn(tableName, formatName(nameBuffer), internalColumnName, "string", 255,
					"This field is dynamic and maps to the column with the same name.", false, true, attribute.isStandard());
		}

		// Written after the table's first column, navigation or not, and only once per consecutive
		// run for that table.
		if (this.deltaEnabled && !this.deltaTokenWritten) {
			this.deltaTokenWritten = true;
			writeDynamicColumn(tableName, "DeltaToken", "$deltaToken",
					"string", 0,
					"This column should be used as a filter to specify the deltaToken, which will be used to fetch the delta of changes that occurred since the generation of the specified delta token.",
					true, supportsSelect);
			writeDynamicColumn(tableName, "NextDeltaToken", "@odata.deltaLink",
					"string", 0,
					"DeltaToken that is generated by querying a resource. This value can later be used as an input to the DeltaToken pseudo-column to fetch the delta of changes that occurred since querying the resource.",
					false, supportsSelect);
			writeDynamicColumn(tableName, "DeltaIsDeleted", "", "bool", 0, "", false,
					supportsSelect);
		}
	}

	/**
	 * Same as the nine-argument form with isStandard true.
	 */
	public void writeDynamicColumn(String tableName, String columnName, String internalColumnName, String dataTypeName,
			int maxLength, String description, boolean pseudoColumn, boolean supportsSelect) throws MetadataException {
		writeDynamicColumn(tableName, columnName, internalColumnName, dataTypeName, maxLength, description,
				pseudoColumn, supportsSelect, true);
	}

	/**
	 * Writes a synthetic read-only, non-filterable column whose values are set directly on
	 * columnWriter rather than on a record from startRecord; the hook receives null properties.
	 */
	public void writeDynamicColumn(String tableName, String columnName, String internalColumnName, String dataTypeName,
			int maxLength, String description, boolean pseudoColumn, boolean supportsSelect, boolean isStandard)
					throws MetadataException {

		columnWriter.setProperty("TableName", tableName);
		columnWriter.setProperty("ColumnName", columnName);
		columnWriter.setProperty("SchemaName", schemaName);
		columnWriter.setProperty("DataTypeName", dataTypeName);
		columnWriter.setProperty("IsReadOnly", "true");
		columnWriter.setProperty("other:supportsselect", supportsSelect ? "true" : "false");
		columnWriter.setProperty("other:supportsfilter", "false");
		columnWriter.setProperty("other:iscollection", "true");
		columnWriter.setProperty("IsRequired", "false");
		columnWriter.setProperty("Description", description);
		columnWriter.setProperty("other:odatacolumntype", "SYSTEM");
		columnWriter.setProperty("IsStandardColumn", isStandard ? "true" : "false");

		// A null internal name leaves the property unset.
		if (internalColumnName != null) {
			columnWriter.setProperty("other:internalcolumnname", internalColumnName);
		}
		// A zero length leaves ColumnSize unset; other values are written as decimal text.
		if (maxLength != 0) {
			columnWriter.setProperty("ColumnSize", maxLength + "");
		}
		// Pseudo columns are marked with reflectvalue.
		if (pseudoColumn) {
			columnWriter.setProperty("IsPseudoColumn", "true");
			columnWriter.setProperty("other:reflectvalue", "true");
		}

		if (this.columnHook != null) {
			this.columnHook.process(columnWriter, null);
		}

		columnWriter.writeRow();
	}

	/**
	 * Writes a parent navigation column with no reference table; the empty navigation property
	 * name is not written because referenceTable is null.
	 */
	private void writeNavigationColumn(String tableName, String columnName, String internalColumnName,
			String targetTableName, String targetEntitySetName, String isCollection) throws MetadataException {
		writeNavigationColumn(tableName, columnName, internalColumnName, targetTableName, targetEntitySetName,
				isCollection, null, "NAVIGATIONPARENTCOLUMN", "");

	}

	/**
	 * Writes one navigation column as a fixed string of size 5000, marked with the given column
	 * type (NAVIGATIONKEY or NAVIGATIONPARENTCOLUMN) and pointing to the target table and entity
	 * set.
	 */
	private void writeNavigationColumn(String tableName, String columnName, String internalColumnName,
			String targetTableName, String targetEntitySetName, String isCollection, String referenceTable,
			String referenceName, String navigationPropertyName) throws MetadataException {

		ColumnProperties properties = columnWriter.startRecord();
		properties.setColumnSelector("*");

		// The recursive call writes its own row before this one's properties are set; its name
		// ends in _team, so it does not recurse again.
		if (StringUtils.equalsIgnoreCase(columnName, "ownerid_owner")) {
			// Special case: also write a navigation column for 'team'
			writeNavigationColumn(tableName, columnName + "_team", internalColumnName, "team", "teams", isCollection,
					referenceTable, referenceName, navigationPropertyName);
		}
		columnWriter.setProperty("TableName", tableName);
		columnWriter.setProperty("ColumnName", columnName);
		columnWriter.setProperty("SchemaName", schemaName);
		columnWriter.setProperty("Description", "This field is dynamic and maps to the column with the same name.");
		columnWriter.setProperty("IsKey", "false");
		columnWriter.setProperty("DataTypeName", "string");
		columnWriter.setProperty("ColumnSize", "5000");
		columnWriter.setProperty("other:internaldatatype", "Edm.String");
		columnWriter.setProperty("other:isnavigation", "true");
		columnWriter.setProperty("other:internalcolumnname", internalColumnName);
		columnWriter.setProperty("other:naviscollection", isCollection);
		columnWriter.setProperty("other:odatacolumntype", referenceName);
		columnWriter.setProperty("other:supportsselect", "false");

		// An empty or null target table means the child table is recorded as NOTEXPOSED and no
		// entity set or reference table is set.
		if (!StringUtils.isNullOrEmpty(targetTableName)) {
			columnWriter.setProperty("other:navigationentityset", targetEntitySetName);
			columnWriter.setProperty("other:navgationreftable", targetTableName);
			columnWriter.setProperty("other:childtable", targetTableName);
		} else {
			columnWriter.setProperty("other:childtable", "NOTEXPOSED");
		}

		// Reference columns point to the referenced column and its navigation property
		if (referenceTable != null) {
			columnWriter.setProperty("References", referenceTable);
			columnWriter.setProperty("other:navproperty", navigationPropertyName);
		}

		columnWriter.writeRow();
	}

	/**
	 * Parser callback for one attribute; it writes a non-navigation column under the attribute's
	 * own table name and ignores null.
	 */
	@Override
	public void visit(AttributeMetadata attribute) throws MetadataException {
		{
			if (attribute != null) {
				this.writeColumn(attribute, "Microsoft.Dynamics.CRM", attribute.tableName, false, null);
			}
		}
	}

	/**
	 * Relationships are not handled during parsing; fetchEntities processes them from the registry
	 * after parsing.
	 */
	@Override
	public void visit(RelationshipInfo relationship) throws MetadataException {
	}

	@Override
	public void visit(EntityInfo entity) throws MetadataException {
	}

	/**
	 * Converts the buffer's current contents to a String through IdentifierFormatter; callers may
	 * reset the buffer right afterwards.
	 */
	private String formatName(StringBuilder builder) {
		return this.nameFormatter.format(builder);
	}
}
