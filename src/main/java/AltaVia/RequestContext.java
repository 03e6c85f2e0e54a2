package AltaVia;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * The context a script runs in: its items (_input, _out, _httpheaders, _response...), variables, sessions, the
 * handler that takes the rows it pushes, its output streams and the resolver of operation and formatter names.
 */
public class RequestContext
{
	/** What a context shares with the contexts of the scripts it calls. */
	public static class Global
	{
		/** The scripts running, innermost last. */
		public final Stack scriptStack = new Stack();
		/** The names of the variables the called scripts see too. */
		public final Vector globalNames = new Vector();
	}

	/** The operations a context knows: those running, innermost last (StackEntry), and those it may call, by name (OperationInfo). */
	public static class Scope
	{
		public final Stack operationStack = new Stack();
		public final Hashtable operations = new Hashtable();
	}

	public Global global = new Global();
	public Scope scope = new Scope();
	public ContextStates state = new ContextStates();
	public OutputStream output;
	/** The host's run options. */
	public int options;
	/** The connection the host hands the operations the script calls (rsb:call, rsb:push op=). */
	public Connection2 connection;
	/** The query the host hands those operations with the connection (their "query"). */
	public QueryText query;
	public Hashtable<String, Object> variables = new Hashtable<String, Object>();
	/** The callers' sessions by name; "" is the one of the current caller. */
	public Hashtable<String, HttpSession> sessions = new Hashtable<String, HttpSession>();
	/** Scripts the host defines by path (stored procedures), run instead of a file of that path. */
	public Hashtable<String, String> procedures = new Hashtable<String, String>();

	private final RowHandler rowHandler;
	private OutputStream errorOutput;
	private ValueResolver resolver = new ValueResolver();
	private final Hashtable<String, DataRow> items = new Hashtable<String, DataRow>();
	private final Stack<String> scopes = new Stack<String>();
	private final Stack<Object> running = new Stack<Object>();
	private MetadataException lastError;
	private ConfigSection metadata = new ConfigSection(null);

	public RequestContext(RowHandler rowHandler, OutputStream output)
	{
		this.rowHandler = rowHandler;
		this.output = output;
		sessions.put("", new HttpSession());
	}

	/** A context for a called script: its own items and variables; sessions, state, resolver and globals shared. */
	public RequestContext createChild(RowHandler handler, OutputStream output, OutputStream errorOutput)
	{
		RequestContext child = new RequestContext(handler, output);
		child.errorOutput = errorOutput;
		child.global = global;
		child.scope = scope;
		child.metadata = new ConfigSection(metadata);
		child.state = state;
		child.sessions = sessions;
		child.procedures = procedures;
		child.resolver = resolver;
		child.options = options;
		child.connection = connection;
		child.query = query;
		return child;
	}

	/** The item of that name, made empty on first use. */
	public DataRow getItem(String name)
	{
		DataRow row = items.get(name.toLowerCase());
		if (row == null)
			items.put(name.toLowerCase(), row = new DataRow(name));
		return row;
	}

	public DataRow getInputRow()
	{
		return getItem("_input");
	}

	/** The item that rsb:setm and rsb:push use when they name none. */
	public DataRow getOutputRow()
	{
		return getItem("_out");
	}

	/** The row at hand, which [attr] reads: the output item of this context. */
	public DataRow getCurrentRow()
	{
		return getOutputRow();
	}

	/** The row a run of this context hands on: its output item. */
	public DataRow getResultRow()
	{
		return getOutputRow();
	}

	/** The settings of the request the context runs. */
	public ConfigSection getMetadata()
	{
		return metadata;
	}

	public RowHandler getRowHandler()
	{
		return rowHandler;
	}

	public ValueResolver getResolver()
	{
		return resolver;
	}

	public OutputStream getErrorOutput()
	{
		return errorOutput;
	}

	public void setErrorOutput(OutputStream errorOutput)
	{
		this.errorOutput = errorOutput;
	}

	/** Readies the context to run a script: the script starts with its input as the row at hand. */
	public void prepare()
	{
		getOutputRow().append(getInputRow());
	}

	/** Writes the row to the output, one "name: value" line per attribute and an empty line after. */
	public void writeRow(DataRow row) throws MetadataException
	{
		StringBuilder text = new StringBuilder();
		for (String name : row.getNames())
			text.append(name).append(": ").append(row.getAttribute(name)).append('\n');
		write(output, text.append('\n').toString());
	}

	/** Ends the output of a run: flushes what was written. */
	public void finish() throws MetadataException
	{
		try {
			if (output != null)
				output.flush();
		} catch (IOException e) {
			throw ExceptionFactory.wrap(e);
		}
	}

	/** A stream of the file the host packs with the program (a class path resource), or null when there is none. */
	public InputStream openStream(String path)
	{
		return RequestContext.class.getClassLoader().getResourceAsStream(path.replace('\\', '/'));
	}

	public String getProcedure(String path)
	{
		return path == null ? null : procedures.get(path);
	}

	/** Names the tag of the statement that starts next, for the errors it reports. */
	public void enterScope(String tag)
	{
		scopes.push(tag);
	}

	public void startElement(Object statement)
	{
		running.push(statement);
	}

	public void endElement(Object statement)
	{
		int i = running.lastIndexOf(statement);
		if (i >= 0) {
			running.setSize(i);
			scopes.setSize(Math.min(i, scopes.size()));
		}
	}

	/** Writes the error to the error output, led by the tag of the statement that reports it first. */
	public void onError(Object statement, MetadataException error) throws MetadataException
	{
		int i = running.lastIndexOf(statement);
		if (error != lastError)
			write(errorOutput, (i >= 0 && i < scopes.size() ? "[" + scopes.get(i) + "] " : "") + StringUtils.getMessage(error) + "\n");
		lastError = error;
	}

	private static void write(OutputStream out, String text) throws MetadataException
	{
		try {
			if (out != null)
				out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw ExceptionFactory.wrap(e);
		}
	}
}
