package AltaVia;

public interface ValueWriter extends WriterBase
{
	void writeValue(int nTab, String value);

	void writeNamedValue(String name, int nTab, String value);

	void writeComment(int nTab, String value);

	void writeEntry(int indent, String name, String id, String type, String subType);

	void writeEntryArray(int indent, String name, String id, String type, String[] subTypes);

	void writeBinaryEntry(int indent, String name, String id, String type, long size, int firstBinLines, byte[] bytes);

	void writeRef(int indent, String name, String id, String refId);
}
