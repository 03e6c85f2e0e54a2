/*
 * Adds read-only navigation views to the metadata table writer, based on entity relationships
 * described by JSON metadata from an OData query. loadRelationships builds the query and hands the
 * response to a metadata parser that has this object as its consumer. The visit method writes
 * one-to-many and many-to-one views as they arrive and queues many-to-many relationships. After
 * the fetch, each queued relationship gives up to two views, one per side, and seenViews prevents
 * repeats. buildQuery sets baseHref and baseSchema, which createView reads, so it must run before
 * any view is written.
 */
package AltaVia;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Creates navigation views for all relationships.
 */
public class RelationshipViewBuilder implements ElementVisitor {

  /**
   * Keys of the many-to-many views already created, so each side gets one view even when it
   * appears in several relationships.
   */
  private Vector<String> seenViews = new Vector<String>();
  /**
   * Given to the parser as its label map and later looked up by entity logical name to find the
   * entity set name; a missing entry makes createView skip the view.
   */
  private Hashtable<String, String> entityNameMap = new Hashtable<String, String>();
  /**
   * Many-to-many relationships held until the fetch completes.
   */
  private Vector<RelationshipInfo> relationships = new Vector<RelationshipInfo>();

  private FetchSettings config;
  private MetadataTableWriter tableBuilder;
  private String baseHref;
  private String baseSchema;
  private final String odataVersion;
  private final String catalogName;
  private ColumnPostProcessor callback;
  private IdentifierFormatter keyBuilder = new IdentifierFormatter();
  /**
   * Reused for every key; it is reset with setLength(0) before each use.
   */
  private StringBuilder pathBuilder = new StringBuilder();


  public RelationshipViewBuilder(FetchSettings config) {
    this.config = config;
    this.tableBuilder = this.config.getTableWriter();
    this.odataVersion = this.config.getVersion();
    this.catalogName = this.config.getCatalog();
    this.callback = this.config.getSchemaFilter();
  }

  /**
   * Fetches and loads relationships to listener.
   * @throws MetadataException if there is a problem fetching and loading the relationships
   */
  public void loadRelationships() throws MetadataException {
    // Nothing is done without a valid table writer, or when navigation properties are not to be
    // used as views.
    if (! Checks.isValid(tableBuilder)) {
      return;
    }
    if (! this.config.useNavigationPropertiesAsViews()) {
      return;
    }

    // begin building from json array value
    Dynamics365MetadataParser metadataParser =
      new Dynamics365MetadataParser(tableBuilder, null);
    metadataParser.start("/json/value");

    metadataParser.setConsumer(this);
    metadataParser.setNameMap(buildPropertyMap());
    metadataParser.setLabelMap(entityNameMap);

    // fetch metadata filtered props
    Connection2 connection = (Connection2) tableBuilder.getObject("connection");
    // buildQuery runs here, before any view is created, which also fills baseHref and baseSchema.
    HttpRequest request = EdmTypeUtils.createMetadata(
      connection, this.config.getAuthorizationHeader(), "application/json", buildQuery());

    JsonMapper jsonMapper = new JsonMapper(request, metadataParser);
    // The relationships queued by visit during this call are handled by the loop below.
    jsonMapper.execute();

    // create many-to-many views
    for (RelationshipInfo relationship : relationships) {
      String parentTableName = relationship.getValue("entity1logicalname");
      String primaryTableName = relationship.getValue("entity2logicalname");

      pathBuilder.setLength(0);
      // Example: entity contact with navigation property prod_set gives the key formatted from
      // contact_prod_set.
      String tableName1 = toKey(pathBuilder
        .append(parentTableName)
        .append("_")
        .append(relationship.getValue("entity1navigationpropertyname"))
        );

      pathBuilder.setLength(0);
      String tableName2 = toKey(pathBuilder
        .append(primaryTableName)
        .append("_")
        .append(relationship.getValue("entity2navigationpropertyname"))
        );

      boolean isCustom = StringUtils.parseBoolean(relationship.getValue("IsCustomRelationship"), true);

      if (! seenViews.contains(tableName1)) {  // first time we see the contact1 => product2
        // create navigation view for contact1
        String tableHref = relationship.getValue("entity1navigationpropertyname");
        // A null correlated name makes the view's path end with the navigation property name.
        String correlatedName = null;
        String entitySetName1 = entityNameMap.get(parentTableName);
        createView(tableName1, tableHref, correlatedName, entitySetName1, isCustom);
        seenViews.add(tableName1);
      }

      if (! seenViews.contains(tableName2)) {  // first time we see the product2 => contact1
        // create navigation view for product2
        String tableHref = relationship.getValue("entity2navigationpropertyname");
        String correlatedName = null;
        String entitySetName2 = entityNameMap.get(primaryTableName);
        createView(tableName2, tableHref, correlatedName, entitySetName2, isCustom);
        seenViews.add(tableName2);
      }
    }
  }

  /**
   * Creates the odata query predicate.
   * @return request URL query predicate
   */
  public String buildQuery() throws MetadataException {
    // Side effect: stores the base URL and dialect used later by createView. Example result: base
    // + EntityDefinitions?$select=EntitySetName,SchemaName&$expand=... with &$filter=<filter>
    // appended only when an entity type filter is set.
    this.baseHref = this.config.buildRequestUrl();
    this.baseSchema = this.config.getDialect();

    StringBuilder sb = new StringBuilder();
    sb.append(this.baseHref).append("EntityDefinitions?$select=EntitySetName,SchemaName");

    String expand = "&$expand=OneToManyRelationships($select=ReferencedEntity,ReferencingEntity,SchemaName,ReferencedEntityNavigationPropertyName,IsCustomRelationship)"
        + ",ManyToOneRelationships($select=ReferencedEntity,ReferencingEntity,SchemaName,ReferencingEntityNavigationPropertyName,IsCustomRelationship)"
        + ",ManyToManyRelationships($select=Entity1LogicalName,Entity2LogicalName,Entity1NavigationPropertyName,Entity2NavigationPropertyName,IsCustomRelationship)";
    sb.append(expand);

    String filter = this.config.getEntityTypeFilter();
    if (! StringUtils.isNullOrEmpty(filter)) {
      sb.append("&$filter=").append(filter);
    }

    return sb.toString();
  }

  /**
   * Creates the map of source JSON properties to internal metadata property names.
   * @return mapping of JSON property path to internal metadata property names.
   */
  public Hashtable<String, String> buildPropertyMap() {
    // Keys are JSON paths in the response. The one-to-many and many-to-one entries map to the same
    // internal names, so both kinds are read the same way.
    Hashtable<String, String> nameMap = new Hashtable<String, String>();

    // entity props
    nameMap.put("/json/value/EntitySetName" , "EntitySetName");
    nameMap.put("/json/value/SchemaName" , "SchemaName");

    // relationship props
    nameMap.put("/json/value/OneToManyRelationships/ReferencedEntity" , "referencedEntity");
    nameMap.put("/json/value/OneToManyRelationships/ReferencingEntity" , "referencingEntity");
    nameMap.put("/json/value/OneToManyRelationships/SchemaName" , "NavigationPropertyName");
    nameMap.put("/json/value/OneToManyRelationships/ReferencedEntityNavigationPropertyName" , "ReferencedNavigationProperty");
    nameMap.put("/json/value/OneToManyRelationships/IsCustomRelationship" , "IsCustomRelationship");
    nameMap.put("/json/value/ManyToOneRelationships/ReferencedEntity" , "referencedEntity");
    nameMap.put("/json/value/ManyToOneRelationships/ReferencingEntity" , "referencingEntity");
    nameMap.put("/json/value/ManyToOneRelationships/SchemaName" , "NavigationPropertyName");
    nameMap.put("/json/value/ManyToOneRelationships/ReferencingEntityNavigationPropertyName" , "ReferencedNavigationProperty");
    nameMap.put("/json/value/ManyToOneRelationships/IsCustomRelationship" , "IsCustomRelationship");
    nameMap.put("/json/value/ManyToManyRelationships/Entity1LogicalName" , "entity1logicalName");
    nameMap.put("/json/value/ManyToManyRelationships/Entity2LogicalName" , "entity2logicalName");
    nameMap.put("/json/value/ManyToManyRelationships/Entity1NavigationPropertyName" , "Entity1NavigationPropertyName");
    nameMap.put("/json/value/ManyToManyRelationships/Entity2NavigationPropertyName" , "Entity2NavigationPropertyName");
    nameMap.put("/json/value/ManyToManyRelationships/IsCustomRelationship" , "IsCustomRelationship");

    return nameMap;
  }

  /**
   * Adds a navigation view for a one-to-many or many-to-one relationship.
   */
  private void addNavigationView(
      String tableHref, String parentTableName, String parentTableLabel,
      String correlatedName, boolean isCustom) throws MetadataException
  {
    // The view name is the parent schema name and navigation property joined with an underscore;
    // unlike the many-to-many names, no key formatting is applied.
    String tableName = parentTableName + "_" + tableHref;
    createView(tableName, tableHref, correlatedName, parentTableLabel, isCustom);
  }

  private void createView(String tableName, String tableHref,
    String correlatedName, String entitySetName, boolean isCustom) throws MetadataException
  {
    // No view is written without an entity set name, or when the configuration already has this
    // view.
    if (null == entitySetName || config.hasView(entitySetName, tableName)) {
      return;
    }

    tableBuilder.startRecord()
      .setColumnSelector("*");

    tableBuilder.setProperty("TableName", tableName);
    tableBuilder.setProperty("BaseSchemaName", baseSchema);
    tableBuilder.setProperty("BaseCatalogName", catalogName);
    tableBuilder.setProperty("TableType", "VIEW");
    tableBuilder.setProperty("IsUpdateable", "false");

    // create the expand path
    StringBuilder path = new StringBuilder();
    // Example: base href B, entity set accounts and property contacts give B + accounts/contacts.
    // A correlated name replaces the property in this path but not in TableRealName.
    path.append(this.baseHref);
    path.append(entitySetName);
    path.append("/");
    path.append(correlatedName == null ? tableHref : correlatedName);

    tableBuilder.setProperty("other:TableHref", path.toString());
    tableBuilder.setProperty("other:TableRealName", tableHref);
    tableBuilder.setProperty("other:TableKind", "navigation_set");
    tableBuilder.setProperty("other:ParentIsSingle", "false");
    tableBuilder.setProperty("other:executeAsSP", "false");
    tableBuilder.setProperty("other:odataversion", this.odataVersion);
    // Custom relationships are marked as non-standard tables.
    tableBuilder.setProperty("IsStandardTable", isCustom ? "false" : "true");

    // The optional post-processor can adjust the row before it is written.
    if (callback != null) { callback.process(tableBuilder, null); }

    tableBuilder.writeRow();
  }

  /**
   * Attributes and entities are ignored; only relationships produce views.
   */
  @Override
  public void visit(AttributeMetadata fld) throws MetadataException {
  }

  @Override
  public void visit(RelationshipInfo relationship) throws MetadataException {
    // A null relationship is ignored.
    if (relationship == null) {
      return;
    }

    boolean isCustom = StringUtils.parseBoolean(relationship.getValue("IsCustomRelationship"), true);

    // One-to-many and many-to-one relationships use the same argument mapping and are written at
    // once; many-to-many ones are queued for the loop in loadRelationships.
    if (relationship.type == EdmTypeUtils.RelationshipType.ONE_TO_MANY) {
      addNavigationView(
        relationship.getValue("navigationpropertyname"),
        relationship.getValue("parentschemaname"),
        relationship.getValue("parententityname"),
        relationship.getValue("referencednavigationproperty"),
        isCustom);
    }
    else if (relationship.type == EdmTypeUtils.RelationshipType.MANY_TO_ONE) {
      addNavigationView(
        relationship.getValue("navigationpropertyname"),
        relationship.getValue("parentschemaname"),
        relationship.getValue("parententityname"),
        relationship.getValue("referencednavigationproperty"),
        isCustom);
    }
    else if (relationship.type == EdmTypeUtils.RelationshipType.MANY_TO_MANY) {
      // collect many-to-many relationships for later processing
      relationships.add(relationship);
    }
  }

  @Override
  public void visit(EntityInfo entity) throws MetadataException {
  }

  private String toKey(StringBuilder sb) {
    // Formats the builder's current text with IdentifierFormatter into a view key.
    return keyBuilder.format(sb);
  }
}
