package AltaVia;

import java.util.LinkedHashMap;

/**
 * Column names and values of a row, in order, such as the key values of a row (Checks.buildParameters).
 */
public class ColumnCollection extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;
}
