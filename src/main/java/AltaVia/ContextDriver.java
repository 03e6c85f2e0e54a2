package AltaVia;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A ScriptDriver over a script context: an operation is a script (its path, resolved as ResourceSource does),
 * run in a child context with the input as its _input item; the rows it pushes are the results, and are not
 * written to the output (an operation of the script's restrict check must not write to the response).
 */
public class ContextDriver implements ScriptDriver, RowHandler
{
	private final RequestContext context;
	private final List<ColumnProperties> results = new ArrayList<ColumnProperties>();

	public ContextDriver(RequestContext context)
	{
		this.context = context;
	}

	@Override
	public ColumnProperties newItem()
	{
		return new ColumnProperties();
	}

	@Override
	public ColumnProperties[] call(String operation, ColumnProperties input, OutputStream output) throws MetadataException
	{
		results.clear();
		RequestContext call = context.createChild(this, null, context.getErrorOutput());
		for (String name : input.getNames())
			call.getInputRow().setAttribute(name, input.get(name));
		new ResourceSource(call, operation).execute(call, false);
		return results.toArray(new ColumnProperties[0]);
	}

	@Override
	public void handle(RequestContext context, DataRow row)
	{
		ColumnProperties result = new ColumnProperties();
		for (String name : row.getNames())
			result.set(name, row.getAttribute(name));
		results.add(result);
	}

	@Override
	public OutputStream getOutput()
	{
		return context.output;
	}
}
