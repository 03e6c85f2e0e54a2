package AltaVia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * rsb:call op="name" [in="item"]: runs the operation of that name (FormatterLoader.loadOperation) on the input item
 * (_input unless in= names one) and the context's connection and query, then runs its body once per result row, with that row
 * as the row at hand.
 */
public class CallKeyword implements ExecutableStatement
{
	private final ScriptElement element;
	private final ScriptRoot body;

	public CallKeyword(ScriptElement element)
	{
		this.element = element;
		this.body = new ScriptRoot(element);
	}

	@Override
	public void process(RequestContext context) throws MetadataException
	{
		String in = element.getAttribute("in");
		if (in == null)
			in = element.getAttribute("input");
		for (DataRow row : runOperation(element.getAttribute("op"), context.getItem(in == null ? "_input" : in), context)) {
			context.getOutputRow().copyFrom(row, false);
			body.process(context);
		}
	}

	/** Loads the operation by name, runs it on a writer holding the input's attributes, the connection and the query, and returns its rows. */
	public static List<DataRow> runOperation(String op, DataRow input, RequestContext context) throws MetadataException
	{
		ProviderMarker operation = new FormatterLoader().loadOperation(op, context);
		Map<String, Object> values = new HashMap<String, Object>();
		for (String name : input.getNames())
			values.put(name, input.getAttribute(name));
		if (context.connection != null)
			values.put("connection", context.connection);
		if (context.query != null)
			values.put("query", context.query);
		MetadataTableWriter writer = new MetadataTableWriter(values);
		operation.execute(writer);
		writer.close();
		List<DataRow> rows = new ArrayList<DataRow>();
		for (ColumnProperties result : writer.getRows()) {
			DataRow row = new DataRow();
			for (String name : result.getNames())
				row.setAttribute(name, result.get(name));
			rows.add(row);
		}
		return rows;
	}
}
