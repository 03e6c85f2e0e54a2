package AltaVia;

/**
 * Escapes a name for writing between quotes: each closing quote in it is doubled.
 */
public final class IdentifierEscaper {

	private IdentifierEscaper() {
	}

	/** The name with each close quote doubled; the open quote is not escaped (it may stand in a name). */
	public static String escape(String name, String open, String close) {
		return name == null || StringUtils.isNullOrEmpty(close) ? name : name.replace(close, close + close);
	}
}
