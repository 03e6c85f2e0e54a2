/*
 * Extends ScriptWriter with calls that emit typed values, comments, path-keyed entries and
 * references, each carrying its own type code; implementations decide the emitted form.
 */
package AltaVia;

public interface ValueWriter extends ScriptWriter
{
	void writeValue(int valueType, String value);

	void writeNamedValue(String name, int valueType, String value);

	void writeComment(int scriptType, String comment);

	void writeEntry(int type, String path, String key, String execute, String reason);

	void writeEntryArray(int type, String path, String name, String executeFunc, String[] values);

	void writeBinaryEntry(int type, String path, String key, String value, long binary_len, int binary_type, byte[] binary_value);

	void writeRef(int scriptType, String computerName, String parentPath, String exportPath);
}
