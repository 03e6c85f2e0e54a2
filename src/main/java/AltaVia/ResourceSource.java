/*
 * Loads a script from a location whose prefix selects the source: class resource, jar, compiled
 * class, database, template or plain path. It then runs the script as a nested step of a parent
 * request context. execute builds a child context that shares the parent's global state, copies
 * user globals and input values into it, runs the reader, and hands collected rows to the script's
 * action. handle receives rows for this source, which execute registers as the child's owner. It
 * writes each row to the parent, forwards it to the parent's row handler, and may collect it.
 * handle uses fields set by execute, so it works only once execute has begun.
 */
package AltaVia;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class ResourceSource implements RowHandler, ExecutableSource {

	/**
	 * Parent-side state captured by execute; null until then.
	 */
	private String filePath = null;
	private RowHandler parentHandler = null;
	private RequestContext ownerContext = null;
	private DataRow inputRow = null;
	private DataRow outputRow = null;
	private DataRow currentRow = null;
	/**
	 * Becomes true once handle has written a row, and controls whether the parent context is
	 * finished.
	 */
	private boolean executed = false;
	
	/**
	 * The resource string without its scheme prefix, also used as the database script key.
	 */
	private String location = "";
	
	protected DataReader dataReader;
	/**
	 * Rows gathered for the script action; reset at the start of every execute.
	 */
	protected Vector results = new Vector();
	/**
	 * Serves as the variable source when the path is resolved, and is later appended to the
	 * child's _input row.
	 */
	protected DataRow rowBuffer = new DataRow();
	
	public ResourceSource(RequestContext context, String resource) throws MetadataException {
		this(context, resource, null);
	}
	
	public ResourceSource(RequestContext context, String resource, String cp) throws MetadataException {
		boolean isResource = false;
		boolean isJar = false;
		boolean isCompiled = false;
		boolean isDatabase = false;
		boolean isTemplate = false;
		
		// Prefixes are tested in order. A string with none of them is treated as a file path or
		// class name.
		if (resource.startsWith("resource://")) {
			location = resource.substring("resource://".length());
			isResource = true;
		}
		else if (resource.startsWith("jar://")) {
			location = resource.substring("jar://".length());
			isJar = true;
		}
		else if (resource.startsWith("compiled://")) {
			location = resource.substring("compiled://".length());
			isCompiled = true;
		}
		else if (resource.startsWith("database://")) {
			location = resource.substring("database://".length());
			isDatabase = true;
		}
		else if (resource.startsWith("template://")) {
			location = resource.substring("template://".length());
			isTemplate = true;
		}
		else
			location = resource;
		
		filePath = ScriptUtil.resolvePath(location, rowBuffer);
		// .xlsx and .xltx files are read as templates even without the template prefix.
		if (!isTemplate)
			if (filePath != null && (filePath.endsWith(".xlsx") || filePath.endsWith(".xltx")))
				isTemplate = true;

		if (isCompiled) {
			dataReader = new CompiledReader(filePath, cp);
		}
		else if (isDatabase) {
			dataReader = new ScriptReader(null);
			((ScriptReader)dataReader).load(null, filePath, (ScriptUtil.getDatabaseScript(context, location)), null, null);
		}
		else if (isTemplate) {
			// A stream supplied by the context is preferred, with the file's parent directory as
			// the template base. Otherwise the file is loaded with the classpath argument.
			InputStream in = (context == null ? null : context.openStream(filePath));
			if (in != null) {
				dataReader = new TemplateReader(filePath, (new File(filePath)).getParent());
				((TemplateReader)dataReader).load(in);
			}
			else {	
				dataReader = new TemplateReader(filePath, cp);
				((TemplateReader)dataReader).loadFile();
			}
		}
		else if (isJar) {
			// Jar scripts are loaded with the reader cache turned off.
			dataReader = new ScriptReader(null);
			((ScriptReader)dataReader).cacheEnabled = false;
			((ScriptReader)dataReader).load(null, filePath, ScriptUtil.getJarScript(filePath), null, null);
		}
		else if (isResource)
			 {
			dataReader = new ScriptReader(null);
			((ScriptReader)dataReader).load(null, filePath, ScriptUtil.getResourceScript(filePath), null, null);
		}
		else
		{
			// Plain paths are tried in this order: a procedure registered in the context, an
			// existing file on disk, a class name the resolver can find, then a ScriptReader on
			// the path as a last resort.
			String userProcedure = (context == null ? null : context.getProcedure(filePath));
			if (userProcedure != null) {
				String wd = (new File(filePath)).getParent();
				dataReader = new ScriptReader(null);
				((ScriptReader)dataReader).load(wd, filePath, userProcedure, null, null);
			}
			else if (filePath.length() > 0 && (new File(filePath)).exists())
			{
				if (StringUtils.isNullOrEmpty(cp))
					dataReader = new ScriptReader(filePath);
				else
				    dataReader = new ScriptReader(filePath, cp);
				((ScriptReader)dataReader).loadFile();
			}
			else {
				String classResource = ScriptUtil.toClassName(filePath);
				if (context != null && context.getResolver().resolve(ClassNames.getPackageName(classResource) + "." + ClassNames.getClassName(classResource), 5) != null) {
					dataReader = new CompiledReader(classResource, cp);
				}
				else {					
					if (StringUtils.isNullOrEmpty(cp))
						dataReader = new ScriptReader(filePath);
					else
					    dataReader = new ScriptReader(filePath, cp);
					((ScriptReader)dataReader).loadFile();
				}
			}
		}
	}
	
	@Override
	public void execute(RequestContext context, boolean mergeStreams) throws MetadataException
	{
		
		// Compiled readers are initialized lazily, on their first execute.
		prepareReader(context);
		
        OutputStream output = null;
        OutputStream errorOutput = null;
        currentRow = context.getCurrentRow();
        this.inputRow = context.getInputRow();
        this.parentHandler = context.getRowHandler();
        this.outputRow = context.getOutputRow();
        this.ownerContext = context;
        // The script is pushed before the run and popped in the finally block, so a run that
        // throws still leaves the stack balanced.
        ownerContext.global.scriptStack.push(dataReader.getScript());
        
        // Without merging, the child gets null streams. With merging it writes to the parent's
        // streams, and afterwards the parent takes over the child's streams.
        if (mergeStreams)
        {
            output = context.output;
            errorOutput = context.getErrorOutput();
        }
        RequestContext innerContext = ownerContext.createChild(this, output, errorOutput);
		// The child shares the parent's global object, so the script stack and global names are
		// common to both.
		innerContext.global = ownerContext.global; // keep global info
		// copy global variables set by user and used by user
		// from parent dataContext to the sub dataContext;
		{
			// Only names listed in globalNames that have a non-null value in the parent are
			// copied.
			for (int idx = 0; idx < innerContext.global.globalNames.size(); idx++)
			{
				String globalVar = (String)ownerContext.global.globalNames.get(idx);
				if (ownerContext.variables.get(globalVar) != null)
					innerContext.variables.put(globalVar, ownerContext.variables.get(globalVar));
			}
		}
		{
		    // _input receives the rowBuffer values first, then the parent's input row.
		    DataRow ri = innerContext.getItem("_input");
		    ri.append(rowBuffer);
		    ri.append(inputRow);
		}
		innerContext.prepare();
		innerContext.options = context.options;
		
		results = new Vector();
        try {
        	dataReader.run(innerContext);
        	
        	// The action sees the collected rows only when at least one row was gathered.
        	if (results != null && results.size() > 0)
        		dataReader.getScript().getAction().processRows(context, results);
        }
        finally {
        
			if (executed)
				ownerContext.finish();
	        ownerContext.global.scriptStack.pop();
        
            if (mergeStreams)
            {
                context.output = innerContext.output;
                context.setErrorOutput(innerContext.getErrorOutput());
            }
        }
	}
	
	@Override
	public void handle(RequestContext context, DataRow row) throws MetadataException {
		
		// The name is cleared before copying and after forwarding, so the shared current row
		// carries no name.
		currentRow.setName(null);
		currentRow.copyFrom(row, false);
		DataRow rowtocopy = context.getResultRow();
		DataRow outrow = context.getOutputRow();
		// When the result row and output row differ, output values are appended before the row is
		// written.
		if (rowtocopy != outrow)
			rowtocopy.append(outrow);

		ownerContext.writeRow(rowtocopy);
		executed = true;

		parentHandler.handle(ownerContext, currentRow);
		currentRow.setName(null);
		
		if (dataReader.getScript() != null && dataReader.getScript().getAction() != null) {
			ScriptAction action = dataReader.getScript().getAction();
			// When collecting, the first entry is a copy of the parent's output row, followed by
			// one copy per handled row, so three rows give four entries.
			if (!action.isHandled() && action.collectRows) {
				if (results.size() == 0)
					results.add(DataRow.copyOf(outputRow, false));
				results.add(DataRow.copyOf(row, false));
			}
		}
	}

	private void prepareReader(RequestContext context) throws MetadataException
	{
		if (dataReader instanceof CompiledReader)
		{
			if (!((CompiledReader)dataReader).isInitialized())
				((CompiledReader)dataReader).initialize(context);
		}
	}
	
}
