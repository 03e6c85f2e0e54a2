package AltaVia;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Types;

/**
 * Encodes a result for a client of the remoting server as a MySQL text result set: the column count, a column
 * definition per column, EOF, a packet per row, EOF; an error as an ERR packet. Each packet is a 3-byte length
 * (least significant first), the session's next sequence number and the payload.
 */
final class RowEncoder
{
	/** The bytes a row buffer starts with when the server's settings give none. */
	static final int DEFAULT_BUFFER_SIZE = 65536;

	private static final int NOT_NULL_FLAG = 1, PRI_KEY_FLAG = 2, BINARY_FLAG = 128, AUTO_INCREMENT_FLAG = 512;
	private static final int BINARY_CHARSET = 63;
	private static final int SERVER_MORE_RESULTS_EXISTS = 8;

	private RowEncoder()
	{
	}

	/** What the rows of one result share while they are encoded. */
	static final class StreamingContext
	{
		final Charset charset;
		final ValueFormatter formatter = ValueFormatter.DEFAULT.create();

		StreamingContext(Charset charset)
		{
			this.charset = charset;
		}
	}

	/**
	 * The packet that starts a result set: the number of columns.
	 *
	 * @param trailer bytes sent after the count (such as MariaDB's metadata flag); null for none
	 */
	static byte[] encodeColumnMetadata(ByteArrayOutputStream buf, WireProtocol protocol, int columnCount, byte[] trailer)
	{
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		writeLength(payload, columnCount);
		if (trailer != null)
			payload.write(trailer, 0, trailer.length);
		return packet(buf, protocol, payload);
	}

	/**
	 * The definition of a column (Protocol::ColumnDefinition41).
	 *
	 * @param name        the name the client is shown; the column's own name goes as the original name
	 * @param withDefault true to add the column's default value, as an answer to COM_FIELD_LIST has it
	 */
	static byte[] encodeColumn(ByteArrayOutputStream buf, WireProtocol protocol, ColumnInfo column, String name,
		boolean withDefault, Charset charset)
	{
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		writeText(payload, "def", charset);
		writeText(payload, column.getSchema(), charset);
		writeText(payload, column.getTableName(), charset);
		writeText(payload, column.getTableName(), charset);
		writeText(payload, name, charset);
		writeText(payload, column.getName(), charset);
		payload.write(0x0c);
		int type = mysqlType(column.getDataType());
		boolean binary = column.getByteLength() >= 0;
		writeInt(payload, binary ? BINARY_CHARSET : charsetId(charset), 2);
		writeInt(payload, column.getPrecision() > 0 ? column.getPrecision() : column.getColumnSize(), 4);
		payload.write(type);
		writeInt(payload, (column.isNullable() ? 0 : NOT_NULL_FLAG) | (column.isKey() ? PRI_KEY_FLAG : 0)
			| (binary ? BINARY_FLAG : 0) | (column.isAutoIncrement() ? AUTO_INCREMENT_FLAG : 0), 2);
		payload.write(type == 246 || type == 4 || type == 5 ? column.getScale() : 0);
		writeInt(payload, 0, 2);
		if (withDefault)
		{
			if (column.getDefaultValue() == null)
				payload.write(0xfb);
			else
				writeText(payload, column.getDefaultValue(), charset);
		}
		return packet(buf, protocol, payload);
	}

	/**
	 * The EOF packet after the column definitions or the rows.
	 *
	 * @param endOfAll false when more results of the same command follow (the status then says so)
	 */
	static byte[] encodeDone(ByteArrayOutputStream buf, WireProtocol protocol, int warnings, int status,
		boolean endOfAll)
	{
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(0xfe);
		writeInt(payload, warnings, 2);
		writeInt(payload, endOfAll ? status : status | SERVER_MORE_RESULTS_EXISTS, 2);
		return packet(buf, protocol, payload);
	}

	/**
	 * The packet of a row: each value as length-coded text (bytes for binary values), NULL as 0xfb.
	 *
	 * @param row the row held in memory; -1 for the current row of a streaming result
	 */
	static void encodeRow(RowBuffer buffer, RowBatch batch, int row, Charset charset, StreamingContext context)
		throws Exception
	{
		for (int i = 0; i < batch.getColumnCount(); i++)
		{
			Object value = row < 0 ? batch.getValue(i) : batch.getValue(row, i);
			if (value == null)
			{
				buffer.write(0xfb);
				continue;
			}
			byte[] bytes = toBytes(value, context);
			ByteArrayOutputStream length = new ByteArrayOutputStream();
			writeLength(length, bytes.length);
			buffer.write(length.toByteArray(), 0, length.size());
			buffer.write(bytes, 0, bytes.length);
		}
		buffer.finish();
	}

	/** The packet of a row held in memory. */
	static void encodeCachedRow(RowBuffer buffer, RowBatch batch, int row, Charset charset) throws Exception
	{
		encodeRow(buffer, batch, row, charset, new StreamingContext(charset));
	}

	/** The ERR packet of an error. */
	static byte[] encodeError(WireProtocol protocol, ServerError error, Charset charset)
	{
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(0xff);
		writeInt(payload, error.code, 2);
		payload.write('#');
		byte[] state = (error.sqlState + "00000").substring(0, 5).getBytes(StandardCharsets.US_ASCII);
		payload.write(state, 0, 5);
		byte[] message = String.valueOf(error.message).getBytes(charset);
		payload.write(message, 0, message.length);
		return packet(new ByteArrayOutputStream(), protocol, payload);
	}

	private static byte[] toBytes(Object value, StreamingContext context) throws Exception
	{
		if (value instanceof byte[])
			return (byte[]) value;
		if (value instanceof Blob)
			return ((Blob) value).getBytes(1, (int) ((Blob) value).length());
		if (value instanceof InputStream)
			return ((InputStream) value).readAllBytes();
		if (value instanceof Clob)
			value = ((Clob) value).getSubString(1, (int) ((Clob) value).length());
		else if (value instanceof Boolean)
			value = ((Boolean) value) ? "1" : "0";
		return context.formatter.format(value).getBytes(context.charset);
	}

	/** MySQL's type of a java.sql.Types type. */
	private static int mysqlType(int sqlType)
	{
		switch (sqlType)
		{
			case Types.BIT: case Types.BOOLEAN: case Types.TINYINT: return 1;
			case Types.SMALLINT: return 2;
			case Types.INTEGER: return 3;
			case Types.REAL: return 4;
			case Types.FLOAT: case Types.DOUBLE: return 5;
			case Types.BIGINT: return 8;
			case Types.DATE: return 10;
			case Types.TIME: return 11;
			case Types.TIMESTAMP: return 12;
			case Types.DECIMAL: case Types.NUMERIC: return 246;
			case Types.LONGVARBINARY: case Types.BLOB:
			case Types.LONGVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB: return 252;
			case Types.CHAR: case Types.NCHAR: case Types.BINARY: return 254;
			default: return 253;
		}
	}

	/** MySQL's collation id of a charset: its default collation. */
	private static int charsetId(Charset charset)
	{
		switch (charset.name())
		{
			case "ISO-8859-1": return 8;
			case "US-ASCII": return 11;
			case "UTF-16BE": return 54;
			default: return 33;
		}
	}

	private static byte[] packet(ByteArrayOutputStream buf, WireProtocol protocol, ByteArrayOutputStream payload)
	{
		writeInt(buf, payload.size(), 3);
		buf.write(protocol.nextSequence());
		buf.write(payload.toByteArray(), 0, payload.size());
		return buf.toByteArray();
	}

	/** A length-coded integer: one byte below 251, else 0xfc, 0xfd or 0xfe and 2, 3 or 8 bytes. */
	private static void writeLength(ByteArrayOutputStream out, long n)
	{
		if (n < 251)
			out.write((int) n);
		else if (n < 0x10000)
		{
			out.write(0xfc);
			writeInt(out, n, 2);
		}
		else if (n < 0x1000000)
		{
			out.write(0xfd);
			writeInt(out, n, 3);
		}
		else
		{
			out.write(0xfe);
			writeInt(out, n, 8);
		}
	}

	/** Length-coded text; null as empty text. */
	private static void writeText(ByteArrayOutputStream out, String text, Charset charset)
	{
		byte[] bytes = text == null ? new byte[0] : text.getBytes(charset);
		writeLength(out, bytes.length);
		out.write(bytes, 0, bytes.length);
	}

	/** n bytes of value, least significant first. */
	private static void writeInt(ByteArrayOutputStream out, long value, int n)
	{
		for (int i = 0; i < n; i++)
			out.write((int) (value >>> (8 * i)) & 0xff);
	}
}
