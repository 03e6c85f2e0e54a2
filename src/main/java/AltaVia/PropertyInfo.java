package AltaVia;

import java.util.Hashtable;

/**
 * A property of an OData entity as the entity writers write it (BaseEntityWriter): its name, Edm type and value,
 * and for a navigation column the entity set it binds to. EntityConverter builds them from a statement's values:
 * it files each under its key (a part of a dotted name, or the name) with its resolved type (typeName), nesting
 * the parts of complex types in children, and names the tree it hands over by them (see named).
 */
public class PropertyInfo {
	public String name;
	public String key;
	/** The Edm type, such as Edm.String, or a complex or collection type. */
	public String type;
	public String typeName;
	/** The type of a value that names no column, as the statement gives it (such as VARCHAR). */
	public String rawType;
	public String typeDetails;
	public String value;
	public String defaultValue;
	public String tableName;
	public boolean computed;
	public boolean keyField;
	public boolean readOnly;
	public boolean collection;
	public boolean prefixed;
	/** True for a navigation column: its value is a key of the table it leads to (lookupTables). */
	public boolean foreignKey;
	/** The entity sets the navigation binds to, comma-separated. */
	public String navigationNames;
	public String lookupColumns;
	/** The tables the navigation leads to, comma-separated. */
	public String lookupTables;
	/** For each navigation, whether it leads to a collection. */
	public String collectionFlags;
	public Hashtable<String, PropertyInfo> children;

	public PropertyInfo() {
	}

	/**
	 * The property of a column: named by its internal (OData) name, typed by its internal type; a navigation
	 * column (other:isnavigation) binds to its entity set (other:navigationentityset) of its table
	 * (other:navgationreftable).
	 */
	public PropertyInfo(ColumnInfo column) {
		name = StringUtils.defaultIfEmpty(column.getProperty("other:internalcolumnname"), column.getName());
		type = typeName = StringUtils.defaultIfEmpty(column.getProperty("other:internaldatatype"), "Edm.String");
		defaultValue = column.getDefaultValue();
		tableName = column.getTableName();
		computed = StringUtils.parseBoolean(column.getProperty("other:iscomputed"), false);
		keyField = column.isKey();
		readOnly = column.isReadOnly();
		foreignKey = StringUtils.parseBoolean(column.getProperty("other:isnavigation"), false);
		if (foreignKey) {
			navigationNames = column.getProperty("other:navigationentityset");
			lookupTables = column.getProperty("other:navgationreftable");
			collectionFlags = column.getProperty("other:naviscollection");
		}
	}

	public void copyTo(PropertyInfo p) {
		p.name = name;
		p.key = key;
		p.type = type;
		p.typeName = typeName;
		p.rawType = rawType;
		p.typeDetails = typeDetails;
		p.value = value;
		p.defaultValue = defaultValue;
		p.tableName = tableName;
		p.computed = computed;
		p.keyField = keyField;
		p.readOnly = readOnly;
		p.collection = collection;
		p.prefixed = prefixed;
		p.foreignKey = foreignKey;
		p.navigationNames = navigationNames;
		p.lookupColumns = lookupColumns;
		p.lookupTables = lookupTables;
		p.collectionFlags = collectionFlags;
		p.children = children;
	}

	/** Names each property of the tree as it is filed (its key) with its resolved type, as the writers read them. */
	public static void named(Hashtable<String, PropertyInfo> properties) {
		for (PropertyInfo property : properties.values()) {
			property.name = property.key;
			property.type = property.typeName;
			if (property.children != null)
				named(property.children);
		}
	}
}
