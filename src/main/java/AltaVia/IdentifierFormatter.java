package AltaVia;

import java.util.HashMap;

/**
 * Turns a name built in a buffer into the String a table or column is named by; equal names share one String.
 */
public class IdentifierFormatter {
	private final HashMap<String, String> names = new HashMap<String, String>();

	public String format(StringBuilder name) {
		String text = name.toString();
		String known = names.putIfAbsent(text, text);
		return known == null ? text : known;
	}
}
