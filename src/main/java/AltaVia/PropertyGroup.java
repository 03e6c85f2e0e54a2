package AltaVia;

import java.util.ArrayList;

/**
 * The key properties that bind one navigation of an entity (BaseEntityWriter collects them while it writes the
 * entity and writes the binding after it): the entity set bound to, the navigation's field and the entity's path.
 */
public class PropertyGroup {
	public final String tableName;
	public final String fieldName;
	public final boolean collection;
	public final ArrayList<PropertyInfo> properties = new ArrayList<PropertyInfo>();
	public String uri;

	public PropertyGroup(String tableName, String fieldName, boolean collection) {
		this.tableName = tableName;
		this.fieldName = fieldName;
		this.collection = collection;
	}
}
