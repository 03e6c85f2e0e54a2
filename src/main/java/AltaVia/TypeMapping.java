package AltaVia;

import java.util.HashMap;
import java.util.Map;

/**
 * How a dialect names the SQL types: each native type name (upper case) with its java.sql.Types code.
 */
public abstract class TypeMapping {
	protected final Map<String, Integer> types = new HashMap<String, Integer>();
}
