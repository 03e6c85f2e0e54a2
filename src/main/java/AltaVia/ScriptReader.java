package AltaVia;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;

/**
 * Loads a script (from a file, or as text) and runs it. Parsed scripts are kept by path while the text is the
 * same, unless cacheEnabled is off.
 */
public class ScriptReader extends DataReader
{
	private static final Hashtable<String, Object[]> CACHE = new Hashtable<String, Object[]>();

	public boolean cacheEnabled = true;
	private String path;
	private String workingDir;
	private String homePath;
	private ScriptElement root;

	public ScriptReader(String path)
	{
		this(path, null);
	}

	/** A script at path; a relative path is taken from the working folder wd. */
	public ScriptReader(String path, String wd)
	{
		this.path = path;
		this.workingDir = wd;
	}

	/** Loads the script text; home is the folder the script's paths start from, key its cache key (the path by default). */
	public void load(String wd, String path, String text, String home, String key) throws MetadataException
	{
		this.workingDir = wd;
		this.path = path;
		this.homePath = home;
		if (text == null)
			throw new ScriptException("rsb:script", "The script " + path + " cannot be found.", null);
		String cacheKey = key != null ? key : path;
		Object[] cached = cacheEnabled && cacheKey != null ? CACHE.get(cacheKey) : null;
		if (cached != null && cached[0].equals(text)) {
			root = (ScriptElement) cached[1];
			return;
		}
		root = new ScriptParser(path).parse(text);
		if (cacheEnabled && cacheKey != null)
			CACHE.put(cacheKey, new Object[] { text, root });
	}

	/** Loads the script file. */
	public void loadFile() throws MetadataException
	{
		File file = new File(path);
		if (!file.isAbsolute() && workingDir != null)
			file = new File(workingDir, path);
		try {
			load(file.getParent(), path, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), homePath, file.getAbsolutePath());
		} catch (IOException e) {
			throw new ScriptException("rsb:script", "The script " + path + " cannot be read: " + StringUtils.getMessage(e), null);
		}
	}

	@Override
	public ScriptRoot getScript()
	{
		return root == null ? null : (ScriptRoot) root.handler;
	}

	@Override
	public void run(RequestContext context) throws MetadataException
	{
		context.state.reader = this;
		if (homePath != null)
			context.state.homePath = homePath;
		getScript().process(context);
	}
}
