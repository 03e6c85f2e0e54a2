package AltaVia;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * How the values of a column are encoded: the charset of its text and the fewest and most bytes one character takes.
 */
class ColumnCodec {
	static final Charset DEFAULT_FORMAT = StandardCharsets.UTF_8;

	protected final Charset format;
	protected final int minBytesPerChar;
	protected final int maxBytesPerChar;

	ColumnCodec(Charset format, int minBytesPerChar, int maxBytesPerChar) {
		this.format = format;
		this.minBytesPerChar = minBytesPerChar;
		this.maxBytesPerChar = maxBytesPerChar;
	}
}
