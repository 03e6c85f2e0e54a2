package AltaVia;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Writes one RowBatch to the session output in this order: column metadata, one entry per column,
 * a done token, the rows, an optional error, and a closing done token.
 */
final class BatchWriter extends ServerTask
{
	private final ServerListener listener;
	private final RowBatch batch;
	private final boolean endOfStream;
	private long rowCount;

	public BatchWriter(ServerListener listener, ServerSession state,
		RowBatch batch, boolean endOfStream)
	{
		super(state);
		this.listener = listener;
		this.batch = batch;
		this.endOfStream = endOfStream;
		this.rowCount = 0;
	}

	@Override
	public void execute()
		throws RuntimeException
	{
		try
		{
			writeData(this.batch, this.endOfStream, this.session.getCharset());
		}
		catch (MetadataException ex)
		{
			// A MetadataException is reported to the client as an error response rather than
			// rethrown. Other exceptions are rethrown unchecked.
			if (listener != null)
				listener.onError(0, this.session.getSessionId(),
					RollingFileLogger.stackTraceToString(ex));

			//now it is time to throw this error
			new ErrorResponse(this.session,
				ServerError.GENERAL_ERROR.withMessage(StringUtils.getMessage(ex))).send();
			return;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(StringUtils.getMessage(ex), ex);
		}
		finally
		{
			// The batch is released whether or not writing succeeded.
			this.batch.release();
		}
	}

	protected void writeData(RowBatch batch, boolean fEndOfAllBatchesInCurrentCall,
		Charset connectionCharset)
		throws Exception
	{
		Exception sendEx = null;
		
		OutputStream output = this.session.getOutput();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		//column meta data
		byte[] bytestream = RowEncoder.encodeColumnMetadata(buf, session.getProtocol(), batch.getColumnCount(), null);
		output.write(bytestream, 0, bytestream.length);
		// buf is reused for every encoding, so it must be reset after each write or old bytes
		// would carry into the next one.
		buf.reset();
		//Start writing data
		RowEncoder.StreamingContext streamingContext = new RowEncoder.StreamingContext(connectionCharset);
		for(int i = 0; i < batch.getColumnCount(); i++)
		{
			ColumnInfo curColumn = batch.getColumn(i);
			String columnName = batch.getColumnName(i);
			if(batch.hasSchema())
				columnName = batch.getSchema().getColumns()[i].getName();
			bytestream = RowEncoder.encodeColumn(buf, session.getProtocol(), curColumn, columnName, false, connectionCharset);
			output.write(bytestream, 0, bytestream.length);
			buf.reset();
		}
		//whenever we hit it, this means we have to send now if needed.
		bytestream = RowEncoder.encodeDone(buf, session.getProtocol(), 0, 0, fEndOfAllBatchesInCurrentCall);
		output.write(bytestream, 0, bytestream.length);
		buf.reset();
		//Loop through the result data and generate rows. Send the rows as buffers are filled up.
		int maxMemoryInBytes = this.session.getServer().config.getInt(ServerOptions.WRITE_BUFFER_SIZE, RowEncoder.DEFAULT_BUFFER_SIZE);
		RowBuffer wrtBuffer = new RowBuffer(maxMemoryInBytes, this.session);
		if(batch.isStreaming())
		{
			//Use on-demand streaming.
			while(this.session.isOpen() && batch.next())
			{
				wrtBuffer.start(session.getProtocol());
				try
				{
					RowEncoder.encodeRow(wrtBuffer, batch, -1, connectionCharset, streamingContext);
				} catch(Exception e)
				{
					if(listener != null)
						listener.onError(0, this.session.getSessionId(),
							StringUtils.getMessage(e));
					
					// On an encoding failure, the failed row's buffer is not written and not
					// counted. The loop stops, and an error packet (1049, "42000") follows the
					// rows.
					sendEx = e;
					break;
				}
				finally
				{
					//Stream the row.
					if (sendEx == null)
					{
						output.write(wrtBuffer.getBytes(), 0, wrtBuffer.getLength());
						wrtBuffer.reset();
						rowCount++;
					}
				}
			}
		} else
		{
			//cached results are read directly from memory
			for(int i = 0; i < batch.getRowCount(); i++)
			{
				wrtBuffer.start(session.getProtocol());
				RowEncoder.encodeCachedRow(wrtBuffer, batch, i, connectionCharset);
				output.write(wrtBuffer.getBytes(), 0, wrtBuffer.getLength());
				wrtBuffer.reset();
			}

			// Cached batches count all their rows at once after the loop.
			rowCount = batch.getRowCount();
		}
		
		if (sendEx != null)
		{
			// Send the exception to the client as an error message
			byte[] error = RowEncoder.encodeError(session.getProtocol(), new ServerError(1049, "42000", StringUtils.getMessage(sendEx)), this.session.getCharset());
			output.write(error, 0, error.length);
		}

		//whenever we hit it, this means we have to send now if needed.
		bytestream = RowEncoder.encodeDone(buf, session.getProtocol(), 0, 0, fEndOfAllBatchesInCurrentCall);
		output.write(bytestream, 0, bytestream.length);
	}

	@Override
	public long getRowsWritten()
	{
		return rowCount;
	}
}
