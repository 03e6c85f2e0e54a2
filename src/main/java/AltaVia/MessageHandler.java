/*
 * Callback interface for reporting errors, warnings and info with a severity, named flag sets,
 * column description records and raw data blocks.
 */
package AltaVia;

public interface MessageHandler extends java.util.EventListener {
	void onError(int severity, String message);
	void onWarning(int severity, String message);
	void onInfo(int severity, String message);
	void onFlags(String name, boolean[] enabled);
	void onRecord(String tableName, String columnName, String dataType, String length, String scale, boolean nullable);
	void onBlock(int loopIndex, long recordSize, int blockCount, byte[] block);
}
