package AltaVia;

import java.util.LinkedHashMap;

/**
 * The headers of a row's request, by name, in order.
 */
public class RequestHeaders extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;
}
