package AltaVia;

import java.util.Properties;

/**
 * The type names a dialect is configured with (DriverProvider.getTypeSettings): each native name with its
 * java.sql.Types code.
 */
public class StandardTypeMapping extends TypeMapping {

	public void configure(Properties settings) {
		for (String name : settings.stringPropertyNames()) {
			types.put(name.toUpperCase(), Integer.valueOf(settings.getProperty(name).trim()));
		}
	}
}
