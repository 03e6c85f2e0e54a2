package AltaVia;

import java.util.LinkedHashMap;

/**
 * The JSON body of a row's request: member names and values (String, BigDecimal, Boolean or null), in order.
 */
public class RequestBody extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	public String getText() {
		return JsonWriter.write(this);
	}
}
