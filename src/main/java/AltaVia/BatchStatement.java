/*
 * Turns an UPDATE, INSERT, DELETE or UPSERT statement into OData-style batch requests. It picks
 * the statement and batch size, finds the target container, and runs a select for the statement's
 * rows. Then it works out which fields go in each body. Rows are written as parts of a change set,
 * and a change set is sent and its results applied whenever it holds batchSize parts or the rows
 * run out. Finally, temporary tables named in row values are dropped. Subclasses can set the
 * content type, add post-processing and add per-part headers.
 */
package AltaVia;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class BatchStatement extends TableState implements ProviderMarker
{
	protected SqlStatement statement;

	protected boolean finished = false;
	/**
	 * Turned off for DELETE, so those parts have no body and no Content-Type or accept header.
	 */
	protected boolean sendBody = true;
	protected int batchSize = 0;
	protected Hashtable<String, FieldMapping> fieldMappings = new Hashtable<String, FieldMapping>();
	protected Hashtable<String, String> valueMappings = new Hashtable<String, String>();
	protected BindingList bindings = new BindingList();

	protected EntityMetadata containerInfo;

	private int etagIndex = -1;
	private boolean hasTestFile;
	private String batchTableHref;
	/**
	 * Zero means the service sets no limit, and the connection's BatchSize is used as given.
	 */
	protected int maxBatchSize = 0; //max batch size
	/**
	 * Prepares the state and then runs {@link #onExecute}.
	 *
	 * @param metadataWriter vehicle for writing data
	 * @throws MetadataException error generating or processing the state
	 */
	@Override
	public void execute(MetadataTableWriter metadataWriter)
		throws MetadataException
	{
		// The base prepare must run before onExecute, which reads the connection, params and
		// writer that it sets up.
		prepare(metadataWriter);
		onExecute(metadataWriter);
	}

	public void onExecute(MetadataTableWriter metadataWriter)
		throws MetadataException
	{
		prepareStatement(metadataWriter, ((QueryText)metadataWriter.getObject("query")).getKind());
		executeBatch(metadataWriter);
	}

	protected void prepareStatement(MetadataTableWriter metadataWriter, QueryKind queryKind)
		throws MetadataException
	{
		this.writer = metadataWriter;
		QueryText statementObject = (QueryText)metadataWriter.getObject("query");
		// Any statement kind other than these four is rejected before a batch size or container is
		// resolved.
		if(queryKind == QueryKind.UPDATE)
			statement = statementObject.getUpdate();
		else if(queryKind == QueryKind.INSERT)
			statement = statementObject.getInsert();
		else if(queryKind == QueryKind.DELETE)
		{
			statement = statementObject.getDelete();
			sendBody = false;
		}
		else if(queryKind == QueryKind.UPSERT)
			statement = statementObject.getUpsert();
		else
			throw ExceptionFactory.create("Statement type not supported.");

		// The container is resolved after the statement is chosen because it uses the target
		// table's catalog, schema and options.
		batchSize = resolveBatchSize();
		containerInfo = resolveContainer(connection, metadataWriter, params, statement.getTable().getCatalog(), statement.getTable().getSchema(), statement.getOptions(), true);
	}

	/**
	 * Returns the service limit when one is set and BatchSize is zero or larger than it. A warning
	 * is logged only when BatchSize exceeds the limit. For example, with a limit of 100, a
	 * BatchSize of 500 logs a warning and gives 100, a BatchSize of 0 gives 100 without a warning,
	 * and a BatchSize of 40 gives 40.
	 */
	protected int resolveBatchSize()
	{
		int batchSizeValue = connection.getInt("batchsize", 0);
		//if service limit is set, compare with the connection value and return accordingly
		if (maxBatchSize > 0 && (batchSizeValue == 0 || batchSizeValue > maxBatchSize))
		{
			//if needed, send warning message to logger
			LogWriter logger = connection.getLogger();
			
			if (logger != null && batchSizeValue > maxBatchSize)
				logger.log(1, LogCategory.DEFAULT, "The value '" + batchSizeValue + "' provided for BatchSize exceeds the maximum allowed. Reverting to " + maxBatchSize + ".");

			return maxBatchSize;
		}

		return batchSizeValue;//return connection value
	}

	
	protected void executeBatch(MetadataTableWriter metadataWriter)
		throws MetadataException
	{		
		hasTestFile = !StringUtils.isNullOrEmpty(connection.getProperty("HTTPTestFile"));
		// The batch_tablehref parameter wins when it is set; otherwise the container's TableHref
		// attribute is used.
		batchTableHref = StringUtils.defaultIfEmpty(params.get("batch_tablehref"),containerInfo.getAttribute("other:TableHref"));
		String payloadType = containerInfo.getPayloadFormat();
		SqlSession session = connection.getSession();
		ListResultSet rs = createResultSet(session);
		RowMapping rowMapping = createRowMapping(rs);

		//evaluate the fields included in the statement.		
		evaluateFields(payloadType, metadataWriter, fieldMappings, valueMappings, bindings, session);

		//now send it
		writeBatch(session, rs, rowMapping);
	}

	private ListResultSet createResultSet(SqlSession session)
		throws MetadataException
	{
		try
		{
			// The statement is turned into its matching select, and the result set gives one row
			// per part to send.
			return session.executeQuery(TableName.fromSelect(Checks.toSelect(statement)).toSql());
		}
		catch(Exception ex)
		{
			throw ExceptionFactory.wrap(ex);
		}
	}

	private RowMapping createRowMapping(ListResultSet rs)
		throws MetadataException
	{
		try
		{
			TableName tableName=statement.getTable();
			TableSchema tableDesc=Checks.getTableSchema(connection, tableName.getName());					
			// Builds the column map only when column mapping is on and stores it in the inherited
			// field, which each RowMapping takes below.
			if (isColumnMapEnabled())
				columnMap=ColumnMapBuilder.build(connection,containerInfo,tableName,tableDesc);			
			
			// An upsert uses its column list as both target columns and values; an insert pairs
			// its column list with its value list. Any other statement is cast to UpdateStatement
			// and uses its target columns.
			if(statement instanceof UpsertCommand)
				return new RowMapping(rs, ((UpsertCommand)statement).getColumnList().getColumns(), ((UpsertCommand)statement).getColumnList().getColumns(), tableName, tableDesc, connection,false, columnMap);
			else if(statement instanceof InsertStatement)
				return new RowMapping(rs, ((InsertStatement)statement).getColumnList().getColumns(), statement.getValueList(), tableName, tableDesc, connection,false, columnMap);
			else
				return new RowMapping(rs, ((UpdateStatement)statement).getTarget().getColumns(), statement.getValueList(), tableName, tableDesc, connection,false, columnMap);
		}
		catch(Exception ex)
		{
			throw ExceptionFactory.wrap(ex);
		}
	}
	
	protected void evaluateFields(String payloadType, MetadataTableWriter metadataWriter, Hashtable<String, FieldMapping> fieldMappings, 
		Hashtable<String, String> valueMappings, BindingList bindings, SqlSession session)
		throws MetadataException
	{		
		// Uses a result set of its own, so the one that writeBatch walks stays at its start.
		super.collectFields(payloadType, metadataWriter, fieldMappings, valueMappings, bindings);

		ListResultSet rs = createResultSet(session);
		RowMapping rowMapping = createRowMapping(rs);
		if(!rs.next()) 			
			return;

		boolean needsLookup = false;
		//do we need a lookup?
		for (Enumeration<?> e = valueMappings.keys(); e.hasMoreElements();)
		{
			int index = rs.findColumn((String)e.nextElement());
			if (index >= 0 && !StringUtils.isNullOrEmpty(rs.getString(index)))
				continue;
			needsLookup = true;
		}		

		if(!needsLookup) 
		{
			rs.close();
			return;//bypass if not needed
		}			

		// When the lookup gives fields, valueMappings is rebuilt from fieldMappings for those
		// fields only, and names with no mapping are skipped.
		String[] fields = lookupProjection(metadataWriter, rs, rowMapping).getFields();
		if(fields.length > 0)
		{
			valueMappings.clear();
			for(String column : fields)
			{
				FieldMapping field = fieldMappings.get(column);						
				if(field != null)
					valueMappings.put(field.columnName, field.value);
			}
		}
		rs.close();
	}

	private void writeBatch(SqlSession session, ListResultSet rs, RowMapping rowMapping)
		throws MetadataException
	{
		// The container is resolved again here to get the payload type used for part bodies and
		// headers.
		String payloadType = resolvePayloadType(resolveContainer(connection,writer,params, statement.getTable().getCatalog(), statement.getTable().getSchema(), statement.getOptions(), true));
		ChangeSet changeSet = newChangeSet();
		boolean moveNext = true;		
		int partNumber = 0;

		// With batchSize 2 and five rows, the parts go out in change sets of 2, 2 and 1. A set is
		// sent when it is full and more rows remain, and the last set is sent when rows run out.
		// With batchSize 0 every row goes into one change set.
		while(rs.next())
		{
			while(moveNext)
			{
				writePart(partNumber, payloadType, changeSet, rs, rowMapping, partId(rs, statement));
				partNumber++;

				moveNext = partNumber < batchSize || batchSize == 0;
				if(!rs.next())
				{
					sendChangeSet(writer, session, changeSet);
					changeSet = null;
					break;
				}
				else if(!moveNext)
				{
					sendChangeSet(writer, session, changeSet);
					changeSet = newChangeSet();
					moveNext = true;
					partNumber = 0;
				}
			}
		}

		// A second pass over the same rows finds values whose lowercase form holds "#temp" after
		// the first character and drops those temporary tables, and any failure is rethrown.
		rs.reset();
		while (rs.next())
		{
			for (int i = 0; i < rowMapping.columnNames.length; i++)
			{
				String value = rs.getString(rowMapping.columnOrdinals[i]);
				if (value != null && value.toLowerCase().indexOf("#temp") > 0)
				{
					//this means we have to delete the temporary table
					try
					{
						TempTables.drop(connection.getSession(), value);
					}
					catch (Exception e)
					{
						throw ExceptionFactory.wrap(e);
					}
				}
			}
		}
	}

	/**
	 * The base class gives an empty content type to every change set, and subclasses can override
	 * it.
	 */
	protected String getPayloadType() throws MetadataException
	{
		return "";
	}

	protected void applyColumns(SqlSession session, ColumnProperties[] columns) throws MetadataException
	{
		// The response columns are applied through the current valueMappings, which evaluateFields
		// may have rebuilt.
		applyResults(writer, session, valueMappings, columns, null);
	}

	protected void writePart(int partNumber, String payloadType, ChangeSet changeSet, ListResultSet rs, RowMapping rowMapping, String id)
		throws MetadataException
	{
		String partBody = "";
		if(sendBody)
			partBody = buildPayload(payloadType, rs, rowMapping);//send as is..

		//add the headers
		ArrayList<HttpHeader> headerList = buildPartHeaders(partNumber, payloadType, changeSet.getHost());

		//ETAG checking
		if(useEtags)
		{
			//only use the 'etag' column if it exists
			if(partNumber == 0 && rs.findColumn("etag") > -1)
				etagIndex = rs.findColumn("etag");

			String etagValue = "";
			if(etagIndex > -1)
				etagValue = rs.getString(etagIndex);

			String etag = formatEtag(etagValue);

			// The row's formatted etag is sent as If-Match, or "*" when it is empty, and it is not
			// added if the list already holds an equal header.
			HttpHeader header = new HttpHeader("If-Match", !StringUtils.isNullOrEmpty(etag)?etag:"*");
			if(headerList.indexOf(header) == -1)
				headerList.add(header);
		}

		//add it
		changeSet.addPart(partNumber, partBody, id, headerList);
	}

	protected ArrayList<HttpHeader> buildPartHeaders(int partNumber, String payloadType, String hostName)
	{
		ArrayList<HttpHeader> headerList = new ArrayList<HttpHeader>();
		//Host
		headerList.add(new HttpHeader("Host", hostName));
		//Accept-Encoding
		headerList.add(new HttpHeader("Accept-Encoding", "gzip, deflate"));
		//Content-Type
		if(sendBody)
			headerList.add(new HttpHeader("Content-Type", payloadType));
		//Content-ID
		headerList.add(new HttpHeader("Content-ID", String.valueOf(partNumber + 1)));

		//cookies...
		if(sapSession)
		{
			headerList.add(new HttpHeader("Cookie", connection.getProperty("_sapcookie")));
			headerList.add(new HttpHeader("X-CSRF-Token", connection.getProperty("_sapcsrftoken")));
		}

		//Accept
		if(sendBody)
		{
			if(payloadType.equals("application/atom+xml"))
				headerList.add(new HttpHeader("accept", "application/atom+xml,application/atomsvc+xml,application/xml"));
			else
				headerList.add(new HttpHeader("accept", "application/json"));
		}
		//custom headers
		applyCustomHeaders(headerList);

		return headerList;
	}

	/**
	 * A custom header that equals one already in the list, as HttpHeader.equals decides, replaces
	 * it in place; any other is appended, so user headers can override the defaults.
	 */
	protected void applyCustomHeaders(ArrayList<HttpHeader> headerList)
	{
		//user defined custom headers
		ArrayList<String[]> customHeaders = Checks.parseHeaders(connection.getProperty("customheaders"));
		for(int i = 0; i < customHeaders.size(); i++)
		{
			HttpHeader newHeader = new HttpHeader(customHeaders.get(i)[0], customHeaders.get(i)[1]);
			int headerIndex = headerList.indexOf(newHeader);
			if(headerIndex > -1)
				headerList.set(headerIndex, newHeader);
			else
				headerList.add(newHeader);
		}
	}

	protected String buildPayload(String payloadType, ListResultSet rs, RowMapping rowMapping)
		throws MetadataException
	{
		return buildPayload(payloadType, rs, rowMapping, false);
	}

	protected String buildPayload(String payloadType, ListResultSet rs, RowMapping rowMapping, boolean includeNull)
		throws MetadataException
	{
		String id = "";
		// Only update and insert statements get an id here; other statements get an empty id.
		if(statement instanceof UpdateStatement) 
			id = "update";
		else if(statement instanceof InsertStatement)
			id = "insert";

			//send as is..
			String partBody = buildBody(rs, payloadType, getServiceMetadata(), bindings, fieldMappings, valueMappings, rowMapping, "", "", id, includeNull);

			//prepend the XML declaration to non-empty XML bodies
			if(!StringUtils.isNullOrEmpty(partBody) && payloadType.contains("xml"))
				partBody = "<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n" + partBody;

			return partBody;
	}
	
	protected void sendChangeSet(MetadataTableWriter metadataWriter, SqlSession session, ChangeSet changeSet)
		throws MetadataException
	{
		params.set("batchid", changeSet.getId());
		params.set("postdata", changeSet.toString());
		// With continue-on-error on, the connection's ContinueOnError value is sent; otherwise
		// "true" is sent.
		params.set("continueonerror", continueOnErrorEnabled?connection.getProperty("ContinueOnError"):"true");
		applyHeaders(params);//set headers
		params.set("parentType", "Singleton");

		//allows some post-processing before sending the data
		onBatchComplete();

		//send it off....
		applyColumns(session, metadataWriter.executeRequest(new BatchResultReader(), params));
	}

	private ChangeSet newChangeSet()
		throws MetadataException
	{
		ChangeSet changeSet = new ChangeSet(hasTestFile);
		changeSet.setTableHref(batchTableHref);
		changeSet.setContentType(getPayloadType());
		changeSet.setContinueOnError(continueOnErrorEnabled);
		return changeSet;
	}

	protected void onBatchComplete() throws MetadataException
	{
	}
	

	@Override
	public String getRequestText()
	{
		return null;
	}
}
