package AltaVia;

import java.util.Hashtable;

/**
 * The entities Dynamics365MetadataParser collects when it does not stream them, by logical name.
 */
public class EntityRegistry {
	public final Hashtable<String, EntityInfo> entities = new Hashtable<String, EntityInfo>();
}
