package AltaVia;

/**
 * Callback interface for the parser.
 *
 */
public interface ParserCallback {

	void onData(byte[] schemaBytes, String schemaContext, long streamPosition, int bytesParsed);

	void onSchemaIds(String schemaIds[], boolean schemaOverrides[]);

	void onEntry(String name, int start, int end, String value, boolean flags[]);

	/**
	 * Unlike onError, which carries only the code, this also passes a flag array.
	 */
	void onErrorCode(int errorCode, boolean flag[]);

	/**
	 * @param errorCode - Error code.
	 */
	void onError(int errorCode);

}
