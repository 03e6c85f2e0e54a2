package AltaVia;

/** Runs a script compiled to a class: rssbus.<folders>.<name>_rsb for the script's path (see ClassNames). */
public class CompiledReader extends DataReader
{
	private final String scriptPath;
	private CompiledScript script;

	/** The script at that path; wd is the working folder (unused: the class is found by name). */
	public CompiledReader(String scriptPath, String wd)
	{
		this.scriptPath = scriptPath;
	}

	public boolean isInitialized()
	{
		return script != null;
	}

	/** Loads the script's class through the context's resolver. */
	public void initialize(RequestContext context) throws MetadataException
	{
		String name = ClassNames.getPackageName(scriptPath) + "." + ClassNames.getClassName(scriptPath);
		script = new FormatterLoader().loadCompiledScript(name, context);
	}

	@Override
	public ScriptRoot getScript()
	{
		return null;
	}

	@Override
	public void run(RequestContext context) throws MetadataException
	{
		script.run(context);
	}
}
