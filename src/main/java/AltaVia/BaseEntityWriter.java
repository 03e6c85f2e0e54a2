/*
 * Turns rows or a cached property table into OData entity output, leaving the concrete format to
 * subclasses through the abstract write methods. serialize either writes entityCache once, or
 * advances the cursor and has the EntityConverter fill one property table per row, writing up to
 * maxEntries rows per call. writeEntity sends each property through writeProperty, which routes
 * navigation and foreign-key values into bind handling, nested values to writeNested, collections
 * to writeArray or writeLink, and plain values to writeValue. Navigation references found during
 * an entity are grouped in a relations table and written after it through buildBindReference and
 * writeRelation. Once no rows remain, close drops the shared state and every later serialize call
 * throws.
 */
package AltaVia;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Base class for the OData value writers.
 */
public abstract class BaseEntityWriter {

    /**
     * Converter that fills a property table per row; built on the first serialize call when the
     * builder supplied none, reused for later batches, and closed by close.
     */
    protected EntityConverter writer;
    protected Callback context;
    protected QueryKind operation;
    protected Connection2 serviceContext;
    protected AbstractJsonOptions metadata;
    protected Session session;
    protected Processor converter;
    protected QueryText config;
    protected Reader cursor;
    /**
     * OData version; below 4.0 it selects the older data-services namespace, and it is passed on
     * to reference and key formatting. The builder default of 0.0 falls in the older branch.
     */
    protected double version;
    protected final String baseUrl;
    protected String namespace;

    /**
     * Rows written per serialize call before it returns early; the builder default is 200.
     */
    protected int maxEntries;
    protected boolean includeLinks = true;
    protected boolean allowReadOnly = false;
    protected boolean useNavigation;
    protected boolean allowCollections = false;
    protected boolean bindEnabled = true;
    protected boolean skipTypeAnnotation = false;
    protected boolean sortKeys;

    /**
     * When not null, serialize writes this single table and ignores the cursor.
     */
    protected Hashtable<String, PropertyInfo> entityCache;

    /**
     * True while the cursor sits on a row that has been fetched but not yet written; kept across
     * serialize calls so the next batch starts on that row instead of skipping it.
     */
    private boolean hasPending = false;
    protected boolean closed = false;
    protected boolean strictMode;

    protected BaseEntityWriter(Builder builder) {
        this.metadata = builder.metadata;
        this.entityCache = builder.entityCache;
        this.version = builder.version;
        this.skipTypeAnnotation = builder.skipTypeAnnotation;
        this.sortKeys = builder.sortKeys;
        this.operation = builder.operation;
        this.serviceContext = builder.serviceContext;
        this.session = serviceContext.getSession();
        this.cursor = builder.reader;
        this.config = builder.config;
        this.baseUrl = builder.serviceRoot;
        this.allowReadOnly = builder.allowReadOnly;
        this.includeLinks = builder.useNavigation;
        this.useNavigation = builder.includeLinks;
        this.maxEntries = builder.maxEntries;
        this.context = builder.context;
        this.allowCollections = builder.allowCollections;
        this.converter = builder.converter;
        this.bindEnabled = builder.bindEnabled;
        this.strictMode = builder.strictMode;
        this.writer = builder.writer;

        // The version alone picks the namespace: 3.0 takes the first branch, 4.0 and above the
        // second.
        if (version < 4.0)
            namespace = "http://schemas.microsoft.com/ado/2007/08/dataservices";
        else
            namespace = "http://docs.oasis-open.org/odata/ns";

    }

    /**
     * Returns whatever the subclass's toString produces for the entities written so far. With a
     * cursor and more rows than maxEntries, it flushes and returns one batch without closing, so
     * the caller keeps calling while isOpen is true; every other path closes the writer before
     * returning.
     */
    public String serialize(String typeName, String typeNamespace) throws MetadataException {
        checkNotClosed();

        String entry = null;
        if (entityCache == null) {
            // The same table object is handed to buildProperties for every row of the batch.
            Hashtable<String, PropertyInfo> table = new Hashtable<>();
            // Built only when no converter exists yet, using the statement's table schema and the
            // session locale; a later batch reuses the same converter.
            writer = writer == null
                    ? new EntityConverter.Builder(config, useNavigation).setLocale(serviceContext.getSettings().getLocale())
                                                                        .setTableSchema(Checks.getTableSchema(serviceContext,config.getStatement().getTable().getName()))
                                                                        .setHandler(cursor).setProcessor(converter)
                                                                        .setStrict(includeLinks).setCallback(context).setKeepNulls(strictMode)
                                                                        .build() : writer;
            // Without a cursor the converter yields exactly one entity, addressed by the plain
            // entity set name.
            if (cursor == null) {
                writer.buildProperties(table);
                writeEntity(table, typeName, typeNamespace, getEntitySetName());
            } else {
                int count = 0;
                // The OR keeps a row already fetched by the previous call; calling next again here
                // would move past it unwritten.
                hasPending = hasPending || cursor.next();
                while (count < maxEntries && hasPending) {
                    // Rows are addressed by position in this batch, such as Set[0] and Set[1];
                    // count restarts at zero on every call.
                    String entityUri = getEntitySetName() + "[" + count + "]";

                    writer.buildProperties(table);
                    writeEntity(table, typeName, typeNamespace, entityUri);

                    count++;
                    hasPending = cursor.next();
                    // Example with maxEntries 2 and three rows: after the second row count is 2
                    // and next returns true, so the batch is returned with hasPending still true;
                    // the next call writes the third row as index 0, next returns false, and the
                    // writer closes.
                    if (hasPending && count == maxEntries) {
                        entry = toString();
                        flush();
                        return entry;
                    }
                }
            }
        } else
            writeEntity(entityCache, typeName, typeNamespace, getEntitySetName());

        // Output is captured before close resets the fields and marks the instance closed.
        entry = toString();
        close();
        return entry;
    }

    /**
     * Writes one entity: an optional type annotation, every property that survives the read-only
     * filter, and then the relations gathered while writing them.
     */
    protected void writeEntity(Hashtable<String, PropertyInfo> table, String typeName, String typeNamespace,
            String entityUri) throws MetadataException {
        // relations collected while writing, written once the entity is done
        Hashtable<String, PropertyGroup> relations = new Hashtable<>();
        PropertyInfo parentReference = null;

        // The annotation value joins namespace and type, e.g. NS and Customer give NS.Customer; it
        // is omitted when skipTypeAnnotation is set or typeName is null or empty.
        if (!skipTypeAnnotation && !StringUtils.isNullOrEmpty(typeName))
            writeTypedValue(entityUri, "odata.type", typeNamespace + "." + typeName);

        // ParentReference is taken out of the table, which also changes the caller's table, so it
        // is never written as a property; its value is used only to filter bind records for
        // navigation properties.
        if (table.containsKey("ParentReference")) {
            parentReference = table.get("ParentReference");
            table.remove("ParentReference");
        }

        Enumeration e = table.keys();

        // With sortKeys the names are copied into an array and sorted with StringUtils.sort,
        // giving a fixed order; otherwise order follows the Hashtable enumeration.
        if (sortKeys) {
            String[] props = new String[table.size()];
            int j = 0;
            while (e.hasMoreElements())
                props[j++] = (String) e.nextElement();
            String[] names = StringUtils.sort(props);

            for (int i = 0; i < names.length; i++) {

                PropertyInfo prop = table.get(names[i]);

                // On UPDATE, read-only properties are left out unless allowReadOnly is set.
                if (operation == QueryKind.UPDATE && prop.readOnly && !allowReadOnly)
                    continue;

                writeProperty(parentReference, prop, metadata, entityUri, relations);
            }
        } else {
            while (e.hasMoreElements()) {
                PropertyInfo prop = table.get((String) e.nextElement());

                if (operation == QueryKind.UPDATE && prop.readOnly && !allowReadOnly)
                    continue;

                writeProperty(parentReference, prop, metadata, entityUri, relations);
            }
        }

        // Relations go last so their references come after all of the entity's own properties.
        if (relations.size() > 0)
            writeRelations(relations);
    }

    /**
     * Picks the writer for one property: foreign-key or navigation properties first, then
     * properties with children, then collections, where Edm element types go to
     * writeSimpleProperty and any other element type becomes a link, and finally plain values.
     */
    protected void writeProperty(PropertyInfo parentReference, PropertyInfo prop, AbstractJsonOptions metadata,
                                 String entityUri, Hashtable<String, PropertyGroup> relations) throws MetadataException {
        String value = null;

        if (prop.foreignKey || !StringUtils.isNullOrEmpty(prop.navigationNames)) {
            // The string returned by writeKeyValue serves as the entity URI for the navigation
            // handling.
            value = writeKeyValue(entityUri, prop.name);
            writeNavigationProperty(parentReference, prop, value, relations);
        } else if (prop.children != null && prop.children.size() > 0)
            writeNested(prop, metadata, entityUri, relations);
        else if (prop.collection || prop.type.startsWith("#Collection("))
            if (prop.type.indexOf("Edm.") != -1)
                writeSimpleProperty(prop, metadata, entityUri);
        else // writing link to a collection
            writeLink(entityUri, prop);
        else
            writeSimpleProperty(prop, metadata, entityUri);
    }

    /**
     * Writes a single value, a collection of values or an empty value.
     */
    protected void writeSimpleProperty(PropertyInfo prop, AbstractJsonOptions metadata,
            String entityUri) throws MetadataException {

        // Null or empty values skip collection handling; when lookupColumns is set, a copy typed
        // Edm.String is written so the original property's type stays as it was.
        if ((prop.value == null) || (prop.value != null && prop.value.equals(""))) {
            if (!StringUtils.isNullOrEmpty(prop.lookupColumns)) {
                PropertyInfo p = new PropertyInfo();
                prop.copyTo(p);
                p.type = "Edm.String";

                writeValue(entityUri, p);
            } else
                writeValue(entityUri, prop);

            return;
        }

        // Collection types are unwrapped in place, e.g. Collection(Edm.Int32) becomes Edm.Int32 on
        // the caller's property, and the value is split on commas, so 1,2,3 reaches writeArray as
        // three items.
        if (prop.collection || prop.type.startsWith("Collection(") || prop.type.startsWith("#Collection(")) {

            String type = prop.type;
            if (type.indexOf('(') != -1)
                type = type.substring(type.indexOf('(') + 1, type.indexOf(')'));

            prop.type = type;

            String[] items = StringUtils.split(prop.value, true, ',');

            if (items.length == 0) {
                prop.value = items[0];
                writeValue(entityUri, prop);
            } else
                writeArray(entityUri, items, prop);
        } else
            writeValue(entityUri, prop);
    }

    /**
     * Returns the formatted string for that property value, based on the
     * type.
     *
     * @param metadata the metadata
     * @param type the property value type
     * @param value the property value
     * @return the string representing the property value
     */
    protected String formatPropertyValue(AbstractJsonOptions metadata, String type, String value)
            throws MetadataException {

        // Null or empty values are returned unchanged. Only Edm types outside the listed string,
        // binary, duration, numeric and guid types are reformatted; values of non-Edm types or
        // listed types come back as given.
        String v = value;

        if (StringUtils.isNullOrEmpty(value))
            return value;

        if ((StringUtils.isNullOrEmpty(value) || type.startsWith("Edm."))
                && !(type.equals("Edm.String") || type.equals("Edm.Binary") || type.equals("Edm.Duration")
                || type.equals("") || type.equals("Edm.Decimal") || type.equals("Edm.Double")
                || type.equals("Edm.Single") || type.equals("Edm.Guid") || type.equals("Edm.Int16")
                || type.equals("Edm.Int32") || type.equals("Edm.Int64") || type.equals("Edm.SByte")
                || type.equals("Edm.Byte"))) {

            // Booleans are normalized through StringUtils.toBoolean with false as the default and
            // lowercased to true or false; other known types go through ValueFormatter, and any
            // other Edm type raises a data-source error.
            if (metadata.isBoolean(type)) // boolean type
                v = Boolean.valueOf(StringUtils.toBoolean(value, false)).toString().toLowerCase();
            else if (this.metadata.isKnownType(type))
                v = ValueFormatter.format(value, type, this.metadata);
            else
                throw ExceptionFactory
                        .create(ErrorBuilder
                                .builder("The type {0} is not a recognized type. Available types are listed on "
                                        + "http://docs.oasis-open.org/odata/odata/v4.0/errata02/os/complete/part3-csdl/odata-v4.0-errata02-os-part3-csdl-complete.html#_Toc406397943",
                                        type)
                                .setCode(393220).setCategory(ErrorCategory.DATA_SOURCE).build());
        }

        return v;
    }

    /**
     * Writes a single navigation property.
     */
    protected void writeNavigationProperty(PropertyInfo parentReference, PropertyInfo prop, String entityUri,
                                           Hashtable<String, PropertyGroup> relations) throws MetadataException {
        ColumnProperties[] bindRecords = null;

        // Values that hold #temp after the first character or start with <, [ or { are treated as
        // encoded records and parsed by ValueCodec into bind records; non-metadata failures are
        // wrapped in a MetadataException with the original as cause.
        if (prop.value != null && (prop.value.toLowerCase().indexOf("#temp") > 0 || prop.value.indexOf('<') == 0
                || prop.value.indexOf('[') == 0 || prop.value.indexOf('{') == 0)) {
            try {
                bindRecords = ValueCodec.parse(session, prop.value, prop.tableName, prop.name, true, true);
            } catch (Exception e) {
                if (e instanceof MetadataException)
                    throw (MetadataException) e;
                else
                    throw new MetadataException("", StringUtils.getMessage(e), e);
            }
        } else if (!StringUtils.isNullOrEmpty(prop.value) || strictMode && (prop.value == null || prop.value.length() > 0)) {
            // Reached for a non-empty scalar value, and in strictMode also for null, while an
            // empty string never gets here. With lookupColumns set, the value is also written
            // under the parent URI, the entity URI cut at its last slash, e.g. Orders/Customer
            // gives Orders; that URI must contain a slash or substring throws.
            if (!StringUtils.isNullOrEmpty(prop.lookupColumns))
                writeValue(entityUri.substring(0, entityUri.lastIndexOf("/")), prop);

            // With binding on, the value is only grouped into relations and bound after the entity
            // is written, so bindRecords stays null here.
            if (bindEnabled)
                collectRelations(relations, prop, entityUri);
            else {
                // Without binding, a single record is built that sets the first key column of
                // lookupTables, or of navigationNames when that is empty, to the property value.
                String tableName = prop.lookupTables;

                if (StringUtils.isNullOrEmpty(tableName))
                    tableName = prop.navigationNames;

                if (!StringUtils.isNullOrEmpty(tableName)) {
                    TableSchema data = Checks.getTableSchema(serviceContext, tableName);

                    for (int i = 0; i < data.getColumnCount(); i++) {
                        if (data.isKey(i)) {
                            bindRecords = new ColumnProperties[1];
                            bindRecords[0] = new ODataEntity().createRecord();
                            bindRecords[0].set(data.getColumnName(i), prop.value);
                            break;
                        }
                    }
                }
            }
        }

        // With includeLinks and a parent reference, only records whose ParentReference equals the
        // parent's value are kept, copied back into a new array.
        if (includeLinks && parentReference != null && bindRecords != null) {
            ArrayList<ColumnProperties> list = new ArrayList<>();
            for (ColumnProperties record : bindRecords) {
                if (StringUtils.isEqual(record.get("ParentReference"), parentReference.value))
                    list.add(record);
            }
            bindRecords = new ColumnProperties[list.size()];
            for (int i = 0; i < list.size(); i++)
                bindRecords[i] = list.get(i);
        }

        // Null here when the value was empty, was grouped for later binding, or the lookup table
        // had no key column.
        if (bindRecords != null) {
            writeBindings(prop, bindRecords, entityUri);
        }
    }

    /**
     * Writing navigation property references to odata.bind
     */
    protected void writeBindings(PropertyInfo prop, ColumnProperties[] bindRecords, String entityUri)
            throws MetadataException {
        // The comma lists run in parallel: entry i of navigationNames, lookupTables (defaulting to
        // navigationNames) and lookupColumns describes one relation, so the last two must have at
        // least as many entries as names.
        String[] names = StringUtils.split(prop.navigationNames, true, ',');
        String[] lookupTableNames = StringUtils.split(StringUtils.defaultIfEmpty(prop.lookupTables, prop.navigationNames), true, ',');
        String[] lookupColumns = StringUtils.split(prop.lookupColumns, true, ',');

        // A foreign key without lookup columns binds through its own name.
        if (lookupColumns == null && prop.foreignKey)
            lookupColumns = new String[]{prop.name};

        // Without flags each entry stays null, which toBoolean turns into false, so every relation
        // is treated as single-valued.
        String[] collectionFlags = !StringUtils.isNullOrEmpty(prop.collectionFlags)
                ? StringUtils.split(prop.collectionFlags, true, ',')
                : new String[names.length];

        for (int i = 0; i < names.length; i++) {
            writeRelation(lookupTableNames[i], bindRecords, lookupColumns[i],
                    StringUtils.toBoolean(collectionFlags[i], false), entityUri);
        }
    }

    /**
     * Builds odata.bind in the case where we guess to find proper reference.
     */
    protected void writeRelation(String lookupTableName, ColumnProperties[] bindRecords, String lookupColumns,
                                 boolean isCollection, String uri) throws MetadataException {
        // Each record yields either a bind reference or an inline entity: an explicit odata_bind
        // value is used as is, a record holding exactly the key columns becomes a reference built
        // from the table's other:TableHref attribute, and any other record is written as a related
        // entity. References are collected and passed to writeRelationList at the end, even when
        // the list is empty.
        TableInfo lookup = Checks.findTable(serviceContext,lookupTableName, true);
        TableSchema lookupTable = Checks.getTableSchema(serviceContext,lookupTableName);
        Vector<String> bindRefs = new Vector<>();
        int idx = 0;
        for (ColumnProperties record : bindRecords) {
            if (bindEnabled && !StringUtils.isNullOrEmpty(record.getValueAt("odata_bind", 0)))
                bindRefs.add(record.getValueAt("odata_bind", 0));
            else if (bindEnabled && isBindOnly(lookupTable, record)) {
                String entitySetName = lookup.getAttribute("other:TableHref");

                String bindRef = ReferenceFormatter.buildReference(entitySetName, record, lookupTable, version);
                bindRefs.add(bindRef);
            } else {
                String[] cols = record.getNames();
                Hashtable<String, PropertyInfo> values = new Hashtable<>();
                // Only columns present in the lookup schema are kept, with decoded values, keyed
                // by lower-cased column name.
                for (int i = 0; i < cols.length; i++) {
                    String col = cols[i];
                    String val = ValueCodec.decode(record.getValueAt(col, 0));

                    if (lookupTable.hasColumn(col)) {
                        ColumnInfo colInfo = lookupTable.getColumn(col);
                        PropertyInfo prop = new PropertyInfo(colInfo);
                        prop.value = val;
                        values.put(colInfo.getName().toLowerCase(), prop);
                    }
                }

                writeRelatedEntity(idx, uri, isCollection, lookup, lookupTable, values);
            }
            // idx counts every record, including those turned into references, so inline entities
            // keep their position in the collection URI.
            idx++;
        }

        // once collected, we want to write the list of relations
        writeRelationList(bindRefs, isCollection, lookupColumns, uri);
    }

    protected void writeRelatedEntity(int idx, String uri, boolean isCollection, TableInfo tableInfo,
                                      TableSchema tableSchema, Hashtable<String, PropertyInfo> values) throws MetadataException {
        // For collections the URI gets the record position, e.g. Orders with idx 2 gives
        // Orders[2]; single-valued relations reuse the URI as is.
        String entryUri = uri;

        // building the uri (not in all cases)
        if (isCollection)
            entryUri += "[" + idx + "]";

        // Namespace and entity name come from table attributes, falling back to the same property
        // of the first schema column.
        String tableNamespace = StringUtils.defaultIfEmpty(tableInfo.getAttribute("other:schemanamespace"),
                tableSchema.getProperty(0, "other:schemanamespace"));
        String tableName = StringUtils.defaultIfEmpty(tableInfo.getAttribute("other:entityname"),
                tableSchema.getProperty(0, "other:entityname"));
        // The related entity runs through writeEntity, so its own navigation properties are
        // handled the same way.
        writeEntity(values, tableName, tableNamespace, entryUri);
    }

    /**
     * Postpone the writing of the navigation property references, as we can not
     * have those visible from within the entity. Once the writing of the entity
     * is complete, we will invoke a method to write those values back to output
     * stream.
     */
    private void collectRelations(Hashtable<String, PropertyGroup> relations, PropertyInfo prop,
                                  String entityUri) throws MetadataException {
        // Groups properties by lookup field name, so several key parts of one reference land in a
        // single PropertyGroup. Nothing is collected when lookupColumns is set and
        // allowCollections is off; without lookupColumns the property's own name is the field.
        String[] names = StringUtils.split(prop.navigationNames, true, ',');
        String[] fieldNames = StringUtils.split(prop.lookupColumns, true, ',');
        String[] collectionFlags = !StringUtils.isNullOrEmpty(prop.collectionFlags)
                ? StringUtils.split(prop.collectionFlags, true, ',')
                : new String[names.length];
        if (fieldNames != null && !allowCollections)
            return;

        if (fieldNames == null)
            fieldNames = new String[]{prop.name};

        // A foreign key with a lookup table is swapped for a property built from that table's
        // first key column carrying the same value, so the reference uses the target's key name
        // and type.
        if (names.length > 0 && prop.foreignKey && !StringUtils.isNullOrEmpty(prop.lookupTables)) {
            ColumnInfo[] cols = Checks.getColumns(serviceContext, prop.lookupTables);
            for (ColumnInfo col : cols) {
                if (col.isKey()) {
                    PropertyInfo keyProp = new PropertyInfo(col);
                    keyProp.value = prop.value;
                    prop = keyProp;
                    break;
                }
            }
        }
        // With navigation names the group URI is the parent URI, the entity URI cut at its last
        // slash.
        String propUri = entityUri;
        if (names.length > 0) {
            propUri = entityUri.substring(0, entityUri.lastIndexOf("/"));
        }

        // The loop stops at the shortest of the three lists; flags default to false as in
        // writeBindings.
        for (int i = 0; i < names.length && i < fieldNames.length && i < collectionFlags.length; i++) {
            if (relations.containsKey(fieldNames[i])) {
                PropertyGroup rel = relations.get(fieldNames[i]);
                rel.properties.add(prop);
                // An existing group takes the extra key part, and its URI is replaced by the
                // latest one.
                rel.uri = propUri;
            } else {
                PropertyGroup rel = new PropertyGroup(names[i], fieldNames[i],
                        StringUtils.toBoolean(collectionFlags[i], false));
                rel.properties.add(prop);
                rel.uri = propUri;
                relations.put(fieldNames[i], rel);
            }
        }
    }

    /**
     * Each group becomes one record holding odata_bind, which writeRelation uses as is whenever
     * that string is not empty.
     */
    private void writeRelations(Hashtable<String, PropertyGroup> relations) throws MetadataException {
        Enumeration<String> e = relations.keys();
        while (e.hasMoreElements()) {
            PropertyGroup spec = relations.get(e.nextElement());
            ColumnProperties[] bindRecords = buildBindReference("", spec.tableName, spec.properties);
            writeRelation(spec.tableName, bindRecords, spec.fieldName, spec.collection, spec.uri);
        }
    }

    /**
     * Builds a single record whose odata_bind holds a key path such as /Customers(key) with the
     * empty service root passed by writeRelations, or /Table(A=...,B=...) for several keys, each
     * key formatted by KeyFormatter with the table and key names URL-encoded.
     */
    protected ColumnProperties[] buildBindReference(String serviceRoot, String lookupTableName,
                                                    ArrayList<PropertyInfo> props) throws MetadataException {
        if (StringUtils.isNullOrEmpty(lookupTableName))
            throw ExceptionFactory.create(ErrorBuilder
                    .builder("Unable to build a bind reference to the related entity. ", "InsertUpdate")
                    .setCategory(ErrorCategory.SQL).setCode(393220).build());

        StringBuilder bindRef = new StringBuilder();
        ColumnProperties[] result = new ColumnProperties[1];
        result[0] = new ODataEntity().createRecord();

        boolean first = true;
        int idx = 0;
        // keyCount counts keys that are neither empty nor the text null, so the closing
        // parenthesis follows the last usable key.
        long keyCount = props.stream().filter(p -> !StringUtils.isNullOrEmpty(p.value) && !StringUtils.isEqual(p.value, "null")).count();

        for (PropertyInfo key : props) {
            // In strictMode a null key on a single-key relation writes the literal null; with
            // several keys it throws.
            if (strictMode && (key.value == null || StringUtils.isEqual(key.value, "null"))) {
                if (props.size() > 1)
                    throw ExceptionFactory.create("Updating relations with multiple keys is not supported when one of the keys is set to null!");
                else {
                    bindRef.append("null");
                    continue;
                }
            }

            // Outside strictMode empty and null keys are skipped; if all are skipped, odata_bind
            // is an empty string.
            if (StringUtils.isNullOrEmpty(key.value) || StringUtils.isEqual(key.value, "null"))
                continue;

            // A value starting with a slash is taken as a path already, so neither prefix nor
            // closing parenthesis is added.
            if (!key.value.startsWith("/") && first)
                bindRef.append(serviceRoot + "/" + StringUtils.urlEncode(lookupTableName) + "(");

            // Key names are written only for composite keys; a single key writes the bare
            // formatted value.
            bindRef.append(first ? "" : ",").append((props.size() > 1
                                                             ? StringUtils.urlEncode(key.name) + "="
                                                             : "") + KeyFormatter.formatKey(key.type, key.value, version, "", false, "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd", "HH:mm:ss", "", true));

            first = false;
            idx++;

            // Example: keys A=1, B empty, C=2 give keyCount 2, so the parenthesis closes after C
            // even though B was skipped.
            if (!key.value.startsWith("/") && idx == keyCount)
                bindRef.append(")");
        }

        result[0].set("odata_bind", bindRef.toString());
        return result;
    }

    /**
     * Checks if the record holds exactly the key columns of the entity schema.
     *
     * @param schema the entity schema
     * @param record the entity data
     * @return boolean (true if only returned all the keys)
     * @throws MetadataException
     */
    protected boolean isBindOnly(TableSchema schema, ColumnProperties record) throws MetadataException {

        // True only when every key column appears exactly once and no non-key column of the schema
        // appears at all; record columns unknown to the schema are ignored, and a schema without
        // columns yields true.
        boolean isBindOnly = true;

        for (ColumnInfo col : schema.getColumns()) {
            if (col.isKey() && record.getCount(col.getName()) != 1) {
                isBindOnly = false;
                break;
            } else if (!col.isKey() && record.getCount(col.getName()) >= 1) {
                isBindOnly = false;
                break;
            }
        }

        return isBindOnly;
    }

    public abstract void writeTypedValue(String entityUri, String fieldName, String value)
            throws MetadataException;

    public abstract void writeValue(String entityUri, PropertyInfo prop) throws MetadataException;

    public abstract void writeLink(String entityUri, PropertyInfo prop) throws MetadataException;

    /**
     * Its result is used by writeProperty as the entity URI for navigation handling.
     */
    public abstract String writeKeyValue(String entityUri, String fieldName);

    protected abstract void writeArray(String entityUri, String[] items, PropertyInfo prop) throws MetadataException;

    protected abstract void writeNested(PropertyInfo prop, AbstractJsonOptions metadata, String entityUri,
                                        Hashtable<String, PropertyGroup> relations) throws MetadataException;

    /**
     * Receives the bind references collected by writeRelation, possibly none.
     */
    protected abstract void writeRelationList(Vector<String> bindRefs, boolean isCollection, String theirFieldName,
                                              String entityUri) throws MetadataException;

    /**
     * Called after each full batch, before serialize returns it.
     */
    public abstract void flush();

    /**
     * Base URI of written entities; in cursor mode row indices are appended to it.
     */
    public abstract String getEntitySetName();

    /**
     * serialize returns this value, so a subclass that does not override it makes every serialize
     * call throw.
     */
    @Override
    public String toString() {
        throw new RuntimeException("Method can not be called directly. Should be implemented!");
    }
    public void checkNotClosed() {
        if (closed)
            throw new RuntimeException("This instance is closed and can not be reused!");

    }


    /**
     * True only between batches, when serialize returned early with a fetched row still pending.
     */
    public boolean isOpen() {
        return hasPending && !closed;
    }

    /**
     * Closes the converter first, then drops references and marks the instance closed so
     * checkNotClosed rejects reuse; writer, baseUrl and the flags are kept.
     */
    protected void close() {
        writer.close();

        metadata = null;
        operation = QueryKind.UNKNOWN;
        entityCache = null;
        session = null;
        converter = null;
        config = null;
        cursor = null;
        serviceContext = null;
        context = null;
        hasPending = false;
        closed = true;

    }

    /**
     * Collects settings for a writer and picks its subclass by content type.
     */
    public static final class Builder {

        private final AbstractJsonOptions metadata;
        private final String contentType;
        private final Session session;
        private final Connection2 serviceContext;
        private Reader reader;
        private Processor converter;

        private final QueryText config;
        private final QueryKind operation;

        private Hashtable<String, PropertyInfo> entityCache;
        private double version;
        private boolean skipTypeAnnotation;
        private boolean sortKeys;
        private boolean allowReadOnly;
        private boolean includeLinks;
        private boolean useNavigation = false;
        private boolean allowCollections;
        private boolean bindEnabled = true;
        private boolean strictMode = false;
        private String serviceRoot;

        private int maxEntries = 200;
        private Callback context;
        private EntityConverter writer;

        /**
         * Opens a reader and a Processor on the statement's table when a session exists and a
         * table name is found; otherwise both stay null and the writer later works without a
         * cursor. Failures are wrapped by ExceptionFactory.
         */
        public Builder(AbstractJsonOptions metadata, String contentType, Connection2 serviceContext, QueryText config)
        throws MetadataException {
            this.metadata = metadata;
            this.contentType = contentType;
            this.serviceContext = serviceContext;
            this.session = this.serviceContext.getSession();
            this.config = config;
            this.operation = this.config.getKind();
            String name = Checks.getTableName(this.config.getStatement());
            if (session != null && !StringUtils.isNullOrEmpty(name)) {
                try {
                    this.reader = session.openReader(TableName.parse(name).build());
                    this.converter = new Processor(reader, this.config, this.serviceContext);
                } catch (Exception e) {
                    throw ExceptionFactory.wrap(e);
                }
            }
        }

        /**
         * application/atom+xml selects the Atom writer; any other content type selects the JSON
         * writer.
         */
        public BaseEntityWriter build() {
            if (StringUtils.isEqual(contentType, "application/atom+xml"))
                return new ODataAtomWriter(this);
            else
                return new ODataJsonWriter(this);
        }

        public Builder setServiceRoot(String serviceRoot) {
            this.serviceRoot = serviceRoot;
            return this;
        }

        public Builder setIncludeLinks(boolean flag) {
            this.includeLinks = flag;
            return this;
        }

        public Builder setStrictMode(boolean flag) {
            this.useNavigation = flag;
            return this;
        }

        public Builder setBindEnabled(boolean flag) {
            this.bindEnabled = flag;
            return this;
        }

        public Builder setAllowReadOnly(boolean flag) {
            this.allowCollections = flag;
            return this;
        }

        public Builder setContext(Callback context) {
            this.context = context;
            return this;
        }

        /**
         * The default 0.0 selects the pre-4.0 namespace.
         */
        public Builder setVersion(double version) {
            this.version = version;
            return this;
        }

        public Builder setSkipTypeAnnotation(boolean flag) {
            this.skipTypeAnnotation = flag;
            return this;
        }

        /**
         * Lets read-only properties be written on UPDATE.
         */
        public Builder setWriteReadOnly(boolean flag) {
            this.allowReadOnly = flag;
            return this;
        }

        public Builder setSortKeys(boolean flag) {
            this.sortKeys = flag;
            return this;
        }

        /**
         * Zero or less writes no rows: the loop in serialize never runs and the writer closes at
         * once.
         */
        public Builder setMaxEntries(int maxEntries) {
            this.maxEntries = maxEntries;
            return this;
        }

    }

}
